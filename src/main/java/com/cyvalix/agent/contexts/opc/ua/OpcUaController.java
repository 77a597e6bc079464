/*
 * Holds an OPC UA controller's endpoint URL, security mode and security policy, and renders them
 * in the forms the base controller class works with: a row keyed by table columns, an insert
 * builder for that row, an API-style JSON and equality lookup conditions. Both enums are written
 * as their integer codes, and the int setters map codes back through valueOf. The URL doubles as
 * the controller's identifier.
 */
package com.cyvalix.agent.contexts.opc.ua;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.OpcUaControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class OpcUaController extends CyvalixJavaController {
	private String url;
	/**
	 * Both default to NONE; an int setter given an unmapped code stores null, and the later asInt
	 * calls then throw NullPointerException.
	 */
	private SecurityMode securityMode = SecurityMode.NONE;
	private SecurityPolicy securityPolicy = SecurityPolicy.NONE;

	public OpcUaController() {
		setType(CyvalixControllerType.OPC_UA);
	}

	@Override
	public InsertQueryBuilder getChildInsertBuilder() {
		// Values come from getChildControllerTableJSON, so the insert and the row JSON share a
		// single mapping.
		InsertQueryBuilder builder = new InsertQueryBuilder().table(OpcUaControllerTable.getTable());
		builder.insertValues(getChildControllerTableJSON());
		return builder;
	}

	@Override
	public JSONObject getChildControllerTableJSON() {
		JSONObject controllerJSON = new JSONObject();
		controllerJSON.put(OpcUaControllerTable.ID, getId());
		controllerJSON.put(OpcUaControllerTable.URL, url);
		controllerJSON.put(OpcUaControllerTable.SECURITY_MODE, securityMode.asInt());
		controllerJSON.put(OpcUaControllerTable.SECURITY_POLICY, securityPolicy.asInt());
		return controllerJSON;
	}

	@Override
	public JSONObject getChildJSON() {
		// Uses the same keys url, securityMode and securityPolicy that validateControllerJSON
		// requires, plus the name.
		JSONObject controllerJSON = new JSONObject();
		controllerJSON.put("name", getName());
		controllerJSON.put("url", url);
		controllerJSON.put("securityMode", securityMode.asInt());
		controllerJSON.put("securityPolicy", securityPolicy.asInt());
		return controllerJSON;
	}

	@Override
	public List<Condition> getConditions() {
		List<Condition> conditions = new ArrayList<Condition>();
		conditions.add(new Condition(OpcUaControllerTable.URL, Operator.EQUALS, getUrl()));
		conditions.add(
				new Condition(OpcUaControllerTable.SECURITY_MODE, Operator.EQUALS, Integer.valueOf(getSecurityModeAsInt())));
		conditions.add(
				new Condition(OpcUaControllerTable.SECURITY_POLICY, Operator.EQUALS, Integer.valueOf(getSecurityPolicyAsInt())));
		return conditions;
	}

	public SecurityPolicy getSecurityPolicy() {
		return securityPolicy;
	}

	public void setSecurityPolicy(SecurityPolicy securityPolicy) {
		this.securityPolicy = securityPolicy;
	}

	/**
	 * For example, setSecurityPolicy(3) stores Basic256Sha256, while a code with no constant
	 * stores null.
	 */
	public void setSecurityPolicy(int sp) {
		this.securityPolicy = SecurityPolicy.valueOf(sp);
	}

	public SecurityMode getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	public void setSecurityMode(int sm) {
		this.securityMode = SecurityMode.valueOf(sm);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSecurityPolicyAsInt() {
		return this.securityPolicy.asInt();
	}

	public int getSecurityModeAsInt() {
		return this.securityMode.asInt();
	}

	@Override
	public CyvalixControllerType getType() {
		return CyvalixControllerType.OPC_UA;
	}

	@Override
	public String getIdentifier() {
		return url;
	}

	/**
	 * Passes only when all three keys pass the base class's containsValueCheck; otherwise it
	 * throws with the rejected JSON in the message.
	 */
	public static void validateControllerJSON(JSONObject map) throws Exception {
		if (containsValueCheck("url", map) && containsValueCheck("securityMode", map)
				&& containsValueCheck("securityPolicy", map)) {

		} else {
			throw new Exception(
					"ControllerJSON of type OPC UA must have keys url,securityMode,securityPolicy "
							+ " and json is ->" + map);
		}

	}

	/**
	 * Always reports zero available points.
	 */
	@Override
	public int getAvailablePointsCount() {
		return 0;
	}

}

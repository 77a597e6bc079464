/*
 * Models one BACnet point by object type and instance number, attached to a controller through the
 * inherited controller id. A point can be built from an ObjectIdentifier, from the two numbers, or
 * empty and filled through setters. The point produces three things: a column-keyed JSON for
 * inserting into the BACnet/IP point table, a name-keyed JSON for outside use, and conditions that
 * find its stored row. State text enums are kept as a JSONObject and travel to and from storage as
 * a JSON string.
 */
package com.cyvalix.agent.contexts.bacnet;

import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.BacNetIpPointTable;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class BACnetPoint extends CyvalixJavaPoint {

	private static final Logger LOGGER = LogManager.getLogger(BACnetPoint.class.getName());
	
	private ObjectIdentifier objectIdentifier;
	
	/**
	 * Holds the state text enums, which are null until set directly or parsed from a string.
	 */
	private JSONObject stateTextEnums = null;

	public void setInstanceNumber(Integer instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public void setInstanceType(Integer instanceType) {
		this.instanceType = instanceType;
	}

	private Integer instanceNumber = null;
	private Integer instanceType = null;
	/**
	 * Priority defaults to 16 until setPriority is called.
	 */
	private Integer priority = 16;


	private String actionName;

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String action) {
		this.actionName = action;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public BACnetPoint(ObjectIdentifier objectIdentifier) {
		this.objectIdentifier = objectIdentifier;
	}
	
	/**
	 * ObjectIdentifier takes the type first and the number second, the reverse of this
	 * constructor's parameter order.
	 */
	public BACnetPoint(int instanceNumber,int instanceType) {
		
		this.instanceNumber = instanceNumber;
		this.instanceType = instanceType;
		this.objectIdentifier = new ObjectIdentifier(instanceType, instanceNumber);
	}

	public BACnetPoint() {}
	
	public int getInstanceNumber() {
		return instanceNumber;
	}

	public int getInstanceType() {
		return instanceType;
	}
	
	public ObjectIdentifier getObjectIdentifier() {
		// When no identifier was stored, a new one is built from the two numbers on every call and
		// not kept. Later setter changes to the numbers are therefore reflected here.
		return objectIdentifier == null?new ObjectIdentifier(ObjectType.forId(instanceType), instanceNumber) : objectIdentifier;
	}
	
	

	public void setObjectIdentifier(ObjectIdentifier objectIdentifier) {
		this.objectIdentifier = objectIdentifier;
	}

	@Override
	public JSONObject getChildPointTableJSON() {
		
		JSONObject childPointJSON = new JSONObject();
		// Keys are the table column constants, the form insertValues needs in
		// getChildPointInsertBuilder. The enums go in as a JSON string, or null.
		childPointJSON.put(BacNetIpPointTable.ID, getId());
		childPointJSON.put(BacNetIpPointTable.INSTANCE_NUMBER, getInstanceNumber());
		childPointJSON.put(BacNetIpPointTable.INSTANCE_TYPE, getInstanceType());
		childPointJSON.put(BacNetIpPointTable.CONTROLLER_ID, getControllerId());
		childPointJSON.put(BacNetIpPointTable.STATE_TEXT_ENUMS, getStateTextEnumsStr());

		return childPointJSON;
	}

	@Override
	public JSONObject getChildPointJSON() {
		
		JSONObject childPointJSON = new JSONObject();
		// Keys are plain column name strings. The optional fields below are added only when
		// non-null, so consumers must handle absent keys.
		childPointJSON.put(BacNetIpPointTable.INSTANCE_NUMBER.getColumn(), getInstanceNumber());
		childPointJSON.put(BacNetIpPointTable.INSTANCE_TYPE.getColumn(), getInstanceType());
		childPointJSON.put(BacNetIpPointTable.CONTROLLER_ID.getColumn(), getControllerId());
		if(stateTextEnums != null) {
			childPointJSON.put("stateTextEnums", getStateTextEnums());
		}
		if(getDescription() != null) {
			childPointJSON.put("description", getDescription());
		}
		if(getPointUnit() != null) {
			childPointJSON.put("pointUnit", getPointUnit());
		}

		return childPointJSON;
	}
	@Override
	public String getIdentifier() {

		// A point built from numbers through setters only gets its identifier from them.
		return getObjectIdentifier().toString();
	}
	
	@Override
	public InsertQueryBuilder getChildPointInsertBuilder() {
		
		return new InsertQueryBuilder().table(BacNetIpPointTable.getTable()).insertValues(getChildPointTableJSON());
	}
	public void setStateTextEnums(JSONObject stateTextEnums) {
		this.stateTextEnums = stateTextEnums;
	}

	public JSONObject getStateTextEnums() {
		return stateTextEnums;
	}

	public void setStateTextEnumsStr(String str) throws ParseException {
			// If parsing throws ParseException, the assignment does not run and the previous enums
			// stay in place.
			this.stateTextEnums = Utils.parseJson(str);;
	}

	public String getStateTextEnumsStr() {
		if(stateTextEnums != null) {
			return stateTextEnums.toJSONString();
		}
		return null;
	}

	@Override
	public List<Condition> getConditions() {

		List<Condition> conditions = new ArrayList<>();

		// A stored row is matched on instance number and type together.
		conditions.add(new Condition(BacNetIpPointTable.INSTANCE_NUMBER, Operator.EQUALS, getInstanceNumber()));
		conditions.add(new Condition(BacNetIpPointTable.INSTANCE_TYPE, Operator.EQUALS, getInstanceType()));

		return conditions;
	}
	
}

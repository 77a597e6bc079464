/*
 * Describes one OPC UA node read through a controller by namespace index, identifier string and
 * data type code. It maps these to a point-table row, an insert builder for that row, an API-style
 * JSON and lookup conditions. The point's identifier is a key built from controller id, namespace
 * and node identifier.
 */
package com.cyvalix.agent.contexts.opc.ua;

import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.OpcUaPointTable;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.json.simple.JSONObject;

public class OpcUaPoint extends CyvalixJavaPoint {
	
	private int namespace;
	private String uaPointIdentifier;
	private int dataTypeIdentifier;
	
	
	public int getNamespace() {
		return namespace;
	}

	/**
	 * Converts a UShort namespace index to int; every unsigned 16-bit value, up to 65535, fits.
	 */
	public void setNamespace(UShort namespace) {
		this.namespace = namespace.intValue();
	}
	public int getDataTypeIdentifier() {
		return dataTypeIdentifier;
	}
	public void setDataTypeIdentifier(int dataTypeIdentifier) {
		this.dataTypeIdentifier = dataTypeIdentifier;
	}
	public void setNamespace(int namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getIdentifier() {
		return getPointKey(getControllerId(),namespace,uaPointIdentifier);
	}
	/**
	 * For example, getPointKey(7, 2, "Temp") gives "{controllerId=7,ns=2,identifier=Temp}"; a null
	 * identifier appears as the text null.
	 */
	public static  String getPointKey(long controllerId,int nameSpace,String identifier) {
		return "{"+"controllerId="+controllerId+",ns="+nameSpace+",identifier="+identifier+"}";
	}
	public String getUaPointIdentifier() {
		return uaPointIdentifier;
	}

	public void setUaPointIdentifier(String identifier) {
		this.uaPointIdentifier = identifier;
	}
	
	@Override
	public InsertQueryBuilder getChildPointInsertBuilder() {
		return new InsertQueryBuilder().table(OpcUaPointTable.getTable()).insertValues(getChildPointTableJSON());
	}
	@Override
	public JSONObject getChildPointTableJSON() {
		JSONObject record = new JSONObject();
		record.put(OpcUaPointTable.ID, getId());
		record.put(OpcUaPointTable.UA_POINT_IDENTIFIER, getUaPointIdentifier());
		record.put(OpcUaPointTable.NAMESPACE, getNamespace());
		record.put(OpcUaPointTable.CONTROLLER_ID, getControllerId());
		record.put(OpcUaPointTable.DATA_TYPE_IDENTIFIER, getDataTypeIdentifier());
		return record;
	}
	@Override
	public JSONObject getChildPointJSON() {
		JSONObject record = new JSONObject();
		record.put(OpcUaPointTable.UA_POINT_IDENTIFIER.getColumn(), getUaPointIdentifier());
		record.put(OpcUaPointTable.NAMESPACE.getColumn(), getNamespace());
		if(getDescription() != null) {
			record.put("description",getDescription());
		}
		record.put("writable", isWritable());
		return record;
	}
	@Override
	public List<Condition> getConditions() {
		List<Condition> conditions = new ArrayList<Condition>();
		conditions.add(new Condition(OpcUaPointTable.NAMESPACE,Operator.EQUALS,Integer.valueOf(getNamespace())));
		conditions.add(new Condition(OpcUaPointTable.UA_POINT_IDENTIFIER,Operator.EQUALS,getUaPointIdentifier()));
		return conditions;
	}
}

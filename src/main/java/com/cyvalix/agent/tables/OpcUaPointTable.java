/*
 * Defines the OPC_UA_Point table and builds its CREATE statement; it holds the OPC UA addressing
 * details of a point, namely a namespace index, a point identifier string and an optional data
 * type. The static block creates the table first and then the columns, which register themselves
 * in allColumn. createTable declares two cascading foreign keys: id to the generic point table and
 * controllerId to the controller table. Deleting either parent row therefore removes the OPC UA
 * row, and both PointTable and ControllerTable are loaded and must already exist in the database.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OpcUaPointTable extends CyvalixColumn {

	private static final Logger LOGGER  = LogManager.getLogger(OpcUaPointTable.class.getName());

	private OpcUaPointTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}
	/**
	 * Declared before the static block, so the set exists when the constructors add to it.
	 */
	private static final Set<CyvalixColumn> allColumn = new HashSet<>();
	private static CyvalixTable table = null;

	public static Set<CyvalixColumn> getAllColumn(){
		return new HashSet<>(allColumn);
	}
	public static final OpcUaPointTable ID;
	public static final OpcUaPointTable NAMESPACE;
	public static final OpcUaPointTable UA_POINT_IDENTIFIER;
	public static final OpcUaPointTable CONTROLLER_ID;
	public static final OpcUaPointTable DATA_TYPE_IDENTIFIER;

	static {
		try {
			table = new CyvalixTable("OPC_UA_Point");
		} catch (FieldMissingException e) {
			LOGGER.info("Exception occurred ", e);
		}
		// id is BIGINT here, the same type as the id of PointTable that it references.
		ID = new OpcUaPointTable("id", Type.BIGINT,20,Boolean.FALSE);
		NAMESPACE = new OpcUaPointTable("namespace",Type.INTEGER,3,Boolean.FALSE);
		UA_POINT_IDENTIFIER = new OpcUaPointTable("uaPointIdentifier",Type.VARCHAR,1000,Boolean.FALSE);
		CONTROLLER_ID = new OpcUaPointTable("controllerId",Type.INTEGER,10,Boolean.FALSE);
		// dataTypeIdentifier is the only nullable column of this table.
		DATA_TYPE_IDENTIFIER = new OpcUaPointTable("dataTypeIdentifier",Type.INTEGER,10,Boolean.TRUE);

	}

	/**
	 * Columns are emitted in the order id, controllerId, namespace, dataTypeIdentifier,
	 * uaPointIdentifier. The unique key covers namespace, uaPointIdentifier and controllerId
	 * together, so one identifier may repeat across namespaces or across controllers.
	 */
	public static String createTable() {

		StringBuilder builder = new StringBuilder();
		builder.append(table.getCreateDefinition())
				.append("( ").append(ID.getCreateDefinition())
				.append(" , ").append(CONTROLLER_ID.getCreateDefinition())
				.append(" , ").append(NAMESPACE.getCreateDefinition())
				.append(" , ").append(DATA_TYPE_IDENTIFIER.getCreateDefinition())
				.append(" , ").append(UA_POINT_IDENTIFIER.getCreateDefinition())
				.append(" , ").append("unique (").append(NAMESPACE.getColumn())
				.append(" , ").append(UA_POINT_IDENTIFIER.getColumn())
				.append(" , ").append(CONTROLLER_ID.getColumn()).append(")")
				.append(" , ").append("CONSTRAINT OPC_UA_POINT_FK_ID FOREIGN KEY (")
				.append(ID.getColumn()).append(") REFERENCES ")
				.append(PointTable.getTable().getName()).append("(")
				.append(PointTable.ID.getColumn()).append(") ON DELETE CASCADE")
				.append(" , ").append("CONSTRAINT OPC_UA_POINT_FK_CONTROLLER_ID FOREIGN KEY (")
				.append(CONTROLLER_ID.getColumn()).append(") REFERENCES ")
				.append(ControllerTable.getTable().getName()).append("(")
				.append(ControllerTable.ID.getColumn()).append(") ON DELETE CASCADE )");
		return builder.toString();
	}

	public static CyvalixTable getTable() {return table;}

	@Override
	public String getTableName() {
		// The literal must match the name given to CyvalixTable in the static block.
		return "OPC_UA_Point";
	}


}

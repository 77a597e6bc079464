/*
 * Defines the OPC_XML_DA_Points table, which links a point id to a path on a given controller, and
 * builds its CREATE statement. The static block creates the table and then three non-nullable
 * columns, which register in allColumn. createTable adds a unique key on path and controllerId
 * together and two cascading foreign keys: id to the point table and controllerId to the
 * controller table. Both parent tables must therefore exist before the statement runs.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OpcXmlDaPointTable extends CyvalixColumn {

	private static final Logger LOGGER  = LogManager.getLogger(OpcXmlDaPointTable.class.getName());

	private OpcXmlDaPointTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}
	public static Set<CyvalixColumn> getAllColumn(){
		return new HashSet<>(allColumn);
	}
	/**
	 * Although declared after getAllColumn, this set precedes the static block in source order,
	 * and that order is what the constructor's add relies on.
	 */
	private static final Set<CyvalixColumn> allColumn = new HashSet<>();
	private static CyvalixTable table = null;
	public static final OpcXmlDaPointTable ID;
	public static final OpcXmlDaPointTable PATH;
	public static final OpcXmlDaPointTable CONTROLLER_ID;


	static {
		try {
			table = new CyvalixTable("OPC_XML_DA_Points");
		} catch (Exception e) {
			LOGGER.info("Exception occurred ", e);
		}
		ID = new OpcXmlDaPointTable("id", Type.INTEGER,20,false);
		PATH = new OpcXmlDaPointTable("path",Type.VARCHAR,500,false);
		CONTROLLER_ID = new OpcXmlDaPointTable("controllerId",Type.INTEGER,10,false);
	}

	public static String createTable() {

		StringBuilder builder = new StringBuilder();
		builder.append(table.getCreateDefinition())
				.append("( ").append(ID.getCreateDefinition())
				.append(" , ").append(CONTROLLER_ID.getCreateDefinition())
				.append(" , ").append(PATH.getCreateDefinition())
				.append(" , ").append("unique (").append(PATH.getColumn())
				.append(" , ").append(CONTROLLER_ID.getColumn()).append(")")
				.append(" , ").append("CONSTRAINT OPC_XML_DA_POINT_FK_ID FOREIGN KEY (")
				.append(ID.getColumn()).append(") REFERENCES ")
				.append(PointTable.getTable().getName()).append("(")
				.append(PointTable.ID.getColumn()).append(") ON DELETE CASCADE")
				.append(" , ").append("CONSTRAINT OPC_XML_DA_POINT_FK_CONTROLLER_ID FOREIGN KEY (")
				.append(CONTROLLER_ID.getColumn()).append(") REFERENCES ")
				.append(ControllerTable.getTable().getName()).append("(")
				.append(ControllerTable.ID.getColumn()).append(") ON DELETE CASCADE )");
		return builder.toString();
	}

	public static CyvalixTable getTable() { return table; }

	@Override
	public String getTableName() {
		// Must match the exact name, including the plural ending, given to CyvalixTable in the
		// static block.
		return "OPC_XML_DA_Points";
	}
}

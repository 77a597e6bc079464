/*
 * Defines the columns of the Modbus_TCP_Controller table as static instances of this class and
 * builds its CREATE statement. The static block creates the CyvalixTable first and then the four
 * columns, and each column adds itself to allColumn through the constructor. createTable joins the
 * column definitions with a composite unique key and a cascading foreign key from id to the
 * controller table. Because of that foreign key it loads ControllerTable, and the statement must
 * run after the controller table exists in the database.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ModbusTcpControllerTable extends CyvalixColumn {

	private static final Logger LOGGER = LogManager.getLogger(ModbusTcpControllerTable.class.getName());

	private ModbusTcpControllerTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}

	/**
	 * Self-registration in the constructor works because this set is declared above the static
	 * block, so static initialization order creates it before any column is constructed.
	 */
	private static final Set<CyvalixColumn> allColumn = new HashSet<>();
	private static CyvalixTable table = null;

	public static Set<CyvalixColumn> getAllColumn() {
		// Returns a copy, so callers cannot add or remove registered columns.
		return new HashSet<>(allColumn);
	}

	public static final ModbusTcpControllerTable ID;
	public static final ModbusTcpControllerTable PORT;
	public static final ModbusTcpControllerTable IP_ADDRESS;
	public static final ModbusTcpControllerTable SLAVE_ID;

	static {
		try {
			// If construction throws, the exception is only logged and table stays null, so
			// createTable and getTableName would then fail with NullPointerException.
			table = new CyvalixTable("Modbus_TCP_Controller");
		} catch (Exception e) {
			LOGGER.info("Exception occurred ", e);
		}

		ID = new ModbusTcpControllerTable("id",Type.BIGINT,20,true);
		PORT = new ModbusTcpControllerTable("port",Type.INTEGER,10,false);
		IP_ADDRESS = new ModbusTcpControllerTable("ipAddress",Type.VARCHAR,200,false);
		SLAVE_ID = new ModbusTcpControllerTable("slaveId",Type.INTEGER,10,false);
	}

	/**
	 * A row is unique by port, ipAddress and slaveId taken together, not by any one of them, and
	 * deleting the referenced controller row deletes this row as well.
	 */
	public static String createTable() {

		StringBuilder builder = new StringBuilder();
		builder.append(table.getCreateDefinition())
				.append("(").append(ID.getCreateDefinition())
				.append(" , ").append(PORT.getCreateDefinition())
				.append(" , ").append(IP_ADDRESS.getCreateDefinition())
				.append(" , ").append(SLAVE_ID.getCreateDefinition())
				.append(" , ").append("UNIQUE(").append(PORT.getColumn())
				.append(" , ").append(IP_ADDRESS.getColumn())
				.append(" , ").append(SLAVE_ID.getColumn()).append(")")
				.append(" , ").append("CONSTRAINT MODBUS_CONTROLLER_FK_ID FOREIGN KEY (")
				.append(ID.getColumn()).append(") REFERENCES ")
				.append(ControllerTable.getTable().getName()).append("(")
				.append(ControllerTable.ID.getColumn()).append(") ON DELETE CASCADE )");
		return builder.toString();
	}

	public static CyvalixTable getTable() {
		return table;
	}

	@Override
	public String getTableName() {
		return table.getName();
	}
}

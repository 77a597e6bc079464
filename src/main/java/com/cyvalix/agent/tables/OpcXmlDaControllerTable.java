/*
 * Defines the OPC_XML_DA_Controller table and builds its CREATE statement; it holds an id tied to
 * the controller table, a service URL, and an optional username and password. The table is
 * constructed first and then the columns, which enter allColumn through the constructor.
 * createTable makes id the primary key and also a cascading foreign key to ControllerTable, and
 * requires each URL to be unique across rows.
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

public class OpcXmlDaControllerTable extends CyvalixColumn {

	private static final Logger LOGGER = LogManager.getLogger(OpcXmlDaControllerTable.class.getName());

	private OpcXmlDaControllerTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}

	private static final Set<CyvalixColumn> allColumn = new HashSet<>();
	private static CyvalixTable table;

	public static Set<CyvalixColumn> getAllColumn() {
		return new HashSet<>(allColumn);
	}

	public static final OpcXmlDaControllerTable ID;
	public static final OpcXmlDaControllerTable URL;
	public static final OpcXmlDaControllerTable USER_NAME;
	public static final OpcXmlDaControllerTable PASSWORD;

	static {
		try {
			table = new CyvalixTable("OPC_XML_DA_Controller");
		} catch (FieldMissingException e) {
			LOGGER.info("Exception occurred ", e);
		}
		ID = new OpcXmlDaControllerTable("id", Type.INTEGER, 20, false);
		URL = new OpcXmlDaControllerTable("url", Type.VARCHAR, 1000, false);
		// username and password are the only nullable columns, so a controller row can be stored
		// without credentials.
		USER_NAME = new OpcXmlDaControllerTable("username", Type.VARCHAR, 1000, true);
		PASSWORD = new OpcXmlDaControllerTable("password", Type.VARCHAR, 100, true);
	}

	/**
	 * Because URL alone is unique, two rows with the same URL cannot both be stored, even if their
	 * credentials differ.
	 */
	public static String createTable() {

		StringBuilder builder = new StringBuilder();
		builder.append(table.getCreateDefinition())
				.append("(").append(ID.getPrimaryKeyCreateDefinition())
				.append(" , ").append(URL.getCreateDefinition())
				.append(" , ").append(USER_NAME.getCreateDefinition())
				.append(" , ").append(PASSWORD.getCreateDefinition())
				.append(" , ").append("UNIQUE (").append(URL.getColumn())
				.append(")").append(" , ").append("CONSTRAINT OPC_XML_DA_CONTROLLER_FK_ID FOREIGN KEY (")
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
		// The literal must stay equal to the name passed to CyvalixTable in the static block.
		return "OPC_XML_DA_Controller";
	}
}

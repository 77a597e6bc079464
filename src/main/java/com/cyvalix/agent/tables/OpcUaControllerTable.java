/*
 * Defines the OPC_UA_Controller table, which holds an id linked to the controller table, a URL,
 * and integer security mode and policy columns, and builds its CREATE statement. The static block
 * builds the table object and then the columns, and the constructor adds each column to allColumn.
 * createTable combines the three non-id columns into one unique key. It also makes id a foreign
 * key to ControllerTable with cascading delete, so ControllerTable is loaded and its table must
 * already exist in the database.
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

public class OpcUaControllerTable extends CyvalixColumn {

	private static final Logger LOGGER = LogManager.getLogger(OpcUaControllerTable.class.getName());

	private OpcUaControllerTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}

	private static final Set<CyvalixColumn> allColumn = new HashSet<>();
	/**
	 * There is no explicit initializer, so this stays null until the static block assigns it, and
	 * remains null if that construction throws.
	 */
	private static CyvalixTable table;

	public static Set<CyvalixColumn> getAllColumn() {
		return new HashSet<>(allColumn);
	}

	public static final OpcUaControllerTable ID;
	public static final OpcUaControllerTable URL;
	public static final OpcUaControllerTable SECURITY_MODE;
	public static final OpcUaControllerTable SECURITY_POLICY;

	static {
		try {
			table = new CyvalixTable("OPC_UA_Controller");
		} catch (FieldMissingException e) {
			LOGGER.info("Exception occurred ", e);
		}

		// The size -1 is passed to CyvalixColumn unchanged. How it is rendered depends on
		// getCreateDefinition.
		ID = new OpcUaControllerTable("id", Type.INTEGER, -1, Boolean.FALSE);
		URL = new OpcUaControllerTable("url", Type.VARCHAR, 1000, Boolean.FALSE);
		SECURITY_MODE = new OpcUaControllerTable("securityMode", Type.INTEGER, 10, Boolean.FALSE);
		SECURITY_POLICY = new OpcUaControllerTable("securityPolicy", Type.INTEGER, 10, Boolean.FALSE);
	}

	/**
	 * The same URL may appear more than once as long as the pair of security mode and policy
	 * differs, because the unique key covers all three columns together.
	 */
	public static String createTable() {
		StringBuilder builder = new StringBuilder();
		builder.append(table.getCreateDefinition())
				.append("(").append(ID.getCreateDefinition())
				.append(" , ").append(URL.getCreateDefinition())
				.append(" , ").append(SECURITY_MODE.getCreateDefinition())
				.append(" , ").append(SECURITY_POLICY.getCreateDefinition())
				.append(" , ").append(" UNIQUE (").append(SECURITY_MODE.getColumn())
				.append(" , ").append(SECURITY_POLICY.getColumn())
				.append(" , ").append(URL.getColumn()).append(")")
				.append(" , ").append("CONSTRAINT OPC_UA_CONTROLLER_FK_ID FOREIGN KEY (")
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
		// Returns a literal rather than table.getName(), so it does not depend on table being set;
		// the literal must stay equal to the name passed to the CyvalixTable constructor.
		return "OPC_UA_Controller";
	}
}

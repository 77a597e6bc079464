/*
 * Defines the OfflineData table and builds its CREATE statement; its columns are a numeric id, a
 * timestamp, a data string of up to 128000 characters and a deletion time. The static block
 * creates the table object first, and then each column registers itself in allColumn as it is
 * constructed. All four columns are declared not nullable. Unlike the controller and point tables,
 * createTable adds no foreign key, and id uses the primary-key definition.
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

/**
 * this class used to store offline data from agent
 *
 */
public class OfflineDataTable extends CyvalixColumn {

	private static final Logger LOGGER = LogManager.getLogger(OfflineDataTable.class.getName());

	private OfflineDataTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}

	private static final Set<CyvalixColumn> allColumn = new HashSet<>();
	private static CyvalixTable table = null;

	public static Set<CyvalixColumn> getAllColumn() {
		return new HashSet<>(allColumn);
	}

	public static final OfflineDataTable ID;
	public static final OfflineDataTable TIMESTAMP;
	public static final OfflineDataTable DATA;
	public static final OfflineDataTable DELETED_TIME;

	static {
		try {
			// Only FieldMissingException is caught; if it occurs, table stays null and both
			// createTable and getTableName fail with NullPointerException.
			table = new CyvalixTable("OfflineData");
		} catch (FieldMissingException e) {
			LOGGER.info("Exception occurred ", e);
		}

		ID = new OfflineDataTable("id", Type.INTEGER, 20, Boolean.FALSE);
		TIMESTAMP = new OfflineDataTable("TIMESTAMP", Type.BIGINT, 20, Boolean.FALSE);
		DATA = new OfflineDataTable("dataStr", Type.VARCHAR, 128000, Boolean.FALSE);
		DELETED_TIME = new OfflineDataTable("deletedTime", Type.BIGINT, 20, Boolean.FALSE);
	}

	/**
	 * The id column is emitted through getPrimaryKeyCreateDefinition and is also listed again in a
	 * separate UNIQUE clause.
	 */
	public static String createTable() {

		StringBuilder builder = new StringBuilder();
		builder.append(table.getCreateDefinition())
				.append("(").append(ID.getPrimaryKeyCreateDefinition())
				.append(" , ").append(TIMESTAMP.getCreateDefinition())
				.append(" , ").append(DATA.getCreateDefinition())
				.append(" , ").append(DELETED_TIME.getCreateDefinition())
				.append(" , ").append("UNIQUE ( ").append(ID.getColumn())
				.append("))");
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

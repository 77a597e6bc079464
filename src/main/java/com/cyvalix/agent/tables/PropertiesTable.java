/*
 * Defines the Properties table, a key/value store with an isDeleted flag, and builds its CREATE
 * statement. The static block builds the table and then the three columns, which add themselves to
 * allColumn. createTable makes key unique.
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

public class PropertiesTable extends CyvalixColumn {

	private static final Logger LOGGER = LogManager.getLogger(PropertiesTable.class);

	/**
	 * Declared first, so the set exists before the static block calls the constructor.
	 */
	private static Set<CyvalixColumn> allColumn = new HashSet<>();
	private static CyvalixTable table;

	public static final PropertiesTable KEY;
	public static final PropertiesTable VALUE;
	public static final PropertiesTable IS_DELETED;

	static {

		try {
			table = new CyvalixTable("Properties");
		} catch (FieldMissingException e) {
			// The failure is logged at error level, and table then stays null.
			LOGGER.error("Exception occurred ", e);
		}

		KEY = new PropertiesTable("key",Type.VARCHAR,20,Boolean.FALSE);
		VALUE = new PropertiesTable("value",Type.VARCHAR,200,Boolean.FALSE);
		// isDeleted is a TINYINT with size 2; like key and value, it may not be null.
		IS_DELETED = new PropertiesTable("isDeleted",Type.TINYINT,2,Boolean.FALSE);

	}
	/**
	 * Returns the shared set itself, not a copy, so anything a caller adds or removes changes the
	 * registry.
	 */
	public static Set<CyvalixColumn> getAllColumn() {
		return allColumn;
	}

	private PropertiesTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumn.add(this);
	}

	/**
	 * The UNIQUE clause appends the KEY object itself rather than KEY.getColumn(), so its text
	 * depends on CyvalixColumn.toString.
	 */
	public static String createTable() {
		StringBuilder builder = new StringBuilder();

		builder.append(table.getCreateDefinition())
				.append("( ").append(KEY.getCreateDefinition())
				.append(" , ").append(VALUE.getCreateDefinition())
				.append(" , ").append(IS_DELETED.getCreateDefinition())
				.append(" , ").append("UNIQUE (").append(KEY).append("))");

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

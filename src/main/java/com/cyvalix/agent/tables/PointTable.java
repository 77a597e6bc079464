/*
 * Defines the central Point table, which describes each data point of a controller, and builds its
 * CREATE statement. A point records its name, type, writability, subscription, threshold and
 * operator, units, polling interval, present value and creation time. The protocol-specific point
 * tables reference its id with cascading foreign keys, and it references the controller table
 * through controllerId, so its CREATE must run after the controller table's and before theirs.
 * Columns register in allColumns as the static block constructs them after the table object. The
 * accessor here is named getAllColumns, not getAllColumn.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PointTable extends CyvalixColumn {

	private static final Logger LOGGER = LogManager.getLogger(PointTable.class.getName());

	private PointTable(String columnName, Type type, long size, boolean isNullable) {
		super(columnName, type, size, isNullable);
		allColumns.add(this);
	}

	/**
	 * Declared above the static block, so the set exists by the time the constructors add to it.
	 */
	private static final Set<CyvalixColumn> allColumns = new HashSet<>();
	private static CyvalixTable table;

	public static Set<CyvalixColumn> getAllColumns(){
		return new HashSet<>(allColumns);
	}

	public static final PointTable ID;
	public static final PointTable NAME;
	public static final PointTable DATA_TYPE;
	public static final PointTable CONTROLLER_ID;
	public static final PointTable WRITABLE;
	public static final PointTable DESCRIPTION;
	public static final PointTable IN_USE;
	public static final PointTable SUBSCRIBED ;
	public static final PointTable THRESHOLD ;
	public static final PointTable OPERATOR ;
	public static final PointTable CREATED_TIME;
	public static final PointTable UNIT;
	public static final PointTable POINT_UNIT;
	public static final PointTable INTERVAL;
	public static final PointTable PRESENT_VALUE;

	static {
		try {
			table = new CyvalixTable("Point");
		} catch (Exception e) {
			LOGGER.info("Exception occurred ", e);
		}
		// id is the only column that createTable emits as a primary key.
		ID = new PointTable("id", Type.BIGINT, 20, false);
		NAME= new PointTable("name", Type.VARCHAR, 250, false);
		DATA_TYPE = new PointTable("dataType", Type.INTEGER, 11, true);
		CONTROLLER_ID = new PointTable("controllerId", Type.BIGINT, 20, false);
		// The writable, inUse and subscribed flags are TINYINT with size 1 and may not be null.
		WRITABLE = new PointTable("writable", Type.TINYINT, 1, false);
		DESCRIPTION = new PointTable("description", Type.VARCHAR, 1000, true);
		IN_USE = new PointTable("inUse", Type.TINYINT, 1, false);
		SUBSCRIBED  = new PointTable("subscribed", Type.TINYINT, 1, false);
		// threshold and operator are nullable, so a point can be stored without either.
		THRESHOLD  = new PointTable("threshold", Type.INTEGER, 10, true);
		OPERATOR  = new PointTable("operator", Type.INTEGER, 10, true);
		CREATED_TIME  = new PointTable("createdTime", Type.BIGINT, 20, false);
		UNIT = new PointTable("unit", Type.INTEGER, 11, true);
		POINT_UNIT = new PointTable("pointUnit", Type.VARCHAR, 1000, true);
		INTERVAL = new PointTable("interval", Type.BIGINT, 11, true);
		PRESENT_VALUE = new PointTable("presentValue", Type.BIGINT, 11, true);
	}

	/**
	 * presentValue is emitted before interval, the reverse of the declaration order. The unique
	 * key covers name and controllerId together, so a point name only has to be unique within its
	 * controller.
	 */
	public static String createTable() {

		StringBuilder builder = new StringBuilder();
		// The foreign key target is written as the literal table name Controller instead of
		// ControllerTable.getTable().getName(), so the literal and ControllerTable's name must
		// stay in agreement.
		builder.append(table.getCreateDefinition())
				.append("(").append(ID.getPrimaryKeyCreateDefinition())
				.append(" , ").append(NAME.getCreateDefinition())
				.append(" , ").append(DATA_TYPE.getCreateDefinition())
				.append(" , ").append(CONTROLLER_ID.getCreateDefinition())
				.append(" , ").append(WRITABLE.getCreateDefinition())
				.append(" , ").append(DESCRIPTION.getCreateDefinition())
				.append(" , ").append(IN_USE.getCreateDefinition())
				.append(" , ").append(SUBSCRIBED.getCreateDefinition())
				.append(" , ").append(THRESHOLD.getCreateDefinition())
				.append(" , ").append(OPERATOR.getCreateDefinition())
				.append(" , ").append(CREATED_TIME.getCreateDefinition())
				.append(" , ").append(UNIT.getCreateDefinition())
				.append(" , ").append(POINT_UNIT.getCreateDefinition())
				.append(" , ").append(PRESENT_VALUE.getCreateDefinition())
				.append(" , ").append(INTERVAL.getCreateDefinition())
				.append(" , ").append("UNIQUE(").append(NAME.getColumn())
				.append(" , ").append(CONTROLLER_ID.getColumn()).append(")")
				.append(" , ").append("CONSTRAINT POINTS_FK_CONTROLLER_ID FOREIGN KEY (")
				.append(CONTROLLER_ID.getColumn()).append(") REFERENCES ").append("Controller(")
				.append(ControllerTable.ID.getColumn()).append(") ON DELETE CASCADE )");
		return builder.toString();
	}

	public static CyvalixTable getTable() {return table;}

	@Override
	public String getTableName() {
		// Goes through getTable(), so it throws NullPointerException if the table could not be
		// constructed.
		return getTable().getName();
	}
}

/*
 * Describes the Controller table, whose id other tables in this package reference through
 * cascading foreign keys. As in the sibling classes, each column constant registers itself in a
 * static set and reports its table name through one static CyvalixTable. createTable joins the
 * definitions into a CREATE statement with a primary key and no other constraints.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ControllerTable extends CyvalixColumn {

    private static final Logger LOGGER = LogManager.getLogger(ControllerTable.class.getName());
    private static CyvalixTable table;

    /**
     * Declared after table but before the static block and constants; it must stay above the
     * constants because their constructor adds to it during class initialisation.
     */
    private static final Set<CyvalixColumn> allColumn = new HashSet<>();

    static {
        // Catches any Exception, not only FieldMissingException; on failure only a log entry
        // remains and table stays null.
        try {
            table = new CyvalixTable("Controller");
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
    }

    /**
     * The only column here created with getPrimaryKeyCreateDefinition; foreign keys in other
     * tables point at this column's name, so renaming it changes their REFERENCES clauses too.
     */
    public static final ControllerTable ID = new ControllerTable("id", Type.INTEGER, 20L, true);
    public static final ControllerTable NAME = new ControllerTable("name", Type.VARCHAR, 250L, false);
    public static final ControllerTable INTERVAL = new ControllerTable("interval", Type.INTEGER, 11L, true);
    public static final ControllerTable WRITABLE = new ControllerTable("writable", Type.TINYINT, 1L, false);
    public static final ControllerTable ACTIVE = new ControllerTable("active", Type.TINYINT, 1L, false);
    public static final ControllerTable CONTROLLER_TYPE = new ControllerTable("controllerType", Type.INTEGER, 11L, false);
    public static final ControllerTable CONTROLLER_PROPS = new ControllerTable("props", Type.VARCHAR, 1000L, true);
    public static final ControllerTable AVAILABLE_POINTS = new ControllerTable("availablePoints", Type.INTEGER, 11L, false);
    public static final ControllerTable PORT_NUMBER = new ControllerTable("portNumber", Type.INTEGER, 11L, true);
    public static final ControllerTable CREATED_TIME = new ControllerTable("createdTime", Type.BIGINT, 20L, false);
    public static final ControllerTable LAST_MODIFIED_TIME = new ControllerTable("lastModifiedTime", Type.BIGINT, 20L, false);
    public static final ControllerTable LAST_DATA_SENT_TIME = new ControllerTable("lastDataSentTime", Type.BIGINT, 20L, false);
    public static final ControllerTable DELETED_TIME = new ControllerTable("deletedTime", Type.BIGINT, 20L, false);
    public static final ControllerTable IS_RESPONDING = new ControllerTable("isResponding", Type.TINYINT, 10L, true);

    private ControllerTable(String columnName, Type type, long size, boolean isNullable) {
        super(columnName, type, size, isNullable);
        allColumn.add(this);
    }

    @Override
    public String getTableName() {
        // Every constant answers with the same static table's name, so any column object from this
        // class maps back to the Controller table.
        return table.getName();
    }

    public static Set<CyvalixColumn> getAllColumn() {
        // Returns a copy of the registry, so changes to the returned set leave the shared one
        // untouched.
        return new HashSet<>(allColumn);
    }

    public static String createTable() {
        // Columns are named one by one rather than drawn from allColumn, which fixes the
        // statement's column order; a new constant must also be added here to appear in the table.
        return table.getCreateDefinition() + "(" + ID.getPrimaryKeyCreateDefinition() + " , " +
                NAME.getCreateDefinition() + " , " +
                INTERVAL.getCreateDefinition() + " , " +
                WRITABLE.getCreateDefinition() + " , " +
                ACTIVE.getCreateDefinition() + " , " +
                CONTROLLER_TYPE.getCreateDefinition() + " , " +
                CONTROLLER_PROPS.getCreateDefinition() + " , " +
                AVAILABLE_POINTS.getCreateDefinition() + " , " +
                PORT_NUMBER.getCreateDefinition() + " , " +
                CREATED_TIME.getCreateDefinition() + " , " +
                LAST_MODIFIED_TIME.getCreateDefinition() + " , " +
                LAST_DATA_SENT_TIME.getCreateDefinition() + " , " +
                DELETED_TIME.getCreateDefinition() + " , " +
                IS_RESPONDING.getCreateDefinition() + ")";
    }

    public static CyvalixTable getTable() {
        return table;
    }

}

/*
 * Describes the BACnet IP point table. Column constants register themselves in a static set and
 * share one static CyvalixTable for their table name, and createTable assembles the CREATE
 * statement. Each row is tied by two cascading foreign keys: its id to a Point table row and its
 * controllerId to a Controller row.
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

public class BacNetIpPointTable extends CyvalixColumn {

    private static final Logger LOGGER = LogManager.getLogger(BacNetIpPointTable.class.getName());
    private static final Set<CyvalixColumn> allColumn = new HashSet<>();

    private static CyvalixTable table = null;
    static {
        try {
            table = new CyvalixTable("BACnet_IP_Point");
        } catch (FieldMissingException e) {
            LOGGER.info("Exception occurred ", e);
        }
    }

    /**
     * Declared nullable; when it is set, it must match a Point row's id through the foreign key in
     * createTable.
     */
    public static final BacNetIpPointTable ID = new BacNetIpPointTable("id", Type.INTEGER, 20L, Boolean.TRUE);
    public static final BacNetIpPointTable CONTROLLER_ID = new BacNetIpPointTable("controllerId", Type.BIGINT, 20L, Boolean.FALSE);
    public static final BacNetIpPointTable INSTANCE_NUMBER = new BacNetIpPointTable("instanceNumber", Type.BIGINT, 10L, Boolean.FALSE);
    public static final BacNetIpPointTable INSTANCE_TYPE = new BacNetIpPointTable("instanceType", Type.BIGINT, 3L, Boolean.FALSE);
    public static final BacNetIpPointTable STATE_TEXT_ENUMS = new BacNetIpPointTable("stateTextEnumsStr", Type.VARCHAR, 2000L, Boolean.TRUE);

    private BacNetIpPointTable(String columnName, Type type, long size, boolean isNullable) {
        super(columnName, type, size, isNullable);
        allColumn.add(this);
    }

    public static Set<CyvalixColumn> getAllColumn() {
        return new HashSet<>(allColumn);
    }

    public static CyvalixTable getTable() {
        return table;
    }

    public static String createTable() {
        // The UNIQUE clause concatenates the column constants themselves rather than their
        // getColumn() values, so its text comes from their toString(). Within one controller, a
        // given instanceNumber and instanceType pair may appear once, so controller 7, instance 3,
        // type 0 is accepted a single time. Because both foreign keys cascade, deleting either the
        // matching Point row or the owning Controller row removes this row.
        return table.getCreateDefinition() + "( " + ID.getCreateDefinition() + " , " + INSTANCE_NUMBER.getCreateDefinition() + " , "
                + INSTANCE_TYPE.getCreateDefinition() + " , " + CONTROLLER_ID.getCreateDefinition() + " , " +
                STATE_TEXT_ENUMS.getCreateDefinition() + " , " + "UNIQUE ( " + CONTROLLER_ID + " , " + INSTANCE_NUMBER + " , " + INSTANCE_TYPE + ")" +
                " , " + "CONSTRAINT BACNET_IP_POINT_FK_ID FOREIGN KEY (" + ID.getColumn() + ") REFERENCES " + PointTable.getTable().getName() + "(" +
                PointTable.ID.getColumn() + ") ON DELETE CASCADE" + " , " + "CONSTRAINT BACNET_IP_POINT_FK_CONTROLLER_ID FOREIGN KEY (" +
                CONTROLLER_ID.getColumn() + ") REFERENCES " + ControllerTable.getTable().getName() + "(" + ControllerTable.ID.getColumn() + ") " +
                "ON DELETE CASCADE )";
    }

    @Override
    public String getTableName() {
        return table.getName();
    }
}

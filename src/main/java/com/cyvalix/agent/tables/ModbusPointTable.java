/*
 * Describes the Modbus point table in the same pattern as the BACnet point table: self-registering
 * column constants, one shared static CyvalixTable for the name, and a createTable method that
 * builds the CREATE statement. Each row's id must match a Point row and its controllerId a
 * Controller row, and both links cascade on delete.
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

public class ModbusPointTable extends CyvalixColumn {

    private static final Logger LOGGER = LogManager.getLogger(ModbusPointTable.class.getName());
    private static final Set<CyvalixColumn> allColumn = new HashSet<>();

    private static CyvalixTable table = null;
    static {
        try {
            table = new CyvalixTable("Modbus_Point");
        } catch (FieldMissingException e) {
            LOGGER.info("Exception occurred ", e);
        }
    }


    /**
     * Not created as a primary key here; its value comes from the Point table through the foreign
     * key in createTable.
     */
    public static final ModbusPointTable ID = new ModbusPointTable("id", Type.INTEGER, 20L, Boolean.FALSE);
    public static final ModbusPointTable CONTROLLER_ID = new ModbusPointTable("controllerId", Type.BIGINT, 20L, Boolean.FALSE);
    public static final ModbusPointTable REGISTER_NUMBER = new ModbusPointTable("registerNumber", Type.BIGINT, 20L, Boolean.FALSE);
    public static final ModbusPointTable REGISTER_TYPE = new ModbusPointTable("registerType", Type.INTEGER, 11L, Boolean.FALSE);
    public static final ModbusPointTable MODBUS_DATA_TYPE = new ModbusPointTable("modbusDataType", Type.INTEGER, 11L, Boolean.FALSE);

    private ModbusPointTable(String columnName, Type type, long size, boolean isNullable) {
        super(columnName, type, size, isNullable);
        allColumn.add(this);
    }

    public static Set<CyvalixColumn> getAllColumn(){
        return new HashSet<>(allColumn);
    }

    public static CyvalixTable getTable() {
        return table;
    }

    public static String createTable(){
        // Uniqueness covers registerNumber, controllerId and registerType together, so a register
        // number may appear once per controller and register type. Controller 4 can hold register
        // 100 as type 1 and again as type 3, but a second row with 100, 4 and 1 is rejected.
        // Deleting the Point row or the Controller row removes the matching row here.
        return  table.getCreateDefinition() + "(" + ID.getCreateDefinition() + " , " + CONTROLLER_ID.getCreateDefinition() +
                " , " + REGISTER_NUMBER.getCreateDefinition() + " , " + REGISTER_TYPE.getCreateDefinition() + " , " +
                MODBUS_DATA_TYPE.getCreateDefinition() + " , " + "UNIQUE(" + REGISTER_NUMBER.getColumn() + " , " +
                CONTROLLER_ID.getColumn() + " , " + REGISTER_TYPE.getColumn() + ")" + " , " +
                "CONSTRAINT MODBUS_POINT_FK_ID FOREIGN KEY (" + ID.getColumn() + ") REFERENCES " +
                PointTable.getTable().getName() + "(" + PointTable.ID.getColumn() + ") ON DELETE CASCADE" + " , " +
                "CONSTRAINT MODBUS_POINT_FK_CONTROLLER_ID FOREIGN KEY (" + CONTROLLER_ID.getColumn() + ") REFERENCES " +
                ControllerTable.getTable().getName() + "(" + ControllerTable.ID.getColumn() + ") ON DELETE CASCADE )";

    }

    @Override
    public String getTableName() {
        return table.getName();
    }
}

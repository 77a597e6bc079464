/*
 * Describes one Modbus register read as a point: a register type, a register number and a Modbus
 * data type, under a parent controller. The table map gets id, the three register fields and the
 * controller id, keyed by column objects, and getChildPointInsertBuilder wraps it in an insert on
 * the Modbus point table. The outward map getChildPointJSON swaps the controller id for the
 * interval and writable flag held by the base point. Rows are matched on all three register
 * fields, while the identifier uses only type and number.
 */
package com.cyvalix.agent.contexts.modbus;

import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.ModbusPointTable;
import com.cyvalix.agent.tables.PointTable;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ModbusPoint extends CyvalixJavaPoint {
    private static final Logger LOGGER = LogManager.getLogger(ModbusPoint.class.getName());
    /**
     * Primitive fields read 0 until set; the data type below is boxed and stays null until set.
     */
    private long registerNumber;
    private long registerType;
    private Long modbusDataType;

    /**
     * Ties the point to its controller at creation; the register fields keep their defaults.
     */
    public ModbusPoint(long controllerId) {
        this.setControllerId(controllerId);
    }

    public ModbusPoint() {
        super();
    }

    public long getRegisterNumber() {
        return registerNumber;
    }

    public void setRegisterNumber(long registerNumber) {
        this.registerNumber = registerNumber;
    }

    public long getRegisterType() {
        return registerType;
    }

    public void setRegisterType(long registerType) {
        this.registerType = registerType;
    }

    public Long getModbusDataType() {
        return modbusDataType;
    }

    public void setModbusDataType(Long modbusDataType) {
        this.modbusDataType = modbusDataType;
    }

    @Override
    public InsertQueryBuilder getChildPointInsertBuilder() {
        try {
            // Any exception raised while building the insert is logged at info level and null is
            // returned instead.
            return new InsertQueryBuilder()
                    .table(ModbusPointTable.getTable())
                    .insertValues(getChildPointTableJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return null;
    }

    @Override
    public JSONObject getChildPointTableJSON() {
        JSONObject object = new JSONObject();
        // Keys are column objects for the insert builder; getChildPointJSON holds the same
        // register fields under column name strings.
        object.put(ModbusPointTable.ID, getId());
        object.put(ModbusPointTable.REGISTER_TYPE, getRegisterType());
        object.put(ModbusPointTable.MODBUS_DATA_TYPE, getModbusDataType());
        object.put(ModbusPointTable.REGISTER_NUMBER, getRegisterNumber());
        object.put(ModbusPointTable.CONTROLLER_ID, this.getControllerId());
        return object;
    }

    @Override
    public JSONObject getChildPointJSON() {
        JSONObject object = new JSONObject();
        object.put(ModbusPointTable.ID.getColumn(), getId());
        object.put(ModbusPointTable.REGISTER_TYPE.getColumn(), getRegisterType());
        object.put(ModbusPointTable.MODBUS_DATA_TYPE.getColumn(), getModbusDataType());
        object.put(ModbusPointTable.REGISTER_NUMBER.getColumn(), getRegisterNumber());
        // Interval and writable come from the base point and appear only in this map, not in the
        // table map.
        object.put(PointTable.INTERVAL.getColumn(), this.getInterval());
        object.put(PointTable.WRITABLE.getColumn(), this.isWritable());
        return object;
    }

    @Override
    public List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<>();
        // The three register fields must all be equal for a row to match; the controller id is not
        // among the conditions.
        conditions.add(new Condition(ModbusPointTable.REGISTER_NUMBER, Operator.EQUALS, getRegisterNumber()));
        conditions.add(new Condition(ModbusPointTable.MODBUS_DATA_TYPE, Operator.EQUALS, getModbusDataType()));
        conditions.add(new Condition(ModbusPointTable.REGISTER_TYPE, Operator.EQUALS, getRegisterType()));
        return conditions;
    }

    @Override
    public String getIdentifier() {
        // Joins type and number with an underscore, for example type 3 and number 40 give "3_40";
        // the data type is not part of it.
        return registerType + "_" + registerNumber;
    }
}

/*
 * Stand-in for Modbus4J's BaseLocator (no registry serves Modbus4J), for runs and tests: where a
 * point's value sits on a slave (slave id, range, offset) and, for the two register ranges, how
 * the point's modbusDataType is laid out in registers. ModbusMaster does the I/O through j2mod.
 */
package com.serotonin.modbus4j.locator;

public class BaseLocator<T> {
    public static final int COIL_STATUS = 1;
    public static final int INPUT_STATUS = 2;
    public static final int HOLDING_REGISTER = 3;
    public static final int INPUT_REGISTER = 4;

    private final int slaveId;
    private final int range;
    private final int offset;
    private final int dataType;

    private BaseLocator(int slaveId, int range, int offset, int dataType) {
        this.slaveId = slaveId;
        this.range = range;
        this.offset = offset;
        this.dataType = dataType;
    }

    public static BaseLocator<Boolean> coilStatus(int slaveId, int offset) {
        return new BaseLocator<>(slaveId, COIL_STATUS, offset, 0);
    }

    public static BaseLocator<Boolean> inputStatus(int slaveId, int offset) {
        return new BaseLocator<>(slaveId, INPUT_STATUS, offset, 0);
    }

    /**
     * The dataType codes follow this stub's table, not Modbus4J's DataType constants, where 2 and
     * 3 are unsigned and signed 16-bit and 8 is float.
     */
    public static BaseLocator<Object> holdingRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<>(slaveId, HOLDING_REGISTER, offset, dataType);
    }

    public static BaseLocator<Object> inputRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<>(slaveId, INPUT_REGISTER, offset, dataType);
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getRange() {
        return range;
    }

    public int getOffset() {
        return offset;
    }

    /*
     * The modbusDataType table, the one place that knows it. Words are big-endian, high word
     * first:
     *   1, 2  one register,  Boolean, true when not 0 (the points ModbusUtil makes BOOLEAN)
     *   3     one register,  unsigned 16-bit Integer
     *   4     one register,  signed 16-bit Integer
     *   5     two registers, signed 32-bit Integer
     *   6     two registers, 32-bit IEEE 754 Float
     */
    public int getRegisterCount() {
        switch (dataType) {
            case 1: case 2: case 3: case 4:
                return 1;
            case 5: case 6:
                return 2;
            default:
                throw new IllegalArgumentException("Unknown modbusDataType " + dataType);
        }
    }

    public Object decode(int[] words) {
        long raw = 0;
        for (int word : words) {
            raw = (raw << 16) | (word & 0xFFFF);
        }
        switch (dataType) {
            case 1: case 2:
                return raw != 0;
            case 3: case 5:
                return (int) raw;
            case 4:
                return (int) (short) raw;
            default:
                return Float.intBitsToFloat((int) raw);
        }
    }

    public int[] encode(Object value) {
        long raw;
        if (value instanceof Boolean) {
            raw = (Boolean) value ? 1 : 0;
        } else if (dataType == 6) {
            raw = Float.floatToIntBits(((Number) value).floatValue());
        } else {
            raw = ((Number) value).longValue();
        }
        int[] words = new int[getRegisterCount()];
        for (int i = words.length - 1; i >= 0; i--, raw >>= 16) {
            words[i] = (int) (raw & 0xFFFF);
        }
        return words;
    }
}

/*
 * Stand-in for Modbus4J's ModbusMaster (no registry serves Modbus4J), for runs and tests: a Modbus
 * master that hands every request on to a j2mod master, made by ModbusFactory for TCP or RTU.
 */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.concurrent.Callable;

public class ModbusMaster {
    private final Callable<AbstractModbusMaster> connection;
    private AbstractModbusMaster master;
    /**
     * Timeout and retries start at zero here, unlike Modbus4J's ModbusMaster, which starts with a
     * 500 ms timeout and 2 retries, so init hands zero to j2mod unless both are set first.
     */
    private int timeout;
    private int retries;

    ModbusMaster(Callable<AbstractModbusMaster> connection) {
        this.connection = connection;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Connects; fails when the slave cannot be reached (TCP) or the port cannot be used (RTU).
     */
    public void init() throws Exception {
        master = connection.call();
        master.setTimeout(timeout);
        master.connect();
        // j2mod counts attempts: the first one plus the retries.
        master.setRetries(retries + 1);
    }

    public void destroy() {
        if (master != null) {
            master.disconnect();
        }
    }

    /**
     * True when the slave answers a read of one holding register, an exception response included.
     */
    public boolean testSlaveNode(int node) {
        try {
            master.readMultipleRegisters(node, 0, 1);
            return true;
        } catch (ModbusSlaveException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(BaseLocator<T> locator) throws ModbusTransportException, ErrorResponseException {
        int slaveId = locator.getSlaveId();
        int offset = locator.getOffset();
        try {
            switch (locator.getRange()) {
                case BaseLocator.COIL_STATUS:
                    return (T) Boolean.valueOf(master.readCoils(slaveId, offset, 1).getBit(0));
                case BaseLocator.INPUT_STATUS:
                    return (T) Boolean.valueOf(master.readInputDiscretes(slaveId, offset, 1).getBit(0));
                default:
                    InputRegister[] registers = locator.getRange() == BaseLocator.HOLDING_REGISTER
                            ? master.readMultipleRegisters(slaveId, offset, locator.getRegisterCount())
                            : master.readInputRegisters(slaveId, offset, locator.getRegisterCount());
                    int[] words = new int[registers.length];
                    for (int i = 0; i < words.length; i++) {
                        words[i] = registers[i].getValue();
                    }
                    return (T) locator.decode(words);
            }
        } catch (ModbusSlaveException e) {
            throw new ErrorResponseException(e);
        } catch (ModbusException e) {
            throw new ModbusTransportException(e);
        }
    }

    /**
     * Writes a coil or holding register(s); the two input ranges are read-only.
     */
    public void setValue(BaseLocator<?> locator, Object value) throws ModbusTransportException, ErrorResponseException {
        try {
            if (locator.getRange() == BaseLocator.COIL_STATUS) {
                master.writeCoil(locator.getSlaveId(), locator.getOffset(), (Boolean) value);
            } else if (locator.getRange() == BaseLocator.HOLDING_REGISTER) {
                int[] words = locator.encode(value);
                Register[] registers = new Register[words.length];
                for (int i = 0; i < words.length; i++) {
                    registers[i] = new SimpleRegister(words[i]);
                }
                // Even a single register goes out as a write of multiple registers (function 16)
                // here, whereas Modbus4J writes one register with function 6 unless it is set to
                // multiple writes only.
                master.writeMultipleRegisters(locator.getSlaveId(), locator.getOffset(), registers);
            } else {
                throw new ModbusTransportException("Range " + locator.getRange() + " is read-only");
            }
        } catch (ModbusSlaveException e) {
            throw new ErrorResponseException(e);
        } catch (ModbusException e) {
            throw new ModbusTransportException(e);
        }
    }
}

/*
 * Holds one serial network's port and framing settings, filled either by the six-argument
 * constructor or field by field through the setters. toJSON turns them into a JSON object keyed by
 * the ModbusNetworkTable column names, so the JSON keys match the table's columns.
 */
package com.cyvalix.agent.contexts.modbus.rtu;

import com.cyvalix.agent.tables.ModbusNetworkTable;

import org.json.simple.JSONObject;

/**
 * A serial network (one COM port and its settings) that Modbus RTU controllers share; a row of
 * the Modbus_Network table.
 */
public class ModbusNetwork {

    /**
     * Stays 0 until setId is called; the six-argument constructor leaves it unset, and toJSON
     * still writes it.
     */
    private long id;
    private String name;
    private String comPort;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    /**
     * Leaves every field at its default (null text, 0 for numbers) for filling through the
     * setters.
     */
    public ModbusNetwork() {
    }

    public ModbusNetwork(String name, String comPort, int baudRate, int dataBits, int stopBits, int parity) {
        this.name = name;
        this.comPort = comPort;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComPort() {
        return comPort;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        // Every field is written, including an unset id of 0 or a null name or port.
        object.put(ModbusNetworkTable.ID.getColumn(), id);
        object.put(ModbusNetworkTable.NAME.getColumn(), name);
        object.put(ModbusNetworkTable.COM_PORT.getColumn(), comPort);
        object.put(ModbusNetworkTable.BAUD_RATE.getColumn(), baudRate);
        object.put(ModbusNetworkTable.DATA_BITS.getColumn(), dataBits);
        object.put(ModbusNetworkTable.STOP_BITS.getColumn(), stopBits);
        object.put(ModbusNetworkTable.PARITY.getColumn(), parity);
        return object;
    }
}

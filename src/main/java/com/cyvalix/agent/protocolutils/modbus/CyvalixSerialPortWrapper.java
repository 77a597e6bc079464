/*
 * Adapts a jSerialComm port to the SerialPortWrapper interface that modbus4j uses for serial
 * Modbus, taking every setting from a ModbusNetwork. The constructor looks up the port by name and
 * applies baud rate, data bits, stop bits and parity, but the port is opened only when open() is
 * called. The stream getters hand out the port's streams, and the setting getters report the
 * network's values. The static factory builds the network from JSON fields and returns null on any
 * failure.
 */
package com.cyvalix.agent.protocolutils.modbus;

import com.cyvalix.agent.contexts.modbus.rtu.ModbusNetwork;
import com.cyvalix.agent.exception.FieldMissingException;
import com.fazecast.jSerialComm.SerialPort;
import com.serotonin.modbus4j.serial.SerialPortWrapper;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class CyvalixSerialPortWrapper implements SerialPortWrapper {
    private SerialPort commPort;
    private ModbusNetwork network;
    private static final Logger LOGGER = LogManager.getLogger(CyvalixSerialPortWrapper.class.getName());

    public ModbusNetwork getNetwork(){
        return network;
    }

    public String getName(){
        return network.getName();
    }

    public String getComPort(){
        return network.getComPort();
    }

    public CyvalixSerialPortWrapper(ModbusNetwork network) {
        this.network = network;
        commPort = SerialPort.getCommPort(network.getComPort());
        commPort.setComPortParameters(network.getBaudRate(), network.getDataBits(), network.getStopBits(), network.getParity());
    }

    @Override
    public void close() throws Exception {
        commPort.closePort();
    }

    @Override
    public void open() throws Exception {
        // The boolean returned by openPort is not checked, so open() returns normally whether or
        // not the port was opened.
        commPort.openPort();
    }

    @Override
    public InputStream getInputStream(){
        return commPort.getInputStream();
    }

    @Override
    public OutputStream getOutputStream(){
        return commPort.getOutputStream();
    }

    @Override
    public int getBaudRate(){
        return network.getBaudRate();
    }

    @Override
    public int getDataBits(){
        return network.getDataBits();
    }

    @Override
    public int getStopBits(){
        return network.getStopBits();
    }
    @Override
    public int getParity(){
        return network.getParity();
    }


    /**
     * All six keys are required. A missing key, or a value that does not parse as an int after
     * trimming, is logged and turned into null: 9600 or " 9600 " works, 9600.0 does not. Any
     * exception from building the network or port is handled the same way.
     */
    public static CyvalixSerialPortWrapper getCyvalixSerialPortWrapperFromJSON(JSONObject jsonObject) {
        try {
            String comPort = getStringFromJSON(jsonObject, "comPort");
            int baudRate = getIntFromJSON(jsonObject, "baudRate");
            int dataBits = getIntFromJSON(jsonObject, "dataBits");
            int stopBits = getIntFromJSON(jsonObject, "stopBits");
            int parity = getIntFromJSON(jsonObject, "parity");
            String name = getStringFromJSON(jsonObject, "name");

            ModbusNetwork network = new ModbusNetwork(name, comPort, baudRate, dataBits, stopBits, parity);
            return new CyvalixSerialPortWrapper(network);
        } catch (Exception e) {
            LOGGER.error("Exception occurred", e);
            return null;
        }
    }

    /**
     * A present key with a null value becomes the text "null", which passes as a string and fails
     * int parsing.
     */
    private static String getStringFromJSON(JSONObject jsonObject, String key) throws FieldMissingException {
        if (jsonObject.containsKey(key)) {
            return String.valueOf(jsonObject.get(key)).trim();
        } else {
            throw new FieldMissingException(key);
        }
    }

    private static int getIntFromJSON(JSONObject jsonObject, String key) throws FieldMissingException {
        String valueStr = getStringFromJSON(jsonObject, key);
        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            // Rethrown as an unchecked exception naming the key;
            // getCyvalixSerialPortWrapperFromJSON catches it with the rest and returns null.
            throw new IllegalArgumentException("Invalid value for key " + key + ": " + valueStr);
        }
    }

}

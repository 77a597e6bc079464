/*
 * Stand-in for Modbus4J's SerialPortWrapper (no registry serves Modbus4J), for runs and tests: the
 * serial port an RTU master talks through, as CyvalixSerialPortWrapper implements it.
 */
package com.serotonin.modbus4j.serial;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike Modbus4J's wrapper, this one has no flow-control getters.
 */
public interface SerialPortWrapper {
    void close() throws Exception;

    void open() throws Exception;

    InputStream getInputStream();

    OutputStream getOutputStream();

    int getBaudRate();

    int getDataBits();

    int getStopBits();

    int getParity();
}

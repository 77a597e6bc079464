/*
 * Stand-in for Modbus4J's ModbusTransportException (no registry serves Modbus4J), for runs and
 * tests: a request that got no valid answer from the slave, or could not be sent.
 */
package com.serotonin.modbus4j.exception;

public class ModbusTransportException extends Exception {
    public ModbusTransportException(String message) {
        super(message);
    }

    public ModbusTransportException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

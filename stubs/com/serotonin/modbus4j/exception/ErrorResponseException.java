/*
 * Stand-in for Modbus4J's ErrorResponseException (no registry serves Modbus4J), for runs and
 * tests: the slave answered a request with a Modbus exception response.
 */
package com.serotonin.modbus4j.exception;

public class ErrorResponseException extends Exception {
    /**
     * Takes a cause here, unlike Modbus4J, which takes the request and its exception response.
     */
    public ErrorResponseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

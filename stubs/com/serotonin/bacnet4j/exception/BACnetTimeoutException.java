// Stand-in for BACnet4J (no registry serves it), for runs and tests: no device answered a request.
package com.serotonin.bacnet4j.exception;

public class BACnetTimeoutException extends BACnetException {
    public BACnetTimeoutException(String message) {
        super(message);
    }
}

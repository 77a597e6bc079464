// Stand-in for BACnet4J (no registry serves it), for runs and tests: a failed BACnet request.
package com.serotonin.bacnet4j.exception;

public class BACnetException extends Exception {
    public BACnetException(String message) {
        super(message);
    }
}

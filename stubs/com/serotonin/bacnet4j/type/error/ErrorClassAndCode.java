// Stand-in for BACnet4J (no registry serves it), for runs and tests: the error a device answers a request with.
package com.serotonin.bacnet4j.type.error;

import com.serotonin.bacnet4j.type.Encodable;

public class ErrorClassAndCode extends Encodable {
    /**
     * Class and code are plain strings here, unlike BACnet4J, where they are its ErrorClass and
     * ErrorCode enumerations.
     */
    private final String errorClass;
    private final String errorCode;

    public ErrorClassAndCode(String errorClass, String errorCode) {
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }

    public String getErrorClass() {
        return errorClass;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorClass + ":" + errorCode;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: a device answered a property request with an error.
package com.serotonin.bacnet4j.exception;

import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;

public class PropertyValueException extends BACnetException {
    private final ErrorClassAndCode error;

    public PropertyValueException(ErrorClassAndCode error) {
        super(error.toString());
        this.error = error;
    }

    public ErrorClassAndCode getError() {
        return error;
    }
}

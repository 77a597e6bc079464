// Stand-in for BACnet4J (no registry serves it), for runs and tests: writes a property at a priority (null = 16); writing Null releases that priority.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.SimulatedDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class WritePropertyRequest extends ConfirmedRequestService {
    private final ObjectIdentifier objectIdentifier;
    private final PropertyIdentifier propertyIdentifier;
    private final Encodable value;
    private final UnsignedInteger priority;

    /**
     * Writes to an entry of an array property are not simulated, so the array index must be null.
     */
    public WritePropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex,
            Encodable value, UnsignedInteger priority) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.value = value;
        this.priority = priority;
    }

    @Override
    public AcknowledgementService handle(SimulatedDevice device, LocalDevice from) throws BACnetException {
        device.writeProperty(objectIdentifier, propertyIdentifier, value, priority);
        return null;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: reads a property, or one entry of an array property (index 0 is its length).
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.SimulatedDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class ReadPropertyRequest extends ConfirmedRequestService {
    private final ObjectIdentifier objectIdentifier;
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;

    public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier) {
        this(objectIdentifier, propertyIdentifier, null);
    }

    public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
    }

    /**
     * Reads from the simulated device the request is addressed to, where BACnet4J's handle reads
     * the receiving local device's own objects. Any BACnetException from readProperty passes to
     * the caller.
     */
    @Override
    public AcknowledgementService handle(SimulatedDevice device, LocalDevice from) throws BACnetException {
        return new ReadPropertyAck(device.readProperty(objectIdentifier, propertyIdentifier, propertyArrayIndex));
    }
}

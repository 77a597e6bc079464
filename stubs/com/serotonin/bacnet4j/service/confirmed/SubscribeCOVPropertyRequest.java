// Stand-in for BACnet4J (no registry serves it), for runs and tests: subscribes the sender to changes of an object's present value for a lifetime in
// seconds (0 = no expiry). The device notifies the current value at once and each change after.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.SimulatedDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class SubscribeCOVPropertyRequest extends ConfirmedRequestService {
    private final UnsignedInteger subscriberProcessIdentifier;
    private final ObjectIdentifier monitoredObjectIdentifier;
    private final UnsignedInteger lifetime;

    /**
     * The simulated devices always notify the present value, unconfirmed and on every change, so
     * the confirmed flag, the monitored property and the COV increment change nothing.
     */
    public SubscribeCOVPropertyRequest(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier monitoredObjectIdentifier,
            Boolean issueConfirmedNotifications, UnsignedInteger lifetime, PropertyReference monitoredPropertyIdentifier, Real covIncrement) {
        this.subscriberProcessIdentifier = subscriberProcessIdentifier;
        this.monitoredObjectIdentifier = monitoredObjectIdentifier;
        this.lifetime = lifetime;
    }

    @Override
    public AcknowledgementService handle(SimulatedDevice device, LocalDevice from) throws BACnetException {
        device.subscribeCov(from, subscriberProcessIdentifier, monitoredObjectIdentifier, lifetime);
        return null;
    }
}

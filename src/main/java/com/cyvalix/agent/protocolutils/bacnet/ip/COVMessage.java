/*
 * Carries one BACnet change-of-value notification. The listener builds it from the callback
 * arguments and passes it to BacnetUtil. The constructor stores each argument by reference, with
 * no copy, and there are no setters, so the fields keep their constructed values. toString shows
 * the initiating device, the monitored object and the values, but leaves out the subscriber
 * process id and the time remaining.
 */
package com.cyvalix.agent.protocolutils.bacnet.ip;

import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class COVMessage {

    private UnsignedInteger subscriberProcessIdentifier;
    private ObjectIdentifier initiatingDeviceIdentifier;
    private ObjectIdentifier monitoredObjectIdentifier;
    /**
     * In a BACnet COV notification this is the time left on the subscription, as the notifying
     * device reports it.
     */
    private UnsignedInteger timeRemaining;
    /**
     * The property values the notification reports, kept as the same sequence object the callback
     * received.
     */
    private SequenceOf<PropertyValue> listOfValues;

    public COVMessage(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDeviceIdentifier, ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues) {
        this.initiatingDeviceIdentifier = initiatingDeviceIdentifier;
        this.subscriberProcessIdentifier = subscriberProcessIdentifier;
        this.listOfValues = listOfValues;
        this.timeRemaining = timeRemaining;
        this.monitoredObjectIdentifier = monitoredObjectIdentifier;
    }

    public UnsignedInteger getSubscriberProcessIdentifier() {
        return subscriberProcessIdentifier;
    }

    public ObjectIdentifier getInitiatingDeviceIdentifier() {
        return initiatingDeviceIdentifier;
    }

    public ObjectIdentifier getMonitoredObjectIdentifier() {
        return monitoredObjectIdentifier;
    }

    public UnsignedInteger getTimeRemaining() {
        return timeRemaining;
    }

    public SequenceOf<PropertyValue> getListOfValues() {
        return listOfValues;
    }

    @Override
    public String toString() {
        return "[instance " + initiatingDeviceIdentifier + ", object " + monitoredObjectIdentifier + ", values " + listOfValues + "]";
    }
}

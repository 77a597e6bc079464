/*
 * Captures the thirteen parameters of one BACnet event notification through its constructor, which
 * takes them in the order the notification service defines. No setters exist, so an instance does
 * not change after construction. Eight fields have getters, which BacnetUtil.processAlarmMessage
 * reads to build the published alarm; the process id, time stamp, notify type, acknowledgement
 * flag and event values appear only in toString, which that method logs.
 */
package com.cyvalix.agent.protocolutils.bacnet.ip;

import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/**
 * Holds the fields of one event notification, so that it can be handed off from the listener
 * callback.
 */
public class AlarmObject {

    private UnsignedInteger processIdentifier;
    private ObjectIdentifier initiatingDeviceIdentifier;
    private ObjectIdentifier eventObjectIdentifier;
    private TimeStamp timeStamp;
    private UnsignedInteger notificationClass;
    private UnsignedInteger priority;
    private EventType eventType;
    private CharacterString messageText;
    private NotifyType notifyType;
    /**
     * Fully qualified, because the simple name Boolean would otherwise mean java.lang.Boolean.
     */
    private com.serotonin.bacnet4j.type.primitive.Boolean ackRequired;
    private EventState fromState;
    private EventState toState;
    private NotificationParameters eventValues;

    /**
     * Every argument is stored as given; nulls are accepted.
     */
    public AlarmObject(UnsignedInteger processIdentifier, ObjectIdentifier initiatingDeviceIdentifier, ObjectIdentifier eventObjectIdentifier,
                       TimeStamp timeStamp, UnsignedInteger notificationClass, UnsignedInteger priority, EventType eventType,
                       CharacterString messageText, NotifyType notifyType, com.serotonin.bacnet4j.type.primitive.Boolean ackRequired,
                       EventState fromState, EventState toState, NotificationParameters eventValues) {
        this.processIdentifier = processIdentifier;
        this.initiatingDeviceIdentifier = initiatingDeviceIdentifier;
        this.eventObjectIdentifier = eventObjectIdentifier;
        this.timeStamp = timeStamp;
        this.notificationClass = notificationClass;
        this.priority = priority;
        this.eventType = eventType;
        this.messageText = messageText;
        this.notifyType = notifyType;
        this.ackRequired = ackRequired;
        this.fromState = fromState;
        this.toState = toState;
        this.eventValues = eventValues;
    }

    public ObjectIdentifier getInitiatingDeviceIdentifier() {
        return initiatingDeviceIdentifier;
    }

    /**
     * Names the object the event is about; processAlarmMessage looks up the stored point by its
     * instance number and type.
     */
    public ObjectIdentifier getEventObjectIdentifier() {
        return eventObjectIdentifier;
    }

    public UnsignedInteger getNotificationClass() {
        return notificationClass;
    }

    /**
     * Published as its int value under the alarm's priority key.
     */
    public UnsignedInteger getPriority() {
        return priority;
    }

    public EventType getEventType() {
        return eventType;
    }

    public CharacterString getMessageText() {
        return messageText;
    }

    public EventState getFromState() {
        return fromState;
    }

    /**
     * processAlarmMessage compares this with the normal state to choose between NORMAL and ALARM.
     */
    public EventState getToState() {
        return toState;
    }

    @Override
    public String toString() {
        // String concatenation prints any null field as the text "null" rather than failing.
        return "[instance " + initiatingDeviceIdentifier + ", object " + eventObjectIdentifier + ", process " + processIdentifier
                + ", time " + timeStamp + ", " + notifyType + " " + eventType + " " + fromState + " -> " + toState
                + ", ack required " + ackRequired + ", values " + eventValues + "]";
    }
}

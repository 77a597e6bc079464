// Stand-in for BACnet4J (no registry serves it), for runs and tests: a remote device of the
// simulated BACnet/IP network. The devices come from the JSON file named by the system property
// "bacnet.sim.file" (no property: no devices), read once:
//   {"devices": [{"instance": 1001, "address": "127.0.0.1:47808",
//                 "networkNumber": 5, "router": "127.0.0.1:47808",   (only behind a router)
//                 "objectName": ..., "vendorName": ..., "modelName": ..., "systemStatus": ...,
//                 "vendorIdentifier": 7, "maxApduLengthAccepted": 1476, "segmentationSupported": 3,
//                 "protocolServicesSupported": [12, 14, 15],  (numbers of the services supported)
//                 "objects": [{"type": 2, "instance": 1, "objectName": ..., "description": ...,
//                              "units": ..., "presentValue": 21.5, "priorityArray": [],
//                              "stateText": [...], "highLimit": 30, "lowLimit": 10,
//                              "notificationClass": 1, "priority": 100}]}]}
// Keys are property names; text becomes CharacterString, a list of texts SequenceOf, value
// properties the class of their object type (analog Real, binary BinaryPV from true/false,
// multistate UnsignedInteger), other numbers UnsignedInteger. An object with a "priorityArray"
// (16 slots, null = empty) is commandable: its present value can be written at a priority and
// falls back to relinquishDefault (default: the given presentValue). An object with highLimit or
// lowLimit sends an out-of-range event notification to the local devices that hear it when its
// present value leaves or re-enters the limits.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.exception.PropertyValueException;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils;
import com.serotonin.bacnet4j.obj.ObjectProperties;
import com.serotonin.bacnet4j.obj.ObjectPropertyTypeDefinition;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SimulatedDevice {
    private static List<SimulatedDevice> devices;
    private final ObjectIdentifier deviceId;
    private final Address address;
    private final OctetString router;
    private final Map<ObjectIdentifier, Map<PropertyIdentifier, Encodable>> objects = new HashMap<>();
    private final Map<ObjectIdentifier, Encodable[]> priorities = new HashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();

    private record Subscription(LocalDevice subscriber, UnsignedInteger processId, ObjectIdentifier oid, long expires) {
    }

    static synchronized List<SimulatedDevice> all() {
        if (devices == null) {
            devices = new ArrayList<>();
            String file = System.getProperty("bacnet.sim.file");
            if (file != null) {
                try (Reader reader = new FileReader(file)) {
                    for (Object device : (JSONArray) ((JSONObject) new JSONParser().parse(reader)).get("devices")) {
                        devices.add(new SimulatedDevice((JSONObject) device));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("BACnet simulation file " + file + " not read", e);
                }
            }
        }
        return devices;
    }

    private SimulatedDevice(JSONObject json) {
        deviceId = new ObjectIdentifier(ObjectType.device, intOf(json.get("instance")));
        address = new Address(json.get("networkNumber") == null ? 0 : intOf(json.get("networkNumber")), mac(json.get("address")));
        router = json.get("router") == null ? null : mac(json.get("router"));
        SequenceOf<ObjectIdentifier> objectList = new SequenceOf<>();
        objectList.add(deviceId);
        addObject(deviceId, json).put(PropertyIdentifier.objectList, objectList);
        for (Object object : (JSONArray) json.get("objects")) {
            JSONObject properties = (JSONObject) object;
            ObjectIdentifier oid = new ObjectIdentifier(intOf(properties.get("type")), intOf(properties.get("instance")));
            addObject(oid, properties);
            objectList.add(oid);
        }
    }

    private Map<PropertyIdentifier, Encodable> addObject(ObjectIdentifier oid, JSONObject json) {
        Map<PropertyIdentifier, Encodable> properties = new HashMap<>();
        for (Object key : json.keySet()) {
            PropertyIdentifier pid = PropertyIdentifier.forName(key.toString());
            if (pid != null && !pid.equals(PropertyIdentifier.priorityArray)) {
                properties.put(pid, toValue(oid.getObjectType(), pid, json.get(key)));
            }
        }
        if (json.get("priorityArray") != null) {
            Encodable[] slots = new Encodable[16];
            JSONArray given = (JSONArray) json.get("priorityArray");
            for (int i = 0; i < given.size(); i++) {
                slots[i] = given.get(i) == null ? null : toValue(oid.getObjectType(), PropertyIdentifier.presentValue, given.get(i));
            }
            priorities.put(oid, slots);
            properties.putIfAbsent(PropertyIdentifier.relinquishDefault, properties.get(PropertyIdentifier.presentValue));
            properties.put(PropertyIdentifier.presentValue, commandedValue(slots, properties));
        }
        if (properties.containsKey(PropertyIdentifier.highLimit) || properties.containsKey(PropertyIdentifier.lowLimit)) {
            properties.put(PropertyIdentifier.eventState, limitState(properties));
        }
        objects.put(oid, properties);
        return properties;
    }

    private static Encodable toValue(ObjectType type, PropertyIdentifier pid, Object json) {
        if (json instanceof String) {
            return new CharacterString((String) json);
        }
        if (json instanceof JSONArray && pid.equals(PropertyIdentifier.protocolServicesSupported)) {
            boolean[] services = new boolean[41];
            ((JSONArray) json).forEach(service -> services[intOf(service)] = true);
            return new ServicesSupported(services);
        }
        if (json instanceof JSONArray) {
            SequenceOf<CharacterString> texts = new SequenceOf<>();
            ((JSONArray) json).forEach(text -> texts.add(new CharacterString(text.toString())));
            return texts;
        }
        if (pid.equals(PropertyIdentifier.segmentationSupported)) {
            return Segmentation.forId(intOf(json));
        }
        ObjectPropertyTypeDefinition definition = ObjectProperties.getObjectPropertyTypeDefinition(type, pid);
        Class<?> clazz = definition == null ? UnsignedInteger.class : definition.getPropertyTypeDefinition().getClazz();
        if (clazz == Real.class) {
            return new Real(((Number) json).floatValue());
        }
        if (clazz == BinaryPV.class) {
            return json.equals(java.lang.Boolean.TRUE) || (json instanceof Number && intOf(json) == 1) ? BinaryPV.active : BinaryPV.inactive;
        }
        return new UnsignedInteger(((Number) json).longValue());
    }

    private static int intOf(Object json) {
        return ((Number) json).intValue();
    }

    private static OctetString mac(Object ipAndPort) {
        String[] parts = ipAndPort.toString().split(":");
        return IpNetworkUtils.toOctetString(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 47808);
    }

    int getInstanceNumber() {
        return deviceId.getInstanceNumber();
    }

    /**
     * Whether the local device's broadcasts reach this device: its address, or its router's, is
     * on the local device's subnet and port.
     */
    boolean hears(LocalDevice localDevice) {
        return localDevice.getNetwork().reaches(router != null ? router : address.getMacAddress());
    }

    /**
     * Whether a request the local device sends to the address reaches this device: on its own
     * network directly, behind a router through the router the local device has for that network,
     * or else through one its broadcast finds.
     */
    boolean answers(LocalDevice localDevice, Address to) {
        if (!address.equals(to)) {
            return false;
        }
        if (router == null) {
            return true;
        }
        OctetString known = localDevice.getNetwork().getTransport().getNetworkRouters().get(address.getNetworkNumber().intValue());
        return known != null ? known.equals(router) : hears(localDevice);
    }

    synchronized RemoteDevice iAm(LocalDevice localDevice) {
        RemoteDevice remoteDevice = new RemoteDevice(localDevice, getInstanceNumber(), address);
        for (PropertyIdentifier pid : new PropertyIdentifier[] {PropertyIdentifier.maxApduLengthAccepted,
                PropertyIdentifier.segmentationSupported, PropertyIdentifier.vendorIdentifier}) {
            remoteDevice.setDeviceProperty(pid, objects.get(deviceId).get(pid));
        }
        return remoteDevice;
    }

    public synchronized Encodable readProperty(ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger index) throws PropertyValueException {
        Map<PropertyIdentifier, Encodable> properties = object(oid);
        Encodable value = properties.get(pid);
        if (pid.equals(PropertyIdentifier.priorityArray) && priorities.containsKey(oid)) {
            Encodable[] slots = priorities.get(oid).clone();
            for (int i = 0; i < slots.length; i++) {
                slots[i] = slots[i] == null ? Null.instance : slots[i];
            }
            value = new PriorityArray(slots);
        }
        if (value == null) {
            throw error("property", "unknownProperty");
        }
        if (index == null) {
            return value;
        }
        if (!(value instanceof SequenceOf)) {
            throw error("property", "propertyIsNotAnArray");
        }
        List<?> values = ((SequenceOf<?>) value).getValues();
        if (index.intValue() > values.size()) {
            throw error("property", "invalidArrayIndex");
        }
        return index.intValue() == 0 ? new UnsignedInteger(values.size()) : (Encodable) values.get(index.intValue() - 1);
    }

    public synchronized void writeProperty(ObjectIdentifier oid, PropertyIdentifier pid, Encodable value, UnsignedInteger priority)
            throws PropertyValueException {
        Map<PropertyIdentifier, Encodable> properties = object(oid);
        Encodable[] slots = priorities.get(oid);
        if (slots == null || !pid.equals(PropertyIdentifier.presentValue)) {
            throw error("property", "writeAccessDenied");
        }
        if (value != Null.instance && value.getClass() != properties.get(PropertyIdentifier.relinquishDefault).getClass()) {
            throw error("property", "invalidDataType");
        }
        int level = priority == null ? 16 : priority.intValue();
        if (level < 1 || level > 16) {
            throw error("property", "valueOutOfRange");
        }
        slots[level - 1] = value == Null.instance ? null : value;
        Encodable before = properties.get(PropertyIdentifier.presentValue);
        Encodable after = commandedValue(slots, properties);
        properties.put(PropertyIdentifier.presentValue, after);
        // Any change of the present value, however small, sends COV notifications here. A BACnet
        // analog object notifies only when the change reaches its COV_Increment.
        if (!after.equals(before)) {
            changed(oid, properties);
        }
    }

    public synchronized void subscribeCov(LocalDevice subscriber, UnsignedInteger processId, ObjectIdentifier oid, UnsignedInteger lifetime)
            throws PropertyValueException {
        Map<PropertyIdentifier, Encodable> properties = object(oid);
        subscriptions.removeIf(s -> s.subscriber() == subscriber && s.processId().equals(processId) && s.oid().equals(oid));
        Subscription subscription = new Subscription(subscriber, processId, oid,
                lifetime.intValue() == 0 ? 0 : System.currentTimeMillis() + lifetime.intValue() * 1000L);
        subscriptions.add(subscription);
        notifyCov(subscription, properties.get(PropertyIdentifier.presentValue));
    }

    private Map<PropertyIdentifier, Encodable> object(ObjectIdentifier oid) throws PropertyValueException {
        Map<PropertyIdentifier, Encodable> properties = objects.get(oid);
        if (properties == null) {
            throw error("object", "unknownObject");
        }
        return properties;
    }

    private static PropertyValueException error(String errorClass, String errorCode) {
        return new PropertyValueException(new ErrorClassAndCode(errorClass, errorCode));
    }

    private static Encodable commandedValue(Encodable[] slots, Map<PropertyIdentifier, Encodable> properties) {
        for (Encodable slot : slots) {
            if (slot != null) {
                return slot;
            }
        }
        return properties.get(PropertyIdentifier.relinquishDefault);
    }

    private static EventState limitState(Map<PropertyIdentifier, Encodable> properties) {
        float value = ((Real) properties.get(PropertyIdentifier.presentValue)).floatValue();
        Real high = (Real) properties.get(PropertyIdentifier.highLimit);
        Real low = (Real) properties.get(PropertyIdentifier.lowLimit);
        if (high != null && value > high.floatValue()) {
            return EventState.highLimit;
        }
        return low != null && value < low.floatValue() ? EventState.lowLimit : EventState.normal;
    }

    private void changed(ObjectIdentifier oid, Map<PropertyIdentifier, Encodable> properties) {
        long now = System.currentTimeMillis();
        subscriptions.removeIf(s -> s.expires() != 0 && s.expires() < now);
        for (Subscription subscription : new ArrayList<>(subscriptions)) {
            if (subscription.oid().equals(oid)) {
                notifyCov(subscription, properties.get(PropertyIdentifier.presentValue));
            }
        }
        EventState from = (EventState) properties.get(PropertyIdentifier.eventState);
        EventState to = from == null ? null : limitState(properties);
        // The event state changes as soon as the value crosses a limit. BACnet intrinsic reporting
        // also applies Deadband, Time_Delay, Limit_Enable and Event_Enable, and this code reads
        // none of them.
        if (to != null && !to.equals(from)) {
            properties.put(PropertyIdentifier.eventState, to);
            Encodable limit = properties.get(to.equals(EventState.lowLimit) || from.equals(EventState.lowLimit)
                    ? PropertyIdentifier.lowLimit : PropertyIdentifier.highLimit);
            // The notification goes to every running local device that reaches this one, with
            // process identifier zero and no acknowledgement asked. A BACnet device sends event
            // notifications to the recipients listed in the object's Notification_Class, each with
            // that recipient's process identifier.
            for (LocalDevice localDevice : LocalDevice.running()) {
                if (hears(localDevice) || (router != null && answers(localDevice, address))) {
                    for (DeviceEventAdapter listener : localDevice.getEventHandler().getListeners()) {
                        listener.eventNotificationReceived(UnsignedInteger.ZERO, deviceId, oid, new TimeStamp(new Date(now)),
                                (UnsignedInteger) properties.getOrDefault(PropertyIdentifier.notificationClass, UnsignedInteger.ZERO),
                                (UnsignedInteger) properties.getOrDefault(PropertyIdentifier.priority, UnsignedInteger.ZERO),
                                EventType.outOfRange, new CharacterString(properties.get(PropertyIdentifier.objectName) + " " + to),
                                NotifyType.alarm, Boolean.FALSE, from, to,
                                new NotificationParameters(properties.get(PropertyIdentifier.presentValue), limit));
                    }
                }
            }
        }
    }

    private void notifyCov(Subscription subscription, Encodable value) {
        if (!subscription.subscriber().isInitialized()) {
            return;
        }
        long remaining = subscription.expires() == 0 ? 0 : (subscription.expires() - System.currentTimeMillis()) / 1000;
        SequenceOf<PropertyValue> values = new SequenceOf<>();
        // The value list carries only Present_Value. A BACnet COV notification for standard
        // objects also carries Status_Flags.
        values.add(new PropertyValue(PropertyIdentifier.presentValue, value));
        for (DeviceEventAdapter listener : subscription.subscriber().getEventHandler().getListeners()) {
            listener.covNotificationReceived(subscription.processId(), deviceId, subscription.oid(), new UnsignedInteger(remaining), values);
        }
    }
}

/*
 * Stateless BACnet/IP helpers that share only constant lists and serve three paths. Discovery:
 * getAvailableNetworks lists the local IPv4 networks, and for each device found
 * getExtendedInfoForRemoteDevice first fills the RemoteDevice through
 * getExtendedDeviceInformation, then copies those properties, the object count and the network
 * onto the controller, packing services into a long that decodeServiceSupported reverses. Writes:
 * getBACnetPoint parses a set request, setPriorityAndValue merges it into the stored point, and
 * getBACNetValue turns value text into the BACnet type to send. Notifications: processCOVMessage
 * and processAlarmMessage find the controller by device instance and port, then the point, and
 * publish through AgentUtil.
 */
package com.cyvalix.agent.protocolutils.bacnet;

import com.cyvalix.agent.constants.AgentConstants;
import com.cyvalix.agent.contexts.bacnet.BACnetPoint;
import com.cyvalix.agent.contexts.bacnet.ip.BacnetIpController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.protocolutils.agent.AgentUtil;
import com.cyvalix.agent.protocolutils.bacnet.ip.AlarmObject;
import com.cyvalix.agent.protocolutils.bacnet.ip.COVMessage;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.PropertyReferences;
import com.serotonin.bacnet4j.util.PropertyValues;
import com.serotonin.bacnet4j.util.RequestUtils;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Shared BACnet helpers: device reads, address and value conversions, point lookups, and the
 * handling of COV and event notifications.
 */
public class BacnetUtil {

    private static final Logger LOGGER = LogManager.getLogger(BacnetUtil.class.getName());
    /**
     * The standard BACnet/IP UDP port, used by toOctetString when the text carries no port.
     */
    private static final int DEFAULT_PORT = 47808;
    /**
     * Read only by isMultiStateObject; the data-type switch below maps the same three types to
     * ENUM.
     */
    private static final List<ObjectType> MULTI_STATE_OBJECTS = Arrays.asList(ObjectType.multiStateInput, ObjectType.multiStateOutput,
            ObjectType.multiStateValue);
    /**
     * Returned as is by getFilteredObjectType; these nine types are exactly the cases of the
     * data-type switch below, so every discovered point gets DECIMAL, BOOLEAN or ENUM rather than
     * MISC.
     */
    private static final List<ObjectType> FILTERED_OBJECT_TYPES = Arrays.asList(ObjectType.analogInput, ObjectType.analogOutput,
            ObjectType.analogValue, ObjectType.binaryInput, ObjectType.binaryOutput, ObjectType.binaryValue, ObjectType.multiStateInput,
            ObjectType.multiStateOutput, ObjectType.multiStateValue);
    /**
     * The device properties read after an I-Am or an add.
     */
    private static final List<PropertyIdentifier> EXTENDED_DEVICE_PROPERTIES = Arrays.asList(PropertyIdentifier.objectName,
            PropertyIdentifier.vendorName, PropertyIdentifier.modelName, PropertyIdentifier.protocolServicesSupported,
            PropertyIdentifier.segmentationSupported, PropertyIdentifier.maxApduLengthAccepted, PropertyIdentifier.vendorIdentifier);

    /**
     * "a.b.c.d:port" (or "a.b.c.d", port 47808) as a BACnet/IP MAC address.
     */
    public static OctetString toOctetString(String ipAddress) {
        // Only the first two pieces are used, so text after a second colon is dropped, e.g.
        // host:47809:x still gives port 47809.
        String[] hostAndPort = ipAddress.split(":");
        // A non-numeric port throws NumberFormatException; no port at all gives 47808.
        int port = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : DEFAULT_PORT;
        // IpNetworkUtils packs the host and port into the six-byte BACnet/IP MAC (four address
        // bytes, two port bytes).
        return IpNetworkUtils.toOctetString(hostAndPort[0], port);
    }

    /**
     * One network per IPv4 address of each interface that is up. An interface without a
     * broadcast address (loopback) uses its own address as the broadcast.
     */
    public static List<BacnetNetwork> getAvailableNetworks(int port) throws SocketException {
        List<BacnetNetwork> networks = new ArrayList<>();
        // The list comes back empty when no interface is up or none has an IPv4 address.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                // Only IPv4 addresses yield networks; IPv6 addresses on the same interface are
                // skipped.
                if (interfaceAddress.getAddress() instanceof Inet4Address) {
                    String address = interfaceAddress.getAddress().getHostAddress();
                    String broadcast = interfaceAddress.getBroadcast() != null ? interfaceAddress.getBroadcast().getHostAddress() : address;
                    // Each network keeps the prefix length (24 for a /24 mask) and the caller's
                    // port; an interface with two IPv4 addresses gives two networks.
                    networks.add(new BacnetNetwork(broadcast, address, interfaceAddress.getNetworkPrefixLength(), port));
                }
            }
        }
        return networks;
    }

    /**
     * Reads a property of the device object at the address; null when the device does not answer
     * or has no such property.
     */
    public static Encodable getDevicePropertyIdentifier(int instanceNumber, Address address, PropertyIdentifier propertyIdentifier,
                                                        LocalDevice localDevice) {
        // A fresh RemoteDevice is built from the instance number and address for this one read, so
        // the device need not have been discovered first.
        try {
            return RequestUtils.sendReadPropertyAllowNull(localDevice, new RemoteDevice(localDevice, instanceNumber, address),
                    new ObjectIdentifier(ObjectType.device, instanceNumber), propertyIdentifier, null, null);
        } catch (BACnetException e) {
            // Timeouts and error replies end here, logged at info level, so callers must treat
            // null as an unknown value.
            LOGGER.info("Device " + instanceNumber + " at " + address + " gave no " + propertyIdentifier + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the device's extended information and copies it, with the number of its objects and
     * the network it was found on, onto the controller. Throws when the device does not answer.
     */
    public static void getExtendedInfoForRemoteDevice(RemoteDevice remoteDevice, BacnetIpController controller, LocalDevice localDevice,
                                                      BacnetNetwork network) {
        try {
            // Must run first: it stores the seven properties on remoteDevice, and the getters used
            // below (getName, getServicesSupported, getSegmentationSupported and the rest) read
            // them from there.
            getExtendedDeviceInformation(localDevice, remoteDevice);
            // In BACnet, reading an array property at index 0 returns its length, not an element;
            // e.g. a device with 120 objects gives 120, stored as the available point count.
            UnsignedInteger objects = (UnsignedInteger) RequestUtils.readProperty(localDevice, remoteDevice, remoteDevice.getObjectIdentifier(),
                    PropertyIdentifier.objectList, UnsignedInteger.ZERO);
            controller.setAvailablePoints(objects.intValue());
        } catch (BACnetException e) {
            // A BACnet failure in either read becomes an unchecked exception, so nothing is copied
            // onto the controller and the message carries the instance number.
            throw new IllegalStateException("Extended information not read for device " + remoteDevice.getInstanceNumber(), e);
        }
        controller.setName(remoteDevice.getName());
        // If the stored property is null, String.valueOf stores the text "null" rather than a null
        // field.
        controller.setVendorName(String.valueOf(remoteDevice.getDeviceProperty(PropertyIdentifier.vendorName)));
        controller.setModelName(String.valueOf(remoteDevice.getDeviceProperty(PropertyIdentifier.modelName)));
        // Stored as a bit mask; decodeServiceSupported turns it back.
        controller.setServicesSupported(encodeServiceSupported(remoteDevice.getServicesSupported()));
        // Stored as the enumeration number; getSegmentation turns it back.
        controller.setSegmentationSupport(remoteDevice.getSegmentationSupported().intValue());
        controller.setMaxApduLength(remoteDevice.getMaxAPDULengthAccepted());
        controller.setVendorId(remoteDevice.getVendorIdentifier());
        // Records which local network the device was found on: its broadcast, interface address,
        // subnet and port.
        controller.setBroadcast(network.getBroadcast());
        controller.setInterfaceAddress(network.getInterfaceAddress());
        controller.setSubnet(network.getSubnet());
        controller.setPort(network.getPort());
    }

    /**
     * Reads all properties of EXTENDED_DEVICE_PROPERTIES in a single readProperties call and
     * caches them on remoteDevice.
     */
    public static void getExtendedDeviceInformation(LocalDevice localDevice, RemoteDevice remoteDevice) throws BACnetException {
        ObjectIdentifier device = remoteDevice.getObjectIdentifier();
        PropertyReferences refs = new PropertyReferences();
        EXTENDED_DEVICE_PROPERTIES.forEach(property -> refs.add(device, property));
        PropertyValues values = RequestUtils.readProperties(localDevice, remoteDevice, refs, false, null);
        for (PropertyIdentifier property : EXTENDED_DEVICE_PROPERTIES) {
            // Copying the values back onto remoteDevice lets getName, getVendorIdentifier and the
            // other getters answer without another request.
            remoteDevice.setDeviceProperty(property, values.get(device, property));
        }
    }

    /**
     * Service i supported sets bit i.
     */
    public static long encodeServiceSupported(ServicesSupported servicesSupported) {
        // Example: services 0 and 5 supported give 1 + 32 = 33.
        long value = 0;
        boolean[] services = servicesSupported.getValue();
        for (int i = 0; i < services.length; i++) {
            if (services[i]) {
                // 1L keeps the shift 64-bit; an int 1 would wrap for bits 32 and up.
                value |= 1L << i;
            }
        }
        return value;
    }

    /**
     * Always returns 64 flags, and bits past the original array's length come back false; e.g. 33
     * gives true at 0 and 5 only.
     */
    public static boolean[] decodeServiceSupported(long value) {
        boolean[] services = new boolean[Long.SIZE];
        for (int i = 0; i < services.length; i++) {
            // >> binds tighter than &, so this tests bit i.
            services[i] = (value >> i & 1) == 1;
        }
        return services;
    }

    /**
     * The inverse of the intValue stored by getExtendedInfoForRemoteDevice.
     */
    public static Segmentation getSegmentation(int segmentation) {
        return Segmentation.forId(segmentation);
    }

    public static List<BACnetPoint> castToBacnetIpPoints(List<? extends CyvalixPoint> points) {
        // Each element is cast, so a point of another class throws ClassCastException while the
        // list is built.
        return points.stream().map(point -> (BACnetPoint) point).collect(Collectors.toList());
    }

    public static boolean isMultiStateObject(ObjectIdentifier objectIdentifier) {
        // Only the object type counts; the instance number is ignored.
        return MULTI_STATE_OBJECTS.contains(objectIdentifier.getObjectType());
    }

    /**
     * The object types discovered as points: analog, binary and multistate.
     */
    public static List<ObjectType> getFilteredObjectType() {
        // The shared list is returned, not a copy; since it comes from Arrays.asList, add and
        // remove throw, while set changes it for every caller.
        return FILTERED_OBJECT_TYPES;
    }

    public static CyvalixDataType getCyvalixDataType(ObjectType objectType) {
        // The case numbers are BACnet object type codes: 0-2 analog input, output and value, 3-5
        // the binary ones, 13, 14 and 19 the multistate input, output and value.
        switch (objectType.intValue()) {
            case 0: case 1: case 2:
                return CyvalixDataType.DECIMAL;
            case 3: case 4: case 5:
                return CyvalixDataType.BOOLEAN;
            case 13: case 14: case 19:
                return CyvalixDataType.ENUM;
            // Any other type, such as a schedule or device object, falls here.
            default:
                return CyvalixDataType.MISC;
        }
    }

    public static BACnetPoint getBACnetPointFromDB(CyvalixJavaController controller, int instanceNumber, int instanceType) throws Exception {
        // Delegates unchanged; the callers in this class handle a null result.
        return PointsUtils.getBACnetPointFromDB(controller, instanceNumber, instanceType);
    }

    /**
     * A point of a set request: instance number and type, value, priority, action and control id.
     */
    public static BACnetPoint getBACnetPoint(JSONObject json) {
        // Both keys are read without a null check, unlike priority and control id below.
        BACnetPoint point = new BACnetPoint(SQLiteUtil.getAsInt(json.get(AgentConstants.INSTANCE_NUMBER)),
                SQLiteUtil.getAsInt(json.get(AgentConstants.INSTANCE_TYPE)));
        // The value is kept raw, as whatever JSON type it has.
        point.setValue(json.get(AgentConstants.VALUE));
        // Priority and control id are set only when present, so a missing one leaves the point's
        // default.
        if (json.get(AgentConstants.PRIORITY) != null) {
            point.setPriority(SQLiteUtil.getAsInt(json.get(AgentConstants.PRIORITY)));
        }
        point.setActionName((String) json.get(AgentConstants.ACTION_NAME));
        if (json.get(AgentConstants.CONTROL_ID) != null) {
            // Parsing the text accepts the id either as a JSON number or as a numeric string.
            point.setControlId(Long.parseLong(json.get(AgentConstants.CONTROL_ID).toString()));
        }
        return point;
    }

    /**
     * Copies the request's value, priority and control id onto the stored point. An action takes
     * the priority of its kind: the emergency actions 1, the others 8; the auto actions release
     * that priority.
     */
    public static void setPriorityAndValue(BACnetPoint jsonPoint, BACnetPoint dbPoint) {
        // The copies come first, so an action below only overrides them; with no action name, or
        // an unknown one, the request's value and priority stay as given.
        dbPoint.setValue(jsonPoint.getValue());
        dbPoint.setPriority(jsonPoint.getPriority());
        dbPoint.setControlId(jsonPoint.getControlId());
        dbPoint.setActionName(jsonPoint.getActionName());
        if (jsonPoint.getActionName() != null) {
            switch (jsonPoint.getActionName()) {
                case AgentConstants.PointSetActions.EMERGENCY_AUTO:
                    // A null value is what getBACNetValue turns into Null, the release of a
                    // priority slot.
                    dbPoint.setValue(null);
                    //fall to next
                case AgentConstants.PointSetActions.EMERGENCY_OVERRIDE:
                    // In BACnet's 16-level priority array the lowest number wins, so 1 overrides
                    // every other command.
                    dbPoint.setPriority(1);
                    break;
                case AgentConstants.PointSetActions.AUTO:
                    dbPoint.setValue(null);
                    //fall to next
                case AgentConstants.PointSetActions.OVERRIDE:
                    // Priority 8 is the standard manual-operator level; e.g. AUTO leaves the value
                    // null at priority 8, while OVERRIDE keeps the request's value at 8.
                    dbPoint.setPriority(8);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The value as the BACnet type of the given simple class name; a null value is Null, which
     * releases a priority.
     */
    public static Encodable getBACNetValue(String value, String type) {
        if (value == null) {
            return Null.instance;
        }
        // type is a simple class name such as "Real"; the switch is case-sensitive, and any other
        // name sends the text as a CharacterString.
        switch (type) {
            case "Real":
                // Non-numeric text throws NumberFormatException here, as does a fractional value
                // in the UnsignedInteger case.
                return new Real(Float.parseFloat(value));
            case "BinaryPV":
                // "true", "1" and "active" (the words in any case) mean active; anything else,
                // including "on" or "2", is inactive.
                return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("active") ? BinaryPV.active : BinaryPV.inactive;
            case "UnsignedInteger":
                return new UnsignedInteger(Long.parseLong(value));
            default:
                return new CharacterString(value);
        }
    }

    public static boolean validateLocalAndRemoteDevice(LocalDevice localDevice, RemoteDevice remoteDevice) {
        // A local device that exists but is not yet initialized fails the check.
        return localDevice != null && remoteDevice != null && localDevice.isInitialized();
    }

    /**
     * Stores the notified present value on the point and publishes it on the controller's COV
     * topic.
     */
    public static void processCOVMessage(COVMessage message, int port) throws Exception {
        LOGGER.info("COV :: " + message);
        // Throws when no stored controller matches the sending device's instance and this port,
        // before any point lookup.
        BacnetIpController controller = getController(message.getInitiatingDeviceIdentifier(), port);
        ObjectIdentifier object = message.getMonitoredObjectIdentifier();
        // The point is found by the monitored object's instance number and type code, e.g. analog
        // value 3 is instance 3 with type 2.
        BACnetPoint point = getBACnetPointFromDB(controller, object.getInstanceNumber(), object.getObjectType().intValue());
        if (point == null) {
            LOGGER.warn("COV :: Point not found for " + object);
            return;
        }
        // Only presentValue entries are used; status flags and other properties in the
        // notification are ignored.
        for (PropertyValue propertyValue : message.getListOfValues()) {
            if (propertyValue.getPropertyIdentifier().equals(PropertyIdentifier.presentValue)) {
                Object value = toJavaValue(propertyValue.getValue());
                point.setPresentValue(value);
                // The database is updated before publishing, so a failed update throws and nothing
                // is published for that value.
                DbUtil.updatePresentValue(point);
                // A new data object is made for each value, so a list holding presentValue twice
                // publishes twice.
                CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(controller.getChildJSON(), controller.getType());
                cyvalixDataObject.addData(point.getName(), value);
                AgentUtil.publishCov(controller, cyvalixDataObject.toJSON());
            }
        }
    }

    /**
     * Publishes the event on the controller's alarm topic: its source point, whether it is an
     * alarm or back to normal, the message text, priority, notification class, states and type.
     */
    public static void processAlarmMessage(AlarmObject alarm, int port) throws Exception {
        LOGGER.info("Event Notification :: " + alarm);
        // As with COV, an unknown device throws here before anything is published.
        BacnetIpController controller = getController(alarm.getInitiatingDeviceIdentifier(), port);
        ObjectIdentifier object = alarm.getEventObjectIdentifier();
        BACnetPoint point = getBACnetPointFromDB(controller, object.getInstanceNumber(), object.getObjectType().intValue());
        JSONObject data = new JSONObject();
        // An event for an object with no stored point is still published, named by its object
        // identifier text.
        data.put(AgentConstants.SOURCE, point != null ? point.getName() : object.toString());
        // Only a move to normal counts as NORMAL; fault, offnormal, high-limit and low-limit all
        // publish as ALARM.
        data.put(AgentConstants.STATUS, EventState.normal.equals(alarm.getToState()) ? AgentConstants.NORMAL : AgentConstants.ALARM);
        // String.valueOf gives the text "null" when the notification carried no message text.
        data.put(AgentConstants.CONDITION, String.valueOf(alarm.getMessageText()));
        data.put(AgentConstants.PRIORITY, alarm.getPriority().intValue());
        data.put(AgentConstants.ALARM_CLASS, alarm.getNotificationClass().intValue());
        data.put(AgentConstants.FROM_STATE, String.valueOf(alarm.getFromState()));
        data.put(AgentConstants.TO_STATE, String.valueOf(alarm.getToState()));
        data.put(AgentConstants.EVENT_TYPE, String.valueOf(alarm.getEventType()));
        JSONArray array = new JSONArray();
        array.add(data);
        CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(controller.getChildJSON(), controller.getType());
        // setData replaces the payload with a one-element array, unlike addData in the COV path.
        cyvalixDataObject.setData(array);
        AgentUtil.publishAlarm(controller, cyvalixDataObject.toJSON());
    }

    /**
     * The stored controller of the device on the network with this port.
     */
    private static BacnetIpController getController(ObjectIdentifier device, int port) throws Exception {
        List<Condition> conditions = new ArrayList<>();
        // Looks up by the device's instance number and the network port, together with the
        // BACnet/IP controller type.
        conditions.add(new Condition(BacNetIpControllerTable.INSTANCE_NUMBER, Operator.EQUALS, device.getInstanceNumber()));
        conditions.add(new Condition(BacNetIpControllerTable.PORT, Operator.EQUALS, port));
        List<CyvalixJavaController> controllers = DbUtil.getControllers(CyvalixControllerType.BACNET_IP, conditions);
        if (controllers.isEmpty()) {
            throw new Exception("Controller not found for " + device + " on port " + port);
        }
        // When several controllers match, the first one returned is used.
        return (BacnetIpController) controllers.get(0);
    }

    /**
     * A value as the reads report it: Real as float, BinaryPV as boolean, others as their text or
     * number.
     */
    private static Object toJavaValue(Encodable value) {
        // Real gives a float, e.g. 21.5.
        if (value instanceof Real) {
            return ((Real) value).floatValue();
        }
        if (value instanceof BinaryPV) {
            // active has the value 1, so active gives true and inactive false.
            return ((BinaryPV) value).intValue() != 0;
        }
        if (value instanceof UnsignedInteger) {
            // Multistate present values arrive as UnsignedInteger and are published as an int.
            return ((UnsignedInteger) value).intValue();
        }
        // Any other type, such as an enumeration or a CharacterString, is published as its
        // toString text.
        return String.valueOf(value);
    }
}

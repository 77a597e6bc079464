/*
 * Handles bacnet4j local-device callbacks for one BacnetNetwork. When an I-Am arrives from an
 * instance number not yet seen, it builds a BacnetIpController from the remote device and lets
 * BacnetUtil add more detail. It then records the controller by instance number and pins the
 * remote device in the local device's cache. COV and event notifications are wrapped in COVMessage
 * and AlarmObject and passed to BacnetUtil with the network's port, while the other callbacks only
 * log and delegate to the adapter. setLocalDevice has to be called before any I-Am arrives,
 * because iAmReceived uses the local device.
 */
package com.cyvalix.agent.protocolutils.bacnet.ip;

import com.cyvalix.agent.contexts.bacnet.ip.BacnetIpController;
import com.cyvalix.agent.controller.CyvalixDataListener;
import com.cyvalix.agent.protocolutils.bacnet.BacnetNetwork;
import com.cyvalix.agent.protocolutils.bacnet.BacnetUtil;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.cache.RemoteEntityCachePolicy;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class BacnetIpDataListener extends DeviceEventAdapter implements CyvalixDataListener {

    private final BacnetNetwork network;
    /**
     * Discovered controllers keyed by BACnet instance number. An instance is recorded once, and
     * later I-Ams for the same number are ignored.
     */
    private final HashMap<Integer, BacnetIpController> devices = new HashMap<>();
    private static final Logger LOGGER = LogManager.getLogger(BacnetIpDataListener.class.getName());
    /**
     * Set after construction through setLocalDevice. iAmReceived uses it both for the
     * extended-info lookup and for the remote device cache.
     */
    private LocalDevice localDevice;

    LocalDevice getLocalDevice() {
        return localDevice;
    }

    void setLocalDevice(LocalDevice localDevice) {
        this.localDevice = localDevice;
    }

    /**
     * The network supplies the broadcast address for log text and the port that goes with COV and
     * alarm messages.
     */
    BacnetIpDataListener(BacnetNetwork networkAddress) {
        this.network = networkAddress;
    }

    @Override
    public void iAmReceived(RemoteDevice remoteDevice) {

        LOGGER.debug("I AM RECEIVED :: I am triggered " + remoteDevice.toString());

        // The check uses only the instance number, so a device that announces itself again from
        // another address keeps the address recorded first.
        if (!devices.containsKey(remoteDevice.getInstanceNumber())) {
            // Turns the MAC bytes of the device's BACnet address into the text stored as the
            // controller's IP address.
            String ipAddress = NetworkUtils.toString(remoteDevice.getAddress().getMacAddress());
            BacnetIpController device = new BacnetIpController();
            device.setInstanceNumber(remoteDevice.getInstanceNumber());
            device.setVendorId(remoteDevice.getVendorIdentifier());
            device.setIpAddress(ipAddress);
            device.setNetworkNumber(remoteDevice.getAddress().getNetworkNumber().intValue());
            device.setMaxApduLength(remoteDevice.getMaxAPDULengthAccepted());
            // Runs before the log line and before the map insert, so the point count logged below
            // is read after BacnetUtil has had a chance to fill in the controller.
            BacnetUtil.getExtendedInfoForRemoteDevice(remoteDevice, device, localDevice, network);
            LOGGER.info("Discovered a remote device for " + network.getBroadcast() + " ==> Name:" + remoteDevice.getName() + " : InstanceNumber: " + remoteDevice.getInstanceNumber() + ",IPAdd : " + ipAddress + ", No.of Points: " + device.getAvailablePoints());
            devices.put(remoteDevice.getInstanceNumber(), device);
            // NEVER_EXPIRE keeps this remote device in the local device's cache for the life of
            // the cache, rather than letting it lapse.
            this.localDevice.getRemoteDeviceCache().putEntity(remoteDevice.getInstanceNumber(), remoteDevice, RemoteEntityCachePolicy.NEVER_EXPIRE);
        }
    }

    /**
     * Returns the map's live values view, so controllers discovered later also show up through a
     * collection already handed out.
     */
    Collection<BacnetIpController> getDevices() {
        return devices.values();
    }

    @Override
    public void propertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
        LOGGER.debug("PROPERTY WRITTEN :: from " + from);
        LOGGER.debug("PROPERTY WRITTEN :: bACnetObject " + obj);
        LOGGER.debug("PROPERTY WRITTEN :: propertyValue " + pv);
        super.propertyWritten(from, obj, pv);
    }

    @Override
    public void covNotificationReceived(
            UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDeviceIdentifier,
            ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining,
            SequenceOf<PropertyValue> listOfValues) {

        LOGGER.debug("COV :: subscriberProcessIdentifier " + subscriberProcessIdentifier);
        LOGGER.debug("COV :: initiatingDeviceIdentifier " + initiatingDeviceIdentifier);
        LOGGER.debug("COV :: monitoredObjectIdentifier " + monitoredObjectIdentifier);
        LOGGER.debug("COV :: timeRemaining " + timeRemaining);
        LOGGER.debug("COV :: " + listOfValues);

        // The adapter's own handling runs before forwarding. Any exception from BacnetUtil is
        // logged at info level and swallowed, so a bad notification never reaches back into the
        // bacnet4j callback.
        super.covNotificationReceived(subscriberProcessIdentifier, initiatingDeviceIdentifier, monitoredObjectIdentifier, timeRemaining, listOfValues);

        try {
            // The five callback arguments are bundled with the network port so BacnetUtil gets
            // everything as one message.
            BacnetUtil.processCOVMessage(new COVMessage(subscriberProcessIdentifier, initiatingDeviceIdentifier,
                    monitoredObjectIdentifier, timeRemaining, listOfValues), network.getPort());
        } catch (Exception e) {
            LOGGER.info("Exception while processing COV ", e);
        }
    }

    @Override
    public void eventNotificationReceived(
            UnsignedInteger processIdentifier, ObjectIdentifier initiatingDeviceIdentifier,
            ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass,
            UnsignedInteger priority, EventType eventType, CharacterString messageText, NotifyType notifyType,
            com.serotonin.bacnet4j.type.primitive.Boolean ackRequired, EventState fromState, EventState toState,
            NotificationParameters eventValues) {

        LOGGER.info("Event Notification ::  processIdentifier " + processIdentifier);
        LOGGER.info("Event Notification ::  initiatingDeviceIdentifier " + initiatingDeviceIdentifier);
        LOGGER.info("Event Notification ::  eventObjectIdentifier " + eventObjectIdentifier);
        LOGGER.info("Event Notification ::  priority " + priority);
        LOGGER.info("Event Notification ::  eventType " + eventType);
        LOGGER.info("Event Notification ::  messageText " + messageText);
        LOGGER.info("Event Notification ::  notifyType " + notifyType);
        LOGGER.info("Event Notification ::  eventValues " + eventValues);


        // Delegates first, as the COV handler does. The timestamp, notification class, ack flag
        // and the from and to states are not logged above, but they are still passed on inside the
        // AlarmObject.
        super.eventNotificationReceived(processIdentifier, initiatingDeviceIdentifier, eventObjectIdentifier, timeStamp, notificationClass, priority, eventType, messageText, notifyType, ackRequired, fromState, toState, eventValues);
        try {
            // Processing errors are caught and logged at info level, so one failed event does not
            // stop later notifications.
            BacnetUtil.processAlarmMessage(new AlarmObject(processIdentifier, initiatingDeviceIdentifier,
                            eventObjectIdentifier, timeStamp, notificationClass, priority, eventType, messageText, notifyType,
                            ackRequired, fromState, toState, eventValues), network.getPort());
        } catch (Exception e) {
            LOGGER.info("Exception while processing event notification ", e);
        }

    }

    @Override
    public void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass,
            MessagePriority messagePriority, CharacterString message) {
        LOGGER.debug("Text Message :: textMessageSourceDevice " + textMessageSourceDevice);
        LOGGER.debug("Text Message :: messageClass " + messageClass);
        LOGGER.debug("Text Message :: messagePriority " + messagePriority);
        LOGGER.debug("Text Message :: message " + message);
        super.textMessageReceived(textMessageSourceDevice, messageClass, messagePriority, message);
    }

    @Override
    public void requestReceived(Address from, Service service) {
        super.requestReceived(from, service);
    }

    @Override
    public String sendData(JSONObject payload) throws Exception {
        return null;
    }

    @Override
    public String sendCOV(JSONObject payload) throws Exception {
        return null;
    }

    @Override
    public String sendEvent(JSONObject payload) throws Exception {
        return null;
    }

}

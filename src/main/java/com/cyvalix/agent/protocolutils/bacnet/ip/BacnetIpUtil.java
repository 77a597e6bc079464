/*
 * Connects the agent to BACnet/IP controllers through the bacnet4j library, handling controller
 * discovery and adding, point discovery, value reads and writes, COV subscriptions and the
 * after-discovery database steps. For each broadcast address and port it creates one bacnet4j
 * LocalDevice with a data listener, and keeps it in static maps that every later request looks up
 * through the controller's broadcast and port. Controllers rebuild a RemoteDevice from their
 * stored address, services, segmentation and max APDU values, and query the network only when one
 * of these is still -1. Network calls go through a replaceable static networkUtils and persistence
 * through a replaceable static dbUtils, and both are shared by all instances. A local device must
 * exist before a controller's requests can reach it, either created at startup from the networks
 * stored in the database or during discovery and adding.
 */
package com.cyvalix.agent.protocolutils.bacnet.ip;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.bacnet.BACnetPoint;
import com.cyvalix.agent.contexts.bacnet.ip.BacnetIpController;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.cb.controller.PostControllerDiscoveryExecutable;
import com.cyvalix.agent.fw.cb.controller.PostPointDiscoveryExecutable;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.agent.protocolutils.bacnet.BacnetNetwork;
import com.cyvalix.agent.protocolutils.bacnet.BacnetUtil;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.sqllite.UpdateQueryBuilder;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.util.ControllersUtils;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.cache.RemoteEntityCachePolicy;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetTimeoutException;
import com.serotonin.bacnet4j.exception.PropertyValueException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils;
import com.serotonin.bacnet4j.obj.ObjectProperties;
import com.serotonin.bacnet4j.obj.ObjectPropertyTypeDefinition;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.PropertyReferences;
import com.serotonin.bacnet4j.util.PropertyValues;
import com.serotonin.bacnet4j.util.RequestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serves as the BACnet/IP protocol utility and also as the hook that runs after controller and
 * point discovery, so one object handles the network work and then persists what it found.
 */
public class BacnetIpUtil implements CyvalixProtocolUtility, PostControllerDiscoveryExecutable, PostPointDiscoveryExecutable {

    /**
     * Tags every response and data object built here as BACnet/IP.
     */
    private static final CyvalixControllerType CONTROLLER_TYPE = CyvalixControllerType.BACNET_IP;
    private static final CyvalixLogger LOGGER = new CyvalixLogger(BacnetIpUtil.class.getName());
    /**
     * Used by discovery and adding whenever the request JSON has no "port" key.
     */
    private static final Integer DEFAULT_PORT = 47808;
    /**
     * Prefix for each created local device's object name, followed by that device's instance
     * number.
     */
    private static final String LOCAL_DEVICE = "Cyvalix Bacnet Device ";
    /**
     * getAndIncrement gives each new local device the next instance number: the first gets 9776,
     * the second 9777, and so on. Nothing resets it, so devices re-created after onShutDown get
     * fresh numbers.
     */
    private static final AtomicInteger DEVICE_NUMBER = new AtomicInteger(9776);
    /**
     * Read Real values are compared with this so that a NaN reading is reported as the string form
     * of NaN rather than as a float.
     */
    private static final Real REAL_NAN = new Real(Float.NaN);
    /**
     * Maps each initialized local device to its listener. Controller discovery reads the devices
     * the listener has collected, and onShutDown terminates every key.
     */
    private static final Map<LocalDevice, BacnetIpDataListener> LOCAL_DEVICES_WITH_LISTENER = new HashMap<>();
    /**
     * Keyed by "broadcast:port". Two networks with the same broadcast and port but a different
     * subnet or interface therefore share one local device.
     */
    private static final Map<String, LocalDevice> NETWORK_VS_LOCAL_DEVICE = new HashMap<>();
    /**
     * Guards only discoverControllers, so two discovery requests run one after the other.
     */
    private static final Object lock = new Object();
    private static final Long DEFAULT_SET_TIMEOUT = 5000l;
    /**
     * Static, so setDbUtils on any instance changes persistence for every instance and for the
     * static helpers.
     */
    private static DataBaseUtils dbUtils = new DataBaseUtilsImpl(CyvalixControllerType.BACNET_IP);


    /**
     * Returns null when no local device was created for this broadcast and port. Callers such as
     * discoverPoints and getValuePartitioned check for that.
     */
    private static LocalDevice getLocalDeviceFromBACnetNetwork(BacnetNetwork bacnetNetwork) {
        return NETWORK_VS_LOCAL_DEVICE.get(bacnetNetwork.getBroadcast() + ":" + bacnetNetwork.getPort());
    }

    /**
     * The key must be built the same way as in getLocalDeviceFromBACnetNetwork, or later lookups
     * miss the cached device.
     */
    private static void addLocalDeviceToCache(BacnetNetwork network, LocalDevice localDevice) {
        NETWORK_VS_LOCAL_DEVICE.put(network.getBroadcast() + ":" + network.getPort(), localDevice);
    }


    /**
     * Writes the static field even though it is called on an instance, so the replacement applies
     * to every instance.
     */
    public void setNetworkUtils(BacnetIpNetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    /**
     * Replaces the shared static persistence layer used by startup, discovery and subscription.
     */
    public void setDbUtils(DataBaseUtils dbUtils) {
        BacnetIpUtil.dbUtils = dbUtils;
    }

    /**
     * Default network layer that wraps bacnet4j calls. Discovery, point reads and object-list
     * reads all pass through it, so replacing it changes all of them.
     */
    private static BacnetIpNetworkUtils networkUtils = new BacnetIpNetworkUtils() {
        @Override
        public Collection<BacnetIpController> discoverControllers(LocalDevice localDevice, UnsignedInteger lowLimit, UnsignedInteger highLimit,int whoisTimeout) {
            LOGGER.info("DISCOVER CONTROLLERS :: Sending WHOIS broadcast for local device " + localDevice.getId() + " instance range " + lowLimit + "-" + highLimit);
            localDevice.sendGlobalBroadcast(new WhoIsRequest(lowLimit, highLimit));
            LOGGER.info("DISCOVER CONTROLLERS :: Waiting for "+whoisTimeout+" seconds");
            // Converts the timeout from seconds to milliseconds; for example, a whoisTimeout of 7
            // blocks the thread for 7000 ms.
            sleep(whoisTimeout*1000);
            return LOCAL_DEVICES_WITH_LISTENER.get(localDevice).getDevices();
        }

        @Override
        public PropertyValues readProperties(PropertyReferences propertyReferences, LocalDevice localDevice, RemoteDevice remoteDevice) throws BACnetException {
            // Passing false as the cache flag makes bacnet4j ask the device instead of reusing
            // cached values. The listener lambda answers true only when the reported progress is
            // above 1.
            return RequestUtils.readProperties(localDevice, remoteDevice, propertyReferences, false, (progress, deviceId, oid, pid, pin, value) -> {
                if(progress > 1D){
                    return true;
                }
                return false;
            });
        }

        @Override
        public PriorityArray getPriorityArray(BacnetIpController controller, PropertyReferences refs, List<CyvalixPoint> fPoints) throws Exception {
            return null;
        }

        @Override
        public int getNoOfAvailablePoints(LocalDevice localDevice, RemoteDevice remoteDevice) throws BACnetException {
            // Reads objectList at array index 0, which under BACnet's array rules returns the
            // element count, not an object. Discovery uses it as the upper bound of its loop.
            return ((UnsignedInteger) RequestUtils.sendReadPropertyAllowNull(localDevice, remoteDevice, remoteDevice.getObjectIdentifier(),
                    PropertyIdentifier.objectList, UnsignedInteger.ZERO, null)).intValue();
        }

        @Override
        public ObjectIdentifier readProperty(LocalDevice localDevice, RemoteDevice remoteDevice, int index) throws Exception {
            // Reads one objectList element. BACnet arrays start at index 1, which is why point
            // discovery counts from 1 up to the count read at index 0.
            return (ObjectIdentifier)RequestUtils.readProperty(localDevice, remoteDevice,
                    remoteDevice.getObjectIdentifier(), PropertyIdentifier.objectList, new UnsignedInteger(index));
        }
    };

    @Override
    public void onStartup() throws Exception {
        //Get the Controller details from DB and create a local device instance in the same BACnet network
        List<? extends CyvalixController> controllersFromDB = dbUtils.getControllers();
        // With a null or empty controller list nothing is created, so no local device exists until
        // discovery or adding creates one.
        if (controllersFromDB != null && controllersFromDB.size() > 0) {

            List<BacnetIpController> controllers = castToBacnetIpControllers(controllersFromDB);
            LOGGER.info("ON STARTUP :: " + controllers.size() + " Bacnet Controllers found in DB");
            // One local device is created per distinct stored network, not per controller.
            List<BacnetNetwork> bacnetNetworks = dbUtils.getDistinctBacnetNetworkAddress();
            LOGGER.info("ON STARTUP :: Distinct BACnet Networks" + bacnetNetworks);

            getOrCreateLocalDevice(bacnetNetworks);
            updateControllers(controllers);
            addNetworkRouters(controllers);
            subscribeControllersToCOV(controllers);
            LOGGER.info("ON STARTUP :: BACnet IP Completed");
        }
    }

    /**
     * Registers the master IP address of each controller as the network router for its network number.
     *
     * @param controllers
     */
    private void addNetworkRouters(List<BacnetIpController> controllers) {
        try {
            for (BacnetIpController controller : controllers) {
                // Controllers without a master IP address are reached directly and get no router
                // entry.
                if (controller.getMasterIpAddress() != null && !controller.getMasterIpAddress().isEmpty()) {
                    LOGGER.info("ON STARTUP :: Adding Network router: Network Number: " + controller.getNetworkNumber() + ", Router Ip: " + controller.getMasterIpAddress());
                    LocalDevice localDevice = getLocalDevice(controller);
                    // Tells the transport to reach this network number through the master IP, so
                    // addresses that carry the network number go through that router.
                    localDevice.getNetwork().getTransport().addNetworkRouter(controller.getNetworkNumber(), BacnetUtil.toOctetString(controller.getMasterIpAddress()));
                    LOGGER.info("ON STARTUP :: Network Routers "+localDevice.getNetwork().getTransport().getNetworkRouters());
                }
            }
        } catch (Exception e) {
            LOGGER.error("ON STARTUP :: Exception while add network routers", e);
        }
    }

    @Override
    public DiscoverControllersResponse discoverControllers(JSONObject jsonObject) throws Exception {

        CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);

        LOGGER.info("DISCOVER CONTROLLERS :: Discovering controllers, request : "+jsonObject);
        DiscoverControllersResponse discoverControllersResponse;

        // Serializes discovery so that local device creation and the long Who-Is waits of two
        // requests do not overlap.
        synchronized (lock) {
            discoverControllersResponse = new DiscoverControllersResponse(CONTROLLER_TYPE);
            int port = DEFAULT_PORT;
            if (jsonObject.containsKey("port")) {
                // SQLiteUtil.getAsInt converts the JSON value, which json-simple may hand over as
                // a Long.
                port = SQLiteUtil.getAsInt(jsonObject.get("port"));
            }
            discoverControllersResponse.setPort(port);
            discoverControllersResponse.setControllers(discoverAndGetControllers(jsonObject, port));
        }
        return discoverControllersResponse;
    }

    /**
     * Creates or reuses one local device per available network, splits the Who-Is time budget
     * among them, and broadcasts from each in turn. The result joins the controllers found by
     * every device.
     */
    private List<CyvalixController> discoverAndGetControllers(JSONObject jsonObject, int port) throws Exception {
        LOGGER.info("DISCOVER CONTROLLERS :: Started BacnetIp discovery (Port: " + port + ")");
        List<CyvalixController> discoveredControllers = new ArrayList<>();
        List<BacnetNetwork> availableNetworks = BacnetUtil.getAvailableNetworks(port);
        Map<BacnetNetwork, LocalDevice> localDeviceMap = getOrCreateLocalDevice(availableNetworks);
        // Total Who-Is waiting time in seconds for the whole discovery, unless "timeout.sec"
        // overrides it.
        int whoIsTimeoutSecs = 15;
        if (jsonObject.containsKey("timeout.sec")) {
            whoIsTimeoutSecs = SQLiteUtil.getAsInt(jsonObject.get("timeout.sec"));
        }
        LOGGER.info("DISCOVER CONTROLLERS :: Local devices : " + localDeviceMap);
        // Throws before the division below, which would otherwise divide by zero.
        if (localDeviceMap.isEmpty()) {
            throw new Exception("DISCOVER CONTROLLERS ::  Local devices are empty");
        }
        // Integer division spreads the budget across local devices; for example, 15 s over 2
        // devices waits 7 s on each, and 15 s over 20 devices waits 0 s on each.
        whoIsTimeoutSecs = whoIsTimeoutSecs / localDeviceMap.size();
        LOGGER.info("DISCOVER CONTROLLERS :: Split whois time out to "+whoIsTimeoutSecs);
        try {
            UnsignedInteger lowLimit = null;
            UnsignedInteger highLimit = null;
            // "range" holds optional "low" and "high" instance bounds. The casts expect
            // json-simple's Long for whole numbers, and a missing bound stays null.
            if (jsonObject.containsKey("range")) {
                JSONObject limit = (JSONObject) jsonObject.get("range");
                if (limit.containsKey("high")) {
                    highLimit = new UnsignedInteger((Long) limit.get("high"));
                }
                if (limit.containsKey("low")) {
                    lowLimit = new UnsignedInteger((Long) limit.get("low"));
                }
                LOGGER.info("DISCOVER CONTROLLERS :: Who is range : "+lowLimit+"-"+highLimit);
            }

            // Devices are handled one after another, so total time is roughly the per-device wait
            // times the number of devices.
            for (LocalDevice localDevice : localDeviceMap.values()) {
                Collection<BacnetIpController> controllers = networkUtils.discoverControllers(localDevice, lowLimit, highLimit,whoIsTimeoutSecs);
                LOGGER.info("DISCOVER CONTROLLERS :: Discovered " + controllers.size() + " instances for " +
                        "broadcast address " + IpNetworkUtils.toIpString(localDevice.getLocalBroadcastAddress().getMacAddress())
                        + "Port: " + port);
                discoveredControllers.addAll(controllers);
            }
        } catch (Exception ex) {
            // An error on one device ends the loop, but the controllers already collected are
            // still returned.
            LOGGER.error("DISCOVER CONTROLLERS :: Error while discovering", ex);
        }
        return discoveredControllers;
    }

    @Override
    public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) throws Exception {
        DiscoverPointsResponse discoverPointsResponse = new DiscoverPointsResponse(CONTROLLER_TYPE);
        BacnetIpController cyvalixController = getBacnetIpControllerFromJson(jsonObject);
        if (cyvalixController != null) {
            boolean forceSingleRead = false;
            if (jsonObject.containsKey("bacnet.forceSingleRead")) {
                forceSingleRead = (boolean) jsonObject.get("bacnet.forceSingleRead");
            }
            List<CyvalixPoint> points = discoverPoints(cyvalixController,forceSingleRead);
            discoverPointsResponse.setController(cyvalixController);
            discoverPointsResponse.setPoints(points);
            return discoverPointsResponse;
        } else {
            throw new FieldMissingException("Controller Missing from DB");
        }
    }

    private static BacnetIpController getBacnetIpControllerFromJson(JSONObject jsonObject) throws Exception {
        // Delegates parsing to ControllersUtils with the BACnet/IP type and casts the result,
        // which may be null.
        return (BacnetIpController)ControllersUtils.getControllerFromJSON(jsonObject,CyvalixControllerType.BACNET_IP);
    }

    /**
     * Builds the remote device, reads the object count, and then reads the points in batches. With
     * forceSingleRead, a device that advertises ReadPropertyMultiple has that flag cleared for
     * this call, so bacnet4j falls back to single-property reads. The finally block sets it back.
     */
    private List<CyvalixPoint> discoverPoints(BacnetIpController controller, boolean forceSingleRead) throws FieldMissingException, BACnetException {
        List<CyvalixPoint> points = new ArrayList<>();
        RemoteDevice remoteDevice = getRemoteDevice(controller);
        Boolean remoteDeviceReadMultiplePropertyValue = false;

        try{
        	// A device with no services-supported value is treated as lacking
        	// ReadPropertyMultiple, so the forced-single-read switch and its reset are both
        	// skipped.
        	remoteDeviceReadMultiplePropertyValue = remoteDevice.getServicesSupported() != null ? remoteDevice.getServicesSupported().isReadPropertyMultiple(): false ;
        }
        catch (Exception e) {
		
        	LOGGER.info("Exception while reading Read Multiple Property value for remote device "+ controller.getInstanceNumber());
		}

        try {
            int instanceId = controller.getInstanceNumber();
            LocalDevice localDevice = getLocalDevice(controller);
            if (localDevice != null) {
                try {
                	LOGGER.info("RemoteDevice ReadMultiplePropertyValue Present Value :" + remoteDeviceReadMultiplePropertyValue);
                    if(forceSingleRead && remoteDeviceReadMultiplePropertyValue) {
                        remoteDevice.getServicesSupported().setReadPropertyMultiple(false);
                        LOGGER.info("RemoteDevice ReadMultiplePropertyValue changed to :" + remoteDevice.getServicesSupported().isReadPropertyMultiple());
                    }
                    // The object count is stored on the controller, because the batch loop uses
                    // controller.getAvailablePoints() as its bound.
                    int len = networkUtils.getNoOfAvailablePoints(localDevice, remoteDevice);
                    controller.setAvailablePoints(len);
                    points = discoverPoints(controller, localDevice, remoteDevice);
                } catch (Exception e) {
                    LOGGER.error("Exception while discovering device points ", e);
                }
            } else {
                LOGGER.error("local device empty in discover points for instance : " + instanceId);
            }

        } catch (Exception e) {
            LOGGER.error("Exception in discoverPoints ", e);
        }
        finally {
			// Restores the flag only when it was cleared above. Since it was cleared only when it
			// was true, it is set back to true.
			if(forceSingleRead && remoteDeviceReadMultiplePropertyValue) {
				remoteDevice.getServicesSupported().setReadPropertyMultiple(remoteDeviceReadMultiplePropertyValue);
				LOGGER.info("RemoteDevice ReadMultiplePropertyValue reset to previous value i.e :" + remoteDevice.getServicesSupported().isReadPropertyMultiple());
			}
		}
        return points;
    }

    /**
     * Walks objectList from index 1 to the available count in batches of "discoverPoints" entries,
     * 20 by default. Each batch keeps objects of accepted types, requests their names,
     * descriptions, units and, for multi-state objects, state texts in one read, and turns them
     * into points. With 45 objects the batches are indices 1-20, 21-40 and 41-45.
     */
    private List<CyvalixPoint> discoverPoints(BacnetIpController controller, LocalDevice localDevice, RemoteDevice remoteDevice) {
        List<CyvalixPoint> points = new ArrayList<>();
        int index = 1;
        SequenceOf<ObjectIdentifier> objects;
        PropertyReferences refs;
        while (index <= controller.getAvailablePoints()) {
            try {
                objects = new SequenceOf<>();
                // Reloaded on every batch, so the configured filter is read again each time.
                List<ObjectType> objectFilter = getPointObjectTypeFilter();
                LOGGER.info("Object Filters :: " + objectFilter);
                // Both j and index advance together, so index has already moved past a batch even
                // if a later step in that batch throws, and the outer loop still ends.
                for (int j = 0; j < Utils.getIntProperty("discoverPoints", 20) && index <= controller.getAvailablePoints(); j++, index++) {
                    filterAndAddObject(localDevice, remoteDevice, index, objectFilter, objects);
                }
                refs = new PropertyReferences();
                for (ObjectIdentifier obj : objects) {
                    try {
                        if (BacnetUtil.isMultiStateObject(obj)) {
                            refs.add(obj, PropertyIdentifier.stateText);
                        }
                        refs.add(obj, PropertyIdentifier.objectName);
                        refs.add(obj, PropertyIdentifier.description);
                        refs.add(obj, PropertyIdentifier.units);
                    } catch (Exception e) {
                        LOGGER.error("Exception while adding points property references ", e);
                    }
                }
                // A batch whose objects were all filtered out still makes a read call with empty
                // references.
                readAndConstrucBacnetPoint(controller, localDevice, remoteDevice, refs, objects, points);
                LOGGER.debug("----Discovered Points so far ----- " + points.size());
            } catch (Exception e) {
                // A failing batch is logged and skipped. Points from earlier batches stay in the
                // list.
                LOGGER.error("Exception while discovering device points", e);
            }
        }
        return points;
    }

    /**
     * Makes one property read for the whole batch, then builds one BACnetPoint per object from the
     * returned values. A failure on one object, such as a missing state text, drops only that
     * point.
     */
    private static void readAndConstrucBacnetPoint(BacnetIpController controller, LocalDevice localDevice, RemoteDevice remoteDevice, PropertyReferences refs,
                                                   SequenceOf<ObjectIdentifier> objects, List<CyvalixPoint> points) throws Exception {
        PropertyValues pvs = networkUtils.readProperties(refs, localDevice, remoteDevice);
        for (ObjectIdentifier obj : objects) {
            try {
                BACnetPoint point = new BACnetPoint();
                setStateTexts(obj, pvs, point);
                String objectName = pvs.getString(obj, PropertyIdentifier.objectName);
                setPointUnitAndDescription(pvs, obj, point);
                point.setInstanceNumber(obj.getInstanceNumber());
                point.setInstanceType(obj.getObjectType().intValue());
                point.setObjectIdentifier(obj);
                point.setName(objectName);
                // Derives the agent data type from the BACnet object type alone.
                point.setDataType(BacnetUtil.getCyvalixDataType(obj.getObjectType()));
                point.setControllerId(controller.getId());
                points.add(point);
                LOGGER.info("Discovered Point : " + point.getName() +" , "+point.getObjectIdentifier().getInstanceNumber());
            } catch (Exception e) {
                LOGGER.error("Exception while discovering device points ", e);
            }
        }
    }

    /**
     * For multi-state objects, stores the state texts as JSON keyed from 1, matching BACnet
     * multi-state values that also start at 1; for example, texts Off and On become {1: Off, 2:
     * On}. A read error on stateText throws PropertyValueException, and the caller drops that
     * point.
     */
    private static void setStateTexts(ObjectIdentifier obj, PropertyValues pvs, BACnetPoint point) throws PropertyValueException {
        if (BacnetUtil.isMultiStateObject(obj)) {
            SequenceOf<CharacterString> enums = (SequenceOf<CharacterString>) pvs.get(obj, PropertyIdentifier.stateText);
            JSONObject stateList = new JSONObject();
            int z = 1;
            for (CharacterString anEnum : enums) {
                stateList.put(z, anEnum.toString());
                z++;
            }
            point.setStateTextEnums(stateList);
        }
    }

    /**
     * Reads objectList element i and keeps it if its type is in BacnetUtil's fixed type set or in
     * the configured filter. A read failure skips just that index. getPointObjectTypeFilter always
     * returns a list, so an empty filter adds nothing beyond the fixed set.
     */
    private static void filterAndAddObject(LocalDevice localDevice, RemoteDevice remoteDevice, int i, List<ObjectType> objectFilter,
                                           SequenceOf<ObjectIdentifier> objects) {
        try {
            ObjectIdentifier obj = networkUtils.readProperty(localDevice, remoteDevice, i);
            if(BacnetUtil.getFilteredObjectType().contains(obj.getObjectType())){
                objects.add(obj);
            }
            else if(objectFilter != null){
                if(objectFilter.contains(obj.getObjectType())){
                    objects.add(obj);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception while Reading Property: ", e);
        }
    }

    @Override
    public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception {
        LOGGER.info("Subscribe points request " + jsonObject);
        BacnetIpController bacnetIpController = getBacnetIpControllerFromJson(jsonObject);
        if (bacnetIpController != null) {
            LOGGER.debug("Subscribing points for controller " + bacnetIpController.getName());
            List<BACnetPoint> points = PointsUtils.getBacnetPointFromJSON(bacnetIpController, jsonObject);
            LOGGER.debug("Subscribe points list :" + points);
            // Copies into a list of the supertype so it matches dbUtils.subscribePoints' parameter
            // type.
            List<CyvalixJavaPoint> fPoints = new ArrayList<>(points);
            dbUtils.subscribePoints(fPoints);
            List<BACnetPoint> successfulPoints = subscribeToCOV(bacnetIpController, points);
            CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(bacnetIpController.getChildJSON(), CyvalixControllerType.BACNET_IP);
            successfulPoints.forEach(p -> cyvalixDataObject.addData(p.getName(), true));
            return cyvalixDataObject;
        } else {
            throw new FieldMissingException(jsonObject + " controller JSON ");
        }
    }

    @Override
    public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) throws Exception {
        LOGGER.info("Unsubscribe points request : " + jsonObject);
        BacnetIpController bacnetIpController = getBacnetIpControllerFromJson(jsonObject);
        if (bacnetIpController != null) {
            LOGGER.debug("Unsubscribe points from controller : " + bacnetIpController.getName());
            List<BACnetPoint> points = PointsUtils.getBacnetPointFromJSON(bacnetIpController, jsonObject);
            List<CyvalixPoint> fPoints = new ArrayList<>(points); // important to convert
            LOGGER.debug("Unsubscribe point list : " + points);
            DbUtil.unSubscribePoints(fPoints);
            // Unsubscribing re-sends the same subscription with a 30 second lifetime, so the
            // device's open-ended subscription is replaced by one that expires.
            List<BACnetPoint> successfulPoints = unSubscribePoints(points, bacnetIpController);
            CyvalixDataObject response = new CyvalixDataObject(bacnetIpController.getChildJSON(), CyvalixControllerType.BACNET_IP);
            successfulPoints.forEach(p -> response.addData(p.getName(), true));
            LOGGER.info("Unsubscribe Points response + " + response);
            return response;
        } else {
            throw new FieldMissingException(jsonObject + " controller JSON ");
        }
    }

    /**
     * At startup, re-sends COV subscriptions for every point the database marks as subscribed.
     * Each controller is handled in its own try, so one failing controller does not stop the rest.
     */
    private static void subscribeControllersToCOV(List<BacnetIpController> controllers) {
        for (BacnetIpController controller : controllers) {
            try {
                List<CyvalixPoint> subscribedPoints = DbUtil.getSubscribedPoints(controller);
                if (!subscribedPoints.isEmpty()) {
                    LOGGER.info("ON STARTUP :: Subscribing " + controller.getName() + " To COV");
                    subscribeToCOV(controller, subscribedPoints);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Exception while subscribing the points for controller " + controller.getName(), e);
            }
        }
    }

    private static void updateController(BacnetIpController controller) {
        updateControllers(Collections.singletonList(controller));
    }

    /**
     * For each controller still missing a property needed to build its remote device, queries the
     * device and writes only the columns it learned back to the controller's row. Both the
     * database write and the update are caught per controller, so one bad controller does not stop
     * the loop.
     */
    private static void updateControllers(List<BacnetIpController> controllers) {
        int i = 1;

        for (BacnetIpController controller : controllers) {
            Map<CyvalixColumn, Object> toUpdate = new HashMap<>();
            try {
                // Controllers that already have all three values are skipped entirely, with no
                // network traffic.
                if (isAnyPropertyMissingToConstructTheRemoteDevice(controller)) {
                    toUpdate = updateBACnetIpController(controller);
                    try {
                        if (!toUpdate.isEmpty()) {
                            LOGGER.info("ON STARTUP :: : Updating controller : " + controller.getName());
                            // Updates only the columns that were learned, matched by the
                            // controller's id.
                            UpdateQueryBuilder builder = new UpdateQueryBuilder()
                                    .table(BacNetIpControllerTable.getTable())
                                    .fields(toUpdate)
                                    .andWhere(BacNetIpControllerTable.ID, Operator.EQUALS, controller.getId());
                            builder.update();
                            LOGGER.info("Properties updated for Controller : " + controller.getInstanceNumber());
                        }
                    } catch (Exception e) {
                        LOGGER.info("Exception while updating Bacnet device details in DB");
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Exception while updating remote device for " + controller.getInstanceNumber(), e);
            }
            i++;
        }
    }

    /**
     * -1 is the marker for "not known yet" in all three fields. Any one of them still at -1
     * triggers a network lookup before a remote device is built.
     */
    private static boolean isAnyPropertyMissingToConstructTheRemoteDevice(BacnetIpController controller) {
        return controller.getServicesSupported() == -1 || controller.getSegmentationSupport() == -1 || controller.getMaxApduLength() == -1;
    }

    /**
     * Fills the missing values in two stages: first from a Who-Is lookup of the remote device,
     * then by reading each still-missing property directly. Any exception, including an
     * unresponsive controller, is logged and the partly filled map is returned.
     */
    private static Map<CyvalixColumn, Object> updateBACnetIpController(BacnetIpController controller) {
        Map<CyvalixColumn, Object> toUpdate = new HashMap<>();

        LocalDevice localDevice = getLocalDevice(controller);
        try {
        	updateControllerUsingGetRemoteDeviceBlocking(controller, toUpdate, localDevice);
            updateControllerUsingGetProperty(controller, toUpdate, localDevice);
        } catch (Exception e) {
            LOGGER.error("Exception while updating controller: ", e);
        }
        return toUpdate;
    }

    private static void updateControllerUsingGetProperty(BacnetIpController controller,
                                                         Map<CyvalixColumn, Object> toUpdate, LocalDevice localDevice) {
        // Checked again because the Who-Is stage may already have filled every value.
        if (isAnyPropertyMissingToConstructTheRemoteDevice(controller)) {
            // Read the still missing device properties one by one
            LOGGER.info("Updating controller using Get Property: " + controller.getName());
            Address address = new Address(controller.getNetworkNumber(), BacnetUtil.toOctetString(controller.getIpAddress()));
            // Reads systemStatus first as a ping; a null answer means the device did not respond,
            // and the throw skips the three reads below.
            Encodable deviceStatus = pingController(controller, address);

            if (deviceStatus == null) {
                throw new IllegalArgumentException("Unresponsive controller: " + controller.getName());
            }

            if (controller.getServicesSupported() == -1) {
                ServicesSupported serviceSupported = (ServicesSupported) BacnetUtil.getDevicePropertyIdentifier(controller.getInstanceNumber(), address,
                        PropertyIdentifier.protocolServicesSupported, localDevice);
                if (serviceSupported != null) {
                    // Stored as a long so it fits a database column. getRemoteDevice decodes it
                    // back into a ServicesSupported.
                    long value = BacnetUtil.encodeServiceSupported(serviceSupported);
                    LOGGER.info(controller.getName() + " : Services Supported: " + value);
                    controller.setServicesSupported(value);
                    toUpdate.put(BacNetIpControllerTable.SERVICES_SUPPORTED, value);
                }
            }
            if (controller.getSegmentationSupport() == -1) {
                Segmentation segmentation = (Segmentation) BacnetUtil.getDevicePropertyIdentifier(controller.getInstanceNumber(), address,
                        PropertyIdentifier.segmentationSupported, localDevice);
                if (segmentation != null) {
                    int value = segmentation.intValue();
                    LOGGER.info(controller.getName() + " : Segmentation Supported: " + value);
                    controller.setSegmentationSupport(value);
                    toUpdate.put(BacNetIpControllerTable.SEGMENTATION_SUPPORT, value);
                }
            }
            if (controller.getMaxApduLength() == -1) {
                UnsignedInteger maxApduLengthAccepted = (UnsignedInteger) BacnetUtil.getDevicePropertyIdentifier(controller.getInstanceNumber(), address,
                        PropertyIdentifier.maxApduLengthAccepted, localDevice);
                if (maxApduLengthAccepted != null) {
                    int value = maxApduLengthAccepted.intValue();
                    LOGGER.info(controller.getName() + " : Max APDULengthAccepted: " + value);
                    controller.setMaxApduLength(value);
                    toUpdate.put(BacNetIpControllerTable.MAX_APDU_LENGTH, value);
                }
            }
        }
    }

    /**
     * Pings by reading the device's systemStatus. A null result is what callers treat as no
     * answer.
     */
    private static Encodable pingController(BacnetIpController controller, Address address) {
        LOGGER.info("Pinging Controller : " + controller.getName());
        return BacnetUtil.getDevicePropertyIdentifier(controller.getInstanceNumber(), address,
                PropertyIdentifier.systemStatus, getLocalDevice(controller));
    }

    /**
     * Copies values from a remote device found through Who-Is, and only for fields still -1 that
     * the device actually reported. A remote max APDU of -1 means the device did not report it.
     */
    private static void updateControllerUsingGetRemoteDeviceBlocking(BacnetIpController controller, Map<CyvalixColumn,
            Object> toUpdate, LocalDevice localDevice) {
        RemoteDevice remoteDevice = getRemoteDevice(controller.getInstanceNumber(), localDevice);
        if (remoteDevice != null) {
            if (controller.getServicesSupported() == -1 && remoteDevice.getServicesSupported() != null) {
                ServicesSupported servicesSupported = remoteDevice.getServicesSupported();
                long encodeServiceSupported = BacnetUtil.encodeServiceSupported(servicesSupported);
                controller.setServicesSupported(encodeServiceSupported);
                LOGGER.info(controller.getName() + " : Services Supported: " + encodeServiceSupported);
                toUpdate.put(BacNetIpControllerTable.SERVICES_SUPPORTED, encodeServiceSupported);
            }
            if (controller.getSegmentationSupport() == -1 && remoteDevice.getSegmentationSupported() != null) {
                Segmentation segmentationSupported = remoteDevice.getSegmentationSupported();
                int segmentation = segmentationSupported.intValue();
                controller.setSegmentationSupport(segmentation);
                LOGGER.info(controller.getName() + ": Segmentation Supported: " + segmentationSupported);
                toUpdate.put(BacNetIpControllerTable.SEGMENTATION_SUPPORT, segmentation);
            }
            if (controller.getMaxApduLength() == -1 && remoteDevice.getMaxAPDULengthAccepted() != -1) {
                int maxAPDULengthAccepted = remoteDevice.getMaxAPDULengthAccepted();
                controller.setMaxApduLength(maxAPDULengthAccepted);
                LOGGER.info(controller.getName() + " : Max APDULengthAccepted: " + maxAPDULengthAccepted);
                toUpdate.put(BacNetIpControllerTable.MAX_APDU_LENGTH, maxAPDULengthAccepted);
            }
        }
    }

    /**
     * Fills in any missing values, which may query the network and write the database, then builds
     * a fresh RemoteDevice from the stored address and values without a Who-Is. If setting those
     * values throws, it falls back to a blocking Who-Is lookup. A new object is built on every
     * call.
     */
    private static RemoteDevice getRemoteDevice(BacnetIpController controller) {
        if (isAnyPropertyMissingToConstructTheRemoteDevice(controller)) {
            LOGGER.info("Required Properties are missing so updating while get remote device");
            updateController(controller);
        }
        // The address combines the stored network number with the IP converted to an octet string,
        // which is how routed controllers are reached.
        Address address = new Address(controller.getNetworkNumber(), BacnetUtil.toOctetString(controller.getIpAddress()));
        RemoteDevice remoteDevice = new RemoteDevice(getLocalDevice(controller), controller.getInstanceNumber(), address);
        try {
            remoteDevice.setDeviceProperty(PropertyIdentifier.segmentationSupported, BacnetUtil.getSegmentation(controller.getSegmentationSupport()));
            remoteDevice.setDeviceProperty(PropertyIdentifier.protocolServicesSupported, new ServicesSupported(BacnetUtil.decodeServiceSupported(controller.getServicesSupported())));
            remoteDevice.setDeviceProperty(PropertyIdentifier.maxApduLengthAccepted, new UnsignedInteger(controller.getMaxApduLength()));
            return remoteDevice;
        } catch (Exception e) {
            LOGGER.error("Exception while constructing remote device from DB", e);
            LOGGER.info("Getting remote device using getRemoteDeviceBlocking: ");
            return getRemoteDevice(controller.getInstanceNumber(), getLocalDevice(controller));
        }
    }

    /**
     * Null entries are dropped. Any element that is not a BacnetIpController causes a
     * ClassCastException.
     */
    private static List<BacnetIpController> castToBacnetIpControllers(List<? extends CyvalixController> controllersFromDB) {
        return controllersFromDB.stream().filter(Objects::nonNull).map(item -> (BacnetIpController) item).collect(Collectors.toList());
    }

    /**
     * Builds a BacnetNetwork only to form the cache key, so a controller whose broadcast and port
     * have no local device gets null.
     */
    private static LocalDevice getLocalDevice(BacnetIpController controller) {
        return getLocalDeviceFromBACnetNetwork(new BacnetNetwork(controller.getBroadcast(), controller.getPort()));
    }

    /**
     * Looks up each controller by Who-Is and pins the result in the local device's cache with no
     * expiry. Controllers whose lookup or caching throws, including a null result, are collected
     * and logged as failed.
     */
    private void discoverRemoteDevicesOneByOne(List<BacnetIpController> controllers) {
        if (!controllers.isEmpty()) {
            List<Integer> failed = new ArrayList<>();
            int count = 1;
            for (BacnetIpController controller : controllers) {
                try {
                    LocalDevice localDevice = getLocalDevice(controller);
                    RemoteDevice remoteDevice = getRemoteDevice(controller.getInstanceNumber(), localDevice);
                    LOGGER.info("Setting Local Device : " + localDevice + " and Remote Device for controller " + controller.getInstanceNumber());
                    localDevice.getRemoteDeviceCache().putEntity(remoteDevice.getInstanceNumber(), remoteDevice, RemoteEntityCachePolicy.NEVER_EXPIRE);
                } catch (Exception e) {
                    LOGGER.error("Exception while setting local/remote device ", e);
                    failed.add(controller.getInstanceNumber());
                }
                LOGGER.info("Discover Progress : " + count + "/" + controllers.size());
                count++;
            }
            LOGGER.warn("Failed Controllers List " + Arrays.toString(failed.toArray()));
        }
    }

    /**
     * Looks up a device by instance number with getRemoteDeviceBlocking, up to
     * "bacnet.whois.retry.count" tries of "bacnet.whois.timeout.ms" each. With the defaults of 3
     * tries and 2000 ms, that is about 6 s in the worst case. Returns null if the device is never
     * found.
     */
    private static RemoteDevice getRemoteDevice(int instanceNumber, LocalDevice localDevice) {
        RemoteDevice remoteDevice = null;
        Long expiry = localDevice.getTimeoutDeviceRetention();
        try {
            LOGGER.info("Finding remote device " + instanceNumber);
            // The retention timeout is set to zero only for the lookup, and the finally block
            // restores the earlier value even when the lookup fails.
            localDevice.setTimeoutDeviceRetention(0L);

            int retryCount = Utils.getIntProperty("bacnet.whois.retry.count", 3);
            for (int i = 0; i < retryCount; i++) {
                try {
                    remoteDevice = localDevice.getRemoteDeviceBlocking(instanceNumber, Utils.getIntProperty("bacnet.whois.timeout.ms", 2000));
                    if(remoteDevice != null) {
                        break;
                    }
                }catch (BACnetTimeoutException exception){
                    LOGGER.info("Timeout on try "+(i+1)+" for instance number "+instanceNumber+" local device "+localDevice.getInstanceNumber());
                }
            }

            if (remoteDevice != null) {
                LOGGER.info("Remote device found, Instance Number-" + instanceNumber);
                try {
                    LOGGER.info("Getting extended info for instance number " + instanceNumber);
                    // Extended information is read after the device is found. If that read fails,
                    // the device is still returned but is not placed in the cache.
                    BacnetUtil.getExtendedDeviceInformation(localDevice, remoteDevice);
                    localDevice.getRemoteDeviceCache().putEntity(remoteDevice.getInstanceNumber(), remoteDevice, RemoteEntityCachePolicy.NEVER_EXPIRE);
                } catch (Exception e) {
                    LOGGER.error("Exception while reading extended information for controller " + instanceNumber, e);
                }
            }
        } catch (BACnetException e) {
            LOGGER.info("Exception while getting remotedevice for instance number " + instanceNumber + ", " + e.getMessage());
        } finally {
            localDevice.setTimeoutDeviceRetention(expiry);
        }
        return remoteDevice;
    }

    /**
     * Returns a local device for each given network, reusing cached ones and creating,
     * initializing and caching the others. A network whose local device fails to initialize is
     * left out of the result, and its device is terminated.
     */
    private Map<BacnetNetwork, LocalDevice> getOrCreateLocalDevice(List<BacnetNetwork> bacnetNetworks) {

        Map<BacnetNetwork, LocalDevice> localDevices = new HashMap<>();
        String os = System.getProperty("os.name");
        // Exact names only. Other systems, including other Unix variants, take the branch that
        // binds to the interface address.
        boolean IsLinuxOrMac = os.equalsIgnoreCase("Linux") || os.equalsIgnoreCase("Mac OS X");
        for (BacnetNetwork network : bacnetNetworks) {
            LocalDevice localDevice = getLocalDeviceFromBACnetNetwork(network);
            if (localDevice != null) {
                LOGGER.info("Local device already found in cache " + localDevice);
                localDevices.put(network, localDevice);
                continue;
            }

            LOGGER.info("Creating local device " + network.toString());
            IpNetwork ipNetwork;
            if (IsLinuxOrMac) {
                ipNetwork = new IpNetworkBuilder().withBroadcast(network.getBroadcast(), network.getSubnet()).withPort(network.getPort()).build();
            } else {
                ipNetwork = new IpNetworkBuilder().withLocalBindAddress(network.getInterfaceAddress()).withBroadcast(network.getBroadcast(), network.getSubnet()).withPort(network.getPort()).build();
            }
            Transport transport = new DefaultTransport(ipNetwork);
            // Transport timing comes from properties, with defaults of 6000 ms timeout, 2 retries,
            // 5000 ms segment timeout and a segment window of 5.
            transport.setTimeout(Utils.getIntProperty("bacnet.transport.timeout.ms",6000));
            transport.setRetries(Utils.getIntProperty("bacnet.transport.retries",2));
            transport.setSegTimeout(Utils.getIntProperty("bacnet.transport.seg.timeout.ms",5000));
            transport.setSegWindow(Utils.getIntProperty("bacnet.transport.seg.window",5));

            int deviceId = DEVICE_NUMBER.getAndIncrement();
            localDevice = new LocalDevice(deviceId, transport);

            localDevice.getDeviceObject().writePropertyInternal(PropertyIdentifier.objectName, new CharacterString(LOCAL_DEVICE + deviceId));

            try {
                // The listener is attached before initialize so it is already listening when the
                // device starts.
                BacnetIpDataListener eventAdapter = new BacnetIpDataListener(network);
                eventAdapter.setLocalDevice(localDevice);
                localDevice.getEventHandler().addListener(eventAdapter);

                LOGGER.info("Initializing local device " + localDevice.getDeviceObject().getObjectName());
                localDevice.initialize();
                // Waits 2 s after initialize before the device is recorded as ready.
                sleep(2000);
                LOGGER.info("Local device initialized : "+localDevice.getDeviceObject().getObjectName()+" : "+network.getBroadcast()+" : "+localDevice.isInitialized());
                // The device enters the maps only after initialize succeeds, so lookups never
                // return a device whose initialization threw.
                LOCAL_DEVICES_WITH_LISTENER.put(localDevice, eventAdapter);
                localDevices.put(network, localDevice);
                addLocalDeviceToCache(network, localDevice);
            } catch (Exception e) {
                LOGGER.error("Exception while initializing local device "+ e.getMessage());
                localDevice.terminate();
            }
        }
        return localDevices;
    }

    @Override
    public void onShutDown() {
        LOCAL_DEVICES_WITH_LISTENER.keySet().forEach(LocalDevice::terminate);
        LOCAL_DEVICES_WITH_LISTENER.clear();
        NETWORK_VS_LOCAL_DEVICE.clear();
    }

    @Override
    public List<? extends CyvalixController> getControllers() {
        // A database failure gives an empty list rather than an exception.
        try {
            return dbUtils.getControllers();
        } catch (Exception ex) {
            LOGGER.error("Exception while getting controllers ", ex);
            return new ArrayList<>();
        }
    }

    @Override
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception {
        Collection<? extends CyvalixPoint> configuredPointsInCurrentInterval = controller.getConfiguredPointsInCurrentInterval(startTime);
        LOGGER.debug("GET VALUE :: Getting value for " + configuredPointsInCurrentInterval);
        List<BACnetPoint> points = new ArrayList<>((Collection) configuredPointsInCurrentInterval);
        CyvalixDataObject response = getValue((BacnetIpController) controller, points);
        LOGGER.debug("GET VALUE :: Get Value response " + response.getData());
        return response;
    }

    @Override
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject jsonObject) throws Exception {
        BacnetIpController controller = getBacnetIpControllerFromJson(jsonObject);
        return getValue(controller, BacnetUtil.castToBacnetIpPoints((List) controller.getConfiguredPoints()));
    }

    private CyvalixDataObject getValue(BacnetIpController controller, List<BACnetPoint> points) throws Exception {
    	return getValue(controller, points, PropertyIdentifier.presentValue);
    }
    
    /**
     * Builds one reference per point for the given property and reads them partition by partition.
     * Points sharing an object identifier are grouped under that identifier by PropertyReferences.
     */
    public CyvalixDataObject getValue(BacnetIpController controller, List<BACnetPoint> bacnetPoints,
            PropertyIdentifier propertyIdentifier) throws Exception {
        PropertyReferences points = new PropertyReferences();
        for (BACnetPoint baCnetPoint : bacnetPoints) {
            points.add(baCnetPoint.getObjectIdentifier(), propertyIdentifier);
        }
        return getValueFromReferences(controller, points);
    }
    
    private CyvalixDataObject getValueFromReferences(BacnetIpController controller, PropertyReferences refs) throws Exception {
    	// Splits the references into groups of at most "maxPartitionSize", 32 by default, so 70
    	// references become reads of 32, 32 and 6.
    	int maxPartitionSize = Utils.getIntProperty("maxPartitionSize",32); 
    	List<PropertyReferences> list = refs.getPropertiesPartitioned(maxPartitionSize);
    	return getValueFromReferences(controller, list);
    }
    
    /**
     * Reads each partition in turn and merges its values into one data object. Failure counts are
     * summed, while the exception field ends up holding the last partition's value, which may be
     * null.
     */
    private CyvalixDataObject getValueFromReferences(BacnetIpController controller, List<PropertyReferences> list) throws Exception {
    	if(list.size()==0) {
    		LOGGER.warn("Points not configured for device " + controller.getName());
    		return new CyvalixDataObject(controller.getChildJSON(),CONTROLLER_TYPE);
    	}
    	CyvalixDataObject dataObject = new CyvalixDataObject(controller.getChildJSON(),CONTROLLER_TYPE);
    	for(PropertyReferences  refs : list) {
    		CyvalixDataObject partition = getValuePartitioned(controller, refs);
    		mergeDataObject(dataObject, partition);
    		dataObject.setFailure(dataObject.getFailure() + partition.getFailure());
    		dataObject.setException(partition.getException());
    	}
    	return dataObject;
    }

	/**
	 * Copies the first data entry of the partition into the first data entry of the accumulated
	 * object, only when both carry the same controller JSON text. A point name that appears again
	 * overwrites the earlier value.
	 */
	private void mergeDataObject(CyvalixDataObject dataObject, CyvalixDataObject dataObject2) {
		if (dataObject.getControllerJSON().toString().equals(dataObject2.getControllerJSON().toString())) {
			JSONObject data_first_item = (JSONObject) dataObject2.getData().get(0);
			for (Object k : data_first_item.keySet()) {
				String key = k.toString();
				((JSONObject) dataObject.getData().get(0)).put(k, data_first_item.get(key));
			}
		}
	}


	/**
	 * Searches for a partition size by doubling from 2. It stops once the text of any partition is
	 * longer than maxAdpuLength minus 100, or once the size exceeds the reference count, and
	 * returns the size at which it stopped. For 5 references and a large APDU it tries 2 and 4,
	 * then stops and returns 8.
	 */
	public int getPartitionSize(int maxAdpuLength,PropertyReferences  propertyReferences) {
		int initialPartitionSize=1;
		boolean isMaxReached = false;
		while(!isMaxReached) {
			
			 initialPartitionSize=initialPartitionSize*2;
			 for (PropertyReferences pr: propertyReferences.getPropertiesPartitioned(initialPartitionSize)) {
				 if(pr.toString().length() > maxAdpuLength - 100) {
					 isMaxReached = true;
				 }
			 }
			 if(propertyReferences.size() < initialPartitionSize) {
				 isMaxReached = true;
			 }
		}
		 return initialPartitionSize;
	}
    
    /**
     * Reads one partition in a single request and converts the values. References that threw are
     * collected for a retry, which reads the whole partition again and adds any values that now
     * convert. The failure count kept is the first pass's count.
     */
    private CyvalixDataObject getValuePartitioned(BacnetIpController controller, PropertyReferences propertyReferences) {
        PropertyReferences retry;
        int errorCount = 0;
        CyvalixDataObject dataObject = new CyvalixDataObject(controller.getChildJSON(), CONTROLLER_TYPE); // dataObject point response
        int instanceId = controller.getInstanceNumber();
        LOGGER.debug("Instance Id :" + instanceId);
        PropertyValues pvs;
        try {
            LocalDevice localDevice = getLocalDevice(controller);
            if (localDevice != null) {
                // Builds the remote device anew for every partition, which may start a database
                // update when values are still missing.
                RemoteDevice remoteDevice = getRemoteDevice(controller);
                pvs = networkUtils.readProperties(propertyReferences, localDevice, remoteDevice);
                LOGGER.debug("Controller " + controller.getName() + " queried " + propertyReferences.size() + " returned " + pvs.size());
                if(propertyReferences.size() != pvs.size()) {
                	
                	LOGGER.warn("Controller " + controller.getName() + " queried " + propertyReferences.size() + "but returned " + pvs.size());
                }
                retry = new PropertyReferences();
                errorCount = readValuesFromPropertyReferencesToDataObject(controller, propertyReferences, dataObject, instanceId, pvs, retry, false);
                // Retry block
                if (retry.size() > 0) {
                    try {
                        LOGGER.info("Retrying for for errors : " + retry.size());
                        // The retry reads the full partition, not just the failed references. Its
                        // result count is not used, so errorCount keeps the first pass's count.
                        pvs = networkUtils.readProperties(propertyReferences, localDevice, remoteDevice);
                        readValuesFromPropertyReferencesToDataObject(controller, propertyReferences, dataObject, instanceId, pvs, retry, true);
                    } catch (Exception e) {
                        LOGGER.error("Exception while getting property values on retry ", e);
                    }
                }
                // Retry block END
            } else {
                LOGGER.error("Local device empty in get present value for instance " + instanceId);
            }
        } catch (Exception e) {
            // Only the message is kept. If the read threw before the first pass, the failure count
            // stays 0.
            dataObject.setException(e.getMessage());
            LOGGER.error("Exception while getting property values ", e);
        }

        dataObject.setFailure(errorCount);
        if (errorCount != 0) {
            LOGGER.info("exception count : " + errorCount);
        }
        return dataObject;
    }

    /**
     * Converts each object's value into the data object under the name of its stored point, which
     * is looked up by instance number and object type. On the first pass it counts each null value
     * or exception as a failure and queues the exceptions for the retry. On the retry pass it
     * counts nothing and returns -1.
     */
    private int readValuesFromPropertyReferencesToDataObject(BacnetIpController controller, PropertyReferences propertyReferences,
                                                             CyvalixDataObject dataObject, int instanceId, PropertyValues pvs, PropertyReferences retry, boolean isRetry) throws Exception {
        int i = 0;
        Encodable value;
		CyvalixPoint bacnetPoint;
        for (ObjectIdentifier identifier : propertyReferences.getProperties().keySet()) {
            bacnetPoint = BacnetUtil.getBACnetPointFromDB(controller, identifier.getInstanceNumber(), identifier.getObjectType().intValue());
            try {
            	// on retry, read the requested property when it is not the present value
            	if(!(propertyReferences.getProperties().get((identifier)).get(0).getPropertyIdentifier().equals(PropertyIdentifier.presentValue)) && isRetry) {
            		 value = pvs.get(identifier, propertyReferences.getProperties().get((identifier)).get(0).getPropertyIdentifier());
            	}
            	else {
            		value = pvs.get(identifier, PropertyIdentifier.presentValue);
            	}

                if (value != null) {
                    // Dispatches on the exact class name, so a subclass without its own case, such
                    // as another Enumerated type, falls to the default case and is added as the
                    // raw Encodable.
                    switch (value.getClass().getSimpleName()) {
                        case "BinaryPV":
                            BinaryPV binaryPV = (BinaryPV) value;
                            // Inactive, value 0, becomes false and any other value becomes true.
                            dataObject.addData(bacnetPoint.getName(), binaryPV.intValue() == 0 ? Boolean.FALSE:Boolean.TRUE);
                            break;
                        case "Enumerated":
                            Enumerated enumerated = (Enumerated) value;
                            dataObject.addData(bacnetPoint.getName(), enumerated.bigIntegerValue());
                            break;
                        case "Real":
                            Real real = (Real) value;
                            if (real.equals(REAL_NAN)) {
                                dataObject.addData(bacnetPoint.getName(), REAL_NAN.toString());
                            }
                            else {
                            	dataObject.addData(bacnetPoint.getName(), real.floatValue());
                            }
                            break;
                        default:
                            dataObject.addData(bacnetPoint.getName(), value);
                    }
                    // Also keeps the raw Encodable on the stored point.
                    bacnetPoint.setPresentValue(value);
                } else {
                    LOGGER.warn("value is null for " + instanceId + " object " + bacnetPoint.getName());
                    if (!isRetry) {
                        i++;
                    }
                }
            } catch (Exception e) {
                if (e instanceof PropertyValueException) {
                    ErrorClassAndCode errorClassAndCode = ((PropertyValueException) e).getError();
                    LOGGER.error("Error while reading property values to dataobject Class : " + errorClassAndCode.getErrorClass() + ", Code : " + errorClassAndCode.getErrorCode());
                } else {
                    LOGGER.error("Exception while getting property value " + instanceId + " object " + bacnetPoint.getName(), e);
                }
                if (!isRetry) {
                    // The retry entry always asks for presentValue, whatever property was
                    // originally requested.
                    retry.add(identifier, PropertyIdentifier.presentValue);
                    i++;
                }
            }
        }
        return isRetry ? -1 : i; //returning failures count if it is not retry
    }

    @Override
    public CyvalixDataObject setValue(JSONObject jsonObject) throws Exception {
        LOGGER.info("SET VALUE :: Set value request : "+jsonObject);
        BacnetIpController controller = getBacnetIpControllerFromJson(jsonObject);
        if (controller != null) {
            JSONArray array = (JSONArray) jsonObject.get("points");
            List<CyvalixPoint> pointsToWrite = new ArrayList<>();
            setPointPriorityAndValue(array, controller, pointsToWrite);
            LOGGER.info("SET VALUE :: Setting values for points :"+pointsToWrite.size());
            return setValue(controller, pointsToWrite, PropertyIdentifier.presentValue);
        } else {
            throw new FieldMissingException("SET VALUE :: "+jsonObject + " controller JSON ");
        }
    }

    /**
     * The stored point is the one written and returned, so its object identifier comes from the
     * database while its value and priority come from the request.
     */
    private static void setPointPriorityAndValue(JSONArray array, BacnetIpController controller, List<CyvalixPoint> points) throws Exception {
        for (Object obj : array) {
            JSONObject json = (JSONObject) obj;
            BACnetPoint jsonPoint = BacnetUtil.getBACnetPoint(json);
            BACnetPoint dbPoint = PointsUtils.getBACnetPointFromDB(controller, jsonPoint.getInstanceNumber(), jsonPoint.getInstanceType());
            if (dbPoint != null) {
                BacnetUtil.setPriorityAndValue(jsonPoint, dbPoint);
                points.add(dbPoint);
            } else {
                LOGGER.error("SET VALUE :: Point not present: instance Number" + jsonPoint.getInstanceNumber());
            }
        }
    }

    /**
     * Sends a confirmed ReadProperty for priorityArray and blocks until the answer arrives. Any
     * failure gives null, and callers only log the result.
     */
    private PriorityArray getPriorityArray(BacnetIpController controller, CyvalixPoint point) throws Exception {
        LOGGER.info("Getting Priority array for " + point.getName());
        try {
            BACnetPoint p = (BACnetPoint) point;
            ReadPropertyRequest request = new ReadPropertyRequest(p.getObjectIdentifier(), PropertyIdentifier.priorityArray);
            LocalDevice localDevice = getLocalDevice(controller);
            RemoteDevice remoteDevice = getRemoteDevice(controller);
            ReadPropertyAck ack = (ReadPropertyAck) localDevice.send(remoteDevice, request).get();
            return (PriorityArray) ack.getValue();
        } catch (Exception e) {
            LOGGER.info("Exception while getting priority array " + point.getName());
            return null;
        }
    }

    /**
     * Writes each point's value at its own priority and logs the priority array before and after.
     * After all the writes it waits "setWaitTime" ms, 5000 by default, and then reads every
     * written property back. The read-back values, each point's set exception and its value after
     * the write are returned together.
     */
    private CyvalixDataObject setValue(CyvalixController controller, List<CyvalixPoint> fPoints, PropertyIdentifier property) throws Exception {

        PropertyReferences references = new PropertyReferences();
        BacnetIpController bacnetIpController = (BacnetIpController) controller;
        PriorityArray priorityArray = null;
        for (CyvalixPoint point : fPoints) {
            BACnetPoint bacnetPoint = (BACnetPoint) point;
            priorityArray = getPriorityArray(bacnetIpController, point); // getting priority before set
            LOGGER.info("Priority array before set " + point.getName() + " : " + priorityArray);
            ObjectPropertyTypeDefinition typeDefinition = ObjectProperties.getObjectPropertyTypeDefinition(bacnetPoint.getObjectIdentifier().getObjectType(),
                    property);
            String var = bacnetPoint.getValue() != null ? bacnetPoint.getValue().toString() : null;
            // Converts the string value to the class bacnet4j declares for this object type and
            // property. A null value string is passed on as null.
            Encodable value = BacnetUtil.getBACNetValue(var, typeDefinition.getPropertyTypeDefinition().getClazz().getSimpleName());
            sendSetPointRequest(bacnetIpController, bacnetPoint, value, property, new UnsignedInteger(bacnetPoint.getPriority()));
            setAppropriateValue(point, value);
            references.add(bacnetPoint.getObjectIdentifier(), property);
            priorityArray = getPriorityArray(bacnetIpController, point); // getting priority after set
            LOGGER.info("Priority array after set " + point.getName() + " : " + priorityArray);
        }
        // Gives the device time to apply the writes before the read-back.
        Thread.sleep(SQLiteUtil.getLongValue(CyvalixAgent.getPropertyTable().get("setWaitTime", "5000")));
        CyvalixDataObject dataObject = getValueFromReferences(bacnetIpController, references);
        updatePointStatus(dataObject, fPoints);
        return dataObject;
    }

    /**
     * Stores the written value on the point in JSON-friendly form: Null becomes null, active
     * becomes true and every other BinaryPV becomes false. Any other type keeps the Encodable.
     */
    private static void setAppropriateValue(CyvalixPoint point, Encodable value) {
        point.setValue(value);
        if (value == Null.instance) {
            point.setValue(null);
        }
        if (value instanceof BinaryPV) {
            if (value == BinaryPV.active) {
                point.setValue(true);
            } else {
                point.setValue(false);
            }
        }
    }

    /**
     * Sends a WriteProperty with no array index at the given priority, only when BacnetUtil
     * validates both devices; otherwise nothing is sent. The returned future is not awaited, so a
     * device-side error does not surface here.
     */
    private void sendSetPointRequest(BacnetIpController controller, BACnetPoint point, Encodable value, PropertyIdentifier property, UnsignedInteger priority) throws Exception {
        WritePropertyRequest writePropertyRequest = new WritePropertyRequest(point.getObjectIdentifier(), property, null, value, priority);
        LocalDevice localDevice = getLocalDevice(controller);
        RemoteDevice remoteDevice = getRemoteDevice(controller);
        if (BacnetUtil.validateLocalAndRemoteDevice(localDevice, remoteDevice)) {
            localDevice.send(remoteDevice, writePropertyRequest);
        }
    }

    /**
     * Collects each point's non-empty set exception under its control id, and each point's current
     * value under its name, into the response.
     */
    private void updatePointStatus(CyvalixDataObject dataObject, List<CyvalixPoint> points) {
        JSONObject exception = new JSONObject();
        JSONObject existingValues = new JSONObject();
        for (CyvalixPoint point : points) {
            if (point.getSetPointException() != null && !point.getSetPointException().isEmpty()) {
                exception.put(point.getControlId(), point.getSetPointException());
            }
            existingValues.put(point.getName(), point.getValue());
        }
        dataObject.setExistingValuesJSON(existingValues);
        dataObject.setExceptionJSON(exception);
    }

    /**
     * Sends each point a subscription that expires after 30 seconds. It throws before sending
     * anything if either device is missing.
     */
    private List<BACnetPoint> unSubscribePoints(List<BACnetPoint> points, BacnetIpController controller) {
        List<BACnetPoint> succesfullPoints = new ArrayList<>();
        LOGGER.info("Un Subscribing Points to " + controller.getName());
        LocalDevice localDevice = getLocalDevice(controller);
        RemoteDevice remoteDevice = getRemoteDevice(controller);
        if (remoteDevice != null && localDevice != null) {
            for (BACnetPoint point : points) {
                try {
                    sendSubscribePointRequest(point, 30, localDevice, remoteDevice);
                    succesfullPoints.add(point);
                } catch (Exception e) {
                    LOGGER.error("UNSUBSCRIBE POINTS :: Exception while Un subscribing ", e);
                }
            }
            return succesfullPoints;
        } else {
            LOGGER.error("UNSUBSCRIBE POINTS :: Local device and Remote Device can't be null");
            throw new IllegalArgumentException("UNSUBSCRIBE POINTS :: Local device and Remote Device can't be null");
        }
    }

    /**
     * Every request uses subscriber process identifier 1, asks for confirmed notifications,
     * monitors presentValue, and leaves the COV increment to the device. Because the process
     * identifier and object match, a later request for the same point replaces the earlier
     * subscription. A lifetime of 0 means no expiry under BACnet.
     */
    private static void sendSubscribePointRequest(BACnetPoint point, int lifeTimeInSeconds, LocalDevice localDevice,
                                                  RemoteDevice remoteDevice) {
        ObjectIdentifier objectIdentifier = point.getObjectIdentifier();
        UnsignedInteger subscriberProcessIdentifier = new UnsignedInteger(1);
        UnsignedInteger lifetime = new UnsignedInteger(lifeTimeInSeconds);
        PropertyReference presentValue = new PropertyReference(PropertyIdentifier.presentValue);
        SubscribeCOVPropertyRequest subscribeCOVPropertyRequest = new SubscribeCOVPropertyRequest(subscriberProcessIdentifier, objectIdentifier,
                com.serotonin.bacnet4j.type.primitive.Boolean.TRUE, lifetime, presentValue, null);
        // The send is not awaited, so callers count a point as successful once the request is
        // queued without an exception.
        localDevice.send(remoteDevice, subscribeCOVPropertyRequest);
        LOGGER.info("SUBSCRIBE POINTS :: Sent Subscribe COV Request to " + objectIdentifier + " With Liftime : " + lifeTimeInSeconds);
    }

    /**
     * "-1" is the fallback for a missing value. Missing or blank descriptions and units leave the
     * point's fields unset. Any error is logged at debug level only, so the point is still
     * created.
     */
    private static void setPointUnitAndDescription(PropertyValues pvs, ObjectIdentifier obj, BACnetPoint point) {
        try {
            String description = pvs.getString(obj, PropertyIdentifier.description, "-1");
            String unit = pvs.getString(obj, PropertyIdentifier.units, "-1");
            if (!description.equals("-1") && !description.trim().isEmpty()) {
                point.setDescription(description);
            }
            if (!unit.equals("-1") && !unit.trim().isEmpty()) {
                point.setPointUnit(unit);
            }
        } catch (Exception e) {
            LOGGER.debug("DISCOVER POINTS :: Exception while getting description/unit of point" + e.getMessage());
        }
    }

    /**
     * Parses "bacnetObjectFilter" as comma-separated numeric object type ids; for example, "0,3,x"
     * gives two types and logs x as an error. An absent or empty property gives an empty list, not
     * null.
     */
    private static List<ObjectType> getPointObjectTypeFilter(){
        List<ObjectType> objectFilter = new ArrayList<>();
        String commaSeparatedObjectTypeFilter = Utils.getStringProperty("bacnetObjectFilter");
        if(commaSeparatedObjectTypeFilter != null && !commaSeparatedObjectTypeFilter.isEmpty()){
            String[] objectFilterList = StringUtils.split(commaSeparatedObjectTypeFilter,',');
            if(objectFilterList != null){
                for (String objectType : objectFilterList) {
                    try{
                        objectFilter.add(ObjectType.forId(Integer.parseInt(objectType)));
                    }catch (Exception ex){
                        LOGGER.error("Exception while creating object filter",ex);
                    }
                }
            }
            return objectFilter;
        }
        return objectFilter;
    }

    @Override
    public JSONObject editController(JSONObject object) {
        return null;
    }

    @Override
    public JSONObject resetController(JSONObject object) throws Exception {
        return null;
    }

    @Override
    public DiscoverPointsResponse addPoints(JSONObject object, int interval) throws Exception {
        return null;
    }

    @Override
    public JSONObject addControllers(JSONObject jsonObject) throws Exception {

        CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);

        LOGGER.info("Add Bacnet Controllers, request : " + jsonObject);
        CyvalixDataObject object = new CyvalixDataObject(CyvalixControllerType.BACNET_IP);
        JSONArray finalControllers = new JSONArray();
        int failure = 0;
        int port = DEFAULT_PORT;
        if (jsonObject.containsKey("port")) {
            port = SQLiteUtil.getAsInt(jsonObject.get("port"));
        }
        if (jsonObject.containsKey("controllers") & jsonObject.get("controllers") != null) {
            JSONArray jsonControllers = (JSONArray) jsonObject.get("controllers");
            if(jsonControllers.isEmpty()){
                throw new Exception("Controllers are empty");
            }
            for (Object jsonController : jsonControllers) {
                JSONObject controller = (JSONObject) jsonController;
                try {
                    // Each controller is resolved in its own try, so a missing field or an
                    // unresponsive device counts one failure and the loop goes on.
                    BacnetIpController bacnetIpController = getAddController(controller, port);
                    if(dbUtils.isControllerMissing(bacnetIpController)){
                        dbUtils.addController(bacnetIpController);
                        LOGGER.info("Controller Added");
                    }else{
                        LOGGER.info("Controller already exists "+bacnetIpController.getName());
                    }
                } catch (Exception e) {
                    object.setFailure(++failure);
                    LOGGER.error("Exception while adding controller ",e);
                }
            }
        }
        dbUtils.getControllers().forEach(c -> finalControllers.add(c.toJSON()));
        object.setData(finalControllers);
        LOGGER.info("Add controller response : "+ object.toJSON().toJSONString());
        return object.toJSON();
    }

    /**
     * Reads ipAddress, instanceNumber and networkNumber from the JSON, then tries each local
     * device for the port until one gets a systemStatus answer. From that device it reads max
     * APDU, segmentation, vendor id and extended information. It throws if no device answers, or
     * if a needed value is still -1 afterwards.
     */
    private BacnetIpController getAddController(JSONObject controller,int port) throws Exception {
        BacnetIpController bacnetIpController = new BacnetIpController();
        String ipAddress = controller.get("ipAddress").toString();
        bacnetIpController.setIpAddress(ipAddress);
        Integer instanceNumber = SQLiteUtil.getAsInt(controller.get("instanceNumber"));
        bacnetIpController.setInstanceNumber(instanceNumber);
        Integer networkNumber = SQLiteUtil.getAsInt(controller.get("networkNumber"));
        bacnetIpController.setNetworkNumber(networkNumber);
        LOGGER.info("ADD CONTROLLERS :: Adding BACnet Controller : "+bacnetIpController.getInstanceNumber());

        List<BacnetNetwork> availableNetworks = BacnetUtil.getAvailableNetworks(port);
        LOGGER.info("ADD CONTROLLERS :: Available BACnet Networks"+availableNetworks);
        Map<BacnetNetwork, LocalDevice> localDevices = getOrCreateLocalDevice(availableNetworks);

        for (Map.Entry<BacnetNetwork, LocalDevice> entry : localDevices.entrySet()) {
            LocalDevice localDevice = entry.getValue();
            BacnetNetwork network = entry.getKey();
            OctetString macAddress = BacnetUtil.toOctetString(ipAddress);
            Address address = new Address(networkNumber, macAddress);
            RemoteDevice remoteDevice = new RemoteDevice(localDevice, instanceNumber, address);
            // The router is registered before the ping, so each local device tried gets the entry
            // even when the controller does not answer through it.
            addNetworkRouter(controller, ipAddress, networkNumber, localDevice, bacnetIpController);
            Encodable devicePropertyIdentifier = BacnetUtil.getDevicePropertyIdentifier(instanceNumber,address,PropertyIdentifier.systemStatus,localDevice);
            if(devicePropertyIdentifier == null){
                LOGGER.error("ADD CONTROLLERS :: Remote Device Not found with instance Number "+instanceNumber+ " in this Broadcast : "+localDevice.getLocalBroadcastAddress());
                continue;
            }
            addProperties(instanceNumber, address, localDevice, bacnetIpController, remoteDevice);
            BacnetUtil.getExtendedInfoForRemoteDevice(remoteDevice, bacnetIpController, localDevice, network);
            if(isAnyPropertyMissingToConstructTheRemoteDevice(bacnetIpController)){
                throw new Exception("ADD CONTROLLERS :: Controller not found, with instance number "+instanceNumber);
            }
            return bacnetIpController;
        }
        throw new Exception("ADD CONTROLLERS :: Controller not found, with instance number "+instanceNumber);
    }

    /**
     * Reads the three values one by one and sets each on both the controller and the remote
     * device. A property that does not answer gives null, and the following intValue call throws,
     * which addControllers counts as a failure.
     */
    private static void addProperties(Integer instanceNumber, Address address, LocalDevice localDevice, BacnetIpController bacnetIpController, RemoteDevice remoteDevice) {
        UnsignedInteger maxApdu = (UnsignedInteger) BacnetUtil.getDevicePropertyIdentifier(instanceNumber, address, PropertyIdentifier.maxApduLengthAccepted, localDevice);
        LOGGER.info("ADD CONTROLLERS :: Max apdu: "+maxApdu);
        bacnetIpController.setMaxApduLength(maxApdu.intValue());
        remoteDevice.setDeviceProperty(PropertyIdentifier.maxApduLengthAccepted, maxApdu);
        //Segmentation
        Segmentation segmentation = (Segmentation) BacnetUtil.getDevicePropertyIdentifier(instanceNumber, address, PropertyIdentifier.segmentationSupported, localDevice);
        LOGGER.info("ADD CONTROLLERS :: Segmentation: "+segmentation);
        bacnetIpController.setSegmentationSupport(segmentation.intValue());
        remoteDevice.setDeviceProperty(PropertyIdentifier.segmentationSupported, segmentation);
        //vendor id
        UnsignedInteger vendorId = (UnsignedInteger) BacnetUtil.getDevicePropertyIdentifier(instanceNumber, address, PropertyIdentifier.vendorIdentifier, localDevice);
        LOGGER.info("ADD CONTROLLERS :: Vendor Id: "+vendorId);
        bacnetIpController.setVendorId(vendorId.intValue());
        remoteDevice.setDeviceProperty(PropertyIdentifier.vendorIdentifier, vendorId);
    }

    private static void addNetworkRouter(JSONObject controller, String ipAddress, Integer networkNumber, LocalDevice localDevice, BacnetIpController bacnetIpController) {
        // An address without a port is reached through the master IP acting as network router
        int colon = ipAddress.indexOf(':');
        // Both tests check that the address has no colon. Such an address needs "masterIpAddress"
        // in the JSON, because its toString is called without a null check.
        if (!ipAddress.contains(":") && colon == -1) {
            String masterIp = controller.get("masterIpAddress").toString();
            LOGGER.info("ADD CONTROLLERS :: Adding Network router: Network Number: " + networkNumber + ", Router Ip: " + masterIp);
            localDevice.getNetwork().getTransport().addNetworkRouter(networkNumber, BacnetUtil.toOctetString(masterIp));
            bacnetIpController.setMasterIpAddress(masterIp);
            LOGGER.info("ADD CONTROLLERS :: Network Routers "+localDevice.getNetwork().getTransport().getNetworkRouters());
        }
    }

    @Override
    public JSONObject getStatus(JSONObject jsonObject) throws Exception {
        LOGGER.info("GET STATUS :: Get Status request :"+jsonObject);
        JSONObject result = new JSONObject();
        BacnetIpController controller = getBacnetIpControllerFromJson(jsonObject);
        LOGGER.debug("GET STATUS :: Getting status for controller "+controller.getName());
        ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.device,controller.getInstanceNumber());
        PropertyReferences prop = new PropertyReferences();
        prop.add(objectIdentifier, PropertyIdentifier.systemStatus);
        PropertyValues pvs = networkUtils.readProperties(prop, getLocalDevice(controller), getRemoteDevice(controller));
        pvs.get(objectIdentifier, PropertyIdentifier.systemStatus);
        result.put("controller", controller.getChildJSON());
        result.put("status", pvs.get(objectIdentifier, PropertyIdentifier.systemStatus).toString());
        LOGGER.info("GET STATUS :: Get status response : "+result);
        return result;
    }

    /**
     * Sends an indefinite subscription, lifetime 0, for each point, and returns those whose
     * request was queued without an exception. It throws before sending anything if either device
     * is missing.
     */
    private static List<BACnetPoint> subscribeToCOV(BacnetIpController controller, List<? extends CyvalixPoint> fPoints) throws Exception {
        List<BACnetPoint> succesfullPoints = new ArrayList<>();
        LOGGER.info("Subscribing points to " + controller.getName());
        LocalDevice localDevice = getLocalDevice(controller);
        RemoteDevice remoteDevice = getRemoteDevice(controller);
        if (remoteDevice != null && localDevice != null) {
            List<BACnetPoint> subscribedPoints = BacnetUtil.castToBacnetIpPoints(fPoints);
            for (BACnetPoint point : subscribedPoints) {
                try {
                    sendSubscribePointRequest(point, 0, localDevice, remoteDevice);
                    succesfullPoints.add(point);
                } catch (Exception e) {
                    LOGGER.error("SUBSCRIBE POINTS :: Exception while subscribing ", e);
                }
            }
            return succesfullPoints;
        } else {
            LOGGER.error("SUBSCRIBE POINTS :: Local device and Remote Device can't be null");
            throw new IllegalArgumentException("SUBSCRIBE POINTS :: Local device and Remote Device can't be null");
        }
    }

    @Override
    public DiscoverControllersResponse postDiscoverControllers(DiscoverControllersResponse discoverControllersResponse) throws Exception {
        List<BacnetIpController> controllers = castToBacnetIpControllers(discoverControllersResponse.getControllers());
        int existingControllersCount = 0;
        for (BacnetIpController controller : controllers) {
            try {
                if(dbUtils.isControllerMissing(controller)){
                    LOGGER.info("Adding Controller "+controller.getName()+" : " + controller.getInstanceNumber() + " to DB");
                    long id = dbUtils.addController(controller);
                    controller.setId(id);
                }else{
                    existingControllersCount ++;
                    LOGGER.info("Controller "+controller.getName()+" already exists in DB");
                }
            } catch (Exception e) {
                LOGGER.info("Exception while adding controller "+e.getMessage());
                discoverControllersResponse.setFailure(discoverControllersResponse.getFailure() + 1);
            }
        }
        LOGGER.info("Exising controllers count "+existingControllersCount);
        discoverControllersResponse.setControllers(dbUtils.getControllers());
        return discoverControllersResponse;
    }

    @Override
    public DiscoverPointsResponse postDiscoverPoints(DiscoverPointsResponse discoverPointsResponse) throws Exception {
        List<BACnetPoint> discoveredPoints = BacnetUtil.castToBacnetIpPoints(discoverPointsResponse.getPoints());
        List<BACnetPoint> addPointsToDb = new ArrayList<>();
        if (discoveredPoints.size() > 0) {
            for (BACnetPoint point : discoveredPoints) {
                if(dbUtils.isPointMissing(point)){
                    addPointsToDb.add(point);
                }else{
                    LOGGER.info("Point "+point.getName()+" Already exists in DB");
                }
            }
            LOGGER.info("Total Points Discovered: "+discoveredPoints.size());
            LOGGER.info("Exising points in DB: "+(discoveredPoints.size() - addPointsToDb.size()));
            String failures = dbUtils.addPoints(addPointsToDb);
            // An empty string means no failures.
            discoverPointsResponse.setFailure(failures.isEmpty() ? 0 : failures.split(",").length);
            discoverPointsResponse.setPoints(dbUtils.getPoints(discoverPointsResponse.getController()));
        }
        return discoverPointsResponse;
    }

    /**
     * Sleeps for the given milliseconds. An interrupt is logged and the method returns early, so
     * callers continue as if the wait had finished.
     */
    private static void sleep(long millis) {
        try {
            LOGGER.info("Sleep : " + millis / 1000 + " seconds");
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted exception ", e);
        }
    }

}

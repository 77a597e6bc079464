/*
 * Runs the BACnet/IP jobs in this JVM against a network simulated from devices.json. The path of
 * that file is passed through the bacnet.sim.file system property before the agent starts. The
 * ordered tests build on one another: discovery and AddControllers store devices, DiscoverPoints
 * stores AHU-1's objects, and Configure chooses the points that Get and the time series read. Set
 * and Subscribe change and watch those points, and UnConfigure and ConfigureAllPoints prune and
 * restore them. Helpers such as call, values, names, json and parsed come from the static
 * AgentHome import.
 */
package com.cyvalix.agent.protocolutils.bacnet;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.bacnet.BACnetPoint;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.Configure;
import com.cyvalix.agent.fw.cb.controller.ConfigureAllPoints;
import com.cyvalix.agent.fw.cb.controller.ControllerStatus;
import com.cyvalix.agent.fw.cb.controller.DiscoverControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.fw.cb.controller.Subscribe;
import com.cyvalix.agent.fw.cb.controller.UnConfigure;
import com.cyvalix.agent.fw.cb.controller.Unsubscribe;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.util.ControllersUtils;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.cyvalix.agent.AgentHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The BACnet/IP jobs against the stand-in's simulated network. AHU-1 answers broadcasts on this
 * machine's loopback network; RTU-3 sits on another port and VAV-2 behind a router on another
 * port, so those two are reached only by address.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BacnetJobsTest {
    /**
     * Attributes shared by all three devices. vendorIdentifier 7 is what discovery reports as
     * vendorId.
     */
    private static final String DEVICE = "'vendorName':'Sim','modelName':'S','systemStatus':'operational','vendorIdentifier':7,"
            + "'maxApduLengthAccepted':1476,'segmentationSupported':3,'protocolServicesSupported':[12,14,15]";
    /**
     * Written with single quotes and turned into JSON by one replace, so no value here may contain
     * an apostrophe. Only AHU-1 has objects.
     */
    private static final String DEVICES = "{'devices':[{'instance':1001,'address':'127.0.0.1:47808','objectName':'AHU-1'," + DEVICE + ",'objects':["
            + "{'type':0,'instance':1,'objectName':'Zone Temp','description':'Zone temperature','units':'degreesCelsius','presentValue':21.5},"
            + "{'type':2,'instance':1,'objectName':'Setpoint','presentValue':22,'priorityArray':[],'highLimit':28,'notificationClass':4,'priority':100},"
            + "{'type':3,'instance':1,'objectName':'Filter','presentValue':false},"
            + "{'type':5,'instance':1,'objectName':'Fan','presentValue':false,'priorityArray':[]},"
            + "{'type':19,'instance':1,'objectName':'Mode','stateText':['Off','Heat','Cool'],'presentValue':1,'priorityArray':[]}]},"
            + "{'instance':2002,'address':'127.0.0.1','networkNumber':5,'router':'127.0.0.1:47809','objectName':'VAV-2'," + DEVICE + ",'objects':[]},"
            + "{'instance':3003,'address':'127.0.0.1:47812','objectName':'RTU-3'," + DEVICE + ",'objects':[]}]}";
    /**
     * Addresses AHU-1 by address, instance and network 0. It is used by every per-controller
     * command below.
     */
    private static final String CONTROLLER = "'controllerType':1,'controller':{'ipAddress':'127.0.0.1:47808','instanceNumber':1001,'networkNumber':0}";

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("devices.json"), DEVICES.replace('\'', '"'));
        // Must be set before startAgent, so the agent's BACnet layer finds the simulated network
        // file.
        System.setProperty("bacnet.sim.file", home.resolve("devices.json").toString());
        startAgent(home, "");
        CyvalixAgent.getPropertyTable().set("setWaitTime", "0");
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> data(JSONObject reply) {
        return (List<JSONObject>) reply.get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> read() throws Exception {
        // values returns a map keyed by point name. Its keys are sorted so comparisons do not
        // depend on map order.
        return (List<Object>) values(call(new Get(), CONTROLLER)).keySet().stream().sorted().collect(Collectors.toList());
    }

    private static JSONObject last(List<JSONObject> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    @Order(1)
    void discoverControllersStoresTheDevicesInRange() throws Exception {
        // No instance falls between 5000 and 6000, so the reply is empty.
        assertEquals(List.of(), names(call(new DiscoverControllers(), "'controllerType':1,'timeout.sec':0,'range':{'low':5000,'high':6000}")));
        // The range 1000–3999 covers 1001, 2002 and 3003. Only AHU-1 comes back, because the other
        // two answer only by address.
        JSONObject reply = call(new DiscoverControllers(), "'controllerType':1,'timeout.sec':0,'range':{'low':1000,'high':3999}");
        assertEquals(List.of("AHU-1"), names(reply));
        JSONObject ahu = values(reply);
        // The port 47808 is taken from AHU-1's address in the device file.
        assertEquals(List.of(6L, 7L, 47808L), List.of(ahu.get("availablePoints"), ahu.get("vendorId"), ((JSONObject) ahu.get("controller")).get("port")));
    }

    @Test
    @Order(2)
    void addControllerReadsADeviceByAddressOrThroughItsRouter() throws Exception {
        // RTU-3 is reached directly on its own port, and VAV-2 through the router at
        // masterIpAddress on network 5. Instance 4004 at 47811 is not in the file.
        JSONObject reply = call(new AddControllers(), "'controllerType':1,'controllers':[{'ipAddress':'127.0.0.1:47812','instanceNumber':3003,'networkNumber':0},"
                + "{'ipAddress':'127.0.0.1','instanceNumber':2002,'networkNumber':5,'masterIpAddress':'127.0.0.1:47809'},"
                + "{'ipAddress':'127.0.0.1:47811','instanceNumber':4004,'networkNumber':0}]");
        assertEquals(List.of("AHU-1", "RTU-3", "VAV-2"), names(reply));
        // Instance 4004 gets no answer, so it is the one failure. AHU-1 still appears in the names
        // because test 1 stored it.
        assertEquals(1L, reply.get("failure"));
    }

    @Test
    @Order(3)
    void discoverPointsStoresTheObjectsAndControllerStatusReadsTheDevice() throws Exception {
        JSONObject reply = call(new DiscoverPoints(), CONTROLLER);
        assertEquals(List.of("Fan", "Filter", "Mode", "Setpoint", "Zone Temp"), names(reply));
        assertEquals(0L, reply.get("failure"));
        // Keyed by point name. A duplicate name would make toMap throw.
        Map<Object, JSONObject> points = data(reply).stream().collect(Collectors.toMap(p -> p.get("name"), p -> p));
        JSONObject zone = points.get("Zone Temp");
        assertEquals(List.of(0L, 3L, "Zone temperature", "degreesCelsius"),
                List.of(zone.get("instanceType"), zone.get("dataType"), zone.get("description"), zone.get("pointUnit")));
        // stateText positions are numbered from 1, so ['Off','Heat','Cool'] becomes 1→Off, 2→Heat,
        // 3→Cool.
        assertEquals(json("{'1':'Off','2':'Heat','3':'Cool'}"), points.get("Mode").get("stateTextEnums"));
        assertEquals("operational", call(new ControllerStatus(), CONTROLLER).get("status"));
    }

    @Test
    @Order(4)
    void getAndTheTimeseriesReadTheConfiguredPoints() throws Exception {
        CyvalixController ahu = ControllersUtils.getControllerFromJSON(json("{" + CONTROLLER + "}"), CyvalixControllerType.BACNET_IP);
        // Point 9 of type 0 does not exist on AHU-1. It is stored and configured with the five
        // real objects, so Get reads five values and counts one failure.
        BACnetPoint gone = new BACnetPoint(9, 0);
        gone.setName("Gone");
        gone.setControllerId(ahu.getId());
        DbUtil.addPoint(gone);
        call(new Configure(), CONTROLLER + ",'interval':1,'points':[{'instanceNumber':1,'instanceType':0},{'instanceNumber':1,'instanceType':2},"
                + "{'instanceNumber':1,'instanceType':3},{'instanceNumber':1,'instanceType':5},{'instanceNumber':1,'instanceType':19},{'instanceNumber':9,'instanceType':0}]");
        // The analog value 22 comes back as 22.0, while Mode comes back as the integer 1.
        JSONObject expected = json("{'Zone Temp':21.5,'Setpoint':22.0,'Filter':false,'Fan':false,'Mode':1}");
        JSONObject reply = call(new Get(), CONTROLLER);
        assertEquals(expected, values(reply));
        assertEquals(1L, reply.get("failure"));
        // Truncates the current time to the start of its hour in milliseconds. For example,
        // 7,250,000 becomes 7,200,000. That instant is passed to the time series read.
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        assertEquals(expected, values(parsed(CyvalixAgent.getBacnetIpUtil().getValueForCurrentInterval(ahu, hour).toJSON())));
    }

    @Test
    @Order(5)
    void setWritesAtThePriorityAndReportsEachPoint() throws Exception {
        JSONObject reply = call(new Set(), CONTROLLER + ",'isV3':true,'points':[{'name':'Setpoint','instanceNumber':1,'instanceType':2,'value':25.5,'priority':8,'controlId':1},"
                + "{'name':'Fan','instanceNumber':1,'instanceType':5,'value':true,'controlId':2},{'name':'Mode','instanceNumber':1,'instanceType':19,'value':3,'controlId':3},"
                + "{'name':'Filter','instanceNumber':1,'instanceType':3,'value':true,'controlId':4}]");
        // Filter is the one write that fails: it keeps its value, false, and its controlId 4
        // reports status 5. The other three report 6.
        assertEquals(json("{'Setpoint':25.5,'Fan':true,'Mode':3,'Filter':false}"), values(reply));
        assertEquals(json("{'1':{'status':6},'2':{'status':6},'3':{'status':6},'4':{'status':5}}"), reply.get("state"));
        // In BACnet, writing null at a priority relinquishes it. With priority 8 cleared, Setpoint
        // falls back to 22.0.
        reply = call(new Set(), CONTROLLER + ",'isV3':true,'points':[{'name':'Setpoint','instanceNumber':1,'instanceType':2,'value':null,'priority':8,'controlId':1}]");
        assertEquals(22.0, values(reply).get("Setpoint"));
    }

    @Test
    @Order(6)
    void subscribedChangesAndLimitAlarmsArePublishedAlsoAfterARestart() throws Exception {
        // The point object is left open, so each caller closes it with or without extra fields.
        String setpoint = "'points':[{'name':'Setpoint','instanceNumber':1,'instanceType':2";
        assertEquals(json("{'Setpoint':true}"), values(call(new Subscribe(), CONTROLLER + ",'msgid':1," + setpoint + "}]")));
        call(new Set(), CONTROLLER + "," + setpoint + ",'value':30,'priority':8}]");
        // The COV topic suffix joins AHU-1's instance, address and network number. The first
        // notification is the value at subscribe time, 22.0, and the second is the written 30.0.
        assertEquals(List.of(json("{'Setpoint':22.0}"), json("{'Setpoint':30.0}")), published("cov/1001:127.0.0.1:47808:0"));
        // 30 exceeds the highLimit of 28, so the alarm carries the device's notificationClass 4 as
        // alarmClass and its priority 100.
        assertEquals(json("{'source':'Setpoint','status':'Alarm','condition':'Setpoint highLimit','priority':100,'alarmClass':4,"
                + "'fromState':'normal','toState':'highLimit','eventType':'outOfRange'}"), last(published("alarm/1001:127.0.0.1:47808:0")));

        // Restarting the BACnet utility must keep the subscription. Relinquishing afterwards
        // should still produce a COV back to 22.0 and a Normal alarm.
        CyvalixAgent.getBacnetIpUtil().onShutDown();
        CyvalixAgent.getBacnetIpUtil().onStartup();
        call(new Set(), CONTROLLER + "," + setpoint + ",'value':null,'priority':8}]");
        assertEquals(json("{'Setpoint':22.0}"), last(published("cov/")));
        assertEquals("Normal", last(published("alarm/")).get("status"));
        assertEquals(json("{'Setpoint':true}"), values(call(new Unsubscribe(), CONTROLLER + ",'msgid':2," + setpoint + "}]")));
    }

    @Test
    @Order(7)
    void unConfigureAndConfigureAllPointsWithAndWithoutTheTypeFilter() throws Exception {
        // Removes Filter (type 3) and Mode (type 19) from the configured points, so Get reads only
        // the other three.
        call(new UnConfigure(), CONTROLLER + ",'msgid':3,'points':[{'instanceNumber':1,'instanceType':3},{'instanceNumber':1,'instanceType':19}]");
        assertEquals(List.of("Fan", "Setpoint", "Zone Temp"), read());
        // A filter of [19] restores only the type-19 object, Mode. The empty filter below brings
        // back every object, including Filter.
        call(new ConfigureAllPoints(), "'controllerType':1,'msgid':4,'interval':5,'controllers':[],'filterInstanceTypes':[19]");
        assertEquals(List.of("Fan", "Mode", "Setpoint", "Zone Temp"), read());
        call(new ConfigureAllPoints(), "'controllerType':1,'msgid':5,'interval':5,'controllers':[],'filterInstanceTypes':[]");
        assertEquals(List.of("Fan", "Filter", "Mode", "Setpoint", "Zone Temp"), read());
    }

    @Test
    void addressesAndServicesSupportedSurviveTheirStoredForms() {
        // An address without a port comes back with 47808, the same as an address that gives 47808
        // explicitly.
        assertEquals("127.0.0.1:47808", NetworkUtils.toString(BacnetUtil.toOctetString("127.0.0.1")));
        assertEquals("127.0.0.1:47812", NetworkUtils.toString(BacnetUtil.toOctetString("127.0.0.1:47812")));
        long services = (1L << 12) | (1L << 14) | (1L << 40);
        // Decoding bits 12, 14 and 40 and encoding them again must give back the same long. One of
        // those bits is the one that isReadPropertyMultiple reports.
        assertEquals(services, BacnetUtil.encodeServiceSupported(new ServicesSupported(BacnetUtil.decodeServiceSupported(services))));
        assertEquals(true, new ServicesSupported(BacnetUtil.decodeServiceSupported(services)).isReadPropertyMultiple());
    }
}

/*
 * Runs the OPC UA controller jobs end to end against one agent started in a temporary home and two
 * in-process OpcUaDeviceServer instances: one reached with security mode and policy 0, the other
 * only over Basic256Sha256 SignAndEncrypt. Every test is driven through the agent's own job
 * callbacks or utilities, and the JSON reply is checked with the static helpers from AgentHome.
 * The tests share static state and must run in their @Order sequence, because the controllers
 * added in test 1 and the point stored in test 2 are what the later configure, set, subscribe and
 * get steps look up.
 */
package com.cyvalix.agent.protocolutils.opc.ua;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.ControllerStatus;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.fw.cb.controller.Subscribe;
import com.cyvalix.agent.fw.cb.controller.Unsubscribe;
import com.cyvalix.stubs.OpcUaDeviceServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.cyvalix.agent.AgentHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OPC UA jobs (controllerType 7) against the stand-in server: the object Boiler with
 * Setpoint 21.5 (Double, writable), Running true (Boolean) and Counter (Int32, counting every 2 s),
 * and the object Pump (numeric node id) with Speed (Double, writable, history) and Mode (String).
 * A second stand-in is reached only over Basic256Sha256 SignAndEncrypt.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpcUaJobsTest {
    /**
     * The three Boiler variables in namespace 2. Test 4 unconfigures with them and test 8 adds
     * them to the secured controller.
     */
    private static final String POINTS = "'points':[{'namespace':2,'uaPointIdentifier':'Boiler.Setpoint'},"
            + "{'namespace':2,'uaPointIdentifier':'Boiler.Running'},{'namespace':2,'uaPointIdentifier':'Boiler.Counter'}]";
    /**
     * Kept so test 1 can open the certificate file the agent writes into this directory.
     */
    private static Path home;
    private static OpcUaDeviceServer server;
    /**
     * Replaced in test 8 by a new instance on the same port, so stop() shuts down whichever
     * instance is current.
     */
    private static OpcUaDeviceServer secured;
    /**
     * A JSON fragment without braces, so callers can either wrap it alone or join it with points
     * and flags in one object.
     */
    private static String controller;
    private static String securedController;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        home = dir;
        // Test 1 opens the generated PKCS12 file with this same password.
        startAgent(home, "opcUaKeyStorePassword=home-secret\n");
        // Set before any job runs, so it still holds when test 5 sends its Set.
        CyvalixAgent.getPropertyTable().set("setWaitTime", "0");
        // Created with port 0, so the real address is read back from getUrl only after start.
        server = new OpcUaDeviceServer(0);
        server.start();
        secured = new OpcUaDeviceServer(0);
        secured.start();
        controller = "'controllerType':7,'controller':{'url':'" + server.getUrl() + "','securityMode':0,'securityPolicy':0}";
        // Mode 2 with policy 3 is the only combination test 1 shows the secured server accepting;
        // mode 1 with the same policy is refused.
        securedController = "'controllerType':7,'controller':{'url':'" + secured.getUrl() + "','securityMode':2,'securityPolicy':3}";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        secured.stop();
    }

    /** addPoints as AddPoints runs it: the utility reads each node's type, then stores the new points. */
    private static JSONObject addPoints(String controller, String points) throws Exception {
        // The cast gives access to addPoints and postDiscoverPoints on the concrete utility.
        OpcUaUtils utility = (OpcUaUtils) CyvalixAgent.getOpcUaUtils();
        // Wraps controller and points in one object, runs the type-reading step, then turns its
        // result into the reply whose failure count and data the tests check.
        return parsed(utility.postDiscoverPoints(utility.addPoints(json("{" + controller + "," + points + "}"), 1)).toJSON());
    }

    @Test
    @Order(1)
    void addControllerStoresOnlyServersThatAnswerOnTheAskedEndpoint() throws Exception {
        // Four candidates: a working plain server, a closed port from freePort, a sign-only
        // request against a server that offers only SignAndEncrypt, and the correct secured
        // request. Only the first and the last should be stored.
        JSONObject reply = call(new AddControllers(), "'controllerType':7,'controllers':[{'name':'boiler','url':'" + server.getUrl()
                + "','securityMode':0,'securityPolicy':0},{'name':'down','url':'opc.tcp://127.0.0.1:" + freePort() + "','securityMode':0,'securityPolicy':0},"
                + "{'name':'signOnly','url':'" + secured.getUrl() + "','securityMode':1,'securityPolicy':3},"
                + "{'name':'secured','url':'" + secured.getUrl() + "','securityMode':2,'securityPolicy':3}]");
        assertEquals(List.of("boiler", "secured"), names(reply), reply.toJSONString());
        assertEquals(2L, reply.get("failure"));
        // the agent made its own certificate for the secured endpoint, kept under the home's password
        KeyStore.getInstance("PKCS12").load(Files.newInputStream(home.resolve("cyvalixOpcUaSignedCertificate.pfx")), "home-secret".toCharArray());
    }

    @Test
    @Order(2)
    void addPointsStoresTheNodesTheServerKnows() throws Exception {
        // Boiler.Gone does not exist on the server, so it is the single failure and only Setpoint
        // is stored.
        JSONObject reply = addPoints(controller, "'points':[{'namespace':2,'uaPointIdentifier':'Boiler.Setpoint'},{'namespace':2,'uaPointIdentifier':'Boiler.Gone'}]");
        assertEquals(1L, reply.get("failure"));
        // The description comes from the server, and dataType 3 is the code for this Double node;
        // test 9 gets 1 for a String.
        assertEquals(json("{'name':'Boiler.Setpoint','namespace':2,'uaPointIdentifier':'Boiler.Setpoint','description':'Setpoint in degrees','dataType':3,'writable':true}"),
                values(reply));
        assertEquals(1, names(reply).size());
    }

    @Test
    @Order(3)
    @SuppressWarnings("unchecked")
    void discoverPointsBrowsesInRoundsUntilFinalAndStoresTheNewVariables() throws Exception {
        // Collects name to writable flag over every round, keeping only namespace 2 so the
        // server's own variables do not enter the comparison.
        Map<Object, Object> writable = new HashMap<>();
        long newPoints = 0;
        // A null checkpoint starts the first round. Each later round gets the checkpoint from the
        // previous response, and the loop stops once it is final.
        CommandCheckPoint checkPoint = null;
        // the rounds as the subscription handler runs them
        do {
            DiscoverPoints callback = new DiscoverPoints();
            callback.setData(json("{" + controller + "}"));
            callback.setCommandCheckPoint(checkPoint);
            CyvalixAgentResponse response = callback.postCall(callback.call());
            JSONObject reply = parsed(response.toJSON());
            ((List<JSONObject>) reply.get("data")).stream().filter(point -> point.get("namespace").equals(2L))
                    .forEach(point -> writable.put(point.get("name"), point.get("writable")));
            // Some rounds carry no newPoints key, and those count as 0.
            newPoints += reply.containsKey("newPoints") ? (Long) reply.get("newPoints") : 0;
            checkPoint = response.getCommandCheckPoint();
        } while (!checkPoint.isFinal());
        assertEquals(Map.of("Boiler.Counter", false, "Boiler.Running", false, "Pump.Speed", true), writable);
        // with the seven VendorServerInfo variables under the server's own (numbered) Server object
        assertEquals(10, newPoints);
    }

    @Test
    @Order(4)
    void unConfigureAndConfigureDecideWhatTimeseriesReads() throws Exception {
        JSONObject payload = json("{" + controller + "," + POINTS + "}");
        CyvalixAgent.getControllerCommandUtils().unConfigurePoints(payload);
        // The first stored controller is "boiler", the first one accepted in test 1.
        CyvalixController stored = CyvalixAgent.getOpcUaUtils().getControllers().get(0);
        assertTrue(stored.getConfiguredPoints().isEmpty());

        CyvalixAgent.getControllerCommandUtils().configurePoints(json("{" + controller + ",'points':[{'namespace':2,'uaPointIdentifier':'Boiler.Setpoint'},"
                + "{'namespace':2,'uaPointIdentifier':'Boiler.Running'}]}"), 1);
        // Runs before test 5 writes the setpoint, so it still reads 21.5. Counter is left out
        // because only two points are configured.
        JSONObject timeseries = CyvalixAgent.getOpcUaUtils().getValueForCurrentInterval(stored, System.currentTimeMillis()).toJSON();
        assertEquals(Map.of("Boiler.Setpoint", 21.5, "Boiler.Running", true), values(timeseries));
    }

    @Test
    @Order(5)
    void setWritesTheWritableNodeAndReportsEachPoint() throws Exception {
        // The values are sent as strings. Setpoint is writable, and Running is read-only on the
        // server.
        JSONObject reply = call(new Set(), controller + ",'isV3':true,'points':[{'name':'Boiler.Setpoint','namespace':2,'uaPointIdentifier':'Boiler.Setpoint','value':'23.5','controlId':1},"
                + "{'name':'Boiler.Running','namespace':2,'uaPointIdentifier':'Boiler.Running','value':'false','controlId':2}]");
        // The reply holds the values read after writing, so Running stays true because its write
        // was refused.
        assertEquals(json("{'Boiler.Setpoint':23.5,'Boiler.Running':true}"), values(reply));
        // The state is keyed by controlId: the accepted write gets status 6, and the refused one
        // gets 5 with the server's status name.
        assertEquals(json("{'1':{'status':6},'2':{'status':5,'message':'Bad_NotWritable'}}"), reply.get("state"));
        assertEquals(23.5, server.getValue("Boiler.Setpoint"));
    }

    @Test
    @Order(6)
    void subscribedChangesArePublishedUntilUnsubscribe() throws Exception {
        // The same point fragment is used for Subscribe and Unsubscribe, so both name the same
        // node.
        String counter = ",'points':[{'name':'Boiler.Counter','namespace':2,'uaPointIdentifier':'Boiler.Counter','thresholdJson':{'threshold':0,'operator':10}}]";
        assertEquals(json("{'Boiler.Counter':true}"), values(call(new Subscribe(), controller + ",'msgid':1" + counter)));
        // Counter changes every 2 s, so waiting for two cov publishes takes at least one tick.
        waitFor(() -> published("cov/").size() >= 2);
        List<JSONObject> values = published("cov/");
        assertTrue(((Number) values.get(1).get("Boiler.Counter")).doubleValue() > ((Number) values.get(0).get("Boiler.Counter")).doubleValue(), values.toString());

        assertEquals(json("{'Boiler.Counter':true}"), values(call(new Unsubscribe(), controller + ",'msgid':2" + counter)));
        // a notification already on its way may still land
        Thread.sleep(300);
        // The count is taken only after the short settle pause, once any notification already in
        // flight has had time to land.
        int count = published("cov/").size();
        // The 2.5 s wait is longer than one 2 s Counter tick, so a subscription still running
        // would add at least one more publish.
        Thread.sleep(2500);
        assertEquals(count, published("cov/").size());
    }

    @Test
    @Order(7)
    void controllerStatusReportsTheServerStatusAndBuildInfo() throws Exception {
        JSONObject reply = call(new ControllerStatus(), controller);
        assertEquals(List.of("Running", "Cyvalix", "OPC UA stand-in"),
                List.of(reply.get("serverState"), reply.get("manufacturerName"), reply.get("productName")), reply.toJSONString());
    }

    @Test
    @Order(8)
    void getReadsTheSecuredServerAgainAfterItRestarts() throws Exception {
        // The points must be stored for the secured controller before Get has anything to read.
        addPoints(securedController, POINTS);
        assertEquals(21.5, values(call(new Get(), securedController)).get("Boiler.Setpoint"));

        // The restart reuses the port because the stored controller's URL contains it.
        int port = secured.getPort();
        secured.stop();
        secured = new OpcUaDeviceServer(port);
        secured.start();
        // The earlier connection went to the stopped instance, so this read passes only if the
        // agent connects again to the new one.
        JSONObject reply = call(new Get(), securedController);
        assertEquals(21.5, values(reply).get("Boiler.Setpoint"), reply.toJSONString());
    }

    @Test
    @Order(9)
    void addPointsTakesTheStringTypeFromTheVariablesDataType() throws Exception {
        assertEquals(1L, values(addPoints(controller, "'points':[{'namespace':2,'uaPointIdentifier':'Pump.Mode'}]")).get("dataType"));
    }
}

/*
 * Runs the RDM controller jobs against one agent and an RdmServer that hosts two slaves.
 * AddControllers turns that single URL into one controller per slave, named as device:host, and
 * later tests address AHU1 by that name. The tests share the stored controllers and points in
 * @Order sequence. The last test starts a second server and stores its controller directly, to
 * check that onStartup finds it by name.
 */
package com.cyvalix.agent.protocolutils.rdm;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.rdm.RDMController;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.stubs.RdmServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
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
 * The RDM jobs (controllerType 13) against the stand-in device, whose slaves AHU1 and AHU2 hold
 * SupplyTemp 21.5 (Input), Fan On (Output), Setpoint 22 (Parameter, 10..30) and Mode Auto.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RdmJobsTest {
    /**
     * Addressed by name in the form device:host, not by URL.
     */
    private static final String AHU1 = "'controllerType':13,'controller':{'name':'AHU1:127.0.0.1'}";
    private static RdmServer server;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        startAgent(home, "");
        server = new RdmServer(0);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void addControllerAddsOneControllerPerSlave() throws Exception {
        // One request carries the URL and credentials; the reply lists a controller for each slave
        // found.
        JSONObject result = call(new AddControllers(), "'controllerType':13,'controller':{'url':'" + server.getUrl() + "','username':'u1','password':'p1'}");
        List<Object> devices = ((JSONArray) result.get("data")).stream().map(c -> ((JSONObject) ((JSONObject) c).get("controller")).get("device")).toList();
        assertEquals(List.of("AHU1", "AHU2"), devices, result.toJSONString());
        assertEquals("u1", ((RDMController) CyvalixAgent.getRdmUtils().getControllers().get(0)).getUserName(), "the credentials are kept");

        // An unreachable server yields a reply with an "exception" key rather than a thrown error.
        assertTrue(call(new AddControllers(), "'controllerType':13,'controller':{'url':'http://127.0.0.1:1/'}").containsKey("exception"));
    }

    @Test
    @Order(2)
    void discoverPointsStoresTheSlavesItemsWithTheirClassAndDetails() throws Exception {
        JSONObject result = call(new DiscoverPoints(), AHU1);
        assertEquals(0L, result.get("failure"));
        JSONArray points = (JSONArray) result.get("data");
        // Points come back in the server's order, each with its RDM class.
        assertEquals(List.of("SupplyTemp Input", "Fan Output", "Setpoint Parameter", "Mode Parameter"),
                points.stream().map(p -> ((JSONObject) p).get("name") + " " + ((JSONObject) p).get("rdmPointClass")).toList());
        JSONObject setpoint = (JSONObject) ((JSONObject) points.get(2)).get("details");
        // The range and step come back as strings, not numbers.
        assertEquals(List.of("10", "30", "0.5"), List.of(setpoint.get("min"), setpoint.get("max"), setpoint.get("step")));
        assertEquals(List.of("Auto", "Manual", "Eco"), ((JSONObject) ((JSONObject) points.get(3)).get("details")).get("strings"));
    }

    @Test
    @Order(3)
    void unConfigureAndConfigureDecideWhatTimeseriesReads() throws Exception {
        // Both slaves' controllers are stored, so AHU1 is picked by its name prefix.
        CyvalixController controller = CyvalixAgent.getRdmUtils().getControllers().stream().filter(c -> c.getName().startsWith("AHU1")).findFirst().get();
        JSONObject payload = json("{" + AHU1 + ",'points':[{'name':'SupplyTemp'},{'name':'Fan'}]}");
        CyvalixAgent.getControllerCommandUtils().configurePoints(payload, 1);
        // Only the two configured points are read: SupplyTemp as 21.5 and Fan On as true.
        assertEquals(Map.of("SupplyTemp", 21.5, "Fan", true), values(CyvalixAgent.getRdmUtils().getValueForCurrentInterval(controller, System.currentTimeMillis()).toJSON()));

        CyvalixAgent.getControllerCommandUtils().unConfigurePoints(payload);
        assertTrue(controller.getConfiguredPoints().isEmpty());
    }

    @Test
    @Order(4)
    void getReadsTheNamedPoints() throws Exception {
        JSONObject result = call(new Get(), AHU1 + ",'points':[{'name':'Setpoint'},{'name':'Mode'}]");
        // Setpoint reads as the Double 22.0, and Mode reads as its text.
        assertEquals(Map.of("Setpoint", 22.0, "Mode", "Auto"), values(result), result.toJSONString());
    }

    @Test
    @Order(5)
    void setWritesAParameterOnlyWithinItsRange() throws Exception {
        // 25 lies within 10..30, and both the reply and the server hold it as the string "25".
        JSONObject result = call(new Set(), AHU1 + ",'points':[{'name':'Setpoint','value':25}]");
        assertEquals(Map.of("Setpoint", "25"), values(result), result.toJSONString());
        assertEquals("25", server.getValue("AHU1", "Setpoint"));

        // 99 is outside 10..30, so the reply has no values and the server keeps 25.
        assertEquals(Map.of(), values(call(new Set(), AHU1 + ",'points':[{'name':'Setpoint','value':99}]")));
        assertEquals("25", server.getValue("AHU1", "Setpoint"));
    }

    @Test
    @Order(6)
    void afterARestartAStoredControllerIsFoundByItsName() throws Exception {
        RdmServer other = new RdmServer(0, "Chiller");
        other.start();
        try {
            RDMController stored = new RDMController();
            stored.setDevice("Chiller");
            stored.setUrl(other.getUrl());
            stored.setName(stored.getKey());
            DbUtil.addController(stored);
            new RDMUtils().onStartup();
            // Fan is switched to Off before discovery, so the type is read from that value.
            other.setValue("Chiller", "Fan", "Off");
            JSONObject result = call(new DiscoverPoints(), "'controllerType':13,'controller':{'name':'Chiller:127.0.0.1'}");
            assertEquals(0L, result.get("failure"));
            assertEquals(4L, ((JSONObject) ((JSONArray) result.get("data")).get(1)).get("dataType"), "Off is a boolean");
        } finally {
            // Stops the second server even if an assertion fails.
            other.stop();
        }
    }
}

/*
 * Runs the OPC XML-DA controller jobs against one agent and one OpcXmlDaServer reached over HTTP.
 * Some steps call SoapUtil or DbUtil directly to check the stored points and the read results. The
 * tests share static state in @Order sequence: test 1 leaves a single stored controller, which
 * stored() and the controller fragment address from then on. Tests that switch the server to
 * "suspended" put it back in a finally block, so later tests still find it running.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaPoint;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.ControllerStatus;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.EditController;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.stubs.OpcXmlDaServer;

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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OPC XML-DA jobs (controllerType 6) against the stand-in server, which holds the branch Plant
 * with Temperature 21.5, Count 7, Pump true and Label "Boiler 1".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpcXmlDaJobsTest {
    private static OpcXmlDaServer server;
    private static String controller;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        startAgent(home, "");
        server = new OpcXmlDaServer(0);
        server.start();
        // The controller is identified only by its URL, which is also the key of
        // OpcXmlDaUtils.opcXmlDaControllersMap.
        controller = "'controllerType':6,'controller':{'url':'" + server.getUrl() + "'}";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Test 1 stores only "xda", so index 0 is that controller.
     */
    private static CyvalixController stored() throws Exception {
        return CyvalixAgent.getOpcXmlDaUtils().getControllers().get(0);
    }

    @Test
    @Order(1)
    void addControllerStoresOnlyAServerThatAnswers() throws Exception {
        // "down" points at a free port with nothing listening, so it is the one failure.
        JSONObject result = call(new AddControllers(), "'controllerType':6,'controllers':[{'name':'xda','url':'" + server.getUrl()
                + "'},{'name':'down','url':'http://127.0.0.1:" + freePort() + "/'}]");
        assertEquals(1L, result.get("failure"));
        assertEquals(List.of("xda"), names(result));

        server.setServerState("suspended");
        try {
            // The URL text differs from the stored one but reaches the same server, which is
            // suspended, so this add must fail.
            String idle = server.getUrl().replace("127.0.0.1", "localhost");
            assertEquals(1L, call(new AddControllers(), "'controllerType':6,'controllers':[{'name':'idle','url':'" + idle + "'}]").get("failure"));
        } finally {
            // Restores the running state even if the assertion fails, because every later test
            // needs it.
            server.setServerState("running");
        }
    }

    @Test
    @Order(2)
    void editControllerRenamesAKnownUrlOnly() throws Exception {
        JSONObject result = call(new EditController(), "'controllerType':6,'url':'" + server.getUrl() + "','name':'renamed'");
        assertEquals("renamed", values(result).get("name"), result.toJSONString());
        // Port 1 names no stored controller, so the rename is refused.
        assertEquals(1L, call(new EditController(), "'controllerType':6,'url':'http://127.0.0.1:1/','name':'x'").get("failure"));

        // The interval change is not checked in the reply but through the static map on the last
        // line of this test.
        call(new EditController(), "'controllerType':6,'url':'" + server.getUrl() + "','interval':7");
        assertEquals(true, values(call(new EditController(), "'controllerType':6,'url':'" + server.getUrl() + "','writable':true")).get("writable"));
        assertEquals(7, OpcXmlDaUtils.opcXmlDaControllersMap.get(server.getUrl()).getDataInterval());
    }

    @Test
    @Order(3)
    void discoverPointsStoresAndListsEveryItemOfARunningServer() throws Exception {
        // With four items under Plant and pages of 2, discovery must follow a second page to find
        // them all.
        server.setBrowsePageSize(2); // the Plant branch comes in two pages
        JSONObject result = call(new DiscoverPoints(), controller);
        assertEquals(0L, result.get("failure"));
        List<String> paths = DbUtil.getPoints(stored()).stream().map(p -> ((OpcXmlDaPoint) p).getPath()).sorted().toList();
        assertEquals(List.of("Plant.Count", "Plant.Label", "Plant.Pump", "Plant.Temperature"), paths);
        assertEquals(DbUtil.getPoints(stored()).stream().map(p -> ((OpcXmlDaPoint) p).getPath() + " " + p.getName()).sorted().toList(),
                ((JSONArray) result.get("data")).stream().map(p -> ((JSONObject) p).get("path") + " " + ((JSONObject) p).get("name")).sorted().toList(),
                "the reply lists the stored items");
        // Repeating discovery finds the same four items already stored, and each one counts as a
        // failure.
        assertEquals(4L, call(new DiscoverPoints(), controller).get("failure"), "stored items count as failures");
        List<OpcXmlDaPoint> held = SoapUtil.discoverAllPoints(server.getUrl(), 0);
        // Must return without throwing against a closed port for the test to go on, and it must
        // not change the list held from the call above.
        SoapUtil.discoverAllPoints("http://127.0.0.1:" + freePort() + "/", 0);
        assertEquals(4, held.size(), "a later discovery leaves an earlier result alone");

        server.setServerState("suspended");
        try {
            // A suspended server makes DiscoverPoints throw instead of replying with a failure
            // count.
            assertThrows(IllegalArgumentException.class, () -> call(new DiscoverPoints(), controller));
        } finally {
            server.setServerState("running");
        }
    }

    @Test
    @Order(4)
    void controllerStatusReportsTheServerStatus() throws Exception {
        JSONObject result = call(new ControllerStatus(), controller);
        assertEquals("running", result.get("serverStatus"), result.toJSONString());
        assertEquals("1.0.0", result.get("productVersion"));
    }

    @Test
    @Order(5)
    void unConfigureAndConfigureDecideWhatTimeseriesReads() throws Exception {
        JSONObject payload = json("{" + controller + ",'points':[{'path':'Plant.Temperature'},{'path':'Plant.Pump'}]}");
        // Only Temperature and Pump are configured, so the timeseries read returns exactly those
        // two.
        CyvalixAgent.getControllerCommandUtils().configurePoints(payload, 1);
        JSONObject timeseries = CyvalixAgent.getOpcXmlDaUtils().getValueForCurrentInterval(stored(), System.currentTimeMillis()).toJSON();
        assertEquals(Map.of("Plant.Temperature", 21.5, "Plant.Pump", true), values(timeseries));

        // Unconfiguring with the same payload empties the configured list again.
        CyvalixAgent.getControllerCommandUtils().unConfigurePoints(payload);
        assertTrue(stored().getConfiguredPoints().isEmpty());
    }

    @Test
    @Order(6)
    void getReadsItemsAndLeavesAnItemTheServerDoesNotKnowEmpty() throws Exception {
        // Added straight to the database with a path the server does not have, so Get can name it
        // as a stored point.
        OpcXmlDaPoint gone = new OpcXmlDaPoint();
        gone.setPath("Plant.Gone");
        gone.setControllerId(stored().getId());
        DbUtil.addPoint(gone);
        JSONObject result = call(new Get(), controller + ",'points':[{'path':'Plant.Label'},{'path':'Plant.Count'},{'path':'Plant.Gone'}]");
        JSONObject data = values(result);
        assertEquals("Boiler 1", data.get("Plant.Label"), result.toJSONString());
        assertEquals(7L, data.get("Plant.Count"));
        // The unknown item stays in the reply under its key, with a null value.
        assertTrue(data.containsKey("Plant.Gone") && data.get("Plant.Gone") == null);
        // A value left on the point object must not appear when the server returns none for it.
        gone.setValue(5);
        assertNull(values(SoapUtil.readValues(List.of(gone), server.getUrl(), new JSONObject()).toJSON()).get("Plant.Gone"), "no value from before");
    }

    @Test
    @Order(7)
    void setWritesTheItemAndReportsTheServersValue() throws Exception {
        JSONObject result = call(new Set(), controller + ",'points':[{'path':'Plant.Count','value':9,'controlId':5}]");
        // The reply reads 9 back as a JSON long, while the server itself holds the Integer 9.
        assertEquals(9L, values(result).get("Plant.Count"), result.toJSONString());
        assertEquals(9, server.getValue("Plant.Count"));
        // 'maybe' is not a valid value for the boolean Pump, and the refused write leaves no value
        // in the reply.
        assertNull(values(call(new Set(), controller + ",'points':[{'path':'Plant.Pump','value':'maybe'}]")).get("Plant.Pump"), "a refused write");
    }

    @Test
    @Order(8)
    void afterARestartTheControllerIsFoundByItsUrl() throws Exception {
        // Clearing the static map empties the in-memory controllers as a restart would, and
        // onStartup must rebuild them from the stored ones.
        OpcXmlDaUtils.opcXmlDaControllersMap.clear();
        new OpcXmlDaUtils().onStartup();
        assertEquals("running", call(new ControllerStatus(), controller).get("serverStatus"));
    }
}

/*
 * Runs the Modbus jobs in this JVM against two simulated slaves with the same register image. One
 * is served over TCP on a free loopback port. The other is served over RTU through a
 * pseudo-terminal pair made by socat, with the slave on one end and the agent on the other. The
 * ordered tests share state: AddControllers stores the controllers, addPoints stores the points
 * that answer, and Get and configure read them. Set then writes them, and later tests add points
 * that cannot be read and a controller that cannot be reached.
 */
package com.cyvalix.agent.protocolutils.modbus;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.modbus.ip.ModbusTcpController;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusRtuController;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.PostPointDiscoveryExecutable;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.protocolutils.modbus.rtu.ModbusRtuUtil;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.stubs.ModbusSlaveStub;

import java.nio.file.Files;
import java.nio.file.Path;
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Modbus jobs against the stand-in slaves: TCP on 127.0.0.1, RTU on a socat pseudo-terminal
 * pair. Each slave holds coils 1,0, discrete inputs 0,1, holding registers 7 and the float 1.5
 * (two registers), and input register 42.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusJobsTest {
    /**
     * The float occupies two holding registers, high half first. 1.5f has the bits 0x3FC00000, so
     * the image is 7, 16320, 0, and register 1 reads back as 1.5.
     */
    private static final String IMAGE_HOLDING = "7," + (Float.floatToIntBits(1.5f) >>> 16) + ",0";
    /**
     * 'missing' points at register 50, outside the image, so it never answers and addPoints leaves
     * it out.
     */
    private static final String POINTS = "[{'name':'coil','registerType':1,'registerNumber':0,'modbusDataType':1},"
            + "{'name':'input','registerType':2,'registerNumber':1,'modbusDataType':1},"
            + "{'name':'holding','registerType':3,'registerNumber':0,'modbusDataType':3},"
            + "{'name':'float','registerType':3,'registerNumber':1,'modbusDataType':6},"
            + "{'name':'inputRegister','registerType':4,'registerNumber':0,'modbusDataType':3},"
            + "{'name':'missing','registerType':3,'registerNumber':50,'modbusDataType':3}]";
    /**
     * Map equality also compares boxed types, so holding must come back as an Integer and float as
     * a Float for this to match. The values hold until test 5 writes new ones.
     */
    private static final Map<String, Object> VALUES = Map.of("coil", true, "input", true, "holding", 7, "float", 1.5f, "inputRegister", 42);
    private static Process socat;
    private static String tcpController;
    private static String rtuController;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        startAgent(home, "");
        CyvalixAgent.getPropertyTable().set("setWaitTime", "0");

        int port = freePort();
        ModbusSlaveStub.startTcp(port, 1, ModbusSlaveStub.image("1,0", "0,1", IMAGE_HOLDING, "42"));
        tcpController = "{'ipAddress':'127.0.0.1','port':" + port + ",'slaveId':1}";

        // Creates the links "slave" and "agent" in the home. The slave opens one end and the
        // agent's comPort is the other.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + home.resolve("slave"), "pty,raw,echo=0,link=" + home.resolve("agent")).start();
        // Waits until the agent link exists before the RTU slave is started.
        waitFor(() -> Files.exists(home.resolve("agent")));
        ModbusSlaveStub.startRtu(home.resolve("slave").toString(), 1, ModbusSlaveStub.image("1,0", "0,1", IMAGE_HOLDING, "42"));
        rtuController = "{'slaveId':1,'name':'rtu','network':{'name':'bus','comPort':'" + home.resolve("agent")
                + "','baudRate':9600,'dataBits':8,'stopBits':1,'parity':0}}";
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // socat removes its links as it exits, before the home is deleted
        socat.destroy();
        socat.waitFor();
    }

    /** addPoints as AddPoints runs it: the utility reads each point once, then stores the ones that answered. */
    private static List<String> addPoints(int type, String controller) throws Exception {
        // The controllerType selects the utility: 4 for TCP and 5 for RTU, as used throughout this
        // class.
        CyvalixProtocolUtility utility = CyvalixSubscriptionHandler.getProtocolUtility(json("{'controllerType':" + type + "}"));
        DiscoverPointsResponse response = utility.addPoints(json("{'controller':" + controller + ",'points':" + POINTS + "}"), 1);
        // The cast needs the utility to implement PostPointDiscoveryExecutable, or it throws a
        // ClassCastException.
        response = ((PostPointDiscoveryExecutable) utility).postDiscoverPoints(response);
        // failure now counts the points the database refused
        assertEquals(0, response.getFailure());
        return response.getPoints().stream().map(p -> p.getName()).sorted().toList();
    }

    @Test
    @Order(1)
    void addControllerStoresOnlyAnsweringSlaves() throws Exception {
        // No one listens on a fresh free port, so this controller never answers and is not stored.
        String silent = "{'name':'silent','ipAddress':'127.0.0.1','port':" + freePort() + ",'slaveId':1}";
        // tcpController has a single opening brace, so replace adds the name 'tcp' just that once.
        JSONObject tcp = run(new AddControllers(), "'controllerType':4,'controllers':[" + tcpController.replace("{", "{'name':'tcp',") + "," + silent + "]");
        assertEquals(List.of("tcp"), names(tcp));

        JSONObject rtu = run(new AddControllers(), "'controllerType':5,'controllers':[" + rtuController + "]");
        assertEquals("rtu", values(rtu).get("name"), rtu.toJSONString());
    }

    @Test
    @Order(2)
    void addPointsStoresThePointsTheSlaveAnswers() throws Exception {
        // 'missing' is absent for both transports because register 50 never answers.
        List<String> expected = List.of("coil", "float", "holding", "input", "inputRegister");
        assertEquals(expected, addPoints(4, tcpController));
        assertEquals(expected, addPoints(5, rtuController));
    }

    @Test
    @Order(3)
    void getReadsEveryConfiguredPoint() throws Exception {
        for (String request : List.of("'controllerType':4,'controller':" + tcpController, "'controllerType':5,'controller':" + rtuController)) {
            JSONObject result = run(new Get(), request);
            assertEquals(VALUES, values(result), result.toJSONString());
        }
    }

    @Test
    @Order(4)
    void unConfigureAndConfigureDecideWhatTimeseriesReads() throws Exception {
        CyvalixProtocolUtility utility = CyvalixAgent.getModbusTcpUtil();
        // At this point 'tcp' is the only stored TCP controller, so index 0 is that controller.
        CyvalixController controller = utility.getControllers().get(0);
        long startTime = System.currentTimeMillis();
        JSONObject payload = json("{'controllerType':4,'controller':" + tcpController + ",'points':" + POINTS + "}");

        // Unconfiguring all of POINTS leaves nothing to read in the interval that starts at
        // startTime.
        CyvalixAgent.getControllerCommandUtils().unConfigurePoints(payload);
        assertTrue(controller.getConfiguredPointsInCurrentInterval(startTime).isEmpty());

        // Configuring the same points with interval 1 makes the time series read return VALUES
        // again.
        CyvalixAgent.getControllerCommandUtils().configurePoints(payload, 1);
        JSONObject timeseries = utility.getValueForCurrentInterval(controller, startTime).toJSON();
        assertEquals(VALUES, values(timeseries), timeseries.toJSONString());
    }

    @Test
    @Order(5)
    void setWritesRegisterAndCoilAndReportsEachState() throws Exception {
        for (String controller : List.of("'controllerType':4,'controller':" + tcpController, "'controllerType':5,'controller':" + rtuController)) {
            JSONObject result = run(new Set(), controller + ",'isV3':true,'points':["
                    + "{'name':'holding','registerType':3,'registerNumber':0,'modbusDataType':3,'value':99,'controlId':11},"
                    + "{'name':'coil','registerType':1,'registerNumber':0,'modbusDataType':1,'value':false,'controlId':12},"
                    + "{'name':'inputRegister','registerType':4,'registerNumber':0,'modbusDataType':3,'value':5,'controlId':13},"
                    + "{'name':'float','registerType':3,'registerNumber':1,'modbusDataType':6,'value':2.5,'controlId':14}]");
            JSONObject data = values(result);
            // Input registers cannot be written, so inputRegister keeps 42 while the other three
            // take their new values.
            assertEquals(List.of(99, false, 42, 2.5f), List.of(data.get("holding"), data.get("coil"), data.get("inputRegister"), data.get("float")), result.toJSONString());
            JSONObject state = (JSONObject) result.get("state");
            // 6 is success, 5 failed: input registers are read-only.
            assertEquals(List.of(6, 6, 5, 6), List.of(11L, 12L, 13L, 14L).stream().map(id -> ((JSONObject) state.get(id)).get("status")).toList(), result.toJSONString());
        }
    }

    @Test
    @Order(6)
    void failedReadsCloseTheirConnectionAndReportTheError() throws Exception {
        // The object is left open, so callers close it with "}" or with a value member.
        String missing = "{'name':'missing','registerType':3,'registerNumber':50,'modbusDataType':3";
        ModbusTcpController tcp = ModbusUtil.getModbusTcpControllerFromJson(json("{'controller':" + tcpController + "}"));
        ModbusPoint tcpMissing = ModbusUtil.getMockPointFromJson(json(missing + "}"), tcp.getId());
        tcpMissing.setInUse(true);
        DbUtil.addPoint(tcpMissing);
        // The stand-in slave serves five connections at a time: a test, a read and a read-back that
        // fail keep none.
        for (int i = 0; i < 5; i++) {
            CyvalixAgent.getModbusTcpUtil().addPoints(json("{'controller':" + tcpController + ",'points':[" + missing + "}]}"), 1);
            run(new Get(), "'controllerType':4,'controller':" + tcpController);
            run(new Set(), "'controllerType':4,'controller':" + tcpController + ",'points':[" + missing + ",'value':1}]");
        }
        assertTrue(ModbusUtil.isRunning(tcp));
        // A slave that cannot be reached is an error in the reply.
        ModbusTcpController silent = new ModbusTcpController(freePort(), "127.0.0.1");
        silent.setName("silent");
        silent.setId(DbUtil.addController(silent));
        DbUtil.addPoint(ModbusUtil.getMockPointFromJson(json(missing + "}"), silent.getId()));
        JSONObject unreachable = run(new Set(), "'controllerType':4,'controller':{'ipAddress':'127.0.0.1','port':" + silent.getPort() + ",'slaveId':1},'points':[" + missing + ",'value':1}]");
        assertTrue(unreachable.get("exception").toString().contains("No connection"), unreachable.toJSONString());

        ModbusRtuController rtu = ModbusUtil.getModbusRtuControllerFromJson(json("{'controller':" + rtuController + "}"));
        ModbusPoint rtuMissing = ModbusUtil.getMockPointFromJson(json(missing + "}"), rtu.getId());
        DbUtil.addPoint(rtuMissing);
        // A write to the missing RTU register runs before the read below, so the port must still
        // be usable afterwards.
        run(new Set(), "'controllerType':5,'controller':" + rtuController + ",'points':[" + missing + ",'value':1}]");
        CyvalixDataObject read = ((ModbusRtuUtil) CyvalixAgent.getModbusRtuUtil()).getValue(rtu, List.of(ModbusUtil.getMockPointFromJson(json("{'name':'inputRegister','registerType':4,'registerNumber':0,'modbusDataType':3}"), rtu.getId()), rtuMissing));
        // A read that mixes one answering and one missing register keeps the good value, 42, and
        // also carries an exception.
        assertEquals(json("{'inputRegister':42}"), values(parsed(read.toJSON())));
        assertNotNull(read.getException());
    }

    @Test
    @Order(7)
    void anRtuControllerIsItsSlaveOnItsOwnNetwork() throws Exception {
        // The new network bus2 uses /dev/null as its port.
        ModbusUtil.addModbusRtuNetwork(json("{'name':'bus2','comPort':'/dev/null','baudRate':9600,'dataBits':8,'stopBits':1,'parity':0}"));
        String other = "{'controller':{'slaveId':1,'name':'other','network':{'comPort':'/dev/null'}}}";
        ModbusRtuController controller = ModbusUtil.getMockModbusRtuControllerFromJSON((JSONObject) json(other).get("controller"));
        // 'other' has the same slaveId 1 as 'rtu' but sits on a different network, so it counts as
        // missing until added. Looking it up by JSON then returns the id it was stored with.
        assertTrue(DbUtil.isControllerMissing(controller));
        controller.setId(DbUtil.addController(controller));
        assertEquals(controller.getId(), ModbusUtil.getModbusRtuControllerFromJson(json(other)).getId());
    }
}

package com.cyvalix.agent.protocolutils.modbus;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.command.CommandUtil;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.PostPointDiscoveryExecutable;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.stubs.ModbusSlaveStub;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Modbus jobs against the stand-in slaves: TCP on 127.0.0.1, RTU on a socat pseudo-terminal
 * pair. Each slave holds coils 1,0, discrete inputs 0,1, holding registers 7 and the float 1.5
 * (two registers), and input register 42.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusJobsTest {
    private static final String IMAGE_HOLDING = "7," + (Float.floatToIntBits(1.5f) >>> 16) + ",0";
    private static final String POINTS = "[{'name':'coil','registerType':1,'registerNumber':0,'modbusDataType':1},"
            + "{'name':'input','registerType':2,'registerNumber':1,'modbusDataType':1},"
            + "{'name':'holding','registerType':3,'registerNumber':0,'modbusDataType':3},"
            + "{'name':'float','registerType':3,'registerNumber':1,'modbusDataType':6},"
            + "{'name':'inputRegister','registerType':4,'registerNumber':0,'modbusDataType':3},"
            + "{'name':'missing','registerType':3,'registerNumber':50,'modbusDataType':3}]";
    private static final Map<String, Object> VALUES = Map.of("coil", true, "input", true, "holding", 7, "float", 1.5f, "inputRegister", 42);
    private static Process socat;
    private static String tcpController;
    private static String rtuController;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        System.setProperty("cyvalix.home", home.toString());
        Files.writeString(home.resolve("cyvalix.properties"), "clientId=test\ntopic=t\nendpoint=ssl://127.0.0.1:1\n");
        // The agent's MQTT client needs a certificate at start; with no broker it keeps what it publishes offline.
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=test", "-keyout",
                home.resolve("cyvalix-private.key").toString(), "-out", home.resolve("cyvalix.crt").toString()).start().waitFor();
        Files.copy(home.resolve("cyvalix.crt"), home.resolve("root.crt"));
        SQLiteUtil.onStart();
        CyvalixAgent.getPropertyTable().onStart();
        CyvalixAgent.getPropertyTable().set("setWaitTime", "0");
        CyvalixSubscriptionHandler.setCyvalixCallbackUtility(new CommandUtil());

        int port = freePort();
        ModbusSlaveStub.startTcp(port, 1, ModbusSlaveStub.image("1,0", "0,1", IMAGE_HOLDING, "42"));
        tcpController = "{'ipAddress':'127.0.0.1','port':" + port + ",'slaveId':1}";

        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + home.resolve("slave"), "pty,raw,echo=0,link=" + home.resolve("agent")).start();
        while (!Files.exists(home.resolve("agent"))) {
            Thread.sleep(50);
        }
        ModbusSlaveStub.startRtu(home.resolve("slave").toString(), 1, ModbusSlaveStub.image("1,0", "0,1", IMAGE_HOLDING, "42"));
        rtuController = "{'slaveId':1,'name':'rtu','network':{'name':'bus','comPort':'" + home.resolve("agent")
                + "','baudRate':9600,'dataBits':8,'stopBits':1,'parity':0}}";
    }

    @AfterAll
    static void stop() {
        socat.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
    }

    private static JSONObject call(CyvalixCommandCallback callback, String payload) throws Exception {
        callback.setData(json(payload));
        return callback.call().toJSON();
    }

    /** addPoints as AddPoints runs it: the utility reads each point once, then stores the ones that answered. */
    private static List<String> addPoints(int type, String controller) throws Exception {
        CyvalixProtocolUtility utility = CyvalixSubscriptionHandler.getProtocolUtility(json("{'controllerType':" + type + "}"));
        DiscoverPointsResponse response = utility.addPoints(json("{'controller':" + controller + ",'points':" + POINTS + "}"), 1);
        response = ((PostPointDiscoveryExecutable) utility).postDiscoverPoints(response);
        // failure now counts the points the database refused
        assertEquals(0, response.getFailure());
        return response.getPoints().stream().map(p -> p.getName()).sorted().toList();
    }

    @Test
    @Order(1)
    void addControllerStoresOnlyAnsweringSlaves() throws Exception {
        String silent = "{'name':'silent','ipAddress':'127.0.0.1','port':" + freePort() + ",'slaveId':1}";
        JSONObject tcp = call(new AddControllers(), "{'controllerType':4,'controllers':[" + tcpController.replace("{", "{'name':'tcp',") + "," + silent + "]}");
        assertEquals(List.of("tcp"), ((JSONArray) tcp.get("data")).stream().map(c -> ((JSONObject) c).get("name")).toList());

        JSONObject rtu = call(new AddControllers(), "{'controllerType':5,'controllers':[" + rtuController + "]}");
        assertEquals("rtu", ((JSONObject) ((JSONArray) rtu.get("data")).get(0)).get("name"), rtu.toJSONString());
    }

    @Test
    @Order(2)
    void addPointsStoresThePointsTheSlaveAnswers() throws Exception {
        List<String> expected = List.of("coil", "float", "holding", "input", "inputRegister");
        assertEquals(expected, addPoints(4, tcpController));
        assertEquals(expected, addPoints(5, rtuController));
    }

    @Test
    @Order(3)
    void getReadsEveryConfiguredPoint() throws Exception {
        for (String request : List.of("{'controllerType':4,'controller':" + tcpController + "}", "{'controllerType':5,'controller':" + rtuController + "}")) {
            JSONObject result = call(new Get(), request);
            assertEquals(VALUES, ((JSONArray) result.get("data")).get(0), result.toJSONString());
        }
    }

    @Test
    @Order(4)
    void unConfigureAndConfigureDecideWhatTimeseriesReads() throws Exception {
        CyvalixProtocolUtility utility = CyvalixAgent.getModbusTcpUtil();
        CyvalixController controller = utility.getControllers().get(0);
        long startTime = System.currentTimeMillis();
        JSONObject payload = json("{'controllerType':4,'controller':" + tcpController + ",'points':" + POINTS + "}");

        CyvalixAgent.getControllerCommandUtils().unConfigurePoints(payload);
        assertTrue(controller.getConfiguredPointsInCurrentInterval(startTime).isEmpty());

        CyvalixAgent.getControllerCommandUtils().configurePoints(payload, 1);
        JSONObject timeseries = utility.getValueForCurrentInterval(controller, startTime).toJSON();
        assertEquals(VALUES, ((JSONArray) timeseries.get("data")).get(0), timeseries.toJSONString());
    }

    @Test
    @Order(5)
    void setWritesRegisterAndCoilAndReportsEachState() throws Exception {
        for (String controller : List.of("'controllerType':4,'controller':" + tcpController, "'controllerType':5,'controller':" + rtuController)) {
            JSONObject result = call(new Set(), "{" + controller + ",'isV3':true,'points':["
                    + "{'name':'holding','registerType':3,'registerNumber':0,'modbusDataType':3,'value':99,'controlId':11},"
                    + "{'name':'coil','registerType':1,'registerNumber':0,'modbusDataType':1,'value':false,'controlId':12},"
                    + "{'name':'inputRegister','registerType':4,'registerNumber':0,'modbusDataType':3,'value':5,'controlId':13}]}");
            JSONObject data = (JSONObject) ((JSONArray) result.get("data")).get(0);
            assertEquals(List.of(99, false, 42), List.of(data.get("holding"), data.get("coil"), data.get("inputRegister")), result.toJSONString());
            JSONObject state = (JSONObject) result.get("state");
            // 6 is success, 5 failed: input registers are read-only.
            assertEquals(List.of(6, 6, 5), List.of(11L, 12L, 13L).stream().map(id -> ((JSONObject) state.get(id)).get("status")).toList(), result.toJSONString());
        }
    }
}

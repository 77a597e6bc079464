package com.cyvalix.agent;

import com.cyvalix.agent.command.CommandUtil;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.cb.controller.PostCallable;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.fw.queue.MessageQueue;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.SQLiteUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the tests share: an agent home in a temporary folder, started as the agent starts, and
 * commands run and read as a subscriber reads them.
 */
public final class AgentHome {

    /** The home at dir with these settings after the client id, a topic and an endpoint where no broker runs. */
    public static void home(Path dir, String settings) throws Exception {
        // CyvalixProperties reads the home and its file once per JVM, so only the first home set
        // before that first read takes effect.
        System.setProperty("cyvalix.home", dir.toString());
        // The settings go last, and Properties keeps the last value of a repeated key, so settings
        // can override the three lines before them.
        Files.writeString(dir.resolve("cyvalix.properties"), "clientId=test\ntopic=t\nendpoint=ssl://127.0.0.1:1\n" + settings);
    }

    /** The certificate, key and CA the agent's MQTT client is built from. */
    public static void certificate(Path dir) throws Exception {
        // Needs openssl on the path. It makes a self-signed P-256 certificate with an unencrypted
        // key (-nodes), and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-subj",
                "/CN=test", "-keyout", "cyvalix-private.key", "-out", "cyvalix.crt").directory(dir.toFile()).start().waitFor());
        // The self-signed certificate serves as its own CA.
        Files.copy(dir.resolve("cyvalix.crt"), dir.resolve("root.crt"));
    }

    /** A home as the agent starts on it; with no broker, what it publishes is kept offline. */
    public static void startAgent(Path dir, String settings) throws Exception {
        home(dir, settings);
        certificate(dir);
        SQLiteUtil.onStart();
        CyvalixAgent.getPropertyTable().onStart();
        CyvalixSubscriptionHandler.setCyvalixCallbackUtility(new CommandUtil());
        MessageQueue.setMqttClient(CyvalixAgent.getMqttClient());
        MessageQueue.setOfflineDataStore(CyvalixAgent.getOfflineDataStoreUtility());
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static JSONObject json(String text) throws Exception {
        // Single quotes stand in for double quotes, so a value here cannot contain an apostrophe.
        return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
    }

    /** As a subscriber reads it. */
    public static JSONObject parsed(JSONObject message) throws Exception {
        // The text round trip turns numbers into Long, as json-simple parses them.
        return (JSONObject) new JSONParser().parse(message.toJSONString());
    }

    /** Runs a command's callback on these fields, as the subscription handler runs it, and returns its reply. */
    public static JSONObject run(CyvalixCommandCallback callback, String fields) throws Exception {
        callback.setData(json("{" + fields + "}"));
        CyvalixAgentResponse response = callback.call();
        return (callback instanceof PostCallable ? ((PostCallable) callback).postCall(response) : response).toJSON();
    }

    public static JSONObject call(CyvalixCommandCallback callback, String fields) throws Exception {
        return parsed(run(callback, fields));
    }

    public static JSONObject values(JSONObject reply) {
        return (JSONObject) ((JSONArray) reply.get("data")).get(0);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> names(JSONObject reply) {
        return ((List<JSONObject>) reply.get("data")).stream().map(item -> item.get("name")).sorted().collect(Collectors.toList());
    }

    /** The values published on the topic so far, in order. */
    public static List<JSONObject> published(String topic) {
        // The "t/" prefix comes from topic=t in home(). startsWith also takes in subtopics, and
        // each row contributes the first item of its payload's data.
        return DbUtil.getOfflineData().stream().map(row -> row.getData()).filter(row -> row.get("topic").toString().startsWith("t/" + topic))
                .map(row -> values((JSONObject) row.get("data"))).collect(Collectors.toList());
    }

    /** Waits up to a minute for the check to hold. */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        // 600 checks 100 ms apart make a minute. The last check is asserted so a timeout fails the
        // test.
        for (int i = 0; i < 600 && !check.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.call());
    }
}

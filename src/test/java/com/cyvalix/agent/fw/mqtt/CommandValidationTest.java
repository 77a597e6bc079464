/*
 * Checks command handling with JSON schema validation switched on. Commands are passed straight to
 * the subscription handler's callAction in this JVM. Since the agent has no broker, everything it
 * publishes lands in the offline store, and run reads it back from there. For one msgid, run picks
 * out the reply and the final ack.
 */
package com.cyvalix.agent.fw.mqtt;

import com.cyvalix.agent.AgentHome;
import com.cyvalix.agent.CyvalixAgent;

import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Commands run by CyvalixSubscriptionHandler with isValidateJsonSchemaEnabled on. The agent's MQTT
 * client has no broker, so what it publishes is kept offline and read back from there.
 */
class CommandValidationTest {
    /**
     * The validator's text for a command missing the controller key, as it appears in the
     * exception field.
     */
    private static final String MISSING_CONTROLLER = "org.everit.json.schema.ValidationException: #: required key [controller] not found";

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        AgentHome.startAgent(home, "isValidateJsonSchemaEnabled=true\n");
    }

    /**
     * The command's reply and its final ack.
     */
    private static List<JSONObject> run(long msgid, String fields) throws Exception {
        CyvalixSubscriptionHandler.callAction(AgentHome.json("{'agent':'test','msgid':" + msgid + "," + fields + "}"));
        // The offline store keeps growing across tests, so each call filters on its own msgid to
        // keep runs apart.
        List<JSONObject> sent = CyvalixAgent.getOfflineDataStoreUtility().get().stream().map(data -> (JSONObject) data.getData().get("data"))
                .filter(message -> Long.valueOf(msgid).equals(message.get("msgid"))).toList();
        // If no message has a publishType other than 1, an empty object stands in as the reply. A
        // message without a status counts as 0, and get() fails if no ack of 140 or more exists.
        return List.of(sent.stream().filter(message -> !Long.valueOf(1).equals(message.get("publishType"))).findFirst().orElse(new JSONObject()),
                sent.stream().filter(message -> ((Long) message.getOrDefault("status", 0L)) >= 140).findFirst().get());
    }

    @Test
    void wellFormedCommandIsServed() throws Exception {
        List<JSONObject> sent = run(1, "'command':116,'property':{'setWaitTime':'0'}");
        // The reply echoes the property back as a string inside the first entry of its data array.
        assertEquals("0", ((JSONObject) ((JSONArray) sent.get(0).get("data")).get(0)).get("setWaitTime"), sent.toString());
        assertEquals(140L, sent.get(1).get("status"));
    }

    @Test
    void commandLackingARequiredKeyIsRefusedWithTheSchemasMessage() throws Exception {
        // Get answers the refusal itself; DiscoverPoints lets it fail the command.
        assertEquals(MISSING_CONTROLLER, run(2, "'command':331,'controllerType':1").get(0).get("exception"));
        List<JSONObject> sent = run(3, "'command':251,'controllerType':7");
        // For this command, the refusal shows up as a failed final ack, status 150, carrying the
        // schema message.
        assertEquals(150L, sent.get(1).get("status"));
        assertEquals(MISSING_CONTROLLER, sent.get(1).get("exception"));
    }

    @Test
    void typeWithoutSchemaFolderIsServedAsWithValidationOff() throws Exception {
        assertEquals("Operation Not Supported", run(4, "'command':333,'controllerType':12").get(0).get("message"));
    }
}

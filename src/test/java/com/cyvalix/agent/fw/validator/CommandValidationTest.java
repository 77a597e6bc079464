package com.cyvalix.agent.fw.validator;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.command.CommandUtil;
import com.cyvalix.agent.fw.cb.agent.Property;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.sqllite.SQLiteUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Commands checked against the shipped schemas, with isValidateJsonSchemaEnabled on.
 */
class CommandValidationTest {

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        System.setProperty("cyvalix.home", home.toString());
        Files.writeString(home.resolve("cyvalix.properties"), "clientId=test\nisValidateJsonSchemaEnabled=true\n");
        SQLiteUtil.onStart();
        CyvalixAgent.getPropertyTable().onStart();
        CyvalixSubscriptionHandler.setCyvalixCallbackUtility(new CommandUtil());
    }

    private static JSONObject call(CyvalixCommandCallback callback, String payload) throws Exception {
        callback.setData((JSONObject) new JSONParser().parse(payload.replace('\'', '"')));
        return callback.call().toJSON();
    }

    @Test
    void wellFormedCommandIsServed() throws Exception {
        JSONObject reply = call(new Property(), "{'command':116,'property':{'setWaitTime':'0'}}");
        assertEquals("0", ((JSONObject) ((JSONArray) reply.get("data")).get(0)).get("setWaitTime"), reply.toJSONString());
    }

    @Test
    void commandLackingARequiredKeyIsRefusedWithTheSchemasMessage() throws Exception {
        JSONObject reply = call(new Get(), "{'command':331,'controllerType':1}");
        assertEquals("org.everit.json.schema.ValidationException: #: required key [controller] not found", reply.get("exception"));
    }

    @Test
    void typeWithoutSchemaFolderIsServedAsWithValidationOff() throws Exception {
        JSONObject reply = call(new Get(), "{'command':331,'controllerType':12}");
        assertEquals("java.lang.Exception: Controller Object Not found", reply.get("exception"));
    }
}

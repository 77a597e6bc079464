/*
 * Checks agent command and response JSON against JSON Schema files on the classpath. Each validate
 * overload builds a resource path from the command's file name in resourceMap, placed under either
 * a per-controller-type folder or the unified folder. It loads and caches the schema through
 * getFromMapOrResource, converts the json-simple object to org.json, and lets the everit schema
 * throw on a mismatch. The static cache is shared by all callers and filled on the first use of
 * each path.
 */
package com.cyvalix.agent.fw.validator;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.google.common.collect.ImmutableMap;

import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ValidatorUtils {

    private static final Logger LOGGER = LogManager.getLogger(ValidatorUtils.class.getName());


    // cache of loaded schemas keyed by resource path
    private static Map<String, Schema> pathVsNode = new HashMap<>();
    /**
     * Commands whose schema the two-argument validate reads from unified/commands, so their
     * payload need not carry a controllerType.
     */
    private static List<CyvalixCommand> controllerIndependentCommands = Arrays.asList( CyvalixCommand.PING,
                                                                                CyvalixCommand.RESTART,
                                                                                CyvalixCommand.DISCOVER_ALARM_SOURCE,
                                                                                CyvalixCommand.PROPERTY,
                                                                                CyvalixCommand.STATS,
                                                                                CyvalixCommand.THREAD_DUMP,
                                                                                CyvalixCommand.UPGRADE,
                                                                                    CyvalixCommand.UPDATE_FILE
                                                                            );

    /**
     * Gives each command its schema file name, appended after a folder. For a command absent here,
     * get returns null, which the four-argument path turns into the text "null"; the two-argument
     * validate only logs it.
     */
    private static ImmutableMap<CyvalixCommand, String> resourceMap = new ImmutableMap.Builder<CyvalixCommand, String>()
            .put(CyvalixCommand.DISCOVER_CONTROLLERS,"/discoverControllers.json")
            .put(CyvalixCommand.DISCOVER_POINTS, "/discoverPoints.json")
            .put(CyvalixCommand.CONFIGURE, "/configurePoints.json")
            .put(CyvalixCommand.ADD_CONTROLLER, "/addControllers.json")
            .put(CyvalixCommand.EDIT_CONTROLLER, "/editController.json")
            .put(CyvalixCommand.GET, "/get.json")
            .put(CyvalixCommand.SET, "/set.json")
            .put(CyvalixCommand.SUBSCRIBE, "/subscribe.json")
            .put(CyvalixCommand.UNSUBSCRIBE, "/unsubscribe.json")
            .put(CyvalixCommand.RESET, "/resetController.json")
            .put(CyvalixCommand.RESTART, "/shutdown.json")
            .put(CyvalixCommand.DEBUG, "/debug.json")
            .put(CyvalixCommand.UPGRADE, "/upgrade.json")
            .put(CyvalixCommand.THREAD_DUMP, "/threadDump.json")
            .put(CyvalixCommand.CONTROLLER_STATUS, "/controllerStatus.json")
            .put(CyvalixCommand.STATS, "/stats.json")
            .put(CyvalixCommand.UN_CONFIGURE, "/unConfigure.json")
            .put(CyvalixCommand.PROPERTY, "/property.json")
            .put(CyvalixCommand.PING, "/ping.json")
            .build();

    /**
     * Because a null type is rejected, getResourcePath always takes its per-type branch here. If
     * no schema loads, nothing is checked and the call returns; a loaded schema throws everit's
     * ValidationException on a mismatch.
     */
    public static void validate(JSONObject jsonObject, CyvalixCommand command, CyvalixControllerType type, boolean isResponse) throws IllegalArgumentException {
        if (jsonObject == null || command == null || type == null) {
            throw new IllegalArgumentException("null argument");
        }

        String resource = getResourcePath(command, type, isResponse);
        Schema schema = getFromMapOrResource(resource);
        if (schema != null) {
            // Goes through a string because everit validates org.json objects, not json-simple
            // ones.
            schema.validate(new org.json.JSONObject(jsonObject.toString()));
        }

    }

    /**
     * Example: DISCOVER_CONTROLLERS, BACNET_IP and isResponse true give
     * /schemas/bacnetIp/response/discoverControllers.json. A null type would give
     * /schemas/unified/responses/discoverControllers.json, with the direction made plural.
     */
    private static String getResourcePath(CyvalixCommand command, CyvalixControllerType type, boolean isResponse) {
        String res = "/schemas/";
        String direction = isResponse? "response": "command";
        if (type != null) {
            res = res +
                    getResourcePathForControllerType(type) +
                    "/" + direction +
                    resourceMap.get(command);
        } else {
            res = res + "unified/" + direction + "s" +
                    resourceMap.get(command);
        }

        return res;
    }

    private static Schema getFromMapOrResource(String resource) {
        Schema schema = null;
        // A cached null counts as a miss, so a path whose load failed is tried again on every
        // call.
        if (pathVsNode.containsKey(resource) && pathVsNode.get(resource) != null) {
            schema = pathVsNode.get(resource);

        } else {
            // The reader is closed after each load.
            try (InputStreamReader reader = new InputStreamReader(ValidatorUtils.class.getResourceAsStream(resource))) {

                // Parsed with json-simple, written back to a string and parsed again by org.json,
                // because SchemaLoader.load takes an org.json object.
                JSONParser parser = new JSONParser();
                JSONObject jsonObject = (JSONObject) parser.parse(reader);
                String content = jsonObject.toJSONString();
                org.json.JSONObject rawSchema = new org.json.JSONObject(content);
                schema = SchemaLoader.load(rawSchema);
            } catch (Exception ex) {
                // Any failure, including getResourceAsStream returning null for a missing file, is
                // printed here and leaves schema null.
                ex.printStackTrace();
            }
            // Stored even when null; by the check above, such an entry is loaded again next time.
            pathVsNode.put(resource, schema);
        }
        return schema;
    }

    /**
     * Chooses the folder itself: commands in controllerIndependentCommands use unified/commands,
     * and all others take the controller type from the payload. Commands with no file in
     * resourceMap are logged and pass unchecked.
     */
    public static void validate(JSONObject inboundCommandObject, CyvalixCommand command) throws Exception{
        if (inboundCommandObject == null || command == null) {
            throw new IllegalArgumentException("null argument");
        }

        if ( resourceMap.containsKey(command) ) {
            String res = "/schemas/";
            if (controllerIndependentCommands.contains(command)) {
                res += "unified/commands" + resourceMap.get(command);
            } else {
                // Needs a controllerType field that holds an integer. If the field is missing,
                // toString throws NullPointerException; if it is not a number, parseInt throws
                // NumberFormatException. Both reach the caller.
                CyvalixControllerType type = CyvalixControllerType.valueOf(Integer.parseInt(inboundCommandObject.get("controllerType").toString()));
                res += getResourcePathForControllerType(type) + "/command" + resourceMap.get(command);
            }

            Schema schema = getFromMapOrResource(res);
            // Types with no schema folder load no schema and pass, as in the four-argument validate.
            if (schema != null) {
                schema.validate(jsonObjectConvertToOrgJsonJsonObject(inboundCommandObject));
            }
        } else {
            LOGGER.info(command + " not found.");
        }

    }

    private static org.json.JSONObject jsonObjectConvertToOrgJsonJsonObject(JSONObject inboundCommandObject) {
        return new org.json.JSONObject(inboundCommandObject.toJSONString());
    }

    /**
     * Only the four listed types have a folder name; any other type gets null, which becomes the
     * text "null" in the path. The map is rebuilt on every call.
     */
    private static String getResourcePathForControllerType(CyvalixControllerType type) {
        Map<CyvalixControllerType, String> typeMap = new HashMap<>();
        typeMap.put(CyvalixControllerType.BACNET_IP, "bacnetIp");
        typeMap.put(CyvalixControllerType.MODBUS_IP, "modbusIp");
        typeMap.put(CyvalixControllerType.OPC_XML_DA, "opcXmlDa");
        typeMap.put(CyvalixControllerType.OPC_UA, "opcUa");
        return typeMap.get(type);
    }


}

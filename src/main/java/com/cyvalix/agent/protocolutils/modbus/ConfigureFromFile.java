/*
 * Reads a text file whose lines are comma-separated key=value pairs and turns each line into a
 * json-simple object via getAsProperties. One builder collects all line objects under "array", and
 * the other groups them by their controller value. A file that cannot be opened is logged and
 * gives an empty result.
 */
package com.cyvalix.agent.protocolutils.modbus;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConfigureFromFile {
    private static final Logger LOGGER = LogManager.getLogger(ConfigureFromFile.class.getName());

    /**
     * Each line becomes one object, so a blank line adds an empty object; if the file cannot be
     * opened, the returned object has no "array" key.
     */
    private static JSONObject buildCConfigureJSON(String fileLocation) {
        JSONObject object = new JSONObject();
        File file = new File(fileLocation);
        try (Scanner sc = new Scanner(file)) {
            JSONArray controllerJSONArr = new JSONArray();
            while (sc.hasNextLine()) {
                JSONObject jsonObject = getAsProperties(sc.nextLine());
                controllerJSONArr.add(jsonObject);
            }
            object.put("array", controllerJSONArr);
        } catch (IOException e) {
            LOGGER.info("Exception occurred ",e);
        }
        return object;
    }

    /**
     * Example: lines controller=A,addr=1 then controller=B,addr=2 then controller=A,addr=3 give
     * two objects, A with two points and B with one. The controller key is removed from each
     * point, output order follows HashMap iteration rather than file order, and lines with no
     * controller key are grouped under a null name.
     */
    private static List<JSONObject> buildPointConfigureJSON(String fileLocation) {
        List<JSONObject> jsonObjectList = new ArrayList<>();
        JSONArray pointsJSONArr = new JSONArray();
        File file = new File(fileLocation);
        Map<String, JSONArray> controllerMap = new HashMap<>();
        try (Scanner sc = new Scanner(file)) {
            while (sc.hasNextLine()) {
                JSONObject jsonObject = getAsProperties(sc.nextLine());
                String controllerName = (String) jsonObject.get("controller");
                if (controllerMap.containsKey(controllerName)) {
                    JSONArray points = controllerMap.get(controllerName);
                    jsonObject.remove("controller");
                    points.add(jsonObject);
                    controllerMap.replace(controllerName, points);
                } else {
                    jsonObject.remove("controller");
                    JSONArray points = new JSONArray();
                    points.add(jsonObject);
                    controllerMap.put(controllerName, points);
                }
            }
            for (String controller : controllerMap.keySet()) {
                JSONObject finalObject = new JSONObject();
                finalObject.put("name", controller);
                finalObject.put("points", controllerMap.get(controller));
                jsonObjectList.add(finalObject);
            }
        } catch (IOException e) {
            LOGGER.info("Exception occurred ",e);
        }
        return jsonObjectList;
    }

    /**
     * Each part is loaded into the same Properties, so a repeated key keeps its last value and a
     * value cannot contain a comma; spaces around '=' or ':' are skipped, so " type = holding"
     * yields type=holding, and every value is a String.
     */
    private static JSONObject getAsProperties(String line) {
        Properties properties = new Properties();
        JSONObject jsonObject = new JSONObject();
        String[] parts = line.split(",");
        try {
            for (String part : parts) {
                StringReader reader = new StringReader(part);
                properties.load(reader);
            }
            for(Object key: properties.keySet()){
                jsonObject.put(key.toString(),properties.getProperty(key.toString()));
            }
        } catch (IOException e) {
            LOGGER.info("Exception occurred ",e);
        }
        return jsonObject;
    }

}

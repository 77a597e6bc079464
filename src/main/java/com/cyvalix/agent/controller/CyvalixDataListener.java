/*
 * Declares three send methods, for data, COV messages and events, each taking a JSON object,
 * returning a String and free to throw any Exception.
 */
package com.cyvalix.agent.controller;

import org.json.simple.JSONObject;

public interface CyvalixDataListener {
    String sendData(JSONObject dataObject) throws Exception;
    String sendCOV (JSONObject dataMsg) throws Exception;
    String sendEvent (JSONObject dataMsg) throws Exception;
}

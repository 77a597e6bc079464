/*
 * Fallback handler for commands with no dedicated callback. It echoes the request data back,
 * tagged as an agent publish with a fixed "Default Callback" message.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;

import org.json.simple.JSONObject;

public class DefaultCallback extends CyvalixCommandCallback {

    @Override
    public CyvalixAgentResponse call() throws Exception {
        // There is no validation, and any exception propagates to the caller. The request object
        // is changed in place and returned.
        JSONObject response = getData();
        response.put("publishType", PublishType.AGENT.asInt());
        response.put("message", "Default Callback");
        return new CyvalixJSONAgentResponse(response);
    }
}

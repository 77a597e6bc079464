/*
 * Agent response that carries a ready-made JSON object and returns it unchanged from toJSON.
 */
package com.cyvalix.agent.fw.cb;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;

import org.json.simple.JSONObject;

public class CyvalixJSONAgentResponse extends CyvalixAgentResponse {

    private JSONObject json;

    /**
     * Leaves json null, so toJSON returns null unless a subclass overrides it.
     */
    protected CyvalixJSONAgentResponse(CyvalixControllerType controllerType) {
        super(controllerType);
    }

    /**
     * Keeps the given object by reference, so later changes to it show in toJSON.
     */
    public CyvalixJSONAgentResponse(JSONObject jsonObject)
    {
        this.json = jsonObject;
    }

    @Override
    public JSONObject toJSON() {
        return json;
    }
}

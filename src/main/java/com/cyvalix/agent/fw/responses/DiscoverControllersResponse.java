/*
 * Carries the controllers found by a discovery run, plus a port, and turns them into a publishable
 * message. toJSON puts each controller's own JSON into a "data" array and adds the CONTROLLERS
 * publish type, the current time, the controller type and the failure value taken from the parent
 * response.
 */
package com.cyvalix.agent.fw.responses;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.PublishType;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DiscoverControllersResponse extends CyvalixAgentResponse {

    private int port;
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }

    public DiscoverControllersResponse(CyvalixControllerType controllerType) {
        super(controllerType);
    }

    /**
     * Starts as an empty list, so toJSON gives an empty "data" array if setControllers is never
     * called; a null list set here makes the loop throw NullPointerException.
     */
    List<? extends CyvalixController> controllers = new ArrayList<>();

    public void setControllers(List<? extends CyvalixController> controllers) {
        this.controllers = controllers;
    }

    public List<? extends CyvalixController> getControllers() {
        return this.controllers;
    }



    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (CyvalixController controller : this.getControllers()) {
            jsonArray.add(controller.toJSON());
        }
        jsonObject.put("data", jsonArray);
        jsonObject.put("publishType", PublishType.CONTROLLERS.asInt());
        // Taken when toJSON runs, so each call stamps a new time.
        jsonObject.put("timestamp", System.currentTimeMillis());
        jsonObject.put("controllerType", this.getControllerType().asInt());
        jsonObject.put("failure", this.getFailure());
        return jsonObject;
    }
}

/*
 * Base for command handlers that run as Callable tasks returning a CyvalixAgentResponse. A caller
 * stores the command JSON and a CommandCheckPoint on the instance before running it, and call()
 * implementations read the command through getData().
 */
package com.cyvalix.agent.fw.mqtt;

import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;

import java.util.concurrent.Callable;

import org.json.simple.JSONObject;

public abstract class CyvalixCommandCallback implements Callable<CyvalixAgentResponse> {

    @Override
    public abstract CyvalixAgentResponse call() throws Exception;

    private JSONObject data;

    private CommandCheckPoint commandCheckPoint;

    public void setData(JSONObject object) {
        data = object;
    }

    /**
     * Returns a fresh shallow copy, or an empty object if nothing was set, so changing its
     * top-level keys leaves the stored command unchanged.
     */
    protected JSONObject getData() {
        JSONObject data = new JSONObject();
        if (this.data != null) {
            data.putAll(this.data);
        }
        return data;
    }

    /**
     * Empties the stored object in place. Because setData keeps the caller's reference, this also
     * empties the caller's JSONObject.
     */
    void clearData() {
        if (data != null) {
            data.clear();
        }
    }

    public CommandCheckPoint getCommandCheckPoint() {
        return commandCheckPoint;
    }

    public void setCommandCheckPoint(CommandCheckPoint commandCheckPoint) {
        this.commandCheckPoint = commandCheckPoint;
    }
}

/*
 * Builds an event message: JSON items gathered in an array are wrapped with the event type, the
 * agent-events publish type and the time of serialization.
 */
package com.cyvalix.agent.protocolutils;

import com.cyvalix.agent.events.AgentEventType;
import com.cyvalix.agent.fw.constants.PublishType;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CyvalixEventDataObject {

    private JSONArray data = new JSONArray();

    private AgentEventType eventType;

    private PublishType publishType = PublishType.AGENT_EVENTS;

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public void addData(JSONObject item){
        data.add(item);
    }

    public AgentEventType getEventType() {
        return eventType;
    }

    public void setEventType(AgentEventType eventType) {
        this.eventType = eventType;
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        object.put("publishType", publishType.asInt());
        object.put("data", data);
        // The event type must be set before toJSON is called, since its asInt is called here; the
        // time is taken at each call, not when data is added.
        object.put("event", eventType.asInt());
        object.put("time", System.currentTimeMillis());
        return object;
    }
}

/*
 * Builds event data objects for the agent's event types. getEvent gives any type with an empty
 * data array. getControllerEventFor fills a CONTROLLERS_MISSING event with the JSON of the
 * unresponsive controllers. getControllerClearEvent sends the same type with no entries.
 */
package com.cyvalix.agent.events;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.protocolutils.CyvalixEventDataObject;
import com.cyvalix.mqtt.client.CyvalixMqttException;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class EventsAPI {

    public static CyvalixEventDataObject getEvent(AgentEventType eventType) {
        CyvalixEventDataObject dataObject = new CyvalixEventDataObject();
        dataObject.setEventType(eventType);
        dataObject.setData(new JSONArray());
        return dataObject;
    }

    /**
     * Every id in the set must be a key in the map, because the looked-up controller is used
     * without a check. Ids in the map but not in the set are not reported.
     */
    public static CyvalixEventDataObject getControllerEventFor(Set<Long> unresponsiveControllersInCurrentInterval, Map<Long, CyvalixController> unresponsiveControllersMap) throws CyvalixMqttException {
        CyvalixEventDataObject dataObject = new CyvalixEventDataObject();
        dataObject.setEventType(AgentEventType.CONTROLLERS_MISSING);
        for (Long id : unresponsiveControllersInCurrentInterval) {
            JSONObject object = unresponsiveControllersMap.get(id).toJSON();
            // Only controllers whose JSON has both keys are added. The outer type is copied into
            // the nested controller object, and only that nested object goes into the event.
            // Entries missing either key are skipped without notice.
            if (object.containsKey("controllerType") && object.containsKey("controller")) { //updating controller type
                JSONObject controllerJSON = (JSONObject) object.get("controller");
                controllerJSON.put("controllerType", object.get("controllerType"));
                dataObject.addData(controllerJSON);
            }
        }
        return dataObject;
    }

    /**
     * Uses the same type as the missing-controllers event, so the receiver can only tell the two
     * apart by the empty data array.
     */
    public static CyvalixEventDataObject getControllerClearEvent() {
        CyvalixEventDataObject dataObject = new CyvalixEventDataObject();
        dataObject.setEventType(AgentEventType.CONTROLLERS_MISSING);
        dataObject.setData(new JSONArray()); //explicitly setting data to empty array for clear
        return dataObject;
    }
}

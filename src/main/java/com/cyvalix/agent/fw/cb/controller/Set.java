/*
 * Handles the set command: the protocol utility for the message writes the values, and the reply
 * is tagged as COV when it names a controller and holds an exception, data or failure entry. The
 * reply then gets per-point outcomes: a state map of statuses for messages flagged isV3, and a
 * plain list of control ids otherwise. After that, the utility's helper entries existingValuesJSON
 * and exceptionJson are removed. Exceptions during the write become a response that holds only
 * their text.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.enums.ControlActionCommandStatus;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Set extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(Set.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {

        JSONObject object = getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.SET);
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
            JSONObject result = controllerUtility.setValue(object).toJSON();
            if (!result.isEmpty() && result.containsKey("controller") && (result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure"))) {
                result.put("publishType", PublishType.COV.asInt());
            }
            // This must run before the removals below, because updateStatus reads
            // existingValuesJSON and exceptionJson from the result.
            updateStatusAndControlIds(object, result);
            result.remove("existingValuesJSON");
            result.remove("exceptionJson");
            return new CyvalixJSONAgentResponse(result);
        } catch (Exception ex) {
            LOGGER.error("Exception while executing Set command ", ex);
            CyvalixDataObject res = new CyvalixDataObject();
            res.setException(ex.toString());
            LOGGER.info(res.toJSON());
            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }

    private void updateStatusAndControlIds(JSONObject object, JSONObject result) {
        // A missing isV3 key counts as false; a non-Boolean value throws ClassCastException, which
        // call turns into an exception response.
        boolean isV3 = (boolean) object.getOrDefault("isV3", false);
        if (isV3) {
            updateStatus(object, result);
        } else {
            addControlIds(object, result);
        }
    }

    /**
     * Puts a status per control id into the result under "state".
     * All points fail when no data came back. Otherwise a point succeeds when it had no
     * value to set or when the value to set equals the current value; a recorded
     * exception for the control id is added as the message.
     */
    private void updateStatus(JSONObject object, JSONObject result) {
        try {
            JSONObject stateObject = new JSONObject();
            // Keyed by point name, holding the value requested for each point.
            JSONObject prevValues = (JSONObject) result.getOrDefault("existingValuesJSON", new JSONObject());
            Map<String, Long> nameVsControlId = getNameVsControlId(object);
            JSONArray dataArr = (JSONArray) result.get("data");
            // With no data every listed control id fails; for example, points with ids 7 and 9
            // give a state holding the FAILED status under both 7 and 9.
            if (dataArr == null || dataArr.isEmpty()) {
                for (Map.Entry<String, Long> point : nameVsControlId.entrySet()) {
                    JSONObject statusObj = new JSONObject();
                    statusObj.put("status", ControlActionCommandStatus.FAILED.getValue());
                    stateObject.put(point.getValue(), statusObj);
                }
                if (!stateObject.isEmpty()) {
                    result.put("state", stateObject);
                }
                return;
            }
            // Only the first data entry is compared, and it is looked up by point name.
            JSONObject dataObj = (JSONObject) dataArr.get(0);
            // Lookups here use the Long control id as key, so an entry stored under the string
            // form of an id is not found.
            JSONObject exception = (JSONObject) result.getOrDefault("exceptionJson", new JSONObject());
            for (Map.Entry<String, Long> point : nameVsControlId.entrySet()) {
                JSONObject statusObject = new JSONObject();
                Long controlId = point.getValue();
                Object prevValue = prevValues.get(point.getKey());
                Object currentValue = dataObj.get(point.getKey());
                LOGGER.info("Control Id: "+controlId+" InComing Value to Set: " + prevValue + " Current Value: " + currentValue);
                int status = ControlActionCommandStatus.FAILED.getValue();
                // The order of checks matters: no requested value means success even if an
                // exception exists; an exception keeps FAILED and adds the message; otherwise the
                // values compare as strings, so a requested "21.5" and a current 21.5 succeed but
                // 21 and 21.0 do not.
                if (prevValue == null) {
                    status = ControlActionCommandStatus.SUCCESS.getValue();
                } else if (exception.get(controlId) != null) {
                    statusObject.put("message", exception.get(controlId));
                } else if ((currentValue != null) && prevValue.toString().equals(currentValue.toString())) {
                    status = ControlActionCommandStatus.SUCCESS.getValue();
                }
                statusObject.put("status", status);
                stateObject.put(controlId, statusObject);
            }
            if (!stateObject.isEmpty()) {
                result.put("state", stateObject);
            }
        } catch (Exception e) {
            LOGGER.error("Exception while updating status",e);
        }
    }

    /**
     * Maps each point name to its control id. A repeated name keeps the last id, and a missing
     * points array or a point without a name throws NullPointerException, which updateStatus
     * catches.
     */
    private Map<String, Long> getNameVsControlId(JSONObject object) {
        Map<String, Long> nameVsControlId = new HashMap<>();
        JSONArray points = (JSONArray) object.get("points");
        for(Object jsonPoint: points){
            JSONObject point = (JSONObject) jsonPoint;
            String name = point.get("name").toString();
            Long controlId = (Long) point.get("controlId");
            nameVsControlId.put(name, controlId);
        }
        return nameVsControlId;
    }

    /**
     * Collects control ids in request order, keeping repeats and nulls; any failure, such as a
     * missing points array, is logged and no controlIds entry is added.
     */
    private static void addControlIds(JSONObject object, JSONObject result) {
        try {
            List<Long> controlIds = new ArrayList<>();
            JSONArray points = (JSONArray) object.get("points");
            for (Object jsonPoint : points) {
                JSONObject point = (JSONObject) jsonPoint;
                Long controlId = (Long) point.get("controlId");
                controlIds.add(controlId);
            }
            result.put("controlIds", controlIds);
        }catch (Exception e){
            LOGGER.error("Exception while setting controlIds ", e);
        }
    }
}

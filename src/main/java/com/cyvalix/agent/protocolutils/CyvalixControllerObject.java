/*
 * Collects controller records as JSON for a response, stripping identity and bookkeeping fields
 * from each. When serialized, they are paired with a failure value and an optional exception text.
 */
package com.cyvalix.agent.protocolutils;

import com.cyvalix.agent.controller.CyvalixController;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class CyvalixControllerObject {

    private static final Logger LOGGER = LogManager.getLogger(CyvalixControllerObject.class
            .getName());
    private JSONArray controllerData = new JSONArray();
    private int failure;
    private String exception;

    public JSONArray getControllerData() {
        return controllerData;
    }

    public void setControllerData(JSONArray controllerData) {
        // A null argument is ignored, so the array stays non-null and addControllerData and toJSON
        // can use it without checks.
        if (controllerData != null) { this.controllerData = controllerData; }
    }

    /**
     * Each controller's JSON loses the id, active flag and the created, modified, deleted and
     * last-data-sent times before being appended; other keys pass through unchanged.
     */
    public void addControllerData(CyvalixController controller) {
        JSONObject jsonObject = controller.toJSON();

        if (jsonObject.containsKey("deletedTime")) {
            jsonObject.remove("deletedTime");
        }
        if (jsonObject.containsKey("id")) {
            jsonObject.remove("id");
        }
        if (jsonObject.containsKey("createdTime")) {
            jsonObject.remove("createdTime");
        }
        if (jsonObject.containsKey("lastModifiedTime")) {
            jsonObject.remove("lastModifiedTime");
        }
        if (jsonObject.containsKey("lastDataSentTime")) {
            jsonObject.remove("lastDataSentTime");
        }
        if (jsonObject.containsKey("active")) {
            jsonObject.remove("active");
        }
        controllerData.add(jsonObject);
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // The exception key is written only for non-empty text, while failure (default 0) and data
        // are always present.
        if (getException() != null && !getException().isEmpty()) {
            result.put("exception", getException());
        }
        result.put("failure", getFailure());
        result.put("data", getControllerData());
        return result;
    }
}

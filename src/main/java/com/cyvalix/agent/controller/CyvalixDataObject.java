/*
 * Gathers the result of a protocol call for one controller and serializes it with toJSON. Values
 * added with addData collect in a single point map, which is placed in the data array the first
 * time getData runs on an empty array; setData can replace that array outright. A failure value,
 * exception text or JSON, existing values, an interval and a message travel alongside, and toJSON
 * writes each optional one only when it is set and non-empty.
 */
package com.cyvalix.agent.controller;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class CyvalixDataObject {
    private JSONObject controller;
    private JSONArray data = new JSONArray();
    /**
     * Package-private and held by reference in the array: once getData has put this map into the
     * array, later addData calls still show up in the output.
     */
    JSONObject pointData = new JSONObject();
    private int failure;
    private String exception;
    private JSONObject exceptionJSON;
    private JSONObject existingValuesJSON;
    private CyvalixControllerType type;

    public JSONObject getExistingValuesJSON() {
        return existingValuesJSON;
    }

    public void setExistingValuesJSON(JSONObject existingValuesJSON) {
        this.existingValuesJSON = existingValuesJSON;
    }

    public JSONObject getExceptionJSON() {
        return exceptionJSON;
    }

    public void setExceptionJSON(JSONObject exceptionJSON) {
        this.exceptionJSON = exceptionJSON;
    }

    private int interval = 0;
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String message = null;

    public CyvalixDataObject() {
    }

    /**
     * Only the type is checked; a null controller JSON is allowed and is simply left out of
     * toJSON.
     */
    public CyvalixDataObject(JSONObject controller, CyvalixControllerType type) {
        if (type == null) {
            throw new IllegalArgumentException("controller name and type cannot be null or empty");
        }
        this.controller = controller;
        this.type = type;
    }

    public CyvalixDataObject(CyvalixControllerType type) {
        if (type == null) {
            throw new IllegalArgumentException("controller name and type cannot be null or empty");
        }
        this.type = type;
    }

    public JSONObject getControllerJSON() {
        return controller;
    }

    /**
     * Changes state on read: an empty array gets the point map appended, so this never returns an
     * empty array.
     */
    public JSONArray getData() {
        if (data.isEmpty()) {
            data.add(pointData);
        }
        return data;
    }

    /**
     * A null argument is ignored and the current array is kept.
     */
    public void setData(JSONArray data) {
        if (data != null) {
            this.data = data;
        }
    }

    public void addData(String pointName, Object value) {
        pointData.put(pointName, value);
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

    /**
     * Null is ignored, so an exception text once set cannot be cleared through this setter.
     */
    public void setException(String exception) {
        if (exception != null) {
            this.exception = exception;
        }
    }

    /**
     * For example, new CyvalixDataObject(BACNET_IP) followed by addData("temp", 21.5) yields
     * controllerType 1, failure 0 and data [{"temp":21.5}]; interval appears only when above 0,
     * and the exception JSON goes under the key exceptionJson.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (controller != null) {
            result.put("controller", getControllerJSON());
        }
        if (type != null) {
            result.put("controllerType", type.asInt());
        }
        if (getException() != null && !getException().isEmpty()) {
            result.put("exception", getException());
        }
        if (interval > 0) {
            result.put("interval", getInterval());
        }
        result.put("failure", getFailure());
        result.put("data", getData());
        if (getExistingValuesJSON() != null && !getExistingValuesJSON().isEmpty()) {
            result.put("existingValuesJSON", getExistingValuesJSON());
        }
        if (getExceptionJSON() != null && !getExceptionJSON().isEmpty()) {
            result.put("exceptionJson", getExceptionJSON());
        }
        if ((getMessage() != null) && (getMessage().length() > 0)) {
            result.put("message", getMessage());
        }

        return result;
    }
}

/*
 * Describes one data point on a controller: name, description and unit, data type, threshold
 * settings, subscription and usage flags, and the controller and control ids it is tied to. Three
 * separate slots hold the value, a compared value and a present value, each as a plain Object. The
 * data type is stored as a CyvalixDataType but can be set and read either as the enum or as its
 * numeric code. Subclasses must supply getIdentifier and can override toJSON, which toString
 * relies on.
 */
package com.cyvalix.agent.controller;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class CyvalixPoint {
    private long id;

    @JsonInclude
    private String name;  //NO i18n

    @JsonInclude
    private String description;  //NO i18n

    @JsonInclude
    private CyvalixDataType dataType;

    @JsonInclude
    private int operator;

    @JsonInclude
    private double threshold;

    /**
     * Starts as an empty object, so getThresholdJSON returns non-null until a setter replaces it.
     */
    @JsonInclude
    private JSONObject thresholdJSON = new JSONObject();

    @JsonInclude
    private boolean subscribed;
    @JsonInclude
    private long subscribedTime;
    @JsonInclude
    private boolean writable;
    @JsonInclude
    private boolean inUse;

    @JsonInclude
    private Object value;
    @JsonInclude
    private Object comparedValue;
    @JsonInclude
    private Object presentValue;
    @JsonInclude
    private int unit;

    @JsonInclude
    private long controllerId;

    @JsonInclude
    private long controlId;

    @JsonInclude
    private  long createdTime;

    @JsonInclude
    private int interval;

    @JsonInclude
    private String setPointException;

    @JsonInclude
    private String pointUnit; //No I18n

    public String getPointUnit() {
        return pointUnit;
    }

    public void setPointUnit(String pointUnit) {
        this.pointUnit = pointUnit;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public CyvalixPoint() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSetPointException() {
        return setPointException;
    }

    public void setSetPointException(String setPointException) {
        this.setPointException = setPointException;
    }

    public long getControlId() {
        return controlId;
    }

    public void setControlId(long controlId) {
        this.controlId = controlId;
    }


    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getControllerId() {
        return controllerId;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public JSONObject getThresholdJSON() {
        return thresholdJSON;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setThresholdJSON(JSONObject thresholdJSON) {
        this.thresholdJSON = thresholdJSON;
    }

    /**
     * Parses JSON text; on a parse error the stack trace is printed and the previous threshold
     * object stays. Text that parses to a non-object, such as "[1]", throws ClassCastException
     * from the cast.
     */
    public void setThresholdJSON(String thresholdStr) {
        JSONParser parser=new JSONParser();
        try {
            this.thresholdJSON = (JSONObject) parser.parse(thresholdStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }


    /**
     * Looks the code up in CyvalixDataType; an unknown code such as 5 stores null, after which
     * getDataType returns 0 and getDataTypeAsEnum returns null.
     */
    public void setDataType(int dataType) {

        this.dataType = CyvalixDataType.valueOf(dataType);
    }

    public void setDataType(CyvalixDataType dataType) {

        this.dataType = dataType;
    }

    /**
     * Gives the stored enum, which is null when no type or an unknown code was set.
     */
    public CyvalixDataType getDataTypeAsEnum() {
        return dataType;
    }

    /**
     * Returns 0 for an unset type, the same code as MISC, so the two cannot be told apart from
     * this result.
     */
    public int getDataType() {
        if (dataType != null) {
            return dataType.asInt();
        }
        return 0;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void setComparedValue(Object value) {
        this.comparedValue = value;
    }

    public Object getComparedValue() {
        return comparedValue;
    }

    public void setPresentValue(Object value) {
        this.presentValue = value;
    }

    public Object getPresentValue() {
        return presentValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Values of 11 or more are dropped and the previous operator kept; for example,
     * setOperator(12) on a new point leaves it at 0. Lower values, including negatives, are stored
     * as given.
     */
    public void setOperator(int operatorValue) {
        if (operatorValue < 11) {
            this.operator = operatorValue;
        }
    }

    public int getOperator() {
        return operator;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public long getSubscribedTime() {
        return subscribedTime;
    }

    public void setSubscribedTime(long subscribedTime) {
        this.subscribedTime = subscribedTime;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns an empty object here, so unless a subclass overrides it, toString prints "{}".
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject;
    }

    public String toString() {
        return toJSON().toJSONString();
    }

    /**
     * Each subclass defines the identifier string for its points.
     */
    public abstract String getIdentifier();
}

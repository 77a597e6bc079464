/*
 * Holds the shared settings and bookkeeping of one device connection: name, protocol type, network
 * address and port, write and active flags, data interval and free-form protocol properties.
 * Subclasses supply the JSON form, the point lists and the identifier string, so callers reach
 * points only through those abstract methods. The timestamps and the available-point count start
 * at -1 and keep that value until a setter runs. Fields marked with Jackson's JsonInclude are the
 * ones tagged for serialization; id, the timestamps and the count carry no such tag.
 */
package com.cyvalix.agent.controller;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;

import org.json.simple.JSONObject;

public abstract class CyvalixController {
    private long id;

    @JsonInclude
    private String name;

    @JsonInclude
    private CyvalixControllerType type;

    @JsonInclude
    private String ipAddress;

    @JsonInclude
    private int portNumber;

    @JsonInclude
    private boolean writable;

    @JsonInclude
    private boolean active;

    @JsonInclude
    private int dataInterval;

    /**
     * Typed as Object, so any protocol-specific structure can be stored here; callers must cast it
     * themselves when reading it back.
     */
    @JsonInclude
    private Object controllerProps;

    public Object getControllerProps() {
        return controllerProps;
    }

    public void setControllerProps(Object controllerProps) {
        this.controllerProps = controllerProps;
    }

    public long getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(long deletedTime) {
        this.deletedTime = deletedTime;
    }

    private long createdTime  = -1;
    private long lastModifiedTime = -1;
    private long lastDataSentTime = -1;

    // available points count
    private int availablePoints = -1;
    private JSONObject identifier;
    private long deletedTime = -1;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }


    /**
     * Protected, so only subclasses and code in this package can set the enum directly; other
     * callers go through the int overload below.
     */
    protected void setType(CyvalixControllerType protocol) {
        this.type = protocol;
    }

    /**
     * Resolves a numeric code through CyvalixControllerType.valueOf(int): 4 gives MODBUS_IP, while
     * a code with no matching constant, such as 99, leaves the type null.
     */
    public void setType(int type) {
        this.type = CyvalixControllerType.valueOf(type);
    }

    public CyvalixControllerType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * This pair and getAvailablePoints/setAvailablePoints read and write the same field, so either
     * pair sees the other's updates.
     */
    public int getAvailablePointsCount() {
        return availablePoints;
    }

    public void setAvailablePointsCount(int availablePoints) {
        this.availablePoints = availablePoints;
    }

    public long getLastDataSentTime() {
        return lastDataSentTime;
    }

    public void setLastDataSentTime(long lastDataSentTime) {
        this.lastDataSentTime = lastDataSentTime;
    }

    public int getAvailablePoints() {
        return availablePoints;
    }

    public void setAvailablePoints(int availablePoints) {
        this.availablePoints = availablePoints;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDataInterval() {
        return dataInterval;
    }

    public void setDataInterval(int dataInterval) {
        this.dataInterval = dataInterval;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public String toString() {
        return "{name: "+ getName() + ", address: }";
    }

    public abstract JSONObject toJSON();

    /**
     * Each subclass decides which of its points belong to the given interval value; any failure is
     * passed up as a checked Exception.
     */
    public abstract Collection<? extends CyvalixPoint> getConfiguredPointsInCurrentInterval(long currentInterval) throws Exception;

    public abstract Collection<? extends CyvalixPoint> getConfiguredPoints() throws Exception;

    public abstract String getIdentifier();
}

/*
 * Defines the operations a protocol driver must implement: startup and shutdown hooks, controller
 * listing and discovery, reading, writing and subscribing to points, and adding, editing,
 * resetting and checking controllers. Reads, writes and subscriptions come back as
 * CyvalixDataObject, discovery as response objects, and controller management calls as JSON.
 */
package com.cyvalix.agent.controller;

import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;

import java.util.List;

import org.json.simple.JSONObject;

public interface CyvalixProtocolUtility {

    public void onStartup() throws Exception;
    public void onShutDown() throws Exception;

    public List<? extends CyvalixController> getControllers() throws Exception;
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long currentIntervalTime) throws Exception;
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject msg) throws Exception;
    public CyvalixDataObject setValue(JSONObject msg) throws Exception;
    public CyvalixDataObject subscribePoints(JSONObject msg) throws Exception;
    public CyvalixDataObject unSubscribePoints(JSONObject msg) throws Exception;

    /**
     * Also receives a CommandCheckPoint alongside the request JSON; every method in this interface
     * may throw any Exception.
     */
    public DiscoverPointsResponse discoverPoints(JSONObject msg, CommandCheckPoint checkPoint) throws Exception;
    public DiscoverControllersResponse discoverControllers(JSONObject msg) throws Exception;
    public JSONObject addControllers(JSONObject msg) throws Exception;
    public JSONObject getStatus(JSONObject msg) throws Exception;
    public JSONObject editController(JSONObject msg) throws Exception;
    public JSONObject resetController(JSONObject msg) throws Exception;
    /**
     * Adds points to the controller with the given interval.
     */
    public DiscoverPointsResponse addPoints(JSONObject msg, int interval) throws Exception;
}

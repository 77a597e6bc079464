/*
 * Answers the protocol utility contract with fixed results and holds no state. The startup and
 * shutdown hooks do nothing, every method that returns an object returns null, and isRunning
 * returns false. Because nothing is stored, calls can arrive in any order, and each caller gets
 * null back where it would read values, discovery results, controller lists or status.
 */
package com.cyvalix.agent.protocolutils.bacnet.mstp;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;

import java.util.List;

import org.json.simple.JSONObject;

public class BacnetMstpUtil implements CyvalixProtocolUtility {
	
	@Override
	public void onStartup() {
	}
	@Override
	public void onShutDown() {
	}
	@Override
	public CyvalixDataObject getValueForCurrentInterval(CyvalixController cyvalixController, long startTime) throws Exception {
		return null;
	}
	@Override
	public CyvalixDataObject getValueForConfiguredPoints(JSONObject payload) {
		return null;
	}
	@Override
	public CyvalixDataObject setValue(JSONObject payload) {
		return null;
	}
	
	/**
	 * Overload that takes an already built controller and point list instead of a JSON payload; it
	 * ignores both and returns null, like the payload form.
	 */
	public CyvalixDataObject setValue(CyvalixController cyvalixController, List<CyvalixPoint> points) {
		return null;
	}
	
	@Override
	public CyvalixDataObject subscribePoints(JSONObject payload) {
		return null;
	}
	@Override
	public CyvalixDataObject unSubscribePoints(JSONObject payload) {
		return null;
	}
	@Override
	public DiscoverPointsResponse discoverPoints(JSONObject payload, CommandCheckPoint checkPoint) {
		return null;
	}
	@Override
	public DiscoverControllersResponse discoverControllers(JSONObject payload) {
		return null;
	}
	@Override
	public JSONObject addControllers(JSONObject payload) {
		return null;
	}
	@Override
	public List<CyvalixController> getControllers() {
		return null;
	}
	/**
	 * Reports false for every controller argument, null included, since no connection state is
	 * kept.
	 */
	public boolean isRunning(CyvalixController cyvalixController) {
		return false;
	}
	@Override
	public JSONObject getStatus(JSONObject payload) {
		return null;
	}
	public CyvalixController getController(JSONObject record) {
		return null;
	}
	public CyvalixPoint getPoint(JSONObject record, long controllerId) {
		return null;
	}
	@Override
	public JSONObject editController(JSONObject controller) {
		return null;
	}
	@Override
	public JSONObject resetController(JSONObject controller) {
		return null;
	}
	@Override
	public DiscoverPointsResponse addPoints(JSONObject payload, int interval) throws Exception {
		return null;
	}

}

/*
 * Handles the point discovery command in two steps. call validates the incoming JSON, picks the
 * protocol utility for it and asks that utility to discover points, passing this callback's
 * checkpoint. postCall then gives the resulting response to the utility for the response's
 * controller type when that utility supports extra point discovery work. Neither step catches
 * exceptions, so failures reach the caller.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DiscoverPoints extends CyvalixCommandCallback implements PostCallable {

    private static final Logger LOGGER = LogManager.getLogger(DiscoverPoints.class.getName());
    @Override
    public CyvalixAgentResponse call() throws Exception {

        JSONObject object = getData();
        CommandCheckPoint checkPoint = getCommandCheckPoint();

        CyvalixSubscriptionHandler.validate(object, CyvalixCommand.DISCOVER_POINTS);
        CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
        return controllerUtility.discoverPoints(object, checkPoint);

    }

    @Override
    public CyvalixAgentResponse postCall(CyvalixAgentResponse agentResponse) throws Exception {
        CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(agentResponse.getControllerType());
        if (controllerUtility instanceof PostPointDiscoveryExecutable) {
            // The cast needs the response to be a DiscoverPointsResponse; any other response type
            // throws ClassCastException here.
            return ((PostPointDiscoveryExecutable) controllerUtility).postDiscoverPoints((DiscoverPointsResponse) agentResponse);
        }
        return agentResponse;
    }
}

/*
 * Handles the add-points command in two stages. call validates the request, adds the points
 * through the protocol utility chosen for it with an optional polling interval, then has the agent
 * reschedule its time series. postCall then lets that protocol run its own follow-up on the
 * response. Neither method catches exceptions, so failures propagate to the caller.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AddPoints extends CyvalixCommandCallback implements PostCallable{
    private static final Logger LOGGER = LogManager.getLogger(AddPoints.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();

        CyvalixSubscriptionHandler.validate(object, CyvalixCommand.ADD_POINTS);

        CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);

        // Without an interval key, 0 is passed on; a non-numeric value throws
        // NumberFormatException out of call.
        int interval = 0;

        if(object.containsKey("interval")){
            interval = Integer.parseInt(object.get("interval").toString());
        }

        DiscoverPointsResponse response = controllerUtility.addPoints(object,interval);

        AgentCommandUtil agentUtility = CyvalixSubscriptionHandler.getAgentCommandUtil();
        // Rescheduling comes after addPoints, so the schedule is rebuilt from the updated point
        // set.
        agentUtility.rescheduleTimeSeries();

        return response;
    }

    @Override
    public CyvalixAgentResponse postCall(CyvalixAgentResponse agentResponse) throws Exception {
        // Here the utility is looked up from the controller type stored in the response, not from
        // the request.
        CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(agentResponse.getControllerType());

        if(controllerUtility instanceof PostPointDiscoveryExecutable){
            // The cast assumes the response passed in is the DiscoverPointsResponse built by call;
            // for protocols without the follow-up interface, the response comes back unchanged.
            return ((PostPointDiscoveryExecutable)controllerUtility).postDiscoverPoints((DiscoverPointsResponse) agentResponse);
        }

        return agentResponse;
    }
}

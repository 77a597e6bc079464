/*
 * Handles controller discovery in two stages. call validates the request and returns whatever
 * response the protocol utility chosen for it builds from discoverControllers. postCall looks the
 * utility up again by the response's controller type and, when that utility offers a
 * post-discovery step, hands the response to it. Neither method catches exceptions.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DiscoverControllers extends CyvalixCommandCallback implements PostCallable {
    private static final Logger LOGGER = LogManager.getLogger(DiscoverControllers.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();

        CyvalixSubscriptionHandler.validate(object, CyvalixCommand.DISCOVER_CONTROLLERS);

        CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);

        // The protocol utility builds the response itself, so its concrete type is whatever
        // discoverControllers returns.
        return controllerUtility.discoverControllers(object);
    }

    @Override
    public CyvalixAgentResponse postCall(CyvalixAgentResponse agentResponse) throws Exception {
        CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(agentResponse.getControllerType());

        if(controllerUtility instanceof PostControllerDiscoveryExecutable){
            // The cast assumes the response passed in is the DiscoverControllersResponse from
            // call; other protocols get the response back unchanged.
            return ((PostControllerDiscoveryExecutable)controllerUtility).postDiscoverControllers((DiscoverControllersResponse) agentResponse);
        }

        return agentResponse;
    }
}

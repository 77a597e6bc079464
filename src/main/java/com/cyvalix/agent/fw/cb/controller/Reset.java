/*
 * Validates the reset command, looks up the protocol utility for the message, runs the reset and
 * wraps its JSON reply as a response. A reply with an exception, data or failure entry is marked
 * with the CONTROLLERS publish type. Any exception is caught, logged at info level and returned as
 * a response that holds only its text, so call does not throw.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Resets the given controller through the protocol utility of its controller type.
 */
public class Reset extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(Reset.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {

        JSONObject object = getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.RESET);
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
            JSONObject result = controllerUtility.resetController(object);
            // An empty reply, or one without any of the three keys, goes out without a publish
            // type.
            if (result.size() > 0) {
                if (result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")) {
                    result.put("publishType", PublishType.CONTROLLERS.asInt());
                }
            }
            return new CyvalixJSONAgentResponse(result);
        } catch (Exception ex) {
            CyvalixDataObject res = new CyvalixDataObject();
            res.setException(ex.toString());
            LOGGER.info(res.toJSON());
            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

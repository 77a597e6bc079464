/*
 * Handles the edit controller command. It validates the message, lets the protocol utility for it
 * apply the edit, marks a reply that holds an exception, data or failure entry with the
 * CONTROLLERS publish type, and wraps the reply as a JSON response. Any exception, including a
 * failed validation, is turned into a response that carries only its text, so call does not throw
 * it.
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

public class EditController extends CyvalixCommandCallback {


    private static final Logger LOGGER = LogManager.getLogger(EditController.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {

        JSONObject object = getData();
        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.EDIT_CONTROLLER);
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
            JSONObject result = controllerUtility.editController(object);
            // An empty reply, or one with none of the three keys, is returned without a publish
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

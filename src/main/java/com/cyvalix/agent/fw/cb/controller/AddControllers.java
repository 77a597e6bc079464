/*
 * Handles the add-controller command. After validation it asks the protocol utility chosen for the
 * request to add the controllers and returns that utility's JSON result. Results that carry an
 * exception, data or failure key are tagged with the controllers publish type. Any exception is
 * printed, logged with its stack trace, and answered with a response that holds only the exception
 * text.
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

public class AddControllers extends CyvalixCommandCallback {
    private static final Logger LOGGER = LogManager.getLogger(AddControllers.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.ADD_CONTROLLER);

            // The utility is chosen from the request content, so the same callback serves every
            // protocol the handler can resolve.
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);

            JSONObject result = controllerUtility.addControllers(object);

            if(result.size() > 0){
                // An empty result, or one with none of these three keys, is returned without a
                // publishType.
                if(result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")) {
                    result.put("publishType", PublishType.CONTROLLERS.asInt());
                }
            }

            return new CyvalixJSONAgentResponse(result);
        } catch (Exception ex) {
            CyvalixDataObject res = new CyvalixDataObject();

            ex.printStackTrace();
            LOGGER.error("Exception while adding controller", ex);

            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

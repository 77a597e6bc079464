/*
 * Handles the get command by reading the values of configured points through the protocol utility
 * chosen from the message, then wrapping the result as a JSON response. Exceptions, such as a
 * failed validation, become a response that holds only the exception text, which is logged at info
 * level.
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

public class Get extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(Get.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {

        JSONObject object = getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.GET);
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
            JSONObject result = controllerUtility.getValueForConfiguredPoints(object).toJSON();
            if (result.size() > 0) {
                // A result is tagged as COV only when it names a controller and has an exception,
                // data or failure entry; other results go out unchanged.
                if (result.containsKey("controller")) {
                    if (result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")) {
                        result.put("publishType", PublishType.COV.asInt());
                        // A timestamp already set by the utility is kept; only a missing one is
                        // filled with the current time.
                        if(!result.containsKey("timestamp")){
                            result.put("timestamp", System.currentTimeMillis());
                        }
                    }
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

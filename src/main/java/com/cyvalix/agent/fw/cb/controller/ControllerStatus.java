/*
 * Answers the controller-status command. After validation, the protocol utility chosen for the
 * request produces the status JSON, which is tagged with the controllers publish type when it
 * carries an exception, data or failure key. Any exception, including a failed validation, is
 * logged at info level and returned as a response that holds only the exception text.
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

public class ControllerStatus extends CyvalixCommandCallback{
    private static final Logger LOGGER = LogManager.getLogger(ControllerStatus.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();

        try{
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.CONTROLLER_STATUS);

            // The utility is chosen from the request content, so the protocol decides how status
            // is read.
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);

            JSONObject result = controllerUtility.getStatus(object);

            if(result.size() > 0){
                // An empty result, or one with none of these keys, is returned without a
                // publishType.
                if(result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")) {
                    result.put("publishType", PublishType.CONTROLLERS.asInt());
                }
            }

            return new CyvalixJSONAgentResponse(result);
        } catch(Exception ex){
            // No stack trace is logged here; only the exception text reaches the log and the
            // reply.
            CyvalixDataObject res = new CyvalixDataObject();
            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

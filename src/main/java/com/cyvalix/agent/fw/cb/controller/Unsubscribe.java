/*
 * Handles the unsubscribe command: the protocol utility chosen from the message unsubscribes the
 * points, and a reply that names a controller with an exception, data or failure entry is tagged
 * ACK. The request's msgid is echoed in the reply. Exceptions become a response that holds only
 * their text, logged at info level.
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

public class Unsubscribe extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(Unsubscribe.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception{

        JSONObject object = getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.UNSUBSCRIBE);
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
            JSONObject result = controllerUtility.unSubscribePoints(object).toJSON();
            // An empty reply, or one without a controller key, is returned untagged.
            if(result.size()>0){
                if(result.containsKey("controller")){
                    if(result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")){
                        result.put("publishType", PublishType.ACK.asInt());
                    }
                }
            }
            // msgid is copied whatever it holds; when the request has none, the reply gets a null
            // msgid entry rather than an exception response.
            result.put("msgid", object.get("msgid"));
            return new CyvalixJSONAgentResponse(result);
        } catch (Exception ex) {
            CyvalixDataObject res = new CyvalixDataObject();
            res.setException(ex.toString());
            LOGGER.info(res.toJSON());
            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

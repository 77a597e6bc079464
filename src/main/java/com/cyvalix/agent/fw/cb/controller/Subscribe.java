/*
 * Handles the subscribe command: the protocol utility chosen from the message subscribes the
 * points, and a reply that names a controller with an exception, data or failure entry is tagged
 * ACK. The incoming msgid is copied into the reply so the reply can be matched to its request.
 * Exceptions become a response that holds only their text.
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

public class Subscribe extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(Subscribe.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception{

        JSONObject object = getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.SUBSCRIBE);
            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(object);
            JSONObject result = controllerUtility.subscribePoints(object).toJSON();
            if(result.size()>0){
                if(result.containsKey("controller")){
                    if(result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")){
                        result.put("publishType", PublishType.ACK.asInt());
                    }
                }
            }
            // A missing or null msgid throws inside the try, so the subscription has already been
            // made but the reply is replaced by an exception response and its result is lost.
            if (object.containsKey("msgid") && object.get("msgid") != null) {
                result.put("msgid", object.get("msgid"));
            } else {
                throw new Exception (" msgId missing from incoming message ->" +object);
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

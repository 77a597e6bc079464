/*
 * Handles the unconfigure command through the controller command utility rather than a protocol
 * utility, then has the agent command utility reschedule its time series. The reply is tagged ACK
 * when it names a controller and holds an exception, data or failure entry. It also carries the
 * incoming msgid and the UN_CONFIGURE command code. Exceptions become a response that holds only
 * their text.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.ControllerCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class UnConfigure extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(UnConfigure.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception{

        JSONObject object = getData();

        try {
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.UN_CONFIGURE);
            ControllerCommandUtil controllerCommandUtil = CyvalixSubscriptionHandler.getControllerCommandUtil();
            JSONObject result = controllerCommandUtil.unConfigurePoints(object);
            AgentCommandUtil agentUtility = CyvalixSubscriptionHandler.getAgentCommandUtil();
            // Rescheduling runs right after unconfiguring and before the reply is examined, so it
            // happens even when the reply reports a failure.
            agentUtility.rescheduleTimeSeries();
            if(result.size()>0){
                if(result.containsKey("controller")){
                    if(result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")){
                        result.put("publishType", PublishType.ACK.asInt());
                    }
                }
            }
            // Without a msgid the exception is caught below and the reply is replaced, though the
            // points were already unconfigured and rescheduling already done.
            if (object.containsKey("msgid") && object.get("msgid") != null) {
                result.put("msgid", object.get("msgid"));
                result.put("command", CyvalixCommand.UN_CONFIGURE.asInt());
            } else {
                throw new Exception ("msgId missing from incoming message ->" +object);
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

/*
 * Handles point configuration. It reads an optional interval, has ControllerCommandUtil configure
 * the points described by the request, reschedules the time series only when something was
 * configured, and returns the result with the interval and the request's msgid added. Errors are
 * printed, logged with their stack trace, and answered with a response that holds only the
 * exception text.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.ControllerCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Configure extends CyvalixCommandCallback {
    private static final Logger LOGGER = LogManager.getLogger(Configure.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();
        try {
            // The interval defaults to 0, and a non-numeric value throws NumberFormatException
            // into the catch block.
            int interval = 0;
            if(object.containsKey("interval")){
                interval = Integer.parseInt(object.get("interval").toString());
            }

            ControllerCommandUtil controllerCommandUtil = CyvalixSubscriptionHandler.getControllerCommandUtil();

            JSONObject result = controllerCommandUtil.configurePoints(object, interval);

            // The result is expected to hold a data array; if the key is missing, data is null and
            // isEmpty throws, and the catch below turns that into an exception response.
            JSONArray data = (JSONArray) result.get("data");

            // An empty data array means no point changed, so the schedule is left as it is.
            if(!data.isEmpty()) {
                AgentCommandUtil agentUtility = CyvalixSubscriptionHandler.getAgentCommandUtil();
                agentUtility.rescheduleTimeSeries();
            }

            // The interval is echoed back, and it is 0 when the request had none.
            result.put("interval",interval);

            if(result.size() > 0){
                // The ack publish type needs both a controller key and one of exception, data or
                // failure; a result without controller is returned untagged.
                if(result.containsKey("controller")) {
                    if (result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")) {
                        result.put("publishType", PublishType.ACK.asInt());
                    }
                }
            }

            // msgid is copied so the reply can be matched to its request; if the request had none,
            // null is stored.
            result.put("msgid",object.get("msgid"));
            return new CyvalixJSONAgentResponse(result);

        } catch (Exception ex) {
            CyvalixDataObject res = new CyvalixDataObject();

            ex.printStackTrace();
            LOGGER.error("Exception while configuring points ", ex);

            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

/*
 * Handles configuring all points. It reads an optional interval, runs
 * ControllerCommandUtil.configureAllPoints on the request, reschedules the agent's time series,
 * tags the result for acknowledgement, and echoes the request's msgid. Errors are printed, logged
 * with their stack trace, and answered with a response that holds only the exception text.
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
import org.json.simple.JSONObject;

public class ConfigureAllPoints extends CyvalixCommandCallback {
    private static final Logger LOGGER = LogManager.getLogger(ConfigureAllPoints.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();
        try {
            int interval = 0;
            if(object.containsKey("interval")){
                // The interval defaults to 0 when absent; a non-numeric value ends in the catch
                // block.
                interval = Integer.parseInt(object.get("interval").toString());
            }

            ControllerCommandUtil controllerCommandUtil = CyvalixSubscriptionHandler.getControllerCommandUtil();

            JSONObject result = controllerCommandUtil.configureAllPoints(object, interval);

            AgentCommandUtil agentUtility = CyvalixSubscriptionHandler.getAgentCommandUtil();
            // Unlike Configure, the schedule is rebuilt every time, even when the result reports
            // that nothing was configured.
            agentUtility.rescheduleTimeSeries();

            if(result.size() > 0){
                // Unlike Configure, no controller key is needed; any of exception, data or failure
                // is enough for the ack publish type.
                if(result.containsKey("exception") || result.containsKey("data") || result.containsKey("failure")) {
                    result.put("publishType", PublishType.ACK.asInt());
                }
            }

            // If the request had no msgid, null is stored.
            result.put("msgid",object.get("msgid"));
            return new CyvalixJSONAgentResponse(result);

        } catch (Exception ex) {
            CyvalixDataObject res = new CyvalixDataObject();

            ex.printStackTrace();
            LOGGER.error("Exception while configure points for controllers", ex);

            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

/*
 * Handles the update-file command by validating the request and passing the whole data object to
 * the shared AgentCommandUtil, whose JSON result becomes the response. Any exception, whether from
 * validation or from the update itself, is logged at info level and returned as a response that
 * carries only the exception text, so it does not propagate to the caller.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class UpdateFile extends CyvalixCommandCallback {
    private static final Logger LOGGER = LogManager.getLogger(UpdateFile.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject jsonObject = this.getData();
        try{
            CyvalixSubscriptionHandler.validate(jsonObject, CyvalixCommand.UPDATE_FILE);

            AgentCommandUtil agentUtility = CyvalixSubscriptionHandler.getAgentCommandUtil();

            return new CyvalixJSONAgentResponse(agentUtility.updateFile(jsonObject));
        } catch(Exception ex){
            CyvalixDataObject res = new CyvalixDataObject();

            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }
}

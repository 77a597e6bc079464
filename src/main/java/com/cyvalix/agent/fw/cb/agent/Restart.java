/*
 * Handles RESTART by validating the request and returning it marked with the DISCONNECTED status,
 * the agent publish type and the RESTART command code. This method takes no restart action itself;
 * it only builds the reply.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.constants.Status;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class Restart extends CyvalixCommandCallback
{
	private static final Logger LOGGER = LogManager.getLogger(Restart.class.getName());
	
	@Override
	public CyvalixAgentResponse call() throws Exception {
		JSONObject response = getData();
		try 
		{
			// When validation throws, none of the three fields below are added, and the reply
			// comes from the catch block.
			CyvalixSubscriptionHandler.validate(response, CyvalixCommand.RESTART);
			response.put("publishType", PublishType.AGENT.asInt());
			// Reports DISCONNECTED in the reply itself, before any restart happens.
			response.put("status", Status.DISCONNECTED.asInt());
			response.put("command", CyvalixCommand.RESTART.asInt());
			return new CyvalixJSONAgentResponse(response);
		}
		catch (Exception ex) 
		{
			// Replaces the request with a new object that holds only the exception string. It is
			// logged at info level.
			CyvalixDataObject res = new CyvalixDataObject();
			res.setException(ex.toString());
			LOGGER.info(res.toJSON());
			return new CyvalixJSONAgentResponse(res.toJSON());
		} 
	}
}

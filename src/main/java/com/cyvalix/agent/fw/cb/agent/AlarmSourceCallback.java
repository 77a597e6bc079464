/*
 * Handles the DISCOVER_ALARM_SOURCE command by validating the request and returning it with a
 * not-implemented message. Any failure is turned into a response that holds only the exception
 * text.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AlarmSourceCallback extends CyvalixCommandCallback
{
	private static final Logger LOGGER = LogManager.getLogger(AlarmSourceCallback.class.getName());
	
	@Override
	public CyvalixAgentResponse call() throws Exception 
	{
		// The request object itself is changed and sent back, so all the fields the caller sent
		// appear in the reply.
		JSONObject response = getData();
		try 
		{
			CyvalixSubscriptionHandler.validate(response, CyvalixCommand.DISCOVER_ALARM_SOURCE);
			response.put("publishType", PublishType.ALARM_SOURCE.asInt());
			response.put("command", CyvalixCommand.DISCOVER_ALARM_SOURCE.asInt());
			// Set on every successful path, so a valid request still receives an "Exception" field
			// that says the command is not implemented.
			response.put("Exception", "This command is not implemented");
			return new CyvalixJSONAgentResponse(response);
		}
		catch (Exception ex) 
		{
			// Starts a fresh data object, so the request fields are dropped and only the exception
			// string is returned. It is logged at info level.
			CyvalixDataObject res = new CyvalixDataObject();
			res.setException(ex.toString());
			LOGGER.info(res.toJSON());
			return new CyvalixJSONAgentResponse(res.toJSON());
		}
	}
}

/*
 * Answers PING after validation by returning the request data with a connection-active status, the
 * agent publish type and the PING command code. Validation errors become a response that holds
 * only the exception text.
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

public class PingCallback extends CyvalixCommandCallback
{
	private static final Logger LOGGER = LogManager.getLogger(PingCallback.class.getName());
	
	@Override
	public CyvalixAgentResponse call() throws Exception
	{
		JSONObject response = getData();
		try 
		{
			// A validation failure jumps to the catch block before any field is added, so the
			// reply then carries no command or publish type.
			CyvalixSubscriptionHandler.validate(response, CyvalixCommand.PING);
	     	// The "message" field carries the numeric status code, not text.
	     	response.put("message", Status.CONNECTION_ACTIVE.asInt());
			response.put("publishType", PublishType.AGENT.asInt());
			response.put("command", CyvalixCommand.PING.asInt());
			return new CyvalixJSONAgentResponse(response);
		}
		catch (Exception ex) 
		{
			// The reply is built from a new object, so the request fields are dropped. Only the
			// exception string is returned, and it is logged at info level.
			CyvalixDataObject res = new CyvalixDataObject();
			res.setException(ex.toString());
			LOGGER.info(res.toJSON());
			return new CyvalixJSONAgentResponse(res.toJSON());
		}
	}
}

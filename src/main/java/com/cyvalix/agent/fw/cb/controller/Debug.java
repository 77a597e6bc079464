/*
 * Passes the command data as it stands to DebuggerHandler.processDebugData and wraps its result as
 * a JSON response; there is no catch, so exceptions propagate to the caller.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.debugger.DebuggerHandler;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;

import org.json.simple.JSONObject;

public class Debug extends CyvalixCommandCallback {

	@Override
	public CyvalixAgentResponse call() throws Exception {
		JSONObject object = this.getData();

		return new CyvalixJSONAgentResponse(DebuggerHandler.processDebugData(object));
	}
}

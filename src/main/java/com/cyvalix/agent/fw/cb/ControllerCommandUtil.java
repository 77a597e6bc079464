package com.cyvalix.agent.fw.cb;

import org.json.simple.JSONObject;

public interface ControllerCommandUtil
{
	/**
	 * Takes the raw command payload plus an instance id for point configuration.
	 */
	JSONObject configurePoints(JSONObject data, int instanceId) throws Exception;
	JSONObject unConfigurePoints(JSONObject data) throws Exception;
	JSONObject configureAllPoints(JSONObject data, int instanceId) throws Exception;
}

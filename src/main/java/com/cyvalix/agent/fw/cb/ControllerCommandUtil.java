package com.cyvalix.agent.fw.cb;

import org.json.simple.JSONObject;

public interface ControllerCommandUtil
{
	/**
	 * Takes the raw command payload plus the interval for point configuration.
	 */
	JSONObject configurePoints(JSONObject data, int interval) throws Exception;
	JSONObject unConfigurePoints(JSONObject data) throws Exception;
	JSONObject configureAllPoints(JSONObject data, int interval) throws Exception;
}

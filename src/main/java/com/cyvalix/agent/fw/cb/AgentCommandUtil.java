/*
 * Contract for agent-level command actions: updating a file from JSON data, and changing or
 * re-applying the time-series schedule.
 */
package com.cyvalix.agent.fw.cb;

import org.json.simple.JSONObject;

public interface AgentCommandUtil {

	JSONObject updateFile(JSONObject data);

	void setAgentIntervalAndRescheduleTimeSeries(long interval) throws Exception;

	void rescheduleTimeSeries() throws Exception;
}

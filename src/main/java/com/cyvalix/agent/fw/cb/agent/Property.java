/*
 * Handles PROPERTY by writing each entry of the request's "property" object to the property table.
 * When an entry is "interval", it also reschedules the agent's time series. The reply lists all
 * stored properties, not just the changed ones. Errors inside the try block become a response that
 * holds only the exception text.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.fw.propertyTable.PropertyTableUtil;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Property extends CyvalixCommandCallback
{
	private static final Logger LOGGER = LogManager.getLogger(Property.class.getName());
	
	@Override
	public CyvalixAgentResponse call() throws Exception 
	{
		// This call sits outside the try block, so a failure here is thrown to the caller instead
		// of being turned into an error response.
		PropertyTableUtil propertyTableUtil = CyvalixSubscriptionHandler.getPropertyTableUtility();
		JSONObject object = getData();
		try {
			CyvalixSubscriptionHandler.validate(object, CyvalixCommand.PROPERTY);
			// If "property" is missing or is not a JSON object, the loop fails, and the catch
			// block returns an exception response.
			JSONObject properties = (JSONObject) object.get("property");
			for (Object key : properties.keySet()) {
				// Each value is stored as a string before its key is checked. A failing entry
				// therefore leaves the entries handled earlier already saved.
				String value = properties.get(key).toString();
				propertyTableUtil.set(key.toString(), value);

				switch (key.toString()) {
					case "interval":
						AgentCommandUtil agentUtility = CyvalixSubscriptionHandler.getAgentCommandUtil();
						// The value must be an integer string. For "abc", parseInt throws after
						// "abc" has already been stored, and the reply is an exception response.
						agentUtility.setAgentIntervalAndRescheduleTimeSeries(Integer.parseInt(value));
						break;
				}
			}

			// Reads the whole table back, so the reply holds every property in one JSON object
			// inside a one-element array.
			Map<String, String> props = propertyTableUtil.getAllProperties();
			JSONObject jsonObject= new JSONObject();
			props.forEach((k,v)-> jsonObject.put(k,v));
			JSONArray jsonArray = new JSONArray();
			jsonArray.add(jsonObject);
			CyvalixDataObject cyvalixDataObject = new CyvalixDataObject();
			cyvalixDataObject.setData(jsonArray);
			return new CyvalixJSONAgentResponse(cyvalixDataObject.toJSON());
		} catch (Exception ex) {
			CyvalixDataObject res = new CyvalixDataObject();
			res.setException(ex.toString());
			LOGGER.info(res.toJSON());
			return new CyvalixJSONAgentResponse(res.toJSON());
		}
	}
}

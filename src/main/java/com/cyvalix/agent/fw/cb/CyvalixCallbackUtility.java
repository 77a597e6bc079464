/*
 * Contract for the services that command callbacks need. It picks a protocol utility from request
 * data or from a controller type, gives access to the property table and to the agent and
 * controller command utilities, and validates a request for a given command.
 */
package com.cyvalix.agent.fw.cb;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.propertyTable.PropertyTableUtil;

import org.json.simple.JSONObject;

public interface CyvalixCallbackUtility {

    CyvalixProtocolUtility getProtocolUtility(JSONObject data) throws Exception;

    CyvalixProtocolUtility getProtocolUtility(CyvalixControllerType controllerType) throws Exception;

    PropertyTableUtil getPropertyTableUtility() throws Exception;

    /**
     * Signals that a request is invalid for the command by throwing. It returns nothing on
     * success.
     */
    void validate(JSONObject data, CyvalixCommand command) throws Exception;

    AgentCommandUtil getAgentCommandUtility() throws Exception;

    ControllerCommandUtil getControllerCommandUtility() throws Exception;
}

/*
 * Holds no fields; every call resolves its answer afresh. The JSON variant reads and parses the
 * controller type field, and the enum variant takes the enum's int. Both then go through one
 * private switch that returns the helper from a static getter. Missing keys and unmapped codes
 * both surface as FieldMissingException, while malformed numbers surface as runtime exceptions
 * from parsing.
 */
package com.cyvalix.agent.command;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.constants.AgentConstants;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.ControllerCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixCallbackUtility;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.propertyTable.PropertyTableUtil;
import com.cyvalix.agent.fw.validator.ValidatorUtils;

import org.json.simple.JSONObject;

/**
 * Picks the protocol helper for a message from the numeric controller type and hands other lookups
 * to shared accessors on CyvalixAgent.
 */
public class CommandUtil implements CyvalixCallbackUtility {

    @Override
    public CyvalixProtocolUtility getProtocolUtility(JSONObject object) throws Exception {
        if (object != null && object.containsKey(AgentConstants.CONTROLLER_TYPE)) {
            Object value = object.get(AgentConstants.CONTROLLER_TYPE);
            // The value is turned into a string and trimmed before parsing, so a Long 4 or the
            // string " 4 " both give 4. A Double such as 4.0 throws NumberFormatException, and a
            // number beyond int range throws ArithmeticException from toIntExact.
            int controllerType = Math.toIntExact(Long.parseLong(value.toString().trim()));
            return getCyvalixProtocolUtility(controllerType);
        }
        // Reached only when the object is null or lacks the key. A key that is present but maps to
        // null fails earlier, on toString.
        throw new FieldMissingException("json doesn't  contain key " + AgentConstants.CONTROLLER_TYPE +
                " or object is nul->" + object);
    }

    @Override
    public CyvalixProtocolUtility getProtocolUtility(CyvalixControllerType cyvalixControllerType) throws Exception {
        // Uses the same switch, so an enum whose asInt result has no case below gets the same
        // FieldMissingException.
        return getCyvalixProtocolUtility(cyvalixControllerType.asInt());
    }

    private static CyvalixProtocolUtility getCyvalixProtocolUtility(int controllerType) throws FieldMissingException {
        CyvalixProtocolUtility controllerUtility;
        // Only codes 1, 2, 4, 5, 6, 7, 12 and 13 have cases. Any other int, including 0, 3 and 8
        // to 11, reaches the default and throws.
        switch (controllerType) {
            case 1:
                controllerUtility = CyvalixAgent.getBacnetIpUtil();
                break;
            case 2:
                controllerUtility = CyvalixAgent.getBacnetMstpUtil();
                break;
            case 4:
                controllerUtility = CyvalixAgent.getModbusTcpUtil();
                break;
            case 5:
                controllerUtility = CyvalixAgent.getModbusRtuUtil();
                break;
            case 6:
                controllerUtility = CyvalixAgent.getOpcXmlDaUtils();
                break;
            case 7:
                controllerUtility = CyvalixAgent.getOpcUaUtils();
                break;
            case 12:
                controllerUtility = CyvalixAgent.getSystemControllerUtils();
                break;
            case 13:
                controllerUtility = CyvalixAgent.getRdmUtils();
                break;
            default:
                throw new FieldMissingException("given type is not supported by the agent, ");
        }
        return controllerUtility;
    }

    @Override
    public AgentCommandUtil getAgentCommandUtility() throws Exception {
        return CyvalixAgent.getAgentCommandUtils();
    }

    @Override
    public ControllerCommandUtil getControllerCommandUtility() throws Exception {
        return CyvalixAgent.getControllerCommandUtils();
    }

    @Override
    public PropertyTableUtil getPropertyTableUtility() throws Exception {
        return CyvalixAgent.getPropertyTable();
    }

    @Override
    public void validate(JSONObject message, CyvalixCommand command) throws Exception {
        // Delegates directly; whatever the validator throws reaches the caller unchanged.
        ValidatorUtils.validate(message, command);
    }
}

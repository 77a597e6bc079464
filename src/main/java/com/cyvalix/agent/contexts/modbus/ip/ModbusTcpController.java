/*
 * Describes a Modbus TCP controller reached at an IP address and port, with a slave id. Port
 * defaults to the agent's Modbus TCP constant and slave id to 1. The two-argument constructor also
 * marks the controller active. The table map and the outward map carry id, address, port and slave
 * id, the first keyed by column objects and the second by column name strings. Rows are matched on
 * address, port and slave id together. The static validator checks incoming controller JSON for
 * those three keys before a controller is built from it.
 */
package com.cyvalix.agent.contexts.modbus.ip;

import com.cyvalix.agent.constants.AgentConstants;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.ModbusTcpControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ModbusTcpController extends CyvalixJavaController {
    private static final Logger LOGGER = LogManager.getLogger(ModbusTcpController.class.getName());
    /**
     * Until it is set, the port takes the default from AgentConstants and the slave id below
     * starts at 1.
     */
    private int port = AgentConstants.DEFAULT_MODBUS_TCP_PORT;
    private int slaveId = 1;

    public int getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(int slaveId) {
        this.slaveId = slaveId;
    }

    /**
     * Leaves the address unset, the port and slave id at their defaults, and the active flag
     * untouched.
     */
    public ModbusTcpController() {
    }

    /**
     * Only this constructor sets active to true; the slave id keeps its default of 1.
     */
    public ModbusTcpController(int port, String ip) {
        setIpAddress(ip);
        setPort(port);
        setActive(true);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public InsertQueryBuilder getChildInsertBuilder() {
        try {
            // Any exception raised while building the insert is logged at info level and null is
            // returned instead.
            return new InsertQueryBuilder()
                    .table(ModbusTcpControllerTable.getTable())
                    .insertValues(getChildControllerTableJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return null;
    }

    @Override
    public JSONObject getChildControllerTableJSON() {
        JSONObject object = new JSONObject();
        // Port and slave id are read from the fields here, while getChildJSON reads them through
        // the getters.
        object.put(ModbusTcpControllerTable.ID, getId());
        object.put(ModbusTcpControllerTable.IP_ADDRESS, getIpAddress());
        object.put(ModbusTcpControllerTable.PORT, port);
        object.put(ModbusTcpControllerTable.SLAVE_ID, slaveId);
        return object;
    }

    @Override
    public JSONObject getChildJSON() {
        JSONObject object = new JSONObject();
        object.put(ModbusTcpControllerTable.ID.getColumn(), getId());
        object.put(ModbusTcpControllerTable.IP_ADDRESS.getColumn(), getIpAddress());
        object.put(ModbusTcpControllerTable.PORT.getColumn(), getPort());
        object.put(ModbusTcpControllerTable.SLAVE_ID.getColumn(), getSlaveId());
        return object;
    }

    @Override
    public List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<>();
        // Address, port and slave id must all be equal for a row to match.
        conditions.add(new Condition(ModbusTcpControllerTable.IP_ADDRESS, Operator.EQUALS, getIpAddress()));
        conditions.add(new Condition(ModbusTcpControllerTable.PORT, Operator.EQUALS, getPort()));
        conditions.add(new Condition(ModbusTcpControllerTable.SLAVE_ID, Operator.EQUALS, getSlaveId()));
        return conditions;
    }

    @Override
    public CyvalixControllerType getType() {
        return CyvalixControllerType.MODBUS_IP;
    }

    @Override
    public String getIdentifier() {
        // Gives the address, a colon, then the port, for example port 502 ends it with ":502"; the
        // slave id is not part of it.
        return getIpAddress() + ":" + getPort();
    }

    @Override
    public int getAvailablePointsCount() {
        // Reports zero available points.
        return 0;
    }

    public static void validateControllerJSON(JSONObject map) throws Exception {
        // Throws unless containsValueCheck accepts each of "ipAddress", "port" and "slaveId", and
        // puts the whole map in the message.
        if (!(containsValueCheck("ipAddress", map)
                && containsValueCheck("port", map)
                && containsValueCheck("slaveId", map))) {
            throw new Exception("ControllerJSON of type Modbus TCP must have keys ipAddress,port,slaveId  and json is ->" + map);
        }
    }
}

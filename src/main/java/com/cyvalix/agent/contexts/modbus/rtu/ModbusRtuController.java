/*
 * Describes a Modbus RTU controller: a slave id on a serial ModbusNetwork. The network object
 * supplies the network id for the table map and the conditions, a nested JSON for getChildJSON and
 * a com port for the identifier. The network must be set before these methods are called, since
 * each of them reads getNetwork() without a null check. The two-argument constructor sets network
 * and slave id and marks the controller active. The static validator requires only a slaveId key.
 */
package com.cyvalix.agent.contexts.modbus.rtu;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.ModbusRtuControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ModbusRtuController extends CyvalixJavaController {
    private static final Logger LOGGER = LogManager.getLogger(ModbusRtuController.class.getName());
    private int slaveId;
    /**
     * The methods in this file read the network id from this object, not from the networkId field
     * below.
     */
    private ModbusNetwork network;
    /**
     * Only read and written through its getter and setter; no other method in this class uses it.
     */
    private long networkId;

    public long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(long networkId) {
        this.networkId = networkId;
    }

    public ModbusNetwork getNetwork() {
        return network;
    }

    public void setNetwork(ModbusNetwork network) {
        this.network = network;
    }

    /**
     * Leaves the network null and the slave id at 0, so the network must be set before any JSON,
     * condition or identifier call.
     */
    public ModbusRtuController() {
    }

    @Override
    public CyvalixControllerType getType() {
        return CyvalixControllerType.MODBUS_RTU;
    }

    public ModbusRtuController(int slaveId, ModbusNetwork network) {
        setNetwork(network);
        setSlaveId(slaveId);
        setActive(true);
    }

    public int getSlaveId() {
        return slaveId;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public ModbusRtuController setSlaveId(int slaveId) {
        this.slaveId = slaveId;
        return this;
    }

    @Override
    public InsertQueryBuilder getChildInsertBuilder() {
        try {
            // Any exception raised while building the insert is logged at info level and null is
            // returned instead.
            return new InsertQueryBuilder()
                    .table(ModbusRtuControllerTable.getTable())
                    .insertValues(getChildControllerTableJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return null;
    }

    @Override
    public JSONObject getChildControllerTableJSON() {
        JSONObject object = new JSONObject();
        object.put(ModbusRtuControllerTable.ID, getId());
        object.put(ModbusRtuControllerTable.SLAVE_ID, getSlaveId());
        // Reads the id from the network object; with no network set, this throws a
        // NullPointerException.
        object.put(ModbusRtuControllerTable.NETWORK_ID, getNetwork().getId());
        return object;
    }

    @Override
    public JSONObject getChildJSON() {
        JSONObject object = new JSONObject();
        object.put(ModbusRtuControllerTable.ID.getColumn(), getId());
        object.put(ModbusRtuControllerTable.SLAVE_ID.getColumn(), getSlaveId());
        // Nests the whole network's JSON under the literal key "network" instead of storing its
        // id.
        object.put("network", getNetwork().toJSON());
        return object;
    }

    @Override
    public List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<>();
        // The slave id and its network's id together select the row, as they are unique together.
        conditions.add(new Condition(ModbusRtuControllerTable.SLAVE_ID, Operator.EQUALS, getSlaveId()));
        conditions.add(new Condition(ModbusRtuControllerTable.NETWORK_ID, Operator.EQUALS, getNetwork().getId()));
        return conditions;
    }

    @Override
    public String getIdentifier() {
        // Gives the slave id, a colon, then the network's com port, for example slave 5 gives "5:"
        // followed by that port.
        return getSlaveId() + ":" + getNetwork().getComPort();
    }

    @Override
    public int getAvailablePointsCount() {
        // Reports zero available points.
        return 0;
    }

    public static void validateControllerJSON(JSONObject map) throws Exception {
        // Only slaveId is checked; no network keys are required here.
        if (!containsValueCheck("slaveId", map)) {
            throw new Exception("ControllerJSON of type Modbus RTU must have keys slaveId and json is ->" + map);
        }
    }
}

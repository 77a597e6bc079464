/*
 * Turns controller descriptions received as JSON into controllers or controller ids stored in the
 * local database. getControllerFromJSON unwraps the nested controller object and dispatches on the
 * controller type. For most types the lookup validates the JSON, builds equality conditions from
 * its fields, asks DbUtil for matching controllers and returns the first, throwing when none
 * matches. The id lookups instead query the controller table directly through SelectQueryBuilder
 * and SQLiteUtil. They either join it with the BACnet table to resolve each JSON entry, or filter
 * it by type to list every id of that type.
 */
package com.cyvalix.agent.util;

import com.cyvalix.agent.contexts.bacnet.ip.BacnetIpController;
import com.cyvalix.agent.contexts.modbus.ip.ModbusTcpController;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusRtuController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.protocolutils.modbus.CyvalixSerialPortWrapper;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.sqllite.SelectQueryBuilder;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.ModbusRtuControllerTable;
import com.cyvalix.agent.tables.ModbusTcpControllerTable;
import com.cyvalix.agent.tables.OpcUaControllerTable;
import com.cyvalix.agent.tables.OpcXmlDaControllerTable;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ControllersUtils extends Utils {

    private static final Logger LOGGER = LogManager.getLogger(ControllersUtils.class.getName());

    public static CyvalixJavaController getControllerFromJSON(JSONObject incomingObj, CyvalixControllerType type) throws Exception {
        // A missing or null controller key skips the switch and ends in the generic exception
        // below. Otherwise the argument is replaced by the inner object, so every lookup reads its
        // fields from there.
        if (containsKeyAndNotNull(incomingObj, "controller")) {
            incomingObj = (JSONObject) incomingObj.get("controller");
            switch (type) {
                case BACNET_IP:
                    return getBacnetController(incomingObj);
                case OPC_UA:
                    return getOpcUAController(incomingObj);
                case MODBUS_IP:
                    return getModbusIpController(incomingObj);
                case MODBUS_RTU:
                    return getModbusRtuController(incomingObj);
                // The system controller is not looked up from the JSON, and the JSON content is
                // ignored.
                case SYSTEM:
                    return getSystemController();
                case OPC_XML_DA:
                    // These two types are not validated first and are matched on one field each:
                    // the URL for OPC XML DA, and for RDM the name column of the common controller
                    // table.
                    return getController(type, new Condition(OpcXmlDaControllerTable.URL, Operator.EQUALS, incomingObj.get("url")));
                case RDM:
                    return getController(type, new Condition(ControllerTable.NAME, Operator.EQUALS, incomingObj.get("name")));
                default:
                    throw new IllegalArgumentException("Controller of " + type + " not supported yet!");
            }
        }
        throw new Exception("Controller Object Not found");
    }

    /**
     * The first stored controller of the type that meets the condition; none is an error.
     */
    private static CyvalixJavaController getController(CyvalixControllerType type, Condition condition) throws Exception {
        // When several rows match, which one comes first depends on the order in which DbUtil
        // returns them.
        List<CyvalixJavaController> controllers = DbUtil.getControllers(type, Collections.singletonList(condition));
        if (!controllers.isEmpty()) {
            return controllers.get(0);
        }
        throw new Exception(type + " Controller not found in DB");
    }

    private static CyvalixJavaController getSystemController() throws Exception {
        return DbUtil.getControllers(CyvalixControllerType.SYSTEM).get(0);
    }

    /**
     * Only BACnet/IP is supported, and any other type code throws after conversion. Ids come back
     * in the array's order, and an empty array gives an empty list. One unmatched entry fails the
     * whole call with FieldMissingException instead of returning a partial list.
     */
    public static List<Long> getControllerIds(int controllerType, JSONArray controllers) throws Exception {
        CyvalixControllerType cyvalixControllerType = CyvalixControllerType.valueOf(controllerType);
        List<Long> ids = new ArrayList<>();
        if (cyvalixControllerType == CyvalixControllerType.BACNET_IP) {
            for (Object obj : controllers) {
                // Each element must be a JSON object; anything else fails the cast.
                JSONObject controller = (JSONObject) obj;
                ids.add(getBacnetControllerId(controller));
            }
            return ids;
        }
        throw new Exception("Not supported" + cyvalixControllerType);
    }

    /**
     * Selects ControllerTable.ID from the controller table where the type column equals the code;
     * for example, a code with three stored controllers yields their three ids.
     */
    public static List<Long> getControllerIds(int controllerType) {
        List<Long> controllerIds = new ArrayList<>();
        try {
            Set<CyvalixColumn> columns = Collections.singleton(ControllerTable.ID);
            SelectQueryBuilder builder = new SelectQueryBuilder().table(ControllerTable.getTable())
                    .fields(columns).andWhere(ControllerTable.CONTROLLER_TYPE, Operator.EQUALS, controllerType);
            List<Map<String, Object>> result = SQLiteUtil.executeSelect(builder);
            // The list is replaced only after the whole stream completes, so any failure in the
            // query or the conversion is logged and leaves the result empty rather than partial.
            controllerIds = result.stream().map(controller -> SQLiteUtil.getLongValue(controller.get("id"))).collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error("Exception while fetching controller ids",e);
        }
        return  controllerIds;
    }

    /**
     * Matches the same three fields as getBacnetController, but fetches only the id through a join
     * instead of loading the controller.
     */
    private static Long getBacnetControllerId(JSONObject controller) throws Exception {
        List<Condition> conditions = new ArrayList<>();
        conditions.add(new Condition(BacNetIpControllerTable.INSTANCE_NUMBER, Operator.EQUALS, controller.get("instanceNumber")));
        conditions.add(new Condition(BacNetIpControllerTable.IP_ADDRESS, Operator.EQUALS, controller.get("ipAddress")));
        conditions.add(new Condition(BacNetIpControllerTable.NETWORK_NUMBER, Operator.EQUALS, controller.get("networkNumber")));
        return getControllerId(controller, BacNetIpControllerTable.getTable(), conditions, BacNetIpControllerTable.ID);
    }

    /**
     * The inner join on ControllerTable.ID equal to innerJoinColumn keeps only controllers that
     * also have a row in innerJoinTable, and the conditions filter those rows. Only the first
     * row's id is used, and when no row matches a FieldMissingException names the JSON that
     * failed.
     */
    private static Long getControllerId(JSONObject controller, CyvalixTable innerJoinTable, List<Condition> conditions, CyvalixColumn innerJoinColumn) throws Exception {
        Set<CyvalixColumn> columns = Collections.singleton(ControllerTable.ID);
        SelectQueryBuilder builder = new SelectQueryBuilder().table(ControllerTable.getTable()).fields(columns)
                .innerJoin(innerJoinTable, ControllerTable.ID, innerJoinColumn).andWhere(conditions);
        List<Map<String, Object>> result = SQLiteUtil.executeSelect(builder);
        return result.stream().findFirst().map(controllerMap -> SQLiteUtil.getLongValue(controllerMap.get("id")))
                .orElseThrow(() -> new FieldMissingException("Controller not found with the following fields: " + controller));
    }

    /**
     * The JSON is validated before querying. The lookup matches on slave id and, when the JSON
     * names a network, on that stored network's id; a network not stored matches no controller.
     */
    public static ModbusRtuController getModbusRtuController(JSONObject incomingObj) throws Exception {
        ModbusRtuController.validateControllerJSON(incomingObj);
        List<Condition> conditions = new ArrayList<>();
        // Values are taken from the JSON as parsed, with no conversion before the comparison.
        conditions.add(new Condition(ModbusRtuControllerTable.SLAVE_ID, Operator.EQUALS, incomingObj.get("slaveId")));
        if (incomingObj.get("network") != null) {
            // The network entry must be a JSON object, and String.valueOf turns an absent comPort
            // into the text "null", which is then looked up like any port name.
            CyvalixSerialPortWrapper wrapper = DbUtil.getSerialPortWrapper(String.valueOf(((JSONObject) incomingObj.get("network")).get("comPort")));
            conditions.add(new Condition(ModbusRtuControllerTable.NETWORK_ID, Operator.EQUALS, wrapper == null ? null : wrapper.getNetwork().getId()));
        }
        List<CyvalixJavaController> modbusRtuControllers = DbUtil.getControllers(CyvalixControllerType.MODBUS_RTU, conditions);
        if (!modbusRtuControllers.isEmpty()) {
            return (ModbusRtuController) modbusRtuControllers.get(0);
        }
        throw new Exception("Modbus RTU Controller not found in DB");
    }

    /**
     * Validation runs before any query. A match needs the same IP address, port and slave id, so
     * two slaves behind one address and port are distinct controllers.
     */
    public static ModbusTcpController getModbusIpController(JSONObject incomingObj) throws Exception {
        ModbusTcpController.validateControllerJSON(incomingObj);
        List<Condition> conditions = new ArrayList<>();
        conditions.add(new Condition(ModbusTcpControllerTable.IP_ADDRESS, Operator.EQUALS, incomingObj.get("ipAddress")));
        conditions.add(new Condition(ModbusTcpControllerTable.PORT, Operator.EQUALS, incomingObj.get("port")));
        conditions.add(new Condition(ModbusTcpControllerTable.SLAVE_ID, Operator.EQUALS, incomingObj.get("slaveId")));
        List<CyvalixJavaController> modbusTcpControllers = DbUtil.getControllers(CyvalixControllerType.MODBUS_IP, conditions);
        if (!modbusTcpControllers.isEmpty()) {
            return (ModbusTcpController) modbusTcpControllers.get(0);
        }
        throw new Exception("ModbusTcp Controller not found in DB");
    }

    private static OpcUaController getOpcUAController(JSONObject incomingObj) throws Exception {
        OpcUaController.validateControllerJSON(incomingObj);
        List<Condition> conditions = new ArrayList<>();
        // Security mode and policy are part of the match, so one endpoint URL stored with
        // different security settings resolves to different controllers.
        conditions.add(new Condition(OpcUaControllerTable.SECURITY_MODE, Operator.EQUALS,
                incomingObj.get("securityMode")));
        conditions.add(new Condition(OpcUaControllerTable.SECURITY_POLICY, Operator.EQUALS, incomingObj.get("securityPolicy")));
        conditions.add(new Condition(OpcUaControllerTable.URL, Operator.EQUALS,
                incomingObj.get("url")));

        List<CyvalixJavaController> opcUaControllers = DbUtil.getControllers(CyvalixControllerType.OPC_UA, conditions);

        if (!opcUaControllers.isEmpty()) {
            return (OpcUaController) opcUaControllers.get(0);
        }
        throw new Exception("OPC UA Controller not found in DB");
    }

    private static BacnetIpController getBacnetController(JSONObject incomingObj) throws Exception {
        // A BACnet controller is identified by instance number, IP address and network number
        // together, and all three must equal the stored values.
        BacnetIpController.validateControllerJSON(incomingObj);
        List<Condition> conditions = new ArrayList<>();
        conditions.add(new Condition(BacNetIpControllerTable.INSTANCE_NUMBER, Operator.EQUALS,
                incomingObj.get("instanceNumber")));
        conditions.add(new Condition(BacNetIpControllerTable.IP_ADDRESS, Operator.EQUALS, incomingObj.get("ipAddress")));
        conditions.add(new Condition(BacNetIpControllerTable.NETWORK_NUMBER, Operator.EQUALS,
                incomingObj.get("networkNumber")));

        List<CyvalixJavaController> bacnetIpControllers = DbUtil.getControllers(CyvalixControllerType.BACNET_IP, conditions);

        if (!bacnetIpControllers.isEmpty()) {
            return (BacnetIpController) bacnetIpControllers.get(0);
        }
        throw new Exception("BACnet Controller not found in DB");
    }
}

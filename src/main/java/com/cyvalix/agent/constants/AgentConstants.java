/*
 * Gathers the string keys, table names, log prefixes and numeric defaults the agent shares. It
 * also maps each listed controller type to its controller and point context classes. The two maps
 * are filled once during class initialization by their init methods and wrapped unmodifiable, so
 * getControllerClass and getPointClass only read them. getControllerType pulls the numeric
 * controller type out of a JSON payload with the same trim-and-parse steps the command utility
 * uses. The nested classes group further strings for point set actions and context names.
 */
package com.cyvalix.agent.constants;

import com.cyvalix.agent.contexts.bacnet.BACnetPoint;
import com.cyvalix.agent.contexts.bacnet.ip.BacnetIpController;
import com.cyvalix.agent.contexts.jvm.SystemController;
import com.cyvalix.agent.contexts.jvm.SystemPoint;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.modbus.ip.ModbusTcpController;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusRtuController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaPoint;
import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaController;
import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaPoint;
import com.cyvalix.agent.contexts.rdm.RDMController;
import com.cyvalix.agent.contexts.rdm.RDMPoint;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.exception.FieldMissingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Many values here equal a same-named constant in Columns. The copies are independent, so changing
 * one does not change the other.
 */
public class AgentConstants {
    public static final String CONTROLLERS = "controllers";
    public static final String CONTROLLER = "controller";
    public static final String POINTS = "points";
    public static final String CONTROLLER_ID = "controllerId";
    public static final String CONTROL_ID = "controlId";
    public static final String ID = "id";
    public static final String INSTANCE_TYPE = "instanceType";
    public static final String PATH = "path";
    public static final String IN_USE = "inUse";
    public static final String THRESHOLD_JSON = "thresholdJson";
    public static final String LAST_MODIFIED_TIME = "lastModifiedTime";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    /**
     * 502 is the well-known registered Modbus TCP port.
     */
    public static final int DEFAULT_MODBUS_TCP_PORT = 502;
    public static final String SLAVE_ID = "slaveId";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String MASTER_IP_ADDRESS = "masterIpAddress";
    public static final String STATE_TEXT_ENUMS = "stateTextEnums";
    public static final String COM_PORT = "comPort";
    public static final String CREATED_TIME = "createdTime";
    public static final String DELETED_TIME = "deletedTime";
    public static final String TOPIC = "topic";
    public static final String NETWORK_ID = "networkId";

    public static final String BAUD_RATE = "baudRate";
    public static final String PARITY = "parity";
    public static final String DATA_BITS = "dataBits";
    public static final String STOP_BITS = "stopBits";

    public static final String REGISTER_NUMBER = "registerNumber";
    public static final String POINT_TYPE = "pointType";
    public static final String REGISTER_TYPE = "registerType";
    public static final String MODBUS_DATA_TYPE = "modbusDataType";
    /**
     * Key read by getControllerType and by the command utility's JSON lookup. Its value must parse
     * as a whole number within int range.
     */
    public static final String CONTROLLER_TYPE = "controllerType";
    public static final String WRITABLE = "writable";
    /**
     * The constant name and its value differ: the key written and read is "interval".
     */
    public static final String DATA_INTERVAL = "interval";
    public static final String ACTIVE = "active";
    /**
     * Also named differently from its value, which is the bare key "props".
     */
    public static final String CONTROLLER_PROPS = "props";
    public static final String AVAILABLE_POINTS = "availablePoints";
    public static final String PORT_NUMBER = "portNumber";
    public static final String PORT = "port";
    public static final String LAST_DATA_SENT_TIME = "lastDataSentTime";
    /**
     * Table name strings mix styles: underscored capitals here, lower camel case for the RDM
     * tables further down. Each must be used exactly as written.
     */
    public static final String MODBUS_RTU_CONTROLLER_TABLE = "Modbus_RTU_Controller";
    public static final String MODBUS_TCP_CONTROLLER_TABLE = "Modbus_TCP_Controller";
    public static final String MODBUS_POINT_TABLE = "Modbus_Point";
    public static final String POINT_TABLE = "Point";
    public static final String CONTROLLER_TABLE = "Controller";
    public static final String MODBUS_NETWORK = "Modbus_Network";
    public static final String BACNET_IP_CONTROLLER_TABLE = "BACnet_IP_Controller";
    public static final String OPC_UA_POINTS_TABLE = "OPC_UA_Point";
    public static final String OPC_XML_DA_CONTROLLERS_TABLE = "OPC_XML_DA_Controller";
    public static final String OPC_XML_DA_POINTS_TABLE = "OPC_XML_DA_Points";

    public static final String URL = "url";
    public static final String SECURITY_MODE = "securityMode";
    public static final String SECURITY_POLICY = "securityPolicy";
    /**
     * The value is the bare word "namespace", without the prefix in the constant's name.
     */
    public static final String OPC_UA_POINT_NAMESPACE = "namespace";
    public static final String UA_POINT_IDENTIFIER = "uaPointIdentifier";
    public static final String NODE_ID = "nodeId";
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    /**
     * Lower case here, while Columns.TIMESTAMP holds the same word in capitals. The two are not
     * interchangeable wherever strings are compared exactly.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final int OFFLINE_DATA_SELECT_LIMIT = 100;

    public static final String OFFLINE_DATA_TABLE = "OfflineData";
    public static final String BACNET_IP_POINT_TABLE = "BACnet_IP_Point";
    public static final String DATA = "data";
    public static final String INSTANCE = "instance";
    public static final String INSTANCE_DESCRIPTION = "instanceDescription";
    public static final String OPERATOR = "operator";
    public static final String THRESHOLD = "threshold";
    public static final String INSTANCE_NUMBER = "instanceNumber";
    public static final String NETWORK_NUMBER = "networkNumber";
    public static final String MESSAGE = "message";
    public static final String OPC_UA_CONTROLLERS_TABLE = "OPC_UA_Controller";
    public static final String PROPERTY = "property";
    public static final String BROADCAST = "broadcast";
    public static final String INTERFACE_ADDRESS = "interfaceAddress";
    public static final String SUBNET = "subnet";
    /**
     * These two keys use dotted names, unlike the camelCase keys around them.
     */
    public static final String BACNET_FORCE_SINGLE_READ = "bacnet.forceSingleRead";
    public static final String TIMEOUT_SEC = "timeout.sec";

    public static final String KEY = "key";
    public static final String DESCRIPTION = "description";
    public static final String EXCEPTION = "exception";
    public static final String SYSTEM_CONTROLLER_TABLE = "System_Controller";
    public static final String SYSTEM_CONTROLLER_POINT_TABLE = "System_Point";
    public static final String PROPERTIES = "Properties";
    public static final String NETWORK = "network";
    public static final String TIMESERIES = "timeseries";
    public static final String RANGE = "range";
    public static final String HIGH = "high";

    public static final String LOW = "low";

    /**
     * These values equal ContextNames.RDM_CONTROLLER and ContextNames.RDM_POINT, which are
     * separate constants holding the same strings.
     */
    public static final String RDM_CONTROLLER_TABLE = "rdmController";
    public static final String RDM_POINTS_TABLE = "rdmPoint";
    public static final String RDM_POINT_CLASS = "rdmPointClass";
    public static final String LINUX = "Linux";
    public static final String MAC_OS_X = "Mac OS X";
    /**
     * "os.name" is the standard Java system property key. LINUX and MAC_OS_X are strings that
     * property reports on those systems.
     */
    public static final String OS_NAME = "os.name";
    public static final String ACTION_NAME = "actionName";
    public static final String FILTER_INSTANCE_TYPES = "filterInstanceTypes";
    public static final String PUBLISH_TYPE = "publishType";
    /**
     * Values start with a capital letter, unlike the lower camel case keys nearby.
     */
    public static final String ALARM = "Alarm";
    public static final String NORMAL = "Normal";
    public static final String STATE ="state";
    public static final String STATUS = "status";
    public static final String SOURCE = "source";
    public static final String CONDITION = "condition";
    public static final String PRIORITY = "priority";
    public static final String AGENT = "agent";
    /**
     * Each of these prefixes ends in a space, two colons and a space, so text appended directly
     * stays set apart from the label.
     */
    public static final String ADD_CONTROLLERS = "ADD CONTROLLERS :: ";
    public static final String ADD_POINTS = "ADD POINTS :: ";
    public static final String DISCOVER_CONTROLLERS = "DISCOVER CONTROLLERS :: ";
    public static final String DISCOVER_POINTS = "DISCOVER POINTS :: ";
    public static final String CONFIGURE_POINTS = "CONFIGURE POINTS :: ";
    public static final String CONFIGURE_ALL_POINTS = "CONFIGURE ALL POINTS :: ";
    public static final String UNCONFIGURE_POINTS = "UNCONFIGURE POINTS :: ";
    public static final String SUBSCRIBE_POINTS = "SUBSCRIBE POINTS :: ";
    public static final String UNSUBSCRIBE_POINTS = "UNSUBSCRIBE POINTS :: ";
    public static final String GET_VALUE = "GET VALUE :: ";
    public static final String GET_STATUS = "GET STATUS :: ";
    public static final String GET_CONTROLLERS = "GET CONTROLLERS :: ";
    public static final String GET_CONTROLLER = "GET CONTROLLER :: ";
    public static final String GET_POINTS = "GET POINTS :: ";
    public static final String SET_VALUE = "SET VALUE :: ";
    public static final String SERVER_STATUS = "SERVER STATUS :: ";
    public static final String ON_SHUTDOWN = "ON SHUTDOWN :: ";
    public static final String ON_STARTUP = "ON STARTUP :: ";
    public static final String COV = "COV :: ";
    public static final String PROPERTY_WRITTEN = "PROPERTY WRITTEN :: ";
    /**
     * Written in mixed case, unlike the all-capitals prefixes around them.
     */
    public static final String EVENT_NOTIFICATION = "Event Notification :: ";
    public static final String TEXT_MESSAGE = "Text Message :: ";
    public static final String I_AM_RECEIVED = "I AM RECEIVED :: ";
    public static final String POST_DISCOVERY_POINTS = "POST DISCOVERY POINTS :: ";
    public static final String POST_DISCOVERY_CONTROLLERS = "POST DISCOVERY CONTROLLERS :: ";
    public static final String TEST_POINT = "TEST POINT :: ";
    public static final String ALARM_CLASS = "alarmClass";
    public static final String FROM_STATE = "fromState";
    public static final String TO_STATE = "toState";
    public static final String EVENT_TYPE = "eventType";

    /**
     * Plain string names for point set actions, not an enum, so nothing at compile time rejects an
     * unknown action name.
     */
    public static class PointSetActions {
        public static final String EMERGENCY_OVERRIDE = "emergencyOverride";
        public static final String OVERRIDE = "override";
        public static final String EMERGENCY_AUTO = "emergencyAuto";
        public static final String AUTO = "auto";
    }

    /**
     * CONTROLLER repeats the value of AgentConstants.CONTROLLER, and the RDM names repeat the RDM
     * table strings. They are independent copies of equal values.
     */
    public static class ContextNames {
        public static final String CONTROLLER = "controller";
        public static final String SYSTEM_CONTROLLER = "systemController";
        public static final String SYSTEM_POINT = "systemPoint";
        public static final String BACNET_IP_CONTROLLER = "bacnetIpController";
        public static final String BACNET_POINT = "bacnetPoint";
        public static final String MODBUS_TCP_CONTROLLER = "modbusTcpController";
        public static final String MODBUS_RTU_CONTROLLER = "modbusRtuController";
        public static final String MODBUS_POINT = "modbusPoint";
        public static final String OPC_UA_CONTROLLER = "opcUaController";
        public static final String OPC_UA_POINT = "opcUaPoint";
        public static final String RDM_CONTROLLER = "rdmController";
        public static final String RDM_POINT = "rdmPoint";
        public static final String MODBUS_NETWORK = "modbusNetwork";

    }

    /**
     * Returns null for types that have no entry in the map, such as BACnet MSTP.
     */
    public static Class getControllerClass(CyvalixControllerType cyvalixControllerType) {
        // A null argument also yields null, since a HashMap lookup of a null key simply finds
        // nothing.
        return controllerClassMapWithType.get(cyvalixControllerType);
    }

    /**
     * Both Modbus IP and Modbus RTU return ModbusPoint, so the point class alone does not tell the
     * Modbus variant. Types without an entry give null.
     */
    public static Class getPointClass(CyvalixControllerType cyvalixControllerType) {
        return pointClassMapWithType.get(cyvalixControllerType);
    }

    /**
     * Filled during class initialization. The unmodifiable wrapper makes put or remove through
     * this reference throw UnsupportedOperationException.
     */
    private static Map<CyvalixControllerType, Class> controllerClassMapWithType = Collections.unmodifiableMap(initControllerClassMapWithType());

    /**
     * Seven entries, one per listed type. A type missing here makes getControllerClass return null
     * rather than throw.
     */
    private static Map<CyvalixControllerType, Class> initControllerClassMapWithType() {
        Map<CyvalixControllerType, Class> classMap = new HashMap<>();
        classMap.put(CyvalixControllerType.SYSTEM, SystemController.class);
        classMap.put(CyvalixControllerType.BACNET_IP, BacnetIpController.class);
        classMap.put(CyvalixControllerType.MODBUS_IP, ModbusTcpController.class);
        classMap.put(CyvalixControllerType.MODBUS_RTU, ModbusRtuController.class);
        classMap.put(CyvalixControllerType.OPC_UA, OpcUaController.class);
        classMap.put(CyvalixControllerType.OPC_XML_DA, OpcXmlDaController.class);
        classMap.put(CyvalixControllerType.RDM, RDMController.class);
        return classMap;
    }

    private static Map<CyvalixControllerType, Class> pointClassMapWithType = Collections.unmodifiableMap(initPointClassMapWithType());

    /**
     * Seven entries parallel to the controller map, with the two Modbus types sharing one point
     * class.
     */
    private static Map<CyvalixControllerType, Class> initPointClassMapWithType() {
        Map<CyvalixControllerType, Class> classMap = new HashMap<>();
        classMap.put(CyvalixControllerType.SYSTEM, SystemPoint.class);
        classMap.put(CyvalixControllerType.BACNET_IP, BACnetPoint.class);
        classMap.put(CyvalixControllerType.MODBUS_IP, ModbusPoint.class);
        classMap.put(CyvalixControllerType.MODBUS_RTU, ModbusPoint.class);
        classMap.put(CyvalixControllerType.OPC_UA, OpcUaPoint.class);
        classMap.put(CyvalixControllerType.OPC_XML_DA, OpcXmlDaPoint.class);
        classMap.put(CyvalixControllerType.RDM, RDMPoint.class);
        return classMap;
    }

    public static int getControllerType(JSONObject payload) throws FieldMissingException {
        if (payload != null && payload.containsKey(AgentConstants.CONTROLLER_TYPE)) {
            Object value = payload.get(AgentConstants.CONTROLLER_TYPE);
            // A json-simple Long 12 or the string "12" gives 12. A Double such as 12.0 throws
            // NumberFormatException, and values outside int range throw ArithmeticException.
            return Math.toIntExact(Long.parseLong(value.toString().trim()));
        }
        // Thrown only for a null payload or an absent key. A key mapped to null fails earlier with
        // NullPointerException from toString.
        throw new FieldMissingException("Controller type");
    }

}

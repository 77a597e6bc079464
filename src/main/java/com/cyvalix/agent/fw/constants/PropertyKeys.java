/*
 * Holds plain compile-time constants with no behavior. The command-name strings carry the same
 * text as the names in CyvalixCommand, and the int codes are passed to its constructor, so
 * changing either side changes what incoming names and codes resolve to. Several constants share
 * one text and so refer to the same key.
 */
package com.cyvalix.agent.fw.constants;

/**
 * String keys name JSON fields and configuration properties; int constants are the numeric command
 * codes used by CyvalixCommand.
 */
public class PropertyKeys {

    public static final String INTERVAL = "interval";
    public static final String PUBLISH_TYPE = "publishType";
    public static final String STATUS = "status";
    public static final String STATE = "state";
    public static final String CYVALIX_MQTT = "cyvalix.mqtt";
    public static final String JAVA_KEY = "java";
    /**
     * java.version, os.name, os.arch, os.version and, further down, user.name are standard Java
     * system property names, so these constants can be passed to System.getProperty as they are.
     */
    public static final String JAVA_VERSION = "java.version";
    public static final String OS_NAME = "os.name";
    public static final String OS_ARCH = "os.arch";
    public static final String OS_VERSION = "os.version";
    public static final String VERSION = "version";
    /**
     * POINTS_KEY and POINTS both hold "points", so either constant names the same field.
     */
    public static final String POINTS_KEY = "points";
    public static final String TIMESTAMP = "timestamp";
    public static final String CONTROLLER = "controller";
    public static final String CONTROLLERS = "controllers";
    public static final String EXCEPTION = "exception";
    public static final String EXCEPTION_JSON = "exceptionJson";
    public static final String EXISTING_VALUES_JSON = "existingValuesJSON";
    public static final String FAILURE = "failure";
    public static final String DATA = "data";
    public static final String END_POINT = "endpoint";
    public static final String KEY_FILE = "privateKeyFile";
    public static final String CERT_FILE = "certificateFile";
    public static final String TOPIC = "topic";
    public static final String CLIENT_ID = "clientId";
    public static final String DEVICES = "devices";
    public static final String BROADCAST = "broadcast";
    public static final String PREFIX = "prefix";
    /**
     * The key text is "level", so a lookup written with a literal string must use that word.
     */
    public static final String LOG_LEVEL = "level";
    public static final String TIMEOUT_SEC = "timeout.sec";
    /**
     * Holds the same text as DISCOVER_POINTS, so this field key and that command name cannot be
     * told apart by their text.
     */
    public static final String OBJECT_COUNT = "discoverPoints";
    public static final String OBJECT_TYPE = "objectType";
    public static final String DISCOVERY_POINTS_TIMEOUT = "pointsTimeout";
    public static final String BACNET_TRANSPORT_TIMEOUT_MS = "bacnet.transport.timeout.ms";
    public static final String BACNET_WHOIS_TIMEOUT_MS = "bacnet.whois.timeout.ms";
    public static final String CONSOLE_LOG = "consoleLog";
    /**
     * The stored text is "controllerType" even though the constant is named TYPE.
     */
    public static final String TYPE = "controllerType";
    public static final String CONN_TIMEOUT = "mqttConnTimeout";
    public static final String AGENT = "agent";
    public static final String COMMAND = "command";
    public static final String MSG_ID = "msgid";
    public static final String TIME = "time";
    /**
     * CONNECTION_COUNT and COUNT further down both hold "count".
     */
    public static final String CONNECTION_COUNT = "count";
    public static final String MESSAGE = "message";
    public static final String URL = "url";
    public static final String PATH = "path";
    public static final String HEADER = "header";
    public static final String POINTS = "points";
    /**
     * Apart from TOGGLE_PROTOCOL_UTILITY, each command name from here through DEBUG matches the
     * name of a CyvalixCommand constant, so CyvalixCommand.getCommand(PING) returns the PING
     * constant.
     */
    public static final String PING ="ping";
    public static final String RESTART = "restart";
    public static final String UPGRADE= "upgrade";
    public static final String PROPERTY = "property";
    public static final String THREAD_DUMP = "threadDump";
    public static final String STATS ="stats";
    public static final String DISCOVER_CONTROLLERS = "discoverControllers";
    public static final String ADD_CONTROLLER = "addController";
    public static final String EDIT_CONTROLLER = "editController";
    public static final String DISCOVER_POINTS = "discoverPoints";
    public static final String CONFIGURE = "configure";
    public static final String CONFIGURE_ALL_POINTS = "configureAllPoints";
    public static final String UN_CONFIGURE = "unConfigure";
    public static final String RESET = "reset";
    public static final String GET="get";
    public static final String SET="set";
    public static final String SUBSCRIBE="subscribe";
    public static final String UNSUBSCRIBE="unsubscribe";
    public static final String CONTROLLER_STATUS = "controllerStatus";
    /**
     * No CyvalixCommand constant has this name, so getCommand("toggleProtocolUtility") returns
     * null; the same holds for SET_SCHEDULE and GET_POINT_INFO.
     */
    public static final String TOGGLE_PROTOCOL_UTILITY = "toggleProtocolUtility";
    public static final String ADD_POINTS="addPoints";
    public static final String DEBUG="debug";
    public static final String DURATION="duration";
    public static final String NAME="name";
    public static final String EVENT="event";
    public static final String SET_WAIT_TIME="setWaitTime";
    /**
     * Codes appear grouped by hundreds: 1xx for agent-level actions, 15x for controllers, 25x for
     * points, 33x to 34x for value operations. Each must be unique, because CyvalixCommand keys
     * its lookup map by this number.
     */
    public static final int PING_VALUE = 110;
    /**
     * Codes within a group skip numbers: 110, 112, 114, 116, then 118 and 119. A number in a gap,
     * such as 111, is not used by any constant here.
     */
    public static final int RESTART_VALUE = 112;
    public static final int UPGRADE_VALUE = 114;
    public static final int PROPERTY_VALUE = 116;
    public static final int THREAD_DUMP_VALUE = 118;
    public static final int STATS_VALUE = 119;
    public static final int UPDATE_FILE_VALUE = 121;
    public static final int DISCOVER_CONTROLLERS_VALUE = 151;
    public static final int ADD_CONTROLLER_VALUE = 152;
    public static final int EDIT_CONTROLLER_VALUE = 153;
    /**
     * Sits in the 15x controller group next to 151 to 153, while its string counterpart,
     * DISCOVER_ALARM_SOURCE, appears much further down.
     */
    public static final int DISCOVER_ALARM_SOURCES_VALUE = 154;
    public static final int DISCOVER_POINTS_VALUE = 251;
    public static final int ADD_POINTS_VALUE = 252;
    public static final int CONFIGURE_VALUE = 255;
    public static final int CONFIGURE_ALL_VALUE = 256;
    public static final int UN_CONFIGURE_VALUE = 257;
    public static final int RESET_VALUE = 259;
    public static final int GET_VALUE = 331;
    /**
     * No CyvalixCommand entry uses 332, 339 or 340, so CyvalixCommand.valueOf returns null for
     * them.
     */
    public static final int GET_POINT_VALUE = 332;
    public static final int SET_VALUE = 333;
    public static final int SUBSCRIBE_VALUE =335;
    public static final int UNSUBSCRIBE_VALUE= 337;
    /**
     * Falls in the 25x range despite being declared among the 33x codes, between ADD_POINTS_VALUE
     * 252 and CONFIGURE_VALUE 255; the 25x codes in use are 251, 252, 253, 255, 256, 257 and 259.
     */
    public static final int CONTROLLER_STATUS_VALUE = 253;
    public static final int DEBUG_VALUE = 338;
    public static final int SET_SCHEDULE_VALUE = 339;
    public static final int TOGGLE_PROTOCOL_UTILITY_VALUE = 340;
    public static final String COUNT = "count";
    public static final String HEAP_MEMORY = "heapMemory";
    public static final String NON_HEAP_MEMORY = "nonHeapMemory";
    /**
     * INITIAL, USED, COMMITTED and MAX carry the same names as the four quantities that
     * java.lang.management.MemoryUsage reports: init, used, committed and max.
     */
    public static final String INITIAL = "init";
    public static final String USED = "used";
    public static final String COMMITTED = "committed";
    public static final String MAX = "max";
    public static final String SYSTEM_USER_NAME = "user.name";
    /**
     * Unlike the dotted keys above, this text is not a standard Java system property, so
     * System.getProperty with it finds nothing unless that property has been set.
     */
    public static final String SYSTEM_PROCESSORS = "runtime.availableProcessors";
    public static final String PROCESSORS = "processors";
    public static final String USER = "user";
    public static final String PROCESS_CPU_LOAD = "processLoad";
    public static final String SYSTEM_CPU_LOAD = "sysLoad";
    public static final String CPU = "cpu";
    public static final String FREE = "free";
    public static final String SET_ENABLED = "setEnabled";
    /**
     * These IS_*_ENABLED keys give one key per protocol named in their text: BACnet/IP, Modbus
     * RTU, Modbus TCP, OPC XML-DA and OPC UA.
     */
    public static final String IS_BACNET_IP_ENABLED = "isBacnetIpEnabled";
    public static final String IS_MODBUS_RTU_ENABLED = "isModbusRtuEnabled";
    public static final String IS_MODBUS_TCP_ENABLED = "isModbusTcpEnabled";
    public static final String IS_OPC_XML_DA_ENABLED = "isOpcXmlDaEnabled";
    public static final String IS_OPC_UA_ENABLED = "isOpcUaEnabled";
    /**
     * This name and UPDATE_FILE_VALUE (121) are the name and code passed to the CyvalixCommand
     * constant UPDATE_FILE.
     */
    public static final String UPDATE_FILE = "updateFile";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String TOKEN = "token";
    public static final String PROGRESS = "progress";
    public static final String BACNET_OBJECT_FILTER = "bacnetObjectFilter";
    public static final String ENVIRONMENT = "environment";
    public static final String CONTROLLER_TIMEOUT = "controllerTimeout";
    public static final String OFFLINE_DATA_PUSH_WAIT_TIME = "offlineDataPushWaitTime";
    public static final String SET_SCHEDULE = "setSchedule";
    public static final String DISCOVER_ALARM_SOURCE = "discoverAlarmSource";
    public static final String GET_POINT_INFO = "getPointInfo";
    public static final String IS_RDM_ENABLED = "isRdmEnabled";
    public static final String IS_VALIDATE_JSON_SCHEMA_ENABLED = "isValidateJsonSchemaEnabled";
    public static final String POINT_LEVEL_INTERVAL = "pointLevelInterval";
    public static final String MESSAGE_PARTITION = "messagePartition";
    /**
     * The bacnet.* keys keep the dotted form used by BACNET_TRANSPORT_TIMEOUT_MS and
     * BACNET_WHOIS_TIMEOUT_MS above, and the timeout keys end their text with a .ms suffix.
     */
    public static final String BACNET_WHO_IS_RETRY_COUNT = "bacnet.whois.retry.count";
    public static final String BACNET_TRANSPORT_RETRIES = "bacnet.transport.retries";
    public static final String BACNET_TRANSPORT_SEG_TIMEOUT_MS = "bacnet.transport.seg.timeout.ms";
    public static final String BACNET_TRANSPORT_SEG_WINDOW = "bacnet.transport.seg.window";
    public static final String UPDATE_BACNET_IP_POINT_FIELDS = "updateBacnetIpPointFields";
    public static final String OPC_UA_REQUEST_TIME_OUT = "opcUaRequestTimeOut";
}

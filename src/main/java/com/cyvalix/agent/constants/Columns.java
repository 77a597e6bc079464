/*
 * Holds only public static final strings, many equal to a same-named constant in AgentConstants.
 * The two classes keep separate copies, so editing a value in one leaves the other unchanged. A
 * few differ from their AgentConstants namesakes, most notably TIMESTAMP.
 */
package com.cyvalix.agent.constants;

/**
 * Has no methods or state; every member is a string used by name.
 */
public class Columns {

	public static final String ID = "id";

	public static final String CREATED_TIME = "createdTime";

	public static final String WRITABLE = "writable";
	/**
	 * Has no counterpart in AgentConstants, which only defines the shorter "value".
	 */
	public static final String PRESENT_VALUE = "presentValue";

	public static final String REGISTER_NUMBER = "registerNumber";
	public static final String REGISTER_TYPE = "registerType";
	public static final String MODBUS_DATA_TYPE = "modbusDataType";
	public static final String IP_ADDRESS = "ipAddress";

	public static final String INSTANCE_NUMBER = "instanceNumber";
	public static final String NETWORK_NUMBER = "networkNumber";
	public static final String INSTANCE_TYPE = "instanceType";
	public static final String INTERFACE_ADDRESS = "interfaceAddress";
	public static final String BROADCAST = "broadcast";
	public static final String SUBNET = "subnet";
	public static final String PORT = "port";
	public static final String STATE_TEXT_ENUMS = "stateTextEnums";
	/**
	 * A separate string from STATE_TEXT_ENUMS; the two names must not be swapped.
	 */
	public static final String STATE_TEXT_ENUMS_STR = "stateTextEnumsStr";
	public static final String DESCRIPTION = "description";
	public static final String MAX_APDU_LENGTH = "maxApduLength";
	public static final String VENDOR_ID = "vendorId";
	public static final String SEGMENTATION_SUPPORT = "segmentationSupport";
	public static final String SERVICES_SUPPORTED = "servicesSupported";

	public static final String MASTER_IP_ADDRESS = "masterIpAddress";

	public static final String NAME = "name";
	public static final String DATA_INTERVAL = "interval";
	public static final String ACTIVE = "active";
	public static final String CONTROLLER_TYPE = "controllerType";
	/**
	 * The constant name and its value differ; the stored string is just "props".
	 */
	public static final String CONTROLLER_PROPS = "props";
	public static final String AVAILABLE_POINTS = "availablePoints";
	public static final String PORT_NUMBER = "portNumber";
	public static final String LAST_MODIFIED_TIME = "lastModifiedTime";
	public static final String LAST_DATA_SENT_TIME = "lastDataSentTime";
	public static final String DELETED_TIME = "deletedTime";

	public static final String IS_RESPONDING = "isResponding";

	public static final String DATA_TYPE = "dataType";
	public static final String CONTROLLER_ID = "controllerId";
	public static final String IN_USE = "inUse";
	public static final String SUBSCRIBED = "subscribed";
	public static final String THRESHOLD = "threshold";
	public static final String OPERATOR = "operator";

	public static final String UNIT = "unit";
	public static final String POINT_UNIT = "pointUnit";
	/**
	 * Holds the same string as DATA_INTERVAL above, so either constant yields "interval".
	 */
	public static final String INTERVAL = "interval";

	public static final String SLAVE_ID = "slaveId";
	public static final String NETWORK_ID = "networkId";
	public static final String COM_PORT = "comPort";

	public static final String BAUD_RATE = "baudRate";
	public static final String PARITY = "parity";
	public static final String STOP_BITS = "stopBits";
	public static final String DATA_BITS = "dataBits";

	/**
	 * Unlike every other value here, this one is in capitals, and it differs in case from
	 * AgentConstants.TIMESTAMP. Code that compares strings exactly must pick the right one.
	 */
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String DATA = "data";
	/**
	 * Separate from DATA, like the other pair ending in the same suffix.
	 */
	public static final String DATA_STR = "dataStr";
	public static final String URL = "url";
	public static final String USER_NAME = "username";
	public static final String PASSWORD = "password";
	public static final String PATH = "path";
	public static final String SECURITY_MODE = "securityMode";
	public static final String SECURITY_POLICY = "securityPolicy";
	public static final String NAMESPACE = "namespace";
	public static final String UA_POINT_IDENTIFIER = "uaPointIdentifier";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	/**
	 * A distinct string from DELETED_TIME; the two are separate names.
	 */
	public static final String IS_DELETED = "isDeleted";
	public static final String DEVICE = "device";
	public static final String RDM_POINT_CLASS = "rdmPointClass";
	public static final String DATA_TYPE_IDENTIFIER = "dataTypeIdentifier";

}

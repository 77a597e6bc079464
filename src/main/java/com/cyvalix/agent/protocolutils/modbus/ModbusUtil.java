/*
 * Builds and uses modbus4j masters for the agent's Modbus controllers, over TCP or over a serial
 * line, and turns request JSON into Modbus controllers and points. Every read or write first maps
 * a point's register type and number to a modbus4j locator through getBaseLocator, then asks a
 * master for that locator. setValue drives a whole write cycle: it opens a master that matches the
 * controller type, writes every point, waits a configured time, reads the same points back into a
 * data object and destroys the master. The other helpers parse JSON into mock points and RTU
 * controllers, store serial networks, delete stored points and check whether a TCP slave answers.
 */
package com.cyvalix.agent.protocolutils.modbus;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.modbus.ip.ModbusTcpController;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusRtuController;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.DeleteQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.tables.PointTable;
import com.cyvalix.agent.util.ControllersUtils;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.serotonin.modbus4j.ModbusFactory;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ModbusUtil {
	
	private static final CyvalixLogger LOGGER = new CyvalixLogger(ModbusUtil.class.getName());
	   
	/**
	 * Null entries are dropped and the rest are cast, so an entry that is not a ModbusPoint throws
	 * ClassCastException once collect runs the stream.
	 */
	public static List<ModbusPoint> castToModbusPoints(List<CyvalixPoint> points) {
		return points.stream().filter(Objects::nonNull).map(item -> (ModbusPoint) item).collect(Collectors.toList());
	}
	
	/**
	 * The shared parser's result for the MODBUS_IP type is cast, so any other controller class
	 * fails here with ClassCastException.
	 */
	public static ModbusTcpController getModbusTcpControllerFromJson(JSONObject jsonObject) throws Exception {
		return (ModbusTcpController) ControllersUtils.getControllerFromJSON(jsonObject,CyvalixControllerType.MODBUS_IP);
	}
	
	/**
	 * Builds an unsaved point for the given controller from one JSON record. All four of name,
	 * modbusDataType, registerNumber and registerType must be present; otherwise the error is
	 * logged and null is returned, and addPoints skips such a record. The numbers are parsed from
	 * their toString form, so a non-numeric value throws NumberFormatException instead of
	 * returning null.
	 */
	public static ModbusPoint getMockPointFromJson(JSONObject record, long controllerId) {
		ModbusPoint point = new ModbusPoint(controllerId);
		if (!record.containsKey("name") || !record.containsKey("modbusDataType") || !record.containsKey("registerNumber") || !record.containsKey("registerType")) {
			LOGGER.error("ADD POINTS :: Required fields are missing for Modbus Point");
			return null;
		}
		point.setName(record.get("name").toString());
		point.setModbusDataType(Long.parseLong(record.get("modbusDataType").toString()));
		point.setRegisterNumber(Long.parseLong(record.get("registerNumber").toString()));
		point.setRegisterType(Integer.parseInt(record.get("registerType").toString()));
		// Every point starts as DECIMAL, and only a modbusDataType of 1 or 2 turns it into
		// BOOLEAN, so a record with modbusDataType 3 stays DECIMAL.
		point.setDataType(CyvalixDataType.DECIMAL);
		if (point.getModbusDataType() == 1L || point.getModbusDataType() ==2) {
			point.setDataType(CyvalixDataType.BOOLEAN);
		}
		return point;
	}
	
	/**
	 * Opens a modbus4j TCP master to the controller's IP and port, with a 4000 ms timeout and one
	 * retry. The controller must be a ModbusTcpController or the cast throws. A null or empty IP
	 * throws FieldMissingException. A failed init is only logged and returns null, so every caller
	 * has to handle a null master.
	 */
	public static ModbusMaster getModbusIPMaster(CyvalixController controller) throws FieldMissingException {		
		ModbusTcpController modbusController = (ModbusTcpController) controller;
		String ip = modbusController.getIpAddress();
		int port = modbusController.getPort();

		if (ip == null || ip.isEmpty()) {
			throw new FieldMissingException("IP Address or Port");
		}
		IpParameters ipParameters = new IpParameters();
		ipParameters.setHost(ip);
		ipParameters.setPort(port);
		ModbusFactory factory = new ModbusFactory();
		ModbusMaster ipMaster = factory.createTcpMaster(ipParameters, false);
		ipMaster.setTimeout(4000);
		ipMaster.setRetries(1);
		try {
			ipMaster.init();
			return ipMaster;
		} catch (Exception e) {
			LOGGER.error("Exception occurred ",e);
		}
		return null;
	}
	
	/**
	 * Deletes, in one statement, the stored points whose ids are the map's keys and whose
	 * controller id matches this controller. The keys are joined with commas into the IN operand,
	 * so ids 5 and 9 become "5,9". An empty map sends no query and returns 0; otherwise the
	 * delete's own result is returned.
	 */
	public static long deleteModbusPoints(Map<Long, String> pointIdVsName,CyvalixController controller) throws Exception {
		if (!pointIdVsName.isEmpty()) {
			DeleteQueryBuilder queryBuilder = new DeleteQueryBuilder().table(PointTable.getTable())
	 				.andWhere(PointTable.ID,Operator.IN,StringUtils.join(pointIdVsName.keySet(),',')).
	 				andWhere(PointTable.CONTROLLER_ID,Operator.EQUALS,String.valueOf(controller.getId()));
			return queryBuilder.delete();
		}
		return 0;
	}
	
	/**
	 * Builds an unsaved RTU controller from request JSON. slaveId and a network object are
	 * required, else FieldMissingException. slaveId is parsed as a long and narrowed with
	 * toIntExact, so a value outside the int range throws ArithmeticException. The network's
	 * comPort must match a serial port wrapper DbUtil already holds, which is why addControllers
	 * stores the network before calling here. The name is copied only when present, so it can stay
	 * null.
	 */
	public static ModbusRtuController getMockModbusRtuControllerFromJSON(JSONObject controllerJSON) throws Exception {
		int slaveId;
		if (!(controllerJSON.containsKey("slaveId") && controllerJSON.containsKey("network"))) {
			throw new FieldMissingException("ADD CONTROLLERS :: SlaveId or network object is missing");
		}
		slaveId = Math.toIntExact(Long.parseLong(controllerJSON.get("slaveId").toString()));
		JSONObject networkJSON = (JSONObject) controllerJSON.get("network");
		CyvalixSerialPortWrapper serialPortWrapper = DbUtil.getSerialPortWrapper(networkJSON.get("comPort").toString());
		if (serialPortWrapper == null) {
			throw new Exception("ADD CONTROLLERS :: Serial port wrapper is null");
		}
		ModbusRtuController controller = new ModbusRtuController(slaveId, serialPortWrapper.getNetwork());
		if (controllerJSON.containsKey("name")) {
			controller.setName(String.valueOf(controllerJSON.get("name")));
		}
		return controller;
	}
	
	/**
	 * The shared parser's result for the MODBUS_RTU type is cast, so any other controller class
	 * throws ClassCastException.
	 */
	public static ModbusRtuController getModbusRtuControllerFromJson(JSONObject jsonObject) throws Exception {
		return (ModbusRtuController) ControllersUtils.getControllerFromJSON(jsonObject,CyvalixControllerType.MODBUS_RTU);
	}
	
	/**
	 * Parses a serial network from JSON, inserts it and sets the id the insert returns on the
	 * wrapper's network. Returns false when no wrapper could be built from the JSON, true
	 * otherwise.
	 */
	public static boolean addModbusRtuNetwork(JSONObject object) {
		CyvalixSerialPortWrapper wrapper = CyvalixSerialPortWrapper.getCyvalixSerialPortWrapperFromJSON(object);
		if (wrapper != null) {
			wrapper.getNetwork().setId(DbUtil.insertCyvalixSerialNetwork(wrapper));
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a point's register type to a modbus4j locator at the point's register number: 1 is coil
	 * status, 2 input status, 3 holding register and 4 input register. Only the two register kinds
	 * also take the point's modbusDataType as the locator's data type, so type 3, number 40 and
	 * data type d give holdingRegister(slaveId, 40, d). Any other register type returns null,
	 * which callers log or record instead of reading.
	 */
	public static BaseLocator<?> getBaseLocator(Integer slaveId, ModbusPoint point) {
		
		switch(SQLiteUtil.getAsInt(point.getRegisterType())) {
		
			case 1:
				return BaseLocator.coilStatus(slaveId, SQLiteUtil.getAsInt(point.getRegisterNumber()));
			case 2:
				return BaseLocator.inputStatus(slaveId, SQLiteUtil.getAsInt(point.getRegisterNumber()));
			case 3:
				return BaseLocator.holdingRegister(slaveId, SQLiteUtil.getAsInt(point.getRegisterNumber()), point.getModbusDataType().intValue());
			
			case 4:
				return BaseLocator.inputRegister(slaveId, SQLiteUtil.getAsInt(point.getRegisterNumber()), point.getModbusDataType().intValue());

		}

		return null;
		
	}
	
	/**
	 * Opens the serial port of the controller's network and builds an RTU master over it with 3
	 * retries and a 5000 ms timeout. Unlike the TCP variant, open and init failures propagate as
	 * exceptions and never produce null. The caller owns the returned master, and each caller in
	 * these files destroys it when done.
	 */
	public static ModbusMaster getModbusRtuMaster(CyvalixController controller) throws Exception {
		CyvalixSerialPortWrapper serialPortWrapper = new CyvalixSerialPortWrapper(((ModbusRtuController) controller).getNetwork());
        serialPortWrapper.open();
        ModbusFactory modbusFactory = new ModbusFactory();
        ModbusMaster master = modbusFactory.createRtuMaster(serialPortWrapper);
        master.setRetries(3);
        master.setTimeout(5000);
        master.init();
        return master;
	}
	
	/**
	 * Adds each point's current value to the data object under the point name. A null master or a
	 * point without a locator is only logged, so that point gets no entry; a read failure throws
	 * out of the loop and skips the remaining points.
	 */
	private static void getNewValues(ModbusMaster modbusMaster, int slaveId, List<ModbusPoint> fPoints,CyvalixDataObject object) throws Exception {
		for (ModbusPoint point : fPoints) {
            BaseLocator<?> locator = getBaseLocator(slaveId, point);
            if (locator != null && modbusMaster!=null) {
            	object.addData(point.getName(), modbusMaster.getValue(locator));
            } else {
            	LOGGER.error("Base locator is null for point : " +point.getName());
            }
        }
	}
	
	/**
	 * The controller type picks a TCP or an RTU master. The TCP path can yield null, and then no
	 * point is written or read. A write failure is stored per point and does not stop the loop, so
	 * every point with a locator is attempted.
	 */
	public static CyvalixDataObject setValue(CyvalixController controller, int slaveId,  List<ModbusPoint>fPoints) throws Exception {
		ModbusMaster modbusMaster;
		JSONObject exceptionJSON = new JSONObject();
		JSONObject existingValuesJSON = new JSONObject();
        if (controller.getType() == CyvalixControllerType.MODBUS_IP) {
            modbusMaster = getModbusIPMaster(controller);
        } else {
            modbusMaster = getModbusRtuMaster(controller);
        }
        CyvalixDataObject object = new CyvalixDataObject(((CyvalixJavaController)controller).getChildJSON(), controller.getType());
        for (ModbusPoint point : fPoints) {
            BaseLocator<?> locator = getBaseLocator(slaveId,point);
            if (locator != null && modbusMaster!=null) {
                sendSetValueRequest(point, modbusMaster, locator,exceptionJSON,existingValuesJSON);
            } else {
            	LOGGER.error("Base locator is null for controller : " +controller.getName() + " : "+ point.getName());
            }
        }
        // The wait is read from the agent property setWaitTime, with 5000 ms as the default, so
        // the read-back starts that long after the last write.
        Thread.sleep(SQLiteUtil.getLongValue(CyvalixAgent.getPropertyTable().get("setWaitTime","5000")).longValue());
        // The master is destroyed, when one was made, also when the read-back throws.
        try {
            getNewValues(modbusMaster,slaveId,fPoints,object);
        } finally {
            if (modbusMaster != null) {
                modbusMaster.destroy();
            }
        }
        // Set only after the read-back, so a null master ends with an empty data object that
        // carries the no-connection message.
        if (modbusMaster == null) {
            object.setException("SET VALUE :: No connection to controller : " + controller.getName());
        }
        // Write failures are attached only when at least one happened, while the values that were
        // sent are attached in every case.
        if (!exceptionJSON.isEmpty()) {
        	object.setExceptionJSON(exceptionJSON);
        }
        object.setExistingValuesJSON(existingValuesJSON);
		return object;
	}

	/**
	 * Writes one point's value. A transport error, or an error response from the slave, is stored
	 * under the point's control id in exceptionJSON instead of propagating. The value sent is
	 * recorded under the point name in existingValuesJSON whether or not the write succeeded.
	 */
	private static void sendSetValueRequest(ModbusPoint point, ModbusMaster modbusMaster, BaseLocator<?> locator, JSONObject exceptionJSON,JSONObject existingValuesJSON) throws ModbusTransportException, ErrorResponseException {
		try	{
			modbusMaster.setValue(locator,point.getValue());
		} catch (com.serotonin.modbus4j.exception.ModbusTransportException ex) {
			exceptionJSON.put(point.getControlId(), "ModbusTransportException: " + ex.getMessage());
		} catch (com.serotonin.modbus4j.exception.ErrorResponseException ex) {
			exceptionJSON.put(point.getControlId(), "Error Response");
		}
		existingValuesJSON.put(point.getName(), point.getValue());
	}
	
	/**
	 * Opens a TCP master and asks whether the controller's slave id answers. A failed init leaves
	 * the master null, and the NullPointerException from testSlaveNode is caught like any other
	 * exception: it is logged and the method returns false. When a master was made, finally
	 * destroys it in every case.
	 */
	public static boolean isRunning(ModbusTcpController controller) {
		boolean status = false;
		ModbusMaster ipMaster = null;
		try {
			ipMaster = ModbusUtil.getModbusIPMaster(controller);
			status = ipMaster.testSlaveNode(controller.getSlaveId()); 
		}
		catch(Exception e) {
			LOGGER.error("SERVER STATUS :: Exception while checking controller status "+controller.getIdentifier());
		}
		finally{
			if (ipMaster != null) {
				ipMaster.destroy();
			}
		}
		return status;
	}
}

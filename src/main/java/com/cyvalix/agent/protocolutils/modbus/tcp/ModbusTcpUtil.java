/*
 * Manages Modbus TCP controllers and their points for the agent. New controllers are stored only
 * when the database lacks them and ModbusUtil.isRunning accepts them. New points are kept only
 * after a live test read succeeds. Value reads open one master per batch and return the results in
 * a CyvalixDataObject, and writes are passed to ModbusUtil.setValue. All database work and batch
 * reads go through the static dbUtils and networkUtils, so both are shared by every instance.
 * postDiscoverPoints stores only the discovered points the database does not yet hold.
 * Subscription and discovery requests always throw.
 */
package com.cyvalix.agent.protocolutils.modbus.tcp;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.modbus.ip.ModbusTcpController;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.cb.controller.PostPointDiscoveryExecutable;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.agent.protocolutils.bacnet.ip.DataBaseUtilsImpl;
import com.cyvalix.agent.protocolutils.modbus.ModbusUtil;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ModbusTcpUtil implements CyvalixProtocolUtility, PostPointDiscoveryExecutable
{

	private static final CyvalixControllerType CONTROLLER_TYPE= CyvalixControllerType.MODBUS_IP;

	private static final CyvalixLogger LOGGER = new CyvalixLogger(ModbusTcpUtil.class.getName());

	private static StackTraceElement stackTrace()
	{
		return Thread.currentThread().getStackTrace()[2];
	}
	/**
	 * Static, so every instance shares one database helper, and setDbUtils replaces it for all of
	 * them.
	 */
	private static  DataBaseUtils dbUtils = new DataBaseUtilsImpl(CyvalixControllerType.MODBUS_IP);

	/**
	 * The default reader passes the call straight to ModbusMaster.getValue; only getValue below
	 * uses it, while testPoint reads from the master directly.
	 */
	private static ModbusTcpNetworkUtils networkUtils = (modbusMaster, locator) -> modbusMaster.getValue(locator);

	/**
	 * Writes the shared static field from an instance method, so the new helper reaches every
	 * instance.
	 */
	public void setDbUtils(DataBaseUtils dbUtils) {
		ModbusTcpUtil.dbUtils = dbUtils;
	}

	public void setNetworkUtils(ModbusTcpNetworkUtils networkUtils) {
		ModbusTcpUtil.networkUtils = networkUtils;
	}

	@Override
	public void onStartup() {
		LOGGER.info("ON STARTUP :: Starting up Modbus TCP :");
		// getControllers returns an empty list when the database call throws, so a failed lookup
		// is logged here as zero controllers.
		List<? extends CyvalixController> controllers = getControllers();
		LOGGER.info("ON STARTUP :: "+controllers.size()+" Modbus Tcp Controllers found in db");
	}

	@Override
	public void onShutDown()
	{
	}

	@Override
	public JSONObject addControllers(JSONObject jsonObject) throws Exception{
		CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);
		LOGGER.info("ADD CONTROLLERS :: Add controller request : "+jsonObject);
		CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(CyvalixControllerType.MODBUS_IP);
		int failure = 0;
		// The payload must hold a "controllers" array; if the key is missing, the loop below gets
		// a null array and throws a NullPointerException.
		JSONArray jsonArray = (JSONArray) jsonObject.get("controllers");
		for(Object object : jsonArray) {
			JSONObject controllerJSON = (JSONObject) object;
			ModbusTcpController controller = createNewController(controllerJSON);
			// A controller already in the database counts as a failure. A controller that
			// ModbusUtil.isRunning rejects is only logged and not counted.
			if(dbUtils.isControllerMissing(controller)) {
				// Falls back to the identifier when no name is set.
				if (controller.getName() == null) {
					controller.setName(controller.getIdentifier());
				}
				if(ModbusUtil.isRunning(controller)){
					long modbusControllerId = dbUtils.addController(controller);
					// A non-positive id from addController means the insert failed. For example,
					// three entries where one is already stored and one insert returns 0 end with
					// failure = 2.
					if(modbusControllerId>0) {
						controller.setId(modbusControllerId);
					}else {
						// failure++ passes the old value to setFailure, and the setFailure after the loop
						// overwrites it anyway, so only the final count reaches the response.
						cyvalixDataObject.setFailure(failure++);
						LOGGER.warn("ADD CONTROLLERS :: Failure occurred for controller : "+controller.getName()+" : Number of Failures : " + failure);
					}
				}else{
					LOGGER.error("ADD CONTROLLERS :: Controller is not running with Salve ID: "+controller.getSlaveId()+", IP Address: "+controller.getIpAddress()+", Port: "+controller.getPort());
				}

			}
			else{
				failure++;
				LOGGER.warn("ADD CONTROLLERS :: Failed to add controller - "+controllerJSON+" - already found");
			}
		}
		cyvalixDataObject.setFailure(failure);
		JSONArray data = new JSONArray();
		// The response data lists every controller in the database, including ones stored before
		// this request, not just the ones added now.
		dbUtils.getControllers().forEach(c-> data.add(c.toJSON()));
		cyvalixDataObject.setData(data);
		LOGGER.info("ADD CONTROLLERS :: Add controller response : "+cyvalixDataObject.toJSON().toJSONString());
		return cyvalixDataObject.toJSON();
	}

	private ModbusTcpController createNewController(JSONObject controllerObject) throws Exception {
		ModbusTcpController modbusTcpController = new ModbusTcpController();
		// Validation runs before any field is read, so a missing field fails here rather than in
		// the toString and getAsInt calls below.
		ModbusTcpController.validateControllerJSON(controllerObject);
		modbusTcpController.setName(controllerObject.get("name").toString());
		modbusTcpController.setIpAddress(controllerObject.get("ipAddress").toString());
		modbusTcpController.setPort(Utils.getAsInt(controllerObject.get("port")));
		modbusTcpController.setSlaveId(Utils.getAsInt(controllerObject.get("slaveId")));
		return modbusTcpController;
	}

	@Override
	public JSONObject editController(JSONObject controllers){

		return null;
	}

	@Override
	public JSONObject resetController(JSONObject jsonObject) throws Exception{
		return null;
	}

	@Override
	public JSONObject getStatus(JSONObject jsonObject){
		return null;
	}

	@Override
	public DiscoverPointsResponse addPoints(JSONObject jsonObject,int interval) throws Exception{
		LOGGER.info("ADD POINTS :: Add points request : "+jsonObject);
		DiscoverPointsResponse response = new DiscoverPointsResponse(CyvalixControllerType.MODBUS_IP);
		response.setConfigurePoint(true);
		List<CyvalixPoint> points = new ArrayList<>();
		int failurePoints = 0;

		// If no controller can be built from the payload, the response goes back with only its
		// type and the configure flag set.
		ModbusTcpController controller = ModbusUtil.getModbusTcpControllerFromJson(jsonObject);
		if(controller!=null) {
			response.setController(controller);
			JSONArray pointsData = (JSONArray) jsonObject.get("points");
			// A missing "points" array throws at once with this message, while an empty array
			// gives an empty point list and zero failures.
			Objects.requireNonNull(pointsData, "ADD POINTS :: Points data cant be null");
			if(!pointsData.isEmpty()) {
				for(Object data :  pointsData) {
					JSONObject pointData = (JSONObject) data;
					ModbusPoint point = ModbusUtil.getMockPointFromJson(pointData,controller.getId());
					// Entries that ModbusUtil cannot turn into a point are skipped without being
					// counted. For example, 4 entries with one unparsable and one failing its test
					// give 2 points and failure = 1.
					if(point==null) {
						continue;
					}
					point.setInUse(true);
					point.setInterval(interval);
					point.setControllerId(controller.getId());
					// Each point gets its own live read through testPoint, which opens and
					// destroys a separate master for that point.
					if(testPoint(controller,point)){
						points.add(point);
					}else {
						failurePoints++;
					}
				}
			}
			response.setPoints(points);
			response.setFailure(failurePoints);
		}
		return response;
	}
	@Override
	public List<? extends CyvalixController> getControllers() {
		try {
			return dbUtils.getControllers();
		}catch (Exception ex){
			LOGGER.error("GET CONTROLLERS :: Exception while getting controllers ",ex);
			return new ArrayList<>();
		}
	}

	@Override
	public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception {
		LOGGER.info("GET VALUE :: Getting values for controller : "+controller.getName());

		// Copies the points due in this interval, so the batch read works on its own list.
		List<CyvalixPoint> cyvalixPointsList = new ArrayList<>(controller.getConfiguredPointsInCurrentInterval(startTime));

		try {
			return getValue(controller, cyvalixPointsList);
		} catch (Exception e) {
			LOGGER.error("GET VALUE :: Exception occurred while getting value", e);
			// The cast requires the controller to be a CyvalixJavaController. The exception text
			// is returned inside the data object instead of being thrown.
			CyvalixDataObject dataObject = new CyvalixDataObject(((CyvalixJavaController) controller).getChildJSON(), CyvalixControllerType.MODBUS_IP);
			dataObject.setException(e.getMessage() + "_" + e.getLocalizedMessage());
			return dataObject;
		}
	}

	private CyvalixDataObject getValue(CyvalixController controller, List<CyvalixPoint> fPoints) throws Exception {
		ModbusMaster ipMaster = ModbusUtil.getModbusIPMaster(controller);
		// Counts down from the batch size as reads succeed, so points with a null locator stay
		// counted as failures. For example, 5 points with one null locator end with failure = 1.
		int failure = fPoints.size();
		CyvalixDataObject dataObject = new CyvalixDataObject(((CyvalixJavaController)controller).getChildJSON(),CONTROLLER_TYPE);
		try {
			for(CyvalixPoint point : fPoints) {
				// The controller must be a ModbusTcpController and each point a ModbusPoint, or
				// these casts throw ClassCastException.
				BaseLocator<?> locator = ModbusUtil.getBaseLocator(((ModbusTcpController) controller).getSlaveId(), (ModbusPoint)point);
				if(locator!=null) {
					// An exception here leaves the loop, and the caller receives it once the
					// master is destroyed.
					Object data = networkUtils.getValue(ipMaster, locator);
					dataObject.addData(point.getName(), data);
					failure--;
				}else {
					LOGGER.error("GET VALUE :: Base Locator is null for : "+controller.getName()+" : "+point.getName());
				}
			}
			dataObject.setFailure(failure);
			LOGGER.info("GET VALUE :: failed for "+failure+" points");
		} finally {
			// The master is destroyed after all points are read, or when a read throws, so one
			// connection serves the whole batch.
			ipMaster.destroy();
		}
		LOGGER.info("GET VALUE :: response : "+dataObject);
		return dataObject;
	}

	@Override
	public CyvalixDataObject setValue(JSONObject payload) throws Exception {
		LOGGER.info("SET VALUE :: Set value Request :  "+payload);
		ModbusTcpController controller = ModbusUtil.getModbusTcpControllerFromJson(payload);
		// The controller must be non-null here. Building the point list sits outside the try, so
		// its exceptions reach the caller.
		CyvalixDataObject dataObject = new CyvalixDataObject(controller.getChildJSON(), CONTROLLER_TYPE);
		List<ModbusPoint> setCallablePoints = PointsUtils.getModbusPointFromJSON(controller, payload);
		try {
			// On success the data object comes from ModbusUtil. On failure the one built above
			// carries the exception text.
			dataObject = ModbusUtil.setValue(controller,controller.getSlaveId(), setCallablePoints);
			return dataObject;
		}catch (Exception e){
			LOGGER.error("SET VALUE :: Exception Occurred ",e);
			dataObject.setException(e.getMessage()+"-"+e.getLocalizedMessage());
			return dataObject;
		}
	}

	@Override
	public CyvalixDataObject getValueForConfiguredPoints(JSONObject payload) throws Exception {
		LOGGER.info("GET VALUE :: Get Configured Points value Request :  "+payload);
		ModbusTcpController modbusIpController = ModbusUtil.getModbusTcpControllerFromJson(payload);
		// Unlike getValueForCurrentInterval, exceptions from this read are passed on to the
		// caller.
		return getValue(modbusIpController, new ArrayList<>(modbusIpController.getConfiguredPoints()));
	}

	@Override
	public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception{
		throw new Exception("Subscription not supported");
	}

	@Override
	public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) throws Exception{
		throw new Exception("Subscription not supported");
	}

	@Override
	public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) {
		throw new IllegalArgumentException("Not supported");
	}

	@Override
	public DiscoverControllersResponse discoverControllers(JSONObject jsonObject){
		throw new IllegalArgumentException("Discover controllers not supported");
	}

	private boolean testPoint(ModbusTcpController controller,ModbusPoint point) throws FieldMissingException {
		if(point==null){
			LOGGER.error("TEST POINT :: point should not be null");
		}
		// Opens a fresh master for this single test, and every return path destroys it.
		ModbusMaster ipMaster = ModbusUtil.getModbusIPMaster(controller);
		BaseLocator<?> locator = ModbusUtil.getBaseLocator(controller.getSlaveId(), point);
		if(locator==null){
			LOGGER.info("TEST POINT :: locator not found, test failed "+point.getName());
			if (ipMaster != null) {
				ipMaster.destroy();
			}
			return false;
		}
		try {
			// Reads straight from the master rather than through networkUtils. A null value counts
			// as a failed test, the same as an exception.
			Object data = ipMaster.getValue(locator);
			ipMaster.destroy();
			if (data == null) {
				return false;

			} else {
				LOGGER.info("TEST POINT :: Test success "+point.getName());
				return true;
			}
		}catch (Exception e){
			LOGGER.error("TEST POINT :: Exception Occurred ",e);
			if (ipMaster != null) {
				ipMaster.destroy();
			}
			return false;
		}
	}

	@Override
	public DiscoverPointsResponse postDiscoverPoints(DiscoverPointsResponse discoverPointsResponse) throws Exception {
		List<ModbusPoint> discoveredPoints = ModbusUtil.castToModbusPoints(discoverPointsResponse.getPoints());
		List<ModbusPoint> addPointsToDb = new ArrayList<>();

		if(discoveredPoints.size()>0) {
			for (ModbusPoint point : discoveredPoints) {
				// Only points the database lacks are queued, so running discovery again does not
				// insert duplicates.
				if (dbUtils.isPointMissing(point)) {
					addPointsToDb.add(point);
				}else{
					LOGGER.info("POST DISCOVERY POINTS :: Point "+point.getName()+" Already exists in DB");
				}
			}
				LOGGER.info("POST DISCOVERY POINTS :: Existing points in DB: "+(discoveredPoints.size()-addPointsToDb.size()));
				LOGGER.info("POST DISCOVERY POINTS :: Total Points Added: "+ discoveredPoints.size());
			String failures = dbUtils.addPoints(addPointsToDb);
			// The failure count is the number of comma-separated entries; none when it is empty.
			discoverPointsResponse.setFailure(failures.isEmpty() ? 0 : failures.split(",").length);
			// Replaces the response points with everything the database holds for the controller,
			// including points stored before this discovery.
			discoverPointsResponse.setPoints(dbUtils.getPoints(discoverPointsResponse.getController()));
		}
		return discoverPointsResponse;
	}
}

/*
 * Runs the Modbus RTU protocol for the agent: it adds controllers and points, reads and writes
 * point values, and stores discovered points. Controllers and points are kept through one
 * DataBaseUtils bound to MODBUS_RTU, held in a static field and shared by all instances. Each
 * operation that talks to a device opens its own serial master through ModbusUtil, uses it and
 * destroys it, so no connection stays open between calls. A new controller has its serial network
 * stored first and is pinged before it is saved, and each new point is tested by reading it.
 * Discovery, subscription and unsubscription throw "Not Supported", while edit, status and reset
 * return null.
 */
package com.cyvalix.agent.protocolutils.modbus.rtu;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusRtuController;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.cb.controller.PostPointDiscoveryExecutable;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.protocolutils.CyvalixControllerObject;
import com.cyvalix.agent.protocolutils.bacnet.ip.DataBaseUtilsImpl;
import com.cyvalix.agent.protocolutils.modbus.ModbusUtil;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ModbusRtuUtil implements CyvalixProtocolUtility,PostPointDiscoveryExecutable {


    private static final CyvalixControllerType CONTROLLER_TYPE = CyvalixControllerType.MODBUS_RTU;
    private static final DataBaseUtils dbUtils = new DataBaseUtilsImpl(CyvalixControllerType.MODBUS_RTU);
    private static final Logger LOGGER = LogManager.getLogger(ModbusRtuUtil.class.getName());

    @Override
    public void onStartup() {
        // The stored controllers are loaded only to log their count; getControllers returns an
        // empty list on a database error, so startup does not throw from that.
        LOGGER.info("ON STARTUP :: Starting up Modbus RTU");
        List<? extends CyvalixController> controllers = getControllers();
        LOGGER.info("ON STARTUP :: "+controllers.size()+" Modbus RTU Controllers found in db");
    }

    @Override
    public JSONObject addControllers(JSONObject jsonObject) throws Exception {
    	// The RTU utility is registered with the agent before validation, so it is registered even
    	// when the request then fails.
    	CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);
        JSONArray controllers = (JSONArray) jsonObject.get("controllers");
        if (controllers == null || controllers.isEmpty()) {
        	throw new Exception("ADD CONTROLLERS :: Controllers empty");
        }else {
        	// only the first controller in the request is processed
        	for (Object controller : controllers) {
	        	JSONObject controllerJson = (JSONObject) controller;
	            if (!controllerJson.containsKey("network")) {
	            	throw new Exception("ADD CONTROLLERS :: Network object is missing");
	            }
	        	JSONObject network = (JSONObject) controllerJson.get("network");
	            // comPort is read with toString, so a network object without a comPort key throws
	            // NullPointerException.
	            String comPort = network.get("comPort").toString();
	            // getMockModbusRtuControllerFromJSON needs a stored wrapper for this port, so an
	            // unknown port is inserted first; a failed insert is logged and thrown.
	            if(DbUtil.getSerialPortWrapper(comPort) == null) {
	                if (!ModbusUtil.addModbusRtuNetwork(network)) {
	                	Exception ex = new Exception("ADD CONTROLLERS :: Error while creating CyvalixSerialPortWrapper");
	                	LOGGER.error(ex);
	                	throw ex;
	                }
	            }
	            return addModbusController(controllerJson);
	        }
            throw new Exception("ADD CONTROLLERS :: No controllers processed");
        }
    }
    
    /**
     * Parses the controller and, when it is not stored yet, gives it its identifier as name if the
     * name is null or empty, then pings it. Only a successful ping leads to the insert. A positive
     * id is set on the controller and added to the result; any other id sets an exception and a
     * failure count of 1. A failed ping is only logged, so the result then has neither data nor an
     * exception. Any exception, such as a missing field or an unknown com port, becomes the
     * result's exception text.
     */
    private JSONObject addModbusController(JSONObject controllerJson) {
    	LOGGER.info("ADD CONTROLLERS :: Adding RTU controller "+ controllerJson);
    	CyvalixControllerObject controllerObject = new CyvalixControllerObject();
    	try {
    		ModbusRtuController controller = ModbusUtil.getMockModbusRtuControllerFromJSON(controllerJson);
    		if (dbUtils.isControllerMissing(controller)) {
    			if ((controller.getName() == null || controller.getName().isEmpty())) {
    	            controller.setName(controller.getIdentifier());
    	        }
    			if (pingController(controller)) {	
    				LOGGER.info("ADD CONTROLLERS :: Ping Success!");
        			long modbusControllerId = dbUtils.addController(controller);
        			if (modbusControllerId > 0L) {
        				controller.setId(modbusControllerId);
        				controllerObject.addControllerData(controller);
        			}else {
        				controllerObject.setException("ADD CONTROLLERS :: Exception while adding controller with slave-Id " + controller.getSlaveId() + " and com port "+controller.getNetwork().getComPort());
        				controllerObject.setFailure(1);
        			}
        		}else {
        			LOGGER.info("ADD CONTROLLERS :: Ping failed!");
        		}
    		}else {
    			controllerObject.setException("ADD CONTROLLERS :: Controller already exists");
    			// An existing controller is still pinged, but the result of that ping does not
    			// change the returned object.
    			pingController(controller);
    		}
    	} catch (Exception e) {
    		LOGGER.info("Exception Occurred ",e);
    		controllerObject.setException(e.getMessage()+"-"+e.getLocalizedMessage());
    	}
    	return controllerObject.toJSON();	
    }
    
    /**
     * Opens an RTU master for the controller and returns whether its slave id answers
     * testSlaveNode. A failure to open or to test is logged and yields false. When a master was
     * opened, finally destroys it whether the test passed or threw.
     */
    private boolean pingController(ModbusRtuController controller) {
    	ModbusMaster rtuMaster = null;
		try {
			rtuMaster = ModbusUtil.getModbusRtuMaster(controller);
			LOGGER.info("ADD CONTROLLERS :: Pinging Controller: Slave id: " + controller.getSlaveId()
                    + ", Serial Port: " + controller.getNetwork().getComPort());
			boolean results = rtuMaster.testSlaveNode(controller.getSlaveId());
			LOGGER.info("ADD CONTROLLERS :: Ping Results: " + results);
			return results;
		} catch (Exception e) {
			LOGGER.info("ADD CONTROLLERS :: Exception while getting rtu master");
		} finally {
			if (rtuMaster != null) {
				rtuMaster.destroy();
			}
		}
		return false;
    }
    
    @Override
    public JSONObject editController(JSONObject object) {
        return null;
    }

    @Override
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception {
        // Only the points configured for the interval starting at startTime are read, copied into
        // a new list for getValue.
        return getValue(controller, new ArrayList<>(controller.getConfiguredPointsInCurrentInterval(startTime)));
    }

    /**
     * An exception stops the loop, points already read are kept and the exception is set on the
     * result. A point whose register type has no locator records an exception message. Any later
     * such point overwrites that message.
     */
    public CyvalixDataObject getValue(CyvalixController controller, List<CyvalixPoint> fPoints) throws Exception {
    	// The data object exists before the master is opened, so a failed open still returns it
    	// with the exception set instead of throwing.
    	CyvalixDataObject object  = new CyvalixDataObject(((CyvalixJavaController)controller).getChildJSON(),CONTROLLER_TYPE);
        ModbusRtuController modbusController = (ModbusRtuController) controller;
        ModbusMaster rtuMaster = null;
        try {
        	rtuMaster = ModbusUtil.getModbusRtuMaster(controller);
	        for (CyvalixPoint point : fPoints) {
	            // Each point must be a ModbusPoint; a failed cast is caught below like a read
	            // error and ends the loop.
	            BaseLocator<?> loc = ModbusUtil.getBaseLocator(modbusController.getSlaveId(), (ModbusPoint) point);
	            if (loc != null) {
	            	Object data = rtuMaster.getValue(loc);
	            	object.addData(point.getName(), data);
	            }else {
	            	object.setException("GET VALUE :: Data fetch failed for point " +point.getName());
	            }
	        }
        }catch(Exception e) {
        	LOGGER.info("GET VALUE :: Exception occurred ",e);
        	object.setException(e.getMessage()+"_"+e.getLocalizedMessage());
        }finally {
        	if (rtuMaster != null) {
        		rtuMaster.destroy();
        	}
        }
        return object;
    }

    @Override
    public List<? extends CyvalixController> getControllers() {
        try {
            return dbUtils.getControllers();
        } catch (Exception ex) {
            LOGGER.error("GET CONTROLLERS :: Exception while getting controllers ",ex);
        }
        return new ArrayList<>();
    }
    

    @Override
    public DiscoverPointsResponse addPoints(JSONObject jsonObject, int interval) throws Exception {
    	LOGGER.info("ADD POINTS :: Add points request : "+jsonObject);
        DiscoverPointsResponse response = new DiscoverPointsResponse(CyvalixControllerType.MODBUS_RTU);
        response.setConfigurePoint(true);
        List<CyvalixPoint> points = new ArrayList<>();
        ModbusRtuController controller = ModbusUtil.getModbusRtuControllerFromJson(jsonObject);
         if (controller != null) {
            response.setController(controller);
            JSONArray pointsData = (JSONArray) jsonObject.get("points");
            Objects.requireNonNull(pointsData, "ADD POINTS :: Points data cant be null");
            // failurePoints starts at the array size and drops by one for each point that passes,
            // so 5 points of which 3 pass give 2. A record that fails to parse is skipped and so
            // still counts as a failure.
            int failurePoints = pointsData.size();
            if (!pointsData.isEmpty()) {
	            for (Object data : pointsData) {
	                JSONObject pointData = (JSONObject) data;
	                ModbusPoint point = ModbusUtil.getMockPointFromJson(pointData,controller.getId());
	                if (point == null) {
	                    continue;
	                }
	                point.setInUse(true);
	                point.setInterval(interval);
	                point.setControllerId(controller.getId());
	                if (testPoint(controller, point)) {
	                    points.add(point);
	                    failurePoints--;
	                }
	            }
            }
            response.setPoints(points);
            response.setFailure(failurePoints);
        }
        return response;
    }
    
    /**
     * Opens a new master for each point and reads the point's register once; the point passes only
     * when a non-null value comes back. A failure to open returns false at once.
     */
    private boolean testPoint(ModbusRtuController controller, ModbusPoint point) {
        ModbusMaster rtuMaster;
        try {
            rtuMaster = ModbusUtil.getModbusRtuMaster(controller);
        }catch (Exception e) {
        	LOGGER.info("ADD POINTS :: Exception occurred ",e);
        	return false;
        }
        BaseLocator<?> locator = ModbusUtil.getBaseLocator(controller.getSlaveId(),point);
        try {
            Object data =  rtuMaster.getValue(locator);
            rtuMaster.destroy();
            if (data!=null) {
            	 LOGGER.info("ADD POINTS :: Test success "+point.getName()+", Value : "+data);
                 return true;
            }
        }catch (Exception e) {
        	LOGGER.info("ADD POINTS :: Exception occurred ",e);
        }
        // Reached after a null value or a read exception, and both end as a failed test.
        rtuMaster.destroy();
        LOGGER.info("ADD POINTS :: Test failed "+point.getName());
        return false;
    }

    @Override
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject payload) throws Exception {
        LOGGER.info("GET VALUE :: Get Configured Points value Request :  "+payload);
        ModbusRtuController rtuController = ModbusUtil.getModbusRtuControllerFromJson(payload);
        return getValue(rtuController,new ArrayList<>(rtuController.getConfiguredPoints()));
    }

    @Override
    public CyvalixDataObject setValue(JSONObject payload) throws Exception {
        CyvalixDataObject dataObject;
        LOGGER.info("SET VALUE :: Set values Request :  "+payload);
        ModbusRtuController controller = ModbusUtil.getModbusRtuControllerFromJson(payload);
        dataObject  = new CyvalixDataObject(controller.getChildJSON(),CONTROLLER_TYPE);
        List<ModbusPoint> setCallablePoints = PointsUtils.getModbusPointFromJSON(controller, payload);
        try {
	        return ModbusUtil.setValue(controller, controller.getSlaveId(),setCallablePoints);
        } catch (Exception e) {
        	LOGGER.error("SET VALUE :: Exception Occurred ",e);
        	dataObject.setException(e.getMessage()+"-"+e.getLocalizedMessage());
        }
        return dataObject;
    }

    @Override
    public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception {
        throw new Exception("Not Supported");
    }

    @Override
    public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) throws Exception {
    	throw new Exception("Not Supported");
    }

    @Override
    public void onShutDown() {

    }

	@Override
	public JSONObject getStatus(JSONObject jsonObject) {
		return null;
	}

	@Override
	public DiscoverPointsResponse postDiscoverPoints(DiscoverPointsResponse discoverPointsResponse) throws Exception {
		List<ModbusPoint> discoveredPoints = ModbusUtil.castToModbusPoints(discoverPointsResponse.getPoints());
        List<ModbusPoint> addPointsToDb = new ArrayList<>();
        if (!discoveredPoints.isEmpty()) {
            for(ModbusPoint point : discoveredPoints) {
                if(dbUtils.isPointMissing(point)) {
                	addPointsToDb.add(point);
                } else {
                    LOGGER.info("POST DISCOVERY POINTS :: Point "+point.getName()+" Already exists in DB");
                }
            }
            LOGGER.info("POST DISCOVERY POINTS :: Existing points in DB: " + (discoveredPoints.size()-addPointsToDb.size()));
            LOGGER.info("POST DISCOVERY POINTS :: Total Points Added: "+ discoveredPoints.size());
            String failures = dbUtils.addPoints(addPointsToDb);
            // The insert reports failures as one comma-separated string, so "a,b" counts 2 and an
            // empty string counts 0.
            discoverPointsResponse.setFailure(failures.isEmpty() ? 0 : failures.split(",").length);
            // The response's points are replaced by every point stored for its controller,
            // including those that existed before this discovery.
            discoverPointsResponse.setPoints(dbUtils.getPoints(discoverPointsResponse.getController()));
        }
		return discoverPointsResponse;
	}
	
	@Override
    public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) throws Exception {
		throw new Exception("Not Supported");
	}


	@Override
	public DiscoverControllersResponse discoverControllers(JSONObject jsonObject) throws Exception {
		throw new Exception("Not Supported");
	}

	@Override
	public JSONObject resetController(JSONObject object) {
		return null;
	}
}

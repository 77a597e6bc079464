/*
 * Serves RDM devices reached over SOAP as a protocol utility. At startup, stored controllers are
 * loaded into a static map, and later requests find a controller there by the "name" field of the
 * request's "controller" object. addControllers asks a SOAP URL for its device list and registers,
 * persists and maps one controller per device, and discoverPoints fetches and stores a
 * controller's points. Reads go through getValue, which fetches all of a device's points in one
 * call and keeps the requested names, while setValue sends the request values and echoes them back
 * on success. The map and the database helper are static, so every instance shares them.
 */
package com.cyvalix.agent.protocolutils.rdm;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.rdm.RDMController;
import com.cyvalix.agent.contexts.rdm.RDMPoint;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.agent.protocolutils.bacnet.ip.DataBaseUtilsImpl;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.tables.RDMPointTable;
import com.cyvalix.agent.util.PointsUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.soap.SOAPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RDMUtils implements CyvalixProtocolUtility {
    private static final CyvalixLogger LOGGER = new CyvalixLogger(RDMUtils.class.getName());

    private static final CyvalixControllerType CONTROLLER_TYPE = CyvalixControllerType.RDM;
    /**
     * Startup keys entries by getKey() and addControllers by getName(), which is set to getKey(),
     * so request lookups by name find controllers from either path.
     */
    private static final Map<String, RDMController> CONTROLLER_MAP = new HashMap<>();
    /**
     * Database helper bound to the RDM controller type, shared by all instances.
     */
    private static DataBaseUtils dbUtils = new DataBaseUtilsImpl(CyvalixControllerType.RDM);

    @Override
    public void onStartup() throws Exception {
        loadControllersFromDB();
    }

    private void loadControllersFromDB() throws Exception {
        // getControllers() is called separately for the null check, the size check and the stream;
        // nothing is loaded when it returns null or an empty list.
        if (dbUtils.getControllers() != null && dbUtils.getControllers().size() > 0) {
        	// Null entries are dropped before the cast, and every remaining entry is cast to
        	// RDMController.
        	List<RDMController> controllers = dbUtils.getControllers().stream()
					.filter(Objects::nonNull)
					.map(item -> (RDMController)item)
					.collect(Collectors.toList());
            LOGGER.info(controllers.size() + " controllers found in DB");
            loadControllersToMap(controllers);
            LOGGER.info(CONTROLLER_MAP.size() + " controllers loaded");
            // Logs every mapped controller with its key as JSON.
            CONTROLLER_MAP.keySet().forEach(key -> LOGGER.info(key +" : "+CONTROLLER_MAP.get(key).toJSON().toString()));
            System.out.println("Started");
        }
    }

    private void loadControllersToMap(List<RDMController> controllers) throws URISyntaxException {
        for (RDMController controller : controllers) {
            // A later controller with the same key replaces an earlier one, so the loaded count
            // logged afterwards can be lower than the found count.
            CONTROLLER_MAP.put(controller.getKey(), controller);
        }
    }

    @Override
    public void onShutDown() throws Exception {
    }

    @Override
    public List<CyvalixController> getControllers() {
        try {
            // Returns a new list, so callers changing it do not change the map.
            return new ArrayList<>(CONTROLLER_MAP.values());
        } catch (Exception e) {
            LOGGER.error("Exception occurred ", e);
            return new ArrayList<>();
        }
    }

    @Override
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller,long startTime) throws Exception {
        // Only points the controller reports as configured for the interval at startTime are read;
        // the collection is treated as RDMPoint elements.
        Collection<? extends CyvalixPoint> configuredPointsInCurrentInterval = controller.getConfiguredPointsInCurrentInterval(startTime);
        LOGGER.info("Getting value for " + configuredPointsInCurrentInterval);
        List<RDMPoint> points = new ArrayList<>((Collection<RDMPoint>) configuredPointsInCurrentInterval);
        CyvalixDataObject response = getValue(controller, points);
        LOGGER.info("Get Value response " + response);
        return response;
    }

    /**
     * Makes one get-slave SOAP call that returns all of the device's points and keeps values only
     * for names in the request, so requested names the device lacks produce no entry. Example:
     * request A and B, device returns A, B and C, result data is one object {A: valueA, B:
     * valueB}.
     */
    private CyvalixDataObject getValue(CyvalixController controller, Collection<RDMPoint> pointsList) throws SOAPException {
        RDMController rdmController = (RDMController)controller;
        Collection<String> pointNames = pointsList.stream().map(CyvalixPoint::getName).collect(Collectors.toList());
        // The response header comes from the stored controller's child JSON.
        CyvalixDataObject dataObject = new CyvalixDataObject(rdmController.getChildJSON(), CyvalixControllerType.RDM);
        JSONObject pointVsValues = new JSONObject();
        for (RDMPoint point : RDMSoapUtils.callGetSlaveService(rdmController.getUrl(),rdmController.getDevice(),rdmController.getUserName(),rdmController.getPassword())) {
            if (pointNames.contains(point.getName())) {
                pointVsValues.put(point.getName(), point.getValue());
            }
        }
        JSONArray data = new JSONArray();
        // All values go into a single object inside a one-element array.
        data.add(pointVsValues);
        dataObject.setData(data);
        return dataObject;
    }

    @Override
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject jsonObject) throws Exception {
        LOGGER.info("Get value request : " + jsonObject);
        JSONObject controllerJson = (JSONObject) jsonObject.get("controller");
        // The map key is the controller key, which addControllers also uses as the name.
        RDMController controller = CONTROLLER_MAP.get(controllerJson.get("name").toString());
        // An interval of -1 leaves each point's interval as stored.
        List<RDMPoint> pointsList = getPointsFromController(controller, jsonObject, -1);
        return getValue(controller, pointsList);
    }

    @Override
    public CyvalixDataObject setValue(JSONObject jsonObject) throws Exception {
        LOGGER.info("Set value request : " + jsonObject);
        JSONObject controllerJson = (JSONObject) jsonObject.get("controller");
        RDMController controller = CONTROLLER_MAP.get(controllerJson.get("name").toString());
        List<RDMPoint> pointsList = getPointsFromController(controller, jsonObject, -1);
        // All points are written with their request values in a single SOAP call.
        boolean isSuccess = RDMSoapUtils.callSetSlaveService(controller.getUrl(),controller.getDevice(),pointsList,controller.getUserName(),controller.getPassword());
        // The header uses the request's controller JSON; data is set only when the service reports
        // success, so a failed write returns the header without data.
        CyvalixDataObject dataObject = new CyvalixDataObject(controllerJson, CyvalixControllerType.RDM);
        if (isSuccess) {
            JSONArray data = new JSONArray();
            JSONObject object = new JSONObject();
            pointsList.forEach(p -> object.put(p.getName(), p.getValue()));
            data.add(object);
            dataObject.setData(data);
        }
        return dataObject;
    }

    /**
     * Resolves each request entry's "name" to the stored point under RDMPointTable.PATH, keeping
     * request order. A "value" key overrides the point's value as a string, and the interval is
     * applied only when it is zero or more.
     */
    private List<RDMPoint> getPointsFromController(RDMController controller, JSONObject jsonObject, int interval) throws Exception {
        List<RDMPoint> points = new ArrayList<>();
        JSONArray pointsArray = (JSONArray) jsonObject.get("points");
        for (Object p : pointsArray) {
            JSONObject point = (JSONObject) p;
            RDMPoint rdmPoint = (RDMPoint) PointsUtils.getPointFromDB(controller, RDMPointTable.PATH, point.get("name"));
            if (point.containsKey("value")) {
                String value = point.get("value").toString();
                rdmPoint.setValue(value);
            }
            if (rdmPoint != null && interval >= 0) {
                rdmPoint.setInterval(interval);
            }
            points.add(rdmPoint);
        }
        return points;
    }

    /**
     * Returns null, so callers get no data object for subscription requests.
     */
    @Override
    public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) throws Exception {
        DiscoverPointsResponse response = new DiscoverPointsResponse(CyvalixControllerType.RDM);
        JSONObject controllerJson = (JSONObject) jsonObject.get("controller");
        // Logs every map entry before the lookup to help trace a missing name.
        CONTROLLER_MAP.keySet().forEach(k -> LOGGER.info(k +" :: "+ CONTROLLER_MAP.get(k)));
        RDMController controller = CONTROLLER_MAP.get(controllerJson.get("name").toString());
        // An unknown name ends discovery with an exception before any SOAP call.
        if (controller == null) {
            throw new Exception("Controller not found in map");
        }
        int failure = 0;
        List<CyvalixPoint> pointsArray = new ArrayList<>();
        // Each returned point is tagged with the controller id and stored. A point whose store
        // throws is counted as a failure and left out of the response, so the response points plus
        // the failure count equal the number the service returned.
        List<RDMPoint> points = RDMSoapUtils.callGetSlaveService(controller.getUrl(),controller.getDevice(),controller.getUserName(),controller.getPassword());
        for (RDMPoint p : points) {
            try {
                p.setControllerId(controller.getId());
                DbUtil.addPoint(p);
                pointsArray.add(p);
            } catch (Exception ex) {
                LOGGER.error("Exception while adding point : " + p);
                failure++;
            }
        }
        response.setController(controller);
        response.setPoints(pointsArray);
        response.setFailure(failure);
        return response;
    }

    @Override
    public DiscoverControllersResponse discoverControllers(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public JSONObject addControllers(JSONObject jsonObject) throws Exception {
        // Registers the RDM protocol utility with the agent before any devices are read.
        CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);
        JSONObject controllerJson = (JSONObject) jsonObject.get("controller");
        String userName=null;
        String password=null;
        // Credentials are taken only when both keys are present; otherwise both stay null and are
        // passed on as null.
        if ((controllerJson.containsKey("username"))&&(controllerJson.containsKey("password"))) {
            userName = (String) controllerJson.get("username");
            password = (String) controllerJson.get("password");
        }
        CyvalixDataObject cyvalixDataObject = new CyvalixDataObject();
        int failure = 0;
        JSONArray controllerList = new JSONArray();
        String url = controllerJson.get("url").toString();
        // Each device name reported at the URL becomes one controller sharing that URL and those
        // credentials.
        List<String> deviceNameList=RDMSoapUtils.callGetSlaveListService(url,userName,password);
        for(String name:deviceNameList){
            RDMController controller = new RDMController();
            controller.setDevice(name);
            controller.setUrl(url);
            controller.setUserName(userName);
            controller.setPassword(password);
            // The name is set to getKey() after the other fields are filled, so this map key
            // matches the one startup uses.
            controller.setName(controller.getKey());
            try {
                // The map and the response list are updated only after the database add succeeds;
                // a failed add only raises the failure count.
                DbUtil.addController(controller);
                CONTROLLER_MAP.put(controller.getName(),controller);
                JSONObject controllerObject = new JSONObject();
                controllerObject.put("controller", controller.getChildJSON());
                controllerObject.put("controllerType", CyvalixControllerType.RDM.asInt());
                controllerList.add(controllerObject);
            }catch(Exception ex){
                failure++;
                LOGGER.error("Exception while adding RDM controller",ex);
                ex.printStackTrace();
            }
        }
        cyvalixDataObject.setData(controllerList);
        cyvalixDataObject.setFailure(failure);
        // Returns JSON holding one {controller, controllerType} entry per device added, plus the
        // failure count.
        return cyvalixDataObject.toJSON();
    }

    @Override
    public JSONObject getStatus(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public JSONObject editController(JSONObject object) throws Exception {
        return null;
    }

    @Override
    public JSONObject resetController(JSONObject object) throws Exception {
        return null;
    }

    @Override
    public DiscoverPointsResponse addPoints(JSONObject object,int interval) throws Exception {
        return null;
    }
}

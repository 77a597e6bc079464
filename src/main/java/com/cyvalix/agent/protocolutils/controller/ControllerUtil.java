/*
 * Turns controller commands that arrive as JSON payloads into database updates of which points are
 * configured, and builds the JSON reply. The two per-controller commands share one path: read the
 * controller type code from the payload, build the controller and its points from it, hand the
 * points to DbUtil, and list each point name with true in the reply when any row changed.
 * configureAllPoints instead resolves controller ids, plus point ids filtered by instance type for
 * BACNET_IP, then configures them in one DbUtil call. The class keeps no state besides its logger.
 */
package com.cyvalix.agent.protocolutils.controller;

import com.cyvalix.agent.constants.AgentConstants;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.fw.cb.ControllerCommandUtil;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.util.ControllersUtils;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ControllerUtil implements ControllerCommandUtil {

    private static final Logger LOGGER = LogManager.getLogger(ControllerUtil.class.getName());

    @Override
    public JSONObject configurePoints(JSONObject payload, int interval) throws Exception {
        LOGGER.info("CONFIGURE POINTS :: Configure points request");
        CyvalixControllerType controllerType = CyvalixControllerType.valueOf(AgentConstants.getControllerType(payload));
        CyvalixJavaController controller = ControllersUtils.getControllerFromJSON(payload,controllerType);
        LOGGER.info("CONFIGURE POINTS :: Configuring points for controller - " + controller.getName());
        CyvalixDataObject cyvalixObject = new CyvalixDataObject(controller.getChildJSON(), controllerType);
        List<? extends CyvalixJavaPoint> points = PointsUtils.getPointsFromPayload(controller, payload);
        LOGGER.info("CONFIGURE POINTS :: Configuring " + points.size() + " points");
        // Copies into a List of CyvalixPoint because a wildcard list of subtypes cannot be passed
        // where List<CyvalixPoint> is expected.
        List<CyvalixPoint> fPoints = new ArrayList<CyvalixPoint>(points);
        long rowsUpdated = DbUtil.configurePoints(fPoints, interval);
        // Success is judged by the row count alone: with 3 points and 2 rows updated, all three
        // names are still reported true; with 0 rows the reply holds just the controller JSON, and
        // no exception is raised.
        if (rowsUpdated > 0) {
            points.forEach(point -> cyvalixObject.addData(point.getName(), true));
            LOGGER.info("CONFIGURE POINTS :: Number of points configured : " + rowsUpdated);
        } else {
            LOGGER.error("CONFIGURE POINTS :: Configuring points failed");
        }
        return cyvalixObject.toJSON();
    }
    @Override
    public JSONObject unConfigurePoints(JSONObject payload) throws Exception {
        LOGGER.info("UNCONFIGURE POINTS :: Un Configure points request");
        CyvalixControllerType controllerType = CyvalixControllerType.valueOf(AgentConstants.getControllerType(payload));
        CyvalixJavaController controller = ControllersUtils.getControllerFromJSON(payload,controllerType);
        LOGGER.info("UNCONFIGURE POINTS :: Un Configuring points for controller - " + controller.getName());
        CyvalixDataObject cyvalixObject = new CyvalixDataObject(controller.getChildJSON(), controllerType);
        List<? extends CyvalixJavaPoint> points = PointsUtils.getPointsFromPayload(controller, payload);
        LOGGER.info("UNCONFIGURE POINTS :: Un Configuring " + points.size() + " points");
        List<CyvalixPoint> fPoints = new ArrayList<CyvalixPoint>(points);
        long rowsUpdated = DbUtil.removeConfiguredPoints(fPoints);
        if (rowsUpdated > 0) {
            points.forEach(point -> cyvalixObject.addData(point.getName(), true));
            LOGGER.info("UNCONFIGURE POINTS :: Number of points Un configured : " + rowsUpdated);
        } else {
            LOGGER.error("UNCONFIGURE POINTS :: Un Configuring points failed");
        }
        return cyvalixObject.toJSON();
    }

    @Override
    public JSONObject configureAllPoints(JSONObject payload, int interval) throws Exception {
        LOGGER.info("CONFIGURE ALL POINTS :: Configure All points Command!");
        int controllerType = AgentConstants.getControllerType(payload);
        CyvalixDataObject cyvalixObject = new CyvalixDataObject(CyvalixControllerType.valueOf(controllerType));
        List<Long> instanceTypes = new ArrayList<>();
        if(CyvalixControllerType.valueOf(controllerType) == CyvalixControllerType.BACNET_IP){
            // BACNET_IP requests must carry filterInstanceTypes; a missing key or null value stops
            // the command before any database work, while an empty list passes this check.
            if(!payload.containsKey("filterInstanceTypes") || payload.get("filterInstanceTypes") == null){
                throw new Exception("CONFIGURE ALL POINTS :: Instance types can't be empty");
            }
            instanceTypes = (List<Long>) payload.get("filterInstanceTypes");
        }
        // The controllers array is required for every type; an empty array selects all controllers
        // of this type, and a non-empty one restricts the lookup to the listed controllers.
        JSONArray controllers = (JSONArray) payload.get("controllers");
        List<Long> controllerIds;
        if(controllers.isEmpty()){
            controllerIds = ControllersUtils.getControllerIds(controllerType);
        } else {
            controllerIds = ControllersUtils.getControllerIds(controllerType, controllers);
        }
        if (controllerIds.isEmpty()){
            throw new FieldMissingException("CONFIGURE ALL POINTS :: Controllers not found in cyvalix db");
        }
        // Stays empty for every type other than BACNET_IP, and that empty list is what
        // configureAllPoints receives.
        List<Long> pointIds = new ArrayList<>();
        if(CyvalixControllerType.valueOf(controllerType) == CyvalixControllerType.BACNET_IP){
            pointIds = DbUtil.getBacnetPointIds(controllerIds,instanceTypes);
        }
        DbUtil.configureAllPoints(controllerIds, interval,pointIds);
        cyvalixObject.setInterval(interval);
        // The reply echoes the request's controllers array, not the resolved ids, so a request
        // with an empty array gets empty data back even though all controllers of the type were
        // configured.
        cyvalixObject.setData(controllers);
        return cyvalixObject.toJSON();
    }
}

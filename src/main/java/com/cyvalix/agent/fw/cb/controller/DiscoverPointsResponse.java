/*
 * Holds the outcome of point discovery for one controller: the found points, counts of new and
 * existing points, a configure flag, node ids and the current node. toJSON turns them into the
 * message published with the DEVICE_POINTS publish type.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.fw.constants.PublishType;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DiscoverPointsResponse extends CyvalixAgentResponse {

    private CyvalixController controller;
    public CyvalixController getController ()
    {
        return controller;
    }

    public void setController (CyvalixController controller)
    {
        this.controller = controller;
    }

    private boolean configurePoint = false;

    private int newPoints=0;


    private int existingPoints=0;

    /**
     * Kept for callers only; toJSON does not write it.
     */
    private List<JSONObject> objectNodeIds;

    private String currentNode;

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public List<JSONObject> getObjectNodeIds() {
        return objectNodeIds;
    }

    public void setObjectNodeIds(List<JSONObject> objectNodeIds) {
        this.objectNodeIds = objectNodeIds;
    }

    public int getNewPoints() {
        return newPoints;
    }

    public void setNewPoints(int newPoints) {
        this.newPoints = newPoints;
    }


    public int getExistingPoints() {
        return existingPoints;
    }

    public void setExistingPoints(int existingPoints) {
        this.existingPoints = existingPoints;
    }

    public boolean isConfigurePoint() {
        return configurePoint;
    }
    public void setConfigurePoint(boolean configurePoint) {
        this.configurePoint = configurePoint;
    }

    /**
     * Starts empty, so toJSON writes an empty data array when no points were added.
     */
    private List<CyvalixPoint> points = new ArrayList<>();

    public DiscoverPointsResponse (CyvalixControllerType controllerType)
    {
        super(controllerType);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        // Only the "controller" entry of the controller's own JSON is copied, and this throws
        // NullPointerException if no controller was set.
        jsonObject.put("controller", getController().toJSON().get("controller"));
        JSONArray jsonArray = new JSONArray();
        for(CyvalixPoint point : getPoints()){
            jsonArray.add(point.toJSON());
        }
        jsonObject.put("data",jsonArray);
        jsonObject.put("publishType", PublishType.DEVICE_POINTS.asInt());
        // The timestamp is taken at serialisation, so two calls give different values.
        jsonObject.put("timestamp", System.currentTimeMillis());
        jsonObject.put("controllerType", getControllerType().asInt());
        // failure is always written, and it is 0 when never set.
        jsonObject.put("failure", getFailure());
        jsonObject.put("configure",isConfigurePoint());
        // Zero counts are left out, so a receiver sees a key only for a positive count; for
        // example existingPoints 0 and newPoints 3 writes only newPoints.
        if (existingPoints > 0) {
            jsonObject.put("existingPoints",getExistingPoints());
        }
        if (newPoints > 0) {
            jsonObject.put("newPoints",getNewPoints());
        }
        // A null or empty current node is omitted.
        if(currentNode != null && !currentNode.isEmpty()){
            jsonObject.put("currentNode",getCurrentNode());
        }
        return jsonObject;
    }

    public void setPoints(List<CyvalixPoint> points) {
        this.points = points;
    }
    public List<CyvalixPoint> getPoints() {
        return points;
    }
}

/*
 * Keeps the agent's register of controller points under debug and handles start and stop requests
 * for them. processDebugData reads a request, gives each point a poll count and interval, then
 * adds or removes the points under the shared lock. It answers with the full set of points still
 * under debug. The points are stored in POINTS_TO_DEBUG, keyed by controller name and then point
 * name, with the controller JSON in CONTROLLERS. A polling loop reads both maps, and the points it
 * reads are the same JSON objects stored here.
 */
package com.cyvalix.agent.fw.debugger;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DebuggerHandler {
    private static final String START = "start";
    private static final String STOP = "stop";
    /**
     * Both maps are only written under lock, in addPointsToDebugger and removePointsFromDebugger; a
     * controller name is added to or dropped from both maps together.
     */
    static Map<String, Map<String, JSONObject>> POINTS_TO_DEBUG= new HashMap<>();
    /**
     * Holds the controller JSON from the most recent add for each controller name; each add
     * replaces it.
     */
    static Map<String, JSONObject> CONTROLLERS = new HashMap<>();
    /**
     * Guards POINTS_TO_DEBUG and CONTROLLERS; it is public so that code outside this class can
     * take the same lock.
     */
    public static final Object lock = new Object();

    /**
     * Returns a copy of the map and of each controller's point map, taken under the lock, so
     * callers iterate it while other threads add or remove points.
     */
    public static Map<String, Map<String, JSONObject>> getPointsToDebug(){
        synchronized (lock){
            Map<String, Map<String, JSONObject>> pointsToDebug = new HashMap<>();
            POINTS_TO_DEBUG.forEach((controllerName, points) -> pointsToDebug.put(controllerName, new HashMap<>(points)));
            return pointsToDebug;
        }
    }

    /**
     * Returns the live map rather than a copy, and reads it without taking the lock.
     */
    public static Map<String, JSONObject> getCONTROLLERS(){
        return CONTROLLERS;
    }

    /**
     * A controller without a "name" key is ignored, as is each point without one. The controller
     * entry is written only when at least one named point is added.
     */
    public static void addPointsToDebugger(JSONObject controller, JSONArray points){
        if (controller.containsKey("name")){
            String controllerName = controller.get("name").toString();
            Map<String, JSONObject> pointNameVsObject;
            for (Object p: points){
                JSONObject point = (JSONObject) p;
                if (point.containsKey("name")){
                    String pointName = point.get("name").toString();
                    synchronized (lock) {
                        // The first point for a controller creates its inner map; later points go
                        // into the existing one.
                        if (POINTS_TO_DEBUG.get(controllerName) == null) {
                            pointNameVsObject = new HashMap<>();
                        } else {
                            pointNameVsObject = POINTS_TO_DEBUG.get(controllerName);
                        }
                        // Adding a point name that is already stored replaces the stored object,
                        // so a second start request resets that point's count and interval.
                        pointNameVsObject.put(pointName, point);
                        POINTS_TO_DEBUG.put(controllerName, pointNameVsObject);
                        CONTROLLERS.put(controllerName,controller);
                    }
                }
            }
        }
    }

    /**
     * Removing the last point of a controller drops the controller from both maps. Names that are
     * not stored are skipped silently.
     */
    public static void removePointsFromDebugger(JSONObject controller, JSONArray points){
        if (controller.containsKey("name")) {
            String controllerName = controller.get("name").toString();
            synchronized (lock) {
                if (POINTS_TO_DEBUG.containsKey(controllerName)) {
                    Map<String, JSONObject> mapOfPoints = POINTS_TO_DEBUG.get(controllerName);
                    for (Object p : points) {
                        JSONObject point = (JSONObject) p;
                        if (point.containsKey("name")) {
                            String pointName = point.get("name").toString();
                            mapOfPoints.remove(pointName);
                        }
                        // This check sits inside the loop, so the controller entry goes as soon as
                        // its map empties. Later points in the array then act on the detached map.
                        if (mapOfPoints.size() == 0) {
                            POINTS_TO_DEBUG.remove(controllerName);
                            CONTROLLERS.remove(controllerName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the six keys must be present, otherwise only an "exception" entry is returned. The
     * request's JSON objects are changed in place: the controller gets controllerType, and each
     * point gets count and interval.
     */
    public static JSONObject processDebugData(JSONObject object) {
        JSONObject res = new JSONObject();
        if (object.containsKey("controller") && object.containsKey("controllerType") && object.containsKey("points") && object.containsKey("debug") && object.containsKey("interval") && object.containsKey("duration")){
            long interval = Long.parseLong(object.get("interval").toString());
            long duration = Long.parseLong(object.get("duration").toString());
            // Number of polls the point gets. For example, duration 10 and interval 2 give 5. An
            // interval of zero throws ArithmeticException, and a duration shorter than the
            // interval gives 0.
            long count = duration / interval;
            JSONObject controller = (JSONObject) object.get("controller");
            // Copied onto the controller because the polling loop reads the type from the stored
            // controller object, not from the request.
            controller.put("controllerType", object.get("controllerType"));
            JSONArray points = (JSONArray) object.get("points");
                for (Object point :
                        points) {
                    JSONObject p = (JSONObject) point;
                    p.put("count", count);
                    p.put("interval", interval);
                }
            String debug = object.get("debug").toString();
            // Any debug value other than start or stop changes nothing, but the current state is
            // still returned.
            if (debug.equals(START)) {
                addPointsToDebugger(controller, points);
            } else if (debug.equals(STOP)) {
                removePointsFromDebugger(controller, points);
            }
                // The response type comes from this request's controller, while its data lists
                // every controller currently under debug.
                CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.valueOf(Integer.parseInt(controller.get("controllerType").toString())));
                for (String controllerName : getPointsToDebug().keySet()) {
                    dataObject.addData(controllerName, getPointsToDebug().get(controllerName));
                }
            res = dataObject.toJSON();
        }else {
            res.put("exception", "Missing keys");
        }
        return res;
    }
}

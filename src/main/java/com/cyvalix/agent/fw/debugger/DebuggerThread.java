/*
 * Runs a loop that about once a minute polls the points registered for debug and queues their
 * values as agent events. Each pass records the minute it started in the shared static startTime.
 * isTurn then uses that minute to pick the points that are due and to count down their remaining
 * polls. The last due poll removes the point from the register. The loop then sleeps until the
 * next whole minute after startTime. A failure while reading one controller is queued as an error
 * response for that controller.
 */
package com.cyvalix.agent.fw.debugger;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.fw.queue.MessageQueue;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DebuggerThread implements Runnable{
    private static final Logger LOGGER = LogManager.getLogger(DebuggerThread.class.getName());
    /**
     * Static and written once per pass before isTurn reads it, so every point in one pass is
     * judged against the same minute.
     */
    private static long startTime = 0L;
    @Override
    public void run() {
        while(true){
            try {
                startTime = roundOffToRecentMinute(System.currentTimeMillis());
                Map<String, Map<String, JSONObject>> pointsToDebug = DebuggerHandler.getPointsToDebug();
                Map<String, JSONObject> controllers = DebuggerHandler.getCONTROLLERS();
                // pointsToDebug is a copy, so isTurn and debug requests can change the live maps
                // during the pass.
                for (String controllerName : new ArrayList<>(pointsToDebug.keySet())) {
                    // The controller entry is read from the live map, so it may already have been
                    // removed by a stop request during the pass.
                    JSONObject controllerObject = controllers.get(controllerName);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("controller", controllerObject);
                    if (controllerObject.containsKey("controllerType")) {
                        CyvalixControllerType controllerType = CyvalixControllerType.valueOf(Integer.parseInt(controllerObject.get("controllerType").toString()));
                        try {
                            JSONArray pointsArray = new JSONArray();
                            // The copied map holds the same point objects as the register, so the
                            // count written by isTurn persists into later passes.
                            for (JSONObject pointJson : new ArrayList<>(pointsToDebug.get(controllerName).values())) {
                                if (isTurn(controllerObject, pointJson)) {
                                    pointsArray.add(pointJson);
                                }
                            }
                            jsonObject.put("points", pointsArray);
                            LOGGER.info("DEBUG OBJECT :"+jsonObject);
                            // Reads the current values of the due points through the controller's
                            // protocol utility. This runs even when no point is due, in which case
                            // the points array is empty.
                            CyvalixProtocolUtility controllerUtility = CyvalixSubscriptionHandler.getProtocolUtility(controllerObject);
                            CyvalixDataObject dataObject = controllerUtility.getValueForConfiguredPoints(jsonObject);
                            JSONObject debuggerResponse = dataObject.toJSON();
                            debuggerResponse.put("publishType", PublishType.AGENT_EVENTS.asInt());
                            MessageQueue.addMessage(debuggerResponse);
                        } catch (Exception e) {
                            CyvalixDataObject errorDataObject = new CyvalixDataObject(controllerType);
                            errorDataObject.setException(e.getMessage());
                            JSONObject errorResponse = errorDataObject.toJSON();
                            errorResponse.put("publishType", PublishType.AGENT_EVENTS.asInt());
                            MessageQueue.addMessage(errorResponse);
                        }
                    }
                }
                // Reached after a failed pass too, so a repeated error still waits about a minute
                // between attempts.
                waitTime(startTime);
            }catch (Exception e){
                e.printStackTrace();
                waitTime(startTime);
            }
        }
    }

    /**
     * Sleeps until one minute after startTime. For example, a pass starting at 12:00:00 that ends
     * at 12:00:07 sleeps 53 s. If the pass ran past that minute, it sleeps a full 60 s instead.
     */
    private static void waitTime(long startTime){
        long timeToSleep = 60000L;
        long sleepTime = (startTime+timeToSleep) - System.currentTimeMillis();
        if (sleepTime <0){
            sleepTime = timeToSleep;
        }
        sleep(sleepTime);
    }

    private static void sleep(long millis){
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e){
            // An interrupt only ends the current sleep; the loop carries on.
            LOGGER.info("Interrupted exception " + e);
        }
    }

    /**
     * Truncates to the start of the minute: 125432 ms becomes 125 s, then 120 s, then 120000 ms.
     */
    private long roundOffToRecentMinute(long currentTimeMillis){
        long seconds = currentTimeMillis / 1000;
        long recentMinute = seconds - (seconds % 60);
        return recentMinute * 1000;
    }

    /**
     * The count is the number of polls left, so it is decremented only on passes where the point
     * is due.
     */
    private boolean isTurn(JSONObject controllerJson, JSONObject pointJson){
        // interval is in minutes; a point is due when the minutes past the hour are a multiple of it
        if (pointJson.containsKey("interval")) {
            // Only a due point uses up one of its polls. A point whose count is 0 is skipped, and
            // one with 1 is removed from the register. Otherwise the count drops by one.
            if (pointJson.containsKey("count") && getMinutesFromMostRecentHour(startTime) % Long.parseLong(pointJson.get("interval").toString()) == 0) {
                long count = Long.parseLong(pointJson.get("count").toString());
                if (count == 0) {
                    return false;
                } else if (count == 1){
                    JSONArray array = new JSONArray();
                    array.add(pointJson);
                    DebuggerHandler.removePointsFromDebugger(controllerJson, array);
                } else {
                    count -= 1;
                    pointJson.put("count", count);
                }
            }
            long interval = Long.parseLong(pointJson.get("interval").toString());
            long minutesFromPastWholeHour = getMinutesFromMostRecentHour(startTime);
            // Due check for the same minute. For example, at 15 minutes past the hour, interval 5
            // is due and interval 4 is not.
            if(minutesFromPastWholeHour % interval == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Minutes elapsed since the last whole hour of epoch time. For example, 3725 s gives 3600 s,
     * so the result is 125 / 60 = 2.
     */
    private long getMinutesFromMostRecentHour(long sTime){
        long seconds = sTime / 1000;
        long mostRecentHour = seconds - (seconds % 3600);
        return (seconds - mostRecentHour)/60;
    }
}

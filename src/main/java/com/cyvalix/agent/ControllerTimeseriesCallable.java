/*
 * Reads one controller's values for a single interval start and either publishes them over MQTT or
 * records the controller as unresponsive. call() names the worker thread after the controller and
 * hands the values given at construction to a private method that does the work. The unresponsive
 * set and map are passed in by the caller and shared by every task of the same interval, so they
 * receive concurrent writes from several pool threads.
 */
package com.cyvalix.agent;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ControllerTimeseriesCallable implements Callable<Void> {

    /**
     * The logger is named after CyvalixAgent, so this task's output follows that logger's level
     * and appenders.
     */
    private static final Logger LOGGER = LogManager.getLogger(CyvalixAgent.class.getName());

    private CyvalixController controller;
    private Set<Long> unresponsiveControllersInCurrentInterval;
    private Map<Long,CyvalixController> unresponsiveControllersMap;
    private CyvalixProtocolUtility protocolUtility;
    private long startTime;
    /**
     * Set at the end of every run: after a publish, a flag, a skip or a caught exception alike.
     */
    private boolean isDone =false;


    ControllerTimeseriesCallable(CyvalixController controller, Set<Long> unresponsiveControllersInCurrentInterval, Map<Long, CyvalixController> unresponsiveControllersMap, CyvalixProtocolUtility protocolUtility, long startTime) {
        this.controller = controller;
        this.protocolUtility = protocolUtility;
        this.startTime = startTime;
        this.unresponsiveControllersMap = unresponsiveControllersMap;
        this.unresponsiveControllersInCurrentInterval = unresponsiveControllersInCurrentInterval;
    }

    @Override
    public Void call() {
        // Pool threads keep the name after the task ends, so log lines show the controller of the
        // task they last ran.
        Thread.currentThread().setName("timeseries-"+controller.getName());
        return getAndPublishTimeseriesForController(controller,unresponsiveControllersInCurrentInterval,unresponsiveControllersMap, protocolUtility, startTime);
    }


    private Void getAndPublishTimeseriesForController(CyvalixController controller, Set<Long> unresponsiveControllersInCurrentInterval, Map<Long, CyvalixController> unresponsiveControllersMap, CyvalixProtocolUtility protocolUtility, long startTime) {
        try{
            LOGGER.debug("Start-Time : " + startTime);
            // Only points due at this interval start count; with none due, nothing is read,
            // published or flagged.
            Collection<? extends CyvalixPoint> configuredPointsInCurrentInterval = controller.getConfiguredPointsInCurrentInterval(startTime);

            if(!configuredPointsInCurrentInterval.isEmpty()) {
                CyvalixDataObject dataObject = protocolUtility.getValueForCurrentInterval(controller, startTime);
                JSONObject timeseriesData = dataObject.toJSON();

                // actual_timestamp is the wall clock while the payload is built, and timestamp is
                // the scheduled interval start shared by every controller of this tick.
                timeseriesData.put("actual_timestamp", System.currentTimeMillis());
                timeseriesData.put("timestamp", startTime);
                timeseriesData.put("publishType", PublishType.TIMESERIES.asInt());

                // Only the first data entry is checked; an empty list or an empty first JSON
                // object flags the controller and suppresses the publish.
                if (dataObject.getData().isEmpty() || ((JSONObject) (dataObject.getData().get(0))).isEmpty()) {
                    LOGGER.warn("Unresponsive Controller : " + controller.getName());
                    unresponsiveControllersInCurrentInterval.add(controller.getId());
                    unresponsiveControllersMap.put(controller.getId(), controller);
                } else {
                    CyvalixAgent.getMqttClient().publish(timeseriesData, CyvalixProperties.getTopic() + "/timeseries");
                    LOGGER.info("Published time series data length " + timeseriesData.toString().length()+" for controller : "+controller.getName());
                    LOGGER.debug("Published time series Data : " + timeseriesData);
                }
            }else {
                LOGGER.debug("No configured points for controller "+controller.getName()+" at this interval");
            }
        }
        catch (Exception e) {
            // Every exception is swallowed here, so the Future completes normally and the caller's
            // wait loop does not flag the controller for it.
            LOGGER.error("Exception occurred while getting and publishing timeseries ",e);
        }
        isDone = true;
        return null;
    }

    public boolean isDone(){
        return  isDone;
    }

}

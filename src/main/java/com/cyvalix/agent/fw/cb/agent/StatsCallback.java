/*
 * Builds a JVM and host health report in answer to the stats command. call validates the incoming
 * data, then writes the Java version, CPU load and physical memory figures from getCpuStats, heap
 * and non-heap usage, the process user name, the processor count and the agent publish and command
 * codes into that same data object, and returns it wrapped. Any exception, including a failed
 * validation, becomes a response that holds only the exception text.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class StatsCallback extends CyvalixCommandCallback {

    private static final Logger LOGGER = LogManager.getLogger(StatsCallback.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {

        // The reply is built on the request object itself, so any fields the request carried are
        // sent back next to the stats.
        JSONObject stats = this.getData();

        try {
            // Validation runs first, so a rejected request never reaches the metric reads and ends
            // in the catch block below.
            CyvalixSubscriptionHandler.validate(stats, CyvalixCommand.STATS);

            stats.put("version", System.getProperty("java.version"));

            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            JSONObject heapStats;
            JSONObject nonHeapStats;

            stats.put("cpu",getCpuStats());

            // on some platform undefined value = -1
            long inHeapInit = memoryMXBean.getHeapMemoryUsage().getInit();
            inHeapInit = inHeapInit < 0 ? 0 : inHeapInit;

            long inHeapMax = memoryMXBean.getHeapMemoryUsage().getMax();
            inHeapMax = inHeapMax < 0 ? 0 : inHeapMax;

            long inHeapCommit = memoryMXBean.getHeapMemoryUsage().getCommitted();
            inHeapCommit = inHeapCommit < 0 ? 0 : inHeapCommit;

            long inHeapUsed = memoryMXBean.getHeapMemoryUsage().getUsed();
            inHeapUsed = inHeapUsed < 0 ? 0 : inHeapUsed;

            heapStats = new JSONObject();
            heapStats.put("init",inHeapInit);
            heapStats.put("max",inHeapMax);
            heapStats.put("committed",inHeapCommit);
            // Free is committed minus used, not max minus used: with 256 MB committed and 100 MB
            // used it reports 156 MB, even when max is larger.
            heapStats.put("free",inHeapCommit - inHeapUsed);

            stats.put("heapMemory", heapStats);

            // on some platform undefined value = -1
            long noHeapInit = memoryMXBean.getNonHeapMemoryUsage().getInit();
            noHeapInit = noHeapInit < 0 ? 0 : noHeapInit;

            long noHeapMax = memoryMXBean.getNonHeapMemoryUsage().getMax();
            noHeapMax = noHeapMax < 0 ? 0 : noHeapMax;

            long noHeapCommit = memoryMXBean.getNonHeapMemoryUsage().getCommitted();
            noHeapCommit = noHeapCommit < 0 ? 0 : noHeapCommit;

            long noHeapUsed = memoryMXBean.getNonHeapMemoryUsage().getUsed();
            noHeapUsed = noHeapUsed < 0 ? 0 : noHeapUsed;



            nonHeapStats = new JSONObject();
            nonHeapStats.put("init",noHeapInit);
            nonHeapStats.put("max",noHeapMax);
            nonHeapStats.put("committed",noHeapCommit);
            nonHeapStats.put("free",noHeapCommit - noHeapUsed);

            stats.put("nonHeapMemory", nonHeapStats);

            Map<String, String> systemPropertiesMap = Collections.unmodifiableMap(runtimeMXBean.getSystemProperties());
            // The user key is added only when the property exists, so a consumer must allow it to
            // be missing.
            if (systemPropertiesMap.containsKey("user.name")) {
                stats.put("user", systemPropertiesMap.get("user.name"));
            }

            Runtime runtime = Runtime.getRuntime();
            // availableProcessors returns an int, which is stored as a long like the other numeric
            // values in this JSON.
            stats.put("processors",Integer.valueOf(runtime.availableProcessors()).longValue());

            stats.put("publishType", PublishType.AGENT.asInt());
            stats.put("command", CyvalixCommand.STATS.asInt());

        return new CyvalixJSONAgentResponse(stats);

        } catch(Exception ex){
            CyvalixDataObject res = new CyvalixDataObject();

            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }

    }

    private JSONObject getCpuStats(){
        JSONObject cpuStats = new JSONObject();
        // The cast to the com.sun.management interface gives access to load and physical memory
        // figures the standard interface lacks; if the cast fails, the exception reaches the catch
        // block in call.
        OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        double processLoad = operatingSystemMXBean.getProcessCpuLoad();
        // The load comes as a fraction from 0.0 to 1.0, or negative when unavailable, and is
        // scaled to percent: 0.25 becomes 25.0 and -1 becomes -100.0. Dividing by 1.00 leaves the
        // value unchanged.
        cpuStats.put("processLoad",(processLoad / 1.00) * 100);

        double systemLoad  = operatingSystemMXBean.getSystemCpuLoad();
        cpuStats.put("sysLoad",(systemLoad / 1.00) * 100);

        // Although stored under the cpu key, these two values are the total and free physical
        // memory sizes in bytes.
        cpuStats.put("max", operatingSystemMXBean.getTotalPhysicalMemorySize());
        cpuStats.put("free", operatingSystemMXBean.getFreePhysicalMemorySize());
        return cpuStats;
    }
}

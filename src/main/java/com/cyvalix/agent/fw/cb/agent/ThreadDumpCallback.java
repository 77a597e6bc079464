/*
 * Collects a stack dump of every live thread in the JVM and returns it as the data array of a
 * thread-dump agent response. Each thread becomes its own one-entry object keyed by the thread
 * name, whose value is a header line followed by one tab-indented "at" line per frame. Each dump
 * is also written to the log.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ThreadDumpCallback extends CyvalixCommandCallback {
    private static final Logger LOGGER = Logger.getLogger(ThreadDumpCallback.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject response = new JSONObject();
        String lineSeparator = System.lineSeparator();
        JSONArray array = new JSONArray();

        LOGGER.error("Starting logAllStackTraces()");
        // This is one snapshot taken at this moment, and the order of threads in the array follows
        // map iteration, so it is not fixed.
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

        for (Map.Entry<Thread, StackTraceElement[]> e : threads.entrySet()) {
            JSONObject threadDump = new JSONObject();
            StringBuilder sb = new StringBuilder();
            sb.append("Thread " + e.getKey().getName() + lineSeparator);
            for (StackTraceElement elem : e.getValue())
                sb.append("\tat " + elem + lineSeparator);

            // Giving each thread its own object keeps threads with the same name from overwriting
            // each other: two threads named "worker" yield two array entries.
            threadDump.put(e.getKey().getName(), sb.toString());

            array.add(threadDump);

            LOGGER.info(sb.toString());
        }

        response.put("command", CyvalixCommand.THREAD_DUMP.asInt());
        response.put("data", array);
        response.put("publishType", PublishType.AGENT.asInt());

        return new CyvalixJSONAgentResponse(response);
    }
}

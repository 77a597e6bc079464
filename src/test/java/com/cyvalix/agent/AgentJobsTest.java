/*
 * Exercises the agent's own jobs against one shared home and offline store, started once for the
 * whole class. With no broker, published messages are stored offline, and each test drains that
 * store through taken(), so the next test sees only its own rows. Tests run in fixed order and
 * depend on the System controller and point configured at start, and on settings such as
 * controllerTimeout left by earlier tests. Private jobs, fields and methods are reached by
 * reflection.
 */
package com.cyvalix.agent;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.agent.Property;
import com.cyvalix.agent.fw.cb.controller.Debug;
import com.cyvalix.agent.fw.debugger.DebuggerHandler;
import com.cyvalix.agent.fw.debugger.DebuggerThread;
import com.cyvalix.agent.fw.constants.PropertyKeys;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.logging.AgentLogAppender;
import com.cyvalix.agent.fw.mqtt.CyvalixAgentMqttClient;
import com.cyvalix.agent.fw.queue.MessageQueue;
import com.cyvalix.agent.fw.store.CyvalixOfflineDataStoreUtility;
import com.cyvalix.agent.fw.store.OfflineData;
import com.cyvalix.agent.protocolutils.system.jvm.SystemUtil;
import com.cyvalix.mqtt.client.CyvalixMqttException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.cyvalix.agent.AgentHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs the agent runs by itself, on the System controller. No broker is running, so everything
 * the agent publishes lands in its offline store, where the tests read it (topic and payload).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentJobsTest {
    /**
     * A JSON fragment, written with single quotes that json() turns into double quotes, that names
     * the System controller.
     */
    private static final String CONTROLLER = "'controllerType':12,'controller':{'name':'System'}";
    private static CyvalixOfflineDataStoreUtility store;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // Test 5 writes a 2000-byte rolled log that it expects to be deleted under this setting.
        startAgent(home, "logs.size=1000\n");
        store = CyvalixAgent.getOfflineDataStoreUtility();

        CyvalixAgent.getSystemControllerUtils().discoverControllers(json("{'controllerType':12}"));
        CyvalixAgent.getSystemControllerUtils().discoverPoints(json("{" + CONTROLLER + "}"), null);
        // Configures the single point whose readings the debug and round tests look for.
        CyvalixAgent.getControllerCommandUtils().configurePoints(json("{" + CONTROLLER + ",'points':[{'name':'LiveThreadCount'}]}"), 1);
    }

    /** Takes what was published so far out of the offline store, each as {topic, data}. */
    private static List<JSONObject> taken() throws Exception {
        // Read, then delete by id, so the same rows are never returned twice.
        List<OfflineData> rows = store.get();
        store.delete(rows.stream().map(OfflineData::getId).toList());
        return rows.stream().map(OfflineData::getData).toList();
    }

    /**
     * Counts payloads with the given event code. withData true keeps those with a non-empty data
     * array (a report), false those with an empty one (a clear).
     */
    private static long events(List<JSONObject> published, long event, boolean withData) {
        return published.stream().map(p -> (JSONObject) p.get("data"))
                .filter(d -> Long.valueOf(event).equals(d.get("event")) && ((JSONArray) d.get("data")).isEmpty() != withData).count();
    }

    @Test
    @Order(1)
    void retentionJobRemovesRowsOlderThanThirtyDays() throws Exception {
        long now = System.currentTimeMillis();
        // One row 31 days old and one 29 days old; only the younger one may survive the cleanup.
        store.add(json("{'timestamp':" + (now - TimeUnit.DAYS.toMillis(31)) + "}"));
        store.add(json("{'timestamp':" + (now - TimeUnit.DAYS.toMillis(29)) + "}"));

        Method job = OfflineDataRetentionScheduler.class.getDeclaredMethod("offlineDataCleanUp");
        job.setAccessible(true);
        job.invoke(new OfflineDataRetentionScheduler());

        assertEquals(List.of(now - TimeUnit.DAYS.toMillis(29)), store.get().stream().map(OfflineData::getTimestamp).toList());
        // Drains the survivor so later tests start empty.
        taken();
    }

    @Test
    @Order(2)
    void debugPublishesTheControllersValuesUntilTheCountRunsOutAndStopEndsIt() throws Exception {
        String debug = CONTROLLER + ",'points':[{'name':'LiveThreadCount'}],'interval':1,'duration':1,'debug':";
        call(new Debug(), debug + "'start'");
        call(new Debug(), debug + "'stop'");
        assertTrue(DebuggerHandler.getPointsToDebug().isEmpty());

        call(new Debug(), debug + "'start'");
        // Run by hand as a daemon, so it cannot keep the test JVM alive.
        Thread debugger = new Thread(new DebuggerThread());
        debugger.setDaemon(true);
        debugger.start();
        waitFor(() -> !store.get().isEmpty());
        JSONObject event = (JSONObject) taken().get(0).get("data");
        // Debug readings carry publishType 8.
        assertEquals(8L, event.get("publishType"));
        assertTrue(((JSONObject) ((JSONArray) event.get("data")).get(0)).containsKey("LiveThreadCount"), event.toJSONString());
        // duration / interval = 1 reading, so the points are no longer debugged.
        assertTrue(DebuggerHandler.getPointsToDebug().isEmpty());
    }

    @Test
    @Order(3)
    void roundPublishesDuePointsWithEventsAndReportsAMissingControllerOnceThenTheClear() throws Exception {
        // a test clock: a round every second, each an agent-interval round
        CyvalixAgent.setAgentInterval(1);
        // Rounds every 1000 ms, so 2.5 s below spans at least two of them.
        CyvalixAgent.setTimeseriesInterval(1000);
        CyvalixAgent.startTimeseries();
        Thread.sleep(2500);
        List<JSONObject> published = taken();
        assertTrue(published.stream().allMatch(p -> "t/timeseries".equals(p.get("topic"))), published.toString());
        // Events 1 and 10 must both appear, each with empty data.
        assertTrue(events(published, 1, false) > 0 && events(published, 10, false) > 0, published.toString());
        JSONObject round = published.stream().map(p -> (JSONObject) p.get("data")).filter(d -> d.containsKey("controller")).findFirst().orElseThrow();
        assertEquals(6L, round.get("publishType"));
        // Round timestamps fall on whole seconds.
        assertEquals(0, (long) round.get("timestamp") % 1000);
        assertEquals(List.of("LiveThreadCount"), List.copyOf(((JSONObject) ((JSONArray) round.get("data")).get(0)).keySet()));

        // A zero timeout makes the controller count as missing; over several rounds it is reported
        // exactly once.
        CyvalixAgent.getPropertyTable().set("controllerTimeout", "0");
        Thread.sleep(2500);
        assertEquals(1, events(taken(), 3, true));

        CyvalixAgent.getPropertyTable().set("controllerTimeout", "120000");
        Thread.sleep(2500);
        published = taken();
        // After restoring the timeout, there is one clear and no new report.
        assertEquals(List.of(1L, 0L), List.of(events(published, 3, false), events(published, 3, true)), published.toString());
    }

    @Test
    @Order(4)
    void propertyIntervalAlignsTheNextRoundToTheNewTick() throws Exception {
        call(new Property(), "'property':{'interval':2}");

        // the point's interval 1 and the agent's 2 give a one-minute tick, aligned to the minute
        assertEquals(60000, CyvalixAgent.timeseriesInterval);
        // Private, so read by reflection.
        Field next = CyvalixAgent.class.getDeclaredField("nextExecutionTime");
        next.setAccessible(true);
        long nextRound = next.getLong(null);
        assertEquals(0, nextRound % 60000);
        // The next round is strictly in the future and no more than one tick, 60000 ms, away.
        assertTrue(nextRound > System.currentTimeMillis() && nextRound <= System.currentTimeMillis() + 60000);
    }

    @Test
    @Order(5)
    void afterMidnightTheExceptionCountsAreSentOnceEvenWhenTheSendFailsAndRolledLogsOverTheLimitGo() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        // Always connected, records each publish and then fails it, so sent counts attempts even
        // though none succeed.
        MessageQueue.setMqttClient(new CyvalixAgentMqttClient(null, store) {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void publish(JSONObject data) throws CyvalixMqttException {
                sent.add(data);
                throw new CyvalixMqttException(new IllegalStateException("timed out"));
            }
        });
        AgentLogAppender appender = new AgentLogAppender();
        appender.setFile(System.getProperty("cyvalix.home") + "/rolled/counts");
        appender.setLayout(new PatternLayout());
        appender.activateOptions();
        // A rolled file next to the appender's file, 2000 bytes of zeros.
        Path rolled = Files.write(Path.of(System.getProperty("cyvalix.home"), "rolled", "counts.2020-01-01"), new byte[2000]);
        new AgentLogAppender().setFile("agentlog");
        Field midnight = AgentLogAppender.class.getDeclaredField("timeAtMidnight");
        midnight.setAccessible(true);
        // Midnight is set just in the past, so the next logged event crosses it.
        midnight.setLong(appender, System.currentTimeMillis() - 1);
        Logger.getRootLogger().addAppender(appender);
        try {
            Logger.getLogger("job").error("failed", new IllegalStateException());
            // Two errors after midnight, yet only one send is expected.
            Logger.getLogger("job").error("failed again", new IllegalStateException());
        } finally {
            // Restores the root logger and the real client for the tests that follow.
            Logger.getRootLogger().removeAppender(appender);
            MessageQueue.setMqttClient(CyvalixAgent.getMqttClient());
        }
        assertEquals(1, sent.size());
        assertEquals(PublishType.AGENT.asInt(), sent.get(0).get("publishType"));
        assertTrue(sent.get(0).containsKey(PropertyKeys.EXCEPTION_JSON));
        assertTrue(Files.notExists(rolled));
    }

    @Test
    @Order(6)
    @SuppressWarnings("unchecked")
    void hangingControllersShareOneTimeoutAndTheRoundStillReportsThem() throws Exception {
        // Stops the scheduled rounds so only the direct call below runs.
        CyvalixAgent.shutdownAndAwaitTermination();
        Field utilities = CyvalixAgent.class.getDeclaredField("PROTOCOL_UTILITIES");
        utilities.setAccessible(true);
        // Two utilities with two controllers each gives four reads that each hang for 60 s.
        for (int i = 0; i < 2; i++) {
            // two controllers each, whose reads hang
            ((Set<CyvalixProtocolUtility>) utilities.get(null)).add(new SystemUtil() {
                @Override
                public List<? extends CyvalixController> getControllers() {
                    return List.of(super.getControllers().get(0), super.getControllers().get(0));
                }

                @Override
                public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception {
                    Thread.sleep(60000);
                    return null;
                }
            });
        }
        // If each of the four reads waited out its own 1000 ms the round would take about 4 s; the
        // 3000 ms bound shows they share one timeout.
        CyvalixAgent.getPropertyTable().set("controllerTimeout", "1000");
        Method round = CyvalixAgent.class.getDeclaredMethod("getAndPublishTimeseries", long.class);
        round.setAccessible(true);
        long start = System.currentTimeMillis();
        // Aligned down to the minute: a start of 125000 passes 120000.
        round.invoke(null, start - start % 60000);
        assertTrue(System.currentTimeMillis() - start < 3000);
        // The hanging controllers still lead to one report with data.
        assertEquals(1, events(taken(), 3, true));
    }

    @Test
    @Order(7)
    void debugStopWaitsForTheDebuggersLock() throws Exception {
        // A duration of 5 keeps the point in the debug set while the stop is blocked.
        String debug = CONTROLLER + ",'points':[{'name':'LiveThreadCount'}],'interval':1,'duration':5,'debug':";
        call(new Debug(), debug + "'start'");
        JSONObject stop = json("{" + debug + "'stop'}");
        Thread stopping = new Thread(() -> DebuggerHandler.processDebugData(stop));
        // While this thread holds the lock the stopping thread blocks, so the set stays non-empty;
        // after release and join it is empty.
        synchronized (DebuggerHandler.lock) {
            stopping.start();
            Thread.sleep(500);
            assertFalse(DebuggerHandler.getPointsToDebug().isEmpty());
        }
        stopping.join();
        assertTrue(DebuggerHandler.getPointsToDebug().isEmpty());
    }

    @Test
    @Order(8)
    void debugCountsAPollOnlyWhenThePointIsDue() throws Exception {
        JSONObject point = json("{'name':'LiveThreadCount','interval':2,'count':2}");
        Method isTurn = DebuggerThread.class.getDeclaredMethod("isTurn", JSONObject.class, JSONObject.class);
        isTurn.setAccessible(true);
        Field startTime = DebuggerThread.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        // Sets a start time so that, for a point with interval 2, this poll is not due.
        startTime.setLong(null, 60000);
        assertEquals(false, isTurn.invoke(new DebuggerThread(), json("{'name':'System'}"), point));
        // A poll that is not due leaves the count unchanged at 2.
        assertEquals(2L, point.get("count"));
    }

    @Test
    @Order(9)
    void debugPublishesAFailedReadAndWaitsAfterAFailedPass() throws Exception {
        call(new Debug(), "'controllerType':8,'controller':{'name':'Lon'},'points':[{'name':'p'}],'interval':1,'duration':1,'debug':'start'");
        Thread debugger = new Thread(new DebuggerThread());
        debugger.setDaemon(true);
        debugger.start();
        // Waits for a controllerType 8 debug row that carries an exception, meaning a failed read
        // was still published.
        waitFor(() -> store.get().stream().map(row -> (JSONObject) row.getData().get("data"))
                .anyMatch(d -> Long.valueOf(8).equals(d.get("controllerType")) && d.containsKey("exception")));

        String bad = "'controllerType':'x','controller':{'name':'Bad'},'points':[{'name':'p'}],'interval':1,'duration':1,'debug':";
        // A non-numeric controllerType fails both start and stop with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> call(new Debug(), bad + "'start'"));
        debugger.interrupt();
        Thread.sleep(1000);
        // One second after the interrupt, the debugger is expected to be sleeping rather than
        // ended.
        assertEquals(Thread.State.TIMED_WAITING, debugger.getState());
        assertThrows(NumberFormatException.class, () -> call(new Debug(), bad + "'stop'"));
    }
}

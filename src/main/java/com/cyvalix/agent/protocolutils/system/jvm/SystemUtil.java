/*
 * Publishes measurements of the running JVM and its host as one controller with fourteen fixed
 * named points, read live on every poll. onStartup adopts the stored SYSTEM controller into
 * systemController, discoverControllers stores it when it is absent, and discoverPoints stamps
 * that controller's id onto the built-in points and stores them if none exist yet. Polling methods
 * pass each requested point name through getValue(String), which dispatches to a JVM management
 * bean, a file-system call, a Windows WMIC command or a live TLS handshake. Every write, subscribe
 * and configuration request answers with an "Operation Not Supported" message instead of acting.
 */
package com.cyvalix.agent.protocolutils.system.jvm;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.jvm.SystemController;
import com.cyvalix.agent.contexts.jvm.SystemPoint;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.protocolutils.bacnet.ip.DataBaseUtilsImpl;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SystemUtil implements CyvalixProtocolUtility {
    private static final Logger LOGGER = LogManager.getLogger(SystemController.class.getName());
    /**
     * Starts as a fresh, unstored controller; onStartup replaces it with the stored one, and every
     * discovery and polling method below reads this field, so its id must be set before
     * discoverPoints runs.
     */
    private SystemController systemController = new SystemController();
    /**
     * Static and keyed by point name, so repeated discoverPoints calls overwrite the same fourteen
     * entries instead of adding duplicates, and all instances share one map.
     */
    private static final HashMap<String, SystemPoint> POINTS_MAP = new HashMap<>();
    private static final CyvalixControllerType CONTROLLER_TYPE = CyvalixControllerType.SYSTEM;
    private static DataBaseUtils dbUtils = new DataBaseUtilsImpl(CyvalixControllerType.SYSTEM);
    /**
     * These names are the switch labels in getValue(String); a point whose name matches none of
     * them falls through and reports 0L.
     */
    private static final String FREE_DISK_SPACE = "FreeDiskSpace";
    private static final String FREE_HEAP_MEMORY = "FreeHeapMemory";
    private static final String FREE_NON_HEAP_MEMORY = "FreeNonHeapMemory";
    private static final String TOTAL_LOADED_CLASS_COUNT = "TotalLoadedClassCount";
    private static final String LOAD_AVERAGE = "LoadAverage";
    private static final String FREE_MEMORY = "FreeMemory";
    private static final String PEAK_THREAD_COUNT = "PeakThreadCount";
    private static final String LIVE_THREAD_COUNT = "LiveThreadCount";
    private static final String DEAD_LOCKED_THREADS = "DeadLockedThreads";
    private static final String MONITOR_DEAD_LOCKED_THREADS = "MonitorDeadLockedThreads";
    private static final String TOTAL_STARTED_THREADS = "TotalStartedThreads";
    private static final String SSL_HANDSHAKE = "sslHandshake";
    private static final String BATTERY_PERCENTAGE = "BatteryPercentage";
    private static final String BATTERY_CHARGING_STATUS = "BatteryChargingStatus";
    /**
     * The point objects are static singletons, so the controller id written into them by
     * loadDefaultPoints is seen by every holder of the same object.
     */
    private static final SystemPoint FREE_HEAP_MEMORY_POINT = new SystemPoint(FREE_HEAP_MEMORY, CyvalixDataType.NUMBER);
    private static final SystemPoint FREE_NON_HEAP_MEMORY_POINT = new SystemPoint(FREE_NON_HEAP_MEMORY, CyvalixDataType.NUMBER);
    private static final SystemPoint FREE_DISK_SPACE_POINT = new SystemPoint(FREE_DISK_SPACE, CyvalixDataType.NUMBER);
    private static final SystemPoint TOTAL_LOADED_CLASS_COUNT_POINT = new SystemPoint(TOTAL_LOADED_CLASS_COUNT, CyvalixDataType.NUMBER);
    private static final SystemPoint LOAD_AVERAGE_POINT = new SystemPoint(LOAD_AVERAGE, CyvalixDataType.NUMBER);
    private static final SystemPoint FREE_MEMORY_POINT = new SystemPoint(FREE_MEMORY, CyvalixDataType.NUMBER);
    private static final SystemPoint PEAK_THREAD_COUNT_POINT = new SystemPoint(PEAK_THREAD_COUNT, CyvalixDataType.NUMBER);
    private static final SystemPoint LIVE_THREAD_COUNT_POINT = new SystemPoint(LIVE_THREAD_COUNT, CyvalixDataType.NUMBER);
    private static final SystemPoint DEAD_LOCKED_THREADS_POINT = new SystemPoint(DEAD_LOCKED_THREADS, CyvalixDataType.NUMBER);
    private static final SystemPoint MONITOR_DEAD_LOCKED_THREADS_POINT = new SystemPoint(MONITOR_DEAD_LOCKED_THREADS, CyvalixDataType.NUMBER);
    private static final SystemPoint TOTAL_STARTED_THREADS_POINT = new SystemPoint(TOTAL_STARTED_THREADS, CyvalixDataType.NUMBER);
    private static final SystemPoint SSL_HANDSHAKE_TEST_POINT = new SystemPoint(SSL_HANDSHAKE,CyvalixDataType.BOOLEAN);
    private static final SystemPoint BATTERY_PERCENTAGE_POINT = new SystemPoint(BATTERY_PERCENTAGE,CyvalixDataType.NUMBER);
    private static final SystemPoint BATTERY_CHARGING_STATUS_POINT = new SystemPoint(BATTERY_CHARGING_STATUS,CyvalixDataType.BOOLEAN);
    /**
     * Each management bean is fetched once and reused for every poll; they query the live JVM on
     * each call, so the caching does not freeze any value.
     */
    private static final ClassLoadingMXBean CLASSLOADING_MX_BEAN = ManagementFactory.getClassLoadingMXBean();
    private static final MemoryMXBean MEMORY_MX_BEAN = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean OPERATING_SYSTEM_MX_BEAN = ManagementFactory.getOperatingSystemMXBean();
    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
    /**
     * The working directory, used only as a path for locating a partition.
     */
    private static final File WORKING_DIRECTORY = new File(".");


    @Override
    public void onStartup() throws Exception {
        // Only the first stored SYSTEM controller is adopted; with none stored, the default
        // instance stays in place until discoverControllers persists it.
        List<CyvalixJavaController> systemControllers = DbUtil.getControllers(CONTROLLER_TYPE);
        if (!systemControllers.isEmpty()) {
            systemController = (SystemController) systemControllers.get(0);
            LOGGER.info("ON STARTUP :: System controller found, Name - " + systemController.getName());
        }

    }

    @Override
    public DiscoverControllersResponse discoverControllers(JSONObject jsonObject) throws Exception {
        // The agent registration happens before any database work, so it takes place even when the
        // insert below fails.
        CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);
        DiscoverControllersResponse response = new DiscoverControllersResponse(CyvalixControllerType.SYSTEM);
        try {
            // Inserts only when the store lacks the controller and copies the generated id back,
            // which discoverPoints then stamps onto the points. A failure is only logged, and the
            // response still lists whatever the store holds.
            if (dbUtils.isControllerMissing(systemController)) {
                long id = DbUtil.addController(systemController);
                systemController.setId(id);
            } else {
                LOGGER.info("DISCOVER CONTROLLERS :: System controller already exist");
            }
        } catch (Exception e) {
            LOGGER.error("DISCOVER CONTROLLERS :: Exception while adding system controller ", e);
        }
        response.setControllers(new ArrayList<>(dbUtils.getControllers()));
        return response;
    }

    @Override
    public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) throws Exception {
        DiscoverPointsResponse response = new DiscoverPointsResponse(CyvalixControllerType.SYSTEM);
        response.setController(systemController);
        // Runs before the existence check, so the in-memory points get the current controller id
        // even when nothing is inserted.
        loadDefaultPoints(systemController.getId());
        try {
            // Throwing into the local catch turns "points already stored" into a logged error that
            // skips the insert; either way the response returns the points read back from the
            // store.
            if (!dbUtils.getPoints(systemController).isEmpty()) {
                throw new Exception("System Points already exist");
            }
            DbUtil.addPoints(getDefaultPoints());
        } catch (Exception e) {
            LOGGER.error("DISCOVER POINTS :: Exception while adding system points", e);
        }
        response.setPoints(dbUtils.getPoints(systemController));
        return response;
    }

    @Override
    public void onShutDown() {
    }

    @Override
    public List<? extends CyvalixController> getControllers() {
        // A database failure is logged and turns into an empty list, so callers never receive an
        // exception from here.
        try {
            return dbUtils.getControllers();
        } catch (Exception ex) {
            LOGGER.error("Exception while getting controllers ", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Points are read one after another in list order with no time limit, so a slow TLS handshake
     * or WMIC command delays every later point in the same poll. The controller must be a
     * CyvalixJavaController, or the cast throws before any value is read.
     */
    public CyvalixDataObject getValue(CyvalixController controller, List<SystemPoint> points) throws Exception {
        CyvalixDataObject dataObject = new CyvalixDataObject(((CyvalixJavaController) controller).getChildJSON(), controller.getType());
        for (CyvalixPoint point : points) {
            dataObject.addData(point.getName(), getValue(point.getName()));
        }
        return dataObject;
    }

    @Override
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception {
        // Which points are due for this start time is decided by the controller; this method only
        // reads them.
        Collection<? extends CyvalixPoint> configuredPointsInCurrentInterval = controller.getConfiguredPointsInCurrentInterval(startTime);
        LOGGER.info("Getting value for " + configuredPointsInCurrentInterval.size() + " points");
        // Each configured point must be a SystemPoint; any other point type makes the cast fail
        // inside the stream.
        List<SystemPoint> points = configuredPointsInCurrentInterval.stream().map(cyvalixPoint -> (SystemPoint) cyvalixPoint).collect(Collectors.toList());
        return getValue(controller, points);
    }

    private Object getValue(String name) {
        // 0L is the reply both for an unknown name and for the deadlock points when no deadlock
        // exists, so a zero cannot tell those cases apart.
        Object value = 0L;
        switch (name) {
            case FREE_DISK_SPACE:
                value = getFreeDiskSpace();
                break;
            case FREE_MEMORY:
                // Runtime free memory, unlike the heap point below, is measured against the JVM's
                // current total allocation rather than the bean's committed figure.
                value = Runtime.getRuntime().freeMemory();
                break;
            case FREE_HEAP_MEMORY:
                value = getFreeHeapMemory();
                break;
            case FREE_NON_HEAP_MEMORY:
                value = getFreeNonHeapMemory();
                break;
            case LOAD_AVERAGE:
                // The cast drops the fraction, e.g. a load of 1.87 is reported as 1; where the
                // platform cannot supply an average the bean returns a negative number, which
                // becomes -1.
                value = (long) OPERATING_SYSTEM_MX_BEAN.getSystemLoadAverage();
                break;
            case TOTAL_LOADED_CLASS_COUNT:
                value = CLASSLOADING_MX_BEAN.getTotalLoadedClassCount();
                break;
            case TOTAL_STARTED_THREADS:
                value = THREAD_MX_BEAN.getTotalStartedThreadCount();
                break;
            case PEAK_THREAD_COUNT:
                // The boxed type differs by point: this and the live thread count are Integer,
                // while the class and started-thread counts are Long.
                value = THREAD_MX_BEAN.getPeakThreadCount();
                break;
            case LIVE_THREAD_COUNT:
                value = THREAD_MX_BEAN.getThreadCount();
                break;
            case DEAD_LOCKED_THREADS:
                // The bean returns null rather than an empty array when no thread is deadlocked,
                // hence the check before taking the length.
                if (THREAD_MX_BEAN.findDeadlockedThreads() != null) {
                    value = THREAD_MX_BEAN.findDeadlockedThreads().length;
                }
                break;
            case MONITOR_DEAD_LOCKED_THREADS:
                // Counts only threads deadlocked on object monitors, a subset of the threads found
                // by the case above.
                if (THREAD_MX_BEAN.findMonitorDeadlockedThreads() != null) {
                    value = THREAD_MX_BEAN.findMonitorDeadlockedThreads().length;
                }
                break;
            case SSL_HANDSHAKE:
                value = testSslConnection();
                break;
            case BATTERY_PERCENTAGE:
                value = getBatteryPercentage();
                break;
            case BATTERY_CHARGING_STATUS:
                value = getChargingStatus();
                break;
        }
        return value;
    }

    private Object getChargingStatus() {
        // Battery readings depend on WMIC, so any operating system whose name lacks "Windows" gets
        // the fallback value.
        String os = System.getProperty("os.name");
        if (os.contains("Windows")) {
            // A failed WMIC call yields -1, which is not 2, so errors are reported as not
            // charging.
            int batteryStatus = getWindowsBatteryPercentageOrStatus("BatteryStatus");
            // WMI BatteryStatus 2 means the system is on AC power
            return batteryStatus == 2;
        } else {
            LOGGER.info("Not supported for " + os);
        }
        // Non-Windows hosts always report false, indistinguishable from a battery that is not
        // charging.
        return false;
    }

    private int getBatteryPercentage() {
        String os = System.getProperty("os.name");
        if (os.contains("Windows")) {
            return getWindowsBatteryPercentageOrStatus("EstimatedChargeRemaining");
        } else {
            LOGGER.info("Not supported for " + os);
        }
        // -1 marks both an unsupported OS and a failed read, so it is never a real percentage.
        return -1;
    }

    private int getWindowsBatteryPercentageOrStatus(String property) {
        try {
            // The property name is appended to the command as is; both callers pass a fixed WMIC
            // column name.
            String batteryStatusCommand = "WMIC PATH Win32_Battery Get " + property;
            Process p = Runtime.getRuntime().exec(batteryStatusCommand);
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                System.out.println(System.getProperty("os.name"));
                String line;
                while ((line = input.readLine()) != null) {
                    // Only lines made entirely of digits pass, so the column header and blank
                    // lines are skipped. For output "EstimatedChargeRemaining", "", "87" the
                    // method returns 87 from the first numeric line.
                    if (line.trim().matches("\\d+")) {
                        if(!line.trim().equals("EstimatedChargeRemaining")) {
                            return Integer.parseInt(line.trim());
                        }
                    }
                }
            } finally {
                // The process is destroyed in finally, so it does not outlive this call even when
                // an early return leaves output unread.
                p.destroy();
            }
        } catch (Exception e) {
            // Any failure, including a missing WMIC binary or a non-numeric value, is swallowed
            // here and ends in -1.
            LOGGER.info("Exception while getting windows battery percentage");
        }
        return -1;
    }

    public static boolean testSslConnection() {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // Every poll of this point opens a real TLS connection to sslHandshakeHost:sslHandshakePort
        // (default app.service.example:443). The result is true only if the handshake completes.
        // Try-with-resources closes the socket on both outcomes.
        try (SSLSocket socket = (SSLSocket) factory.createSocket(Objects.toString(CyvalixProperties.getProperty("sslHandshakeHost"), "app.service.example"), CyvalixProperties.getInteger("sslHandshakePort", 443))) {
            socket.startHandshake();
            return true;
        } catch (Exception e) {
            // Every failure, whether DNS, refused connection, timeout or certificate rejection, is
            // logged at info and becomes false, so the point cannot tell which stage failed.
            LOGGER.info("SSL connection test failed", e);
        }
        return false;
    }
    /**
     * Free means committed minus used, not maximum minus used. With 512 MB committed and 300 MB
     * used this gives 212 MB, and the figure can rise as the heap commits more memory.
     */
    private long getFreeHeapMemory() {
        MemoryUsage memoryUsage = MEMORY_MX_BEAN.getHeapMemoryUsage();
        return memoryUsage.getCommitted() - memoryUsage.getUsed();
    }

    /**
     * Same committed-minus-used calculation as the heap point, applied to the non-heap pools.
     */
    private long getFreeNonHeapMemory() {
        MemoryUsage memoryUsage = MEMORY_MX_BEAN.getNonHeapMemoryUsage();
        return memoryUsage.getCommitted() - memoryUsage.getUsed();
    }

    /**
     * The value is in bytes; File.getFreeSpace returns 0 when the path does not name a partition.
     */
    private long getFreeDiskSpace() {
        // The relative path resolves against the working directory, so this reports free space on
        // that directory's partition.
        return WORKING_DIRECTORY.getFreeSpace();
    }


    @Override
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject jsonObject) throws Exception {
        // Reads every configured point of the adopted controller, regardless of interval, unlike
        // getValueForCurrentInterval.
        List<SystemPoint> configuredPoints = systemController.getConfiguredPoints().stream().map(cyvalixPoint -> (SystemPoint) cyvalixPoint).collect(Collectors.toList());
        return getValue(systemController, configuredPoints);
    }

    @Override
    public CyvalixDataObject setValue(JSONObject jsonObject) throws Exception {
        // Writes are refused by returning a message object rather than throwing, so callers
        // receive a normal response.
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject;
    }

    @Override
    public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception {
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject;
    }

    @Override
    public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) {
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject;
    }

    /**
     * The id is written onto the shared static point objects, so a later call with a different id
     * overwrites the one set earlier.
     */
    private void loadDefaultPoints(long id) {
        POINTS_MAP.put(FREE_DISK_SPACE_POINT.getName(), FREE_DISK_SPACE_POINT);
        POINTS_MAP.put(FREE_MEMORY_POINT.getName(), FREE_MEMORY_POINT);
        POINTS_MAP.put(FREE_HEAP_MEMORY_POINT.getName(), FREE_HEAP_MEMORY_POINT);
        POINTS_MAP.put(FREE_NON_HEAP_MEMORY_POINT.getName(), FREE_NON_HEAP_MEMORY_POINT);
        POINTS_MAP.put(LOAD_AVERAGE_POINT.getName(), LOAD_AVERAGE_POINT);
        POINTS_MAP.put(TOTAL_LOADED_CLASS_COUNT_POINT.getName(), TOTAL_LOADED_CLASS_COUNT_POINT);
        POINTS_MAP.put(PEAK_THREAD_COUNT_POINT.getName(), PEAK_THREAD_COUNT_POINT);
        POINTS_MAP.put(LIVE_THREAD_COUNT_POINT.getName(), LIVE_THREAD_COUNT_POINT);
        POINTS_MAP.put(TOTAL_STARTED_THREADS_POINT.getName(), TOTAL_STARTED_THREADS_POINT);
        POINTS_MAP.put(DEAD_LOCKED_THREADS_POINT.getName(), DEAD_LOCKED_THREADS_POINT);
        POINTS_MAP.put(MONITOR_DEAD_LOCKED_THREADS_POINT.getName(), MONITOR_DEAD_LOCKED_THREADS_POINT);
        POINTS_MAP.put(SSL_HANDSHAKE_TEST_POINT.getName(),SSL_HANDSHAKE_TEST_POINT);
        POINTS_MAP.put(BATTERY_PERCENTAGE_POINT.getName(),BATTERY_PERCENTAGE_POINT);
        POINTS_MAP.put(BATTERY_CHARGING_STATUS_POINT.getName(),BATTERY_CHARGING_STATUS_POINT);
        POINTS_MAP.values().forEach(point -> point.setControllerId(id));
    }

    private List<CyvalixJavaPoint> getDefaultPoints() {
        // A new list is returned so callers cannot change the map, but its order follows HashMap
        // iteration rather than the order of insertion above.
        return new ArrayList<>(POINTS_MAP.values());
    }

    @Override
    public DiscoverPointsResponse addPoints(JSONObject object, int interval) throws Exception {
        return null;
    }

    @Override
    public JSONObject addControllers(JSONObject jsonObject) throws Exception {
        // Same refusal as setValue, serialized to JSON because this interface method returns a
        // JSONObject.
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject.toJSON();
    }

    @Override
    public JSONObject getStatus(JSONObject jsonObject) throws Exception {
        // The status request is refused the same way, without querying any of the readings above.
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject.toJSON();
    }

    @Override
    public JSONObject editController(JSONObject jsonObject) throws Exception {
        // Controller edits are refused; the controller can only change through onStartup and
        // discoverControllers.
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject.toJSON();
    }

    @Override
    public JSONObject resetController(JSONObject object) throws Exception {
        // Reset is refused in the same form, and systemController keeps its current state.
        CyvalixDataObject dataObject = new CyvalixDataObject(CyvalixControllerType.SYSTEM);
        dataObject.setMessage("Operation Not Supported");
        return dataObject.toJSON();
    }

}

/*
 * Starts the agent and holds its shared static state: main opens the SQLite property store,
 * derives the timeseries interval, starts the queue and debugger threads, starts a protocol
 * utility for each controller type in the database, connects MQTT and schedules the timeseries
 * tick. Each tick waits for nextExecutionTime and fans out one ControllerTimeseriesCallable per
 * controller to a fixed pool. It then waits for them under a shared deadline per utility,
 * publishes controller clear or unresponsive events and stores the unresponsive ids. Start and end
 * events go out only on ticks aligned to the agent interval. rescheduleTimeSeries replaces the
 * scheduler when the derived interval changes.
 */
package com.cyvalix.agent;

import com.cyvalix.agent.command.CommandUtil;
import com.cyvalix.agent.contexts.SqliteProperties;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.events.AgentEventType;
import com.cyvalix.agent.events.EventsAPI;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.ControllerCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixCallbackUtility;
import com.cyvalix.agent.fw.debugger.DebuggerThread;
import com.cyvalix.agent.fw.mqtt.CyvalixAgentMqttClient;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.fw.mqtt.QueueProcessor;
import com.cyvalix.agent.fw.propertyTable.PropertyTableUtil;
import com.cyvalix.agent.fw.queue.MessageQueue;
import com.cyvalix.agent.fw.store.CyvalixOfflineDataStoreUtility;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.agent.mqtt.MqttCallback;
import com.cyvalix.agent.mqtt.MqttClient;
import com.cyvalix.agent.protocolutils.CyvalixEventDataObject;
import com.cyvalix.agent.protocolutils.agent.AgentUtil;
import com.cyvalix.agent.protocolutils.bacnet.ip.BacnetIpUtil;
import com.cyvalix.agent.protocolutils.bacnet.mstp.BacnetMstpUtil;
import com.cyvalix.agent.protocolutils.controller.ControllerUtil;
import com.cyvalix.agent.protocolutils.modbus.rtu.ModbusRtuUtil;
import com.cyvalix.agent.protocolutils.modbus.tcp.ModbusTcpUtil;
import com.cyvalix.agent.protocolutils.opc.ua.OpcUaUtils;
import com.cyvalix.agent.protocolutils.opc.xmlda.OpcXmlDaUtils;
import com.cyvalix.agent.protocolutils.rdm.RDMUtils;
import com.cyvalix.agent.protocolutils.system.jvm.SystemUtil;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.store.SQLiteOfflineDataUtils;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CyvalixAgent {

	private static final Logger LOGGER = LogManager.getLogger(CyvalixAgent.class.getName());
	
	private static final String VERSION = "0.1.27";
	
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Each utility instance is added once and started once; every tick iterates this set to find
	 * controllers.
	 */
	private static final Set<CyvalixProtocolUtility> PROTOCOL_UTILITIES = new HashSet<>();
	private static final MqttCallback MQTT_CALLBACK = new MqttCallback();
	private static final CyvalixOfflineDataStoreUtility OFFLINE_DATA_STORE_UTILITY = new SQLiteOfflineDataUtils();
	/**
	 * Static fields initialise in declaration order, so the callback and offline store above exist
	 * before this client is built; moving this line above them would pass nulls.
	 */
	private static final CyvalixAgentMqttClient MQTT_CLIENT = new MqttClient(getMqttCallback(), getOfflineDataStoreUtility());

	/**
	 * Not final because rescheduleTimeSeries swaps in a new executor.
	 */
	private static ScheduledExecutorService TIMESERIES_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();

	public static ScheduledExecutorService getTimeseriesExecutorService() {
		return TIMESERIES_EXECUTOR_SERVICE;
	}

	/**
	 * True only between the end of a tick's wait and its finally block.
	 */
	private static boolean isTimeseriesRunning = false;

	public static boolean isTimeseriesRunning() {
		return isTimeseriesRunning;
	}

	public static MqttCallback getMqttCallback() {
		return MQTT_CALLBACK;
	}

	private static final PropertyTableUtil PROPERTY_TABLE = new SqliteProperties();
	public static PropertyTableUtil getPropertyTable() {
		return PROPERTY_TABLE;
	}
	
	public static CyvalixOfflineDataStoreUtility getOfflineDataStoreUtility() {
		return OFFLINE_DATA_STORE_UTILITY;
	}
	
	public static CyvalixAgentMqttClient getMqttClient() {
		return MQTT_CLIENT;
	}

	/**
	 * Each protocol getter creates its instance on first call and returns the same one afterwards,
	 * which lets the set membership test in addUtilityObjectAndStart skip repeats.
	 */
	private static CyvalixProtocolUtility BACNET_IP_UTIL;
	public static CyvalixProtocolUtility getBacnetIpUtil() {
		if(BACNET_IP_UTIL == null) {
			BACNET_IP_UTIL = new BacnetIpUtil();
		}
		return BACNET_IP_UTIL;
	}

	private static CyvalixProtocolUtility BACNET_MSTP_UTIL;
	public static CyvalixProtocolUtility getBacnetMstpUtil() {
		if(BACNET_MSTP_UTIL == null) {
			BACNET_MSTP_UTIL = new BacnetMstpUtil();
		}
		return BACNET_MSTP_UTIL;
	}


	private static CyvalixProtocolUtility MODBUS_RTU_UTIL;
	public static CyvalixProtocolUtility getModbusRtuUtil() {
		if (MODBUS_RTU_UTIL == null) {
			MODBUS_RTU_UTIL = new ModbusRtuUtil();
		}
		return MODBUS_RTU_UTIL;
	}

	private static CyvalixProtocolUtility MODBUS_TCP_UTIL;
	public static CyvalixProtocolUtility getModbusTcpUtil() {
		if (MODBUS_TCP_UTIL == null) {
			MODBUS_TCP_UTIL = new ModbusTcpUtil();
		}
		return MODBUS_TCP_UTIL;
	}

	private static CyvalixProtocolUtility OPC_XML_DA_UTILS;
	public static CyvalixProtocolUtility getOpcXmlDaUtils() {
		if (OPC_XML_DA_UTILS == null) {
			OPC_XML_DA_UTILS = new OpcXmlDaUtils();
		}
		return OPC_XML_DA_UTILS;
	}

	private static CyvalixProtocolUtility OPC_UA_UTILS;
	public static CyvalixProtocolUtility getOpcUaUtils() {
		if (OPC_UA_UTILS == null) {
			OPC_UA_UTILS = new OpcUaUtils();
		}
		return OPC_UA_UTILS;
	}
	
	private static CyvalixProtocolUtility SYSTEM_CONTROLLER_UTILS;
	public static CyvalixProtocolUtility getSystemControllerUtils() {
		if (SYSTEM_CONTROLLER_UTILS == null) {
			SYSTEM_CONTROLLER_UTILS = new SystemUtil();
		}
		return SYSTEM_CONTROLLER_UTILS;
	}

	private static CyvalixProtocolUtility RDM_UTILS;
	public static CyvalixProtocolUtility getRdmUtils() {
		if (RDM_UTILS == null) {
			RDM_UTILS = new RDMUtils();
		}
		return RDM_UTILS;
	}


	/**
	 * MODBUS_IP maps to the Modbus TCP utility; any type not listed reaches default and starts
	 * nothing.
	 */
	public static void addProtocolUtilityObject(CyvalixControllerType type) throws Exception {

		switch (type) {
		case BACNET_IP:
			addUtilityObjectAndStart(CyvalixAgent.getBacnetIpUtil());
			break;
		case BACNET_MSTP:
			addUtilityObjectAndStart(CyvalixAgent.getBacnetMstpUtil());
			break;
		case RDM:
			addUtilityObjectAndStart(CyvalixAgent.getRdmUtils());
			break;
		case SYSTEM:
			addUtilityObjectAndStart(CyvalixAgent.getSystemControllerUtils());
			break;
		case OPC_UA:
			addUtilityObjectAndStart(CyvalixAgent.getOpcUaUtils());
			break;
		case OPC_XML_DA:
			addUtilityObjectAndStart(CyvalixAgent.getOpcXmlDaUtils());
			break;
		case MODBUS_RTU:
			addUtilityObjectAndStart(CyvalixAgent.getModbusRtuUtil());
			break;
		case MODBUS_IP:
			addUtilityObjectAndStart(CyvalixAgent.getModbusTcpUtil());
			break;
		default:
			;
		}
	}

	/**
	 * The utility joins the set before onStartup, so if onStartup throws, the utility stays in the
	 * set and later calls never start it again.
	 */
	private static void addUtilityObjectAndStart(CyvalixProtocolUtility protocolUtility) throws Exception {
		if (!PROTOCOL_UTILITIES.contains(protocolUtility)) {
			PROTOCOL_UTILITIES.add(protocolUtility);
			LOGGER.info("Starting up protocol utilities " + protocolUtility.getClass().getSimpleName());
			protocolUtility.onStartup();
		}
	}


	private static final CyvalixCallbackUtility COMMAND_UTIL = new CommandUtil();
	private static final AgentCommandUtil AGENT_COMMAND_UTIL = new AgentUtil();
	private static final ControllerCommandUtil CONTROLLER_COMMAND_UTIL = new ControllerUtil();

	/**
	 * timeseriesInterval is in milliseconds, while agentInterval is in minutes: it enters the
	 * minute GCD and the minute-of-hour test.
	 */
	public static long timeseriesInterval = 0;
	public static long agentInterval = 0;

	public static void setTimeseriesInterval(long interval) {
		CyvalixAgent.timeseriesInterval = interval;
	}

	public static void setAgentInterval(long interval) {
		CyvalixAgent.agentInterval = interval;
	}

	public static long getAgentInterval() {
		return agentInterval;
	}

	/**
	 * With nextExecutionTime at minute 45 and agentInterval 15, 45 % 15 == 0 gives true; at minute
	 * 50, the remainder 5 gives false. A zero agentInterval makes the modulo throw
	 * ArithmeticException.
	 */
	private static boolean isAgentInterval(){

		return (getMinutesFromMostRecentHour(nextExecutionTime) % agentInterval) == 0;

	}

	/**
	 * Order matters: the DB name must be set before the property table opens, agentInterval must
	 * be read before the GCD that includes it, and utilities must load before the first tick
	 * collects.
	 */
	public static void main(String[] args) throws Exception {
		LOGGER.info("---------Staring Cyvalix Agent---------");

		String dbName = CyvalixAgent.getDbName();

		LOGGER.info("Selected db is "+dbName);

		SQLiteUtil.setDbName(dbName);

		CyvalixAgent.PROPERTY_TABLE.onStart();

		// A missing or non-numeric "interval" property makes parseLong throw and aborts startup.
		CyvalixAgent.agentInterval = Long.parseLong(CyvalixAgent.getPropertyTable().get("interval"));

		CyvalixAgent.timeseriesInterval = CyvalixAgent.getGcdOfPointsInterval();

		AgentUtil.createAgent();

		CyvalixSubscriptionHandler.setCyvalixCallbackUtility(COMMAND_UTIL);
		
		// The queue gets its client and offline store before its processor starts.
		MessageQueue.setMqttClient(CyvalixAgent.getMqttClient());
		MessageQueue.setOfflineDataStore(CyvalixAgent.getOfflineDataStoreUtility());
		MessageQueue.startMessageProcessor();

		Thread queueProcessorThread = new Thread(new QueueProcessor());
		queueProcessorThread.start();

		Thread debuggerThread = new Thread(new DebuggerThread());
		debuggerThread.start();
		
		CyvalixAgent.loadUtilityObjects();

		CyvalixAgent.startTimer();

	}

	public static void loadUtilityObjects() throws Exception {

		List<Integer> distinctOfExistingControllersType = DbUtil.getDistinctOfExistingControllersType();

		for (Integer type : distinctOfExistingControllersType) {

			CyvalixAgent.addProtocolUtilityObject(CyvalixControllerType.valueOf(type));

		}

	}

	/**
	 * A CyvalixMqttException on connect is only logged, and scheduling goes ahead without a
	 * connection; other exceptions propagate out of main.
	 */
	private static void startTimer() throws Exception {

		try {
			CyvalixAgent.MQTT_CLIENT.connect();
		} catch(CyvalixMqttException ex) {
			LOGGER.info("Exception occurred ", ex);
		}
		startTimeseries();


	}

	public static void startTimeseries() {

		// Set before scheduling so the first tick's wait loop has a target.
		CyvalixAgent.nextExecutionTime = CyvalixAgent.calculateNextExecutionTime(CyvalixAgent.timeseriesInterval);

		// The initial delay puts the first run on the next multiple of the interval on the epoch
		// clock.
		TIMESERIES_EXECUTOR_SERVICE.scheduleAtFixedRate(CyvalixAgent::timeseries, getInitialDelay(CyvalixAgent.timeseriesInterval), CyvalixAgent.timeseriesInterval, TimeUnit.MILLISECONDS);

		retentionScheduler.scheduleOfflineDataRetentionJob();

	}


	private static long nextExecutionTime;

	/**
	 * With interval 300000 and now % interval = 120000, the delay is 180000; exactly on a boundary
	 * it returns the full interval, never 0. A zero interval throws ArithmeticException.
	 */
	private static long getInitialDelay(long interval) {
		return (interval) - (System.currentTimeMillis() % interval);
	}

	private static OfflineDataRetentionScheduler retentionScheduler = new OfflineDataRetentionScheduler();
	private static final int numOfCores = Runtime.getRuntime().availableProcessors();
	/**
	 * Five threads per core, e.g. 20 threads on 4 cores; further controllers queue until a thread
	 * frees.
	 */
	private static final int poolSize = numOfCores*5;
	private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(poolSize);

	/**
	 * Rebuilt each tick and keyed by controller, so a controller appears once per tick.
	 */
	private static Map<CyvalixController, Future<Void>> controllerFutureMap = new ConcurrentHashMap<>();

	private static void getAndPublishTimeseries(long startTime) throws Exception {

		// These collections are written by pool threads as well as the wait loop, so they are
		// concurrent collections.
		Set<Long> unresponsiveControllersInCurrentInterval = ConcurrentHashMap.newKeySet();
		// Read before the database is updated at the end of this tick, so it holds the previous
		// tick's result.
		Set<Long> unresponsiveControllersInPreviousInterval =  getUnresponsiveControllerIdsFromDB();
		Map<Long,CyvalixController> unresponsiveControllersMap = new ConcurrentHashMap<>();

		// Futures still running from the previous tick are cancelled, interrupting their threads,
		// before new work is submitted.
		for(Future<Void> future : controllerFutureMap.values()){

			if(!future.isDone()){
				LOGGER.info("Cancelling controller request");
				future.cancel(true);
			}
		}

		controllerFutureMap = new ConcurrentHashMap<>();

		for (CyvalixProtocolUtility protocolUtility : PROTOCOL_UTILITIES) {
			List<? extends CyvalixController> controllers = protocolUtility.getControllers();
			// Only this utility's controllers were submitted, but the wait loop below runs over
			// everything in the map so far. Earlier utilities' futures are already done or
			// cancelled, so get() returns or throws at once for them.
			if (controllers != null && controllers.size() != 0) {
				LOGGER.info("Collecting data for utility "+protocolUtility.getClass().getSimpleName()+" Number of controllers : "+controllers.size());
				for (CyvalixController controller : controllers) {

					LOGGER.debug("Collecting data from controller : "+controller.getName());
					ControllerTimeseriesCallable controllerTimeseriesTask = new ControllerTimeseriesCallable(controller, unresponsiveControllersInCurrentInterval, unresponsiveControllersMap, protocolUtility, startTime);
					Future<Void> future = EXECUTOR_SERVICE.submit(controllerTimeseriesTask);
					controllerFutureMap.put(controller,future);

				}
				// One deadline per utility, taken after all of its controllers are submitted.
				long deadline = System.currentTimeMillis() + Utils.getIntProperty("controllerTimeout", 120000);
				controllerFutureMap.forEach(( controller, future) -> {
					try {
						// The timeout comes from the "controllerTimeout" property, with a default
						// of 120 s, counted from the submission of this utility's controllers, so
						// controllers that hang share one wait.
						future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
					} catch (TimeoutException | InterruptedException  | ExecutionException | CancellationException ex) {
						// A timed-out, failed or cancelled future is cancelled and its controller
						// flagged; the set and map absorb a duplicate if the task already flagged
						// it.
						LOGGER.error("Exception while getting from future : "+controller.getName(),ex);
						future.cancel(true);
						try {
							LOGGER.warn("Unresponsive Controller : "+controller.getName());
							unresponsiveControllersInCurrentInterval.add(controller.getId());
							unresponsiveControllersMap.put(controller.getId(), controller);

						}catch (Exception e){
							LOGGER.error("Error occurred", e);
						}
					}
				});
			}
		}

		// A clear event goes out only when the previous tick had unresponsive controllers and this
		// one has none.
		if(unresponsiveControllersInCurrentInterval.size() == 0 && unresponsiveControllersInPreviousInterval.size() != 0){
			MQTT_CLIENT.publish(EventsAPI.getControllerClearEvent().toJSON());
		}

		// Publishes only when the set changed and is non-empty: previous {3} and current {3,7}
		// publish, while current {3} again publishes nothing.
		if(!unresponsiveControllersInCurrentInterval.equals(unresponsiveControllersInPreviousInterval) && unresponsiveControllersInCurrentInterval.size()>0 && unresponsiveControllersMap.size()>0){
			MQTT_CLIENT.publish(EventsAPI.getControllerEventFor(unresponsiveControllersInCurrentInterval, unresponsiveControllersMap).toJSON());
		}

		// All controllers are reset before this tick's ids are written, so the stored state
		// reflects this tick alone and becomes the next tick's previous set.
		DbUtil.makeAllControllersResponsive();
		DbUtil.updateUnresponsiveControllers(unresponsiveControllersInCurrentInterval);
	}

	private static Set<Long> getUnresponsiveControllerIdsFromDB() throws Exception {
		return DbUtil.getUnresponsiveControllerIds();
	}

	/**
	 * Size is taken in whole megabytes by integer division, so a 512.9 MB file counts as 512 and
	 * is not critical; the critical event is sent only on agent-interval ticks.
	 */
	private static void updateLogSize() throws CyvalixMqttException {
		File logFile = new File(CyvalixProperties.getCyvalixHome() + "log"+System.getProperty("file.separator") + "agentlog");
		if(logFile.exists()){
			if((logFile.length()/(1024*1024)) > MAX_LOG_FILE_SIZE_IN_MB){
				CyvalixLogger.setCritical(true);

				JSONArray dataArray = new JSONArray();

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("logsSize", logFile.length());
				dataArray.add(jsonObject);

				CyvalixEventDataObject criticalLogEvent = EventsAPI.getEvent(AgentEventType.LOGS_SIZE_CRITICAL);
				criticalLogEvent.setData(dataArray);

				sendTimeSeriesEvent(criticalLogEvent);

			}else{
				CyvalixLogger.setCritical(false);
			}
		}
	}

	public static AgentCommandUtil getAgentCommandUtils() {
		return AGENT_COMMAND_UTIL;
	}

	public static ControllerCommandUtil getControllerCommandUtils() {
		return CONTROLLER_COMMAND_UTIL;
	}

	private static final long MAX_LOG_FILE_SIZE_IN_MB = 512;

	/**
	 * Picks the lexicographically greatest "<client>*.db" in the home directory, and falls back to
	 * cyvalix.db when none match or the listing fails.
	 */
	private static String getDbName(){
		File dir = new File(CyvalixProperties.getCyvalixHome());

		FilenameFilter filter = (d,name)->(name.startsWith(CyvalixProperties.getClient()) && name.endsWith(".db"));

		File[] files = dir.listFiles(filter);
		if(files != null && files.length != 0){

			TreeSet<String> fileNames = new TreeSet<>();
			for(File file : files){
				fileNames.add(file.getName());
			}
			// Names compare as strings, so with a client prefix c, c2.db sorts after c10.db and is
			// chosen.
			return fileNames.last();
		}
		else{
			return "cyvalix.db";
		}
	}

	private static void timeseries() {
		Thread.currentThread().setName("timeseries");

		// Read once so the wait and the finally block use the same interval even if it is changed
		// meanwhile.
		long interval = CyvalixAgent.timeseriesInterval;

		checkAndWaitForNextExecutionTime(interval);

		isTimeseriesRunning = true;

		try {
			LOGGER.info("Started collecting time series data");
			sendTimeSeriesEvent(EventsAPI.getEvent(AgentEventType.TIMESERIES_DATA_COLLECTION_START));

			// The scheduled time, not the clock, is passed, so every controller's payload carries
			// the same timestamp.
			CyvalixAgent.getAndPublishTimeseries(nextExecutionTime);

			sendTimeSeriesEvent(EventsAPI.getEvent(AgentEventType.TIMESERIES_DATA_COLLECTION_END));

			updateLogSize();

		} catch (Exception ex) {
			// Any exception ends this tick's collection without cancelling the schedule, since the
			// exception never leaves the task.
			LOGGER.info("Exception while collecting time series date" + ex.getMessage());
			LOGGER.error(ex);
		} finally {
			// Computed after the work, so a tick that overran its interval targets the next
			// boundary after the current time.
			CyvalixAgent.nextExecutionTime = calculateNextExecutionTime(interval);
			isTimeseriesRunning = false;
		}
	}

	private static void sendTimeSeriesEvent(CyvalixEventDataObject eventDataObject) throws CyvalixMqttException {
		// Events are published only when the scheduled minute aligns with the agent interval.
		if(isAgentInterval()) {
			JSONObject event = eventDataObject.toJSON();
			MQTT_CLIENT.publishEvents(event, CyvalixProperties.getTopic() + "/timeseries");
		}
	}

	/**
	 * Hours are counted from the epoch, so this is the minute within the UTC hour; for 10:47:30,
	 * seconds % 3600 is 2850 and the result is 47.
	 */
	public static long getMinutesFromMostRecentHour(long sTime){
		long seconds = sTime/1000;
		long mostRecentHour = seconds - (seconds % 3600);
		return (seconds - mostRecentHour) / 60;

	}

	/**
	 * Each sleep runs to the next interval boundary; an interrupted sleep is logged and the loop
	 * tries again.
	 */
	private static void checkAndWaitForNextExecutionTime(long interval) {
		long currentTime = System.currentTimeMillis();
		while(currentTime < CyvalixAgent.nextExecutionTime){
			try {
				CyvalixAgent.sleep(getInitialDelay(interval));
				currentTime = System.currentTimeMillis();
			}catch (Exception ex){
				LOGGER.info(ex);
			}
		}


	}

	private static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	private static long calculateNextExecutionTime(long interval){

		// Always yields the next multiple of interval after now: with interval 300000 and now
		// 1020000, the boundary is 1200000, plus 150000 gives 1350000, floored to 1200000.
		return (((CyvalixAgent.getInitialDelay(interval)+System.currentTimeMillis()) + (interval/2))/interval) * interval;
	}

	/**
	 * Takes the GCD in minutes of all point intervals plus agentInterval and returns it in
	 * milliseconds: 10, 15 and 5 give 5, so 300000. A zero entry leaves the running GCD unchanged.
	 */
	private static long getGcdOfPointsInterval() throws Exception {
		List<Integer> configuredPointsInterval = DbUtil.getDistinctPointIntervals();

		configuredPointsInterval.add((int)CyvalixAgent.getAgentInterval());

		LOGGER.info("Configured points intervals + agent interval: "+configuredPointsInterval);

		long intervalsGcd = configuredPointsInterval.get(0);

		for(int i = 1; i < configuredPointsInterval.toArray().length; i++){
			intervalsGcd = findGCD(configuredPointsInterval.get(i), intervalsGcd);
		}

		LOGGER.info("GCD of ConfiguredPoints Interval : "+intervalsGcd);

		return (intervalsGcd*60000);
	}

	/**
	 * Euclid's method: findGCD(10, 15) goes to (15, 10), then (10, 5), then (5, 0), and returns 5.
	 */
	static long findGCD(long intervalA, long intervalB){

		if (intervalB == 0) return intervalA;
		return findGCD(intervalB, intervalA % intervalB);

	}

	/**
	 * Uses the stored agentInterval, so setAgentInterval must be called first for a new agent
	 * interval to count.
	 */
	public static void rescheduleTimeSeries() throws Exception {

		long interval_ms = getGcdOfPointsInterval();

		// Only a changed interval rebuilds the executor.
		if(CyvalixAgent.timeseriesInterval != interval_ms) {

			// The old executor must stop before the interval and nextExecutionTime change, because
			// a running tick reads both.
			shutdownAndAwaitTermination();

			CyvalixAgent.setTimeseriesInterval(interval_ms);
			CyvalixAgent.nextExecutionTime = CyvalixAgent.calculateNextExecutionTime(interval_ms);

			TIMESERIES_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
			TIMESERIES_EXECUTOR_SERVICE.scheduleAtFixedRate(CyvalixAgent::timeseries, getInitialDelay(interval_ms), interval_ms, TimeUnit.MILLISECONDS);

			LOGGER.info("Rescheduled the time series with new interval: " + interval_ms/60000);
		}else{
			LOGGER.info("Already running with the same interval "+interval_ms/60000);
		}
	}

	/**
	 * A running tick is allowed to finish, with waits in five-minute rounds until termination; an
	 * interrupt forces shutdownNow, and the final log line prints in both cases.
	 */
	static void shutdownAndAwaitTermination() {
		TIMESERIES_EXECUTOR_SERVICE.shutdown();
		boolean terminated = false;
		try {
			do {
				terminated = TIMESERIES_EXECUTOR_SERVICE.awaitTermination(5, TimeUnit.MINUTES);
			} while (!terminated);
		} catch (InterruptedException e) {
			TIMESERIES_EXECUTOR_SERVICE.shutdownNow();
			LOGGER.info("waitForTermination interrupted");
		}
		LOGGER.info("TIME SERIES EXECUTOR STOPPED");
	}
}

/*
 * Receives server commands as JSON strings and queues them for QueueProcessor. It runs each
 * command through its command callback and reports progress back through MessageQueue. callAction
 * checks the required keys and the target agent, then sends RECEIVED and PROCESSING acks. It then
 * calls the callback repeatedly on a shared five-thread pool, passing each returned checkpoint
 * into the next call until one is final, and a last ACK reports success or failure. The static
 * callback utility backs the property-table, protocol, validation and command-utility accessors,
 * so it must be set through its setter before any of them is used.
 */
package com.cyvalix.agent.fw.mqtt;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.fw.cb.CommandImplUtil;
import com.cyvalix.agent.fw.cb.ControllerCommandUtil;
import com.cyvalix.agent.fw.cb.CyvalixCallbackUtility;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.cb.controller.PostCallable;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.constants.Status;
import com.cyvalix.agent.fw.propertyTable.PropertyTableUtil;
import com.cyvalix.agent.fw.queue.MessageQueue;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class CyvalixSubscriptionHandler {

	/**
	 * Unbounded FIFO of raw message strings: addIncomingMessage fills it and QueueProcessor drains
	 * it one at a time through getIncomingMessage.
	 */
	private static final LinkedBlockingQueue<String> INCOMING_MESSAGES = new LinkedBlockingQueue<>();
	private static final Logger LOGGER = LogManager.getLogger(CyvalixSubscriptionHandler.class.getName());
	private static final int THREAD_POOL_SIZE = 5;
	/**
	 * All command callbacks share these five threads, and a callback that outlasts its timeout is
	 * cancelled with an interrupt.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

	private static CyvalixCallbackUtility callbackUtility;

	public static void setCyvalixCallbackUtility(CyvalixCallbackUtility callbackUtility) {
		CyvalixSubscriptionHandler.callbackUtility = callbackUtility;
	}

	public static PropertyTableUtil getPropertyTableUtility() throws Exception {
		return callbackUtility.getPropertyTableUtility();
	}

	public static CyvalixProtocolUtility getProtocolUtility(JSONObject json) throws Exception {
		return callbackUtility.getProtocolUtility(json);
	}

	public static CyvalixProtocolUtility getProtocolUtility(CyvalixControllerType controllerType) throws Exception {
		return callbackUtility.getProtocolUtility(controllerType);
	}

	public static void validate(JSONObject json, CyvalixCommand command) throws Exception {
		// Schema validation is skipped entirely unless the isValidateJsonSchemaEnabled property is
		// true.
		if (CyvalixProperties.getBoolean("isValidateJsonSchemaEnabled")) {
			callbackUtility.validate(json, command);
		}
	}

	static void addIncomingMessage(String message) {
		try {
			// put on an unbounded queue never waits for space, and the notify wakes QueueProcessor
			// if it is waiting on its lock; an interrupt drops the message after logging.
			INCOMING_MESSAGES.put(message);
			QueueProcessor.notifyProcessor();
		} catch (InterruptedException e) {
			LOGGER.info("Exception while putting message in queue ", e);
		}
	}

	static void callAction(JSONObject object) {
		LOGGER.info("Data from server " + object);
		// These -1 defaults stay in the final ack and reach the restart check if parsing fails
		// before command or msgid is read.
		Long msgid = new Long(-1);
		JSONObject ackMessage = new JSONObject();
		int command = -1;

		// A message missing command, agent or msgid gets an INVALID ack and returns before the
		// try, so no final ack or restart check follows.
		if (handleAndCheckInvalidMessage(object, ackMessage)) {
			return;
		}
 
		String agent = String.valueOf(object.get("agent"));
		// Messages addressed to another agent are dropped without any ack.
		if (!(agent.equals(CyvalixProperties.getClient()))) {
			return;
		}

		try {   
			// A non-numeric command or msgid throws here and is reported through handleException
			// as a failed ack.
			command = Integer.parseInt(object.get("command").toString());
			msgid = Long.parseLong(object.get("msgid").toString());
			CyvalixCommand cyvalixCommand = CyvalixCommand.valueOf(command);
			
			LOGGER.info(cyvalixCommand.toString().toUpperCase() + " COMMAND RECEIVED");

			ackMessage.put("command", command);
			ackMessage.put("msgid", msgid);
			ackMessage.put("status", Status.MESSAGE_RECEIVED.asInt());
			// The same ack object is reused: sendAck stamps publishType and timestamp, then only
			// the status changes for the PROCESSING ack and later for the final one.
			sendAck(ackMessage);

			ackMessage.put("status", Status.MESSAGE_PROCESSING.asInt());
			sendAck(ackMessage);

			CyvalixCommandCallback callback = CommandImplUtil.getCallBack(cyvalixCommand);
			CyvalixAgentResponse response = null;
			CommandCheckPoint checkPoint = null;
			// The first call gets a null checkpoint, and each response is published with the
			// request's msgid. Example: a callback returning checkpoint A, then B marked final,
			// runs twice and publishes two responses.
			do {
				response = getDataFromCallable(callback, object, checkPoint);
				handleSendMessage(response.toJSON(), msgid);
				checkPoint = response.getCommandCheckPoint();
			} while (!checkPoint.isFinal());
			ackMessage.put("status", Status.MESSAGE_PROCESSING_SUCCESS.asInt());

		} catch (Exception e) {
			handleException(object, e, ackMessage, msgid);
		} finally {
			// Runs after success or any caught exception, so each command that reaches the try
			// ends with one ACK carrying SUCCESS or FAILED.
			ackMessage.put("publishType", PublishType.ACK.asInt());
			MessageQueue.addMessage(ackMessage);
			// Checked only after the final ack has been handed to MessageQueue, so a RESTART
			// command is acknowledged before the process ends.
			restartAgentIfNecessary(command);
		}
	}

	private static void handleSendMessage(JSONObject data, Long msgid) {
		// Tags each partial response with the request's msgid so it can be matched to the command.
		data.put("msgid", msgid);
		MessageQueue.addMessage(data);
	}

	private static void restartAgentIfNecessary(int command) {

		if (CyvalixCommand.valueOf(command) == CyvalixCommand.RESTART) {
			LOGGER.info("Restart command received, Restarting down agent.....");
			try {
				// Waits 10 seconds, then exits the JVM with status 0; an interrupt only cuts the
				// wait short.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				LOGGER.info("Exception");
			}
			System.exit(0);
		}
	}

	private static void handleException(JSONObject object, Exception e, JSONObject ackMessage, Long msgid) {
		ackMessage.put("status", Status.MESSAGE_PROCESSING_FAILED.asInt());
		ackMessage.put("msgid", msgid);
		// Falls back to toString, which names the exception class, when the exception has no
		// message.
		ackMessage.put("exception", e.getMessage() != null ? e.getMessage() : e.toString());
		LOGGER.info("Exception in call action, " + object.toJSONString() + " , ", e);
	}


	private static void putPublishTypeIfMissing(JSONObject data) {
		if (!data.containsKey("publishType")) {
			data.put("publishType", 0);
		}
	}

	private static boolean handleAndCheckInvalidMessage(JSONObject object, JSONObject ackMessage) {
		if (!object.containsKey("command") || !object.containsKey("agent") || !object.containsKey("msgid")) {
			// The whole original message is echoed back in the INVALID ack.
			ackMessage.put("message", object);
			ackMessage.put("status", Status.MESSAGE_INVALID.asInt());
			ackMessage.put("publishType", PublishType.ACK.asInt());
			MessageQueue.addMessage(ackMessage);
			return true;
		}
		return false;
	}

	private static void sendAck(JSONObject object) {
		object.put("publishType", PublishType.ACK.asInt());
		object.put("timestamp", System.currentTimeMillis());
		MessageQueue.addMessage(object);
	}

	static String getIncomingMessage() {
		// poll returns null at once when empty, and QueueProcessor treats null as the signal to
		// wait.
		return INCOMING_MESSAGES.poll();
	}

	private static CyvalixAgentResponse getDataFromCallable(CyvalixCommandCallback callable, JSONObject object, CommandCheckPoint checkPoint)
			throws InterruptedException, ExecutionException, TimeoutException, RuntimeException {
		// Returned as an empty response when no callback is registered for the command.
		CyvalixAgentResponse data = new CyvalixJSONAgentResponse(new JSONObject());
		if (callable != null) {
			callable.setData(object);
			callable.setCommandCheckPoint(checkPoint);
			Future<CyvalixAgentResponse> future = EXECUTOR_SERVICE.submit(callable);
			try {
				// Example: without timeout.sec in the command the property is used, default 60
				// seconds; a command sending timeout.sec 30 waits 90 seconds.
				long timeout = CyvalixProperties.getLong("timeout.sec", 60L);
				// a timeout sent with the command gets an extra 60 seconds of grace
				if (object.containsKey("timeout.sec")) {
					timeout = Long.parseLong(object.get("timeout.sec").toString()) + 60L;
				}	
				CyvalixAgentResponse agentResponse = future.get(timeout, TimeUnit.SECONDS);
				// Callbacks that also implement PostCallable get their result transformed here on
				// the caller's thread, outside the timed wait.
				if (callable instanceof PostCallable) {
					agentResponse = ((PostCallable) callable).postCall(agentResponse);
				}
				return agentResponse;
			} catch (InterruptedException | ExecutionException | TimeoutException | RuntimeException e) {
				LOGGER.info("Exception while getting data for device " + callable.getData());
				future.cancel(true);
				throw e;
			} catch (Exception e) {
				// Any other checked exception raised in the try is wrapped unchecked.
				throw new RuntimeException(e);
			}
		}
		return data;
	}

	public static AgentCommandUtil getAgentCommandUtil() throws Exception {
		return callbackUtility.getAgentCommandUtility();
	}

	public static ControllerCommandUtil getControllerCommandUtil() throws Exception {
		return callbackUtility.getControllerCommandUtility();
	}
}

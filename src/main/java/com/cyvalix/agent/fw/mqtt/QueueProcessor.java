package com.cyvalix.agent.fw.mqtt;

import com.cyvalix.agent.fw.queue.MessageQueue;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Single consumer that drains incoming messages in order, one at a time, and sleeps on LOCK when
 * the queue is empty.
 */
public class QueueProcessor implements Runnable {

	private static final Object LOCK = new Object();
	private static final Logger LOGGER = Logger.getLogger(QueueProcessor.class.getName());
	/**
	 * Keeps the loop alive on first start, when the queue may still be empty.
	 */
	private boolean init = true;

	static void notifyProcessor() {
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("cyvalix-queue-processor");
		String message = CyvalixSubscriptionHandler.getIncomingMessage();

		while (init || message != null) {
			try {
				if (message != null) {
					init = false;
					JSONParser parser = new JSONParser();
					try {
						JSONObject object = (JSONObject) parser.parse(message);
						CyvalixSubscriptionHandler.callAction(object);
						message = CyvalixSubscriptionHandler.getIncomingMessage();
					} catch (ParseException | RuntimeException e) {
						LOGGER.error(e);
						// A bad message, or one that is not a JSON object or whose handling fails,
						// is reported and discarded; the loop then takes the next one.
						message = null;
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("exception", "Invalid JSON message");
						MessageQueue.addMessage(jsonObject);
					}
				}

				synchronized (LOCK) {
					while (message == null) {
						// The queue is polled before each wait, inside the lock notifyProcessor
						// takes, so a message put before the wait is not left for the next notify.
						message = CyvalixSubscriptionHandler.getIncomingMessage();
						if (message != null) {
							break;
						}
						LOCK.wait();
					}
				}
				// Short pause between messages.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LOGGER.error(e);
			}
		}
	}
}

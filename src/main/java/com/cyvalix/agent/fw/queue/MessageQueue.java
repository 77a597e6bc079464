/*
 * Sends agent messages to the server over MQTT. addMessage publishes at once when the client is
 * connected and otherwise stores the message offline in partitions. The run loop, started on its
 * own thread by startMessageProcessor, loads stored offline data into a bounded in-memory queue.
 * Whenever the client is connected it publishes the oldest pending item first. The MQTT client and
 * offline store are static and must be set through their setters before addMessage or run is used.
 */
package com.cyvalix.agent.fw.queue;

import com.cyvalix.agent.fw.constants.PropertyKeys;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.mqtt.CyvalixAgentMqttClient;
import com.cyvalix.agent.fw.store.CyvalixOfflineDataStoreUtility;
import com.cyvalix.agent.fw.store.OfflineData;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONObject;

public class MessageQueue  implements Runnable {

    /**
     * Both buffers hold at most 100 items, and addAll throws IllegalStateException if a batch
     * would exceed that.
     */
    private static final LinkedBlockingQueue<JSONObject> QUEUE = new LinkedBlockingQueue<>(100);
    private static final LinkedBlockingQueue<OfflineData> OFFLINE_QUEUE = new LinkedBlockingQueue<>(100);
    private static final CyvalixLogger LOGGER = new CyvalixLogger(MessageQueue.class.getName());
    
    private static CyvalixOfflineDataStoreUtility offlineDataStore = null;
    private static CyvalixAgentMqttClient mqttClient = null;
    
    public static void setOfflineDataStore(CyvalixOfflineDataStoreUtility offlineDataStore) {
    	MessageQueue.offlineDataStore = offlineDataStore;
    }
    
    public static void setMqttClient(CyvalixAgentMqttClient mqttClient) {
    	MessageQueue.mqttClient = mqttClient;
    }
    
    public static void sendException(HashMap<String, Long> exceptionMap) {
    	JSONObject message = new JSONObject();
    	// Wraps the map as a nested JSON object and sends it with the AGENT publish type.
    	message.put("publishType", PublishType.AGENT.asInt());
    	message.put(PropertyKeys.EXCEPTION_JSON, new JSONObject(exceptionMap));
    	addMessage(message);
    }

    public static void addMessage(JSONObject message) {
        try {
        	// When connected the message is published directly, bypassing both queues. When
        	// disconnected it is split by partitionPublishData and each part is stored offline
        	// under the configured topic.
        	if(mqttClient.isConnected()) {
        		mqttClient.publish(message);
        	}
        	else {
        			List<JSONObject> partitions = CyvalixAgentMqttClient.partitionPublishData(message);
        			for(JSONObject partition : partitions) {
        				mqttClient.saveOffline(partition, CyvalixProperties.getTopic());
        			}
        	}
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers never see publish or storage errors.
			LOGGER.error("Exception occurred while adding message", e);
		}
    }

	@Override
	public void run() {
		while(true) {
			try {
				while(true) {
					// Refills from the offline store only once the in-memory copy is drained.
					if(OFFLINE_QUEUE.isEmpty()) {
						OFFLINE_QUEUE.addAll(offlineDataStore.get());
					}
					while(!QUEUE.isEmpty() || !OFFLINE_QUEUE.isEmpty()) {
						// Checks the connection every 5 seconds, and nothing is dequeued while
						// disconnected.
						while (!mqttClient.isConnected()) {
							Thread.sleep(5000);
						}
						JSONObject  queueMessage = QUEUE.peek();
						OfflineData offlineMessage = OFFLINE_QUEUE.peek();

						// A missing head gets Long.MAX_VALUE so the other queue wins. Example: a
						// queue head stamped 1000 and an offline head stamped 900 sends the
						// offline one first, and equal stamps also favour offline.
						long queueTimestamp = Long.MAX_VALUE;
						if(queueMessage != null) {
							queueTimestamp = (long) queueMessage.get("timestamp");
						}
						
						long offlineTimestamp = Long.MAX_VALUE;
						if(offlineMessage != null) {
							offlineTimestamp = offlineMessage.getTimestamp();
						}
						
						// publish whichever pending message is older first
						try {
							if (queueTimestamp < offlineTimestamp) {
								mqttClient.publish(queueMessage);
								QUEUE.remove(queueMessage);
							}
							else if ( offlineMessage != null ) {
								mqttClient.publishOfflineMessage(offlineMessage);
								OFFLINE_QUEUE.remove(offlineMessage);
							}
						}
						catch(CyvalixMqttException e) {
							// A failed publish leaves the message at the head, so it is retried on
							// the next pass.
							LOGGER.info("Exception while publishing : " + e.getMessage());
							LOGGER.error(e);
							LOGGER.error("Cause : " + e.getCause());
						}
						if (OFFLINE_QUEUE.isEmpty()) {
							OFFLINE_QUEUE.addAll(offlineDataStore.get());
						}
						// Pause between sends: offlineDataPushWaitTime milliseconds, default 500.
						Thread.sleep(CyvalixProperties.getLong("offlineDataPushWaitTime", 500L));
					}
					// With both queues empty, waits 5 seconds before checking the store again.
					Thread.sleep(5000);
				}
			} catch (Exception e) {
				// Any other exception, including an interrupt, ends the JVM with status 1.
				LOGGER.error("exception while processing message", e);
				LOGGER.info(e.toString());
				System.exit(1);
			}
		}
	}
	
	public static void startMessageProcessor() {
    	new Thread(new MessageQueue(), "message-processor").start();
    }
}

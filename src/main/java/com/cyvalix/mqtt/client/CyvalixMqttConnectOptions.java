package com.cyvalix.mqtt.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Paho connect options plus the settings this client layer needs for TLS keys, retry limits,
 * queueing and the birth message.
 */
public class CyvalixMqttConnectOptions extends MqttConnectOptions {
	private String serverUri;
	private KeyStore keyStore;
	private String keyPair;
	private int numOfClientThreads = 0;
	/**
	 * -1 is the default retry limit.
	 */
	private int maxConnectionRetries = -1;
	private int baseRetryDelay = 0;
	private int maxRetryDelay = 0;
	private int serverAckTimeout = 0;
	/**
	 * -1 is the default offline queue size.
	 */
	private int maxOfflineQueueSize = -1;
	/**
	 * -1 is the default wait time.
	 */
	private long defaultTimeToWait = -1;
	private CyvalixMqttCallback callback = null;
	private String birthTopic = null;
	private MqttMessage birthMessage = null;
	
	public CyvalixMqttCallback getCallback() {
		return callback;
	}

	public void setCallback(CyvalixMqttCallback callback) {
		this.callback = callback;
	}
	
	public String getServerURI() {
		return serverUri;
	}
	
	/**
	 * Set the URI to be used to connect to the MQTT server. An amazonaws.com
	 * host given without a scheme is passed on with the tcp:// scheme.
	 *
	 * @param serverUri the URI of the MQTT server
	 */
	public void setServerURI(String serverUri) {
		this.serverUri = serverUri;

		// Only hosts ending in "amazonaws.com" are checked; other URIs go to Paho unchanged and
		// need their own scheme.
		if (serverUri != null && serverUri.endsWith("amazonaws.com")) {
			try {
				URI uri = new URI(serverUri);
				if (uri.getScheme() == null) {
					serverUri = "tcp://" + serverUri;
				}
			} catch (URISyntaxException e) {
				// A malformed URI is rethrown as IllegalArgumentException, so callers do not
				// handle a checked exception.
				throw new IllegalArgumentException(e);
			}
		}

		// Replaces any URI list already set on the Paho options with this single URI.
		this.setServerURIs(new String[] { serverUri });
	}
	
	public KeyStore getKeyStore() {
		return keyStore;
	}
	
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
	
	public String getKeyPair() {
		return keyPair;
	}

	public void setKeyPair(String keyPair) {
		this.keyPair = keyPair;
	}
	
	public int getNumOfClientThreads() {
		return numOfClientThreads;
	}

	/**
	 * Set the number of internal threads that are used in the client thread-pool to connect/disconnect, 
	 * publish/subscribe messages. Defaults to 0.
	 *
	 * @param numOfClientThreads number of client threads
	 */
	public void setNumOfClientThreads(int numOfClientThreads) {
		this.numOfClientThreads = numOfClientThreads;
	}

	/**
	 * Set the default time to wait for an operation to complete. Defaults to -1.
	 *
	 * @param defaultTimeToWait the time to wait for an operation to complete
	 */
	public void setDefaultTimeToWait(long defaultTimeToWait) {
		this.defaultTimeToWait = defaultTimeToWait;
	}
	
	public long getDefaultTimeToWait() {
		return defaultTimeToWait;
	}

	/**
	 * Set the maximum number of retries to connect to the server. Defaults to -1.
	 *
	 * @param maxRetries Maximum number of retries
	 */
	public void setMaxConnectionRetries(int maxRetries) {
		maxConnectionRetries = maxRetries;
	}
	
	public int getMaxConnectionRetries() {
		return maxConnectionRetries;
	}
	
	/**
	 * Set the base delay in milliseconds, between two successive re-connection attempts.
	 * Defaults to 0.
	 *
	 * @param delay Base delay in milliseconds
	 */
	public void setBaseRetryDelay(int delay) {
		baseRetryDelay = delay;
	}
	
	public int getBaseRetryDelay() {
		return baseRetryDelay;
	}
	
	/**
	 * Set the maximum delay in milliseconds, between two successive re-connection attempts.
	 * Defaults to 0.
	 *
	 * @param delay Maximum delay in milliseconds
	 */
	public void setMaxRetryDelay(int delay) {
		maxRetryDelay = delay;
	}
	
	public int getMaxRetryDelay() {
		return maxRetryDelay;
	}
	
	/**
	 * Set the time interval in milliseconds, after which a server acknowledgement to a CONNECT packet 
	 * is timed out if not received. Defaults to 0.
	 *
	 * @param timeout Timeout in milliseconds
	 */
	public void setServerAckTimeout(int timeout) {
		serverAckTimeout = timeout;
	}
	
	public int getServerAckTimeout() {
		return serverAckTimeout;
	}
	
	/**
	 * Set the offline (disconnected) in-memory queue message count. Defaults to -1.
	 *
	 * @param size Maximum offline queue size
	 */
	public void setMaxOfflineQueueSize(int size) {
		maxOfflineQueueSize = size;
	}
	
	public int getMaxOfflineQueueSize() {
		return maxOfflineQueueSize;
	}
	
	/**
	 * Set the birth message, sent without the retained flag. Defaults to null.
	 *
	 * @param topic topic of the birth message
	 * @param payload payload of the birth message
	 * @param qos QoS of the birth message
	 */
	public void setBirthMessage(String topic, byte[] payload, int qos) {
		this.birthTopic = topic;
		// A fresh message is built on every call, so a later call replaces both the topic and the
		// message.
		this.birthMessage = new MqttMessage(payload);
		// Paho's setQos throws IllegalArgumentException for QoS values outside 0 to 2.
		this.birthMessage.setQos(qos);
		this.birthMessage.setRetained(false);
	}
	
	public MqttMessage getBirthMessage() {
		return birthMessage;
	}

	public String getBirthTopic() {
		return birthTopic;
	}
}

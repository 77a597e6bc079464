/*
 * Implements the CyvalixMqttClient interface on Paho's asynchronous client. connect builds the
 * Paho client once, then retries with doubling delays. Every other call waits on Paho's token and
 * turns an MqttException into a CyvalixMqttException that carries Paho's reason code. Paho's
 * events go to one CyvalixMqttCallback: the one set here, or else the one in the options. The
 * options, and the client id the Paho client is built with, must be set before the first connect.
 * Every other call except isConnected needs that client to exist.
 */
package com.cyvalix.mqtt.client.impl;

import com.cyvalix.mqtt.IotQos;
import com.cyvalix.mqtt.client.CyvalixMqttCallback;
import com.cyvalix.mqtt.client.CyvalixMqttClient;
import com.cyvalix.mqtt.client.CyvalixMqttConnectOptions;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;

/**
 * CyvalixMqttClient on Paho's MqttAsyncClient. Calls wait for their token, publishes up to the
 * options' default time to wait; Paho failures become CyvalixMqttException with Paho's reason code.
 */
public class MQTTClient implements CyvalixMqttClient, MqttCallbackExtended {

	private static final Logger LOGGER = LogManager.getLogger(MQTTClient.class.getName());

	private CyvalixMqttConnectOptions options;
	private CyvalixMqttCallback callback;
	private String clientId;
	/**
	 * Created on the first connect and kept from then on, so a client id set after that has no
	 * effect on it.
	 */
	private MqttAsyncClient client;
	/**
	 * onConnectionSuccess publishes and subscribes, which cannot wait on Paho's own callback thread.
	 */
	private final ExecutorService connectionCallbackExecutor = Executors.newSingleThreadExecutor();

	@Override
	public void setConnectOptions(CyvalixMqttConnectOptions options) {
		this.options = options;
	}

	@Override
	public CyvalixMqttConnectOptions getConnectOptions() {
		return options;
	}

	@Override
	public void setCallback(CyvalixMqttCallback callback) {
		this.callback = callback;
	}

	@Override
	public CyvalixMqttCallback getCallback() {
		// A callback set directly wins over the options' callback; with neither set, the options
		// must not be null.
		return callback != null ? callback : options.getCallback();
	}

	@Override
	public void connect(CyvalixMqttConnectOptions options) throws CyvalixMqttException {
		this.options = options;
		// Copies the retry cap into the options' reconnect delay, so this loop and Paho's
		// automatic reconnect share the same ceiling.
		if (options.getMaxRetryDelay() > 0) {
			options.setMaxReconnectDelay(options.getMaxRetryDelay());
		}
		// Counts failed attempts; with maxConnectionRetries 2 there are at most three tries before
		// the exception is thrown.
		int attempt = 0;
		while (true) {
			try {
				// Built only when absent, so later retries reuse the same Paho client and its
				// callback registration.
				if (client == null) {
					client = new MqttAsyncClient(options.getServerURI(), clientId, new MemoryPersistence());
					client.setCallback(this);
				}
				client.connect(options).waitForCompletion();
				return;
			} catch (MqttException e) {
				LOGGER.error("Connection attempt " + (attempt + 1) + " failed", e);
				// The callback hears about every failed try, including the last one, which then
				// throws.
				getCallback().onConnectionFailure(e);
				if (attempt >= options.getMaxConnectionRetries()) {
					throw new CyvalixMqttException(e.getReasonCode(), e);
				}
				// The base is at least 1000 ms and the shift is capped at 6. With base 500 the
				// delays run 1000, 2000, 4000 and so on up to 64000 ms. A maxRetryDelay of 10000
				// caps them at 1000, 2000, 4000, 8000, 10000.
				long delay = Math.max(options.getBaseRetryDelay(), 1000L) << Math.min(attempt++, 6);
				try {
					Thread.sleep(options.getMaxRetryDelay() > 0 ? Math.min(delay, options.getMaxRetryDelay()) : delay);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag and gives up with the last Paho reason code.
					Thread.currentThread().interrupt();
					throw new CyvalixMqttException(e.getReasonCode(), e);
				}
			}
		}
	}

	@Override
	public void connect() throws CyvalixMqttException {
		connect(options);
	}

	@Override
	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	@Override
	public void reconnect() throws CyvalixMqttException {
		try {
			// Unlike the other calls, this one does not wait on a token.
			client.reconnect();
		} catch (MqttException e) {
			throw new CyvalixMqttException(e.getReasonCode(), e);
		}
	}

	@Override
	public void disconnect() throws CyvalixMqttException {
		// onConnectionClosed is only reported when the disconnect completes in time; a failure
		// throws before it is reached.
		waitFor(() -> client.disconnect(), options.getDefaultTimeToWait());
		getCallback().onConnectionClosed();
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public void publish(String topic, byte[] payload, int qos) throws CyvalixMqttException {
		MqttMessage message = new MqttMessage(payload);
		message.setQos(IotQos.valueOf(qos).getValue());
		try {
			// The listener reports the outcome to the callback on Paho's thread, independently of
			// the wait below.
			IMqttDeliveryToken token = client.publish(topic, message, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					getCallback().onSuccess(message);
				}

				@Override
				public void onFailure(IMqttToken token, Throwable exception) {
					getCallback().onFailure(message);
				}
			});
			// A wait that runs out throws with Paho's client-timeout reason code, and the listener
			// may still fire later.
			token.waitForCompletion(options.getDefaultTimeToWait());
		} catch (MqttException e) {
			// Only a timeout also reaches onTimeout before the exception propagates; other
			// failures only throw.
			if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
				getCallback().onTimeout(e, message);
			}
			throw new CyvalixMqttException(e.getReasonCode(), e);
		}
	}

	@Override
	public void publish(String topic, JSONObject payload, int qos) throws CyvalixMqttException {
		// JSON objects become JSON text, then UTF-8 bytes, through the overloads below.
		publish(topic, payload.toJSONString(), qos);
	}

	@Override
	public void publish(JSONObject payload, int qos) throws CyvalixMqttException {
		publish(CyvalixProperties.getTopic(), payload, qos);
	}

	@Override
	public void publish(String topic, String payload, int qos) throws CyvalixMqttException {
		publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos);
	}

	@Override
	public void subscribe(String topic) throws CyvalixMqttException {
		// With no level given, subscriptions use QoS 1.
		subscribe(topic, IotQos.QOS1.getValue());
	}

	@Override
	public void subscribe(String topic, int qos) throws CyvalixMqttException {
		waitFor(() -> client.subscribe(topic, IotQos.valueOf(qos).getValue()), options.getDefaultTimeToWait());
	}

	@Override
	public void subscribe(List<String> topics, int qos) throws Exception {
		// Paho takes one QoS per topic, so the same level is repeated for each; an empty list
		// sends empty arrays.
		int[] qosArray = new int[topics.size()];
		Arrays.fill(qosArray, IotQos.valueOf(qos).getValue());
		waitFor(() -> client.subscribe(topics.toArray(new String[0]), qosArray), options.getDefaultTimeToWait());
	}

	@Override
	public void unsubscribe(String topic) throws CyvalixMqttException {
		waitFor(() -> client.unsubscribe(topic), options.getDefaultTimeToWait());
	}

	@Override
	public void unsubscribe(String[] topics) throws CyvalixMqttException {
		waitFor(() -> client.unsubscribe(topics), options.getDefaultTimeToWait());
	}

	/**
	 * Lets the wrapped calls throw the checked MqttException, which the standard functional
	 * interfaces do not allow.
	 */
	private interface TokenAction {
		IMqttToken run() throws MqttException;
	}

	/**
	 * Shared by disconnect, subscribe and unsubscribe; it gives them the same timeout and the same
	 * exception conversion.
	 */
	private void waitFor(TokenAction action, long timeToWait) throws CyvalixMqttException {
		try {
			action.run().waitForCompletion(timeToWait);
		} catch (MqttException e) {
			throw new CyvalixMqttException(e.getReasonCode(), e);
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		LOGGER.info((reconnect ? "Reconnected to " : "Connected to ") + serverURI);
		// The single thread also keeps success and loss notifications in the order Paho raised
		// them.
		connectionCallbackExecutor.execute(() -> getCallback().onConnectionSuccess());
	}

	@Override
	public void connectionLost(Throwable cause) {
		LOGGER.error("Connection lost", cause);
		connectionCallbackExecutor.execute(() -> getCallback().onConnectionClosed());
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// Runs directly on Paho's callback thread, not on the executor.
		getCallback().onMessage(topic, message);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Each publish reports its outcome through its own listener.
	}
}

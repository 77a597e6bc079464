/*
 * Defines the MQTT client contract: set options and a callback, connect or reconnect, publish
 * byte, string or JSON payloads with an int QoS, and subscribe or unsubscribe topics.
 */
package com.cyvalix.mqtt.client;

import java.util.List;

import org.json.simple.JSONObject;

public interface CyvalixMqttClient {
	
	public void setConnectOptions(CyvalixMqttConnectOptions options);
	
	public CyvalixMqttConnectOptions getConnectOptions();
	
	public void setCallback(CyvalixMqttCallback callback);
	
	public CyvalixMqttCallback getCallback();
	
	public void connect(CyvalixMqttConnectOptions options) throws CyvalixMqttException;
	
	public void connect() throws CyvalixMqttException;
	
	public boolean isConnected();
	
	public void reconnect() throws CyvalixMqttException;
	
	public void disconnect() throws CyvalixMqttException;
	
	public String getClientId();
	
	public void setClientId(String clientId);
	
	public void publish(String topic, byte[] payload, int qos) throws CyvalixMqttException;
	
	public void publish(String topic, JSONObject payload, int qos) throws CyvalixMqttException;

	/**
	 * Takes no topic, so the topic used is left to the implementation.
	 */
	public void publish(JSONObject payload, int qos) throws CyvalixMqttException;
	
	public void publish(String topic, String payload, int qos) throws CyvalixMqttException;
		
	public void subscribe(String topic) throws CyvalixMqttException;
	
	public void subscribe(String topic, int qos) throws CyvalixMqttException;
	
	/**
	 * Declares plain Exception rather than CyvalixMqttException, so callers of this list form must
	 * catch more broadly than with the other subscribe methods.
	 */
	public void subscribe(List<String> topics, int qos) throws Exception;
		
	public void unsubscribe(String topic) throws CyvalixMqttException;
	
	public void unsubscribe(String[] topics) throws CyvalixMqttException;
	
}

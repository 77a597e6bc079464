package com.cyvalix.mqtt.client;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Receives delivery outcomes, incoming messages and connection state changes from a
 * CyvalixMqttClient.
 */
public interface CyvalixMqttCallback {
	
	public void onSuccess(MqttMessage message);
	public void onFailure(MqttMessage message);
	public void onTimeout(Throwable cause, MqttMessage message);
	public void onMessage(String topic, MqttMessage message);
	public void onConnectionSuccess();
	public void onConnectionFailure(Throwable exception);
	public void onConnectionClosed();
	
}

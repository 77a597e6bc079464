package com.cyvalix.mqtt.client;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Wraps Paho MqttException, so callers can use its reason codes and cause.
 */
public class CyvalixMqttException extends MqttException {

	/**
	 * @param reasonCode reason for the exception
	 */
	public CyvalixMqttException(int reasonCode) {
		super(reasonCode);
	}
	
	/**
	 * @param cause underlying cause of the exception
	 */
	public CyvalixMqttException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * @param reason the reason code for the exception
	 * @param cause underlying cause of the exception
	 */
	public CyvalixMqttException(int reason, Throwable cause) {
		super(reason, cause);
	}

}

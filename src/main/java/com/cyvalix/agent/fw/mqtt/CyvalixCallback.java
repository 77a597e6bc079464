/*
 * Adapts the MQTT library callback interface for the agent. Every connection lifecycle, delivery
 * result and timeout hook is left abstract for concrete callbacks, while message arrival has a
 * fixed implementation.
 */
package com.cyvalix.agent.fw.mqtt;

import com.cyvalix.mqtt.client.CyvalixMqttCallback;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Subclasses implement the lifecycle and delivery hooks; incoming messages always go to
 * CyvalixSubscriptionHandler.
 */
public abstract class CyvalixCallback implements CyvalixMqttCallback {

    @Override
    public abstract void onTimeout(Throwable cause, MqttMessage message);

    @Override
    public void onMessage(String topic, MqttMessage mqttMessage) {
        // The payload bytes are decoded with the JVM's default charset and passed on as plain
        // text.
        CyvalixSubscriptionHandler.addIncomingMessage(new String(mqttMessage.getPayload()));
    }

    @Override
    public abstract void onSuccess(MqttMessage message);

    @Override
    public abstract void onFailure(MqttMessage message);

    @Override
    public abstract void onConnectionSuccess();

    @Override
    public abstract void onConnectionFailure(Throwable cause);

    @Override
    public abstract void onConnectionClosed();
}

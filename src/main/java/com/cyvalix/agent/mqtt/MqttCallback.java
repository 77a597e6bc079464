/*
 * Handles MQTT lifecycle events for the agent. On each successful connection it publishes a status
 * message describing the agent and its runtime, then subscribes. Delivery timeouts and failures
 * are logged and followed by a connectivity probe whose result is only logged. The status message
 * body is one static JSON object built once at class load, then given a timestamp and a
 * per-instance connection count on every connect.
 */
package com.cyvalix.agent.mqtt;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.constants.Status;
import com.cyvalix.agent.fw.mqtt.CyvalixCallback;
import com.cyvalix.agent.logger.CyvalixLogger;
import com.cyvalix.agent.protocolutils.system.jvm.SystemUtil;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.simple.JSONObject;

public class MqttCallback extends CyvalixCallback {

    private static final CyvalixLogger LOGGER = new CyvalixLogger(MqttCallback.class);

    /**
     * Counts successful connections on this callback instance. The first connect publishes count
     * 1, and the counter is never reset, so reconnects keep raising it.
     */
    private AtomicLong CONNECTION_COUNT = new AtomicLong(0);
    /**
     * Shared by every instance and changed on each connect, so the timestamp and count it holds
     * are those of the latest connection.
     */
    private static final JSONObject CONNECT_JSON = new JSONObject();

    static {
        populateConnectJson();
    }

    /**
     * Runs once from the static initializer. The environment block records the agent version and
     * the JVM's java and OS system properties as read at class load.
     */
    private static void populateConnectJson() {
        CONNECT_JSON.put("status", Status.CONNECTED.asInt());
        CONNECT_JSON.put("agent", CyvalixProperties.getClient());
        CONNECT_JSON.put("publishType", PublishType.AGENT.asInt());
        JSONObject object = new JSONObject();
        object.put("version", CyvalixAgent.getVersion());
        object.put("cyvalix.mqtt", "2.0.0");
        object.put("java", System.getProperty("java.version"));
        object.put("os.name", System.getProperty("os.name"));
        object.put("os.arch", System.getProperty("os.arch"));
        object.put("os.version", System.getProperty("os.version"));
        CONNECT_JSON.put("environment", object);
    }

    @Override
    public void onTimeout(Throwable throwable, MqttMessage mqttMessage) {

        // A null message leaves no payload to report, so nothing is logged and no connectivity
        // check runs.
        if (mqttMessage != null) {
            System.out.println("timeout " + new String(mqttMessage.getPayload()));
            LOGGER.warn("Message timed out" + new String(mqttMessage.getPayload()));
            checkInternetConnection();
        }

    }

    @Override
    public void onConnectionSuccess() {

        System.out.println("Connection Success");
        LOGGER.info("Connection Success");

        try {

            // Timestamp and count are overwritten before publishing so each connect message
            // describes this connection.
            CONNECT_JSON.put("timestamp", System.currentTimeMillis());
            CONNECT_JSON.put("count", CONNECTION_COUNT.incrementAndGet());

            // Publish comes before subscribe; if publish throws, control goes to the catch and the
            // subscribe is skipped.
            CyvalixAgent.getMqttClient().publish(CONNECT_JSON, CyvalixProperties.getTopic());
            CyvalixAgent.getMqttClient().subscribe();

        } catch (CyvalixMqttException e) {
            LOGGER.error("Exception while subscribing to /msgs topic", e);
        }

    }

    @Override
    public void onSuccess(MqttMessage mqttMessage) {
        System.out.println("on success " + new String(mqttMessage.getPayload()));
        LOGGER.info("Message sent :" + new String(mqttMessage.getPayload()));
    }

    @Override
    public void onFailure(MqttMessage mqttMessage) {
        System.out.println("failure " + new String(mqttMessage.getPayload()));
        LOGGER.error("Message sending failed :" + new String(mqttMessage.getPayload()));
        checkInternetConnection();
    }

    @Override
    public void onConnectionFailure(Throwable cause) {
        LOGGER.error("Connection failed : " + cause);
    }

    private void checkInternetConnection() {

        LOGGER.info("Checking internet connection...");
        // The outcome only decides which line is logged; no reconnect or retry is started here.
        boolean isConnected = SystemUtil.testSslConnection();
        if (isConnected) {
            LOGGER.info("Internet is working.");
        } else {
            LOGGER.info("Internet is not working.");
        }

    }

    @Override
    public void onConnectionClosed() {
        LOGGER.info("Connection closed");
    }

}

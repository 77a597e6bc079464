/*
 * Wraps the framework MQTT client without adding behaviour, passing the callback and offline data
 * store straight to its constructor.
 */
package com.cyvalix.agent.mqtt;

import com.cyvalix.agent.fw.mqtt.CyvalixAgentMqttClient;
import com.cyvalix.agent.fw.mqtt.CyvalixCallback;
import com.cyvalix.agent.fw.store.CyvalixOfflineDataStoreUtility;

public class MqttClient extends CyvalixAgentMqttClient {
    public MqttClient(CyvalixCallback callback, CyvalixOfflineDataStoreUtility cyvalixOfflineDataStoreUtility) {
        super(callback, cyvalixOfflineDataStoreUtility);
    }
}

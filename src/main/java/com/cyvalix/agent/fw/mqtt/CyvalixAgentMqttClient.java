/*
 * Maintains the agent's single TLS MQTT connection and sends its JSON messages, falling back to an
 * offline store when a message cannot be sent. The constructor builds the connect options once:
 * client certificate, private key and CA certificate paths are resolved from environment
 * variables, properties or defaults, then turned into an SSL socket factory. connect() attaches a
 * last-will "connection lost" status before connecting. Every outgoing message goes through one
 * private send path, which stamps agent and timestamp fields, queues the message when a backlog
 * already exists, and routes failures to handlers that decide whether to store, retry or rethrow.
 * Large payloads are split into partitions first, and stored messages are replayed through
 * publishOfflineMessage, which deletes each record once it is sent.
 */
package com.cyvalix.agent.fw.mqtt;

import com.cyvalix.agent.fw.constants.PublishType;
import com.cyvalix.agent.fw.constants.Status;
import com.cyvalix.agent.fw.store.CyvalixOfflineDataStoreUtility;
import com.cyvalix.agent.fw.store.OfflineData;
import com.cyvalix.agent.fw.store.OfflineDataException;
import com.cyvalix.mqtt.IotQos;
import com.cyvalix.mqtt.client.CyvalixMqttClient;
import com.cyvalix.mqtt.client.CyvalixMqttConnectOptions;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.client.impl.MQTTClient;
import com.cyvalix.mqtt.util.CyvalixProperties;
import com.cyvalix.mqtt.util.SampleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CyvalixAgentMqttClient {

    private static final Logger LOGGER = LogManager.getLogger(CyvalixAgentMqttClient.class.getName());
    /**
     * Size limit for one payload: 110*1024 = 112640, compared against the character length of the
     * JSON text.
     */
    private static final int MAX_BYTE_COUNT = 110*1024;

    /**
     * Running total of JSON characters handed to the send path while connected, whether the
     * message was sent or queued behind a backlog.
     */
    private static final AtomicLong DATA_SENT = new AtomicLong(0);
    private static final AtomicLong CONNECTION_RETRY_COUNT = new AtomicLong(0);
    /**
     * One will message is shared by every instance; populateLastWill and disconnect both change
     * its status field.
     */
    private static final JSONObject LAST_WILL_MESSAGE = new JSONObject();
    private static final long DEFAULT_INTERVAL = 15 * 60 * 1000L;
    /**
     * Fallback for the "mqttConnTimeout" property, 10*1000 = 10000.
     */
    private static final int DEFAULT_MQTT_TIMEOUT = 10*1000;
    private static final int DEFAULT_KEEP_ALIVE_TIME = 60;

    private static final String PRIVATE_KEY_ENV = "CYVALIX_AGENT_MQTT_KEY"; // entire private key path
    private static final String CERT_ENV = "CYVALIX_AGENT_MQTT_CERT"; // entire certificate path
    private static final String CERTIFICATE_FILE_NAME = "cyvalix.crt";
    private static final String PRIVATE_KEY_FILE_NAME = "cyvalix-private.key";

    private static final String CA_FILE_NAME = "root.crt";
    private static final String CA_FILE_ENV = "CYVALIX_AGENT_CA_CERT"; // entire certificate path

    private CyvalixMqttClient mqttClient;
    private CyvalixMqttConnectOptions mqttConnectOptions;
    private CyvalixOfflineDataStoreUtility offlineDataStore;

    private static final String CERT_PATH = "certPath";

    private static final String CERT_NAME = "certName";

    private static final String PRIVATE_KEY_PATH = "privateKeyPath";

    private static final String PRIVATE_KEY_NAME = "privateKeyName";

    private static final String CA_NAME = "caFile";
    private static final String CA_FILE_PATH = "caFilePath";

    public CyvalixMqttClient getMqttClient() {
        return mqttClient;
    }

    /**
     * Builds the options before the client and sets the callback on both, so connection events and
     * message events reach the same handler. A null store is skipped, which leaves
     * offlineDataStore null.
     */
    public CyvalixAgentMqttClient(CyvalixCallback callback, CyvalixOfflineDataStoreUtility dataStoreUtility) {
        if (dataStoreUtility != null) {
           offlineDataStore = dataStoreUtility;
        }
        mqttConnectOptions = getMqttConnectOptions();
        mqttConnectOptions.setCallback(callback);
        mqttClient = new MQTTClient();
        mqttConnectOptions.setKeepAliveInterval(DEFAULT_KEEP_ALIVE_TIME);
        mqttConnectOptions.setAutomaticReconnect(true);
        // Reconnect stays automatic for up to 100000000 attempts, with the delay between attempts
        // capped at 60000.
        mqttConnectOptions.setMaxConnectionRetries(100000000);
        mqttConnectOptions.setMaxRetryDelay(60000);
        mqttClient.setConnectOptions(mqttConnectOptions);
        mqttClient.setCallback(callback);
        mqttClient.setClientId(CyvalixProperties.getClient());
    }

    /**
     * Does nothing when already connected. The will is refreshed before each connect because
     * disconnect() may have changed the shared will status.
     */
    public void connect() throws CyvalixMqttException {
        if (mqttClient != null && !mqttClient.isConnected()) {
            populateLastWill(mqttConnectOptions);
            mqttClient.connect(mqttConnectOptions);
        }
    }

    /**
     * After subscribing, announces SUBSCRIBED through the normal agent publish path. That path can
     * queue the announcement offline if a backlog exists.
     */
    public void subscribe() throws CyvalixMqttException {
        if (mqttClient != null && mqttClient.isConnected()) {
            LOGGER.info("Subscribing to " + CyvalixProperties.getSubscriptionTopic());
            mqttClient.subscribe(CyvalixProperties.getSubscriptionTopic());
            JSONObject object = new JSONObject();
            object.put("status", Status.SUBSCRIBED.asInt());
            publishAgent(object);
            LOGGER.info("Subscribed to "+CyvalixProperties.getSubscriptionTopic());
        }
    }

    /**
     * Sets status back to CONNECTION_LOST each time, since disconnect() overwrites it with
     * DISCONNECTED. The will is QoS 1 and not retained.
     */
    private void populateLastWill(CyvalixMqttConnectOptions connectOptions) {
        LAST_WILL_MESSAGE.put("publishType", PublishType.AGENT.asInt());
        LAST_WILL_MESSAGE.put("agent", CyvalixProperties.getClient());
        LAST_WILL_MESSAGE.put("status", Status.CONNECTION_LOST.asInt());
        connectOptions.setWill(CyvalixProperties.getTopic(), LAST_WILL_MESSAGE.toJSONString().getBytes(StandardCharsets.UTF_8), IotQos.QOS1.getValue(), false);
    }

    /**
     * Passes the key store and its password to the options directly instead of building an SSL
     * socket factory, and sets no CA trust store.
     */
    private CyvalixMqttConnectOptions getAwsConnectOptions() {
        CyvalixMqttConnectOptions mqttConnectOptions = new CyvalixMqttConnectOptions();
        mqttConnectOptions.setServerURI(CyvalixProperties.getEndpoint());
        String certPath = getCertPath();
        String privateKeyPath = getPrivateKeyPath();
        SampleUtil.KeyStorePasswordPair pair = SampleUtil.getKeyStorePasswordPair(certPath, privateKeyPath);
        if (pair != null) {
            mqttConnectOptions.setKeyStore(pair.keyStore);
            mqttConnectOptions.setKeyPair(pair.keyPassword);
        }
        mqttConnectOptions.setDefaultTimeToWait(CyvalixProperties.getInteger("mqttConnTimeout", DEFAULT_MQTT_TIMEOUT));
        return mqttConnectOptions;
    }

    /**
     * Resolution order: the CYVALIX_AGENT_MQTT_CERT environment variable, then the certPath
     * property as a full path, then the certName property appended to the home value, else
     * "cyvalix.crt" appended to the home value. The home value is concatenated directly, with no
     * separator added.
     */
    private static String getCertPath() {
        String certPath = CyvalixProperties.getCyvalixHome() + CERTIFICATE_FILE_NAME;
        if (!Objects.isNull(System.getenv(CERT_ENV))) {
            certPath = System.getenv(CERT_ENV);
        }
        else if (CyvalixProperties.getProperty(CERT_PATH) != null) {
            certPath = CyvalixProperties.getProperty(CERT_PATH);
        }
        else if (CyvalixProperties.getProperty(CERT_NAME) != null) {
            certPath = CyvalixProperties.getCyvalixHome() + CyvalixProperties.getProperty(CERT_NAME);
        }
        return certPath;
    }

    /**
     * Trust comes from the single CA certificate and identity from the client certificate and key
     * pair. Both go into one TLS context whose socket factory the options use. Any failure along
     * the way is logged and null is returned.
     */
    private CyvalixMqttConnectOptions getMqttConnectOptions() {
        try {
            CyvalixMqttConnectOptions mqttConnectOptions = new CyvalixMqttConnectOptions();
            mqttConnectOptions.setServerURI(CyvalixProperties.getEndpoint());
            KeyStore caKeyStore = getCAKeyStore();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(caKeyStore);
            String certPath = getCertPath();
            String privateKeyPath = getPrivateKeyPath();
            SampleUtil.KeyStorePasswordPair clientKeyStorePasswordPair = SampleUtil.getKeyStorePasswordPair(certPath, privateKeyPath);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key password from the pair unlocks the private key inside the client key store.
            kmf.init(clientKeyStorePasswordPair.keyStore, clientKeyStorePasswordPair.keyPassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null random source lets SSLContext use its default SecureRandom.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            mqttConnectOptions.setSocketFactory(sslContext.getSocketFactory());
            mqttConnectOptions.setDefaultTimeToWait(CyvalixProperties.getInteger("mqttConnTimeout", DEFAULT_MQTT_TIMEOUT));
            return mqttConnectOptions;
        }
        catch (Exception e) {
            LOGGER.error("Exception while creating mqtt connect options", e);
        }
        return null;
    }

    /**
     * Same precedence as getCertPath: CYVALIX_AGENT_MQTT_KEY, then privateKeyPath, then
     * privateKeyName appended to the home value, else "cyvalix-private.key" appended to the home
     * value.
     */
    private static String getPrivateKeyPath() {
        String privateKeyPath = CyvalixProperties.getCyvalixHome() + PRIVATE_KEY_FILE_NAME;
        if (!Objects.isNull(System.getenv(PRIVATE_KEY_ENV))) {
            privateKeyPath = System.getenv(PRIVATE_KEY_ENV);
        }
        else if (CyvalixProperties.getProperty(PRIVATE_KEY_PATH) != null) {
            privateKeyPath = CyvalixProperties.getProperty(PRIVATE_KEY_PATH);
        }
        else if (CyvalixProperties.getProperty(PRIVATE_KEY_NAME) != null) {
            privateKeyPath = CyvalixProperties.getCyvalixHome() + CyvalixProperties.getProperty(PRIVATE_KEY_NAME);
        }
        return privateKeyPath;
    }

    /**
     * Reads one X.509 certificate and wraps it in an in-memory key store of the default type, so
     * TrustManagerFactory can use it as the only trust anchor.
     */
    private static KeyStore getCAKeyStore() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        String caFilePath = getCaFilePath();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate caCert;
        try (InputStream caInput = Files.newInputStream(Paths.get(caFilePath))) {
            caCert = (X509Certificate) cf.generateCertificate(caInput);
        }
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store. A KeyStore must be loaded before entries can be
        // added.
        caKeyStore.load(null, null);
        caKeyStore.setCertificateEntry("ca-certificate", caCert);
        return caKeyStore;
    }

    /**
     * Precedence: CYVALIX_AGENT_CA_CERT, then caFilePath, then caFile appended to the home value,
     * else "root.crt" appended to the home value.
     */
    private static String getCaFilePath() {
        String caFilePath = CyvalixProperties.getCyvalixHome() + CA_FILE_NAME;
        if (!Objects.isNull(System.getenv(CA_FILE_ENV))) {
            caFilePath = System.getenv(CA_FILE_ENV);
        }
        else if (CyvalixProperties.getProperty(CA_FILE_PATH) != null) {
            caFilePath = CyvalixProperties.getProperty(CA_FILE_PATH);
        }
        else if (CyvalixProperties.getProperty(CA_NAME) != null) {
            caFilePath = CyvalixProperties.getCyvalixHome() + CyvalixProperties.getProperty(CA_NAME);
        }
        return caFilePath;
    }

    public void publishAgent(JSONObject object) throws CyvalixMqttException {
        publish(PublishType.AGENT.asInt(), object, CyvalixProperties.getTopic());
    }

    public void publishCov(JSONObject object, String topic) throws CyvalixMqttException {
        publish(PublishType.COV.asInt(), object, topic);
    }

    /**
     * Always overwrites publishType but keeps any timestamp the caller set. The message then goes
     * straight to the send path without partitioning, and as a live (not replayed) message.
     */
    private void publish(int type, JSONObject data, String topic) throws CyvalixMqttException {
        data.put("publishType", type);
        data.putIfAbsent("timestamp", System.currentTimeMillis());
        publish(data, false, 0, topic);
    }

    public void publishEvents(JSONObject object, String topic) throws CyvalixMqttException {
        publish(PublishType.AGENT_EVENTS.asInt(), object, topic);
    }

    /**
     * Payloads at or under the limit come back as a one-element list holding the same object.
     * Larger ones are split on their "data" field. For TIMESERIES and COV, the first element of
     * "data" is a name/value object, and its entries are split. For other types, the array's
     * elements are split. Each partition copies every other top-level field.
     */
    public static List<JSONObject> partitionPublishData(JSONObject data) {
        List<JSONObject> partitions = new ArrayList<>();
        List<JSONArray> listOfDataArrays = new ArrayList<>();
        if (data != null) {
            String objString = data.toJSONString();
            int size = objString.length();
            if (size > MAX_BYTE_COUNT){
                if (data.containsKey("data")) {
                    JSONArray oldPointsArray = (JSONArray) data.get("data");
                    // The cast to int requires publishType to be stored as an Integer.
                    int publishType = (int) data.get("publishType");
                    if (publishType == PublishType.TIMESERIES.asInt() || publishType == PublishType.COV.asInt()) {
                        listOfDataArrays = partitionJsonObject((JSONObject) oldPointsArray.get(0));
                    } else {
                        listOfDataArrays = partitionJSONArray(oldPointsArray);
                    }
                }
            }
            else {
                partitions.add(data);
            }
        }

        for (JSONArray array: listOfDataArrays) {
            JSONObject partitionedObject = new JSONObject();
            // "data" is removed so forEach copies only the other fields, then put back. The
            // caller's object ends up with its original array again.
            JSONArray dataArrayBackup = (JSONArray) data.get("data");
            data.remove("data");
            data.forEach(partitionedObject::put);
            data.put("data", dataArrayBackup);
            partitionedObject.put("data", array);
            partitions.add(partitionedObject);
        }
        return partitions;
    }

    /**
     * Greedily fills objects up to the limit, using an estimated size per entry: key length +
     * value text length + 3. For example, "temp":21.5 gives 4+4+3 = 11. The first entry raises the
     * running size from 2 to 13, and each later entry adds one more for its comma. Each finished
     * object becomes a one-element array.
     */
    private static List<JSONArray> partitionJsonObject(JSONObject object) {
        List<JSONArray> listOfDataArrays = new ArrayList<>();
        List<JSONObject> objectList = new ArrayList<>();
        JSONObject pointsObject = new JSONObject();
        int arraySize = 2; // initial brackets count
        for (Object nameVsValue : object.entrySet()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) nameVsValue;
            int entrySize = entry.getKey().length() + entry.getValue().toString().length() + 3; // Adding 1 for comma, 2 for quotes
            if (entrySize + arraySize < MAX_BYTE_COUNT) {
                pointsObject.put(entry.getKey(), entry.getValue());
                if (arraySize == 2) { // Adding brackets count along with initial entries
                    arraySize = entrySize + arraySize;
                }
                else { // Adding 1 for comma
                    arraySize = 1 + entrySize + arraySize; // Adding comma
                }
            }
            else {
                // pointsObject is reused for the next chunk, so a clone is stored before it is
                // cleared.
                objectList.add((JSONObject) pointsObject.clone());
                pointsObject.clear();
                pointsObject.put(entry.getKey(), entry.getValue());
                // The entry that did not fit starts the new chunk. An entry larger than the limit
                // still goes into a chunk of its own.
                arraySize = entrySize + 2; // Adding initial bracket count
            }
        }
        if (pointsObject.size() > 0){
            objectList.add(pointsObject);
        }
        objectList.forEach(o1 -> {
            JSONArray array = new JSONArray();
            array.add(o1);
            listOfDataArrays.add(array);
        });
        return listOfDataArrays;
    }

    /**
     * Same greedy packing as partitionJsonObject, but each element's size is its full JSON text
     * length. A new array is started for each chunk instead of cloning.
     */
    private static List<JSONArray> partitionJSONArray(JSONArray oldPointsArray) {
        List<JSONArray> listOfDataArrays = new ArrayList<>();
        JSONArray pointsArray = new JSONArray();
        int arraySize = 2; // initial brackets count
        for (Object point : oldPointsArray) {
            JSONObject pointJson = (JSONObject) point;
            int pointSize = pointJson.toString().length();

            if (pointSize + arraySize < MAX_BYTE_COUNT) {
                pointsArray.add(pointJson);
                if (arraySize == 2) { // Adding brackets count along with initial entries
                    arraySize = pointSize + arraySize;
                }
                else { // Adding 1 for comma
                    arraySize = 1 + pointSize + arraySize; // Adding comma
                }
            }
            else {
                listOfDataArrays.add(pointsArray);
                pointsArray = new JSONArray();
                pointsArray.add(pointJson);
                arraySize = pointSize + 2; // Adding initial bracket count
            }
        }
        if (pointsArray.size() > 0){
            listOfDataArrays.add(pointsArray);
        }
        return listOfDataArrays;
    }

    /**
     * Core send path. isOffline marks a replay of a stored record identified by messageId. While
     * connected, live data is queued behind any existing backlog instead of jumping ahead of it.
     * Replays are always sent and then deleted from the store.
     */
    private void publish(JSONObject data, boolean isOffline, long messageId, String topic) throws CyvalixMqttException {
        data.putIfAbsent("agent", CyvalixProperties.getClient());
        data.putIfAbsent("timestamp", System.currentTimeMillis());
        boolean isOnline = !isOffline;
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                DATA_SENT.addAndGet(data.toString().length());
                // The backlog is only checked when connected. With 3 stored records, a new live
                // message becomes the fourth record rather than being sent.
                if (((offlineDataStore.count() == 0) || isOffline)) {
                    mqttClient.publish(topic, data, IotQos.QOS1.getValue());
                } else {
                    saveOffline(data, topic);
                }
                if (isOffline) {
                    offlineDataStore.delete(messageId);
                }
            } else {
                // A replay that finds no connection is refused with a client-not-connected error
                // instead of being stored again, because it is already in the store.
                if (!isOnline) {
                    throw new CyvalixMqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
                }
                // If mqtt client is null or if it is not connected yet, then saving to offline
                saveOffline(data, topic);
            }
        } catch (Exception e) {
            // isOnline is passed on so the handlers store only live data. A failed replay keeps
            // its existing record.
            handlePublishException(e, data, isOnline, topic, messageId);
        }
    }

    private void handlePublishException(Exception e, JSONObject data, boolean isOnline, String mqttTopic, long messageId) throws CyvalixMqttException {
        LOGGER.error("Exception while publishing", e);
        if (e instanceof MqttException) {
            handleMqttException((MqttException) e, data, isOnline, messageId, mqttTopic);
        } else {
            handleGenericException(e, data, isOnline, mqttTopic);
        }
    }

    /**
     * CLIENT_EXCEPTION stores live data and returns normally. MAX_INFLIGHT gets one delayed retry.
     * Any other reason code stores live data and then rethrows, wrapping the cause.
     */
    private void handleMqttException(MqttException e, JSONObject data, boolean isOnline, long messageId, String topic) throws CyvalixMqttException {
        LOGGER.info("Handling MqttException with reason code: " + e.getReasonCode());

        switch (e.getReasonCode()) {
            case MqttException.REASON_CODE_CLIENT_EXCEPTION:
                LOGGER.error("Client exception occurred while publishing", e);
                if (isOnline) {
                    saveOffline(data, topic);
                }
                break;
            case MqttException.REASON_CODE_MAX_INFLIGHT:
                LOGGER.error("Max in flight messages reached, retrying publish", e);
                retryPublish(data, isOnline, messageId, topic);
                break;
            default:
                LOGGER.error("Unhandled MqttException reason code: " + e.getReasonCode(), e);
                if (isOnline) {
                    saveOffline(data, topic);
                }
                throw new CyvalixMqttException(e.getCause());
        }
    }

    /**
     * Makes a single attempt after a 5000 ms pause, at QoS 1. If that attempt fails too, live data
     * is stored and the caller gets an exception.
     */
    private void retryPublish(JSONObject data, boolean isOnline, long messageId, String topic) throws CyvalixMqttException {
        try {
            Thread.sleep(5000);  // Wait before retrying
            mqttClient.publish(topic, data, IotQos.QOS1.getValue());

            if (!isOnline) {
                offlineDataStore.delete(messageId);
            }
        } catch (InterruptedException | MqttException ex) {
            LOGGER.error("Failed to publish after retry", ex);
            if (isOnline) {
                saveOffline(data, topic);
            }
            throw new CyvalixMqttException(ex.getCause());
        }
    }

    /**
     * Other failures never propagate: live data is stored and the caller sees a normal return.
     */
    private void handleGenericException(Exception e, JSONObject data, boolean isOnline, String topic) {
        LOGGER.error("Non-MqttException occurred while publishing", e);
        LOGGER.info("IsOnline "+isOnline);
        if (isOnline) {
            LOGGER.info("Saving to offline data");
            saveOffline(data, topic);
        }
    }



    public void publish(JSONObject data) throws CyvalixMqttException {
        publish(data, CyvalixProperties.getTopic());
    }

    /**
     * Each partition gets a sequence number starting at 0. For example, a payload split into three
     * is sent as parts 0, 1 and 2. A payload under the limit is tagged 0 on the caller's own
     * object.
     */
    public void publish(JSONObject data, String topic) throws CyvalixMqttException {
        List<JSONObject> partitions = partitionPublishData(data);
        int partitionCount = 0;
        for (JSONObject partition: partitions) {
            partition.put("messagePartition", partitionCount++);
            publish(partition, false, 0, topic);
        }
    }

    /**
     * Expects the record shape written by saveOffline, {"data": payload, "topic": topic}. The
     * record id lets a successful send delete the stored copy.
     */
    public void publishOfflineMessage(OfflineData data) throws CyvalixMqttException {
        JSONObject offlineData = data.getData();
        String topic = (String) offlineData.get("topic");
        JSONObject payload = (JSONObject) offlineData.get("data");
        publish(payload, true, data.getId(), topic);
    }

    /**
     * Wraps the payload with its topic so a later replay can send it to the same destination. A
     * failing store is only logged, and the caller is not told.
     */
    public void saveOffline(JSONObject jsonObject, String topic) {
        try {
            JSONObject offlineData = new JSONObject();
            offlineData.put("data", jsonObject);
            offlineData.put("topic", topic);
            offlineDataStore.add(offlineData);
        } catch (OfflineDataException e) {
            LOGGER.error("Failed to save offline data " + jsonObject, e);
            e.printStackTrace();
        }
    }


    public void disconnect() throws CyvalixMqttException {
        if (mqttClient != null) {
            // Sends a graceful DISCONNECTED status before closing; this also changes the shared
            // will object. A copy is published, so each gets its own timestamp and the will none.
            LAST_WILL_MESSAGE.put("status", Status.DISCONNECTED.asInt());
            publishAgent(new JSONObject(LAST_WILL_MESSAGE));
            mqttClient.disconnect();
        }
    }

    /**
     * Reports false when there is no client, instead of failing.
     */
    public boolean isConnected() {
        if (mqttClient != null) {
            return mqttClient.isConnected();
        }
        return false;
    }
}

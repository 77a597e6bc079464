/*
 * Runs agent-side commands and HTTP/MQTT helpers. It downloads an update file into a temp folder
 * and moves it into the agent home, reporting progress over MQTT, and it changes the time-series
 * interval. It also registers the agent over HTTP when auto addition is enabled, and publishes
 * change-of-value and alarm messages on per-controller topics. File names are checked against
 * leaving their folder before anything is written, and a downloaded .db file ends the process
 * after switching the database.
 */
package com.cyvalix.agent.protocolutils.agent;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.fw.cb.AgentCommandUtil;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AgentUtil implements AgentCommandUtil {

    private static final Logger LOGGER = LogManager.getLogger(AgentUtil.class.getName());

    @Override
    public JSONObject updateFile(JSONObject jsonObject) {
        JSONObject response = new JSONObject();
        // msgid is parsed before the try block, so a missing or non-numeric msgid throws out of
        // the method instead of being reported in the response.
        long msgid = Long.parseLong(jsonObject.get("msgid").toString());
        response.put("msgid", msgid);
        try {

            // All four keys are required; if any is missing, the response carries only msgid and
            // an exception text, with no status key.
            if (jsonObject.containsKey("fileName") && jsonObject.containsKey("url")
                    && jsonObject.containsKey("fileSize")
                    && jsonObject.containsKey("token")) {

                String fileName = jsonObject.get("fileName").toString();
                String url = jsonObject.get("url").toString();
                Long fileSize = Long.parseLong(jsonObject.get("fileSize").toString());
                String token = jsonObject.get("token").toString();
                String tempLocation = CyvalixProperties.getCyvalixHome() + System.getProperty("file.separator") +"temp";
                String targetLocation = tempLocation+ System.getProperty("file.separator")+ fileName;
                // Both the temp folder and the home folder are checked because the file is first
                // written into temp and then moved into home.
                checkInsideFolder(tempLocation, fileName);
                checkInsideFolder(CyvalixProperties.getCyvalixHome(), fileName);

                File tempFile = new File(tempLocation);
                // mkdir creates only the last folder, so the agent home must already exist.
                if (!tempFile.exists()) {
                    if (!tempFile.mkdir()) {
                        throw new RuntimeException("Temp directory failed to create");
                    }
                }

                // The token travels as a query parameter; the file is written to the temp path and
                // progress is reported under the same msgid.
                AgentUtil.download(url + "?token=" + token, targetLocation,fileSize,msgid);
                // REPLACE_EXISTING overwrites any file of the same name in the agent home.
                Files.move(Paths.get(targetLocation),
                        Paths.get(CyvalixProperties.getCyvalixHome() + System.getProperty("file.separator") + fileName), StandardCopyOption.REPLACE_EXISTING);

                // For a .db file the process exits on every path below, so no response is returned
                // for it. The time-series tasks are stopped first so none run while the database
                // name changes.
                if (fileName.endsWith( ".db")) {
                    //Switching DB and exit from the agent
                    LOGGER.info("Shutting down timeseries");
                    CyvalixAgent.getTimeseriesExecutorService().shutdown();
                    try {
                        long interval = CyvalixAgent.getAgentInterval();
                        // The interval is treated as milliseconds: 15000 gives a 15 second wait,
                        // and any interval under 1000 gives a zero wait before shutdownNow is
                        // forced.
                        if (CyvalixAgent.getTimeseriesExecutorService().awaitTermination(interval / 1000, TimeUnit.SECONDS)) {
                            LOGGER.info("Switching DB to " + fileName);
                            SQLiteUtil.setDbName(fileName);
                        } else {
                            LOGGER.info("Force Shutdown Timeseries");
                            CyvalixAgent.getTimeseriesExecutorService().shutdownNow();
                            LOGGER.info("Switching DB to " + fileName);
                            SQLiteUtil.setDbName(fileName);
                        }
                    }catch (Exception ex){
                        // Any failure while waiting or switching, including interruption, also
                        // exits the agent.
                        LOGGER.info("Exception while switching DB , shutting down, "+ex);
                        System.exit(0);
                    }

                    LOGGER.info("Safe Shutdown");
                    System.exit(0);
                }else {
                    LOGGER.info("Download success : "+ fileName);
                    response.put("status",true);
                }
            } else {
                response.put("exception","improper input");
            }
        } catch ( Exception ec) {
            response.put("exception",ec.getMessage());
            response.put("status",false);
            LOGGER.info("Exception while downloading update file",ec);
        }

        return response;

    }

    /**
     * Normalizing both paths resolves .. segments. A name such as ../x under base /a/temp becomes
     * /a/x, which does not start with /a/temp and is rejected. A name that resolves to the base
     * itself, such as ., is also rejected.
     */
    private static void checkInsideFolder(String base, String fileName) {
        Path basePath = Paths.get(base + System.getProperty("file.separator")).toAbsolutePath().normalize();
        Path resolved = Paths.get(base + System.getProperty("file.separator") + fileName).toAbsolutePath().normalize();
        if (!resolved.startsWith(basePath) || resolved.equals(basePath)) {
            throw new IllegalArgumentException("Invalid file name : " + fileName);
        }
    }

    private static void download(String remotePath, String localPath, long size, long msgid) throws Exception {

        BufferedInputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new java.net.URL(remotePath);

            // A negative size fails before any connection is opened; size zero still downloads the
            // file but skips percentage logging and progress messages.
            if (size >= 0) {

                LOGGER.info("File size: "+size);

                in = new java.io.BufferedInputStream(url.openStream());
                out = new java.io.FileOutputStream(localPath);
                byte data[] = new byte[1024];
                int count;
                double sumCount = 0.0;
                double lastSent = 0.0;
                // location without the query, so the token is not logged
                String logLocation = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                while ((count = in.read(data, 0, 1024)) != -1) {
                    out.write(data, 0, count);
                    sumCount += count;
                    if (size > 0) {
                        double percentage = (sumCount / size) * 100.0;
                        LOGGER.info("Download from "+logLocation+" to "+localPath+" Percentage: "+percentage+"%");
                        // Progress is published once the percentage passes a threshold, which is
                        // reset to the next multiple of 20. At 3.5% p is 3 and the threshold
                        // becomes 20; at 20.5% it becomes 40. The result is one message for the
                        // first chunk and about one per 20% step after it.
                        if (lastSent < percentage) {
                            int p = (int)percentage;
                            lastSent = ((p/20)*20)+20;
                            JSONObject statusMsg = getFileDownloadStatusJSON(percentage, msgid);
                            try {
                                CyvalixAgent.getMqttClient().publish(statusMsg);
                            } catch (Exception ex) {
                                LOGGER.info("Error while publishing status", ex);
                                LOGGER.info("Adding to offline queue");
                                // A failed publish is queued for offline storage on the agent
                                // topic with a freshly built status object.
                                CyvalixAgent.getMqttClient().saveOffline(getFileDownloadStatusJSON(percentage, msgid), CyvalixProperties.getTopic());
                            }

                        }
                    }
                }
            }else {
                throw new Exception("size is less than 0");
            }

        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private static JSONObject getFileDownloadStatusJSON(double percentage, long msgid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msgid",msgid);
        jsonObject.put("progress",percentage);
        return jsonObject;
    }

    @Override
    public void setAgentIntervalAndRescheduleTimeSeries(long interval) throws Exception {
        // The new interval is stored before the time-series schedule is rebuilt.
        CyvalixAgent.setAgentInterval(interval);
        LOGGER.info("New Agent Interval: "+interval);
        rescheduleTimeSeries();
    }

    @Override
    public void rescheduleTimeSeries() throws Exception{
        CyvalixAgent.rescheduleTimeSeries();
    }

    /**
     * Does nothing unless auto addition is enabled. Otherwise it posts the agent properties to the
     * create endpoint and accepts only response code 0 or 4, so a missing code (-1) or any other
     * value fails.
     */
    public static void createAgent() throws Exception {
        boolean allowAutoAddition = CyvalixProperties.isAllowAutoAddition();
        if(allowAutoAddition){
            LOGGER.info("Creating Auto Agent with Agent Name : " + CyvalixProperties.getAgentName());
            try {
                String bodyContent = getAgentAddProps().toJSONString();
                LOGGER.info("Body: "+getAgentAddProps());
                try(CloseableHttpClient httpClient = getHttpClient(-1)) {
                    HttpPost post = getHttpPost(bodyContent);
                    LOGGER.info("Sending 'POST' request to URL : " + getAppEndPoint());
                    try(CloseableHttpResponse response = httpClient.execute(post)) {
                        int responseCode = response.getStatusLine().getStatusCode();
                        LOGGER.info("Status : " + responseCode);
                        HttpEntity entity = response.getEntity();
                        String responseString = EntityUtils.toString(entity);
                        LOGGER.info("Response: "+responseString);
                        int code = getCode(responseString);
                        if (code != 0 && code != 4){
                            throw new Exception("Exception while Creating Agent");
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Exception while Creating Agent ", e);
                throw new Exception("Exception while Creating Agent ");
            }
        }
    }

    private static HttpPost getHttpPost(String bodyContent){
        HttpPost post = new HttpPost(getAppEndPoint());
        Map<String, String> headers = getHeaders();
        for(Map.Entry<String, String> entry: headers.entrySet()){
            post.setHeader(entry.getKey(), entry.getValue());
        }
        if(bodyContent != null){
            HttpEntity bodyEntity = new ByteArrayEntity(bodyContent.getBytes(StandardCharsets.UTF_8));
            post.setEntity(bodyEntity);
        }
        return post;
    }

    private static Map<String, String> getHeaders(){
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", CyvalixProperties.getApiKey());
        headers.put("content-type", "application/json");
        return headers;
    }

    /**
     * -1 selects the library's default client; any other value sets the socket timeout in
     * milliseconds, so 30 becomes 30000.
     */
    public static CloseableHttpClient getHttpClient(int timeOutInSeconds){
        if(timeOutInSeconds != -1){
            RequestConfig config = RequestConfig.custom().setSocketTimeout(timeOutInSeconds*1000).build();
            return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        }
        return HttpClients.createDefault();
    }

    private static String getAppEndPoint(){
        String path = "/iot/api/v3/agent/create";
        String url = CyvalixProperties.getUrl();
        // The base URL comes from properties, and the fixed create path is appended with no
        // separator added.
        if(url == null){
            throw new IllegalArgumentException("App End Point can't be null");
        }
        return url+path;
    }

    private static int getCode(String response) throws Exception {
        int code = -1;
        // An empty response is an error, while a JSON object with no code key yields -1.
        if (StringUtils.isNotEmpty(response)) {
            JSONObject object = parseJson(response);
            if (object != null && !object.isEmpty()) {
                if (object.containsKey("code")) {
                    code = SQLiteUtil.getAsInt(object.get("code"));
                }
            }

        }
        else {
            throw new Exception("Error occurred. Please check the details again");
        }
        return code;
    }

    public static JSONObject parseJson(String jsonStr) throws ParseException {
        // Null or empty input returns null instead of reaching the parser; a JSON value that is
        // not an object fails the cast.
        if (StringUtils.isEmpty(jsonStr)) {
            return null;
        }
        JSONParser parser = new JSONParser();
        return (JSONObject) parser.parse(jsonStr);
    }

    private static JSONObject getAgentAddProps() {
        JSONObject props = new JSONObject();
        props.put("displayName", CyvalixProperties.getDisplayName());
        // agentName is sent only when configured, while displayName is always put, even when null.
        if (CyvalixProperties.getAgentName() != null) {
            props.put("agentName", CyvalixProperties.getAgentName());
        }

        props.put("agentSourceType", "Agent");
        props.put("dataInterval", 15);
        props.put("agentType", 1);
        JSONObject data = new JSONObject();
        // The properties are nested under an agent key in the request body.
        data.put("agent", props);
        return data;
    }

    public static void publishCov(CyvalixController controller, JSONObject data) throws CyvalixMqttException{
        // Both topics are the agent topic plus a kind segment and the controller identifier;
        // alarms go through the same publishCov call as change-of-value data.
        String topic = CyvalixProperties.getTopic() + "/cov/" + controller.getIdentifier();
        CyvalixAgent.getMqttClient().publishCov(data, topic);
    }

    public static void publishAlarm(CyvalixController controller, JSONObject data) throws CyvalixMqttException{
        String topic = CyvalixProperties.getTopic() + "/alarm/" + controller.getIdentifier();
        CyvalixAgent.getMqttClient().publishCov(data, topic);
    }

}

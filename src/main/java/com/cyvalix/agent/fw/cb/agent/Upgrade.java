/*
 * Handles the upgrade command by forwarding the url, version, header and timestamp to a local
 * named pipe, and only on Windows. call checks that all four keys are present, then
 * sendMessageToPipe writes them as one JSON message. The reply records a failure count, a message
 * or an exception text, and the command code. A failed validation yields a response with only the
 * exception text.
 */
package com.cyvalix.agent.fw.cb.agent;

import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.fw.cb.CyvalixJSONAgentResponse;
import com.cyvalix.agent.fw.cb.controller.CyvalixAgentResponse;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Upgrade extends CyvalixCommandCallback{
    private static final Logger LOGGER = LogManager.getLogger(Upgrade.class.getName());

    @Override
    public CyvalixAgentResponse call() throws Exception {
        JSONObject object = this.getData();
        try{
            CyvalixSubscriptionHandler.validate(object, CyvalixCommand.UPGRADE);

            JSONObject response = new JSONObject();
            response.put("failure", 0);

            // the header carries the token, keep it out of the log
            JSONObject loggedObject = new JSONObject(object);
            loggedObject.remove("header");
            LOGGER.info("Upgrade : " + loggedObject);

            // Only the missing-key path raises failure to 1; a non-Windows host or a pipe error
            // records an exception while failure stays at 0.
            if(object.containsKey("url") && object.containsKey("version") && object.containsKey("header") && object.containsKey("timestamp")) {
                try {

                    String url = object.get("url").toString();
                    String version = object.get("version").toString();
                    String header = object.get("header").toString();
                    String time = object.get("timestamp").toString();

                    if(!System.getProperty("os.name").startsWith("Windows")){
                        throw new Exception("Upgrade not supported other than Windows environment");
                    } else{
                        response.put("message", sendMessageToPipe(url, version, header, time));
                    }

                } catch (Exception ex) {

                    // getMessage is stored here rather than toString, so the reply holds the
                    // message without the exception class name.
                    response.put("exception", ex.getMessage());
                }
            } else{
                response.put("exception", "improper input");
                // The count is read back from the response and incremented, which takes it from 0
                // to 1.
                response.put("failure",Integer.parseInt(response.get("failure").toString()) + 1);
            }

            response.put("command", CyvalixCommand.UPGRADE.asInt());

            return new CyvalixJSONAgentResponse(response);
        }catch(Exception ex){
            CyvalixDataObject res = new CyvalixDataObject();

            res.setException(ex.toString());
            LOGGER.info(res.toJSON());

            return new CyvalixJSONAgentResponse(res.toJSON());
        }
    }

    private String sendMessageToPipe(String url, String version, String header, String time) throws IOException {
        // If the pipe cannot be opened, the constructor throws an IOException, which ends up as
        // the exception text in call's response.
        RandomAccessFile pipe = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\faciliopipe", "rw");

        // Each value goes through JSONValue.escape, so quotes or backslashes inside it cannot
        // break the hand-built JSON; the header value travels under the key token.
        String message = "{\"url\":\""+JSONValue.escape(url)+"\",\"version\":\""+JSONValue.escape(version)+"\",\"token\":\""+JSONValue.escape(header)+"\",\"time\":\""+JSONValue.escape(time)+"\"}";

        LOGGER.info("Sending message to pipe : url="+url+", version="+version+", time="+time);

        try {
            // getBytes uses the platform default charset, and the whole message is sent in a
            // single write.
            pipe.write(message.getBytes());

            LOGGER.info("Message sent");
        } finally {
            // Closing in finally releases the pipe handle even when the write throws.
            pipe.close();
        }

        return "Message sent";
    }
}

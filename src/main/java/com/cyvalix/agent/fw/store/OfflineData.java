package com.cyvalix.agent.fw.store;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A row of the OfflineData table: data kept while the agent was offline, as JSON text.
 */
public class OfflineData {

    private long id;
    private long timestamp;
    /**
     * The text has a setter but no getter; readers get it only as parsed JSON through getData.
     */
    private String dataStr;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    /**
     * The stored text parsed again; null when it is not JSON.
     */
    public JSONObject getData() {
        // The text is parsed again on every call, so changes made to the returned object are not
        // kept. Text that parses to something other than an object, such as an array, fails the
        // cast.
        return (JSONObject) JSONValue.parse(dataStr);
    }
}

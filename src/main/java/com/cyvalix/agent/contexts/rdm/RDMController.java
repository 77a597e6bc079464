/*
 * Holds the settings of an RDM controller: URL, device, and optional username and password.
 * getChildJSON is the form that getChildInsertBuilder writes into RDMControllerTable.
 * getIdentifier joins device and full URL, while getKey joins device and only the URL's host, so
 * several URLs on one host map to one key.
 */
package com.cyvalix.agent.contexts.rdm;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.tables.RDMControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class RDMController extends CyvalixJavaController {

    private String url;
    private String device;
    private String password;
    private String userName;
    private static final Logger LOGGER = LogManager.getLogger(RDMController.class.getName());

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public RDMController(){

        this.setType(CyvalixControllerType.RDM);
    }

    @Override
    public JSONObject getChildControllerTableJSON() {
        // Returns null, so a stored row comes only from getChildJSON.
        return null;
    }

    @Override
    public JSONObject getChildJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(RDMControllerTable.ID, getId());
        jsonObject.put(RDMControllerTable.URL, getUrl());
        jsonObject.put(RDMControllerTable.DEVICE, getDevice());
        // Credentials are written only as a pair; if either one is null, neither column is added.
        if (getUserName() != null && getPassword() != null) {
            jsonObject.put(RDMControllerTable.USER_NAME, getUserName());
            jsonObject.put(RDMControllerTable.PASSWORD, getPassword());
        }
        return jsonObject;
    }

    @Override
    public List<Condition> getConditions() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return this.getDevice() + ":" + this.getUrl();
    }

    @Override
    public InsertQueryBuilder getChildInsertBuilder() {
        // On an exception the builder stays null; the error is logged at info level and null is
        // returned.
        InsertQueryBuilder builder = null;
        try {
            builder = new InsertQueryBuilder().table(RDMControllerTable.getTable()).insertValues(getChildJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return builder;
    }

    public String getKey() throws URISyntaxException {
        return this.device+":"+extractIp(url);
    }

    /**
     * URI.getHost returns null when the URL has no host part, and the key then ends in "null".
     */
    private String extractIp(String url) throws URISyntaxException {
        URI domainUri = new URI(url);
        return domainUri.getHost();
    }
}

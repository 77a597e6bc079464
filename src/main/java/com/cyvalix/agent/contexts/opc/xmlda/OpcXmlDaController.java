/*
 * Holds the connection settings of an OPC XML-DA controller (URL, username and password) and turns
 * them into JSON for storage. getChildInsertBuilder feeds getChildJSON into an InsertQueryBuilder
 * for OpcXmlDaControllerTable. getControllerFromRow rebuilds a controller from a stored row.
 * getPoint resolves a point by path through OpcXmlDaUtils, passing this controller along. The type
 * is fixed to OPC_XML_DA both in the constructor and by the getType override.
 */
package com.cyvalix.agent.contexts.opc.xmlda;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.protocolutils.opc.xmlda.OpcXmlDaUtils;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.OpcXmlDaControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class OpcXmlDaController extends CyvalixJavaController {
    private String url;
    private String username;
    private String password;

    private final HashSet<CyvalixPoint> configuredPoints = new HashSet<>();


    public OpcXmlDaController() {
        this.setType(CyvalixControllerType.OPC_XML_DA);
    }

    private static final Logger LOGGER = LogManager.getLogger(OpcXmlDaController.class.getName());

    /**
     * Builds the same text format that OpcXmlDaPoint.getIdentifier produces; for example,
     * controller 7 with path "Dev/Temp" gives "{controllerId=7,path=Dev/Temp}".
     */
    private static String makeIdentifier(long controllerId, String path) {
        return "{controllerId="+controllerId+",path="+path+"}";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * If building the insert throws, the exception is logged at info level and null is returned,
     * so a caller can receive null instead of a builder.
     */
    @Override
    public InsertQueryBuilder getChildInsertBuilder() {
        InsertQueryBuilder builder = null;
        try {
            builder = new InsertQueryBuilder().table(OpcXmlDaControllerTable.getTable()).insertValues(getChildJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return builder;
    }

    /**
     * Keys are the table's column objects rather than column-name strings, and the entries are the
     * same as those in getChildJSON.
     */
    @Override
    public JSONObject getChildControllerTableJSON() {
        JSONObject child = new JSONObject();
        child.put(ControllerTable.ID, this.getId());
        child.put(OpcXmlDaControllerTable.URL, getUrl());
        child.put(OpcXmlDaControllerTable.USER_NAME, getUsername());
        child.put(OpcXmlDaControllerTable.PASSWORD, getPassword());
        return child;
    }

    @Override
    public JSONObject getChildJSON() {
        JSONObject childJObj = new JSONObject();
        childJObj.put(ControllerTable.ID, getId());
        childJObj.put(OpcXmlDaControllerTable.URL, getUrl());
        childJObj.put(OpcXmlDaControllerTable.USER_NAME, getUsername());
        childJObj.put(OpcXmlDaControllerTable.PASSWORD, getPassword());
        return childJObj;
    }

    @Override
    public List<Condition> getConditions() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public CyvalixControllerType getType() {
        // Always reports OPC_XML_DA, whatever value setType last stored.
        return CyvalixControllerType.OPC_XML_DA;
    }

    /**
     * The row is keyed by column-name strings, so each key comes from getColumn(). A missing
     * column leaves its field null, and a non-String value makes the cast throw
     * ClassCastException. Only URL, username and password are read from the row.
     */
    public static OpcXmlDaController getControllerFromRow(Map<String, Object> row) {
        OpcXmlDaController opcXmlDaController = new OpcXmlDaController();
        opcXmlDaController.setUrl((String)row.get(OpcXmlDaControllerTable.URL.getColumn()));
        opcXmlDaController.setUsername((String)row.get(OpcXmlDaControllerTable.USER_NAME.getColumn()));
        opcXmlDaController.setPassword((String)row.get(OpcXmlDaControllerTable.PASSWORD.getColumn()));
        return opcXmlDaController;
    }

    @Override
    public int getAvailablePointsCount() {
        // Always reports zero available points.
        return 0;
    }

    @Override
    public String getIdentifier() {
        // The identifier is just the URL, so two controllers with the same URL share an
        // identifier.
        return this.getUrl();
    }

    /**
     * Any exception raised by the database lookup in OpcXmlDaUtils propagates to the caller.
     */
    public OpcXmlDaPoint getPoint(long id, String path) throws Exception {
        return OpcXmlDaUtils.getOpcXmlDaPointFromDB(this, path);
    }
}

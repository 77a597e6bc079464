/*
 * Represents one OPC XML-DA point, addressed by a path string that also serves as its inherited
 * name. It produces two JSON forms of id, path and controller id. The first is keyed by column
 * objects and feeds InsertQueryBuilder for OpcXmlDaPointTable. The second is keyed by column-name
 * strings. The identifier combines the controller id and the path.
 */
package com.cyvalix.agent.contexts.opc.xmlda;

import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.tables.OpcXmlDaPointTable;
import com.cyvalix.agent.tables.PointTable;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class OpcXmlDaPoint extends CyvalixJavaPoint {
    private static final Logger LOGGER = LogManager.getLogger(OpcXmlDaPoint.class.getName());
    private String path;

    public String getPath() {
        return this.path;
    }

    /**
     * Setting the path also sets the inherited name, so getName and getPath stay equal after this
     * call.
     */
    public void setPath(String path) {
        this.setName(path);
        this.path = path;
    }

    /**
     * A failure while building the insert is logged at info level, and the method then returns
     * null.
     */
    @Override
    public InsertQueryBuilder getChildPointInsertBuilder() {
        InsertQueryBuilder builder = null;
        try {
            builder = new InsertQueryBuilder().table(OpcXmlDaPointTable.getTable()).insertValues(getChildPointTableJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return builder;
    }

    @Override
    public JSONObject getChildPointTableJSON() {
        JSONObject obj = new JSONObject();
        obj.put(PointTable.ID, this.getId());
        obj.put(OpcXmlDaPointTable.PATH, this.getPath());
        obj.put(PointTable.CONTROLLER_ID, this.getControllerId());
        return obj;
    }

    /**
     * Carries the same three values as getChildPointTableJSON, but keyed by the columns' name
     * strings.
     */
    @Override
    public JSONObject getChildPointJSON() {
        JSONObject obj = new JSONObject();
        obj.put(PointTable.ID.getColumn(), this.getId());
        obj.put(OpcXmlDaPointTable.PATH.getColumn(), this.getPath());
        obj.put(PointTable.CONTROLLER_ID.getColumn(), this.getControllerId());
        return obj;
    }

    @Override
    public List<Condition> getConditions() {
        return null;
    }


    @Override
    public String getIdentifier() {
        // For example, controller id 7 with path "Dev/Temp" yields
        // "{controllerId=7,path=Dev/Temp}".
        return "{controllerId="+this.getControllerId()+",path="+this.path+"}";
    }

    public static OpcXmlDaPoint getPointFromRow(Map<String, Object> row) {
        return null;
    }
}

/*
 * Represents one RDM point: a path, a point class, and an optional JSON object of details.
 * getChildPointTableJSON supplies the values that getChildPointInsertBuilder inserts into
 * RDMPointTable. getChildPointJSON is a string-keyed form that can also carry the details. The
 * identifier is the inherited name, which setPath does not change.
 */
package com.cyvalix.agent.contexts.rdm;

import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.tables.RDMPointTable;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.List;

import org.json.simple.JSONObject;

public class RDMPoint extends CyvalixJavaPoint {

    public JSONObject details;
    public String path;
    /**
     * Converted by RDMPointClass both to an int code for storage and to display text for JSON.
     */
    private RDMPointClass rdmPointClass;

    public JSONObject getDetails() {
        return details;
    }

    public void setDetails(JSONObject details) {
        this.details = details;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public RDMPointClass getRdmPointClass() {
        return rdmPointClass;
    }

    public void setRdmPointClass(RDMPointClass rdmPointClass) {
        this.rdmPointClass = rdmPointClass;
    }

    /**
     * The point class goes in as its int code, keyed by column objects.
     */
    @Override
    public JSONObject getChildPointTableJSON() {
        JSONObject childPointJSON = new JSONObject();
        childPointJSON.put(RDMPointTable.ID, this.getId());
        childPointJSON.put(RDMPointTable.CONTROLLER_ID, getControllerId());
        childPointJSON.put(RDMPointTable.PATH, getPath());
        // The point class must be set before this call, because asInt on a null class throws
        // NullPointerException.
        childPointJSON.put(RDMPointTable.RDM_POINT_CLASS, getRdmPointClass().asInt());
        return childPointJSON;
    }

    /**
     * Keyed by column name strings; the class is written as its display text, e.g. "Input", and
     * omitted entirely when unset, as are the details that discovery read.
     */
    @Override
    public JSONObject getChildPointJSON() {

        JSONObject childPointJSON = new JSONObject();
        childPointJSON.put(RDMPointTable.CONTROLLER_ID.getColumn(), getControllerId());
        childPointJSON.put(RDMPointTable.ID.getColumn(), this.getId());
        childPointJSON.put(RDMPointTable.PATH.getColumn(), getPath());
        if(getRdmPointClass()!=null){
            childPointJSON.put(RDMPointTable.RDM_POINT_CLASS.getColumn(), getRdmPointClass().toString());
        }
        if(getDetails()!=null){
            childPointJSON.put("details", getDetails());
        }

        return childPointJSON;
    }

    @Override
    public List<Condition> getConditions() {
        return null;
    }

    @Override
    public String getIdentifier() {
        // Returns the inherited name; unlike OpcXmlDaPoint, setting the path does not fill it in.
        return this.getName();
    }

    @Override
    public InsertQueryBuilder getChildPointInsertBuilder() {
        // There is no try/catch here, so an exception from building the insert reaches the caller
        // instead of turning into null.
        return new InsertQueryBuilder().table(RDMPointTable.getTable()).insertValues(getChildPointTableJSON());
    }

}

/*
 * Describes a named system point with a data type that belongs to a controller.
 * getChildPointTableJSON maps id, name and controller id by column objects.
 * getChildPointInsertBuilder wraps that map in an insert on the system point table.
 * getChildPointJSON gives the name and controller id under column name strings and leaves out the
 * id. Rows are matched by name alone, and the name is also the identifier.
 */
package com.cyvalix.agent.contexts.jvm;

import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.SystemPointTable;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

public class SystemPoint extends CyvalixJavaPoint {

    /**
     * Sets only the name and data type; the id and controller id are left to later setters.
     */
    public SystemPoint(String name, CyvalixDataType type) {
        setName(name);
        setDataType(type);
    }

    public SystemPoint() {
        super();
    }

    @Override
    public JSONObject getChildPointTableJSON() {
        JSONObject childPointJSON = new JSONObject();
        childPointJSON.put(SystemPointTable.ID, getId());
        childPointJSON.put(SystemPointTable.NAME, getName());
        childPointJSON.put(SystemPointTable.CONTROLLER_ID, getControllerId());
        return childPointJSON;
    }

    @Override
    public JSONObject getChildPointJSON() {
        JSONObject childPointJSON = new JSONObject();
        // Unlike the table map above, this map carries no id.
        childPointJSON.put(SystemPointTable.NAME.getColumn(), getName());
        childPointJSON.put(SystemPointTable.CONTROLLER_ID.getColumn(), getControllerId());
        return childPointJSON;
    }

    @Override
    public List<Condition> getConditions() {
        // The name is the only key, so two points with the same name match the same row whatever
        // their controller.
        return Collections.singletonList(new Condition(SystemPointTable.NAME, Operator.EQUALS, getName()));
    }

    @Override
    public String getIdentifier() {
        return getName();
    }

    @Override
    public InsertQueryBuilder getChildPointInsertBuilder() {
        // Unlike the controller builders, this one has no try block, so any exception from the
        // builder reaches the caller.
        return new InsertQueryBuilder().table(SystemPointTable.getTable()).insertValues(getChildPointTableJSON());
    }
}

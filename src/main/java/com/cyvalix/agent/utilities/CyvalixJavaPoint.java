/*
 * Builds a point's row JSON for the point table and wraps it in an insert builder, and also gives
 * a small discovery JSON of data type and name. toJSON merges that discovery JSON with the
 * subclass's getChildPointJSON output, and the abstract methods leave the child-table fields and
 * query conditions to subclasses.
 */
package com.cyvalix.agent.utilities;

import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.tables.PointTable;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public abstract class CyvalixJavaPoint extends CyvalixPoint {

    private static final Logger LOGGER = LogManager.getLogger(CyvalixJavaPoint.class.getName());

    /**
     * An exception from building is logged at info level and null is returned instead of the
     * builder.
     */
    public InsertQueryBuilder getPointInsertQueryBuilder() {
        try {
            return new InsertQueryBuilder()
                    .table(PointTable.getTable())
                    .insertValues(getPointTableJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return null;
    }

    public InsertQueryBuilder getChildPointInsertBuilder() throws Exception {
        return null;
    }

    /**
     * CREATED_TIME is the time of this call, not of the insert.
     */
    public JSONObject getPointTableJSON() {
        JSONObject object = new JSONObject();
        object.put(PointTable.IN_USE, isInUse());
        object.put(PointTable.CONTROLLER_ID, getControllerId());
        object.put(PointTable.CREATED_TIME, System.currentTimeMillis());
        object.put(PointTable.SUBSCRIBED, isSubscribed());
        object.put(PointTable.THRESHOLD, getThreshold());
        object.put(PointTable.OPERATOR, getOperator());
        object.put(PointTable.WRITABLE, isWritable());
        object.put(PointTable.DESCRIPTION, getDescription());
        // A point with no data-type enum is stored as CyvalixDataType.MISC, so the column always
        // gets an int.
        object.put(PointTable.DATA_TYPE, (getDataTypeAsEnum() == null) ?
                CyvalixDataType.MISC.asInt() :
                getDataTypeAsEnum().asInt());
        object.put(PointTable.UNIT, getUnit());
        object.put(PointTable.POINT_UNIT, getPointUnit());
        object.put(PointTable.PRESENT_VALUE, getPresentValue());
        object.put(PointTable.NAME, getName());
        object.put(PointTable.INTERVAL, getInterval());

        return object;
    }

    public JSONObject discoverJSON() {
        JSONObject object = new JSONObject();
        object.put(PointTable.DATA_TYPE.getColumn(), (getDataTypeAsEnum() == null) ?
                                                                CyvalixDataType.MISC.asInt() :
                                                                getDataTypeAsEnum().asInt());
        object.put(PointTable.NAME.getColumn(), getName());
        return object;
    }

    /**
     * The child JSON is merged after the discovery fields, so a child key named like the data-type
     * or name column replaces the base value.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject pointJSON = new JSONObject();

        pointJSON.putAll(discoverJSON());
        pointJSON.putAll(getChildPointJSON());

        return pointJSON;
    }

    public abstract JSONObject getChildPointTableJSON();

    public abstract JSONObject getChildPointJSON();

    public abstract List<Condition> getConditions();
}

/*
 * Provides the shared base for controllers: it turns a controller's settings into row JSON for the
 * controller table and finds which of its points to read from the database. getControllerTableJSON
 * feeds getControllerInsertBuilder, while getControllerJSON holds the same fields keyed by column
 * name and feeds toJSON. getConfiguredPointsInCurrentInterval takes the minutes past the hour of a
 * start time, keeps the polling intervals that divide it, and asks DbUtil.getPoints for in-use
 * points of this controller with those intervals.
 */
package com.cyvalix.agent.utilities;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.PointTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public abstract class CyvalixJavaController extends CyvalixController {

    private static final Logger LOGGER = LogManager.getLogger(CyvalixJavaController.class.getName());

    /**
     * Any exception from building is logged at info level and null is returned, so callers must
     * check for null before using the builder.
     */
    public InsertQueryBuilder getControllerInsertBuilder() {
        try {
            InsertQueryBuilder builder = new InsertQueryBuilder()
                    .table(ControllerTable.getTable());
            builder.insertValues(getControllerTableJSON());
            return builder;
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return null;
    }

    /**
     * Returns null here, so a controller with no child table produces no child insert.
     */
    public InsertQueryBuilder getChildInsertBuilder() throws Exception {
        return null;
    }

    @Override
    public JSONObject toJSON() {
        // The base fields come first and the subclass's getChildJSON result is nested under the
        // "controller" key rather than merged flat.
        JSONObject controllerJSON = new JSONObject();

        controllerJSON.putAll(getControllerJSON());
        controllerJSON.put("controller", getChildJSON());

        return controllerJSON;
    }

    /**
     * Keys are the ControllerTable constants themselves, for the insert builder; the three time
     * fields are all set to the moment of the call and DELETED_TIME to -1.
     */
    public JSONObject getControllerTableJSON() {
        JSONObject object = new JSONObject();
        object.put(ControllerTable.NAME, getName());
        object.put(ControllerTable.WRITABLE, isWritable());
        object.put(ControllerTable.INTERVAL, getDataInterval());
        object.put(ControllerTable.ACTIVE, isActive());
        object.put(ControllerTable.CONTROLLER_TYPE, getType().asInt());
        // A null props value is replaced by an empty JSONObject, so the props column is never
        // written as null.
        if (getControllerProps() == null) {
            object.put(ControllerTable.CONTROLLER_PROPS, new JSONObject());
        } else {
            object.put(ControllerTable.CONTROLLER_PROPS, getControllerProps());
        }
        object.put(ControllerTable.AVAILABLE_POINTS, getAvailablePointsCount());
        object.put(ControllerTable.PORT_NUMBER, getPortNumber());
        object.put(ControllerTable.CREATED_TIME, System.currentTimeMillis());
        object.put(ControllerTable.LAST_MODIFIED_TIME, System.currentTimeMillis());
        object.put(ControllerTable.LAST_DATA_SENT_TIME, System.currentTimeMillis());
        object.put(ControllerTable.DELETED_TIME, -1);
        return object;
    }
    /**
     * Same fields and defaults as getControllerTableJSON, but keyed by each column's getColumn()
     * name, for use in toJSON.
     */
    public JSONObject getControllerJSON() {
        JSONObject object = new JSONObject();
        object.put(ControllerTable.NAME.getColumn(), getName());
        object.put(ControllerTable.INTERVAL.getColumn(), getDataInterval());
        object.put(ControllerTable.WRITABLE.getColumn(), isWritable());
        object.put(ControllerTable.ACTIVE.getColumn(), isActive());
        object.put(ControllerTable.CONTROLLER_TYPE.getColumn(), getType().asInt());
        if (getControllerProps() == null) {
            object.put(ControllerTable.CONTROLLER_PROPS.getColumn(), new JSONObject());
        } else {
            object.put(ControllerTable.CONTROLLER_PROPS.getColumn(), getControllerProps());
        }
        object.put(ControllerTable.AVAILABLE_POINTS.getColumn(), getAvailablePointsCount());
        object.put(ControllerTable.PORT_NUMBER.getColumn(), getPortNumber());
        object.put(ControllerTable.CREATED_TIME.getColumn(), System.currentTimeMillis());
        object.put(ControllerTable.LAST_MODIFIED_TIME.getColumn(), System.currentTimeMillis());
        object.put(ControllerTable.LAST_DATA_SENT_TIME.getColumn(), System.currentTimeMillis());
        object.put(ControllerTable.DELETED_TIME.getColumn(), -1);
        return object;
    }
    public abstract JSONObject getChildControllerTableJSON();
    public abstract JSONObject getChildJSON();
    public abstract List<Condition> getConditions();

    /**
     * Hours are counted from the epoch, so they fall on UTC hour boundaries; e.g. sTime 3,780,000
     * ms gives 3780 s, 3780 % 3600 = 180, hour start 3600, result (3780 - 3600) / 60 = 3.
     */
    private static long getMinutesFromMostRecentHour(long sTime) {
        long seconds = sTime / 1000;
        long mostRecentHour = seconds - (seconds % 3600);
        return (seconds - mostRecentHour) / 60;
    }

    /**
     * Returns the listed intervals that divide the minute exactly; e.g. minute 12 gives 1, 2, 3,
     * 4, 6, 12, while 5, 10, 15, 20 and 30 are left out.
     */
    private static List<Long> getValidFactorsOf(Long minsFromRecentHour) {
        // it is sorted at ascending order
        List<Integer> validIntervals = Arrays.asList(1, 2, 3, 4, 5, 6, 10, 12, 15, 20, 30);
        List<Long> factors = new ArrayList<Long>();

        // At minute 0 the list stays empty, so no interval is chosen for that call.
        if (minsFromRecentHour != 0) {
            for (Integer validInterval : validIntervals) {
                if (minsFromRecentHour % validInterval == 0) {
                    factors.add((long) validInterval);
                }
            }
        }

        return factors;
    }

    @Override
    public Collection<? extends CyvalixPoint> getConfiguredPointsInCurrentInterval(long startTime) throws Exception {
        long minsFromRecentHour = getMinutesFromMostRecentHour(startTime);
        List<Long> intervals = getValidFactorsOf(minsFromRecentHour);

        List<Condition> andConditions = new ArrayList<Condition>();
        andConditions.add(new Condition(PointTable.CONTROLLER_ID, Operator.EQUALS, getId()));
        andConditions.add(new Condition(PointTable.IN_USE, Operator.EQUALS, 1L));

        // if agent interval is equal to point interval then nonPolledPoint should also be added
        if (intervals.contains(CyvalixAgent.getAgentInterval())) {
            // Adding 0 lets the interval conditions also match points whose stored interval is 0.
            intervals.add(0L);
        }

        List<Condition> andOfOrConditions = new ArrayList<Condition>();
        // Each due interval becomes its own EQUALS condition on PointTable.INTERVAL and goes to
        // DbUtil.getPoints as the second list, apart from the fixed controller-id and in-use
        // conditions.
        for (Long interval : intervals) {
            andOfOrConditions.add(new Condition(PointTable.INTERVAL, Operator.EQUALS, interval));
        }

        return DbUtil.getPoints(this, andConditions, andOfOrConditions);
    }

    @Override
    public Collection<? extends CyvalixPoint> getConfiguredPoints() throws Exception {
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(PointTable.CONTROLLER_ID, Operator.EQUALS, getId()));
        andConditions.add(new Condition(PointTable.IN_USE, Operator.EQUALS, 1L));
        // An empty second list means only the controller-id and in-use filters apply, whatever the
        // point intervals are.
        return DbUtil.getPoints(this, andConditions, new ArrayList<>());
    }

    public static boolean containsValueCheck(String key, JSONObject jsonObject) {
        // True only when the key is present and its value is not null; a key stored with a null
        // value counts as absent.
        return jsonObject.containsKey(key) && (jsonObject.get(key) != null);
    }
}

/*
 * Models the single controller for the running system. The constructor fixes its type and its
 * name, "System". That name is the only data it contributes: it is the identifier, the lone match
 * condition, and one of the two values in each JSON map along with the id. getChildInsertBuilder
 * feeds getChildControllerTableJSON into an insert on the system controller table. getChildJSON
 * holds the same two values, keyed by column name strings.
 */
package com.cyvalix.agent.contexts.jvm;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.SystemControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SystemController extends CyvalixJavaController {
    private static final Logger LOGGER = LogManager.getLogger(SystemController.class.getName());

    /**
     * An instance built here is matched by the name "System" through both getIdentifier and
     * getConditions.
     */
    public SystemController() {
        setType(CyvalixControllerType.SYSTEM);
        setName("System");
    }

    @Override
    public InsertQueryBuilder getChildInsertBuilder() {
        // Any exception raised while building the insert is logged at info level, and the method
        // then returns null, so callers must handle a null builder.
        try {
            return new InsertQueryBuilder()
                    .table(SystemControllerTable.getTable())
                    .insertValues(getChildControllerTableJSON());
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return null;
    }

    @Override
    public JSONObject getChildControllerTableJSON() {
        // Keys here are the column objects themselves, as the insert builder takes them;
        // getChildJSON holds the same two values under their column name strings.
        JSONObject systemController = new JSONObject();
        systemController.put(ControllerTable.ID, getId());
        systemController.put(SystemControllerTable.NAME, getName());
        return systemController;
    }

    @Override
    public JSONObject getChildJSON() {
        JSONObject systemController = new JSONObject();
        systemController.put(ControllerTable.ID.getColumn(), getId());
        systemController.put(SystemControllerTable.NAME.getColumn(), getName());
        return systemController;
    }

    @Override
    public List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<Condition>();
        conditions.add(new Condition(SystemControllerTable.NAME, Operator.EQUALS, getName()));
        return conditions;
    }

    @Override
    public String getIdentifier() {
        return getName();
    }

    @Override
    public CyvalixControllerType getType() {
        // Returns SYSTEM directly instead of reading the type set in the constructor.
        return CyvalixControllerType.SYSTEM;
    }

    @Override
    public int getAvailablePointsCount() {
        // Reports zero available points.
        return 0;
    }
}

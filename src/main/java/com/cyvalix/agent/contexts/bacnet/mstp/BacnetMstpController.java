/*
 * Defines a controller type whose overrides add nothing of its own: both JSON builders return
 * empty objects, the condition list is null and the identifier is an empty string.
 */
package com.cyvalix.agent.contexts.bacnet.mstp;

import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.List;

import org.json.simple.JSONObject;

public class BacnetMstpController extends CyvalixJavaController {
    @Override
    public JSONObject getChildControllerTableJSON() {
        return new JSONObject();
    }

    @Override
    public JSONObject getChildJSON() {
        return new JSONObject();
    }

    @Override
    public List<Condition> getConditions() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return "";
    }
}

/*
 * Adapts the offline-data store interface onto static DbUtil calls and turns failures into
 * sentinel results instead of exceptions: add and count return -1, and both delete forms return
 * false. get is passed straight through with no handling, so anything DbUtil.getOfflineData throws
 * reaches the caller.
 */
package com.cyvalix.agent.store;

import com.cyvalix.agent.fw.store.CyvalixOfflineDataStoreUtility;
import com.cyvalix.agent.fw.store.OfflineData;
import com.cyvalix.agent.sql.DbUtil;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SQLiteOfflineDataUtils implements CyvalixOfflineDataStoreUtility {

    private static final Logger LOGGER = LogManager.getLogger(SQLiteOfflineDataUtils.class.getName());

    @Override
    public long add(JSONObject dataRow) {
        try {
            return DbUtil.addOfflineData(dataRow);
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        // Reached only after an exception has been logged, so callers must check for -1 before
        // using the result as an id.
        return -1L;
    }

    @Override
    public long count() {
        try {
            return DbUtil.getOfflineDataCount();
        } catch (Exception e) {
            // Unlike add, this drops the exception without logging it.
            return -1L;
        }
    }

    @Override
    public List<OfflineData> get() {
        return DbUtil.getOfflineData();
    }

    @Override
    public boolean delete(List<Long> idList) {
        try {
            // True means at least one row was removed, so a list where only some ids matched still
            // reports success.
            return DbUtil.deleteOfflineData(idList) > 0L;
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }
        return false;
    }

    @Override
    public boolean delete(long id) {
        try {
            return DbUtil.deleteOfflineData(id) > 0L;
        } catch (SQLException e) {
            LOGGER.info("Exception occurred ", e);
        }
        return false;
    }
}

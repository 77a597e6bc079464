/*
 * Defines storage for JSON messages kept offline. add returns a long id, and the delete overloads
 * take that id to remove one entry or several entries.
 */
package com.cyvalix.agent.fw.store;

import java.util.List;

import org.json.simple.JSONObject;

public interface CyvalixOfflineDataStoreUtility {

    public long add(JSONObject offlineData) throws OfflineDataException;

    public List<OfflineData> get() throws OfflineDataException;

    public boolean delete(long id);

    boolean delete(List<Long> ids);

    public long count();

}

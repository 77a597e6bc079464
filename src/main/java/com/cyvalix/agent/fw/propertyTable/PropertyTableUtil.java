/*
 * Interface for a string key-to-value property table with start and stop hooks, single-key get,
 * set and clear, and listing of all keys or properties.
 */
package com.cyvalix.agent.fw.propertyTable;

import java.util.List;
import java.util.Map;

public interface PropertyTableUtil {

	public void onStart() throws Exception;

	public String get(String key) throws Exception;

	public String get(String key, String defaultValue) throws Exception;

	public void set(String key, String value) throws Exception;

	public boolean clear(String key) throws Exception;

	public List<String> getAllKeys();

	public Map<String, String> getAllProperties() throws Exception;

	public void onStop();
}

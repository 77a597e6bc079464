/*
 * Keeps named string properties in a SQLite properties table, with a static in-memory map that
 * every instance shares as a cache. onStart must run first: it loads all live rows into the cache
 * and then writes any missing defaults. Reads check the cache before querying. Writes choose
 * between insert and update by whether a live row exists, and refresh the cache only when the
 * database reports a changed row. Clearing soft-deletes a row by setting IS_DELETED to 1, so
 * lookups and the startup load, which filter on IS_DELETED 0, stop seeing it.
 */
package com.cyvalix.agent.contexts;

import com.cyvalix.agent.fw.propertyTable.PropertyTableUtil;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.sqllite.SelectQueryBuilder;
import com.cyvalix.agent.sqllite.UpdateQueryBuilder;
import com.cyvalix.agent.tables.PropertiesTable;
import com.cyvalix.agent.utilities.CyvalixColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SqliteProperties implements PropertyTableUtil {

	private static Logger LOGGER = LogManager.getLogger(SqliteProperties.class);

	/**
	 * Static, so all instances read and write the same map. It holds stored values and also any
	 * defaults handed out by get(key, defaultValue).
	 */
	private static Map<String, String> cache = new HashMap<String, String>();

	@Override
	public void onStart() throws Exception {
		// The cache is filled before the defaults are created, so the get calls there are answered
		// from memory rather than by one query per key.
		Map<String, String> keyValues = getAllProperties();
		if (keyValues != null && !keyValues.isEmpty()) {
			cache.putAll(keyValues);
		}
		createDefaultProperties();
	}

	@Override
	public void onStop() {
	}

	private void createDefaultProperties() throws Exception {

		Map<String, Long> properties = new HashMap<String, Long>();

		// A default is written only when get finds nothing. For example, if the table already
		// holds interval=30, onStart caches "30", get returns it, and the 15 is never written.
		properties.put("interval", 15L);

		for (Map.Entry<String, Long> property : properties.entrySet()) {
			String value = get(property.getKey());
			if (value == null) {
				LOGGER.info("Creating a Property: " + property);
				set(property.getKey(), String.valueOf(property.getValue()));
			}
		}

	}

	@Override
	public String get(String key) {
	
		// Once a key is cached, including a default cached by get(key, defaultValue), the table is
		// not queried again for it.
		if (cache.containsKey(key)) {
			return cache.get(key);
		}
		List<Map<String, Object>> res = getProperties(key);

		// Only exactly one matching live row counts. Zero rows, or two or more rows for the same
		// key, give null and leave the cache unchanged.
		if (res.size() == 1 && res.get(0) != null && res.get(0).containsKey("value")) {
			cache.put(key, res.get(0).get("value").toString());
			return cache.get(key);
		}
		return null;
	}

	private static List<Map<String, Object>> getProperties(String key) {
		try {
			Set<CyvalixColumn> fields = new HashSet<CyvalixColumn>();
			fields.add(PropertiesTable.KEY);
			fields.add(PropertiesTable.VALUE);
			SelectQueryBuilder builder = new SelectQueryBuilder().table(PropertiesTable.getTable()).fields(fields)
					.andWhere(PropertiesTable.KEY, Operator.EQUALS, key)
					.andWhere(PropertiesTable.IS_DELETED, Operator.EQUALS, 0);
			// A failed query is logged and turned into an empty list. Callers then see a missing
			// key: get returns null and isKeyMissing returns true.
			return SQLiteUtil.executeSelect(builder);
		} catch (Exception e) {
			LOGGER.error("Exception while getting property: " + key, e);
			return new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public String get(String key, String defaultValue) {
		String value = get(key);
		if (value == null) {
			// The default is cached but not stored, so later plain get(key) calls return it and
			// getAllKeys lists the key.
			cache.put(key, defaultValue);
			return defaultValue;
		} else {
			return value;
		}
	}

	@Override
	public void set(String key, String value) throws Exception {
		try {
			Map<CyvalixColumn, Object> values = new HashMap<>();
			values.put(PropertiesTable.KEY, key);
			values.put(PropertiesTable.VALUE, value);
			values.put(PropertiesTable.IS_DELETED, 0);
			// isKeyMissing returns true when no row exists, so true here leads to the insert and
			// false to the update.
			if (isKeyMissing(key)) {
				insertKeyValue(key, value, values);

			} else {
				updateValue(key, value, values);
			}
		} catch (Exception e) {
			// Errors are logged here and not rethrown, so a failed write leaves the caller and the
			// cache unchanged.
			LOGGER.info("Exception while set property" + e.getMessage());
		}
	}

	// Returns true when no stored row exists for the key, i.e. it must be inserted
	private static boolean isKeyMissing(String key) {
		return getProperties(key).isEmpty();
	}

	private static void updateValue(String key, String value, Map<CyvalixColumn, Object> values) throws Exception {
		LOGGER.info("Property found for key- " + key + " so updating");
		// The WHERE clause matches on key alone and the values also set IS_DELETED to 0. Every row
		// with this key, soft-deleted ones included, ends up live with the new value.
		UpdateQueryBuilder update = new UpdateQueryBuilder().table(PropertiesTable.getTable()).fields(values)
				.andWhere(PropertiesTable.KEY, Operator.EQUALS, key);
		long result = SQLiteUtil.executeUpdate(update);
		if (result > 0) {
			cache.put(key, value);
		}
	}

	private static void insertKeyValue(String key, String value, Map<CyvalixColumn, Object> values) throws Exception {
		LOGGER.info("Property not found for key- " + key + " so inserting");
		InsertQueryBuilder insert = new InsertQueryBuilder().table(PropertiesTable.getTable()).insertValues(values);
		long result = SQLiteUtil.executeInsert(insert);
		if (result > 0) {
			cache.put(key, value);
		}
	}

	@Override
	public boolean clear(String key) throws Exception {
		try {
			Map<CyvalixColumn, Object> values = new HashMap<>();
			values.put(PropertiesTable.IS_DELETED, 1);
			UpdateQueryBuilder update = new UpdateQueryBuilder().table(PropertiesTable.getTable()).fields(values)
					.andWhere(PropertiesTable.KEY, Operator.EQUALS, key);
			long result = SQLiteUtil.executeUpdate(update);
			if (result > 0) {
				cache.remove(key);
			}
			// Returns true whenever the update runs, even if no row matched. It returns false only
			// on an exception, and the cache entry is dropped only when a row changed.
			return true;
		} catch (Exception ex) {
			LOGGER.error("Exception while clearing key" + ex.getMessage());
			return false;
		}
	}

	@Override
	public List<String> getAllKeys() {
		// Returns a copy, so callers can change the list without touching the cache. It reflects
		// cached keys, not a fresh read of the table.
		return new ArrayList<>(cache.keySet());
	}

	@Override
	public Map<String, String> getAllProperties() throws Exception {
		Map<String, String> keyValues = new HashMap<String, String>();
		Set<CyvalixColumn> fields = new HashSet<CyvalixColumn>();
		fields.add(PropertiesTable.KEY);
		fields.add(PropertiesTable.VALUE);
		// Loads every non-deleted row with a non-empty value.
		SelectQueryBuilder builder = new SelectQueryBuilder().table(PropertiesTable.getTable()).fields(fields)
				.andWhere(PropertiesTable.VALUE,  Operator.NOT_EQUALS, "")
				.andWhere(PropertiesTable.IS_DELETED, Operator.EQUALS, 0);
		// Unlike getProperties, query failures here propagate, so onStart fails if this load
		// fails.
		List<Map<String, Object>> res = SQLiteUtil.executeSelect(builder);
		if (res.size() > 0) {
			for (Map<String, Object> row : res) {
				if (row.containsKey(PropertiesTable.KEY.getColumn()) && row.containsKey(PropertiesTable.VALUE.getColumn())) {
					// Rows missing either column are skipped. If two rows share a key, the later
					// row's value wins in the map.
					keyValues.put(row.get(PropertiesTable.KEY.getColumn()).toString(), row.get(PropertiesTable.VALUE.getColumn()).toString());
				}
			}
		}
		return keyValues;
	}

}

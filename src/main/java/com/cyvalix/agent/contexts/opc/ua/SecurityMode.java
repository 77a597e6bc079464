/*
 * Lists the OPC UA message security modes, each with an integer code for storage and a display
 * name. A static map built once from values() turns a code back into its constant and returns null
 * for any code other than 0, 1 or 2.
 */
package com.cyvalix.agent.contexts.opc.ua;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SecurityMode {
	NONE(0, "None"), SIGN(1, "Sign"), SIGNANDENCRYPT(2, "SignAndEncrypt");

	private final int value;

	private final String name;
	
	private static final Map<Integer, SecurityMode> MODE_MAP;

	static {
		MODE_MAP = Collections.unmodifiableMap(initTypeMap());
	}
	
	private static Map<Integer, SecurityMode> initTypeMap() {
		Map<Integer,SecurityMode> map = new HashMap<>();
		for(SecurityMode value: SecurityMode.values()) {
			map.put(value.asInt(), value);
		}
		return map;
	}
	
	private SecurityMode(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public static SecurityMode valueOf(int value) {
		return MODE_MAP.get(value);
	}

	public String asString() {
		return this.name;
	}

	public int asInt() {
		return this.value;
	}
}

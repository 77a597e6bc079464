/*
 * Lists the security policies with integer codes 0 to 5 for storage and their names, and maps each
 * one to the Milo SecurityPolicy constant of the same name. A static map from code to constant,
 * built once from values() and then made unmodifiable, backs valueOf(int), which returns null for
 * codes outside 0 to 5. Stored codes therefore depend on each constant keeping its number. NONE's
 * string is "NONE", unlike "None" in SecurityMode.
 */
package com.cyvalix.agent.contexts.opc.ua;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SecurityPolicy {
	NONE(0, "NONE"), Basic128Rsa15(1, "Basic128Rsa15"), Basic256(2, "Basic256"), Basic256Sha256(3,
			"Basic256Sha256"), Aes128_Sha256_RsaOaep(4, "Aes128_Sha256_RsaOaep"), Aes256_Sha256_RsaPss(5,"Aes256_Sha256_RsaPss");
	
	private static final Map<Integer,SecurityPolicy > POLICY_MAP;
	
	static {
		POLICY_MAP = Collections.unmodifiableMap(initTypeMap());
	}
	
	private static Map<Integer, SecurityPolicy> initTypeMap() {
		Map<Integer,SecurityPolicy > map = new HashMap<>();
		for(SecurityPolicy value: SecurityPolicy.values()) {
			map.put(value.asInt(), value);
		}
		return map;
	}
	
	
	
	
	private final int value;
	
	private final String typeString;

	private SecurityPolicy(int value,String typeString) {
		this.value =value;
		this.typeString = typeString;
	}

	/**
	 * Each case returns the Milo constant of the same name; no current constant reaches the final
	 * return, which yields None.
	 */
	public org.eclipse.milo.opcua.stack.core.security.SecurityPolicy toMiloSecurityPolicy() {
		switch (this) {
		case NONE:
			return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.None;
		case Basic128Rsa15:

			return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Basic128Rsa15;
		case Basic256:

			return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Basic256;
		case Basic256Sha256:
			return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Basic256Sha256;
		case Aes128_Sha256_RsaOaep:

			return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Aes128_Sha256_RsaOaep;
		case Aes256_Sha256_RsaPss:

			return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Aes256_Sha256_RsaPss;
		}
		return org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.None;
	}
	
	/**
	 * For example, valueOf(4) gives Aes128_Sha256_RsaOaep and valueOf(9) gives null.
	 */
	public static SecurityPolicy valueOf(int value) {
		return POLICY_MAP.get(value);
	}
	
	public String asString() {
		return typeString;
	}
	
	public int asInt() {
		return value;
	}

}

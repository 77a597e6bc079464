/*
 * Assigns each connection and message state a code and resolves a code back to its state through
 * an unmodifiable map filled once when the enum initializes. Codes 0 to 4 cover the connection
 * constants and 110 to 181 the message and timeout ones, with gaps, so valueOf(100) or
 * valueOf(175) returns null.
 */
package com.cyvalix.agent.fw.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Status {

	CONNECTION_LOST(0), CONNECTED(1), SUBSCRIBED(2), DISCONNECTED(3), CONNECTION_ACTIVE(4),
	MESSAGE_SENT(110), MESSAGE_RECEIVED(120), MESSAGE_PROCESSING(130), MESSAGE_PROCESSING_SUCCESS(140), MESSAGE_PROCESSING_FAILED(150),
	MESSAGE_DUPLICATE(160), MESSAGE_INVALID(170), SOCKET_TIMEOUT(180), COMMAND_TIMEOUT(181);

	private int value;
	private static final Map<Integer, Status> PUB_MAP = Collections.unmodifiableMap(initTypeMap());

	private static Map<Integer, Status> initTypeMap() {
		Map<Integer, Status> typeMap = new HashMap<>();
		for (Status command : Status.values()) {
			typeMap.put(command.asInt(), command);
		}
		return typeMap;
	}

	Status(int value) {
		this.value = value;
	}

	public static Status valueOf(int value) {
		return PUB_MAP.get(value);
	}

	public int asInt() {
		return this.value;
	}

}

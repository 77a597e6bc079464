/*
 * Defines the agent event types, each tied to a fixed integer code, and keeps a read-only lookup
 * from code back to type.
 */
package com.cyvalix.agent.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentEventType {

    TIMESERIES_DATA_COLLECTION_START(1),

    CONTROLLERS_MISSING(3),

    POINTS_MISSING(5),
    LOGS_SIZE_CRITICAL(7),

    TIMESERIES_DATA_COLLECTION_END(10),
    ;

    int value;

    AgentEventType(int value) {
        this.value = value;
    }

    /**
     * Built once when the class loads, from values(), so it holds every constant; it is wrapped
     * unmodifiable so lookups cannot change it.
     */
    private static final Map<Integer, AgentEventType> PUB_MAP;

    static {
        PUB_MAP = Collections.unmodifiableMap(initTypeMap());
    }

    private static Map<Integer, AgentEventType> initTypeMap() {
        Map<Integer, AgentEventType> typeMap = new HashMap<>();
        for (AgentEventType eventType : AgentEventType.values()) {
            typeMap.put(eventType.asInt(), eventType);
        }
        return typeMap;
    }

    /**
     * Overloads the enum's built-in valueOf(String). A code with no constant, such as 2 or 4,
     * returns null instead of throwing.
     */
    public static AgentEventType valueOf(int value)
    {
        return PUB_MAP.get(value);
    }

    public int asInt() {
        return value;
    }
}

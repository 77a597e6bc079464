/*
 * Numbers each publish category from 1 to 11 and maps a number back to its category through an
 * unmodifiable map built at class initialization. valueOf(int) returns null outside that range,
 * for example for 0 or 12.
 */
package com.cyvalix.agent.fw.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum PublishType {

    ACK(1), AGENT(2), COV(3), DEVICE_POINTS(4), EVENTS(5), TIMESERIES(6), CONTROLLERS(7),
    AGENT_EVENTS(8), AGENT_ACTION(9), ALARM_SOURCE(10), CUSTOM(11);

    int value;
    PublishType(int value){
        this.value=value;
    }

    private static final Map<Integer, PublishType> PUB_MAP = Collections.unmodifiableMap(initTypeMap());

    private static Map<Integer, PublishType> initTypeMap() {
        Map<Integer, PublishType> typeMap = new HashMap<>();
        for (PublishType command : PublishType.values()) {
            typeMap.put(command.asInt(), command);
        }
        return typeMap;
    }

    /**
     * Overloads the built-in valueOf(String), which takes constant names such as DEVICE_POINTS.
     */
    public static PublishType valueOf(int value){
        return PUB_MAP.get(value);
    }

    public int asInt() {
        return this.value;
    }
}

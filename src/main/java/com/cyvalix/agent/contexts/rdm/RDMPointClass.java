/*
 * Lists the four RDM point classes, each with a stable int code and a display string. Two static
 * lookup maps, one keyed by code and one keyed by display string, are built once from values().
 * valueOf(int) and valueFromKey read these maps and return null for unknown input.
 */
package com.cyvalix.agent.contexts.rdm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum RDMPointClass{
    INPUT(0, "Input"),
    OUTPUT(1, "Output"),
    PARAMETER(2, "Parameter"),
    /**
     * Mixed-case constant name; its code is 3 and its display text is "State".
     */
    State(3, "State");

    /**
     * Built in a static initializer rather than in the constructor, because static fields are not
     * yet set while the constants themselves are being constructed.
     */
    private static final Map<String, RDMPointClass> STRING_TYPE_MAP = Collections.unmodifiableMap(initStringTypeMap());
    private int value;
    private String typeString;

    private static Map<String, RDMPointClass> initStringTypeMap() {
        Map<String, RDMPointClass> typeMap = new HashMap<>();
        for(RDMPointClass type : RDMPointClass.values()) {
            typeMap.put(type.typeString, type);
        }
        return typeMap;
    }

    RDMPointClass(int value, String typeString) {
        this.value = value;
        this.typeString = typeString;
    }

    public String asString() {
        return typeString;
    }

    public int asInt() {
        return value;
    }

    /**
     * Returns the display text instead of the constant name, so INPUT prints as "Input".
     */
    @Override
    public String toString() {
        return typeString;
    }

    private static final Map<Integer, RDMPointClass> TYPE_MAP = Collections.unmodifiableMap(initTypeMap());

    /**
     * Overloads the built-in valueOf(String). For example, 2 returns PARAMETER, and any code
     * outside 0 to 3 returns null.
     */
    public static RDMPointClass valueOf(int value) {
        return TYPE_MAP.get(value);
    }

    /**
     * Matches display text exactly, so "Input" gives INPUT while "INPUT" gives null.
     */
    public static RDMPointClass valueFromKey(String key) {
        return STRING_TYPE_MAP.get(key);
    }

    private static  Map<Integer, RDMPointClass> initTypeMap() {
        Map<Integer, RDMPointClass> typeMap = new HashMap<>();
        for(RDMPointClass type : RDMPointClass.values()) {
            typeMap.put(type.asInt(), type);
        }
        return typeMap;
    }

}

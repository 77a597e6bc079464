/*
 * Lists the value kinds a point can carry, each with a numeric code and label, and converts raw
 * text into a Java value chosen by code.
 */
package com.cyvalix.agent.controller;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum CyvalixDataType {
    MISC(0,"Misc"),
    STRING(1,"String"),  //NO i18n
    NUMBER(2,"Number"),  //NO i18n
    DECIMAL(3,"Decimal"),  //NO i18n
    BOOLEAN(4,"Boolean"),  //NO i18n
    /**
     * Code 8 follows 4 directly, so codes 5 to 7 resolve to null in valueOf.
     */
    ENUM(8, "Enum")  //NO i18n
    ;

    private int value;
    private String typeString;

    CyvalixDataType(int value, String typeString) {
        this.value = value;
        this.typeString = typeString;
    }

    public String asString() {
        return typeString;
    }

    public int asInt() {
        return value;
    }

    @Override
    public String toString() {
        return typeString;
    }

    private static final Map<Integer, CyvalixDataType> TYPE_MAP = Collections.unmodifiableMap(initTypeMap());

    public static CyvalixDataType valueOf(int value) {
        return TYPE_MAP.get(value);
    }

    private static Map<Integer, CyvalixDataType> initTypeMap() {
        Map<Integer, CyvalixDataType> typeMap = new HashMap<>();
        for (CyvalixDataType type : values()) {
            typeMap.put(type.asInt(), type);
        }
        return typeMap;
    }

    /**
     * Trims the text first, so a null value throws. Codes 2, 3 and 4 match NUMBER, DECIMAL and
     * BOOLEAN: " 42 " with 2 gives Integer 42, "4.5" with 2 fails parsing and gives 0, "4.5" with
     * 3 gives 4.5, and any text other than "true" in any letter case gives false for 4. Every
     * other code, including 8, returns the trimmed string.
     */
    public static Object getValue(String value, int dataType) {
        value = value.trim();
        Object returnValue = null;
        switch(dataType){
            case 2:
                try {
                    returnValue = Integer.parseInt(value);
                }catch (NumberFormatException e){
                    returnValue = 0;
                }
                break;
            case 3:
                try {
                    returnValue = Double.parseDouble(value);
                }catch (NumberFormatException e){
                    returnValue = 0.0;
                }
                break;
            case 4:
                returnValue = Boolean.parseBoolean(value);
                break;
            default:
                returnValue = value;
                break;
        }
        return returnValue;
    }
}

/*
 * Maps each supported controller protocol to a fixed numeric code and a display label, and turns a
 * numeric code back into its constant.
 */
package com.cyvalix.agent.controller;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum CyvalixControllerType {
    MISC(0, "Misc"),
    BACNET_IP(1, "BACnet Ip"),
    BACNET_MSTP(2, "BACnet MSTP"),
    NIAGARA(3, "Niagara"),
    MODBUS_IP(4, "Modbus_Ip"),
    MODBUS_RTU(5, "Modbus_Rtu"),
    OPC_XML_DA(6, "Opc XML DA"),
    OPC_UA(7, "Opc UA"),
    LON_WORKS(8, "Lon Works"),
    KNX(9, "Knx"),
    CUSTOM(10, "custom"),
    REST(11, "rest"),
    SYSTEM(12, "System"),

    RDM(13, "RDM"),
    E2(14, "E2");

    private int value;
    private String typeString;

     CyvalixControllerType(int value, String typeString) {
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
     * Returns the display label rather than the constant name, so string concatenation shows
     * "BACnet Ip" instead of BACNET_IP.
     */
    @Override
    public String toString() {
        return typeString;
    }
    /**
     * Safe to fill from values() here because enum constants are initialized before other static
     * fields; the map is read-only once built.
     */
    private static final Map<Integer, CyvalixControllerType> TYPE_MAP = Collections.unmodifiableMap(initTypeMap());

    /**
     * Overloads the built-in valueOf(String); a code with no constant, such as 15, returns null
     * instead of throwing.
     */
    public static CyvalixControllerType valueOf(int value) {
        return TYPE_MAP.get(value);
    }

    private static Map<Integer, CyvalixControllerType> initTypeMap() {
        Map<Integer, CyvalixControllerType> typeMap = new HashMap<>();
        for (CyvalixControllerType type : values()) {
            typeMap.put(type.asInt(), type);
        }
        return typeMap;
    }
}

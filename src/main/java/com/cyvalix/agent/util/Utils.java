/*
 * Shared helpers for the point and controller code. They cover JSON key checks, lenient number
 * parsing, and JSON text parsing, plus mappings from a controller type to its controller table,
 * point table, id columns and column sets, and typed reads of settings. The type mappings share
 * one pattern: each listed type returns directly, and an unlisted type falls out of the switch and
 * raises a generic Exception. Both Modbus variants share the point table but keep separate
 * controller tables. All property getters read through one static SqliteProperties instance
 * created when the class loads.
 */
package com.cyvalix.agent.util;

import com.cyvalix.agent.contexts.SqliteProperties;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.tables.BacNetIpPointTable;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.ModbusPointTable;
import com.cyvalix.agent.tables.ModbusRtuControllerTable;
import com.cyvalix.agent.tables.ModbusTcpControllerTable;
import com.cyvalix.agent.tables.OpcUaControllerTable;
import com.cyvalix.agent.tables.OpcUaPointTable;
import com.cyvalix.agent.tables.OpcXmlDaControllerTable;
import com.cyvalix.agent.tables.OpcXmlDaPointTable;
import com.cyvalix.agent.tables.PointTable;
import com.cyvalix.agent.tables.RDMControllerTable;
import com.cyvalix.agent.tables.RDMPointTable;
import com.cyvalix.agent.tables.SystemControllerTable;
import com.cyvalix.agent.tables.SystemPointTable;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Utils {
    /**
     * Single instance shared by every property getter, so they all see the same settings source.
     */
    private static SqliteProperties properties = new SqliteProperties();
    /**
     * True only when the key exists and maps to a non-null value. containsKey alone would also be
     * true for an explicit JSON null.
     */
    public static boolean containsKeyAndNotNull(JSONObject jsonObject, String field) {
        return jsonObject.containsKey(field) && jsonObject.get(field) != null;
    }

    /**
     * Null gives -1. Otherwise the text form is parsed, so "7" and 7L give 7, but 7.0 becomes
     * "7.0" and throws NumberFormatException.
     */
    public static Integer getAsInt(Object value) {
        return value != null ? Integer.parseInt(String.valueOf(value)) : -1;
    }

    /**
     * A Double is unboxed directly. Anything else is parsed from its text, so Long 3 gives 3.0 and
     * "2.5" gives 2.5, while null throws NullPointerException.
     */
    public static double parseDouble(Object val){
        if (val instanceof Double){
            return (Double)val;
        }
        return new Double(val.toString());
    }

    /**
     * Null gives false. Otherwise the result is true only for "true" in any case, so "yes" or "1"
     * give false.
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * A Long is returned as is, and any other Number is truncated by longValue, so 9.99 gives 9.
     * Text is parsed as a double first, so "12.7" gives 12. Very large integer text can lose
     * precision on the way through double.
     */
    public static long parseLong(Object val){
        if (val instanceof Long){
            return (long) val;
        }
        if (val instanceof Number) {
            return ((Number)val).longValue();
        }
        return new Double(val.toString()).longValue();
    }

    /**
     * Each controller type has its own controller table, including the two Modbus variants.
     */
    public static CyvalixTable getControllerTable(CyvalixControllerType type) throws Exception {
        switch (type){
            case BACNET_IP:
                return BacNetIpControllerTable.getTable();
            case OPC_UA:
                return OpcUaControllerTable.getTable();
            case MODBUS_IP:
                return ModbusTcpControllerTable.getTable();
            case MODBUS_RTU:
                return ModbusRtuControllerTable.getTable();
            case OPC_XML_DA:
                return OpcXmlDaControllerTable.getTable();
            case RDM:
                return RDMControllerTable.getTable();
            case SYSTEM:
                return SystemControllerTable.getTable();
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * The primary-key column of the type's controller table, matching the table chosen by
     * getControllerTable.
     */
    public static CyvalixColumn getControllerTableIdField(CyvalixControllerType type) throws Exception {
        switch (type){
            case BACNET_IP:
                return BacNetIpControllerTable.ID;
            case OPC_UA:
                return OpcUaControllerTable.ID;
            case MODBUS_IP:
                return ModbusTcpControllerTable.ID;
            case MODBUS_RTU:
                return ModbusRtuControllerTable.ID;
            case OPC_XML_DA:
                return OpcXmlDaControllerTable.ID;
            case RDM:
                return RDMControllerTable.ID;
            case SYSTEM:
                return SystemControllerTable.ID;
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * Both Modbus variants share ModbusPointTable, unlike their controller tables.
     */
    public static CyvalixTable getPointTable(CyvalixControllerType type) throws Exception {
        switch (type){
            case BACNET_IP:
                return BacNetIpPointTable.getTable();
            case OPC_UA:
                return OpcUaPointTable.getTable();
            case MODBUS_IP:
            case MODBUS_RTU:
                return ModbusPointTable.getTable();
            case OPC_XML_DA:
                return OpcXmlDaPointTable.getTable();
            case RDM:
                return RDMPointTable.getTable();
            case SYSTEM:
                return SystemPointTable.getTable();
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * The primary-key column of the type's point table; both Modbus variants again share one.
     */
    public static CyvalixColumn getPointTableIdField(CyvalixControllerType type) throws Exception {
        switch (type){
            case BACNET_IP:
                return BacNetIpPointTable.ID;
            case OPC_UA:
                return OpcUaPointTable.ID;
            case MODBUS_IP:
            case MODBUS_RTU:
                return ModbusPointTable.ID;
            case OPC_XML_DA:
                return OpcXmlDaPointTable.ID;
            case RDM:
                return RDMPointTable.ID;
            case SYSTEM:
                return SystemPointTable.ID;
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * The column in the type's point table that links a point to its controller.
     */
    public static CyvalixColumn getPointTableControllerIdField(CyvalixControllerType type) throws Exception {
        switch (type){
            case BACNET_IP:
                return BacNetIpPointTable.CONTROLLER_ID;
            case OPC_UA:
                return OpcUaPointTable.CONTROLLER_ID;
            case MODBUS_IP:
                //fall to next
            case MODBUS_RTU:
                return ModbusPointTable.CONTROLLER_ID;
            case OPC_XML_DA:
                return OpcXmlDaPointTable.CONTROLLER_ID;
            case RDM:
                return RDMPointTable.CONTROLLER_ID;
            case SYSTEM:
                return SystemPointTable.CONTROLLER_ID;
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * Optionally starts with the parent point columns, then adds the type's own. A HashSet keeps a
     * column once when parent and child copies compare equal, and it gives no order.
     */
    public static Set<CyvalixColumn> getPointColumns(CyvalixControllerType type, boolean includeParentColumns) throws Exception {

        Set<CyvalixColumn> columns = new HashSet<>();
        if (includeParentColumns){
            columns.addAll(PointTable.getAllColumns());
        }

        switch (type) {
            case BACNET_IP:
                columns.addAll(BacNetIpPointTable.getAllColumn());
                return columns;
            case OPC_UA:
                columns.addAll(OpcUaPointTable.getAllColumn());
                return columns;
            case MODBUS_IP:
            case MODBUS_RTU:
                columns.addAll(ModbusPointTable.getAllColumn());
                return columns;
            case OPC_XML_DA:
                columns.addAll(OpcXmlDaPointTable.getAllColumn());
                return columns;
            case RDM:
                columns.addAll(RDMPointTable.getAllColumn());
                return columns;
            case SYSTEM:
                columns.addAll(SystemPointTable.getAllColumn());
                return columns;
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * Same merge as getPointColumns, but with the parent controller columns and one controller
     * table per type.
     */
    public static Set<CyvalixColumn> getControllerColumns(CyvalixControllerType type,boolean includeParentColumns) throws Exception {

        Set<CyvalixColumn> columns = new HashSet<>();
        if (includeParentColumns){
            columns.addAll(ControllerTable.getAllColumn());
        }
        switch (type) {

            case BACNET_IP:
                columns.addAll(BacNetIpControllerTable.getAllColumn());
                return columns;
            case OPC_UA:
                columns.addAll(OpcUaControllerTable.getAllColumn());
                return columns;
            case MODBUS_IP:
                columns.addAll(ModbusTcpControllerTable.getAllColumn());
                return columns;
            case MODBUS_RTU:
                columns.addAll(ModbusRtuControllerTable.getAllColumn());
                return columns;
            case OPC_XML_DA:
                columns.addAll(OpcXmlDaControllerTable.getAllColumn());
                return columns;
            case RDM:
                columns.addAll(RDMControllerTable.getAllColumn());
                return columns;
            case SYSTEM:
                columns.addAll(SystemControllerTable.getAllColumn());
                return columns;
        }

        throw new Exception("Controller type of "+type+" not implemented yet");
    }

    /**
     * Null or "" returns null instead of throwing. JSON whose top level is not an object fails the
     * cast with ClassCastException.
     */
    public static JSONObject parseJson(String jsonStr) throws ParseException {
        if (StringUtils.isEmpty(jsonStr)) {
            return null;
        }
        JSONParser parser = new JSONParser();
        return (JSONObject) parser.parse(jsonStr);
    }

    /**
     * The default is turned into text so stored and default values share one parse. Stored text
     * that is not an integer throws NumberFormatException.
     */
    public static Integer getIntProperty(String key, Integer defaultValue) {
        String value = properties.get(key, String.valueOf(defaultValue));
        return Integer.parseInt(value);
    }

    /**
     * Same as getIntProperty but parsed as long.
     */
    public static Long getLongProperty(String key, Long defaultValue) {
        String value = properties.get(key, String.valueOf(defaultValue));
        return Long.parseLong(value);
    }

    /**
     * Returns the stored text with no default and no conversion.
     */
    public static String getStringProperty(String key) {
        return properties.get(key);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case. Null and any other text give false.
     */
    public static Boolean getBooleanProperty(String key) {
        String value = properties.get(key);
        return Boolean.valueOf(value);
    }
}

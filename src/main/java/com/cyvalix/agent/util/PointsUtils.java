/*
 * Turns the "points" array of a JSON payload into point objects loaded from the database for one
 * controller, picking a per-protocol parser from the controller's type. Every parser first
 * requires a non-null "points" key. For each entry it checks the identifying keys, queries
 * DbUtil.getPoints with AND-ed equality conditions built from them, and keeps the first row
 * returned. Entries that lack those keys, or that match no row, are skipped, so the result can be
 * shorter than the input. The Modbus and OPC UA parsers also copy the entry's "value" and
 * "controlId" onto the loaded point, and OPC UA and BACnet entries can carry a threshold.
 */
package com.cyvalix.agent.util;

import com.cyvalix.agent.contexts.bacnet.BACnetPoint;
import com.cyvalix.agent.contexts.jvm.SystemPoint;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.opc.ua.OpcUaPoint;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.modules.CyvalixField;
import com.cyvalix.agent.modules.CyvalixModule;
import com.cyvalix.agent.modules.FieldFactory;
import com.cyvalix.agent.modules.ModuleFactory;
import com.cyvalix.agent.protocolutils.opc.OpcUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.tables.BacNetIpPointTable;
import com.cyvalix.agent.tables.ModbusPointTable;
import com.cyvalix.agent.tables.OpcUaPointTable;
import com.cyvalix.agent.tables.OpcXmlDaPointTable;
import com.cyvalix.agent.tables.RDMPointTable;
import com.cyvalix.agent.tables.SystemPointTable;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PointsUtils extends Utils {
    private static final Logger LOGGER = LogManager.getLogger(PointsUtils.class.getName());

    /**
     * Dispatches on controller type. Both Modbus variants share one parser. OPC XML-DA and RDM go
     * through the generic single-column matcher, keyed by "path" and "name" respectively. Any
     * other type throws IllegalArgumentException.
     */
    public static List<? extends CyvalixJavaPoint> getPointsFromPayload(CyvalixJavaController controller, JSONObject payload) throws Exception {
        switch (controller.getType()){
            case BACNET_IP:
                return getBacnetPointFromJSON(controller,payload);
            case OPC_UA:
                return  getOpcUaPointFromJSON(controller,payload);
            case MODBUS_IP:
                //fall to next
            case MODBUS_RTU:
                return  getModbusPointFromJSON(controller,payload);
            case SYSTEM:
                return getSystemPointFromJSON(controller,payload);
            case OPC_XML_DA:
                return getPointsFromJSON(controller, payload, "path", OpcXmlDaPointTable.PATH);
            case RDM:
                return getPointsFromJSON(controller, payload, "name", RDMPointTable.PATH);
            default:
                throw new IllegalArgumentException("GET POINTS :: Controller of "+controller.getType()+" not supported yet!");
        }


    }

    /**
     * Matches each entry by its "name". An empty array, or entries without a name, yield an empty
     * or shorter list rather than an error.
     */
    private static List<? extends CyvalixJavaPoint> getSystemPointFromJSON(CyvalixJavaController controller, JSONObject object) throws Exception {
        doesPointsExists(object);
        List<SystemPoint> points =  new ArrayList<>();
        JSONArray pointsData = (JSONArray)object.get("points");
        if(!pointsData.isEmpty()){
            for (Object data: pointsData){
                JSONObject pointData = (JSONObject) data;
                if(containsKeyAndNotNull(pointData,"name")){
                    String name = pointData.get("name").toString();
                    // Returns null when no row has this name, and logs that itself, so a miss is
                    // logged twice.
                    SystemPoint point = getSystemFromDB(controller,name);
                    if (point == null) {
                        LOGGER.info("GET POINTS :: System Point not found with name : "+name);
                        continue;
                    }
                    points.add(point);

                }
            }
        }
        return points;
    }

    /**
     * Points matched by one column against the given key of each entry; entries without the key
     * or with no DB match are skipped.
     */
    private static List<CyvalixJavaPoint> getPointsFromJSON(CyvalixJavaController controller, JSONObject object, String key, CyvalixColumn column) throws Exception {
        doesPointsExists(object);
        List<CyvalixJavaPoint> points = new ArrayList<>();
        // A "points" value that is not a JSON array fails here with ClassCastException, after the
        // presence check has passed.
        for (Object data : (JSONArray) object.get("points")) {
            JSONObject pointData = (JSONObject) data;
            if (containsKeyAndNotNull(pointData, key)) {
                // The raw JSON value is passed straight into the condition without being converted
                // to a string. The comparison therefore sees whatever type the parser produced,
                // for example a Long for an unquoted number.
                CyvalixJavaPoint point = getPointFromDB(controller, column, pointData.get(key));
                if (point == null) {
                    LOGGER.info("GET POINTS :: Point not found in DB, " + key + ": " + pointData.get(key));
                    continue;
                }
                points.add(point);
            }
        }
        return points;
    }

    /**
     * The first stored point of the controller whose column equals the value; null when none.
     */
    public static CyvalixJavaPoint getPointFromDB(CyvalixJavaController controller, CyvalixColumn column, Object value) throws Exception {
        // A single equality condition on the given column, scoped to the controller by
        // DbUtil.getPoints. When several rows match, only the first one returned is used.
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(column, Operator.EQUALS, value));
        List<? extends CyvalixPoint> found = DbUtil.getPoints(controller, andConditions, new ArrayList<>());
        return found.isEmpty() ? null : (CyvalixJavaPoint) found.get(0);
    }

    /**
     * Same lookup as getPointFromDB, but against SystemPointTable.NAME and typed as SystemPoint.
     */
    private static SystemPoint getSystemFromDB(CyvalixJavaController controller, String name) throws Exception {
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(SystemPointTable.NAME, Operator.EQUALS,name));

        List<? extends CyvalixPoint> points = DbUtil.getPoints(controller,andConditions,new ArrayList<>());

        if (!points.isEmpty()){
            return (SystemPoint)points.get(0);
        }
        LOGGER.info("GET POINTS :: BACnet Point not found in DB, Name: "+name);
        return null;
    }

    /**
     * All three keys must be present and non-null. Each is parsed with Long.parseLong on its text,
     * so 40001 or "40001" gives 40001, while "12.5" or "abc" throws NumberFormatException and
     * aborts the whole call rather than skipping just that entry.
     */
    public static List<ModbusPoint> getModbusPointFromJSON(CyvalixJavaController controller, JSONObject object) throws Exception {
        doesPointsExists(object);
        List<ModbusPoint> points =  new ArrayList<>();
        JSONArray pointsData = (JSONArray)object.get("points");
        if(!pointsData.isEmpty()){
            for (Object data: pointsData){
                JSONObject pointData = (JSONObject) data;
                if(     containsKeyAndNotNull(pointData,"modbusDataType") &&
                        containsKeyAndNotNull(pointData,"registerNumber") &&
                        containsKeyAndNotNull(pointData,"registerType")){

                    long registerNumber = Long.parseLong(pointData.get("registerNumber").toString());
                    long modbusDataType = Long.parseLong(pointData.get("modbusDataType").toString());
                    long registerType = Long.parseLong(pointData.get("registerType").toString());

                    ModbusPoint point = getModbusPointFromDB(controller,registerNumber,modbusDataType,registerType);
                    if (point == null) {
                        LOGGER.info("GET POINTS :: Modbus Point not found with registerNumber : "+registerNumber+", modbusDataType :"+modbusDataType+", registerType: "+registerType);
                        continue;
                    }

                    // A missing or null "value" leaves whatever value the loaded point already
                    // holds.
                    Object value = pointData.get("value");
                    if (value != null) {
                        //register type 1 carries boolean values
                        if (point.getRegisterType() == 1){
                            // Boolean.valueOf is true only for the text "true" in any case, so a
                            // JSON 1 becomes "1" and then false.
                            point.setValue(Boolean.valueOf(value.toString()));
                        }else {
                            // A fractional value (a float register's) is kept as it came.
                            point.setValue(value instanceof Double ? value : Long.valueOf(value.toString()));
                        }
                    }
                    // controlId is optional. When present it must be integer text, and it
                    // overwrites the point's control id.
                    if (pointData.get("controlId") != null) {
                        point.setControlId(Long.parseLong(pointData.get("controlId").toString()));
                    }
                    points.add(point);
                }
            }
        }
        return points;
    }

    /**
     * Requires "namespace" (parsed as int) and "uaPointIdentifier" (taken as text). Both must
     * match the same stored row.
     */
    public static List<OpcUaPoint> getOpcUaPointFromJSON(CyvalixJavaController controller, JSONObject object) throws Exception{
        doesPointsExists(object);

        List<OpcUaPoint > points =  new ArrayList<>();
        JSONArray pointsData = (JSONArray)object.get("points");
        if(!pointsData.isEmpty()){
            for (Object data: pointsData){
                JSONObject pointData = (JSONObject) data;
                if(containsKeyAndNotNull(pointData, "namespace") && containsKeyAndNotNull(pointData, "uaPointIdentifier")){
                    int namespace = Integer.parseInt(pointData.get("namespace").toString());
                    String identifier = pointData.get("uaPointIdentifier").toString();
                    //look up the point in db by namespace and identifier
                    OpcUaPoint point = getOpcUaPointFromDB(controller,namespace,identifier);
                    if (point == null) {
                        LOGGER.info("GET POINTS :: OPC UA Point not found with identifier : "+identifier+", namespace :"+namespace);
                        continue;
                    }

                    Object valueObj = pointData.get("value");
                    if (valueObj != null) {
                        // The target type comes from the stored point's data type identifier, not
                        // from the JSON, so the same payload value is converted differently
                        // depending on the database row.
                        point.setValue(OpcUtils.convertToSpecificDataType(valueObj, point.getDataTypeIdentifier()));
                    }
                    if (pointData.get("controlId") != null) {
                        point.setControlId(Long.parseLong(pointData.get("controlId").toString()));
                    }

                    setThreshold(pointData, point);

                    points.add(point);
                }
            }
        }
        return points;
    }

    /**
     * Does nothing unless "thresholdJson" is present and non-null. Once present, it must be an
     * object holding both "threshold" and "operator", or toString on the missing one throws
     * NullPointerException. Example: {"threshold":"12.5","operator":2} sets threshold 12.5 and
     * operator 2.
     */
    private static void setThreshold(JSONObject pointData, CyvalixJavaPoint point) {
        if (pointData.containsKey("thresholdJson") && pointData.get("thresholdJson") != null) {
            JSONObject thresholdJson = (JSONObject) pointData.get("thresholdJson");
            double threshold = Double.parseDouble(thresholdJson.get("threshold").toString());
            int operator = Integer.parseInt(thresholdJson.get("operator").toString());
            point.setOperator(operator);
            point.setThreshold(threshold);
        }
    }

    /**
     * Matches on "instanceNumber" and "instanceType", both converted through SQLiteUtil.getAsInt.
     * Unlike the Modbus and OPC UA parsers, it copies no value or controlId, only an optional
     * threshold.
     */
    public static List<BACnetPoint> getBacnetPointFromJSON(CyvalixJavaController controller, JSONObject object) throws Exception{
        doesPointsExists(object);
        List<BACnetPoint > points =  new ArrayList<>();
        JSONArray pointsArray = (JSONArray)object.get("points");
        for (Object point:pointsArray) {
            JSONObject pointJSON = (JSONObject)point;

            if(containsKeyAndNotNull(pointJSON, "instanceType") && containsKeyAndNotNull(pointJSON, "instanceNumber")){
                Integer instanceNumber = SQLiteUtil.getAsInt(pointJSON.get("instanceNumber"));
                Integer instanceType = SQLiteUtil.getAsInt(pointJSON.get("instanceType"));

                BACnetPoint bacnetPoint = getBACnetPointFromDB(controller,instanceNumber,instanceType);
                if (bacnetPoint == null) {
                    LOGGER.info("GET POINTS :: Bacnet Point not found with instance number : "+instanceNumber+", instance type :"+instanceType);
                    continue;
                }

                setThreshold(pointJSON, bacnetPoint);
                points.add(bacnetPoint);
            }
        }
        return points;
    }

    /**
     * Both identifier and namespace must be equal for a row to match. The first row wins, and a
     * miss is logged and returned as null.
     */
    public static OpcUaPoint getOpcUaPointFromDB(CyvalixJavaController controller,int namespace,String identifier) throws Exception {
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(OpcUaPointTable.UA_POINT_IDENTIFIER,Operator.EQUALS,identifier));
        andConditions.add(new Condition(OpcUaPointTable.NAMESPACE,Operator.EQUALS,namespace));

        List<? extends CyvalixPoint> points = DbUtil.getPoints(controller,andConditions,new ArrayList<>());

        if (!points.isEmpty()){
            return (OpcUaPoint)points.get(0);
        }
        LOGGER.info("GET POINTS :: Point not found in DB, Name space: "+namespace+",Identifier: "+identifier);
        return null;
    }

    /**
     * Looks up a BACnet object by instance number and type together; a miss returns null after
     * logging.
     */
    public static BACnetPoint getBACnetPointFromDB(CyvalixJavaController controller, int instanceNumber, int instanceType) throws Exception {
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(BacNetIpPointTable.INSTANCE_NUMBER,Operator.EQUALS,instanceNumber));
        andConditions.add(new Condition(BacNetIpPointTable.INSTANCE_TYPE,Operator.EQUALS,instanceType));

        List<? extends CyvalixPoint> points = DbUtil.getPoints(controller,andConditions,new ArrayList<>());

        if (!points.isEmpty()){
            return (BACnetPoint) points.get(0);
        }
        LOGGER.info("GET POINTS :: BACnet Point not found in DB, Instance Number: "+instanceNumber+",Instance Type: "+instanceType);
        return null;
    }


    /**
     * All three Modbus keys must match the same row. The miss log omits the register type.
     */
    public static ModbusPoint getModbusPointFromDB(CyvalixJavaController controller, long registerNumber, long modbusDataType, long registerType) throws Exception {
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(ModbusPointTable.REGISTER_NUMBER,Operator.EQUALS,registerNumber));
        andConditions.add(new Condition(ModbusPointTable.MODBUS_DATA_TYPE,Operator.EQUALS,modbusDataType));
        andConditions.add(new Condition(ModbusPointTable.REGISTER_TYPE,Operator.EQUALS,registerType));

        List<? extends CyvalixPoint> points = DbUtil.getPoints(controller,andConditions,new ArrayList<>());

        if (!points.isEmpty()){
            return (ModbusPoint)points.get(0);
        }
        LOGGER.info("GET POINTS :: Modbus Point not found in DB, RegisterNumber: "+registerNumber+", ModbusDataType: "+modbusDataType);
        return null;
    }

    /**
     * Throws when "points" is absent or explicitly null; the message starts with the whole
     * payload's JSON text.
     */
    private static void doesPointsExists(JSONObject object) throws FieldMissingException {
        if (!containsKeyAndNotNull(object,"points")){
            throw new FieldMissingException(object+"Points not found in JSON ");
        }
    }

    /**
     * Only OPC UA has child point fields; every other type throws IllegalArgumentException.
     */
    public static List<CyvalixField> getChildPointFields(CyvalixControllerType type) {
        switch (type){
            case OPC_UA:
                return FieldFactory.getOpcUaPointFields();
            default:
                throw new IllegalArgumentException("Controller of "+type+" not supported yet!");
        }

    }

    /**
     * Same single-type rule as getChildPointFields, returning the OPC UA point module.
     */
    public static CyvalixModule getChildModule(CyvalixControllerType type) {
        switch (type){
            case OPC_UA:
                return ModuleFactory.getOpcUaPointModule();
            default:
                throw new IllegalArgumentException("Controller of "+type+" not supported yet!");
        }
    }
}

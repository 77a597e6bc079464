/*
 * Static helpers on top of SQLiteUtil that build select, insert and update queries with the query
 * builders and turn the returned rows into beans through FieldUtils. Controllers and points live
 * in a common table joined on id to a type-specific table, and Utils picks the table and columns
 * from the CyvalixControllerType. Reads go through executeSelect, which returns one map per row;
 * each map is then converted to the bean class registered for the type in AgentConstants. Some
 * methods log failures and return null, an empty list or nothing, while others let the exception
 * reach the caller. The only shared state is the static logger.
 */
package com.cyvalix.agent.sql;

import com.cyvalix.agent.constants.AgentConstants;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusNetwork;
import com.cyvalix.agent.contexts.modbus.rtu.ModbusRtuController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaPoint;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.fw.store.OfflineData;
import com.cyvalix.agent.protocolutils.bacnet.BacnetNetwork;
import com.cyvalix.agent.protocolutils.modbus.CyvalixSerialPortWrapper;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.sqllite.SelectQueryBuilder;
import com.cyvalix.agent.sqllite.UpdateQueryBuilder;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.tables.BacNetIpPointTable;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.ModbusNetworkTable;
import com.cyvalix.agent.tables.OfflineDataTable;
import com.cyvalix.agent.tables.OpcUaPointTable;
import com.cyvalix.agent.tables.PointTable;
import com.cyvalix.agent.util.FieldUtils;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DbUtil extends SQLiteUtil {

    private static final Logger LOGGER = LogManager.getLogger(DbUtil.class.getName());

    /**
     * Passes an empty condition list, so only the controller-type filter applies.
     */
    public static List<CyvalixJavaController> getControllers(CyvalixControllerType type) throws Exception {

        return getControllers(type, new ArrayList<>());

    }

    /**
     * Reads the common controller table joined to the type's own table, with ControllerTable.ID
     * matched to that table's id field, and keeps rows whose CONTROLLER_TYPE equals type.asInt().
     */
    public static List<CyvalixJavaController> getControllers(CyvalixControllerType type, List<Condition> conditions) throws Exception {

        SelectQueryBuilder builder = new SelectQueryBuilder()
                .table(ControllerTable.getTable())
                .fields(Utils.getControllerColumns(type, true))
                .innerJoin(Utils.getControllerTable(type), ControllerTable.ID, Utils.getControllerTableIdField(type))
                .andWhere(ControllerTable.CONTROLLER_TYPE, Operator.EQUALS, type.asInt());


        // The list must be non-null because isEmpty is called on it; only a non-empty list is
        // added as extra AND conditions.
        if (!conditions.isEmpty()) {
            builder.andWhere(conditions);
        }

        List<Map<String, Object>> records = executeSelect(builder);
        if (!records.isEmpty()) {
            List<CyvalixJavaController> controllers = FieldUtils.getAsBeanListFromMapList(records, AgentConstants.getControllerClass(type));

            // RTU controller rows carry only a network id, so the serial network bean is looked up
            // separately and attached to each controller.
            if (type == CyvalixControllerType.MODBUS_RTU) {
                addRtuNetworks(controllers);
            }
            return controllers;
        }
        // A query with no rows gives a new empty list, never null.
        return new ArrayList<>();
    }

    /**
     * Each element is cast to ModbusRtuController, so a list holding any other controller class
     * throws ClassCastException; it is called only for MODBUS_RTU results.
     */
    private static void addRtuNetworks(List<CyvalixJavaController> rtuControllers) {
        for (CyvalixJavaController controller : rtuControllers) {
            ModbusRtuController rtuController = (ModbusRtuController)controller;
            ModbusNetwork network = getRtuNetworkFromID(rtuController.getNetworkId());
            // When no network row exists for the id, or the lookup fails, the controller's network
            // is left unchanged.
            if (network != null) {
                rtuController.setNetwork(network);
            }
        }
    }

    /**
     * Returns null both when no row has this id and when the query throws; the exception is
     * logged, not rethrown.
     */
    private static ModbusNetwork getRtuNetworkFromID(Long networkId) {
        try {
            SelectQueryBuilder selectQueryBuilder = new SelectQueryBuilder()
                    .table(ModbusNetworkTable.getTable())
                    .fields(ModbusNetworkTable.getAllColumn())
                    .andWhere(ModbusNetworkTable.ID, Operator.EQUALS, networkId);

            List<Map<String, Object>> res = SQLiteUtil.executeSelect(selectQueryBuilder);

            if (res.isEmpty()) {
                return null;
            }
            // If several rows matched, only the first is converted.
            return FieldUtils.getAsBeanFromMap(res.get(0), ModbusNetwork.class);

        } catch (Exception e) {
            LOGGER.error("Exception while getting modbus network" ,e);

            return null;
        }

    }

    /**
     * Passes empty lists for both condition kinds, so every point of the controller is returned.
     */
    public static List<? extends CyvalixPoint> getPoints(CyvalixController controller) throws Exception {

        return getPoints(controller, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Joins PointTable with the point table for the controller's type on the id field and always
     * limits rows to the controller's id. Both condition lists must be non-null.
     */
    public static List<? extends CyvalixPoint> getPoints(CyvalixController controller, List<Condition> andConditions, List<Condition> andOfOrConditions) throws Exception {

        CyvalixControllerType type = controller.getType();
        SelectQueryBuilder builder = new SelectQueryBuilder()
                .table(PointTable.getTable())
                .fields(Utils.getPointColumns(type, true))
                .innerJoin(Utils.getPointTable(type), PointTable.ID, Utils.getPointTableIdField(type))
                .andWhere(PointTable.CONTROLLER_ID, Operator.EQUALS, controller.getId())
        ;

        // The caller's conditions are added on top of the controller-id filter, never in place of
        // it.
        addConditions(andConditions, andOfOrConditions, builder);

        List<Map<String,Object>> pointList =  executeSelect(builder);

        if (!pointList.isEmpty()) {
            // The bean class comes from the controller's type, so callers can cast the elements to
            // that type's point class.
            Class<? extends CyvalixPoint> pointClass = AgentConstants.getPointClass(type);
            return FieldUtils.getAsBeanListFromMapList(pointList, pointClass);
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Each list is applied only when it is non-empty. The andOfOrConditions go through the
     * builder's andOfOrConditions call, the plain ones through andWhere.
     */
    private static void addConditions(List<Condition> andConditions, List<Condition> andOfOrConditions, SelectQueryBuilder builder) {

        if (!andOfOrConditions.isEmpty()){
            builder.andOfOrConditions(andOfOrConditions);
        }
        if (!andConditions.isEmpty()) {
            builder.andWhere(andConditions);
        }
    }


    /**
     * Writes one network row from the wrapper's name, COM port, baud rate, parity, stop bits and
     * data bits. The long returned by insert is passed back unchanged.
     */
    public static long insertCyvalixSerialNetwork(CyvalixSerialPortWrapper wrapper) {

        Map<CyvalixColumn, Object> toInsert = new HashMap<>();
        toInsert.put(ModbusNetworkTable.NAME, wrapper.getName());
        toInsert.put(ModbusNetworkTable.COM_PORT, wrapper.getComPort());
        toInsert.put(ModbusNetworkTable.BAUD_RATE, wrapper.getBaudRate());
        toInsert.put(ModbusNetworkTable.PARITY, wrapper.getParity());
        toInsert.put(ModbusNetworkTable.STOP_BITS, wrapper.getStopBits());
        toInsert.put(ModbusNetworkTable.DATA_BITS, wrapper.getDataBits());

        InsertQueryBuilder builder = new InsertQueryBuilder()
                .table(ModbusNetworkTable.getTable())
                .insertValues(toInsert)
        ;

        return builder.insert();

    }

    /**
     * Finds a stored serial network by COM port. A wrapper is built only when exactly one row
     * matches; zero or several matching rows give null.
     */
    public static CyvalixSerialPortWrapper getSerialPortWrapper(String comPort) {
        try {
            SelectQueryBuilder builder = new SelectQueryBuilder()
                    .table(ModbusNetworkTable.getTable())
                    .fields(ModbusNetworkTable.getAllColumn())
                    .andWhere(ModbusNetworkTable.COM_PORT, Operator.EQUALS, comPort)
            ;

            List<Map<String, Object>> rows = executeSelect(builder);
            if (rows.size() != 1) {
                return null;

            }
            Map<String, Object> row = rows.get(0);
            ModbusNetwork network = FieldUtils.getAsBeanFromMap(row, ModbusNetwork.class);

            return new CyvalixSerialPortWrapper(network);

        } catch (Exception e) {
            // Any failure, including bean conversion, is logged at info level and turned into a
            // null result.
            LOGGER.info("Exception occurred ", e);
            return null;
        }
    }


    /**
     * Clears IN_USE on every point of the controller without deleting any rows, and returns the
     * executeUpdate result.
     */
    public static long resetController(CyvalixController controller) throws Exception {

        Map<CyvalixColumn,Object>toUpdate=new HashMap<>();

        toUpdate.put(PointTable.IN_USE, false);
        UpdateQueryBuilder builder = new UpdateQueryBuilder()
                .table(PointTable.getTable())
                .fields(toUpdate)
                .andWhere(PointTable.CONTROLLER_ID,Operator.EQUALS, controller.getId());

        return SQLiteUtil.executeUpdate(builder);
    }


    /**
     * Runs one update per point because each point writes its own threshold and operator, which a
     * single update over all ids could not do.
     */
    public static void subscribePoints(List<CyvalixJavaPoint> points) {

        for (CyvalixPoint point: points) {

            List<Long> ids = new ArrayList<>();
            ids.add(point.getId());

            alterPointsSubscription(ids, true, point);
        }
    }


    /**
     * Subscribing sets SUBSCRIBED and copies the point's threshold and operator. Unsubscribing
     * clears SUBSCRIBED and PRESENT_VALUE and leaves threshold and operator as they were.
     */
    private static void alterPointsSubscription(List<Long> ids, boolean toSubscribe, CyvalixPoint point) {

        Map<CyvalixColumn, Object> toUpdate = new HashMap<>();
        toUpdate.put(PointTable.SUBSCRIBED, toSubscribe);


        // The point argument is read only in the subscribe branch, which lets unSubscribePoints
        // pass null.
        if (!toSubscribe) {
            toUpdate.put(PointTable.PRESENT_VALUE, null);
        }
        else {
           toUpdate.put(PointTable.THRESHOLD, point.getThreshold());
            toUpdate.put(PointTable.OPERATOR, point.getOperator());
        }

        UpdateQueryBuilder builder = new UpdateQueryBuilder()
                .table(PointTable.getTable())
                .fields(toUpdate)
                .whereIn(PointTable.ID, ids)
        ;
        try {

            // A negative count from update is treated as a failure. Neither that nor an exception
            // is passed back to the caller; both are only logged.
            if (builder.update() < 0) {
                LOGGER.info("Failed while updating points subscription");
            }
        } catch (Exception e) {

            LOGGER.error(e.getMessage());

        }


    }


    /**
     * Collects every id so that all points are unsubscribed with a single whereIn update.
     */
    public static void unSubscribePoints(List<CyvalixPoint> points) {

        List<Long> ids = new ArrayList<>();
        for (CyvalixPoint point: points) {
            ids.add(point.getId());
        }

        alterPointsSubscription(ids, false, null);
    }


    /**
     * Returns each interval used by in-use points once; for example, in-use points with intervals
     * 60, 60 and 300 give 60 and 300.
     */
    public static List<Integer> getDistinctPointIntervals() throws Exception {


        Set<CyvalixColumn> fields = new HashSet<>();
        fields.add(PointTable.INTERVAL);

        return new SelectQueryBuilder()
                .table(PointTable.getTable())
                .fields(fields)
                .andWhere(PointTable.IN_USE, Operator.EQUALS, 1)
                .getDistinctOf(PointTable.INTERVAL);
    }


    /**
     * Returns each controller type present in the controller table once, as the integers produced
     * by asInt.
     */
    public static List<Integer> getDistinctOfExistingControllersType() throws Exception {

        Set<CyvalixColumn> fields = new HashSet<>();
        fields.add(ControllerTable.CONTROLLER_TYPE);

        return new SelectQueryBuilder()
                .table(ControllerTable.getTable())
                .fields(fields)
                .getDistinctOf(ControllerTable.CONTROLLER_TYPE);

    }


    /**
     * Collects the ids of controllers whose IS_RESPONDING is anything other than 1. An empty
     * result gives an empty set.
     */
    public static Set<Long> getUnresponsiveControllerIds() throws Exception {

        Set<Long> unresponsiveControllerIds = new HashSet<>();
        Set<CyvalixColumn> columns = new HashSet<>();
        columns.add(ControllerTable.ID);

        SelectQueryBuilder builder = new SelectQueryBuilder()
                .table(ControllerTable.getTable())
                .fields(columns)
                .andWhere(ControllerTable.IS_RESPONDING,Operator.NOT_EQUALS, 1);

        List<Map<String, Object>> res = executeSelect(builder);

        for (Map<String, Object> row : res) {
            // The id is read by its column name and parsed from its string form, so any numeric
            // type the driver returns becomes a Long. A null id would throw NullPointerException.
            unresponsiveControllerIds.add(Long.parseLong(row.get(ControllerTable.ID.getColumn()).toString()));
        }

        return unresponsiveControllerIds;
    }


    /**
     * Sets IS_RESPONDING to 1 on every controller with an id above zero; that condition gives the
     * update a where clause that covers all positive ids.
     */
    public static void makeAllControllersResponsive() throws Exception {

        Map<CyvalixColumn, Object> toUpdate = new HashMap<>();

        toUpdate.put(ControllerTable.IS_RESPONDING, 1);

        UpdateQueryBuilder updateQueryBuilder = new UpdateQueryBuilder()
                .table(ControllerTable.getTable())
                .fields(toUpdate)
                .andWhere(ControllerTable.ID, Operator.GREATER_THAN, 0);

        executeUpdate(updateQueryBuilder);
    }


    /**
     * Sets IS_RESPONDING to 0 for the given ids; the set is copied into a list because whereIn
     * takes a List.
     */
    public static void updateUnresponsiveControllers(Set<Long> unresponsiveControllersInCurrentInterval) throws Exception {

        Map<CyvalixColumn, Object> toUpdate = new HashMap<>();
        List<Long> idList = new ArrayList<>(unresponsiveControllersInCurrentInterval);

        toUpdate.put(ControllerTable.IS_RESPONDING, 0);

        UpdateQueryBuilder updateQueryBuilder = new UpdateQueryBuilder()
                .table(ControllerTable.getTable())
                .whereIn(ControllerTable.ID, idList)
                .fields(toUpdate);

        executeUpdate(updateQueryBuilder);
    }


    /**
     * Reads BACnet IP controllers joined to their own table. The broadcast, port, interface
     * address and subnet columns are passed to setDistinctFields, and each result row becomes a
     * BacnetNetwork.
     */
    public static List<BacnetNetwork> getDistinctBacnetNetworkAddress() throws Exception {

        Set<CyvalixColumn> fields = new HashSet<>();
        fields.add(BacNetIpControllerTable.BROADCAST);
        fields.add(BacNetIpControllerTable.PORT);
        fields.add(BacNetIpControllerTable.INTERFACE_ADDRESS);
        fields.add(BacNetIpControllerTable.SUBNET);

        SelectQueryBuilder builder = new SelectQueryBuilder()
                .table(ControllerTable.getTable())
                .fields(Collections.singleton(ControllerTable.ID))
                .innerJoin(BacNetIpControllerTable.getTable(), ControllerTable.ID, BacNetIpControllerTable.ID)
                .andWhere(ControllerTable.CONTROLLER_TYPE, Operator.EQUALS, CyvalixControllerType.BACNET_IP.asInt())
                .setDistinctFields(fields);

        List<Map<String, Object>> records = SQLiteUtil.executeSelect(builder);
        if (!records.isEmpty()) {
            return FieldUtils.getAsBeanListFromMapList(records, BacnetNetwork.class);
        }
        return new ArrayList<>();
    }

    // Returns true when no matching controller row is found
    public static boolean isControllerMissing(CyvalixJavaController controller) throws Exception {

        CyvalixControllerType type = controller.getType();

        SelectQueryBuilder builder = new SelectQueryBuilder()
                .table(Utils.getControllerTable(type))
                .fields(Utils.getControllerColumns(type, false))
                .andWhere(controller.getConditions());

        List<Map<String, Object>> result = SQLiteUtil.executeSelect(builder);

        return result.isEmpty();
    }

    // Returns true when no matching point row is found for the point's controller
    public static boolean isPointMissing(CyvalixControllerType type, CyvalixJavaPoint point) throws Exception {
        try {
            SelectQueryBuilder builder = new SelectQueryBuilder()
                    .table(Utils.getPointTable(type))
                    .fields(Utils.getPointColumns(type, false))
                    .andWhere(Utils.getPointTableControllerIdField(type), Operator.EQUALS, point.getControllerId())
                    .andWhere(point.getConditions());
            List<Map<String, Object>> result = SQLiteUtil.executeSelect(builder);

            return result.isEmpty();
        } catch (Exception ex) {
            throw new Exception("Error checking point existence: " + ex.getMessage(), ex);
        }
    }

    /**
     * Adds SUBSCRIBED = 1 to the point query, then casts each element so the wildcard list becomes
     * a List<CyvalixPoint>.
     */
    public static List<CyvalixPoint> getSubscribedPoints(CyvalixJavaController controller) throws Exception {

        List<Condition> andConditions = new ArrayList<>();
        andConditions.add( new Condition(PointTable.SUBSCRIBED, Operator.EQUALS, 1));

        return getPoints(controller,andConditions,new ArrayList<>()).stream().map(point -> (CyvalixPoint)point).collect(Collectors.toList());
    }

    /**
     * Writes only PRESENT_VALUE for the single point id. Failures are logged at info level and
     * swallowed, so the caller cannot tell whether the value was stored.
     */
    public static void updatePresentValue(CyvalixJavaPoint point) {
        Map<CyvalixColumn, Object> map = new HashMap<>();
        List<Long> pointIds = new ArrayList<>(Collections.singleton(point.getId()));

        map.put(PointTable.PRESENT_VALUE, point.getPresentValue());
        try {
            var builder = new UpdateQueryBuilder().table(PointTable.getTable())
                    .whereIn(PointTable.ID, pointIds)
                    .fields(map);
            builder.update();
        } catch (Exception e) {
            LOGGER.info("Exception occurred while updating present value", e);
        }
    }

    /**
     * Sets IN_USE to true and stores the interval on the points of the given controllers. An empty
     * pointIds list adds no id filter, so every point of those controllers is updated; otherwise a
     * second whereIn on point ids is added.
     */
    public static void configureAllPoints(List<Long> controllerIds, int interval, List<Long> pointIds) throws Exception {
        Map<CyvalixColumn, Object> toUpdate = new HashMap<>();
        toUpdate.put(PointTable.IN_USE, true);
        toUpdate.put(PointTable.INTERVAL, interval);

        UpdateQueryBuilder builder = new UpdateQueryBuilder()
                .table(PointTable.getTable())
                .fields(toUpdate)
                .whereIn(PointTable.CONTROLLER_ID, controllerIds);

        if(!pointIds.isEmpty()) {
            builder.whereIn(PointTable.ID, pointIds);
        }

        builder.update();
    }

    /**
     * Both id lists are joined with commas into one string for the IN operator; for example,
     * controller ids 3 and 7 become "3,7". On any failure it logs the error and returns an empty
     * list.
     */
    public static List<Long> getBacnetPointIds(List<Long> controllerIds, List<Long> instanceTypes) {
        List<Long> pointIds = new ArrayList<>();
        try {
            Set<CyvalixColumn> columns = Collections.singleton(BacNetIpPointTable.ID);
            SelectQueryBuilder builder = new SelectQueryBuilder()
                    .table(BacNetIpPointTable.getTable())
                    .fields(columns)
                    .andWhere(BacNetIpPointTable.INSTANCE_TYPE, Operator.IN, StringUtils.join(instanceTypes,","))
                    .andWhere(BacNetIpPointTable.CONTROLLER_ID, Operator.IN, StringUtils.join(controllerIds,","));

            List<Map<String, Object>> result = SQLiteUtil.executeSelect(builder);
            // Each row's value is read under the literal key "id" and converted with getLongValue.
            pointIds = result.stream().map(point -> SQLiteUtil.getLongValue(point.get("id"))).collect(Collectors.toList());

        } catch (Exception e) {
            LOGGER.error("Exception while fetching controller ids", e);
        }
        return pointIds;
    }

    /**
     * Finds the controller's OPC UA point by identifier and namespace together. If several rows
     * match, the first is returned; if none match, it logs and returns null.
     */
    public static OpcUaPoint getOpcUaPointFromDB(OpcUaController controller, int namespace, String identifier) throws Exception {

        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(OpcUaPointTable.UA_POINT_IDENTIFIER, Operator.EQUALS, identifier));
        andConditions.add(new Condition(OpcUaPointTable.NAMESPACE, Operator.EQUALS, namespace));

        List<? extends  CyvalixPoint> points = getPoints(
                controller,
                andConditions,
                new ArrayList<>()
        );

        if (!points.isEmpty()) {
            return (OpcUaPoint)points.get(0);
        } else {
            LOGGER.info("Point not found in DB, Name space: "+namespace+",Identifier: "+identifier);
            return null;
        }

    }


    /**
     * Reads at most OFFLINE_DATA_SELECT_LIMIT rows with an id above zero, ordered by timestamp. On
     * failure it logs and returns an empty list.
     */
    public static List<OfflineData> getOfflineData() {

        List<OfflineData> top100rows = new ArrayList<>();
        try {

            HashSet<CyvalixColumn> columns = new HashSet<>();
            columns.add(OfflineDataTable.ID);
            columns.add(OfflineDataTable.TIMESTAMP);
            columns.add(OfflineDataTable.DATA);

            SelectQueryBuilder builder = new SelectQueryBuilder()
                    .table(OfflineDataTable.getTable())
                    .fields(columns)
                    .orderBy(OfflineDataTable.TIMESTAMP)
                    .limit(AgentConstants.OFFLINE_DATA_SELECT_LIMIT)
                    .andWhere(OfflineDataTable.ID, Operator.GREATER_THAN, 0);

            List<Map<String, Object>> result = executeSelect(builder);

            if (result.isEmpty()) {
                return top100rows;
            }
            return FieldUtils.getAsBeanListFromMapList(result, OfflineData.class);
        } catch (Exception ex) {
            LOGGER.error("Exception while getting offline data", ex);
        }
        return top100rows;
    }

    /**
     * Uses the object's "timestamp" value when that key exists, and otherwise the current time in
     * milliseconds. A value that does not parse as a long throws NumberFormatException to the
     * caller.
     */
    public static long addOfflineData(JSONObject jsonObject) {
        long timestamp;
        if (jsonObject.containsKey("timestamp")) {
            timestamp = Long.parseLong(jsonObject.get("timestamp").toString());
        } else {
            timestamp = System.currentTimeMillis();
        }
        var record = new JSONObject();
        record.put(OfflineDataTable.TIMESTAMP, timestamp);
        // The whole JSON object is stored as text, including its timestamp key when present,
        // together with a fixed DELETED_TIME value.
        record.put(OfflineDataTable.DATA, jsonObject.toString());
        record.put(OfflineDataTable.DELETED_TIME, 10000000);
        InsertQueryBuilder builder = new InsertQueryBuilder().table(OfflineDataTable.getTable()).insertValues(record);

        return builder.insert();
    }

    /**
     * Counts offline rows with an id above zero.
     */
    public static long getOfflineDataCount() throws Exception {
        return new SelectQueryBuilder().table(OfflineDataTable.getTable())
                .andWhere(OfflineDataTable.ID, Operator.GREATER_THAN, 0)
                .getCountOf(OfflineDataTable.ID);

    }

    /**
     * Inserts all points in one bulk insert into the child module for the type, using that type's
     * field list. Each point is first converted to a map, and any SQLException reaches the caller.
     */
    public static void bulkAddPoint(List<? extends CyvalixJavaPoint> points, CyvalixControllerType type) throws SQLException {
        var queryBuilder = new InsertQueryBuilder()
                .module(PointsUtils.getChildModule(type))
                .cyvalixFields(PointsUtils.getChildPointFields(type))
                .addRecords(FieldUtils.getAsMapList(points));

        queryBuilder.bulkInsert();
    }
}

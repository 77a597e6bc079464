package com.cyvalix.agent.sqllite;

import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.tables.BacNetIpPointTable;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.ModbusNetworkTable;
import com.cyvalix.agent.tables.ModbusPointTable;
import com.cyvalix.agent.tables.ModbusRtuControllerTable;
import com.cyvalix.agent.tables.ModbusTcpControllerTable;
import com.cyvalix.agent.tables.OfflineDataTable;
import com.cyvalix.agent.tables.OpcUaControllerTable;
import com.cyvalix.agent.tables.OpcUaPointTable;
import com.cyvalix.agent.tables.OpcXmlDaControllerTable;
import com.cyvalix.agent.tables.OpcXmlDaPointTable;
import com.cyvalix.agent.tables.PointTable;
import com.cyvalix.agent.tables.PropertiesTable;
import com.cyvalix.agent.tables.RDMControllerTable;
import com.cyvalix.agent.tables.RDMPointTable;
import com.cyvalix.agent.tables.SystemControllerTable;
import com.cyvalix.agent.tables.SystemPointTable;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;
import com.cyvalix.agent.utilities.CyvalixLock;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keeps one shared SQLite connection for the whole process, with every access serialised through a
 * single lock. Each public operation takes the lock by fetching a connection and releases it in a
 * finally block.
 */
public class SQLiteUtil {

    public static final String COMMA = " , ";
    private static String dbName = "cyvalix.db";
    private static final String SQL_LITE_PREFIX = "jdbc:sqlite:";
    private static Connection CONNECTION;
    private static final Logger LOGGER =LogManager.getLogger(SQLiteUtil.class.getName());;
    private static final CyvalixLock lock=new CyvalixLock();

    /**
     * A failed connect leaves CONNECTION null and skips table creation. Initialisation errors are
     * logged rather than thrown, so start-up continues without tables. A connection made before is
     * closed and replaced under the lock.
     */
    public static void onStart(){
        lock.lock();
        try {
            if (CONNECTION != null) {
                CONNECTION.close();
            }
        } catch (SQLException e) {
            LOGGER.info("Exception occurred ", e);
        }
        CONNECTION=createConnection();
        lock.unlock();
        if(CONNECTION != null){
            try {
                initialize();
            } catch (Exception e) {
                LOGGER.info("Exception occurred while initializing sqlite tables ");
            }
        }
    }

    /**
     * Changing the name reconnects at once and reruns table creation against the new file.
     */
    public static void setDbName(String dbName) {
        SQLiteUtil.dbName = dbName;
        onStart();
    }

    /**
     * Takes the lock even when both connections are null, so every caller must pair this with
     * unlockCONNECTION. The primary connection wins, and the secondary one is used only when there
     * is no primary.
     */
    public static Connection lockAndGetCONNECTION(){
        lock.lock();
        if(CONNECTION==null){
            return SECONDARY_CONNECTION;
        }
        return CONNECTION;
    }

    public static void unlockCONNECTION(){
        lock.unlock();
    }

    private static Connection SECONDARY_CONNECTION ;


    /**
     * A secondary connection is allowed only when no properties file exists, because the primary
     * connection is then never created. This keeps at most one of the two in normal use.
     */
    private static void setSecondaryConnection(Connection secondaryConnection) throws Exception {
        if(!CyvalixProperties.exists()) {
            SECONDARY_CONNECTION = secondaryConnection;
        } else {
            throw new Exception(" cant have a secondary connection with facilioproperties present");
        }
    }

    /**
     * This method executes queries for creating the needed tables
     * @throws Exception - caller can decide based on exception
     */
    private static void initialize() throws Exception {
        if(CONNECTION == null && SECONDARY_CONNECTION == null){
            throw new Exception( "No database connection available.");
        }
        populateTableQuery();
    }

    /**
     * Tables are created in this fixed order, so a table that others refer to should keep its
     * place before them. Foreign keys are switched on last.
     */
    private static void populateTableQuery() throws SQLException {
        LOGGER.info("Creating tables");
        executeCreate(ControllerTable.createTable());
        executeCreate(PointTable.createTable());
        executeCreate(BacNetIpControllerTable.createTable());
        executeCreate(BacNetIpPointTable.createTable());
        executeCreate(OfflineDataTable.createTable());
        executeCreate(ModbusNetworkTable.createTable());
        executeCreate(ModbusTcpControllerTable.createTable());
        executeCreate(ModbusRtuControllerTable.createTable());
        executeCreate(ModbusPointTable.createTable());
        executeCreate(OpcXmlDaControllerTable.createTable());
        executeCreate(OpcXmlDaPointTable.createTable());
        executeCreate(OpcUaControllerTable.createTable());
        executeCreate(OpcUaPointTable.createTable());
        executeCreate(RDMControllerTable.createTable());
        executeCreate(RDMPointTable.createTable());
        executeCreate(SystemControllerTable.createTable());
        executeCreate(SystemPointTable.createTable());
        executeCreate(PropertiesTable.createTable());
        enableForeignKey();
    }

    private static PreparedStatement prepareStatement(Connection conn , String sql )
    throws SQLException{
        return conn.prepareStatement(sql);
    }

    private static void executeCreate(String query) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            LOGGER.debug(" Query -> " +query);
            Connection connection = lockAndGetCONNECTION();
            pstmt = prepareStatement(connection, query);
            pstmt.execute();
        }catch (SQLException e) {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e1) {
                LOGGER.info("Exception occurred ", e1);
            }
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                LOGGER.info("Exception occurred ", e);
            }
            unlockCONNECTION();
        }
    }

    /**
     * Returns the number of rows removed, which is 0 when the id is absent.
     */
    public static long deleteOfflineData(long id)
    throws SQLException{
        String query = "DELETE FROM OfflineData WHERE  ID = ?";
        long count = -1;
        try{
            try (PreparedStatement pstmt = prepareStatement(lockAndGetCONNECTION(),query)){
                pstmt.setLong(1,id);
                count = pstmt.executeUpdate();
            }
        }
        finally{
            unlockCONNECTION();
        }
        return count;
    }

    /**
     * Builds one placeholder per id and then drops the trailing comma. For three ids the clause is
     * "ID IN (? ,? ,? )", and the ids are bound at positions 1 to 3 in list order.
     */
    public static long deleteOfflineData(List<Long> idList)
    throws Exception{
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM OfflineData WHERE  ID IN (");
        for(Long id : idList)
        {
            deleteQuery.append("? ").append(",");
        }
        deleteQuery.deleteCharAt(deleteQuery.length()-1);
        deleteQuery.append(")");
        int count;
        try {
            try(PreparedStatement pstmt = prepareStatement(lockAndGetCONNECTION(), deleteQuery.toString())){
                int i =1;
                for (Long id : idList){
                    pstmt.setLong(i,id);
                    i++;
                }
                count = pstmt.executeUpdate();
            }
        }
        finally{
            unlockCONNECTION();
        }
        return count;
    }

    /**
     * Returns null when the properties file is absent or connecting fails. The database file sits
     * under the Cyvalix home directory.
     */
    public static Connection createConnection(){
        Connection connection = null;
        try {
            if(CyvalixProperties.exists()){
                String db = CyvalixProperties.getCyvalixHome() + dbName;
                // check db file exist, else create
                File dbFile = new File(db);
                connection = connectFile(dbFile);
            }else{
                LOGGER.info(" properties file absent");
            }
        } catch (Exception e) {
            LOGGER.info("Exception occurred ",e);

        }
        return connection;
    }

    /**
     * Creates an empty file when none exists. The SQLite driver class is loaded before connecting
     * so that DriverManager can resolve the jdbc:sqlite URL.
     */
    private static  Connection connectFile(File dbFile) throws Exception {
        if (!dbFile.exists()) {
            if (!dbFile.createNewFile()) {
                throw new Exception( "Database file missing and can't be created");
            }
            LOGGER.info("Cyvalix database created");
        }else{
            LOGGER.info("Database file exists");
        }
        // create a database connection
        LOGGER.info("Connect url " + SQL_LITE_PREFIX + dbFile.getPath());
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection(SQL_LITE_PREFIX + dbFile.getPath());
    }

    /**
     * Opens the given file as the secondary connection and creates the tables in it. This throws
     * if a properties file exists.
     */
    public static void createAlternateConnection(File dbFile)  throws Exception{
        LOGGER.info(" making secondary connection " );
        Connection connection = connectFile(dbFile);
        setSecondaryConnection(connection);
        initialize();
    }

    /**
     * Inserts the controller row, then passes its generated id to the child row, all in one
     * transaction. Commit runs only when the child insert reports a key greater than 0. Turning
     * auto-commit back on afterwards commits any pending work under JDBC rules.
     */
    public static long addController(CyvalixJavaController controller)
    throws Exception
    {
        long id = -1;
        try {
            Connection CONNECTION1 = lockAndGetCONNECTION();
            try {
                changeAutoCommit(CONNECTION1, false);
                // Each executeInsert takes and releases the lock on its own, nested inside the
                // lock held here.
                id = executeInsert(Objects.requireNonNull(controller.getControllerInsertBuilder()));
                controller.setId(id);
                long rowInserted = executeInsert(Objects.requireNonNull(controller.getChildInsertBuilder()));
                if (rowInserted > 0) {
                    CONNECTION1.commit();
                }

            } catch (Exception e) {
                // Any failure rolls back both inserts and restores auto-commit before rethrowing,
                // so no half-written controller is kept.
                rollback(CONNECTION1);
                try {
                    changeAutoCommit(CONNECTION1, true);
                } catch (SQLException e1) {
                    LOGGER.info("Exception occurred ", e1);
                }
                throw e;
            }

            try {
                changeAutoCommit(CONNECTION1, true);
            } catch (SQLException e) {
                LOGGER.info("Exception occurred ", e);
            }

        }finally {
            unlockCONNECTION();
        }

        return id;
    }
    public static void changeAutoCommit(Connection CONNECTION,boolean b) throws SQLException {
        CONNECTION.setAutoCommit(b);
    }


    public static void rollback(Connection CONNECTION) {
        try {
            CONNECTION.rollback();
        } catch(SQLException ex) {
            LOGGER.info("Exception occurred", ex);
        }
    }


    /**
     * Returns a comma-joined list of the names of points whose insert gave an id below 1. It
     * returns an empty string when every point succeeded. Each point is committed on its own, so
     * earlier points stay when a later one fails.
     */
    public static String addPoints(List<CyvalixJavaPoint> points)
    throws Exception {
        List<String> names = new ArrayList<>();
        for (CyvalixJavaPoint point : points) {
            if(addPoint(point)<1){
                names.add(point.getName());
                LOGGER.info("failed insert for " + point.toJSON());
            }
        }
        return String.join(",", names);
    }

    /**
     * Same two-step insert as addController, but this one always commits and restores the caller's
     * earlier auto-commit setting instead of forcing it to true. Returns the child row's generated
     * key, or -1 if nothing was set.
     */
    public static long addPoint(CyvalixJavaPoint point)
    throws Exception {
        long id = -1;
        try {
            Connection CONNECTION1 = lockAndGetCONNECTION();
            boolean oldAutoCommit = true;
            try {
                oldAutoCommit = CONNECTION1.getAutoCommit();
                changeAutoCommit(CONNECTION1, false);
                long pointId = executeInsert(point.getPointInsertQueryBuilder());
                point.setId(pointId);
                id = executeInsert(point.getChildPointInsertBuilder());
                CONNECTION1.commit();
            } catch (Exception e) {
                rollback(CONNECTION1);
                try {
                    changeAutoCommit(CONNECTION1, oldAutoCommit);
                } catch (SQLException e1) {
                    LOGGER.info("Exception Occurred ", e1);
                }
                throw e;
            }
            try {
                changeAutoCommit(CONNECTION1, oldAutoCommit);
            } catch (SQLException e) {
                e.printStackTrace();
                LOGGER.info("Exception Occurred ", e);
            }
        }finally {
            unlockCONNECTION();
        }
        return id;
    }

    /**
     * Values are bound in array order starting at JDBC index 1. The generated key is read as an
     * int, so keys above the int range do not come through intact. The lock taken inside
     * getPreparedStatement is released in the finally block.
     */
    public static long executeInsert(InsertQueryBuilder builder) throws Exception {
        long id = -1;
        ResultSet resultSet = null;
        try {
            try(PreparedStatement pstmt = getPreparedStatement(builder)){
                Object[] values = builder.getValuesCopy();
                for (int i = 0; i < values.length; ++i)
                {
                    Object value = values[i];
                    pstmt.setObject(i+1, value);
                }
                pstmt.setQueryTimeout(10);  // set timeout to 10 sec.
                pstmt.executeUpdate();
                resultSet = pstmt.getGeneratedKeys();
                id = resultSet.getInt(1);
            }
        }catch(Exception e) {
            LOGGER.info("exception while executing : " + builder.generateQuery());
            throw e;
        }finally {
            if(resultSet != null) {
                resultSet.close();
            }
            unlockCONNECTION();
        }
        return id;
    }

    /**
     * Returns the affected row count. Values bind in the builder's order.
     */
    public static long executeUpdate(UpdateQueryBuilder builder) throws Exception {
        long count;
        try{
            try(PreparedStatement pstmt = getPreparedStatement(builder)){
                for (int i = 0; i < builder.getValues().size(); ++i)
                {
                    pstmt.setObject(i + 1, builder.getValues().get(i));
                }
                pstmt.setQueryTimeout(10);  // set timeout to 10 sec.
                count= pstmt.executeUpdate();
            }
        }finally {
            unlockCONNECTION();
        }
        return count;
    }

    /**
     * SQL errors are logged and swallowed, so a failed delete returns 0, the same as a delete that
     * matched nothing.
     */
    public static long executeDelete(DeleteQueryBuilder builder) throws Exception {
        long count = 0;
        try {
            try (PreparedStatement pstmt = getPreparedStatement(builder)) {
                for (int i = 0; i < builder.getValues().size(); ++i) {
                    pstmt.setObject(i + 1, builder.getValues().get(i));
                }
                pstmt.setQueryTimeout(10);  // set timeout to 10 sec.
                count = pstmt.executeUpdate();
            }
        }
        catch(SQLException sqlException){
            LOGGER.error("Error executing DELETE query",sqlException);
        }
        finally {
            unlockCONNECTION();
        }
        return count;

    }

    private static void enableForeignKey() {
        String s = "PRAGMA foreign_keys = ON;";
        try {
            {
                try (PreparedStatement pstmt = prepareStatement(lockAndGetCONNECTION(),s)) {
                    pstmt.setQueryTimeout(10);
                    pstmt.executeUpdate();
                }
            }
        }
        catch(SQLException sqlException){
            LOGGER.error("Error executing PRAGMA foreign_keys = ON query",sqlException);
        }
        finally {
            unlockCONNECTION();
        }
    }

    /**
     * Each row becomes a map keyed by column name. If two columns share a name, the later one
     * overwrites the earlier.
     */
    public static List<Map<String, Object>> executeSelect(SelectQueryBuilder builder) throws Exception {
        ResultSet resultSet = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        try{
            try (PreparedStatement pstmt = getPreparedStatement(builder)) {
                for (int i = 0; i < builder.getValues().size(); ++i) {
                    pstmt.setObject(i + 1, builder.getValues().get(i));
                }
                pstmt.setQueryTimeout(10);  // set timeout to 10 sec.
                resultSet = pstmt.executeQuery();
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> rowMap = new HashMap<>();
                    for (int i = 0; i < metaData.getColumnCount(); i++) {
                        //because jdbc column index starts with '1'
                        rowMap.put(metaData.getColumnName(i + 1), resultSet.getObject(i + 1));
                    }
                    resultList.add(rowMap);
                }
            }
        }
        finally {
            if (resultSet != null)
                resultSet.close();
            unlockCONNECTION();
        }
        return resultList;
    }

    /**
     * Marks the points as not in use and keeps their stored interval.
     */
    public static long removeConfiguredPoints(List<CyvalixPoint> cyvalixPoints)
    throws Exception {
        List<Long> ids = getPointIds(cyvalixPoints);
        return configurePoints(ids,false,-1);
    }

    private static List<Long> getPointIds(List<CyvalixPoint> cyvalixPoints) {
        List<Long> ids = new ArrayList<>();
        for(CyvalixPoint point : cyvalixPoints){
            ids.add(point.getId());
        }
        return ids;
    }

    public static long configurePoints(List<CyvalixPoint> points, int interval)
    throws Exception {
        List<Long> ids = getPointIds(points);
        return configurePoints(ids,true,interval);
    }

    /**
     * An interval of -1 means the interval is left unchanged and only the in-use flag is written.
     */
    private static long configurePoints(List<Long> ids, boolean bool, int interval) throws Exception {
        Map<CyvalixColumn,Object> toUpdate = new HashMap<>();
        toUpdate.put(PointTable.IN_USE,bool);
        if (interval != -1){
            toUpdate.put(PointTable.INTERVAL,interval);
        }
        UpdateQueryBuilder builder = new UpdateQueryBuilder().table(PointTable.getTable()).fields(toUpdate).whereIn(PointTable.ID, ids);
        return builder.update();
    }

    /**
     * Acquires the lock. The caller must release it with unlockCONNECTION even if preparing the
     * statement throws.
     */
    public static PreparedStatement getPreparedStatement(QueryBuilder builder) throws SQLException {
        String query = null;
        try {
            query = builder.generateQuery();
        } catch (Exception e) {
            LOGGER.info("Exception while preparing pstmt");
        }
        return prepareStatement(lockAndGetCONNECTION(),query);
    }

    /**
     * Parses the value's string form, so both the number 42 and the string "42" give 42. Null maps
     * to -1, and text that is not a number throws NumberFormatException.
     */
    public static Long getLongValue(Object value) {
        return (value != null)? Long.parseLong(String.valueOf(value)) : -1;
    }

    /**
     * Flags are stored as integers, and any positive value counts as true.
     */
    public static boolean getBooleanFromInt(int val)
    {
        return val > 0;
    }

    /**
     * Null maps to -1. Otherwise it behaves the same way as getLongValue, but for int.
     */
    public static Integer getAsInt(Object value) {
        return (value != null) ? Integer.parseInt(String.valueOf(value)) : -1;
    }

    /**
     * Closes whichever connection is set. Having both or neither set is treated as a
     * misconfiguration: both are closed and then an exception is thrown.
     */
    public static void closeConnection() throws Exception{
        if(CONNECTION != null && SECONDARY_CONNECTION==null){
            CONNECTION.close();
        } else if(SECONDARY_CONNECTION!=null && CONNECTION==null){
            SECONDARY_CONNECTION.close();
        } else if(CONNECTION!=null && SECONDARY_CONNECTION!=null){
            CONNECTION.close();
            SECONDARY_CONNECTION.close();
            throw new Exception(" BAD connection configured --- PRI->" + CONNECTION + " and SEC->"+ SECONDARY_CONNECTION);
        } else {
            throw new Exception(" BAD connection configured --- PRI->" + CONNECTION + " and SEC->"+ SECONDARY_CONNECTION);
        }
    }


}

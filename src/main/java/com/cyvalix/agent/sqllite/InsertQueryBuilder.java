/*
 * Inserts rows into SQLite in two ways. For a single row, insertValues() describes the row,
 * generateQuery() turns it into "INSERT INTO t (cols) VALUES (?, ...)", and insert() runs it
 * through SQLiteUtil.executeInsert. A bulk load walks the module's extend chain base-first and
 * groups the fields by their module's table name. It then runs save() for each module on a fresh
 * builder that shares the same record maps. save() binds each record in batches under the
 * SQLiteUtil connection lock, writes generated keys back into the records as "id", and logs timing
 * through a LoggingEvent carrying extra properties.
 */
package com.cyvalix.agent.sqllite;

import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.modules.CyvalixField;
import com.cyvalix.agent.modules.CyvalixModule;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class InsertQueryBuilder extends QueryBuilder {
    private static final Logger LOGGER = LogManager.getLogger(InsertQueryBuilder.class.getName());
    private StringBuilder query = new StringBuilder();
    private String tableName;
    private String fields;
    private List<CyvalixField> cyvalixFields;
    private CyvalixModule module;
    private boolean isQueryGenerated = false;
    private Object[] values;
    /**
     * The record maps are shared, not copied, with the builders made in insertData, so ids written
     * by one save are visible to the next.
     */
    private List<Map<String, Object>> records = new ArrayList<>();
    private String qMarks;
    private String sql;
    private Connection conn = null;
    /**
     * Number of addBatch calls between executeBatch flushes in save.
     */
    private int recordsPerBatch = 10000;

    private static final String TIME_TAKEN = "timetaken";
    private static final String TIME_TAKEN_IN_MILLIS = "timeInMillis";
    private static final String ROWS_UPDATED = "rowsUpdated";



    public InsertQueryBuilder() {
        query.append("INSERT ").append(" INTO ");
    }

    private Object[] getValues() {
        return this.values;
    }

    /**
     * Returns a shallow clone; before insertValues has run, values is null and this throws
     * NullPointerException.
     */
    public Object[] getValuesCopy() {
        return values.clone();
    }

    public InsertQueryBuilder addRecord(Map<String, Object> value) {
        records.add(value);
        return this;
    }

    public InsertQueryBuilder addRecords(List<Map<String, Object>> values) {
        records.addAll(values);
        return this;
    }

    public InsertQueryBuilder table(CyvalixTable table) {
        tableName = table.getName();
        return this;
    }

    public InsertQueryBuilder tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public InsertQueryBuilder module(CyvalixModule module) {
        this.module = module;
        return this;
    }

    public InsertQueryBuilder cyvalixFields(List<CyvalixField> fields) {
        this.cyvalixFields = fields;
        return this;
    }

    /**
     * @param toInsert column-value map to be inserted
     * @return InsertQueryBuilder
     */
    public InsertQueryBuilder insertValues(Map<CyvalixColumn, Object> toInsert) {
        List<String> fieldsStr = new ArrayList<>();
        // Columns and values both follow the map's own iteration order, so names and bind values
        // stay aligned; for {a=1, b=2}, fields is "a,b", qMarks is " ? , ? " and values is [1, 2].
        for (CyvalixColumn field : toInsert.keySet()) {
            fieldsStr.add(field.getColumn());
        }
        fields = String.join(",", fieldsStr);
        String[] qMark = new String[toInsert.size()];
        Arrays.fill(qMark, " ? ");
        values = toInsert.values().toArray();
        qMarks = String.join(",", qMark);

        return this;
    }

    @Override
    public String generateQuery() throws FieldMissingException {
        try {
            // The text is cached after the first success, so later insertValues calls don't change
            // what is returned.
            if (isQueryGenerated) {
                return query.toString();
            }
            if (!checkUsage(tableName)) {
                // table name must be specified
                throw new FieldMissingException(" TABLE NAME ");
            }
            if (!checkUsage(fields)) {
                // field names must be specified
                throw new FieldMissingException(" Column names and values ", " add them as column-value map using .insert() ");
            }
            query.append(tableName);
            query.append(" (").append(fields).append(") ").append(" VALUES ").append(" (").append(qMarks).append(") ");
            isQueryGenerated = true;
        } catch (Exception e) {
            // The reset restores the "INSERT  INTO " prefix so a failed generation can be retried.
            isQueryGenerated = false;
            query = new StringBuilder();
            query.append("INSERT ").append(" INTO ");
            throw e;
        }
        return query.toString();
    }

    public long insert(){
        try {
            return SQLiteUtil.executeInsert(this);
        } catch (Exception e) {
            // Any failure is logged and reported as -1 rather than thrown.
            LOGGER.info("Exception occurred ", e);
        }
        return -1;
    }


    private List<CyvalixModule> splitModules() {
        List<CyvalixModule> modules = new ArrayList<>();
        CyvalixModule extendModule = module;
        while (extendModule != null) {
            // Adding at index 0 orders the chain base-first: for a module C extending B extending
            // A, the list is [A, B, C], so parents are inserted before children.
            modules.add(0, extendModule);
            extendModule = extendModule.getExtendModule();
        }
        return modules;
    }

    private Map<String, List<CyvalixField>> splitFields() {
        Map<String, List<CyvalixField>> fieldMap = new HashMap<>();
        for (CyvalixField field : this.cyvalixFields) {
            String moduleName = field.getModule().getTableName();
            // Fields are grouped by table name; a module whose table has no fields gets null here,
            // which save rejects in checkForNull.
            List<CyvalixField> moduleFields = fieldMap.computeIfAbsent(moduleName, k -> new ArrayList<>());
            moduleFields.add(field);
        }
        return fieldMap;
    }

    private void insertData(List<CyvalixModule> modules, Map<String, List<CyvalixField>> fieldMap, List<Map<String, Object>> props) throws SQLException {
        for (CyvalixModule module : modules) {
            List<CyvalixField> currentFields = fieldMap.get(module.getTableName());
            InsertQueryBuilder queryBuilder = new InsertQueryBuilder().tableName(module.getTableName()).cyvalixFields(currentFields).addRecords(props);
            queryBuilder.save();
        }
    }

    /**
     * Requires module and cyvalixFields to be set; an empty record list makes each save return
     * without touching the database.
     */
    public void bulkInsert() throws SQLException {
        List<CyvalixModule> modules = splitModules();
        Map<String, List<CyvalixField>> fields = splitFields();
        insertData(modules, fields, this.records);
    }

    private void save() throws SQLException {
        try {
            // Returning here skips the locking and the auto-commit reset below.
            if (records.isEmpty()) {
                return;
            }
            checkForNull();
            sql = constructInsertStatement();
            // Connection is taken under the SQLiteUtil lock; the lock is released in a finally on
            // the success path and on the failure path alike.
            conn = SQLiteUtil.lockAndGetCONNECTION();
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                long queryStartTime = System.currentTimeMillis();
                int count = 0, addedRecords = 0;
                List<Long> ids = new ArrayList<>();
                for (Map<String, Object> value : records) {
                    pstmt.clearParameters();
                    int paramIndex = 1;
                    // This loop iterates the same list and skips the same primary fields as
                    // constructInsertStatement, keeping parameter indexes aligned with the column
                    // list.
                    for (CyvalixField field : this.cyvalixFields) {
                        if (isPrimaryField(field)) {
                            continue;
                        }
                        castOrParseValueAsPerType(pstmt, paramIndex++, field, value.get(field.getName()));
                    }
                    pstmt.addBatch();
                    count++;
                    // With 25000 records, batches run at 10000 and 20000, and the remaining 5000
                    // run after the loop.
                    if (count % recordsPerBatch == 0) {
                        addedRecords = executeBatch(pstmt, ids, addedRecords);
                    }
                }
                // addedRecords counts the generated keys returned, so the final flush runs
                // whenever keys lag the record count.
                if (addedRecords < records.size()) {
                    addedRecords = executeBatch(pstmt, ids, addedRecords);
                }
                long queryTime = System.currentTimeMillis() - queryStartTime;
                logQuery(queryTime, addedRecords);
            }
        } catch (Exception e) {
            // Any failure rolls back, restores auto-commit and releases the lock before
            // rethrowing, so the caller sees the original exception.
            SQLiteUtil.rollback(conn);
            LOGGER.info("Exception occurred ", e);
            try {
                SQLiteUtil.changeAutoCommit(conn,true);
            } catch (SQLException e1) {
                LOGGER.info("Exception occurred ", e1);
            } finally {
                SQLiteUtil.unlockCONNECTION();
            }
            throw e;
        }
        try {
            // Auto-commit is restored to true on success; a failure there is only logged.
            SQLiteUtil.changeAutoCommit(conn,true);
        } catch (SQLException e) {
            LOGGER.info("Exception occurred ", e);
        } finally {
            SQLiteUtil.unlockCONNECTION();
        }
    }

    public void castOrParseValueAsPerType(PreparedStatement pstmt, int paramIndex, CyvalixField field, Object value) throws SQLException {
        CyvalixField.FieldType type = field.getFieldType();
        switch (type) {
            case STRING:
                // Null and empty strings become SQL NULL for STRING, DECIMAL and NUMBER; other
                // STRING values are converted with toString.
                if (value == null || value instanceof String && ((String) value).isEmpty()) {
                    pstmt.setNull(paramIndex, Types.VARCHAR);
                } else {
                    String val = value instanceof String ? (String) value : value.toString();
                    pstmt.setString(paramIndex, val);
                }
                break;
            case DECIMAL:
                if (value == null || value instanceof String && ((String) value).isEmpty()) {
                    pstmt.setNull(paramIndex, Types.DOUBLE);
                } else {
                    double val = Utils.parseDouble(value);
                    // Parsed values equal to -1 or -99 are also stored as NULL.
                    if (val == -1 || val == -99) {
                        pstmt.setNull(paramIndex, Types.DOUBLE);
                    } else {
                        pstmt.setDouble(paramIndex, val);
                    }
                }
                break;
            case NUMBER:
                if (value == null || value instanceof String && ((String) value).isEmpty()) {
                    pstmt.setNull(paramIndex, Types.BIGINT);
                } else {
                    long val = Utils.parseLong(value);
                    if (val == -1 || val == -99) {
                        pstmt.setNull(paramIndex, Types.BIGINT);
                    } else {
                        pstmt.setLong(paramIndex, val);
                    }
                }
                break;
            case ENUM:
                // NULL is bound first and replaced when a value is present; that value must be an
                // Integer, or the cast throws ClassCastException.
                pstmt.setNull(paramIndex, Types.INTEGER);
                if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
                    pstmt.setInt(paramIndex, (Integer) value);
                }
                break;
            case BOOLEAN:
                if (value == null) {
                    pstmt.setNull(paramIndex, Types.BOOLEAN);
                    break;
                }
                // A non-null value that is not a Boolean leaves this parameter unbound.
                if (value instanceof Boolean) {
                    pstmt.setBoolean(paramIndex, (Boolean) value);
                }
                break;
            default:
                // Other types are passed to the driver unconverted.
                pstmt.setObject(paramIndex, value);
        }
    }

        private int executeBatch (PreparedStatement pstmt, List < Long > ids, int addedRecords) throws
    SQLException {
            // Generated keys are assigned to records in order starting at addedRecords, so the nth
            // key returned belongs to the nth record not yet given an id; each record map receives
            // its key under "id".
            pstmt.executeBatch();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    ids.add(id);
                    Map<String, Object> props = records.get(addedRecords++);
                    props.put("id", id);
                }
            } catch (Exception e) {
                // Only the table name is logged here; the exception itself is rethrown.
                LOGGER.info(MessageFormat.format("Error occurred while fetching generated IDs from DB for table : {0}",tableName));
                throw e;
            }

            return addedRecords;
        }
        private void logQuery ( long queryTime, int addedRecords){
            try {
                StringBuilder message = new StringBuilder("Time taken to insert ").append(addedRecords).append(" rows from ").append(tableName).append(" is ").append(queryTime);
                // Batches of 10000 or more rows add a threshold note to the message.
                if (addedRecords >= 10000) {
                    message.append("\nInsert Rows threshold Breached");
                }
                logQueryTime(LOGGER, message.toString(), queryTime, addedRecords);
            } catch (Exception e) {
                // Logging failures are swallowed so they never fail an insert that has already
                // run.
                LOGGER.error("Error occurred while logging insert query. Message : " + e.getMessage());
            }
        }

        public static void logQueryTime (Logger logger, String message,long time, int rows){

            if (logger != null) {
                // The event goes straight to the appenders through callAppenders, so the INFO
                // level check that logger.info would make is skipped; timetaken is whole seconds,
                // so 2500 ms gives "2".
                LoggingEvent event = new LoggingEvent(logger.getName(), logger, Level.INFO, message, null);
                event.setProperty(TIME_TAKEN, String.valueOf(time / 1000));
                event.setProperty(TIME_TAKEN_IN_MILLIS, String.valueOf(time));
                event.setProperty(ROWS_UPDATED, String.valueOf(rows));
                logger.callAppenders(event);
            }
        }

        private void checkForNull () {

            // The IllegalArgumentException thrown here is caught by save, which then rolls back
            // and rethrows it.
            if (tableName == null || tableName.isEmpty()) {
                throw new IllegalArgumentException("Table Name cannot be empty");
            }
            if (cyvalixFields == null || cyvalixFields.size() < 1) {
                throw new IllegalArgumentException("Fields cannot be null or empty");
            }
        }

        public static boolean isPrimaryField (CyvalixField field){
            // Only ID fields whose module is null or has no parent count as primary. They are left
            // out so the database assigns the key. ID fields in an extending module are bound from
            // the record like any other field.
            return (field.getFieldType() == CyvalixField.FieldType.ID) && (field.getModule() == null || field.getModule().getExtendModule() == null);
        }

        private String constructInsertStatement () {
            StringBuilder sql = new StringBuilder("INSERT ");
            // For fields [id (primary), name, age] on table t, this builds "INSERT INTO t (name,
            // age) VALUES (?, ?)".
            sql.append("INTO ").append(this.tableName).append(" (");
            boolean isFirst = true;
            for (CyvalixField field : this.cyvalixFields) {
                if (isPrimaryField(field)) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                } else {
                    sql.append(", ");
                }

                sql.append(field.getName());
            }
            sql.append(") VALUES (");

            isFirst = true;
            for (CyvalixField field : this.cyvalixFields) {
                if (isPrimaryField(field)) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                } else {
                    sql.append(", ");
                }
                sql.append("?");
            }

            sql.append(")");

            return sql.toString();
        }
    }

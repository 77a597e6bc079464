/*
 * Builds a parameterized SQLite SELECT statement from chained calls that each store one clause in
 * a field, then assembles those clauses in a fixed order in generateQuery: column list, FROM,
 * INNER JOIN, WHERE, range, GROUP BY, ORDER BY, LIMIT and OFFSET. Each condition adds its bound
 * value to the values list in the order of its ? placeholders, so the query text and getValues()
 * belong together. A successful generateQuery caches its text, and later builder calls do not
 * change it. getCountOf and getDistinctOf set a select expression on this builder and run it at
 * once through SQLiteUtil.executeSelect.
 */
package com.cyvalix.agent.sqllite;

import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SelectQueryBuilder extends QueryBuilder {

    private static final Logger LOGGER = LogManager.getLogger(SelectQueryBuilder.class.getName());
    /**
     * Starts as "SELECT " and is appended to in place by generateQuery, so a failed build must
     * reset it before another try.
     */
    private StringBuilder query = new StringBuilder();
    private String tableName;
    private String groupBy;
    private String orderByColumn = null ;
    /**
     * Values of zero or below leave LIMIT out, so -1 means no limit; offset follows the same rule.
     * An offset without a limit comes after LIMIT -1, as SQLite takes OFFSET only after a LIMIT.
     */
    private int limit =  -1 ;
    private int offset = -1;
    private final StringBuilder whereCondition =  new StringBuilder();
    private String fields;
    /**
     * Once true, generateQuery returns the stored text without rebuilding, even if clauses were
     * added afterwards.
     */
    private boolean isQueryGenerated = false;
    /**
     * Holds bound values in placeholder order across all WHERE conditions; the range bounds and
     * join columns are written into the text and add nothing here.
     */
    private final List<Object> values = new LinkedList<>();
    private String countFields;
    private String distinctFields;
    private String distinctField;
    private String orderByOrder = " ASC ";
    private String joinTableName ;
    private String on1;
    private String on2;
    private String inBetweenColumn;
    private long inBetween1;
    private long inBetween2;


    public SelectQueryBuilder(){
        query.append("SELECT ");
    }

    public List<Object> getValues() {
        return values;
    }

    public String getQuery() {
        return query.toString();
    }

    public SelectQueryBuilder table(CyvalixTable table){
           if (table != null) {
           tableName  = table.getName();
           }
        return this;
    }


    /**
     * The first condition goes in bare and each later one is prefixed with AND, so conditions from
     * this method, the Condition overloads and andOfOrConditions all chain with AND.
     */
    public SelectQueryBuilder andWhere(CyvalixColumn column, Operator sign, Object value) {
        if(checkUsage(whereCondition.toString())){
           whereCondition.append(" AND ");
        }
            // An IN value such as "a, b\\,c" is expanded into one placeholder per item split at
            // unescaped commas, a single item too. A non-String value for IN fails on the cast.
            if (sign.equals(Operator.IN)) {
                whereCondition.append(column.getTableColumnName()).append(" IN (");
                splitAndAddQuestionMark((String) value, whereCondition);
                whereCondition.append(")");
            } else {
                Objects.requireNonNull(whereCondition).append(" ")
                        .append(column.getTableColumnName())
                        .append(" ")
                        .append(sign.getOperator())
                        .append(" ? ");
                values.add(value);
            }
        return this;
    }

    /**
     * Trims the input, then splits at commas not preceded by a backslash, taking the whitespace
     * around them too; "x , y" gives "?, ?" and binds "x" and "y". The backslash of an escaped
     * comma stays in the bound value.
     */
    private void splitAndAddQuestionMark(String value, StringBuilder builder) {
        String[] parts = value.trim().split("\\s*(?<!\\\\),\\s*");
        for (int i = 0; i < parts.length; i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append("?");
            values.add(parts[i]);
        }
    }

    /**
     * Wraps the conditions in parentheses with OR between them, since OR is written only while
     * count has not reached the list size; two conditions give "( c1 op ? OR c2 op ? )", and the
     * group is AND-joined to earlier conditions.
     */
    public SelectQueryBuilder andOfOrConditions(List<Condition> conditions){
        if(whereCondition != null && checkUsage(whereCondition.toString()))
        {
            whereCondition.append(" AND ");
        }
        assert whereCondition != null;
        whereCondition.append("(");
        int count = 1;
        for(Condition condition : conditions){
            whereCondition.append(" ")
                    .append(condition.getColumn().getTableColumnName())
                    .append(" ")
                    .append(condition.getOperator().getOperator())
                    .append(" ? ");
            if(count++ != conditions.size()){
                whereCondition.append("OR");
            }
            values.add(condition.getValue());
        }
        whereCondition.append(")");

        return this;
    }

    public SelectQueryBuilder andWhere(Condition condition){

       return  andWhere(condition.getColumn() , condition.getOperator() , condition.getValue());
    }

    public SelectQueryBuilder andWhere (List<Condition> conditions){
        for(Condition condition : conditions){
            andWhere(condition);
        }
        return this;
    }

    public SelectQueryBuilder limit(int limit){
        this.limit = limit;
        return this;
    }

    public SelectQueryBuilder orderBy(CyvalixColumn orderByColumn)
    {
        this.orderByColumn  = orderByColumn.getTableColumnName();
        return this;
    }

    /**
     * An empty set makes lastIndexOf return -1, and deleteCharAt(-1) then throws
     * StringIndexOutOfBoundsException.
     */
    public SelectQueryBuilder fields(Set<CyvalixColumn> columns){
        StringBuilder columnBuilder  = new StringBuilder();
        for(CyvalixColumn column : columns){
            columnBuilder.append(column.getTableColumnName()).append(",");
        }
        columnBuilder.deleteCharAt(columnBuilder.lastIndexOf(","));
        fields = columnBuilder.toString();
        return this;
    }

    /**
     * Returns 0 when the first row lacks the alias and throws when no rows come back. Because
     * countFields is set only when not already in use, a prior countsOf call is kept, and the
     * result is 0 if this column's alias is not among those counts.
     */
    public int getCountOf(CyvalixColumn column) throws Exception {
        if(!checkUsage(countFields)) {
            countFields =  new StringBuilder().append(" COUNT (")
                    .append(column.getTableColumnName()).append(")").append(" as ")
                    .append(column.getColumn()).toString();
        }
        List <Map<String, Object>> results = SQLiteUtil.executeSelect(this);
        if(results.size() > 0){
            return results.get(0).containsKey(column.getColumn()) ?  (int) results.get(0).get(column.getColumn()) : 0 ;
        }else{
            throw new Exception(" No rows selected ");
        }

    }

    public SelectQueryBuilder setDistinctFields(Set<CyvalixColumn> fields){
        List<String > columns = new ArrayList<>();
        for(CyvalixColumn col : fields){
            columns.add(col.getTableColumnName());
        }
        distinctFields =  " DISTINCT "+ String. join("," , columns);
        return this;
    }

    /**
     * Rows whose alias value is null are skipped, and no rows give an empty list. generateQuery
     * accepts the select list only when fields or countFields is also set, so one of those must be
     * set before calling.
     */
    public List<Integer> getDistinctOf(CyvalixColumn column) throws Exception {
        if(!checkUsage(distinctField)) {
            distinctField =  new StringBuilder().append(" DISTINCT (")
                    .append(column.getTableColumnName()).append(")").append(" as ")
                    .append(column.getColumn()).toString();
        }
        List <Map<String, Object>> results = SQLiteUtil.executeSelect(this);
        List <Integer > values = new ArrayList<>();
        if(results.size() > 0){
            for(Map<String , Object> row: results) {
                if(row.get(column.getColumn()) != null) {
                    values.add((Integer) row.get(column.getColumn()));
                }
            }
            return values;
        }else{
            return values;
        }

    }

    /**
     * Only the first call takes effect; each column becomes "COUNT (table column) as column",
     * joined by commas.
     */
    public SelectQueryBuilder countsOf(Set<CyvalixColumn> columns){

        if(!checkUsage(countFields)) {
            StringBuilder columnBuilder = new StringBuilder();
            for (CyvalixColumn column : columns) {
                columnBuilder.append(" COUNT ").append("(").append(column.getTableColumnName()).append(")").append(" as ")
                        .append(column.getColumn()).append(",");
            }
            columnBuilder.deleteCharAt(columnBuilder.lastIndexOf(","));
            countFields = columnBuilder.toString();
        }
        return this;
    }

    /**
     * The same-table check compares against tableName as it stands, so it only applies when
     * table() was called first.
     */
    public SelectQueryBuilder innerJoin(CyvalixTable joinTable , CyvalixColumn on1 , CyvalixColumn on2) throws FieldMissingException {
        this.joinTableName = joinTable.getName();

        if(this.joinTableName.equalsIgnoreCase(this.tableName)){
          throw new FieldMissingException("Inner join table name " , " cant be same as table name");
        }
        this.on1 = on1.getTableColumnName();
        this.on2 = on2.getTableColumnName();
        return this;


    }

    public SelectQueryBuilder descending(){
        this.orderByOrder = " DESC ";
        return this;
    }

    public SelectQueryBuilder groupBy(CyvalixColumn groupBy){
        this.groupBy = groupBy.getTableColumnName();
        return this;
    }


    public SelectQueryBuilder offset(int offset){
        this.offset = offset;
        return this;
    }

    /**
     * Equal bounds are accepted; only from greater than to is rejected.
     */
    public SelectQueryBuilder inBetweenOf(CyvalixColumn column , long from , long to) throws FieldMissingException {
            if(from <= to) {
                this.inBetweenColumn = column.getTableColumnName();
                this.inBetween1 = from;
                this.inBetween2 = to;
                return this;
            }
            else{
                throw new FieldMissingException(" In between condition value " , " from value must be smaller than to value ");

            }
    }



    /**
     * Throws FieldMissingException when no columns or no table are set, and on any failure resets
     * the query text to "SELECT " before rethrowing. whereCondition and values are left as they
     * are.
     */
    @Override
    public String generateQuery() throws FieldMissingException {

        try {
            if (isQueryGenerated) {
                return query.toString();
            } else {
                // Either fields or countFields must be in use; after that the first one set among
                // distinctFields, distinctField, countFields and fields is written, in that order
                // of precedence.
                if(checkUsage(fields) || checkUsage(countFields)) {
                    if(checkUsage(distinctFields)){
                        query.append(distinctFields);
                    }else if(checkUsage(distinctField)){
                        query.append(distinctField);
                    }else if (checkUsage(countFields)) {
                        query.append(countFields);
                   }else if(checkUsage(fields)){
                        query.append(fields);
                    }
                }else{
                    throw new FieldMissingException("Columns to select ", " add columns using fields() or count() ");
                }
                if (checkUsage(tableName)) {
                    query.append(" FROM ").append(tableName);
                } else {
                    throw new FieldMissingException("TableName " , " add table name using .table()");
                }
                // The join is written only when the join table and both ON columns are set, as
                // "on1" followed by the EQUALS operator text and then "on2".
                if (checkUsage(joinTableName) && checkUsage(on1) && checkUsage(on2)) {


                    query.append(" INNER JOIN ").append(joinTableName).
                            append(" ON ").append(on1).append(Operator.EQUALS.getOperator()).append(on2);

                }
                if (whereCondition != null && checkUsage(whereCondition.toString())) {

                    if(whereCondition.toString().contains(" WHERE ") ||whereCondition.toString().contains("where")){
                    }else {
                        query.append(" WHERE ").append(whereCondition);
                    }
                }
                // The range is joined to the other conditions with AND.
                if (checkUsage(inBetweenColumn)) {
                    // With conditions already present, column c from 5 to 9 appends " AND c" plus
                    // the GREATER_THAN text, 5, " AND c", the LESSER_THAN text and 9; without them
                    // it opens with " WHERE ".
                    query.append(query.indexOf(" WHERE ") < 0 ? " WHERE " : " AND ").append(inBetweenColumn).
                            append(Operator.GREATER_THAN.getOperator()).append(inBetween1)
                            .append(" AND ")
                            .append(inBetweenColumn)
                            .append(Operator.LESSER_THAN.getOperator()).append(inBetween2);
                }
                if (checkUsage(groupBy)) {

                    query.append(" GROUP BY ").append(groupBy);
                }
                if (checkUsage(orderByOrder)) {

                } else {
                    throw new FieldMissingException("Order in orderBy ");
                }

                if (checkUsage(orderByColumn) ) {
                    query.append(" ORDER BY ").append(orderByColumn).append(orderByOrder);
                }
                // For example, limit 0 with offset 20 gives " LIMIT -1 OFFSET 20", while limit 10
                // with offset 0 gives " LIMIT 10" alone.
                if (limit > 0) {
                    query.append(" LIMIT ").append(limit);
                } else if (offset > 0) {
                    query.append(" LIMIT -1");
                }
                if (offset > 0) {
                    query.append(" OFFSET ").append(offset);
                }
                isQueryGenerated = true;
                return query.toString();
            }
        } catch(Exception e){
            isQueryGenerated = false;
            clearQuery();
            throw e;
    }


    }

    /**
     * Clearing the text stops a retry after a partial build from appending the same clauses a
     * second time.
     */
    private void clearQuery(){
        query =new StringBuilder();
        query.append("SELECT ");
    }



    public String getTableName() {
        return this.tableName;
    }
}

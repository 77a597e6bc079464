/*
 * Builds a parameterized SQLite UPDATE statement of the form table SET col=?,... WHERE ..., and
 * update() runs it through SQLiteUtil.executeUpdate. The SET values are placed at the front of the
 * values list, ahead of any WHERE values, which matches the placeholder order. generateQuery
 * requires a table, a SET list and a WHERE clause from either andWhere or whereIn, caches its text
 * once built, and resets it to "UPDATE " on failure.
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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UpdateQueryBuilder extends QueryBuilder {


    private static final Logger LOGGER = LogManager.getLogger(UpdateQueryBuilder.class.getName());
    private StringBuilder query = new StringBuilder();
    private String tableName;
    private final StringBuilder whereCondition =  new StringBuilder();
    private String set;
    private boolean isQueryGenerated = false;
    /**
     * Bound values for SET placeholders first and then WHERE placeholders; whereIn ids are written
     * into the text and add nothing here.
     */
    private List<Object> values =  new LinkedList<>();
    private String in;

    public UpdateQueryBuilder(){
        query.append("UPDATE ");
    }

    public List<Object> getValues() {
        return values;
    }

    public UpdateQueryBuilder table(CyvalixTable table){
            tableName = table.getName();
        return this;
    }

    public UpdateQueryBuilder andWhere(CyvalixColumn column ,Operator sign , Object value){
        if(whereCondition != null && checkUsage(whereCondition.toString())){
            whereCondition.append(" AND ");
        }
        Objects.requireNonNull(whereCondition).append(" ").append(column.getTableColumnName()).append(" ")
                .append(sign.getOperator()).append(" ? ");
        values.add(value);

        return this;
    }
    /**
     * The ids are written into the text as literals, so ids 3 and 7 give "col IN ( 3,7)"; repeated
     * calls are joined with AND.
     */
    public UpdateQueryBuilder whereIn(CyvalixColumn column ,List<Long> ids){

        StringBuilder in = new StringBuilder();
        List<String> charSeqIds = new ArrayList<>();
        ids.forEach(id -> {
            charSeqIds.add(String.valueOf(id));

        });
        in.append(column.getTableColumnName()).append(" IN ").append("( ").append(String.join("," , charSeqIds)).append(")");
        this.in = checkUsage(this.in) ? this.in + " AND " + in : in.toString();

        return this;
    }
    /**
     * Placeholders follow keySet order and values follow values() order of the same map, and those
     * orders must match for each ? to bind its own value. Inserting at index 0 keeps SET values
     * ahead of WHERE values added before this call.
     */
    public UpdateQueryBuilder fields(Map<CyvalixColumn , Object> toUpdate){
        List<String> sets = new ArrayList<>();
        for(CyvalixColumn field : toUpdate.keySet()){
            sets.add(field.getColumn()+"=?");
        }
        this.set = String.join("," , sets);
        values.addAll(0 , toUpdate.values());
        return this;
    }

    @Override
    public String generateQuery() throws FieldMissingException {

        try {
            if (isQueryGenerated) {
                return query.toString();
            } else {
                if(checkUsage(tableName)) {
                    if(checkUsage(set)) {
                        query.append(tableName).append(" SET ").append(set);
                    }else{
                        throw new FieldMissingException(" toUpdate ");
                    }
                }
                else{
                   throw new FieldMissingException(" Tablename " , " add table name using .table() ");
                }
                // When any andWhere condition exists, the whereIn text is not used; with neither,
                // no UPDATE is built.
                if(checkUsage(whereCondition.toString())){
                  query.append(" WHERE ").append(whereCondition.toString());
                }
                else{
                    if(checkUsage(in)){
                        query.append(" WHERE ").append(in);
                    }
                  else{
                    throw new FieldMissingException(" where condition " ,
                     " add where condition as eliminating just the 'WHERE' word, using the .whereCondition() ");
                    }
                }
            isQueryGenerated = true;
            return query.toString();
            }

        }catch(Exception e){
            // Resetting the text lets a later call rebuild from "UPDATE " instead of appending to
            // a partial statement.
            isQueryGenerated = false;
            query = new StringBuilder();
            query.append("UPDATE ");
            throw e;
        }
    }

    /**
     * Throws whatever generateQuery or the execution throws, including FieldMissingException when
     * the table, SET list or WHERE clause is missing.
     */
    public long update() throws Exception {
        return SQLiteUtil.executeUpdate(this);
    }
}

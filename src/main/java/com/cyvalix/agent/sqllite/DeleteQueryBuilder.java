/*
 * Builds a parameterised SQLite DELETE statement. table() sets the target and andWhere() appends
 * conditions with "?" placeholders, collecting their bind values in the same order.
 * generateQuery() assembles and caches the final text. delete() passes the whole builder to
 * SQLiteUtil.executeDelete, which can read both the SQL and getValues().
 */
package com.cyvalix.agent.sqllite;

import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeleteQueryBuilder extends QueryBuilder {
    private static final Logger LOGGER = LogManager.getLogger(DeleteQueryBuilder.class.getName());
    private StringBuilder query = new StringBuilder();
    private String tableName;
    /**
     * Bind values in placeholder order; an IN condition adds one entry per list item.
     */
    private List<Object> values = new LinkedList<>();
    private final StringBuilder whereCondition = new StringBuilder();
    /**
     * Once set, generateQuery returns the cached text, so conditions added afterwards are not
     * reflected in it.
     */
    private boolean isQueryGenerated = false;


    public DeleteQueryBuilder() {
        query.append("DELETE ");
    }


    public List<Object> getValues() {
        return values;
    }


    public DeleteQueryBuilder table(CyvalixTable table) {
        tableName = table.getName();
        return this;
    }


    public DeleteQueryBuilder andWhere(CyvalixColumn column, Operator sign, String value) {
        // The joining AND is added only after a first condition exists, as judged by the inherited
        // checkUsage.
        if (whereCondition.length() != 0 && checkUsage(whereCondition.toString())) {
            whereCondition.append(" AND ");
        }
        // IN with a list of one or more values, split at commas not escaped by a backslash
        if (sign.equals(Operator.IN)) {
            whereCondition.append(column.getTableColumnName()).append(" IN (");
            splitAndAddQuestionMark(value, whereCondition);
            whereCondition.append(")");
        }
        else {
            Objects.requireNonNull(whereCondition).append(" ").append(column.getTableColumnName())
                    .append(" ").append(sign.getOperator()).append(" ? ");
            values.add(value);
        }
        return this;
    }

    private void splitAndAddQuestionMark(String value, StringBuilder builder) {
        // Splits on commas not preceded by a backslash and drops the spaces around them; for " a,
        // b\,c " this gives "a" and "b\,c" (the backslash stays), producing "?, ?".
        String[] parts = value.trim().split("\\s*(?<!\\\\),\\s*");
        for (int i = 0; i < parts.length; i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append("?");
            values.add(parts[i]);
        }
    }


    @Override
    public String generateQuery() throws FieldMissingException {
        try {
            if (isQueryGenerated) {
                return query.toString();
            }
            if (!checkUsage(tableName)) {
                // table name must be specified
                throw new FieldMissingException("Table name must be specified");
            }
            query.append(" FROM ").append(tableName);

            // Without a condition no WHERE is added, and the statement targets every row of the
            // table.
            if (checkUsage(whereCondition.toString())) {
                query.append(" WHERE ").append(whereCondition);
            }
            isQueryGenerated = true;
        } catch (Exception e) {
            // On failure the text is reset to the "DELETE " prefix so a later call can build it
            // again.
            isQueryGenerated = false;
            query = new StringBuilder();
            query.append("DELETE ");
            throw e;
        }

        return query.toString();
    }

    public long delete() throws Exception{
        return SQLiteUtil.executeDelete(this);
    }
}

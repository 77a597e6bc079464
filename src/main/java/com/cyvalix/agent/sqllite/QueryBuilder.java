package com.cyvalix.agent.sqllite;

import com.cyvalix.agent.exception.FieldMissingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the four query builders; SQLiteUtil prepares whatever generateQuery() gives.
 */
public abstract class QueryBuilder {

    /**
     * A missing required part throws FieldMissingException instead of giving back a partial query.
     */
    public abstract String generateQuery() throws FieldMissingException;

    /**
     * True when the part has been set, i.e. is neither null nor blank.
     */
    protected boolean checkUsage(String part) {
        // Whitespace alone counts as unset, just like null.
        return StringUtils.isNotBlank(part);
    }
}

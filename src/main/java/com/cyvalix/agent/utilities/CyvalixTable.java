package com.cyvalix.agent.utilities;

import com.cyvalix.agent.exception.FieldMissingException;

import org.apache.commons.lang3.StringUtils;

/**
 * A local SQLite table by name; the tables/ classes add their columns to its create definition.
 */
public class CyvalixTable {

    private final String name;

    public CyvalixTable(String name) throws FieldMissingException {
        // A null, empty or whitespace-only name is refused, since every statement, including
        // CREATE TABLE, puts the name into SQL.
        if (StringUtils.isBlank(name)) {
            throw new FieldMissingException("Table name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The schema is created at every start, so an existing table is kept as it is.
     */
    public String getCreateDefinition() {
        return "CREATE TABLE IF NOT EXISTS " + name;
    }
}

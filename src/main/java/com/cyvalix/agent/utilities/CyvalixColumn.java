package com.cyvalix.agent.utilities;

import com.cyvalix.agent.constants.Type;

/**
 * One column of a local table; each class in tables/ holds its columns as constants of itself.
 */
public abstract class CyvalixColumn {

    private final String column;
    private final Type type;
    private final long size;
    private final boolean isNullable;

    /**
     * A size of zero or below adds no size to the create definition, and isNullable false adds NOT
     * NULL.
     */
    protected CyvalixColumn(String column, Type type, long size, boolean isNullable) {
        this.column = column;
        this.type = type;
        this.size = size;
        this.isNullable = isNullable;
    }

    public String getColumn() {
        return column;
    }

    public abstract String getTableName();

    /**
     * Qualified by the table name, so joined tables sharing a column name (id, controllerId) stay
     * apart.
     */
    public String getTableColumnName() {
        return getTableName() + "." + column;
    }

    /**
     * A size of zero or below is left out, e.g. "id INTEGER NOT NULL" for a size of -1.
     */
    public String getCreateDefinition() {
        return column + " " + type + (size > 0 ? "(" + size + ")" : "") + (isNullable ? "" : " NOT NULL");
    }

    /**
     * SQLite takes AUTOINCREMENT only on a plain INTEGER PRIMARY KEY, so type and size are not
     * used here.
     */
    public String getPrimaryKeyCreateDefinition() {
        return column + " " + Type.INTEGER + " PRIMARY KEY AUTOINCREMENT";
    }

    @Override
    public String toString() {
        // Returns the bare column name so a column can be concatenated straight into SQL. Joined
        // queries need getTableColumnName instead.
        return column;
    }
}

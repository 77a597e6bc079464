package com.cyvalix.agent.modules;

/**
 * A table that rows are inserted into; a module that extends another (a point subtype extends
 * Point) gets its rows after the base module's.
 */
public class CyvalixModule {

    private String tableName;
    /**
     * This is the base module, or null for a module that extends no other.
     */
    private CyvalixModule extendModule;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public CyvalixModule getExtendModule() {
        return extendModule;
    }

    public void setExtendModule(CyvalixModule extendModule) {
        this.extendModule = extendModule;
    }
}

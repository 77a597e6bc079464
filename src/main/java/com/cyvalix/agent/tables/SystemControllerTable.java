/*
 * Defines the System_Controller table, with a BIGINT id and a 20-character name, and builds its
 * create statement. The id is a foreign key to the controller table with cascading delete, so
 * removing a controller row removes its system row.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.exception.FieldMissingException;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SystemControllerTable extends CyvalixColumn {
    private static final Logger LOGGER = LogManager.getLogger(BacNetIpControllerTable.class.getName());
    /**
     * Initialized before the constants so that their constructors can add to it.
     */
    private static final Set<CyvalixColumn> allColumn= new HashSet<>();
    private static CyvalixTable table=null;
    static {
        try {
            table= new CyvalixTable("System_Controller");
        } catch (FieldMissingException e) {
            LOGGER.info("Exception occurred ",e);
        }
    }
    public static final SystemControllerTable ID =
            new SystemControllerTable("id", Type.BIGINT,20, Boolean.FALSE);
    public static final SystemControllerTable NAME =
            new SystemControllerTable("name", Type.VARCHAR,20, Boolean.FALSE);

    /**
     * Protected rather than private, so subclasses can add columns, and each instance still joins
     * the same shared set.
     */
    protected SystemControllerTable(String columnName, Type type, long limit, boolean isNull){
        super(columnName,type,limit,isNull);
        allColumn.add(this);
    }
    public static Set<CyvalixColumn> getAllColumn(){
        return new HashSet<>(allColumn);
    }
    public static String createTable(){
        return table.getCreateDefinition()+
                "( " +
                ID.getCreateDefinition() + " , " +
                NAME.getCreateDefinition() + " , " +
                "UNIQUE ( " + NAME + ")" + " , " +
                "CONSTRAINT SYSTEM_CONTROLLER_FK_ID FOREIGN KEY (" + ID.getColumn() + ") REFERENCES "+ ControllerTable.getTable().getName() + "(" +
                ControllerTable.ID.getColumn() + ") ON DELETE CASCADE"+
                " )";
    }
    public String getTableName() {
        return table.getName();
    }
    public static CyvalixTable getTable(){
        return table;
    }
}

/*
 * Defines the System_Point table with id, name and controllerId and builds its create statement.
 * As in the rdmPoint table, id is a plain column linked to the point table and controllerId links
 * to the controller table. Both foreign keys cascade on delete.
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

public class SystemPointTable extends CyvalixColumn {
    private static final Logger LOGGER = LogManager.getLogger(BacNetIpControllerTable.class.getName());
    /**
     * Filled by the constructor, so it must be initialized before the column constants below.
     */
    private static final Set<CyvalixColumn> allColumn= new HashSet<>();
    private static CyvalixTable table = null;
    static {
        try{
            table= new CyvalixTable("System_Point");
        }
        catch (FieldMissingException e){
            LOGGER.info("Exception occurred ",e);
        }

    }

    public static final SystemPointTable ID =
            new SystemPointTable("id", Type.INTEGER,20,false);
    public static final SystemPointTable NAME =
            new SystemPointTable("name", Type.VARCHAR,500,false);
    public static final SystemPointTable CONTROLLER_ID =
            new SystemPointTable("controllerId", Type.INTEGER,10,false);

    protected SystemPointTable(String columnName, Type type, long limit,boolean isNull) {
        super(columnName, type,limit,isNull);
        allColumn.add(this);
    }
    /**
     * Returns the shared set itself; unlike the other tables' getAllColumn, no copy is made, so
     * changes a caller makes affect this table's registry.
     */
    public static Set<CyvalixColumn> getAllColumn(){
        return (allColumn);
    }
    public static CyvalixTable getTable(){
        return table;
    }
    /**
     * Column order in the statement is id, controllerId, name, which differs from declaration
     * order, and the constraints follow the columns.
     */
    public static String createTable(){
        return table.getCreateDefinition()+
                "( "+
                ID.getCreateDefinition()+" , "+
                CONTROLLER_ID.getCreateDefinition()+" , "+
                NAME.getCreateDefinition()+" , "+
                "unique ("+NAME.getColumn()+" , "+ CONTROLLER_ID.getColumn()  + ")" + " , " +
                "CONSTRAINT SYSTEM_POINT_FK_ID FOREIGN KEY (" + ID.getColumn() + ") REFERENCES "+ PointTable.getTable().getName() + "(" +
                PointTable.ID.getColumn() + ") ON DELETE CASCADE"+" , "+
                "CONSTRAINT SYSTEM_POINT_FK_CONTROLLER_ID FOREIGN KEY (" + CONTROLLER_ID.getColumn() + ") REFERENCES " + ControllerTable.getTable().getName() + "(" +
                ControllerTable.ID.getColumn() + ") ON DELETE CASCADE"+
                " )";
    }
    public String getTableName() {
        return table.getName();
    }
}

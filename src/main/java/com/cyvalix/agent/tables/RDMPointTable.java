/*
 * Defines the rdmPoint table's four columns as self-registering constants and builds its create
 * statement. Unlike the controller tables, id here is an ordinary column rather than a primary
 * key. It carries two foreign keys, id to the point table and controllerId to the controller
 * table, and both cascade on delete.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RDMPointTable extends CyvalixColumn {
    private static final Logger LOGGER = LogManager.getLogger(RDMPointTable.class.getName());
    /**
     * Declared ahead of the constants, which add themselves to it as they are constructed.
     */
    private static final Set<CyvalixColumn> allColumn= new HashSet<>();
    private static CyvalixTable table= null;
    static {
        try {
            table= new CyvalixTable("rdmPoint");
        } catch (Exception e) {
            LOGGER.info("Exception occurred ",e);
        }
    }
    public static final RDMPointTable ID =
            new RDMPointTable("id", Type.INTEGER,20,false);
    public static final RDMPointTable PATH =
            new RDMPointTable("path", Type.VARCHAR,500,false);
    public static final RDMPointTable RDM_POINT_CLASS =
            new RDMPointTable("rdmPointClass", Type.INTEGER,2,false);
    public static final RDMPointTable CONTROLLER_ID =
            new RDMPointTable("controllerId", Type.INTEGER,10,false);

    private RDMPointTable(String columnName, Type type,long limit,boolean isNull){
        super(columnName,type,limit,isNull);
        allColumn.add(this);
    }
    public static  Set<CyvalixColumn> getAllColumn(){
        return new HashSet<>(allColumn);
    }
    public static CyvalixTable getTable(){
        return table;
    }

    public static String createTable(){
        return table.getCreateDefinition()+
                "( "+
                ID.getCreateDefinition()+" , "+
                CONTROLLER_ID.getCreateDefinition()+" , "+
                PATH.getCreateDefinition()+" , "+
                RDM_POINT_CLASS.getCreateDefinition()+" , "+
                "unique ("+PATH.getColumn()+" , "+CONTROLLER_ID.getColumn()+")"+" , "+
                "CONSTRAINT RDM_POINT_FK_ID FOREIGN KEY (" + ID.getColumn() + ") REFERENCES "+ PointTable.getTable().getName() + "(" +
                PointTable.ID.getColumn() + ") ON DELETE CASCADE"+" , "+
                "CONSTRAINT RDM_POINT_FK_CONTROLLER_ID FOREIGN KEY (" + CONTROLLER_ID.getColumn() + ") REFERENCES " + ControllerTable.getTable().getName() + "(" +
                ControllerTable.ID.getColumn() + ") ON DELETE CASCADE"+
                " )";
    }
    /**
     * Returns a fixed name rather than reading table, so it answers even when table is null.
     */
    public String getTableName() {
        return "rdmPoint";
    }
}

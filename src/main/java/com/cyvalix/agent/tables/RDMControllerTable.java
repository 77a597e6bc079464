/*
 * Describes the rdmController table as a set of typed column constants and builds its SQL create
 * statement from them. Each constant registers itself in a shared set while the class initializes.
 * createTable then joins the table definition, the column definitions and the constraints into one
 * string. The id column is both the primary key and a foreign key to the common controller table,
 * so each row extends one controller record.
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

public class RDMControllerTable extends CyvalixColumn {
    private static final Logger LOGGER = LogManager.getLogger(RDMControllerTable.class.getName());
    
    /**
     * Must be declared before the constants, because their constructor adds to it; a later
     * declaration would leave it null at that point.
     */
    private static final Set<CyvalixColumn> allColumn= new HashSet<>();
    private static CyvalixTable table = null;
    static{
        // If the table cannot be built, the error is only logged, the class still loads and table
        // stays null.
        try {
            table=new CyvalixTable("rdmController");
        }
        catch (FieldMissingException e){
            LOGGER.info("Exception occurred ",e);
        }

    }
    public static final RDMControllerTable ID =
            new RDMControllerTable("id", Type.INTEGER,20, false);
    public static final RDMControllerTable URL =
            new RDMControllerTable("url", Type.VARCHAR,1000, false);
    public static final RDMControllerTable USER_NAME =
            new RDMControllerTable("username", Type.VARCHAR,1000, true);
    public static final RDMControllerTable PASSWORD =
            new RDMControllerTable("password", Type.VARCHAR,100, true);
    public static final RDMControllerTable DEVICE =
            new RDMControllerTable("device", Type.VARCHAR,100, true);

    private RDMControllerTable(String columnName, Type type,long limit, boolean isNull){
        super(columnName,type,limit,isNull);
        allColumn.add(this);
    }

    public static  Set<CyvalixColumn> getAllColumn(){
        return new HashSet<>(allColumn);
    }

    /**
     * ON DELETE CASCADE removes this row when its controller row is deleted, and the UNIQUE pair
     * lets a URL be stored only once per device.
     */
    public static String createTable(){
       return table.getCreateDefinition()+
            "("+
            ID.getPrimaryKeyCreateDefinition()+" , "+
            URL.getCreateDefinition()+" , "+
            DEVICE.getCreateDefinition()+" , "+
            USER_NAME.getCreateDefinition()+" , "+
            PASSWORD.getCreateDefinition()+" , "+
            "UNIQUE ("+URL.getColumn()+","+DEVICE.getColumn()+")"+" , "+
            "CONSTRAINT RDM_CONTROLLER_FK_ID FOREIGN KEY ("+ID.getColumn()+") REFERENCES "+ControllerTable.getTable().getName()+"("+ControllerTable.ID.getColumn()+") ON DELETE CASCADE"+
            " )";
    }
    public String getTableName() {
        return table.getName();
    }
    public static CyvalixTable getTable(){
        return table;
    }
}

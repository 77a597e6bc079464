/*
 * Describes the Modbus RTU controller table, which extends a Controller row with a slave id and a
 * network id. The column constants register themselves in a static set and share one static
 * CyvalixTable. createTable builds the CREATE statement with a cascading foreign key from id to
 * the Controller table.
 */
package com.cyvalix.agent.tables;

import com.cyvalix.agent.constants.Type;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixTable;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ModbusRtuControllerTable extends CyvalixColumn {

    private static final Logger LOGGER = LogManager.getLogger(ModbusRtuControllerTable.class.getName());
    private static final Set<CyvalixColumn> allColumn = new HashSet<>();

    private static CyvalixTable table = null;
    static {

        try {
            // Any exception is caught and logged, and table is left null.
            table = new CyvalixTable("Modbus_RTU_Controller");
        } catch (Exception e) {
            LOGGER.info("Exception occurred ", e);
        }

    }

    public static final ModbusRtuControllerTable ID = new ModbusRtuControllerTable("id", Type.BIGINT, 20L, false);
    public static final ModbusRtuControllerTable SLAVE_ID = new ModbusRtuControllerTable("slaveId", Type.INTEGER, 11L, false);
    /**
     * Stored as a plain integer; createTable declares no foreign key from it to the Modbus network
     * table.
     */
    public static final ModbusRtuControllerTable NETWORK_ID = new ModbusRtuControllerTable("networkId", Type.INTEGER, 20L, false);

    private ModbusRtuControllerTable(String columnName, Type type, long size, boolean isNullable) {
        super(columnName, type, size, isNullable);
        allColumn.add(this);
    }

    public static Set<CyvalixColumn> getAllColumn(){
        return new HashSet<>(allColumn);
    }

    public static CyvalixTable getTable() {
        return table;
    }

    public static String createTable(){

        // The pair of slaveId and networkId is unique, so slave 1 may exist on both network 2 and
        // network 3, but only once on each.
        return table.getCreateDefinition() + "(" + ID.getCreateDefinition() + " , " +
                SLAVE_ID.getCreateDefinition() + " , " + NETWORK_ID.getCreateDefinition() + " , " + "UNIQUE(" +
                SLAVE_ID.getColumn() + " , " + NETWORK_ID.getColumn() + ")" + " , " +

                "CONSTRAINT MODBUS_CONTROLLER_FK_ID FOREIGN KEY (" +
                ID.getColumn() + ") REFERENCES " + ControllerTable.getTable().getName()
                + "(" + ControllerTable.ID.getColumn() + ") ON DELETE CASCADE )";
    }

    @Override
    public String getTableName() {
        return table.getName();
    }
}

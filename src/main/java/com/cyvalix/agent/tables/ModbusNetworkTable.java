/*
 * Describes the Modbus network table, whose rows hold a name, a comPort and four numeric settings.
 * The column constants register themselves in a static set and share one static CyvalixTable for
 * their table name. createTable builds the CREATE statement with id as the primary key, two
 * uniqueness rules and no foreign keys.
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

public class ModbusNetworkTable extends CyvalixColumn {

    private static final Logger LOGGER = LogManager.getLogger(ModbusNetworkTable.class.getName());
    private static CyvalixTable table = null;

    static {
        try {
            table = new CyvalixTable("Modbus_Network");
        } catch (FieldMissingException e) {
            LOGGER.info("Exception occurred ", e);
        }
    }

    /**
     * Declared after the static block but still above the column constants, which is the order
     * that matters: the constructor adds each constant here during class initialisation, so this
     * set must already exist.
     */
    private static final Set<CyvalixColumn> allColumn = new HashSet<>();

    public static final ModbusNetworkTable ID = new ModbusNetworkTable("id", Type.INTEGER, 20L, false);
    public static final ModbusNetworkTable NAME = new ModbusNetworkTable("name", Type.VARCHAR, 100L, false);
    public static final ModbusNetworkTable COM_PORT = new ModbusNetworkTable("comPort", Type.VARCHAR, 100L, false);
    public static final ModbusNetworkTable BAUD_RATE = new ModbusNetworkTable("baudRate", Type.BIGINT, 20L, false);
    public static final ModbusNetworkTable DATA_BITS = new ModbusNetworkTable("dataBits", Type.BIGINT, 10L, false);
    public static final ModbusNetworkTable STOP_BITS = new ModbusNetworkTable("stopBits", Type.BIGINT, 10L, false);
    public static final ModbusNetworkTable PARITY = new ModbusNetworkTable("parity", Type.BIGINT, 5L, false);

    public static CyvalixTable getTable() {
        return table;
    }

    public static Set<CyvalixColumn> getAllColumn() {
        return new HashSet<>(allColumn);
    }

    private ModbusNetworkTable(String columnName, Type type, long size, boolean isNullable) {
        super(columnName, type, size, isNullable);
        allColumn.add(this);
    }

    public static String createTable() {
        // Name and comPort are unique separately, not as a pair, so a second network reusing
        // either value is rejected; for example, a network on comPort P conflicts with any other
        // network on P, whatever its name.
        return table.getCreateDefinition() + "( " + ID.getPrimaryKeyCreateDefinition() + " , " + NAME.getCreateDefinition() +
                " , " + COM_PORT.getCreateDefinition() + " , " + BAUD_RATE.getCreateDefinition() + " , " + DATA_BITS.getCreateDefinition() +
                " , " + STOP_BITS.getCreateDefinition() + " , " + PARITY.getCreateDefinition() + " , " + "UNIQUE(" + NAME.getColumn() + ")" +
                " , " + "UNIQUE(" + COM_PORT.getColumn() + "))";

    }

    @Override
    public String getTableName() {
        return table.getName();
    }


}

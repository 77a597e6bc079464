/*
 * Describes the BACnet IP controller table as a fixed set of typed column constants and builds its
 * CREATE statement. Each constant adds itself to a shared static set when it is constructed, and
 * each reports its table name through the one static CyvalixTable built in the static block.
 * createTable joins the table and column definitions with a composite uniqueness rule and a
 * cascading foreign key into the Controller table's id.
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

public class BacNetIpControllerTable extends CyvalixColumn {

    private static final Logger LOGGER = LogManager.getLogger(BacNetIpControllerTable.class.getName());

    /**
     * Must stay above the column constants because static fields initialise in textual order and
     * the constructor adds to this set; if it were declared later, it would still be null when the
     * first constant is built.
     */
    private static final Set<CyvalixColumn> allColumn = new HashSet<>();
    private static CyvalixTable table = null;

    static {

        // The exception is only logged, so table stays null and getTable returns null.
        try {
            table = new CyvalixTable("BACnet_IP_Controller");
        } catch (FieldMissingException e) {
            LOGGER.info("Exception occurred ", e);
        }

    }

    /**
     * Not created as a primary key here; its value must match a Controller row's id through the
     * foreign key built in createTable.
     */
    public static final BacNetIpControllerTable ID = new BacNetIpControllerTable("id", Type.BIGINT, 20L, Boolean.FALSE);
    public static final BacNetIpControllerTable IP_ADDRESS = new BacNetIpControllerTable("ipAddress", Type.VARCHAR, 20L, Boolean.FALSE);
    public static final BacNetIpControllerTable INSTANCE_NUMBER = new BacNetIpControllerTable("instanceNumber", Type.BIGINT, 10L, Boolean.FALSE);
    public static final BacNetIpControllerTable NETWORK_NUMBER = new BacNetIpControllerTable("networkNumber", Type.VARCHAR, 20L, Boolean.FALSE);
    public static final BacNetIpControllerTable BROADCAST = new BacNetIpControllerTable("broadcast", Type.VARCHAR, 20L, Boolean.FALSE);
    public static final BacNetIpControllerTable PORT = new BacNetIpControllerTable("port", Type.INTEGER, 10L, Boolean.FALSE);
    public static final BacNetIpControllerTable SUBNET = new BacNetIpControllerTable("subnet", Type.BIGINT, 10L, Boolean.TRUE);
    public static final BacNetIpControllerTable INTERFACE_ADDRESS = new BacNetIpControllerTable("interfaceAddress", Type.VARCHAR, 20L, Boolean.TRUE);
    public static final BacNetIpControllerTable MAX_APDU_LENGTH = new BacNetIpControllerTable("maxApduLength", Type.INTEGER, 10L, Boolean.TRUE);
    public static final BacNetIpControllerTable VENDOR_ID = new BacNetIpControllerTable("vendorId", Type.INTEGER, 10L, Boolean.TRUE);
    public static final BacNetIpControllerTable SEGMENTATION_SUPPORT = new BacNetIpControllerTable("segmentationSupport", Type.INTEGER, 10L, Boolean.TRUE);
    public static final BacNetIpControllerTable SERVICES_SUPPORTED = new BacNetIpControllerTable("servicesSupported", Type.BIGINT, 30L, Boolean.TRUE);
    public static final BacNetIpControllerTable MASTER_IP_ADDRESS = new BacNetIpControllerTable("masterIpAddress", Type.BIGINT, 30L, Boolean.TRUE);

    private BacNetIpControllerTable(String columnName, Type type, long size, boolean isNullable) {
        super(columnName, type, size, isNullable);
        allColumn.add(this);
    }

    public static Set<CyvalixColumn> getAllColumn() {
        // Returns a copy, so callers can't change the shared registry; because it is a HashSet, it
        // has no defined order.
        return new HashSet<>(allColumn);
    }

    @Override
    public String getTableName() {
        return table.getName();
    }

    public static String createTable() {

        // Columns are listed by hand in an order that differs from the declarations (port comes
        // before interfaceAddress and broadcast), so a new constant must also be added here. The
        // UNIQUE clause rejects a second row with the same ipAddress, instanceNumber and
        // networkNumber, such as address A, instance 1001 and network 1 twice. Deleting the
        // Controller row with the matching id removes this row through ON DELETE CASCADE.
        return table.getCreateDefinition() + "( " + ID.getCreateDefinition() + " , "
                + IP_ADDRESS.getCreateDefinition() + " , "
                + INSTANCE_NUMBER.getCreateDefinition() + " , "
                + NETWORK_NUMBER.getCreateDefinition() + " , "
                + PORT.getCreateDefinition() + " , "
                + INTERFACE_ADDRESS.getCreateDefinition() + " , "
                + BROADCAST.getCreateDefinition() + " , "
                + SUBNET.getCreateDefinition() + " , "
                + MAX_APDU_LENGTH.getCreateDefinition() + " , "
                + VENDOR_ID.getCreateDefinition() + " , "
                + SEGMENTATION_SUPPORT.getCreateDefinition() + " , "
                + SERVICES_SUPPORTED.getCreateDefinition() + " , "
                + MASTER_IP_ADDRESS.getCreateDefinition() + " , "
                + "UNIQUE ( " + IP_ADDRESS.getColumn() + " , " + INSTANCE_NUMBER.getColumn() + " , "
                + NETWORK_NUMBER.getColumn() + ")" + " , " + "CONSTRAINT BACNET_IP_CONTROLLER_FK_ID FOREIGN KEY ("
                + ID.getColumn() + ") REFERENCES " + ControllerTable.getTable().getName() + "("
                + ControllerTable.ID.getColumn() + ") ON DELETE CASCADE )";
    }

    public static CyvalixTable getTable() {
        return table;
    }
}

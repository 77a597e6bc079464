/*
 * Creates module objects that name the storage tables for controllers and points.
 * Protocol-specific modules link to a base module through setExtendModule. Each controller variant
 * extends a newly built Controller module and each point variant a newly built Point module, so no
 * two calls share a module instance. The two base modules have no parent.
 */
package com.cyvalix.agent.modules;

public class ModuleFactory {
    /**
     * Base for every controller module below, with only its table name set.
     */
    public static CyvalixModule getControllerModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("Controller");
        return controllerModule;
    }

    /**
     * The parent is created anew on each call rather than shared, so a change to one module's
     * parent does not reach another module.
     */
    public static CyvalixModule getBacnetIpControllerModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("BACnet_IP_Controller");
        controllerModule.setExtendModule(getControllerModule());
        return controllerModule;
    }

    public static CyvalixModule getOpcUaControllerModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("OPC_UA_Controller");
        controllerModule.setExtendModule(getControllerModule());
        return controllerModule;
    }

    public static CyvalixModule getModbusTCPControllerModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("Modbus_TCP_Controller");
        controllerModule.setExtendModule(getControllerModule());
        return controllerModule;
    }

    public static CyvalixModule getModbusRTUControllerModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("Modbus_RTU_Controller");
        controllerModule.setExtendModule(getControllerModule());
        return controllerModule;
    }

    public static CyvalixModule getSystemControllerModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("System_Controller");
        controllerModule.setExtendModule(getControllerModule());
        return controllerModule;
    }

    /**
     * Base for the point modules; FieldFactory binds the generic point fields to it.
     */
    public static CyvalixModule getPointModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("Point");
        return controllerModule;
    }

    public static CyvalixModule getBacnetIpPointModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("BACnet_IP_Point");
        controllerModule.setExtendModule(getPointModule());
        return controllerModule;
    }

    public static CyvalixModule getOpcUaPointModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("OPC_UA_Point");
        controllerModule.setExtendModule(getPointModule());
        return controllerModule;
    }

    public static CyvalixModule getModbusPointModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("Modbus_Point");
        controllerModule.setExtendModule(getPointModule());
        return controllerModule;
    }

    /**
     * Follows the same pattern as the other point variants, extending a newly built Point module.
     */
    public static CyvalixModule getSystemPointModule() {
        CyvalixModule controllerModule = new CyvalixModule();
        controllerModule.setTableName("System_Point");
        controllerModule.setExtendModule(getPointModule());
        return controllerModule;
    }
}

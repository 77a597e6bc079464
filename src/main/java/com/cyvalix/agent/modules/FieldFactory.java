/*
 * Builds the lists of fields that describe the columns of each point table: a generic point list
 * and lists for BACnet IP, OPC UA and Modbus points. Each list is bound to a module from
 * ModuleFactory, and every list begins with an id field from getIdField. getOpcUaPointFields first
 * copies the whole generic list and then appends its own id, controllerId and OPC UA columns under
 * the OPC UA module.
 */
package com.cyvalix.agent.modules;

import java.util.ArrayList;
import java.util.List;

public class FieldFactory {

    /**
     * Gives the field the name "id" and FieldType.ID, set through setters rather than the
     * three-argument constructor that getField uses.
     */
    public static CyvalixField getIdField(CyvalixModule module) {
        CyvalixField field = new CyvalixField();
        field.setName("id");
        field.setModule(module);
        field.setFieldType(CyvalixField.FieldType.ID);
        return field;
    }

    public static CyvalixField getField(String name, CyvalixModule module, CyvalixField.FieldType fieldType) {
        return new CyvalixField(name, module, fieldType);
    }

    /**
     * Each call builds a new module, new fields and a new list, so a caller can change the result
     * without touching what other calls return.
     */
    public static List<CyvalixField> getPointFields() {
        List<CyvalixField> fields = new ArrayList<>();

        CyvalixModule module = ModuleFactory.getPointModule();
        fields.add(getIdField(module));
        fields.add(getField("name", module, CyvalixField.FieldType.STRING));
        fields.add(getField("dataType", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("controllerId", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("writable", module, CyvalixField.FieldType.BOOLEAN));
        fields.add(getField("description", module, CyvalixField.FieldType.STRING));
        fields.add(getField("inUse", module, CyvalixField.FieldType.BOOLEAN));
        fields.add(getField("subscribed", module, CyvalixField.FieldType.BOOLEAN));
        fields.add(getField("threshold", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("operator", module, CyvalixField.FieldType.DECIMAL));
        fields.add(getField("createdTime", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("unit", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("pointUnit", module, CyvalixField.FieldType.STRING));
        fields.add(getField("interval", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("presentValue", module, CyvalixField.FieldType.NUMBER));

        return fields;
    }

    /**
     * Holds only id, controllerId and the BACnet-specific columns; the generic point columns are
     * not repeated here.
     */
    public static List<CyvalixField> getBacnetIpPointFields() {
        List<CyvalixField> fields = new ArrayList<>();

        CyvalixModule module = ModuleFactory.getBacnetIpPointModule();
        fields.add(getIdField(module));
        fields.add(getField("controllerId", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("instanceNumber", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("instanceType", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("stateTextEnumsStr", module, CyvalixField.FieldType.STRING));

        return fields;
    }

    public static List<CyvalixField> getOpcUaPointFields() {
        CyvalixModule module = ModuleFactory.getOpcUaPointModule();
        // The copied generic fields stay bound to the Point module, while the fields added below
        // are bound to the OPC UA point module.
        List<CyvalixField> fields = new ArrayList<>(getPointFields());
        fields.add(getIdField(module));
        fields.add(getField("controllerId", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("namespace", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("uaPointIdentifier", module, CyvalixField.FieldType.STRING));
        fields.add(getField("dataTypeIdentifier", module, CyvalixField.FieldType.NUMBER));

        return fields;
    }

    /**
     * Same shape as the BACnet list: id, controllerId and the register columns, all bound to the
     * Modbus point module.
     */
    public static List<CyvalixField> getModbusPointFields() {
        List<CyvalixField> fields = new ArrayList<>();

        CyvalixModule module = ModuleFactory.getModbusPointModule();
        fields.add(getIdField(module));
        fields.add(getField("controllerId", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("registerNumber", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("registerType", module, CyvalixField.FieldType.NUMBER));
        fields.add(getField("modbusDataType", module, CyvalixField.FieldType.NUMBER));

        return fields;
    }
}

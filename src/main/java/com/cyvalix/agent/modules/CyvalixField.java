/*
 * Describes one field by name, owning module and type. The no-argument constructor followed by the
 * setters gives the same result as the three-argument constructor, and nothing here checks that
 * the values agree.
 */
package com.cyvalix.agent.modules;

/**
 * A column of a module, by name and type; the type decides how InsertQueryBuilder binds its value.
 */
public class CyvalixField {

    public enum FieldType {
        ID,
        STRING,
        NUMBER,
        DECIMAL,
        BOOLEAN,
        ENUM
    }

    private String name;
    /**
     * Back-reference to the owning module; null until set when built without arguments.
     */
    private CyvalixModule module;
    private FieldType fieldType;

    public CyvalixField() {
    }

    public CyvalixField(String name, CyvalixModule module, FieldType fieldType) {
        this.name = name;
        this.module = module;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CyvalixModule getModule() {
        return module;
    }

    public void setModule(CyvalixModule module) {
        this.module = module;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: the definition of a property of an object type.
package com.serotonin.bacnet4j.obj;

public class ObjectPropertyTypeDefinition {
    private final PropertyTypeDefinition propertyTypeDefinition;

    ObjectPropertyTypeDefinition(PropertyTypeDefinition propertyTypeDefinition) {
        this.propertyTypeDefinition = propertyTypeDefinition;
    }

    public PropertyTypeDefinition getPropertyTypeDefinition() {
        return propertyTypeDefinition;
    }
}

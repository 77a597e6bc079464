// Stand-in for BACnet4J (no registry serves it), for runs and tests: the value class of a property.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.Encodable;

public class PropertyTypeDefinition {
    private final Class<? extends Encodable> clazz;

    PropertyTypeDefinition(Class<? extends Encodable> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Encodable> getClazz() {
        return clazz;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: an object's type and instance number.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

public class ObjectIdentifier extends Encodable {
    private final ObjectType objectType;
    private final int instanceNumber;

    public ObjectIdentifier(ObjectType objectType, int instanceNumber) {
        this.objectType = objectType;
        this.instanceNumber = instanceNumber;
    }

    public ObjectIdentifier(int objectType, int instanceNumber) {
        this(ObjectType.forId(objectType), instanceNumber);
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && ((ObjectIdentifier) o).objectType.equals(objectType)
                && ((ObjectIdentifier) o).instanceNumber == instanceNumber;
    }

    @Override
    public int hashCode() {
        return objectType.hashCode() * 31 + instanceNumber;
    }

    @Override
    public String toString() {
        return objectType + " " + instanceNumber;
    }
}

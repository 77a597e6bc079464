// Stand-in for BACnet4J (no registry serves it), for runs and tests: a single precision real value.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

public class Real extends Encodable {
    private final float value;

    public Real(float value) {
        this.value = value;
    }

    public float floatValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Real && Float.valueOf(value).equals(((Real) o).value);
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: an unsigned integer value.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

public class UnsignedInteger extends Encodable {
    public static final UnsignedInteger ZERO = new UnsignedInteger(0);
    private final long value;

    public UnsignedInteger(long value) {
        this.value = value;
    }

    public int intValue() {
        return (int) value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedInteger && ((UnsignedInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}

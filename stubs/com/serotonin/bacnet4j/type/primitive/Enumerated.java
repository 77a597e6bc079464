// Stand-in for BACnet4J (no registry serves it), for runs and tests: an enumerated value; subclasses name their known values.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

import java.math.BigInteger;

public class Enumerated extends Encodable {
    private final int value;
    private final String name;

    protected Enumerated(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int intValue() {
        return value;
    }

    public BigInteger bigIntegerValue() {
        return BigInteger.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Enumerated) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name != null ? name : Integer.toString(value);
    }
}

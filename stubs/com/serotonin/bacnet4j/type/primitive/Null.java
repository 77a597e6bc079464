// Stand-in for BACnet4J (no registry serves it), for runs and tests: the null value, written to release a priority.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

public class Null extends Encodable {
    public static final Null instance = new Null();

    private Null() {
    }

    @Override
    public String toString() {
        return "Null";
    }
}

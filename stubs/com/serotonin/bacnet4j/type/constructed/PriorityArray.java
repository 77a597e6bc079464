// Stand-in for BACnet4J (no registry serves it), for runs and tests: the 16 command priorities of an object; an empty slot holds Null.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.Arrays;

public class PriorityArray extends Encodable {
    private final Encodable[] values;

    public PriorityArray(Encodable[] values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}

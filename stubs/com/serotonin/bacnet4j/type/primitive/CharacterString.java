// Stand-in for BACnet4J (no registry serves it), for runs and tests: a text value.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

public class CharacterString extends Encodable {
    private final String value;

    public CharacterString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

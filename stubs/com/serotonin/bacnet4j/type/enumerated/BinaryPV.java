// Stand-in for BACnet4J (no registry serves it), for runs and tests: the value of a binary object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class BinaryPV extends Enumerated {
    public static final BinaryPV inactive = new BinaryPV(0, "inactive");
    public static final BinaryPV active = new BinaryPV(1, "active");

    private BinaryPV(int id, String name) {
        super(id, name);
    }
}

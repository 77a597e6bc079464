// Stand-in for BACnet4J (no registry serves it), for runs and tests: a device's segmentation support.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class Segmentation extends Enumerated {
    private Segmentation(int id) {
        super(id, null);
    }

    public static Segmentation forId(int id) {
        return new Segmentation(id);
    }
}

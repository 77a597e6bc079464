// Stand-in for BACnet4J (no registry serves it), for runs and tests: the algorithm that raised an event.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class EventType extends Enumerated {
    public static final EventType outOfRange = new EventType(5, "outOfRange");

    private EventType(int id, String name) {
        super(id, name);
    }
}

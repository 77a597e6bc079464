// Stand-in for BACnet4J (no registry serves it), for runs and tests: the event state of an object (numbers of the BACnet standard).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class EventState extends Enumerated {
    public static final EventState normal = new EventState(0, "normal");
    public static final EventState highLimit = new EventState(3, "highLimit");
    public static final EventState lowLimit = new EventState(4, "lowLimit");

    private EventState(int id, String name) {
        super(id, name);
    }
}

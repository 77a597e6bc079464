// Stand-in for BACnet4J (no registry serves it), for runs and tests: whether a notification is an alarm or an event.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class NotifyType extends Enumerated {
    public static final NotifyType alarm = new NotifyType(0, "alarm");

    private NotifyType(int id, String name) {
        super(id, name);
    }
}

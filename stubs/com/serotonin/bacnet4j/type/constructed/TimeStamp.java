// Stand-in for BACnet4J (no registry serves it), for runs and tests: the time an event was raised.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.Date;

public class TimeStamp extends Encodable {
    /**
     * Holds a java.util.Date, unlike BACnet4J, whose time stamp is a time, a sequence number or a
     * date-time.
     */
    private final Date time;

    public TimeStamp(Date time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return time.toString();
    }
}

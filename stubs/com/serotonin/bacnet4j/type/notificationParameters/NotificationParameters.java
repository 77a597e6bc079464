// Stand-in for BACnet4J (no registry serves it), for runs and tests: the values an out-of-range event carries.
package com.serotonin.bacnet4j.type.notificationParameters;

import com.serotonin.bacnet4j.type.Encodable;

public class NotificationParameters extends Encodable {
    private final Encodable exceedingValue;
    private final Encodable exceededLimit;

    public NotificationParameters(Encodable exceedingValue, Encodable exceededLimit) {
        this.exceedingValue = exceedingValue;
        this.exceededLimit = exceededLimit;
    }

    @Override
    public String toString() {
        return "exceedingValue=" + exceedingValue + ", exceededLimit=" + exceededLimit;
    }
}

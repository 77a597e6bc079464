// Stand-in for BACnet4J (no registry serves it), for runs and tests: asks the devices whose instance lies in the range (a null limit leaves that side open)
// to announce themselves.
package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class WhoIsRequest extends Service {
    private final UnsignedInteger low;
    private final UnsignedInteger high;

    public WhoIsRequest(UnsignedInteger low, UnsignedInteger high) {
        this.low = low;
        this.high = high;
    }

    public boolean isInRange(int instanceNumber) {
        return (low == null || instanceNumber >= low.intValue()) && (high == null || instanceNumber <= high.intValue());
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: told of each property read by RequestUtils.readProperties; true stops the reads.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public interface ReadListener {
    boolean progress(double progress, int deviceId, ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger pin, Encodable value);
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: a byte string (a BACnet/IP MAC address: 4 bytes of IPv4 address and 2 of port).
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.Arrays;

public class OctetString extends Encodable {
    private final byte[] value;

    public OctetString(byte[] value) {
        this.value = value;
    }

    public byte[] getBytes() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OctetString && Arrays.equals(((OctetString) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.toString(value);
    }
}

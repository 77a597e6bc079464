// Stand-in for BACnet4J (no registry serves it), for runs and tests: a device address: network number (0 = this network) and MAC address.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class Address extends Encodable {
    private final UnsignedInteger networkNumber;
    private final OctetString macAddress;

    public Address(int networkNumber, OctetString macAddress) {
        this.networkNumber = new UnsignedInteger(networkNumber);
        this.macAddress = macAddress;
    }

    public UnsignedInteger getNetworkNumber() {
        return networkNumber;
    }

    public OctetString getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && ((Address) o).networkNumber.equals(networkNumber) && ((Address) o).macAddress.equals(macAddress);
    }

    @Override
    public int hashCode() {
        return networkNumber.hashCode() * 31 + macAddress.hashCode();
    }

    /**
     * Prints the MAC as a.b.c.d:port, so it reads six MAC bytes. A shorter MAC throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public String toString() {
        return networkNumber + ":" + NetworkUtils.toString(macAddress);
    }
}

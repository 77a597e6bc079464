// Stand-in for BACnet4J (no registry serves it), for runs and tests: a local device's BACnet/IP network: its broadcast address, subnet prefix length and
// port. A simulated device hears this network's broadcasts when its (first hop) address lies in
// that subnet on that port.
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.primitive.OctetString;

public class IpNetwork {
    private final String broadcast;
    private final int subnet;
    private final int port;
    private Transport transport;

    IpNetwork(String broadcast, int subnet, int port) {
        this.broadcast = broadcast;
        this.subnet = subnet;
        this.port = port;
    }

    public Transport getTransport() {
        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public Address getLocalBroadcastAddress() {
        return new Address(0, IpNetworkUtils.toOctetString(broadcast, port));
    }

    /**
     * Whether the MAC address is on this network's subnet and port.
     */
    public boolean reaches(OctetString mac) {
        byte[] own = getLocalBroadcastAddress().getMacAddress().getBytes();
        byte[] other = mac.getBytes();
        // -1 << 32 stays -1 in Java, so prefix 0 takes mask 0 directly.
        int mask = subnet == 0 ? 0 : -1 << (32 - subnet);
        return own[4] == other[4] && own[5] == other[5] && (toInt(own) & mask) == (toInt(other) & mask);
    }

    private static int toInt(byte[] mac) {
        return ((mac[0] & 0xff) << 24) | ((mac[1] & 0xff) << 16) | ((mac[2] & 0xff) << 8) | (mac[3] & 0xff);
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: BACnet/IP MAC addresses (4 bytes of IPv4 address, 2 of port) to and from text.
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.type.primitive.OctetString;

public class IpNetworkUtils {
    public static String toIpString(OctetString mac) {
        byte[] b = mac.getBytes();
        return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
    }

    public static OctetString toOctetString(String ip, int port) {
        String[] parts = ip.trim().split("\\.");
        byte[] mac = new byte[6];
        for (int i = 0; i < 4; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i]);
        }
        mac[4] = (byte) (port >> 8);
        mac[5] = (byte) port;
        return new OctetString(mac);
    }
}

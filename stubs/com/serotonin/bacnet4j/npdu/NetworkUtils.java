// Stand-in for BACnet4J (no registry serves it), for runs and tests: MAC address text.
package com.serotonin.bacnet4j.npdu;

import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils;
import com.serotonin.bacnet4j.type.primitive.OctetString;

public class NetworkUtils {
    /**
     * A BACnet/IP MAC address as "a.b.c.d:port".
     */
    public static String toString(OctetString mac) {
        // Needs a 6-byte MAC, unlike BACnet4J.
        byte[] bytes = mac.getBytes();
        return IpNetworkUtils.toIpString(mac) + ":" + (((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff));
    }
}

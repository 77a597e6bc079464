// Stand-in for BACnet4J (no registry serves it), for runs and tests: a local device's transport: settings and the routers to remote networks.
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.type.primitive.OctetString;

import java.util.Map;

public interface Transport {
    void setTimeout(int timeout);

    void setRetries(int retries);

    void setSegTimeout(int segTimeout);

    void setSegWindow(int segWindow);

    void addNetworkRouter(int networkNumber, OctetString mac);

    Map<Integer, OctetString> getNetworkRouters();

    IpNetwork getNetwork();
}

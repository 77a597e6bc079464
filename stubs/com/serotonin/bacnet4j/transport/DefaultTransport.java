// Stand-in for BACnet4J (no registry serves it), for runs and tests: the transport of the simulated network. Simulated devices answer at once or never,
// and send no segments, so the timeout, retry and segment settings change nothing.
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.type.primitive.OctetString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultTransport implements Transport {
    private final IpNetwork network;
    private final Map<Integer, OctetString> networkRouters = new ConcurrentHashMap<>();

    public DefaultTransport(IpNetwork network) {
        this.network = network;
        network.setTransport(this);
    }

    @Override
    public void setTimeout(int timeout) {
    }

    @Override
    public void setRetries(int retries) {
    }

    @Override
    public void setSegTimeout(int segTimeout) {
    }

    @Override
    public void setSegWindow(int segWindow) {
    }

    @Override
    public void addNetworkRouter(int networkNumber, OctetString mac) {
        networkRouters.put(networkNumber, mac);
    }

    @Override
    public Map<Integer, OctetString> getNetworkRouters() {
        return networkRouters;
    }

    @Override
    public IpNetwork getNetwork() {
        return network;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: builds the IpNetwork a local device runs on.
package com.serotonin.bacnet4j.npdu.ip;

public class IpNetworkBuilder {
    private String broadcast;
    private int subnet;
    /**
     * Port defaults to 0 here; BACnet4J's defaults to 47808.
     */
    private int port;

    public IpNetworkBuilder withBroadcast(String broadcast, int subnet) {
        this.broadcast = broadcast;
        this.subnet = subnet;
        return this;
    }

    public IpNetworkBuilder withPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * The simulated network has no sockets to bind, so the bind address changes nothing.
     */
    public IpNetworkBuilder withLocalBindAddress(String localBindAddress) {
        return this;
    }

    public IpNetwork build() {
        return new IpNetwork(broadcast, subnet, port);
    }
}

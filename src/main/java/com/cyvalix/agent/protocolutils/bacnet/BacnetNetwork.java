/*
 * Holds the settings of one BACnet network as a mutable bean: broadcast address, interface
 * address, subnet and port. Each constructor fills a different subset of fields, and any field it
 * skips keeps its Java default, so port is 0 and the strings are null unless set later.
 */
package com.cyvalix.agent.protocolutils.bacnet;

public class BacnetNetwork {

    private String broadcast;
    private short subnet;
    private String interfaceAddress;
    /**
     * The listener hands this port on with every COV and alarm message, which lets later
     * processing tell networks apart.
     */
    private int port;

    public BacnetNetwork() {

    }
    /**
     * Uses the one address as both broadcast and interface address; port stays 0.
     */
    public BacnetNetwork(String networkAddress, short subnet) {
       this(networkAddress,networkAddress,subnet);
    }
    public BacnetNetwork(String broadcast, String networkAddress, short subnet) {
        this.broadcast = broadcast;
        this.interfaceAddress = networkAddress;
        this.subnet = subnet;
    }

    public BacnetNetwork(String broadcast, String networkAddress, short subnet, int port) {
        this.broadcast = broadcast;
        this.interfaceAddress = networkAddress;
        this.subnet = subnet;
        this.port = port;
    }

    /**
     * Sets only broadcast and port, so the interface address stays null and the subnet 0.
     */
    public BacnetNetwork(String broadcast, int port) {
        this.broadcast = broadcast;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public short getSubnet() {
        return subnet;
    }

    public void setSubnet(short subnet) {
        this.subnet = subnet;
    }

    public String getInterfaceAddress() {
        return interfaceAddress;
    }

    public void setInterfaceAddress(String interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    @Override
    public String toString() {
        return "Broadcast: "+broadcast+"; network address: "+ interfaceAddress +"'; port: "+this.port+"; subnet: "+subnet;
    }
}

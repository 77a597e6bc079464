/*
 * Stand-in for Modbus4J's IpParameters (no registry serves Modbus4J), for runs and tests: the host
 * and port of a Modbus TCP slave, as ModbusUtil sets them.
 */
package com.serotonin.modbus4j.ip;

public class IpParameters {
    private String host;
    /**
     * Port starts at 0 in this stub, unlike Modbus4J, which defaults to 502.
     */
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

/*
 * Stand-in for Modbus4J's ModbusFactory (no registry serves Modbus4J), for runs and tests: makes
 * ModbusMasters backed by j2mod, over TCP, or RTU over the streams of a SerialPortWrapper (which
 * names no port, so j2mod's own serial connection cannot be used).
 */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.io.AbstractModbusTransport;
import com.ghgande.j2mod.modbus.io.ModbusRTUTransport;
import com.ghgande.j2mod.modbus.net.AbstractSerialConnection;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.serial.SerialPortWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * Only TCP and RTU masters are made here, while Modbus4J's factory also makes ASCII and UDP
 * masters and slaves.
 */
public class ModbusFactory {

    /**
     * Without keepAlive, j2mod opens a new connection for every request.
     */
    public ModbusMaster createTcpMaster(IpParameters params, boolean keepAlive) {
        return new ModbusMaster(() -> new ModbusTCPMaster(params.getHost(), params.getPort(), Modbus.DEFAULT_TIMEOUT, !keepAlive, false));
    }

    /**
     * The wrapper must be open already; destroying the master closes it.
     */
    public ModbusMaster createRtuMaster(SerialPortWrapper wrapper) {
        return new ModbusMaster(() -> new RtuMaster(new WrapperConnection(wrapper)));
    }

    private static class RtuMaster extends AbstractModbusMaster {
        private final WrapperConnection connection;

        RtuMaster(WrapperConnection connection) {
            this.connection = connection;
        }

        @Override
        public void connect() throws Exception {
            connection.open();
            connection.transport.setTimeout(timeout);
            setTransaction(connection.transport.createTransaction());
        }

        @Override
        public void disconnect() {
            connection.close();
        }

        @Override
        public AbstractModbusTransport getTransport() {
            return connection.transport;
        }

        @Override
        public boolean isConnected() {
            return connection.isOpen();
        }
    }

    /**
     * j2mod's view of a SerialPortWrapper: reads wait for bytes on the wrapper's input stream up
     * to the timeout j2mod sets.
     */
    private static class WrapperConnection extends AbstractSerialConnection {
        private final SerialPortWrapper wrapper;
        private final ModbusRTUTransport transport = new ModbusRTUTransport();
        private InputStream in;
        private int timeout = Modbus.DEFAULT_TIMEOUT;

        WrapperConnection(SerialPortWrapper wrapper) {
            this.wrapper = wrapper;
        }

        /**
         * Modbus4J's serial master opens the wrapper itself during init; this only takes the
         * wrapper's input stream, so the port has to be open before the master connects.
         */
        @Override
        public void open() throws IOException {
            in = wrapper.getInputStream();
            transport.setCommPort(this);
        }

        @Override
        public AbstractModbusTransport getModbusTransport() {
            return transport;
        }

        @Override
        public int readBytes(byte[] buffer, int count) {
            int read = 0;
            long end = System.currentTimeMillis() + timeout;
            try {
                while (read < count && System.currentTimeMillis() < end) {
                    if (in.available() > 0) {
                        read += in.read(buffer, read, count - read);
                    } else {
                        Thread.sleep(1);
                    }
                }
            } catch (IOException | InterruptedException e) {
                return -1;
            }
            return read;
        }

        @Override
        public int writeBytes(byte[] buffer, int count) {
            try {
                OutputStream out = wrapper.getOutputStream();
                out.write(buffer, 0, count);
                out.flush();
                return count;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int bytesAvailable() {
            try {
                return in.available();
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public void close() {
            try {
                wrapper.close();
            } catch (Exception e) {
                // the port is gone either way
            }
            in = null;
        }

        @Override
        public int getBaudRate() {
            return wrapper.getBaudRate();
        }

        @Override
        public int getNumDataBits() {
            return wrapper.getDataBits();
        }

        @Override
        public int getNumStopBits() {
            return wrapper.getStopBits();
        }

        @Override
        public int getParity() {
            return wrapper.getParity();
        }

        @Override
        public String getPortName() {
            return wrapper.toString();
        }

        @Override
        public String getDescriptivePortName() {
            return getPortName();
        }

        @Override
        public void setComPortTimeouts(int mode, int readTimeout, int writeTimeout) {
            timeout = readTimeout;
        }

        @Override
        public boolean isOpen() {
            return in != null;
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public Set<String> getCommPorts() {
            return Collections.emptySet();
        }
    }
}

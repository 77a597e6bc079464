/*
 * Stand-in for a Modbus field device, for runs and tests: a j2mod slave, either Modbus TCP on
 * 127.0.0.1 at a port the run chooses or Modbus RTU on a serial port (for runs, one end of a
 * pseudo-terminal pair made by socat), holding the coils, discrete inputs, holding and input
 * registers the run sets, from offset 0 up.
 *
 *   java ... com.cyvalix.stubs.ModbusSlaveStub tcp PORT SLAVE_ID COILS INPUTS HOLDING INPUT_REGISTERS
 *   java ... com.cyvalix.stubs.ModbusSlaveStub rtu TTY  SLAVE_ID COILS INPUTS HOLDING INPUT_REGISTERS
 *
 * each range as comma-separated values, e.g. "1,0" or "7,16457,62915" (RTU at 9600 8N1).
 */
package com.cyvalix.stubs;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.net.InetAddress;
import java.util.Arrays;

public class ModbusSlaveStub {

    public static SimpleProcessImage image(String coils, String inputs, String holding, String inputRegisters) {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int value : values(coils)) {
            image.addDigitalOut(new SimpleDigitalOut(value != 0));
        }
        for (int value : values(inputs)) {
            image.addDigitalIn(new SimpleDigitalIn(value != 0));
        }
        for (int value : values(holding)) {
            image.addRegister(new SimpleRegister(value));
        }
        for (int value : values(inputRegisters)) {
            image.addInputRegister(new SimpleInputRegister(value));
        }
        return image;
    }

    public static ModbusSlave startTcp(int port, int slaveId, SimpleProcessImage image) throws Exception {
        return start(ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 5, false), slaveId, image);
    }

    public static ModbusSlave startRtu(String tty, int slaveId, SimpleProcessImage image) throws Exception {
        SerialParameters parameters = new SerialParameters(tty, 9600, 0, 0, 8, 1, 0, false);
        return start(ModbusSlaveFactory.createSerialSlave(parameters), slaveId, image);
    }

    private static ModbusSlave start(ModbusSlave slave, int slaveId, SimpleProcessImage image) throws ModbusException {
        slave.addProcessImage(slaveId, image);
        slave.open();
        return slave;
    }

    private static int[] values(String list) {
        return list.isEmpty() ? new int[0] : Arrays.stream(list.split(",")).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
    }

    public static void main(String[] args) throws Exception {
        SimpleProcessImage image = image(args[3], args[4], args[5], args[6]);
        if ("tcp".equals(args[0])) {
            startTcp(Integer.parseInt(args[1]), Integer.parseInt(args[2]), image);
        } else {
            startRtu(args[1], Integer.parseInt(args[2]), image);
        }
        System.out.println("Modbus " + args[0] + " slave " + args[2] + " on " + args[1]);
    }
}

/*
 * Stand-in for an RDM controller's SOAP web service (GetSlaveList, GetSlave, SetSlave), for runs and
 * tests. It holds the slaves it is given (AHU1 and AHU2 by default), each with an Input
 * (SupplyTemp), an Output (Fan) and two Parameters (Setpoint: Numeric 10..30 step 0.5; Mode:
 * Strings Auto/Manual/Eco). SetSlave changes Parameters only, and only to a value their details
 * allow; it answers true or false.
 * Run: java -cp <classes> com.cyvalix.stubs.RdmServer [port [slave...]]   (port 0 or none: a free port)
 */
package com.cyvalix.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class RdmServer extends SoapDeviceStub {
    /** One item of a slave; details are the parameter's type followed by min, max, step or its strings. */
    private static class Item {
        final String clazz, name, unit;
        final List<String> details;
        String value;

        Item(String clazz, String name, String value, String unit, String... details) {
            this.clazz = clazz;
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.details = Arrays.asList(details);
        }
    }

    private final Map<String, Map<String, Item>> slaves = new LinkedHashMap<>();

    /** Holds the named slaves, AHU1 and AHU2 when none are named. */
    public RdmServer(int port, String... slaveNames) throws IOException {
        super(port, "https://www.resourcedm.com/RDMServices/2017/03/24/");
        for (String slave : slaveNames.length > 0 ? slaveNames : new String[] {"AHU1", "AHU2"}) {
            Map<String, Item> items = new LinkedHashMap<>();
            for (Item item : new Item[] {new Item("Input", "SupplyTemp", "21.5", "C"), new Item("Output", "Fan", "On", ""),
                    new Item("Parameter", "Setpoint", "22", "C", "Numeric", "10", "30", "0.5"),
                    new Item("Parameter", "Mode", "Auto", "", "Strings", "Auto", "Manual", "Eco")}) {
                items.put(item.name, item);
            }
            slaves.put(slave, items);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/RDMServices";
    }

    public synchronized String getValue(String slave, String item) {
        return slaves.get(slave).get(item).value;
    }

    public synchronized void setValue(String slave, String item, String value) {
        slaves.get(slave).get(item).value = value;
    }

    @Override
    protected String answer(Element operation) throws Exception {
        String op = operation.getLocalName();
        StringBuilder reply = new StringBuilder();
        if (op.equals("GetSlaveList")) {
            reply.append("<Slaves>");
            slaves.keySet().forEach(s -> reply.append("<Slave><Name>").append(s).append("</Name><Status>Online</Status></Slave>"));
            reply.append("</Slaves>");
        } else {
            String slave = child(operation, "Controller").getTextContent();
            Map<String, Item> items = slaves.get(slave);
            if (items == null) {
                throw new IllegalArgumentException("Unknown controller " + slave);
            }
            if (op.equals("GetSlave")) {
                reply.append("<Slave><Name>").append(escape(slave)).append("</Name><Status>Online</Status><Items>");
                for (Item item : items.values()) {
                    reply.append("<Item><Class>").append(item.clazz).append("</Class><Name>").append(item.name)
                            .append("</Name><Value>").append(escape(item.value)).append("</Value><Unit>").append(item.unit).append("</Unit>");
                    if (!item.details.isEmpty()) {
                        String type = item.details.get(0);
                        reply.append("<Details><Type>").append(type).append("</Type>");
                        if (type.equals("Strings")) {
                            reply.append("<Strings>");
                            item.details.subList(1, item.details.size()).forEach(s -> reply.append("<String>").append(s).append("</String>"));
                            reply.append("</Strings>");
                        } else {
                            reply.append("<Min>").append(item.details.get(1)).append("</Min><Max>").append(item.details.get(2))
                                    .append("</Max><Step>").append(item.details.get(3)).append("</Step>");
                        }
                        reply.append("</Details>");
                    }
                    reply.append("</Item>");
                }
                reply.append("</Items></Slave>");
            } else if (op.equals("SetSlave")) {
                Map<Item, String> toSet = new LinkedHashMap<>();
                for (Element setting : children(child(operation, "Settings"))) {
                    Item item = items.get(child(setting, "Name").getTextContent());
                    String value = child(setting, "Value").getTextContent();
                    if (item == null || !allowed(item, value)) {
                        toSet = null;
                        break;
                    }
                    toSet.put(item, value);
                }
                if (toSet != null) {
                    toSet.forEach((item, value) -> item.value = value);
                }
                reply.append("<Result>").append(toSet != null).append("</Result>");
            } else {
                throw new IllegalArgumentException("Unknown operation " + op);
            }
        }
        return reply.toString();
    }

    private static boolean allowed(Item item, String value) {
        if (!item.clazz.equals("Parameter")) {
            return false;
        }
        if (item.details.get(0).equals("Strings")) {
            return item.details.subList(1, item.details.size()).contains(value);
        }
        try {
            double v = Double.parseDouble(value);
            return v >= Double.parseDouble(item.details.get(1)) && v <= Double.parseDouble(item.details.get(2));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        RdmServer server = new RdmServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        server.start();
        System.out.println("RDM stand-in at " + server.getUrl());
    }
}

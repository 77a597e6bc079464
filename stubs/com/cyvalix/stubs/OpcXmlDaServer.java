/*
 * Stand-in for an OPC XML-DA 1.0 server (a device's SOAP web service), for runs and tests.
 * Answers GetStatus, Browse, Read and Write from the items it holds: the branch "Plant" with the
 * items Plant.Temperature (double), Plant.Count (int), Plant.Pump (boolean) and Plant.Label
 * (string). A write changes the held value; an unknown item or a value of the wrong type comes back
 * with a ResultID and an Errors entry, as the specification does. With a browse page size set,
 * Browse returns that many elements at a time and a ContinuationPoint for the rest.
 * Run: java -cp <classes> com.cyvalix.stubs.OpcXmlDaServer [port]   (0 or none: a free port)
 */
package com.cyvalix.stubs;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class OpcXmlDaServer extends SoapDeviceStub {
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final String startTime = Instant.now().toString();
    private String serverState = "running";
    private int browsePageSize = Integer.MAX_VALUE;
    private String continuationPoint;

    public OpcXmlDaServer(int port) throws IOException {
        super(port, "http://opcfoundation.org/webservices/XMLDA/1.0/");
        items.put("Plant.Temperature", 21.5);
        items.put("Plant.Count", 7);
        items.put("Plant.Pump", true);
        items.put("Plant.Label", "Boiler 1");
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/OpcXmlDa/Service";
    }

    public void setServerState(String serverState) {
        this.serverState = serverState;
    }

    public void setBrowsePageSize(int browsePageSize) {
        this.browsePageSize = browsePageSize;
    }

    @Override
    protected String responseAttributes() {
        return continuationPoint == null ? "" : " ContinuationPoint=\"" + continuationPoint + "\" MoreElements=\"true\"";
    }

    public synchronized Object getValue(String itemName) {
        return items.get(itemName);
    }

    @Override
    protected String answer(Element operation) throws Exception {
        String rcvTime = Instant.now().toString();
        StringBuilder reply = new StringBuilder();
        // ClientRequestHandle is always empty here, whereas an XML-DA server echoes the handle the
        // client put in the request Options.
        String result = "RcvTime=\"" + rcvTime + "\" ReplyTime=\"" + Instant.now() + "\" ClientRequestHandle=\"\" RevisedLocaleID=\"en-us\" ServerState=\"" + serverState + "\"";
        StringBuilder errors = new StringBuilder();
        continuationPoint = null;
        switch (operation.getLocalName()) {
            case "GetStatus":
                reply.append("<GetStatusResult ").append(result).append("/>")
                        .append("<Status StartTime=\"").append(startTime).append("\" ProductVersion=\"1.0.0\">")
                        .append("<StatusInfo>").append(serverState).append("</StatusInfo><VendorInfo>Cyvalix OPC XML-DA stand-in</VendorInfo>")
                        .append("<SupportedLocaleIDs>en-us</SupportedLocaleIDs><SupportedInterfaceVersions>XML_DA_Version_1_0</SupportedInterfaceVersions></Status>");
                break;
            case "Browse":
                reply.append("<BrowseResult ").append(result).append("/>");
                String branch = operation.getAttribute("ItemName");
                Set<String> children = new LinkedHashSet<>();
                for (String name : items.keySet()) {
                    if (branch.isEmpty() || name.startsWith(branch + ".")) {
                        String rest = branch.isEmpty() ? name : name.substring(branch.length() + 1);
                        children.add((branch.isEmpty() ? "" : branch + ".") + rest.split("\\.")[0]);
                    }
                }
                String from = operation.getAttribute("ContinuationPoint");
                int start = from.isEmpty() ? 0 : Integer.parseInt(from);
                if (children.size() - start > browsePageSize) {
                    continuationPoint = String.valueOf(start + browsePageSize);
                }
                for (String child : new ArrayList<>(children).subList(start, start + Math.min(children.size() - start, browsePageSize))) {
                    boolean isItem = items.containsKey(child);
                    reply.append("<Elements Name=\"").append(escape(child.substring(child.lastIndexOf('.') + 1)))
                            .append("\" ItemPath=\"\" ItemName=\"").append(escape(child)).append("\" IsItem=\"").append(isItem)
                            .append("\" HasChildren=\"").append(!isItem).append("\"/>");
                }
                break;
            case "Read":
                reply.append("<ReadResult ").append(result).append("/><RItemList>");
                for (Element item : children(child(operation, "ItemList"))) {
                    String name = item.getAttribute("ItemName");
                    reply.append("<Items ItemPath=\"\" ItemName=\"").append(escape(name)).append("\" Timestamp=\"").append(rcvTime).append("\"");
                    Object value = getValue(name);
                    if (value == null) {
                        reply.append(" ResultID=\"E_UNKNOWNITEMNAME\"/>");
                        errors.append("<Errors ID=\"E_UNKNOWNITEMNAME\"><Text>The item name is not known: ").append(escape(name)).append("</Text></Errors>");
                    } else {
                        reply.append(">").append(typedValue(value)).append("<Quality QualityField=\"good\"/></Items>");
                    }
                }
                reply.append("</RItemList>").append(errors);
                break;
            case "Write":
                reply.append("<WriteResult ").append(result).append("/><RItemList>");
                for (Element item : children(child(operation, "ItemList"))) {
                    String name = item.getAttribute("ItemName");
                    reply.append("<Items ItemPath=\"\" ItemName=\"").append(escape(name)).append("\" Timestamp=\"").append(rcvTime).append("\"");
                    String error = write(name, child(item, "Value").getTextContent());
                    if (error != null) {
                        reply.append(" ResultID=\"").append(error).append("\"/>");
                        errors.append("<Errors ID=\"").append(error).append("\"><Text>Not written: ").append(escape(name)).append("</Text></Errors>");
                    } else {
                        // The new value and a DiagnosticInfo come back for every written item,
                        // whatever the request's ReturnValuesOnReply and ReturnDiagnosticInfo
                        // options say, whereas an XML-DA server follows those options.
                        reply.append("><DiagnosticInfo>written</DiagnosticInfo>").append(typedValue(getValue(name))).append("</Items>");
                    }
                }
                reply.append("</RItemList>").append(errors);
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + operation.getLocalName());
        }
        return reply.toString();
    }

    /** Stores the text as the item's type; returns the OPC error code when it cannot. */
    private String write(String name, String text) {
        Object old = items.get(name);
        if (old == null) {
            return "E_UNKNOWNITEMNAME";
        }
        try {
            if (old instanceof Double) {
                items.put(name, Double.parseDouble(text));
            } else if (old instanceof Integer) {
                items.put(name, Integer.parseInt(text));
            } else if (old instanceof Boolean) {
                if (!text.matches("true|false|1|0")) {
                    return "E_BADTYPE";
                }
                items.put(name, text.equals("true") || text.equals("1"));
            } else {
                items.put(name, text);
            }
            return null;
        } catch (RuntimeException e) {
            return "E_BADTYPE";
        }
    }

    private static String typedValue(Object value) {
        String type = value instanceof Double ? "xsd:double" : value instanceof Integer ? "xsd:int"
                : value instanceof Boolean ? "xsd:boolean" : "xsd:string";
        return "<Value xsi:type=\"" + type + "\">" + escape(value.toString()) + "</Value>";
    }

    public static void main(String[] args) throws Exception {
        OpcXmlDaServer server = new OpcXmlDaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("OPC XML-DA stand-in at " + server.getUrl());
    }
}

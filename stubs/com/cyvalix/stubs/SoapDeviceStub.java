/*
 * Shared part of the SOAP 1.1 device stand-ins (OpcXmlDaServer, RdmServer), for runs and tests:
 * a JDK HTTP server on 127.0.0.1 that parses each posted envelope and answers with an envelope
 * holding the operation's Response element (in the service's namespace) around what its subclass
 * builds for the body's operation element, or with a SOAP fault.
 */
package com.cyvalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SoapDeviceStub {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String namespace;
    private final HttpServer server;

    protected SoapDeviceStub(int port, String namespace) throws IOException {
        this.namespace = namespace;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Answers one operation: returns the content of its Response element, or throws to send a fault with the message. */
    protected abstract String answer(Element operation) throws Exception;

    /** Attributes for the Response element of the operation just answered; none by default. */
    protected String responseAttributes() {
        return "";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element soapBody = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            Element operation = children(soapBody).get(0);
            String op = operation.getLocalName();
            String content = answer(operation);
            body = "<" + op + "Response xmlns=\"" + namespace + "\"" + responseAttributes() + ">" + content + "</" + op + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The element children of a node, whitespace and text left out. */
    protected static List<Element> children(Node parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    /** The first child element with this local name, or null. */
    protected static Element child(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    protected static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

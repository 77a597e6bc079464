/*
 * Talks to an RDM web service over SOAP in three ways: it lists device names (GetSlaveList), reads
 * one device's points (GetSlave) and writes point values (SetSlave). Each call builds its message
 * on an envelope from getSoapEnvelope and sets a SOAPAction header of the endpoint plus
 * "?WebService=<operation>". The message goes out through a URL whose handler sets timeouts, and
 * the reply is written into a string. Replies are flattened by trim and then parsed by fixed node
 * positions, so the parsers depend on the exact element order the server sends. GetSlave and
 * SetSlave turn failures into an empty list or false, while GetSlaveList lets exceptions reach the
 * caller.
 */
package com.cyvalix.agent.protocolutils.rdm;

import com.cyvalix.agent.contexts.rdm.RDMPoint;
import com.cyvalix.agent.contexts.rdm.RDMPointClass;
import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.logger.CyvalixLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RDMSoapUtils
{

    private static final CyvalixLogger LOGGER = new CyvalixLogger(RDMUtils.class.getName());

    /**
     * Connections opened through this handler get a 60-second read timeout and a 10-second connect
     * timeout.
     */
    private static URLStreamHandler getUrlStreamHandler() {
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Rebuilding the URL from its text drops this custom handler, so openConnection
                // uses the platform's normal handler for the protocol instead of calling back into
                // this method.
                URL target = new URL(url.toString());
                URLConnection connection = target.openConnection();
                // Connection settings
                connection.setReadTimeout(60000); // 60 seconds
                connection.setConnectTimeout(10000); // 10 seconds
                return (connection);
            }
        };
    }

    /**
     * Returns the device names from the GetSlaveList reply; any exception from the connection, the
     * call or the parsing reaches the caller.
     */
    public static List<String> callGetSlaveListService(String soapEndpointUrl, String userName, String password) throws Exception {
        List<String> deviceList = new ArrayList<>();
        String soapAction = soapEndpointUrl + "?WebService=GetSlaveList";
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection soapConnection = soapConnectionFactory.createConnection();
        // Resolving an empty spec against the endpoint keeps the same address but attaches the
        // timeout handler, which is then used to open the connection for the call.
        URL endpoint = new URL(new URL(soapEndpointUrl), "", getUrlStreamHandler());
        SOAPMessage soapResponse = soapConnection.call(createGetSlaveListEnvelope(userName, password, soapAction), endpoint);
        System.out.println("Response Soap message");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        soapResponse.writeTo(out);
        soapConnection.close();
        // Bytes are decoded with the platform default charset.
        String res = new String(out.toByteArray());
        System.out.println(res);
        deviceList = getDeviceNameListFromResponse(res);
        return deviceList;
    }

    /**
     * Takes the element four getFirstChild steps below the document and treats each of its
     * children as one device, reading the text of that child's first child. After trim, input such
     * as <E><B><R><L><S><N>A</N></S><S><N>B</N></S></L></R></B></E> goes document→E→B→R→L and
     * yields [A, B]. If a node on the way is missing, a NullPointerException is thrown.
     */
    private static List<String> getDeviceNameListFromResponse(String res) throws Exception {
        List<String> deviceNameList = new ArrayList<>();

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // With this feature set, parsing fails on any reply that contains a DOCTYPE declaration.
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                // Removing the newlines and the spaces after tags stops indentation from becoming
                // text nodes, which would otherwise shift every getFirstChild step below.
                String trimmed = trim(res);

        Document document = docBuilder.parse (new InputSource(new StringReader(trimmed)));

        NodeList childNodes = document.getFirstChild().getFirstChild().getFirstChild().getFirstChild().getChildNodes();
        for(int i=0;i<childNodes.getLength();i++){
            Node slave = childNodes.item(i);
            Node name = slave.getFirstChild();
            deviceNameList.add(name.getTextContent());
        }

        return deviceNameList;
    }

    /**
     * The body holds only an empty ns:GetSlaveList element; the credentials, if any, go in the
     * header.
     */
    public static SOAPMessage createGetSlaveListEnvelope(String userName, String password, String soapAction) throws SOAPException, IOException {

        SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
        SOAPEnvelope envelope = getSoapEnvelope(userName, password, soapMessage);

        SOAPBody soapBody = envelope.getBody();
        soapBody.addChildElement("GetSlaveList", "ns");

        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);

        // Commits the header and content changes to the message before it is sent.
        soapMessage.saveChanges();

        return soapMessage;
    }

    /**
     * Declares the "ns" prefix used by every element this class adds. The ns:UserCredentials
     * header is added only when both user name and password are non-null; otherwise the header
     * stays empty.
     */
    private static SOAPEnvelope getSoapEnvelope(String userName, String password, SOAPMessage soapMessage) throws SOAPException {
        SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
        envelope.addNamespaceDeclaration("ns", "https://www.resourcedm.com/RDMServices/2017/03/24/");

        if(userName != null && password != null)
        {
            SOAPHeader soapHeader = envelope.getHeader();
            SOAPElement userCredentials = soapHeader.addChildElement("UserCredentials", "ns");
            userCredentials.addChildElement("UserName", "ns").addTextNode(userName);
            userCredentials.addChildElement("Password", "ns").addTextNode(password);
        }
        return envelope;
    }

    /**
     * Returns the points of one device. On any failure, including a parse failure, it logs the
     * error and returns an empty list, so a caller cannot tell an error from a device with no
     * points.
     */
    public static List<RDMPoint> callGetSlaveService(String soapEndpointUrl, String deviceName, String userName, String password) throws SOAPException {

        List<RDMPoint> pointList = new ArrayList<>();
        String soapAction = soapEndpointUrl + "?WebService=GetSlave";
        try {
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            URL endpoint = new URL(new URL(soapEndpointUrl), "", getUrlStreamHandler());
            SOAPMessage soapResponse = soapConnection.call(createGetSlaveEnvelope(soapAction, deviceName, userName, password), endpoint);
            System.out.println("Response Soap message");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            soapResponse.writeTo(out);
            soapConnection.close();
            String res = new String(out.toByteArray());
            System.out.println(res);
            pointList = getPointsListFromResponse(res);
        } catch (Exception e) {
            LOGGER.error("Exception occurred",e);
            return new ArrayList<>();
        }

        return pointList;
    }


    /**
     * Finds the item list by position: five getFirstChild steps, then two getNextSibling steps,
     * and the children of that element are the items. Each item's children are read in order as
     * class, name, value and unit. A missing node at any step raises a NullPointerException, which
     * callGetSlaveService catches.
     */
    private static List<RDMPoint> getPointsListFromResponse(String res) throws ParserConfigurationException, IOException, SAXException, ParseException {

        List<RDMPoint> pointList = new ArrayList<>();

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        String trimmed = trim(res);
        Document document = docBuilder.parse (new InputSource(new StringReader(trimmed)));
        NodeList items = document.getFirstChild().getFirstChild().getFirstChild().getFirstChild().getFirstChild().getNextSibling().getNextSibling().getChildNodes();



        for(int i=0;i<items.getLength();i++){
            Node item = items.item(i);
            Node clazz = item.getFirstChild();
            Node name = clazz.getNextSibling();
            Node value = name.getNextSibling();
            Node unit = value.getNextSibling();

            RDMPoint point = new RDMPoint();
            point.setName(name.getTextContent());
            // The name is stored as the path as well.
            point.setPath(name.getTextContent());
            // The text "On" gives a boolean true and "Off" a false, both with type BOOLEAN; other
            // text is tried as a double and kept as text if parsing fails.
            if(value.getTextContent().equalsIgnoreCase("On")) {
                point.setValue(true);
                point.setDataType(CyvalixDataType.BOOLEAN);
            }
            else if(value.getTextContent().equalsIgnoreCase("Off")){
                point.setValue(false);
                point.setDataType(CyvalixDataType.BOOLEAN);
            }
            else {
                // For example "21.5" becomes the number 21.5 and "abc" stays text; neither branch
                // sets a data type.
                try {
                    point.setValue(Double.parseDouble(value.getTextContent()));
                }
                catch (NumberFormatException ex){
                    point.setValue(value.getTextContent());
                }
            }
            point.setRdmPointClass(RDMPointClass.valueFromKey(clazz.getTextContent()));
            JSONObject jsonObject = new JSONObject();
            // Only PARAMETER points are marked writable and given the extra details element that
            // follows unit; the first child of that element is the type. For Numeric and Time,
            // min, max and step are the raw texts of the three nodes after type. For Strings, the
            // texts of the children of the node after type become a JSON array. Other points get
            // only unit.
            if(point.getRdmPointClass() == RDMPointClass.PARAMETER){
                point.setWritable(true);
                Node details = unit.getNextSibling();
                Node type = details.getFirstChild();
                jsonObject.put("type",type.getTextContent());
                jsonObject.put("unit",unit.getTextContent());

                switch(type.getTextContent()){
                    case "Numeric":
                    case "Time":
                        Node min = type.getNextSibling();
                        Node max = min.getNextSibling();
                        Node step = max.getNextSibling();
                        jsonObject.put("min",min.getTextContent());
                        jsonObject.put("max",max.getTextContent());
                        jsonObject.put("step",step.getTextContent());
                        break;
                    case "String":
                        break;
                    case "Strings":
                        NodeList strings = type.getNextSibling().getChildNodes();
                        JSONArray jsonArray = new JSONArray();
                        for(int k=0;k<strings.getLength();k++){
                            jsonArray.add(strings.item(k).getTextContent());
                        }
                        jsonObject.put("strings",jsonArray);
                        break;
                    // An unknown type is only logged; the point is still added, with type and unit
                    // only.
                    default:
                        LOGGER.error("Error while parsing points : Unknown type :"+type.getTextContent());
                }

            }
            else {
                jsonObject.put("unit",unit.getTextContent());
            }

            point.setDetails(jsonObject);
            pointList.add(point);

        }
        return pointList;
    }

    /**
     * Every newline becomes a space, then all spaces after each '>' are removed. For example
     * "<a>\n  <b>x</b>" becomes "<a><b>x</b>". Leading spaces of text that follows a tag are
     * dropped too, so "<v>  5</v>" becomes "<v>5</v>". Tabs and carriage returns are left in
     * place.
     */
    public static String trim(String input){
        // Remove newline characters
        String result = input.replace('\n', ' ');
// Remove spaces after > characters
        result = result.replaceAll(">[ ]*", ">");
        return result;
    }

    /**
     * The device name is the text of ns:Controller inside ns:GetSlave.
     */
    private static SOAPMessage createGetSlaveEnvelope(String soapAction, String deviceName, String userName, String password) throws SOAPException, IOException {
        SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
        SOAPEnvelope envelope = getSoapEnvelope(userName, password, soapMessage);

        SOAPBody soapBody = envelope.getBody();
        SOAPElement getSlaveNode = soapBody.addChildElement("GetSlave", "ns");
        SOAPElement controller = getSlaveNode.addChildElement("Controller","ns");

        controller.addTextNode(deviceName);

        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);

        soapMessage.saveChanges();

        return soapMessage;
    }

    /**
     * Sends all the given points in one SetSlave request. It returns the result of isWriteSuccess
     * on the reply, and any exception is logged and gives false.
     */
    public static boolean callSetSlaveService(String url, String device, List<RDMPoint> points, String userName, String password) {
        String soapAction = url + "?WebService=SetSlave";
        try {
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            URL endpoint = new URL(new URL(url), "", getUrlStreamHandler());
            SOAPMessage soapResponse = soapConnection.call(createSetSlaveEnvelope(soapAction, device, points, userName, password), endpoint);
            System.out.println("Response Soap message");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            soapResponse.writeTo(out);
            String res = new String(out.toByteArray());
            System.out.println(res);
            return isWriteSuccess(res);
        } catch (Exception e) {
            LOGGER.error("Exception occurred",e);
            return false;
        }
    }

    /**
     * Success is judged by a substring search for "true" across the whole trimmed reply text, not
     * by reading one particular element.
     */
    private static boolean isWriteSuccess(String res) {
        String trimmed = trim(res);
        return trimmed.contains("true");
    }

    /**
     * Adds one ns:Setting per point, in list order, each holding Name and Value text. Value is
     * getValue().toString(), so a Double 21.5 is sent as "21.5" and a Boolean true as "true". An
     * empty list sends an empty Settings element.
     */
    private static SOAPMessage createSetSlaveEnvelope(String soapAction, String deviceName, List<RDMPoint> points, String userName, String password) throws SOAPException, IOException {
        SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
        SOAPEnvelope envelope = getSoapEnvelope(userName, password, soapMessage);

        SOAPBody soapBody = envelope.getBody();
        SOAPElement setSlaveNode = soapBody.addChildElement("SetSlave", "ns");
        SOAPElement controller = setSlaveNode.addChildElement("Controller","ns");

        controller.addTextNode(deviceName);

        SOAPElement settings = setSlaveNode.addChildElement("Settings","ns");
        for(RDMPoint point : points){
            SOAPElement setting = settings.addChildElement("Setting","ns");
            SOAPElement name = setting.addChildElement("Name","ns");
            SOAPElement value = setting.addChildElement("Value","ns");

            name.addTextNode(point.getName());
            value.addTextNode(point.getValue().toString());

        }

        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);

        soapMessage.saveChanges();

        return soapMessage;
    }
}

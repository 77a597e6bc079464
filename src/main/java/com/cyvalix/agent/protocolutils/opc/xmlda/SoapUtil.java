/*
 * Talks to an OPC XML-DA server over SOAP, building Browse, Read, Write, GetStatus and Subscribe
 * request envelopes with SAAJ and sending each on a newly created SOAPConnection. Replies are
 * written out to a string and logged, and all but the Subscribe reply are parsed again with a DOM
 * parser that rejects DOCTYPE declarations, then read by fixed child positions under Envelope and
 * Body. Discovery walks the server's browse tree recursively, gathering leaf items into a static
 * list that discoverAllPoints resets under the class lock and getDetectedPoints hands out. Reading
 * and writing match reply items to the caller's points by path, store typed values on those same
 * point objects, and return a data object keyed by path. Browse and Read connect through a URL
 * handler that adds connect and read timeouts, while Write, GetStatus and Subscribe pass the
 * endpoint string as given.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaController;
import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaPoint;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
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
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static, so an instance made through the package-private constructor carries no
 * state of its own.
 */
public class SoapUtil {
	/**
	 * Result list of the current or latest discovery: callSoapBrowseService appends to it,
	 * discoverAllPoints replaces it, and getDetectedPoints returns it. Only discoverAllPoints
	 * takes the class lock, so getDetectedPoints may return a list that a running walk is still
	 * filling.
	 */
	private static List<OpcXmlDaPoint> detectedPoints = new ArrayList<>();
	private static Logger log = Logger.getLogger(SoapUtil.class);

	/**
	 * Supplies the handler that browse and read attach to their endpoint URL, so a connection
	 * opened through that URL gets a 10 s connect timeout and a 60 s read timeout.
	 */
	private static URLStreamHandler getUrlStreamHandler() {
		return new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException {
				// Re-parsing the address builds a URL with the default handler for its scheme;
				// calling url.openConnection() here would instead come back into this same method.
				URL target = new URL(url.toString());
				URLConnection connection = target.openConnection();
				// 60 * 1000 = 60000 ms for reads and 10 * 1000 = 10000 ms to connect; a server
				// slower than that makes the SOAP call fail.
				connection.setReadTimeout(60 * 1000);
				connection.setConnectTimeout(10 * 1000);
				return (connection);
			}
		};
	}

	SoapUtil() {

	}

	/**
	 * Browses one branch: sends a Browse for browseRequest's item name, adds each leaf in the
	 * reply to detectedPoints, calls itself for each sub-branch, and then once more for the same
	 * branch if the reply carries a continuation point. Exceptions are caught and logged here, so
	 * a failing branch ends only its own call while points found elsewhere stay in the list and
	 * the parent call goes on with its siblings. Recursion depth follows the depth of the server's
	 * tree.
	 */
	private static void callSoapBrowseService(String soapEndpointUrl, BrowseRequest browseRequest, long controllerId) {
		String soapAction = "http://opcfoundation.org/webservices/XMLDA/1.0/Browse";
		try {

			// Each call, recursive ones included, makes its own message, factories and connection.
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage soapMessage = messageFactory.createMessage();
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapConnection = soapConnectionFactory.createConnection();

			// Resolving an empty spec against the parsed endpoint keeps its address while
			// attaching the timeout handler from getUrlStreamHandler.
			URL endpoint = new URL(new URL(soapEndpointUrl), "", getUrlStreamHandler());
			SOAPMessage soapResponse = soapConnection.call(createBrowseEnvelope(soapMessage, soapAction, browseRequest),
					endpoint);

			log.debug("Response Soap message");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soapResponse.writeTo(out);
			// Bytes are decoded with the platform default charset before being parsed as XML.
			String res = new String(out.toByteArray());
			log.debug(res);

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// With this feature on, parse throws on any reply that contains a DOCTYPE declaration,
			// which lands in the catch below.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.parse(new InputSource(new StringReader(res)));
			// Envelope, then Body, then the BrowseResponse element, each taken as the first child;
			// a reply with a Header or whitespace text nodes before these would point the path at
			// the wrong node.
			NodeList elements = document.getFirstChild().getFirstChild().getFirstChild().getChildNodes();

			// Index 0 is passed over; every later child must carry IsItem and ItemName attributes,
			// since a missing one gives null from getNamedItem and the resulting
			// NullPointerException ends this call in the catch.
			for (int i = 1; i < elements.getLength(); i++) {
				// Only the exact text "true" marks a leaf; any other value, "false" or even "1",
				// is browsed as a branch.
				if (elements.item(i).getAttributes().getNamedItem("IsItem").getNodeValue().equals("true")) {
					OpcXmlDaPoint point = new OpcXmlDaPoint();
					// Path and name both take ItemName; the path is the key readValues and
					// writeValues later match reply items against.
					point.setPath(elements.item(i).getAttributes().getNamedItem("ItemName").getNodeValue());
					point.setName(elements.item(i).getAttributes().getNamedItem("ItemName").getNodeValue());
					// The type stays MISC until a read or write reply sets the actual one.
					point.setDataType(CyvalixDataType.MISC);
					point.setControllerId(controllerId);
					// Points accumulate in the shared static list across the whole recursive walk;
					// discoverAllPoints lets one discovery walk at a time.
					detectedPoints.add(point);
				}
				else {
					BrowseRequest branchRequest = new BrowseRequest();
					branchRequest.setItemName(elements.item(i).getAttributes().getNamedItem("ItemName").getNodeValue());
					// Descends before the remaining siblings are handled, so leaves are gathered
					// depth first.
					callSoapBrowseService(soapEndpointUrl, branchRequest, controllerId);
				}
			}
			// A server that holds back elements names a ContinuationPoint on the BrowseResponse; the
			// branch is browsed again from there.
			Node continuationPoint = document.getFirstChild().getFirstChild().getFirstChild().getAttributes().getNamedItem("ContinuationPoint");
			// An absent and an empty ContinuationPoint both mean the branch is complete.
			if (continuationPoint != null && !continuationPoint.getNodeValue().isEmpty()) {
				BrowseRequest continuationRequest = new BrowseRequest();
				// The same item name plus the server's continuation point resumes that branch
				// where the last reply stopped; the new reply's elements are handled like the
				// first.
				continuationRequest.setItemName(browseRequest.getItemName());
				continuationRequest.setContinuationPoint(continuationPoint.getNodeValue());
				callSoapBrowseService(soapEndpointUrl, continuationRequest, controllerId);
			}

			soapConnection.close();
		} catch (Exception e) {
			// Logs at error level without the cause, then the exception with its stack trace at
			// info level.
			log.error(
					"\nError occurred while sending SOAP Request to Server!\nMake sure you have the correct endpoint URL and SOAPAction!\n");
			log.info("Exception occurred ",e);
		}

	}
	/**
	 * Runs one whole discovery under the SoapUtil class lock: starts a new list, browses from the
	 * root and returns that list. The returned list is the same object getDetectedPoints gives out
	 * until the next discovery; if the root browse fails, it comes back empty because
	 * callSoapBrowseService swallows the exception.
	 */
	static synchronized List<OpcXmlDaPoint> discoverAllPoints(String soapEndpointUrl, long controllerId) {
		// Every discovery starts a new shared result list, so a later one leaves a list a caller
		// still holds alone.
		detectedPoints = new ArrayList<>();
		BrowseRequest browseRequest = new BrowseRequest();
		browseRequest.setItemName("");   //root
		callSoapBrowseService(soapEndpointUrl, browseRequest, controllerId);
		return detectedPoints;

	}

	/**
	 * Same as discoverAllPoints, taking the endpoint and id from the controller.
	 */
	static List<OpcXmlDaPoint> discoverPoints(OpcXmlDaController controller) {
		 return discoverAllPoints(controller.getUrl(),controller.getId());
	}

	/**
	 * Reads current values for items in one Read call and writes each returned value and its data
	 * type onto the matching point objects themselves, so the caller's points change too. Parse
	 * errors, a reply item not among items, or a malformed number propagate to the caller after
	 * the connection is closed; only InterruptedException is turned into an exception text on the
	 * returned object.
	 */
	static CyvalixDataObject readValues(Collection<CyvalixPoint> items, String soapEndPointURL,
										JSONObject controller) throws Exception {

		ReadRequest readRequest = new ReadRequest();
		// Copies the collection into a list, but the point objects are shared, so the setValue
		// calls below reach the caller's points.
		readRequest.setItemList(new ArrayList<>(items));
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();

		// Made before the call so the interrupted branch below has an object to mark and return.
		CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(controller, CyvalixControllerType.OPC_XML_DA);
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		// Created outside the try so the finally block can close it on every way out of the try.
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();

		try {
			String soapAction = "http://opcfoundation.org/webservices/XMLDA/1.0/Read";

			// Same endpoint construction as browsing, so reads get the same timeouts.
			URL endpoint = new URL(new URL(soapEndPointURL), "", getUrlStreamHandler());
			SOAPMessage soapResponse = soapConnection.call(createReadEnvelope(soapMessage, soapAction, readRequest),
					endpoint);
			log.debug("Response Soap message");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soapResponse.writeTo(out);
			String res = new String(out.toByteArray());

			log.debug(res);

			log.debug(res);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.parse(new InputSource(new StringReader(res)));
			// Envelope, Body and ReadResponse are taken as first children; the second child of
			// ReadResponse is expected to hold one child element per returned item.
			NodeList itemList = document.getFirstChild().getFirstChild().getFirstChild().getChildNodes().item(1)
					.getChildNodes();
			log.debug("itemList " + itemList);
			for (int i = 0; i < itemList.getLength(); i++) {
				// Each reply item must carry ItemName, which is matched against point paths;
				// without it this lookup throws and the read ends.
				String itemName = itemList.item(i).getAttributes().getNamedItem("ItemName").getNodeValue();
				String itemType;
				 // An item whose first child has no xsi:type, such as one reported with an error
				 // instead of a value, is skipped and left without a value.
				 try {
					 // The type is taken from the first child, expected to be the Value element,
					 // and looked up by the literal qualified name "xsi:type"; a reply that binds
					 // the schema-instance namespace to another prefix fails this lookup and the
					 // item is set to null.
					 itemType = itemList.item(i).getChildNodes().item(0).getAttributes().getNamedItem("xsi:type")
								.getNodeValue();
				 } catch (Exception ex) {
					 log.debug(ex.getMessage());
					 // Every point with this path is set to null, not only the first one.
					 items.stream().filter(p -> ((OpcXmlDaPoint) p).getPath().equals(itemName)).forEach(p -> p.setValue(null));
					 continue;
				 }
				log.debug("itemType " + itemType);

				// Cases match the literal "xsd:" prefix; a type written with another prefix falls
				// through to default and is stored as raw text with type MISC.
				switch (itemType) {
				case "xsd:int":
				case "xsd:short":
				case "xsd:long": {
					// Long.parseLong turns "42" into 42L but throws on "12.5" or empty text, and
					// that NumberFormatException aborts the whole read.
					long itemValueNumber = Long
							.parseLong(itemList.item(i).getChildNodes().item(0).getTextContent());
					// A new copy of the points is made for each reply item, so each lookup costs
					// one pass over all points.
					CyvalixJavaPoint num_point = getCyvalixJavaPointFromList(itemName, new ArrayList<>(items));
					// A reply item with no matching point aborts the read; points already set
					// earlier in the loop keep their new values.
					if (num_point != null) {
						num_point.setValue(itemValueNumber);
						num_point.setDataType(CyvalixDataType.NUMBER);
					} else
						throw new Exception(itemName + " Not found in itemlist");

					break;

				}
				case "xsd:float":
				case "xsd:double":
				case "xsd:decimal": {
					String dec_value = itemList.item(i).getChildNodes().item(0).getTextContent();
					// Double.parseDouble reads "1.5E3" as 1500.0 and accepts "NaN"; empty text
					// throws and aborts the read.
					double itemValueDec = Double.parseDouble(dec_value);
					CyvalixJavaPoint dec_point = getCyvalixJavaPointFromList(itemName, new ArrayList<>(items));

					if (dec_point != null) {

						dec_point.setValue(itemValueDec);
						dec_point.setDataType(CyvalixDataType.DECIMAL);
					} else
						throw new Exception(itemName + "Not found in itemlist");
					break;

				}
				case "xsd:boolean": {
					String bool_value = itemList.item(i).getChildNodes().item(0).getTextContent();
					// Only "True", "true" and "1" give true; "TRUE", "0" or any other text gives
					// false.
					Boolean itemValueBool = bool_value.equals("True") || bool_value.equals("true")
							|| bool_value.equals("1");

					CyvalixJavaPoint bool_point = getCyvalixJavaPointFromList(itemName, new ArrayList<>(items));

					if (bool_point != null) {
						bool_point.setValue(itemValueBool);
						bool_point.setDataType(CyvalixDataType.BOOLEAN);
					} else
						throw new Exception(itemName + "Not found in itemlist");
					break;
				}
				case "xsd:string": {
					String str_value = itemList.item(i).getChildNodes().item(0).getTextContent();

					CyvalixJavaPoint str_point = getCyvalixJavaPointFromList(itemName, new ArrayList<>(items));

					if (str_point != null) {

						str_point.setValue(str_value);
						str_point.setDataType(CyvalixDataType.STRING);
					} else
						throw new Exception(itemName + "Not found in itemlist");
					break;
				}
				default: {
					// Any other type, for example "xsd:dateTime", keeps its text as is with type
					// MISC.
					String un_value = itemList.item(i).getChildNodes().item(0).getTextContent();

					CyvalixJavaPoint un_point = getCyvalixJavaPointFromList(itemName, new ArrayList<>(items));

					if (un_point != null) {

						un_point.setValue(un_value);
						un_point.setDataType(CyvalixDataType.MISC);
					} else
						throw new Exception(itemName + "Not found in itemlist");
					break;
				}
				}
			}

			// Every requested point is reported, including ones the response skipped.
			for(CyvalixPoint item: items) {
				// Keys are point paths; a point missing from the reply entirely reports whatever
				// value it held before this call.
				cyvalixDataObject.addData(((OpcXmlDaPoint)item).getPath(), item.getValue());
			}

		}
		catch (InterruptedException ex) {
			// The interruption is recorded on the returned data object instead of being rethrown.
			log.warn("Interrupted "+ex.getMessage());
			cyvalixDataObject.setException("Interrupted : "+ex.getMessage());
		}
		finally {
			try {
				log.info("Closing connection");
				// Runs on success, on the interrupted path and when an exception propagates, so
				// each read closes its connection.
				soapConnection.close();
			} catch (SOAPException e) {
				log.warn("Exception while closing connection ",e);
			}
		}

		return cyvalixDataObject;
	}

	/**
	 * Finds a point whose path equals itemName, casting each point it checks to OpcXmlDaPoint, and
	 * returns null when none matches so callers can reject unknown reply items.
	 */
	private static CyvalixJavaPoint getCyvalixJavaPointFromList(String itemName, List<CyvalixPoint> items) {

		Object javaPoint = items.stream().filter(p -> ((OpcXmlDaPoint)p).getPath().equals(itemName)).findAny().orElse(null);
		// Every matched point must also be a CyvalixJavaPoint; a point of another type throws
		// ClassCastException here.
		return (CyvalixJavaPoint) javaPoint;
	}

	/**
	 * Sends one Write carrying each point's current value, then parses the reply the same way
	 * readValues does and stores the returned values and types back onto the same points before
	 * reporting them by path. The list is used as given, without copying, for both the request and
	 * the lookups; any failure, including a reply item with no matching point, propagates and no
	 * data object is returned.
	 */
	static CyvalixDataObject writeValues(List<CyvalixPoint> items, String soapEndPointURL, JSONObject controller) throws Exception {
		WriteRequest writeRequest = new WriteRequest();
		writeRequest.setItemList(items);
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();

		String soapAction = "http://opcfoundation.org/webservices/XMLDA/1.0/Write";
		// The endpoint goes in as a plain string, so the timeouts from getUrlStreamHandler do not
		// apply to writes.
		SOAPMessage soapResponse = soapConnection.call(createWriteEnvelope(soapMessage, soapAction, writeRequest),
				soapEndPointURL);
		log.debug("Response Soap message");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapResponse.writeTo(out);
		// The connection is closed once the reply is buffered, before parsing starts.
		soapConnection.close();
		String res = new String(out.toByteArray());

		log.debug(res);
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document document = docBuilder.parse(new InputSource(new StringReader(res)));
		// Envelope, Body and WriteResponse are taken as first children, and the second child of
		// WriteResponse as the list of returned items.
		NodeList itemList = document.getFirstChild().getFirstChild().getFirstChild().getChildNodes().item(1)
				.getChildNodes();
		for (int i = 0; i < itemList.getLength(); i++) {
			String itemName = itemList.item(i).getAttributes().getNamedItem("ItemName").getNodeValue();
			String itemType;
			try {
				// Unlike readValues, the value is read from each item's second child; an item with
				// fewer than two children, or whose second child has no "xsi:type" attribute, has
				// its points set to null.
				itemType = itemList.item(i).getChildNodes().item(1).getAttributes().getNamedItem("xsi:type")
						.getNodeValue();
			} catch (Exception ex) {
				// An item reported with an error instead of a value is left without one.
				items.stream().filter(p -> ((OpcXmlDaPoint) p).getPath().equals(itemName)).forEach(p -> p.setValue(null));
				continue;
			}

			// Same mapping as readValues: int, short and long become NUMBER, float, double and
			// decimal DECIMAL, boolean BOOLEAN, string STRING, and anything else MISC as text.
			switch (itemType) {
			case "xsd:int":
			case "xsd:short":
			case "xsd:long": {
				// Parse failures here, such as "3.7" for an integer type, propagate out of
				// writeValues.
				long itemValueNumber = Long.parseLong(itemList.item(i).getChildNodes().item(1).getTextContent());

				CyvalixJavaPoint num_point = getCyvalixJavaPointFromList(itemName, items);
				if (num_point != null) {

					num_point.setValue(itemValueNumber);
					num_point.setDataType(CyvalixDataType.NUMBER);
				} else
					throw new Exception(itemName + "Not found in itemlist");
				break;

			}
			case "xsd:float":
			case "xsd:double":
			case "xsd:decimal": {
				String dec_value = itemList.item(i).getChildNodes().item(1).getTextContent();
				double itemValueDec = Double.parseDouble(dec_value);

				CyvalixJavaPoint dec_point = getCyvalixJavaPointFromList(itemName, items);

				if (dec_point != null) {
					dec_point.setValue(itemValueDec);
					dec_point.setDataType(CyvalixDataType.DECIMAL);
				} else
					throw new Exception(itemName + "Not found in itemlist");

				break;

			}
			case "xsd:boolean": {
				String bool_value = itemList.item(i).getChildNodes().item(1).getTextContent();
				// Same rule as reads: "True", "true" or "1" is true, anything else false.
				Boolean itemValueBool = bool_value.equals("True") || bool_value.equals("true")
						|| bool_value.equals("1");

				CyvalixJavaPoint bool_point = getCyvalixJavaPointFromList(itemName, items);

				if (bool_point != null) {

					bool_point.setValue(itemValueBool);
					bool_point.setDataType(CyvalixDataType.BOOLEAN);
				} else
					throw new Exception(itemName + "Not found in itemlist");

				break;
			}
			case "xsd:string": 
			{
				String str_value = itemList.item(i).getChildNodes().item(1).getTextContent();

				CyvalixJavaPoint str_point = getCyvalixJavaPointFromList(itemName, items);

				if (str_point != null) {

					str_point.setValue(str_value);
					str_point.setDataType(CyvalixDataType.STRING);
				} else
					throw new Exception(itemName + "Not found in itemlist");

				break;
			}
			default: 
			{
				String un_value = itemList.item(i).getChildNodes().item(1).getTextContent();

				CyvalixJavaPoint un_point = getCyvalixJavaPointFromList(itemName, items);

				if (un_point != null) {

					un_point.setValue(un_value);
					un_point.setDataType(CyvalixDataType.MISC);
				} else
					throw new Exception(itemName + "Not found in itemlist");

				break;
			}
			}
		}

		// Built only after every reply item has been handled, so nothing is returned when parsing
		// fails part way.
		CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(controller, CyvalixControllerType.OPC_XML_DA);
		for(CyvalixPoint item: items) {
			cyvalixDataObject.addData(((OpcXmlDaPoint)item).getPath(), item.getValue());
		}


		return cyvalixDataObject;


	}

	/**
	 * Sends GetStatus and fills a GetStatusResponse from fixed positions: the first child of the
	 * response element supplies receive and reply times, request handle, locale and server state,
	 * and the second supplies start time, product version and its child elements. Any attribute
	 * missing from the reply gives null from getNamedItem and a NullPointerException out of this
	 * method.
	 */
	public static GetStatusResponse getStatus(String soapEndpointURL, GetStatusRequest getStatusRequest)
			throws SOAPException, IOException, ParserConfigurationException, SAXException {
		String soapAction = "http://opcfoundation.org/webservices/XMLDA/1.0/GetStatus";
		GetStatusResponse statusResponse = new GetStatusResponse();
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		SOAPMessage soapResponse = soapConnection
				.call(createGetStatusEnvelope(soapMessage, soapAction, getStatusRequest), soapEndpointURL);
		log.debug("Response Soap message");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapResponse.writeTo(out);
		String res = new String(out.toByteArray());

		log.debug(res);
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document document = docBuilder.parse(new InputSource(new StringReader(res)));
		NodeList elements = document.getFirstChild().getFirstChild().getFirstChild().getChildNodes();
		statusResponse.setReceiveTime(elements.item(0).getAttributes().getNamedItem("RcvTime").getNodeValue());
		statusResponse.setReplyTime(elements.item(0).getAttributes().getNamedItem("ReplyTime").getNodeValue());
		statusResponse.setClientRequestHandle(
				elements.item(0).getAttributes().getNamedItem("ClientRequestHandle").getNodeValue());
		statusResponse.setRevisedLocaleID(elements.item(0).getAttributes().getNamedItem("RevisedLocaleID").getNodeValue());
		statusResponse.setServerStatus(elements.item(0).getAttributes().getNamedItem("ServerState").getNodeValue());
		statusResponse.setStartTime(elements.item(1).getAttributes().getNamedItem("StartTime").getNodeValue());
		statusResponse.setProductVersion(elements.item(1).getAttributes().getNamedItem("ProductVersion").getNodeValue());
		// StatusInfo and VendorInfo are expected as the first two children, so the lists below
		// start at index 2.
		statusResponse.setStatusInfo(elements.item(1).getChildNodes().item(0).getTextContent());
		statusResponse.setVendorInfo(elements.item(1).getChildNodes().item(1).getTextContent());
		// One index serves both loops, so the second resumes where the first stopped. For children
		// StatusInfo, VendorInfo, SupportedLocaleIDs, SupportedLocaleIDs,
		// SupportedInterfaceVersions the first loop takes indices 2 and 3, stops at 4, and the
		// second takes 4; a child of any other name, or a locale after an interface version, ends
		// the collection.
		int i = 2;
		List<String> supportedLocaleIDs = new ArrayList<>();
		List<String> supportedInterfaceVersions = new ArrayList<>();
		while (i < elements.item(1).getChildNodes().getLength()
				&& elements.item(1).getChildNodes().item(i).getNodeName().equals("SupportedLocaleIDs")) {
			supportedLocaleIDs.add(elements.item(1).getChildNodes().item(i).getTextContent());
			i++;
		}
		while (i < elements.item(1).getChildNodes().getLength()
				&& elements.item(1).getChildNodes().item(i).getNodeName().equals("SupportedInterfaceVersions")) {
			supportedInterfaceVersions.add(elements.item(1).getChildNodes().item(i).getTextContent());
			i++;
		}
		statusResponse.setSupportedLocaleIDs(supportedLocaleIDs);
		statusResponse.setSupportedInterfaceVersions(supportedInterfaceVersions);
		soapConnection.close();
		return statusResponse;

	}

	/**
	 * Fills the message with a Browse request for browseRequest's item name, resumed from its
	 * continuation point, adds the SOAPAction header and saves the changes so the message is ready
	 * for SOAPConnection.call.
	 */
	private static SOAPMessage createBrowseEnvelope(SOAPMessage soapMessage, String soapAction,
													BrowseRequest browseRequest) throws SOAPException, IOException {
		SOAPPart soapPart = soapMessage.getSOAPPart();
		// SOAP Envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();
		// The xsi and xsd prefixes are declared on the envelope of each request this class builds.
		envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");

		// SOAP Body
		SOAPBody soapBody = envelope.getBody();
		SOAPElement browse = soapBody.addChildElement("Browse", "", "http://opcfoundation.org/webservices/XMLDA/1.0/");
		browse.addAttribute(envelope.createName("ItemName"), browseRequest.getItemName());
		// LocaleID is fixed at "en" and ItemPath left empty, so items are addressed by ItemName
		// alone.
		browse.addAttribute(envelope.createName("LocaleID"), "en");
		browse.addAttribute(envelope.createName("ClientRequestHandle"), "");
		browse.addAttribute(envelope.createName("ItemPath"), "");
		browse.addAttribute(envelope.createName("ContinuationPoint"), browseRequest.getContinuationPoint());
		// Servers may cap each browse reply at 100 elements; callSoapBrowseService follows the
		// continuation point for the rest.
		browse.addAttribute(envelope.createName("MaxElementsReturned"), "100");
		// "all" asks for branches and items together, which callSoapBrowseService needs to both
		// collect leaves and descend.
		browse.addAttribute(envelope.createName("BrowseFilter"), "all");
		browse.addAttribute(envelope.createName("ElementNameFilter"), "");
		// No properties or property values are requested; callSoapBrowseService reads only the
		// IsItem and ItemName attributes.
		browse.addAttribute(envelope.createName("ReturnAllProperties"), "false");
		browse.addAttribute(envelope.createName("VendorFilter"), "");
		browse.addAttribute(envelope.createName("ReturnPropertyValues"), "false");
		browse.addAttribute(envelope.createName("ReturnErrorText"), "true");

		MimeHeaders headers = soapMessage.getMimeHeaders();
		headers.addHeader("SOAPAction", soapAction);
		// saveChanges applies the header and body changes to the message before it is sent.
		soapMessage.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapMessage.writeTo(out);
		return soapMessage;
	}

	/**
	 * Builds a Read request whose Options attributes all come from readRequest and whose ItemList
	 * holds one Items element per point.
	 */
	private static SOAPMessage createReadEnvelope(SOAPMessage soapMessage, String soapAction, ReadRequest readRequest)
			throws SOAPException, IOException {
		SOAPPart soapPart = soapMessage.getSOAPPart();
		// SOAP Envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();
		envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
		SOAPBody soapBody = envelope.getBody();
		SOAPElement read = soapBody.addChildElement("Read", "", "http://opcfoundation.org/webservices/XMLDA/1.0/");
		SOAPElement options = read.addChildElement("Options");
		options.addAttribute(envelope.createName("LocaleID"), readRequest.getLocaleID());
		options.addAttribute(envelope.createName("ReturnErrorText"), readRequest.getReturnErrorText());
		options.addAttribute(envelope.createName("ReturnDiagnosticInfo"), readRequest.getReturnDiagnosticInfo());
		options.addAttribute(envelope.createName("ReturnItemName"), readRequest.getReturnItemName());
		options.addAttribute(envelope.createName("ReturnItemPath"), readRequest.getReturnItemPath());
		options.addAttribute(envelope.createName("ReturnItemTime"), readRequest.getReturnItemTime());
		options.addAttribute(envelope.createName("ClientRequestHandle"), readRequest.getClientRequestHandle());
		SOAPElement itemList = read.addChildElement("ItemList");
		itemList.addNamespaceDeclaration("q1", "http://tempuri.org/SampleNamespace");

		log.debug("getItemList()" + readRequest.getItemList().size() + " " + readRequest.getItemList().toString());
		for (CyvalixPoint item : readRequest.getItemList()) {
			// Each point is requested by its path, which is also the key
			// getCyvalixJavaPointFromList uses to match the reply items.
			itemList.addChildElement("Items").addAttribute(envelope.createName("ItemName"), ((OpcXmlDaPoint)item).getPath());
		}
		MimeHeaders headers = soapMessage.getMimeHeaders();
		headers.addHeader("SOAPAction", soapAction);

		soapMessage.saveChanges();
		// Print the request message
		log.debug("Request Soap Message:");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapMessage.writeTo(out);
		String req = new String(out.toByteArray());
		log.debug(req);

		log.debug(req);

		return soapMessage;
	}

	/**
	 * Builds a Subscribe request: ping rate and ReturnValuesOnReply on the root, reply options
	 * under Options, and an ItemList with the sampling rate and buffering flag plus one Items
	 * element per requested item carrying its name, client handle and buffering flag.
	 */
	private static SOAPMessage createSubscribeEnvelope(SOAPMessage soapMessage, String soapAction,
													   SubscribeRequest subscribeRequest) throws SOAPException, IOException {
		SOAPPart soapPart = soapMessage.getSOAPPart();
		// SOAP Envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();
		envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
		SOAPBody soapBody = envelope.getBody();
		SOAPElement subscribe = soapBody.addChildElement("Subscribe", "",
				"http://opcfoundation.org/webservices/XMLDA/1.0/");
		subscribe.addAttribute(envelope.createName("ReturnValuesOnReply"), subscribeRequest.getReturnValuesOnReply());
		subscribe.addAttribute(envelope.createName("SubscriptionPingRate"), subscribeRequest.getSubscriptionPingRate());
		SOAPElement options = subscribe.addChildElement("Options");
		options.addAttribute(envelope.createName("ReturnErrorText"), subscribeRequest.getReturnErrorText());
		options.addAttribute(envelope.createName("ReturnItemTime"), subscribeRequest.getReturnItemTime());
		options.addAttribute(envelope.createName("ReturnItemName"), subscribeRequest.getReturnItemName());
		options.addAttribute(envelope.createName("LocaleID"), subscribeRequest.getLocaleID());
		SOAPElement itemList = subscribe.addChildElement("ItemList");
		itemList.addAttribute(envelope.createName("RequestedSamplingRate"), subscribeRequest.getRequestedSamplingRate());
		itemList.addAttribute(envelope.createName("EnableBuffering"), subscribeRequest.getEnableBuffering());
		for (int i = 0; i < subscribeRequest.getItemList().size(); i++) {
			SOAPElement items = itemList.addChildElement("Items");
			items.addAttribute(envelope.createName("EnableBuffering"), subscribeRequest.getItemList().get(i).getEnableBuffering());
			items.addAttribute(envelope.createName("ItemName"), subscribeRequest.getItemList().get(i).getItemName());
			items.addAttribute(envelope.createName("ClientItemHandle"), subscribeRequest.getItemList().get(i).getClientItemHandle());
		}
		MimeHeaders headers = soapMessage.getMimeHeaders();
		// addHeader appends to any existing value, so the old SOAPAction is removed first to leave
		// exactly one.
		headers.removeHeader("SOAPAction");
		headers.addHeader("SOAPAction", soapAction);

		soapMessage.saveChanges();
		// Print the request message
		log.debug("Request Soap Message:");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapMessage.writeTo(out);
		String req = new String(out.toByteArray());
		log.debug(req);
		return soapMessage;
	}

	/**
	 * Builds a Write request with one Items element per point, named by its path and holding a
	 * Value element with the point's current value; a point whose value is null throws
	 * NullPointerException here, before anything is sent.
	 */
	private static SOAPMessage createWriteEnvelope(SOAPMessage soapMessage, String soapAction,
												   WriteRequest writeRequest) throws SOAPException, IOException {
		SOAPPart soapPart = soapMessage.getSOAPPart();
		// SOAP Envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();
		envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
		SOAPBody soapBody = envelope.getBody();
		SOAPElement write = soapBody.addChildElement("Write", "", "http://opcfoundation.org/webservices/XMLDA/1.0/");
		write.addAttribute(envelope.createName("ReturnValuesOnReply"), writeRequest.getReturnValuesOnReply());
		SOAPElement options = write.addChildElement("Options");
		options.addAttribute(envelope.createName("LocaleID"), writeRequest.getLocaleID());
		options.addAttribute(envelope.createName("ReturnErrorText"), writeRequest.getReturnErrorText());
		options.addAttribute(envelope.createName("ReturnDiagnosticInfo"), writeRequest.getReturnDiagnosticInfo());
		options.addAttribute(envelope.createName("ReturnItemName"), writeRequest.getReturnItemName());
		options.addAttribute(envelope.createName("ReturnItemPath"), writeRequest.getReturnItemPath());
		options.addAttribute(envelope.createName("ReturnItemTime"), writeRequest.getReturnItemTime());
		options.addAttribute(envelope.createName("ClientRequestHandle"), writeRequest.getClientRequestHandle());
		SOAPElement itemList = write.addChildElement("ItemList");
		itemList.addNamespaceDeclaration("q1", "http://tempuri.org/SampleNamespace");
		for (CyvalixPoint item : writeRequest.getItemList()) {
			SOAPElement items = itemList.addChildElement("Items");
			items.addAttribute(envelope.createName("ItemName"), ((OpcXmlDaPoint)item).getPath());
			// The value goes out as toString text with no xsi:type, so Long 42 is sent as "42" and
			// Boolean true as "true".
			items.addChildElement("Value").setTextContent(item.getValue().toString());

		}

		MimeHeaders headers = soapMessage.getMimeHeaders();
		headers.addHeader("SOAPAction", soapAction);

		soapMessage.saveChanges();
		// Print the request message
		log.debug("Request Soap Message:");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapMessage.writeTo(out);
		String req = new String(out.toByteArray());
		log.debug(req);

		return soapMessage;
	}

	/**
	 * Builds a GetStatus request with the client handle as an attribute and the locale as a
	 * LocaleID child element rather than an attribute.
	 */
	private static SOAPMessage createGetStatusEnvelope(SOAPMessage soapMessage, String soapAction,
													   GetStatusRequest getStatusRequest) throws SOAPException, IOException {

		SOAPPart soapPart = soapMessage.getSOAPPart();
		// SOAP Envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();
		envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
		SOAPBody soapBody = envelope.getBody();
		SOAPElement getStatus = soapBody.addChildElement("GetStatus", "",
				"http://opcfoundation.org/webservices/XMLDA/1.0/");
		getStatus.addAttribute(envelope.createName("ClientRequestHandle"), getStatusRequest.getClientRequestHandle());
		getStatus.addChildElement("LocaleID").addTextNode(getStatusRequest.getLocaleID());

		MimeHeaders headers = soapMessage.getMimeHeaders();
		headers.removeHeader("SOAPAction");
		headers.addHeader("SOAPAction", soapAction);

		soapMessage.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapMessage.writeTo(out);
		return soapMessage;
	}

	/**
	 * Sends a Subscribe built from subscribeRequest and logs the reply at debug level; nothing is
	 * parsed, so no subscription handle reaches the caller.
	 */
	public static void subscribeToInterestedPoints(String soapEndPointURL, SubscribeRequest subscribeRequest)
			throws SOAPException, IOException {
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		String soapAction = "http://opcfoundation.org/webservices/XMLDA/1.0/Subscribe";
		SOAPMessage soapResponse = soapConnection
				.call(createSubscribeEnvelope(soapMessage, soapAction, subscribeRequest), soapEndPointURL);
		log.debug("Response Soap message");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapResponse.writeTo(out);
		String res = new String(out.toByteArray());

		log.debug(res);

	}

	/**
	 * Returns the shared list of the latest discovery.
	 */
	public static List<OpcXmlDaPoint> getDetectedPoints() {
		return detectedPoints;
	}


}

/*
 * Connects the agent to OPC UA servers through Eclipse Milo and converts between the agent's
 * stored controller and point records and OPC UA node reads, writes and value changes. A client is
 * built by discovering the server's endpoints, picking the one that matches the controller's
 * security policy and mode, loading a certificate only for secured endpoints, and connecting;
 * getCachedOrCreateOpcUaClient keeps one such client per controller identifier in a shared static
 * map. During point discovery, setProperties reads each node's description, user access level and
 * data type in batches, keeps only boolean and numeric types, and records the type's numeric
 * identifier on the point. Later writes use that identifier to turn text into the matching Java or
 * Milo type before getDataValues wraps it. For monitored items, getOpcUaController and
 * getOpcUaPoint map a client endpoint and NodeId back to stored records, and processCOV decides
 * whether a new reading is saved and published over MQTT.
 */
package com.cyvalix.agent.protocolutils.opc;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.opc.ua.KeyStoreLoader;
import com.cyvalix.agent.contexts.opc.ua.OpcUaController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaPoint;
import com.cyvalix.agent.contexts.opc.ua.SecurityMode;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixDataType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.protocolutils.agent.AgentUtil;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.util.ControllersUtils;
import com.cyvalix.agent.util.PointsUtils;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;
import com.cyvalix.mqtt.client.CyvalixMqttException;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.model.nodes.objects.ServerTypeNode;
import org.eclipse.milo.opcua.sdk.client.subscriptions.ManagedDataItem;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.IdType;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.ServerState;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType;
import org.json.simple.JSONObject;

public class OpcUtils {

    /**
     * Common prefix of the standard security policy URIs; createClient appends "None" to it to
     * recognise an unsecured policy.
     */
    private static final String baseUri = "http://opcfoundation.org/UA/SecurityPolicy#";
    private static final Logger LOGGER = LogManager.getLogger(OpcUtils.class.getName());

    /**
     * Cache of connected clients keyed by controller identifier, filled only by
     * getCachedOrCreateOpcUaClient. Clients opened by getOpcUaClient or isRunning directly are
     * never stored here.
     */
    private static final Map<String, OpcUaClient> opcUaClients = new HashMap<>();

    /**
     * Data type NodeIds that setProperties accepts; a discovered point whose DataType attribute is
     * not in this list is skipped. String is not listed, so string variables are skipped during
     * discovery. Membership is tested with NodeId equality.
     */
    private static final List<NodeId> filteredIdentifiers = Collections.unmodifiableList(Arrays.asList(
    //Bool
        Identifiers.Boolean,
        //Byte
        Identifiers.Byte,
        Identifiers.SByte,
        //Integer
        Identifiers.Int16,
        Identifiers.UInt16,
        Identifiers.Int32,
        Identifiers.UInt32,
        Identifiers.Int64,
        Identifiers.UInt64,
        //Real
        Identifiers.Float,
        Identifiers.Double,
        //Number
        Identifiers.Number,
        Identifiers.Integer,
        //UInt
        Identifiers.UInteger,
        Identifiers.Enumeration
    ));
    /**
     * Returns a new list built from the cache's current values, so changes to the returned list do
     * not touch the cache.
     */
    public static List<OpcUaClient> getOpcUaClients(){
        return new ArrayList<>(opcUaClients.values());
    }
    public static List<NodeId> getFilteredIdentifiers(){
        return filteredIdentifiers;
    }
    /**
     * Builds two parallel lists from the points: the NodeId of each point is appended to the
     * caller's nodeIdList, and its current value, wrapped in a Variant, is added to the returned
     * list, so index i in both refers to the same point. The value is wrapped as it is, so it
     * should already hold the Java or Milo type the server expects, which setActualValueToWrite
     * provides.
     */
    public static List<DataValue> getDataValues(List<CyvalixPoint> fPoints, List<NodeId> nodeIdList){

        List<DataValue> dataValueList = new ArrayList<>();

        for (CyvalixPoint p : fPoints){

            OpcUaPoint point = (OpcUaPoint) p;
            // The identifier is passed as a string, so the NodeId is built with a string
            // identifier.
            NodeId nodeId = new NodeId(point.getNamespace(), point.getUaPointIdentifier());
            nodeIdList.add(nodeId);

            Variant variant = new Variant(point.getValue());
            DataValue dv = new DataValue(variant);
            dataValueList.add(dv);
        }
        return dataValueList;
    }

    /**
     * The first call for a controller identifier discovers, builds and connects a client; later
     * calls return the cached client even if the controller's URL or security settings have since
     * changed. If creation throws, computeIfAbsent records no entry, so the next call tries again.
     */
    public static OpcUaClient getCachedOrCreateOpcUaClient(OpcUaController controller) {
        String identifier = controller.getIdentifier();
        return opcUaClients.computeIfAbsent(identifier, key -> getClient(controller));
    }

    /**
     * Wraps every checked or unchecked failure from getOpcUaClient in a RuntimeException after
     * logging it, so it can be used inside the computeIfAbsent lambda, which cannot throw checked
     * exceptions.
     */
    public static OpcUaClient getClient (OpcUaController controller)  {
        try {
             return getOpcUaClient(controller);
        } catch (Exception e) {
            LOGGER.error("Exception while creating opc ua client " + controller.getIdentifier(), e);
            throw new RuntimeException("Exception while creating opc ua client " + e.getMessage());
        }
    }

    /**
     * Blocks twice: once until endpoint discovery at the controller URL completes and once until
     * the connection is established. A failure in either, or no endpoint matching the policy and
     * mode, ends the call with an exception and no client is returned.
     */
    public static OpcUaClient getOpcUaClient(OpcUaController controller) throws Exception {

        List<EndpointDescription> endpoints = DiscoveryClient.getEndpoints(controller.getUrl()).get();
        SecurityPolicy securityPolicy = controller.getSecurityPolicy().toMiloSecurityPolicy();

        EndpointDescription endpoint = getEndPoint(endpoints, securityPolicy.getUri(), controller.getSecurityMode().name(), controller);
        OpcUaClient client = createClient(endpoint);
        client.connect().get();
        return client;
    }

    /**
     * Picks the first endpoint whose security policy URI equals the requested one exactly and
     * whose mode name matches ignoring case. The result copies every field of the match except the
     * URL, which is replaced by the controller's configured URL, so the client connects to the
     * address it was configured with rather than the one the server advertises.
     */
    private static EndpointDescription getEndPoint (List < EndpointDescription > endpoints, String uri, String sm,
                                                    CyvalixController controller){

        for (EndpointDescription ed : endpoints) {
            if (ed.getSecurityPolicyUri().equals(uri) && ed.getSecurityMode().toString().equalsIgnoreCase(sm)) {
                OpcUaController opcUaController = (OpcUaController) controller;
                return new EndpointDescription(opcUaController.getUrl(), ed.getServer(), ed.getServerCertificate(), ed.getSecurityMode(),
                        ed.getSecurityPolicyUri(), ed.getUserIdentityTokens(), ed.getTransportProfileUri(), ed.getSecurityLevel());
            }
        }
        // Reached when the server offers no endpoint with this policy and mode pairing; the
        // exception travels back through getOpcUaClient.
        throw new IllegalArgumentException("GET CLIENT :: Endpoint Not found with Security Mode: " + sm + " and Security Policy Uri: " + uri);
    }

    private static OpcUaClient createClient (EndpointDescription endpoint) throws Exception {

        String fileName = "cyvalixOpcUaSignedCertificate.pfx";
        // Request timeout in milliseconds from the property table, defaulting to 60000 when the
        // property is absent.
        int requestTimeOut = SQLiteUtil.getAsInt(CyvalixAgent.getPropertyTable().get("opcUaRequestTimeOut", "60000"));
        Path securityTempDir = Paths.get(CyvalixProperties.getCyvalixHome());

        // The session always uses an anonymous identity, whatever user token types the endpoint
        // lists.
        IdentityProvider identityProvider = new AnonymousProvider();

        OpcUaClientConfigBuilder config = OpcUaClientConfig.builder()
                .setApplicationName(LocalizedText.english("Cyvalix Agent"))
                .setApplicationUri("urn:cyvalix:agent:opc-ua:java-client")
                .setEndpoint(endpoint)
                .setIdentityProvider(identityProvider)
                .setRequestTimeout(Unsigned.uint(requestTimeOut));

        // Certificates are loaded when either the mode or the policy is secured; only an endpoint
        // with mode None and the None policy skips reading the keystore file from the agent home
        // directory.
        if (endpoint.getSecurityMode() != MessageSecurityMode.None || !endpoint.getSecurityPolicyUri().equals(baseUri + "None")) {

            LOGGER.info("GET CLIENT :: Creating client using Security Mode -->" + endpoint.getSecurityMode().name() + " and Policy -->" + endpoint.getSecurityPolicyUri());
            KeyStoreLoader loader = new KeyStoreLoader().load(securityTempDir, fileName);
            config.setCertificate(loader.getClientCertificate()).setKeyPair(loader.getClientKeyPair());
        }

        return OpcUaClient.create(config.build());
    }
    /**
     * Maps the kind of a NodeId identifier to an agent data type: numeric identifiers give
     * DECIMAL, string identifiers give STRING, and every other kind (GUID or opaque) gives MISC.
     */
    public static void setDataType(IdType type, OpcUaPoint point){
        switch (type){
            case Numeric:
                point.setDataType(CyvalixDataType.DECIMAL);
                break;
            case String:
                point.setDataType(CyvalixDataType.STRING);
                break;
            default:
                point.setDataType(CyvalixDataType.MISC);
                break;
        }
    }

    /**
     * Emits three ReadValueIds per point in the fixed order description, user access level, data
     * type; setProperties depends on this order and reads the results in triples. For example, 2
     * points give 6 entries, and the second point's data type is at index 5.
     */
    public static List<ReadValueId> getReadValueIds(List<CyvalixPoint> points) {

        List<NodeId> nodeIds = OpcUtils.getNodeIdList(points);

        List<ReadValueId> readValueIdList = new ArrayList<>();

        for (NodeId nodeId : nodeIds) {

            readValueIdList.add(new ReadValueId(nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE));
            readValueIdList.add(new ReadValueId(nodeId, AttributeId.UserAccessLevel.uid(), null, QualifiedName.NULL_VALUE));
            readValueIdList.add(new ReadValueId(nodeId, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE));
        }

        return readValueIdList;
    }

    /**
     * Casts every element to OpcUaPoint, so a point of another type raises ClassCastException and
     * a null element raises NullPointerException.
     */
    public static List<NodeId> getNodeIdList(List<CyvalixPoint> points){

        List<NodeId> nodeIdList = new ArrayList<>();

        for (CyvalixPoint p : points){

            OpcUaPoint point = (OpcUaPoint) p;
            NodeId nodeId = new NodeId(point.getNamespace(), point.getUaPointIdentifier());

            nodeIdList.add(nodeId);
        }
        return nodeIdList;
    }

    /**
     * The controller built from the JSON is cast to OpcUaController, so JSON describing another
     * controller type fails with ClassCastException.
     */
    public static OpcUaController getOpcUaControllerFromJSON(JSONObject jsonObject) throws Exception {
        return (OpcUaController) ControllersUtils.getControllerFromJSON(jsonObject,CyvalixControllerType.OPC_UA);
    }

    /**
     * Only checks that the keys are present; a key mapped to null still passes.
     */
    public static boolean containsRequiredIdentifiers(JSONObject controllerJSON){
        return controllerJSON.containsKey("url")&&
                controllerJSON.containsKey("securityMode")&&
                controllerJSON.containsKey("securityPolicy");
    }


    /**
     * Opens a fresh connection rather than using the cache and disconnects it in the finally
     * block, so cached clients are never affected. Any failure, such as no reachable server, no
     * matching endpoint or a missing Server node, is logged and reported as false; true only when
     * the server reports the Running state.
     */
    public static boolean isRunning(CyvalixController controller) {

        OpcUaClient client = null;
        OpcUaController uaController = (OpcUaController) controller;
        boolean status = false;
        try {
            client = getOpcUaClient(uaController);

            LOGGER.info("SERVER STATUS :: Client Connected to --> " + uaController.getName() + " " + uaController.getUrl());

            ServerTypeNode serverNode = (ServerTypeNode) client.getAddressSpace().getObjectNode(Identifiers.Server, Identifiers.ServerType);

            ServerStatusDataType serverStatus = serverNode.getServerStatus();

            LOGGER.info("SERVER STATUS :: ServerStatus -- " + serverStatus.getState().toString());

            status = (serverStatus.getState() == ServerState.Running);

        } catch (Exception ex) {
            LOGGER.error("SERVER STATUS :: Exception while checking the controller status", ex);
        } finally {
            if (client != null) {
                client.disconnect();
                LOGGER.info("SERVER STATUS ::  Client Disconnected to --> " + uaController.getName() + " " + uaController.getUrl());
            }
        }
        return status;
    }
    /**
     * Converts a value, through its string form, into the type named by a stored data type
     * identifier, as recorded by setProperties or setCyvalixDataTypeAndDataTypeIdentifier. A
     * failed parse is logged and the string form is returned instead, e.g. "abc" with identifier 8
     * returns "abc". An identifier not in the switch returns the original object unchanged, not
     * its string.
     */
    public static Object convertToSpecificDataType(Object value, int dataTypeIdentifier){

        if (value == null) {
            return null;
        }

        String strValue = String.valueOf(value);

        try {
            switch (dataTypeIdentifier) {
                case 1:
                    //Bool
                    return Boolean.valueOf(strValue);
                case 2:
                    //Byte
                    return Byte.parseByte(strValue);
                case 3:
                    //UByte
                    return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte.valueOf(strValue);
                case 6: //Integer
                case 27:
                    // Drops everything from the first dot before parsing, so "12.7" becomes 12 and
                    // "-3.9" becomes -3; a value such as "1e3" has no dot and fails to parse,
                    // returning the string.
                    String integerPart = strValue.split("\\.")[0];
                    return Integer.parseInt(integerPart);
                case 4:
                    //Integer
                    return Short.parseShort(strValue);
                case 5:
                    //Uint
                    return UShort.valueOf(strValue);
                case 7: //UInt
                case 28:    //UInt
                    return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger.valueOf(strValue);
                case 8:
                    //Long
                    return Long.parseLong(strValue);
                case 9:
                    //ULong
                    return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong.valueOf(strValue);
                case 10:
                    //Real
                    return Float.parseFloat(strValue);
                case 11:
                    //Decimal
                    return Double.parseDouble(strValue);
                default:
                    return value;
            }
        }catch (Exception e){
            LOGGER.error("Exception while converting value to specific data type",e);
        }
        return strValue;
    }
    /**
     * Stores the text as the type named by the point's data type identifier so getDataValues later
     * wraps a correctly typed Variant. Unlike convertToSpecificDataType there is no catch: bad
     * text throws NumberFormatException to the caller, and identifier 6 does not drop decimals, so
     * "12.7" fails here.
     */
    public static void setActualValueToWrite(String value, OpcUaPoint point) {
        switch (point.getDataTypeIdentifier()) {
            case 1:
                point.setValue(Boolean.valueOf(value));
                break;
            case 2:
                point.setValue(Byte.parseByte(value));
                break;
            case 3:
                //org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
                point.setValue(org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte.valueOf(value));
                break;
            case 4:
                point.setValue(Short.parseShort(value));
                break;
            case 5:
                //org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
                point.setValue(UShort.valueOf(value));
                break;
            case 7:
            case 28:
                //org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
                point.setValue(org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger.valueOf(value));
                break;
            case 6:
                point.setValue(Integer.parseInt(value));
                break;
            case 9:
                point.setValue(org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong.valueOf(value));
                break;
            case 8:
                point.setValue(Long.parseLong(value));
                break;
            case 10:
                point.setValue(Float.parseFloat(value));
                break;
            case 11:
                point.setValue(Double.parseDouble(value));
                break;
           default:
               // Identifiers outside the switch keep the raw string as the value to write.
               point.setValue(value);
               break;
       }
    }

    /**
     * Nulls returned by PointsUtils are removed before the points are returned as the general
     * point type.
     */
    public static List<CyvalixPoint> getOpcUaPointsFromJSONAsList(OpcUaController opcUaController, JSONObject jsonObject) throws Exception {
        return PointsUtils.getOpcUaPointFromJSON(opcUaController, jsonObject)
                .stream().filter(Objects::nonNull).map(item -> (CyvalixPoint) item).collect(Collectors.toList());
    }
    /**
     * Keys the points by their identifier; when two points share an identifier the later one
     * replaces the earlier in the map. Unlike the list variant, the controller is also parsed from
     * the same JSON.
     */
    public static Map<String, CyvalixPoint> getOpcUaPointsFromJSONAsMap(JSONObject jsonObject) throws Exception {

        Map<String, CyvalixPoint> identifierVsCyvalixPoint = new HashMap<>();

        OpcUaController controller = OpcUtils.getOpcUaControllerFromJSON(jsonObject);

        List<OpcUaPoint> points = PointsUtils.getOpcUaPointFromJSON(controller,jsonObject);

        for (OpcUaPoint point : points) {

            identifierVsCyvalixPoint.put(point.getIdentifier(), point);
        }

        return identifierVsCyvalixPoint;
    }

    public static boolean containsNameSpaceAndIdentifier(JSONObject pointData){
        return pointData.containsKey("namespace") && pointData.containsKey("uaPointIdentifier");
    }

    /**
     * Fills in description, writability and data type for discovered points by reading three
     * attributes per node in batches of 100, e.g. 250 points give reads for indexes 0-99, 100-199
     * and 200-249. The points are changed in place, and only those with an accepted data type are
     * returned. Each read blocks until the server answers.
     */
    public static List<CyvalixPoint> setProperties(List<CyvalixPoint> discoveredPoints, OpcUaClient client) throws ExecutionException, InterruptedException {

        int skippedPoints = 0;
        List<CyvalixPoint> cyvalixPoints = new ArrayList<>();

        int batchSize = 100;
        for (int i = 0; i < discoveredPoints.size(); i += batchSize) {

            List<CyvalixPoint> points = discoveredPoints.subList(i, Math.min(discoveredPoints.size(), i + batchSize));
            List<OpcUaPoint> opcUaPoints = OpcUtils.castToOpcUaPoints(points);

            List<ReadValueId> readValueIdList = OpcUtils.getReadValueIds(points);

            // A max age of 0 asks the server for freshly read attribute values instead of cached
            // ones.
            CompletableFuture<ReadResponse> read = client.read(0, TimestampsToReturn.Both, readValueIdList);
            ReadResponse readResponse = read.get();
            DataValue[] results = readResponse.getResults();

            // Each point has three consecutive results: description, user access level, data type
            for (int j = 0; j < results.length - 2; j += 3) {

                // Result triple j covers the point at j / 3 in this batch, e.g. results 6, 7 and 8
                // belong to the third point.
                int pointIndex = j / 3;
                OpcUaPoint point = opcUaPoints.get(pointIndex);

                LocalizedText desc = (LocalizedText) results[j].getValue().getValue();
                Variant writable = results[j+1].getValue();
                NodeId dataType = (NodeId) results[j + 2].getValue().getValue();

                // A node whose DataType read came back empty is dropped from the result without
                // being counted in skippedPoints.
                if (dataType != null) {

                    if (!getFilteredIdentifiers().contains(dataType)) {

                        skippedPoints++;
                        LOGGER.info("ADD POINTS :: Skipped Point :" +  point.getName());
                        continue;
                    }
                    if (desc != null && desc.getText() != null && !desc.getText().isEmpty()) {

                        point.setDescription(desc.getText());
                    }

                    if (writable != null && writable.isNotNull()) {
                        // A user access level with both the read and write bits (3) set marks the
                        // point writable, whatever other bits it has; else it is read-only.
                        point.setWritable((Integer.parseInt(writable.getValue().toString()) & 3) == 3);
                    }
                    // The numeric part of the data type NodeId becomes the stored identifier used
                    // later by convertToSpecificDataType and setActualValueToWrite; only
                    // identifier 1 also changes the point's data type here, to BOOLEAN.
                    Integer dataTypeIdentifier = SQLiteUtil.getAsInt(dataType.getIdentifier().toString());
                    if (dataTypeIdentifier == 1) {
                        point.setDataType(CyvalixDataType.BOOLEAN);
                    }
                    point.setDataTypeIdentifier(dataTypeIdentifier);
                    cyvalixPoints.add(point);

                }
            }
        }
        LOGGER.info("ADD POINTS :: Total discovered Points : " +  discoveredPoints.size());
        LOGGER.info("ADD POINTS :: Total Skipped Points : " + skippedPoints);
        LOGGER.info("ADD POINTS :: Total Processed Points : " + (discoveredPoints.size() - skippedPoints));

        return cyvalixPoints;

    }
    /**
     * Drops nulls and casts the rest; an element of another point type raises ClassCastException.
     */
    public static List<OpcUaPoint> castToOpcUaPoints(List<CyvalixPoint> points){
        return points.stream()
                .filter(Objects::nonNull)
                .map(item -> (OpcUaPoint) item)
                .collect(Collectors.toList());
    }

    /**
     * Same null filtering and casting as castToOpcUaPoints, but to CyvalixJavaPoint.
     */
    public static List<CyvalixJavaPoint> castToCyvalixJavaPoints(List<CyvalixPoint> fPoints) {

        return fPoints.stream()
                .filter(Objects::nonNull)
                .map(item -> (CyvalixJavaPoint) item)
                .collect(Collectors.toList());

    }

    /**
     * Reads only the DataType attribute of a single node. Boolean (identifier 1) is marked
     * BOOLEAN and String (identifier 12) STRING; otherwise the type follows the data type
     * NodeId's id kind via setDataType, so the standard numeric types give DECIMAL.
     */
    public static void setCyvalixDataTypeAndDataTypeIdentifier(OpcUaClient client, OpcUaPoint point) throws ExecutionException, InterruptedException {

        NodeId nodeId = new NodeId(point.getNamespace(), point.getUaPointIdentifier());
        List<NodeId> nodeIds = new ArrayList<>();
        nodeIds.add(nodeId);

        List<UInteger> attributeIds = new ArrayList<>();
        attributeIds.add(AttributeId.DataType.uid());

        // Reads just the DataType attribute of this one node, so the single result is at index 0.
        CompletableFuture<List<DataValue>> read = client.read(0.0, TimestampsToReturn.Both, nodeIds, attributeIds);
        List<DataValue> dataValues = read.get();

        // If the read returns no value the cast yields null and the next line throws
        // NullPointerException to the caller.
        NodeId value = (NodeId) dataValues.get(0).getValue().getValue();
        Integer dataTypeIdentifier = SQLiteUtil.getAsInt(value.getIdentifier().toString());
        point.setDataTypeIdentifier(dataTypeIdentifier);
        if (dataTypeIdentifier == 1) {
            point.setDataType(CyvalixDataType.BOOLEAN);
        }else {
            // The String data type NodeId has a numeric identifier, so without this equality check
            // it would fall under the numeric id kind and become DECIMAL.
            setDataType(Identifiers.String.equals(value) ? IdType.String : value.getType(), point);
        }
    }

    /**
     * Chooses the conversion by the value's simple class name, so classes from different packages
     * with the same simple name are treated alike. Any conversion failure is logged and null is
     * returned. Types not listed, such as Long or Short, are returned as their string form, e.g.
     * Long 5 becomes "5".
     */
    public static Object convertValueToCompatibleType(Object value) {
        if (value == null) {
            return null;
        }

        try {
            switch (value.getClass().getSimpleName()) {
                case "Boolean":
                    // If the value is a Boolean type
                    return BooleanUtils.toBoolean(value.toString());
                case "Real":
                case "Integer":
                    return Integer.parseInt(value.toString());
                case "Double":
                    return convertToDouble(value);
                case "Float":
                    return Float.parseFloat(value.toString());
                case "UInteger":
                    // An unsigned 32-bit value is returned as a float, e.g. UInteger 7 becomes
                    // 7.0f.
                    return UInteger.valueOf(value.toString()).floatValue();
                default:
                    return value.toString();
            }
        } catch (Exception e) {
            LOGGER.error("TIME SERIES :: Exception while converting value to compatible type", e);
        }

        return null;
    }

    /**
     * Returns null when either key is missing; callers such as getOpcUaPointsFromJSONAsList remove
     * such nulls. The namespace is parsed from its string form, so 2 or "2" work but "2.0" throws
     * NumberFormatException.
     */
    public static OpcUaPoint getOpcUaPointFromJSON(JSONObject pointData) {

        if (!OpcUtils.containsNameSpaceAndIdentifier(pointData)) {
            LOGGER.info("ADD POINTS :: NameSpace Index or UA Point Identifier is missing --> " + pointData);
            return null;
        }

        OpcUaPoint point = new OpcUaPoint();

        int namespace = Integer.parseInt(pointData.get("namespace").toString());
        String identifier = pointData.get("uaPointIdentifier").toString();

        point.setNamespace(namespace);
        point.setUaPointIdentifier(identifier);

        return point;
    }

    /**
     * Returns the nodeId argument unchanged unless the JSON holds a non-null "nodeId" object with
     * both the namespace and identifier keys. The nested value is cast to JSONObject, so any other
     * type there raises ClassCastException. The new NodeId always gets a string identifier.
     */
    public static NodeId getNodeId(JSONObject jsonObject, NodeId nodeId) {

        if(jsonObject.containsKey("nodeId") && jsonObject.get("nodeId") != null) {

            JSONObject nodeObject = (JSONObject) jsonObject.get("nodeId");

            if(OpcUtils.containsNameSpaceAndIdentifier(nodeObject)) {

                int namespaceIndex = SQLiteUtil.getAsInt(nodeObject.get("namespace"));
                String identifier = nodeObject.get("uaPointIdentifier").toString();

                nodeId = new NodeId(namespaceIndex,identifier);
            }
        }
        return nodeId;
    }

    /**
     * Decides whether a new reading for a point is saved and published. Booleans are always
     * published, even if unchanged. For other values, the first reading is published as given,
     * later readings are compared as doubles against the stored present value under the point's
     * operator, and only operator 10 can publish. A non-numeric value throws NumberFormatException
     * from convertToDouble.
     */
    public static void processCOV(OpcUaController controller, OpcUaPoint point, Object value) throws CyvalixMqttException {

        if (point == null || value == null) {
            LOGGER.warn("COV :: Point is " + point);
            LOGGER.warn("COV :: Value is " + value);
            return;
        }

        boolean publish = false;
        Object valueToPublish = null;

        if (value instanceof Boolean) {

            valueToPublish = value;
            publish = true;

        } else {

            if (point.getPresentValue() != null) {

                Double existingValue = convertToDouble(point.getPresentValue());
                Double valueInDouble = convertToDouble(value);

                if (existingValue != null) {

                    // The stored value converted to a primitive double for the band arithmetic
                    // below.
                    double existingValueInDouble = convertToDouble(existingValue);

                    switch (point.getOperator()) {

                        case 10:

                            if (!existingValue.equals(valueInDouble)) {

                                double newValue = valueInDouble;
                                // Threshold is a percentage of the previous value, e.g. threshold
                                // 10 and previous 200 gives 20, so only readings of 220 or above,
                                // or 180 or below, are published; a previous -200 gives the same
                                // band. With a previous value of 0 the band is 0, so any change is
                                // published.
                                double percentage = Math.abs(point.getThreshold() * existingValueInDouble / 100);

                                if ((newValue >= existingValueInDouble + percentage) || (newValue <= existingValueInDouble - percentage)) {

                                    // The published value is the double form, e.g. an Integer
                                    // reading of 220 is saved and published as 220.0.
                                    valueToPublish = newValue;
                                    publish = true;
                                }

                            } else {

                                LOGGER.info("COV :: Existing value = " + existingValue + " and current value = " + valueInDouble + " are same");
                            }
                            break;
                        default:
                            // Any operator other than 10 publishes nothing, so such points only
                            // ever publish their first reading.
                            LOGGER.info("COV :: Operator " + point.getOperator() + " is not handled yet!");
                            break;
                    }
                }
            } else {
                LOGGER.info("COV :: Existing Present value is null, so setting new value " + value);
                // This assignment is repeated by publish, which sets the same present value before
                // saving.
                point.setPresentValue(value);
                valueToPublish = value;
                publish = true;
            }
        }

        if (publish) {
            publish(controller,point,valueToPublish);
        }

    }

    /**
     * Parses through the string form, so non-numeric text throws NumberFormatException.
     */
    private static Double convertToDouble(Object value) {
        if (value == null) {
            return null;
        }
        return Double.parseDouble(value.toString());
    }

    /**
     * The present value is set before DbUtil saves the point, so the stored record and the next
     * processCOV comparison both use the newly published value. The payload carries one entry
     * keyed by the point name under the controller's child JSON and type.
     */
    private static void publish(OpcUaController controller, OpcUaPoint point, Object valueToPublish) throws CyvalixMqttException {
        point.setPresentValue(valueToPublish);
        DbUtil.updatePresentValue(point);

        CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(controller.getChildJSON(), controller.getType());
        cyvalixDataObject.addData(point.getName(), valueToPublish);

        AgentUtil.publishCov(controller, cyvalixDataObject.toJSON());
        LOGGER.info("COV :: Data processed time ::: " + new Date() + " for point " + point.getName() + " -- Value : " + point.getPresentValue());

    }

    /**
     * Finds the stored point for a NodeId by building a probe point holding only namespace and
     * identifier and querying the database with its conditions. When several rows match, the first
     * is returned; none throws an Exception naming both values.
     */
    public static OpcUaPoint getOpcUaPoint(NodeId nodeId, OpcUaController opcUaController) throws Exception {

        Integer namespaceIndex = SQLiteUtil.getAsInt(nodeId.getNamespaceIndex());
        String identifier = nodeId.getIdentifier().toString();

        OpcUaPoint point = new OpcUaPoint();
        point.setUaPointIdentifier(identifier);
        point.setNamespace(namespaceIndex);

        List<?> points = DbUtil.getPoints(opcUaController, point.getConditions(), new ArrayList<>());
        OpcUaPoint opcUaPointFromDB = null;

        if (!points.isEmpty()) {
            opcUaPointFromDB = (OpcUaPoint) points.get(0);
        }

        if (opcUaPointFromDB == null) {
            throw new Exception("Point not found with namespace : " + namespaceIndex + " identifier : " + identifier);
        }


        return opcUaPointFromDB;
    }

    /**
     * Rebuilds a controller's URL, security policy and mode from the endpoint of the client that
     * owns a monitored item, then looks the stored controller up by those conditions, returning
     * the first match or throwing when none is found.
     */
    public static OpcUaController getOpcUaController(ManagedDataItem item) throws Exception {

           String endPointUrl = item.getClient().getConfig().getEndpoint().getEndpointUrl();

           com.cyvalix.agent.contexts.opc.ua.SecurityPolicy securityPolicy = getSecurityPolicy(item.getClient().getConfig().getEndpoint().getSecurityPolicyUri());

           // The Milo mode's numeric value is reduced by one before SecurityMode.valueOf, so None,
           // whose value is 1, is passed as 0.
           SecurityMode securityMode = SecurityMode.valueOf(item.getClient().getConfig().getEndpoint().getSecurityMode().getValue() - 1);

           OpcUaController controller = new OpcUaController();
           controller.setUrl(endPointUrl);
           controller.setSecurityPolicy(securityPolicy);
           controller.setSecurityMode(securityMode);

           List<CyvalixJavaController> controllers = DbUtil.getControllers(CyvalixControllerType.OPC_UA, controller.getConditions());
           OpcUaController opcUaControllerFromDB = null;

           if (!controllers.isEmpty()) {
               opcUaControllerFromDB = (OpcUaController) controllers.get(0);
           }

           if (opcUaControllerFromDB == null) {
               throw new Exception("Controller not found with Endpoint : " + endPointUrl + " security Policy : " + securityPolicy + " security Mode: " + securityMode);
           }

           return opcUaControllerFromDB;
    }
    /**
     * Matches by substring in a fixed order. Basic256Sha256 must be tested before Basic256 because
     * the shorter name is contained in the longer one; reversed, a Basic256Sha256 URI would map to
     * Basic256. Any URI matching none of the tests, including an empty one, maps to
     * Aes256_Sha256_RsaPss.
     */
    public static com.cyvalix.agent.contexts.opc.ua.SecurityPolicy getSecurityPolicy(String policy) {

        if (policy.contains("None")) {
            return com.cyvalix.agent.contexts.opc.ua.SecurityPolicy.NONE;
        } else if (policy.contains("Basic128Rsa15")) {
            return com.cyvalix.agent.contexts.opc.ua.SecurityPolicy.Basic128Rsa15;
        } else if (policy.contains("Basic256Sha256")) {
            return com.cyvalix.agent.contexts.opc.ua.SecurityPolicy.Basic256Sha256;
        } else if (policy.contains("Basic256")) {
            return com.cyvalix.agent.contexts.opc.ua.SecurityPolicy.Basic256;
        } else if (policy.contains("Aes128_Sha256_RsaOaep")) {
            return com.cyvalix.agent.contexts.opc.ua.SecurityPolicy.Aes128_Sha256_RsaOaep;
        } else {
            return com.cyvalix.agent.contexts.opc.ua.SecurityPolicy.Aes256_Sha256_RsaPss;
        }
    }
}

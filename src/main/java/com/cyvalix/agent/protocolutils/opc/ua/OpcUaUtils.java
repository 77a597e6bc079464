/*
 * Connects the agent to OPC UA servers: it registers controllers in the database, discovers
 * variable points by browsing each server's address space in resumable steps, reads values in
 * batches, writes values and keeps data-change subscriptions. All server calls go through a client
 * cache keyed by the controller identifier, and a cached client is health-checked before each
 * reuse. Discovery carries its progress in a checkpoint that holds the remaining object node ids
 * and the last browse continuation point, so each discoverPoints call handles one object node, or
 * one batch of it, and postDiscoverPoints then stores the points not yet in the database.
 * Subscriptions are cached per controller identifier, and every data change they report flows into
 * processSubscriptionData.
 */
package com.cyvalix.agent.protocolutils.opc.ua;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.commandcheckpoint.OpcUaCommandCheckPoint;
import com.cyvalix.agent.contexts.opc.ua.OpcUaController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaPoint;
import com.cyvalix.agent.contexts.opc.ua.SecurityMode;
import com.cyvalix.agent.contexts.opc.ua.SecurityPolicy;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.cb.controller.PostPointDiscoveryExecutable;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.protocolutils.CyvalixControllerObject;
import com.cyvalix.agent.protocolutils.bacnet.ip.DataBaseUtilsImpl;
import com.cyvalix.agent.protocolutils.opc.OpcUtils;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.util.Utils;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.model.nodes.objects.ServerTypeNode;
import org.eclipse.milo.opcua.sdk.client.subscriptions.ManagedDataItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.ManagedSubscription;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serves both as the OPC UA protocol utility and as the step that runs after point discovery.
 */
public class OpcUaUtils implements CyvalixProtocolUtility, PostPointDiscoveryExecutable {

    private static final CyvalixControllerType CONTROLLER_TYPE = CyvalixControllerType.OPC_UA;
    private static final Logger LOGGER = LogManager.getLogger(OpcUaUtils.class.getName());
    /**
     * Scratch list for one discoverPoints call: it is cleared at the start of each call, filled by
     * browseNode and then replaced by the list that OpcUtils.setProperties returns.
     */
    private static List<CyvalixPoint> discoveredPoints = new ArrayList<>();
    /**
     * Filled by the recursive browseObjectNode, then copied into the checkpoint and cleared by
     * fetchObjectNodeIdsIfNotAvailable, so each fetch starts from an empty list.
     */
    private static List<NodeId> objectNodeIds = new ArrayList<>();
    /**
     * Holds one ManagedSubscription per controller identifier, created on first use by
     * getCachedOrCreateManagedSubscription.
     */
    private static Map<String, ManagedSubscription> managedSubscriptionMap = new ConcurrentHashMap<>();

    /**
     * Database access scoped to the OPC_UA controller type, so getControllers and the point checks
     * only see OPC UA records.
     */
    private static final DataBaseUtils dbUtils = new DataBaseUtilsImpl(CONTROLLER_TYPE);

    /**
     * Entries are added or replaced only by getCachedOrCreateOpcUaClient, removed by
     * removeClientFromCache and cleared in onShutDown.
     */
    private static final Map<String, OpcUaClient> opcUaClients = new ConcurrentHashMap<>();


    /**
     * Uses compute so that the check-and-replace for one identifier is atomic: a second caller for
     * the same identifier waits while the health check runs, which can take up to the 15 second
     * read timeout plus the disconnect time. If OpcUtils.getClient throws for an identifier that
     * had no entry, the exception leaves compute and nothing is cached.
     */
    public static OpcUaClient getCachedOrCreateOpcUaClient(OpcUaController controller) {
        String identifier = controller.getIdentifier();

        return opcUaClients.compute(identifier, (key, existingClient) -> {
            if (existingClient != null) {
                // Test existing cached client
                if (testClientConnection(existingClient, identifier)) {
                    LOGGER.info("Reusing active cached client for: " + identifier);
                    return existingClient;
                } else {
                    LOGGER.error(String.format("Failed to reuse active cached client for: %s", identifier));
                    // A cached client that fails the health check is disconnected and replaced by a
                    // fresh one (removeClientFromCache cannot run inside compute); if that creation
                    // throws, the entry stays and the next call tries again.
                    disconnectClientSafely(existingClient);
                    return OpcUtils.getClient(controller);
                }
            } else {
                // Create new client
                LOGGER.info("Creating fresh OPC UA client for: " + identifier);
                return OpcUtils.getClient(controller);
            }
        });
    }

    /**
     * Reads the server state variable with a max age of 0, so the server must answer afresh rather
     * than from a cached value. A good status gives true. A bad status, or any exception including
     * the 15 second timeout, gives false, which makes the caller rebuild the client.
     */
    private static boolean testClientConnection(OpcUaClient client, String identifier) {
        try {
            CompletableFuture<DataValue> testFuture = client.readValue(0, TimestampsToReturn.Neither, Identifiers.Server_ServerStatus_State);
            DataValue result = testFuture.get(15, TimeUnit.SECONDS);
            // This check runs only when assertions are enabled; otherwise a null status code makes
            // the next line throw, and the catch below turns that into false.
            assert result.getStatusCode() != null;
            boolean isGood =  result.getStatusCode().isGood();
            if (!isGood) {
                LOGGER.warn("Connection test failed - bad status code for: " + identifier + " Status: " + result.getStatusCode());
            }
            return isGood;
        } catch (Exception e) {
            LOGGER.error("Connection test failed for cached client: " +identifier + " - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Waits up to 30 seconds for the disconnect. Failures and timeouts are only logged and never
     * rethrown, so callers carry on and the client is dropped either way.
     */
    private static void disconnectClientSafely(OpcUaClient client) {
        try {
            CompletableFuture<OpcUaClient> disconnectFuture = client.disconnect();
            disconnectFuture.get(30, TimeUnit.SECONDS);
            LOGGER.info("Client disconnected successfully");
        } catch (Exception e) {
            LOGGER.error("Error or timeout during client disconnect: " + e.getMessage());
        }
    }

    /**
     * The entry is removed before the disconnect, so a concurrent getCachedOrCreateOpcUaClient for
     * the same identifier builds a fresh client instead of receiving the one being closed.
     */
    public static void removeClientFromCache(String identifier) {
        LOGGER.info("Removing Opc UA Client from Cache: " + identifier);
        OpcUaClient client =  opcUaClients.remove(identifier);
        if(client != null) {
            disconnectClientSafely(client);
        }
    }

    /**
     * Restores subscriptions after a restart for the points the database marks as subscribed, one
     * controller at a time. A failure for one controller is logged and the loop moves on. The
     * casts require the stored controllers to be OpcUaController instances that are also
     * CyvalixJavaController.
     */
    @Override
    public void onStartup() throws Exception {
        List<? extends CyvalixController> controllers = dbUtils.getControllers();
        for (CyvalixController controller : controllers) {
            try {
                List<CyvalixPoint> subscribedPoints = DbUtil.getSubscribedPoints(((CyvalixJavaController) controller));
                if (!subscribedPoints.isEmpty()) {
                    // The per-item status codes of the created data items are not checked here,
                    // unlike in subscribePoints(JSONObject).
                    subscribePoints(((OpcUaController) controller), subscribedPoints);
                }
            } catch (Exception e) {
                LOGGER.info("ON STARTUP :: Exception while subscribing points", e);
            }
        }
        LOGGER.info("ON STARTUP :: " + controllers.size() + " OpcUa Controllers found in db");
    }

    /**
     * Adds each entry of the "controllers" array and increments the failure count for every entry
     * addController rejects. For example, with three entries, one lacking a url and one already
     * stored, the failure count rises by 2. If the key is missing, only an exception message is
     * set and nothing is added.
     */
    @Override
    public JSONObject addControllers(JSONObject object) throws Exception {
        CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);
        LOGGER.info("ADD CONTROLLERS :: AddController: " + object.toString());
        CyvalixControllerObject result = new CyvalixControllerObject();
        JSONArray jsonArray = new JSONArray();
        if (object.containsKey("controllers")) {
            JSONArray controllers = (JSONArray) object.get("controllers");
            for (Object element : controllers) {
                JSONObject controller = (JSONObject) element;
                if (!addController(controller)) {
                    result.setFailure(result.getFailure() + 1);
                }
            }
            // Lists every stored OPC UA controller, so the response also includes controllers
            // added by earlier calls.
            for(CyvalixController cyvalixController : getControllers()) {
                jsonArray.add(cyvalixController.toJSON());
            }

            result.setControllerData(jsonArray);
        } else {
            result.setException("ADD CONTROLLERS :: Controllers key missing");
        }
        return result.toJSON();
    }

    /**
     * Returns true only when the required fields are present, the controller is not already stored
     * and OpcUtils.isRunning reports the server reachable. Exceptions from the reachability check
     * or the database insert become false. Exceptions from createNewController and
     * isControllerMissing sit outside the try, so they propagate and stop the whole addControllers
     * loop.
     */
    private boolean addController(JSONObject controllerObject) throws Exception {
        if (!OpcUtils.containsRequiredIdentifiers(controllerObject)) {
            LOGGER.info("ADD CONTROLLERS :: Required fields are missing url or security mode or policy");
            return false;
        }
        OpcUaController controller = createNewController(controllerObject);
        if(!dbUtils.isControllerMissing(controller)) {
            LOGGER.info("ADD CONTROLLERS :: Controller already exists");
            return false;
        }
        LOGGER.info("ADD CONTROLLERS :: Adding Controller : " + controller.toJSON());
        try {
            if (OpcUtils.isRunning(controller)) {
                // The name is set only once the server is known to be reachable, just before the
                // controller is stored.
                setControllerName(controllerObject, controller);
                dbUtils.addController(controller);
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.error("ADD CONTROLLERS :: Failed to Add Controller :" + e.getMessage());
            return false;
        }
    }

    /**
     * securityMode and securityPolicy are ordinals into the enum values() arrays: "0" selects the
     * first declared constant. An ordinal outside the array throws ArrayIndexOutOfBoundsException.
     */
    private OpcUaController createNewController(JSONObject controllerObject) {
        SecurityMode sm = SecurityMode.values()[SQLiteUtil.getAsInt(controllerObject.get("securityMode").toString()).intValue()];
        SecurityPolicy sp = SecurityPolicy.values()[SQLiteUtil.getAsInt(controllerObject.get("securityPolicy").toString()).intValue()];
        String url = controllerObject.get("url").toString();
        OpcUaController controller = new OpcUaController();
        controller.setUrl(url);
        controller.setSecurityPolicy(sp);
        controller.setSecurityMode(sm);
        return controller;
    }

    /**
     * Falls back to the controller identifier when "name" is absent or null.
     */
    private static void setControllerName(JSONObject object, OpcUaController controller) {
        String name = object.containsKey("name") && object.get("name") != null ? object.get("name").toString() : controller.getIdentifier();
        controller.setName(name);
    }

    /**
     * Runs one step of a resumable discovery. The first call, with a null checkpoint or one
     * without object ids, collects every object node below ObjectsFolder; the root itself is not
     * added. Each call takes the first object id, browses its variables in one batch and puts the
     * id back at the front when the server returns a continuation point. isFinal is set once the
     * list is empty. Example with objects [A, B]: call 1 takes A and gets a continuation, leaving
     * [A, B]; call 2 resumes A and finishes it, leaving [B]; call 3 takes B, leaving [] and final.
     */
    @Override
    public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) throws Exception {
        DiscoverPointsResponse pointsResponse = new DiscoverPointsResponse(CONTROLLER_TYPE);
        // A non-null checkpoint must be an OpcUaCommandCheckPoint; anything else throws
        // ClassCastException before the try, out of this method.
        OpcUaCommandCheckPoint opcCheckPoint = checkPoint == null ? new OpcUaCommandCheckPoint() : (OpcUaCommandCheckPoint) checkPoint;
        LOGGER.info("DISCOVER POINTS :: Discover Points : " + jsonObject);
        // Needed because the static list would otherwise still hold points from the previous call.
        discoveredPoints.clear();
        OpcUaController uaController = OpcUtils.getOpcUaControllerFromJSON(jsonObject);
        pointsResponse.setController(uaController);
        OpcUaClient client = null;
        NodeId nodeId = Identifiers.ObjectsFolder;
        try {

            client = getCachedOrCreateOpcUaClient(uaController);
            fetchObjectNodeIdsIfNotAvailable(opcCheckPoint, client, nodeId);
            pointsResponse.setCommandCheckPoint(opcCheckPoint);
            List<NodeId> nodes = opcCheckPoint.getObjectNodeIds();

            // When no object nodes exist at all, the method skips browsing and goes straight to
            // marking the checkpoint final.
            if (!nodes.isEmpty()) {
                opcCheckPoint.setIsFinal(false);
                nodeId = nodes.remove(0);
                LOGGER.info("DISCOVER POINTS :: Client Connected to --> " + uaController.getName() + " " + uaController.getUrl());
                LOGGER.info("DISCOVER POINTS :: Discovering Points under Object --> " + nodeId);
                browseNode(uaController, client, nodeId, opcCheckPoint);
                discoveredPoints = OpcUtils.setProperties(discoveredPoints, client);
                pointsResponse.setPoints(discoveredPoints);
                pointsResponse.setCurrentNode(nodeId.toString());
                // A remaining continuation point means this node has more variables than one
                // batch, so it is queued again for the next call, where browseNode resumes from
                // the stored point.
                if(opcCheckPoint.getContinuationPoint() != null && opcCheckPoint.getContinuationPoint().isNotNull()) {
                    nodes.add(0, nodeId);
                }
            }

            if (nodes.isEmpty()) {
                opcCheckPoint.setIsFinal(true);
            }
        } catch (Exception ex) {
            LOGGER.error("DISCOVER POINTS :: Exception while discover points", ex);
        }
        return pointsResponse;
    }

    /**
     * Browses only when the checkpoint has no object ids. The static list is copied into the
     * checkpoint and then cleared, so the next fetch does not inherit these ids.
     */
    private static void fetchObjectNodeIdsIfNotAvailable(OpcUaCommandCheckPoint checkPoint, OpcUaClient client, NodeId nodeId) {
        if (checkPoint.getObjectNodeIds() == null || checkPoint.getObjectNodeIds().isEmpty()) {
            OpcUaUtils.browseObjectNode(client, nodeId);
            checkPoint.setObjectNodeIds(new ArrayList<>(OpcUaUtils.objectNodeIds));
            objectNodeIds.clear();
        }
    }

    /**
     * Walks the object tree depth-first over forward hierarchical references, filtered to the
     * Object class. It follows continuation points until the server has no more, records each
     * object id and then recurses into it, so a parent always comes before its children in the
     * list. An exception at one level is logged: ids already recorded stay, and the rest of that
     * level is skipped.
     */
    private static void browseObjectNode(OpcUaClient client, NodeId browseRoot) {
        BrowseDescription browse = getBrowseDescription(browseRoot, NodeClass.Object.getValue());
        try {
            BrowseResult browseResult = client.browse(browse).get();

            List<ReferenceDescription> references = new CopyOnWriteArrayList<>(ConversionUtil.toList(browseResult.getReferences()));
            ByteString continuationPoint = browseResult.getContinuationPoint();
            // Passing false for release asks the server for the next batch rather than discarding
            // the continuation point.
            while (continuationPoint != null && continuationPoint.isNotNull()) {
                BrowseResult nextResult = client.browseNext(false, continuationPoint).get();
                references.addAll(ConversionUtil.toList(nextResult.getReferences()));
                continuationPoint = nextResult.getContinuationPoint();
            }

            for (ReferenceDescription rd : references) {
                if (rd.getNodeClass() == NodeClass.Object) {
                    // Keeps the id as the server gives it, numeric, string, GUID or opaque.
                    NodeId nodeId = rd.getNodeId().toNodeIdOrThrow(client.getNamespaceTable());
                    objectNodeIds.add(nodeId);
                    LOGGER.info("DISCOVER POINTS :: Object Node = " + nodeId);
                    rd.getNodeId().toNodeId(client.getNamespaceTable()).ifPresent(objectNodeId -> OpcUaUtils.browseObjectNode(client, objectNodeId));
                }
            }
        } catch (Exception e) {
            LOGGER.info("DISCOVER POINTS :: Exception while Browsing nodeId=" + browseRoot + "failed: " + e.getMessage());
        }
    }


    /**
     * Either resumes a partly browsed node from the stored continuation point or starts a fresh
     * browse capped by the maxReferencesPerNode property, default 5000. The new continuation point
     * is stored back in the checkpoint. Example: a node with 12000 variables and the default cap
     * returns up to 5000, 5000 and 2000 across three calls, and the server may return fewer per
     * batch. Only Variable references become points.
     */
    private static void browseNode(OpcUaController controller, OpcUaClient client, NodeId browseRoot, OpcUaCommandCheckPoint checkPoint) {
        Integer maxReferencesPerNode =  Utils.getIntProperty("maxReferencesPerNode", 5000);
        BrowseDescription browse = getBrowseDescription(browseRoot, NodeClass.Variable.getValue());
        try {
            List<ReferenceDescription> references = new ArrayList<>();
            ByteString continuationPoint = checkPoint.getContinuationPoint();

            // A non-empty stored continuation point means this node was partly browsed by an
            // earlier call, so only the next batch is fetched.
            if(continuationPoint != null && !continuationPoint.isNullOrEmpty()) {
                BrowseResult nextResult = client.browseNext(false, continuationPoint).get();
                references.addAll(ConversionUtil.toList(nextResult.getReferences()));
                checkPoint.setContinuationPoint(nextResult.getContinuationPoint());
            } else {
                // A null view id with minimum timestamp and version 0 browses the whole current
                // address space, without a view restriction.
                ViewDescription view = new ViewDescription(NodeId.NULL_VALUE, DateTime.MIN_VALUE, Unsigned.uint(0));

                BrowseResponse browseResponse = client.browse(view, Unsigned.uint(maxReferencesPerNode), Collections.singletonList(browse)).get();

                // The request holds a single browse description, so its result is at index 0.
                BrowseResult result = Objects.requireNonNull(browseResponse.getResults())[0];

                // first batch, up to maxReferencesPerNode references
                references.addAll(ConversionUtil.toList(result.getReferences()));
                checkPoint.setContinuationPoint(result.getContinuationPoint());

            }


            for (ReferenceDescription rd : references) {
                if(rd.getNodeClass() == NodeClass.Variable) {
                    OpcUaPoint point = createOpcUaPoint(controller.getId(), rd);
                    discoveredPoints.add(point);
                    LOGGER.info("DISCOVER POINTS :: Name = " + point.getName());
                }

            }

        } catch (Exception e) {
            LOGGER.info("DISCOVER POINTS :: Exception while Browsing nodeId=" + browseRoot + "failed: " + e.getMessage());
        }
    }

    /**
     * Keys the point by the namespace index and the identifier text of the node id, and uses that
     * identifier as the default name. Every discovered point is marked writable. The data type is
     * set from the identifier type (numeric, string and so on) of the reference type id, passed to
     * OpcUtils.setDataType.
     */
    private static OpcUaPoint createOpcUaPoint(Long controllerId, ReferenceDescription rd) {
        OpcUaPoint point = new OpcUaPoint();
        point.setControllerId(controllerId);
        point.setNamespace(rd.getNodeId().getNamespaceIndex());
        point.setUaPointIdentifier(rd.getNodeId().getIdentifier().toString());
        point.setName(point.getUaPointIdentifier());
        point.setWritable(true);
        NodeId referenceTypeId = rd.getReferenceTypeId();
        OpcUtils.setDataType(referenceTypeId.getType(), point);
        return point;
    }

    /**
     * Browses forward along HierarchicalReferences and their subtypes. The node class mask keeps
     * only the requested class. Requesting all result fields gives the node class and reference
     * type that browseNode, browseObjectNode and createOpcUaPoint read.
     */
    private static BrowseDescription getBrowseDescription(NodeId browseRoot, int nodeClass) {
        return new BrowseDescription(
                browseRoot,
                BrowseDirection.Forward,
                Identifiers.HierarchicalReferences,
                true,
                Unsigned.uint(nodeClass),
                Unsigned.uint(BrowseResultMask.All.getValue())
        );
    }

    /**
     * Builds configured points from the "points" array, resolving each data type against the
     * server. The failure count starts at the array size and drops by one per point added, so
     * entries that parse to null or throw stay counted. Example: four entries, one null and one
     * throwing, give failure 2. Client creation is outside the try and propagates; a missing
     * "points" array is caught below, logged, and the response then has no points.
     */
    @Override
    public DiscoverPointsResponse addPoints(JSONObject jsonObject, int interval) throws Exception {
        LOGGER.info("ADD POINTS :: Add Points : " + jsonObject);
        DiscoverPointsResponse pointsResponse = new DiscoverPointsResponse(CONTROLLER_TYPE);
        pointsResponse.setConfigurePoint(true);
        OpcUaController uaController = OpcUtils.getOpcUaControllerFromJSON(jsonObject);
        pointsResponse.setController(uaController);
        OpcUaClient client = getCachedOrCreateOpcUaClient(uaController);
        try {
            List<CyvalixPoint> opcUaPoints = new ArrayList<>();
            LOGGER.info("ADD POINTS :: Using cached client for --> " + uaController.getName() + " " + uaController.getUrl());
            JSONArray pointsData = ((JSONArray) jsonObject.get("points"));
            Objects.requireNonNull(pointsData, "ADD POINTS :: Points data cant be null");
            if (!pointsData.isEmpty()) {
                int failure = pointsData.size();
                for (Object data : pointsData) {
                    try {
                        JSONObject pointData = (JSONObject) data;
                        OpcUaPoint point = OpcUtils.getOpcUaPointFromJSON(pointData);
                        // A skipped entry leaves the failure count as it was, so it counts as a
                        // failure.
                        if(point == null) continue;
                        OpcUtils.setCyvalixDataTypeAndDataTypeIdentifier(client, point);
                        point.setControllerId(uaController.getId());
                        point.setName(point.getUaPointIdentifier());
                        point.setInUse(true);
                        point.setInterval(interval);
                        opcUaPoints.add(point);
                        failure--;
                    } catch (Exception e) {
                        LOGGER.error("ADD POINTS :: Exception while getting data type for point " + data);
                    }
                }
                // The returned list is not used here; opcUaPoints itself goes into the response.
                OpcUtils.setProperties(opcUaPoints, client);
                pointsResponse.setPoints(opcUaPoints);
                pointsResponse.setFailure(failure);
            } else {
                LOGGER.error("ADD POINTS :: Points list is empty");
            }
        } catch (Exception e) {
            LOGGER.error("ADD POINTS :: Exception while add points", e);
        }
        return pointsResponse;
    }

    /**
     * Waits up to 10 seconds per cached client, logs failures and keeps going, then clears the
     * cache. Clients held by OpcUtils are then asked to disconnect without waiting for completion.
     */
    @Override
    public void onShutDown() {
        // Disconnect all cached clients
        for (Map.Entry<String, OpcUaClient> entry : opcUaClients.entrySet()) {
            try {
                LOGGER.info("ON SHUTDOWN :: Disconnecting cached client: " + entry.getKey());
                CompletableFuture<OpcUaClient> disconnectFuture = entry.getValue().disconnect();
                disconnectFuture.get(10, TimeUnit.SECONDS);
                LOGGER.info("ON SHUTDOWN :: Successfully disconnected: " + entry.getKey());
            } catch (Exception e) {
                LOGGER.error("ON SHUTDOWN :: Error or timeout disconnecting client: " + entry.getKey(), e);
            }
        }
        opcUaClients.clear();

        for(OpcUaClient client: OpcUtils.getOpcUaClients()) {
            try {
                LOGGER.info("ON SHUTDOWN :: Disconnecting OpcUtils client: " + client.getAddressSpace());
                client.disconnect();
            } catch (Exception e) {
                LOGGER.error("ON SHUTDOWN :: Error disconnecting OpcUtils client", e);
            }
        }
    }

    /**
     * Reads only the points due in the interval starting at startTime.
     */
    @Override
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception {
        return getValue(controller, new ArrayList<>(controller.getConfiguredPointsInCurrentInterval(startTime)));
    }

    /**
     * Reads in batches of the opcUaReadBatchSize property, default 100, with a max age of 0 so
     * values come from the server and not its cache. It relies on nodeIdList being in the same
     * order as fPoints, so value i of a batch belongs to point startIndex + i. Example: 250 points
     * give [0,100), [100,200) and [200,250); if the second batch fails, only points 100 to 199 are
     * missing.
     */
    private CyvalixDataObject getValue(CyvalixController controller, List<CyvalixPoint> fPoints) {
        OpcUaController opcUaController = (OpcUaController) controller;
        CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(opcUaController.getChildJSON(), CONTROLLER_TYPE);
        OpcUaClient client = null;
        try {
            client = getCachedOrCreateOpcUaClient(opcUaController);
            LOGGER.info("GET VALUE :: Using cached client for --> " + opcUaController.getName() + " " + opcUaController.getUrl());
            List<NodeId> nodeIdList = OpcUtils.getNodeIdList(fPoints);

            LOGGER.info("GET VALUE :: Reading data for controller " + controller.getName());

            int batchSize = Utils.getIntProperty("opcUaReadBatchSize", 100);
            int totalNodes = nodeIdList.size();
            // A batch that fails is logged with its node ids and skipped, so the remaining batches
            // are still read.
            for (int startIndex = 0; startIndex < totalNodes; startIndex += batchSize) {
                int endIndex = Math.min(startIndex + batchSize, totalNodes);
                List<NodeId> batchNodeIds = nodeIdList.subList(startIndex, endIndex);
                try {


                    List<DataValue> dataValues = client.readValues(0.0, TimestampsToReturn.Both, batchNodeIds).get();

                    for (int i = 0; i < dataValues.size(); i++) {
                        Object value = dataValues.get(i).getValue().getValue();
                        OpcUaPoint point = (OpcUaPoint) fPoints.get(startIndex + i);
                        // Each raw value is converted to the type given by the point's data type
                        // identifier before it is stored under the point name.
                        cyvalixDataObject.addData(point.getName(), OpcUtils.convertToSpecificDataType(value, point.getDataTypeIdentifier()));
                    }
                } catch (Exception e) {
                    LOGGER.error("GET VALUE :: Exception while readValues - " + controller.getName(), e);
                    LOGGER.info("GET VALUE :: failed nodes :: " + batchNodeIds);
                }
            }

        } catch (Exception ex) {
            // A null exception message becomes an empty string; a non-null one is lowercased
            // before it goes into the result.
            String errorMsg = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            cyvalixDataObject.setException(errorMsg);
            LOGGER.error("GET VALUE :: Exception while getting data for controller " + controller.getName(), ex);
        }
        return cyvalixDataObject;
    }

    /**
     * Reads every configured point of the controller parsed from the request, not only those due
     * in the current interval.
     */
    @Override
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject jsonObject) throws Exception {
        OpcUaController opcUaController = OpcUtils.getOpcUaControllerFromJSON(jsonObject);
        return getValue(opcUaController, new ArrayList<>(opcUaController.getConfiguredPoints()));
    }

    /**
     * Writes the requested values, sleeps setWaitTime milliseconds (default 2000) and then reads
     * the same points back, so the response holds the values after the write. Failed writes are
     * reported in exceptionJSON keyed by control id. The sleep and the read back run even when the
     * write throws; if parsing the points failed, fPoints is empty and nothing is read.
     */
    @Override
    public CyvalixDataObject setValue(JSONObject jsonObject) throws Exception {
        OpcUaController opcUaController = OpcUtils.getOpcUaControllerFromJSON(jsonObject);
        OpcUaClient client = null;
        List<CyvalixPoint> fPoints = new ArrayList<>();
        JSONObject exceptionJSON = new JSONObject();
        JSONObject existingValuesJSON = new JSONObject();
        try {
            client = getCachedOrCreateOpcUaClient(opcUaController);
            LOGGER.info("SET VALUE :: Using cached client for --> " + opcUaController.getName() + opcUaController.getUrl());

            List<NodeId> nodeIdList = new ArrayList<>();
            fPoints = OpcUtils.getOpcUaPointsFromJSONAsList(opcUaController, jsonObject);
            // nodeIdList goes in empty and is then used as the write targets, so it must come back
            // with one id per data value, in the same order as fPoints, which updatePointStatus
            // depends on.
            List<DataValue> dataValues = OpcUtils.getDataValues(fPoints, nodeIdList);
            List<StatusCode> statusCodes = client.writeValues(nodeIdList, dataValues).get();
            updatePointStatus(statusCodes, exceptionJSON, existingValuesJSON, fPoints);
            statusCodes.forEach(statusCode -> LOGGER.info("Status --> " + statusCode));
        } catch (Exception e) {
            LOGGER.error("SET VALUE :: Exception while set value ", e);
        }
        Thread.sleep(SQLiteUtil.getLongValue(CyvalixAgent.getPropertyTable().get("setWaitTime", "2000")));
        CyvalixDataObject data = getValue(opcUaController, fPoints);
        if (!exceptionJSON.isEmpty()) {
            data.setExceptionJSON(exceptionJSON);
        }
        data.setExistingValuesJSON(existingValuesJSON);
        return data;
    }

    /**
     * Pairs status code i with point i and records each point's value as parsed from the request.
     * For bad codes, type mismatch and timeout get fixed messages; any other code gets the first
     * string from StatusCodes.lookup. An unknown code gives an empty Optional, whose get throws up
     * into setValue's catch.
     */
    private static void updatePointStatus(List<StatusCode> statusCodes, JSONObject exceptionJSON, JSONObject existingValuesJSON, List<CyvalixPoint> fPoints) {
        for (int i = 0; i < statusCodes.size(); i++) {
            CyvalixPoint point = fPoints.get(i);
            existingValuesJSON.put(point.getName(), point.getValue());
            StatusCode statusCode = statusCodes.get(i);
            if (!statusCode.isGood()) {
                long controlId = point.getControlId();
                if(statusCode.getValue() == StatusCodes.Bad_TypeMismatch) {
                    exceptionJSON.put(controlId, "Data Type Miss Match");
                } else if(statusCode.getValue() == StatusCodes.Bad_Timeout) {
                    exceptionJSON.put(controlId, "Time out");
                } else {
                    exceptionJSON.put(controlId, Objects.requireNonNull(StatusCodes.lookup(statusCode.getValue()).get())[0]);
                }

            }
        }
    }

    /**
     * Subscribes the requested points and stores only those whose data item came back with a good
     * status. Only those are reported true in the response; points that failed are simply absent
     * from it.
     */
    @Override
    public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception {
        OpcUaController uaController = OpcUtils.getOpcUaControllerFromJSON(jsonObject);
        CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(uaController.getChildJSON(), CONTROLLER_TYPE);
        try {
            Map<String, CyvalixPoint> cyvalixPointsAsMap = OpcUtils.getOpcUaPointsFromJSONAsMap(jsonObject);
            Map<String, CyvalixPoint> successfulPoints = subscribeAndGetSuccessfulPointsList(uaController, cyvalixPointsAsMap);
            dbUtils.subscribePoints(OpcUtils.castToCyvalixJavaPoints(new ArrayList<>(successfulPoints.values())));
            for (CyvalixPoint successfulPoint : successfulPoints.values()) {
                cyvalixDataObject.addData(successfulPoint.getName(), true);
            }

        } catch (Exception e) {
                LOGGER.error("SUBSCRIBE POINTS :: Exception while subscribing points ", e);
        }
        return cyvalixDataObject;
    }

    /**
     * Matches each good data item back to its request entry by rebuilding the point key from the
     * controller id, the namespace index and the identifier text. That key must match the one
     * getOpcUaPointsFromJSONAsMap uses; otherwise the map gets a null value for the item.
     */
    private Map<String, CyvalixPoint> subscribeAndGetSuccessfulPointsList(OpcUaController uaController, Map<String, CyvalixPoint> cyvalixPointsAsMap) throws UaException {
        ArrayList<CyvalixPoint> points = new ArrayList<>(cyvalixPointsAsMap.values());
        List<ManagedDataItem> dataItems = subscribePoints(uaController, points);
        Map<String, CyvalixPoint> successfulPoints = new HashMap<>();
        for (ManagedDataItem dataItem : dataItems) {
            if(dataItem.getStatusCode().isGood()){
                Integer namespaceIndex = SQLiteUtil.getAsInt(dataItem.getNodeId().getNamespaceIndex());
                String identifier = dataItem.getNodeId().getIdentifier().toString();
                String pointIdentifier = OpcUaPoint.getPointKey(uaController.getId(), namespaceIndex, identifier);
                successfulPoints.put(pointIdentifier, cyvalixPointsAsMap.get(pointIdentifier));
            }
        }
        return successfulPoints;
    }

    /**
     * Adds one data item per node id to the controller's shared subscription; each returned item
     * carries its own status code.
     */
    private List<ManagedDataItem> subscribePoints(OpcUaController uaController, List<CyvalixPoint> points) throws UaException {
        ManagedSubscription managedSubscription = getCachedOrCreateManagedSubscription(uaController);
        List<NodeId> nodeIds = OpcUtils.getNodeIdList(points);
        return managedSubscription.createDataItems(nodeIds);
    }

    /**
     * If createManagedSubscription throws, computeIfAbsent stores nothing and the RuntimeException
     * reaches the caller, so the next call tries again.
     */
    public ManagedSubscription getCachedOrCreateManagedSubscription(OpcUaController controller) {
        String identifier = controller.getIdentifier();
        return managedSubscriptionMap.computeIfAbsent(identifier, key -> createManagedSubscription(controller));
    }

    /**
     * Takes its client from OpcUtils.getCachedOrCreateOpcUaClient, not from this class's
     * opcUaClients map. The data-change listener is added once, when the subscription is created,
     * and routes every change to processSubscriptionData.
     */
    private ManagedSubscription createManagedSubscription(OpcUaController uaController) {
        try {
            OpcUaClient client = OpcUtils.getCachedOrCreateOpcUaClient(uaController);
            ManagedSubscription managedSubscription = ManagedSubscription.create(client);
            managedSubscription.addDataChangeListener(this::processSubscriptionData);
            return managedSubscription;
        }catch (UaException e){
            LOGGER.error("SUBSCRIBE POINTS :: Exception while creating ManagedSubscription", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the matching data items from the controller's subscription, creating one if none is
     * cached, then marks the points unsubscribed in the database. Every requested point is
     * reported true, whether or not a data item was found for it.
     */
    @Override
    public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) throws Exception {
        OpcUaController controller = OpcUtils.getOpcUaControllerFromJSON(jsonObject);
        CyvalixDataObject cyvalixDataObject = new CyvalixDataObject(controller.getChildJSON(), CyvalixControllerType.OPC_UA);
        List<CyvalixPoint> points = OpcUtils.getOpcUaPointsFromJSONAsList(controller, jsonObject);
        List<NodeId> nodeIdList = OpcUtils.getNodeIdList(points);
        ManagedSubscription managedSubscription = getCachedOrCreateManagedSubscription(controller);
        Set<NodeId> nodeIdSet = new HashSet<>(nodeIdList);
        deleteDataItems(nodeIdSet, managedSubscription);
        DbUtil.unSubscribePoints(points);
        points.forEach(p -> cyvalixDataObject.addData(p.getName(), true));
        return cyvalixDataObject;
    }

    /**
     * Each node id is taken out of the set on its first match, so when two data items share a node
     * id only the first is deleted. Matched items are also removed from the list that getDataItems
     * returned, before the server delete is issued for the collected items.
     */
    private static void deleteDataItems(Set<NodeId> nodeIdSet, ManagedSubscription managedSubscription) throws UaException {
        List<ManagedDataItem> dataItemsToBeDeleted = new ArrayList<>();
        List<ManagedDataItem> dataItems = managedSubscription.getDataItems();
        for (Iterator<ManagedDataItem> iterator = dataItems.iterator(); iterator.hasNext(); ) {
            ManagedDataItem dataItem = iterator.next();
            if (nodeIdSet.contains(dataItem.getNodeId())) {
                dataItemsToBeDeleted.add(dataItem);
                iterator.remove();
                nodeIdSet.remove(dataItem.getNodeId());
            }
        }
        managedSubscription.deleteDataItems(dataItemsToBeDeleted);
        dataItemsToBeDeleted.forEach(managedDataItem -> LOGGER.info("UNCONFIGURE POINTS :: DELETED NODE ID :: " + managedDataItem.getNodeId()));
    }

    /**
     * A database failure is logged and turned into an empty list, so addControllers then reports
     * no controllers.
     */
    @Override
    public List<? extends CyvalixController> getControllers() {
        try {
            return dbUtils.getControllers();
        } catch (Exception ex) {
            LOGGER.error("GET CONTROLLERS :: Exception while getting controllers ", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Reads the Server object through the address space and returns its state, start and current
     * time and build info. Fields are added in order, so a failure partway through returns the
     * fields already added; a client failure returns an empty object.
     */
    @Override
    public JSONObject getStatus(JSONObject object) throws Exception {
        LOGGER.info("GET STATUS :: Controller Status : " + object);
        OpcUaController uaController = OpcUtils.getOpcUaControllerFromJSON(object);
        OpcUaClient client = null;
        JSONObject json = new JSONObject();
        try {
            client = getCachedOrCreateOpcUaClient(uaController);
            LOGGER.info("GET STATUS :: Using cached client for --> " + uaController.getName() + " " + uaController.getUrl());
            ServerTypeNode serverNode = (ServerTypeNode) client.getAddressSpace().getObjectNode(Identifiers.Server, Identifiers.ServerType);
            String[] serverArray = serverNode.getServerArray();
            String[] namespaceArray = serverNode.getNamespaceArray();
            ServerStatusDataType serverStatus = serverNode.getServerStatus();
            LOGGER.info("GET STATUS :: ServerArray= " + Arrays.toString(serverArray));
            LOGGER.info("GET STATUS :: NamespaceArray=" + Arrays.toString(namespaceArray));
            LOGGER.info("GET STATUS :: ServerStatus=" + serverStatus);
            json.put("serverState", serverStatus.getState().name());
            json.put("startTime", serverStatus.getStartTime().toString());
            json.put("currentTime", serverStatus.getCurrentTime().toString());
            json.put("manufacturerName", serverStatus.getBuildInfo().getManufacturerName());
            json.put("softwareVersion", serverStatus.getBuildInfo().getSoftwareVersion());
            json.put("productName", serverStatus.getBuildInfo().getProductName());
            json.put("productUri", serverStatus.getBuildInfo().getProductUri());
            LOGGER.info("GET STATUS :: Controller Status Response : " + json);
        } catch (Exception ex) {
            LOGGER.error("GET STATUS :: Exception while getting server status", ex);
        }
        return json;
    }

    /**
     * Splits the discovered points into new and already stored, stores the new ones and replaces
     * the response points with what addAndReturnPoints returns. Example: 10 discovered with 3
     * already stored give newPoints 7 and existingPoints 3. An empty point list leaves the
     * response unchanged.
     */
    @Override
    public DiscoverPointsResponse postDiscoverPoints(DiscoverPointsResponse discoverPointsResponse) throws Exception {
        List<OpcUaPoint> discoveredPoints = OpcUtils.castToOpcUaPoints(discoverPointsResponse.getPoints());
        List<OpcUaPoint> addPointsToDb = new ArrayList<>();
        if (!discoveredPoints.isEmpty()) {
            for (OpcUaPoint point : discoveredPoints) {
                // A point is added only when isPointMissing returns true, so points it reports
                // false for are counted as already existing.
                if (dbUtils.isPointMissing(point)) {
                    addPointsToDb.add(point);
                } else {
                    LOGGER.info("POST DISCOVERY POINTS :: Point " + point.getName() + " Already exists in DB");
                }
            }
            LOGGER.info("POST DISCOVERY POINTS :: Total Points Discovered: " + discoveredPoints.size());
            int newPoints = addPointsToDb.size();
            LOGGER.info("POST DISCOVERY POINTS :: New Points Discovered: " + newPoints);
            int existingPoints = discoveredPoints.size() - newPoints;
            LOGGER.info("POST DISCOVERY POINTS :: Existing points in DB: " + existingPoints);
            List<CyvalixPoint> points = dbUtils.addAndReturnPoints(addPointsToDb);
            discoverPointsResponse.setExistingPoints(existingPoints);
            discoverPointsResponse.setNewPoints(newPoints);
            discoverPointsResponse.setPoints(points);
        }
        return discoverPointsResponse;
    }

    @Override
    public JSONObject editController(JSONObject object) throws Exception {
        return null;
    }

    @Override
    public JSONObject resetController(JSONObject object) throws Exception {
        return null;
    }


    @Override
    public DiscoverControllersResponse discoverControllers(JSONObject jsonObject) throws Exception {
        return null;
    }

    /**
     * items and values are parallel lists, so entry i of each belongs together. Each pair is
     * handled on its own: a failure is logged and the loop moves to the next. The controller and
     * point are resolved through OpcUtils, and the value is converted before the subscribed flag
     * is checked, so only subscribed points reach OpcUtils.processCOV.
     */
    public void processSubscriptionData(List<ManagedDataItem> items, List<DataValue> values) {
        for (int i = 0; i < items.size(); i++) {
            try {
                NodeId nodeId = items.get(i).getNodeId();
                LOGGER.info("COV :: Subscription value received: Node =" + nodeId + " value=" + values.get(i).getValue());
                OpcUaController opcUaController = OpcUtils.getOpcUaController(items.get(i));
                OpcUaPoint opcUaPoint = OpcUtils.getOpcUaPoint(nodeId, opcUaController);
                Object value = OpcUtils.convertToSpecificDataType(values.get(i).getValue().getValue(), opcUaPoint.getDataTypeIdentifier());
                if (!opcUaPoint.isSubscribed()) {
                    LOGGER.info("COV :: " + opcUaPoint.getName() + " Point not subscribed!");
                } else {
                    OpcUtils.processCOV(opcUaController, opcUaPoint, value);
                    LOGGER.info("COV :: Subscription value received: Point Name = " + opcUaPoint.getName() + " value = " + value);
                }
            } catch (Exception e){
                LOGGER.error("COV :: Exception while processing subscription data", e);
            }
        }
    }



}

/*
 * Connects the agent's generic controller commands to servers reached over SOAP, keeping the known
 * controllers in a static map keyed by URL. onStartup fills the map from the database, and
 * addControllers and editController change both the database rows and the cached objects. Reads,
 * writes, status checks and point discovery look the controller up by the "url" inside the
 * request's "controller" object, so a controller can only be used once it is in the map. The
 * controller's URL goes to SoapUtil for the server calls, and discovered points are stored through
 * DbUtil. Subscription, reset and point adding return null, and controller discovery always
 * throws.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaController;
import com.cyvalix.agent.contexts.opc.xmlda.OpcXmlDaPoint;
import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixDataObject;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.controller.CyvalixProtocolUtility;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;
import com.cyvalix.agent.fw.cb.controller.DiscoverPointsResponse;
import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;
import com.cyvalix.agent.protocolutils.bacnet.ip.DataBaseUtilsImpl;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.UpdateQueryBuilder;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.OpcXmlDaPointTable;
import com.cyvalix.agent.utilities.CyvalixColumn;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;
import org.xml.sax.SAXException;

public class OpcXmlDaUtils implements CyvalixProtocolUtility
{
    private static final Logger LOGGER = LogManager.getLogger(OpcXmlDaUtils.class.getName());

    /**
     * Tags the discovery responses and is passed to the agent when controllers are added.
     */
    private static final CyvalixControllerType CONTROLLER_TYPE = CyvalixControllerType.OPC_XML_DA;

    /**
     * This static, shared HashMap is keyed by controller URL. A controller is only reachable here
     * after addController has stored it in the database with a positive id, or after onStartup
     * has loaded it from the database.
     */
    public static HashMap<String, OpcXmlDaController> opcXmlDaControllersMap = new HashMap<>();

    /**
     * Shared database helper bound to this controller type; getControllers reads through it.
     */
    private static final DataBaseUtils dbUtils = new DataBaseUtilsImpl(CyvalixControllerType.OPC_XML_DA);

    /**
     * Fills the cache from the database and does not clear it first, so entries already present
     * stay unless a loaded controller has the same URL.
     */
    @Override
    public void onStartup()
    {
        // A later controller with the same URL replaces an earlier one in the map. A failed
        // database read gives an empty list, which leaves the map unchanged.
        for (CyvalixController controller : getControllers())
        {
            opcXmlDaControllersMap.put(((OpcXmlDaController) controller).getUrl(), (OpcXmlDaController) controller);
        }
    }

    /**
     * Nothing is released on shutdown, and the static map keeps its entries.
     */
    @Override
    public void onShutDown()
    {

    }

    /**
     * Plain map lookup with no fallback to the database; an unknown URL gives null.
     */
    private static OpcXmlDaController getController(String url)
    {
        return opcXmlDaControllersMap.get(url);
    }

    /**
     * Reads the controllers straight from the database, not from the map, so the result can differ
     * from what is cached.
     */
    @Override
    public List<? extends CyvalixController> getControllers()
    {
        try
        {
            return dbUtils.getControllers();
        }
        catch (Exception ex)
        {
            LOGGER.error("Exception while getting controllers ", ex);
        }
        // Any exception is logged and turns into an empty list, so a caller cannot tell a failed
        // read from having no controllers.
        return new ArrayList<>();
    }

    /**
     * Reads all the given points in one SoapUtil call, passing the controller's URL and child
     * JSON. A controller of another type fails the cast with a ClassCastException.
     */
    private CyvalixDataObject getValue(CyvalixController controller, List<CyvalixPoint> points) throws Exception
    {
        return SoapUtil.readValues(points, ((OpcXmlDaController) controller).getUrl(), ((OpcXmlDaController) controller).getChildJSON());
    }

    /**
     * The configured points are copied into a new list before getValue reads them.
     */
    @Override
    public CyvalixDataObject getValueForCurrentInterval(CyvalixController controller, long startTime) throws Exception
    {
        return getValue(controller, new ArrayList<>(controller.getConfiguredPointsInCurrentInterval(startTime)));
    }

    @Override
    public CyvalixDataObject getValueForConfiguredPoints(JSONObject jsonObject) throws Exception
    {
        // If the controller is not cached, getPointsFromJSON throws before this null controller is
        // used in the read below.
        OpcXmlDaController opcXmlDaController = (OpcXmlDaController) getController(jsonObject);
        List<CyvalixPoint> fPoints = getPointsFromJSON(jsonObject);

        return SoapUtil.readValues(fPoints,opcXmlDaController.getUrl(),opcXmlDaController.getChildJSON());
    }

    @Override
    public CyvalixDataObject setValue(JSONObject jsonObject) throws Exception
    {
        OpcXmlDaController opcXmlDaController = (OpcXmlDaController) getController(jsonObject);
        // Each point's new value comes from the "value" key of its JSON entry, set inside
        // getPointsFromJSON; entries without a "path" are not written.
        List<CyvalixPoint> fPoints = getPointsFromJSON(jsonObject);
        return SoapUtil.writeValues(fPoints, opcXmlDaController.getUrl(), opcXmlDaController.getChildJSON());
    }

    /**
     * Subscriptions are not handled here, and callers get null instead of a response.
     */
    @Override
    public CyvalixDataObject subscribePoints(JSONObject jsonObject) throws Exception
    {
        return null;
    }

    @Override
    public CyvalixDataObject unSubscribePoints(JSONObject jsonObject) throws Exception
    {
        return null;
    }

    /**
     * Discovers every item on the server behind the given controller and adds each one to the
     * database. The returned response carries the failure count and the discovered points.
     */
    @Override
    public DiscoverPointsResponse discoverPoints(JSONObject jsonObject, CommandCheckPoint checkPoint) throws Exception
    {
        DiscoverPointsResponse pointsResponse=new DiscoverPointsResponse(CONTROLLER_TYPE);
        LOGGER.info("Discover Points : " + jsonObject);
        // Counts the points that were not stored: each non-positive id and each SQLite constraint
        // error adds one.
        int failures = 0;
        if (jsonObject.containsKey("controller"))
        {
            OpcXmlDaController controller = (OpcXmlDaController) getController(jsonObject);
            // An unknown controller returns the empty response, while a stopped server or a
            // missing "controller" key throws.
            if (controller == null)
            {
                LOGGER.info("Controller not found");
                LOGGER.info("Controller map key set: " + opcXmlDaControllersMap.keySet());
                return pointsResponse;
            }
            pointsResponse.setController(controller);
            // isRunning queries the server and also sets the controller's active flag as a side
            // effect.
            if (isRunning(controller))
            {
                // Passes the controller's URL and id to SoapUtil and copies the returned points
                // into a new list.
                List<CyvalixJavaPoint> discoveredPoints = new ArrayList<>(SoapUtil.discoverAllPoints(((OpcXmlDaController) getController(jsonObject)).getUrl(), getController(jsonObject).getId()));

                for (CyvalixJavaPoint point : discoveredPoints)
                {
                    try
                    {
                        long id = DbUtil.addPoint(point);

                        if (id <= 0)
                        {
                            LOGGER.info("Failed to add Point(s) to DB ");
                            LOGGER.info("Points : " + discoveredPoints);
                            failures++;
                        }
                    }
                    catch(SQLiteException ex)
                    {
                        // A constraint error counts as a failure and the loop goes on to the next
                        // point. Any other SQLite error stops discovery and propagates, as does
                        // any other exception.
                        if (ex.getErrorCode() == SQLiteErrorCode.SQLITE_CONSTRAINT.code)
                        {
                            failures++;
                        }
                        else
                        {
                            throw ex;
                        }
                    }
                }
                // Every discovered point is returned, including those that failed to store, and
                // the failure count tells how many did. For example, 5 discovered points with 2
                // constraint errors give 5 points and failure 2.
                pointsResponse.setPoints(new ArrayList<>(discoveredPoints));
                pointsResponse.setController(controller);
                pointsResponse.setFailure(failures);
                return pointsResponse;
            }
            else
            {
                throw new IllegalArgumentException("Controller is not running");
            }
        }
        else
        {
            throw new IllegalArgumentException("URL key missing");
        }
    }

    @Override
    public DiscoverControllersResponse discoverControllers(JSONObject object) throws Exception
    {
       // Controllers cannot be discovered; they can only be added by URL through addControllers.
       throw new IllegalArgumentException("Discover controllers not supported");
    }

    /**
     * Adds one controller. It returns true only when "url" and "name" are present, the URL is not
     * yet cached, the server reports it is running and the controller is saved with a positive id.
     * Network or parse errors are logged and return false.
     */
    private boolean addController(JSONObject object)
    {
        OpcXmlDaController controller = new OpcXmlDaController();
        if (object.containsKey("url") && object.containsKey("name") && !opcXmlDaControllersMap.containsKey(object.get("url").toString()))
        {
            controller = new OpcXmlDaController();
            controller.setUrl(object.get("url").toString());
            try
            {
                // A server that is not running leaves the map unchanged, so the identity check at
                // the end returns false.
                if (isRunning(controller))
                {
                    if (object.containsKey("name"))
                    {
                        controller.setName(object.get("name").toString());
                    }
                    if (object.containsKey("writable"))
                    {
                        // Only the exact text "true" makes the controller writable. editController
                        // takes "1" as well.
                        controller.setWritable(object.get("writable").toString().equals("true"));
                    }
                    if (object.containsKey("interval"))
                    {
                        // A non-numeric interval throws NumberFormatException here, and the catch
                        // below turns that into false.
                        controller.setDataInterval(Integer.parseInt(object.get("interval").toString()));
                    }

                    if (!opcXmlDaControllersMap.containsKey(controller.getUrl()))
                    {
                        // Only a positive id from the database puts the controller in the cache;
                        // zero or less leaves it out, and the check at the end then returns false.
                        long id = DbUtil.addController(controller);

                        if (id > 0)
                        {
                            opcXmlDaControllersMap.put(controller.getUrl(), controller);
                        }
                    }
                    else
                    {
                        LOGGER.info("Controller " + controller.getUrl() + " : already exists ");
                        return false;
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Failed to Add Controller :" + controller.toJSON());
                LOGGER.error(e.getMessage());
                return false;
            }
            // The identity comparison (==) succeeds only if this exact object was stored during
            // this call.
            return opcXmlDaControllersMap.get(controller.getUrl()) == controller;
        }
        return false;
    }

    @Override
    public JSONObject addControllers(JSONObject object) throws Exception
    {
        CyvalixAgent.addProtocolUtilityObject(CONTROLLER_TYPE);
        LOGGER.info("Add controller:" + object);

        JSONObject response = new JSONObject();
        // "failure" counts the controllers that addController refused; the count is read back from
        // text and parsed each time it is raised.
        response.put("failure", 0);
        JSONArray jsonArray=new JSONArray();
        if (object.containsKey("controllers"))
        {
            JSONArray controllers = (JSONArray) object.get("controllers");
            for (Object o1 : controllers)
            {
                JSONObject controller = (JSONObject) o1;
                if (!addController(controller))
                {
                    // Each refused entry adds one, for example two refused out of three gives
                    // failure 2. The other entries are still added.
                    response.put("failure", Integer.parseInt(response.get("failure").toString()) + 1);
                }
            }
            // The "data" array lists every controller in the database, not just those added in
            // this call.
            for (CyvalixController cyvalixController : getControllers())
            {
                jsonArray.add(cyvalixController.toJSON());
            }
            response.put("data", jsonArray);
            // The success path returns here, so the log line below runs only when "controllers" is
            // missing.
            return response;
        }
        else {
            response.put("exception", "Controllers key missing");
        }
        LOGGER.info("Add controllers response : " + response);
        return response;
    }

    @Override
    public JSONObject editController(JSONObject object)
    {
        LOGGER.info("Edit controller : " + object);
        JSONObject response = new JSONObject();
        response.put("failure", 0);
        Map<CyvalixColumn, Object> toUpdate = new HashMap<>();
        // A URL that is not cached counts as one failure and nothing is updated, but the response
        // still carries the full controller list.
        if (object.containsKey("url") && opcXmlDaControllersMap.containsKey(object.get("url").toString()))
        {
            OpcXmlDaController controller = getController(object.get("url").toString());

            if (object.containsKey("active"))
            {
                // Any value other than "true", in any letter case, is stored as inactive.
                toUpdate.put(ControllerTable.ACTIVE, (object.get("active").toString().equalsIgnoreCase("true")));
            }
            if (object.containsKey("name"))
            {
                // The name is stored in the database as the raw JSON value, while the cached
                // controller below gets its text form.
                toUpdate.put(ControllerTable.NAME, object.get("name"));
            }
            if (object.containsKey("writable"))
            {
                // Any value other than the text "1" or "true" is saved as not writable.
                if(object.get("writable").toString().matches("1|true"))
                {
                    toUpdate.put(ControllerTable.WRITABLE, 1);
                }
                else
                {
                    toUpdate.put(ControllerTable.WRITABLE, 0);
                }
            }
            if (object.containsKey("interval"))
            {
                toUpdate.put(ControllerTable.INTERVAL, Integer.parseInt(object.get("interval").toString()));
            }

            // The update is limited to the one row whose controller type and id match this
            // controller.
            UpdateQueryBuilder builder = new UpdateQueryBuilder()
                    .table(ControllerTable.getTable())
                    .fields(toUpdate)
                    .andWhere(ControllerTable.CONTROLLER_TYPE, Operator.EQUALS, controller.getType().asInt())
                    .andWhere(ControllerTable.ID, Operator.EQUALS, controller.getId());
            try
            {
                // With no field present, the update has no fields to change.
                if ((builder.update() > 0))
                {
                    // The cached controller changes only when the database reports at least one
                    // updated row, so the cache follows the table.
                    if (object.containsKey("name"))
                    {
                        controller.setName(object.get("name").toString());
                    }
                    if (object.containsKey("writable"))
                    {
                        controller.setWritable(object.get("writable").toString().matches("1|true"));
                    }
                    if (object.containsKey("interval"))
                    {
                        controller.setDataInterval(Integer.parseInt(object.get("interval").toString()));
                    }
                }
            }
            catch (Exception e)
            {
                // A failed update puts the exception message in the response but leaves failure at
                // 0.
                response.put("exception", e.getMessage());
            }
        }
        else
        {
            response.put("failure", Integer.parseInt(response.get("failure").toString()) + 1);
        }
        JSONArray jsonArray = new JSONArray();
        for (CyvalixController cyvalixController : getControllers())
        {
            jsonArray.add(cyvalixController.toJSON());
        }
        response.put("data", jsonArray);
        LOGGER.info("Edit Controller response: " + response);
        return response;
    }

    /**
     * Reset is not handled here and returns null.
     */
    @Override
    public JSONObject resetController(JSONObject object) throws Exception
    {
        return null;
    }

    /**
     * Points are not added this way, and callers get null.
     */
    @Override
    public DiscoverPointsResponse addPoints(JSONObject object, int interval) throws Exception
    {
        return null;
    }

    /**
     * Asks the server for its status with locale "en-us" and sets the controller's active flag to
     * match, so every call updates that state. Network, SOAP and XML errors propagate to the
     * caller.
     */
    public boolean isRunning(CyvalixController controller) throws SAXException, ParserConfigurationException, SOAPException, IOException
    {
        OpcXmlDaController opcXmlDaController = (OpcXmlDaController) controller;
        GetStatusRequest req = new GetStatusRequest();
        req.setLocaleID("en-us");
        GetStatusResponse response = SoapUtil.getStatus(opcXmlDaController.getUrl(), req);
        if (response.getServerStatus().equals("running"))
        {
            controller.setActive(true);
            return true;
        }
        controller.setActive(false);
        return false;
    }

    /**
     * Returns the cached controller for the "url" inside the request's "controller" object, or
     * null if that key is missing or the URL is not cached. A request without a "controller" key
     * causes a NullPointerException on containsKey, which getPointsFromJSON and getStatus catch
     * and log.
     */
    public static CyvalixController getController(JSONObject object) throws Exception
    {
        JSONObject jsonObject = (JSONObject) object.get("controller");
        if (jsonObject.containsKey("url"))
        {
            return opcXmlDaControllersMap.get(jsonObject.get("url").toString());
        }
        else
        {
            LOGGER.info("url key might be missing in controller Object");
            return null;
        }
    }

    /**
     * Builds a single AND condition on PATH and passes an empty list for the other conditions. It
     * returns the first matching point or null, so if several rows share a path only the first one
     * returned is used.
     */
    public static OpcXmlDaPoint getOpcXmlDaPointFromDB(CyvalixController controller, String path) throws Exception
    {
        List<Condition> andConditions = new ArrayList<>();
        andConditions.add(new Condition(OpcXmlDaPointTable.PATH, Operator.EQUALS, path));

        List<? extends CyvalixPoint> points = DbUtil.getPoints(controller, andConditions, new ArrayList<>());
        if (!points.isEmpty())
        {
            return (OpcXmlDaPoint) points.get(0);
        }
        else
        {
            LOGGER.info("OpcXmlDa Point not found in DB, Path: " + path);
            return null;
        }
    }

    private List<CyvalixPoint> getPointsFromJSON(JSONObject jsonObject) throws Exception
    {
        OpcXmlDaController controller = new OpcXmlDaController();
        try
        {
            controller = (OpcXmlDaController) getController(jsonObject);
        }
        catch (Exception e)
        {
            LOGGER.info("Exception occurred ", e);
        }
        if (controller == null)
        {
            throw new Exception("Controller is null!!");
        }

        List<CyvalixPoint> fPoints = new ArrayList<>();
        JSONArray pointsData = (JSONArray) jsonObject.get("points");
        if (!pointsData.isEmpty())
        {
            for (Object data : pointsData)
            {
                OpcXmlDaPoint point;
                JSONObject pointData = (JSONObject) data;
                // Entries without "path" are dropped, so the returned list can be shorter than the
                // request's points.
                if (pointData.containsKey("path"))
                {
                    // The point comes from the controller by its id and path. When a value is
                    // given, it is set on that object as received, with no conversion.
                    point = controller.getPoint(controller.getId(), pointData.get("path").toString());
                    if (pointData.containsKey("value"))
                    {
                        point.setValue(pointData.get("value"));
                    }
                    fPoints.add(point);
                }
            }
        }
        return fPoints;
    }

    /**
     * A controller that is missing from the cache gives a null controller here, which is refused.
     */
    @Override
    public JSONObject getStatus(JSONObject jsonObject) throws SAXException, ParserConfigurationException, SOAPException, IOException
    {
        LOGGER.info("Get Status : " + jsonObject);
        OpcXmlDaController controller = new OpcXmlDaController();
        try
        {
            controller = (OpcXmlDaController) getController(jsonObject);
        }
        catch (Exception e)
        {
            LOGGER.info("Exception occurred ", e);
        }
        if (controller == null)
        {
            throw new IllegalArgumentException("Controller not found");
        }
        GetStatusRequest req = new GetStatusRequest();
        req.setLocaleID("en-us");
        // The status query is sent with the fixed locale "en-us", the same one isRunning uses.
        GetStatusResponse response = SoapUtil.getStatus(controller.getUrl(), req);
        // Only five fields of the reply go into the JSON; the times, handles and lists are left
        // out.
        JSONObject object = new JSONObject();
        object.put("serverStatus", response.getServerStatus());
        object.put("startTime", response.getStartTime());
        object.put("statusInfo", response.getStatusInfo());
        object.put("vendorInfo", response.getVendorInfo());
        object.put("productVersion", response.getProductVersion());
        LOGGER.info("Get Status Response : " + object);
        return object;
    }
}

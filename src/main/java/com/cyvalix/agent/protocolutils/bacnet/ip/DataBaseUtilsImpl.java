/*
 * Implements DataBaseUtils for one controller type by delegating to DbUtil's static methods. Reads
 * drop null entries and cast each item to the agent's controller or point interface. Writes either
 * pass exceptions on or swallow them and return -1, depending on the method. The type given to the
 * constructor scopes the controller queries and the point-missing check only; the other calls pass
 * no type to DbUtil.
 */
package com.cyvalix.agent.protocolutils.bacnet.ip;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.protocolutils.bacnet.BacnetNetwork;
import com.cyvalix.agent.sql.DataBaseUtils;
import com.cyvalix.agent.sql.DbUtil;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DataBaseUtilsImpl implements DataBaseUtils {

    /**
     * Passed to DbUtil for both getControllers overloads and for isPointMissing.
     */
    private CyvalixControllerType controllerType;
    private static final Logger LOGGER = LogManager.getLogger(DataBaseUtilsImpl.class.getName());

    public DataBaseUtilsImpl(CyvalixControllerType controllerType) {
        this.controllerType = controllerType;
    }

    @Override
    public List<CyvalixController> getControllers() throws Exception {
        // Null entries from DbUtil are dropped before each item is cast to CyvalixController.
        return DbUtil.getControllers(controllerType).stream()
                .filter(Objects::nonNull)
                .map(item -> (CyvalixController) item)
                .collect(Collectors.toList());
    }

    @Override
    public List<CyvalixController> getControllers(List<Condition> conditions) throws Exception {
        // Works like the unfiltered version, with the conditions passed to DbUtil as given.
        return DbUtil.getControllers(controllerType, conditions).stream()
                .filter(Objects::nonNull)
                .map(item -> (CyvalixController) item)
                .collect(Collectors.toList());
    }

    /**
     * Failures are printed to standard error and turned into -1. Callers must therefore check for
     * -1, because no exception reaches them.
     */
    @Override
    public long addController(CyvalixJavaController controller) {
        try {
            return DbUtil.addController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean isControllerMissing(CyvalixJavaController controller) throws Exception {
        return DbUtil.isControllerMissing(controller);
    }

    @Override
    public boolean isPointMissing(CyvalixJavaPoint point) throws Exception {
        return DbUtil.isPointMissing(this.controllerType, point);
    }

    /**
     * Returns DbUtil's result, or -1 if it throws.
     */
    @Override
    public long configurePoints(List<CyvalixPoint> fPoints, int interval) {
        try {
            return DbUtil.configurePoints(fPoints, interval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void subscribePoints(List<CyvalixJavaPoint> fPoints) {
        DbUtil.subscribePoints(fPoints);
    }

    /**
     * Adds each point on its own, so one failure does not stop the rest. Each failed point's name
     * is followed by a comma: if points A and C fail, the result is "A,C,". The result is empty
     * when every point succeeds or the list is empty.
     */
    @Override
    public String addPoints(List<? extends CyvalixJavaPoint> points) throws Exception{
        StringBuilder failurePoints = new StringBuilder();
        for (CyvalixJavaPoint point : points) {
            try {
                DbUtil.addPoint(point);
            } catch (Exception ex){
                failurePoints.append(point.getName()).append(",");
            }
        }
        return failurePoints.toString();
    }

    /**
     * Returns only the points DbUtil accepted, in input order. Failures are logged and left out
     * instead of being rethrown.
     */
    @Override
    public List<CyvalixPoint> addAndReturnPoints(List<? extends CyvalixJavaPoint> points) throws Exception {
        List<CyvalixPoint> successPoints = new ArrayList<>();
        for (CyvalixJavaPoint point : points) {
            try {
                DbUtil.addPoint(point);
                successPoints.add(point);
            } catch (Exception ex){
                LOGGER.error("Exception while adding the point ",ex);
            }
        }
        return successPoints;
    }

    @Override
    public List<CyvalixPoint> getPoints(CyvalixController controller) throws Exception {
        // Null entries are dropped before each item is cast to CyvalixPoint.
        return DbUtil.getPoints(controller).stream()
                .filter(Objects::nonNull)
                .map(item -> (CyvalixPoint) item)
                .collect(Collectors.toList());

    }

    @Override
    public long resetController(CyvalixController controller) throws Exception {
        return DbUtil.resetController(controller);
    }

    /**
     * Not scoped by controller type; the result comes straight from DbUtil.
     */
    @Override
    public List<BacnetNetwork> getDistinctBacnetNetworkAddress() throws Exception {
        return DbUtil.getDistinctBacnetNetworkAddress();
    }
}

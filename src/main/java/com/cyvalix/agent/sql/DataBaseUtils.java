/*
 * Declares the persistence operations for controllers and points. These cover reading controllers
 * with or without filter conditions, adding controllers and points, checking whether either is
 * already stored, configuring and subscribing points, resetting a controller, and listing BACnet
 * network addresses.
 */
package com.cyvalix.agent.sql;

import com.cyvalix.agent.controller.CyvalixController;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.protocolutils.bacnet.BacnetNetwork;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.utilities.CyvalixJavaController;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.util.List;

public interface DataBaseUtils {

    List<? extends CyvalixController> getControllers() throws Exception;

    List<? extends CyvalixController> getControllers(List<Condition> andConditions) throws Exception;

    long addController(CyvalixJavaController javaController);

    /**
     * Both existence checks declare Exception, so a failed lookup reaches the caller as an
     * exception rather than as a true or false answer.
     */
    boolean isControllerMissing(CyvalixJavaController controller) throws Exception;

    boolean isPointMissing(CyvalixJavaPoint thisPoint) throws Exception;

    long configurePoints(List<CyvalixPoint> points, int interval);

    void subscribePoints(List<CyvalixJavaPoint> modifiedPointList);

    String addPoints(List<? extends CyvalixJavaPoint> points) throws Exception;

    List<CyvalixPoint> addAndReturnPoints(List<? extends CyvalixJavaPoint> points) throws Exception;

    List<CyvalixPoint> getPoints(CyvalixController controller) throws Exception;

    long resetController(CyvalixController controller) throws Exception;

    List<BacnetNetwork> getDistinctBacnetNetworkAddress() throws Exception;

}

/*
 * Declares the BACnet/IP operations the agent relies on. These are discovering controllers between
 * two unsigned limits within a timeout, reading properties and a priority array, counting a remote
 * device's points, and reading one object identifier by index. The interface itself holds no
 * state: each method is handed the local device, remote device or controller it works with.
 */
package com.cyvalix.agent.protocolutils.bacnet.ip;

import com.cyvalix.agent.contexts.bacnet.ip.BacnetIpController;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.PropertyReferences;
import com.serotonin.bacnet4j.util.PropertyValues;

import java.util.Collection;
import java.util.List;

public interface BacnetIpNetworkUtils {

    Collection<BacnetIpController> discoverControllers(LocalDevice localDevice, UnsignedInteger lowLimit, UnsignedInteger highLimit, int timeOut);

    PropertyValues readProperties(PropertyReferences refs, LocalDevice localDevice, RemoteDevice rd) throws Exception;

    PriorityArray getPriorityArray(BacnetIpController device, PropertyReferences references, List<CyvalixPoint> points) throws Exception;

    int getNoOfAvailablePoints(LocalDevice localDevice, RemoteDevice remoteDevice) throws BACnetException;

    ObjectIdentifier readProperty(LocalDevice localDevice, RemoteDevice remoteDevice, int index) throws Exception;
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: property reads sent through a local device.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.PropertyValueException;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Map;

public class RequestUtils {

    /**
     * Reads each referenced property; an error answer is kept in the result, a device that does
     * not answer throws. The simulated devices keep no cache, so useCache changes nothing.
     */
    public static PropertyValues readProperties(LocalDevice localDevice, RemoteDevice remoteDevice, PropertyReferences refs,
            boolean useCache, ReadListener listener) throws BACnetException {
        PropertyValues values = new PropertyValues();
        int total = refs.size();
        int done = 0;
        // One ReadProperty request goes out per reference, even to a device that supports
        // ReadPropertyMultiple; the real BACnet4J method batches reads with ReadPropertyMultiple
        // where the device offers it.
        for (Map.Entry<ObjectIdentifier, List<PropertyReference>> entry : refs.getProperties().entrySet()) {
            for (PropertyReference reference : entry.getValue()) {
                PropertyIdentifier pid = reference.getPropertyIdentifier();
                Encodable value = null;
                try {
                    value = readProperty(localDevice, remoteDevice, entry.getKey(), pid, null);
                    values.add(entry.getKey(), pid, value);
                } catch (PropertyValueException e) {
                    values.add(entry.getKey(), pid, e.getError());
                }
                if (listener != null && listener.progress((double) ++done / total, remoteDevice.getInstanceNumber(), entry.getKey(), pid, null, value)) {
                    return values;
                }
            }
        }
        return values;
    }

    public static Encodable readProperty(LocalDevice localDevice, RemoteDevice remoteDevice, ObjectIdentifier oid, PropertyIdentifier pid,
            UnsignedInteger propertyArrayIndex) throws BACnetException {
        return ((ReadPropertyAck) localDevice.send(remoteDevice, new ReadPropertyRequest(oid, pid, propertyArrayIndex)).get()).getValue();
    }

    /**
     * As readProperty, but null when the device has no such property or object.
     */
    public static Encodable sendReadPropertyAllowNull(LocalDevice localDevice, RemoteDevice remoteDevice, ObjectIdentifier oid,
            PropertyIdentifier pid, UnsignedInteger propertyArrayIndex, ReadListener listener) throws BACnetException {
        Encodable value;
        try {
            value = readProperty(localDevice, remoteDevice, oid, pid, propertyArrayIndex);
        } catch (PropertyValueException e) {
            value = null;
        }
        if (listener != null) {
            listener.progress(1D, remoteDevice.getInstanceNumber(), oid, pid, propertyArrayIndex, value);
        }
        return value;
    }
}

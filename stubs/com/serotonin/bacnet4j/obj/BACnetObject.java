// Stand-in for BACnet4J (no registry serves it), for runs and tests: an object of the local device.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BACnetObject {
    private final Map<PropertyIdentifier, Encodable> properties = new ConcurrentHashMap<>();

    public void writePropertyInternal(PropertyIdentifier pid, Encodable value) {
        properties.put(pid, value);
    }

    public String getObjectName() {
        Encodable name = properties.get(PropertyIdentifier.objectName);
        return name == null ? null : name.toString();
    }
}

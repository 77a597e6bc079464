// Stand-in for BACnet4J (no registry serves it), for runs and tests: a local device's cache of remote devices, by instance number.
package com.serotonin.bacnet4j.cache;

import com.serotonin.bacnet4j.RemoteDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteEntityCache {
    private final Map<Integer, RemoteDevice> entities = new ConcurrentHashMap<>();

    /**
     * The policy is ignored here and entries never expire; BACnet4J expires them by it.
     */
    public void putEntity(int instanceNumber, RemoteDevice remoteDevice, RemoteEntityCachePolicy policy) {
        entities.put(instanceNumber, remoteDevice);
    }

    public RemoteDevice getCachedEntity(int instanceNumber) {
        return entities.get(instanceNumber);
    }
}

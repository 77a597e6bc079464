// Stand-in for BACnet4J (no registry serves it), for runs and tests: a local device's listeners.
package com.serotonin.bacnet4j.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventHandler {
    private final List<DeviceEventAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addListener(DeviceEventAdapter listener) {
        listeners.add(listener);
    }

    public List<DeviceEventAdapter> getListeners() {
        return listeners;
    }
}

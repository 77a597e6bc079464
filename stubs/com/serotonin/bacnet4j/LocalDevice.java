// Stand-in for BACnet4J (no registry serves it), for runs and tests: this machine's device on a simulated BACnet/IP network. Its requests go to the
// SimulatedDevice (see there for the data file) at the address asked, its broadcasts to those
// that hear its network, and what they send back reaches its listeners at once, on the caller's
// thread.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.cache.RemoteEntityCache;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.event.DeviceEventHandler;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetTimeoutException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.constructed.Address;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LocalDevice {
    private static final Logger LOGGER = LogManager.getLogger(LocalDevice.class.getName());
    private static final List<LocalDevice> RUNNING = new CopyOnWriteArrayList<>();
    private final int instanceNumber;
    private final Transport transport;
    private final BACnetObject deviceObject = new BACnetObject();
    private final DeviceEventHandler eventHandler = new DeviceEventHandler();
    private final RemoteEntityCache remoteDeviceCache = new RemoteEntityCache();
    private Long timeoutDeviceRetention = 0L;
    private boolean initialized;

    public LocalDevice(int instanceNumber, Transport transport) {
        this.instanceNumber = instanceNumber;
        this.transport = transport;
    }

    static List<LocalDevice> running() {
        return RUNNING;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public int getId() {
        return instanceNumber;
    }

    public IpNetwork getNetwork() {
        return transport.getNetwork();
    }

    public BACnetObject getDeviceObject() {
        return deviceObject;
    }

    public DeviceEventHandler getEventHandler() {
        return eventHandler;
    }

    public RemoteEntityCache getRemoteDeviceCache() {
        return remoteDeviceCache;
    }

    public Long getTimeoutDeviceRetention() {
        return timeoutDeviceRetention;
    }

    public void setTimeoutDeviceRetention(Long timeoutDeviceRetention) {
        this.timeoutDeviceRetention = timeoutDeviceRetention;
    }

    public Address getLocalBroadcastAddress() {
        return getNetwork().getLocalBroadcastAddress();
    }

    /**
     * This initialize only loads the simulated devices and adds this device to the running list.
     * BACnet4J's initialize also starts the transport.
     */
    public void initialize() throws Exception {
        SimulatedDevice.all();
        initialized = true;
        RUNNING.add(this);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * This terminate only clears the flag and leaves the running list. BACnet4J's terminate also
     * shuts the transport down.
     */
    public void terminate() {
        initialized = false;
        RUNNING.remove(this);
    }

    public void sendGlobalBroadcast(WhoIsRequest whoIs) {
        for (SimulatedDevice device : SimulatedDevice.all()) {
            if (whoIs.isInRange(device.getInstanceNumber()) && device.hears(this)) {
                iAmReceived(device.iAm(this));
            }
        }
    }

    /**
     * A cached device, or the one whose I-Am answers a who-is for the instance.
     */
    public RemoteDevice getRemoteDeviceBlocking(int instanceNumber, int timeoutMs) throws BACnetException {
        RemoteDevice cached = remoteDeviceCache.getCachedEntity(instanceNumber);
        if (cached != null) {
            return cached;
        }
        for (SimulatedDevice device : SimulatedDevice.all()) {
            if (device.getInstanceNumber() == instanceNumber && device.hears(this)) {
                RemoteDevice remoteDevice = device.iAm(this);
                iAmReceived(remoteDevice);
                return remoteDevice;
            }
        }
        // A device that does not answer fails at once here, and the timeout only appears in the
        // exception message; BACnet4J's getRemoteDeviceBlocking waits up to that timeout for an
        // I-Am.
        throw new BACnetTimeoutException("No I-Am from device " + instanceNumber + " within " + timeoutMs + " ms");
    }

    public ServiceFuture send(RemoteDevice remoteDevice, ConfirmedRequestService request) {
        for (SimulatedDevice device : SimulatedDevice.all()) {
            if (device.answers(this, remoteDevice.getAddress())) {
                try {
                    return new ServiceFuture(request.handle(device, this), null);
                } catch (BACnetException e) {
                    return new ServiceFuture(null, e);
                }
            }
        }
        return new ServiceFuture(null, new BACnetTimeoutException("No answer from " + remoteDevice.getAddress()));
    }

    private void iAmReceived(RemoteDevice remoteDevice) {
        for (DeviceEventAdapter listener : eventHandler.getListeners()) {
            try {
                listener.iAmReceived(remoteDevice);
            } catch (RuntimeException e) {
                LOGGER.error("Listener failed on I-Am of " + remoteDevice, e);
            }
        }
    }

    @Override
    public String toString() {
        return "LocalDevice " + instanceNumber;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: what a local device knows of a remote device: its instance, address and the device
// properties read or announced so far.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.HashMap;
import java.util.Map;

public class RemoteDevice {
    private final int instanceNumber;
    private final Address address;
    private final Map<PropertyIdentifier, Encodable> deviceProperties = new HashMap<>();

    /**
     * The local device argument is ignored here, whereas BACnet4J's RemoteDevice keeps a reference
     * to it.
     */
    public RemoteDevice(LocalDevice localDevice, int instanceNumber, Address address) {
        this.instanceNumber = instanceNumber;
        this.address = address;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public Address getAddress() {
        return address;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return new ObjectIdentifier(ObjectType.device, instanceNumber);
    }

    public void setDeviceProperty(PropertyIdentifier pid, Encodable value) {
        deviceProperties.put(pid, value);
    }

    public Encodable getDeviceProperty(PropertyIdentifier pid) {
        return deviceProperties.get(pid);
    }

    public String getName() {
        Encodable name = deviceProperties.get(PropertyIdentifier.objectName);
        return name == null ? null : name.toString();
    }

    public ServicesSupported getServicesSupported() {
        return (ServicesSupported) deviceProperties.get(PropertyIdentifier.protocolServicesSupported);
    }

    public Segmentation getSegmentationSupported() {
        return (Segmentation) deviceProperties.get(PropertyIdentifier.segmentationSupported);
    }

    public int getMaxAPDULengthAccepted() {
        UnsignedInteger value = (UnsignedInteger) deviceProperties.get(PropertyIdentifier.maxApduLengthAccepted);
        return value == null ? -1 : value.intValue();
    }

    public int getVendorIdentifier() {
        UnsignedInteger value = (UnsignedInteger) deviceProperties.get(PropertyIdentifier.vendorIdentifier);
        return value == null ? -1 : value.intValue();
    }

    @Override
    public String toString() {
        return "RemoteDevice " + instanceNumber + " at " + address;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: property identifiers, with the numbers of the BACnet standard. forName serves the
// stand-in's data file, whose keys are these names.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

import java.util.HashMap;
import java.util.Map;

public class PropertyIdentifier extends Enumerated {
    private static final Map<String, PropertyIdentifier> NAMES = new HashMap<>();
    public static final PropertyIdentifier description = add(28, "description");
    public static final PropertyIdentifier eventState = add(36, "eventState");
    public static final PropertyIdentifier highLimit = add(45, "highLimit");
    public static final PropertyIdentifier lowLimit = add(59, "lowLimit");
    public static final PropertyIdentifier maxApduLengthAccepted = add(62, "maxApduLengthAccepted");
    public static final PropertyIdentifier modelName = add(70, "modelName");
    public static final PropertyIdentifier notificationClass = add(17, "notificationClass");
    public static final PropertyIdentifier objectList = add(76, "objectList");
    public static final PropertyIdentifier objectName = add(77, "objectName");
    public static final PropertyIdentifier presentValue = add(85, "presentValue");
    public static final PropertyIdentifier priority = add(86, "priority");
    public static final PropertyIdentifier priorityArray = add(87, "priorityArray");
    public static final PropertyIdentifier protocolServicesSupported = add(97, "protocolServicesSupported");
    public static final PropertyIdentifier relinquishDefault = add(104, "relinquishDefault");
    public static final PropertyIdentifier segmentationSupported = add(107, "segmentationSupported");
    public static final PropertyIdentifier stateText = add(110, "stateText");
    public static final PropertyIdentifier systemStatus = add(112, "systemStatus");
    public static final PropertyIdentifier units = add(117, "units");
    public static final PropertyIdentifier vendorIdentifier = add(120, "vendorIdentifier");
    public static final PropertyIdentifier vendorName = add(121, "vendorName");

    private PropertyIdentifier(int id, String name) {
        super(id, name);
    }

    private static PropertyIdentifier add(int id, String name) {
        PropertyIdentifier pid = new PropertyIdentifier(id, name);
        NAMES.put(name, pid);
        return pid;
    }

    /**
     * Only the twenty names added above resolve, so any other name gives null, even one the BACnet
     * standard defines and the real class holds as a constant.
     */
    public static PropertyIdentifier forName(String name) {
        return NAMES.get(name);
    }
}

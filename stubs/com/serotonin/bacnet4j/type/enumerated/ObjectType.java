// Stand-in for BACnet4J (no registry serves it), for runs and tests: object types, with the numbers of the BACnet standard.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

import java.util.HashMap;
import java.util.Map;

public class ObjectType extends Enumerated {
    private static final Map<Integer, ObjectType> TYPES = new HashMap<>();
    public static final ObjectType analogInput = add(0, "analogInput");
    public static final ObjectType analogOutput = add(1, "analogOutput");
    public static final ObjectType analogValue = add(2, "analogValue");
    public static final ObjectType binaryInput = add(3, "binaryInput");
    public static final ObjectType binaryOutput = add(4, "binaryOutput");
    public static final ObjectType binaryValue = add(5, "binaryValue");
    public static final ObjectType device = add(8, "device");
    public static final ObjectType multiStateInput = add(13, "multiStateInput");
    public static final ObjectType multiStateOutput = add(14, "multiStateOutput");
    public static final ObjectType multiStateValue = add(19, "multiStateValue");

    private ObjectType(int id, String name) {
        super(id, name);
    }

    private static ObjectType add(int id, String name) {
        ObjectType type = new ObjectType(id, name);
        TYPES.put(id, type);
        return type;
    }

    /**
     * An id not listed here, such as 9, gets an unnamed instance that prints as 9; the real class
     * names every standard object type.
     */
    public static ObjectType forId(int id) {
        ObjectType type = TYPES.get(id);
        return type != null ? type : new ObjectType(id, null);
    }
}

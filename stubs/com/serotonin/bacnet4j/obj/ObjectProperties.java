// Stand-in for BACnet4J (no registry serves it), for runs and tests: the value class of the value properties (present value, relinquish default and the
// limits) of analog (Real), binary (BinaryPV) and multistate (UnsignedInteger) objects; null for
// any other property.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.Arrays;
import java.util.List;

public class ObjectProperties {
    private static final List<PropertyIdentifier> VALUE_PROPERTIES = Arrays.asList(PropertyIdentifier.presentValue,
            PropertyIdentifier.relinquishDefault, PropertyIdentifier.highLimit, PropertyIdentifier.lowLimit);

    public static ObjectPropertyTypeDefinition getObjectPropertyTypeDefinition(ObjectType objectType, PropertyIdentifier pid) {
        if (!VALUE_PROPERTIES.contains(pid)) {
            return null;
        }
        switch (objectType.intValue()) {
            case 0: case 1: case 2:
                return new ObjectPropertyTypeDefinition(new PropertyTypeDefinition(Real.class));
            case 3: case 4: case 5:
                return new ObjectPropertyTypeDefinition(new PropertyTypeDefinition(BinaryPV.class));
            case 13: case 14: case 19:
                return new ObjectPropertyTypeDefinition(new PropertyTypeDefinition(UnsignedInteger.class));
            // Other types give null here; BACnet4J defines their properties too.
            default:
                return null;
        }
    }
}

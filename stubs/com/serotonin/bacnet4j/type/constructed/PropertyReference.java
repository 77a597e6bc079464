// Stand-in for BACnet4J (no registry serves it), for runs and tests: a reference to one property of an object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

/**
 * No array index here, unlike BACnet4J's.
 */
public class PropertyReference extends Encodable {
    private final PropertyIdentifier propertyIdentifier;

    public PropertyReference(PropertyIdentifier propertyIdentifier) {
        this.propertyIdentifier = propertyIdentifier;
    }

    public PropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    @Override
    public String toString() {
        return propertyIdentifier.toString();
    }
}

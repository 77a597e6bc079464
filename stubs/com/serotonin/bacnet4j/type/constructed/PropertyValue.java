// Stand-in for BACnet4J (no registry serves it), for runs and tests: a property with its value, as a COV notification carries it.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

/**
 * Lacks BACnet4J's array index and priority.
 */
public class PropertyValue extends Encodable {
    private final PropertyIdentifier propertyIdentifier;
    private final Encodable value;

    public PropertyValue(PropertyIdentifier propertyIdentifier, Encodable value) {
        this.propertyIdentifier = propertyIdentifier;
        this.value = value;
    }

    public PropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public Encodable getValue() {
        return value;
    }

    @Override
    public String toString() {
        return propertyIdentifier + "=" + value;
    }
}

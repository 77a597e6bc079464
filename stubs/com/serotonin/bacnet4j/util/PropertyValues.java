// Stand-in for BACnet4J (no registry serves it), for runs and tests: the values (or errors) read for property references.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.exception.PropertyValueException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyValues {
    private final Map<List<Object>, Encodable> values = new HashMap<>();

    /**
     * The value may be the ErrorClassAndCode the device answered with.
     */
    public void add(ObjectIdentifier oid, PropertyIdentifier pid, Encodable value) {
        values.put(Arrays.asList(oid, pid), value);
    }

    /**
     * Null when the property was not read; throws when the device answered with an error.
     */
    public Encodable get(ObjectIdentifier oid, PropertyIdentifier pid) throws PropertyValueException {
        Encodable value = values.get(Arrays.asList(oid, pid));
        if (value instanceof ErrorClassAndCode) {
            throw new PropertyValueException((ErrorClassAndCode) value);
        }
        return value;
    }

    public String getString(ObjectIdentifier oid, PropertyIdentifier pid) throws PropertyValueException {
        Encodable value = get(oid, pid);
        return value == null ? null : value.toString();
    }

    public String getString(ObjectIdentifier oid, PropertyIdentifier pid, String defaultValue) {
        try {
            String value = getString(oid, pid);
            return value == null ? defaultValue : value;
        } catch (PropertyValueException e) {
            return defaultValue;
        }
    }

    public int size() {
        return values.size();
    }
}

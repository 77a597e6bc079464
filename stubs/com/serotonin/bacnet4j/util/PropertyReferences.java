// Stand-in for BACnet4J (no registry serves it), for runs and tests: the properties to read, by object.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyReferences {
    private final Map<ObjectIdentifier, List<PropertyReference>> properties = new LinkedHashMap<>();

    public void add(ObjectIdentifier oid, PropertyIdentifier pid) {
        properties.computeIfAbsent(oid, k -> new ArrayList<>()).add(new PropertyReference(pid));
    }

    public Map<ObjectIdentifier, List<PropertyReference>> getProperties() {
        return properties;
    }

    public int size() {
        return properties.values().stream().mapToInt(List::size).sum();
    }

    /**
     * Splits the references, in order, into parts of at most maxPartitionSize references each.
     */
    public List<PropertyReferences> getPropertiesPartitioned(int maxPartitionSize) {
        List<PropertyReferences> partitions = new ArrayList<>();
        PropertyReferences partition = new PropertyReferences();
        for (Map.Entry<ObjectIdentifier, List<PropertyReference>> entry : properties.entrySet()) {
            for (PropertyReference reference : entry.getValue()) {
                if (partition.size() == maxPartitionSize) {
                    partitions.add(partition);
                    partition = new PropertyReferences();
                }
                partition.add(entry.getKey(), reference.getPropertyIdentifier());
            }
        }
        if (partition.size() > 0) {
            partitions.add(partition);
        }
        return partitions;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}

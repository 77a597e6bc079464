// Stand-in for BACnet4J (no registry serves it), for runs and tests: a list of values (object list, state texts, COV values).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceOf<E extends Encodable> extends Encodable implements Iterable<E> {
    private final List<E> values = new ArrayList<>();

    public void add(E value) {
        values.add(value);
    }

    public List<E> getValues() {
        return values;
    }

    @Override
    public Iterator<E> iterator() {
        return values.iterator();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

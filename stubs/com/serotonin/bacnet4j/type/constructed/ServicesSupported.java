// Stand-in for BACnet4J (no registry serves it), for runs and tests: the services a device supports, one flag per service number of the BACnet standard.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.Arrays;

public class ServicesSupported extends Encodable {
    private static final int READ_PROPERTY_MULTIPLE = 14;
    private final boolean[] values;

    public ServicesSupported(boolean[] values) {
        this.values = values;
    }

    public boolean[] getValue() {
        return values;
    }

    public boolean isReadPropertyMultiple() {
        return values.length > READ_PROPERTY_MULTIPLE && values[READ_PROPERTY_MULTIPLE];
    }

    public void setReadPropertyMultiple(boolean readPropertyMultiple) {
        values[READ_PROPERTY_MULTIPLE] = readPropertyMultiple;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: the answer to a property read.
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.type.Encodable;

public class ReadPropertyAck extends AcknowledgementService {
    private final Encodable value;

    public ReadPropertyAck(Encodable value) {
        this.value = value;
    }

    public Encodable getValue() {
        return value;
    }
}

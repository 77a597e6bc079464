// Stand-in for BACnet4J (no registry serves it), for runs and tests: the answer to a confirmed request: the acknowledgement, or the error it failed with.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;

public class ServiceFuture {
    private final AcknowledgementService ack;
    private final BACnetException error;

    ServiceFuture(AcknowledgementService ack, BACnetException error) {
        this.ack = ack;
        this.error = error;
    }

    /**
     * Returns at once; BACnet4J's waits for the answer.
     */
    public AcknowledgementService get() throws BACnetException {
        if (error != null) {
            throw error;
        }
        return ack;
    }
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: a request a device answers; handle applies it to the simulated device addressed.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.SimulatedDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;

public abstract class ConfirmedRequestService extends Service {
    public abstract AcknowledgementService handle(SimulatedDevice device, LocalDevice from) throws BACnetException;
}

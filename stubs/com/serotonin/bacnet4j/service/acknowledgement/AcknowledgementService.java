// Stand-in for BACnet4J (no registry serves it), for runs and tests: a device's answer to a confirmed request.
package com.serotonin.bacnet4j.service.acknowledgement;

public abstract class AcknowledgementService {
}

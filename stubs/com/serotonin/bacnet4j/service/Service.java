// Stand-in for BACnet4J (no registry serves it), for runs and tests: a BACnet service request.
package com.serotonin.bacnet4j.service;

public abstract class Service {
}

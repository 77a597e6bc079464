// Stand-in for BACnet4J (no registry serves it), for runs and tests: the base of every BACnet value.
package com.serotonin.bacnet4j.type;

public abstract class Encodable {
}

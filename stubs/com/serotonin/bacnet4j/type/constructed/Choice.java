// Stand-in for BACnet4J (no registry serves it), for runs and tests: a choice of values (the stand-in's devices send no text messages that carry one).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

public class Choice extends Encodable {
}

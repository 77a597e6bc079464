// Stand-in for BACnet4J (no registry serves it), for runs and tests: the priority of a text message (the stand-in's devices send none).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.Encodable;

public class MessagePriority extends Encodable {
}

// Stand-in for BACnet4J (no registry serves it), for runs and tests: how long a cached remote device is kept.
package com.serotonin.bacnet4j.cache;

public enum RemoteEntityCachePolicy {
    /**
     * Only NEVER_EXPIRE here; BACnet4J has more policies.
     */
    NEVER_EXPIRE
}

/*
 * Checked exception with no message or cause, declared by the offline store's add and get.
 */
package com.cyvalix.agent.fw.store;

public class OfflineDataException extends Exception {
    public OfflineDataException() {
        super();
    }
}

package com.cyvalix.agent.utilities;

import java.util.concurrent.locks.ReentrantLock;

/**
 * ReentrantLock that exposes its protected owner and queue details as thread names for logging.
 */
public class CyvalixLock extends ReentrantLock {

    public String getOwnerThread() {
        // getOwner() is null while the lock is free, so this throws NullPointerException unless
        // the lock is held.
        return getOwner().getName();
    }

    public String getQueue() {
        // The queue snapshot can change between these two calls; the array is sized from the
        // first.
        String[] arr = new String[getQueueLength()];
        int i = 0;
        for (Thread queuedThread : getQueuedThreads()) {
            arr[i++] = queuedThread.getName();
        }
        return String.join(",", arr);
    }
}

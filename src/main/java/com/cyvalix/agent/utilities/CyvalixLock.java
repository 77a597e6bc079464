package com.cyvalix.agent.utilities;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ReentrantLock that exposes its protected owner and queue details as thread names for logging.
 */
public class CyvalixLock extends ReentrantLock {

    public String getOwnerThread() {
        // getOwner() is null while the lock is free, and so is the name then.
        Thread owner = getOwner();
        return owner == null ? null : owner.getName();
    }

    public String getQueue() {
        // The array is sized from the same snapshot it is filled from.
        Collection<Thread> queuedThreads = getQueuedThreads();
        String[] arr = new String[queuedThreads.size()];
        int i = 0;
        for (Thread queuedThread : queuedThreads) {
            arr[i++] = queuedThread.getName();
        }
        return String.join(",", arr);
    }
}

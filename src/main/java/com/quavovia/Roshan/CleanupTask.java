/*
 * Timer task that makes the ConnectionManager given at construction run its cleanup each time it
 * fires.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class CleanupTask extends TimerTask {
    private ConnectionManager manager;

    public final void run() {
        manager.cleanup();
    }

    public CleanupTask(ConnectionManager connectionManager) {
        manager = connectionManager;
    }
}

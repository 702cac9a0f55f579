/*
 * Timer task that acts on a ConnectionThread when its delay runs out. Mode 2 closes the httpFetch
 * request, and mode 3 closes the dispatch connection, then shows an error before sign-in or
 * disconnects after it. Mode 1 calls idle, other modes do nothing, and the owner is dropped after
 * each run.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
    private ConnectionThread owner;
    private int mode;

    public TimeoutTask(ConnectionThread connectionThread, int mode) {
        owner = connectionThread;
        this.mode = mode;
    }

    public final void run() {
        if (owner != null) {
            switch (mode) {
                case 2:
                    owner.closeRequest();
                    break;
                case 3:
                    owner.closeHttp();
                    if (!ConnectionManager.signedIn) {
                        owner.manager.showError(Resources.getString(274));
                    } else {
                        owner.manager.disconnect(true);
                    }
                    break;
                case 1:
                    owner.idle();
                    break;
            }
        }
        owner = null;
    }
}

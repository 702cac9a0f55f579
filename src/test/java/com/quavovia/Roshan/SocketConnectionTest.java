/*
 * Runs the MIDlet over a socket (connection mode 2) with automatic reconnection, signing in once
 * for the class. One test checks that rooms are rejoined silently after the server drops the link;
 * the other that a request without an answer leaves the pending set.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataPacket;

public class SocketConnectionTest {
    static Session session;

    @BeforeClass
    public static void signIn() throws Exception {
        session = Phone.start("Connection-Mode: 2", "Auto-Reconnect: 1");
        Phone.waitFor(() -> ConnectionManager.signedIn);
    }

    @Test
    public void deliversAndRejoinsRoomsAfterReconnecting() throws Exception {
        Phone.type("room lobby ann hello");
        Phone.waitFor(() -> session.tabs.indexOfTextOfType("lobby", 5) != -1);
        // Makes the server drop the connection; the wait below needs the server to report the room
        // rejoined.
        Phone.type("drop");
        Phone.waitFor(() -> Phone.output.indexOf("rejoined lobby") != -1);
        Thread.sleep(500);
        // Half a second later no Alert may be showing: the reconnection stays silent.
        assertFalse(session.display.getCurrent() instanceof Alert);
    }

    @Test
    public void dropsUnansweredRequests() throws Exception {
        session.manager.send(new DataPacket((short) 999));
        assertTrue(session.manager.hasPending((short) 999));
        // Waits 30 seconds, then up to about 10 more through waitFor, for the unanswered request
        // to be dropped.
        Thread.sleep(30000);
        Phone.waitFor(() -> !session.manager.hasPending((short) 999));
    }
}

/*
 * Checks that failures surface as alerts: first a sign-in against a port with nothing listening,
 * then a hand-built packet passed straight to the connection manager with no network involved.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.DataPacket;
import unnamed.FileEntry;

public class ConnectionErrorTest {
    /**
     * Polls until the current screen is an Alert whose text begins with the given text; matching a
     * prefix leaves room for a reason after it.
     */
    static void waitForAlert(String text) throws Exception {
        Phone.waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Alert
                && ((Alert) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()).getString().startsWith(text));
    }

    // With no server, signing in shows string 272 with the reason; an error packet shows its text.
    @Test
    public void errorsShowTheirText() throws Exception {
        Session session = Phone.start("Connection-Mode: 1", "Server-URL: http://localhost:18099/s/");
        waitForAlert(Resources.getString(272));

        DataPacket error = new DataPacket((short) 0);
        error.putEntry(new FileEntry((short) 2, "Boom"));
        session.manager.deliver(new DataPacket[] {error});
        waitForAlert("Boom");
    }
}

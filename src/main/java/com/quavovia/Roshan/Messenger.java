/*
 * Creates the main Session only on the first start and shows it on every start, so a resume after
 * pauseApp keeps the same session.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the main screen and shows it.
 */
public final class Messenger extends MIDlet {
    private Session session;

    protected void startApp() {
        if (session == null) {
            session = new Session(this);
        }
        Display.getDisplay(this).setCurrent(session);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

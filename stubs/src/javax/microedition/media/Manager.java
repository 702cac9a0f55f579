/*
 * Stand-in for the camera the host lacks: shadows MicroEmulator 2.0.4's own Manager (it must come
 * ahead of the emulator jar on the classpath). A "capture://..." locator gives a CapturePlayer; any
 * other locator gives null, as the emulator's own Manager does. Nothing else calls the Manager.
 */
package javax.microedition.media;

import java.io.IOException;
import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator gives null, where MMAPI throws IllegalArgumentException.
        if (locator == null || !locator.startsWith("capture://")) {
            return null;
        }
        Player player = new CapturePlayer();
        MIDletBridge.addMediaPlayer(player);  // closed by the emulator when the MIDlet ends
        return player;
    }
}

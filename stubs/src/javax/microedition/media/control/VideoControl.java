/*
 * Stand-in for the camera the host lacks: MicroEmulator 2.0.4 ships no VideoControl (nor a
 * GUIControl, so USE_GUI_PRIMITIVE and initDisplayMode live here). Implemented by
 * javax.microedition.media.CapturePlayer.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly; MMAPI's VideoControl extends GUIControl.
 */
public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
    void setDisplaySize(int width, int height) throws MediaException;
    byte[] getSnapshot(String imageType) throws MediaException;
}

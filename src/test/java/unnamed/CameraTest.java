/*
 * Drives the camera screen through its commands on a fresh MIDlet each time. capture opens the
 * camera form, takes a picture, waits for the session screen to return, then reads the snapshot
 * and the scaled picture. The tests check the picture is painted, that going back clears the
 * camera, and how setting 8 sets the snapshot size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavovia.Roshan.Phone;
import com.quavovia.Roshan.Session;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CameraTest {
    // Takes a snapshot with setting 8 at that value; gives the snapshot's and the scaled picture's sizes.
    static int[] capture(String setting) throws Exception {
        Session session = Phone.start("Setting-8: " + setting);
        Phone.command(session, "cameraCommand");
        Phone.waitFor(() -> session.display.getCurrent() == session.form);
        CameraCapture camera = (CameraCapture) Phone.field(session, "camera");
        Phone.command(session, "captureCommand");
        // State 2 together with the session screen back on display marks a finished capture.
        Phone.waitFor(() -> camera.state == 2 && session.display.getCurrent() == session);
        Image snapshot = Image.createImage(camera.snapshotData, 0, camera.snapshotData.length);
        // scaledImage is private, so it is read by reflection.
        Image scaled = (Image) Phone.field(camera, "scaledImage");
        return new int[] {snapshot.getWidth(), snapshot.getHeight(), scaled.getWidth(), scaled.getHeight()};
    }

    @Test
    public void capturesShowsThePictureAndGoesBack() throws Exception {
        Session session = Phone.start("Setting-8: 6");
        Phone.command(session, "cameraCommand");
        Phone.waitFor(() -> session.display.getCurrent() == session.form);
        assertEquals(1, session.form.size());
        CameraCapture camera = (CameraCapture) Phone.field(session, "camera");
        Phone.command(session, "captureCommand");
        Phone.waitFor(() -> camera.state == 2 && session.display.getCurrent() == session);
        // The picture fills the centre; a paint that meets the emulator's own paint of the picture can fail, so it is tried again.
        Image screen = Image.createImage(Session.screenWidth, Session.screenHeight);
        int[] centre = new int[1];
        Phone.waitFor(() -> {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().paint(screen.getGraphics());
            screen.getRGB(centre, 0, 1, Session.screenWidth / 2, Session.screenHeight / 2, 1, 1);
            // Masking drops alpha, so only a pure white centre counts as nothing drawn.
            return (centre[0] & 0xffffff) != 0xffffff;
        });
        Phone.command(session, "backCommand");
        // Going back clears the session's camera field.
        assertNull(Phone.field(session, "camera"));
    }

    @Test
    public void sizesFollowSetting8AndScaleToThreeFifths() throws Exception {
        int side = Session.screenHeight * 3 / 5;
        // The scale checks need a square screen, so three fifths of either edge is the same side.
        assertEquals(side, Session.screenWidth * 3 / 5);
        int[] wide = capture("6");
        assertEquals(320, wide[0]);
        assertEquals(240, wide[1]);
        assertEquals(side, wide[2]);
        // A 320 by 240 snapshot keeps its ratio: with a side of 150 the height is 150 * 240 / 320
        // = 112.
        assertEquals(side * 240 / 320, wide[3]);
        int[] tall = capture("2");
        // Setting 2 gives a 240-wide snapshot, so its width is the shorter edge and its height
        // takes the full side.
        assertEquals(240, tall[0]);
        assertEquals(side * 240 / 320, tall[2]);
        assertEquals(side, tall[3]);
        // Settings 1, 0 and 9 give widths 120, 320 and 640.
        assertEquals(120, capture("1")[0]);
        assertEquals(320, capture("0")[0]);
        assertEquals(640, capture("9")[0]);
    }
}

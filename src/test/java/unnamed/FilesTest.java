/*
 * Drives the emulated phone's file browser through key presses and commands, over a small tree
 * written under the emulator's filesystem folder in the user's home. start builds the tree once,
 * opens the browser and keeps its object in files; atTheRoots runs before each test and brings the
 * browser back to the list of roots. The tests then step in with open and read the listing through
 * entries and entry to check folder listing, typing by extension, going up with "...", the bounds
 * of image preview scrolling, and the refusal of oversized or undecodable images.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovia.Roshan.Phone;
import com.quavovia.Roshan.Resources;
import com.quavovia.Roshan.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilesTest {
    static Session session;
    static FileBrowser files;

    @BeforeClass
    public static void start() throws Exception {
        // c is filesystem/c/pics, so its parent's parent is the filesystem folder itself and e
        // below becomes a second, empty root beside c.
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/pics");
        new File(c, "deep").mkdirs();
        new File(c.getParentFile().getParentFile(), "e").mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(c, "Wide.PNG"));
        // 153601 bytes is 150 * 1024 + 1, one byte over the 150 KB limit that
        // refusesFilesOver150KBAndUndecodableImages checks.
        Files.write(new File(c, "big.jpg").toPath(), new byte[153601]);
        // Each of these gets a single byte, so a.gif and b.jpeg have image extensions but cannot
        // decode as images.
        for (String name : new String[] {"song.MP3", "notes.txt", "a.gif", "b.jpeg", "deep/inner.txt"}) {
            Files.write(new File(c, name).toPath(), new byte[1]);
        }
        session = Phone.start();
        Phone.command(session, "filesCommand");
        files = (FileBrowser) Phone.field(session, "files");
    }

    @Before
    public void atTheRoots() throws Exception {
        // Waits until the browser reports no running task (-1) before sending commands, so a load
        // left by the previous test cannot finish into this one.
        Phone.waitFor(() -> files.task == -1);
        Phone.command(session, "filesCommand");
        // Mode 1 is the image preview, as listsAFolderAndPreviewsAnImage asserts, and one
        // backCommand returns from it to the list.
        if (files.mode == 1) {
            Phone.command(session, "backCommand");
        }
        // Climbs through "..." until no such entry is listed, which by dotsGoUpAndThenToTheRoots
        // is the list of roots.
        while (entry("...") != null) {
            open("...");
        }
    }

    static Vector entries() throws Exception {
        return (Vector) Phone.field(files, "entries");
    }

    /**
     * Linear search by label, returning null when absent; the tests use the null as "not listed".
     */
    static FileEntry entry(String label) throws Exception {
        for (int i = 0; i < entries().size(); i++) {
            if (((FileEntry) entries().elementAt(i)).label.equals(label)) {
                return (FileEntry) entries().elementAt(i);
            }
        }
        return null;
    }

    // Moves the selection to the entry and presses FIRE, then waits for the browser's work.
    static void open(String label) throws Exception {
        // Moving to index 0 first makes the downward walk below find the label wherever the
        // selection was left; the label must be listed for the walk to stop.
        while (!Phone.field(files, "selectedIndex").equals(0)) {
            session.dispatchKey(Phone.UP);
        }
        while (!((FileEntry) entries().elementAt((Integer) Phone.field(files, "selectedIndex"))).label.equals(label)) {
            session.dispatchKey(Phone.DOWN);
        }
        session.dispatchKey(Phone.FIRE);
        Phone.waitFor(() -> files.task == -1);
    }

    @Test
    public void listsAFolderAndPreviewsAnImage() throws Exception {
        assertEquals("c/", ((FileEntry) entries().elementAt(0)).label);
        open("c/");
        open("pics/");
        // Inside a folder, "..." is expected as the first entry.
        assertEquals("...", ((FileEntry) entries().elementAt(0)).label);
        open("Wide.PNG");
        assertEquals(1, files.mode);
        // 400 is the width of Wide.PNG written in start, so the preview holds the decoded file at
        // full size.
        assertEquals(400, ((javax.microedition.lcdui.Image) Phone.field(files, "previewImage")).getWidth());
        Phone.command(session, "backCommand");
        assertEquals(0, files.mode);
        Phone.command(session, "backCommand");
        assertFalse((Boolean) Phone.field(session, "filesShown"));
    }

    @Test
    public void typesEntriesByName() throws Exception {
        open("c/");
        open("pics/");
        // Types are expected by extension, case ignored: 32 for folders, 33 for PNG, GIF and JPEG
        // images, 34 for MP3, 35 for text and 36 for the "..." entry.
        assertEquals(32, entry("deep/").type);
        assertEquals(33, entry("Wide.PNG").type);
        assertEquals(33, entry("a.gif").type);
        assertEquals(33, entry("b.jpeg").type);
        assertEquals(34, entry("song.MP3").type);
        assertEquals(35, entry("notes.txt").type);
        assertEquals(36, entry("...").type);
    }

    @Test
    public void dotsGoUpAndThenToTheRoots() throws Exception {
        open("c/");
        open("pics/");
        open("deep/");
        assertTrue(entry("inner.txt") != null);
        open("...");
        assertTrue(entry("deep/") != null);
        open("...");
        assertTrue(entry("pics/") != null);
        // In the top folder of a root, "..." has no path, and opening it leads to the list of
        // roots, where e/ is shown.
        assertNull(entry("...").path);
        open("...");
        assertTrue(entry("e/") != null);
    }

    @Test
    public void previewScrollStopsAtTheEdges() throws Exception {
        open("c/");
        open("pics/");
        open("Wide.PNG");
        // Thirty presses in each direction are expected to reach the far edge of the preview.
        for (int i = 0; i < 30; i++) {
            session.dispatchKey(Phone.RIGHT);
            session.dispatchKey(Phone.DOWN);
        }
        int lineHeight = Session.menu.getFont().getHeight();
        // The largest scroll is the image size minus the visible area, e.g. a 240-pixel-wide
        // screen with 16-pixel lines gives 400 - (240 - 16) = 176.
        assertEquals(400 - (Session.screenWidth - lineHeight), Phone.field(files, "scrollX"));
        assertEquals(300 - (Session.screenHeight - 2 * lineHeight), Phone.field(files, "scrollY"));
        assertFalse(files.scrollRight());
        for (int i = 0; i < 30; i++) {
            session.dispatchKey(Phone.LEFT);
            session.dispatchKey(Phone.UP);
        }
        assertEquals(0, Phone.field(files, "scrollX"));
        assertEquals(0, Phone.field(files, "scrollY"));
    }

    @Test
    public void refusesFilesOver150KBAndUndecodableImages() throws Exception {
        open("c/");
        open("pics/");
        // Previewing Wide.PNG first means the later null checks would also catch image data left
        // over from an earlier preview.
        open("Wide.PNG");
        Phone.command(session, "backCommand");
        open("big.jpg");
        assertEquals(Resources.getString(125), files.statusMessage);
        assertNull(files.imageData);
        Phone.command(session, "backCommand");
        open("a.gif");
        assertNull(files.imageData);
    }
}

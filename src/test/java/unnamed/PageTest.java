package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavovia.Roshan.ConnectionManager;
import com.quavovia.Roshan.Phone;
import com.quavovia.Roshan.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTest {
    static File site;
    static Session session;

    @BeforeClass
    public static void start() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        new File(site, "pics").mkdir();
        for (int i = 1; i <= 3; i++) {
            ImageIO.write(new BufferedImage(30, 40 * i, BufferedImage.TYPE_INT_RGB), "png", new File(site, "pics/" + i + ".png"));
        }
        write("a.txt", "<title>First\nA line long enough that it has to wrap on the narrow screen of the phone.\n<img>url=\"pics/1.png\"\n<img>url=\"pics/2.png\"\nEnd");
        write("b.txt", "<title>Second\nB");
        Phone.standIn(site);
        session = Phone.start("Connection-Mode: 1");
        Phone.waitFor(() -> ConnectionManager.signedIn);
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(site, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * The text is a regular expression, so the dot in "a.txt" matches any character; the -1 limit
     * keeps trailing empty pieces, so "xAx" split on "x" gives three pieces and a count of two.
     */
    static int count(String text) {
        return Phone.output.toString().split(text, -1).length - 1;
    }

    static void go(String address) throws Exception {
        Phone.command(session, "goCommand");
        ((TextBox) Phone.field(session, "address")).setString(address);
        Phone.command(session, "okCommand");
    }

    static PageManager pages() {
        return session.tabs.getPage(session.tabs.selected);
    }

    @Test
    public void opensScrollsGoesBackAndRefreshes() throws Exception {
        go("a.txt");
        // Opening an address makes the selected tab a page tab, type 7.
        assertEquals(7, session.tabs.getType(session.tabs.selected));
        Phone.waitFor(() -> pages().currentPage.loaded);
        assertEquals("First", pages().getTitle());
        assertTrue(pages().getCurrentLines()[1].startsWith("A line"));
        Phone.waitFor(() -> pages().getCachedImage("pics/1.png") != null && pages().getCachedImage("pics/2.png") != null);
        // 80 is the height of pics/2.png, 40 * 2.
        assertEquals(80, pages().getCachedImage("pics/2.png").image.getHeight());
        // Images are requested in the order they appear on the page.
        assertTrue(Phone.output.indexOf("image pics/1.png") < Phone.output.indexOf("image pics/2.png"));
        session.dispatchKey(Phone.DOWN);
        // One DOWN press scrolls the page by one row.
        assertEquals(PageManager.rowHeight, Phone.field(pages().currentPage, "scroll"));

        go("b.txt");
        Phone.waitFor(() -> "Second".equals(pages().getTitle()));
        // Going back shows the cached page without a new request: "page a.txt" stays at one, and
        // only refreshCommand reads it again.
        Phone.command(session, "backCommand");
        assertEquals("First", pages().getTitle());
        assertEquals(1, count("page a.txt"));
        Phone.command(session, "refreshCommand");
        Phone.waitFor(() -> count("page a.txt") == 2);

        // c.txt does not exist yet, so the error is logged; after writing it, refreshCommand must
        // retry the same address.
        go("c.txt");
        Phone.waitFor(() -> count("Not found: c.txt") == 1);
        write("c.txt", "<title>Third");
        Phone.command(session, "refreshCommand");
        Phone.waitFor(() -> "Third".equals(pages().getTitle()));
    }

    @Test
    public void pagesAreCachedByKeyUntilTheyExpire() throws Exception {
        PageManager pages = new PageManager(session, session.manager);
        pages.currentPage = new Page(session, pages, "s", "p");
        // The lifetime of 60000 keeps the content; navigating to the same site and path then
        // reuses the very same Page object, while another key gives a fresh, unloaded one.
        pages.cacheContent("s", "p", "<title>Kept".getBytes(), 60000);
        Page kept = pages.currentPage;
        pages.navigate("s", null, false, true);
        assertFalse(pages.currentPage.loaded);
        pages.navigate("s", "p", false, true);
        assertSame(kept, pages.currentPage);

        // A negative lifetime caches the content already expired, so navigating builds a new
        // unloaded page instead.
        pages.cacheContent("s", "p", "<title>Old".getBytes(), -1000);
        pages.navigate("s", "p", false, true);
        assertFalse(pages.currentPage.loaded);
    }

    @Test
    public void imagesExpireUnlessMinusOne() throws Exception {
        byte[] png = Files.readAllBytes(new File(site, "pics/1.png").toPath());
        PageManager pages = new PageManager(session, session.manager);
        // A lifetime of -1 never expires, 60000 is still valid, and -1000 is already gone;
        // undecodable bytes keep their entry but with a null image.
        pages.cacheImage("forever", -1, png);
        pages.cacheImage("later", 60000, png);
        pages.cacheImage("gone", -1000, png);
        pages.cacheImage("broken", -1, new byte[] {1, 2});
        assertNotNull(pages.getCachedImage("forever").image);
        assertNotNull(pages.getCachedImage("later"));
        assertNull(pages.getCachedImage("gone"));
        assertNull(pages.getCachedImage("broken").image);
    }

    @Test
    public void theCacheKeepsTheNewest100Keys() throws Exception {
        byte[] png = Files.readAllBytes(new File(site, "pics/1.png").toPath());
        PageManager pages = new PageManager(session, session.manager);
        pages.currentPage = new Page(session, pages, "s", "p");
        // Caches 101 keys, i0 to i100, one over the limit of 100; after i100 is cached again, the
        // oldest key i0 is gone and i1 stays.
        for (int i = 0; i <= 100; i++) {
            pages.cacheImage("i" + i, -1, png);
            pages.currentPage.pendingUrls.addElement("i" + i);
        }
        pages.loadNextPrefetch();
        pages.cacheImage("i100", -1, png);
        assertNull(pages.getCachedImage("i0"));
        assertNotNull(pages.getCachedImage("i1"));
    }

    @Test
    public void goBackNeverReturnsThePageLeft() throws Exception {
        PageManager pages = new PageManager(session, session.manager);
        // The repeated "b" is recorded once, and the page being left ("c") is never returned:
        // goBack yields b, a, then null when history is empty.
        pages.navigate("a", null, false, true);
        pages.navigate("b", null, false, true);
        pages.navigate("b", null, false, true);
        pages.navigate("c", "d", false, true);
        assertEquals("b", pages.goBack());
        assertEquals("a", pages.goBack());
        assertNull(pages.goBack());
    }

    @Test
    public void prefetchSkipsCachedImagesAndWaitsFor922() throws Exception {
        PageManager pages = new PageManager(session, session.manager);
        pages.currentPage = new Page(session, pages, "p", null);
        // pics/2.png is already cached, even with null data, so prefetch skips it.
        pages.cacheImage("pics/2.png", -1, null);
        pages.currentPage.pendingUrls.addElement("pics/1.png");
        pages.currentPage.pendingUrls.addElement("pics/2.png");
        pages.currentPage.pendingUrls.addElement("pics/3.png");
        int before = count("image pics/1.png");
        // The first call requests pics/1.png and the second skips pics/2.png but leaves pics/3.png
        // queued while the 922 image request is pending, hence one URL left.
        assertTrue(pages.loadNextPrefetch());
        assertTrue(pages.loadNextPrefetch());
        assertEquals(1, pages.currentPage.pendingUrls.size());
        Phone.waitFor(() -> !session.manager.hasPending((short) 922));
        // Exactly one request for pics/1.png was logged, so waiting did not send it twice.
        assertEquals(before + 1, count("image pics/1.png"));
        assertTrue(pages.loadNextPrefetch());
        Phone.waitFor(() -> pages.getCachedImage("pics/3.png") != null);
        // With the queue empty, loadNextPrefetch returns false and the page is marked complete.
        assertFalse(pages.loadNextPrefetch());
        assertTrue(pages.currentPage.complete);
    }
}

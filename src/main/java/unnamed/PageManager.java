/*
 * Keeps the browsing state for one Session: the current Page, a cache shared by pages and images
 * under string keys, a recency list of those keys, and a history of visited page keys. navigate
 * serves a page from the cache, or creates a new Page and asks the ConnectionManager to fetch it.
 * Fetched text comes back through cacheContent and images through cacheImage; both store into
 * pageCache and then trim it. cacheKeys orders keys from oldest to newest: touchKey moves a key to
 * the end, and trimCache evicts from the front once there are more than 100. The thread started in
 * the constructor waits on this object's monitor. While Session.state is 48 and the page is not
 * loading, it instead dispatches key 128 to the session every 500 ms.
 */
package unnamed;

import com.quavovia.Roshan.ConnectionManager;
import com.quavovia.Roshan.ConnectionThread;
import com.quavovia.Roshan.Resources;
import com.quavovia.Roshan.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageManager extends Thread
{
    public static int rowHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static int linesPerPage;
    public static int scrollStep;
    public boolean hasCachedPage;
    public boolean active;

    private ConnectionManager fetcher;
    private Session session;
    private Hashtable pageCache;
    public Page currentPage;
    public Vector prefetchUrls;
    private Vector cacheKeys;
    public Vector history;
    public static int lineHeight;
    public static int toolbarHeight;
    public static int marginOffset;

    public PageManager(Session session, ConnectionManager fetcher)
    {
        // Layout values are static and derived from the screen once per construction; for a
        // 176x208 screen with titleBarHeight 20 and a 14 px font, contentWidth is 168, contentHeight
        // 184, rowHeight 16, scrollStep 108 and linesPerPage 10.
        contentWidth = (Session.screenWidth - 4) - 4;
        contentHeight = (Session.screenHeight - Session.titleBarHeight) - 4;
        rowHeight = Session.font.getHeight() + 2;
        lineHeight = rowHeight;
        scrollStep = (contentHeight / 5) * 3;
        // With the example contentHeight of 184 this is 36 * 2 = 72.
        marginOffset = (contentHeight / 5) << 1;
        linesPerPage = (contentHeight - lineHeight) / rowHeight;
        toolbarHeight = 28;
        history = new Vector();
        pageCache = new Hashtable();
        cacheKeys = new Vector();
        prefetchUrls = new Vector();
        this.session = session;
        this.fetcher = fetcher;
        // start is the last step because run reads currentPage and session as soon as the thread
        // begins, so the fields must be set first.
        start();
    }

    /**
     * True only when a page exists and its loaded flag is set. Every scrolling and paging call
     * below forwards to the page only under this check.
     */
    private boolean hasCurrentPage()
    {
        boolean result = false;

        if (currentPage != null)
        {
            result = currentPage.loaded;
        }

        return result;
    }

    public final synchronized FileEntry getCurrentData()
    {
        FileEntry data = null;

        if (hasCurrentPage())
        {
            data = currentPage.image;
        }

        return data;
    }

    public final String[] getCurrentLines()
    {
        String[] lines = null;

        if (hasCurrentPage())
        {
            lines = currentPage.getLines();
        }

        return lines;
    }

    public final synchronized int getPageCount()
    {
        int pageCount = 1;

        if (hasCurrentPage())
        {
            pageCount = currentPage.getPageCount();
        }

        return pageCount;
    }

    public final synchronized void appendText(String text)
    {
        if (hasCurrentPage())
        {
            currentPage.appendText(text);
        }
    }

    public final boolean paint(Graphics g)
    {
        if (currentPage != null)
        {
            currentPage.paint(g);
        }

        // Returns true whether or not there is a page to paint.
        return true;
    }

    public final String getTitle()
    {
        String title;

        if ((currentPage != null) && (currentPage.title != null))
        {
            title = currentPage.title;
        }
        else
        {
            // Falls back to a string from Resources when there is no page or the page has no
            // title.
            title = Resources.getString(193);
        }

        return title;
    }

    public final synchronized void scrollDown()
    {
        if (hasCurrentPage())
        {
            currentPage.scrollDown();
        }
    }

    /**
     * Does nothing while the page is loading. A page that never loaded has its site and path
     * requested again. A loaded page is flagged as loading and complete, and both its pending URLs
     * and the prefetch list are cleared.
     */
    public final synchronized void reload()
    {
        if ((currentPage != null) && (!currentPage.loading))
        {
            if (!currentPage.loaded)
            {
                ConnectionManager.sendRequest(
                    currentPage.site, currentPage.path, 206, 0, this);
            }
            else
            {
                currentPage.loading = true;
                currentPage.complete = true;
                currentPage.pendingUrls.removeAllElements();
                prefetchUrls.removeAllElements();
            }
        }
    }

    /**
     * Dropping the cached copy first makes getCachedPage miss, so navigate always creates a new
     * Page and fetches it again.
     */
    public final synchronized void refreshCurrent()
    {
        if (currentPage != null)
        {
            String key = makeCacheKey(currentPage.site, currentPage.path);

            if (pageCache.containsKey(key))
            {
                pageCache.remove(key);
            }

            navigate(currentPage.site, currentPage.path, false, true);
        }
    }

    /**
     * Replaces any page already under the same key; trimCache then evicts only keys that are
     * listed in cacheKeys.
     */
    private synchronized void putPage(Page page)
    {
        String cacheKey = makeCacheKey(page.site, page.path);

        if (pageCache.containsKey(cacheKey))
        {
            pageCache.remove(cacheKey);
        }

        pageCache.put(cacheKey, page);
        trimCache();
    }

    private synchronized void putImage(FileEntry image, String url)
    {
        if (pageCache.containsKey(url))
        {
            pageCache.remove(url);
        }

        pageCache.put(url, image);
        trimCache();
    }

    /**
     * An expiry of -1 means the image never expires; any other value is an absolute time. For
     * example, an entry stored with expiry T + 60000 is served until time T + 60000 and then
     * removed from both the table and the recency list, and null is returned so the caller fetches
     * it again.
     */
    public final synchronized FileEntry getCachedImage(String url)
    {
        FileEntry result = null;

        if (pageCache.containsKey(url))
        {
            FileEntry cachedEntry = (FileEntry)pageCache.get(url);

            if ((cachedEntry.expiry == -1) || (cachedEntry.expiry > System.currentTimeMillis()))
            {
                result = cachedEntry;
            }
            else
            {
                // Has expired removing from cache
                pageCache.remove(url);
                touchKey(url, false);
            }
        }

        return result;
    }

    /**
     * With touch false, returns any cached page without checking its expiry. With touch true, an
     * expiry of 0 or one already past counts as stale: the page is removed and null returned,
     * otherwise the page is touched.
     */
    private synchronized Page getCachedPage(String site, String path, boolean touch)
    {
        String key = makeCacheKey(site, path);
        Page cachedPage = null;

        if (pageCache.containsKey(key))
        {
            cachedPage = (Page)pageCache.get(key);

            if (touch)
            {
                if ((cachedPage.expiry == 0) ||
                        (cachedPage.expiry < System.currentTimeMillis()))
                {
                    // Has expired, remove from cache
                    pageCache.remove(key);
                    touchKey(key, false);
                    cachedPage = null;
                }
                else
                {
                    // Not expired, not removing
                    cachedPage.touch();
                }
            }
        }

        return cachedPage;
    }

    /**
     * expiry is relative in milliseconds, except -1, which is kept as never-expiring. Data that is
     * null or can't be decoded is still cached, as an entry with a null image, so getCachedImage
     * finds it and does not request it again until it expires.
     */
    public final synchronized void cacheImage(String url, long expiry, byte[] data)
    {
        Image image = null;
        long expiresAt = -1;

        if (data != null)
        {
            try
            {
                image = Image.createImage(data, 0, data.length);
            }
            catch (Exception e)
            {
                image = null;
            }
        }

        if (expiry != -1)
        {
            expiresAt = System.currentTimeMillis() + expiry;
        }

        FileEntry entry = new FileEntry(image, expiresAt);
        putImage(entry, url);
    }

    /**
     * A null path gives the bare site, the form image URLs are keyed under. Otherwise site "a"
     * with path "/b" gives "Pa /b".
     */
    private static String makeCacheKey(String site, String path)
    {
        String result;

        if (path != null)
        {
            result = 'P' + site + ' ' + path;
        }
        else
        {
            result = site;
        }

        return result;
    }

    /**
     * currentPage must be non-null, since its key is compared. The bytes are decoded with the
     * platform default charset and split by Resources.readLines. Here expiry is always added to
     * the current time, with no -1 case. Text for another page goes into a new Page whose path is
     * null, so putPage keys it under the site alone.
     */
    public final synchronized void cacheContent(String site, String path, byte[] data, long expiry)
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
        InputStreamReader reader = new InputStreamReader(stream);
        Vector content = Resources.readLines(reader);
        String cacheKey = makeCacheKey(site, path);
        String currentKey = makeCacheKey(currentPage.site, currentPage.path);

        if (cacheKey.equals(currentKey))
        {
            currentPage.expiry = System.currentTimeMillis() + expiry;
            currentPage.lines = content;
            currentPage.layout(Session.layoutMode);
            putPage(currentPage);
        }
        else
        {
            Page instantPage = new Page(session, this, site, null);
            instantPage.expiry = System.currentTimeMillis() + expiry;
            instantPage.lines = content;
            instantPage.layout(Session.layoutMode);
            putPage(instantPage);
        }

        session.refresh();
    }

    /**
     * With suppressHistory false this is normal navigation, which shows a cached page at once or
     * starts a fetch. With it true, only a pathless cache entry for the site is checked: it is
     * fetched if absent, and hasCachedPage reports which happened. Either way, the key for site
     * and path is then made the newest in cacheKeys.
     */
    public final void navigate(String site, String path, boolean suppressHistory, boolean checkExpiry)
    {
        if (!suppressHistory)
        {
            prefetchUrls = new Vector();
            Page cachedPage = getCachedPage(site, path, checkExpiry);

            if (cachedPage != null)
            {
                currentPage = cachedPage;
                session.refresh();
                loadNextPrefetch();
                collectPrefetchUrls();
            }
            else
            {
                currentPage = new Page(session, this, site, path);
                fetcher.request(1, site, path, null, this);
            }

            // notify needs the monitor. It wakes run from its wait so the loop checks the session
            // state again.
            synchronized (this)
            {
                try
                {
                    notify();
                }
                catch (Exception e) {}
            }

            String cacheKey = makeCacheKey(site, path);

            // A key is added only when it differs from the last one, so reloading or going back to
            // the same page does not stack duplicate history entries.
            if (history.size() != 0)
            {
                if (!cacheKey.equals(history.lastElement().toString()))
                {
                    history.addElement(cacheKey);
                }
            }
            else
            {
                // Add the current url to the history if it is an empty history
                history.addElement(cacheKey);
            }
        }
        else
        {
            Page pathless = getCachedPage(site, null, checkExpiry);

            if (pathless == null)
            {
                fetcher.request(1, site, null, null, this);
                hasCachedPage = false;
            }
            else
            {
                // Indication that we have a cached page so we
                // do not have to wait for server to respond
                hasCachedPage = true;
            }
        }

        String key = makeCacheKey(site, path);
        touchKey(key, true);
    }

    /**
     * Exceptions from sleep and wait are swallowed and the loop goes on. After each dispatch the
     * loop skips the wait and checks the state again at once.
     */
    public final void run()
    {
        while (true)
        {
            if ((Session.state == 48) && (currentPage != null))
            {
                if (!currentPage.loading)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e) {}

                    session.dispatchKey(128);
                    continue;
                }
            }

            synchronized (this)
            {
                try
                {
                    wait();
                    continue;
                }
                catch (Exception e) {}
            }
        }
    }

    // Scans content lines for prefetch references and stores their URLs
    // in the prefetch vector for later processing
    private synchronized void collectPrefetchUrls()
    {
        for (int i = 0; i < currentPage.lines.size(); i++)
        {
            String content = (String)currentPage.lines.elementAt(i);

            if (content.startsWith("<prefetch"))
            {
                Vector tags = ConnectionThread.splitTags(content);

                for (int t = 0; t < tags.size(); t++)
                {
                    String tag = (String)tags.elementAt(t);

                    if (tag.toLowerCase().startsWith("url="))
                    {
                        // Drops the four characters of "url=" plus the next one, and the last
                        // character, so url="x.png" yields x.png. A tag shorter than six
                        // characters makes substring throw.
                        String prefetchUrl = tag.substring(5, tag.length() - 1);
                        prefetchUrls.addElement(prefetchUrl);
                    }
                }
            }
        }
    }

    /**
     * Only touchKey adds to cacheKeys, and it removes a key before adding it again, so each key
     * appears at most once and the newest is last.
     */
    private synchronized void touchKey(String key, boolean add)
    {
        for (int i = 0; i < cacheKeys.size(); i++)
        {
            String entry = (String)cacheKeys.elementAt(i);

            if (entry.equals(key))
            {
                cacheKeys.removeElementAt(i);
                break;
            }
        }

        if (add)
        {
            cacheKeys.addElement(key);
        }
    }

    /**
     * Evicts the oldest keys until 100 remain. A key leaves the list even when the table no longer
     * holds it.
     */
    private synchronized void trimCache()
    {
        while (cacheKeys.size() > 100)
        {
            String key = (String)cacheKeys.firstElement();

            if (pageCache.containsKey(key))
            {
                pageCache.remove(key);
            }

            cacheKeys.removeElementAt(0);
        }
    }

    /**
     * Walks pendingUrls from the front. URLs already cached are dropped and the walk goes on; the
     * first uncached URL stops it. That URL is requested and removed only if the fetcher has no
     * request of type 922 pending, otherwise it stays at the front for a later call. For pending
     * [a cached, b uncached], a is dropped, b is fetched and true is returned.
     */
    public final synchronized boolean loadNextPrefetch()
    {
        boolean prefetching = false;

        while ((!prefetching) && (currentPage.pendingUrls.size() > 0))
        {
            String url = (currentPage.pendingUrls.firstElement()).toString();

            if (getCachedImage(url) == null)
            {
                prefetching = true;

                if (!fetcher.hasPending((short) 922))
                {
                    fetcher.fetchImage(url, this);
                    currentPage.pendingUrls.removeElement(currentPage.pendingUrls.firstElement());
                }
            }
            else
            {
                currentPage.pendingUrls.removeElement(currentPage.pendingUrls.firstElement());
            }

            touchKey(url, true);
        }

        if (!prefetching)
        {
            // Has prefetched all pending URLs
            currentPage.complete = true;
        }

        return prefetching;
    }

    public final synchronized void scrollUp()
    {
        if (hasCurrentPage())
        {
            currentPage.scrollUp();
        }
    }

    public final synchronized void pageDown()
    {
        if (hasCurrentPage())
        {
            currentPage.pageDown();
        }
    }

    public final synchronized void pageUp()
    {
        if (hasCurrentPage())
        {
            currentPage.pageUp();
        }
    }

    public final synchronized void scrollToEnd()
    {
        if (hasCurrentPage())
        {
            currentPage.scrollToEnd();
        }
    }

    /**
     * Drops the current key and returns the one before it, a cache key rather than a site and
     * path. With one or no entries it returns null and leaves history unchanged. It locks the
     * history vector, not this object.
     */
    public final String goBack()
    {
        String back = null;

        synchronized (history)
        {
            if (history.size() > 1)
            {
                history.removeElementAt(history.size() - 1);
                back = history.lastElement().toString();
            }
        }

        return back;
    }
}

/*
 * Turns a page's raw lines into screen rows and draws them under a scroll offset. layout is the
 * entry point: title lines set title, image markup becomes image rows, other text is wrapped into
 * text rows, and touch then lists every image row's address in pendingUrls. Painting and scrolling
 * measure rows through heightOf, which asks the PageManager for the cached picture, so an image
 * row takes a text row's height until its picture is cached. appendText adds a line and lays out
 * the whole page again.
 */
package unnamed;

import com.quavovia.Roshan.ConnectionThread;
import com.quavovia.Roshan.Resources;
import com.quavovia.Roshan.Session;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One page of PageManager. Its lines are text, except a line "<title>text" that names the page and a
 * line "<img>url="address"" that shows the image at that address once PageManager has it; layout
 * wraps the text to the screen and queues the images in pendingUrls for the prefetch.
 */
public final class Page
{
    public String site;
    public String path;
    public String title;
    public Vector lines;
    public long expiry;
    public boolean loaded;
    public boolean loading;
    public boolean complete;
    public Vector pendingUrls;
    public FileEntry image;

    private PageManager manager;
    // Text rows as Strings, image rows as file entries whose path is the image's address.
    private Vector rows;
    private int scroll;

    public Page(Session session, PageManager manager, String site, String path)
    {
        this.manager = manager;
        this.site = site;
        this.path = path;
        lines = new Vector();
        pendingUrls = new Vector();
        rows = new Vector();
    }

    /**
     * Rebuilds every row from lines; the new list replaces rows only once it is complete, and then
     * images are queued again, scroll returns to the top and loaded is set.
     */
    public final void layout(int mode)
    {
        Vector laidOut = new Vector();

        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String)lines.elementAt(i);

            if (line.startsWith("<title>"))
            {
                // Seven characters skip the marker, so "<title> News " gives "News"; a title line
                // adds no row.
                title = line.substring(7).trim();
            }
            else if (line.startsWith("<img"))
            {
                Vector tags = ConnectionThread.splitTags(line);

                for (int t = 0; t < tags.size(); t++)
                {
                    String tag = (String)tags.elementAt(t);

                    if (tag.toLowerCase().startsWith("url="))
                    {
                        // Cuts the five characters up to the opening quote and the closing quote:
                        // url="a.png" gives a.png. Only the key is matched without regard to case.
                        laidOut.addElement(new FileEntry(33, 0, tag.substring(5, tag.length() - 1), null));
                    }
                }
            }
            else
            {
                // Any other line, blank ones too, goes to Resources.wrap, which is handed laidOut
                // for its rows at the content width and the menu font.
                Resources.wrap(line, PageManager.contentWidth, Session.menu.getFont(), laidOut);
            }
        }

        rows = laidOut;
        touch();
        scroll = 0;
        loaded = true;
    }

    // Queues the page's images again, so that those no longer cached are fetched anew.
    public final void touch()
    {
        complete = false;
        // Cleared first so repeated calls list no address twice; an image shown in two rows is
        // still queued once per row.
        pendingUrls.removeAllElements();

        for (int i = 0; i < rows.size(); i++)
        {
            if (rows.elementAt(i) instanceof FileEntry)
            {
                pendingUrls.addElement(((FileEntry)rows.elementAt(i)).path);
            }
        }
    }

    private int heightOf(Object row)
    {
        // An image row whose picture is not cached takes one text row's height, so what follows
        // moves down once the picture arrives.
        if (row instanceof FileEntry)
        {
            FileEntry cached = manager.getCachedImage(((FileEntry)row).path);

            if ((cached != null) && (cached.image != null))
            {
                return cached.image.getHeight();
            }
        }

        return PageManager.rowHeight;
    }

    public final void paint(Graphics g)
    {
        int y = Session.tabHeight + Session.headerHeight + 2 - scroll;

        g.setColor(Resources.getColor(84));

        if (!loaded)
        {
            g.drawString(Resources.getString(238), 2, y, Graphics.LEFT | Graphics.TOP);
        }

        for (int i = 0; i < rows.size(); i++)
        {
            Object row = rows.elementAt(i);

            if (row instanceof String)
            {
                g.drawString((String)row, 2, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                // An image row missing from the cache draws nothing but keeps its height, leaving
                // a gap.
                FileEntry cached = manager.getCachedImage(((FileEntry)row).path);

                if ((cached != null) && (cached.image != null))
                {
                    g.drawImage(cached.image, 2, y, Graphics.LEFT | Graphics.TOP);
                }
            }

            y += heightOf(row);
        }
    }

    private int maxScroll()
    {
        int height = 0;

        for (int i = 0; i < rows.size(); i++)
        {
            height += heightOf(rows.elementAt(i));
        }

        // Total height plus a 4-pixel margin, less the area under tabs and header, never below 0:
        // 300 pixels of rows on a 320-pixel screen with 20-pixel tab and header give 304 - 280 =
        // 24.
        return Math.max(0, height + 4 - (Session.screenHeight - Session.tabHeight - Session.headerHeight));
    }

    private void scrollBy(int step)
    {
        // Clamps to 0..maxScroll, so moving up 15 pixels from 10 stops at 0.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + step));
    }

    public final void scrollUp()
    {
        scrollBy(-PageManager.rowHeight);
    }

    public final void scrollDown()
    {
        scrollBy(PageManager.rowHeight);
    }

    public final void pageUp()
    {
        scrollBy(-PageManager.linesPerPage * PageManager.rowHeight);
    }

    public final void pageDown()
    {
        scrollBy(PageManager.linesPerPage * PageManager.rowHeight);
    }

    public final void scrollToEnd()
    {
        scroll = maxScroll();
    }

    public final String[] getLines()
    {
        // Copies the raw lines, markup included, not the wrapped rows.
        String[] text = new String[lines.size()];
        lines.copyInto(text);

        return text;
    }

    public final int getPageCount()
    {
        // Rounds up, at least 1: 25 rows at 10 per page give (25 + 9) / 10 = 3; an image row
        // counts as one.
        return Math.max(1, (rows.size() + PageManager.linesPerPage - 1) / PageManager.linesPerPage);
    }

    public final void appendText(String text)
    {
        lines.addElement(text);
        // Each append resets the view to the top and queues every image again.
        layout(Session.layoutMode);
    }
}

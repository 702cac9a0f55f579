/*
 * Holds tables and an icon image that load on first use, plus stateless helpers for text, URLs and
 * drawing. getString and getColor each parse their table on the first call under the class lock
 * and keep it for later calls; drawIcon does the same for the icon strip. The drawing helpers take
 * their colours by index from the colour table, and wrap and fitText measure with the font they
 * are given.
 */
package com.quavovia.Roshan;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The string and colour tables (/strings.txt and /colors.txt, lines of "index=value"), the icon
 * strip (/icons.png, 12 by 12 cells) and the drawing and text helpers the screens share.
 */
public final class Resources {
    /**
     * Null until the first getString; colors and icons likewise wait for their first use.
     */
    private static Hashtable strings;
    private static Hashtable colors;
    private static Image icons;

    /**
     * Parses the resource with readLines into an index-to-value table, keeping each value exactly
     * as written after the first '='. Example: "12=Send" maps 12 to "Send". Lines with no '=', or
     * with '=' first, are skipped; a missing resource or a non-numeric index ends loading, is
     * reported, and keeps the lines parsed so far.
     */
    private static Hashtable load(String name) {
        Hashtable table = new Hashtable();
        try {
            Vector lines = readLines(new InputStreamReader(Resources.class.getResourceAsStream(name), "UTF-8"));
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                int split = line.indexOf('=');
                if (split > 0) {
                    // A repeated index keeps its later value.
                    table.put(new Integer(Integer.parseInt(line.substring(0, split).trim())), line.substring(split + 1));
                }
            }
        }
        catch (Exception ex) {
            Session.report("Resources:" + name + ":" + ex.toString(), false);
        }
        return table;
    }

    public static synchronized String getString(int index) {
        if (strings == null) {
            strings = load("/strings.txt");
        }
        // An index absent from the table gives null.
        return (String) strings.get(new Integer(index));
    }

    public static synchronized int getColor(int index) {
        if (colors == null) {
            colors = load("/colors.txt");
        }
        // Values are hex with no prefix, so "ff0000" gives 0xff0000; an absent index makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt((String) colors.get(new Integer(index)), 16);
    }

    public static Vector readLines(Reader reader) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            int c;
            // Splits on '\n' and drops every '\r', so both LF and CRLF files work; a read error
            // ends the loop quietly and keeps the lines read so far.
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        }
        catch (Exception ex) {}
        // A last line without a newline still counts, but a trailing empty one is not added.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    // Replaces "{0}" in the pattern with the argument.
    public static String format(String pattern, String arg) {
        int i = pattern.indexOf("{0}");
        if (i == -1) {
            return pattern;
        }
        // Only the first "{0}" is replaced: format("{0} of {0}", "3") gives "3 of {0}".
        return pattern.substring(0, i) + arg + pattern.substring(i + 3);
    }

    // Full http and https URLs stay as they are; any other address is taken on the server's address.
    public static String buildUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = ConnectionManager.baseUrl;
        return base.substring(0, base.indexOf('/', base.indexOf("//") + 2)) + (url.startsWith("/") ? "" : "/") + url;
    }

    // Shortens the text with ".." until it fits the width in the graphics' font.
    public static String fitText(String text, int width, Graphics g) {
        Font font = g.getFont();
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        // Drops one character at a time from the end; if even ".." does not fit, end reaches 0 and
        // ".." alone is returned.
        while (end > 0 && font.stringWidth(text.substring(0, end) + "..") > width) {
            end--;
        }
        return text.substring(0, end) + "..";
    }

    // Breaks the text into lines no wider than width, at spaces where it can.
    public static void wrap(String text, int width, Font font, Vector into) {
        while (font.stringWidth(text) > width) {
            int end = text.length();
            // Finds the longest prefix that fits, keeping at least one character so the loop
            // always advances.
            while (end > 1 && font.stringWidth(text.substring(0, end)) > width) {
                end--;
            }
            // Breaks at the last space at or before that point, unless it is the first character;
            // the rest is trimmed so the next line does not begin with a space.
            int space = text.lastIndexOf(' ', end);
            if (space > 0) {
                end = space;
            }
            into.addElement(text.substring(0, end));
            text = text.substring(end).trim();
        }
        // The remainder always ends the list, so empty text still adds one empty line.
        into.addElement(text);
    }

    /**
     * Interpolates each of the low three bytes linearly and drops the top byte; the first entry
     * equals from and the last equals to. Example: gradient(0x000000, 0x0000ff, 3) gives 0x00,
     * 0x7f and 0xff. One step gives only from; zero or fewer give an empty array.
     */
    public static int[] gradient(int from, int to, int steps) {
        int[] colours = new int[Math.max(steps, 0)];
        for (int i = 0; i < colours.length; i++) {
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xff;
                int b = (to >> shift) & 0xff;
                colour |= (a + (b - a) * i / Math.max(steps - 1, 1)) << shift;
            }
            colours[i] = colour;
        }
        return colours;
    }

    public static synchronized void drawIcon(Graphics g, int id, int x, int y, int anchor) {
        try {
            if (icons == null) {
                icons = Image.createImage("/icons.png");
            }
            // The icon id picks the 12 pixel cell starting at x = id * 12; a failed load leaves
            // icons null, draws nothing and is retried on the next call.
            g.drawRegion(icons, id * 12, 0, 12, 12, Sprite.TRANS_NONE, x, y, anchor);
        }
        catch (Exception ex) {}
    }

    public static void drawLeftArrow(Graphics g, boolean on, int x, int y) {
        // Colour 13 when on and 15 when off, drawn inside a 12 by 12 cell from the given corner.
        g.setColor(getColor(on ? 13 : 15));
        g.fillTriangle(x + 2, y + 6, x + 9, y + 1, x + 9, y + 11);
    }

    public static void drawRightArrow(Graphics g, boolean on, int x, int y) {
        g.setColor(getColor(on ? 13 : 15));
        g.fillTriangle(x + 10, y + 6, x + 3, y + 1, x + 3, y + 11);
    }

    public static void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(getColor(84));
        // Centred on x with its tip 5 pixels above y; drawDownArrow mirrors it below y.
        g.fillTriangle(x, y - 5, x - 5, y, x + 5, y);
    }

    public static void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(getColor(84));
        g.fillTriangle(x, y + 5, x - 5, y, x + 5, y);
    }

    // Fills the panel.
    public static void drawPanel(Graphics g, int x, int y, int border, int width, int height, boolean raised, boolean shaded) {
        g.setColor(getColor(1));
        g.fillRect(x, y, width, height);
    }

    // Frames the panel with a border of that many pixels.
    public static void drawPanel(Graphics g, int x, int y, int border, int width, int height) {
        g.setColor(getColor(2));
        for (int i = 0; i < border; i++) {
            // Each pass draws one pixel further in, so a border of 2 gives a two pixel frame
            // inside width by height.
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }

    public static void drawSelectionBar(Graphics g, int left, int right, int top, int bottom, int from, int to, int frame) {
        // One gradient line per pixel row from top to bottom - 1, with bottom exclusive, then a
        // frame over the same rows.
        int[] colours = gradient(from, to, bottom - top);
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.drawLine(left, top + i, right, top + i);
        }
        g.setColor(frame);
        g.drawRect(left, top, right - left, bottom - top - 1);
    }
}

/*
 * Serves as the main canvas and as the command listener for it and for the list, text box and form
 * it opens. The constructor reads JAD settings and font sizes into static fields that other
 * classes read, builds the item store and the tab menu, adds the commands, and starts a
 * half-second blink timer. It creates the ConnectionManager last, which starts signing in on its
 * own thread. paint shows the camera picture if one is open, else the file browser if shown, else
 * the tab bar and the selected tab's view; dispatchKey and commandAction change row, filesShown
 * and camera, then repaint.
 */
package com.quavovia.Roshan;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.CameraCapture;
import unnamed.DataPacket;
import unnamed.EntryMenu;
import unnamed.FileBrowser;
import unnamed.FileEntry;
import unnamed.ItemStore;
import unnamed.PageManager;
import unnamed.ProfileRecord;

/**
 * The main screen: EntryMenu's tab bar with the selected tab's view under it (the contacts, a chat's
 * messages, a page, or only the tab's label), or the file browser or the camera picture while one is
 * open. Its keys and commands lead to each of them; the settings come from the JAD.
 */
public final class Session extends Canvas implements CommandListener {
    /**
     * The Connection-Mode setting; ConnectionManager polls over HTTP in state 1 and opens a socket
     * in state 2.
     */
    public static int state;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int fontHeight;
    /**
     * Its font, the small system font, is the one paint uses for the view's lines.
     */
    public static StringItem menu;
    public static int tabHeight;
    public static int headerHeight;
    public static int titleBarHeight;
    public static int layoutMode;
    public static int currentIcon;
    public static String clientVersion;
    public static String userAgent;
    public static int deviceFlag;
    public static String deviceModel;
    /**
     * Replaced by the 201 sign-in reply.
     */
    public static DataPacket locale = new DataPacket();
    public static final int ALERT_ERROR = 42;
    public static final int ALERT_INFO = 41;
    public static long bytesSent;
    private static final byte[] ADDRESS_TYPES = {1, 4, 5, 6, 7, 8};
    /**
     * Set by the constructor; property and everything built on it need a Session constructed
     * first.
     */
    private static MIDlet midlet;

    public Display display;
    public Form form;
    /**
     * Flipped by the blink timer while any tab is unread.
     */
    public boolean blinkOn;
    public EntryMenu tabs;
    public ItemStore store;
    public ConnectionManager manager;
    private FileBrowser files;
    private boolean filesShown;
    private CameraCapture camera;
    /**
     * The list last built by the chats command; its entries give the tab index for a list
     * selection.
     */
    private FileEntry chats;
    private TextBox address;
    /**
     * Raised and lowered by onUnreadAdded and onUnreadCleared; the blink timer repaints only while
     * it is above zero or blinkOn is set.
     */
    private int unreadCount;
    // The selected contact, or how many lines a chat is scrolled back.
    private int row;

    /**
     * Labels come from the strings table, so building the Session loads that table if nothing has
     * loaded it yet.
     */
    private final Command chatsCommand = new Command(Resources.getString(9), Command.SCREEN, 1);
    private final Command closeCommand = new Command(Resources.getString(400), Command.SCREEN, 2);
    private final Command goCommand = new Command(Resources.getString(401), Command.SCREEN, 3);
    private final Command backCommand = new Command(Resources.getString(402), Command.BACK, 1);
    private final Command refreshCommand = new Command(Resources.getString(403), Command.SCREEN, 4);
    private final Command filesCommand = new Command(Resources.getString(280), Command.SCREEN, 5);
    private final Command cameraCommand = new Command(Resources.getString(404), Command.SCREEN, 6);
    private final Command exitCommand = new Command(Resources.getString(405), Command.EXIT, 7);
    private final Command captureCommand = new Command(Resources.getString(406), Command.OK, 1);
    private final Command okCommand = new Command(Resources.getString(407), Command.OK, 1);

    public Session(MIDlet owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        menu = new StringItem(null, null);
        menu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The tab bar and title bar are one font height plus 6 pixels, the header one font height
        // plus 4.
        tabHeight = fontHeight + 6;
        headerHeight = fontHeight + 4;
        titleBarHeight = fontHeight + 6;
        // Connection-Mode must be present and numeric, or parseInt throws and the screen is never
        // built.
        state = Integer.parseInt(property("Connection-Mode"));
        clientVersion = property("MIDlet-Version");
        userAgent = property("User-Agent");
        deviceModel = System.getProperty("microedition.platform");

        store = new ItemStore();
        tabs = new EntryMenu(this, store);
        tabs.start();
        addCommand(chatsCommand);
        addCommand(closeCommand);
        addCommand(goCommand);
        addCommand(backCommand);
        addCommand(refreshCommand);
        addCommand(filesCommand);
        addCommand(cameraCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // Unread tabs blink twice a second while any is unread.
        new Timer().schedule(new TimerTask() {
            public void run() {
                // Toggles on each tick while anything is unread; once the count is zero, the next
                // tick clears blinkOn with one last repaint, and later ticks do nothing.
                if (blinkOn || unreadCount > 0) {
                    blinkOn = !blinkOn && unreadCount > 0;
                    repaint();
                }
            }
        }, 500, 500);
        // Created last because its worker starts at once and calls back into this session's tabs
        // and alerts.
        manager = new ConnectionManager(this);
    }

    public static String property(String name) {
        // Gives null for a key the JAD lacks.
        return midlet.getAppProperty(name);
    }

    public static int getSetting(int index) {
        String value = property("Setting-" + index);
        // A missing setting gives 0; the value is trimmed, and a non-numeric one throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public static int getFontHeight(Graphics g) {
        return g.getFont().getHeight();
    }

    // The packets' address codes 0-5 stand for the address types 1, 4, 5, 6, 7 and 8.
    public static byte toAddressType(byte code) {
        // A code outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return ADDRESS_TYPES[code];
    }

    public static void report(String text, boolean show) {
        System.out.println(text);
    }

    // Counts the bytes sent.
    public static void countSent(byte[] data) {
        bytesSent += data.length;
    }

    public final void refresh(int parts) {
        // Repaints the whole canvas whatever parts is.
        repaint();
    }

    public final void refresh() {
        refresh(Integer.MAX_VALUE);
    }

    public final void showMessage(String text, int icon, String title, int titleIcon, int kind, int timeout) {
        // Only kind 2 makes an error alert; a negative timeout keeps it up until dismissed, after
        // which this canvas is shown again.
        Alert alert = new Alert(title, text, null, kind == 2 ? AlertType.ERROR : AlertType.INFO);
        alert.setTimeout(timeout < 0 ? Alert.FOREVER : timeout);
        display.setCurrent(alert, this);
    }

    public final void onUnreadAdded() {
        unreadCount++;
    }

    public final void onUnreadCleared() {
        unreadCount--;
    }

    /**
     * Sent through the manager's send, so it is numbered and kept pending like any request; rejoin
     * goes in as 1 or 0.
     */
    public final void rejoinRoom(String room, boolean rejoin) {
        DataPacket join = new DataPacket((short) 310);
        join.putEntry(new FileEntry((short) 1, room));
        join.putEntry(new FileEntry((short) 2, rejoin ? 1 : 0));
        manager.send(join);
    }

    protected void paint(Graphics g) {
        // The camera takes the whole screen first, then the file browser while it is shown.
        if (camera != null) {
            camera.paint(g);
        } else if (filesShown) {
            files.paint(g);
        } else {
            g.setColor(Resources.getColor(1));
            g.fillRect(0, 0, screenWidth, screenHeight);
            tabs.paint(g);
            g.setFont(font);
            g.setColor(Resources.getColor(83));
            tabs.drawSelectedText(g);
            // The view starts under the tab bar and header; the clip keeps its lines out of them.
            int top = tabHeight + headerHeight;
            g.setClip(0, top, screenWidth, screenHeight - top);
            g.setFont(menu.getFont());
            paintView(g, top, g.getFont().getHeight(), (screenHeight - top) / g.getFont().getHeight());
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void paintView(Graphics g, int top, int lineHeight, int visible) {
        switch (tabs.getType(tabs.selected)) {
            case 1:
                // Keeps the selected contact on the last visible line once it passes the screen:
                // with 10 visible and row 14, drawing starts at record 5. The loop stops at the
                // first null record, and the clip hides rows drawn below the screen.
                int firstRow = Math.max(0, row - visible + 1);
                for (int i = firstRow; store.getRecordAt(i) != null; i++) {
                    int y = top + (i - firstRow) * lineHeight;
                    if (i == row) {
                        Resources.drawSelectionBar(g, 0, screenWidth - 1, y, y + lineHeight, Resources.getColor(66), Resources.getColor(67), Resources.getColor(68));
                    }
                    g.setColor(Resources.getColor(i == row ? 83 : 84));
                    g.drawString(store.getRecordAt(i).title, 4, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                FileEntry chat = tabs.getContent(tabs.selected);
                // The wrapped lines are kept in chat.cache and built again only when it is null;
                // screenWidth - 8 leaves 4 pixels on each side.
                Vector lines = chat.cache;
                if (lines == null) {
                    lines = new Vector();
                    if (chat.title != null) {
                        Resources.wrap(chat.title, screenWidth - 8, g.getFont(), lines);
                    }
                    for (int i = 0; i < chat.messages.size(); i++) {
                        Resources.wrap((String) chat.messages.elementAt(i), screenWidth - 8, g.getFont(), lines);
                    }
                    chat.cache = lines;
                }
                row = Math.min(row, Math.max(0, lines.size() - visible));
                int first = Math.max(0, lines.size() - visible - row);
                g.setColor(Resources.getColor(84));
                for (int i = first; i < lines.size() && i < first + visible; i++) {
                    g.drawString((String) lines.elementAt(i), 4, top + (i - first) * lineHeight, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 7:
                // The page tab draws itself; the other tab types draw nothing here.
                tabs.getPage(tabs.selected).paint(g);
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        dispatchKey(keyCode);
    }

    public final void dispatchKey(int keyCode) {
        int action = getGameAction(keyCode);
        // While the camera is open, keys only repaint; with the file browser shown, the arrows and
        // fire all go to it.
        if (filesShown && camera == null) {
            if (action == UP) {
                files.scrollUp();
            } else if (action == DOWN) {
                files.scrollDown();
            } else if (action == LEFT) {
                files.scrollLeft();
            } else if (action == RIGHT) {
                files.scrollRight();
            } else if (action == FIRE) {
                files.openSelected();
            }
        } else if (camera == null) {
            int type = tabs.getType(tabs.selected);
            // Left and right switch tabs in every tab type, passing 1 for left and 2 for right,
            // and reset row for the new tab.
            if (action == LEFT || action == RIGHT) {
                row = 0;
                tabs.navigate(action == LEFT ? 1 : 2);
            } else if (type == 7) {
                PageManager page = tabs.getPage(tabs.selected);
                if (action == UP) {
                    page.scrollUp();
                } else if (action == DOWN) {
                    page.scrollDown();
                } else if (keyCode == KEY_STAR) {
                    page.pageUp();
                } else if (keyCode == KEY_POUND) {
                    page.pageDown();
                } else if (keyCode == KEY_NUM0) {
                    page.scrollToEnd();
                }
            } else if (type == 1) {
                // Fire opens a chat with the selected contact; down stops on the last record.
                if (action == FIRE && store.getRecordAt(row) != null) {
                    tabs.openChat(store.getRecordAt(row), 1, 1);
                } else if (action == UP && row > 0) {
                    row--;
                } else if (action == DOWN && store.getRecordAt(row + 1) != null) {
                    row++;
                }
            } else if (action == UP) {
                row++;
            } else if (action == DOWN && row > 0) {
                row--;
            }
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        // Also receives the commands of the chats list, the address box and the camera form, told
        // apart by c.
        if (c == exitCommand) {
            midlet.notifyDestroyed();
        } else if (c == backCommand) {
            back(d);
        } else if (c == chatsCommand) {
            chats = tabs.buildEntryList();
            chats.list.addCommand(backCommand);
            chats.list.setCommandListener(this);
            display.setCurrent(chats.list);
        } else if (c == List.SELECT_COMMAND) {
            row = 0;
            // The list's selected index picks the entry, whose index field is the tab to select.
            tabs.selectIndex(((FileEntry) chats.entries.elementAt(chats.list.getSelectedIndex())).index);
            display.setCurrent(this);
        } else if (c == closeCommand && tabs.getType(tabs.selected) > 2 && tabs.getType(tabs.selected) < 8) {
            tabs.removeItem(tabs.selected);
        } else if (c == goCommand) {
            // A URL text box of at most 256 characters; ok sends its text to open.
            address = new TextBox(Resources.getString(401), "", 256, TextField.URL);
            address.addCommand(okCommand);
            address.addCommand(backCommand);
            address.setCommandListener(this);
            display.setCurrent(address);
        } else if (c == okCommand) {
            open(address.getString());
            display.setCurrent(this);
        } else if (c == refreshCommand && tabs.getType(tabs.selected) == 7) {
            PageManager page = tabs.getPage(tabs.selected);
            // A loaded current page is refreshed; otherwise the page reloads.
            if (page.currentPage != null && page.currentPage.loaded) {
                page.refreshCurrent();
            } else {
                page.reload();
            }
        } else if (c == filesCommand) {
            // The browser is built and started once and kept for later openings.
            if (files == null) {
                files = new FileBrowser(this);
                files.start();
            }
            filesShown = true;
        } else if (c == cameraCommand) {
            form = new Form(Resources.getString(292));
            try {
                // If CameraCapture cannot be built, an error alert shows the exception and the
                // form is never displayed.
                camera = new CameraCapture(this);
                form.addCommand(captureCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                display.setCurrent(form);
            }
            catch (Exception ex) {
                showMessage(ex.toString(), ALERT_ERROR, Resources.getString(120), ALERT_INFO, 2, -1);
            }
        } else if (c == captureCommand) {
            camera.start();
        }
        repaint();
    }

    // Back leaves the camera, a list or the text box, then the files (the preview first), and
    // otherwise goes back in the page tab's history.
    private void back(Displayable d) {
        if (camera != null) {
            camera.releasePlayer();
            camera = null;
        } else if (d == this && filesShown) {
            // Mode 1 is the preview; leaving it drops the image data and keeps the browser shown.
            if (files.mode == 1) {
                files.mode = 0;
                files.imageData = null;
            } else {
                filesShown = false;
            }
        } else if (d == this && tabs.getType(tabs.selected) == 7) {
            PageManager page = tabs.getPage(tabs.selected);
            // goBack gives null when there is nothing to go back to, and the page then stays put.
            String key = page.goBack();
            if (key != null) {
                page.navigate(key, null, false, true);
            }
        }
        // Always returns to the canvas, which also closes the chats list and the address box.
        display.setCurrent(this);
    }

    // Opens the address in the selected page tab, or in a new one.
    private void open(String url) {
        PageManager page = null;
        if (tabs.getType(tabs.selected) == 7) {
            page = tabs.getPage(tabs.selected);
        } else {
            page = new PageManager(this, manager);
            // If the tab can't be added, nothing is opened and the new page is dropped.
            if (!tabs.addItem(7, null, page, true)) {
                return;
            }
        }
        page.navigate(url, null, false, true);
    }
}

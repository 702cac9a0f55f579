package unnamed;

import com.quavovia.Roshan.Resources;
import com.quavovia.Roshan.Session;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

public final class EntryMenu extends Thread {
    private Session owner;
    private ItemStore store;

    public Vector items;
    public int selected;
    private int firstVisible = -1;
    private int lastVisible = -1;
    private boolean limitWarned;
    private long lastAlertTime;
    public boolean idle;
    private int[] selectedGradient;
    private int[] normalGradient;
    private int[] highlightGradient;
    private int[] backgroundGradient;
    private int visibleCount;
    private int fullSelectedTabWidth;
    private int barWidth;
    private int tabWidth;
    private int selectedTabWidth;
    public boolean notifyPending;

    public final FileEntry getContent(int index) {
        return ((FileEntry) this.items.elementAt(index)).content;
    }

    public final PageManager getPage(int index) {
        return ((FileEntry) this.items.elementAt(index)).page;
    }

    public final int getType(int index) {
        return ((FileEntry) this.items.elementAt(index)).type;
    }

    public final int getIconId(int index) {
        switch (((FileEntry) this.items.elementAt(index)).type) {
            case 1:
                return 10;
            case 2:
                return 50;
            case 3:
            case 4:
            case 5:
            case 6:
                return 6;
            case 7:
                return 48;
            case 8:
                return 55;
            default:
                return -1;
        }
    }

    private void applyIconIndex(int index) {
        switch (((FileEntry) this.items.elementAt(index)).type) {
            case 1:
                Session.currentIcon = 10;
                break;
            case 2:
                Session.currentIcon = 50;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                Session.currentIcon = 6;
                break;
            case 7:
                Session.currentIcon = 48;
                break;
            case 8:
                Session.currentIcon = 55;
        }
    }

    public final boolean updateRoom(String room, int type, int state, String info, int msgId) {
        synchronized (this.items) {
            int index = this.indexOfTextOfType(room, 5);
            if (index != -1) {
                ((FileEntry) this.items.elementAt(index)).content.addMessage(state, null, info, null, (short) 6, -1, msgId, null);
                return true;
            } else {
                return false;
            }
        }
    }

    public final void refreshLayout() {
        synchronized (this.items) {
            this.layoutSelected(this.measureSelectedText());
        }
    }

    public final void run() {
        while (true) {
            try {
                synchronized (this) {
                    this.idle = true;
                    this.wait();
                }

                this.idle = false;
                int previous = this.selected;

                // wait until the selection has stopped changing
                while (true) {
                    Thread.sleep(400L);
                    if (this.selected == previous) {
                        break;
                    }
                    previous = this.selected;
                }

                this.notifyPending = false;
                this.owner.refresh(Integer.MAX_VALUE);
            } catch (Exception ignored) {
            }
        }
    }

    private int measureSelectedText() {
        String text = Resources.getString(128);
        if (this.items.size() > 0) {
            switch (((FileEntry) this.items.elementAt(this.selected)).type) {
                case 1:
                    text = Resources.getString(128);
                    break;
                case 2:
                    text = Resources.getString(324);
                    break;
                case 3:
                case 6:
                    text = ((FileEntry) this.items.elementAt(this.selected)).content.getDisplayName();
                    break;
                case 4:
                    text = Resources.getString(135);
                    break;
                case 5:
                    if (((FileEntry) this.items.elementAt(this.selected)).content != null) {
                        text = ((FileEntry) this.items.elementAt(this.selected)).content.title;
                    } else {
                        text = Resources.getString(66);
                    }
                    break;
                case 7:
                    text = this.getPage(this.selected).getTitle();
                    break;
                case 8:
                    if (((FileEntry) this.items.elementAt(this.selected)).content != null) {
                        text = ((FileEntry) this.items.elementAt(this.selected)).content.title;
                    } else {
                        text = Resources.getString(66);
                    }
            }
        }

        return Session.font.stringWidth(text);
    }

    private void updateFirstVisible() {
        if (this.items.size() > this.visibleCount && this.lastVisible > this.visibleCount - 1) {
            this.firstVisible = this.lastVisible - this.visibleCount + 1;
        } else {
            this.firstVisible = 0;
        }
    }

    private void updateLastVisible() {
        if (this.items.size() <= this.visibleCount) {
            this.lastVisible = this.items.size() - 1;
        } else {
            this.lastVisible = this.firstVisible + this.visibleCount - 1;
        }
    }

    private void layoutSelected(int textWidth) {
        if (this.items.size() <= this.visibleCount) {
            // text plus icon and padding, limited by the room the other tabs leave
            if (textWidth + 12 + 9 + 2 + this.tabWidth * (this.items.size() - 1)
                > this.barWidth) {
                this.selectedTabWidth = this.barWidth - this.tabWidth * (this.items.size() - 1);
            } else {
                this.selectedTabWidth = textWidth + 12 + 9 + 2;
            }
        } else {
            this.selectedTabWidth = this.fullSelectedTabWidth;
        }
    }

    public EntryMenu(Session owner, ItemStore store) {
        this.idle = true;
        this.lastAlertTime = System.currentTimeMillis();
        this.tabWidth = 21;
        this.fullSelectedTabWidth = 61;
        this.selectedTabWidth = this.fullSelectedTabWidth;
        this.barWidth = Session.screenWidth - 14;
        this.visibleCount = (this.barWidth - this.fullSelectedTabWidth) / this.tabWidth + 1;
        this.fullSelectedTabWidth = this.barWidth - (this.visibleCount - 1) * this.tabWidth;
        this.items = new Vector();
        this.owner = owner;
        this.store = store;
        this.clear();
        this.loadGradients();
    }

    public final void loadGradients() {
        this.selectedGradient =
            Resources.gradient(Resources.getColor(5), Resources.getColor(6), Session.tabHeight - 3);
        this.normalGradient =
            Resources.gradient(Resources.getColor(8), Resources.getColor(9), Session.tabHeight - 3);
        this.highlightGradient =
            Resources.gradient(Resources.getColor(11), Resources.getColor(12), Session.tabHeight - 3);
        this.backgroundGradient = Resources.gradient(Resources.getColor(3), Resources.getColor(4), Session.tabHeight);
    }

    public final FileEntry buildEntryList() {
        synchronized (this.items) {
            FileEntry list = new FileEntry(47, Resources.getString(9), false);

            for (int i = 0; i < this.items.size(); i++) {
                FileEntry entry = (FileEntry) this.items.elementAt(i);
                switch (entry.type) {
                    case 3:
                        list.addEntry(
                            58,
                            entry.content.getDisplayName(),
                            (byte) 1,
                            entry.hasUnread() ? "*" : null,
                            i,
                            false,
                            null
                        );
                        break;
                    case 4:
                        list.addEntry(57, Resources.getString(135), (byte) 1, entry.hasUnread() ? "*" : null, i, false, null
                        );
                        break;
                    case 5:
                        list.addEntry(
                            57,
                            entry.content.title,
                            (byte) 1,
                            !entry.hasUnread() ? null : "*",
                            i,
                            false,
                            null
                        );
                        break;
                    case 6:
                        list.addEntry(
                            58,
                            entry.content.getDisplayName(),
                            (byte) 1,
                            entry.hasUnread() ? "*" : null,
                            i,
                            false,
                            null
                        );
                }
            }

            list.finishList();
            return list;
        }
    }

    public final void drawSelectedText(Graphics graphics) {
        synchronized (this.items) {
            String text = Resources.getString(128);
            int icon = 0;
            switch (((FileEntry) this.items.elementAt(this.selected)).type) {
                case 1:
                    icon = 52;
                    text = Resources.getString(128);
                    break;
                case 2:
                    text = Resources.getString(324);
                    icon = 53;
                    break;
                case 3:
                case 6:
                    icon = 58;
                    text = ((FileEntry) this.items.elementAt(this.selected)).content.getDisplayName();
                    break;
                case 4:
                    text = Resources.getString(135);
                    icon = 57;
                    break;
                case 5:
                    if (((FileEntry) this.items.elementAt(this.selected)).content != null) {
                        text = ((FileEntry) this.items.elementAt(this.selected)).content.title;
                        icon = 57;
                    } else {
                        text = Resources.getString(66);
                        icon = 57;
                    }
                    break;
                case 7:
                    text = Resources.getString(193);
                    icon = 56;
                    text = this.getPage(this.selected).getTitle();
                    break;
                case 8:
                    if (((FileEntry) this.items.elementAt(this.selected)).content != null) {
                        text = ((FileEntry) this.items.elementAt(this.selected)).content.title;
                    } else {
                        text = Resources.getString(66);
                    }

                    icon = 54;
            }

            text = Resources.fitText(text, Session.screenWidth - 12 - 9 - 4, graphics);
            int x = (Session.screenWidth - 4 - 12 - graphics.getFont().stringWidth(text) - 9) / 2;
            int y = Session.tabHeight + Session.headerHeight / 2 - Session.fontHeight / 2;
            graphics.drawString(text, x + 2 + 6 + 12, y, Graphics.LEFT | Graphics.TOP);
            Resources.drawIcon(graphics, icon, x + 2, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    private int drawTab(int xStart, int index, boolean isSelected, Graphics graphics) {
        int width = !isSelected ? this.tabWidth : this.selectedTabWidth;
        if (isSelected) {
            graphics.setColor(Resources.getColor(14));
        } else {
            graphics.setColor(Resources.getColor(15));
        }

        graphics.drawLine(xStart, 2, xStart, Session.tabHeight - 1);
        graphics.drawLine(1 + xStart, 1, xStart + (width - 1) - 2, 1);
        graphics.drawLine(
            xStart + (width - 1) - 1, 2, xStart + (width - 1) - 1, Session.tabHeight - 1
        );
        if (isSelected) {
            graphics.setColor(Resources.getColor(7));
        } else {
            graphics.setColor(Resources.getColor(10));
        }

        graphics.drawLine(1 + xStart, 2, xStart + (width - 1) - 2, 2);
        int line;
        if (!isSelected) {
            if (((FileEntry) this.items.elementAt(index)).hasUnread() && this.owner.blinkOn) {
                graphics.setColor(Resources.getColor(13));
                graphics.drawLine(1 + xStart, 2, xStart + (width - 1) - 2, 2);

                for (line = 0; line < Session.tabHeight - 3; line++) {
                    graphics.setColor(this.highlightGradient[line]);
                    graphics.drawLine(1 + xStart, line + 3, xStart + (width - 1) - 2, line + 3);
                }
            } else {
                for (line = 0; line < Session.tabHeight - 3; line++) {
                    graphics.setColor(this.normalGradient[line]);
                    graphics.drawLine(1 + xStart, line + 3, xStart + (width - 1) - 2, line + 3);
                }
            }
        } else {
            for (int selectedLine = 0; selectedLine < Session.tabHeight - 3; selectedLine++) {
                graphics.setColor(this.selectedGradient[selectedLine]);
                graphics.drawLine(1 + xStart, selectedLine + 3, xStart + (width - 1) - 2, selectedLine + 3);
            }
        }

        if (isSelected) {
            graphics.setColor(Resources.getColor(14));
            graphics.drawLine(0, Session.tabHeight - 1, xStart, Session.tabHeight - 1);
            graphics.drawLine(
                xStart + width - 1, Session.tabHeight - 1, Session.screenWidth, Session.tabHeight - 1
            );
        }

        String label = Resources.getString(128);
        int icon = 0;
        switch (((FileEntry) this.items.elementAt(index)).type) {
            case 1:
                label = Resources.getString(128);
                icon = 52;
                break;
            case 2:
                icon = 53;
                label = Resources.getString(324);
                break;
            case 3:
            case 6:
                label = ((FileEntry) this.items.elementAt(index)).content.getDisplayName();
                icon = 58;
                break;
            case 4:
                label = Resources.getString(135);
                icon = 57;
                break;
            case 5:
                if (((FileEntry) this.items.elementAt(index)).content != null) {
                    label = ((FileEntry) this.items.elementAt(index)).content.title;
                    icon = 57;
                } else {
                    label = Resources.getString(66);
                    icon = 57;
                }
                break;
            case 7:
                icon = 56;
                label = this.getPage(index).getTitle();
                break;
            case 8:
                if (((FileEntry) this.items.elementAt(index)).content != null) {
                    label = ((FileEntry) this.items.elementAt(index)).content.title;
                } else {
                    label = Resources.getString(66);
                }

                icon = 54;
        }

        Resources.drawIcon(graphics, icon, xStart + 1 + 3, 4, Graphics.LEFT | Graphics.TOP);
        if (isSelected) {
            graphics.setFont(Session.font);
            label = Resources.fitText(label, width - 12 - 1 - 9, graphics);
            graphics.setColor(Resources.getColor(17));
            graphics.drawString(
                label, xStart + 1 + 6 + 12, 3, Graphics.LEFT | Graphics.TOP
            );
        }

        return width;
    }

    public final void paint(Graphics graphics) {
        synchronized (this.items) {
            boolean highlighted = false;

            int line;
            for (line = 0; line < Session.tabHeight; line++) {
                graphics.setColor(this.backgroundGradient[line]);
                graphics.drawLine(0, line, Session.screenWidth, line);
            }

            int i;
            if (this.firstVisible > 0) {
                for (i = 0; i < this.firstVisible; i++) {
                    if (((FileEntry) this.items.elementAt(i)).hasUnread() && this.selected != i) {
                        if (this.owner.blinkOn) {
                            highlighted = true;
                            Resources.drawLeftArrow(graphics, true, 0, Session.tabHeight / 2 - 6);
                        }
                        break;
                    }
                }

                if (!highlighted) {
                    Resources.drawLeftArrow(graphics, false, 0, Session.tabHeight / 2 - 6);
                }
            }

            if (this.lastVisible < this.items.size() - 1) {
                highlighted = false;
                for (i = this.items.size() - 1; i > this.lastVisible; i--) {
                    if (((FileEntry) this.items.elementAt(i)).hasUnread() && this.selected != i) {
                        if (this.owner.blinkOn) {
                            Resources.drawRightArrow(graphics, true, Session.screenWidth - 12, Session.tabHeight / 2 - 6);
                            highlighted = true;
                        }
                        break;
                    }
                }

                if (!highlighted) {
                    Resources.drawRightArrow(graphics, false, Session.screenWidth - 12, Session.tabHeight / 2 - 6);
                }
            }

            i = 7 + (this.selected - this.firstVisible) * this.tabWidth;
            int x = 7;

            for (int tab = this.firstVisible; tab <= this.lastVisible; tab++) {
                if (tab != this.selected) {
                    x += this.drawTab(x, tab, false, graphics);
                } else {
                    x += this.selectedTabWidth;
                }
            }

            this.drawTab(i, this.selected, true, graphics);
        }
    }

    public final FileEntry getItem(int index) {
        return (FileEntry) this.items.elementAt(index);
    }

    public final void broadcastMessage(String text, int type, int msgId) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                switch (((FileEntry) this.items.elementAt(i)).type) {
                    case 3:
                        ((FileEntry) this.items.elementAt(i)).content.addMessage(3, null, text, null, (short) 6, -1, msgId, null);
                }
            }
        }
    }

    public final void markUnread(int index, boolean unread) {
        synchronized (this.items) {
            if (index != -1) {
                if (unread && index != this.selected) {
                    if (!((FileEntry) this.items.elementAt(index)).hasUnread()) {
                        ((FileEntry) this.items.elementAt(index)).setUnread(true);
                        this.owner.onUnreadAdded();
                    }
                } else if (((FileEntry) this.items.elementAt(index)).hasUnread()) {
                    ((FileEntry) this.items.elementAt(index)).setUnread(false);
                    this.owner.onUnreadCleared();
                }
            }
        }
    }

    public final void clear() {
        synchronized (this.items) {
            this.items.removeAllElements();
            this.limitWarned = false;
            this.firstVisible = -1;
            this.lastVisible = -1;
            this.selected = 0;
            this.addItem(1, null, null, true);
            this.addItem(8, null, null, false);
            if (Session.getSetting(17) == 1) {
                this.addItem(2, null, null, false);
            }
        }
    }

    public final int indexOfType(int type) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((FileEntry) this.items.elementAt(i)).type == type) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final int indexOfPage(PageManager page) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((FileEntry) this.items.elementAt(i)).type == 7
                    && ((FileEntry) this.items.elementAt(i)).page.equals(page)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final int indexOfLabel(String label) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((FileEntry) this.items.elementAt(i)).type == 3
                    && ((FileEntry) this.items.elementAt(i)).content.getDisplayName().equals(label)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final int indexOfTextOfType(String text, int type) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((FileEntry) this.items.elementAt(i)).type == type
                    && ((FileEntry) this.items.elementAt(i)).content.title.equals(text)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final int indexOfTypedText(int type, String text) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((FileEntry) this.items.elementAt(i)).type == type) {
                    if (((FileEntry) this.items.elementAt(i)).type == 3
                        || ((FileEntry) this.items.elementAt(i)).type == 6) {
                        if (((FileEntry) this.items.elementAt(i)).content.getDisplayName().equals(text)) {
                            return i;
                        }
                    } else if (((FileEntry) this.items.elementAt(i)).type == 4
                        && ((FileEntry) this.items.elementAt(i)).content.title.equals(text)) {
                        return i;
                    }
                }
            }

            return -1;
        }
    }

    public final void addOrUpdateMessage(int kind, int contactId, String text, int addressType, String address,
            String sender, int chatType, String roomName, String extra, short style, int sourceId, int messageId,
            String data) {
        synchronized (this.items) {
            int index = 0;
            FileEntry entry = null;

            while (true) {
                if (index >= this.items.size()) {
                    index = -1;
                    break;
                }
                entry = (FileEntry) this.items.elementAt(index);
                if (entry.type != 2 && entry.type != 1 && entry.type != 7 && entry.type != 8 && (chatType <= 1
                        ? entry.content.matches(addressType, address) && (addressType == 1 && entry.type == 3 || entry.type == 6)
                        : (entry.type == 4 || entry.type == 5) && entry.content.title.equals(roomName))) {
                    break;
                }
                index++;
            }

            boolean shouldAlert;
            if (index == -1) {
                boolean added;
                if (chatType <= 1) {
                    ProfileRecord record = null;
                    if (contactId != -1) {
                        record = this.store.getRecordAt(this.store.indexOfId(contactId));
                    }

                    if (record == null) {
                        ProfileRecord newRecord = new ProfileRecord(address, -1, -1, 0);
                        if (addressType != 1) {
                            if (addressType == 4) {
                                newRecord.setField(59, address);
                            } else if (addressType == 6) {
                                newRecord.setField(75, address);
                            } else if (addressType == 8) {
                                newRecord.setField(79, address);
                            } else if (addressType == 5) {
                                newRecord.setField(77, address);
                            } else if (addressType == 7) {
                                newRecord.setField(81, address);
                            }

                            added = this.addItem(
                                6, new FileEntry(newRecord, addressType, null, chatType, this.owner), null, false
                            );
                        } else {
                            newRecord.setField(57, address);
                            added = this.addItem(
                                3, new FileEntry(newRecord, addressType, null, chatType, this.owner), null, false
                            );
                        }
                    } else {
                        FileEntry chat = new FileEntry(record, addressType, null, chatType, this.owner);
                        if (addressType != 1) {
                            added = this.addItem(6, chat, null, false);
                        } else {
                            added = this.addItem(3, chat, null, false);
                        }
                    }
                } else {
                    FileEntry chat = new FileEntry(null, addressType, roomName, chatType, this.owner);
                    if (roomName.equals(sender)) {
                        kind = 3;
                        if (chatType == 2) {
                            sender = Resources.getString(135);
                        }
                    }

                    if (chatType == 2) {
                        added = this.addItem(4, chat, null, false);
                    } else {
                        added = this.addItem(5, chat, null, false);
                    }
                }

                if (!added) {
                    return;
                }

                index = this.items.size() - 1;
                FileEntry content = ((FileEntry) this.items.elementAt(index)).content;
                if (content.getDisplayName() == null) {
                    if (kind == 3 && content.getChatType() == 2) {
                        sender = Resources.getString(135);
                    }
                } else {
                    sender = content.getDisplayName();
                }

                shouldAlert = content.addMessage(kind, sender, text.trim(), extra, style, sourceId, messageId, data);
                if (chatType == 3) {
                    this.selectIndex(index);
                }
            } else if (chatType <= 1) {
                if (address.equals(sender)) {
                    sender = entry.content.getDisplayName();
                }

                shouldAlert = entry.content.addMessage(kind, sender, text.trim(), extra, style, sourceId, messageId, data);
            } else {
                if (roomName.equals(sender)) {
                    kind = 3;
                    if (chatType == 2) {
                        sender = Resources.getString(135);
                    }
                }

                shouldAlert = entry.content.addMessage(kind, sender, text.trim(), extra, style, sourceId, messageId, data);
            }

            if (this.selected == index) {
                this.markUnread(index, false);
            } else {
                this.markUnread(index, true);
            }

            if (Session.getSetting(2) == 1
                && shouldAlert
                && System.currentTimeMillis() - this.lastAlertTime > 2000L) {
                this.lastAlertTime = System.currentTimeMillis();
                AlertType.INFO.playSound(this.owner.display);
            }
        }
    }

    public final void showStatus(int contactId, int status) {
        synchronized (this.items) {
            FileEntry entry = null;

            int index = 0;
            while (true) {
                if (index >= this.items.size()) {
                    index = -1;
                    break;
                }
                if (((FileEntry) this.items.elementAt(index)).type == 3
                    || ((FileEntry) this.items.elementAt(index)).type == 6) {
                    entry = (FileEntry) this.items.elementAt(index);
                    if (entry.content.getContactId() == contactId) {
                        break;
                    }
                }
                index++;
            }

            if (index != -1) {
                FileEntry content = entry.content;
                String sender = Resources.getString(152);
                String message;
                switch (status) {
                    case 1:
                        message = Resources.format(Resources.getString(166), entry.content.getDisplayName());
                        break;
                    case 2:
                    default:
                        message = Resources.format(Resources.getString(165), entry.content.getDisplayName());
                        break;
                    case 3:
                        message = Resources.format(Resources.getString(164), entry.content.getDisplayName());
                        break;
                    case 4:
                        message = Resources.format(Resources.getString(163), entry.content.getDisplayName());
                }

                content.addMessage(3, sender, message, null, (short) 1, -1, -1, null);
                if (this.selected != index) {
                    this.markUnread(index, true);
                }

                if (Session.getSetting(2) == 1
                    && System.currentTimeMillis() - this.lastAlertTime > 2000L) {
                    this.lastAlertTime = System.currentTimeMillis();
                    AlertType.INFO.playSound(this.owner.display);
                }
            }
        }
    }

    public final void openChat(ProfileRecord record, int addressType, int chatType) {
        synchronized (this.items) {
            FileEntry entry = null;

            int index = 0;
            while (true) {
                if (index >= this.items.size()) {
                    index = -1;
                    break;
                }
                entry = (FileEntry) this.items.elementAt(index);
                if (entry.content != null && (addressType == 1 && entry.content.matches(1, record.summary)
                        || addressType == 4 && entry.content.matches(4, record.description)
                        || addressType == 6 && entry.content.matches(6, record.link)
                        || addressType == 5 && entry.content.matches(5, record.author)
                        || addressType == 8 && entry.content.matches(8, record.url)
                        || addressType == 7 && entry.content.matches(7, record.imageUrl))) {
                    break;
                }
                index++;
            }

            int type;
            if (index == -1) {
                if (addressType != 1) {
                    type = 6;
                } else {
                    type = 3;
                }

                // entries created here always use chat type 1
                this.addItem(type, new FileEntry(record, addressType, null, 1, this.owner), null, true);
            } else {
                entry.content.setAddressType(addressType);
                this.selectIndex(index);
                this.markUnread(index, false);
            }
        }
    }

    public final void renameItem(String title, String address, byte rawType) {
        synchronized (this.items) {
            int index = 0;
            byte addressType = Session.toAddressType(rawType);

            while (true) {
                if (index >= this.items.size()) {
                    index = -1;
                    break;
                }
                if (((FileEntry) this.items.elementAt(index)).content != null
                    && ((FileEntry) this.items.elementAt(index)).content.matches(addressType, address)) {
                    break;
                }
                index++;
            }

            if (index != -1) {
                FileEntry content = ((FileEntry) this.items.elementAt(index)).content;
                content.title = title;
                content.cache = null;
                content.setChatType(2);
                ((FileEntry) this.items.elementAt(index)).type = 4;
                this.refreshLayout();
            }
        }
    }

    public final boolean addItem(int type, FileEntry content, PageManager page, boolean select) {
        synchronized (this.items) {
            if (this.items.size() <= 25) {
                if (page == null) {
                    this.items.addElement(new FileEntry(type, content));
                } else {
                    this.items.addElement(new FileEntry(page));
                }

                if (select) {
                    this.lastVisible = this.items.size() - 1;
                    this.selected = this.lastVisible;
                    this.updateFirstVisible();
                } else {
                    this.updateLastVisible();
                }

                this.layoutSelected(this.measureSelectedText());
                if (select) {
                    this.applyIconIndex(this.selected);
                }

                return true;
            } else {
                if (!this.limitWarned) {
                    this.owner.showMessage(Resources.getString(338), 43, Resources.getString(120), Session.currentIcon, 2, -1);
                    this.limitWarned = true;
                }

                return false;
            }
        }
    }

    public final void navigate(int direction) {
        synchronized (this.items) {
            switch (direction) {
                case 1:
                    if (this.selected != 0) {
                        this.selected--;
                        if (this.selected < this.firstVisible) {
                            this.firstVisible = this.selected;
                            this.updateLastVisible();
                        }
                    } else {
                        this.selected = this.items.size() - 1;
                        this.lastVisible = this.selected;
                        this.updateFirstVisible();
                    }
                    break;
                case 2:
                    if (this.selected != this.items.size() - 1) {
                        this.selected++;
                        if (this.selected > this.lastVisible) {
                            this.lastVisible = this.selected;
                            this.updateFirstVisible();
                        }
                    } else {
                        this.selected = 0;
                        this.firstVisible = 0;
                        this.updateLastVisible();
                    }
            }

            this.applyIconIndex(this.selected);
            this.layoutSelected(this.measureSelectedText());
            this.markUnread(this.selected, false);
            if (this.getType(this.selected) != 7 && this.getType(this.selected) != 8
                && this.getType(this.selected) != 1
                && this.getType(this.selected) != 2) {
                this.notifyPending = false;
            } else {
                this.notifyPending = true;

                try {
                    synchronized (this) {
                        this.notify();
                    }
                } catch (Exception ignored) {
                }
            }

            this.owner.refresh(Integer.MAX_VALUE);
        }
    }

    public final void removeItem(int index) {
        synchronized (this.items) {
            if (index != -1) {
                this.items.removeElementAt(index);
                this.limitWarned = false;
                if (index <= this.selected) {
                    this.selected--;
                }

                if (this.firstVisible > 0) {
                    this.firstVisible--;
                }

                this.updateLastVisible();
                this.applyIconIndex(this.selected);
                this.layoutSelected(this.measureSelectedText());
            }
        }
    }

    public final void rejoinRooms() {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((FileEntry) this.items.elementAt(i)).type == 5) {
                    this.owner.rejoinRoom(((FileEntry) this.items.elementAt(i)).content.title, true);
                }
            }
        }
    }

    public final boolean loadNextPrefetch() {
        synchronized (this.items) {
            boolean pending = false;
            if (this.getType(this.selected) == 7) {
                pending = this.getItem(this.selected).page.loadNextPrefetch();
            }

            if (!pending) {
                for (int i = 0; i < this.items.size(); i++) {
                    if (((FileEntry) this.items.elementAt(i)).type == 7
                        && ((FileEntry) this.items.elementAt(i)).page.loadNextPrefetch()) {
                        return true;
                    }
                }
            }

            return pending;
        }
    }

    public final void selectIndex(int index) {
        synchronized (this.items) {
            int previous = this.selected;
            this.selected = index;
            if (this.selected > this.lastVisible || this.selected < this.firstVisible) {
                this.lastVisible = this.selected;
            }

            this.layoutSelected(this.measureSelectedText());
            this.updateFirstVisible();
            this.updateLastVisible();
            this.applyIconIndex(this.selected);
            this.markUnread(this.selected, false);
            if (this.getType(this.selected) != 7 && this.getType(this.selected) != 8
                && this.getType(this.selected) != 1
                && this.getType(this.selected) != 2) {
                this.notifyPending = false;
            } else if (previous != index) {
                this.notifyPending = true;

                try {
                    synchronized (this) {
                        this.notify();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}

/*
 * Exercises chat tabs on one shared session: opening chats from contacts, messages from unknown
 * senders, status lines, renames, rooms, broadcasts, the chats list, the tab limit and blinking.
 * Two contacts, ids 7 and 8, are delivered once; before each test every tab past the first two is
 * removed and tab 0 is selected. message sends a chat packet from an address, and chat finds that
 * conversation's tab by its text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavovia.Roshan.Phone;
import com.quavovia.Roshan.Resources;
import com.quavovia.Roshan.Session;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {
    static Session session;
    static EntryMenu tabs;

    @BeforeClass
    public static void start() throws Exception {
        session = Phone.start("Setting-2: 1");
        tabs = session.tabs;
        // Field 54 carries the id; the later lookup of id 8 relies on it.
        Phone.deliver(session, 303, 54, "7", 4, "Bob", 57, "bob@x");
        Phone.deliver(session, 303, 54, "8", 4, "Eve", 57, "eve@x");
    }

    @Before
    public void onlyTheFirstTabs() {
        while (tabs.items.size() > 2) {
            // Clears the unread mark before removing the tab, so no mark carries into the next
            // test.
            tabs.markUnread(2, false);
            tabs.removeItem(2);
        }
        tabs.selectIndex(0);
    }

    static void message(String address, String text) {
        Phone.deliver(session, 301, 1, address, 2, text, 3, 0, 4, address, 5, -1, 6, 1, 8, 1);
    }

    /**
     * Looks up a tab of type 3 by its text and returns its conversation.
     */
    static FileEntry chat(String name) {
        return tabs.getContent(tabs.indexOfTypedText(3, name));
    }

    @Test
    public void contactOpensItsChat() throws Exception {
        // FIRE on the contacts tab opens the selected contact's chat as a third tab and selects
        // it.
        session.dispatchKey(Phone.FIRE);
        assertEquals(3, tabs.items.size());
        assertEquals(2, tabs.selected);
        assertEquals("Bob", tabs.getContent(2).getDisplayName());

        tabs.selectIndex(0);
        // Opening the same contact again adds no tab but selects the existing one.
        session.dispatchKey(Phone.FIRE);
        assertEquals(3, tabs.items.size());
        assertEquals(2, tabs.selected);
    }

    @Test
    public void strangerMessagesShareAnUnreadBlinkingTab() throws Exception {
        long alerted = ((Long) Phone.field(tabs, "lastAlertTime")).longValue();
        // Waits over two seconds so the alert time after the messages can move past the recorded
        // one.
        Thread.sleep(2100);
        message("zed@x", "hi");
        message("zed@x", "again");
        assertEquals(3, tabs.items.size());
        // Both messages from one address share a tab; each line is "sender: text", as addMessage
        // builds it.
        assertEquals(2, chat("zed@x").messages.size());
        assertEquals("zed@x: hi", chat("zed@x").messages.elementAt(0));
        assertTrue(tabs.getItem(2).hasUnread());
        assertTrue(((Long) Phone.field(tabs, "lastAlertTime")).longValue() > alerted);
        Phone.waitFor(() -> session.blinkOn);

        // Direction 2 steps one tab on, so two steps from tab 0 reach tab 2 and read it.
        tabs.navigate(2);
        tabs.navigate(2);
        assertFalse(tabs.getItem(2).hasUnread());
        Phone.waitFor(() -> !session.blinkOn);
    }

    @Test
    public void statusLinesNameTheContact() throws Exception {
        tabs.openChat(session.store.getRecordAt(session.store.indexOfId(8)), 1, 1);
        // Packets 302 carry contact id 8 and a status value; each adds a line made of string 152
        // and a formatted string naming the contact.
        Phone.deliver(session, 302, 1, 8, 2, 1);
        Phone.deliver(session, 302, 1, 8, 2, 4);
        assertEquals(Resources.getString(152) + ": " + Resources.format(Resources.getString(166), "Eve"), chat("Eve").messages.elementAt(0));
        assertEquals(Resources.getString(152) + ": " + Resources.format(Resources.getString(163), "Eve"), chat("Eve").messages.elementAt(1));
    }

    @Test
    public void renameMakesAGroupChat() throws Exception {
        message("kim@x", "hi");
        // Packet 304 turns the sender's tab into type 4 with the new title and chat type 2.
        Phone.deliver(session, 304, 1, "kim@x", 2, "Team", 3, 0);
        assertEquals(4, tabs.getType(2));
        assertEquals("Team", tabs.getContent(2).title);
        assertEquals(2, tabs.getContent(2).getChatType());
    }

    @Test
    public void roomsTakeStateLinesAndBroadcastsReachChats() throws Exception {
        message("lee@x", "hi");
        // Field 8 set to 2 opens a room tab of type 5 and selects it.
        Phone.deliver(session, 301, 1, "lobby", 2, "welcome", 3, 0, 4, "ann", 5, -1, 6, 3, 7, "lobby", 8, 2);
        int room = tabs.indexOfTextOfType("lobby", 5);
        assertEquals(room, tabs.selected);
        assertEquals("ann: welcome", tabs.getContent(room).messages.elementAt(0));
        // Packet 305 adds the text to the room with no sender before it.
        Phone.deliver(session, 305, 1, "lobby", 2, 3, 3, "delivered", 4, 2);
        assertEquals("delivered", tabs.getContent(room).messages.elementAt(1));
        Phone.deliver(session, 306, 1, "maintenance", 2, 3);
        assertEquals("maintenance", chat("lee@x").messages.lastElement());
        // The broadcast reached the chat tab but not the room, which still holds two lines.
        assertEquals(2, tabs.getContent(room).messages.size());
    }

    @Test
    public void chatsListClosesAndLimitsTabs() throws Exception {
        message("amy@x", "hi");
        message("ben@x", "hi");
        Phone.command(session, "chatsCommand");
        FileEntry chats = (FileEntry) Phone.field(session, "chats");
        // A row's label is the text, a space and its mark, as addEntry builds it.
        assertEquals("amy@x *", chats.list.getString(0));
        Phone.waitFor(() -> session.display.getCurrent() == chats.list);
        // Selecting row 1 and firing SELECT_COMMAND switches to that chat's tab and marks it read.
        chats.list.setSelectedIndex(1, true);
        session.commandAction(List.SELECT_COMMAND, chats.list);
        Phone.waitFor(() -> session.display.getCurrent() == session);
        assertEquals(3, tabs.selected);
        assertFalse(tabs.getItem(3).hasUnread());

        // Closing the selected tab leaves three and moves the selection back to tab 2.
        Phone.command(session, "closeCommand");
        assertEquals(3, tabs.items.size());
        assertEquals(2, tabs.selected);

        for (int i = tabs.items.size(); i < 26; i++) {
            message("x" + i + "@x", "hi");
        }
        assertEquals(26, tabs.items.size());
        // At 26 tabs a new sender gets no tab; an alert with string 338 shows instead.
        message("one-more@x", "hi");
        assertEquals(26, tabs.items.size());
        Phone.waitFor(() -> session.display.getCurrent() instanceof Alert
                && ((Alert) session.display.getCurrent()).getString().equals(Resources.getString(338)));
        session.display.setCurrent(session);
        Phone.waitFor(() -> session.display.getCurrent() == session);
        // Calling addItem directly is refused too; the wait below checks no alert appears from it.
        assertFalse(tabs.addItem(3, null, null, false));
        Thread.sleep(500);
        assertTrue(session.display.getCurrent() == session);
    }

    @Test
    public void navigateWrapsAtTheEnds() {
        // Direction 1 from tab 0 lands on tab 1, the last of two; direction 2 from there wraps to
        // 0.
        tabs.navigate(1);
        assertEquals(1, tabs.selected);
        tabs.navigate(2);
        assertEquals(0, tabs.selected);
        tabs.navigate(2);
        tabs.navigate(2);
        assertEquals(0, tabs.selected);
    }

    @Test
    public void blinksUntilEveryUnreadTabIsRead() throws Exception {
        message("one@x", "hi");
        message("two@x", "hi");
        // Reading one of two unread tabs keeps the blinking on.
        tabs.selectIndex(2);
        Phone.waitFor(() -> session.blinkOn);
        tabs.selectIndex(3);
        Phone.waitFor(() -> !session.blinkOn);
        // A second later blinking is still off once every tab is read.
        Thread.sleep(1000);
        assertFalse(session.blinkOn);
    }

    @Test
    public void recordFieldsParseAndSerialize() throws Exception {
        ProfileRecord record = new ProfileRecord();
        record.setField(54, "12");
        // The value 300 sets statusCode to 44, as asserted below; key 999 is ignored without
        // error.
        record.setField(78, "300");
        record.setField(4, "Bob");
        record.setField(999, "ignored");
        assertEquals(12, record.contactId);
        assertEquals(44, record.statusCode);
        try {
            // Key 53 needs a number, so "x" throws NumberFormatException.
            record.setField(53, "x");
            fail();
        }
        catch (NumberFormatException expected) {}

        // The serialized stream starts with the int -1, then the id 12, the title, then a fourth
        // string.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ProfileRecord.serialize(record)));
        assertEquals(-1, in.readInt());
        assertEquals(12, in.readInt());
        assertEquals("Bob", in.readUTF());
        assertEquals("\u00A4", in.readUTF());
    }
}

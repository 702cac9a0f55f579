package unnamed;

import com.quavovia.Roshan.Session;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * One entry in each role its callers give it: a packet entry (short key and bytes), a tab item
 * (type with its conversation or page), a conversation (record, address type, room, chat type and
 * messages), a list (title and rows), a file-browser entry or list row (type, path, label) and a
 * cached image (image and expiry).
 */
public final class FileEntry
{
    private short key;
    private byte[] data;

    public int type;
    public FileEntry content;
    public PageManager page;
    private boolean unread;

    private ProfileRecord record;
    private int addressType;
    private int chatType;
    private Session owner;
    public String title;
    public Vector messages;
    // The conversation's lines wrapped for the screen; null until the view builds them again.
    public Vector cache;

    public Vector entries;
    public List list;
    public int index;
    public String path;
    public String label;

    public Image image;
    public long expiry;

    /**
     * Packet entry: data is kept as passed, not copied.
     */
    public FileEntry(short key, byte[] data)
    {
        this.key = key;
        this.data = data;
    }

    public FileEntry(short key, int value)
    {
        // Four bytes, big-endian: -1 becomes ff ff ff ff, and getInteger reads it back as -1.
        this(key, new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
    }

    public FileEntry(short key, String value)
    {
        this(key, toBytes(value));
    }

    public FileEntry(int type, FileEntry content)
    {
        this.type = type;
        this.content = content;
    }

    public FileEntry(PageManager page)
    {
        type = 7;
        this.page = page;
    }

    public FileEntry(ProfileRecord record, int addressType, String roomName, int chatType, Session owner)
    {
        this.record = record;
        this.addressType = addressType;
        title = roomName;
        this.chatType = chatType;
        this.owner = owner;
        messages = new Vector();
    }

    public FileEntry(int type, String title, boolean multiple)
    {
        this.type = type;
        this.title = title;
        entries = new Vector();
    }

    public FileEntry(int type, int index, String path, String label)
    {
        this.type = type;
        this.index = index;
        this.path = path;
        this.label = label;
    }

    public FileEntry(Image image, long expiry)
    {
        this.image = image;
        this.expiry = expiry;
    }

    /**
     * UTF-8 when the platform has it, else the platform's default encoding; getString decodes the
     * same way.
     */
    private static byte[] toBytes(String value)
    {
        try
        {
            return value.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            return value.getBytes();
        }
    }

    public final short getKey()
    {
        return key;
    }

    /**
     * Only for packet entries; every other constructor leaves data null.
     */
    public final int size()
    {
        return data.length;
    }

    public final byte[] getBytes()
    {
        return data;
    }

    public final String getString()
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch (Exception e)
        {
            return new String(data);
        }
    }

    // Numbers are big-endian in as many bytes as the entry holds.
    private long longValue()
    {
        // More than eight bytes shift the first ones out. For example, bytes 01 02 give 258, and
        // ff ff ff ff gives 4294967295, which the int cast in getInteger turns into -1.
        long value = 0;

        for (int i = 0; i < data.length; i++)
        {
            value = (value << 8) | (data[i] & 0xff);
        }

        return value;
    }

    public final Integer getInteger()
    {
        return new Integer((int)longValue());
    }

    public final Short getShortValue()
    {
        return new Short((short)longValue());
    }

    public final Long getLong()
    {
        return new Long(longValue());
    }

    public final Byte getByteValue()
    {
        return new Byte((byte)longValue());
    }

    public final boolean hasUnread()
    {
        return unread;
    }

    public final void setUnread(boolean unread)
    {
        this.unread = unread;
    }

    /**
     * Adds one line, "sender: text" or the text alone; true when it is worth an alert, that is when
     * it is not a status line (kind 3).
     */
    public final boolean addMessage(int kind, String sender, String text, String extra, short style, int sourceId,
            int messageId, String data)
    {
        messages.addElement(sender == null ? text : sender + ": " + text);
        // Dropped so that the view wraps the lines again, including the new one.
        cache = null;
        // owner is set only by the conversation constructor, so call this only on conversations.
        owner.refresh();

        // The line is stored and refreshed either way; kind only decides the alert.
        return kind != 3;
    }

    public final String getDisplayName()
    {
        return record == null ? null : record.title;
    }

    public final int getContactId()
    {
        return record == null ? -1 : record.contactId;
    }

    public final int getChatType()
    {
        return chatType;
    }

    public final void setChatType(int chatType)
    {
        this.chatType = chatType;
    }

    public final void setAddressType(int addressType)
    {
        this.addressType = addressType;
    }

    /**
     * True when the record's address of that type is the given one: type 1 is the summary, 4 the
     * description, 5 the author, 6 the link, 7 the image URL and 8 the URL.
     */
    public final boolean matches(int addressType, String address)
    {
        // Address types 2 and 3, any other type, and a missing record all leave own null, so they
        // never match.
        String own = null;

        if (record != null)
        {
            switch (addressType)
            {
                case 1:
                    own = record.summary;
                    break;

                case 4:
                    own = record.description;
                    break;

                case 5:
                    own = record.author;
                    break;

                case 6:
                    own = record.link;
                    break;

                case 7:
                    own = record.imageUrl;
                    break;

                case 8:
                    own = record.url;
                    break;
            }
        }

        return own != null && own.equals(address);
    }

    public final void addEntry(int type, String text, byte style, String mark, int index, boolean selected,
            String extra)
    {
        // Rows keep a null path. The mark follows the text after a space: "amy@x" with "*" gives
        // "amy@x *".
        entries.addElement(new FileEntry(type, index, null, mark == null ? text : text + " " + mark));
    }

    public final void finishList()
    {
        // A new List is built on each call from every row added so far.
        list = new List(title, List.IMPLICIT);

        for (int i = 0; i < entries.size(); i++)
        {
            list.append(((FileEntry)entries.elementAt(i)).label, null);
        }
    }
}

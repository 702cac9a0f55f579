/*
 * Holds one record of string fields and small byte codes, filled one field at a time from tagged
 * string values and written out in a fixed binary layout. setField maps numeric tags to fields and
 * parses the numeric ones; tags it does not list are ignored. serialize writes two ints and then
 * ten strings, putting a marker string in place of any null so every slot holds a UTF string.
 * rank, startIndex and contactId start at -1 to mean unset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProfileRecord
{
    public int depth;
    public int rank = -1;
    public int flags;
    public boolean enabled;
    public byte priorityCode;
    public byte levelCode;
    public byte colorCode;
    public byte modeCode;
    public byte sizeCode;
    public byte statusCode;
    public byte typeCode;
    public byte mediaCode;
    public String name;
    public String description;
    public String summary;
    public String link;
    public String author;
    public String url;
    public String footer;
    public String body;
    public String title;
    public String label;
    public String imageUrl;
    public String note;
    public String extra;
    public int sequence;
    public int startIndex = -1;
    public int contactId = -1;

    /**
     * Changes depth by exactly one: down for any nonzero direction, up for zero. steps does not
     * affect the result.
     */
    public final void adjustDepth(int direction, int steps)
    {
        if (direction != 0)
        {
            depth--;
        }
        else
        {
            depth++;
        }
    }

    /**
     * A non-numeric value for a numeric tag throws NumberFormatException and leaves the field as
     * it was. The byte casts keep only the low eight bits, so "300" becomes 44.
     */
    public final void setField(int tag, String value)
    {
        switch (tag)
        {
            case 1:
                name = value;
                break;

            case 2:
                body = value;
                break;

            case 4:
                title = value;
                break;

            case 53:
                startIndex = Integer.parseInt(value);
                break;

            case 54:
                contactId = Integer.parseInt(value);
                break;

            case 55:
                label = value;
                break;

            case 57:
                summary = value;
                break;

            case 58:
                typeCode = (byte)Integer.parseInt(value);
                break;

            case 59:
                description = value;
                break;

            case 60:
                levelCode = (byte)Integer.parseInt(value);
                break;

            case 69:
                colorCode = (byte)Integer.parseInt(value);
                break;

            case 70:
                mediaCode = (byte)Integer.parseInt(value);
                break;

            case 75:
                link = value;
                break;

            case 76:
                priorityCode = (byte)Integer.parseInt(value);
                break;

            case 77:
                author = value;
                break;

            case 78:
                statusCode = (byte)Integer.parseInt(value);
                break;

            case 79:
                url = value;
                break;

            case 80:
                modeCode = (byte)Integer.parseInt(value);
                break;

            case 81:
                imageUrl = value;
                break;

            case 82:
                sizeCode = (byte)Integer.parseInt(value);
                break;

            case 91:
                footer = value;
                break;

            case 92:
                sequence = Integer.parseInt(value);
                break;
        }
    }

    /**
     * The layout is startIndex, contactId, title, name, summary, description, link, author, url,
     * footer, body, imageUrl, and any reader must follow this order. A string whose encoded form
     * exceeds 65535 bytes makes writeUTF throw, which is caught and turned into a null result.
     * Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
     * bytes after the closes.
     */
    public static final byte[] serialize(ProfileRecord contact) throws IOException
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;

        try
        {
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeInt(contact.startIndex);
            out.writeInt(contact.contactId);
            // Null and a field that really holds the marker string are written the same way, so a
            // reader can't tell them apart.
            out.writeUTF(contact.title == null ? "\u00A4" : contact.title);
            out.writeUTF(contact.name != null ? contact.name : "\u00A4");
            out.writeUTF(contact.summary == null ? "\u00A4" : contact.summary);
            out.writeUTF(contact.description != null ? contact.description : "\u00A4");
            out.writeUTF(contact.link == null ? "\u00A4" : contact.link);
            out.writeUTF(contact.author != null ? contact.author : "\u00A4");
            out.writeUTF(contact.url == null ? "\u00A4" : contact.url);
            out.writeUTF(contact.footer == null ? "\u00A4" : contact.footer);
            out.writeUTF(contact.body != null ? contact.body : "\u00A4");
            out.writeUTF(contact.imageUrl != null ? contact.imageUrl : "\u00A4");
            out.flush();
        }
        catch (Exception e)
        {
            if (baos != null)
            {
                baos.close();
            }

            if (out != null)
            {
                out.close();
            }

            return null;
        }
        finally
        {
            if (baos != null)
            {
                baos.close();
            }

            if (out != null)
            {
                out.close();
            }
        }

        if (baos != null)
        {
            baos.close();
        }

        if (out != null)
        {
            out.close();
        }

        return baos.toByteArray();
    }

    /**
     * Only these six fields count; name, title, body, footer and label are ignored.
     */
    public final boolean hasAnyContact()
    {
        boolean contact = true;

        if ((summary == null) && (description == null) && (link == null) &&
                (author == null) && (url == null) && (imageUrl == null))
        {
            contact = false;
        }

        return contact;
    }

    public ProfileRecord() {}

    /**
     * Only label and startIndex are set; isLabel and color leave the record unchanged.
     */
    public ProfileRecord(String text, int start, boolean isLabel, int color)
    {
        label = text;
        startIndex = start;
    }

    /**
     * Marks the record with flags 1 and keeps color as a byte, so only its low eight bits survive.
     * tag is not stored.
     */
    public ProfileRecord(String text, int color, int id, int tag)
    {
        flags = 1;
        title = text;
        contactId = id;
        colorCode = (byte)color;
    }
}

/*
 * Holds a set of byte entries, each under a short key, and converts it to and from a binary frame.
 * The frame is one marker byte of value 2, a short packet id, a short sequence, an int count of
 * entry bytes, and then each entry as a short key, an int length and its data. parse reads frames
 * back to back from one array, using readFrom on a fresh packet for each. The typed getters look
 * up an entry by key and leave the conversion to FileEntry, so a missing key gives null. Entries
 * sit in a Hashtable, so the order they are written in follows its enumeration, not insertion
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataPacket
{
    public PageManager pageManager;
    /**
     * Keyed by a boxed Short of each entry's key, so it holds at most one entry per key and a
     * later putEntry with the same key replaces the earlier one.
     */
    private Hashtable entries = new Hashtable();
    public short packetId;
    private short sequence;

    /**
     * Returns null when no entry has this key; otherwise the entry itself turns its bytes into the
     * value. The other typed getters below follow the same pattern.
     */
    public final Integer getInteger(short key)
    {
        FileEntry entry = getEntry(key);

        if (entry != null)
        {
            return entry.getInteger();
        }
        return null;
    }

    public final Short getShortValue(short key)
    {
        FileEntry entry = getEntry(key);

        if (entry != null)
        {
            return entry.getShortValue();
        }
        return null;
    }

    public final byte[] getBytes(short key)
    {
        FileEntry entry = getEntry(key);

        if (entry != null)
        {
            return entry.getBytes();
        }
        return null;
    }

    public final Long getLong(short key)
    {
        FileEntry entry = getEntry(key);

        if (entry != null)
        {
            return entry.getLong();
        }
        return null;
    }

    public final String getString(short key)
    {
        FileEntry entry = getEntry(key);

        if (entry != null)
        {
            return entry.getString();
        }
        return null;
    }

    public final Byte getByteValue(short key)
    {
        FileEntry entry = getEntry(key);

        if (entry != null)
        {
            return entry.getByteValue();
        }
        return null;
    }

    /**
     * Loops until the stream is empty, so every byte must belong to a complete frame; a truncated
     * frame ends in an IOException from DataInputStream. An empty array gives null, not an empty
     * array.
     */
    public static DataPacket[] parse(byte[] data) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        Vector packets = new Vector();
        DataPacket packet;

        while (bais.available() > 0)
        {
            packet = new DataPacket();
            packet.readFrom(bais);
            packets.addElement(packet);
        }

        int size = packets.size();

        if (size != 0)
        {
            DataPacket[] pkts = new DataPacket[size];
            packets.copyInto(pkts);

            return pkts;
        }
        return null;
    }

    public final byte[] toBytes() throws IOException
    {
        // Nine header bytes: one marker, two for the id, two for the sequence and four for the
        // length.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(computeSize() + 9);
        DataOutputStream out = new DataOutputStream(baos);

        // HEADER
        out.write(2);
        out.writeShort(packetId);   // PACKET ID
        out.writeShort(sequence);
        // The length counts only entry bytes, not the header; one entry with 10 data bytes gives
        // 10 + 6 = 16.
        out.writeInt(computeSize());

        // FILE ENTRIES
        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            FileEntry entry = (FileEntry)e.nextElement();
            out.writeShort(entry.getKey());
            // The reader consumes exactly this many bytes as data, so this value must equal the
            // length of the array written next, or the frames that follow are misread.
            out.writeInt(entry.size());
            byte[] data = entry.getBytes();
            out.write(data, 0, data.length);
        }

        return baos.toByteArray();
    }

    private int computeSize()
    {
        int size = 0;

        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            // Six bytes of per-entry header: a two-byte key and a four-byte length.
            size += ((FileEntry)e.nextElement()).size() + 6;
        }

        return size;
    }

    public final void readFrom(InputStream is) throws IOException
    {
        DataInputStream dis = new DataInputStream(is);
        byte id = dis.readByte();

        if (id != 2)
        {
            throw new IOException("Invalid packet id:2");
        }
        packetId = dis.readShort();
        sequence = dis.readShort();

        // A fresh table, so reading into a packet discards its earlier entries instead of merging
        // with them.
        entries = new Hashtable();
        int size = dis.readInt();

        // size counts down the payload still unread. With a header of 16 and one entry of 10
        // bytes, 10 is not above 16 - 6, so size drops to 0 and the loop ends. A header of 0 or
        // less skips the loop.
        while (size > 0)
        {
            short key = dis.readShort();
            int dataSize = dis.readInt();

            // Rejects a length that would run past the declared payload, so one frame can't
            // swallow bytes of the next and a corrupt length can't force a huge read.
            if ((dataSize < 0) || (dataSize > size - 6))
            {
                throw new IOException("Invalid entry size");
            }
            size -= dataSize + 6;
            byte[] entryData = readEntryData(dis, dataSize);
            putEntry(new FileEntry(key, entryData));
        }
    }

    private static byte[] readEntryData(DataInputStream dis, int length) throws IOException
    {
        // Reads in chunks of at most 4096 bytes, because read may return fewer bytes than asked
        // and the loop keeps going until length is reached. A -1 from the stream before then
        // raises EOFException. A length of 0 gives an empty array without reading.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;

        while (remaining > 0)
        {
            int read = dis.read(chunk, 0, Math.min(remaining, chunk.length));

            if (read < 0)
            {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }

        return buffer.toByteArray();
    }

    public DataPacket(short id)
    {
        packetId = id;
    }

    public DataPacket() {}

    public final int size()
    {
        return entries.size();
    }

    public final short getPacketId()
    {
        return packetId;
    }

    public final short getSequence()
    {
        return sequence;
    }

    public final FileEntry getEntry(short key)
    {
        // Boxes the key the same way putEntry does, so the Hashtable's equality lookup finds
        // entries stored there.
        return (FileEntry)entries.get(new Short(key));
    }

    public final void putEntry(FileEntry entry)
    {
        entries.put(new Short(entry.getKey()), entry);
    }

    public final void setSequence(short seq)
    {
        sequence = seq;
    }
}

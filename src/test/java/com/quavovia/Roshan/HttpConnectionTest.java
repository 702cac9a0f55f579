/*
 * Runs the MIDlet over HTTP (connection mode 1) against the test server, signing in once for the
 * whole class so every test shares one session. Tests drive the server through Phone.type, check
 * packet serialization with round trips and corrupted bytes, and check how Resources.buildUrl
 * resolves addresses.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataPacket;
import unnamed.FileEntry;

public class HttpConnectionTest {
    static Session session;

    @BeforeClass
    public static void signIn() throws Exception {
        session = Phone.start("Connection-Mode: 1");
        Phone.waitFor(() -> ConnectionManager.signedIn);
    }

    @Test
    public void signsInAndPolls() throws Exception {
        assertEquals("en", Session.locale.getString((short) 6));
        Phone.type("contact 54=7 4=Bob 57=bob@x");
        // The contact line typed to the server arrives asynchronously, so the test waits for the
        // first store record before reading its title.
        Phone.waitFor(() -> session.store.getRecordAt(0) != null);
        assertEquals("Bob", session.store.getRecordAt(0).title);
    }

    @Test
    public void fetchesAPacketFile() throws Exception {
        Phone.type("packet p.bin msg carol@y from a file");
        Phone.type("fetch p.bin");
        Phone.waitFor(() -> session.tabs.indexOfTypedText(3, "carol@y") != -1);

        DataPacket request = new DataPacket((short) 1001);
        request.putEntry(new FileEntry((short) 1, "p.bin"));
        // The reply must carry the request's sequence 77 back, as asserted below.
        request.setSequence((short) 77);
        // Calls dispatch directly on a new ConnectionThread, outside the running connection, to
        // see the reply packets themselves.
        DataPacket[] fetched = new ConnectionThread(session.manager).dispatch(request);
        assertEquals(301, fetched[0].packetId);
        assertEquals(77, fetched[0].getSequence());
    }

    @Test
    public void packetsRoundTripAndRefuseBadInput() throws Exception {
        DataPacket packet = new DataPacket((short) 301);
        packet.setSequence((short) 5);
        packet.putEntry(new FileEntry((short) 1, "bob@x"));
        // The int constructor writes four big-endian bytes, 0xff four times; reading them back
        // builds 0xffffffff, which the int cast turns into -1.
        packet.putEntry(new FileEntry((short) 5, -1));
        byte[] bytes = packet.toBytes();
        DataPacket[] read = DataPacket.parse(bytes);
        assertEquals(301, read[0].packetId);
        assertEquals(5, read[0].getSequence());
        assertEquals("bob@x", read[0].getString((short) 1));
        assertEquals(-1, read[0].getInteger((short) 5).intValue());
        assertNull(DataPacket.parse(new byte[0]));

        // Each corrupted copy changes one byte or drops the last; parse must throw IOException for
        // every one, and fail() runs only if it returns.
        byte[] badMarker = bytes.clone();
        badMarker[0] = 3;
        byte[] negative = bytes.clone();
        negative[11] = (byte) 0xff;
        byte[] overlong = bytes.clone();
        overlong[14] = 0x7f;
        byte[] truncated = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, truncated, 0, truncated.length);
        for (byte[] bad : new byte[][] {badMarker, negative, overlong, truncated}) {
            try {
                DataPacket.parse(bad);
                fail();
            }
            catch (IOException expected) {}
        }
    }

    @Test
    public void buildUrlPutsAddressesOnTheServer() {
        // A bare name and a leading-slash path both resolve against the server root on port 18080,
        // not under the /s/ folder of Server-URL; a full address passes unchanged.
        assertEquals("http://localhost:18080/p.bin", Resources.buildUrl("p.bin"));
        assertEquals("http://localhost:18080/a/p.bin", Resources.buildUrl("/a/p.bin"));
        assertEquals("https://example.org/x", Resources.buildUrl("https://example.org/x"));
    }
}

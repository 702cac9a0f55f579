/*
 * Runs a worker thread that signs in, then loops forever, taking one queued packet at a time,
 * handing it to the connection's dispatch and passing any replies to deliver. send numbers each
 * request, records it as pending with a 30 second deadline and queues it. deliver then looks up
 * each incoming packet's request by sequence through answered, so the page and image handlers can
 * read the site, path, URL and page manager from the request. The static fields carry the server
 * settings and sign-in state that other classes read.
 */
package com.quavovia.Roshan;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.DataPacket;
import unnamed.FileEntry;
import unnamed.PageManager;
import unnamed.ProfileRecord;

/**
 * Signs in and carries the packets. One worker sends the queued packets through
 * ConnectionThread.dispatch and, over HTTP (state 1), polls with dispatch(null) while signed in; over
 * the socket (state 2) ConnectionThread.run reads what comes in. Each packet that arrives goes to its
 * handler in deliver; a reply carries its request's sequence.
 *
 * Sent: 200 sign-in (1 user), 204 page and 206 reload (1 site, 2 path, 3 type, 4 data), 922 image
 * (2 URL), 310 join (1 room, 2 rejoin). Received: 0 error (2 text), 201 signed in (1 session id,
 * 6 language), 205 and 207 page (3 text, 4 lifetime ms), 923 image (1 status, 2 bytes, 3 lifetime ms),
 * 1001 and 1003 a packet file to fetch (1 URL), 301 message (1 address, 2 text, 3 address code,
 * 4 sender, 5 contact id, 6 chat type, 7 room, 8 message id), 302 status (1 contact id, 2 status),
 * 303 contact (each key a ProfileRecord tag), 304 rename (1 address, 2 title, 3 address code),
 * 305 room state (1 room, 2 state, 3 text, 4 message id), 306 broadcast (1 text, 2 message id).
 */
public final class ConnectionManager extends Thread {
    /**
     * Set by the 201 reply and cleared by reconnect and disconnect; in state 1 the worker polls
     * only while it is true.
     */
    public static boolean signedIn;
    /**
     * The session id from the 201 reply; it is null until then, so earlier error reports begin
     * with "null".
     */
    public static String logPrefix;
    public static String host;
    public static String port;
    /**
     * Resources.buildUrl takes the scheme and host of relative addresses from this value.
     */
    public static String baseUrl;
    /**
     * The most recently constructed manager; the static sendRequest goes through it, so a manager
     * must be created first.
     */
    private static ConnectionManager instance;
    public boolean reconnecting;
    private Session session;
    private ConnectionThread connection;
    /**
     * Outgoing packets, plus the 1001 and 1003 packets that deliver puts back; guarded by its own
     * monitor, on which the worker waits.
     */
    private Vector queue = new Vector();
    /**
     * Requests awaiting a reply, keyed by their sequence as a Short; deadlines uses the same keys,
     * and both are touched only inside the manager's synchronized methods.
     */
    private Hashtable pending = new Hashtable();
    private Hashtable deadlines = new Hashtable();
    /**
     * Incremented before use, so the first packet is numbered 1; past 32767 it wraps to -32768.
     */
    private short sequence;

    public ConnectionManager(Session session) {
        instance = this;
        this.session = session;
        baseUrl = Session.property("Server-URL");
        host = Session.property("Server-Host");
        port = Session.property("Server-Port");
        // Only the exact value "1" turns it on; a missing property gives false.
        reconnecting = "1".equals(Session.property("Auto-Reconnect"));
        connection = new ConnectionThread(this);
        // Schedules CleanupTask with a five second delay and a five second period, on a timer
        // thread of its own.
        new Timer().schedule(new CleanupTask(this), 5000, 5000);
        // Started last, so the worker sees the connection and settings already set.
        start();
    }

    public final void run() {
        // Signing in from the worker itself puts the sign-in packet in the queue before the loop
        // first reads it.
        connect();
        while (true) {
            DataPacket packet = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        // Waits at most two seconds, so in state 1 a poll goes out about every two
                        // seconds when nothing is queued; the notify in enqueue wakes it sooner.
                        queue.wait(2000);
                    }
                    catch (Exception ex) {}
                }
                // Checked again because the wait can end on its timeout with the queue still
                // empty.
                if (!queue.isEmpty()) {
                    packet = (DataPacket) queue.firstElement();
                    queue.removeElementAt(0);
                }
            }
            // With an empty queue, only state 1 calls dispatch, with null, and only after sign-in;
            // in state 2 the loop just waits again.
            if (packet != null || Session.state == 1 && signedIn) {
                try {
                    DataPacket[] replies = connection.dispatch(packet);
                    if (replies != null) {
                        deliver(replies);
                    }
                }
                catch (Exception ex) {
                    // A failed dispatch is reported and shown, and the packet is not queued again;
                    // its request stays pending until the cleanup drops it.
                    Session.report(logPrefix + ":D9:" + ex.toString(), false);
                    showError(Resources.getString(319));
                }
            }
        }
    }

    // Opens the socket in state 2, then signs in.
    private void connect() {
        try {
            if (Session.state == 2) {
                // A failure here skips the sign-in packet and shows string 272 with the
                // exception's message.
                connection.connect(host, port);
            }
            DataPacket signIn = new DataPacket((short) 200);
            signIn.putEntry(new FileEntry((short) 1, Session.property("User-Name")));
            // Goes through send rather than enqueue so the 201 reply finds its request pending.
            send(signIn);
        }
        catch (Exception ex) {
            showError(Resources.getString(272) + " :" + ex.getMessage());
        }
    }

    public final void reconnect() {
        // Cleared first so the worker stops polling with the old session before the socket closes;
        // the rooms are rejoined only after the new sign-in has been queued.
        signedIn = false;
        connection.closeSocket();
        connect();
        session.tabs.rejoinRooms();
    }

    public final void disconnect(boolean notify) {
        signedIn = false;
        connection.closeSocket();
        if (notify) {
            showError(Resources.getString(273));
        }
    }

    public final void showError(String text) {
        session.showMessage(text, Session.ALERT_ERROR, Resources.getString(120), Session.ALERT_INFO, 2, -1);
    }

    private void enqueue(DataPacket packet) {
        synchronized (queue) {
            queue.addElement(packet);
            queue.notify();
        }
    }

    // Numbers the packet and queues it; it stays pending until its reply or the cleanup.
    public final synchronized void send(DataPacket packet) {
        packet.setSequence(++sequence);
        Short key = new Short(sequence);
        pending.put(key, packet);
        deadlines.put(key, new Long(System.currentTimeMillis() + 30000));
        enqueue(packet);
    }

    // Drops the requests left unanswered past their deadline.
    public final synchronized void cleanup() {
        Enumeration keys = deadlines.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (((Long) deadlines.get(key)).longValue() < System.currentTimeMillis()) {
                deadlines.remove(key);
                pending.remove(key);
            }
        }
    }

    /**
     * Matches on the packet id, not the sequence: hasPending(922) is true while any image fetch is
     * unanswered.
     */
    public final synchronized boolean hasPending(short id) {
        Enumeration requests = pending.elements();
        while (requests.hasMoreElements()) {
            if (((DataPacket) requests.nextElement()).packetId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes both entries and returns the request, or null when nothing is pending under that
     * sequence, as for pushed packets or for ones the cleanup dropped.
     */
    private synchronized DataPacket answered(DataPacket reply) {
        Short key = new Short(reply.getSequence());
        deadlines.remove(key);
        return (DataPacket) pending.remove(key);
    }

    /**
     * The type goes in as integer entry 3, and the path entry is left out when path is null.
     */
    private static DataPacket pageRequest(String site, String path, int id, int type, PageManager pageManager) {
        DataPacket request = new DataPacket((short) id);
        request.putEntry(new FileEntry((short) 1, site));
        if (path != null) {
            request.putEntry(new FileEntry((short) 2, path));
        }
        request.putEntry(new FileEntry((short) 3, type));
        request.pageManager = pageManager;
        return request;
    }

    public static void sendRequest(String site, String path, int id, int type, PageManager pageManager) {
        instance.send(pageRequest(site, path, id, type, pageManager));
    }

    /**
     * Always builds a 204 page request; the data, when given, is added as entry 4.
     */
    public final void request(int type, String site, String path, byte[] data, PageManager pageManager) {
        DataPacket request = pageRequest(site, path, 204, type, pageManager);
        if (data != null) {
            request.putEntry(new FileEntry((short) 4, data));
        }
        send(request);
    }

    public final void fetchImage(String url, PageManager pageManager) {
        DataPacket request = new DataPacket((short) 922);
        request.putEntry(new FileEntry((short) 2, url));
        request.pageManager = pageManager;
        send(request);
    }

    /**
     * Reads an integer entry as an int; callers that allow a missing entry test getInteger for
     * null first, as the 923 case does.
     */
    private static int number(DataPacket packet, int key) {
        return packet.getInteger((short) key).intValue();
    }

    public final void deliver(DataPacket[] packets) {
        for (int i = 0; i < packets.length; i++) {
            DataPacket packet = packets[i];
            if (packet == null) {
                continue;
            }
            // Called for every packet, so any pending request sharing the packet's sequence is
            // released here, whatever the packet's id.
            DataPacket request = answered(packet);
            switch (packet.packetId) {
                case 0:
                    showError(packet.getString((short) 2));
                    break;
                case 201:
                    // The session id goes to ConnectionThread and to the log prefix, the whole
                    // packet becomes Session.locale, and only then does polling start.
                    ConnectionThread.sessionId = packet.getString((short) 1);
                    logPrefix = ConnectionThread.sessionId;
                    Session.locale = packet;
                    signedIn = true;
                    break;
                case 205:
                case 207:
                    // The site and path come from the request; the reply carries only the text and
                    // its lifetime.
                    request.pageManager.cacheContent(request.getString((short) 1), request.getString((short) 2), packet.getBytes((short) 3), number(packet, 4));
                    session.tabs.loadNextPrefetch();
                    break;
                case 923:
                    // Status 200 passes the bytes and any other status passes null; a missing
                    // lifetime becomes -1. Example: status 404 with lifetime 60000 caches null for
                    // the URL with 60000.
                    request.pageManager.cacheImage(request.getString((short) 2), packet.getInteger((short) 3) == null ? -1 : number(packet, 3), number(packet, 1) == 200 ? packet.getBytes((short) 2) : null);
                    session.tabs.loadNextPrefetch();
                    break;
                case 1001:
                case 1003:
                    // Put back on the outgoing queue, so the worker hands it to dispatch in turn,
                    // like a request.
                    enqueue(packet);
                    break;
                case 301:
                    // The address code at key 3 must be 0 to 5, the range toAddressType maps.
                    session.tabs.addOrUpdateMessage(1, number(packet, 5), packet.getString((short) 2), Session.toAddressType((byte) number(packet, 3)), packet.getString((short) 1), packet.getString((short) 4), number(packet, 6), packet.getString((short) 7), null, (short) 0, -1, number(packet, 8), null);
                    break;
                case 302:
                    session.tabs.showStatus(number(packet, 1), number(packet, 2));
                    break;
                case 303:
                    ProfileRecord record = new ProfileRecord();
                    // Only tags 1 to 99 are read, and an absent string leaves that field unset.
                    for (short tag = 1; tag < 100; tag++) {
                        if (packet.getString(tag) != null) {
                            record.setField(tag, packet.getString(tag));
                        }
                    }
                    session.store.put(record);
                    break;
                case 304:
                    session.tabs.renameItem(packet.getString((short) 2), packet.getString((short) 1), (byte) number(packet, 3));
                    break;
                case 305:
                    session.tabs.updateRoom(packet.getString((short) 1), 5, number(packet, 2), packet.getString((short) 3), number(packet, 4));
                    break;
                case 306:
                    session.tabs.broadcastMessage(packet.getString((short) 1), 0, number(packet, 2));
                    break;
            }
        }
        // One repaint after the whole batch.
        session.refresh();
    }
}

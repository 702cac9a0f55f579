/*
 * Moves packets between the client and a server over one of two transports, chosen by
 * Session.state. When the state is 1, each packet is posted as its own HTTP request. When it is 2,
 * packets are written to a persistent socket, and this thread's run loop reads incoming packets
 * and hands them to the manager. Packets that name a URL are served by separate HTTP fetches
 * instead. Each HTTP exchange arms a 30-second TimeoutTask that can close its streams from the
 * timer thread, and the matching close method releases them afterwards. dispatch, connect and the
 * fetch helpers synchronize on this object, and connect notifies the run loop that waits on it.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import unnamed.DataPacket;
import unnamed.FileEntry;
import unnamed.HandlerUI;

public final class ConnectionThread extends Thread {
    /**
     * Sent as the sid header by httpFetch once signed in, and appended to the base URL for most
     * dispatch requests.
     */
    public static String sessionId = null;
    private ByteArrayInputStream responseStream;
    private DataPacket pendingMessage;
    /**
     * HTTP connection used by dispatch; together with httpIn, httpOut and responseBuffer it is
     * released by closeHttp.
     */
    private HttpConnection httpConnection;
    private byte[] requestBody;
    private ByteArrayOutputStream responseBuffer;
    /**
     * Persistent socket for state 2; isConnected, run and dispatch rely on it, and closeSocket
     * nulls it along with its streams.
     */
    private StreamConnection socket;
    /**
     * Guards httpFetch: it fires a mode 2 TimeoutTask after 30 seconds.
     */
    private Timer connectTimer;
    private OutputStream socketOut;
    private InputStream socketIn;
    private ByteArrayOutputStream bodyBuffer;
    /**
     * Guards the HTTP exchange in dispatch: it fires a mode 3 TimeoutTask after 30 seconds.
     */
    private Timer requestTimer;
    private OutputStream httpOut;
    private InputStream httpIn;
    /**
     * Connection used by httpFetch; together with responseIn, requestOut, bodyBuffer and
     * responseStream it is released by closeRequest.
     */
    private HttpConnection httpRequest;
    private InputStream responseIn;
    private OutputStream requestOut;
    /**
     * Public because TimeoutTask reaches the manager through it to show an error or disconnect.
     */
    public ConnectionManager manager;

    public ConnectionThread(ConnectionManager connectionManager) {
        manager = connectionManager;
        // The thread starts at once, so run sees Session.state as it stands during construction;
        // if the state is not 2 the thread ends immediately.
        start();
    }

    public final void idle() {
    }

    /**
     * Turns false once closeSocket has nulled the socket, even while the state is still 2.
     */
    public final synchronized boolean isConnected() {
        return Session.state == 2 && socket != null;
    }

    /**
     * Cancelling and nulling the timer means a finished request's timeout cannot fire later; each
     * request then creates a fresh timer.
     */
    private void cancelRequestTimer() {
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }
    }

    private void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * Reader loop for the socket transport, entered only if Session.state is 2 when the thread
     * starts. While socketIn is null, it waits on this object for up to a second at a time, until
     * connect opens the socket and notifies. Once a stream exists, it reads and delivers one
     * packet per pass.
     */
    public final void run() {
        if (Session.state == 2) {
            while (true) {
                if (socketIn != null) {
                    // A fresh packet is made on each pass; a failed read sets it to null so
                    // nothing is delivered on that pass.
                    pendingMessage = new DataPacket();
                    try {
                        pendingMessage.readFrom(socketIn);
                    }
                    catch (Exception ex) {
                        // Read failures before sign-in are dropped without a report. After
                        // sign-in, the manager either reconnects, if it is already reconnecting,
                        // or reports the error and disconnects.
                        if (!ConnectionManager.signedIn) {
                            pendingMessage = null;
                        } else {
                            pendingMessage = null;
                            if (!manager.reconnecting) {
                                Session.report(ConnectionManager.logPrefix + ":D11:RDF:" + ex.toString(), false);
                                manager.disconnect(true);
                                ConnectionManager.logPrefix = null;
                            } else {
                                manager.reconnect();
                            }
                        }
                    }
                    if (pendingMessage != null) {
                        try {
                            // The packet is delivered as a one-element array. A failure while
                            // handling it is reported with the packet id and shown to the user,
                            // and the loop keeps reading.
                            manager.deliver(new DataPacket[]{pendingMessage});
                            continue;
                        }
                        catch (Exception ex) {
                            Session.report(ConnectionManager.logPrefix + ":D9:PR:" + pendingMessage.packetId + ":EX:" + ex.toString(), false);
                            manager.showError(Resources.getString(319));
                            ConnectionManager.logPrefix = null;
                            continue;
                        }
                    }
                    continue;
                }

                // wait needs the monitor, and connect calls notify under the same lock, so the
                // loop wakes as soon as the socket opens rather than at the next one-second
                // timeout.
                synchronized(this) {
                    try {
                        this.wait(1000);
                    }
                    catch (Exception ex) {}
                }
            }
        }
    }

    /**
     * Each close sits in its own try, so one failing stream still lets the others close. The
     * fields are nulled afterwards, so repeated calls do nothing and isConnected turns false.
     */
    public final void closeSocket() {
        try {
            if (socketIn != null) {
                socketIn.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (socketOut != null) {
                socketOut.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (Exception ex) {}
        socketIn = null;
        socketOut = null;
        socket = null;
    }

    /**
     * Not synchronized, so a TimeoutTask can run it from the timer thread while dispatch holds the
     * lock; dispatch's finally block also calls it.
     */
    public final void closeHttp() {
        try {
            if (httpConnection != null) {
                httpConnection.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (httpIn != null) {
                httpIn.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (responseBuffer != null) {
                responseBuffer.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (httpOut != null) {
                httpOut.close();
            }
        }
        catch (Exception ex) {}
        httpConnection = null;
        httpIn = null;
        responseBuffer = null;
        httpOut = null;
    }

    /**
     * Uses the same pattern as closeHttp for httpFetch's streams; it is called from httpFetch's
     * finally block and by a mode 2 TimeoutTask.
     */
    public final void closeRequest() {
        try {
            if (httpRequest != null) {
                httpRequest.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (responseIn != null) {
                responseIn.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (bodyBuffer != null) {
                bodyBuffer.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (responseStream != null) {
                responseStream.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (requestOut != null) {
                requestOut.close();
            }
        }
        catch (Exception ex) {}
        httpRequest = null;
        responseIn = null;
        bodyBuffer = null;
        responseStream = null;
        requestOut = null;
    }

    /**
     * Opens the socket for the state 2 transport, passing false so no timeout exceptions are
     * requested, and then opens both streams. ConnectionManager.host and port are recorded only
     * after all three open, and notify wakes the run loop that is waiting for socketIn.
     */
    public final synchronized void connect(String host, String port) {
        System.out.println("You are connecting to URL:" + host + ":" + port);
        try {
            socket = (StreamConnection) Connector.open(HandlerUI.urlFor("socket://" + host + ":" + port), Connector.READ_WRITE, false);
            socketOut = socket.openOutputStream();
            socketIn = socket.openInputStream();
            ConnectionManager.host = host;
            ConnectionManager.port = port;
            notify();
        }
        catch (Exception ex) {
            // Any failure is rewrapped as a new Exception carrying the original text. The throw
            // keyword only satisfies the compiler, since rethrowUnchecked throws before it can
            // return.
            throw rethrowUnchecked(new Exception(ex.toString()));
        }
    }

    /**
     * Splits text into runs outside angle brackets and bracketed tags, keeping each tag's brackets
     * and the spaces around the text. For example, "hello <b>world</b> end" yields "hello ",
     * "<b>", "world", "</b>" and " end". Null or blank text gives an empty vector, text without
     * brackets comes back as one element, and "a<b" gives "a" and "<b".
     */
    public static Vector splitTags(String text) {
        String token = "";
        Vector vector = new Vector();
        while (text != null) {
            text = text.trim();
            if (text.length() != 0) {
                if (token.length() > 0) {
                    token = token + " ";
                }
                do {
                    // Each pass emits the text before the next '<', then the tag up to and
                    // including the next '>'; token carries the '<' across so the tag piece keeps
                    // it.
                    int i = text.indexOf("<");
                    String piece;
                    if (i != -1) {
                        piece = token + text.substring(0, i);
                        if (piece.length() > 0) {
                            vector.addElement(piece);
                        }
                        token = "<";
                        text = text.substring(i + 1);
                    }
                    i = text.indexOf(">");
                    if (i != -1) {
                        piece = token + text.substring(0, i + 1);
                        if (piece.length() > 0) {
                            vector.addElement(piece);
                        }
                        token = "";
                        text = text.substring(i + 1);
                    }
                } while (text.indexOf("<") != -1 || text.indexOf(">") != -1);
                // Whatever follows the last bracket, including an unclosed tag, stays in token and
                // is added after the loop.
                token += text;
                break;
            } else {
                break;
            }
        }
        if (token.length() > 0) {
            vector.addElement(token);
        }
        return vector;
    }

    /**
     * Builds a packet with id 1004 when https is set and 1002 otherwise, fills it by parsing the
     * bytes that httpFetch returns for restOfUrl, and stamps the caller's sequence on it. Returns
     * null when the fetch fails or the bytes do not parse.
     */
    private synchronized DataPacket fetchMessage(short sequence, String restOfUrl, boolean https) {
        int packetId = 1002;
        if (https) {
            packetId = 1004;
        }
        DataPacket message = new DataPacket((short) packetId);
        byte[] content = httpFetch(restOfUrl, null);
        if (content != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(content);
            try {
                message.readFrom(stream);
            } catch (Exception e) {
                return null;
            }
            message.setSequence(sequence);
            return message;
        } else {
            return null;
        }
    }

    /**
     * Performs a single GET, or a form POST when postBody is non-null, against the URL that
     * Resources.buildUrl makes from url, and returns the body of a 200 response. Any other status,
     * or any exception, gives null. A mode 2 TimeoutTask closes the request if it runs past 30
     * seconds, and the finally block closes the streams and cancels that timer on every path.
     */
    private synchronized byte[] httpFetch(String url, String postBody) {
        url = Resources.buildUrl(url);
        // These are cleared first so that closeRequest, including a call from the timer, sees only
        // this request's streams.
        bodyBuffer = null;
        responseStream = null;
        httpRequest = null;
        requestOut = null;
        responseIn = null;
        try {
            cancelConnectTimer();
            connectTimer = new Timer();
            connectTimer.schedule(new TimeoutTask(this, 2), 30000);
            httpRequest = (HttpConnection) Connector.open(HandlerUI.urlFor(url), Connector.READ_WRITE);
            httpRequest.setRequestProperty(Resources.getString(193), Session.clientVersion);
            // The session id header is sent only after sign-in.
            if (ConnectionManager.signedIn) {
                httpRequest.setRequestProperty("sid", sessionId);
            }

            HandlerUI.prepare(httpRequest);
            httpRequest.setRequestProperty("sw", Session.screenWidth + "");
            httpRequest.setRequestProperty("sh", Session.screenHeight + "");
            httpRequest.setRequestProperty("ver", Session.clientVersion + "");
            httpRequest.setRequestProperty("lang", Session.locale.getString((short) 6) + "");
            httpRequest.setRequestProperty("epoch", System.currentTimeMillis() + "");
            if (Session.userAgent != null) {
                httpRequest.setRequestProperty("User-Agent", Session.userAgent);
            }

            if (postBody != null) {
                httpRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpRequest.setRequestMethod("POST");
                httpRequest.setRequestProperty("Content-Length", Integer.toString(postBody.length()));
                requestOut = httpRequest.openOutputStream();
                requestOut.write(postBody.getBytes());
            } else {
                httpRequest.setRequestMethod("GET");
                requestOut = httpRequest.openOutputStream();
                requestOut.flush();
            }

            byte[] buffer;
            if (httpRequest.getResponseCode() == HttpConnection.HTTP_OK) {
                responseIn = httpRequest.openInputStream();
                // A missing, unparseable or zero Content-Length falls back to reading byte by byte
                // until the end of the stream.
                int contentLength = 0;
                String lengthHeader = httpRequest.getHeaderField("Content-Length");
                if (lengthHeader != null) {
                    try {
                        contentLength = Integer.parseInt(lengthHeader);
                    } catch (Exception e) {
                        contentLength = 0;
                    }
                }
                // With a known length, reading repeats until that many bytes have arrived, since
                // one read may return fewer.
                if (contentLength > 0) {
                    int bytesRead = 0;
                    buffer = new byte[contentLength];
                    do {
                        int read = responseIn.read(buffer, bytesRead, buffer.length - bytesRead);
                        bytesRead += read;
                    } while (bytesRead < contentLength);
                    responseStream = new ByteArrayInputStream(buffer, 0, buffer.length);
                } else {
                    bodyBuffer = new ByteArrayOutputStream();
                    while (true) {
                        int c = responseIn.read();
                        if (c == -1) {
                            break;
                        }
                        bodyBuffer.write(c);
                    }
                    buffer = bodyBuffer.toByteArray();
                }
                return buffer;
            } else {
                // The empty exception only routes a non-200 status to the null return below.
                throw new Exception();
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeRequest();
            cancelConnectTimer();
        }
    }

    /**
     * Sends one packet and returns the replies. Packets with id 922 whose field 2 starts with
     * "https" are fetched directly and answered with a 923 packet. Ids 1001 and 1003 go through
     * fetchMessage, and everything else uses the transport chosen by Session.state. Failures in
     * the state-based paths come back as a packet with id 0 carrying a message in field 2. Returns
     * null after a successful socket write, since any reply then arrives through run, and also
     * when the state is neither 1 nor 2.
     */
    public final synchronized DataPacket[] dispatch(DataPacket message) {
        Session.countSent("".getBytes());
        if (message != null && message.packetId == 922 && message.getString((short) 2).startsWith("https")) {
            DataPacket response = new DataPacket((short) 923);
            // Field 3 becomes the POST body when present. The reply keeps the request's sequence
            // and carries status 200 plus the body, or 404 when the fetch returned null.
            byte[] content = httpFetch(message.getString((short) 2), message.getString((short) 3));
            response.setSequence(message.getSequence());
            if (content != null) {
                response.putEntry(new FileEntry((short) 1, 200));
                response.putEntry(new FileEntry((short) 2, content));
            } else {
                response.putEntry(new FileEntry((short) 1, 404));
            }
            return new DataPacket[]{response};
        } else if (message != null && (message.packetId == 1001 || message.packetId == 1003)) {
            DataPacket fetched = fetchMessage(message.getSequence(), message.getString((short) 1), message.packetId == 1003);
            // The array holds a null element when the fetch fails.
            return new DataPacket[]{fetched};
        } else {
            if (Session.state == 1) {
                responseBuffer = null;
                httpConnection = null;
                httpIn = null;
                httpOut = null;
                // Error replies reuse the request's sequence, or -1 when there is no message.
                short seq = message != null ? message.getSequence() : -1;
                try {
                    cancelRequestTimer();
                    requestTimer = new Timer();
                    requestTimer.schedule(new TimeoutTask(this, 3), 30000);
                    // Packet ids 200, 100, 2 and 904 post to the bare base URL; any other packet,
                    // or a GET with no message, has the session id appended.
                    if (message == null || message.packetId != 200 && message.packetId != 100 && message.packetId != 2 && message.packetId != 904) {
                        if (message != null && message.packetId == 200) {
                            sessionId = null;
                        }
                        httpConnection = (HttpConnection) Connector.open(HandlerUI.urlFor(ConnectionManager.baseUrl + sessionId), Connector.READ_WRITE);
                    } else {
                        httpConnection = (HttpConnection) Connector.open(HandlerUI.urlFor(ConnectionManager.baseUrl), Connector.READ_WRITE);
                    }

                    HandlerUI.prepare(httpConnection);
                    if (message != null) {
                        // A message is posted as its serialized bytes; with no message, a GET
                        // without a body is sent.
                        httpConnection.setRequestProperty("Content-Type", "image/gif");
                        httpConnection.setRequestMethod("POST");
                        requestBody = message.toBytes();
                        httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
                        httpOut = httpConnection.openOutputStream();
                        httpOut.write(requestBody);
                    } else {
                        httpConnection.setRequestMethod("GET");
                        httpOut = httpConnection.openOutputStream();
                        httpOut.flush();
                    }

                    if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                        httpIn = httpConnection.openInputStream();
                        String contentLength = httpConnection.getHeaderField("Content-Length");
                        // A header of "0", or no header, means reading until the end of the
                        // stream. Otherwise exactly the advertised number of bytes is read,
                        // looping over short reads, and a non-numeric header throws and ends up as
                        // an error packet.
                        if (contentLength != null && !contentLength.equals("0")) {
                            int expected = Integer.parseInt(contentLength);
                            int total = 0;
                            byte[] data = new byte[expected];
                            do {
                                int bytesRead = httpIn.read(data, total, data.length - total);
                                total += bytesRead;
                            } while (total < expected);
                            return DataPacket.parse(data);
                        } else {
                            responseBuffer = new ByteArrayOutputStream();
                            while (true) {
                                int b = httpIn.read();
                                if (b == -1) {
                                    break;
                                }
                                responseBuffer.write(b);
                            }
                            return DataPacket.parse(responseBuffer.toByteArray());
                        }
                    } else {
                        throw new Exception("Response Code: " + httpConnection.getResponseCode());
                    }
                } catch (ConnectionNotFoundException e) {
                    DataPacket error = new DataPacket((short) 0);
                    error.setSequence(seq);
                    error.putEntry(new FileEntry((short) 2, Resources.getString(272)));
                    return new DataPacket[]{error};
                } catch (Exception e) {
                    DataPacket error = new DataPacket((short) 0);
                    error.setSequence(seq);
                    error.putEntry(new FileEntry((short) 2, Resources.getString(272) + " :" + e.getMessage()));
                    return new DataPacket[]{error};
                } finally {
                    // Runs on every path, including after a return, so the connection is closed
                    // and the timeout cannot fire for a finished request.
                    closeHttp();
                    cancelRequestTimer();
                }
            } else if (Session.state == 2) {
                try {
                    socketOut.write(message.toBytes());
                    socketOut.flush();
                } catch (Exception e) {
                    // Unlike the HTTP error replies, this error packet gets no sequence.
                    DataPacket error = new DataPacket((short) 0);
                    error.putEntry(new FileEntry((short) 2, Resources.getString(272)));
                    return new DataPacket[]{error};
                }
            }
            return null;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception is thrown
        // unchanged. Callers let T be inferred as RuntimeException, so the compiler demands no
        // catch or throws clause.
        throw (T) thrown;
    }
}

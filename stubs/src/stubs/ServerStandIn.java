/*
 * Stand-in for the IM server this project cannot have. It speaks the phone's own packet format
 * (unnamed.DataPacket: byte 2, short id, short sequence, int length, entries) over HTTP
 * (POST or GET on /s/<session>) and over a plain socket. It signs phones in (200), reads pages
 * (204/206) and images (922) from the served folder or from real http(s) URLs, prints the rooms joined
 * (310), and turns lines typed on standard input into server events; any other line prints the list.
 * Every other HTTP path serves files from the folder; with a keystore, HTTPS serves them too.
 *
 * Start (every argument optional, name=value; everything binds to localhost):
 *   java -cp <classes>:microemulator-2.0.4.jar stubs.ServerStandIn dir=<folder> http=8080 socket=8081
 *        https=8443 keystore=<file.p12> storepass=<password> lifetime=300000
 * dir defaults to "."; without keystore there is no HTTPS; lifetime is the page/image lifetime in ms.
 * It stops when its standard input ends.
 * Reading https:// URLs with a self-signed certificate needs the usual -Djavax.net.ssl.trustStore=...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import unnamed.DataPacket;
import unnamed.FileEntry;

public final class ServerStandIn {
    private static final String USAGE = "usage: msg <address> <text> | room <room> <sender> <text>"
            + " | status <contactId> <1-4> | contact <tag>=<value> ... | rename <address> <title>"
            + " | ack <room> <state> <text> <msgId> | broadcast <text> | fetch <path> | error <text>"
            + " | drop | packet <path> <command...>";
    private static final Object LOCK = new Object();
    private static final Random RANDOM = new Random();
    private static final Map<String, List<DataPacket>> queues = new HashMap<>(); // session -> events
    private static final Map<String, Integer> contactIds = new HashMap<>();      // tag 57 -> tag 54
    private static Path root;
    private static int lifetime;
    private static String current;   // the signed-in phone: the last session that signed in
    private static String socketSid; // the session signed in over the socket, if any
    private static Socket socket;    // the connected socket phone, if any
    private static int messageId;

    public static void main(String[] args) throws Exception {
        Properties o = new Properties();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 1) {
                System.err.println("arguments: dir= http= socket= https= keystore= storepass= lifetime=");
                System.exit(2);
            }
            o.setProperty(a.substring(0, eq), a.substring(eq + 1));
        }
        root = Paths.get(o.getProperty("dir", ".")).toAbsolutePath().normalize();
        lifetime = Integer.parseInt(o.getProperty("lifetime", "300000"));
        int httpPort = Integer.parseInt(o.getProperty("http", "8080"));
        int socketPort = Integer.parseInt(o.getProperty("socket", "8081"));
        int httpsPort = Integer.parseInt(o.getProperty("https", "8443"));
        String keystore = o.getProperty("keystore");
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/s/", ServerStandIn::endpoint);
        http.createContext("/", ServerStandIn::serveFile);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (keystore != null) {
            char[] password = o.getProperty("storepass", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ServerStandIn::serveFile);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        ServerSocket server = new ServerSocket(socketPort, 50, lo);
        new Thread(() -> acceptLoop(server), "socket").start();
        System.out.println("serving " + root + " on http " + httpPort + ", socket " + socketPort
                + (keystore == null ? ", no https" : ", https " + httpsPort));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = console.readLine()) != null; ) {
            command(line.trim());
        }
        System.exit(0);
    }

    // ---- transport ----

    private static void endpoint(HttpExchange ex) throws IOException {
        try {
            String sid = ex.getRequestURI().getPath().substring(3);
            List<DataPacket> out = new ArrayList<>();
            if ("POST".equals(ex.getRequestMethod())) {
                DataPacket[] in = DataPacket.parse(readAll(ex.getRequestBody()));
                for (int i = 0; in != null && i < in.length; i++) {
                    DataPacket reply = handle(in[i], false);
                    if (reply != null) {
                        out.add(reply);
                        if (reply.packetId == 201) {
                            sid = reply.getString((short) 1);
                        }
                    }
                }
            }
            synchronized (LOCK) {
                List<DataPacket> queue = queues.get(sid);
                if (queue != null) {
                    out.addAll(queue);
                    queue.clear();
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (DataPacket p : out) {
                body.write(p.toBytes());
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
            body.writeTo(ex.getResponseBody());
        } catch (IOException | RuntimeException e) {
            System.out.println("bad request on " + ex.getRequestURI() + ": " + e);
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex) throws IOException {
        try {
            Path p = fileInFolder(ex.getRequestURI().getPath());
            if (p == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(p);
            String type = URLConnection.guessContentTypeFromName(p.toString());
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            ex.getResponseBody().write(data);
        } finally {
            ex.close();
        }
    }

    private static void acceptLoop(ServerSocket server) {
        while (true) {
            try (Socket s = server.accept()) {
                synchronized (LOCK) {
                    socket = s;
                }
                System.out.println("socket phone connected");
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    DataPacket p = new DataPacket();
                    p.readFrom(in);
                    DataPacket reply = handle(p, true);
                    synchronized (LOCK) {
                        if (reply != null) {
                            out.write(reply.toBytes());
                            out.flush();
                        }
                    }
                }
            } catch (EOFException | SocketException e) {
                // the phone hung up, or `drop` closed the socket
            } catch (IOException | RuntimeException e) {
                System.out.println("socket: " + e);
            } finally {
                synchronized (LOCK) {
                    if (current != null && current.equals(socketSid)) {
                        current = null;
                    }
                    socketSid = null;
                    socket = null;
                }
            }
            System.out.println("socket phone gone");
        }
    }

    // ---- phone -> server ----

    private static DataPacket handle(DataPacket p, boolean overSocket) {
        short id = p.packetId;
        DataPacket reply;
        if (id == 200) {
            String sid = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            synchronized (LOCK) {
                queues.put(sid, new ArrayList<DataPacket>());
                current = sid;
                if (overSocket) {
                    socketSid = sid;
                }
            }
            System.out.println("signed in " + p.getString((short) 1) + " as " + sid + (overSocket ? " over the socket" : " over http"));
            reply = packet(201, 1, sid, 6, "en");
        } else if (id == 204 || id == 206) {
            String address = address(p.getString((short) 1), p.getString((short) 2));
            try {
                byte[] page = read(address, null);
                reply = packet(id + 1, 3, page, 4, lifetime);
                System.out.println("page " + address + ": " + page.length + " bytes");
            } catch (IOException e) {
                reply = packet(0, 2, failure(address, e));
                System.out.println("page " + address + ": " + reply.getString((short) 2));
            }
        } else if (id == 922) {
            String address = String.valueOf(p.getString((short) 2));
            try {
                byte[] image = read(address, p.getString((short) 3));
                reply = packet(923, 1, 200, 2, image, 3, lifetime);
                System.out.println("image " + address + ": " + image.length + " bytes");
            } catch (IOException e) {
                reply = packet(923, 1, 404);
                System.out.println("image " + address + ": " + failure(address, e));
            }
        } else if (id == 310) {
            Integer again = p.getInteger((short) 2);
            System.out.println((again != null && again == 1 ? "rejoined " : "joined ") + p.getString((short) 1));
            return null;
        } else {
            System.out.println("packet " + id + " sequence " + p.getSequence() + " (" + p.size() + " entries), no reply");
            return null;
        }
        reply.setSequence(p.getSequence());
        return reply;
    }

    private static String address(String site, String path) {
        site = site == null ? "" : site;
        if (path == null || path.isEmpty()) {
            return site;
        }
        return path.startsWith("http://") || path.startsWith("https://") ? path
                : site.endsWith("/") || path.startsWith("/") ? site + path : site + "/" + path;
    }

    // A full http(s) URL is read with java.net.URL (POSTing the body if any); anything else is a
    // file in the folder.
    private static byte[] read(String address, String post) throws IOException {
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            Path p = fileInFolder(address);
            if (p == null) {
                throw new FileNotFoundException(address);
            }
            return Files.readAllBytes(p);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(post.getBytes("UTF-8"));
        }
        if (c.getResponseCode() != 200) {
            throw c.getResponseCode() == 404 ? new FileNotFoundException() : new IOException("HTTP " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return readAll(in);
        }
    }

    private static String failure(String address, IOException e) {
        return e instanceof FileNotFoundException ? "Not found: " + address : "Cannot read " + address + ": " + e;
    }

    // The file under the folder at that relative path, or null if the path leaves the folder.
    private static Path inFolder(String path) {
        try {
            Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
            return p.startsWith(root) ? p : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static Path fileInFolder(String path) {
        Path p = inFolder(path);
        return p != null && Files.isRegularFile(p) ? p : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- server -> phone ----

    private static void command(String line) {
        try {
            if (line.equals("drop")) {
                synchronized (LOCK) {
                    if (socket != null) {
                        socket.close();
                    }
                    System.out.println(socket == null ? "no socket phone" : "dropped the socket");
                }
            } else if (line.startsWith("packet ")) {
                String[] w = words(line, 3);
                Path p = inFolder(w[1]);
                DataPacket packet = build(w[2]);
                if (p == null) {
                    throw new IllegalArgumentException();
                }
                Files.createDirectories(p.getParent());
                Files.write(p, packet.toBytes());
                System.out.println("wrote packet " + packet.packetId + " to " + w[1]);
            } else if (!line.isEmpty()) {
                send(build(line));
            }
        } catch (IllegalArgumentException e) {
            System.out.println(USAGE);
        } catch (IOException e) {
            System.out.println("failed: " + e);
        }
    }

    private static void send(DataPacket event) throws IOException {
        synchronized (LOCK) {
            if (current == null) {
                System.out.println("no phone signed in; " + event.packetId + " not sent");
            } else if (current.equals(socketSid)) {
                OutputStream out = socket.getOutputStream();
                out.write(event.toBytes());
                out.flush();
                System.out.println("sent " + event.packetId + " to " + current + " over the socket");
            } else {
                queues.get(current).add(event);
                System.out.println("queued " + event.packetId + " for " + current);
            }
        }
    }

    // Malformed lines throw IllegalArgumentException (NumberFormatException included).
    private static DataPacket build(String line) {
        String[] w;
        switch (line.split(" ", 2)[0]) {
            case "msg":
                w = words(line, 3);
                Integer contact;
                synchronized (LOCK) {
                    contact = contactIds.get(w[1]);
                }
                return packet(301, 1, w[1], 2, w[2], 3, 0, 4, w[1], 5, contact == null ? -1 : contact, 6, 1, 8, nextId());
            case "room":
                w = words(line, 4);
                return packet(301, 1, w[1], 2, w[3], 3, 0, 4, w[2], 5, -1, 6, 3, 7, w[1], 8, nextId());
            case "status":
                w = words(line, 3);
                int status = Integer.parseInt(w[2]);
                if (status < 1 || status > 4) {
                    throw new IllegalArgumentException();
                }
                return packet(302, 1, Integer.parseInt(w[1]), 2, status);
            case "contact":
                w = words(line, 2)[1].split(" +");
                DataPacket p = packet(303);
                for (String pair : w) {
                    int eq = pair.indexOf('=');
                    p.putEntry(new FileEntry((short) Integer.parseInt(pair.substring(0, Math.max(eq, 0))), pair.substring(eq + 1)));
                }
                if (p.getString((short) 57) != null && p.getString((short) 54) != null) {
                    synchronized (LOCK) {
                        contactIds.put(p.getString((short) 57), Integer.valueOf(p.getString((short) 54)));
                    }
                }
                return p;
            case "rename":
                w = words(line, 3);
                return packet(304, 1, w[1], 2, w[2], 3, 0);
            case "ack":
                w = words(line, 5);
                return packet(305, 1, w[1], 2, Integer.parseInt(w[2]), 3, w[3], 4, Integer.parseInt(w[4]));
            case "broadcast":
                return packet(306, 1, words(line, 2)[1], 2, nextId());
            case "fetch":
                return packet(1001, 1, words(line, 2)[1]);
            case "error":
                return packet(0, 2, words(line, 2)[1]);
            default:
                throw new IllegalArgumentException();
        }
    }

    // Splits on spaces into exactly n fields, the last one taking the rest of the line.
    private static String[] words(String line, int n) {
        String[] w = line.split(" +", n);
        if (w.length < n || w[n - 1].isEmpty()) {
            throw new IllegalArgumentException();
        }
        return w;
    }

    private static int nextId() {
        synchronized (LOCK) {
            return ++messageId;
        }
    }

    // A packet from alternating keys and values (String, Integer or byte[]).
    private static DataPacket packet(int id, Object... entries) {
        DataPacket p = new DataPacket((short) id);
        for (int i = 0; i < entries.length; i += 2) {
            short key = (short) ((Integer) entries[i]).intValue();
            Object v = entries[i + 1];
            p.putEntry(v instanceof String ? new FileEntry(key, (String) v)
                    : v instanceof byte[] ? new FileEntry(key, (byte[]) v) : new FileEntry(key, ((Integer) v).intValue()));
        }
        return p;
    }
}

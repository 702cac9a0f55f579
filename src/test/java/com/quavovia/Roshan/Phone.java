/*
 * Test helper shared by every test class: starts the MIDlet under MicroEmulator with a jad built
 * from messenger.jad plus defaults and per-test settings, and runs one server process for the
 * whole JVM. waitFor is the common polling loop, field and command reach private members by
 * reflection, type sends a line to the server's console, and deliver injects a packet into the
 * session's connection manager as if it had come from the server.
 */
package com.quavovia.Roshan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.DataPacket;
import unnamed.FileEntry;

/**
 * Runs the real MIDlet in MicroEmulator headless, in the test's JVM, with messenger.jad and the given
 * "Key: value" lines after it, and the server stand-in beside it on the test ports.
 */
public final class Phone {
    /**
     * Key codes passed to Session.dispatchKey, such as FIRE.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Static, so one server process serves every test class in the JVM; start launches it only
     * while this is null.
     */
    public static Process server;
    public static OutputStream console;
    /**
     * Everything the server prints, shown when waitFor times out.
     */
    public static StringBuffer output = new StringBuffer();

    // Starts the MIDlet, and the stand-in on an empty folder unless one runs.
    public static Session start(String... settings) throws Exception {
        if (server == null) {
            standIn(Files.createTempDirectory("site").toFile());
        }
        // Keyed by the text before the first colon, so a later line replaces an earlier one with
        // the same key: a test's Server-URL overrides the default below, which overrides
        // messenger.jad's. A line with no colon throws StringIndexOutOfBoundsException.
        Map<String, String> properties = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("messenger.jad").toPath()));
        lines.addAll(Arrays.asList("Server-URL: http://localhost:18080/s/", "Server-Port: 18081"));
        lines.addAll(Arrays.asList(settings));
        for (String line : lines) {
            properties.put(line.substring(0, line.indexOf(':')), line);
        }
        File jad = File.createTempFile("messenger", ".jad");
        Files.write(jad.toPath(), properties.values());
        Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system", Messenger.class.getName(), "--propertiesjad", jad.getPath()});
        // Reads the MIDlet's private session field.
        return (Session) field(MIDletBridge.getCurrentMIDlet(), "session");
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks before each sleep, so a true condition returns at once; 200 tries of 50 ms give
        // up after about 10 seconds.
        for (int i = 0; !condition.call(); i++) {
            if (i == 200) {
                throw new AssertionError("timed out; the stand-in said:\n" + output);
            }
            Thread.sleep(50);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void command(Session session, String name) throws Exception {
        // Fires the named private Command as if chosen on the session screen.
        session.commandAction((Command) field(session, name), session);
    }

    // Starts the stand-in serving the folder, and keeps what it prints.
    public static void standIn(File folder) throws Exception {
        // Runs the server class in a separate JVM with this JVM's java and classpath; stderr is
        // merged so the reader below sees both streams.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "stubs.ServerStandIn",
                "dir=" + folder, "http=18080", "socket=18081", "https=18443").redirectErrorStream(true).start();
        console = server.getOutputStream();
        // Kills the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.destroyForcibly().waitFor();
            }
            catch (InterruptedException ex) {}
        }));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            }
            catch (Exception ex) {}
        });
        // A daemon, so reading the output never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Returns only once the server has printed "serving", within about 10 seconds.
        waitFor(() -> output.indexOf("serving") != -1);
    }

    // Delivers a packet made of alternating keys and values (String or Integer) as the server sends it.
    public static void deliver(Session session, int id, Object... entries) {
        DataPacket packet = new DataPacket((short) id);
        for (int i = 0; i < entries.length; i += 2) {
            // Keys must be Integers and values Strings or Integers; any other type fails a cast,
            // and an odd count runs past the array's end.
            short key = ((Integer) entries[i]).shortValue();
            packet.putEntry(entries[i + 1] instanceof String ? new FileEntry(key, (String) entries[i + 1]) : new FileEntry(key, (Integer) entries[i + 1]));
        }
        session.manager.deliver(new DataPacket[] {packet});
    }

    public static void type(String line) throws Exception {
        console.write((line + "\n").getBytes("UTF-8"));
        // Flushed so the server reads the line at once.
        console.flush();
    }
}

/*
 * Stand-in for the camera the host (MicroEmulator 2.0.4) lacks, returned by Manager for "capture://".
 * It is its own VideoControl: a live viewfinder Item and JPEG snapshots (J2SE ImageIO, host JVM) of a
 * generated test picture: colour bars over a grey ramp with a ring drifting sideways.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;
import org.microemu.MIDletBridge;

class CapturePlayer implements Player, VideoControl {

    private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF};

    private final Viewfinder view = new Viewfinder();
    private volatile int state = UNREALIZED;
    private Thread ticker;

    static int[] picture(int w, int h) {
        int[] px = new int[w * h];
        int r = Math.max(2, Math.min(w, h) / 4), in = r * 3 / 4, cy = h / 2;
        int cx = w / 2 + (int) (w / 6 * Math.sin(System.currentTimeMillis() / 1000.0));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = y < h * 3 / 4 ? BARS[x * 7 / w] : (x * 255 / w) * 0x010101;
                int d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
                px[y * w + x] = d2 >= r * r ? c : d2 < in * in ? c ^ 0xFFFFFF : 0;
            }
        }
        return px;
    }

    public synchronized void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
        state = Math.max(state, REALIZED);
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        state = Math.max(state, PREFETCHED);
    }

    public synchronized void start() throws MediaException {
        prefetch();
        state = STARTED;
        if (ticker == null || !ticker.isAlive()) {
            ticker = new Thread(view, "capture viewfinder");
            ticker.setDaemon(true);
            ticker.start();
        }
    }

    /**
     * Unlike a JSR-135 Player, stop and deallocate here never throw IllegalStateException on a
     * closed player; the min keeps CLOSED, the lowest state.
     */
    public synchronized void stop() throws MediaException { state = Math.min(state, PREFETCHED); }
    public synchronized void deallocate() { state = Math.min(state, REALIZED); }

    public synchronized void close() {
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
    }

    public Control getControl(String name) {
        boolean video = "VideoControl".equals(name) || "javax.microedition.media.control.VideoControl".equals(name);
        return video ? this : null;
    }

    public Control[] getControls() { return new Control[] {this}; }
    public int getState() { return state; }
    /**
     * The requested time is ignored and 0 returned, where a JSR-135 Player seeks or throws
     * MediaException.
     */
    public long setMediaTime(long now) throws MediaException { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/raw"; }
    /**
     * Loop counts and listeners are ignored, so no PlayerListener ever receives STARTED, STOPPED
     * or CLOSED events, unlike a JSR-135 Player.
     */
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener listener) { }
    public void removePlayerListener(PlayerListener listener) { }

    public Object initDisplayMode(int mode, Object arg) {
        // Only USE_GUI_PRIMITIVE is accepted; a real VideoControl also supports USE_DIRECT_VIDEO
        // drawn on a Canvas.
        if (mode != USE_GUI_PRIMITIVE || (arg != null && !"javax.microedition.lcdui.Item".equals(arg))) {
            throw new IllegalArgumentException("only USE_GUI_PRIMITIVE (an lcdui Item) is supported");
        }
        return view;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("bad display size: " + width + "x" + height);
        }
        view.resize(width, height);
    }

    /** type: null, or '&'-joined "encoding=jpeg", "width=..", "height=.."; default size 640x480. */
    public byte[] getSnapshot(String type) throws MediaException {
        if (state == CLOSED) {
            throw new MediaException("Player is closed");
        }
        int w = 0, h = 0;
        for (String part : type == null ? new String[0] : type.split("&")) {
            String key = part.indexOf('=') < 0 ? "encoding" : part.substring(0, part.indexOf('=')).trim();
            String value = part.substring(part.indexOf('=') + 1).trim();
            if (key.equals("encoding") && !value.equalsIgnoreCase("jpeg")) {
                throw new MediaException("unsupported snapshot encoding: " + value);
            } else if (key.equals("width") || key.equals("height")) {
                int n = value.matches("[0-9]{1,4}") ? Integer.parseInt(value) : 0;
                if (n < 1 || n > 4096) {
                    throw new IllegalArgumentException("bad snapshot " + key + ": " + value);
                }
                w = key.equals("width") ? n : w;
                h = key.equals("height") ? n : h;
            }
        }
        h = h > 0 ? h : w > 0 ? Math.max(1, w * 3 / 4) : 480;
        w = w > 0 ? w : h * 4 / 3;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, picture(w, h), 0, w);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            if (!ImageIO.write(image, "jpeg", out)) {
                throw new MediaException("no JPEG encoder in the host JVM");
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return bytes.toByteArray();
    }

    private class Viewfinder extends CustomItem implements Runnable {

        private int width = 160, height = 120;
        Viewfinder() { super(null); }

        public void run() {  // repaints while the player is started
            try {
                while (state == STARTED) {
                    repaint();
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                // stop repainting
            }
        }

        void resize(int w, int h) {
            width = w;
            height = h;
            invalidate();
        }

        protected int getMinContentWidth() { return width; }
        protected int getMinContentHeight() { return height; }
        protected int getPrefContentWidth(int h) { return width; }
        protected int getPrefContentHeight(int w) { return height; }

        protected void paint(Graphics g, int w, int h) {
            if (w > 0 && h > 0) {
                g.drawRGB(picture(w, h), 0, w, 0, 0, w, h, false);
            }
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine base of the game screen: the frame loop, key states, resource packs, the string table,
 * the record store and thin drawing helpers on the back buffer. Every helper is static, so the
 * model classes can call it without a reference to the canvas.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    // Time a frame should take; the loop sleeps for what is left of it.
    private static final int FRAME_MS = 50;

    // Entry types reported by lastEntryType.
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_MIDI = 1;

    public static Display display;
    public static MIDlet midletInstance;
    private static GameCanvas canvas;
    private static boolean running;

    // Graphics of the back buffer; what is drawn stays there until it is drawn over.
    public static Graphics graphics;
    private static Image buffer;
    // Graphics handed over by Board.drawHands for the hand drawing, null outside it.
    public static Graphics handGraphics;

    public static int frameTime;
    public static int frameCount;
    private static long lastFrame;

    public static int gameState;
    // Set on pause and resume; cleared after the first doLogic that sees it.
    public static boolean fullRepaint;
    public static boolean paused;

    // -1 on the frame a key goes down, then 1, 2, ... while it is held, 0 when up.
    public static int[] keyStates = new int[20];
    // Releases that came before doLogic saw the press; applied at the end of the frame.
    private static boolean[] releasePending = new boolean[20];
    private static int pressedKey = -1;
    private static int[] mappedCodes = new int[32];
    private static int[] mappedKeys = new int[32];
    private static int mappedCount;

    private static String packPath;
    public static int lastEntryType;

    private static String textArchive;
    private static String encoding = "ISO-8859-1";
    private static String[] strings = new String[0];

    private static Random randomSource = new Random();

    public GameCanvas(Object app, Object display) {
        midletInstance = (MIDlet) app;
        GameCanvas.display = (Display) display;
    }

    public void initialize() {
        canvas = this;
        setFullScreenMode(true);
        buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = buffer.getGraphics();
        loadResources();
        display.setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    // Pause: no doLogic runs until onResume.
    public void onPause() {
        fullRepaint = true;
        paused = true;
    }

    public void onResume() {
        if (paused) {
            paused = false;
            fullRepaint = true;
            resetKeys();
            // The time spent paused does not count as frame time.
            lastFrame = 0;
        }
    }

    public void onExit() {
        running = false;
        midletInstance.notifyDestroyed();
    }

    protected void loadResources() {
    }

    public abstract void doLogic();

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (!paused) {
            long now = System.currentTimeMillis();
            frameTime = lastFrame == 0 ? 0 : (int) (now - lastFrame);
            lastFrame = now;
            doLogic();
            for (int i = 0; i < keyStates.length; i++) {
                if (releasePending[i]) {
                    releasePending[i] = false;
                    keyStates[i] = 0;
                } else if (keyStates[i] != 0) {
                    keyStates[i] = keyStates[i] < 0 ? 1 : keyStates[i] + 1;
                }
            }
            pressedKey = -1;
            fullRepaint = false;
            frameCount++;
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static int gameKey(int keyCode) {
        for (int i = 0; i < mappedCount; i++) {
            if (mappedCodes[i] == keyCode) {
                return mappedKeys[i];
            }
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0) {
            return;
        }
        keyStates[key] = -1;
        releasePending[key] = false;
        pressedKey = key;
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0) {
            return;
        }
        // A press that doLogic has not seen yet keeps its -1 until the end of the frame.
        if (keyStates[key] < 0) {
            releasePending[key] = true;
        } else {
            keyStates[key] = 0;
        }
    }

    // The flag is true for the direction, fire and clear keys; nothing is known to depend on it,
    // so it is not used.
    public static void mapKey(boolean flag, int keyCode, int gameKey) {
        for (int i = 0; i < mappedCount; i++) {
            if (mappedCodes[i] == keyCode) {
                mappedKeys[i] = gameKey;
                return;
            }
        }
        mappedCodes[mappedCount] = keyCode;
        mappedKeys[mappedCount++] = gameKey;
    }

    public static void clearKeyMap() {
        mappedCount = 0;
    }

    public static boolean wasKeyPressed(int key) {
        return keyStates[key] < 0;
    }

    public static boolean isKeyDown(int key) {
        return keyStates[key] != 0;
    }

    // The key stays up until it is physically pressed again.
    public static void releaseKey(int key) {
        keyStates[key] = 0;
        releasePending[key] = false;
    }

    // The game key pressed this frame, or -1.
    public static int getPressedKey() {
        return pressedKey;
    }

    public static void resetKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
            releasePending[i] = false;
        }
        pressedKey = -1;
    }

    public static void requestRedraw() {
        canvas.repaint();
    }

    public static int screenWidth() {
        return SCREEN_WIDTH;
    }

    public static int screenHeight() {
        return SCREEN_HEIGHT;
    }

    private static byte[] readResource(String name) {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return out.toByteArray();
    }

    // A pack is a resource directory: entry i of pack "/5" is the resource "/5/i".
    public static void openPack(String path) {
        packPath = path;
    }

    // Reads from the pack opened last, also after closePack; a missing entry gives 0 bytes.
    public static byte[] readPackEntry(int i) {
        byte[] data = readResource(packPath + "/" + i);
        if (data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
            lastEntryType = TYPE_MIDI;
        } else {
            lastEntryType = TYPE_UNKNOWN;
        }
        return data;
    }

    // Entries are read one resource at a time, so no pack data stays open.
    public static void closePack() {
    }

    // null for any other type: MicroEmulator's createPlayer does not take a null type, so such a sound
    // fails to load and stays silent.
    public static String getMimeType(int type) {
        if (type == TYPE_MIDI) {
            return "audio/midi";
        }
        return null;
    }

    // Little-endian.
    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    // Only stored: every loadStrings call names its own text path.
    public static void setTextArchive(String path) {
        textArchive = path;
    }

    public static void setEncoding(String name) {
        encoding = name;
    }

    // Section n of the text path is the resource path + "/" + n, one string per line. The two
    // characters backslash and 'n' become a line break; other backslash pairs stay as they are.
    public static void loadStrings(String langPath, int section) {
        byte[] data = readResource(langPath + "/" + section);
        String text;
        try {
            text = new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        Vector<String> lines = new Vector<String>();
        StringBuffer line = new StringBuffer();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(endLine(line));
                line = new StringBuffer();
            } else if (c == '\\' && i + 1 < len && text.charAt(i + 1) != '\n') {
                char next = text.charAt(++i);
                if (next == 'n') {
                    line.append('\n');
                } else {
                    line.append(c).append(next);
                }
            } else {
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(endLine(line));
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    private static String endLine(StringBuffer line) {
        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\r') {
            end--;
        }
        return line.toString().substring(0, end);
    }

    // "" for an id past the end of the table.
    public static String getString(int id) {
        return id < strings.length ? strings[id] : "";
    }

    public static void unloadStrings() {
        strings = new String[0];
    }

    // Record 1 of the store, or null when the store is missing or empty.
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    // Creates the store or replaces its single record. A failed write is dropped.
    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    // A value in [low, high); low when high <= low.
    public static int random(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + randomSource.nextInt(high - low);
    }

    // Indices of v in ascending order of value; equal values keep their index order.
    public static int[] sortIndices(int[] v) {
        int[] order = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            int j = i;
            while (j > 0 && v[order[j - 1]] > v[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    // Callers always pass (1, 0), which means the same as the one-argument form.
    public static int[] sortIndices(int[] v, int a, int b) {
        return sortIndices(v);
    }

    public static void setDrawColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void setClipArea(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void setGraphics(Graphics g) {
        handGraphics = g;
    }

    public static void freeMemory() {
        System.gc();
    }

}

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Reads the running GameScreen's menu fields and moves through its menus with the phone's keys.
 */
final class Menus {
    // A select fires on release, after the screen has counted nine frames.
    static final long SELECT_MS = 3000;

    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : GameScreen.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The menu row shown (top of the menu stack). */
    static int menu() {
        return ((int[]) get("choiceStack"))[getInt("stackTop")];
    }

    /** The row under the cursor, or -1 when the cursor is on none. */
    static int row() {
        short[] shown = ((short[][]) get("menuTable"))[menu()];
        int y = getInt("cursorY");
        return 6 + y < shown.length ? shown[6 + y] : -1;
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Moves the cursor down to the given row of the shown menu. */
    static boolean moveTo(int target) throws InterruptedException {
        for (int i = 0; i < 16 && row() != target; i++) {
            Phone.press(Phone.DOWN);
        }
        return row() == target;
    }

    /** Starts the MIDlet, answers the sound prompt with "no" and reaches the main menu. */
    static void boot() throws InterruptedException {
        Phone.start();
        if (!Phone.waitState(5, 20000)) {
            throw new AssertionError("no sound prompt");
        }
        Phone.press(Phone.FIRE);
        if (!Phone.waitState(7, 5000)) {
            throw new AssertionError("no title");
        }
        Phone.press(Phone.FIRE);
        if (!Phone.waitState(9, 5000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** From the main menu: quick game, the game of that row, then keys until the match runs its turns. */
    static void startQuickGame(int game) throws InterruptedException {
        if (!moveTo(83)) {
            throw new AssertionError("no quick game row");
        }
        Phone.press(Phone.FIRE);
        if (!waitFor(() -> menu() == 83, SELECT_MS)) {
            throw new AssertionError("no game list");
        }
        if (!moveTo(game)) {
            throw new AssertionError("no game row " + game);
        }
        Phone.press(Phone.FIRE);
        if (!Phone.waitState(11, 10000)) {
            throw new AssertionError("no match loading");
        }
        // The loading ends with a press-a-key prompt, then the stage intro also waits for a key.
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas.gameState == 14 && GameScreen.instance.phase >= 2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("match not started: state " + GameCanvas.gameState);
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
    }

    /**
     * The texts that the named GameScreen method draws, each once, drawn on the phone's event
     * thread between two frames. The font draws every text five times (four outline passes).
     */
    static List<String> drawnTexts(String method) throws Exception {
        final List<String> texts = new ArrayList<String>();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, 240, 320);
        final J2SEDisplayGraphics recorder = new J2SEDisplayGraphics(g, image) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }
        };
        final Method draw = GameScreen.class.getDeclaredMethod(method);
        draw.setAccessible(true);
        final CountDownLatch done = new CountDownLatch(1);
        GameCanvas.display.callSerially(new Runnable() {
            public void run() {
                javax.microedition.lcdui.Graphics screen = GameCanvas.graphics;
                GameCanvas.graphics = recorder;
                try {
                    draw.invoke(GameScreen.instance);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                } finally {
                    GameCanvas.graphics = screen;
                    done.countDown();
                }
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("not drawn");
        }
        List<String> once = new ArrayList<String>();
        for (int i = 0; i < texts.size(); i += 5) {
            once.add(texts.get(i));
        }
        return once;
    }
}

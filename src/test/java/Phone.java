import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet under MicroEmulator's headless launcher (once per test JVM) and presses
 * its keys through the display, as the phone does.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;
    private static DisplayAccess display;

    static synchronized void start() throws InterruptedException {
        if (display != null) {
            return;
        }
        Thread launcher = new Thread() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                        "--rms", "memory", "GloftB4E1", "--propertiesjad", "GloftB4E1.jad"});
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        for (int i = 0; i < 200 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess() == null); i++) {
            Thread.sleep(50);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, then lets a few frames run. A first-time tip still open is read
     * to its end first, fire for each page as a player does; fire itself pages it.
     */
    static void press(int keyCode) throws InterruptedException {
        for (int i = 0; i < 100 && keyCode != FIRE && tipShown(); i++) {
            if (((int[]) Menus.get("animState"))[9] == 2) {
                tap(FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        tap(keyCode);
    }

    /** A page of unlockItems' tips (a text of tipTextIds) is open, or opening or closing. */
    static boolean tipShown() {
        if (GameScreen.instance == null || !GameScreen.instance.inputLocked) {
            return false;
        }
        int[] page = (int[]) Menus.get("animState");
        for (int[] tips : (int[][]) Menus.get("tipTextIds")) {
            for (int id : tips) {
                if (page[0] == 3 && page[2] == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void tap(int keyCode) throws InterruptedException {
        display.keyPressed(keyCode);
        Thread.sleep(120);
        display.keyReleased(keyCode);
        Thread.sleep(180);
    }

    static void digits(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the doLogic state is the given one; false on time-out. */
    static boolean waitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}

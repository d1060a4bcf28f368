import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside "more games" promotion module (an ad service, not rebuilt here). It reports
 * itself available, paints a plain page with the text it was shown, and gives control back on select
 * or back. It opens no browser and no network.
 */
final class Dialog {
    private static int width;
    private static int height;
    private static String text = "";

    static void init(Display display, MIDlet midlet, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isSupported() {
        return true;
    }

    static void show(String message, int language) {
        text = message;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /** Codes from GameScreen's keyCodeMap: 25 select or left soft key, 26 right soft key (back). */
    static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }
}

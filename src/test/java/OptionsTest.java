import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: options, a help page turn and the exit question from the main menu. */
public class OptionsTest {
    private static final String STORE = "GL_CARTAS4EN1";

    @Test
    public void optionsHelpPageAndExit() throws Exception {
        Menus.boot();

        // Options: music on/off is the first row; left/right toggle it.
        assertTrue(Menus.moveTo(4));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.menu() == 4, Menus.SELECT_MS));
        assertEquals(15, Menus.row());
        boolean music = Menus.getBool("musicOn");
        Phone.press(Phone.RIGHT);
        assertEquals(!music, Menus.getBool("musicOn"));
        // The fifth on/off (the tips) leaves the free game's difficulty as it was.
        assertTrue(Menus.moveTo(19));
        boolean fifth = Menus.getBool("tipsOn");
        int difficulty = ((int[]) Menus.get("cardState"))[1];
        Phone.press(Phone.LEFT);
        assertEquals(!fifth, Menus.getBool("tipsOn"));
        assertEquals(difficulty, ((int[]) Menus.get("cardState"))[1]);

        // Help → rules of the first game → its first topic: a page viewer over pages 0 and 1.
        assertTrue(Menus.moveTo(3));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.menu() == 3, Menus.SELECT_MS));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.menu() == 84, Menus.SELECT_MS));
        assertEquals(88, Menus.row());
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.getInt("screenState") == 2, Menus.SELECT_MS));
        assertTrue(Menus.waitFor(() -> Menus.get("helpPageText") != null, 2000));
        Object first = Menus.get("helpPageText");
        assertEquals(0, Menus.getInt("helpPage"));
        Phone.press(Phone.RIGHT);
        assertTrue(Menus.waitFor(() -> Menus.getInt("helpPage") == 1, 2000));
        assertTrue(Menus.waitFor(() -> !first.equals(Menus.get("helpPageText")), 2000));
        // The last page stays the last.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Menus.getInt("helpPage"));

        // Back to the main menu.
        for (int i = 0; i < 6 && Menus.getInt("stackTop") > 0; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals(0, Menus.menu());

        // Exit: "no" (the default answer) stays in the menu; nothing is saved yet.
        assertNull(GameCanvas.readRecord(STORE));
        assertTrue(Menus.moveTo(7));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.getInt("screenState") == -1, Menus.SELECT_MS));
        assertFalse(Menus.getBool("confirmed"));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.getInt("screenState") == 0, Menus.SELECT_MS));
        assertEquals(9, GameCanvas.gameState);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));

        // Tips off (above): a quick rummy match shows no tip at the human seat's first draw.
        Menus.startQuickGame(119);
        GameScreen screen = GameScreen.instance;
        assertTrue(Menus.waitFor(() -> screen.phase == 9 && screen.game.getActiveUnit() == screen.player
                && screen.mode == 7, 60000));
        Thread.sleep(1000);
        assertFalse(Phone.tipShown());
        assertEquals(0, Menus.getInt("shownTipsMask"));
        // Pause menu, main menu, leave the match: yes.
        for (int i = 0; i < 20 && !screen.gameOver; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertTrue(Menus.moveTo(41));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.getInt("screenState") == 20, Menus.SELECT_MS));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(9, 10000));

        // Exit again, "yes": the state is saved and the MIDlet ends.
        assertTrue(Menus.moveTo(7));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.getInt("screenState") == -1, Menus.SELECT_MS));
        Phone.press(Phone.UP);
        assertTrue(Menus.getBool("confirmed"));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> GameCanvas.gameState == 18, Menus.SELECT_MS));
        assertTrue(Menus.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 3000));
        byte[] saved = GameCanvas.readRecord(STORE);
        assertNotNull(saved);
        assertEquals(308, saved.length);
    }
}

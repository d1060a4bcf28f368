import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job: the pause menu during a match, by the soft key and by the phone pausing the MIDlet. */
public class PauseTest {
    private static boolean paused() {
        return GameScreen.instance.gameOver;
    }

    @Test
    public void pauseResumePauseAndLeaveWithTheMatchSaved() throws Exception {
        Menus.boot();
        Menus.startQuickGame(118);

        // The left soft key opens the pause menu with the cursor on "resume".
        for (int i = 0; i < 20 && !paused(); i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertTrue(paused());
        assertEquals(43, Menus.menu());
        assertEquals(38, Menus.row());
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> !paused(), Menus.SELECT_MS));
        assertEquals(14, GameCanvas.gameState);

        // The phone pauses and resumes the MIDlet: the match comes back in the pause menu.
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        Thread.sleep(300);
        phone.startApp();
        assertTrue(Menus.waitFor(PauseTest::paused, 3000));
        assertEquals(43, Menus.menu());

        // Main menu → "leave the match?" → yes: the quick game is saved and the menus come back.
        assertTrue(Menus.moveTo(41));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.getInt("screenState") == 20, Menus.SELECT_MS));
        Phone.press(Phone.UP);
        assertTrue(GameScreen.instance.confirmed);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(9, 10000));
        assertEquals(0, Menus.menu());
        assertFalse(paused());
        byte[] saved = GameCanvas.readRecord("GL_CARTAS4EN1");
        assertNotNull(saved);
        // Quick-game save flag, then its block: the game (0, the first of the list).
        assertEquals(1, saved[5]);
        assertEquals(0, saved[6]);
    }
}

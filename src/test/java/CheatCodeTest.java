import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a hidden digit code, typed during a match and confirmed with '*', wins the match. */
public class CheatCodeTest {
    @Test
    public void code14321WinsTheMatch() throws Exception {
        Menus.boot();
        Menus.startQuickGame(118);
        // Digits typed earlier only shift out: the last five count.
        Phone.digits("14321");
        assertEquals(14321, Menus.getInt("cheatCode"));
        Phone.press(Phone.STAR);
        assertTrue(Menus.waitFor(() -> GameScreen.instance.phase == 18, 2000));
        assertEquals(14, GameCanvas.gameState);
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: start the game, answer the sound prompt and reach the main menu. */
public class StartTest {
    @Test
    public void soundPromptThenTitleThenMainMenu() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(5, 20000));
        // Up toggles the answer to "yes"; fire confirms it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(7, 5000));
        assertTrue(GameScreen.instance.musicOn);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(9, 5000));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: a match left through the pause menu's "main menu" is saved; choosing the same mode again
 * asks "continue?": yes resumes it, no and then yes starts a new one.
 */
public class ContinueSavedTest {
    static Object get(String name) throws Exception {
        return FreeGameTest.field(GameScreen.class, GameScreen.instance, name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameScreen.instance, value);
    }

    /** Answers the open yes/no dialog with the highlighted choice. */
    static void answer() throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 150 && (Integer) get("backHold") != -1; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Pause menu (left soft key), "main menu", yes: the match is saved and the menus come back. */
    static void leaveThroughPause() throws Exception {
        // The pause menu opens once the stage intro has passed (phases 2-17).
        for (int i = 0; i < 60 && !GameScreen.instance.gameOver; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertTrue(GameScreen.instance.gameOver);
        FreeGameTest.downTo(41);
        FreeGameTest.select();
        assertEquals(20, get("screenState"));
        Phone.press(Phone.UP);
        assertTrue(GameScreen.instance.confirmed);
        answer();
        assertTrue(Phone.waitState(9, 15000));
    }

    /** Main menu, "free game": with a free-game save the continue dialog opens. */
    static void askContinue() throws Exception {
        FreeGameTest.downTo(1);
        FreeGameTest.select();
        assertEquals(31, get("screenState"));
    }

    @Test
    public void savedMatchIsResumedOrDropped() throws Exception {
        FreeGameTest.boot();
        int[] cardState = GameScreen.instance.cardState;
        // Free game 0 with its first two rules changed and difficulty 2.
        FreeGameTest.downTo(1);
        FreeGameTest.select();
        FreeGameTest.select();
        assertEquals(71, FreeGameTest.row());
        assertTrue(Board.eightKings);
        Phone.press(Phone.LEFT);
        FreeGameTest.downTo(72);
        Phone.press(Phone.RIGHT);
        FreeGameTest.downTo(74);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        FreeGameTest.select();
        FreeGameTest.startMatch();
        assertEquals(0, GameScreen.instance.game.role);
        // As after three deals: the count of deals is saved with the match.
        GameScreen.instance.game.round = 3;
        leaveThroughPause();

        // As after a restart: the rules and the settings are back to their defaults and the save
        // is read again from the record store.
        set("saveBytes", null);
        Board.eightKings = true;
        Board.pointsToWin = 30;
        for (int i = 0; i < cardState.length; i++) {
            cardState[i] = 0;
        }

        // "Continue?" defaults to yes: the saved match starts with its game and rules.
        askContinue();
        assertTrue(GameScreen.instance.confirmed);
        answer();
        FreeGameTest.startMatch();
        assertTrue((Boolean) get("hasSave"));
        assertEquals(0, GameScreen.instance.game.role);
        assertEquals(1, cardState[2]);
        assertEquals(0, cardState[3]);
        assertEquals(2, cardState[1]);
        assertFalse(Board.eightKings);
        assertEquals(40, Board.pointsToWin);
        assertEquals(3, GameScreen.instance.game.round);

        // Saved again; no, then no to "start a new game?" asks "continue?" again with the menu
        // stack as it was; this time no, then yes to "start a new game?": back on the free-game list.
        leaveThroughPause();
        askContinue();
        Object top = get("stackTop");
        Phone.press(Phone.UP);
        answer();
        assertEquals(32, get("screenState"));
        answer();
        assertEquals(31, get("screenState"));
        assertEquals(top, get("stackTop"));
        Phone.press(Phone.UP);
        answer();
        assertEquals(32, get("screenState"));
        Phone.press(Phone.UP);
        answer();
        assertEquals(8, get("screenState"));
        assertEquals(1, ((int[]) get("choiceStack"))[(Integer) get("stackTop")]);
        assertFalse((Boolean) get("hasSave"));

        // A new match of game 2 starts instead of the saved game 0.
        FreeGameTest.downTo(69);
        FreeGameTest.select();
        FreeGameTest.select();
        FreeGameTest.startMatch();
        assertEquals(2, GameScreen.instance.game.role);
        assertEquals(2, cardState[3]);
        assertFalse((Boolean) get("hasSave"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job: free game, change rules and the difficulty on the option page, start a match with them. */
public class FreeGameTest {
    static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The menu row under the cursor. */
    static int row() throws Exception {
        GameScreen s = GameScreen.instance;
        short[][] table = (short[][]) field(GameScreen.class, null, "menuTable");
        int[] stack = (int[]) field(GameScreen.class, s, "choiceStack");
        int top = (Integer) field(GameScreen.class, s, "stackTop");
        return table[stack[top]][6 + (Integer) field(GameScreen.class, s, "cursorY")];
    }

    /** Moves down until the cursor is on the given row. */
    static void downTo(int target) throws Exception {
        for (int i = 0; i < 10 && row() != target; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(target, row());
    }

    /** Presses fire and waits until the menu has acted on it (after its hold count). */
    static void select() throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 150 && (Integer) field(GameScreen.class, GameScreen.instance, "comboTimer") != -1; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Boots to the main menu with the sound off. */
    static void boot() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(5, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(7, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(9, 15000));
    }

    /** From the loading screen (state 10/11), presses a key until the match runs (state 14). */
    static void startMatch() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != 14 && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 11) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(200);
        }
        assertEquals(14, GameCanvas.gameState);
    }

    @Test
    public void optionPageRulesReachTheMatch() throws Exception {
        boot();
        downTo(1);
        select();
        // Game 1 (the melding game): target score, wild cards, players, difficulty.
        downTo(68);
        select();
        assertEquals(75, row());
        assertEquals(100, Board.pointsLimit);
        Phone.press(Phone.LEFT);
        assertEquals(75, Board.pointsLimit);
        downTo(77);
        assertTrue(Board.jokersEnabled);
        Phone.press(Phone.RIGHT);
        assertFalse(Board.jokersEnabled);
        // Players: left takes one off and leaves the other rules as they are.
        downTo(78);
        int cycle = Board.drawCycleLength;
        Phone.press(Phone.LEFT);
        assertEquals(3, Board.seatLimit);
        assertEquals(cycle, Board.drawCycleLength);
        downTo(74);
        int[] cardState = GameScreen.instance.cardState;
        assertEquals(0, cardState[1]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, cardState[1]);
        select();
        startMatch();

        Board game = GameScreen.instance.game;
        assertEquals(1, game.role);
        assertEquals(1, cardState[2]);
        assertEquals(1, cardState[3]);
        assertEquals(2, cardState[1]);
        // Difficulty 2 gives the AI skill 60.
        assertEquals(60, cardState[5]);
        assertEquals(75, Board.pointsLimit);
        assertFalse(Board.jokersEnabled);
        // Without the wild cards the deck has 48 cards, not 50.
        assertEquals(48, game.tiles.length);
    }
}

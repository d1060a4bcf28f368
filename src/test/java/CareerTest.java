import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: the career. A profile is created (name typed with multi-tap, two characters picked), saved
 * and shown on the venue map; a won venue opens the next one; the profile is deleted again. The
 * methods run in name order on one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    private static final String RECORD = "GL_CARTAS4EN1";

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen.instance);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** The menu row on top of the stack. */
    static int step() throws Exception {
        return ((int[]) get("choiceStack"))[getInt("stackTop")];
    }

    static int[] slot0() throws Exception {
        return ((int[][]) get("cardStats"))[0];
    }

    static String name0() throws Exception {
        return ((String[]) get("cardNames"))[0];
    }

    static boolean waitStep(int row, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.gameState != 9 || step() != row) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses fire until the game state is the given one. */
    static boolean fireUntilState(int state, int tries) throws Exception {
        for (int i = 0; i < tries && GameCanvas.gameState != state; i++) {
            Phone.press(Phone.FIRE);
            Phone.waitState(state, 500);
        }
        return GameCanvas.gameState == state;
    }

    /** Pages through the text box the map opens with (it locks the map's keys). */
    static void closeMapPage() throws Exception {
        Thread.sleep(300);
        for (int i = 0; i < 20 && (Boolean) get("inputLocked"); i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        assertFalse((Boolean) get("inputLocked"));
    }

    /** Waits for the map's cross-hair glide (phases 1 and 2) to end. */
    static void waitMapIdle() throws Exception {
        for (int i = 0; i < 100 && getInt("animPhase") != 0; i++) {
            Thread.sleep(20);
        }
    }

    static byte[] record() {
        return GameCanvas.readRecord(RECORD);
    }

    @Test
    public void a_createProfileReachesTheMapAndIsStored() throws Exception {
        Menus.boot();
        // Main menu row 2 (career), then the first slot, which is empty: name entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(waitStep(2, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(waitStep(50, 3000));
        // Multi-tap: '8' twice is U, '2' is A, '3' is D, which '#' deletes again.
        Phone.digits("88");
        Thread.sleep(1500);
        Phone.digits("2");
        Thread.sleep(1500);
        Phone.digits("3");
        Thread.sleep(1500);
        Phone.press(Phone.POUND);
        assertEquals("UA", get("inputBuffer").toString());
        Phone.press(Phone.FIRE);
        // Character and partner pick: each select takes the card under the cursor.
        assertTrue(waitStep(57, 3000));
        assertEquals("UA", name0());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(waitStep(29, 5000));
        int[] stats = slot0();
        assertTrue(stats[0] >= 0 && stats[1] >= 0 && stats[0] != stats[1]);
        // The map opens on venue 0, the only one open, with its four games.
        assertEquals(1, stats[2]);
        assertEquals(0, getInt("selectedCell"));
        // The profile is in the record store that the next start reads: slot 0 at byte 103,
        // its name at +12.
        byte[] saved = record();
        assertNotNull(saved);
        assertEquals("UA", new String(saved, 103 + 12, 8).trim());
        assertEquals(stats[0], saved[103]);
        assertEquals(stats[1], saved[104]);
        assertEquals(1, saved[105]);
    }

    @Test
    public void b_arrowsMoveBetweenVenuesAndAWonVenueOpensTheNext() throws Exception {
        closeMapPage();
        // Venue 0's left neighbour is venue 1 (cellNeighbours), and back to the right.
        Phone.press(Phone.LEFT);
        waitMapIdle();
        assertEquals(1, getInt("selectedCell"));
        assertEquals(1, getInt("cursor"));
        Phone.press(Phone.RIGHT);
        waitMapIdle();
        assertEquals(0, getInt("selectedCell"));
        openFirstGame();
        int[] config = (int[]) get("cardState");
        assertEquals(0, config[0]);
        assertEquals(2, config[2]);
        assertEquals(0, config[3]);
        assertTrue(fireUntilState(14, 40));
        winBackToMap();
        int[] stats = slot0();
        // Winning venue 0 sets bit 1: venue 1 opens, and so does game 0 there.
        assertEquals(3, stats[2]);
        assertEquals(3, stats[3]);
        assertEquals(1, stats[4]);
        byte[] saved = record();
        assertEquals(3, saved[105]);
        assertEquals(3, saved[106]);
    }

    @Test
    public void c_aMatchOpensWithItsVenuesIntro() throws Exception {
        closeMapPage();
        Phone.press(Phone.LEFT);
        waitMapIdle();
        openFirstGame();
        assertTrue(fireUntilState(14, 40));
        assertEquals(1, ((Number) get("phase")).intValue());
        // Venue 1's title, then its line, once the opening wipe (animTimer) is over.
        assertTrue(Menus.waitFor(() -> ((SoundPlayer) Menus.get("animTimer")).isFinished(), 5000));
        java.util.List<String> texts = Menus.drawnTexts("updateBattle");
        assertEquals(GameCanvas.getString(287), texts.get(0));
        assertTrue(GameCanvas.getString(293).startsWith(texts.get(1)));
        winBackToMap();
    }

    /** From the map: the page of the venue under the cursor, then its first game (state 11). */
    static void openFirstGame() throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 50 && getInt("animPhase") != 4; i++) {
            Thread.sleep(20);
        }
        assertEquals(4, getInt("animPhase"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(11, 5000));
    }

    /** The hidden code 14321, confirmed with '*', wins the match; the result pages lead back to the map. */
    static void winBackToMap() throws Exception {
        for (int i = 0; i < 3 && ((Number) get("phase")).intValue() != 18; i++) {
            Phone.digits("14321");
            Phone.press(Phone.STAR);
            Thread.sleep(500);
        }
        assertEquals(18, ((Number) get("phase")).intValue());
        assertTrue(fireUntilState(8, 20));
        assertTrue(waitStep(29, 15000));
    }

    @Test
    public void d_deleteProfileEmptiesTheSlot() throws Exception {
        closeMapPage();
        // Back from the map to the career menu, then down to "delete".
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(waitStep(2, 3000));
        for (int i = 0; i < 6 && getInt("cursorY") != 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(waitStep(14, 3000));
        // The slot selector wraps over the three slots.
        Phone.press(Phone.LEFT);
        assertEquals(2, ((Number) get("currentSlot")).intValue());
        Phone.press(Phone.RIGHT);
        assertEquals(0, ((Number) get("currentSlot")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(waitStep(35, 3000));
        // The question opens on "no"; up moves to "yes".
        assertFalse((Boolean) get("confirmed"));
        Phone.press(Phone.UP);
        assertTrue((Boolean) get("confirmed"));
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && name0().length() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("", name0());
        assertEquals(-1, getInt("currentSlot2"));
        assertTrue(waitStep(14, 3000));
        assertEquals("", new String(record(), 103 + 12, 8).trim());
    }
}

/*
 * Tests GameCanvas's static key handling, resource-pack reading and string loading directly,
 * without booting the game. Before each test, setUp builds a bare canvas, clears the key map and
 * maps three device key codes to two game keys. Each test then drives those static methods and
 * checks the shared static state (keyStates, lastEntryType, the loaded strings).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class GameCanvasTest {
    private GameCanvas canvas;

    @BeforeClass
    public static void setUpDevice() {
        // A Canvas asks the current device for its UI peer; no display is needed for key events.
        DeviceFactory.setDevice(new J2SEDevice());
    }

    @Before
    public void setUp() {
        // The empty doLogic means no game logic runs, so the key calls below only change
        // GameCanvas's key state.
        canvas = new GameCanvas(null, null) {
            public void doLogic() {
            }
        };
        GameCanvas.clearKeyMap();
        // Two device codes, -8 and 35 ('#'), both map to game key 17, and -5 maps to game key 5.
        GameCanvas.mapKey(true, -5, 5);
        GameCanvas.mapKey(false, 35, 17);
        GameCanvas.mapKey(true, -8, 17);
        GameCanvas.resetKeys();
    }

    @Test
    public void keyPressShowsInKeyStatesUntilTheFrameEnds() {
        canvas.keyPressed(-8);
        assertEquals(-1, GameCanvas.keyStates[17]);
        assertTrue(GameCanvas.wasKeyPressed(17));
        assertEquals(17, GameCanvas.getPressedKey());
        // Released within the same frame: the press is still visible to this frame's doLogic.
        canvas.keyReleased(-8);
        assertTrue(GameCanvas.wasKeyPressed(17));
        // A code with no mapping is ignored.
        canvas.keyPressed(99);
        assertEquals(17, GameCanvas.getPressedKey());
        assertFalse(GameCanvas.wasKeyPressed(5));
    }

    @Test
    public void packEntriesAreReadFromTheLastOpenedPack() {
        GameCanvas.openPack("/testpack");
        GameCanvas.closePack();
        // The pack is already closed here, yet its entries still read. Entry 0 is 14 bytes of
        // MIDI, entry 1 holds 0x0201 at offset 0, and entry 2 is empty.
        byte[] midi = GameCanvas.readPackEntry(0);
        assertEquals(14, midi.length);
        assertEquals("audio/midi", GameCanvas.getMimeType(GameCanvas.lastEntryType));
        assertEquals(0x0201, GameCanvas.readInt(GameCanvas.readPackEntry(1), 0));
        assertEquals(0, GameCanvas.readPackEntry(2).length);
    }

    @Test
    public void stringsAreOnePerLineWithEscapedLineBreaks() {
        GameCanvas.setEncoding("ISO-8859-1");
        GameCanvas.loadStrings("/testtext", 0);
        assertEquals("Hello", GameCanvas.getString(0));
        // The escaped line break in the file becomes a real '\n'. The other backslash sequences
        // are kept as written.
        assertEquals("Two\nlines \\1red\\0", GameCanvas.getString(1));
        assertEquals("Third", GameCanvas.getString(2));
        assertEquals("", GameCanvas.getString(3));
    }
}

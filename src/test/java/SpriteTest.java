import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {
    @BeforeClass
    public static void setUpDevice() {
        // Text is measured with the phone's font, which the device's font manager supplies.
        final FontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice(new J2SEDevice() {
            public FontManager getFontManager() {
                return fonts;
            }
        });
    }

    // Pack "/spritetest" entry 0: frames {-26,-37,52,74} and {0,0,20,20}; animation 0 = frames
    // 0, 1, 0 for 2, 3, 1 ticks; animation 1 empty; 3 palettes, font height 14, spacing 12.
    private static Sprite loadTestSprite() {
        GameCanvas.openPack("/spritetest");
        Sprite sprite = new Sprite();
        sprite.load(GameCanvas.readPackEntry(0), 0);
        GameCanvas.closePack();
        return sprite;
    }

    @Test
    public void packEntryGivesAnimationsAndFrameRects() {
        Sprite sprite = loadTestSprite();
        assertEquals(3, sprite.getFrameCount(0));
        assertEquals(3, sprite.getFrameDuration(0, 1));
        assertEquals(3, sprite.paletteCount);
        int[] r = new int[4];
        sprite.getBounds(r, 0, 0, 120, 160, 0);
        assertArrayEquals(new int[] {94, 123, 146, 197}, r);
        // Bit 0 mirrors the rect around the draw point.
        sprite.getFrameBounds(r, 1, 100, 50, 1);
        assertArrayEquals(new int[] {80, 50, 100, 70}, r);
    }

    @Test
    public void emptyEntryAndIndexesOutOfRangeAreEmptyFrames() {
        Sprite sprite = new Sprite();
        sprite.load(new byte[0], 0);
        assertEquals(0, sprite.getFrameCount(0));
        assertEquals(1, sprite.paletteCount);
        sprite = loadTestSprite();
        // Board passes -1 and -2 when an animation is shorter than it expects.
        assertEquals(0, sprite.getFrameCount(-1));
        assertEquals(0, sprite.getFrameDuration(0, -2));
        int[] r = new int[4];
        sprite.getBounds(r, 0, -2, 10, 20, 0);
        assertArrayEquals(new int[] {10, 20, 10, 20}, r);
        assertEquals(0, sprite.getFrameWidth(5));
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndLineBreaks() {
        Sprite sprite = loadTestSprite();
        // Room for "word word" but not for a third word; the palette code takes no room.
        sprite.measure("word");
        int half = Sprite.measuredWidth >> 1;
        sprite.measure("word word");
        int width = Sprite.measuredWidth + half;
        String text = "\\1word word word\nword";
        Sprite.wrapBuffer = new short[200];
        assertEquals(3, sprite.layoutText(text, width)[0]);
        String wrapped = sprite.wrapText(text, width);
        assertEquals("\\1word word\nword\nword", wrapped);
        sprite.measure(wrapped);
        assertEquals(3 * (sprite.getLineHeight() + sprite.getLineSpacing()), Sprite.textHeight);
    }
}

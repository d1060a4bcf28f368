import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frame rects, animations and font metrics read from a pack entry. The art is a blank placeholder:
 * frames draw nothing and only their rects take part in layout. Text drawn through a font sprite
 * uses the phone's own font, in a colour per palette.
 *
 * Entry format, little-endian; reading stops at the end of the entry and what is missing is 0, so
 * a 0-byte entry is a sprite with no frames and no animations:
 *   u16 F;  F x {s16 x, s16 y, u16 w, u16 h}           frame rects, relative to the draw point
 *   u16 A;  A x {u16 n; n x {u16 frame, u8 duration}}  animations: frame lists, durations in ticks
 *   u8 P palette count (0 counts as 1);  u8 H font height;  u8 S line spacing
 * An index out of range (frame, animation or frame in an animation) is an empty frame.
 */
final class Sprite {
   /**
    * Line table written by layoutText: [0] line count, then the end offset of each line. The
    * caller assigns it.
    */
   static short[] wrapBuffer;
   /**
    * Size of the last string measured or drawn: width of its widest line, and its line count times
    * the line pitch.
    */
   static int measuredWidth;
   static int textHeight;
   /**
    * Text colour per palette; each is drawn over a one-pixel outline in black, or in white for
    * black text, so it reads on dark and on light backgrounds.
    */
   private static final int[] TEXT_COLORS = new int[]{0xFFFFFF, 0xFFE000, 0x80D0FF, 0x000000, 0xFF9000, 0x90FF90};
   /**
    * Frame indices per animation; durations holds the matching tick counts.
    */
   short[][] animations = new short[0][];
   private byte[][] durations = new byte[0][];
   /**
    * Four values per frame: x, y, width, height.
    */
   private int[] frames = new int[0];
   int paletteCount = 1;
   private int fontHeight;
   private int lineSpacing;
   private int palette;
   private Font font;
   private int readPos;

   private int read(byte[] data, int bytes) {
      int value = 0;

      for(int i = 0; i < bytes; ++i) {
         if (this.readPos < data.length) {
            value |= (data[this.readPos] & 255) << (i << 3);
         }

         ++this.readPos;
      }

      return value;
   }

   final void load(byte[] data, int offset) {
      this.readPos = offset;
      this.frames = new int[this.read(data, 2) << 2];

      for(int i = 0; i < this.frames.length; i += 4) {
         this.frames[i] = (short)this.read(data, 2);
         this.frames[i + 1] = (short)this.read(data, 2);
         this.frames[i + 2] = this.read(data, 2);
         this.frames[i + 3] = this.read(data, 2);
      }

      int count = this.read(data, 2);
      this.animations = new short[count][];
      this.durations = new byte[count][];

      for(int anim = 0; anim < count; ++anim) {
         int length = this.read(data, 2);
         this.animations[anim] = new short[length];
         this.durations[anim] = new byte[length];

         for(int i = 0; i < length; ++i) {
            this.animations[anim][i] = (short)this.read(data, 2);
            this.durations[anim][i] = (byte)this.read(data, 1);
         }
      }

      this.paletteCount = Math.max(this.read(data, 1), 1);
      this.fontHeight = this.read(data, 1);
      this.lineSpacing = this.read(data, 1);
      this.font = null;
   }

   /**
    * Blank art: nothing is drawn. flags bit 0 mirrors the frame horizontally (see getFrameBounds).
    */
   final void paintFrame(Graphics g, int frame, int x, int y, int flags) {
   }

   /**
    * The last two arguments are 0 at every call.
    */
   final void paintFrame(Graphics g, int frame, int x, int y, int flags, int unusedX, int unusedY) {
      this.paintFrame(g, frame, x, y, flags);
   }

   final void drawAnimation(Graphics g, int anim, int frameInAnim, int x, int y, int flags) {
      this.paintFrame(g, this.animationFrame(anim, frameInAnim), x, y, flags);
   }

   /**
    * The frame SoundPlayer.draw shows; the last two arguments are 0 at every call.
    */
   final void paint(Graphics g, int anim, int frameInAnim, int x, int y, int flags, int unusedX, int unusedY) {
      this.drawAnimation(g, anim, frameInAnim, x, y, flags);
   }

   private boolean hasStep(int anim, int frameInAnim) {
      return anim >= 0 && anim < this.animations.length && frameInAnim >= 0 && frameInAnim < this.animations[anim].length;
   }

   /**
    * Frame index of a step of an animation, -1 when either index is out of range.
    */
   private int animationFrame(int anim, int frameInAnim) {
      return this.hasStep(anim, frameInAnim) ? this.animations[anim][frameInAnim] : -1;
   }

   /**
    * One value of a frame's rect (0 x, 1 y, 2 width, 3 height); 0 for a frame out of range.
    */
   private int frameValue(int frame, int field) {
      return frame >= 0 && frame < this.frames.length >> 2 ? this.frames[(frame << 2) + field] : 0;
   }

   /**
    * Fills r with {left, top, right, bottom} of the frame drawn at (x, y); an empty frame gives
    * {x, y, x, y}.
    */
   final void getFrameBounds(int[] r, int frame, int x, int y, int flags) {
      int left = this.frameValue(frame, 0);
      if ((flags & 1) != 0) {
         left = -left - this.frameValue(frame, 2);
      }

      r[0] = x + left;
      r[1] = y + this.frameValue(frame, 1);
      r[2] = r[0] + this.frameValue(frame, 2);
      r[3] = r[1] + this.frameValue(frame, 3);
   }

   final void getBounds(int[] r, int anim, int frameInAnim, int x, int y, int flags) {
      this.getFrameBounds(r, this.animationFrame(anim, frameInAnim), x, y, flags);
   }

   final int getFrameWidth(int frame) {
      return this.frameValue(frame, 2);
   }

   final int getFrameHeight(int frame) {
      return this.frameValue(frame, 3);
   }

   final int getModuleCount() {
      return this.frames.length >> 2;
   }

   final int getFrameCount(int anim) {
      return anim >= 0 && anim < this.animations.length ? this.animations[anim].length : 0;
   }

   /**
    * Ticks the step stays on screen; 0 when out of range.
    */
   final int getFrameDuration(int anim, int frameInAnim) {
      return this.hasStep(anim, frameInAnim) ? this.durations[anim][frameInAnim] & 255 : 0;
   }

   /**
    * Current palette; for a font it is the text style (colour). -1 keeps the current one.
    */
   final void setPalette(int palette) {
      if (palette >= 0) {
         this.palette = palette;
      }
   }

   /**
    * Colour data for a palette; blank art has no colours to change.
    */
   final void setPalette(int palette, byte[] data) {
   }

   /**
    * Blank art keeps no images, so there is no cache to build (kind 0 graphics, 1 fonts; -1, -1
    * means all units).
    */
   final void buildCache(int palette, int kind, int first, int last) {
   }

   /**
    * load keeps no raw image data, so there is nothing to drop; rects, animations and metrics stay.
    */
   final void finishBuild() {
   }

   final void releaseFrame(int palette, int unit) {
   }

   /**
    * The phone's font is the largest system font not taller than the entry's font height, or the
    * small one.
    */
   private Font font() {
      if (this.font == null) {
         this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         Font larger = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         if (larger.getHeight() <= this.fontHeight) {
            this.font = larger;
         }

         larger = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         if (larger.getHeight() <= this.fontHeight) {
            this.font = larger;
         }
      }

      return this.font;
   }

   final int getLineHeight() {
      return this.font().getHeight();
   }

   final int getLineSpacing() {
      return this.lineSpacing;
   }

   final void setLineSpacing(int spacing) {
      this.lineSpacing = spacing;
   }

   /**
    * The phone's font needs no glyph map, so the map is not kept.
    */
   final void setCharMap(byte[] map) {
   }

   private int pitch() {
      return this.getLineHeight() + this.lineSpacing;
   }

   /**
    * A backslash followed by a digit switches the palette and is not drawn.
    */
   private static boolean isPaletteCode(String text, int i) {
      return text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9';
   }

   private int width(String text, int from, int to) {
      int width = 0;

      for(int i = from; i < to; ++i) {
         if (isPaletteCode(text, i)) {
            ++i;
         } else {
            width += this.font().charWidth(text.charAt(i));
         }
      }

      return width;
   }

   final void measure(String text) {
      int lines = 1;
      int start = 0;
      measuredWidth = 0;

      for(int i = 0; i <= text.length(); ++i) {
         if (i == text.length() || text.charAt(i) == '\n') {
            measuredWidth = Math.max(measuredWidth, this.width(text, start, i));
            start = i + 1;
            if (i < text.length()) {
               ++lines;
            }
         }
      }

      textHeight = lines * this.pitch();
   }

   /**
    * A line ending at a space or a line break continues after it; a line cut inside a word
    * continues at the cut.
    */
   private static int nextLineStart(String text, int end) {
      return end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
   }

   private static int lineStart(String text, short[] lines, int line) {
      return line == 1 ? 0 : nextLineStart(text, lines[line - 1]);
   }

   /**
    * Writes the end offset of each line to lines[1..n] and n to lines[0]. A line ends at '\n' or
    * at the last space that keeps it within width; a word wider than width is cut, keeping at
    * least one character per line.
    */
   private int breakLines(String text, int width, short[] lines) {
      int count = 0;
      int start = 0;
      int space = -1;
      int lineWidth = 0;
      int i = 0;

      while(i < text.length()) {
         if (isPaletteCode(text, i)) {
            i += 2;
            continue;
         }

         char c = text.charAt(i);
         if (c != '\n') {
            if (c == ' ') {
               space = i;
            }

            lineWidth += this.font().charWidth(c);
            if (lineWidth <= width || i == start) {
               ++i;
               continue;
            }

            if (space > start) {
               i = space;
            }
         }

         ++count;
         lines[count] = (short)i;
         start = i = nextLineStart(text, i);
         space = -1;
         lineWidth = 0;
      }

      ++count;
      lines[count] = (short)text.length();
      lines[0] = (short)count;
      return count;
   }

   final String wrapText(String text, int width) {
      short[] lines = new short[text.length() + 2];
      int count = this.breakLines(text, width, lines);
      StringBuffer wrapped = new StringBuffer();

      for(int line = 1; line <= count; ++line) {
         if (line > 1) {
            wrapped.append('\n');
         }

         wrapped.append(text.substring(lineStart(text, lines, line), lines[line]));
      }

      return wrapped.toString();
   }

   final short[] layoutText(String text, int width) {
      this.breakLines(text, width, wrapBuffer);
      return wrapBuffer;
   }

   /**
    * Top of a block of text of the given height: BOTTOM puts its bottom at y, VCENTER its middle
    * (also when TOP is set too), otherwise its top.
    */
   private static int blockTop(int y, int height, int anchor) {
      if ((anchor & Graphics.BOTTOM) != 0) {
         return y - height;
      } else {
         return (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
      }
   }

   /**
    * Draws text[from, to) as one line with its top at y, aligned on x by HCENTER or RIGHT, and
    * switches the palette at each code.
    */
   private void drawLine(Graphics g, String text, int from, int to, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= this.width(text, from, to) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= this.width(text, from, to);
      }

      g.setFont(this.font());
      int run = from;

      for(int i = from; i <= to; ++i) {
         if (i == to || isPaletteCode(text, i)) {
            if (i > run) {
               String part = text.substring(run, i);
               int color = TEXT_COLORS[this.palette % TEXT_COLORS.length];
               g.setColor(color == 0 ? 0xFFFFFF : 0);
               g.drawString(part, x - 1, y, Graphics.TOP | Graphics.LEFT);
               g.drawString(part, x + 1, y, Graphics.TOP | Graphics.LEFT);
               g.drawString(part, x, y - 1, Graphics.TOP | Graphics.LEFT);
               g.drawString(part, x, y + 1, Graphics.TOP | Graphics.LEFT);
               g.setColor(color);
               g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
               x += this.width(text, run, i);
            }

            if (i < to) {
               ++i;
               this.palette = text.charAt(i) - '0';
            }

            run = i + 1;
         }
      }
   }

   /**
    * Draws the lines of text split at '\n'; the anchor places the whole block. Also measures it.
    */
   final void drawString(Graphics g, String text, int x, int y, int anchor) {
      this.measure(text);
      int top = blockTop(y, textHeight, anchor);
      int start = 0;

      for(int i = 0; i <= text.length(); ++i) {
         if (i == text.length() || text.charAt(i) == '\n') {
            this.drawLine(g, text, start, i, x, top, anchor);
            top += this.pitch();
            start = i + 1;
         }
      }
   }

   /**
    * Draws lines of a layoutText table from firstLine on, lineCount of them or all the rest when
    * lineCount is -1; the anchor places the block of drawn lines.
    */
   final void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
      int count = lines[0] - firstLine;
      if (lineCount >= 0 && lineCount < count) {
         count = lineCount;
      }

      int top = blockTop(y, count * this.pitch(), anchor);

      for(int line = firstLine + 1; line <= firstLine + count; ++line) {
         this.drawLine(g, text, lineStart(text, lines, line), lines[line], x, top, anchor);
         top += this.pitch();
      }
   }
}

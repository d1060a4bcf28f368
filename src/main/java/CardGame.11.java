public final class CardGame extends GameCanvas {
  public static GameState board;
  private static String currentTitle;
  private static Sprite[] frameWidgets;
  private static int eventTicks;
  public static byte activeMode;

  private static int[] palette = {0xC00000, 0xA0E0E0, 0xFFFF80};

  private static void handleEvent(int event) {
    eventTicks = 0;

    currentEvent = event;
    if (event == 10) {
      needsRedraw = true;
      assignSoftKeys(-1, -1);
      return;
    } else if (currentEvent == 7) {
      // Top and bottom frame pieces, centred horizontally
      frameWidgets[0].draw(bufferGraphics, 0, getScreenWidth() >> 1, 0, 0);
      frameWidgets[0].draw(bufferGraphics, 1, getScreenWidth() >> 1, getScreenHeight(), 0);

      Sprite.setSlot(frameWidgets[0], 0);
      requestRedraw();
    } else if (currentEvent == 9) {
      // The resource is freed before the mode switch, and both pieces are redrawn in the new mode.
      freeResource(frameWidgets[0], 0);
      frameWidgets[0].setMode(1);
      frameWidgets[0].draw(bufferGraphics, 0, getScreenWidth() >> 1, 0, 0);
      frameWidgets[0].draw(bufferGraphics, 1, getScreenWidth() >> 1, getScreenHeight(), 0);

      Sprite.setSlot(frameWidgets[0], 1);
      requestRedraw();
    }
  }

  public static boolean needsRedraw;

  private static int frameTime = 20;
  private static byte state2;
  private static int elapsed;
  private static boolean blinkOn;

  public static Sprite[] sprites;
  public static Sprite[] bagList;

  private static void resetBlink() {
    elapsed = 0;
    blinkOn = false;
  }

  // Toggles the blink state each time the accumulated frame time exceeds the limit
  private static boolean blink(int limit) {
    elapsed += frameDelta;
    if (elapsed > limit) {
      // The overshoot is dropped rather than carried, so each half-period is at least limit plus
      // one frame.
      elapsed = 0;
      blinkOn = !blinkOn;
    }
    return blinkOn;
  }

  private static boolean canAdvance;

  protected final void process() {
    super.process();
  }

  private static boolean hasInput() {
    int key;
    // Both -1 and 0 count as no key. Queued keys are cleared when nothing is pressed.
    if (((key = pollKey()) != -1) && (key != 0)) {
      return true;
    }
    clearKeys();
    return false;
  }

  private static int lastKey;

  private static boolean updateState() {
    // Key 19 skips straight to state 4, ending the sequence. Only this and state 4 return false.
    if ((lastKey = readKey()) == 19) {
      setState2((byte) 4);
      assignSoftKeys(4, -1);
      return false;
    }

    switch (state2) {
      case 0:
        if (canAdvance) {
          setState2((byte) 1);
        }
        break;
      case 1:
        if (canAdvance) {
          setState2((byte) 2);
        }
        break;
      case 2:
        // Strips widen by 4 per update until they pass rowHeight, then the banner holds for over
        // 200 ms of frameDelta before closing.
        if (barWidth > rowHeight) {
          counterA += frameDelta;
          if (counterA > 200) {
            setState2((byte) 3);
          }
        } else {
          barWidth += 4;
        }

        break;
      case 3:
        if (barWidth > 0) {
          barWidth -= 4;
        } else {
          setState2((byte) 4);
        }
        break;
      case 4:
        return false;
    }
    requestRedraw();
    return true;
  }

  private static void renderState(boolean clearCanvas) {
    if (gameOver) {
      return;
    }
    switch (state2) {
      case 0:
        drawFrame();
        controller.draw();
        controller.step();
        // This is read by the next updateState, so states 0 and 1 advance only after the
        // controller reports done.
        canAdvance = controller.isDone();
        break;
      case 1:
        drawFrame();
        break;
      case 2:
        drawBars();
        break;
      case 3:
        drawBars();
        break;
    }
    assignSoftKeys(-1, 2);
    drawSoftKeys();
  }

  private static int barWidth;

  private static int rowHeight;

  // Reveals the banner sprite in horizontal strips whose height grows with barWidth
  private static void drawBars() {
    int drawX = getScreenWidth() >> 1;
    int drawY = getScreenHeight() >> 1;
    int i;
    int[] bounds = new int[4];
    int flag;
    // A nonzero frameOverride wins. Otherwise the status frame is offset by 4, plus 1 when status
    // 4 or 5 is highlighted.
    if ((flag = 0 + board.frameOverride) == 0 && board.status >= 0) {
      flag = 4 + board.getStatusFrame();

      if (board.status == 4 || board.status == 5) {
        flag += board.isHighlighted() ? 1 : 0;
      }

    }
    sprites[10].getBounds(bounds, flag, drawX, drawY, 0);
    rowHeight = (bounds[3] - bounds[1]) >> 2;
    drawFrame();
    if (barWidth < bounds[3]) {
      for (i = 0; i < rowHeight; i++) {
        // Each strip starts at a multiple of rowHeight and is barWidth tall, so the strips grow
        // together until they meet. With a 40-pixel-tall sprite, rowHeight is 10 and strips start
        // at 0, 10, 20 and so on.
        graphics.setClip(bounds[0], bounds[1] + (i * rowHeight), bounds[2], barWidth);
        sprites[10].draw(graphics, flag, drawX, drawY, 0);
      }
      // The clip is reset to the full screen (double the centre point) so later drawing is not cut
      // to the last strip.
      graphics.setClip(0, 0, drawX << 1, drawY << 1);

    } else {
      sprites[10].draw(graphics, flag, drawX, drawY, 0);
    }
  }

  private static void drawFrame() {
    int drawX = getScreenWidth() >> 1;
    int drawY = getScreenHeight() >> 1;
    graphics.setColor(0);
    // The 36-pixel band leaves a one-pixel gap inside each border line, at drawY-19 and drawY+18.
    graphics.fillRect(0, drawY - 18, drawX << 1, 36);
    graphics.drawLine(0, drawY - 20, drawX << 1, drawY - 20);
    graphics.drawLine(0, drawY + 19, drawX << 1, drawY + 19);
  }

  private static void setState2(byte value) {
    switch (value) {
      case 0: {
        controller.reset(0, 1);
        controller.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
        canAdvance = false;
        break;
      }

      // Entering state 1 restarts the strip animation from zero width.
      case 1: {
        barWidth = 0;
        canAdvance = true;
        break;
      }

      case 2: {
        counterA = 0;
        break;
      }


    }
    state2 = value;
  }

  private static int[][] menuAnchors = new int[][]{{0, 0}, {90, 45},
          {60, 25},
          {27, 45}};

  private static int[][] cachedLayout = null;

  private static boolean landed;

  private static int counterA;

  private static SoundPlayer controller;

  private static int scrollY;

  private static int fallCounter;

  private static void resetScroll2() {
    scrollY = getScreenHeight() + bagList[1].getHeight() + 38;
    fallCounter = 0;
    landed = true;
  }

  public static boolean gameOver;

  private static int panelHeight = 51;

}

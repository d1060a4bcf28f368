import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
  public static int[] score;
  private static int[][] CARD_SLOTS = { { 152, 10 }, { 161, 4 }, { 164, 8 }, { 146, 12 }, { 155, 6 }, { 149, 2 }, { 158, 0 }, { 7, 14 } };
  private static int cornerRadius = 20;
  private static int[][] bubbleOffsets = { { 0, 0 }, { 200, 75 }, { 120, 50 }, { 40, 75 } };
  private String pendingText;
  private short[] imageMetrics;

  private static int[][] cachedPositions = null;

  private int[] animState = new int[12]; // Animation state

  // index 0 is the box type
  // 1 opening progress
  // 2 text id
  // 3 line offset
  // 4 direction back
  // 5 direction forward
  // 6 page count
  // 7 read position in the text
  // 8 skip-input flag
  // 9 state
  // 10 total height
  // 11 icon

  private short[] cellShorts; // Text layout; index 0 is the line count
  private String currentText;

  private boolean inputLocked = false;

  static Sprite[] hudSprites;
  private static Sprite[] dialogSprites;
  static Sprite[] buttonsF;

  private Image backgroundImage; // Background
  private Image buttonImage;
  private Image cursorImage;

  public int[] cardState;
  public byte mode; // Current state
  public Game game;
  public Unit player;
  public boolean dirty; // Redraw background indicator

  public static int[] btnheld = { -1, -1, -1, -1 };

  private void drawItemList2() {
    Sprite spr = hudSprites[2];
    Card[] cards = player.cards;
    // The count is clamped to 0..cards.length so it never reads past the array.
    int countCards = Math.max(Math.min(game.counts[0], cards.length), 0);
    int currentCount = Math.min(player.cardCount(), 10);

    int cardWidth = spr.frameWidth(0);
    int cardGap = cardWidth + 2;
    int totalSpan;
    // When the row would be wider than 230 pixels, the gap shrinks until the row fits. With
    // 50-pixel cards and 6 cards the span is 5*52+50 = 310, so the gap drops by (310-230+50)/6 =
    // 21 to 31 and the span becomes 205. With no cards the span is negative, so the division is
    // never reached.
    if ((totalSpan = (currentCount - 1) * cardGap + cardWidth) > 230) {
      cardGap -= (totalSpan - 230 + cardWidth) / currentCount;
      totalSpan = (currentCount - 1) * cardGap + cardWidth;
    }
    int sx = ((240 - totalSpan) >> 1);

    for (int z = 0; z < countCards; z++) {
      if (cards[z] == null) {
        continue;
      }

      // Each call raises the card 10 pixels until it rests at y 275, so cards slide in from below.
      // score needs an entry for every drawn index.
      score[z] = Math.max(score[z] - 10, 275);
      int cardFrame = cards[z].kind;

      hudSprites[2].setPalette(cards[z].suit - 1);
      hudSprites[2].drawFrame(graphics, cardFrame, sx, score[z], 0, 0, 0);
      sx += cardGap;
      cards[z].weight = 0;
    }
  }

  private void drawPanel(int x, int y, int w, int h) {
    // The frame is four nested rectangles in Theme.colors[0..3], each one pixel further in, so
    // Theme.colors needs four entries.
    drawImageRegion(backgroundImage, 0, 0, w, h, 0, 0, y, 20);
    for (int i = 0; i < 4; i++) {
      graphics.setColor(Theme.colors[i]);
      graphics.drawRect(i, y + i, w - (i << 1) - 1, h - (i << 1) - 1);
    }
  }

  private void drawFilledRoundPanel(int x, int y, int w, int h) {
    drawRoundBox(x, y, w, h, true);
  }

  private void drawRoundBox(int x, int y, int w, int h, boolean filled) {
    if (filled) {
      drawImageRegion(backgroundImage, 0, 0, w - 3, h - 3, 0, x + 3, y + 3, 20);
    }
    for (int i = 0; i < 4; i++) {
      graphics.setColor(Theme.colors[i]);
      graphics.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1, 5, 5);
    }
  }

  private void drawCharacterRow() {
    Card[] cards = player.cards;
    int count = 0;

    // Type 3 shows at most 10 cards at a time, paged by scrollOffset.
    count = game.gameType == 3 ? (player.cardCount() > 10 ? 10 : player.cardCount()) : player.cardCount();

    int slotWidth = hudSprites[2].frameWidth(0) + 2;
    int totalWidth = slotWidth;
    int th4Height = slotWidth - 2;
    int startX;
    if ((totalWidth = (count - 1) * slotWidth + th4Height) > 230) {
      slotWidth -= (totalWidth - 230 + th4Height) / count;
      totalWidth = (count - 1) * slotWidth + th4Height;
    }
    // In mode 8 the layout is computed but nothing is drawn.
    if (mode == 8) {
      return;
    }

    if (mode != 7)
      if (game.phase == 0) {
        cursor2.play(0, -1);
      }
    if (game.gameType == 3) {
      int tst = 0;
      int ln = cards.length;
      startX = (240 - totalWidth) >> 1;
      for (int j = scrollOffset; j < ln; j++) {
        if (cards[j] == null) {
          continue;
        }
        // Selected or locked cards rise 6 pixels per frame up to 12 while menuState2 is 1 or 3.
        if ((mode == 5 || mode == 9) && (cards[j].selected || cards[j].locked)) {
          if (menuState2 == 1 || menuState2 == 3) {
            if (cards[j].weight < 12) {
              cards[j].weight += 6;
            } else {
              cards[j].weight = 12;
            }
          }
        }
        // Other cards ease back toward 0 by 6 per frame and snap to 0 once within 6.
        if (!cards[j].selected && !cards[j].locked) {
          if (cards[j].weight > 6) {
            cards[j].weight -= 6;
          } else if (cards[j].weight < -6) {
            cards[j].weight += 6;
          } else {
            cards[j].weight = 0;
          }
        }
        if (tst < 10) {
          int sprIdxY = 0;

          int cardFrameIdx = cards[j].kind;
          int sprIdxDirection = 0;

          // A positive weight lifts the card above the 275 baseline.
          int sy = 275 - cards[j].weight;

          hudSprites[2].setPalette(cards[j].suit - 1);
          hudSprites[2].drawFrame(graphics, cardFrameIdx, startX, sy, sprIdxY, sprIdxDirection, 0);

          if (cards[j].selected) {
            drawImageRegion(buttonImage, 0, 0, 52, 74, 0, startX, sy + 1, 4 | 2);
          } else if (cards[j].locked) {

            // The locked overlay blinks, shown 3 frames out of every 6.
            if (frameCount % 6 < 3) {
              drawImageRegion(cursorImage, 0, 0, 52, 74, 0, startX, sy + 1, 4 | 2);
            }
          }

          if (j == selectedIndex2 && (mode == 5 || mode == 9)) {
            cursor2.setPosition(startX - 3, sy + 1);
            // The cursor is hidden while its card sits below the baseline or input is locked.
            if (cards[j].weight > -1 && !inputLocked) {
              if (menuState2 != 4) {
                cursor2.update();
                cursor2.paint();
              }
            }
          }

          startX += slotWidth;
          tst++;
        }
      }
    } else {
      startX = (240 - totalWidth) >> 1;
      for (int i = 0; i < cards.length; i++) {
        if (cards[i] == null) {
          continue;
        }

        int sprIdxY = 0;

        int cardFrameIdx = cards[i].kind;
        int sprIdxDirection = 0;

        hudSprites[2].setPalette(cards[i].suit - 1);

        if (mode == 5) {
          if (!cards[i].selected || menuState2 != 1) {
          } else {
            if (cards[i].weight < 12) {
              cards[i].weight += 6;
            } else {
              cards[i].weight = 12;
            }
          }
        } else if (mode == 2) {
          if (!(player.activeIndex == i) || menuState2 != 1) {

          } else {
            if (cards[i].weight < 12) {
              cards[i].weight += 6;
            } else {
              cards[i].weight = 12;
            }
          }
        }
        if (!cards[i].selected) {
          if (cards[i].weight > 6) {
            cards[i].weight -= 6;
          } else if (cards[i].weight < -6) {
            cards[i].weight += 6;
          } else {
            cards[i].weight = 0;
          }
        }
        int sy = 275 - cards[i].weight;

        // Cards pushed more than 36 pixels down are not drawn but still take up their slot.
        if (cards[i].weight > -37) {
          hudSprites[2].drawFrame(graphics, cardFrameIdx, startX, sy, sprIdxY, sprIdxDirection, 0);

          if (cards[i].selected) {
            drawImageRegion(buttonImage, 0, 0, 52, 74, 0, startX, sy + 1, 4 | 2);
          }
          if (i == selectedIndex2 && mode == 5) {
            cursor2.setPosition(startX - 3, sy + 1);
            if (cards[i].weight > -1 && !inputLocked) {
              cursor2.update();
              cursor2.paint();
            }

          }

        }

        startX += slotWidth;
      }
    }
    // Type 3 shows an arrow only where more cards lie in that direction. Other types show both
    // arrows whenever there are more than 10 cards.
    if (game.gameType == 3) {
      if (player.cardCount() > 10) {
        startX = (screenWidth() - totalWidth) >> 1;
        if (player.cardCount() > scrollOffset + 10) {
          rightArrow.setPosition(startX + totalWidth - 1, 275);
          rightArrow.update();
          rightArrow.paint();
        }
        if (scrollOffset > 0) {
          leftArrow.setPosition(startX - 1, 275);
          leftArrow.update();
          leftArrow.paint();
        }
      }
    } else {
      if (player.cardCount() > 10) {
        startX = (screenWidth() - totalWidth) >> 1;
        rightArrow.setPosition(startX + totalWidth - 1, 275);
        leftArrow.setPosition(startX - 1, 275);
        rightArrow.update();
        rightArrow.paint();
        leftArrow.update();
        leftArrow.paint();
      }
    }
  }

  private void loadTitle() {
    pendingText = game.currentSpeaker().currentLine();
  }

  private void loadTitleFromState() {
    if (pendingText == null)
      return;

    // Side 0 draws no bubble but still sets animating2. bubbleOffsets is indexed by side, so side
    // must be 0..3.
    if (game.currentSpeaker().side > 0) {
      drawSpeechBubble(pendingText, bubbleOffsets[game.currentSpeaker().side][0],
          bubbleOffsets[game.currentSpeaker().side][1], true, game.currentSpeaker().side);
    }

    animating2 = true;
  }

  private void showTitleFor(Unit object) {
    if (pendingText == null)
      return;

    if (object.side > 0) {
      drawSpeechBubble(pendingText, bubbleOffsets[object.side][0], bubbleOffsets[object.side][1], true,
          object.side);
    }

    animating2 = true;
  }

  private static void drawSpeechBubble(String text, int x, int y, boolean visible, int direction) {

    Sprite spr = dialogSprites[1];
    // Only tail-less bubbles are wrapped, to the space from x to the right edge.
    if (!visible) {
      text = spr.wrapText(text, screenWidth() - x);
    }

    spr.measureText(text);
    spr.setFontStyle(3);

    // The text gets 10 pixels of padding, with a minimum box of 50 by 20.
    int w = Sprite.textWidth() + 10;
    w = Math.max(w, 50);
    int h = Sprite.textHeight() + 10;
    h = Math.max(h, 20);

    // The bubble is kept 5 pixels inside the 240-pixel width, and the anchor x moves with it so
    // the tail and text stay centred. For x 20 and width 80, startX would be -20, so x becomes 45
    // and startX 5.
    int startX = x - (w >> 1);
    if (startX < 0) {
      x += Math.abs(startX) + 5;
      startX = 5;
    } else {
      if ((startX + w) > 240) {
        x = 240 - (w >> 1) - 5;
        startX = 240 - w - 5;
      }
    }

    graphics.setColor(0xffffff);
    graphics.fillRoundRect(startX, y, w, h, cornerRadius, cornerRadius);

    graphics.setColor(0x0);
    graphics.drawRoundRect(startX, y, w, h, cornerRadius, cornerRadius);

    // The tail is a black triangle covered by a white one a pixel smaller, which leaves an
    // outline. Direction 1 leans the tip 6 pixels right, 3 leans it left, and 2 points straight
    // down.
    if (visible) {
      graphics.setColor(0x0);
      int z = 0;
      switch (direction) {
        case 2:
          z = x;
          break;
        case 1:
          z = x + 6;
          break;
        case 3:
          z = x - 6;
          break;

      }

      // On bubbles wider than 100 pixels the tail shifts an eighth of the width toward its side.
      if (visible && w > 100) {
        int sw = 0;

        if (direction == 3) {
          sw = -(w >> 3);
        }
        if (direction == 1) {
          sw = (w >> 3);
        }

        graphics.fillTriangle(x - 6 + sw, y + h, x + 6 + sw, y + h, z + sw, y + h + 5);
        graphics.setColor(0xffffff);
        graphics.fillTriangle(x - 5 + sw, y + h, x + 6 + sw, y + h, z + sw, y + h + 4);
      } else {
        graphics.fillTriangle(x - 6, y + h, x + 6, y + h, z, y + h + 5);
        graphics.setColor(0xffffff);
        graphics.fillTriangle(x - 5, y + h, x + 6, y + h, z, y + h + 4);
      }
    }
    spr.drawText(graphics, text, x, y + (h >> 1), 3);
  }

  private void drawTiledBackground() {
    if (!dirty)
      return;

    int h = backgroundImage.getHeight();
    for (int y = 0; y < screenHeight(); y += h) {
      drawImage(backgroundImage, 0, y, 20);
    }
  }

  private static int menuState;
  private static String menuText;
  private SoundPlayer leftArrow;
  private SoundPlayer rightArrow;
  SoundPlayer cursor2;
  private SoundPlayer labelI;
  private SoundPlayer activeButton;
  private SoundPlayer bossEffect;
  private SoundPlayer activeOption;

  private void setMenuState(int i) {
    menuState = i;
    // menuText and activeOption are cleared first, so states without them leave null. State 2
    // plays no sound.
    menuText = null;
    activeOption = null;

    switch (menuState) {
      case 0:
        menuText = getText(188);
        getText(192);
        bossEffect.play(0, 1);
        activeOption = bossEffect;
        break;

      case 1:
        menuText = getText(189);
        activeButton.play(0, 1);
        activeOption = activeButton;
        break;

      case 2:
        menuText = getText(189);
        if (cardState[2] == 2) {
          getText(190);
        }
        break;

      default:
        break;
    }
  }

  private void beginScreen() {
    if (cardState[2] == 2) {
      if (saveBytes != null) {
        // Clears the bit for the current slot; slot 2 clears mask 0x04.
        saveBytes[163] = (byte) (saveBytes[163] & (byte) ~(1 << currentSlot2));
      }
      hintCounter = 6;
    } else {
      if (saveBytes != null) {
        if (cardState[2] == 0) {
          saveBytes[5] = 0;
        } else if (cardState[2] == 1) {
          saveBytes[54] = 0;
        }
      }
      hintCounter = 2;
    }

    setSelection(-1, -1);
    dirty = true;
    enterState(8);
    saveState();
  }

  private static void drawStarfield() {
    graphics.setClip(0, 0, 240, 320);
    int grid = 5;
    int ln = 15 * 2;
    // Stars are built once and shared statically as {x offset, y, size 1..3, color}. Starting y
    // values are spread evenly down the 320-pixel height, e.g. star 15 starts at 160 plus jitter.
    if (cachedPositions == null) {
      cachedPositions = new int[ln][];
      for (int k = 0; k < ln; k++) {
        cachedPositions[k] = new int[4];

        cachedPositions[k][0] = random(0, 44);

        cachedPositions[k][1] = k * 320 / ln;
        cachedPositions[k][1] += random(0, 10);

        cachedPositions[k][2] = random(0, 20) % 3 + 1; // size
        cachedPositions[k][3] = random(0, 3); // color
        // Slot 3 replaces the palette index with the colour value itself.
        cachedPositions[k][3] = Palette.colors[cachedPositions[k][3]];
      }
    }

    for (int k = 0; k < ln; k++) {
      // Each frame the offset drifts and may flip sign, and the star falls at least one pixel.
      // Past 320 it respawns near the top.
      cachedPositions[k][0] += random(0, 3);
      if ((random(0, 20) % 2) == 1) {
        // Randomly mirrors the star's horizontal offset
        cachedPositions[k][0] = -cachedPositions[k][0];
      }
      cachedPositions[k][1] += random(0, 2) + 1;
      if (cachedPositions[k][1] > 320) {
        cachedPositions[k][0] = (short) random(0, 44);
        cachedPositions[k][1] = (short) random(0, 10);
      }
    }

    // The 30 stars are drawn five times, each copy shifted 44 pixels across and 64 down and
    // wrapped into 240 by 320.
    for (int i = 0; i < grid; i++) {
      int top = i << 6;
      for (int k = 0; k < ln; k++) {
        graphics.setColor(cachedPositions[k][3]);
        int x = cachedPositions[k][0] + 44 * i;

        if (x < 0) {
          x += 240;
        }
        x %= 240;

        int y = cachedPositions[k][1] + top;
        y %= 320;
        graphics.fillRect(x, y, cachedPositions[k][2], cachedPositions[k][2]);
      }
    }
  }

  private void drawDialog(String dialogText, String topClickText, String bottomClickText,
      boolean topSelected) {
    Sprite spr = dialogSprites[2];
    int lineH = spr.lineHeight();
    int textH = spr.lineSpacing();

    imageMetrics = spr.layoutText(dialogText, screenWidth());

    // The popup fits the message lines plus three rows for the two choices and padding. Four lines
    // of 12+2 pixels give 7*14 = 98 pixels.
    int textHeight = (imageMetrics[0] + 3) * (lineH + textH);
    int popY = (screenHeight() - textHeight) >> 1;

    setClipArea(0, popY, screenWidth(), textHeight);

    // The area behind the popup is repainted first, depending on screenState. State 5 gets plain
    // white and no frame.
    if (screenState == 9) {
      drawBackground();
    } else if (screenState == 5) {
      setDrawColor(0xffffffff);
      fillArea(0, 0, screenWidth(), screenHeight());
    } else if (screenState > 11) {
      drawBottomPanel();
    }

    if (screenState != 5)
      drawPanel(0, popY, screenWidth(), textHeight);

    popY += (lineH + textH) >> 1;
    if (screenState == 4 || screenState == 5)
      drawRoundBoxText(dialogSprites[2], 3, dialogText, screenWidth() >> 1, popY, screenWidth() - 10,
          (lineH + textH) * 3, 0, 17);
    else
      drawRoundBoxText(dialogSprites[2], 0, dialogText, screenWidth() >> 1, popY, screenWidth() - 10,
          (lineH + textH) * 3, 0, 17);

    popY += (((lineH + textH) * imageMetrics[0]) + (textH << 1));
    if (topSelected) {
      // measureText sets Sprite.textX, so it must run before placeCursor.
      spr.measureText(topClickText);
      placeCursor(Sprite.textX, popY);
    } else {
      spr.measureText(bottomClickText);
      placeCursor(Sprite.textX, popY + (lineH + textH));
    }

    // The selected choice alternates between styles 0 and 1 with the parity of backHold. The other
    // choice keeps a fixed style: 3 in states 4 and 5, otherwise 0.
    int blinkFrame = ((backHold & 1) == 0) ? 0 : 1;
    if (screenState == 4 || screenState == 5) {
      spr.setFontStyle(!topSelected ? 3 : blinkFrame);
    } else {
      spr.setFontStyle(!topSelected ? 0 : blinkFrame);
    }
    spr.drawText(graphics, topClickText, screenWidth() >> 1, popY, 17);

    if (screenState == 4 || screenState == 5) {
      spr.setFontStyle(topSelected ? 3 : blinkFrame);
    } else {
      spr.setFontStyle(topSelected ? 0 : blinkFrame);
    }
    spr.drawText(graphics, bottomClickText, screenWidth() >> 1, popY + (lineH + textH), 17);

    if (!scrolling)
      needsRedraw = false;

    // The clip is restored so later drawing isn't limited to the popup.
    setClipArea(0, 0, screenWidth(), screenHeight());

  }

  private void showDialog(String dialogText, String topClickText, String bottomClickText,
      boolean topSelected) {
    drawDialog(dialogText, topClickText, bottomClickText, topSelected);
  }

  private static void drawArrowShape(int shape, int x, int y, int size, int color) {
    if (size < 1)
      return;

    setDrawColor(color);

    switch (shape) {
      case 0: // Pointing left
        // Line lengths change by 2 per step, so an odd size gives a single-pixel tip: size 5 draws
        // lengths 1, 3 and 5.
        for (int w = 0x1, px = x - (size >> 1), py = y + (size >> 1); w <= size; py--, px++, w = w + 0x2)
          drawLine(px, py, px, py + w);
        break;
      case 1: // Pointing right
        for (int w = size; w > 0; y++, x++, w = w - 0x2)
          drawLine(x, y, x, y + w);
        break;
      case 2: // Pointing up
        for (int w = 0x1, px = x + (size >> 1); w <= size; y++, px--, w = w + 0x2)
          drawLine(px, y, px + w, y);
        break;
      case 3: // Pointing down
        for (int w = size; w > 0; y++, x++, w = w - 0x2)
          drawLine(x, y, x + w, y);
        break;
    }

  }

  private void drawSpriteAt(int idx, int x, int y) {
    try {
      // Index 14 stands for the game's first character icon. Any exception while drawing leaves
      // the icon undrawn.
      if (idx == 14) {
        idx = game.characterIcons[0];
      }
      buttonsF[idx].drawFrameAt(graphics, 0, x, y, 0);
    } catch (Exception e) {
    }
  }

  private void showPage(int index, int mode, boolean skipInput, int direction) {
    setAnimation(index, mode, false, direction, -1);
  }

  private void setText(int index, String text, boolean skipInput, int direction, int direction2) {

    // The same string returns early, so repeated calls don't restart the opening animation.
    if (text.equals(currentText)) {
      return;
    }

    currentText = text;
    cellShorts = dialogSprites[1].layoutText(currentText, 145);

    // Passing -1 as the id keeps the layout made here instead of reloading the text by id.
    setAnimation(index, -1, false, direction, -1);

  }

  private void setAnimation(int h, int pos, boolean skipInput, int direction, int icon) {
    // Outside states 1..4 the remembered text id is dropped, so the early return below only skips
    // a box that is still active with the same id.
    if (animState[9] < 1 || animState[9] > 4) {
      animState[2] = -1;
    }

    if (animState[2] == pos && pos != -1) {
      return;
    }

    Sprite spr = dialogSprites[1];

    animState[9] = 1;
    animState[0] = h;
    animState[3] = 0;
    animState[1] = 0;

    animState[2] = pos;
    animState[8] = skipInput ? 1 : 0;
    animState[5] = direction;
    animState[4] = direction;

    animState[11] = -1;
    animState[6] = 1;

    // Type 3 locks input and returns before the generic layout, so cellShorts comes from
    // startTypedText.
    if (h == 3) {
      inputLocked = true;
      animState[7] = 0;
      startTypedText();
      return;
    } else if (h == 1) {
      inputLocked = true;
      cellShorts[0] = 4;
      animState[10] = (cellShorts[0] + 1) * (spr.lineHeight() + spr.lineSpacing());
      return;
    }

    if (pos != -1) {
      currentText = getText(pos);
      cellShorts = spr.layoutText(currentText, 145);
    }

    inputLocked = false;
    cellShorts[0] = 4;

    if (animState[0] == 2) {
      if (cellShorts[0] > 4) {
        animState[6] = (cellShorts[0] / 4) + ((cellShorts[0] % 4 > 0) ? 1 : 0);
        cellShorts[0] = 4;
      }
    }

    // The height always covers four lines: (4+1) rows of lineHeight+lineSpacing, e.g. 5*14 = 70
    // pixels.
    animState[10] = (cellShorts[0] + 1) * (spr.lineHeight() + spr.lineSpacing());
  }

  /**
   * Only type 2 drops its text id. Other boxes keep it, and state 4 still counts as active in
   * setAnimation, so a request for the same id is ignored. State 4 is outside drawInfoBox's range,
   * so the box stops drawing.
   */
  public final void reset() {
    if (animState[0] == 2) {
      animState[0] = 0;
      animState[2] = -1;
      animState[4] = 0;
    }
    animState[9] = 4;
    inputLocked = false;
    currentText = null;
  }

  private void startTypedText() {
    Sprite spr = dialogSprites[1];

    int p = animState[7];
    String text = getText(animState[2]);
    currentText = "";
    int i2;
    // A text may hold several chunks separated by '_'. Each call copies one chunk and leaves
    // animState[7] just past the separator. For "Hi_there" the first call gives "Hi" and position
    // 3, and the next gives "there" and position 8.
    for (i2 = p; i2 < text.length(); i2++) {
      if (text.charAt(i2) == '_') {
        i2++;
        break;
      }
      currentText += text.charAt(i2);
    }
    animState[7] = i2;

    // Without an icon the text gets the wider 210-pixel layout; with an icon it is limited to 145
    // pixels.
    if (animState[11] == -1) {
      cellShorts = spr.layoutText(currentText, 210);
    } else {
      cellShorts = spr.layoutText(currentText, 145);
    }
    cellShorts[0] = 4;
    animState[10] = (cellShorts[0] + 1) * (spr.lineHeight() + spr.lineSpacing());
  }

  private void drawInfoBox() {
    if (animState[9] < 1 || animState[9] > 3) {
      return;
    }

    Sprite spr = dialogSprites[1];
    int lineH = spr.lineHeight();
    int textH = spr.lineSpacing();
    int totalHeight = animState[10];
    // Opening progress is in 1/256 pixel units, and hY is half the box height with a 10-pixel
    // minimum. A progress of 5120 gives hY 30 and a 60-pixel box.
    int hY = (animState[1] >> 8) + 10;

    int popupHeight = hY << 1;
    int startX = 0;

    setClipArea(startX, 40 + (totalHeight >> 1) - hY, screenWidth(), popupHeight);

    drawPanel(startX, 40 + (totalHeight >> 1) - hY, screenWidth(), popupHeight);
    if (animState[11] != -1) {
      if (buttonsF[animState[11]] != null) {
        int icon = animState[11];
        // Even icons sit at y 130 and odd ones 30 pixels lower.
        buttonsF[icon].drawFrameAnchored(graphics, 17, 0, 40, 130 + ((icon & 0x1) == 0 ? 0 : 30), 0);
      }
    }

    // Type 2 gets up and down triangles at the box's top and bottom.
    if (animState[0] == 2) {
      int cx = (screenWidth() >> 1) + 20;
      int cy = 40 + (totalHeight >> 1) - hY + 10;
      graphics.setColor(0xffffff);
      graphics.fillTriangle(cx - 5, cy, cx, cy - 5, cx + 5, cy);
      cy += (hY << 1) - 15;
      graphics.fillTriangle(cx - 5, cy - 5, cx, cy, cx + 5, cy - 5);
    }

    else if ((animState[0] == 3 || animState[0] == 1) && animState[9] == 2) {
      // Types 1 and 3 show labelI at the lower right only in state 2.
      labelI.setPosition(screenWidth(), totalHeight + 40);
      labelI.update();
      labelI.paint();
    }

    int textY = 40 + (lineH + textH >> 1);

    // Text is drawn only once the box has opened to at least its full layout height.
    if (hY >= (totalHeight >> 1)) {
      try {
        setClipArea(0, textY + (totalHeight >> 1) - hY + 5, screenWidth(), (hY << 1) - 30);

        if (animState[11] == -1) {
          drawRoundBoxText(spr, 0, currentText, screenWidth() >> 1, textY - 10 + (animState[10] >> 1), 210,
              (lineH + textH) << 2, 0, 3);
        } else {
          drawRoundBoxText(spr, 0, currentText, (screenWidth() >> 1) + 20, textY + animState[3], 145,
              (lineH + textH) * 3, 0, 17);

        }
      } catch (Exception e2) {
      }
    }

    setClipArea(0, 0, screenWidth(), screenHeight());

  }

  public static int currentMode;
  public static int frame;
  static boolean debugMode;
  static boolean debugMode2;
  static int retryCount;
  private boolean animating2;
  private boolean needsRedraw;
  private int hintCounter;

  public boolean selected;

  int[][] cellGrid;

  int currentSlot2;

  private byte[] saveBytes;

  private static boolean scrolling;

  private static int menuState2;
  public static int scrollOffset;

  private static int backHold = -1;
  public static int selectedIndex2;
}

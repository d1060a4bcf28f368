/*
 * Draws the card-table screen of a phone game through the static GameCanvas wrappers and keeps the
 * timing of its pop-up banner. The pieces it paints are the player's hand with its lift animation
 * and scroll arrows, pointed speech boxes anchored to piles, a two-option dialog, a falling-star
 * backdrop and small triangle glyphs. All state is static and shared across frames. The banner
 * goes through a lifecycle: queueBanner (reached directly, through queueNotice or through
 * queueText) starts it at stage 1, updateBanner is called once per frame to advance it, and
 * drawBanner paints it while it is in stages 1 to 3. While a type 1 or type 3 banner waits for a
 * key press, paused is set, and drawHand then stops drawing the card cursor.
 */
import javax.microedition.lcdui.Image;

public final class CardGame extends GameCanvas {
    public static int[][] levelData;
    public static byte[][] tileData;
    private static String currentTitle;
    private static int frameTime = 20;
    /**
     * Pile anchors 1 to 3 index this table to get the x,y of a title box. Row 0 is never read,
     * because titles are drawn only when the anchor is greater than 0.
     */
    private static int[][] menuAnchors = {{0, 0}, {90, 45}, {60, 25}, {27, 45}};
    /**
     * Built on the first call to drawStars: 30 rows of {x, y, size, colour}, kept between frames.
     */
    private static int[][] cachedLayout = null;
    private static int[] palette = {12582912, 10543328, 16777088};
    /**
     * Besides the slots in the queueBanner comment, [6] holds the page count worked out for type 2
     * text and [8] holds the flag argument.
     */
    private static int[] bannerState = new int[12];
    /**
     * Result of splitLines. Element 0 is read as the line count, and queueBanner and buildMessage
     * overwrite it with 5 so the banner is always sized for five lines.
     */
    private static short[] bannerLines;
    private static String lastMessage;
    /**
     * Set while a type 1 or 3 banner waits for a key. drawHand does not animate the card cursor
     * while it is true.
     */
    private static boolean paused = false;
    public static Sprite[] sprites;
    public static Sprite[] bagList;
    public static Sprite[] animSets;
    public static boolean sfxEnabled;
    public static boolean active = true;
    public static int[] menuSelection;
    public static byte phase3;
    public static byte state;
    public static GameState board;
    public static Pile player;
    public static boolean needsRedraw;
    private static boolean dirty;
    private static int phase;
    private static boolean canAdvance;
    public static boolean scoreTableShown;
    private static byte[] dataCache;
    private static int bonusScore;
    private static String bannerText;
    private static SoundPlayer leftArrow;
    private static SoundPlayer rightArrow;
    public static SoundPlayer cardCursor;
    private static SoundPlayer cardBoard;
    private static SoundPlayer focusCursor;
    private static SoundPlayer outroSprite;
    private static SoundPlayer activeCursor;
    public static Image backBuffer;
    public static int currentSlot;
    private static boolean moved;
    /**
     * Its low bit chooses the blink style of the selected option in drawChoiceDialog.
     */
    private static int promptDelay = -1;
    public static int cursor;
    private static int subState;
    private static int[] colors = {13034493, 16777215, 13034493, 2442853};
    /**
     * Number of nested outline rings drawn from colors, so it must not be larger than
     * colors.length.
     */
    private static int margin = 4;
    private static short[] charWidths;
    /**
     * In mode 3 this is the index of the first hand card that is looked at, so it works as the
     * horizontal scroll offset of the hand window.
     */
    public static int fadeAlpha;

    /**
     * Paints a flat blue box with a white edge when filled, then margin rounded outlines, each
     * inset one more pixel. For width 40 the rings are 39, 37, 35 and 33 pixels wide.
     */
    private static void drawRoundedFrame(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            GameCanvas.setColor(0x04C4E7);
            GameCanvas.fillRect(x, y, width, height);
            GameCanvas.setColor(0xFFFFFF);
            GameCanvas.drawRect(x, y, width - 1, height - 1);
        }
        for (int i = 0; i < margin; ++i) {
            GameCanvas.graphics.setColor(colors[i]);
            GameCanvas.graphics.drawRoundRect(x + i, y + i, width - (i << 1) - 1, height - (i << 1) - 1, 5, 5);
        }
    }

    /**
     * Paints the white 28x37 card face with its top at y-18, so it is centred on y, and a black
     * border inset one pixel. The card sprite is drawn over it.
     */
    private static void drawCardSlot(int x, int y) {
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(x, y - 18, 28, 37);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(x + 1, y - 18 + 1, 25, 34);
    }

    /**
     * Lays the hand out in one centred row and squeezes the spacing when the row would be wider
     * than 118 px. For 6 cards the row is 5*30+28=178, so spacing becomes 30-(178-118+28)/6=16 and
     * the row width becomes 108. It also moves each card's lift toward its target by 3 px per
     * frame.
     */
    private static void drawHand() {
        Card[] cards = player.cards;
        // Mode 3 lays out at most ten cards, and the rest are reached by scrolling. Other modes
        // lay out the whole hand.
        int visible = board.mode == 3 ? (player.count() > 10 ? 10 : player.count()) : player.count();
        int spacing = 30;
        int rowWidth = (visible - 1) * 30 + 28;
        if (rowWidth > 118) {
            spacing = 30 - (rowWidth - 118 + 28) / visible;
            rowWidth = (visible - 1) * spacing + 28;
        }
        // State 8 returns after the layout maths and draws nothing.
        if (state == 8) {
            return;
        }
        if (state != 7 && board.turn == 0) {
            cardCursor.setIndex(0, -1);
        }
        if (board.mode == 3) {
            int drawn = 0;
            int cardCount = cards.length;
            // Starts x so that the row is centred on screen.
            int x = GameCanvas.screenWidth() - rowWidth >> 1;
            // Starts at the scroll offset, so cards scrolled off the left are neither animated nor
            // drawn.
            for (int i = fadeAlpha; i < cardCount; ++i) {
                if (cards[i] == null) continue;
                // Selected or marked cards rise by 3 per frame and then hold at 3. A card lowered
                // to -6 goes to -3, then 0, then 3.
                if ((state == 5 || state == 9) && (cards[i].selected || cards[i].marked) && (subState == 1 || subState == 3)) {
                    if (cards[i].lift < 3) {
                        cards[i].lift += 3;
                    } else {
                        cards[i].lift = 3;
                    }
                }
                // Unselected cards move back toward 0 by 3 per frame from either side and snap to
                // 0 once within 3.
                if (!cards[i].selected && !cards[i].marked) {
                    if (cards[i].lift > 3) {
                        cards[i].lift -= 3;
                    } else if (cards[i].lift < -3) {
                        cards[i].lift += 3;
                    } else {
                        cards[i].lift = 0;
                    }
                }
                // at most ten cards are drawn at once
                if (drawn >= 10) continue;
                // 139 is the baseline y of the row, and a positive lift raises the card.
                int cardY = 139 - cards[i].lift;
                int frame = 0 + cards[i].face;
                sprites[2].setFrame(cards[i].suit - 1);
                drawCardSlot(x, cardY);
                sprites[2].drawFrame(GameCanvas.graphics, frame, x, cardY, 0, 0, 0);
                if (i == cursor && (state == 5 || state == 9)) {
                    cardCursor.setPosition(x - 1, cardY + 1);
                    // The cursor animates only once its card is at or above the baseline, and not
                    // while a modal banner has paused the game or while subState is 4.
                    if (cards[i].lift > -1 && !paused && subState != 4) {
                        cardCursor.draw();
                        cardCursor.step();
                    }
                }
                ++drawn;
                x += spacing;
            }
        } else {
            int x = GameCanvas.screenWidth() - rowWidth >> 1;
            // Outside mode 3 every non-null card is laid out. State 5 lifts selected cards during
            // subState 1, and state 2 lifts the card at the player's selectedIndex.
            for (int i = 0; i < cards.length; ++i) {
                if (cards[i] == null) continue;
                int frame = 0 + cards[i].face;
                sprites[2].setFrame(cards[i].suit - 1);
                if (state == 5) {
                    if (cards[i].selected && subState == 1) {
                        if (cards[i].lift < 3) {
                            cards[i].lift += 3;
                        } else {
                            cards[i].lift = 3;
                        }
                    }
                } else if (state == 2 && player.selectedIndex == i && subState == 1) {
                    if (cards[i].lift < 3) {
                        cards[i].lift += 3;
                    } else {
                        cards[i].lift = 3;
                    }
                }
                if (!cards[i].selected) {
                    if (cards[i].lift > 3) {
                        cards[i].lift -= 3;
                    } else if (cards[i].lift < -3) {
                        cards[i].lift += 3;
                    } else {
                        cards[i].lift = 0;
                    }
                }
                int cardY = 139 - cards[i].lift;
                // A card lowered by 18 px or more is below the bottom and is not drawn, but its
                // place in the row is still kept.
                if (cards[i].lift > -18) {
                    drawCardSlot(x, cardY);
                    sprites[2].drawFrame(GameCanvas.graphics, frame, x, cardY, 0, 0, 0);
                    if (i == cursor && state == 5) {
                        cardCursor.setPosition(x - 1, cardY + 1);
                        if (cards[i].lift > -1 && !paused) {
                            cardCursor.draw();
                            cardCursor.step();
                        }
                    }
                }
                x += spacing;
            }
        }
        // In mode 3 the right arrow shows only when cards lie past the ten-card window, and the
        // left arrow only when the window is scrolled. Other modes show both arrows whenever the
        // hand has more than ten cards.
        if (board.mode == 3) {
            if (player.count() > 10) {
                int left = GameCanvas.screenWidth() - rowWidth >> 1;
                if (player.count() > fadeAlpha + 10) {
                    rightArrow.setPosition(left + rowWidth - 2, 139);
                    rightArrow.draw();
                    rightArrow.step();
                }
                if (fadeAlpha > 0) {
                    leftArrow.setPosition(left + 1, 139);
                    leftArrow.draw();
                    leftArrow.step();
                }
            }
        } else if (player.count() > 10) {
            int left = GameCanvas.screenWidth() - rowWidth >> 1;
            rightArrow.setPosition(left + rowWidth - 3, 139);
            leftArrow.setPosition(left + 1, 139);
            rightArrow.draw();
            rightArrow.step();
            leftArrow.draw();
            leftArrow.step();
        }
    }

    /**
     * Caches the current pile's caption so that the title drawers do not fetch it on every frame.
     */
    private static void updateTitle() {
        currentTitle = board.currentPile().caption();
    }

    /**
     * An anchor of 0 draws no box, but canAdvance is still set once a title exists.
     */
    private static void drawMenuTitle() {
        if (currentTitle == null) {
            return;
        }
        if (board.currentPile().anchor > 0) {
            drawTitleBox(currentTitle, menuAnchors[board.currentPile().anchor][0], menuAnchors[board.currentPile().anchor][1], true, board.currentPile().anchor);
        }
        canAdvance = true;
    }

    /**
     * Same as drawMenuTitle for a given pile, but the text is still the cached currentTitle.
     */
    private static void drawTitleFor(Pile pile) {
        if (currentTitle == null) {
            return;
        }
        if (pile.anchor > 0) {
            drawTitleBox(currentTitle, menuAnchors[pile.anchor][0], menuAnchors[pile.anchor][1], true, pile.anchor);
        }
        canAdvance = true;
    }

    /**
     * Wraps the text to 113 px and pads the box by 10 horizontally and 5 vertically, with a
     * minimum size of 25x14. The box is pushed back inside the screen with a 1 px margin, and x
     * moves with it so the text stays centred. On a 128 px screen, x=110 with width 60 gives x=97
     * and left=67.
     */
    private static void drawTitleBox(String text, int x, int y, boolean withTail, int anchor) {
        int left;
        Sprite sprite = bagList[0];
        int side = anchor;
        int tipX = 0;
        String wrapped = sprite.wrapText(text, 113);
        sprite.measure(wrapped);
        sprite.setStyle(3);
        int boxWidth = Math.max(Sprite.measuredWidth() + 10, 25);
        int boxHeight = Math.max(Sprite.measuredHeight() + 5, 14);
        if ((left = x - (boxWidth >> 1)) < 0) {
            x += Math.abs(left) + 1;
            left = 1;
        } else if (left + boxWidth > GameCanvas.screenWidth()) {
            x = GameCanvas.screenWidth() - (boxWidth >> 1) - 1;
            left = GameCanvas.screenWidth() - boxWidth - 1;
        }
        GameCanvas.graphics.setColor(0xffffff);
        // frameTime (20) is used here as the corner arc size.
        GameCanvas.graphics.fillRoundRect(left, y, boxWidth, boxHeight, frameTime, frameTime);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRoundRect(left, y, boxWidth, boxHeight, frameTime, frameTime);
        if (withTail) {
            GameCanvas.graphics.setColor(0);
            // The tip slants 4 px right for anchor 1 and 4 px left for anchor 3, and points
            // straight down for anchor 2.
            switch (side) {
                case 1: {
                    tipX = x + 4;
                    break;
                }
                case 2: {
                    tipX = x;
                    break;
                }
                case 3: {
                    tipX = x - 4;
                    break;
                }
            }
            // On boxes wider than 53 px the tail moves one eighth of the width toward the anchor
            // side. In both branches a smaller white triangle is painted over the black one, so
            // only a dark edge shows and it merges into the white box.
            if (withTail && boxWidth > 53) {
                int shift = 0;
                if (anchor == 3) {
                    shift = -(boxWidth >> 3);
                }
                if (anchor == 1) {
                    shift = boxWidth >> 3;
                }
                GameCanvas.graphics.fillTriangle(x - 4 + shift, y + boxHeight, x + 4 + shift, y + boxHeight, tipX + shift, y + boxHeight + 4);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.fillTriangle(x - 2 + shift, y + boxHeight, x + 4 + shift, y + boxHeight, tipX + shift, y + boxHeight + 2);
            } else {
                GameCanvas.graphics.fillTriangle(x - 4, y + boxHeight, x + 4, y + boxHeight, tipX, y + boxHeight + 4);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.fillTriangle(x - 2, y + boxHeight, x + 3, y + boxHeight, tipX, y + boxHeight + 2);
            }
        }
        // The text is centred at x and at the box's vertical middle.
        sprite.drawString(GameCanvas.graphics, wrapped, x, y + (boxHeight >> 1), 3);
    }

    /**
     * Stores the type in bonusScore and picks the banner text and which sound player becomes
     * activeCursor. Type 2 leaves activeCursor null.
     */
    private static void setBanner(int type) {
        bonusScore = type;
        bannerText = null;
        activeCursor = null;
        switch (bonusScore) {
            case 0: {
                bannerText = GameCanvas.getString(188);
                GameCanvas.getString(192);
                outroSprite.setIndex(0, 1);
                activeCursor = outroSprite;
                break;
            }
            case 1: {
                bannerText = GameCanvas.getString(189);
                focusCursor.setIndex(0, 1);
                activeCursor = focusCursor;
                break;
            }
            case 2: {
                bannerText = GameCanvas.getString(189);
                if (menuSelection[2] != 2) break;
                GameCanvas.getString(190);
                break;
            }
        }
    }

    /**
     * When menuSelection[2] is 2, clears bit currentSlot of save byte 154 (slot 3 uses mask ~8)
     * and goes to phase 6. Otherwise it zeroes byte 5 or byte 54, depending on the selection, and
     * goes to phase 2. A null dataCache skips the edits, but the phase still changes.
     */
    private static void restartLevel() {
        if (menuSelection[2] == 2) {
            if (dataCache != null) {
                dataCache[154] &= ~(1 << currentSlot);
            }
            phase = 6;
        } else {
            if (dataCache != null) {
                if (menuSelection[2] == 0) {
                    dataCache[5] = 0;
                } else if (menuSelection[2] == 1) {
                    dataCache[54] = 0;
                }
            }
            phase = 2;
        }
        assignSoftKeys(-1, -1);
        needsRedraw = true;
        // The save edits and the phase must be set before the loading event and packSettings run,
        // so that both see the new values.
        handleEvent(STATE_LOADING);
        packSettings();
    }

    private static void drawStars() {
        // The clip is fixed to 128x160, the size the star table is built for.
        GameCanvas.graphics.setClip(0, 0, 128, 160);
        if (cachedLayout == null) {
            cachedLayout = new int[30][];
            for (int i = 0; i < 30; ++i) {
                cachedLayout[i] = new int[4];
                cachedLayout[i][0] = GameCanvas.random(0, 23);
                // Spreads the stars evenly down the screen: star 15 starts near y=80, plus a small
                // random offset.
                cachedLayout[i][1] = i * 160 / 30 + GameCanvas.random(0, 5);
                cachedLayout[i][2] = GameCanvas.random(0, 20) % 3 + 1;
                cachedLayout[i][3] = palette[GameCanvas.random(0, 3)];
            }
        }
        for (int i = 0; i < 30; ++i) {
            // Each frame x jitters and may flip sign, and y falls by at least 1.
            cachedLayout[i][0] += GameCanvas.random(0, 3);
            if (GameCanvas.random(0, 20) % 2 == 1) {
                cachedLayout[i][0] = -cachedLayout[i][0];
            }
            cachedLayout[i][1] += GameCanvas.random(0, 1) + 1;
            // A star that falls past the bottom comes back near the top at a new random x.
            if (cachedLayout[i][1] <= 160) continue;
            cachedLayout[i][0] = (short) GameCanvas.random(0, 23);
            cachedLayout[i][1] = (short) GameCanvas.random(0, 5);
        }
        // the star layer is repeated five times with shifted offsets
        for (int copy = 0; copy < 5; ++copy) {
            // Each copy is shifted 32 px down and 23 px right, and wraps modulo 128 and 160, to
            // fill the screen.
            int offsetY = copy << 5;
            for (int i = 0; i < 30; ++i) {
                GameCanvas.graphics.setColor(cachedLayout[i][3]);
                int starX = cachedLayout[i][0] + copy * 23;
                if (starX < 0) {
                    starX += 128;
                }
                GameCanvas.graphics.fillRect(starX % 128, (cachedLayout[i][1] + offsetY) % 160, cachedLayout[i][2], cachedLayout[i][2]);
            }
        }
    }

    /**
     * Box height is (message lines + 3) rows plus half a row, which leaves room for the two
     * options and padding. With a 12 px pitch and a 2-line message that is 5*12+6=66, centred at
     * y=47 on a 160 px screen.
     */
    private static void drawChoiceDialog(String message, String firstOption, String secondOption, boolean firstSelected) {
        Sprite sprite = bagList[1];
        int lineHeight = sprite.lineHeight();
        int lineSpacing = sprite.lineSpacing();
        // Element 0 of the returned array is used as the number of wrapped lines.
        charWidths = sprite.splitLines(message, GameCanvas.screenWidth() - 5);
        int boxHeight = (charWidths[0] + 3) * (lineHeight + lineSpacing) + (lineHeight + lineSpacing >> 1);
        int boxY = GameCanvas.screenHeight() - boxHeight >> 1;
        GameCanvas.setClip(0, boxY, GameCanvas.screenWidth(), boxHeight);
        // Repaints what lies behind the box according to screenMode. Mode 5 fills the screen white
        // and then skips the blue box.
        if (GameCanvas.screenMode == 9) {
            paintStatusBar();
        } else if (GameCanvas.screenMode == 5) {
            GameCanvas.setColor(-1);
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        } else if (GameCanvas.screenMode > 11) {
            drawBottomPanel();
        }
        if (GameCanvas.screenMode != 5) {
            GameCanvas.setColor(0x04C4E7);
            GameCanvas.fillRect(0, boxY, GameCanvas.screenWidth(), boxHeight + 1);
            GameCanvas.setColor(0xFFFFFF);
            GameCanvas.drawRect(0, boxY, GameCanvas.screenWidth() - 1, boxHeight - 1);
        }
        int textY = boxY + (lineHeight + lineSpacing >> 1);
        // Modes 4 and 5 draw the text in style 3 with a 10 px margin. Other modes use style 0 with
        // a 5 px margin.
        if (!(GameCanvas.screenMode != 4 && GameCanvas.screenMode != 5)) {
            drawTextFull(bagList[1], 3, message, GameCanvas.screenWidth() >> 1, textY, GameCanvas.screenWidth() - 10, (lineHeight + lineSpacing) * 3, 0, 17);
        } else {
            drawTextFull(bagList[1], 0, message, GameCanvas.screenWidth() >> 1, textY, GameCanvas.screenWidth() - 5, (lineHeight + lineSpacing) * 3, 0, 17);
        }
        // The first option sits half a row below the last message line, and the second option one
        // row lower.
        int optionY = textY + ((lineHeight + lineSpacing) * charWidths[0] + (lineHeight + lineSpacing >> 1));
        if (firstSelected) {
            sprite.measure(firstOption);
            // Places the cursor beside the selected option, using that option's measured width.
            positionCursor(Sprite.lastWidth, optionY);
        } else {
            sprite.measure(secondOption);
            positionCursor(Sprite.lastWidth, optionY + (lineHeight + lineSpacing));
        }
        // the selected option blinks
        int blink = 1;
        if ((promptDelay & 1) == 0) {
            blink = 0;
        }
        if (!(GameCanvas.screenMode != 4 && GameCanvas.screenMode != 5)) {
            // The selected option switches between style 1 and style 0 as promptDelay changes
            // parity. The other option keeps the mode's plain style.
            sprite.setStyle(firstSelected ? blink : 3);
        } else {
            sprite.setStyle(firstSelected ? blink : 0);
        }
        sprite.drawString(GameCanvas.graphics, firstOption, GameCanvas.screenWidth() >> 1, optionY, 17);
        if (!(GameCanvas.screenMode != 4 && GameCanvas.screenMode != 5)) {
            sprite.setStyle(firstSelected ? 3 : blink);
        } else {
            sprite.setStyle(firstSelected ? 0 : blink);
        }
        sprite.drawString(GameCanvas.graphics, secondOption, GameCanvas.screenWidth() >> 1, optionY + (lineHeight + lineSpacing), 17);
        // dirty is cleared only when the selection has not moved, so a move still forces a redraw.
        if (!moved) {
            dirty = false;
        }
        // Restores the full-screen clip for later drawing.
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    /**
     * Builds a filled triangle out of lines that change length by 2 per step, and draws nothing if
     * size is less than 1. Direction 0 points left, 1 right, 2 up and 3 down. Size 5 in direction
     * 0 draws three columns of length 1, 3 and 5.
     */
    private static void drawArrow(int direction, int x, int y, int size, int color) {
        if (size < 1) {
            return;
        }
        GameCanvas.setColor(color);
        switch (direction) {
            case 0: {
                int length = 1;
                // Starting at the half-size point and moving the top up one pixel per column keeps
                // each column centred on y.
                int lineY = y + (size >> 1);
                int lineX = x - (size >> 1);
                while (length <= size) {
                    GameCanvas.drawLine(lineX, lineY, lineX, lineY + length);
                    length += 2;
                    --lineY;
                    ++lineX;
                }
                break;
            }
            case 1: {
                int length = size;
                while (length > 0) {
                    GameCanvas.drawLine(x, y + 1, x, y + length);
                    length -= 2;
                    ++y;
                    ++x;
                }
                break;
            }
            case 2: {
                int length = 1;
                int lineX = x + (size >> 1);
                while (length <= size) {
                    GameCanvas.drawLine(lineX, y, lineX + length, y);
                    length += 2;
                    --lineX;
                    ++y;
                }
                break;
            }
            case 3: {
                int length = size;
                while (length >= 0) {
                    GameCanvas.drawLine(x, y, x + length, y);
                    length -= 2;
                    ++y;
                    ++x;
                }
                break;
            }
        }
    }

    private static void drawAnimSprite(int index, int x, int y) {
        try {
            if (index == 8) {
                // Index 8 refers to the first character.
                index = board.characters[0];
            }
            // The first character comes from the top-left 29x21 area of backBuffer, not from
            // animSets.
            if (index == board.characters[0]) {
                GameCanvas.drawRegion(backBuffer, 0, 0, 29, 21, 0, x, y, 20);
            } else {
                animSets[index].paintFrame(GameCanvas.graphics, 0, x, y, 0);
            }
        }
        catch (Exception e) {
            // a sprite that cannot be drawn is skipped
        }
    }

    /**
     * Passes only type, textId and duration on, with the flag off and no portrait.
     */
    private static void queueNotice(int type, int textId, boolean modal, int duration) {
        queueBanner(type, textId, false, duration, -1);
    }

    private static void queueText(int type, String text, boolean modal, int duration, int extra) {
        // Text equal to the last shown message is not queued again, which stops repeat calls on
        // each frame from restarting the banner.
        if (text.equals(lastMessage)) {
            return;
        }
        lastMessage = text;
        bannerLines = bagList[0].splitLines(lastMessage, 77);
        // textId is -1, so queueBanner keeps the lines split here and does not load a string.
        queueBanner(type, -1, false, duration, -1);
    }

    /**
     * Banner state lives in bannerState: [0] type, [1] open size in 1/256 pixel units, [2] text id,
     * [3] scroll offset, [4] time left, [5] duration, [7] read position for paged text, [9] stage,
     * [10] text height, [11] portrait index or -1. Stage 1 is starting, 2 shown, 3 closing, 4
     * finishing, and any other value is idle.
     */
    private static void queueBanner(int type, int textId, boolean flag, int duration, int extra) {
        // When the banner is idle the remembered id is forgotten, so the same text can be shown
        // again later.
        if (bannerState[9] < 1 || bannerState[9] > 4) {
            bannerState[2] = -1;
        }
        // A string id that is already starting or showing is not restarted.
        if (bannerState[2] == textId && textId != -1) {
            return;
        }
        Sprite sprite = bagList[0];
        bannerState[9] = 1;
        bannerState[0] = type;
        bannerState[3] = 0;
        bannerState[1] = 0;
        bannerState[2] = textId;
        bannerState[8] = flag ? 1 : 0;
        bannerState[5] = duration;
        bannerState[4] = duration;
        bannerState[11] = -1;
        bannerState[6] = 1;
        if (textId != -1) {
            lastMessage = GameCanvas.getString(textId);
            bannerLines = sprite.splitLines(lastMessage, 77);
        }
        // Type 3 is paged, so buildMessage loads the first '_'-separated page.
        if (type == 3) {
            paused = true;
            bannerState[7] = 0;
            buildMessage();
            return;
        }
        // Type 1 stays open until a key is pressed.
        if (type == 1) {
            paused = true;
            bannerLines[0] = 5;
            bannerState[10] = (bannerLines[0] + 1) * (sprite.lineHeight() + sprite.lineSpacing());
            return;
        }
        paused = false;
        // For type 2 the page count is the line count divided by 5, rounded up: 12 lines give
        // 2+1=3.
        if (bannerState[0] == 2 && bannerLines[0] > 5) {
            bannerState[6] = bannerLines[0] / 5 + (bannerLines[0] % 5 > 0 ? 1 : 0);
            bannerLines[0] = 5;
        }
        bannerLines[0] = 5;
        // The height is sized for five lines plus one row of padding; a 12 px pitch gives 72.
        bannerState[10] = (bannerLines[0] + 1) * (sprite.lineHeight() + sprite.lineSpacing());
    }

    /**
     * Forces stage 4, so drawBanner stops at once and the next updateBanner returns to idle. A
     * type 2 banner is turned back into type 0, and lastMessage is cleared so queueText accepts
     * any text again.
     */
    public static final void clearPending() {
        if (bannerState[0] == 2) {
            bannerState[0] = 0;
            bannerState[2] = -1;
            bannerState[4] = 0;
        }
        bannerState[9] = 4;
        paused = false;
        lastMessage = null;
    }

    // takes the next '_'-separated page of the current text
    private static void buildMessage() {
        Sprite sprite = bagList[0];
        int pos = bannerState[7];
        String text = GameCanvas.getString(bannerState[2]);
        lastMessage = new String();
        // Copies characters until a '_' or the end of the string, and steps over the '_'. With
        // "AB_CD" the first call gives "AB" and pos 3, and the next gives "CD" and pos 5, which is
        // the end.
        do {
            if (pos >= text.length()) break;
            if (text.charAt(pos) != '_') {
                lastMessage = lastMessage + text.charAt(pos);
            } else {
                ++pos;
                break;
            }
            ++pos;
        } while (true);
        bannerState[7] = pos;
        if (bannerState[11] == -1) {
            // Without a portrait the page wraps at 112 px; with one it wraps at 77 px to leave
            // room for the picture.
            bannerLines = sprite.splitLines(lastMessage, 112);
        } else {
            bannerLines = sprite.splitLines(lastMessage, 77);
        }
        bannerLines[0] = 5;
        bannerState[10] = (bannerLines[0] + 1) * (sprite.lineHeight() + sprite.lineSpacing());
    }

    /**
     * Paints the banner only in stages 1 to 3. The box is centred on y=textHalf+20, and its half
     * height is the open size in 1/256 px plus 10, with a minimum of textHalf+5.
     */
    private static void drawBanner() {
        if (bannerState[9] < 1 || bannerState[9] > 3) {
            return;
        }
        Sprite font = bagList[0];
        int lineHeight = font.lineHeight();
        int lineSpacing = font.lineSpacing();
        int textHeight = bannerState[10];
        // With textHeight 72 and [1]=36<<8 the half height is 46, so the box runs from y=10 and is
        // 92 px tall.
        int halfHeight = (bannerState[1] >> 8) + 10;
        int textHalf = textHeight >> 1;
        if (halfHeight < textHalf) {
            halfHeight = textHalf + 5;
        }
        GameCanvas.setClip(0, textHalf + 20 - halfHeight, GameCanvas.screenWidth(), halfHeight << 1);
        int boxHeight = halfHeight << 1;
        int boxWidth = GameCanvas.screenWidth();
        int boxY = textHalf + 20 - halfHeight;
        GameCanvas.setColor(0x04C4E7);
        GameCanvas.fillRect(0, boxY, boxWidth, boxHeight);
        GameCanvas.setColor(0xFFFFFF);
        GameCanvas.drawRect(0, boxY, boxWidth - 1, boxHeight - 1);
        for (int i = 0; i < margin; ++i) {
            GameCanvas.graphics.setColor(colors[i]);
            GameCanvas.graphics.drawRect(0 + i, boxY + i, boxWidth - (i << 1) - 1, boxHeight - (i << 1) - 1);
        }
        if (bannerState[11] != -1 && animSets[bannerState[11]] != null) {
            int portrait = bannerState[11];
            animSets[portrait].drawAnchored(GameCanvas.graphics, 17, 0, 21, 65 + ((portrait & 1) == 0 ? 0 : 30), 0);
        }
        // Type 2 shows scroll arrows. Types 1 and 3 show the waiting prompt at the right edge once
        // fully shown.
        if (bannerState[0] == 2) {
            // scroll arrows above and below the text
            int arrowX = (GameCanvas.screenWidth() >> 1) + 10;
            int arrowY = textHalf + 20 - halfHeight + 10;
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.fillTriangle(arrowX - 2, arrowY, arrowX, arrowY - 2, arrowX + 2, arrowY);
            int bottomY = arrowY + ((halfHeight << 1) - 15);
            GameCanvas.graphics.fillTriangle(arrowX - 2, bottomY - 2, arrowX, bottomY, arrowX + 2, bottomY - 2);
        } else if ((bannerState[0] == 3 || bannerState[0] == 1) && bannerState[9] == 2) {
            cardBoard.setPosition(GameCanvas.screenWidth(), textHeight + 20);
            cardBoard.draw();
            cardBoard.step();
        }
        int textTop = 20 + (lineHeight + lineSpacing >> 1);
        if (halfHeight >= textHalf) {
            try {
                GameCanvas.setClip(0, textTop + textHalf - halfHeight + 5, GameCanvas.screenWidth(), (halfHeight << 1) - 30);
                // Without a portrait the text is centred in the box at 112 px wide. With one it is
                // shifted 10 px right, anchored at the top and scrolled by [3].
                if (bannerState[11] == -1) {
                    drawTextFull(font, 0, lastMessage, GameCanvas.screenWidth() >> 1, textTop - 10 + (bannerState[10] >> 1), 112, (lineHeight + lineSpacing) * 5, 0, 3);
                } else {
                    drawTextFull(font, 0, lastMessage, (GameCanvas.screenWidth() >> 1) + 10, textTop + bannerState[3], 77, (lineHeight + lineSpacing) * 3, 0, 17);
                }
            }
            catch (Exception e) {
                // text that cannot be drawn is skipped
            }
        }
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    /**
     * Advances the banner once per frame. Stage 1 becomes 2 on the next call, stage 2 runs the
     * type's rules, stage 3 shrinks and stage 4 becomes idle.
     */
    private static void updateBanner() {
        if (bannerState[9] < 1 || bannerState[9] > 4) {
            return;
        }
        int textHeight = bannerState[10];
        int textHalf = textHeight >> 1;
        int openSize = textHalf << 8;
        int linePitch = bagList[0].lineHeight() + bagList[0].lineSpacing();
        if (bannerState[9] == 1) {
            bannerState[9] = 2;
            return;
        }
        if (bannerState[9] == 2) {
            // Type 2 has no timer here and stays until clearPending. A negative key state counts
            // as pressed: keys 1 or 8 scroll up three lines, and keys 2 or 14 scroll down three.
            if (bannerState[0] == 2) {
                charWidths = bagList[0].splitLines(lastMessage, 77);
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                    if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                        bannerState[3] -= linePitch * 3;
                    }
                } else {
                    bannerState[3] += linePitch * 3;
                }
                // The offset is clamped. With 10 lines and a 12 px pitch, going past -120 snaps
                // back to -96, so the last two lines stay visible.
                if (bannerState[3] > 0) {
                    bannerState[3] = 0;
                    return;
                }
                if (bannerState[3] < charWidths[0] * -linePitch) {
                    bannerState[3] = -((charWidths[0] - 2) * linePitch);
                    return;
                }
            } else if (bannerState[0] == 1) {
                bannerState[1] = openSize;
                // Keys 5 or 11 close a type 1 banner straight to stage 4, skipping the shrink, and
                // clear the keys so the press does not reach the game.
                if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                    paused = false;
                    bannerState[1] = 0;
                    bannerState[9] = 4;
                    GameCanvas.clearKeys();
                    return;
                }
            } else if (bannerState[0] == 3) {
                bannerState[1] = openSize;
                if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                    // While text remains, the same keys load the next page and reset the timer.
                    // After the last page they close the banner.
                    if (bannerState[7] < GameCanvas.getString(bannerState[2]).length()) {
                        buildMessage();
                        bannerState[4] = bannerState[5];
                        return;
                    }
                    paused = false;
                    bannerState[1] = 0;
                    bannerState[9] = 4;
                    GameCanvas.clearKeys();
                    return;
                }
            } else {
                bannerState[1] = openSize;
                // Other types count down by the frame time and close once the time is below zero.
                // A 2000 duration at 50 per frame lasts 41 updates.
                bannerState[4] -= GameCanvas.frameDelta;
                if (bannerState[4] < 0) {
                    paused = false;
                    bannerState[1] = 0;
                    bannerState[9] = 4;
                    GameCanvas.clearKeys();
                    return;
                }
            }
        } else if (bannerState[9] == 3) {
            // Each frame the open size shrinks by half plus 500: 9216, 4108, 1554, 277, and then
            // below zero, which moves the banner to stage 4.
            bannerState[1] -= (bannerState[1] >> 1) + 500;
            if (bannerState[1] <= 0) {
                paused = false;
                bannerState[1] = 0;
                bannerState[9] = 4;
                return;
            }
        } else if (bannerState[9] == 4) {
            bannerState[9] = 0;
        }
    }
}

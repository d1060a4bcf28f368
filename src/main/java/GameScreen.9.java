import javax.microedition.lcdui.Image;

// =====================================================================================
// THE GAME SCREEN
// =====================================================================================

public final class GameScreen extends BaseCanvas {
    /**
     * Used as panel sizes (width, height) in drawEquipScreen, paired by index with the origins in
     * exitPoints.
     */
    private static int[][] entryPoints = {{240, 65}, {240, 130}};
    private static int[][] exitPoints = {{0, 33}, {0, 160}};
    /**
     * Positions for the first unit's panel: name, portrait, item grid start, stats text.
     */
    private static int[][] SLOT_COORDS = {{120, 146}, {15, 161}, {75, 177}, {30, 205}};
    /**
     * Positions for the second unit's panel: portrait, item grid start, stats text, level line.
     */
    private static int[][] CARD_COORDS = {{15, 35}, {75, 51}, {30, 78}, {110, 21}};
    public static int[] sharedValues;
    private static int defaultGap = 20;
    private static int[][] anchorPoints = {{0, 0}, {200, 75}, {120, 50}, {40, 75}};
    private static int[][] extraPoints = null;
    private int panelBase = 96;
    private int stepSize = 3;
    private static int[] valueBuffer = new int[76];
    private boolean inputLocked = false;
    static SpriteSheet[] hudSprites;
    private static SpriteSheet[] boardSprites;
    private static SpriteSheet[] dialogSprites;
    public boolean active = true;
    private Image backgroundImage;
    private Image overlayImage;
    private boolean confirmed;
    public int[] cardState;
    public byte phase;
    private byte counter;
    public byte mode;
    public Game game;
    public Unit player;
    public boolean dirty;
    public boolean gameOver;
    private boolean animating;
    static boolean refreshPending;
    public boolean selected;
    AnimationPlayer cursor1;
    AnimationPlayer cursor2;
    private AnimationPlayer animTimer;
    private AnimationPlayer buttonCursor;
    int[][] cardStats;
    int currentSlot2;
    /**
     * Starts at -1, which is odd in two's complement, so the selected item uses style 1 until the
     * timer is changed.
     */
    private static int comboTimer = -1;
    public static int selectedIndex2;
    private static int difficulty;
    private static int baseIndex;
    private static int itemType;
    private static int itemCount;
    private static int menuState2;
    private boolean dirtyMenu = false;
    /**
     * Box animation state: -1 idle, 0 growing, 1 held open, 2 shrinking.
     */
    private int cursorPos2 = -1;
    /**
     * Current half-width of the animated box; the highlight bar uses the same width.
     */
    private int dirCount = 0;
    /**
     * One row per game stage; a column's index is its bit position in the mask kept by
     * unlockItems.
     */
    private static int[][] menuItemIds = {{135, 136, 137, 138, 139, 140}, {131, 132, 133, 134}, {148, 149, 150, 151},
            {143, 144, 145}};
    private static int menuBase = 0;
    public static int[] slotIds = {-1, -1, -1, -1};
    public static int sharedIndex;
    static boolean globalFlag;
    private static int activeUnit;
    private static int activeSlot;
    static int retryCount;
    public static int scrollOffset;
    public static int animTarget;
    public static Unit firstUnit;
    public static Unit secondUnit;
    private static boolean exitRequested;

    private void drawCurrentMenu() {
        
        // Cleared first so every early return leaves the menu marked as not drawn.
        dirtyMenu = false;

        // don't render this menu
        if (gameOver || animating || phase == 18 || phase == 19) {
            return;
        }

        // While animTimer is still running, the menu stays hidden until the timer reaches frame 5.
        if (!animTimer.isFinished() && animTimer.getFrame() < 5) {
            return;
        }

        switch (mode) {

            case 9:
                dirtyMenu = true;
                // falls through
            case 0:
                dirtyMenu = true;
                if (dirty) {
                    GameScreen screen = this;

                    int x = BaseCanvas.screenWidth() >> 1;
                    SpriteSheet font = dialogSprites[1];
                    int style = 0;

                    // Stage 0 sets itemType only in phases 2 and 4; in any other phase the
                    // previous itemType is reused.
                    switch(screen.game.stage) {
                        case 0:
                            if (screen.game.getPhase() == 2) {
                                // After the first round the list comes from the entry 18 past
                                // baseIndex.
                                style = screen.game.round > 0 ? 18 : 0;
                                itemType = baseIndex + style;
                            }
                            else if (screen.game.getPhase() == 4) {
                                // Counts the enabled options (0 to 2), giving itemType 4, 5 or 6.
                                style = (screen.game.optionEnabled ? 1 : 0) + (screen.game.altOptionEnabled ? 1 : 0);
                                itemType = 4 + style;
                            }
                            break;

                        case 1:
                            itemType = 13;
                            break;

                        case 2:
                            itemType = 16;
                            break;

                        case 3:
                            // Stage 3 draws no box, so only the clip is restored before leaving.
                            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                            return;

                    }

                    // Also sets the clip to the inside of the box, so items outside it are cut
                    // off.
                    screen.animateBox();

                    // The first 6 values of a menuData row are header fields; the item ids start
                    // at index 6.
                    itemCount = menuData[itemType].length - 6;
                    // Centres on y 192 using 15 px per item, e.g. 4 items start at 192 - 30 = 162,
                    // while rows are then drawn 20 px apart.
                    int y = 192 - (itemCount * 15 >> 1);

                    for (int i = 0; i < itemCount; ++i) {
                        // first, the selected item
                        if (i == selectedIndex2 && !screen.inputLocked) {
                            int squashedY = screen.dirCount;
                            BaseCanvas.graphics.setColor(ThemePalette.colors[0]);
                            // The highlight bar spans the current box width and is 16 px tall
                            // around the item's y.
                            BaseCanvas.graphics.fillRect(120 - squashedY, y - 8, squashedY << 1, 16);

                            // check if the items could possibly be enabled/disabled
                            if (menuData[menuData[itemType][i + 6]][3] == 1) {
                                // Each arrow moves 2 px outward while its key (3 or 10 for left, 4
                                // or 12 for right) reads negative.
                                int offX0 = (((BaseCanvas.keyState[3] >= 0) && (BaseCanvas.keyState[10] >= 0)) || i != selectedIndex2) ? 0 : -2;
                                int offX1 = (((BaseCanvas.keyState[4] >= 0) && (BaseCanvas.keyState[12] >= 0)) || i != selectedIndex2) ? 0 : 2;
                                int offY = 0;
                                int color = 0xFF0000;

                                // Blinks: white on frames 7 to 11 of every 12, red on the rest.
                                if (BaseCanvas.frameCount % 12 > 6) {
                                    color = 0xFFFFFF;
                                }
                                // The shadow is drawn first, larger and offset, so the coloured
                                // arrow sits on top of it.
                                drawArrowShape(0, 90 + offX0 + 1, y - 4 - 2, 11, 0x000000); // black shadow
                                drawArrowShape(0, 90 + offX0, y - 4, 7, color);

                                drawArrowShape(1, 150 + offX1 - 1, y - 4 - 2, 11, 0x000000); // black shadow
                                drawArrowShape(1, 150 + offX1, y - 4, 7, color);
                            }

                            // On the first frame the sheet is built and the cursor created but not
                            // drawn; drawing starts on the next frame.
                            if (screen.buttonCursor == null) {
                                boardSprites[3] = new SpriteSheet();
                                boardSprites[3].load(BaseCanvas.getImage(3), 0);
                                boardSprites[3].setBounds(0, 0, -1, -1);
                                boardSprites[3].build();
                                screen.buttonCursor = new AnimationPlayer(boardSprites[3], 0, 0);
                                screen.buttonCursor.play(0, -1);
                            } else {
                                screen.buttonCursor.setOffset(60, y);
                                screen.buttonCursor.draw();
                                screen.buttonCursor.update();
                            }

                            // Odd comboTimer values select style 1, so the selected item flashes
                            // as the timer counts.
                            if ((comboTimer & 1) != 0) {
                                font.setStyle(1);
                            } else {
                                font.setStyle(0);
                            }
                        } else {
                            font.setStyle(0);
                        }

                        // -- Render the menu item!
                        String menuOptionString = "";

                        if (menuData[menuData[itemType][i + 6]][3] == 1) {
                            menuOptionString = BaseCanvas.getText(menuData[menuData[itemType][i + 6]][6 + difficulty]);
                        } else {
                            menuOptionString = BaseCanvas.getText(menuData[menuData[itemType][i + 6]][1]);
                        }

                        font.drawString(BaseCanvas.graphics, menuOptionString, x, y, 3);

                        y += 20;
                    }
                }

                break;

            case 1:
                dirtyMenu = true;
                if (dirty) {
                    GameScreen screen = this;

                    int x = BaseCanvas.screenWidth() >> 1;
                    SpriteSheet font = dialogSprites[2];
                    itemType = 16;
                    String menuOptionString = "";

                    screen.animateBox();

                    itemCount = menuData[itemType].length - 6;
                    int y = 192 - (itemCount * 15 >> 1);    // the Y position to start drawing the target numbers

                    for (int i = 0; i < itemCount; ++i) {
                        if (menuData[menuData[itemType][i + 6]][3] == 1) {
                            if (!screen.inputLocked) {
                                font.setStyle(1);    // highlight
                            }
                            // The option row shows the chosen target number instead of a text
                            // label.
                            menuOptionString = new StringBuffer().append("").append(selectedIndex2).toString();    // Draw out the target number
                        } else {
                            font.setStyle(0);
                            menuOptionString = BaseCanvas.getText(menuData[menuData[itemType][i + 6]][1]);
                        }

                        font.drawString(BaseCanvas.graphics, menuOptionString, x, y, 3);

                        // draw the arrows that point to the currently-selected target
                        if (menuData[menuData[itemType][i + 6]][3] == 1 && !screen.inputLocked) {

                            // Selectable range is min..max; arrows are shown only where the
                            // selection can still move.
                            int min = 0;
                            int max = screen.game.getTargetCount();
                            int stateSum = screen.game.unitStates[1] + screen.game.unitStates[2] + screen.game.unitStates[3];

                            // With more than one target on the player's own turn, min rises to 1
                            // when all targets are counted in unitStates[1..3], e.g. max 3 with a
                            // sum of 3.
                            if (max > 1 && screen.player.side == screen.game.currentSide) {
                                if (max == stateSum) {
                                    ++min;
                                }
                                // Lowers max when the selection plus stateSum reaches the last
                                // target, so the right arrow disappears there.
                                if (selectedIndex2 + stateSum == max - 1) {
                                    --max;
                                }
                            }

                            int color = 0xFF0000;

                            if (BaseCanvas.frameCount % 12 > 6) {
                                color = 0xFFFFFF;
                            }

                            // draw the "<" and ">"
                            if (selectedIndex2 > min) {
                                int offX = 90;

                                if ((BaseCanvas.keyState[3] < 0) || (BaseCanvas.keyState[10] < 0)) {
                                    offX -= 2;
                                }

                                drawArrowShape(0, offX + 1, y - 4 - 12, 17, 0x000000); // black shadow
                                drawArrowShape(0, offX, y - 4 - 10, 13, color);
                            }

                            if (selectedIndex2 < max) {
                                int offX = 150;

                                if ((BaseCanvas.keyState[4] < 0) || (BaseCanvas.keyState[12] < 0)) {
                                    offX += 2;
                                }

                                drawArrowShape(1, offX - 1, y - 4 - 12, 17, 0x000000); // black shadow
                                drawArrowShape(1, offX, y - 4 - 10, 13, color);
                            }
                        }

                        // Rows here are 32 px apart, while the start y is still centred using 15
                        // px per item.
                        y += 32;
                    }
                }
                break;

            // confirmation dialogs
            case 2:
                dirtyMenu = true;
                drawDialog(BaseCanvas.getText(104), BaseCanvas.getText(172), BaseCanvas.getText(173), confirmed);
                break;

            case 3:
                dirtyMenu = true;
                drawDialog(BaseCanvas.getText(105), BaseCanvas.getText(172), BaseCanvas.getText(173), confirmed);
                break;

            case 4:
                dirtyMenu = true;
                if (game.stage == 3 && game.getCurrentUnit() == player) {
                    // Result 2 resets selection and scroll, sorts the player's cards and moves to
                    // state 5; break still reaches the clip reset.
                    if (Game.battleResult == 2) {
                        selectedIndex2 = 0;
                        scrollOffset = 0;
                        showTitleFor(player.cards);
                        sortTiles(player, player.cards, 4, 0, player.getState());
                        showTitleFor(player.cards);
                        setState(5);
                        break;
                    }
                    // Only when no animation target is pending does the menu move to state 9 and
                    // check for newly reached entries.
                    if (animTarget == -1) {
                        showTitleFor(player.cards);
                        setState(9);
                        unlockItems();
                    }
                }
                break;

            case 5:
                dirtyMenu = true;
                break;

            case 6:
                dirtyMenu = true;
                drawSaveSlots();
                break;

            case 7: {
                dirtyMenu = true;
                GameScreen screen = this;
                int x = ScreenSize.WIDTH;
                int y = ScreenSize.HEIGHT;

                // Cursor positions are taken from the screen size; item 0 sits 29 px left of item
                // 1, and any other index keeps the last offset.
                screen.cursor2.play(6, -1);

                if (selectedIndex2 == 0) {
                    screen.cursor2.setOffset(x - 29, y);
                } else if (selectedIndex2 == 1) {
                    screen.cursor2.setOffset(x, y);
                }

                if (!screen.inputLocked && !screen.selected) {
                    screen.cursor2.draw();
                    screen.cursor2.update();
                }
                break;
            }

            case 8:
                // Both full-screen views call clearScreen themselves, so this mode is not marked
                // as a menu draw.
                dirtyMenu = false;
                if (menuState2 == 5) {
                    drawSkillList();
                } else {
                    drawEquipScreen();
                }

                break;
        }

        BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    private void animateBox() {
        // Holds the width from before this frame's change, so the grow and shrink checks act one
        // frame late.
        int squashedY = this.dirCount;

        if (cursorPos2 != -1) {
            if (cursorPos2 == 0) {
                // Grows 10 px per frame until the previous width passes 65, then holds.
                this.dirCount += 10;

                if (squashedY > 65) {
                    cursorPos2 = 1;
                }
            } else if (cursorPos2 == 1) {
                ;
            } else if (cursorPos2 == 2) {
                // Shrinks by 10 plus half the width, e.g. 70 to 25 to 3 to -8; the next call sees
                // a width of at most 0 and resets to idle.
                this.dirCount -= 10 + (this.dirCount >> 1);

                if (squashedY <= 0) {
                    this.dirCount = 0;
                    cursorPos2 = -1;
                }
            }
        }

        // Height is 1.1 times the half-width, e.g. 70 gives 77 and a top y of 192 - 38 = 154.
        int squashedHeight = squashedY * 11 / 10;
        int y = 192 - (squashedHeight >> 1);

        BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
        drawFilledRoundPanel(120 - squashedY, y, squashedY << 1, squashedHeight);
        // Leaves a 4 px inset clip active; callers must reset the clip afterwards.
        BaseCanvas.graphics.setClip(120 - squashedY + 4, y + 4, (squashedY << 1) - 8, squashedHeight - 8);
    }    

    private void drawItems(Card[] items, int unitCardCount, int selectedIndex, int[] suitMask, int startX, int startY, boolean drawCursor) {
        int col = 0;

        for (int i = 0; i < unitCardCount; ++i) {
            // if there is a card but the suit and kind mask do not match, don't show it
            if (items[i] == null
                || (suitMask[items[i].suit] & 1 << items[i].kind) == 0
                || menuState2 == 8 && items[i].weight != 0
            ) { continue; }

            // x is computed before the wrap check; after a wrap col is reset and then incremented,
            // so the next card lands in column 1.
            int x = startX + col * 25;
            int y = startY;
            int kind = 13 + items[i].kind;

            // The palette is picked by suit minus one.
            hudSprites[2].setPalette(items[i].suit - 1);

            // go back to the first column
            if (x > screenWidth() - 12) {
                col = 0;
                startY += 31;
                x = startX;
                y = startY;
            }

            // clip to the current row
            if (menuState2 == 8 || menuState2 == 7) {
                // A 33 px band around the row, so cards lifted or lowered by weight stay within
                // their own row.
                BaseCanvas.graphics.setClip(0, y - 16, screenWidth(), 33);
            }

            // Weight moves the card down here, while drawEquipScreen moves it up.
            y += items[i].weight;

            if (selectedIndex == i) {
                // The selected card is raised 4 px above its row.
                y -= 4;

                // > < selection cursor
                if (drawCursor) {
                    cursor2.play(6, -1);
                    cursor2.setOffset(x, y);
                    if (!inputLocked) {
                        cursor2.draw();
                        cursor2.update();
                    }
                }
            }

            hudSprites[2].drawFrame(BaseCanvas.graphics, kind, x, y, 0);
            ++col;
        }

        BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    private void drawEquipScreen() {
        Unit active = game.units[activeSlot];
        Unit passive = game.units[activeUnit];
        Unit unit = active;
        byte face = unit.portrait;

        BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
        clearScreen();

        // draw the background sheets
        BaseCanvas.graphics.setColor(0xFFFFFF);

        for (int i = 0; i < 2; ++i){
            // exitPoints gives each sheet's origin and entryPoints its size, e.g. sheet 1 is
            // 240x130 at (0, 160).
            BaseCanvas.graphics.setClip(exitPoints[i][0], exitPoints[i][1], entryPoints[i][0], entryPoints[i][1]);

            // The background is tiled in 65 px strips: one strip for sheet 0, two for sheet 1.
            for (int h = 0; h < entryPoints[i][1] / 65; ++h) {
                // Anchor 20 is TOP|LEFT.
                BaseCanvas.drawRegion(backgroundImage, 0, 0, 240, 65, 0, exitPoints[i][0], exitPoints[i][1] + h * 65, 20);
            }

            BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
            BaseCanvas.graphics.drawRect(exitPoints[i][0], exitPoints[i][1], entryPoints[i][0], entryPoints[i][1]);

            // inner
            BaseCanvas.graphics.drawLine(exitPoints[i][0], exitPoints[i][1] + 32, exitPoints[i][0] + 59, exitPoints[i][1] + 32);
            // The two inner lines split off the left 60 px column and divide it at half height.
            BaseCanvas.graphics.drawLine(exitPoints[i][0] + 59, exitPoints[i][1], exitPoints[i][0] + 59, exitPoints[i][1] + entryPoints[i][1]);
        }

        // [0]. The title bar
        drawText(dialogSprites[2], 2, BaseCanvas.getText(158), screenWidth() >> 1, 20, 3);

        // --------------------------------------------------< unit properties >--------------------------------------------------

        // [1]. Unit name
        drawText(dialogSprites[1], 0, BaseCanvas.getText(100), SLOT_COORDS[0][0], SLOT_COORDS[0][1], 3);

        // [2]. Unit photo
        if (!active.isOwned()) {
            face = game.defaultPortraits[0];
        }

        drawSpriteAt(face, SLOT_COORDS[1][0], SLOT_COORDS[1][1]);

        // [3]. Unit items
        int[] suitMask = unit.rowMasks;
        int[][] masks = unit.cardMasks;
        int startX = SLOT_COORDS[2][0];
        int startY = SLOT_COORDS[2][1];
        int row = 0;
        Card cardList = null;

        for (int k = 0; k < 4; ++k) {
            // A first value of 0 means the group is empty; 1 to 3 select how its kind and gap bits
            // are drawn.
            if (masks[k][0] == 0) {
                continue;
            }
            // unit items, suits and kinds
            int kindMask = masks[k][1];
            int suitMask2 = masks[k][2];
            int gapMask = masks[k][3];

            // -- check if it has the 13th card (bit 12)
            if (masks[k][0] == 1 && (kindMask & 1 << 12) != 0) {
                int x = startX + row * 25;
                int y = startY;

                if (x > screenWidth() - 12) {
                    row = 0;
                    startY += 31;
                    x = startX;
                    y = startY;
                }

                drawIcon(BaseCanvas.graphics, 12, 2, 0, x, y);
                row++;
            }

            // -- go through each card and check masks!
            for (int suitIndex = 0; suitIndex < 4; suitIndex++) {
                if ((suitMask2 & 1 << suitIndex) == 0) {
                    continue;
                }
                // Only kinds 0 to 11 are walked; kind 12 is handled separately.
                for (int kindIndex = 0; kindIndex < 12; kindIndex++) {
                    if ((kindMask & 1 << kindIndex) == 0) {
                        boolean drawnEat = false;

                        // -- fill a gap with the 13th card taken from row 2 or 3
                        if ((masks[k][0] == 2 || masks[k][0] == 3) && (kindMask & 1 << 12) != 0 && (gapMask & 1 << kindIndex) != 0) {
                            if ((suitMask[2] & 1 << 12) != 0) {
                                cardList = findGridCell(12, 2);
                            } else if ((suitMask[3] & 1 << 12) != 0) {
                                cardList = findGridCell(12, 3);
                            }
                            drawnEat = true;
                        }

                        if (!drawnEat) {
                            continue;
                        }
                    } else {
                        cardList = findGridCell(kindIndex, suitIndex);
                    }

                    // In menuState2 7 only cards with zero weight are drawn.
                    if (menuState2 != 7 || cardList.weight == 0) {
                        int x = startX + row * 25;
                        int y = startY;

                        // go back to the first column
                        if (x > screenWidth() - 12) {
                            row = 0;
                            startY += 31;
                            x = startX;
                            y = startY;
                        }

                        // clip to the current row
                        if (menuState2 == 8 || menuState2 == 7) {
                            BaseCanvas.graphics.setClip(0, y - 16, screenWidth(), 33);
                        }

                        // In menuState2 8 weighted cards drop one row and are then lifted by their
                        // weight.
                        if (menuState2 == 8 && cardList.weight != 0) {
                            y += 31;
                        }

                        y += -cardList.weight;

                        drawIcon(BaseCanvas.graphics, cardList.kind, cardList.suit, 0, x, y);
                        row++;
                    }
                }
            }
        }    

        BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());

        // [4]. Unit stats
        drawText(dialogSprites[1], 0, BaseCanvas.getText(101) + "\n" + game.describe(unit.ownedMasks), SLOT_COORDS[3][0], SLOT_COORDS[3][1], 3);

        // -------------------------------------------------------------------------------------------------------------------------

        // --------------------------------------------------< second unit >--------------------------------------------------

        // [1]. Unit photo
        if (!passive.isOwned()) {
            face = game.defaultPortraits[0];
        } else {
            face = passive.portrait;
        }

        drawSpriteAt(face, CARD_COORDS[0][0], CARD_COORDS[0][1]);

        // [2]. Unit items
        drawItems(passive.cards, passive.cards.length, selectedIndex2, passive.ownedMasks, CARD_COORDS[1][0], CARD_COORDS[1][1], !passive.isOwned());

        // [3]. Unit stats
        drawText(dialogSprites[1], 0, BaseCanvas.getText(101) + "\n" + game.describe(passive.ownedMasks), CARD_COORDS[2][0], CARD_COORDS[2][1], 3);

        // [4]. Level line
        if (passive.isOwned()) {
            drawText(dialogSprites[1], 0, BaseCanvas.getText(102) + " " + passive.level, CARD_COORDS[3][0], CARD_COORDS[3][1], 3);
        } else {
            drawText(dialogSprites[1], 0, BaseCanvas.getText(103), CARD_COORDS[3][0], CARD_COORDS[3][1], 3);
        }

        // Nothing below the stats is drawn while input is locked.
        if (inputLocked) {
            return;
        }

        // --------------------------------------------------< bottom hint >--------------------------------------------------

        if (passive.isOwned()) {
            return;
        }

        if (pulse(500)) {
            dialogSprites[2].setStyle(2);
        } else {
            dialogSprites[2].setStyle(1);
        }

        // Anchor 33 is HCENTER|BOTTOM, so the hint's bottom edge sits at y 319.
        dialogSprites[2].drawString(BaseCanvas.graphics, BaseCanvas.getText(304), screenWidth() >> 1, 319, 33);
    }

    private void drawSkillList() {
        // Centres the deployed units on y 128 using 46 px each, e.g. 3 units start at 128 - 69 =
        // 59.
        int y = 128 - (game.countDeployed() * 46 >> 1);

        clearScreen();

        drawText(dialogSprites[0], 1, BaseCanvas.getText(99), screenWidth() >> 1, 13, 3);

        BaseCanvas.graphics.setColor(0xFFFFFF);

        // now, draw the units!
        for (int unitIndex = 0; unitIndex < game.units.length; ++unitIndex) {
            // skip units whose flag 0x10 is set
            if ((game.units[unitIndex].flags & 0x10) == 0) {
                // retryCount names the unit the button cursor points at.
                if (retryCount == unitIndex) {
                    buttonCursor.setOffset(67, y + 10);
                }

                // giant box
                drawFilledRoundPanel(13, y - 4, 210, 60);
                // The portrait is clipped to a 206x20 strip inside the panel.
                BaseCanvas.graphics.setClip(17, y, 206, 20);
                drawSpriteAt(game.units[unitIndex].portrait, 17, y);
                y += 20;
                BaseCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());

                Unit unit = game.units[unitIndex];
                int length = unit.cards.length;
                Card[] cards = unit.cards;
                int[][] masks = unit.cardMasks;
                // col and rowY are shared by both passes, so the second pass continues on the same
                // line.
                int rowY = y + 15;
                int col = 0;

                // cards found in the masks first
                for (int i = 0; i < length; i++) {
                    if (cards[i] != null && Game.containsCard(masks, cards[i])) {
                        int kind = 13 + cards[i].getKind();
                        hudSprites[2].setPalette(cards[i].getSuit() - 1);
                        int x;
                        // Wraps when the icon's right edge passes 223, giving 8 icons per line:
                        // column 7 ends at 218 and column 8 would end at 243.
                        if ((x = 31 + col * 25) + 12 > 223) {
                            x = 31;
                            col = 0;
                            rowY += 33;
                        }
                        hudSprites[2].drawFrame(BaseCanvas.graphics, kind, x, rowY, 0);
                        col++;
                    }
                }

                // then the remaining cards whose slot is not in the masks
                for (int i = 0; i < length; i++) {
                    // The second pass skips cards already drawn and cards whose slot index appears
                    // in the masks.
                    if (cards[i] != null && !Game.containsCard(masks, cards[i]) && !Game.containsSlot(masks, i)) {
                        int kind = 13 + cards[i].getKind();
                        hudSprites[2].setPalette(cards[i].getSuit() - 1);
                        int x;
                        if ((x = 31 + col * 25) + 12 > 223) {
                            x = 31;
                            col = 0;
                            rowY += 33;
                        }
                        hudSprites[2].drawFrame(BaseCanvas.graphics, kind, x, rowY, 0);
                        col++;
                    }
                }

                // Each unit takes 20 + 46 = 66 px, while the start y is centred using 46.
                y += 46;
            }
        }

        // Needs buttonCursor to be created already, as the list menus do.
        buttonCursor.draw();
        buttonCursor.advance();

        drawHint();
    }   

    private void drawSaveSlots() {
        int x = screenWidth() >> 1;
        SpriteSheet font = dialogSprites[1];

        this.animateBox();
        // Reuses itemCount from the last list menu instead of computing it.
        int y = 192 - (itemCount * 15 >> 1);

        // draw the menu entries
        for (int i = 0; i < itemCount; ++i) {
            // select item
            if (i == selectedIndex2 && !inputLocked) {
                if ((comboTimer & 1) != 0) {
                    font.setStyle(1);
                } else {
                    font.setStyle(0);
                }
            } else {
                font.setStyle(0);
            }

            if (i == selectedIndex2 && !inputLocked) {
                int squashedY = this.dirCount;
                BaseCanvas.graphics.setColor(ThemePalette.colors[0]);
                BaseCanvas.graphics.fillRect(120 - squashedY, y - 8, squashedY << 1, 16);

                if (buttonCursor == null) {
                    boardSprites[3] = new SpriteSheet();
                    boardSprites[3].load(BaseCanvas.getImage(3), 0);
                    boardSprites[3].setBounds(0, 0, -1, -1);
                    boardSprites[3].build();
                    buttonCursor = new AnimationPlayer(boardSprites[3], 0, 0);
                    buttonCursor.play(0, -1);
                } else {
                    buttonCursor.setOffset(60, y);
                    buttonCursor.draw();
                    buttonCursor.update();
                }
            }

            // player.options must have at least itemCount entries; the text id is 51 plus the
            // option value.
            font.drawString(BaseCanvas.graphics, BaseCanvas.getText(50 + player.options[i] + 1), x, y, 3);
            y += 20;
        }
    }

    // marks newly reached entries in the bit mask and shows the matching page
    private void unlockItems() {
        if (!active) {
            return;
        }

        // Entries are checked only while the screen is active and past phase 7.
        if (phase <= 7) {
            return;
        }

        int id = -1;
        int i = 0;
        // The mask is read from and written back to the same place: menuBase, or the current
        // slot's stats when cardState[2] is 2.
        int mask = cardState[2] != 2 ? menuBase : cardStats[currentSlot2][7 + game.stage];

        switch (game.stage) {
            case 0:
                for (i = 0; i < menuItemIds[0].length; ++i) {
                    if ((mask & 1 << i) != 0) {
                        // A set bit means the entry was already reached, so each entry is shown at
                        // most once.
                        continue;
                    }
                    
                    // Several entries can qualify in one call; all their bits are set, but only
                    // the last id is shown.
                    if (mode == 5 && i == 1) {
                        id = menuItemIds[0][i];
                        mask |= 1 << i;
                    } else if (mode == 0) {
                        // With no target, entry 0 qualifies in any round and entry 4 only after
                        // round 0.
                        if (game.targetIndex < 0) {
                            if (game.round > 0 && i == 4) {
                                id = menuItemIds[0][i];
                                mask |= 1 << i;
                            } else if (i == 0) {
                                id = menuItemIds[0][i];
                                mask |= 1 << i;
                            }
                        } else if (game.targetIndex >= 0) {
                            // Entry 3 needs the option enabled and counter at 3 or more.
                            if (game.optionEnabled && i == 3 && counter >= 3) {
                                id = menuItemIds[0][i];
                                mask |= 1 << i;
                            } else if (!game.optionEnabled && i == 2) {
                                id = menuItemIds[0][i];
                                mask |= 1 << i;
                            }
                        }
                    } else if (mode == 6 && i == 5) {
                        id = menuItemIds[0][i];
                        mask |= 1 << i;
                    }
                }
                break;

            case 1:
                for (i = 0; i < menuItemIds[1].length; ++i) {
                    if ((mask & 1 << i) != 0) {
                        continue;
                    }
                    if (mode == 5) {
                        if (i == 1 && game.round > 0) {
                            if (game.getCurrentUnit().available) {
                                id = menuItemIds[1][i];
                                mask |= 1 << i;
                            }
                        } else if (i == 2 && game.round < 1) {
                            id = menuItemIds[1][i];
                            mask |= 1 << i;
                        }
                    } else if (mode == 7 && i == 0) {
                        id = menuItemIds[1][i];
                        mask |= 1 << i;
                    } else if (mode == 8 && i == 3) {
                        id = menuItemIds[1][i];
                        mask |= 1 << i;
                    }
                }
                break;

            case 2:
                for (i = 0; i < menuItemIds[2].length; ++i) {
                    if ((mask & 1 << i) != 0) {// a bit mask representing each ID of the element
                        continue;
                    }
                    if (mode == 5) {
                        // Round 0 unlocks entry 2, the last round unlocks entry 3 (only when the
                        // player's state is 1), and the rounds in between unlock entry 1.
                        if (game.round == 0 && i == 2) {
                            id = menuItemIds[2][i];
                            mask |= 1 << i;
                        } else if (game.round == Game.roundCount - 1 && player.getState() == 1 && i == 3) {
                            id = menuItemIds[2][i];
                            mask |= 1 << i;
                        } else if (i == 1 && game.round > 0 && game.round < Game.roundCount - 1) {
                            id = menuItemIds[2][i];
                            mask |= 1 << i;
                        }
                    } else if (mode == 1 && i == 0) {
                        id = menuItemIds[2][i];
                        mask |= 1 << i;
                    }
                }
                break;

            case 3:
                for (i = 0; i < menuItemIds[3].length; ++i) {
                    if ((mask & 1 << i) != 0) {
                        continue;
                    }
                    if (mode == 9 && i == 0) {
                        // Reaching this entry also clears exitRequested.
                        exitRequested = false;
                        id = menuItemIds[3][i];
                        mask |= 1 << i;
                    } else if (mode == 5 && i == 1) {
                        id = menuItemIds[3][i];
                        mask |= 1 << i;
                    }
                }
                break;
        }

        // The mask must be stored back here, or the same entries would be shown again on the next
        // call.
        if (cardState[2] != 2) {
            menuBase = mask;
        } else {
            cardStats[currentSlot2][7 + game.stage] = mask;
        }

        // if there's a newly reached entry, show its page
        if (id != -1) {
            showPage(3, id, false, 3000);
        }
    }
}

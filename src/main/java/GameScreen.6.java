import javax.microedition.lcdui.Image;

/**
 * This is how the game is drawn
 */
public final class GameScreen extends GameCanvas {
    private static int frameTimer;
    private static int tickCount;
    private static int lastLevel;
    private static int levelIndex;
    public static int[][] cellFlags;
    public static byte[] cellLevels;
    /**
     * For each cell: the cell itself, then the cell reached by each of the four directions
     */
    private static int[][] directionTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4},
            {4, 4, 4, 3, 2}, {5, 2, 0, 5, 5}};
    private static int[][] entryPoints = {{240, 65}, {240, 130}};
    private static int[][] exitPoints = {{0, 33}, {0, 160}};
    private static int[][] SLOT_COORDS = {{120, 146}, {15, 161}, {75, 177}, {30, 205}};
    private static int[][] CARD_COORDS = {{15, 35}, {75, 51}, {30, 78}, {110, 21}};
    public static int[] scoreBoard;
    private boolean inputLocked = false;
    static Sprite[] hudSprites;
    private static Sprite[] boardSprites;
    private static Sprite[] dialogSprites;
    /**
     * Chooses volume 100 or 0 for music on channel 0.
     */
    private boolean soundOn;
    /**
     * Chooses volume 100 or 0 for channel 1 and the click sounds.
     */
    public boolean confirmed2;
    /**
     * Music track from -1 to 6; -1 is off.
     */
    private int animOffset;
    /**
     * Effect sound from -1 to 6, where -1 is off; the sound id is 9 plus this value.
     */
    private int hintSpeed = 6;
    public boolean active = true;
    private Image backgroundImage;
    private int cursor;
    private boolean confirmed;
    private StringBuffer inputBuffer;
    public int[] cardState;
    private int screenState;
    public Entity player;
    private String lastText;
    /**
     * The screen has changed and has to be drawn again
     */
    public boolean dirty;
    private boolean needsRedraw;
    private int timer;
    public boolean gameOver;
    static boolean debugMode;
    /**
     * Cell showing the cardPicker animation; 0 means none.
     */
    private static int lastBonusIndex;
    private static int keyRepeatTimer;
    private static int charIndex;
    private static int keyCode;
    private static int previousKeyCode;
    private int elapsedTicks;
    /**
     * Width in pixels of the page wipe.
     */
    private int coins;
    /**
     * True while a page is held on screen after its wipe.
     */
    private boolean animating2;
    public boolean ready;
    public static GameScreen instance;
    private Animation cursorMenu;
    private Animation animation;
    Animation cardPicker;
    private Animation buttonCursor;
    private Animation cellSprite;
    private int[] choiceStack;
    private int stackTop;
    private int cursorY;
    private int optionCount;
    private boolean done = false;
    /**
     * Board phase: 0 idle, 1 gliding to a cell, 2 snapping to it, 3 wiping in the info view, 4
     * info view shown.
     */
    private static int animPhase;
    /**
     * Row of directionTable for the selected cell.
     */
    private int levelSeed;
    private int centerX;
    private int centerY;
    private int targetX;
    private int targetY;
    /**
     * Upper bound for optionIndex; it must not exceed 4.
     */
    private int maxSlots;
    /**
     * Info page, from 0 to 3.
     */
    private int optionIndex;
    private int frameCounter;
    /**
     * Offset of the stripe sweep; it starts again at -106.
     */
    private static int sweepOffset = 0;
    private static int sweepSpeed = 10;
    /**
     * Width in pixels the info view wipe has uncovered.
     */
    private static int oneValue = 1;
    /**
     * Added to that width each frame, and grows by 5 each frame.
     */
    private static int wipeSpeed = 0;
    /**
     * One 25 by 71 block of noise pixels.
     */
    private static int[] bitBuffer = new int[1775];
    /**
     * The text ids of the entries shown on each info page
     */
    private static int[][] colorTable = {{112, 113, 114, 105}, {115, 118, 105}, {120, 105}, {122, 105}};
    private static int currentKey;
    private static int selectedMode;
    private static int currentSlot;
    private static int dialogMessageId;
    private static int fadeLevel;
    /**
     * Largest scroll position of the current page.
     */
    private static int actionType;
    private static int actionValue;
    /**
     * Current page text id, kept between actionLo and actionHi.
     */
    private static int actionX;
    /**
     * Page whose text is currently loaded.
     */
    private static int actionY;
    private static int actionLo;
    private static int actionHi;
    private static boolean scrolling;
    /**
     * -1 when idle. A run from 0 counts to 9 and then calls processSelect.
     */
    private static int comboTimer = -1;
    /**
     * -1 when idle. A run from 0 counts to 9 and then calls processBack.
     */
    private static int backHold = -1;
    /**
     * Page passed to expandTokens; the sequence ends once it reaches 86.
     */
    private int animFrame;
    private boolean dialogOpen = false;
    private int nextState = 0;
    private int nextSubState = 0;
    private short[] imageMetrics;
    private static int cardVersion;
    private static boolean autoAdvance;
    private static String currentLabel;
    static boolean debugMode2;
    public static int currentLevel;
    public static int currentStage;
    public static int currentRound;
    public static Entity rightPanel;
    public static int totalScore;
    public int stepCount = 0;

    /**
     * Updates and draws one frame of the current screenState. A key counts as pressed when its
     * keyStates entry is below 0.
     */
    private void updateScreen() {

        //if a key event arrived, force a redraw
        if (GameCanvas.keyEvent) {
            // Any key event clears confirmed and forces a full redraw.
            confirmed = false;
            needsRedraw = true;
            dirty = true;
        }

        // Read once per frame. Setting it to -1 later consumes it for the rest of the frame.
        currentKey = GameCanvas.getPressedKey();

        switch (screenState) {
            case 3:
                processSelect();
                int pY34 = GameCanvas.screenHeight() >> 3;
                int pH34 = GameCanvas.screenHeight() >> 3;

                Sprite wipeSKC3 = dialogSprites[1];

                //update the clip area so that we fill the entire screen
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

                dirty = true;

                this.updateMenu();

                if (this.animating2) {
                    this.elapsedTicks += GameCanvas.frameTime;
                    if (this.elapsedTicks > 5000) {
                        // After the last page the sequence ends. A keyStates entry below 0 is what
                        // this class reads as pressed, and processSelect is called right after
                        // with key 19 in that state.
                        if (this.animFrame >= 86) {
                            this.animation.setPlayMode(0);
                            this.animation.setOffset(GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) + (GameCanvas.screenHeight() >> 3));
                            GameCanvas.keyStates[19] = -1;
                            this.processSelect();
                            GameCanvas.closeMenu();
                            break;

                        } else {
                            // Starts the wipe again for the next page.
                            animating2 = false;
                            coins = 0;
                        }

                    }
                    this.drawStyledText(wipeSKC3, 0, this.expandTokens(animFrame), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 3);
                } else {
                    coins += 10;
                    // The wipe edge moves 10 pixels per frame. On a 240 wide screen coins passes
                    // 260 on the 27th frame and is then held at the screen width for the pause.
                    if (coins > GameCanvas.screenWidth() + 20) {
                        // The page counter advances in the same frame the wipe completes, because
                        // the check below runs after animating2 is set.
                        animating2 = true;
                        elapsedTicks = 0;
                        coins = GameCanvas.screenWidth();
                    }
                    if (this.animFrame >= 73) {
                        // The left part keeps the current page and the right part, coins pixels
                        // wide, shows the next one. Both clips start below the top bar.
                        GameCanvas.graphics.setClip(0, pY34, GameCanvas.screenWidth() - coins, GameCanvas.screenHeight() - pY34);
                        this.drawStyledText(wipeSKC3, 0, this.expandTokens(this.animFrame), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 3);
                    }
                    GameCanvas.graphics.setClip(GameCanvas.screenWidth() - coins, pY34, coins, GameCanvas.screenHeight() - pY34);
                    this.drawStyledText(wipeSKC3, 0, this.expandTokens(this.animFrame + 1), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 3);
                    if (this.animating2) {
                        this.animFrame++;
                    }
                }

                /*
                 * we now revert back to the normal clip, this is very important
                 */
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                // While the wipe runs, the animation rides on the wipe edge at screenWidth -
                // coins.
                if (!animating2 && this.animation != null) {
                    this.animation.setPlayMode(2);
                    this.animation.setOffset(GameCanvas.screenWidth() - coins, GameCanvas.screenHeight() >> 1);
                    this.animation.draw();
                    this.animation.update();
                }
                //draw two black bars, one above and one below
                GameCanvas.setDrawColor(0);
                // The bars are drawn after the text so they cover anything drawn into the bottom
                // strip. On a 320 high screen each bar is 40 pixels.
                GameCanvas.fillArea(0, 0, GameCanvas.screenWidth(), pH34);
                GameCanvas.fillArea(0, GameCanvas.screenHeight() - pH34, GameCanvas.screenWidth(), pH34);

                this.drawLabels();
                break;
            case 31:
            case -1:
            case 17:
            case 20:
            case 28:
            case 32:
                this.drawBackground();
                this.drawHeader();
                this.showDialog(this.expandTokens(currentSlot), GameCanvas.getText(dialogMessageId), GameCanvas.getText(fadeLevel), this.confirmed);
                this.drawLabels();
                this.processBack();
                // Returning here skips the comboTimer and backHold counters at the end of this
                // method for this frame.
                if (this.dirty) {
                    if (choiceStack[stackTop] == 33) {
                        return;

                    }

                }
                break;
            case 22:
                this.paintChoices();
                this.updateChoices();
                break;
            case 24:
                this.drawMenu();
                this.handleNavigation();

                if (currentKey == 18 || currentKey == 5 || currentKey == 11) {
                    if (stackTop < 10) {
                        cardVersion = cursorY;
                        loadLabels();
                        if (autoAdvance) {
                            initBuffers();
                            resetToStep(0);
                            this.dirty = true;
                            enterState(4);
                            autoAdvance = false;
                        } else {
                            // Key 19 is marked as pressed in the same way as when the page
                            // sequence ends.
                            GameCanvas.keyStates[19] = -1;
                            this.processSelect();
                            GameCanvas.closeMenu();
                        }

                    }
                } else if (currentKey == 19 && stackTop > 0) {
                    // A -1 in column 5 of the top menu's row stops the back key from leaving it.
                    if (menuTable[choiceStack[stackTop]][5] != -1) {
                        stackTop--;
                        changeStep(choiceStack[stackTop]);
                        this.dirty = true;
                    }
                }
                break;

            case 4:
                int t1 = this.levelSeed;

                // + binds tighter than &, so this counts 0, 1, 2, 3, 0.
                frameCounter = (frameCounter + 1 & 0x3);
                stepAnimation();

                if (!inputLocked) {
                    if (done) {
                        markAnswered();
                        nextState = 6;
                        nextSubState = 5;
                        dialogOpen = true;
                        enterState(10);

                        done = false;
                        break;
                    }

                    //find the cell in the direction that was pressed
                    if (GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[8] < 0) {
                        // Each direction key pair picks column 1 to 4 of the current cell's row. A
                        // column equal to the current cell leads nowhere and leaves t1 unchanged.
                        t1 = directionTable[this.levelSeed][1];
                    } else if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                        t1 = directionTable[this.levelSeed][2];
                    } else if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                        t1 = directionTable[this.levelSeed][3];
                    } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                        t1 = directionTable[this.levelSeed][4];
                    }
                    // Moves are ignored while the info view is wiping in or shown, which are
                    // phases 3 and 4.
                    if (t1 != this.levelSeed && animPhase != 4 && animPhase != 3) {
                        this.levelSeed = t1;
                        // Column 0 of a row holds the cell itself, so cursor equals levelSeed as
                        // long as every row starts with its own index.
                        this.cursor = directionTable[this.levelSeed][0];
                        animPhase = 1;
                        //the cross hair moves towards the centre of the new cell
                        int[] newLoc = new int[4];
                        boardSprites[6].getBounds(newLoc, 6, this.cursor, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                        // The bounds array is read as left, top, right, bottom, and the target is
                        // the middle minus 1. With left 40 and right 60 this gives 40 + 10 - 1 =
                        // 49. The shift applies to the difference because >> binds looser than -.
                        this.targetX = newLoc[0] + (newLoc[2] - newLoc[0] >> 1) - 1;
                        this.targetY = newLoc[1] + (newLoc[3] - newLoc[1] >> 1) - 1;
                        resetCounters();
                        this.dirty = true;
                        Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                    } else if (animPhase == 0 && (GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0)) {
                        // Only cells with the status bit open the info view; the select keys do
                        // nothing on the others.
                        if (this.hasStatusBit(this.cursor)) {
                            wipeSpeed = 7;
                            oneValue = 1;
                            animPhase = 3;
                            this.cardPicker.play(1, 1);
                            this.cardPicker.setOffset(this.centerX, this.centerY);
                            Animation.playSound(1, 14, 1, (this.confirmed2 ? 100 : 0), 0);
                        }
                    } else if (GameCanvas.keyStates[19] < 0) {
                        // In phases 0 to 2 the back key leaves the screen through processSelect.
                        // In the info view it only returns to phase 0.
                        if (animPhase < 3) {
                            this.processSelect();
                            break;
                        }
                        animPhase = 0;
                        this.dirty = true;
                    }
                }

                // The labels are reset to the default every frame and then overridden below, so
                // they never keep a state from an earlier frame.
                setLabels(0, 5);

                switch (animPhase) {
                    case 3://update the bar which does the wipe
                        // The wipe accelerates. Starting from wipeSpeed 7 and oneValue 1, oneValue
                        // runs 13, 30, 52, 79, 111, 148, 190, 237, 289, so phase 4 starts on the
                        // ninth frame.
                        wipeSpeed += 5;
                        oneValue += wipeSpeed;
                        if (oneValue > 240) {
                            animPhase = 4;
                            this.optionIndex = 0;
                        }

                        break;
                    case 4:
                        if (!(this.hasFlag(this.cursor, this.optionIndex))) {
                            setLabels(-1, 5);
                        }
                        if (GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[8] < 0) {
                            if (this.optionIndex > 0) {
                                this.optionIndex--;
                                this.dirty = true;
                                Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);

                            }

                        } else if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                            //press the down button
                            if (this.optionIndex < this.maxSlots - 1) {
                                this.optionIndex++;
                                this.dirty = true;
                                Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                            }
                        } else if (GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                            if (this.hasFlag(this.cursor, this.optionIndex)) {
                                processSelect();
                            }
                        }
                        break;
                    case 1:
                        // Each frame halves the remaining distance to the target. Because >>
                        // rounds down, going from 100 towards 49 the x value runs 74, 61, 55, 52,
                        // 50, 49.
                        this.centerX += this.targetX - this.centerX >> 1;
                        this.centerY += this.targetY - this.centerY >> 1;
                        // The check uses the gap left after this frame's move, so the glide ends
                        // once that gap is 0 or 1. A gap of -1 is still -1 after the shift and
                        // takes one more step. The next phase snaps to the exact target.
                        if ((this.targetX - this.centerX >> 1) == 0 && (this.targetY - this.centerY >> 1) == 0) {
                            animPhase = 2;
                        }
                        this.dirty = true;
                        break;
                    case 2:
                        this.centerX = this.targetX;
                        this.centerY = this.targetY;
                        animPhase = 0;
                        this.dirty = true;
                        break;
                }
                //disable the back button if the screen is moving
                if (animPhase == 1 || animPhase == 2) {
                    setLabels(0, 5);
                    if (!(this.hasStatusBit(this.cursor))) {
                        setLabels(-1, 5);
                    }
                }

                //paint the board
                int i8 = this.levelSeed;
                boardSprites[7].paintFrame(GameCanvas.graphics, 2, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);
                // Each row of directionTable is a cell, so the table's length is the cell count.
                for (int i9 = 0; i9 < directionTable.length; i9++) {
                    int[] newLoc = new int[4];
                    boardSprites[6].getBounds(newLoc, 6, i9, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);
                    if (!(hasStatusBit(i9))) {
                        if (i9 != i8) {
                            boardSprites[4].paintFrame(GameCanvas.graphics, 0, (newLoc[0] + (newLoc[2] - newLoc[0] >> 1)), (newLoc[1] + (newLoc[3] - newLoc[1] >> 1)), 0);
                        } else {
                            this.cellSprite.setOffset((newLoc[0] + (newLoc[2] - newLoc[0] >> 1)), newLoc[1] + (newLoc[3] - newLoc[1] >> 1));
                            this.cellSprite.draw();
                        }
                    } else {
                        boardSprites[6].paintFrameClip(GameCanvas.graphics, 6, i9, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);

                        // frameCount % 12 > 6 holds on 5 of every 12 frames, which makes the
                        // selected cell's marker blink.
                        if (i9 == i8 && GameCanvas.frameCount % 12 > 6) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 11, newLoc[0] + (newLoc[2] - newLoc[0] >> 1) - 1, newLoc[1] + (newLoc[3] - newLoc[1] >> 1) - 1, 0);
                        }
                    }
                }

                // 0 means no bonus animation is pending, so cell 0 can never show it. The
                // animation is drawn until it finishes, and then this is cleared.
                if (lastBonusIndex != 0) {
                    int[] newLoc = new int[4];
                    boardSprites[6].getBounds(newLoc, 6, lastBonusIndex, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);
                    if (!(this.cardPicker.isFinished())) {
                        this.cardPicker.setOffset(newLoc[0] + 7, newLoc[1] + 5);
                        this.cardPicker.draw();
                        this.cardPicker.update();
                    } else {
                        lastBonusIndex = 0;
                    }
                }

                if (animPhase != 3 && animPhase != 4) {
                    this.cellSprite.update();
                }

                int i11 = this.centerX;
                int i10 = this.centerY;
                //the cross hair
                GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                GameCanvas.setDrawColor(16777215);
                // The lines stop 10 pixels short of the centre on each side, leaving room for the
                // 20 by 20 box drawn below.
                GameCanvas.drawLineSegment(0, i10, i11 - 10, i10);
                GameCanvas.drawLineSegment(i11 + 10 + 1, i10, GameCanvas.screenWidth(), i10);

                GameCanvas.drawLineSegment(i11, 0, i11, i10 - 10);
                GameCanvas.drawLineSegment(i11, i10 + 10 + 1, i11, GameCanvas.screenHeight());

                GameCanvas.drawOutline(i11 - 10, i10 - 10, 20, 20);

                if (animPhase != 3 && animPhase != 4) {
                    boardSprites[6].paintFrame(GameCanvas.graphics, this.cursor, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                    //blink the directions that lead to another cell
                    if (!inputLocked && GameCanvas.frameCount % 12 > 6) {
                        // Frames 7 to 10 are the arrows for directions 1 to 4. An arrow blinks
                        // only when that direction leads to a different cell that has the status
                        // bit.
                        if (directionTable[this.levelSeed][0] != directionTable[this.levelSeed][1] && hasStatusBit(directionTable[this.levelSeed][1])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 7, this.centerX, this.centerY, 0);
                        }
                        if (directionTable[this.levelSeed][0] != directionTable[this.levelSeed][2] && hasStatusBit(directionTable[this.levelSeed][2])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 8, this.centerX, this.centerY, 0);
                        }
                        if (directionTable[this.levelSeed][0] != directionTable[this.levelSeed][3] && hasStatusBit(directionTable[this.levelSeed][3])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 9, this.centerX, this.centerY, 0);
                        }
                        if (directionTable[this.levelSeed][0] != directionTable[this.levelSeed][4] && hasStatusBit(directionTable[this.levelSeed][4])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 10, this.centerX, this.centerY, 0);
                        }
                    }
                    if (!hasStatusBit(this.cursor)) {
                        int[] newLoc = new int[4];
                        boardSprites[6].getFrameBounds(newLoc, this.cursor, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                        //grey noise, mirrored so that both halves of the buffer match
                        int length = bitBuffer.length;
                        for (int i1 = 0; i1 < length >> 1; i1++) {
                            int grey = GameCanvas.randomInt(0, 7) << 1;
                            int shade = GameCanvas.randomInt(0, 15);
                            // The 4-bit groups alternate between grey, an even value from 0 to 14,
                            // and shade, from 0 to 15. With processAlpha false, drawRGB treats
                            // every pixel as opaque, so the top byte does not change the result.
                            int pixel = grey | shade << 4 | grey << 8 | shade << 12 | grey << 16 | shade << 20 | grey << 24 | shade << 28;
                            bitBuffer[i1] = pixel;
                            bitBuffer[length - 1 - i1] = pixel;
                        }
                        // Five copies of the same 25 pixel wide block are drawn at x 131, 156,
                        // 181, 206 and 231, the last only 6 wide. Together they cover 106 pixels,
                        // the same 106 by 71 box the stripe sweep clips to.
                        GameCanvas.graphics.drawRGB(bitBuffer, 0, 25, 131, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(bitBuffer, 0, 25, 156, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(bitBuffer, 0, 25, 181, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(bitBuffer, 0, 25, 206, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(bitBuffer, 0, 25, 231, 227, 6, 71, false);
                    } else {
                        //white stripes sweeping across the preview
                        GameCanvas.graphics.setClip(131, 227, 106, 71);
                        GameCanvas.graphics.setColor(16777215);
                        // The stripes move 10 pixels per frame. When lineX would pass 240 the
                        // offset jumps to -106, so lineX starts again at 0. Each line slopes 15
                        // pixels across the 71 rows from 227 to 298.
                        sweepOffset += sweepSpeed;
                        if (106 + sweepOffset > 240) {
                            sweepOffset = -106;
                        }
                        int lineX = 106 + sweepOffset;
                        GameCanvas.graphics.drawLine(lineX + 15, 227, lineX, 298);
                        GameCanvas.graphics.drawLine(lineX + 16, 227, lineX + 1, 298);
                        GameCanvas.graphics.drawLine(lineX + 20, 227, lineX + 5, 298);
                        GameCanvas.graphics.drawLine(lineX + 21, 227, lineX + 6, 298);
                        GameCanvas.graphics.drawLine(lineX + 22, 227, lineX + 7, 298);
                        GameCanvas.graphics.drawLine(lineX + 23, 227, lineX + 8, 298);
                        GameCanvas.graphics.drawLine(lineX + 24, 227, lineX + 9, 298);
                        GameCanvas.graphics.drawLine(lineX + 25, 227, lineX + 10, 298);
                        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    }
                } else {
                    if (!(this.cardPicker.isFinished())) {
                        this.cardPicker.draw();
                        this.cardPicker.update();
                    }
                    if (animPhase == 3) {
                        // Only the part of the info view the wipe has reached is drawn; the width
                        // is capped at 240.
                        GameCanvas.graphics.setClip(0, 0, Math.min(240, oneValue), 320);
                    }
                    GameCanvas.graphics.setColor(16743936);
                    GameCanvas.drawImageRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 0, 20);
                    GameCanvas.drawImageRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 160, 20);
                    GameCanvas.drawImageRegion(this.backgroundImage, 0, 0, 155, 81, 0, 43, 130, 20);
                    GameCanvas.drawImageRegion(this.backgroundImage, 0, 0, 155, 81, 0, 43, 220, 20);
                    GameCanvas.graphics.drawRect(43, 130, 155, 81);
                    GameCanvas.graphics.drawRect(43, 220, 155, 81);
                    GameCanvas.graphics.fillRect(43, 10, 155, 30);
                    //the title
                    drawText(dialogSprites[0], 1, GameCanvas.getText(111), (GameCanvas.screenWidth() >> 1), 25, 3);

                    boardSprites[6].paintFrame(GameCanvas.graphics, this.cursor, 60, -18, 0);
                    int timer2 = 10;
                    for (int i0 = 0; i0 < 4; i0++) {
                        int i5 = 0;
                        Animation cCell = this.cellSprite;
                        // Style 2 marks an entry the cell has no flag for. Such entries get the
                        // plain marker and the select keys do not open them.
                        if (!(this.hasFlag(this.cursor, i0))) {
                            i5 = 2;
                        }
                        if (this.optionIndex == i0) {
                            if (i5 == 0) {
                                cCell = this.buttonCursor;
                            }
                            cCell.setOffset(70, timer2 + 130);
                            cCell.draw();
                            cCell.update();
                            i5 = 1;
                            // comboTimer is -1 when idle, and -1 & 1 is 1, so the selected entry
                            // keeps style 1 except on even timer values while the timer runs.
                            if ((comboTimer & 0x01) == 0) {
                                i5 = 0;
                            }
                        } else if (i5 == 2) {
                            boardSprites[4].paintFrame(GameCanvas.graphics, 0, 70, timer2 + 130, 0);
                        }

                        // Entry text ids are 100 to 103, drawn 20 pixels apart at y 140, 160, 180
                        // and 200.
                        drawText(dialogSprites[1], i5, GameCanvas.getText(i0 + 100).toUpperCase(), (GameCanvas.screenWidth() >> 1), timer2 + 130, 3);
                        timer2 += 20;

                    }

                    if (this.hasFlag(this.cursor, this.optionIndex)) {
                        timer2 = 10;
                        // colorTable has 4 rows, so optionIndex must stay below 4. maxSlots is the
                        // only bound on it.
                        for (int i0 = 0; i0 < colorTable[this.optionIndex].length; i0++) {
                            Sprite cFont33 = dialogSprites[1];
                            //the values of the earlier pages come first in the cell's flags
                            int valueOffset = 0;
                            for (int page = 0; page < this.optionIndex; page++) {
                                valueOffset += colorTable[page].length - 1;
                            }
                            String s9;
                            switch (colorTable[this.optionIndex][i0]) {
                                case 105:
                                    // Levels map to text in bands of 20. 45 gives 106 + 2 = 108,
                                    // and 0 to 19 all give 106.
                                    s9 = GameCanvas.getText(106 + cellLevels[this.cursor] / 20);
                                    break;
                                case 112:
                                case 116:
                                case 118:
                                    s9 = GameCanvas.getText(cellFlags[this.cursor][i0 + valueOffset] >= 1 ? 89 : 90);
                                    break;
                                case 113:
                                case 114:
                                case 115:
                                case 120:
                                    s9 = "" + cellFlags[this.cursor][i0 + valueOffset];
                                    break;
                                case 122:
                                    s9 = "" + (cellFlags[this.cursor][i0 + valueOffset] >= 1 ? 3 : 1);
                                    break;
                                default:
                                    s9 = "";
                                    break;
                            }
                            drawText(cFont33, 1, s9, 188, 220 + timer2, 2 | 8);
                            drawText(dialogSprites[1], 0, GameCanvas.getText(colorTable[this.optionIndex][i0]), 53, 220 + timer2, 4 | 2);
                            timer2 += 20;
                        }
                    } else {
                        drawText(dialogSprites[1], 0, GameCanvas.getText(134), (GameCanvas.screenWidth() >> 1), 260, 3);
                    }

                    if (animPhase == 3) {
                        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    }
                }

                this.drawInfoBox();

                if (!inputLocked) {
                    this.drawLabels();
                }
                this.dirty = false;
                break;
            case 2:

                //up and down scroll the text, left and right change the page
                if (GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[8] < 0) {
                    if (this.cursor > 0) {
                        this.cursor--;
                    }
                    this.dirty = true;
                } else if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                    // Keeps cursor between 0 and actionType.
                    if (this.cursor < actionType) {
                        this.cursor++;
                    }
                    this.dirty = true;
                }
                // actionX is clamped to the range actionLo to actionHi.
                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                    actionX--;
                    if (actionX < actionLo) {
                        actionX = actionLo;
                    }
                    this.dirty = true;
                } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                    actionX++;
                    if (actionX > actionHi) {
                        actionX = actionHi;
                    }
                    this.dirty = true;
                }
                // Runs only when the page changed since the last load, so each page's text is
                // fetched and measured once, and the scroll position goes back to the top.
                if (actionY != actionX) {
                    // The text for the new page is looked up while text resource 3 is loaded, and
                    // resource 1 is loaded again right after, so getText has to stay between the
                    // two loads.
                    GameCanvas.loadTextResource(currentLabel, 3);
                    lastText = GameCanvas.getText(actionX);
                    imageMetrics = dialogSprites[1].measureText(lastText, 200);
                    this.cursor = 0;
                    // Largest scroll position for the page, counted in 16-pixel steps from the
                    // first value measureText returns; an exact multiple of 16 loses one step. For
                    // example 48 gives 3 - 1 = 2 and 50 gives 3, and the cursor then ranges from 0
                    // to that value.
                    actionType = (imageMetrics[0] / 16) - ((imageMetrics[0] % 16 == 0) ? 1 : 0);

                    GameCanvas.loadTextResource(currentLabel, 1);
                    actionY = actionX;

                }

                if (this.dirty) {
                    this.updateMenu();
                    this.refreshLabels();
                    this.drawLabels();
                }

                String title = GameCanvas.getText(actionValue);
                String test3 = lastText;
                int i = this.cursor;
                //The number of lines that can be scrolled
                int lines = actionType;

                if (this.dirty) {
                    if (i > 0) {
                        // Each arrow is a white size 15 shape with a black size 11 shape drawn 2
                        // pixels right and 1 down, so it looks outlined.
                        drawArrowShape(2, 112, 29, 15, 16777215);
                        drawArrowShape(2, 114, 30, 11, 0);
                    }
                    if (i < lines) {
                        drawArrowShape(3, 112, 296, 15, 16777215);
                        drawArrowShape(3, 114, 297, 11, 0);
                    }

                    // Scroll offset in pixels, 16 per line; cursor 2 gives 32.
                    int pY2 = i << 4;
                    this.drawPageTitle(title);
                    if (this.screenState == 2) {
                        this.drawWrappedText(dialogSprites[1], 0, test3, 20, GameCanvas.screenHeight() >> 1, 200, 270, pY2, 16, 18);
                    } else {
                        this.drawWrappedText(dialogSprites[1], 0, test3, 20, 50, 200, 270, pY2, 16, 20);
                    }

                }

                if (this.dirty) {
                    // The page counter and side arrows appear only when there is more than one
                    // page.
                    if (actionHi - actionLo > 0) {
                        //draw the number of Pages
                        int i2 = actionX - actionLo + 1;
                        int i3 = actionHi - actionLo + 1;
                        this.drawWrappedText(dialogSprites[1], 0, i2 + " / " + i3, (GameCanvas.screenWidth() >> 1), GameCanvas.screenHeight() - 1, 200, 270, 0, 16, 33);
                        if (this.screenState == 2) {
                            if (i2 != i3) {
                                drawArrowShape(1, GameCanvas.screenWidth() - 6, GameCanvas.screenHeight() >> 1, 7, 16777215);
                            }
                            if (i2 != 1) {
                                drawArrowShape(0, 5, GameCanvas.screenHeight() >> 1, 7, 16777215);
                            }
                        } else {
                            if (i2 != i3) {
                                drawArrowShape(1, (GameCanvas.screenWidth() >> 1) + 23, GameCanvas.screenHeight() - 10, 7, 16777215);

                            }
                            if (i2 != 1) {
                                drawArrowShape(0, (GameCanvas.screenWidth() >> 1) - 23, GameCanvas.screenHeight() - 10, 7, 16777215);
                            }
                        }
                    }
                    this.dirty = false;
                }

                this.processSelect();
                break;
            case 30:

                this.drawBackground();

                this.drawHeader();
                this.drawDescription();
                this.drawLabels();

                this.cursorMenu.draw();
                this.cursorMenu.update();
                this.drawStyledText(dialogSprites[1], 0, GameCanvas.getText(69 + this.cursorMenu.getIndex()), (GameCanvas.screenWidth() >> 1), 240, 200, 80, 0, 3);
                this.drawWrappedText(dialogSprites[1], 0, (this.cursorMenu.index + 1) + " / " + this.cursorMenu.getSequenceLength(), (GameCanvas.screenWidth() >> 1), GameCanvas.screenHeight() - 1, 200, 270, 0, 16, 33);
                if (this.cursorMenu.getIndex() != 3) {
                    drawArrowShape(1, (GameCanvas.screenWidth() >> 1) + 23, GameCanvas.screenHeight() - 10, 7, 16777215);
                }
                if (this.cursorMenu.getIndex() != 0) {
                    drawArrowShape(0, (GameCanvas.screenWidth() >> 1) - 23, GameCanvas.screenHeight() - 10, 7, 16777215);
                }

                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                    this.cursorMenu.play(Math.max(this.cursorMenu.index - 1, 0), -1);
                } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                    this.cursorMenu.play(Math.min(this.cursorMenu.index + 1, 3), -1);
                }

                this.processSelect();
                break;

            case 25:

                if (this.dirty) {
                    int i6 = cardState[0];

                    this.updateMenu();
                    drawText(dialogSprites[2], 0, GameCanvas.getText(i6 + 125), (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 4), 17);
                    this.drawLabels();
                    if (!scrolling) {
                        this.dirty = false;
                    }
                }

                this.handleNavigation();

                this.processSelect();
                break;
            default:
                if (optionCount != 0) {
                    if (this.cursorY < this.optionCount) {

                        short option = menuTable[this.choiceStack[this.stackTop]][6 + this.cursorY];
                        if (menuTable[option][3] == 8) {
                            //text input with multi-tap on the number keys
                            this.inputBuffer.length();
                            boolean needsUpdate = false;

                            final int MAX_MULTI_TAP = 8;
                            final int MULTI_TAP_DELAY = 800;

                            keyRepeatTimer += GameCanvas.frameTime;
                            keyCode = GameCanvas.getPressedKey();

                            if (keyCode >= 6 && keyCode <= 15) {
                                // A new character starts on another key or after the delay has passed

                                if (this.inputBuffer.length() < MAX_MULTI_TAP && (keyCode != GameScreen.previousKeyCode || keyRepeatTimer > MULTI_TAP_DELAY)) {
                                    inputBuffer.append(GameScreen.keypadLetters[keyCode - 6][0]);
                                    keyRepeatTimer = 0;
                                    GameScreen.charIndex = 0;

                                } else if (this.inputBuffer.length() <= MAX_MULTI_TAP) { // Continue cycling through letters of the key's character set
                                    // Reset mapping index once it exceeds the number of letters for a key
                                    if (GameScreen.charIndex >= GameScreen.keypadLetters[keyCode - 6].length || keyCode != GameScreen.previousKeyCode) {
                                        GameScreen.charIndex = 0;
                                    }
                                    if (this.inputBuffer.length() > 0) {
                                        // Overwrite the last character with the next one in line (cycling)
                                        this.inputBuffer.setCharAt(this.inputBuffer.length() - 1, GameScreen.keypadLetters[keyCode - 6][GameScreen.charIndex]);
                                    }
                                }
                                GameScreen.previousKeyCode = keyCode;

                                // Move to the next character in the list for next key press
                                GameScreen.charIndex = (GameScreen.charIndex + 1) % GameScreen.keypadLetters[keyCode - 6].length;
                                keyRepeatTimer = 0;
                                needsUpdate = true;
                            } else if (GameCanvas.keyStates[17] < 0) {
                                keyRepeatTimer = 0;
                                if (this.inputBuffer.length() > 0 && this.inputBuffer.length() <= MAX_MULTI_TAP) {
                                    this.inputBuffer.deleteCharAt(this.inputBuffer.length() - 1);
                                    // 0 never matches a key from 6 to 15, so the next press always
                                    // starts a new character.
                                    GameScreen.previousKeyCode = 0; // Reset the last key after deletion
                                    GameScreen.charIndex = 0;  // Reset char index
                                    needsUpdate = true;
                                }
                            }

                            // The labels change only when the buffer becomes empty or gets its
                            // first character.
                            if (needsUpdate && (this.inputBuffer.length() == 0 || this.inputBuffer.length() == 1)) {
                                this.dirty = true;
                                if (this.inputBuffer.length() > 0) {
                                    setLabels(7, menuTable[this.choiceStack[this.stackTop]][5]);
                                } else {
                                    setLabels(-1, menuTable[this.choiceStack[this.stackTop]][5]);
                                }
                            }
                            if (needsUpdate) {
                                // The key is consumed here so the option handling and navigation
                                // below ignore it.
                                currentKey = -1;
                            }
                        }
                    }
                }

                optionHandled:
                {
                    if (optionCount != 0) {
                        if (this.cursorY < this.optionCount) {

                            short option = menuTable[this.choiceStack[this.stackTop]][6 + this.cursorY];
                            // Options of type 1 and 7 react only to a key pressed this frame. Id
                            // -2 is the exception and is handled every frame.
                            if ((menuTable[option][3] == 1 || menuTable[option][3] == 7) && (currentKey >= 0 || menuTable[option][1] == -2)) {
                                modeSwitch:
                                {
                                    switch (menuTable[option][1]) {
                                        // -2 and 121 skip the cardState cycle and go on to the
                                        // check on column 0. 29, 104 and 105 leave the switch and
                                        // run the cardState cycle.
                                        case -2:
                                            break modeSwitch;
                                        case 25:
                                        case 163:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12 || currentKey == 11 || currentKey == 5 || currentKey == 18) {
                                                this.soundOn = !this.soundOn;
                                                this.dirty = true;
                                                // Switching off stops both channels, not only the
                                                // music.
                                                if (!this.soundOn) {
                                                    Animation.stopSoundChannel(1);
                                                    Animation.stopSoundChannel(0);
                                                } else {
                                                    if (menuTable[option][1] == 25) {
                                                        this.timer = 1;
                                                    }
                                                }
                                                Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                            }
                                            break optionHandled;
                                        case 26:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12 || currentKey == 11 || currentKey == 5 || currentKey == 18) {
                                                this.confirmed2 = !this.confirmed2;
                                                this.dirty = true;
                                                if (!confirmed2) {
                                                    Animation.stopSoundChannel(1);
                                                } else {
                                                    if (menuTable[option][1] == 26) {
                                                        this.timer = 50;
                                                    }
                                                }
                                                Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                            }
                                            break optionHandled;
                                        case 27:
                                            //music track, -1 is off
                                            if (currentKey == 4 || currentKey == 12) {
                                                // The track runs from -1 to 6 and wraps. Right from
                                                // 6 gives -1, and left from -1 gives 6.
                                                if (animOffset >= 6) {
                                                    animOffset = -1;
                                                } else {
                                                    animOffset++;
                                                }
                                            }
                                            if (currentKey == 3 || currentKey == 10) {
                                                if (animOffset <= -1) {
                                                    animOffset = 6;
                                                } else {
                                                    animOffset--;
                                                }
                                            }
                                            if (animOffset != -1) {
                                                try {
                                                    Animation.loadSound("/3", animOffset);
                                                } catch (Exception exception3) {
                                                    exception3.printStackTrace();
                                                }

                                                // Music plays on channel 0 at soundOn's volume. A
                                                // failed load is only printed, and playback is still
                                                // attempted.
                                                Animation.playSound(0, animOffset, 1, (soundOn ? 100 : 0), 0);
                                                break optionHandled;
                                            }
                                            Animation.stopSoundChannel(0);
                                            break optionHandled;
                                        case 28:
                                            //effect sound, -1 is off
                                            if (currentKey == 4 || currentKey == 12) {
                                                if (hintSpeed >= 6) {
                                                    hintSpeed = -1;
                                                } else {
                                                    hintSpeed++;
                                                }
                                            }
                                            if (currentKey == 3 || currentKey == 10) {
                                                if (hintSpeed <= -1) {
                                                    hintSpeed = 6;
                                                } else {
                                                    hintSpeed--;
                                                }
                                            }
                                            if (hintSpeed != -1) {
                                                try {
                                                    // Effect ids are 9 + hintSpeed, so 9 to 15, played
                                                    // on channel 1 at confirmed2's volume.
                                                    Animation.loadSound("/3", 9 + hintSpeed);
                                                } catch (Exception exception4) {
                                                    exception4.printStackTrace();
                                                }
                                                Animation.playSound(1, 9 + hintSpeed, 1, (confirmed2 ? 100 : 0), 0);
                                                break optionHandled;
                                            }
                                            Animation.stopSoundChannel(1);
                                            break optionHandled;
                                        case 29:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12 || currentKey == 11 || currentKey == 5 || currentKey == 18) {
                                                this.active = !this.active;
                                            }
                                            break;
                                        case 104:
                                        case 105:
                                            break;
                                        case 112:
                                            // These toggles react only while a left or right key
                                            // is held; the select keys do not change them.
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            GameRules.autoGrabs = !GameRules.autoGrabs;
                                            this.dirty = true;
                                            break optionHandled;
                                        case 113:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            // Only 30 and 40 swap; any other value is left as it
                                            // is.
                                            if (GameRules.tileRefresh == 30) {
                                                GameRules.tileRefresh = 40;
                                            } else if (GameRules.tileRefresh == 40) {
                                                GameRules.tileRefresh = 30;
                                            }
                                            this.dirty = true;
                                            break optionHandled;
                                        case 114:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            // 1 becomes 3, and anything else becomes 1.
                                            if (GameRules.maxDrops == 1) {
                                                GameRules.maxDrops = 3;
                                            } else {
                                                GameRules.maxDrops = 1;
                                            }
                                            this.dirty = true;
                                            break optionHandled;
                                        case 115:
                                            if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                                                GameRules.scrollSpeed -= 25;
                                                this.dirty = true;
                                            } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                                                GameRules.scrollSpeed += 25;
                                                this.dirty = true;
                                            }
                                            // Steps of 25 over 50, 75 and 100 with wrap: 100 + 25
                                            // gives 50, and 50 - 25 gives 100.
                                            if (GameRules.scrollSpeed > 100) {
                                                GameRules.scrollSpeed = 50;
                                            }
                                            if (GameRules.scrollSpeed < 50) {
                                                GameRules.scrollSpeed = 100;
                                            }
                                            break optionHandled;
                                        case 116:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            GameRules.lateGems = !GameRules.lateGems;
                                            this.dirty = true;
                                            break optionHandled;
                                        case 118:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            GameRules.newIcons = !GameRules.newIcons;
                                            this.dirty = true;
                                            break optionHandled;
                                        case 119:
                                            if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                                                GameRules.animSpeed--;
                                            } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                                                GameRules.animSpeed++;
                                            }
                                            // Wraps within 2 to 4.
                                            if (GameRules.animSpeed < 2) {
                                                GameRules.animSpeed = 4;
                                            }
                                            if (GameRules.animSpeed > 4) {
                                                GameRules.animSpeed = 2;
                                            }
                                        case 120:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            // Alternates between grabTable.length and 10. Any
                                            // value other than grabTable.length becomes
                                            // grabTable.length.
                                            GameRules.grabs = (GameRules.grabs == GameRules.grabTable.length ? 10 : GameRules.grabTable.length);
                                            this.dirty = true;
                                            break optionHandled;
                                        case 121:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12) {
                                                GameRules.altMode = !GameRules.altMode;
                                            }
                                            break modeSwitch;
                                        default:
                                            break optionHandled;
                                    }
                                    //cycle cardState[1] through five values
                                    if (currentKey == 3 || currentKey == 10) {
                                        // Adding 5 before subtracting keeps the value
                                        // non-negative, because Java's % keeps the sign. 0 goes to
                                        // 4, and 4 goes to 0 on the way up.
                                        this.cardState[1] = (this.cardState[1] + 5 - 1) % 5;
                                        this.dirty = true;
                                        Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                    } else if (currentKey == 4 || currentKey == 12) {
                                        this.cardState[1] = (this.cardState[1] + 5 + 1) % 5;
                                        this.dirty = true;
                                        Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                    }
                                    break optionHandled;
                                }
                                switch (menuTable[option][0]) {
                                    case 17:
                                        if (currentKey == 3 || currentKey == 10) {
                                            // The same wrap over three modes: 0 goes to 2, and 2
                                            // goes to 0 on the way up.
                                            selectedMode = (selectedMode + 3 - 1) % 3;
                                            this.dirty = true;
                                            Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                        } else if (currentKey == 4 || currentKey == 12) {
                                            selectedMode = (selectedMode + 3 + 1) % 3;
                                            this.dirty = true;
                                            Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                        }
                                        break;
                                    case 31:
                                    case 32:
                                        if (currentKey == 3 || currentKey == 10 || currentKey == 4 || currentKey == 12) {
                                            this.dirty = true;
                                            Animation.playSound(1, 15, 1, (this.confirmed2 ? 100 : 0), 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }

                handleNavigation();
                this.processSelect();

                // && binds tighter than ||, so gameOver only matters for state 18 and game state
                // 14. These cases return before renderStep and before the timers at the end of
                // this method; state 4 starts the level first.
                if (!gameOver && screenState == 18 || !gameOver && GameCanvas.gameState == 14 || screenState == 4 || screenState == 25) {

                    if (screenState == 4) {
                        this.startLevel();
                    }
                    return;
                }
                if (screenState != 2 && screenState != 24) {
                    this.renderStep();
                    // dirty stays set while scrolling, so the next frame draws again.
                    if (!scrolling) {
                        this.dirty = false;
                    }
                }
                break;
        }

        // From 0 this counts up one per frame and calls processSelect once on reaching 9. It then
        // stays at 9, so it fires once per start.
        if (comboTimer > -1 && comboTimer < 9) {
            if (++comboTimer == 9) {
                this.processSelect();
            }
        }
        // Works the same way for backHold and processBack.
        if (backHold > -1 && backHold < 9) {
            if (++backHold == 9) {
                this.processBack();
            }
        }
    }

}

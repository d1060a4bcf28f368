import javax.microedition.lcdui.Image;

/**
 * Menu screen driven by stateTable rows. In each row, column 0 is the screen state and column 1
 * the text id, where -1 hides the row and -2 takes the text from getEntryText. Column 2 is a
 * target code matched against glyphMap, column 3 the option kind, and columns 4 and 5 the label
 * pair. Columns from 6 on list the rows of the options. choiceStack holds the path of visited
 * rows, with stackTop at the current one.
 */
public final class GameScreen extends GameCanvas {
    private static int fadeStep;
    private static int lastPhase;
    private static int bottomLabelIndex;
    private static int[][] directionTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2}, {5, 2, 0, 5, 5}};
    /**
     * Column 0 is the first of three consecutive text ids shown on screen state 22. Rows are
     * picked by choiceIndex.
     */
    private static int[][] CARD_SLOTS = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0}, {7, 14}};
public static int[] scoreBoard;
static Sprite[] hudSprites;
private static Sprite[] buttonsC;
private static Sprite[] boardSprites;
private static Sprite[] dialogSprites;
static Sprite[] buttonsF;
private String[] labels;
private boolean soundOn;
public boolean confirmed2;
private int animOffset;
private int hintSpeed = 6;
public boolean active = true;
private Image backgroundImage;
private int cursor;
private boolean closeToAlternate;
private StringBuffer inputBuffer;
public int[] cardState;
private int screenState;
public Game game;
public Unit player;
public boolean dirty;
private boolean closeMenu;
private int timer;
private int hintCounter;
public boolean gameOver;
static boolean debugMode2;
private static boolean bonusAwarded;
private static int lastBonusIndex;
private int elapsedTicks;
private int coins;
private boolean animating2;
public boolean running;
public static GameScreen instance;
private SoundPlayer cursorMenu;
private SoundPlayer titlePlayer;
private SoundPlayer menuPlayer;
private SoundPlayer animation;
SoundPlayer cardPicker;
SoundPlayer overlayPlayer;
private SoundPlayer bossEffect;
private SoundPlayer bannerPlayer;
private SoundPlayer buttonCursor;
private SoundPlayer popupPlayer;
private SoundPlayer markerPlayer;
private SoundPlayer effectPlayer;
private int[] stackCursors;
private int[] choiceStack;
private int stackTop;
private int cursorY;
private int optionCount;
private int dragY;
private boolean done = false;
private int animTick2;
private int animX;
boolean deviceFlag;
int[][] cardStats;
int currentSlot2;
private static int currentSlot;
private static int actionType;
private static int actionValue;
private static int actionX;
private static int actionY;
private static int actionLo;
private static int actionHi;
private static boolean scrolling;
private int savedX;
private int savedY;
private int handleW;
private int choiceIndex;
private int choiceSub;
private boolean pressedFlag = false;
private byte[] cardStatus;
private static int comboTimer = -1;
private int animFrame;
private Image backgroundImage2;
private SoundPlayer[] widgets;
private short[] imageMetrics;
private static int cardVersion;
private static String currentLabel;
private String[] namesList = {"/ES"};
public static int[] buttonHeld = {-1, -1, -1, -1};
static boolean debugMode;
static int retryCount;
public static int animTarget;
public static int currentLevel;
public static Unit leftPanel;
public static Unit rightPanel;
public static int currentTarget;
public int cursorPos = 0;

    private void releaseResources() {
        backgroundImage2 = null;
        widgets = null;
        for (int i = 0; i < 10; i++) {
            buttonsC[i] = null;
        }
        hudSprites[2] = null;
        hudSprites[3] = null;
        hudSprites[9] = null;
        hudSprites[10] = null;
        hudSprites[12] = null;
        hudSprites[11] = null;
        hudSprites[13] = null;
        hudSprites[14] = null;
        hudSprites[5] = null;
        hudSprites[4] = null;
        titlePlayer = null;
        menuPlayer = null;
        overlayPlayer = null;
        bossEffect = null;
        bannerPlayer = null;
        popupPlayer = null;
        markerPlayer = null;
        effectPlayer = null;
        // The game-owned references, including player and buttonsF, are cleared only when a game
        // exists.
        if (game != null) {
            game.world = null;
            for (int i = 0; i < game.actors.length; i++) {
                game.actors[i] = null;
            }
            player = null;
            for (int i = 0; i < 14; i++) {
                buttonsF[i] = null;
            }
            game = null;
        }
        // Playback is stopped before the sound slots are released. freeMemory runs last, after
        // every reference above has been dropped.
        SoundPlayer.stopAll();
        SoundPlayer.releaseSound(1);
        SoundPlayer.releaseSound(2);
        // animOffset shifts which sound from slot 3 up is released. At -1 this is slot 2, already
        // released above.
        SoundPlayer.releaseSound(3 + animOffset);
        SoundPlayer.releaseSound(9);
        SoundPlayer.releaseSound(10);
        SoundPlayer.releaseSound(11);
        SoundPlayer.releaseSound(13);
        SoundPlayer.releaseSound(14);
        SoundPlayer.releaseSound(15);
        GameCanvas.freeMemory();
    }

    // Releases every frame of one animation, or of all animations when index is -1.
    private static void fillSprite(Sprite sprite, int index) {
        if (sprite == null) {
            return;
        }
        // -1 recurses once per animation index. The recursive calls never pass -1, so the
        // recursion is only one level deep.
        if (index == -1) {
            for (int j = 0; j < sprite.animationCount; j++) {
                fillSprite(sprite, j);
            }
        } else {
            for (int j = 0; j < sprite.frameCount(); j++) {
                sprite.releaseFrame(index, j);
            }
        }
    }

    private void releaseMenuSprites() {
        boardSprites[6] = null;
        boardSprites[7] = null;
        SoundPlayer.stopAll();
        // Sound 0 is the one enterStep starts when leaving screen state 4 in game state 9.
        SoundPlayer.releaseSound(0);
    }

    private void initBuffers() {
        // Runs only once: a non-null choiceStack means the buffers already exist, and running
        // again would reset the menu path.
        if (choiceStack != null) {
            return;
        }
        stackCursors = new int[10];
        choiceStack = new int[10];
        stackTop = 0;
        cardStatus = new byte[8];
        // The new stack holds 0 at depth 0, which matches step 0, so enterStep reads row 0 through
        // choiceStack.
        enterStep(0);
    }

    private void resetToStep(int step) {
        // Drops all pushed rows and replaces the root with step.
        stackTop = 0;
        changeStep(step);
    }

    private void handleAction(int value) {
        // Screen state 2 on the row being left reloads string set 1 before the push.
        if (stateTable[choiceStack[stackTop]][0] == 2) {
            GameCanvas.loadStrings(currentLabel, 1);
        }
        // Pushes the chosen row. stackTop moves first so that changeStep writes into the new slot
        // and the parent stays below it. Only the 10 slots allocated in initBuffers exist.
        stackTop++;
        changeStep(value);
        // A row with no options is a leaf: its screen state selects the action to run.
        if (optionCount == 0) {
            GameScreen screen = this;
            cursor = 0;
            switch (screen.screenState) {
                case -1:
                case 0:
                case 17:
                case 20:
                case 28:
                    screen.closeMenu = true;
                    screen.closeToAlternate = false;
                    return;
                case 2:
                    {
                        int glyphX = 0;
                        int glyphY = 0;
                        // Scans glyphMap from the last row down, so the last row whose column 0
                        // matches the target wins. With no match, both coordinates stay 0.
                        for (int g = glyphMap.length - 1; g > -1; g--) {
                            if (stateTable[screen.choiceStack[screen.stackTop]][2] == glyphMap[g][0]) {
                                glyphX = glyphMap[g][1];
                                glyphY = glyphMap[g][2];
                                break;
                            }
                        }
                        GameCanvas.loadStrings(currentLabel, 1);
                        int type = 0;
                        int target = stateTable[screen.choiceStack[screen.stackTop]][2];
                        int hi = glyphY;
                        int lo = glyphX;
                        int code = target;
                        actionType = type;
                        actionValue = code;
                        actionLo = lo;
                        actionHi = hi;
                        actionX = lo;
                        actionY = -1;
                        screen.cursor = 0;
                        setLabels(stateTable[screen.choiceStack[screen.stackTop]][4], stateTable[screen.choiceStack[screen.stackTop]][5]);
                        screen.dirty = true;
                        return;
                    }
                case 3:
                    // Sprite 10 is rebuilt from its pack each time state 3 is entered. The pack is
                    // closed before the frames are loaded.
                    boardSprites[10] = null;
                    boardSprites[10] = new Sprite();
                    GameCanvas.openPack("/5");
                    boardSprites[10].load(GameCanvas.readResource(10), 0);
                    GameCanvas.closePack();
                    boardSprites[10].loadFrames(0, 0, -1, -1);
                    boardSprites[10].build();
                    screen.animation = new SoundPlayer(boardSprites[10], 0, 0);
                    screen.animation.play(0, -1);
                    screen.animFrame = 72;
                    screen.elapsedTicks = 0;
                    screen.animating2 = false;
                    screen.coins = 0;
                    screen.elapsedTicks = 0;
                    setLabels(stateTable[screen.choiceStack[screen.stackTop]][4], stateTable[screen.choiceStack[screen.stackTop]][5]);
                    screen.dirty = true;
                    SoundPlayer.stopAll();
                    return;
                case 12:
                case 13:
                case 14:
                    // States 12, 13 and 14 map to save slots 0, 1 and 2.
                    screen.currentSlot2 = screen.screenState - 12;
                    // An empty slot name opens text entry at step 50 with a fresh buffer.
                    if (screen.getSlotName(screen.screenState - 12).length() == 0) {
                        screen.inputBuffer = new StringBuffer();
                        screen.changeStep(50);
                        return;
                    }
                    screen.pressedFlag = false;
                    // With hasCard(2), the path goes through step 123 by a nested push instead of
                    // going straight to step 29.
                    if (screen.hasCard(2)) {
                        setTransition(138, 89, 90);
                        screen.handleAction(123);
                        return;
                    }
                    screen.changeStep(29);
                    return;
                case 18:
                    setLabels(screen.savedX, screen.savedY);
                    screen.gameOver = false;
                    screen.dirty = true;
                    screen.timer = 50;
                    return;
                case 21:
                    // Pops the row just pushed. When text was entered, the name is saved and that
                    // slot is replaced by step 57; otherwise nothing is saved.
                    screen.stackTop--;
                    if (screen.inputBuffer.length() > 0) {
                        screen.setSlot(screen.currentSlot2, screen.inputBuffer.toString());
                        screen.changeStep(57);
                        return;
                    }
                    break;
                case 22:
                    screen.changeStep(29);
                    return;
                case 24:
                    // Forces a single option with the cursor on it.
                    screen.cursorY = 0;
                    screen.optionCount = 1;
                    break;
                case 31:
                    screen.closeMenu = true;
                    screen.closeToAlternate = true;
                    return;
            }
            return;
        }
        // Rows with options reached while the game is over in state 19 or 1 reload string set 1.
        if (gameOver && (screenState == 19 || screenState == 1)) {
            GameCanvas.loadStrings(currentLabel, 1);
        }
    }

    // Moves the cursor past options that cannot be selected.
    private void skipHiddenOptions() {
        cursorY = 0;
        cursor = 0;
        // Rows with text id -1 and rows of kinds 2, 3, 4, 5 and 9 cannot hold the cursor. If every
        // row is skipped, cursorY ends equal to optionCount.
        while (optionCount > cursorY && (stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][1] == -1 || stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][3] == 2
                || stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][3] == 3 || stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][3] == 4 || stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][3] == 9
                || stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][3] == 5)) {
            cursorY++;
        }
    }

    private void enterStep(int step) {
        GameCanvas.resetKeys();
        if (GameCanvas.gameState == 9 && screenState == 4) {
            // screenState still holds the state being left here, so sound 0 starts when leaving
            // state 4 during game state 9. Its fourth argument is 100 with sound on and 0
            // otherwise.
            SoundPlayer.playSound(0, 0, 0, soundOn ? 100 : 0, 0);
        }
        screenState = stateTable[step][0];
        scrolling = false;
        // From here on the row is read from choiceStack[stackTop], not from step. Callers store
        // step there first, as changeStep does. initBuffers relies on the fresh stack already
        // holding 0.
        optionCount = stateTable[choiceStack[stackTop]].length - 6;
        skipHiddenOptions();
        dragY = 124;
        // skipHiddenOptions leaves cursorY equal to optionCount when no row is selectable, so the
        // bound check must come before the row lookup. When the first selectable row is a text
        // field (kind 8), label 7 appears only once the buffer holds text, and inputBuffer must
        // already exist.
        if (optionCount > 0 && cursorY < optionCount && stateTable[stateTable[choiceStack[stackTop]][6 + cursorY]][3] == 8) {
            if (inputBuffer.length() > 0) {
                setLabels(7, stateTable[choiceStack[stackTop]][5]);
            } else {
                setLabels(-1, stateTable[choiceStack[stackTop]][5]);
            }
        } else {
            setLabels(stateTable[choiceStack[stackTop]][4], stateTable[choiceStack[stackTop]][5]);
        }
        if (screenState == 4) {
            // Screen state 4 hands over to startLevel and returns before the state-25 cursor
            // reset.
            startLevel();
            return;
        }
        if (screenState == 25) {
            // State 25 puts the cursor back on row 0 after skipHiddenOptions, even when that row
            // is not selectable.
            cursorY = 0;
        }
    }

    private void markAnswered() {
        deviceFlag = true;
        for (int i = 0; i < 4; i++) {
            // Setting columns 3 to 6 to -1 makes their AND in changeStep -1 instead of 127, so
            // page 171 is not shown again for this slot.
            cardStats[currentSlot2][i + 3] = -1;
        }
        saveState();
    }

    private void changeStep(int step) {
        GameScreen screen = this;
        if (step == 57) {
            handleW = 0;
            choiceIndex = 0;
            choiceSub = 0;
            pressedFlag = true;
            cardPicker.markDirty();
        } else if (step == 29) {
            // pressedFlag is set on entering step 57 and consumed on the next entry to step 29, so
            // page 167 takes precedence over the hint pages. The slot-selection path clears the
            // flag first so that this page is skipped.
            if (pressedFlag) {
                showPage(3, 167, false, 3000);
                pressedFlag = false;
            } else if (hintCounter == 6) {
                // Starting from all bits set and ANDing columns 3 to 6 keeps only the bits set in
                // all four. The result is 127 only when those shared bits are exactly the low
                // seven. For example, 127, 255, 127 and 127 give 127, while a single 63 among them
                // gives 63.
                int mask = -1;
                for (int i = 0; i < 4; i++) {
                    mask &= cardStats[currentSlot2][i + 3];
                }
                if (mask == 127) {
                    showPage(3, 171, false, 3000);
                    done = true;
                    markAnswered();
                } else if (bonusAwarded) {
                    if (lastBonusIndex == 1) {
                        showPage(3, 168, false, 3000);
                    } else if (lastBonusIndex == 5) {
                        showPage(3, 169, false, 3000);
                    } else {
                        showPage(3, 170, false, 3000);
                    }
                    // The bonus page is shown once; clearing the flag keeps it from repeating on
                    // the next entry to step 29.
                    bonusAwarded = false;
                }
            }
        }
        // Release the sprites of the step being left, then load those of the next one.
        int current = choiceStack[stackTop];
        switch (current) {
            case 29:
                fillSprite(boardSprites[13], 0);
                fillSprite(boardSprites[7], 0);
                fillSprite(boardSprites[6], 0);
                break;
            case 57:
                fillSprite(boardSprites[8], 0);
                fillSprite(boardSprites[8], 1);
                fillSprite(boardSprites[9], 0);
                break;
            case 122:
                fillSprite(boardSprites[14], 0);
                screen.cursorMenu = null;
                break;
        }
        int next = step;
        switch (next) {
            case 29:
                boardSprites[13].loadFrames(0, 0, -1, -1);
                boardSprites[7].loadFrames(0, 0, -1, -1);
                boardSprites[6].loadFrames(0, 0, -1, -1);
                break;
            case 57:
                boardSprites[8].loadFrames(0, 0, -1, -1);
                boardSprites[8].loadFrames(1, 0, -1, -1);
                boardSprites[9].loadFrames(0, 0, -1, -1);
                break;
            case 122:
                boardSprites[14].loadFrames(0, 0, -1, -1);
                screen.cursorMenu = new SoundPlayer(boardSprites[14], GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 45);
                screen.cursorMenu.play(0, -1);
                break;
        }
        // The new step is stored only after the release switch above has read the previous
        // occupant of this slot. enterStep then reads it back through choiceStack[stackTop].
        choiceStack[stackTop] = step;
        stackCursors[stackTop] = 0;
        enterStep(step);
    }

    private void renderStep() {
        // Nothing is drawn in game state 19.
        if (GameCanvas.gameState != 19) {
            drawBackground();
            GameScreen screen = this;
            if (screenState < 18 && screen.screenState != 1 && screen.screenState != 22 && screen.screenState != 8 && GameCanvas.gameState < 10) {
                Sprite bar = boardSprites[9];
                int tick = screen.animTick2 >> 8;
                int barY = GameCanvas.screenWidth() + 130 - tick;
                if (tick == 0) {
                    // animX is re-rolled on every frame whose tick is still 0, so the value picked
                    // on the fifth frame is the one kept.
                    screen.animX = GameCanvas.randomInt(0, 3);
                }
                if (tick < 110) {
                    // animTick2 is fixed point with 8 fraction bits and becomes 4t + 1 each frame:
                    // 0, 1, 5, 21, 85, 341, 1365, 5461, 21845, 87381. Its whole part, tick, is 0
                    // for the first five frames and then 1, 5, 21, 85 and 341. Growth therefore
                    // stops after nine frames and the bar settles at y 270.
                    screen.animTick2 += 1 + screen.animTick2 * 3;
                }
                GameCanvas.gfx.setColor(65280);
                if (tick < 110) {
                    bar.draw(GameCanvas.gfx, screen.animX, barY, 200, 0);
                } else {
                    bar.draw(GameCanvas.gfx, screen.animX, 270, 200, 0);
                }
            } else {
                // Leaving the animated states zeroes the counter, so the bar slides in again the
                // next time one of them is shown.
                screen.animTick2 = 0;
            }
            drawHeader();
            // State 26 shows only the centered text 133 and the labels, without option rows.
            if (screenState == 26) {
                String text = GameCanvas.getText(133);
                drawStyledText(dialogSprites[1], 0, text, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight() >> 1, 0, 17);
                drawLabels();
                return;
            }
            int rowY = dragY;
            for (int row = 0; row < screen.optionCount; row++) {
                short optionIndex = stateTable[screen.choiceStack[screen.stackTop]][row + 6];
                // Style 0 marks the selected row and 1 the rest. A comboTimer of -1 means no timer
                // runs, so the selected row stays marked.
                int highlight = 1;
                // The selected row blinks while the combo timer runs.
                if (screen.cursorY == row && ((comboTimer & 1) == 0 || comboTimer == -1)) {
                    highlight = 0;
                }
                if (stateTable[optionIndex][3] == 2) {
                    // Kind-2 rows are 10-pixel spacers; they draw nothing and never get the
                    // cursor.
                    rowY += 10;
                } else {
                    switch (stateTable[optionIndex][3]) {
                        case 1:
                            {
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                if (stateTable[opt][1] != -1) {
                                    String label;
                                    String value;
                                    boolean suffixFlag = false;
                                    if (stateTable[opt][1] == -2) {
                                        label = screen.getEntryText(opt);
                                    } else {
                                        label = GameCanvas.getText(stateTable[opt][1]);
                                    }
                                    dialogSprites[2].measure(label);
                                    switch (stateTable[opt][1]) {
                                        case -2:
                                            {
                                                String text = " <(TBD)>";
                                                switch (stateTable[opt][0]) {
                                                    case 8:
                                                        text = "";
                                                        break;
                                                }
                                                value = text;
                                                break;
                                            }
                                        case 25:
                                            value = screen.soundOn ? GameCanvas.getText(30) : GameCanvas.getText(31);
                                            suffixFlag = true;
                                            break;
                                        case 26:
                                            value = screen.confirmed2 ? GameCanvas.getText(30) : GameCanvas.getText(31);
                                            suffixFlag = true;
                                            break;
                                        case 27:
                                            // animOffset and hintSpeed are shown one-based, and -1
                                            // is shown as text 31, like a switched-off setting.
                                            value = screen.animOffset > -1
                                                    ? (new StringBuffer()).append("").append(screen.animOffset + 1).toString()
                                                    : GameCanvas.getText(31);
                                            suffixFlag = true;
                                            break;
                                        case 28:
                                            value = screen.hintSpeed > -1
                                                    ? (new StringBuffer()).append("").append(screen.hintSpeed + 1).toString()
                                                    : GameCanvas.getText(31);
                                            suffixFlag = true;
                                            break;
                                        case 29:
                                            value = screen.active ? GameCanvas.getText(30) : GameCanvas.getText(31);
                                            suffixFlag = true;
                                            break;
                                        case 104:
                                        case 105:
                                            // cardState[1] picks among consecutive texts starting
                                            // at 106.
                                            value = GameCanvas.getText(106 + screen.cardState[1]);
                                            suffixFlag = true;
                                            break;
                                        case 112:
                                            value = Game.debugEnabled ? GameCanvas.getText(89) : GameCanvas.getText(90);
                                            suffixFlag = true;
                                            break;
                                        case 113:
                                            value = (new StringBuffer()).append("").append(Game.debugLevel).toString();
                                            suffixFlag = true;
                                            break;
                                        case 114:
                                            value = (new StringBuffer()).append("").append(Game.debugStage).toString();
                                            suffixFlag = true;
                                            break;
                                        case 115:
                                            value = (new StringBuffer()).append("").append(Game.debugLives).toString();
                                            suffixFlag = true;
                                            break;
                                        case 116:
                                            value = Game.debugSkip ? GameCanvas.getText(89) : GameCanvas.getText(90);
                                            suffixFlag = true;
                                            break;
                                        case 118:
                                            value = Game.debugReveal ? GameCanvas.getText(89) : GameCanvas.getText(90);
                                            suffixFlag = true;
                                            break;
                                        case 119:
                                            value = (new StringBuffer()).append("").append(Game.debugSpeed).toString();
                                            suffixFlag = true;
                                            break;
                                        case 120:
                                            value = (new StringBuffer()).append("").append(Game.debugScore).toString();
                                            suffixFlag = true;
                                            break;
                                        case 121:
                                            value = (new StringBuffer()).append("").append(Game.tripleMode ? 3 : 1).toString();
                                            suffixFlag = true;
                                            break;
                                        case 163:
                                            value = screen.soundOn ? GameCanvas.getText(168) : GameCanvas.getText(169);
                                            suffixFlag = true;
                                            break;
                                        default:
                                            value = "";
                                            break;
                                    }
                                    if (label != "") {
                                        // These anchor values match the MIDP Graphics constants:
                                        // 20 is LEFT|TOP, 24 is RIGHT|TOP and 17 is HCENTER|TOP.
                                        drawText(dialogSprites[2], flag, label, 33, y, 20);
                                        drawText(dialogSprites[2], flag, value, GameCanvas.screenWidth() - 33, y, 24);
                                        if (suffixFlag) {
                                            int arrowW = Sprite.measuredWidth;
                                            drawArrowShape(0, GameCanvas.screenWidth() - 33 - arrowW - 3, y - 4, 12, 16777215);
                                            drawArrowShape(1, GameCanvas.screenWidth() - 33 + 3, y - 4, 12, 16777215);
                                        }
                                    } else {
                                        drawText(dialogSprites[2], flag, value, GameCanvas.screenWidth() >> 1, y, 17);
                                    }
                                }
                                break;
                            }
                        case 5:
                            {
                                int start = rowY;
                                int y = rowY;
                                short opt = optionIndex;
                                int heightA = dialogSprites[1].getLineHeight();
                                int heightB = dialogSprites[1].getLineGap();
                                int extra = 0;
                                String label;
                                if (stateTable[opt][1] == -2) {
                                    label = screen.getEntryText(opt);
                                } else {
                                    label = GameCanvas.getText(stateTable[opt][1]);
                                }
                                drawStyledText(dialogSprites[1], 0, label, GameCanvas.screenWidth() >> 1, y, GameCanvas.screenWidth(), GameCanvas.screenHeight() - y, 0, 17);
                                if (screen.imageMetrics != null) {
                                    extra = (heightA + heightB) * (screen.imageMetrics[0] - 1);
                                }
                                // A kind-5 text block advances rowY by one line height plus gap
                                // for each extra line in imageMetrics[0]. In states 10 and 29 the
                                // next row is instead pinned to y 245, which becomes 265 after the
                                // usual 20-pixel step.
                                rowY = start + extra;
                                if (screen.screenState != 10 && screen.screenState != 29) {
                                    break;
                                }
                                rowY = 245;
                                break;
                            }
                        case 7:
                            {
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                String label = screen.getEntryText(opt);
                                dialogSprites[2].measure(label);
                                int arrowGap = (Sprite.measuredWidth >> 1) + 2;
                                drawText(dialogSprites[2], flag, label, GameCanvas.screenWidth() >> 1, y, 17);
                                drawArrowShape(0, (GameCanvas.screenWidth() >> 1) - arrowGap, y - 4, 12, 16777215);
                                drawArrowShape(1, (GameCanvas.screenWidth() >> 1) + arrowGap, y - 4, 12, 16777215);
                                setLabels(0, 5);
                                // Uses the static currentSlot; an empty name in that slot drops
                                // the first label.
                                if (screen.getSlotName(currentSlot).length() == 0) {
                                    setLabels(-1, 5);
                                }
                                break;
                            }
                        case 8:
                            {
                                int flag = highlight;
                                int y = rowY;
                                int lineH = dialogSprites[1].getLineHeight();
                                int padH = dialogSprites[1].getLineGap();
                                GameCanvas.setDrawColor(0);
                                // Minus binds before the shift, so (W - 150) >> 1 centers the
                                // 150-pixel field. With W 240 the field starts at x 45.
                                GameCanvas.fillRect(GameCanvas.screenWidth() - 150 >> 1, y, 150, lineH + padH + 1);
                                GameCanvas.setDrawColor(16777215);
                                GameCanvas.drawRect(GameCanvas.screenWidth() - 150 >> 1, y - 1, 150, lineH + padH + 1);
                                int textY = y + (padH >> 1);
                                drawText(dialogSprites[1], 0, screen.inputBuffer.toString(), GameCanvas.screenWidth() >> 1, textY, 17);
                                dialogSprites[1].measure(screen.inputBuffer.toString());
                                if (flag == 0) {
                                    // Blinking caret after the entered text.
                                    int caretStart;
                                    // The caret sits 2 pixels right of the centered text's right
                                    // edge. With W 240 and text 100 wide, (240 + 100) >> 1 is 170,
                                    // plus 2 gives 172.
                                    int caretX = caretStart = (GameCanvas.screenWidth() + Sprite.getMeasuredWidth() >> 1) + 2;
                                    int caretH = dialogSprites[1].getLineHeight();
                                    int caretY = textY;
                                    int caretXCopy = caretStart;
                                    // The caret is drawn only on the selected row and only while
                                    // pulse(500) is true.
                                    if (pulse(500)) {
                                        GameCanvas.setDrawColor(16777215);
                                        GameCanvas.drawLine(caretXCopy, caretY, caretXCopy, caretY + caretH);
                                    }
                                }
                                break;
                            }
                        case 9:
                            {
                                int y = rowY;
                                short opt = optionIndex;
                                if (stateTable[opt][1] != -1) {
                                    int lineH = dialogSprites[1].getLineHeight();
                                    String label;
                                    if (stateTable[opt][1] == -2) {
                                        label = screen.getEntryText(opt);
                                    } else {
                                        label = GameCanvas.getText(stateTable[opt][1]);
                                    }
                                    drawFrame(y + lineH);
                                    drawStyledText(dialogSprites[1], 1, label, GameCanvas.screenWidth() - (GameCanvas.screenWidth() >> 5), y, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 24);
                                }
                                break;
                            }
                        case 10:
                            {
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                if (stateTable[opt][1] != -1) {
                                    int lineH = dialogSprites[1].getLineHeight();
                                    String label;
                                    if (stateTable[opt][1] == -2) {
                                        label = screen.getEntryText(opt);
                                    } else {
                                        label = GameCanvas.getText(stateTable[opt][1]);
                                    }
                                    drawFrame(y + lineH);
                                    if (flag == 1) {
                                        flag = 1;
                                    }
                                    drawText(dialogSprites[1], flag, label, GameCanvas.screenWidth() >> 1, y, 17);
                                }
                                break;
                            }
                        default:
                            {
                                if (!Dialog.isSupported() && stateTable[optionIndex][0] == 5) {
                                    // Without dialog support, state-5 rows are hidden. Subtracting
                                    // 20 cancels the 20 added after the switch, so these rows take
                                    // no space.
                                    rowY -= 20;
                                    break;
                                }
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                if (stateTable[opt][1] != -1) {
                                    String label;
                                    if (stateTable[opt][1] == -2) {
                                        label = screen.getEntryText(opt);
                                    } else {
                                        short textId;
                                        label = GameCanvas.getText(textId = stateTable[opt][1]);
                                        // In state 18, texts 165 and 166 get text 167 appended.
                                        if (screen.screenState == 18 && (textId == 165 || textId == 166)) {
                                            label = (new StringBuffer()).append(label).append(GameCanvas.getText(167)).toString();
                                        } else if (screen.screenState == 22) {
                                            // In state 22, labels 17, 18 and 19 take the three
                                            // consecutive texts from CARD_SLOTS column 0 of the
                                            // chosen card, the last one on a new line.
                                            if (stateTable[opt][1] == 17) {
                                                label = (new StringBuffer()).append(label).append(" ")
                                                        .append(GameCanvas.getText(CARD_SLOTS[screen.choiceIndex][0])).toString();
                                            } else if (stateTable[opt][1] == 18) {
                                                label = (new StringBuffer()).append(label).append(" ")
                                                        .append(GameCanvas.getText(CARD_SLOTS[screen.choiceIndex][0] + 1)).toString();
                                            } else if (stateTable[opt][1] == 19) {
                                                label = (new StringBuffer()).append(label).append("\n")
                                                        .append(GameCanvas.getText(CARD_SLOTS[screen.choiceIndex][0] + 2)).toString();
                                            }
                                        }
                                    }
                                    boolean flagA = stateTable[opt][1] == 6;
                                    boolean flagB = stateTable[opt][1] == 7;
                                    screen.drawOption(label, y, flag, flagA, flagB);
                                }
                                break;
                            }
                    }
                    // The cursor sprite is skipped on kind-7 rows, which draw their own arrows. It
                    // is placed at rowY after the kind's own adjustment.
                    if (screen.cursorY == row && stateTable[optionIndex][3] != 7) {
                        screen.buttonCursor.setOffset(18, rowY + 3);
                        screen.buttonCursor.draw();
                        screen.buttonCursor.update();
                    }
                    rowY += 20;
                }
            }
            drawDescription();
            drawLabels();
        }
    }

    private void loadLabels() {
        // namesList holds a single entry, so cardVersion must be 0. Set 0 supplies the nine
        // labels, and labels needs at least nine slots. Set 1 is then loaded back so later getText
        // calls read it.
        GameCanvas.loadStrings(currentLabel = namesList[cardVersion], 0);
        for (int i = 0; i < 9; i++) {
            labels[i] = GameCanvas.getText(i + 0);
        }
        GameCanvas.loadStrings(currentLabel, 1);
    }

    private void drawBackground() {
        boardSprites[0].draw(GameCanvas.gfx, 1, GameCanvas.screenWidth() >> 1, 0, 0);
        boardSprites[0].draw(GameCanvas.gfx, 2, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight(), 0);
        // State 3 shows the starfield in place of board sprite 1.
        if (screenState == 3) {
            drawStarfield();
        } else if (GameCanvas.gameState < 10) {
            boardSprites[1].draw(GameCanvas.gfx, 0, GameCanvas.screenWidth() >> 1, 0, 0);
        }
        if (screenState == 2 || screenState == 30) {
            GameScreen screen = this;
            clearScreen(0);
        }
        // The 240x160 region is drawn twice, at y 0 and y 160, covering 240x320. It is drawn last,
        // so it lies over the layers above.
        GameCanvas.drawRegion(backgroundImage, 0, 0, 240, 160, 0, 0, 0, 20);
        GameCanvas.drawRegion(backgroundImage, 0, 0, 240, 160, 0, 0, 160, 20);
    }

    private void drawHeader() {
        // The top bar is left out only in game states 10 and 11.
        if (GameCanvas.gameState < 10 || GameCanvas.gameState > 11) {
            drawTopBar();
            if (screenState == 0) {
                boardSprites[1].draw(GameCanvas.gfx, 0, GameCanvas.screenWidth() >> 1, 0, 0);
            }
        }
    }
}

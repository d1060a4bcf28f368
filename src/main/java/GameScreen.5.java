public final class GameScreen extends GameCanvas {
    private static int sceneIndex;
    private static int sceneStep;
    private static int levelIndex;
    private static int fadeLevel;
    public static int[][] cellFlags;
    private static int[][] navigationTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4},
            {4, 4, 4, 3, 2}, {5, 2, 0, 5, 5}};
    private static int[][] panelPositions = {{240, 65}, {240, 130}};
    private static int[][] iconOffsets = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0},
            {7, 14}};
    private static int[] menuKeys = {17, 18, 19};
    public static int[] counters;
    private static SpriteSheet[] iconSprites;
    static SpriteSheet[] extraSprites;
    private static SpriteSheet[] titleSprites;
    private static SpriteSheet[] fonts;
    private boolean musicOn;
    public boolean soundOn;
    private int selectedLevel;
    private boolean confirmed;
    private StringBuffer inputBuffer;
    public int[] cardState;
    private int stepCounter;
    private int screenState;
    public Entity currentEntity;
    public boolean dirty;
    private boolean needsRedraw;
    private int timer;
    private int hintCounter;
    public boolean gameOver;
    static boolean started;
    public boolean ready;
    public static GameScreen instance;
    private byte[] saveBytes;
    private boolean hasSave;
    Animator leftMarker;
    Animator rightMarker;
    private Animator cursor;
    private int[] choiceStack;
    private int stackTop;
    private int cursorY;
    private int optionCount;
    private int lastIconId;
    private int pageEnd;
    private int pageSize;
    private boolean hintPending;
    private boolean exitFlag;
    private static int litDoor;
    private int mapIndex;
    private int cxOrigin;
    private int cyOrigin;
    private int maxSlots;
    private int optionIndex;
    boolean deviceFlag;
    private String[] cardNames;
    int[][] cardStats;
    int currentSlot2;
    private static int currentSlot;
    private static int dialogTextId;
    private static int dialogYesId;
    private static int dialogNoId;
    private static boolean cursorMoving;
    private static int cursorTarget;
    private static int cursorPos;
    private int savedX;
    private int savedY;
    /**
     * -1 means no select press is pending; 0 to 8 means a press is still being counted.
     */
    private static int comboTimer = -1;
    private static int backHold = -1;
    private static boolean leftArrowEnabled = true;
    private static boolean rightArrowEnabled = true;
    private static String currentLabel;
    private static String[] menuLabels;
    private String[] namesList = {"/ES"};
    public static int[] selectedItems = {-1, -1, -1, -1};
    public static int tickCount;
    static boolean debugMode;
    static int frameDelay;
    public static int selectedMode;

    private static void setTitlePos(int height) {
        GameCanvas.setColor(0xF8B008);
        // A 4-pixel bar ends at height, with a 1-pixel line one row above its top.
        GameCanvas.fillRect(0, height - 4, GameCanvas.screenWidth(), 4);
        GameCanvas.fillRect(0, height - 6, GameCanvas.screenWidth(), 1);
    }

    private static void drawTitleSprites() {
        titleSprites[0].draw(GameCanvas.graphics, 1, GameCanvas.screenWidth() >> 1, 0, 0);
        titleSprites[0].draw(GameCanvas.graphics, 2, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight(), 0);
        // The second title sprite is drawn only on platforms below 10.
        if (GameCanvas.platform < 10) {
            titleSprites[1].draw(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, 0, 0);
        }
    }

    /**
     * Moves the selection cursor towards the given line, sliding while the cursor is in motion.
     */
    private void moveCursor(int offsetX, int targetY) {
        int height = fonts[2].getHeight();
        int linePadding = fonts[2].getLinePadding();
        if (!cursorMoving) {
            // The shift binds looser than the subtraction, so this adds (height - linePadding) / 2
            // and centres the cursor on the line.
            cursorPos = targetY + (height - linePadding >> 1);
        } else {
            int step;
            // The cursor covers half the remaining distance each frame and snaps once that half
            // rounds to 0. From 100 to 140 it moves through 120, 130, 135, 137, 138, 139 and then
            // snaps to 140.
            if ((step = (cursorTarget = targetY + (height - linePadding >> 1)) - cursorPos >> 1) == 0) {
                cursorMoving = false;
                cursorPos = cursorTarget;
            } else {
                cursorPos += step;
            }
        }
        cursor.setPosition((GameCanvas.screenWidth() >> 1) + (offsetX >> 1), cursorPos - 6);
        cursor.update();
        cursor.paint();
    }

    private void drawStateBackground() {
        if (GameCanvas.platform != 14) {
            int wmid = GameCanvas.screenWidth() >> 1;
            titleSprites[5].draw(GameCanvas.graphics, 0, wmid, 0, 0);
            // exitFlag still holds the previous frame's result here, because it is updated further
            // down.
            if (exitFlag) {
                titleSprites[5].draw(GameCanvas.graphics, 2, wmid, GameCanvas.screenHeight(), 0);
            }
            //Hint handling
            int hintIndex = 0;
            int text = -1;
            // pageEnd holds the hint's x position in 8.8 fixed point, so shifting right by 8 gives
            // whole pixels. It is read before this frame's scroll step, so the text is drawn one
            // step behind.
            int mpos = pageEnd >> 8;
            SpriteSheet hSprite = fonts[1];
            for (int i = 0; i < optionCount; i++) {
                if (cursorY == i) {
                    short curAct = menuTable[choiceStack[stackTop]][i + 6];
                    for (int j = 0; j < TriggerTable.triggers.length; j++) {
                        // A trigger row matches on column 0 (screen state) and column 1 (the
                        // action of the highlighted entry). Column 2 is the hint text. An optional
                        // column 3 replaces it once when hintPending is set.
                        if (screenState == TriggerTable.triggers[j][0]
                                && menuTable[curAct][1] == TriggerTable.triggers[j][1]) {
                            text = TriggerTable.triggers[j][2];
                            hintIndex = j;
                            // Setting i past the end, together with the break, leaves both loops
                            // after the first matching trigger.
                            i = optionCount;
                            break;
                        }
                    }
                }
            }
            if (text == -1) {
                pageEnd = GameCanvas.screenWidth() << 8;
                exitFlag = false;
            } else {
                if (hintPending) {
                    if (TriggerTable.triggers[hintIndex].length >= 4) {
                        text = TriggerTable.triggers[hintIndex][3];
                    }
                    hintPending = false;
                }
                exitFlag = true;
                // The text is re-measured and the scroll restarted only when the hint changes, so
                // a hint that stays the same keeps scrolling.
                if (text != lastIconId) {
                    lastIconId = text;
                    hSprite.measure(GameCanvas.getText(lastIconId));
                    pageSize = -(SpriteSheet.textWidth << 8);
                    pageEnd = GameCanvas.screenWidth() << 8;
                }
                drawString(hSprite, 3, GameCanvas.getText(lastIconId), mpos, 288, 20);
                //scroll the hint
                pageEnd -= 0x02BC;
                // pageSize is minus the text width in fixed point, so the hint restarts at the
                // right edge only once its last pixel has left the left edge.
                if (pageEnd < pageSize) {
                    pageEnd = GameCanvas.screenWidth() << 8;
                }
            }
            titleSprites[5].draw(GameCanvas.graphics, 1, wmid, GameCanvas.screenHeight(), 0);
        }
    }

    private static void clearScreen() {
        SpriteSheet hSprite = titleSprites[5];
        int wmid = GameCanvas.screenWidth() >> 1;
        GameCanvas.graphics.setColor(0x193753);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        hSprite.draw(GameCanvas.graphics, 0, wmid, 0, 0);
        hSprite.draw(GameCanvas.graphics, 1, wmid, GameCanvas.screenHeight(), 0);
    }

    private void updateMenu() {
        if (GameCanvas.platform != 14) {
            if (titleSprites[0] != null) {
                drawBackground();
                return;
            }
        } else {
            drawBottomPanel();
            // On platform 14, states 2 and 30 get a plain fill. The tiled background is skipped in
            // states 28, 20 and -1.
            if (screenState == 2 || screenState == 30) {
                fillBackground(0);
            }
            if (screenState != 28 && screenState != 20 && screenState != -1) {
                drawTiledBackground();
            }
        }
    }

    /**
     * Draws the text centred, or word by word on separate lines when it is wider than the screen.
     */
    private void drawWrappedText(String text) {
        SpriteSheet sprite = fonts[0];
        if (screenState == 2) {
            sprite = fonts[2];
        }
        // Menu 50 measures with a trailing space.
        if (choiceStack != null && choiceStack[stackTop] == 50) {
            sprite.measure(text + " ");
        } else {
            sprite.measure(text);
        }
        int w = SpriteSheet.textWidth;
        // Line height is kept in sixteenths (shifted left by 4) and halved where it is used.
        int lineHeight = sprite.getLinePadding() << 4;
        int y = sprite.getOffset() / 3;
        GameCanvas.setColor(0);
        // Text wider than the screen is split at every space, and each word is centred on its own
        // line. Consecutive spaces give empty lines.
        if (w > GameCanvas.screenWidth()) {
            String drawThis = "";
            // The loop runs to text.length() inclusive so that the last word is flushed.
            for (int i = 0; i <= text.length(); i++) {
                if (i != text.length() && text.charAt(i) != ' ') {
                    drawThis = drawThis + text.charAt(i);
                } else {
                    sprite.measure(drawThis);
                    drawString(sprite, 0, drawThis, (GameCanvas.screenWidth() >> 1) - (SpriteSheet.textWidth >> 1),
                            y + (lineHeight >> 1), 20);
                    y += (lineHeight >> 1) + SpriteSheet.lineGap;
                    drawThis = "";
                }
            }
        } else {
            drawString(sprite, 1, text, GameCanvas.screenWidth() >> 1, y + (lineHeight >> 1), 17);
        }
    }

    private void drawDescription() {
        if (menuTable[choiceStack[stackTop]][2] > 0) {
            drawWrappedText(GameCanvas.getText(menuTable[choiceStack[stackTop]][2]));
        }
    }

    /**
     * Draws an option. Options with arrows are drawn with the arrow frame and a blinking arrow after the text.
     */
    private void drawOption(String text, int y, int frame, boolean leftArrow, boolean rightArrow) {
        fonts[2].measure(text);
        if (leftArrow || rightArrow) {
            frame = 2;
        }
        drawString(fonts[2], frame, text, 33, y, 20);
        if (leftArrow || rightArrow) {
            // A disabled arrow is never drawn. An enabled one is hidden every other blink phase.
            if (leftArrow && !leftArrowEnabled || rightArrow && !rightArrowEnabled) {
                return;
            }
            if (isBlinkPhase(500)) {
                return;
            }
            // The arrow sits right after the text, using the width measured at the top of this
            // method.
            iconSprites[1].drawPart(GameCanvas.graphics, 2, 33 + SpriteSheet.textWidth, y, 0, 0, 0);
        }
    }

    private void drawMenuList() {
        int height = fonts[2].getHeight();
        int linePadding = fonts[2].getLinePadding();
        if (dirty) {
            updateMenu();
            // menuLabels is paired per option: even indices are option labels and odd ones are
            // headings. Cursor row 2 shows heading 5.
            drawString(fonts[2], 0, menuLabels[(cursorY << 1) + 1], GameCanvas.screenWidth() >> 1,
                    GameCanvas.screenHeight() >> 4, 17);
            drawLabels();
            int y = GameCanvas.screenHeight() >> 2;
            for (int i = 0; i < namesList.length; i++) {
                int frame = 0;
                if (cursorY == i) {
                    frame = 1;
                }
                String label = menuLabels[i << 1];
                drawOption(label, y, frame, false, false);
                y += height + linePadding;
            }
            // The list stays dirty while the cursor slides, so it keeps redrawing until it
            // settles.
            if (!cursorMoving) {
                dirty = false;
            }
        }
    }

    private boolean hasFlag(int slot, int flag) {
        // Column flag + 3 of the current slot's row is a bitmask with one bit per slot.
        if ((cardStats[currentSlot2][flag + 3] & 1 << slot) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasStatusBit(int slot) {
        // Column 2 of the current slot's row is a bitmask with one bit per slot.
        if ((cardStats[currentSlot2][2] & 1 << slot) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void commitCharacterChoice() {
        selectedLevel = cardStats[currentSlot2][11];
        mapIndex = cardStats[currentSlot2][11];
        optionCount = cellFlags.length;
        resetCounters();
        int[] bounds = new int[4];
        titleSprites[6].getBounds(bounds, 6, mapIndex, GameCanvas.screenWidth() >> 1,
                GameCanvas.screenHeight() >> 1, 0);
        // Centre of the bounds minus 1. Left 10 and right 30 give 10 + 10 - 1 = 19.
        cxOrigin = bounds[0] + (bounds[2] - bounds[0] >> 1) - 1;
        cyOrigin = bounds[1] + (bounds[3] - bounds[1] >> 1) - 1;
        litDoor = 0;
        Animator.playSound(0, 0, 0, musicOn ? 100 : 0, 0);
    }

    private void resetCounters() {
        maxSlots = 4;
        optionIndex = 0;
    }

    private void setSlot(int index, String playerName) {
        currentSlot2 = index;
        cardNames[index] = playerName;
        resetSlotFlags();
    }

    private void resetSlotFlags() {
        // Rows need at least 20 columns. Columns 0 and 1 become -1, columns 2 to 19 become 0, and
        // columns 2 to 6 are then set to 1.
        for (int i = 0; i < 20; i++) {
            if (i > 1) {
                cardStats[currentSlot2][i] = 0;
            } else {
                cardStats[currentSlot2][i] = -1;
            }
        }
        cardStats[currentSlot2][2] = 1;
        cardStats[currentSlot2][3] = 1;
        cardStats[currentSlot2][4] = 1;
        cardStats[currentSlot2][5] = 1;
        cardStats[currentSlot2][6] = 1;
        //Reset flags in save data
        if (saveBytes != null) {
            // Byte 163 holds one bit per slot, and only this slot's bit is cleared.
            saveBytes[163] &= ~(1 << currentSlot2);
        }
    }

    private String getSlotName(int index) {
        // Only slots 0 to 2 have names. Any other index, including -1 after a clear, gives an
        // empty string.
        if (index < 3 && index >= 0) {
            return cardNames[index];
        }
        return "";
    }

    final String getCurrentSlotName() {
        return getSlotName(currentSlot2);
    }

    private void clearSlot(int index) {
        // Flags are reset only when the cleared slot is the active one, and no slot is active
        // afterwards.
        if (index == currentSlot2) {
            resetSlotFlags();
            currentSlot2 = -1;
        }
        cardNames[index] = "";
        saveState();
    }

    private void handleNavigation() {
        if (optionCount > 1 && comboTimer <= -1) {
            int prevY = cursorY;
            // Key 8 moves up only outside menu 50. There, only key 1 moves the cursor.
            if ((GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[8] < 0)
                    && (GameCanvas.keyStates[8] >= 0 || choiceStack[stackTop] != 50)) {
                if (cursorY > 0) {
                    cursorY--;
                } else {
                    cursorY = optionCount - 1;
                }
                dirty = true;
                // States 24 and 25 move over every entry, including ones that cannot be selected.
                if (screenState == 24 || screenState == 25) {
                    cursorMoving = true;
                    return;
                }
                //skip entries that cannot be selected
                if (menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] == -1
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 2
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 3
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 4
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 9
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 5
                        || !GameLicense.isUnlocked() && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][0] == 5) {
                    prevY = -1;
                    handleNavigation();
                }
                cursorMoving = true;
            }
            if ((GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0)
                    && (GameCanvas.keyStates[14] >= 0 || choiceStack[stackTop] != 50)) {
                if (cursorY < optionCount - 1) {
                    cursorY++;
                } else {
                    cursorY = 0;
                }
                dirty = true;
                if (screenState == 24 || screenState == 25) {
                    cursorMoving = true;
                    return;
                }
                //skip entries that cannot be selected
                if (menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] == -1
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 2
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 3
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 4
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 9
                        || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 5
                        || !GameLicense.isUnlocked() && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][0] == 5) {
                    prevY = -1;
                    handleNavigation();
                }
                cursorMoving = true;
            }
            if (dirty) {
                if (screenState == 24) {
                    return;
                }
                // Text-entry entries (type 8) show the left soft key 7 only once something has
                // been typed.
                if (cursorY < optionCount && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 8) {
                    if (inputBuffer.length() > 0) {
                        setSoftKeys(7, menuTable[choiceStack[stackTop]][5]);
                    } else {
                        setSoftKeys(-1, menuTable[choiceStack[stackTop]][5]);
                    }
                } else {
                    setSoftKeys(menuTable[choiceStack[stackTop]][4], menuTable[choiceStack[stackTop]][5]);
                }
            }
            // The move sound plays only for a real change within range, not for a skip.
            if (prevY != cursorY && prevY != -1 && cursorY < optionCount) {
                Animator.playSound(1, 15, 1, soundOn ? 100 : 0, 0);
            }
            return;
        }
    }

    private String getEntryText(int act) {
        String entryText;
        switch (menuTable[act][0]) {
            case 8:
                entryText = GameCanvas.getText(98);
                break;
            case 12:
            case 13:
            case 14:
                // Kinds 12 to 14 map to slots 0 to 2. An empty slot shows text 12 and, when
                // highlighted, asks for the alternate hint.
                if ((entryText = getSlotName(menuTable[act][0] - 12)) != null && entryText.length() != 0) {
                    break;
                }
                entryText = GameCanvas.getText(12);
                if (menuTable[choiceStack[stackTop]][6 + cursorY] == act) {
                    hintPending = true;
                }
                break;
            case 17:
                if ((entryText = getSlotName(currentSlot)).length() == 0) {
                    // Slot numbers are shown 1-based.
                    entryText = GameCanvas.getText(14) + " " + (currentSlot + 1);
                }
                break;
            case 23:
                entryText = "(LEVEL INFO)";
                break;
            default:
                entryText = "(DYNAMIC ENTRY)";
                break;
        }
        return entryText;
    }

    private void processSelect() {
        if (comboTimer > -1 && comboTimer < 9) {
            return;
        }
        // An action fires on release. Keys 18, 5 and 11 must all be up and comboTimer must have
        // reached 9. Being deep in the stack (10 or more), state 3, or key 11 held in state 21
        // outside menu 57 also pass this test.
        if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0
                || GameCanvas.keyStates[11] < 0 && screenState == 21 && choiceStack[stackTop] != 57
                || stackTop >= 10 || screenState == 3) {
            if (comboTimer >= 9) {
                comboTimer = -1;
                if (screenState == 26) {
                    startGame();
                    return;
                }
                short ntype = 0;
                // No click sounds for actions 25 and 26, in states 4 and 8, or when levelIndex is
                // -1. Type 1 entries use sound 15 and others use 14.
                if (screenState != 4 && cursorY < optionCount && screenState != 8
                        && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] != 25
                        && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] != 26 && levelIndex != -1) {
                    if (screenState != 4 && cursorY < optionCount
                            && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 1 && screenState != 8) {
                        Animator.playSound(1, 15, 1, soundOn ? 100 : 0, 0);
                    } else {
                        Animator.playSound(1, 14, 1, soundOn ? 100 : 0, 0);
                    }
                }
                if (screenState == 4) {
                    // With optionIndex 4 or more, ntype stays 0 and row 0 is dispatched below.
                    if (optionIndex < 4) {
                        cardState[0] = selectedLevel;
                        cardState[3] = optionIndex;
                        enterState(10);
                        return;
                    }
                } else if (screenState == 26) {
                    ntype = 54;
                } else {
                    if (menuTable[choiceStack[stackTop]][4] == -1) {
                        return;
                    }
                    ntype = menuTable[choiceStack[stackTop]][6 + cursorY];
                }
                // On the root screen, kinds 7 and 8 open a confirm dialog (text 138, action 123)
                // when a save of that type exists, instead of starting anew.
                if (screenState == 0 && (menuTable[ntype][0] == 7 || menuTable[ntype][0] == 8)) {
                    int saveType = menuTable[ntype][0] == 7 ? 0 : 1;
                    if (hasSavedGame(saveType)) {
                        cardState[2] = saveType;
                        setTransition(138, 89, 90);
                        handleAction(123);
                        return;
                    }
                }
                switch (menuTable[ntype][3]) {
                    case 0:
                    case 7:
                    case 10:
                        switch (menuTable[ntype][0]) {
                            case 8:
                                GameSettings.quickStart = true;
                                GameSettings.itemCount = 10;
                                GameSettings.hardMode = true;
                                GameSettings.timeLimit = 30;
                                GameSettings.lives = 3;
                                GameSettings.rounds = 3;
                                GameSettings.speed = 100;
                                GameSettings.bonusEnabled = true;
                                GameSettings.bonusLevel = 4;
                                cardState[1] = 0;
                                // falls through
                            case -1:
                                if (GameCanvas.platform != 14) {
                                    setTransition(88, 89, 90);
                                } else {
                                    setTransition(170, 172, 173);
                                }
                                break;
                            case 5:
                                startGame();
                                return;
                            case 6:
                                return;
                            case 7: {
                                short descId = menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][2];
                                // Descriptions 100 to 103 choose the category. Each category
                                // randomises only its own settings before entering state 10.
                                if (descId >= 100 && descId <= 103) {
                                    cardState[2] = 0;
                                    cardState[3] = softKeyToIndex(descId);
                                    cardState[0] = GameCanvas.randomInt(0, 5);
                                    dirty = true;
                                    //random settings for the chosen category
                                    switch (cardState[3]) {
                                        case 0:
                                            GameSettings.hardMode = GameCanvas.randomInt(0, 2) == 0;
                                            GameSettings.timeLimit = GameCanvas.randomInt(0, 2) == 0 ? 30 : 40;
                                            int roundsChoice = GameCanvas.randomInt(0, 2);
                                            GameSettings.lives = 3;
                                            GameSettings.rounds = roundsChoice == 0 ? 1 : 3;
                                            break;
                                        case 1:
                                            GameSettings.speed = GameCanvas.randomInt(0, 2) == 0 ? 100 : 50;
                                            GameSettings.bonusEnabled = GameCanvas.randomInt(0, 2) == 0;
                                            GameSettings.bonusLevel = 4;
                                            break;
                                        case 2:
                                            GameSettings.itemCount = GameCanvas.randomInt(0, 2) == 0
                                                    ? 10 : GameSettings.items.length;
                                            break;
                                        case 3:
                                            GameSettings.quickStart = GameCanvas.randomInt(0, 2) == 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    cardState[1] = GameCanvas.randomInt(0, 4);
                                    enterState(10);
                                    return;
                                }
                                break;
                            }
                            case 12:
                            case 13:
                            case 14:
                                cardState[2] = 2;
                                break;
                            case 17:
                                if (getSlotName(currentSlot).length() != 0) {
                                    setTransition(67, 89, 90);
                                    break;
                                }
                                return;
                            case 20:
                                setTransition(171, 172, 173);
                                break;
                            case 28:
                                setTransition(193, 172, 173);
                                break;
                            default:
                                break;
                        }
                        handleAction(ntype);
                        dirty = true;
                        return;
                    case 6:
                        dirty = true;
                        return;
                    default:
                        if (menuTable[ntype][3] == 1 && (menuTable[ntype][1] == 13 || menuTable[ntype][1] == 123)) {
                            handleAction(ntype);
                            dirty = true;
                            return;
                        }
                        if (menuTable[ntype][0] == 8) {
                            cardState[2] = 1;
                            cardState[3] = softKeyToIndex(menuTable[choiceStack[stackTop]][2]);
                            cardState[0] = GameCanvas.randomInt(0, 5);
                            dirty = true;
                            enterState(10);
                            return;
                        }
                        if (menuTable[ntype][0] == 25) {
                            cardState[0] = selectedLevel;
                            handleAction(ntype);
                            dirty = true;
                            return;
                        }
                        if (menuTable[ntype][0] == 5) {
                            startGame();
                            return;
                        }
                        if (menuTable[ntype][0] == 6) {
                            return;
                        }
                        if (menuTable[ntype][3] == 8) {
                            if (inputBuffer.length() > 0) {
                                //Set player name
                                setSlot(currentSlot2, inputBuffer.toString());
                                changeStep(57);
                                dirty = true;
                                return;
                            }
                            break;
                        }
                        if (menuTable[ntype][0] == 30) {
                            changeStep(122);
                            return;
                        }
                        break;
                }
            } else if (GameCanvas.keyStates[19] < 0) {
                // Back pops one level only when the current menu allows it (column 5 not -1).
                if (stackTop > 0 && menuTable[choiceStack[stackTop]][5] != -1) {
                    Animator.playSound(1, 13, 1, soundOn ? 100 : 0, 0);
                    if (menuTable[choiceStack[stackTop]][0] == 2) {
                        GameCanvas.setSoftKey(currentLabel, 1);
                    }
                    if (menuTable[choiceStack[stackTop]][0] == 19
                            || menuTable[choiceStack[stackTop]][0] == 1 && GameCanvas.platform == 14) {
                        GameCanvas.setSoftKey(currentLabel, 2);
                    }
                    if (menuTable[choiceStack[stackTop]][0] == 3) {
                        timer = 50;
                        // Closing a kind 3 menu with hintCounter at 5 in level 2 resets to step 53
                        // instead of popping.
                        if ((levelIndex == 2 || fadeLevel == 2) && hintCounter == 5) {
                            resetToStep(53);
                            return;
                        }
                    }
                    stackTop--;
                    changeStep(choiceStack[stackTop]);
                    dirty = true;
                } else if (stackTop == 0 && gameOver) {
                    Animator.playSound(1, 13, 1, soundOn ? 100 : 0, 0);
                    timer = 50;
                    setSoftKeys(savedX, savedY);
                    gameOver = false;
                    dirty = true;
                }
                // Any back press returns currentSlot to the first slot.
                currentSlot = 0;
            }
            return;
        }
        // A select key is down, so the hold count restarts from 0. Presses are ignored until it
        // reaches 9.
        comboTimer = 0;
    }

    private static void setTransition(int textId, int yesId, int noId) {
        dialogTextId = textId;
        dialogYesId = yesId;
        dialogNoId = noId;
    }

    private void processBack() {
        // This uses the same hold count as processSelect, with backHold instead of comboTimer.
        if (backHold > -1 && backHold < 9) {
            return;
        }
        if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
            if (backHold >= 9) {
                backHold = -1;
                Animator.playSound(1, 14, 1, soundOn ? 100 : 0, 0);
                if (confirmed) {
                    switch (screenState) {
                        case -1:
                            if (GameCanvas.platform == 14) {
                                saveCardState();
                            }
                            enterState(18);
                            return;
                        case 17:
                            clearSlot(currentSlot);
                            // Simulates a back press, so clearing a slot also closes the dialog.
                            GameCanvas.keyStates[19] = -1;
                            processSelect();
                            GameCanvas.resetInput();
                            return;
                        case 20:
                        case 28:
                            if (screenState == 20) {
                                saveCardState();
                                hintCounter = 4;
                            }
                            stepCounter = 0;
                            dirty = true;
                            enterState(8);
                            break;
                        case 31: {
                            if (saveBytes == null) {
                                saveBytes = saveState();
                            }
                            int offset = 0;
                            switch (cardState[2]) {
                                case 0:
                                    offset = 6;
                                    break;
                                case 1:
                                    offset = 55;
                                    break;
                                case 2:
                                    // Slot saves sit 48 bytes apart from byte 164, so slot 1 reads
                                    // from 164 + 48 = 212. Menu type 0 reads from byte 6 and type
                                    // 1 from byte 55.
                                    offset = 164 + currentSlot2 * 48;
                                    break;
                                default:
                                    break;
                            }
                            // Each saved record is laid out as: option index at +0, the
                            // cardState[1] value at +1 (not read for slot saves), and the level at
                            // +2.
                            cardState[3] = saveBytes[offset];
                            cardState[0] = saveBytes[offset + 2];
                            if (cardState[2] != 2) {
                                cardState[1] = saveBytes[offset + 1];
                            }
                            enterState(10);
                            hasSave = true;
                            return;
                        }
                        case 32:
                            stackTop = 0;
                            // The stack is rebuilt from the root, so back from the loaded menu
                            // returns to the root, or to menu 2 for slot saves.
                            choiceStack[stackTop++] = 0;
                            if (cardState[2] == 2) {
                                choiceStack[stackTop++] = 2;
                                changeStep(29);
                            } else if (cardState[2] == 0) {
                                changeStep(83);
                            } else if (cardState[2] == 1) {
                                changeStep(1);
                            }
                            hasSave = false;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (screenState == 31) {
                    setTransition(143, 89, 90);
                    handleAction(124);
                    return;
                }
                if (screenState == 32) {
                    setTransition(138, 89, 90);
                    handleAction(123);
                    return;
                }
                // A "no" answer is handled as a back press. The forced key state is cleared again
                // afterwards.
                GameCanvas.keyStates[19] = -1;
                processSelect();
                GameCanvas.resetInput();
                return;
            }
            if (GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[8] < 0 || GameCanvas.keyStates[2] < 0
                    || GameCanvas.keyStates[14] < 0) {
                // Up and down keys flip between the two dialog answers rather than moving through
                // a list.
                confirmed = !confirmed;
                needsRedraw = true;
                dirty = true;
                cursorMoving = true;
                Animator.playSound(1, 15, 1, soundOn ? 100 : 0, 0);
                return;
            }
            if (GameCanvas.keyStates[19] < 0) {
                if (screenState == 31 || screenState == 32) {
                    stackTop = 0;
                    if (cardState[2] == 2) {
                        choiceStack[stackTop++] = 0;
                        changeStep(2);
                        return;
                    }
                    changeStep(0);
                    return;
                }
                processSelect();
            }
            return;
        }
        backHold = 0;
    }
}

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas 
{
    private static int tickCount;
    private static int frameCount;
    private static int currentState;
    private static int previousState;
    private static int[][] transitionTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2},
            {5, 2, 0, 5, 5}};
    private static int[][] frameOffsets = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0}, {7, 14}};
    public static int[] globalData;
    /**
     * Slots used here: 0 popup mode, 1 current height, 2 string id, 3 scroll offset, 4 countdown,
     * 5 countdown reload value, 7 text position, 9 phase, 10 full size.
     */
    private int[] popupState = new int[12];
    private short[] textLines;
    private String popupText;
    private boolean popupVisible = false;
    private static GloftB4E1 midlet;
    private static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    private static Sprite[] buttonsC;
    private static Sprite[] boardSprites;
    private static Sprite[] dialogSprites;
    static Sprite[] buttonsF;
    private String[] labels;
    private boolean soundOn;
    private int animOffset;
    public int[] cardState;
    public byte mode;
    public Game game;
    public Unit player;
    public boolean dirty;
    private boolean needsRedraw;
    private int stateDelay;
    private int menuIndex;
    private boolean menuOpen;
    public boolean active;
    static boolean loaded;
    public boolean suspended;
    public static GameScreen instance;
    private byte[] saveData;
    private boolean hasSave;
    private boolean dataChanged;
    private SoundPlayer leftArrow;
    private SoundPlayer rightArrow;
    SoundPlayer cursor2;
    private SoundPlayer bulletSprite;
    private SoundPlayer animTimer;
    private int[] keyBuffer;
    int[][] cardStats;
    int currentSlot2;
    private static int pendingState;
    private static boolean firstRun = true;
    public static int lastResult;
    private int[] entries;
    private int entryCount;
    private Image backgroundImage2;
    private boolean dialogOpen = false;
    private int nextState = 0;
    private short comboCount2;
    private short[] eventIds;
    private byte[] bytesA;
    private byte[] bytesB;
    private byte[] bytesC;
    private byte[] bytesD;
    private short[] itemTarget;
    private byte[] bytesE;
    private byte[] bytesF;
    private short[] deltaX;
    private short[] deltaY;
    private short[] actionIds;
    private short[] actionArgCounts;
    private byte[] actionStart;
    private short[] actionCount;
    private short[] opcodes;
    private short[] argA;
    private short[] argB;
    private short[] paramC;
    private short[] argC;
    private byte byteFlagA;
    private Sprite currentItem;
    private short[] wrappedLines;
    private static int cardVersion;
    private static String currentLabel;
    public static int[] selection = {-1, -1, -1, -1};
    public static int currentLevel;
    static boolean levelLoaded;
    static int loadStep;
    public static int bestScore;
    public static int totalScore;
    public static Unit activeUnit;
    public static Unit targetUnit;
    public static int unitCount;
    public int selectedIndex = 0;

    /* Popup phases: 1 = opening, 2 = shown, 3 = closing, 4 = closed */
    private void updatePopup() 
    {
        // Phase 0 is idle and is never touched here, so a popup only runs once something sets slot
        // 9 to 1.
        if (popupState[9] >= 1 && popupState[9] <= 4) 
        {
            // The target height is half of slot 10, scaled by 256. For example, slot 10 = 100
            // gives 50 << 8 = 12800.
            int fullHeight = (popupState[10] >> 1) << 8;
            int lineHeight = dialogSprites[1].getFontHeight() + dialogSprites[1].getLineSpacing();
            if (popupState[9] == 1) 
            {
                // Each tick the height grows by half of itself plus 500, so it speeds up: 0, 500,
                // 1250, 2375, and so on. It is clamped to fullHeight below.
                popupState[1] += (popupState[1] >> 1) + 500;
                if (popupState[1] >= fullHeight) 
                {
                    popupState[1] = fullHeight;
                    popupState[9] = 2;
                    return;
                }
            } 
            else if (popupState[9] == 2) 
            {
                if (popupState[0] == 2) 
                {
                    // The text is wrapped again on every tick, and wrappedLines[0] is used as the
                    // line count.
                    wrappedLines = dialogSprites[1].wrapText(popupText, 145);
                    // A negative key state counts as pressed. Keys 1 or 8 scroll back toward the
                    // top, and keys 2 or 14 scroll forward, three lines per press.
                    if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) 
                    {
                        if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) 
                        {
                            popupState[3] -= lineHeight * 3;
                        }
                    } 
                    else 
                    {
                        popupState[3] += lineHeight * 3;
                    }
                    // Offset 0 is the top, so any positive offset is pulled back to 0.
                    if (popupState[3] > 0) 
                    {
                        popupState[3] = 0;
                        return;
                    }
                    // Past the end, the offset is set so the last two lines stay visible rather
                    // than scrolling fully out. For example, 10 lines at height 12 gives -96.
                    if (popupState[3] < wrappedLines[0] * -lineHeight) 
                    {
                        popupState[3] = -((wrappedLines[0] - 2) * lineHeight);
                        return;
                    }
                } 
                else if (popupState[0] == 1) 
                {
                    if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) 
                    {
                        popupState[9] = 3;
                        return;
                    }
                } 
                else if (popupState[0] == 3) 
                {
                    // Mode 3 stays at full height every tick, so no opening animation is left
                    // half-way.
                    popupState[1] = fullHeight;
                    if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) 
                    {
                        // If more of the string remains after position slot 7, the next page is
                        // shown and the countdown restarts from slot 5. Otherwise the popup starts
                        // closing.
                        if (popupState[7] < GameCanvas.getString(popupState[2]).length()) 
                        {
                            advanceText();
                            popupState[4] = popupState[5];
                            return;
                        }
                        popupState[9] = 3;
                        return;
                    }
                } 
                else 
                {
                    // Any other mode is timed: it closes once the countdown slot drops below zero.
                    popupState[4] -= GameCanvas.frameTime;
                    if (popupState[4] < 0) 
                    {
                        popupState[9] = 3;
                        return;
                    }
                }
            } 
            else if (popupState[9] == 3) 
            {
                // Closing mirrors the opening curve. The popup is hidden and the height reset to 0
                // before phase 4.
                popupState[1] -= (popupState[1] >> 1) + 500;
                if (popupState[1] <= 0) 
                {
                    popupVisible = false;
                    popupState[1] = 0;
                    popupState[9] = 4;
                    return;
                }
            } 
            else if (popupState[9] == 4) 
            {
                // Phase 4 lasts exactly one tick before returning to idle, so a reader can see
                // that the popup just closed.
                popupState[9] = 0;
            }
        }
    }

    public GameScreen(Object app, Object display) 
    {
        super(app, display);
        instance = this;
        midlet = (GloftB4E1) app;
        menuSprites = new Sprite[2];
        hudSprites = new Sprite[15];
        buttonsC = new Sprite[10];
        boardSprites = new Sprite[15];
        buttonsF = new Sprite[14];
        dialogSprites = new Sprite[6];
        labels = new String[9];
        cardState = new int[6];
        menuIndex = 0;
        menuOpen = false;
        soundOn = false;
        dirty = true;
        needsRedraw = true;
        entries = new int[60];
        // One wrap buffer is shared by all sprites.
        Sprite.wrapBuffer = new short[200];
        GameCanvas.clearKeyMap();
        GameCanvas.mapKey(true, -1, 1);
        GameCanvas.mapKey(true, -2, 2);
        GameCanvas.mapKey(true, -3, 3);
        GameCanvas.mapKey(true, -4, 4);
        GameCanvas.mapKey(true, -5, 5);
        GameCanvas.mapKey(false, -6, 18);
        GameCanvas.mapKey(false, -7, 19);
        /* Digit keys '0'..'9' */
        for (int i = 0; i < 10; i++) 
        {
            // Key codes 48..57 are the characters '0'..'9', mapped to game keys 6..15.
            GameCanvas.mapKey(false, i + 48, i + 6);
        }
        // Codes 42 and 35 are '*' and '#'.
        GameCanvas.mapKey(false, 42, 16);
        GameCanvas.mapKey(false, 35, 17);
        keyBuffer = new int[4];
        // All state fields start at -1, which is not a row of transitionTable.
        currentState = -1;
        previousState = -1;
        pendingState = -1;
        stateDelay = -1;
        dataChanged = false;
    }

    public static GameScreen getInstance() 
    {
        return instance;
    }

    public final void onEnter() 
    {
        super.onEnter();
        SoundPlayer.stopAll();
    }

    public final void onResume() 
    {
        super.onResume();
        // Both flags force a full redraw after resume, and the delay of 50 holds back the next
        // state change.
        dirty = true;
        needsRedraw = true;
        stateDelay = 50;
    }

    public final void onExit() 
    {
        // State is saved before the sound channels are reset, so a failure there cannot lose the
        // save. Exceptions from the sound layer are ignored so that super.onExit always runs.
        saveState();
        try 
        {
            SoundPlayer.initChannels();
        }
        catch (Exception e) 
        {
        }
        super.onExit();
    }

    private void startGame() 
    {
        int level = 0;
        // cardVersion values 0..6 give the same level number. Any other value falls back to level
        // 0.
        switch (cardVersion) 
        {
            case 0:
                level = 0;
                break;
            case 1:
                level = 1;
                break;
            case 2:
                level = 2;
                break;
            case 3:
                level = 3;
                break;
            case 4:
                level = 4;
                break;
            case 5:
                level = 5;
                break;
            case 6:
                level = 6;
                break;
            default:
                break;
        }
        try 
        {
            SoundPlayer.stopAll();
        }
        catch (Exception e) 
        {
        }
        // The strings are loaded only for the dialog text and unloaded right after it is shown.
        GameCanvas.loadStrings(currentLabel, 4);
        Dialog.show(GameCanvas.getString(0), level);
        GameCanvas.unloadStrings();
        releaseMenuSprites();
        // firstRun is cleared before saveState runs.
        firstRun = false;
        saveState();
        enterState(19);
        dirty = false;
    }

    public static Image createBlankImage(int width, int height) 
    {
        // This fills the image with a fixed colour at alpha 147.
        return createSolidImage(width, height, 312551, 147);
    }

    /**
     * Builds an ARGB image filled with one colour. The colour must fit in 24 bits, because higher
     * bits would be ORed into the alpha byte. For example, alpha 147 (0x93) with white gives
     * 0x93FFFFFF. A zero width or height makes Image.createRGBImage throw.
     */
    public static Image createSolidImage(int width, int height, int color, int alpha) 
    {
        int i;
        int[] j = new int[width * height];
        Image image = null;
        for (i = 0; i < j.length; ++i) 
        {
            j[i] = (alpha << 24 | color);
        }
        return image = Image.createRGBImage(j, width, height, true);
    }

    /**
     * Runs one step of level loading. Steps 14 and up all land on case 14, and orig - 14 picks the
     * unit, so step 14 + n prepares unit n. Step 3 has no case and does nothing.
     */
    private void runPhase(int phase) 
    {
        int orig = phase;
        if (phase > 14) 
        {
            phase = 14;
        }
        switch (phase) 
        {
            case 0: 
            {
                GameCanvas.loadStrings(currentLabel, 2);
                return;
            }
            case 1: 
            {
                this.reset();
                // In dialog mode no Game is built. Later steps check dialogOpen so they do not
                // touch this.game.
                if (this.dialogOpen) {
                    this.releaseResources();
                    this.releaseMenuSprites();
                    return;
                }
                this.mode = -1;
                int difficulty = this.cardState[2];
                int levelIndex = 0;
                // For difficulty 1, cardState[5] is (levelIndex + 1) * 20, from 20 up to 100.
                // Other level values leave it unchanged.
                if (difficulty == 1) 
                {
                    levelIndex = this.cardState[1];
                    if (levelIndex == 0) 
                    {
                        this.cardState[5] = 20;
                    } 
                    else if (levelIndex == 1) 
                    {
                        this.cardState[5] = 40;
                    } 
                    else if (levelIndex == 2) 
                    {
                        this.cardState[5] = 60;
                    } 
                    else if (levelIndex == 3) 
                    {
                        this.cardState[5] = 80;
                    } 
                    else if (levelIndex == 4) 
                    {
                        this.cardState[5] = 100;
                    }
                } 
                else if (difficulty == 2) 
                {
                    this.cardStats[this.currentSlot2][11] = this.cardState[0];
                }
                this.game = new Game(this.cardState);
                this.player = new Unit((byte) 14, this.game, 0);
                this.game.init();
                if (this.hasSave && this.hasCard(difficulty)) 
                {
                    /* Restore the saved settings of this game type */
                    if (this.saveData == null) 
                    {
                        this.saveData = this.saveState();
                    }
                    // Each game type has its own block in saveData. Type 2 has one 48-byte block
                    // per slot, so slot 2 starts at 164 + 96 = 260.
                    int offset = 0;
                    switch (this.cardState[2]) 
                    {
                        case 0:
                            offset = 6;
                            break;
                        case 1:
                            offset = 55;
                            break;
                        case 2:
                            offset = 164 + this.currentSlot2 * 48;
                            break;
                        default:
                            break;
                    }
                    // Block layout: +0 cardState[3], +1 cardState[1], +2 cardState[0], +3..+6
                    // settings, +7 savedOption, +8 flag or level, +12/+16/+20 extra values,
                    // +24..+44 per-type values 4 bytes apart. Single-byte reads are sign-extended.
                    this.cardState[3] = this.saveData[offset];
                    this.cardState[0] = this.saveData[offset + 2];
                    // Type 2 blocks skip cardState[1], the settings and the per-type globals.
                    if (this.cardState[2] != 2) 
                    {
                        this.cardState[1] = this.saveData[offset + 1];
                        this.game.settings[0] = this.saveData[offset + 3];
                        this.game.settings[1] = this.saveData[offset + 3 + 1];
                        this.game.settings[2] = this.saveData[offset + 3 + 2];
                        this.game.settings[3] = this.saveData[offset + 3 + 3];
                        switch (this.cardState[3]) 
                        {
                            case 0:
                                Game.typeZeroEnabled = this.saveData[offset + 8] == 1;
                                Game.typeZeroStart = this.saveData[offset + 12];
                                Game.typeZeroLimit = this.saveData[offset + 16];
                                Game.typeZeroBonus = this.saveData[offset + 20];
                                break;
                            case 1:
                                Game.typeOneEnabled = this.saveData[offset + 8] == 1;
                                Game.typeOneStart = this.saveData[offset + 12];
                                Game.typeOneLimit = this.saveData[offset + 16];
                                break;
                            case 2:
                                Game.typeTwoLevel = this.saveData[offset + 8];
                                break;
                            case 3:
                                Game.typeThreeEnabled = this.saveData[offset + 8] == 1;
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.cardState[3] != 1) 
                    {
                        this.game.savedOption = this.saveData[offset + 7];
                    }
                    switch (this.cardState[3]) 
                    {
                        case 0:
                            this.game.typeZeroValues[0] = this.saveData[offset + 24];
                            this.game.typeZeroValues[1] = this.saveData[offset + 28];
                            this.game.typeZeroValues[2] = this.saveData[offset + 32];
                            this.game.typeZeroValues[3] = this.saveData[offset + 36];
                            this.game.typeZeroValues[4] = this.saveData[offset + 40];
                            this.game.typeZeroValues[5] = this.saveData[offset + 44];
                            break;
                        case 1:
                            // Types 1 and 2 read whole ints at each 4-byte step. Types 0 and 3
                            // read only the first byte there.
                            this.game.typeOneValues[0] = this.readSavedInt(offset + 24);
                            this.game.typeOneValues[1] = this.readSavedInt(offset + 28);
                            this.game.typeOneValues[2] = this.readSavedInt(offset + 32);
                            this.game.typeOneValues[3] = this.readSavedInt(offset + 36);
                            break;
                        case 2:
                            this.game.typeTwoValues[0] = this.readSavedInt(offset + 24);
                            this.game.typeTwoValues[1] = this.readSavedInt(offset + 28);
                            this.game.typeTwoValues[2] = this.readSavedInt(offset + 32);
                            this.game.typeTwoValues[3] = this.readSavedInt(offset + 36);
                            break;
                        case 3:
                            this.game.typeThreeValues[0] = this.saveData[offset + 24];
                            this.game.typeThreeValues[1] = this.saveData[offset + 28];
                            this.game.typeThreeValues[2] = this.saveData[offset + 32];
                            this.game.typeThreeValues[3] = this.saveData[offset + 36];
                            break;
                        default:
                            break;
                    }
                }
                // The player is attached only after any saved values are restored.
                this.game.setPlayer(this.player);
                return;
            }
            case 2: 
            {
                if (this.dialogOpen) return;
                byte[] board = this.game.getUsedSprites();
                GameCanvas.openPack("/7");
                for (int i = 0; i < board.length; i++) 
                {
                    byte cardId;
                    // Entries of -1 and sprites already loaded are skipped, so this step can be
                    // run again without reloading.
                    if (board[0 + i] == -1 || this.buttonsF[cardId = (byte) (0 + board[i])] != null) continue;
                    this.buttonsF[cardId] = new Sprite();
                    this.buttonsF[cardId].load(GameCanvas.readPackEntry(cardId), 0);
                }
                GameCanvas.closePack();
                return;
            }
            case 4: 
            {
                this.dialogSprites[2] = null;
                GameCanvas.openPack("/2");
                this.dialogSprites[2] = new Sprite();
                this.dialogSprites[2].load(GameCanvas.readPackEntry(2), 0);
                GameCanvas.closePack();
                return;
            }
            case 5: 
            {
                // Step 4 must run before this one, because it creates dialogSprites[2].
                this.dialogSprites[2].buildImages(0, 1, -1, -1);
                this.dialogSprites[2].buildImages(1, 1, -1, -1);
                this.dialogSprites[2].finishBuild();
                return;
            }
            case 6: 
            {
                GameCanvas.openPack("/2");
                byte[] data = (byte[]) GameCanvas.readPackObject(5);
                this.dialogSprites[2].setCharMap(data);
                // Line spacing is cut to a sixth once the char map is set.
                this.dialogSprites[2].setLineSpacing(this.dialogSprites[2].getLineSpacing() / 6);
                GameCanvas.closePack();
                return;
            }
            case 7: 
            {
                if (this.dialogOpen) 
                {
                    int state = this.nextState;
                    this.loadLayout(state);
                    GameCanvas.openPack("/9");
                    byte[] data = GameCanvas.readPackEntry(state + 7);
                    GameCanvas.closePack();
                    int offset = 0;
                    int actionBase = 0;
                    int argBase = 0;
                    offset++;
                    // Stream format: a group count byte, then per group a short event id and an
                    // item-count byte. bytesA stores each group's start index within the item
                    // arrays.
                    byte groupCount = data[0];
                    int total = 0;
                    this.comboCount2 = 0;
                    this.byteFlagA = -1;
                    this.eventIds = new short[groupCount];
                    this.bytesB = new byte[groupCount];
                    this.bytesA = new byte[groupCount];
                    for (int group = 0; group < groupCount; group++) 
                    {
                        this.eventIds[group] = readShort(data, offset);
                        offset += 2;
                        this.bytesA[group] = (byte) total;
                        this.bytesB[group] = data[offset++];
                        total += this.bytesB[group];
                    }
                    this.bytesC = new byte[total];
                    this.bytesD = new byte[total];
                    this.itemTarget = new short[total];
                    this.bytesE = new byte[total];
                    this.bytesF = new byte[total];
                    this.deltaX = new short[total];
                    this.deltaY = new short[total];
                    // The action and argument tables have a fixed size of 90. A stream with more
                    // actions or arguments than that throws ArrayIndexOutOfBoundsException. Start
                    // indexes are stored as bytes, so they only hold values up to 127.
                    this.actionIds = new short[90];
                    this.actionArgCounts = new short[90];
                    this.actionStart = new byte[90];
                    this.actionCount = new short[90];
                    this.opcodes = new short[90];
                    this.argA = new short[90];
                    this.argB = new short[90];
                    this.paramC = new short[90];
                    this.argC = new short[90];
                    for (int group = 0; group < groupCount; group++) 
                    {
                        byte base = this.bytesA[group];
                        for (int slot = 0; slot < total; slot++) 
                        {
                            // Each item is a type byte and a second byte. Types 2 and 3 also carry
                            // a short target, which a matching entry (third field equal to the
                            // slot) replaces and then clears to 0.
                            this.bytesC[base + slot] = data[offset++];
                            this.bytesD[base + slot] = data[offset++];
                            this.deltaX[base + slot] = 0;
                            this.deltaY[base + slot] = 0;
                            if (this.bytesC[base + slot] == 2 || this.bytesC[base + slot] == 3) 
                            {
                                this.itemTarget[base + slot] = readShort(data, offset);
                                offset += 2;
                                for (int entry = 0; entry < this.entryCount; entry++) 
                                {
                                    if (this.entries[entry * 3 + 2] == slot) 
                                    {
                                        this.itemTarget[base + slot] = (short) this.entries[entry * 3 + 2];
                                        this.entries[entry * 3 + 2] = 0;
                                        break;
                                    }
                                }
                            }
                            // Next comes a short action count. Each action then has a short id, an
                            // argument-count byte, and per argument an opcode byte followed by
                            // operands whose size depends on the opcode.
                            short actions = readShort(data, offset);
                            offset += 2;
                            this.bytesE[base + slot] = (byte) actionBase;
                            this.bytesF[base + slot] = (byte) actions;
                            for (int action = 0; action < actions; action++) 
                            {
                                this.actionIds[actionBase + action] = readShort(data, offset);
                                offset += 2;
                                this.actionArgCounts[actionBase + action] = (short) data[offset++];
                                this.actionStart[actionBase + action] = (byte) argBase;
                                this.actionCount[actionBase + action] = this.actionArgCounts[actionBase + action];
                                for (int arg = 0; arg < this.actionArgCounts[actionBase + action]; arg++) 
                                {
                                    byte opcode = data[offset++];
                                    this.opcodes[argBase + arg] = (short) opcode;
                                    // Operand sizes: 21/41 take two shorts, 22/42/101 one short,
                                    // 23/24/43/44 four bytes, and 100 a short plus three bytes.
                                    // Other opcodes take none. Reading the wrong size shifts every
                                    // later field.
                                    switch (opcode) 
                                    {
                                        case 21:
                                        case 41:
                                            this.argA[argBase + arg] = readShort(data, offset);
                                            offset += 2;
                                            this.argB[argBase + arg] = readShort(data, offset);
                                            offset += 2;
                                            break;
                                        case 22:
                                        case 42:
                                            this.argA[argBase + arg] = readShort(data, offset);
                                            offset += 2;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            /* Little-endian 32-bit value, kept as short */
                                            this.argA[argBase + arg] = (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8
                                                    | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24);
                                            offset += 4;
                                            break;
                                        case 100:
                                            this.argA[argBase + arg] = readShort(data, offset);
                                            offset += 2;
                                            this.argB[argBase + arg] = (short) data[offset++];
                                            this.paramC[argBase + arg] = (short) data[offset++];
                                            this.argC[argBase + arg] = (short) data[offset++];
                                            break;
                                        case 101:
                                            this.argA[argBase + arg] = readShort(data, offset);
                                            offset += 2;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                argBase += this.actionArgCounts[actionBase + action];
                            }
                            actionBase += actions;
                        }
                    }
                    return;
                }
                this.loadLayout(this.game.getTheme());
                return;
            }
            case 8: 
            {
                int i;
                int state;
                if (this.dialogOpen) 
                {
                    this.currentItem = new Sprite();
                    GameCanvas.openPack("/6");
                    this.currentItem.load(GameCanvas.readPackEntry(14), 0);
                    GameCanvas.closePack();
                }
                for (i = 0; i < this.entryCount; ++i) 
                {
                    // The low byte of each entry's second field selects a buttonsC slot. Values of
                    // 10 or more would fall outside the array.
                    state = this.entries[i * 3 + 1] & 0xff;
                    if (this.dialogOpen && state == 8) 
                    {
                        // In dialog mode slot 8 comes from entry 9 of pack "/5", not from "/8",
                        // and the loop below skips it.
                        this.buttonsC[8] = new Sprite();
                        GameCanvas.openPack("/5");
                        this.buttonsC[8].load(GameCanvas.readPackEntry(9), 0);
                        GameCanvas.closePack();
                        continue;
                    }
                    if (this.buttonsC[state] != null) continue;
                    this.buttonsC[state] = new Sprite();
                }
                GameCanvas.openPack("/8");
                for (i = 0; i < 10; ++i) 
                {
                    if (this.dialogOpen && i == 8 || this.buttonsC[i] == null) continue;
                    this.buttonsC[i].load(GameCanvas.readPackEntry(i), 0);
                }
                GameCanvas.closePack();
                return;
            }
            case 9: 
            {
                if (this.dialogOpen) 
                {
                    // This creates a screen-sized white overlay at alpha 147 for dialog mode.
                    this.backgroundImage2 = GameScreen.createSolidImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0x00FF_FFFF, 147);
                    this.currentItem.buildImages(0, 0, -1, -1);
                    this.currentItem.finishBuild();
                }
                for (int i = 0; i < 10; ++i) 
                {
                    if (this.buttonsC[i] == null) continue;
                    // Slot 9 is built and coloured with the theme's palette. The others use
                    // palette 0.
                    if (i == 9) 
                    {
                        this.buttonsC[9].buildImages(this.game.getTheme(), 0, -1, -1);
                        this.buttonsC[9].finishBuild();
                        this.buttonsC[9].selectPalette(this.game.getTheme());
                        continue;
                    }
                    this.buttonsC[i].buildImages(0, 0, -1, -1);
                    this.buttonsC[i].finishBuild();
                }
                return;
            }
            case 10: 
            {
                this.buildAnimators();
                return;
            }
            case 11: 
            {
                GameCanvas.openPack("/6");
                this.hudSprites[2] = new Sprite();
                this.hudSprites[2].load(GameCanvas.readPackEntry(2), 0);
                this.hudSprites[3] = new Sprite();
                this.hudSprites[3].load(GameCanvas.readPackEntry(3), 0);
                this.hudSprites[10] = new Sprite();
                this.hudSprites[10].load(GameCanvas.readPackEntry(10), 0);
                this.hudSprites[11] = new Sprite();
                this.hudSprites[11].load(GameCanvas.readPackEntry(11), 0);
                this.hudSprites[12] = new Sprite();
                this.hudSprites[12].load(GameCanvas.readPackEntry(12), 0);
                this.hudSprites[13] = new Sprite();
                this.hudSprites[13].load(GameCanvas.readPackEntry(13), 0);
                this.hudSprites[14] = new Sprite();
                this.hudSprites[14].load(GameCanvas.readPackEntry(14), 0);
                this.hudSprites[4] = new Sprite();
                this.hudSprites[4].load(GameCanvas.readPackEntry(4), 0);
                this.hudSprites[5] = new Sprite();
                this.hudSprites[5].load(GameCanvas.readPackEntry(5), 0);
                this.hudSprites[9] = new Sprite();
                this.hudSprites[9].load(GameCanvas.readPackEntry(9), 0);
                // Entries 6..8 of the pack are palettes 0..2 for hudSprites[2], not sprites.
                byte[] data1 = GameCanvas.readPackEntry(6);
                byte[] data2 = GameCanvas.readPackEntry(7);
                byte[] data3 = GameCanvas.readPackEntry(8);
                this.hudSprites[2].setPalette(0, data1);
                this.hudSprites[2].setPalette(1, data2);
                this.hudSprites[2].setPalette(2, data3);
                if (!this.dialogOpen) 
                {
                    // Only board types 0 and 3 have an extra HUD sprite. Step 12 builds the same
                    // ones under the same conditions.
                    if (this.game.boardType == 0) 
                    {
                        this.hudSprites[1] = new Sprite();
                        this.hudSprites[1].load(GameCanvas.readPackEntry(1), 0);
                    }
                    if (this.game.boardType == 3) 
                    {
                        this.hudSprites[0] = new Sprite();
                        this.hudSprites[0].load(GameCanvas.readPackEntry(0), 0);
                    }
                }
                GameCanvas.closePack();
                return;
            }
            case 12: 
            {
                // This step depends on step 11 having created every sprite it builds.
                this.hudSprites[9].buildImages(0, 0, -1, -1);
                this.hudSprites[9].finishBuild();
                this.hudSprites[2].buildImages(0, 0, -1, -1);
                this.hudSprites[2].finishBuild();
                this.hudSprites[3].buildImages(0, 0, -1, -1);
                this.hudSprites[3].finishBuild();
                this.hudSprites[11].buildImages(0, 0, -1, -1);
                this.hudSprites[11].finishBuild();
                this.hudSprites[14].buildImages(0, 0, -1, -1);
                this.hudSprites[14].finishBuild();
                this.hudSprites[5].buildImages(0, 0, -1, -1);
                this.hudSprites[5].finishBuild();
                this.hudSprites[4].buildImages(0, 0, -1, -1);
                this.hudSprites[4].finishBuild();
                if (!this.dialogOpen) 
                {
                    if (this.game.boardType == 0) 
                    {
                        this.hudSprites[1].buildImages(0, 0, -1, -1);
                        this.hudSprites[1].finishBuild();
                    } 
                    else if (this.game.boardType == 3) 
                    {
                        this.hudSprites[0].buildImages(0, 0, -1, -1);
                        this.hudSprites[0].finishBuild();
                    }
                }
                int tick = 0;
                // Both arrows share hudSprites[5]. They play animations 0 and 1, and -1 makes them
                // loop.
                this.leftArrow = new SoundPlayer(this.hudSprites[5], 0, 275);
                this.leftArrow.play(tick, -1);
                this.rightArrow = new SoundPlayer(this.hudSprites[5], 0, 275);
                this.rightArrow.play(1, -1);
                this.cursor2 = new SoundPlayer(this.hudSprites[9], 0, 0);
                this.bulletSprite = new SoundPlayer(this.hudSprites[11], 0, 0);
                this.animTimer = new SoundPlayer(this.hudSprites[14], 0, 0);
                this.animTimer.play(1, 1);
                return;
            }
            case 13: 
            {
                // The theme selects one of the theme sounds starting at entry 3. Dialog mode uses
                // offset 5, which loads entry 8.
                if (!this.dialogOpen) 
                {
                    this.animOffset = this.game.getTheme();
                } 
                else 
                {
                    this.animOffset = 5;
                }
                SoundPlayer.loadSound("/3", 1);
                SoundPlayer.loadSound("/3", 2);
                SoundPlayer.loadSound("/3", 3 + this.animOffset);
                SoundPlayer.loadSound("/3", 9);
                SoundPlayer.loadSound("/3", 10);
                SoundPlayer.loadSound("/3", 11);
                SoundPlayer.loadSound("/3", 12);
                SoundPlayer.loadSound("/3", 13);
                SoundPlayer.loadSound("/3", 14);
                SoundPlayer.loadSound("/3", 15);
                return;
            }
            case 14: {
                // Dialog mode has no Game, so there are no units to prepare.
                if (this.dialogOpen) break;
                int i = orig - 14;
                this.game.units[i].prepare();
                this.game.units[i].setState((byte) 1);
                break;
            }
            default:
                break;
        }
    }

}

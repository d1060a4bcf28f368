/*
 * Holds the game's shared state in static fields and runs resource loading, unloading and menu
 * navigation over it. The constructor sizes the sprite arrays and binds keys. handleState performs
 * one loading step per numeric id: it reads packs, parses placement records into drawCommands,
 * builds item views from them and restores a saved game into board. unloadLevel and unloadLayers
 * release what those steps created, including the matching sound ids. Navigation keeps a stack in
 * menuIds and itemIds indexed by stackDepth; pushState and setState write a target at the current
 * depth, and enterState reads that menu-table row to compute layout, the first selectable option
 * and the soft keys.
 */
import javax.microedition.lcdui.Image;

public final class CardGame extends GameCanvas {

    private static int blinkTimer;
    private static int rightKeyIndex;

    public static int[][] levelData;
    public static byte[][] tileData;
    public static byte[][] spriteData;
    public static byte[] rawData;
    public static int[] cursorPos;
    private static GloftB4E1 midlet;
    private static Sprite[] cursorSprites;
    public static Sprite[] sprites;
    private static Sprite[] hudSprites;
    private static Sprite[] frameWidgets;
    public static Sprite[] bagList;
    public static Sprite[] animSets;
    private static String[] labels;
    public static boolean musicEnabled;
    private static int musicTrack;
    public static boolean active = true;
    private static int pendingAction;
    private static boolean confirmYes;
    private static StringBuffer inputBuffer;
    public static int[] menuSelection;
    /**
     * Type code of the current screen, copied from column 0 of the menu-table row in enterState;
     * pushState and enterState branch on it.
     */
    private static int screenState;
    public static byte state;
    public static GameState board;
    public static Pile player;
    public static boolean needsRedraw;
    private static boolean dirty;
    private static boolean pendingExit;
    public static int counter;
    private static int phase;
    public static boolean gameOver;
    public static boolean hardMode;
    private static boolean bonusPending;
    private static int bonusKind;
    private static int counterA;
    private static int counterB;
    private static boolean canAdvance;
    public static boolean scoreTableShown;
    public static CardGame instance;
    private static byte[] dataCache;
    private static boolean hasData;
    private static boolean landed;
    private static int bonusScore;
    private static SoundPlayer cursorEffect;
    private static SoundPlayer leftArrow;
    private static SoundPlayer rightArrow;
    public static SoundPlayer bonusBoard;
    public static SoundPlayer cardCursor;
    private static SoundPlayer controller;
    private static SoundPlayer audioPlayer;
    private static SoundPlayer focusCursor;
    private static SoundPlayer outroSprite;
    private static SoundPlayer activeCursor;
    public static Image backBuffer;
    private static int[] lastPosition;
    /**
     * itemIds and menuIds are parallel navigation stacks indexed by stackDepth, allocated by
     * initStacks with room for 10 levels.
     */
    private static int[] itemIds;
    private static int[] menuIds;
    private static int stackDepth;
    private static int choiceIndex;
    private static int itemCount;
    private static int drawY;
    private static boolean exitRequested = false;
    private static int menuScroll = 0;
    /**
     * Per-option row sizes read by countFittingOptions; enterState sets it only for screen types
     * 0, 1 and 10.
     */
    private static byte[] gapRuns = null;
    /**
     * Number of options per page, or -1 when the menu is not paged.
     */
    private static int pageSize = 0;
    private static boolean hardMode2;
    public static int[][] counts;
    public static int currentSlot;
    private static int lastKey;
    private static int maxPage;
    private static int pageLabelKey;
    private static int pageIndex;
    private static int lastPage;
    private static int minPage;
    private static int pageCount;
    private static boolean moved;
    private static int fallbackX;
    private static int fallbackY;
    private static int idleTicks;
    private static int cursorIndex;
    private static int phase2;
    private static boolean waitingResult = false;
    private static byte[] cardStates;
    private static int nextState;
    private static boolean allowInput = true;
    /**
     * Three ints per parsed placement record (packed x/y, packed sprite/animation/extra/layer
     * bytes, one extra value), so the 60 slots hold 20 records.
     */
    private static int[] drawCommands;
    /**
     * drawCount counts every parsed record; count counts only those whose animation byte is not
     * 255, and so sizes itemViews.
     */
    private static int drawCount;
    private static int count;
    private static SoundPlayer[] itemViews;
    /**
     * When set, handleState skips board-dependent loading steps and case 1 frees the level instead
     * of building a new game.
     */
    private static boolean loopAgain = false;
    private static long deadline = 0L;
    private static int languageIndex;
    private static String archivePath;
    public static int cursorX;
    /**
     * Registers this as the shared instance, allocates the fixed-size sprite, label and selection
     * arrays, and installs the key-to-action table. Actions 1-5 are the directions and fire, 18
     * and 19 the soft keys.
     */
    public CardGame(Object midlet, Object midlet1)
    {
        super(midlet, midlet1);
        instance = this;
        CardGame.midlet = (GloftB4E1) midlet;
        cursorSprites = new Sprite[2];
        sprites = new Sprite[15];
        hudSprites = new Sprite[9];
        frameWidgets = new Sprite[13];
        animSets = new Sprite[8];
        bagList = new Sprite[4];
        labels = new String[9];
        menuSelection = new int[6];
        phase = 0;
        musicEnabled = false;
        needsRedraw = true;
        dirty = true;
        drawCommands = new int[60];
        Sprite.workBuffer = new short[200];
        GameCanvas.clearKeyBindings();
        GameCanvas.bindKey(true, Config.keyUp, 1);
        GameCanvas.bindKey(true, Config.keyDown, 2);
        GameCanvas.bindKey(true, Config.keyLeft, 3);
        GameCanvas.bindKey(true, Config.keyRight, 4);
        GameCanvas.bindKey(true, Config.keyFire, 5);
        GameCanvas.bindKey(false, Config.keySoftLeft, 18);
        GameCanvas.bindKey(false, Config.keySoftRight, 19);
        // Digit keys 0-9 map to actions 6-15
        for(int i = 0; i < 10; i++)
            GameCanvas.bindKey(false, i + 48, i + 6);

        // 42 and 35 are the MIDP key codes for star and pound; they become actions 16 and 17.
        GameCanvas.bindKey(false, 42, 16);
        GameCanvas.bindKey(false, 35, 17);
        lastPosition = new int[4];
        blinkTimer = -1;
        rightKeyIndex = -1;
        lastKey = -1;
        // counter starts at -1 here; resumeGame and pushState's type-18 branch set it to 50.
        counter = -1;
        landed = false;
    }

    /**
     * Flags the canvas as paused with a full repaint pending. Sound is stopped only when enabled,
     * and any exception from stopping is swallowed so pausing always completes.
     */
    public static void pauseGame()
    {
        GameCanvas.fullRepaint = true;
        GameCanvas.paused = true;
        if(Config.soundEnabled){
        try { SoundPlayer.stopAll(); } catch (Exception ex) { }}
        return;
    }

    /**
     * Only a paused canvas has its flag cleared, gets a full repaint and has pending keys cleared.
     * The redraw flags and counter = 50 are applied either way.
     */
    public static void resumeGame()
    {
        if(GameCanvas.paused)
        {
            GameCanvas.paused = false;
            GameCanvas.fullRepaint = true;
            GameCanvas.clearKeys();
        }
        needsRedraw = true;
        dirty = true;
        counter = 50;
    }
    public final void onDisplay()
    {
        // packSettings runs before the superclass display handling and its result is discarded
        // here.
        packSettings();
        super.onDisplay();
    }
    private static void enterLevel()
    {
        // Example: languageIndex 3 gives mode 3, while 9 or -1 gives mode 0.
        int mode;
        // languageIndex 0-6 passes through as the mode; anything else uses 0.
        switch(languageIndex)
        {
        default:
            mode = 0;
            break;

        case 0: // '\0'
            mode = 0;
            break;

        case 1: // '\001'
            mode = 1;
            break;

        case 2: // '\002'
            mode = 2;
            break;

        case 3: // '\003'
            mode = 3;
            break;

        case 4: // '\004'
            mode = 4;
            break;

        case 5: // '\005'
            mode = 5;
            break;

        case 6: // '\006'
            mode = 6;
            break;
        }
        try
        {
            // Failures while stopping sounds are ignored so level entry continues.
            SoundPlayer.stopAll();
        }
        catch(Exception _ex) { }
        // Pack entry 4 is loaded and entry 1 is handed to ChoiceMenu with the mapped mode. Layers
        // are then released and input is disabled before event 19 is raised.
        GameCanvas.loadPack(archivePath, 4);
        ChoiceMenu.open(GameCanvas.getPackEntry(1), mode);
        GameCanvas.collectGarbage();
        unloadLayers();
        allowInput = false;
        packSettings();
        handleEvent(19);
        needsRedraw = false;
    }
    /**
     * Runs one loading step chosen by stateId. Ids 2 and 4 do nothing. Several steps read what
     * earlier ones built: 5 needs 3, 7 and 9 need 6, 12 needs 11, and most need board from 1. Ids
     * above 14 are clamped to 14, and the excess selects the pile that step resets: stateId 16
     * resets piles[2].
     */
    private static void handleState(int stateId)
    {
        int requested = stateId;
        if (stateId > 14)
        stateId = 14;

        switch(stateId) {
            case 0: // '\0'
                    // Step 0 loads pack entry 2 of the archive.
                    GameCanvas.loadPack(archivePath, 2);
                    return;

                case 1: // '\001'
                    // Step 1 prepares a new game. On a replay it frees the level and layers;
                    // otherwise it builds board and player and restores saved values into them.
                    prepareNewGame();
                    if(loopAgain)
                    {
                        unloadLevel();
                        unloadLayers();
                    } else
                    {
                        unloadLayers();
                        state = -1;
                        int mode = menuSelection[2];
                        int extra = 0;
                        // In mode 1, difficulty choices 0 to 4 set menuSelection[5] to 20 *
                        // (choice + 1); for example, choice 2 gives 60. Other choices leave it
                        // unchanged. In mode 2 the current slot's count 11 takes menuSelection[0].
                        if(mode == 1)
                        {
                            int choice;
                            if((choice = menuSelection[1]) == 0)
                                menuSelection[5] = 20;
                            else
                            if(choice == 1)
                                menuSelection[5] = 40;
                            else
                            if(choice == 2)
                                menuSelection[5] = 60;
                            else
                            if(choice == 3)
                                menuSelection[5] = 80;
                            else
                            if(choice == 4)
                                menuSelection[5] = 100;
                        } else
                        if(mode == 2)
                            counts[currentSlot][11] = menuSelection[0];
                        // board is constructed from menuSelection after the adjustments above. The
                        // restore below writes menuSelection and board fields only after
                        // construction and start().
                        board = new GameState(menuSelection);
                        player = new Pile((byte)8, board, 0);
                        board.start();
                        // A saved game is restored only when hasData is set and hasSavedGame
                        // confirms one exists for this mode. dataCache is filled from packSettings
                        // on first use and reused afterwards.
                        if(hasData && hasSavedGame(mode))
                        {
                            if(dataCache == null)
                                dataCache = packSettings();
                            // Base offset of the save record: mode 0 starts at 6, mode 1 at 55,
                            // and mode 2 at 155 + 48 per slot, so slot 1 starts at 203.
                            int choice = 0;
                            switch(menuSelection[2])
                            {
                            case 0: // '\0'
                                choice = 6;
                                break;

                            case 1: // '\001'
                                choice = 55;
                                break;

                            case 2: // '\002'
                                choice = 155 + currentSlot * 48;
                                break;
                            }
                            // Record layout from the base: +0 variant, +1 menuSelection[1], +2
                            // menuSelection[0], +3..+6 the four options, +7 dealer, +8 and
                            // +12/+16/+20 variant settings, and +24 onward scores at a 4-byte
                            // stride. Mode 2 restores only +0 and +2 before the dealer and scores.
                            menuSelection[3] = dataCache[choice];
                            menuSelection[0] = dataCache[choice + 2];
                            if(menuSelection[2] != 2)
                            {
                                menuSelection[1] = dataCache[choice + 1];
                                board.options[0] = dataCache[choice + 3];
                                board.options[1] = dataCache[choice + 3 + 1];
                                board.options[2] = dataCache[choice + 3 + 2];
                                board.options[3] = dataCache[choice + 3 + 3];
                                switch(menuSelection[3])
                                {
                                case 0: // '\0'
                                    // Flags are stored as a byte equal to 1 for true.
                                    GameState.variant0Flag = dataCache[choice + 8] == 1;
                                    GameState.variant0Target = dataCache[choice + 12];
                                    GameState.variant0Limit = dataCache[choice + 16];
                                    GameState.variant0Bonus = dataCache[choice + 20];
                                    break;

                                case 1: // '\001'
                                    GameState.variant1Flag = dataCache[choice + 8] == 1;
                                    GameState.variant1Target = dataCache[choice + 12];
                                    GameState.variant1Limit = dataCache[choice + 16];
                                    break;

                                case 2: // '\002'
                                    GameState.variant2Limit = dataCache[choice + 8];
                                    break;

                                case 3: // '\003'
                                    GameState.variant3Flag = dataCache[choice + 8] == 1;
                                    break;
                                }
                            }
                            // The dealer byte is restored for every variant except 1.
                            if(menuSelection[3] != 1)
                                board.dealer = dataCache[choice + 7];
                            switch(menuSelection[3])
                            {
                            case 0: // '\0'
                                board.variant0Scores[0] = dataCache[choice + 24];
                                board.variant0Scores[1] = dataCache[choice + 28];
                                board.variant0Scores[2] = dataCache[choice + 32];
                                board.variant0Scores[3] = dataCache[choice + 36];
                                board.variant0Scores[4] = dataCache[choice + 40];
                                board.variant0Scores[5] = dataCache[choice + 44];
                                break;

                            case 1: // '\001'
                                // Variants 1 and 2 read their scores through readInt at each
                                // 4-byte slot, while variants 0 and 3 take only the single byte at
                                // the slot's start.
                                board.variant1Scores[0] = readInt(choice + 24);
                                board.variant1Scores[1] = readInt(choice + 28);
                                board.variant1Scores[2] = readInt(choice + 32);
                                board.variant1Scores[3] = readInt(choice + 36);
                                break;

                            case 2: // '\002'
                                board.variant2Scores[0] = readInt(choice + 24);
                                board.variant2Scores[1] = readInt(choice + 28);
                                board.variant2Scores[2] = readInt(choice + 32);
                                board.variant2Scores[3] = readInt(choice + 36);
                                break;

                            case 3: // '\003'
                                board.variant3Scores[0] = dataCache[choice + 24];
                                board.variant3Scores[1] = dataCache[choice + 28];
                                board.variant3Scores[2] = dataCache[choice + 32];
                                board.variant3Scores[3] = dataCache[choice + 36];
                                break;
                            }
                        }
                        // The player pile is attached in both the fresh and the restored path.
                        board.attach(player);
                    }
                    return;

                case 3: // '\003'
                    // Step 3 rebuilds bagList[1] from entry 1 of pack "/2". The old sprite is
                    // dropped before the new one is loaded.
                    bagList[1] = null;
                    GameCanvas.openPack("/2");
                    bagList[1] = new Sprite();
                    bagList[1].load(GameCanvas.readPackEntry(1), 0);
                    GameCanvas.closePack();
                    return;

                case 4: // '\004'
                    return;

                case 5: // '\005'
                    // Step 5 calls into bagList[1], so step 3 must have loaded it first.
                    GameCanvas.openPack("/2");
                    byte extraData[] = (byte[])GameCanvas.readPackObject(3);
                    bagList[1].loadExtraData(extraData);
                    bagList[1].prepare(0);
                    GameCanvas.closePack();
                    return;

                case 6: // '\006'
                    if(loopAgain)
                        return;
                    byte first;
                    // The placement records come from the pack-"/9" entry picked by the board
                    // theme, so board must exist.
                    byte kind = first = board.getTheme();
                    int pos = 0;
                    drawCount = 0;
                    count = 0;
                    // The counters are reset so each run of this step starts a fresh command list.
                    deadline = 0L;
                    GameCanvas.openPack("/9");
                    byte records[] = GameCanvas.readPackEntry(kind);
                    GameCanvas.closePack();
                    // Scratch for one record; records longer than 20 shorts do not fit.
                    short ai[] = new short[20];
                    // Each record is a length byte followed by that many little-endian shorts
                    while(pos < records.length)
                    {
                        int len;
                        // A zero-length byte is skipped as an empty record.
                        if((len = records[pos++] & 0xff) == 0)
                            continue;
                        for(int k = 0; k < len; k++)
                            ai[k] = (short)((records[pos++] & 0xff) | ((records[pos++] & 0xff) << 8));

                        // Record shorts 1 and 2 are packed as x | y << 16; for example, x = 40, y
                        // = 100 gives 40 + 6553600 = 6553640.
                        drawCommands[drawCount * 3] = (ai[1] & 0xffff) | ((ai[2] & 0xffff) << 16);
                        drawCommands[drawCount * 3 + 1] = ai[3] & 0xff;
                        // An animation of -1 is stored as 255, which marks the record as having no
                        // view; such records are skipped when counting here and when building
                        // views in step 9.
                        if(ai[4] == -1)
                            ai[4] = 255;
                        drawCommands[drawCount * 3 + 1] |= (ai[4] & 0xff) << 8;
                        drawCommands[drawCount * 3 + 1] |= (ai[5] & 0xff) << 16;
                        // The second int holds sprite index (bits 0-7), animation (8-15), short 5
                        // (16-23) and layer from short 8 (24-31). Short 7 goes to the third int.
                        drawCommands[drawCount * 3 + 1] |= (ai[8] & 0xff) << 24;
                        drawCommands[drawCount * 3 + 2] = ai[7] & 0xff;
                        if(((drawCommands[drawCount * 3 + 1] >> 8) & 0xff) != 255)
                            count++;
                        drawCount++;
                    }
                    // One view slot per record with an animation; step 9 fills them.
                    itemViews = new SoundPlayer[count];
                    return;

                case 7: // '\007'
                    // Step 7 creates each HUD sprite referenced by a record, using the record's
                    // low byte as an index 0-8, then loads only those from pack "/8", so
                    // unreferenced sprites stay null.
                    for(int idx = 0; idx < drawCount; idx++)
                    {
                        int sprite = drawCommands[idx * 3 + 1] & 0xff;
                        if(hudSprites[sprite] == null)
                            hudSprites[sprite] = new Sprite();
                    }

                    GameCanvas.openPack("/8");
                    for(int idx = 0; idx < 9; idx++)
                        if(hudSprites[idx] != null)
                            hudSprites[idx].load(GameCanvas.readPackEntry(idx), 0);

                    GameCanvas.closePack();
                    return;

                case 8: // '\b'
                    // Step 8 gives only HUD sprite 8 a theme palette, and only when a board
                    // exists. It then flags resources as ready.
                    for(int idx = 0; idx < 9; idx++)
                        if(hudSprites[idx] != null)
                            if(idx == 8 && board != null)
                                hudSprites[idx].usePalette(board.getTheme());

                    GameCanvas.resourcesReady = true;
                    return;

                case 9: // '\t'
                    // Step 9 walks the records in the same order and with the same animation test
                    // as step 6, so out never exceeds the count used to size itemViews.
                    int out = 0;
                    for(int src = 0; src < drawCount; src++)
                    {
                        if(((drawCommands[src * 3 + 1] >> 8) & 0xff) == 255)
                            continue;
                        itemViews[out] = new SoundPlayer();
                        itemViews[out].setSprite(hudSprites[drawCommands[src * 3 + 1] & 0xff]);
                        // The unsigned shift keeps layers 128-255 positive.
                        itemViews[out].setLayer(drawCommands[src * 3 + 1] >>> 24);
                        itemViews[out].setAnimation((drawCommands[src * 3 + 1] >> 8) & 0xff, -1);
                        // x comes from the low 16 bits and y from the high 16 bits of the first
                        // int.
                        itemViews[out].setPosition(drawCommands[src * 3] & 0xffff, (drawCommands[src * 3] >> 16) & 0xffff);
                        out++;
                    }

                    return;

                case 10: // '\n'
                    if(loopAgain)
                        return;
                    // Step 10 loads each character animation set from pack "/7" once. Ids of -1
                    // and ids whose slot is already filled (including repeats in the list) are
                    // skipped; ids must be below 8.
                    byte[] bytes = board.getCharacterIds();
                    GameCanvas.openPack("/7");
                    for(int idx = 0; idx < bytes.length; idx++)
                    {
                        byte code;
                        if((code = bytes[idx]) == -1 || animSets[code + 0] != null)
                            continue;
                        animSets[code + 0] = new Sprite();
                        animSets[code + 0].load(GameCanvas.readPackEntry(code + 0), 0);
                    }

                    GameCanvas.closePack();
                    return;

                case 11: // '\013'
                    GameCanvas.openPack("/6");
                    // Step 11 loads sprite entries from pack "/6". Entries 6-8 are raw palette
                    // data applied to sprites[2] as palettes 0-2.
                    sprites[2] = new Sprite();
                    sprites[2].load(GameCanvas.readPackEntry(2), 0);
                    sprites[3] = new Sprite();
                    sprites[3].load(GameCanvas.readPackEntry(3), 0);
                    sprites[10] = new Sprite();
                    sprites[10].load(GameCanvas.readPackEntry(10), 0);
                    sprites[11] = new Sprite();
                    sprites[11].load(GameCanvas.readPackEntry(11), 0);
                    sprites[12] = new Sprite();
                    sprites[12].load(GameCanvas.readPackEntry(12), 0);
                    sprites[13] = new Sprite();
                    sprites[13].load(GameCanvas.readPackEntry(13), 0);
                    sprites[14] = new Sprite();
                    sprites[14].load(GameCanvas.readPackEntry(14), 0);
                    sprites[4] = new Sprite();
                    sprites[4].load(GameCanvas.readPackEntry(4), 0);
                    sprites[5] = new Sprite();
                    sprites[5].load(GameCanvas.readPackEntry(5), 0);
                    sprites[9] = new Sprite();
                    sprites[9].load(GameCanvas.readPackEntry(9), 0);
                    byte[] data1 = GameCanvas.readPackEntry(6);
                    byte data2[] = GameCanvas.readPackEntry(7);
                    byte data3[] = GameCanvas.readPackEntry(8);
                    sprites[2].setPalette(0, data1);
                    sprites[2].setPalette(1, data2);
                    sprites[2].setPalette(2, data3);
                    // Outside a replay, variant 0 also loads sprites[1] and variant 3 loads
                    // sprites[0].
                    if(!loopAgain)
                    {
                        if(board.variant == 0)
                        {
                            sprites[1] = new Sprite();
                            sprites[1].load(GameCanvas.readPackEntry(1), 0);
                        }
                        if(board.variant == 3)
                        {
                            sprites[0] = new Sprite();
                            sprites[0].load(GameCanvas.readPackEntry(0), 0);
                        }
                    }
                    GameCanvas.closePack();
                    return;

                // Step 12 builds the arrow, cursor and controller players from sprites loaded in
                // step 11; both arrows sit at (0, 139) with animations 0 and 1.
                case 12: // '\f'
                    int unusedIdx = 0;
                    (leftArrow = new SoundPlayer(sprites[5], 0, 139)).setAnimation(0, -1);
                    (rightArrow = new SoundPlayer(sprites[5], 0, 139)).setAnimation(1, -1);
                    cardCursor = new SoundPlayer(sprites[9], 0, 0);
                    controller = new SoundPlayer(sprites[11], 0, 0);
                    (audioPlayer = new SoundPlayer(sprites[14], 0, 0)).setAnimation(1, 1);
                    return;

                case 13: // '\r'
                    // Step 13 picks the track from the board theme, or track 5 on a replay.
                    if(!loopAgain)
                        musicTrack = board.getTheme();
                    else
                        musicTrack = 5;
                    SoundPlayer.loadSound("/3", 1);
                    SoundPlayer.loadSound("/3", 2);
                    // The variant sound id depends on musicTrack: theme 2 loads sound 5, a
                    // replay always loads 8. unloadLevel frees 3 + musicTrack, so musicTrack
                    // must not change between load and unload.
                    SoundPlayer.loadSound("/3", 3 + musicTrack);
                    SoundPlayer.loadSound("/3", 14);
                    GameCanvas.closePack();
                    return;

                case 14: // '\016'
                    if(loopAgain)
                        return;
                    // Step 14 resets the selected pile and sets its mode to 1; requested 14
                    // targets piles[0].
                    GameState gameState = board;
                    Pile[] piles = gameState.piles;
                    int idx = requested - 14;
                    piles[idx].reset();
                    piles[idx].setMode((byte)1);
                    return;
                default:
                	return;
            }

    }
    /**
     * Releases what the level-loading steps created: item views, HUD sprites, level sprites and
     * players. Board piles, the player and animation sets are cleared only when a board exists.
     * The sounds loaded in step 13 are then unloaded and garbage is collected. bagList and
     * frameWidgets are left to unloadLayers.
     */
    private static void unloadLevel()
    {
        Sprite.clearCache();
        itemViews = null;
        for(int idx = 0; idx < 9; idx++)
            hudSprites[idx] = null;

        backBuffer = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[9] = null;
        sprites[10] = null;
        sprites[12] = null;
        sprites[13] = null;
        sprites[11] = null;
        sprites[14] = null;
        sprites[5] = null;
        sprites[4] = null;
        sprites[1] = null;
        sprites[0] = null;
        leftArrow = null;
        rightArrow = null;
        cardCursor = null;
        controller = null;
        audioPlayer = null;
        focusCursor = null;
        outroSprite = null;
        activeCursor = null;
        if(board != null)
        {
            board.tableData = null;
            for(int idx = 0; idx < board.piles.length; idx++)
                board.piles[idx] = null;

            player = null;
            for(int idx = 0; idx < 8; idx++)
                animSets[idx] = null;

            board = null;
        }
        SoundPlayer.stopAll();
        SoundPlayer.unloadSound(1);
        SoundPlayer.unloadSound(2);
        // Must match the id loaded in handleState case 13, which is why musicTrack is kept.
        SoundPlayer.unloadSound(3 + musicTrack);
        SoundPlayer.unloadSound(14);
        GameCanvas.collectGarbage();
    }

    /**
     * Does nothing for a null sprite. Index -1 recurses over every palette (paletteCount 3 gives
     * calls for 0, 1 and 2); any other index frees every module of that palette.
     */
    private static void freeResource(Sprite sprite, int index)
    {
        if(sprite == null)
            return;
        if(index == -1)
        {
            for(int n = 0; n < sprite.paletteCount; n++)
                freeResource(sprite, n);

        } else
        {
            for(int n = 0; n < sprite.getModuleCount(); n++)
                sprite.freeModule(index, n);

        }
    }

    /**
     * Releases the frame widgets: 0 (palettes 0 and 1), 4, 5, 8 and 9 are freed and dropped, 6 and
     * 7 are only dropped, and 12 is freed but kept. Sound 0 is then unloaded.
     */
    private static void unloadLayers()
    {
        frameWidgets[6] = null;
        frameWidgets[7] = null;
        Sprite.clearCache();
        if(frameWidgets[0] != null)
        {
            freeResource(frameWidgets[0], 0);
            freeResource(frameWidgets[0], 1);
            frameWidgets[0] = null;
        }
        if(frameWidgets[4] != null)
        {
            freeResource(frameWidgets[4], 0);
            frameWidgets[4] = null;
        }
        if(frameWidgets[5] != null)
        {
            freeResource(frameWidgets[5], 0);
            frameWidgets[5] = null;
        }
        if(frameWidgets[8] != null)
        {
            freeResource(frameWidgets[8], 0);
            frameWidgets[8] = null;
        }
        if(frameWidgets[9] != null)
        {
            freeResource(frameWidgets[9], 0);
            frameWidgets[9] = null;
        }
        if(frameWidgets[12] != null)
            freeResource(frameWidgets[12], 0);
        GameCanvas.collectGarbage();
        SoundPlayer.stopAll();
        SoundPlayer.unloadSound(0);
    }
    /**
     * Runs once, because a non-null menuIds means the stacks already exist. It enters menu 0 at
     * depth 0, so bagList[1] must already be loaded for enterState's line metrics.
     */
    private static void initStacks()
    {
        if(menuIds != null)
            return;
        itemIds = new int[10];
        menuIds = new int[10];
        stackDepth = 0;
        cardStates = new byte[4];
        enterState(0);
    }
    // Counts the options from start whose summed row sizes stay below limit
    private static int countFittingOptions(int start, int limit)
    {
        int total = 0;
        // Example: gapRuns {1,1,1,0,1}, start 2, limit 2 adds rows 2 (n=1), 3 (still 1) and 4
        // (n=2) and returns 3, since zero-size rows cost nothing. The end of the array also stops
        // the count.
        for(int n = 0; n < limit && start + total < gapRuns.length; n += gapRuns[start + total++]);
        return total;
    }
    private static void resetStack(int target)
    {
        // Collapses the stack so setState replaces the root entry.
        stackDepth = 0;
        setState(target);
    }
    private static void pushState(int target)
    {
        // Leaving a type-2 screen reloads archive pack entry 1 before the push.
        if(menuTable[menuIds[stackDepth]][0] == 2)
            GameCanvas.loadPack(archivePath, 1);
        stackDepth++;
        setState(target);
        // setState has already set itemCount from the new row; menus with options return here,
        // reloading pack entry 1 only after game over on screen types 19 or 1.
        if(itemCount != 0)
        {
            if(gameOver && (screenState == 19 || screenState == 1))
                GameCanvas.loadPack(archivePath, 1);
            return;
        }
        pendingAction = 0;
        switch(screenState)
        {
        default:
            break;

        case -1: 
        case 0: // '\0'
        case 17: // '\021'
        case 20: // '\024'
        case 28: // '\034'
            dirty = true;
            confirmYes = false;
            pendingExit = true;
            break;

        case 2: // '\002'
            // Type 2 scans pageRanges from the end for the row keyed by column 2 of the current
            // menu. It keeps the last match, or range 0 with size 0 when none matches.
            int rangeStart = 0, rangeSize = 0;
            for(int i = pageRanges.length - 1; i > -1; i--)
            {
                if(menuTable[menuIds[stackDepth]][2] != pageRanges[i][0])
                    continue;
                rangeStart = pageRanges[i][1];
                rangeSize = pageRanges[i][2];
                break;
            }
            GameCanvas.loadPack(archivePath, 1);
            maxPage = 0;
            pageLabelKey = menuTable[menuIds[stackDepth]][2];
            minPage = rangeStart;
            pageCount = rangeSize;
            pageIndex = rangeStart;
            lastPage = -1;
            pendingAction = 0;
            assignSoftKeys(menuTable[menuIds[stackDepth]][4], menuTable[menuIds[stackDepth]][5]);
            needsRedraw = true;
            return;

        case 31: // '\037'
            dirty = true;
            confirmYes = true;
            pendingExit = true;
            break;

        case 18: // '\022'
            assignSoftKeys(fallbackX, fallbackY);
            gameOver = false;
            needsRedraw = true;
            counter = 50;
            break;

        case 3: // '\003'
            nextState = 74;
            canAdvance = false;
            counterA = counterB = 0;
            assignSoftKeys(menuTable[menuIds[stackDepth]][4], menuTable[menuIds[stackDepth]][5]);
            needsRedraw = true;
            SoundPlayer.stopAll();
            return;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            // Screen types 12-14 map to slots 0-2; for example, 13 selects slot 1. An empty slot
            // name opens text entry (state 50) with a fresh buffer.
            currentSlot = screenState - 12;
            if(getSlotText(screenState - 12).length() == 0)
            {
                inputBuffer = new StringBuffer();
                setState(50);
                return;
            }
            waitingResult = false;
            if(hasSavedGame(2))
            {
                setQueuedActions(151, 102, 103);
                // A slot with a saved game queues three actions and pushes state 123, which
                // deepens the stack again.
                pushState(123);
                return;
            } else
            {
                setState(29);
                return;
            }

        case 22: // '\026'
            setState(29);
            return;

        case 21: // '\025'
            // The pushed level is dropped first, so setState(57) replaces the parent entry; with
            // empty input nothing is re-entered.
            stackDepth--;
            if(inputBuffer.length() > 0)
            {
                setSlotText(currentSlot, inputBuffer.toString());
                setState(57);
            }
            return;

        case 24: // '\030'
            // Type 24 forces a single option at index 0.
            choiceIndex = 0;
            itemCount = 1;
            break;
        }
    }
    /**
     * Finds the first option, via columns 6+ of the current row, whose target row has column 1 not
     * -1 and column 3 not 2, 3, 4, 5 or 9. If none qualifies, choiceIndex ends equal to itemCount.
     */
    private static void skipLockedOptions()
    {
        choiceIndex = 0;
        pendingAction = 0;
        do
        {
            if(itemCount <= choiceIndex)
                break;
            if(menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][1] != -1 && menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] != 2 && menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] != 3 && menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] != 4 && menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] != 9 && menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] != 5)
                break;
            choiceIndex++;
        } while(true);
    }
    
    
    /**
     * Lays out the screen for target. setState stores target in menuIds[stackDepth] beforehand, so
     * screenState (read from target) and itemCount (read from the stack top) come from the same
     * row.
     */
    private static void enterState(int target)
    {
        GameCanvas.clearKeys();
        int f = bagList[1].getLineHeight();
        int d = bagList[1].getLineSpacing();
        // screenState still holds the screen being left here, so sound 0 plays when leaving a
        // type-4 screen on layout 9.
        if(GameCanvas.layoutType == 9 && screenState == 4)
            SoundPlayer.playSound(0, 0);
        screenState = menuTable[target][0];
        moved = false;
        // Columns 0-5 of a row are header fields, so a row of length 10 has 4 options.
        itemCount = menuTable[menuIds[stackDepth]].length - 6;
        menuScroll = 0;
        // Type 0 uses a fixed eight-row table whose row 3 counts only when ChoiceMenu is
        // available. Types 10 and 1 page six single-height rows at a time.
        if(screenState == 0)
        {
            pageSize = -1;
            gapRuns = new byte[] {
                1, 1, 1, (byte)(!ChoiceMenu.isAvailable() ? 0 : 1), 0, 1, 1, 1
            };
        } else
        if(screenState == 10 || screenState == 1)
        {
            pageSize = 6;
            gapRuns = new byte[itemCount];
            for(int i = 0; i < itemCount; i++)
                gapRuns[i] = 1;

        } else
        {
            pageSize = -1;
        }
        // Paging is dropped when everything fits; for example, 5 items with pageSize 6 give -1.
        if(pageSize != -1 && itemCount <= pageSize)
            pageSize = -1;
        skipLockedOptions();
        // Example on layout 9 for types 0, 1 or 10 with f=12, d=2 and 4 unpaged items: span = 14*4
        // + 6 = 62 and drawY = (95-62-10)/2 + 65 = 76. Layout 14 centres types 18, 1, 19 and 10 in
        // 160 rows, giving 49 for the same span; everything else starts at 62.
        if((screenState != 10 && screenState != 1 && screenState != 0) || GameCanvas.layoutType != 9)
        {
            if((screenState == 18 || screenState == 1 || screenState == 19 || screenState == 10) && GameCanvas.layoutType == 14)
            {
                int span;
                if(pageSize != -1 && pageSize <= itemCount)
                    span = (f + d) * pageSize + (f >> 1);
                else
                    span = (f + d) * itemCount + (f >> 1);
                drawY = (160 - span) / 2;
            } else
            {
                drawY = 62;
            }
        } else
        {
            int span;
            if(pageSize != -1 && pageSize <= itemCount)
                span = (f + d) * pageSize + (f >> 1);
            else
                span = (f + d) * itemCount + (f >> 1);
            drawY = (95 - span - 10) / 2 + 65;
        }
        // When the first selectable option is text entry (type 8), the left soft key is 7 only
        // once inputBuffer holds text, so inputBuffer must be non-null here.
        if(itemCount > 0 && choiceIndex < itemCount && menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 8)
        {
            if(inputBuffer.length() > 0)
                assignSoftKeys(7, menuTable[menuIds[stackDepth]][5]);
            else
                assignSoftKeys(-1, menuTable[menuIds[stackDepth]][5]);
        } else
        {
            assignSoftKeys(menuTable[menuIds[stackDepth]][4], menuTable[menuIds[stackDepth]][5]);
        }
        // Type 25 resets the choice to 0 after skipLockedOptions has run.
        if(screenState == 4)
            initMenu();
        else
        if(screenState == 25)
            choiceIndex = 0;
    }
    /**
     * Sets hardMode2 and marks the current slot's counts 3-6 as -1, then calls packSettings.
     */
    private static void finishStage()
    {
        hardMode2 = true;
        for(int idx = 0; idx < 4; idx++)
            counts[currentSlot][idx + 3] = -1;

        packSettings();
    }
    private static void setState(int target)
    {
        int newTarget;
        // Target 57 restarts its idle and cursor counters, flags a pending result and restarts the
        // bonus board.
        if(target == 57)
        {
            idleTicks = 0;
            cursorIndex = 0;
            phase2 = 0;
            waitingResult = true;
            bonusBoard.restart();
        } else
        if(target == 29)
        {
            // Target 29 shows at most one popup: the pending result first, otherwise the phase-6
            // checks.
            if(waitingResult)
            {
                showPopup(3, 180, false, 3000);
                waitingResult = false;
            } else
            if(phase == 6)
            {
                // The four counts are ANDed; for example, 127, 255, 127, 127 give 127, which
                // triggers popup 184 and finishStage. Its -1 marks make the mask -1 afterwards, so
                // this does not fire again.
                int mask = -1;
                for(int idx = 0; idx < 4; idx++)
                    mask &= counts[currentSlot][idx + 3];

                if(mask == 127)
                {
                    showPopup(3, 184, false, 3000);
                    exitRequested = true;
                    finishStage();
                } else
                if(bonusPending)
                {
                    if(bonusKind == 1)
                        showPopup(3, 181, false, 3000);
                    else
                    if(bonusKind == 5)
                        showPopup(3, 182, false, 3000);
                    else
                        showPopup(3, 183, false, 3000);
                    bonusPending = false;
                }
            }
        }
        // menuIds[stackDepth] still names the screen being left, so its palettes are released
        // before the new target overwrites it.
        switch(menuIds[stackDepth])
        {
        default:
            break;

        case 57: // '9'
            Sprite.releasePalette(frameWidgets[8], 0);
            Sprite.releasePalette(frameWidgets[8], 1);
            Sprite.releasePalette(frameWidgets[9], 0);
            break;

        case 2: // '\002'
        case 29: // '\035'
            Sprite.releasePalette(frameWidgets[11], 0);
            Sprite.releasePalette(frameWidgets[7], 0);
            Sprite.releasePalette(frameWidgets[6], 0);
            if(frameWidgets[0] != null)
            {
                // Frame 0 is repainted with palette 1, centred at the top and bottom edges, before
                // that palette is released.
                frameWidgets[0].usePalette(1);
                frameWidgets[0].paintFrame(GameCanvas.graphics, 0, GameCanvas.getScreenWidth() >> 1, 0, 0);
                frameWidgets[0].paintFrame(GameCanvas.graphics, 1, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight(), 0);
                Sprite.releasePalette(frameWidgets[0], 1);
                GameCanvas.collectGarbage();
            }
            break;

        case 122: // 'z'
            Sprite.releasePalette(frameWidgets[12], 0);
            cursorEffect = null;
            break;
        }
        // Prepares the entered screen: 29 paints frame 2 of widget 7 at screen centre, and 122
        // starts the cursor effect 22 pixels above centre; leaving 122 clears it.
        switch(newTarget = target)
        {
        default:
            break;

        case 29: // '\035'
            frameWidgets[7].paintFrame(GameCanvas.graphics, 2, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
            Sprite.releasePalette(frameWidgets[7], 0);
            break;

        case 122: // 'z'
            (cursorEffect = new SoundPlayer(frameWidgets[12], GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) - 22)).setAnimation(0, -1);
            break;
        }
        // The target must be recorded before enterState, which reads itemCount and options from
        // this stack entry.
        menuIds[stackDepth] = target;
        itemIds[stackDepth] = 0;
        enterState(target);
    }

}

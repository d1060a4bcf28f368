import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * Digits typed so far. appendDigit keeps this below ten times typedLimit.
     */
    private static int typedValue;
    private static int typedLimit;
    /**
     * Index into labels for the left soft label. A negative value hides it, and 4 draws a sprite
     * frame instead of text.
     */
    private static int lastPhase;
    /**
     * Index into labels for the right soft label, with the same rules as lastPhase.
     */
    private static int bottomLabelIndex;
    // Characters cycled through by each keypad digit
    private static char[][] keypadLetters = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
    public static int[][] cellFlags;
    public static byte[][] slotData;
    public static byte[][] pieceData;
    public static byte[] cellLevels;
    private static int[][] directionTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2},
            {5, 2, 0, 5, 5}};
    private static int[][] glyphMap = {{32, 0, 1}, {33, 2, 2}, {34, 3, 3}, {35, 4, 7}, {36, 8, 18}, {37, 19, 28},
            {38, 29, 40}, {39, 41, 42}, {40, 43, 44}, {41, 45, 46}, {42, 47, 49}, {43, 50, 51}, {44, 52, 57},
            {45, 58, 59}, {46, 60, 60}, {47, 61, 62}, {48, 63, 63}, {49, 64, 65}, {50, 66, 66}, {51, 67, 72},
            {52, 73, 73}, {53, 75, 75}, {54, 76, 77}, {55, 78, 80}, {56, 81, 83}, {57, 84, 87}, {58, 88, 92},
            {59, 93, 94}, {60, 95, 97}, {61, 98, 98}};
    private static int[][] entryPoints = {{240, 65}, {240, 130}};
    private static int[][] exitPoints = {{0, 33}, {0, 160}};
    private static int[][] SLOT_COORDS = {{120, 146}, {15, 161}, {75, 177}, {30, 205}};
    private static int[][] CARD_COORDS = {{15, 35}, {75, 51}, {30, 78}, {110, 21}};
    private static int[][] directionTable2 = {{2, -2, 5, 4, 4, 7, 1}, {3, -2, 2, 5, 5, 0, 2}, {4, -2, 4, 6, 6, 1, 3},
            {5, -2, 6, 7, 7, 2, 4}, {6, -2, 3, 0, 0, 3, 5}, {7, -2, 1, 1, 1, 4, 6}, {8, -2, 0, 2, 2, 5, 7},
            {9, -1, -1, 3, 3, 6, 0}};
    private static int[][] CARD_SLOTS = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0}, {7, 14}};
    private static int[] HINT_TEXT_IDS = {17, 18, 19};
    public static int[] scoreBoard;
    private String pendingText;
    private static int cornerRadius = 20;
    private static int[][] bubbleOffsets = {{0, 0}, {200, 75}, {120, 50}, {40, 75}};
    private static int[][] cachedPositions = null;
    private int panelHeight = 96;
    private int panelPadding = 3;
    /**
     * Read in x, y pairs by drawBottomPanel: entry 2n is the x and entry 2n+1 the y of the n-th
     * played card. So 76 ints give room for 38 cards.
     */
    private static int[] flags = new int[76];
    private int[] slotValues = new int[12];
    private short[] stringOffsets;
    private String currentText;
    private boolean textReady = false;
    private static GloftB4E1 midlet;
    private static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    private static Sprite[] buttonSprites;
    private static Sprite[] boardSprites;
    private static Sprite[] dialogSprites;
    static Sprite[] touchSprites;
    private String[] labels;
    private boolean labelsLoaded;
    public boolean confirmed2;
    private int hintCounter;
    private int hintSpeed = 6;
    public boolean active = true;
    private Image backgroundImage;
    private Image buttonImage;
    private Image cursorImage;
    private int frameCounter;
    private boolean soundOn;
    private StringBuffer inputBuffer;
    public int[] cardState;
    private int stepCounter;
    private int screenState;
    public byte phase;
    private byte levelByte;
    public byte subPhase;
    private byte savedPhase;
    public Game game;
    public Unit player;
    private boolean autoRepeat;
    private String lastText;
    public boolean dirty;
    private boolean needsRedraw;
    private int timer;
    private int hintTimer;
    private boolean blinkFlag;
    public boolean gameOver;
    private boolean animating;
    static boolean debugMode;
    private static int scrollOffset;
    private static boolean scrollingUp;
    private static boolean scrollingDown;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollStep;
    private boolean fireFlag;
    private boolean dragging;
    private boolean climbFlag;
    private int touchX;
    private int touchY;
    private int touchStartX;
    private int focusIndex;
    private int listDelay;
    private boolean animating2;
    private int optionCount;
    public boolean confirmed;
    public static GameScreen instance;
    private byte[] saveBytes;
    private boolean saveLoaded;
    private int saveSlot;
    private int saveSize;
    private boolean saveDirty;
    private static int loadStep;
    private static int loadTotal;
    private static String loadMessage;
    private SoundPlayer soundClick;
    private SoundPlayer soundJoin;
    private SoundPlayer soundLife;
    private SoundPlayer soundRope;
    private SoundPlayer soundTeleport;
    private SoundPlayer soundCharge;
    SoundPlayer soundCollect;
    SoundPlayer soundHit;
    private SoundPlayer soundExit;
    private SoundPlayer soundGrass;
    private SoundPlayer soundTransition;
    private SoundPlayer soundGameEnd;
    private SoundPlayer soundMenu;
    private SoundPlayer soundWin;
    private SoundPlayer soundLose;
    private SoundPlayer soundBonus;
    private SoundPlayer soundMusic;
    private int hpLossTimer;
    private int[] rowAssign;
    private int[] rowLevels;
    private int[] rowTargets;
    private int dropRow;
    private int dropCol;
    private int fadeTimer;
    private int ringFrame;
    private boolean falling = false;
    private int visibleTimer;
    private int visibleIndex;
    private int ammo;
    private int coins;
    private int savedCursorY;
    private boolean soundInit;
    private boolean done;
    private static short[][] menuTable = {{0, -1, -1, 0, 0, -1, 83, 2, 1, 5, 4, 6, 7},
            {8, 3, 3, 0, 0, 5, 46, 46, 46, 67, 68, 69, 70}, {9, 4, 4, 0, 0, 5, 8, 9, 10, 11, 12, 13, 14},
            {10, 8, 8, 0, 0, 5, 46, 46, 84, 85, 86, 87, 122}, {1, 5, 5, 0, 0, 5, 46, 46, 46, 15, 16, 17, 18, 46, 19, 3},
            {5, 6, -1, 0, 0, 5}, {3, 9, -1, 0, -1, 5}, {-1, 10, -1, 0, 0, 5}, {9, 11, -1, 9, 0, 5},
            {9, -1, -1, 2, 0, 5}, {12, -2, 4, 0, 0, 5}, {13, -2, 4, 0, 0, 5}, {14, -2, 4, 0, 0, 5},
            {9, -1, -1, 2, 0, 5}, {9, 13, 13, 10, 0, 5, 33, 34, 35}, {1, 25, -1, 1, 0, 5}, {1, 26, -1, 1, 0, 5},
            {1, 27, -1, 1, 0, 5}, {1, 28, -1, 1, 0, 5}, {1, 29, -1, 1, 0, 5}, {-1, -1, -1, 0, -1, 5},
            {-1, -1, -1, 0, 3, 5, 22, 23, 24, 26}, {15, -2, -1, 2, 0, 5}, {10, -1, -1, 0, 0, 5}, {15, -2, -1, 5, 0, 5},
            {10, -1, -1, 0, 0, 5}, {15, 65, -1, 6, 0, 5}, {23, -2, -1, 2, 0, 5}, {9, -1, -1, 2, 0, 5},
            {4, -2, 4, 0, 0, 5}, {9, -1, -1, 2, 0, 5}, {9, -1, -1, 2, 0, 5}, {16, 23, -1, 0, 0, 5},
            {17, 66, -1, 2, 0, 5}, {17, -1, -1, 0, 0, 5}, {17, -2, -1, 7, 0, 5}, {18, 159, -1, 2, 0, 5},
            {18, -1, -1, 0, 0, 5}, {18, 160, -1, 0, 0, 5}, {1, 163, 5, 0, 0, 5, 46, 46, 46, 15, 16, 17, 18, 46, 19},
            {19, 164, -1, 0, 0, 5, 46, 46, 84, 85, 86, 87, 122}, {20, 165, -1, 0, 0, 5}, {-1, 166, -1, 0, 0, 5},
            {18, 159, -1, 0, 0, 5, 36, 37, 38, 39, 40, 41, 42}, {21, 92, -1, 9, 0, 5}, {21, -2, -1, 8, 0, 5},
            {21, -1, -1, 2, 0, 5}, {21, -1, -1, 2, 0, 5}, {21, -1, -1, 2, 0, 5}, {21, 12, -1, 0, 0, 5},
            {21, -1, 12, 0, 0, 5, 44, 46, 45, 46, 47, 48}, {9, -1, 4, 0, 0, 5, 27, 28, 29, 30, 31, 32},
            {25, -1, 4, 2, 0, 5}, {26, -2, 132, 0, 3, -1, 54}, {5, 133, -1, 5, 0, -1}, {28, 165, -1, 0, 0, 5},
            {29, -1, -1, 0, 3, 5, 22, 23, 24, 26}, {22, -1, 15, 0, 0, 5, 46, 46, 62, 63, 64}, {22, -1, -1, 2, 0, 5},
            {22, -1, -1, 3, 0, 5}, {22, -1, -1, 3, 0, 5}, {22, -1, -1, 3, 0, 5}, {22, 17, -1, 4, 0, 5},
            {22, 18, -1, 4, 0, 5}, {22, 19, -1, 4, 0, 5}, {22, 20, -1, 4, 0, 5}, {22, -1, -1, 0, 0, 5},
            {8, 100, 100, 0, 0, 5, 46, 46, 46, 71, 72, 73, 74}, {8, 101, 101, 0, 0, 5, 46, 46, 46, 75, 77, 78, 74},
            {8, 102, 102, 0, 0, 5, 46, 46, 46, 79, 80}, {8, 103, 103, 0, 0, 5, 46, 46, 46, 81, 82},
            {8, 112, -1, 1, 1, 5}, {8, 113, -1, 1, 1, 5}, {8, 114, -1, 1, 1, 5}, {8, 104, -1, 1, 1, 5},
            {8, 115, -1, 1, 1, 5}, {8, 116, -1, 1, 1, 5}, {8, 118, -1, 1, 1, 5}, {8, 119, -1, 1, 1, 5},
            {8, 120, -1, 1, 1, 5}, {8, 104, -1, 1, 1, 5}, {8, 121, -1, 1, 1, 5}, {8, 104, -1, 1, 1, 5},
            {7, 2, 2, 0, 0, 5, 46, 46, 46, 118, 119, 120, 121},
            {10, 100, 100, 0, 0, 5, 46, 88, 89, 90, 91, 92, 93, 94, 95},
            {10, 101, 101, 0, 0, 5, 46, 96, 97, 98, 99, 100, 101, 102, 103},
            {10, 102, 102, 0, 0, 5, 110, 111, 112, 113, 114, 115, 116, 117},
            {10, 103, 103, 0, 0, 5, 46, 46, 104, 105, 106, 107, 108, 109}, {2, 32, 32, 0, -1, 5}, {2, 33, 33, 0, -1, 5},
            {2, 34, 34, 0, -1, 5}, {2, 35, 35, 0, -1, 5}, {2, 36, 36, 0, -1, 5}, {2, 37, 37, 0, -1, 5},
            {2, 38, 38, 0, -1, 5}, {2, 39, 39, 0, -1, 5}, {2, 40, 40, 0, -1, 5}, {2, 41, 41, 0, -1, 5},
            {2, 42, 42, 0, -1, 5}, {2, 43, 43, 0, -1, 5}, {2, 44, 44, 0, -1, 5}, {2, 45, 45, 0, -1, 5},
            {2, 46, 46, 0, -1, 5}, {2, 47, 47, 0, -1, 5}, {2, 48, 48, 0, -1, 5}, {2, 49, 49, 0, -1, 5},
            {2, 50, 50, 0, -1, 5}, {2, 51, 51, 0, -1, 5}, {2, 52, 52, 0, -1, 5}, {2, 53, 53, 0, -1, 5},
            {2, 54, 54, 0, -1, 5}, {2, 55, 55, 0, -1, 5}, {2, 56, 56, 0, -1, 5}, {2, 57, 57, 0, -1, 5},
            {2, 58, 58, 0, -1, 5}, {2, 59, 59, 0, -1, 5}, {2, 60, 60, 0, -1, 5}, {2, 61, 61, 0, -1, 5},
            {7, 100, 100, 0, 0, 5}, {7, 101, 101, 0, 0, 5}, {7, 102, 102, 0, 0, 5}, {7, 103, 103, 0, 0, 5},
            {30, 68, 68, 0, -1, 5}, {31, 22, 22, 2, 0, 5}, {32, 143, 143, 2, 0, 5}, {6, 7, -1, 0, 0, 5}};
    private static short[][] subMenuTable = {{0, -1, -1, 0, -1, -1, 1, 2}, {0, 38, 0, 5, -1, -1}, {0, 39, 1, 5, -1, -1},
            {0, 40, -1, 5, -1, 5}, {4, -1, -1, 0, -1, -1, 7, 8, 9, 10}, {4, -1, -1, 0, -1, -1, 11, 12, 9, 10},
            {4, -1, -1, 0, -1, -1, 11, 12}, {4, 41, 3, 5, 0, -1}, {4, 42, 4, 5, 0, -1},
            {4, 43, 5, 1, 0, -1, 43, 44, 45, 46}, {4, 47, 11, 5, 0, -1}, {4, 48, 9, 5, 0, -1}, {4, 49, 10, 5, 0, -1},
            {13, -1, -1, 0, -1, -1, 14, 15}, {13, 73, 17, 5, -1, -1}, {13, 74, 14, 5, -1, -1},
            {16, 93, -1, 5, 0, -1, 16, 17}, {16, -1, -1, 1, 0, -1}, {0, -1, -1, 0, -1, -1, 1, 2, 3},
            {19, -1, -1, 0, -1, -1, 20, 21, 22, 23}};
    private static int menuCount;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuCursor;
    private int menuTop;
    private int menuRows;
    private int menuScroll;
    private static int scrollOffset2 = 0;
    private static int scrollSpeed = 10;
    private static int oneValue = 1;
    private static int wipeSpeed = 0;
    private static int[] bitBuffer = new int[1775];
    private static int[][] textIdGroups = {{112, 113, 114, 105}, {115, 118, 105}, {120, 105}, {122, 105}};
    boolean showHelp;
    private String[] cardNames;
    int[][] helpLines;
    int helpLineCount;
    private static int actionType;
    private static int actionValue;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int actionLo;
    private static int actionHi;
    private static int effectTimer;
    private static int effectCount;
    private static int effectStep;
    private static int effectMax;
    private static boolean scrolling;
    private static int scoreDigits;
    private static int comboCount;
    private int bossIndex;
    private int shakeTimer;
    private int retryCount;
    private int waitTicks;
    private int waitLimit;
    private boolean dualityMode = false;
    private byte[] levelData;
    private static int pendingLevel = -1;
    private static int pendingStage = -1;
    private int levelProgress;
    private static boolean soundEnabled = true;
    private static boolean vibraEnabled = true;
    public static int epoch;
    private static int imgSymbolID;
    private static int imgNumID;
    private static int imgCaveID;
    private static int imgHUDID;
    private static int imgDialogID;
    private static int imgElementsID;
    private boolean pressedFlag = false;
    private int pressedKey = -1;
    private int pressedTime;
    private int touchedIndex = -1;
    private int touchCount = 0;
    private int touchDelay;
    private static int[][] tutorialTextIds = {{135, 136, 137, 138, 139, 140}, {131, 132, 133, 134}, {148, 149, 150, 151},
            {143, 144, 145}};
    private static int tutorialStep = 0;
    private int[] activeIds;
    private int cardsX;
    private int cardsY;
    private Image explainCard;
    private SoundPlayer[] sounds;
    private boolean dialogOpen = false;
    private int nextState = 0;
    private int nextSubState = 0;
    private long lastPulseTime = 0L;
    private boolean pulseArmed = false;
    private short timeout;
    private short[] eventIds;
    private byte[] actionTypes;
    private byte[] actionFlags;
    private byte[] actionTargets;
    private byte[] actionModes;
    private short[] itemTargets;
    private byte[] itemFlags;
    private byte[] itemModes;
    private short[] deltaX;
    private short[] deltaY;
    private short[] actionIds;
    private short[] actionArgCounts;
    private byte[] actionStart;
    private short[] actionCount;
    private short[] opcodes;
    private short[] firstArgs;
    private short[] secondArgs;
    private short[] thirdArgs;
    private short[] fourthArgs;
    private byte scriptFlag;
    private byte scriptMode;
    private int scriptValue;
    private byte scriptState;
    private Sprite currentSprite;
    private int itemPanelWidth = 84;
    private short[] imageMetrics;
    private int bonusCount;
    private static String dialogTextA;
    private static String dialogTextB;
    private static String titleText;
    private static String message;
    private static int messageTimer;
    private static boolean autoAdvance;
    private static String languageCode;
    private static String[] languageNames;
    private static int[] languageIds = null;
    private String[] languagePaths = {"/ES"};
    private int cloudX;
    private int cloudY;
    private int cloudRadius;
    private int panelWidth;
    private int panelHeight2;
    private int ticks;
    private int roundIndex;
    public static int[] selectedSlots = {-1, -1, -1, -1};
    private static int[][] buttonPositions = {{85, 210}, {155, 210}, {57, 131}, {145, 132}, {120, 165}};
    private static int[] counterPosition = {185, 125};
    public static int selectedIndex;
    public static int selectedSubIndex;
    private int[] gradientColors = {16685464, 15698056, 14447475, 13854825, 12999516, 12473174};
    private int[] shadowColors = {10327807, 7894241, 7894241, 7498969, 5525952, 5525952};
    private int highlightColor = 16552262;
    private int highlightShadow = 15231022;
    private static int[][] leftButtonPositions;
    private static int[][] rightButtonPositions;
    private static int[][] softKeyPositions;
    private int animStep = 0;
    private int animLength = 0;
    static boolean paused;
    private static int pauseX;
    private static int pauseY;
    private static int pauseFrame;
    static int pauseState;
    private boolean cardSelected = false;
    private Card selectedCard = null;
    public static int selectedRow;
    private static int selectedCol;
    public static int targetSlot;
    public static int currentLevel;
    public static Unit attacker;
    public static Unit defender;
    private static Unit winner;
    public static int currentTarget;
    private static int turnTimeout;
    private static int turnTimer;
    private static boolean turnStarted;
    private static boolean turnEnded;
    private static boolean autoPlay;
    public int score = 0;
    private int bonusScore = 0;
    private static int lastBonusIndex;
    private static int bgHeight;

    static {
        int[][] buttonSlots = {{90, 140}, {90, 180}, {140, 140}, {140, 180}};
        // -1 marks "nothing chosen". drawBottomPanel skips the played-card row while currentTarget
        // is -1.
        selectedIndex = -1;
        selectedSubIndex = -1;
        leftButtonPositions = new int[][]{{110, 49}, {50, 242}, {110, 82}, {50, 275}};
        rightButtonPositions = new int[][]{{10, 49}, {170, 242}, {10, 82}, {170, 275}};
        softKeyPositions = new int[][]{{0, 33}, {0, 226}};
        paused = false;
        selectedRow = 0;
        selectedCol = 0;
        targetSlot = -1;
        currentLevel = 0;
        currentTarget = -1;
        turnTimeout = 25;
        turnTimer = 0;
        autoPlay = false;
        lastBonusIndex = -1;
        bgHeight = 296;
    }

    // Keeps the typed number below the limit before appending the next digit
    private static void appendDigit(int key) {
        // The old value is reduced modulo typedLimit before the shift, so the result is always
        // under ten times the limit. With limit 100, value 473 and key 5: 473 % 100 = 73, then 73
        // * 10 + 5 = 735. A typedLimit of 0 throws ArithmeticException.
        typedValue = (typedValue %= typedLimit) * 10 + key;
    }

    private static void setLabels(int label, int label2) {
        // While autoAdvance is on, the right label is always cleared, whatever the caller passed.
        if (autoAdvance) {
            label2 = -1;
        }
        lastPhase = label;
        // -2 means "leave the right label as it is". Any other value, -1 included, replaces it.
        if (label2 != -2) {
            bottomLabelIndex = label2;
        }
    }

    private void drawLabels() {
        if (lastPhase > -1) {
            // Label 4 is drawn as frame 1 of menuSprites[1] rather than as a string from labels.
            if (lastPhase == 4) {
                menuSprites[1].paintFrame(GameCanvas.graphics, 1, 0, GameCanvas.screenHeight(), 0, 0, 0);
            } else if (5 == GameCanvas.fontMode) {
                drawText(dialogSprites[2], 3, labels[lastPhase], 4, GameCanvas.screenHeight() + 8, 36);
            } else {
                drawText(dialogSprites[2], 0, labels[lastPhase], 4, GameCanvas.screenHeight() + 8, 36);
            }
        }

        if (bottomLabelIndex > -1) {
            if (bottomLabelIndex == 4) {
                // The frame is right-aligned using the width of frame 1 in hudSprites[1], not
                // menuSprites[1]. Both sprites must keep that frame the same size.
                menuSprites[1].paintFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth() - hudSprites[1].getFrameWidth(1), GameCanvas.screenHeight(), 0, 0, 0);
            } else if (5 == GameCanvas.fontMode) {
                drawText(dialogSprites[2], 3, labels[bottomLabelIndex], GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() + 8, 40);
            } else {
                drawText(dialogSprites[2], 0, labels[bottomLabelIndex], GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() + 8, 40);
            }
        }
    }

    private static void clearScreen(int c) {
        GameCanvas.setColor(c);
        // The clip is reset first so that a clip left over from earlier drawing cannot leave part
        // of the screen unfilled.
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    private static void drawProgressBar(int val, int maxVal) {
        int thickness = 3;
        int length = 90;
        // The 90-pixel bar is centred horizontally. On a 240-pixel-wide screen it starts at x =
        // (240 - 90) >> 1 = 75.
        int offset = (GameCanvas.screenWidth() - length) >> 1;
        // The grey track is drawn only while the bar is incomplete. At or past maxVal, only the
        // full coloured bar shows.
        if (val < maxVal) {
            GameCanvas.setColor(13750737);
            GameCanvas.fillRect(offset, 275, length, thickness);
        }
        GameCanvas.setColor(16283688);
        if (val < maxVal) {
            // The width is length / maxVal rounded down, times val. With maxVal 4 each step is 22
            // pixels, so val 3 fills 66, and the bar reaches 90 only when val hits maxVal. maxVal
            // must be non-zero whenever val is below it.
            GameCanvas.fillRect(offset, 275, (length / maxVal) * val, thickness);
        } else {
            GameCanvas.fillRect(offset, 275, length, thickness);
        }
    }

    private void drawBottomPanel() {
        // The order matters, because each layer covers the one before: background, divider line,
        // dark panel, played cards, and then the game on top.
        drawBackground(true);

        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(0, 272, GameCanvas.screenWidth(), 272);

        // The colour is still 0 from the line above, so the strip from y 274 to the bottom is
        // filled black.
        GameCanvas.graphics.fillRect(0, 274, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 274);
        if (game.state == 3) {
            Graphics g = GameCanvas.graphics;
            if (currentTarget != -1) {
                int currentFloor = Game.roundType;
                int piece = 0;
                // Only round types 4, 6 and 7 may show any played card face up. All other types
                // show every card face down.
                if (currentFloor == 4 || currentFloor == 6 || currentFloor == 7) {
                    piece = 1;
                }
                Card[] downList = game.playedCards;
                int i;
                int pieceIdx;
                int numDown = 0;
                // Counting stops at the first null, so the played cards must be packed from index
                // 0 with no gaps.
                for (i = 0; i < game.playedCards.length &&
                        game.playedCards[i] != null; i++) {
                    numDown++;
                }
                // The most recent cards are shown face up in some round types
                for (i = pieceIdx = 0; pieceIdx < numDown; pieceIdx++) {
                    int pieceIdx2;
                    // The last currentLevel cards are face up, and earlier ones use the face-down
                    // frame 40. With 5 cards and currentLevel 2, cards 3 and 4 are face up. If
                    // currentLevel is at least the card count, all of them are.
                    if (pieceIdx < numDown - currentLevel || piece == 0) {
                        pieceIdx2 = 40;
                    } else {
                        // Suits are 1-based, so suit 1 selects palette 0.
                        hudSprites[2].setPalette(downList[pieceIdx].getSuit() - 1);
                        pieceIdx2 = 13 + downList[pieceIdx].getKind();
                    }
                    // The card position comes from the flags pair for this index. numDown above 38
                    // would run past the array.
                    hudSprites[2].drawFrame(g, pieceIdx2, flags[(pieceIdx << 1)], flags[(pieceIdx << 1) + 1], 0);
                }
            }
        }

        // The game is painted after the card row, so anything it draws in that area covers the
        // cards.
        game.paint(GameCanvas.graphics);
        // The overlay is only painted for stages 2 to 4, and never in phases 6 or 7.
        if (phase != 7 && phase != 6 && game.getStage() >= 2 && game.getStage() <= 4) {
            game.paintOverlay(GameCanvas.graphics);
        }
    }

    // Slides the usable cards in one at a time from the right
    private void drawItemList() {
        // Nothing is drawn once the game is over, and focusIndex stops advancing.
        if (gameOver) {
            return;
        }
        Card[] usable = game.getUsableCards();
        Graphics g = GameCanvas.graphics;
        // The row starts half its length left of Layout.WIDTH. With 6 cards and a 29-pixel gap,
        // the first card sits at Layout.WIDTH - 87.
        int pieceIdx = usable.length >> 1;
        int gap = 29;
        int xPos = Layout.WIDTH - pieceIdx * gap;
        int yPos = Layout.HEIGHT;
        // Cards already revealed are redrawn every frame at their final positions.
        for (int i = 0; i < focusIndex; i++) {
            drawIcon(g, usable[i].kind, usable[i].suit, 0, xPos, yPos);
            xPos += gap;
        }
        if (focusIndex < usable.length && usable[focusIndex] != null) {
            // listDelay is the current x of the incoming card. It moves 20 pixels left per frame
            // and the method returns early until it reaches the card's slot.
            if (listDelay > xPos) {
                listDelay -= 20;
                return;
            }
            drawIcon(g, usable[focusIndex].kind, usable[focusIndex].suit, 0, xPos, yPos);
            // Once the card lands, the next card starts again from the right screen edge, and a
            // sound plays once per card.
            listDelay = GameCanvas.screenWidth();
            focusIndex++;
            if (confirmed2) {
                SoundPlayer.playSound(1, 9, 1, 100, 0);
            } else {
                SoundPlayer.playSound(1, 9, 1, 0, 0);
            }
        } else {
            // This is reached when every card has been revealed or a null entry is hit. It marks
            // the reveal as finished.
            animating2 = true;
        }
    }

    public final static void drawIcon(Graphics g, int kind, int suit, int type, int x, int y) {
        // Kind -1 marks an empty slot. Only type 2 draws it, as placeholder frame 41 in palette 0.
        if (kind == -1) {
            if (type == 2) {
                hudSprites[2].setPalette(0);
                hudSprites[2].drawFrame(g, 41, x, y, 0);
            }
            return;
        }
        // Types 0 and 1 draw the card face as frame 13 + kind. Any other type with a real card
        // draws nothing.
        if (type == 0 || type == 1) {
            int pieceIdx = 13 + kind;
            hudSprites[2].setPalette(suit - 1);
            hudSprites[2].drawFrame(g, pieceIdx, x, y, 0);
        }
    }

    private static void drawSlots(Card[] cards, int s, int x, int y) {
        // This always reads four entries, so cards must have length 4 or more. Null entries leave
        // their 25-pixel spot blank.
        for (int i = 0; i < 4; i++) {
            if (cards[i] != null) {
                int offset = 0;
                int slotY = y;
                int pieceIdx = 13 + cards[i].getKind();
                hudSprites[2].setPalette(cards[i].getSuit() - 1);
                hudSprites[2].drawFrame(GameCanvas.graphics, pieceIdx, x + i * 25, slotY, 0);
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: battle update loop and the drawing of the battle, result and menu panels.
 *
 * Per-frame state machine of the game screen. doLogic runs once per frame and switches on
 * GameCanvas.gameState. Each state either finishes in one frame and calls enterState, or
 * spreads its loading over frames through loadStep.
 *
 * Menu screen driven by menuTable rows. In each row, column 0 is the screen state and column 1
 * the text id, where -1 hides the row and -2 takes the text from getEntryText. Column 2 is a
 * target code matched against helpPageRanges, column 3 the option kind, and columns 4 and 5 the label
 * pair. Columns from 6 on list the rows of the options. choiceStack holds the path of visited
 * rows, with stackTop at the current one.
 */
public final class GameScreen extends GameCanvas {


    /**
     * Digits typed so far. enterCheatDigit keeps this below ten times cheatDigitPlace.
     */
    private static int cheatCode;
    private static int cheatDigitPlace;
    /**
     * Index into labels for the left soft label. A negative value hides it, and 4 draws a sprite
     * frame instead of text.
     */
    private static int leftLabelIndex;
    /**
     * Index into labels for the right soft label, with the same rules as leftLabelIndex.
     */
    private static int rightLabelIndex;
    // Characters cycled through by each keypad digit
    private static char[][] keypadLetters = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
    public static int[][] cellFlags;
    public static byte[][] cards;
    public static byte[][] cardBuffs;
    public static byte[] cellLevels;
    private static int[][] cellNeighbours = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2},
            {5, 2, 0, 5, 5}};
    private static int[][] helpPageRanges = {{32, 0, 1}, {33, 2, 2}, {34, 3, 3}, {35, 4, 7}, {36, 8, 18}, {37, 19, 28},
            {38, 29, 40}, {39, 41, 42}, {40, 43, 44}, {41, 45, 46}, {42, 47, 49}, {43, 50, 51}, {44, 52, 57},
            {45, 58, 59}, {46, 60, 60}, {47, 61, 62}, {48, 63, 63}, {49, 64, 65}, {50, 66, 66}, {51, 67, 72},
            {52, 73, 73}, {53, 75, 75}, {54, 76, 77}, {55, 78, 80}, {56, 81, 83}, {57, 84, 87}, {58, 88, 92},
            {59, 93, 94}, {60, 95, 97}, {61, 98, 98}};
    private static int[][] sheetSizes = {{240, 65}, {240, 130}};
    private static int[][] sheetOrigins = {{0, 33}, {0, 160}};
    private static int[][] SLOT_COORDS = {{120, 146}, {15, 161}, {75, 177}, {30, 205}};
    private static int[][] CARD_COORDS = {{15, 35}, {75, 51}, {30, 78}, {110, 21}};
    private static int[][] directionTable2 = {{2, -2, 5, 4, 4, 7, 1}, {3, -2, 2, 5, 5, 0, 2}, {4, -2, 4, 6, 6, 1, 3},
            {5, -2, 6, 7, 7, 2, 4}, {6, -2, 3, 0, 0, 3, 5}, {7, -2, 1, 1, 1, 4, 6}, {8, -2, 0, 2, 2, 5, 7},
            {9, -1, -1, 3, 3, 6, 0}};
    private static int[][] CARD_SLOTS = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0}, {7, 14}};
    private static int[] HINT_TEXT_IDS = {17, 18, 19};
    public static int[] intValues;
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
    private static int[] pileCardPositions = new int[76];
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
    public boolean effectsOn;
    private int hintCounter;
    private int effectSound = 6;
    public boolean tipsOn = true;
    private Image backgroundImage;
    private Image buttonImage;
    private Image cursorImage;
    private int frameCounter;
    boolean musicOn;
    private StringBuffer inputBuffer;
    public int[] cardState;
    private int screenState;
    public byte phase;
    private byte previousMode;
    public byte subPhase;
    private byte savedPhase;
    public Board game;
    public Unit player;
    private boolean autoRepeat;
    private String helpPageText;
    public boolean dirty;
    private boolean needsRedraw;
    private int timer;
    private int hintTimer;
    private boolean blinkFlag;
    public boolean gameOver;
    private boolean animating;
    static boolean cheatMode;
    private static boolean scrollingUp;
    private static boolean scrollingDown;
    private static int scrollX;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollStep;
    private boolean fireFlag;
    private boolean dragging;
    private boolean climbFlag;
    private int touchX;
    private int touchY;
    private int touchStartX;
    private int revealedCount;
    private int incomingCardX;
    private boolean animating2;
    private int optionCount;
    public boolean confirmed;
    public static GameScreen instance;
    private byte[] saveBytes;
    private boolean saveLoaded;
    private int saveSlot;
    private int saveSize;
    private boolean saveDirty;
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
    private static short[][] menuData = {{0, -1, -1, 0, -1, -1, 1, 2}, {0, 38, 0, 5, -1, -1}, {0, 39, 1, 5, -1, -1},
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
    private static int wipeWidth = 1;
    private static int wipeSpeed = 0;
    private static int[] noisePixels = new int[1775];
    private static int[][] textIdGroups = {{112, 113, 114, 105}, {115, 118, 105}, {120, 105}, {122, 105}};
    boolean showHelp;
    private String[] cardNames;
    int[][] helpLines;
    int helpLineCount;
    private static int maxScrollLine;
    private static int helpTitleId;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int firstHelpPage;
    private static int lastHelpPage;
    private static int effectTimer;
    private static int effectCount;
    private static int effectStep;
    private static int effectMax;
    private static boolean scrolling;
    private static int scoreDigits;
    private static int comboCount;
    private int bossIndex;
    private int shakeTimer;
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
    private short[] textLayout;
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
    public static int claimCount;
    public static Unit attacker;
    public static Unit defender;
    private static Unit winner;
    public static int pileTop;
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
        // -1 marks "nothing chosen". drawBottomPanel skips the played-card row while pileTop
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
        claimCount = 0;
        pileTop = -1;
        turnTimeout = 25;
        turnTimer = 0;
        autoPlay = false;
        lastBonusIndex = -1;
        bgHeight = 296;
    }

    // Keeps the typed number below the limit before appending the next digit
    private static void enterCheatDigit(int digit) {
        // The old value is reduced modulo cheatDigitPlace before the shift, so the result is always
        // under ten times the limit. With limit 100, value 473 and key 5: 473 % 100 = 73, then 73
        // * 10 + 5 = 735. A cheatDigitPlace of 0 throws ArithmeticException.
        cheatCode = (cheatCode %= cheatDigitPlace) * 10 + digit;
    }

    private static void setLabels(int leftLabel, int rightLabel) {
        // While autoAdvance is on, the right label is always cleared, whatever the caller passed.
        if (autoAdvance) {
            rightLabel = -1;
        }
        leftLabelIndex = leftLabel;
        // -2 means "leave the right label as it is". Any other value, -1 included, replaces it.
        if (rightLabel != -2) {
            rightLabelIndex = rightLabel;
        }
    }

    private void drawLabels() {
        if (leftLabelIndex > -1) {
            // Label 4 is drawn as frame 1 of menuSprites[1] rather than as a string from labels.
            if (leftLabelIndex == 4) {
                menuSprites[1].paintFrame(GameCanvas.graphics, 1, 0, GameCanvas.screenHeight(), 0, 0, 0);
            } else if (5 == GameCanvas.gameState) {
                drawText(dialogSprites[2], 3, labels[leftLabelIndex], 4, GameCanvas.screenHeight() + 8, 36);
            } else {
                drawText(dialogSprites[2], 0, labels[leftLabelIndex], 4, GameCanvas.screenHeight() + 8, 36);
            }
        }

        if (rightLabelIndex > -1) {
            if (rightLabelIndex == 4) {
                // The frame is right-aligned using the width of frame 1 in hudSprites[1], not
                // menuSprites[1]. Both sprites must keep that frame the same size.
                menuSprites[1].paintFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth() - hudSprites[1].getFrameWidth(1), GameCanvas.screenHeight(), 0, 0, 0);
            } else if (5 == GameCanvas.gameState) {
                drawText(dialogSprites[2], 3, labels[rightLabelIndex], GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() + 8, 40);
            } else {
                drawText(dialogSprites[2], 0, labels[rightLabelIndex], GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() + 8, 40);
            }
        }
    }

    private static void clearScreen(int color) {
        GameCanvas.setDrawColor(color);
        // The clip is reset first so that a clip left over from earlier drawing cannot leave part
        // of the screen unfilled.
        GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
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
            GameCanvas.setDrawColor(13750737);
            GameCanvas.fillRect(offset, 275, length, thickness);
        }
        GameCanvas.setDrawColor(16283688);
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
        drawCells(true);

        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(0, 272, GameCanvas.screenWidth(), 272);

        // The colour is still 0 from the line above, so the strip from y 274 to the bottom is
        // filled black.
        GameCanvas.graphics.fillRect(0, 274, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 274);
        if (game.role == 3) {
            Graphics g = GameCanvas.graphics;
            if (pileTop != -1) {
                int roundType = Board.globalMode;
                int showFaceUp = 0;
                // Only round types 4, 6 and 7 may show any played card face up. All other types
                // show every card face down.
                if (roundType == 4 || roundType == 6 || roundType == 7) {
                    showFaceUp = 1;
                }
                Card[] played = game.discards;
                int i;
                int cardIndex;
                int playedCount = 0;
                // Counting stops at the first null, so the played cards must be packed from index
                // 0 with no gaps.
                for (i = 0; i < game.discards.length &&
                        game.discards[i] != null; i++) {
                    playedCount++;
                }
                // The most recent cards are shown face up in some round types
                for (i = cardIndex = 0; cardIndex < playedCount; cardIndex++) {
                    int cardFrame;
                    // The last claimCount cards are face up, and earlier ones use the face-down
                    // frame 40. With 5 cards and claimCount 2, cards 3 and 4 are face up. If
                    // claimCount is at least the card count, all of them are.
                    if (cardIndex < playedCount - claimCount || showFaceUp == 0) {
                        cardFrame = 40;
                    } else {
                        // Suits are 1-based, so suit 1 selects palette 0.
                        hudSprites[2].setPalette(played[cardIndex].getSuit() - 1);
                        cardFrame = 13 + played[cardIndex].getRank();
                    }
                    // The card position comes from the pileCardPositions pair for this index. playedCount above 38
                    // would run past the array.
                    hudSprites[2].paintFrame(g, cardFrame, pileCardPositions[(cardIndex << 1)], pileCardPositions[(cardIndex << 1) + 1], 0);
                }
            }
        }

        // The game is painted after the card row, so anything it draws in that area covers the
        // cards.
        game.drawHands(GameCanvas.graphics);
        // The overlay is only painted for stages 2 to 4, and never in phases 6 or 7.
        if (phase != 7 && phase != 6 && game.getStatus() >= 2 && game.getStatus() <= 4) {
            game.drawDiscards(GameCanvas.graphics);
        }
    }

    // Slides the usable cards in one at a time from the right
    private void drawItemList() {
        // Nothing is drawn once the game is over, and revealedCount stops advancing.
        if (gameOver) {
            return;
        }
        Card[] usable = game.getDiscards();
        // The betting game has no table cards, as in Board.drawDiscards.
        if (usable == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // The row starts half its length left of ScreenSize.CARD_ROW_X. With 6 cards and a 29-pixel gap,
        // the first card sits at ScreenSize.CARD_ROW_X - 87.
        int halfCount = usable.length >> 1;
        int gap = 29;
        int xPos = ScreenSize.CARD_ROW_X - halfCount * gap;
        int yPos = ScreenSize.CARD_ROW_Y;
        // Cards already revealed are redrawn every frame at their final positions.
        for (int i = 0; i < revealedCount; i++) {
            drawIcon(g, usable[i].kind, usable[i].suit, 0, xPos, yPos);
            xPos += gap;
        }
        if (revealedCount < usable.length && usable[revealedCount] != null) {
            // incomingCardX is the current x of the incoming card. It moves 20 pixels left per frame
            // and the method returns early until it reaches the card's slot.
            if (incomingCardX > xPos) {
                incomingCardX -= 20;
                return;
            }
            drawIcon(g, usable[revealedCount].kind, usable[revealedCount].suit, 0, xPos, yPos);
            // Once the card lands, the next card starts again from the right screen edge, and a
            // sound plays once per card.
            incomingCardX = GameCanvas.screenWidth();
            revealedCount++;
            if (effectsOn) {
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
                hudSprites[2].paintFrame(g, 41, x, y, 0);
            }
            return;
        }
        // Types 0 and 1 draw the card face as frame 13 + kind. Any other type with a real card
        // draws nothing.
        if (type == 0 || type == 1) {
            int cardFrame = 13 + kind;
            hudSprites[2].setPalette(suit - 1);
            hudSprites[2].paintFrame(g, cardFrame, x, y, 0);
        }
    }

    private static void drawSlots(Card[] cards, int s, int x, int y) {
        // This always reads four entries, so cards must have length 4 or more. Null entries leave
        // their 25-pixel spot blank.
        for (int i = 0; i < 4; i++) {
            if (cards[i] != null) {
                int offset = 0;
                int slotY = y;
                int cardFrame = 13 + cards[i].getRank();
                hudSprites[2].setPalette(cards[i].getSuit() - 1);
                hudSprites[2].paintFrame(GameCanvas.graphics, cardFrame, x + i * 25, slotY, 0);
            }
        }
    }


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

  boolean inputLocked = false;
  static Sprite[] buttonsF;
  public byte mode; // Current state

  public static int[] btnheld = { -1, -1, -1, -1 };

  private void drawItemList2() {
    Sprite spr = hudSprites[2];
    Card[] cards = player.pieces;
    // The count is clamped to 0..cards.length so it never reads past the array.
    int countCards = Math.max(Math.min(game.dealtCounts[0], cards.length), 0);
    int currentCount = Math.min(player.getCardCount(), 10);

    int cardWidth = spr.getFrameWidth(0);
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
      // intValues needs an entry for every drawn index.
      intValues[z] = Math.max(intValues[z] - 10, 275);
      int cardFrame = cards[z].kind;

      hudSprites[2].setPalette(cards[z].suit - 1);
      hudSprites[2].paintFrame(graphics, cardFrame, sx, intValues[z], 0, 0, 0);
      sx += cardGap;
      cards[z].weight = 0;
    }
  }

  private void drawPanel(int x, int y, int w, int h) {
    // The frame is four nested rectangles in ThemePalette.colors[0..3], each one pixel further in, so
    // ThemePalette.colors needs four entries.
    drawRegion(backgroundImage, 0, 0, w, h, 0, 0, y, 20);
    for (int i = 0; i < 4; i++) {
      graphics.setColor(ThemePalette.colors[i]);
      graphics.drawRect(i, y + i, w - (i << 1) - 1, h - (i << 1) - 1);
    }
  }

  private void drawFilledRoundPanel(int x, int y, int w, int h) {
    drawRoundBox(x, y, w, h, true);
  }

  private void drawRoundBox(int x, int y, int w, int h, boolean filled) {
    if (filled) {
      drawRegion(backgroundImage, 0, 0, w - 3, h - 3, 0, x + 3, y + 3, 20);
    }
    for (int i = 0; i < 4; i++) {
      graphics.setColor(ThemePalette.colors[i]);
      graphics.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1, 5, 5);
    }
  }

  private void drawPlayerHand() {
    Card[] cards = player.pieces;
    int count = 0;

    // Type 3 shows at most 10 cards at a time, paged by scrollOffset.
    count = game.role == 3 ? (player.getCardCount() > 10 ? 10 : player.getCardCount()) : player.getCardCount();

    int slotWidth = hudSprites[2].getFrameWidth(0) + 2;
    int totalWidth = slotWidth;
    int cardWidth = slotWidth - 2;
    int startX;
    if ((totalWidth = (count - 1) * slotWidth + cardWidth) > 230) {
      slotWidth -= (totalWidth - 230 + cardWidth) / count;
      totalWidth = (count - 1) * slotWidth + cardWidth;
    }
    // In mode 8 the layout is computed but nothing is drawn.
    if (mode == 8) {
      return;
    }

    if (mode != 7)
      if (game.stage == 0) {
        cursor2.play(0, -1);
      }
    if (game.role == 3) {
      int shownCount = 0;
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
        if (shownCount < 10) {
          int sprIdxY = 0;

          int cardFrameIdx = cards[j].kind;
          int sprIdxDirection = 0;

          // A positive weight lifts the card above the 275 baseline.
          int sy = 275 - cards[j].weight;

          hudSprites[2].setPalette(cards[j].suit - 1);
          hudSprites[2].paintFrame(graphics, cardFrameIdx, startX, sy, sprIdxY, sprIdxDirection, 0);

          if (cards[j].selected) {
            drawRegion(buttonImage, 0, 0, 52, 74, 0, startX, sy + 1, 4 | 2);
          } else if (cards[j].locked) {

            // The locked overlay blinks, shown 3 frames out of every 6.
            if (GameCanvas.frameCount % 6 < 3) {
              drawRegion(cursorImage, 0, 0, 52, 74, 0, startX, sy + 1, 4 | 2);
            }
          }

          if (j == selectedIndex2 && (mode == 5 || mode == 9)) {
            cursor2.setOffset(startX - 3, sy + 1);
            // The cursor is hidden while its card sits below the baseline or input is locked.
            if (cards[j].weight > -1 && !inputLocked) {
              if (menuState2 != 4) {
                cursor2.update();
                cursor2.draw();
              }
            }
          }

          startX += slotWidth;
          shownCount++;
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
          if (!(player.selected == i) || menuState2 != 1) {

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
          hudSprites[2].paintFrame(graphics, cardFrameIdx, startX, sy, sprIdxY, sprIdxDirection, 0);

          if (cards[i].selected) {
            drawRegion(buttonImage, 0, 0, 52, 74, 0, startX, sy + 1, 4 | 2);
          }
          if (i == selectedIndex2 && mode == 5) {
            cursor2.setOffset(startX - 3, sy + 1);
            if (cards[i].weight > -1 && !inputLocked) {
              cursor2.update();
              cursor2.draw();
            }

          }

        }

        startX += slotWidth;
      }
    }
    // Type 3 shows an arrow only where more cards lie in that direction. Other types show both
    // arrows whenever there are more than 10 cards.
    if (game.role == 3) {
      if (player.getCardCount() > 10) {
        startX = (screenWidth() - totalWidth) >> 1;
        if (player.getCardCount() > scrollOffset + 10) {
          rightArrow.setOffset(startX + totalWidth - 1, 275);
          rightArrow.update();
          rightArrow.draw();
        }
        if (scrollOffset > 0) {
          leftArrow.setOffset(startX - 1, 275);
          leftArrow.update();
          leftArrow.draw();
        }
      }
    } else {
      if (player.getCardCount() > 10) {
        startX = (screenWidth() - totalWidth) >> 1;
        rightArrow.setOffset(startX + totalWidth - 1, 275);
        leftArrow.setOffset(startX - 1, 275);
        rightArrow.update();
        rightArrow.draw();
        leftArrow.update();
        leftArrow.draw();
      }
    }
  }

  private void loadTitle() {
    pendingText = game.getActiveUnit().describe();
  }

  private void loadTitleFromState() {
    if (pendingText == null)
      return;

    // Side 0 draws no bubble but still sets animating2. bubbleOffsets is indexed by side, so side
    // must be 0..3.
    if (game.getActiveUnit().side > 0) {
      drawSpeechBubble(pendingText, bubbleOffsets[game.getActiveUnit().side][0],
          bubbleOffsets[game.getActiveUnit().side][1], true, game.getActiveUnit().side);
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

  private static void drawSpeechBubble(String text, int x, int y, boolean hasTail, int direction) {

    Sprite spr = dialogSprites[1];
    // Only tail-less bubbles are wrapped, to the space from x to the right edge.
    if (!hasTail) {
      text = spr.wrapText(text, screenWidth() - x);
    }

    spr.measure(text);
    spr.setPalette(3);

    // The text gets 10 pixels of padding, with a minimum box of 50 by 20.
    int w = Sprite.measuredWidth + 10;
    w = Math.max(w, 50);
    int h = Sprite.textHeight + 10;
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
    if (hasTail) {
      graphics.setColor(0x0);
      int tipX = 0;
      switch (direction) {
        case 2:
          tipX = x;
          break;
        case 1:
          tipX = x + 6;
          break;
        case 3:
          tipX = x - 6;
          break;

      }

      // On bubbles wider than 100 pixels the tail shifts an eighth of the width toward its side.
      if (hasTail && w > 100) {
        int tailShift = 0;

        if (direction == 3) {
          tailShift = -(w >> 3);
        }
        if (direction == 1) {
          tailShift = (w >> 3);
        }

        graphics.fillTriangle(x - 6 + tailShift, y + h, x + 6 + tailShift, y + h, tipX + tailShift, y + h + 5);
        graphics.setColor(0xffffff);
        graphics.fillTriangle(x - 5 + tailShift, y + h, x + 6 + tailShift, y + h, tipX + tailShift, y + h + 4);
      } else {
        graphics.fillTriangle(x - 6, y + h, x + 6, y + h, tipX, y + h + 5);
        graphics.setColor(0xffffff);
        graphics.fillTriangle(x - 5, y + h, x + 6, y + h, tipX, y + h + 4);
      }
    }
    spr.drawString(graphics, text, x, y + (h >> 1), 3);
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
        menuText = getString(188);
        getString(192);
        bossEffect.play(0, 1);
        activeOption = bossEffect;
        break;

      case 1:
        menuText = getString(189);
        activeButton.play(0, 1);
        activeOption = activeButton;
        break;

      case 2:
        menuText = getString(189);
        if (cardState[2] == 2) {
          getString(190);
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
        saveBytes[163] = (byte) (saveBytes[163] & ~(1 << currentSlot2));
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

    setLabels(-1, -1);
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
        cachedPositions[k][3] = ColorPalette.palette[cachedPositions[k][3]];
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
    int lineH = spr.getLineHeight();
    int lineGap = spr.getLineSpacing();

    textLayout = spr.layoutText(dialogText, screenWidth());

    // The popup fits the message lines plus three rows for the two choices and padding. Four lines
    // of 12+2 pixels give 7*14 = 98 pixels.
    int textHeight = (textLayout[0] + 3) * (lineH + lineGap);
    int popY = (screenHeight() - textHeight) >> 1;

    setClipArea(0, popY, screenWidth(), textHeight);

    // The area behind the popup is repainted first, depending on the game state. State 5 gets plain
    // white and no frame.
    if (GameCanvas.gameState == 9) {
      drawBackground();
    } else if (GameCanvas.gameState == 5) {
      setDrawColor(0xffffffff);
      fillRect(0, 0, screenWidth(), screenHeight());
    } else if (GameCanvas.gameState > 11) {
      drawBottomPanel();
    }

    if (GameCanvas.gameState != 5)
      drawPanel(0, popY, screenWidth(), textHeight);

    popY += (lineH + lineGap) >> 1;
    if (GameCanvas.gameState == 4 || GameCanvas.gameState == 5)
      drawStyledText(dialogSprites[2], 3, dialogText, screenWidth() >> 1, popY, screenWidth() - 10,
          (lineH + lineGap) * 3, 0, 17);
    else
      drawStyledText(dialogSprites[2], 0, dialogText, screenWidth() >> 1, popY, screenWidth() - 10,
          (lineH + lineGap) * 3, 0, 17);

    popY += (((lineH + lineGap) * textLayout[0]) + (lineGap << 1));
    if (topSelected) {
      // measure sets Sprite.measuredWidth, so it must run before moveCursor.
      spr.measure(topClickText);
      moveCursor(Sprite.measuredWidth, popY);
    } else {
      spr.measure(bottomClickText);
      moveCursor(Sprite.measuredWidth, popY + (lineH + lineGap));
    }

    // The selected choice alternates between styles 0 and 1 with the parity of backHold. The other
    // choice keeps a fixed style: 3 in states 4 and 5, otherwise 0.
    int blinkFrame = ((backHold & 1) == 0) ? 0 : 1;
    if (GameCanvas.gameState == 4 || GameCanvas.gameState == 5) {
      spr.setPalette(!topSelected ? 3 : blinkFrame);
    } else {
      spr.setPalette(!topSelected ? 0 : blinkFrame);
    }
    spr.drawString(graphics, topClickText, screenWidth() >> 1, popY, 17);

    if (GameCanvas.gameState == 4 || GameCanvas.gameState == 5) {
      spr.setPalette(topSelected ? 3 : blinkFrame);
    } else {
      spr.setPalette(topSelected ? 0 : blinkFrame);
    }
    spr.drawString(graphics, bottomClickText, screenWidth() >> 1, popY + (lineH + lineGap), 17);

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
        idx = game.handKinds[0];
      }
      buttonsF[idx].paintFrame(graphics, 0, x, y, 0);
    } catch (Exception e) {
    }
  }

  private void showPage(int boxType, int textId, boolean skipInput, int duration) {
    setAnimation(boxType, textId, skipInput, duration, -1);
  }

  private void setText(int boxType, String text, boolean skipInput, int duration, int direction2) {

    // The same string returns early, so repeated calls don't restart the opening animation.
    if (text.equals(currentText)) {
      return;
    }

    currentText = text;
    cellShorts = dialogSprites[1].layoutText(currentText, 145);

    // Passing -1 as the id keeps the layout made here instead of reloading the text by id.
    setAnimation(boxType, -1, skipInput, duration, -1);

  }

  private void setAnimation(int boxType, int textId, boolean skipInput, int duration, int icon) {
    // Outside states 1..4 the remembered text id is dropped, so the early return below only skips
    // a box that is still active with the same id.
    if (animState[9] < 1 || animState[9] > 4) {
      animState[2] = -1;
    }

    if (animState[2] == textId && textId != -1) {
      return;
    }

    Sprite spr = dialogSprites[1];

    animState[9] = 1;
    animState[0] = boxType;
    animState[3] = 0;
    animState[1] = 0;

    animState[2] = textId;
    animState[8] = skipInput ? 1 : 0;
    animState[5] = duration;
    animState[4] = duration;

    animState[11] = -1;
    animState[6] = 1;

    if (textId != -1) {
      currentText = getString(textId);
      cellShorts = spr.layoutText(currentText, 145);
    }

    // Type 3 locks input and returns before the generic layout, so cellShorts comes from
    // startTypedText.
    if (boxType == 3) {
      inputLocked = true;
      animState[7] = 0;
      startTypedText();
      return;
    } else if (boxType == 1) {
      inputLocked = true;
      cellShorts[0] = 4;
      animState[10] = (cellShorts[0] + 1) * (spr.getLineHeight() + spr.getLineSpacing());
      return;
    }

    inputLocked = false;

    if (animState[0] == 2) {
      if (cellShorts[0] > 4) {
        animState[6] = (cellShorts[0] / 4) + ((cellShorts[0] % 4 > 0) ? 1 : 0);
        cellShorts[0] = 4;
      }
    }
    cellShorts[0] = 4;

    // The height always covers four lines: (4+1) rows of lineHeight+lineSpacing, e.g. 5*14 = 70
    // pixels.
    animState[10] = (cellShorts[0] + 1) * (spr.getLineHeight() + spr.getLineSpacing());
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
    String text = getString(animState[2]);
    currentText = "";
    int pos;
    // A text may hold several chunks separated by '_'. Each call copies one chunk and leaves
    // animState[7] just past the separator. For "Hi_there" the first call gives "Hi" and position
    // 3, and the next gives "there" and position 8.
    for (pos = p; pos < text.length(); pos++) {
      if (text.charAt(pos) == '_') {
        pos++;
        break;
      }
      currentText += text.charAt(pos);
    }
    animState[7] = pos;

    // Without an icon the text gets the wider 210-pixel layout; with an icon it is limited to 145
    // pixels.
    if (animState[11] == -1) {
      cellShorts = spr.layoutText(currentText, 210);
    } else {
      cellShorts = spr.layoutText(currentText, 145);
    }
    cellShorts[0] = 4;
    animState[10] = (cellShorts[0] + 1) * (spr.getLineHeight() + spr.getLineSpacing());
  }

  private void drawInfoBox() {
    if (animState[9] < 1 || animState[9] > 3) {
      return;
    }

    Sprite spr = dialogSprites[1];
    int lineH = spr.getLineHeight();
    int lineGap = spr.getLineSpacing();
    int totalHeight = animState[10];
    // Opening progress is in 1/256 pixel units, and halfHeight is half the box height with a 10-pixel
    // minimum. A progress of 5120 gives halfHeight 30 and a 60-pixel box.
    int halfHeight = (animState[1] >> 8) + 10;

    int popupHeight = halfHeight << 1;
    int startX = 0;

    setClipArea(startX, 40 + (totalHeight >> 1) - halfHeight, screenWidth(), popupHeight);

    drawPanel(startX, 40 + (totalHeight >> 1) - halfHeight, screenWidth(), popupHeight);
    if (animState[11] != -1) {
      if (buttonsF[animState[11]] != null) {
        int icon = animState[11];
        // Even icons sit at y 130 and odd ones 30 pixels lower.
        buttonsF[icon].drawAnimation(graphics, 17, 0, 40, 130 + ((icon & 0x1) == 0 ? 0 : 30), 0);
      }
    }

    // Type 2 gets up and down triangles at the box's top and bottom.
    if (animState[0] == 2) {
      int cx = (screenWidth() >> 1) + 20;
      int cy = 40 + (totalHeight >> 1) - halfHeight + 10;
      graphics.setColor(0xffffff);
      graphics.fillTriangle(cx - 5, cy, cx, cy - 5, cx + 5, cy);
      cy += (halfHeight << 1) - 15;
      graphics.fillTriangle(cx - 5, cy - 5, cx, cy, cx + 5, cy - 5);
    }

    else if ((animState[0] == 3 || animState[0] == 1) && animState[9] == 2) {
      // Types 1 and 3 show labelI at the lower right only in state 2.
      labelI.setOffset(screenWidth(), totalHeight + 40);
      labelI.update();
      labelI.draw();
    }

    int textY = 40 + (lineH + lineGap >> 1);

    // Text is drawn only once the box has opened to at least its full layout height.
    if (halfHeight >= (totalHeight >> 1)) {
      try {
        setClipArea(0, textY + (totalHeight >> 1) - halfHeight + 5, screenWidth(), (halfHeight << 1) - 30);

        if (animState[11] == -1) {
          drawStyledText(spr, 0, currentText, screenWidth() >> 1, textY - 10 + (animState[10] >> 1), 210,
              (lineH + lineGap) << 2, 0, 3);
        } else {
          drawStyledText(spr, 0, currentText, (screenWidth() >> 1) + 20, textY + animState[3], 145,
              (lineH + lineGap) * 3, 0, 17);

        }
      } catch (Exception e2) {
      }
    }

    setClipArea(0, 0, screenWidth(), screenHeight());

  }

  public static int currentMode;
  public static int frame;
  static boolean debugMode2;
  static int retryCount;

  public boolean selected;

  int[][] cellGrid;

  int currentSlot2;

  private static int menuState2;
  public static int scrollOffset;

  private static int backHold = -1;
  public static int selectedIndex2;


    private static int tickCount;
    private static int frameCount;
    private static int currentState;
    private static int previousState;
    private static int[][] transitionTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2},
            {5, 2, 0, 5, 5}};
    private static int[][] frameOffsets = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0}, {7, 14}};
    public static int[] globalData;
    private static Sprite[] buttonsC;
    private int musicTrack;
    private int stateDelay;
    private int menuIndex;
    private boolean menuOpen;
    static boolean loaded;
    private boolean hasSave;
    private boolean dataChanged;
    private SoundPlayer bulletSprite;
    private SoundPlayer animTimer;
    int[][] cardStats;
    private static int pendingState;
    private static boolean firstRun = true;
    public static int lastResult;
    private int[] layers;
    private int layerCount;
    private Image backgroundImage2;
    private short cutsceneFrame;
    private byte[] bytesA;
    private byte[] bytesB;
    private byte[] bytesC;
    private byte[] bytesD;
    private short[] itemTarget;
    private byte[] bytesE;
    private byte[] bytesF;
    private short[] argA;
    private short[] argB;
    private short[] paramC;
    private short[] argC;
    private byte fadeDirection;
    private Sprite currentItem;
    private short[] wrappedLines;
    private static int cardVersion;
    private static String currentLabel;
    public static int[] selection = {-1, -1, -1, -1};
    static boolean levelLoaded;
    public static int bestScore;
    public static int totalScore;
    public static Unit targetUnit;
    public static int unitCount;

    /* Popup phases: 1 = opening, 2 = shown, 3 = closing, 4 = closed */
    private void updatePopup() 
    {
        // Phase 0 is idle and is never touched here, so a popup only runs once something sets slot
        // 9 to 1.
        if (animState[9] >= 1 && animState[9] <= 4) 
        {
            // The target height is half of slot 10, scaled by 256. For example, slot 10 = 100
            // gives 50 << 8 = 12800.
            int fullHeight = (animState[10] >> 1) << 8;
            int lineHeight = dialogSprites[1].getLineHeight() + dialogSprites[1].getLineSpacing();
            if (animState[9] == 1) 
            {
                // Each tick the height grows by half of itself plus 500, so it speeds up: 0, 500,
                // 1250, 2375, and so on. It is clamped to fullHeight below.
                animState[1] += (animState[1] >> 1) + 500;
                if (animState[1] >= fullHeight) 
                {
                    animState[1] = fullHeight;
                    animState[9] = 2;
                    return;
                }
            } 
            else if (animState[9] == 2) 
            {
                if (animState[0] == 2) 
                {
                    // The text is wrapped again on every tick, and wrappedLines[0] is used as the
                    // line count.
                    wrappedLines = dialogSprites[1].layoutText(currentText, 145);
                    // A negative key state counts as pressed. Keys 1 or 8 scroll back toward the
                    // top, and keys 2 or 14 scroll forward, three lines per press.
                    if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) 
                    {
                        if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) 
                        {
                            animState[3] -= lineHeight * 3;
                        }
                    } 
                    else 
                    {
                        animState[3] += lineHeight * 3;
                    }
                    // Offset 0 is the top, so any positive offset is pulled back to 0.
                    if (animState[3] > 0) 
                    {
                        animState[3] = 0;
                        return;
                    }
                    // Past the end, the offset is set so the last two lines stay visible rather
                    // than scrolling fully out. For example, 10 lines at height 12 gives -96.
                    if (animState[3] < wrappedLines[0] * -lineHeight) 
                    {
                        animState[3] = -((wrappedLines[0] - 2) * lineHeight);
                        return;
                    }
                } 
                else if (animState[0] == 1) 
                {
                    if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) 
                    {
                        animState[9] = 3;
                        return;
                    }
                } 
                else if (animState[0] == 3) 
                {
                    // Mode 3 stays at full height every tick, so no opening animation is left
                    // half-way.
                    animState[1] = fullHeight;
                    if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) 
                    {
                        // If more of the string remains after position slot 7, the next page is
                        // shown and the countdown restarts from slot 5. Otherwise the popup starts
                        // closing.
                        if (animState[7] < GameCanvas.getString(animState[2]).length()) 
                        {
                            startTypedText();
                            animState[4] = animState[5];
                            return;
                        }
                        animState[9] = 3;
                        return;
                    }
                } 
                else 
                {
                    // Any other mode is timed: it closes once the countdown slot drops below zero.
                    animState[4] -= GameCanvas.frameTime;
                    if (animState[4] < 0) 
                    {
                        animState[9] = 3;
                        return;
                    }
                }
            } 
            else if (animState[9] == 3) 
            {
                // Closing mirrors the opening curve. The popup is hidden and the height reset to 0
                // before phase 4.
                animState[1] -= (animState[1] >> 1) + 500;
                if (animState[1] <= 0) 
                {
                    inputLocked = false;
                    animState[1] = 0;
                    animState[9] = 4;
                    return;
                }
            } 
            else if (animState[9] == 4) 
            {
                // Phase 4 lasts exactly one tick before returning to idle, so a reader can see
                // that the popup just closed.
                animState[9] = 0;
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
        musicOn = false;
        dirty = true;
        needsRedraw = true;
        layers = new int[60];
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
        lastChoice = new int[4];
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

    public final void onPause() 
    {
        super.onPause();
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
            SoundPlayer.releaseChannels();
        }
        catch (Exception e) 
        {
        }
        super.onExit();
    }

    private void showMoreGames() 
    {
        int language = 0;
        // cardVersion values 0..6 give the same level number. Any other value falls back to level
        // 0.
        switch (cardVersion) 
        {
            case 0:
                language = 0;
                break;
            case 1:
                language = 1;
                break;
            case 2:
                language = 2;
                break;
            case 3:
                language = 3;
                break;
            case 4:
                language = 4;
                break;
            case 5:
                language = 5;
                break;
            case 6:
                language = 6;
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
        Dialog.show(GameCanvas.getString(0), language);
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
        int[] pixels = new int[width * height];
        Image image = null;
        for (i = 0; i < pixels.length; ++i) 
        {
            pixels[i] = (alpha << 24 | color);
        }
        return image = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Runs one step of level loading. Steps 14 and up all land on case 14, and orig - 14 picks the
     * unit, so step 14 + n prepares unit n. Step 3 has no case and does nothing.
     */
    private void loadGameStep(int step) 
    {
        int orig = step;
        if (step > 14) 
        {
            step = 14;
        }
        switch (step) 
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
                int saveType = this.cardState[2];
                int levelIndex = 0;
                // For difficulty 1, cardState[5] is (levelIndex + 1) * 20, from 20 up to 100.
                // Other level values leave it unchanged.
                if (saveType == 1) 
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
                else if (saveType == 2) 
                {
                    this.cardStats[this.currentSlot2][11] = this.cardState[0];
                }
                this.game = new Board(this.cardState);
                this.player = new Unit((byte) 14, this.game, 0);
                this.game.chooseKinds();
                if (this.hasSave && this.hasSavedGame(saveType)) 
                {
                    /* Restore the saved settings of this game type */
                    if (this.saveBytes == null) 
                    {
                        this.saveBytes = this.saveState();
                    }
                    // Each game type has its own block in saveBytes. Type 2 has one 48-byte block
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
                    // settings, +7 round, +8 flag or level, +12/+16/+20 extra values,
                    // +24..+44 per-type values 4 bytes apart. Single-byte reads are sign-extended.
                    this.cardState[3] = this.saveBytes[offset];
                    this.cardState[0] = this.saveBytes[offset + 2];
                    // Type 2 blocks skip cardState[1], the settings and the per-type globals.
                    if (this.cardState[2] != 2) 
                    {
                        this.cardState[1] = this.saveBytes[offset + 1];
                        this.game.handKinds[0] = this.saveBytes[offset + 3];
                        this.game.handKinds[1] = this.saveBytes[offset + 3 + 1];
                        this.game.handKinds[2] = this.saveBytes[offset + 3 + 2];
                        this.game.handKinds[3] = this.saveBytes[offset + 3 + 3];
                        switch (this.cardState[3]) 
                        {
                            case 0:
                                Board.eightKings = this.saveBytes[offset + 8] == 1;
                                Board.pointsToWin = this.saveBytes[offset + 12];
                                Board.gamesPerSet = this.saveBytes[offset + 16];
                                Board.setsToWin = this.saveBytes[offset + 20];
                                break;
                            case 1:
                                Board.jokersEnabled = this.saveBytes[offset + 8] == 1;
                                Board.pointsLimit = this.saveBytes[offset + 12];
                                Board.seatLimit = this.saveBytes[offset + 16];
                                break;
                            case 2:
                                Board.drawCycleLength = this.saveBytes[offset + 8];
                                break;
                            case 3:
                                Board.multiCardPlay = this.saveBytes[offset + 8] == 1;
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.cardState[3] != 1) 
                    {
                        this.game.round = this.saveBytes[offset + 7];
                    }
                    switch (this.cardState[3]) 
                    {
                        case 0:
                            this.game.totals[0] = this.saveBytes[offset + 24];
                            this.game.totals[1] = this.saveBytes[offset + 28];
                            this.game.totals[2] = this.saveBytes[offset + 32];
                            this.game.totals[3] = this.saveBytes[offset + 36];
                            this.game.totals[4] = this.saveBytes[offset + 40];
                            this.game.totals[5] = this.saveBytes[offset + 44];
                            break;
                        case 1:
                            // Types 1 and 2 read whole ints at each 4-byte step. Types 0 and 3
                            // read only the first byte there.
                            this.game.points[0] = this.readIntAt(offset + 24);
                            this.game.points[1] = this.readIntAt(offset + 28);
                            this.game.points[2] = this.readIntAt(offset + 32);
                            this.game.points[3] = this.readIntAt(offset + 36);
                            break;
                        case 2:
                            this.game.ratings[0] = this.readIntAt(offset + 24);
                            this.game.ratings[1] = this.readIntAt(offset + 28);
                            this.game.ratings[2] = this.readIntAt(offset + 32);
                            this.game.ratings[3] = this.readIntAt(offset + 36);
                            break;
                        case 3:
                            this.game.roundWins[0] = this.saveBytes[offset + 24];
                            this.game.roundWins[1] = this.saveBytes[offset + 28];
                            this.game.roundWins[2] = this.saveBytes[offset + 32];
                            this.game.roundWins[3] = this.saveBytes[offset + 36];
                            break;
                        default:
                            break;
                    }
                }
                // The player is attached only after any saved values are restored.
                this.game.seatPlayers(this.player);
                return;
            }
            case 2: 
            {
                if (this.dialogOpen) return;
                byte[] kinds = this.game.getKinds();
                GameCanvas.openPack("/7");
                for (int i = 0; i < kinds.length; i++) 
                {
                    byte kind;
                    // Entries of -1 and sprites already loaded are skipped, so this step can be
                    // run again without reloading.
                    if (kinds[0 + i] == -1 || this.buttonsF[kind = (byte) (0 + kinds[i])] != null) continue;
                    this.buttonsF[kind] = new Sprite();
                    this.buttonsF[kind].load(GameCanvas.readPackEntry(kind), 0);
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
                this.dialogSprites[2].buildCache(0, 1, -1, -1);
                this.dialogSprites[2].buildCache(1, 1, -1, -1);
                this.dialogSprites[2].finishBuild();
                return;
            }
            case 6: 
            {
                GameCanvas.openPack("/2");
                byte[] data = GameCanvas.readPackEntry(5);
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
                    this.cutsceneFrame = 0;
                    this.fadeDirection = -1;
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
                        for (int slot = 0; slot < this.bytesB[group]; slot++) 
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
                                for (int entry = 0; entry < this.layerCount; entry++) 
                                {
                                    if (this.layers[entry * 3 + 2] == slot) 
                                    {
                                        this.itemTarget[base + slot] = (short) this.layers[entry * 3 + 2];
                                        this.layers[entry * 3 + 2] = 0;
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
                                this.actionArgCounts[actionBase + action] = data[offset++];
                                this.actionStart[actionBase + action] = (byte) argBase;
                                this.actionCount[actionBase + action] = this.actionArgCounts[actionBase + action];
                                for (int arg = 0; arg < this.actionArgCounts[actionBase + action]; arg++) 
                                {
                                    byte opcode = data[offset++];
                                    this.opcodes[argBase + arg] = opcode;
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
                                            this.argB[argBase + arg] = data[offset++];
                                            this.paramC[argBase + arg] = data[offset++];
                                            this.argC[argBase + arg] = data[offset++];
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
                this.loadLayout(this.game.getMode());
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
                for (i = 0; i < this.layerCount; ++i) 
                {
                    // The low byte of each entry's second field selects a buttonsC slot. Values of
                    // 10 or more would fall outside the array.
                    state = this.layers[i * 3 + 1] & 0xff;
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
                    this.backgroundImage2 = GameScreen.createSolidImage(GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0x00FF_FFFF, 147);
                    this.currentItem.buildCache(0, 0, -1, -1);
                    this.currentItem.finishBuild();
                }
                for (int i = 0; i < 10; ++i) 
                {
                    if (this.buttonsC[i] == null) continue;
                    // Slot 9 is built and coloured with the theme's palette. The others use
                    // palette 0.
                    if (i == 9) 
                    {
                        this.buttonsC[9].buildCache(this.game.getMode(), 0, -1, -1);
                        this.buttonsC[9].finishBuild();
                        this.buttonsC[9].setPalette(this.game.getMode());
                        continue;
                    }
                    this.buttonsC[i].buildCache(0, 0, -1, -1);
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
                    if (this.game.role == 0) 
                    {
                        this.hudSprites[1] = new Sprite();
                        this.hudSprites[1].load(GameCanvas.readPackEntry(1), 0);
                    }
                    if (this.game.role == 3) 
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
                this.hudSprites[9].buildCache(0, 0, -1, -1);
                this.hudSprites[9].finishBuild();
                this.hudSprites[2].buildCache(0, 0, -1, -1);
                this.hudSprites[2].finishBuild();
                this.hudSprites[3].buildCache(0, 0, -1, -1);
                this.hudSprites[3].finishBuild();
                this.hudSprites[11].buildCache(0, 0, -1, -1);
                this.hudSprites[11].finishBuild();
                this.hudSprites[14].buildCache(0, 0, -1, -1);
                this.hudSprites[14].finishBuild();
                this.hudSprites[5].buildCache(0, 0, -1, -1);
                this.hudSprites[5].finishBuild();
                this.hudSprites[4].buildCache(0, 0, -1, -1);
                this.hudSprites[4].finishBuild();
                if (!this.dialogOpen) 
                {
                    if (this.game.role == 0) 
                    {
                        this.hudSprites[1].buildCache(0, 0, -1, -1);
                        this.hudSprites[1].finishBuild();
                    } 
                    else if (this.game.role == 3) 
                    {
                        this.hudSprites[0].buildCache(0, 0, -1, -1);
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
                    this.musicTrack = this.game.getMode();
                } 
                else 
                {
                    this.musicTrack = 5;
                }
                SoundPlayer.loadSound("/3", 1);
                SoundPlayer.loadSound("/3", 2);
                SoundPlayer.loadSound("/3", 3 + this.musicTrack);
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
                this.game.hands[i].initRenderer();
                this.game.hands[i].setState((byte) 1);
                break;
            }
            default:
                break;
        }
    }

private int cursor;
private static boolean bonusAwarded;
private int elapsedTicks;
public boolean running;
private SoundPlayer cursorMenu;
private SoundPlayer titlePlayer;
private SoundPlayer menuPlayer;
private SoundPlayer animation;
SoundPlayer cardPicker;
SoundPlayer overlayPlayer;
private SoundPlayer bannerPlayer;
private SoundPlayer buttonCursor;
private SoundPlayer popupPlayer;
private SoundPlayer markerPlayer;
private SoundPlayer effectPlayer;
private int[] stackCursors;
private int[] choiceStack;
private int stackTop;
private int cursorY;
private int dragY;
private int animTick2;
private int animX;
boolean deviceFlag;
private static int currentSlot;
private static int helpPage;
private static int loadedHelpPage;
private int savedLeftLabel;
private int savedRightLabel;
private int handleW;
private int choiceIndex;
private int choiceSub;
private byte[] cardStatus;
private static int comboTimer = -1;
private int animFrame;
private SoundPlayer[] widgets;
private String[] namesList = {"/ES"};
public static int[] buttonHeld = {-1, -1, -1, -1};
public static int claimedRank;
public static Unit challenger;
public static Unit claimant;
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
            game.tiles = null;
            for (int i = 0; i < game.hands.length; i++) {
                game.hands[i] = null;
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
        // musicTrack shifts which sound from slot 3 up is released. At -1 this is slot 2, already
        // released above.
        SoundPlayer.releaseSound(3 + musicTrack);
        SoundPlayer.releaseSound(9);
        SoundPlayer.releaseSound(10);
        SoundPlayer.releaseSound(11);
        SoundPlayer.releaseSound(13);
        SoundPlayer.releaseSound(14);
        SoundPlayer.releaseSound(15);
        GameCanvas.freeMemory();
    }

    // Releases every frame of one animation, or of all animations when palette is -1.
    private static void releaseSpriteFrames(Sprite sprite, int palette) {
        if (sprite == null) {
            return;
        }
        // -1 recurses once per animation index. The recursive calls never pass -1, so the
        // recursion is only one level deep.
        if (palette == -1) {
            for (int j = 0; j < sprite.paletteCount; j++) {
                releaseSpriteFrames(sprite, j);
            }
        } else {
            for (int j = 0; j < sprite.getModuleCount(); j++) {
                sprite.releaseFrame(palette, j);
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

    private void pushStep(int value) {
        // Screen state 2 on the row being left reloads string set 1 before the push.
        if (menuTable[choiceStack[stackTop]][0] == 2) {
            GameCanvas.loadStrings(currentLabel, 1);
        }
        // Pushes the chosen row. stackTop moves first so that changeStep writes into the new slot
        // and the parent stays below it. Only the 10 slots allocated in initBuffers exist.
        stackTop++;
        changeStep(value);
        // A row with no options is a leaf: its screen state selects the action to run.
        if (optionCount == 0) {
            cursor = 0;
            switch (this.screenState) {
                case -1:
                case 0:
                case 17:
                case 20:
                case 28:
                    this.dirty = true;
                    this.confirmed = false;
                    return;
                case 2:
                    {
                        int firstPage = 0;
                        int lastPage = 0;
                        // Scans helpPageRanges from the last row down, so the last row whose column 0
                        // matches the target wins. With no match, both coordinates stay 0.
                        for (int g = helpPageRanges.length - 1; g > -1; g--) {
                            if (menuTable[this.choiceStack[this.stackTop]][2] == helpPageRanges[g][0]) {
                                firstPage = helpPageRanges[g][1];
                                lastPage = helpPageRanges[g][2];
                                break;
                            }
                        }
                        GameCanvas.loadStrings(currentLabel, 1);
                        int type = 0;
                        int target = menuTable[this.choiceStack[this.stackTop]][2];
                        int hi = lastPage;
                        int lo = firstPage;
                        int code = target;
                        maxScrollLine = type;
                        helpTitleId = code;
                        firstHelpPage = lo;
                        lastHelpPage = hi;
                        helpPage = lo;
                        loadedHelpPage = -1;
                        this.cursor = 0;
                        setLabels(menuTable[this.choiceStack[this.stackTop]][4], menuTable[this.choiceStack[this.stackTop]][5]);
                        this.dirty = true;
                        return;
                    }
                case 3:
                    // Sprite 10 is rebuilt from its pack each time state 3 is entered. The pack is
                    // closed before the frames are loaded.
                    boardSprites[10] = null;
                    boardSprites[10] = new Sprite();
                    GameCanvas.openPack("/5");
                    boardSprites[10].load(GameCanvas.readPackEntry(10), 0);
                    GameCanvas.closePack();
                    boardSprites[10].buildCache(0, 0, -1, -1);
                    boardSprites[10].finishBuild();
                    this.animation = new SoundPlayer(boardSprites[10], 0, 0);
                    this.animation.play(0, -1);
                    this.animFrame = 72;
                    this.elapsedTicks = 0;
                    this.animating2 = false;
                    this.coins = 0;
                    this.elapsedTicks = 0;
                    setLabels(menuTable[this.choiceStack[this.stackTop]][4], menuTable[this.choiceStack[this.stackTop]][5]);
                    this.dirty = true;
                    SoundPlayer.stopAll();
                    return;
                case 12:
                case 13:
                case 14:
                    // States 12, 13 and 14 map to save slots 0, 1 and 2.
                    this.currentSlot2 = this.screenState - 12;
                    // An empty slot name opens text entry at step 50 with a fresh buffer.
                    if (this.getSlotName(this.screenState - 12).length() == 0) {
                        this.inputBuffer = new StringBuffer();
                        this.changeStep(50);
                        return;
                    }
                    this.pressedFlag = false;
                    // With hasSavedGame(2), the path goes through step 123 by a nested push instead of
                    // going straight to step 29.
                    if (this.hasSavedGame(2)) {
                        setConfirmDialog(138, 89, 90);
                        this.pushStep(123);
                        return;
                    }
                    this.changeStep(29);
                    return;
                case 18:
                    setLabels(this.savedLeftLabel, this.savedRightLabel);
                    this.gameOver = false;
                    this.dirty = true;
                    this.timer = 50;
                    return;
                case 21:
                    // Pops the row just pushed. When text was entered, the name is saved and that
                    // slot is replaced by step 57; otherwise nothing is saved.
                    this.stackTop--;
                    if (this.inputBuffer.length() > 0) {
                        this.setSlot(this.currentSlot2, this.inputBuffer.toString());
                        this.changeStep(57);
                        return;
                    }
                    break;
                case 22:
                    this.changeStep(29);
                    return;
                case 24:
                    // Forces a single option with the cursor on it.
                    this.cursorY = 0;
                    this.optionCount = 1;
                    break;
                case 31:
                    this.dirty = true;
                    this.confirmed = true;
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
        while (optionCount > cursorY && (menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] == -1 || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 2
                || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 3 || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 4 || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 9
                || menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 5)) {
            cursorY++;
        }
    }

    private void enterStep(int step) {
        GameCanvas.resetKeys();
        if (GameCanvas.gameState == 9 && screenState == 4) {
            // screenState still holds the state being left here, so sound 0 starts when leaving
            // state 4 during game state 9. Its fourth argument is 100 with sound on and 0
            // otherwise.
            SoundPlayer.playSound(0, 0, 0, musicOn ? 100 : 0, 0);
        }
        screenState = menuTable[step][0];
        scrolling = false;
        // From here on the row is read from choiceStack[stackTop], not from step. Callers store
        // step there first, as changeStep does. initBuffers relies on the fresh stack already
        // holding 0.
        optionCount = menuTable[choiceStack[stackTop]].length - 6;
        skipHiddenOptions();
        dragY = 124;
        // skipHiddenOptions leaves cursorY equal to optionCount when no row is selectable, so the
        // bound check must come before the row lookup. When the first selectable row is a text
        // field (kind 8), label 7 appears only once the buffer holds text, and inputBuffer must
        // already exist.
        if (optionCount > 0 && cursorY < optionCount && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 8) {
            if (inputBuffer.length() > 0) {
                setLabels(7, menuTable[choiceStack[stackTop]][5]);
            } else {
                setLabels(-1, menuTable[choiceStack[stackTop]][5]);
            }
        } else {
            setLabels(menuTable[choiceStack[stackTop]][4], menuTable[choiceStack[stackTop]][5]);
        }
        if (screenState == 4) {
            // Screen state 4 hands over to commitCharacterChoice and returns before the state-25 cursor
            // reset.
            commitCharacterChoice();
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
                releaseSpriteFrames(boardSprites[13], 0);
                releaseSpriteFrames(boardSprites[7], 0);
                releaseSpriteFrames(boardSprites[6], 0);
                break;
            case 57:
                releaseSpriteFrames(boardSprites[8], 0);
                releaseSpriteFrames(boardSprites[8], 1);
                releaseSpriteFrames(boardSprites[9], 0);
                break;
            case 122:
                releaseSpriteFrames(boardSprites[14], 0);
                this.cursorMenu = null;
                break;
        }
        int next = step;
        switch (next) {
            case 29:
                boardSprites[13].buildCache(0, 0, -1, -1);
                boardSprites[7].buildCache(0, 0, -1, -1);
                boardSprites[6].buildCache(0, 0, -1, -1);
                break;
            case 57:
                boardSprites[8].buildCache(0, 0, -1, -1);
                boardSprites[8].buildCache(1, 0, -1, -1);
                boardSprites[9].buildCache(0, 0, -1, -1);
                break;
            case 122:
                boardSprites[14].buildCache(0, 0, -1, -1);
                this.cursorMenu = new SoundPlayer(boardSprites[14], GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 45);
                this.cursorMenu.play(0, -1);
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
            if (screenState < 18 && this.screenState != 1 && this.screenState != 22 && this.screenState != 8 && GameCanvas.gameState < 10) {
                Sprite bar = boardSprites[9];
                int tick = this.animTick2 >> 8;
                int barY = GameCanvas.screenWidth() + 130 - tick;
                if (tick == 0) {
                    // animX is re-rolled on every frame whose tick is still 0, so the value picked
                    // on the fifth frame is the one kept.
                    this.animX = GameCanvas.random(0, 3);
                }
                if (tick < 110) {
                    // animTick2 is fixed point with 8 fraction bits and becomes 4t + 1 each frame:
                    // 0, 1, 5, 21, 85, 341, 1365, 5461, 21845, 87381. Its whole part, tick, is 0
                    // for the first five frames and then 1, 5, 21, 85 and 341. Growth therefore
                    // stops after nine frames and the bar settles at y 270.
                    this.animTick2 += 1 + this.animTick2 * 3;
                }
                GameCanvas.graphics.setColor(65280);
                if (tick < 110) {
                    bar.paintFrame(GameCanvas.graphics, this.animX, barY, 200, 0);
                } else {
                    bar.paintFrame(GameCanvas.graphics, this.animX, 270, 200, 0);
                }
            } else {
                // Leaving the animated states zeroes the counter, so the bar slides in again the
                // next time one of them is shown.
                this.animTick2 = 0;
            }
            drawHeader();
            // State 26 shows only the centered text 133 and the labels, without option rows.
            if (screenState == 26) {
                String text = GameCanvas.getString(133);
                drawStyledText(dialogSprites[1], 0, text, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight() >> 1, 0, 17);
                drawLabels();
                return;
            }
            int rowY = dragY;
            for (int row = 0; row < this.optionCount; row++) {
                short optionIndex = menuTable[this.choiceStack[this.stackTop]][row + 6];
                // Style 0 marks the selected row and 1 the rest. A comboTimer of -1 means no timer
                // runs, so the selected row stays marked.
                int highlight = 1;
                // The selected row blinks while the combo timer runs.
                if (this.cursorY == row && ((comboTimer & 1) == 0 || comboTimer == -1)) {
                    highlight = 0;
                }
                if (menuTable[optionIndex][3] == 2) {
                    // Kind-2 rows are 10-pixel spacers; they draw nothing and never get the
                    // cursor.
                    rowY += 10;
                } else {
                    switch (menuTable[optionIndex][3]) {
                        case 1:
                            {
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                if (menuTable[opt][1] != -1) {
                                    String label;
                                    String value;
                                    boolean hasArrows = false;
                                    if (menuTable[opt][1] == -2) {
                                        label = this.getEntryText(opt);
                                    } else {
                                        label = GameCanvas.getString(menuTable[opt][1]);
                                    }
                                    dialogSprites[2].measure(label);
                                    switch (menuTable[opt][1]) {
                                        case -2:
                                            {
                                                String text = " <(TBD)>";
                                                switch (menuTable[opt][0]) {
                                                    case 8:
                                                        text = "";
                                                        break;
                                                }
                                                value = text;
                                                break;
                                            }
                                        case 25:
                                            value = this.musicOn ? GameCanvas.getString(30) : GameCanvas.getString(31);
                                            hasArrows = true;
                                            break;
                                        case 26:
                                            value = this.effectsOn ? GameCanvas.getString(30) : GameCanvas.getString(31);
                                            hasArrows = true;
                                            break;
                                        case 27:
                                            // musicTrack and effectSound are shown one-based, and -1
                                            // is shown as text 31, like a switched-off setting.
                                            value = this.musicTrack > -1
                                                    ? (new StringBuffer()).append("").append(this.musicTrack + 1).toString()
                                                    : GameCanvas.getString(31);
                                            hasArrows = true;
                                            break;
                                        case 28:
                                            value = this.effectSound > -1
                                                    ? (new StringBuffer()).append("").append(this.effectSound + 1).toString()
                                                    : GameCanvas.getString(31);
                                            hasArrows = true;
                                            break;
                                        case 29:
                                            value = this.tipsOn ? GameCanvas.getString(30) : GameCanvas.getString(31);
                                            hasArrows = true;
                                            break;
                                        case 104:
                                        case 105:
                                            // cardState[1] picks among consecutive texts starting
                                            // at 106.
                                            value = GameCanvas.getString(106 + this.cardState[1]);
                                            hasArrows = true;
                                            break;
                                        case 112:
                                            value = Board.eightKings ? GameCanvas.getString(89) : GameCanvas.getString(90);
                                            hasArrows = true;
                                            break;
                                        case 113:
                                            value = (new StringBuffer()).append("").append(Board.pointsToWin).toString();
                                            hasArrows = true;
                                            break;
                                        case 114:
                                            value = (new StringBuffer()).append("").append(Board.setsToWin).toString();
                                            hasArrows = true;
                                            break;
                                        case 115:
                                            value = (new StringBuffer()).append("").append(Board.pointsLimit).toString();
                                            hasArrows = true;
                                            break;
                                        case 116:
                                            value = Board.extraOption ? GameCanvas.getString(89) : GameCanvas.getString(90);
                                            hasArrows = true;
                                            break;
                                        case 118:
                                            value = Board.jokersEnabled ? GameCanvas.getString(89) : GameCanvas.getString(90);
                                            hasArrows = true;
                                            break;
                                        case 119:
                                            value = (new StringBuffer()).append("").append(Board.seatLimit).toString();
                                            hasArrows = true;
                                            break;
                                        case 120:
                                            value = (new StringBuffer()).append("").append(Board.drawCycleLength).toString();
                                            hasArrows = true;
                                            break;
                                        case 121:
                                            value = (new StringBuffer()).append("").append(Board.multiCardPlay ? 3 : 1).toString();
                                            hasArrows = true;
                                            break;
                                        case 163:
                                            value = this.musicOn ? GameCanvas.getString(168) : GameCanvas.getString(169);
                                            hasArrows = true;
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
                                        if (hasArrows) {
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
                                int lineHeight = dialogSprites[1].getLineHeight();
                                int lineGap = dialogSprites[1].getLineSpacing();
                                int extra = 0;
                                String label;
                                if (menuTable[opt][1] == -2) {
                                    label = this.getEntryText(opt);
                                } else {
                                    label = GameCanvas.getString(menuTable[opt][1]);
                                }
                                drawStyledText(dialogSprites[1], 0, label, GameCanvas.screenWidth() >> 1, y, GameCanvas.screenWidth(), GameCanvas.screenHeight() - y, 0, 17);
                                if (this.textLayout != null) {
                                    extra = (lineHeight + lineGap) * (this.textLayout[0] - 1);
                                }
                                // A kind-5 text block advances rowY by one line height plus gap
                                // for each extra line in textLayout[0]. In states 10 and 29 the
                                // next row is instead pinned to y 245, which becomes 265 after the
                                // usual 20-pixel step.
                                rowY = start + extra;
                                if (this.screenState != 10 && this.screenState != 29) {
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
                                String label = this.getEntryText(opt);
                                dialogSprites[2].measure(label);
                                int arrowGap = (Sprite.measuredWidth >> 1) + 2;
                                drawText(dialogSprites[2], flag, label, GameCanvas.screenWidth() >> 1, y, 17);
                                drawArrowShape(0, (GameCanvas.screenWidth() >> 1) - arrowGap, y - 4, 12, 16777215);
                                drawArrowShape(1, (GameCanvas.screenWidth() >> 1) + arrowGap, y - 4, 12, 16777215);
                                setLabels(0, 5);
                                // Uses the static currentSlot; an empty name in that slot drops
                                // the first label.
                                if (this.getSlotName(currentSlot).length() == 0) {
                                    setLabels(-1, 5);
                                }
                                break;
                            }
                        case 8:
                            {
                                int flag = highlight;
                                int y = rowY;
                                int lineH = dialogSprites[1].getLineHeight();
                                int lineGap = dialogSprites[1].getLineSpacing();
                                GameCanvas.setDrawColor(0);
                                // Minus binds before the shift, so (W - 150) >> 1 centers the
                                // 150-pixel field. With W 240 the field starts at x 45.
                                GameCanvas.fillRect(GameCanvas.screenWidth() - 150 >> 1, y, 150, lineH + lineGap + 1);
                                GameCanvas.setDrawColor(16777215);
                                GameCanvas.drawRect(GameCanvas.screenWidth() - 150 >> 1, y - 1, 150, lineH + lineGap + 1);
                                int textY = y + (lineGap >> 1);
                                drawText(dialogSprites[1], 0, this.inputBuffer.toString(), GameCanvas.screenWidth() >> 1, textY, 17);
                                dialogSprites[1].measure(this.inputBuffer.toString());
                                if (flag == 0) {
                                    // Blinking caret after the entered text.
                                    int caretStart;
                                    // The caret sits 2 pixels right of the centered text's right
                                    // edge. With W 240 and text 100 wide, (240 + 100) >> 1 is 170,
                                    // plus 2 gives 172.
                                    int caretX = caretStart = (GameCanvas.screenWidth() + Sprite.measuredWidth >> 1) + 2;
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
                                if (menuTable[opt][1] != -1) {
                                    int lineH = dialogSprites[1].getLineHeight();
                                    String label;
                                    if (menuTable[opt][1] == -2) {
                                        label = this.getEntryText(opt);
                                    } else {
                                        label = GameCanvas.getString(menuTable[opt][1]);
                                    }
                                    drawTitleBar(y + lineH);
                                    drawStyledText(dialogSprites[1], 1, label, GameCanvas.screenWidth() - (GameCanvas.screenWidth() >> 5), y, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 24);
                                }
                                break;
                            }
                        case 10:
                            {
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                if (menuTable[opt][1] != -1) {
                                    int lineH = dialogSprites[1].getLineHeight();
                                    String label;
                                    if (menuTable[opt][1] == -2) {
                                        label = this.getEntryText(opt);
                                    } else {
                                        label = GameCanvas.getString(menuTable[opt][1]);
                                    }
                                    drawTitleBar(y + lineH);
                                    if (flag == 1) {
                                        flag = 1;
                                    }
                                    drawText(dialogSprites[1], flag, label, GameCanvas.screenWidth() >> 1, y, 17);
                                }
                                break;
                            }
                        default:
                            {
                                if (!Dialog.isSupported() && menuTable[optionIndex][0] == 5) {
                                    // Without dialog support, state-5 rows are hidden. Subtracting
                                    // 20 cancels the 20 added after the switch, so these rows take
                                    // no space.
                                    rowY -= 20;
                                    break;
                                }
                                int flag = highlight;
                                int y = rowY;
                                short opt = optionIndex;
                                if (menuTable[opt][1] != -1) {
                                    String label;
                                    if (menuTable[opt][1] == -2) {
                                        label = this.getEntryText(opt);
                                    } else {
                                        short textId;
                                        label = GameCanvas.getString(textId = menuTable[opt][1]);
                                        // In state 18, texts 165 and 166 get text 167 appended.
                                        if (this.screenState == 18 && (textId == 165 || textId == 166)) {
                                            label = (new StringBuffer()).append(label).append(GameCanvas.getString(167)).toString();
                                        } else if (this.screenState == 22) {
                                            // In state 22, labels 17, 18 and 19 take the three
                                            // consecutive texts from CARD_SLOTS column 0 of the
                                            // chosen card, the last one on a new line.
                                            if (menuTable[opt][1] == 17) {
                                                label = (new StringBuffer()).append(label).append(" ")
                                                        .append(GameCanvas.getString(CARD_SLOTS[this.choiceIndex][0])).toString();
                                            } else if (menuTable[opt][1] == 18) {
                                                label = (new StringBuffer()).append(label).append(" ")
                                                        .append(GameCanvas.getString(CARD_SLOTS[this.choiceIndex][0] + 1)).toString();
                                            } else if (menuTable[opt][1] == 19) {
                                                label = (new StringBuffer()).append(label).append("\n")
                                                        .append(GameCanvas.getString(CARD_SLOTS[this.choiceIndex][0] + 2)).toString();
                                            }
                                        }
                                    }
                                    boolean hasLeftArrow = menuTable[opt][1] == 6;
                                    boolean hasRightArrow = menuTable[opt][1] == 7;
                                    this.drawOption(label, y, flag, hasLeftArrow, hasRightArrow);
                                }
                                break;
                            }
                    }
                    // The cursor sprite is skipped on kind-7 rows, which draw their own arrows. It
                    // is placed at rowY after the kind's own adjustment.
                    if (this.cursorY == row && menuTable[optionIndex][3] != 7) {
                        this.buttonCursor.setOffset(18, rowY + 3);
                        this.buttonCursor.draw();
                        this.buttonCursor.update();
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
        // labels, and labels needs at least nine slots. Set 1 is then loaded back so later getString
        // calls read it.
        GameCanvas.loadStrings(currentLabel = namesList[cardVersion], 0);
        for (int i = 0; i < 9; i++) {
            labels[i] = GameCanvas.getString(i + 0);
        }
        GameCanvas.loadStrings(currentLabel, 1);
    }

    private void drawBackground() {
        boardSprites[0].paintFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth() >> 1, 0, 0);
        boardSprites[0].paintFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight(), 0);
        // State 3 shows the starfield in place of board sprite 1.
        if (screenState == 3) {
            drawStarfield();
        } else if (GameCanvas.gameState < 10) {
            boardSprites[1].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, 0, 0);
        }
        if (screenState == 2 || screenState == 30) {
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
            drawStateBackground();
            if (screenState == 0) {
                boardSprites[1].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, 0, 0);
            }
        }
    }


    private static int sceneIndex;
    private static int sceneStep;
    public static int[] counters;
    public Unit currentEntity;
    static boolean started;
    public boolean ready;
    private int hintTextId;
    private int hintX;
    private int hintMinX;
    private boolean hintPending;
    private boolean hintShown;
    private int maxSlots;
    private int optionIndex;
    private static int dialogTextId;
    private static int dialogYesId;
    private static int dialogNoId;
    private static boolean cursorMoving;
    private static int cursorTarget;
    private static int currentScroll;
    private static boolean leftArrowEnabled = true;
    private static boolean rightArrowEnabled = true;
    private static String[] menuLabels;
    public static int[] selectedItems = {-1, -1, -1, -1};
    static int frameDelay;
    public static int selectedMode;

    private static void drawTitleBar(int bottomY) {
        GameCanvas.setDrawColor(0xF8B008);
        // A 4-pixel bar ends at bottomY, with a 1-pixel line one row above its top.
        GameCanvas.fillRect(0, bottomY - 4, GameCanvas.screenWidth(), 4);
        GameCanvas.fillRect(0, bottomY - 6, GameCanvas.screenWidth(), 1);
    }

    private static void drawTitleSprites() {
        boardSprites[0].paintFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth() >> 1, 0, 0);
        boardSprites[0].paintFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight(), 0);
        // The second title sprite is drawn only in game states below 10.
        if (GameCanvas.gameState < 10) {
            boardSprites[1].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, 0, 0);
        }
    }

    /**
     * Moves the selection cursor towards the given line, sliding while the cursor is in motion.
     */
    private void moveCursor(int textWidth, int targetY) {
        int height = dialogSprites[2].getLineHeight();
        int linePadding = dialogSprites[2].getLineSpacing();
        if (!cursorMoving) {
            // The shift binds looser than the subtraction, so this adds (height - linePadding) / 2
            // and centres the cursor on the line.
            currentScroll = targetY + (height - linePadding >> 1);
        } else {
            int step;
            // The cursor covers half the remaining distance each frame and snaps once that half
            // rounds to 0. From 100 to 140 it moves through 120, 130, 135, 137, 138, 139 and then
            // snaps to 140.
            if ((step = (cursorTarget = targetY + (height - linePadding >> 1)) - currentScroll >> 1) == 0) {
                cursorMoving = false;
                currentScroll = cursorTarget;
            } else {
                currentScroll += step;
            }
        }
        itemCursor.setOffset((GameCanvas.screenWidth() >> 1) + (textWidth >> 1), currentScroll - 6);
        itemCursor.update();
        itemCursor.draw();
    }

    private void drawStateBackground() {
        if (GameCanvas.gameState != 14) {
            int wmid = GameCanvas.screenWidth() >> 1;
            boardSprites[5].paintFrame(GameCanvas.graphics, 0, wmid, 0, 0);
            // hintShown still holds the previous frame's result here, because it is updated further
            // down.
            if (hintShown) {
                boardSprites[5].paintFrame(GameCanvas.graphics, 2, wmid, GameCanvas.screenHeight(), 0);
            }
            //Hint handling
            int hintIndex = 0;
            int text = -1;
            // hintX holds the hint's x position in 8.8 fixed point, so shifting right by 8 gives
            // whole pixels. It is read before this frame's scroll step, so the text is drawn one
            // step behind.
            int mpos = hintX >> 8;
            Sprite hSprite = dialogSprites[1];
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
                hintX = GameCanvas.screenWidth() << 8;
                hintShown = false;
            } else {
                if (hintPending) {
                    if (TriggerTable.triggers[hintIndex].length >= 4) {
                        text = TriggerTable.triggers[hintIndex][3];
                    }
                    hintPending = false;
                }
                hintShown = true;
                // The text is re-measured and the scroll restarted only when the hint changes, so
                // a hint that stays the same keeps scrolling.
                if (text != hintTextId) {
                    hintTextId = text;
                    hSprite.measure(GameCanvas.getString(hintTextId));
                    hintMinX = -(Sprite.measuredWidth << 8);
                    hintX = GameCanvas.screenWidth() << 8;
                }
                drawText(hSprite, 3, GameCanvas.getString(hintTextId), mpos, 288, 20);
                //scroll the hint
                hintX -= 0x02BC;
                // hintMinX is minus the text width in fixed point, so the hint restarts at the
                // right edge only once its last pixel has left the left edge.
                if (hintX < hintMinX) {
                    hintX = GameCanvas.screenWidth() << 8;
                }
            }
            boardSprites[5].paintFrame(GameCanvas.graphics, 1, wmid, GameCanvas.screenHeight(), 0);
        }
    }

    private static void clearScreen() {
        Sprite hSprite = boardSprites[5];
        int wmid = GameCanvas.screenWidth() >> 1;
        GameCanvas.graphics.setColor(0x193753);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        hSprite.paintFrame(GameCanvas.graphics, 0, wmid, 0, 0);
        hSprite.paintFrame(GameCanvas.graphics, 1, wmid, GameCanvas.screenHeight(), 0);
    }

    private void drawMenuBackground() {
        if (GameCanvas.gameState != 14) {
            if (boardSprites[0] != null) {
                drawBackground();
                return;
            }
        } else {
            drawBottomPanel();
            // In game state 14, screen states 2 and 30 get a plain fill. The tiled background is skipped in
            // screen states 28, 20 and -1.
            if (screenState == 2 || screenState == 30) {
                clearScreen(0);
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
        Sprite sprite = dialogSprites[0];
        if (screenState == 2) {
            sprite = dialogSprites[2];
        }
        // Menu 50 measures with a trailing space.
        if (choiceStack != null && choiceStack[stackTop] == 50) {
            sprite.measure(text + " ");
        } else {
            sprite.measure(text);
        }
        int w = Sprite.measuredWidth;
        // Line height is kept in sixteenths (shifted left by 4) and halved where it is used.
        int lineHeight = sprite.getLineSpacing() << 4;
        int y = 0;
        GameCanvas.setDrawColor(0);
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
                    drawText(sprite, 0, drawThis, (GameCanvas.screenWidth() >> 1) - (Sprite.measuredWidth >> 1),
                            y + (lineHeight >> 1), 20);
                    y += (lineHeight >> 1) + Sprite.textHeight;
                    drawThis = "";
                }
            }
        } else {
            drawText(sprite, 1, text, GameCanvas.screenWidth() >> 1, y + (lineHeight >> 1), 17);
        }
    }

    private void drawDescription() {
        if (menuTable[choiceStack[stackTop]][2] > 0) {
            drawWrappedText(GameCanvas.getString(menuTable[choiceStack[stackTop]][2]));
        }
    }

    /**
     * Draws an option. Options with arrows are drawn with the arrow frame and a blinking arrow after the text.
     */
    private void drawOption(String text, int y, int frame, boolean leftArrow, boolean rightArrow) {
        dialogSprites[2].measure(text);
        if (leftArrow || rightArrow) {
            frame = 2;
        }
        drawText(dialogSprites[2], frame, text, 33, y, 20);
        if (leftArrow || rightArrow) {
            // A disabled arrow is never drawn. An enabled one is hidden every other blink phase.
            if (leftArrow && !leftArrowEnabled || rightArrow && !rightArrowEnabled) {
                return;
            }
            if (pulse(500)) {
                return;
            }
            // The arrow sits right after the text, using the width measured at the top of this
            // method.
            menuSprites[1].paintFrame(GameCanvas.graphics, 2, 33 + Sprite.measuredWidth, y, 0, 0, 0);
        }
    }

    private void drawMenuList() {
        int height = dialogSprites[2].getLineHeight();
        int linePadding = dialogSprites[2].getLineSpacing();
        if (dirty) {
            drawMenuBackground();
            // menuLabels is paired per option: even indices are option labels and odd ones are
            // headings. Cursor row 2 shows heading 5.
            drawText(dialogSprites[2], 0, menuLabels[(cursorY << 1) + 1], GameCanvas.screenWidth() >> 1,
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
        cursor = cardStats[currentSlot2][11];
        selectedCell = cardStats[currentSlot2][11];
        optionCount = cellFlags.length;
        resetCounters();
        int[] bounds = new int[4];
        boardSprites[6].getBounds(bounds, 6, selectedCell, GameCanvas.screenWidth() >> 1,
                GameCanvas.screenHeight() >> 1, 0);
        // Centre of the bounds minus 1. Left 10 and right 30 give 10 + 10 - 1 = 19.
        centerX = bounds[0] + (bounds[2] - bounds[0] >> 1) - 1;
        centerY = bounds[1] + (bounds[3] - bounds[1] >> 1) - 1;
        animPhase = 0;
        SoundPlayer.playSound(0, 0, 0, musicOn ? 100 : 0, 0);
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
                        || !Dialog.isSupported() && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][0] == 5) {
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
                        || !Dialog.isSupported() && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][0] == 5) {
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
                        setLabels(7, menuTable[choiceStack[stackTop]][5]);
                    } else {
                        setLabels(-1, menuTable[choiceStack[stackTop]][5]);
                    }
                } else {
                    setLabels(menuTable[choiceStack[stackTop]][4], menuTable[choiceStack[stackTop]][5]);
                }
            }
            // The move sound plays only for a real change within range, not for a skip.
            if (prevY != cursorY && prevY != -1 && cursorY < optionCount) {
                SoundPlayer.playSound(1, 15, 1, effectsOn ? 100 : 0, 0);
            }
            return;
        }
    }

    private String getEntryText(int act) {
        String entryText;
        switch (menuTable[act][0]) {
            case 8:
                entryText = GameCanvas.getString(98);
                break;
            case 12:
            case 13:
            case 14:
                // Kinds 12 to 14 map to slots 0 to 2. An empty slot shows text 12 and, when
                // highlighted, asks for the alternate hint.
                if ((entryText = getSlotName(menuTable[act][0] - 12)) != null && entryText.length() != 0) {
                    break;
                }
                entryText = GameCanvas.getString(12);
                if (menuTable[choiceStack[stackTop]][6 + cursorY] == act) {
                    hintPending = true;
                }
                break;
            case 17:
                if ((entryText = getSlotName(currentSlot)).length() == 0) {
                    // Slot numbers are shown 1-based.
                    entryText = GameCanvas.getString(14) + " " + (currentSlot + 1);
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
                    showMoreGames();
                    return;
                }
                short chosenRow = 0;
                // No click sounds for actions 25 and 26, in states 4 and 8, or when leftLabelIndex is
                // -1. Type 1 entries use sound 15 and others use 14.
                if (screenState != 4 && cursorY < optionCount && screenState != 8
                        && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] != 25
                        && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][1] != 26 && leftLabelIndex != -1) {
                    if (screenState != 4 && cursorY < optionCount
                            && menuTable[menuTable[choiceStack[stackTop]][6 + cursorY]][3] == 1 && screenState != 8) {
                        SoundPlayer.playSound(1, 15, 1, effectsOn ? 100 : 0, 0);
                    } else {
                        SoundPlayer.playSound(1, 14, 1, effectsOn ? 100 : 0, 0);
                    }
                }
                if (screenState == 4) {
                    // With optionIndex 4 or more, chosenRow stays 0 and row 0 is dispatched below.
                    if (optionIndex < 4) {
                        cardState[0] = cursor;
                        cardState[3] = optionIndex;
                        enterState(10);
                        return;
                    }
                } else if (screenState == 26) {
                    chosenRow = 54;
                } else {
                    if (menuTable[choiceStack[stackTop]][4] == -1) {
                        return;
                    }
                    chosenRow = menuTable[choiceStack[stackTop]][6 + cursorY];
                }
                // On the root screen, kinds 7 and 8 open a confirm dialog (text 138, action 123)
                // when a save of that type exists, instead of starting anew.
                if (screenState == 0 && (menuTable[chosenRow][0] == 7 || menuTable[chosenRow][0] == 8)) {
                    int saveType = menuTable[chosenRow][0] == 7 ? 0 : 1;
                    if (hasSavedGame(saveType)) {
                        cardState[2] = saveType;
                        setConfirmDialog(138, 89, 90);
                        pushStep(123);
                        return;
                    }
                }
                switch (menuTable[chosenRow][3]) {
                    case 0:
                    case 7:
                    case 10:
                        switch (menuTable[chosenRow][0]) {
                            case 8:
                                Board.multiCardPlay = true;
                                Board.drawCycleLength = 10;
                                Board.eightKings = true;
                                Board.pointsToWin = 30;
                                Board.gamesPerSet = 3;
                                Board.setsToWin = 3;
                                Board.pointsLimit = 100;
                                Board.jokersEnabled = true;
                                Board.seatLimit = 4;
                                cardState[1] = 0;
                                // falls through
                            case -1:
                                if (GameCanvas.gameState != 14) {
                                    setConfirmDialog(88, 89, 90);
                                } else {
                                    setConfirmDialog(170, 172, 173);
                                }
                                break;
                            case 5:
                                showMoreGames();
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
                                    cardState[0] = GameCanvas.random(0, 5);
                                    dirty = true;
                                    //random settings for the chosen category
                                    switch (cardState[3]) {
                                        case 0:
                                            Board.eightKings = GameCanvas.random(0, 2) == 0;
                                            Board.pointsToWin = GameCanvas.random(0, 2) == 0 ? 30 : 40;
                                            int roundsChoice = GameCanvas.random(0, 2);
                                            Board.gamesPerSet = 3;
                                            Board.setsToWin = roundsChoice == 0 ? 1 : 3;
                                            break;
                                        case 1:
                                            Board.pointsLimit = GameCanvas.random(0, 2) == 0 ? 100 : 50;
                                            Board.jokersEnabled = GameCanvas.random(0, 2) == 0;
                                            Board.seatLimit = 4;
                                            break;
                                        case 2:
                                            Board.drawCycleLength = GameCanvas.random(0, 2) == 0
                                                    ? 10 : Board.quotaValues.length;
                                            break;
                                        case 3:
                                            Board.multiCardPlay = GameCanvas.random(0, 2) == 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    cardState[1] = GameCanvas.random(0, 4);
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
                                    setConfirmDialog(67, 89, 90);
                                    break;
                                }
                                return;
                            case 20:
                                setConfirmDialog(171, 172, 173);
                                break;
                            case 28:
                                setConfirmDialog(193, 172, 173);
                                break;
                            default:
                                break;
                        }
                        pushStep(chosenRow);
                        dirty = true;
                        return;
                    case 6:
                        dirty = true;
                        return;
                    default:
                        if (menuTable[chosenRow][3] == 1 && (menuTable[chosenRow][1] == 13 || menuTable[chosenRow][1] == 123)) {
                            pushStep(chosenRow);
                            dirty = true;
                            return;
                        }
                        if (menuTable[chosenRow][0] == 8) {
                            cardState[2] = 1;
                            cardState[3] = softKeyToIndex(menuTable[choiceStack[stackTop]][2]);
                            cardState[0] = GameCanvas.random(0, 5);
                            dirty = true;
                            enterState(10);
                            return;
                        }
                        if (menuTable[chosenRow][0] == 25) {
                            cardState[0] = cursor;
                            pushStep(chosenRow);
                            dirty = true;
                            return;
                        }
                        if (menuTable[chosenRow][0] == 5) {
                            showMoreGames();
                            return;
                        }
                        if (menuTable[chosenRow][0] == 6) {
                            return;
                        }
                        if (menuTable[chosenRow][3] == 8) {
                            if (inputBuffer.length() > 0) {
                                //Set player name
                                setSlot(currentSlot2, inputBuffer.toString());
                                changeStep(57);
                                dirty = true;
                                return;
                            }
                            break;
                        }
                        if (menuTable[chosenRow][0] == 30) {
                            changeStep(122);
                            return;
                        }
                        break;
                }
            } else if (GameCanvas.keyStates[19] < 0) {
                // Back pops one level only when the current menu allows it (column 5 not -1).
                if (stackTop > 0 && menuTable[choiceStack[stackTop]][5] != -1) {
                    SoundPlayer.playSound(1, 13, 1, effectsOn ? 100 : 0, 0);
                    if (menuTable[choiceStack[stackTop]][0] == 2) {
                        GameCanvas.loadStrings(currentLabel, 1);
                    }
                    if (menuTable[choiceStack[stackTop]][0] == 19
                            || menuTable[choiceStack[stackTop]][0] == 1 && GameCanvas.gameState == 14) {
                        GameCanvas.loadStrings(currentLabel, 2);
                    }
                    if (menuTable[choiceStack[stackTop]][0] == 3) {
                        timer = 50;
                        // Closing a kind 3 menu with hintCounter at 5 in level 2 resets to step 53
                        // instead of popping.
                        if ((leftLabelIndex == 2 || rightLabelIndex == 2) && hintCounter == 5) {
                            resetToStep(53);
                            return;
                        }
                    }
                    stackTop--;
                    changeStep(choiceStack[stackTop]);
                    dirty = true;
                } else if (stackTop == 0 && gameOver) {
                    SoundPlayer.playSound(1, 13, 1, effectsOn ? 100 : 0, 0);
                    timer = 50;
                    setLabels(savedLeftLabel, savedRightLabel);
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

    private static void setConfirmDialog(int textId, int yesId, int noId) {
        dialogTextId = textId;
        dialogYesId = yesId;
        dialogNoId = noId;
    }

    private void processConfirmDialog() {
        // This uses the same hold count as processSelect, with backHold instead of comboTimer.
        if (backHold > -1 && backHold < 9) {
            return;
        }
        if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
            if (backHold >= 9) {
                backHold = -1;
                SoundPlayer.playSound(1, 14, 1, effectsOn ? 100 : 0, 0);
                if (confirmed) {
                    switch (screenState) {
                        case -1:
                            if (GameCanvas.gameState == 14) {
                                saveCardState();
                            }
                            enterState(18);
                            return;
                        case 17:
                            clearSlot(currentSlot);
                            // Simulates a back press, so clearing a slot also closes the dialog.
                            GameCanvas.keyStates[19] = -1;
                            processSelect();
                            GameCanvas.resetKeys();
                            return;
                        case 20:
                        case 28:
                            if (screenState == 20) {
                                saveCardState();
                                hintCounter = 4;
                            }
                            loadStep = 0;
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
                    setConfirmDialog(143, 89, 90);
                    pushStep(124);
                    return;
                }
                if (screenState == 32) {
                    setConfirmDialog(138, 89, 90);
                    // Back to the "continue?" row it came from, pushed again in the same slot.
                    stackTop -= 2;
                    pushStep(123);
                    return;
                }
                // A "no" answer is handled as a back press. The forced key state is cleared again
                // afterwards.
                GameCanvas.keyStates[19] = -1;
                processSelect();
                GameCanvas.resetKeys();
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
                SoundPlayer.playSound(1, 15, 1, effectsOn ? 100 : 0, 0);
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


    private static int frameTimer;
    private static int lastLevel;
    private static int levelIndex;
    private static int keyRepeatTimer;
    private static int charIndex;
    private static int keyCode;
    private static int previousKeyCode;
    private SoundPlayer cellSprite;
    /**
     * Board phase: 0 idle, 1 gliding to a cell, 2 snapping to it, 3 wiping in the info view, 4
     * info view shown.
     */
    private static int animPhase;
    /**
     * Row of cellNeighbours for the selected cell.
     */
    private int selectedCell;
    private int centerX;
    private int centerY;
    private int targetX;
    private int targetY;
    /**
     * Offset of the stripe sweep; it starts again at -106.
     */
    private static int sweepOffset = 0;
    private static int sweepSpeed = 10;
    /**
     * The text ids of the entries shown on each info page
     */
    private static int[][] infoPageTextIds = {{112, 113, 114, 105}, {115, 118, 105}, {120, 105}, {122, 105}};
    private static int currentKey;
    public static int currentStage;
    public static int currentRound;
    public int stepCount = 0;

    /**
     * Updates and draws one frame of the current screenState. A key counts as pressed when its
     * keyStates entry is below 0.
     */
    private void updateScreen() {

        //after a pause or resume, force a redraw
        if (GameCanvas.fullRepaint) {
            // An interruption clears confirmed and forces a full redraw.
            confirmed = false;
            needsRedraw = true;
            dirty = true;
        }

        // Read once per frame. Setting it to -1 later consumes it for the rest of the frame.
        currentKey = GameCanvas.getPressedKey();

        switch (screenState) {
            case 3:
                processSelect();
                int clipTop = GameCanvas.screenHeight() >> 3;
                int barHeight = GameCanvas.screenHeight() >> 3;

                Sprite font = dialogSprites[1];

                //update the clip area so that we fill the entire screen
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

                dirty = true;

                this.drawMenuBackground();

                if (this.animating2) {
                    this.elapsedTicks += GameCanvas.frameTime;
                    if (this.elapsedTicks > 5000) {
                        // After the last page the sequence ends. A keyStates entry below 0 is what
                        // this class reads as pressed, and processSelect is called right after
                        // with key 19 in that state.
                        if (this.animFrame >= 86) {
                            this.animation.setTransform(0);
                            this.animation.setOffset(GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) + (GameCanvas.screenHeight() >> 3));
                            GameCanvas.keyStates[19] = -1;
                            this.processSelect();
                            GameCanvas.resetKeys();
                            break;

                        } else {
                            // Starts the wipe again for the next page.
                            animating2 = false;
                            coins = 0;
                        }

                    }
                    this.drawStyledText(font, 0, this.expandTokens(animFrame), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 3);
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
                        GameCanvas.graphics.setClip(0, clipTop, GameCanvas.screenWidth() - coins, GameCanvas.screenHeight() - clipTop);
                        this.drawStyledText(font, 0, this.expandTokens(this.animFrame), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 3);
                    }
                    GameCanvas.graphics.setClip(GameCanvas.screenWidth() - coins, clipTop, coins, GameCanvas.screenHeight() - clipTop);
                    this.drawStyledText(font, 0, this.expandTokens(this.animFrame + 1), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0, 3);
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
                    this.animation.setTransform(2);
                    this.animation.setOffset(GameCanvas.screenWidth() - coins, GameCanvas.screenHeight() >> 1);
                    this.animation.draw();
                    this.animation.update();
                }
                //draw two black bars, one above and one below
                GameCanvas.setDrawColor(0);
                // The bars are drawn after the text so they cover anything drawn into the bottom
                // strip. On a 320 high screen each bar is 40 pixels.
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), barHeight);
                GameCanvas.fillRect(0, GameCanvas.screenHeight() - barHeight, GameCanvas.screenWidth(), barHeight);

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
                this.showDialog(this.expandTokens(dialogTextId), GameCanvas.getString(dialogYesId), GameCanvas.getString(dialogNoId), this.confirmed);
                this.drawLabels();
                this.processConfirmDialog();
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
                this.drawMenuList();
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
                            GameCanvas.resetKeys();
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
                int nextCell = this.selectedCell;

                // + binds tighter than &, so this counts 0, 1, 2, 3, 0.
                frameCounter = (frameCounter + 1 & 0x3);
                updatePopup();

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
                        nextCell = cellNeighbours[this.selectedCell][1];
                    } else if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                        nextCell = cellNeighbours[this.selectedCell][2];
                    } else if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                        nextCell = cellNeighbours[this.selectedCell][3];
                    } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                        nextCell = cellNeighbours[this.selectedCell][4];
                    }
                    // Moves are ignored while the info view is wiping in or shown, which are
                    // phases 3 and 4.
                    if (nextCell != this.selectedCell && animPhase != 4 && animPhase != 3) {
                        this.selectedCell = nextCell;
                        // Column 0 of a row holds the cell itself, so cursor equals selectedCell as
                        // long as every row starts with its own index.
                        this.cursor = cellNeighbours[this.selectedCell][0];
                        animPhase = 1;
                        //the cross hair moves towards the centre of the new cell
                        int[] bounds = new int[4];
                        boardSprites[6].getBounds(bounds, 6, this.cursor, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                        // The bounds array is read as left, top, right, bottom, and the target is
                        // the middle minus 1. With left 40 and right 60 this gives 40 + 10 - 1 =
                        // 49. The shift applies to the difference because >> binds looser than -.
                        this.targetX = bounds[0] + (bounds[2] - bounds[0] >> 1) - 1;
                        this.targetY = bounds[1] + (bounds[3] - bounds[1] >> 1) - 1;
                        resetCounters();
                        this.dirty = true;
                        SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                    } else if (animPhase == 0 && (GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0)) {
                        // Only cells with the status bit open the info view; the select keys do
                        // nothing on the others.
                        if (this.hasStatusBit(this.cursor)) {
                            wipeSpeed = 7;
                            wipeWidth = 1;
                            animPhase = 3;
                            this.cardPicker.play(1, 1);
                            this.cardPicker.setOffset(this.centerX, this.centerY);
                            SoundPlayer.playSound(1, 14, 1, (this.effectsOn ? 100 : 0), 0);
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
                        // The wipe accelerates. Starting from wipeSpeed 7 and wipeWidth 1, wipeWidth
                        // runs 13, 30, 52, 79, 111, 148, 190, 237, 289, so phase 4 starts on the
                        // ninth frame.
                        wipeSpeed += 5;
                        wipeWidth += wipeSpeed;
                        if (wipeWidth > 240) {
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
                                SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);

                            }

                        } else if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                            //press the down button
                            if (this.optionIndex < this.maxSlots - 1) {
                                this.optionIndex++;
                                this.dirty = true;
                                SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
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
                int selected = this.selectedCell;
                boardSprites[7].paintFrame(GameCanvas.graphics, 2, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);
                // Each row of cellNeighbours is a cell, so the table's length is the cell count.
                for (int cell = 0; cell < cellNeighbours.length; cell++) {
                    int[] bounds = new int[4];
                    boardSprites[6].getBounds(bounds, 6, cell, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);
                    if (!(hasStatusBit(cell))) {
                        if (cell != selected) {
                            boardSprites[4].paintFrame(GameCanvas.graphics, 0, (bounds[0] + (bounds[2] - bounds[0] >> 1)), (bounds[1] + (bounds[3] - bounds[1] >> 1)), 0);
                        } else {
                            this.cellSprite.setOffset((bounds[0] + (bounds[2] - bounds[0] >> 1)), bounds[1] + (bounds[3] - bounds[1] >> 1));
                            this.cellSprite.draw();
                        }
                    } else {
                        boardSprites[6].drawAnimation(GameCanvas.graphics, 6, cell, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);

                        // frameCount % 12 > 6 holds on 5 of every 12 frames, which makes the
                        // selected cell's marker blink.
                        if (cell == selected && GameCanvas.frameCount % 12 > 6) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 11, bounds[0] + (bounds[2] - bounds[0] >> 1) - 1, bounds[1] + (bounds[3] - bounds[1] >> 1) - 1, 0);
                        }
                    }
                }

                // 0 means no bonus animation is pending, so cell 0 can never show it. The
                // animation is drawn until it finishes, and then this is cleared.
                if (lastBonusIndex != 0) {
                    int[] bounds = new int[4];
                    boardSprites[6].getBounds(bounds, 6, lastBonusIndex, (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 1), 0);
                    if (!(this.cardPicker.isFinished())) {
                        this.cardPicker.setOffset(bounds[0] + 7, bounds[1] + 5);
                        this.cardPicker.draw();
                        this.cardPicker.update();
                    } else {
                        lastBonusIndex = 0;
                    }
                }

                if (animPhase != 3 && animPhase != 4) {
                    this.cellSprite.update();
                }

                int crossX = this.centerX;
                int crossY = this.centerY;
                //the cross hair
                GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                GameCanvas.setDrawColor(16777215);
                // The lines stop 10 pixels short of the centre on each side, leaving room for the
                // 20 by 20 box drawn below.
                GameCanvas.drawLine(0, crossY, crossX - 10, crossY);
                GameCanvas.drawLine(crossX + 10 + 1, crossY, GameCanvas.screenWidth(), crossY);

                GameCanvas.drawLine(crossX, 0, crossX, crossY - 10);
                GameCanvas.drawLine(crossX, crossY + 10 + 1, crossX, GameCanvas.screenHeight());

                GameCanvas.drawRect(crossX - 10, crossY - 10, 20, 20);

                if (animPhase != 3 && animPhase != 4) {
                    boardSprites[6].paintFrame(GameCanvas.graphics, this.cursor, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                    //blink the directions that lead to another cell
                    if (!inputLocked && GameCanvas.frameCount % 12 > 6) {
                        // Frames 7 to 10 are the arrows for directions 1 to 4. An arrow blinks
                        // only when that direction leads to a different cell that has the status
                        // bit.
                        if (cellNeighbours[this.selectedCell][0] != cellNeighbours[this.selectedCell][1] && hasStatusBit(cellNeighbours[this.selectedCell][1])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 7, this.centerX, this.centerY, 0);
                        }
                        if (cellNeighbours[this.selectedCell][0] != cellNeighbours[this.selectedCell][2] && hasStatusBit(cellNeighbours[this.selectedCell][2])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 8, this.centerX, this.centerY, 0);
                        }
                        if (cellNeighbours[this.selectedCell][0] != cellNeighbours[this.selectedCell][3] && hasStatusBit(cellNeighbours[this.selectedCell][3])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 9, this.centerX, this.centerY, 0);
                        }
                        if (cellNeighbours[this.selectedCell][0] != cellNeighbours[this.selectedCell][4] && hasStatusBit(cellNeighbours[this.selectedCell][4])) {
                            boardSprites[6].paintFrame(GameCanvas.graphics, 10, this.centerX, this.centerY, 0);
                        }
                    }
                    if (!hasStatusBit(this.cursor)) {
                        int[] bounds = new int[4];
                        boardSprites[6].getFrameBounds(bounds, this.cursor, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                        //grey noise, mirrored so that both halves of the buffer match
                        int length = noisePixels.length;
                        for (int pos = 0; pos < length >> 1; pos++) {
                            int grey = GameCanvas.random(0, 7) << 1;
                            int shade = GameCanvas.random(0, 15);
                            // The 4-bit groups alternate between grey, an even value from 0 to 14,
                            // and shade, from 0 to 15. With processAlpha false, drawRGB treats
                            // every pixel as opaque, so the top byte does not change the result.
                            int pixel = grey | shade << 4 | grey << 8 | shade << 12 | grey << 16 | shade << 20 | grey << 24 | shade << 28;
                            noisePixels[pos] = pixel;
                            noisePixels[length - 1 - pos] = pixel;
                        }
                        // Five copies of the same 25 pixel wide block are drawn at x 131, 156,
                        // 181, 206 and 231, the last only 6 wide. Together they cover 106 pixels,
                        // the same 106 by 71 box the stripe sweep clips to.
                        GameCanvas.graphics.drawRGB(noisePixels, 0, 25, 131, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(noisePixels, 0, 25, 156, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(noisePixels, 0, 25, 181, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(noisePixels, 0, 25, 206, 227, 25, 71, false);
                        GameCanvas.graphics.drawRGB(noisePixels, 0, 25, 231, 227, 6, 71, false);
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
                        GameCanvas.graphics.setClip(0, 0, Math.min(240, wipeWidth), 320);
                    }
                    GameCanvas.graphics.setColor(16743936);
                    GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 0, 20);
                    GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 160, 20);
                    GameCanvas.drawRegion(this.backgroundImage, 0, 0, 155, 81, 0, 43, 130, 20);
                    GameCanvas.drawRegion(this.backgroundImage, 0, 0, 155, 81, 0, 43, 220, 20);
                    GameCanvas.graphics.drawRect(43, 130, 155, 81);
                    GameCanvas.graphics.drawRect(43, 220, 155, 81);
                    GameCanvas.graphics.fillRect(43, 10, 155, 30);
                    //the title
                    drawText(dialogSprites[0], 1, GameCanvas.getString(111), (GameCanvas.screenWidth() >> 1), 25, 3);

                    boardSprites[6].paintFrame(GameCanvas.graphics, this.cursor, 60, -18, 0);
                    int rowY = 10;
                    for (int entry = 0; entry < 4; entry++) {
                        int style = 0;
                        SoundPlayer marker = this.cellSprite;
                        // Style 2 marks an entry the cell has no flag for. Such entries get the
                        // plain marker and the select keys do not open them.
                        if (!(this.hasFlag(this.cursor, entry))) {
                            style = 2;
                        }
                        if (this.optionIndex == entry) {
                            if (style == 0) {
                                marker = this.buttonCursor;
                            }
                            marker.setOffset(70, rowY + 130);
                            marker.draw();
                            marker.update();
                            style = 1;
                            // comboTimer is -1 when idle, and -1 & 1 is 1, so the selected entry
                            // keeps style 1 except on even timer values while the timer runs.
                            if ((comboTimer & 0x01) == 0) {
                                style = 0;
                            }
                        } else if (style == 2) {
                            boardSprites[4].paintFrame(GameCanvas.graphics, 0, 70, rowY + 130, 0);
                        }

                        // Entry text ids are 100 to 103, drawn 20 pixels apart at y 140, 160, 180
                        // and 200.
                        drawText(dialogSprites[1], style, GameCanvas.getString(entry + 100).toUpperCase(), (GameCanvas.screenWidth() >> 1), rowY + 130, 3);
                        rowY += 20;

                    }

                    if (this.hasFlag(this.cursor, this.optionIndex)) {
                        rowY = 10;
                        // infoPageTextIds has 4 rows, so optionIndex must stay below 4. maxSlots is the
                        // only bound on it.
                        for (int entry = 0; entry < infoPageTextIds[this.optionIndex].length; entry++) {
                            Sprite valueFont = dialogSprites[1];
                            //the values of the earlier pages come first in the cell's flags
                            int valueOffset = 0;
                            for (int page = 0; page < this.optionIndex; page++) {
                                valueOffset += infoPageTextIds[page].length - 1;
                            }
                            String valueText;
                            switch (infoPageTextIds[this.optionIndex][entry]) {
                                case 105:
                                    // Levels map to text in bands of 20. 45 gives 106 + 2 = 108,
                                    // and 0 to 19 all give 106.
                                    valueText = GameCanvas.getString(106 + cellLevels[this.cursor] / 20);
                                    break;
                                case 112:
                                case 116:
                                case 118:
                                    valueText = GameCanvas.getString(cellFlags[this.cursor][entry + valueOffset] >= 1 ? 89 : 90);
                                    break;
                                case 113:
                                case 114:
                                case 115:
                                case 120:
                                    valueText = "" + cellFlags[this.cursor][entry + valueOffset];
                                    break;
                                case 122:
                                    valueText = "" + (cellFlags[this.cursor][entry + valueOffset] >= 1 ? 3 : 1);
                                    break;
                                default:
                                    valueText = "";
                                    break;
                            }
                            drawText(valueFont, 1, valueText, 188, 220 + rowY, 2 | 8);
                            drawText(dialogSprites[1], 0, GameCanvas.getString(infoPageTextIds[this.optionIndex][entry]), 53, 220 + rowY, 4 | 2);
                            rowY += 20;
                        }
                    } else {
                        drawText(dialogSprites[1], 0, GameCanvas.getString(134), (GameCanvas.screenWidth() >> 1), 260, 3);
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
                    // Keeps cursor between 0 and maxScrollLine.
                    if (this.cursor < maxScrollLine) {
                        this.cursor++;
                    }
                    this.dirty = true;
                }
                // helpPage is clamped to the range firstHelpPage to lastHelpPage.
                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                    helpPage--;
                    if (helpPage < firstHelpPage) {
                        helpPage = firstHelpPage;
                    }
                    this.dirty = true;
                } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                    helpPage++;
                    if (helpPage > lastHelpPage) {
                        helpPage = lastHelpPage;
                    }
                    this.dirty = true;
                }
                // Runs only when the page changed since the last load, so each page's text is
                // fetched and measured once, and the scroll position goes back to the top.
                if (loadedHelpPage != helpPage) {
                    // The text for the new page is looked up while text resource 3 is loaded, and
                    // resource 1 is loaded again right after, so getString has to stay between the
                    // two loads.
                    GameCanvas.loadStrings(currentLabel, 3);
                    helpPageText = GameCanvas.getString(helpPage);
                    textLayout = dialogSprites[1].layoutText(helpPageText, 200);
                    this.cursor = 0;
                    // Largest scroll position for the page, counted in 16-pixel steps from the
                    // first value layoutText returns; an exact multiple of 16 loses one step. For
                    // example 48 gives 3 - 1 = 2 and 50 gives 3, and the cursor then ranges from 0
                    // to that value.
                    maxScrollLine = (textLayout[0] / 16) - ((textLayout[0] % 16 == 0) ? 1 : 0);

                    GameCanvas.loadStrings(currentLabel, 1);
                    loadedHelpPage = helpPage;

                }

                if (this.dirty) {
                    this.drawMenuBackground();
                    this.drawStateBackground();
                    this.drawLabels();
                }

                String title = GameCanvas.getString(helpTitleId);
                String pageText = helpPageText;
                int i = this.cursor;
                //The number of lines that can be scrolled
                int lines = maxScrollLine;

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
                    int scrollPixels = i << 4;
                    this.drawPageTitle(title);
                    if (this.screenState == 2) {
                        this.drawWrappedText(dialogSprites[1], 0, pageText, 20, GameCanvas.screenHeight() >> 1, 200, 270, scrollPixels, 16, 18);
                    } else {
                        this.drawWrappedText(dialogSprites[1], 0, pageText, 20, 50, 200, 270, scrollPixels, 16, 20);
                    }

                }

                if (this.dirty) {
                    // The page counter and side arrows appear only when there is more than one
                    // page.
                    if (lastHelpPage - firstHelpPage > 0) {
                        //draw the number of Pages
                        int pageNumber = helpPage - firstHelpPage + 1;
                        int pageCount = lastHelpPage - firstHelpPage + 1;
                        this.drawWrappedText(dialogSprites[1], 0, pageNumber + " / " + pageCount, (GameCanvas.screenWidth() >> 1), GameCanvas.screenHeight() - 1, 200, 270, 0, 16, 33);
                        if (this.screenState == 2) {
                            if (pageNumber != pageCount) {
                                drawArrowShape(1, GameCanvas.screenWidth() - 6, GameCanvas.screenHeight() >> 1, 7, 16777215);
                            }
                            if (pageNumber != 1) {
                                drawArrowShape(0, 5, GameCanvas.screenHeight() >> 1, 7, 16777215);
                            }
                        } else {
                            if (pageNumber != pageCount) {
                                drawArrowShape(1, (GameCanvas.screenWidth() >> 1) + 23, GameCanvas.screenHeight() - 10, 7, 16777215);

                            }
                            if (pageNumber != 1) {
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
                this.drawStyledText(dialogSprites[1], 0, GameCanvas.getString(69 + this.cursorMenu.getIndex()), (GameCanvas.screenWidth() >> 1), 240, 200, 80, 0, 3);
                this.drawWrappedText(dialogSprites[1], 0, (this.cursorMenu.index + 1) + " / " + this.cursorMenu.getAnimationCount(), (GameCanvas.screenWidth() >> 1), GameCanvas.screenHeight() - 1, 200, 270, 0, 16, 33);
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
                    int venue = cardState[0];

                    this.drawMenuBackground();
                    drawText(dialogSprites[2], 0, GameCanvas.getString(venue + 125), (GameCanvas.screenWidth() >> 1), (GameCanvas.screenHeight() >> 4), 17);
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
                                                this.musicOn = !this.musicOn;
                                                this.dirty = true;
                                                // Switching off stops both channels, not only the
                                                // music.
                                                if (!this.musicOn) {
                                                    SoundPlayer.stopSoundChannel(1);
                                                    SoundPlayer.stopSoundChannel(0);
                                                } else {
                                                    if (menuTable[option][1] == 25) {
                                                        this.timer = 1;
                                                    }
                                                }
                                                SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                                            }
                                            break optionHandled;
                                        case 26:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12 || currentKey == 11 || currentKey == 5 || currentKey == 18) {
                                                this.effectsOn = !this.effectsOn;
                                                this.dirty = true;
                                                if (!effectsOn) {
                                                    SoundPlayer.stopSoundChannel(1);
                                                } else {
                                                    if (menuTable[option][1] == 26) {
                                                        this.timer = 50;
                                                    }
                                                }
                                                SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                                            }
                                            break optionHandled;
                                        case 27:
                                            //music track, -1 is off
                                            if (currentKey == 4 || currentKey == 12) {
                                                // The track runs from -1 to 6 and wraps. Right from
                                                // 6 gives -1, and left from -1 gives 6.
                                                if (musicTrack >= 6) {
                                                    musicTrack = -1;
                                                } else {
                                                    musicTrack++;
                                                }
                                            }
                                            if (currentKey == 3 || currentKey == 10) {
                                                if (musicTrack <= -1) {
                                                    musicTrack = 6;
                                                } else {
                                                    musicTrack--;
                                                }
                                            }
                                            if (musicTrack != -1) {
                                                try {
                                                    SoundPlayer.loadSound("/3", musicTrack);
                                                } catch (Exception exception3) {
                                                    exception3.printStackTrace();
                                                }

                                                // Music plays on channel 0 at musicOn's volume. A
                                                // failed load is only printed, and playback is still
                                                // attempted.
                                                SoundPlayer.playSound(0, musicTrack, 1, (musicOn ? 100 : 0), 0);
                                                break optionHandled;
                                            }
                                            SoundPlayer.stopSoundChannel(0);
                                            break optionHandled;
                                        case 28:
                                            //effect sound, -1 is off
                                            if (currentKey == 4 || currentKey == 12) {
                                                if (effectSound >= 6) {
                                                    effectSound = -1;
                                                } else {
                                                    effectSound++;
                                                }
                                            }
                                            if (currentKey == 3 || currentKey == 10) {
                                                if (effectSound <= -1) {
                                                    effectSound = 6;
                                                } else {
                                                    effectSound--;
                                                }
                                            }
                                            if (effectSound != -1) {
                                                try {
                                                    // Effect ids are 9 + effectSound, so 9 to 15, played
                                                    // on channel 1 at effectsOn's volume.
                                                    SoundPlayer.loadSound("/3", 9 + effectSound);
                                                } catch (Exception exception4) {
                                                    exception4.printStackTrace();
                                                }
                                                SoundPlayer.playSound(1, 9 + effectSound, 1, (effectsOn ? 100 : 0), 0);
                                                break optionHandled;
                                            }
                                            SoundPlayer.stopSoundChannel(1);
                                            break optionHandled;
                                        case 29:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12 || currentKey == 11 || currentKey == 5 || currentKey == 18) {
                                                this.tipsOn = !this.tipsOn;
                                            }
                                            break optionHandled;
                                        case 104:
                                        case 105:
                                            break;
                                        case 112:
                                            // These toggles react only while a left or right key
                                            // is held; the select keys do not change them.
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            Board.eightKings = !Board.eightKings;
                                            this.dirty = true;
                                            break optionHandled;
                                        case 113:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            // Only 30 and 40 swap; any other value is left as it
                                            // is.
                                            if (Board.pointsToWin == 30) {
                                                Board.pointsToWin = 40;
                                            } else if (Board.pointsToWin == 40) {
                                                Board.pointsToWin = 30;
                                            }
                                            this.dirty = true;
                                            break optionHandled;
                                        case 114:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            // 1 becomes 3, and anything else becomes 1.
                                            if (Board.setsToWin == 1) {
                                                Board.setsToWin = 3;
                                            } else {
                                                Board.setsToWin = 1;
                                            }
                                            this.dirty = true;
                                            break optionHandled;
                                        case 115:
                                            if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                                                Board.pointsLimit -= 25;
                                                this.dirty = true;
                                            } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                                                Board.pointsLimit += 25;
                                                this.dirty = true;
                                            }
                                            // Steps of 25 over 50, 75 and 100 with wrap: 100 + 25
                                            // gives 50, and 50 - 25 gives 100.
                                            if (Board.pointsLimit > 100) {
                                                Board.pointsLimit = 50;
                                            }
                                            if (Board.pointsLimit < 50) {
                                                Board.pointsLimit = 100;
                                            }
                                            break optionHandled;
                                        case 116:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            Board.extraOption = !Board.extraOption;
                                            this.dirty = true;
                                            break optionHandled;
                                        case 118:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            Board.jokersEnabled = !Board.jokersEnabled;
                                            this.dirty = true;
                                            break optionHandled;
                                        case 119:
                                            if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                                                Board.seatLimit--;
                                            } else if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                                                Board.seatLimit++;
                                            }
                                            // Wraps within 2 to 4.
                                            if (Board.seatLimit < 2) {
                                                Board.seatLimit = 4;
                                            }
                                            if (Board.seatLimit > 4) {
                                                Board.seatLimit = 2;
                                            }
                                            this.dirty = true;
                                            break optionHandled;
                                        case 120:
                                            if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                                break optionHandled;
                                            }
                                            // Alternates between grabTable.length and 10. Any
                                            // value other than grabTable.length becomes
                                            // grabTable.length.
                                            Board.drawCycleLength = (Board.drawCycleLength == Board.quotaValues.length ? 10 : Board.quotaValues.length);
                                            this.dirty = true;
                                            break optionHandled;
                                        case 121:
                                            if (currentKey == 4 || currentKey == 3 || currentKey == 10 || currentKey == 12) {
                                                Board.multiCardPlay = !Board.multiCardPlay;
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
                                        SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                                    } else if (currentKey == 4 || currentKey == 12) {
                                        this.cardState[1] = (this.cardState[1] + 5 + 1) % 5;
                                        this.dirty = true;
                                        SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                                    }
                                    break optionHandled;
                                }
                                switch (menuTable[option][0]) {
                                    case 17:
                                        if (currentKey == 3 || currentKey == 10) {
                                            // The same wrap over three modes: 0 goes to 2, and 2
                                            // goes to 0 on the way up.
                                            currentSlot = (currentSlot + 3 - 1) % 3;
                                            this.dirty = true;
                                            SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                                        } else if (currentKey == 4 || currentKey == 12) {
                                            currentSlot = (currentSlot + 3 + 1) % 3;
                                            this.dirty = true;
                                            SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
                                        }
                                        break;
                                    case 31:
                                    case 32:
                                        if (currentKey == 3 || currentKey == 10 || currentKey == 4 || currentKey == 12) {
                                            this.dirty = true;
                                            SoundPlayer.playSound(1, 15, 1, (this.effectsOn ? 100 : 0), 0);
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
                        this.commitCharacterChoice();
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
        // Works the same way for backHold and processConfirmDialog.
        if (backHold > -1 && backHold < 9) {
            if (++backHold == 9) {
                this.processConfirmDialog();
            }
        }
    }

    /**
     * Draws the title of a help page centred at the top, in the same way as the menu headings.
     */
    private static void drawPageTitle(String title) {
        drawText(dialogSprites[2], 0, title, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 4, 17);
    }



private void enterState2(int i) {
		switch(i) {
		
		  	  case 29:
	  	        // The stack is emptied before pushing, so earlier entries never leak into the new
	  	        // state.
	  	        stackTop = 0; 
	            choiceStack[stackTop++] = 0;
	            choiceStack[stackTop++] = 2; 
	            changeStep(29);
	          break;
	          
	  	  case 3:
		  	        stackTop = 0;
		  	        choiceStack[stackTop++] = 0;
		  	        pushStep(6);
		  	        setLabels(-1, 2);
		  	      break;
	          
	  	default:
	  		
	  	  		resetToStep(0);
	  		  break;
		}
	}
	private void paintChoices() {

       Sprite sprite = boardSprites[8];
       Sprite pointerSprite = boardSprites[9];
       
       // handleW is fixed point with 8 fraction bits. Under choiceSub 0 the pointer slides in from
       // the left (x = slideX); otherwise it slides in from the right (x = 240 - slideX).
       int slideX = handleW >> 8;
       int pointerX;
       pointerX = (choiceSub == 0) ? 0 : 240;
       pointerX = (choiceSub == 0) ? slideX : (pointerX - slideX);
       drawMenuBackground();
       
       String prompt;
       
       
       if (choiceSub == 0) {
            prompt = super.getString(menuTable[choiceStack[stackTop]][2]);
        } else
           prompt = super.getString(16);
       
           drawWrappedText(prompt);
       
       if (directionTable2[choiceIndex][2] != -1) {
    	   // Cards with status 2 get no pointer and are drawn with the cellSprite overlay.
    	   if (cardStatus[choiceIndex] != 2) {
       graphics.setColor(0xFF00);
           // Once the slide reaches 120 the pointer is pinned at x 120, or at x 125 when facing
           // the other way.
           if (slideX < 120) {
               pointerSprite.paintFrame(graphics, directionTable2[choiceIndex][2], pointerX, 150, (choiceSub == 1) ? 1 : 0);       		
           } else  if (choiceSub == 0) {
				pointerSprite.paintFrame(graphics, directionTable2[choiceIndex][2],
						120, 150, 0);						
						} else
        		   
	                pointerSprite.paintFrame(graphics, directionTable2[choiceIndex][2],
	                           125, 150, 1); 
    	   }
       }
       
       GameCanvas.drawRegion(backgroundImage,
               0, 0, 180, 100, 0, 120, 259, 3);
       
       
           sprite.setPalette(0);
           sprite.paintFrame(graphics, 0, 120, 258, 0);
       
       for(int i = 0; i < directionTable2.length; i++) {
    	   if (directionTable2[choiceIndex][0] == 9 && i == choiceIndex) {
               sprite.setPalette(0);
               if (deviceFlag) {
                   sprite.drawAnimation(graphics, 1, random(0, 7), 120, 258, 0);
               } else {
                   sprite.drawAnimation(graphics, 0, random(0, 6), 120, 258, 0);
               }
    	   } else {
    		   
           sprite.setPalette(cardStatus[i] == 0 ? 0 : 1);
           sprite.paintFrame(graphics, i + 2, 120, 258, 0);
           if (cardStatus[i] == 2) {
           cellSprite.setOffset(182, 239);
           cellSprite.draw();
           cellSprite.update();
       }
   }
}
       
       setLabels(0, 5);
       
       if (directionTable2[choiceIndex][0] == 5 && !deviceFlag) {
       setLabels(-1, 5);       	
       }
       
       
       if (pulse(200)) {
           sprite.setPalette(0);
           sprite.paintFrame(graphics, 10 + (directionTable2[choiceIndex][0] - 2), 120, 258,
                   0);
       }


       if (!cardPicker.isFinished()) {
        cardPicker.draw();
        cardPicker.update();
    }
       for(int i = 0; i < HINT_TEXT_IDS.length; i++)
    {
   	   
    // A -1 in column 1 suppresses all three hint rows. The rows sit at y 100, 120 and 140.
    if (directionTable2[choiceIndex][1] == -1) {continue;}

        String hintText = "\\1" + super.getString(HINT_TEXT_IDS[i]) + "\\0";
        
        
        // Hints 17, 18 and 19 append the texts CARD_SLOTS[..][0], +1 and +2; the last goes on a
        // new line.
        if (HINT_TEXT_IDS[i] == 17) {
        	hintText = hintText+" "+super.getString(CARD_SLOTS[choiceIndex][0]);
        } else
        if (HINT_TEXT_IDS[i] == 18) {
        	hintText = hintText+" "+super.getString(CARD_SLOTS[choiceIndex][0]+1);
        } else
        if (HINT_TEXT_IDS[i] == 19) {
        	hintText = hintText+"\n"+super.getString(CARD_SLOTS[choiceIndex][0]+2);
        }

	           
       drawText(dialogSprites[1], 0,
               hintText, (choiceSub == 0) ? 106 : 10, 100 + i * 20, 20);
    }
       
        drawLabels();
	}
	
    private void updateChoices()
    {
    	int slideX = handleW >> 8;
 
        // choiceSub 3 means both picks are done. It waits for the pick animation, then clears all
        // picks, saves and moves on.
        if (choiceSub == 3) {      	

            if (!cardPicker.isFinished()) {return;}
            
            	for(int i = cardStatus.length-1; i>-1 ; i--) {
            		cardStatus[i] = 0;
            	}
            
            saveState();
       	  changeStep(29);
       	  return;
         }
        
        // Without deviceFlag card 3 is marked 2, so navigation and picking treat it as
        // unavailable.
        if ((!deviceFlag && cardStatus[3] == 0))cardStatus[3] = 2;
        
       if (slideX < 120) {
    	// Grows handleW to 4*handleW + 1 each frame (0, 1, 5, 21, 85, 341, ...), so slideX =
    	// handleW >> 8 reaches 120 after about nine frames and then stops.
    	handleW += handleW + 1 + (handleW << 1);
       }
       
       int newChoice = choiceIndex;

       if((keyStates[1]) < 0 || (keyStates[8]) < 0)newChoice = directionTable2[choiceIndex][3]; else
       if((keyStates[2]) < 0 || (keyStates[14]) < 0)newChoice = directionTable2[choiceIndex][4]; else
       if((keyStates[3]) < 0 || (keyStates[10]) < 0)
       {
           // Walks the right links past taken cards (and past card 3 without deviceFlag). This
           // moves choiceIndex itself, not only newChoice.
           while ((cardStatus[directionTable2[choiceIndex][5]] == 1) || (!deviceFlag && directionTable2[choiceIndex][5] == 3))
           choiceIndex = directionTable2[choiceIndex][5];
       	newChoice = directionTable2[choiceIndex][5];
       } else 
       if((keyStates[4]) < 0 || (keyStates[12]) < 0)
       {
       while ((cardStatus[directionTable2[choiceIndex][6]] == 1) || (!deviceFlag && directionTable2[choiceIndex][6] == 3))
   	   choiceIndex = directionTable2[choiceIndex][6];
   	   newChoice = directionTable2[choiceIndex][6];       	
      }
       
       if (newChoice != choiceIndex)
       {
         boolean canMove = true;
         if (!deviceFlag && newChoice == 3) canMove = false;
         if (cardStatus[newChoice] == 1) canMove = false;
         if (canMove)
         {
           if (newChoice != choiceIndex) {handleW = 0;}

           choiceIndex = newChoice;

         }
       }

       // No confirm key is down. Back then steps choiceSub down: from 0 it clears the slot and
       // leaves, and from 1 it clears every pick and restarts.
       if ((keyStates[18]) >= 0 && (keyStates[5]) >= 0 && (keyStates[11]) >= 0)
       {
         if (isKeyDown(19))
         {
          choiceSub--;
         if (choiceSub == -1) {
       clearSlot(currentSlot2);
       
       resetToStep(0);
       pushStep(2);

         } else {
           int i = cardStatus.length - 1;
           handleW = 0;
           choiceIndex = 0;
    	   while (i > -1)
    	     cardStatus[(i--)] = 0;
         }
         dirty = true;
         }
         return;
       }
       else {
       boolean isRandomCard = directionTable2[choiceIndex][0] == 9;
       if ((cardStatus[choiceIndex] == 0) || (isRandomCard))
       {
           if (isRandomCard)
           {
             // pick a random card that is still free
             int i = random(0, deviceFlag ? 7 : 6);
             while (cardStatus[i] != 0) i = random(0,  deviceFlag ? 7 : 6);
             choiceIndex = i;
             if (choiceSub == 0)   cardStats[currentSlot2][0] = this.CARD_SLOTS[choiceIndex][1];
             else if (choiceSub == 1)  cardStats[currentSlot2][1] = this.CARD_SLOTS[choiceIndex][1];
           }
           else if (choiceSub == 0)  cardStats[currentSlot2][0] = this.CARD_SLOTS[choiceIndex][1];
           else if (choiceSub == 1)  cardStats[currentSlot2][1] = this.CARD_SLOTS[choiceIndex][1];

           choiceSub++;
           cardPicker.play(1, 1);
           // The picker sits on a 4-column grid of 40 by 43 pixels from (58, 238). Index 5 gives
           // (98, 281).
           cardPicker.setOffset(58 + choiceIndex % 4 * 40, 238 + choiceIndex / 4 * 43);
           // After the second pick choiceSub jumps from 2 to 3. After the first, that card is
           // marked taken and the cursor moves to card 0 or 1, whichever was not picked.
           if (choiceSub == 2) choiceSub = 3; else {
           cardStatus[choiceIndex] = 1;
           handleW = 0;
           choiceIndex = (choiceIndex == 0) ? 1 : 0;
       }
       dirty = true;
   }
}

       SoundPlayer.playSound(1, 14, 1, (effectsOn) ? 100 : 0, 0);
} 
	 private static boolean sfxOn = true;
	 private static int animTicks;	 
	 private int focusIndex2 = -1;
	 private int inputCooldown;
	 private int boxState = -1;
	 private int boxWidth = 0;
	 private int lastSelection;

	 static int pickCount;
	 private static boolean exitRequested;	 

	/**
	 * Maps soft keys 100-103 to 0-3, matching the four entries of buttonHeld. Any other key gives
	 * -1.
	 */
	private static int softKeyToIndex(int key) {
		 	switch ( key )
	        {
	        case 100:
	            return 0;

	        case 101:
	            return 1;

	        case 102:
	            return 2;

	        case 103:
	            return 3;
	        }
	        return -1;
	}
	// reads a big-endian int from the save buffer
	private int readIntAt(int offset) {
		 // Each byte is masked because Java bytes are signed; without & 0xFF a byte of 0xFF would
		 // sign-extend to -1. Bytes 00 00 01 2C give 300.
		 return (saveBytes[offset] << 24 & 0xFF000000) + (saveBytes[(offset + 1)] << 16 & 0xFF0000) + 
				    (saveBytes[(offset + 2)] << 8 & 0xFF00) + (saveBytes[(offset + 3)] & 0xFF);
	}
	// writes a big-endian int into the save buffer
	private void writeIntAt(int offset, int value) {
		 saveBytes[offset] = (byte)(value >> 24);
				    saveBytes[(offset + 1)] = (byte)(value >> 16 & 0xFF);
				    saveBytes[(offset + 2)] = (byte)(value >> 8 & 0xFF);
				    saveBytes[(offset + 3)] = (byte)value;
	}
	private void loadState() {
		byte[] arrayOfByte;
	    if ((arrayOfByte = readRecord("GL_CARTAS4EN1")) == null) return;

	    cardVersion = arrayOfByte[0];
	    // A slot of -1 is stored by saveState as the byte 0xFF, so 255 is mapped back to -1 here.
	    currentSlot2 = (arrayOfByte[1] & 0xFF);
	    if (currentSlot2 == 255) currentSlot2 = -1;
	    deviceFlag = (arrayOfByte[2] == 1);
	    firstRun = (arrayOfByte[3] == 1);
	    sfxOn = (arrayOfByte[4] == 1);
	    for(int i = 0; i < 3; i++) {
	      // Slot records are 20 bytes each at 103, 123 and 143: bytes 0-11 hold the stats and
	      // bytes 12-19 hold a name.
	      int j = 103 + i * 20;
	      this.cardStats[i][0] = arrayOfByte[j];
	      this.cardStats[i][1] = arrayOfByte[(j + 1)];
	      this.cardStats[i][2] = arrayOfByte[(j + 2)];
	      this.cardStats[i][3] = arrayOfByte[(j + 3)];
	      this.cardStats[i][4] = arrayOfByte[(j + 3 + 1)];
	      this.cardStats[i][5] = arrayOfByte[(j + 3 + 2)];
	      this.cardStats[i][6] = arrayOfByte[(j + 3 + 3)];
	      this.cardStats[i][11] = arrayOfByte[(j + 11)];
	      this.cardStats[i][7] = arrayOfByte[(j + 7)];
	      this.cardStats[i][8] = arrayOfByte[(j + 7 + 1)];
	      this.cardStats[i][9] = arrayOfByte[(j + 7 + 2)];
	      this.cardStats[i][10] = arrayOfByte[(j + 7 + 3)];
	      // Names are zero-padded to 8 bytes, and trim() drops those trailing zero chars.
	      this.cardNames[i] = new String(arrayOfByte, j + 12, 8).trim();
	    }
	}
	  private byte[] saveState() {	    
		    byte[] arrayOfByte;
	    // The existing record is loaded first, so the card-state regions written by saveCardState
	    // survive this rewrite of the header and slot records.
	    if (this.saveBytes == null) {
	      this.saveBytes = readRecord("GL_CARTAS4EN1");
	      if (this.saveBytes == null) this.saveBytes = new byte[308];
	    }

	    this.saveBytes[0] = ((byte)cardVersion);
	    this.saveBytes[1] = ((byte)currentSlot2);
	    this.saveBytes[2] = ((byte)(deviceFlag?1:0));
	    this.saveBytes[3] = ((byte)(firstRun?1:0));
	    this.saveBytes[4] = ((byte)(sfxOn?1:0)); 
	    for(int i = 0; i < 3; i++) {
	      int j = 103 + i * 20;
	      this.saveBytes[j] = ((byte)this.cardStats[i][0]);
	      this.saveBytes[(j + 1)] = ((byte)this.cardStats[i][1]);
	      this.saveBytes[(j + 2)] = ((byte)this.cardStats[i][2]);
	      this.saveBytes[(j + 3)] = ((byte)this.cardStats[i][3]);
	      this.saveBytes[(j + 3 + 1)] = ((byte)this.cardStats[i][4]);
	      this.saveBytes[(j + 3 + 2)] = ((byte)this.cardStats[i][5]);
	      this.saveBytes[(j + 3 + 3)] = ((byte)this.cardStats[i][6]);
	      this.saveBytes[(j + 11)] = ((byte)this.cardStats[i][11]);
	      this.saveBytes[(j + 7)] = ((byte)this.cardStats[i][7]);
	      this.saveBytes[(j + 7 + 1)] = ((byte)this.cardStats[i][8]);
	      this.saveBytes[(j + 7 + 2)] = ((byte)this.cardStats[i][9]);
	      this.saveBytes[(j + 7 + 3)] = ((byte)this.cardStats[i][10]);
	      if (this.cardNames[i] != null) {
	        arrayOfByte = this.cardNames[i].getBytes();
	        System.arraycopy(arrayOfByte, 0, this.saveBytes, j + 12, arrayOfByte.length);
	        // Zero-fills the rest of the 8 name bytes so a longer earlier name leaves no stale
	        // chars.
	        int k = arrayOfByte.length; for(; k < 8; k++) this.saveBytes[(j + 12 + k)] = 0;
	      }

	    }

	    writeRecord("GL_CARTAS4EN1", this.saveBytes);
	    return this.saveBytes;
	  }

	  private void saveCardState() {
	    if (this.saveBytes == null) this.saveBytes = saveState();
	    int i = this.cardState[3]; 
	    int j = 0; 
	    // cardState[2] picks the region: 0 and 1 use a flag byte followed by a data block, and 2
	    // uses a per-slot bit and block.
	    switch (this.cardState[2]) {
	    case 0:
	      this.saveBytes[5] = 1; 
	      j = 6; 
	      break;
	    case 1:
	      this.saveBytes[54] = 1; 
	      j = 55; 
	      break;
	    case 2:
	      // Region 2 keeps one flag bit per slot in byte 163 and 48 data bytes per slot from 164,
	      // so slot 2 ends at 164 + 2*48 + 48 = 308, the size of a fresh buffer.
	      this.saveBytes[163] = ((byte)(this.saveBytes[163] | 1 << currentSlot2));
	      j = 164 + currentSlot2 * 48; 
	    }

	    // Region 0 runs from 6 to 53 and its flag sits at 54; region 1 runs from 55 to 102, and
	    // the slot records begin at 103. Each card-state region is 48 bytes.
	    for(int k = j; k < j + 48; k++) this.saveBytes[k] = 0;

	    // Block layout: +0 cardState[3], +1 cardState[1], +2 cardState[0], +3..+6 progress, +7
	    // round, +8..+20 mode fields, +24..+47 per-mode counts or 4-byte scores.
	    this.saveBytes[j] = ((byte)i);
	    this.saveBytes[(j + 2)] = ((byte)this.cardState[0]);
	    if (this.cardState[2] != 2) {
	      this.saveBytes[(j + 1)] = ((byte)this.cardState[1]);
	      this.saveBytes[(j + 3)] = this.game.handKinds[0];
	      this.saveBytes[(j + 3 + 1)] = this.game.handKinds[1];
	      this.saveBytes[(j + 3 + 2)] = this.game.handKinds[2];
	      this.saveBytes[(j + 3 + 3)] = this.game.handKinds[3];

	      switch (i) {
	      case 0:
	        this.saveBytes[(j + 8)] = ((byte)(Board.eightKings?1:0)); 
	        this.saveBytes[(j + 12)] = ((byte)Board.pointsToWin);
	        this.saveBytes[(j + 16)] = ((byte)Board.gamesPerSet); 
	        this.saveBytes[(j + 20)] = ((byte)Board.setsToWin);
	        break;
	      case 1:
	        this.saveBytes[(j + 8)] = ((byte)(Board.jokersEnabled?1:0)); 
	        this.saveBytes[(j + 12)] = ((byte)Board.pointsLimit);
	        this.saveBytes[(j + 16)] = ((byte)Board.seatLimit);
	        break;
	      case 2:
	        this.saveBytes[(j + 8)] = ((byte)Board.drawCycleLength);
	        break;
	      case 3:
	        this.saveBytes[(j + 8)] = ((byte)(Board.multiCardPlay?1:0));
	      }

	    }

	    this.saveBytes[(j + 7)] = ((byte)this.game.round); 
	    switch (i) {
	    case 0:
	      this.saveBytes[(j + 24)] = ((byte)this.game.totals[0]);
	      this.saveBytes[(j + 28)] = ((byte)this.game.totals[1]);
	      this.saveBytes[(j + 32)] = ((byte)this.game.totals[2]);
	      this.saveBytes[(j + 36)] = ((byte)this.game.totals[3]);
	      this.saveBytes[(j + 40)] = ((byte)this.game.totals[4]);
	      this.saveBytes[(j + 44)] = ((byte)this.game.totals[5]);
	      break;
	    case 1:
	      writeIntAt(j + 24, this.game.points[0]);
	      writeIntAt(j + 28, this.game.points[1]);
	      writeIntAt(j + 32, this.game.points[2]);
	      writeIntAt(j + 36, this.game.points[3]);
	      break;
	    case 2:
	      writeIntAt(j + 24, this.game.ratings[0]);
	      writeIntAt(j + 28, this.game.ratings[1]);
	      writeIntAt(j + 32, this.game.ratings[2]);
	      writeIntAt(j + 36, this.game.ratings[3]);
	      break;
	    case 3:
	      this.saveBytes[(j + 24)] = ((byte)this.game.roundWins[0]);
	      this.saveBytes[(j + 28)] = ((byte)this.game.roundWins[1]);
	      this.saveBytes[(j + 32)] = ((byte)this.game.roundWins[2]);
	      this.saveBytes[(j + 36)] = ((byte)this.game.roundWins[3]);
	    }

	    writeRecord("GL_CARTAS4EN1", this.saveBytes);
	  }

	  private boolean hasSavedGame(int saveType) {
	    if (this.saveBytes == null) {
	      // saveState also writes the record as a side effect.
	      this.saveBytes = saveState();
	    }
	    if (this.saveBytes != null) {
	      // These flag checks mirror the flags set in saveCardState.
	      switch (saveType) {
	      case 0:
	        if (this.saveBytes[5] != 0) return true;
	        break;
	      case 1:
	        if (this.saveBytes[54] != 0) return true;
	        break;
	      case 2:
	        if ((this.saveBytes[163] & 1 << currentSlot2) != 0) return true;
	      }
	    }
	    return false;
	  }	  
	  private void setMode(int newMode) {
		    menuState2 = 0;

		    switch (newMode) {
		    case 0:
		    case 6:
		      boxState = 0;
		      boxWidth = 0;
		      break;
		    case 1:
		      boxState = 0;
		      boxWidth = 0;
		      dirty = true;
		      break;
		    case 2:
		      confirmed = false;
		      dirty = true;
		      needsRedraw = true;
		      break;
		    case 3:
		      confirmed = false;
		      dirty = true;
		      needsRedraw = true;
		      break;
		    case 5:
		      focusIndex2 = -1;
		      menuState2 = 1;
		      break;
		    case 8:
		      game.round = 0;
		      menuState2 = 5;
		      lastSelection = -1;
		      animTimer.play(1, 1);
		      break;

		    }

		    inputCooldown = 0;
		    animTicks = 0;
		    // The previous mode must be copied before mode is overwritten.
		    previousMode = mode;
		    mode = (byte)newMode;
		    selectedIndex2 = 0;
		     // Game type 3 returns here, so it never gets the last-level selection below, and only
		     // this path resets pickCount.
		     if (game.role == 3)
		    {
		        if (newMode == 9) {
		        	menuState2 = 3;
		            showStateMessageOwn();
		            exitRequested = true;

		        }
		        pickCount = 0;
		        return;
		    }
		    
		      if (game.role == 1 && newMode == 5)
		      {
		         selectedIndex2 = player.pieces.length - 1;
		      }
		    
	  }	  


   private static int savedValue;
   private String statusText;
   private byte counter;
   private static int difficulty;
   private static int baseIndex;
   private static int itemType;
   private static int itemCount;
   private static int bestSlotMask;
   private static int activeUnit;
   private static int activeSlot;

   /**
    * Reads this frame's key slots for the current mode. A slot reads as pressed when negative, and
    * most actions accept either of two slots. Returns false on paths that send a command, change
    * state or end a selection phase; otherwise returns true.
    */
   private boolean handleInput() {
      // Slot 16 toggles selected once phase is past 7. While selected is set, all other input is
      // ignored.
      if (GameCanvas.keyStates[16] < 0 && this.phase > 7) {
         this.selected = !this.selected;
      }
      if (this.selected) {
         setLabels(4, -1);
         return true;
      } else {
         if (this.mode != 9) {
            this.unlockItems();
         }
         modeSwitch:
         switch(this.mode) {
            case 0:
               // comboTimer debounces the confirm keys in this mode and in mode 6. It is -1 when
               // idle. A press sets it to 0. The next five calls count it from 0 to 5 and return
               // early. The action fires only on the first later call where slots 18, 5 and 11 are
               // all released. If a key is still held when the count reaches 5, the count restarts
               // from 0.
               if (comboTimer > -1 && comboTimer < 5) {
                  comboTimer++;
                  return true;
               } else {
                  if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                     if (comboTimer >= 5) {
                        comboTimer = -1;
                        this.boxState = this.boxWidth = 0;
                        // menuData[itemType][6 + selectedIndex2] is the index of the highlighted
                        // entry, and column 3 of that entry picks how confirming it behaves.
                        if (menuData[menuData[itemType][6 + selectedIndex2]][3] == 0) {
                           baseIndex = selectedIndex2 + 1;
                           selectedIndex2 = 0;
                        } else if (menuData[menuData[itemType][6 + selectedIndex2]][3] == 5) {
                           if (menuData[menuData[itemType][6 + selectedIndex2]][1] == 40) {
                              this.mode = 6;
                              itemCount = this.player.countMoves();
                           } else {
                              if ((byte)menuData[menuData[itemType][6 + selectedIndex2]][2] != 11) {
                                 this.player.setState((byte)menuData[menuData[itemType][6 + selectedIndex2]][2]);
                                 return false;
                              }
                              this.setMode(3);
                           }
                           selectedIndex2 = 0;
                        } else if (menuData[menuData[itemType][6 + selectedIndex2]][3] == 1) {
                           // For kind 1 entries, the chosen option offset is added to the command
                           // byte from column 2. The offset is then cleared for the next entry.
                           this.player.setState((byte)(menuData[menuData[itemType][6 + selectedIndex2]][2] + difficulty));
                           difficulty = 0;
                           return false;
                        }
                     } else if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                        if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                           // Slot 19 steps back to the row stored in column 0, but only for rows
                           // whose column 5 is not -1.
                           if (GameCanvas.keyStates[19] < 0 && menuData[itemType][5] != -1) {
                              baseIndex = menuData[itemType][0];
                              selectedIndex2 = 0;
                           }
                        } else if (++selectedIndex2 > itemCount - 1) {
                           selectedIndex2 = 0;
                        }
                     } else if (--selectedIndex2 < 0) {
                        selectedIndex2 = itemCount - 1;
                     }
                  } else {
                     comboTimer = 0;
                  }

                  if (menuData[menuData[itemType][6 + selectedIndex2]][3] == 1) {
                     // An entry holds its options after six header columns. For example, an entry
                     // of length 9 has 3 options.
                     int optionCount = menuData[menuData[itemType][6 + selectedIndex2]].length - 6;
                     if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                        // The && short-circuits, so difficulty is only incremented when slot 4 or
                        // 12 is pressed. It wraps within 0 .. optionCount - 1.
                        if ((GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) && ++difficulty > optionCount - 1) {
                           difficulty = 0;
                        }
                     } else if (--difficulty < 0) {
                        difficulty = optionCount - 1;
                     }
                  }

                  this.dirty = true;
                  break;
               }
            case 1: {
               int total = this.game.currentDraw();
               int heldCount = this.game.bids[1] + this.game.bids[2] + this.game.bids[3];
               if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                  if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                     if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                        --selectedIndex2;
                        // The last bidder, when more than one trick is dealt, may not pick a bid
                        // that makes the sum equal total, so the cursor jumps over that value.
                        // Example: total 5 and heldCount 3 forbid 2. Stepping down from 3 lands on
                        // 1, and stepping up from 1 lands on 3.
                        if (this.player.index == this.game.leaderIndex && total > 1 && selectedIndex2 + heldCount == total) {
                           // With heldCount equal to total, the forbidden value is 0, so stepping
                           // down onto it moves up to 1 instead.
                           if (selectedIndex2 == 0 && heldCount == total) {
                              ++selectedIndex2;
                           } else {
                              --selectedIndex2;
                           }
                        }

                        selectedIndex2 = Math.max(0, selectedIndex2);
                     }
                  } else {
                     ++selectedIndex2;
                     if (this.player.index == this.game.leaderIndex && total > 1 && selectedIndex2 + heldCount == total) {
                        // With heldCount 0, the forbidden value is total itself, so stepping up
                        // onto it moves back to total - 1.
                        if (heldCount != 0) {
                           ++selectedIndex2;
                        } else {
                           --selectedIndex2;
                        }
                     }

                     selectedIndex2 = Math.min(total, selectedIndex2);
                  }

                  // Math.max or Math.min can push the cursor back onto the forbidden 0, so the
                  // last bidder rule is checked again after clamping.
                  if (this.player.index == this.game.leaderIndex && total > 1 && selectedIndex2 + heldCount == total && selectedIndex2 == 0 && heldCount == total) {
                     ++selectedIndex2;
                  }
                  break;
               }

               // The bid is stored in the player's own seat before command 20 is sent.
               this.boxState = 2;
               this.game.bids[this.player.index] = selectedIndex2;
               this.player.setState((byte) 20);
               return false;
            }
            case 2:
               if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                  if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                     if (this.confirmed) {
                        this.player.setState((byte) 17);
                        return false;
                     }

                     // Cancelling clears the chosen card and deselects the highest-indexed
                     // selected card. It then returns to mode previousMode at menuState2 1.
                     this.game.getActiveUnit().selected = -1;
                     Card[] hand = this.game.getActiveUnit().pieces;

                     for(int i = hand.length - 1; i > -1; --i) {
                        if (hand[i] != null && hand[i].selected) {
                           hand[i].selected = false;
                           break;
                        }
                     }

                     this.focusIndex2 = -1;
                     this.mode = this.previousMode;
                     menuState2 = 1;
                  }
               } else {
                  // Any of the four movement slots flips the yes/no choice. The confirm slots act
                  // on it.
                  this.confirmed = !this.confirmed;
                  this.needsRedraw = true;
               }
               break;
            case 3:
               if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                  if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                     if (this.confirmed) {
                        this.player.setState((byte) 11);
                        return false;
                     }

                     // Declining sends command 12 and goes back to state 0. Accepting sends
                     // command 11.
                     this.player.setState((byte) 12);
                     this.setMode(0);
                     this.dirty = true;
                  }
               } else {
                  this.confirmed = !this.confirmed;
                  this.needsRedraw = true;
               }
               break;
            case 5: {
               setLabels(4, -1);
               Unit unit = this.game.getActiveUnit();
               Card[] cards = unit.getCards();
               itemCount = cards.length;
               if (menuState2 == 2) {
                  boolean allClear = true;

                  // Slide the selected cards; act on them once all have finished moving.
                  for(int i = 0; i < cards.length; ++i) {
                     // Each selected card slides 6 units per frame until its weight is -37 or
                     // less. For example, starting from 0 it takes seven frames: 0, -6, ..., -36,
                     // -42. The action runs only once no card moved this frame.
                     if (cards[i] != null && cards[i].selected && cards[i].weight > -37) {
                        cards[i].weight -= 6;
                        allClear = false;
                     }
                  }

                  if (allClear) {
                     switch(this.game.role) {
                        case 0:
                        case 2:
                           return false;
                        case 1: {
                           int found = -1;

                           for (int i = cards.length - 1; i > -1; i--) {
                              if (cards[i] != null && cards[i].selected) {
                                 found = i;
                                 break;
                              }
                           }

                           if (found != -1) {
                              this.game.dragLeft = -1;
                              this.discardCard(unit, found);
                              this.setPhase((byte) 13);
                              return false;
                           } else {
                              return true;
                           }
                        }
                        case 3:
                           // Each pass picks the highest-indexed card still selected, so
                           // pickCount cards are taken one at a time.
                           for (int i = 0; i < pickCount; ++i) {
                              for (int j = cards.length - 1; j >= 0; --j) {
                                 if (cards[j] != null && cards[j].selected) {
                                    this.playCard(unit, j);
                                    break;
                                 }
                              }
                           }

                           this.compactArray(cards);
                           // The number of picked cards is kept in claimCount before pickCount
                           // is cleared.
                           claimCount = pickCount;
                           pickCount = 0;
                           this.reset();
                           Board.globalMode = 3;
                           return false;
                     }
                  }
               } else if (menuState2 == 1) {
                  for(int i = 0; i < cards.length; ++i) {
                     if (cards[i] != null && cards[i].selected) {
                        setLabels(4, 1);
                        break;
                     }
                  }

                  if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                     if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                           if (GameCanvas.keyStates[19] < 0) {
                              switch(this.game.role) {
                                 // Action types 0 and 2 need at least one selected card before the
                                 // slide starts. Without one, the key press is ignored.
                                 case 0:
                                 case 2:
                                    int length = cards.length;

                                    while(true) {
                                       --length;
                                       if (length < 0) {
                                          break modeSwitch;
                                       }

                                       if (cards[length] != null && cards[length].selected) {
                                          break;
                                       }
                                    }

                                    menuState2 = 2;
                                    break modeSwitch;
                                 case 1:
                                    break;
                                 // The inner break falls through to the selection check below, so
                                 // type 3 can also reach state 2 through a selected card.
                                 case 3:
                                    if (pickCount > 0) {
                                       menuState2 = 2;
                                    }
                                    break;
                                 default:
                                    break modeSwitch;
                              }

                              int lastSel = -1;

                              for(int i = cards.length - 1; i > -1; --i) {
                                 if (cards[i] != null && cards[i].selected) {
                                    lastSel = i;
                                    break;
                                 }
                              }

                              if (lastSel != -1) {
                                 menuState2 = 2;
                                 unit.ready = false;
                              }
                           } else if (GameCanvas.keyStates[17] < 0) {
                              if (this.game.role == 1) {
                                 int lastSel = -1;

                                 for(int i = cards.length - 1; i > -1; --i) {
                                    if (cards[i] != null && cards[i].selected) {
                                       lastSel = i;
                                       break;
                                    }
                                 }

                                 if (lastSel != -1 && this.game.getActiveUnit().ready) {
                                    this.reset();
                                    this.game.getActiveUnit().selected = (byte)lastSel;
                                    this.setMode(2);
                                 }
                              } else if (this.game.role == 3 && pickCount == 0 && canInteract()) {
                                 challenger = this.player;
                                 Board.globalMode = 4;
                                 this.reset();
                                 return false;
                              }
                           }
                        } else {
                           int selectedCount = 0;
                           boolean pickFlag = false;
                           if (selectedIndex2 < cards.length) {
                              switch(this.game.role) {
                                 case 0:
                                 case 3:
                                    pickFlag = true;
                                    break;
                                 case 1:
                                 case 2: {
                                    int lastHeld = -1;
                                    int length = cards.length;

                                    while(--length >= 0) {
                                       if (cards[length] != null && cards[length].selected) {
                                          ++selectedCount;
                                          lastHeld = length;
                                       }
                                    }

                                    // In action types 1 and 2, once a card is selected, only the
                                    // lowest-indexed selected card can be toggled. Presses on any
                                    // other card are ignored.
                                    if (selectedCount >= 1 && lastHeld != selectedIndex2) {
                                       break;
                                    }

                                    // The playable mask has one bit per hand index. A card whose
                                    // bit is clear is not toggled; a message explains why.
                                    if (this.game.role == 2 && (this.game.playableMask(this.player) & 1 << selectedIndex2) == 0) {
                                       byte leadSuit = this.game.discards[this.game.dealerIndex].getSuit();
                                       Card topCard = this.game.bestTile();
                                       // The selection state is reset before showing the message,
                                       // unless input is locked.
                                       if (!this.inputLocked) {
                                          this.reset();
                                       }

                                       // If the player holds the lead suit, the message names that
                                       // suit. Otherwise, the messages depend on how many cards of
                                       // tableCards[4]'s suit the player holds.
                                       if (cards[selectedIndex2].getSuit() != leadSuit) {
                                          if (this.player.countSuit(leadSuit) != 0) {
                                             setText(1, new StringBuffer().append(GameCanvas.getString(330))
                                                   .append(GameCanvas.getString(leadSuit + 332)).toString(), false, 3000, -1);
                                             break;
                                          }

                                          int trumpCount;
                                          // With more than one card of that suit, text 337 is
                                          // shown if the top card is of that suit and one of the
                                          // player's cards of that suit outranks it. In every
                                          // other case, text 336 is shown.
                                          if ((trumpCount = this.player.countSuit(this.game.discards[4].getSuit())) > 1) {
                                             byte trumpSuit = this.game.discards[4].getSuit();
                                             boolean canBeat = false;
                                             if (topCard.getSuit() == trumpSuit) {
                                                for (int i = 0; i < cards.length; ++i) {
                                                   if (cards[i] != null && cards[i].getSuit() == trumpSuit
                                                         && Board.trickRank(topCard.getRank()) < Board.trickRank(cards[i].getRank())) {
                                                      canBeat = true;
                                                   }
                                                }
                                             }

                                             if (canBeat) {
                                                setText(1, GameCanvas.getString(337), false, 3000, -1);
                                                break;
                                             }

                                             setText(1, GameCanvas.getString(336), false, 3000, -1);
                                             break;
                                          }

                                          // With exactly one such card, text 336 is shown. With
                                          // none, no message is shown.
                                          if (trumpCount == 1) {
                                             setText(1, GameCanvas.getString(336), false, 3000, -1);
                                          }
                                          break;
                                       }

                                       // A card of the same suit as the top card but of lower rank
                                       // shows text 331.
                                       if (topCard != null && Board.trickRank(cards[selectedIndex2].getRank()) < Board.trickRank(topCard.getRank())
                                             && Board.trickRank(cards[selectedIndex2].getSuit()) == Board.trickRank(topCard.getSuit())) {
                                          setText(1, GameCanvas.getString(331), false, 3000, -1);
                                       }
                                       break;
                                    }

                                    pickFlag = true;
                                    break;
                                 }
                                 default:
                                    break;
                              }

                              if (pickFlag) {
                                 cards[selectedIndex2].selected = !cards[selectedIndex2].selected;
                                 if (this.game.role == 1) {
                                    // The card's readiness decides whether slot 17 may play it.
                                    if (cards[selectedIndex2].selected) {
                                       int index = selectedIndex2;
                                       boolean result;
                                       check: {
                                          // Kind 12 never makes the unit ready.
                                          if (unit.pieces[index].kind == 12) {
                                             result = false;
                                          } else if (this.checkTileOutcome(unit, index) == 1) {
                                             if (this.game.round > 0) {
                                                this.game.evaluateAll(unit.masks, unit.totals, unit.table);
                                                result = true;
                                             } else {
                                                result = false;
                                             }
                                          } else {
                                             byte kindCode;
                                             int limit;
                                             int maxKind;
                                             // Recompute the playable set as if this card were not in the hand.
                                             unit.masks[unit.pieces[index].suit] &= ~(1 << unit.pieces[index].kind);
                                             this.game.evaluateAll(unit.masks, unit.totals, unit.table);
                                             unit.masks[unit.pieces[index].suit] |= 1 << unit.pieces[index].kind;
                                             kindCode = 0;
                                             limit = this.game.scoreSet(unit.totals);
                                             maxKind = 4;
                                             // More than two playable cards left without this one
                                             // means it is not ready.
                                             if (Board.countTiles(unit.totals) > 2) {
                                                result = false;
                                             } else {
                                                if (Board.countTiles(unit.totals) > 0) {
                                                   kindCode = Card.toCardRank(unit.pieces[index].kind);
                                                   if (unit.pieces[index].kind == 12 || Board.canPlace(unit.table, unit.pieces[index])) {
                                                      result = false;
                                                      break check;
                                                   }
                                                }

                                                if (Board.extraOption) {
                                                   maxKind = 12;
                                                }

                                                // maxKind is 4, or 12 under Board.extraOption. The
                                                // highest playable kind must stay below that value,
                                                // and game.round must be above 0.
                                                if (kindCode < Card.toCardRank(12) + 1 && limit < Card.toCardRank(maxKind) && this.game.round > 0) {
                                                   result = true;
                                                } else {
                                                   result = false;
                                                }
                                             }
                                          }
                                       }
                                       unit.ready = result;

                                       this.focusIndex2 = selectedIndex2;
                                    } else {
                                       unit.ready = false;
                                       this.focusIndex2 = -1;
                                    }
                                 }

                                 // Action type 3 counts picks in pickCount, capped at 3 with
                                 // Board.grid and at 1 otherwise.
                                 if (this.game.role == 3) {
                                    if (cards[selectedIndex2].selected) {
                                       ++pickCount;
                                       int maxPick;
                                       if (Board.multiCardPlay) {
                                          maxPick = 3;
                                       } else {
                                          maxPick = 1;
                                       }

                                       // Going over the cap clears the lowest-indexed other pick,
                                       // so the newest pick stays. Example: with a cap of 1,
                                       // selecting A and then B clears A and leaves pickCount at
                                       // 1.
                                       if (pickCount > maxPick) {
                                          for(int i = 0; i < cards.length; ++i) {
                                             if (cards[i] != null && cards[selectedIndex2] != cards[i] && cards[i].selected) {
                                                cards[i].selected = false;
                                                --pickCount;
                                                break;
                                             }
                                          }
                                       }
                                    } else {
                                       --pickCount;
                                    }
                                 }
                              }
                           }

                           // The key click is silent unless effectsOn is set.
                           SoundPlayer.playSound(1, 11, 1, this.effectsOn ? 100 : 0, 0);
                        }
                     } else {
                        // Moving skips empty slots, so at least one slot must be non-null for the
                        // loop to stop. Type 3 leaves bounds to updateScrollDown instead of
                        // wrapping.
                        do {
                           ++selectedIndex2;
                           if (this.game.role == 3) {
                              this.updateScrollDown();
                           } else if (selectedIndex2 > itemCount - 1) {
                              selectedIndex2 = 0;
                           }
                        } while(cards[selectedIndex2] == null);

                        // In action type 1, a focused card travels with the cursor. It is swapped
                        // into each new position, and the focus follows it.
                        if (this.game.role == 1 && this.focusIndex2 != -1) {
                           swapCards(cards, selectedIndex2, this.focusIndex2);
                           this.focusIndex2 = selectedIndex2;
                        }
                     }
                  } else {
                     do {
                        --selectedIndex2;
                        if (this.game.role == 3) {
                           this.updateScrollUp();
                        } else if (selectedIndex2 < 0) {
                           selectedIndex2 = itemCount - 1;
                        }
                     } while(cards[selectedIndex2] == null);

                     if (this.game.role == 1 && this.focusIndex2 != -1) {
                        swapCards(cards, selectedIndex2, this.focusIndex2);
                        this.focusIndex2 = selectedIndex2;
                     }
                  }
               }
               break;
            }
            case 6:
               // Labels are refreshed only while animState[9] is 0 or above 3.
               if (this.animState[9] > 3 || this.animState[9] == 0) {
                  setLabels(4, 5);
               }
               if (comboTimer > -1 && comboTimer < 5) {
                  comboTimer++;
                  return true;
               }
               if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                  if (comboTimer >= 5) {
                     comboTimer = -1;
                     // Confirming takes the highlighted option, sends command 2 and returns to
                     // state 0. Slot 19 backs out without sending anything.
                     this.player.lastReply = this.player.moveIds[selectedIndex2];
                     this.player.setState((byte) 2);
                     this.setMode(0);
                     return false;
                  }
                  if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                     if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                        if (GameCanvas.keyStates[19] < 0) {
                           setLabels(4, -1);
                           this.setMode(0);
                        }
                        break;
                     }
                     if (++selectedIndex2 > itemCount - 1) {
                        selectedIndex2 = 0;
                     }
                     break;
                  }
                  if (--selectedIndex2 < 0) {
                     selectedIndex2 = itemCount - 1;
                  }
                  break;
               }
               comboTimer = 0;
               break;
            case 7:
               if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                  if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                     if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                        // Index 0 is the first of the two choices. Confirming passes that to
                        // selectNextTile and moves on to state 14.
                        if (selectedIndex2 == 0) {
                           this.selectNextTile(this.game.getActiveUnit(), true);
                        } else {
                           this.selectNextTile(this.game.getActiveUnit(), false);
                        }

                        selectedIndex2 = 0;
                        this.setPhase((byte) 14);
                        return false;
                     }
                  } else {
                     selectedIndex2 = 1;
                  }
               } else {
                  selectedIndex2 = 0;
               }
               break;
            case 8: {
               setLabels(4, -1);
               Unit unit = this.game.hands[activeUnit];
               int bit = 1 << activeUnit;
               Card held = null;
               if (lastSelection != -1) {
                  held = unit.pieces[lastSelection];
               }

               if (menuState2 == 5) {
                  setLabels(4, 3);
                  if (GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[19] < 0) {
                     if (!this.hasRemainingTiles()) {
                        this.resetBoardState();
                        return false;
                     }

                     // Resuming starts at activeSlot and advances until a slot has a tile. Running
                     // out of slots resets the board.
                     activeUnit = activeSlot;
                     if (!this.findNextTile()) {
                        do {
                           if (!this.advanceActiveSlot()) {
                              this.resetBoardState();
                              return false;
                           }
                        } while(!this.findNextTile());
                     }

                     this.animTimer.play(1, 1);
                     menuState2 = 6;
                  }
               } else if (menuState2 == 6) {
                  if (unit.isComputer()) {
                     if (selectedIndex2 < unit.pieces.length) {
                        // Automatic units test one hand index every 200 ms, counted down by
                        // frameTime.
                        this.inputCooldown -= GameCanvas.frameTime;
                        if (this.inputCooldown < 0) {
                           if (unit.pieces[selectedIndex2] != null && !Board.canPlace(unit.table, unit.pieces[selectedIndex2]) && !Board.hasFour(unit.table, selectedIndex2) && this.tryPlaceTile(unit.pieces[selectedIndex2])) {
                              unit.pieces[selectedIndex2].weight = 1;
                              lastSelection = selectedIndex2;
                              menuState2 = 7;
                              return true;
                           }

                           ++selectedIndex2;
                           this.inputCooldown = 200;
                        }
                        break;
                     }
                  } else {
                     setLabels(4, 3);
                     if (GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[19] >= 0) {
                        // With no playable cards, there is nothing to move to or place.
                        if (Board.countTiles(unit.totals) <= 0) {
                           return true;
                        }

                        if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                           if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                              // The post-decrement tests the old index and then searches below it
                              // for a non-null playable card. If none is found, the loop exits
                              // with the index below 0.
                              while(selectedIndex2-- > -1 && (selectedIndex2 < 0 || selectedIndex2 >= unit.pieces.length || unit.pieces[selectedIndex2] == null || (unit.totals[unit.pieces[selectedIndex2].suit] & 1 << unit.pieces[selectedIndex2].kind) == 0)) {
                              }

                              // Wrap to the end and search downward from there.
                              if (selectedIndex2 < 0) {
                                 selectedIndex2 = unit.pieces.length;

                                 do {
                                    --selectedIndex2;
                                 } while(unit.pieces[selectedIndex2] == null);

                                 if (selectedIndex2 < 0) {
                                    selectedIndex2 = 0;
                                    break;
                                 }

                                 while((unit.totals[unit.pieces[selectedIndex2].suit] & 1 << unit.pieces[selectedIndex2].kind) == 0) {
                                    --selectedIndex2;
                                 }
                              }
                           }
                        } else {
                           // Same as the downward search, but upward. An index at or past the end
                           // wraps to the first playable card.
                           while(selectedIndex2++ < unit.pieces.length && (selectedIndex2 < 0 || selectedIndex2 >= unit.pieces.length || unit.pieces[selectedIndex2] == null || (unit.totals[unit.pieces[selectedIndex2].suit] & 1 << unit.pieces[selectedIndex2].kind) == 0)) {
                           }

                           if (selectedIndex2 >= unit.pieces.length) {
                              selectedIndex2 = 0;
                              while((unit.totals[unit.pieces[selectedIndex2].suit] & 1 << unit.pieces[selectedIndex2].kind) == 0) {
                                 ++selectedIndex2;
                              }
                           }
                        }

                        // A placement needs a confirm key, a valid non-null unclaimed card, and
                        // tryPlaceTile accepting it.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 || selectedIndex2 < 0 || selectedIndex2 > unit.pieces.length - 1 || unit.pieces[selectedIndex2] == null || Board.canPlace(unit.table, unit.pieces[selectedIndex2]) || !this.tryPlaceTile(unit.pieces[selectedIndex2])) {
                           break;
                        }

                        unit.pieces[selectedIndex2].weight = 1;
                        lastSelection = selectedIndex2;
                        menuState2 = 7;
                        return true;
                     }
                  }

                  // If this unit has no tile and no unit has placed one yet (bestSlotMask is 0),
                  // move to the next slot. When no slot is left, the round ends.
                  if (!this.findNextTile() && bestSlotMask == 0) {
                     do {
                        if (!this.advanceActiveSlot()) {
                           return false;
                        }
                     } while(!this.findNextTile());
                  }
               } else if (menuState2 == 7) {
                  // The placed card grows 3 per frame until it reaches 33. From 1 that takes
                  // eleven frames (1, 4, ..., 31, 34). This runs twice: once in state 7 and once
                  // in state 8.
                  held.weight += 3;
                  if (held.weight >= 33) {
                     held.weight = 1;
                     menuState2 = 8;
                  }
               } else if (menuState2 == 8) {
                  held.weight += 3;
                  if (held.weight >= 33) {
                     held.weight = 0;
                     // Only after the second pass is the card removed from the playable set,
                     // marked in the unit's table, and the unit's bit recorded in bestSlotMask.
                     unit.totals[held.suit] &= ~(1 << held.kind);
                     this.game.mergeFour(unit.table, 1 << lastSelection, 0, 0);
                     if ((bestSlotMask & bit) == 0) {
                        bestSlotMask |= bit;
                     }

                     // Advance to the next playable card. The search stops at the last slot, and
                     // reaching it wraps the cursor to 0.
                     do {
                        ++selectedIndex2;
                     } while(selectedIndex2 < unit.pieces.length - 1 && (unit.pieces[selectedIndex2] == null || (unit.totals[unit.pieces[selectedIndex2].suit] & 1 << unit.pieces[selectedIndex2].kind) == 0));

                     if (selectedIndex2 >= unit.pieces.length - 1) {
                        selectedIndex2 = 0;
                     }

                     menuState2 = 6;
                  }
               }
               break;
            }
            case 9: {
               this.unlockItems();
               this.showStateMessageOwn();
               this.dirty = true;
               Unit unit = this.game.getActiveUnit();
               Card[] cards = unit.getCards();
               itemCount = cards.length;
               setLabels(4, -1);
               if (menuState2 == 3) {
                  if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                     if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                           if (GameCanvas.keyStates[19] < 0) {
                              // Confirming unlocks the first locked card and starts a 350 ms wait
                              // before Board.globalMode becomes 2.
                              for(int i = 0; i < cards.length; ++i) {
                                 if (cards[i] != null && cards[i].locked) {
                                    cards[i].locked = false;
                                    claimedRank = cards[i].getRank();
                                    animTicks = 350;
                                    menuState2 = 4;
                                    return true;
                                 }
                              }
                           }
                        } else {
                           // Only one card can be locked at a time. Locking a card clears every
                           // other lock.
                           for(int i = 0; i < cards.length; ++i) {
                              if (cards[i] != null && i != selectedIndex2) {
                                 cards[i].locked = false;
                              }
                           }

                           cards[selectedIndex2].locked = !cards[selectedIndex2].locked;
                        }
                     } else {
                        do {
                           ++selectedIndex2;
                           this.updateScrollDown();
                        } while(cards[selectedIndex2] == null);
                     }
                  } else {
                     do {
                        --selectedIndex2;
                        this.updateScrollUp();
                     } while(cards[selectedIndex2] == null);
                  }

                  for(int i = 0; i < cards.length; ++i) {
                     if (cards[i] != null && cards[i].locked) {
                        setLabels(4, 1);
                        break;
                     }
                  }
               } else if (menuState2 == 4) {
                  // animTicks counts down by frameTime, so the wait is in milliseconds, not
                  // frames.
                  if (animTicks > 0) {
                     animTicks -= GameCanvas.frameTime;
                     return true;
                  }

                  Board.globalMode = 2;
                  menuState2 = -1;
                  return false;
               }
               break;
            }
            default:
               break;
         }

         return true;
      }
   }

    public static int[] sharedValues;
    private int panelBase = 96;
    private int stepSize = 3;
    private Image overlayImage;
    static boolean refreshPending;
    SoundPlayer cursor1;
    private boolean dirtyMenu = false;
    /**
     * One row per game stage; a column's index is its bit position in the mask kept by
     * unlockItems.
     */
    private static int[][] tipTextIds = {{135, 136, 137, 138, 139, 140}, {131, 132, 133, 134}, {148, 149, 150, 151},
            {143, 144, 145}};
    private static int shownTipsMask = 0;
    public static int[] slotIds = {-1, -1, -1, -1};
    public static int sharedIndex;
    static boolean globalFlag;
    public static Unit firstUnit;
    public static Unit secondUnit;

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

                    int x = GameCanvas.screenWidth() >> 1;
                    Sprite font = dialogSprites[1];
                    int style = 0;

                    // Stage 0 sets itemType only in phases 2 and 4; in any other phase the
                    // previous itemType is reused.
                    switch(this.game.role) {
                        case 0:
                            if (this.game.getStatus() == 2) {
                                // After the first round the list comes from the entry 18 past
                                // baseIndex.
                                style = this.game.round > 0 ? 18 : 0;
                                itemType = baseIndex + style;
                            }
                            else if (this.game.getStatus() == 4) {
                                // Counts the enabled options (0 to 2), giving itemType 4, 5 or 6.
                                style = (this.game.scoring ? 1 : 0) + (this.game.allInCalled ? 1 : 0);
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
                            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                            return;

                    }

                    // Also sets the clip to the inside of the box, so items outside it are cut
                    // off.
                    this.animateBox();

                    // The first 6 values of a menuData row are header fields; the item ids start
                    // at index 6.
                    itemCount = menuData[itemType].length - 6;
                    // Centres on y 192 using 15 px per item, e.g. 4 items start at 192 - 30 = 162,
                    // while rows are then drawn 20 px apart.
                    int y = 192 - (itemCount * 15 >> 1);

                    for (int i = 0; i < itemCount; ++i) {
                        // first, the selected item
                        if (i == selectedIndex2 && !this.inputLocked) {
                            int halfWidth = this.boxWidth;
                            GameCanvas.graphics.setColor(ThemePalette.colors[0]);
                            // The highlight bar spans the current box width and is 16 px tall
                            // around the item's y.
                            GameCanvas.graphics.fillRect(120 - halfWidth, y - 8, halfWidth << 1, 16);

                            // check if the items could possibly be enabled/disabled
                            if (menuData[menuData[itemType][i + 6]][3] == 1) {
                                // Each arrow moves 2 px outward while its key (3 or 10 for left, 4
                                // or 12 for right) reads negative.
                                int offX0 = (((GameCanvas.keyStates[3] >= 0) && (GameCanvas.keyStates[10] >= 0)) || i != selectedIndex2) ? 0 : -2;
                                int offX1 = (((GameCanvas.keyStates[4] >= 0) && (GameCanvas.keyStates[12] >= 0)) || i != selectedIndex2) ? 0 : 2;
                                int offY = 0;
                                int color = 0xFF0000;

                                // Blinks: white on frames 7 to 11 of every 12, red on the rest.
                                if (GameCanvas.frameCount % 12 > 6) {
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
                            if (this.buttonCursor == null) {
                                boardSprites[3] = new Sprite();
                                boardSprites[3].load(GameCanvas.readPackEntry(3), 0);
                                boardSprites[3].buildCache(0, 0, -1, -1);
                                boardSprites[3].finishBuild();
                                this.buttonCursor = new SoundPlayer(boardSprites[3], 0, 0);
                                this.buttonCursor.play(0, -1);
                            } else {
                                this.buttonCursor.setOffset(60, y);
                                this.buttonCursor.draw();
                                this.buttonCursor.update();
                            }

                            // Odd comboTimer values select style 1, so the selected item flashes
                            // as the timer counts.
                            if ((comboTimer & 1) != 0) {
                                font.setPalette(1);
                            } else {
                                font.setPalette(0);
                            }
                        } else {
                            font.setPalette(0);
                        }

                        // -- Render the menu item!
                        String menuOptionString = "";

                        if (menuData[menuData[itemType][i + 6]][3] == 1) {
                            menuOptionString = GameCanvas.getString(menuData[menuData[itemType][i + 6]][6 + difficulty]);
                        } else {
                            menuOptionString = GameCanvas.getString(menuData[menuData[itemType][i + 6]][1]);
                        }

                        font.drawString(GameCanvas.graphics, menuOptionString, x, y, 3);

                        y += 20;
                    }
                }

                break;

            case 1:
                dirtyMenu = true;
                if (dirty) {

                    int x = GameCanvas.screenWidth() >> 1;
                    Sprite font = dialogSprites[2];
                    itemType = 16;
                    String menuOptionString = "";

                    this.animateBox();

                    itemCount = menuData[itemType].length - 6;
                    int y = 192 - (itemCount * 15 >> 1);    // the Y position to start drawing the target numbers

                    for (int i = 0; i < itemCount; ++i) {
                        if (menuData[menuData[itemType][i + 6]][3] == 1) {
                            if (!this.inputLocked) {
                                font.setPalette(1);    // highlight
                            }
                            // The option row shows the chosen target number instead of a text
                            // label.
                            menuOptionString = new StringBuffer().append("").append(selectedIndex2).toString();    // Draw out the target number
                        } else {
                            font.setPalette(0);
                            menuOptionString = GameCanvas.getString(menuData[menuData[itemType][i + 6]][1]);
                        }

                        font.drawString(GameCanvas.graphics, menuOptionString, x, y, 3);

                        // draw the arrows that point to the currently-selected target
                        if (menuData[menuData[itemType][i + 6]][3] == 1 && !this.inputLocked) {

                            // Selectable range is min..max; arrows are shown only where the
                            // selection can still move.
                            int min = 0;
                            int max = this.game.currentDraw();
                            int stateSum = this.game.bids[1] + this.game.bids[2] + this.game.bids[3];

                            // With more than one target on the player's own turn, min rises to 1
                            // when all targets are counted in bids[1..3], e.g. max 3 with a
                            // sum of 3.
                            if (max > 1 && this.player.index == this.game.leaderIndex) {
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

                            if (GameCanvas.frameCount % 12 > 6) {
                                color = 0xFFFFFF;
                            }

                            // draw the "<" and ">"
                            if (selectedIndex2 > min) {
                                int offX = 90;

                                if ((GameCanvas.keyStates[3] < 0) || (GameCanvas.keyStates[10] < 0)) {
                                    offX -= 2;
                                }

                                drawArrowShape(0, offX + 1, y - 4 - 12, 17, 0x000000); // black shadow
                                drawArrowShape(0, offX, y - 4 - 10, 13, color);
                            }

                            if (selectedIndex2 < max) {
                                int offX = 150;

                                if ((GameCanvas.keyStates[4] < 0) || (GameCanvas.keyStates[12] < 0)) {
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
                drawDialog(GameCanvas.getString(104), GameCanvas.getString(172), GameCanvas.getString(173), confirmed);
                break;

            case 3:
                dirtyMenu = true;
                drawDialog(GameCanvas.getString(105), GameCanvas.getString(172), GameCanvas.getString(173), confirmed);
                break;

            case 4:
                dirtyMenu = true;
                if (game.role == 3 && game.getActiveUnit() == player) {
                    // Result 2 resets selection and scroll, sorts the player's cards and moves to
                    // state 5; break still reaches the clip reset.
                    if (Board.globalMode == 2) {
                        selectedIndex2 = 0;
                        scrollOffset = 0;
                        compactArray(player.pieces);
                        sortCards(player, player.pieces, 4, 0, player.getCardCount());
                        compactArray(player.pieces);
                        setMode(5);
                        break;
                    }
                    // Only when no animation target is pending does the menu move to state 9 and
                    // check for newly reached entries.
                    if (claimedRank == -1) {
                        compactArray(player.pieces);
                        setMode(9);
                        unlockItems();
                    }
                }
                break;

            case 5:
                dirtyMenu = true;
                break;

            case 6:
                dirtyMenu = true;
                drawMoveMenu();
                break;

            case 7: {
                dirtyMenu = true;
                int x = ScreenSize.CARD_ROW_X;
                int y = ScreenSize.CARD_ROW_Y;

                // Cursor positions are taken from the card row's centre; item 0 sits 29 px left of item
                // 1, and any other index keeps the last offset.
                this.cursor2.play(6, -1);

                if (selectedIndex2 == 0) {
                    this.cursor2.setOffset(x - 29, y);
                } else if (selectedIndex2 == 1) {
                    this.cursor2.setOffset(x, y);
                }

                if (!this.inputLocked && !this.selected) {
                    this.cursor2.draw();
                    this.cursor2.update();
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

        GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    private void animateBox() {
        // Holds the width from before this frame's change, so the grow and shrink checks act one
        // frame late.
        int halfWidth = this.boxWidth;

        if (boxState != -1) {
            if (boxState == 0) {
                // Grows 10 px per frame until the previous width passes 65, then holds.
                this.boxWidth += 10;

                if (halfWidth > 65) {
                    boxState = 1;
                }
            } else if (boxState == 1) {
                ;
            } else if (boxState == 2) {
                // Shrinks by 10 plus half the width, e.g. 70 to 25 to 3 to -8; the next call sees
                // a width of at most 0 and resets to idle.
                this.boxWidth -= 10 + (this.boxWidth >> 1);

                if (halfWidth <= 0) {
                    this.boxWidth = 0;
                    boxState = -1;
                }
            }
        }

        // Height is 1.1 times the half-width, e.g. 70 gives 77 and a top y of 192 - 38 = 154.
        int boxHeight = halfWidth * 11 / 10;
        int y = 192 - (boxHeight >> 1);

        GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
        drawFilledRoundPanel(120 - halfWidth, y, halfWidth << 1, boxHeight);
        // Leaves a 4 px inset clip active; callers must reset the clip afterwards.
        GameCanvas.graphics.setClip(120 - halfWidth + 4, y + 4, (halfWidth << 1) - 8, boxHeight - 8);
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
                GameCanvas.graphics.setClip(0, y - 16, screenWidth(), 33);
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

            hudSprites[2].paintFrame(GameCanvas.graphics, kind, x, y, 0);
            ++col;
        }

        GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    private void drawEquipScreen() {
        Unit active = game.hands[activeSlot];
        Unit passive = game.hands[activeUnit];
        Unit unit = active;
        byte face = unit.kind;

        GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
        clearScreen();

        // draw the background sheets
        GameCanvas.graphics.setColor(0xFFFFFF);

        for (int i = 0; i < 2; ++i){
            // sheetOrigins gives each sheet's origin and sheetSizes its size, e.g. sheet 1 is
            // 240x130 at (0, 160).
            GameCanvas.graphics.setClip(sheetOrigins[i][0], sheetOrigins[i][1], sheetSizes[i][0], sheetSizes[i][1]);

            // The background is tiled in 65 px strips: one strip for sheet 0, two for sheet 1.
            for (int h = 0; h < sheetSizes[i][1] / 65; ++h) {
                // Anchor 20 is TOP|LEFT.
                GameCanvas.drawRegion(backgroundImage, 0, 0, 240, 65, 0, sheetOrigins[i][0], sheetOrigins[i][1] + h * 65, 20);
            }

            GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
            GameCanvas.graphics.drawRect(sheetOrigins[i][0], sheetOrigins[i][1], sheetSizes[i][0], sheetSizes[i][1]);

            // inner
            GameCanvas.graphics.drawLine(sheetOrigins[i][0], sheetOrigins[i][1] + 32, sheetOrigins[i][0] + 59, sheetOrigins[i][1] + 32);
            // The two inner lines split off the left 60 px column and divide it at half height.
            GameCanvas.graphics.drawLine(sheetOrigins[i][0] + 59, sheetOrigins[i][1], sheetOrigins[i][0] + 59, sheetOrigins[i][1] + sheetSizes[i][1]);
        }

        // [0]. The title bar
        drawText(dialogSprites[2], 2, GameCanvas.getString(158), screenWidth() >> 1, 20, 3);

        // --------------------------------------------------< unit properties >--------------------------------------------------

        // [1]. Unit name
        drawText(dialogSprites[1], 0, GameCanvas.getString(100), SLOT_COORDS[0][0], SLOT_COORDS[0][1], 3);

        // [2]. Unit photo
        if (!active.isComputer()) {
            face = game.handKinds[0];
        }

        drawSpriteAt(face, SLOT_COORDS[1][0], SLOT_COORDS[1][1]);

        // [3]. Unit items
        int[] suitMask = unit.masks;
        int[][] masks = unit.table;
        int startX = SLOT_COORDS[2][0];
        int startY = SLOT_COORDS[2][1];
        int row = 0;
        Card card = null;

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

                drawIcon(GameCanvas.graphics, 12, 2, 0, x, y);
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
                        boolean fillsGap = false;

                        // -- fill a gap with the 13th card taken from row 2 or 3
                        if ((masks[k][0] == 2 || masks[k][0] == 3) && (kindMask & 1 << 12) != 0 && (gapMask & 1 << kindIndex) != 0) {
                            if ((suitMask[2] & 1 << 12) != 0) {
                                card = findCard(12, 2);
                            } else if ((suitMask[3] & 1 << 12) != 0) {
                                card = findCard(12, 3);
                            }
                            fillsGap = true;
                        }

                        if (!fillsGap) {
                            continue;
                        }
                    } else {
                        card = findCard(kindIndex, suitIndex);
                    }

                    // In menuState2 7 only cards with zero weight are drawn.
                    if (menuState2 != 7 || card.weight == 0) {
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
                            GameCanvas.graphics.setClip(0, y - 16, screenWidth(), 33);
                        }

                        // In menuState2 8 weighted cards drop one row and are then lifted by their
                        // weight.
                        if (menuState2 == 8 && card.weight != 0) {
                            y += 31;
                        }

                        y += -card.weight;

                        drawIcon(GameCanvas.graphics, card.kind, card.suit, 0, x, y);
                        row++;
                    }
                }
            }
        }    

        GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());

        // [4]. Unit stats
        drawText(dialogSprites[1], 0, GameCanvas.getString(101) + "\n" + game.scoreSet(unit.totals), SLOT_COORDS[3][0], SLOT_COORDS[3][1], 3);

        // -------------------------------------------------------------------------------------------------------------------------

        // --------------------------------------------------< second unit >--------------------------------------------------

        // [1]. Unit photo
        if (!passive.isComputer()) {
            face = game.handKinds[0];
        } else {
            face = passive.kind;
        }

        drawSpriteAt(face, CARD_COORDS[0][0], CARD_COORDS[0][1]);

        // [2]. Unit items
        drawItems(passive.pieces, passive.pieces.length, selectedIndex2, passive.totals, CARD_COORDS[1][0], CARD_COORDS[1][1], !passive.isComputer());

        // [3]. Unit stats
        drawText(dialogSprites[1], 0, GameCanvas.getString(101) + "\n" + game.scoreSet(passive.totals), CARD_COORDS[2][0], CARD_COORDS[2][1], 3);

        // [4]. Level line
        if (passive.isComputer()) {
            drawText(dialogSprites[1], 0, GameCanvas.getString(102) + " " + passive.label, CARD_COORDS[3][0], CARD_COORDS[3][1], 3);
        } else {
            drawText(dialogSprites[1], 0, GameCanvas.getString(103), CARD_COORDS[3][0], CARD_COORDS[3][1], 3);
        }

        // Nothing below the stats is drawn while input is locked.
        if (inputLocked) {
            return;
        }

        // --------------------------------------------------< bottom hint >--------------------------------------------------

        if (passive.isComputer()) {
            return;
        }

        if (pulse(500)) {
            dialogSprites[2].setPalette(2);
        } else {
            dialogSprites[2].setPalette(1);
        }

        // Anchor 33 is HCENTER|BOTTOM, so the hint's bottom edge sits at y 319.
        dialogSprites[2].drawString(GameCanvas.graphics, GameCanvas.getString(304), screenWidth() >> 1, 319, 33);
    }

    private void drawSkillList() {
        // Centres the deployed units on y 128 using 46 px each, e.g. 3 units start at 128 - 69 =
        // 59.
        int y = 128 - (game.getActiveCount() * 46 >> 1);

        clearScreen();

        drawText(dialogSprites[0], 1, GameCanvas.getString(99), screenWidth() >> 1, 13, 3);

        GameCanvas.graphics.setColor(0xFFFFFF);

        // now, draw the units!
        for (int unitIndex = 0; unitIndex < game.hands.length; ++unitIndex) {
            // skip units whose flag 0x10 is set
            if ((game.hands[unitIndex].cooldown & 0x10) == 0) {
                // retryCount names the unit the button cursor points at.
                if (retryCount == unitIndex) {
                    buttonCursor.setOffset(67, y + 10);
                }

                // giant box
                drawFilledRoundPanel(13, y - 4, 210, 60);
                // The portrait is clipped to a 206x20 strip inside the panel.
                GameCanvas.graphics.setClip(17, y, 206, 20);
                drawSpriteAt(game.hands[unitIndex].kind, 17, y);
                y += 20;
                GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());

                Unit unit = game.hands[unitIndex];
                int length = unit.pieces.length;
                Card[] cards = unit.pieces;
                int[][] masks = unit.table;
                // col and rowY are shared by both passes, so the second pass continues on the same
                // line.
                int rowY = y + 15;
                int col = 0;

                // cards found in the masks first
                for (int i = 0; i < length; i++) {
                    if (cards[i] != null && Board.canPlace(masks, cards[i])) {
                        int kind = 13 + cards[i].getRank();
                        hudSprites[2].setPalette(cards[i].getSuit() - 1);
                        int x;
                        // Wraps when the icon's right edge passes 223, giving 8 icons per line:
                        // column 7 ends at 218 and column 8 would end at 243.
                        if ((x = 31 + col * 25) + 12 > 223) {
                            x = 31;
                            col = 0;
                            rowY += 33;
                        }
                        hudSprites[2].paintFrame(GameCanvas.graphics, kind, x, rowY, 0);
                        col++;
                    }
                }

                // then the remaining cards whose slot is not in the masks
                for (int i = 0; i < length; i++) {
                    // The second pass skips cards already drawn and cards whose slot index appears
                    // in the masks.
                    if (cards[i] != null && !Board.canPlace(masks, cards[i]) && !Board.hasFour(masks, i)) {
                        int kind = 13 + cards[i].getRank();
                        hudSprites[2].setPalette(cards[i].getSuit() - 1);
                        int x;
                        if ((x = 31 + col * 25) + 12 > 223) {
                            x = 31;
                            col = 0;
                            rowY += 33;
                        }
                        hudSprites[2].paintFrame(GameCanvas.graphics, kind, x, rowY, 0);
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

    private void drawMoveMenu() {
        int x = screenWidth() >> 1;
        Sprite font = dialogSprites[1];

        this.animateBox();
        // Reuses itemCount from the last list menu instead of computing it.
        int y = 192 - (itemCount * 15 >> 1);

        // draw the menu entries
        for (int i = 0; i < itemCount; ++i) {
            // select item
            if (i == selectedIndex2 && !inputLocked) {
                if ((comboTimer & 1) != 0) {
                    font.setPalette(1);
                } else {
                    font.setPalette(0);
                }
            } else {
                font.setPalette(0);
            }

            if (i == selectedIndex2 && !inputLocked) {
                int halfWidth = this.boxWidth;
                GameCanvas.graphics.setColor(ThemePalette.colors[0]);
                GameCanvas.graphics.fillRect(120 - halfWidth, y - 8, halfWidth << 1, 16);

                if (buttonCursor == null) {
                    boardSprites[3] = new Sprite();
                    boardSprites[3].load(GameCanvas.readPackEntry(3), 0);
                    boardSprites[3].buildCache(0, 0, -1, -1);
                    boardSprites[3].finishBuild();
                    buttonCursor = new SoundPlayer(boardSprites[3], 0, 0);
                    buttonCursor.play(0, -1);
                } else {
                    buttonCursor.setOffset(60, y);
                    buttonCursor.draw();
                    buttonCursor.update();
                }
            }

            // player.moveIds must have at least itemCount entries; the text id is 51 plus the
            // option value.
            font.drawString(GameCanvas.graphics, GameCanvas.getString(50 + player.moveIds[i] + 1), x, y, 3);
            y += 20;
        }
    }

    // marks newly reached entries in the bit mask and shows the matching page
    private void unlockItems() {
        if (!tipsOn) {
            return;
        }

        // Entries are checked only while the screen is active and past phase 7.
        if (phase <= 7) {
            return;
        }

        int id = -1;
        int i = 0;
        // The mask is read from and written back to the same place: shownTipsMask, or the current
        // slot's stats when cardState[2] is 2.
        int mask = cardState[2] != 2 ? shownTipsMask : cardStats[currentSlot2][7 + game.role];

        switch (game.role) {
            case 0:
                for (i = 0; i < tipTextIds[0].length; ++i) {
                    if ((mask & 1 << i) != 0) {
                        // A set bit means the entry was already reached, so each entry is shown at
                        // most once.
                        continue;
                    }
                    
                    // Several entries can qualify in one call; all their bits are set, but only
                    // the last id is shown.
                    if (mode == 5 && i == 1) {
                        id = tipTextIds[0][i];
                        mask |= 1 << i;
                    } else if (mode == 0) {
                        // With no target, entry 0 qualifies in any round and entry 4 only after
                        // round 0.
                        if (game.targetSlot < 0) {
                            if (game.round > 0 && i == 4) {
                                id = tipTextIds[0][i];
                                mask |= 1 << i;
                            } else if (i == 0) {
                                id = tipTextIds[0][i];
                                mask |= 1 << i;
                            }
                        } else if (game.targetSlot >= 0) {
                            // Entry 3 needs the option enabled and counter at 3 or more.
                            if (game.scoring && i == 3 && counter >= 3) {
                                id = tipTextIds[0][i];
                                mask |= 1 << i;
                            } else if (!game.scoring && i == 2) {
                                id = tipTextIds[0][i];
                                mask |= 1 << i;
                            }
                        }
                    } else if (mode == 6 && i == 5) {
                        id = tipTextIds[0][i];
                        mask |= 1 << i;
                    }
                }
                break;

            case 1:
                for (i = 0; i < tipTextIds[1].length; ++i) {
                    if ((mask & 1 << i) != 0) {
                        continue;
                    }
                    if (mode == 5) {
                        if (i == 1 && game.round > 0) {
                            if (game.getActiveUnit().ready) {
                                id = tipTextIds[1][i];
                                mask |= 1 << i;
                            }
                        } else if (i == 2 && game.round < 1) {
                            id = tipTextIds[1][i];
                            mask |= 1 << i;
                        }
                    } else if (mode == 7 && i == 0) {
                        id = tipTextIds[1][i];
                        mask |= 1 << i;
                    } else if (mode == 8 && i == 3) {
                        id = tipTextIds[1][i];
                        mask |= 1 << i;
                    }
                }
                break;

            case 2:
                for (i = 0; i < tipTextIds[2].length; ++i) {
                    if ((mask & 1 << i) != 0) {// a bit mask representing each ID of the element
                        continue;
                    }
                    if (mode == 5) {
                        // Round 0 unlocks entry 2, the last round unlocks entry 3 (only when the
                        // player's state is 1), and the rounds in between unlock entry 1.
                        if (game.round == 0 && i == 2) {
                            id = tipTextIds[2][i];
                            mask |= 1 << i;
                        } else if (game.round == Board.drawCycleLength - 1 && player.getCardCount() == 1 && i == 3) {
                            id = tipTextIds[2][i];
                            mask |= 1 << i;
                        } else if (i == 1 && game.round > 0 && game.round < Board.drawCycleLength - 1) {
                            id = tipTextIds[2][i];
                            mask |= 1 << i;
                        }
                    } else if (mode == 1 && i == 0) {
                        id = tipTextIds[2][i];
                        mask |= 1 << i;
                    }
                }
                break;

            case 3:
                for (i = 0; i < tipTextIds[3].length; ++i) {
                    if ((mask & 1 << i) != 0) {
                        continue;
                    }
                    if (mode == 9 && i == 0) {
                        // Reaching this entry also clears exitRequested.
                        exitRequested = false;
                        id = tipTextIds[3][i];
                        mask |= 1 << i;
                    } else if (mode == 5 && i == 1) {
                        id = tipTextIds[3][i];
                        mask |= 1 << i;
                    }
                }
                break;
        }

        // The mask must be stored back here, or the same entries would be shown again on the next
        // call.
        if (cardState[2] != 2) {
            shownTipsMask = mask;
        } else {
            cardStats[currentSlot2][7 + game.role] = mask;
        }

        // if there's a newly reached entry, show its page
        if (id != -1) {
            showPage(3, id, false, 3000);
        }
    }

	private String opponentClue;
	SoundPlayer mainAnimation;
	private int animatorCount;
	private SoundPlayer[] animations;
	private long shakeEndTime = 0L;
	private boolean shakeActive = false;
	private short[] lineBreaks;
	public static int customMenuSurfaceId;
	private static int pendingNotice;

	private void showStateMessageOwn() {
		showStateMessage(game.getActiveUnit());
	}

	private void showStateMessage(Unit unit) {
		if (inputLocked) {
			return;
		}
		String message = "";
		// A pending player notice wins over the mode notice. Each flag clears once its message is
		// shown; while input is locked both stay pending.
		if (pendingNotice > 0) {
			if (unit.isComputer()) {
				message = new StringBuffer().append(GameCanvas.getString(147)).append(" ").append(unit.label).toString();
			} else {
				message = GameCanvas.getString(145);
			}
			pendingNotice = 0;
		} else if (mode == 9 && exitRequested) {
			message = GameCanvas.getString(146);
			exitRequested = false;
		}
		if (!message.equals("")) {
			setText(1, message, false, 3000, 0);
		}
	}

	private void loadLayout(int level) {
		int ptr = 0;
		layerCount = 0;
		animatorCount = 0;
		shakeEndTime = 0L;
		shakeActive = false;
		GameCanvas.openPack("/9");
		byte[] data = GameCanvas.readPackEntry(level);
		GameCanvas.closePack();

		short[] values = new short[20];

		// Each record is a count byte, then that many little-endian shorts; a zero count uses up
		// only the byte. Records need at least nine shorts, since indices up to 8 are read.
		while (ptr < data.length) {
			short fieldCount = (short) (data[ptr++] & 255);
			if (fieldCount != 0) {
				for (int i = 0; i < fieldCount; i++) {
					values[i] = readShort(data, ptr);
					ptr += 2;
				}

				// Packed x (low 16 bits) and y (high 16 bits)
				layers[layerCount * 3] = (values[1] & '\uffff') | (values[2] & '\uffff') << 16;
				// Packed sprite index, animation (255 = none), frame and flags
				layers[layerCount * 3 + 1] = (values[3] & 255);
				// A file value of -1 means no animation; storing 255 keeps it within the 8-bit
				// field that the animator count and buildAnimators test.
				if (values[4] == -1) values[4] = 255;
				layers[layerCount * 3 + 1] |= (values[4] & 255) << 8;
				layers[layerCount * 3 + 1] |= (values[5] & 255) << 16;
				layers[layerCount * 3 + 1] |= (values[8] & 255) << 24;
				layers[layerCount * 3 + 2] = values[7] & 255;

				// Layers with an animation get their own animator
				if (((layers[layerCount * 3 + 1] >> 8) & 255) != 255) {
					animatorCount += 1;
				}
				layerCount += 1;
			}
		}

		// Sized to exactly the layers counted above; buildAnimators fills it in the same layer
		// order.
		animations = new SoundPlayer[animatorCount];
	}

	private static short readShort(byte[] data, int offset) {
		// Little-endian and signed: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
		return (short) ((data[offset++] & 255) | (data[offset] & 255) << 8);
	}

	private void buildAnimators() {
		int index = 0;

		for (int i = 0; i < layerCount; i++) {
			if (((layers[i * 3 + 1] >> 8) & 255) != 255) {
				animations[index] = new SoundPlayer();
				animations[index].setSprite(buttonsC[layers[i * 3 + 1] & 255]);
				// Unsigned shift, so flags of 128 and above don't come out negative.
				animations[index].setTransform(layers[i * 3 + 1] >>> 24);
				animations[index].play((layers[i * 3 + 1] >> 8) & 255, -1);
				animations[index].setOffset(layers[i * 3] & '\uffff', (layers[i * 3] >> 16) & '\uffff');
				index++;
			}
		}
	}

	private void startAnimations() {
		for (int i = 0; i < animatorCount; i++) {
			animations[i].update();
			dirty = true;
			needsRedraw = true;
		}

		if (!SoundPlayer.isPlaying(0)) {
			// With sound off it still starts, at volume 0, rather than being skipped.
			SoundPlayer.playSound(0, 3 + musicTrack, 0, musicOn ? 100 : 0, 15);
		}
	}

	private void drawCells(boolean pause) {
		int shakeDir = 1;
		int shakeOffset;

		// Remaining shake time, scaled down to a pixel offset
		if ((shakeOffset = (int) (shakeEndTime - System.currentTimeMillis()) >> 6) < 0) {
			// The cast applies before the shift, so every 64 ms left gives one pixel: 640 ms gives
			// 10. Once time runs out, shaking stops for later frames too.
			shakeOffset = 0;
			shakeActive = false;
		}

		for (int i = 0; i < layerCount; i++) {
			if (shakeActive) {
				if (shakeOffset > 0) {
					// Direction is picked per layer, so layers jitter independently.
					shakeDir = GameCanvas.random(0, 100) > 50 ? -1 : 1;
				}
				buttonsC[layers[i * 3 + 1] & 255].paintFrame(GameCanvas.graphics, (layers[i * 3 + 1] >> 16) & 255, (layers[i * 3] & 65535) + shakeOffset * shakeDir, (layers[i * 3] >> 16) & 65535, layers[i * 3 + 1] >>> 24);
			} else {
				buttonsC[layers[i * 3 + 1] & 255].paintFrame(GameCanvas.graphics, (layers[i * 3 + 1] >> 16) & 255, (layers[i * 3] & 65535), (layers[i * 3] >> 16) & 65535, layers[i * 3 + 1] >>> 24);
			}
		}
	}

	private static void drawText(Sprite sprite, int palette, String text, int x, int y, int align) {
		sprite.setPalette(palette);
		sprite.drawString(GameCanvas.graphics, text, x, y, align);
	}

	private void drawStyledText(Sprite sprite, int palette, String text, int x, int y, int width, int height, int mainColor, int anchor) {
		drawWrappedText(sprite, palette, text, x, y, width, height, 0, -1, anchor);
	}

	private void drawWrappedText(Sprite sprite, int palette, String text, int x, int y, int width, int height, int firstLine, int lineCount, int anchor) {
		sprite.setPalette(palette);

		lineBreaks = sprite.layoutText(text, width);

		sprite.drawWrapped(GameCanvas.graphics, text, lineBreaks, x, y, firstLine, lineCount, anchor);
	}

	public final String expandTokens(int textId) {
		String text;
		if ((text = GameCanvas.getString(textId)) == null) {
			return "null";
		} else {
			// Every % must be followed by a token character, or charAt throws. Unknown tokens
			// expand to an empty string.
			while (text.indexOf("%") != -1) {
				int index;
				char token = text.charAt((index = text.indexOf("%")) + 1);
				text = new StringBuffer().append(text.substring(0, index)).append(this.getToken(token)).append(text.substring(index + 2)).toString();
			}

			return text;
		}
	}

	private String getToken(char token) {
		String result = "";
		switch (token) {
		case 'v':
			result = midlet.getAppProperty("MIDlet-Version");
			break;
		case 'J': {
							int saveOffset = 0;
							switch (this.cardState[2]) {
								case 0:
									saveOffset = 6;
									break;
								case 1:
									saveOffset = 55;
									break;
								case 2:
									// Slots are 48 bytes apart starting at 164, so slot 1 reads
									// byte 212.
									saveOffset = 164 + this.currentSlot2 * 48;
									break;
							}

							// The byte is also kept in cardState[3], and the string shown is that
							// value plus 100.
							this.cardState[3] = saveBytes[saveOffset];

							result = new StringBuffer(String.valueOf(result)).append(GameCanvas.getString(this.cardState[3] + 100)).toString();
							break;

				}
		case 'p': {
							result = new StringBuffer("(").append(getSlotName(currentSlot)).append(")").toString();
							break;
				}
		case 'P':
			result = new StringBuffer(String.valueOf(result)).append("\\1").append(pileTop + 1).append("\\3").toString();
			break;
		case 'c':
			result = "CARDS";
			break;

		case 'S':
			result = new StringBuffer(String.valueOf(result)).append(GameCanvas.getString(50 + bonusCount)).toString();
			break;

		case 'b':
			if (this.game == null) {
				result = "";
			} else {
				result = new StringBuffer(String.valueOf(result)).append(Board.bonusFor(this.game.getActiveUnit().getState())).toString();
			}
			break;
		}

		return result;
	}

	public static void compactArray(Card[] cards) {
		boolean moved = true;

		int i;
		do {
			moved = false;

			for (i = 1; i < cards.length; ++i) {
				if (cards[i - 1] == null && cards[i] != null) {
					moved = true;
					cards[i - 1] = cards[i];
					cards[i] = null;
					// Restarting the scan keeps the entries in order and moves nulls to the back.
					// Empty and one-element arrays are left unchanged.
					i = 1;
				}
			}
		} while (moved);
	}

    private static int cheatState;
    public static int[] results;
    private short[] indexTable;
    private int loadStep;
    private int m_state;
    private int introTime;
    private SoundPlayer introPlayer;
    private SoundPlayer labelE;
    private SoundPlayer itemCursor;
    private int cursorIndex;
    private static boolean selectionChanged;
    private static int turnCounter = 0;
    private byte fadeStep;
    private int subtitleIndex;
    private byte subtitleStyle;
    /**
     * Frames a subtitle holds the scene, counted down to -1, so 84 gives 85 frames.
     */
    private int subtitleTimer = 84;
    private static String loadingText;
    private static String loadingLabel;
    private static int[] keyCodeMap = null;
    public static int[] slotIndices = {-1, -1, -1, -1};
    static boolean busy;
    static int busyCounter;
    public static int firstIndex;
    public static int secondIndex;
    public static int resultCode;

    public final void doLogic()
    {
        if (this.timer >= 0)
        {
            this.timer--;
            if (this.timer == 0)
            {
                // Setting -1 stops the countdown, so the restart runs once per timer setting.
                this.timer = -1;
                int sound_id;
                
                // Restart the music once the delay has run out, if the current screen wants it
                if ((GameCanvas.gameState != 14 || !this.gameOver) && this.m_state != 3
                        && (((sound_id = SoundPlayer.getCurrentSound(0)) == 0
                                && (GameCanvas.gameState >= 7 && GameCanvas.gameState <= 9 || GameCanvas.gameState == 20))
                        || (sound_id != 0
                                && (GameCanvas.gameState == 14 || GameCanvas.gameState == 9 || GameCanvas.gameState == 20))))
                {
                    // With sound off the track still starts, at volume 0.
                    SoundPlayer.playSound(0, sound_id, 0, this.musicOn ? 100 : 0, 0);
                }
            }
        }
        
        switch (GameCanvas.gameState)
        {
            case 0:
            	GameScreen.cardVersion = -1;
            	GameScreen.autoAdvance = true;
            	GameScreen.currentLabel = "/ES";

            	SoundPlayer.init(16);

            	setTextArchive("/0");
            	setEncoding("ISO-8859-1");
            	loadStrings(GameScreen.currentLabel, 0);
            	
            	for (int i = 0; i < 9; i++) {
            		this.labels[i] = getString(i + 0);
            	}
            	
            	openPack("/4");
            	
            	GameScreen.menuSprites[0] = new Sprite();
            	GameScreen.menuSprites[0].load(readPackEntry(0), 0);
            	
            	closePack();
            	
            	// The cache is built from data loaded before closeArchive, and releaseData drops
            	// that data afterwards, so the order load, close, build, release must hold.
            	GameScreen.menuSprites[0].buildCache(0, 0, -1, -1);
            	GameScreen.menuSprites[0].finishBuild();
            	this.introPlayer = new SoundPlayer(GameScreen.menuSprites[0], screenWidth() >> 1, screenHeight() >> 1);
            	this.introPlayer.play(0, 1);
            	
            	this.loadStep = 0;
            	
            	this.enterState(1);
            	mapKey(true, -8, 17);
            	break;

            case 1:
                this.introTime = 0;
                this.loadStep = 0;
                this.dirty = true;
                this.setLabels(-1, -1);

                openPack("/1");
                
                byte[] tableData = readPackEntry(0);
                
                // Header: three offsets into the table file
                int offsetA = readInt(tableData, 0),
                    offsetB = readInt(tableData, 4),
                    offsetC = readInt(tableData, 8);
                
                GameScreen.cards = new byte[6][4];
                for (int i = 0; i < GameScreen.cards.length; i++) {
                	// Rows follow the 12-byte header at 4 bytes each: row 0 at byte 12, row 5 at
                	// 32, the last byte at 35.
                	System.arraycopy(tableData, 12 + i * (GameScreen.cards[i].length), GameScreen.cards[i], 0, GameScreen.cards[i].length);
                }

                GameScreen.cellLevels = new byte[6];
                System.arraycopy(tableData, offsetA, GameScreen.cellLevels, 0, GameScreen.cellLevels.length);
                
                GameScreen.cardBuffs = new byte[7][4];
                for (int i = 0; i < GameScreen.cardBuffs.length; i++) {
                	// Row i of cardBuffs starts at offsetB + 4 * i, seven rows in all; cellLevels above
                	// is six bytes at offsetA.
                	System.arraycopy(tableData, offsetB + i * (GameScreen.cardBuffs[i].length), GameScreen.cardBuffs[i], 0, GameScreen.cardBuffs[i].length);
                }

                GameScreen.cellFlags = new int[6][];
                for (int i = 0; i < GameScreen.cellFlags.length; i++) {
                	GameScreen.cellFlags[i] = new int[7];

                	for (int j = 0; j < GameScreen.cellFlags[i].length; j++) {
                		// Each row of cellFlags is seven 4-byte ints, 28 bytes. The expression parses
                		// as (i * 7) << 2, so cellFlags[1][2] is read at offsetC + 28 + 8 = offsetC +
                		// 36.
                		GameScreen.cellFlags[i][j] = readInt(tableData, offsetC + (i * GameScreen.cellFlags[i].length << 2) + (j << 2));
                	}
                }
                
                // Everything is copied into the tables before the archive closes, and the status
                // buffer is not kept.
                closePack();

                this.enterState(2);
                break;

            case 2:
                // Once the intro animation is done, hold it a little longer
                if (this.introPlayer.isFinished()) {
                    this.introTime += GameCanvas.frameTime;
                    // Counts frameTime after the animation ends, so the splash stays 2700 units
                    // past its last frame.
                    if (this.introTime >= 2700) {
                        this.enterState(3);
                    }
                }
                
                this.clearScreen(0xFFFFFF);
                
                if (this.introPlayer != null) {
                    this.introPlayer.draw();
                    this.introPlayer.update();
                }
            
                break;

            case 3:
                if (this.dirty) {
                    this.clearScreen( 0xFFFFFF );
                    menuSprites[ 0 ].paintFrame( GameCanvas.graphics, 27, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0 );
                }

                // Load one resource per frame
                switch( this.loadStep++ )
                {
                    case 0:
                    	openPack( "/4" );
                        menuSprites[ 1 ] = new Sprite();

                        menuSprites[ 1 ].load( readPackEntry( 1 ), 0 );
                    	
                        closePack();
                    	
                        this.backgroundImage = createBlankImage( screenWidth(), 180 );
                        this.buttonImage = createSolidImage( 52, 74, 0x000000, 167 );
                        this.cursorImage = createSolidImage( 52, 74, 0xFFFFB0, 167 );
                    	break;

                    case 1:
                        menuSprites[ 1 ].buildCache( 0, 0, -1, -1 );
                        menuSprites[ 1 ].finishBuild();
                        break;

                    case 2:
                    	openPack( "/2" );
                        dialogSprites[ 1 ] = new Sprite();

                        dialogSprites[ 1 ].load( readPackEntry( 1 ), 0 );
                        
                        closePack();
                    	break;
                    	
                    case 3:
                        dialogSprites[ 1 ].buildCache( 0, 1, -1, -1 );
                        dialogSprites[ 1 ].buildCache( 1, 1, -1, -1 );
                        dialogSprites[ 1 ].buildCache( 2, 1, -1, -1 );
                        dialogSprites[ 1 ].buildCache( 3, 1, -1, -1 );
                        dialogSprites[ 1 ].finishBuild();
                        break;

                    case 4:
                    {
                        // Relies on dialogSprites[1] from step 2; its char map is set after its
                        // caches are built in step 3.
                        openPack( "/2" );
                        byte bytes[] = null;
                        
                		bytes = readPackEntry( 4 );
                		dialogSprites[ 1 ].setCharMap(bytes);
                        
                        closePack();
                        break;
                    }
                        
                    case 6:
                        SoundPlayer.loadSound( "/3", 15 );
                        SoundPlayer.loadSound( "/3", 14 );
                        SoundPlayer.loadSound( "/3", 13 );
                        break;
                        
                    case 7:
                    	this.cardNames = new String[3];
                    	for (int i = 0; i < 3; i++) {
                    		this.cardNames[i] = "";
                    	}
                    	
                    	this.cardStats = new int[3][20];
                    	this.currentSlot2 = -1;
                    	break;
                    
                    default:
                    	break;
                }

                // The switch also post-increments, so steps 0 to 7 each run once (5 has no work),
                // and the state moves on at 8.
                if( this.loadStep == 8 )
                {
                	this.hintCounter = 0;
                    this.enterState(8);
                }
            	
                break;
                
        	case 4:
                GameScreen.autoAdvance = false;
                this.introPlayer = null;
                this.dirty = true;
                this.needsRedraw = true;
                
                this.setLabels( 0, -1 );
                this.enterState( 5 );
                break;
            	
            case 5:
                if (GameCanvas.fullRepaint)
                {
                    resetKeys();
                    this.menuOpen = false;
                    this.dirty = true;
                    this.needsRedraw = true;
                    this.musicOn = false;
                }
                
                if (this.dirty)
                {
                    this.clearScreen( 0xFFFFFF );
                    drawMenuBackground();

                    if (!GameScreen.selectionChanged)
                    {
                        this.dirty = false;
                        this.needsRedraw = true;
                    }
                }
                
                // Drawn every frame with the current choice. Strings 89 and 90 are the same pair
                // used for on and off in the settings summary.
                showDialog( getString( 0 ), getString( 89 ), getString( 90 ), this.musicOn );

                // Short pause after a choice before leaving the sound menu
                if (comboTimer > -1 && comboTimer < 9) {
                    // comboTimer -1 means idle. Once set to 0 it counts to 9 over nine frames,
                    // returning early each time. This also skips SoundPlayer.ensureThread and the
                    // cheat keys for those frames.
                    comboTimer++;
                    return;
                }
                
                // A negative state on key 1, 8, 2 or 14 toggles the choice. On 18, 5 or 11 it
                // starts the delay. The choice is taken on the first frame after the delay in
                // which none of these is negative; if one still is, the delay restarts at 0.
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (comboTimer >= 9) {
                            comboTimer = -1;
                            GameScreen.selectionChanged = false;
                            this.dirty = true;
                            GameScreen.cheatMode = false;
                            GameScreen.cheatCode = 0;
                            GameScreen.cheatDigitPlace = 1;
                            // Sets cheatDigitPlace to 10000 (1 times 10, four times), the place of
                            // the leading digit of the five-digit codes at the end of doLogic. The
                            // cheat block only runs while it is nonzero.
                            for (int i = 1; i < 5; i++) GameScreen.cheatDigitPlace *= 10;
                            
                            this.effectsOn = this.musicOn;
                            
                            // Drops the splash sprite; state 8 checks it for null before painting.
                            GameScreen.menuSprites[ 0 ] = null;
                            this.enterState(6);
                        }
                        break;
                    }
                    comboTimer = 0;
                    break;
                }
                
                this.musicOn = !this.musicOn;
                GameScreen.selectionChanged = true;
                this.needsRedraw = true;
            	break;
            	
            case 6:
            	this.resetTimer();

            	this.dirty = true;
                this.setLabels( 0, -1 );
                this.enterState( 7 );

                SoundPlayer.playSound( 0, 0, 0, this.musicOn ? 100 : 0, 0 );
                break;
                
            case 7:
                if( this.dirty )
                {
                    this.drawTitleSprites();
                    
                    this.dirty = false;
                }
                
                
                this.drawTitleSprites();
                
                GameScreen.dialogSprites[ 1 ].setPalette( 0 );
                GameScreen.dialogSprites[ 1 ].drawString( GameCanvas.graphics, getString( 141 ), screenWidth() >> 1, 306, 33 );
                
                if( pulse( 500 ) ) {
                    GameScreen.dialogSprites[ 2 ].setPalette( 4 );
                } else {
                    GameScreen.dialogSprites[ 2 ].setPalette( 5 );
                }
                
                GameScreen.dialogSprites[ 2 ].drawString( GameCanvas.graphics, getString( 142 ), screenWidth() >> 1, 276, 33 );

                // The title stays until key 5 or 11 shows a negative state.
                if( GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 ){
                    break;
                }
                
                resetKeys();

                this.hintCounter = 0;
                this.dirty = true;
                this.enterState( 9 );
                break;

            case 8:
                // The expression reduces to hintCounter <= 2, so a hint is only shown on later
                // reloads, such as after the cutscene (5).
                boolean loading = this.hintCounter <= 2 && this.hintCounter <= 3 && this.hintCounter <= 4;
                
                Dialog.init( GameCanvas.display, GameCanvas.midletInstance, screenWidth(), screenHeight() );
                
                // Maps key indices to the codes passed to Dialog.handleKey in state 19. Entries
                // left 0 give code 0.
                keyCodeMap = new int[ 20 ];

                keyCodeMap[ 0 ] = 0;
                keyCodeMap[ 1 ] = 21;
                keyCodeMap[ 2 ] = 32;
                keyCodeMap[ 3 ] = 23;
                keyCodeMap[ 4 ] = 24;
                keyCodeMap[ 5 ] = 25;
                keyCodeMap[ 8 ] = 21;
                keyCodeMap[ 10 ] = 23;
                keyCodeMap[ 11 ] = 25;
                keyCodeMap[ 12 ] = 24;
                keyCodeMap[ 14 ] = 32;
                keyCodeMap[ 18 ] = 25;
                keyCodeMap[ 19 ] = 26;
                
                keyCodeMap[ 6 ] = keyCodeMap[ 7 ] = keyCodeMap[ 9 ] = keyCodeMap[ 13 ] = keyCodeMap[ 15 ] = keyCodeMap[ 16 ] = keyCodeMap[ 17 ] = 0;
                
                if( this.dirty )
                {
                    this.clearScreen( 0xFFFFFF );

                    if( menuSprites[ 0 ] != null )
                    {
                        menuSprites[ 0 ].paintFrame( GameCanvas.graphics, 27, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0 );
                    }
                }
                
                drawProgressBar( this.loadStep, 10 );

                // Show a random hint while loading
                if( !loading )
                {
                    if( loadingText == null )
                    {
                        loadStrings( currentLabel, 4 );

                        int newStr = random( 0, 6 );
                        
                        // Hints are grouped seven per value of cardState[3], starting at string 2:
                        // cardState[3] 1 with a roll of 3 picks string 12. The text is picked on
                        // the first frame and drawn from the next.
                        loadingText = getString( 2 + this.cardState[3] * 7 + newStr );
                    }
                    else
                    {
                        drawStyledText( GameScreen.dialogSprites[ 1 ], 3, loadingText, screenWidth() >> 1, screenHeight() >> 1, 200, screenHeight(), 0, 3 );
                    }
                }
                
                // loadStep is post-incremented, so the switch sees the old value. Steps 5 and 6 do
                // nothing, and the state ends when loadStep reaches 10, the length given to the
                // bar above.
                switch( this.loadStep++ )
                {
                case 0:
                    // A reload (hintCounter 2 or more) frees the previous session's resources
                    // before loading again.
                    if( this.hintCounter >= 2 )
                    {
                        releaseResources();
                    }
                    
                    loadStrings( currentLabel, 1 );
                    break;

                case 1:
                    dialogSprites[ 2 ] = null;
                    dialogSprites[ 0 ] = null;
                    
                    openPack( "/2" );
                    dialogSprites[ 2 ] = new Sprite();
                    dialogSprites[ 2 ].load( readPackEntry( 2 ), 0 );

                    dialogSprites[ 0 ] = new Sprite();
                    dialogSprites[ 0 ].load( readPackEntry( 0 ), 0 );

                    closePack();
                    break;

                case 2:
                    dialogSprites[ 2 ].buildCache( 5, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 4, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 0, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 1, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 2, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 3, 1, -1, -1 );
                    dialogSprites[ 2 ].finishBuild();

                    dialogSprites[ 0 ].buildCache( 0, 0, -1, -1 );
                    dialogSprites[ 0 ].finishBuild();
                    break;

                case 3:
                {
                    openPack( "/2" );
                    byte bytes[] = null;
                
                    bytes = readPackEntry( 5 );
                    dialogSprites[ 2 ].setCharMap(bytes);
                    
                    dialogSprites[ 2 ].setLineSpacing( dialogSprites[ 2 ].getLineSpacing() / 6 );
                
                    bytes = readPackEntry( 3 );
                    dialogSprites[ 0 ].setCharMap(bytes);
                
                    dialogSprites[ 0 ].setLineSpacing( dialogSprites[ 0 ].getLineSpacing() / 6 );
                
                    closePack();
                    break;
                }
                    
                case 4:
                    openPack( "/5" );

                    boardSprites[ 0 ] = new Sprite();
                    boardSprites[ 0 ].load( readPackEntry( 0 ), 0 );
                    
                    boardSprites[ 1 ] = new Sprite();
                    boardSprites[ 1 ].load( readPackEntry( 1 ), 0 );
                    
                    boardSprites[ 3 ] = new Sprite();
                    boardSprites[ 3 ].load( readPackEntry( 3 ), 0 );
                    
                    boardSprites[ 4 ] = new Sprite();
                    boardSprites[ 4 ].load( readPackEntry( 4 ), 0 );
                    
                    boardSprites[ 5 ] = new Sprite();
                    boardSprites[ 5 ].load( readPackEntry( 5 ), 0 );
                    
                    boardSprites[ 6 ] = new Sprite();
                    boardSprites[ 6 ].load( readPackEntry( 6 ), 0 );
                    
                    boardSprites[ 7 ] = new Sprite();
                    boardSprites[ 7 ].load( readPackEntry( 7 ), 0 );
                    
                    boardSprites[ 8 ] = new Sprite();
                    boardSprites[ 8 ].load( readPackEntry( 8 ), 0 );
                    
                    boardSprites[ 9 ] = new Sprite();
                    boardSprites[ 9 ].load( readPackEntry( 9 ), 0 );
                    
                    boardSprites[ 10 ] = new Sprite();
                    boardSprites[ 10 ].load( readPackEntry( 11 ), 0 );
                    
                    boardSprites[ 12 ] = new Sprite();
                    boardSprites[ 12 ].load( readPackEntry( 12 ), 0 );
                    
                    boardSprites[ 2 ] = new Sprite();
                    boardSprites[ 2 ].load( readPackEntry( 2 ), 0 );
                    
                    boardSprites[ 13 ] = new Sprite();
                    boardSprites[ 13 ].load( readPackEntry( 13 ), 0 );
                    
                    boardSprites[ 14 ] = new Sprite();
                    boardSprites[ 14 ].load( readPackEntry( 14 ), 0 );
                    
                    closePack();
                    
                    this.cursorIndex = 0;
                    break;
                    
                // The caches are built here, after the sprites were loaded in step 4. Sprites
                // without a releaseData call keep their data; boardSprites[10] is cached later in
                // state 10.
                case 7:
                    boardSprites[ 0 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 0 ].buildCache( 1, 0, -1, -1 );
                    boardSprites[ 0 ].finishBuild();
                    
                    boardSprites[ 1 ].buildCache( 0, 0, -1, -1 );
                    
                    boardSprites[ 3 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 3 ].finishBuild();
                    
                    boardSprites[ 4 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 4 ].finishBuild();
                    
                    boardSprites[ 5 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 5 ].finishBuild();
                    
                    boardSprites[ 2 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 2 ].finishBuild();
                    
                    boardSprites[ 12 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 12 ].finishBuild();
                    
                    boardSprites[ 13 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 13 ].finishBuild();

                    this.labelI = new SoundPlayer( boardSprites[ 10 ], 0, 0 );
                    this.labelI.play(0, -1);
                    // Sits an eighth of the height below centre: on a 320-pixel screen, y 160 + 40
                    // = 200.
                    this.labelI.setOffset(screenWidth() >> 1, (screenHeight() >> 1) + (screenHeight() >> 3));
                    
                    this.labelE = new SoundPlayer( boardSprites[ 12 ], 0, 0 );
                    this.labelE.play(0, -1);
                    
                    // Made only once, so it survives reloads; code 19821 plays it.
                    if(this.cardPicker == null)
                    	this.cardPicker = new SoundPlayer( boardSprites[ 13 ], 0, 0 );
                    
                    this.itemCursor = new SoundPlayer( boardSprites[ 2 ], 0, 0 );
                    this.itemCursor.play(0, -1);
                    
                    this.buttonCursor = new SoundPlayer( boardSprites[ 3 ], 0, 0 );
                    this.buttonCursor.play(0, -1);
                    
                    this.cellSprite = new SoundPlayer( boardSprites[ 4 ], 0, 0 );
                    this.cellSprite.play(0, -1);
                	break;

                case 8:
                    SoundPlayer.loadSound( "/3", 0 );
                    break;
                    
                case 9:
                	if (this.hintCounter > 0 && !SoundPlayer.isPlaying(0))
                	{
                        SoundPlayer.playSound( 0, 0, 0, this.musicOn ? 100 : 0, 0 );
                    }
                    
                    initBuffers();
                    
                    this.resetToStep( 0 );
                    if (this.hintCounter >= 2 && this.cardState[2] == 2)
                	{
                        // hintCounter picks the sub-state: 5 after the cutscene gives 3, 6 gives
                        // 29, anything else 0.
                        if (this.hintCounter == 5)
                        	this.enterState2(3);
                        else if (this.hintCounter == 6)
                        	this.enterState2(29);
                        else
                        	this.enterState2(0);
                    }
                    
                    this.resetTimer();
                    
                    this.gameOver = false;
                    this.dirty = true;
                    break;
                    
                default:
                	break;
                }
                
            	// hintCounter 0 is the boot path: loading goes on to 17 (language and saved
            	// state), then the sound menu and title. Any other value returns straight to state
            	// 9.
            	if (this.loadStep == 10) {
                	loadingText = null;
                	
                	if( this.hintCounter > 0 )
                	{
                		this.enterState( 9 );
                		break;
                	}
                	
                	this.enterState(17);
                }
            	
            	break;

            case 9:
                this.updateScreen();
                break;
                
            case 10:
                SoundPlayer.stopAll();
                
            	loadStrings( currentLabel, 4 );
            	
                loadingLabel = getString(0);
                message = getString(1);
                
                boardSprites[ 10 ].buildCache( 0, 0, -1, -1 );
                
                releaseSpriteFrames( boardSprites[ 0 ], 1 );
                releaseSpriteFrames( boardSprites[ 1 ], 0 );
                
                releaseMenuSprites();
                
                this.loadStep = 0;
                
                // Restore the saved game settings for this mode
                if( this.hasSave && hasSavedGame(this.cardState[2]) )
                {
	                // saveState runs only the first time; later visits reuse the cached bytes.
	                if( this.saveBytes == null ) {
	                	this.saveBytes = saveState();
	                }

	                int saveOffset = 0;
	                
	                // Each mode has its own block in the saved bytes: mode 0 at 6, mode 1 at 55,
	                // mode 2 at 164 plus 48 per profile, so profile 2 reads from 260. Bytes +0 to
	                // +2 are single settings, and the options sit 4 bytes apart from +8. Mode 2
	                // needs currentSlot2 0 to 2.
	                switch (this.cardState[2]) {
	                case 0:
	                	saveOffset = 6;
	                	break;
	                case 1:
	                	saveOffset = 55;
	                	break;
	                case 2:
	                	saveOffset = 164 + (this.currentSlot2 * 48);
	                	break;
	                default:
	                	break;
	                }
	                
	                // Each setting is one signed byte, so a stored value above 127 reads back
	                // negative.
	                this.cardState[3] = this.saveBytes[saveOffset + 0];
	                this.cardState[0] = this.saveBytes[saveOffset + 2];
	                // Mode 2 keeps its current cardState[1] and Board options.
	                if (this.cardState[2] != 2) {
	                	this.cardState[1] = this.saveBytes[saveOffset + 1];
	                	
		                switch (this.cardState[3]) {
		                case 0:
		                	Board.eightKings = this.saveBytes[saveOffset + 8] == 1;
		                	Board.pointsToWin = this.saveBytes[saveOffset + 12];
		                	Board.gamesPerSet = this.saveBytes[saveOffset + 16];
		                	Board.setsToWin = this.saveBytes[saveOffset + 20];
		                	break;
		                case 1:
		                	Board.jokersEnabled = this.saveBytes[saveOffset + 8] == 1;
		                	Board.pointsLimit = this.saveBytes[saveOffset + 12];
		                	Board.seatLimit = this.saveBytes[saveOffset + 16];
		                	break;
		                case 2:
		                	Board.drawCycleLength = this.saveBytes[saveOffset + 8];
		                	break;
		                case 3:
		                	Board.multiCardPlay = this.saveBytes[saveOffset + 8] == 1;
		                	break;
		                default:
		                	break;
		                }
	                }
                }
                
                // Text is only built when none is left over; state 11 clears it once the player
                // continues. Mode 0 gets a summary of its settings, and other modes a random hint
                // from the same groups used in state 8.
                if (loadingText == null) {
                    if (this.cardState[2] == 0) {
	                    loadStrings( currentLabel, 1 );

	                    loadingText = "\\0\n\n";
	                    
	                    loadingText += getString(111) + "\n";
	                    
	                    if( this.cardState[3] == 0 ) {
		                    loadingText += getString(112) + ": " + (Board.eightKings ? getString(89) : getString(90)) + "\n";
		                    loadingText += getString(113) + ": " + Board.pointsToWin + "\n";
		                    loadingText += getString(114) + ": " + Board.setsToWin + "\n";
	                    }
	                    else if( this.cardState[3] == 1 ) {
		                    loadingText += getString(115) + ": " + Board.pointsLimit + "\n";
		                    loadingText += getString(119) + ": " + Board.seatLimit + "\n";
		                    loadingText += getString(118) + ": " + (Board.jokersEnabled ? getString(89) : getString(90)) + "\n";
	                    }
	                    else if( this.cardState[3] == 2 ) {
		                    loadingText += getString(120) + ": " + Board.drawCycleLength + "\n";
	                    }
	                    else if( this.cardState[3] == 3 ) {
		                    // Stored as a flag and shown as 3 or 1.
		                    loadingText += getString(121) + ": " + (Board.multiCardPlay ? 3 : 1) + "\n";
	                    }
	                    
	                    // The difficulty name is 106 plus cardState[1], so a value of 2 shows
	                    // string 108.
	                    loadingText += getString(104) + ": " + getString(106 + this.cardState[1]);
                    }else{
                        int newStr = random(0, 6);
                        
                        loadingText = getString(2 + this.cardState[3] * 7 + newStr);
                    }
                }
                if( titleText == null ) {
                    loadStrings( currentLabel, 1 );
                    
                    // One title string per value of cardState[3], from 100.
                    titleText = getString(100 + this.cardState[3]);
                }
                
                this.dirty = true;
                this.setLabels( -1, -1 );                
                this.enterState(11);
            	break;

            case 11:
            	if (this.dirty)
            	{
                    clearScreen( 0 );
                    
                    if( loadingText != null ) {
                        drawStyledText( dialogSprites[ 1 ], 0, loadingText, screenWidth() >> 1, (screenHeight() >> 1) - (screenHeight() >> 2), 200, screenHeight(), 0, 3 );
                    }
                    if( titleText != null ) {
                        drawText( dialogSprites[ 0 ], 1, titleText, screenWidth() >> 1, 8, 17 );
                    }
                    
                    this.dirty = false;
            	}
                
                drawProgressBar( this.loadStep, 18 );

                if(this.labelI != null){
                    this.labelI.draw();
                    this.labelI.update();
                    
                    // The animation overlaps the text, so the text is redrawn every frame while
                    // labelI exists.
                    this.dirty = true;
                }

                if( this.loadStep < 18 )
                {
                    if( loadingLabel != null )
                    {
                        GameScreen.dialogSprites[ 1 ].setPalette( 0 );
                        GameScreen.dialogSprites[ 1 ].drawString( GameCanvas.graphics, loadingLabel, screenWidth() >> 1, 258, 17 );
                    }
                    
                    // loadGameStep gets phases 0 to 17, one per frame, matching the bar length of 18.
                    loadGameStep( this.loadStep++ );

                    // Clear the loading label once the last phase is done
                    if( this.loadStep == 18 && loadingLabel != null )
                    {
                        int lineHeight = GameScreen.dialogSprites[ 1 ].getLineHeight();
                        int lineSpacing = GameScreen.dialogSprites[ 1 ].getLineSpacing();
                        setDrawColor( 0 );
                        // Clears one text line at y 258, where the loading label was drawn, so the
                        // press-key text can take its place.
                        fillRect( 0, 258, screenWidth(), lineHeight + lineSpacing );
                    }
                    break;
                }
                
                if( pulse( 500 ) )
                {
                    dialogSprites[ 2 ].setPalette( 0 );
                }
                else
                {
                    dialogSprites[ 2 ].setPalette( 1 );
                }
                
                dialogSprites[ 2 ].drawString( GameCanvas.graphics, message, screenWidth() >> 1, 258, 17 );
                
                if(hasInput())
                {
                    resetKeys();

                    loadingText = null;
                    loadingLabel = null;
                    titleText = null;
                    
                    // In mode 2 the press-key label is kept.
                    if( this.cardState[2] != 2 ) {
                        message = null;
                    }
                    
                    this.enterState( this.dialogOpen ? 21 : 13 );
                }
                break;

            case 13:
                GameScreen.turnCounter = 0;
                GameScreen.selectedSubIndex = -1;
                GameScreen.selectedIndex = -1;
                this.animating = true;
                this.setBannerPhase( (byte) 0 );
                this.gameOver = false;
                this.dirty = true;

                this.setLabels( 4, -1 );
                this.setPhase( (byte) 1 );
                this.enterState( 14 );
                
                if( !SoundPlayer.isPlaying( 0 ) )
                {
                    // Starts battle music only when channel 0 is not ready; the track is 3 plus
                    // musicTrack.
                    SoundPlayer.playSound( 0, 3 + this.musicTrack, 0, this.musicOn ? 100 : 0, 15 );
                }
            	break;

            case 14:
            	this.updateBattle();
            	this.updateState2();
            	break;
        	
            case 17:
                languageNames = new String[2];
                
                // languageNames holds two strings per entry of namesList, at i*2 and i*2+1, so
                // it must be twice as long as the path list. currentLabel ends on the last path
                // loaded.
                for (int i = 0; i < this.namesList.length; i++) {
                    loadStrings( currentLabel = this.namesList[ i ], 1 );

                    languageNames[ (i << 1) ] = getString( 124 );
                    languageNames[ (i << 1) + 1 ] = getString( 123 );
                }
                
                loadState();
                
                // cardVersion is -1 from state 0 unless loadState sets it. The return skips
                // ensureThread and the cheat keys for this frame.
                if( cardVersion != -1 )
                {
                    loadLabels();
                    enterState( 4 );
            		return;
                }

                currentLabel = "/ES";
                enterState( 4 );
        		break;
            	
            case 18:
                onExit();
                break;
                
            case 19:
            {
                int code = 0;
                
            	// When several keys are down the highest index wins, then 18 and 19 override it.
            	// Key 18 also releases key 5, since both map to 25.
            	for (int i = 0; i != keyCodeMap.length; i++) {
            		if (isKeyDown( i )) {
            			code = keyCodeMap[ i ];
            			releaseKey( i );
            		}
            	}
            	
            	if (isKeyDown( 18 )) {
            		code = 25;
            		
            		releaseKey( 5 );
            		releaseKey( 18 );
            	}
            	else 
            	if (isKeyDown( 19 )) {
            		code = 26;
            		
            		releaseKey( 19 );
            	}

                Dialog.paint(GameCanvas.graphics);
                
                if (Dialog.handleKey(code)) {
                	this.loadStep = 0;
                	// hintCounter 1 makes the reload return to state 9 instead of the boot path.
                	this.hintCounter = 1;
                	
                	this.enterState(8);
                	
                	this.dirty = true;
                }
            	break;
            }

            case 21:
            	this.dialogOpen = false;
            	this.buildAnimators();
            	
            	this.enterState(22);
            	break;
            	
            case 22:
            {
            	this.startAnimations();

            	boolean running = false;
            	boolean fading = false;
                
                // Step the fade in or out first
                if( this.fadeDirection != -1 )
                {
                    // While a fade runs, cutsceneFrame does not advance. On the frame the step
                    // reaches its end (0 or 4), the direction is cleared and the step still moves
                    // once more, to -1 or 5. It is not drawn then, because drawing needs a
                    // direction, and the scene resumes on that same frame.
                    if( this.fadeDirection == 0 )
                    {
                        if( this.fadeStep == 0 )
                        {
                            this.fadeDirection = -1;
                        }
                        this.fadeStep--;
                    }
                    else if( this.fadeDirection == 1 )
                    {
                        if( this.fadeStep == 4 )
                        {
                            this.fadeDirection = -1;
                        }
                        this.fadeStep++;
                    }
                    
                	fading = this.fadeDirection != -1;
                }
                
                if( fading ) {
                    running = true;
                } else if( this.subtitleIndex != -1 && this.cutsceneFrame != 0 && this.subtitleTimer >= 0 ) {
                    // Hold the scene while a subtitle is shown
                    this.subtitleTimer--;
                    // The hold lasts 85 frames (84 down to 0) and only applies after frame 0.
                    // cutsceneFrame does not advance meanwhile.
                    running = true;
                } else {
                	for (int i = 0; i < this.eventIds.length; i++) {
                    	if (this.eventIds[i] == this.nextSubState) {
                        	byte start = this.bytesA[i];
                        	byte count = this.bytesB[i];
                        	
                        	// Each track first moves its actor by the track velocity and then runs
                        	// the commands keyed to the current frame. Because of that order, a
                        	// move command on this frame lands the actor exactly on its point, and
                        	// the new velocity only applies from the next frame.
                        	for (int k = 0; k < count; k++) {
                            	short slot = this.itemTarget[start + k];
                            	byte start2 = this.bytesE[start + k];
                            	byte count2 = this.bytesF[start + k];
                            	
                            	// Actor position is packed as x in the low and y in the high 16 bits
                            	int x = (this.layers[slot * 3] & 0xFFFF) + this.deltaX[start + k];
                            	int y = (this.layers[slot * 3] >> 16 & 0xFFFF) + this.deltaY[start + k];
                            	
                            	// Packs the position back as x in bits 0-15 and y in bits 16-31,
                            	// so x 120 and y 200 give 0x00C80078. Both halves are read back as
                            	// unsigned 16-bit values, so a coordinate that drops below 0 comes
                            	// back near 65535 rather than negative.
                            	this.layers[slot * 3] = x & 0xFFFF | y << 16;
                            	
                            	for (int j = 0; j < count2; j++) {
                                	if (this.cutsceneFrame == this.actionIds[start2 + j]) {
                                    	byte commandStart = this.actionStart[start2 + j];
                                    	short commandCount = this.actionArgCounts[start2 + j];
                                    	
                                    	for (int cmd = 0; cmd < commandCount; cmd++) {
                                    		switch (this.opcodes[commandStart + cmd]) {
                                    		case 21:
                                    		{
                                    		   // Move to a position and head for the next one
                                    		   boolean found = false;
                                    		   short targetX = 0;
                                    		   short targetY = 0;
                                    		   int frames = 0;
                                    		   
                                    		   // Only the first command of each later key is
                                    		   // checked for another move. A move that is not first
                                    		   // in its key is never taken as the target.
                                    		   for (int next = j + 1; next < count2; next++)
                                    		   {
                                    		       if (this.opcodes[this.actionStart[start2 + next]] != 21)
                                    		       {
                                    		    	   continue;
                                    		       }
                                    		       targetX = this.argA[this.actionStart[start2 + next]];
                                    		       targetY = this.argB[this.actionStart[start2 + next]];
                                    		       frames = this.actionIds[start2 + next] - this.actionIds[start2 + j];
                                    		       found = true;
                                    		       break;
                                    		   }
                                    		       
                        		   			   this.deltaX[start + k] = 0;
                                		   	   this.deltaY[start + k] = 0;
                                		   	   
                                		   	   this.layers[slot * 3] = this.argA[commandStart + cmd] & 0xFFFF | this.argB[commandStart + cmd] << 16;
                                		   	   // Without a later move on this track the velocity
                                		   	   // stays 0 and the actor stays on this point.
                                		   	   if( found ) {
                                		   		// Integer division truncates. Going from x 40 to 100
                                		   		// over 25 frames gives 2 per frame, so the actor
                                		   		// reaches 90 and then snaps to 100 when the next
                                		   		// move key runs. The result is stored as a short.
                                		   		this.deltaX[start + k] = (short)((targetX - this.argA[commandStart + cmd]) / frames);
                                		   		this.deltaY[start + k] = (short)((targetY - this.argB[commandStart + cmd]) / frames);
                                		   		break;
                                		   	   }
                                		   	   this.deltaX[start + k] = 0;
                                		   	   this.deltaY[start + k] = 0;
                                		   	   break;
                                    		}
                                		   	   
                                    		case 100:
                                        		this.subtitleIndex = this.argA[commandStart + cmd];
                                        		if( this.subtitleIndex != -1 ) {
                                        			// Only subtitles 0 to 5 (strings 307 to 312) restart
                                        			// the 84-frame hold. Higher indices keep whatever is
                                        			// left of the timer and pick a profile-dependent
                                        			// string when drawn.
                                        			if( 307 + this.subtitleIndex <= 312 ) {
                                        				this.subtitleTimer = 84;
                                        			}
                                        			
                                        			this.subtitleStyle = (byte)this.paramC[commandStart + cmd];
                                        		}
                                    			break;
                                    			
                                    		case 101:
                                    			this.fadeDirection = (byte)this.argA[commandStart + cmd];
                                    			if( this.fadeDirection == 0) {
                                    				// Direction 0 counts fadeStep down from 4 and
                                    				// direction 1 counts it up from 0. The step is the
                                    				// currentItem frame drawn over both bars.
                                    				this.fadeStep = 4;
                                    				break;
                                    			}
                                    			this.fadeStep = 0;
                                    			break;
                                    			
                                    		default:
                                    			break;
                                    		}
                                    	}
                                	}
                            	}
                        	}
                    	}
                	}
                	
            		this.cutsceneFrame++;
                    // The scene runs frames 0 to 579. Past that, hintCounter 5 makes the reload in
                    // state 8 call enterState2(3) when cardState[2] is 2.
                    running = this.cutsceneFrame <= 579;
            	}
            	
            	if( !running ) {
                	this.hintCounter = 5;
                	this.setLabels(-1, -1);
                	this.enterState(8);
                	return;
            	}

                if( this.cutsceneFrame >= 1 )
                {
                    // Closing picture opens up from the middle, then the text types in
                    if( this.cutsceneFrame > 479 )
                    {
                        // The ending image opens as a band centred on y 150 whose height is the
                        // square of the frames since 479. At frame 489 it is 100 high, from y 100
                        // to 200. The height is capped at the screen height, and the top stays at
                        // 0 once the band is 300 or more high.
                        int bandHeight = Math.min((this.cutsceneFrame - 479) * (this.cutsceneFrame - 479), screenHeight());
                        GameCanvas.graphics.setClip(0, Math.max(150 - (bandHeight >> 1), 0), screenWidth(), bandHeight);
                        GameCanvas.graphics.drawImage(this.backgroundImage2, 0, 0, 0);
                        
                        // The text only starts once the band fills the screen; for a 320-pixel
                        // screen that is frame 497, since 18 squared is 324.
                        if( bandHeight == screenHeight() )
                        {
                            StringBuffer buffer = new StringBuffer(getString(340));
                            for (int i = 0; i < buffer.length(); i++) {
                                // One more character of string 340 shows every 15 frames, so at
                                // frame 524 the first 3 show. The rest are blanked to spaces
                                // rather than cut, so the centred text keeps its width and
                                // position.
                                if (i >= (this.cutsceneFrame - 479) / 15) {
                                    buffer.setCharAt(i, ' ');
                                }
                            }
                            drawText( dialogSprites[ 0 ], 0, buffer.toString(), screenWidth() >> 1, screenHeight() >> 1, 3 );
                        }
                        // Leaving here skips the actors, bars, subtitles and fade for every ending
                        // frame.
                        break;
                    }
                    
                    for (int i = 0; i < this.layerCount; i++) {
                        // Each actor takes three ints. [0] is the packed position. [1] has the
                        // buttonsC index in bits 0-7, the frame in bits 16-23 and the last
                        // paintFrame argument in bits 24-31. Actors whose sprite slot is null are
                        // skipped.
                        if (buttonsC[this.layers[i * 3 + 1] & 0xFF] != null) {
                            int frameOffset = 0;
                            if ((this.layers[i * 3 + 1] & 0xFF) == 8) {
                                if (i != 8) {
                                    // Sprite 8 shifts its frame by half a profile value, so
                                    // currentSlot2 must be 0 to 2 here.
                                    frameOffset = this.cardStats[this.currentSlot2][0] >> 1;
                                } else {
                                    frameOffset = this.cardStats[this.currentSlot2][1] >> 1;
                                }
                            }
                            buttonsC[this.layers[i * 3 + 1] & 0xFF].paintFrame(GameCanvas.graphics,
                                    (this.layers[i * 3 + 1] >> 16 & 0xFF) + frameOffset,
                                    this.layers[i * 3] & 0xFFFF,
                                    this.layers[i * 3] >> 16 & 0xFFFF,
                                    this.layers[i * 3 + 1] >>> 24);
                        }
                    }
                    
                    // Letterbox bars
                    GameCanvas.graphics.setColor(0);
                    // Black bars cover y 0 to 100 and 210 to 320. The subtitle at y 265 and the
                    // fade frames at 80 and 240 sit inside them.
                    GameCanvas.graphics.fillRect(0, 0, screenWidth(), 100);
                    GameCanvas.graphics.fillRect(0, 210, screenWidth(), 110);
                    
                    if( this.subtitleIndex != -1 )
                    {
                        int profileOffset = 0;
                        // Subtitles past index 5 add cardStats[currentSlot2][0] to the string
                        // index; index 7 with a value of 2 reads string 316.
                        if( 307 + this.subtitleIndex > 312 ) {
                            profileOffset = this.cardStats[this.currentSlot2][0];
                        }
                        drawStyledText( dialogSprites[ 1 ], this.subtitleStyle, getString(307 + this.subtitleIndex + profileOffset), screenWidth() >> 1, 265, screenWidth() - 20, screenHeight() - 210, 0, 3 );
                    }
                    
                    if( this.fadeDirection != -1 )
                    {
                        this.currentItem.paintFrame(GameCanvas.graphics, this.fadeStep, screenWidth() >> 1, 80, 0);
                        this.currentItem.paintFrame(GameCanvas.graphics, this.fadeStep, screenWidth() >> 1, 240, 0);
                    }
                }
            	break;
            }
            
            default:
            	break;
        }
        
        SoundPlayer.ensureThread();
        
        // Cheat codes: digits are typed in, then confirmed with the last key
        if (GameScreen.cheatDigitPlace != 0) {
            if (wasKeyPressed( 6 )) {
                enterCheatDigit( 0 );
            }
            if (wasKeyPressed( 7 )) {
                enterCheatDigit( 1 );
            }
            // Keys 6 to 15 enter digits 0 to 9, and keys 1 to 4 double as 2, 8, 4 and 6.
            if (wasKeyPressed( 8 ) || wasKeyPressed( 1 )) {
                enterCheatDigit( 2 );
            }
            if (wasKeyPressed( 9 )) {
                enterCheatDigit( 3 );
            }
            if (wasKeyPressed( 10 ) || wasKeyPressed( 3 )) {
                enterCheatDigit( 4 );
            }
            if (wasKeyPressed( 11 )) {
                enterCheatDigit( 5 );
            }
            if (wasKeyPressed( 12 ) || wasKeyPressed( 4 )) {
                enterCheatDigit( 6 );
            }
            if (wasKeyPressed( 13 )) {
                enterCheatDigit( 7 );
            }
            if (wasKeyPressed( 14 ) || wasKeyPressed( 2 )) {
                enterCheatDigit( 8 );
            }
            if (wasKeyPressed( 15 )) {
                enterCheatDigit( 9 );
            }
            // Key 16 acts on the code typed so far.
            if (wasKeyPressed( 16 ))
            {
                switch (GameScreen.cheatCode)
                {
                    // Codes 12341 and 19821 index cardStats with currentSlot2, which state 3
                    // sets to -1, so a profile 0 to 2 must be chosen first.
                    case 12341:
                        // -1 sets all 32 bits of profile fields 2 to 6, the same fields in which
                        // code 19821 sets one bit each.
                        this.cardStats[this.currentSlot2][2] = -1;
                        for (int i = 0; i < 4; i++) {
                            this.cardStats[this.currentSlot2][i + 3] = -1;
                        }
                        break;
                        
                    case 13137:
                        if (GameCanvas.gameState == 14)
                        {
                            this.setPhase( (byte) 19 );
                            return;
                        }
                        break;
                        
                    case 14321:
                        if (GameCanvas.gameState == 14)
                        {
                            if (this.player != null)
                                this.player.setState( (byte) 16 );
                            this.setPhase( (byte) 18 );
                            return;
                        }
                        break;

                    case 19731:
                        GameScreen.cheatMode = true;
                        return;

                    case 19821:
                    {
                        int stateD = this.cardState[0];
                        for (int i = 0; i < 4; i++) {
                        	// Sets bit cardState[0] + 1 in fields 3 to 6: for cardState[0] 2 that
                        	// is bit 3, mask 8.
                        	this.cardStats[this.currentSlot2][i + 3] |= 1 << (stateD + 1);
                        }

                    	GameScreen.lastBonusIndex = 0;

                        // lastBonusIndex and the sound only change the first time this bit is set
                        // in field 2, while cardState[0] advances every time.
                        if ((this.cardStats[this.currentSlot2][2] & 1 << (stateD + 1)) == 0) {
                            this.cardStats[this.currentSlot2][2] |= 1 << (stateD + 1);
                            GameScreen.lastBonusIndex = stateD + 1;

                            this.cardPicker.play(0, 1);
                        }

                    	this.cardState[0]++;
                        GameScreen.bonusAwarded = true;
                        this.setMenuState( 4 );
                    	break;
                    }
                    
                    case 61511:
                        GameScreen.instance.deviceFlag = true;
                        return;
                        
                    default:
                        break;
                }
            }
        }
    }



    private boolean resourcesLoaded = false;
    private byte bannerPhase;
    public boolean overlayActive;
    public boolean hideBanner;
    static boolean suspended;
    private static int blinkTimer;
    private static boolean blinkOn;
    private int holdTimer;
    private int revealHeight;
    private boolean bannerReady;
    private int scrollY;
    private int scrollTimer;
    private boolean scrollerActive;
    SoundPlayer textBox;
    private static int lastKey;
    private int revealStep;
    static boolean demoMode;

    private void enterState(int state) {
        // Each state's loading steps start again from 0.
        loadStep = 0;
        GameCanvas.gameState = state;
        if (state == 10) {
            overlayActive = true;
            setLabels(-1, -1);
            return;
        }
        if (GameCanvas.gameState == 9) {
            releaseSpriteFrames(boardSprites[0], 0);
            boardSprites[0].setPalette(1);
            return;
        }
        if (GameCanvas.gameState == 13) {
            releaseSpriteFrames(boardSprites[10], 0);
        }
    }

    private static void resetTimer() {
        blinkTimer = 0;
        blinkOn = false;
    }

    // Toggles the blink flag each time the accumulated frame time passes the period.
    private static boolean pulse(int period) {
        // The timer restarts at 0 rather than keeping the excess, and toggling needs strictly more
        // than the period.
        if ((blinkTimer += GameCanvas.frameTime) > period) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        return blinkOn;
    }

    protected final void loadResources() {
        super.loadResources();
    }

    // Set by Board once a rummy round's points are added.
    static boolean scoresReady;

    // Resource hook of the bluffing game, the counterpart of loadResources for the other games.
    static void loadAltResources() {
        instance.loadResources();
    }

    // Board.seatPlayers builds the table's header and banner images.
    static void setHeader(int width, int height) {
        instance.explainCard = createBlankImage(width, height);
    }

    static void showBanner(int width, int height, int color, int alpha) {
        instance.overlayImage = createSolidImage(width, height, color, alpha);
    }

    private static boolean hasInput() {
        int key;
        // -1 and 0 both count as no key; only then are the keys cleared.
        if ((key = GameCanvas.getPressedKey()) != -1 && key != 0) {
            return true;
        }
        GameCanvas.resetKeys();
        return false;
    }

    // Advances the banner animation; returns false once it has finished or was skipped.
    private boolean updateBanner() {
        // Key 19 skips the banner and jumps to phase 4 without updateKeys.
        if ((lastKey = GameCanvas.getPressedKey()) == 19) {
            setBannerPhase((byte) 4);
            setLabels(4, -1);
            return false;
        }
        switch (bannerPhase) {
            case 0:
                if (bannerReady) {
                    setBannerPhase((byte) 1);
                }
                break;
            case 1:
                if (bannerReady) {
                    setBannerPhase((byte) 2);
                }
                break;
            case 2:
                // The reveal grows 2 pixels per update until it passes revealStep. Then frame time
                // accumulates, and after more than 200 the banner starts closing.
                if (revealHeight > revealStep) {
                    holdTimer += GameCanvas.frameTime;
                    if (holdTimer > 200) {
                        setBannerPhase((byte) 3);
                    }
                    break;
                }
                revealHeight += 2;
                break;
            case 3:
                // Closing shrinks the reveal by 2 per update and ends the banner at phase 4 once
                // it reaches 0 or below.
                if (revealHeight <= 0) {
                    setBannerPhase((byte) 4);
                    break;
                }
                revealHeight -= 2;
                break;
            case 4:
                return false;
            default:
                break;
        }
        GameCanvas.requestRedraw();
        return true;
    }

    private void paintBanner(boolean unused) {
        if (hideBanner) {
            return;
        }
        switch (bannerPhase) {
            case 0:
                paintBannerBackground();
                bulletSprite.update();
                bulletSprite.draw();
                // Painting decides when phase 0 may advance, so updateBanner only leaves phase 0
                // after a paint has seen the text finish.
                bannerReady = bulletSprite.isFinished();
                break;
            case 1:
                paintBannerBackground();
                break;
            case 2:
                paintBannerReveal();
                break;
            case 3:
                paintBannerReveal();
                break;
            default:
                break;
        }
        setLabels(-1, 2);
        drawLabels();
    }

    private void paintBannerReveal() {
        int centerX = GameCanvas.screenWidth() >> 1;
        int centerY = GameCanvas.screenHeight() >> 1;
        int[] rect = new int[4];
        int frame;
        // When bannerFrame is 0 and a result exists, the frame is 4 plus the result index. Result
        // types 4 and 5 add one more when isAlternate holds.
        if ((frame = game.spareCount) == 0 && game.moveKind >= 0) {
            frame = 4 + game.stageOf();
            if (game.moveKind == 4 || game.moveKind == 5) {
                frame += game.noneSeen() ? 1 : 0;
            }
        }
        hudSprites[10].getFrameBounds(rect, frame, centerX, centerY, 0);
        // Subtraction binds before the shift, so this is a quarter of rect[3] - rect[1]; for
        // example 50 - 10 = 40 gives 10. It serves as both the strip count and the strip spacing.
        revealStep = rect[3] - rect[1] >> 2;
        paintBannerBackground();
        if (revealHeight < rect[3]) {
            // Draw the frame in horizontal strips, each clipped to the current reveal height.
            for (int strip = 0; strip < revealStep; strip++) {
                GameCanvas.graphics.setClip(rect[0], rect[1] + strip * revealStep, rect[2], revealHeight);
                hudSprites[10].paintFrame(GameCanvas.graphics, frame, centerX, centerY, 0);
            }
            GameCanvas.graphics.setClip(0, 0, centerX << 1, centerY << 1);
            return;
        }
        hudSprites[10].paintFrame(GameCanvas.graphics, frame, centerX, centerY, 0);
    }

    private static void paintBannerBackground() {
        int centerX = GameCanvas.screenWidth() >> 1;
        int centerY = GameCanvas.screenHeight() >> 1;
        GameCanvas.graphics.setColor(0);
        // This is a black band 70 pixels tall centred vertically, with a line just outside each
        // edge.
        GameCanvas.graphics.fillRect(0, centerY - 35, centerX << 1, 70);
        GameCanvas.graphics.drawLine(0, centerY - 37, centerX << 1, centerY - 37);
        GameCanvas.graphics.drawLine(0, centerY + 36, centerX << 1, centerY + 36);
    }

    private void setBannerPhase(byte phase) {
        switch (phase) {
            case 0:
                bulletSprite.play(0, 1);
                bulletSprite.setOffset(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                bannerReady = false;
                break;
            case 1:
                revealHeight = 0;
                // Setting bannerReady here lets the next update move straight from phase 1 to
                // phase 2.
                bannerReady = true;
                break;
            case 2:
                holdTimer = 0;
                break;
            default:
                break;
        }
        this.bannerPhase = phase;
    }

    private void initBar() {
        // The scroll starts below the screen by the sprite's height plus 38.
        scrollY = GameCanvas.screenHeight() + dialogSprites[2].getLineHeight() + 38;
        scrollTimer = 0;
        scrollerActive = true;
    }

    private int barY;
    private int barX;
    private boolean barVisible;
    private int elapsed;
    private int[] lastChoice;
    private int animPhase2;
    private int animX2;
    private int animDelta;
    private int animSpeed;
    private int animPos;
    private int animStep2;
    private int countA = 0;
    private int countB = 0;
    private boolean lastForced = false;
    private Card listener = null;
    private static Unit activeItem;
    private static int animCounter;
    private static boolean abortRequested;
    static boolean deckReshuffled;

    /**
     * Runs one frame of the screen's state machine, keyed on phase. The flow is 1 then 2 to 4 and
     * 6 to 11 in a loop, with 12 to 17 branching off it, and 18 and 19 as menus. While gameOver is
     * set, effects and timers are skipped and the frame ends in updatePauseScreen.
     */
    private void updateState2() {
        if(!this.gameOver) {
            this.updatePopup();
            this.updateTimers();
        }
        // On an interrupt, sound always stops. Outside phases 1, 18 and 19, and only once, the
        // current phase and label index are saved and menu 43 opens. Setting gameOver sends every
        // later frame to updatePauseScreen.
        if(fullRepaint) {
            SoundPlayer.stopAll();
            if(this.phase != 18 && this.phase != 19 && this.phase != 1 && !this.gameOver) {
                this.savedLeftLabel = leftLabelIndex;
                this.savedRightLabel = rightLabelIndex;
                this.resetToStep(43);
                this.gameOver = true;
            }
            if(this.gameOver) {
                this.refreshPause();
            }
            this.confirmed = false;
            this.dirty = true;
            this.needsRedraw = true;
        }
        // While animTimer plays, it is the only thing advanced, and no phase logic runs this
        // frame.
        if(!this.animTimer.isFinished()) {
            this.animTimer.update();
            return;
        }
        if(!this.gameOver) {
            if(this.phase >= 2 && this.phase <= 17 && !this.game.isFinished()) {
                if(this.phase == 12) {
                    this.setLabels(-1, -2);
                }

                // A negative keyStates entry counts as a press throughout this method. Key 18
                // opens the same menu 43 as an interrupt and saves the same values.
                if(keyStates[18] < 0) {
                    this.gameOver = true;
                    this.dirty = true;
                    this.savedLeftLabel = leftLabelIndex;
                    this.savedRightLabel = rightLabelIndex;
                    this.resetToStep(43);
                    SoundPlayer.stopAll();
                    return;
                }
            }

            if(this.mode == -1 || this.mode == 1 || this.mode == 0) {
                this.updateHud();
            }

            // A running transition in phases above 2 blocks all phase logic until updateTransition
            // returns false.
            if(this.phase > 2 && this.animating) {
                if(!this.updateBanner()) {
                    this.animating = false;
                }

                return;
            }

            if(this.inputLocked) {
                return;
            }

            Unit unit = this.game.getActiveUnit();
            switch(this.phase) {
                case 1: {
                    boolean waiting = true;
                    if(this.animStep2 == 0) {
                        this.animPhase2 = 0;
                        this.animX2 = 80;
                        this.animSpeed = 0;
                        this.animPos = 0;
                        this.animStep2 = 1;
                        this.animDelta = 12;
                    } else if(this.animStep2 == 1) {
                        this.elapsedTicks += frameTime;
                        // The step grows by half the current position each frame, so the drop
                        // accelerates: 0, 12, 30, 57, 97, and so on, clamped to the screen height.
                        this.animPos += this.animDelta + (this.animPos >> 1);
                        this.animSpeed = 60;
                        if(this.animPos > screenHeight()) {
                            this.animPos = screenHeight();
                        }
                    } else if(this.animStep2 == 2) {
                        this.animStep2 = 0;
                        this.animSpeed = 0;
                        this.animPos = 0;
                        waiting = false;
                    }

                    // A key press skips the rest of the intro. Starting animTimer makes the next
                    // frames wait at the animTimer check until it finishes.
                    if(waiting && this.hasInput()) {
                        this.animTimer.play(1, 1);
                        this.animStep2 = 0;
                        this.animSpeed = 0;
                        this.animPos = 0;
                        message = null;
                        waiting = false;
                    }

                    if(!waiting) {
                        this.game.onTick();
                        this.setPhase((byte)2);
                    }
                    return;
                }
                case 2:
                    if(this.animating) {
                        if(!this.updateBanner()) {
                            this.initBar();
                            this.game.onTick();
                            this.setPhase((byte)3);
                            this.animating = false;
                        }
                        return;
                    }

                    this.game.onTick();
                    this.setPhase((byte)3);
                    return;
                case 3:
                    this.setPhase((byte)4);
                    return;
                case 4:
                    if(this.game.getStatus() > 2 && this.game.getStatus() < 5) {
                        // The bar is set up once, then slides in by 38 per frame until barY
                        // reaches 96. For example, 200 becomes 162, then 124, then is clamped to
                        // 96.
                        if(!this.barVisible) {
                            this.initBar();
                        }

                        if(this.barX <= 0 && this.barY > 96) {
                            this.barY -= 38;
                            if(this.barY <= 96) {
                                this.barY = 96;
                            }

                            this.dirty = true;
                            this.animating2 = false;
                        } else {
                            // barX accumulates frameDelta. After 1000, the bar moves out by 38 per
                            // frame until it passes the screen width plus the sprite width. At
                            // that point animating2 is set, which also gates phase 10.
                            this.barX += frameTime;
                            if(this.barX >= 1000) {
                                this.barY += 38;
                                if(this.barY >= screenWidth() + dialogSprites[2].getLineSpacing()) {
                                    this.barVisible = false;
                                    this.dirty = true;
                                    this.animating2 = true;
                                } else {
                                    this.dirty = true;
                                    this.animating2 = false;
                                }
                            } else {
                                this.dirty = true;
                                this.animating2 = false;
                            }
                        }
                    }

                    // The phase advances when the status is 2 or the bar has finished leaving. Any
                    // other status keeps phase 4.
                    if(this.game.getStatus() != 2 && !this.animating2) {
                        return;
                    }

                    this.game.onTick();
                    this.setPhase((byte)6);
                    return;
                case 5:
                    if(keyStates[19] < 0) {
                        this.setPhase((byte)0);
                        return;
                    }
                    this.dirty = true;
                    return;
                case 6:
                    // Key 19 skips the intro and goes straight to phase 7.
                    if(keyStates[19] < 0) {
                        this.game.checkCompletion();
                        this.game.onTick();
                        this.setPhase((byte)7);
                        return;
                    }
                    this.setLabels(4, 2);
                    this.game.advanceAnim(frameTime);
                    // Phase 6 always lasts at least 4000 of accumulated frameDelta. After that, it
                    // ends as soon as the status is no longer 1.
                    if(this.elapsed < 4000) {
                        this.elapsed += frameTime;
                        this.dirty = true;
                        return;
                    }
                    if(this.game.getStatus() != 1) {
                        this.game.onTick();
                        this.setPhase((byte)7);
                        return;
                    }
                    this.dirty = true;
                    return;
                case 7:
                    for(int index = 0; index < this.game.getOpen(); ++index) {
                        if(this.game.hasHand(index)) {
                            this.game.handAt(index).refreshState();
                        }
                    }

                    // fireFlag is set in phase 10 once at most one unit is active. From then on,
                    // this phase goes straight to 11 without sorting.
                    if(!this.fireFlag && this.game.getActiveCount() >= 1) {
                        if(this.game.role == 1) {
                            this.compactArray(this.player.pieces);
                            this.sortCards(this.player, this.player.pieces, 1, 0, this.player.getCardCount());
                        } else if(this.game.role == 2) {
                            this.sortCards(this.player, this.player.pieces, 1, 0, this.player.pieces.length - 1);
                        } else if(this.game.role == 3) {
                            for(int index = 0; index < this.game.hands.length; ++index) {
                                // In gameType 3, any unit that clears matches ends the frame with
                                // the phase unchanged, so phase 7 runs again next frame.
                                if(this.clearMatches(this.game.hands[index])) {
                                    return;
                                }
                            }

                            this.compactArray(this.player.pieces);
                            this.sortCards(this.player, this.player.pieces, 4, 0, this.player.getCardCount());
                        }

                        this.setPhase((byte)8);
                        return;
                    }
                    this.setPhase((byte)11);
                    return;
                case 8:
                    // A break to this label skips clearing unit.pending and setting mode 7.
                    // Falling out of the inner switch (states 12 and 13) does not skip them.
                    turnSetup:
                    {
                        if(this.game.role == 0) {
                            if(unit.isHuman()) {
                                this.animating2 = true;
                            }

                            if(this.game.getStatus() == 5) {
                                this.setPhase((byte)12);
                                return;
                            }

                            // In gameType 0, step 3 skips a unit whose value classifies as 0. Step
                            // 5 skips a unit whose doneMask bit (by unit.index) is clear when the
                            // game cannot continue.
                            if(this.game.moveKind == 3 && Board.rankOf(unit.getPattern()) == 0) {
                                unit.setState((byte)12);
                                this.setPhase((byte)10);
                                return;
                            }

                            if(this.game.moveKind == 5 && (this.game.seenFlags[unit.side] & 1 << unit.index) == 0 && !this.game.noneSeen()) {
                                unit.setState((byte)12);
                                this.setPhase((byte)10);
                                return;
                            }
                        } else if(this.game.role == 1) {
                            this.setMode(-1);
                            if(this.game.stage < 4) {
                                switch(unit.getState()) {
                                    case 12:
                                        unit.setState((byte)13);
                                        break;
                                    case 13:
                                        break;
                                    case 14:
                                        this.game.stage = 2;
                                        unit.setState((byte)15);
                                        if(unit.isHuman()) {
                                            this.setMode(5);
                                        }
                                        break turnSetup;
                                    case 16:
                                        // turnNumber rises only when the unit at lastIndex is
                                        // current, which is once per pass over the units.
                                        if(this.game.turnIndex == this.game.lastIndex) {
                                            ++this.game.round;
                                        }
                                        break turnSetup;
                                    default:
                                        break turnSetup;
                                }

                                unit.selected = 0;
                                if(unit.isHuman()) {
                                    this.setMode(7);
                                }
                            } else if(this.game.getStatus() != 4 && this.game.getStatus() == 5) {
                                this.setPhase((byte)12);
                                return;
                            }
                        } else if(this.game.role == 3) {
                            boolean swap;
                            // After the first turn, there is a 15 percent chance of a swap. In
                            // that case loadTitle runs twice in this frame.
                            if(this.game.round != 0 && random(0, 100) < 15) {
                                this.loadTitle();
                                swap = true;
                            } else {
                                swap = false;
                            }
                            abortRequested = swap;
                            if(swap) {
                                animCounter = 25;
                                int index = 0;
                                // first unit that is neither the right panel, the player nor the current unit
                                do {
                                    activeItem = this.game.hands[index];
                                    ++index;
                                } while(activeItem == claimant || activeItem == this.player || activeItem == this.game.getActiveUnit());
                            }

                            Board.globalMode = 0;
                            this.loadTitle();
                        } else if(this.game.role == 2) {
                            if(this.game.stage == 4) {
                                this.setPhase((byte)10);
                                return;
                            }

                            if(this.game.getStatus() == 5) {
                                this.setPhase((byte)12);
                                return;
                            }
                        }
                    }

                    if(unit.isComputer() && this.game.role != 3) {
                        unit.chooseAction();
                        // think may move the phase to 13 or 14 for a card animation. Breaking here
                        // keeps that phase instead of overwriting it with 9.
                        if(this.phase == 13 || this.phase == 14) {
                            break;
                        }
                    }

                    this.setPhase((byte)9);
                    return;
                case 9:
                    if(unit.isComputer() && this.game.role != 3) {
                        this.elapsedTicks += frameTime;
                        // AI turns wait until elapsedTicks reaches 1000 before acting.
                        if(this.elapsedTicks < 1000) {
                            return;
                        }
                    }

                    if(this.game.role == 0) {
                        if(this.game.moveKind == 2 || this.game.moveKind == 4) {
                            if(Board.rankOf(unit.getPattern()) != 0) {
                                // The masks are keyed by getSlot(), one bit per slot within the
                                // unit's team.
                                this.game.bonusFlags[unit.side] |= 1 << unit.index;
                            }

                            if(this.game.isHighLevel()) {
                                this.game.seenFlags[unit.side] |= 1 << unit.index;
                            }

                            unit.setState((byte)12);
                            this.setPhase((byte)10);
                            return;
                        }
                    } else if(this.game.role == 1) {
                        if(this.game.stage == 4) {
                            if(this.mode != 8) {
                                this.setMode(8);
                            }

                            // While handleInput returns true, the frame ends and phase 9 repeats.
                            // A false return resets the board state and also stays in phase 9.
                            if(!this.handleInput()) {
                                this.resetBoardState();
                                return;
                            }
                            break;
                        }

                        if(this.game.stage == 5 || unit.getState() == 16) {
                            this.setPhase((byte)10);
                            return;
                        }
                    }

                    if(unit.isComputer()) {
                        Unit current = this.game.getActiveUnit();
                        switch(current.getState()) {
                            case 0:
                            case 1:
                                if(current.lastReply >= 0) {
                                    // Animations 3 and up map to a choice, so choice 0 gives
                                    // animation 3. A negative choice falls back to animation 0.
                                    current.setAnimation(3 + current.lastReply);
                                    break;
                                }

                                current.loopAnimation(0);
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 11:
                                current.setAnimation(2);
                                break;
                            case 9:
                                current.setAnimation(2);
                                break;
                            case 10:
                            case 21:
                            case 22:
                                current.setAnimation(1);
                                break;
                            default:
                                break;
                        }

                        this.game.applyPendingMove();
                        this.setPhase((byte)10);
                        return;
                    }

                    // A false return from handleInput ends the turn, unless the input started a
                    // card animation in phase 13 or 14.
                    if(!this.handleInput()) {
                        if(this.phase != 13 && this.phase != 14) {
                            this.game.applyPendingMove();
                            this.climbFlag = false;
                            this.setMode(-1);
                            this.setPhase((byte)10);
                            return;
                        }
                        break;
                    }

                    // In gameType 3, an accepted input whose round step is not 1, 2 or 3 ends the turn
                    // at once.
                    if(this.game.role == 3 && Board.globalMode != 2 && Board.globalMode != 1 && Board.globalMode != 3) {
                        this.setPhase((byte)10);
                        return;
                    }
                    break;
                case 10:
                    // Phase 10 does nothing until animating2 is set, either by the bar in phase 4
                    // or by a player turn in phase 8.
                    if(this.animating2) {
                        if(this.game.getSlots() == 1) {
                            this.setPhase((byte)16);
                            return;
                        }

                        if(this.game.role == 0) {
                            Unit current = this.game.getActiveUnit();
                            byte state = current.getState();
                            int count = this.game.distanceFromMarker(current.index);
                            boolean handled;
                            switch(state) {
                                case 1:
                                    this.setPhase((byte)11);
                                    handled = true;
                                    break;
                                case 2:
                                    if(current.lastReply != -1) {
                                        int index = this.game.hands.length;
                                        while(--index >= 0) {
                                            if(current.index != index) {
                                                Unit other;
                                                // The skill roll is taken for every other unit,
                                                // teammates included, so each unit always consumes
                                                // one random value before the team test.
                                                boolean trusts = (other = this.game.handAt(index)).skill > random(0, 100);
                                                if(other.side == current.side) {
                                                    // A teammate adopts the choice with a chance of
                                                    // memory + 15 percent. For example, memory 40 means
                                                    // 55 of 100 rolls.
                                                    if(other.baseRank + 15 > random(0, 100)) {
                                                        if(other.lastMove != current.lastReply) {
                                                            this.countB = 0;
                                                        }

                                                        other.lastMove = current.lastReply;
                                                    }
                                                    continue;
                                                }

                                                // An opponent records the choice only if both the
                                                // skill roll and a separate memory roll pass. The
                                                // choice is stored in the slot of the acting unit,
                                                // for the opponent and for the opponent's partner.
                                                if(trusts && other.baseRank > random(0, 100)) {
                                                    if(other.threats[this.game.ownerLevel(current.index)] != current.lastReply) {
                                                        this.countA = 0;
                                                    }

                                                    other.threats[this.game.ownerLevel(current.index)] = current.lastReply;
                                                    other.findPartner().threats[this.game.ownerLevel(current.index)] = current.lastReply;
                                                    current.findPartner().lastMove = current.lastReply;
                                                }
                                            }
                                        }
                                    }

                                    // The same unit keeps acting: the flow returns to phase 9
                                    // rather than moving to the next player.
                                    this.setPhase((byte)9);
                                    handled = true;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 11:
                                    this.game.skipInvalid();
                                    this.setPhase((byte)8);
                                    handled = true;
                                    break;
                                case 9:
                                case 10: {
                                    boolean playable = this.game.partnerMarked(current);
                                    if(count < 2 && playable) {
                                        // When fewer than two counted and the unit can still play,
                                        // handled stays false. The shared code below then calls
                                        // nextPlayer a second time in this frame.
                                        this.game.advanceTurn();
                                        handled = false;
                                        break;
                                    }

                                    this.game.scoring = false;
                                    this.game.allInCalled = false;
                                    // A negative total ends the steps (step 6) only if checkLimit
                                    // agrees. Otherwise both bonus variants must reach goalScore.
                                    // For example, with goal 500, a total of 480 and bonus {30,
                                    // 10}, the sums 510 and 490 do not both qualify.
                                    if(this.game.stakes[this.game.stageOf()] < 0) {
                                        if(this.game.tryRelease(this.game.targetSlot)) {
                                            this.game.moveKind = 6;
                                        }
                                    } else if(this.game.stakes[this.game.stageOf()] + this.game.totals[0] >= Board.pointsToWin
                                            && this.game.stakes[this.game.stageOf()] + this.game.totals[1] >= Board.pointsToWin) {
                                        this.game.moveKind = 6;
                                    }

                                    this.setPhase((byte)11);
                                    handled = true;
                                    break;
                                }
                                default:
                                    handled = false;
                                    break;
                            }

                            if(handled) {
                                break;
                            }
                        }

                        if(this.game.role == 1) {
                            Unit current = this.game.getActiveUnit();
                            byte state = current.getState();
                            boolean handled;
                            if(this.game.stage > 1 && this.game.stage < 4) {
                                switch(state) {
                                    case 13:
                                        // Assigns phase directly instead of calling setPhase, so
                                        // nothing setPhase does on a change happens here. The same
                                        // holds for the other direct assignments in this switch.
                                        this.phase = 8;
                                        current.setState((byte)14);
                                        handled = true;
                                        break;
                                    case 14:
                                        this.phase = 8;
                                        handled = true;
                                        break;
                                    case 15:
                                        this.phase = 8;
                                        current.setState((byte)16);
                                        this.game.stage = 3;
                                        handled = true;
                                        break;
                                    // State 16 returns to 13 and stage 2 without being handled, so
                                    // play passes to the next player.
                                    case 16:
                                        current.setState((byte)13);
                                        this.game.stage = 2;
                                        handled = false;
                                        break;
                                    case 17:
                                        this.game.dragRight = 0;
                                        if(current.isComputer()) {
                                            this.game.evaluateAll(current.masks, current.totals, current.table);
                                        }

                                        // bestSlotMask is cleared both before and after
                                        // checkTileOutcome. retryCount and activeSlot both start
                                        // at the current index, the seat that closes.
                                        bestSlotMask = 0;
                                        activeUnit = 0;
                                        retryCount = activeSlot = this.game.turnIndex;
                                        current.status = this.checkTileOutcome(current, current.selected);
                                        bestSlotMask = 0;
                                        this.game.stage = 4;
                                        handled = true;
                                        break;
                                    default:
                                        handled = false;
                                        break;
                                }
                            } else {
                                handled = false;
                            }

                            if(handled) {
                                break;
                            }
                        }

                        if(this.game.role == 2) {
                            this.game.applyAction((byte)1);
                            Unit current = this.game.getActiveUnit();
                            if(this.game.stage == 3) {
                                this.cardPicker.play(1, 1);
                                current.setAnimation(21);
                                this.cardPicker.setOffset(Board.positions[current.index][0], Board.positions[current.index][1]);
                            }
                        }

                        // gameType 3 stays in phase 10 until the round is ready.
                        if(this.game.role == 3 && !this.updateState()) {
                            break;
                        }

                        if(this.game.advanceTurn()) {
                            if(this.game.stage < 4 && this.game.role == 1) {
                                // deckReshuffled fires once. It plays sound 10 at full volume or muted,
                                // depending on musicOn, and shows a page while phase 15 holds for
                                // 2000.
                                if(deckReshuffled) {
                                    SoundPlayer.stopSoundChannel(1);
                                    SoundPlayer.playSound(1, 10, 1, instance.musicOn ? 100 : 0, 0);
                                    this.elapsedTicks = 0;
                                    this.phase = 15;
                                    this.showPage(0, 75, false, 1000);
                                    deckReshuffled = false;
                                }

                                if(this.phase == 15) {
                                    // Calls itself so that case 15 starts counting in this same
                                    // frame. The re-entry also runs updateEffects, updateTimers
                                    // and the animTimer check a second time.
                                    this.updateState2();
                                    return;
                                }
                            }

                            if(this.game.role == 3) {
                                Board.globalMode = 0;
                            }

                            this.setPhase((byte)8);
                            return;
                        }

                        // When no next player exists and at most one unit is still active,
                        // fireFlag routes phase 7 straight to phase 11 from then on.
                        if(this.game.getActiveCount() <= 1) {
                            this.fireFlag = true;
                        }

                        this.setPhase((byte)11);
                        return;
                    }
                    break;
                case 11:
                    switch(this.game.role) {
                        case 0: {
                            boolean allPassed = true;
                            int count = this.game.getPlayerCount();
                            switch(this.game.stage) {
                                case 2:
                                    for(int index = 0; index < count; ++index) {
                                        if(this.game.handAt(index).getState() == 1) {
                                            allPassed = false;
                                            break;
                                        }
                                    }

                                    // If no unit is in state 1, the pass counter rises and stage 3
                                    // is set. Stage 3 becomes stage 1 on the next visit, which
                                    // restarts phase 6.
                                    if(allPassed) {
                                        ++this.game.comboState;
                                        this.game.stage = 3;
                                        this.game.moveKind = -1;
                                        break;
                                    }

                                    this.game.stage = 4;
                                    this.game.moveKind = 0;
                                    this.game.startNext();

                                    for(int index = 0; index < count; ++index) {
                                        this.game.handAt(index).refreshState();
                                    }

                                    this.animating = true;
                                    this.setBannerPhase((byte)0);
                                    break;
                                case 3:
                                    this.game.stage = 1;
                                    // The next stage 2 swaps the cards marked in this change round.
                                    this.game.subPhase = 0;
                                    break;
                                case 4:
                                    // repeatStep keeps the same step. Otherwise steps 3 and 5 are
                                    // skipped when not allowed. For example, step 2 becomes 3, and
                                    // then 4 if allowsThirdStep is false.
                                    if(!this.game.scoring) {
                                        ++this.game.moveKind;
                                        if(this.game.moveKind == 3 && !this.game.bothBonus()) {
                                            ++this.game.moveKind;
                                        } else if(this.game.moveKind == 5 && !this.game.bothSeen() && !this.game.noneSeen()) {
                                            ++this.game.moveKind;
                                        }
                                    }

                                    // Going past step 5 ends the stage. Steps 2 and 4 have no
                                    // transition animation.
                                    if(this.game.moveKind > 5) {
                                        this.game.stage = 5;
                                        this.setMode(-1);
                                        break;
                                    }
                                    this.game.startNext();

                                    if(this.game.moveKind != 2 && this.game.moveKind != 4) {
                                        this.animating = true;
                                        this.setBannerPhase((byte)0);
                                    }
                                    break;
                                case 5:
                                    // After the scoring: clears the stakes and hands for the next deal.
                                    this.game.resetTurn();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            int count = this.game.getPlayerCount();
                            switch(this.game.stage) {
                                case 3:
                                    this.game.stage = 2;
                                    break;
                                case 4: {
                                    boolean allDone = true;

                                    for(int index = 0; index < count; ++index) {
                                        Unit other;
                                        if((other = this.game.handAt(index)).getState() != 18) {
                                            other.setState((byte)18);
                                            allDone = false;
                                        }
                                    }

                                    if(allDone) {
                                        this.game.stage = 5;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2:
                            switch(this.game.stage) {
                                case 2:
                                    this.game.stage = 3;
                                    break;
                                case 3: {
                                    this.game.stage = 4;
                                    int winner = this.game.countDiscards();
                                    String text = getString(327) + (winner == 0 ? getString(329) : getString(328));
                                    // When the winner is unit 0, its name is lowercased before
                                    // being added to the message.
                                    if(winner == 0) {
                                        text += this.game.hands[winner].label.toLowerCase();
                                    } else {
                                        text += this.game.hands[winner].label;
                                    }
                                    this.setText(1, text, false, 3000, -1);
                                    break;
                                }
                                case 4: {
                                    int remaining = this.player.getCardCount();
                                    for(int index = 0; index < 4; ++index) {
                                        this.game.discards[index] = null;
                                    }

                                    // Stage 3 repeats while the player still holds cards.
                                    // Otherwise the bet is cleared and stage 5 follows.
                                    if(remaining > 0) {
                                        this.game.stage = 3;
                                    } else {
                                        this.game.tallyStep = 0;
                                        this.game.stage = 5;
                                    }
                                    this.reset();
                                    break;
                                }
                                case 5:
                                    this.game.resetRoundState();
                                    Board.trumpCard = null;
                                    this.game.stage = 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            ++this.game.round;
                            scrollOffset = 0;
                            break;
                        default:
                            break;
                    }

                    // Stage 1 restarts the intro phase 6 at stage 2. Any stage above 5 returns to
                    // phase 3 with stage 0. All other stages go to phase 8.
                    if(this.game.stage == 1) {
                        this.setPhase((byte)6);
                        this.game.tickCount = 0;
                        this.game.stage = 2;
                    } else if(this.game.stage > 5) {
                        this.setPhase((byte)3);
                        this.game.stage = 0;
                    } else {
                        this.setPhase((byte)8);
                    }

                    this.cardPicker.markDirty();
                    this.game.clearCardOffsets();
                    return;
                case 12:
                    this.elapsedTicks += frameTime;
                    // In gameType 0, this phase waits until currentMode is -1.
                    if(currentMode != -1 && this.game.role == 0) {
                        return;
                    }

                    // The phase advances on key 5, 11 or 19. In gameType 0, it also advances by
                    // itself after 6000, but only while turnCount is below 4.
                    if(this.cardPicker.isFinished() && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[19] < 0 || this.game.role == 0 && this.elapsedTicks > 6000 && this.game.step < 4)) {
                        this.cardPicker.play(0, 1);
                        random(0, 5);
                        switch(this.game.role) {
                            case 0:
                                this.resetZones();
                                if(!this.game.setPoints()) {
                                    if(this.game.isFinished()) {
                                        this.setPhase((byte)16);
                                        break;
                                    }
                                    this.setPhase((byte)11);
                                    break;
                                }

                                // cardPicker is marked dirty only when the bonus pair equals the
                                // one from the previous deal. The pair is then recorded for the
                                // next comparison.
                                if(this.lastChoice[0] == this.game.totals[0] && this.lastChoice[1] == this.game.totals[1]) {
                                    this.cardPicker.markDirty();
                                }

                                this.lastChoice[0] = this.game.totals[0];
                                this.lastChoice[1] = this.game.totals[1];
                                break;
                            case 1:
                                if(!this.game.updateScores()) {
                                    if(this.game.isFinished()) {
                                        this.setPhase((byte)16);
                                        break;
                                    }
                                    this.game.stage = 0;
                                    this.game.onTick();
                                    this.game.stage = 1;
                                    this.setPhase((byte)2);
                                }
                                break;
                            case 2:
                                if(!this.game.tallyTricks()) {
                                    if(this.game.isFinished()) {
                                        this.setPhase((byte)16);
                                        break;
                                    }
                                    this.setPhase((byte)11);
                                }
                                break;
                            case 3:
                                if(this.game.isFinished()) {
                                    this.setPhase((byte)16);
                                    break;
                                }
                                this.game.stage = 0;
                                this.game.clearAll();
                                this.setPhase((byte)2);
                                break;
                            default:
                                break;
                        }

                        this.elapsedTicks = 0;
                        // When the phase lands in 11, 16 or 2, animTimer is started, which holds
                        // the following frames until it finishes.
                        if(this.phase != 11 && this.phase != 16 && this.phase != 2) {
                            break;
                        }
                        this.animTimer.play(1, 1);
                        return;
                    }
                    break;
                case 13:
                    // In phases 13 and 14, elapsedTicks counts steps 0 to 3 instead of time, and
                    // each step advances at most once per frame.
                    if(this.elapsedTicks == 0) {
                        unit.setAnimation(21);
                        this.cardPicker.play(1, 1);
                        this.game.dragRight = 0;
                        this.game.dragLeft = -1;
                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 1) {
                        if(this.cardPicker.isFinished()) {
                            this.game.dragLeft = 0;
                            ++this.elapsedTicks;
                            return;
                        }
                        break;
                    }

                    if(this.elapsedTicks == 2) {
                        if(unit.isComputer()) {
                            // An AI card slides by 3 per frame until offsetY reaches 0.
                            this.game.discards[1].weight += 3;
                            if(this.game.discards[1].weight > 0) {
                                this.game.discards[1].weight = 0;
                                ++this.elapsedTicks;
                                return;
                            }
                            break;
                        }
                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 3) {
                        if(unit.isComputer()) {
                            this.setPhase((byte)9);
                            return;
                        }
                        this.setPhase((byte)10);
                        return;
                    }
                    break;
                case 14:
                    if(this.elapsedTicks == 0) {
                        if(unit.isComputer()) {
                            unit.placePiece(this.listener, 7);
                        }

                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 1) {
                        if(unit.isComputer()) {
                            unit.setAnimation(21);
                            this.game.dragLeft = this.game.dragRight;
                            this.game.dragRight = 0;
                            this.cardPicker.play(1, 1);
                            // lastForced moves the card from slot 0 to slot 1 and leaves slot 0
                            // empty. For a human player, it also reverses the direction to -1.
                            if(this.lastForced) {
                                this.game.discards[1] = this.game.discards[0];
                                this.game.discards[0] = null;
                            }

                            ++this.elapsedTicks;
                            return;
                        }

                        this.cardPicker.play(1, 1);
                        this.game.dragLeft = 1;
                        if(this.lastForced) {
                            this.game.dragLeft = -1;
                            this.game.discards[1] = this.game.discards[0];
                            this.game.discards[0] = null;
                        }

                        this.listener.weight = -37;
                        unit.placePiece(this.listener, 7);
                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 2) {
                        if(this.cardPicker.isFinished()) {
                            this.game.dragLeft = 0;
                            ++this.elapsedTicks;
                            return;
                        }
                        break;
                    }

                    if(this.elapsedTicks == 3) {
                        // The listener is released before leaving, so later visits to phase 14
                        // start without one.
                        this.listener = null;
                        if(unit.isComputer()) {
                            this.game.evaluateAll(unit.masks, unit.totals, unit.table);
                            this.setPhase((byte)9);
                            return;
                        }

                        this.setPhase((byte)10);
                        return;
                    }
                    break;
                case 15:
                    this.elapsedTicks += frameTime;
                    // Phase 15 holds for 2000 of accumulated frameDelta, then returns to phase 8.
                    if(this.elapsedTicks >= 2000) {
                        this.setPhase((byte)8);
                        return;
                    }
                    break;
                case 16:
                    this.updateResults();
                    this.setPhase((byte)17);
                    return;
                case 17:
                    this.updateResults();
                    return;
                case 18:
                case 19: {
                    effectTimer += frameTime;
                    // Menu states 2 and 4 continue without a key press. All other menu states wait
                    // for key 18, 5 or 11.
                    if(keyStates[18] >= 0 && keyStates[5] >= 0 && keyStates[11] >= 0 && menuState != 4 && menuState != 2) {
                        break;
                    }

                    resetKeys();
                    effectTimer = 0;
                    switch(menuState) {
                        case 0:
                            if(this.cardState[2] == 2) {
                                this.setMenuState(4);
                                return;
                            }
                            this.beginScreen();
                            return;
                        case 1: {
                            boolean locked;
                            if(this.cardState[2] != 1 && this.cardState[2] == 2) {
                                int row = this.cardState[3];
                                int bit = this.cardState[0];
                                int mask = this.cardStats[this.currentSlot2][row + 3];
                                // Entries at row + 3 hold one bit per item at position bit + 1.
                                // For example, item 0 uses value 2. Items 0 to 4 are locked while
                                // their bit is clear, and items 5 and up set their bit here.
                                if(bit < 5) {
                                    if((mask & 1 << bit + 1) == 0) {
                                        locked = true;
                                    } else {
                                        locked = false;
                                    }
                                } else {
                                    this.cardStats[this.currentSlot2][row + 3] |= 1 << bit + 1;
                                    locked = false;
                                }
                            } else {
                                locked = false;
                            }

                            if(locked) {
                                this.setMenuState(2);
                                return;
                            }

                            if(this.cardState[2] == 2) {
                                this.setMenuState(4);
                                return;
                            }
                            this.beginScreen();
                            return;
                        }
                        case 2: {
                            int row = this.cardState[3];
                            int bit = this.cardState[0];
                            // Entry 2 records items already rewarded. Only the first unlock of an
                            // item sets lastBonusIndex and plays the sound, with the volume chosen
                            // by effectsOn.
                            this.cardStats[this.currentSlot2][row + 3] |= 1 << bit + 1;
                            lastBonusIndex = 0;
                            if((this.cardStats[this.currentSlot2][2] & 1 << bit + 1) == 0) {
                                this.cardStats[this.currentSlot2][2] |= 1 << bit + 1;
                                lastBonusIndex = bit + 1;
                                this.cardPicker.play(0, 1);
                                SoundPlayer.playSound(1, 12, 1, this.effectsOn ? 100 : 0, 0);
                            }

                            bonusAwarded = true;
                            this.setMenuState(4);
                            return;
                        }
                        case 4:
                            this.beginScreen();
                            return;
                        default:
                            return;
                    }
                }
                default:
                    break;
            }
            return;
        }
        // Reached only while gameOver is set.
        this.updateScreen();
    }

    // Runs every frame outside the pause menu. The stage intro (phase 1) waits for a key once its
    // wipe has reached the screen height; from then on the blinking prompt (text 1) is shown, which
    // updateBattle draws and a key press clears.
    private void updateTimers() {
        if(this.phase == 1 && this.animStep2 == 1 && this.animPos >= screenHeight() && message == null) {
            message = getString(1);
        }
    }

    // animateBox grows or shrinks the action box of modes 0 and 1 only on frames that redraw the
    // screen, so the screen is kept dirty while the box changes size (boxState 0 or 2).
    private void updateHud() {
        if((this.mode == 0 || this.mode == 1) && (this.boxState == 0 || this.boxState == 2)) {
            this.dirty = true;
        }
    }

    // An interrupt while the pause menu is already open brings it back to its root row 43, the row
    // that opening the pause menu shows.
    private void refreshPause() {
        this.resetToStep(43);
    }

    // Phase 16 passes straight on to phase 17, which holds the board until a confirm key (5, 11 or
    // 19); enterEndPhase then picks the win phase 18 or the lose phase 19.
    private void updateResults() {
        if(this.phase == 17 && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[19] < 0)) {
            this.enterEndPhase();
        }
    }


	private static int BORDER_RADIUS = 20;

	private int sidePadding = 96;
	private int contentOffsetX = 3;

	private int offsetX;
	private int HINT_PULSE_INTERVAL = 6;
	private static int[][] panelLayout = { { 85, 210 }, { 155, 210 },
			{ 57, 131 }, { 145, 132 }, { 120, 165 } };
	private static int[] markerCoords = { 185, 125 };

	private int[] colorsA = { 0xFE9998, 0xEF8888, 0xDC7373, 0xD36869, 0xC65B5C,
			0xBE5356 };
	private int[] bottomColors = { 0x9D96FF, 0x7874E1, 0x7874E1, 0x726CD9,
			0x5451C0, 0x5451C0, };
	private int borderColor = 0xFC9146;
	private int borderDark = 0xE8682E;
	
	/**
	 * Updates and draws the screen for the current phase.
	 */
	private void updateBattle() {
		// In phases 8 to 10 an idle current unit forces a redraw, even when nothing in the game
		// changed.
		if (phase >= 8 && phase <= 10) {
			if (game.getActiveUnit().isComputer()) {
				dirty = true;
				needsRedraw = true;
			}
		}
		if (game.anyAnimating()) {
			dirty = true;
			needsRedraw = true;
		}
		if(dirty) {
			needsRedraw = true;
		}
		if (dirty) {
			// While the timer has not finished and its count is under 5, only the two timer copies
			// are drawn and the method returns before dirty is cleared, so the full redraw is
			// retried next frame.
			if (!animTimer.isFinished() && animTimer.getFrame() < 5) {
				animTimer.setOffset(120, 80);
				animTimer.draw();
				animTimer.setOffset(120, 240);
				animTimer.draw();
				return;
			}
			// The stage intro screen returns without clearing dirty or updating the bubble
			// cooldowns, so it is redrawn every frame.
			if (phase == 1) {
				int screenHeight = GameCanvas.screenHeight();
				int screenWidth = GameCanvas.screenWidth();
				int centerX = screenWidth >> 1;
				clearScreen(0);
				// message area title only line
				dialogSprites[2].drawString(GameCanvas.graphics,
						GameCanvas.getString(286 + game.mode), centerX, 20,
						Graphics.HCENTER | Graphics.VCENTER);
				// The cells are clipped to a band animPos wide and animSpeed high, centred on y =
				// animX2. For example, animX2 = 100 and animSpeed = 40 show rows 80 to 119. The
				// clip is reset right after.
				GameCanvas.setClipArea(0, animX2 - (animSpeed >> 1),
						animPos, animSpeed);
				drawCells(true);
				GameCanvas.setClipArea(0, 0, screenWidth, screenHeight);
				dialogSprites[1].setPalette(0);
				dialogSprites[1].drawString(GameCanvas.graphics, dialogSprites[1]
						.wrapText(GameCanvas.getString(292 + game.mode), 230),
						centerX, 140, Graphics.TOP | Graphics.HCENTER);
				if (message != null) {
					if (pulse(500)) {
						dialogSprites[1].setPalette(0);
					} else {
						dialogSprites[1].setPalette(1);
					}
					dialogSprites[1].drawString(GameCanvas.graphics, message,
							centerX, 300, Graphics.TOP | Graphics.HCENTER);
				}
				if (!animTimer.isFinished()) {
					animTimer.setOffset(120, 80);
					animTimer.draw();
					animTimer.setOffset(120, 240);
					animTimer.draw();
				}
				return;
			}
			drawBottomPanel();
			if (gameOver) {
				return;
			}
			if (animating && phase > 2) {
				paintBanner(true);
				setLabels(4, 2);
				drawLabels();
				return;
			} else if (phase > 3) {
				if (!gameOver) {
					if (phase <= 7) {
						dirtyMenu = false;
					}
					if (selected) {
						dirtyMenu = false;
					}
					// The menu hint is drawn only if dirtyMenu survives every check above.
					if (dirtyMenu) {
						if (game.pendingScore != 0) {
							dirtyMenu = false;
						} else if (inputLocked) {
							dirtyMenu = false;
						} else if (phase == 11) {
							dirtyMenu = false;
						}
					}
					if (dirtyMenu) {
						if (game.role == 0) {
							drawText(dialogSprites[2], -1, GameCanvas.getString(
									305), 182, 44,
									Graphics.HCENTER | Graphics.VCENTER);
						} else {
							drawText(dialogSprites[2], -1, GameCanvas.getString(
									305), 182, 29,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					if (game.role == 0) {
						int len = game.stageOf();
						// Draws round+1 frames, one past the finished rounds. Only the finished
						// ones get a score overlay. With a frame width of 20, x runs 17, 39, 61,
						// and so on.
						for (int i = 0; i <= len; i++) {
							hudSprites[1].paintFrame(GameCanvas.graphics, i, 17
									+ i * (hudSprites[1].getFrameWidth(0) + 2),
									21, 0);
							if (i < len) {
								GameCanvas.drawRegion(backgroundImage, 0, 0,
										hudSprites[1].getFrameWidth(0),
										hudSprites[1].getFrameHeight(0), 0, 17
												+ i
												* (hudSprites[1]
														.getFrameWidth(0) + 2),
										21, Graphics.HCENTER | Graphics.VCENTER);
								// Negative round scores are shown as 0.
								drawText(dialogSprites[2],
										0,
										"" + Math.max(game.stakes[i], 0),
										17 + i
												* (hudSprites[1]
														.getFrameWidth(0) + 2),
										27,
										Graphics.HCENTER | Graphics.VCENTER);
							}
						}
					} else if (game.role == 1) {
						Sprite effectText = dialogSprites[1];
						if (mode == 5) {
							if (game.hands[0].ready) {
								// Any exception while scanning the cards is swallowed and the hint
								// is skipped for this frame.
								try {
									int selectedIndex = 0;
									for (int i = 0; i < game.hands[0].pieces.length; i++) {
										if (game.hands[0].pieces[i] != null
												&& game.hands[0].pieces[i].selected) {
											selectedIndex = 1;
											break;
										}
									}
									if (selectedIndex != 0) {
										drawText(effectText, 0, GameCanvas
												.getString(89), 47, 29,
												Graphics.HCENTER | Graphics.VCENTER);
									}
								} catch (Exception e) {
								}
							}
						}
					} else if (game.role == 3) {
						if (phase >= 4 && phase <= 16) {
							if (game.getPlayerCount() > 1) {
								Graphics graphic = GameCanvas.graphics;
								// Frame 38 is used when there is no target, otherwise 26 plus the
								// target index.
								int anim = claimedRank == -1 ? 38 : 26 + claimedRank;
								hudSprites[2].setPalette(0);
								hudSprites[2].paintFrame(graphic, anim,
										sidePadding, contentOffsetX, 0);
								if (claimedRank != -1) {
									// blinking cursor on the deck row
									if (menuState2 == 4) {
										// The cursor is visible for 3 of every 6 frames.
										if (GameCanvas.frameCount % 6 < 3) {
											GameCanvas.drawRegion(cursorImage, 0, 0, 29, 41, 0, sidePadding, contentOffsetX + 1, Graphics.TOP | Graphics.LEFT);
										}
									}
								}
								if (mode == 5) {
									if (canInteract()) {
										drawText(dialogSprites[2], 0,
												GameCanvas.getString(88), 47, 29,
												Graphics.HCENTER | Graphics.VCENTER);
									}
								}
							}
						}
					} else if (game.role == 2) {
						drawText(dialogSprites[2], 1, GameCanvas
								.getString(90),
								50, 25, Graphics.HCENTER | Graphics.VCENTER);
						if (game.discards[4] != null) {
							drawIcon(GameCanvas.graphics,
									game.discards[4].kind,
									game.discards[4].suit, 0,
									Board.positions[4][0],
									Board.positions[4][1]);
						}
					}
				}
				if (game.role == 0) {
					// point bars of both sides
					GameCanvas.graphics
							.setColor(colorsA[colorsA.length - 1]);
					GameCanvas.graphics.fillRect(139, 9, 42, 15);
					GameCanvas.graphics
							.setColor(bottomColors[bottomColors.length - 1]);
					GameCanvas.graphics.fillRect(183, 9, 42, 15);
					GameCanvas.graphics.setColor(borderDark);
					GameCanvas.graphics.drawRect(139, 9, 43, 16);
					GameCanvas.graphics.drawRect(183, 9, 43, 16);
					GameCanvas.graphics.setColor(borderColor);
					GameCanvas.graphics.drawRect(140, 10, 41, 14);
					GameCanvas.graphics.drawRect(184, 10, 41, 14);
					if (game.role == 0) {
						drawText(dialogSprites[1], 0, "" + game.totals[0], 161, 17, Graphics.HCENTER | Graphics.VCENTER);
						drawText(dialogSprites[1], 0, ""
								+ game.totals[1], 205, 17, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				if (game.getPlayerCount() > 1) {
					drawPlayerHand();
				} else {
					drawItemList2();
				}
			}
		}
		Unit unit = game.getActiveUnit();
		// bubble cooldowns, capped at three seconds
		countA = Math.min(countA + GameCanvas.frameTime, 3000);
		countB = Math.min(countB + GameCanvas.frameTime, 3000);
		// Make any changes to the display for the current state.
		// "break update" skips the item list drawn after the switch.
		update: {
			switch (phase) {
					case 2:
						if (animTimer.isFinished()) {
							if (animating) {
								paintBanner(true);
								setLabels(4, 2);
								drawLabels();
							}
						}
						break update;
					case 4:
						if (game.getPlayerCount() > 2 && game.getPlayerCount() < 5 && dragging && dirty) {
						}
						break update;
					case 6:
						// -- show target names from each side within a speech bubble.
						if (elapsed < 4000) {
							// A zero id means that side has no target. Then only the other side's
							// bubble is drawn, with both lines of text.
							if (game.dealerIndex == 0) {
								Unit leader = game.handAt(game.leaderIndex);
								drawSpeechBubble(GameCanvas.getString(300) + "\n" + GameCanvas.getString(301),
										bubbleOffsets[leader.index][0],
										bubbleOffsets[leader.index][1], true, leader.index);
								break;
							}
							if (game.leaderIndex == 0) {
								Unit dealer = game.handAt(game.dealerIndex);
								drawSpeechBubble(GameCanvas.getString(302) + "\n" + GameCanvas.getString(303),
										bubbleOffsets[dealer.index][0],
										bubbleOffsets[dealer.index][1], true, dealer.index);
								break;
							}
							Unit leader = game.handAt(game.leaderIndex);
							drawSpeechBubble(GameCanvas.getString(300),
									bubbleOffsets[leader.index][0],
									bubbleOffsets[leader.index][1], true, leader.index);
							Unit dealer = game.handAt(game.dealerIndex);
							drawSpeechBubble(GameCanvas.getString(302),
									bubbleOffsets[dealer.index][0],
									bubbleOffsets[dealer.index][1], true, dealer.index);
						}
						break;
					case 7:
						break;
					case 8:
						animating2 = true;
						break update;
					case 9:
						if (game.role != 3 && dirty) {
							if (unit.isComputer()) {
								loadTitleFromState();
							} else if (game.moveKind < 0 && game.role == 0
									&& !unit.isComputer()) {
								// Offer bubbles only show while the countA cooldown is below its
								// 3000 cap. Partner requests use countB the same way.
								if (countA < 3000) {
									// only the first offer of another team is shown
									boolean shown = false;
									for (int i = 1; i < game.hands.length; i++) {
										Unit opponent = game.hands[i];
										if (opponent.side != unit.side) {
											for (int j = 0; j < opponent.threats.length; j++) {
												if (opponent.threats[j] != -1 && !shown) {
													shown = true;
													bonusCount = opponent.threats[j] + 1;
													drawSpeechBubble(
															expandTokens(298), bubbleOffsets[opponent.index][0],
															bubbleOffsets[opponent.index][1], true, opponent.index);
												}
											}
										}
									}
								}
								Unit partner;
								// Short-circuit order means getPartner is only called while countB
								// is under 3000.
								if (countB < 3000 && (partner = unit.findPartner()).lastMove != -1) {
									drawSpeechBubble(GameCanvas.getString(299),
											bubbleOffsets[partner.index][0],
											bubbleOffsets[partner.index][1], true, partner.index);
								}
							}
						}
						break update;
					case 10:
						if (game.role != 3 && game.role != 2) {
							if (dirty && unit.isComputer() && !animating2) {
								loadTitleFromState();
							}
						} else {
							animating2 = true;
						}
						// While the unit is idle, coins drop by 10 each frame until negative, then
						// animating2 is set. For example, 25 becomes 15, 5, then -5, and the
						// fourth frame sets the flag.
						if (unit.isComputer()) {
							if (coins >= 0) {
								coins -= 10;
								break update;
							}
							animating2 = true;
							break update;
						}
						animating2 = true;
						break update;
					case 12:
						// round results
						if (dirty) {
							setLabels(4, 3);
							drawTeamPanel();
							drawRoundResults();
							// The cursor shows on frames 7 to 11 of every 12.
							if (game.role == 0 && GameCanvas.frameCount % 12 > 6) {
								drawSelectionCursor();
							}
							// For type 0 the result text waits until 2000 ticks have passed; other
							// types show it at once.
							if (elapsedTicks > 2000
									|| game.role != 0) {
								String resultText = null;
								if (game.role == 0) {
									// Only indexes 0 to 3 have a score and a result unit.
									if (game.step <= 3) {
										Unit winner = game.handAt(game.callWinners[game.step]);
										if (game.stakes[game.step] > 0) {
											resultText = GameCanvas.getString(182)
													+ (Math.abs(game.stakes[game.step]))
													+ GameCanvas.getString(183)
													+ GameCanvas.getString(67 + game.step);
										} else if (game.stakes[game.step] == 0) {
											resultText = GameCanvas.getString(67 + game.step)
													+ GameCanvas.getString(184);
										} else {
											resultText = GameCanvas.getString(67 + game.step)
													+ ": " + GameCanvas.getString(186);
										}
										game.scoreHand(winner);
										// A bonus text of a single newline counts as no bonus.
										if (!game.score.equals("\n")) {
											resultText += game.score;
										}
										setText(0,
												resultText,
												false,
												1000 + 1500,
												game.slotRank[0]);
									}
								}
							}
							// For type 0 the hint waits until all four results have been shown.
							if (game.role == 0 && game.step < 4) {
								// no confirmation box
							} else {
								if (cardPicker.isFinished()) {
									drawHint();
								}
							}
							drawMarkers();
						}
						if (game.role == 2 && game.tieState) {
							game.needsRefresh = true;
						} else {
							if (game.needsRefresh) {
								setLabels(-1, 3);
							}
						}
						// This overrides the setLabels(4, 3) above: labels hide once the game is
						// complete.
						if (game.role != 2) {
							if (game.isFinished()) {
								setLabels(-1,3);
							} else {
								setLabels(4, 3);
							}
						}
						break update;
					case 18:
					case 19:
						drawTiledBackground();
						drawBackdrop();
						if (activeOption != null) {
							activeOption.draw();
							activeOption.update();
							if (activeOption == activeButton) {
								drawStarfield();
							}
						}
						break update;
					default:
						break update;
			}

			if (game.getPlayerCount() > 2) {
				if (game.getPlayerCount() < 5) {
					drawItemList();
				}
			}
		}
		if (dirty || needsRedraw) {
			if (phase > 2) {
				// Java precedence groups this as type != 0 OR (canAct AND phase < 10 AND state not
				// 2 or 4), so every non-zero type always gets the menu.
				if (game.role != 0 || unit
						.isHuman() && phase < 10
						&& game.moveKind != 2 && game.moveKind != 4) {
					drawCurrentMenu();
				}
			}
		}
		drawInfoBox();
		drawResults();
		
		// This is the only place dirty is cleared, so every early return above leaves it set and
		// the screen is redrawn again next frame.
		if (dirty) {
			drawLabels();
			dirty = false;
		}
		if (!animTimer.isFinished()) {
			animTimer.setOffset(120, 80);
			animTimer.draw();
			animTimer.setOffset(120, 240);
			animTimer.draw();
		}
	}

	/**
	 * For type 1 in mode 8, or when nothing is selected, nothing is drawn. Type 0 shows the team
	 * panel instead of the table.
	 */
	private void drawResults() {
		if (game.role == 1) {
			if (mode == 8) {
				return;
			}
		}
		if (!selected) {
			return;
		}
		if (game.role == 0) {
			drawTeamPanel();
			drawText(dialogSprites[2], -1, GameCanvas.getString(306), GameCanvas
					.screenWidth() >> 1, GameCanvas.screenHeight() - 20,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		int posX = 11;
		int width = 218;
		int height = 62;

		int columnCount = 3;
		// Type 2 gets three 70-wide columns in a 218-wide box and a 62-high bottom panel. The
		// others get two columns, 148 wide at x 46, and a 31-high panel.
		if (game.role != 2) {
			columnCount = 2;
			posX = 46;
			width = 148;
			height = 31;
		}
		Graphics g = GameCanvas.graphics;
		g.setColor(0xFF7E00);
		GameCanvas.drawRegion(backgroundImage, 0, 0, 240,
				160, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.drawRegion(backgroundImage, 0, 0, 240,
				160, 0, 0,
				160, Graphics.TOP | Graphics.LEFT);
		// column titles
		int labelX = posX + 4 + 35;
		drawText(dialogSprites[1], 1, GameCanvas.getString(81),
				labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		labelX += 70;
		if (game.role == 2) {
			drawText(dialogSprites[1], 1, GameCanvas.getString(152),
					labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			drawText(dialogSprites[1], 1, GameCanvas.getString(83),
					labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		}
		labelX += 70;
		if (game.role == 2) {
			drawText(dialogSprites[1], 1, GameCanvas.getString(153),
					labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		}
		int cellX = posX + 4;
		int rowY = 73;
		int rowCount = 0;
		for (int i = 0; i < game.hands.length; i++) {
			// Units with flag 0x20 get no row. Rows are 30 high starting at y 73.
			if ((game.hands[i].cooldown & 0x20) == 0) {
				GameCanvas.drawRegion(backgroundImage, 0, 0, columnCount * 70,
						30, 0, cellX, rowY, Graphics.TOP | Graphics.LEFT);
				drawSpriteAt(game.hands[i].kind, cellX, rowY);
				// This moves to the centre of the second column.
				cellX += 96 + 1 + 4 + 4;
				if (game.role == 2) {
					drawText(dialogSprites[1], 0, "" + game.bids[i], cellX,
							rowY + 15, Graphics.HCENTER | Graphics.VCENTER);
				} else if (game.role == 1) {
					drawText(dialogSprites[1], 0, "" + game.points[i], cellX,
							rowY + 15, Graphics.HCENTER | Graphics.VCENTER);
				} else if (game.role == 3) {
					setLabels(4, -1);
					drawText(dialogSprites[1], 0,
							"" + game.hands[i].getCardCount(), cellX,
							rowY + 15, Graphics.HCENTER | Graphics.VCENTER);
				}
				// This moves 70 on to the third column.
				cellX += 32 + 32 + 3 + 3;
				// palette: 1 when the goal is met, 2 when it is exceeded
				int palette = 0;
				if (game.role == 2) {
					if (game.tricks[i] == game.bids[i]) {
						palette = 1;
					} else if (game.tricks[i] > game.bids[i]) {
						palette = 2;
					}
					drawText(dialogSprites[1], palette, "" + game.tricks[i],
							cellX, rowY + 15, Graphics.HCENTER | Graphics.VCENTER);
				}
				// x goes back to the first column for the next row and for the total row below.
				cellX = posX + 4;
				g.drawLine(posX + 4, rowY, posX + width - 5,
						rowY);
				rowY += 30;
				rowCount++;
			}
		}
		if (game.role == 3) {
			GameCanvas.drawRegion(backgroundImage, 0, 0, columnCount * 70,
					30, 0, cellX, rowY, Graphics.TOP | Graphics.LEFT);
			drawText(dialogSprites[1], 0,
					GameCanvas.getString(87), posX + 4 + 35, rowY + 15, Graphics.HCENTER | Graphics.VCENTER);
			drawText(dialogSprites[1], 0, "" + game.getFilled(), posX + 4 + 35
					+ 70, rowY + 15, Graphics.HCENTER | Graphics.VCENTER);
			g.drawLine(posX + 4, rowY, posX + width - 5,
					rowY);
		}
		// The extra 30 is the header row. For example, 4 rows give 150, and type 3 adds its total
		// row for 180.
		int totalHeight = 30 * (rowCount + 1);
		if (game.role == 3) {
			totalHeight += 30;
		}

		g.drawLine(posX + 70 + 4, 43, posX + 70 + 4,
				totalHeight + 39);
		g.drawLine(posX + 140 + 4, 43, posX + 140 + 4,
				totalHeight + 39);
		drawRoundBox(posX, 43, width, totalHeight, false);
		drawText(dialogSprites[2], -1, GameCanvas.getString(306), 182, 29,
				Graphics.HCENTER | Graphics.VCENTER);
		if (game.role == 3) {
			return;
		}
		drawFilledRoundPanel(11, 216, 218, height);
		if (game.role == 2) {
			// The type 2 panel splits into two lines centred at quarter heights: y 231 and 262 for
			// height 62.
			g.drawLine(15, 216 + (height >> 1),
					224, 216 + (height >> 1));
			drawText(dialogSprites[1], 1,
					GameCanvas.getString(154) + (game.round + 1) + " / " + Board.drawCycleLength,
					GameCanvas.screenWidth() >> 1, 216 + (height >> 2),
					Graphics.HCENTER | Graphics.VCENTER);
			drawText(dialogSprites[1], 1, GameCanvas.getString(155) + game.currentDraw(), GameCanvas
					.screenWidth() >> 1,
					216 + (height >> 1) + (height >> 2), Graphics.HCENTER
							| Graphics.VCENTER);
		} else if (game.role == 1) {
			drawText(dialogSprites[1], 1,
					GameCanvas.getString(154) + game.round, GameCanvas.screenWidth() >> 1,
					216 + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		setLabels(4, -1);
	}

	
	/**
	 * -1 marks a slot with no button held.
	 */
	private static void resetZones() {
		for (int i = buttonHeld.length - 1; i > -1; i--) {
			buttonHeld[i] = -1;
		}
	}

	/**
	 * Draws a marker for each held button.
	 */
	private void drawMarkers(){
		switch (game.role) {
			case 0:
				// Type 0 uses only the first two slots. Their held value picks one of the five
				// panelLayout positions.
				for (int i = 0; i < 2; i++) {
					if (buttonHeld[i] >= 0) {
							cardPicker.setOffset(panelLayout[buttonHeld[i]][0],
									panelLayout[buttonHeld[i]][1] );
							cardPicker.draw();
					}
				}
				break;
			case 1:
				for (int i = 0; i < 4; i++) {
					if (buttonHeld[i] >= 0) {
						cardPicker.setOffset(markerCoords[0], markerCoords[1] + i
								* 30);
						cardPicker.draw();
					}
				}
				break;
			case 2:
				for (int i = 0; i < 4; i++) {
					if (buttonHeld[i] >= 0) {
						// For types 1 and 2 the slot index picks the row, 30 apart from y 125.
						cardPicker.setOffset(210, 125 + i
								* 30);
						cardPicker.draw();
					}
				}
				break;
			default:
		}
		// The sound plays only on the frame where the picker sits at index 0 with count 1. It is
		// muted unless effectsOn is set.
		if (cardPicker.getIndex() == 0) {
			if (cardPicker.getFrame() == 1) {
				int volume = 0;
				if (effectsOn) {
					volume = 100;
				}
				SoundPlayer.playSound(1, 12,
						1, volume, 0);
			}
		}
		if (!cardPicker.isFinished()) {
			cardPicker.update();
		}
	}

	private static void drawHint() {
		// The hint alternates between palettes 2 and 1, and sits bottom-anchored at y 319.
		if (pulse(500)) {
			dialogSprites[2].setPalette(2);
		} else {
			dialogSprites[2].setPalette(1);
		}
		dialogSprites[2].drawString(GameCanvas.graphics, GameCanvas.getString(1),
				GameCanvas.screenWidth() >> 1, 319, Graphics.BOTTOM
						| Graphics.HCENTER);
	}

	/**
	 * Draws the end-of-match text that setMenuState picked (menuText) in the upper half of the
	 * screen, above the result animation. Menu states without a text draw nothing.
	 */
	private void drawBackdrop() {
		if (menuText != null) {
			drawStyledText(dialogSprites[1], 0, menuText, GameCanvas.screenWidth() >> 1,
					(GameCanvas.screenHeight() >> 1) - (GameCanvas.screenHeight() >> 2), 200,
					GameCanvas.screenHeight(), 0, 3);
		}
	}

    private int hitCount;
    private static int animTick;
    private int slotCount = 6;

    private void drawTeamPanel() {
        int iconX = panelLayout[4][0];
        int iconY = panelLayout[4][1];
        Sprite teamSprite = hudSprites[4];
        Sprite numberSprite = dialogSprites[1];
        Sprite labelSprite = dialogSprites[2];
        // Phase 12 clears the screen instead of tiling the background.
        if (this.phase == 12) {
            clearScreen();
        } else {
            // Two 240x160 copies stacked at y 0 and y 160 tile a 240x320 area. Anchor 20 is
            // TOP|LEFT.
            GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 0, 20);
            GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 160, 20);
        }

        if (this.mode != 8) {
            this.drawWrappedText(GameCanvas.getString(72));
        }

        int screenW = GameCanvas.screenWidth();
        int screenH = GameCanvas.screenHeight();
        if (this.game.role == 0) {
            Graphics graphics = GameCanvas.graphics;
            // Both columns are 75 wide and meet at the horizontal centre, starting 36 above the
            // vertical centre. A 26-high header band sits directly above them.
            int rightX = screenW >> 1;
            int topY = (screenH >> 1) - 36;
            // With six rows, 97 / 6 = 16, so the rows fill 96 of the 97 pixels inside each border.
            // The left column loops over colorsA and the right over bottomColors, but each loop
            // bounds itself by the other array's length, so both arrays must stay the same length.
            int rowHeight = 97 / this.colorsA.length;
            int leftX = rightX - 75;
            int rowY = topY;

            for(int row = 0; row < this.colorsA.length; ++row) {
                graphics.setColor(this.bottomColors[row]);
                graphics.fillRect(rightX, rowY, 75, rowHeight);
                rowY += rowHeight;
            }

            graphics.setColor(this.borderDark);
            graphics.drawRect(rightX, topY, 75, 97);
            graphics.setColor(this.borderColor);
            graphics.drawRect(rightX + 1, topY + 1, 73, 95);
            rowY = topY;

            for(int row = 0; row < this.bottomColors.length; ++row) {
                graphics.setColor(this.colorsA[row]);
                graphics.fillRect(leftX, rowY, 75, rowHeight);
                rowY += rowHeight;
            }

            graphics.setColor(this.borderDark);
            graphics.drawRect(leftX, topY, 75, 97);
            graphics.setColor(this.borderColor);
            graphics.drawRect(leftX + 1, topY + 1, 73, 95);
            int headerY = topY - 26;
            graphics.setColor(this.colorsA[0]);
            graphics.fillRect(leftX, headerY, 75, 26);
            graphics.setColor(this.bottomColors[0]);
            graphics.fillRect(rightX, headerY, 75, 26);
            graphics.setColor(this.borderDark);
            graphics.drawRect(leftX, headerY, 75, 26);
            graphics.drawRect(rightX, headerY, 75, 26);
            graphics.setColor(this.borderColor);
            graphics.drawRect(leftX + 1, headerY + 1, 73, 24);
            graphics.drawRect(rightX + 1, headerY + 1, 73, 24);
            teamSprite.paintFrame(GameCanvas.graphics, 15, iconX, iconY, 0);
            teamSprite.paintFrame(GameCanvas.graphics, 16, iconX, iconY, 0);
            // frame is shared static state: -1 means idle, and any other value runs a blink
            // animation for the side in currentMode. Each draw pre-increments frame, so a start at
            // 0 gives 15 animated draws (1..15), then the commit on the draw where it reaches 16.
            // While frame is not -1, currentMode must be 0 or 1 because it indexes
            // teamStats[currentMode + 2] and teamStats[currentMode + 4].
            if (frame == -1) {
                if (this.game.totals[2] > 0) {
                    // teamStats[2..5] are drawn as frame base + (count - 1), with bases 3, 6, 9
                    // and 12 spaced three apart. A count of 1..3 picks base+0..base+2, a count
                    // above 3 lands in the next group's frames, and 0 draws nothing.
                    teamSprite.paintFrame(GameCanvas.graphics, 3 + (this.game.totals[2] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[4] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 6 + (this.game.totals[4] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[3] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 9 + (this.game.totals[3] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[5] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 12 + (this.game.totals[5] - 1), iconX, iconY, 0);
                }
            } else if (++frame < 16) {
                // Side 0 pairs upper base 3 with teamStats[2] and lower base 6 with teamStats[4].
                // Side 1 pairs 9 with teamStats[3] and 12 with teamStats[5], the same mapping as
                // the idle branch.
                int otherSide = (currentMode + 1) % 2;
                int upperBase = currentMode == 0 ? 3 : 9;
                int lowerBase = currentMode == 0 ? 6 : 12;
                int otherUpperBase = otherSide == 0 ? 3 : 9;
                int otherLowerBase = otherSide == 0 ? 6 : 12;
                // frame is odd or even on alternate draws, so the highlighted stat flashes every
                // other draw. During frames 1..7 the current side's upper stat blinks and is not
                // drawn steadily. During 8..15 a frame one past the lower stat is overlaid, e.g.
                // lower count 2 with base 6 shows frame 7 steadily and frame 8 blinking.
                boolean blinkOn = (frame & 1) == 0;
                if (this.game.totals[currentMode + 4] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, lowerBase + (this.game.totals[currentMode + 4] - 1), iconX, iconY, 0);
                }

                if (blinkOn) {
                    if (frame < 8) {
                        if (this.game.totals[currentMode + 2] > 0) {
                            teamSprite.paintFrame(GameCanvas.graphics, upperBase + (this.game.totals[currentMode + 2] - 1), iconX, iconY, 0);
                        }
                    } else if (this.game.totals[currentMode + 4] > 0) {
                        teamSprite.paintFrame(GameCanvas.graphics, lowerBase + game.totals[currentMode + 4], iconX, iconY, 0);
                    }
                }

                if (this.game.totals[otherSide + 2] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, otherUpperBase + (this.game.totals[otherSide + 2] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[otherSide + 4] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, otherLowerBase + (this.game.totals[otherSide + 4] - 1), iconX, iconY, 0);
                }
            } else {
                // commitChange runs once, on the draw where frame hits 16, before the stats are
                // redrawn, so that draw already shows the committed values. Both statics are then
                // reset to -1.
                this.game.bumpCounter((byte)currentMode);
                if (this.game.totals[2] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 3 + (this.game.totals[2] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[4] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 6 + (this.game.totals[4] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[3] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 9 + (this.game.totals[3] - 1), iconX, iconY, 0);
                }

                if (this.game.totals[5] > 0) {
                    teamSprite.paintFrame(GameCanvas.graphics, 12 + (this.game.totals[5] - 1), iconX, iconY, 0);
                }

                frame = -1;
                currentMode = -1;
            }

            // Anchor 36 is BOTTOM|LEFT, while anchor 3 below is HCENTER|VCENTER, centring the
            // totals on their layout points.
            this.drawText(labelSprite, 0, GameCanvas.getString(79), panelLayout[2][0], panelLayout[2][1], 36);
            this.drawText(labelSprite, 0, GameCanvas.getString(80), panelLayout[3][0], panelLayout[3][1], 36);
            this.drawText(numberSprite, 0, "" + this.game.totals[0], panelLayout[0][0], panelLayout[0][1], 3);
            this.drawText(numberSprite, 0, "" + this.game.totals[1], panelLayout[1][0], panelLayout[1][1], 3);
        }
    }

    private void drawRoundResults() {
        // Game types 1 and 3 share the results table in the else branch. Type 0 draws each unit's
        // cards and portrait, and type 2 draws a fixed four-row score table.
        if (this.game.role != 1 && this.game.role != 3) {
            if (this.game.role == 0) {
                int[] bounds = new int[4];
                GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 65, 0, softKeyPositions[0][0], softKeyPositions[0][1], 20);
                GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 65, 0, softKeyPositions[1][0], softKeyPositions[1][1], 20);

                for(int unitIndex = 0; unitIndex < this.game.hands.length; ++unitIndex) {
                    int width = 0;
                    int height = 0;
                    byte spriteId;
                    // A unit with characterId 14 is drawn with the sprite of chosenCharacters[0].
                    if (this.game.hands[unitIndex].kind == 14) {
                        spriteId = this.game.handKinds[0];
                    } else {
                        spriteId = this.game.hands[unitIndex].kind;
                    }

                    drawSlots(this.game.hands[unitIndex].pieces, 4, leftButtonPositions[unitIndex][0], leftButtonPositions[unitIndex][1]);
                    // bounds receives left, top, right, bottom. The outline is raised by half the
                    // height to match the y offset passed to drawAnchored.
                    buttonsF[spriteId].getFrameBounds(bounds, 0, rightButtonPositions[unitIndex][0], rightButtonPositions[unitIndex][1], 0);
                    height = bounds[3] - bounds[1];
                    width = bounds[2] - bounds[0];
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawRect(bounds[0] - 1, bounds[1] - (height >> 1) - 1, width + 2, height + 1);
                    buttonsF[spriteId].paintFrame(GameCanvas.graphics, 0, rightButtonPositions[unitIndex][0], rightButtonPositions[unitIndex][1] - (height >> 1), (unitIndex & 1) == 0 ? 0 : 1);
                }
            } else if (this.game.role == 2) {
                GameCanvas.graphics.setColor(-1);
                GameCanvas.drawRegion(this.backgroundImage, 0, 0, 220, 149, 0, 10, 80, 20);
                this.drawText(dialogSprites[1], 1, GameCanvas.getString(81), 40, 95, 3);
                this.drawText(dialogSprites[1], 1, GameCanvas.getString(341), 105, 96, 3);
                this.drawText(dialogSprites[1], 1, GameCanvas.getString(82), 165, 96, 3);
                this.drawText(dialogSprites[1], 1, GameCanvas.getString(83), 210, 96, 3);

                // This table always reads units 0..3. Rows are 30 apart from y 110, matching the
                // separators at 110..200 and the frame bottom at 80 + 149 = 229.
                for(int row = 0; row < 4; ++row) {
                    this.drawSpriteAt(this.game.hands[row].kind, 11, 110 + row * 30);
                    this.drawText(dialogSprites[1], 0, "" + this.game.tricks[row] + " / " + this.game.bids[row], 105, 125 + row * 30, 3);
                    this.drawText(dialogSprites[1], 0, "" + this.game.hands[row].scoreDelta(this.game.bids, this.game.tricks), 165, 125 + row * 30, 3);
                    this.drawText(dialogSprites[1], 0, "" + this.game.ratings[row], 210, 125 + row * 30, 3);
                }

                GameCanvas.graphics.drawRect(10, 80, 220, 149);
                GameCanvas.graphics.drawLine(11, 110, 229, 110);
                GameCanvas.graphics.drawLine(11, 140, 229, 140);
                GameCanvas.graphics.drawLine(11, 170, 229, 170);
                GameCanvas.graphics.drawLine(11, 200, 229, 200);
                GameCanvas.graphics.drawLine(70, 81, 70, 228);
                GameCanvas.graphics.drawLine(140, 81, 140, 228);
                GameCanvas.graphics.drawLine(190, 81, 190, 228);
            }
        } else {
            int rowY = 0;
            int cellX = 0;
            int rowCount = 0;
            int index = 0;
            // 180 is three 60-wide columns. Type 3 uses two columns (120), shifted 20 right, and
            // omits the third header.
            int tableWidth = 180;
            int tableOffset = 0;
            if (this.game.role == 3) {
                tableOffset = 20;
                tableWidth = 120;
            }

            GameCanvas.drawRegion(this.backgroundImage, 0, 0, tableWidth, 30, 0, tableOffset + 35, 80, 20);
            GameCanvas.graphics.setColor(16777215);
            this.drawText(dialogSprites[1], 1, GameCanvas.getString(81), tableOffset + 65, 95, 3);
            this.drawText(dialogSprites[1], 1, GameCanvas.getString(82), tableOffset + 125, 95, 3);
            if (this.game.role != 3) {
                this.drawText(dialogSprites[1], 1, GameCanvas.getString(83), tableOffset + 185, 95, 3);
            }

            cellX = tableOffset + 35;
            rowY = 110;

            for(index = 0; index < this.game.hands.length; ++index) {
                // Units with flag 32 get no row, and rowCount counts only drawn rows, so stripes,
                // the frame height and the dividers follow visible units. Flags value 48 set in
                // setState includes bit 32.
                if ((this.game.hands[index].cooldown & 32) == 0) {
                    // Row n's stripe sits at 80 + (n + 1) * 30, one row below the header, which
                    // equals rowY because rowY starts at 110.
                    GameCanvas.drawRegion(this.backgroundImage, 0, 0, tableWidth, 30, 0, tableOffset + 35, 80 + (rowCount + 1) * 30, 20);
                    this.drawSpriteAt(this.game.hands[index].kind, cellX, rowY);
                    // Flag 16 crosses out the portrait cell with a red X. Each diagonal is drawn
                    // three times, one pixel apart, to thicken it.
                    if ((this.game.hands[index].cooldown & 16) != 0) {
                        GameCanvas.drawRegion(this.buttonImage, 0, 0, 30, 30, 0, cellX, rowY, 20);
                        GameCanvas.drawRegion(this.buttonImage, 0, 0, 30, 30, 0, cellX + 30, rowY, 20);
                        GameCanvas.graphics.setColor(16711680);
                        GameCanvas.graphics.drawLine(cellX, rowY, cellX + 60, rowY + 30);
                        GameCanvas.graphics.drawLine(cellX, rowY + 1, cellX + 60 - 1, rowY + 30);
                        GameCanvas.graphics.drawLine(cellX + 1, rowY, cellX + 60, rowY + 30 - 1);
                        GameCanvas.graphics.drawLine(cellX, rowY + 30, cellX + 60, rowY);
                        GameCanvas.graphics.drawLine(cellX + 1, rowY + 30, cellX + 60, rowY + 1);
                        GameCanvas.graphics.drawLine(cellX, rowY + 30 - 1, cellX + 60 - 1, rowY);
                        GameCanvas.graphics.setColor(16777215);
                    }

                    cellX += 60;
                    if (this.game.role == 2) {
                        this.drawText(dialogSprites[1], 0, "" + this.game.hands[index].scoreDelta(this.game.bids, this.game.tricks), cellX + 30, rowY + 15, 3);
                        cellX += 60;
                        this.drawText(dialogSprites[1], 0, "" + this.game.ratings[index], cellX + 30, rowY + 15, 3);
                        cellX = 35;
                    } else if (this.game.role == 3) {
                        this.drawText(dialogSprites[1], 0, "" + this.game.roundWins[index], cellX + 30, rowY + 15, 3);
                        cellX = tableOffset + 35;
                    } else {
                        this.drawText(dialogSprites[1], 0, "" + this.game.scoreSlot(this.game.hands[index].totals, this.game.hands[index].table, index), cellX + 30, rowY + 15, 3);
                        cellX += 60;
                        this.drawText(dialogSprites[1], 0, "" + this.game.points[index], cellX + 30, rowY + 15, 3);
                        // Resetting to 35 drops tableOffset, which is 0 for the types that reach
                        // this branch.
                        cellX = 35;
                    }

                    GameCanvas.graphics.drawLine(tableOffset + 35, rowY, tableWidth + 35 + tableOffset, rowY);
                    rowY += 30;
                    ++rowCount;
                }
            }

            // Height counts the header row, e.g. three visible units give (3 + 1) * 30 = 120.
            GameCanvas.graphics.drawRect(tableOffset + 35, 80, tableWidth, (rowCount + 1) * 30);

            for(index = 0; index < 2; ++index) {
                // Start and end x are equal, so these are vertical dividers at offset + 95 and
                // offset + 155.
                GameCanvas.graphics.drawLine(tableOffset + 95 + index * 60, 80, tableOffset + 35 + 60 + index * 60, 80 + (rowCount + 1) * 30);
            }
        }

    }

    private void drawSelectionCursor() {
        // A turnIndex of 4 or more means there is no selection to show. Only 0..3 index turnOrder
        // and selectionMasks here.
        if (this.game.step < 4) {
            Unit unit = this.game.handAt(this.game.callWinners[this.game.step]);

            for(int cardIndex = 0; cardIndex < unit.pieces.length; ++cardIndex) {
                // Bit i of the mask marks card i. Cards are 25 apart and the cursor is centred one
                // pixel left of each card's slot. An int mask covers at most 32 cards.
                if ((this.game.masks[this.game.step] & 1 << cardIndex) != 0) {
                    GameCanvas.drawRegion(this.cursorImage, 0, 0, 23, 30, 0, leftButtonPositions[unit.index][0] + cardIndex * 25 - 1, leftButtonPositions[unit.index][1], 3);
                }
            }
        }

    }

    /**
     * Sets the fields each phase needs, then phase. Values with no case (0, 15, above 19) change
     * nothing.
     */
    public final void setPhase(byte newPhase) {
        switch(newPhase) {
            case 1:
            case 2:
                this.elapsedTicks = 0;
                this.gameOver = false;
                this.dirty = true;
                this.fireFlag = false;
                this.climbFlag = false;
                this.setMode(-1);
                // In game type 1 with cardState[2] == 1, seat 1 is marked out when at most two
                // players are active, and seat 3 when fewer than four. Each gets flags 48 and a
                // placing one past eliminationRank. The count is then forced to 4 so the loop
                // below covers all four seats.
                if (this.game.role == 1 && this.cardState[2] == 1) {
                    if (Board.seatLimit <= 2) {
                        this.game.hands[1].cooldown = 48;
                        this.game.points[1] = Board.pointsLimit + 1;
                    }

                    if (Board.seatLimit < 4) {
                        this.game.hands[3].cooldown = 48;
                        this.game.points[3] = Board.pointsLimit + 1;
                    }

                    Board.seatLimit = 4;
                }

                if (this.game.role == 1 && (this.cardState[2] == 2 || this.cardState[2] == 1)) {
                    for(int index = 0; index < Board.seatLimit; ++index) {
                        // Any placing at or past eliminationRank gets bits 48, including the seats
                        // just placed at eliminationRank + 1.
                        if (this.game.points[index] >= Board.pointsLimit) {
                            this.game.hands[index].cooldown |= 48;
                        }
                    }
                }

                // Only cardState[2] == 2 keeps the requested phase 1. Every other value lands in
                // phase 2.
                if (this.cardState[2] == 2) {
                    this.phase = newPhase;
                } else {
                    this.phase = 2;
                }
                break;
            case 3:
                this.fireFlag = false;
                this.climbFlag = false;
                if (this.game.role == 1) {
                    this.sortCards(this.player, this.player.pieces, 2, 0, this.player.getCardCount());
                }

                this.dragging = true;
                this.elapsedTicks = 0;
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 4:
                this.incomingCardX = GameCanvas.screenWidth();
                this.animating2 = true;
                this.revealedCount = 0;
                this.autoRepeat = false;
                this.elapsedTicks = 0;
                this.dirty = true;
                this.initBar();
                this.phase = newPhase;
                break;
            case 5:
                this.dirty = true;
                if (this.game.getActiveCount() <= 1) {
                    this.setMode(-1);
                    setLabels(4, -1);
                }

                this.phase = newPhase;
                break;
            case 6:
                if (this.game.getStatus() == 1) {
                    if (this.game.getActiveCount() <= 1) {
                        this.setMode(-1);
                        setLabels(4, -1);
                    } else if (this.game.role != 3) {
                        this.setMode(4);
                        setLabels(4, 2);
                    }
                }

                this.dirty = true;
                this.elapsed = 0;
                if (this.game.role == 0 && this.game.comboState > 0) {
                    this.elapsed = 4001;
                }

                this.phase = newPhase;
                break;
            case 7:
                this.elapsedTicks = 0;
                this.animating2 = true;
                if (this.game.role == 2 && Board.trumpCard != null) {
                    this.game.discards[4] = Board.trumpCard;
                }

                this.autoRepeat = false;
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 8:
                if (this.game.getActiveUnit().isComputer()) {
                    this.coins = 0;
                    this.animating2 = false;
                    setLabels(4, -1);
                    this.hitCount = GameCanvas.random(0, 3);
                } else {
                    this.coins = 0;
                    this.animating2 = false;
                }

                this.dirty = true;
                this.phase = newPhase;
                this.elapsedTicks = 0;
                break;
            case 9:
                this.elapsedTicks = 0;
                if (!this.game.getActiveUnit().isComputer() && this.game.role != 1) {
                    if (this.game.role == 3) {
                        this.compactArray(this.game.getActiveUnit().pieces);
                        // matchStatus is read again for each check rather than cached.
                        if (Board.currentMode() == 2) {
                            selectedIndex2 = 0;
                            scrollOffset = 0;
                            this.compactArray(this.game.getActiveUnit().pieces);
                            this.sortCards(this.game.getActiveUnit(), this.game.getActiveUnit().pieces, 4, 0, this.game.getActiveUnit().getCardCount());
                            this.compactArray(this.game.getActiveUnit().pieces);
                            this.setMode(5);
                        }

                        if (Board.currentMode() == 1) {
                            // An claimedRank of -1 selects action 9. Otherwise the unit's cards
                            // animate and pendingState is set to 2.
                            if (claimedRank == -1) {
                                this.setMode(9);
                            } else {
                                this.sortCards(this.game.getActiveUnit(), this.game.getActiveUnit().pieces, 4, 0, this.game.getActiveUnit().getCardCount());
                                Board.globalMode = 2;
                            }
                        }
                    } else if (this.game.getStatus() == 3) {
                        this.setMode(5);
                    } else if (this.game.role == 0) {
                        this.setMode(0);
                    } else {
                        this.setMode(1);
                    }
                }

                setLabels(4, -1);
                this.loadTitle();
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 10:
                if (this.game.getActiveUnit().isComputer()) {
                    // Both branches set coins to 52. Only a human turn also clears the labels.
                    this.coins = 52;
                    this.animating2 = false;
                    setLabels(4, -1);
                } else {
                    this.coins = 52;
                    this.animating2 = false;
                }

                if (this.game.role != 3) {
                    this.pendingText = null;
                }

                this.setMode(-1);
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 11:
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 12:
                resetZones();
                this.animTimer.play(1, 1);
                if (this.game.role == 0) {
                    // Only game type 0 resets lastChoice and finds the stage winners, from the
                    // hands and stakes that the scoring in phase 12 shows.
                    this.lastChoice[0] = this.lastChoice[1] = -1;
                    this.game.evaluateRound();
                }

                this.setMode(-1);
                this.phase = newPhase;
                this.elapsedTicks = 0;
                break;
            case 13:
                this.setMode(-1);
                this.game.dragRight = 0;
                this.elapsedTicks = 0;
                this.phase = newPhase;
                if (this.game.getActiveUnit().isComputer()) {
                    // On a human turn the counter starts at -1 instead of 0. Slot 1, when present,
                    // is moved to offset -33.
                    this.game.dragRight = -1;
                    if (this.game.discards[1] != null) {
                        this.game.discards[1].weight = -33;
                    }
                }
                break;
            case 14:
                this.setMode(-1);
                this.elapsedTicks = 0;
                this.phase = newPhase;
                break;
            case 16:
                this.autoRepeat = false;
                this.dirty = true;
                this.setMode(-1);
                setLabels(4, -1);
                this.phase = newPhase;
                break;
            case 17:
                this.elapsedTicks = 0;
                this.dirty = true;
                this.setMode(-1);
                setLabels(4, 3);
                this.phase = newPhase;
                break;
            case 18:
            case 19:
                if (this.player.isWinner()) {
                    // The sound depends on player.isWinner. Its fourth argument is 100 when
                    // effectsOn is set and 0 otherwise.
                    SoundPlayer.playSound(0, 1, 1, this.effectsOn ? 100 : 0, 0);
                } else {
                    SoundPlayer.playSound(0, 2, 1, this.effectsOn ? 100 : 0, 0);
                }

                this.dirty = true;
                this.phase = newPhase;
                effectTimer = 0;
                // Phase 19 uses bossEffect from hudSprites[13] with menu state 0, and phase 18
                // uses activeButton from hudSprites[12] with menu state 1. Each player is built
                // once, centred on screen, and reused on later entries.
                if (this.phase == 19) {
                    if (this.bossEffect == null) {
                        hudSprites[13].buildCache(0, 0, -1, -1);
                        hudSprites[13].finishBuild();
                        this.bossEffect = new SoundPlayer(hudSprites[13], 0, 0);
                        this.bossEffect.setOffset(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    }

                    this.setMenuState(0);
                } else {
                    if (this.activeButton == null) {
                        hudSprites[12].buildCache(0, 0, -1, -1);
                        hudSprites[12].finishBuild();
                        this.activeButton = new SoundPlayer(hudSprites[12], 0, 0);
                        this.activeButton.setOffset(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    }

                    this.setMenuState(1);
                }

                this.setMode(-1);
                setLabels(1, -1);
                break;
            default:
                break;
        }

    }

    /**
     * Picks phase 18 on a win, setting player status 16 first, or phase 19 otherwise. The status
     * is set before setPhase, which reads player.isWinner. Type 1 wins when the winning team is 0,
     * whatever the player's team. Type 3 wins when the player holds no cards. Unknown types change
     * nothing.
     */
    private void enterEndPhase() {
        boolean won = false;
        if (this.game.role == 0) {
            if (this.game.winnerIndex() == this.player.side) {
                won = true;
            }
        } else if (this.game.role == 1) {
            if (this.game.winnerIndex() == 0) {
                won = true;
            }
        } else if (this.game.role == 3) {
            if (this.player.getCardCount() == 0) {
                won = true;
            }

            if (won) {
                this.player.setState((byte) 16);
                this.setPhase((byte) 18);
                return;
            }

            this.setPhase((byte) 19);
            return;
        } else if (this.game.role == 2) {
            if (this.game.winnerIndex() == this.player.side) {
                won = true;
            }
        } else {
            return;
        }

        if (won) {
            this.player.setState((byte) 16);
            this.setPhase((byte) 18);
        } else {
            this.setPhase((byte) 19);
        }

    }

    /**
     * Returns the first non-null card of the given kind and suit, or null if none matches. Null
     * entries are skipped.
     */
    private Card findCard(int kind, int suit) {
        for(int index = 0; index < this.game.tiles.length; ++index) {
            if (this.game.tiles[index] != null && this.game.tiles[index].kind == kind && this.game.tiles[index].suit == suit) {
                return this.game.tiles[index];
            }
        }

        return null;
    }

    private static boolean claimWasBluff;
    
    private static int removedKindCount;
    private static int baseY;
    private static int bubbleX;
    private static int globalTick;
    private int scrollAccum = 0;

    // Quicksort over the range low..high; order selects the ordering (1: suit, 2/4: mapped kind, 3: rank, else: kind)
    public final void sortCards(Unit unit, Card cards[], int order, int low, int high) {
        Card pivot;

        // The range low..high is inclusive and the pivot is cards[low]. A range of fewer than two
        // elements, or a null pivot, returns with nothing moved.
        int left = low;
        int right = high;
        if (high - low < 1) {
            return;
        }

        if ((pivot = cards[low]) == null) {
            return;
        }

        // The outer loop body always returns after one pass. The inner while does the
        // partitioning.
        do {
            while (right > left) {
                // The left scan steps over nulls and over cards that belong on the pivot's side.
                // In the default mode, kind 12 always counts as the pivot's kind.
                while (left <= high && right > left && (cards[left] == null ||
                        (order == 1 ? cards[left].suit == pivot.suit :
                                order == 2 ? cards[left].getAdjustedRank() <= pivot.getAdjustedRank() :
                                        order == 3 ? Board.trickRank(cards[left].getAdjustedRank()) <= Board.trickRank(pivot.getAdjustedRank()) :
                                                order == 4 ? cards[left].getAdjustedRank() <= pivot.getAdjustedRank() :
                                                        cards[left].kind == pivot.kind || cards[left].kind == 12
                        ))) {
                    left++;
                }

                // The right scan mirrors the left one. In mode 1, kind 12 cards stay on the right
                // even when they share the pivot's suit.
                while (right >= low && right >= left && (cards[right] == null ||
                        (order == 1 ? cards[right].suit != pivot.suit || cards[right].kind == 12 :
                                order == 2 ? cards[right].getAdjustedRank() >= pivot.getAdjustedRank() :
                                        order == 3 ? Board.trickRank(cards[right].getAdjustedRank()) >= Board.trickRank(pivot.getAdjustedRank()) :
                                                order == 4 ? cards[right].getAdjustedRank() >= pivot.getAdjustedRank() :
                                                        cards[right].kind != pivot.kind || cards[right].kind == 12
                        ))) {
                    right--;
                }

                // When the indices have crossed or either slot is null, no swap is made. The while
                // condition then ends the scan once right <= left.
                if (right <= left || cards[right] == null || cards[left] == null) {
                    continue;
                }

                if (order == 1) {
                    if (cards[right].suit != cards[left].suit) {
                        swapCards(cards, left, right);
                    }
                    continue;
                }
                if (order == 2 || order == 3) {
                    swapCards(cards, left, right);
                    continue;
                }
                if (order == 4) {
                    // Mode 4 scans by mapped kind but swaps only when the raw kinds are out of
                    // order. Cards with equal raw kind keep their order.
                    if (cards[right].kind < cards[left].kind) {
                        swapCards(cards, left, right);
                    }

                    continue;
                }
                if (cards[right].kind != cards[left].kind) {
                    swapCards(cards, left, right);
                }
            }

            // The pivot moves to right, its final place, and each side is then sorted. In mode 4 the
            // swap is skipped when right already holds the pivot's kind. If either end is null,
            // neither side is sorted.
            if (cards[right] != null && cards[low] != null) {
                if (order != 4 || cards[right].kind != cards[low].kind) {
                    swapCards(cards, low, right);
                }
                sortCards(unit, cards, order, low, right - 1);
                sortCards(unit, cards, order, right + 1, high);
                return;
            }
            return;
        } while (true);
    }

    private static void swapCards(Card cards[], int a, int b) {
        Card card = cards[a];
        cards[a] = cards[b];
        cards[b] = card;
    }

    public final void discardCard(Unit unit, int cardIndex) {
        Card acard[] = unit.pieces;
        Card card = unit.pieces[cardIndex];
        // Only a selected card is dropped. heldCards[1] holds the newest dropped card and
        // heldCards[0] the one before it.
        if (card != null && card.selected) {
            game.discards[0] = game.discards[1];
            game.discards[1] = card;
            // weight -37 marks the dropped card while the others shift. It is set back to 0
            // afterwards.
            card.weight = -37;
            // Later cards move down one slot, and each one's mask bit is cleared before insertCard
            // places it at j - 1. Dropping index 2 of 5 moves 3 to 2 and 4 to 3, then nulls the
            // last slot.
            for (int j = cardIndex + 1; j < acard.length; j++) {
                Card moved;
                if ((moved = unit.pieces[j]) != null) {
                    unit.masks[moved.getSuit()] &= ~(1 << moved.getRank());
                    unit.placePiece(moved, j - 1);
                }
            }
            card.weight = 0;
            unit.masks[card.suit] &= ~(1 << card.kind);
            unit.pieces[acard.length - 1] = null;
        }
        // Evaluation runs even when no card was dropped.
        game.evaluateAll(unit.masks, unit.totals, unit.table);
    }

    public final void selectNextTile(Unit unit, boolean flag) {
        Card card = null;
        if (unit.isComputer())
            game.dragRight = 1;
        // With flag set and a dropped card available, that card is taken back instead of drawing.
        // resultIndex is -1 for this case and 1 for a normal draw. lastForced records which path
        // was used.
        if ((flag) && (game.discards[1] != null)) {
            if (unit.isComputer())
                game.dragRight = -1;
            lastForced = true;
            card = game.discards[1];
            card.selected = false;
        }
        if (card == null || !flag) {
            lastForced = false;
            card = game.drawTile();
        }
        listener = card;
    }

    private boolean tryPlaceTile(Card card) {
        // A kind 12 card never goes into a slot.
        if (card.kind == 12) {
            return false;
        }

        if (game.findGroupFor(game.hands[activeSlot].table, card, true)) {
            // matchIndex is read straight after tryPlace succeeds. slots[i][1] is a kind bitmask
            // and slots[i][2] a suit bitmask.
            int i = game.matchedGroup;
            game.hands[activeSlot].table[i][1] |= 1 << card.kind;
            if ((game.hands[activeSlot].table[i][2] & 1 << card.suit) == 0) {
                game.hands[activeSlot].table[i][2] |= 1 << card.suit;
            }
            return true;
        }
        return false;
    }

    private boolean hasRemainingTiles() {
        int i = 0;
        for (int j = game.hands.length - 1; j > -1; j--) {
            // Units with status bit 0x10 are left out of the count.
            if ((game.hands[j].cooldown & 0x10) == 0) {
                i += Board.countTiles(game.hands[j].totals);
            }
        }

        // When nothing remains anywhere, the mask of units still to visit is cleared too.
        if (i == 0) {
            GameScreen.bestSlotMask = 0;
            return false;
        } else {
            return true;
        }
    }

    private boolean findNextTile() {
        boolean flag = true;
        do {
            // Units are visited round-robin from the one after activeUnit. Units with status bit
            // 0x10 or 0x20 are skipped.
            activeUnit = (activeUnit + 1) % game.hands.length;
            if ((game.hands[activeUnit].cooldown & 0x10) != 0) {
                continue;
            }

            if ((game.hands[activeUnit].cooldown & 0x20) != 0) {
                continue;
            }

            int remaining = Board.countTiles(game.hands[activeUnit].totals);

            boolean hasFittingCard = false;
            // hasFittingCard marks that this unit holds a non-12 card, still set in usage, that fits the
            // active slot's slots.
            for (int cardIndex = game.hands[activeUnit].pieces.length - 1; cardIndex > -1; cardIndex--) {
                if (game.hands[activeUnit].pieces[cardIndex] != null && game.hands[activeUnit].pieces[cardIndex].kind != 12 && (game.hands[activeUnit].totals[game.hands[activeUnit].pieces[cardIndex].suit] & 1 << game.hands[activeUnit].pieces[cardIndex].kind) != 0 && game.findGroupFor(game.hands[activeSlot].table, game.hands[activeUnit].pieces[cardIndex], true)) {
                    hasFittingCard = true;
                    break;
                }
            }

            // Back at the active slot with a fitting card, that card is chosen. With bestSlotMask
            // empty, the search ends with false. Otherwise the slot's bit is dropped and the round
            // continues.
            if (activeUnit == activeSlot && hasFittingCard) {
                flag = true;
            } else if (activeUnit == activeSlot && GameScreen.bestSlotMask == 0) {
                flag = false;
            } else {
                // Units with nothing remaining lose their mask bit and are skipped. Any other unit
                // is chosen at once.
                if (activeUnit == activeSlot || remaining == 0) {
                    GameScreen.bestSlotMask &= ~(1 << activeUnit);
                    remaining = 0;
                }

                if (remaining == 0) continue;
            }

            if (flag) {
                if ((GameScreen.bestSlotMask & 1 << activeUnit) != 0) {
                    GameScreen.bestSlotMask &= ~(1 << activeUnit);
                }

                selectedIndex2 = 0;

                // This picks the first card still marked in usage. Every card before it must be
                // non-null. If none matches, selectedIndex2 ends at cards.length.
                do {
                    if ((game.hands[activeUnit].totals[game.hands[activeUnit].pieces[selectedIndex2].suit] & 1 << game.hands[activeUnit].pieces[selectedIndex2].kind) != 0) {
                        break;
                    }

                    if (++selectedIndex2 >= game.hands[activeUnit].pieces.length) {
                        break;
                    }
                } while (true);


                return true;
            } else {
                return false;
            }

        } while (true);
    }

    private boolean advanceActiveSlot() {
        do {
            activeSlot = (activeSlot + 1) % game.hands.length;

            // retryCount is the stop index. Reaching it ends the loop whatever its status, and the
            // method returns false.
            if (retryCount != activeSlot) {
                if ((game.hands[activeSlot].cooldown & 0x10) != 0) {
                    continue;
                }

                if ((game.hands[activeSlot].cooldown & 0x20) != 0) {
                    continue;
                }

                if (!Board.hasAnyGroup(game.hands[activeSlot].table)) {
                    continue;
                }
            }

            break;
        } while (true);

        if (retryCount == activeSlot) {
            return false;
        }

        // The next unit search starts at the new slot, with an empty mask.
        activeUnit = activeSlot;
        GameScreen.bestSlotMask = 0;
        return true;
    }

    private void resetBoardState() {
        for (int i = 0; i < game.getOpen(); i++) {
            Unit unit;
            // Every unit gets status 18 before phase 5 and state 12 are set.
            if ((unit = game.handAt(i)).getState() != 18) {
                unit.setState((byte) 18);
            }
        }

        climbFlag = false;
        game.stage = 5;
        setMode(-1);
        setPhase((byte) 12);
    }

    private int checkTileOutcome(Unit unit, int i) {
        // This works on a copy of masks, so unit.masks is never changed. usage and slots change
        // only on the return-1 path after removal.
        int suitMasks[] = new int[4];
        int looseMasks[] = new int[4];
        int groups[][] = new int[4][4];
        System.arraycopy(unit.masks, 0, suitMasks, 0, 4);
        game.evaluateAll(suitMasks, looseMasks, groups);
        // Returns 1 when the hand already evaluates to nothing remaining, without card i being
        // removed.
        if (Board.countTiles(looseMasks) == 0) {
            return 1;
        }

        suitMasks[unit.pieces[i].suit] &= ~(1 << unit.pieces[i].kind);
        game.evaluateAll(suitMasks, looseMasks, groups);

        // After card i is removed: 1 if that completes the hand and card i fits a slot (it is
        // recorded there and its usage bit cleared). 2 if it completes but does not fit. Otherwise
        // 0.
        if (Board.countTiles(looseMasks) == 0) {
            if (game.findGroupFor(unit.table, unit.pieces[i], true)) {
                unit.table[game.matchedGroup][1] |= 1 << unit.pieces[i].kind;
                // The suit bit is recorded only when the slot's [0] entry is 1.
                if (unit.table[game.matchedGroup][0] == 1) {
                    unit.table[game.matchedGroup][2] |= 1 << unit.pieces[i].suit;
                }
                unit.totals[unit.pieces[i].suit] &= ~(1 << unit.pieces[i].kind);
                return 1;
            }
            return 2;
        }
        return 0;
    }

    private boolean updateState() {
        Unit unit;
        int j;
        // The status is read once, before the switch. A status set inside the switch is only
        // handled by the second switch on the next call.
        byte unitState = (unit = game.getActiveUnit()).getState();
        switch (Board.globalMode) {
            case 0:
                if (abortRequested) {
                    if (activeItem != null) {
                        if (runAnimation()) {
                            return false;
                        }
                    }
                }

                if (game.getActiveUnit().isComputer()) {
                    // j1 is 1 only when the active player unit is not claimant, a target kind is
                    // set, at least one card is held and claimant exists.
                    int j1 = (game.getActiveUnit() == claimant || claimedRank == -1 || pileTop <= -1 || claimant == null) ? 0 : 1;

                    if (j1 != 0) {
                        game.getActiveUnit().decideReady();
                        // A finished unit gets its turn counted. It plays animation 20 if its type
                        // is 3, else 19, and then state 4 runs.
                        if (game.getActiveUnit().finished) {
                            game.getActiveUnit().turns++;

                            switch ((challenger = game.getActiveUnit()).index) {
                                case 3:
                                    game.getActiveUnit().setAnimation(20);
                                    break;

                                default:
                                    game.getActiveUnit().setAnimation(19);
                                    break;
                            }

                            Board.globalMode = 4;
                            return false;
                        }

                        game.getActiveUnit().turns = 0;
                        Board.globalMode = 1;
                        break;
                    }
                }
                Board.globalMode = 1;
                break;

            case 1:
                game.getActiveUnit().ready = false;
                // claimedRank -1 means no target kind is pending. The player gets status 14, while
                // other units compact their cards and go to phase 9.
                if (claimedRank == -1) {
                    if (game.getActiveUnit().isComputer()) {
                        game.getActiveUnit().setState((byte) 14);
                    } else {
                        compactArray(game.getActiveUnit().pieces);
                        selectedIndex2 = 0;
                        scrollOffset = 0;
                        setMode(9);
                        setPhase((byte) 9);
                    }
                    break;
                }

                compactArray(game.getActiveUnit().pieces);
                sortCards(game.getActiveUnit(), game.getActiveUnit().pieces, 4, 0, game.getActiveUnit().getCardCount());
                Board.globalMode = 2;
                break;

            case 2:
                if (game.getActiveUnit().isComputer()) {
                    game.getActiveUnit().setState((byte) 15);
                } else {
                    selectedIndex2 = 0;
                    scrollOffset = 0;
                    compactArray(game.getActiveUnit().pieces);
                    // When claimant is another unit now left with no cards, play jumps to state
                    // 4 with the player as challenger.
                    if (claimant != null && claimant != player && claimant.getCardCount() == 0) {
                        Board.globalMode = 4;
                        challenger = player;
                        Board.claimantOut = true;
                        return false;
                    }
                    setMode(5);
                    setPhase((byte) 9);
                }
                break;

            case 3:
                return true;

            case 4:
                if (game.getActiveUnit().getState() != 19) {
                    if (game.getActiveUnit().isComputer()) {
                        showStateMessageOwn();
                    } else {
                        showPage(0, 86, false, 1000);
                        scrollAccum = (baseY + 131) << 8;
                    }
                    cursorPos = 0;
                    game.getActiveUnit().setState((byte) 19);
                }
                break;

            case 6:
                Board.claimantOut = false;

                if (challenger.isComputer() && claimant.isComputer()) {
                    if (runAnimation()) {
                        return false;
                    }
                    if (claimant.getCardCount() == 0) {
                        claimant.loopAnimation(17);
                    } else {
                        claimant.loopAnimation(0);
                    }
                }
                animCounter = 25;

                if (claimant != null) {
                    compactArray(claimant.pieces);
                    compactArray(game.discards);

                    // Held cards are inserted after claimant's cards, starting one past its
                    // count.
                    int insertAt = claimant.getCardCount() + 1;

                    for (int k = 0; k < game.discards.length; k++) {
                        if (game.discards[k] != null) {
                            game.discards[k].locked = false;
                            game.discards[k].selected = false;
                            claimant.placePiece(game.discards[k], insertAt + k);
                            game.discards[k] = null;
                        }

                    }
                    pileTop = -1;
                    compactArray(claimant.pieces);
                    sortCards(claimant, claimant.pieces, 4, 0, claimant.getCardCount());
                    clearMatches(claimant);
                }

                game.selectUnit(challenger);
                // clearMatches sets state 8 when the receiving unit runs out of cards. This check
                // keeps that end-of-round state from being overwritten with 1.
                if (Board.globalMode != 8) {
                    claimedRank = -1;
                    Board.globalMode = 1;

                    compactArray(claimant.pieces);
                    if (challenger.isComputer()) {
                        challenger.loopAnimation(0);
                    } else {
                        claimant.loopAnimation(0);
                        selectedIndex2 = 0;
                        scrollOffset = 0;
                        setMode(9);
                        setPhase((byte) 9);
                    }
                }
                break;

            case 7:
                // A pending switch means the emptied claimant wins. Its type's win count rises
                // and the round ends.
                if (Board.claimantOut) {
                    game.roundWins[claimant.index]++;
                    Board.globalMode = 8;
                    Board.claimantOut = false;
                    return false;
                }

                Board.claimantOut = false;
                if (challenger.isComputer() && claimant.isComputer()) {
                    if (runAnimation()) {
                        return false;
                    }
                }

                claimedRank = -1;
                compactArray(challenger.pieces);
                compactArray(game.discards);
                j = challenger.getCardCount();

                for (int k = 0; k < game.discards.length; k++) {
                    if (game.discards[k] != null) {
                        game.discards[k].selected = false;
                        challenger.placePiece(game.discards[k], j + k);
                        game.discards[k] = null;
                    }
                }
                pileTop = -1;
                compactArray(challenger.pieces);
                sortCards(challenger, challenger.pieces, 4, 0, challenger.getCardCount());
                clearMatches(challenger);

                game.selectUnit(claimant);

                // As in state 6, state 8 set by clearMatches when challenger empties must not be
                // replaced by 1.
                if (Board.globalMode != 8) {
                    Board.globalMode = 1;

                    compactArray(challenger.pieces);
                    if (claimant.isComputer()) {
                        claimant.loopAnimation(0);
                    } else {
                        challenger.loopAnimation(0);
                        selectedIndex2 = 0;
                        scrollOffset = 0;
                        setMode(9);
                        setPhase((byte) 9);
                    }
                }
                break;

            case 8:
                challenger = null;

                pileTop = -1;

                claimedRank = -1;

                scrollOffset = 0;

                selectedIndex2 = 0;

                setPhase((byte) 12);
                return false;

            default:
                break;
        }

        // In phase 1 or below, both panels are cleared and true is returned.
        if (game.stage > 1) {

            switch (unitState) {
                default:
                    break;

                case 12:
                    return false;

                case 14:
                    game.getActiveUnit().setState((byte) 12);
                    if (claimedRank == -1 && unit.isComputer()) {
                        unit.chooseDominantPiece();
                    }
                    return false;

                case 15:
                    if (!game.getActiveUnit().ready) {
                        game.getActiveUnit().chooseTargets();
                        compactArray(game.getActiveUnit().pieces);
                        showStateMessageOwn();
                        game.getActiveUnit().ready = true;
                    }
                    // Status 15 waits 25 frames. Title errors are ignored so the countdown still
                    // runs.
                    if (animCounter > 0) {
                        try {
                            instance.loadTitleFromState();
                        } catch (Exception exception2) {

                        }

                        animCounter--;
                        return false;
                    }

                    animCounter = 25;
                    Board.globalMode = 3;
                    game.getActiveUnit().setState((byte) 12);
                    return false;

                case 19:
                    if (runAnimation())
                        return false;
                    animCounter = 25;
                    if (game.getActiveUnit().getCardCount() == 0)
                        game.getActiveUnit().loopAnimation(17);
                    else
                        game.getActiveUnit().loopAnimation(0);
                    game.getActiveUnit().setState((byte) 12);

                    if (claimedRank != -1) {
                        if (challenger.isComputer() && claimant.isComputer()) {
                            // The assignment is intended. The result stays in claimWasBluff for
                            // runAnimation. A differing kind leads to state 6, which gives the
                            // held cards to claimant. Otherwise state 7 gives them to challenger.
                            if (claimWasBluff = isBluff()) {
                                Board.globalMode = 6;
                                cursorPos = 0;

                                showStateMessageOwn();
                                if (challenger.isComputer()) {
                                    challenger.setAnimation(2);
                                }
                                if (claimant.isComputer() && claimant.getCardCount() != 0) {
                                    claimant.setAnimation(1);
                                }
                                return false;
                            }

                            Board.globalMode = 7;
                            showStateMessageOwn();
                            if (challenger.isComputer()) {
                                challenger.setAnimation(1);
                            }
                            if (claimant.isComputer()) {
                                if (claimant.getCardCount() == 0)
                                    claimant.loopAnimation(17);
                                else {
                                    claimant.setAnimation(2);
                                }
                            }
                            return false;
                        }

                        if (claimWasBluff = isBluff()) {

                            Board.globalMode = 6;
                            return false;
                        }
                        Board.globalMode = 7;
                        return false;
                    }
                    return false;
            }

        } else {

            claimant = null;
            challenger = null;
        }
        return true;
    }

    public final void playCard(Unit unit, int cardIndex) {
        Card card;

        if ((card = unit.pieces[cardIndex]) != null && card.selected) {

            // The card's bit is cleared from its suit mask once it leaves the hand.
            unit.masks[card.getSuit()] &= ~(1 << card.kind);
            card.weight = -37;

            // pileTop starts at -1, so the first picked card lands in heldCards[0].
            pileTop++;
            game.discards[pileTop] = card;
            // Held card n gets two random values, at pileCardPositions[2n] and pileCardPositions[2n+1].
            pileCardPositions[Math.min(pileTop << 1, 76)] = GameCanvas.random(100, 140);
            pileCardPositions[Math.min((pileTop << 1) + 1, 76)] = GameCanvas.random(203, 223);
            unit.pieces[cardIndex] = null;

            // claimant records the unit the held cards were taken from.
            claimant = unit;
        }
    }

    private void updateScrollUp() {
        Unit unit = game.getActiveUnit();

        // Moving above the first row wraps to index getCardCount(), one past the last card, with
        // the 10-row window at the bottom. With 14 cards this gives scrollOffset 4.
        if (selectedIndex2 < 0) {
            if (unit.getCardCount() - 10 > 0) {
                scrollOffset = unit.getCardCount() - 10;
            } else {
                scrollOffset = 0;
            }
            selectedIndex2 = unit.getCardCount();
        }

        if (selectedIndex2 < scrollOffset && scrollOffset > 0) {
            scrollOffset--;
            return;
        }
    }

    private void updateScrollDown() {
        Unit unit = game.getActiveUnit();
        // Moving past getCardCount() wraps to the top.
        if (selectedIndex2 > unit.getCardCount()) {
            selectedIndex2 = 0;
            scrollOffset = 0;
            return;
        }

        // The window shows rows scrollOffset to scrollOffset + 9. Index 10 with offset 0 scrolls
        // the window to 1.
        if (selectedIndex2 > ((10 + scrollOffset) - 1)) {
            scrollOffset++;
        }
    }

    public final boolean isBluff() {
        // Checks the last bonus held cards, walking back from pileTop. Returns true if any
        // kind differs from claimedRank. With claimCount 0 it returns false. pileTop must be at
        // least claimCount - 1.
        for (int i = 0; i < claimCount; i++) {
            if (claimedRank != game.discards[pileTop - i].getRank()) {
                return true;
            }
        }

        return false;
    }

    private static boolean canInteract() {
        return claimant != null
                && claimant.isComputer()
                && claimedRank != -1
                && pileTop > -1
                && GameScreen.pickCount == 0;
    }

    private boolean runAnimation() {
        // Returns true while a step is still playing, so the caller returns and waits. Any
        // exception ends the step with false.
        try {
            switch (Board.globalMode) {
                case 0:
                    if (animCounter > 0) {
                        instance.showTitleFor(activeItem);
                        animCounter--;
                        return true;
                    } else {
                        animCounter = 25;
                        return false;
                    }

                case 4:
                    if (game.getActiveUnit().getState() == 19) {
                        // cursorPos steps 0, 1, 2, 3 through the claim sequence. At 3, the switch
                        // ends with false.
                        if (cursorPos == 0) {
                            if (animCounter > 0) {
                                if (game.getActiveUnit().isComputer()) {
                                    try {
                                        instance.showTitleFor(challenger);
                                    } catch (Exception exception) {

                                    }

                                    animCounter--;

                                    // When the player is claimant, a pulse is armed 200 ms
                                    // ahead.
                                    if (claimant == player) {
                                        lastPulseTime = System.currentTimeMillis() + 200L;
                                        pulseArmed = true;
                                    }
                                    return true;
                                }

                                int bubbleY;
                                // Slide in: each frame, scrollAccum shrinks by 1000 plus half its
                                // own value until scrollAccum >> 8 is no longer above baseY.
                                if ((bubbleY = scrollAccum >> 8) > baseY) {

                                    scrollAccum -= 1000 + (scrollAccum >> 1);
                                    hudSprites[0].paintFrame(GameCanvas.graphics, 0, bubbleX, bubbleY, 0);
                                    return true;
                                }

                                animCounter--;

                                int shakeDir;
                                // Shake: the sprite is offset by plus or minus (frameCount % 4),
                                // with the side chosen at random each frame.
                                if (GameCanvas.random(0, 100) > 50)
                                    shakeDir = -1;
                                else
                                    shakeDir = 1;

                                hudSprites[0].paintFrame(GameCanvas.graphics, 0, bubbleX + shakeDir * (GameCanvas.frameCount % 4), baseY, 0);
                                return true;
                            }

                            if (claimant == player) {
                                if (claimWasBluff = isBluff()) {
                                    showPage(0, 338, false, 1000);
                                    if (animState[9] == 4 || animState[9] == 0) {
                                        challenger.loopAnimation(0);
                                        cursorPos = 3;
                                    }
                                } else {
                                    challenger.loopAnimation(0);
                                    showPage(0, 339, false, 1000);
                                    if (pileTop == 0) {
                                        pendingText = instance.expandTokens(141);
                                    } else {
                                        pendingText = instance.expandTokens(142);
                                    }
                                    cursorPos = 2;
                                }
                                elapsedTicks = 0;
                                return true;
                            }

                            if (challenger.isComputer() && claimant.isComputer()) {
                                cursorPos = 3;
                                return true;
                            }

                            showStateMessageOwn();

                            if (claimWasBluff = isBluff()) {
                                pendingText = GameCanvas.getString(338);
                                challenger.setAnimation(2);
                                if (claimant.getCardCount() == 0)
                                    claimant.loopAnimation(17);
                                else {
                                    claimant.setAnimation(1);
                                }
                            } else {
                                pendingText = GameCanvas.getString(339);
                                challenger.setAnimation(1);
                                if (claimant.getCardCount() != 0)
                                    claimant.setAnimation(2);
                            }
                            elapsedTicks = 0;
                            cursorPos = 1;
                            return true;
                        }
                        if (cursorPos == 1) {
                            if (claimant.isComputer()) {
                                showTitleFor(claimant);
                            } else {
                                cursorPos = 2;
                            }

                            elapsedTicks += GameCanvas.frameTime;

                            // 2000 ms are counted by summing frameTime, not frames.
                            if (elapsedTicks >= 2000) {
                                elapsedTicks = 0;
                                if (challenger.isComputer() && !claimWasBluff) {
                                    cursorPos = 3;
                                } else {
                                    cursorPos = 2;
                                }

                                if (pileTop == 0) {
                                    pendingText = instance.expandTokens(141);
                                } else {
                                    pendingText = instance.expandTokens(142);
                                }
                                challenger.loopAnimation(0);
                            }
                            return true;
                        }

                        if (cursorPos == 2) {
                            if (animState[9] == 4 || animState[9] == 0) {
                                if (claimant.isComputer()) {
                                    showTitleFor(claimant);
                                } else {
                                    if (!claimWasBluff)
                                        showTitleFor(challenger);
                                }
                                elapsedTicks += GameCanvas.frameTime;
                            }

                            if (elapsedTicks >= 2000) {
                                cursorPos = 3;
                            }
                            // break falls through to return true, so this step keeps running until
                            // 2000 ms have passed.
                            break;
                        }
                    }
                    return false;

                case 6:
                case 7:
                    // At cursorPos 0 or 3, claimant's title shows for 25 frames before cursorPos
                    // moves to 1.
                    if (cursorPos != 0 && cursorPos != 3) {
                        if (cursorPos == 1) {
                            if (animCounter > 0) {
                                try {
                                    instance.showTitleFor((Board.globalMode == 6) ? claimant : challenger);
                                } catch (Exception exception1) {

                                }
                                animCounter--;
                                return true;
                            }
                            animCounter = 25;

                            if (claimant.isComputer() && !claimWasBluff) {
                                if (pileTop == 0) {
                                    pendingText = instance.expandTokens(141);
                                } else {
                                    pendingText = instance.expandTokens(142);
                                }
                                challenger.loopAnimation(0);
                                cursorPos = 2;
                                return true;
                            }
                            cursorPos = 3;
                            return false;
                        }

                        if (cursorPos == 2) {
                            if (animCounter > 0) {
                                try {
                                    instance.showTitleFor(challenger);
                                } catch (Exception exception2) {

                                }
                                animCounter--;
                                return true;
                            }
                            animCounter = 25;
                            cursorPos = 3;
                        }
                        return false;
                    }

                    if (animCounter > 0) {
                        try {
                            instance.showTitleFor(claimant);
                        } catch (Exception exception3) {

                        }
                        animCounter--;
                        return true;
                    }
                    cursorPos = 1;
                    showStateMessageOwn();
                    animCounter = 25;
                    return true;

                default:
                    return false;
            }
            return true;
        } catch (Exception exception4) {

            return false;
        }
    }

    public final void reset2() {
        Board.globalMode = 0;
        scrollOffset = 0;
        GameScreen.pickCount = 0;
        claimedRank = -1;
        claimCount = 0;
        challenger = null;
        claimant = null;
        activeItem = null;
        // -1 means no card is held, and claimedRank -1 means no target kind.
        pileTop = -1;
        animCounter = 25;
        removedKindCount = 0;
        scrollAccum = 0;
        claimWasBluff = false;
        abortRequested = false;
        Board.claimantOut = false;
        exitRequested = false;
        cursorPos = 0;
        reset();
    }

    private boolean clearMatches(Unit unit) {
        int i = 0;
        removedKindCount = 0;

        // nextCardId yields kinds to remove until it returns -1. Every card of that kind is taken
        // out and its bit is cleared in all four suit masks.
        for (int j = unit.findFourOfAKind(); j != -1; j = unit.findFourOfAKind()) {
            i++;

            for (int l = 0; l < unit.pieces.length; l++) {
                if (unit.pieces[l] != null && unit.pieces[l].getRank() == j) {
                    unit.pieces[l].weight = -37;
                    unit.pieces[l] = null;
                }
            }

            for (int k = 0; k < 4; k++) {
                unit.masks[k] &= ~(1 << j);
            }

            // A unit left empty wins. State 8 is set and the loop stops.
            if (unit.getCardCount() == 0) {
                game.roundWins[unit.index]++;
                Board.globalMode = 8;
                break;
            }
        }

        // removedKindCount holds the number of kinds removed. It stays 0 while the loop runs.
        removedKindCount = i;

        compactArray(unit.pieces);

        showStateMessage(unit);

        if (i != 0) {
            return true;
        }
        return false;
    }
}

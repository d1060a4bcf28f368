/*
 * Static state and drawing routines for a card-game canvas: soft-key labels, a loading bar, the
 * bottom card panel, a row of stacked player cards and a timed banner that is revealed and then
 * hidden again. The banner runs as a small state machine in state2. setState2 sets up each step,
 * updateState advances it from input and timers, and renderState draws the current step through
 * drawFrame and drawBars. The two halves depend on each other through shared static fields.
 * renderState writes canAdvance from the controller, and drawBars writes rowHeight, which
 * updateState then reads. So a render pass has to run before the matching update can use those
 * values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardGame extends GameCanvas {

  /**
   * Built one decimal digit at a time by addCheatDigit, and kept below numberModulus before each
   * new digit is appended.
   */
  private static int cheatCode;
  private static int numberModulus;
  /**
   * Holds the label index painted at the bottom-left by drawSoftKeys, set through assignSoftKeys:
   * -1 or below hides that side, 4 paints a sprite frame, and any other value indexes labels.
   */
  private static int blinkTimer;
  /**
   * Label index painted at the bottom-right, with the same rules as blinkTimer.
   */
  private static int rightKeyIndex;

  /**
   * Row n lists the letters for digit key n, followed by the digit itself; rows 0 and 1 hold only
   * their digit.
   */
  private static char[][] keypadLetters = {
    {'0'},
    {'1'},
    {'A', 'B', 'C', '2'},
    {'D', 'E', 'F', '3'},
    {'G', 'H', 'I', '4'},
    {'J', 'K', 'L', '5'},
    {'M', 'N', 'O', '6'},
    {'P', 'Q', 'R', 'S', '7'},
    {'T', 'U', 'V', '8'},
    {'W', 'X', 'Y', 'Z', '9'}
  };

  public static int levelData[][];
  public static byte tileData[][];
  public static byte spriteData[][];
  public static byte rawData[];

  /**
   * Six rows of five entries; the first column of each row equals that row's index.
   */
  private static int transitionTable[][] = {
    {0, 5, 0, 1, 1},
    {1, 1, 1, 0, 0},
    {2, 2, 5, 4, 3},
    {3, 3, 3, 2, 4},
    {4, 4, 4, 3, 2},
    {5, 2, 0, 5, 5}
  };
  /**
   * The first column runs from 34 to 63 in order, and in every row the second column never exceeds
   * the third, with both rising from row to row.
   */
  private static int pageRanges[][] = {
    {34, 0, 1},
    {35, 2, 2},
    {36, 3, 3},
    {37, 4, 7},
    {38, 8, 18},
    {39, 19, 28},
    {40, 29, 40},
    {41, 41, 42},
    {42, 43, 44},
    {43, 45, 46},
    {44, 47, 49},
    {45, 50, 51},
    {46, 52, 57},
    {47, 58, 59},
    {48, 60, 60},
    {49, 61, 62},
    {50, 63, 63},
    {51, 64, 65},
    {52, 66, 66},
    {53, 67, 72},
    {54, 73, 73},
    {55, 75, 75},
    {56, 76, 77},
    {57, 78, 80},
    {58, 81, 83},
    {59, 84, 87},
    {60, 88, 92},
    {61, 93, 94},
    {62, 95, 97},
    {63, 98, 98}
  };
  private static int anchorPoints[][] = {{127, 38}, {127, 38}};
  private static int panelPositions[][] = {{0, 20}, {0, 80}};
  private static int detailPositions[][] = {{64, 74}, {6, 83}, {39, 90}, {16, 108}};
  private static int listPositions[][] = {{6, 23}, {39, 34}, {16, 48}, {64, 14}};
  private static int cardLinks[][] = {
    {2, -2, 5, 4, 4, 3, 1},
    {3, -2, 0, 7, 7, 0, 2},
    {6, -2, 3, 0, 0, 1, 3},
    {5, -2, 6, 2, 2, 2, 0}
  };
  private static int iconTable[][] = {{165, 4}, {171, 0}, {168, 2}, {159, 6}};
  private static int hintTextIds[] = {19, 20, 21};
  /**
   * Per-card y positions for drawStackedItems, which pulls each one up by 10 pixels per call until
   * it reaches 139.
   */
  public static int cursorPos[];
  private static String messageText;
  private static int frameTime = 20;

  private static int menuAnchors[][] = {
    {0, 0},
    {90, 45},
    {60, 25},
    {27, 45}
  };
  private static int[][] cachedLayout = null;
  private static int palette[] = {12582912, 10543328, 16777088};
  private static int panelHeight = 51;
  private static int elapsedTicks = 0;
  /**
   * Read by drawBottomPanel as x,y pairs, card i at indices 2i and 2i+1, so it holds up to 38
   * positions.
   */
  private static int[] flags = new int[76];
  private static int[] bannerState = new int[12];

  private static short[] bannerLines;
  private static String lastMessage;
  private static boolean paused = false;
  private static GloftB4E1 midlet;
  private static Sprite[] cursorSprites;
  public static Sprite[] sprites;
  private static Sprite[] hudSprites;
  private static Sprite[] frameWidgets;
  public static Sprite[] bagList;
  public static Sprite[] animSets;
  private static String[] labels;
  public static boolean musicEnabled;
  public static boolean sfxEnabled;
  private static int musicTrack;
  private static int columnCount = 8;
  public static boolean active = true;
  private static int pendingAction;
  private static boolean confirmYes;
  private static StringBuffer inputBuffer;
  public static int[] menuSelection;
  private static int animFrame;
  private static int screenState;
  public static byte phase3;
  private static byte pendingAction2;
  public static byte state;
  private static byte previousState;
  public static GameState board;
  public static Pile player;
  private static boolean introDone;

  private static String currentLabel;
  public static boolean needsRedraw;
  private static boolean dirty;
  private static boolean pendingExit;
  public static int counter;
  private static int phase;
  public static boolean gameOver;
  private static boolean autoBattle;
  public static boolean hardMode;
  private static int elapsed;
  private static boolean blinkOn;
  private static boolean bonusPending;
  private static int bonusKind;
  private static int typingTimer;
  private static int charIndex;
  private static int keyCode;
  private static int lastKeyCode;
  private static boolean animating;
  private static boolean hasTarget;
  private static boolean lockedInput;
  /**
   * Hold timer for banner step 2; it accumulates frameDelta and ends the hold once it passes 200.
   */
  private static int counterA;
  /**
   * Height of each revealed strip in drawBars; updateState grows it by 4 in step 2 and shrinks it
   * by 4 in step 3.
   */
  private static int barWidth;
  private static int counterB;
  /**
   * Number of icons already placed by drawItemList2.
   */
  private static int stepIndex;
  /**
   * Countdown position for the next icon in drawItemList2, reset to the screen width after each
   * icon is placed.
   */
  private static int startTime;
  /**
   * Set by renderState from the controller, by setState2 and by drawItemList2, and read by
   * updateState to leave banner steps 0 and 1.
   */
  private static boolean canAdvance;
  private static int randomTick;
  public static boolean scoreTableShown;
  public static CardGame instance;
  private static byte[] dataCache;
  private static boolean hasData;

  private static int scrollY;
  private static int fallCounter;
  private static boolean landed;
  private static int bonusScore;
  private static int effectTimer;
  private static String pendingText;
  private static SoundPlayer board2;
  private static SoundPlayer cursorEffect;
  private static SoundPlayer leftArrow;
  private static SoundPlayer rightArrow;
  public static SoundPlayer bonusBoard;
  public static SoundPlayer cardCursor;
  private static SoundPlayer controller;
  private static SoundPlayer audioPlayer;
  private static SoundPlayer cardBoard;
  private static SoundPlayer deckBoard;
  private static SoundPlayer rowCursor;
  private static SoundPlayer cursorPanel;
  private static SoundPlayer focusCursor;
  private static SoundPlayer outroSprite;
  private static SoundPlayer activeCursor;
  public static Image backBuffer;
  private static int hoverTime;
  private static int[] lastPosition;
  private static int[] itemIds;
  private static int[] menuIds;
  private static int stackDepth;
  private static int choiceIndex;
  private static int itemCount;
  private static int drawY;
  private static boolean resourceLoaded = false;
  private static int resourceIndex = 0;
  private static byte[] resourceBuffer = null;
  private static int resourceOffset = 0;
  /**
   * Every row has at least six entries; rows longer than six carry further values after those six.
   */
  private static short[][] menuTable = {{0, -1, -1, 0, 0, -1, 83, 2, 1, 5, 125, 4, 6, 7},
      {8, 3, 3, 0, 0, 5, 46, 46, 46, 67, 68, 69, 70}, {9, 4, 4, 0, 0, 5, 8, 9, 10, 11, 12, 13, 14},
      {10, 10, 10, 0, 0, 5, 84, 85, 86, 87, 122}, {1, 5, 5, 0, 0, 5, 15, 19, 3}, {5, 6, -1, 0, 0, 5},
      {3, 11, -1, 0, -1, 5}, {-1, 12, -1, 0, 0, 5}, {9, 13, -1, 9, 0, 5}, {9, -1, -1, 2, 0, 5},
      {12, -2, 4, 0, 0, 5}, {13, -2, 4, 0, 0, 5}, {14, -2, 4, 0, 0, 5}, {9, -1, -1, 2, 0, 5},
      {9, 15, 15, 10, 0, 5, 33, 34, 35}, {1, 27, -1, 1, 0, 5}, {1, 28, -1, 1, 0, 5}, {1, 29, -1, 1, 0, 5},
      {1, 30, -1, 1, 0, 5}, {1, 31, -1, 1, 0, 5}, {-1, -1, -1, 0, -1, 5}, {-1, -1, -1, 0, 3, 5, 22, 23, 24, 26},
      {15, -2, -1, 2, 0, 5}, {10, -1, -1, 0, 0, 5}, {15, -2, -1, 5, 0, 5}, {10, -1, -1, 0, 0, 5},
      {15, 67, -1, 6, 0, 5}, {23, -2, -1, 2, 0, 5}, {9, -1, -1, 2, 0, 5}, {4, -2, 4, 0, 0, 5},
      {9, -1, -1, 2, 0, 5}, {9, -1, -1, 2, 0, 5}, {16, 25, -1, 0, 0, 5}, {17, 68, -1, 2, 0, 5},
      {17, -1, -1, 0, 0, 5}, {17, -2, -1, 7, 0, 5}, {18, 159, -1, 2, 0, 5}, {18, -1, -1, 0, 0, 5},
      {18, 160, -1, 0, 0, 5}, {1, 163, 5, 0, 0, 5, 15, 46, 19}, {19, 164, -1, 0, 0, 5, 84, 85, 86, 87, 122},
      {20, 165, -1, 0, 0, 5}, {-1, 166, -1, 0, 0, 5}, {18, 159, -1, 0, 0, 5, 36, 37, 38, 39, 40, 41, 42},
      {21, 105, -1, 9, 0, 5}, {21, -2, -1, 8, 0, 5}, {21, -1, -1, 2, 0, 5}, {21, -1, -1, 2, 0, 5},
      {21, -1, -1, 2, 0, 5}, {21, 14, -1, 0, 0, 5}, {21, -1, 14, 0, 0, 5, 44, 46, 46, 45, 46, 47, 48},
      {9, -1, 4, 0, 0, 5, 27, 28, 29, 30, 31, 32}, {25, -1, 4, 2, 0, 5}, {26, -2, 145, 0, 3, -1, 54},
      {5, 146, -1, 5, 0, -1}, {28, 165, -1, 0, 0, 5}, {29, -1, -1, 0, 3, 5, 22, 23, 24, 26},
      {22, -1, 17, 0, 0, 5, 46, 46, 62, 63, 64}, {22, -1, -1, 2, 0, 5}, {22, -1, -1, 3, 0, 5},
      {22, -1, -1, 3, 0, 5}, {22, -1, -1, 3, 0, 5}, {22, 19, -1, 4, 0, 5}, {22, 20, -1, 4, 0, 5},
      {22, 21, -1, 4, 0, 5}, {22, 22, -1, 4, 0, 5}, {22, -1, -1, 0, 0, 5},
      {8, 113, 113, 0, 0, 5, 46, 46, 46, 71, 72, 73, 74}, {8, 114, 114, 0, 0, 5, 46, 46, 46, 75, 77, 78, 74},
      {8, 115, 115, 0, 0, 5, 46, 46, 46, 79, 80}, {8, 116, 116, 0, 0, 5, 46, 46, 46, 81, 82},
      {8, 125, -1, 1, 1, 5}, {8, 126, -1, 1, 1, 5}, {8, 127, -1, 1, 1, 5}, {8, 117, -1, 1, 1, 5},
      {8, 128, -1, 1, 1, 5}, {8, 129, -1, 1, 1, 5}, {8, 131, -1, 1, 1, 5}, {8, 132, -1, 1, 1, 5},
      {8, 133, -1, 1, 1, 5}, {8, 117, -1, 1, 1, 5}, {8, 134, -1, 1, 1, 5}, {8, 117, -1, 1, 1, 5},
      {7, 2, 2, 0, 0, 5, 46, 46, 46, 118, 119, 120, 121}, {10, 113, 113, 0, 0, 5, 88, 89, 90, 91, 92, 93, 94, 95},
      {10, 114, 114, 0, 0, 5, 96, 97, 98, 99, 100, 101, 102, 103},
      {10, 115, 115, 0, 0, 5, 110, 111, 112, 113, 114, 115, 116, 117},
      {10, 116, 116, 0, 0, 5, 104, 105, 106, 107, 108, 109}, {2, 34, 34, 0, -1, 5}, {2, 35, 35, 0, -1, 5},
      {2, 36, 36, 0, -1, 5}, {2, 37, 37, 0, -1, 5}, {2, 38, 38, 0, -1, 5}, {2, 39, 39, 0, -1, 5},
      {2, 40, 40, 0, -1, 5}, {2, 41, 41, 0, -1, 5}, {2, 42, 42, 0, -1, 5}, {2, 43, 43, 0, -1, 5},
      {2, 44, 44, 0, -1, 5}, {2, 45, 45, 0, -1, 5}, {2, 46, 46, 0, -1, 5}, {2, 47, 47, 0, -1, 5},
      {2, 48, 48, 0, -1, 5}, {2, 49, 49, 0, -1, 5}, {2, 50, 50, 0, -1, 5}, {2, 51, 51, 0, -1, 5},
      {2, 52, 52, 0, -1, 5}, {2, 53, 53, 0, -1, 5}, {2, 54, 54, 0, -1, 5}, {2, 55, 55, 0, -1, 5},
      {2, 56, 56, 0, -1, 5}, {2, 57, 57, 0, -1, 5}, {2, 58, 58, 0, -1, 5}, {2, 59, 59, 0, -1, 5},
      {2, 60, 60, 0, -1, 5}, {2, 61, 61, 0, -1, 5}, {2, 62, 62, 0, -1, 5}, {2, 63, 63, 0, -1, 5},
      {7, 113, 113, 0, 0, 5}, {7, 114, 114, 0, 0, 5}, {7, 115, 115, 0, 0, 5}, {7, 116, 116, 0, 0, 5},
      {30, 70, 70, 0, -1, 5}, {31, 24, 24, 2, 0, 5}, {32, 156, 156, 2, 0, 5}, {6, 7, -1, 0, 0, 5}};
  /**
   * As in menuTable, every row has at least six fixed entries, and some rows carry extra values
   * after them.
   */
  private static short[][] subMenuTable = {{0, -1, -1, 0, -1, -1, 1, 2}, {0, 38, 0, 5, -1, -1}, {0, 39, 1, 5, -1, -1},
      {0, 40, -1, 5, -1, 5}, {4, -1, -1, 0, -1, -1, 7, 8, 9, 10}, {4, -1, -1, 0, -1, -1, 11, 12, 9, 10},
      {4, -1, -1, 0, -1, -1, 11, 12}, {4, 41, 3, 5, 0, -1}, {4, 42, 4, 5, 0, -1},
      {4, 43, 5, 1, 0, -1, 43, 44, 45, 46}, {4, 47, 11, 5, 0, -1}, {4, 48, 9, 5, 0, -1}, {4, 49, 10, 5, 0, -1},
      {13, -1, -1, 0, -1, -1, 14, 15}, {13, 73, 17, 5, -1, -1}, {13, 74, 14, 5, -1, -1},
      {16, 93, -1, 5, 0, -1, 16, 17}, {16, -1, -1, 1, 0, -1}, {0, -1, -1, 0, -1, -1, 1, 2, 3},
      {19, -1, -1, 0, -1, -1, 20, 21, 22, 23}};
  private static int menuIndex;
  private static int menuCursor;
  private static int menuTop;
  private static int menuCount;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuScroll;
  private static int optionIndex = 0;
  private static int visibleRows = 5;
  private static int pageCount = 1;
  private static int pageIndex = 0;
  private static int[][] menuTextIds = {{125, 126, 127, 118}, {128, 131, 118}, {133, 118}, {135, 118}};
  private static boolean menuChanged;
  private static String[] menuItems;
  public static int[][] levelInfo;
  public static int levelCount;
  private static int mapX;
  private static int mapY;
  private static int mapWidth;
  private static int mapHeight;
  private static int viewX;
  private static int viewY;
  private static int targetX;
  private static int targetY;
  private static int moveStep;
  private static int moveTimer;
  private static int moveDirection;
  private static boolean moving;
  private static int fadeLevel;
  private static int fadeStep;
  private static int fadeState;
  private static int fadeTimer;
  private static int fadeColor;
  private static int nextState;
  private static int stateTimer;
  private static boolean stateChanged = false;
  private static byte[] saveData;
  private static int selectedSlot = -1;
  private static int selectedItem = -1;
  private static int slotCount;
  private static boolean soundOn = true;
  private static boolean vibrationOn = true;
  public static int score;
  private static int scrollX;
  private static int scrollOffset;
  private static int scrollLimit;
  private static int textLine;
  private static int textLineCount;
  private static int textPage;
  private static boolean textDone = false;
  private static int highlightIndex = -1;
  private static int highlightTimer;
  private static int frameCounter = 0;
  private static int tickCount;
  private static int[] frameColors = {13034493, 16777215, 13034493, 2442853};
  private static int frameColorCount = 4;
  private static int[][] tabTextIds = {{135, 136, 137, 138, 139, 140}, {131, 132, 133, 134}, {148, 149, 150, 151},
      {143, 144, 145}};
  private static int tabIndex = 0;
  private static int[] tabOffsets;
  private static int tabCount;
  private static int tabScroll;
  private static SoundPlayer[] soundPlayers;
  private static boolean timerRunning = false;
  private static long timerStart = 0L;
  private static short[] textIds;
  private static int textIndex;
  private static String titleText;
  private static String bodyText;
  private static String footerText;
  private static String promptText;
  private static int promptType;
  private static boolean confirmRequested;
  private static String playerName;
  private static String[] textLines;
  private static int[] lineBreaks = null;
  private static String[] archiveNames = {"/ES"};
  private static int resultCode;
  private static int resultValue;
  private static int rewardType;
  private static int rewardValue;
  private static int rewardTimer;
  private static int rewardX;
  private static int rewardY;
  /**
   * Four slots that start at -1.
   */
  public static int[] slotCards = {-1, -1, -1, -1};
  /**
   * Five x,y pairs, one more than there are entries in slotCards.
   */
  private static int[][] slotPositions = {{39, 102}, {88, 102}, {39, 56}, {89, 56}, {64, 80}};
  private static int[] deckPosition = {105, 67};
  public static int selectedCard;
  public static int targetCard;
  private static int[] highlightColors;
  private static int[] shadowColors;
  private static int[][] labelPositions;
  private static int[][] valuePositions;
  private static int effectFrame;
  private static int effectStep;
  public static boolean effectActive;
  private static int effectX;
  private static int effectY;
  private static int effectType;
  public static int turnCount;
  private static boolean cardSelected;
  private static Card pickedCard;
  public static int comboCount;
  private static int comboTimer;
  public static int lastPlayed;
  /**
   * Number of trailing filled cards that drawBottomPanel draws face-up while its mode is 1.
   */
  public static int cursorY;
  public static Pile leftPile;
  public static Pile rightPile;
  private static Pile tempPile;
  /**
   * -1 switches off the card row in drawBottomPanel.
   */
  public static int gaugeFrame;
  private static int gaugeMax;
  private static int gaugeValue;
  private static boolean gaugeFull;
  private static boolean gaugeFlash;
  private static boolean gaugeLocked;
  public static int bonusLevel;
  private static int bannerOffset;
  private static int bannerY;
  private static int bannerBottom;

  static {
    int[][] slotOffsets = {{48, 70}, {48, 90}, {74, 70}, {74, 90}};
    // Both card selections start at -1, the same value used by slotCards and lastPlayed.
    selectedCard = -1;
    targetCard = -1;
    highlightColors = new int[]{16685464, 15698056, 14447475, 13854825, 12999516, 12473174};
    shadowColors = new int[]{10327807, 7894241, 7894241, 7498969, 5525952, 5525952};
    labelPositions = new int[][]{{58, 21}, {26, 123}, {58, 37}, {26, 140}};
    valuePositions = new int[][]{{5, 21}, {90, 124}, {5, 37}, {90, 140}};
    int[][] barOffsets = {{0, 14}, {0, 110}};
    effectFrame = 0;
    effectStep = 0;
    effectActive = false;
    cardSelected = false;
    pickedCard = null;
    comboCount = 0;
    comboTimer = 0;
    lastPlayed = -1;
    cursorY = 0;
    gaugeFrame = -1;
    gaugeMax = 25;
    gaugeValue = 0;
    gaugeLocked = false;
    bonusLevel = 0;
    bannerOffset = 0;
    // Starts at -6, so the banner begins partly above the top edge.
    bannerY = -6;
    bannerBottom = 148;
  }

  // keeps the number below the modulus before appending the next digit
  private static void addCheatDigit(int digit) {
    // The compound assignment stores the remainder first and then appends the digit, so the code
    // never grows without bound. Example with numberModulus 1000: 1234 becomes 234 and then 2345
    // after digit 5. numberModulus must be nonzero, because a zero modulus makes the remainder
    // throw ArithmeticException.
    cheatCode = (cheatCode %= numberModulus) * 10 + digit;
  }

  /**
   * Maps the two requested labels to screen sides. With Config.enabled, leftKey goes to the left
   * side and rightKey to the right; otherwise the sides swap. A rightKey of -2 leaves its side
   * unchanged. A pending confirmation forces rightKey to -1 first, so in that case -2 cannot
   * preserve anything. Example: (4, -1) with Config.enabled false sets blinkTimer to -1 and
   * rightKeyIndex to 4, which paints the sprite on the right.
   */
  private static void assignSoftKeys(int leftKey, int rightKey) {
    if (confirmRequested) {
      rightKey = -1;
    }
    if (Config.enabled) {
      blinkTimer = leftKey;
      if (rightKey != -2) {
        rightKeyIndex = rightKey;
      }
    } else {
      if (rightKey != -2) {
        blinkTimer = rightKey;
      }
      rightKeyIndex = leftKey;
    }
  }

  private static void drawSoftKeys() {
    // A negative index hides that side entirely.
    if (blinkTimer > -1) {
      if (blinkTimer == 4) {
        // Index 4 paints frame 1 of cursorSprites[1] at the bottom-left instead of a text label.
        cursorSprites[1].paintAligned(screenGraphics, 1, 0, screenHeight(), 0, 0, 0);
      }
      else if (5 == GameCanvas.MENU_STYLE) {
        // MENU_STYLE 5 selects text style 3 in place of style 0; the text is anchored to the
        // bottom-left, one pixel below the screen height.
        drawText(bagList[1], 3, labels[blinkTimer], 2, screenHeight() + 1,
                 Graphics.LEFT | Graphics.BOTTOM);
      }
      else {
        drawText(bagList[1], 0, labels[blinkTimer], 2, screenHeight() + 1,
                 Graphics.LEFT | Graphics.BOTTOM);
      }
    }
    if (rightKeyIndex > -1) {
      if (rightKeyIndex == 4) {
        // The sprite is placed so that its right edge sits 2 pixels in from the screen's right
        // edge.
        cursorSprites[1].paintAligned(screenGraphics, 1,
                                      screenWidth() - cursorSprites[1].getFrameWidth(1) - 2,
                                      screenHeight(), 0,
                                      0, 0);
        return;
      }
      if (5 == GameCanvas.MENU_STYLE) {
        drawText(bagList[1], 3, labels[rightKeyIndex], screenWidth() - 2, screenHeight() + 1,
                 Graphics.RIGHT | Graphics.BOTTOM);
      }
      else {
        drawText(bagList[1], 0, labels[rightKeyIndex], screenWidth() - 2,
                 screenHeight() + 1,
                 Graphics.RIGHT | Graphics.BOTTOM);
      }
    }
  }

  /**
   * Fills the whole screen with one color, after clearArea has run over the same rectangle.
   */
  private static void clearScreen(int color) {
    setDrawColor(color);
    clearArea(0, 0, screenWidth(), screenHeight());
    fillArea(0, 0, screenWidth(), screenHeight());
  }

  /**
   * Draws a 48-pixel-wide, 3-pixel-tall bar at y 146: a light track with the filled part on top of
   * it, or a solid bar once done reaches total. Example: done 3 of total 4 fills 36 pixels. total
   * must be positive whenever done is below it, or the division throws.
   */
  private static void drawProgressBar(int done, int total) {
    // The clip is reset to a fixed 128 by 160 area first, so earlier clipping cannot cut the bar
    // off.
    screenGraphics.setClip(0, 0, 128, 160);
    // Subtraction binds tighter than the shift, so this centres the bar: on a 128-wide screen x is
    // 40.
    int x = screenWidth() - 48 >> 1;
    if (done < total) {
      setDrawColor(13750737);
      fillArea(x, 146, 48, 3);
      setDrawColor(16283688);
      fillArea(x, 146, done * 48 / total, 3);
    }
    else {
      setDrawColor(16283688);
      fillArea(x, 146, 48, 3);
      return;
    }
  }

  private static void drawBottomPanel() {
    // Nothing is drawn over the game-over screen, the score table or phase3 12.
    if (gameOver || scoreTableShown || phase3 == 12) {
      return;
    }
    int mode;
    Card items[];

    renderCommands(true);
    screenGraphics.setColor(0);
    // A black divider at y 136 with a black fill beneath it forms the panel background.
    screenGraphics.drawLine(0, 136, screenWidth(), 136);
    screenGraphics.fillRect(0, 137, screenWidth(), screenHeight() - 137);
    if (board.kind == 3) {
      Graphics g = screenGraphics;
      if (gaugeFrame != -1) {
        // Mode 1 lets the trailing cards show their faces; any other stateCode draws every card
        // with frame 40.
        if (GameState.stateCode == 4 ||
            GameState.stateCode == 6 ||
            GameState.stateCode == 7) {
          mode = 1;
        }
        else {
          mode = 0;
        }
        items = board.cards;
        int count = 0;
        count = board.cards.length;
        int free = 0;
        int i;
        // count the filled slots at the start of the card array
        for (i = 0; (i < count) && (board.cards[i] != null); i++) {
          free++;
        }
        count = free;
        for (i = 0; i < count; i++) {
          int frame;
          // In mode 1, the last cursorY filled cards show their icon and the rest use frame 40.
          // Example: 5 filled cards with cursorY 2 gives frame 40 for indices 0 to 2 and faces for
          // indices 3 and 4.
          if ( (i < count - cursorY) || (mode == 0)) {
            frame = 40;
          }
          else {
            sprites[2].setFrame(items[i].getImageIndex() - 1);
            frame = 13 + items[i].getIconType();
          }
          sprites[2].paint(g, frame, flags[i << 1], flags[(i << 1) +
                                                    1], 0);
        }
      }
    }
    board.draw(screenGraphics);
    // The overlay is skipped in phase3 6 and 7 and is drawn only while the board holds 2 to 4
    // cards.
    if (phase3 != 7 && phase3 != 6) {
      if(board.getCardCount() >= 2 && board.getCardCount() <= 4){
        board.drawOverlay(screenGraphics);
      }
    }
  }

  /**
   * Reveals the board's icons one at a time across repeated calls. Icons already placed are
   * redrawn each call, and the next icon appears only after startTime has counted down past its
   * slot. canAdvance becomes true once every icon is shown or a null entry is reached. Every entry
   * before stepIndex must be non-null.
   */
  private static void drawItemList2() {
    if (gameOver) {
      return;
    }
    Card[] vals = board.getCards();
    // Centres the row on 14-pixel steps: 6 icons start at 71 - 3 * 14 = 29.
    int x = 71 - ((vals.length >> 1) * 14);
    int i = 0;
    for (i = 0; i < stepIndex; ++i) {
      drawIcon(screenGraphics, vals[i].iconId, vals[i].level, 0,x, 100);
      x = x + 14;
    }
    if (stepIndex < vals.length && vals[stepIndex] != null) {
      // Each call lowers startTime by 20 and draws nothing new until it is no longer greater than
      // the slot's x, which delays each reveal.
      if (startTime > x) {
        startTime = startTime - 20;
        return;
      }
      drawIcon(screenGraphics, vals[stepIndex].iconId, vals[stepIndex].level, 0,x, 100);
      // Restarting at the screen width gives the next icon the same delay before it appears.
      startTime = screenWidth();
      stepIndex = stepIndex + 1;
      return;
    }
    canAdvance = true;
  }

  /**
   * Draws a card icon from sprites[2], using value - 1 as the sprite frame and iconId + 13 as the
   * image. Example: iconId 2 with value 3 sets frame 2 and paints image 15. An iconId of -1 draws
   * the empty image 41 only in mode 2. A real icon is drawn only in modes 0 and 1.
   */
  public static final void drawIcon(Graphics graphics, int iconId, int value, int mode, int x, int y) {
     if(iconId == -1){
       if(mode == 2){
         sprites[2].setFrame(0);
         sprites[2].paint(graphics, 41, x, y, 0);
       }
       return;
     }
     if(mode == 0 || mode == 1){
        int imageId = iconId + 13;
        sprites[2].setFrame(value - 1);
        sprites[2].paint(graphics, imageId, x, y, 0);
     }
  }

  /**
   * Draws up to four entries 14 pixels apart from startX, skipping nulls; row must hold at least
   * four elements or the loop runs past its end.
   */
  private static void drawEntryRow(Card[] row, int spare, int startX, int y) {
    for (int col = 0; col < 4; col++) {
      if (row[col] == null) {
        continue;
      }
      int frameOffset = 0;
      int drawY = y;
      int imageId = 13 + row[col].getIconType();
      sprites[2].setFrame(row[col].getImageIndex() - 1);
      sprites[2].paint(screenGraphics, imageId, startX + col * 14, drawY, 0);
    }
  }

  /**
   * Draws the player's cards along the bottom. The count is the smaller of board.limits[0] and the
   * array length, never below zero, while the spacing is based on the player's size capped at 10.
   */
  private static void drawStackedItems() {
    int frameOffset;
    int count;
    int step;
    int xStart;
    int i;
    Card items[] = player.cards;
    count = Math.min(board.limits[0], items.length);
    count = Math.max(count, 0);
    int i2 = 0;
    i2 = Math.min(player.size(), 10);
    step = 30;
    xStart = i2 - 1;
    xStart = xStart * step + 28;
    // squeeze the spacing so the row fits in the panel
    if (xStart > 118) {
      step = step - (xStart - 118 + 28) / i2;
      xStart = (i2 - 1) * step + 28;
    }
    xStart = (screenWidth() - xStart) >> 1;
    i2 = 0;
    i = 0;
    for (i2 = 0 ; i2 < count ; i2++) {
      if (items[i2] != null) {
        // Each call raises the card by 10 pixels, and Math.max stops it at 139, which gives a
        // slide-up effect.
        cursorPos[i2] = Math.max(cursorPos[i2] - 10, 139);
        frameOffset = 0;
        i = frameOffset + items[i2].iconId;
        sprites[2].setFrame(items[i2].level - 1);
        drawSlotAt(xStart, cursorPos[i2]);
        sprites[2].paintAligned(screenGraphics, i, xStart, 
                        cursorPos[i2], 0, 0, 0);
        // The x position moves only for non-null cards, so gaps in the array leave no gaps on
        // screen.
        xStart = xStart + step;
        items[i2].flag = 0;
      }
    }
  }

  /**
   * Always passes true as the last argument of drawPanelBody.
   */
  private static void drawPanel(int x, int y, int width, int height) {
    drawPanelBody(x, y, width, height, true);
  }

  private static String currentTitle;
  private static int eventTicks;
  public static byte activeMode;


  /**
   * Records the event and acts on three codes. 10 asks for a redraw and clears both soft keys. 7
   * draws frames 0 and 1 of the frame widget at the top and bottom centre, then sets slot 0. 9
   * first frees the widget's resource and switches it to mode 1, then draws the same frames and
   * sets slot 1. Any other code is only recorded.
   */
  private static void handleEvent(int event) {
    eventTicks = 0;

    currentEvent = event;
    if (event == 10) {
      needsRedraw = true;
      assignSoftKeys(-1, -1);
      return;
    } else if (currentEvent == 7) {
      // Top and bottom frame pieces, centred horizontally
      frameWidgets[0].draw(bufferGraphics, 0, getScreenWidth() >> 1, 0, 0);
      frameWidgets[0].draw(bufferGraphics, 1, getScreenWidth() >> 1, getScreenHeight(), 0);

      Sprite.setSlot(frameWidgets[0], 0);
      requestRedraw();
    } else if (currentEvent == 9) {
      freeResource(frameWidgets[0], 0);
      frameWidgets[0].setMode(1);
      frameWidgets[0].draw(bufferGraphics, 0, getScreenWidth() >> 1, 0, 0);
      frameWidgets[0].draw(bufferGraphics, 1, getScreenWidth() >> 1, getScreenHeight(), 0);

      Sprite.setSlot(frameWidgets[0], 1);
      requestRedraw();
    }
  }


  private static byte state2;


  /**
   * Starts the next blink cycle from zero with blinkOn off.
   */
  private static void resetBlink() {
    elapsed = 0;
    blinkOn = false;
  }

  // Toggles the blink state each time the accumulated frame time exceeds the limit
  private static boolean blink(int limit) {
    // The comparison is strict: with limit 300 and frameDelta 50, the state flips on the seventh
    // call, when elapsed reaches 350.
    elapsed += frameDelta;
    if (elapsed > limit) {
      elapsed = 0;
      blinkOn = !blinkOn;
    }
    return blinkOn;
  }


  protected final void process() {
    super.process();
  }

  /**
   * Returns true for any key other than -1 or 0 and leaves it pending; when no key is found, the
   * key state is cleared.
   */
  private static boolean hasInput() {
    int key;
    if (((key = pollKey()) != -1) && (key != 0)) {
      return true;
    }
    clearKeys();
    return false;
  }

  /**
   * Last value returned by readKey in updateState.
   */
  private static int lastKey;

  /**
   * Advances the banner sequence and returns false once it has finished. Key 19 skips straight to
   * step 4. Step 0 waits for the controller, through canAdvance. Step 1 lasts one update, because
   * setState2(1) already sets canAdvance. Step 2 grows barWidth by 4 until it exceeds rowHeight,
   * then holds for more than 200 time units. Step 3 shrinks the bars back to 0. Example: with
   * rowHeight 10, barWidth goes 0, 4, 8, 12 and then the hold starts.
   */
  private static boolean updateState() {
    if ((lastKey = readKey()) == 19) {
      setState2((byte) 4);
      assignSoftKeys(4, -1);
      return false;
    }

    switch (state2) {
      case 0:
        if (canAdvance) {
          setState2((byte) 1);
        }
        break;
      case 1:
        if (canAdvance) {
          setState2((byte) 2);
        }
        break;
      case 2:
        if (barWidth > rowHeight) {
          counterA += frameDelta;
          if (counterA > 200) {
            setState2((byte) 3);
          }
        } else {
          barWidth += 4;
        }

        break;
      case 3:
        if (barWidth > 0) {
          barWidth -= 4;
        } else {
          setState2((byte) 4);
        }
        break;
      case 4:
        return false;
    }
    // A redraw is requested only while the sequence is still running.
    requestRedraw();
    return true;
  }

  /**
   * Draws the current banner step and then the soft keys, set so that the right-hand call only
   * shows label 2. Step 0 also steps the controller and copies its completion into canAdvance for
   * updateState. Step 4 draws only the soft keys.
   */
  private static void renderState(boolean clearCanvas) {
    if (gameOver) {
      return;
    }
    switch (state2) {
      case 0:
        drawFrame();
        controller.draw();
        controller.step();
        canAdvance = controller.isDone();
        break;
      case 1:
        drawFrame();
        break;
      case 2:
        drawBars();
        break;
      case 3:
        drawBars();
        break;
    }
    assignSoftKeys(-1, 2);
    drawSoftKeys();
  }


  /**
   * A quarter of the banner sprite's height, written by drawBars and compared against barWidth in
   * updateState.
   */
  private static int rowHeight;

  // Reveals the banner sprite in horizontal strips whose height grows with barWidth
  private static void drawBars() {
    int drawX = getScreenWidth() >> 1;
    int drawY = getScreenHeight() >> 1;
    int i;
    int[] bounds = new int[4];
    int flag;
    // A nonzero board.frameOverride wins. Otherwise a status of 0 or more selects frame 4 +
    // getStatusFrame(), plus 1 for statuses 4 and 5 when highlighted. If there is no override and
    // the status is negative, frame 0 is used.
    if ((flag = 0 + board.frameOverride) == 0 && board.status >= 0) {
      flag = 4 + board.getStatusFrame();

      if (board.status == 4 || board.status == 5) {
        flag += board.isHighlighted() ? 1 : 0;
      }

    }
    sprites[10].getBounds(bounds, flag, drawX, drawY, 0);
    // Example: a bounds height of 40 gives rowHeight 10, so rowHeight must be computed here before
    // the strip loop below can use it.
    rowHeight = (bounds[3] - bounds[1]) >> 2;
    drawFrame();
    // Until the bars reach the sprite's lower bound, the sprite is painted rowHeight times, each
    // time clipped to a band starting at bounds[1] + i * rowHeight and barWidth pixels tall. The
    // strips grow together as barWidth rises.
    if (barWidth < bounds[3]) {
      for (i = 0; i < rowHeight; i++) {
        graphics.setClip(bounds[0], bounds[1] + (i * rowHeight), bounds[2], barWidth);
        sprites[10].draw(graphics, flag, drawX, drawY, 0);
      }
      // The clip is restored to the whole screen so that later drawing is not limited to the last
      // strip.
      graphics.setClip(0, 0, drawX << 1, drawY << 1);

    } else {
      sprites[10].draw(graphics, flag, drawX, drawY, 0);
    }
  }

  private static void drawFrame() {
    int drawX = getScreenWidth() >> 1;
    int drawY = getScreenHeight() >> 1;
    graphics.setColor(0);
    graphics.fillRect(0, drawY - 18, drawX << 1, 36);
    graphics.drawLine(0, drawY - 20, drawX << 1, drawY - 20);
    graphics.drawLine(0, drawY + 19, drawX << 1, drawY + 19);
  }

  /**
   * Runs the setup for the new step before storing it in state2. Step 0 restarts and centres the
   * controller and blocks advancing. Step 1 empties the bars and allows advancing at once. Step 2
   * restarts the hold timer. Steps 3 and 4 need no setup.
   */
  private static void setState2(byte value) {
    switch (value) {
      case 0: {
        controller.reset(0, 1);
        controller.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
        canAdvance = false;
        break;
      }

      case 1: {
        barWidth = 0;
        canAdvance = true;
        break;
      }

      case 2: {
        counterA = 0;
        break;
      }


    }
    state2 = value;
  }

  private static int[][] menuAnchors = new int[][]{{0, 0}, {90, 45},
          {60, 25},
          {27, 45}};







  /**
   * Places scrollY below the bottom edge by one line of the bagList[1] font plus 38 pixels, clears
   * fallCounter and sets landed.
   */
  private static void resetScroll2() {
    scrollY = getScreenHeight() + bagList[1].getHeight() + 38;
    fallCounter = 0;
    landed = true;
  }
}

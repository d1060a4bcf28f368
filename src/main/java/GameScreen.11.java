import javax.microedition.lcdui.Image;

/**
 * Per-frame state machine of the game screen. doLogic runs once per frame and switches on
 * GameCanvas.currentState. Each state either finishes in one frame and calls enterState, or
 * spreads its loading over frames through loadStep.
 */
public final class GameScreen extends GameCanvas 
{
    private static int cheatCode;
    /**
     * Place value of the next cheat digit; 0 keeps cheat input off.
     */
    private static int cheatDigitPlace;
    private static int cheatState;
    public static int[][] hits;
    /**
     * Filled in state 1 from entry 0 of "/1": cards has 6 rows of 4 bytes, cardBuffs 7 rows of 4,
     * mobs 6 bytes and hits 6 rows of 7 ints.
     */
    public static byte[][] cards;
    public static byte[][] cardBuffs;
    public static byte[] mobs;
    private static int[][] direction2 = {
    	{0, 5, 0, 1, 1},
    	{1, 1, 1, 0, 0},
    	{2, 2, 5, 4, 3},
    	{3, 3, 3, 2, 4},
    	{4, 4, 4, 3, 2},
    	{5, 2, 0, 5, 5}
    };
    private static int[][] layoutOffsets = {{0, 33}, {0, 160}};
    private static int[][] panelLayout = {{152, 10}, {161, 4}, {164, 8}, {146, 12}, {155, 6}, {149, 2}, {158, 0}, {7, 14}};
    public static int[] results;
    private short[] indexTable;
    private String pendingText;
    private boolean textReady = false;
    private static GloftB4E1 midlet;
    private static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    private static Sprite[] buttonsC;
    private static Sprite[] boardSprites;
    private static Sprite[] dialogSprites;
    private String[] labels;
    private boolean soundEnabled;
    public boolean soundSetting;
    private int musicIndex;
    private Image shadeImage;
    private Image boxImage;
    private Image highlightBoxImage;
    private boolean menuOpen;
    public int[] cardState;
    private int loadStep;
    private int m_state;
    public byte mode;
    public Unit activeUnit;
    public boolean dirty;
    private boolean needsRedraw;
    private int timer;
    private int hintCounter;
    public boolean gameOver;
    private boolean animating;
    static boolean cheatMode;
    private static boolean unlockChanged;
    private static int unlockedLevel;
    private int introTime;
    public boolean selected;
    public static GameScreen instance;
    private byte[] menuData;
    private boolean loadSaved;
    private SoundPlayer introPlayer;
    private SoundPlayer labelI;
    SoundPlayer cardPicker;
    private SoundPlayer labelE;
    private SoundPlayer itemCursor;
    private SoundPlayer buttonCursor;
    private SoundPlayer cellSprite;
    private boolean secretEnabled = false;
    private int cursorIndex;
    private String[] profileNames;
    int[][] profileData;
    int currentProfile;
    private static boolean selectionChanged;
    /**
     * -1 while idle; 0 to 9 while the sound menu's confirm delay runs.
     */
    private static int confirmDelay = -1;
    private static int turnCounter = 0;
    private int[] actorData;
    private int actorCount;
    private Image endingImage;
    private boolean playCutscene = false;
    private int cutsceneId = 0;
    private short cutsceneFrame;
    private short[] sceneIds;
    private byte[] sceneTrackStart;
    private byte[] sceneTrackCount;
    private short[] trackActor;
    private byte[] trackKeyStart;
    private byte[] trackKeyCount;
    private short[] trackVelocityX;
    private short[] trackVelocityY;
    private short[] keyFrame;
    private short[] keyCommandCount;
    private byte[] keyCommandStart;
    private short[] commandType;
    private short[] commandArgX;
    private short[] commandArgY;
    private short[] commandArgStyle;
    private byte fadeDirection;
    private byte fadeStep;
    private int subtitleIndex;
    private byte subtitleStyle;
    private Sprite fadeSprite;
    /**
     * Frames a subtitle holds the scene, counted down to -1, so 84 gives 85 frames.
     */
    private int subtitleTimer = 84;
    private static String loadingText;
    private static String titleText;
    private static String loadingLabel;
    private static String pressKeyLabel;
    private static int languageIndex;
    private static boolean showingIntro;
    private static String languagePath;
    private static String[] languageNames;
    private static int[] keyCodeMap = null;
    /**
     * One entry per language; state 17 stores two strings in languageNames for each.
     */
    private String[] languagePaths = {"/ES"};
    public static int[] slotIndices = {-1, -1, -1, -1};
    public static int cursorX;
    public static int cursorY;
    static boolean busy;
    static int busyCounter;
    public static int firstIndex;
    public static int secondIndex;
    public static Unit firstUnit;
    public static Unit secondUnit;
    public static int resultCode;
    public int counter = 0;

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
                if ((GameCanvas.currentState != 14 || !this.gameOver) && this.m_state != 3
                        && (((sound_id = SoundPlayer.getCurrentSound(0)) == 0
                                && (GameCanvas.currentState >= 7 && GameCanvas.currentState <= 9 || GameCanvas.currentState == 20))
                        || (sound_id != 0
                                && (GameCanvas.currentState == 14 || GameCanvas.currentState == 9 || GameCanvas.currentState == 20))))
                {
                    // With sound off the track still starts, at volume 0.
                    SoundPlayer.playSound(0, sound_id, 0, this.soundEnabled ? 100 : 0, 0);
                }
            }
        }
        
        switch (GameCanvas.currentState)
        {
            case 0:
            	GameScreen.languageIndex = -1;
            	GameScreen.showingIntro = true;
            	GameScreen.languagePath = "/ES";

            	SoundPlayer.init(16);

            	setTextArchive("/0");
            	setEncoding("ISO-8859-1");
            	loadTextPack(GameScreen.languagePath, 0);
            	
            	for (int i = 0; i < 9; i++) {
            		this.labels[i] = getString(i + 0);
            	}
            	
            	openArchive("/4");
            	
            	GameScreen.menuSprites[0] = new Sprite();
            	GameScreen.menuSprites[0].load(readEntry(0), 0);
            	
            	closeArchive();
            	
            	// The cache is built from data loaded before closeArchive, and releaseData drops
            	// that data afterwards, so the order load, close, build, release must hold.
            	GameScreen.menuSprites[0].buildCache(0, 0, -1, -1);
            	GameScreen.menuSprites[0].releaseData();
            	this.introPlayer = new SoundPlayer(GameScreen.menuSprites[0], getScreenWidth() >> 1, getScreenHeight() >> 1);
            	this.introPlayer.play(0, 1);
            	
            	this.loadStep = 0;
            	
            	this.enterState(1);
            	configureInput(true, -8, 17);
            	break;

            case 1:
                this.introTime = 0;
                this.loadStep = 0;
                this.dirty = true;
                this.setLabels(-1, -1);

                openArchive("/1");
                
                byte[] status = readEntry(0);
                
                // Header: three offsets into the table file
                int offsetA = readInt(status, 0),
                    offsetB = readInt(status, 4),
                    offsetC = readInt(status, 8);
                
                GameScreen.cards = new byte[6][4];
                for (int i = 0; i < GameScreen.cards.length; i++) {
                	// Rows follow the 12-byte header at 4 bytes each: row 0 at byte 12, row 5 at
                	// 32, the last byte at 35.
                	System.arraycopy(status, 12 + i * (GameScreen.cards[i].length), GameScreen.cards[i], 0, GameScreen.cards[i].length);
                }

                GameScreen.mobs = new byte[6];
                System.arraycopy(status, offsetA, GameScreen.mobs, 0, GameScreen.mobs.length);
                
                GameScreen.cardBuffs = new byte[7][4];
                for (int i = 0; i < GameScreen.cardBuffs.length; i++) {
                	// Row i of cardBuffs starts at offsetB + 4 * i, seven rows in all; mobs above
                	// is six bytes at offsetA.
                	System.arraycopy(status, offsetB + i * (GameScreen.cardBuffs[i].length), GameScreen.cardBuffs[i], 0, GameScreen.cardBuffs[i].length);
                }

                GameScreen.hits = new int[6][];
                for (int i = 0; i < GameScreen.hits.length; i++) {
                	GameScreen.hits[i] = new int[7];

                	for (int j = 0; j < GameScreen.hits[i].length; j++) {
                		// Each row of hits is seven 4-byte ints, 28 bytes. The expression parses
                		// as (i * 7) << 2, so hits[1][2] is read at offsetC + 28 + 8 = offsetC +
                		// 36.
                		GameScreen.hits[i][j] = readInt(status, offsetC + (i * GameScreen.hits[i].length << 2) + (j << 2));
                	}
                }
                
                // Everything is copied into the tables before the archive closes, and the status
                // buffer is not kept.
                closeArchive();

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
                    menuSprites[ 0 ].paintFrame( GameCanvas.graphics, 27, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0 );
                }

                // Load one resource per frame
                switch( this.loadStep++ )
                {
                    case 0:
                    	openArchive( "/4" );
                        menuSprites[ 1 ] = new Sprite();

                        menuSprites[ 1 ].load( readEntry( 1 ), 0 );
                    	
                        closeArchive();
                    	
                        this.shadeImage = createShadeImage( getScreenWidth(), 180 );
                        this.boxImage = createBoxImage( 52, 74, 0x000000, 167 );
                        this.highlightBoxImage = createBoxImage( 52, 74, 0xFFFFB0, 167 );
                    	break;

                    case 1:
                        menuSprites[ 1 ].buildCache( 0, 0, -1, -1 );
                        menuSprites[ 1 ].releaseData();
                        break;

                    case 2:
                    	openArchive( "/2" );
                        dialogSprites[ 1 ] = new Sprite();

                        dialogSprites[ 1 ].load( readEntry( 1 ), 0 );
                        
                        closeArchive();
                    	break;
                    	
                    case 3:
                        dialogSprites[ 1 ].buildCache( 0, 1, -1, -1 );
                        dialogSprites[ 1 ].buildCache( 1, 1, -1, -1 );
                        dialogSprites[ 1 ].buildCache( 2, 1, -1, -1 );
                        dialogSprites[ 1 ].buildCache( 3, 1, -1, -1 );
                        dialogSprites[ 1 ].releaseData();
                        break;

                    case 4:
                    {
                        // Relies on dialogSprites[1] from step 2; its char map is set after its
                        // caches are built in step 3.
                        openArchive( "/2" );
                        byte bytes[] = null;
                        
                		bytes = (byte[]) readEntryObject( 4 );
                		dialogSprites[ 1 ].setCharMap(bytes);
                        
                        closeArchive();
                        break;
                    }
                        
                    case 6:
                        SoundPlayer.loadSound( "/3", 15 );
                        SoundPlayer.loadSound( "/3", 14 );
                        SoundPlayer.loadSound( "/3", 13 );
                        break;
                        
                    case 7:
                    	this.profileNames = new String[3];
                    	for (int i = 0; i < 3; i++) {
                    		this.profileNames[i] = "";
                    	}
                    	
                    	this.profileData = new int[3][20];
                    	this.currentProfile = -1;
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
                GameScreen.showingIntro = false;
                this.introPlayer = null;
                this.dirty = true;
                this.needsRedraw = true;
                
                this.setLabels( 0, -1 );
                this.enterState( 5 );
                break;
            	
            case 5:
                if (GameCanvas.anyKeyPressed)
                {
                    resetKeys();
                    this.menuOpen = false;
                    this.dirty = true;
                    this.needsRedraw = true;
                    this.soundEnabled = false;
                }
                
                if (this.dirty)
                {
                    this.clearScreen( 0xFFFFFF );
                    updateMenu();

                    if (!GameScreen.selectionChanged)
                    {
                        this.dirty = false;
                        this.needsRedraw = true;
                    }
                }
                
                // Drawn every frame with the current choice. Strings 89 and 90 are the same pair
                // used for on and off in the settings summary.
                showDialog( getString( 0 ), getString( 89 ), getString( 90 ), this.soundEnabled );

                // Short pause after a choice before leaving the sound menu
                if (confirmDelay > -1 && confirmDelay < 9) {
                    // confirmDelay -1 means idle. Once set to 0 it counts to 9 over nine frames,
                    // returning early each time. This also skips SoundPlayer.ensureThread and the
                    // cheat keys for those frames.
                    confirmDelay++;
                    return;
                }
                
                // A negative state on key 1, 8, 2 or 14 toggles the choice. On 18, 5 or 11 it
                // starts the delay. The choice is taken on the first frame after the delay in
                // which none of these is negative; if one still is, the delay restarts at 0.
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (confirmDelay >= 9) {
                            confirmDelay = -1;
                            GameScreen.selectionChanged = false;
                            this.dirty = true;
                            GameScreen.cheatMode = false;
                            GameScreen.cheatCode = 0;
                            GameScreen.cheatDigitPlace = 1;
                            // Sets cheatDigitPlace to 10000 (1 times 10, four times), the place of
                            // the leading digit of the five-digit codes at the end of doLogic. The
                            // cheat block only runs while it is nonzero.
                            for (int i = 1; i < 5; i++) GameScreen.cheatDigitPlace *= 10;
                            
                            this.soundSetting = this.soundEnabled;
                            
                            // Drops the splash sprite; state 8 checks it for null before painting.
                            GameScreen.menuSprites[ 0 ] = null;
                            this.enterState(6);
                        }
                        break;
                    }
                    confirmDelay = 0;
                    break;
                }
                
                this.soundEnabled = !this.soundEnabled;
                GameScreen.selectionChanged = true;
                this.needsRedraw = true;
            	break;
            	
            case 6:
            	this.resetTimer();

            	this.dirty = true;
                this.setLabels( 0, -1 );
                this.enterState( 7 );

                SoundPlayer.playSound( 0, 0, 0, this.soundEnabled ? 100 : 0, 0 );
                break;
                
            case 7:
                if( this.dirty )
                {
                    this.drawTitleSprites();
                    
                    this.dirty = false;
                }
                
                int fad = 0;
                int fadeB = 0;
                
                this.drawTitleSprites();
                
                GameScreen.dialogSprites[ 1 ].setPalette( 0 );
                GameScreen.dialogSprites[ 1 ].drawString( GameCanvas.graphics, getString( 141 ), getScreenWidth() >> 1, 306, 33 );
                
                if( pulse( 500 ) ) {
                    GameScreen.dialogSprites[ 2 ].setPalette( 4 );
                } else {
                    GameScreen.dialogSprites[ 2 ].setPalette( 5 );
                }
                
                GameScreen.dialogSprites[ 2 ].drawString( GameCanvas.graphics, getString( 142 ), getScreenWidth() >> 1, 276, 33 );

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
                
                Dialog.init( GameCanvas.display, GameCanvas.midletInstance, getScreenWidth(), getScreenHeight() );
                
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
                        menuSprites[ 0 ].paintFrame( GameCanvas.graphics, 27, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0 );
                    }
                }
                
                drawProgressBar( this.loadStep, 10 );

                // Show a random hint while loading
                if( !loading )
                {
                    if( loadingText == null )
                    {
                        loadTextPack( languagePath, 4 );

                        int newStr = random( 0, 6 );
                        
                        // Hints are grouped seven per value of cardState[3], starting at string 2:
                        // cardState[3] 1 with a roll of 3 picks string 12. The text is picked on
                        // the first frame and drawn from the next.
                        loadingText = getString( 2 + this.cardState[3] * 7 + newStr );
                    }
                    else
                    {
                        drawStyledText( GameScreen.dialogSprites[ 1 ], 3, loadingText, getScreenWidth() >> 1, getScreenHeight() >> 1, 200, getScreenHeight(), 0, 3 );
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
                    
                    loadTextPack( languagePath, 1 );
                    break;

                case 1:
                    dialogSprites[ 2 ] = null;
                    dialogSprites[ 0 ] = null;
                    
                    openArchive( "/2" );
                    dialogSprites[ 2 ] = new Sprite();
                    dialogSprites[ 2 ].load( readEntry( 2 ), 0 );

                    dialogSprites[ 0 ] = new Sprite();
                    dialogSprites[ 0 ].load( readEntry( 0 ), 0 );

                    closeArchive();
                    break;

                case 2:
                    dialogSprites[ 2 ].buildCache( 5, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 4, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 0, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 1, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 2, 1, -1, -1 );
                    dialogSprites[ 2 ].buildCache( 3, 1, -1, -1 );
                    dialogSprites[ 2 ].releaseData();

                    dialogSprites[ 0 ].buildCache( 0, 0, -1, -1 );
                    dialogSprites[ 0 ].releaseData();
                    break;

                case 3:
                {
                    openArchive( "/2" );
                    byte bytes[] = null;
                
                    bytes = (byte[]) readEntryObject( 5 );
                    dialogSprites[ 2 ].setCharMap(bytes);
                    
                    dialogSprites[ 2 ].setLineSpacing( dialogSprites[ 2 ].getLineSpacing() / 6 );
                
                    bytes = (byte[]) readEntryObject( 3 );
                    dialogSprites[ 0 ].setCharMap(bytes);
                
                    dialogSprites[ 0 ].setLineSpacing( dialogSprites[ 0 ].getLineSpacing() / 6 );
                
                    closeArchive();
                    break;
                }
                    
                case 4:
                    openArchive( "/5" );

                    boardSprites[ 0 ] = new Sprite();
                    boardSprites[ 0 ].load( readEntry( 0 ), 0 );
                    
                    boardSprites[ 1 ] = new Sprite();
                    boardSprites[ 1 ].load( readEntry( 1 ), 0 );
                    
                    boardSprites[ 3 ] = new Sprite();
                    boardSprites[ 3 ].load( readEntry( 3 ), 0 );
                    
                    boardSprites[ 4 ] = new Sprite();
                    boardSprites[ 4 ].load( readEntry( 4 ), 0 );
                    
                    boardSprites[ 5 ] = new Sprite();
                    boardSprites[ 5 ].load( readEntry( 5 ), 0 );
                    
                    boardSprites[ 6 ] = new Sprite();
                    boardSprites[ 6 ].load( readEntry( 6 ), 0 );
                    
                    boardSprites[ 7 ] = new Sprite();
                    boardSprites[ 7 ].load( readEntry( 7 ), 0 );
                    
                    boardSprites[ 8 ] = new Sprite();
                    boardSprites[ 8 ].load( readEntry( 8 ), 0 );
                    
                    boardSprites[ 9 ] = new Sprite();
                    boardSprites[ 9 ].load( readEntry( 9 ), 0 );
                    
                    boardSprites[ 10 ] = new Sprite();
                    boardSprites[ 10 ].load( readEntry( 11 ), 0 );
                    
                    boardSprites[ 12 ] = new Sprite();
                    boardSprites[ 12 ].load( readEntry( 12 ), 0 );
                    
                    boardSprites[ 2 ] = new Sprite();
                    boardSprites[ 2 ].load( readEntry( 2 ), 0 );
                    
                    boardSprites[ 13 ] = new Sprite();
                    boardSprites[ 13 ].load( readEntry( 13 ), 0 );
                    
                    boardSprites[ 14 ] = new Sprite();
                    boardSprites[ 14 ].load( readEntry( 14 ), 0 );
                    
                    closeArchive();
                    
                    this.cursorIndex = 0;
                    break;
                    
                // The caches are built here, after the sprites were loaded in step 4. Sprites
                // without a releaseData call keep their data; boardSprites[10] is cached later in
                // state 10.
                case 7:
                    boardSprites[ 0 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 0 ].buildCache( 1, 0, -1, -1 );
                    boardSprites[ 0 ].releaseData();
                    
                    boardSprites[ 1 ].buildCache( 0, 0, -1, -1 );
                    
                    boardSprites[ 3 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 3 ].releaseData();
                    
                    boardSprites[ 3 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 3 ].releaseData();
                    
                    boardSprites[ 5 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 5 ].releaseData();
                    
                    boardSprites[ 2 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 2 ].releaseData();
                    
                    boardSprites[ 12 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 12 ].releaseData();
                    
                    boardSprites[ 13 ].buildCache( 0, 0, -1, -1 );
                    boardSprites[ 13 ].releaseData();

                    this.labelI = new SoundPlayer( boardSprites[ 10 ], 0, 0 );
                    this.labelI.play(0, -1);
                    // Sits an eighth of the height below centre: on a 320-pixel screen, y 160 + 40
                    // = 200.
                    this.labelI.setPosition(getScreenWidth() >> 1, (getScreenHeight() >> 1) + (getScreenHeight() >> 3));
                    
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
                	if (this.hintCounter > 0 && !SoundPlayer.isReady(0))
                	{
                        SoundPlayer.playSound( 0, 0, 0, this.soundEnabled ? 100 : 0, 0 );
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
                
            	loadTextPack( languagePath, 4 );
            	
                loadingLabel = getString(0);
                pressKeyLabel = getString(1);
                
                boardSprites[ 10 ].buildCache( 0, 0, -1, -1 );
                
                applyPalette( boardSprites[ 0 ], 1 );
                applyPalette( boardSprites[ 1 ], 0 );
                
                releaseMenuSprites();
                
                this.loadStep = 0;
                
                // Restore the saved game settings for this mode
                if( this.loadSaved && hasCard(this.cardState[2]) )
                {
	                // saveState runs only the first time; later visits reuse the cached bytes.
	                if( this.menuData == null ) {
	                	this.menuData = saveState();
	                }

	                int fc2 = 0;
	                
	                // Each mode has its own block in the saved bytes: mode 0 at 6, mode 1 at 55,
	                // mode 2 at 164 plus 48 per profile, so profile 2 reads from 260. Bytes +0 to
	                // +2 are single settings, and the options sit 4 bytes apart from +8. Mode 2
	                // needs currentProfile 0 to 2.
	                switch (this.cardState[2]) {
	                case 0:
	                	fc2 = 6;
	                	break;
	                case 1:
	                	fc2 = 55;
	                	break;
	                case 2:
	                	fc2 = 164 + (this.currentProfile * 48);
	                	break;
	                default:
	                	break;
	                }
	                
	                // Each setting is one signed byte, so a stored value above 127 reads back
	                // negative.
	                this.cardState[3] = this.menuData[fc2 + 0];
	                this.cardState[0] = this.menuData[fc2 + 2];
	                // Mode 2 keeps its current cardState[1] and Game options.
	                if (this.cardState[2] != 2) {
	                	this.cardState[1] = this.menuData[fc2 + 1];
	                	
		                switch (this.cardState[3]) {
		                case 0:
		                	Game.optionEnabled = this.menuData[fc2 + 8] == 1;
		                	Game.optionLevel = this.menuData[fc2 + 12];
		                	Game.optionRange = this.menuData[fc2 + 16];
		                	Game.optionCount = this.menuData[fc2 + 20];
		                	break;
		                case 1:
		                	Game.timerEnabled = this.menuData[fc2 + 8] == 1;
		                	Game.timerSeconds = this.menuData[fc2 + 12];
		                	Game.timerRounds = this.menuData[fc2 + 16];
		                	break;
		                case 2:
		                	Game.targetScore = this.menuData[fc2 + 8];
		                	break;
		                case 3:
		                	Game.bestOfThree = this.menuData[fc2 + 8] == 1;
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
	                    loadTextPack( languagePath, 1 );

	                    loadingText = "\\0\n\n";
	                    
	                    loadingText += getString(111) + "\n";
	                    
	                    if( this.cardState[3] == 0 ) {
		                    loadingText += getString(112) + ": " + (Game.optionEnabled ? getString(89) : getString(90)) + "\n";
		                    loadingText += getString(113) + ": " + Game.optionLevel + "\n";
		                    loadingText += getString(114) + ": " + Game.optionCount + "\n";
	                    }
	                    else if( this.cardState[3] == 1 ) {
		                    loadingText += getString(115) + ": " + Game.timerSeconds + "\n";
		                    loadingText += getString(119) + ": " + Game.timerRounds + "\n";
		                    loadingText += getString(118) + ": " + (Game.timerEnabled ? getString(89) : getString(90)) + "\n";
	                    }
	                    else if( this.cardState[3] == 2 ) {
		                    loadingText += getString(120) + ": " + Game.targetScore + "\n";
	                    }
	                    else if( this.cardState[3] == 3 ) {
		                    // Stored as a flag and shown as 3 or 1.
		                    loadingText += getString(121) + ": " + (Game.bestOfThree ? 3 : 1) + "\n";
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
                    loadTextPack( languagePath, 1 );
                    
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
                        drawStyledText( dialogSprites[ 1 ], 0, loadingText, getScreenWidth() >> 1, (getScreenHeight() >> 1) - (getScreenHeight() >> 2), 200, getScreenHeight(), 0, 3 );
                    }
                    if( titleText != null ) {
                        drawText( dialogSprites[ 0 ], 1, titleText, getScreenWidth() >> 1, 8, 17 );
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
                        GameScreen.dialogSprites[ 1 ].drawString( GameCanvas.graphics, loadingLabel, getScreenWidth() >> 1, 258, 17 );
                    }
                    
                    // runPhase gets phases 0 to 17, one per frame, matching the bar length of 18.
                    runPhase( this.loadStep++ );

                    // Clear the loading label once the last phase is done
                    if( this.loadStep == 18 && loadingLabel != null )
                    {
                        int h4 = GameScreen.dialogSprites[ 1 ].getFontHeight();
                        int h5 = GameScreen.dialogSprites[ 1 ].getLineSpacing();
                        setFillColor( 0 );
                        // Clears one text line at y 258, where the loading label was drawn, so the
                        // press-key text can take its place.
                        fillArea( 0, 258, getScreenWidth(), h4 + h5 );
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
                
                dialogSprites[ 2 ].drawString( GameCanvas.graphics, pressKeyLabel, getScreenWidth() >> 1, 258, 17 );
                
                if(hasInput())
                {
                    resetKeys();

                    loadingText = null;
                    loadingLabel = null;
                    titleText = null;
                    
                    // In mode 2 the press-key label is kept.
                    if( this.cardState[2] != 2 ) {
                        pressKeyLabel = null;
                    }
                    
                    this.enterState( this.playCutscene ? 21 : 13 );
                }
                break;

            case 13:
                GameScreen.turnCounter = 0;
                GameScreen.cursorY = -1;
                GameScreen.cursorX = -1;
                this.animating = true;
                this.setBattlePhase( (byte) 0 );
                this.gameOver = false;
                this.dirty = true;

                this.setLabels( 4, -1 );
                this.setBattleState( (byte) 1 );
                this.enterState( 14 );
                
                if( !SoundPlayer.isReady( 0 ) )
                {
                    // Starts battle music only when channel 0 is not ready; the track is 3 plus
                    // musicIndex.
                    SoundPlayer.playSound( 0, 3 + this.musicIndex, 0, this.soundEnabled ? 100 : 0, 15 );
                }
            	break;

            case 14:
            	this.updateBattle();
            	this.updateState2();
            	break;
        	
            case 17:
                languageNames = new String[2];
                
                // languageNames holds two strings per entry of languagePaths, at i*2 and i*2+1, so
                // it must be twice as long as the path list. languagePath ends on the last path
                // loaded.
                for (int i = 0; i < this.languagePaths.length; i++) {
                    loadTextPack( languagePath = this.languagePaths[ i ], 1 );

                    languageNames[ (i << 1) ] = getString( 124 );
                    languageNames[ (i << 1) + 1 ] = getString( 123 );
                }
                
                loadState();
                
                // languageIndex is -1 from state 0 unless loadState sets it. The return skips
                // ensureThread and the cheat keys for this frame.
                if( languageIndex != -1 )
                {
                    loadLabels();
                    enterState( 4 );
            		return;
                }

                languagePath = "/ES";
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
                
                boolean done = Dialog.handleKey(code);
                if (done) {
                	this.loadStep = 0;
                	// hintCounter 1 makes the reload return to state 9 instead of the boot path.
                	this.hintCounter = 1;
                	
                	this.enterState(8);
                	
                	this.dirty = true;
                }
            	break;
            }

            case 21:
            	this.playCutscene = false;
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
                	for (int i = 0; i < this.sceneIds.length; i++) {
                    	if (this.sceneIds[i] == this.cutsceneId) {
                        	byte start = this.sceneTrackStart[i];
                        	byte count = this.sceneTrackCount[i];
                        	
                        	// Each track first moves its actor by the track velocity and then runs
                        	// the commands keyed to the current frame. Because of that order, a
                        	// move command on this frame lands the actor exactly on its point, and
                        	// the new velocity only applies from the next frame.
                        	for (int k = 0; k < count; k++) {
                            	short slot = this.trackActor[start + k];
                            	byte start2 = this.trackKeyStart[start + k];
                            	byte count2 = this.trackKeyCount[start + k];
                            	
                            	// Actor position is packed as x in the low and y in the high 16 bits
                            	int x = (this.actorData[slot * 3] & 0xFFFF) + this.trackVelocityX[start + k];
                            	int y = (this.actorData[slot * 3] >> 16 & 0xFFFF) + this.trackVelocityY[start + k];
                            	
                            	// Packs the position back as x in bits 0-15 and y in bits 16-31,
                            	// so x 120 and y 200 give 0x00C80078. Both halves are read back as
                            	// unsigned 16-bit values, so a coordinate that drops below 0 comes
                            	// back near 65535 rather than negative.
                            	this.actorData[slot * 3] = x & 0xFFFF | y << 16;
                            	
                            	for (int j = 0; j < count2; j++) {
                                	if (this.cutsceneFrame == this.keyFrame[start2 + j]) {
                                    	byte commandStart = this.keyCommandStart[start2 + j];
                                    	short commandCount = this.keyCommandCount[start2 + j];
                                    	
                                    	for (int cmd = 0; cmd < commandCount; cmd++) {
                                    		switch (this.commandType[commandStart + cmd]) {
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
                                    		       if (this.commandType[this.keyCommandStart[start2 + next]] != 21)
                                    		       {
                                    		    	   continue;
                                    		       }
                                    		       targetX = this.commandArgX[this.keyCommandStart[start2 + next]];
                                    		       targetY = this.commandArgY[this.keyCommandStart[start2 + next]];
                                    		       frames = this.keyFrame[start2 + next] - this.keyFrame[start2 + j];
                                    		       found = true;
                                    		       break;
                                    		   }
                                    		       
                        		   			   this.trackVelocityX[start + k] = 0;
                                		   	   this.trackVelocityY[start + k] = 0;
                                		   	   
                                		   	   this.actorData[slot * 3] = this.commandArgX[commandStart + cmd] & 0xFFFF | this.commandArgY[commandStart + cmd] << 16;
                                		   	   // Without a later move on this track the velocity
                                		   	   // stays 0 and the actor stays on this point.
                                		   	   if( found ) {
                                		   		// Integer division truncates. Going from x 40 to 100
                                		   		// over 25 frames gives 2 per frame, so the actor
                                		   		// reaches 90 and then snaps to 100 when the next
                                		   		// move key runs. The result is stored as a short.
                                		   		this.trackVelocityX[start + k] = (short)((targetX - this.commandArgX[commandStart + cmd]) / frames);
                                		   		this.trackVelocityY[start + k] = (short)((targetY - this.commandArgY[commandStart + cmd]) / frames);
                                		   		break;
                                		   	   }
                                		   	   this.trackVelocityX[start + k] = 0;
                                		   	   this.trackVelocityY[start + k] = 0;
                                		   	   break;
                                    		}
                                		   	   
                                    		case 100:
                                        		this.subtitleIndex = this.commandArgX[commandStart + cmd];
                                        		if( this.subtitleIndex != -1 ) {
                                        			// Only subtitles 0 to 5 (strings 307 to 312) restart
                                        			// the 84-frame hold. Higher indices keep whatever is
                                        			// left of the timer and pick a profile-dependent
                                        			// string when drawn.
                                        			if( 307 + this.subtitleIndex <= 312 ) {
                                        				this.subtitleTimer = 84;
                                        			}
                                        			
                                        			this.subtitleStyle = (byte)this.commandArgStyle[commandStart + cmd];
                                        		}
                                    			break;
                                    			
                                    		case 101:
                                    			this.fadeDirection = (byte)this.commandArgX[commandStart + cmd];
                                    			if( this.fadeDirection == 0) {
                                    				// Direction 0 counts fadeStep down from 4 and
                                    				// direction 1 counts it up from 0. The step is the
                                    				// fadeSprite frame drawn over both bars.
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
                        int min = Math.min((this.cutsceneFrame - 479) * (this.cutsceneFrame - 479), getScreenHeight());
                        GameCanvas.graphics.setClip(0, Math.max(150 - (min >> 1), 0), getScreenWidth(), min);
                        GameCanvas.graphics.drawImage(this.endingImage, 0, 0, 0);
                        
                        // The text only starts once the band fills the screen; for a 320-pixel
                        // screen that is frame 497, since 18 squared is 324.
                        if( min == getScreenHeight() )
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
                            drawText( dialogSprites[ 0 ], 0, buffer.toString(), getScreenWidth() >> 1, getScreenHeight() >> 1, 3 );
                        }
                        // Leaving here skips the actors, bars, subtitles and fade for every ending
                        // frame.
                        break;
                    }
                    
                    for (int i = 0; i < this.actorCount; i++) {
                        // Each actor takes three ints. [0] is the packed position. [1] has the
                        // buttonsC index in bits 0-7, the frame in bits 16-23 and the last
                        // drawFrame argument in bits 24-31. Actors whose sprite slot is null are
                        // skipped.
                        if (buttonsC[this.actorData[i * 3 + 1] & 0xFF] != null) {
                            int frameOffset = 0;
                            if ((this.actorData[i * 3 + 1] & 0xFF) == 8) {
                                if (i != 8) {
                                    // Sprite 8 shifts its frame by half a profile value, so
                                    // currentProfile must be 0 to 2 here.
                                    frameOffset = this.profileData[this.currentProfile][0] >> 1;
                                } else {
                                    frameOffset = this.profileData[this.currentProfile][1] >> 1;
                                }
                            }
                            buttonsC[this.actorData[i * 3 + 1] & 0xFF].drawFrame(GameCanvas.graphics,
                                    (this.actorData[i * 3 + 1] >> 16 & 0xFF) + frameOffset,
                                    this.actorData[i * 3] & 0xFFFF,
                                    this.actorData[i * 3] >> 16 & 0xFFFF,
                                    this.actorData[i * 3 + 1] >>> 24);
                        }
                    }
                    
                    // Letterbox bars
                    GameCanvas.graphics.setColor(0);
                    // Black bars cover y 0 to 100 and 210 to 320. The subtitle at y 265 and the
                    // fade frames at 80 and 240 sit inside them.
                    GameCanvas.graphics.fillRect(0, 0, getScreenWidth(), 100);
                    GameCanvas.graphics.fillRect(0, 210, getScreenWidth(), 110);
                    
                    if( this.subtitleIndex != -1 )
                    {
                        int profileOffset = 0;
                        // Subtitles past index 5 add profileData[currentProfile][0] to the string
                        // index; index 7 with a value of 2 reads string 316.
                        if( 307 + this.subtitleIndex > 312 ) {
                            profileOffset = this.profileData[this.currentProfile][0];
                        }
                        drawStyledText( dialogSprites[ 1 ], this.subtitleStyle, getString(307 + this.subtitleIndex + profileOffset), getScreenWidth() >> 1, 265, getScreenWidth() - 20, getScreenHeight() - 210, 0, 3 );
                    }
                    
                    if( this.fadeDirection != -1 )
                    {
                        this.fadeSprite.drawFrame(GameCanvas.graphics, this.fadeStep, getScreenWidth() >> 1, 80, 0);
                        this.fadeSprite.drawFrame(GameCanvas.graphics, this.fadeStep, getScreenWidth() >> 1, 240, 0);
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
                    // Codes 12341 and 19821 index profileData with currentProfile, which state 3
                    // sets to -1, so a profile 0 to 2 must be chosen first.
                    case 12341:
                        // -1 sets all 32 bits of profile fields 2 to 6, the same fields in which
                        // code 19821 sets one bit each.
                        this.profileData[this.currentProfile][2] = -1;
                        for (int i = 0; i < 4; i++) {
                            this.profileData[this.currentProfile][i + 3] = -1;
                        }
                        break;
                        
                    case 13137:
                        if (GameCanvas.currentState == 14)
                        {
                            this.setBattleState( (byte) 19 );
                            return;
                        }
                        break;
                        
                    case 14321:
                        if (GameCanvas.currentState == 14)
                        {
                            if (this.activeUnit != null)
                                this.activeUnit.setAction( (byte) 16 );
                            this.setBattleState( (byte) 18 );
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
                        	this.profileData[this.currentProfile][i + 3] |= 1 << (stateD + 1);
                        }

                    	GameScreen.unlockedLevel = 0;

                        // unlockedLevel and the sound only change the first time this bit is set
                        // in field 2, while cardState[0] advances every time.
                        if ((this.profileData[this.currentProfile][2] & 1 << (stateD + 1)) == 0) {
                            this.profileData[this.currentProfile][2] |= 1 << (stateD + 1);
                            GameScreen.unlockedLevel = stateD + 1;

                            this.cardPicker.play(0, 1);
                        }

                    	this.cardState[0]++;
                        GameScreen.unlockChanged = true;
                        this.setMenuState( 4 );
                    	break;
                    }
                    
                    case 61511:
                        GameScreen.instance.secretEnabled = true;
                        return;
                        
                    default:
                        break;
                }
            }
        }
    }
}

/*
 * CardGame runs a per-frame state machine in update(), switching on GameCanvas.IntroStartA and
 * moving to the next state through handleEvent. Startup states 0 to 3 load strings, tile tables,
 * sprites and sound, then loading state 8 builds the remaining sprites and sound players one step
 * per frame behind a progress bar and ends in the menu state 9 or the language state 17. States
 * share static fields such as anim, cnt, clear and loadingText, so each stepped state needs anim
 * reset to 0 before it is entered. formatMessage expands placeholders in localized strings, and
 * after the state switch a cheat-code block reads digit keys once state 5 has set key_Icon
 * non-zero.
 */
import javax.microedition.midlet.MIDlet;

public final class CardGame extends GameCanvas
{
	private static final String ZIP_FILENAME = "/ES";
	private static final String PRODUCT_INFO_FILENAME = "/0";
	private static final String ANIMATED_IMAGE_FILENAME = "/1";
	private static final String ANIMATION_IMAGE_FILENAME = "/4";
	private static final String IMAGE_FILENAME = "/2";
	private static final String BACKGROUND_MUSIC_FILENAME = "/3";
	private static final String START_IMAGE_FILENAME = "/5";
	/**
	 * State number of the stepped loader; states 3, 19 and 22 enter it with cnt set to 0, 1 and 5,
	 * and cnt chooses what the loader does.
	 */
	private static final int STATE_LOADING = 8;

	// Indexes into menuSelection
	private static final int GF_L = 0,
							GF_K = 1,
							GF_W = 2,
							GF_Y = 3;

	/**
	 * Holds the digits typed so far through addCheatDigit, and is checked when key 16 is pressed;
	 * nothing in update() resets it after a match.
	 */
	private static int cheatCode;
	/**
	 * While zero, the cheat-code block at the end of update() is skipped; state 5 sets it to
	 * 10000.
	 */
	private static int key_Icon;
	private static int auxValue;
	public static int[][] nMaps;
	public static byte[][] nTiles;
	public static byte[][] tileGroups;
	public static byte[] mMaps;
	private static String auxText;
	private static int delayTicks = 20;
	private static int delayCounter = 0;
	private static int[] levelValues = new int[76];
	private static GloftB4E1 midlet;
	private static Sprite[] cursorSprites;
	public static Sprite[] spr_Arial;
	private static Sprite[] frameWidgets;
	public static Sprite[] bagList;
	private static String[] labels;
	public static boolean musicEnabled;
	public static boolean sfxEnabled;
	private static int musicTrack;
	private static boolean confirm;
	public static int[] menuSelection;
	/**
	 * Step counter for the stepped states 3, 8 and 11; each frame runs the step for its current
	 * value and then increments it, so the frame count of a state equals its number of steps.
	 */
	private static int anim;
	private static int menuMode;
	public static byte gameState;
	public static GameState board;
	public static Player player;
	public static boolean clear;
	private static boolean clear2;
	/**
	 * Countdown in frames; when it reaches 0 it is set to -1 and the last sound may be replayed,
	 * so any negative value keeps it idle.
	 */
	public static int counter;
	/**
	 * Loader variant: 0 is the first load, 1 is the reload after key configuration and 5 comes
	 * from state 22; any value of 2 or more unloads the current level first.
	 */
	private static int cnt;
	public static boolean gameOver;
	private static boolean newRound;
	public static boolean menu_Game;
	private static boolean bonusUnlocked;
	private static int unlockedLevel;
	private static int introTime;
	public static boolean cheat_Debug;
	public static CardGame instance;
	/**
	 * Packed saved settings; a record starts at offset 6 for GF_L, 55 for GF_K and 155 +
	 * currentSlot * 48 for GF_W.
	 */
	private static byte[] dataCache;
	private static boolean hasData;
	private static int storedIndex;
	private static SoundPlayer introAnim;
	public static SoundPlayer bgLoad;
	public static SoundPlayer bg;
	private static SoundPlayer spr_PointerS;
	private static SoundPlayer spr_Point_Info;
	private static SoundPlayer spr_Point_J;
	private static SoundPlayer spr_Point_O;
	private static boolean cheatUnlockAll = false;
	private static int iMode;
	private static String[] playerNames;
	public static int[][] counts;
	public static int currentSlot;
	private static int slotIndex;
	private static boolean selectionChanged;
	/**
	 * -1 when idle; state 5 counts it from 0 up to 9 to hold a confirmed choice for nine frames
	 * before the choice is committed.
	 */
	private static int cnt0 = -1;
	private static int fight_Angle = 0;
	private static boolean loopAgain = false;
	private static short[] textLineBreaks;
	private static int stageIndex;
	private static String loadingText;
	private static String str_Money;
	private static String str_LibMaps;
	private static String str_FBack;
	private static int languageIndex;
	private static boolean star_Clear;
	private static String archivePath;
	private static String[] languageNames;
	/**
	 * Maps a key index to the action code that state 19 passes to KeyConfig.handleAction; any
	 * index left at 0 gives no action.
	 */
	private static int[] CACHE2 = null;
	/**
	 * State 17 walks this list, and languageNames gets two entries for each archive.
	 */
	private static String[] archiveNames =
	{
		ZIP_FILENAME
	};
	public static int CACHE[] = { -1, -1, -1, -1 };
	public static int fight_Selection;
	public static int fight_Pad;
	public static int turnCount;
	public static int winCount;
	public static Player activePlayer;
	public static int currentPlayer;

	// Wraps the text to the given width and draws the resulting lines
	private static void drawWrappedText(Sprite sprite, int palette, String text, int x, int y, int width, int height, int firstLine, int lineCount, int anchor)
	{
		sprite.setPalette(palette);

		// The breaks go into the shared textLineBreaks, so each call overwrites the breaks of the
		// call before it.
		textLineBreaks = sprite.wrapText(text, width);

		sprite.drawTextLines(GameCanvas.graphics, text, textLineBreaks, x, y, firstLine, lineCount, anchor);
	}

	// Replaces the %-placeholders of a localized string with their current values
	public static final String formatMessage(int stringIndex)
	{
		// Returns the text "null" when the index has no string, so callers always get a non-null
		// result.
		String key = GameCanvas.getString(stringIndex);

		if (key == null)
			return "null";

		// Each pass replaces the first % and the letter after it, and the loop ends only when no %
		// is left. A letter with no case becomes an empty value, so the pair is simply removed.
		for (int keyIndex; (keyIndex = key.indexOf("%")) != -1;)
		{
			// Every % must be followed by a character, or charAt throws
			// StringIndexOutOfBoundsException.
			char symbol = key.charAt(keyIndex + 1);

			String value = "";

			switch (symbol)
			{
				case 'v':
					value = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
					break;
				case 'p':
					value = "(" + getSlotText(slotIndex) + ")";
					break;
				case 'b':
					if (board == null)
						value = "";
					else
						value = GameState.getLevelNameByMapAndType((int) board.getSettings().getType());
					break;

				case 'c':
					value = "CARDS";
					break;
				case 'J':
					int mode = 0;

					// Base offsets into dataCache for each mode: 6, 55, or 155 + currentSlot * 48. For
					// example, currentSlot 2 gives 251. This also overwrites menuSelection[GF_Y] as a side
					// effect, and it needs dataCache to be loaded and currentSlot to be set in the third
					// mode.
					switch (menuSelection[GF_W])
					{
						case GF_L:
							mode = 6;
							break;
						case GF_K:
							mode = 55;
							break;
						case GF_W:
							mode = 155 + currentSlot * 48;
							break;
					}

					menuSelection[GF_Y] = dataCache[mode];

					value = GameCanvas.getString(113 + menuSelection[GF_Y]);
					break;
				case 'S':
					value = GameCanvas.getString(50 + stageIndex);
					break;
				case 'P':
					// Shows the zero-based currentPlayer as one-based between the \1 and \3
					// markers; currentPlayer 0 gives \1, then 1, then \3.
					value = "\\1" + (currentPlayer + 1) + "\\3";
			}

			// Cuts out exactly two characters, the % and its letter, and splices the value in
			// their place.
			key = key.substring(0, keyIndex) + value + key.substring(keyIndex + 2);
		}

		return key;
	}

	/**
	 * Moves all null entries to the end while keeping the non-null cards in order. Each move
	 * restarts the scan from the front, and the outer loop ends after a pass that moves nothing.
	 * For example, [null, A, null, B] becomes [A, null, null, B] and then [A, B, null, null]. An
	 * array of length 0 or 1 is left as it is.
	 */
	public static final void compactArray(Card[] array)
	{
		for (boolean changed = true; changed;)
		{
			changed = false;
			for (int def = 1; def < array.length; ++def)
			{
				if (array[def - 1] == null && array[def] != null)
				{
					changed = true;
					array[def - 1] = array[def];
					array[def] = null;
					def = 0;
				}
			}
		}
	}

	/**
	 * Called once per frame; runs the current state, and the cheat block runs afterwards unless a
	 * state returns early.
	 */
	public final void update()
	{
		// Decrements only while counter is 0 or more, and resetting it to -1 makes the replay fire
		// once per countdown.
		if (counter >= 0 && --counter == 0)
		{
			counter = -1;

			if (!(GameCanvas.IntroStartA == 14 && gameOver) && menuMode != 3)
			{
				int snd = SoundPlayer.getLastSoundId();

				// Sound id 0 is replayed only in states 7 to 9 or 20, and any other id only in
				// states 9, 14 or 20; no replay happens when the game is over in state 14 or when
				// menuMode is 3.
				if (snd == 0 && ((GameCanvas.IntroStartA >= 7 && GameCanvas.IntroStartA <= 9) || GameCanvas.IntroStartA == 20) || snd != 0 && (GameCanvas.IntroStartA == 14 || GameCanvas.IntroStartA == 9 || GameCanvas.IntroStartA == 20))
					SoundPlayer.playSound(0, snd);
			}
		}

		switch (GameCanvas.IntroStartA)
		{
			case 0:
				languageIndex = -1;
				star_Clear = true;
				archivePath = ZIP_FILENAME;
				GameCanvas.initResources(PRODUCT_INFO_FILENAME);
				GameCanvas.setEncoding("ISO-8859-1");
				GameCanvas.loadArchive(archivePath, 0);
				// Caches the first nine strings of the archive in labels before any other text is
				// needed.
				for (int c = 0; c < 9; c++)
					labels[c] = GameCanvas.getString(c);
				GameCanvas.openResource(ANIMATION_IMAGE_FILENAME);
				cursorSprites[0 ] = new Sprite();
				cursorSprites[0 ].loadData(GameCanvas.readBytes(0), 0);
				GameCanvas.closeResource();
				// Places the intro animation at the centre of the screen by halving the width and
				// height with a shift.
				introAnim = new SoundPlayer(cursorSprites[0 ], GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
				introAnim.setIndex(0, 1);
				anim = 0;
				handleEvent(1);
				break;
			case 1:
			{
				introTime = 0;
				anim = 0;
				clear = true;
				assignSoftKeys(-1, -1);
				GameCanvas.openResource(ANIMATED_IMAGE_FILENAME);
				byte[] data = GameCanvas.readBytes(0);
				// The header holds three ints at bytes 0, 4 and 8, which give the offsets of
				// mMaps, tileGroups and nMaps.
				int mapsOffset = GameCanvas.readInt(data, 0);
				int groupsOffset = GameCanvas.readInt(data, 4);
				int nMapsOffset = GameCanvas.readInt(data, 8);
				nTiles = new byte[6][];
				for (int tile = 0; tile < nTiles.length; ++tile)
				{
					nTiles[tile]= new byte[4];
					// The six 4-byte nTiles rows follow the header directly, so tile 2 starts at
					// byte 12 + 2 * 4 = 20.
					System.arraycopy(data, 12 + tile * nTiles[tile].length, nTiles[tile], 0, nTiles[tile].length);
				}
				mMaps = new byte[6];
				System.arraycopy(data, mapsOffset, mMaps, 0, mMaps.length);
				tileGroups = new byte[7][];
				for (int map = 0; map < tileGroups.length; ++map)
				{
					tileGroups[map] = new byte[4];
					System.arraycopy(data, groupsOffset + map * tileGroups[map].length, tileGroups[map], 0, tileGroups[map].length);
				}
				nMaps = new int[6][];
				for (int map = 0; map < nMaps.length; ++map)
				{
					nMaps[map] = new int[7];
					for (int object = 0; object < nMaps[map].length; ++object)
						nMaps[map][object] = GameCanvas.readInt(data, nMapsOffset + (map * 7 << 2) + (object << 2));
				}
				GameCanvas.closeResource();
				handleEvent(2);
				break;
			}
			case 2:
				if (introAnim.isDone())
				{
					// Time is added only after the animation has finished, so the intro lasts as
					// long as the animation plus a frameTime total of 2700.
					if ((introTime += GameCanvas.frameTime) >= 2700)
						handleEvent(3);
				}
				clearScreen(0xFFFFFF);

				// introAnim is created in state 0 and dropped in state 4.
				if (introAnim != null)
				{
					introAnim.draw();
					introAnim.step();
				}
				break;
			case 3:
			{
				if (clear)
				{
					clearScreen(0xFFFFFF);
					cursorSprites[0].render(GameCanvas.graphics, 27, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0, 0, 0);
				}
				// One case runs per frame and the odd values load nothing, so the splash image is
				// redrawn between loads.
				switch (anim++)
				{
					case 0:
						GameCanvas.openResource(ANIMATION_IMAGE_FILENAME);
						cursorSprites[1 ] = new Sprite();
						cursorSprites[1].loadData(GameCanvas.readBytes(1), 0);
						GameCanvas.closeResource();
						break;
					case 2:
						GameCanvas.openResource(IMAGE_FILENAME);
						bagList[0 ] = new Sprite();
						bagList[0 ].loadData(GameCanvas.readBytes(0), 0);
						GameCanvas.closeResource();
						break;
					case 4:
					{
						GameCanvas.openResource(IMAGE_FILENAME);
						byte[] data = null;

						data = (byte[]) GameCanvas.readObject(2);
						bagList[0 ].setFontData(data);
						GameCanvas.closeResource();
						break;
					}
					case 6:
						SoundPlayer.loadSound(BACKGROUND_MUSIC_FILENAME, 14);
						break;
					case 7:
						// There are three profile slots of 17 ints each. currentSlot -1 means no
						// profile is selected yet.
						playerNames = new String[3 ];
						for (int p = 0; p < 3; p++)
							playerNames[p] = "";
						counts = new int[3 ][];
						for (int p = 0; p < 3; p++)
							counts[p] = new int[17];
						currentSlot = -1;
						break;
					default:
						break;
				}
				// Reached after the frame that ran step 7, so every load in this state has
				// finished before the loader starts with cnt 0.
				if (anim == 8)
				{
					anim = 0;
					cnt = 0;
					handleEvent(STATE_LOADING);
				}
				break;
			}
			case 4:
				star_Clear = false;
				// Dropping introAnim stops state 2's drawing, and the sprite behind it is released
				// later in state 5.
				introAnim = null;
				clear = true;
				clear2 = true;
				assignSoftKeys(0, -1);
				handleEvent(5);
				break;
			case 5:
			{
				if (GameCanvas.needsReload)
				{
					GameCanvas.resetStatus();
					confirm = false;
					clear = true;
					clear2 = true;
					musicEnabled = false;
				}
				if (clear)
				{
					clearScreen(0xffffff);
					drawSoftKeys();
					if (!selectionChanged)
					{
						clear = false;
						clear2 = true;
					}
				}

				// The dialog shows musicEnabled as the current choice between the two strings.
				drawChoiceDialog(GameCanvas.getString(0), GameCanvas.getString(102), GameCanvas.getString(103), musicEnabled);
				// Short delay after the choice is confirmed
				if (cnt0 > -1 && cnt0 < 9)
				{
					cnt0++;
					return;
				}
				// Any negative state among keys 1, 8, 2 and 14 toggles the choice. When those are
				// clear, a negative state on keys 18, 5 or 11 sets cnt0 to 0 and starts the delay.
				// Once cnt0 has reached 9 and none of these keys is negative, the choice is
				// committed.
				if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2 ] >= 0 && GameCanvas.keyStates[14 ] >= 0)
				{
					if (GameCanvas.keyStates[18 ] >= 0 && GameCanvas.keyStates[5 ] >= 0 && GameCanvas.keyStates[11] >= 0)
					{
						if (cnt0 >= 9)
						{
							cnt0 = -1;
							selectionChanged = false;
							clear = true;
							menu_Game = false;
							cheatCode = 0;
							// key_Icon becomes 10000. A non-zero key_Icon enables the cheat code
							// block, and cheatCode collects the digits starting from 0.
							key_Icon = 1;
							for(int i = 1 ; i < 5; ++i)
								key_Icon *= 10;
							// The one answer given here sets both music and sound effects.
							sfxEnabled = musicEnabled;
							cursorSprites[0 ] = null;
							handleEvent(6);
						}
						break;
					}
					cnt0 = 0;
					break;
				}
				musicEnabled = !musicEnabled;
				selectionChanged = true;
				clear2 = true;
				break;
			}
			case 6:
				menu_Lock();
				clear = true;
				assignSoftKeys(0, -1);
				handleEvent(7);
				// Sound 0 starts as the menu is entered, after the switch to state 7 has been
				// requested.
				SoundPlayer.playSound(0, 0);
				break;
			case 7:
			{
				if (clear)
				{
					drawBackground();
					clear = false;
				}
				int x = 0;
				int y = 0;
				drawBackground();

				bagList[0 ].setPalette(0 );
				bagList[0 ].drawText(GameCanvas.graphics, GameCanvas.getString(154), GameCanvas.getScreenWidth() >> 1, 153, 33);

				// blink(500) switches the prompt between palettes 4 and 5 so that it flashes.
				if (blink(500))
					bagList[1 ].setPalette(4);
				else
					bagList[1 ].setPalette(5);
				bagList[1 ].drawText(GameCanvas.graphics, GameCanvas.getString(155), GameCanvas.getScreenWidth() >> 1, 138, 33);

				// Stays on the title until key 5 or key 11 has a negative state, then moves to
				// state 9 with cnt reset.
				if (GameCanvas.keyStates[5 ] >= 0 && GameCanvas.keyStates[11] >= 0)
					break;

				GameCanvas.resetStatus();
				cnt = 0;
				clear = true;
				handleEvent(9);
				break;
			}
			case 8:
				{
					// upper is 1 only when cnt is greater than 2, so only the cnt 5 load from
					// state 22 shows the tip text, and the loads with cnt 0 and 1 show none.
					int upper = cnt <= 2 && cnt <= 3 && cnt <= 4 ? 0 : 0 | 1 ;

					KeyConfig.ProtectedKey(GameCanvas.keyConfigData, GameCanvas.keyConfigFlags, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

					// CACHE2 is rebuilt on every frame of the loader, so state 19 always finds it
					// filled.
					CACHE2 = new int[20];
					CACHE2[0 ] = 0;
					CACHE2[1 ] = 21;
					CACHE2[2 ] = 32;
					CACHE2[3 ] = 23;
					CACHE2[4 ] = 24;
					CACHE2[5 ] = 25;
					CACHE2[8 ] = 21;
					CACHE2[10] = 23;
					CACHE2[11] = 25;
					CACHE2[12] = 24;
					CACHE2[14] = 32;
					CACHE2[18] = 25;
					CACHE2[19] = 26;

					CACHE2[6 ] = 0;
					CACHE2[7 ] = 0;
					CACHE2[9 ] = 0;
					CACHE2[13] = 0;
					CACHE2[15] = 0;
					CACHE2[16] = 0;
					CACHE2[17] = 0;

					if (KeyConfig.useProtectedKey())
					{
						int can = 0;

						// Writes 8 or 9 into vec[5][1], chosen by what KeyConfig.IntConnection
						// returns, and leaves it unchanged for any other result.
						if (KeyConfig.IntConnection() == 0)
						{
							vec[5][1 ] = 8;
						}
						else if (KeyConfig.IntConnection() == 1)
						{
							vec[5][1 ] = 9;
						}
					}

					if (clear)
					{
						clearScreen(0xffffff);
						if (cursorSprites[0] != null)
							cursorSprites[0].render(GameCanvas.graphics, 27, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0, 0, 0);
					}
					if (upper != 0)
					{
						if (loadingText == null)
						{
							GameCanvas.loadArchive(archivePath, 4 );

							int localScores = GameCanvas.randomInt(0, 6);
							// Picks one of seven tips for the current mode; for example, mode 2
							// with a random 4 gives index 3 + 14 + 4 = 21.
							int index = 3 + menuSelection[GF_Y] * 7;
							index += localScores;
							loadingText = GameCanvas.getString(index);
						}
						else
						{
							clearScreen(0xffffff);
							drawTextFull(bagList[0 ], 3 , loadingText, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 100, GameCanvas.getScreenHeight(), 0, 3);
						}
					}
					// The bar is drawn before the step runs, and it goes up to 10 steps because
					// the last step is 9.
					drawProgressBar(anim, 10 );
					switch (anim++)
					{
						case 0:
							// Reloads that follow a level, where cnt is 2 or more, free that level
							// before the archive is loaded again.
							if (cnt >= 2)
								unloadLevel();
							GameCanvas.loadArchive(archivePath, 1);
							break;
						case 1:
							bagList[1 ] = null;
							GameCanvas.openResource(IMAGE_FILENAME);
							bagList[1 ] = new Sprite();
							bagList[1 ].loadData(GameCanvas.readBytes(1), 0);
							GameCanvas.closeResource();
							break;
						case 3:
						{
							GameCanvas.openResource(IMAGE_FILENAME);
							byte[] data = null;

							data = (byte[]) GameCanvas.readObject(3);
							bagList[1 ].setFontData(data);
							bagList[1 ].setAnchor(0);
							GameCanvas.closeResource();
							break;
						}
						case 4:
							GameCanvas.openResource(START_IMAGE_FILENAME);
							frameWidgets[0 ] = new Sprite();
							frameWidgets[0 ].loadData(GameCanvas.readBytes(0), 0);
							frameWidgets[3 ] = new Sprite();
							frameWidgets[3 ].loadData(GameCanvas.readBytes(3), 0);
							frameWidgets[4 ] = new Sprite();
							frameWidgets[4 ].loadData(GameCanvas.readBytes(4), 0);
							frameWidgets[5 ] = new Sprite();
							frameWidgets[5 ].loadData(GameCanvas.readBytes(5), 0);
							frameWidgets[6 ] = new Sprite();
							frameWidgets[6 ].loadData(GameCanvas.readBytes(6), 0);
							frameWidgets[7 ] = new Sprite();
							frameWidgets[7 ].loadData(GameCanvas.readBytes(7), 0);
							frameWidgets[8 ] = new Sprite();
							frameWidgets[8 ].loadData(GameCanvas.readBytes(8), 0);
							frameWidgets[9 ] = new Sprite();
							frameWidgets[9 ].loadData(GameCanvas.readBytes(9), 0);
							frameWidgets[10] = new Sprite();
							frameWidgets[10].loadData(GameCanvas.readBytes(10), 0);

							frameWidgets[2 ] = new Sprite();
							frameWidgets[2 ].loadData(GameCanvas.readBytes(2), 0);
							// frameWidgets[11] and bgLoad are created only on the first pass and are
							// kept across reloads. The 19821 cheat code calls bgLoad, so step 7
							// must have run at least once.
							if (bgLoad == null)
							{
								frameWidgets[11] = new Sprite();
								frameWidgets[11].loadData(GameCanvas.readBytes(11), 0);
							}
							frameWidgets[12] = new Sprite();
							frameWidgets[12].loadData(GameCanvas.readBytes(12), 0);
							GameCanvas.closeResource();
							iMode = 0;
							break;
						case 7:
							// Step 7 wraps the widget sprites loaded in step 4, so it depends on
							// step 4 having run first.
							spr_PointerS = new SoundPlayer(frameWidgets[10], 0, 0);
							spr_PointerS.setIndex(0, -1);
							if (bgLoad == null)
								bgLoad = new SoundPlayer(frameWidgets[11], 0, 0);
							spr_Point_Info = new SoundPlayer(frameWidgets[2 ], 0, 0);
							spr_Point_Info.setIndex(0, -1);
							spr_Point_J = new SoundPlayer(frameWidgets[3 ], 0, 0);
							spr_Point_J.setIndex(0, -1);
							spr_Point_O = new SoundPlayer(frameWidgets[4 ], 0, 0);
							spr_Point_O.setIndex(0, -1);
							break;

						case 8:
							SoundPlayer.loadSound(BACKGROUND_MUSIC_FILENAME, 0);
							GameCanvas.closeResource();
							break;
						case 9:
							if (cnt > 0 && !SoundPlayer.isSoundPlaying(0))
								SoundPlayer.playSound(0, 0);
							prepareMenu();
							menuHandleEvent(0);
							// Only for GF_W reloads: cnt 5 enters stage 3, cnt 6 enters stage 29,
							// and any other value of 2 or more enters stage 0.
							if (cnt >= 2)
							{
								if (menuSelection[GF_W] == GF_W)
								{
									if (cnt == 5)
										enterStage(3);
									else if (cnt == 6)
										enterStage(29);
									else
										enterStage(0);
								}
							}
							menu_Lock();
							gameOver = false;
							clear = true;
							break;
						default:
							break;
					}
					if (anim == 10)
					{
						loadingText = null;
						// The first load, with cnt 0, goes through language selection (17, then 4
						// and 5) before the menu; every later load goes straight to the menu.
						if (cnt > 0)
							handleEvent(9);
						else
							handleEvent(17);
					}
				}
				break;
			case 9:
				levelSelectMenu();
				break;
			case 10:
				SoundPlayer.stopAll();
				GameCanvas.loadArchive(archivePath, 4);
				str_LibMaps = GameCanvas.getString(0 );
				str_FBack = GameCanvas.getString(2 );

				drawImages();
				anim = 0;

				// dataCache record layout from the base offset: +0 is the mode, +1 is GF_K, +2 is GF_L,
				// and +8, +12, +16 and +20 hold the mode settings.
				if (hasData && hasSavedGame(menuSelection[GF_W]))
				{
					if (dataCache  == null)
						dataCache = packSettings();

					int list = 0;

					switch (menuSelection[GF_W])
					{
						case GF_L:
							list = 6;
							break;
						case GF_K:
							list = 55;
							break;
						case GF_W:
							list = 155 + currentSlot * 48;
							break;
					}

					menuSelection[GF_Y] = dataCache [list];
					menuSelection[GF_L] = dataCache [list + 2 ];

					// GF_W records only supply the mode and GF_L; GF_K and the per-mode settings
					// are read only for the other two selections.
					if (menuSelection[GF_W] != GF_W)
					{
						menuSelection[GF_K] = dataCache [list + 1 ];

						switch (menuSelection[GF_Y])
						{
							case 0:
								GameState.firstModeFlag = dataCache [list + 8] == 1;
								GameState.firstModeCount = dataCache [list + 12];
								GameState.firstModeOption = dataCache [list + 16];
								GameState.firstModeLimit = dataCache [list + 20];
								break;
							case 1:
								GameState.secondModeFlag = dataCache [list +  8] == 1;
								GameState.secondModeCount = dataCache [list + 12];
								GameState.secondModeLimit = dataCache [list + 16];
								break;
							case 2:
								GameState.thirdModeCount = dataCache [list +  8];
								break;
							case 3:
								GameState.fourthModeFlag = dataCache [list + 8] == 1;
								break;
							default:
								break;
						}
					}
				}

				if (loadingText == null)
				{
					// GF_L shows a summary of the current mode's settings, and the other
					// selections show a random tip as the loader does.
					if (menuSelection[GF_W] == GF_L)
					{
						GameCanvas.loadArchive(archivePath, 1);
						loadingText = "\\0\n\n";

						loadingText += GameCanvas.getString(124) + "\n";

						if (menuSelection[GF_Y] == 0)
						{
							loadingText += GameCanvas.getString(125) + ": " + (GameState.firstModeFlag ? GameCanvas.getString(102) : GameCanvas.getString(103)) + "\n";
							loadingText += GameCanvas.getString(126) + ": " + GameState.firstModeCount + "\n";
							loadingText += GameCanvas.getString(127) + ": " + GameState.firstModeLimit + "\n";
						}
						else if (menuSelection[GF_Y] == 1)
						{
							loadingText += GameCanvas.getString(128) + ": " + GameState.secondModeCount + "\n";
							loadingText += GameCanvas.getString(132) + ": " + GameState.secondModeLimit + "\n";
							loadingText += GameCanvas.getString(131) + ": " + (GameState.secondModeFlag ? GameCanvas.getString(102) : GameCanvas.getString(103)) + "\n";
						}
						else if (menuSelection[GF_Y] == 2)
						{
							loadingText += GameCanvas.getString(133) + ": " + GameState.thirdModeCount + "\n";
						}
						else if (menuSelection[GF_Y] == 3)
						{
							// The flag is shown as the number 3 when it is set and 1 when it is
							// not.
							loadingText += GameCanvas.getString(134) + ": " + ((GameState.fourthModeFlag) ? 3 : 1) + "\n";
						}

						loadingText += GameCanvas.getString(117) + ": " + GameCanvas.getString(119 + menuSelection[GF_K]);
					}
					else
					{
						int index = 3 + menuSelection[GF_Y] * 7;
						int localScores = GameCanvas.randomInt(0, 6);
						index += localScores;
						loadingText = GameCanvas.getString(index);
					}
				}

				if (str_Money == null)
				{
					GameCanvas.loadArchive(archivePath, 1);
					str_Money = GameCanvas.getString(113 + menuSelection[GF_Y]);
				}
				clear = true;
				assignSoftKeys(-1, -1);
				handleEvent(11);
				break;
			case 11:
				if (clear)
				{
					clearScreen(0x000000);
					// Exceptions from drawing the text are ignored, so a failed draw still lets
					// the state go on.
					try
					{
						if (loadingText != null)
							drawTextFull(bagList[0 ], 0 , loadingText, GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) - (GameCanvas.getScreenHeight() >> 3), 100, GameCanvas.getScreenHeight(), 0, 3);
					}
					catch (Exception ignored)
					{
					}

					clear = false;
				}

				bagList[1 ].resetPalette();

				if (str_Money != null && Sprite.textImage != null)
					drawText(bagList[1 ], 1, str_Money, GameCanvas.getScreenWidth() >> 1, 8, 17);

				drawProgressBar(anim, 18 );

				// Each frame runs one of the 18 handleState steps, 0 to 17, with the progress bar
				// shown above it.
				if (anim < 18 )
				{
					if (str_LibMaps != null)
					{
						bagList[0 ].setPalette(0 );
						bagList[0 ].drawText(GameCanvas.graphics, str_LibMaps, GameCanvas.getScreenWidth() >> 1, 132, 17);
					}
					handleState(anim++);
					if (anim == 18 && str_LibMaps != null)
					{
						// Clears a band from y 132 whose height is the font sprite's width plus
						// its height, which removes the loading caption after the last step.
						int delta = bagList[0 ].getWidth();
						int height = bagList[0 ].getHeight();
						GameCanvas.setColor(0);
						GameCanvas.fillRect(0, 132, GameCanvas.getScreenWidth(), delta + height);
					}
					break;
				}

				if (blink(500))
					bagList[1 ].setPalette(0 );
				else
					bagList[1 ].setPalette(1 );
				bagList[1 ].drawText(GameCanvas.graphics, str_FBack, GameCanvas.getScreenWidth() >> 1, 132, 17);

				if (hasInput())
				{
					GameCanvas.resetStatus();
					loadingText = null;
					str_LibMaps = null;
					str_Money = null;
					// str_FBack is kept for GF_W and is fetched again in state 10 for the other
					// selections.
					if (menuSelection[GF_W] != GF_W)
						str_FBack = null;

					// loopAgain sends the game into the cnt 5 reload by way of states 21 and 22;
					// otherwise play starts in state 13.
					handleEvent(loopAgain ? 21: 13);
				}
				break;
			case 13:
				fight_Angle = 0;
				fight_Pad = -1;
				fight_Selection = -1;
				newRound = true;
				setSubState((byte) 0);
				gameOver = false;
				clear = true;
				assignSoftKeys(4, -1);
				setState((byte) 1);
				handleEvent(14);
				// The track for musicTrack starts only if nothing is already playing on channel 0,
				// so a running tune carries on.
				if (!SoundPlayer.isSoundPlaying(0))
					SoundPlayer.playSound(0, 3 + musicTrack);
				break;
			case 14:
				drawFireBackground();
				updateGameplay();
				break;
			case 17:
				languageNames = new String[2];
				// Two names are stored per archive. languageNames must hold 2 *
				// archiveNames.length entries.
				for (int lang = 0; lang < archiveNames.length; lang++)
				{
					GameCanvas.loadArchive(archivePath = archiveNames[lang], 1);
					languageNames[lang << 1] = GameCanvas.getString(137);
					languageNames[(lang << 1) + 1] = GameCanvas.getString(136);
				}
				// readLanguageSetting sets languageIndex, which state 0 left at -1. Any other
				// value applies that language, and -1 goes back to the default archive.
				readLanguageSetting();
				if (languageIndex != -1)
				{
					applyLanguage();
					handleEvent(4);
					return;
				}
				archivePath = ZIP_FILENAME;
				handleEvent(4);
				break;
			case 18:
				drawHelp();
				break;
			case 19:
			{
				int action = 0;
				// Every held key is released, and the last held key in index order decides the
				// action.
				for (int key = 0; key != CACHE2.length; key++)
				{
					if (GameCanvas.isKeyHeld(key))
					{
						action = CACHE2[key];
						GameCanvas.releaseKey(key);
					}
				}
				// The two soft keys give actions 25 and 26, and DeviceConfig.swapSoftKeys decides
				// which key gives which; this overrides any action found by the loop.
				if (DeviceConfig.swapSoftKeys && GameCanvas.isKeyHeld(18) || !DeviceConfig.swapSoftKeys && GameCanvas.isKeyHeld(19))
				{
					action = 25;
					GameCanvas.releaseKey(5);
					GameCanvas.releaseKey(18);
				}
				else if (!DeviceConfig.swapSoftKeys && GameCanvas.isKeyHeld(18) || DeviceConfig.swapSoftKeys && GameCanvas.isKeyHeld(19))
				{
					action = 26;
					GameCanvas.releaseKey(19);
				}
				KeyConfig.draw(GameCanvas.graphics);
				boolean done;
				// When KeyConfig reports it is done, the loader runs again with cnt 1 and then
				// goes straight to the menu.
				if (done = KeyConfig.handleAction(action))
				{
					anim = 0;
					cnt = 1;
					handleEvent(STATE_LOADING);
					clear = true;
				}
				break;
			}
			case 21:
				loopAgain = false;
				handleEvent(22);
				break;
			case 22:
				anim = 0;
				cnt = 5;
				assignSoftKeys(-1, -1);
				handleEvent(STATE_LOADING);
				// Returning here skips the cheat-code block for this frame.
				return;
			default:
				break;
		}

		// Cheat codes typed on the numeric keypad and confirmed with the OK key
		if (key_Icon != 0)
		{
			// Keys 6 to 15 give the digits 0 to 9, and keys 1, 3, 4 and 2 also give 2, 4, 6 and 8.
			if (GameCanvas.wasKeyPressed(6))
				addCheatDigit(0);
			if (GameCanvas.wasKeyPressed(7))
				addCheatDigit(1);
			if (GameCanvas.wasKeyPressed(8) || GameCanvas.wasKeyPressed(1))
				addCheatDigit(2);
			if (GameCanvas.wasKeyPressed(9))
				addCheatDigit(3);
			if (GameCanvas.wasKeyPressed(10) || GameCanvas.wasKeyPressed(3))
				addCheatDigit(4);
			if (GameCanvas.wasKeyPressed(11))
				addCheatDigit(5);
			if (GameCanvas.wasKeyPressed(12) || GameCanvas.wasKeyPressed(4))
				addCheatDigit(6);
			if (GameCanvas.wasKeyPressed(13))
				addCheatDigit(7);
			if (GameCanvas.wasKeyPressed(14) || GameCanvas.wasKeyPressed(2))
				addCheatDigit(8);
			if (GameCanvas.wasKeyPressed(15))
				addCheatDigit(9);
			// Key 16 confirms the code; a code with no matching case does nothing.
			if (GameCanvas.wasKeyPressed(16))
			{
				switch (cheatCode)
				{
					case 12341:
						// Sets every bit of entries 2 to 6 of the current profile. This needs
						// currentSlot to be 0 or more.
						counts[currentSlot][2] = -1;
						for (int slot = 0; slot < 4; slot++)
							counts[currentSlot][slot + 3] = -1;
						break;
					case 13137:
						if (GameCanvas.IntroStartA == 14)
						{
							setState((byte) 19);
							return;
						}
						break;
					case 14321:
						if (GameCanvas.IntroStartA == 14)
						{
							if (player != null)
								player.setStatus((byte) 16);
							setState((byte) 18);
							return;
						}
						break;
					case 19731:
						menu_Game = true;
						return;
					case 19821:
					{
						// Each level is one bit: level 2 sets bit 3, which is the value 8, in
						// entries 3 to 6. unlockedLevel and the bgLoad animation are set only if
						// entry 2 did not have that bit yet, and menuSelection[0] then moves to
						// the next level.
						int level = menuSelection[0];
						for (int slot = 0; slot < 4; slot++)
							counts[currentSlot][slot + 3] |= 1 << level + 1;
						unlockedLevel = 0;
						if ((counts[currentSlot][2] & 1 << level + 1) == 0)
						{
							counts[currentSlot][2] |= 1 << level + 1;
							unlockedLevel = level + 1;
							bgLoad.setIndex(0, 1);
						}
						menuSelection[0]++;
						bonusUnlocked = true;
						// Starts effect 4 every time this code is used, whether or not the level
						// was newly unlocked.
						startEffect(4);
						break;
					}
					case 61511:
						cheatUnlockAll = true;
						return;
					default:
						break;
				}
			}
		}
	}

}

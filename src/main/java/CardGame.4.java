/*
 * Draws and steers table-driven menus. paintMenu walks the current menu's item rows and picks a
 * layout for each row from column 3. It draws labels, option values, side arrows, a text-entry box
 * and the animated row cursor, then the hint and the soft keys. moveSelection reads the up and
 * down key states and moves choiceIndex with wrap-around. It skips rows that cannot be selected
 * and shifts the paged window (menuScroll, weighted by gapRuns). Painting and input share the
 * static state menuIds, stackDepth, choiceIndex, screenState, menuScroll and pageSize, so a paint
 * after a move shows the new choice. Save slots live in playerNames and counts; resetSlot
 * reinitialises one slot's counters, and clearSlot also empties its name and calls packSettings.
 */
import javax.microedition.lcdui.Image;

/**
 * Menu, settings and save-slot screens, driven by row tables in menuTable. A menu row holds its
 * item row ids from column 6 on, a hint string id in column 2 and soft keys in columns 4 and 5. An
 * item row holds its kind in column 0, a string id in column 1 (-1 draws nothing, -2 takes its
 * text from getItemLabel) and its layout in column 3.
 */
public final class CardGame extends GameCanvas {

    public static int[][] levelData;
    public static byte[][] levelBytes;
    public static byte[] statusBytes;

    /**
     * Column 0 of each row is a string id read in screen state 22, where cursorIndex picks the
     * row. Rows with string 19 get that id appended, rows with 20 get id+1, and rows with 21 get
     * id+2 on a new line. For example, cursorIndex 2 gives strings 0xa8, 0xa9 and 0xaa.
     */
    private static int[][] iconTable = new int[][]{{165, 4}, {0xab, 0}, {0xa8, 2}, {0x9f, 6}};

    public static int[] valueList;

    private static Sprite[] cursorSprites;
    public static Sprite[] sprites;
    private static Sprite[] frameWidgets;
    public static Sprite[] bagList;
    public static Sprite[] animSets;

    private static String[] labels;

    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    private static int musicTrack;
    /**
     * Shown one-based by option row 30, so 8 displays "9". A negative value shows string 33
     * instead.
     */
    private static int columnCount = 8;
    public static boolean active = true;

    /**
     * Loaded from column 11 of the current slot's counts row in initMenu.
     */
    private static int pendingAction;

    private static StringBuffer inputBuffer;

    public static int[] menuSelection;

    private static int screenState;
    public static byte currentMode;
    public static byte previousMode;
    public static GameState settings;
    public static boolean needsRedraw;
    private static boolean pendingExit;
    public static boolean menuFlag;
    public static boolean gameFlag;
    public static CardGame instance;

    private static byte[] dataCache;

    public static SoundPlayer animation;
    private static SoundPlayer scrollMarker;
    private static SoundPlayer rowCursor;

    public static Image screenImage;

    /**
     * Stack of menu row ids. menuIds[stackDepth] is the menu being painted and navigated, and
     * every table lookup here goes through it.
     */
    private static int[] menuIds;
    private static int stackDepth;
    /**
     * Position in the current menu's item list (column 6 + choiceIndex of the menu row), not a
     * table row id.
     */
    private static int choiceIndex;

    /**
     * Index of the first item drawn when paging is on.
     */
    private static int menuScroll = 0;
    /**
     * Per-item weights used for paging. countRunBack and sumRange read them, and moveSelection
     * scrolls only when the newly chosen item has weight 1.
     */
    private static byte[] gapRuns = null;
    /**
     * A value of -1 turns paging off: every item is drawn and no scroll arrows appear.
     */
    private static int pageSize = 0;

    private static int moveState;
    private static int centerX;
    private static int centerY;
    private static int listLimit;
    private static int listPos;

    /**
     * Three save-slot names, as getSlotText accepts indices 0 to 2 only.
     */
    private static String[] playerNames;
    /**
     * One row per slot. Columns 0 and 1 start at -1. Column 2 holds the bits tested by testBit,
     * columns 3 and up hold the bits tested by testFlag, and column 11 holds the direction read by
     * initMenu.
     */
    public static int[][] counts;
    public static int currentSlot;
    private static int cursorIndex2;

    private static boolean moved;
    /**
     * Marker y that positionCursor eases currentScroll towards while moved is set.
     */
    private static int targetScroll;
    private static int currentScroll;
    private static int cursorIndex;
    /**
     * -1 keeps the selected row steadily highlighted. Other values make it alternate: even phases
     * use the highlight font and odd phases use the normal one. moveSelection ignores keys unless
     * this is -1 or lower.
     */
    private static int highlightPhase = -1;
    /**
     * Lets drawItem blink its marker on rows drawn with the black flag; allowHelp does the same
     * for rows with the slot flag.
     */
    private static boolean allowInput = true;
    private static boolean allowHelp = true;

    public static int levelType;

    /**
     * In layout 5, entry 0 is taken as the block's line count when advancing the row position.
     */
    private static short[] charWidths;

    private static int languageIndex;
    private static String archivePath;
    private static String[] helpLabels;
    private static String[] archiveNames = new String[]{"/ES"};

    public static int[] lastSelected = {-1, -1, -1, -1};

    public static int statusValue;
    public static int statusCode;
    public static boolean statusFlag;
    public static int timerValue;
    public static int timerLimit;
    public static int offsetX;
    public static int offsetY;
    public static Entity selectedEntity;
    public static Entity targetEntity;
    public static int entityCount;


    /**
     * Walks backwards from startIdx, adding gapRuns weights until they reach count, then also
     * passes any zero-weight entries before that point. Returns how many entries were passed.
     * Example with gapRuns {1,0,1,1}, startIdx 3, count 2: indices 3 and 2 give weight 2 and i 2;
     * index 1 is zero so i becomes 3; index 0 ends the loop. The result is 3. The first loop needs
     * enough weight at or before startIdx to reach count.
     */
    private static int countRunBack(int startIdx, int count) {
        int weight = 0;
        int i = 0;
        while (weight < count) {
            weight += gapRuns[startIdx - i];
            i++;
        }
        // include trailing zeros
        while (startIdx - i > 0 && gapRuns[startIdx - i] == 0) {
            i++;
        }
        return i;
    }

    /**
     * Inclusive sum of gapRuns from index from to index to. It is 0 when from > to. With
     * {1,0,1,1}, sumRange(1, 3) is 2.
     */
    private static int sumRange(int from, int to) {
        int sum = 0;
        for (int k = from; k <= to; k++) {
            sum += gapRuns[k];
        }
        return sum;
    }

    private static boolean isCentredState() {
        // States 0, 8 and 10 centre item labels and put the row cursor left of the centre; other
        // states left-align.
        return (screenState == 0) || (screenState == 10) || (screenState == 8);
    }

    /**
     * Screen 19 paints nothing. Otherwise it clears or draws the background, then the frame. State
     * 26 shows only string 146 centred with the soft keys. All other states lay rows out downward
     * from drawY, 12 px per row and 6 px per spacer.
     */
    private static void paintMenu() {
        if (screenId != 19) {
            paintStatusBar();
            paintLayers();
            if (screenState == 26) {
                String title = getString(146);
                drawTextFull(bagList[0], 0, title, screenWidth() >> 1, screenHeight() >> 1, screenWidth(), screenHeight() >> 1, 0, 0x11);
                drawSoftKeys();
                return;
            }
            int selectY = drawY;
            if (pageSize != -1) {
                // An up arrow sits 6 px above the first row whenever paging is on, whatever
                // menuScroll is.
                drawArrow(2, (screenWidth() / 2) - 3, selectY - 6, 6, 15231032);
            }
            for (int i = 0; i < itemCount; i++) {
                // Items outside the window from menuScroll are neither drawn nor counted in
                // selectY, so the visible rows close up.
                if (pageSize == -1 || ((i >= menuScroll && i < menuScroll + countFittingOptions(menuScroll, pageSize)))) {
                    short line = menuTable[menuIds[stackDepth]][6 + i];
                    int fontId = 1;
                    // Font 0 marks the chosen row. While highlightPhase is odd the chosen row
                    // falls back to font 1, which makes it blink.
                    if ((choiceIndex == i) && (((highlightPhase & 1) == 0) || (highlightPhase == -1))) {
                        fontId = 0;
                    }
                    // A spacer moves down half a row and skips the cursor code below, so it can
                    // never show the row cursor.
                    if (menuTable[line][3] == 2) {
                        // blank spacer row
                        selectY += 6;
                        continue;
                    }
                    switch (menuTable[line][3]) {
                        // Label and value row. The label sits at x 2 and the value is
                        // right-aligned to 5 px from the right edge. Adjustable values get arrows
                        // on both sides.
                        case 1: {
                            if (menuTable[line][1] != -1) {

                                String optionName = menuTable[line][1] == -2
                                        ? getItemLabel(line)
                                        : getString(menuTable[line][1]);

                                bagList[1].setText(optionName);

                                String optionValue = "";
                                boolean isOndapter = false;

                                // The value shown is chosen by the row's string id in column 1.
                                // Rows taking their label from getItemLabel show a placeholder
                                // value unless their kind is 8.
                                switch (menuTable[line][1]) {
                                    case -2:
                                        if (menuTable[line][0] != 8) {
                                            optionValue = " <(TBD)>";
                                        }
                                        break;
                                    case 27:
                                        optionValue = musicEnabled ? getString(32) : getString(33);
                                        isOndapter = true;
                                        break;
                                    case 28:
                                        optionValue = sfxEnabled ? getString(32) : getString(33);
                                        isOndapter = true;
                                        break;
                                    case 29:
                                        // Shown one-based. For example, musicTrack 0 displays
                                        // "1".
                                        optionValue = musicTrack > -1
                                                ? ("" + (musicTrack + 1))
                                                : getString(33);
                                        isOndapter = true;
                                        break;
                                    case 30:
                                        optionValue = columnCount > -1
                                                ? ("" + (columnCount + 1))
                                                : getString(33);
                                        isOndapter = true;
                                        break;
                                    case 31:
                                        optionValue = active ? getString(32) : getString(33);
                                        isOndapter = true;
                                        break;
                                    case 117:
                                    case 118:
                                        // Rows 117 and 118 show string 0x77 + menuSelection[1], so
                                        // a selection of 1 shows string 0x78.
                                        optionValue = getString(0x77 + menuSelection[1]);
                                        isOndapter = true;
                                        break;
                                    case 0x7d:
                                        optionValue = GameState.musicOn
                                                ? getString(0x66)
                                                : getString(0x67);
                                        isOndapter = true;
                                        break;
                                    case 0x7e:
                                        optionValue = "" + GameState.musicVolume;
                                        isOndapter = true;
                                        break;
                                    case 0x7f:
                                        optionValue = "" + GameState.sfxVolume;
                                        isOndapter = true;
                                        break;

                                    case 0x80:
                                        optionValue = "" + GameState.brightness;
                                        isOndapter = true;
                                        break;

                                    case 0x81:
                                        optionValue = GameState.vibration
                                                ? getString(0x66)
                                                : getString(0x67);
                                        isOndapter = true;
                                        break;

                                    case 0x83:
                                        optionValue = GameState.autoSave
                                                ? getString(0x66)
                                                : getString(0x67);
                                        isOndapter = true;
                                        break;

                                    case 0x84:
                                        optionValue = "" + GameState.fontSize;
                                        isOndapter = true;
                                        break;

                                    case 0x85:
                                        optionValue = "" + GameState.difficulty;
                                        isOndapter = true;
                                        break;

                                    case 0x86:
                                        // True shows 3 and false shows 1.
                                        optionValue = "" + (GameState.lineMode ? 3 : 1);
                                        isOndapter = true;
                                        break;
                                    case 0xA3:
                                        optionValue = (musicEnabled
                                                ? getString(0xA8)
                                                : getString(0xA9));
                                        isOndapter = true;
                                        break;
                                    default:
                                        optionValue = "";
                                        break;
                                }

                                if (optionName != "") {
                                    drawText(bagList[1], fontId, optionName, 2, selectY, 20);
                                    drawText(bagList[1], fontId, optionValue, screenWidth() - 5, selectY, 24);
                                    // The left arrow ends one pixel before the value's right edge
                                    // minus Sprite.markerWidth, and the right arrow starts one
                                    // pixel past that edge.
                                    if (isOndapter) {
                                        int width = Sprite.markerWidth;
                                        drawArrow(0, (screenWidth() - 5) - width - 1, selectY + 2, 6, 15231032);

                                        drawArrow(1, (screenWidth() - 5) + 1, selectY + 2, 6, 15231032);
                                    }
                                } else {
                                    drawText(bagList[1], fontId, optionValue, screenWidth() >> 1, selectY, 0x11);
                                }
                            }
                            break;
                        }
                        // Multi-line text block centred over the rest of the screen. After it,
                        // selectY advances by (height + baseline) times (charWidths[0] - 1) on top
                        // of the usual 12. For example, 3 lines with height 10 and baseline 2 add
                        // 24.
                        case 5: {
                            int h = bagList[0].getHeight();
                            int base = bagList[0].getBaseline();
                            drawTextFull(
                                    bagList[0],
                                    0,
                                    menuTable[line][1] == -2
                                            ? getItemLabel(line)
                                            : getString(menuTable[line][1]),
                                    screenWidth() >> 1,
                                    selectY,
                                    screenWidth(),
                                    screenHeight() - selectY,
                                    0,
                                    0x11
                            );
                            selectY = selectY + (charWidths != null
                                    ? ((h + base) * (charWidths[0] - 1)) : 0);

                            // In states 10 and 29, the row after a text block is pinned to y 122
                            // plus the usual 12, whatever height the block took.
                            if (screenState == 10) {
                                selectY = 122;
                            } else if (screenState == 29) {
                                selectY = 122;
                            }
                            break;
                        }
                        // Slot picker with the label centred between two arrows. The left soft key
                        // is removed while the slot at cursorIndex2 has an empty name, and the row
                        // cursor is never drawn for this layout.
                        case 7: {
                            String slotLabel = getItemLabel(line);
                            bagList[1].setText(slotLabel);
                            int arrowOffset = (Sprite.markerWidth >> 1) + 1;
                            drawText(bagList[1], fontId, slotLabel, screenWidth() >> 1, selectY, 0x11);
                            drawArrow(0, (screenWidth() >> 1) - arrowOffset, selectY + 2, 6, 15231032);
                            drawArrow(1, (screenWidth() >> 1) + arrowOffset, selectY + 2, 6, 15231032);
                            assignSoftKeys(0, 5);
                            if (getSlotText(cursorIndex2).length() == 0) {
                                assignSoftKeys(-1, 5);
                            }
                            break;
                        }
                        // Text-entry box 80 px wide, centred, filled black with a white outline,
                        // showing inputBuffer.
                        case 8: {
                            int iconHeight = bagList[0].getHeight();
                            int iconBaseline = bagList[0].getBaseline();
                            setColor(0x000000);
                            fillRect(
                                    ((screenWidth() - 80) >> 1),
                                    selectY,
                                    80,
                                    iconHeight + iconBaseline + 1
                            );
                            setColor(0xffffff);
                            drawRect(
                                    ((screenWidth() - 80) >> 1),
                                    selectY - 1,
                                    80,
                                    iconHeight + iconBaseline + 1
                            );
                            int textY = selectY + (iconBaseline >> 1);
                            drawText(
                                    bagList[0],
                                    0,
                                    inputBuffer.toString(),
                                    screenWidth() >> 1,
                                    textY,
                                    0x11
                            );

                            // Setting the text here comes before Sprite.getBoxWidth is read for
                            // the caret position below.
                            bagList[0].setText(inputBuffer.toString());

                            if (fontId == 0) {
                                // The caret sits 2 px right of half the box width past the centre.
                                // With a 176 px screen and box width 40 it is at x 110, and it
                                // blinks on a 500 ms test.
                                int cursorX = ((screenWidth() + Sprite.getBoxWidth()) >> 1) + 2;
                                int cursorY = textY;
                                int cursorX2 = cursorX;

                                int textH = bagList[0].getHeight();
                                int cursorY2 = cursorY;
                                if (blink(500)) {
                                    setColor(0xffffff);
                                    drawLine(
                                            cursorX,
                                            cursorY,
                                            cursorX2,
                                            cursorY2 + textH);

                                }
                            }
                            break;
                        }
                        // Header row, right-aligned at width - width/32 (171 on a 176 px screen),
                        // always in font 1, with a divider drawn below the text height.
                        case 9: {
                            if (menuTable[line][1] != -1) {
                                int iconHeight;
                                iconHeight = bagList[0].getHeight();
                                String tt = menuTable[line][1] == -2
                                        ? getItemLabel(line)
                                        : getString(menuTable[line][1]);
                                paintDivider(selectY + iconHeight);
                                drawTextFull(
                                        bagList[0],
                                        1,
                                        tt,
                                        screenWidth() - (screenWidth() >> 5),
                                        selectY,
                                        screenWidth(),
                                        screenHeight(),
                                        0,
                                        0x18
                                );
                            }
                            break;
                        }
                        // Centred header row with the same divider, using the selection font.
                        case 10: {
                            if (menuTable[line][1] != -1) {
                                int iconHeight;
                                iconHeight = bagList[0].getHeight();
                                String txt = menuTable[line][1] == -2
                                        ? getItemLabel(line)
                                        : getString(menuTable[line][1]);
                                paintDivider(selectY + iconHeight);
                                drawText(
                                        bagList[0],
                                        fontId,
                                        txt,
                                        screenWidth() >> 1,
                                        selectY,
                                        0x11
                                );
                            }
                            break;
                        }
                        default: {
                            // By operator precedence, kind 6 rows are always hidden and kind 5
                            // rows are hidden only while ChoiceMenu is disabled. Subtracting 12
                            // cancels the step at the end of the loop, so a hidden row takes no
                            // space.
                            if (!(ChoiceMenu.isEnabled()) && (menuTable[line][0] == 0x5)
                                    || (menuTable[line][0] == 0x6)) {
                                selectY -= 12;
                                break;
                            }

                            if (menuTable[line][1] != -1) {
                                int font = fontId;
                                String tt;
                                if (menuTable[line][1] == -2) {
                                    tt = getItemLabel(line);
                                } else {
                                    tt = getString(menuTable[line][1]);
                                    // State 18 appends string 0xa7 to rows with string 0xa5 or
                                    // 0xa6; state 22 appends the iconTable strings for
                                    // cursorIndex.
                                    if ((screenState == 18) && ((menuTable[line][1] == 0xa5) || (menuTable[line][1] == 0xa6))) {
                                        tt += getString(0xa7);
                                    } else if (screenState == 22) {
                                        if (menuTable[line][1] == 19) {
                                            tt += " " + getString(iconTable[cursorIndex][0]);
                                        } else if (menuTable[line][1] == 20) {
                                            tt += " " + getString(iconTable[cursorIndex][0] + 1);
                                        } else if (menuTable[line][1] == 21) {
                                            tt += "\n" + getString(iconTable[cursorIndex][0] + 2);
                                        }
                                    }
                                }

                                // Rows with strings 6, 8 and 9 are drawn with the black flag and
                                // row 7 with the slot flag. drawItem gives both font 2 and a
                                // blinking marker.
                                boolean black = false;
                                if (((menuTable[line][1] == 6)
                                        || (menuTable[line][1] == 8)
                                        || (menuTable[line][1] == 9))) {
                                    black = true;
                                }

                                boolean slot3 = false;
                                if (menuTable[line][1] == 7) {
                                    slot3 = true;
                                }
                                drawItem(
                                        tt,
                                        selectY,
                                        font,
                                        black,
                                        slot3
                                );
                            }
                            break;
                        }
                    }
                    // Layout 7 rows never get the row cursor. In centred states the cursor sits 8
                    // px plus half the marker width left of centre; otherwise it is at x 7.
                    if (choiceIndex == i && menuTable[line][3] != 7) {
                        if (isCentredState()) {
                            rowCursor.setPosition(
                                    (screenWidth() / 2)
                                            - (Sprite.markerWidth / 2)
                                            - 8,
                                    selectY + 4);
                        } else {
                            rowCursor.setPosition(7, selectY + 4);
                        }
                        // The cursor is still positioned in state 1 and on layout 1 rows, but it
                        // is only drawn and animated in the other cases.
                        if ((screenState != 1) && (menuTable[line][3] != 1)) {
                            rowCursor.draw();
                            rowCursor.step();
                        }
                    }
                    selectY += 12;
                }
            }
            // The down arrow sits 2 px below the last row drawn.
            if (pageSize != -1) {
                drawArrow(
                        3,
                        (screenWidth() / 2) - 3,
                        selectY + 2,
                        6,
                        15231032);
            }
            drawHint();
            drawSoftKeys();
            return;
        }
    }

    /**
     * Fills labels with strings 0 to 8 after archive part 0 loads and before part 1 is loaded, so
     * labels must have at least 9 entries.
     */
    private static void loadStrings() {
        // languageIndex must index archiveNames, which has one entry.
        archivePath = archiveNames[languageIndex];
        GameCanvas.loadArchive(archivePath, 0);
        for (int i = 0; i < 9; i++) {
            labels[i] = getString(i);
        }
        loadArchive(archivePath, 1);
    }

    /**
     * States 2 and 30 clear to black and skip the background and the state-3 reset. Screen 14
     * clears to a solid colour and stops there. Otherwise the background image is drawn when a
     * redraw is pending, a listed state is active, dirty is set or an exit is pending, and state 3
     * also calls resetState afterwards.
     */
    private static void paintStatusBar() {
        if (screenState == 2 || screenState == 30) {
            clearScreen(0);
        } else if (screenId == 14) {
            clearScreen(312551);
            return;
        } else {
            if ((needsRedraw)
                    || (screenState == 0)
                    || (screenState == 8)
                    || ((screenId != 14) && (screenState == 1))
                    || ((screenId != 14) && (screenState == 10))
                    || (screenState == 7)
                    || (screenState == 9)
                    || (screenState == 21)
                    || (screenState == 22)
                    || (screenState == 3) || (screenState == 26)
                    || (dirty) || (pendingExit)
            ) {
                drawImage(backImage, 0, 0, 20);
            }
            if (screenState == 3) {
                resetState();
            }
        }
    }

    private static void paintLayers() {
        // Screens 10 and 11 get no frame.
        if (!((screenId >= 10) && (screenId <= 11))) {
            paintFrame();
        }
    }

    /**
     * Draws a 2 px band just above loc and a 1 px line at loc - 4, leaving a one-pixel gap at loc
     * - 3.
     */
    private static void paintDivider(int loc) {
        setColor(16297992);
        fillRect(0, loc - 2, screenWidth(), 2);
        fillRect(0, loc - 4, screenWidth(), 1);
    }

    private static void paintBackdrop() {
        drawImage(backImage, 0, 0, 0x14);
    }

    /**
     * While moved is false the marker snaps to y. While it is true, currentScroll moves half the
     * remaining distance each frame, and moved is cleared once the step rounds to 0. Example from
     * 40 to 60: 50, 55, 57, 58, 59, then a snap to 60.
     */
    private static void positionCursor(int textWidth, int y) {

        int h = bagList[1].getHeight();
        int base = bagList[1].getBaseline();
        if (!(moved)) {
            currentScroll = y + ((h - base) >> 1);
        } else {
            // ease halfway towards the target on every frame
            targetScroll = y + ((h - base) >> 1);
            int delta = (targetScroll - currentScroll) >> 1;
            if (delta == 0) {
                moved = false;
                currentScroll = targetScroll;
            } else {
                currentScroll += delta;
            }
        }

        // The marker is placed half the text width right of the screen centre, one pixel above the
        // eased y.
        scrollMarker.setPosition(
                (screenWidth() >> 1) + (textWidth >> 1),
                currentScroll - 1);

        scrollMarker.draw();
        scrollMarker.step();
    }

    private static void paintFrame() {
        if (screenId != 14) {
            int x = screenWidth() >> 1;
            // Frame 0 of widget 5 is painted at the top centre and frame 1 at the bottom centre.
            frameWidgets[5].paint(GameCanvas.g, 0, x, 0, 0);
            frameWidgets[5].paint(GameCanvas.g, 1, x, screenHeight(), 0);
        }
    }

    private static void fillBackground() {
        GameCanvas.g.setColor(1652563);
        GameCanvas.g.fillRect(0, 0, screenWidth(), screenHeight());
    }

    private static void refreshScreen() {
        // Outside screen 14 the status bar is repainted only when frameWidgets[0] or backImage is
        // set; screen 14 draws its bottom panel and clears in states 2 and 30.
        if (screenId != 14) {
            if ((!((frameWidgets[0] == null) && (backImage == null)))) {
                paintStatusBar();
            }
        } else {
            drawBottomPanel();
            if (screenState == 2 || screenState == 30) {
                clearScreen(0);

            }
        }
    }

    private static void drawWrappedText(String descriptions) {
        Sprite text = bagList[1];
        if (screenState == 2) {
            text = bagList[1];
        }
        // Menu 50's hint gets a trailing space before it is measured.
        if ((menuIds != null) && (menuIds[stackDepth] == 50)) {
            text.setText(descriptions + " ");
        } else {
            text.setText(descriptions);
        }


        int w = Sprite.markerWidth;
        int h = text.getBaseline();


        int off = 0;


        setColor(0);
        // If the measured text is wider than the screen, each space-separated word goes on its own
        // line, stepping down by half the baseline plus Sprite.lineSpacing. Each word is
        // re-measured to set its x. Consecutive spaces produce empty words, which still take a
        // line.
        if (w > screenWidth()) {
            // too wide for one line: draw word by word
            String word = "";
            // Running to i == length flushes the last word, which has no space after it.
            for (int i = 0; i <= descriptions.length(); i++) {
                if ((i == descriptions.length()) || descriptions.charAt(i) == ' ') {
                    text.setText(word);
                    drawText(
                            text,
                            0,
                            word,
                            (screenWidth() >> 1) - (Sprite.markerWidth >> 1),
                            off + (h >> 1),
                            20);
                    off += (h >> 1) + Sprite.lineSpacing;

                    word = "";
                } else {
                    word += descriptions.charAt(i);
                }
            }
        } else {
            drawText(
                    text,
                    1,
                    descriptions,
                    screenWidth() >> 1,
                    0 + (h >> 1) + 1,
                    0x11);
        }
    }

    private static void drawHint() {
        // Only positive hint ids in column 2 of the menu row show a hint; 0 and negative values
        // show none.
        if (menuTable[menuIds[stackDepth]][2] > 0) {
            String descriptions = getString(menuTable[menuIds[stackDepth]][2]);
            drawWrappedText(descriptions);
        }
    }

    /**
     * Rows with either flag switch to font 2. The blinking marker, placed right of centre by half
     * the marker width, is drawn unless its gate flag is off or blink(500) is true.
     */
    private static void drawItem(String lable, int selectY, int fontId, boolean isBlack, boolean isOndapter) {
        bagList[1].setText(lable);
        int iid = fontId;
        if (isBlack || isOndapter) {
            iid = 2;
        }
        // x is the centre in centred states, 2 in state 1 and 15 otherwise.
        if (isCentredState()) {
            drawText(bagList[1], iid, lable, screenWidth() >> 1, selectY, 0x11);
        } else if (screenState == 1) {
            drawText(bagList[1], iid, lable, 2, selectY, 20);
        } else {
            drawText(bagList[1], iid, lable, 15, selectY, 20);
        }
        if (isBlack || isOndapter) {
            if ((isBlack) && (!(allowInput))) {
                return;
            } else if ((isOndapter) && (!(allowHelp))) {
                return;
            }
            if (blink(500)) {
                return;
            }
            cursorSprites[1].paint(g, 2, (screenWidth() / 2) + (Sprite.markerWidth / 2),
                    selectY, 0, 0, 0);

        }
    }

    /**
     * Repaints only when needsRedraw is set. helpLabels holds pairs: the even entry is an item's
     * name and the odd entry is the title shown for the current choice. Here the chosen row uses
     * font 1 and the rest use font 0, the reverse of paintMenu.
     */
    private static void drawOptions() {
        int h = bagList[1].getHeight();
        int base = bagList[1].getBaseline();
        if (needsRedraw) {
            refreshScreen();
            drawText(bagList[1], 0, helpLabels[(choiceIndex << 1) + 1], screenWidth() >> 1, screenHeight() >> 4, 0x11);
            drawSoftKeys();

            int selectY = screenHeight() >> 2;
            // One row per archive name, each row height plus baseline apart, starting a quarter of
            // the way down the screen.
            for (int i = 0; i < archiveNames.length; i++) {
                int fontId = 0;
                if (choiceIndex == i) {
                    fontId = 1;
                }
                String item = helpLabels[(i << 1)];


                drawItem(item, selectY, fontId, false, false);
                selectY += (h + base);
            }
            // needsRedraw stays set while moved is true, so the list repaints every frame until
            // moved is cleared.
            if (!moved) {
                needsRedraw = false;
            }
        }
    }

    /**
     * Tests one bit of column 3 + oneIndex of the current slot. For example, bit 2 with oneIndex 1
     * reads column 4 with mask 4.
     */
    private static boolean testFlag(int bit, int oneIndex) {
        int status = counts[currentSlot][3 + oneIndex];

        if ((status & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests one bit of column 2 of the current slot.
     */
    private static boolean testBit(int bit) {
        int status = counts[currentSlot][2];
        if ((status & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }


    private static int itemCount;
    private static int drawY;
    private static int currentDirection;

    /**
     * Reads the slot's direction from column 11 into both pendingAction and currentDirection.
     * itemCount becomes levelData.length through the empty loop. The centre of the box that
     * frameWidgets[6] reports for that direction is found by treating p[0..1] and p[2..3] as
     * opposite corners: {10,20,50,60} gives centre (30, 40).
     */
    private static void initMenu() {
        pendingAction = counts[currentSlot][11];
        currentDirection = counts[currentSlot][11];
        int i = 0;

        for (int j = 0; j < levelData.length; i++, j++) {
        }


        itemCount = i;
        resetScroll();

        int[] p = new int[4];
        frameWidgets[6].getBounds(
                p,
                6,
                currentDirection,
                screenWidth() >> 1,
                screenHeight() >> 1, 0);
        centerX = p[0] + ((p[2] - p[0]) >> 1);
        centerY = p[1] + ((p[3] - p[1]) >> 1);

        moveState = 0;
        // The sound starts after the layout is set up.
        SoundPlayer.playSound(0, 0);
    }

    private static void resetScroll() {
        listLimit = 0x04;
        listPos = 0;
    }

    /**
     * Makes the slot current before resetSlot, because resetSlot works on currentSlot.
     */
    private static void setSlotText(int slot, String name) {
        currentSlot = slot;
        playerNames[slot] = name;
        resetSlot();
    }

    /**
     * Columns 0 and 1 become -1, columns 2 to 16 become 0, and then columns 2 to 6 are set to 1.
     * The slot's bit in dataCache[0x9a] is cleared too. currentSlot must be a valid row index.
     */
    private static void resetSlot() {
        for (int i = 0; i < 0x11; i++) {
            if (i > 1) {
                counts[currentSlot][i] = 0;
            } else {
                counts[currentSlot][i] = -1;
            }
        }
        counts[currentSlot][2] = 1;
        counts[currentSlot][3] = 1;
        counts[currentSlot][4] = 1;
        counts[currentSlot][5] = 1;
        counts[currentSlot][6] = 1;

        if (dataCache != null) {
            dataCache[0x9a] &= ~(1 << currentSlot);
        }
    }

    private static String getSlotText(int slot) {
        // Indices outside 0 to 2 return the empty string.
        if ((slot < 0x03) && (slot >= 0x00)) {
            return playerNames[slot];
        }
        return "";
    }

    public static final String getCurrentText() {
        return getSlotText(currentSlot);
    }

    /**
     * Only clearing the current slot resets its counters, and currentSlot becomes -1 afterwards,
     * so getCurrentText then returns "". The name is emptied and settings are repacked in either
     * case.
     */
    private static void clearSlot(int slot) {
        if (slot == currentSlot) {
            resetSlot();
            currentSlot = -1;
        }

        playerNames[slot] = "";
        packSettings();
    }

    private static void moveSelection() {

        // Acts only when there is more than one item and highlightPhase is -1 or lower. Up and
        // down are both checked, so holding both runs both blocks.
        if ((itemCount > 1) && (highlightPhase <= -1)) {
            // Up is keyStates 1 or 8 being negative, but menu 50 ignores key 8.
            if (((keyStates[1] < 0) || (keyStates[8] < 0))
                    && ((keyStates[8] >= 0) || (menuIds[stackDepth] != 50))) {
                if (choiceIndex > 0) {
                    choiceIndex--;
                    // Scrolls back only when the new choice has weight 1, some weight lies before
                    // menuScroll and at most 1 lies between the window start and the choice.
                    if (pageSize != -1 && gapRuns != null && gapRuns[choiceIndex] == 1) {
                        if (sumRange(0, menuScroll) > 1 && sumRange(menuScroll, choiceIndex) <= 1) {
                            menuScroll -= countRunBack(menuScroll, 1);
                        }
                    }
                } else {
                    // Wrapping to the last item sets menuScroll so that the window ends on it.
                    choiceIndex = itemCount - 1;

                    if (pageSize != -1) {
                        menuScroll =
                                itemCount - 1 - countRunBack(itemCount - 1, (pageSize - 1));
                    }
                }
                needsRedraw = true;
                // States 24 and 25 stop before skipping rows and before updating the soft keys.
                if ((screenState == 24) || (screenState == 25)) {
                    moved = true;
                    return;
                }
                // skip rows that cannot be selected
                if (menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][1] == -1
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x02
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x03
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x04
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x09
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x05
                        || !(ChoiceMenu.isEnabled()) && (menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][0] == 0x5)
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][0] == 0x6) {
                    // The recursive call reads the same key states, so it keeps stepping in the
                    // same direction until it lands on a selectable row.
                    moveSelection();
                }
                moved = true;
            }

            // Down is keyStates 2 or 14, and menu 50 ignores key 14.
            if (((keyStates[2] < 0) || (keyStates[14] < 0))
                    && ((keyStates[14] >= 0) || (menuIds[stackDepth] != 50))) {
                if (choiceIndex < itemCount - 1) {
                    choiceIndex++;
                    // Scrolls forward only when the weight from the window start to the end
                    // exceeds pageSize and the weight up to the choice exceeds pageSize - 1.
                    if (pageSize != -1 && gapRuns != null && gapRuns[choiceIndex] == 1) {
                        if (sumRange(menuScroll, gapRuns.length - 1) > pageSize
                                && sumRange(menuScroll, choiceIndex) > pageSize - 1) {
                            menuScroll += countFittingOptions(menuScroll, 1);
                        }
                    }
                } else {
                    // Wrapping to the first item also returns the window to the top.
                    choiceIndex = 0;
                    if (pageSize != -1) {
                        menuScroll = 0;
                    }
                }
                needsRedraw = true;
                if ((screenState == 24) || (screenState == 25)) {
                    moved = true;
                    return;
                }
                // skip rows that cannot be selected
                if (menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][1] == -1
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x02
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x03
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x04
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x09
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x05
                        || !(ChoiceMenu.isEnabled()) && (menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][0] == 0x5)
                        || menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][0] == 0x6) {
                    moveSelection();
                }
                moved = true;
            }

            // State 24 keeps its current soft keys. A selected text-entry row gets left soft key 7
            // only while inputBuffer is not empty; every other row uses columns 4 and 5 of the
            // menu row.
            if (needsRedraw) {
                if ((screenState == 24)) {
                    return;
                }
                if (choiceIndex < itemCount) {
                    if (menuTable[menuTable[menuIds[stackDepth]][6 + choiceIndex]][3] == 0x08) {
                        if (inputBuffer.length() > 0) {
                            assignSoftKeys(7, menuTable[menuIds[stackDepth]][5]);
                        } else {
                            assignSoftKeys(-1, menuTable[menuIds[stackDepth]][5]);
                        }
                        return;
                    }
                }
                assignSoftKeys(
                        menuTable[menuIds[stackDepth]][4],
                        menuTable[menuIds[stackDepth]][5]);
            }
        }
    }

    /**
     * Builds labels for rows whose string id is -2, choosing by the row kind in column 0.
     */
    private static String getItemLabel(int item) {
        String label = null;
        switch (menuTable[item][0x0]) {
            case 8:
                label = getString(111);
                break;
            // Kinds 12 to 14 map to slots 0 to 2, and an empty or null name shows string 14.
            case 12:
            case 13:
            case 14:
                label = getSlotText(menuTable[item][0] - 12);
                if (label == null || label.length() == 0) {
                    label = getString(14);
                }
                break;
            // An empty slot shows string 16 with its one-based number, so an empty cursorIndex2 of
            // 1 gives string 16 followed by " 2".
            case 17:
                label = getSlotText(cursorIndex2);
                if (label.length() == 0) {
                    label = getString(16) + " " + (cursorIndex2 + 1);
                }
                break;
            case 23:
                label = "(LEVEL INFO)";
                break;
            default:
                label = "(DYNAMIC ENTRY)";
                break;
        }
        return label;
    }
}

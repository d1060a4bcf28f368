/*
 * Draws and handles input for one frame of the screen named by screenState. The screens are yes/no
 * dialogs, a paged text viewer with scrolling, a timed series of sliding messages, a six-slot map
 * with a gliding crosshair and a detail panel, a language list, a screen with a heading, a
 * four-step cursorEffect carousel, and generic menus with option toggles and multi-tap text entry.
 * handleScreen, the only method, reads the frame's key once into lastKey and also polls keyStates,
 * where a negative entry counts as pressed. All state sits in static fields, and the moved flag
 * decides on most screens whether a redraw happens this frame. After the screen branch, two
 * one-shot frame counters, blink and promptDelay, may call handleInputTick or handleSelectTick.
 */
import javax.microedition.lcdui.Image;

/**
 * Every field here is static, so screen state is shared class-wide rather than held per object,
 * even though instance keeps a reference to one.
 */
public final class CardGame extends GameCanvas {
    private static int statusValue;
    private static int countValue;
    private static int limitValue;
    public static int[][] levelData;
    public static byte[][] levelBytes;
    public static byte[] rawData;
    /**
     * Six rows, one per map slot. Column 0 equals the row's own index and becomes pendingAction.
     * Columns 1 to 4 give the slot reached from here by the keyStates pairs [1]/[8], [2]/[14],
     * [3]/[10] and [4]/[12]. Example: from row 2 the [2]/[14] pair leads to slot 5, while [1]/[8]
     * stays on 2.
     */
    private static int[][] transitionTable = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2},
            {5, 2, 0, 5, 5}};
    public static int[] cursorPos;
    /**
     * When true, the map screen ignores key input and hides its soft keys and blinking hint
     * frames; handleScreen never changes it.
     */
    private static boolean paused = false;
    public static Sprite[] sprites;
    private static Sprite[] frameWidgets;
    public static Sprite[] bagList;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    public static boolean optionFlag = true;
    /**
     * Reused per screen: on the paged viewer it is the scroll step within the current page, 0 to
     * maxPage; on the map screen it is the selected slot, copied from transitionTable column 0 on
     * each move.
     */
    private static int pendingAction;
    private static boolean confirmYes;
    /**
     * Characters typed by multi-tap entry, kept to at most five.
     */
    private static StringBuffer inputBuffer;
    public static int[] menuSelection;
    private static int screenState;
    public static byte gameMode;
    public static Pile focusItem;
    private static String currentLabel;
    /**
     * Set when input or a repaint request changes what is shown; most branches redraw only while
     * it is true and clear it afterwards unless continuousRedraw is set.
     */
    public static boolean moved;
    private static boolean fullRedraw;
    private static boolean pendingExit;
    public static int counter;
    public static boolean loopAgain;
    public static boolean gameOver;
    /**
     * Slot index where bonusBoard plays on the map; 0 means none, and it returns to 0 once the
     * animation reports done.
     */
    private static int bonusKind;
    /**
     * Accumulated frameTime since the last keypad press in text entry; above 800 a repeat of the
     * same key appends instead of cycling.
     */
    private static int numberModulus;
    /**
     * Position in the current key's letter list that the next repeat press of that key writes.
     */
    private static int charIndex;
    private static int keyCode;
    /**
     * Keypad code of the previous text-entry press, set to 0 after a delete so the next press
     * never counts as a repeat.
     */
    private static int lastKeyCode;
    /**
     * frameTime accumulated while a message is held still on the sliding-message screen; past 5000
     * the hold ends.
     */
    private static int counterA;
    /**
     * Width in pixels of the incoming message's strip during a slide, growing by 5 per frame.
     */
    private static int counterB;
    /**
     * True while a message is held still, false while the next one slides in from the right edge.
     */
    private static boolean canAdvance;
    public static boolean hardMode;
    public static CardGame instance;
    private static SoundPlayer cursorEffect;
    public static SoundPlayer bonusBoard;
    public static SoundPlayer effectBoard;
    private static SoundPlayer rowCursor;
    private static SoundPlayer cursorPanel;
    public static Image backBuffer;
    private static int[] menuIds;
    private static int stackDepth;
    private static int selectedIndex;
    private static int itemCount;
    private static boolean exitRequested = false;
    /**
     * Map screen phase: 0 idle, 1 crosshair gliding toward targetX/targetY, 2 snap to the target,
     * 3 detail panel revealing, 4 detail panel open with its row list.
     */
    private static int moveState;
    /**
     * Map slot 0 to 5 under the crosshair, and the transitionTable row used for the next move.
     */
    private static int currentDirection;
    /**
     * Crosshair position on the map, eased toward targetX/targetY while moveState is 1.
     */
    private static int centerX;
    private static int centerY;
    private static int targetX;
    private static int targetY;
    /**
     * Row count for the open detail panel; listPos stays below it.
     */
    private static int listLimit;
    /**
     * Selected row of the detail panel, reset to 0 each time the panel finishes opening.
     */
    private static int listPos;
    private static int frameCounter2;
    /**
     * Drives the diagonal light sweep over an unlocked slot header; the wrap rule is where it
     * advances.
     */
    private static int sweepPos = 0;
    private static int sweepStep = 5;
    /**
     * Width in pixels revealed so far while the detail panel opens; blinkStep is added each frame,
     * and blinkStep itself grows by 5.
     */
    private static int blinkTimer2 = 1;
    private static int blinkStep = 0;
    /**
     * String ids shown in the detail panel, one array per panel row. Each row ends in 118, which
     * is read from rawData. The other ids read levelData columns numbered consecutively across
     * rows, with the 118 entries not counted.
     */
    private static int[][] slotLabels = {{125, 126, 127, 118}, {128, 131, 118}, {133, 118}, {135, 118}};
    public static int[][] counts;
    public static int cursor;
    private static int lastKey;
    private static int cursorIndex2;
    private static int promptTextId;
    private static int yesTextId;
    private static int noTextId;
    private static int maxPage;
    private static int pageLabelKey;
    /**
     * String id of the page on the paged viewer, kept within minPage to pageCount; the page
     * counter numbers pages from minPage.
     */
    private static int pageIndex;
    /**
     * pageIndex whose text is currently wrapped and cached; a mismatch triggers re-wrapping.
     */
    private static int lastPage;
    private static int minPage;
    private static int pageCount;
    private static boolean continuousRedraw;
    private static int blink = -1;
    private static int promptDelay = -1;
    /**
     * String id of the message on the sliding-message screen; id nextState + 1 is the one that
     * slides in over it.
     */
    private static int nextState;
    public static int level;
    private static boolean stageFinished = false;
    /**
     * Result of wrapText for the current page; only element 0 is read, to compute maxPage.
     */
    private static short[] charWidths;
    private static int languageIndex;
    private static boolean confirmRequested;
    private static String archivePath;
    public static int menuValue;
    public static boolean active;
    public static int currentSlot;
    public static int slotCount;
    public static int slotOffset;
    public static int selectedSlot;
    public static Pile currentLevel;
    public static Pile player;
    public static int totalScore;
    public static int bestScore;

    /**
     * Called once per frame; each branch both draws and consumes input for its screen. Branches
     * that return early skip the blink and promptDelay counters at the end.
     */
    private static void handleScreen() {
        // A repaint request forces a redraw this frame and clears the dialog choice flag
        // confirmYes.
        if (GameCanvas.repaintRequested) {
            confirmYes = false;
            moved = true;
            fullRedraw = true;
        }
        // Read once so every branch sees the same key; text entry may set it to -1 to consume the
        // key.
        lastKey = getLastKey();
        switch (screenState) {
        case -1:
        case 17:
        case 20:
        case 28:
        case 31:
        // Confirmation dialogs repaint the status bar, layers and prompt every frame regardless of
        // moved. The prompt is formatted from promptTextId, and the two choices come from
        // yesTextId and noTextId.
        case 32: {
            paintStatusBar();
            paintLayers();
            String label = formatMessage(promptTextId);
            drawChoiceDialog(label, getString(yesTextId), getString(noTextId), confirmYes);
            drawSoftKeys();
            pendingExit = false;
            handleSelectTick();
            // Returning here also skips the blink and promptDelay updates at the end of the method
            // for this frame.
            if (moved && menuIds[stackDepth] == 33) {
                return;
            }
            break;
        }
        case 2: {
            // The [1]/[8] pair scrolls back and wins over [2]/[14], which scrolls forward;
            // scrolling stays within 0 to maxPage.
            if (keyStates[1] >= 0 && keyStates[8] >= 0) {
                if (keyStates[2] < 0 || keyStates[14] < 0) {
                    if (pendingAction < maxPage) {
                        pendingAction++;
                    }
                    moved = true;
                }
            } else {
                if (pendingAction > 0) {
                    pendingAction--;
                }
                moved = true;
            }
            // The [3]/[10] pair goes to the previous page and wins over [4]/[12]; pageIndex is
            // clamped to minPage..pageCount.
            if (keyStates[3] >= 0 && keyStates[10] >= 0) {
                if (keyStates[4] < 0 || keyStates[12] < 0) {
                    pageIndex++;
                    if (pageIndex > pageCount) {
                        pageIndex = pageCount;
                    }
                    moved = true;
                }
            } else {
                pageIndex--;
                if (pageIndex < minPage) {
                    pageIndex = minPage;
                }
                moved = true;
            }
            // Only on a page change: the page string is fetched and wrapped to 108 pixels while
            // pack 3 is selected, then pack 1 is selected again, and scrolling restarts at 0.
            if (lastPage != pageIndex) {
                selectPack(archivePath, 3);
                currentLabel = getString(pageIndex);
                charWidths = bagList[0].wrapText(currentLabel, 108);

                pendingAction = 0;
                // Last scroll step at 12 units per step. A first wrapText value of 30 gives 30 /
                // 12 = 2, which has a remainder, so maxPage is 2. A value of 24 gives 2 - 1 = 1,
                // because an exact multiple needs no extra step.
                maxPage = (charWidths[0] / 12 - (charWidths[0] % 12 == 0 ? 1 : 0));

                selectPack(archivePath, 1);
                lastPage = pageIndex;
            }
            // The page area is cleared and framed only when something changed.
            if (moved) {
                refreshScreen();
                paintFrame();
                drawSoftKeys();
            }
            String hint = getString(pageLabelKey);
            String pageText = currentLabel;
            int pending = pendingAction;
            int maxIndex = maxPage;
            int index = pending;
            String text = pageText;
            String hintText = hint;
            if (moved) {
                // Each arrow is drawn twice, first in white and then in a second color offset by
                // one or two pixels. The arrows mark that more text lies before or after the
                // visible part.
                if (index > 0) {
                    drawArrow(2, 59, 14, 7, 0xffffff);
                    drawArrow(2, 61, 15, 3, 0xe86838);
                }
                if (index < maxIndex) {
                    drawArrow(3, 59, 143, 7, 0xffffff);
                    drawArrow(3, 61, 144, 3, 0xe86838);
                }
                // The scroll step becomes a text offset of 12 per step, so step 2 starts drawing
                // at offset 24.
                int offset = index * 12;
                drawTitle(hintText);
                if (screenState == 2) {
                    drawWrappedText(bagList[0], 0, text, 10, screenHeight() >> 1, 108, 135, offset, 12, 18);
                } else {
                    drawWrappedText(bagList[0], 0, text, 10, 25, 108, 135, offset, 12, 20);
                }
            }
            // The page counter appears only when there is more than one page. With minPage 40,
            // pageCount 43 and pageIndex 41 it reads 2 / 4, and the side arrows are hidden on the
            // first and last page.
            if (moved && pageCount - minPage > 0) {
                int page = pageIndex - minPage + 1;
                int totalPages = pageCount - minPage + 1;
                drawWrappedText(bagList[0], 0, new StringBuffer().append(page).append(" / ").append(totalPages).toString(),
                        screenWidth() >> 1, screenHeight() - 2, 108, 135, 0, 12, 33);

                if (screenState == 2) {
                    if (page != totalPages) {
                        drawArrow(1, screenWidth() - 2 - 4, screenHeight() >> 1, 4, 0xffffff);
                    }
                    if (page != 1) {
                        drawArrow(0, 6, screenHeight() >> 1, 4, 0xffffff);
                    }
                } else {
                    if (page != totalPages) {
                        drawArrow(1, (screenWidth() >> 1) + 12, screenHeight() - 7, 4, 0xffffff);
                    }
                    if (page != 1) {
                        drawArrow(0, (screenWidth() >> 1) - 12, screenHeight() - 7, 4, 0xffffff);
                    }
                }
            }
            // Cleared so the next frame redraws only if input moves the view.
            moved = false;
            handleInputTick();
            break;
        }
        case 3: {
            // Sliding-message screen: input is ticked first, then the whole screen is refreshed
            // every frame.
            handleInputTick();
            Sprite bar = bagList[0];
            GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
            moved = true;
            refreshScreen();
            if (canAdvance) {
                // Hold phase: once more than 5000 frameTime has passed, either the sequence ends
                // or the slide phase begins with an empty strip.
                if ((counterA += frameTime) > 5000) {
                    // From message id 95 on, the end of the hold synthesizes a press of key 19,
                    // ticks input and exits the application.
                    if (nextState >= 95) {
                        keyStates[19] = -1;
                        handleInputTick();
                        GameCanvas.exitApp();
                        break;
                    }
                    canAdvance = false;
                    counterB = 0;
                }
                drawTextArea(bar, 0, formatMessage(nextState), screenWidth() >> 1, screenHeight() >> 1, screenWidth(), screenHeight(), 0, 3);
            } else {
                // Slide phase: the strip for message nextState + 1 widens 5 pixels per frame from
                // the right edge. Once it exceeds screen width + 10 the hold phase restarts and
                // nextState moves on; on a 128-pixel-wide screen that takes 28 frames.
                if ((counterB += 5) > screenWidth() + 10) {
                    canAdvance = true;
                    counterA = 0;
                    counterB = screenWidth();
                }
                // Below id 75 the outgoing message is not drawn during the slide, so the new one
                // appears over an empty area.
                if (nextState >= 75) {
                    GameCanvas.graphics.setClip(0, 20, screenWidth() - counterB, screenHeight() - 40);
                    drawTextArea(bar, 0, formatMessage(nextState), screenWidth() >> 1, screenHeight() >> 1, screenWidth(), screenHeight(), 0, 3);
                }
                // The incoming strip is clipped to the band between the 20-pixel bars at top and
                // bottom.
                GameCanvas.graphics.setClip(screenWidth() - counterB, 20, counterB, screenHeight() - 40);
                drawTextArea(bar, 0, formatMessage(nextState + 1), screenWidth() >> 1, screenHeight() >> 1, screenWidth(), screenHeight(), 0, 3);
                // nextState advances only after this frame has drawn both messages with the old
                // ids.
                if (canAdvance) {
                    nextState++;
                }
            }
            GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
            // Black bars over the top and bottom 20 pixels frame the text band.
            setDrawColor(0);
            fillArea(0, 0, screenWidth(), 20);
            fillArea(0, screenHeight() - 20, screenWidth(), 20);

            drawSoftKeys();
            break;
        }
        case 4: {
            // Frame counter cycling 0, 1, 2, 3.
            frameCounter2 = frameCounter2 + 1 & 3;
            int direction = currentDirection;
            updateState();
            if (!paused) {
                // A pending exit ends the stage and leaves the branch before key handling or
                // drawing.
                if (exitRequested) {
                    finishStage();
                    stageFinished = true;

                    handleEvent(10);
                    exitRequested = false;
                    break;
                }
                // Only the first pressed pair counts, in the order [1]/[8], [2]/[14], [3]/[10],
                // [4]/[12], and each picks the matching transitionTable column.
                if (keyStates[1] >= 0 && keyStates[8] >= 0) {
                    if (keyStates[2] >= 0 && keyStates[14] >= 0) {
                        if (keyStates[3] >= 0 && keyStates[10] >= 0) {
                            if (keyStates[4] < 0 || keyStates[12] < 0) {
                                direction = transitionTable[currentDirection][4];
                            }
                        } else {
                            direction = transitionTable[currentDirection][3];
                        }
                    } else {
                        direction = transitionTable[currentDirection][2];
                    }
                } else {
                    direction = transitionTable[currentDirection][1];
                }
                // A move is refused while the detail panel is opening or open. Otherwise the
                // crosshair gets a new target at the middle of the chosen slot's part bounds and
                // starts gliding.
                if (direction != currentDirection && moveState != 4 && moveState != 3) {
                    currentDirection = direction;
                    pendingAction = transitionTable[currentDirection][0];
                    moveState = 1;
                    int[] bounds = new int[4];
                    frameWidgets[6].getPartBounds(bounds, 6, pendingAction, screenWidth() >> 1, screenHeight() >> 1, 0);

                    // Bounds hold two corners, so the midpoint is the first corner plus half the
                    // span: x from 10 to 30 gives 10 + 10 = 20.
                    targetX = bounds[0] + (bounds[2] - bounds[0] >> 1);
                    targetY = bounds[1] + (bounds[3] - bounds[1] >> 1);
                    resetScroll();
                    moved = true;
                } else if (moveState == 0 && (keyStates[18] < 0 || keyStates[5] < 0 || keyStates[11] < 0)) {
                    if (testBit(pendingAction)) {
                        blinkStep = 7;
                        blinkTimer2 = 1;
                        moveState = 3;
                        bonusBoard.setIndex(1, 1);
                        bonusBoard.setPosition(centerX, centerY);
                    }
                } else if (keyStates[19] < 0) {
                    if (moveState >= 3) {
                        moveState = 0;
                        moved = true;
                    } else {
                        handleInputTick();
                        break;
                    }
                }
            }
            switch (moveState) {
            default:
                break;
            case 2:
                centerX = targetX;
                centerY = targetY;
                moveState = 0;
                moved = true;
                break;
            case 1:
                // Each frame halves the remaining distance: from 0 toward 10 the crosshair goes 5,
                // 7, 8, 9. Then (10 - 9) >> 1 is 0, so state 2 snaps it to 10 on the next frame.
                centerX += targetX - centerX >> 1;
                centerY += targetY - centerY >> 1;
                if (targetX - centerX >> 1 == 0 && targetY - centerY >> 1 == 0) {
                    moveState = 2;
                }
                moved = true;
                break;
            case 3:
                // Accelerating reveal: widths 13, 30, 52, 79, 111, 148, 190 and 237, then 289
                // passes 240 on the ninth frame, and the panel opens with row 0 selected.
                blinkStep += 5;
                blinkTimer2 += blinkStep;
                if (blinkTimer2 > 240) {
                    moveState = 4;
                    listPos = 0;
                }
                break;
            case 4:
                // In the open panel, the [1]/[8] pair moves the selection back and [2]/[14]
                // forward, within 0 to listLimit - 1. Selection is passed on as a tick only for a
                // row that passes testFlag.
                if (!testFlag(pendingAction, listPos)) {
                    assignSoftKeys(-1, 5);
                }
                if (keyStates[1] >= 0 && keyStates[8] >= 0) {
                    if (keyStates[2] >= 0 && keyStates[14] >= 0) {
                        if ((keyStates[18] < 0 || keyStates[5] < 0 || keyStates[11] < 0) && testFlag(pendingAction, listPos)) {
                            handleInputTick();
                        }
                    } else if (listPos < listLimit - 1) {
                        listPos++;
                        moved = true;
                    }
                } else if (listPos > 0) {
                    listPos--;
                    moved = true;
                }
                break;
            }
            // Soft key 0 is offered only when the crosshair is not gliding, the slot passes
            // testBit, and, with the panel opening or open, the selected row passes testFlag.
            // Otherwise it is cleared with -1.
            if (moveState != 1 && testBit(pendingAction)) {
                if (moveState != 4 && moveState != 3 || testFlag(pendingAction, listPos)) {
                    assignSoftKeys(0, 5);
                } else {
                    assignSoftKeys(-1, 5);
                }
            } else {
                assignSoftKeys(-1, 5);
            }
            // The backdrop is painted into the offscreen image only on change; its sprite is
            // loaded from pack /5 the first time it is needed.
            if (moved) {
                if (frameWidgets[7] == null) {
                    openPack("/5");
                    frameWidgets[7] = new Sprite();
                    frameWidgets[7].load(getResource(7), 0);
                    closePack();
                }
                frameWidgets[7].drawFrame(GameCanvas.offscreen.getGraphics(), 2, screenWidth() >> 1, screenHeight() >> 1, 0);
            }
            // The offscreen backdrop is copied to the screen every frame, and everything below is
            // drawn over it.
            GameCanvas.drawImageAt(GameCanvas.offscreen, 0, 0, 20);
            // Slots failing testBit show frame 0 of frameWidgets[4], or the animated cursorPanel
            // when selected; the others show their own part.
            for (int slot = 0; slot < 6; slot++) {
                int[] bounds = new int[4];
                frameWidgets[6].getPartBounds(bounds, 6, slot, screenWidth() >> 1, screenHeight() >> 1, 0);
                if (!testBit(slot)) {
                    if (slot != currentDirection) {
                        frameWidgets[4].drawFrame(GameCanvas.graphics, 0, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1] + (bounds[3] - bounds[1] >> 1), 0);
                    } else {
                        cursorPanel.setPosition(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1] + (bounds[3] - bounds[1] >> 1));
                        cursorPanel.draw();
                    }
                } else {
                    frameWidgets[6].drawPart(GameCanvas.graphics, 6, slot, screenWidth() >> 1, screenHeight() >> 1, 0);
                    // frameCount % 12 > 6 holds for remainders 7 to 11, so the selected slot
                    // flashes frame 11 on five frames in every twelve.
                    if (slot == currentDirection && frameCount % 12 > 6) {
                        frameWidgets[6].drawFrame(GameCanvas.graphics, 11, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1] + (bounds[3] - bounds[1] >> 1), 0);
                    }
                }
            }
            // bonusBoard plays near the top-left corner of slot bonusKind until it is done.
            if (bonusKind != 0) {
                int[] bounds = new int[4];
                frameWidgets[6].getPartBounds(bounds, 6, bonusKind, screenWidth() >> 1, screenHeight() >> 1, 0);
                if (!bonusBoard.isDone()) {
                    bonusBoard.setPosition(bounds[0] + 3, bounds[1] + 2);
                    bonusBoard.draw();
                    bonusBoard.step();
                } else {
                    bonusKind = 0;
                }
            }
            if (moveState != 3 && moveState != 4) {
                cursorPanel.step();
            }
            // Crosshair: four lines from the screen edges stop 5 pixels short of the center,
            // around a 10 by 10 box.
            int drawX = centerX;
            int drawY = centerY;
            GameCanvas.setClipArea(0, 0, screenWidth(), screenHeight());
            GameCanvas.setDrawColor(0xffffff);
            GameCanvas.drawLineSegment(0, drawY, drawX - 5, drawY);
            GameCanvas.drawLineSegment(drawX + 5 + 1, drawY, screenWidth(), drawY);
            GameCanvas.drawLineSegment(drawX, 0, drawX, drawY - 5);
            GameCanvas.drawLineSegment(drawX, drawY + 5 + 1, drawX, screenHeight());
            GameCanvas.drawFrameRect(drawX - 5, drawY - 5, 10, 10);
            if (moveState != 3 && moveState != 4) {
                // With the panel closed, the selected slot's header frame is drawn at -4, -33.
                // Hint frames 7 to 10 blink on the crosshair for each direction whose target is
                // another slot passing testBit.
                frameWidgets[6].drawFrame(GameCanvas.graphics, pendingAction, -4, -33, 0);
                if (!paused && frameCount % 12 > 6) {
                    if (transitionTable[currentDirection][0] != transitionTable[currentDirection][1] && testBit(transitionTable[currentDirection][1])) {
                        frameWidgets[6].drawFrame(GameCanvas.graphics, 7, centerX, centerY, 0);
                    }
                    if (transitionTable[currentDirection][0] != transitionTable[currentDirection][2] && testBit(transitionTable[currentDirection][2])) {
                        frameWidgets[6].drawFrame(GameCanvas.graphics, 8, centerX, centerY, 0);
                    }
                    if (transitionTable[currentDirection][0] != transitionTable[currentDirection][3] && testBit(transitionTable[currentDirection][3])) {
                        frameWidgets[6].drawFrame(GameCanvas.graphics, 9, centerX, centerY, 0);
                    }
                    if (transitionTable[currentDirection][0] != transitionTable[currentDirection][4] && testBit(transitionTable[currentDirection][4])) {
                        frameWidgets[6].drawFrame(GameCanvas.graphics, 10, centerX, centerY, 0);
                    }
                }
                // A slot failing testBit gets a fresh noise header every frame.
                if (!testBit(pendingAction)) {
                    int[] bounds = new int[4];
                    frameWidgets[6].getFrameBounds(bounds, pendingAction, screenWidth() >> 1, screenHeight() >> 1, 0);
                    // random grey noise over a locked slot, mirrored so both halves match
                    int[] pattern = new int[1775];
                    int length = pattern.length;
                    // Each value is written at both ends of the array. Since 1775 is odd, 887
                    // pairs are written and entry 887 keeps its initial 0.
                    for (int pair = 0; pair < length >> 1; pair++) {
                        int low = GameCanvas.randomInt(0, 7) << 1;
                        int high = GameCanvas.randomInt(0, 15);
                        // The same byte, high * 16 + low, fills all four bytes, so red, green and
                        // blue are equal and the pixel is grey; low is even, from 0 to 14. Alpha
                        // is ignored because the last drawRGB argument is false.
                        int packed = low | high << 4 | low << 8 | high << 12 | low << 16 | high << 20 | low << 24 | high << 28;
                        pattern[pair] = packed;
                        pattern[length - 1 - pair] = packed;
                    }

                    // Three strips, 18, 18 and 20 pixels wide and 38 high at x = 1, 19 and 37,
                    // cover x 1 to 56. Each reads rows 25 entries apart from the start of pattern,
                    // so at most the first 945 entries are shown.
                    GameCanvas.graphics.drawRGB(pattern, 0, 25, 1, 2, 18, 38, false);
                    GameCanvas.graphics.drawRGB(pattern, 0, 25, 19, 2, 18, 38, false);
                    GameCanvas.graphics.drawRGB(pattern, 0, 25, 37, 2, 20, 38, false);
                } else {
                    // An unlocked header instead gets a band of eight diagonal white lines,
                    // clipped to the header box at x 1 to 58 and y 2 to 39.
                    GameCanvas.graphics.setClip(1, 2, 58, 38);
                    GameCanvas.graphics.setColor(16777215);

                    // After the first pass, the band's offset lineX runs 0, 5, 10 up to 125. The
                    // step that would reach 130 resets sweepPos to 12, which is lineX 0.
                    sweepPos += sweepStep;
                    if (-12 + sweepPos > 128) {
                        sweepPos = 12;
                    }
                    int lineX = -12 + sweepPos;
                    GameCanvas.graphics.drawLine(lineX + 7, 1, lineX, 39);
                    GameCanvas.graphics.drawLine(lineX + 8, 1, lineX + 1, 39);
                    GameCanvas.graphics.drawLine(lineX + 10, 1, lineX + 3, 39);
                    GameCanvas.graphics.drawLine(lineX + 11, 1, lineX + 4, 39);
                    GameCanvas.graphics.drawLine(lineX + 12, 1, lineX + 5, 39);
                    GameCanvas.graphics.drawLine(lineX + 13, 1, lineX + 6, 39);
                    GameCanvas.graphics.drawLine(lineX + 14, 1, lineX + 7, 39);
                    GameCanvas.graphics.drawLine(lineX + 15, 1, lineX + 8, 39);

                    GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
                }
            } else {
                // Panel view: bonusBoard keeps playing, and while the panel opens everything is
                // clipped to the revealed width.
                if (!bonusBoard.isDone()) {
                    bonusBoard.draw();
                    bonusBoard.step();
                }
                if (moveState == 3) {
                    GameCanvas.graphics.setClip(0, 0, Math.min(screenWidth(), blinkTimer2), screenHeight());
                }
                fillBackground(312551);

                GameCanvas.graphics.setColor(16743936);
                GameCanvas.graphics.drawRect(4, 59, 120, 41);
                GameCanvas.graphics.drawRect(4, 102, 120, 43);

                drawText(bagList[1], 1, getString(124), screenWidth() >> 1, 10, 3);

                frameWidgets[6].drawFrame(GameCanvas.graphics, pendingAction, 32, -16, 0);

                // Four panel rows, 10 pixels apart starting at y 64, are labelled with strings 113
                // to 116 in upper case.
                int rowY = 5;
                for (int row = 0; row < 4; row++) {
                    int rowState = 0;
                    SoundPlayer panel = cursorPanel;
                    // rowState 2 marks a row failing testFlag. The selected row gets an animated
                    // marker (rowCursor for an open row, cursorPanel for a locked one), and its
                    // style alternates between 0 and 1 with the low bit of blink.
                    if (!testFlag(pendingAction, row)) {
                        rowState = 2;
                    }
                    if (listPos == row) {
                        if (rowState == 0)
                            panel = rowCursor;
                        panel.setPosition(35, rowY + 59);
                        panel.draw();
                        panel.step();
                        rowState = 1;
                        if ((blink & 1) == 0)
                            rowState = 0;
                    } else {
                        if (rowState == 2) {
                            frameWidgets[4].drawFrame(GameCanvas.graphics, 0, 35, rowY + 59 + 1, 0);
                        }
                    }
                    drawText(bagList[0], rowState, getString(row + 113).toUpperCase(), screenWidth() >> 1, rowY + 59, 3);
                    rowY += 10;
                }

                if (testFlag(pendingAction, listPos)) {
                    int y = 5;
                    for (int k = 0; k < slotLabels[listPos].length; k++) {
                        Sprite sprite = bagList[0];
                        int action = pendingAction;
                        int listIndex = listPos;
                        int col = k;
                        int listRow = listIndex;
                        int actionIndex = action;
                        int offset = 0;
                        // The column offset skips the non-118 entries of earlier rows: for listPos
                        // 2 it is 3 + 2 = 5, so that row's first value is levelData[slot][5].
                        for (int m = 0; m < listRow; m++) {
                            offset += slotLabels[m].length - 1;
                        }
                        String text;
                        switch (slotLabels[listRow][col]) {
                        case 118:
                            // rawData for the slot, in bands of 20, picks a string from 119 on: a
                            // value of 45 gives 119 + 2 = 121.
                            text = getString(119 + rawData[actionIndex] / 20);
                            break;
                        case 125:
                        case 129:
                        case 131:
                            int textId;
                            // A value of at least 1 picks string 102, otherwise string 103.
                            text = getString(textId = levelData[actionIndex][col + offset] >= 1 ? 102 : 103);
                            break;
                        case 126:
                        case 127:
                        case 128:
                        case 133:
                            // Shown as the plain number.
                            text = new StringBuffer().append("").append(levelData[actionIndex][col + offset]).toString();
                            break;
                        case 135:
                            // Shown as 3 when the value is at least 1, else as 1.
                            text = new StringBuffer().append("").append(levelData[actionIndex][col + offset] >= 1 ? 3 : 1).toString();
                            break;
                        default:
                            text = "";
                            break;
                        }

                        drawText(sprite, 1, text, 114, y + 104, 10);
                        drawText(bagList[0], 0, getString(slotLabels[listPos][k]), 14, y + 104, 6);
                        y += 10;
                    }
                } else {
                    // A row failing testFlag shows string 147 in place of the details.
                    drawText(bagList[0], 0, getString(147), screenWidth() >> 1, 124, 3);
                }

                if (moveState == 3) {
                    GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
                }
            }
            drawOverlay();
            if (!paused) {
                drawSoftKeys();
            }
            moved = false;
            break;
        }
        case 22:
            drawMenu();
            updateGame();
            break;
        case 24:
            drawOptions();
            moveSelection();
            // Language list: selection adopts the highlighted entry as languageIndex and reloads
            // strings, but only while stackDepth is under 10.
            if (lastKey == 18 || lastKey == 5 || lastKey == 11) {
                if (stackDepth < 10) {
                    languageIndex = selectedIndex;

                    loadStrings();

                    // When confirmRequested is set, menus are rebuilt from the root and event 4 is
                    // raised. Otherwise a key-19 press is synthesized and the application exits.
                    if (confirmRequested) {
                        initStacks();
                        resetStack(0);
                        moved = true;
                        handleEvent(4);
                        confirmRequested = false;
                    } else {
                        keyStates[19] = -1;
                        handleInputTick();
                        GameCanvas.exitApp();
                    }
                    break;
                }
            }
            // Key 19 pops one menu level, unless column 5 of the current menu is -1.
            if (lastKey == 19 && stackDepth > 0 && menuTable[menuIds[stackDepth]][5] != -1) {
                stackDepth--;
                setState(menuIds[stackDepth]);
                moved = true;
            }
            break;
        case 25:
            // Screen with a heading: the heading is string 138 + menuSelection[0], redrawn only
            // when moved.
            if (moved) {
                int y = menuSelection[0];
                refreshScreen();
                drawText(bagList[1], 0, getString(y + 138), screenWidth() >> 1, screenHeight() >> 4, 17);
                drawSoftKeys();
                if (!continuousRedraw) {
                    moved = false;
                }
            }
            moveSelection();
            handleInputTick();
            break;
        case 30:
            // Carousel of four cursorEffect frames, with caption string 71 + index, a counter of
            // index + 1 over the sequence length, and arrows hidden at the ends.
            paintStatusBar();
            paintLayers();
            drawHint();
            drawSoftKeys();
            cursorEffect.draw();
            cursorEffect.step();
            drawTextArea(bagList[0], 0, getString(71 + cursorEffect.getIndex()), screenWidth() >> 1, 120, 106, 40, 0, 3);
            drawWrappedText(bagList[0], 0,
                    new StringBuffer().append(cursorEffect.index + 1).append(" / ").append(cursorEffect.getSequenceLength()).toString(),
                    screenWidth() >> 1, screenHeight() - 2, 108, 135, 0, 12, 33);
            if (cursorEffect.getIndex() != 3) {
                drawArrow(1, (screenWidth() >> 1) + 12, screenHeight() - 7, 4, 0xffffff);
            }
            if (cursorEffect.getIndex() != 0) {
                drawArrow(0, (screenWidth() >> 1) - 12, screenHeight() - 7, 4, 0xffffff);
            }
            // The [3]/[10] pair steps back and wins over [4]/[12]; the index stays within 0 to 3.
            if (keyStates[3] >= 0 && keyStates[10] >= 0) {
                if (keyStates[4] < 0 || keyStates[12] < 0) {
                    cursorEffect.setIndex(Math.min(cursorEffect.index + 1, 3), -1);
                }
            } else {
                cursorEffect.setIndex(Math.max(cursorEffect.index - 1, 0), -1);
            }
            handleInputTick();
            break;
        default:
            // A menu item of type 8 is a text field fed by multi-tap on the keypad.
            if (itemCount != 0 && selectedIndex < itemCount) {
                short entry = menuTable[menuIds[stackDepth]][6 + selectedIndex];
                if (menuTable[entry][3] == 8) {
                    // multi-tap text entry on the number keys
                    inputBuffer.length();
                    boolean flag = false;
                    numberModulus += frameTime;
                    // Codes 6 to 15 index keypadLetters, starting from row 0.
                    if ((keyCode = getLastKey()) >= 6 && keyCode <= 15) {
                        // A new key, or the same key after more than 800 frameTime of no presses,
                        // appends that key's first letter while the text is under five characters.
                        if (inputBuffer.length() < 5 && (keyCode != lastKeyCode || numberModulus > 800)) {
                            inputBuffer.append(keypadLetters[keyCode - 6][0]);
                            numberModulus = 0;
                            charIndex = 0;
                        } else if (inputBuffer.length() <= 5) {
                            if (charIndex >= keypadLetters[keyCode - 6].length || keyCode != lastKeyCode) {
                                charIndex = 0;
                            }
                            if (inputBuffer.length() > 0) {
                                inputBuffer.setCharAt(inputBuffer.length() - 1, keypadLetters[keyCode - 6][charIndex]);
                            }
                        }
                        lastKeyCode = keyCode;
                        // Example: three quick presses of one key write its letters 0, 1 and 2 in
                        // the same place, then charIndex wraps with the list length.
                        charIndex = (charIndex + 1) % keypadLetters[keyCode - 6].length;
                        numberModulus = 0;
                        flag = true;
                    } else if (keyStates[17] < 0) {
                        numberModulus = 0;
                        if (inputBuffer.length() > 0 && inputBuffer.length() <= 5) {
                            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                            lastKeyCode = 0;
                            charIndex = 0;
                            flag = true;
                        }
                    }
                    // Soft key 7 is offered once there is text and removed when the field empties.
                    // The check runs only at lengths 0 and 1, where that can change.
                    if (flag && (inputBuffer.length() == 0 || inputBuffer.length() == 1)) {
                        moved = true;
                        if (inputBuffer.length() > 0) {
                            assignSoftKeys(7, menuTable[menuIds[stackDepth]][5]);
                        } else {
                            assignSoftKeys(-1, menuTable[menuIds[stackDepth]][5]);
                        }
                    }
                    // Consumes the key so the option handling below does not also act on it.
                    if (flag) {
                        lastKey = -1;
                    }
                }
            }
            menuAction: {
                if (itemCount != 0 && selectedIndex < itemCount) {
                    short entry = menuTable[menuIds[stackDepth]][6 + selectedIndex];
                    // Items of type 1 or 7 react to this frame's key, or to every frame when their
                    // column 1 is -2; column 1 picks the option handled.
                    if ((menuTable[entry][3] == 1 || menuTable[entry][3] == 7) && (lastKey >= 0 || menuTable[entry][1] == -2)) {
                        cycleOption: {
                            switch (menuTable[entry][1]) {
                            case -2:
                                break cycleOption;
                            case 27:
                            case 163:
                                // These toggles act on lastKey values 3, 4, 5, 10, 11, 12 or 18.
                                if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12 && lastKey != 11 && lastKey != 5
                                        && lastKey != 18) {
                                    break menuAction;
                                }
                                musicEnabled = !musicEnabled;
                                moved = true;
                                if (!musicEnabled) {
                                    SoundPlayer.stopSound(0);
                                    break menuAction;
                                }
                                // Turning music on under option 27 plays sound 0 from the root
                                // menu (menuIds[0] == 0). Elsewhere it plays 14 while keeping
                                // lastSoundId, and sets counter to 1. Option 163 only toggles.
                                if (menuTable[entry][1] == 27) {
                                    if (menuIds[0] == 0) {
                                        SoundPlayer.playSound(0, 0);
                                    } else {
                                        int savedId = SoundPlayer.lastSoundId;
                                        SoundPlayer.playSound(0, 14);
                                        SoundPlayer.lastSoundId = savedId;
                                        counter = 1;
                                    }
                                }
                                break menuAction;
                            case 28:
                                if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12 && lastKey != 11 && lastKey != 5
                                        && lastKey != 18) {
                                    break menuAction;
                                }
                                sfxEnabled = !sfxEnabled;
                                moved = true;
                                break menuAction;
                            // A plain break leaves the switch but stays in cycleOption, so 31, 117
                            // and 118 also run the five-way cycle below.
                            case 31:
                                if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12 && lastKey != 11 && lastKey != 5
                                        && lastKey != 18) {
                                    break;
                                }
                                optionFlag = !optionFlag;
                                break;
                            case 117:
                            case 118:
                                break;
                            case 125:
                                // Options 125 to 133 act while keyStates [3], [10], [4] or [12] is
                                // held, not on lastKey.
                                if (keyStates[3] >= 0 && keyStates[10] >= 0 && keyStates[4] >= 0 && keyStates[12] >= 0) {
                                    break menuAction;
                                }
                                GameState.hintsEnabled = !GameState.hintsEnabled;
                                moved = true;
                                break menuAction;
                            case 126:
                                if (keyStates[3] >= 0 && keyStates[10] >= 0 && keyStates[4] >= 0 && keyStates[12] >= 0) {
                                    break menuAction;
                                }
                                // Only 30 and 40 swap; any other limit is left as it is.
                                if (GameState.timeLimit == 30) {
                                    GameState.timeLimit = 40;
                                } else if (GameState.timeLimit == 40) {
                                    GameState.timeLimit = 30;
                                }
                                moved = true;
                                break menuAction;
                            case 127:
                                if (keyStates[3] >= 0 && keyStates[10] >= 0 && keyStates[4] >= 0 && keyStates[12] >= 0) {
                                    break menuAction;
                                }
                                // 1 becomes 3, and any other count becomes 1.
                                if (GameState.roundCount == 1) {
                                    GameState.roundCount = 3;
                                } else {
                                    GameState.roundCount = 1;
                                }
                                moved = true;
                                break menuAction;
                            case 128:
                                if (keyStates[3] >= 0 && keyStates[10] >= 0) {
                                    if (keyStates[4] < 0 || keyStates[12] < 0) {
                                        // Cycles 50, 75, 100 in steps of 25, wrapping at both
                                        // ends: 100 + 25 becomes 50, and 50 - 25 becomes 100.
                                        GameState.speedPercent += 25;
                                        moved = true;
                                    }
                                } else {
                                    GameState.speedPercent -= 25;
                                    moved = true;
                                }
                                if (GameState.speedPercent > 100) {
                                    GameState.speedPercent = 50;
                                }
                                if (GameState.speedPercent < 50) {
                                    GameState.speedPercent = 100;
                                }
                                break menuAction;
                            case 129:
                                if (keyStates[3] >= 0 && keyStates[10] >= 0 && keyStates[4] >= 0 && keyStates[12] >= 0) {
                                    break menuAction;
                                }
                                GameState.autoPlay = !GameState.autoPlay;
                                moved = true;
                                break menuAction;
                            case 131:
                                if (keyStates[3] >= 0 && keyStates[10] >= 0 && keyStates[4] >= 0 && keyStates[12] >= 0) {
                                    break menuAction;
                                }
                                GameState.quickMode = !GameState.quickMode;
                                moved = true;
                                break menuAction;
                            case 132:
                                // Counts from 2 to 4, wrapping in both directions.
                                if (keyStates[3] >= 0 && keyStates[10] >= 0) {
                                    if (keyStates[4] < 0 || keyStates[12] < 0) {
                                        GameState.playerCount++;
                                        moved = true;
                                    }
                                } else {
                                    GameState.playerCount--;
                                    moved = true;
                                }
                                if (GameState.playerCount < 2) {
                                    GameState.playerCount = 4;
                                }
                                if (GameState.playerCount > 4) {
                                    GameState.playerCount = 2;
                                }
                                break menuAction;
                            case 133:
                                if (keyStates[3] >= 0 && keyStates[10] >= 0 && keyStates[4] >= 0 && keyStates[12] >= 0) {
                                    break menuAction;
                                }
                                // Swaps between the full deck length and 10.
                                if (GameState.deckSize == GameState.deck.length) {
                                    GameState.deckSize = 10;
                                } else {
                                    GameState.deckSize = GameState.deck.length;
                                }
                                moved = true;
                                break menuAction;
                            case 134:
                                // Options 134 and -2 skip the five-way cycle and go straight to
                                // the column-0 handling below.
                                if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12) {
                                    break cycleOption;
                                }
                                GameState.timerShown = !GameState.timerShown;
                                break cycleOption;
                            default:
                                break menuAction;
                            }
                            // Five-way cycle of menuSelection[1]: [3]/[10] from lastKey steps back
                            // and [4]/[12] steps forward. The + 5 keeps the value positive, so 0
                            // stepping back becomes 4.
                            int modulus = 5;
                            int step = 1;
                            if (lastKey != 3 && lastKey != 10) {
                                if (lastKey != 4 && lastKey != 12) {
                                    break menuAction;
                                }
                                menuSelection[1] = (menuSelection[1] + 5 + 1) % 5;
                                moved = true;
                                break menuAction;
                            }
                            menuSelection[1] = (menuSelection[1] + 5 - 1) % 5;
                            moved = true;
                            break menuAction;
                        }
                        // Column 0 of the item picks extra handling; 17 cycles cursorIndex2
                        // through 0 to 2 in the same way.
                        switch (menuTable[entry][0]) {
                        case 17:
                            if (lastKey == 3 || lastKey == 10) {
                                cursorIndex2 = (cursorIndex2 + 3 - 1) % 3;
                                moved = true;
                            } else if (lastKey == 4 || lastKey == 12) {
                                cursorIndex2 = (cursorIndex2 + 3 + 1) % 3;
                                moved = true;
                            }
                            break;
                        case 31:
                            if (lastKey == 3 || lastKey == 10) {
                                moved = true;
                            } else if (lastKey == 4 || lastKey == 12) {
                                moved = true;
                            }
                            break;
                        case 32:
                            if (lastKey == 3 || lastKey == 10) {
                                moved = true;
                            } else if (lastKey == 4 || lastKey == 12) {
                                moved = true;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            moveSelection();
            handleInputTick();
            // Screens 4 and 25, and screen 18 or canvas state 14 when loopAgain is false, end here
            // without painting the menu; for screen 4, initMenu runs first.
            if (!loopAgain && screenState == 18 || !loopAgain && canvasState == 14 || screenState == 4 || screenState == 25) {
                if (screenState == 4)
                    initMenu();
                return;
            }
            // The menu is painted for any other screen except 2 and 24.
            if (screenState != 2 && screenState != 24) {
                paintMenu();
                if (!continuousRedraw) {
                    moved = false;
                }
            }
            break;
        }
        // blink and promptDelay are -1 when idle. Once set to a value from 0 to 8, each counts
        // up one per frame and calls its tick once, on reaching 9. After that it stays at 9.
        if (blink > -1 && blink < 9 && ++blink == 9) {
            handleInputTick();
        }
        if (promptDelay > -1 && promptDelay < 9 && ++promptDelay == 9) {
            handleSelectTick();
        }
    }
}

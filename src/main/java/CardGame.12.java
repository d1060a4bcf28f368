/*
 * Draws a per-mode status panel and score table, moves a card game through numbered phases, sorts
 * card arrays, removes cards from piles and searches seats for a card that can be placed. All
 * state is static and shared, chiefly board, player and phase3, plus the counters and flags that
 * setState resets. setState records the phase in phase3 and sets up the fields that phase needs.
 * chooseNextState ends a round by choosing phase 18 or 19 from the board mode. The placement
 * helpers share currentUnitIndex (the seat receiving a card), leftIndex (the seat being scanned),
 * moveX and cursor, so their call order decides which seat and card come next.
 */
import javax.microedition.lcdui.Image;

public final class CardGame extends GameCanvas {
    public static byte[][] tileData;
    public static byte[][] spriteData;
    public static byte[] rawData;
    public static int[] cursorPos;
    private static String currentTitle;
    private static int panelHeight = 51;
    private static short[] bannerLines;
    private static Sprite[] cursorSprites;
    public static Sprite[] sprites;
    private static Sprite[] hudSprites;
    private static Sprite[] frameWidgets;
    public static Sprite[] bagList;
    public static Sprite[] animSets;
    private static String[] labels;
    private static int musicTrack;
    private static int columnCount = 8;
    public static boolean active = true;
    private static int pendingAction;
    public static int[] menuSelection;
    /**
     * Current phase, written by setState. Phases 1 and 2 can store 2 in its place, and phase
     * numbers that match no case leave it unchanged.
     */
    public static byte phase3;
    public static GameState board;
    public static Pile player;
    private static boolean introDone;
    public static boolean needsRedraw;
    public static boolean gameOver;
    private static boolean animating;
    private static boolean hasTarget;
    private static boolean lockedInput;
    private static int counterA;
    private static int counterB;
    private static int stepIndex;
    private static int startTime;
    private static boolean canAdvance;
    private static int randomTick;
    public static boolean scoreTableShown;
    public static CardGame instance;
    private static int resultTimer;
    private static SoundPlayer audioPlayer;
    private static SoundPlayer focusCursor;
    private static SoundPlayer outroSprite;
    public static Image backBuffer;
    /**
     * Set by phase 6 to 0, or to 4001 in mode 0 when board.count is positive.
     */
    private static int hoverTime;
    private static int[] lastPosition;
    /**
     * Index into the cards of seat leftIndex. nextMovableUnit leaves it on the first card still
     * marked in that seat's bits, or equal to the card count if none is marked.
     */
    public static int cursor;
    /**
     * Per-seat x,y origin for a seat's row of cards. drawEntryRow and drawSlotMarks both draw from
     * it, so highlight boxes line up with the cards.
     */
    private static int[][] cellPositions;
    /**
     * Per-seat x,y anchor for the seat's label in the mode 0 panel.
     */
    private static int[][] labelPositions;
    public static boolean ready;
    /**
     * Bit mask with one bit per seat index. nextMovableUnit clears a seat's bit when it gives up
     * on or picks that seat, and hasRemainingUnits and nextUnitIndex reset it to 0.
     */
    private static int moveX;
    /**
     * Seat that nextMovableUnit scans for a card to move. nextUnitIndex restarts it at the new
     * currentUnitIndex.
     */
    private static int leftIndex;
    /**
     * Seat whose table receives cards in tryPlaceCard and nextMovableUnit.
     */
    private static int currentUnitIndex;
    /**
     * Seat index at which nextUnitIndex stops rotating, so a full cycle ends back at this seat.
     */
    public static int deckSize;
    /**
     * True when selectCard reused the last removed card rather than drawing a new one.
     */
    private static boolean cardDrawn;
    /**
     * Card chosen by the latest selectCard call.
     */
    private static Card dragPiece;
    public static int fadeAlpha;
    public static int cursorX;
    public static int cursorY;
    public static int gaugeFrame;
    public static int gaugeTimer;

    /**
     * Modes 0 and 2 draw their own layouts and return early. Modes 1 and 3 skip to the table at
     * the end, and any other mode draws nothing. The table part reads and writes the static
     * seatIndex.
     */
    private static void paintPanel() {
        if (board.mode != 1 && board.mode != 3) {
            if (board.mode == 0) {
                int[] numArray = new int[4];
                for (int seatIndex = 0; seatIndex < board.players.length; seatIndex++) {
                    byte currentState;
                    // A seat of type 8 is shown with the label of board.stateCodes[0].
                    if (board.players[seatIndex].type == 8) {
                        currentState = board.stateCodes[0];
                    } else {
                        currentState = board.players[seatIndex].type;
                    }
                    drawEntryRow(board.players[seatIndex].cards, 4, cellPositions[seatIndex][0],
                            cellPositions[seatIndex][1]);
                    // The stateCodes[0] label is a 21x15 cut of backBuffer inside a 23x16 white
                    // frame that starts 1 px left of the anchor and 8 px above it. The argument
                    // after the size is 0 for even seats and 1 for odd seats.
                    if (currentState == board.stateCodes[0]) {
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawRect(labelPositions[seatIndex][0] - 1, labelPositions[seatIndex][1] - 1 - 7, 23,
                                16);
                        GameCanvas.drawImage(backBuffer, 0, 0, 21, 15, ((seatIndex & 1) == 0) ? 0 : 1,
                                labelPositions[seatIndex][0], labelPositions[seatIndex][1] - 7, 20);
                    } else {
                        // getBounds fills numArray as left, top, right, bottom, as the
                        // subtractions below show. The frame and sprite are raised by half the
                        // label height, so a 12 px label is drawn 6 px above its anchor.
                        animSets[currentState]
                                .getBounds(numArray, 0, labelPositions[seatIndex][0], labelPositions[seatIndex][1], 0);
                        int labelHeight = numArray[3] - numArray[1];
                        int labelWidth = numArray[2] - numArray[0];
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawRect(numArray[0] - 1, numArray[1] - (labelHeight >> 1) - 1, labelWidth + 2,
                                labelHeight + 1);
                        animSets[currentState]
                                .paint(GameCanvas.graphics, 0, labelPositions[seatIndex][0],
                                        labelPositions[seatIndex][1] - (labelHeight >> 1), ((seatIndex & 1) == 0) ? 0 : 1);
                    }
                }
            } else if (board.mode == 2) {
                GameCanvas.graphics.setColor(-1);
                drawText(bagList[0], 1, GameCanvas.getText(81), 18, 45, 3);
                drawText(bagList[0], 1, GameCanvas.getText(341), 51, 45, 3);
                drawText(bagList[0], 1, GameCanvas.getText(82), 82, 45, 3);
                drawText(bagList[0], 1, GameCanvas.getText(83), 113, 45, 3);
                // One row per seat with an 18 px pitch. Seat 0 puts its icon at y 56 and its text
                // at y 62, and seat 3 puts its text at y 116.
                for (int i = 0; i < 4; i++) {
                    drawPlayerIcon(board.players[i].type, 9, 53 + i * 18 + 1 + 2);
                    // Shows a seat's count against its limit, for example a count of 3 and a limit
                    // of 5 gives "3 / 5".
                    drawText(bagList[0], 0, "" + (board.counts)[i] + " / " + (board.limits)[i], 51,
                            62 + i * 18, 3);
                    drawText(bagList[0], 0, "" + (board.players)[i].computeScore(board.limits, board.counts), 82,
                            62 + i * 18, 3);
                    drawText(bagList[0], 0, "" + (board.scores)[i], 113,
                            62 + i * 18, 3);
                }
                // Outer grid box from y 35 to 125. The horizontal lines at 53 + 18k separate the
                // header from the four seat rows, and the vertical lines split the four columns.
                GameCanvas.graphics.drawRect(0, 35, 127, 90);
                GameCanvas.graphics.drawLine(1, 53, 126, 53);
                GameCanvas.graphics.drawLine(1, 71, 126, 71);
                GameCanvas.graphics.drawLine(1, 89, 126, 89);
                GameCanvas.graphics.drawLine(1, 107, 126, 107);
                GameCanvas.graphics.drawLine(36, 36, 36, 124);
                GameCanvas.graphics.drawLine(66, 36, 66, 124);
                GameCanvas.graphics.drawLine(99, 36, 99, 124);
            }
            return;
        }
        // Table for modes 1 and 3. Each row is 18 px tall, each column is 40 px wide, and offset
        // moves right one column per cell, then back to the first column.
        int offset = 0;
        int rowY = 0;
        int seatCount = 0;
        int tableWidth = 120;
        int tableOffset = 0;
        // Mode 3 shifts the table 20 px right and narrows it to 80 px, giving two columns, so the
        // third header is skipped below.
        if (board.mode == 3) {
            tableOffset = 20;
            tableWidth = 80;
        }
        GameCanvas.graphics.setColor(16777215);

        drawText(bagList[0], 1, GameCanvas.getText(81), tableOffset + 25, 49, 3);
        drawText(bagList[0], 1, GameCanvas.getText(82), tableOffset + 65, 49, 3);

        if (board.mode != 3) {
            drawText(bagList[0], 1, GameCanvas.getText(83), tableOffset + 105, 49, 3);
        }

        // The loop counter is the static field seatIndex, not a local, so this loop and the one below
        // overwrite it.
        for (offset = tableOffset + 5, rowY = 58, seatCount = 0, seatIndex = 0; seatIndex < board.players.length; seatIndex++) {
            // Seats flagged 0x20 are left out completely and do not count toward seatCount. Seats
            // flagged 0x10 are still listed but crossed out.
            if (((board.players)[seatIndex].flags & 0x20) == 0) {
                drawPlayerIcon(board.players[seatIndex].type, offset + 8, rowY + 2);
                // Cross out a player who is out of the game
                if (((board.players)[seatIndex].flags & 0x10) != 0) {
                    // Fills the two 20x18 cells behind the icon first. Then three parallel red
                    // lines per diagonal draw a 3 px thick X across the 40x18 area.
                    GameCanvas.setFillMode(0);
                    GameCanvas.fillBox(offset, rowY, 20, 18);
                    GameCanvas.fillBox(offset + 20, rowY, 20, 18);
                    GameCanvas.graphics.setColor(16711680);
                    GameCanvas.graphics.drawLine(offset, rowY, offset + 40, rowY + 18);
                    GameCanvas.graphics.drawLine(offset, rowY + 1, offset + 40 - 1, rowY + 18);
                    GameCanvas.graphics.drawLine(offset + 1, rowY, offset + 40, rowY + 18 - 1);
                    GameCanvas.graphics.drawLine(offset, rowY + 18, offset + 40, rowY);
                    GameCanvas.graphics.drawLine(offset + 1, rowY + 18, offset + 40, rowY + 1);
                    GameCanvas.graphics.drawLine(offset, rowY + 18 - 1, offset + 40 - 1, rowY);
                    GameCanvas.graphics.setColor(16777215);

                }
                offset += 40;

                if (board.mode == 2) {
                    drawText(bagList[0], 0, "" + (board.players)[seatIndex].computeScore(board.limits, board.counts), offset + 20,
                            rowY + 9, 3);
                    offset += 40;
                    drawText(bagList[0], 0, "" + (board.scores)[seatIndex], offset + 20,
                            rowY + 9, 3);
                    // Rewinds to the first column for the next row. In mode 1 tableOffset is 0, so 5
                    // equals tableOffset + 5.
                    offset = 5;

                }
                else if (board.mode == 3) {
                    drawText(bagList[0], 0, "" + (board.bonuses)[seatIndex], offset + 20,
                            rowY + 9, 3);
                    // Mode 3 rewinds to tableOffset + 5, which is 25, because its table is shifted
                    // right.
                    offset = tableOffset + 5;
                }
                else {
                    // Mode 1 shows the score from board.seatScore in the second column and
                    // board.values in the third.
                    drawText(bagList[0], 0, "" + board.seatScore((board.players)[seatIndex].bits,
                            (board.players)[seatIndex].table, seatIndex), offset + 20,
                            rowY + 9, 3);
                    offset += 40;
                    drawText(bagList[0], 0, "" + (board.values)[seatIndex], offset + 20,
                            rowY + 9, 3);
                    offset = 5;
                }
                // Rule along the top of each row. The header row's bottom edge is the first such
                // rule, at y 58.
                GameCanvas.graphics.drawLine(tableOffset + 5, rowY, tableWidth + 5 + tableOffset, rowY);
                rowY += 18;
                seatCount++;
            }
        }
        // The outer box height counts the header row, so 3 visible seats give (3 + 1) * 18 = 72
        // px, from y 40 to 112.
        GameCanvas.graphics.drawRect(tableOffset + 5, 40, tableWidth, (seatCount + 1) * 18);
        // Two column dividers at tableOffset + 45 and tableOffset + 85. In mode 3 the second one
        // falls on the box's right edge at x 105.
        for (seatIndex = 0; seatIndex < 2; seatIndex++) {
            GameCanvas.graphics.drawLine(tableOffset + 45 + seatIndex * 40, 40, tableOffset + 5 + 40 + seatIndex * 40,
                    40 + (seatCount + 1) * 18);
        }
    }

    /**
     * Loop counter shared by both loops in paintPanel.
     */
    private static int seatIndex;

    /**
     * Highlights, for slots 0 to 3, the cards of pile board.slotIds[slot] whose bit is set in
     * board.slotMasks[slot]. Boxes are 13x16 at a 14 px card pitch, centred 6 px left and 8 px
     * above each card point, so mask 0b101 marks cards 0 and 2.
     */
    private static void drawSlotMarks() {
        if (board.slot < 4) {
            Pile pile = board.getPile((board.slotIds)[board.slot]);
            for (int cardIndex = 0; cardIndex < pile.cards.length; cardIndex++) {
                if ((((board.slotMasks)[board.slot] & (1 << cardIndex)) != 0)) {
                    GameCanvas.setFillMode(16777136);
                    GameCanvas.fillBox(cellPositions[pile.index][0] + (cardIndex * 14) - 6,
                            cellPositions[pile.index][1] - 8, 13, 16);
                }
            }
        }
    }

    /**
     * Each listed phase resets the counters and flags it uses and records itself in phase3. Phase
     * 19 falls into phase 18's code, and numbers matching no case, such as 0 and 15, change
     * nothing.
     */
    public static final void setState(byte phase) {
        switch (phase) {
            case 2:
            case 1: {
                counterA = 0;
                gameOver = false;
                needsRedraw = true;
                animating = false;
                lockedInput = false;
                setState2(-1);
                // In mode 1, menu choice 1 pads the game to four seats. Padded seats get flags 48
                // (0x10 and 0x20) and a value past nextSlot, so with slotCount 3 only seat 3 is
                // padded.
                if (board.mode == 1) {
                    if (menuSelection[2] == 1) {
                        if (GameState.slotCount <= 2) {
                            board.players[1].flags = 48;
                            board.values[1] = GameState.nextSlot + 1;
                        }
                        if (GameState.slotCount < 4) {
                            board.players[3].flags = 48;
                            board.values[3] = GameState.nextSlot + 1;
                        }
                        GameState.slotCount = 4;
                    }
                    // Under menu choices 1 and 2, any seat whose value has reached nextSlot is
                    // flagged 0x30, which hides it from the table and the seat searches.
                    if ((menuSelection[2] == 2) || (menuSelection[2] == 1)) {
                        for (int seat = 0; seat < GameState.slotCount; seat++) {
                            if (((board.values)[seat] >= GameState.nextSlot)) {
                                board.players[seat].flags |= 0x30;
                            }
                        }
                    }
                }
                // Only menu choice 2 keeps the requested phase. Otherwise phase 2 is stored, so a
                // request for phase 1 also becomes 2.
                if (menuSelection[2] == 2) {
                    phase3 = phase;
                } else {
                    phase3 = 2;
                }
                break;
            }
            case 3: {
                animating = false;
                lockedInput = false;
                if (board.mode == 1) {
                    // Sorts the player's cards by value (sortCards mode 2), with player.getScore()
                    // as the inclusive upper index.
                    sortCards(player, player.cards, 2, 0, player.getScore());
                }
                hasTarget = true;
                counterA = 0;
                needsRedraw = true;
                phase3 = phase;
                break;
            }
            case 4: {
                startTime = GameCanvas.screenWidth();
                boolean flag = hasTarget;
                canAdvance = true;
                stepIndex = 0;
                introDone = false;
                counterA = 0;
                needsRedraw = true;
                resetScroll2();
                phase3 = phase;
                break;
            }
            case 5: {
                needsRedraw = true;
                // With at most one card left in the stock, the secondary state and the second soft
                // key are cleared.
                if (board.getStockSize() <= 1) {
                    setState2(-1);
                    assignSoftKeys(4, -1);
                }
                phase3 = phase;
                break;
            }
            case 6: {
                if (board.getPhase() == 1) {
                    if (board.getStockSize() <= 1) {
                        setState2(-1);
                        assignSoftKeys(4, -1);
                    } else if (board.mode != 3) {
                        setState2(4);
                        assignSoftKeys(4, 2);
                    }
                }
                needsRedraw = true;
                hoverTime = 0;
                // Mode 0 with a positive board.count starts hoverTime at 4001, not 0.
                if (((board.mode == 0) && (board.count > 0))) {
                    hoverTime = 4001;
                }
                phase3 = phase;
                break;
            }
            case 7: {
                counterA = 0;
                boolean flag = hasTarget;
                canAdvance = true;
                // In mode 2 a pending card is copied into board.cards[4] when this phase starts.
                if ((((board.mode == 2)) && (GameState.pendingCard != null))) {
                    (board.cards)[4] = GameState.pendingCard;
                }
                introDone = false;
                needsRedraw = true;
                phase3 = phase;
                break;
            }
            case 8: {
                // Both branches reset counterB and canAdvance. A mismatched hand also clears the
                // second soft key and takes a random randomTick from randomRange(0, 3).
                if (board.getHand().hasMismatch()) {
                    counterB = 0;
                    canAdvance = false;
                    assignSoftKeys(4, -1);
                    randomTick = GameCanvas.randomRange(0, 3);
                } else {
                    counterB = 0;
                    canAdvance = false;
                }
                needsRedraw = true;
                phase3 = phase;
                counterA = 0;
                break;
            }
            case 9: {
                counterA = 0;
                // Chooses the secondary state for a hand with no mismatch outside mode 1. The hand
                // is compacted before each sort because sortCards stops on a null pivot.
                if (!board.getHand().hasMismatch() && board.mode != 1) {
                    if (board.mode == 3) {
                        compactArray(board.getHand().cards);
                        if (GameState.currentMode() == 2) {
                            cursor = 0;
                            fadeAlpha = 0;
                            compactArray(board.getHand().cards);
                            sortCards(board.getHand(), board.getHand().cards, 4, 0, board.getHand().getScore());
                            compactArray(board.getHand().cards);
                            setState2(5);
                        }
                        // In mode 1 of GameState, cursorX == -1 leads to secondary state 9.
                        // Otherwise the hand is sorted and GameState.nextMode becomes 2.
                        if (GameState.currentMode() == 1) {
                            if (cursorX == -1) {
                                setState2(9);
                            } else {
                                sortCards(board.getHand(), board.getHand().cards, 4, 0, board.getHand().getScore());
                                GameState.nextMode = 2;
                            }
                        }
                    } else if (board.getPhase() == 3) {
                        setState2(5);
                    } else if (board.mode == 0) {
                        setState2(0);
                    } else {
                        setState2(1);
                    }
                }
                assignSoftKeys(4, -1);
                resetSelection();
                needsRedraw = true;
                phase3 = phase;
                break;
            }
            case 10: {
                if (board.getHand().hasMismatch()) {
                    // counterB starts at 26 in both branches, and the soft key is cleared only for
                    // a mismatched hand.
                    counterB = 26;
                    canAdvance = false;
                    assignSoftKeys(4, -1);
                } else {
                    counterB = 26;
                    canAdvance = false;
                }
                if (board.mode != 3) {
                    // The title is kept only in mode 3.
                    currentTitle = null;
                }
                setState2(-1);
                needsRedraw = true;
                phase3 = phase;
                break;
            }
            case 11: {
                needsRedraw = true;
                phase3 = phase;
                break;
            }
            case 12: {
                clearSlots();
                audioPlayer.setFrame(1, 1);
                if (board.mode == 0) {
                    // Mode 0 forgets both saved coordinates and resets the board when phase 12
                    // starts.
                    lastPosition[0] = lastPosition[1] = -1;
                    board.reset();
                }
                setState2(-1);
                phase3 = phase;
                counterA = 0;
                break;
            }
            case 14: {
                setState2(-1);
                counterA = 0;
                phase3 = phase;
                break;
            }
            case 13: {
                setState2(-1);
                board.flag = 0;
                counterA = 0;
                phase3 = phase;
                // A mismatched hand sets board.flag to -1 and raises the last removed card
                // (board.cards[1]), if there is one, by 16 px.
                if (board.getHand().hasMismatch()) {
                    board.flag = -1;
                    if (board.cards[1] != null) {
                        board.cards[1].offsetY = -16;
                    }
                }
                break;
            }
            case 16: {
                introDone = false;
                needsRedraw = true;
                setState2(-1);
                assignSoftKeys(4, -1);
                phase3 = phase;
                break;
            }
            case 17: {
                counterA = 0;
                needsRedraw = true;
                setState2(-1);
                assignSoftKeys(4, 3);
                phase3 = phase;
                break;
            }
            // No break, so phase 19 runs phase 18's code. The phase3 test further down tells the
            // two apart.
            case 19: {
            }
            case 18: {
                // Sound 1 plays when the player is complete, otherwise sound 2.
                if (player.isComplete()) {
                    SoundPlayer.playSound(0, 1);
                } else {
                    SoundPlayer.playSound(0, 2);
                }
                needsRedraw = true;
                phase3 = phase;
                resultTimer = 0;
                if (phase3 == 19) {
                    // Each result sprite is built once, centred on the screen, and reused on later
                    // calls. Phase 19 uses sprites[13] with showResult(0), and phase 18 uses
                    // sprites[12] with showResult(1).
                    if (outroSprite == null) {
                        outroSprite = new SoundPlayer(sprites[13], 0, 0);
                        outroSprite.setPosition(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    }
                    showResult(0);
                } else {
                    if (focusCursor == null) {
                        focusCursor = new SoundPlayer(sprites[12], 0, 0);
                        focusCursor.setPosition(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    }
                    showResult(1);
                }
                setState2(-1);
                assignSoftKeys(1, -1);

            }
            break;
        }
    }

    /**
     * Ends a round. Phase 18 follows player command 16: in modes 0 and 2 when the slot count
     * equals the player's capacity, in mode 1 when the slot count is 0, and in mode 3 when the
     * player's score is 0. Other mode values return without a phase change.
     */
    private static void chooseNextState() {

        if (board.mode == 0) {
            if (board.getSlotCount() == player.capacity) {
                player.setCommand((byte) 16);
                CardGame.setState((byte) 18);
                return;
            }
        } else if (board.mode == 1) {
            if (board.getSlotCount() == 0) {
                player.setCommand((byte) 16);
                CardGame.setState((byte) 18);
                return;
            }
        } else if (board.mode == 3) {
            boolean flag = false;
            if (player.getScore() == 0) {
                flag = true;
            }
            if (flag) {
                player.setCommand((byte) 16);
                CardGame.setState((byte) 18);
                return;
            }
            CardGame.setState((byte) 19);
            return;
        } else if (board.mode == 2) {
            if (board.getSlotCount() == player.capacity) {
                player.setCommand((byte) 16);
                CardGame.setState((byte) 18);
                return;
            }
        } else {
            return;
        }
        // Reached by modes 0, 1 and 2 when their end test fails, so they go to phase 19.
        CardGame.setState((byte) 19);
    }

    /**
     * Linear search of board.cardList for the first non-null card with suit i and rank j. It
     * returns null if none matches or the list is empty, and the bound is checked before each
     * index.
     */
    private static Card findCard(int i, int j) {
        Card card = null;
        int k = 0;
        do {


            if (k >= board.cardList.length) {
                break;
            } else if (board.cardList[k] != null && (board.cardList[k].suit == i)
                    && (board.cardList[k].rank == j)) {
                card = board.cardList[k];
                break;
            }
            k++;

        } while (true);
        return card;
    }

    // Quicksort of card[low..hi]; mode picks the ordering, suit 12 is treated specially
    public static final void sortCards(Pile pile, Card card[], int mode, int low, int hi) {
        // hi is inclusive, and the pivot is card[low]. A null pivot ends this range unsorted, so
        // callers compact nulls to the end first.
        int i = low;
        int j = hi;
        Card pivotCard;
        if (hi - low >= 1) {

            if ((pivotCard = card[low]) == null) {
                return;
            }

            while (j > i) {
                // i moves right past nulls and cards on the pivot's side. Mode 1 keeps equal
                // ranks, modes 2 and 4 compare getValue, mode 3 compares GameState.rankOf of the
                // value, and other modes keep the pivot's suit and suit 12.
                for (; (i <= hi && j > i && (card[i] == null || (mode == 1 ? card[i].rank == pivotCard.rank
                        : mode == 2 ? card[i].getValue() <= pivotCard.getValue()
                        : mode == 3 ? GameState.rankOf(card[i].getValue()) <= GameState.rankOf(pivotCard.getValue())
                        : mode == 4 ? card[i].getValue() <= pivotCard.getValue()
                        : card[i].suit == pivotCard.suit || card[i].suit == 12))); i++) {
                }
                // j moves left past nulls and cards on the far side. Mode 1 and the default mode
                // also pass suit 12 cards here, so suit 12 cards are skipped by both scans.
                for (; (j >= low && j >= i && (card[j] == null || (mode == 1 ? card[j].rank != pivotCard.rank || card[j].suit == 12
                        : mode == 2 ? card[j].getValue() >= pivotCard.getValue()
                        : mode == 3 ? GameState.rankOf(card[j].getValue()) >= GameState.rankOf(pivotCard.getValue())
                        : mode == 4 ? card[j].getValue() >= pivotCard.getValue()
                        : card[j].suit != pivotCard.suit || card[j].suit == 12))); j--) {
                }
                // Swaps only when both ends hold cards. Mode 1 swaps only different ranks, and the
                // default mode swaps only different suits.
                if (j > i && card[j] != null && card[i] != null) {
                    if (mode == 1) {
                        if (card[j].rank != card[i].rank) {
                            swapCards(card, i, j);
                        }
                    } else if (mode == 2 || mode == 3) {
                        swapCards(card, i, j);
                    } else if (mode == 4) {
                        if (card[j].suit < card[i].suit) {
                            swapCards(card, i, j);
                        }
                    } else if (card[j].suit != card[i].suit) {
                        swapCards(card, i, j);
                    }
                }
            }

            // Moves the pivot into slot j and sorts each side without j. In mode 4 the pivot stays
            // put when card[j] has the pivot's suit, and nothing recurses if either slot is null.
            if (card[j] != null && card[low] != null) {
                if (mode != 4 || card[j].suit != card[low].suit) {
                    swapCards(card, low, j);
                }
                sortCards(pile, card, mode, low, j - 1);
                sortCards(pile, card, mode, j + 1, hi);
            }
        }
    }

    private static void swapCards(Card[] cards, int i, int j) {
        Card card;
        card = cards[i];
        cards[i] = cards[j];
        cards[j] = card;
    }

    /**
     * Removing a face-up card pushes it into board.cards[1] and moves the previous one into
     * board.cards[0], keeping the last two removed cards. Each later card is shifted one slot
     * left, the last slot is nulled and the removed card's bit is cleared from masks. The layout
     * is recomputed even when nothing was removed.
     */
    public static final void removeCard(Pile pile, int index) {
        Card following = null;
        int cardRow = 0;
        Card[] cards = pile.cards;
        Card card = pile.cards[index];
        if (card != null) {
            if (card.faceUp) {
                (board.cards)[0] = (board.cards)[1];
                (board.cards)[1] = card;
                card.offsetY = -18;
                while (++index < cards.length) {
                    if ((following = pile.cards[index]) != null) {
                        cardRow = following.getRow();
                        // Clears the following card's bit before pile.moveCard puts it at index -
                        // 1. Removing index 1 of 4 moves cards 2 and 3 to slots 1 and 2.
                        pile.masks[cardRow] &= ~(1 << following.getCol());
                        pile.moveCard(following, index - 1);
                    }
                }
                card.offsetY = 0;
                pile.masks[card.rank] &= ~(1 << card.suit);
                pile.cards[(cards.length - 1)] = null;
            }
        }
        board.computeLayout(pile.masks, pile.bits, pile.table);
    }

    /**
     * Picks dragPiece. With from set and a card in board.cards[1], that last removed card is
     * reused face down. Otherwise a card is drawn from the board. board.flag becomes 1 for a
     * mismatched pile, or -1 if a card is also reused.
     */
    public static final void selectCard(Pile pile, boolean from) {
        Card card = null;
        if (pile.hasMismatch()) {
            board.flag = 1;
        }
        if (from && board.cards[1] != null) {
            if (pile.hasMismatch()) {
                board.flag = -1;
            }
            cardDrawn = true;
            card = board.cards[1];
            card.faceUp = false;
        }
        if (card == null || !from) {
            cardDrawn = false;
            card = board.drawCard();
        }
        dragPiece = card;
    }

    /**
     * Suit 12 cards are never placed. On success, row board.placedIndex of the receiving seat's
     * table gets the card's suit bit in column 1 and its rank bit in column 2.
     */
    private static boolean tryPlaceCard(Card card) {
        if (card.suit == 12) {
            return false;
        }
        if ((board.canPlace(board.players[currentUnitIndex].table, card, true))) {
            board.players[currentUnitIndex].table[board.placedIndex][1] |= (1 << card.suit);
            if ((board.players[currentUnitIndex].table[board.placedIndex][2] & (1 << card.rank)) == 0) {
                board.players[currentUnitIndex].table[board.placedIndex][2] |= (1 << card.rank);
            }
            return true;
        }
        return false;
    }

    /**
     * Sums marked bits over seats not flagged 0x10. A total of 0 clears moveX and returns false.
     */
    private static boolean hasRemainingUnits() {
        int count = 0;
        for (int seat = board.players.length - 1; seat > -1; seat--) {
            if (((board.players[seat].flags & 0x10) != 0)) {
                continue;
            }
            count += GameState.sumBits(board.players[seat].bits);
        }
        if (count == 0) {
            moveX = 0;
            return false;
        }
        return true;
    }

    /**
     * Rotates leftIndex over seats not flagged 0x10 or 0x20. A seat other than currentUnitIndex is
     * chosen as soon as it has any marked bits. The receiving seat itself is chosen only if one of
     * its marked cards, not of suit 12, passes canPlace. Reaching it with moveX == 0 and no such
     * card returns false.
     */
    private static boolean nextMovableUnit() {
        int j = 1;
        while (true) {
            leftIndex = ((leftIndex + 1) % board.players.length);
            if (((board.players[leftIndex].flags & 0x10) == 0) && ((board.players[leftIndex].flags & 0x20) == 0)) {
                int count = GameState.sumBits(board.players[leftIndex].bits);
                boolean found = false;
                for (int cardIndex = board.players[leftIndex].cards.length - 1; cardIndex > -1; cardIndex--) {
                    if (board.players[leftIndex].cards[cardIndex] != null
                            && board.players[leftIndex].cards[cardIndex].suit != 12
                            && (board.players[leftIndex].bits[board.players[leftIndex].cards[cardIndex].rank]
                                    & (1 << board.players[leftIndex].cards[cardIndex].suit)) != 0
                            && board.canPlace(board.players[currentUnitIndex].table,
                                    board.players[leftIndex].cards[cardIndex], true)) {
                        found = true;
                        break;
                    }
                }

                // With 4 seats and currentUnitIndex 2, scanning from leftIndex 2 tries seat 3
                // first and returns it if its bits are non-zero.
                if (leftIndex == currentUnitIndex && found) {
                    j = 1;
                } else if (leftIndex == currentUnitIndex && moveX == 0) {
                    j = 0;
                } else {
                    if (leftIndex == currentUnitIndex || count == 0) {
                        moveX &= ~(1 << leftIndex);
                        count = 0;
                    }
                    if (count == 0) {
                        continue;
                    }
                }
                if (j != 0) {
                    if ((moveX & (1 << leftIndex)) != 0) {
                        moveX &= ~(1 << leftIndex);
                    }
                    cursor = 0;
                    // Move the cursor to the first card still marked in the unit's bits
                    while ((board.players[leftIndex].bits[board.players[leftIndex].cards[cursor].rank]
                            & (1 << board.players[leftIndex].cards[cursor].suit)) == 0
                            && ++cursor < board.players[leftIndex].cards.length) {
                    }
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Advances currentUnitIndex cyclically, skipping seats flagged 0x10 or 0x20 and seats whose
     * table has no open entry, until a usable seat or deckSize is reached. With 4 seats, deckSize
     * 0 and seats 2 and 3 skipped, starting at 1 ends at 0 and returns false.
     */
    private static boolean nextUnitIndex() {

        do {
            currentUnitIndex = ((currentUnitIndex + 1) % board.players.length);
        } while ((deckSize != currentUnitIndex
                && ((board.players[currentUnitIndex].flags & 0x10) != 0 || (board.players[currentUnitIndex].flags & 0x20) != 0))
                || (deckSize != currentUnitIndex && !GameState.hasOpen(board.players[currentUnitIndex].table)));
        // A new receiving seat restarts the donor scan at itself with moveX cleared.
        if (deckSize != currentUnitIndex) {
            leftIndex = currentUnitIndex;
            moveX = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets every pile's status to 18, unlocks input and sets phaseCode to 5 before clearing the
     * secondary state. It then enters phase 12, which clears slots and, in mode 0, resets the
     * board.
     */
    private static void endTurn() {
        for (int pileId = 0; pileId < board.getPileCount(); pileId++) {
            Pile pile = board.getPile(pileId);
            if (pile.getStatus() != 18) {
                pile.setStatus((byte) 18);
            }
        }
        lockedInput = false;

        board.phaseCode = 5;
        setState2(-1);
        setState((byte) 12);
    }

    // Returns 1 when the card can go (and records it), 2 when it cannot be placed, 0 otherwise
    private static int evaluatePlacement(Pile pile, int count) {
        // The trial layout uses copies of the masks, so the pile's own masks are untouched. Only
        // pile.table and pile.bits change, and only on a recorded placement. pile.masks must hold
        // at least 4 entries.
        int[] a = new int[4];
        int[] b = new int[4];
        int[][] table = new int[4][4];
        System.arraycopy(pile.masks, 0, a, 0, 4);
        board.computeLayout(a, b, table);
        // If the full hand already leaves no bits, the result is 1 with nothing recorded.
        if (GameState.sumBits(b) == 0) {
            return 1;
        }
        int index = count;
        // Takes the card at count out of the copy. If that empties the layout, the card is tried
        // on the pile's own table.
        a[pile.cards[index].rank] &= ~(1 << pile.cards[index].suit);
        board.computeLayout(a, b, table);
        if (GameState.sumBits(b) == 0) {
            if (board.canPlace(pile.table, pile.cards[index], true)) {
                // index now names the table row chosen by canPlace. The suit bit always goes in
                // column 1, and the rank bit goes in column 2 only when column 0 of that row is 1.
                index = board.placedIndex;
                int[] bits = pile.table[index];
                bits[1] |= (1 << (pile.cards[count].suit));
                if (pile.table[index][0] == 1) {
                    bits = pile.table[index];
                    bits[2] |= (1 << (pile.cards[count].rank));
                }
                int[] bits2 = pile.bits;
                bits2[(pile.cards[count].rank)]
                        &= ~(1 << (pile.cards[count].suit));
                return 1;
            }
            return 2;
        }
        return 0;
    }
}

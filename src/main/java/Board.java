/*
 * Holds the state of a four-seat card table and runs one of four rule sets chosen by role: it
 * builds and shuffles a deck in tiles, deals into the Unit hands, draws the hands and discard
 * area, and keeps scores. onTick drives a round: stage 0 reshuffles and deals, advanceAnim then
 * animates the deal until checkCompletion moves to stage 2, and stages 2 and 4 run the card
 * exchange while subPhase is 0. Role 0 scores through findCombo, evaluateRound, applyPendingMove
 * and setPoints; role 1 through the meld search in evaluateAll and updateScores; role 2 through
 * bestTile, playableMask, countDiscards and tallyTricks. Static option fields such as eightKings
 * and pointsToWin are shared by all boards.
 */
import javax.microedition.lcdui.Graphics;

final class Board {
    /**
     * Rank of the triple found by findCombo's triple pass; each findCombo call sets it to 0 first,
     * and being static it is shared by every board.
     */
    private static int tripleRank;
    /**
     * mode, variant and role come from config[0], config[2] and config[3]; role selects the deck
     * size, the discard area, the score arrays and which branch most methods take.
     */
    public byte mode;
    private byte variant;
    public byte role;
    /**
     * Fixed at 4 by the constructor; the seat loops and the modulo steps of the turn rotation use
     * it.
     */
    private int slotCount;
    /**
     * filledCount, openCount and handCount are raised together by attachHand when a seat first
     * gets an active hand, so they hold the same value. getSlots returns filledCount, getHandCount
     * returns openCount and getPlayerCount returns handCount; advanceLeader reads filledCount and
     * advanceTurn reads openCount.
     */
    private int filledCount;
    private int openCount;
    private int handCount;
    /**
     * Set to 0 by the constructor and lowered by one on each applyPendingMove call in role 0.
     */
    public int tickCount;
    /**
     * One Unit per seat, indexed by seat; entries stay null until seatPlayers attaches them, and
     * hasHand and hasActive treat a null or flagged entry as an empty seat.
     */
    public Unit[] hands;
    /**
     * Face-up cards, sized by role: 2 for role 1, 5 for role 2 (one per seat plus index 4, which
     * bestTile and playableMask read as the trump card), 38 for role 3, and null for role 0.
     */
    public Card[] discards;
    /**
     * The whole deck. A tile with visible true is still in the deck and can be drawn; drawTile
     * clears both visible and selected, and a tile that is hidden but selected is one that
     * reshuffle(true) may return to the deck.
     */
    public Card[] tiles;
    /**
     * Cursor into tiles for drawTile and reshuffle; a byte, which is enough for the deck sizes
     * built here, at most 50.
     */
    private byte drawIndex;
    /**
     * Per-seat kind chosen by chooseKinds, -1 while unset; seatPlayers passes it to each opponent
     * Unit and uses kind >> 1 to pick the name string.
     */
    public byte[] handKinds;
    public int spareCount;
    /**
     * Round phase: 0 shuffles and deals, 1 animates the deal, and updateStage then raises it one
     * step at a time up to 5, where it stops.
     */
    public byte stage;
    /**
     * -1 means no move is set; stageOf maps the other values onto the four stake stages.
     */
    public byte moveKind = -1;
    /**
     * 0 arms the exchange that onTick runs in stages 2 and 4; onTick sets it to 1 once
     * applyAction(1) has run, so the exchange happens once.
     */
    public byte subPhase;
    /**
     * Raise offered but not yet answered; applyPendingMove adds it to the stage stake when a new
     * raise or an acceptance comes in, and clears it on acceptance or refusal.
     */
    public int pendingScore;
    private int actionCount;
    /**
     * turnIndex is the seat whose move it is. advanceLeader keeps leaderIndex, dealerIndex and
     * lastIndex in step: dealerIndex is the seat after the leader when more than two seats are
     * filled, and lastIndex follows dealerIndex except in role 3.
     */
    public int turnIndex;
    public int leaderIndex;
    public int dealerIndex;
    public int lastIndex;
    private boolean valid;
    /**
     * Counts rounds; role 2 indexes quotaValues with it in currentDraw, and role 0 puts it back to
     * 0 when a side wins a game.
     */
    public int round;
    /**
     * dealSeat is the seat the animated card travels to, dealingSeat the seat dealing it,
     * dealTimer the sum of the deltas passed to advanceAnim since the last step, and dealFrame the
     * current animation frame.
     */
    private int dealSeat;
    private int dealTimer;
    private int dealFrame;
    private int dealingSeat;
    /**
     * Cards whose deal animation has landed at each seat; advanceAnim ends the deal once the
     * leader's count reaches the index of its last filled slot.
     */
    public byte[] dealtCounts;
    /**
     * Set to -1 for every seat by clearRanks.
     */
    public int[] slotRank;
    /**
     * Trump chosen in role 2 by applyAction(0); the constructor clears it for role 2.
     */
    public static Card trumpCard;
    /**
     * x,y screen anchor of each seat's hand, two entries per seat.
     */
    private static int[] seatAnchors = {120, 259, 189, 247, 120, 167, 54, 247};
    /**
     * x,y adjustments added to the seat anchor for the face-up row drawn when GameScreen.cheatMode
     * is set, two entries per seat.
     */
    private static int[] cardRowOffsets = {12, 12, 23, 0, 23, 0, 10, 0};
    private static int[] xOffsets = {0, -20, -40, -40, 0, 20, 40, -40};
    private static int[] yOffsets = {-8, -39, 10, 26, 10, -38, -4, -40};
    /**
     * x,y of the card in front of each seat in role 2; drawDiscards reads rows 0 to 3.
     */
    static final int[][] positions = {{120, 209}, {149, 187}, {120, 168}, {91, 187}, {110, 20}};
    /**
     * dragRight and dragLeft are 0 when their cursor is hidden, 1 to place it on the right discard
     * spot and -1 on the left one, as drawDiscards reads them.
     */
    public int dragRight = 0;
    public int dragLeft = 0;
    /**
     * Role 0 stake for each of the four stages. A value of -(s + 1) records that side s already
     * collected the stage through a refused raise, which setPoints reads back.
     */
    public int[] stakes;
    /**
     * Role 0 scores: entries 0 and 1 are game points per side, 2 and 3 games won, and 4 and 5 sets
     * won, as setPoints, tryRelease and bumpCounter use them.
     */
    public int[] totals;
    /**
     * Both arrays are indexed by side and hold one bit per seat, 1 << index; partnerMarked and
     * skipInvalid test these bits for moveKind 3 and 5.
     */
    public byte[] bonusFlags;
    public byte[] seenFlags;
    /**
     * Winning seat of each of the four stages, filled by evaluateRound and read by setPoints.
     */
    public byte[] callWinners;
    /**
     * Per stage, bits marking which card positions of the winning hand to highlight; chooseWinner
     * and evaluateRound fill them.
     */
    public int[] masks;
    /**
     * Text built by scoreHand for the points just awarded; it always starts with a newline.
     */
    public String score;
    /**
     * Stage cursor for setPoints, 0 to 4; setPoints puts it back to 0 after the last step.
     */
    public int step;
    /**
     * Side that made the last raise, -1 before any; skipInvalid passes over that side's seats and
     * a refusal pays that side.
     */
    public byte targetSlot = -1;
    public byte comboState = 0;
    public boolean scoring = false;
    public boolean allInCalled = false;
    /**
     * Static match options shared by every board; the constructor resets or reads them from
     * GameScreen.cellFlags when variant is 2. eightKings makes findCombo count rank bits 11 and 2
     * as one rank, and 0 and 1 as another.
     */
    public static boolean eightKings = false;
    /**
     * Game points a side needs in role 0; an all-in raise is worth this much and an accepted stake
     * is capped at it.
     */
    public static int pointsToWin = 30;
    /**
     * Games a side must win in role 0 before bumpCounter counts a set for it.
     */
    public static int gamesPerSet = 3;
    public static int setsToWin = 1;
    /**
     * Cards dealt per hand in each role 2 round, read by currentDraw: rising from 1 to 10, holding
     * 10 for four rounds, then falling back to 1, 22 entries in all.
     */
    public static final int[] quotaValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Rounds in a role 2 match; by default the length of quotaValues, 22, and past it currentDraw
     * deals 1 card.
     */
    public static int drawCycleLength = quotaValues.length;
    public int tallyStep = 0;
    /**
     * Role 2 per-seat bids, tricks taken in this deal and running ratings; resetRoundState clears
     * bids and tricks, while ratings carry over between deals.
     */
    public int[] bids;
    public int[] tricks;
    public int[] ratings;
    /**
     * Role 2 leader of the previous deal; applyAction(0) moves the lead one seat past it on each
     * deal.
     */
    private int firstLeader;
    /**
     * Set by isFinished in role 2 when the round cycle is over with the top two ratings equal.
     */
    public boolean tieState = false;
    public boolean needsRefresh = false;
    static boolean claimantOut = false;
    public static byte globalMode = 0;
    public static boolean multiCardPlay = true;
    /**
     * Role 3 rounds won per seat; isFinished ends the match when a seat reaches 3.
     */
    public int[] roundWins;
    /**
     * Role 1 running points per seat, raised by updateScores.
     */
    public int[] points;
    /**
     * Role 1 score at which updateScores starts a hand's timer; a hand falling to its negative
     * knocks out the others.
     */
    public static int pointsLimit = 100;
    public static boolean extraOption = true;
    public static boolean jokersEnabled = true;
    public static int seatLimit = 4;
    /**
     * Alternates on each updateScores call: true means the next call applies scores.
     */
    private boolean scoresPending = true;
    /**
     * Row index set by findGroupFor when it returns true; left unchanged when it returns false.
     */
    public int matchedGroup;
    // Seven consecutive rank bits; a run containing it counts as a long run.
    private static int runMask = 127;
    /**
     * Deal-animation sprite frame for a card going from one seat to another: the first index is
     * the dealing seat (leaderIndex in drawHands, dealingSeat in advanceAnim) and the second the
     * receiving seat.
     */
    private static int[][] dealFrames = {{16, 14, 15, 13}, {7, 8, 6, 5}, {11, 9, 12, 10}, {3, 1, 2, 4}};

    /**
     * Returns tiles to the deck and shuffles. With reset false every tile is made drawable; with
     * reset true only tiles that are hidden and selected come back, and in role 0 tiles still held
     * in a hand are kept out as well.
     */
    private void reshuffle(boolean reset) {
        for (int i = 0; i < tiles.length; i++) {
            if (reset) {
                if (role == 0) {
                    Card card = tiles[i];
                    boolean playerHand = false;
                    // Scans every piece of every hand for this exact tile object; the outer loop
                    // stops as soon as it is found.
                    for (int g = hands.length; --g >= 0 && !playerHand; ) {
                        for (int j = hands[g].pieces.length; --j >= 0; ) {
                            if (hands[g].pieces[j] == card) {
                                playerHand = true;
                                break;
                            }
                        }
                    }
                    if (playerHand) {
                        continue;
                    }
                }
                // Tiles still in the deck, and drawn tiles that were not marked, are left as they
                // are.
                if (tiles[i].visible || !tiles[i].selected) {
                    continue;
                }
            }
            tiles[i].selected = false;
            tiles[i].visible = true;
        }

        // Each position is swapped with a position from GameCanvas.random over the whole deck, so
        // a tile can move more than once.
        for (int i = 0; i < tiles.length; i++) {
            int j = GameCanvas.random(0, tiles.length);
            Card card = tiles[i];
            tiles[i] = tiles[j];
            tiles[j] = card;
        }

        drawIndex = 0;

        // After a full reset, drawIndex stays 0 and drawTile searches again. Otherwise it is
        // moved to the first drawable tile, and the loop never ends if no tile is drawable.
        if (!reset) {
            while (!tiles[drawIndex].visible) {
                drawIndex = (byte) ((drawIndex + 1) % tiles.length);
            }
        }
    }

    /**
     * Takes the first drawable tile from the front of the deck. When none is left it reshuffles
     * the marked tiles back in and then also skips tiles that are selected or are the role 1
     * face-up discard; at least one tile must qualify then, because that second search has no
     * bound.
     */
    public final Card drawTile() {
        boolean found = false;
        drawIndex = 0;
        while (drawIndex < tiles.length) {
            if (tiles[drawIndex].visible) {
                found = true;
                break;
            }
            drawIndex++;
        }
        if (!found) {
            reshuffle(true);
            // reshuffle(true) may just have made the role 1 top discard drawable again, so it is
            // hidden and marked once more, and the search below also skips it by identity;
            // GameScreen.deckReshuffled tells the screen a reshuffle took place.
            if (role == 1) {
                if (discards != null) {
                    if (discards[0] != null) {
                        discards[0] = null;
                    }
                    if (discards[1] != null) {
                        discards[1].selected = true;
                        discards[1].visible = false;
                    }
                }
                GameScreen.deckReshuffled = true;
            }
            drawIndex = 0;
            while (!tiles[drawIndex].visible || tiles[drawIndex].selected
                    || discards != null && tiles[drawIndex] == discards[1]) {
                drawIndex++;
            }
        }
        tiles[drawIndex].selected = false;
        tiles[drawIndex].visible = false;
        // A drawn tile starts at a vertical offset of -37, which drawDiscards reads as
        // discards[i].weight.
        tiles[drawIndex].weight = -37;
        // The post-increment leaves drawIndex past the tile just drawn. The next call resets it
        // to 0 before searching anyway.
        return tiles[drawIndex++];
    }

    public final void applyAction(byte action) {
        switch (action) {
            case 0: {
                // Cards per seat: the role 2 quota for this round, 10 in role 3, otherwise the
                // size of the turn seat's hand, one less in role 1.
                int dealCount;
                if (role == 2) {
                    dealCount = currentDraw();
                } else if (role == 3) {
                    dealCount = 10;
                } else {
                    dealCount = hands[turnIndex].pieces.length - (role == 1 ? 1 : 0);
                }
                // The first deal picks a random leader; role 2 also remembers it in firstLeader.
                if (leaderIndex == -1) {
                    leaderIndex = GameCanvas.random(0, slotCount);
                    if (role == 2) {
                        firstLeader = leaderIndex;
                    }
                }
                // Role 2 walks leaderIndex round to firstLeader and then one seat further, so the
                // lead moves one seat per deal even after countDiscards has moved leaderIndex
                // during play.
                if (role == 2) {
                    while (leaderIndex != firstLeader) {
                        advanceLeader();
                    }
                    advanceLeader();
                    firstLeader = leaderIndex;
                } else {
                    advanceLeader();
                }
                // Deals one tile at a time around the table starting at turnIndex, dealCount times
                // over. onTick calls startNext only after this, so the deal starts from the turn
                // seat left by the previous round.
                for (int n = 0; n < dealCount; n++) {
                    int seat = turnIndex;
                    do {
                        if (hasHand(seat)) {
                            hands[seat].addPiece(drawTile());
                        }
                    } while ((seat = (seat + 1) % slotCount) != turnIndex);
                }
                // Once hands hold more than 9 cards, role 2 takes the trump from the last counted
                // position of firstLeader's hand instead of drawing a fresh tile.
                if (role == 2) {
                    if (hands[firstLeader].getCardCount() > 9) {
                        trumpCard = hands[firstLeader].pieces[hands[firstLeader].getCardCount() - 1];
                        return;
                    }
                    trumpCard = drawTile();
                    return;
                }
                break;
            }
            case 1:
                // Walks slots from the end of the turn seat's hand downwards, visiting every seat
                // at each slot. A selected card has its rank bit cleared from the hand's masks;
                // role 2 moves it to that seat's discard spot and leaves a gap, other roles put a
                // fresh tile in the same slot.
                for (int slot = hands[turnIndex].pieces.length - 1; slot > -1; slot--) {
                    int seat = turnIndex;
                    do {
                        Card card;
                        if (hasHand(seat) && (card = hands[seat].pieceAt(slot)) != null && card.selected) {
                            hands[seat].masks[card.getSuit()] &= ~(1 << card.getRank());
                            if (role == 2) {
                                discards[seat] = card;
                                hands[seat].pieces[slot] = null;
                            } else {
                                hands[seat].pieces[slot] = null;
                                hands[seat].placePiece(drawTile(), slot);
                            }
                        }
                    } while ((seat = (seat + 1) % slotCount) != turnIndex);
                    // When the do-while ends seat is back at turnIndex, so this compacts the turn
                    // seat's pieces array.
                    GameScreen.compactArray(hands[seat].pieces);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the deal animation during phase 1, then every active hand, and face-up card faces when
     * GameScreen.cheatMode is set.
     */
    public final void drawHands(Graphics g) {
        GameCanvas.setGraphics(g);
        Sprite dealSprite = GameScreen.hudSprites[3];
        // During the deal, each seat that has received cards shows a pile: the last frame of its
        // deal animation once more than one card has landed there, otherwise the frame before it.
        if (stage == 1) {
            int current = dealFrames[leaderIndex][dealSeat];
            for (int seat = 0; seat < slotCount; seat++) {
                if (dealtCounts[seat] > 0) {
                    int frame = dealFrames[leaderIndex][seat];
                    int back = dealtCounts[seat] > 1 ? 1 : 2;
                    dealSprite.paint(g, frame, GameScreen.hudSprites[3].getFrameCount(frame) - back,
                            GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 10, 0, 0, 0);
                }
            }
            // The card in flight is drawn last, at the frame advanceAnim has reached.
            if (current != -1) {
                dealSprite.paint(g, current, dealFrame, GameCanvas.screenWidth() >> 1,
                        (GameCanvas.screenHeight() >> 1) - 10, 0, 0, 0);
            }
        }
        // Seats are drawn in the order 0, 2, 1, 3.
        int seat = 0;
        for (int i = 0; i < slotCount; i++) {
            if (i == 0) {
                seat = 0;
            } else if (i == 1) {
                seat = 2;
            } else if (i == 2) {
                seat = 1;
            } else if (i == 3) {
                seat = 3;
            }
            if (hasActive(seat)) {
                // seatAnchors holds an x,y pair per seat at index seat*2; for example, seat 1 draws
                // at (189, 247).
                int x = seatAnchors[seat << 1];
                int y = seatAnchors[(seat << 1) + 1];
                hands[seat].update(x, y, GameCanvas.frameTime, false);
                if (GameScreen.cheatMode) {
                    // Faces are laid out in the order sortedCards() returns; each card switches
                    // the suit sprite's palette before painting frame 13 + rank.
                    Card[] sorted = hands[seat].sortedCards();
                    // The first card sits 52 px left of and 35 px above the seat anchor shifted by
                    // cardRowOffsets. The row breaks after four cards, 25 px lower.
                    int cardX = seatAnchors[seat << 1] + cardRowOffsets[seat << 1] - 52;
                    int cardY = seatAnchors[(seat << 1) + 1] + cardRowOffsets[(seat << 1) + 1] - 35;
                    for (int c = 0; c < hands[seat].pieces.length; c++) {
                        if (c == 4) {
                            cardY += 25;
                            cardX = seatAnchors[seat << 1] + cardRowOffsets[seat << 1];
                        }
                        Card card = sorted[c];
                        if (card != null) {
                            Sprite suitSprite;
                            (suitSprite = GameScreen.hudSprites[2]).setPalette(card.getSuit() - 1);
                            suitSprite.paintFrame(g, 13 + card.getRank(), cardX, cardY - 6 + 1, 0, 0, 0);
                        }
                        cardX += 17;
                    }
                }
            }
        }
        GameCanvas.setGraphics(null);
    }

    public final void drawDiscards(Graphics g) {
        // Role 0 never allocates discards, so nothing is drawn for it.
        if (discards == null) {
            return;
        }
        // Centers the pile on StateCodes.pileX. Each card is 29 px wide, so a 2-card pile starts
        // 29 px left of center.
        int x = StateCodes.pileX - (discards.length >> 1) * 29;
        int y = StateCodes.pileY;
        int startX = x;
        switch (role) {
            case 1:
                // Both role 1 discards are painted at the same spot, discards[1] over discards[0];
                // the icon with kind -1 then goes one card width to the right.
                for (int i = 0; i < 2; i++) {
                    if (discards[i] != null) {
                        short offset = discards[i].weight;
                        // The drop offset from weight applies only while the screen phase is 13 and
                        // its mode is not 5. In every other case the card is drawn at rest.
                        if (GameScreen.instance.phase != 13 && GameScreen.instance.mode != 5 && offset != 0) {
                            offset = 0;
                        } else if (GameScreen.instance.mode == 5) {
                            offset = 0;
                        }
                        // A card lying under a newer discard is drawn at rest.
                        if (i == 0 && discards[1] != null) {
                            offset = 0;
                        }
                        GameScreen.drawIcon(g, discards[i].kind, discards[i].suit, 0, x, y + offset);
                    }
                }
                x += 29;
                GameScreen.drawIcon(g, -1, -1, 2, x, y);
                if (dragRight != 0) {
                    GameScreen.instance.cursor2.play(6, -1);
                    if (dragRight == 1) {
                        GameScreen.instance.cursor2.setOffset(startX + 29, y);
                    } else if (dragRight == -1) {
                        GameScreen.instance.cursor2.setOffset(startX, y);
                    }
                    GameScreen.instance.cursor2.draw();
                }
                if (dragLeft != 0) {
                    if (dragLeft == 1) {
                        GameScreen.instance.cardPicker.setOffset(startX + 29, y);
                    } else if (dragLeft == -1) {
                        GameScreen.instance.cardPicker.setOffset(startX, y);
                    }
                    GameScreen.instance.cardPicker.draw();
                    GameScreen.instance.cardPicker.advance();
                    return;
                }
                break;
            case 2: {
                // Seats are painted from 3 down to 0, so seat 0's card is painted last.
                int i = 4;
                while (--i >= 0) {
                    if (discards[i] != null) {
                        GameScreen.drawIcon(g, discards[i].kind, discards[i].suit, 0, positions[i][0], positions[i][1]);
                    }
                }
                if (!GameScreen.instance.cardPicker.isFinished()) {
                    GameScreen.instance.cardPicker.draw();
                    GameScreen.instance.cardPicker.advance();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the board for the role in config[3]: allocates the deck and discard area for that
     * role, fills the deck and allocates the role's score arrays. With variant 2 the static
     * options are read from GameScreen.cellFlags[mode]. Seats are attached later through
     * seatPlayers.
     */
    public Board(int[] config) {
        role = (byte) config[3];
        variant = (byte) config[2];
        mode = (byte) config[0];
        GameScreen.instance.inputLocked = false;
        valid = false;
        slotCount = 4;
        filledCount = 0;
        openCount = 0;
        handCount = 0;
        spareCount = 0;
        hands = new Unit[slotCount];
        tieState = false;
        needsRefresh = false;

        switch (role) {
            case 0:
                GameScreen.instance.loadResources();
                // Roles 0, 2 and 3 use 40 tiles: buildTiles leaves out ranks 7 and 8 for them,
                // giving 10 ranks in four suits.
                tiles = new Card[40];
                break;
            case 1:
                GameScreen.instance.loadResources();
                // Role 1 uses all twelve ranks in four suits, 48 tiles, plus two rank-12 tiles
                // when jokersEnabled is set, making 50.
                tiles = new Card[jokersEnabled ? 50 : 48];
                discards = new Card[2];
                break;
            case 2:
                GameScreen.instance.loadResources();
                trumpCard = null;
                GameScreen.instance.cardPicker.markDirty();
                tiles = new Card[40];
                // One card per seat plus the trump at index 4.
                discards = new Card[5];
                break;
            case 3:
                GameScreen.loadAltResources();
                tiles = new Card[40];
                discards = new Card[38];
                break;
            default:
                break;
        }

        dealtCounts = new byte[slotCount];
        handKinds = new byte[4];
        for (int i = 0; i < 4; i++) {
            handKinds[i] = -1;
        }
        leaderIndex = -1;
        dealerIndex = 0;
        lastIndex = 0;
        slotRank = new int[slotCount];
        clearRanks();
        buildTiles();

        tickCount = 0;
        round = 0;
        stage = 0;
        subPhase = 0;
        turnIndex = 0;
        // params is read only when variant is 2; role 0 uses entries 0 to 2, role 1 entries 3 and
        // 4, role 2 entry 5 and role 3 entry 6.
        int[] params = GameScreen.cellFlags[mode];
        round = 0;
        if (role == 2) {
            eightKings = false;
            bids = new int[4];
            tricks = new int[4];
            ratings = new int[4];
            if (variant == 2) {
                // drawCycleLength takes params[5] only when it is 10; any other value keeps the
                // full 22-round cycle.
                drawCycleLength = params[5] != 10 ? quotaValues.length : params[5];
                return;
            }
        } else {
            if (role == 0) {
                stakes = new int[4];
                totals = new int[6];
                bonusFlags = new byte[2];
                seenFlags = new byte[2];
                callWinners = new byte[4];
                masks = new int[4];
                if (variant == 2) {
                    eightKings = params[0] == 1;
                    pointsToWin = params[1];
                    setsToWin = params[2];
                }
                // Only role 0 starts a round here, after its score arrays exist, because
                // startRound calls resetTurn, which writes into stakes, callWinners and the flag arrays.
                startRound();
                return;
            }
            if (role == 1) {
                eightKings = false;
                points = new int[4];
                if (variant == 2) {
                    // tiles was already sized and filled by buildTiles with the value
                    // jokersEnabled had on entry, so this setting applies to boards built
                    // afterwards.
                    pointsLimit = params[3];
                    jokersEnabled = params[4] == 1;
                    return;
                }
            } else if (role == 3) {
                eightKings = false;
                // Role 3 clears the static claim state kept on GameScreen before a new match.
                GameScreen.claimant = null;
                GameScreen.claimedRank = -1;
                GameScreen.pileTop = -1;
                GameScreen.claimCount = 0;
                GameScreen.pickCount = 0;
                roundWins = new int[4];
                if (variant == 2) {
                    multiCardPlay = params[6] == 1;
                }
            }
        }
    }

    /**
     * Attaches the given player at seat 0 on side 0 and creates an opponent Unit for seats 1 to 3
     * from handKinds, so chooseKinds has to run first. In role 0 seats 0 and 2 share side 0 and
     * seats 1 and 3 side 1; in the other roles each seat is its own side.
     */
    public final void seatPlayers(Unit player) {
        attachHand(player, 0, (byte) 0);
        for (int seat = 1; seat < 4; seat++) {
            byte kind;
            // kind >> 1 drops the low bit that chooseKinds adds for seats 1 and 3, so both forms
            // of a kind get the same name string.
            String name = GameCanvas.getString(174 + ((kind = handKinds[seat]) >> 1));
            Unit opponent = new Unit(name, kind, (byte) 0, this, seat);
            attachHand(opponent, seat, (byte) (role == 0 ? seat % 2 : seat));
            if (GameScreen.instance.cardState[2] == 1) {
                // In a free game (cardState[2] 1), opponent skill rises in steps of 20 starting at 20.
                opponent.skill = 20 + GameScreen.instance.cardState[1] * 20;
            }
        }
        GameScreen.setHeader(69, 31);
        GameScreen.showBanner(240, 31, 7340102, 127);
    }

    /**
     * Fills handKinds with distinct kinds. Kinds are even numbers tracked as bits in used; seats 0
     * and 2 store the even value itself and seats 1 and 3 store it plus 1. Seat 0, and seat 2 in
     * role 0, come from the current profile slot's stats when the slot has a name, otherwise from
     * two distinct random picks.
     */
    public final void chooseKinds() {
        int option = GameScreen.instance.cardState[2];
        int first;
        int second;
        if (GameScreen.instance.getCurrentSlotName().length() != 0) {
            first = GameScreen.instance.cardStats[GameScreen.instance.currentSlot2][0];
            second = GameScreen.instance.cardStats[GameScreen.instance.currentSlot2][1];
        } else {
            first = GameCanvas.random(0, 5) << 1;
            do {
                second = GameCanvas.random(0, 5) << 1;
            } while (first == second);
        }
        int used = 1 << first;
        handKinds[0] = (byte) first;
        if (role == 0) {
            used |= 1 << second;
            handKinds[2] = (byte) second;
        }
        seats: for (int seat = 0; seat < 4; seat++) {
            if (handKinds[seat] == -1) {
                // Option 2 takes the first kind in GameScreen.cards[mode] not used yet; if the
                // list runs out, the seat keeps -1.
                if (option == 2) {
                    int k = 0;
                    while (true) {
                        if (k >= GameScreen.cards[mode].length) {
                            continue seats;
                        }
                        int kind = GameScreen.cards[mode][k] << 1;
                        if ((used & 1 << kind) == 0) {
                            used |= 1 << kind;
                            handKinds[seat] = (byte) (kind + (seat == 2 ? 0 : 1));
                            continue seats;
                        }
                        k++;
                    }
                }
                // Otherwise kinds are drawn at random until an unused one comes up; deviceFlag
                // raises the random upper bound from 5 to 6.
                int kind;
                do {
                    if (GameScreen.instance.deviceFlag) {
                        kind = GameCanvas.random(0, 6) << 1;
                    } else {
                        kind = GameCanvas.random(0, 5) << 1;
                    }
                } while ((used & 1 << kind) != 0);
                used |= 1 << kind;
                handKinds[seat] = (byte) (kind + (seat == 2 ? 0 : 1));
            }
        }
    }

    /**
     * Fills tiles in rank-then-suit order: ranks 0 to 11 in suits 0 to 3, without ranks 7 and 8
     * outside role 1. With jokersEnabled, role 1 puts two rank-12 tiles in suits 2 and 3 at the
     * last two places, which is why the meld code looks for bit 12 only in suit masks 2 and 3.
     */
    private void buildTiles() {
        drawIndex = 0;
        byte index = 0;
        for (byte rank = 0; rank < 12; rank++) {
            if (rank != 7 && rank != 8 || role == 1) {
                for (byte suit = 0; suit < 4; suit++) {
                    tiles[index++] = new Card(rank, suit);
                }
            }
        }
        if (role == 1 && jokersEnabled) {
            tiles[tiles.length - 2] = new Card((byte) 12, (byte) 2);
            tiles[tiles.length - 1] = new Card((byte) 12, (byte) 3);
        }
        clearDiscards();
    }

    private void clearRanks() {
        for (int i = 0; i < slotCount; i++) {
            slotRank[i] = -1;
        }
    }

    private void clearDiscards() {
        if (discards != null) {
            int length = discards.length;
            for (int i = 0; i < length; i++) {
                discards[i] = null;
            }
        }
    }

    /**
     * Three-way comparison returning -1, 0 or 1.
     */
    private static int comparePriority(int i, int k) {
        if (i < k) {
            return -1;
        }
        if (i > k) {
            return 1;
        }
        return 0;
    }

    // Looks for the best combination across the four suit masks, filling in ranks and owning suits.
    public static final byte findCombo(int[] masks, int[] ranks, int[] suits) {
        // Four passes try, in order, four of a kind (8), two pairs (3), three of a kind (4) and
        // one pair (2); a failing pass switches stage to the next, and a successful one keeps
        // stage so the remaining passes repeat it with the same result. The return value is that
        // code, or 0, and ranks and suits get one entry per card of the combination.
        int stage = 8;
        int result = 0;
        tripleRank = 0;
        for (int pass = 0; pass < 4; pass++) {
            switch (stage) {
                case 2: {
                    // pairs has a bit for every rank held in at least two suits; each term ANDs
                    // two suit masks.
                    int pairs = masks[1] & masks[2] | masks[1] & masks[3] | masks[1] & masks[0] | masks[2] & masks[3]
                            | masks[2] & masks[0] | masks[3] & masks[0];
                    // With eightKings, bits 11 and 2 both count as the high rank and bits 0 and 1 as
                    // the low rank, across suits. Bits 2 and 1 are then cleared so they never
                    // count as ranks of their own.
                    if (eightKings) {
                        int high1 = masks[1] & 0x800 | masks[1] & 4;
                        int high3 = masks[3] & 0x800 | masks[3] & 4;
                        int high0 = masks[0] & 0x800 | masks[0] & 4;
                        int high2 = masks[2] & 0x800 | masks[2] & 4;
                        int low1 = masks[1] & 1 | masks[1] & 2;
                        int low3 = masks[3] & 1 | masks[3] & 2;
                        int low0 = masks[0] & 1 | masks[0] & 2;
                        int low2 = masks[2] & 1 | masks[2] & 2;
                        // A value of 2052 means one suit holds both bit 11 and bit 2, and 3 that
                        // it holds bits 0 and 1; either counts as a pair on its own. Example:
                        // masks[1] = 0x804 gives high1 = 2052, so bit 11 joins pairs.
                        int highWild = (high1 != 0 && high3 != 0 || high1 != 0 && high0 != 0 || high1 != 0 && high2 != 0
                                || high3 != 0 && high0 != 0 || high3 != 0 && high2 != 0
                                || high0 != 0 && high2 != 0 ? 2048 : 0)
                                | (high1 == 2052 ? 2048 : 0) | (high3 == 2052 ? 2048 : 0)
                                | (high0 == 2052 ? 2048 : 0) | (high2 == 2052 ? 2048 : 0);
                        int lowWild = (low1 != 0 && low3 != 0 || low1 != 0 && low0 != 0 || low1 != 0 && low2 != 0
                                || low3 != 0 && low0 != 0 || low3 != 0 && low2 != 0
                                || low0 != 0 && low2 != 0 ? 1 : 0)
                                | (low1 == 3 ? 1 : 0) | (low3 == 3 ? 1 : 0) | (low0 == 3 ? 1 : 0) | (low2 == 3 ? 1 : 0);
                        pairs = (pairs | highWild | lowWild) & ~2 & ~4;
                    }
                    int top;
                    int found;
                    if ((top = highestBit(pairs)) != -1) {
                        // rest drops the pair's rank and, under eightKings, its alias bit, before
                        // the two highest remaining ranks become the kickers.
                        int rest = (masks[1] | masks[2] | masks[3] | masks[0]) & ~(1 << top);
                        if (eightKings) {
                            if (top == 11) {
                                rest &= ~4;
                            } else if (top == 0) {
                                rest &= ~2;
                            }
                        }
                        int second = highestBit(rest);
                        int third = highestBit(rest & ~(1 << second));
                        ranks[0] = top;
                        ranks[1] = top;
                        ranks[2] = second;
                        ranks[3] = third;
                        // Picks two suits holding top by ruling out pairs of suits that lack it;
                        // when none of the tested pairs is missing, suits 1 and 2 are used.
                        if ((masks[1] & 1 << top) == 0 && (masks[2] & 1 << top) == 0) {
                            suits[0] = 3;
                            suits[1] = 0;
                        } else if ((masks[1] & 1 << top) == 0 && (masks[3] & 1 << top) == 0) {
                            suits[0] = 2;
                            suits[1] = 0;
                        } else if ((masks[1] & 1 << top) == 0 && (masks[0] & 1 << top) == 0) {
                            suits[0] = 2;
                            suits[1] = 3;
                        } else if ((masks[2] & 1 << top) == 0 && (masks[3] & 1 << top) == 0) {
                            suits[0] = 1;
                            suits[1] = 0;
                        } else if ((masks[2] & 1 << top) == 0 && (masks[0] & 1 << top) == 0) {
                            suits[0] = 1;
                            suits[1] = 3;
                        } else {
                            suits[0] = 1;
                            suits[1] = 2;
                        }
                        suits[2] = ownerOf(masks, second);
                        suits[3] = ownerOf(masks, third);
                        // Role 0 zeroes the kickers, keeping only the pair rank in ranks.
                        if (GameScreen.instance.game.role == 0) {
                            ranks[2] = 0;
                            ranks[3] = 0;
                        }
                        found = 2;
                    } else {
                        found = 0;
                    }
                    result = found;
                    break;
                }
                case 3: {
                    int pairs = masks[1] & masks[2] | masks[1] & masks[3] | masks[1] & masks[0] | masks[2] & masks[3]
                            | masks[2] & masks[0] | masks[3] & masks[0];
                    if (eightKings) {
                        int high1 = masks[1] & 0x800 | masks[1] & 4;
                        int high3 = masks[3] & 0x800 | masks[3] & 4;
                        int high0 = masks[0] & 0x800 | masks[0] & 4;
                        int high2 = masks[2] & 0x800 | masks[2] & 4;
                        int low1 = masks[1] & 1 | masks[1] & 2;
                        int low3 = masks[3] & 1 | masks[3] & 2;
                        int low0 = masks[0] & 1 | masks[0] & 2;
                        int low2 = masks[2] & 1 | masks[2] & 2;
                        int highWild = (high1 != 0 && high3 != 0 || high1 != 0 && high0 != 0 || high1 != 0 && high2 != 0
                                || high3 != 0 && high0 != 0 || high3 != 0 && high2 != 0
                                || high0 != 0 && high2 != 0 ? 2048 : 0)
                                | (high1 == 2052 ? 2048 : 0) | (high3 == 2052 ? 2048 : 0)
                                | (high0 == 2052 ? 2048 : 0) | (high2 == 2052 ? 2048 : 0);
                        int lowWild = (low1 != 0 && low3 != 0 || low1 != 0 && low0 != 0 || low1 != 0 && low2 != 0
                                || low3 != 0 && low0 != 0 || low3 != 0 && low2 != 0
                                || low0 != 0 && low2 != 0 ? 1 : 0)
                                | (low1 == 3 ? 1 : 0) | (low3 == 3 ? 1 : 0) | (low0 == 3 ? 1 : 0) | (low2 == 3 ? 1 : 0);
                        // Under eightKings this pass clears only one alias bit: bit 2 when it is
                        // set, otherwise bit 1.
                        if (((pairs |= highWild | lowWild) & 4) != 0) {
                            pairs &= ~4;
                        } else if ((pairs & 2) != 0) {
                            pairs &= ~2;
                        }
                    }
                    int top;
                    int rest;
                    int found;
                    // Two pairs need two distinct ranks in pairs: top and the next highest,
                    // second. Example: pairs = 0x90 gives top 7 and second 4.
                    if ((top = highestBit(pairs)) != -1 && (rest = pairs & ~(1 << top)) != 0) {
                        int second = highestBit(rest);
                        ranks[0] = top;
                        ranks[1] = top;
                        ranks[2] = second;
                        ranks[3] = second;
                        if ((masks[1] & 1 << top) == 0 && (masks[2] & 1 << top) == 0) {
                            suits[0] = 3;
                            suits[1] = 0;
                        } else if ((masks[1] & 1 << top) == 0 && (masks[3] & 1 << top) == 0) {
                            suits[0] = 2;
                            suits[1] = 0;
                        } else if ((masks[1] & 1 << top) == 0 && (masks[0] & 1 << top) == 0) {
                            suits[0] = 2;
                            suits[1] = 3;
                        } else if ((masks[2] & 1 << top) == 0 && (masks[3] & 1 << top) == 0) {
                            suits[0] = 1;
                            suits[1] = 0;
                        } else if ((masks[2] & 1 << top) == 0 && (masks[0] & 1 << top) == 0) {
                            suits[0] = 1;
                            suits[1] = 3;
                        } else {
                            suits[0] = 1;
                            suits[1] = 2;
                        }
                        if ((masks[1] & 1 << second) == 0 && (masks[2] & 1 << second) == 0) {
                            suits[2] = 3;
                            suits[3] = 0;
                        } else if ((masks[1] & 1 << second) == 0 && (masks[3] & 1 << second) == 0) {
                            suits[2] = 2;
                            suits[3] = 0;
                        } else if ((masks[1] & 1 << second) == 0 && (masks[0] & 1 << second) == 0) {
                            suits[2] = 2;
                            suits[3] = 3;
                        } else if ((masks[2] & 1 << second) == 0 && (masks[3] & 1 << second) == 0) {
                            suits[2] = 1;
                            suits[3] = 0;
                        } else if ((masks[2] & 1 << second) == 0 && (masks[0] & 1 << second) == 0) {
                            suits[2] = 1;
                            suits[3] = 3;
                        } else {
                            suits[2] = 1;
                            suits[3] = 2;
                        }
                        found = 3;
                    } else {
                        found = 0;
                    }
                    result = found;
                    if (found == 0) {
                        stage = 4;
                    }
                    break;
                }
                case 4: {
                    // Each tripleXYZ holds the ranks present in all three of those suits.
                    int triple123 = masks[1] & masks[2] & masks[3];
                    int triple130 = masks[1] & masks[3] & masks[0];
                    int triple120 = masks[1] & masks[2] & masks[0];
                    int triple230 = masks[2] & masks[3] & masks[0];
                    if (eightKings) {
                        int high1 = masks[1] & 0x800 | masks[1] & 4;
                        int high3 = masks[3] & 0x800 | masks[3] & 4;
                        int high0 = masks[0] & 0x800 | masks[0] & 4;
                        int high2 = masks[2] & 0x800 | masks[2] & 4;
                        int low1 = masks[1] & 1 | masks[1] & 2;
                        int low3 = masks[3] & 1 | masks[3] & 2;
                        int low0 = masks[0] & 1 | masks[0] & 2;
                        int low2 = masks[2] & 1 | masks[2] & 2;
                        // A term such as high1Pair3 marks rank 11 when suit 1 holds both high
                        // aliases and suit 3 holds one more, which makes three; the low terms do
                        // the same for rank 0. Only the union of the four triple masks is used, so
                        // which mask a term joins does not change the result.
                        int high1Pair3 = high1 == 2052 && high3 != 0 ? 2048 : 0;
                        int high1Pair0 = high1 == 2052 && high0 != 0 ? 2048 : 0;
                        int high1Pair2 = high1 == 2052 && high2 != 0 ? 2048 : 0;
                        int high3Pair0 = high3 == 2052 && high0 != 0 ? 2048 : 0;
                        int high3Pair2 = high3 == 2052 && high2 != 0 ? 2048 : 0;
                        int high3Pair1 = high3 == 2052 && high1 != 0 ? 2048 : 0;
                        int high0Pair2 = high0 == 2052 && high2 != 0 ? 2048 : 0;
                        int high0Pair3 = high0 == 2052 && high3 != 0 ? 2048 : 0;
                        int high0Pair1 = high0 == 2052 && high1 != 0 ? 2048 : 0;
                        int low1Pair3 = low1 == 3 && low3 != 0 ? 1 : 0;
                        int low1Pair0 = low1 == 3 && low0 != 0 ? 1 : 0;
                        int low1Pair2 = low1 == 3 && low2 != 0 ? 1 : 0;
                        int low3Pair0 = low3 == 3 && low0 != 0 ? 1 : 0;
                        int low3Pair2 = low3 == 3 && low2 != 0 ? 1 : 0;
                        int low3Pair1 = low3 == 3 && low1 != 0 ? 1 : 0;
                        int low0Pair2 = low0 == 3 && low2 != 0 ? 1 : 0;
                        int low0Pair3 = low0 == 3 && low3 != 0 ? 1 : 0;
                        int low0Pair1 = low0 == 3 && low1 != 0 ? 1 : 0;
                        int high123 = high1 != 0 && high2 != 0 && high3 != 0 ? 2048 : 0;
                        int high130 = high1 != 0 && high3 != 0 && high0 != 0 ? 2048 : 0;
                        int high120 = high1 != 0 && high2 != 0 && high0 != 0 ? 2048 : 0;
                        int high230 = high2 != 0 && high3 != 0 && high0 != 0 ? 2048 : 0;
                        int low123 = low1 != 0 && low2 != 0 && low3 != 0 ? 1 : 0;
                        int low130 = low1 != 0 && low3 != 0 && low0 != 0 ? 1 : 0;
                        int low120 = low1 != 0 && low2 != 0 && low0 != 0 ? 1 : 0;
                        int low230 = low2 != 0 && low3 != 0 && low0 != 0 ? 1 : 0;
                        triple123 |= high123 | low123 | high1Pair3 | high1Pair0 | high1Pair2 | high3Pair1 | high0Pair3
                                | high0Pair1;
                        triple130 |= high130 | low130 | high3Pair0 | high3Pair2 | high0Pair2;
                        triple120 |= high120 | low120 | low1Pair3 | low1Pair0 | low1Pair2 | low3Pair2 | low0Pair3
                                | low0Pair1;
                        triple230 |= high230 | low230 | low3Pair0 | low3Pair1 | low0Pair2;
                    }
                    int all;
                    int hasTriple;
                    if ((all = triple123 | triple130 | triple120 | triple230) != 0) {
                        tripleRank = highestBit(all);
                        hasTriple = 1;
                    } else {
                        hasTriple = 0;
                    }
                    int found;
                    if (hasTriple != 0) {
                        ranks[0] = tripleRank;
                        ranks[1] = tripleRank;
                        ranks[2] = tripleRank;
                        // Suits for the triple: if suit 1 lacks the rank use 2, 3 and 0; if suit 2
                        // lacks it 1, 3 and 0; if suit 3 lacks it 2, 1 and 0; otherwise 2, 3 and
                        // 1.
                        if ((masks[1] & 1 << tripleRank) == 0) {
                            suits[0] = 2;
                            suits[1] = 3;
                            suits[2] = 0;
                        } else if ((masks[2] & 1 << tripleRank) == 0) {
                            suits[0] = 1;
                            suits[1] = 3;
                            suits[2] = 0;
                        } else if ((masks[3] & 1 << tripleRank) == 0) {
                            suits[0] = 2;
                            suits[1] = 1;
                            suits[2] = 0;
                        } else {
                            suits[0] = 2;
                            suits[1] = 3;
                            suits[2] = 1;
                        }
                        // The single kicker is the highest rank outside the triple, with the
                        // triple's wild alias bit left out under eightKings.
                        int rest = (masks[0] | masks[1] | masks[2] | masks[3]) & ~(1 << tripleRank);
                        if (eightKings) {
                            if (tripleRank == 11) {
                                rest &= ~4;
                            } else if (tripleRank == 0) {
                                rest &= ~2;
                            }
                        }
                        ranks[3] = highestBit(rest);
                        suits[3] = ownerOf(masks, ranks[3]);
                        if (GameScreen.instance.game.role == 0) {
                            ranks[3] = 0;
                        }
                        found = 4;
                    } else {
                        found = 0;
                    }
                    result = found;
                    if (found == 0) {
                        stage = 2;
                    }
                    break;
                }
                case 8: {
                    // quads holds ranks present in all four suits. Under eightKings an alias rank
                    // also counts when all four suits hold one of its bits, when one suit holds
                    // both bits and two other suits hold one, or when two suits each hold both.
                    int quads = masks[2] & masks[3] & masks[1] & masks[0];
                    if (eightKings) {
                        int high1 = masks[1] & 0x800 | masks[1] & 4;
                        int high3 = masks[3] & 0x800 | masks[3] & 4;
                        int high0 = masks[0] & 0x800 | masks[0] & 4;
                        int high2 = masks[2] & 0x800 | masks[2] & 4;
                        int low1 = masks[1] & 1 | masks[1] & 2;
                        int low3 = masks[3] & 1 | masks[3] & 2;
                        int low0 = masks[0] & 1 | masks[0] & 2;
                        int low2 = masks[2] & 1 | masks[2] & 2;
                        quads |= (high3 != 0 && high1 != 0 && high0 != 0 && high2 != 0
                                || high1 == 2052 && high3 != 0 && high0 != 0
                                || high1 == 2052 && high3 != 0 && high2 != 0 || high1 == 2052 && high0 != 0 && high2 != 0
                                || high3 == 2052 && high1 != 0 && high0 != 0 || high3 == 2052 && high1 != 0 && high2 != 0
                                || high3 == 2052 && high0 != 0 && high2 != 0 || high0 == 2052 && high1 != 0 && high3 != 0
                                || high0 == 2052 && high1 != 0 && high2 != 0 || high0 == 2052 && high3 != 0 && high2 != 0
                                || high2 == 2052 && high1 != 0 && high3 != 0 || high2 == 2052 && high1 != 0 && high0 != 0
                                || high2 == 2052 && high3 != 0 && high0 != 0 || high1 == 2052 && high3 == 2052
                                || high1 == 2052 && high0 == 2052 || high1 == 2052 && high2 == 2052
                                || high3 == 2052 && high0 == 2052 || high3 == 2052 && high2 == 2052
                                || high0 == 2052 && high2 == 2052 ? 2048 : 0)
                                | (low3 != 0 && low1 != 0 && low0 != 0 && low2 != 0
                                || low1 == 3 && low3 != 0 && low0 != 0
                                || low1 == 3 && low3 != 0 && low2 != 0 || low1 == 3 && low0 != 0 && low2 != 0
                                || low3 == 3 && low1 != 0 && low0 != 0 || low3 == 3 && low1 != 0 && low2 != 0
                                || low3 == 3 && low0 != 0 && low2 != 0 || low0 == 3 && low1 != 0 && low3 != 0
                                || low0 == 3 && low1 != 0 && low2 != 0 || low0 == 3 && low3 != 0 && low2 != 0
                                || low2 == 3 && low1 != 0 && low3 != 0 || low2 == 3 && low1 != 0 && low0 != 0
                                || low2 == 3 && low3 != 0 && low0 != 0 || low1 == 3 && low3 == 3 || low1 == 3 && low0 == 3
                                || low1 == 3 && low2 == 3 || low3 == 3 && low0 == 3 || low3 == 3 && low2 == 3
                                || low0 == 3 && low2 == 3 ? 1 : 0);
                    }
                    int found;
                    if (quads != 0) {
                        int top = highestBit(quads);
                        // Four of a kind takes one card from each suit, so suits[i] is i.
                        for (int seat = 0; seat < 4; seat++) {
                            ranks[seat] = top;
                            suits[seat] = seat;
                        }
                        found = 8;
                    } else {
                        found = 0;
                    }
                    result = found;
                    if (found == 0) {
                        stage = 3;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return (byte) result;
    }

    // Index of the highest of the twelve rank bits that is set, or -1.
    private static int highestBit(int value) {
        for (int i = 11; i >= 0; i--) {
            if ((value >> i & 1) == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Suit holding the rank, checked in the order 2, 3, 1, 0, or -1 when none does. With rank -1
     * from an empty highestBit, 1 << -1 tests bit 31, which a mask holding only the twelve rank
     * bits does not set, so the result is -1.
     */
    private static int ownerOf(int[] masks, int rank) {
        if ((masks[2] & 1 << rank) != 0) {
            return 2;
        }
        if ((masks[3] & 1 << rank) != 0) {
            return 3;
        }
        if ((masks[1] & 1 << rank) != 0) {
            return 1;
        }
        if ((masks[0] & 1 << rank) != 0) {
            return 0;
        }
        return -1;
    }

    public final boolean bothBonus() {
        if (bonusFlags[0] != 0 && bonusFlags[1] != 0) {
            return true;
        }
        return false;
    }

    public final boolean bothSeen() {
        if (seenFlags[0] != 0 && seenFlags[1] != 0) {
            return true;
        }
        return false;
    }

    public final boolean noneSeen() {
        if ((seenFlags[0] | seenFlags[1]) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the Unit at turnIndex.
     */
    public final boolean isHighLevel() {
        if (getActiveUnit().levelTotal > 30) {
            return true;
        }
        return false;
    }

    /**
     * Maps a declared state to the points it puts at stake; 11 stakes the whole pointsToWin, which
     * is 30 by default.
     */
    public static int bonusFor(int state) {
        switch (state) {
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 5;
            case 7:
                return 10;
            case 8:
                return 15;
            case 11:
                return pointsToWin;
            default:
                return 0;
        }
    }

    /**
     * Compares two hands card by card after sorting by adjusted rank. high=true wants the highest
     * card from the top down, false the lowest from the bottom up. On a full tie, the seat closer
     * to the dealer wins. Both hands are assumed to be the same length.
     */
    private Unit pickBetterHand(Unit first, Unit second, boolean high) {
        Card[] firstCards = first.pieces;
        GameScreen.instance.sortCards(first, first.pieces, 2, 0, first.pieces.length - 1);
        Card[] secondCards = second.pieces;
        GameScreen.instance.sortCards(second, second.pieces, 2, 0, second.pieces.length - 1);
        // Both walks stop at the first position where the adjusted ranks differ. With empty hands
        // neither loop runs and null is returned.
        if (high) {
            int i = firstCards.length;
            while (--i >= 0) {
                if (secondCards[i].getAdjustedRank() > firstCards[i].getAdjustedRank()) {
                    return second;
                }
                if (firstCards[i].getAdjustedRank() != secondCards[i].getAdjustedRank()) {
                    return first;
                }
                if (i == 0) {
                    if (distanceFromMarker(second.index) < distanceFromMarker(first.index)) {
                        return second;
                    }
                    return first;
                }
            }
        } else {
            for (int i = 0; i < firstCards.length; i++) {
                if (secondCards[i].getAdjustedRank() < firstCards[i].getAdjustedRank()) {
                    return second;
                }
                if (firstCards[i].getAdjustedRank() != secondCards[i].getAdjustedRank()) {
                    return first;
                }
                if (i == firstCards.length - 1) {
                    if (distanceFromMarker(second.index) < distanceFromMarker(first.index)) {
                        return second;
                    }
                    return first;
                }
            }
        }
        return null;
    }

    /**
     * Picks the better hand of seats 0 and 2 and of seats 1 and 3, then compares those two the
     * same way. masks[0] for high, or masks[1] for low, gets a bit for each position compared up
     * to the deciding one. Example: high with four cards, equal at position 3 and different at 2,
     * leaves masks[0] = 0b1100 = 12. On a full tie the seat nearer the dealer wins.
     */
    private int chooseWinner(boolean high) {
        Unit evenBest = pickBetterHand(hands[0], hands[2], high);
        Unit oddBest = pickBetterHand(hands[1], hands[3], high);
        Card[] evenCards = evenBest.pieces;
        Card[] oddCards = oddBest.pieces;
        masks[high ? 0 : 1] = 0;
        if (high) {
            int i = evenCards.length;
            while (--i >= 0) {
                if (oddCards[i].getAdjustedRank() > evenCards[i].getAdjustedRank()) {
                    masks[0] |= 1 << i;
                    return oddBest.index;
                }
                if (evenCards[i].getAdjustedRank() != oddCards[i].getAdjustedRank()) {
                    masks[0] |= 1 << i;
                    return evenBest.index;
                }
                masks[0] |= 1 << i;
                if (i == 0) {
                    if (distanceFromMarker(oddBest.index) < distanceFromMarker(evenBest.index)) {
                        return oddBest.index;
                    }
                    return evenBest.index;
                }
            }
            return -1;
        }
        for (int i = 0; i < evenCards.length; i++) {
            if (oddCards[i].getAdjustedRank() < evenCards[i].getAdjustedRank()) {
                masks[1] |= 1 << i;
                return oddBest.index;
            }
            if (evenCards[i].getAdjustedRank() != oddCards[i].getAdjustedRank()) {
                masks[1] |= 1 << i;
                return evenBest.index;
            }
            masks[1] |= 1 << i;
            if (i == evenCards.length - 1) {
                if (distanceFromMarker(oddBest.index) < distanceFromMarker(evenBest.index)) {
                    return oddBest.index;
                }
                return evenBest.index;
            }
        }
        return -1;
    }

    /**
     * Points for a findCombo code: one pair 1, three of a kind 2, two pairs or four of a kind 3,
     * anything else 0.
     */
    public static final int rankOf(int pattern) {
        switch (pattern) {
            case 2:
                return 1;
            case 3:
            case 8:
                return 3;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Fills callWinners[0..3] with the winners of the four scoring stages: high, low, pattern and
     * level. masks[0..3] holds the card positions to highlight for each.
     */
    public final void evaluateRound() {
        int[] values = new int[4];
        int[] negated = new int[4];
        int[] patterns = new int[4];
        int[] levels = new int[4];
        int count = this.handCount;
        for (int i = 0; i < count; i++) {
            values[i] = handAt(i).computeSignature();
            negated[i] = -values[i];
            patterns[i] = rankOf(handAt(i).getPattern());
            int level = handAt(i).levelTotal;
            // When both sides have a seen mark, levels are remapped: 31 becomes 10, 32 becomes 9,
            // 33 to 40 become 0 to 7 and anything else -1; for example 35 becomes 2. Otherwise the
            // raw levelTotal is compared.
            levels[i] = bothSeen() ? level == 31 ? 10 : level == 32 ? 9 : level > 32 && level < 41 ? level - 33 : -1 : level;
        }
        callWinners[0] = (byte) chooseWinner(true);
        callWinners[1] = (byte) chooseWinner(false);
        // The last index of the sorted order is taken as the starting best; the loop then walks
        // back through every entry with the same pattern value, starting with best itself, which
        // compares equal and does not move it.
        int[] order = GameCanvas.sortIndices(patterns, 1, 0);
        int best = order[order.length - 1];
        masks[2] = 0;
        int index = order.length;
        while (--index >= 0 && patterns[order[index]] == patterns[best]) {
            int[] bestRanks = handAt(best).getRanks();
            int[] otherRanks = handAt(order[index]).getRanks();
            byte pattern = handAt(best).getPattern();
            int cmp;
            compare: switch (role) {
                // Role 0 breaks ties on ranks: the first ranks decide, and when they are equal the
                // raw pattern code picks ranks 1 to 3, ranks 2 and 3, rank 2 or rank 3; cmp -1
                // means the other hand is better, and pattern 0 always ties.
                case 0: {
                    if (pattern == 0) {
                        cmp = 0;
                        break;
                    }
                    int first;
                    if ((first = comparePriority(bestRanks[0], otherRanks[0])) == 0) {
                        switch (pattern) {
                            case 1:
                                for (int r = 1; r < 4; r++) {
                                    if (bestRanks[r] < otherRanks[r]) {
                                        cmp = -1;
                                        break compare;
                                    }
                                    if (bestRanks[r] > otherRanks[r]) {
                                        cmp = 1;
                                        break compare;
                                    }
                                }
                                cmp = 0;
                                break compare;
                            case 2:
                                for (int r = 2; r < 4; r++) {
                                    if (bestRanks[r] < otherRanks[r]) {
                                        cmp = -1;
                                        break compare;
                                    }
                                    if (bestRanks[r] > otherRanks[r]) {
                                        cmp = 1;
                                        break compare;
                                    }
                                }
                                cmp = 0;
                                break compare;
                            case 3:
                            case 8:
                                cmp = comparePriority(bestRanks[2], otherRanks[2]);
                                break compare;
                            case 4:
                                cmp = comparePriority(bestRanks[3], otherRanks[3]);
                                break compare;
                            default:
                                break;
                        }
                    }
                    cmp = first;
                    break;
                }
                // Roles 1 to 3 treat every tied entry as better, so best ends at the last entry
                // walked, the lowest-placed one in the order with that pattern value.
                case 1:
                case 2:
                case 3:
                    cmp = -1;
                    break;
                default:
                    cmp = -2;
                    break;
            }
            // An equal comparison moves best only to a seat nearer the dealer.
            if (cmp == 0 && distanceFromMarker(order[index]) < distanceFromMarker(best) || cmp == -1) {
                best = order[index];
                continue;
            }
            if (hands[order[index]].side != hands[best].side) {}
        }
        // Highlights for the pattern stage: for point values 1 and 2 the cards matching the top
        // rank, for 3 every card. Example: a pair of rank 5 at positions 0 and 3 gives masks[2] =
        // 0b1001 = 9.
        int bestPattern = rankOf(hands[best].getPattern());
        int topRank = hands[best].ranks[0];
        if (bestPattern == 1) {
            for (int i = 0; i < hands[best].pieces.length; i++) {
                if (hands[best].pieces[i].getAdjustedRank() == topRank) {
                    masks[2] |= 1 << i;
                }
            }
        } else if (bestPattern == 2) {
            for (int i = 0; i < hands[best].pieces.length; i++) {
                if (hands[best].pieces[i].getAdjustedRank() == topRank) {
                    masks[2] |= 1 << i;
                }
            }
        } else if (bestPattern == 3) {
            for (int i = 0; i < hands[best].pieces.length; i++) {
                masks[2] |= 1 << i;
            }
        }
        callWinners[2] = (byte) best;
        // Level stage: starts from the last index of the sorted order and stops as soon as the
        // current winner is the dealer, who keeps any tie; otherwise a seat with an equal level
        // nearer the dealer takes over. Every card of the winner is highlighted.
        int[] levelOrder = GameCanvas.sortIndices(levels, 1, 0);
        int winner = levelOrder[levelOrder.length - 1];
        masks[3] = 0;
        int pos = 1;
        int chosen;
        while (true) {
            if (pos >= levelOrder.length) {
                for (int i = 0; i < hands[winner].pieces.length; i++) {
                    masks[3] |= 1 << i;
                }
                chosen = winner;
                break;
            }
            if (winner != dealerIndex) {
                if (levels[levelOrder[pos]] == levels[winner]
                        && distanceFromMarker(levelOrder[pos]) < distanceFromMarker(winner)) {
                    winner = levelOrder[pos];
                }
                pos++;
                continue;
            }
            for (int i = 0; i < hands[winner].pieces.length; i++) {
                masks[3] |= 1 << i;
            }
            chosen = winner;
            break;
        }
        callWinners[3] = (byte) chosen;
    }

    /**
     * Scores one stage per call, step 0 to 3, and returns true while steps remain; the call at
     * step 4 awards nothing, resets step to 0 and returns false. A positive stake goes to the
     * stage winner's side, plus scoreHand points for stages 2 and 3; a zero stake gives scoreHand
     * points only; a stake of -(s + 1) gives side s scoreHand points for stages 2 and 3 and
     * nothing more for stages 0 and 1, since applyPendingMove already paid it.
     */
    public final boolean setPoints() {
        Unit unit = null;
        byte side = -1;
        if (step < 4) {
            scored: {
                lookup: {
                    if (stakes[step] < 0) {
                        if (step < 2) {
                            break scored;
                        }
                        // Finds a seat on that side, searching from seat 3 down; its hand supplies
                        // the scoreHand points.
                        side = (byte) (Math.abs(stakes[step]) - 1);
                        int seat = hands.length;
                        do {
                            if (--seat < 0) {
                                break lookup;
                            }
                        } while (hands[seat].side != side);
                        unit = hands[seat];
                    } else {
                        side = (unit = handAt(callWinners[step])).side;
                        if (stakes[step] != 0) {
                            totals[side] += stakes[step];
                            if (step >= 2) {
                                totals[side] += scoreHand(unit);
                            }
                            GameScreen.buttonHeld[side] = side;
                            break scored;
                        }
                    }
                }
                totals[side] += scoreHand(unit);
                GameScreen.buttonHeld[side] = side;
            }
            // A side that reaches pointsToWin wins the game: both totals reset, totals[b+2]
            // counts game wins, and step jumps ahead so that this call ends the stage run.
            if (side != -1 && totals[side] >= pointsToWin) {
                totals[0] = 0;
                totals[1] = 0;
                round = 0;
                GameScreen.buttonHeld[0] = 0;
                GameScreen.buttonHeld[1] = 1;
                if (++totals[side + 2] >= gamesPerSet) {
                    GameScreen.frame = 0;
                    GameScreen.currentMode = side;
                }
                step = 3;
            }
        }
        if (++step < 5) {
            return true;
        }
        step = 0;
        return false;
    }

    /**
     * Checks a side outside setPoints: if it has reached pointsToWin the game ends as in
     * setPoints, and step becomes 4 so the next setPoints call finishes the run and returns false.
     */
    public final boolean tryRelease(byte side) {
        if (totals[side] >= pointsToWin) {
            totals[0] = 0;
            totals[1] = 0;
            round = 0;
            GameScreen.buttonHeld[0] = 0;
            GameScreen.buttonHeld[1] = 1;
            if (++totals[side + 2] >= gamesPerSet) {
                GameScreen.frame = 0;
                GameScreen.currentMode = side;
            }
            step = 4;
            return true;
        }
        return false;
    }

    /**
     * When a side's game wins reach gamesPerSet, game counts reset and totals[4] or totals[5]
     * counts a match won.
     */
    public final void bumpCounter(byte side) {
        if (totals[side + 2] >= gamesPerSet) {
            totals[2] = 0;
            totals[3] = 0;
            totals[side + 4]++;
        }
    }

    /**
     * Returns the points a stage is worth apart from its stake and appends their text to score.
     * Stages 0 and 1 give 1 only when nothing was staked. Stage 2 adds the rankOf points of the
     * hand and of its partner. Stage 3 gives 1 when neither side has a seen mark, otherwise 3 for
     * a levelTotal of 31 and 2 for 32 to 40, for the hand and its partner. Example: levels 31 and
     * 35 give 3 + 2 = 5.
     */
    public final int scoreHand(Unit unit) {
        score = "\n";
        switch (step) {
            case 0:
            case 1:
                if (stakes[step] == 0) {
                    score += "1" + GameCanvas.getString(183) + GameCanvas.getString(67 + step);
                    return 1;
                }
                break;
            case 2: {
                int ownPoints = rankOf(unit.getPattern());
                int partnerPoints = rankOf(unit.findPartner().getPattern());
                if (ownPoints > 0) {
                    score += ownPoints + GameCanvas.getString(183) + GameCanvas.getString(76 + (ownPoints - 1));
                }
                if (partnerPoints > 0) {
                    if (ownPoints > 0) {
                        score += GameCanvas.getString(185);
                    }
                    score += partnerPoints + GameCanvas.getString(183) + GameCanvas.getString(76 + (partnerPoints - 1));
                }
                return ownPoints + partnerPoints;
            }
            case 3: {
                if (noneSeen()) {
                    score += "1" + GameCanvas.getString(183) + GameCanvas.getString(71);
                    return 1;
                }
                int ownPoints = 0;
                int partnerPoints = 0;
                if (unit.levelTotal == 31) {
                    ownPoints += 3;
                } else if (unit.levelTotal >= 32 && unit.levelTotal <= 40) {
                    ownPoints += 2;
                }
                if (unit.findPartner().levelTotal == 31) {
                    partnerPoints += 3;
                } else if (unit.findPartner().levelTotal >= 32 && unit.findPartner().levelTotal <= 40) {
                    partnerPoints += 2;
                }
                if (ownPoints > 0) {
                    score += ownPoints + GameCanvas.getString(183) + GameCanvas.getString(70);
                }
                if (partnerPoints > 0) {
                    if (ownPoints > 0) {
                        score += GameCanvas.getString(185);
                    }
                    score += partnerPoints + GameCanvas.getString(183) + GameCanvas.getString(70);
                }
                return ownPoints + partnerPoints;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Stake index for the current moveKind: 2 and 3 share stage 2, 4 and 5 share stage 3. -1 when
     * no move is set; applyPendingMove indexes stakes with the result, so it needs a moveKind from
     * 0 to 5.
     */
    public final int stageOf() {
        switch (moveKind) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * side & 1 folds even values onto side 0 and odd values onto side 1.
     */
    public final int getTeamScoreAt(int side) {
        return totals[side & 1];
    }

    /**
     * Starts a new deal's betting: advances stage and round, clears stakes, stage winners and the
     * per-side flags, and resets the first handCount hands.
     */
    public final void resetTurn() {
        stage++;
        round++;
        moveKind = -1;
        comboState = 0;
        // stakes and callWinners are four long; the flag arrays have two entries and are cleared twice
        // over through i & 1.
        for (int i = 0; i < stakes.length; i++) {
            stakes[i] = 0;
            callWinners[i] = 0;
            bonusFlags[i & 1] = 0;
            seenFlags[i & 1] = 0;
        }
        int count = this.handCount;
        while (--count >= 0) {
            hands[count].reset();
        }
    }

    /**
     * Called by the role 0 constructor: after resetTurn it puts stage and round back to 0 and
     * clears all six totals, so a match starts from zero.
     */
    private void startRound() {
        resetTurn();
        stage = 0;
        round = 0;
        for (int i = 0; i < totals.length; i++) {
            totals[i] = 0;
        }
    }

    /**
     * Trick strength of a rank: 1 and 3 to 11 keep their value, 2 becomes 12 and 0 becomes 13, the
     * strongest; any other value gives -1.
     */
    public static int trickRank(int i) {
        if (i >= 3 && i <= 11 || i == 1) {
            return i;
        }
        if (i == 2) {
            return 12;
        }
        if (i == 0) {
            return 13;
        }
        return -1;
    }

    /**
     * Example: round 9 deals quotaValues[9] = 10 cards and round 13 deals 9; from round
     * drawCycleLength on it deals 1.
     */
    public final int currentDraw() {
        if (round < drawCycleLength) {
            return quotaValues[round];
        }
        return 1;
    }

    /**
     * Current winner of the trick in role 2. discards[dealerIndex] is the led card and discards[4]
     * the trump; each played card is weighed against the best so far. A trump beats any other
     * suit, a card of the led suit beats off-suit cards, and between cards of the same kind the
     * higher trickRank wins. Returns null before the lead is played, and empty seats are skipped.
     */
    public final Card bestTile() {
        if (discards[dealerIndex] == null) {
            return null;
        }
        Card best = discards[dealerIndex];
        for (int i = 0; i < 4; i++) {
            Card card = discards[i];
            byte trump = discards[4].getSuit();
            byte led = discards[dealerIndex].getSuit();
            Card winner;
            if (card == null) {
                winner = best;
            } else if (trickRank(best.getRank()) >= trickRank(card.getRank())) {
                if (best.getSuit() != led && best.getSuit() != trump) {
                    winner = card.getSuit() != trump && card.getSuit() != led ? best : card;
                } else if (card.getSuit() != trump) {
                    winner = best;
                } else if (best.getSuit() == trump) {
                    winner = best;
                } else {
                    winner = card;
                }
            } else if (card.getSuit() != led && card.getSuit() != trump) {
                if (best.getSuit() == trump || best.getSuit() == led) {
                    winner = best;
                } else {
                    winner = card;
                }
            } else if (best.getSuit() == trump && card.getSuit() != trump) {
                winner = best;
            } else {
                winner = card;
            }
            best = winner;
        }
        return best;
    }

    /**
     * Bits of the legal cards among the first currentDraw() slots, or -1 for no restriction:
     * before a lead, when the hand holds neither the led suit nor trump, or when it lacks the led
     * suit and no trump qualifies.
     */
    public final int playableMask(Unit unit) {
        byte trumpSuit = discards[4].getSuit();
        int valid = 0;
        int trumpCount = 0;
        Card c = bestTile();
        int dealt = currentDraw();
        if (c != null) {
            byte ledSuit = discards[dealerIndex].getSuit();
            int i;
            if ((i = unit.countSuit(ledSuit)) == 0) {
                trumpCount = unit.countSuit(trumpSuit);
            }
            if (i + trumpCount == 0) {
                return -1;
            }
            // Without the led suit the hand must trump: over a winning trump only a higher trump
            // qualifies, otherwise any trump.
            if (i == 0) {
                if (c.getSuit() == trumpSuit) {
                    for (int j = 0; j < dealt; j++) {
                        if (unit.pieces[j] != null && unit.pieces[j].getSuit() == trumpSuit
                                && trickRank(unit.pieces[j].getRank()) > trickRank(c.getRank())) {
                            valid |= 1 << j;
                        }
                    }
                } else {
                    for (int j = 0; j < dealt; j++) {
                        if (unit.pieces[j] != null && unit.pieces[j].getSuit() == trumpSuit) {
                            valid |= 1 << j;
                        }
                    }
                }
                if (valid == 0) {
                    return -1;
                }
                return valid;
            }
            // With the led suit the hand must beat the winning card in that suit, or may play any
            // led card once the winner is not of the led suit; if nothing beats it, any lower led
            // card is allowed. Example: the winner is a led card of trickRank 8 and the hand holds
            // led cards of trickRank 10 at slot 2 and 5 at slot 0, giving 0b100 = 4; without the
            // 10 the mask is 1.
            for (int j = 0; j < dealt; j++) {
                if (unit.pieces[j] != null && unit.pieces[j].getSuit() == ledSuit
                        && (trickRank(unit.pieces[j].getRank()) > trickRank(c.getRank()) || c.getSuit() != ledSuit)) {
                    valid |= 1 << j;
                }
            }
            if (valid == 0) {
                for (int j = 0; j < dealt; j++) {
                    if (unit.pieces[j] != null && unit.pieces[j].getSuit() == ledSuit
                            && trickRank(unit.pieces[j].getRank()) < trickRank(c.getRank())) {
                        valid |= 1 << j;
                    }
                }
            }
            return valid;
        }
        return -1;
    }

    /**
     * Credits the trick to the seat whose card equals bestTile's result and rotates the leader
     * until dealerIndex is that seat. All four seat discards must be filled, since equals is
     * called on each; returns the seat, or -1 if none matches.
     */
    public final int countDiscards() {
        Card winner = bestTile();
        for (int i = 0; i < 4; i++) {
            if (discards[i].equals(winner)) {
                tricks[i]++;
                while (i != dealerIndex) {
                    advanceLeader();
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * While tallyStep is 0 it adds each seat's scoreDelta from bids and tricks to its rating,
     * floors the rating at 0 and returns true; once tallyStep is set, each call only advances
     * round and returns false.
     */
    public final boolean tallyTricks() {
        if (tallyStep == 0) {
            for (int i = 0; i < hands.length; i++) {
                ratings[i] += hands[i].scoreDelta(bids, tricks);
                ratings[i] = Math.max(0, ratings[i]);
                GameScreen.buttonHeld[i] = i;
            }
            tallyStep++;
            return true;
        }
        round++;
        return false;
    }

    /**
     * Prepares role 2 for the next deal: clears the trick area, bids and tricks, and returns every
     * tile to the deck with a shuffle.
     */
    public final void resetRoundState() {
        clearDiscards();
        needsRefresh = false;
        for (int i = 0; i < bids.length; i++) {
            bids[i] = 0;
            tricks[i] = 0;
        }
        reshuffle(false);
    }

    public static int currentMode() {
        return globalMode;
    }

    /**
     * Clears discards and resets each hand; all four seats must be attached, since every entry is
     * dereferenced.
     */
    public final void clearAll() {
        for (int i = 0; i < discards.length; i++) {
            discards[i] = null;
        }
        for (int i = 0; i < hands.length; i++) {
            hands[i].reset();
        }
        GameScreen.challenger = null;
        GameScreen.claimant = null;
    }

    // Stores a group in the first free slot; a run covering seven ranks becomes type 3.
    private void addGroup(int[][] groups, int type, int groupMask, int suits, int extra) {
        // Group rows are {type, rank mask, suit bits, extra}, and type 0 marks a free row. When
        // all four rows are taken the group is not stored. Example: a run with mask 0x7F0, ranks 4
        // to 10, contains runMask << 4 and is stored as type 3.
        for (int n = 0; n < 4; n++) {
            if (groups[n][0] == 0) {
                if (type == 2) {
                    for (int shift = 5; shift > -1; shift--) {
                        if (containsMask(groupMask, runMask << shift)) {
                            type = 3;
                            break;
                        }
                    }
                }
                groups[n][0] = type;
                groups[n][1] = groupMask;
                groups[n][2] = suits;
                groups[n][3] = extra;
                return;
            }
        }
    }

    /**
     * Type 4 ranks collect in a single row: the first type 4 row found gets the new rank bits ORed
     * in and keeps its suit and extra fields; with none, a new type 4 row is added with suits and
     * extra 0, ignoring those arguments.
     */
    public final void mergeFour(int[][] groups, int groupMask, int suits, int extra) {
        for (int n = 0; n < 4; n++) {
            if (groups[n][0] == 4) {
                groups[n][0] = 4;
                groups[n][1] |= groupMask;
                int[] group = groups[n];
                group[2] = group[2];
                int[] group2 = groups[n];
                group2[3] = group2[3];
                return;
            }
        }
        addGroup(groups, 4, groupMask, 0, 0);
    }

    /**
     * Leftover score for seat k, the sum scoreSet gives for its unmelded tiles. For the seat equal
     * to GameScreen.retryCount the result depends on its table and status instead: a long run
     * scores -100, status 1 -20, status 2 -10, and status 0 or any other value keeps the sum.
     */
    public final int scoreSlot(int[] slotMasks, int[][] groups, int k) {
        int score = scoreSet(slotMasks);
        if (GameScreen.retryCount == k) {
            if (hasLongRun(groups)) {
                return -100;
            }
            if (hands[k].status == 0) {
                return score;
            }
            if (hands[k].status == 1) {
                return -20;
            }
            if (hands[k].status == 2) {
                return -10;
            }
        }
        return score;
    }

    /**
     * Adds Card.toCardRank for every rank bit 0 to 11 in the four suit masks, plus bit 12 in masks
     * 2 and 3 for the rank-12 tiles.
     */
    public final int scoreSet(int[] slotMasks) {
        int count = 0;
        for (int m = 0; m < 4; m++) {
            for (int n = 0; n < 12; n++) {
                if ((slotMasks[m] & 1 << n) != 0) {
                    count += Card.toCardRank(n);
                }
            }
        }
        if ((slotMasks[2] & 0x1000) != 0) {
            count += Card.toCardRank(12);
        }
        if ((slotMasks[3] & 0x1000) != 0) {
            count += Card.toCardRank(12);
        }
        return count;
    }

    /**
     * Same walk as scoreSet, counting tiles instead of adding their values.
     */
    public static int countTiles(int[] slotMasks) {
        int count = 0;
        for (int m = 0; m < 4; m++) {
            for (int n = 0; n < 12; n++) {
                if ((slotMasks[m] & 1 << n) != 0) {
                    count++;
                }
            }
        }
        if ((slotMasks[2] & 0x1000) != 0) {
            count++;
        }
        if ((slotMasks[3] & 0x1000) != 0) {
            count++;
        }
        return count;
    }

    private static boolean hasLongRun(int[][] groups) {
        for (int m = 0; m < 4; m++) {
            if (groups[m][0] == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a table group that can take the card: a set with that rank, or a run in that suit
     * whose end can be extended by one. With bl, flagged groups with wild members face stricter
     * rules. The index found is stored in matchedGroup.
     */
    public final boolean findGroupFor(int[][] groups, Card card, boolean bl) {
        for (int n = 0; n < 4; n++) {
            int groupType = groups[n][0];
            int groupMask = groups[n][1];
            int groupSuits = groups[n][2];
            int groupAltSuits = groups[n][3];
            if (groupType != 0 && groupType != 4) {
                if (groupType == 1) {
                    if ((groupMask & 1 << card.kind) != 0) {
                        if (bl) {
                            if (card.kind == 12) {
                                continue;
                            }
                            // A set that already holds a rank-12 member, bit 0x1000, refuses
                            // further cards once it spans more than two suits.
                            if ((groupMask & 0x1000) != 0) {
                                int suitCount = 0;
                                for (int s = 0; s < 4; s++) {
                                    if ((groupSuits & 1 << s) != 0) {
                                        suitCount++;
                                    }
                                }
                                if (suitCount > 2) {
                                    continue;
                                }
                            }
                        }
                        matchedGroup = n;
                        return true;
                    }
                } else {
                    // A run with a rank-12 member gets its gap rank back from the extra field, so
                    // its ends are found as if the gap were filled, and a card of the gap rank
                    // itself is refused below.
                    if (bl && (groupMask & 0x1000) != 0) {
                        groupMask = groupMask & ~0x1000 | groupAltSuits;
                    }
                    if ((groups[n][2] & 1 << card.suit) != 0) {
                        // low becomes one below the lowest rank in the run and high one above the
                        // highest, the two ranks that extend it. Example: mask 0x38, ranks 3 to 5,
                        // gives low 2 and high 6. An empty mask leaves low 12 and high -1.
                        int low;
                        for (low = 0; low < 12; low++) {
                            if ((groupMask & 1 << low) != 0) {
                                low--;
                                break;
                            }
                        }
                        int high;
                        for (high = 11; high > -1; high--) {
                            if ((groupMask & 1 << high) != 0) {
                                high++;
                                break;
                            }
                        }
                        if ((card.kind == low || card.kind == high) && (!bl || (groupAltSuits & 1 << card.kind) == 0)) {
                            matchedGroup = n;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when a set already lists the card's rank and suit, or when a run or long run of the
     * card's suit (any suit for rank 12) already has its rank bit; type 4 rows are ignored, and a
     * null card gives false.
     */
    public static boolean canPlace(int[][] groups, Card card) {
        if (card == null) {
            return false;
        }
        for (int n = 0; n < 4; n++) {
            int groupType = groups[n][0];
            int groupMask = groups[n][1];
            if (groupType != 0 && groupType != 4) {
                if (groupType == 1) {
                    if ((groupMask & 1 << card.kind) != 0 && (groups[n][2] & 1 << card.suit) != 0) {
                        return true;
                    }
                } else if ((groupType == 2 || groupType == 3) && ((groups[n][2] & 1 << card.suit) != 0 || card.kind == 12)
                        && (groupMask & 1 << card.kind) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if rank n is in a type 4 row.
     */
    public static boolean hasFour(int[][] groups, int n) {
        for (int k = 0; k < 4; k++) {
            int groupType = groups[k][0];
            int groupMask = groups[k][1];
            if (groupType != 0 && groupType == 4 && (groupMask & 1 << n) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any row holds a set, run or long run; evaluateAll uses it to pass over orders that
     * found nothing.
     */
    public static boolean hasAnyGroup(int[][] groups) {
        for (int l = 0; l < 4; l++) {
            if (groups[l][0] != 0 && groups[l][0] != 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a rank-12 tile remains in suit mask 2 or 3.
     */
    private static boolean hasJoker(int[] slotMasks) {
        if ((slotMasks[2] & 0x1000) == 0 && (slotMasks[3] & 0x1000) == 0) {
            return false;
        }
        return true;
    }

    private static boolean containsMask(int value, int mask) {
        if ((value & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Removes one rank-12 bit, from suit 2 first, and returns the suit it came from, or -1.
     */
    private static int takeJoker(int[] slotMasks) {
        if ((slotMasks[2] & 0x1000) != 0) {
            slotMasks[2] &= ~0x1000;
            return 2;
        }
        if ((slotMasks[3] & 0x1000) != 0) {
            slotMasks[3] &= ~0x1000;
            return 3;
        }
        return -1;
    }

    /**
     * Removes every rank held in three or four suits and records it as a set with the holding
     * suits as bits. Example: rank 5 in suits 0, 1 and 3 gives the row {1, 0x20, 0b1011, 0}.
     */
    private void extractSets(int[] slotMasks, int[][] groups) {
        for (int n = 0; n < 12; n++) {
            int setSize = 0;
            int setIds = 0;
            for (int m = 0; m < 4; m++) {
                if ((slotMasks[m] & 1 << n) != 0) {
                    setSize++;
                    setIds |= 1 << m;
                }
            }
            if (setSize == 3 || setSize == 4) {
                for (int m = 0; m < 4; m++) {
                    if ((slotMasks[m] & 1 << n) != 0) {
                        slotMasks[m] &= ~(1 << n);
                    }
                }
                addGroup(groups, 1, 1 << n, setIds, 0);
            }
        }
    }

    /**
     * For each suit, removes runs longest first, 8 ranks down to 3, trying higher positions before
     * lower ones; tiles taken by one run are gone before shorter runs are tried. Example: for i =
     * 2 the mask is 0b111 and positions run from 9 down to 0.
     */
    private void extractRuns(int[] slotMasks, int[][] groups) {
        for (int m = 0; m < 4; m++) {
            for (int i = 7; i != 1; i--) {
                int runMask = 0;
                for (int j = 0; j < i + 1; j++) {
                    runMask |= 1 << j;
                }
                for (int n = 12 - i - 1; n > -1; n--) {
                    if (containsMask(slotMasks[m], runMask << n)) {
                        slotMasks[m] &= ~(runMask << n);
                        addGroup(groups, 2, runMask << n, 1 << m, 0);
                    }
                }
            }
        }
    }

    /**
     * While a rank-12 tile is left, turns a rank held in exactly three suits, then exactly two,
     * into a set with one rank-12 tile, highest rank first. The row's mask carries 0x1000 and
     * extra holds the bit of the suit the rank-12 tile came from, 4 or 8.
     */
    private void extractJokerSets(int[] slotMasks, int[][] groups) {
        for (int n = 3; n > 1; n--) {
            for (int m = 11; m > -1; m--) {
                int setSize = 0;
                int setIds = 0;
                if (!hasJoker(slotMasks)) {
                    return;
                }
                for (int i = 0; i < 4; i++) {
                    if ((slotMasks[i] & 1 << m) != 0) {
                        setSize++;
                        setIds |= 1 << i;
                    }
                }
                if (setSize == n) {
                    for (int i = 0; i < 4; i++) {
                        if ((slotMasks[i] & 1 << m) != 0) {
                            slotMasks[i] &= ~(1 << m);
                        }
                    }
                    addGroup(groups, 1, 1 << m | 0x1000, setIds, 1 << takeJoker(slotMasks));
                }
            }
        }
    }

    /**
     * While a rank-12 tile is left, looks for a window of length + 1 ranks that one suit fills
     * except at position stride, and fills that gap with a rank-12 tile; stride equal to length or
     * 0 puts it at the top or bottom end. The row gets 0x1000 in its mask and the gap bit in
     * extra. Example: length 2, stride 1 and m 3 need ranks 3 and 5, giving mask 0x28 | 0x1000 and
     * extra 0x10.
     */
    private void extractJokerRuns(int[] slotMasks, int[][] groups) {
        for (int length = 7; length != 1; length--) {
            for (int stride = length; stride > -1; stride--) {
                int baseMask = 0;
                for (int j = 0; j < length + 1; j++) {
                    baseMask |= 1 << j;
                }
                for (int m = 12 - length - 1; m > -1; m--) {
                    int startMask = 1 << stride << m;
                    for (int i = 0; i < 4; i++) {
                        if (!hasJoker(slotMasks)) {
                            return;
                        }
                        if ((slotMasks[i] & startMask) == 0) {
                            int maskTemp = baseMask & ~(1 << stride);
                            if (containsMask(slotMasks[i], maskTemp << m)) {
                                slotMasks[i] &= ~(maskTemp << m);
                                takeJoker(slotMasks);
                                addGroup(groups, 2, maskTemp << m | 0x1000, 1 << i, startMask);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Position of the first leftover card (not in a meld) of the highest rank in the lowest suit
     * that has one, or -1. Suits are tried in order, so suit 0 wins ties.
     */
    public static int findHighest(Unit unit) {
        for (int m = 0; m < 4; m++) {
            // n starts at 12, so a rank-12 leftover counts as the highest rank of its suit.
            for (int n = 12; n > -1; n--) {
                if ((unit.totals[m] & 1 << n) != 0) {
                    for (int j = unit.pieces.length - 1; j > -1; j--) {
                        if (unit.pieces[j] != null && unit.pieces[j].kind == n && unit.pieces[j].suit == m) {
                            return j;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Position of a leftover card of the lowest rank in the lowest suit that has one, or -1; rank
     * 12 is not considered because n stops at 11, and pieces are searched from the end.
     */
    public static int findLowest(Unit unit) {
        for (int m = 0; m < 4; m++) {
            for (int n = 0; n < 12; n++) {
                if ((unit.totals[m] & 1 << n) != 0) {
                    for (int j = unit.pieces.length - 1; j > -1; j--) {
                        if (unit.pieces[j] != null && unit.pieces[j].kind == n && unit.pieces[j].suit == m) {
                            return j;
                        }
                    }
                }
            }
        }
        return -1;
    }

    // Tries eight extraction orders and keeps the grouping that leaves the lowest score behind.
    public final void evaluateAll(int[] slotMasks, int[] slotMasks2, int[][] groups) {
        // Orders 1 and 2 always run; orders 3 to 8, which use rank-12 tiles, run only when one is
        // present, and otherwise their tables stay empty and are never chosen.
        boolean hasRun = hasJoker(slotMasks);
        int[] slotMasksTemp = new int[4];
        // Clears the group types of the caller's table.
        for (int k = 0; k < 4; k++) {
            groups[k][0] = 0;
        }
        System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);
        int[] scores = new int[8];
        int[] slotSetsTemp1 = new int[4];
        int[] slotSetsTemp2 = new int[4];
        int[] slotSetsTemp3 = new int[4];
        int[] slotSetsTemp4 = new int[4];
        int[] slotSetsTemp5 = new int[4];
        int[] slotSetsTemp6 = new int[4];
        int[] slotSetsTemp7 = new int[4];
        int[] slotSetsTemp8 = new int[4];
        int[][] groups1 = new int[4][4];
        int[][] groups2 = new int[4][4];
        int[][] groups3 = new int[4][4];
        int[][] groups4 = new int[4][4];
        int[][] groups5 = new int[4][4];
        int[][] groups6 = new int[4][4];
        int[][] groups7 = new int[4][4];
        int[][] groups8 = new int[4][4];

        extractSets(slotMasksTemp, groups1);
        extractRuns(slotMasksTemp, groups1);
        scores[0] = scoreSet(slotMasksTemp);
        System.arraycopy(slotMasksTemp, 0, slotSetsTemp1, 0, 4);
        System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);

        extractRuns(slotMasksTemp, groups2);
        extractSets(slotMasksTemp, groups2);
        scores[1] = scoreSet(slotMasksTemp);
        System.arraycopy(slotMasksTemp, 0, slotSetsTemp2, 0, 4);
        System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);
        if (hasRun) {
            extractSets(slotMasksTemp, groups3);
            extractJokerSets(slotMasksTemp, groups3);
            extractRuns(slotMasksTemp, groups3);
            extractJokerRuns(slotMasksTemp, groups3);
            scores[2] = scoreSet(slotMasksTemp);
            System.arraycopy(slotMasksTemp, 0, slotSetsTemp3, 0, 4);
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);

            extractRuns(slotMasksTemp, groups4);
            extractJokerRuns(slotMasksTemp, groups4);
            extractSets(slotMasksTemp, groups4);
            extractJokerSets(slotMasksTemp, groups4);
            scores[3] = scoreSet(slotMasksTemp);
            System.arraycopy(slotMasksTemp, 0, slotSetsTemp4, 0, 4);
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);

            extractJokerRuns(slotMasksTemp, groups5);
            extractRuns(slotMasksTemp, groups5);
            extractSets(slotMasksTemp, groups5);
            extractJokerSets(slotMasksTemp, groups5);
            scores[4] = scoreSet(slotMasksTemp);
            System.arraycopy(slotMasksTemp, 0, slotSetsTemp5, 0, 4);
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);

            extractJokerSets(slotMasksTemp, groups6);
            extractSets(slotMasksTemp, groups6);
            extractRuns(slotMasksTemp, groups6);
            extractJokerRuns(slotMasksTemp, groups6);
            scores[5] = scoreSet(slotMasksTemp);
            System.arraycopy(slotMasksTemp, 0, slotSetsTemp6, 0, 4);
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);

            extractJokerSets(slotMasksTemp, groups7);
            extractSets(slotMasksTemp, groups7);
            extractJokerRuns(slotMasksTemp, groups7);
            extractRuns(slotMasksTemp, groups7);
            scores[6] = scoreSet(slotMasksTemp);
            System.arraycopy(slotMasksTemp, 0, slotSetsTemp7, 0, 4);
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);

            // Shortest runs first this time.
            search: for (int length = 2; length < 8; length++) {
                for (int stride = length; stride > -1; stride--) {
                    int baseMask = 0;
                    for (int j = 0; j < length + 1; j++) {
                        baseMask |= 1 << j;
                    }
                    for (int m = 12 - length - 1; m > -1; m--) {
                        int startMask = 1 << stride << m;
                        for (int i = 0; i < 4; i++) {
                            if (!hasJoker(slotMasksTemp)) {
                                break search;
                            }
                            if ((slotMasksTemp[i] & startMask) == 0) {
                                int maskTemp = baseMask & ~(1 << stride);
                                if (containsMask(slotMasksTemp[i], maskTemp << m)) {
                                    slotMasksTemp[i] &= ~(maskTemp << m);
                                    takeJoker(slotMasksTemp);
                                    addGroup(groups8, 2, maskTemp << m | 0x1000, 1 << i, startMask);
                                }
                            }
                        }
                    }
                }
            }
            // The eighth order scores after extracting only gap-filled runs, so plain sets and
            // runs stay in its leftovers.
            scores[7] = scoreSet(slotMasksTemp);
            System.arraycopy(slotMasksTemp, 0, slotSetsTemp8, 0, 4);
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);
        }

        int[][][] allGroups = {groups1, groups2, groups3, groups4, groups5, groups6, groups7, groups8};
        int[][] slotSetsAll = {slotSetsTemp1, slotSetsTemp2, slotSetsTemp3, slotSetsTemp4, slotSetsTemp5, slotSetsTemp6, slotSetsTemp7, slotSetsTemp8};
        // The lowest leftover score wins among orders that produced a group, and a tie keeps the
        // earlier order. groups then refers to the chosen table's rows and slotMasks2 gets its
        // leftover masks; with no group found, slotMasks2 gets the input masks and groups keeps
        // its rows with only their types cleared.
        int lowestScore = 999;
        int bestArrayIndex = -1;
        for (int k = 0; k < 8; k++) {
            if (scores[k] < lowestScore && hasAnyGroup(allGroups[k])) {
                lowestScore = scores[k];
                bestArrayIndex = k;
            }
        }
        if (bestArrayIndex != -1) {
            System.arraycopy(allGroups[bestArrayIndex], 0, groups, 0, 4);
            System.arraycopy(slotSetsAll[bestArrayIndex], 0, slotMasksTemp, 0, 4);
        } else {
            System.arraycopy(slotMasks, 0, slotMasksTemp, 0, 4);
        }
        System.arraycopy(slotMasksTemp, 0, slotMasks2, 0, 4);
    }

    /**
     * Alternates between calls. The first adds leftover scores for each hand still in play, ends
     * the game for a hand that reaches pointsLimit, and knocks out the others when a hand falls to
     * -pointsLimit. Returns true; the next call only rearms and returns false.
     */
    public final boolean updateScores() {
        int order = 0;
        if (scoresPending) {
            for (int k = 0; k < slotCount; k++) {
                Unit unit;
                // Hands with cooldown bit 0x20 or 0x10 are out of play and skipped; buttonHeld
                // lists the scored seats in the order they were scored.
                if (((unit = handAt(k)).cooldown & 0x20) == 0 && (unit.cooldown & 0x10) == 0) {
                    points[k] += scoreSlot(unit.totals, unit.table, k);
                    GameScreen.buttonHeld[order++] = unit.index;
                    if (hasLongRun(unit.table)) {
                        // A long run sets the total to -100, so the hand drops out once
                        // pointsLimit is 100 or less.
                        points[k] = -100;
                    }
                    // Reaching pointsLimit starts the hand's timer with 16; any other result sets
                    // state 13, also after the hand has knocked the others out.
                    if (points[k] >= pointsLimit) {
                        unit.setTimer((byte) 16);
                    } else {
                        if (points[k] <= -pointsLimit) {
                            for (int other = 0; other < slotCount; other++) {
                                if (other != k && (hands[other].cooldown & 0x20) == 0 && (hands[other].cooldown & 0x10) == 0) {
                                    hands[other].cooldown |= 0x10;
                                }
                            }
                        }
                        unit.setState((byte) 13);
                    }
                }
            }
            GameScreen.scoresReady = true;
            scoresPending = false;
            return true;
        }
        scoresPending = true;
        return false;
    }

    /**
     * Ends the deal animation: only in stage 1, it marks every hand seen with 0 and moves to stage
     * 2 through updateStage.
     */
    public final void checkCompletion() {
        if (stage == 1) {
            for (int i = 0; i < hands.length; i++) {
                hands[i].markSeen((byte) 0);
            }
            updateStage();
        }
    }

    /**
     * Steps the deal animation by delta. A step happens once dealTimer reaches 40, or on every
     * call when the dealer is not seat 0, whose frame then follows that seat's renderer. A card
     * lands two frames before the sprite's end: the target seat's dealtCounts rises, the deal ends
     * through checkCompletion once the leader's count reaches the index of its last filled slot
     * (not below 1), and otherwise the next active seat is served. Example: leader slots 0 to 3
     * filled give i = 3.
     */
    public final void advanceAnim(int delta) {
        if (dealSeat == -1) {
            dealSeat = dealingSeat;
        }
        dealTimer += delta;
        if (dealTimer >= 40 || dealingSeat != 0) {
            int frame;
            if ((frame = dealFrames[dealingSeat][dealSeat]) != -1) {
                if (dealFrame < GameScreen.hudSprites[3].getFrameCount(frame) - 2) {
                    if (dealingSeat != 0) {
                        dealFrame = hands[dealingSeat].renderer.getFrame();
                    } else {
                        dealFrame++;
                    }
                } else {
                    if (dealingSeat != 0) {
                        // A dealing seat other than 0 restarts its renderer's deal animation for
                        // the next card.
                        dealFrame = 0;
                        hands[dealingSeat].renderer.play(18, 1);
                    }
                    dealtCounts[dealSeat]++;
                    int i;
                    for (i = hands[leaderIndex].pieces.length - 1;
                         hands[leaderIndex].pieces[i] == null && i > 1; i--) {}
                    if (dealtCounts[leaderIndex] >= i) {
                        checkCompletion();
                        return;
                    }
                    dealFrame = 0;
                    dealSeat = (dealSeat + 1) % slotCount;
                    while (!hasActive(dealSeat)) {
                        dealSeat = (dealSeat + 1) % slotCount;
                    }
                    SoundPlayer.playSound(1, 9, 1, GameScreen.instance.effectsOn ? 100 : 0, 0);
                }
            } else {
                dealFrame = 0;
                dealSeat = (dealSeat + 1) % slotCount;
                while (!hasActive(dealSeat)) {
                    dealSeat = (dealSeat + 1) % slotCount;
                }
            }
            dealTimer = 0;
        }
    }

    /**
     * Seats after dealerIndex, with the dealer at 0; a seat without a hand gets slotCount + 1, so
     * it loses every nearness tie. Example: dealer 2 puts seat 0 at distance 2 and seat 1 at 3.
     */
    public final int distanceFromMarker(int n) {
        if (!hasHand(n)) {
            return slotCount + 1;
        }
        int m = dealerIndex;
        for (int i = 0; i < slotCount; i++) {
            if (n == (m + i) % slotCount) {
                return i;
            }
        }
        return slotCount + 1;
    }

    /**
     * Moves leaderIndex to the next seat with a hand and derives the others: dealerIndex is the
     * leader, or with more than two filled seats the next seat with a hand, and lastIndex is the
     * seat after dealerIndex, or the leader in role 3. Example: four seats and a new leader 1 give
     * dealer 2 and last 3. At least one seat must have a hand for the loops to end.
     */
    private void advanceLeader() {
        do {
            leaderIndex = (leaderIndex + 1) % slotCount;
        } while (!hasHand(leaderIndex));
        dealerIndex = leaderIndex;
        if (filledCount > 2) {
            do {
                dealerIndex = (dealerIndex + 1) % slotCount;
            } while (!hasHand(dealerIndex));
        }
        lastIndex = dealerIndex;
        if (role == 3) {
            lastIndex = leaderIndex;
            return;
        }
        do {
            lastIndex = (lastIndex + 1) % slotCount;
        } while (!hasHand(lastIndex));
    }

    /**
     * Moves turnIndex to the next seat with a hand and returns false once it reaches the seat
     * right after leaderIndex, counted without skipping empty seats; with openCount 0 it does
     * nothing and returns false.
     */
    public final boolean advanceTurn() {
        if (openCount > 0) {
            turnIndex = (turnIndex + 1) % slotCount;
            while (!hasHand(turnIndex)) {
                turnIndex = (turnIndex + 1) % slotCount;
            }
            if (turnIndex != (leaderIndex + 1) % slotCount) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Restarts turns from the seat after the leader; the result is false whenever that seat has a
     * hand.
     */
    public final boolean startNext() {
        turnIndex = leaderIndex;
        return advanceTurn();
    }

    /**
     * Finds the next seat that may answer a raise: starting after the leader, it passes seats on
     * targetSlot's side and, for moveKind 3, seats without their bonus bit, or for moveKind 5
     * seats without their seen bit while some seen bit is set. A seat off targetSlot's side is
     * needed for the loop to stop.
     */
    public final void skipInvalid() {
        startNext();
        do {
            if (getActiveUnit().side == targetSlot) {
                advanceTurn();
            }
            if (moveKind == 3) {
                if ((bonusFlags[getActiveUnit().side] & 1 << getActiveUnit().index) == 0) {
                    advanceTurn();
                }
            } else if (moveKind == 5 && (seenFlags[getActiveUnit().side] & 1 << getActiveUnit().index) == 0 && !noneSeen()) {
                advanceTurn();
            }
        } while (getActiveUnit().side == targetSlot);
    }

    /**
     * Applies the role 0 answer held in the turn seat's state to the current stage's stake. States
     * 4 to 8 raise: the waiting raise joins the stake and bonusFor(state) becomes the new one,
     * owned by the raiser's side. State 9 accepts, adding the waiting raise with the stake capped
     * at pointsToWin; state 10 refuses, paying the raising side the stake, at least 1. State 11
     * raises to pointsToWin and state 3 drops the stake. Example: stake 2 with 3 waiting,
     * accepted, gives 5.
     */
    public final void applyPendingMove() {
        if (role != 0) {
            return;
        }
        Unit c = getActiveUnit();
        boolean valid = partnerMarked(c);
        byte state;
        switch (state = c.getState()) {
            case 3:
                scoring = false;
                stakes[stageOf()] = 0;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                scoring = true;
                stakes[stageOf()] += pendingScore;
                pendingScore = bonusFor(state);
                targetSlot = c.side;
                actionCount = 0;
                break;
            case 9:
                // A seat at distance 0 or 1 from the dealer whose partner is marked has its answer
                // ignored.
                if (distanceFromMarker(c.index) < 2 && valid) {
                    break;
                }
                stakes[stageOf()] += pendingScore;
                // An accepted stake is capped at pointsToWin, so one stage can never give more than
                // a game's worth.
                stakes[stageOf()] = Math.min(stakes[stageOf()], pointsToWin);
                actionCount++;
                pendingScore = 0;
                if (allInCalled) {
                    step = stageOf();
                }
                break;
            case 10:
                if (distanceFromMarker(c.index) < 2 && valid) {
                    break;
                }
                totals[targetSlot] += Math.max(stakes[stageOf()], 1);
                // Example: side 0 raised on a stake of 0 and the raise is refused: totals[0] gains
                // 1 and the stake becomes -1, which setPoints reads as already paid to side 0.
                stakes[stageOf()] = -(targetSlot + 1);
                pendingScore = 0;
                break;
            case 11:
                allInCalled = true;
                scoring = true;
                stakes[stageOf()] += pendingScore;
                pendingScore = bonusFor(state);
                targetSlot = c.side;
                break;
            default:
                break;
        }
        tickCount--;
    }

    /**
     * Phase rises until 5, where the music starts if it is idle. The swap of marked cards is
     * re-armed (subPhase 0) when a change round ends, in GameScreen's stage 3.
     */
    private void updateStage() {
        if (stage < 5) {
            stage++;
            // This reset can only happen when stage was -1 before the call.
            if (stage == 0) {
                subPhase = 0;
            }
        }
        if (stage == 5 && !SoundPlayer.isPlaying(0)) {
            SoundPlayer.playSound(0, 3 + mode, 0, GameScreen.instance.musicOn ? 100 : 0, 15);
        }
    }

    /**
     * Advances the round for the current stage. Stage 0 returns every tile to the deck, turns up a
     * role 1 discard, resets hands, deals, starts the turn order, moves to stage 1 and sets up the
     * deal animation; stage 1 waits for advanceAnim; stages 2 and 4 run the card exchange once
     * while subPhase is 0.
     */
    public final void onTick() {
        switch (stage) {
            case 0: {
                reshuffle(false);
                if (role == 1) {
                    discards[0] = null;
                    discards[1] = drawTile();
                    discards[1].selected = true;
                    discards[1].visible = false;
                }
                int count = this.handCount;
                while (--count >= 0) {
                    hands[count].reset();
                }
                applyAction((byte) 0);
                startNext();
                updateStage();
                if (GameScreen.intValues == null) {
                    GameScreen.intValues = new int[10];
                }
                // The animated deal starts at the seat after the leader, or at seat 0 under the
                // override below, and then moves past empty seats.
                dealSeat = (leaderIndex + 1) % slotCount;
                // In a role 3 career game whose profile flag 10 is 0, the human at seat 0 always
                // goes first, with seat 3 as leader.
                if (role == 3 && GameScreen.instance.cardState[2] == 2 && GameScreen.instance.currentSlot2 >= 0
                        && GameScreen.instance.cardStats[GameScreen.instance.currentSlot2][10] == 0) {
                    leaderIndex = 3;
                    dealerIndex = 0;
                    dealSeat = 0;
                    selectUnit(GameScreen.instance.player);
                }
                while (!hasActive(dealSeat)) {
                    dealSeat = (dealSeat + 1) % slotCount;
                }
                dealingSeat = leaderIndex;
                dealFrame = 0;
                // dealTimer starts at 40 so the first advanceAnim call steps at once.
                dealTimer = 40;
                // Role 0 with comboState above 0 keeps its dealtCounts and seen marks instead of
                // clearing them.
                if (role != 0 || comboState <= 0) {
                    for (int j = 0; j < slotCount; j++) {
                        dealtCounts[j] = 0;
                        hands[j].markSeen((byte) 17);
                    }
                    for (int j = 0; j < GameScreen.intValues.length; j++) {
                        GameScreen.intValues[j] = 345;
                    }
                    if (dealingSeat != 0) {
                        hands[dealingSeat].renderer.play(18, 1);
                    }
                    return;
                }
                return;
            }
            case 1:
                return;
            case 2:
            case 4:
                if (subPhase == 0) {
                    applyAction((byte) 1);
                    subPhase = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * For moveKind 3, whether the partner's bit is set in this side's bonusFlags; for moveKind 5,
     * whether it is set in seenFlags or no seen bit is set at all; any other moveKind gives true.
     */
    public final boolean partnerMarked(Unit x) {
        boolean is = false;
        if (moveKind == 3 ? (bonusFlags[x.side] & 1 << x.findPartner().index) != 0
                : moveKind != 5 || (seenFlags[x.side] & 1 << x.findPartner().index) != 0 || noneSeen()) {
            is = true;
        }
        return is;
    }

    /**
     * Puts every tile's weight back to 0, clearing the -37 vertical offset drawTile gives a fresh
     * tile.
     */
    public final void clearCardOffsets() {
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null) {
                tiles[i].weight = 0;
            }
        }
    }

    /**
     * Counts hands without cooldown bit 0x10, the bit updateScores sets on hands it knocks out;
     * all four seats must be attached.
     */
    public final int getActiveCount() {
        int count = 0;
        for (int k = 0; k < hands.length; k++) {
            if ((hands[k].cooldown & 0x10) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the match is over: role 0 when a side's match wins reach setsToWin; role 1 when fewer
     * than 2 remain, the player is out, or a hand fell below -99; role 3 at 3 board points; role 2
     * after the cycle with a clear leader.
     */
    public final boolean isFinished() {
        if (role == 0) {
            if (totals[4] != setsToWin && totals[5] != setsToWin) {
                return false;
            }
            return true;
        }
        if (role == 1) {
            int playable = 0;
            boolean flag = false;
            for (int i = 0; i < slotCount; i++) {
                if (hasActive(i)) {
                    if (points[i] < -99) {
                        flag = true;
                    }
                    playable++;
                }
            }
            if (playable >= 2 && (hands[0].cooldown & 0x10) == 0 && !flag) {
                return false;
            }
            return true;
        }
        if (role == 3) {
            for (int i = 0; i < hands.length; i++) {
                if (roundWins[i] >= 3) {
                    return true;
                }
            }
            return false;
        }
        if (role == 2) {
            // scores[3] and scores[2] are read as the top two ratings. After round passes
            // drawCycleLength - 1, equal top ratings set tieState and return false, and unequal
            // ones end the match. Example: with 22 rounds, round 22 qualifies.
            int[] scores = GameCanvas.sortIndices(ratings);
            tieState = round > drawCycleLength - 1 && ratings[scores[3]] == ratings[scores[2]];
            if (round > drawCycleLength - 1 && ratings[scores[3]] != ratings[scores[2]]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * null for indexes outside 0 to slotCount - 1.
     */
    public final Unit handAt(int i) {
        if (i >= 0 && i < slotCount) {
            return hands[i];
        }
        return null;
    }

    /**
     * 0 for the dealer and the seat after it, 1 for the others.
     */
    public final int ownerLevel(int i) {
        if (distanceFromMarker(i) <= 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Places unit at seat with the given side. The three seat counters rise only when the seat had
     * no active hand, so replacing a hand is not counted twice; an out-of-range seat returns
     * false.
     */
    private boolean attachHand(Unit unit, int seat, byte side) {
        if (seat >= 0 && seat < slotCount) {
            if (!hasActive(seat)) {
                openCount++;
                handCount++;
                filledCount++;
            }
            unit.side = side;
            hands[seat] = unit;
            return true;
        }
        return false;
    }

    /**
     * A seat counts when it has a Unit that is not flagged; hasActive makes the same test.
     */
    public final boolean hasHand(int k) {
        if (hands[k] != null && !hands[k].isFlagged()) {
            return true;
        }
        return false;
    }

    private boolean hasActive(int k) {
        if (hands[k] != null && !hands[k].isFlagged()) {
            return true;
        }
        return false;
    }

    public final Card[] getDiscards() {
        return discards;
    }

    /**
     * Number of non-null entries in discards.
     */
    public final int getFilled() {
        int count = 0;
        int k = discards.length;
        while (--k >= 0) {
            if (discards[k] != null) {
                count++;
            }
        }
        return count;
    }

    public final int getSlots() {
        return filledCount;
    }

    /**
     * Returns slotCount, not openCount.
     */
    public final int getOpen() {
        return slotCount;
    }

    public final int getHandCount() {
        return openCount;
    }

    public final int getPlayerCount() {
        return handCount;
    }

    public final Unit getActiveUnit() {
        return hands[turnIndex];
    }

    public final byte getStatus() {
        return stage;
    }

    public final byte getMode() {
        return mode;
    }

    public final byte[] getKinds() {
        return handKinds;
    }

    public final boolean anyAnimating() {
        for (int s = 0; s < slotCount; s++) {
            if (hands[s] != null && hands[s].isAnimating()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Role 0 returns the side that reached setsToWin, role 1 gives 1 when the player at seat 0 is
     * out and 0 otherwise, role 2 the seat read as top-rated; role 0 without a winner and every
     * other role return -1.
     */
    public final int winnerIndex() {
        switch (role) {
            case 0:
                if (totals[4] >= setsToWin) {
                    return 0;
                }
                if (totals[5] >= setsToWin) {
                    return 1;
                }
                break;
            case 1:
                if ((hands[0].cooldown & 0x10) != 0) {
                    return 1;
                }
                return 0;
            case 2: {
                int[] scores = GameCanvas.sortIndices(ratings);
                return scores[3];
            }
            default:
                break;
        }
        return -1;
    }

    /**
     * Cards a hand holds in each role: 4, 8, 10 or 37, and -1 for any other role.
     */
    public final int handCapacity() {
        switch (role) {
            case 0:
                return 4;
            case 1:
                return 8;
            case 2:
                return 10;
            case 3:
                return 37;
            default:
                return -1;
        }
    }

    /**
     * Sets turnIndex to the seat whose Unit has the same index as t; with several matches the last
     * one wins, and every seat must be attached.
     */
    public final void selectUnit(Unit t) {
        for (int i = 0; i < hands.length; i++) {
            if (hands[i].index == t.index) {
                turnIndex = i;
            }
        }
    }
}

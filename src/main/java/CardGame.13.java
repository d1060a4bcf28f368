/**
 * Runs the per-frame turn logic of a claim-and-challenge card game. Everything is kept in static
 * fields shared by all methods. updateTurn first switches on Board.phase, which moves through
 * start of turn, claim response, challenge reveal, pile pickup and round end. It then switches on
 * the current player's state, which was captured before the phase branch ran. playCard pushes
 * selected cards onto gameState.playedCards and records the claimant, and isBluff inspects the top
 * claimedCount entries. animateReveal paces the reveal in frame-counted and millisecond-timed
 * steps. discardSets strips complete ranks from a hand and ends the round on an empty hand, and
 * resetRound must run before a round to restore the -1 sentinels and frame counts.
 */
public final class CardGame extends GameCanvas {
    public static byte[] bytes;
    public static int[] table;
    private static String bouncingMessage;
    // Random screen offsets of the played cards, two values per card
    private static int[] pileOffsets = new int[76];
    /**
     * Only options[9] is read here: when it is 4 or 0, the reveal animates players and advances
     * its message timer during step 2.
     */
    private static int[] options = new int[12];
    public static Sprite[] cards;
    public static boolean visible = true;
    private static boolean flagMenu;
    private static StringBuffer textInput;
    public static int[] menuIndexes;
    private static int animationTick;
    private static int enterCount;
    public static byte state;
    private static byte mode;
    public static Board gameState;
    public static Pile player;
    private static int messageTimer;
    public static int cursor;
    /**
     * Set 200 ms ahead while a computer challenges a claim made by the human player.
     */
    private static long inputDelayUntil = 0L;
    public static int scrollOffset;
    private static int waitCount;
    /**
     * -1 means no claim is in force, which makes the next player open a new claim instead of
     * responding; resetRound and phases 6, 7 and 8 restore it.
     */
    public static int claimedRank;
    /**
     * Number of cards at the top of playedCards that isBluff compares against claimedRank.
     */
    public static int claimedCount;
    public static Pile challenger;
    public static Pile lastPlayer;
    private static Pile animatedPlayer;
    /**
     * Index of the most recently played card in gameState.playedCards, or -1 when the pile is
     * empty; playCard pre-increments it.
     */
    public static int topIndex;
    /**
     * Frame countdown shared by every animation in this class, refilled to 25 whenever one
     * finishes.
     */
    private static int animationFrames;
    private static int removedSets;
    private static boolean bluffCaught;
    private static boolean showingAnimation;
    private static boolean waiting;
    /**
     * Sub-step of the challenge reveal in animateReveal, from 0 to 3; in phase 4, step 3 makes
     * animateReveal return false so updateTurn can judge the claim.
     */
    public static int revealStep;
    /**
     * Fixed point with 8 fractional bits: the drawn y is bubbleY >> 8.
     */
    private static int bubbleY;
    private static int bubbleX;
    private static int bubbleTargetY;

    /**
     * Returns true when phase 3 is reached or when the current state needs no further work;
     * returns false while an animation, choice or phase transition is still in progress this
     * frame.
     */
    private static boolean updateTurn() {
        Pile current;
        // The state is read before the phase switch, so a setState made inside a phase branch is
        // acted on only at the next call; for example, state 14 set in phase 1 is handled a frame
        // later.
        byte currentState = (current = gameState.currentPlayer()).getState();
        switch (Board.phase) {
            case 0:
                // A pending animation of animatedPlayer plays out first; animateReveal returns
                // true in phase 0 while frames remain.
                if (showingAnimation && animatedPlayer != null && animateReveal()) {
                    return false;
                }
                // A computer player decides whether to challenge the last claim
                if (gameState.currentPlayer().isComputer() && gameState.currentPlayer() != lastPlayer && claimedRank != -1 && topIndex > -1 && lastPlayer != null) {
                    gameState.currentPlayer().decideChallenge();
                    if (gameState.currentPlayer().challenging) {
                        gameState.currentPlayer().challengeCount++;
                        // A player in seat 3 gets expression 20, and every other seat gets 19.
                        switch ((challenger = gameState.currentPlayer()).seat) {
                            case 3:
                                gameState.currentPlayer().setExpression(20);
                                break;
                            default:
                                gameState.currentPlayer().setExpression(19);
                                break;
                        }
                        // Phase 4 sets up the reveal on the next call.
                        Board.phase = 4;
                        return false;
                    }
                    // Declining resets the counter, so challengeCount holds consecutive challenges
                    // only.
                    gameState.currentPlayer().challengeCount = 0;
                    Board.phase = 1;
                    break;
                }
                // Humans, and turns with no claim or no played card, skip the challenge decision.
                Board.phase = 1;
                break;
            case 1:
                // Cleared so that state 15 runs playResponse exactly once for this turn.
                gameState.currentPlayer().prepared = false;
                // With no claim in force the player opens one: a computer goes to state 14, where
                // playOpening runs, and a human gets the card-selection screen with softkeys 9.
                if (claimedRank == -1) {
                    if (gameState.currentPlayer().isComputer()) {
                        gameState.currentPlayer().setState((byte) 14);
                        break;
                    }
                    sortCards(gameState.currentPlayer().cards);
                    cursor = 0;
                    scrollOffset = 0;
                    setSoftkeys(9);
                    setScreen((byte) 9);
                    break;
                }
                sortCards(gameState.currentPlayer().cards);
                layoutCards(gameState.currentPlayer(), gameState.currentPlayer().cards, 4, 0, gameState.currentPlayer().cardCount());
                Board.phase = 2;
                break;
            case 2:
                // A computer responds through state 15, which plays, animates for 25 frames and
                // then sets phase 3.
                if (gameState.currentPlayer().isComputer()) {
                    gameState.currentPlayer().setState((byte) 15);
                    break;
                }
                cursor = 0;
                scrollOffset = 0;
                sortCards(gameState.currentPlayer().cards);
                // The previous player emptied their hand: the human is forced to challenge
                if (lastPlayer != null && lastPlayer != player && lastPlayer.cardCount() == 0) {
                    Board.phase = 4;
                    challenger = player;
                    // pendingWin makes phase 7 credit the claimant with the win instead of handing
                    // the pile to the challenger; phase 6 clears it if the bluff is caught.
                    Board.pendingWin = true;
                    return false;
                }
                setSoftkeys(5);
                setScreen((byte) 9);
                break;
            case 3:
                // Phase 3 signals the caller that this turn is over.
                return true;
            case 4:
                // Setup runs only once per challenge; after the state becomes 19, the state switch
                // below drives the reveal.
                if (gameState.currentPlayer().state != 19) {
                    if (gameState.currentPlayer().isComputer()) {
                        startReveal();
                    } else {
                        showMessage(0, 86, false, 1000);
                        // (bubbleTargetY + 131) << 8, because + binds tighter than <<. With a
                        // target of 40 this gives 43776, so the bubble starts 131 pixels below its
                        // target and climbs in animateReveal.
                        bubbleY = bubbleTargetY + 131 << 8;
                    }
                    revealStep = 0;
                    gameState.currentPlayer().setState((byte) 19);
                }
                break;
            case 6:
                // Bluff caught: the last player takes the played cards
                Board.pendingWin = false;
                // When both sides are computers, the reveal animation finishes before any card
                // moves.
                if (challenger.isComputer() && lastPlayer.isComputer()) {
                    if (animateReveal()) {
                        return false;
                    }
                    if (lastPlayer.cardCount() == 0) {
                        lastPlayer.setExpression(17);
                    } else {
                        lastPlayer.setExpression(0);
                    }
                }
                animationFrames = 25;
                if (lastPlayer != null) {
                    sortCards(lastPlayer.cards);
                    sortCards(gameState.playedCards);
                    int insertAt = lastPlayer.cardCount() + 1;
                    // Each played card is turned face down, deselected and inserted into the
                    // claimant's hand, and its slot is cleared, so the pile ends empty, matching
                    // topIndex -1.
                    for (int i = 0; i < gameState.playedCards.length; i++) {
                        if (gameState.playedCards[i] != null) {
                            gameState.playedCards[i].faceUp = false;
                            gameState.playedCards[i].selected = false;
                            lastPlayer.insertCard(gameState.playedCards[i], insertAt + i);
                            gameState.playedCards[i] = null;
                        }
                    }
                    topIndex = -1;
                    sortCards(lastPlayer.cards);
                    layoutCards(lastPlayer, lastPlayer.cards, 4, 0, lastPlayer.cardCount());
                    // discardSets may set phase 8 when the hand empties, which is why the phase is
                    // checked next.
                    discardSets(lastPlayer);
                }
                // After a caught bluff, the challenger moves next.
                gameState.setCurrentPlayer(challenger);
                if (Board.phase != 8) {
                    claimedRank = -1;
                    Board.phase = 1;
                    sortCards(lastPlayer.cards);
                    if (challenger.isComputer()) {
                        challenger.setExpression(0);
                        break;
                    }
                    lastPlayer.setExpression(0);
                    cursor = 0;
                    scrollOffset = 0;
                    setSoftkeys(9);
                    setScreen((byte) 9);
                }
                break;
            case 7:
                {
                    // Claim was true: the challenger takes the played cards
                    if (Board.pendingWin) {
                        gameState.wins[lastPlayer.seat]++;
                        Board.phase = 8;
                        Board.pendingWin = false;
                        return false;
                    }
                    Board.pendingWin = false;
                    if (challenger.isComputer() && lastPlayer.isComputer() && animateReveal()) {
                        return false;
                    }
                    claimedRank = -1;
                    sortCards(challenger.cards);
                    sortCards(gameState.playedCards);
                    // Insert positions are count + i, with count fixed before the loop so later
                    // inserts don't shift it.
                    int count = challenger.cardCount();
                    for (int i = 0; i < gameState.playedCards.length; i++) {
                        if (gameState.playedCards[i] != null) {
                            gameState.playedCards[i].selected = false;
                            challenger.insertCard(gameState.playedCards[i], count + i);
                            gameState.playedCards[i] = null;
                        }
                    }
                    topIndex = -1;
                    sortCards(challenger.cards);
                    layoutCards(challenger, challenger.cards, 4, 0, challenger.cardCount());
                    discardSets(challenger);
                    // After a wrong challenge, the claimant moves next.
                    gameState.setCurrentPlayer(lastPlayer);
                    if (Board.phase != 8) {
                        Board.phase = 1;
                        sortCards(challenger.cards);
                        if (lastPlayer.isComputer()) {
                            lastPlayer.setExpression(0);
                            break;
                        }
                        challenger.setExpression(0);
                        cursor = 0;
                        scrollOffset = 0;
                        setSoftkeys(9);
                        setScreen((byte) 9);
                    }
                    break;
                }
            // Round over: claim state is cleared and screen 12 shown; returning false keeps the
            // turn from ending normally.
            case 8:
                challenger = null;
                topIndex = -1;
                claimedRank = -1;
                scrollOffset = 0;
                cursor = 0;
                setScreen((byte) 12);
                return false;
            default:
                break;
        }
        // With a single player no claim can be disputed, so the claimant and challenger are
        // cleared and the turn counts as done.
        if (gameState.playerCount > 1) {
            switch (currentState) {
                case 12:
                    return false;
                case 14:
                    // The state becomes 12 before playOpening runs, so the opening is played only
                    // once.
                    gameState.currentPlayer().setState((byte) 12);
                    if (claimedRank == -1 && current.isComputer()) {
                        current.playOpening();
                    }
                    return false;
                case 15:
                    // prepared keeps the response and startReveal to one run; the following 25
                    // frames run animateStep, and a failing step is ignored so the countdown still
                    // ends.
                    if (!gameState.currentPlayer().prepared) {
                        gameState.currentPlayer().playResponse();
                        sortCards(gameState.currentPlayer().cards);
                        startReveal();
                        gameState.currentPlayer().prepared = true;
                    }
                    if (animationFrames > 0) {
                        try {
                            animateStep();
                        } catch (Exception e) {}
                        animationFrames--;
                        return false;
                    }
                    animationFrames = 25;
                    Board.phase = 3;
                    gameState.currentPlayer().setState((byte) 12);
                    return false;
                case 19:
                    // Waits until animateReveal returns false, which in phase 4 happens once
                    // revealStep reaches 3.
                    if (animateReveal()) {
                        return false;
                    }
                    animationFrames = 25;
                    if (gameState.currentPlayer().cardCount() == 0) {
                        gameState.currentPlayer().setExpression(17);
                    } else {
                        gameState.currentPlayer().setExpression(0);
                    }
                    gameState.currentPlayer().setState((byte) 12);
                    // A claim exists: isBluff picks phase 6 when any played card differs from the
                    // claim, otherwise phase 7.
                    if (claimedRank != -1) {
                        // Between two computers the reveal restarts here and both expressions are
                        // set at once, because no human step in animateReveal will set them.
                        if (challenger.isComputer() && lastPlayer.isComputer()) {
                            if (bluffCaught = isBluff()) {
                                Board.phase = 6;
                                revealStep = 0;
                                startReveal();
                                if (challenger.isComputer()) {
                                    challenger.setExpression(2);
                                }
                                if (lastPlayer.isComputer() && lastPlayer.cardCount() != 0) {
                                    lastPlayer.setExpression(1);
                                }
                                return false;
                            }
                            Board.phase = 7;
                            startReveal();
                            if (challenger.isComputer()) {
                                challenger.setExpression(1);
                            }
                            if (lastPlayer.isComputer()) {
                                if (lastPlayer.cardCount() == 0) {
                                    lastPlayer.setExpression(17);
                                } else {
                                    lastPlayer.setExpression(2);
                                }
                            }
                            return false;
                        }
                        if (bluffCaught = isBluff()) {
                            Board.phase = 6;
                        } else {
                            Board.phase = 7;
                        }
                        return false;
                    }
                    return false;
                default:
                    break;
            }
        } else {
            lastPlayer = null;
            challenger = null;
        }
        return true;
    }

    /**
     * Moves one card from a hand onto the played pile, but only a non-null card that is selected.
     * The card's rank bit is cleared in its suit mask. For example, with topIndex -1 the card goes
     * to slot 0 and its two random offsets to pileOffsets[0] and [1].
     */
    public static final void playCard(Pile pile, int index) {
        Card card;
        if ((card = pile.cards[index]) != null && card.selected) {
            pile.suitMasks[card.getSuit()] &= ~(1 << card.rank);
            card.posX = -18;
            topIndex++;
            gameState.playedCards[topIndex] = card;
            pileOffsets[Math.min(topIndex << 1, 76)] = GameCanvas.random(53, 74);
            pileOffsets[Math.min((topIndex << 1) + 1, 76)] = GameCanvas.random(102, 114);
            pile.cards[index] = null;
            // Updated for every card played, so the claimant is whoever played last.
            lastPlayer = pile;
        }
    }

    /**
     * The cursor runs from 0 to cardCount inclusive, and a window of 10 entries is shown from
     * scrollOffset. For example, with 15 cards, moving up from 0 gives cursor -1, which wraps to
     * cursor 15 with scrollOffset 5; later, moving up to cursor 4 drops scrollOffset to 4.
     */
    private static void scrollUp() {
        Pile pile = gameState.currentPlayer();
        // Wrap around to the last card
        if (cursor < 0) {
            if (pile.cardCount() - 10 > 0) {
                scrollOffset = pile.cardCount() - 10;
            } else {
                scrollOffset = 0;
            }
            cursor = pile.cardCount();
        }
        if (cursor < scrollOffset && scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Wraps to the top when moving past cardCount; otherwise scrolls one step once the cursor
     * leaves the 10-entry window. With scrollOffset 0 and cursor 10, scrollOffset becomes 1,
     * showing entries 1 to 10.
     */
    private static void scrollDown() {
        Pile pile = gameState.currentPlayer();
        // Wrap around to the first card
        if (cursor > pile.cardCount()) {
            cursor = 0;
            scrollOffset = 0;
            return;
        }
        if (cursor > 10 + scrollOffset - 1) {
            scrollOffset++;
        }
    }

    // True when any of the cards played last turn differs from the claimed rank
    public static final boolean isBluff() {
        // Walks down from the top of the pile: with topIndex 4 and claimedCount 2, it checks slots
        // 4 and 3. A claimedCount of 0 returns false, and topIndex must be at least claimedCount -
        // 1.
        for (int i = 0; i < claimedCount; i++) {
            if (claimedRank != gameState.playedCards[topIndex - i].getRank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a computer's claim is standing on a non-empty pile and waitCount is 0.
     */
    private static boolean hasPendingComputerClaim() {
        if (lastPlayer != null && lastPlayer.isComputer() && claimedRank != -1 && topIndex > -1 && waitCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true while the current reveal step is still animating, and false when it is
     * finished; any exception also returns false, so the caller moves on.
     */
    private static boolean animateReveal() {
        try {
            switch (Board.phase) {
                case 0:
                    // Plays animatedPlayer for the remaining frames, then refills the count and
                    // reports it done.
                    if (animationFrames > 0) {
                        animatePlayer(animatedPlayer);
                        animationFrames--;
                        return true;
                    }
                    animationFrames = 25;
                    return false;
                case 4:
                    if (gameState.currentPlayer().state == 19) {
                        if (revealStep == 0) {
                            if (animationFrames > 0) {
                                // A computer challenger animates for the frame count; a human
                                // challenger sees the bubble rise and then shake.
                                if (gameState.currentPlayer().isComputer()) {
                                    try {
                                        animatePlayer(challenger);
                                    } catch (Exception e) {}
                                    animationFrames--;
                                    if (lastPlayer == player) {
                                        inputDelayUntil = System.currentTimeMillis() + 200L;
                                    }
                                    return true;
                                }
                                int y;
                                if ((y = bubbleY >> 8) > bubbleTargetY) {
                                    // Each frame subtracts 1000 plus half the position. From 43776
                                    // (target 40) this gives 20888, which is y 81, then 9444,
                                    // which is y 36 and within the target, so the bubble stops
                                    // rising and starts shaking.
                                    bubbleY -= 1000 + (bubbleY >> 1);
                                    cards[0].paint(GameCanvas.graphics, 0, bubbleX, y, 0);
                                    return true;
                                }
                                animationFrames--;
                                // Random direction each frame with frameCount % 4 gives a jitter
                                // of up to 3 pixels around bubbleX.
                                int direction = GameCanvas.random(0, 100) > 50 ? -1 : 1;
                                cards[0].paint(GameCanvas.graphics, 0, bubbleX + GameCanvas.frameCount % 4 * direction, bubbleTargetY, 0);
                                return true;
                            }
                            // The human is the claimant: message 338 shows when the bluff is
                            // caught, 339 when it is not. Step 3 is taken at once only for a
                            // caught bluff with options[9] at 4 or 0; every other path waits in
                            // step 2.
                            if (lastPlayer == player) {
                                if (bluffCaught = isBluff()) {
                                    showMessage(0, 338, false, 1000);
                                    if (options[9] == 4 || options[9] == 0) {
                                        challenger.setExpression(0);
                                        revealStep = 3;
                                    }
                                } else {
                                    challenger.setExpression(0);
                                    showMessage(0, 339, false, 1000);
                                    if (topIndex == 0) {
                                        bouncingMessage = getString(141);
                                    } else {
                                        bouncingMessage = getString(142);
                                    }
                                    revealStep = 2;
                                }
                                messageTimer = 0;
                                return true;
                            }
                            // Between computers, phase 6 or 7 runs the rest of the reveal, so this
                            // step ends here.
                            if (challenger.isComputer() && lastPlayer.isComputer()) {
                                revealStep = 3;
                                return true;
                            }
                            // A human challenged a computer: both expressions and the verdict text
                            // are set before the timed step 1.
                            startReveal();
                            if (bluffCaught = isBluff()) {
                                bouncingMessage = GameCanvas.getText(338);
                                challenger.setExpression(2);
                                if (lastPlayer.cardCount() == 0) {
                                    lastPlayer.setExpression(17);
                                } else {
                                    lastPlayer.setExpression(1);
                                }
                            } else {
                                bouncingMessage = GameCanvas.getText(339);
                                challenger.setExpression(1);
                                if (lastPlayer.cardCount() != 0) {
                                    lastPlayer.setExpression(2);
                                }
                            }
                            messageTimer = 0;
                            revealStep = 1;
                            return true;
                        }
                        if (revealStep == 1) {
                            // Step 1 animates the computer claimant for 2000 ms, measured by
                            // adding frameDelta each frame. It then moves to step 3 if the
                            // challenger is idle and no bluff was caught, and to step 2 otherwise.
                            if (lastPlayer.isComputer()) {
                                animatePlayer(lastPlayer);
                            } else {
                                revealStep = 2;
                            }
                            if ((messageTimer += GameCanvas.frameDelta) >= 2000) {
                                messageTimer = 0;
                                if (challenger.isIdle() && !bluffCaught) {
                                    revealStep = 3;
                                } else {
                                    revealStep = 2;
                                }
                                if (topIndex == 0) {
                                    bouncingMessage = getString(141);
                                } else {
                                    bouncingMessage = getString(142);
                                }
                                challenger.setExpression(0);
                            }
                            return true;
                        }
                        if (revealStep == 2) {
                            // The timer advances only when options[9] is 4 or 0; the break falls
                            // through to return true, so the caller sees step 3 only on the next
                            // call.
                            if (options[9] == 4 || options[9] == 0) {
                                if (lastPlayer.isComputer()) {
                                    animatePlayer(lastPlayer);
                                } else if (!bluffCaught) {
                                    animatePlayer(challenger);
                                }
                                messageTimer += GameCanvas.frameDelta;
                            }
                            if (messageTimer >= 2000) {
                                revealStep = 3;
                            }
                            break;
                        }
                    }
                    return false;
                case 6:
                case 7:
                    // In phases 6 and 7, step 1 animates the claimant (phase 6) or the challenger
                    // (phase 7) for 25 frames. It then goes to step 2 when the claimant is idle
                    // and no bluff was caught, and to step 3 otherwise; step 2 animates the
                    // challenger for 25 frames and ends at step 3.
                    if (revealStep != 0 && revealStep != 3) {
                        if (revealStep == 1) {
                            if (animationFrames > 0) {
                                try {
                                    animatePlayer(Board.phase == 6 ? lastPlayer : challenger);
                                } catch (Exception e) {}
                                animationFrames--;
                                return true;
                            }
                            animationFrames = 25;
                            if (lastPlayer.isIdle() && !bluffCaught) {
                                if (topIndex == 0) {
                                    bouncingMessage = getString(141);
                                } else {
                                    bouncingMessage = getString(142);
                                }
                                challenger.setExpression(0);
                                revealStep = 2;
                                return true;
                            }
                            revealStep = 3;
                            return false;
                        }
                        if (revealStep == 2) {
                            if (animationFrames > 0) {
                                try {
                                    animatePlayer(challenger);
                                } catch (Exception e) {}
                                animationFrames--;
                                return true;
                            }
                            animationFrames = 25;
                            revealStep = 3;
                        }
                        return false;
                    }
                    // At step 0 or 3 the claimant animates for the remaining frames, then step 1
                    // starts with a fresh 25-frame count and a restarted reveal.
                    if (animationFrames > 0) {
                        try {
                            animatePlayer(lastPlayer);
                        } catch (Exception e) {}
                        animationFrames--;
                        return true;
                    }
                    revealStep = 1;
                    startReveal();
                    animationFrames = 25;
                    return true;
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores the -1 sentinels and the 25-frame count, so playCard starts from an empty pile and
     * the first turn opens a new claim.
     */
    public static final void resetRound() {
        Board.phase = 0;
        scrollOffset = 0;
        waitCount = 0;
        claimedRank = -1;
        claimedCount = 0;
        challenger = null;
        lastPlayer = null;
        animatedPlayer = null;
        topIndex = -1;
        animationFrames = 25;
        removedSets = 0;
        bluffCaught = false;
        showingAnimation = false;
        Board.pendingWin = false;
        waiting = false;
        revealStep = 0;
        bubbleY = 0;
        resetView();
    }

    // Removes every rank the player holds in all four suits; a player left without cards wins
    private static boolean discardSets(Pile pile) {
        removedSets = 0;
        int count = 0;
        for (int rank = pile.findCompleteRank(); rank != -1; rank = pile.findCompleteRank()) {
            count++;
            for (int i = 0; i < pile.cards.length; i++) {
                if (pile.cards[i] != null && pile.cards[i].getRank() == rank) {
                    pile.cards[i].posX = -18;
                    pile.cards[i] = null;
                }
            }
            for (int i = 0; i < 4; i++) {
                pile.suitMasks[i] &= ~(1 << rank);
            }
            if (pile.cardCount() == 0) {
                gameState.wins[pile.seat]++;
                Board.phase = 8;
                break;
            }
        }
        removedSets = count;
        sortCards(pile.cards);
        refreshPlayer(pile);
        if (count != 0) {
            return true;
        }
        return false;
    }
}

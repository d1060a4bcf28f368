public final class GameScreen extends GameCanvas {
    public static GameScreen instance;
    private static int[] flags = new int[76];

    int currentSlot;
    int[][] cardStats;
    SoundPlayer cursor2;
    SoundPlayer cardPicker;
    public static int selectedIndex;
    public static int currentLevel;
    static int retryCount;
    public static int currentTarget;
    public static int animTarget;
    private static boolean musicEnabled;
    public static int scrollOffset;
    private static int extraValue;
    private static int bestSlotMask;
    public static int bonus;
    private static int activeSlot;
    private static int activeUnit;
    public static Unit leftPanel;
    public static Unit rightPanel;
    private static Unit activeItem;
    private static boolean abortRequested;
    private static boolean exitRequested;
    public static int[] buttonHeld = {-1, -1, -1, -1};
    private static int animCounter;
    private static int baseX;
    private static int baseY;
    private static int fadeStep;
    public static int[] scoreBoard;
    private static int globalTick;
    private int hintCounter;
    static boolean debugMode2;
    public boolean gameOver;
    static Sprite[] hudSprites;
    public boolean selected;
    public boolean dirty;
    private int stepCounter;
    private String lastText;
    private int timer;
    private int screenState;
    private byte counter;
    private boolean autoRepeat;
    private boolean climbFlag;
    private int elapsedTicks;
    private int[] animState = new int[12];
    private byte levelByte;
    private String pendingText;
    private boolean needsRedraw;
    public byte mode;
    public Game game;
    public Unit player;
    private long lastPulseTime = 0L;
    private boolean pulseArmed = false;
    private boolean lastForced = false;
    private Card listener = null;
    public int cursorPos = 0;
    private int scrollAccum = 0;

    // Quicksort over the range j..k; i selects the ordering (1: suit, 2/4: mapped kind, 3: rank, else: kind)
    public final void sortTiles(Unit unit, Card acard[], int i, int j, int k) {
        Card card;

        // The range j..k is inclusive and the pivot is acard[j]. A range of fewer than two
        // elements, or a null pivot, returns with nothing moved.
        int i1 = j;
        int j1 = k;
        if (k - j < 1) {
            return;
        }

        if ((card = acard[j]) == null) {
            return;
        }

        // The outer loop body always returns after one pass. The inner while does the
        // partitioning.
        do {
            while (j1 > i1) {
                // The left scan steps over nulls and over cards that belong on the pivot's side.
                // In the default mode, kind 12 always counts as the pivot's kind.
                while (i1 <= k && j1 > i1 && (acard[i1] == null ||
                        (i == 1 ? acard[i1].suit == card.suit :
                                i == 2 ? acard[i1].getMappedKind() <= card.getMappedKind() :
                                        i == 3 ? Game.rankOf(acard[i1].getMappedKind()) <= Game.rankOf(card.getMappedKind()) :
                                                i == 4 ? acard[i1].getMappedKind() <= card.getMappedKind() :
                                                        acard[i1].kind == card.kind || acard[i1].kind == 12
                        ))) {
                    i1++;
                }

                // The right scan mirrors the left one. In mode 1, kind 12 cards stay on the right
                // even when they share the pivot's suit.
                while (j1 >= j && j1 >= i1 && (acard[j1] == null ||
                        (i == 1 ? acard[j1].suit != card.suit || acard[j1].kind == 12 :
                                i == 2 ? acard[j1].getMappedKind() >= card.getMappedKind() :
                                        i == 3 ? Game.rankOf(acard[j1].getMappedKind()) >= Game.rankOf(card.getMappedKind()) :
                                                i == 4 ? acard[j1].getMappedKind() >= card.getMappedKind() :
                                                        acard[j1].kind != card.kind || acard[j1].kind == 12
                        ))) {
                    j1--;
                }

                // When the indices have crossed or either slot is null, no swap is made. The while
                // condition then ends the scan once j1 <= i1.
                if (j1 <= i1 || acard[j1] == null || acard[i1] == null) {
                    continue;
                }

                if (i == 1) {
                    if (acard[j1].suit != acard[i1].suit) {
                        swapTiles(acard, i1, j1);
                    }
                    continue;
                }
                if (i == 2 || i == 3) {
                    swapTiles(acard, i1, j1);
                    continue;
                }
                if (i == 4) {
                    // Mode 4 scans by mapped kind but swaps only when the raw kinds are out of
                    // order. Cards with equal raw kind keep their order.
                    if (acard[j1].kind < acard[i1].kind) {
                        swapTiles(acard, i1, j1);
                    }

                    continue;
                }
                if (acard[j1].kind != acard[i1].kind) {
                    swapTiles(acard, i1, j1);
                }
            }

            // The pivot moves to j1, its final place, and each side is then sorted. In mode 4 the
            // swap is skipped when j1 already holds the pivot's kind. If either end is null,
            // neither side is sorted.
            if (acard[j1] != null && acard[j] != null) {
                if (i != 4 || acard[j1].kind != acard[j].kind) {
                    swapTiles(acard, j, j1);
                }
                sortTiles(unit, acard, i, j, j1 - 1);
                sortTiles(unit, acard, i, j1 + 1, k);
                return;
            }
            return;
        } while (true);
    }

    private static void swapTiles(Card acard[], int i, int j) {
        Card card = acard[i];
        acard[i] = acard[j];
        acard[j] = card;
    }

    public final void dropTile(Unit unit, int i) {
        Card acard[] = unit.cards;
        Card card = unit.cards[i];
        Object obj = null;
        // Only a selected card is dropped. heldCards[1] holds the newest dropped card and
        // heldCards[0] the one before it.
        if (card != null && card.selected) {
            game.heldCards[0] = game.heldCards[1];
            game.heldCards[1] = card;
            // weight -37 marks the dropped card while the others shift. It is set back to 0
            // afterwards.
            card.weight = -37;
            // Later cards move down one slot, and each one's mask bit is cleared before insertCard
            // places it at j - 1. Dropping index 2 of 5 moves 3 to 2 and 4 to 3, then nulls the
            // last slot.
            for (int j = i + 1; j < acard.length; j++) {
                Card card1;
                if ((card1 = unit.cards[j]) != null) {
                    unit.masks[card1.getSuit()] &= ~(1 << card1.getKind());
                    unit.insertCard(card1, j - 1);
                }
            }
            card.weight = 0;
            unit.masks[card.suit] &= ~(1 << card.kind);
            unit.cards[acard.length - 1] = null;
        }
        // Evaluation runs even when no card was dropped.
        game.evaluate(unit.masks, unit.usage, unit.slots);
    }

    public final void selectNextTile(Unit unit, boolean flag) {
        Card card = null;
        if (unit.isPlayer())
            game.resultIndex = 1;
        // With flag set and a dropped card available, that card is taken back instead of drawing.
        // resultIndex is -1 for this case and 1 for a normal draw. lastForced records which path
        // was used.
        if ((flag) && (game.heldCards[1] != null)) {
            if (unit.isPlayer())
                game.resultIndex = -1;
            lastForced = true;
            card = game.heldCards[1];
            card.selected = false;
        }
        if (card == null || !flag) {
            lastForced = false;
            card = game.drawCard();
        }
        listener = card;
    }

    private boolean tryPlaceTile(Card card) {
        // A kind 12 card never goes into a slot.
        if (card.kind == 12) {
            return false;
        }

        if (game.tryPlace(game.units[activeSlot].slots, card, true)) {
            // matchIndex is read straight after tryPlace succeeds. slots[i][1] is a kind bitmask
            // and slots[i][2] a suit bitmask.
            int i = game.matchIndex;
            game.units[activeSlot].slots[i][1] |= 1 << card.kind;
            if ((game.units[activeSlot].slots[i][2] & 1 << card.suit) == 0) {
                game.units[activeSlot].slots[i][2] |= 1 << card.suit;
            }
            return true;
        }
        return false;
    }

    private boolean hasRemainingTiles() {
        int i = 0;
        for (int j = game.units.length - 1; j > -1; j--) {
            // Units with status bit 0x10 are left out of the count.
            if ((game.units[j].status & 0x10) == 0) {
                i += Game.countRemaining(game.units[j].usage);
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
            activeUnit = (activeUnit + 1) % game.units.length;
            if ((game.units[activeUnit].status & 0x10) != 0) {
                continue;
            }

            if ((game.units[activeUnit].status & 0x20) != 0) {
                continue;
            }

            int j = Game.countRemaining(game.units[activeUnit].usage);

            boolean flag1 = false;
            // flag1 marks that this unit holds a non-12 card, still set in usage, that fits the
            // active slot's slots.
            for (int i1 = game.units[activeUnit].cards.length - 1; i1 > -1; i1--) {
                if (game.units[activeUnit].cards[i1] != null && game.units[activeUnit].cards[i1].kind != 12 && (game.units[activeUnit].usage[game.units[activeUnit].cards[i1].suit] & 1 << game.units[activeUnit].cards[i1].kind) != 0 && game.tryPlace(game.units[activeSlot].slots, game.units[activeUnit].cards[i1], true)) {
                    flag1 = true;
                    break;
                }
            }

            // Back at the active slot with a fitting card, that card is chosen. With bestSlotMask
            // empty, the search ends with false. Otherwise the slot's bit is dropped and the round
            // continues.
            if (activeUnit == activeSlot && flag1) {
                flag = true;
            } else if (activeUnit == activeSlot && GameScreen.bestSlotMask == 0) {
                flag = false;
            } else {
                // Units with nothing remaining lose their mask bit and are skipped. Any other unit
                // is chosen at once.
                if (activeUnit == activeSlot || j == 0) {
                    GameScreen.bestSlotMask &= ~(1 << activeUnit);
                    j = 0;
                }

                if (j == 0) continue;
            }

            if (flag) {
                if ((GameScreen.bestSlotMask & 1 << activeUnit) != 0) {
                    GameScreen.bestSlotMask &= ~(1 << activeUnit);
                }

                selectedIndex = 0;

                // This picks the first card still marked in usage. Every card before it must be
                // non-null. If none matches, selectedIndex ends at cards.length.
                do {
                    if ((game.units[activeUnit].usage[game.units[activeUnit].cards[selectedIndex].suit] & 1 << game.units[activeUnit].cards[selectedIndex].kind) != 0) {
                        break;
                    }

                    if (++selectedIndex >= game.units[activeUnit].cards.length) {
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
            activeSlot = (activeSlot + 1) % game.units.length;

            // retryCount is the stop index. Reaching it ends the loop whatever its status, and the
            // method returns false.
            if (retryCount != activeSlot) {
                if ((game.units[activeSlot].status & 0x10) != 0) {
                    continue;
                }

                if ((game.units[activeSlot].status & 0x20) != 0) {
                    continue;
                }

                if (!Game.hasFreeSlot(game.units[activeSlot].slots)) {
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
        for (int i = 0; i < game.unitCount(); i++) {
            Unit unit;
            // Every unit gets status 18 before phase 5 and state 12 are set.
            if ((unit = game.unitAt(i)).getStatus() != 18) {
                unit.setStatus((byte) 18);
            }
        }

        climbFlag = false;
        game.phase = 5;
        setPhase(-1);
        setState((byte) 12);
    }

    private int checkTileOutcome(Unit unit, int i) {
        // This works on a copy of masks, so unit.masks is never changed. usage and slots change
        // only on the return-1 path after removal.
        int ai[] = new int[4];
        int ai1[] = new int[4];
        int ai2[][] = new int[4][4];
        System.arraycopy(unit.masks, 0, ai, 0, 4);
        game.evaluate(ai, ai1, ai2);
        // Returns 1 when the hand already evaluates to nothing remaining, without card i being
        // removed.
        if (Game.countRemaining(ai1) == 0) {
            return 1;
        }

        ai[unit.cards[i].suit] &= ~(1 << unit.cards[i].kind);
        game.evaluate(ai, ai1, ai2);

        // After card i is removed: 1 if that completes the hand and card i fits a slot (it is
        // recorded there and its usage bit cleared). 2 if it completes but does not fit. Otherwise
        // 0.
        if (Game.countRemaining(ai1) == 0) {
            if (game.tryPlace(unit.slots, unit.cards[i], true)) {
                unit.slots[game.matchIndex][1] |= 1 << unit.cards[i].kind;
                // The suit bit is recorded only when the slot's [0] entry is 1.
                if (unit.slots[game.matchIndex][0] == 1) {
                    unit.slots[game.matchIndex][2] |= 1 << unit.cards[i].suit;
                }
                unit.usage[unit.cards[i].suit] &= ~(1 << unit.cards[i].kind);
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
        byte byte0 = (unit = game.getActiveUnit()).getStatus();
        switch (Game.state) {
            case 0:
                if (abortRequested) {
                    if (activeItem != null) {
                        if (runAnimation()) {
                            return false;
                        }
                    }
                }

                if (game.getActiveUnit().isPlayer()) {
                    // j1 is 1 only when the active player unit is not rightPanel, a target kind is
                    // set, at least one card is held and rightPanel exists.
                    int j1 = (game.getActiveUnit() == rightPanel || animTarget == -1 || currentTarget <= -1 || rightPanel == null) ? 0 : 1;

                    if (j1 != 0) {
                        game.getActiveUnit().prepare();
                        // A finished unit gets its turn counted. It plays animation 20 if its type
                        // is 3, else 19, and then state 4 runs.
                        if (game.getActiveUnit().done) {
                            game.getActiveUnit().turns++;

                            switch ((leftPanel = game.getActiveUnit()).type) {
                                case 3:
                                    game.getActiveUnit().setAnimation(20);
                                    break;

                                default:
                                    game.getActiveUnit().setAnimation(19);
                                    break;
                            }

                            Game.state = 4;
                            return false;
                        }

                        game.getActiveUnit().turns = 0;
                        Game.state = 1;
                        break;
                    }
                }
                Game.state = 1;
                break;

            case 1:
                game.getActiveUnit().busy = false;
                // animTarget -1 means no target kind is pending. The player gets status 14, while
                // other units compact their cards and go to phase 9.
                if (animTarget == -1) {
                    if (game.getActiveUnit().isPlayer()) {
                        game.getActiveUnit().setStatus((byte) 14);
                    } else {
                        compactArray(game.getActiveUnit().cards);
                        selectedIndex = 0;
                        scrollOffset = 0;
                        setPhase(9);
                        setState((byte) 9);
                    }
                    break;
                }

                compactArray(game.getActiveUnit().cards);
                sortTiles(game.getActiveUnit(), game.getActiveUnit().cards, 4, 0, game.getActiveUnit().getCardCount());
                Game.state = 2;
                break;

            case 2:
                if (game.getActiveUnit().isPlayer()) {
                    game.getActiveUnit().setStatus((byte) 15);
                } else {
                    selectedIndex = 0;
                    scrollOffset = 0;
                    compactArray(game.getActiveUnit().cards);
                    // When rightPanel is another unit now left with no cards, play jumps to state
                    // 4 with the player as leftPanel.
                    if (rightPanel != null && rightPanel != player && rightPanel.getCardCount() == 0) {
                        Game.state = 4;
                        leftPanel = player;
                        Game.switchPending = true;
                        return false;
                    }
                    setPhase(5);
                    setState((byte) 9);
                }
                break;

            case 3:
                return true;

            case 4:
                if (game.getActiveUnit().animId != 19) {
                    if (game.getActiveUnit().isPlayer()) {
                        showStateMessageOwn();
                    } else {
                        showPage(0, 86, false, 1000);
                        scrollAccum = (baseY + 131) << 8;
                    }
                    cursorPos = 0;
                    game.getActiveUnit().setStatus((byte) 19);
                }
                break;

            case 6:
                Game.switchPending = false;

                if (leftPanel.isPlayer() && rightPanel.isPlayer()) {
                    if (runAnimation()) {
                        return false;
                    }
                    if (rightPanel.getCardCount() == 0) {
                        rightPanel.setAnimation(17);
                    } else {
                        rightPanel.setAnimation(0);
                    }
                }
                animCounter = 25;

                if (rightPanel != null) {
                    compactArray(rightPanel.cards);
                    compactArray(game.heldCards);

                    // Held cards are inserted after rightPanel's cards, starting one past its
                    // count.
                    int j2 = rightPanel.getCardCount() + 1;

                    for (int l3 = 0; l3 < game.heldCards.length; l3++) {
                        if (game.heldCards[l3] != null) {
                            game.heldCards[l3].locked = false;
                            game.heldCards[l3].selected = false;
                            rightPanel.insertCard(game.heldCards[l3], j2 + l3);
                            game.heldCards[l3] = null;
                        }

                    }
                    currentTarget = -1;
                    compactArray(rightPanel.cards);
                    sortTiles(rightPanel, rightPanel.cards, 4, 0, rightPanel.getCardCount());
                    clearMatches(rightPanel);
                }

                game.selectUnit(leftPanel);
                // clearMatches sets state 8 when the receiving unit runs out of cards. This check
                // keeps that end-of-round state from being overwritten with 1.
                if (Game.state != 8) {
                    animTarget = -1;
                    Game.state = 1;

                    compactArray(rightPanel.cards);
                    if (leftPanel.isPlayer()) {
                        leftPanel.setAnimation(0);
                    } else {
                        rightPanel.setAnimation(0);
                        selectedIndex = 0;
                        scrollOffset = 0;
                        setPhase(9);
                        setState((byte) 9);
                    }
                }
                break;

            case 7:
                // A pending switch means the emptied rightPanel wins. Its type's win count rises
                // and the round ends.
                if (Game.switchPending) {
                    game.wins[rightPanel.type]++;
                    Game.state = 8;
                    Game.switchPending = false;
                    return false;
                }

                Game.switchPending = false;
                if (leftPanel.isPlayer() && rightPanel.isPlayer()) {
                    if (runAnimation()) {
                        return false;
                    }
                }

                animTarget = -1;
                compactArray(leftPanel.cards);
                compactArray(game.heldCards);
                j = leftPanel.getCardCount();

                for (int k1 = 0; k1 < game.heldCards.length; k1++) {
                    if (game.heldCards[k1] != null) {
                        game.heldCards[k1].selected = false;
                        leftPanel.insertCard(game.heldCards[k1], j + k1);
                        game.heldCards[k1] = null;
                    }
                }
                currentTarget = -1;
                compactArray(leftPanel.cards);
                sortTiles(leftPanel, leftPanel.cards, 4, 0, leftPanel.getCardCount());
                clearMatches(leftPanel);

                game.selectUnit(rightPanel);

                // As in state 6, state 8 set by clearMatches when leftPanel empties must not be
                // replaced by 1.
                if (Game.state != 8) {
                    Game.state = 1;

                    compactArray(leftPanel.cards);
                    if (rightPanel.isPlayer()) {
                        rightPanel.setAnimation(0);
                    } else {
                        leftPanel.setAnimation(0);
                        selectedIndex = 0;
                        scrollOffset = 0;
                        setPhase(9);
                        setState((byte) 9);
                    }
                }
                break;

            case 8:
                leftPanel = null;

                currentTarget = -1;

                animTarget = -1;

                scrollOffset = 0;

                selectedIndex = 0;

                setState((byte) 12);
                return false;

            default:
                break;
        }

        // In phase 1 or below, both panels are cleared and true is returned.
        if (game.phase > 1) {

            switch (byte0) {
                default:
                    break;

                case 12:
                    return false;

                case 14:
                    game.getActiveUnit().setStatus((byte) 12);
                    if (animTarget == -1 && unit.isPlayer()) {
                        unit.clearCards();
                    }
                    return false;

                case 15:
                    if (!game.getActiveUnit().busy) {
                        game.getActiveUnit().begin();
                        compactArray(game.getActiveUnit().cards);
                        showStateMessageOwn();
                        game.getActiveUnit().busy = true;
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
                    Game.state = 3;
                    game.getActiveUnit().setStatus((byte) 12);
                    return false;

                case 19:
                    if (runAnimation())
                        return false;
                    animCounter = 25;
                    if (game.getActiveUnit().getCardCount() == 0)
                        game.getActiveUnit().setAnimation(17);
                    else
                        game.getActiveUnit().setAnimation(0);
                    game.getActiveUnit().setStatus((byte) 12);

                    if (animTarget != -1) {
                        if (leftPanel.isPlayer() && rightPanel.isPlayer()) {
                            // The assignment is intended. The result stays in musicEnabled for
                            // runAnimation. A differing kind leads to state 6, which gives the
                            // held cards to rightPanel. Otherwise state 7 gives them to leftPanel.
                            if (musicEnabled = isSelectionChanged()) {
                                Game.state = 6;
                                cursorPos = 0;

                                showStateMessageOwn();
                                if (leftPanel.isPlayer()) {
                                    leftPanel.setAnimation(2);
                                }
                                if (rightPanel.isPlayer() && rightPanel.getCardCount() != 0) {
                                    rightPanel.setAnimation(1);
                                }
                                return false;
                            }

                            Game.state = 7;
                            showStateMessageOwn();
                            if (leftPanel.isPlayer()) {
                                leftPanel.setAnimation(1);
                            }
                            if (rightPanel.isPlayer()) {
                                if (rightPanel.getCardCount() == 0)
                                    rightPanel.setAnimation(17);
                                else {
                                    rightPanel.setAnimation(2);
                                }
                            }
                            return false;
                        }

                        if (musicEnabled = isSelectionChanged()) {

                            Game.state = 6;
                            return false;
                        }
                        Game.state = 7;
                        return false;
                    }
                    return false;
            }

        } else {

            rightPanel = null;
            leftPanel = null;
        }
        return true;
    }

    public final void pickTile(Unit unit, int i) {
        Card card;

        if ((card = unit.cards[i]) != null && card.selected) {

            // The card's bit is cleared from its suit mask once it leaves the hand.
            unit.masks[card.getSuit()] &= ~(1 << card.kind);
            card.weight = -37;

            // currentTarget starts at -1, so the first picked card lands in heldCards[0].
            currentTarget++;
            game.heldCards[currentTarget] = card;
            // Held card n gets two random values, at flags[2n] and flags[2n+1].
            flags[Math.min(currentTarget << 1, 76)] = GameCanvas.randomRange(100, 140);
            flags[Math.min((currentTarget << 1) + 1, 76)] = GameCanvas.randomRange(203, 223);
            unit.cards[i] = null;

            // rightPanel records the unit the held cards were taken from.
            rightPanel = unit;
        }
    }

    private void updateScrollUp() {
        Unit unit = game.getActiveUnit();

        // Moving above the first row wraps to index getCardCount(), one past the last card, with
        // the 10-row window at the bottom. With 14 cards this gives scrollOffset 4.
        if (selectedIndex < 0) {
            if (unit.getCardCount() - 10 > 0) {
                scrollOffset = unit.getCardCount() - 10;
            } else {
                scrollOffset = 0;
            }
            selectedIndex = unit.getCardCount();
        }

        if (selectedIndex < scrollOffset && scrollOffset > 0) {
            scrollOffset--;
            return;
        }
    }

    private void updateScrollDown() {
        Unit unit = game.getActiveUnit();
        // Moving past getCardCount() wraps to the top.
        if (selectedIndex > unit.getCardCount()) {
            selectedIndex = 0;
            scrollOffset = 0;
            return;
        }

        // The window shows rows scrollOffset to scrollOffset + 9. Index 10 with offset 0 scrolls
        // the window to 1.
        if (selectedIndex > ((10 + scrollOffset) - 1)) {
            scrollOffset++;
        }
    }

    public final boolean isSelectionChanged() {
        // Checks the last bonus held cards, walking back from currentTarget. Returns true if any
        // kind differs from animTarget. With bonus 0 it returns false. currentTarget must be at
        // least bonus - 1.
        for (int i = 0; i < bonus; i++) {
            if (animTarget != game.heldCards[currentTarget - i].getKind()) {
                return true;
            }
        }

        return false;
    }

    private static boolean canInteract() {
        return rightPanel != null
                && rightPanel.isPlayer()
                && animTarget != -1
                && currentTarget > -1
                && GameScreen.extraValue == 0;
    }

    private boolean runAnimation() {
        // Returns true while a step is still playing, so the caller returns and waits. Any
        // exception ends the step with false.
        try {
            switch (Game.state) {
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
                    if (game.getActiveUnit().animId == 19) {
                        // cursorPos steps 0, 1, 2, 3 through the claim sequence. At 3, the switch
                        // ends with false.
                        if (cursorPos == 0) {
                            if (animCounter > 0) {
                                if (game.getActiveUnit().isPlayer()) {
                                    try {
                                        instance.showTitleFor(leftPanel);
                                    } catch (Exception exception) {

                                    }

                                    animCounter--;

                                    // When the player is rightPanel, a pulse is armed 200 ms
                                    // ahead.
                                    if (rightPanel == player) {
                                        lastPulseTime = System.currentTimeMillis() + 200L;
                                        pulseArmed = true;
                                    }
                                    return true;
                                }

                                int i;
                                // Slide in: each frame, scrollAccum shrinks by 1000 plus half its
                                // own value until scrollAccum << 8 is no longer above baseY.
                                if ((i = scrollAccum << 8) > baseY) {

                                    scrollAccum -= 1000 + (scrollAccum >> 1);
                                    hudSprites[0].animate(GameCanvas.graphics, 0, fadeStep, i, 0);
                                    return true;
                                }

                                animCounter--;

                                int j;
                                // Shake: the sprite is offset by plus or minus (frameCount % 4),
                                // with the side chosen at random each frame.
                                if (GameCanvas.randomRange(0, 100) > 50)
                                    j = -1;
                                else
                                    j = 1;

                                hudSprites[0].animate(GameCanvas.graphics, 0, fadeStep + j * (GameCanvas.frameCount % 4), baseY, 0);
                                return true;
                            }

                            if (rightPanel == player) {
                                if (musicEnabled = isSelectionChanged()) {
                                    showPage(0, 338, false, 1000);
                                    if (animState[9] == 4 || animState[9] == 0) {
                                        leftPanel.setAnimation(0);
                                        cursorPos = 3;
                                    }
                                } else {
                                    leftPanel.setAnimation(0);
                                    showPage(0, 339, false, 1000);
                                    if (currentTarget == 0) {
                                        pendingText = instance.expandTokens(141);
                                    } else {
                                        pendingText = instance.expandTokens(142);
                                    }
                                    cursorPos = 2;
                                }
                                elapsedTicks = 0;
                                return true;
                            }

                            if (leftPanel.isPlayer() && rightPanel.isPlayer()) {
                                cursorPos = 3;
                                return true;
                            }

                            showStateMessageOwn();

                            if (musicEnabled = isSelectionChanged()) {
                                pendingText = GameCanvas.loadText(338);
                                leftPanel.setAnimation(2);
                                if (rightPanel.getCardCount() == 0)
                                    rightPanel.setAnimation(17);
                                else {
                                    rightPanel.setAnimation(1);
                                }
                            } else {
                                pendingText = GameCanvas.loadText(339);
                                leftPanel.setAnimation(1);
                                if (rightPanel.getCardCount() != 0)
                                    rightPanel.setAnimation(2);
                            }
                            elapsedTicks = 0;
                            cursorPos = 1;
                            return true;
                        }
                        if (cursorPos == 1) {
                            if (rightPanel.isPlayer()) {
                                showTitleFor(rightPanel);
                            } else {
                                cursorPos = 2;
                            }

                            elapsedTicks += GameCanvas.frameTime;

                            // 2000 ms are counted by summing frameTime, not frames.
                            if (elapsedTicks >= 2000) {
                                elapsedTicks = 0;
                                if (leftPanel.canSwap() && !musicEnabled) {
                                    cursorPos = 3;
                                } else {
                                    cursorPos = 2;
                                }

                                if (currentTarget == 0) {
                                    pendingText = instance.expandTokens(141);
                                } else {
                                    pendingText = instance.expandTokens(142);
                                }
                                leftPanel.setAnimation(0);
                            }
                            return true;
                        }

                        if (cursorPos == 2) {
                            if (animState[9] == 4 || animState[9] == 0) {
                                if (rightPanel.isPlayer()) {
                                    showTitleFor(rightPanel);
                                } else {
                                    if (!musicEnabled)
                                        showTitleFor(leftPanel);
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
                    // At cursorPos 0 or 3, rightPanel's title shows for 25 frames before cursorPos
                    // moves to 1.
                    if (cursorPos != 0 && cursorPos != 3) {
                        if (cursorPos == 1) {
                            if (animCounter > 0) {
                                try {
                                    instance.showTitleFor((Game.state == 6) ? rightPanel : leftPanel);
                                } catch (Exception exception1) {

                                }
                                animCounter--;
                                return true;
                            }
                            animCounter = 25;

                            if (rightPanel.canSwap() && !musicEnabled) {
                                if (currentTarget == 0) {
                                    pendingText = instance.expandTokens(141);
                                } else {
                                    pendingText = instance.expandTokens(142);
                                }
                                leftPanel.setAnimation(0);
                                cursorPos = 2;
                                return true;
                            }
                            cursorPos = 3;
                            return false;
                        }

                        if (cursorPos == 2) {
                            if (animCounter > 0) {
                                try {
                                    instance.showTitleFor(leftPanel);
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
                            instance.showTitleFor(rightPanel);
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
        Game.state = 0;
        scrollOffset = 0;
        GameScreen.extraValue = 0;
        animTarget = -1;
        bonus = 0;
        leftPanel = null;
        rightPanel = null;
        activeItem = null;
        // -1 means no card is held, and animTarget -1 means no target kind.
        currentTarget = -1;
        animCounter = 25;
        baseX = 0;
        scrollAccum = 0;
        musicEnabled = false;
        abortRequested = false;
        Game.switchPending = false;
        exitRequested = false;
        cursorPos = 0;
        reset();
    }

    private boolean clearMatches(Unit unit) {
        Unit unit1 = unit;
        int i = 0;
        baseX = 0;

        // nextCardId yields kinds to remove until it returns -1. Every card of that kind is taken
        // out and its bit is cleared in all four suit masks.
        for (int j = unit1.nextCardId(); j != -1; j = unit1.nextCardId()) {
            i++;

            for (int l = 0; l < unit1.cards.length; l++) {
                if (unit1.cards[l] != null && unit1.cards[l].getKind() == j) {
                    unit1.cards[l].weight = -37;
                    unit1.cards[l] = null;
                }
            }

            for (int k = 0; k < 4; k++) {
                unit1.masks[k] &= ~(1 << j);
            }

            // A unit left empty wins. State 8 is set and the loop stops.
            if (unit1.getCardCount() == 0) {
                game.wins[unit1.type]++;
                Game.state = 8;
                break;
            }
        }

        // baseX holds the number of kinds removed. It stays 0 while the loop runs.
        baseX = i;

        compactArray(unit1.cards);

        showStateMessage(unit);

        if (i != 0) {
            return true;
        }
        return false;
    }
}

/**
 * Turns the per-frame key array GameCanvas.keyStates into cursor moves, card selection and player
 * actions for a card game; a negative entry counts as pressed. handleKeys switches on the static
 * state byte and, inside several states, on subState. All its lists share the static cursor,
 * itemCount2 and pressTimer fields, so many branches reset cursor to 0 when they switch to another
 * list. Menus read rows of subMenuTable, card states read the current pile through board, and
 * results are handed off through player.setAction, setState, setState2 or GameState.nextState.
 * Animations and timers advance one step per call, so their speed follows how often handleKeys is
 * called.
 */
public final class CardGame extends GameCanvas
{
    public static int[][] levelData;
    public static byte[][] tileData;
    public static byte[][] spriteData;
    public static byte[] rawData;
    private static int[][] iconTable = {
        {165, 4},
        {171, 0},
        {168, 2},
        {159, 6}
    };
    private static int[] optionCodes = {
        19,
        20,
        21
    };
    /**
     * Only index 9 is read here; it decides whether state 6 assigns its soft keys.
     */
    private static int[] bannerState = new int[12];
    /**
     * When set, choosing a card in game type 2 keeps the earlier selection instead of clearing it
     * first.
     */
    private static boolean keepSelection = false;
    public static Sprite[] sprites;
    public static Sprite[] bagList;
    public static Sprite[] animSets;
    private static String[] labels;
    public static boolean musicEnabled;
    private static int musicTrack;
    private static int pageSize = 8;
    private static int listOffset;
    /**
     * Answer highlighted in the yes/no prompts of states 2 and 3; direction keys flip it and a
     * confirm key acts on it.
     */
    private static boolean confirmYes;
    private static StringBuffer textBuffer;
    private static int time;
    private static int tickCount;
    public static byte phase3;
    public static byte state;
    /**
     * State restored when the state-2 prompt is answered no.
     */
    private static byte returnState;
    public static GameState board;
    public static Pile player;
    public static boolean needsRedraw;
    private static boolean dirty;
    public static boolean scoreTableShown;
    private static SoundPlayer audioPlayer;
    public static int[][] counts;
    /**
     * -1 while idle; a confirm press sets 0, and states 0 and 6 then count it up to 5, one step
     * per call, before the choice fires.
     */
    private static int pressTimer = -1;
    /**
     * Shared index into whatever the current state shows: menu rows, card slots, or the number
     * picked in state 1.
     */
    public static int cursor;
    /**
     * Option column of a kind-1 menu row; it is added to the row's action code when the row fires,
     * then reset to 0.
     */
    private static int dataColumn;
    /**
     * Set to cursor + 1 by kind-0 rows and to column 0 of the current row when going back.
     */
    private static int baseIndex;
    /**
     * Row of subMenuTable whose child entries the state-0 menu lists.
     */
    private static int menuId;
    /**
     * Number of entries the cursor wraps over in states 0, 5, 6 and 9.
     */
    private static int itemCount2;
    /**
     * Sub-phase inside a state: 1 and 2 in state 5, 5 to 8 in state 8, 3 and 4 in state 9.
     */
    private static int subState;
    /**
     * Frame-time countdown after a card is chosen in state 9, started at 350.
     */
    private static int resultTimer;
    /**
     * Slot of the card being dragged in game type 1, or -1; while set, each cursor move swaps that
     * card along.
     */
    private static int dragIndex = -1;
    /**
     * Frame-time countdown between automatic card attempts in state 8; reset to 200 after each
     * attempt.
     */
    private static int stepTimer;
    private static int menuMode = 0;
    /**
     * Slot of the card whose two-part animation runs in state 8, or -1 when none.
     */
    private static int activeCardIndex;
    public static boolean ready;
    /**
     * One bit per pile index that has had a card applied in state 8.
     */
    private static int usedPileMask;
    /**
     * Index into board.pileList of the pile handled in state 8; subState 5 resets it to
     * firstPileIndex.
     */
    private static int pileIndex;
    private static int firstPileIndex;
    public static int deckSize;
    /**
     * Selected cards in game type 3, held at or below the draw limit.
     */
    private static int selectedCount;
    /**
     * cursorX receives the rank of the card confirmed in state 9, cursorY the number of cards
     * grabbed in type 3.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Set to player when key 17 hands type-3 selection over.
     */
    public static Pile focusItem;

    /**
     * Handles one call's worth of input; returns false on calls that dispatch an action, change
     * state, end the turn or finish a phase, and true otherwise.
     */
    private static boolean handleKeys()
    {
        // Key 16 toggles scoreTableShown only once phase3 is above 7. While scoreTableShown is set every other key
        // is ignored.
        if (GameCanvas.keyStates[16] < 0 && phase3 > 7)
            scoreTableShown = !scoreTableShown;
        // While the table is open the state logic below is skipped, so timers and animations in
        // every state stand still.
        if (scoreTableShown) {
            assignSoftKeys(4, -1);
            return true;
        }
        // Labelled so nested card-selection code in state 5 can leave the whole switch at once and
        // reach the final return true.
        stateSwitch: switch (state) {
            case 0:
                // a pressed key is held for a few frames before the menu entry fires
                if (pressTimer > -1 && pressTimer < 5) {
                    pressTimer++;
                    return true;
                }
                // Keys 18, 5 and 11 all confirm; while any is held pressTimer restarts at 0, so
                // the entry fires on the first call after the countdown with all three released.
                // Example: a press on call N sets 0, calls N+1 to N+5 raise it to 5 and return
                // early, and call N+6 fires if the keys are up, otherwise counting starts over.
                if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0)
                {
                    if (pressTimer >= 5) {
                        pressTimer = -1;
                        menuMode = 0;
                        // The highlighted row is subMenuTable[menuId][6 + cursor]; its column 3
                        // picks the kind: 0 sets baseIndex, 5 runs a direct action and 1 sends its
                        // action code plus the chosen option column.
                        if (subMenuTable[subMenuTable[menuId][6 + cursor]][3] == 0) {
                            baseIndex = cursor + 1;
                            cursor = 0;
                        }
                        else if (subMenuTable[subMenuTable[menuId][6 + cursor]][3] == 5) {
                            // Column 1 equal to 40 opens the action list of state 6, sized from
                            // the player's action count; other kind-5 rows send column 2 as the
                            // action, except code 11, which calls setState2(3) instead.
                            if (subMenuTable[subMenuTable[menuId][6 + cursor]][1] == 40) {
                                state = 6;
                                itemCount2 = player.getActionCount();
                            } else {
                                if ((byte)subMenuTable[subMenuTable[menuId][6 + cursor]][2] != 11) {
                                    player.setAction((byte)subMenuTable[subMenuTable[menuId][6 + cursor]][2]);
                                    return false;
                                }
                                setState2(3);
                            }
                            // Reached after entering state 6 or calling setState2(3), so the new
                            // list starts at its first entry.
                            cursor = 0;
                        }
                        else if (subMenuTable[subMenuTable[menuId][6 + cursor]][3] == 1)
                        {
                            // Example: column 2 holding 30 with dataColumn 2 sends action 32.
                            player.setAction((byte)(subMenuTable[subMenuTable[menuId][6 + cursor]][2] + dataColumn));
                            dataColumn = 0;
                            return false;
                        }
                    }
                    else if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                        if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            if (GameCanvas.keyStates[19] < 0 && subMenuTable[menuId][5] != -1) {
                                baseIndex = subMenuTable[menuId][0];
                                cursor = 0;
                            }
                        } else if (++cursor > itemCount2 - 1)
                            cursor = 0;
                    } else if (--cursor < 0)
                        cursor = itemCount2 - 1;
                } else
                    pressTimer = 0;
                // Only a kind-1 row under the cursor has options: keys 3 or 10 step dataColumn
                // back and 4 or 12 forward, wrapping over the row's entries beyond the first six.
                // Example: a row of length 9 has 3 options, so dataColumn cycles 0, 1, 2.
                if (subMenuTable[subMenuTable[menuId][6 + cursor]][3] == 1) {
                    int optionCount = subMenuTable[subMenuTable[menuId][6 + cursor]].length - 6;
                    if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                        if ((GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) && ++dataColumn > optionCount - 1)
                            dataColumn = 0;
                    } else if (--dataColumn < 0)
                        dataColumn = optionCount - 1;
                }
                needsRedraw = true;
                break;

            // State 1 picks a number between 0 and total with keys 3/10 and 4/12; keys 5 or 11
            // store it as board.counts[player.phase] and send action 20.
            case 1:
                {
                    int total = board.getCount();
                    // Sum of entries 1 to 3 of board.counts; entry 0 is left out.
                    int used = board.counts[1] + board.counts[2] + board.counts[3];
                    if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                            if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                                cursor--;
                                // When the player's phase equals board.focusPile and total exceeds
                                // 1, the value total - used is skipped. Example: total 13 and used
                                // 5 forbid 8, so stepping down from 9 lands on 7.
                                if (player.phase == board.focusPile && total > 1 && cursor + used == total) {
                                    // When used equals total the forbidden value is 0, so the
                                    // cursor is pushed up to 1 instead of down to -1.
                                    if (cursor == 0 && used == total)
                                        cursor++;
                                    else
                                        cursor--;
                                }
                                cursor = Math.max(0, cursor);
                            }
                        } else {
                            cursor++;
                            // Example: total 13 and used 5, stepping up from 7 lands on 9; with
                            // used 0 the forbidden value is total itself, so the step is undone.
                            if (player.phase == board.focusPile && total > 1 && cursor + used == total) {
                                if (used != 0)
                                    cursor++;
                                else
                                    cursor--;
                            }
                            // Clamped to total, the largest value offered.
                            cursor = Math.min(total, cursor);
                        }
                        // Re-checks the zero case after either move, so a 0 forbidden by used
                        // equal to total is lifted to 1 before a later call can store it.
                        if (player.phase == board.focusPile && total > 1 && cursor + used == total && cursor == 0 && used == total)
                            cursor++;
                        break;
                    }
                    // Stored without further checks, so the value is whatever earlier calls left
                    // in cursor.
                    board.counts[player.phase] = cursor;
                    player.setAction((byte)20);
                    return false;
                }

            // Any of keys 1, 8, 2 or 14 flips the highlighted answer; with none held, keys 5 or 11
            // confirm. Yes sends action 17; no undoes the pick, drops the drag and returns to
            // returnState at subState 1.
            case 2:
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0)
                {
                    if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0)
                        break;
                    if (confirmYes) {
                        player.setAction((byte)17);
                        return false;
                    }
                    board.getPile().pickedSlot = -1;
                    Card pileCards[];
                    // Scanning from the top and stopping at the first hit clears only the
                    // highest-indexed selected card.
                    for (int idx = (pileCards = board.getPile().cards).length - 1; idx > -1; idx--)
                        if (pileCards[idx] != null && pileCards[idx].selected) {
                            pileCards[idx].selected = false;
                            break;
                        }

                    dragIndex = -1;
                    state = returnState;
                    subState = 1;
                    break;
                }
                confirmYes = !confirmYes;
                dirty = true;
                break;

            // Same prompt layout: yes sends action 11, no sends action 12 and calls setState2(0).
            case 3:
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0)
                        break;
                    if (confirmYes) {
                        player.setAction((byte)11);
                        return false;
                    }
                    player.setAction((byte)12);
                    setState2(0);
                    needsRedraw = true;
                    break;
                }
                confirmYes = !confirmYes;
                dirty = true;
                break;

            // State 5 lets the player pick cards from board.getPile(); itemCount2 is refreshed
            // from the pile on each call so wrapping follows its current length.
            case 5:
                {
                    assignSoftKeys(4, -1);
                    Pile pile;
                    Card cards[];
                    itemCount2 = (cards = (pile = board.getPile()).getCards()).length;
                    if (subState == 2) {
                        // selected cards slide out before the move is applied
                        boolean settled = true;
                        // Each selected card's anim falls by 3 per call until it reaches -18; from
                        // 0 that takes six calls, and the seventh finds all settled.
                        for (int idx = 0; idx < cards.length; idx++) {
                            if (cards[idx] != null && cards[idx].selected && cards[idx].anim > -18) {
                                cards[idx].anim -= 3;
                                settled = false;
                            }
                        }
                        if (settled) {
                            // What follows the slide depends on board.gameType; types 0 and 2 only
                            // return false.
                            switch (board.gameType) {
                                case 0:
                                case 2:
                                    return false;

                                case 1:
                                    {
                                        // Type 1 removes the highest-indexed selected card, clears
                                        // board.selected and moves to state 13.
                                        int picked = -1;
                                        for (int idx = cards.length - 1; idx > -1; idx--)
                                            if (cards[idx] != null && cards[idx].selected) {
                                                picked = idx;
                                                break;
                                            }

                                        if (picked != -1) {
                                            board.selected = -1;
                                            removeCard(pile, picked);
                                            setState((byte)13);
                                            return false;
                                        }
                                        break;
                                    }

                                case 3:
                                    // Type 3 runs selectedCount rounds, each handing the
                                    // highest-indexed selected card still in the array to
                                    // grabCard; compactArray then closes the gaps, and the count
                                    // is kept in cursorY before being reset.
                                    for (int round = 0; round < selectedCount; round++) {
                                        for (int idx = cards.length - 1; idx >= 0; idx--)
                                            if (cards[idx] != null && cards[idx].selected) {
                                                grabCard(pile, idx);
                                                break;
                                            }

                                    }

                                    compactArray(cards);
                                    cursorY = selectedCount;
                                    selectedCount = 0;
                                    clearSelection();
                                    GameState.nextState = 3;
                                    return false;

                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Browsing phase: keys 3/10 and 4/12 move, keys 5 or 11 toggle, key 19
                    // confirms and key 17 hands the selection on.
                    if (subState == 1) {
                        // Soft key 1 is assigned only while at least one card is selected.
                        for (int idx = 0; idx < cards.length; idx++)
                            if (cards[idx] != null && cards[idx].selected) {
                                assignSoftKeys(4, 1);
                                break;
                            }

                        if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                            if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                                    // Types 0 and 2 start the slide when any card is selected and
                                    // leave the whole switch; type 3 starts it when selectedCount
                                    // is above 0; any other type is ignored.
                                    if (GameCanvas.keyStates[19] < 0) {
                                        switch (board.gameType) {
                                            case 0:
                                            case 2:
                                                {
                                                    int idx = cards.length;
                                                    do {
                                                        if (--idx < 0)
                                                            break stateSwitch;
                                                    } while (cards[idx] == null || !cards[idx].selected);
                                                    subState = 2;
                                                    break stateSwitch;
                                                }

                                            // Types 1 and 3 both fall through to the search below,
                                            // which starts the slide for any selected card and
                                            // clears the pile's canMove.
                                            case 1:
                                                break;

                                            case 3:
                                                if (selectedCount > 0)
                                                    subState = 2;
                                                break;

                                            default:
                                                break stateSwitch;
                                        }
                                        int picked = -1;
                                        for (int idx = cards.length - 1; idx > -1; idx--)
                                            if (cards[idx] != null && cards[idx].selected) {
                                                picked = idx;
                                                break;
                                            }

                                        if (picked != -1) {
                                            subState = 2;
                                            pile.canMove = false;
                                        }
                                        break;
                                    }
                                    // In type 1 a selected card on a pile with canMove set leads
                                    // to clearSelection, pickedSlot taking its index and
                                    // setState2(2); in type 3 with nothing selected and
                                    // canSelect() true, focus passes to player and game state 4 is
                                    // requested.
                                    if (GameCanvas.keyStates[17] < 0) {
                                        assignSoftKeys(4, -1);
                                        if (board.gameType == 1) {
                                            int picked = -1;
                                            for (int idx = cards.length - 1; idx > -1; idx--)
                                                if (cards[idx] != null && cards[idx].selected) {
                                                    picked = idx;
                                                    break;
                                                }

                                            if (picked != -1 && board.getPile().canMove) {
                                                clearSelection();
                                                board.getPile().pickedSlot = (byte)picked;
                                                setState2(2);
                                            }
                                            break;
                                        }
                                        if (board.gameType == 3 && selectedCount == 0 && canSelect()) {
                                            focusItem = player;
                                            GameState.nextState = 4;
                                            clearSelection();
                                            return false;
                                        }
                                    }
                                    break;
                                }
                                // Keys 5 or 11 toggle the card under the cursor, subject to
                                // per-type rules; marked counts the selected cards in types 1 and
                                // 2.
                                int marked = 0;
                                boolean toggle = false;
                                if (cursor < cards.length) {
                                    switch (board.gameType) {
                                        case 0:
                                        case 3:
                                            toggle = true;
                                            break;

                                        case 1:
                                        case 2:
                                            {
                                                // Scanning downward leaves lastSelected at the
                                                // lowest selected index, so with a card already
                                                // picked only that card can be toggled again.
                                                int lastSelected = -1;
                                                int idx = cards.length;
                                                while (--idx >= 0) {
                                                    if (cards[idx] != null && cards[idx].selected) {
                                                        marked++;
                                                        lastSelected = idx;
                                                    }
                                                }
                                                if (marked >= 1 && lastSelected != cursor)
                                                    break;
                                                // In type 2 a card whose bit in
                                                // board.getMask(player) is clear is never toggled;
                                                // the checks below only choose which message, if
                                                // any, is shown.
                                                if (board.gameType == 2 && (board.getMask(player) & 1 << cursor) == 0) {
                                                    byte leadSuit = board.piles[board.activePile].suit();
                                                    Card selectedCard = board.getSelectedCard();
                                                    if (!keepSelection)
                                                        clearSelection();
                                                    // A card off the suit of the active pile is refused
                                                    // with string 330 plus the suit name at 332 +
                                                    // leadSuit when the player still holds that suit.
                                                    if (cards[cursor].suit() != leadSuit) {
                                                        if (player.countMatches(leadSuit) != 0) {
                                                            showMessage(1, (new StringBuffer())
                                                                .append(GameCanvas.getString(330))
                                                                .append(GameCanvas.getString(leadSuit + 332)).toString(), false, 3000, -1);
                                                            break;
                                                        }
                                                        int trumpMatches;
                                                        // Otherwise the suit of board.piles[4] is counted:
                                                        // with more than one such card, string 337 appears
                                                        // if the selected card has that suit and some pile
                                                        // card of that suit outranks it by GameState.rankOf,
                                                        // else 336; with exactly one, 336; with none,
                                                        // nothing.
                                                        if ((trumpMatches = player.countMatches(board.piles[4].suit())) > 1) {
                                                            byte trumpSuit = board.piles[4].suit();
                                                            boolean higher = false;
                                                            if (selectedCard.suit() == trumpSuit) {
                                                                for (int other = 0; other < cards.length; other++)
                                                                    if (cards[other] != null && cards[other].suit() == trumpSuit
                                                                            && GameState.rankOf(selectedCard.rank()) < GameState.rankOf(cards[other].rank()))
                                                                        higher = true;

                                                            }
                                                            if (higher) {
                                                                showMessage(1, GameCanvas.getString(337), false, 3000, -1);
                                                                break;
                                                            }
                                                            showMessage(1, GameCanvas.getString(336), false, 3000, -1);
                                                            break;
                                                        }
                                                        if (trumpMatches == 1)
                                                            showMessage(1, GameCanvas.getString(336), false, 3000, -1);
                                                        break;
                                                    }
                                                    // On the same suit, string 331 appears when the card
                                                    // ranks below the selected card.
                                                    if (selectedCard != null && GameState.rankOf(cards[cursor].rank()) < GameState.rankOf(selectedCard.rank())
                                                            && GameState.rankOf(cards[cursor].suit()) == GameState.rankOf(selectedCard.suit()))
                                                        showMessage(1, GameCanvas.getString(331), false, 3000, -1);
                                                    break;
                                                }
                                                // Type 1 cards, and type 2 cards whose mask bit is
                                                // set, reach the toggle.
                                                toggle = true;
                                                break;
                                            }

                                        default:
                                            break;
                                    }
                                    if (toggle) {
                                        cards[cursor].selected = !cards[cursor].selected;
                                        // Type 1 decides whether a newly selected card may be
                                        // dragged; deselecting clears canMove and the drag.
                                        if (board.gameType == 1) {
                                            if (cards[cursor].selected) {
                                                int slotIndex = cursor;
                                                Pile target = pile;
                                                boolean movable;
                                                // decide whether the picked card may be moved
                                                evaluate: {
                                                    // Slot 12 is not movable. A card for which
                                                    // checkCardPlay returns 1 is movable only while
                                                    // board.movesLeft is above 0, after recompute runs
                                                    // with the pile's masks.
                                                    if (pile.cards[slotIndex].slot != 12) {
                                                        if (checkCardPlay(target, slotIndex) == 1) {
                                                            if (board.movesLeft > 0) {
                                                                board.recompute(target.holdMask, target.useMask, target.lockMask);
                                                                movable = true;
                                                            } else {
                                                                movable = false;
                                                            }
                                                        } else {
                                                            // Otherwise the card's bit is cleared in holdMask
                                                            // only for the recompute and then set again, leaving
                                                            // holdMask as it was.
                                                            target.holdMask[target.cards[slotIndex].group] &= ~(1 << target.cards[slotIndex].slot);
                                                            board.recompute(target.holdMask, target.useMask, target.lockMask);
                                                            target.holdMask[target.cards[slotIndex].group] |= 1 << target.cards[slotIndex].slot;
                                                            byte weight = 0;
                                                            int score = board.scoreOf(target.useMask);
                                                            int limitSlot = 4;
                                                            // More than two bits in useMask rule the card out.
                                                            // With one or two, a blocked card is ruled out; then
                                                            // the weight must not exceed weightOf(12), the
                                                            // useMask score must be below weightOf of slot 4 (12
                                                            // in strict mode) and moves must remain. With zero
                                                            // bits the weight stays 0.
                                                            if (GameState.countBits(target.useMask) <= 2) {
                                                                if (GameState.countBits(target.useMask) > 0) {
                                                                    weight = Card.weightOf(target.cards[slotIndex].slot);
                                                                    if (target.cards[slotIndex].slot == 12 || GameState.isBlocked(target.lockMask, target.cards[slotIndex])) {
                                                                        movable = false;
                                                                        break evaluate;
                                                                    }
                                                                }
                                                                if (GameState.strictMode)
                                                                    limitSlot = 12;
                                                                if (weight < Card.weightOf(12) + 1 && score < Card.weightOf(limitSlot) && board.movesLeft > 0)
                                                                    movable = true;
                                                                else
                                                                    movable = false;
                                                            } else {
                                                                movable = false;
                                                            }
                                                        }
                                                    } else {
                                                        movable = false;
                                                    }
                                                }
                                                pile.canMove = movable;
                                                // dragIndex makes the following cursor moves carry
                                                // the card along.
                                                dragIndex = cursor;
                                            } else {
                                                pile.canMove = false;
                                                dragIndex = -1;
                                            }
                                        }
                                        // Type 3 counts selections against a limit of 3 when
                                        // GameState.doubleDraw is set, else 1.
                                        if (board.gameType == 3) {
                                            if (cards[cursor].selected) {
                                                selectedCount++;
                                                int limit;
                                                if (GameState.doubleDraw)
                                                    limit = 3;
                                                else
                                                    limit = 1;
                                                // Over the limit, the lowest-indexed other selected
                                                // card is dropped. Example: with limit 1, selecting
                                                // card A then card B raises the count to 2, clears A
                                                // and leaves 1.
                                                if (selectedCount > limit) {
                                                    for (int other = 0; other < cards.length; other++)
                                                        if (cards[other] != null && cards[cursor] != cards[other] && cards[other].selected) {
                                                            cards[other].selected = false;
                                                            selectedCount--;
                                                            break;
                                                        }

                                                }
                                                // No loop or inner switch encloses this break, so it
                                                // leaves the whole state switch.
                                                break;
                                            }
                                            selectedCount--;
                                        }
                                    }
                                }
                                break;
                            }
                            // Keys 4 or 12 move forward, skipping empty slots; type 3 hands the
                            // list ends to scrollDownAdjust, other types wrap to 0.
                            do {
                                cursor++;
                                if (board.gameType == 3)
                                    scrollDownAdjust();
                                else if (cursor > itemCount2 - 1)
                                    cursor = 0;
                            } while (cards[cursor] == null);
                            // Swapping after the move keeps the dragged card under the cursor.
                            // Example: dragIndex 2 and cursor moving to 3 swap slots 2 and 3 and
                            // set dragIndex to 3.
                            if (board.gameType == 1 && dragIndex != -1) {
                                swapCards(cards, cursor, dragIndex);
                                dragIndex = cursor;
                            }
                        } else {
                            // Keys 3 or 10 mirror the forward move: back with wrap to the last
                            // slot, or scrollUpAdjust in type 3.
                            do {
                                cursor--;
                                if (board.gameType == 3)
                                    scrollUpAdjust();
                                else if (cursor < 0)
                                    cursor = itemCount2 - 1;
                            } while (cards[cursor] == null);
                            if (board.gameType == 1 && dragIndex != -1) {
                                swapCards(cards, cursor, dragIndex);
                                dragIndex = cursor;
                            }
                        }
                    }
                    break;
                }

            case 6:
                // Soft keys (4, 5) are set only while bannerState[9] is 0 or above 3.
                if (bannerState[9] > 3 || bannerState[9] == 0)
                    assignSoftKeys(4, 5);
                // Same hold-then-release countdown as state 0; the chosen entry of player.actions
                // becomes currentAction, action 2 is sent and setState2(0) is called.
                if (pressTimer > -1 && pressTimer < 5) {
                    pressTimer++;
                    return true;
                }
                if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                    if (pressTimer >= 5) {
                        pressTimer = -1;
                        player.currentAction = player.actions[cursor];
                        player.setAction((byte)2);
                        setState2(0);
                        return false;
                    }
                    // Keys 1 or 8 step back and 2 or 14 forward, wrapping over itemCount2, which
                    // state 0 set from player.getActionCount(); key 19 calls setState2(0) without
                    // choosing.
                    if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                        if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            if (GameCanvas.keyStates[19] < 0) {
                                assignSoftKeys(4, -1);
                                setState2(0);
                            }
                            break;
                        }
                        if (++cursor > itemCount2 - 1)
                            cursor = 0;
                        break;
                    }
                    if (--cursor < 0)
                        cursor = itemCount2 - 1;
                    break;
                }
                pressTimer = 0;
                break;

            // Keys 3 or 10 highlight choice 0, keys 4 or 12 choice 1, and keys 5 or 11 pass true
            // for choice 0, false otherwise, to applyPileChoice before moving to state 14.
            case 7:
                if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                    if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0)
                            break;
                        if (cursor == 0)
                            applyPileChoice(board.getPile(), true);
                        else
                            applyPileChoice(board.getPile(), false);
                        cursor = 0;
                        setState((byte)14);
                        return false;
                    }
                    cursor = 1;
                    break;
                }
                cursor = 0;
                break;

            // State 8 plays cards from board.pileList[pileIndex], automatically or by hand, each
            // placed card running a two-part animation.
            case 8:
                {
                    assignSoftKeys(4, -1);
                    Pile pile = board.pileList[pileIndex];
                    int pileBit = 1 << pileIndex;
                    Card activeCard = null;
                    // activeCard is read only in subStates 7 and 8, which are entered after
                    // activeCardIndex is set.
                    if (activeCardIndex != -1)
                        activeCard = pile.cards[activeCardIndex];

                    // Waits for one of keys 18, 5, 11 or 19, then ends the turn if no units
                    // remain; otherwise it restarts from firstPileIndex and advances with
                    // nextUnitIndex until nextMovableUnit succeeds, ending the turn if it runs
                    // out.
                    if (subState == 5) {
                        assignSoftKeys(4, 3);
                        if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 && GameCanvas.keyStates[19] >= 0)
                            break;
                        if (!hasRemainingUnits()) {
                            endTurn();
                            return false;
                        }
                        pileIndex = firstPileIndex;
                        if (!nextMovableUnit()) {
                            do {
                                if (!nextUnitIndex()) {
                                    endTurn();
                                    return false;
                                }
                            } while (!nextMovableUnit());
                        }
                        audioPlayer.setIndex(1, 1);
                        subState = 6;
                        break;
                    }
                    if (subState == 6) {
                        // With hasMismatch true, cards are tried on a timer: the first unblocked
                        // card that tryPlaceCard accepts starts its animation, otherwise the
                        // cursor moves on. Example: after a reset to 200, at 50 units per call the
                        // timer drops below 0 on the fifth call.
                        if (pile.hasMismatch()) {
                            // automatic play: step through the cards on a timer
                            if (cursor < pile.cards.length) {
                                if ((stepTimer -= GameCanvas.frameTime) < 0) {
                                    if (pile.cards[cursor] != null && !GameState.isBlocked(pile.lockMask, pile.cards[cursor])
                                            && !GameState.isBlocked(pile.lockMask, cursor) && tryPlaceCard(pile.cards[cursor])) {
                                        pile.cards[cursor].anim = 1;
                                        activeCardIndex = cursor;
                                        subState = 7;
                                        return true;
                                    }
                                    cursor++;
                                    stepTimer = 200;
                                }
                                break;
                            }
                        } else {
                            // Otherwise the player steers: with neither key 6 nor 19 held and some
                            // useMask bit set, keys 3/10 and 4/12 move between cards whose useMask
                            // bit is set, and keys 5 or 11 try to place the card under the cursor.
                            assignSoftKeys(4, 3);
                            if (GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[19] >= 0) {
                                if (GameState.countBits(pile.useMask) > 0) {
                                    if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                        if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                                            // The scan stops on a usable card or once the cursor
                                            // has passed -1; it then wraps to the last non-null
                                            // slot and steps back to a usable one. Example: five
                                            // non-null cards, usable slots 1 and 3, cursor 1: the
                                            // scan ends at -2, the wrap lands on 4 and the step
                                            // back stops at 3.
                                            while (cursor-- > -1 && (cursor < 0 || cursor >= pile.cards.length || pile.cards[cursor] == null
                                                    || (pile.useMask[pile.cards[cursor].group] & 1 << pile.cards[cursor].slot) == 0)) {}
                                            if (cursor < 0) {
                                                cursor = pile.cards.length;
                                                do {
                                                    cursor--;
                                                } while (pile.cards[cursor] == null);
                                                if (cursor < 0) {
                                                    cursor = 0;
                                                    break;
                                                }
                                                while ((pile.useMask[pile.cards[cursor].group] & 1 << pile.cards[cursor].slot) == 0)
                                                    cursor--;
                                            }
                                        }
                                    } else {
                                        // Past the end, the search restarts at 0 and stops on the
                                        // first usable card.
                                        while (cursor++ < pile.cards.length && (cursor < 0 || cursor >= pile.cards.length || pile.cards[cursor] == null
                                                || (pile.useMask[pile.cards[cursor].group] & 1 << pile.cards[cursor].slot) == 0)) {}
                                        if (cursor >= pile.cards.length) {
                                            cursor = 0;
                                            while ((pile.useMask[pile.cards[cursor].group] & 1 << pile.cards[cursor].slot) == 0)
                                                cursor++;
                                        }
                                    }
                                    // Placement needs a confirm key, a non-null card in range that
                                    // is not blocked under pile.lockMask, and tryPlaceCard
                                    // accepting it.
                                    if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 || cursor < 0 || cursor > pile.cards.length - 1
                                            || pile.cards[cursor] == null || GameState.isBlocked(pile.lockMask, pile.cards[cursor]) || !tryPlaceCard(pile.cards[cursor]))
                                        break;
                                    pile.cards[cursor].anim = 1;
                                    activeCardIndex = cursor;
                                    subState = 7;
                                    return true;
                                }
                                break;
                            }
                        }
                        // Reached when automatic play ran past the last card or key 6 or 19 was
                        // held; if no unit can move and no pile has been used, units are advanced
                        // until one can, and false is returned when none remain.
                        if (!nextMovableUnit() && usedPileMask == 0) {
                            do {
                                if (!nextUnitIndex())
                                    return false;
                            } while (!nextMovableUnit());
                        }
                        break;
                    }
                    // anim climbs from 1 to 16, one step per call, then restarts at 1 for subState
                    // 8, so each part lasts 15 calls.
                    if (subState == 7) {
                        activeCard.anim++;
                        if (activeCard.anim >= 16) {
                            activeCard.anim = 1;
                            subState = 8;
                        }
                        break;
                    }
                    if (subState == 8) {
                        activeCard.anim++;
                        if (activeCard.anim >= 16) {
                            activeCard.anim = 0;
                            // At the end of the second part the card's useMask bit is cleared and
                            // board.applyMove receives the pile's lockMask and a bit for
                            // activeCardIndex.
                            pile.useMask[activeCard.group] &= ~(1 << activeCard.slot);
                            board.applyMove(pile.lockMask, 1 << activeCardIndex, 0, 0);
                            if ((usedPileMask & pileBit) == 0)
                                usedPileMask |= pileBit;
                            // The cursor then advances to the next usable card; when the scan
                            // reaches the final index it restarts at 0, and play returns to
                            // subState 6.
                            do {
                                cursor++;
                            } while (cursor < pile.cards.length - 1
                                    && (pile.cards[cursor] == null || (pile.useMask[pile.cards[cursor].group] & 1 << pile.cards[cursor].slot) == 0));
                            if (cursor >= pile.cards.length - 1)
                                cursor = 0;
                            subState = 6;
                        }
                    }
                    break;
                }

            // State 9 lets the player mark one card of the current pile and confirm it;
            // checkSkillUnlock and refreshMessage run on every call here.
            case 9:
                {
                    checkSkillUnlock();
                    refreshMessage();
                    needsRedraw = true;
                    Card cards[];
                    itemCount2 = (cards = board.getPile().getCards()).length;
                    assignSoftKeys(4, -1);
                    if (subState == 3) {
                        if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                            if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                                    // Key 19 takes the first marked card, stores its rank in
                                    // cursorX and starts a 350-unit wait in subState 4.
                                    if (GameCanvas.keyStates[19] < 0) {
                                        for (int idx = 0; idx < cards.length; idx++)
                                            if (cards[idx] != null && cards[idx].marked) {
                                                cards[idx].marked = false;
                                                cursorX = cards[idx].rank();
                                                resultTimer = 350;
                                                subState = 4;
                                                return true;
                                            }

                                    }
                                } else {
                                    // Keys 5 or 11 clear every other mark and flip the one under
                                    // the cursor, so at most one card stays marked.
                                    for (int idx = 0; idx < cards.length; idx++)
                                        if (cards[idx] != null && idx != cursor)
                                            cards[idx].marked = false;

                                    cards[cursor].marked = !cards[cursor].marked;
                                }
                            } else {
                                // Movement skips empty slots, with scrollDownAdjust and
                                // scrollUpAdjust handling the list ends.
                                do {
                                    cursor++;
                                    scrollDownAdjust();
                                } while (cards[cursor] == null);
                            }
                        } else {
                            do {
                                cursor--;
                                scrollUpAdjust();
                            } while (cards[cursor] == null);
                        }
                        // Soft key 1 is assigned while a card is marked.
                        for (int idx = 0; idx < cards.length; idx++) {
                            if (cards[idx] != null && cards[idx].marked) {
                                assignSoftKeys(4, 1);
                                break;
                            }
                        }
                        break;
                    }
                    // After the wait, board.phase becomes 2 and subState -1 stops this state's
                    // handling. Example: at 50 units per call, 350 reaches 0 on the seventh call
                    // and the eighth sets the phase.
                    if (subState == 4) {
                        if (resultTimer > 0) {
                            resultTimer -= GameCanvas.frameTime;
                            return true;
                        }
                        board.phase = 2;
                        subState = -1;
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

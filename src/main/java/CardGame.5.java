/**
 * Runs the menu layer of a card game from per-tick key states, where a negative keyStates entry
 * means the key is down. handleInputTick debounces the select keys with blinkTimer. On a completed
 * select it looks up the current menuTable row and then opens a submenu, queues a yes/no prompt,
 * randomizes rules or starts a level. On back it pops the menu stack. handleSelectTick drives a
 * yes/no prompt with its own promptDelay counter and reuses handleInputTick for back handling.
 * Both share the menu stack (menuIds, stackDepth), menuSelection and the GameState rule fields,
 * and setQueuedActions must record the prompt text ids before pushState opens a prompt row.
 */
public final class CardGame extends GameCanvas {
    /**
     * These two indexes are only compared with 2 here, during a back press on a kind-3 row while
     * phase is 5, to decide whether the whole stack is reset instead of popped.
     */
    private static int leftKeyIndex;
    private static int rightKeyIndex;

    public static int[][] levelData;

    public static byte[][] spriteData;
    /**
     * Six rows of five entries; the first entry of each row equals the row's own index, and every
     * entry lies in 0 to 5, so any entry can serve as a row index.
     */
    private static int[][] transitionTable = {
        {0, 5, 0, 1, 1},
        {1, 1, 1, 0, 0},
        {2, 2, 5, 4, 3},
        {3, 3, 3, 2, 4},
        {4, 4, 4, 3, 2},
        {5, 2, 0, 5, 5}
    };
    public static Sprite[] sprites;
    public static Sprite[] overlaySprites;

    public static boolean sfxEnabled;

    private static int actionTypes;

    private static boolean confirmYes;

    private static StringBuffer inputBuffer;

    public static int[] menuSelection;

    private static int animFrame;

    private static int screenState;

    public static byte subState;

    public static boolean needsRedraw;
    private static boolean dirty;
    public static int counter;
    private static int phase;

    public static boolean gameOver;
    private static byte[] dataCache;

    private static boolean hasData;
    /**
     * Stack of menuTable row indexes; menuIds[stackDepth] is read as the current row, and a back
     * press decrements stackDepth and re-enters the row below through setState.
     */
    private static int[] menuIds;
    private static int stackDepth;
    private static int optionIndex;
    private static int listPos;
    public static int currentSlot;
    private static int slotCursor;
    private static int promptTextId;
    private static int yesTextId;
    private static int noTextId;
    private static boolean moved;
    private static int fallbackX;
    private static int fallbackY;
    /**
     * -1 means idle; handleInputTick sets it to 0 when a select key goes down, ignores input while
     * it is 0 to 8, and acts only once it reads 9 or more.
     */
    private static int blinkTimer = -1;
    private static int promptDelay = -1;
    private static String promptText;

    public static int gaugeFrame;
    public static int gaugeTimer;

    /**
     * A select is acted on in the call where the select keys are up and blinkTimer is 9 or more;
     * the target is the current row's child at optionIndex, and its columns 3 and 0 decide the
     * effect. A back press is handled only while blinkTimer is -1. handleSelectTick also calls
     * this with key 19 forced down to reuse the back handling.
     */
    private static void handleInputTick() {
        // a running debounce counter blocks new input
        if (blinkTimer > -1 && blinkTimer < 9) {
            return;
        }
        // The block is entered when none of keys 18, 5 and 11 is down, and also with a key down in
        // three cases: key 11 on screen 21 unless the top row is 57, a stack depth of 10 or more,
        // and screen 3. In those cases the counter is never restarted at the end.
        if ((GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) || (GameCanvas.keyStates[11] < 0 && screenState == 21 && menuIds[stackDepth] != 57) || stackDepth >= 10 || screenState == 3) {
            // Reaching here with the counter at 9 or more means a select press was started earlier
            // and has now ended, so the action fires once and the counter returns to idle.
            if (blinkTimer >= 9) {
                blinkTimer = -1;
                if (screenState == 26) {
                    enterLevel();
                    return;
                }
                // targetCard stays 0 on screen 4 when listPos is 4 or more, so row 0 is then used
                // as the target.
                short targetCard = 0;
                if (screenState == 4) {
                    if (listPos < 4) {
                        menuSelection[0] = actionTypes;
                        menuSelection[3] = listPos;
                        setScreen(10);
                        return;
                    }
                } else if (screenState == 26) {
                    targetCard = 54;
                } else {
                    // A -1 in column 4 of the current row blocks selection, so nothing happens.
                    if (menuTable[menuIds[stackDepth]][4] == -1) {
                        return;
                    }
                    // Children are stored from column 6 on, so optionIndex 0 reads column 6 and
                    // optionIndex 2 reads column 8.
                    targetCard = menuTable[menuIds[stackDepth]][6 + optionIndex];
                }
                // On screen 0, rows of kind 7 and 8 map to sides 0 and 1; if that side has a saved
                // game, the side is recorded and prompt text 151 is opened as row 123 instead.
                if (screenState == 0 && (menuTable[targetCard][0] == 7 || menuTable[targetCard][0] == 8)) {
                    int side = menuTable[targetCard][0] == 7 ? 0 : 1;
                    if (hasSavedGame(side)) {
                        menuSelection[2] = side;
                        setQueuedActions(151, 102, 103);
                        pushState(123);
                        return;
                    }
                }
                // Column 3 picks the handling: 0, 7 and 10 push the target after the inner switch,
                // 6 only redraws, and any other value goes through the default checks.
                switch (menuTable[targetCard][3]) {
                    case 0:
                    case 7:
                    case 10:
                        switch (menuTable[targetCard][0]) {
                            case 8:
                                // restore the default rule set before falling into the confirm prompt
                                GameState.shuffleEnabled = true;
                                GameState.cardLimit = 10;
                                GameState.timed = true;
                                GameState.timeLimit = 30;
                                GameState.baseCount = 3;
                                GameState.extraCount = 3;
                                GameState.scoreGoal = 100;
                                GameState.assistEnabled = true;
                                GameState.level = 4;
                                menuSelection[1] = 0;
                            // Kind 8 falls through after its reset, so both kinds queue the same
                            // prompt; gameMode 14 uses the 170 set instead of 101.
                            case -1:
                                if (GameCanvas.gameMode != 14) {
                                    setQueuedActions(101, 102, 103);
                                } else {
                                    setQueuedActions(170, 172, 173);
                                }
                                break;
                            case 5:
                                enterLevel();
                                return;
                            case 7:
                                // Column 2 of the selected child is re-read; ids 113 to 116 become
                                // a direction that picks the rule group randomized below.
                                short cardRef = menuTable[menuTable[menuIds[stackDepth]][6 + optionIndex]][2];
                                if (cardRef >= 113 && cardRef <= 116) {
                                    menuSelection[2] = 0;
                                    menuSelection[3] = keyToDirection(cardRef);
                                    menuSelection[0] = GameCanvas.randomInt(0, 5);
                                    needsRedraw = true;
                                    // randomize the rules of the chosen group
                                    switch (menuSelection[3]) {
                                        case 0:
                                            GameState.timed = (GameCanvas.randomInt(0, 2) == 0);
                                            GameState.timeLimit = (GameCanvas.randomInt(0, 2) == 0) ? 30 : 40;
                                            int roll = GameCanvas.randomInt(0, 2);
                                            GameState.baseCount = 3;
                                            // baseCount is always 3 here; only extraCount varies,
                                            // between 1 and 3.
                                            GameState.extraCount = roll == 0 ? 1 : 3;
                                            break;
                                        case 1:
                                            GameState.scoreGoal = (GameCanvas.randomInt(0, 2) == 0) ? 100 : 50;
                                            GameState.assistEnabled = (GameCanvas.randomInt(0, 2) == 0);
                                            GameState.level = 4;
                                            break;
                                        case 2:
                                            // cardLimit becomes either 10 or the full length of
                                            // GameState.cards.
                                            GameState.cardLimit = (GameCanvas.randomInt(0, 2) == 0) ? 10 : GameState.cards.length;
                                            break;
                                        case 3:
                                            GameState.shuffleEnabled = (GameCanvas.randomInt(0, 2) == 0);
                                            break;
                                    }
                                    menuSelection[1] = GameCanvas.randomInt(0, 4);
                                    // Returns without pushState, so the random setup leaves the
                                    // menu stack as it was.
                                    setScreen(10);
                                    return;
                                }
                                break;
                            case 12:
                            case 13:
                            case 14:
                                // Kinds 12 to 14 set mode 2, which handleSelectTick uses to read
                                // per-slot bytes at 155 + currentSlot * 48.
                                menuSelection[2] = 2;
                                break;
                            case 17:
                                // An empty slot text makes this selection do nothing, so no prompt
                                // opens.
                                if (getSlotText(slotCursor).length() != 0) {
                                    setQueuedActions(69, 102, 103);
                                } else {
                                    return;
                                }
                                break;
                            case 20:
                                setQueuedActions(171, 172, 173);
                                break;
                            case 28:
                                setQueuedActions(193, 172, 173);
                                break;
                        }
                        // Any prompt ids queued above are already set when pushState opens the
                        // row.
                        pushState(targetCard);
                        needsRedraw = true;
                        return;
                    case 6:
                        needsRedraw = true;
                        return;
                    default:
                        if (menuTable[targetCard][3] == 1 && (menuTable[targetCard][1] == 15 || menuTable[targetCard][1] == 136)) {
                            pushState(targetCard);
                            needsRedraw = true;
                            return;
                        } else if (menuTable[targetCard][0] == 8) {
                            menuSelection[2] = 1;
                            menuSelection[3] = keyToDirection(menuTable[menuIds[stackDepth]][2]);
                            menuSelection[0] = GameCanvas.randomInt(0, 5);
                            needsRedraw = true;
                            setScreen(10);
                            return;
                        } else if (menuTable[targetCard][0] == 25) {
                            menuSelection[0] = actionTypes;
                            pushState(targetCard);
                            needsRedraw = true;
                            return;
                        } else if (menuTable[targetCard][0] == 5) {
                            enterLevel();
                            return;
                        } else if (menuTable[targetCard][3] == 8) {
                            if (inputBuffer.length() > 0) {
                                setSlotText(currentSlot, inputBuffer.toString());
                                setState(57);
                                needsRedraw = true;
                                return;
                            }
                        } else if (menuTable[targetCard][0] == 30) {
                            setState(122);
                            return;
                        }
                        break;
                }
            } else if (GameCanvas.keyStates[19] < 0) {
                // back key: pop one menu level
                if (stackDepth > 0 && menuTable[menuIds[stackDepth]][5] != -1) {
                    if (menuTable[menuIds[stackDepth]][0] == 2) {
                        GameCanvas.processLabel(promptText, 1);
                    }
                    if (menuTable[menuIds[stackDepth]][0] == 19 || (menuTable[menuIds[stackDepth]][0] == 1 && GameCanvas.gameMode == 14)) {
                        GameCanvas.processLabel(promptText, 2);
                    }
                    if (menuTable[menuIds[stackDepth]][0] == 3) {
                        // counter is reset to 50; with either soft-key index at 2 during phase 5,
                        // the stack is reset to row 53 if ChoiceMenu is active, or to row 0
                        // otherwise, instead of a one-level pop.
                        counter = 50;
                        if ((leftKeyIndex == 2 || rightKeyIndex == 2) && phase == 5) {
                            if (ChoiceMenu.isActive()) {
                                resetStack(53);
                                return;
                            }
                            resetStack(0);
                            return;
                        }
                    }
                    stackDepth--;
                    setState(menuIds[stackDepth]);
                    needsRedraw = true;
                } else if (stackDepth == 0 && gameOver) {
                    counter = 50;
                    assignSoftKeys(fallbackX, fallbackY);
                    gameOver = false;
                    needsRedraw = true;
                }
                // slotCursor returns to 0 on each back press, even when nothing could be popped.
                slotCursor = 0;
            }
            return;
        }
        // A select key is down and no special case applied, so the counter starts at 0; the action
        // fires only after it reaches 9 and the keys are released.
        blinkTimer = 0;
    }

    /**
     * Only stores the three text ids for the next yes/no prompt; callers set them just before
     * pushState opens the prompt row.
     */
    private static void setQueuedActions(int promptTextId, int yesTextId, int noTextId) {
        CardGame.promptTextId = promptTextId;
        CardGame.yesTextId = yesTextId;
        CardGame.noTextId = noTextId;
    }

    /**
     * Runs a yes/no prompt. Direction keys flip confirmYes, and a completed select acts on
     * screenState and confirmYes. Back on screens 31 and 32 drops straight to the root menu.
     */
    private static void handleSelectTick() {
        // promptDelay is this prompt's own countdown and follows the same -1, 0 to 8, 9 rule as
        // blinkTimer.
        if (promptDelay > -1 && promptDelay < 9) {
            return;
        }
        // While any select key is down the counter restarts at 0, so the choice is applied only
        // after release.
        if (!((GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0))) {
            promptDelay = 0;
        } else if (promptDelay >= 9) {
            promptDelay = -1;
            // When confirmYes is true, the switch below runs. When it is false, the branches
            // after the switch run.
            if (confirmYes) {
                switch (screenState) {
                    case -1:
                        if (GameCanvas.gameMode == 14) {
                            saveProgress();
                        }
                        setScreen(18);
                        break;
                    case 17:
                        // After clearing, key 19 is forced down and handleInputTick called,
                        // closing the prompt as a back press would, and then input is flushed.
                        clearSlot(slotCursor);
                        GameCanvas.keyStates[19] = -1;
                        handleInputTick();
                        GameCanvas.flushInput();
                        break;
                    case 20:
                    case 28:
                        if (screenState == 20) {
                            saveProgress();
                            phase = 4;
                        }
                        animFrame = 0;
                        needsRedraw = true;
                        setScreen(8);
                        break;
                    case 31:
                        // packSettings runs only on first use; later reads reuse the cached bytes.
                        if (dataCache == null) {
                            dataCache = packSettings();
                        }
                        // t is an offset into dataCache: 6 in mode 0, 55 in mode 1, 155 +
                        // currentSlot * 48 in mode 2, so slot 2 gives 251. Bytes t, t+1 and t+2
                        // fill menuSelection 3, 1 and 0, and mode 2 keeps its own
                        // menuSelection[1].
                        int t = 0;
                        switch (menuSelection[2]) {
                            case 0:
                                t = 6;
                                break;
                            case 1:
                                t = 55;
                                break;
                            case 2:
                                t = 155 + currentSlot * 48;
                                break;
                        }
                        menuSelection[3] = dataCache[t];
                        menuSelection[0] = dataCache[t + 2];
                        if (menuSelection[2] != 2) {
                            menuSelection[1] = dataCache[t + 1];
                        }
                        setScreen(10);
                        hasData = true;
                        break;
                    case 32:
                        // Rebuilds the stack from the root: row 0 at depth 0, plus row 2 at depth
                        // 1 in mode 2, before entering row 29, 83 or 1 by mode.
                        stackDepth = 0;
                        menuIds[stackDepth++] = 0;
                        if (menuSelection[2] == 2) {
                            menuIds[stackDepth++] = 2;
                            setState(29);
                        } else if (menuSelection[2] == 0) {
                            setState(83);
                        } else if (menuSelection[2] == 1) {
                            setState(1);
                        }
                        hasData = false;
                        break;
                }
            } else if (screenState == 31) {
                // Declining on screens 31 and 32 opens a further prompt (text 156 as row 124, text
                // 151 as row 123) instead of leaving.
                setQueuedActions(156, 102, 103);
                pushState(124);
            } else if (screenState == 32) {
                setQueuedActions(151, 102, 103);
                pushState(123);
            } else {
                // On any other screen, no acts like a back press.
                GameCanvas.keyStates[19] = -1;
                handleInputTick();
                GameCanvas.flushInput();
            }
        } else if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
            if (GameCanvas.keyStates[19] < 0) {
                // Mode 2 returns to row 2 over root row 0; other modes return to row 0.
                if (screenState == 31 || screenState == 32) {
                    stackDepth = 0;
                    if (menuSelection[2] == 2) {
                        menuIds[stackDepth++] = 0;
                        setState(2);
                    } else {
                        setState(0);
                    }
                } else {
                    handleInputTick();
                }
            }
        } else {
            // direction key toggles the yes/no choice
            confirmYes = !confirmYes;
            dirty = true;
            needsRedraw = true;
            moved = true;
        }
    }
}

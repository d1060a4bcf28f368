public final class GameScreen extends GameCanvas {
    private static int lastPhase;
    private static int bottomLabelIndex;
    private static int[][] exitPoints = {{0, 33}, {0, 160}};
    public static int[] scoreBoard;
    private String pendingText;
    private static int[] flags = new int[76];
    private String currentText;
    private boolean inputLocked = false;
    private static GloftB4E1 midlet;
    private static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    private static Sprite[] dialogSprites;
    private String[] labels;
    private boolean soundOn;
    public boolean confirmed2;
    private int hintSpeed = 6;
    private boolean confirmed;
    private StringBuffer inputBuffer;
    public int[] cardState;
    public byte phase;
    public byte mode;
    private byte levelByte;
    public Game game;
    public Unit player;
    private boolean autoRepeat;
    public boolean dirty;
    private boolean needsRedraw;
    public boolean gameOver;
    private boolean animating;
    static boolean debugMode2;
    private static boolean bonusAwarded;
    private static int lastBonusIndex;
    private boolean fireFlag;
    private boolean climbFlag;
    private int elapsedTicks;
    private boolean animating2;
    public boolean selected;
    public static GameScreen instance;
    private int barY;
    private int barX;
    private boolean barVisible;
    private static int menuState;
    private static int effectTimer;
    SoundPlayer cardPicker;
    SoundPlayer cursor2;
    private SoundPlayer animTimer;
    private int elapsed;
    private int[] lastChoice;
    boolean deviceFlag;
    int[][] cardStats;
    int currentSlot2;
    private int savedX;
    private int savedY;
    public static int selectedIndex2;
    private static String message;
    private int animPhase2;
    private int animX2;
    private int animDelta;
    private int animSpeed;
    private int animPos;
    private int animStep2;
    public static int currentMode;
    public static int frame;
    private int countA = 0;
    private int countB = 0;
    static boolean debugMode;
    private static int bestSlotMask;
    private static int activeUnit;
    private static int activeSlot;
    static int retryCount;
    private boolean lastForced = false;
    private Card listener = null;
    public static int scrollOffset;
    public static int animTarget;
    public static int currentLevel;
    public static Unit leftPanel;
    public static Unit rightPanel;
    private static Unit activeItem;
    private static int animCounter;
    private static boolean abortRequested;
    public int cursorPos = 0;

    /**
     * Runs one frame of the screen's state machine, keyed on phase. The flow is 1 then 2 to 4 and
     * 6 to 11 in a loop, with 12 to 17 branching off it, and 18 and 19 as menus. While gameOver is
     * set, effects and timers are skipped and the frame ends in updatePauseScreen.
     */
    private void updateState2() {
        if(!this.gameOver) {
            this.updateEffects();
            this.updateTimers();
        }
        // On an interrupt, sound always stops. Outside phases 1, 18 and 19, and only once, the
        // current phase and label index are saved and menu 43 opens. Setting gameOver sends every
        // later frame to updatePauseScreen.
        if(interrupted) {
            SoundPlayer.stopAll();
            if(this.phase != 18 && this.phase != 19 && this.phase != 1 && !this.gameOver) {
                this.savedX = lastPhase;
                this.savedY = bottomLabelIndex;
                this.openMenu(43);
                this.gameOver = true;
            }
            if(this.gameOver) {
                this.refreshPause();
            }
            this.confirmed = false;
            this.dirty = true;
            this.needsRedraw = true;
        }
        // While animTimer plays, it is the only thing advanced, and no phase logic runs this
        // frame.
        if(!this.animTimer.isFinished()) {
            this.animTimer.update();
            return;
        }
        if(!this.gameOver) {
            if(this.phase >= 2 && this.phase <= 17 && !this.game.isFinished()) {
                if(this.phase == 12) {
                    this.setLabels(-1, -2);
                }

                // A negative keyStates entry counts as a press throughout this method. Key 18
                // opens the same menu 43 as an interrupt and saves the same values.
                if(keyStates[18] < 0) {
                    this.gameOver = true;
                    this.dirty = true;
                    this.savedX = lastPhase;
                    this.savedY = bottomLabelIndex;
                    this.openMenu(43);
                    SoundPlayer.stopAll();
                    return;
                }
            }

            if(this.mode == -1 || this.mode == 1 || this.mode == 0) {
                this.updateHud();
            }

            // A running transition in phases above 2 blocks all phase logic until updateTransition
            // returns false.
            if(this.phase > 2 && this.animating) {
                if(!this.updateTransition()) {
                    this.animating = false;
                }

                return;
            }

            if(this.inputLocked) {
                return;
            }

            Unit unit = this.game.getCurrentUnit();
            switch(this.phase) {
                case 1: {
                    boolean waiting = true;
                    if(this.animStep2 == 0) {
                        this.animPhase2 = 0;
                        this.animX2 = 80;
                        this.animSpeed = 0;
                        this.animPos = 0;
                        this.animStep2 = 1;
                        this.animDelta = 12;
                    } else if(this.animStep2 == 1) {
                        this.elapsedTicks += frameDelta;
                        // The step grows by half the current position each frame, so the drop
                        // accelerates: 0, 12, 30, 57, 97, and so on, clamped to the screen height.
                        this.animPos += this.animDelta + (this.animPos >> 1);
                        this.animSpeed = 60;
                        if(this.animPos > getScreenHeight()) {
                            this.animPos = getScreenHeight();
                        }
                    } else if(this.animStep2 == 2) {
                        this.animStep2 = 0;
                        this.animSpeed = 0;
                        this.animPos = 0;
                        waiting = false;
                    }

                    // A key press skips the rest of the intro. Starting animTimer makes the next
                    // frames wait at the animTimer check until it finishes.
                    if(waiting && this.hasInput()) {
                        this.animTimer.play(1, 1);
                        this.animStep2 = 0;
                        this.animSpeed = 0;
                        this.animPos = 0;
                        message = null;
                        waiting = false;
                    }

                    if(!waiting) {
                        this.game.resetTurn();
                        this.setPhase((byte)2);
                    }
                    return;
                }
                case 2:
                    if(this.animating) {
                        if(!this.updateTransition()) {
                            this.initBar();
                            this.game.resetTurn();
                            this.setPhase((byte)3);
                            this.animating = false;
                        }
                        return;
                    }

                    this.game.resetTurn();
                    this.setPhase((byte)3);
                    return;
                case 3:
                    this.setPhase((byte)4);
                    return;
                case 4:
                    if(this.game.getStatus() > 2 && this.game.getStatus() < 5) {
                        // The bar is set up once, then slides in by 38 per frame until barY
                        // reaches 96. For example, 200 becomes 162, then 124, then is clamped to
                        // 96.
                        if(!this.barVisible) {
                            this.initBar();
                        }

                        if(this.barX <= 0 && this.barY > 96) {
                            this.barY -= 38;
                            if(this.barY <= 96) {
                                this.barY = 96;
                            }

                            this.dirty = true;
                            this.animating2 = false;
                        } else {
                            // barX accumulates frameDelta. After 1000, the bar moves out by 38 per
                            // frame until it passes the screen width plus the sprite width. At
                            // that point animating2 is set, which also gates phase 10.
                            this.barX += frameDelta;
                            if(this.barX >= 1000) {
                                this.barY += 38;
                                if(this.barY >= getScreenWidth() + dialogSprites[2].getWidth()) {
                                    this.barVisible = false;
                                    this.dirty = true;
                                    this.animating2 = true;
                                } else {
                                    this.dirty = true;
                                    this.animating2 = false;
                                }
                            } else {
                                this.dirty = true;
                                this.animating2 = false;
                            }
                        }
                    }

                    // The phase advances when the status is 2 or the bar has finished leaving. Any
                    // other status keeps phase 4.
                    if(this.game.getStatus() != 2 && !this.animating2) {
                        return;
                    }

                    this.game.resetTurn();
                    this.setPhase((byte)6);
                    return;
                case 5:
                    if(keyStates[19] < 0) {
                        this.setPhase((byte)0);
                        return;
                    }
                    this.dirty = true;
                    return;
                case 6:
                    // Key 19 skips the intro and goes straight to phase 7.
                    if(keyStates[19] < 0) {
                        this.game.skipIntro();
                        this.game.resetTurn();
                        this.setPhase((byte)7);
                        return;
                    }
                    this.setLabels(4, 2);
                    this.game.update(frameDelta);
                    // Phase 6 always lasts at least 4000 of accumulated frameDelta. After that, it
                    // ends as soon as the status is no longer 1.
                    if(this.elapsed < 4000) {
                        this.elapsed += frameDelta;
                        this.dirty = true;
                        return;
                    }
                    if(this.game.getStatus() != 1) {
                        this.game.resetTurn();
                        this.setPhase((byte)7);
                        return;
                    }
                    this.dirty = true;
                    return;
                case 7:
                    for(int index = 0; index < this.game.getUnitCount(); ++index) {
                        if(this.game.isActive(index)) {
                            this.game.getUnit(index).tick();
                        }
                    }

                    // fireFlag is set in phase 10 once at most one unit is active. From then on,
                    // this phase goes straight to 11 without sorting.
                    if(!this.fireFlag && this.game.getActiveCount() >= 1) {
                        if(this.game.gameType == 1) {
                            this.applyLayout(this.player.cards);
                            this.sortTiles(this.player, this.player.cards, 1, 0, this.player.cardCount());
                        } else if(this.game.gameType == 2) {
                            this.sortTiles(this.player, this.player.cards, 1, 0, this.player.cards.length - 1);
                        } else if(this.game.gameType == 3) {
                            for(int index = 0; index < this.game.units.length; ++index) {
                                // In gameType 3, any unit that clears matches ends the frame with
                                // the phase unchanged, so phase 7 runs again next frame.
                                if(this.clearMatches(this.game.units[index])) {
                                    return;
                                }
                            }

                            this.applyLayout(this.player.cards);
                            this.sortTiles(this.player, this.player.cards, 4, 0, this.player.cardCount());
                        }

                        this.setPhase((byte)8);
                        return;
                    }
                    this.setPhase((byte)11);
                    return;
                case 8:
                    // A break to this label skips clearing unit.pending and setting mode 7.
                    // Falling out of the inner switch (states 12 and 13) does not skip them.
                    turnSetup:
                    {
                        if(this.game.gameType == 0) {
                            if(unit.isPlayer()) {
                                this.animating2 = true;
                            }

                            if(this.game.getStatus() == 5) {
                                this.setPhase((byte)12);
                                return;
                            }

                            // In gameType 0, step 3 skips a unit whose value classifies as 0. Step
                            // 5 skips a unit whose doneMask bit (by unit.index) is clear when the
                            // game cannot continue.
                            if(this.game.step == 3 && Game.classify((int)unit.getValue()) == 0) {
                                unit.setState((byte)12);
                                this.setPhase((byte)10);
                                return;
                            }

                            if(this.game.step == 5 && (this.game.doneMask[unit.team] & 1 << unit.index) == 0 && !this.game.canContinue()) {
                                unit.setState((byte)12);
                                this.setPhase((byte)10);
                                return;
                            }
                        } else if(this.game.gameType == 1) {
                            this.setMode(-1);
                            if(this.game.stage < 4) {
                                switch(unit.getState()) {
                                    case 12:
                                        unit.setState((byte)13);
                                        break;
                                    case 13:
                                        break;
                                    case 14:
                                        this.game.stage = 2;
                                        unit.setState((byte)15);
                                        if(unit.isPlayer()) {
                                            this.setMode(5);
                                        }
                                        break turnSetup;
                                    case 16:
                                        // turnNumber rises only when the unit at lastIndex is
                                        // current, which is once per pass over the units.
                                        if(this.game.currentIndex == this.game.lastIndex) {
                                            ++this.game.turnNumber;
                                        }
                                        break turnSetup;
                                    default:
                                        break turnSetup;
                                }

                                unit.pending = 0;
                                if(unit.isPlayer()) {
                                    this.setMode(7);
                                }
                            } else if(this.game.getStatus() != 4 && this.game.getStatus() == 5) {
                                this.setPhase((byte)12);
                                return;
                            }
                        } else if(this.game.gameType == 3) {
                            boolean swap;
                            // After the first turn, there is a 15 percent chance of a swap. In
                            // that case loadTitle runs twice in this frame.
                            if(this.game.turnNumber != 0 && random(0, 100) < 15) {
                                this.loadTitle();
                                swap = true;
                            } else {
                                swap = false;
                            }
                            abortRequested = swap;
                            if(swap) {
                                animCounter = 25;
                                int index = 0;
                                // first unit that is neither the right panel, the player nor the current unit
                                do {
                                    activeItem = this.game.units[index];
                                    ++index;
                                } while(activeItem == rightPanel || activeItem == this.player || activeItem == this.game.getCurrentUnit());
                            }

                            Game.choice = 0;
                            this.loadTitle();
                        } else if(this.game.gameType == 2) {
                            if(this.game.stage == 4) {
                                this.setPhase((byte)10);
                                return;
                            }

                            if(this.game.getStatus() == 5) {
                                this.setPhase((byte)12);
                                return;
                            }
                        }
                    }

                    if(unit.isAi() && this.game.gameType != 3) {
                        unit.think();
                        // think may move the phase to 13 or 14 for a card animation. Breaking here
                        // keeps that phase instead of overwriting it with 9.
                        if(this.phase == 13 || this.phase == 14) {
                            break;
                        }
                    }

                    this.setPhase((byte)9);
                    return;
                case 9:
                    if(unit.isAi() && this.game.gameType != 3) {
                        this.elapsedTicks += frameDelta;
                        // AI turns wait until elapsedTicks reaches 1000 before acting.
                        if(this.elapsedTicks < 1000) {
                            return;
                        }
                    }

                    if(this.game.gameType == 0) {
                        if(this.game.step == 2 || this.game.step == 4) {
                            if(Game.classify((int)unit.getValue()) != 0) {
                                // The masks are keyed by getSlot(), one bit per slot within the
                                // unit's team.
                                this.game.scoreMask[unit.team] |= 1 << unit.getSlot();
                            }

                            if(this.game.isBonusRound()) {
                                this.game.doneMask[unit.team] |= 1 << unit.getSlot();
                            }

                            unit.setState((byte)12);
                            this.setPhase((byte)10);
                            return;
                        }
                    } else if(this.game.gameType == 1) {
                        if(this.game.stage == 4) {
                            if(this.mode != 8) {
                                this.setMode(8);
                            }

                            // While handleInput returns true, the frame ends and phase 9 repeats.
                            // A false return resets the board state and also stays in phase 9.
                            if(!this.handleInput()) {
                                this.resetBoardState();
                                return;
                            }
                            break;
                        }

                        if(this.game.stage == 5 || unit.getState() == 16) {
                            this.setPhase((byte)10);
                            return;
                        }
                    }

                    if(unit.isAi()) {
                        Unit current = this.game.getCurrentUnit();
                        switch(current.getState()) {
                            case 0:
                            case 1:
                                if(current.choice >= 0) {
                                    // Animations 3 and up map to a choice, so choice 0 gives
                                    // animation 3. A negative choice falls back to animation 0.
                                    current.setAnimation(3 + current.choice);
                                    break;
                                }

                                current.setAnimation(0);
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 11:
                                current.setAnimation(2);
                                break;
                            case 9:
                                current.setAnimation(2);
                                break;
                            case 10:
                            case 21:
                            case 22:
                                current.setAnimation(1);
                                break;
                            default:
                                break;
                        }

                        this.game.endTurn();
                        this.setPhase((byte)10);
                        return;
                    }

                    // A false return from handleInput ends the turn, unless the input started a
                    // card animation in phase 13 or 14.
                    if(!this.handleInput()) {
                        if(this.phase != 13 && this.phase != 14) {
                            this.game.endTurn();
                            this.climbFlag = false;
                            this.setMode(-1);
                            this.setPhase((byte)10);
                            return;
                        }
                        break;
                    }

                    // In gameType 3, an accepted input whose choice is not 1, 2 or 3 ends the turn
                    // at once.
                    if(this.game.gameType == 3 && Game.choice != 2 && Game.choice != 1 && Game.choice != 3) {
                        this.setPhase((byte)10);
                        return;
                    }
                    break;
                case 10:
                    // Phase 10 does nothing until animating2 is set, either by the bar in phase 4
                    // or by a player turn in phase 8.
                    if(this.animating2) {
                        if(this.game.getResult() == 1) {
                            this.setPhase((byte)16);
                            return;
                        }

                        if(this.game.gameType == 0) {
                            Unit current = this.game.getCurrentUnit();
                            byte state = current.getState();
                            int count = this.game.countFor(current.index);
                            boolean handled;
                            switch(state) {
                                case 1:
                                    this.setPhase((byte)11);
                                    handled = true;
                                    break;
                                case 2:
                                    if(current.choice != -1) {
                                        int index = this.game.units.length;
                                        while(--index >= 0) {
                                            if(current.index != index) {
                                                Unit other;
                                                // The skill roll is taken for every other unit,
                                                // teammates included, so each unit always consumes
                                                // one random value before the team test.
                                                boolean trusts = (other = this.game.getUnit(index)).skill > random(0, 100);
                                                if(other.team == current.team) {
                                                    // A teammate adopts the choice with a chance of
                                                    // memory + 15 percent. For example, memory 40 means
                                                    // 55 of 100 rolls.
                                                    if(other.memory + 15 > random(0, 100)) {
                                                        if(other.target != current.choice) {
                                                            this.countB = 0;
                                                        }

                                                        other.target = current.choice;
                                                    }
                                                    continue;
                                                }

                                                // An opponent records the choice only if both the
                                                // skill roll and a separate memory roll pass. The
                                                // choice is stored in the slot of the acting unit,
                                                // for the opponent and for the opponent's partner.
                                                if(trusts && other.memory > random(0, 100)) {
                                                    if(other.targets[this.game.slotOf(current.index)] != current.choice) {
                                                        this.countA = 0;
                                                    }

                                                    other.targets[this.game.slotOf(current.index)] = current.choice;
                                                    other.getPartner().targets[this.game.slotOf(current.index)] = current.choice;
                                                    current.getPartner().target = current.choice;
                                                }
                                            }
                                        }
                                    }

                                    // The same unit keeps acting: the flow returns to phase 9
                                    // rather than moving to the next player.
                                    this.setPhase((byte)9);
                                    handled = true;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 11:
                                    this.game.advance();
                                    this.setPhase((byte)8);
                                    handled = true;
                                    break;
                                case 9:
                                case 10: {
                                    boolean playable = this.game.canPlay(current);
                                    if(count < 2 && playable) {
                                        // When fewer than two counted and the unit can still play,
                                        // handled stays false. The shared code below then calls
                                        // nextPlayer a second time in this frame.
                                        this.game.nextPlayer();
                                        handled = false;
                                        break;
                                    }

                                    this.game.repeatStep = false;
                                    this.game.passed = false;
                                    // A negative total ends the steps (step 6) only if checkLimit
                                    // agrees. Otherwise both bonus variants must reach goalScore.
                                    // For example, with goal 500, a total of 480 and bonus {30,
                                    // 10}, the sums 510 and 490 do not both qualify.
                                    if(this.game.totals[this.game.currentPlayer()] < 0) {
                                        if(this.game.checkLimit(this.game.limit)) {
                                            this.game.step = 6;
                                        }
                                    } else if(this.game.totals[this.game.currentPlayer()] + this.game.bonus[0] >= Game.goalScore
                                            && this.game.totals[this.game.currentPlayer()] + this.game.bonus[1] >= Game.goalScore) {
                                        this.game.step = 6;
                                    }

                                    this.setPhase((byte)11);
                                    handled = true;
                                    break;
                                }
                                default:
                                    handled = false;
                                    break;
                            }

                            if(handled) {
                                break;
                            }
                        }

                        if(this.game.gameType == 1) {
                            Unit current = this.game.getCurrentUnit();
                            byte state = current.getState();
                            boolean handled;
                            if(this.game.stage > 1 && this.game.stage < 4) {
                                switch(state) {
                                    case 13:
                                        // Assigns phase directly instead of calling setPhase, so
                                        // nothing setPhase does on a change happens here. The same
                                        // holds for the other direct assignments in this switch.
                                        this.phase = 8;
                                        current.setState((byte)14);
                                        handled = true;
                                        break;
                                    case 14:
                                        this.phase = 8;
                                        handled = true;
                                        break;
                                    case 15:
                                        this.phase = 8;
                                        current.setState((byte)16);
                                        this.game.stage = 3;
                                        handled = true;
                                        break;
                                    // State 16 returns to 13 and stage 2 without being handled, so
                                    // play passes to the next player.
                                    case 16:
                                        current.setState((byte)13);
                                        this.game.stage = 2;
                                        handled = false;
                                        break;
                                    case 17:
                                        this.game.offset = 0;
                                        if(current.isAi()) {
                                            this.game.placeCard(current.heldCard, current.targetX, current.targetY);
                                        }

                                        this.game.beginMove();
                                        // bestSlotMask is cleared both before and after
                                        // checkTileOutcome. retryCount and activeSlot both start
                                        // at the current index.
                                        bestSlotMask = 0;
                                        activeUnit = 0;
                                        retryCount = activeSlot = this.game.currentIndex;
                                        current.result = this.checkTileOutcome(current, current.pending);
                                        bestSlotMask = 0;
                                        this.game.stage = 4;
                                        handled = true;
                                        break;
                                    default:
                                        handled = false;
                                        break;
                                }
                            } else {
                                handled = false;
                            }

                            if(handled) {
                                break;
                            }
                        }

                        if(this.game.gameType == 2) {
                            this.game.selectMode((byte)1);
                            Unit current = this.game.getCurrentUnit();
                            if(this.game.stage == 3) {
                                this.cardPicker.play(1, 1);
                                current.setAnimation(21);
                                this.cardPicker.setOffset(Game.positions[current.index][0], Game.positions[current.index][1]);
                            }
                        }

                        // gameType 3 stays in phase 10 until the round is ready.
                        if(this.game.gameType == 3 && !this.isRoundReady()) {
                            break;
                        }

                        if(this.game.nextPlayer()) {
                            if(this.game.stage < 4 && this.game.gameType == 1) {
                                // debugMode fires once. It plays sound 10 at full volume or muted,
                                // depending on soundOn, and shows a page while phase 15 holds for
                                // 2000.
                                if(debugMode) {
                                    SoundPlayer.stopSoundChannel(1);
                                    SoundPlayer.playSound(1, 10, 1, instance.soundOn ? 100 : 0, 0);
                                    this.elapsedTicks = 0;
                                    this.phase = 15;
                                    this.showPage(0, 75, false, 1000);
                                    debugMode = false;
                                }

                                if(this.phase == 15) {
                                    // Calls itself so that case 15 starts counting in this same
                                    // frame. The re-entry also runs updateEffects, updateTimers
                                    // and the animTimer check a second time.
                                    this.updateState2();
                                    return;
                                }
                            }

                            if(this.game.gameType == 3) {
                                Game.choice = 0;
                            }

                            this.setPhase((byte)8);
                            return;
                        }

                        // When no next player exists and at most one unit is still active,
                        // fireFlag routes phase 7 straight to phase 11 from then on.
                        if(this.game.getActiveCount() <= 1) {
                            this.fireFlag = true;
                        }

                        this.setPhase((byte)11);
                        return;
                    }
                    break;
                case 11:
                    switch(this.game.gameType) {
                        case 0: {
                            boolean allPassed = true;
                            int count = this.game.getPlayerCount();
                            switch(this.game.stage) {
                                case 2:
                                    for(int index = 0; index < count; ++index) {
                                        if(this.game.getUnit(index).getState() == 1) {
                                            allPassed = false;
                                            break;
                                        }
                                    }

                                    // If no unit is in state 1, the pass counter rises and stage 3
                                    // is set. Stage 3 becomes stage 1 on the next visit, which
                                    // restarts phase 6.
                                    if(allPassed) {
                                        ++this.game.passCount;
                                        this.game.stage = 3;
                                        this.game.step = -1;
                                        break;
                                    }

                                    this.game.stage = 4;
                                    this.game.step = 0;

                                    for(int index = 0; index < count; ++index) {
                                        this.game.getUnit(index).prepare();
                                    }

                                    this.animating = true;
                                    this.startTransition((byte)0);
                                    break;
                                case 3:
                                    this.game.stage = 1;
                                    break;
                                case 4:
                                    // repeatStep keeps the same step. Otherwise steps 3 and 5 are
                                    // skipped when not allowed. For example, step 2 becomes 3, and
                                    // then 4 if allowsThirdStep is false.
                                    if(!this.game.repeatStep) {
                                        ++this.game.step;
                                        if(this.game.step == 3 && !this.game.allowsThirdStep()) {
                                            ++this.game.step;
                                        } else if(this.game.step == 5 && !this.game.allowsFifthStep() && !this.game.canContinue()) {
                                            ++this.game.step;
                                        }
                                    }

                                    // Going past step 5 ends the stage. Steps 2 and 4 have no
                                    // transition animation.
                                    if(this.game.step > 5) {
                                        this.game.stage = 5;
                                        this.setMode(-1);
                                        break;
                                    }

                                    if(this.game.step != 2 && this.game.step != 4) {
                                        this.animating = true;
                                        this.startTransition((byte)0);
                                    }
                                    break;
                                case 5:
                                    this.game.finishRound();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            int count = this.game.getPlayerCount();
                            switch(this.game.stage) {
                                case 3:
                                    this.game.stage = 2;
                                    break;
                                case 4: {
                                    boolean allDone = true;

                                    for(int index = 0; index < count; ++index) {
                                        Unit other;
                                        if((other = this.game.getUnit(index)).getState() != 18) {
                                            other.setState((byte)18);
                                            allDone = false;
                                        }
                                    }

                                    if(allDone) {
                                        this.game.stage = 5;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2:
                            switch(this.game.stage) {
                                case 2:
                                    this.game.stage = 3;
                                    break;
                                case 3: {
                                    this.game.stage = 4;
                                    int winner = this.game.getWinner();
                                    String text = getText(327) + (winner == 0 ? getText(329) : getText(328));
                                    // When the winner is unit 0, its name is lowercased before
                                    // being added to the message.
                                    if(winner == 0) {
                                        text += this.game.units[winner].name.toLowerCase();
                                    } else {
                                        text += this.game.units[winner].name;
                                    }
                                    this.setText(1, text, false, 3000, -1);
                                    break;
                                }
                                case 4: {
                                    int remaining = this.player.cardCount();
                                    for(int index = 0; index < 4; ++index) {
                                        this.game.slots[index] = null;
                                    }

                                    // Stage 3 repeats while the player still holds cards.
                                    // Otherwise the bet is cleared and stage 5 follows.
                                    if(remaining > 0) {
                                        this.game.stage = 3;
                                    } else {
                                        this.game.bet = 0;
                                        this.game.stage = 5;
                                    }
                                    this.reset();
                                    break;
                                }
                                case 5:
                                    this.game.cleanup();
                                    Game.cache = null;
                                    this.game.stage = 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            ++this.game.turnNumber;
                            scrollOffset = 0;
                            break;
                        default:
                            break;
                    }

                    // Stage 1 restarts the intro phase 6 at stage 2. Any stage above 5 returns to
                    // phase 3 with stage 0. All other stages go to phase 8.
                    if(this.game.stage == 1) {
                        this.setPhase((byte)6);
                        this.game.waitTicks = 0;
                        this.game.stage = 2;
                    } else if(this.game.stage > 5) {
                        this.setPhase((byte)3);
                        this.game.stage = 0;
                    } else {
                        this.setPhase((byte)8);
                    }

                    this.cardPicker.markDirty();
                    this.game.refresh();
                    return;
                case 12:
                    this.elapsedTicks += frameDelta;
                    // In gameType 0, this phase waits until currentMode is -1.
                    if(currentMode != -1 && this.game.gameType == 0) {
                        return;
                    }

                    // The phase advances on key 5, 11 or 19. In gameType 0, it also advances by
                    // itself after 6000, but only while turnCount is below 4.
                    if(this.cardPicker.isFinished() && (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[19] < 0 || this.game.gameType == 0 && this.elapsedTicks > 6000 && this.game.turnCount < 4)) {
                        this.cardPicker.play(0, 1);
                        random(0, 5);
                        switch(this.game.gameType) {
                            case 0:
                                this.resetZones();
                                if(!this.game.nextDeal()) {
                                    if(this.game.isFinished()) {
                                        this.setPhase((byte)16);
                                        break;
                                    }
                                    this.setPhase((byte)11);
                                    break;
                                }

                                // cardPicker is marked dirty only when the bonus pair equals the
                                // one from the previous deal. The pair is then recorded for the
                                // next comparison.
                                if(this.lastChoice[0] == this.game.bonus[0] && this.lastChoice[1] == this.game.bonus[1]) {
                                    this.cardPicker.markDirty();
                                }

                                this.lastChoice[0] = this.game.bonus[0];
                                this.lastChoice[1] = this.game.bonus[1];
                                break;
                            case 1:
                                if(!this.game.nextRound()) {
                                    if(this.game.isFinished()) {
                                        this.setPhase((byte)16);
                                        break;
                                    }
                                    this.game.stage = 0;
                                    this.game.resetTurn();
                                    this.game.stage = 1;
                                    this.setPhase((byte)2);
                                }
                                break;
                            case 2:
                                if(!this.game.nextGame()) {
                                    if(this.game.isFinished()) {
                                        this.setPhase((byte)16);
                                        break;
                                    }
                                    this.setPhase((byte)11);
                                }
                                break;
                            case 3:
                                if(this.game.isFinished()) {
                                    this.setPhase((byte)16);
                                    break;
                                }
                                this.game.stage = 0;
                                this.game.restart();
                                this.setPhase((byte)2);
                                break;
                            default:
                                break;
                        }

                        this.elapsedTicks = 0;
                        // When the phase lands in 11, 16 or 2, animTimer is started, which holds
                        // the following frames until it finishes.
                        if(this.phase != 11 && this.phase != 16 && this.phase != 2) {
                            break;
                        }
                        this.animTimer.play(1, 1);
                        return;
                    }
                    break;
                case 13:
                    // In phases 13 and 14, elapsedTicks counts steps 0 to 3 instead of time, and
                    // each step advances at most once per frame.
                    if(this.elapsedTicks == 0) {
                        unit.setAnimation(21);
                        this.cardPicker.play(1, 1);
                        this.game.offset = 0;
                        this.game.direction = -1;
                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 1) {
                        if(this.cardPicker.isFinished()) {
                            this.game.direction = 0;
                            ++this.elapsedTicks;
                            return;
                        }
                        break;
                    }

                    if(this.elapsedTicks == 2) {
                        if(unit.isAi()) {
                            // An AI card slides by 3 per frame until offsetY reaches 0.
                            this.game.slots[1].offsetY += 3;
                            if(this.game.slots[1].offsetY > 0) {
                                this.game.slots[1].offsetY = 0;
                                ++this.elapsedTicks;
                                return;
                            }
                            break;
                        }
                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 3) {
                        if(unit.isAi()) {
                            this.setPhase((byte)9);
                            return;
                        }
                        this.setPhase((byte)10);
                        return;
                    }
                    break;
                case 14:
                    if(this.elapsedTicks == 0) {
                        if(unit.isAi()) {
                            unit.attachCard(this.listener, 7);
                        }

                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 1) {
                        if(unit.isAi()) {
                            unit.setAnimation(21);
                            this.game.direction = this.game.offset;
                            this.game.offset = 0;
                            this.cardPicker.play(1, 1);
                            // lastForced moves the card from slot 0 to slot 1 and leaves slot 0
                            // empty. For a human player, it also reverses the direction to -1.
                            if(this.lastForced) {
                                this.game.slots[1] = this.game.slots[0];
                                this.game.slots[0] = null;
                            }

                            ++this.elapsedTicks;
                            return;
                        }

                        this.cardPicker.play(1, 1);
                        this.game.direction = 1;
                        if(this.lastForced) {
                            this.game.direction = -1;
                            this.game.slots[1] = this.game.slots[0];
                            this.game.slots[0] = null;
                        }

                        this.listener.offsetY = -37;
                        unit.attachCard(this.listener, 7);
                        ++this.elapsedTicks;
                        return;
                    }

                    if(this.elapsedTicks == 2) {
                        if(this.cardPicker.isFinished()) {
                            this.game.direction = 0;
                            ++this.elapsedTicks;
                            return;
                        }
                        break;
                    }

                    if(this.elapsedTicks == 3) {
                        // The listener is released before leaving, so later visits to phase 14
                        // start without one.
                        this.listener = null;
                        if(unit.isAi()) {
                            this.game.placeCard(unit.heldCard, unit.targetX, unit.targetY);
                            this.setPhase((byte)9);
                            return;
                        }

                        this.setPhase((byte)10);
                        return;
                    }
                    break;
                case 15:
                    this.elapsedTicks += frameDelta;
                    // Phase 15 holds for 2000 of accumulated frameDelta, then returns to phase 8.
                    if(this.elapsedTicks >= 2000) {
                        this.setPhase((byte)8);
                        return;
                    }
                    break;
                case 16:
                    this.updateResults();
                    this.setPhase((byte)17);
                    return;
                case 17:
                    this.updateResults();
                    return;
                case 18:
                case 19: {
                    effectTimer += frameDelta;
                    // Menu states 2 and 4 continue without a key press. All other menu states wait
                    // for key 18, 5 or 11.
                    if(keyStates[18] >= 0 && keyStates[5] >= 0 && keyStates[11] >= 0 && menuState != 4 && menuState != 2) {
                        break;
                    }

                    resetKeys();
                    effectTimer = 0;
                    switch(menuState) {
                        case 0:
                            if(this.cardState[2] == 2) {
                                this.openResultPage(4);
                                return;
                            }
                            this.beginScreen();
                            return;
                        case 1: {
                            boolean locked;
                            if(this.cardState[2] != 1 && this.cardState[2] == 2) {
                                int row = this.cardState[3];
                                int bit = this.cardState[0];
                                int mask = this.cardStats[this.currentSlot2][row + 3];
                                // Entries at row + 3 hold one bit per item at position bit + 1.
                                // For example, item 0 uses value 2. Items 0 to 4 are locked while
                                // their bit is clear, and items 5 and up set their bit here.
                                if(bit < 5) {
                                    if((mask & 1 << bit + 1) == 0) {
                                        locked = true;
                                    } else {
                                        locked = false;
                                    }
                                } else {
                                    this.cardStats[this.currentSlot2][row + 3] |= 1 << bit + 1;
                                    locked = false;
                                }
                            } else {
                                locked = false;
                            }

                            if(locked) {
                                this.openResultPage(2);
                                return;
                            }

                            if(this.cardState[2] == 2) {
                                this.openResultPage(4);
                                return;
                            }
                            this.beginScreen();
                            return;
                        }
                        case 2: {
                            int row = this.cardState[3];
                            int bit = this.cardState[0];
                            // Entry 2 records items already rewarded. Only the first unlock of an
                            // item sets lastBonusIndex and plays the sound, with the volume chosen
                            // by confirmed2.
                            this.cardStats[this.currentSlot2][row + 3] |= 1 << bit + 1;
                            lastBonusIndex = 0;
                            if((this.cardStats[this.currentSlot2][2] & 1 << bit + 1) == 0) {
                                this.cardStats[this.currentSlot2][2] |= 1 << bit + 1;
                                lastBonusIndex = bit + 1;
                                this.cardPicker.play(0, 1);
                                SoundPlayer.playSound(1, 12, 1, this.confirmed2 ? 100 : 0, 0);
                            }

                            bonusAwarded = true;
                            this.openResultPage(4);
                            return;
                        }
                        case 4:
                            this.beginScreen();
                            return;
                        default:
                            return;
                    }
                }
                default:
                    break;
            }
            return;
        }
        // Reached only while gameOver is set.
        this.updatePauseScreen();
    }
}

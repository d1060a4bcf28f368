import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    public static Unit leftPanel;
    public static Unit rightPanel;
    public static int animTarget;
    public static int scrollOffset;

    public Game game;
    public boolean gameOver;
    public boolean confirmed2;
    public Unit player;
    public byte mode;
    public int[] cardState;
    private boolean autoRepeat;
    public byte phase;
    private boolean animating2;
    public boolean dirty;
    private int listDelay;
    private int focusIndex;
    private boolean fireFlag;
    private boolean dragging;
    private boolean climbFlag;
    private int elapsedTicks;
    private int coins;
    private int hitCount;
    public boolean selected;
    SoundPlayer cursor2;
    private SoundPlayer animTimer;
    private SoundPlayer activeButton;
    private SoundPlayer bossEffect;
    private int elapsed;
    private int[] lastChoice;
    public static int selectedIndex2;
    private static int effectTimer;
    public static GameScreen instance;
    public static int currentMode;
    static boolean debugMode2;
    public static int frame;
    private static int[][] menuCoords;
    private static int[][] altCoords;
    private static int[][] panelLayout = new int[][]{{85, 210}, {155, 210}, {57, 131}, {145, 132}, {120, 165}};
    public static int[] scoreBoard;
    private static int animTick;
    private static int lastPhase;
    private static int[][] buttonPositions;
    private static int[][] directionTable = new int[][]{{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2}, {5, 2, 0, 5, 5}};

    static Sprite[] hudSprites;
    private static Sprite[] dialogSprites;
    static Sprite[] buttonsF;

    private int[] colorsA = new int[]{16685464, 15698056, 14447475, 13854825, 12999516, 12473174};
    private int[] bottomColors = new int[]{10327807, 7894241, 7894241, 7498969, 5525952, 5525952};
    private int borderColor = 16552262;
    private int borderDark = 15231022;
    private int slotCount = 6;
    private StringBuffer inputBuffer;
    private boolean confirmed;
    private int cursor;
    private Image cursorImage;
    private Image buttonImage;
    private Image backgroundImage;
    private String pendingText;

    private void drawTeamPanel() {
        int iconX = panelLayout[4][0];
        int iconY = panelLayout[4][1];
        Sprite teamSprite = hudSprites[4];
        Sprite numberSprite = dialogSprites[1];
        Sprite labelSprite = dialogSprites[2];
        // Phase 12 clears the screen instead of tiling the background.
        if (this.phase == 12) {
            clearScreen();
        } else {
            // Two 240x160 copies stacked at y 0 and y 160 tile a 240x320 area. Anchor 20 is
            // TOP|LEFT.
            GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 0, 20);
            GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 160, 0, 0, 160, 20);
        }

        if (this.mode != 8) {
            this.drawWrappedText(GameCanvas.getText(72));
        }

        int screenW = GameCanvas.screenWidth();
        int screenH = GameCanvas.screenHeight();
        if (this.game.gameType == 0) {
            Graphics graphics = GameCanvas.gfx;
            GameScreen self = this;
            // Both columns are 75 wide and meet at the horizontal centre, starting 36 above the
            // vertical centre. A 26-high header band sits directly above them.
            int rightX = screenW >> 1;
            int topY = (screenH >> 1) - 36;
            // With six rows, 97 / 6 = 16, so the rows fill 96 of the 97 pixels inside each border.
            // The left column loops over colorsA and the right over bottomColors, but each loop
            // bounds itself by the other array's length, so both arrays must stay the same length.
            int rowHeight = 97 / self.colorsA.length;
            int leftX = rightX - 75;
            int rowY = topY;

            for(int row = 0; row < self.colorsA.length; ++row) {
                graphics.setColor(self.bottomColors[row]);
                graphics.fillRect(rightX, rowY, 75, rowHeight);
                rowY += rowHeight;
            }

            graphics.setColor(self.borderDark);
            graphics.drawRect(rightX, topY, 75, 97);
            graphics.setColor(self.borderColor);
            graphics.drawRect(rightX + 1, topY + 1, 73, 95);
            rowY = topY;

            for(int row = 0; row < self.bottomColors.length; ++row) {
                graphics.setColor(self.colorsA[row]);
                graphics.fillRect(leftX, rowY, 75, rowHeight);
                rowY += rowHeight;
            }

            graphics.setColor(self.borderDark);
            graphics.drawRect(leftX, topY, 75, 97);
            graphics.setColor(self.borderColor);
            graphics.drawRect(leftX + 1, topY + 1, 73, 95);
            int headerY = topY - 26;
            graphics.setColor(self.colorsA[0]);
            graphics.fillRect(leftX, headerY, 75, 26);
            graphics.setColor(self.bottomColors[0]);
            graphics.fillRect(rightX, headerY, 75, 26);
            graphics.setColor(self.borderDark);
            graphics.drawRect(leftX, headerY, 75, 26);
            graphics.drawRect(rightX, headerY, 75, 26);
            graphics.setColor(self.borderColor);
            graphics.drawRect(leftX + 1, headerY + 1, 73, 24);
            graphics.drawRect(rightX + 1, headerY + 1, 73, 24);
            teamSprite.drawFrame(GameCanvas.gfx, 15, iconX, iconY, 0);
            teamSprite.drawFrame(GameCanvas.gfx, 16, iconX, iconY, 0);
            // frame is shared static state: -1 means idle, and any other value runs a blink
            // animation for the side in currentMode. Each draw pre-increments frame, so a start at
            // 0 gives 15 animated draws (1..15), then the commit on the draw where it reaches 16.
            // While frame is not -1, currentMode must be 0 or 1 because it indexes
            // teamStats[currentMode + 2] and teamStats[currentMode + 4].
            if (frame == -1) {
                if (this.game.teamStats[2] > 0) {
                    // teamStats[2..5] are drawn as frame base + (count - 1), with bases 3, 6, 9
                    // and 12 spaced three apart. A count of 1..3 picks base+0..base+2, a count
                    // above 3 lands in the next group's frames, and 0 draws nothing.
                    teamSprite.drawFrame(GameCanvas.gfx, 3 + (this.game.teamStats[2] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[4] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 6 + (this.game.teamStats[4] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[3] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 9 + (this.game.teamStats[3] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[5] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 12 + (this.game.teamStats[5] - 1), iconX, iconY, 0);
                }
            } else if (++frame < 16) {
                // Side 0 pairs upper base 3 with teamStats[2] and lower base 6 with teamStats[4].
                // Side 1 pairs 9 with teamStats[3] and 12 with teamStats[5], the same mapping as
                // the idle branch.
                int otherSide = (currentMode + 1) % 2;
                int upperBase = currentMode == 0 ? 3 : 9;
                int lowerBase = currentMode == 0 ? 6 : 12;
                int otherUpperBase = otherSide == 0 ? 3 : 9;
                int otherLowerBase = otherSide == 0 ? 6 : 12;
                // frame is odd or even on alternate draws, so the highlighted stat flashes every
                // other draw. During frames 1..7 the current side's upper stat blinks and is not
                // drawn steadily. During 8..15 a frame one past the lower stat is overlaid, e.g.
                // lower count 2 with base 6 shows frame 7 steadily and frame 8 blinking.
                boolean blinkOn = (frame & 1) == 0;
                if (this.game.teamStats[currentMode + 4] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, lowerBase + (this.game.teamStats[currentMode + 4] - 1), iconX, iconY, 0);
                }

                if (blinkOn) {
                    if (frame < 8) {
                        if (this.game.teamStats[currentMode + 2] > 0) {
                            teamSprite.drawFrame(GameCanvas.gfx, upperBase + (this.game.teamStats[currentMode + 2] - 1), iconX, iconY, 0);
                        }
                    } else if (this.game.teamStats[currentMode + 4] > 0) {
                        teamSprite.drawFrame(GameCanvas.gfx, lowerBase + game.teamStats[currentMode + 4], iconX, iconY, 0);
                    }
                }

                if (this.game.teamStats[otherSide + 2] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, otherUpperBase + (this.game.teamStats[otherSide + 2] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[otherSide + 4] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, otherLowerBase + (this.game.teamStats[otherSide + 4] - 1), iconX, iconY, 0);
                }
            } else {
                // commitChange runs once, on the draw where frame hits 16, before the stats are
                // redrawn, so that draw already shows the committed values. Both statics are then
                // reset to -1.
                this.game.commitChange((byte)currentMode);
                if (this.game.teamStats[2] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 3 + (this.game.teamStats[2] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[4] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 6 + (this.game.teamStats[4] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[3] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 9 + (this.game.teamStats[3] - 1), iconX, iconY, 0);
                }

                if (this.game.teamStats[5] > 0) {
                    teamSprite.drawFrame(GameCanvas.gfx, 12 + (this.game.teamStats[5] - 1), iconX, iconY, 0);
                }

                frame = -1;
                currentMode = -1;
            }

            // Anchor 36 is BOTTOM|LEFT, while anchor 3 below is HCENTER|VCENTER, centring the
            // totals on their layout points.
            this.drawText(labelSprite, 0, GameCanvas.getText(79), panelLayout[2][0], panelLayout[2][1], 36);
            this.drawText(labelSprite, 0, GameCanvas.getText(80), panelLayout[3][0], panelLayout[3][1], 36);
            this.drawText(numberSprite, 0, "" + this.game.teamStats[0], panelLayout[0][0], panelLayout[0][1], 3);
            this.drawText(numberSprite, 0, "" + this.game.teamStats[1], panelLayout[1][0], panelLayout[1][1], 3);
        }
    }

    private void drawBattleMenu() {
        // Game types 1 and 3 share the results table in the else branch. Type 0 draws each unit's
        // cards and portrait, and type 2 draws a fixed four-row score table.
        if (this.game.gameType != 1 && this.game.gameType != 3) {
            if (this.game.gameType == 0) {
                int[] bounds = new int[4];
                GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 65, 0, buttonPositions[0][0], buttonPositions[0][1], 20);
                GameCanvas.drawRegion(this.backgroundImage, 0, 0, 240, 65, 0, buttonPositions[1][0], buttonPositions[1][1], 20);

                for(int unitIndex = 0; unitIndex < this.game.units.length; ++unitIndex) {
                    int width = 0;
                    int height = 0;
                    byte spriteId;
                    // A unit with characterId 14 is drawn with the sprite of chosenCharacters[0].
                    if (this.game.units[unitIndex].characterId == 14) {
                        spriteId = this.game.chosenCharacters[0];
                    } else {
                        spriteId = this.game.units[unitIndex].characterId;
                    }

                    drawCards(this.game.units[unitIndex].cards, 4, menuCoords[unitIndex][0], menuCoords[unitIndex][1]);
                    // bounds receives left, top, right, bottom. The outline is raised by half the
                    // height to match the y offset passed to drawAnchored.
                    buttonsF[spriteId].measureFrame(bounds, 0, altCoords[unitIndex][0], altCoords[unitIndex][1], 0);
                    height = bounds[3] - bounds[1];
                    width = bounds[2] - bounds[0];
                    GameCanvas.gfx.setColor(16777215);
                    GameCanvas.gfx.drawRect(bounds[0] - 1, bounds[1] - (height >> 1) - 1, width + 2, height + 1);
                    buttonsF[spriteId].drawAnchored(GameCanvas.gfx, 0, altCoords[unitIndex][0], altCoords[unitIndex][1] - (height >> 1), (unitIndex & 1) == 0 ? 0 : 1);
                }
            } else if (this.game.gameType == 2) {
                GameCanvas.gfx.setColor(-1);
                GameCanvas.drawRegion(this.backgroundImage, 0, 0, 220, 149, 0, 10, 80, 20);
                this.drawText(dialogSprites[1], 1, GameCanvas.getText(81), 40, 95, 3);
                this.drawText(dialogSprites[1], 1, GameCanvas.getText(341), 105, 96, 3);
                this.drawText(dialogSprites[1], 1, GameCanvas.getText(82), 165, 96, 3);
                this.drawText(dialogSprites[1], 1, GameCanvas.getText(83), 210, 96, 3);

                // This table always reads units 0..3. Rows are 30 apart from y 110, matching the
                // separators at 110..200 and the frame bottom at 80 + 149 = 229.
                for(int row = 0; row < 4; ++row) {
                    this.drawSpriteAt(this.game.units[row].characterId, 11, 110 + row * 30);
                    this.drawText(dialogSprites[1], 0, "" + this.game.progress[row] + " / " + this.game.targets[row], 105, 125 + row * 30, 3);
                    this.drawText(dialogSprites[1], 0, "" + this.game.units[row].computeTotal(this.game.targets, this.game.progress), 165, 125 + row * 30, 3);
                    this.drawText(dialogSprites[1], 0, "" + this.game.totals[row], 210, 125 + row * 30, 3);
                }

                GameCanvas.gfx.drawRect(10, 80, 220, 149);
                GameCanvas.gfx.drawLine(11, 110, 229, 110);
                GameCanvas.gfx.drawLine(11, 140, 229, 140);
                GameCanvas.gfx.drawLine(11, 170, 229, 170);
                GameCanvas.gfx.drawLine(11, 200, 229, 200);
                GameCanvas.gfx.drawLine(70, 81, 70, 228);
                GameCanvas.gfx.drawLine(140, 81, 140, 228);
                GameCanvas.gfx.drawLine(190, 81, 190, 228);
            }
        } else {
            int rowY = 0;
            int cellX = 0;
            int rowCount = 0;
            int index = 0;
            // 180 is three 60-wide columns. Type 3 uses two columns (120), shifted 20 right, and
            // omits the third header.
            int tableWidth = 180;
            int tableOffset = 0;
            if (this.game.gameType == 3) {
                tableOffset = 20;
                tableWidth = 120;
            }

            GameCanvas.drawRegion(this.backgroundImage, 0, 0, tableWidth, 30, 0, tableOffset + 35, 80, 20);
            GameCanvas.gfx.setColor(16777215);
            this.drawText(dialogSprites[1], 1, GameCanvas.getText(81), tableOffset + 65, 95, 3);
            this.drawText(dialogSprites[1], 1, GameCanvas.getText(82), tableOffset + 125, 95, 3);
            if (this.game.gameType != 3) {
                this.drawText(dialogSprites[1], 1, GameCanvas.getText(83), tableOffset + 185, 95, 3);
            }

            cellX = tableOffset + 35;
            rowY = 110;

            for(index = 0; index < this.game.units.length; ++index) {
                // Units with flag 32 get no row, and rowCount counts only drawn rows, so stripes,
                // the frame height and the dividers follow visible units. Flags value 48 set in
                // setState includes bit 32.
                if ((this.game.units[index].flags & 32) == 0) {
                    // Row n's stripe sits at 80 + (n + 1) * 30, one row below the header, which
                    // equals rowY because rowY starts at 110.
                    GameCanvas.drawRegion(this.backgroundImage, 0, 0, tableWidth, 30, 0, tableOffset + 35, 80 + (rowCount + 1) * 30, 20);
                    this.drawSpriteAt(this.game.units[index].characterId, cellX, rowY);
                    // Flag 16 crosses out the portrait cell with a red X. Each diagonal is drawn
                    // three times, one pixel apart, to thicken it.
                    if ((this.game.units[index].flags & 16) != 0) {
                        GameCanvas.drawRegion(this.buttonImage, 0, 0, 30, 30, 0, cellX, rowY, 20);
                        GameCanvas.drawRegion(this.buttonImage, 0, 0, 30, 30, 0, cellX + 30, rowY, 20);
                        GameCanvas.gfx.setColor(16711680);
                        GameCanvas.gfx.drawLine(cellX, rowY, cellX + 60, rowY + 30);
                        GameCanvas.gfx.drawLine(cellX, rowY + 1, cellX + 60 - 1, rowY + 30);
                        GameCanvas.gfx.drawLine(cellX + 1, rowY, cellX + 60, rowY + 30 - 1);
                        GameCanvas.gfx.drawLine(cellX, rowY + 30, cellX + 60, rowY);
                        GameCanvas.gfx.drawLine(cellX + 1, rowY + 30, cellX + 60, rowY + 1);
                        GameCanvas.gfx.drawLine(cellX, rowY + 30 - 1, cellX + 60 - 1, rowY);
                        GameCanvas.gfx.setColor(16777215);
                    }

                    cellX += 60;
                    if (this.game.gameType == 2) {
                        this.drawText(dialogSprites[1], 0, "" + this.game.units[index].computeTotal(this.game.targets, this.game.progress), cellX + 30, rowY + 15, 3);
                        cellX += 60;
                        this.drawText(dialogSprites[1], 0, "" + this.game.totals[index], cellX + 30, rowY + 15, 3);
                        cellX = 35;
                    } else if (this.game.gameType == 3) {
                        this.drawText(dialogSprites[1], 0, "" + this.game.results[index], cellX + 30, rowY + 15, 3);
                        cellX = tableOffset + 35;
                    } else {
                        this.drawText(dialogSprites[1], 0, "" + this.game.computeScore(this.game.units[index].baseScore, this.game.units[index].bonusScore, index), cellX + 30, rowY + 15, 3);
                        cellX += 60;
                        this.drawText(dialogSprites[1], 0, "" + this.game.placings[index], cellX + 30, rowY + 15, 3);
                        // Resetting to 35 drops tableOffset, which is 0 for the types that reach
                        // this branch.
                        cellX = 35;
                    }

                    GameCanvas.gfx.drawLine(tableOffset + 35, rowY, tableWidth + 35 + tableOffset, rowY);
                    rowY += 30;
                    ++rowCount;
                }
            }

            // Height counts the header row, e.g. three visible units give (3 + 1) * 30 = 120.
            GameCanvas.gfx.drawRect(tableOffset + 35, 80, tableWidth, (rowCount + 1) * 30);

            for(index = 0; index < 2; ++index) {
                // Start and end x are equal, so these are vertical dividers at offset + 95 and
                // offset + 155.
                GameCanvas.gfx.drawLine(tableOffset + 95 + index * 60, 80, tableOffset + 35 + 60 + index * 60, 80 + (rowCount + 1) * 30);
            }
        }

    }

    private void drawSelectionCursor() {
        // A turnIndex of 4 or more means there is no selection to show. Only 0..3 index turnOrder
        // and selectionMasks here.
        if (this.game.turnIndex < 4) {
            Unit unit = this.game.getUnit(this.game.turnOrder[this.game.turnIndex]);

            for(int cardIndex = 0; cardIndex < unit.cards.length; ++cardIndex) {
                // Bit i of the mask marks card i. Cards are 25 apart and the cursor is centred one
                // pixel left of each card's slot. An int mask covers at most 32 cards.
                if ((this.game.selectionMasks[this.game.turnIndex] & 1 << cardIndex) != 0) {
                    GameCanvas.drawRegion(this.cursorImage, 0, 0, 23, 30, 0, menuCoords[unit.seat][0] + cardIndex * 25 - 1, menuCoords[unit.seat][1], 3);
                }
            }
        }

    }

    /**
     * Sets the fields each phase needs, then phase. Values with no case (0, 15, above 19) change
     * nothing.
     */
    public final void setState(byte newPhase) {
        switch(newPhase) {
            case 1:
            case 2:
                this.elapsedTicks = 0;
                this.gameOver = false;
                this.dirty = true;
                this.fireFlag = false;
                this.climbFlag = false;
                this.setAction(-1);
                // In game type 1 with cardState[2] == 1, seat 1 is marked out when at most two
                // players are active, and seat 3 when fewer than four. Each gets flags 48 and a
                // placing one past eliminationRank. The count is then forced to 4 so the loop
                // below covers all four seats.
                if (this.game.gameType == 1 && this.cardState[2] == 1) {
                    if (Game.activePlayerCount <= 2) {
                        this.game.units[1].flags = 48;
                        this.game.placings[1] = Game.eliminationRank + 1;
                    }

                    if (Game.activePlayerCount < 4) {
                        this.game.units[3].flags = 48;
                        this.game.placings[3] = Game.eliminationRank + 1;
                    }

                    Game.activePlayerCount = 4;
                }

                if (this.game.gameType == 1 && (this.cardState[2] == 2 || this.cardState[2] == 1)) {
                    for(int index = 0; index < Game.activePlayerCount; ++index) {
                        // Any placing at or past eliminationRank gets bits 48, including the seats
                        // just placed at eliminationRank + 1.
                        if (this.game.placings[index] >= Game.eliminationRank) {
                            this.game.units[index].flags |= 48;
                        }
                    }
                }

                // Only cardState[2] == 2 keeps the requested phase 1. Every other value lands in
                // phase 2.
                if (this.cardState[2] == 2) {
                    this.phase = newPhase;
                } else {
                    this.phase = 2;
                }
                break;
            case 3:
                this.fireFlag = false;
                this.climbFlag = false;
                if (this.game.gameType == 1) {
                    this.playUnitAnimation(this.player, this.player.cards, 2, 0, this.player.cardCount());
                }

                this.dragging = true;
                this.elapsedTicks = 0;
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 4:
                this.listDelay = GameCanvas.screenWidth();
                this.animating2 = true;
                this.focusIndex = 0;
                this.autoRepeat = false;
                this.elapsedTicks = 0;
                this.dirty = true;
                this.initBar();
                this.phase = newPhase;
                break;
            case 5:
                this.dirty = true;
                if (this.game.activeCount() <= 1) {
                    this.setAction(-1);
                    setLabels(4, -1);
                }

                this.phase = newPhase;
                break;
            case 6:
                if (this.game.roundState() == 1) {
                    if (this.game.activeCount() <= 1) {
                        this.setAction(-1);
                        setLabels(4, -1);
                    } else if (this.game.gameType != 3) {
                        this.setAction(4);
                        setLabels(4, 2);
                    }
                }

                this.dirty = true;
                this.elapsed = 0;
                if (this.game.gameType == 0 && this.game.bonusCount > 0) {
                    this.elapsed = 4001;
                }

                this.phase = newPhase;
                break;
            case 7:
                this.elapsedTicks = 0;
                this.animating2 = true;
                if (this.game.gameType == 2 && Game.guestUnit != null) {
                    this.game.slots[4] = Game.guestUnit;
                }

                this.autoRepeat = false;
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 8:
                if (this.game.currentUnit().isHuman()) {
                    this.coins = 0;
                    this.animating2 = false;
                    setLabels(4, -1);
                    this.hitCount = GameCanvas.randomInt(0, 3);
                } else {
                    this.coins = 0;
                    this.animating2 = false;
                }

                this.dirty = true;
                this.phase = newPhase;
                this.elapsedTicks = 0;
                break;
            case 9:
                this.elapsedTicks = 0;
                if (!this.game.currentUnit().isHuman() && this.game.gameType != 1) {
                    if (this.game.gameType == 3) {
                        this.showTitleFor(this.game.currentUnit().cards);
                        // matchStatus is read again for each check rather than cached.
                        if (Game.matchStatus() == 2) {
                            selectedIndex2 = 0;
                            scrollOffset = 0;
                            this.showTitleFor(this.game.currentUnit().cards);
                            this.playUnitAnimation(this.game.currentUnit(), this.game.currentUnit().cards, 4, 0, this.game.currentUnit().cardCount());
                            this.showTitleFor(this.game.currentUnit().cards);
                            this.setAction(5);
                        }

                        if (Game.matchStatus() == 1) {
                            // An animTarget of -1 selects action 9. Otherwise the unit's cards
                            // animate and pendingState is set to 2.
                            if (animTarget == -1) {
                                this.setAction(9);
                            } else {
                                this.playUnitAnimation(this.game.currentUnit(), this.game.currentUnit().cards, 4, 0, this.game.currentUnit().cardCount());
                                Game.pendingState = 2;
                            }
                        }
                    } else if (this.game.roundState() == 3) {
                        this.setAction(5);
                    } else if (this.game.gameType == 0) {
                        this.setAction(0);
                    } else {
                        this.setAction(1);
                    }
                }

                setLabels(4, -1);
                this.loadTitle();
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 10:
                if (this.game.currentUnit().isHuman()) {
                    // Both branches set coins to 52. Only a human turn also clears the labels.
                    this.coins = 52;
                    this.animating2 = false;
                    setLabels(4, -1);
                } else {
                    this.coins = 52;
                    this.animating2 = false;
                }

                if (this.game.gameType != 3) {
                    this.pendingText = null;
                }

                this.setAction(-1);
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 11:
                this.dirty = true;
                this.phase = newPhase;
                break;
            case 12:
                resetZones();
                this.animTimer.play(1, 1);
                if (this.game.gameType == 0) {
                    // lastChoice and the round are reset only for game type 0.
                    this.lastChoice[0] = this.lastChoice[1] = -1;
                    this.game.resetRound();
                }

                this.setAction(-1);
                this.phase = newPhase;
                this.elapsedTicks = 0;
                break;
            case 13:
                this.setAction(-1);
                this.game.turnCounter = 0;
                this.elapsedTicks = 0;
                this.phase = newPhase;
                if (this.game.currentUnit().isHuman()) {
                    // On a human turn the counter starts at -1 instead of 0. Slot 1, when present,
                    // is moved to offset -33.
                    this.game.turnCounter = -1;
                    if (this.game.slots[1] != null) {
                        this.game.slots[1].offset = -33;
                    }
                }
                break;
            case 14:
                this.setAction(-1);
                this.elapsedTicks = 0;
                this.phase = newPhase;
                break;
            case 16:
                this.autoRepeat = false;
                this.dirty = true;
                this.setAction(-1);
                setLabels(4, -1);
                this.phase = newPhase;
                break;
            case 17:
                this.elapsedTicks = 0;
                this.dirty = true;
                this.setAction(-1);
                setLabels(4, 3);
                this.phase = newPhase;
                break;
            case 18:
            case 19:
                if (this.player.isWinner()) {
                    // The sound depends on player.isWinner. Its fourth argument is 100 when
                    // confirmed2 is set and 0 otherwise.
                    SoundPlayer.playSound(0, 1, 1, this.confirmed2 ? 100 : 0, 0);
                } else {
                    SoundPlayer.playSound(0, 2, 1, this.confirmed2 ? 100 : 0, 0);
                }

                this.dirty = true;
                this.phase = newPhase;
                effectTimer = 0;
                // Phase 19 uses bossEffect from hudSprites[13] with menu state 0, and phase 18
                // uses activeButton from hudSprites[12] with menu state 1. Each player is built
                // once, centred on screen, and reused on later entries.
                if (this.phase == 19) {
                    if (this.bossEffect == null) {
                        hudSprites[13].setRegion(0, 0, -1, -1);
                        hudSprites[13].load();
                        this.bossEffect = new SoundPlayer(hudSprites[13], 0, 0);
                        this.bossEffect.setOffset(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    }

                    this.setMenuState(0);
                } else {
                    if (this.activeButton == null) {
                        hudSprites[12].setRegion(0, 0, -1, -1);
                        hudSprites[12].load();
                        this.activeButton = new SoundPlayer(hudSprites[12], 0, 0);
                        this.activeButton.setOffset(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    }

                    this.setMenuState(1);
                }

                this.setAction(-1);
                setLabels(1, -1);
                break;
            default:
                break;
        }

    }

    /**
     * Picks phase 18 on a win, setting player status 16 first, or phase 19 otherwise. The status
     * is set before setState, which reads player.isWinner. Type 1 wins when the winning team is 0,
     * whatever the player's team. Type 3 wins when the player holds no cards. Unknown types change
     * nothing.
     */
    private void checkActionDone() {
        boolean done = false;
        if (this.game.gameType == 0) {
            if (this.game.winningTeam() == this.player.team) {
                done = true;
            }
        } else if (this.game.gameType == 1) {
            if (this.game.winningTeam() == 0) {
                done = true;
            }
        } else if (this.game.gameType == 3) {
            if (this.player.cardCount() == 0) {
                done = true;
            }

            if (done) {
                this.player.setStatus((byte) 16);
                this.setState((byte) 18);
                return;
            }

            this.setState((byte) 19);
            return;
        } else if (this.game.gameType == 2) {
            if (this.game.winningTeam() == this.player.team) {
                done = true;
            }
        } else {
            return;
        }

        if (done) {
            this.player.setStatus((byte) 16);
            this.setState((byte) 18);
        } else {
            this.setState((byte) 19);
        }

    }

    /**
     * Returns the first non-null cell at the given column and row, or null if none matches. Null
     * entries are skipped.
     */
    private Card findGridCell(int column, int row) {
        for(int index = 0; index < this.game.cells.length; ++index) {
            if (this.game.cells[index] != null && this.game.cells[index].column == column && this.game.cells[index].row == row) {
                return this.game.cells[index];
            }
        }

        return null;
    }
}

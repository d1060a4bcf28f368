import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: battle update loop and the drawing of the battle, result and menu panels.
 */
public final class GameScreen extends GameCanvas {

	public static int[] scoreBoard;

	private static int BORDER_RADIUS = 20;

	/** Speech bubble positions, indexed by the seat of a unit. */
	private static int[][] bubbleOffsets = { { 0, 0 }, { 200, 75 }, { 120, 50 },
			{ 40, 75 } };

	private int sidePadding = 96;
	private int contentOffsetX = 3;
	private boolean inputLocked = false;

	static Sprite[] hudSprites;
	private static Sprite[] boardSprites;
	private static Sprite[] dialogSprites;
	private boolean soundOn;

	public boolean confirmed2;

	private int offsetX;
	private int HINT_PULSE_INTERVAL = 6;
	private Image backgroundImage;
	private Image buttonImage;
	private Image cursorImage;

	private int cursor;
	private boolean confirmed;
	public byte phase;
	public byte mode;
	public Game game;
	public boolean dirty;
	private boolean needsRedraw;
	private int timer;

	public boolean gameOver;
	private boolean animating;

	static boolean debugMode2;

	private boolean dragging;
	private int elapsedTicks;
	private int coins;
	private boolean animating2;
	
	public boolean selected;
	SoundPlayer cardPicker;
	SoundPlayer cursor2;
	private SoundPlayer animTimer;
	private SoundPlayer activeButton;
	private SoundPlayer activeOption;
	private int elapsed;
	boolean deviceFlag;
	int[][] cardStats;
	int currentSlot2;
	private static int menuState2;
	private boolean dirtyMenu = false;
	private int bonusCount;
	
	private static String message;
	private int animX2;
	private int animSpeed;
	private int animPos;
	/**
	 * One held-button index per slot; -1 means none.
	 */
	public static int[] buttonHeld = { -1, -1, -1, -1 };
	private static int[][] panelLayout = { { 85, 210 }, { 155, 210 },
			{ 57, 131 }, { 145, 132 }, { 120, 165 } };
	private static int[] markerCoords = { 185, 125 };
	public static int currentMode;

	private int[] colorsA = { 0xFE9998, 0xEF8888, 0xDC7373, 0xD36869, 0xC65B5C,
			0xBE5356 };
	private int[] bottomColors = { 0x9D96FF, 0x7874E1, 0x7874E1, 0x726CD9,
			0x5451C0, 0x5451C0, };
	private int borderColor = 0xFC9146;
	private int borderDark = 0xE8682E;
	private int countA = 0;
	private int countB = 0;
	static boolean debugMode;
	static int retryCount;

	public static int scrollOffset;
	public static int animTarget;
	public static Unit leftPanel;

	public static Unit rightPanel;
	
	/**
	 * Updates and draws the screen for the current phase.
	 */
	private void updateBattle() {
		// In phases 8 to 10 an idle current unit forces a redraw, even when nothing in the game
		// changed.
		if (phase >= 8 && phase <= 10) {
			if (game.getCurrentUnit().isIdle()) {
				dirty = true;
				needsRedraw = true;
			}
		}
		if (game.hasChanged()) {
			dirty = true;
			needsRedraw = true;
		}
		if(dirty) {
			needsRedraw = true;
		}
		if (dirty) {
			// While the timer has not finished and its count is under 5, only the two timer copies
			// are drawn and the method returns before dirty is cleared, so the full redraw is
			// retried next frame.
			if (!animTimer.isFinished() && animTimer.getCount() < 5) {
				animTimer.setPosition(120, 80);
				animTimer.draw();
				animTimer.setPosition(120, 240);
				animTimer.draw();
				return;
			}
			// The stage intro screen returns without clearing dirty or updating the bubble
			// cooldowns, so it is redrawn every frame.
			if (phase == 1) {
				int screenHeight = GameCanvas.screenHeight();
				int screenWidth = GameCanvas.screenWidth();
				int centerX = screenWidth >> 1;
				clearScreen(0);
				// message area title only line
				dialogSprites[2].drawString(GameCanvas.graphics,
						GameCanvas.getString(286 + game.stage), centerX, 20,
						Graphics.HCENTER | Graphics.VCENTER);
				// The cells are clipped to a band animPos wide and animSpeed high, centred on y =
				// animX2. For example, animX2 = 100 and animSpeed = 40 show rows 80 to 119. The
				// clip is reset right after.
				GameCanvas.setClip(0, animX2 - (animSpeed >> 1),
						animPos, animSpeed);
				drawCells(true);
				GameCanvas.setClip(0, 0, screenWidth, screenHeight);
				dialogSprites[1].setPalette(0);
				dialogSprites[1].drawString(GameCanvas.graphics, dialogSprites[1]
						.wrapText(GameCanvas.getString(292 + game.stage), 230),
						centerX, 140, Graphics.TOP | Graphics.HCENTER);
				if (message != null) {
					if (pulse(500)) {
						dialogSprites[1].setPalette(0);
					} else {
						dialogSprites[1].setPalette(1);
					}
					dialogSprites[1].drawString(GameCanvas.graphics, message,
							centerX, 300, Graphics.TOP | Graphics.HCENTER);
				}
				if (!animTimer.isFinished()) {
					animTimer.setPosition(120, 80);
					animTimer.draw();
					animTimer.setPosition(120, 240);
					animTimer.draw();
				}
				return;
			}
			drawBottomPanel();
			if (gameOver) {
				return;
			}
			if (animating && phase > 2) {
				updateView(true);
				setLabels(4, 2);
				drawLabels();
				return;
			} else if (phase > 3) {
				if (!gameOver) {
					if (phase <= 7) {
						dirtyMenu = false;
					}
					if (selected) {
						dirtyMenu = false;
					}
					// The menu hint is drawn only if dirtyMenu survives every check above.
					if (dirtyMenu) {
						if (game.pendingCount != 0) {
							dirtyMenu = false;
						} else if (inputLocked) {
							dirtyMenu = false;
						} else if (phase == 11) {
							dirtyMenu = false;
						}
					}
					if (dirtyMenu) {
						if (game.type == 0) {
							drawText(dialogSprites[2], -1, GameCanvas.getString(
									305), 182, 44,
									Graphics.HCENTER | Graphics.VCENTER);
						} else {
							drawText(dialogSprites[2], -1, GameCanvas.getString(
									305), 182, 29,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					if (game.type == 0) {
						int len = game.getRound();
						// Draws round+1 frames, one past the finished rounds. Only the finished
						// ones get a score overlay. With a frame width of 20, x runs 17, 39, 61,
						// and so on.
						for (int i = 0; i <= len; i++) {
							hudSprites[1].drawFrame(GameCanvas.graphics, i, 17
									+ i * (hudSprites[1].getFrameWidth(0) + 2),
									21, 0);
							if (i < len) {
								GameCanvas.drawRegion(backgroundImage, 0, 0,
										hudSprites[1].getFrameWidth(0),
										hudSprites[1].getFrameHeight(0), 0, 17
												+ i
												* (hudSprites[1]
														.getFrameWidth(0) + 2),
										21, Graphics.HCENTER | Graphics.VCENTER);
								// Negative round scores are shown as 0.
								drawText(dialogSprites[2],
										0,
										"" + Math.max(game.scores[i], 0),
										17 + i
												* (hudSprites[1]
														.getFrameWidth(0) + 2),
										27,
										Graphics.HCENTER | Graphics.VCENTER);
							}
						}
					} else if (game.type == 1) {
						Sprite effectText = dialogSprites[1];
						if (mode == 5) {
							if (game.units[0].active) {
								// Any exception while scanning the cards is swallowed and the hint
								// is skipped for this frame.
								try {
									int selectedIndex = 0;
									for (int i = 0; i < game.units[0].cards.length; i++) {
										if (game.units[0].cards[i] != null
												&& game.units[0].cards[i].selected) {
											selectedIndex = 1;
											break;
										}
									}
									if (selectedIndex != 0) {
										drawText(effectText, 0, GameCanvas
												.getString(89), 47, 29,
												Graphics.HCENTER | Graphics.VCENTER);
									}
								} catch (Exception e) {
								}
							}
						}
					} else if (game.type == 3) {
						if (phase >= 4 && phase <= 16) {
							if (game.getPlayerCount() > 1) {
								Graphics graphic = GameCanvas.graphics;
								// Frame 38 is used when there is no target, otherwise 26 plus the
								// target index.
								int anim = animTarget == -1 ? 38 : 26 + animTarget;
								hudSprites[2].setMode(0);
								hudSprites[2].drawFrame(graphic, anim,
										sidePadding, contentOffsetX, 0);
								if (animTarget != -1) {
									// blinking cursor on the deck row
									if (menuState2 == 4) {
										// The cursor is visible for 3 of every 6 frames.
										if (GameCanvas.frameCount % 6 < 3) {
											GameCanvas.drawRegion(cursorImage, 0, 0, 29, 41, 0, sidePadding, contentOffsetX + 1, Graphics.TOP | Graphics.LEFT);
										}
									}
								}
								if (mode == 5) {
									if (canInteract()) {
										drawText(dialogSprites[2], 0,
												GameCanvas.getString(88), 47, 29,
												Graphics.HCENTER | Graphics.VCENTER);
									}
								}
							}
						}
					} else if (game.type == 2) {
						drawText(dialogSprites[2], 1, GameCanvas
								.getString(90),
								50, 25, Graphics.HCENTER | Graphics.VCENTER);
						if (game.markers[4] != null) {
							drawIcon(GameCanvas.graphics,
									game.markers[4].sprite,
									game.markers[4].frame, 0,
									Game.markerPositions[4][0],
									Game.markerPositions[4][1]);
						}
					}
				}
				if (game.type == 0) {
					// point bars of both sides
					GameCanvas.graphics
							.setColor(colorsA[colorsA.length - 1]);
					GameCanvas.graphics.fillRect(139, 9, 42, 15);
					GameCanvas.graphics
							.setColor(bottomColors[bottomColors.length - 1]);
					GameCanvas.graphics.fillRect(183, 9, 42, 15);
					GameCanvas.graphics.setColor(borderDark);
					GameCanvas.graphics.drawRect(139, 9, 43, 16);
					GameCanvas.graphics.drawRect(183, 9, 43, 16);
					GameCanvas.graphics.setColor(borderColor);
					GameCanvas.graphics.drawRect(140, 10, 41, 14);
					GameCanvas.graphics.drawRect(184, 10, 41, 14);
					if (game.type == 0) {
						drawText(dialogSprites[1], 0, "" + game.points[0], 161, 17, Graphics.HCENTER | Graphics.VCENTER);
						drawText(dialogSprites[1], 0, ""
								+ game.points[1], 205, 17, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				if (game.getPlayerCount() > 1) {
					drawCharacterRow();
				} else {
					drawItemList2();
				}
			}
		}
		Unit unit = game.getCurrentUnit();
		// bubble cooldowns, capped at three seconds
		countA = Math.min(countA + GameCanvas.frameTime, 3000);
		countB = Math.min(countB + GameCanvas.frameTime, 3000);
		// Make any changes to the display for the current state.
		// "break update" skips the item list drawn after the switch.
		update: {
			switch (phase) {
					case 2:
						if (animTimer.isFinished()) {
							if (animating) {
								updateView(true);
								setLabels(4, 2);
								drawLabels();
							}
						}
						break update;
					case 4:
						if (game.getPlayerCount() > 2 && game.getPlayerCount() < 5 && dragging && dirty) {
						}
						break update;
					case 6:
						// -- show target names from each side within a speech bubble.
						if (elapsed < 4000) {
							// A zero id means that side has no target. Then only the other side's
							// bubble is drawn, with both lines of text.
							if (game.secondId == 0) {
								Unit unit2 = game.getUnit(game.firstId);
								drawSpeechBubble(GameCanvas.getString(300) + "\n" + GameCanvas.getString(301),
										bubbleOffsets[unit2.seat][0],
										bubbleOffsets[unit2.seat][1], true, unit2.seat);
								break;
							}
							if (game.firstId == 0) {
								Unit unit2 = game.getUnit(game.secondId);
								drawSpeechBubble(GameCanvas.getString(302) + "\n" + GameCanvas.getString(303),
										bubbleOffsets[unit2.seat][0],
										bubbleOffsets[unit2.seat][1], true, unit2.seat);
								break;
							}
							Unit unit2 = game.getUnit(game.firstId);
							drawSpeechBubble(GameCanvas.getString(300),
									bubbleOffsets[unit2.seat][0],
									bubbleOffsets[unit2.seat][1], true, unit2.seat);
							Unit unit2b = game.getUnit(game.secondId);
							drawSpeechBubble(GameCanvas.getString(302),
									bubbleOffsets[unit2b.seat][0],
									bubbleOffsets[unit2b.seat][1], true, unit2b.seat);
						}
						break;
					case 7:
						break;
					case 8:
						animating2 = true;
						break update;
					case 9:
						if (game.type != 3 && dirty) {
							if (unit.isIdle()) {
								loadTitleFromState();
							} else if (game.state < 0 && game.type == 0
									&& !unit.isIdle()) {
								// Offer bubbles only show while the countA cooldown is below its
								// 3000 cap. Partner requests use countB the same way.
								if (countA < 3000) {
									// only the first offer of another team is shown
									boolean shown = false;
									for (int i = 1; i < game.units.length; i++) {
										Unit unit2 = game.units[i];
										if (unit2.team != unit.team) {
											for (int j = 0; j < unit2.offers.length; j++) {
												if (unit2.offers[j] != -1 && !shown) {
													shown = true;
													bonusCount = unit2.offers[j] + 1;
													drawSpeechBubble(
															expandTokens(298), bubbleOffsets[unit2.seat][0],
															bubbleOffsets[unit2.seat][1], true, unit2.seat);
												}
											}
										}
									}
								}
								Unit partner;
								// Short-circuit order means getPartner is only called while countB
								// is under 3000.
								if (countB < 3000 && (partner = unit.getPartner()).request != -1) {
									drawSpeechBubble(GameCanvas.getString(299),
											bubbleOffsets[partner.seat][0],
											bubbleOffsets[partner.seat][1], true, partner.seat);
								}
							}
						}
						break update;
					case 10:
						if (game.type != 3 && game.type != 2) {
							if (dirty && unit.isIdle() && !animating2) {
								loadTitleFromState();
							}
						} else {
							animating2 = true;
						}
						// While the unit is idle, coins drop by 10 each frame until negative, then
						// animating2 is set. For example, 25 becomes 15, 5, then -5, and the
						// fourth frame sets the flag.
						if (unit.isIdle()) {
							if (coins >= 0) {
								coins -= 10;
								break update;
							}
							animating2 = true;
							break update;
						}
						animating2 = true;
						break update;
					case 12:
						// round results
						if (dirty) {
							setLabels(4, 3);
							drawTeamPanel();
							drawBattleMenu();
							// The cursor shows on frames 7 to 11 of every 12.
							if (game.type == 0 && GameCanvas.frameCount % 12 > 6) {
								drawSelectionCursor();
							}
							// For type 0 the result text waits until 2000 ticks have passed; other
							// types show it at once.
							if (elapsedTicks > 2000
									|| game.type != 0) {
								String resultText = null;
								if (game.type == 0) {
									// Only indexes 0 to 3 have a score and a result unit.
									if (game.resultIndex <= 3) {
										Unit unit_1 = game.getUnit(game.resultUnits[game.resultIndex]);
										if (game.scores[game.resultIndex] > 0) {
											resultText = GameCanvas.getString(182)
													+ (Math.abs(game.scores[game.resultIndex]))
													+ GameCanvas.getString(183)
													+ GameCanvas.getString(67 + game.resultIndex);
										} else if (game.scores[game.resultIndex] == 0) {
											resultText = GameCanvas.getString(67 + game.resultIndex)
													+ GameCanvas.getString(184);
										} else {
											resultText = GameCanvas.getString(67 + game.resultIndex)
													+ ": " + GameCanvas.getString(186);
										}
										game.computeBonus(unit_1);
										// A bonus text of a single newline counts as no bonus.
										if (!game.bonusText.equals("\n")) {
											resultText += game.bonusText;
										}
										setText(0,
												resultText,
												false,
												1000 + 1500,
												game.textColors[0]);
									}
								}
							}
							// For type 0 the hint waits until all four results have been shown.
							if (game.type == 0 && game.resultIndex < 4) {
								// no confirmation box
							} else {
								if (cardPicker.isFinished()) {
									drawHint();
								}
							}
							drawMarkers();
						}
						if (game.type == 2 && game.ready) {
							game.readyShown = true;
						} else {
							if (game.readyShown) {
								setLabels(-1, 3);
							}
						}
						// This overrides the setLabels(4, 3) above: labels hide once the game is
						// complete.
						if (game.type != 2) {
							if (game.isComplete()) {
								setLabels(-1,3);
							} else {
								setLabels(4, 3);
							}
						}
						break update;
					case 18:
					case 19:
						drawTiledBackground();
						drawBackdrop();
						if (activeOption != null) {
							activeOption.draw();
							activeOption.update();
							if (activeOption == activeButton) {
								drawStarfield();
							}
						}
						break update;
					default:
						break update;
			}

			if (game.getPlayerCount() > 2) {
				if (game.getPlayerCount() < 5) {
					drawItemList();
				}
			}
		}
		if (dirty || needsRedraw) {
			if (phase > 2) {
				// Java precedence groups this as type != 0 OR (canAct AND phase < 10 AND state not
				// 2 or 4), so every non-zero type always gets the menu.
				if (game.type != 0 || unit
						.canAct() && phase < 10
						&& game.state != 2 && game.state != 4) {
					drawCurrentMenu();
				}
			}
		}
		drawInfoBox();
		drawResults();
		
		// This is the only place dirty is cleared, so every early return above leaves it set and
		// the screen is redrawn again next frame.
		if (dirty) {
			drawLabels();
			dirty = false;
		}
		if (!animTimer.isFinished()) {
			animTimer.setPosition(120, 80);
			animTimer.draw();
			animTimer.setPosition(120, 240);
			animTimer.draw();
		}
	}

	/**
	 * For type 1 in mode 8, or when nothing is selected, nothing is drawn. Type 0 shows the team
	 * panel instead of the table.
	 */
	private void drawResults() {
		if (game.type == 1) {
			if (mode == 8) {
				return;
			}
		}
		if (!selected) {
			return;
		}
		if (game.type == 0) {
			drawTeamPanel();
			drawText(dialogSprites[2], -1, GameCanvas.getString(306), GameCanvas
					.screenWidth() >> 1, GameCanvas.screenHeight() - 20,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		int posX = 11;
		int width = 218;
		int height = 62;

		int length = 3;
		// Type 2 gets three 70-wide columns in a 218-wide box and a 62-high bottom panel. The
		// others get two columns, 148 wide at x 46, and a 31-high panel.
		if (game.type != 2) {
			length = 2;
			posX = 46;
			width = 148;
			height = 31;
		}
		Graphics g = GameCanvas.graphics;
		g.setColor(0xFF7E00);
		GameCanvas.drawRegion(backgroundImage, 0, 0, 240,
				160, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.drawRegion(backgroundImage, 0, 0, 240,
				160, 0, 0,
				160, Graphics.TOP | Graphics.LEFT);
		// column titles
		int labelX = posX + 4 + 35;
		drawText(dialogSprites[1], 1, GameCanvas.getString(81),
				labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		labelX += 70;
		if (game.type == 2) {
			drawText(dialogSprites[1], 1, GameCanvas.getString(152),
					labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			drawText(dialogSprites[1], 1, GameCanvas.getString(83),
					labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		}
		labelX += 70;
		if (game.type == 2) {
			drawText(dialogSprites[1], 1, GameCanvas.getString(153),
					labelX, 58, Graphics.HCENTER | Graphics.VCENTER);
		}
		int newOffsetX = posX + 4;
		int newOffsetY = 73;
		int rowCount = 0;
		for (int i = 0; i < game.units.length; i++) {
			// Units with flag 0x20 get no row. Rows are 30 high starting at y 73.
			if ((game.units[i].flags & 0x20) == 0) {
				GameCanvas.drawRegion(backgroundImage, 0, 0, length * 70,
						30, 0, newOffsetX, newOffsetY, Graphics.TOP | Graphics.LEFT);
				drawSpriteAt(game.units[i].portrait, newOffsetX, newOffsetY);
				// This moves to the centre of the second column.
				newOffsetX += 96 + 1 + 4 + 4;
				if (game.type == 2) {
					drawText(dialogSprites[1], 0, "" + game.goals[i], newOffsetX,
							newOffsetY + 15, Graphics.HCENTER | Graphics.VCENTER);
				} else if (game.type == 1) {
					drawText(dialogSprites[1], 0, "" + game.wins[i], newOffsetX,
							newOffsetY + 15, Graphics.HCENTER | Graphics.VCENTER);
				} else if (game.type == 3) {
					setLabels(4, -1);
					drawText(dialogSprites[1], 0,
							"" + game.units[i].getScore(), newOffsetX,
							newOffsetY + 15, Graphics.HCENTER | Graphics.VCENTER);
				}
				// This moves 70 on to the third column.
				newOffsetX += 32 + 32 + 3 + 3;
				// palette: 1 when the goal is met, 2 when it is exceeded
				int index = 0;
				if (game.type == 2) {
					if (game.results[i] == game.goals[i]) {
						index = 1;
					} else if (game.results[i] > game.goals[i]) {
						index = 2;
					}
					drawText(dialogSprites[1], index, "" + game.results[i],
							newOffsetX, newOffsetY + 15, Graphics.HCENTER | Graphics.VCENTER);
				}
				// x goes back to the first column for the next row and for the total row below.
				newOffsetX = posX + 4;
				g.drawLine(posX + 4, newOffsetY, posX + width - 5,
						newOffsetY);
				newOffsetY += 30;
				rowCount++;
			}
		}
		if (game.type == 3) {
			GameCanvas.drawRegion(backgroundImage, 0, 0, length * 70,
					30, 0, newOffsetX, newOffsetY, Graphics.TOP | Graphics.LEFT);
			drawText(dialogSprites[1], 0,
					GameCanvas.getString(87), posX + 4 + 35, newOffsetY + 15, Graphics.HCENTER | Graphics.VCENTER);
			drawText(dialogSprites[1], 0, "" + game.getTotal(), posX + 4 + 35
					+ 70, newOffsetY + 15, Graphics.HCENTER | Graphics.VCENTER);
			g.drawLine(posX + 4, newOffsetY, posX + width - 5,
					newOffsetY);
		}
		// The extra 30 is the header row. For example, 4 rows give 150, and type 3 adds its total
		// row for 180.
		int totalHeight = 30 * (rowCount + 1);
		if (game.type == 3) {
			totalHeight += 30;
		}

		g.drawLine(posX + 70 + 4, 43, posX + 70 + 4,
				totalHeight + 39);
		g.drawLine(posX + 140 + 4, 43, posX + 140 + 4,
				totalHeight + 39);
		drawRoundBox(posX, 43, width, totalHeight, false);
		drawText(dialogSprites[2], -1, GameCanvas.getString(306), 182, 29,
				Graphics.HCENTER | Graphics.VCENTER);
		if (game.type == 3) {
			return;
		}
		drawFilledRoundPanel(11, 216, 218, height);
		if (game.type == 2) {
			// The type 2 panel splits into two lines centred at quarter heights: y 231 and 262 for
			// height 62.
			g.drawLine(15, 216 + (height >> 1),
					224, 216 + (height >> 1));
			drawText(dialogSprites[1], 1,
					GameCanvas.getString(154) + (game.level + 1) + " / " + Game.levelCount,
					GameCanvas.screenWidth() >> 1, 216 + (height >> 2),
					Graphics.HCENTER | Graphics.VCENTER);
			drawText(dialogSprites[1], 1, GameCanvas.getString(155) + game.getScore(), GameCanvas
					.screenWidth() >> 1,
					216 + (height >> 1) + (height >> 2), Graphics.HCENTER
							| Graphics.VCENTER);
		} else if (game.type == 1) {
			drawText(dialogSprites[1], 1,
					GameCanvas.getString(154) + game.level, GameCanvas.screenWidth() >> 1,
					216 + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		setLabels(4, -1);
	}

	
	/**
	 * -1 marks a slot with no button held.
	 */
	private static void resetZones() {
		for (int i = buttonHeld.length - 1; i > -1; i--) {
			buttonHeld[i] = -1;
		}
	}

	/**
	 * Draws a marker for each held button.
	 */
	private void drawMarkers(){
		switch (game.type) {
			case 0:
				// Type 0 uses only the first two slots. Their held value picks one of the five
				// panelLayout positions.
				for (int i = 0; i < 2; i++) {
					if (buttonHeld[i] >= 0) {
							cardPicker.setPosition(panelLayout[buttonHeld[i]][0],
									panelLayout[buttonHeld[i]][1] );
							cardPicker.draw();
					}
				}
				break;
			case 1:
				for (int i = 0; i < 4; i++) {
					if (buttonHeld[i] >= 0) {
						cardPicker.setPosition(markerCoords[0], markerCoords[1] + i
								* 30);
						cardPicker.draw();
					}
				}
				break;
			case 2:
				for (int i = 0; i < 4; i++) {
					if (buttonHeld[i] >= 0) {
						// For types 1 and 2 the slot index picks the row, 30 apart from y 125.
						cardPicker.setPosition(210, 125 + i
								* 30);
						cardPicker.draw();
					}
				}
				break;
			default:
		}
		// The sound plays only on the frame where the picker sits at index 0 with count 1. It is
		// muted unless confirmed2 is set.
		if (cardPicker.getIndex() == 0) {
			if (cardPicker.getCount() == 1) {
				int volume = 0;
				if (confirmed2) {
					volume = 100;
				}
				SoundPlayer.playSound(1, 12,
						1, volume, 0);
			}
		}
		if (!cardPicker.isFinished()) {
			cardPicker.update();
		}
	}

	private static void drawHint() {
		// The hint alternates between palettes 2 and 1, and sits bottom-anchored at y 319.
		if (pulse(500)) {
			dialogSprites[2].setPalette(2);
		} else {
			dialogSprites[2].setPalette(1);
		}
		dialogSprites[2].drawString(GameCanvas.graphics, GameCanvas.getString(1),
				GameCanvas.screenWidth() >> 1, 319, Graphics.BOTTOM
						| Graphics.HCENTER);
	}

}

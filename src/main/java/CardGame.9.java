/**
 * Draws the card game's menu panels, choice dialogs, item and member lists and unit detail views,
 * and unlocks skills from the current mode and state. drawMenu2 picks what to draw from `state`;
 * the helper methods it calls share static fields such as cursor, paused, blink, subState, board
 * and player, and a rowCursor that is created on first use. checkSkillUnlock sets bits in an
 * unlock mask, kept in learned or in counts[currentSlot], and shows the message for the skill it
 * picked. renderCommands replays packed draw commands into the back buffer when bufferDirty is
 * set, and otherwise copies the back buffer to the screen.
 */
public final class CardGame extends GameCanvas {
  public static int[][] levelData;

  public static byte[][] tileData;
  public static byte[][] spriteData;
  public static byte[] rawData;
  public static boolean musicEnabled;
  public static boolean active = true;
  public static int[] menuSelection;
  public static GameState board;
  public static Pile player;
  public static boolean gameOver;
  public static boolean scoreTableShown;
  public static SoundPlayer cardCursor;
  /**
   * Compared with 3 in checkSkillUnlock, where it gates the mode-0 skill at index 3.
   */
  private static byte pendingAction2;
  public static int[][] counts;
  public static int currentSlot;
  public static int cursor;
  public static int resultValue;
  public static int deckSize;
  public static int cursorX;
  public static byte state;
  public static byte phase3;
  public static boolean needsRedraw;
  public static int fadeAlpha;
  /**
   * Value 5 makes state 8 draw the member list. Values 7 and 8 clip card rows to a band and hide
   * or shift cards whose offset is not 0.
   */
  private static int subState;
  /**
   * Added to 6 to pick the text column of an adjustable subMenuTable item in drawMenu2.
   */
  private static int dataColumn;
  /**
   * Menu id used for mode 0 in phase 2, or that id plus 18 once board.round is above 0.
   */
  private static int baseIndex;
  private static int menuId;
  private static SoundPlayer audioPlayer;
  /**
   * Number of rows in the last laid-out menu. drawItemList reuses it as its row count.
   */
  private static int itemCount2;
  public static Sprite[] sprites;

  private static SoundPlayer rowCursor;
  private static boolean autoBattle;
  private static Sprite[] hudSprites;
  private static Sprite[] frameWidgets;
  private static boolean confirmYes;

  /**
   * When above 0, showStatusMessage shows a points message and resets it to 0.
   */
  private static int completedCount;
  /**
   * When odd, the text of the cursor row is drawn with palette 1 instead of 0.
   */
  private static int blink = -1;

  public static Sprite[] bagList;
  public static Sprite[] animSets;
  /**
   * Index 9 is read by drawMenu2, which draws nothing while it holds 1, 2 or 3.
   */
  private static int[] bannerState = new int[12];
  /**
   * While set, cursors are neither drawn nor stepped, and showStatusMessage shows nothing.
   */
  private static boolean paused = false;
  /**
   * drawMenu2 clears this first and sets it again for the states it handles. State 8, unknown
   * states and early returns leave it false.
   */
  private static boolean drawn = false;
  private static int[] hintTextIds = {19, 20, 21};
  /**
   * One row per board.mode. checkSkillUnlock uses a column index as the bit in the unlock mask and
   * passes that column's value as the message id.
   */
  private static int[][] skillIds = {{135, 136, 137, 138, 139, 140}, {131, 132, 133,
      134}, {148, 149, 150, 151}, {143, 144, 145}};
  /**
   * Unlock bit mask used when menuSelection[2] is not 2. In that case the mask lives in
   * counts[currentSlot][7 + board.mode] instead.
   */
  private static int learned = 0;
  /**
   * Commands are stored in groups of three ints. renderCommands decodes the first two ints of each
   * group and reads drawCount groups.
   */
  private static int[] drawCommands;
  private static int drawCount;
  /**
   * In state 9, showStatusMessage shows text 146 once and clears this flag. Unlocking mode 3's
   * first skill also clears it.
   */
  private static boolean alertShown;

  /**
   * 绘制已满足条件的技能列表项
   *
   * @param cards      技能卡片数组
   * @param count      总技能卡数
   * @param selected   当前已选择的技能卡索引
   * @param flags      技能卡标记数组
   * @param startX     起始x坐标
   * @param startY     起始y坐标
   * @param showCursor 是否在选中项上绘制光标
   */
  private static void drawSkillList(Card[] cards, int count, int selected, int[] flags, int startX, int startY, boolean showCursor) {
    // Counts the icons placed on the current row. A wrap resets it to 0.
    int shown = 0;

    for (int idx = 0; idx < count; idx++) {
      // A card is listed only when the bit for its rank is set in flags[suit]. In subState 8,
      // cards with a nonzero offset are also skipped.
      if (cards[idx] != null && (flags[cards[idx].suit] & 1 << cards[idx].rank) != 0 && (
                                                                                      subState != 8 ||
                                                                                          cards[idx].offset == 0)) {
        // Icons sit 13 px apart. With a screen 128 px wide, the seventh icon (shown 6) gives x =
        // startX + 78, and a startX of 45 makes that 123, past 122, so it wraps 14 px down to
        // startX.
        int x = startX + shown * 13;
        int rowY = startY;
        // sprites[2] keeps one bank per suit, selected as suit - 1, and frames from 13 upward for
        // ranks.
        int frame = 13 + cards[idx].rank;
        sprites[2].selectBank(cards[idx].suit - 1);
        if (x > screenWidth() - 6) {
          shown = 0;
          startY += 14;
          x = startX;
          rowY = startY;
        }

        // Limits drawing to a 16 px band centred on the row, so raised or lowered cards are cut at
        // the band edge.
        if (subState == 8 || subState == 7) {
          graphics.setClip(0, rowY - 8, screenWidth(), 16);
        }

        // The card's offset moves it down here; drawUnitDetails subtracts it instead.
        int y = rowY + cards[idx].offset;

        if (selected == idx) {
          // The selected card is raised 4 px. It is marked by cardCursor only when showCursor is
          // set and the game is not paused.
          y -= 4;
          if (showCursor) {
            cardCursor.setIndex(6, -1);
            cardCursor.setPosition(x, y);
            if (!paused) {
              cardCursor.draw();
              cardCursor.step();
            }
          }
        }

        sprites[2].drawFrame(graphics, frame, x, y, 0);
        shown++;
      }
    }

    // Restores the full-screen clip, which the band clips above may have narrowed.
    graphics.setClip(0, 0, screenWidth(), screenHeight());
  }

  /**
   * 绘制详细信息化视图
   */
  private static void drawUnitDetails() {
    // The upper half of the view shows piles[currentUnitIndex]; the lower half shows
    // piles[leftIndex].
    Pile pile = board.piles[currentUnitIndex];
    Pile otherPile = board.piles[leftIndex];
    byte iconId = pile.iconId;

    graphics.setClip(0, 0, screenWidth(), screenHeight());

    clearScreen();
    graphics.setColor(16777215);

    // Draw information box
    for (int box = 0; box < 2; box++) {
      graphics.setClip(panelPositions[box][0], panelPositions[box][1], anchorPoints[box][0], anchorPoints[box][1]);

      for (int row = 0; row < anchorPoints[box][1] / 38; row++) {
        drawBackground(0x0004C4E7);
        fillBox(panelPositions[box][0], panelPositions[box][1] + row * 38, 128, 38);
        drawBackground(0x00FFFFFF);
      }

      drawBackground(0x00FFFFFF);

      graphics.setClip(0, 0, screenWidth(), screenHeight());
      graphics.drawRect(panelPositions[box][0], panelPositions[box][1], anchorPoints[box][0], anchorPoints[box][1]);
      graphics.drawLine(panelPositions[box][0], panelPositions[box][1] + 19, panelPositions[box][0] + 31, panelPositions[box][1] + 19);
      graphics.drawLine(panelPositions[box][0] + 31, panelPositions[box][1], panelPositions[box][0] + 31,
          panelPositions[box][1] + anchorPoints[box][1]
      );
    }

    drawText(bagList[1], 2, getText(158), screenWidth() >> 1, 6, 3);

    // Draw the artwork frame for my unit
    drawText(bagList[0], 0, getText(100), detailPositions[0][0], detailPositions[0][1], 3);

    // A pile that is not visible shows the first default icon instead of its own.
    if (!pile.isVisible()) {
      iconId = board.defaultIcons[0];
    }

    drawIcon(iconId, detailPositions[1][0], detailPositions[1][1]);

    // Draw my unit's skill icons
    int[] indices = pile.suitFlags;
    // Each melds row holds a kind in [0], a rank mask in [1], a suit mask in [2] and a seal mask
    // in [3]. Rows of kind 0 are skipped.
    int[][] flags = pile.melds;
    int startX = detailPositions[2][0];
    int startY = detailPositions[2][1];
    int shown = 0;
    Card card = null;
    for (int idx = 0; idx < 4; idx++) {
      if (flags[idx][0] != 0) {
        int rankMask = flags[idx][1];
        int suitMask = flags[idx][2];
        int sealMask = flags[idx][3];

        // A kind-1 row with rank bit 12 set starts with one icon for rank 12 of suit 2.
        if (flags[idx][0] == 1 && (rankMask & 1 << 12) != 0) {
          int x = startX + shown * 13;
          int rowY = startY;

          if (x > screenWidth() - 6) {
            shown = 0;
            startY += 18;
            x = startX;
            rowY = startY;
          }

          drawCardIcon(graphics, 12, 2, 0, x, rowY);
          shown++;
        }

        // For each suit in the suit mask, ranks 0 to 11 whose bit is set draw their own card. A
        // missing rank is drawn only for kinds 2 and 3 with bit 12 and its seal bit set, using the
        // rank-12 card of suit 2, or of suit 3 when only suitFlags[3] has bit 12.
        for (int suit = 0; suit < 4; suit++) {
          if ((suitMask & 1 << suit) == 0) {
            continue;
          }

          for (int rank = 0; rank < 12; rank++) {
            if ((rankMask & 1 << rank) == 0) {
              int sealed = 0;

              // A missing rank is only drawn when it is covered by the sealed card
              if ((flags[idx][0] == 2 || flags[idx][0] == 3) && (rankMask & 1 << 12) != 0 && (sealMask & 1 << rank) != 0) {
                if ((indices[2] & 1 << 12) != 0) {
                  card = getCard(12, 2);
                } else if ((indices[3] & 1 << 12) != 0) {
                  card = getCard(12, 3);
                }
                sealed = 1;
              }

              if (sealed == 0) {
                continue;
              }
            } else {
              card = getCard(rank, suit);
            }

            // subState 7 hides cards that have an offset. subState 8 draws them 14 px lower, and
            // the offset is then taken back off.
            if (subState != 7 || card.offset == 0) {
              int x = startX + shown * 13;
              int rowY = startY;
              if (x > screenWidth() - 6) {
                shown = 0;
                startY += 18;
                x = startX;
                rowY = startY;
              }

              if (subState == 8 || subState == 7) {
                graphics.setClip(0, rowY - 8, screenWidth(), 16);
              }

              if (subState == 8 && card.offset != 0) {
                rowY += 14;
              }

              int y = rowY +  -card.offset;

              drawCardIcon(graphics, card.rank, card.suit, 0, x, y);
              shown++;
            }
          }
        }
      }
    }

    graphics.setClip(0, 0, screenWidth(), screenHeight());
    // Text 101 followed by board.describe of the pile's card mask, on a second line.
    drawText(bagList[0], 0, getText(101) + "\n" + board.describe(pile.cardMask), detailPositions[3][0], detailPositions[3][1], 3);

    // Draw the other unit
    byte icon;
    if (!otherPile.isVisible()) {
      icon = board.defaultIcons[0];
    } else {
      icon = otherPile.iconId;
    }

    drawIcon(icon, listPositions[0][0], listPositions[0][1]);

    // The other pile's cards go through drawSkillList, with cursor as the selected index. The
    // cursor marker is drawn only while that pile is hidden.
    drawSkillList(otherPile.cards, otherPile.cards.length, cursor, otherPile.cardMask, listPositions[1][0], listPositions[1][1], !otherPile.isVisible());
    drawText(bagList[0], 0, getText(101) + "\n" + board.describe(otherPile.cardMask), listPositions[2][0], listPositions[2][1], 3);

    // A visible pile shows text 102 with its points. A hidden one shows text 103.
    if (otherPile.isVisible()) {
      drawText(bagList[0], 0, getText(102) + " " + otherPile.points, listPositions[3][0], listPositions[3][1], 3);
    } else {
      drawText(bagList[0], 0, getText(103), listPositions[3][0], listPositions[3][1], 3);
    }

    // Prompt text 304 switches between palettes 2 and 1 by isBlinkPhase(500), and only appears
    // while the other pile is hidden.
    if (!paused && !otherPile.isVisible()) {
      if (isBlinkPhase(500)) {
        bagList[1].setPalette(2);
      } else {
        bagList[1].setPalette(1);
      }

      bagList[1].drawString(graphics, getText(304), screenWidth() >> 1, 159, 33);
    }
  }

  /**
   * Draw item/member list
   */
  private static void drawMemberList() {
    // Rows are 28 px tall and centred on y 80. With 3 active piles, top = 80 - (84 >> 1) = 38.
    int top = 0;
    int col;
    int textY;
    Pile pile;
    Card[] cards;

    // Draw item list box
    top = 80 - (board.activeCount() * 28 >> 1);

    clearScreen();
    drawText(bagList[1], 1, getText(99), screenWidth() >> 1, 6, 3);
    graphics.setColor(16777215);

    for (int unit = 0; unit < board.piles.length; unit++) {
      // Piles with status bit 0x10 get no row and take no space.
      if ((board.piles[unit].status & 0x10) == 0) {
        // deckSize is compared with the raw pile index, skipped piles included, to place
        // rowCursor.
        if (deckSize == unit) {
          rowCursor.setPosition(40, top + 4);
        }

        // The icon is clipped to a 136 × 10 strip at the top of the row.
        graphics.setClip(10, top, 136, 10);
        drawIcon(board.piles[unit].iconId, 10, top);
        graphics.setClip(0, 0, screenWidth(), screenHeight());

        pile = board.piles[unit];
        textY = top + 10;
        col = 0;
        cards = pile.cards;
        int[][] flags = pile.melds;
        // Cards start 18 px below the top of the row.
        textY += 8;
        col = 0;

        // The first pass draws melded cards. The second draws cards that are neither melded by
        // value nor by index, continuing on the same line, so melded cards come first.
        for (int idx = 0; idx < cards.length; idx++) {
          if (cards[idx] != null && GameState.isMelded(flags, cards[idx])) {
            int anchor = 0;
            int rowY = textY;
            int frame = 13 + cards[idx].getRank();
            sprites[2].selectBank(cards[idx].getSuit() - 1);
            int x = 16 + col * 13;
            int y = rowY;

            // Wraps once x + 6 exceeds 146: col 9 gives x = 133, while col 10 gives 146 + 6 = 152,
            // so each line holds 10 cards and the next starts 16 px lower.
            if (x + 6 > 146) {
              x = 16;
              col = 0;
              textY += 16;
              rowY = textY;
              y = rowY;
            }

            sprites[2].drawFrame(graphics, frame, x, y, anchor);
            col++;
          }
        }

        for (int idx = 0; idx < cards.length; idx++) {
          if (cards[idx] != null && !GameState.isMelded(flags, cards[idx]) && !GameState.isMeldedIndex(flags, idx)) {
            int anchor = 0;
            int rowY = textY;
            int frame = 13 + cards[idx].getRank();
            sprites[2].selectBank(cards[idx].getSuit() - 1);
            int x = 16 + col * 13;
            int y = rowY;

            if (x + 6 > 146) {
              x = 16;
              col = 0;
              textY += 16;
              rowY = textY;
              y = rowY;
            }

            sprites[2].drawFrame(graphics, frame, x, y, anchor);
            col++;
          }
        }

        // Rows are spaced a fixed 28 px, whatever extra lines the cards wrapped onto.
        top += 28;
      }
    }

    // The cursor is drawn once, after the loop, at the position set for the deckSize row.
    rowCursor.draw();
    rowCursor.update();

    drawContinuePrompt();
  }

  /**
   * Draw ability list box
   */
  private static void drawItemList() {
    byte zero = 0;
    int centerX = screenWidth() >> 1;
    Sprite textSprite = bagList[0];
    drawPanelFrame();

    // Rows are 10 px apart and centred on the panel's middle near y 97. With 3 items, the first
    // row is 97 - 15 + 5 = 87.
    int rowY = 97 - (itemCount2 * 10 >> 1) + 5;

    for (int row = 0; row < itemCount2; row++) {
      // The cursor row flashes with palette 1 on odd blink values, unless paused.
      if (row == cursor && !paused && (blink & 1) != 0) {
        textSprite.setPalette(1);
      } else {
        textSprite.setPalette(zero);
      }

      if (row == cursor && !paused) {
        graphics.setColor(colors[0]);
        graphics.fillRect(64, rowY - 4, 0, 8);

        // 绘制光标图标
        if (rowCursor == null) {
          // rowCursor is created on the first frame that has a cursor row. It is positioned and
          // drawn only from the next frame on.
          frameWidgets[3] = new Sprite();
          frameWidgets[3].load(loadResource(3), 0);
          rowCursor = new SoundPlayer(frameWidgets[3], zero, zero);
          rowCursor.setIndex(zero, -1);
        } else {
          rowCursor.setPosition(24, rowY);
          rowCursor.draw();
          rowCursor.step();
        }
      }

      // Option values map to text ids 51 upward.
      textSprite.drawString(graphics, getText(50 + player.options[row] + 1), centerX, rowY, 3);
      rowY += 10;
    }
  }

  /**
   * Check and add acquired skill
   */
  private static void checkSkillUnlock() {
    // Skills unlock only while active and with phase3 above 7.
    if (!active) {
      return;
    }

    if (phase3 <= 7) {
      return;
    }

    int unlockedSkill = -1;
    int spare = 0;
    int skillUnlockFlags;

    // The mask comes from learned unless menuSelection[2] is 2, in which case it comes from the
    // slot's counts. It is written back to the same place at the end.
    if (menuSelection[2] != 2) {
      skillUnlockFlags = learned;
    } else {
      skillUnlockFlags = counts[currentSlot][7 + board.mode];
    }

    // Unlock abilities according to the current state
    switch (board.mode) {
      // Each mode walks its skillIds row and only looks at bits still clear. If several conditions
      // hold in one call, every matching bit is set, but only the last index's id is shown. In
      // state 0, index 0 unlocks whenever lastWinner is negative, and index 4 only once round is
      // above 0.
      case 0:
        for (int i = 0; i < skillIds[0].length; i++) {
          if ((skillUnlockFlags & 1 << i) == 0) {
            if (state == 5 && i == 1) {
              unlockedSkill = skillIds[0][i];
              skillUnlockFlags |= 1 << i;
            } else if (state == 0) {
              if (board.lastWinner < 0) {
                if (board.round > 0 && i == 4) {
                  unlockedSkill = skillIds[0][i];
                  skillUnlockFlags |= 1 << i;
                } else if (i == 0) {
                  unlockedSkill = skillIds[0][i];
                  skillUnlockFlags |= 1 << i;
                }
              } else if (board.lastWinner >= 0) {
                if (board.firstOption) {
                  if (i == 3 && pendingAction2 >= 3) {
                    unlockedSkill = skillIds[0][i];
                    skillUnlockFlags |= 1 << i;
                  }
                } else if (!board.firstOption) {
                  if (i == 2) {
                    unlockedSkill = skillIds[0][i];
                    skillUnlockFlags |= 1 << i;
                  }
                }
              }
            } else if (state == 6 && i == 5) {
              unlockedSkill = skillIds[0][i];
              skillUnlockFlags |= 1 << i;
            }
          }
        }

        break;
      // In state 5, index 1 needs a round above 0 and a current pile that is ready, while index 2
      // needs round 0. State 7 unlocks index 0 and state 8 unlocks index 3.
      case 1:
        for (int i = 0; i < skillIds[1].length; i++) {
          if ((skillUnlockFlags & 1 << i) == 0) {
            if (state == 5) {
              if (i == 1 && board.round > 0) {
                if (board.currentPile().ready) {
                  unlockedSkill = skillIds[1][i];
                  skillUnlockFlags |= 1 << i;
                }
              } else if (i == 2 && board.round < 1) {
                unlockedSkill = skillIds[1][i];
                skillUnlockFlags |= 1 << i;
              }
            } else if (state == 7 && i == 0) {
              unlockedSkill = skillIds[1][i];
              skillUnlockFlags |= 1 << i;
            } else if (state == 8 && i == 3) {
              unlockedSkill = skillIds[1][i];
              skillUnlockFlags |= 1 << i;
            }
          }
        }

        break;
      // In state 5, round 0 gives index 2, the last round with player holding one card gives index
      // 3, and the rounds between give index 1. State 1 gives index 0.
      case 2:
        for (int i = 0; i < skillIds[2].length; i++) {
          if ((skillUnlockFlags & 1 << i) == 0) {
            if (state == 5) {
              if (board.round == 0 && i == 2) {
                unlockedSkill = skillIds[2][i];
                skillUnlockFlags |= 1 << i;
              } else if (board.round == GameState.roundCount - 1 && player.cardCount() == 1 && i == 3) {
                unlockedSkill = skillIds[2][i];
                skillUnlockFlags |= 1 << i;
              } else if (i == 1 && board.round > 0 && board.round < GameState.roundCount - 1) {
                unlockedSkill = skillIds[2][i];
                skillUnlockFlags |= 1 << i;
              }
            } else if (state == 1 && i == 0) {
              unlockedSkill = skillIds[2][i];
              skillUnlockFlags |= 1 << i;
            }
          }
        }

        break;
      // State 9 unlocks index 0 and clears alertShown. State 5 unlocks index 1.
      case 3:
        for (int i = 0; i < skillIds[3].length; i++) {
          if ((skillUnlockFlags & 1 << i) == 0) {
            if (state == 9 && i == 0) {
              alertShown = false;
              unlockedSkill = skillIds[3][i];
              skillUnlockFlags |= 1 << i;
            } else if (state == 5 && i == 1) {
              unlockedSkill = skillIds[3][i];
              skillUnlockFlags |= 1 << i;
            }
          }
        }

        break;
    }

    if (menuSelection[2] != 2) {
      learned = skillUnlockFlags;
    } else {
      counts[currentSlot][7 + board.mode] = skillUnlockFlags;
    }

    // -1 means no new bit was set in this call, so no message is shown.
    if (unlockedSkill != -1) {
      showTextMessage(3, unlockedSkill, false, 3000);
    }
  }

  /**
   * Create status message
   */
  private static void refreshMessage() {
    // Shows the status message for the pile whose turn it is.
    showStatusMessage(board.currentPile());
  }

  /**
   * Show message box of status
   */
  private static void showStatusMessage(Pile pile) {
    if (paused) {
      return;
    }

    // completedCount takes priority over the state 9 alert. Each source is reset once its text is
    // built.
    String text = "";

    // Check and print various status texts
    if (completedCount > 0) {
      if (pile.isVisible()) {
        text = getText(147) + " " + pile.points;
      } else {
        text = getText(145);
      }

      completedCount = 0;
    } else if (state == 9 && alertShown) {
      text = getText(146);
      alertShown = false;
    }

    if (!text.equals("")) {
      showMessage(1, text, false, 3000, 0);
    }
  }

  /**
   * 调用j2ME渲染指令
   */
  private static void renderCommands(boolean forced) {
    System.currentTimeMillis();
    int drawIndex;
    // drawCount is read once, as the number of command groups to replay.
    int drawTotal = drawCount;

    // 调用渲染 API
    if (bufferDirty) {
      // On a dirty frame the buffer is cleared to black and rebuilt, and the screen copy waits for
      // a later call.
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, screenWidth(), screenHeight());

      for (drawIndex = 0; drawIndex < drawTotal; drawIndex++) {
        // First int: x in the low 16 bits, y in the high 16. Second int: hudSprites index in the
        // low 8 bits, frame in bits 16 to 23, and the last argument in the top 8 bits. For
        // example, 0x00280010 gives x 16 and y 40.
        hudSprites[drawCommands[drawIndex * 3 + 1] & 0xFF].drawFrame(bufferGraphics,
            (drawCommands[drawIndex * 3 + 1] >> 16) & 0xFF, drawCommands[drawIndex * 3] & 0xFFFF, (
                drawCommands[drawIndex * 3] >> 16
            ) & 0xFFFF, drawCommands[drawIndex * 3 + 1] >>> 24
        );
        Sprite.finishDraw(hudSprites[drawCommands[drawIndex * 3 + 1] & 0xFF]);
      }

      bufferDirty = false;
    } else try {
      // Anchor 20 is Graphics.TOP | LEFT, so the buffer is drawn from the top-left corner.
      // Exceptions from this copy are ignored.
      drawImage(backBuffer, 0, 0, 20);
    } catch (Exception ignored) {
    }

  }

  /**
   * Sets the font palette from the second argument, then draws with w as the anchor.
   */
  private static void drawText(Sprite font, int sprite, String str, int x, int y, int w) {
    font.setPalette(sprite);
    font.drawString(graphics, str, x, y, w);
  }

  private static void drawTextFull(Sprite font, int sprite, String str, int x, int y, int w, int paddingX, int paddingY, int wpadding) {
    drawWrappedText(font, sprite, str, x, y, w, paddingX, 0, -1, wpadding);
  }

  /**
   * Draws the overlay for the current state. Each branch that draws ends with the clip reset to
   * the full screen.
   */
  private static void drawMenu2() {
    Sprite textSprite;
    int centerX;

    // Nothing is drawn while bannerState[9] is 1 to 3.
    if (bannerState != null && bannerState[9] >= 1 && bannerState[9] <= 3) {
      // An active banner phase blocks all menu drawing.
      return;
    }

    drawn = false;

    // No menu appears once the game is over, during auto battle, or in phase3 18 or 19.
    if (gameOver || autoBattle || phase3 == 18 || phase3 == 19) {
      return;
    }

    // Waits until audioPlayer is done or has reached frame 5.
    if (!audioPlayer.isDone()) {
      if (audioPlayer.getFrame() < 5) {
        return;
      }
    }

    // interface rendering
    switch (state) {
      // State 9 falls through into the state 0 menu.
      case 9:
        drawn = true;
        // state 9 continues with the menu of state 0
      case 0:
        drawn = true;

        if (needsRedraw) {
          centerX = screenWidth() >> 1;
          textSprite = bagList[0];

          // In mode 0, phase 2 uses baseIndex (plus 18 after round 0), and phase 4 uses menu 4,
          // plus 1 for each option set. Other phases keep the previous menuId. Mode 3 resets the
          // clip and returns without drawing a panel.
          switch (board.mode) {
            case 0:
              if (board.phase() == 2) {
                int offset;
                if (board.round > 0) {
                  offset = 18;
                } else {
                  offset = 0;
                }
                menuId = offset + baseIndex;
              } else if (board.phase() == 4) {
                menuId = 4;
                if (board.firstOption) {
                  menuId++;
                }
                if (board.secondOption) {
                  menuId++;
                }
              }
              break;
            case 1:
              menuId = 13;
              break;
            case 2:
              menuId = 16;
              break;
            case 3:
              graphics.setClip(0, 0, screenWidth(), screenHeight());
              return;
            default:
              break;
          }

          drawPanelFrame();

          // A subMenuTable row has six header entries followed by the ids of its item rows, so a row
          // of length 9 gives three items.
          itemCount2 = subMenuTable[menuId].length - 6;

          // The panel spans y 72 to 123, so its middle is near 97. With 4 items, rows start at 97
          // - 20 + 5 = 82.
          int rowY = 97 - (itemCount2 * 10 >> 1) + 5;


          for (int i = 0; i < itemCount2; i++) {
            if (i == cursor && !paused) {
              int anchor = 0;
              graphics.setColor(colors[0]);
              graphics.fillRect(64, rowY - 4, 0, 8);

              // Draw the arrows on the left and right sides of the selected item
              if (subMenuTable[subMenuTable[menuId][i + 6]][3] == 1) {
                // An item whose header [3] is 1 is adjustable and gets left and right arrows. The
                // arrows move 2 px outward while the matching key states are negative.
                int offsetL = 0;
                if (keyStates[3] >= 0 && keyStates[10] >= 0 || i != cursor) {
                  offsetL = 0;
                } else {
                  offsetL = -2;
                }
                int offsetR = 0;
                if (keyStates[4] >= 0 && keyStates[12] >= 0 || i != cursor) {
                  offsetR = 0;
                } else {
                  offsetR = 2;
                }
                int arrowFrame = 0;
                int color = 0xFF0000;
                if (frameCount % 12 > 6) {
                  color = 0xFFFFFF;
                }
                // Each arrow is drawn twice: a size-8 copy in 0xE86838 behind a size-4 copy whose
                // colour flips from red to white when frameCount % 12 is above 6.
                drawArrow(arrowFrame, 49 + offsetL, (rowY - 2) - 2, 8, 0xE86838);
                drawArrow(arrowFrame, 48 + offsetL, rowY - 2, 4, color);
                arrowFrame++;
                drawArrow(arrowFrame, 79 + offsetR, (rowY - 2) - 2, 8, 0xE86838);
                drawArrow(arrowFrame, 80 + offsetR, rowY - 2, 4, color);
              }

              // Draw the cursor icon
              if (rowCursor == null) {
                // Created the same way as in drawItemList.
                frameWidgets[3] = new Sprite();


                frameWidgets[3].load(loadResource(3), 0);
                rowCursor = new SoundPlayer(
                    frameWidgets[3], anchor, anchor
                );
                rowCursor.setIndex(anchor, -1);
              } else {
                rowCursor.setPosition(24, rowY);
                rowCursor.draw();
                rowCursor.step();
              }

              if ((blink & 1) != 0) {
                textSprite.setPalette(1);
              } else {
                textSprite.setPalette(0);
              }
            } else {
              textSprite.setPalette(0);
            }

            String id;

            //Draw item

            if (subMenuTable[subMenuTable[menuId][i + 6]][3] == 1) {
              // Adjustable items take their text from column 6 + dataColumn; other items use
              // column 1.
              id = getText(subMenuTable[subMenuTable[menuId][i + 6]][6 + dataColumn]);
            } else {
              id = getText(subMenuTable[subMenuTable[menuId][i + 6]][1]);
            }

            textSprite.drawString(graphics, id, centerX, rowY, 3);
            rowY += 10;
          }
        }

        break;
      case 1:
        drawn = true;

        if (needsRedraw) {
          centerX = screenWidth() >> 1;
          textSprite = bagList[1];
          // Menu 16 is drawn with bagList[1], and rows here advance 12 px.
          menuId = 16;
          drawPanelFrame();
          itemCount2 = subMenuTable[menuId].length - 6;
          int rowY = 97 - (itemCount2 * 10 >> 1) + 5;

          for (int i = 0; i < itemCount2; i++) {
            String k = null;

            // The adjustable row shows the cursor value itself as a number.
            if (subMenuTable[subMenuTable[menuId][i + 6]][3] == 1) {
              if (!paused) {
                textSprite.setPalette(1);
              }
              k = "" + cursor;
            } else {
              textSprite.setPalette(0);
              k = getText(subMenuTable[subMenuTable[menuId][i + 6]][1]);
            }

            textSprite.drawString(graphics, k, centerX, rowY, 3);

            if (subMenuTable[subMenuTable[menuId][i + 6]][3] == 1 && !paused) {
              int color = 0xFF0000;
              int chkJump = 0;
              // The left arrow shows while cursor > chkJump and the right one while cursor < maxCursor.
              // When player is the dealer and limit() > 1, the lower bound rises to 1 if limit()
              // equals the tally total. The upper bound drops by one when cursor plus that total
              // equals limit() - 1.
              int maxCursor = board.limit();
              int totalUnits = board.tally[1] + board.tally[2] + board.tally[3];

              // For example, with limit() 3, a tally total of 3 and player as dealer, chkJump
              // becomes 1, so the left arrow disappears at cursor 1.
              if (maxCursor > 1 && player.seat == board.dealer) {
                if (maxCursor == totalUnits) {
                  chkJump++;
                }
                if (cursor + totalUnits == maxCursor - 1) {
                  maxCursor--;
                }
              }
              if (frameCount % 12 > 6) {
                color = 0xFFFFFF;
              }

              // Draw the left arrow
              if (cursor > chkJump) {
                int x = 48;
                int y = (rowY - 2) - 3;
                int frame = 0;
                int transform = 0;
                if (keyStates[3] < 0 || keyStates[10] < 0) {
                  x -= 2;
                }
                drawArrow(frame, transform + x, y, 7, 0xE86838);
                y = (rowY - 2) - 2;
                drawArrow(frame, transform + x, y, 4, color);
              }

              // Draw the right arrow
              if (cursor < maxCursor) {
                int x = 80;
                int y = (rowY - 2) - 4;
                int frame = 1;
                int transform2 = 0;
                if (keyStates[4] < 0 || keyStates[12] < 0) {
                  x += 2;
                }
                drawArrow(frame, transform2 + (x - 1), y, 8, 0xE86838);
                y = (rowY - 2) - 2;
                drawArrow(frame, transform2 + x, y, 4, color);
              }
            }

            rowY += 12;
          }
        }

        break;
      case 2:
        drawn = true;
        // Yes/no dialog; confirmYes chooses which answer is highlighted.
        drawChoiceDialog(getText(104), getText(172), getText(173), confirmYes);
        break;
      case 3:
        drawn = true;
        drawChoiceDialog(getText(105), getText(172), getText(173), confirmYes);
        break;
      case 4:
        drawn = true;
        Pile current;
        // Only in mode 3 on player's own turn. Stage 2 resets the cursor and fade, sorts the hand
        // and moves to state 5. Otherwise, once cursorX is -1, it moves to state 9 and checks for
        // skill unlocks.
        if (board.mode == 3) {
          if ((current = board.currentPile()) == player) {
            if (GameState.stage == 2) {
              cursor = 0;
              fadeAlpha = 0;

              // Compacting runs before the sort, which covers indices 0 to cardCount(), and again
              // after it.
              compactArray(current.cards);
              sortCards(current, current.cards, 4, 0, current.cardCount());
              compactArray(current.cards);

              setState2(5);
            } else if (cursorX == -1) {
              compactArray(current.cards);
              setState2(9);
              checkSkillUnlock();
            }
          }
        }
        break;
      case 5:
        drawn = true;
        break;
      case 6:
        drawn = true;
        drawItemList();
        break;
      case 7:
        drawn = true;
        cardCursor.setIndex(6, -1);
        // Cursor values other than 0 and 1 leave the cursor where it was last placed.
        if (cursor == 0) {
          cardCursor.setPosition(57, 100);
        } else if (cursor == 1) {
          cardCursor.setPosition(71, 100);
        }
        // The cursor is hidden while paused or while the score table is shown.
        if (!paused) {
          if (!scoreTableShown) {
            cardCursor.draw();
            cardCursor.step();
          }
        }
        break;
      case 8:
        // drawn stays false for this view. subState 5 picks the member list; any other value picks
        // the unit details.
        drawn = false;
        if (subState == 5) {
          drawMemberList();
        } else {
          drawUnitDetails();
        }
        break;
      default:
        break;
    }
    // restore
    graphics.setClip(0, 0, screenWidth(), screenHeight());
  }

  private static void drawPanelFrame() {
    // Draws a 100 × 51 panel at (14, 72) and clips to its inside, inset by margin on every side.
    // With margin 4, the clip is (18, 76, 92, 43).
    graphics.setClip(0, 0, screenWidth(), screenHeight());

    // Draw Frame
    drawPanel(14, 72, 100, 51);

    // Limit drawing to the inside of the frame
    graphics.setClip(14 + margin, 72 + margin, 100 - (margin << 1), 51 - (margin << 1));
  }
  /**
   * Width and height of the two detail boxes in drawUnitDetails.
   */
  private static int[][] anchorPoints = {
      {127, 38}, {127, 38}
  };
  /**
   * Top-left corners of those two boxes.
   */
  private static int[][] panelPositions = {
      {0, 20}, {0, 80}
  };
  /**
   * Own-unit positions in drawUnitDetails: title, icon, start of the card icons, and description
   * text.
   */
  private static int[][] detailPositions = {
      {64, 74}, {6, 83}, {39, 90}, {16, 108}
  };
  /**
   * Other-unit positions: icon, start of the card list, description, and points text.
   */
  private static int[][] listPositions = {
      {6, 23}, {39, 34}, {16, 48}, {64, 14}
  };

  private static int[][] cardLinks = {
      {2, -2, 5, 4, 4, 3, 1}, {3, -2, 0, 7, 7, 0, 2}, {6, -2, 3, 0, 0, 1, 3},
      {5, -2, 6, 2, 2, 2, 0}
  };
  private static int[][] iconTable = {
      {165, 4}, {171, 0}, {168, 2}, {159, 6}
  };
  /**
   * colors[0] fills the highlight behind the cursor row.
   */
  private static int[] colors = new int[]{13034493, 16777215, 13034493,
      2442853
  };
  /**
   * Inset in pixels between the panel edge and the clip set by drawPanelFrame.
   */
  private static int margin = 4;
  /**
   * Index into board.piles of the unit drawn in the lower half of drawUnitDetails.
   */
  private static int leftIndex;
  /**
   * Index into board.piles of the unit drawn in the upper half of drawUnitDetails.
   */
  private static int currentUnitIndex;
}

public final class GameScreen extends GameCanvas {
   private static int savedValue;
   public static int[] scoreBoard;
   private String statusText;
   private static int[] flags = new int[76];
   private int[] animState = new int[12];
   private boolean inputLocked = false;
   static Sprite[] hudSprites;
   public boolean confirmed2;
   private boolean confirmed;
   private int stepCounter;
   private int screenState;
   public byte phase;
   private byte counter;
   public byte mode;
   private byte levelByte;
   public Game game;
   public Unit player;
   private String lastText;
   public boolean dirty;
   private boolean needsRedraw;
   private int timer;
   static boolean debugMode2;
   public boolean selected;
   public static GameScreen instance;
   SoundPlayer cardPicker;
   SoundPlayer cursor2;
   private SoundPlayer animTimer;
   boolean deviceFlag;
   /**
    * -1 means no confirm press is pending.
    */
   private static int comboTimer = -1;
   /**
    * Shared cursor for every mode. Modes reset it to 0 when they hand off.
    */
   public static int selectedIndex2;
   private static int difficulty;
   private static int baseIndex;
   private static int itemType;
   private static int itemCount;
   private static int menuState2;
   private static int animTicks;
   private int focusIndex2 = -1;
   private int inputCooldown;
   private int cursorPos2 = -1;
   private int dirCount = 0;
   private int lastSelection;
   public static int currentMode;
   private static int bestSlotMask;
   private static int activeUnit;
   private static int activeSlot;
   private static int extraValue;
   public static int animTarget;
   public static int currentLevel;
   public static Unit leftPanel;

   /**
    * Reads this frame's key slots for the current mode. A slot reads as pressed when negative, and
    * most actions accept either of two slots. Returns false on paths that send a command, change
    * state or end a selection phase; otherwise returns true.
    */
   private boolean handleInput() {
      // Slot 16 toggles selected once phase is past 7. While selected is set, all other input is
      // ignored.
      if (GameCanvas.keyStates[16] < 0 && this.phase > 7) {
         this.selected = !this.selected;
      }
      if (this.selected) {
         setLabels(4, -1);
         return true;
      } else {
         modeSwitch:
         switch(this.mode) {
            case 0:
               // comboTimer debounces the confirm keys in this mode and in mode 6. It is -1 when
               // idle. A press sets it to 0. The next five calls count it from 0 to 5 and return
               // early. The action fires only on the first later call where slots 18, 5 and 11 are
               // all released. If a key is still held when the count reaches 5, the count restarts
               // from 0.
               if (comboTimer > -1 && comboTimer < 5) {
                  comboTimer++;
                  return true;
               } else {
                  if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                     if (comboTimer >= 5) {
                        comboTimer = -1;
                        this.cursorPos2 = this.dirCount = 0;
                        // menuTable[itemType][6 + selectedIndex2] is the index of the highlighted
                        // entry, and column 3 of that entry picks how confirming it behaves.
                        if (menuTable[menuTable[itemType][6 + selectedIndex2]][3] == 0) {
                           baseIndex = selectedIndex2 + 1;
                           selectedIndex2 = 0;
                        } else if (menuTable[menuTable[itemType][6 + selectedIndex2]][3] == 5) {
                           if (menuTable[menuTable[itemType][6 + selectedIndex2]][1] == 40) {
                              this.mode = 6;
                              itemCount = this.player.getOptionCount();
                           } else {
                              if ((byte)menuTable[menuTable[itemType][6 + selectedIndex2]][2] != 11) {
                                 this.player.sendCommand((byte)menuTable[menuTable[itemType][6 + selectedIndex2]][2]);
                                 return false;
                              }
                              this.setState(3);
                           }
                           selectedIndex2 = 0;
                        } else if (menuTable[menuTable[itemType][6 + selectedIndex2]][3] == 1) {
                           // For kind 1 entries, the chosen option offset is added to the command
                           // byte from column 2. The offset is then cleared for the next entry.
                           this.player.sendCommand((byte)(menuTable[menuTable[itemType][6 + selectedIndex2]][2] + difficulty));
                           difficulty = 0;
                           return false;
                        }
                     } else if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                        if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                           // Slot 19 steps back to the row stored in column 0, but only for rows
                           // whose column 5 is not -1.
                           if (GameCanvas.keyStates[19] < 0 && menuTable[itemType][5] != -1) {
                              baseIndex = menuTable[itemType][0];
                              selectedIndex2 = 0;
                           }
                        } else if (++selectedIndex2 > itemCount - 1) {
                           selectedIndex2 = 0;
                        }
                     } else if (--selectedIndex2 < 0) {
                        selectedIndex2 = itemCount - 1;
                     }
                  } else {
                     comboTimer = 0;
                  }

                  if (menuTable[menuTable[itemType][6 + selectedIndex2]][3] == 1) {
                     // An entry holds its options after six header columns. For example, an entry
                     // of length 9 has 3 options.
                     int optionCount = menuTable[menuTable[itemType][6 + selectedIndex2]].length - 6;
                     if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                        // The && short-circuits, so difficulty is only incremented when slot 4 or
                        // 12 is pressed. It wraps within 0 .. optionCount - 1.
                        if ((GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) && ++difficulty > optionCount - 1) {
                           difficulty = 0;
                        }
                     } else if (--difficulty < 0) {
                        difficulty = optionCount - 1;
                     }
                  }

                  this.dirty = true;
                  break;
               }
            case 1: {
               int total = this.game.getTrickCount();
               int heldCount = this.game.bids[1] + this.game.bids[2] + this.game.bids[3];
               if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                  if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                     if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                        --selectedIndex2;
                        // The dealer, when more than one trick is dealt, may not pick a bid that
                        // makes the sum equal total, so the cursor jumps over that value. Example:
                        // total 5 and heldCount 3 forbid 2. Stepping down from 3 lands on 1, and
                        // stepping up from 1 lands on 3.
                        if (this.player.seat == this.game.dealer && total > 1 && selectedIndex2 + heldCount == total) {
                           // With heldCount equal to total, the forbidden value is 0, so stepping
                           // down onto it moves up to 1 instead.
                           if (selectedIndex2 == 0 && heldCount == total) {
                              ++selectedIndex2;
                           } else {
                              --selectedIndex2;
                           }
                        }

                        selectedIndex2 = Math.max(0, selectedIndex2);
                     }
                  } else {
                     ++selectedIndex2;
                     if (this.player.seat == this.game.dealer && total > 1 && selectedIndex2 + heldCount == total) {
                        // With heldCount 0, the forbidden value is total itself, so stepping up
                        // onto it moves back to total - 1.
                        if (heldCount != 0) {
                           ++selectedIndex2;
                        } else {
                           --selectedIndex2;
                        }
                     }

                     selectedIndex2 = Math.min(total, selectedIndex2);
                  }

                  // Math.max or Math.min can push the cursor back onto the forbidden 0, so the
                  // dealer rule is checked again after clamping.
                  if (this.player.seat == this.game.dealer && total > 1 && selectedIndex2 + heldCount == total && selectedIndex2 == 0 && heldCount == total) {
                     ++selectedIndex2;
                  }
                  break;
               }

               // The bid is stored in the player's own seat before command 20 is sent.
               this.cursorPos2 = 2;
               this.game.bids[this.player.seat] = selectedIndex2;
               this.player.sendCommand((byte) 20);
               return false;
            }
            case 2:
               if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                  if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                     if (this.confirmed) {
                        this.player.sendCommand((byte) 17);
                        return false;
                     }

                     // Cancelling clears the chosen card and deselects the highest-indexed
                     // selected card. It then returns to mode levelByte at menuState2 1.
                     this.game.getCurrentPlayer().selectedCard = -1;
                     Card[] hand = this.game.getCurrentPlayer().hand;

                     for(int i = hand.length - 1; i > -1; --i) {
                        if (hand[i] != null && hand[i].selected) {
                           hand[i].selected = false;
                           break;
                        }
                     }

                     this.focusIndex2 = -1;
                     this.mode = this.levelByte;
                     menuState2 = 1;
                  }
               } else {
                  // Any of the four movement slots flips the yes/no choice. The confirm slots act
                  // on it.
                  this.confirmed = !this.confirmed;
                  this.needsRedraw = true;
               }
               break;
            case 3:
               if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                  if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                     if (this.confirmed) {
                        this.player.sendCommand((byte) 11);
                        return false;
                     }

                     // Declining sends command 12 and goes back to state 0. Accepting sends
                     // command 11.
                     this.player.sendCommand((byte) 12);
                     this.setState(0);
                     this.dirty = true;
                  }
               } else {
                  this.confirmed = !this.confirmed;
                  this.needsRedraw = true;
               }
               break;
            case 5: {
               setLabels(4, -1);
               Unit unit = this.game.getCurrentPlayer();
               Card[] cards = unit.getCards();
               itemCount = cards.length;
               if (menuState2 == 2) {
                  boolean allClear = true;

                  // Slide the selected cards; act on them once all have finished moving.
                  for(int i = 0; i < cards.length; ++i) {
                     // Each selected card slides 6 units per frame until its weight is -37 or
                     // less. For example, starting from 0 it takes seven frames: 0, -6, ..., -36,
                     // -42. The action runs only once no card moved this frame.
                     if (cards[i] != null && cards[i].selected && cards[i].weight > -37) {
                        cards[i].weight -= 6;
                        allClear = false;
                     }
                  }

                  if (allClear) {
                     switch(this.game.actionType) {
                        case 0:
                        case 2:
                           return false;
                        case 1: {
                           int found = -1;

                           for (int i = cards.length - 1; i > -1; i--) {
                              if (cards[i] != null && cards[i].selected) {
                                 found = i;
                                 break;
                              }
                           }

                           if (found != -1) {
                              this.game.pendingIndex = -1;
                              this.dropTile(unit, found);
                              this.enterState((byte) 13);
                              return false;
                           } else {
                              return true;
                           }
                        }
                        case 3:
                           // Each pass picks the highest-indexed card still selected, so
                           // extraValue cards are taken one at a time.
                           for (int i = 0; i < extraValue; ++i) {
                              for (int j = cards.length - 1; j >= 0; --j) {
                                 if (cards[j] != null && cards[j].selected) {
                                    this.pickTile(unit, j);
                                    break;
                                 }
                              }
                           }

                           this.compactArray(cards);
                           // The number of picked cards is kept in currentLevel before extraValue
                           // is cleared.
                           currentLevel = extraValue;
                           extraValue = 0;
                           this.reset();
                           Game.nextState = 3;
                           return false;
                     }
                  }
               } else if (menuState2 == 1) {
                  for(int i = 0; i < cards.length; ++i) {
                     if (cards[i] != null && cards[i].selected) {
                        setLabels(4, 1);
                        break;
                     }
                  }

                  if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                     if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                           if (GameCanvas.keyStates[19] < 0) {
                              switch(this.game.actionType) {
                                 // Action types 0 and 2 need at least one selected card before the
                                 // slide starts. Without one, the key press is ignored.
                                 case 0:
                                 case 2:
                                    int length = cards.length;

                                    while(true) {
                                       --length;
                                       if (length < 0) {
                                          break modeSwitch;
                                       }

                                       if (cards[length] != null && cards[length].selected) {
                                          break;
                                       }
                                    }

                                    menuState2 = 2;
                                    break modeSwitch;
                                 case 1:
                                    break;
                                 // The inner break falls through to the selection check below, so
                                 // type 3 can also reach state 2 through a selected card.
                                 case 3:
                                    if (extraValue > 0) {
                                       menuState2 = 2;
                                    }
                                    break;
                                 default:
                                    break modeSwitch;
                              }

                              int lastSel = -1;

                              for(int i = cards.length - 1; i > -1; --i) {
                                 if (cards[i] != null && cards[i].selected) {
                                    lastSel = i;
                                    break;
                                 }
                              }

                              if (lastSel != -1) {
                                 menuState2 = 2;
                                 unit.actionReady = false;
                              }
                           } else if (GameCanvas.keyStates[17] < 0) {
                              if (this.game.actionType == 1) {
                                 int lastSel = -1;

                                 for(int i = cards.length - 1; i > -1; --i) {
                                    if (cards[i] != null && cards[i].selected) {
                                       lastSel = i;
                                       break;
                                    }
                                 }

                                 if (lastSel != -1 && this.game.getCurrentPlayer().actionReady) {
                                    this.reset();
                                    this.game.getCurrentPlayer().selectedCard = (byte)lastSel;
                                    this.setState(2);
                                 }
                              } else if (this.game.actionType == 3 && extraValue == 0 && canInteract()) {
                                 leftPanel = this.player;
                                 Game.nextState = 4;
                                 this.reset();
                                 return false;
                              }
                           }
                        } else {
                           int selectedCount = 0;
                           boolean pickFlag = false;
                           if (selectedIndex2 < cards.length) {
                              switch(this.game.actionType) {
                                 case 0:
                                 case 3:
                                    pickFlag = true;
                                    break;
                                 case 1:
                                 case 2: {
                                    int lastHeld = -1;
                                    int length = cards.length;

                                    while(--length >= 0) {
                                       if (cards[length] != null && cards[length].selected) {
                                          ++selectedCount;
                                          lastHeld = length;
                                       }
                                    }

                                    // In action types 1 and 2, once a card is selected, only the
                                    // lowest-indexed selected card can be toggled. Presses on any
                                    // other card are ignored.
                                    if (selectedCount >= 1 && lastHeld != selectedIndex2) {
                                       break;
                                    }

                                    // The playable mask has one bit per hand index. A card whose
                                    // bit is clear is not toggled; a message explains why.
                                    if (this.game.actionType == 2 && (this.game.getPlayableMask(this.player) & 1 << selectedIndex2) == 0) {
                                       byte leadSuit = this.game.tableCards[this.game.leadIndex].getSuitCode();
                                       Card topCard = this.game.getTopCard();
                                       // The selection state is reset before showing the message,
                                       // unless input is locked.
                                       if (!this.inputLocked) {
                                          this.reset();
                                       }

                                       // If the player holds the lead suit, the message names that
                                       // suit. Otherwise, the messages depend on how many cards of
                                       // tableCards[4]'s suit the player holds.
                                       if (cards[selectedIndex2].getSuitCode() != leadSuit) {
                                          if (this.player.countSuit(leadSuit) != 0) {
                                             showMessage(1, new StringBuffer().append(GameCanvas.getText(330))
                                                   .append(GameCanvas.getText(leadSuit + 332)).toString(), false, 3000, -1);
                                             break;
                                          }

                                          int trumpCount;
                                          // With more than one card of that suit, text 337 is
                                          // shown if the top card is of that suit and one of the
                                          // player's cards of that suit outranks it. In every
                                          // other case, text 336 is shown.
                                          if ((trumpCount = this.player.countSuit(this.game.tableCards[4].getSuitCode())) > 1) {
                                             byte trumpSuit = this.game.tableCards[4].getSuitCode();
                                             boolean canBeat = false;
                                             if (topCard.getSuitCode() == trumpSuit) {
                                                for (int i = 0; i < cards.length; ++i) {
                                                   if (cards[i] != null && cards[i].getSuitCode() == trumpSuit
                                                         && Game.rankValue(topCard.getKind()) < Game.rankValue(cards[i].getKind())) {
                                                      canBeat = true;
                                                   }
                                                }
                                             }

                                             if (canBeat) {
                                                showMessage(1, GameCanvas.getText(337), false, 3000, -1);
                                                break;
                                             }

                                             showMessage(1, GameCanvas.getText(336), false, 3000, -1);
                                             break;
                                          }

                                          // With exactly one such card, text 336 is shown. With
                                          // none, no message is shown.
                                          if (trumpCount == 1) {
                                             showMessage(1, GameCanvas.getText(336), false, 3000, -1);
                                          }
                                          break;
                                       }

                                       // A card of the same suit as the top card but of lower rank
                                       // shows text 331.
                                       if (topCard != null && Game.rankValue(cards[selectedIndex2].getKind()) < Game.rankValue(topCard.getKind())
                                             && Game.rankValue(cards[selectedIndex2].getSuitCode()) == Game.rankValue(topCard.getSuitCode())) {
                                          showMessage(1, GameCanvas.getText(331), false, 3000, -1);
                                       }
                                       break;
                                    }

                                    pickFlag = true;
                                    break;
                                 }
                                 default:
                                    break;
                              }

                              if (pickFlag) {
                                 cards[selectedIndex2].selected = !cards[selectedIndex2].selected;
                                 if (this.game.actionType == 1) {
                                    // The card's readiness decides whether slot 17 may play it.
                                    if (cards[selectedIndex2].selected) {
                                       int index = selectedIndex2;
                                       Unit unitCopy = unit;
                                       GameScreen self = GameScreen.this;
                                       boolean result;
                                       check: {
                                          // Kind 12 never makes the unit ready.
                                          if (unitCopy.hand[index].kind == 12) {
                                             result = false;
                                          } else if (self.checkTileOutcome(unitCopy, index) == 1) {
                                             if (self.game.remaining > 0) {
                                                self.game.updatePlayable(unitCopy.handMask, unitCopy.playable, unitCopy.claimed);
                                                result = true;
                                             } else {
                                                result = false;
                                             }
                                          } else {
                                             byte kindCode;
                                             int limit;
                                             int maxKind;
                                             // Recompute the playable set as if this card were not in the hand.
                                             unitCopy.handMask[unitCopy.hand[index].suit] &= ~(1 << unitCopy.hand[index].kind);
                                             self.game.updatePlayable(unitCopy.handMask, unitCopy.playable, unitCopy.claimed);
                                             unitCopy.handMask[unitCopy.hand[index].suit] |= 1 << unitCopy.hand[index].kind;
                                             kindCode = 0;
                                             limit = self.game.highestKind(unitCopy.playable);
                                             maxKind = 4;
                                             // More than two playable cards left without this one
                                             // means it is not ready.
                                             if (Game.countBits(unitCopy.playable) > 2) {
                                                result = false;
                                             } else {
                                                if (Game.countBits(unitCopy.playable) > 0) {
                                                   kindCode = Card.toKindValue(unitCopy.hand[index].kind);
                                                   if (unitCopy.hand[index].kind == 12 || Game.containsCard(unitCopy.claimed, unitCopy.hand[index])) {
                                                      result = false;
                                                      break check;
                                                   }
                                                }

                                                if (Game.extendedRules) {
                                                   maxKind = 12;
                                                }

                                                // maxKind is 4, or 12 under extendedRules. The
                                                // highest playable kind must stay below that value,
                                                // and some must remain in game.remaining.
                                                if (kindCode < Card.toKindValue(12) + 1 && limit < Card.toKindValue(maxKind) && self.game.remaining > 0) {
                                                   result = true;
                                                } else {
                                                   result = false;
                                                }
                                             }
                                          }
                                       }
                                       unit.actionReady = result;

                                       this.focusIndex2 = selectedIndex2;
                                    } else {
                                       unit.actionReady = false;
                                       this.focusIndex2 = -1;
                                    }
                                 }

                                 // Action type 3 counts picks in extraValue, capped at 3 with
                                 // multiPick and at 1 otherwise.
                                 if (this.game.actionType == 3) {
                                    if (cards[selectedIndex2].selected) {
                                       ++extraValue;
                                       int maxPick;
                                       if (Game.multiPick) {
                                          maxPick = 3;
                                       } else {
                                          maxPick = 1;
                                       }

                                       // Going over the cap clears the lowest-indexed other pick,
                                       // so the newest pick stays. Example: with a cap of 1,
                                       // selecting A and then B clears A and leaves extraValue at
                                       // 1.
                                       if (extraValue > maxPick) {
                                          for(int i = 0; i < cards.length; ++i) {
                                             if (cards[i] != null && cards[selectedIndex2] != cards[i] && cards[i].selected) {
                                                cards[i].selected = false;
                                                --extraValue;
                                                break;
                                             }
                                          }
                                       }
                                    } else {
                                       --extraValue;
                                    }
                                 }
                              }
                           }

                           // The key click is silent unless confirmed2 is set.
                           SoundPlayer.playSound(1, 11, 1, this.confirmed2 ? 100 : 0, 0);
                        }
                     } else {
                        // Moving skips empty slots, so at least one slot must be non-null for the
                        // loop to stop. Type 3 leaves bounds to updateScrollDown instead of
                        // wrapping.
                        do {
                           ++selectedIndex2;
                           if (this.game.actionType == 3) {
                              this.updateScrollDown();
                           } else if (selectedIndex2 > itemCount - 1) {
                              selectedIndex2 = 0;
                           }
                        } while(cards[selectedIndex2] == null);

                        // In action type 1, a focused card travels with the cursor. It is swapped
                        // into each new position, and the focus follows it.
                        if (this.game.actionType == 1 && this.focusIndex2 != -1) {
                           swapTiles(cards, selectedIndex2, this.focusIndex2);
                           this.focusIndex2 = selectedIndex2;
                        }
                     }
                  } else {
                     do {
                        --selectedIndex2;
                        if (this.game.actionType == 3) {
                           this.updateScrollUp();
                        } else if (selectedIndex2 < 0) {
                           selectedIndex2 = itemCount - 1;
                        }
                     } while(cards[selectedIndex2] == null);

                     if (this.game.actionType == 1 && this.focusIndex2 != -1) {
                        swapTiles(cards, selectedIndex2, this.focusIndex2);
                        this.focusIndex2 = selectedIndex2;
                     }
                  }
               }
               break;
            }
            case 6:
               // Labels are refreshed only while animState[9] is 0 or above 3.
               if (this.animState[9] > 3 || this.animState[9] == 0) {
                  setLabels(4, 5);
               }
               if (comboTimer > -1 && comboTimer < 5) {
                  comboTimer++;
                  return true;
               }
               if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                  if (comboTimer >= 5) {
                     comboTimer = -1;
                     // Confirming takes the highlighted option, sends command 2 and returns to
                     // state 0. Slot 19 backs out without sending anything.
                     this.player.choice = this.player.options[selectedIndex2];
                     this.player.sendCommand((byte) 2);
                     this.setState(0);
                     return false;
                  }
                  if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                     if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                        if (GameCanvas.keyStates[19] < 0) {
                           setLabels(4, -1);
                           this.setState(0);
                        }
                        break;
                     }
                     if (++selectedIndex2 > itemCount - 1) {
                        selectedIndex2 = 0;
                     }
                     break;
                  }
                  if (--selectedIndex2 < 0) {
                     selectedIndex2 = itemCount - 1;
                  }
                  break;
               }
               comboTimer = 0;
               break;
            case 7:
               if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                  if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                     if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                        // Index 0 is the first of the two choices. Confirming passes that to
                        // selectNextTile and moves on to state 14.
                        if (selectedIndex2 == 0) {
                           this.selectNextTile(this.game.getCurrentPlayer(), true);
                        } else {
                           this.selectNextTile(this.game.getCurrentPlayer(), false);
                        }

                        selectedIndex2 = 0;
                        this.enterState((byte) 14);
                        return false;
                     }
                  } else {
                     selectedIndex2 = 1;
                  }
               } else {
                  selectedIndex2 = 0;
               }
               break;
            case 8: {
               setLabels(4, -1);
               Unit unit = this.game.players[activeUnit];
               int bit = 1 << activeUnit;
               Card held = null;
               if (lastSelection != -1) {
                  held = unit.hand[lastSelection];
               }

               if (menuState2 == 5) {
                  setLabels(4, 3);
                  if (GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[19] < 0) {
                     if (!this.hasRemainingTiles()) {
                        this.resetBoardState();
                        return false;
                     }

                     // Resuming starts at activeSlot and advances until a slot has a tile. Running
                     // out of slots resets the board.
                     activeUnit = activeSlot;
                     if (!this.findNextTile()) {
                        do {
                           if (!this.advanceActiveSlot()) {
                              this.resetBoardState();
                              return false;
                           }
                        } while(!this.findNextTile());
                     }

                     this.animTimer.play(1, 1);
                     menuState2 = 6;
                  }
               } else if (menuState2 == 6) {
                  if (unit.isAutomatic()) {
                     if (selectedIndex2 < unit.hand.length) {
                        // Automatic units test one hand index every 200 ms, counted down by
                        // frameTime.
                        this.inputCooldown -= GameCanvas.frameTime;
                        if (this.inputCooldown < 0) {
                           if (unit.hand[selectedIndex2] != null && !Game.containsCard(unit.claimed, unit.hand[selectedIndex2]) && !Game.containsIndex(unit.claimed, selectedIndex2) && this.tryPlaceTile(unit.hand[selectedIndex2])) {
                              unit.hand[selectedIndex2].weight = 1;
                              lastSelection = selectedIndex2;
                              menuState2 = 7;
                              return true;
                           }

                           ++selectedIndex2;
                           this.inputCooldown = 200;
                        }
                        break;
                     }
                  } else {
                     setLabels(4, 3);
                     if (GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[19] >= 0) {
                        // With no playable cards, there is nothing to move to or place.
                        if (Game.countBits(unit.playable) <= 0) {
                           return true;
                        }

                        if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                           if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                              // The post-decrement tests the old index and then searches below it
                              // for a non-null playable card. If none is found, the loop exits
                              // with the index below 0.
                              while(selectedIndex2-- > -1 && (selectedIndex2 < 0 || selectedIndex2 >= unit.hand.length || unit.hand[selectedIndex2] == null || (unit.playable[unit.hand[selectedIndex2].suit] & 1 << unit.hand[selectedIndex2].kind) == 0)) {
                              }

                              // Wrap to the end and search downward from there.
                              if (selectedIndex2 < 0) {
                                 selectedIndex2 = unit.hand.length - 1;

                                 do {
                                    --selectedIndex2;
                                 } while(unit.hand[selectedIndex2] == null);

                                 if (selectedIndex2 < 0) {
                                    selectedIndex2 = 0;
                                    break;
                                 }

                                 while((unit.playable[unit.hand[selectedIndex2].suit] & 1 << unit.hand[selectedIndex2].kind) == 0) {
                                    --selectedIndex2;
                                 }
                              }
                           }
                        } else {
                           // Same as the downward search, but upward. An index at or past the end
                           // wraps to the first playable card.
                           while(selectedIndex2++ < unit.hand.length && (selectedIndex2 < 0 || selectedIndex2 >= unit.hand.length || unit.hand[selectedIndex2] == null || (unit.playable[unit.hand[selectedIndex2].suit] & 1 << unit.hand[selectedIndex2].kind) == 0)) {
                           }

                           if (selectedIndex2 >= unit.hand.length) {
                              selectedIndex2 = 0;
                              while((unit.playable[unit.hand[selectedIndex2].suit] & 1 << unit.hand[selectedIndex2].kind) == 0) {
                                 ++selectedIndex2;
                              }
                           }
                        }

                        // A placement needs a confirm key, a valid non-null unclaimed card, and
                        // tryPlaceTile accepting it.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 || selectedIndex2 < 0 || selectedIndex2 > unit.hand.length - 1 || unit.hand[selectedIndex2] == null || Game.containsCard(unit.claimed, unit.hand[selectedIndex2]) || !this.tryPlaceTile(unit.hand[selectedIndex2])) {
                           break;
                        }

                        unit.hand[selectedIndex2].weight = 1;
                        lastSelection = selectedIndex2;
                        menuState2 = 7;
                        return true;
                     }
                  }

                  // If this unit has no tile and no unit has placed one yet (bestSlotMask is 0),
                  // move to the next slot. When no slot is left, the round ends.
                  if (!this.findNextTile() && bestSlotMask == 0) {
                     do {
                        if (!this.advanceActiveSlot()) {
                           return false;
                        }
                     } while(!this.findNextTile());
                  }
               } else if (menuState2 == 7) {
                  // The placed card grows 3 per frame until it reaches 33. From 1 that takes
                  // eleven frames (1, 4, ..., 31, 34). This runs twice: once in state 7 and once
                  // in state 8.
                  held.weight += 3;
                  if (held.weight >= 33) {
                     held.weight = 1;
                     menuState2 = 8;
                  }
               } else if (menuState2 == 8) {
                  held.weight += 3;
                  if (held.weight >= 33) {
                     held.weight = 0;
                     // Only after the second pass is the card removed from the playable set,
                     // marked in claimed, and the unit's bit recorded in bestSlotMask.
                     unit.playable[held.suit] &= ~(1 << held.kind);
                     this.game.markPlayed(unit.claimed, 1 << lastSelection, 0, 0);
                     if ((bestSlotMask & bit) == 0) {
                        bestSlotMask |= bit;
                     }

                     // Advance to the next playable card. The search stops at the last slot, and
                     // reaching it wraps the cursor to 0.
                     do {
                        ++selectedIndex2;
                     } while((unit.hand[selectedIndex2] == null || (unit.playable[unit.hand[selectedIndex2].suit] & 1 << unit.hand[selectedIndex2].kind) == 0) && selectedIndex2 < unit.hand.length - 1);

                     if (selectedIndex2 >= unit.hand.length - 1) {
                        selectedIndex2 = 0;
                     }

                     menuState2 = 6;
                  }
               }
               break;
            }
            case 9: {
               this.unlockItems();
               this.showCurrentState();
               this.dirty = true;
               Unit unit = this.game.getCurrentPlayer();
               Card[] cards = unit.getCards();
               itemCount = cards.length;
               setLabels(4, -1);
               if (menuState2 == 3) {
                  if (GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0) {
                     if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                           if (GameCanvas.keyStates[19] < 0) {
                              // Confirming unlocks the first locked card and starts a 350 ms wait
                              // before game.status becomes 2.
                              for(int i = 0; i < cards.length; ++i) {
                                 if (cards[i] != null && cards[i].locked) {
                                    cards[i].locked = false;
                                    animTarget = cards[i].getKind();
                                    animTicks = 350;
                                    menuState2 = 4;
                                    return true;
                                 }
                              }
                           }
                        } else {
                           // Only one card can be locked at a time. Locking a card clears every
                           // other lock.
                           for(int i = 0; i < cards.length; ++i) {
                              if (cards[i] != null && i != selectedIndex2) {
                                 cards[i].locked = false;
                              }
                           }

                           cards[selectedIndex2].locked = !cards[selectedIndex2].locked;
                        }
                     } else {
                        do {
                           ++selectedIndex2;
                           this.updateScrollDown();
                        } while(cards[selectedIndex2] == null);
                     }
                  } else {
                     do {
                        --selectedIndex2;
                        this.updateScrollUp();
                     } while(cards[selectedIndex2] == null);
                  }

                  for(int i = 0; i < cards.length; ++i) {
                     if (cards[i] != null && cards[i].locked) {
                        setLabels(4, 1);
                        break;
                     }
                  }
               } else if (menuState2 == 4) {
                  // animTicks counts down by frameTime, so the wait is in milliseconds, not
                  // frames.
                  if (animTicks > 0) {
                     animTicks -= GameCanvas.frameTime;
                     return true;
                  }

                  this.game.status = 2;
                  menuState2 = -1;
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
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: main menu, quick game, the first game of the list (the betting game, game 0), then one
 * whole round played to its scoring, the human seat's moves made with key presses.
 */
public class QuickGameBettingTest {
    private static final GameScreen screen() {
        return GameScreen.instance;
    }

    @Test
    public void quickMatchOfTheBettingGameIsPlayedThroughARoundToItsScoring() throws Exception {
        Menus.boot();
        // Fire opens "Quick game" (first row), fire again takes the first game of the list.
        for (long end = System.currentTimeMillis() + 10000; GameCanvas.gameState == 9
                && System.currentTimeMillis() < end;) {
            Thread.sleep(400);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitState(11, 10000));
        assertEquals(0, screen().cardState[3]);
        // State 11 loads the match, then waits for a key.
        for (long end = System.currentTimeMillis() + 15000; GameCanvas.gameState == 11
                && System.currentTimeMillis() < end;) {
            Thread.sleep(300);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitState(14, 5000));
        final Board game = screen().game;
        assertEquals(0, game.role);
        // Every call starts at the seat after the dealer, however the call before it ended (a
        // cut, an accept or a decline): the turn is read as each call (0 to 5) begins.
        final String[] wrongStart = {null};
        Thread watcher = new Thread() {
            public void run() {
                for (int call = -1; wrongStart[0] == null; ) {
                    int now = game.stage == 4 && game.moveKind <= 5 ? game.moveKind : -1;
                    try {
                        if (now >= 0 && now != call) {
                            Thread.sleep(10);
                            if (game.turnIndex != (game.leaderIndex + 1) % 4) {
                                wrongStart[0] = "call " + now + " starts at seat " + game.turnIndex
                                        + ", dealer " + game.leaderIndex;
                            }
                        }
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                    call = now;
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();

        boolean tableToggled = false;
        boolean scored = false;
        int before = -1;
        Card changed = null;
        int swaps = 0;
        // A seat with a strong hand cuts, so a deal may end with no change round; a deal takes
        // about a minute, and several are played until one has changed cards.
        for (long end = System.currentTimeMillis() + 300000; !(scored && swaps > 0) && System.currentTimeMillis() < end;) {
            Thread.sleep(250);
            GameScreen s = screen();
            if (s.phase == 9 && game.getActiveUnit() == s.player && s.mode == 0 && changed != null) {
                // The change round has swapped every marked card for a new one.
                for (int seat = 0; seat < 4; seat++) {
                    for (Card card : game.hands[seat].pieces) {
                        assertTrue(card != changed && (card == null || !card.selected));
                    }
                }
                changed = null;
                swaps++;
            }
            if (s.phase == 9 && game.getActiveUnit() == s.player) {
                if (s.mode == 0 && !tableToggled) {
                    // '*' shows the score table on the human's turn and hides it again. A press
                    // made while a banner still runs is not read, so it is repeated.
                    for (int i = 0; i < 20 && !s.selected; i++) {
                        Phone.press(Phone.STAR);
                    }
                    assertTrue(s.selected);
                    for (int i = 0; i < 20 && s.selected; i++) {
                        Phone.press(Phone.STAR);
                    }
                    assertFalse(s.selected);
                    tableToggled = true;
                } else if (s.mode == 0) {
                    // The first entry changes cards in the mus stage, passes or accepts in the
                    // betting stages.
                    Phone.press(Phone.FIRE);
                } else if (s.mode == 5) {
                    // Discard: mark the card under the cursor, then confirm with the right soft key.
                    boolean marked = false;
                    for (int i = 0; i < s.player.pieces.length; i++) {
                        marked |= s.player.pieces[i] != null && s.player.pieces[i].selected;
                    }
                    if (marked) {
                        changed = s.player.pieces[GameScreen.selectedIndex2];
                    }
                    Phone.press(marked ? Phone.SOFT_RIGHT : Phone.FIRE);
                } else if (s.mode == 3 || s.mode == 6) {
                    Phone.press(Phone.FIRE);
                }
            } else if (s.phase == 12) {
                if (before < 0) {
                    before = points(game);
                    checkShowdown(game);
                }
                Phone.press(Phone.FIRE);
            } else if (before >= 0) {
                scored = true;
            }
        }
        watcher.interrupt();
        assertEquals(null, wrongStart[0]);
        assertTrue("a round reached its scoring", scored);
        assertTrue("a change round swapped the marked cards", swaps > 0);
        assertTrue("the '*' key was tried on a human turn", tableToggled);
        assertTrue("the round added points", points(game) > before);

        // Code 13137 ends the match as lost (phase 19); its result page leaves for the menus.
        for (int i = 0; i < 3 && screen().phase != 19; i++) {
            Phone.digits("13137");
            Phone.press(Phone.STAR);
        }
        assertEquals(19, screen().phase);
        for (long end = System.currentTimeMillis() + 10000; GameCanvas.gameState == 14
                && System.currentTimeMillis() < end;) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitState(9, 10000));
    }

    /** Points, games and match wins of both sides in one number that only grows. */
    private static int points(Board game) {
        return game.totals[0] + game.totals[1] + 100 * (game.totals[2] + game.totals[3])
                + 10000 * (game.totals[4] + game.totals[5]);
    }

    /**
     * At the showdown every seat still holds its four cards, and the first two stages go to the
     * highest and the lowest hand (ties to the seat nearer the dealer's marker).
     */
    private static void checkShowdown(Board game) {
        for (int seat = 0; seat < 4; seat++) {
            for (int i = 0; i < 4; i++) {
                assertNotNull(game.hands[seat].pieces[i]);
            }
        }
        assertEquals(best(game, true), game.callWinners[0]);
        assertEquals(best(game, false), game.callWinners[1]);
    }

    private static int best(Board game, boolean high) {
        int best = 0;
        for (int seat = 1; seat < 4; seat++) {
            int cmp = compare(sorted(game.hands[seat], high), sorted(game.hands[best], high));
            if ((high ? cmp > 0 : cmp < 0)
                    || cmp == 0 && game.distanceFromMarker(seat) < game.distanceFromMarker(best)) {
                best = seat;
            }
        }
        return best;
    }

    /** Mapped card values, highest first for the high stage, lowest first for the low one. */
    private static int[] sorted(Unit hand, boolean high) {
        int[] v = new int[4];
        for (int i = 0; i < 4; i++) {
            v[i] = hand.pieces[i].getAdjustedRank();
        }
        java.util.Arrays.sort(v);
        if (high) {
            for (int i = 0; i < 2; i++) {
                int t = v[i];
                v[i] = v[3 - i];
                v[3 - i] = t;
            }
        }
        return v;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 4; i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return 0;
    }
}

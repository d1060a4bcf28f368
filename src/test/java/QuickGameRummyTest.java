import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/**
 * Job: quick game of the rummy (game 1) from the main menu, through one whole round to its
 * scoring; the human seat draws, picks cards, discards and closes with key presses. A round of
 * four seats can take minutes, so the human's hand is stacked from the stock at its first turn
 * (two melds and a card worth less than 5): it can then close at its second turn, unless a
 * computer seat closes first.
 */
public class QuickGameRummyTest {
    @Test
    public void quickRummyRoundIsPlayedAndScored() throws Exception {
        Menus.boot();
        // Quick game, then the second game of its list.
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(11, 5000));
        // The loading steps run one per frame; then any key starts the match.
        GameScreen screen = GameScreen.instance;
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState == 11 && System.currentTimeMillis() < end) {
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        assertTrue(Phone.waitState(14, 5000));
        assertEquals(1, screen.game.role);

        boolean stacked = false;
        int humanTurns = 0;
        int[] expected = null;
        end = System.currentTimeMillis() + 300000;
        while (expected == null && System.currentTimeMillis() < end) {
            Board game = screen.game;
            Unit player = screen.player;
            if (screen.phase == 12) {
                // Round end: every seat still in play is charged what its unmelded cards are
                // worth; the seat that closed (retryCount) has its own rule.
                int[] before = game.points.clone();
                expected = game.points.clone();
                int charged = 0;
                for (int k = 0; k < game.hands.length; k++) {
                    Unit hand = game.hands[k];
                    if ((hand.cooldown & 0x30) == 0 && k != GameScreen.retryCount) {
                        expected[k] += leftover(hand);
                        charged += leftover(hand);
                    }
                }
                assertTrue("the other seats hold unmelded cards", charged > 0);
                // Fire (once the round-end wipe is over) adds the scores and stays on the table.
                for (int i = 0; i < 20 && !GameScreen.scoresReady; i++) {
                    Phone.press(Phone.FIRE);
                }
                assertTrue("the round was scored", GameScreen.scoresReady);
                assertEquals(12, screen.phase);
                for (int k = 0; k < game.hands.length; k++) {
                    if (k != GameScreen.retryCount) {
                        assertEquals("points of seat " + k, expected[k], game.points[k]);
                    }
                }
                // The Results page: a row per seat still shown, its charge in this round and its
                // total (after the three column titles).
                List<String> texts = Menus.drawnTexts("drawRoundResults");
                int row = 3;
                for (int k = 0; k < game.hands.length; k++) {
                    if ((game.hands[k].cooldown & 32) == 0) {
                        assertEquals("charge of seat " + k, "" + (game.points[k] - before[k]), texts.get(row++));
                        assertEquals("total of seat " + k, "" + game.points[k], texts.get(row++));
                    }
                }
            } else if (screen.phase == 9 && screen.mode == 8) {
                // Laying off after a close: the next deal starts its first pass again. Fire
                // starts it, the right soft key passes.
                assertEquals("pass count after a close", 0, game.round);
                Phone.press(Phone.FIRE);
                Phone.press(Phone.SOFT_RIGHT);
            } else if (screen.phase == 9 && screen.mode == 2) {
                // Closing asks yes/no: up turns it to yes, fire confirms.
                Phone.press(screen.confirmed ? Phone.FIRE : Phone.UP);
            } else if (screen.phase == 9 && game.getActiveUnit() == player && screen.mode == 7) {
                // Tips are on (the default): the draw tip (text 131) opens at the first draw.
                assertTrue(humanTurns > 0 || Menus.waitFor(() -> Phone.tipShown()
                        && ((int[]) Menus.get("animState"))[2] == 131, 2000));
                if (!stacked) {
                    // The stock may lack the cards this turn; the next turn tries again.
                    stacked = stackHand(game, player);
                }
                // Draw from the stock: right, then fire.
                Phone.press(Phone.RIGHT);
                Phone.press(Phone.FIRE);
                humanTurns++;
            } else if (screen.phase == 9 && game.getActiveUnit() == player && screen.mode == 5) {
                // The cursor starts on the card just drawn: fire picks it, '#' closes when the
                // game allows it, otherwise the right soft key throws it.
                Phone.press(Phone.FIRE);
                Phone.press(player.ready ? Phone.POUND : Phone.SOFT_RIGHT);
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the human seat played", humanTurns > 0);
        assertTrue("the round reached its scoring", expected != null);
    }

    /** Sum of the card values of the hand's unmelded cards (its leftover bits). */
    private static int leftover(Unit hand) {
        int sum = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int kind = 0; kind < 13; kind++) {
                if ((hand.totals[suit] & 1 << kind) != 0 && (kind < 12 || suit >= 2)) {
                    sum += Card.toCardRank(kind);
                }
            }
        }
        return sum;
    }

    /**
     * Stacks the human's hand from its own cards and the stock, so that it can close at its
     * second turn: a run of three, three of a kind and a card worth less than 5 (kinds 0 to 3), the
     * most that a close may leave unmelded. The cards given back go to the
     * stock; no card is in two places. False when the cards at hand do not allow it.
     */
    private static boolean stackHand(Board game, Unit player) {
        java.util.List<Card> pool = new java.util.ArrayList<Card>();
        for (int i = 0; i < player.pieces.length; i++) {
            if (player.pieces[i] != null) {
                pool.add(player.pieces[i]);
            }
        }
        for (int i = 0; i < game.tiles.length; i++) {
            if (game.tiles[i].visible && game.tiles[i] != game.discards[1]) {
                pool.add(game.tiles[i]);
            }
        }
        Card[] hand = null;
        for (int suit = 0; suit < 4 && hand == null; suit++) {
            for (int first = 0; first < 10 && hand == null; first++) {
                Card[] run = {find(pool, first, suit), find(pool, first + 1, suit), find(pool, first + 2, suit)};
                if (run[0] == null || run[1] == null || run[2] == null) {
                    continue;
                }
                for (int kind = 0; kind < 12 && hand == null; kind++) {
                    java.util.List<Card> set = new java.util.ArrayList<Card>();
                    for (int s = 0; s < 4; s++) {
                        Card c = find(pool, kind, s);
                        if (c != null && c != run[0] && c != run[1] && c != run[2] && set.size() < 3) {
                            set.add(c);
                        }
                    }
                    if (set.size() < 3) {
                        continue;
                    }
                    for (Card low : pool) {
                        if (low.kind < 4 && low.suit != suit && low.kind != kind) {
                            hand = new Card[] {run[0], run[1], run[2], set.get(0), set.get(1), set.get(2), low};
                            break;
                        }
                    }
                }
            }
        }
        if (hand == null) {
            return false;
        }
        for (int i = 0; i < player.pieces.length; i++) {
            if (player.pieces[i] != null) {
                player.pieces[i].visible = true;
                player.pieces[i].selected = false;
                player.pieces[i] = null;
            }
        }
        java.util.Arrays.fill(player.masks, 0);
        for (int i = 0; i < hand.length; i++) {
            hand[i].visible = false;
            hand[i].selected = false;
            hand[i].weight = 0;
            player.placePiece(hand[i], i);
        }
        return true;
    }

    private static Card find(java.util.List<Card> pool, int kind, int suit) {
        for (Card c : pool) {
            if (c.kind == kind && c.suit == suit) {
                return c;
            }
        }
        return null;
    }
}

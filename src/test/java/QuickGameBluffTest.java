import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: main menu, quick game, the bluffing game (fourth entry), then one whole round with the
 * human seat claiming and playing cards by keys, up to the round's scoring (phase 12).
 */
public class QuickGameBluffTest {
    @Test
    public void quickBluffRoundIsPlayedAndScored() throws Exception {
        Menus.boot();
        Thread.sleep(500);
        // Quick game, then the fourth game of its list.
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(11, 10000));
        GameScreen screen = GameScreen.instance;
        assertEquals(3, screen.cardState[3]);
        // Any key leaves the loading screen once it shows its prompt.
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.gameState == 11 && System.currentTimeMillis() < end) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitState(14, 10000));
        Board game = screen.game;
        assertEquals(3, game.role);

        int humanPlays = 0;
        // A round runs at the game's own pace (each claim shows its speech bubble for 25 frames, a
        // challenge about 5 s), so it takes one to several minutes.
        end = System.currentTimeMillis() + 600000;
        while (screen.phase != 12 && System.currentTimeMillis() < end) {
            if (screen.phase == 1 || screen.inputLocked) {
                // The stage intro and the hint pages wait for a key.
                Phone.press(Phone.FIRE);
            } else if (screen.phase == 9 && game.getActiveUnit() == screen.player
                    && (screen.mode == 9 || screen.mode == 5)) {
                if (humanMove(screen)) {
                    humanPlays++;
                }
            } else {
                Thread.sleep(40);
            }
        }
        assertEquals(12, screen.phase);
        assertTrue(humanPlays > 0);
        assertTrue(wrapped[0] || wrapped[1]);
        // The one seat that emptied its hand has the round's point, nobody else.
        int won = 0;
        for (int i = 0; i < game.hands.length; i++) {
            assertEquals(game.hands[i].getCardCount() == 0 ? 1 : 0, game.roundWins[i]);
            won += game.roundWins[i];
        }
        assertEquals(1, won);
    }

    private static boolean challenged;
    private static final boolean[] wrapped = new boolean[2];

    /** Left on the first card goes to the last one, Right on the last back to the first. */
    private static void wrapsBothWays(Card[] cards) throws InterruptedException {
        int last = cards.length - 1;
        while (cards[last] == null) {
            last--;
        }
        for (int i = 0; i < last && GameScreen.selectedIndex2 != 0; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.LEFT);
        assertEquals(last, GameScreen.selectedIndex2);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameScreen.selectedIndex2);
    }

    /**
     * Challenges the open claim and checks its outcome: the loser (the claimant when one of the
     * claimed cards is of another kind, else the challenger) takes the whole pile, less any
     * four of a kind it then discards. A press that a hint page swallowed is left to the caller.
     */
    private static void challenge(GameScreen screen) throws InterruptedException {
        Board game = screen.game;
        int top = GameScreen.pileTop;
        boolean bluff = false;
        for (int i = 0; i < GameScreen.claimCount; i++) {
            bluff |= game.discards[top - i].getRank() != GameScreen.claimedRank;
        }
        Unit loser = bluff ? GameScreen.claimant : screen.player;
        int before = loser.getCardCount();
        Phone.press(Phone.POUND);
        // The reveal runs in round step 4 (Board.globalMode), the pile moves in step 6 or 7.
        long end = System.currentTimeMillis() + 2000;
        while (Board.globalMode != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (Board.globalMode != 4) {
            return;
        }
        end = System.currentTimeMillis() + 30000;
        while ((Board.globalMode == 4 || Board.globalMode == 6 || Board.globalMode == 7) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int gained = loser.getCardCount() - before;
        assertTrue(gained <= top + 1 && (top + 1 - gained) % 4 == 0);
        challenged = true;
    }

    /**
     * One key press of the human's turn: in mode 9 the claim's kind (the kind held most, locked
     * with fire, confirmed with the right soft key), in mode 5 the cards of the claimed kind (at
     * most 3 with the grid rule, 1 without; one other card when none is held), or a challenge.
     * True when the press ends the move.
     */
    private static boolean humanMove(GameScreen screen) throws InterruptedException {
        Card[] cards = screen.player.pieces;
        int[] held = new int[13];
        for (Card card : cards) {
            if (card != null) {
                held[card.getRank()]++;
            }
        }
        int at = GameScreen.selectedIndex2;
        if (!wrapped[screen.mode == 9 ? 0 : 1]) {
            wrapsBothWays(cards);
            wrapped[screen.mode == 9 ? 0 : 1] = true;
            return false;
        }
        if (screen.mode == 9) {
            int best = -1;
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null && (best < 0 || held[cards[i].getRank()] > held[cards[best].getRank()])) {
                    best = i;
                }
            }
            if (cards[best].locked) {
                Phone.press(Phone.SOFT_RIGHT);
                return false;
            }
            Phone.press(at == best ? Phone.FIRE : Phone.RIGHT);
            return false;
        }
        // The claim still open counts claimCount cards of kind claimedRank, played by claimant.
        // It is challenged ('#') once in the round, and whenever the hand proves it a bluff (more
        // than 4 of the kind in all), before any card is chosen.
        int claimed = GameScreen.claimedRank;
        boolean anyChosen = false;
        for (Card card : cards) {
            anyChosen |= card != null && card.selected;
        }
        if (claimed >= 0 && GameScreen.pileTop > -1 && GameScreen.claimant != screen.player && !anyChosen) {
            assertTrue(GameScreen.claimCount > 0);
            if (!challenged || GameScreen.claimCount + held[claimed] > 4) {
                challenge(screen);
                return true;
            }
        }
        int max = Board.multiCardPlay ? 3 : 1;
        int want = 0;
        int chosen = 0;
        int next = -1;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                if (cards[i].selected) {
                    chosen++;
                }
                if (cards[i].getRank() == claimed && want < max) {
                    want++;
                    if (!cards[i].selected && next < 0) {
                        next = i;
                    }
                }
            }
        }
        if (want == 0) {
            want = 1;
            next = cards[0].selected ? -1 : 0;
        }
        if (chosen >= want || next < 0) {
            Phone.press(Phone.SOFT_RIGHT);
            return true;
        }
        Phone.press(at == next ? Phone.FIRE : Phone.RIGHT);
        return false;
    }
}

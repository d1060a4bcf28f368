import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The trick game's bidding rule: in a deal of more than one card the seat that bids last (the
 * leader) may not make the bids add up to the cards dealt. Deals are played until the human seat
 * bids last in such a deal; its bid cursor then jumps over the forbidden value.
 */
public class QuickGameTricksBidTest {
    @Test
    public void lastBidderNeverMakesTheBidsAddUpToTheCardsDealt() throws Exception {
        GameScreen screen = QuickGameTricksTest.startMatch();
        Board game = screen.game;
        boolean humanLast = false;
        boolean scored = false;
        long end = System.currentTimeMillis() + 480000;
        while (!humanLast && System.currentTimeMillis() < end) {
            if (screen.phase == 9 && game.getActiveUnit() == screen.player && screen.mode == 1
                    && !QuickGameTricksTest.inputLocked()) {
                int count = game.currentDraw();
                int others = game.bids[1] + game.bids[2] + game.bids[3];
                if (count > 1 && game.leaderIndex == screen.player.index) {
                    // Right up to the top, then left down to the bottom.
                    for (int i = 0; i < 2 * count + 2; i++) {
                        Phone.press(i <= count ? Phone.RIGHT : Phone.LEFT);
                        assertTrue("bid " + GameScreen.selectedIndex2, GameScreen.selectedIndex2 + others != count);
                    }
                    humanLast = true;
                }
                Phone.press(Phone.FIRE);
                scored = false;
            } else if (screen.phase == 12) {
                // All bids still stand at the deal's end; the deal had as many tricks as cards.
                int bids = 0;
                int count = 0;
                for (int i = 0; i < 4; i++) {
                    bids += game.bids[i];
                    count += game.tricks[i];
                }
                assertTrue("bids " + bids + " of " + count, count == 1 || scored || bids != count);
                scored = true;
                Phone.press(Phone.FIRE);
            } else {
                QuickGameTricksTest.playStep(screen);
            }
        }
        assertTrue("the human seat bid last", humanLast);
    }
}

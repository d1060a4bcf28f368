import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: main menu, quick game, the trick-and-bid game (game 2); the human seat bids and plays its
 * cards with key presses through the first deal, which is then scored.
 */
public class QuickGameTricksTest {
    @Test
    public void firstDealIsBidPlayedAndScored() throws Exception {
        GameScreen screen = startMatch();
        Board game = screen.game;

        int[] bids = null;
        int[] tricks = null;
        int[] before = null;
        boolean humanBid = false;
        boolean humanPlayed = false;
        long end = System.currentTimeMillis() + 60000;
        // The first deal is one card each: the deal ends when the round count moves on.
        while (game.round == 0 && System.currentTimeMillis() < end) {
            if (screen.phase == 9 && game.getActiveUnit() == screen.player && screen.mode == 1 && !inputLocked()) {
                // The bid: fire takes the value under the cursor.
                Phone.press(Phone.FIRE);
                humanBid = true;
            } else if (screen.phase == 12) {
                // The first key scores the deal, the next one goes on to the next deal.
                if (bids == null) {
                    bids = game.bids.clone();
                    tricks = game.tricks.clone();
                    before = game.ratings.clone();
                }
                Phone.press(Phone.FIRE);
            } else if (playStep(screen)) {
                humanPlayed = true;
            }
        }
        assertTrue("the human seat bid", humanBid);
        assertTrue("the human seat played its card", humanPlayed);
        assertTrue("the deal reached its scoring", bids != null);
        assertEquals(1, game.round);
        int trickCount = 0;
        for (int i = 0; i < 4; i++) {
            trickCount += tricks[i];
            assertEquals(0, before[i]);
            // A bid met earns 10 and 5 a trick, a bid missed loses 5 a trick off; never below 0.
            int expected = bids[i] == tricks[i] ? 10 + 5 * tricks[i] : -5 * Math.abs(bids[i] - tricks[i]);
            assertEquals("seat " + i, Math.max(0, expected), game.ratings[i]);
        }
        assertEquals(1, trickCount);
    }

    /** Boots to the main menu and starts a quick match of the trick game; returns once it runs. */
    static GameScreen startMatch() throws InterruptedException {
        Menus.boot();
        // Quick game, then the third game of its list (row 120).
        assertTrue(Menus.moveTo(83));
        Phone.press(Phone.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.menu() == 83, Menus.SELECT_MS));
        assertTrue(Menus.moveTo(120));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(11, 10000));
        // The loading screen waits for a key once it is done.
        for (int i = 0; i < 40 && GameCanvas.gameState != 14; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitState(14, 5000));
        assertEquals(2, GameScreen.instance.game.role);
        return GameScreen.instance;
    }

    /**
     * One step of the play: closes a message box, or makes one key press of the human seat's card
     * play, or waits a little. True when the press played a card.
     */
    static boolean playStep(GameScreen screen) throws InterruptedException {
        if (inputLocked()) {
            // A message box (the trick's winner, a card that may not be played) waits for fire.
            Phone.press(Phone.FIRE);
        } else if (screen.phase == 9 && screen.game.getActiveUnit() == screen.player && screen.mode == 5) {
            if (selectedCard(screen.player) != null) {
                // The right soft key plays the selected card.
                Phone.press(Phone.SOFT_RIGHT);
                return true;
            }
            // Fire picks the card under the cursor when the rules let it be played.
            boolean playable = (screen.game.playableMask(screen.player) & 1 << GameScreen.selectedIndex2) != 0;
            Phone.press(playable ? Phone.FIRE : Phone.RIGHT);
        } else {
            Thread.sleep(50);
        }
        return false;
    }

    private static Card selectedCard(Unit unit) {
        for (Card card : unit.pieces) {
            if (card != null && card.selected) {
                return card;
            }
        }
        return null;
    }

    /** A message box is open; it takes no other key until fire closes it. */
    static boolean inputLocked() {
        return Menus.getBool("inputLocked");
    }
}

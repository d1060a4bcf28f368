import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The four games on the real Board, Unit and Card: the deal, then a round whose outcome is fixed,
 * scored by the code.
 */
public class BoardTest {
    private static GameScreen screen;

    @BeforeClass
    public static void setUpScreen() throws Exception {
        // The real MIDlet loads its tables and fonts; pausing it stops the frame loop, so the tests
        // own the screen's fields from here on.
        Phone.start();
        assertTrue(Phone.waitState(5, 20000));
        MIDletBridge.getMIDletAccess().pauseApp();
        screen = GameScreen.instance;
        // Plain rules at every venue.
        GameScreen.cellFlags = new int[6][7];
        for (int i = 0; i < GameScreen.buttonsF.length; i++) {
            GameScreen.buttonsF[i] = new Sprite();
        }
        for (int i = 0; i < GameScreen.hudSprites.length; i++) {
            GameScreen.hudSprites[i] = new Sprite();
        }
        screen.cardPicker = new SoundPlayer(new Sprite(), 0, 0);
        screen.cursor2 = new SoundPlayer(new Sprite(), 0, 0);
        // No career profile is active.
        screen.currentSlot2 = -1;
    }

    /** A quick game of the given role at venue 0, seated and dealt the way the screen does it. */
    private static Board deal(int role) {
        screen.cardState = new int[] {0, 0, 0, role, 0, 0};
        Board board = new Board(screen.cardState);
        screen.game = board;
        screen.player = new Unit((byte) 14, board, 0);
        board.chooseKinds();
        board.seatPlayers(screen.player);
        for (int i = 0; i < board.hands.length; i++) {
            board.hands[i].initRenderer();
        }
        board.onTick();
        return board;
    }

    /** Every seat holds perSeat cards, all distinct, all from a deck of deckSize distinct cards. */
    private static void assertDealt(Board board, int deckSize, int perSeat) {
        assertEquals(deckSize, board.tiles.length);
        boolean[] seen = new boolean[13 * 4];
        for (int i = 0; i < deckSize; i++) {
            Card card = board.tiles[i];
            assertFalse(seen[card.getRank() * 4 + card.getSuit()]);
            seen[card.getRank() * 4 + card.getSuit()] = true;
        }
        boolean[] held = new boolean[13 * 4];
        for (int seat = 0; seat < 4; seat++) {
            Unit hand = board.handAt(seat);
            assertEquals(perSeat, hand.getCardCount());
            for (int i = 0; i < perSeat; i++) {
                Card card = hand.pieceAt(i);
                int id = card.getRank() * 4 + card.getSuit();
                assertTrue(seen[id]);
                assertFalse(held[id]);
                held[id] = true;
                // A dealt card has left the pool.
                assertFalse(card.visible);
            }
        }
    }

    private static void give(Unit hand, int[] kinds) {
        hand.reset();
        for (int i = 0; i < kinds.length; i++) {
            hand.addPiece(new Card((byte) kinds[i], (byte) i));
        }
        hand.refreshState();
    }

    @Test
    public void musDealsFourEachAndScoresTheStages() {
        Board.eightKings = false;
        Board.pointsToWin = 30;
        Board.gamesPerSet = 3;
        Board.setsToWin = 1;
        Board board = deal(0);
        assertDealt(board, 40, 4);
        assertEquals(0, board.handAt(2).side);
        assertEquals(1, board.handAt(3).side);

        // Seat 0: three kings and an ace (31); seat 1: pair of aces; seat 2: nothing (22); seat 3:
        // two pairs, knaves and horses (40). Both sides have declared juego.
        give(board.handAt(0), new int[] {11, 11, 11, 0});
        give(board.handAt(1), new int[] {0, 0, 1, 2});
        give(board.handAt(2), new int[] {3, 4, 5, 6});
        give(board.handAt(3), new int[] {9, 9, 10, 10});
        board.seenFlags[0] = 1;
        board.seenFlags[1] = 8;
        board.evaluateRound();
        // Grande to the kings, chica to the aces, pares to the two pairs, juego to the 31.
        assertArrayEquals(new byte[] {0, 1, 3, 0}, board.callWinners);

        // Grande passed (1 point), chica folded by side 1 (booked at the fold), pares not bet,
        // juego bet at 5 and accepted.
        board.stakes[0] = 0;
        board.stakes[1] = -1;
        board.stakes[2] = 0;
        board.stakes[3] = 5;
        board.totals[0] = 0;
        board.totals[1] = 0;
        for (int i = 0; i < 4; i++) {
            assertTrue(board.setPoints());
        }
        assertFalse(board.setPoints());
        // Side 0: 1 + 5 + 3 for the 31; side 1: 3 for two pairs + 1 for the partner's pair.
        assertEquals(9, board.totals[0]);
        assertEquals(4, board.totals[1]);

        // Reaching the threshold wins the game; the third game decides the match for side 0.
        board.totals[0] = 29;
        board.totals[2] = 2;
        GameScreen.currentMode = -1;
        board.step = 0;
        assertTrue(board.setPoints());
        assertEquals(0, board.totals[0]);
        assertEquals(3, board.totals[2]);
        assertEquals(0, GameScreen.currentMode);
        assertEquals(4, board.step);
        board.bumpCounter((byte) 0);
        assertEquals(1, board.totals[4]);
        assertTrue(board.isFinished());
        assertEquals(0, board.winnerIndex());
    }

    @Test
    public void rummyDealsSevenEachAndScoresTheClose() {
        Board.jokersEnabled = true;
        Board.pointsLimit = 100;
        Board board = deal(1);
        assertDealt(board, 50, 7);
        // Twelve kinds in four suits plus two wild cards (kind 12).
        assertEquals(2, countKind(board.tiles, 12));
        // The card turned up beside the stock is not in any hand.
        assertNotNull(board.discards[1]);
        assertFalse(board.discards[1].visible);

        // The human closes with status 1 (-20); seat 1 holds a knave and a king (10 + 12) over 80
        // and goes out at 100; seat 2 holds nothing; seat 3 a wild card (50).
        GameScreen.retryCount = 0;
        board.handAt(0).status = 1;
        board.points[1] = 80;
        setLeftover(board.handAt(1), 1 << 9 | 1 << 11, 0, 0, 0);
        setLeftover(board.handAt(2), 0, 0, 0, 0);
        setLeftover(board.handAt(3), 0, 0, 0x1000, 0);
        assertTrue(board.updateScores());
        assertArrayEquals(new int[] {-20, 102, 0, 50}, board.points);
        assertTrue(board.handAt(1).isFlagged());
        assertEquals(13, board.handAt(2).getState());
        assertFalse(board.isFinished());
        assertFalse(board.updateScores());

        // A close with a seven-card run scores -100 and puts every other hand out.
        board.handAt(0).table[0][0] = 3;
        assertTrue(board.updateScores());
        assertEquals(-100, board.points[0]);
        assertTrue(board.handAt(2).isFlagged());
        assertTrue(board.handAt(3).isFlagged());
        assertTrue(board.isFinished());
        assertEquals(0, board.winnerIndex());

        // A run of the seven highest kinds of one suit is found as a seven-card run (type 3).
        Unit hand = board.handAt(2);
        hand.reset();
        for (int kind = 5; kind < 12; kind++) {
            hand.addPiece(new Card((byte) kind, (byte) 0));
        }
        hand.refreshState();
        assertEquals(3, hand.table[0][0]);
    }

    /**
     * Laying off after a close: the cursor keys and the card that has just been laid off move the
     * cursor over the human's hand, the last card of it included.
     */
    @Test
    public void rummyLayOffCursorReachesTheLastCard() throws Exception {
        Board board = deal(1);
        Unit hand = board.hands[0];
        int last = hand.pieces.length - 1;
        hand.reset();
        for (int i = 0; i <= last; i++) {
            hand.placePiece(new Card((byte) i, (byte) (i & 3)), i);
        }
        // Only the last card can be laid off.
        java.util.Arrays.fill(hand.totals, 0);
        hand.totals[last & 3] = 1 << last;
        screen.tipsOn = false;
        screen.selected = false;
        screen.mode = 8;
        ContinueSavedTest.set("activeUnit", 0);

        // Left from the first card wraps to the last one.
        ContinueSavedTest.set("menuState2", 6);
        GameScreen.selectedIndex2 = 0;
        java.util.Arrays.fill(GameCanvas.keyStates, 0);
        GameCanvas.keyStates[3] = -1;
        handleInput();
        assertEquals(last, GameScreen.selectedIndex2);

        // The last card, once laid off, leaves the cursor at the first card.
        ContinueSavedTest.set("menuState2", 8);
        ContinueSavedTest.set("lastSelection", last);
        hand.pieces[last].weight = 31;
        java.util.Arrays.fill(GameCanvas.keyStates, 0);
        handleInput();
        assertEquals(0, hand.totals[last & 3]);
        assertEquals(0, GameScreen.selectedIndex2);
        assertEquals(6, Menus.getInt("menuState2"));
    }

    private static void handleInput() throws Exception {
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("handleInput");
        m.setAccessible(true);
        m.invoke(screen);
    }

    @Test
    public void trickGameDealsTheRoundAndScoresBids() {
        Board.drawCycleLength = Board.quotaValues.length;
        Board board = deal(2);
        // Round 0 deals one card each, and one more card is turned up as trump.
        assertDealt(board, 40, 1);
        assertNotNull(Board.trumpCard);
        assertFalse(Board.trumpCard.visible);

        // Seat 1 leads an ace of suit 0, seat 2 follows with a three; seat 3 has none and trumps
        // with a two of suit 2; seat 0 discards a king of suit 1.
        board.discards[4] = new Card((byte) 6, (byte) 2);
        board.dealerIndex = 1;
        board.discards[1] = new Card((byte) 0, (byte) 0);
        board.discards[2] = new Card((byte) 2, (byte) 0);
        board.discards[3] = new Card((byte) 1, (byte) 2);
        board.discards[0] = new Card((byte) 11, (byte) 1);
        assertEquals(3, board.countDiscards());
        assertEquals(1, board.tricks[3]);
        assertEquals(3, board.dealerIndex);

        // Exact bids score 10 + 5 per trick, misses lose 5 per trick off, never below 0.
        System.arraycopy(new int[] {1, 0, 2, 1}, 0, board.bids, 0, 4);
        System.arraycopy(new int[] {1, 1, 2, 0}, 0, board.tricks, 0, 4);
        board.tallyStep = 0;
        assertTrue(board.tallyTricks());
        assertArrayEquals(new int[] {15, 0, 20, 0}, board.ratings);
        assertFalse(board.tallyTricks());

        // After the last round a single leader wins; a tie for first plays on.
        board.round = Board.drawCycleLength;
        assertTrue(board.isFinished());
        assertEquals(2, board.winnerIndex());
        board.ratings[0] = 20;
        assertFalse(board.isFinished());
        assertTrue(board.tieState);
    }

    @Test
    public void bluffGameDealsTheWholeDeckAndEndsAtThreeWins() {
        Board.multiCardPlay = true;
        Board board = deal(3);
        assertDealt(board, 40, 10);

        // Four of a kind in hand is found for discarding.
        give(board.handAt(2), new int[] {5, 5, 5, 5});
        assertEquals(5, board.handAt(2).findFourOfAKind());
        // A claimant who has emptied the hand is always called.
        board.handAt(1).reset();
        GameScreen.claimant = board.handAt(1);
        Board.claimantOut = false;
        board.handAt(2).decideReady();
        assertTrue(board.handAt(2).finished);
        assertTrue(Board.claimantOut);

        // An emptied hand wins the round; three round wins end the match.
        board.roundWins[1] = 2;
        assertFalse(board.isFinished());
        board.roundWins[1] = 3;
        assertTrue(board.isFinished());
    }

    /** The cards left out of melds, a bit per kind in each suit. */
    private static void setLeftover(Unit hand, int m0, int m1, int m2, int m3) {
        hand.totals[0] = m0;
        hand.totals[1] = m1;
        hand.totals[2] = m2;
        hand.totals[3] = m3;
    }

    private static int countKind(Card[] cards, int kind) {
        int n = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i].getRank() == kind) {
                n++;
            }
        }
        return n;
    }
}

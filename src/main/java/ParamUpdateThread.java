/**
 * A thread that reads each seated player's total and hand from the owning GameState, turns them
 * into rank and hand values, and writes four byte-sized results back into that owner's results
 * array, two from computeStat and two from orderings of those values.
 */
final class ParamUpdateThread extends Thread
{
    private final GameState owner;
    ParamUpdateThread(GameState g)
    {
        owner = g;
    }

    public final void run()
    {
        int scores[] = new int[4];
        int negatedScores[] = new int[4];
        int totals[] = new int[4];
        int handValues[] = new int[4];
        int playerCount = owner.getPlayerCount();
        // Seats at or beyond playerCount keep 0 in every array, so the sorts also see zero entries
        // for empty seats.
        for(int seat = 0; seat < playerCount; seat++)
        {
            scores[seat] = owner.getPlayer(seat).getScore();
            negatedScores[seat] = -scores[seat];
            totals[seat] = GameState.rankValue((int)owner.getPlayer(seat).getTotal());
            handValues[seat] = owner.evaluateHand(owner.getPlayer(seat).hand);
        }

        // Each stat is narrowed to a byte, keeping only its low 8 bits.
        owner.results[0] = (byte)owner.computeStat(true);
        owner.results[1] = (byte)owner.computeStat(false);
        int order[] = GameCanvas.sortedOrder(totals, 1, 0);
        owner.results[2] = (byte)owner.rankByTotal(order, totals);
        // The order array is rebuilt from the hand values so that rankByHand gets an ordering
        // matching its input.
        order = GameCanvas.sortedOrder(handValues, 1, 0);
        owner.results[3] = (byte)owner.rankByHand(order, handValues);
    }
}

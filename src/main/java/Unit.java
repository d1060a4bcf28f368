/**
 * Models one seat at a card table: its hand, per-suit rank bitmasks and the computer's choices for
 * four rule sets selected by board.role (0 to 3). Cards enter through addPiece or placePiece,
 * which set bits in masks, and refreshState then derives pattern, ranks and levelTotal, or totals
 * and table. chooseAction dispatches on board.getStatus(), and its decision lands in state,
 * lastReply, board.bids, a card's selected flag or a call into GameScreen. describe turns state
 * into on-screen text. update steps the renderer that initRenderer builds, once per frame, and
 * reset clears per-hand data between deals.
 */
final class Unit
{

    /**
     * Computer seats use kind >> 1 to pick their row of GameScreen.cardBuffs. For the value 14,
     * initRenderer takes its sprite index from board.handKinds[0] instead of from kind itself.
     */
    public byte kind;

    /**
     * 0 marks a computer seat (isComputer) and 1 a human one (isHuman). Only mode 0 gets skill,
     * the rank values and the weights array in the constructor.
     */
    private byte mode;

    /**
     * Next slot that addPiece writes to. It keeps growing past pieces.length, so extra cards are
     * counted here but not stored; reset sets it back to 0.
     */
    private byte nextSlot;

    /**
     * Combination code from Board.findCombo, read through Board.rankOf; reset sets it to 0.
     */
    private byte pattern;

    /**
     * Only bit 0x10 is read (isMarked), and markSeen sets it. reset puts the whole byte back to 1,
     * which clears that bit.
     */
    private byte flags;

    /**
     * True when the active hand held at least one card of the claimed rank the last time
     * chooseTargets ran.
     */
    private boolean flagged;

    private Board board;

    /**
     * One int per suit index 0 to 3, with bit r set for every held card of rank r. Bits are only
     * added here, by addPiece and placePiece, and reset zeroes them.
     */
    public int masks[];

    /**
     * Four scores, one per stage. takeTurn writes them in role 0 and chooseAction reads
     * weights[board.stageOf()]; the array exists only for mode 0 seats.
     */
    private int weights[];

    /**
     * Hand slots, sized by board.handCapacity(), where null means empty. getCardCount counts
     * non-null slots anywhere, so cards need not be packed at the front.
     */
    public Card pieces[];

    private byte buffer[];

    /**
     * Candidate move ids built by countMoves. Unused slots hold -1, and slot 0 always holds -1.
     */
    public int moveIds[];

    /**
     * Two move ids that chooseAction checks against board.moveKind in status 4. After reset they
     * are -1, which matches no case there.
     */
    public int threats[];

    public int lastMove;

    /**
     * Decision code of the seat, read by describe and by the partner through findPartner(). reset
     * sets 12, and the decision methods here write values such as 15, 16, 17, 20, 21 and 22.
     */
    public byte state;

    /**
     * Filled by Board.findCombo together with pattern; role 0 logic compares ranks[0] and ranks[2]
     * against 0, 6 and 11.
     */
    public int ranks[];

    public boolean ready;

    /**
     * Computer strength taken from GameScreen.cellLevels. The decision code branches at 25, 33,
     * 50, 66 and 100.
     */
    public int skill;

    /**
     * Number of cards the role 3 logic plays this turn, later copied to GameScreen.claimCount.
     */
    private int moveCount;

    /**
     * Time accumulated by update since the animation last advanced a frame.
     */
    private int frameElapsed;

    /**
     * Result of decideReady.
     */
    public boolean finished;

    private int comboSuits[];

    /**
     * Team number. findPartner matches on it, and role 0 uses side and side % 2 + 1 as indices
     * into board.totals.
     */
    public byte side;

    /**
     * Seat position, used as the index into board.bids and board.tricks and compared by
     * findPartner.
     */
    public int index;

    /**
     * 1 for seat 1, or for seat 2 in role 3, otherwise 0; initRenderer copies it into
     * renderer.flags.
     */
    private int isLeader;

    /**
     * isFlagged tests bit 0x10 of this value, and setTimer overwrites it.
     */
    public byte cooldown;

    /**
     * Animation player built by initRenderer. It is null until then, and every animation method
     * checks for that.
     */
    public SoundPlayer renderer;

    private int counter;

    public boolean visible;

    public String label;

    public int baseRank;

    /**
     * These three and baseRank come from the seat's row of GameScreen.cardBuffs. In role 0 status
     * 4 they act as thresholds for a roll of 0 to 100, and chooseTargets reads rankThree against
     * 50 and 80.
     */
    private int rankOne;

    private int rankTwo;

    private int rankThree;

    /**
     * How many pieces the role 0 discard choice marked; describe reports it in state 15.
     */
    private int selectedCount;

    /**
     * Sum of getPoints over the first four pieces, set by refreshState in role 0. countMoves and
     * takeTurn test it against 28 to 32.
     */
    public int levelTotal;

    public int totals[];

    /**
     * Per-rank counts of this seat's pieces (ranks 0 to 11), rebuilt by resetCounts.
     */
    private int pieceCounts[];

    public int table[][];

    /**
     * Slot index of the card that Board.findLowest picked in role 1.
     */
    public byte selected;

    /**
     * Move id drawn from moveIds by takeTurn in role 0.
     */
    public int lastReply;

    public int sum;

    /**
     * decideReady never finishes once this exceeds 1.
     */
    public int turns;

    // How the hand went out when it closed (role 1): 0, 1 or 2, as scoreSlot reads it.
    public int status;

    /**
     * Rebuilds moveIds from the seat's pattern and levelTotal, and returns how many entries it
     * wrote, counting the leading -1. levelTotal 31 adds 7, and 28 to 30 add 9 plus (30 -
     * levelTotal), so 29 adds 10. A pattern rank of 1, 2 or 3 then adds one id chosen from
     * ranks[0] and levelTotal. Example: levelTotal 31, rank 2 and ranks[0] 11 give -1, 7, 8 and
     * return 3. The result is always at least 2.
     */
    public final int countMoves()
    {
        int i = moveIds.length;
        // Clearing every slot first keeps ids from an earlier call out of the entries past the
        // returned count.
        for(int l = i - 1; l >= 0;)
        {
            moveIds[l--] = -1;
        }

        i = 0;
        // Slot 0 is always -1, so a random pick in takeTurn can land on no move.
        moveIds[i++] = -1;
        int k = Board.rankOf(pattern);
        if(levelTotal == 31)
        {
            moveIds[i++] = 7;
        } else
        if(levelTotal <= 30 && levelTotal >= 28)
        {
            moveIds[i++] = 9 + (30 - levelTotal);
        }
        switch(k)
        {
        case 1:
            if(ranks[0] == 11)
            {
                moveIds[i++] = 0;
            } else
            if(ranks[0] == 0)
            {
                moveIds[i++] = 2;
            } else
            {
                moveIds[i++] = 4;
            }
            break;

        case 2:
            if(ranks[0] == 11)
            {
                if(levelTotal == 31)
                {
                    moveIds[i++] = 8;
                } else
                {
                    moveIds[i++] = 1;
                }
                break;
            }
            if(ranks[0] == 0)
            {
                moveIds[i++] = 3;
            } else
            if(ranks[0] == 6 && levelTotal == 31)
            {
                moveIds[i++] = 13;
            } else
            {
                moveIds[i++] = 5;
            }
            break;

        case 3:
            moveIds[i++] = 6;
            break;
        }
        // Only the leading -1 was written, so 12 is added as a filler entry and the count becomes
        // 2.
        if(i < 2)
        {
            moveIds[i++] = 12;
        }
        return i;
    }

    public final void takeTurn()
    {
        // The decision logic runs only when isComputer() is true, which means mode 0; that is also
        // the only mode that builds the weights array used below.
        if(!isComputer())
            return;
        switch(board.role)
        {
        // Role 0 builds a score and the four stage weights from the hand. It then sets state to 1
        // when the score is high enough and picks lastReply at random from moveIds.
        case 0:
        {
            int moves = 0;
            state = 0;
            // Each mask gathers one rank bit across all four suits: bit 11 here (plus bit 2 with
            // Board.eightKings), bits 9 and 10 in midMask, and bit 0 (plus bit 1) in lowMask. A
            // non-zero mask means the hand holds at least one such card.
            int highMask = masks[1] & 0x800 | masks[0] & 0x800 | masks[3] & 0x800 | masks[2] & 0x800;
            if(Board.eightKings)
                highMask |= masks[1] & 4 | masks[0] & 4 | masks[3] & 4 | masks[2] & 4;
            int midMask = masks[1] & 0x200 | masks[0] & 0x200 | masks[3] & 0x200 | masks[2] & 0x200 | masks[1] & 0x400 | masks[0] & 0x400 | masks[3] & 0x400 | masks[2] & 0x400;
            int lowMask = masks[1] & 1 | masks[0] & 1 | masks[3] & 1 | masks[2] & 1;
            if(Board.eightKings)
                lowMask |= masks[1] & 2 | masks[0] & 2 | masks[3] & 2 | masks[2] & 2;
            int distance = board.distanceFromMarker(index);
            int rank = Board.rankOf(pattern);
            int score = 0;
            // Weights are cleared each time, so a stage with no matching cards keeps 0 rather than
            // an earlier hand's value.
            for(int i = 0; i < weights.length; i++)
                weights[i] = 0;

            // In round 0 countMoves is skipped, moves stays 0 and moveIds keeps whatever it held.
            if(board.round > 0)
            {
                moves = countMoves();
                // No move (-1) and the filler entry (12) earn no base score.
                if(lastMove != -1 && lastMove != 12)
                    score = 10 + (lastMove != 8 && (lastMove != 13 || distance < 2) ? 0 : 70);
            }
            if(highMask != 0)
            {
                score += 10;
                // Weights drop with distance from the marker. At distance 2 this starts at 75 - 30
                // = 45, and the bonus below adds 100 - 20 = 80 more; large distances can make
                // weights negative.
                weights[0] = 75 - distance * 15;
                if(ranks[0] == 11 && (rank == 4 || rank == 8 || rank == 2) || ranks[2] == 11 && rank == 3)
                {
                    score += 10;
                    weights[0] += 100 - distance * 10;
                }
            }
            if(midMask != 0)
            {
                score += 5;
                weights[0] += 40 - distance * 10;
            }
            if(lowMask != 0)
            {
                score += 5;
                // At distance 3 this is 75 - 75 = 0, so the low-rank weight fades faster than the
                // high one.
                weights[1] = 75 - distance * 25;
                if(ranks[0] == 0 && (rank == 4 || rank == 8 || rank == 2) || ranks[2] == 0 && rank == 3)
                {
                    score += 10;
                    weights[1] += 100 - distance * 25;
                }
            }
            if(rank > 0)
            {
                if(ranks[0] > 6)
                {
                    // Example: ranks[0] 10 and rank 2 add 30 + 25 + 25 = 80 to the score, and at
                    // distance 1 weights[2] becomes 50 + 0 + 40 - 15 = 75.
                    score += 30 + (ranks[0] > 9 ? 25 : 0) + (rank > 1 ? 25 : 0);
                    weights[2] = 50 + (ranks[0] > 10 ? 25 : 0) + rank * 20 - distance * 15;
                } else
                {
                    score += 10 + (rank > 1 ? 25 : 0);
                    weights[2] = 15 + rank * 20 - distance * 15;
                }
            }
            // A levelTotal of 30 or 31 adds 45 and a weight of 100 minus 15 per step of distance.
            // A total of 28, 29 or 32 adds 25 and a weight of 75 minus 15 per step. Any other
            // total adds nothing.
            if(levelTotal != 31 && levelTotal != 30)
            {
                if(levelTotal == 32 || levelTotal == 29 || levelTotal == 28)
                {
                    score += 25;
                    weights[3] = 75 - distance * 15;
                }
            } else
            {
                score += 45;
                weights[3] = 100 - distance * 15;
            }
            // Sitting at the marker (distance 0) adds 15; anywhere else subtracts 10.
            score += distance > 0 ? -10 : 15;
            int lead;
            // side % 2 + 1 maps side 0 and side 2 to index 1, and side 1 to index 2, so totals
            // must have at least three entries.
            if((lead = board.totals[side] - board.totals[side % 2 + 1]) <= 0)
            {
                // Being behind on points costs 10. Level scores add 40 when totals[0] is within 10
                // of Board.pointsToWin, else 10.
                if(lead < 0)
                    score -= 10;
                else
                if(board.totals[0] >= Board.pointsToWin - 10)
                    score += 40;
                else
                    score += 10;
            } else
            {
                score += 10;
            }
            // Side 0 needs a score of at least 100, distance 2 or more, and a partner whose state
            // is not 0; other sides need only 80.
            if(score >= 80 && (side != 0 || side == 0 && distance >= 2 && findPartner().state != 0 && score >= 100))
                state = 1;
            // A board.comboState of 5 or more sets state 1 regardless of the score.
            if(board.comboState >= 5)
                state = 1;
            // GameCanvas.random(0, moves) is used here as a random index into the first `moves`
            // entries; if the round is 0, moves stays 0.
            lastReply = moveIds[GameCanvas.random(0, moves)];
            return;
        }

        case 1:
            switch(state)
            {
            // Role 1, state 15, decides whether to take board.discards[1]. The card is taken when
            // Board.findGroupFor fits it into the current table. It is also taken when a trial
            // evaluation, with the card's bit added to a copy of masks, leaves that bit out of the
            // trial totals for its suit. A null discard is refused.
            case 15:
            {
                boolean accept = false;
                Card eventCard = board.discards[1];
                // Refreshes totals and table from the current masks before the card is tested.
                board.evaluateAll(masks, totals, table);
                if(eventCard != null)
                {
                    if(board.findGroupFor(table, eventCard, false))
                    {
                        accept = true;
                    } else
                    {
                        // The trial arrays leave the seat's own masks, totals and table unchanged
                        // while the card is tried.
                        int trialMasks[] = new int[4];
                        int trialTotals[] = new int[4];
                        int trialTable[][] = new int[4][3];
                        System.arraycopy(masks, 0, trialMasks, 0, 4);
                        trialMasks[eventCard.suit] |= 1 << eventCard.kind;
                        board.evaluateAll(trialMasks, trialTotals, trialTable);
                        if((trialTotals[eventCard.suit] & 1 << eventCard.kind) == 0)
                            accept = true;
                    }
                }
                // The answer is passed on first. The phase change to 14 follows, and any exception
                // from it is swallowed.
                GameScreen.instance.selectNextTile(this, accept);
                try
                {
                    GameScreen.instance.setPhase((byte)14);
                }
                catch(Exception exception) { }
                break;
            }
            }
            return;

        // Role 2 picks a bid. Each card gets a score: trump cards score 39 minus their trick rank,
        // and others 25 minus trick rank plus hand size. Scores above 30 count as strong; for
        // example, with 10 cards a non-trump of trick rank 3 scores 25 - 3 + 10 = 32. The bid is
        // then drawn from a range set by skill.
        case 2:
        {
            int count = getCardCount();
            int scores[] = new int[pieces.length];
            Card trump = board.discards[4];
            int trumpCount = countSuit(trump.getSuit());
            int bid = 0;
            int strong = 0;
            for(int i = 0; i < pieces.length; i++)
            {
                if(pieces[i] == null)
                    continue;
                if(pieces[i].getSuit() == trump.getSuit())
                    scores[i] = 39 - Board.trickRank(pieces[i].getRank());
                else
                    scores[i] = (25 - Board.trickRank(pieces[i].getRank())) + count;
                if(scores[i] > 30)
                    strong++;
            }

            int low = 0;
            int high = 0;
            // skill picks the bid range: 25 or less gives 0..trumpCount, 26..50 gives exactly
            // strong, 51..100 gives trumpCount..strong. Above 100 both bounds stay 0.
            if(skill <= 25)
            {
                low = 0;
                high = trumpCount;
            } else
            if(skill <= 50)
            {
                low = strong;
                high = strong;
            } else
            if(skill <= 100)
            {
                low = trumpCount;
                high = strong;
            }
            // A low bound of 0 is raised to 1 when the trump suit holds bit 0, 2 or 11 (mask
            // 0x805).
            if(low == 0 && (masks[trump.getSuit()] & 0x805) != 0)
                low++;
            // The leading seat redraws until its bid would not make the four bids total the hand
            // size.
            if(index == board.leaderIndex && count > 1)
            {
                // the last bidder may not make the bids add up to the hand size
                int total = board.bids[0] + board.bids[1] + board.bids[2] + board.bids[3];
                int tries = 0;
                do
                {
                    int previous = bid;
                    // min and max keep the range ordered when low exceeds high + 1. That can
                    // happen at skill 51 to 100 with more trumps than strong cards.
                    bid = GameCanvas.random(Math.min(low, high + 1), Math.max(low, high + 1));
                    // After more than five tries, a repeated draw widens the range by one on each
                    // side, keeping low at 0 or more and high at most count, so other values
                    // become possible.
                    if(tries > 5 && previous == bid)
                    {
                        low = Math.max(0, low - 1);
                        high = Math.min(high + 1, count);
                    }
                    tries++;
                } while(total + bid == count);
            } else
            if(low == high)
            {
                bid = low;
            } else
            {
                bid = GameCanvas.random(Math.min(low, high + 1), Math.max(low, high + 1));
            }
            // State 20 makes describe show the bid.
            board.bids[index] = bid;
            state = 20;
            break;
        }

        // Role 3 does nothing here.
        case 3:
            return;
        }
    }

    /**
     * Sets finished from the claimant's hand, this seat's count of the claimed rank, skill and a
     * roll from GameCanvas.random(0, 100). Fixed cases are settled first. Otherwise the roll is
     * shifted and finished is true only when the total exceeds 90. Example: own 1, a claimant
     * holding 8, skill 40 with isBluff() true, and multiCardPlay with claimCount 2 give roll + 5 +
     * 10 + 19 + 4, so a draw of 53 or more finishes.
     */
    public final void decideReady()
    {
        // When the claimant has emptied its hand, the unit always finishes and the
        // board-wide claimantOut is set.
        if(GameScreen.claimant.getCardCount() == 0)
        {
            Board.claimantOut = true;
            finished = true;
            return;
        }

        // More than one turn means the seat does not finish, before any other test.
        if(turns > 1){
            finished = false;
            return;
        }

        int own = countOwnPieces(pieces);
        // When the claimed cards plus this seat's own cards of that rank exceed 4, the seat
        // finishes.
        if(GameScreen.claimCount + own > 4)
        {
            finished = true;
            return;
        }

        // A seat with fewer than 3 cards and none of the claimed rank finishes.
        if(getCardCount() < 3 && own == 0)
        {
            finished = true;
            return;
        }
        int roll = GameCanvas.random(0, 100);
        if(own < 2)
            roll += 5;

        if(GameScreen.claimant.getCardCount() > 12)
            roll -= 10;
        else
        if(GameScreen.claimant.getCardCount() < 5)
            roll += 5;

        // The else branch belongs to the inner `if`, so skill 67 and above adjusts by ±20 and
        // skill 33 or below is left alone.
        if(skill > 33)
            if(skill <= 66)
            {
                if(GameScreen.instance.isBluff())
                    roll += 10;
                else
                    roll -= 10;
            } else
            if(GameScreen.instance.isBluff())
                roll += 20;
            else
                roll -= 20;

        if(Board.multiCardPlay)
            roll += 10 * GameScreen.claimCount - 1;
        else
            roll += 10;

        // own * 5 - 1 is added before the comparison, so own 2 adds 9.
        if((roll += own * 5 - 1) > 90)
        {
            finished = true;
            return;
        } else
        {
            finished = false;
            return;
        }
    }

    /**
     * Role 3 plays cards from the active unit's hand (board.getActiveUnit()). When that hand holds
     * cards of GameScreen.claimedRank, it plays moveCount of them and sets claimCount. Otherwise,
     * or after a random skip, planMoves picks other cards.
     */
    public final void chooseTargets()
    {
        Unit hand = board.getActiveUnit();
        Card handPieces[] = hand.pieces;
        moveCount = 0;
        // countOwnPieces bounds its loop by this seat's getCardCount(), here applied to the active
        // hand's array.
        int matching = countOwnPieces(handPieces);
        if(matching > 0)
            flagged = true;
        else
            flagged = false;
        if(flagged)
        {
            boolean skip = false;
            int own = countOwnPieces(pieces);
            int count = getCardCount();
            // The random skip is considered only with multi-card play, at least 5 cards, and some
            // card not of the claimed rank.
            if(own != count && count >= 5 && Board.multiCardPlay)
            {
                int range = 6;
                // Above 80 the range is 4, above 50 it is 5.
                if(rankThree > 80)
                    range -= 2;
                else
                if(rankThree > 50)
                    range--;
                // The skip happens only when the draw equals 1, so a smaller range makes it more
                // likely.
                if(GameCanvas.random(0, range) == 1)
                    skip = true;
            }
            if(skip)
            {
                planMoves(false);
                return;
            }
            // Passing false selects the larger play counts in chooseMoveCount.
            moveCount = chooseMoveCount(matching, false);
            for(int i = 0; i < moveCount; i++)
            {
                // getCardCount() is worked out again on each pass because compactArray can change
                // the hand between iterations.
                for(int j = 0; j < getCardCount(); j++)
                {
                    if(handPieces[j] == null || GameScreen.claimedRank != handPieces[j].getRank())
                        continue;
                    handPieces[j].selected = true;
                    GameScreen.instance.playCard(hand, j);
                    // Compacting after each play closes the gap the played card left. The break
                    // then moves to the next card, so each pass plays at most one card.
                    GameScreen.compactArray(handPieces);
                    break;
                }

            }

            GameScreen.claimCount = moveCount;
        } else
        {
            planMoves(true);
        }
    }

    /**
     * Decides how many cards to play. Single-card mode returns 1, and a hand made only of the
     * claimed rank plays all of it. Otherwise a roll from GameCanvas.random(0, 30) picks 3, 2 or
     * 1, limited by available and, with flag true, by hand size. Example: roll 10, available 3 and
     * 4 cards give 2 with flag true (10 is not below 5) and 3 with flag false.
     */
    private int chooseMoveCount(int available, boolean flag)
    {
        int roll = 0;
        if(!Board.multiCardPlay)
            return 1;
        int matching = countOwnPieces(pieces);
        if(matching == getCardCount())
            return matching;
        if(flag){
            roll = GameCanvas.random(0, 30);

            if(roll < 5 && available > 2 && getCardCount() > 3)
                return 3;
            if(roll < 15 && available > 1 && getCardCount() > 2)
                return 2;
            return 1;
        } else
        {
            roll = GameCanvas.random(0, 30);
            if(roll < 18 && available > 2)
                return 3;
            if(roll < 25 && available > 1)
                return 2;
            return 1;
        }
    }

    /**
     * Plays moveCount cards from the active hand, choosing by how many copies of a card's rank
     * this seat holds (pieceCounts). GameScreen.claimCount ends equal to moveCount.
     */
    private void planMoves(boolean flag)
    {
        Unit hand = board.getActiveUnit();
        Card handPieces[] = hand.pieces;
        // Counts come from this seat's pieces and are taken once, before any card is played.
        resetCounts();
        moveCount = chooseMoveCount(getCardCount(), true);
        // wanted carries over between passes, so after a pass finds a pair the next pass starts by
        // looking at pairs.
        int wanted = 1;
        for(int i = 0; i < moveCount; i++)
        {
            boolean done = false;
            // Searches by how many copies of a rank are held, starting from singles; only when
            // wanted 3 finds nothing does it start again with the highlighted rank allowed.
            for(boolean anyRank = false; !done && wanted < 4;)
            {
                for(int l = 0; l < getCardCount(); l++)
                {
                    if(handPieces[l] == null || GameScreen.claimedRank == handPieces[l].getRank() && !anyRank || pieceCounts[handPieces[l].getRank()] != wanted)
                        continue;
                    handPieces[l].selected = true;
                    GameScreen.instance.playCard(hand, l);
                    done = true;
                    GameScreen.compactArray(handPieces);
                    break;
                }

                // When anyRank is already true and wanted goes past 3, the search stops with no
                // card for this pass. wanted then stays 4, so later passes play nothing either.
                if(!done)
                    if(wanted == 3 && !anyRank)
                    {
                        anyRank = true;
                        wanted = 1;
                    } else
                    {
                        wanted++;
                    }
            }

        }

        GameScreen.claimCount = moveCount;
    }

    /**
     * Counts cards of GameScreen.claimedRank in the given array. It looks only at the first
     * getCardCount() slots, using this seat's count, so the array must be at least that long. Null
     * slots in that range are skipped.
     */
    private int countOwnPieces(Card cards[])
    {
        int count = 0;
        for(int i = 0; i < getCardCount(); i++)
            if(cards[i] != null && cards[i].getRank() == GameScreen.claimedRank)
                count++;

        return count;
    }

    /**
     * Sets GameScreen.claimedRank to the rank this seat holds most of. The strict > keeps the
     * lowest rank on a tie, and an empty hand claims rank 0.
     */
    public final void chooseDominantPiece()
    {
        resetCounts();
        int best = 0;
        int bestRank = 0;
        for(int k = 0; k < pieceCounts.length; k++)
        {
            if(pieceCounts[k] <= best)
                continue;
            best = pieceCounts[k];
            bestRank = k;
        }

        GameScreen.claimedRank = bestRank;
    }

    /**
     * Returns the lowest rank from 0 to 11 whose bit is set in all four suit masks, or -1 if there
     * is none. The resetCounts call only refreshes pieceCounts; the answer comes from masks.
     */
    public final int findFourOfAKind()
    {
        resetCounts();
        for(int i = 0; i <= 11; i++)
            if((masks[1] & masks[2] & masks[3] & masks[0] & 1 << i) != 0)
                return i;

        return -1;
    }

    /**
     * Rebuilds pieceCounts from scratch, so every card's rank must lie in 0 to 11.
     */
    private void resetCounts()
    {
        pieceCounts = new int[12];
        for(int i = 0; i < pieces.length; i++)
            if(pieces[i] != null)
                pieceCounts[pieces[i].getRank()]++;

    }

    /**
     * Scores this seat's own entry. An exact match earns 10 plus 5 per unit, so 3 against 3 gives
     * 25; a miss costs 5 per unit of difference, so 2 against 4 gives -10.
     */
    public final int scoreDelta(int expected[], int actual[])
    {
        int i = 0;
        if(expected[index] == actual[index])
            i += 10 + actual[index] * 5;
        else
            i -= Math.abs(expected[index] - actual[index]) * 5;
        return i;
    }

    /**
     * Status 2 goes to takeTurn, and statuses 3 and 4 run the choice for the current board.role.
     * Any other status does nothing.
     */
    public final void chooseAction()
    {
        switch(board.getStatus())
        {
        case 2:
            takeTurn();
            return;

        case 3:
            switch(board.role)
            {
            // Role 0 discard: each piece is scored, the scores are ordered with
            // GameCanvas.sortIndices, and pieces tied with the score at order[3] are marked
            // selected. Every slot of pieces must hold a card here, since no slot is checked for
            // null.
            case 0:
            {
                int scores[] = new int[pieces.length];
                // With levelTotal 31 or more, a 10-point card gains 2; otherwise it loses 2. Other
                // cards gain 3 when any suit holds the rank bit for 10 minus their points, and
                // lose 2 if none does. For example, a 7-point card looks for bit 3.
                if(levelTotal >= 31)
                {
                    for(int i = 0; i < pieces.length; i++)
                        if(pieces[i].getPoints() == 10)
                        {
                            scores[i] += 2;
                        } else
                        {
                            int need = 10 - pieces[i].getPoints();
                            if((masks[1] & 1 << need | masks[3] & 1 << need | masks[0] & 1 << need | masks[2] & 1 << need) != 0)
                                scores[i] += 3;
                            else
                                scores[i] -= 2;
                        }

                } else
                {
                    for(int i = 0; i < pieces.length; i++)
                    {
                        if(pieces[i].getPoints() != 10)
                        {
                            int need = 10 - pieces[i].getPoints();
                            if((masks[1] & 1 << need | masks[3] & 1 << need | masks[0] & 1 << need | masks[2] & 1 << need) != 0)
                            {
                                scores[i] += 3;
                                continue;
                            }
                        }
                        scores[i] -= 2;
                    }

                }
                // Pattern rank 1 or 2 gives +3 to cards whose adjusted rank differs from ranks[0]
                // and -3 to those equal to it. Rank 3 gives +1 to cards below ranks[0] other than
                // 0, and -3 to the rest, or -2 for adjusted rank 11.
                switch(Board.rankOf(pattern))
                {
                case 1:
                case 2:
                {
                    int top = ranks[0];
                    for(int i = 0; i < pieces.length; i++)
                        if(pieces[i].getAdjustedRank() != top)
                            scores[i] += 3;
                        else
                            scores[i] -= 3;

                    break;
                }

                case 3:
                {
                    int top = ranks[0];
                    for(int i = 0; i < pieces.length; i++)
                        if(pieces[i].getAdjustedRank() < top && pieces[i].getAdjustedRank() != 0)
                            scores[i]++;
                        else
                            scores[i] -= 3 - (pieces[i].getAdjustedRank() == 11 ? 1 : 0);

                    break;
                }
                }
                // Adjusted rank 11 loses 2, rank 0 loses 1, and every other rank gains 1.
                for(int i = 0; i < pieces.length; i++)
                    if(pieces[i].getAdjustedRank() == 11)
                        scores[i] -= 2;
                    else
                    if(pieces[i].getAdjustedRank() == 0)
                        scores[i]--;
                    else
                        scores[i]++;

                int order[] = GameCanvas.sortIndices(scores);
                selectedCount = 0;
                // discard the pieces tied with the fourth-ranked score, from the back
                for(int i = order.length; --i >= 0 && scores[order[i]] == scores[order[3]] && (selectedCount <= 0 || scores[order[i]] <= 0);)
                {
                    pieces[order[i]].selected = true;
                    selectedCount++;
                }

                // describe shows the marked count in state 15.
                state = 15;
                break;
            }

            case 1:
                switch(state)
                {
                // Role 1, state 16, either ends the turn without discarding (state 17) or discards
                // one card and moves the screen to phase 13. choice is compared with rankOne and
                // rankTwo. Matching rankOne keeps when the set score is under 5, and matching
                // rankTwo only when it is under 1. A choice matching neither discards the first
                // piece whose kind is under 99.
                case 16:
                {
                    board.evaluateAll(masks, totals, table);
                    Card lowest = null;
                    int lowRank;
                    // When findLowest returns -1, lowRank stays -1 and still passes the lowRank <
                    // 5 tests below.
                    if((lowRank = Board.findLowest(this)) != -1)
                    {
                        selected = (byte)lowRank;
                        lowest = pieces[lowRank];
                        lowRank = Card.toCardRank(lowest.kind);
                    }
                    int setScore = board.scoreSet(totals);
                    boolean keep = false;
                    // More than two tiles counted from totals set lowRank to 999, which blocks
                    // keeping.
                    if(lowest != null && Board.countTiles(totals) > 2)
                        lowRank = 999;
                    int choice;
                    // At skill 25 or less, choice is -1 with probability (100 - skill)% and so
                    // matches neither rank, which goes to the fallback discard.
                    if(skill <= 25 && GameCanvas.random(0, 100) >= skill)
                        choice = -1;
                    else
                        choice = Math.max(rankOne, rankTwo);
                    // If rankOne equals rankTwo, this first test is the one taken.
                    if(choice == rankOne)
                    {
                        if(setScore < 5 && lowRank < 5)
                            keep = true;
                    } else
                    {
                        if(choice != rankTwo)
                        {
                            int first = -1;
                            for(int i = 0; i < pieces.length; i++)
                                if(pieces[i] != null && pieces[i].kind < 99)
                                {
                                    first = i;
                                    break;
                                }

                            // With no piece under kind 99, a random slot from GameCanvas.random(0,
                            // 6) is discarded instead.
                            if(first == -1)
                                first = GameCanvas.random(0, 6);
                            pieces[first].selected = true;
                            GameScreen.instance.discardCard(this, first);
                            try
                            {
                                GameScreen.instance.setPhase((byte)13);
                            }
                            catch(Exception exception) { }
                            return;
                        }
                        if(setScore < 1 && lowRank < 5)
                            keep = true;
                    }
                    // Keeping is allowed only after round 0; in round 0 the highest card is
                    // discarded instead.
                    if(keep && board.round > 0)
                    {
                        state = 17;
                        return;
                    }
                    int highest;
                    // If findHighest returns -1, nothing is discarded and the phase does not
                    // change.
                    if((highest = Board.findHighest(this)) != -1)
                    {
                        pieces[highest].selected = true;
                        GameScreen.instance.discardCard(this, highest);
                        try
                        {
                            GameScreen.instance.setPhase((byte)13);
                        }
                        catch(Exception exception1) { }
                    }
                    break;
                }
                }
                break;

            // Role 2 trick play marks one card selected. ledSuit is known only when
            // board.bestTile() is non-null, and it is read from the dealer's slot of
            // board.discards; without it, any card may be played.
            case 2:
            {
                state = 12;
                byte trumpSuit = board.discards[4].getSuit();
                byte ledSuit = -1;
                Card winning = board.bestTile();
                int count = getCardCount();
                if(winning != null)
                    ledSuit = board.discards[board.dealerIndex].getSuit();
                // random(0, count) is used as a slot index, so the hand is expected to be packed
                // at the front here.
                if(ledSuit == -1)
                {
                    pieces[GameCanvas.random(0, count)].selected = true;
                } else
                {
                    int ledCount = countSuit(ledSuit);
                    int trumpCount = 0;
                    if(ledCount == 0)
                        trumpCount = countSuit(trumpSuit);
                    // With no card of the led suit and no trump, the seat plays its highest or
                    // lowest card by trick rank. Both start at pieces[0], which must be non-null.
                    if(ledCount + trumpCount == 0)
                    {
                        if(skill <= 25)
                        {
                            pieces[GameCanvas.random(0, count)].selected = true;
                        } else
                        {
                            Card highest = pieces[0];
                            Card lowest = pieces[0];
                            for(int i = 0; i < pieces.length; i++)
                            {
                                if(pieces[i] == null)
                                    continue;
                                // Because of the else, a card is tested as the new lowest only
                                // when it is not the new highest.
                                if(Board.trickRank(pieces[i].getRank()) >= Board.trickRank(highest.getRank()))
                                    highest = pieces[i];
                                else
                                if(Board.trickRank(pieces[i].getRank()) <= Board.trickRank(lowest.getRank()))
                                    lowest = pieces[i];
                            }

                            if(skill > 50 && board.bids[index] <= board.tricks[index])
                                highest.selected = true;
                            else
                                lowest.selected = true;
                        }
                    } else
                    if(ledCount == 0)
                    {
                        // Out of the led suit but holding trump, the seat first tries the first
                        // trump that beats a trump already winning. Failing that, skill 25 or less
                        // plays the first trump, and higher skill plays the highest or lowest
                        // trump.
                        boolean played = false;
                        if(winning.getSuit() == trumpSuit)
                        {
                            for(int i = 0; i < pieces.length; i++)
                            {
                                if(pieces[i] == null || pieces[i].getSuit() != trumpSuit || Board.trickRank(pieces[i].getRank()) <= Board.trickRank(winning.getRank()))
                                    continue;
                                pieces[i].selected = true;
                                played = true;
                                break;
                            }

                        }
                        if(!played)
                            if(skill <= 25)
                            {
                                for(int i = 0; i < pieces.length; i++)
                                {
                                    if(pieces[i] != null && pieces[i].getSuit() == trumpSuit)
                                    {
                                        pieces[i].selected = true;
                                        break;
                                    }
                                }

                            } else
                            {
                                Card highest = null;
                                Card lowest = null;
                                for(int i = 0; i < pieces.length; i++)
                                    if(pieces[i] != null && pieces[i].getSuit() == trumpSuit)
                                        if(highest == null || lowest == null)
                                        {
                                            highest = pieces[i];
                                            lowest = pieces[i];
                                        } else
                                        if(Board.trickRank(pieces[i].getRank()) >= Board.trickRank(highest.getRank()))
                                            highest = pieces[i];
                                        else
                                        if(Board.trickRank(pieces[i].getRank()) <= Board.trickRank(lowest.getRank()))
                                            lowest = pieces[i];

                                // Plays high when skill is above 50 and hits have not passed
                                // misses, otherwise plays low; both need at least one card of the
                                // lead suit, or this is null.
                                if(skill > 50 && board.bids[index] <= board.tricks[index])
                                    highest.selected = true;
                                else
                                    lowest.selected = true;
                            }
                    } else
                    {
                        // When following suit, higher ends as the last card that beats the winning
                        // card. other ends as the last one below it, or as any card of the suit
                        // when the winning card is not of the led suit. A card that beats it is
                        // preferred.
                        int higher = -1;
                        int other = -1;
                        for(int i = 0; i < pieces.length; i++)
                            if(pieces[i] != null && pieces[i].getSuit() == ledSuit)
                                if(Board.trickRank(pieces[i].getRank()) > Board.trickRank(winning.getRank()))
                                    higher = i;
                                else
                                if(Board.trickRank(pieces[i].getRank()) < Board.trickRank(winning.getRank()) || ledSuit != winning.getSuit())
                                    other = i;

                        if(higher != -1)
                            pieces[higher].selected = true;
                        else
                        if(other != -1)
                            pieces[other].selected = true;
                    }
                }
                // Roughly half the time, having taken 1 or 3 tricks more than the bid sets state
                // 21 or 22, which describe turns into a remark.
                if(GameCanvas.random(0, 100) > 50)
                {
                    int missing = board.tricks[index] - board.bids[index];
                    if(missing == 1)
                        state = 21;
                    else
                    if(missing == 3)
                        state = 22;
                }
                break;
            }
            }
            return;

        case 4:
            switch(board.role)
            {
            // Role 0, status 4, picks one of rankOne, rankTwo and rankThree and checks the seat's
            // threats against board.moveKind. It then maps the choice, the score room of both
            // teams and the marker distances to a state from 3 to 11.
            case 0:
            {
                int choice;
                if(skill <= 25)
                {
                    choice = Math.max(rankOne, Math.max(rankTwo, rankThree));
                } else
                {
                    int roll = GameCanvas.random(0, 100);
                    int candidates[] = {
                        rankOne, rankTwo, rankThree
                    };
                    int order[] = GameCanvas.sortIndices(candidates);
                    // The roll is checked against the candidates in sortIndices order. The first
                    // value that exceeds the roll is chosen, or the third if none does.
                    choice = roll < candidates[order[0]] ? candidates[order[0]] : roll < candidates[order[1]] ? candidates[order[1]] : candidates[order[2]];
                }
                int distance = board.distanceFromMarker(index);
                int partnerDistance = board.distanceFromMarker(findPartner().index);
                // base is the stake for the current stage plus board.pendingScore. ownRoom and
                // otherRoom are what each team would still need to reach Board.pointsToWin after
                // gaining base, so ownRoom - otherRoom >= 0 means this team is not ahead. Example:
                // pointsToWin 30, base 3, own score 20 and other score 24 give rooms of 7 and 3.
                int base = board.stakes[board.stageOf()] + board.pendingScore;
                int ownRoom = Board.pointsToWin - (base + board.getTeamScoreAt(side));
                int otherRoom = Board.pointsToWin - (base + board.getTeamScoreAt(side + 1));
                boolean strong = weights[board.stageOf()] >= 50;
                boolean safe = true;
                boolean canPoint = board.partnerMarked(this);
                // Each threat id is tested against board.moveKind, and ids of -1 match no case. A
                // threat clears both strong and safe unless a move of the same group, at least as
                // high, is held. That move can be this seat's lastMove with the partner at the
                // marker, or its lastReply with this seat at the marker.
                for(int k = threats.length; --k >= 0;)
                    switch(threats[k])
                    {
                    case 0:
                    case 1:
                    case 8:
                        if(board.moveKind != 0 && board.moveKind != 3)
                        {
                            if(board.moveKind == 5 && (lastMove < threats[k] || partnerDistance != 0 || lastMove != 0 && lastMove != 1 && lastMove != 8) && (distance != 0 || lastReply < threats[k] || lastReply != 0 && lastReply != 1 && lastReply != 8))
                            {
                                strong = safe = false;
                            }
                            break;
                        }
                        if(lastMove >= threats[k] && partnerDistance == 0 && (lastMove == 0 || lastMove == 1 || lastMove == 8) || distance == 0 && lastReply >= threats[k] && (lastReply == 0 || lastReply == 1 || lastReply == 8))
                            break;
                        strong = safe = false;
                        break;

                    case 2:
                    case 3:
                        if(board.moveKind == 1 && (lastMove < threats[k] || partnerDistance != 0 || lastMove != 2 && lastMove != 3) && (distance != 0 || lastReply < threats[k] || lastReply != 2 && lastReply != 3))
                        {
                            strong = safe = false;
                        }
                        break;

                    case 4:
                    case 5:
                        if(board.moveKind == 3 && (lastMove < threats[k] || partnerDistance != 0 || lastMove != 4 && lastMove != 5) && (distance != 0 || lastReply < threats[k] || lastReply != 4 && lastReply != 5))
                        {
                            strong = safe = false;
                        }
                        break;

                    case 7:
                    case 13:
                        if(board.moveKind == 5 && (lastMove < threats[k] || partnerDistance != 0 || lastMove != 7 && lastMove != 13) && (distance != 0 || lastReply < threats[k] || lastReply != 7 && lastReply != 13))
                        {
                            strong = safe = false;
                        }
                        break;
                    }

                // Each branch first tests whether board.targetSlot differs from side while
                // board.scoring is set. Outside that case, a side 0 seat within 1 of the marker
                // whose partner is marked (board.partnerMarked) takes state 3.
                if(choice == rankOne)
                {
                    if(board.targetSlot != side && board.scoring)
                    {
                        if(strong)
                        {
                            if(base <= 10)
                            {
                                if(ownRoom - otherRoom >= 0)
                                    state = 6;
                                else
                                if(otherRoom < 10)
                                    state = 9;
                                else
                                    state = 5;
                            } else
                            if(ownRoom - otherRoom >= 0)
                                state = 9;
                            else
                            if(otherRoom < 10 && !board.allInCalled)
                                state = 11;
                            else
                                state = 9;
                        } else
                        if(base <= 10 && safe)
                            state = 5;
                        else
                            state = 10;
                    } else
                    if(distance < 2 && canPoint && side == 0)
                        state = 3;
                    else
                    if(strong)
                        state = 5;
                    else
                        state = 3;
                } else
                if(choice == rankTwo)
                {
                    if(board.targetSlot != side && board.scoring)
                    {
                        if(strong)
                        {
                            if(ownRoom - otherRoom >= 0)
                                state = 9;
                            else
                            if(otherRoom < 5 && !board.allInCalled)
                                state = 11;
                            else
                                state = 9;
                        } else
                        {
                            state = 10;
                        }
                    } else
                    if(distance < 2 && canPoint && side == 0)
                        state = 3;
                    else
                    if(strong)
                    {
                        if(ownRoom - otherRoom >= 0)
                            state = 4;
                        else
                            state = 3;
                    } else
                    {
                        state = 3;
                    }
                } else
                if(choice == rankThree)
                {
                    if(board.targetSlot != side && board.scoring)
                    {
                        if(strong)
                        {
                            if(base <= 10)
                            {
                                if(ownRoom - otherRoom >= 0)
                                    state = 5;
                                else
                                if(otherRoom < 5 && !board.allInCalled)
                                    state = 11;
                                else
                                    state = 9;
                            } else
                            {
                                state = 9;
                            }
                        } else
                        if(base <= 10 && safe)
                        {
                            if(ownRoom - otherRoom >= 0)
                                state = 7;
                            else
                                state = 10;
                        } else
                        {
                            state = 10;
                        }
                    } else
                    if(distance < 2 && canPoint && side == 0)
                        state = 3;
                    else
                    if(!strong && !safe)
                    {
                        if(ownRoom - otherRoom >= 0)
                            state = 4;
                        else
                        if(otherRoom > 15)
                        {
                            if(otherRoom > 20)
                                state = 6;
                            else
                                state = 5;
                        } else
                        if(!board.allInCalled)
                            state = 11;
                        else
                            state = 10;
                    } else
                    if(distance < 2)
                        state = 3;
                    else
                        state = 4;
                }
                // A partner already at state 9 pulls state 10 up to 9.
                if(state == 10 && findPartner().state == 9)
                    state = 9;
                break;
            }
            }
            break;
        }
    }

    /**
     * Packs the adjusted ranks of the first four pieces into two-bit fields, one per rank, by
     * adding 1 << (2 * rank) for each card. Example: ranks 1, 1, 3 and 0 give 4 + 4 + 64 + 1 = 73.
     * All four slots must hold cards.
     */
    final int computeSignature()
    {
        return (1 << (pieces[0].getAdjustedRank() << 1)) + (1 << (pieces[1].getAdjustedRank() << 1)) + (1 << (pieces[2].getAdjustedRank() << 1)) + (1 << (pieces[3].getAdjustedRank() << 1));
    }

    // Called for every seat once the cards are dealt. In role 1 the melds and the leftover of the
    // new hand are worked out, so a seat that closes before another seat has played meets the
    // other seat's real leftover in the lay-off and the scoring.
    public final void refreshState()
    {
        // Overwrites pattern, ranks and comboSuits on every call.
        pattern = Board.findCombo(masks, ranks, comboSuits);
        if(board.role == 0)
            levelTotal = pieces[0].getPoints() + pieces[1].getPoints() + pieces[2].getPoints() + pieces[3].getPoints();
        else if(board.role == 1)
            board.evaluateAll(masks, totals, table);
    }

    /**
     * Builds a mode 1 seat (isHuman) on the given board, with kind 14, index 0 and a label from
     * GameCanvas.getString(181).
     */
    public Unit(byte kind, Board board, int index)
    {
        this(GameCanvas.getString(181), (byte)14, (byte)1, board, 0);
    }

    /**
     * Computer seats (mode 0) read skill from GameScreen.cellLevels by board.mode, and four values
     * from GameScreen.cardBuffs row kind >> 1; for example, kinds 4 and 5 share row 2. The arrays
     * are then sized, and reset() puts the hand in its empty state.
     */
    public Unit(String label, byte kind, byte mode, Board board, int index)
    {
        moveCount = 0;
        turns = 0;
        pieceCounts = new int[12];
        this.kind = kind;
        this.label = label;
        this.mode = mode;
        this.board = board;
        if(this.mode == 0)
        {
            skill = GameScreen.cellLevels[this.board.mode];
            baseRank = GameScreen.cardBuffs[this.kind >> 1][0];
            rankOne = GameScreen.cardBuffs[this.kind >> 1][1];
            rankTwo = GameScreen.cardBuffs[this.kind >> 1][2];
            rankThree = GameScreen.cardBuffs[this.kind >> 1][3];
            weights = new int[4];
            counter = 0;
            if(index == 1 || this.board.role == 3 && index == 2)
                isLeader = 1;
            else
                isLeader = 0;
        }
        // The hand size comes from board.handCapacity().
        pieces = new Card[board.handCapacity()];
        masks = new int[4];
        ranks = new int[4];
        comboSuits = new int[4];
        sum = 0;
        table = new int[4][4];
        totals = new int[4];
        buffer = new byte[3];
        moveIds = new int[4];
        threats = new int[2];
        this.index = index;
        // reset writes into pieces, moveIds, threats, masks, ranks, comboSuits and buffer, so it
        // has to follow their allocation.
        reset();
        cooldown = 1;
        // 64 has bit 0x10 clear, so isFlagged is false until setTimer changes it.
        cooldown = 64;
    }

    /**
     * Builds the seat's animation player. Kind 14 seats take their sprite from board.handKinds[0]
     * and others from GameScreen.buttonsF[kind], and the cache is built with different arguments
     * for each. Animation 17 starts looping only for computer seats, since loopAnimation returns
     * early for the others.
     */
    public final void initRenderer()
    {
        byte icon;
        if(kind == 14)
            icon = board.handKinds[0];
        else
            icon = kind;
        Sprite sprite = GameScreen.buttonsF[icon];
        byte frameIcon;
        if(kind == 14)
            frameIcon = board.handKinds[0];
        else
            frameIcon = kind;
        Sprite frameSprite = GameScreen.buttonsF[frameIcon];
        if(kind == 14)
        {
            frameSprite.buildCache(0, 0, 0, -1);
        } else
        {
            frameSprite.buildCache(0, 0, -1, -1);
        }
        renderer = new SoundPlayer();
        renderer.setSprite(sprite);
        loopAnimation(17);
        renderer.flags = isLeader;
    }

    /**
     * Empties the hand and returns the decision state to the start of a deal: masks zeroed, ranks
     * and comboSuits set to -1, nextSlot set to 0, and state and buffer set to 12. It must run
     * before cards are added again, because addPiece only sets bits.
     */
    public final void reset()
    {
        for(int i = 0; i < pieces.length; i++)
            pieces[i] = null;

        if(moveIds != null)
        {
            for(int j = 0; j < moveIds.length; j++)
                moveIds[j] = -1;

        }
        lastMove = -1;
        for(int k = 0; k < threats.length; k++)
            threats[k] = -1;

        for(int i = 0; i < masks.length; i++)
            masks[i] = 0;

        for(int l = 0; l < 4; l++)
        {
            ranks[l] = -1;
            comboSuits[l] = -1;
        }

        nextSlot = 0;
        pattern = 0;
        ready = false;
        flags = 1;
        state = 12;
        for(int j = 0; j < buffer.length; j++)
            buffer[j] = 12;

    }

    /**
     * Counts non-null slots anywhere in pieces, scanning from the end.
     */
    public final int getCardCount()
    {
        int i = 0;
        for(int j = pieces.length; --j >= 0;)
            if(pieces[j] != null)
                i++;

        return i;
    }

    public final int countSuit(byte suit)
    {
        int i = 0;
        for(int j = pieces.length; --j >= 0;)
            if(pieces[j] != null && pieces[j].getSuit() == suit)
                i++;

        return i;
    }

    /**
     * Scans board.hands from the end and returns the first other seat with the same side, or null
     * when there is none.
     */
    public final Unit findPartner()
    {
        for(int i = board.hands.length; --i >= 0;)
            if(board.hands[i].side == side && board.hands[i].index != index)
                return board.hands[i];

        return null;
    }

    /**
     * Builds the seat's speech text from board.role and state, often choosing at random within a
     * block of GameCanvas strings. Role 0 starts from an empty string, so an unhandled state
     * returns either that or string 94. Roles 1 and 2 return null when there is nothing to say.
     */
    public final String describe()
    {
        String s = "";
        if(board.role == 0)
        {
            if(board.moveKind == 2)
            {
                String text = GameCanvas.getString(69);
                // The text depends on the active unit: a pattern rank above 0 adds string 172,
                // otherwise 173.
                text = Board.rankOf(board.getActiveUnit().pattern) > 0 ? text + " " + GameCanvas.getString(172) : text + " " + GameCanvas.getString(173);
                return text;
            }
            if(board.moveKind == 4)
            {
                String text = GameCanvas.getString(70);
                text = board.getActiveUnit().levelTotal >= 31 ? text + " " + GameCanvas.getString(172) : text + " " + GameCanvas.getString(173);
                return text;
            }
            if(board.distanceFromMarker(index) < 2)
                s = GameCanvas.getString(94);
            switch(state)
            {
            case 0:
                return GameCanvas.getString(GameCanvas.random(2, 8));

            case 1:
                return GameCanvas.getString(GameCanvas.random(9, 15));

            case 3:
                return GameCanvas.getString(41);

            case 4:
                return GameCanvas.getString(42);

            case 5:
            case 6:
            case 7:
            case 8:
                return GameScreen.instance.expandTokens(GameCanvas.random(16, 21));

            case 9:
                if(board.distanceFromMarker(index) < 2)
                    return s + GameCanvas.getString(48);
                return GameCanvas.getString(GameCanvas.random(28, 32));

            case 10:
                if(board.distanceFromMarker(index) < 2)
                    return s + GameCanvas.getString(49);
                return GameCanvas.getString(GameCanvas.random(33, 37));

            case 11:
                return GameCanvas.getString(GameCanvas.random(22, 27));

            case 15:
                // The count is spliced into the text, followed by string 96 when exactly one piece
                // was selected and 97 otherwise.
                s = GameCanvas.getString(95) + " \\1" + selectedCount + " \\3" + GameCanvas.getString(96 + (selectedCount == 1 ? 0 : 1));
                return s;
            }
        } else
        if(board.role == 1)
        {
            // At board.stage 4, only state 17 has a remark.
            if(board.stage == 4 && state != 17)
                s = null;
            else
            if(state == 13)
                s = GameCanvas.getString(GameCanvas.random(195, 199));
            else
            if(state == 16)
            {
                if(board.scoreSet(totals) < 3)
                    s = GameCanvas.getString(GameCanvas.random(200, 205));
                else
                    s = GameCanvas.getString(GameCanvas.random(208, 213));
            } else
            if(state == 17)
                s = GameCanvas.getString(GameCanvas.random(216, 221));
            else
                s = null;
        } else
        if(board.role == 2)
        {
            if(state == 20)
            {
                int bid = board.bids[index];
                s = GameCanvas.getString(91) + " \\1" + bid + " \\3" + GameCanvas.getString(92 + (bid == 1 ? 0 : 1)) + ".";
                return s;
            }
            if(state == 21)
                return GameCanvas.getString(GameCanvas.random(208, 213));
            if(state == 22)
                return GameCanvas.getString(GameCanvas.random(260, 265));
            s = null;
            return s;
        } else
        if(board.role == 3)
        {
            // Role 3 produces text only while the active unit is a computer.
            if(!board.getActiveUnit().isComputer())
            {
                s = null;
                return s;
            }
            if(state == 15)
            {
                // 106 plus the claimed rank is used for a single card, and 119 plus it for
                // several.
                int base = GameScreen.claimCount == 1 ? 106 : 119;
                s = GameCanvas.getString(70) + " \\1" + GameScreen.claimCount + "\\3 " + GameCanvas.getString(base + GameScreen.claimedRank);
            }
            // The globalMode tests run in turn and each can overwrite s. The state 15 text
            // therefore survives only when none of modes 6, 7, 4 and 0 applies.
            if(Board.globalMode == 6)
                if(GameScreen.instance.cursorPos == 1)
                {
                    try
                    {
                        if(GameScreen.pileTop == 0)
                            s = GameScreen.instance.expandTokens(141);
                        else
                            s = GameScreen.instance.expandTokens(142);
                    }
                    catch(Exception exception) { }
                } else
                {
                    s = GameCanvas.getString(GameCanvas.random(244, 251));
                }
            if(Board.globalMode == 7)
                if(GameScreen.instance.cursorPos == 1)
                {
                    if(GameScreen.pileTop == 0)
                        s = GameScreen.instance.expandTokens(141);
                    else
                        s = GameScreen.instance.expandTokens(142);
                } else
                {
                    s = GameCanvas.getString(GameCanvas.random(252, 259));
                }
            if(Board.globalMode == 4)
                if(GameScreen.instance.cursorPos == 2)
                {
                    if(GameScreen.pileTop == 0)
                        s = GameScreen.instance.expandTokens(141);
                    else
                        s = GameScreen.instance.expandTokens(142);
                } else
                {
                    s = GameCanvas.getString(86);
                }
            if(Board.globalMode == 0)
                s = GameCanvas.getString(GameCanvas.random(224, 243));
        }
        return s;
    }

    public final byte getState()
    {
        return state;
    }

    public final void setState(byte state)
    {
        this.state = state;
    }

    public final int getIndex()
    {
        return index;
    }

    public final boolean isComputer()
    {
        if(mode == 0)
            return true;
        else
            return false;
    }

    // The screen sets state 16 on the player who won the match before it shows the result.
    public final boolean isWinner()
    {
        return state == 16;
    }

    public final boolean isHuman()
    {
        if(mode == 1)
            return true;
        else
            return false;
    }

    public final boolean isMarked()
    {
        if((flags & 0x10) != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets bit 0x10 of flags, which isMarked reads.
     */
    public final void markSeen(byte value)
    {
        flags |= 0x10;
    }

    /**
     * Reads cooldown, not flags; the bit tested is 0x10.
     */
    public final boolean isFlagged()
    {
        if((cooldown & 0x10) != 0)
            return true;
        else
            return false;
    }

    public final void setTimer(byte value)
    {
        cooldown = value;
    }

    public final Card[] getCards()
    {
        return pieces;
    }

    public final Card pieceAt(int i)
    {
        return pieces[i];
    }

    /**
     * The mask bit is set even when the hand is full; such a card then shows up only in masks and
     * nextSlot.
     */
    public final void addPiece(Card card)
    {
        masks[card.getSuit()] |= 1 << card.getRank();
        if(nextSlot < pieces.length)
            pieces[nextSlot] = card;
        nextSlot++;
    }

    /**
     * Writes the chosen slot without moving nextSlot and without clearing the bit of any card it
     * replaces.
     */
    public final void placePiece(Card card, int i)
    {
        masks[card.getSuit()] |= 1 << card.getRank();
        pieces[i] = card;
    }

    public final byte getPattern()
    {
        return pattern;
    }

    public final int[] getRanks()
    {
        return ranks;
    }

    /**
     * Stops the current animation with play(-1, -1), then starts animation i with 1 as the second
     * argument, where loopAnimation passes -1. Only computer seats with a renderer animate.
     */
    public final void setAnimation(int i)
    {
        if(renderer == null || !isComputer())
        {
            return;
        } else
        {
            renderer.play(-1, -1);
            renderer.play(i, 1);
            return;
        }
    }

    public final void loopAnimation(int anim)
    {
        if(renderer == null || !isComputer())
        {
            return;
        } else
        {
            renderer.play(-1, -1);
            renderer.play(anim, -1);
            return;
        }
    }

    // True while the seat's animation still runs, so the screen has to be redrawn.
    public final boolean isAnimating()
    {
        return renderer != null && !renderer.isFinished();
    }

    // A copy of the pieces sorted by suit, for showing the hand; pieces keeps its order.
    public final Card[] sortedCards()
    {
        Card sorted[] = new Card[pieces.length];
        System.arraycopy(pieces, 0, sorted, 0, pieces.length);
        GameScreen.instance.sortCards(this, sorted, 1, 0, sorted.length - 1);
        return sorted;
    }

    public final boolean hasRenderer()
    {
        if(renderer != null)
            return true;
        else
            return false;
    }

    /**
     * Draws the seat at x, y on each call. The animation advances one frame once the accumulated
     * elapsed time reaches the frame delay times 80; for example, delay 3 needs 240. While
     * GameScreen.paused, no time is added but the frame is still drawn.
     */
    public final void update(int x, int y, int elapsed, boolean flag)
    {
        if(renderer == null)
            return;
        renderer.getSprite().setPalette(0);
        renderer.setOffset(x, y);
        if(hasRenderer() && !GameScreen.paused)
        {
            frameElapsed += elapsed;
            if(frameElapsed >= renderer.getFrameDelay() * 80)
            {
                frameElapsed = 0;
                renderer.update();
            }
        }
        renderer.draw();
        // A role 3 seat with no cards goes back to looping animation 17. Otherwise, after phase 7,
        // a finished animation falls back to looping animation 0.
        if(board.role == 3 && getCardCount() < 1)
        {
            loopAnimation(17);
            return;
        }
        if(GameScreen.instance.phase > 7 && renderer.isFinished())
            loopAnimation(0);
    }

}

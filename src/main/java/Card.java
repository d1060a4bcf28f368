/**
 * Holds one card as a byte kind and suit, with -1 marking either as unset, plus selected, visible
 * and locked flags and a weight. getAdjustedRank remaps the kind under Board.eightKings and
 * getPoints scores that result, while toString joins entries of the two name tables into a short
 * label.
 */
final class Card {
   /**
    * Indexed directly by kind; toString uses entry 12 when the kind is -1.
    */
   private static String[] RANK_NAMES = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "S", "C", "R", "J", "X"};
   /**
    * Indexed by suit; toString uses entry 4 for a suit of -1.
    */
   private static String[] SUIT_NAMES = new String[]{"o", "c", "e", "b", "x"};
   public byte kind;
   public byte suit;
   public boolean selected = false;
   public boolean visible = true;
   public boolean locked = false;
   public short weight;

   public Card() {
      this.kind = -1;
      this.suit = -1;
      this.weight = 0;
   }

   public Card(byte kind, byte suit) {
      this.kind = kind;
      this.suit = suit;
      this.weight = 0;
   }

   public final byte getRank() {
      return this.kind;
   }

   /**
    * Under Board.eightKings kind 2 counts as 11 and kind 1 as 0; other kinds are unchanged.
    */
   public final byte getAdjustedRank() {
      if (Board.eightKings) {
         if (this.kind == 2) {
            return 11;
         }

         if (this.kind == 1) {
            return 0;
         }
      }

      return this.kind;
   }

   /**
    * Mapped kinds 9, 10 and 11 are worth 10, the rest one more than the kind: kind 4 gives 5;
    * under Board.eightKings kind 2 gives 10.
    */
   public final int getPoints() {
      byte mapped;
      return (mapped = this.getAdjustedRank()) == 11 || mapped == 9 || mapped == 10 ? 10 : mapped + 1;
   }

   public final byte getSuit() {
      return this.suit;
   }

   public final String toString() {
      // For kind 3 and suit 1 the label is "4c"; a card made by the no-argument constructor gives
      // "Jx".
      String rankName = this.kind == -1 ? RANK_NAMES[12] : RANK_NAMES[this.kind];
      String suitName = this.suit == -1 ? SUIT_NAMES[4] : SUIT_NAMES[this.suit];
      return (new StringBuffer()).append(rankName).append(suitName).toString();
   }

   /**
    * Indices 0 to 11 map to one more than the index, so 9 gives 10; index 12 gives 50 and any
    * other value gives 0.
    */
   public static byte toCardRank(int kindIndex) {
      switch(kindIndex) {
      case 0:
         return 1;
      case 1:
         return 2;
      case 2:
         return 3;
      case 3:
         return 4;
      case 4:
         return 5;
      case 5:
         return 6;
      case 6:
         return 7;
      case 7:
         return 8;
      case 8:
         return 9;
      case 9:
         return 10;
      case 10:
         return 11;
      case 11:
         return 12;
      case 12:
         return 50;
      default:
         return 0;
      }
   }
}

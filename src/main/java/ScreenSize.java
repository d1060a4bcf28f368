interface ScreenSize {
   /**
    * Centre x and y of the row of usable cards, computed once when the interface initialises.
    */
   int CARD_ROW_X = initCardRowX();
   int CARD_ROW_Y = initCardRowY();

   static int initCardRowX() {
      return 136;
   }

   static int initCardRowY() {
      return 200;
   }
}

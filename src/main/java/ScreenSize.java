interface ScreenSize {
   /**
    * Fixed at 136 by 200, computed once when the interface initialises.
    */
   int WIDTH = initWidth();
   int HEIGHT = initHeight();

   static int initWidth() {
      return 136;
   }

   static int initHeight() {
      return 200;
   }
}

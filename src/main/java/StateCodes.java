interface StateCodes
{
  /**
   * Centre x and y of the discard pile. Because these values come from method calls, they are not
   * compile-time constants.
   */
  public static final int pileX = initPileX();
  public static final int pileY = initPileY();
  
  static int initPileX() {
    return 136;
  }
  
  static int initPileY() {
    return 206;
  }
}

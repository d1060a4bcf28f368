interface StateCodes
{
  /**
   * Because these values come from method calls, they are not compile-time constants.
   */
  public static final int codeA = initCodeA();
  public static final int codeB = initCodeB();
  
  static int initCodeA() {
    return 136;
  }
  
  static int initCodeB() {
    return 206;
  }
}

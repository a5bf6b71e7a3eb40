package game;

/**
 * The host's codes for the keys that are not digits, '*' or '#': 0 left soft, 1 right soft,
 * 2 fire, 3 right, 4 left, 5 up, 6 down, 9 clear, -1 for any other.
 */
public final class GameKeyMap {
  /**
   * Host key codes here are negative; any code not listed, positive ones included, comes back as
   * -1.
   */
  public static int map(int keyCode) {
    switch (keyCode) {
      case -6:
        return 0;
      case -7:
        return 1;
      case -5:
        return 2;
      case -4:
        return 3;
      case -3:
        return 4;
      case -1:
        return 5;
      case -2:
        return 6;
      case -8:
        return 9;
      default:
        return -1;
    }
  }
}

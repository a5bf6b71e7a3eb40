package game;

/** Brings the game from its start into play on a chosen level, through the menus. */
public final class PlayHelper {
  public static GameCanvas startLevel(final int level) throws Exception {
    GameCanvas c = GameHarness.start();
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == 4;
      }
    }, 15000);
    GameHarness.press('5');
    GameHarness.press('5');
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.transitionPhase == 4 && GameCanvas.menuState == 0;
      }
    }, 5000);
    GameCanvas.nLevels = 4;
    GameHarness.press('5');
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.transitionPhase == 4 && GameCanvas.menuState == 7;
      }
    }, 5000);
    for (int i = 0; i < level; i++) {
      GameHarness.press(GameHarness.DOWN);
    }
    GameHarness.press('5');
    while (GameCanvas.gameState != GameCanvas.STATE_GAME) {
      if (c.dialog != null) {
        GameHarness.press('5');
      }
      Thread.sleep(50);
    }
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return !GameCanvas.loading && GameCanvas.stats != null && GameCanvas.stats.state == 2;
      }
    }, 10000);
    return c;
  }

  /** Puts the player's feet at (x, y) in the walk state. */
  public static void place(int x, int y) throws InterruptedException {
    GameUtils.player.setPosition(x, y);
    Thread.sleep(130);
  }
}

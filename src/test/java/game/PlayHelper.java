/*
 * Brings the game, from whatever state an earlier test left, into the main menu or into play on a
 * chosen level, by pressing keys through GameHarness and polling GameCanvas. toMainMenu handles
 * the start-up menu, the credits, a running game (through its in-game dialog) and nested submenus.
 * startLevel builds on toMainMenu, and place then moves the player directly. The canvas field is
 * set by toMainMenu and read by the later steps, so toMainMenu must run first.
 */
package game;

/** Brings the game, from wherever it is, through the menus into play on a chosen level. */
public final class PlayHelper {
  private static GameCanvas canvas;

  /**
   * Waits up to 20 s for c.
   */
  private static void until(GameHarness.Condition c) throws InterruptedException {
    GameHarness.waitFor(c, 20000);
  }

  /** The main menu, its header typed out: from the start, from play or from a submenu. */
  public static GameCanvas toMainMenu() throws Exception {
    canvas = GameHarness.start();
    // Waits out the intro, any open dialog and level loading.
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState != GameCanvas.STATE_INTRO && canvas.dialog == null
            && !GameCanvas.loading;
      }
    });
    // Menu 4 at top level is answered with '5', which leads to the credits, and '5' skips those
    // too.
    if (GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == 4
        && canvas.menuDepth < 0) {
      GameHarness.press('5');
      until(new GameHarness.Condition() {
        public boolean holds() {
          return GameCanvas.gameState == GameCanvas.STATE_CREDITS;
        }
      });
    }
    if (GameCanvas.gameState == GameCanvas.STATE_CREDITS) {
      GameHarness.press('5');
    }
    // In play, holding the right soft key opens a dialog, and two downs plus '5' choose the row
    // two below the first; this is tried up to 5 times, half a second apart.
    for (int tries = 0; GameCanvas.gameState == GameCanvas.STATE_GAME && tries < 5; tries++) {
      GameHarness.holdUntil(GameHarness.SOFT_RIGHT, new GameHarness.Condition() {
        public boolean holds() {
          return canvas.dialog != null;
        }
      });
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press('5');
      Thread.sleep(500);
    }
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_MENU && canvas.dialog == null;
      }
    });
    // Backs out one submenu level at a time, letting each header finish first, because a key
    // pressed while a header is typing only skips it.
    while (canvas.menuDepth >= 0) {
      awaitHeader();
      GameHarness.press(GameHarness.SOFT_RIGHT);
    }
    awaitHeader();
    return canvas;
  }

  /**
   * Waits until the current menu's header animation is done (phase 4).
   */
  public static void awaitHeader() throws InterruptedException {
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.transitionPhase == 4;
      }
    });
  }

  public static GameCanvas startLevel(final int level) throws Exception {
    toMainMenu();
    // Unlocks levels 0 to 3, then enters main menu row 0. That leads either to menu 1, where '5'
    // goes on, or straight to the level list, menu 7.
    GameCanvas.unlockedLevels = 4;
    while (canvas.menuSelection > 0) {
      GameHarness.press(GameHarness.UP);
    }
    GameHarness.press('5');
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.menuState == 1 || GameCanvas.menuState == 7;
      }
    });
    awaitHeader();
    if (GameCanvas.menuState == 1) {
      GameHarness.press('5');
      until(new GameHarness.Condition() {
        public boolean holds() {
          return GameCanvas.menuState == 7;
        }
      });
      awaitHeader();
    }
    // Moves the selection onto the requested level's row.
    while (canvas.menuSelection > level) {
      GameHarness.press(GameHarness.UP);
    }
    while (canvas.menuSelection < level) {
      GameHarness.press(GameHarness.DOWN);
    }
    GameHarness.press('5');
    // Answers any dialog shown before play with '5' until the game state is reached, then waits
    // for loading to end and the session to reach state 2.
    while (GameCanvas.gameState != GameCanvas.STATE_GAME) {
      if (canvas.dialog != null) {
        GameHarness.press('5');
      }
      Thread.sleep(50);
    }
    until(new GameHarness.Condition() {
      public boolean holds() {
        return !GameCanvas.loading && GameCanvas.session != null && GameCanvas.session.state == 2;
      }
    });
    return canvas;
  }

  /** Puts the player's feet at (x, y) in the walk state. */
  public static void place(int x, int y) throws InterruptedException {
    // The position is set directly, and the 130 ms pause lets the loop run with it before the
    // caller acts.
    GameUtils.player.setPosition(x, y);
    Thread.sleep(130);
  }
}

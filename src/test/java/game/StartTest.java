/*
 * Steps the game through its static GameCanvas state: after starting the harness, each wait must
 * see the expected state before the next key press is sent.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void introSoundPromptAndCreditsLeadToTheMainMenu() throws Exception {
    GameHarness.start();
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == 4;
      }
    }, 15000);
    // Sent only once menuState reads 4; the following wait expects this key to lead to the credits
    // state.
    GameHarness.press('5');
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_CREDITS;
      }
    }, 10000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_MENU;
      }
    }, 10000);
    // Returning from credits via fire must leave the menu at state 0 rather than state 4.
    assertEquals(0, GameCanvas.menuState);
  }
}

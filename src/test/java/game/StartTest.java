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
    GameHarness.press('5'); // sound on
    assertEquals(GameCanvas.STATE_CREDITS, GameCanvas.gameState);
    GameHarness.press(GameHarness.FIRE);
    assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
    assertEquals(0, GameCanvas.menuState);
  }
}

package game;

import org.junit.Test;

public class ProbeTest {
  @Test
  public void probe() throws Exception {
    final GameCanvas c = GameHarness.start();
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == 4;
      }
    }, 15000);
    GameHarness.press('5');
    GameHarness.press('5');
    for (int i = 0; i < 10; i++) {
      System.out.println("state " + GameCanvas.gameState + " menu " + GameCanvas.menuState + " phase " + GameCanvas.transitionPhase + " sel " + c.menuSelection + " frame " + GameCanvas.frameTimeMillis + " acc " + GameCanvas.timeAccum);
      GameHarness.press(GameHarness.DOWN);
    }
  }
}

/*
 * Drives the game from the main menu down to the exit entry and confirms the dialog. It then
 * checks that the loop flag has cleared and that the emulator no longer reports this MIDlet as
 * current.
 */
package game;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/** Exit from the main menu: yes ends the MIDlet. */
public class ExitTest {
  @Test
  public void yesEndsTheMidlet() throws Exception {
    final GameCanvas canvas = PlayHelper.toMainMenu();
    // Each DOWN moves the selection one item, and index 6 is the entry this test exits through.
    while (canvas.menuSelection < 6) {
      GameHarness.press(GameHarness.DOWN);
    }
    GameHarness.press('5');
    // The first select only opens the confirmation dialog. The second select, on that dialog,
    // answers yes.
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return canvas.dialog != null;
      }
    }, 10000);
    GameHarness.press('5');
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return !GameCanvas.running
            && org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.midlet;
      }
    }, 10000);
    assertFalse(GameCanvas.running);
  }
}

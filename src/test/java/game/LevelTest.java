/*
 * Checks, through the running game loop, that level 0 loads fully and is drawn shifted by the
 * camera's x offset, and that animation-driven states end by themselves. screen() paints the
 * harness canvas into a 132 by 176 image and compares pixels with the empty background colour.
 * cameraAt waits for the offset before each capture so that the expected screen columns line up.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level loads and is drawn; animations that run out end the states waiting for them. */
public class LevelTest {
  /**
   * Background colour with alpha stripped, as screen() returns it; a pixel of this value means
   * nothing was drawn there.
   */
  private static final int EMPTY = 0x101020;
  /**
   * Y of the player's feet when standing on the floor, as passed to PlayHelper.place.
   */
  private static final int FLOOR = 156;

  private static int[] screen() throws Exception {
    Image img = Image.createImage(132, 176);
    GameHarness.start().paint(img.getGraphics());
    int[] rgb = new int[132 * 176];
    img.getRGB(rgb, 0, 132, 0, 0, 132, 176);
    for (int i = 0; i < rgb.length; i++) {
      // Drops the alpha byte so pixels compare with plain 0xRRGGBB constants such as EMPTY.
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  /**
   * Blocks until the camera's horizontal offset equals x, failing after 10 s, because placing the
   * player does not move the camera at once.
   */
  private static void cameraAt(final int x) throws InterruptedException {
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return GameUtils.getOffsetX() == x;
      }
    }, 10000);
  }

  /**
   * Row-major index into a screen() array, whose row stride is the 132-pixel width.
   */
  private static int at(int[] s, int x, int y) {
    return s[y * 132 + x];
  }

  @Test
  public void aChosenLevelLoadsAndIsDrawnScrolledWithTheCamera() throws Exception {
    PlayHelper.startLevel(0);
    assertEquals(10, GameCanvas.loadingTotal);
    assertEquals(GameCanvas.loadingTotal, GameCanvas.loadingValue);
    assertEquals(46, GameCanvas.levelMap.cols);
    assertEquals(11, GameCanvas.items.length);
    PlayHelper.place(126, FLOOR);
    cameraAt(60);
    int[] s = screen();
    int platformY = 72 - 18 + 6;
    // World x 96 shows at screen x 96 minus the offset: with offset 60, screen x 34 must be empty
    // and x 38 drawn, so the platform edge moved with the camera.
    assertEquals(EMPTY, at(s, 96 - 60 - 2, platformY));
    assertNotEquals(EMPTY, at(s, 96 - 60 + 2, platformY));
    int ladder = 0;
    // World columns 168 to 179 map to screen columns 108 to 119; some of them but not all must be
    // drawn there.
    for (int x = 168 - 60; x < 180 - 60; x++) {
      ladder += at(s, x, 100) != EMPTY ? 1 : 0;
    }
    assertTrue(ladder > 0 && ladder < 12);
    // With the player at world x 126 and offset 60, its body lands at screen x 66, above the feet.
    assertNotEquals(EMPTY, at(s, 66, FLOOR - 18 - 16));
    PlayHelper.place(146, FLOOR);
    cameraAt(80);
    s = screen();
    assertEquals(EMPTY, at(s, 96 - 80 - 2, platformY));
    assertNotEquals(EMPTY, at(s, 96 - 80 + 2, platformY));
    // Samples the same player pixel for up to 20 rounds of 50 ms; a change shows that the sprite's
    // frame advances without input.
    int first = at(s, 66, FLOOR - 18 - 16);
    boolean changed = false;
    for (int i = 0; i < 20 && !changed; i++) {
      Thread.sleep(50);
      changed = at(screen(), 66, FLOOR - 18 - 16) != first;
    }
    assertTrue("the player animates", changed);
  }

  @Test
  public void anAnimationThatRunsOutEndsItsStateAndALoopingOneDoesNot() throws Exception {
    PlayHelper.startLevel(0);
    final SaveData player = GameUtils.player;
    PlayHelper.place(40, FLOOR);
    Thread.sleep(1000);
    // After a second without input the player rests in type 0 with its animation still running.
    assertEquals(0, player.type);
    assertFalse(player.animEnded);
    // Forces state 6 with a non-looping animation (last argument false); the loop must bring the
    // type back to 0 once that animation runs out.
    player.startState((byte) 6, GameUtils.now());
    player.setAnim((byte) 0, 23, false);
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return player.type == 0;
      }
    }, 10000);
    final Item soldier = GameCanvas.items[2];
    // Stunning puts the soldier in type 32, and its animation must then move it on to 33.
    soldier.startStun(GameUtils.now());
    assertEquals(32, soldier.type);
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return soldier.type == 33;
      }
    }, 10000);
  }
}

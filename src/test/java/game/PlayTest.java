/*
 * Plays levels 0 and 1 with keys from GameHarness while the game loop runs, and checks the fields
 * of the player and items; only the HUD test reads the screen. Each test starts with
 * PlayHelper.startLevel and places the player at world coordinates. Waits poll a condition for up
 * to 15 s because the loop moves things on its own clock. Player type 0 counts as settled: settle
 * waits for it before each new action, since input given in other states may be lost.
 */
package game;

import static game.GameHarness.holdUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/** Playing level 1 (and 2) with keys: moving, climbing, firing, the items, the HUD and pause. */
public class PlayTest {
  /**
   * Y of the player's feet on the floor.
   */
  private static final int FLOOR = 156;

  private static SaveData player() {
    return GameUtils.player;
  }

  /**
   * Waits up to 15 s for c.
   */
  private static void until(GameHarness.Condition c) throws InterruptedException {
    GameHarness.waitFor(c, 15000);
  }

  /** Fire presses until the condition holds: a press made while the player is busy is lost. */
  private static void fireUntil(GameHarness.Condition c) throws Exception {
    // Up to 10 fire presses of 150 ms, each after settling and followed by up to 3 s of polling;
    // the final until fails the test if none worked.
    for (int i = 0; i < 10 && !c.holds(); i++) {
      settle();
      GameHarness.hold(GameHarness.FIRE, 150);
      for (int t = 0; t < 30 && !c.holds(); t++) {
        Thread.sleep(100);
      }
    }
    until(c);
  }

  /** Holds a soldier still, facing left, in its final phase, where it does nothing. */
  private static void freeze(Item soldier) throws InterruptedException {
    // Restarts state 33 three times, 150 ms apart, so the soldier ends in 33 whatever it was
    // doing; facing is then set to 1, the same value getDirection gives after walking left.
    for (int i = 0; i < 3; i++) {
      soldier.startState((byte) 33, GameUtils.now());
      Thread.sleep(150);
    }
    assertEquals(33, soldier.type);
    soldier.facing = 1;
  }

  private static void settle() throws InterruptedException {
    until(new GameHarness.Condition() {
      public boolean holds() {
        return player().type == 0;
      }
    });
  }

  /** God mode (3 3 3 in the menu), so the floor trap's wall-clock beat cannot hold up the walk. */
  @Test
  public void walkingTurnsStopsAtWallsAndTheCameraFollows() throws Exception {
    PlayHelper.toMainMenu();
    // Three '3' presses in the menu unlock cheat 1; the finally block locks it again so later
    // tests play without it.
    for (int i = 0; i < 3; i++) {
      GameHarness.press('3');
    }
    until(() -> GameCanvas.cheatUnlocked[1]);
    try {
      walkTurnAndStop();
    } finally {
      GameCanvas.cheatUnlocked[1] = false;
    }
  }

  private static void walkTurnAndStop() throws Exception {
    PlayHelper.startLevel(0);
    PlayHelper.place(40, FLOOR);
    // Walking right past x 120 must scroll the camera.
    holdUntil(GameHarness.RIGHT, new GameHarness.Condition() {
      public boolean holds() {
        return player().centerX() > 120;
      }
    });
    assertTrue(GameUtils.getOffsetX() > 0);
    settle();
    final int x = player().centerX();
    // '4' walks left as well; 20 pixels later the player faces direction 1.
    holdUntil('4', new GameHarness.Condition() {
      public boolean holds() {
        return player().centerX() < x - 20;
      }
    });
    assertEquals(1, player().getDirection());
    settle();
    // From x 280 the walk stops with the centre at 294, and holding right another 500 ms does not
    // move it.
    PlayHelper.place(280, FLOOR);
    holdUntil(GameHarness.RIGHT, new GameHarness.Condition() {
      public boolean holds() {
        return player().centerX() == 300 - 6;
      }
    });
    GameHarness.hold(GameHarness.RIGHT, 500);
    assertEquals(300 - 6, player().centerX());
  }

  /** A short press walks the first slow steps, under a pixel a tick, the same way either way. */
  @Test
  public void aShortPressStepsAsFarRightAsLeft() throws Exception {
    PlayHelper.startLevel(0);
    PlayHelper.place(40, FLOOR);
    settle();
    int from = player().posX;
    GameHarness.press(GameHarness.RIGHT);
    settle();
    // Distances are in posX units; the right step must be non-zero and within 600 units of the
    // left one.
    int right = player().posX - from;
    // This left press only turns the player, so the next one makes the step that is measured.
    GameHarness.press(GameHarness.LEFT); // turns
    settle();
    assertEquals(1, player().getDirection());
    from = player().posX;
    GameHarness.press(GameHarness.LEFT);
    settle();
    int left = from - player().posX;
    assertTrue(right > 0);
    assertTrue(right + " right, " + left + " left", Math.abs(right - left) <= 600);
  }

  /** Letting go of up halfway up the ladder holds the climb's frame, not the HUD's face. */
  @Test
  public void aClimbHeldStillShowsTheClimbFrame() throws Exception {
    PlayHelper.startLevel(0);
    PlayHelper.place(174, FLOOR);
    // Up climbs (type 30) until above FLOOR - 20; once the key is released the player holds in
    // type 29.
    holdUntil(GameHarness.UP, () -> player().type == 30 && player().centerY() < FLOOR - 20);
    until(() -> player().type == 29);
    Sprite sprite = GameCanvas.playerSprite;
    // The climb animation has as many frames as the gap between entries 40 and 41 of frameCounts;
    // the held frame must be one of them, drawn in render mode 1.
    int steps = sprite.frameCounts[41] - sprite.frameCounts[40];
    boolean climbFrame = false;
    for (int i = 0; i < steps; i++) {
      climbFrame |= player().frameId == sprite.animStart(i, 40);
    }
    assertEquals(1, player().renderMode);
    assertTrue("frame " + player().frameId, climbFrame);
  }

  @Test
  public void crouchClimbLaddersAndLedgesJumpAndDrop() throws Exception {
    PlayHelper.startLevel(0);
    // The soldier is switched off so it stays out of the way of the moves below.
    GameCanvas.items[2].active = false;
    PlayHelper.place(130, FLOOR);
    // Down crouches (formIndex 1) and up stands again (formIndex 0).
    holdUntil(GameHarness.DOWN, new GameHarness.Condition() {
      public boolean holds() {
        return player().formIndex == 1;
      }
    });
    settle();
    holdUntil(GameHarness.UP, new GameHarness.Condition() {
      public boolean holds() {
        return player().formIndex == 0;
      }
    });
    settle();
    PlayHelper.place(174, FLOOR);
    // The ladder at x 174 leads up to y 72.
    holdUntil(GameHarness.UP, new GameHarness.Condition() {
      public boolean holds() {
        return player().centerY() == 72;
      }
    });
    PlayHelper.place(290, FLOOR);
    holdUntil(GameHarness.RIGHT, new GameHarness.Condition() {
      public boolean holds() {
        return player().centerX() == 300 - 6;
      }
    });
    settle();
    // At x 294, up climbs a ledge to y 120, ending in type 23. Down then hangs (type 22) before
    // dropping to the floor, and hung records that the hang was seen at any point.
    holdUntil(GameHarness.UP, new GameHarness.Condition() {
      public boolean holds() {
        return player().centerY() == 120 && player().type == 23;
      }
    });
    settle();
    final boolean[] hung = new boolean[1];
    holdUntil(GameHarness.DOWN, new GameHarness.Condition() {
      public boolean holds() {
        hung[0] |= player().type == 22;
        return player().centerY() == FLOOR && hung[0];
      }
    });
    settle();
    PlayHelper.place(40, FLOOR);
    final boolean[] rose = new boolean[1];
    // At x 40 up is a jump: type 35 rising more than 8 pixels, then landing back on the floor in
    // type 0.
    holdUntil(GameHarness.UP, new GameHarness.Condition() {
      public boolean holds() {
        rose[0] |= player().type == 35 && player().centerY() < FLOOR - 8;
        return rose[0];
      }
    });
    until(new GameHarness.Condition() {
      public boolean holds() {
        return player().centerY() == FLOOR && player().type == 0;
      }
    });
  }

  @Test
  public void shotsFlyHitAndASoldierFallsAfterLevelPlusOneHits() throws Exception {
    PlayHelper.startLevel(1);
    final Item soldier = GameCanvas.items[2];
    // On level 1 the soldier has 2 hit points, one more than the level index.
    assertEquals(2, soldier.hitPoints);
    PlayHelper.place(soldier.centerX() + 30, FLOOR);
    holdUntil(GameHarness.FIRE, new GameHarness.Condition() {
      public boolean holds() {
        return GameUtils.getHits() == 1;
      }
    });
    assertTrue(soldier.active);
    settle();
    PlayHelper.place(soldier.centerX() + 30, FLOOR);
    // Fire and '5' both shoot: the first hit leaves the soldier active, the second kills it, and
    // two shots are counted.
    holdUntil('5', new GameHarness.Condition() {
      public boolean holds() {
        return GameUtils.getKills() == 1 && !soldier.active;
      }
    });
    assertEquals(2, GameUtils.getShots());
    settle();
    // Slot 1 is unlocked and selected but empty, so firing switches back to slot 0.
    player().unlockSlot((byte) 1);
    player().currentSlot = 1;
    player().slotCounts[1] = 0;
    holdUntil(GameHarness.FIRE, new GameHarness.Condition() {
      public boolean holds() {
        return player().currentSlot == 0;
      }
    });
    settle();
    // From x 40 a third shot hits nothing, so after 300 ms hits are still 2.
    PlayHelper.place(40, FLOOR);
    holdUntil(GameHarness.FIRE, new GameHarness.Condition() {
      public boolean holds() {
        return GameUtils.getShots() == 3;
      }
    });
    Thread.sleep(300);
    assertEquals(2, GameUtils.getHits());
  }

  @Test
  public void soldiersPatrolAndStrikeAndTheItemsAct() throws Exception {
    PlayHelper.startLevel(0);
    final Item soldier = GameCanvas.items[2];
    // Waits for the patrol to reach x 250 in type 22 facing 0, then stands 13 pixels to its right
    // until the soldier hurts the player.
    until(new GameHarness.Condition() {
      public boolean holds() {
        return soldier.centerX() == 250 && soldier.type == 22 && soldier.facing == 0;
      }
    });
    PlayHelper.place(soldier.centerX() + 13, FLOOR);
    until(new GameHarness.Condition() {
      public boolean holds() {
        return player().health < 50;
      }
    });
    soldier.active = false;
    settle();
    // With health 20, walking right from x 50 must bring health back to exactly 50.
    player().health = 20;
    PlayHelper.place(50, FLOOR);
    holdUntil(GameHarness.RIGHT, new GameHarness.Condition() {
      public boolean holds() {
        return player().health == 50;
      }
    });
    // Standing at (120, 72) selects slot 1 holding 8; at (150, 72) collected[1] is set and respawn
    // x becomes 150.
    PlayHelper.place(120, 72);
    until(new GameHarness.Condition() {
      public boolean holds() {
        return player().currentSlot == 1 && player().slotCounts[1] == 8;
      }
    });
    PlayHelper.place(150, 72);
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameUtils.collected[1] && GameUtils.respawnX == 150;
      }
    });
    // Item 7's point 2 changes over time without input; standing at x 96 on the floor then hurts
    // the player.
    final int beam = GameCanvas.items[7].getPoint(2);
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.items[7].getPoint(2) != beam;
      }
    });
    PlayHelper.place(96, FLOOR);
    until(new GameHarness.Condition() {
      public boolean holds() {
        return player().health < 50;
      }
    });
    player().health = 50;
    PlayHelper.place(370, FLOOR);
    // Taking one hit point from item 3 deactivates it, and at x 370 the player's health then falls
    // to 0 or below.
    GameCanvas.items[3].addHitPoints((byte) -1);
    assertFalse(GameCanvas.items[3].active);
    until(new GameHarness.Condition() {
      public boolean holds() {
        return player().health <= 0;
      }
    });
  }

  @Test
  public void theElevatorCarriesThePlayerUp() throws Exception {
    PlayHelper.startLevel(0);
    PlayHelper.place(444, FLOOR);
    // Fire at x 444 starts a path that ends with the player at y 72 and pathActive cleared.
    holdUntil(GameHarness.FIRE, new GameHarness.Condition() {
      public boolean holds() {
        return player().centerY() == 72 && !GameUtils.pathActive;
      }
    });
  }

  @Test
  public void theHudShowsHealthAndTheWeapon() throws Exception {
    GameCanvas canvas = PlayHelper.startLevel(0);
    player().health = 25;
    player().currentSlot = 0;
    Image screen = Image.createImage(132, 176);
    Graphics g = screen.getGraphics();
    // One frame is painted by hand into a 132 by 176 image. The 50-pixel HUD row at y 157 from x
    // 30 is read: at health 25, pixel 10 and pixel 40 must show the two given colours.
    canvas.paint(g);
    int[] bar = new int[50];
    screen.getRGB(bar, 0, 50, 30, 157, 50, 1);
    assertEquals(0xE03030, bar[10] & 0xFFFFFF);
    assertEquals(0x802020, bar[40] & 0xFFFFFF);
    // The 44 by 24 weapon area at (88, 152) must change once slot 1 is selected and filled.
    int[] weapon = new int[44 * 24];
    screen.getRGB(weapon, 0, 44, 88, 152, 44, 24);
    player().unlockSlot((byte) 1);
    player().currentSlot = 1;
    player().slotCounts[1] = 8;
    canvas.paint(g);
    int[] gun = new int[44 * 24];
    screen.getRGB(gun, 0, 44, 88, 152, 44, 24);
    assertFalse(Arrays.equals(weapon, gun));
  }

  @Test
  public void pauseResumesTogglesMusicAndQuits() throws Exception {
    final GameCanvas canvas = PlayHelper.startLevel(0);
    // Holding the right soft key opens the subtype 6 dialog, and '5' on its first row resumes
    // play.
    holdUntil(GameHarness.SOFT_RIGHT, new GameHarness.Condition() {
      public boolean holds() {
        return canvas.dialog != null && canvas.dialog.m_stype == 6;
      }
    });
    GameHarness.press('5');
    until(new GameHarness.Condition() {
      public boolean holds() {
        return canvas.dialog == null;
      }
    });
    assertEquals(GameCanvas.STATE_GAME, GameCanvas.gameState);
    // hideNotify opens the dialog again. One row down toggles music in both flags, and one more
    // row down quits to menu 0 with the toggle kept.
    canvas.hideNotify();
    until(new GameHarness.Condition() {
      public boolean holds() {
        return canvas.dialog != null;
      }
    });
    final boolean music = GameMIDlet.musicEnabled;
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press('5');
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameMIDlet.musicEnabled != music;
      }
    });
    assertEquals(GameMIDlet.musicEnabled, SoundManager.getInstance().enabled);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press('5');
    until(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == 0;
      }
    });
    assertEquals(!music, GameMIDlet.musicEnabled);
  }

  @Test
  public void fireBesideASoldierShootsItInFrontKicksItBehindAndGrabsItFromBehind()
      throws Exception {
    PlayHelper.startLevel(0);
    final Item soldier = GameCanvas.items[2];
    // The frozen soldier faces left, so standing 20 pixels to its left is in front, and fire
    // shoots it for one hit.
    freeze(soldier);
    PlayHelper.place(soldier.centerX() - 20, FLOOR);
    fireUntil(new GameHarness.Condition() {
      public boolean holds() {
        return GameUtils.getHits() == 1 && !soldier.active;
      }
    });
    settle();
    soldier.active = true;
    soldier.hitPoints = 1;
    freeze(soldier);
    // 20 pixels to its right is behind, where fire kicks it to type 32 without a shot, so shots
    // stay at 1.
    PlayHelper.place(soldier.centerX() + 20, FLOOR);
    fireUntil(new GameHarness.Condition() {
      public boolean holds() {
        return soldier.type == 32 && !soldier.active;
      }
    });
    assertEquals(1, GameUtils.getShots());
    PlayHelper.startLevel(1);
    final Item guard = GameCanvas.items[2];
    // On level 1 the same spot behind the guard grabs it instead, ending in type 34.
    freeze(guard);
    PlayHelper.place(guard.centerX() + 20, FLOOR);
    fireUntil(new GameHarness.Condition() {
      public boolean holds() {
        return guard.type == 34 && !guard.active;
      }
    });
  }
}

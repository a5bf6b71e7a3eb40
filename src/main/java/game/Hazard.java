package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A booby trap (state 19): using it while standing on it springs it, which hurts the player and
 * holds him for a moment and takes that use; then it is spent.
 */
public final class Hazard extends Item {
  private static final int HOLD_TIME = 1500;
  /**
   * -1 while not yet sprung.
   */
  private long sprungAt = -1;

  /** Record: int x, int y. */
  public static Item read(DataInputStream in) {
    try {
      Hazard h = new Hazard();
      h.state = 19;
      h.setX(in.readInt());
      h.setY(in.readInt());
      h.width = 16;
      h.height = 16;
      h.active = true;
      return h;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /** True when this use of the player's springs the trap. */
  public boolean step(long now) {
    // Springs once only: after sprungAt is set this always returns false, and it needs the
    // player's box to overlap the trap's.
    if (!active || sprungAt >= 0
        || !GameUtils.intersects(leftX(), getTop(), getWidth(), getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(),
            GameUtils.player.getWidth(), GameUtils.player.getHeight())) {
      return false;
    }
    sprungAt = now;
    GameUtils.player.addHealth(-10);
    // Input stays locked until update sees more than HOLD_TIME ms pass. The trap then turns
    // inactive and stops drawing.
    GameUtils.inputLocked = true;
    return true;
  }

  public void update(long now) {
    if (active && sprungAt >= 0 && now - sprungAt > HOLD_TIME) {
      GameUtils.inputLocked = false;
      active = false;
    }
  }

  public void paint(Graphics g, long now, int cameraX, int cameraY) {
    g.setClip(0, GameUtils.viewY, 132, GameUtils.viewHeight);
    if (active) {
      // Animation 40 once sprung, 20 before.
      GameCanvas.enemySprite.drawAnim(g, sprungAt >= 0 ? 40 : 20, now, centerX() - cameraX,
          centerY() - cameraY, true);
    }
  }
}

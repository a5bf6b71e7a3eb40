package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A floor panel (state 15) that a resting block (a state-55 item) switches on while it stands on
 * it; switched on, it hurts the player who touches it on its frame 3.
 */
public final class Minion extends Item {
  private boolean on;

  /** Record: int x, int y. */
  public static Item read(DataInputStream in) {
    try {
      Minion m = new Minion();
      m.state = 15;
      m.setX(in.readInt());
      m.setY(in.readInt());
      m.width = 24;
      m.height = 6;
      m.active = true;
      return m;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void setActive(byte flag) {
    // Only flag 1 switches the panel on; any other value switches it off.
    on = flag == 1;
  }

  public boolean isThreatening() {
    return active;
  }

  public void update(long now) {
    // Takes 1 health on every update while on, on frame 3 and touching. It keeps doing so as long
    // as the overlap lasts.
    if (on && frame == 3
        && GameUtils.intersects(leftX(), getTop(), getWidth(), getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(),
            GameUtils.player.getWidth(), GameUtils.player.getHeight())) {
      GameUtils.player.addHealth(-1);
    }
  }

  public void paint(Graphics g, long now, int cameraX, int cameraY) {
    g.setClip(0, GameUtils.viewY, 132, GameUtils.viewHeight);
    if (on) {
      // frame follows the animation only while on; switched off, it keeps its last value.
      frame = GameCanvas.enemySprite.drawAnimStep(g, 39, now, centerX() - cameraX,
          centerY() - cameraY, (byte) 0, true);
    } else {
      GameCanvas.enemySprite.drawFrame(g, 39, centerX() - cameraX, centerY() - cameraY, (byte) 0);
    }
  }
}

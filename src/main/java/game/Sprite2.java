package game;

/**
 * The base of every entity (Item, SaveData, MovingSprite): a fixed-point position with 10 fraction
 * bits (1 px = 1024 units) at the bottom centre, a size, a state with its start time and the
 * animation the renderer plays for it.
 */
public class Sprite2 {
  public int posX;
  public int posY;
  public int prevY;
  public int width;
  public int height;
  public boolean active;

  public byte type;
  public long stateStartTime;
  public byte renderMode;
  public int frameId;
  public boolean animLoop;
  public int animResult;
  public boolean animEnded;

  /** Enters a state; the animation clock restarts from now. */
  public void startState(byte state, long now) {
    type = state;
    stateStartTime = now;
  }

  /** Chooses the animation: mode 0 plays animation id, 1 and 2 hold a still. */
  public void setAnim(byte mode, int id, boolean loop) {
    renderMode = mode;
    frameId = id;
    animLoop = loop;
    animResult = 0;
    animEnded = false;
  }

  /** Restarts the animation clock of the current state. */
  public void advanceAnim(long now) {
    stateStartTime = now;
  }

  /** Comes to rest where it stands: the last position becomes this one. */
  public void stopMotion() {
    prevY = posY;
  }

  public int groundY() {
    // This reads prevY, not posY, so it reports where the entity last came to rest.
    return prevY >> 10;
  }

  /** Moves to pixel x; the pixel it stands on already keeps its fraction. */
  public void setX(int x) {
    // Only a change of pixel rewrites posX, so the fraction survives. With posX = 5*1024+300,
    // setX(5) leaves it at 5*1024+300.
    if (x != posX >> 10) {
      posX = x << 10;
    }
  }

  public void setY(int y) {
    // Unlike setX, this always drops the fraction.
    posY = y << 10;
  }

  public int getX() {
    // The shift is arithmetic, so negative positions round down: -1 unit is pixel -1.
    return posX >> 10;
  }

  public int getY() {
    return posY >> 10;
  }

  public int getHitboxWidth() {
    return width;
  }

  public int getHitboxHeight() {
    return height;
  }

  public int getWidth() {
    return getHitboxWidth();
  }

  public int getHeight() {
    return getHitboxHeight();
  }

  public int centerX() {
    return posX >> 10;
  }

  /** The feet: the position is the bottom centre. */
  public int centerY() {
    return posY >> 10;
  }

  public int leftX() {
    // With an odd width the extra pixel falls on the right: a width of 7 at centre c spans c-3 to
    // c+4.
    return centerX() - (getHitboxWidth() >> 1);
  }

  public int rightX() {
    return leftX() + getHitboxWidth();
  }

  /** The top edge. */
  public int getTop() {
    return centerY() - getHitboxHeight();
  }

  /** The feet. */
  public int getBottom() {
    return centerY();
  }
}

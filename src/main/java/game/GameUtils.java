package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

/**
 * The in-game world: static queries on the level's tiles and items used by the player and the
 * items, and the session (GameCanvas.session) that updates, draws and steers one level.
 */
public final class GameUtils {
  public static SaveData player;
  public static Item target;
  public static int snapX;
  public static int snapY;
  public static int margin;
  public static boolean inputLocked;
  public static boolean paused;
  public static boolean frozen;
  public static boolean useAlt;
  public static boolean jumpLatched;
  public static boolean grabbing;
  public static boolean pathActive;
  public static boolean[] collected = new boolean[4];
  public static int respawnX;
  public static int respawnY;
  /** Characters killed in this level. */
  public static int killCount;
  public static int viewY = 0;
  public static int viewHeight = 150;
  public static int bufferHeight = viewHeight;
  public static final SceneState sceneState = new SceneState();

  private static final Random random = new Random();
  private static int worldW;
  private static int worldH;
  private static int cameraX;
  private static int cameraY;
  private static int shots;
  private static int hits;

  public byte state;
  private final MovingSprite[] shotPool = new MovingSprite[4];
  private long pollTime;
  private boolean fireHeld;
  private int bufferCol = -1;
  private int bufferRow = -1;
  private static boolean bufferValid;

  /** Set when a shot that was to end the scene arrives. */
  public static final class SceneState {
    public boolean finished;
  }

  public static long now() {
    return System.currentTimeMillis();
  }

  /** From a to b as t runs over d; b once t reaches d. */
  public static int interpolate(int a, int b, long t, long d) {
    if (t >= d) {
      return b;
    }
    if (t <= 0) {
      return a;
    }
    // The checks above mean this only runs with 0 < t < d, so a d of zero or less never divides.
    // The product is a long because t is: a=0, b=100, t=250, d=1000 gives 25.
    return (int) (a + (b - a) * t / d);
  }

  /** Swaps the two ends of a range, so the range runs back the other way. */
  public static void swapEnds(int[] range) {
    int t = range[0];
    range[0] = range[1];
    range[1] = t;
  }

  /** 0 or 1. */
  public static byte randomBit() {
    return (byte) random.nextInt(2);
  }

  public static int randomRange(int from, int to) {
    // Both ends are included: randomRange(2, 4) gives 2, 3 or 4. A to below from makes nextInt
    // throw.
    return from + random.nextInt(to - from + 1);
  }

  /** The point dist away from (x, y) at angle degrees (0 = +x, 90 = +y, down the screen). */
  public static void projectPoint(int x, int y, int dist, int angle, int[] out) {
    double r = Math.toRadians(angle);
    // Adding 0.5 before floor rounds to the nearest pixel, halves upward: dist 10 at 45 degrees
    // gives (x + 7, y + 7).
    out[0] = x + (int) Math.floor(dist * Math.cos(r) + 0.5);
    out[1] = y + (int) Math.floor(dist * Math.sin(r) + 0.5);
  }

  /**
   * The added slots are null, and the loops over GameCanvas.items here do not skip null.
   */
  public static Item[] resize(Item[] items, int more) {
    Item[] bigger = new Item[items.length + more];
    System.arraycopy(items, 0, bigger, 0, items.length);
    return bigger;
  }

  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Strict comparisons: boxes that only share an edge, as x1=0, w1=10 against x2=10, do not
    // intersect.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  /** Whether the spans [a1, a2] and [b1, b2] share a point. */
  public static boolean overlaps(int a1, int a2, int b1, int b2) {
    // Inclusive: spans that only touch at an end, as [0, 5] and [5, 9], do overlap.
    return a1 <= b2 && b1 <= a2;
  }

  /** Whether a box in level coordinates is in the view. */
  public static boolean onScreen(int x, int y, int w, int h) {
    // 132 is the same view width that the camera clamp and the clips use.
    return intersects(x, y, w, h, cameraX, cameraY, 132, viewHeight);
  }

  /** An image of w x h in colour rgb with the given alpha (0 clear to 255 solid). */
  public static Image fadeImage(int w, int h, int alpha, int rgb) {
    int[] pixels = new int[w * h];
    // Only the low byte of alpha and the low three bytes of rgb are kept: alpha 128 with 0xFF0000
    // gives 0x80FF0000.
    int argb = ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = argb;
    }
    return Image.createRGBImage(pixels, w, h, true);
  }

  public static int toCol(int x, int tileW) {
    // Rounds down for negative x too, where Java's / rounds toward zero. With tileW 16, x of -1
    // and -16 give column -1, and x of -17 gives -2.
    return x >= 0 ? x / tileW : (x + 1) / tileW - 1;
  }

  public static int toRow(int y, int tileH) {
    return toCol(y, tileH);
  }

  /** The kind of the tile at a point; beside and below the level counts as solid. */
  public static int tileAt(int x, int y, int layer) {
    LevelMap map = GameCanvas.levelMap;
    int col = toCol(x, map.tileW);
    int row = toRow(y, map.tileH);
    // Rows above the top are not caught here. They reach tileIndex, which gives -1 for them.
    if (col < 0 || col >= map.cols || row >= map.rows) {
      return 1;
    }
    return GameCanvas.tileset[layer].kindOf(map.tileIndex(layer, col, row));
  }

  public static boolean solidAt(int x, int y, int layer, byte kind) {
    return tileAt(x, y, layer) == kind;
  }

  /** Floor, walls, ledges, low walls and crates block in either layer. */
  public static boolean isSolidAt(int x, int y) {
    // A blocking kind in either layer is enough.
    for (int layer = 0; layer < 2; layer++) {
      switch (tileAt(x, y, layer)) {
        case 1:
        case 2:
        case 3:
        case 10:
        case 12:
          return true;
      }
    }
    return false;
  }

  public static boolean isOpen(int x, int y) {
    return !isSolidAt(x, y);
  }

  public static boolean isLadder(int x, int y) {
    return solidAt(x, y, 1, (byte) 4);
  }

  /** The x beside an item's edge on the side the mover comes from. */
  public static int edgeX(byte facing, int centerX, int width) {
    return facing == 0 ? centerX - (width >> 1) : centerX + (width >> 1);
  }

  /**
   * A ledge within two rows above the head with room over it: coords[0] is its top, where the
   * feet go.
   */
  public static boolean findClimbTop(int x, int headY, int[] coords) {
    int tileH = GameCanvas.levelMap.tileH;
    // Probes headY, then one and two tiles higher. The first solid tile met decides, and the
    // search does not look past it.
    for (int y = headY; y >= headY - 2 * tileH; y -= tileH) {
      if (isSolidAt(x, y)) {
        // The top edge of the tile: with tileH 16, y 37 gives top 32, and 31 is the pixel that
        // must be open over it.
        int top = toRow(y, tileH) * tileH;
        if (!(solidAt(x, y, 0, (byte) 3) || solidAt(x, y, 1, (byte) 3)) || isSolidAt(x, top - 1)) {
          return false;
        }
        coords[0] = top;
        return true;
      }
    }
    return false;
  }

  private static int feetRowTop(int y) {
    return toRow(y, GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH;
  }

  private static boolean blockedAhead() {
    // Direction 0 faces right. front is the first pixel column past the body on the facing side;
    // back, below, is the body's own last column on the other side.
    int front = player.getDirection() == 0 ? player.rightX() : player.leftX() - 1;
    // Two heights, 2 px above centerY and half the hitbox above it, so a low wall and a higher one
    // both stop the move.
    return isSolidAt(front, player.centerY() - 2)
        || isSolidAt(front, player.centerY() - (player.getHitboxHeight() >> 1));
  }

  /** Ground under the feet and the way ahead clear: snapX, snapY are the spot to stand on. */
  public static boolean findGround() {
    // Ground means the point at centerY itself lies in a solid tile. snapY is that tile's top:
    // with tileH 16, centerY 50 gives 48.
    if (blockedAhead() || !isSolidAt(player.centerX(), player.centerY())) {
      return false;
    }
    snapX = player.centerX();
    snapY = feetRowTop(player.centerY());
    return true;
  }

  /**
   * Whether the back of the body still stands on ground with the way clear; when not, snapX and
   * snapY are the last spot to stand on, before the wall or the edge.
   */
  public static boolean canKeepWalking() {
    int tileW = GameCanvas.levelMap.tileW;
    int half = player.getHitboxWidth() >> 1;
    boolean right = player.getDirection() == 0;
    // Both false outcomes keep the current centerY as snapY.
    snapY = player.centerY();
    if (blockedAhead()) {
      int wallCol = toCol(right ? player.rightX() : player.leftX() - 1, tileW);
      // Puts the body's edge against the wall: with tileW 16 and half 6, a wall in column 5 to the
      // right gives 74, and one in column 2 to the left gives 54.
      snapX = right ? wallCol * tileW - half : (wallCol + 1) * tileW + half;
      return false;
    }
    int back = right ? player.leftX() : player.rightX() - 1;
    if (isSolidAt(back, player.centerY())) {
      return true;
    }
    int col = toCol(player.centerX(), tileW);
    // One pixel short of the centre's column on the back side: with tileW 16 and centerX 70
    // (column 4), that is 63 facing right and 80 facing left.
    snapX = right ? col * tileW - 1 : (col + 1) * tileW;
    return false;
  }

  /** A platform under the feet: it becomes target, and snapX, snapY the spot on it. */
  public static boolean hasTarget() {
    Item[] items = GameCanvas.items;
    for (int i = 0; i < items.length; i++) {
      Item it = items[i];
      if (it.active && it.state == 7
          && overlaps(player.leftX(), player.rightX(), it.leftX(), it.rightX())
          && Math.abs(player.centerY() - (it.centerY() - 12)) <= 4) {
        target = it;
        snapX = player.centerX();
        snapY = it.centerY() - 12;
        return true;
      }
    }
    return false;
  }

  /**
   * States 8, 13, 55 and 80 block only while active.
   */
  private static boolean isBody(Item it) {
    switch (it.state) {
      case 8:
      case 13:
      case 55:
      case 80:
        return it.active;
      default:
        return false;
    }
  }

  /** A solid item (a block or a character) touching the box. */
  public static Item spriteAt(int x, int y, int w, int h) {
    Item[] items = GameCanvas.items;
    for (int i = 0; i < items.length; i++) {
      if (isBody(items[i]) && intersects(x, y, w, h, items[i].leftX(),
          items[i].getTop(), items[i].getWidth(), items[i].getHeight())) {
        return items[i];
      }
    }
    return null;
  }

  /** An active item whose box holds the point. */
  public static Item itemAt(int x, int y) {
    Item[] items = GameCanvas.items;
    for (int i = 0; i < items.length; i++) {
      Item it = items[i];
      if (it.active && intersects(x, y, 1, 1, it.leftX(), it.getTop(),
          it.getWidth(), it.getHeight())) {
        return it;
      }
    }
    return null;
  }

  /** The closest live character within reach of the player: 24 px across, 15 px up or down. */
  public static Item nearestItem() {
    Item best = null;
    Item[] items = GameCanvas.items;
    for (int i = 0; i < items.length; i++) {
      Item it = items[i];
      // Within 24 px across counts, but 15 px up or down does not. On a tie the earlier item in
      // the array is kept.
      if (it.state == 13 && it.isAttackable()
          && Math.abs(it.centerX() - player.centerX()) <= 24
          && Math.abs(it.centerY() - player.centerY()) < 15
          && (best == null
              || Math.abs(it.centerX() - player.centerX())
                  < Math.abs(best.centerX() - player.centerX()))) {
        best = it;
      }
    }
    return best;
  }

  /** Whether the player stands in sight: in range along angle (0 right, 180 left), no wall between. */
  public static boolean canSee(int x, int y, int range, int angle) {
    // A player of type 19 is never seen. The height test uses 2 px above the player's centerY.
    if (player.type == 19 || Math.abs(player.centerY() - 2 - y) >= 15) {
      return false;
    }
    int dx = player.centerX() - x;
    // Only 180 looks left; any other angle looks right. A dx of 0 passes either way.
    if ((angle == 180 ? -dx : dx) < 0 || Math.abs(dx) > range) {
      return false;
    }
    int step = dx < 0 ? -GameCanvas.levelMap.tileW : GameCanvas.levelMap.tileW;
    // Probes every tile width from x toward the player, 10 px above y, stopping short of him: with
    // tileW 16 and dx 40, it checks x, x + 16 and x + 32.
    for (int px = x; Math.abs(px - x) < Math.abs(dx); px += step) {
      if (isSolidAt(px, y - 10)) {
        return false;
      }
    }
    return true;
  }

  /** A strike breaks the player's hold on a grabbed enemy. */
  public static void releaseGrab() {
    grabbing = false;
  }

  /** After a dialog the tile buffer is drawn anew. */
  public static void invalidateBuffer() {
    bufferValid = false;
  }

  public static void setBounds(int cols, int rows, int tileW, int tileH) {
    worldW = cols * tileW;
    worldH = rows * tileH;
    // Half a tile: tileW 16 gives 8.
    margin = tileW >> 1;
  }

  public static int getOffsetX() {
    return cameraX;
  }

  public int getOffsetY() {
    return cameraY;
  }

  public static int getShots() {
    return shots;
  }

  public static int getHits() {
    return hits;
  }

  public static int getKills() {
    return killCount;
  }

  /**
   * A new level: counters cleared, and a player made at full health; one that exists keeps its
   * weapon slots.
   */
  public void initIngame() {
    // The old player is carried over by writing it out and reading it into the new one. Fields
    // loadState does not set keep the new player's values.
    SaveData fresh = new SaveData();
    if (player != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      player.saveState(new DataOutputStream(b));
      fresh.loadState(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
      fresh.currentSlot = player.currentSlot;
    }
    player = fresh;
    target = null;
    inputLocked = false;
    paused = false;
    grabbing = false;
    pathActive = false;
    // A new array, so a reference taken before this call still holds the last level's flags.
    collected = new boolean[4];
    killCount = 0;
    shots = 0;
    hits = 0;
    sceneState.finished = false;
    // A new pool, so shots in flight when the last level ended do not carry over.
    for (int i = 0; i < shotPool.length; i++) {
      shotPool[i] = new MovingSprite();
    }
    bufferValid = false;
  }

  /** A shot from (x, y) moving vx, vy (fixed point) per tick. */
  public void launch(int x, int y, int vx, int vy, byte end) {
    // With all four slots busy the shot is dropped and not counted in shots.
    for (int i = 0; i < shotPool.length; i++) {
      if (!shotPool[i].active) {
        shotPool[i].start(x, y, vx, vy, end);
        shots++;
        return;
      }
    }
  }

  private void updateShots(long now) {
    for (int i = 0; i < shotPool.length; i++) {
      MovingSprite s = shotPool[i];
      if (!s.active) {
        continue;
      }
      s.tick(now);
      // Direction 1 probes 6 px to the right, any other 6 px to the left. Only leaving the view
      // across, not up or down, ends a shot.
      if (isSolidAt(s.getX(), s.getY())
          || isSolidAt(s.getX() + (s.getDirection() == 1 ? 6 : -6), s.getY())
          || s.getX() < cameraX || s.getX() > cameraX + 132) {
        s.active = false;
        continue;
      }
      Item[] items = GameCanvas.items;
      for (int j = 0; j < items.length; j++) {
        Item it = items[j];
        // The shot's box is 6 x 2 around its point. It hurts the first attackable item in array
        // order, once, and ends.
        if (it.isAttackable()
            && intersects(s.getX() - 3, s.getY() - 1, 6, 2, it.leftX(), it.getTop(),
                it.getWidth(), it.getHeight())) {
          it.addHitPoints((byte) -1);
          hits++;
          s.active = false;
          break;
        }
      }
    }
  }

  private void updateCamera() {
    // The player sits at x 66 of the 132 px view and two thirds of the way down it: with
    // viewHeight 150, that is 100 px from its top.
    cameraX = player.centerX() - 66;
    cameraY = player.centerY() - (viewHeight * 2 / 3);
    if (cameraX > worldW - 132) {
      cameraX = worldW - 132;
    }
    // The clamps to 0 come after the clamps to the far edge, so a level smaller than the view
    // starts at 0.
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY > worldH - viewHeight) {
      cameraY = worldH - viewHeight;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
  }

  /** One tick of play: the player, the items, the shots, the camera, then the level's end. */
  public void updateInGame(int ms) {
    long now = now();
    if (state != 2) {
      return;
    }
    if (GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_SOFT_INDEX]) {
      // Cleared here so the same press does not open the pause menu again on the next tick.
      GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_SOFT_INDEX] = false;
      pause();
      return;
    }
    player.update(now);
    for (int i = 0; i < GameCanvas.items.length; i++) {
      GameCanvas.items[i].update(now);
    }
    updateShots(now);
    updateCamera();

    if (player.type == 41) {
      leave((byte) 10);
      return;
    }
    for (int i = 0; i < GameCanvas.items.length; i++) {
      Item it = GameCanvas.items[i];
      if (it.isLevelExit()
          && intersects(player.leftX(), player.getTop(), player.getWidth(), player.getHeight(),
              it.leftX(), it.getTop(), it.getWidth(), it.getHeight())) {
        GameCanvas.score += 500;
        // Unlocks up to gameLevel + 2, only below level 3 and never lowering: level 1 leaves at
        // least 3 unlocked.
        if (GameCanvas.unlockedLevels < GameCanvas.gameLevel + 2 && GameCanvas.gameLevel < 3) {
          GameCanvas.unlockedLevels = GameCanvas.gameLevel + 2;
        }
        GameCanvas.saveRecord();
        leave((byte) 12);
        return;
      }
    }
  }

  private void leave(byte menu) {
    state = 0;
    GameCanvas.pendingMenu = menu;
    GameCanvas.pendingMenuFlags = 1;
    GameCanvas.requestMenu();
  }

  /** The pause menu: resume, music on and off, quit to the main menu. */
  private void pause() {
    paused = true;
    GameCanvas canvas = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
    // paused is set across this call and cleared once it returns a choice.
    int chosen = Dialog.runScreen(5, 6, null, null, GameCanvas.font, canvas, 3);
    paused = false;
    // Keys pressed in the menu must not carry into play.
    GameCanvas.clearKeys();
    if (chosen == 2) {
      leave((byte) 0);
    }
  }

  /** One clock reading for all that this poll's keys do. */
  public void beginPoll() {
    pollTime = now();
  }

  /**
   * The held direction (1 up, 2 down, 3 left, 4 right) and fire (1, once a press); returns how
   * many there are.
   */
  public int readInput(byte[] keys) {
    boolean[] held = GameCanvas.keyHeld;
    keys[0] = 0;
    // With several held, up wins over down, down over left, and left over right.
    if (held[GameCanvas.KEY_UP_INDEX] || held[GameCanvas.KEY_NUM2_INDEX]) {
      keys[0] = 1;
    } else if (held[GameCanvas.KEY_DOWN_INDEX] || held[GameCanvas.KEY_NUM8_INDEX]) {
      keys[0] = 2;
    } else if (held[GameCanvas.KEY_LEFT_INDEX] || held[GameCanvas.KEY_NUM4_INDEX]) {
      keys[0] = 3;
    } else if (held[GameCanvas.KEY_RIGHT_INDEX] || held[GameCanvas.KEY_NUM6_INDEX]) {
      keys[0] = 4;
    }
    boolean fire = held[GameCanvas.KEY_FIRE_INDEX] || held[GameCanvas.KEY_NUM5_INDEX];
    // Fire is 1 only on the tick the key goes from up to down; holding it gives 0 after that.
    keys[1] = (byte) (fire && !fireHeld ? 1 : 0);
    fireHeld = fire;
    // 0, 1 or 2.
    return (keys[0] != 0 ? 1 : 0) + keys[1];
  }

  public void applyInput(byte[] keys) {
    // The time beginPoll took, so beginPoll must run before this.
    long now = pollTime;
    switch (keys[0]) {
      case 1:
        player.pressUp(now);
        break;
      case 2:
        player.pressDown(now);
        break;
      case 3:
        player.pressLeft(now);
        break;
      case 4:
        player.pressRight(now);
        break;
    }
    if (keys[1] != 0) {
      player.pressFire(now);
    }
  }

  /** A released key ends what holding it did. */
  public void keyAction(int key) {
    long now = now();
    switch (key) {
      case GameCanvas.KEY_UP_INDEX:
      case GameCanvas.KEY_NUM2_INDEX:
        player.releaseUp(now);
        break;
      case GameCanvas.KEY_DOWN_INDEX:
      case GameCanvas.KEY_NUM8_INDEX:
        player.releaseDown(now);
        break;
      case GameCanvas.KEY_LEFT_INDEX:
      case GameCanvas.KEY_NUM4_INDEX:
        player.releaseLeft(now);
        break;
      case GameCanvas.KEY_RIGHT_INDEX:
      case GameCanvas.KEY_NUM6_INDEX:
        player.releaseRight(now);
        break;
    }
  }

  /** Fills the tile buffer for the view's top-left tile when it moved or was spoiled. */
  private void fillBuffer(int col, int row) {
    // Scrolling inside the same top-left tile reuses the buffer. draw then shifts it by the
    // remainder.
    if (bufferValid && col == bufferCol && row == bufferRow) {
      return;
    }
    LevelMap map = GameCanvas.levelMap;
    Graphics b = GameCanvas.gBuffer;
    b.setColor(0x101020);
    b.fillRect(0, 0, GameCanvas.imgBuffer.getWidth(), GameCanvas.imgBuffer.getHeight());
    for (int r = 0; r < GameCanvas.bufferRows; r++) {
      for (int c = 0; c < GameCanvas.bufferCols; c++) {
        for (int layer = 0; layer < 2; layer++) {
          int tile = map.tileIndex(layer, col + c, row + r);
          // tileIndex is -1 outside the map, so buffer cells past its edge keep the background
          // colour.
          if (tile >= 0) {
            GameCanvas.tileset[layer].draw(b, tile, c * map.tileW, r * map.tileH);
          }
        }
      }
    }
    bufferCol = col;
    bufferRow = row;
    bufferValid = true;
  }

  /** The view at offset (x, y): tiles, items, shots, the HUD below, then the player. */
  public void draw(Graphics g, int x, int y) {
    long now = now();
    LevelMap map = GameCanvas.levelMap;
    // The arguments are offsets, the camera negated: camX 37 with tileW 16 fills from column 2 and
    // draws the buffer at x -5.
    int camX = -x;
    int camY = viewY - y;
    fillBuffer(camX / map.tileW, camY / map.tileH);
    g.setClip(0, viewY, 132, viewHeight);
    g.drawImage(GameCanvas.imgBuffer, -(camX % map.tileW), viewY - (camY % map.tileH),
        Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < GameCanvas.items.length; i++) {
      GameCanvas.items[i].paint(g, now, camX, camY - viewY);
    }
    for (int i = 0; i < shotPool.length; i++) {
      if (shotPool[i].active) {
        shotPool[i].paint(g, now, camX, camY - viewY);
      }
    }
    drawHud(g, now);
    // The player goes last: the frame playerSprite drew last is his, the still getLastFrame()
    // holds.
    g.setClip(0, viewY, 132, viewHeight);
    player.render(g, now, camX, camY - viewY);
  }

  private void drawHud(Graphics g, long now) {
    int top = viewY + viewHeight;
    // The HUD runs from the view's bottom to row 176.
    g.setClip(0, top, 132, 176 - top);
    g.setColor(0x000000);
    g.fillRect(0, top, 132, 176 - top);
    Sprite face = GameCanvas.playerSprite;
    face.drawStill(g, face.animStart(face.getFrame(), 65), 9, top + 16, (byte) 0);
    GameCanvas.guiSpr.drawFrame(g, 2, 24, top + 12, (byte) 0);
    g.setColor(0x802020);
    g.fillRect(30, top + 5, 50, 6);
    g.setColor(0xE03030);
    // One pixel of red per health point over the 50 px dark bar, and none below 0: health 30 fills
    // 30 px.
    g.fillRect(30, top + 5, player.health < 0 ? 0 : player.health, 6);
    GameCanvas.guiSpr.drawFrame(g, player.currentSlot, 94, top + 12, (byte) 0);
    // Slot 0 shows "-" instead of a count.
    String ammo = player.currentSlot == 0 ? "-" : String.valueOf(player.slotCounts[player.currentSlot]);
    GameCanvas.font.drawText(g, ammo, 128, top + 2, Graphics.TOP | Graphics.RIGHT);
    if (player.timerRunning) {
      // Whole seconds, rounded toward zero and held at 0: 10000 ms remaining with 3500 ms gone
      // shows 6.
      long left = (player.timerRemaining - (now - player.timerStart)) / 1000;
      GameCanvas.font.drawText(g, String.valueOf(left < 0 ? 0 : left), 66, top + 13,
          Graphics.TOP | Graphics.HCENTER);
    }
  }
}

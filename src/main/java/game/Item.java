/*
 * Builds and runs the placed objects of a level: each static read method parses one record from a
 * DataInputStream and passes its fields to an init method, and update(now) and paint then dispatch
 * on state. Characters in state 13 run a second machine on the inherited type field, with phases
 * for idling, walking a path, noticing the player, striking, being hurt and dying; paintAttack
 * writes animResult and animEnded, which that machine reads. All objects share statics: they test
 * against GameUtils.player, scan and append to GameCanvas.items, and set GameUtils flags such as
 * collected, the respawn point and pathActive. Damage goes through addHitPoints, which on reaching
 * zero spawns a drop, starts an effect and, for blocks, chains explosions through bumpNeighbours.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One class serves every level object: the init* and read* methods pick a state, and update, paint
 * and the hit checks switch on it. The kind, size and active flag are set alongside the state.
 * posX and posY are fixed point with 10 fraction bits, so posX >> 10 compares with the pixel
 * values from centerX().
 */
public class Item extends Sprite2 {
  /**
   * Holds the frame index last returned by drawAnimStep in paintVariant, paintBonus or
   * paintNumber; the hit checks in update compare it with fixed frame numbers, so contact hurts
   * the player only while one part of an animation is showing.
   */
  public int frame;
  /**
   * Step added to posX or posY by updateMovement, in the same fixed-point units of 1024 per pixel;
   * it becomes 3000, just under three pixels, when an item walks off an edge and starts to fall.
   */
  public int speed = 0;
  /**
   * Reaction delays in milliseconds picked by getReactionDelay from the level number: one entry
   * for levels 0-1, one for 2-4 and one for the rest.
   */
  public static final int[] delays;
  /**
   * idleFrames, walkFrames and hitFrames are indexed by tier, so tier must stay in 0..2.
   */
  public static final byte[] idleFrames;
  public static final byte[] walkFrames;
  public static final byte[] hitFrames;
  /**
   * Indexed [pose][tier]. pose comes from GameUtils.randomBit, so it must be 0 or 1 here, and tier
   * must be 0..2.
   */
  public static final byte[][] attackFrames;
  /**
   * Indexed like attackFrames, by [pose][tier].
   */
  public static final byte[][] deathFrames;
  /**
   * Chooses the branch taken by update, paint and the isAttackable, isHittable and isThreatening
   * tests; the init and read methods set it, and readSnapshot takes it raw from the stream.
   */
  public byte state;
  /**
   * Readers add a fixed base to the file's kind byte (10 for readItem, 15 chests, 21 guards, 24
   * shooters, 29 blocks, 31 specials, 43 characters), so the values switched on in this class are
   * those sums.
   */
  public byte kind;
  /**
   * Characters start with gameLevel + 1, and the sweeping item, traps and blocks with 1;
   * addHitPoints puts it back to 0 once it reaches zero or below.
   */
  public byte hitPoints;
  /**
   * For characters, the kind of special that spawnDrop creates on death, 31 meaning none; for
   * state 54 it picks animation 32, 33 or 34 and the matching frame window in checkCoinPickup.
   */
  private byte variant;
  /**
   * Half the side of the square blast area tested by bumpNeighbours.
   */
  public byte radius;
  /**
   * Shared by all items and only incremented here, once per kind-15 chest created, so each such
   * chest takes the next number into spawnSlot.
   */
  public static byte spawnCount;
  private byte spawnSlot;
  /**
   * originX/originY and targetX/targetY are the two ends of the sweep ray, refreshed by
   * updateSweep and read through getPoint.
   */
  private int originX;
  private int originY;
  private int targetX;
  private int targetY;
  /**
   * One [x, y] pair per ten units of range, placed along the sweep ray and drawn by paintTrail.
   */
  private short[][] trail;
  /**
   * For characters 0 goes with facing right and 180 with facing left; for the sweeping item it is
   * the current ray angle passed to projectPoint.
   */
  private int angle;
  /**
   * The sweep runs from startAngle to endAngle over travelTime milliseconds; updateSweep swaps the
   * two ends at each arrival.
   */
  private int startAngle;
  private int endAngle;
  private int travelTime;
  /**
   * Start of the current sweep leg; initBoss does not set it, so the first leg is timed from
   * whatever it holds, zero for a new item, unless a caller sets it.
   */
  public long startTime;
  /**
   * A byte, so readBoss keeps only the low eight bits of the range it reads.
   */
  private byte range;
  /**
   * Turns on the flashing corners and text drawn by paintStart and paintMarker.
   */
  public boolean showLabel;
  /**
   * +1 or -1, the direction of travel through the path points, flipped at either end.
   */
  private byte pathStep;
  private int velocityY;
  /**
   * Horizontal step per update in fixed point, plus or minus 900, a bit under one pixel.
   */
  private int velocityX;
  /**
   * path holds the points flat as x, y pairs, point i at 2i and 2i + 1; pathIndex is the point
   * being moved toward and prevIndex the one just left.
   */
  private byte prevIndex;
  private byte pathIndex;
  private int[] path;
  private int fxX;
  /**
   * 0 or 1, re-rolled by GameUtils.randomBit before each strike; picks the row of attackFrames and
   * deathFrames.
   */
  private byte pose;
  private byte tier;
  /**
   * 0 faces right and 1 left; paintAttack passes the opposite value as its flip argument.
   */
  public byte facing;
  private long strikePause;
  /**
   * Set on first contact in collectItem or activatePower so the pickup takes effect once.
   */
  private boolean used;
  /**
   * fxX through fxAnimId describe one effect that drawFx plays over the item after setFx;
   * fxRepeats counts the plays still to run.
   */
  private byte fxRepeats;
  private int fxY;
  private long fxStart;
  private boolean fxActive;
  private byte fxAnimId;

  /**
   * Stricter than isHittable: the item must also be active with hitPoints above zero, and state 80
   * qualifies too. Requiring hitPoints > 0 is also what stops an exploding block from hitting
   * itself again while its hitPoints is already at zero.
   */
  public boolean isAttackable() {
    if (super.active && hitPoints > 0) {
      switch (state) {
        case 2:
        case 4:
        case 8:
          return true;
        // Among characters only kinds 43 and 44, which readCharacter builds from kind bytes 0 and
        // 1, can be attacked.
        case 13:
          switch (kind) {
            case 43:
            case 44:
              return true;
            default:
              return false;
          }
        case 80:
          return true;
        default:
          break;
      }

      return false;
    } else {
      return false;
    }
  }

  /**
   * Only active items in states 13, 52, 55 or 80 count, whatever their hitPoints.
   */
  public boolean isThreatening() {
    if (super.active) {
      switch (state) {
        case 13:
          return true;
        case 52:
          return true;
        case 55:
          return true;
        case 80:
          return true;
        default:
          return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Same test as hitPoints > 0; for the sweeping item this is also the condition under which
   * updateSweep still moves the ray.
   */
  public final boolean isCountingDown() {
    if (hitPoints > 0) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Starts an effect at the given world position; drawFx then plays animation animId counted from
   * start, repeat times in all.
   */
  private void setFx(int x, int y, long start, byte animId, byte repeat) {
    this.fxX = x;
    this.fxY = y;
    this.fxRepeats = repeat;
    this.fxStart = start;
    this.fxAnimId = animId;
    this.fxActive = true;
  }

  /**
   * drawAnimStep returns -1 when a non-looping play has finished, and only then is a repeat
   * counted. With the repeat of 1 that addHitPoints passes, the first finish takes fxRepeats to 0
   * and switches the effect off, so the shifted replay is reached only for repeat values of 2 or
   * more. The effect is drawn 18 pixels below its stored y.
   */
  private void drawFx(Graphics graphics, long now, int cameraX, int cameraY) {
    graphics.setClip(0, GameUtils.viewY, 132, GameUtils.viewHeight);
    if (GameCanvas.levelSprite.drawAnimStep(
            graphics, this.fxAnimId, now - this.fxStart, 
            this.fxX - cameraX, this.fxY - cameraY + 18, (byte)0, false) == -1 && this.fxRepeats > 0) {
      --this.fxRepeats;
      if (this.fxRepeats == 0) {
        this.fxActive = false;
        return;
      }

      // replay the effect at a slightly shifted spot
      this.fxX += GameUtils.randomRange(-12, 12);
      this.fxY += GameUtils.randomRange(-12, 12);
      this.fxStart = GameUtils.now();
    }
  }

  /**
   * True for the object readItem builds from kind byte 1 (10 + 1 = 11) while it is still in state
   * 0.
   */
  public final boolean isLevelExit() {
    switch (state) {
      case 0:
        switch (kind) {
          case 11:
            return true;
          default:
            return false;
        }
      default:
        return false;
    }
  }
  /**
   * Index 0..1 is the sweep origin and 2..3 its far end, as set by updateSweep. Any other
   * index gives -1.
   */
  public final int getPoint(int index) {
    switch (index) {
      case 0:
        return originX;
      case 1:
        return originY;
      case 2:
        return targetX;
      case 3:
        return targetY;
      default:
        return -1;
    }
  }

  /**
   * Same states as isAttackable without the active and hitPoints checks, and without state 80.
   */
  public final boolean isHittable() {
    switch (this.state) {
      case 2:
      case 4:
      case 8:
        return true;
      case 13:
        switch (this.kind) {
          case 43:
          case 44:
            return true;
          default:
            return false;
        }
      default:
        break;
    }
    return false;
  }

  /**
   * path.length >> 1 is the number of points, and moving needs two or more. readPathed with a
   * count of zero allocates a single point, so this gives false.
   */
  public final boolean hasPath() {
    if (this.path != null && this.path.length >> 1 > 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Moves pathIndex one step and bounces at the ends, then sets velocityX, facing and angle from
   * the x values of the old and new point. With three points, index 2 and step +1, index becomes
   * 3, past the end, so it turns to 1 with step -1; going the other way, -1 turns into 1 with step
   * +1.
   */
  private void advancePatrol() {
    this.prevIndex = this.pathIndex;
    this.pathIndex = (byte) (this.pathIndex + this.pathStep);
    if (this.pathIndex >= this.path.length >> 1) {
      this.pathIndex = (byte) (this.prevIndex - 1);
      this.pathStep = -1;
    }
    if (this.pathIndex < 0) {
      this.pathIndex = 1;
      this.pathStep = 1;
    }
    // Equal x values count as moving right.
    if (this.path[this.prevIndex << 1] > this.path[this.pathIndex << 1]) {
      this.velocityX = -900;
      this.facing = 1;
      this.angle = 180;
    } else {
      this.velocityX = 900;
      this.facing = 0;
      this.angle = 0;
    }
  }

  /**
   * State 9 pickups are handled by activatePower and drawn by paintEffect; only kinds 32 and 33
   * have an effect there.
   */
  public final void initSpecial(byte itemType, int x, int y) {
    this.state = 9;
    this.kind = itemType;
    this.setX(x);
    this.setY(y);
    super.width = 21;
    super.height = 13;
    super.active = true;
    this.showLabel = true;
    this.used = false;
  }

  /**
   * variant is not stored here; callers that need showLabel set it afterwards, as readItem does.
   */
  public final void initItem(byte itemType, byte variant, int x, int y) {
    this.state = 0;
    this.kind = itemType;
    this.setX(x);
    this.setY(y);
    super.width = 24;
    super.height = 41;
    super.active = true;
  }

  /**
   * State 2 is the sweeping item. trail gets range / 10 points, so a range of 60 gives 6 and a
   * range below 10 gives none to draw.
   */
  public final void initBoss(int startAngle, int endAngle, int travelTime, byte range, int x, int y) {
    this.state = 2;
    this.kind = 70;
    this.startAngle = startAngle;
    this.endAngle = endAngle;
    this.travelTime = travelTime;
    this.range = range;
    this.hitPoints = 1;
    this.setX(x);
    this.setY(y);
    super.width = 6;
    super.height = 12;
    super.active = true;
    this.trail = new short[range / 10][2];
  }

  /**
   * State 3 objects are gathered by collectItem and drawn by paintMarker.
   */
  public final void initChest(byte itemType, int x, int y) {
    this.state = 3;
    this.kind = itemType;
    switch (this.kind) {
      case 15:
        this.spawnSlot = Item.spawnCount;
        ++Item.spawnCount;
        break;
      case 17:
        // Kind 17 moves the respawn point to itself as soon as it is loaded, not on contact.
        GameUtils.respawnX = x;
        GameUtils.respawnY = y;
        break;
      case 19:
        this.showLabel = true;
        break;
      default:
        break;
    }
    this.used = false;
    this.setX(x);
    this.setY(y);
    super.width = 12;
    super.height = 12;
    super.active = true;
  }

  /**
   * radius is stored, but bumpNeighbours, the only reader of radius, runs just for state 8.
   */
  public final void initTrap(byte radius, int x, int y) {
    this.state = 4;
    this.kind = 70;
    this.hitPoints = 1;
    this.radius = radius;
    this.setX(x);
    this.setY(y);
    super.width = 9;
    super.height = 3;
    super.active = true;
  }

  /**
   * update has no branch for state 5; these objects are only drawn, by paintTag.
   */
  public final void initGuard(byte itemType, int x, int y) {
    this.state = 5;
    this.kind = itemType;
    this.setX(x);
    this.setY(y);
    super.width = 24;
    super.height = 29;
    super.active = true;
  }

  /**
   * Like state 5, state 6 has no update branch; paintShooter draws kinds 24 and 26.
   */
  public final void initShooter(byte itemType, int x, int y) {
    this.state = 6;
    this.kind = itemType;
    this.setX(x);
    this.setY(y);
    switch (this.kind) {
      case 24:
        super.width = 14;
        super.height = 13;
        break;
      case 26:
        super.width = 6;
        super.height = 14;
        break;
      case 27:
        super.width = 16;
        super.height = 16;
      case 28:
        super.width = 16;
        super.height = 16;
      default:
        break;
    }

    super.active = true;
  }

  /**
   * State 7 is a platform that movePath moves vertically between the points of path; path stays
   * null until allocPath, which readPathed calls right after.
   */
  public final void initPath(int x, int y) {
    this.state = 7;
    this.kind = 70;
    this.setX(x);
    this.setY(y);
    super.width = 36;
    super.height = 39;
    this.prevIndex = 0;
    this.pathIndex = 0;
    this.path = null;
    this.pathStep = 1;
    this.showLabel = true;
    super.active = true;
  }

  /**
   * State 8 blocks explode when addHitPoints takes them to zero, hurting neighbours within radius.
   */
  public final void initBlock(byte itemType, byte radius, int x, int y) {
    this.state = 8;
    this.hitPoints = 1;
    this.kind = itemType;
    this.radius = radius;
    this.setX(x);
    this.setY(y);
    super.width = 30;
    super.height = 45;
    super.active = true;
  }

  /**
   * The item is placed at targetX/targetY; x is not used. y is kept in strikePause and later
   * compared with elapsed milliseconds in phase 24.
   */
  public final void initChar(byte kind, byte tier, byte variant, byte facing, int x, int y, int targetX, int targetY, byte startPhase) {
    this.state = 13;
    this.kind = kind;
    this.tier = tier;
    this.facing = facing;
    this.variant = variant;
    this.strikePause = y;
    this.pose = 0;
    this.startState(startPhase, 0L);
    // Tougher on later levels: gameLevel 2 gives 3 hit points.
    this.hitPoints = (byte) (GameCanvas.gameLevel + 1);
    this.setAnim((byte) 0, idleFrames[this.tier], true);
    super.active = true;
    this.setX(targetX);
    this.setY(targetY);
    super.width = 14;
    super.height = 38;
    this.prevIndex = 0;
    this.pathIndex = 0;
    this.path = null;
    this.pathStep = 1;
    // Only facing 1 gives 180; any other value gets 0.
    switch (facing) {
      case 1:
        this.angle = 180;
        break;
      default:
        this.angle = 0;
    }
  }

  /**
   * amount is negative for damage. hitPoints is a byte, so sums beyond -128..127 wrap.
   */
  public final void addHitPoints(byte amount) {
    switch (this.state) {
      case 13:
        this.hitPoints += amount;
        break;
      default:
        this.hitPoints += amount;
    }

    if (this.hitPoints <= 0) {
      // The active check makes drop, effect and death happen once: startDeath and startStun switch
      // a character off, and a block is switched off below.
      if (super.active) {
        // The drop is spawned for every state, before the state-specific step.
        this.spawnDrop();
        switch (this.state) {
          case 8:
            // Effect 3 plays once, centred horizontally and half the item's height above its
            // centre.
            this.setFx(this.centerX(), this.centerY() - (this.getHeight() >> 1), GameUtils.now(), (byte) 3, (byte) 1);
            // Must run while hitPoints is still at or below zero. Neighbours that explode in turn
            // then skip this item, so the chain cannot bounce back and forth.
            this.bumpNeighbours();
            super.active = false;
            break;
          case 13:
            this.startDeath(GameUtils.now());
            break;
          case 80:
            this.startState((byte) 2, GameUtils.now());
        }
      }

      // Clamped so that further damage starts again from zero.
      this.hitPoints = 0;
    }

  }

  /**
   * The blast square has side 2 * radius, centred horizontally on the item and reaching from 2 *
   * radius above centerY down to centerY. For radius 20 at centre (100, 200) it covers x 80..120
   * and y 160..200. Items and the player are both tested against it; the player loses 50 health.
   */
  private void bumpNeighbours() {
    int i;
    // items.length is read on each pass, so drops appended by spawnDrop during the chain are
    // visited too; they are in state 9 and fail isAttackable.
    for (i = 0; i < GameCanvas.items.length; ++i) {
      if (GameCanvas.items[i].isAttackable() && GameCanvas.items[i] != this
              && GameUtils.intersects(GameCanvas.items[i].leftX(),
                      GameCanvas.items[i].getTop(),
                      GameCanvas.items[i].getWidth(),
                      GameCanvas.items[i].getHeight(),
                      this.centerX() - this.radius,
                      this.centerY() - (this.radius << 1),
                      this.radius << 1, this.radius << 1)) {
        // Passing -hitPoints takes a neighbour straight to zero, which triggers its own drop and
        // explosion.
        GameCanvas.items[i].addHitPoints((byte) (-GameCanvas.items[i].hitPoints));
      }
    }

    if (GameUtils.intersects(GameUtils.player.leftX(),
            GameUtils.player.getTop(),
            GameUtils.player.getWidth(),
            GameUtils.player.getHeight(),
            this.centerX() - this.radius,
            this.centerY() - (this.radius << 1),
            this.radius << 1, this.radius << 1)) {
      GameUtils.player.addHealth(-50);
    }

  }

  /**
   * Adds a state 9 special of kind variant at the item's centre, written into the last slot of the
   * array returned by GameUtils.resize. readCharacter stores 31 plus the file's variant, so file
   * variant 0 gives no drop and 1 gives kind 32, which activatePower turns into 50 health. Items
   * whose variant was never set keep 0 and spawn a kind 0 special.
   */
  private void spawnDrop() {
    if (this.variant != 31) {
      GameCanvas.items = GameUtils.resize(GameCanvas.items, 1);
      GameCanvas.items[GameCanvas.items.length - 1] = new Item();
      GameCanvas.items[GameCanvas.items.length - 1].initSpecial(this.variant, this.centerX(), this.centerY());
    }

  }

  public final int getHeight() {
    return super.height;
  }

  public final int getWidth() {
    return super.width;
  }

  /**
   * Sprite for characters: mainSprite for kinds 43 and 44, null for every other kind.
   */
  private Sprite currentAnim() {
    switch (this.kind) {
      case 43:
      case 44:
        return GameCanvas.mainSprite;
      default:
        return null;
    }
  }

  /**
   * Room for count points at two ints each; a count of zero or less leaves path as it was.
   */
  public final void allocPath(byte count) {
    if (count > 0) {
      this.path = new int[count << 1];
    }

  }

  /**
   * index must be below the count passed to allocPath.
   */
  public final void setPathPoint(int x, int y, int index) {
    this.path[index << 1] = x;
    this.path[(index << 1) + 1] = y;
  }

  /**
   * States with no case here (0, 4, 5, 6, 8, 80) only paint. States 10, 11, 12, 50, 52 and 55 are
   * not set by any init or read method in this class except readSnapshot, which takes state
   * straight from the stream.
   */
  public void update(long now) {
    switch (this.state) {
      case 2:
        this.updateSweep(now);
        break;
      case 3:
        this.collectItem();
        break;
      case 7:
        this.movePath();
        break;
      case 9:
        this.activatePower();
        break;
      case 10:
        this.checkTrapHit();
        break;
      case 11:
        this.checkKeyPickup();
        break;
      case 12:
        this.checkSwitch();
        break;
      case 13:
        this.tickState(now);
        break;
      case 50:
        this.checkSpikeHit();
        break;
      case 51:
      case 53:
        this.checkItemPickup();
        break;
      case 52:
        this.checkBlockHit();
        break;
      case 54:
        this.checkCoinPickup();
        break;
      case 55:
        this.updateMovement();
        break;
      case 56:
      default:
        break;
    }

  }

  /**
   * Eye level passed to canSee, two pixels above centre.
   */
  private int footY() {
    return this.centerY() - 2;
  }

  /**
   * Damage repeats on every update while the boxes overlap and frame 5 is showing.
   */
  private void checkTrapHit() {
    if (GameUtils.intersects(this.leftX(), this.getTop(), this.getWidth(), this.getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())
            && this.frame == 5) {
      GameUtils.player.addHealth(-2);
    }

  }

  private void checkSpikeHit() {
    if (GameUtils.intersects(this.leftX(), this.getTop(), this.getWidth(), this.getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())
            && this.frame == 7) {
      GameUtils.player.addHealth(-1);
    }

  }

  /**
   * Branches on the inherited type field. Type 0 looks at on-screen threatening items and switches
   * Minion items in state 15 on or off by overlap. Type 1 walks by speed and calls startState(2)
   * with speed 3000 when no solid tile lies 6 pixels below its bottom at edgeX. Type 2 falls by
   * speed until a solid tile lies 2 pixels below its centre, then snaps onto the row and calls
   * startState(0).
   */
  private void updateMovement() {
    if (this.type == 0) {
      int pX = this.posX;
      int pY = super.posY;
      int pWidth = super.width;
      int pHeight = super.height;
      for (int i = 0; i < GameCanvas.items.length; i++) {
        if (GameUtils.onScreen(GameCanvas.items[i].leftX(), GameCanvas.items[i].getTop(),
                GameCanvas.items[i].getWidth(),
                GameCanvas.items[i].getHeight())
                && GameCanvas.items[i].isThreatening()) {

          if (14 == GameCanvas.items[i].state
                  || 15 == GameCanvas.items[i].state
                  || 18 == GameCanvas.items[i].state) {
            pX = this.leftX();
            pY = this.getTop();
            pWidth = this.getWidth();
            pHeight = this.getHeight();
          }

          if (GameUtils.intersects(pX, pY, pWidth, pHeight, GameCanvas.items[i].leftX(),
                  GameCanvas.items[i].getTop(),
                  GameCanvas.items[i].getWidth(),
                  GameCanvas.items[i].getHeight())) {
            if (15 == GameCanvas.items[i].state) {
              ((Minion) GameCanvas.items[i]).setActive((byte) 1);
            }
          } else if (15 == GameCanvas.items[i].state) {
            ((Minion) GameCanvas.items[i]).setActive((byte) 0);
          }
        }
      }

    } else if (this.type == 1) {
      // leading edge of the next position, in pixels
      int nextX = (this.posX + this.speed) >> 10;
      // With speed 2048, posX 102400 (100 px) and width 20, nextX is 104448 >> 10 = 102 and edgeX
      // is 102 - 10 = 92.
      int edgeX = nextX + (this.speed > 0 ? -(this.getWidth() >> 1) : this.getWidth() >> 1);
      this.posX += this.speed;
      if (!GameUtils.isSolidAt(edgeX, this.getBottom() + 6)) {
        this.startState((byte) 2, GameUtils.now());
        this.speed = 3000;
      }

    } else if (this.type == 2) {
      super.posY += this.speed;
      if (GameUtils.isSolidAt(this.centerX(), this.centerY() + 2)) {
        // Snaps to a quarter tile below the top of the hit row. With tileW 16 and row 3, y
        // becomes 52.
        this.setY(GameUtils.toRow(this.centerY() + 2, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameCanvas.levelMap.tileW / 4);
        this.startState((byte) 0, GameUtils.now());
        this.speed = 0;
      }

    }

  }

  /**
   * Only the bottom 10 pixels of the item are tested against the player. Damage comes only while
   * frame is in the window for the variant: 7..9 for variant 0, 8..10 for variants 1 and 2, never
   * for other variants.
   */
  private void checkCoinPickup() {
    if (GameUtils.intersects(this.leftX(), this.getBottom() - 10, this.getWidth(), 10, GameUtils.player.leftX(),
            GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())) {
      switch (this.variant) {
        case 0:
          if (this.frame >= 7 && this.frame <= 9) {
            break;
          }
          return;
        case 1:
          if (this.frame >= 8 && this.frame <= 10) {
            break;
          }
          return;
        case 2:
          if (this.frame >= 8 && this.frame <= 10) {
            break;
          }
          return;
        default:
          return;
      }
      GameUtils.player.addHealth(-1);
    }

  }

  /**
   * For states 51 and 53 alike, a negative kind hurts on every update of contact while the player
   * has health, and a kind of zero or more only while frame 3 shows.
   */
  private void checkItemPickup() {
    if (GameUtils.intersects(this.leftX(), this.getTop(), this.getWidth(), this.getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())) {
      boolean hit;
      if (this.state == 51) {
        if (this.kind < 0) {
          hit = GameUtils.player.health > 0;
        } else {
          hit = this.frame == 3;
        }
      } else if (this.kind < 0) {
        hit = GameUtils.player.health > 0;
      } else {
        hit = this.frame == 3;
      }

      if (hit) {
        GameUtils.player.addHealth(-1);
      }
    }

  }

  /**
   * The damaging box starts 53 pixels right of centre and 20 above it, 77 wide and 6 tall; it is
   * checked only on frame 6 and costs 4 health.
   */
  private void checkBlockHit() {
    if (this.frame == 6 && GameUtils.intersects(this.centerX() + 53, this.centerY() - 20, 77, 6, GameUtils.player.leftX(),
            GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())) {
      GameUtils.player.addHealth(-4);
    }

  }

  /**
   * Acts only while type is 0; startState(1) right after the hit stops it firing again until the
   * item is returned to type 0.
   */
  private void checkSwitch() {
    if (this.type == 0 && GameUtils.intersects(this.leftX(), this.getTop(), this.getWidth(), this.getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())) {
      GameUtils.player.addHealth(-20);
      this.startState((byte) 1, GameUtils.now());
    }

  }

  private void checkKeyPickup() {
    if (GameUtils.intersects(this.leftX(), this.getTop(), this.getWidth(), this.getHeight(),
            GameUtils.player.leftX(), GameUtils.player.getTop(), GameUtils.player.getWidth(), GameUtils.player.getHeight())
            && this.frame == 0) {
      GameUtils.player.addHealth(-2);
    }

  }

  /**
   * Characters in state 13 run updateBehaviour on every update.
   */
  private void tickState(long now) {
    this.updateBehaviour(now);
  }

  /**
   * Does nothing if type is already 34, so a second hit during the hurt animation neither drops
   * again nor restarts it. Places the item on the player's x and switches it off at once;
   * updateBehaviour later flips facing and parks it in type 33.
   */
  public final void startHurt(long now)
  {
    if (this.type != 34) {
      this.spawnDrop();
      this.setX(GameUtils.player.centerX());
      this.startState((byte) 34, now);
      this.setAnim((byte) 0, hitFrames[this.tier], false);
      super.active = false;
    }
  }

  /**
   * A state 13 character already in type 32 is left alone; otherwise it drops its special and
   * plays the death frames without counting a kill, unlike startDeath. A state 80 item goes to
   * type 2 once. Both paths end with the item inactive.
   */
  public final void startStun(long now)
  {
    if (this.state == 13) {
      if (this.type == 32) {
        return;
      }

      this.spawnDrop();
      this.startState((byte) 32, now);
      this.setAnim((byte) 0, deathFrames[this.pose][this.tier], false);
    } else {
      if (this.state != 80 || this.type == 2) {
        return;
      }

      this.startState((byte) 2, now);
    }

    super.active = false;
  }

  /**
   * Calls stopMotion, turns toward the player and enters type 23 with setAnim mode 1 at the first
   * attack frame; currentAnim must be non-null, so the item needs kind 43 or 44.
   */
  public final void startAttack(long now)
  {
    this.stopMotion();
    if (GameUtils.player.centerX() < this.centerX()) {
      this.facing = 1;
      this.angle = 180;
    } else {
      this.facing = 0;
      this.angle = 0;
    }

    this.startState((byte) 23, now);
    this.setAnim((byte) 1, this.currentAnim().animStart(0, attackFrames[this.pose][this.tier]), true);
  }

  /**
   * Counts the kill, plays the death frames once and switches the item off; updateBehaviour moves
   * it to type 33 when the animation ends.
   */
  public final void startDeath(long now)
  {
    // A character already put in phase 32, by startStun or earlier, is not counted in killCount
    // again.
    if (this.type != 32) {
      ++GameUtils.killCount;
      this.startState((byte) 32, now);
      this.setAnim((byte) 0, deathFrames[this.pose][this.tier], false);
      super.active = false;
    }
  }

  /**
   * Milliseconds a character in type 23 waits before acting. While GameUtils.frozen it is 50;
   * otherwise the delays table gives 800 for levels 0 to 4 and 300 from level 5 on.
   */
  private static int getReactionDelay() {
    if (GameUtils.frozen) {
      return 50;
    }
    switch (GameCanvas.gameLevel) {
      case 0:
      case 1:
        return delays[0];
      case 2:
      case 3:
      case 4:
        return delays[1];
      default:
        return delays[2];
    }
  }

  /**
   * Fixed-point step, with velocityX chosen by advancePatrol.
   */
  private void advanceX() {
    this.posX += this.velocityX;
  }

  /**
   * Vertical counterpart of advancePatrol for platforms: same bounce at the path ends, but
   * velocityY is picked from the y values, -900 when the new point has the smaller y. Setting
   * pathActive lets movePath start moving, and the label is hidden from then on.
   */
  public final void nextPatrolStep() {
    this.prevIndex = this.pathIndex;
    this.pathIndex = (byte) (this.pathIndex + this.pathStep);
    if (this.pathIndex >= this.path.length >> 1) {
      this.pathIndex = (byte) (this.prevIndex - 1);
      this.pathStep = -1;
    }

    if (this.pathIndex < 0) {
      this.pathIndex = 1;
      this.pathStep = 1;
    }

    if (this.path[(this.prevIndex << 1) + 1] > this.path[(this.pathIndex << 1) + 1]) {
      this.velocityY = -900;
    } else {
      this.velocityY = 900;
    }

    this.showLabel = false;
    GameUtils.pathActive = true;
  }

  /**
   * Arrival is judged by x in the direction given by facing, so facing must agree with the sign of
   * velocityX, as advancePatrol ensures. On arrival the item snaps to the target so it does not
   * overshoot.
   */
  private boolean reachedPathPoint() {
    int target = this.path[this.pathIndex << 1];
    switch (this.facing) {
      case 0:
        if (this.centerX() >= target) {
          this.setX(target);
          return true;
        }
        return false;
      case 1:
        if (this.centerX() <= target) {
          this.setX(target);
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  /**
   * Phase machine for characters, keyed on type. 22 waits two seconds, then walks (20) if there is
   * a path; 20 walks to the next path point and waits again. From either, seeing the player leads
   * to 23, which after the reaction delay strikes (21) once the player is close; after a strike,
   * 24 waits and strikes again when canSee reports true after strikePause. 32 and 34 play death
   * and hurt frames, and 33 is the idle end.
   */
  private void updateBehaviour(long now) {
    long elapsed = now - this.stateStartTime;
    switch (this.type) {

      case 20:
        this.advanceX();
        if (this.reachedPathPoint()) {
          this.startState((byte) 22, now);
          this.setAnim((byte) 0, idleFrames[this.tier], true);
        } else if (GameUtils.player.type != 19
                && ((1 == this.facing && GameUtils.player.centerX() < this.centerX()
                && Math.abs(GameUtils.player.centerX() - this.centerX()) < GameCanvas.levelMap.sightRange * 3
                && Math.abs(GameUtils.player.centerY() - this.centerY()) < 15)
                || (0 == this.facing && GameUtils.player.centerX() > this.centerX()
                && Math.abs(GameUtils.player.centerX() - this.centerX()) < GameCanvas.levelMap.sightRange * 3
                && Math.abs(GameUtils.player.centerY() - this.centerY()) < 15))) {
          this.stopMotion();
          if (GameUtils.player.centerX() < this.centerX()) {
            this.facing = 1;
            this.angle = 180;
          } else {
            this.facing = 0;
            this.angle = 0;
          }

          this.startState((byte) 23, now);
          this.setAnim((byte) 1,
                  this.currentAnim().animStart(0,
                          attackFrames[this.pose][this.tier]),
                  true);
        }
        break;
      case 21:
        // animEnded and animResult are written by paintAttack.
        if (this.animEnded) {
          this.startState((byte) 24, now);
          this.pose = GameUtils.randomBit();
          this.setAnim((byte) 1, this.currentAnim().animStart(0, attackFrames[this.pose][this.tier]), true);
        } else if (0 == this.animResult) {
          if (Math.abs((GameUtils.player.posX >> 10) - this.centerX())
                  <= this.currentAnim().frameWidth(attackFrames[this.pose][this.tier]) * 3 / 4
                  && Math.abs((GameUtils.player.posY >> 10) - this.centerY())
                  <= this.currentAnim().frameHeight(attackFrames[this.pose][this.tier]) * 3 / 4) {
            GameUtils.player.addHealth(-1);
          }
        }
        break;
      case 22:
        // Without a path the item restarts the idle wait, so it stays put and keeps watching.
        if (elapsed > 2000L) {
          if (this.hasPath()) {
            this.advancePatrol();
            this.startState((byte) 20, now);
            this.setAnim((byte) 0, walkFrames[this.tier], true);
          } else {
            this.startState((byte) 22, now);
            this.setAnim((byte) 0, idleFrames[this.tier], true);
          }
        } else if (GameUtils.player.type != 19
                && ((1 == this.facing && GameUtils.player.centerX() < this.centerX()
                && Math.abs(GameUtils.player.centerX() - this.centerX()) < GameCanvas.levelMap.sightRange * 3
                && Math.abs(GameUtils.player.centerY() - this.centerY()) < 15)
                || (0 == this.facing && GameUtils.player.centerX() > this.centerX()
                && Math.abs(GameUtils.player.centerX() - this.centerX()) < GameCanvas.levelMap.sightRange * 3
                && Math.abs(GameUtils.player.centerY() - this.centerY()) < 15))
                && GameUtils.player.type != 19) {
          this.stopMotion();
          if (GameUtils.player.centerX() < this.centerX()) {
            this.facing = 1;
            this.angle = 180;
          } else {
            this.facing = 0;
            this.angle = 0;
          }

          this.startState((byte) 23, now);
          this.setAnim((byte) 1, this.currentAnim().animStart(0, attackFrames[this.pose][this.tier]), true);
        }
        break;

      case 23:
        // Strikes only when the player is within one frame width across and 5 pixels up or down;
        // otherwise the aim animation advances. While frozen nothing happens even in range.
        if (elapsed > getReactionDelay()) {
          if (Math.abs((GameUtils.player.posX >> 10) - this.centerX())
                  <= this.currentAnim().frameWidth(attackFrames[this.pose][this.tier])
                  && Math.abs((GameUtils.player.posY >> 10) - this.centerY()) <= 5) {
            if (!GameUtils.frozen) {
              GameUtils.releaseGrab();
              this.pose = GameUtils.randomBit();
              this.startState((byte) 21, now);
              this.setAnim((byte) 0, attackFrames[this.pose][this.tier], false);
            }
          } else {
            this.advanceAnim(now);
          }
        }
        break;
      case 24:
        // strikePause holds the y from the level file, used here as a pause in ms.
        if (elapsed > this.strikePause) {
          // 176 is the sight distance passed to canSee along angle.
          if (GameUtils.canSee(this.centerX(), this.footY(), 176, this.angle)) {
            this.startState((byte) 21, now);
            this.pose = GameUtils.randomBit();
            this.setAnim((byte) 0, attackFrames[this.pose][this.tier], false);
          } else {
            this.advanceAnim(now);
          }
        } else if (!GameUtils.canSee(this.centerX(), this.footY(), 176, this.angle)) {
          // Before strikePause has passed, the animation advances only while canSee is false.
          this.advanceAnim(now);
        }
        break;
      case 33:
        break;
      case 32:
        // After the death frames finish, the item loops animation 21 in type 33, which has no
        // further behaviour.
        if (this.animEnded) {
          super.active = false;
          this.startState((byte) 33, now);
          this.setAnim((byte) 0, 21, true);
        }
        break;
      case 34:
        if (this.animEnded) {
          super.active = false;
          // After a hurt the item turns to face the other way.
          this.facing = (byte) ((this.facing + 1) % 2);
          this.startState((byte) 33, now);
          this.setAnim((byte) 0, 21, true);
        }
        break;
      default:
        break;

    }
  }

  /**
   * Each object takes effect once. Kinds 15, 18, 19 and 20 set collected slots 2, 0, 3 and 1; kind
   * 20 also moves the respawn point to itself, and kind 19 hides its label. Other kinds are only
   * marked used.
   */
  private void collectItem() {
    if (!this.used && GameUtils.intersects(GameUtils.player.leftX(), GameUtils.player.getTop(),
            GameUtils.player.getWidth(), GameUtils.player.getHeight(), this.leftX(), this.getTop(), this.getWidth(), this.getHeight())) {
      switch (this.kind) {
        case 15:
          GameUtils.collected[2] = true;
          break;
        case 18:
          GameUtils.collected[0] = true;
          break;
        case 19:
          GameUtils.collected[3] = true;
          this.showLabel = false;
          break;
        case 20:
          GameUtils.collected[1] = true;
          GameUtils.respawnX = this.centerX();
          GameUtils.respawnY = this.centerY();
          break;
        default:
          break;
      }

      this.used = true;
    }

  }

  /**
   * Runs once per item: kind 32 adds 50 health, and kind 33 unlocks slot 1, adds 8 to it and
   * selects it. Other kinds are marked used too, and paintEffect switches the item off on its next
   * call.
   */
  private void activatePower() {
    if (!this.used && GameUtils.intersects(GameUtils.player.leftX(), GameUtils.player.getTop(),
            GameUtils.player.getWidth(), GameUtils.player.getHeight(), this.leftX(), this.getTop(), this.getWidth(), this.getHeight())) {
      switch (this.kind) {
        case 32:
          GameUtils.player.addHealth(50);
          break;
        case 33:
          GameUtils.player.unlockSlot((byte) 1);
          GameUtils.player.addCount((byte) 1, 8);
          GameUtils.player.currentSlot = 1;
      }

      this.stateStartTime = GameUtils.now();
      this.showLabel = false;
      this.used = true;
    }

  }

  /**
   * Runs only while pathActive, which nextPatrolStep sets and arrival clears, and only for a path
   * of two or more points. Each update moves y by velocityY and puts the player 12 pixels above
   * the platform centre.
   */
  private void movePath() {
    if (this.hasPath() && GameUtils.pathActive) {
      super.posY += this.velocityY;
      if (this.reachedTarget()) {
        GameUtils.pathActive = false;
      }

      // carry the player along with the platform
      GameUtils.player.setY(this.centerY() - 12);
    }

  }

  /**
   * Like reachedPathPoint but on y, with the direction taken from the sign of velocityY; a
   * velocityY of 0 is treated as moving up.
   */
  private boolean reachedTarget() {
    if (this.velocityY > 0) {
      if (this.centerY() >= this.path[(this.pathIndex << 1) + 1]) {
        this.setY(this.path[(this.pathIndex << 1) + 1]);
        return true;
      }
    } else if (this.centerY() <= this.path[(this.pathIndex << 1) + 1]) {
      this.setY(this.path[(this.pathIndex << 1) + 1]);
      return true;
    }

    return false;
  }

  /**
   * Also recomputes the ray ends that getPoint returns.
   */
  private void updateSweep(long now) {
    int[] point = new int[2];
    // The sweep freezes once hitPoints reaches zero.
    if (this.hitPoints > 0) {
      long elapsed = now - this.startTime;
      this.angle = GameUtils.interpolate(this.startAngle, this.endAngle, elapsed, this.travelTime);
      this.originX = this.centerX();
      this.originY = this.centerY() - 8;
      GameUtils.projectPoint(this.originX, this.originY, this.range, this.angle, point);
      this.targetX = point[0];
      this.targetY = point[1];
      // Needs interpolate to land exactly on endAngle, otherwise the sweep never turns.
      if (this.angle == this.endAngle) {
        // sweep back the other way
        int swap = this.startAngle;
        this.startAngle = this.endAngle;
        this.endAngle = swap;
        this.startTime = now;
      }

      // Trail points sit at the middle of equal slices of the range. With range 60 and 6 points
      // the distances are (2i + 1) * 60 / 12: 5, 15, 25, 35, 45 and 55.
      for (int i = 0; i < this.trail.length; ++i) {
        GameUtils.projectPoint(this.originX, this.originY,
                (2 * i + 1) * this.range / (2 * this.trail.length), this.angle, point);
        this.trail[i][0] = (short) point[0];
        this.trail[i][1] = (short) point[1];
      }
    }

  }

  /**
   * Clips to a 132-pixel-wide band starting at GameUtils.viewY, draws by state, then draws the
   * effect on top. Items in states 4 and 9 are drawn only while active.
   */
  public void paint(Graphics graphics, long now, int cameraX, int cameraY) {
    graphics.setClip(0, GameUtils.viewY, 132, GameUtils.viewHeight);
    switch (this.state) {
      case 0:
        this.paintStart(graphics, now, cameraX, cameraY);
        break;

      case 2:
        this.paintTrail(graphics, now, cameraX, cameraY);
        break;
      case 3:
        this.paintMarker(graphics, cameraX, cameraY);
        break;
      case 4:
        if (super.active) {
          this.paintIdle(graphics, now, cameraX, cameraY);
        }
        break;
      case 5:
        this.paintTag(graphics, cameraX, cameraY);
        break;
      case 6:
        this.paintShooter(graphics, now, cameraX, cameraY);
        break;
      case 7:
        this.paintShadow(graphics, cameraX, cameraY);
        break;
      case 8:
        this.paintSpark(graphics, now, cameraX, cameraY);
        break;
      case 9:
        if (super.active) {
          this.paintEffect(graphics, now, cameraX, cameraY);
        }
        break;
      case 13:
        this.paintAttack(graphics, now, cameraX, cameraY);
        break;

      case 51:
      case 53:
        this.paintBonus(graphics, now, cameraX, cameraY);
        break;
      case 54:
        this.paintVariant(graphics, now, cameraX, cameraY);
        break;
      case 56:
        this.paintNumber(graphics, now, cameraX, cameraY);
        break;
      case 80:
        this.paintStatus(graphics, now, cameraX, cameraY);
        break;
      default:
        break;
    }

    if (this.fxActive) {
      this.drawFx(graphics, now, cameraX, cameraY);
    }
  }

  /**
   * The switch-off after use happens here in paint, not in activatePower.
   */
  private void paintEffect(Graphics graphics, long now, int cameraX, int cameraY) {
    if (this.used) {
      super.active = false;
    } else {
      switch (this.kind) {
        case 32:
          GameCanvas.enemySprite.drawAnim(graphics, 48, now, this.centerX() - cameraX, this.centerY() - cameraY, true);
          break;
        case 33:
          GameCanvas.enemySprite.drawAnim(graphics, 4, now, this.centerX() - cameraX, this.centerY() - cameraY, true);
      }

    }
  }

  /**
   * State 56 uses animation 49 + kind and stores the returned frame like the other frame-driven
   * states.
   */
  private void paintNumber(Graphics graphics, long now, int cameraX, int cameraY) {
    this.frame = GameCanvas.enemySprite.drawAnimStep(graphics, 49 + this.kind, now, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0, true);
  }

  private void paintVariant(Graphics graphics, long now, int cameraX, int cameraY) {
    // the animation clock is offset by kind seconds
    long animTime = now + this.kind * 1000;
    // Variants outside 0..2 draw nothing and leave frame unchanged.
    switch (this.variant) {
      case 0:
        this.frame = GameCanvas.enemySprite.drawAnimStep(graphics, 32, animTime, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0, true);
        break;
      case 1:
        this.frame = GameCanvas.enemySprite.drawAnimStep(graphics, 33, animTime, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0, true);
        break;
      case 2:
        this.frame = GameCanvas.enemySprite.drawAnimStep(graphics, 34, animTime, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0, true);
    }

  }

  /**
   * Negative kinds run on the shared clock and others are shifted by kind seconds, as in
   * paintVariant. Animations 20 and 21 serve state 51, and 39 and 40 state 53.
   */
  private void paintBonus(Graphics graphics, long now, int cameraX, int cameraY) {
    long animTime;
    if (this.kind < 0) {
      animTime = now;
    } else {
      animTime = now + this.kind * 1000;
    }

    if (this.kind < 0) {
      this.frame = GameCanvas.enemySprite.drawAnimStep(graphics, this.state == 51 ? 20 : 39, animTime,
              this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0, true);
    } else {
      this.frame = GameCanvas.enemySprite.drawAnimStep(graphics, this.state == 51 ? 21 : 40, animTime,
              this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0, true);
    }

  }

  private void paintSpark(Graphics graphics, long now, int cameraX, int cameraY) {
    GameCanvas.enemySprite.drawAnim(graphics, 3, now, this.centerX() - cameraX, this.centerY() - cameraY, true);
  }

  /**
   * Draws propSprite animation number type for state 80 items, flipped when facing is not 0. Type
   * 1 sets animEnded when drawAnimStep reports the count given by the difference of consecutive
   * frameCounts entries. Type 2 plays once until -1 and then holds animation 3.
   */
  private void paintStatus(Graphics graphics, long now, int cameraX, int cameraY) {
    switch (this.type) {
      case 0:
        GameCanvas.propSprite.drawAnimStep(graphics, this.type, now - this.stateStartTime, this.centerX() - cameraX, this.centerY() - cameraY, this.facing == 0 ? (byte) 0 : (byte) 1, true);
        break;
      case 1:
        this.animEnded = GameCanvas.propSprite.drawAnimStep(graphics, this.type, now - this.stateStartTime, this.centerX() - cameraX, this.centerY() - cameraY, this.facing == 0 ? (byte) 0 : (byte) 1, true) == GameCanvas.propSprite.frameCounts[this.type + 1] - GameCanvas.propSprite.frameCounts[this.type];
        break;
      case 2:
        if (!this.animEnded) {
          this.animEnded = GameCanvas.propSprite.drawAnimStep(graphics, this.type, now - this.stateStartTime, this.centerX() - cameraX, this.centerY() - cameraY, this.facing == 0 ? (byte) 0 : (byte) 1, false) == -1;
        } else {
          this.animEnded = true;
          GameCanvas.propSprite.drawAnimStep(graphics, 3, now - this.stateStartTime, this.centerX() - cameraX, this.centerY() - cameraY, this.facing == 0 ? (byte) 0 : (byte) 1, false);
        }
        break;
      case 3:
        GameCanvas.propSprite.drawAnimStep(graphics, this.type, now - this.stateStartTime, this.centerX() - cameraX, this.centerY() - cameraY, this.facing == 0 ? (byte) 0 : (byte) 1, false);
    }

  }

  /**
   * Kinds other than 24 and 26 draw nothing. Kind 26 animates while the game is frozen and shows a
   * still frame otherwise.
   */
  private void paintShooter(Graphics graphics, long now, int cameraX, int cameraY) {
    switch (this.kind) {
      case 24:
        // Kind 24 shows only at gameLevel 2.
        switch (GameCanvas.gameLevel) {
          case 0:
          case 1:
            return;
          case 2:
            GameCanvas.enemySprite.drawStill(graphics, 14, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0);
            break;
          default:
            break;
        }
        return;
      case 26:
        if (GameUtils.frozen) {
          GameCanvas.enemySprite.drawAnim(graphics, 0, now, this.centerX() - cameraX, this.centerY() - cameraY, true);
          return;
        }
        GameCanvas.enemySprite.drawStill(graphics, 1, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0);
        break;
      default:
        break;
    }
  }

  /**
   * Draws animation 30 and, while showLabel, a leader line with strings[51] up and to the right of
   * the item.
   */
  private void paintStart(Graphics graphics, long time, int cameraX, int cameraY) {
    byte animId = 30;
    GameCanvas.enemySprite.drawAnim(graphics, animId, time, this.centerX() - cameraX, this.centerY() - cameraY, true);
    if (this.showLabel) {
      // flash cycles 0, 1, 2 every 100 ms, so the corner brackets show for one 100 ms slot in
      // three.
      int flash = (int) (System.currentTimeMillis() / 100L) % 3;
      graphics.setColor(-12990985);
      if (flash == 0) {
        drawCorners(graphics, this.centerX() - cameraX - 11, this.centerY() - cameraY - 45, 22, 42, 3, 6);
      }

      graphics.drawLine(this.centerX() - cameraX + 12, this.centerY() - cameraY - 45, this.centerX() - cameraX + 12 + 3, this.centerY() - cameraY - 45 - 2);
      graphics.drawLine(this.centerX() - cameraX + 12 + 3, this.centerY() - cameraY - 45 - 2, this.centerX() - cameraX + 12 + 3 + 30, this.centerY() - cameraY - 45 - 2);
      drawText(graphics, GameCanvas.strings[51], this.centerX() - cameraX + 12 + 3, this.centerY() - cameraY - 45 - 2 - 7);
    }

  }

  /**
   * Draws animation 35 at every trail point, and nothing for an empty trail.
   */
  private void paintTrail(Graphics graphics, long time, int cameraX, int cameraY) {
    byte animId = 35;

    for (int i = 0; i < this.trail.length; ++i) {
      GameCanvas.enemySprite.drawAnim(graphics, animId, time, this.trail[i][0] - cameraX, this.trail[i][1] - cameraY, true);
    }

  }

  /**
   * Only kind 19 still showing its label draws anything; collectItem clears showLabel. screenY
   * first holds the flash counter, then the top edge on screen.
   */
  private void paintMarker(Graphics graphics, int cameraX, int cameraY) {
    int screenY;
    int screenX;
    if (this.kind == 19 && this.showLabel) {
      screenY = (int) (System.currentTimeMillis() / 100L) % 3;
      graphics.setColor(-12990985);
      if (screenY == 0) {
        drawCorners(graphics, this.leftX() - cameraX, this.getTop() - cameraY, this.getWidth(), this.getHeight(), 2, 4);
      }

      screenX = this.leftX() - cameraX + 22;
      screenY = this.getTop() - cameraY;
      graphics.drawLine(screenX, screenY, screenX + 5, screenY - 3);
      graphics.drawLine(screenX + 5, screenY - 3, screenX + 5 + 22 + 40, screenY - 3);
      drawText(graphics, GameCanvas.strings[58], screenX + 5, screenY - 3 - 10);
    }

  }

  /**
   * Animation 2, drawn for traps in state 4.
   */
  private void paintIdle(Graphics graphics, long time, int cameraX, int cameraY) {
    byte animId = 2;
    GameCanvas.enemySprite.drawAnim(graphics, animId, time, this.centerX() - cameraX, this.centerY() - cameraY, true);
  }

  /**
   * In type 23 a marker from levelSprite is drawn 4 pixels above the top. In one-shot mode the
   * result goes to animResult and -1 sets animEnded; updateBehaviour reads these in types 21, 32
   * and 34, so those phases advance only as paint runs.
   */
  private void paintAttack(Graphics graphics, long now, int cameraX, int cameraY) {
    byte flip = (byte) ((this.facing + 1) % 2);
    long elapsed = now - this.stateStartTime;
    Sprite sprite = this.currentAnim();

    if (this.type == 23) {
      GameCanvas.levelSprite.drawAnim(graphics, 2, elapsed, this.centerX() - cameraX, this.getTop() - cameraY - 4, false);
    }

    switch (this.renderMode) {
      case 0:
        if (this.animLoop) {
          sprite.drawAnimStep(graphics, this.frameId, elapsed, this.centerX() - cameraX, this.centerY() - cameraY, flip, this.animLoop);
          return;
        }
        this.animResult = sprite.drawAnimStep(graphics, this.frameId, elapsed, this.centerX() - cameraX, this.centerY() - cameraY, flip, this.animLoop);
        if (this.animResult == -1) {
          this.animEnded = true;
          return;
        }
        break;
      case 1:
        sprite.drawStill(graphics, this.frameId, this.centerX() - cameraX, this.centerY() - cameraY, flip);
        return;
      case 2:
        sprite.drawFrame(graphics, this.frameId, this.centerX() - cameraX, this.centerY() - cameraY, flip);
        break;
      default:
        break;
    }

  }
  /**
   * Record: kind byte, x int, y int. Any exception, end of stream included, is printed and null
   * returned, as in every reader in this class, so callers must check for null.
   */
  public static Item readSpecial(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initSpecial((byte) (31 + kind), x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The second byte is read and dropped.
   */
  public static Item readGuard(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initGuard((byte) (21 + kind), x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same layout as readSpecial, with kind base 24.
   */
  public static Item readShooter(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initShooter((byte) (24 + kind), x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * An int between radius and x is read and dropped.
   */
  public static Item readTrap(DataInputStream dataInputStream) {
    try {
      byte radius = dataInputStream.readByte();
      dataInputStream.readInt();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initTrap(radius, x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same layout as readSpecial, with kind base 15.
   */
  public static Item readChest(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initChest((byte) (15 + kind), x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static Item readItem(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      byte variant = dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initItem((byte) (10 + kind), variant, x, y);
      item.showLabel = true;
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Layout: a dropped byte, x and y ints, width and height bytes, two dropped bytes, kind as an
   * int cut to a byte, a dropped byte, then variant as an int cut to a byte. Width and height come
   * from the file, unlike in the init methods.
   */
  public static Item readVariant(DataInputStream dataInputStream) {
    Item item = new Item();

    try {
      dataInputStream.readByte();
      item.setX(dataInputStream.readInt());
      item.setY(dataInputStream.readInt());
      item.width = dataInputStream.readByte();
      item.height = dataInputStream.readByte();
      dataInputStream.readByte();
      dataInputStream.readByte();
      item.kind = (byte) dataInputStream.readInt();
      dataInputStream.readByte();
      item.variant = (byte) dataInputStream.readInt();
      item.state = 54;
      item.active = true;
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same layout as readVariant up to kind, with no variant. The number drawn uses animation 49 +
   * kind.
   */
  public static Item readGoal(DataInputStream dataInputStream) {
    Item item = new Item();

    try {
      dataInputStream.readByte();
      item.setX(dataInputStream.readInt());
      item.setY(dataInputStream.readInt());
      item.width = dataInputStream.readByte();
      item.height = dataInputStream.readByte();
      dataInputStream.readByte();
      dataInputStream.readByte();
      item.kind = (byte) dataInputStream.readInt();
      item.state = 56;
      item.active = true;
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same layout as readGoal with state 51, drawn by paintBonus and checked by checkItemPickup.
   */
  public static Item readDoor(DataInputStream dataInputStream) {
    Item item = new Item();

    try {
      dataInputStream.readByte();
      item.setX(dataInputStream.readInt());
      item.setY(dataInputStream.readInt());
      item.width = dataInputStream.readByte();
      item.height = dataInputStream.readByte();
      dataInputStream.readByte();
      dataInputStream.readByte();
      item.kind = (byte) dataInputStream.readInt();
      item.state = 51;
      item.active = true;
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same layout again with state 53.
   */
  public static Item readSwitch(DataInputStream dataInputStream) {
    Item item = new Item();

    try {
      dataInputStream.readByte();
      item.setX(dataInputStream.readInt());
      item.setY(dataInputStream.readInt());
      item.width = dataInputStream.readByte();
      item.height = dataInputStream.readByte();
      dataInputStream.readByte();
      dataInputStream.readByte();
      item.kind = (byte) dataInputStream.readInt();
      item.state = 53;
      item.active = true;
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Kind base 29; radius sets the blast size.
   */
  public static Item readBlock(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      byte radius = dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initBlock((byte) (29 + kind), radius, x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Both angles are negated, and the second value is a sweep width measured from the start.
   * Reading 30 and 90 gives startAngle -30 and endAngle -120.
   */
  public static Item readBoss(DataInputStream dataInputStream) {
    try {
      int startAngle = -dataInputStream.readInt();
      int endAngle = -dataInputStream.readInt() + startAngle;
      int travelTime = dataInputStream.readInt();
      int range = dataInputStream.readInt();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initBoss(startAngle, endAngle, travelTime, (byte) range, x, y);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Point 0 is the spawn point, followed by count more from the stream, so a count of 2 gives
   * three points.
   */
  public static Item readPathed(DataInputStream dataInputStream) {
    try {
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      Item item = new Item();
      item.initPath(x, y);
      byte count = dataInputStream.readByte();
      item.allocPath((byte) (count + 1));
      item.setPathPoint(x, y, 0);

      int pointX;
      int pointY;
      int index;
      for (index = 1; count > 0; --count) {
        pointX = dataInputStream.readInt();
        pointY = dataInputStream.readInt();
        item.setPathPoint(pointX, pointY, index);
        ++index;
      }

      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Layout: kind, tier, variant, a dropped byte and facing as bytes, then x, y, targetX and
   * targetY ints, a point count and that many x, y pairs. The item starts at the target, which is
   * also path point 0, in type 22; x is unused and y becomes the strike pause.
   */
  public static Item readCharacter(DataInputStream dataInputStream) {
    try {
      byte kind = dataInputStream.readByte();
      byte tier = dataInputStream.readByte();
      byte variant = dataInputStream.readByte();
      dataInputStream.readByte();
      byte facing = dataInputStream.readByte();
      int x = dataInputStream.readInt();
      int y = dataInputStream.readInt();
      int targetX = dataInputStream.readInt();
      int targetY = dataInputStream.readInt();
      Item item = new Item();
      item.initChar((byte) (43 + kind), tier, (byte) (31 + variant), facing, x, y, targetX, targetY, (byte) 22);
      byte count = dataInputStream.readByte();
      item.allocPath((byte) (count + 1));
      item.setPathPoint(targetX, targetY, 0);

      int index;
      int pointX;
      int pointY;
      for (index = 1; count > 0; --count) {
        pointX = dataInputStream.readInt();
        pointY = dataInputStream.readInt();
        item.setPathPoint(pointX, pointY, index);
        ++index;
      }

      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Positions are shifted into fixed point directly instead of going through setX and setY. The
   * stream gives state, x, y, width, height, two skipped bytes, facing as an int, a skipped byte,
   * angle, a skipped byte and a dropped int.
   */
  public static Item readSnapshot(DataInputStream dataInputStream, int animId) {
    try {
      Item item = new Item();
      item.state = dataInputStream.readByte();
      // positions are kept as fixed point with 10 fraction bits
      item.posX = dataInputStream.readInt() << 10;
      item.posY = dataInputStream.readInt() << 10;
      item.width = dataInputStream.readByte();
      item.height = dataInputStream.readByte();
      dataInputStream.skipBytes(2);
      item.facing = (byte) dataInputStream.readInt();
      dataInputStream.skipBytes(1);
      item.angle = dataInputStream.readInt();
      dataInputStream.skipBytes(1);
      dataInputStream.readInt();
      item.active = true;
      item.hitPoints = 1;
      item.frameId = animId;
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Draws only the eight corner strokes of the rectangle: armX long along the top and bottom edges
   * and armY long along the sides.
   */
  public static void drawCorners(Graphics graphics, int x, int y, int width, int height, int armX, int armY) {
    graphics.drawLine(x, y, x + armX, y);
    graphics.drawLine(x + width - armX, y, x + width, y);
    graphics.drawLine(x, y + height, x + armX, y + height);
    graphics.drawLine(x + width - armX, y + height, x + width, y + height);
    graphics.drawLine(x, y, x, y + armY);
    graphics.drawLine(x, y + height - armY, x, y + height);
    graphics.drawLine(x + width, y, x + width, y + armY);
    graphics.drawLine(x + width, y + height - armY, x + width, y + height);
  }

  /**
   * Draws text with its top-left corner at x, y in the game font.
   */
  public static void drawText(Graphics graphics, String text, int x, int y) {
    // Sets the clip itself so it can be called outside paint.
    graphics.setClip(0, GameUtils.viewY, 132, GameUtils.viewHeight);
    GameCanvas.font.drawText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Animation 7 as a still, for guards in state 5.
   */
  private void paintTag(Graphics graphics, int cameraX, int cameraY) {
    byte animId = 7;
    GameCanvas.enemySprite.drawStill(graphics, animId, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0);
  }

  static {
    // Every tier shares attack frame 6 and death frame 18, and both pose rows are equal, so pose
    // does not change which frames are drawn.
    delays = new int[]{800, 800, 300};
    idleFrames = new byte[]{28, 29, 30};
    walkFrames = new byte[]{0, 1, 2};
    hitFrames = new byte[]{12, 13, 14};
    attackFrames = new byte[][]{{6, 6, 6}, {6, 6, 6}};
    deathFrames = new byte[][]{{18, 18, 18}, {18, 18, 18}};

  }

  /**
   * Animation 15 as a still, for path platforms in state 7.
   */
  private void paintShadow(Graphics graphics, int cameraX, int cameraY) {
    byte animId = 15;
    GameCanvas.enemySprite.drawStill(graphics, animId, this.centerX() - cameraX, this.centerY() - cameraY, (byte) 0);
  }
}

/*
 * Runs one actor as a state machine over its inherited type value. Press and release handlers pick
 * the next state from the current one. update runs once per tick to step that state's movement, or
 * to move on once render has flagged the animation as finished. Positions are fixed point with 10
 * fractional bits (posX = x << 10), so a speed of 600 is about 0.59 px per tick. The actor also
 * keeps health, lives, a countdown timer and two ammo slots, whose unlock flags and counts
 * saveState and loadState stream; collision goes through GameUtils tile and item queries and
 * drawing through GameCanvas.playerSprite.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SaveData extends Sprite2
{
  /**
   * Indexed by formIndex, which is only ever set to 0 or 1. The same holds for yOffsets,
   * deathFrames, grabFrames, swimFrames, hurtFrames and the outer index of walkAnims/shootAnims.
   */
  public static final byte[] heightsByForm = { 32, 22 };
  /**
   * Frame sequence for the grab slide. tryGrab starts on the first entry, updateFloat picks one of
   * the five by elapsed time, and the last one (17) cues the position slide.
   */
  public static final int[] animFrames = { 0, 14, 15, 16, 17 };
  public static final byte[] yOffsets = { -22, -15 };
  /**
   * Indexed by facing. The signs are opposite to walkSpeeds, so state 38 moves the actor backwards
   * at 200 units (about 0.2 px) per tick.
   */
  public static final int[] pushSpeeds = { -200, 200 };
  /**
   * Indexed by facing: facing 0 moves +x and facing 1 moves -x. State 2 steps 600 units per tick,
   * updateBounce doubles it, and state 45 indexes it by getDirection, which is reversed there.
   */
  public static final int[] walkSpeeds = { 600, -600 };
  /**
   * Per-tick step of the run state 3, about 3.66 px.
   */
  public static final int[] runSpeeds = { 3750, -3750 };
  /**
   * Per-tick step of state 4, about 2.93 px; state 4 is the form-1 counterpart of state 2.
   */
  public static final int[] crawlSpeeds = { 3000, -3000 };
  /**
   * Indexed by currentSlot, like lowJumpFrames. Only entries 0 and 1 are reachable because slots
   * wrap modulo 2.
   */
  public static final byte[] standUpFrames = { 7, 7, 7, 7, 7 };
  public static final byte[] lowJumpFrames = { 14, 14, 14, 14, 14 };
  /**
   * Indexed [formIndex][currentSlot]; within each form both slots give the same animation.
   */
  public static final byte[][] walkAnims = { { 17, 17, 17, 17, 17 }, { 23, 23, 23, 23, 23 } };
  public static final byte[][] shootAnims = { { 14, 14, 14, 14, 14 }, { 45, 45, 45, 45, 45 } };
  public static final byte[] deathFrames = { 22, 46 };
  public static final byte[] grabFrames = { 19, 23 };
  public static final byte[] swimFrames = { 10, 16 };
  public static final byte[] hurtFrames = { 41, 42 };
  /**
   * Indexed by currentSlot; consumeAmmo subtracts this from the slot's count. Slot 0 returns
   * before the subtraction.
   */
  public static final byte[] ammoCosts = { 1, 1 };
  /**
   * Frame id last chosen by updateFloat, compared with animFrames[4] to detect the final frame.
   */
  private int cycleState;
  /**
   * Per-slot counts. initCounts allocates the array once and later resets reuse it; saveState and
   * loadState stream it.
   */
  public int[] slotCounts;
  /**
   * Selected slot, 0 or 1; nextSlot wraps it modulo 2.
   */
  public byte currentSlot;
  private boolean[] slotUnlocked;
  /**
   * 0 faces +x and 1 faces -x; getDirection reports the opposite in states 42 and 45.
   */
  private byte facing;
  /**
   * 0 is the taller form (32 px hitbox) and 1 the shorter (22 px). State 8 sets 1; states 7, 23,
   * 27 and 28, the landings and pressFire set 0.
   */
  public byte formIndex;
  /**
   * Capped at 50 by addHealth; reset sets it to 50.
   */
  public int health;
  /**
   * Gates fireProjectile's move to state 43 and state 43's move to 44.
   */
  public boolean ready = true;
  /**
   * Starts at 1 in reset, so the first time health reaches 0 the actor enters state 40.
   */
  private byte lives;
  /**
   * Health seen on the previous update, used to show frame 2 on the tick health drops.
   */
  private int lastHealth;
  public boolean timerRunning;
  /**
   * Time left, in GameUtils.now() units. While the timer runs, only stopTimer and updateTimer
   * change it.
   */
  public long timerRemaining;
  /**
   * now() at the last startTimer; elapsed time is measured from here.
   */
  public long timerStart;
  /**
   * Two uses: updateFloat marks its slide as started, and updateChase marks its landing as
   * handled. tryGrab and pressDown's state-22 branch clear it before those states begin.
   */
  private boolean triggered = false;
  /**
   * originX, originY, targetX and targetY are the slide endpoints for updateFloat, filled by
   * tryGrab. pressUp's state-22 branch reuses them for the climb-out, and updateClimbUp uses
   * targetY as the top-edge height to stop at.
   */
  private int originX;
  private int originY;
  private int targetX;
  private int targetY;
  /**
   * Length of the frame sweep in updateFloat; tryGrab sets 200.
   */
  private int moveSpan;
  /**
   * Start time and length (50) of the final position slide in updateFloat.
   */
  private long lerpStart;
  private long lerpDuration;
  /**
   * Jump arc state: the offset is peakY - baseY in fixed point, added to launchY each tick, and
   * rising switches from climbing to falling.
   */
  private int baseY;
  private int peakY;
  private int launchY;
  private boolean rising;
  /**
   * Signed per-tick change of posY in state 30, set to ±2538 by pressUp and pressDown in state 29.
   */
  private int climbSpeed;
  /**
   * Step counter inside states 32 and 33; callers set it to 0 before entering.
   */
  private byte subState;
  /**
   * Input queued for state 1, or -1 when none; see updateAction.
   */
  private byte pendingAction;

  /**
   * Field initializers run first, then reset allocates the slot arrays before anything reads them.
   */
  public SaveData()
  {
    reset();
  }

  /**
   * Writes one boolean and then one int per slot, interleaved, so two slots take 10 bytes and
   * loadState must read them in the same order. A write failure is printed and not rethrown, so
   * the stream may be left partly written.
   */
  public final void saveState(DataOutputStream out)
  {
    try
    {
      for (int i = 0; i < slotUnlocked.length; i++)
      {
        out.writeBoolean(slotUnlocked[i]);
        out.writeInt(slotCounts[i]);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Needs the arrays from reset, with the length they had when saved. On an exception, slots
   * already read keep their new values and the rest keep their old ones.
   */
  public final void loadState(DataInputStream in)
  {
    try
    {
      for (int i = 0; i < slotUnlocked.length; i++)
      {
        slotUnlocked[i] = in.readBoolean();
        slotCounts[i] = in.readInt();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Gives the direction of motion rather than the direction the sprite faces. In state 45 this
   * pushes the actor back, and clampToView clamps on the same side. Example: facing 0 in state 45
   * gives 1, so walkSpeeds[1] = -600 moves the actor toward -x.
   */
  public final byte getDirection()
  {
    if ((type == 42) || (type == 45))
      if (facing == 1) return 0;
      else return 1;

    return facing;
  }

  /**
   * Takes pixel coordinates and shifts them into fixed point. After the walk restart, syncFacing
   * picks facing from GameCanvas.gameLevel: -x on level 1 and +x on every other level.
   */
  public final void setPosition(int x, int y)
  {
    posX = (x << 10);
    super.posY = (y << 10);
    restartWalk(GameUtils.now());
    syncFacing();
    ready = true;
  }

  private final void syncFacing()
  {
    switch (GameCanvas.gameLevel)
    {
      case 1:
        facing = 1;
        break;
      default:
        facing = 0;
    }
  }

  /**
   * States 31, 34 and 42 use a 20x16 box, and every other state uses width 12 with the form's
   * height. Callers halve the width (>> 1) to put the centre against an edge, 6 px for width 12.
   */
  public final int getHitboxWidth()
  {
    switch (type)
    {
      case 31:
      case 34:
      case 42:
        return 20;
    }
    return 12;
  }

  public final int getHitboxHeight()
  {
    switch (type)
    {
      case 31:
      case 34:
      case 42:
        return 16;
    }
    return heightsByForm[formIndex];
  }

  /**
   * Allocates each array only when it is missing, so reset can run many times. Every slot starts
   * at 99 when cheatUnlocked[3] is set, otherwise at 0; the unlock flags are left to clearSlots.
   */
  private final void initCounts()
  {
    if (slotCounts == null) slotCounts = new int[2];
    if (slotUnlocked == null) slotUnlocked = new boolean[2];
    for (int i = 0; i < 2; i++) slotCounts[i] = (GameCanvas.cheatUnlocked[3] ? 99 : 0);
  }

  /**
   * Order matters. initCounts must allocate slotUnlocked before clearSlots loops over it, and
   * formIndex and currentSlot must be 0 before restartWalk indexes walkAnims with them. Setting
   * pendingAction to -1 drops any queued input.
   */
  public final void reset()
  {
    pendingAction = -1;
    health = 50;
    lives = 1;
    animEnded = false;
    formIndex = 0;
    currentSlot = 0;
    initCounts();
    resetTimers();
    clearSlots();
    restartWalk(GameUtils.now());
  }

  /**
   * Stops the countdown and refills it to 10000; startTimer sets timerStart later.
   */
  private void resetTimers()
  {
    timerRunning = false;
    timerRemaining = 10000L;
  }

  /**
   * Ignored in states 40 and 41 and while cheatUnlocked[1] is set. Example: health 50 with amount
   * -20 gives 30 and starts hurt state 45 from state 0, 2, 3 or 4. Health 10 with amount -20 gives
   * -10, zeroes GameUtils.respawnX/respawnY and costs a life. The cap runs last, so a large gain
   * ends at 50.
   */
  public final void addHealth(int amount)
  {
    if ((type != 40) && (type != 41))
    {
      if (!GameCanvas.cheatUnlocked[1])
      {
        health += amount;
        if (health <= 0)
        {
          GameUtils.respawnX = 0;
          GameUtils.respawnY = 0;
          addLives((byte) -1);
        }
        else if ((amount < 0) && (type != 45) && ((type == 0) || (type == 2) || (type == 3) || (type == 4)))
        {
          startState((byte) 45, GameUtils.now());
          setAnim((byte) 0, hurtFrames[formIndex], false);
        }
        if (health > 50) health = 50;
      }
    }
  }

  /**
   * Once lives reach 0 or less, enters state 40, but not again while already in it, and first
   * stops a running timer and resets its frame. While lives remain, a loss refills health to 50; a
   * gain leaves health alone.
   */
  private void addLives(byte amount)
  {
    lives += amount;
    if (lives <= 0)
    {
      if (type != 40)
      {
        if (timerRunning)
        {
          stopTimer(GameUtils.now());
          GameCanvas.playerSprite.setFrame(0);
        }
        startState((byte) 40, GameUtils.now());
        setAnim((byte) 0, 15, false);
      }
    }
    else if (amount < 0) health = 50;
  }

  /**
   * Slot 0 always succeeds and uses nothing. Another slot needs a count above 0; the cost is
   * subtracted and the result clamped at 0. Example: slot 1 with count 1 returns true and leaves
   * 0, and the next call returns false. With cheatUnlocked[3] set, it returns true without
   * subtracting.
   */
  private boolean consumeAmmo()
  {
    if (!GameCanvas.cheatUnlocked[3])
      switch (currentSlot)
      {
        case 0:
          return true;
        default:
          if (slotCounts[currentSlot] > 0)
          {
            slotCounts[currentSlot] -= ammoCosts[currentSlot];
            if (slotCounts[currentSlot] <= 0) slotCounts[currentSlot] = 0;
            return true;
          }
          return false;
      }

    return true;
  }

  /**
   * Steps currentSlot modulo 2 until it lands on an unlocked slot, so at least one slot must be
   * unlocked for it to return; clearSlots always unlocks slot 0. With slot 1 locked, starting from
   * 0 it visits 1 and then 0.
   */
  private void nextSlot()
  {
    do
      currentSlot = ((byte)((currentSlot + 1) % 2));
    while (!slotUnlocked[currentSlot]);
  }

  /**
   * slot must be 0 or 1, within the array length.
   */
  public final void unlockSlot(byte slot)
  {
    slotUnlocked[slot] = true;
  }

  /**
   * Adds count as given, with no upper limit; slot must be 0 or 1.
   */
  public final void addCount(byte slot, int count)
  {
    slotCounts[slot] += count;
  }

  /**
   * Starts only when time is left and the timer is not already running, so a repeated call cannot
   * move timerStart forward.
   */
  private void startTimer(long now)
  {
    if ((timerRemaining > 0L) && (!timerRunning))
    {
      timerStart = now;
      timerRunning = true;
    }
  }

  /**
   * Banks the elapsed time into timerRemaining without checking timerRunning; the callers here
   * call it only while the timer runs.
   */
  public final void stopTimer(long now)
  {
    long elapsed = now - timerStart;
    timerRemaining -= elapsed;
    timerRunning = false;
  }

  /**
   * Computes the time left without storing it, so timerRemaining keeps its value from startTimer
   * until expiry. Example: remaining 10000, start 5000 and now 16000 give -1000, so the timer
   * zeroes and stops. Expiring in state 0 also starts state 37, which goes on to state 6.
   */
  private final void updateTimer(long now)
  {
    long elapsed = now - timerStart;
    long remaining = timerRemaining - elapsed;
    if (remaining <= 0L)
    {
      timerRemaining = 0L;
      timerRunning = false;
      GameCanvas.playerSprite.setFrame(0);
      if (type == 0)
      {
        startState((byte) 37, now);
        setAnim((byte) 0, 10, false);
      }
    }
  }

  /**
   * Slot 0 ends up unlocked in both branches; other slots are unlocked only with cheatUnlocked[2].
   * slotUnlocked must already be allocated.
   */
  private void clearSlots()
  {
    for (byte i = 0; i < slotUnlocked.length; i++)
    {
      if (GameCanvas.cheatUnlocked[2]) slotUnlocked[i] = true;
      else switch (i)
        {
          case 0:
            slotUnlocked[i] = true;
            break;
          default:
            slotUnlocked[i] = false;
        }
    }
  }

  /**
   * The frame and timer steps run even while GameUtils.inputLocked holds the state machine still,
   * so the timer can expire during locked input. Frame 2 marks a tick where health dropped, and
   * frame 0 otherwise. This replaces, on the next tick, the frame 1 that state 36 sets.
   */
  public final void update(long now)
  {
    if (lastHealth > health) playerSprite().setFrame(2);
    else playerSprite().setFrame(0);
    lastHealth = health;
    if (timerRunning) updateTimer(now);
    if (GameUtils.inputLocked) {
      return;
    }

    updateState(now);
  }

  private final void toggleFacing()
  {
    facing = ((byte)((facing + 1) % 2));
  }

  /**
   * Returns to state 0 with the looping walk animation for the current form and slot. animEnded is
   * set true so that state 0's branch in updateState reapplies that animation on its next run.
   */
  private final void restartWalk(long now)
  {
    animEnded = true;
    startState((byte) 0, now);
    setAnim((byte) 0, walkAnims[formIndex][currentSlot], true);
  }

  /**
   * Clamps only on the side given by getDirection. Direction 0 uses the map's right edge (cols *
   * tileW) and then the view's right edge at offset + 132; direction 1 uses x = 0 and then the
   * view's left edge. The centre goes half a hitbox inside the edge, and the view check runs
   * second, so it wins when both apply.
   */
  private final void clampToView()
  {
    switch (getDirection())
    {
      case 0:
        if (rightX() > GameCanvas.levelMap.cols * GameCanvas.levelMap.tileW) setX(GameCanvas.levelMap.cols * GameCanvas.levelMap.tileW - (getHitboxWidth() >> 1));
        if (rightX() > GameUtils.getOffsetX() + 132) setX(GameUtils.getOffsetX() + 132 - (getHitboxWidth() >> 1)); break;
      case 1:
        if (leftX() < 0) setX(getHitboxWidth() >> 1);
        if (leftX() < GameUtils.getOffsetX()) setX(GameUtils.getOffsetX() + (getHitboxWidth() >> 1));
    }
  }

  /**
   * Takes one step of speed units, then runs checks in a fixed order where the first that applies
   * decides: a target from GameUtils.hasTarget, a sprite under the feet, an item ahead at
   * mid-height, then the ground. The probe x lies just past the leading edge, 2 px left of leftX
   * when moving -x and at rightX otherwise.
   */
  private final void moveHorizontal(int speed)
  {
    posX += speed;
    clampToView();
    int probe;
    switch (getDirection())
    {
      case 1:
        probe = leftX() - 2;
        break;
      default:
        probe = rightX();
    }
    Item s;
    // Targets in states 14, 16, 18 and 80 get only x aligned; y is kept.
    if (GameUtils.hasTarget())
    {
      setX(GameUtils.snapX);
      if ((GameUtils.target.state != 14) && (GameUtils.target.state != 16) && (GameUtils.target.state != 18) && (GameUtils.target.state != 80)) setY(GameUtils.snapY);
      return;
    }

    // A sprite just below the feet ends the walk: x goes to its leading edge and y to groundY().
    if ((s = GameUtils.spriteAt(centerX(), getBottom() + 2, 1, 2)) != null)
    {
      switch (getDirection())
      {
        case 1:
          setX(s.leftX());
          break;
        default:
          setX(s.rightX());
      }

      setY(groundY());
      restartWalk(GameUtils.now());
      // Clears the held direction keys (used by isFacingKeyHeld and the walk states) so a key still
      // held does not restart movement the next tick.
      GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_LEFT_INDEX] = false;
      return;
    }

    Item item;
    // The item ahead has three outcomes. A state-13 item stops the actor 1 px short unless it is
    // running (state 3). A running actor that hits a state-13 or state-80 item stuns it, goes to
    // state 16 and continues to the ground check. Any other item pushes the actor flush against
    // it, except in state 42.
    if ((item = GameUtils.spriteAt(probe, getTop() + (getHitboxHeight() >> 1) - 2, 4, 4)) != null)
    {
      if ((item.state == 13) && (type != 3))
      {
        switch (facing)
        {
          case 0:
            setX(item.leftX() - (getHitboxWidth() >> 1) - 1);
            break;
          case 1:
            setX(item.rightX() + (getHitboxWidth() >> 1) + 1); break;
            default: return;
        }
        return;
      }
      else if (((item.state != 13) && (item.state != 80)) || (type != 3))
      {
        if (item.state == 13)
          item.startAttack(GameUtils.now());
        if (type != 42)
        {
          switch (facing)
          {
            case 1:
              setX(item.rightX() + (getHitboxWidth() >> 1));
              break;
            default:
              setX(item.leftX() - (getHitboxWidth() >> 1));
              break;
          }
        }
        return;
      }
      else
      {
        startState((byte) 16, GameUtils.now());
        setAnim((byte) 0, lowJumpFrames[currentSlot], false);
        item.startStun(GameUtils.now());
        switch (facing)
        {
          case 1:
            setX(item.rightX() + (getHitboxWidth() >> 1));
            break;
          default:
            setX(item.leftX() - (getHitboxWidth() >> 1));
        }
      }
    }

    // Reached only when nothing above returned. With no ground found and canKeepWalking false, the
    // actor snaps to GameUtils.snapX/snapY, stops walking and loses its held direction keys, as it
    // does for a sprite underfoot.
    if (GameUtils.findGround())
    {
      setX(GameUtils.snapX);
      setY(GameUtils.snapY);
    }
    else if (!GameUtils.canKeepWalking())
    {
      setX(GameUtils.snapX);
      setY(GameUtils.snapY);
      restartWalk(GameUtils.now());
      GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_LEFT_INDEX] = false;
    }
  }

  /**
   * Moves posY by speed, then checks tiles only in state 30. states 24 and 33 call it with 8460,
   * so there it is a plain fall of about 8.3 px per tick.
   */
  private final void updateClimb(int speed)
  {
    super.posY += speed;
    switch (type)
    {
      case 30:
        // Climbing up ends in state 27, with y snapped to the tile row, when the top edge meets a
        // kind 1, 2 or 3 tile (kind 3 also counts on layer 1) and layer 1 has no kind-4 tile 16 px
        // higher. The same test runs 10 px left and right of the body; those matches also snap x
        // to the tile column, unless the tile just above on layer 0 is kind 12. All three run in
        // one tick, so a later match overrides an earlier one.
        if (speed < 0)
        {
          if (((GameUtils.solidAt(centerX(), getTop(), 0, (byte) 1)) || (GameUtils.solidAt(centerX(), getTop(), 0, (byte) 2)) || (GameUtils.solidAt(centerX(), getTop(), 0, (byte) 3)) || (GameUtils.solidAt(centerX(), getTop(), 1, (byte) 3))) && (!GameUtils.solidAt(centerX(), getTop() - 16, 1, (byte) 4)))
          {
            setY(GameUtils.toRow(getTop(), GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH);
            startState((byte) 27, GameUtils.now());
            setAnim((byte) 0, 5, false);
          }
          if (((GameUtils.solidAt(leftX() - 10, getTop(), 0, (byte) 1)) || (GameUtils.solidAt(leftX() - 10, getTop(), 0, (byte) 2)) || (GameUtils.solidAt(leftX() - 10, getTop(), 0, (byte) 3)) || (GameUtils.solidAt(leftX() - 10, getTop(), 1, (byte) 3))) && (!GameUtils.solidAt(centerX(), getTop() - 16, 1, (byte) 4)))
          {
            int y = GameUtils.toRow(getTop(), GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH;
            int x;
            if (GameUtils.tileAt(x = GameUtils.toCol(leftX() - 10, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW, y - GameUtils.margin, 0) != 12)
            {
              setY(y);
              setX(x);
              startState((byte) 27, GameUtils.now());
              setAnim((byte) 0, 5, false);
            }
          }
          if (((GameUtils.solidAt(rightX() + 10, getTop(), 0, (byte) 1)) || (GameUtils.solidAt(rightX() + 10, getTop(), 0, (byte) 2)) || (GameUtils.solidAt(rightX() + 10, getTop(), 0, (byte) 3)) || (GameUtils.solidAt(rightX() + 10, getTop(), 1, (byte) 3))) && (!GameUtils.solidAt(centerX(), getTop() - 16, 1, (byte) 4)))
          {
            int y = GameUtils.toRow(getTop(), GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH;
            int x;
            if (GameUtils.tileAt(x = GameUtils.toCol(rightX() + 10, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW, y - GameUtils.margin, 0) != 12)
            {
              setY(y);
              setX(x);
              startState((byte) 27, GameUtils.now());
              setAnim((byte) 0, 5, false);
            }
          }
        }
        else if ((GameUtils.solidAt(centerX(), centerY(), 0, (byte) 1)) || (GameUtils.solidAt(centerX(), centerY(), 0, (byte) 2)))
        {
          // With speed 0 or more, a kind 1 or 2 tile at the centre lands the actor on that row in
          // state 27.
          setY(GameUtils.toRow(centerY(), GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH);
          startState((byte) 27, GameUtils.now());
          setAnim((byte) 0, 47, false);
        }
    }
  }

  /**
   * Right or NUM6 counts while facing 0, and left or NUM4 while facing 1. The right keys are
   * checked first, so with right held while facing 1 it returns false even if left is also held.
   */
  private final boolean isFacingKeyHeld()
  {
    if ((!GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_INDEX]) && (!GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX]))
    {
      if (((GameCanvas.keyHeld[GameCanvas.KEY_LEFT_INDEX]) || (GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX])) && (facing == 1))
        return true;
    }
    else if (facing == 0) return true;
    return false;
  }

  /**
   * The projectile starts at the front edge with speed ±13536 (about 13.2 px per tick). When ready
   * is false the state is left as it is.
   */
  private final void fireProjectile(long now)
  {
    switch (facing)
    {
      case 0:
        // yOffsets raises the launch point above the centre: 22 px for form 0 and 15 px for form
        // 1.
        GameCanvas.session.launch(rightX(), centerY() + yOffsets[formIndex], 13536, 0, (byte) 0);
        break;
      case 1:
        GameCanvas.session.launch(leftX(), centerY() + yOffsets[formIndex], -13536, 0, (byte) 0);
    }

    if (!ready) return;
    startState((byte) 43, now);
    setAnim((byte) 0, walkAnims[formIndex][currentSlot], true);
  }

  /**
   * Each state ends on animEnded (set by render when a non-looping animation returns -1) or runs a
   * per-tick movement step. State 1 has no animation of its own; it replays the input stored in
   * pendingAction.
   */
  private final void updateState(long now)
  {
    switch (type)
    {
      // Idle: keeps the walk loop going. This is the state most press handlers branch from.
      case 0:
        if (animEnded) setAnim((byte) 0, walkAnims[formIndex][currentSlot], true);
        return;
      // Queued input; see updateAction.
      case 1:
        updateAction(now);
        return;
      // Steps at walkSpeeds until the animation ends, then runs (state 3) if the facing key is
      // still held, or goes back to idle.
      case 2:
        if (animEnded)
        {
          if (isFacingKeyHeld())
          {
            startState((byte) 3, now);
            setAnim((byte) 0, 0, true);
          }
          else restartWalk(now);
        }
        else moveHorizontal(walkSpeeds[facing]);
        return;
      // Runs until a release handler ends it. Pressing the opposite key flips facing and skips
      // that tick's step, so the run continues the other way from the next tick.
      case 3:
        switch (facing)
        {
          case 0:
            if ((GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX]) || (GameCanvas.keyHeld[GameCanvas.KEY_LEFT_INDEX]))
            {
              facing = 1;
              return;
            }
            break;
          case 1:
            if ((GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX]) || (GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_INDEX]))
            {
              facing = 0;
              return;
            }
            break;
          default:
            return;
        }

        moveHorizontal(runSpeeds[facing]);
        return;
      // At each animation end, repeats state 4 while a key for the facing side is held, else goes
      // idle. Example: facing 1 with left held repeats; facing 0 with only left held goes idle.
      case 4:
        if (animEnded)
        {
          if ((!GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX]) && (!GameCanvas.keyHeld[GameCanvas.KEY_LEFT_INDEX]) || (facing != 1))
            if ((!GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX]) && (!GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_INDEX]) || (facing != 0))
            {
              restartWalk(now);
              return;
            }
            else
            {
              startState((byte) 4, now);
              setAnim((byte) 0, 6, false);
              return;
            }
          startState((byte) 4, now);
          setAnim((byte) 0, 6, false);
        }
        else
        {
          moveHorizontal(crawlSpeeds[facing]);
        }
        return;
      // After the grab animation, enters state 1 with the pendingAction 4 that pressFire stored,
      // so pressFire's type-1 branch runs on the next tick.
      case 5:
        if (animEnded)
        {
          startState((byte) 1, now);
          setAnim((byte) 1, playerSprite().animStart(2, swimFrames[formIndex]), false);
        }
        return;
      case 6:
        if (animEnded) restartWalk(now);
        return;
      // Form changes take effect only when the animation ends: state 7 moves to form 0 and state 8
      // to form 1.
      case 7:
        if (animEnded)
        {
          formIndex = 0;
          restartWalk(now);
        }
        return;
      case 8:
        if (animEnded)
        {
          formIndex = 1;
          restartWalk(now);
        }
        return;
      // No per-tick step here; state 39 ends only through releaseLeft or releaseRight.
      case 9:
      case 39:
        return;
      // Fires once the animation has ended and ready is true; while ready is false it waits here.
      case 10:
        if ((animEnded) && (ready)) fireProjectile(now);
        return;
      // There is no break between cases 43, 44 and 11. State 43 with ready set starts 44 and, in
      // the same tick, runs the animEnded checks below.
      case 43:
        if (ready)
        {
          setAnim((byte) 0, deathFrames[formIndex], false);
          startState((byte) 44, now);
        }
      case 44:
        if (animEnded) restartWalk(now);
      case 11:
        if (animEnded) restartWalk(now);
        return;
      // At the animation end, flips facing, then walks (state 2, or state 4 in form 1) if a key
      // for the new facing side is held, else goes idle. pressLeft and pressRight enter with
      // animEnded already true, so the flip happens on the next tick.
      case 15:
        if (animEnded)
        {
          toggleFacing();
          if ((!GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX]) && (!GameCanvas.keyHeld[GameCanvas.KEY_LEFT_INDEX]) || (facing != 1))
            if ((!GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX]) && (!GameCanvas.keyHeld[GameCanvas.KEY_RIGHT_INDEX]) || (facing != 0))
            {
              restartWalk(now);
              return;
            }
            else
            {
              switch (formIndex)
              {
                case 0:
                  startState((byte) 2, now);
                  setAnim((byte) 0, 1, false);
                  return;
                case 1:
                  startState((byte) 4, now);
                  setAnim((byte) 0, 6, false);
                  return;
              }
              return;
            }
          switch (formIndex)
          {
            case 0:
              startState((byte) 2, now);
              setAnim((byte) 0, 1, false);
              return;
            case 1:
              startState((byte) 4, now);
              setAnim((byte) 0, 6, false);
              return;
          }
        }
        return;
      case 16:
        if (animEnded)
        {
          restartWalk(now);
        }
        return;
      // Entered when GameUtils.isLadder matched. After the animation it holds a still frame in
      // state 19 until pressUp, pressDown or pressFire moves it to state 20.
      case 18:
        if (animEnded)
        {
          startState((byte) 19, now);
          setAnim((byte) 1, playerSprite().animStart(4, 14), false);
        }
        return;
      case 20:
        if (animEnded) restartWalk(now);
        return;
      // updateFloat sets animEnded when the slide finishes; the actor then hangs in state 22 until
      // pressUp or pressDown.
      case 21:
        if (animEnded)
        {
          startState((byte) 22, now);
          setAnim((byte) 0, 4, false);
        }
        else
        {
          updateFloat();
        }
        return;
      case 22:
        return;
      case 23:
        if (animEnded)
        {
          formIndex = 0;
          restartWalk(now);
        }
        return;
      // Falls through updateChase until it lands; the landing restarts state 24 with animation 16,
      // and when that ends the actor returns to form 0 idle.
      case 24:
        if (animEnded)
        {
          formIndex = 0;
          restartWalk(now);
        }
        else
        {
          updateChase(now);
        }
        return;
      // At the animation end, x snaps to the column's left edge plus margin and the actor holds a
      // still frame in state 29, where pressUp and pressDown start state 30.
      case 25:
        if (animEnded)
        {
          setX(GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameUtils.margin);
          startState((byte) 29, now);
          setAnim((byte) 1, playerSprite().animStart(0, 40), true);
        }
        return;
      // Like state 25, but y first moves by the sprite's offset for animStart(3, 40).
      case 26:
        if (animEnded)
        {
          setY(centerY() + playerSprite().offsetOf(playerSprite().animStart(3, 40)));
          setX(GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameUtils.margin);
          startState((byte) 29, now);
          setAnim((byte) 1, playerSprite().animStart(2, 40), true);
        }
        return;
      case 27:
      case 28:
        if (animEnded)
        {
          formIndex = 0;
          restartWalk(now);
        }
        return;
      // climbSpeed set by pressUp or pressDown gives the direction; releaseUp and releaseDown
      // return to state 29.
      case 30:
        updateClimb(climbSpeed);
        return;
      // States 32 to 35 are multi-tick moves with their own helpers, which keep their progress in
      // subState or in the flight fields.
      case 32:
        updateClimbUp(now);
        return;
      case 33:
        updateLift(now);
        return;
      case 34:
        updateBounce();
        return;
      case 35:
        updateFlight(now);
        return;
      // Starts the countdown, shows frame 1, then plays one walk animation in state 6, which
      // returns to idle at its end.
      case 36:
        if (animEnded)
        {
          startTimer(now);
          GameCanvas.playerSprite.setFrame(1);
          startState((byte) 6, now);
          setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        }
        return;
      case 37:
        if (animEnded)
        {
          startState((byte) 6, now);
          setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        }
        return;
      // Backs away at pushSpeeds until the animation ends.
      case 38:
        if (animEnded)
        {
          restartWalk(now);
        }
        else
          moveHorizontal(pushSpeeds[facing]);
        return;
      // After the animation, holds a still frame in state 41, which has no step here and which
      // addHealth ignores.
      case 40:
        if (animEnded)
        {
          startState((byte) 41, now);
          setAnim((byte) 1, playerSprite().animStart(3, 15), false);
        }
        return;
      // Moves at walk speed along getDirection, which is reversed in this state, until the
      // animation ends.
      case 45:
        if (animEnded) restartWalk(now);
        else {
          moveHorizontal(walkSpeeds[getDirection()]);
        }
    }
  }

  /**
   * pendingAction is a queued input: the type-0 handlers store 0..4 here and enter state 1, and
   * the next tick the same handler runs its type-1 branch. Every type-1 branch except pressUp's
   * form-1 path resets it to -1, so the input runs once. -1 matches no case and does nothing.
   */
  private final void updateAction(long now)
  {
    switch (pendingAction)
    {
      case 0:
        pressUp(now);
        return;
      case 1:
        pressDown(now);
        return;
      case 2:
        pressLeft(now);
        return;
      case 3:
        pressRight(now);
        return;
      case 4:
        pressFire(now);
    }
  }

  /**
   * pressUp alone also ignores input while GameUtils.paused is set. From idle in form 0 it queues
   * action 0 behind a still frame in state 1, so the real choice is made on the next tick in the
   * type-1 branch.
   */
  public final void pressUp(long now)
  {
    if ((GameUtils.paused) || (GameUtils.inputLocked))
    {
      return;
    }

    switch (type)
    {
      case 0:
        switch (formIndex)
        {
          case 1:
            // Form 1 stands up only if the taller form fits: the point heightsByForm[0] (32) px
            // above the feet must be open.
            if (GameUtils.isOpen(centerX(), getBottom() - heightsByForm[0]))
            {
              startState((byte) 7, now);
              setAnim((byte) 0, standUpFrames[currentSlot], false);
            }
            return;
        }
        // An item under the actor blocks the queued action.
        if (GameUtils.itemAt(centerX(), centerY() + 2) != null)
        {
          return;
        }

        pendingAction = 0;
        animEnded = true;
        startState((byte) 1, now);
        setAnim((byte) 1, playerSprite().animStart(2, swimFrames[formIndex]), false);
        return;
      // Tried in order, and the first match wins: the ladder (unless GameUtils.jumpLatched), a
      // layer-1 kind-4 tile at the head (state 25), an animated grab through tryGrab, a climb to
      // the top found by findClimbTop, and otherwise a jump.
      case 1:
        int[] coords = new int[1];
        if ((GameUtils.isLadder(centerX(), centerY())) && (!GameUtils.jumpLatched))
        {
          startState((byte) 18, now);
          setAnim((byte) 0, 14, false);
          pendingAction = -1;
          return;
        }

        if (GameUtils.solidAt(centerX(), getTop(), 1, (byte) 4))
        {
          startState((byte) 25, now);
          setAnim((byte) 0, 47, false);
          pendingAction = -1;
          return;
        }

        if (!tryGrab(now, false))
        {
          // findClimbTop writes the height to reach into coords[0]; updateClimbUp raises the actor
          // until its top edge gets there.
          if (GameUtils.findClimbTop(centerX(), getTop(), coords))
          {
            subState = 0;
            targetY = coords[0];
            startState((byte) 32, now);
            setAnim((byte) 0, 2, false);
          }
          else
          {
            startState((byte) 35, now);
            setAnim((byte) 1, 24, false);
            startRising();
          }
        }
        pendingAction = -1;
        return;
      case 29:
        startState((byte) 30, now);
        setAnim((byte) 0, 40, true);
        // The sign picks the direction in state 30: -2538 (about 2.5 px per tick) moves up.
        // pressDown uses +2538 for down.
        climbSpeed = -2538;
        return;
      case 19:
        startState((byte) 20, now);
        setAnim((byte) 0, 15, false);
        return;
      // Ignored until the hang animation has ended. The new spot is one tile ahead on the facing
      // side and 28 px above the hang centre, and state 23 then restores form 0.
      case 22:
        if (animEnded)
        {
          switch (facing)
          {
            case 0:
              originX = (centerX() + GameCanvas.levelMap.tileW);
              break;
            case 1:
              originX = (centerX() - GameCanvas.levelMap.tileW);
          }

          originY = centerY();
          targetX = originX;
          targetY = originY - 28;
          setX(targetX);
          setY(targetY);
          startState((byte) 23, now);
          setAnim((byte) 0, 5, false);
        }
    }

  }

  /**
   * The result goes through GameUtils.snapX, the grabbed tile's left edge plus margin. The
   * caller must read it before anything else changes snapX.
   */
  private final boolean canGrab()
  {
    if (GameUtils.solidAt(centerX(), centerY() + GameUtils.margin, 1, (byte) 4))
    {
      GameUtils.snapX = (GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameUtils.margin);
      return true;
    }
    // With no grab tile under the centre, looks one margin beyond the facing edge at the same
    // height.
    switch (facing)
    {
      case 0:
        if (GameUtils.solidAt(rightX() + GameUtils.margin, centerY() + GameUtils.margin, 1, (byte) 4))
        {
          GameUtils.snapX = (GameUtils.toCol(rightX() + GameUtils.margin, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameUtils.margin);
          return true;
        }
        break;
      case 1:
        if (GameUtils.solidAt(leftX() - GameUtils.margin, centerY() + GameUtils.margin, 1, (byte) 4))
        {
          GameUtils.snapX = (GameUtils.toCol(leftX() - GameUtils.margin, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameUtils.margin);
          return true;
        }
        break;
    }

    return false;
  }

  /**
   * Unlike pressUp, ignores GameUtils.paused.
   */
  public final void pressDown(long now)
  {
    if (GameUtils.inputLocked)
    {
      return;
    }

    switch (type)
    {
      // Form 0 moves to form 1 through state 8. Because animEnded is already true and no animation
      // is set, state 8 finishes on the next tick. Form 1 instead queues action 1 for state 1.
      case 0:
        switch (formIndex)
        {
          case 0:
            startState((byte) 8, now);
            animEnded = true;
            return;
        }
        pendingAction = 1;
        animEnded = true;
        startState((byte) 1, now);
        setAnim((byte) 1, playerSprite().animStart(2, swimFrames[formIndex]), false);
        return;
      case 1:
        int newX = 0;
        int newY = 0;

        // The first choice is a grab tile below. Its snapX must be used before anything else can
        // change it.
        if (canGrab())
        {
          setX(GameUtils.snapX);
          startState((byte) 26, now);
          setAnim((byte) 0, 32, false);
          pendingAction = -1;
          return;
        }

        // Hanging needs a kind-3 tile at the centre on either layer, or a target. With a target,
        // the hang point is 28 px below its top and 7 px beyond its right edge when facing 0, or
        // its left edge when facing 1, and facing flips. The point is refused if the tile one row
        // above it holds kind 12, 2, 3 or 1 on either layer.
        if ((GameUtils.solidAt(centerX(), centerY(), 0, (byte) 3)) || (GameUtils.solidAt(centerX(), centerY(), 1, (byte) 3)) || (GameUtils.hasTarget()))
        {
          boolean canMove = true;
          if (GameUtils.target != null)
          {
            newY = GameUtils.target.getTop() + 28;
            switch (facing)
            {
              case 0:
                facing = 1;
                newX = (GameUtils.target.rightX() + 7);
                break;
              case 1:
                facing = 0;
                newX = (GameUtils.target.leftX() - 7);
            }

            int probeY = newY - GameCanvas.levelMap.tileH;
            for (int layer = 0; layer < 2; layer++)
            {
              if ((GameUtils.solidAt(newX, probeY, layer, (byte) 12)) || (GameUtils.solidAt(newX, probeY, layer, (byte) 2)) || (GameUtils.solidAt(newX, probeY, layer, (byte) 3)) || (GameUtils.solidAt(newX, probeY, layer, (byte) 1)))
              {
                canMove = false;
                break;
              }
            }
          }
          else
          {
            // Without a target, a wall (kind 0 or 13 on both layers) one tile to the left makes
            // the actor face 0, and one to the right makes it face 1. The hang x then comes from
            // facing: 6 px left of the column for 0, 6 px right of it for 1. Example with tileW 16
            // in column 3: 42 or 70.
            if (((GameUtils.solidAt(centerX() - GameCanvas.levelMap.tileW, centerY(), 0, (byte) 0)) && (GameUtils.solidAt(centerX() - GameCanvas.levelMap.tileW, centerY(), 1, (byte) 0))) || ((GameUtils.solidAt(centerX() - GameCanvas.levelMap.tileW, centerY(), 0, (byte) 13)) && (GameUtils.solidAt(centerX() - GameCanvas.levelMap.tileW, centerY(), 1, (byte) 13))))
            {
              newX = GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameUtils.margin;
              if (facing != 0) facing = ((byte)((facing + 1) % 2));
            }
            else if (((GameUtils.solidAt(centerX() + GameCanvas.levelMap.tileW, centerY(), 0, (byte) 0)) && (GameUtils.solidAt(centerX() + GameCanvas.levelMap.tileW, centerY(), 1, (byte) 0))) || ((GameUtils.solidAt(centerX() + GameCanvas.levelMap.tileW, centerY(), 0, (byte) 13)) && (GameUtils.solidAt(centerX() + GameCanvas.levelMap.tileW, centerY(), 1, (byte) 13))))
            {
              newX = GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameCanvas.levelMap.tileW - 16 + 8;
              if (facing != 1) facing = ((byte)((facing + 1) % 2));
            }
            // The target is 28 px below the top of the current row, the same offset findTarget and
            // tryGrab add to grab points.
            newY = GameUtils.toRow(centerY(), GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH + 28;
            switch (facing)
            {
              case 0:
                newX = (GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW - 6);
                break;
              case 1:
                newX = (GameUtils.toCol(centerX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameCanvas.levelMap.tileW + 6);
            }
          }
          if (canMove)
          {
            setX(newX);
            setY(newY);
            startState((byte) 22, now);
            setAnim((byte) 0, 4, false);
          }
        }
        else
        {
          // With no ledge, a layer-1 kind-4 tile 8 px below the centre starts state 26; otherwise
          // state 6 plays the walk animation once.
          if (GameUtils.solidAt(centerX(), centerY() + 8, 1, (byte) 4))
          {
            startState((byte) 26, now);
            setAnim((byte) 0, 64, false);
          }
          else
          {
            startState((byte) 6, now);
            setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
          }
        }

        pendingAction = -1;
        return;
      // In state 29, +2538 climbs down.
      case 29:
        startState((byte) 30, now);
        setAnim((byte) 0, 40, true);
        climbSpeed = 2538;
        return;
      case 19:
        startState((byte) 20, now);
        setAnim((byte) 0, 15, false);
        return;
      // Lets go of the hang: clears triggered for updateChase, turns around and starts the fall in
      // state 24.
      case 22:
        if (animEnded)
        {
          triggered = false;
          startState((byte) 24, now);
          facing = (byte)((facing + 1) % 2);
          setAnim((byte) 1, playerSprite().animStart(1, 25), false);
        }
        return;
      // Moves the centre 22 px down and starts the fall handled by updateLift.
      case 31:
        subState = 0;
        setY(centerY() + 22);
        startState((byte) 33, now);
        setAnim((byte) 0, 25, false);
    }

  }

  /**
   * From idle, facing 0 starts a turn (state 15), and facing 1 queues action 2, which on the next
   * tick starts walking: state 2 in form 0 or state 4 in form 1. In state 31 it faces -x and
   * slides in state 34 until released.
   */
  public final void pressLeft(long now)
  {
    if (GameUtils.inputLocked) {
      return;
    }
    switch (type)
    {
      case 0:
        switch (facing)
        {
          case 0:
            startState((byte) 15, now);
            animEnded = true;
            return;
          case 1:
            pendingAction = 2;
            animEnded = true;
            startState((byte) 1, now);
            setAnim((byte) 1, playerSprite().animStart(2, swimFrames[formIndex]), false);
            return;
        }
        return;
      case 1:
        switch (formIndex)
        {
          case 0:
            startState((byte) 2, now);
            setAnim((byte) 0, 1, false);
            break;
          case 1:
            startState((byte) 4, now);
            setAnim((byte) 0, 6, false);
            break;
        }
        pendingAction = -1;
        return;
      case 31:
        facing = 1;
        startState((byte) 34, now);
        setAnim((byte) 0, 24, true);
        return;
    }

  }

  /**
   * Mirrors pressLeft: from idle, facing 0 queues action 3 and facing 1 starts a turn; in state 31
   * it faces +x and slides.
   */
  public final void pressRight(long now)
  {
    if (GameUtils.inputLocked) {
      return;
    }
    switch (type)
    {
      case 0:
        switch (facing)
        {
          case 0:
            animEnded = true;
            startState((byte) 1, now);
            setAnim((byte) 1, playerSprite().animStart(2, swimFrames[formIndex]), false);
            pendingAction = 3;
            return;
          case 1:
            startState((byte) 15, now);
            animEnded = true;
        }
        return;
      case 1:
        switch (formIndex)
        {
          case 0:
            startState((byte) 2, now);
            setAnim((byte) 0, 1, false);
            break;
          case 1:
            startState((byte) 4, now);
            setAnim((byte) 0, 6, false);
            break;
        }
        pendingAction = -1;
        return;
      case 31:
        facing = 0;
        startState((byte) 34, now);
        setAnim((byte) 0, 24, true);
        return;
    }

  }

  /**
   * Any accepted press stops a running countdown and banks the time left. From idle it tries, in
   * order: a state-19 item's step, the nearest item, a patrol landmark under the actor, and a
   * state-55 sprite ahead, which cancels the action; if none of these applies, it shoots.
   */
  public final void pressFire(long now)
  {
    if (GameUtils.inputLocked)
    {
      GameCanvas.keyHeld[GameCanvas.KEY_NUM5_INDEX] = false;
      GameCanvas.keyHeld[GameCanvas.KEY_FIRE_INDEX] = false;
      return;
    }

    if (timerRunning)
    {
      stopTimer(now);
      GameCanvas.playerSprite.setFrame(0);
    }

    switch (type)
    {
      case 0:
        for (int i = 0; i < GameCanvas.items.length; i++)
        {
          // Items in state 19 are cast to Hazard; a step that returns true uses up the press.
          if (19 == GameCanvas.items[i].state)
          {
            if (((Hazard) GameCanvas.items[i]).step(now)) return;
          }
        }
        Item nearby;
        // A nearby item becomes GameUtils.target and the actor drops to form 0. Facing the same
        // way as the item grabs it; facing toward it shoots; with the item behind, the actor stuns
        // it and enters state 16. Example: facing 0 with the item's centre at or right of the
        // actor's centre shoots.
        if ((nearby = GameUtils.nearestItem()) != null)
        {
          GameUtils.grabbing = true;
          GameUtils.target = nearby;
          switch (formIndex)
          {
            case 0:
            case 1:
              formIndex = 0;
              if (facing == nearby.facing)
              {
                startState((byte) 5, now);
                setAnim((byte) 0, grabFrames[formIndex], false);
                pendingAction = 4;
                GameCanvas.keyHeld[GameCanvas.KEY_NUM5_INDEX] = false;
                GameCanvas.keyHeld[GameCanvas.KEY_FIRE_INDEX] = false;
              }
              else if (((facing != 1) || (nearby.centerX() <= centerX())) && ((facing != 0) || (centerX() <= nearby.centerX())))
              {
                if (consumeAmmo())
                {
                  startState((byte) 10, now);
                  setAnim((byte) 0, shootAnims[formIndex][currentSlot], false);
                }
                else
                {
                  // Picks the next unlocked slot that has counts, or slot 0, which is always free
                  // in consumeAmmo.
                  do
                  {
                    nextSlot();
                  } while ((slotCounts[currentSlot] <= 0) && (currentSlot != 0));

                  startState((byte) 6, GameUtils.now());
                  setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
                }
              }
              else
              {
                startState((byte) 16, now);
                setAnim((byte) 0, lowJumpFrames[currentSlot], false);
                GameUtils.target.startStun(now);
                GameCanvas.keyHeld[GameCanvas.KEY_NUM5_INDEX] = false;
                GameCanvas.keyHeld[GameCanvas.KEY_FIRE_INDEX] = false;
              }
          }
          return;
        }
        Item landmark;
        // A landmark with a patrol path under the centre that overlaps horizontally advances one
        // step instead of firing.
        if (((landmark = GameUtils.itemAt(centerX(), centerY())) != null) && (landmark.hasPath()) && (GameUtils.overlaps(leftX(), rightX(), landmark.leftX(), landmark.rightX())))
        {
          landmark.nextPatrolStep();
          return;
        }

        // Probes 1 px past the facing edge at the top, half the hitbox high.
        if ((landmark = GameUtils.spriteAt(facing == 1 ? centerX() - (getHitboxWidth() >> 1) - 1 : centerX() + (getHitboxWidth() >> 1) + 1, getTop(), 2, getHitboxHeight() >> 1)) != null)
        {
          if (landmark.state == 55)
          {
            return;
          }
        }

        if (GameUtils.inputLocked) return;
        if (consumeAmmo())
        {
          startState((byte) 10, now);
          setAnim((byte) 0, shootAnims[formIndex][currentSlot], false);
          return;
        }

        // Out of ammo: the same slot fallback as above, then one walk animation in state 6.
        do
        {
          nextSlot();
        } while ((slotCounts[currentSlot] <= 0) && (currentSlot != 0));

        startState((byte) 6, GameUtils.now());
        setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        return;
      // The fire action queued from a grab hurts the target and plays state 11 once, but only
      // while GameUtils.grabbing is still set.
      case 1:
        if (GameUtils.grabbing)
        {
          GameCanvas.keyHeld[GameCanvas.KEY_NUM5_INDEX] = false;
          GameCanvas.keyHeld[GameCanvas.KEY_FIRE_INDEX] = false;
          startState((byte) 11, now);
          setAnim((byte) 0, 14, false);
          GameUtils.target.startHurt(now);
          GameUtils.grabbing = false;
        }
        pendingAction = -1;
        return;
      case 19:
        startState((byte) 20, now);
        setAnim((byte) 0, 15, false);
        return;
    }

  }

  /**
   * Ends a run. Facing 0 with index 5 or NUM4 still held starts a turn (state 15); otherwise the
   * run ends with one walk animation in state 6. State 34 freezes its last frame in state 31, and
   * state 39 goes to state 6.
   */
  public final void releaseRight(long now)
  {
    switch (type)
    {
      case 3:
        switch (facing)
        {
          case 0:
            if ((GameCanvas.keyHeld[5]) || (GameCanvas.keyHeld[GameCanvas.KEY_NUM4_INDEX]))
            {
              startState((byte) 15, now);
              animEnded = true;
              return;
            }

            startState((byte) 6, GameUtils.now());
            setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
            return;
        }

        startState((byte) 6, GameUtils.now());
        setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        return;
      case 34:
        startState((byte) 31, now);
        setAnim((byte) 1, playerSprite().getLastFrame(), false);
        return;
      case 39:
        startState((byte) 6, GameUtils.now());
        setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        return;
    }
  }

  /**
   * Mirrors releaseRight for facing 1, checking index 6 or NUM6.
   */
  public final void releaseLeft(long now)
  {
    switch (type)
    {
      case 3:
        switch (facing)
        {
          case 1:
            if ((GameCanvas.keyHeld[6]) || (GameCanvas.keyHeld[GameCanvas.KEY_NUM6_INDEX]))
            {
              startState((byte) 15, now);
              animEnded = true;
              return;
            }

            startState((byte) 6, GameUtils.now());
            setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
            return;
        }

        startState((byte) 6, GameUtils.now());
        setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        return;
      case 34:
        startState((byte) 31, now);
        setAnim((byte) 1, playerSprite().getLastFrame(), false);
        return;
      case 39:
        startState((byte) 6, GameUtils.now());
        setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        return;
    }
  }

  /**
   * Stops a climb on the frame it has reached and returns to state 29; releaseDown does the same.
   */
  public final void releaseUp(long now)
  {
    switch (type)
    {
      case 30:
        startState((byte) 29, now);
        setAnim((byte) 1, playerSprite().getLastFrame(), false);
        break;
    }
  }

  public final void releaseDown(long now)
  {
    switch (type)
    {
      case 30:
        startState((byte) 29, now);
        setAnim((byte) 1, playerSprite().getLastFrame(), false);
        break;
    }
  }

  /**
   * Slides at twice walk speed, 1200 units (about 1.17 px) per tick. The tiles that stop it depend
   * on GameUtils.useAlt: layer-1 kind 0 normally, or layer-0 kind 0 and layer-1 kind 10 when set,
   * tested at the front top corner. A hit ends the slide in state 31 and reaches setX; a miss
   * returns before it.
   */
  private final void updateBounce()
  {
    posX += (walkSpeeds[facing] << 1);
    clampToView();
   final int newPosX;
    switch (facing)
    {
      case 0:
        if (!GameUtils.useAlt)
        {
          if (GameUtils.solidAt(rightX(), getTop(), 1, (byte) 0))
          {
            startState((byte) 31, GameUtils.now());
            setAnim((byte) 1, playerSprite().getLastFrame(), false);
            // Puts half the last frame's width against the tile's left edge. Example: rightX 70,
            // tileW 16 and frame width 20 give 64 - 10 = 54.
            newPosX = GameUtils.toCol(rightX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW - (playerSprite().frameWidth(playerSprite().getLastFrame()) >> 1);
            break;
          }
        }
        else if ((GameUtils.solidAt(rightX(), getTop(), 0, (byte) 0)) || (GameUtils.solidAt(rightX(), getTop(), 1, (byte) 10)))
        {
          startState((byte) 31, GameUtils.now());
          setAnim((byte) 1, playerSprite().getLastFrame(), false);
          newPosX = GameUtils.toCol(rightX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW - (playerSprite().frameWidth(playerSprite().getLastFrame()) >> 1);
          break;
        } return;
      case 1:
        if (!GameUtils.useAlt)
        {
          if (GameUtils.solidAt(leftX(), getTop(), 1, (byte) 0))
          {
            startState((byte) 31, GameUtils.now());
            setAnim((byte) 1, playerSprite().getLastFrame(), false);
            newPosX = GameUtils.toCol(leftX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameCanvas.levelMap.tileW + (playerSprite().frameWidth(playerSprite().getLastFrame()) >> 1);
            break;
          }
        }
        else if ((GameUtils.solidAt(leftX(), getTop(), 0, (byte) 0)) || (GameUtils.solidAt(leftX(), getTop(), 1, (byte) 10)))
        {
          startState((byte) 31, GameUtils.now());
          setAnim((byte) 1, playerSprite().getLastFrame(), false);
          newPosX = GameUtils.toCol(leftX(), GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + GameCanvas.levelMap.tileW + (playerSprite().frameWidth(playerSprite().getLastFrame()) >> 1);
          break;
        }
        else {
          return;
        } return;
      default:
        return;
    }
    setX(newPosX);
  }

  /**
   * subState 0 waits for the animation, 1 rises 8000 units (about 7.8 px) per tick until the top
   * edge reaches targetY, and 2 snaps to targetY and leaves for state 31.
   */
  private final void updateClimbUp(long now)
  {
    switch (subState)
    {
      case 0:
        if (animEnded)
        {
          setAnim((byte) 1, playerSprite().animStart(1, 33), false);
          subState++;
        }
        break;
      case 1:
        if (getTop() <= targetY)
        {
          subState++;
        }
        else
        {
          super.posY -= 8000;
        }

        break;
      case 2:
        // Snaps exactly, because the last 8000-unit step can overshoot targetY by up to about 7
        // px.
        setY(targetY);
        startState((byte) 31, now);
        setAnim((byte) 1, playerSprite().animStart(0, 24), false);
    }

  }

  /**
   * pressDown enters this from state 31 with subState 0. In subState 1 the actor falls 8460 units
   * per tick through updateClimb until it finds a solid tile at the centre (snapped to that row)
   * or a target or ground (snapped to snapX/snapY), then lands in form 0 through state 6. subState
   * 2 has no case; the state has already changed by then.
   */
  private final void updateLift(long now)
  {
    switch (subState)
    {
      case 0:
        // animResult is the last drawAnimStep return value, stored by render. It waits for a value
        // of at least 1 before the fall starts.
        if (super.animResult >= 1)
        {
          setAnim((byte) 1, playerSprite().animStart(1, 25), false);
          subState++;
        }
        break;
      case 1:
        if (GameUtils.isSolidAt(centerX(), centerY()))
        {
          int tileY = GameUtils.toRow(centerY(), GameCanvas.levelMap.tileH);
          setY(tileY * GameCanvas.levelMap.tileH);
          formIndex = 0;
          startState((byte) 6, now);
          setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
          subState++;
        }
        else if ((GameUtils.hasTarget()) || (GameUtils.findGround()))
        {
          setY(GameUtils.snapY);
          setX(GameUtils.snapX);
          formIndex = 0;
          startState((byte) 6, now);
          setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
          subState++;
        }
        else
        {
          updateClimb(8460);
        }

    }

  }

  /**
   * True when none of three cells stacked upward from (x, baseY) holds kind 12, 2, 3 or 1 on
   * either layer. Example with tileH 16 and baseY 100: it checks y 100, 84 and 68.
   */
  private static boolean isClearColumn(int x, int baseY)
  {
    int probeY = baseY;
    for (int step = 0; step < 3; step++)
    {
      for (int layer = 0; layer < 2; layer++)
      {
        if ((GameUtils.solidAt(x, probeY, layer, (byte) 12)) || (GameUtils.solidAt(x, probeY, layer, (byte) 2)) || (GameUtils.solidAt(x, probeY, layer, (byte) 3)) || (GameUtils.solidAt(x, probeY, layer, (byte) 1)))
        {
          return false;
        }
      }
      probeY -= GameCanvas.levelMap.tileH;
    }
    return true;
  }

  /**
   * Fills out[0] with x and out[1] with y. Items of type 1 with hitPoints > 0 win over tiles. The
   * tile scan runs exactly once, at the feet row.
   */
  private boolean findTarget(int px, int feetY, int[] out)
  {
    for (int i = 0; i < GameCanvas.items.length; i++)
    {
      if (GameUtils.onScreen(GameCanvas.items[i].leftX(), GameCanvas.items[i].getTop(), GameCanvas.items[i].getHitboxWidth(), GameCanvas.items[i].getHitboxHeight()))
      {
        if ((GameCanvas.items[i].state == 1) && (GameCanvas.items[i].hitPoints > 0) && (GameUtils.intersects(px, feetY, 4, 4, GameCanvas.items[i].leftX(), GameCanvas.items[i].getTop(), GameCanvas.items[i].getHitboxWidth(), GameCanvas.items[i].getHitboxHeight())))
        {
          // x is the item's edge on the facing side from edgeX, moved 7 px toward -x when facing 0
          // or toward +x when facing 1.
          out[0] = GameUtils.edgeX(facing, GameCanvas.items[i].centerX(), GameCanvas.items[i].getHitboxWidth());
          switch (facing)
          {
            case 0:
              out[0] -= 7;
              break;
            case 1:
              out[0] += 7;
          }

          out[1] = GameCanvas.items[i].getTop();
          return true;
        }
      }
    }

    // The tile scan uses the actor's top edge as its y. A kind-3 tile there gives a point 7 px
    // outside the column on the side the actor comes from, unless a kind-2 tile lies 12 px further
    // on that side. Example with tileW 16 and px 70: column 4, so facing 1 gives 87 and facing 0
    // gives 57.
    int probeY = getTop();
    for (int i = 0; i < 1; i++)
    {
      if ((GameUtils.solidAt(px, probeY, 1, (byte) 3)) || (GameUtils.solidAt(px, probeY, 0, (byte) 3)))
      {
        switch (facing)
        {
          case 1:
            if (!GameUtils.solidAt(px + 12, probeY, 0, (byte) 2))
            {
              out[0] = GameUtils.toCol(px, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW + 7 + GameCanvas.levelMap.tileW;
            }
            else
            {
              return false;
            }

            break;
          default:
            if (!GameUtils.solidAt(px - 12, probeY, 0, (byte) 2))
            {
              out[0] = GameUtils.toCol(px, GameCanvas.levelMap.tileW) * GameCanvas.levelMap.tileW - 7;
            }
            else
            {
              return false;
            }

        }
        out[1] = GameUtils.toRow(probeY, GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH;
        return true;
      }

      probeY -= GameCanvas.levelMap.tileH;
    }

    return false;
  }

  /**
   * instant = true snaps straight to the grab point and enters state 22. Otherwise the move is
   * animated through state 21. Either way, the stored y is 28 px below the found y.
   */
  private final boolean tryGrab(long now, boolean instant)
  {
    int[] coords = new int[2];
    int probeX;
    boolean hit;
    switch (facing)
    {
      case 0:
        // Probes 2 px beyond the facing edge and 2 px above mid-height.
        probeX = rightX() + 2;
        hit = findTarget(probeX, getTop() + (getHitboxHeight() >> 1) - 2, coords);
        break;
      case 1:
        probeX = leftX() - 2;
        hit = findTarget(probeX, getTop() + (getHitboxHeight() >> 1) - 2, coords);
        break;
      default:
        return false;
    }

    if (hit)
    {
      if (instant)
      {
        setX(coords[0]);
        setY(coords[1] + 28);
        startState((byte) 22, now);
        setAnim((byte) 0, 4, false);
      }
      else
      {
        // remember start and goal so updateFloat can move toward the grab point
        originX = centerX();
        originY = centerY();
        targetX = coords[0];
        targetY = (coords[1] + 28);
        moveSpan = 200;
        triggered = false;
        startState((byte) 21, now);
        setAnim((byte) 1, animFrames[0], false);
      }
    }

    return hit;
  }

  /**
   * Entered in state 24. On reaching a solid tile at the centre, the actor snaps to that row and
   * restarts state 24 with animation 16 once; triggered keeps the landing from repeating while
   * that animation plays. Mid-fall, any item at the centre other than a state-13 one catches the
   * actor on its top and ends the fall in state 6.
   */
  private final void updateChase(long now)
  {
    if (GameUtils.isSolidAt(centerX(), centerY()))
    {
      if (!triggered)
      {
        int tileY = GameUtils.toRow(centerY(), GameCanvas.levelMap.tileH);
        setY(tileY * GameCanvas.levelMap.tileH);
        startState((byte) 24, now);
        setAnim((byte) 0, 16, false);
        triggered = true;
      }
    }
    else
    {
      updateClimb(8460);
      Item near;
      if ((near = GameUtils.spriteAt(centerX(), centerY(), 1, 1)) != null)
      {
        switch (near.state)
        {
          case 13:
            // Passing -hitPoints to addHitPoints for a type-13 item. The chase goes on; other items
            // end it on top of them.
            near.addHitPoints((byte) -near.hitPoints);
            return;
          default:
            setY(near.getTop());
            formIndex = 0;
            startState((byte) 6, now);
            setAnim((byte) 0, walkAnims[formIndex][currentSlot], false);
        }
      }
    }

  }

  /**
   * Sweeps the five animFrames using GameUtils.interpolate(0, 4, elapsed, moveSpan) as the index,
   * with elapsed counted from stateStartTime. Reaching frame 17 starts the slide's clock on one
   * tick and moves along the slide on later ticks. animEnded then hands over to state 22.
   */
  private final void updateFloat()
  {
    long elapsed = GameUtils.now() - stateStartTime;
    cycleState = animFrames[GameUtils.interpolate(0, 4, elapsed, moveSpan)];
    setAnim((byte) 1, cycleState, false);
    // on the last frame, slide from the origin to the target over a short span
    if (cycleState == animFrames[4])
    {
      if (!triggered)
      {
        lerpDuration = 50L;
        lerpStart = GameUtils.now();
        triggered = true;
        return;
      }
      setX(GameUtils.interpolate(originX, targetX, GameUtils.now() - lerpStart, lerpDuration));
      setY(GameUtils.interpolate(originY, targetY, GameUtils.now() - lerpStart, lerpDuration));
      if (GameUtils.now() - lerpStart >= lerpDuration) animEnded = true;
    }
  }

  /**
   * While rising, the offset goes 0, -1875, …, -15000 over 9 ticks, until peakY drops below 0.
   * While falling, it grows by 2625 (about 2.56 px) per tick, starting at -14250. Each tick the
   * actor also drifts 1500 units (about 1.46 px) forward when the column ahead is clear.
   */
  private final void updateFlight(long now)
  {
    int height;
    if (rising)
    {
      setAnim((byte) 0, 9, false);
      height = peakY - baseY;
      peakY -= 1875;
      if (peakY < 0) rising = false;
    }
    else
    {
      peakY += 2625;
      setAnim((byte) 0, 39, false);
      height = peakY - baseY;
    }
    // (launchY + height) >> 10 converts to pixels before the 3 px is subtracted, because + binds
    // tighter than >>. The vertical step is skipped when any of the three tiles above is blocked.
    if (isClearColumn(centerX(), (launchY + height >> 10) - 3))
    {
      super.prevY = super.posY;
      super.posY = launchY + height;
    }
    switch (facing)
    {
      case 0:
        if (isClearColumn(rightX() + 2, centerY()))
        {
          posX += 1500;
        }
        break;
      case 1:
        if (isClearColumn(leftX() - 2, centerY()))
        {
          posX -= 1500;
        }

    }
    clampToView();
    // While falling, a grab ahead wins, then landing on a target or ground, then a solid tile just
    // below the centre; each landing restores form 0 idle.
    if (!rising)
    {
      if (tryGrab(now, true)) return;
      boolean onTarget = GameUtils.hasTarget();
      if ((onTarget) || (GameUtils.findGround()))
      {
        setX(GameUtils.snapX);
        // On a target of type 14, 16 or 80 the actor returns to its launch height (launchY >>
        // 10) rather than GameUtils.snapY.
        setY(!onTarget || ((GameUtils.target.state != 14) && (GameUtils.target.state != 16) && (GameUtils.target.state != 80)) ? GameUtils.snapY : launchY >> 10);
        formIndex = 0;
        restartWalk(now);
        return;
      }

      if (GameUtils.isSolidAt(centerX(), centerY() + 2))
      {
        setY(GameUtils.toRow(centerY() + 2, GameCanvas.levelMap.tileH) * GameCanvas.levelMap.tileH);
        formIndex = 0;
        restartWalk(now);
        return;
      }

    }
    else if ((GameUtils.hasTarget()) && ((GameUtils.target.state == 14) || (GameUtils.target.state == 16) || (GameUtils.target.state == 18)
            || (GameUtils.target.state == 80)))
    {
      // Rising into a target in state 14, 16, 18 or 80 lands at the launch height in state 7.
      setX(GameUtils.snapX);
      setY(launchY >> 10);
      startState((byte) 7, now);
      setAnim((byte) 0, 16, false);
      return;
    }

  }

  /**
   * launchY holds the posY at launch. updateFlight adds the arc offset to it each tick.
   */
  private final void startRising()
  {
    // This value sets how long the rise lasts: peakY starts here, and rising stops once it is
    // below 0, after 9 ticks of 1875.
    baseY = 16384;
    peakY = baseY;
    launchY = super.posY;
    rising = true;
  }

  /**
   * Every instance draws and queries frames through the single GameCanvas.playerSprite.
   */
  private Sprite playerSprite()
  {
    return GameCanvas.playerSprite;
  }

  /**
   * Draws inside a 132-wide strip at the view's y. In mode 0, a -1 from drawAnimStep marks the
   * animation as finished unless animLoop is set.
   */
  public final void render(Graphics g, long now, int offsetX, int offsetY)
  {
    // Animation time counts from stateStartTime, the same start that updateFloat measures from.
    long uptime = now - stateStartTime;
    Sprite m = playerSprite();
    g.setClip(0, GameUtils.viewY, 132, GameUtils.viewHeight);
    switch (renderMode)
    {
      case 0:
        if (animLoop)
        {
          super.animResult = m.drawAnimStep(g, frameId, uptime, centerX() - offsetX, centerY() - offsetY, facing, animLoop);
        }
        else
        {
          // Only this non-looping path can end an animation, and that flag is what most
          // updateState branches wait for.
          super.animResult = m.drawAnimStep(g, frameId, uptime, centerX() - offsetX, centerY() - offsetY, facing, animLoop);

          if (super.animResult == -1)
            animEnded = true;
        }
        break;
      case 1:
        m.drawStill(g, frameId, centerX() - offsetX, centerY() - offsetY, facing);
        break;
      case 2:
        m.drawFrame(g, frameId, centerX() - offsetX, centerY() - offsetY, facing);
        break;
      default:
        System.out.println("INVALID RENDER CONTENT");
    }
  }
}

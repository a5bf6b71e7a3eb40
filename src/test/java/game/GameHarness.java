package game;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import z.playw.alexa.GameMIDlet;

/** Starts the game in MicroEmulator's headless host, as the README runs it, and plays keys. */
public final class GameHarness {
  /**
   * Negative codes keep these apart from character keys such as '5'.
   */
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  public static final int CLEAR = -8;

  /** Something to wait for. */
  public interface Condition {
    boolean holds();
  }

  private static GameCanvas canvas;

  public static GameCanvas start() throws Exception {
    // The emulator starts once per JVM; later calls return the same canvas.
    if (canvas == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad",
          "z.playw.alexa.GameMIDlet"});
      waitFor(new Condition() {
        public boolean holds() {
          return GameMIDlet.midlet != null
              && Display.getDisplay(GameMIDlet.midlet).getCurrent() instanceof GameCanvas;
        }
      }, 10000);
      canvas = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
    }
    return canvas;
  }

  public static void waitFor(Condition c, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        // The message carries the game, menu and transition state to show where play got stuck.
        throw new AssertionError("timed out: state " + GameCanvas.gameState + " menu "
            + GameCanvas.menuState + " phase " + GameCanvas.transitionPhase);
      }
      Thread.sleep(10);
    }
  }

  /** A press and release, with time for the loop to see it. */
  public static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    Thread.sleep(70);
    canvas.keyReleased(keyCode);
    // The pause after release lets the next press count as a new one.
    Thread.sleep(130);
  }

  /** Holds a key until the condition holds: the loop samples held keys only when it runs. */
  public static void holdUntil(int keyCode, Condition c) throws InterruptedException {
    canvas.keyPressed(keyCode);
    try {
      waitFor(c, 20000);
    } finally {
      // The key is released even on a timeout, so the next test never starts with it held.
      canvas.keyReleased(keyCode);
    }
    Thread.sleep(100);
  }

  public static void hold(int keyCode, long ms) throws InterruptedException {
    canvas.keyPressed(keyCode);
    Thread.sleep(ms);
    canvas.keyReleased(keyCode);
    Thread.sleep(60);
  }
}

/*
 * Plays level endings, game over and save handling through emulated keys. It reads the results
 * from GameCanvas statics and from the save record store. Before each test, toMainMenu gets past
 * the intro once per run, quits any game still in play and backs out of nested menus. Helpers wait
 * on conditions for up to 20 s, walk the level menu, move the player with PlayHelper.place and
 * compare the stored record with bytes built by save.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/** Level ends, game over and saved progress, played through the game's loop and keys. */
public class LevelEndTest {
  private static GameCanvas c;
  /**
   * Static because JUnit creates a new instance for each test. The intro and the sound choice are
   * passed only on the first test of a run.
   */
  private static boolean pastIntro;

  @Before
  public void toMainMenu() throws Exception {
    c = GameHarness.start();
    if (!pastIntro) {
      until(() -> menu(4));
      press(DOWN); // sound off: a host without MIDI can stall the loop on every try
      press('5');
      // After the sound choice the credits come up, and one more select leaves them.
      until(() -> GameCanvas.gameState == GameCanvas.STATE_CREDITS);
      press('5');
      pastIntro = true;
    }
    if (GameCanvas.gameState == GameCanvas.STATE_GAME) {
      quitToMenu();
    }
    // Each SOFT_RIGHT backs out one level. The loop stops at menu 0, when a dialog opens, or when
    // menuDepth drops below 0.
    while (GameCanvas.menuState != 0 && c.menuDepth >= 0 && c.dialog == null) {
      press(SOFT_RIGHT);
    }
    until(() -> menu(0));
    while (c.menuSelection > 0) { // back from level select after a new game restores item 1
      press(UP);
    }
    // Checks the starting conditions that the tests rely on: no cheats unlocked, and networking
    // enabled so that the online offer appears.
    assertArrayEquals(new boolean[5], GameCanvas.cheatUnlocked);
    assertTrue(GameMIDlet.networkEnabled);
  }

  @Test
  public void reachingTheExitScoresUnlocksSavesAndLeadsToTheNextLevel() throws Exception {
    startLevel(0, 1);
    assertEquals(0, GameUtils.player.slotCounts[1]);
    // Slot 1 starts empty; FIRE is held until exactly one shot has been counted.
    holdUntil(FIRE, () -> GameUtils.getShots() == 1);
    PlayHelper.place(100, 72);
    // From this spot, walking right raises slot 1 to 8.
    holdUntil(RIGHT, () -> GameUtils.player.slotCounts[1] == 8);
    int score = GameCanvas.score;
    reachExit();
    // Reaching the exit adds exactly 500 points.
    assertEquals(score + 500, GameCanvas.score);
    assertEquals(2, GameCanvas.unlockedLevels);
    assertEquals("1 0 0",
        GameUtils.getShots() + " " + GameUtils.getHits() + " " + GameUtils.getKills());
    // Expects level 0, 2 unlocked, the score, then the slots {1, 0} and {1, 8}: 6 + 2 * 5 = 16
    // bytes.
    assertArrayEquals(save(0, 2, score + 500, 1, 0, 1, 8), recordBytes());
    // Select on the end screen leads to level 1's text, strings[59 + 1].
    assertEquals(GameCanvas.strings[60], new String(intoLevel(null).body));
    assertEquals(1, GameCanvas.gameLevel);
  }

  @Test
  public void theFourthLevelEndsWithTheFinalScreenThenTheMainMenu() throws Exception {
    startLevel(3, 4);
    int score = GameCanvas.score;
    reachExit();
    assertEquals(score + 500, GameCanvas.score);
    assertEquals(4, GameCanvas.unlockedLevels);
    // Compares only the first 6 bytes (level, unlocked count, score), since the slot bytes depend
    // on earlier play.
    assertArrayEquals(save(3, 4, score + 500), Arrays.copyOf(recordBytes(), 6));
    press('5');
    Dialog fin = nextDialog(null);
    assertEquals(4, fin.m_stype);
    assertSame(GameCanvas.imgFin, fin.image);
    selectOnceUnlocked(fin);
    assertTrue(fin.scrollY > 0);
    declineOnlineOffer(fin);
  }

  @Test
  public void aFinalTextShorterThanTheScreenStaysAtItsTop() throws Exception {
    String credits = GameCanvas.strings[29];
    // Empty credits make the final text shorter than the screen, so scrollY must stay 0. The
    // finally block restores the string for the other tests.
    GameCanvas.strings[29] = "";
    try {
      startLevel(3, 4);
      reachExit();
      press('5');
      Dialog fin = nextDialog(null);
      assertEquals(4, fin.m_stype);
      until(() -> fin.done);
      assertEquals(0, fin.scrollY);
      press('5');
      declineOnlineOffer(fin);
    } finally {
      GameCanvas.strings[29] = credits;
    }
  }

  @Test
  public void losingTheLastHealthOnTheSpikesIsGameOver() throws Exception {
    // An unlocked value of -1 keeps the loaded count.
    startLevel(0, -1);
    PlayHelper.place(78, 156);
    GameUtils.player.health = 1;
    holdUntil(RIGHT, () -> GameUtils.player.centerX() >= 96 || GameUtils.player.health == 0);
    final boolean[] dying = new boolean[1];
    // dying[0] latches once type 40 has been seen. This proves the player passed through type 40
    // before reaching 41, even if a poll misses the moment of change.
    until(() -> (dying[0] |= GameUtils.player.type == 40) && GameUtils.player.type == 41);
    assertTrue(dying[0]);
    assertEquals(0, GameUtils.player.health);
    Dialog over = nextDialog(null);
    assertEquals(5, over.m_stype);
    assertSame(GameCanvas.imgLose, over.image);
    selectOnceUnlocked(over);
    // The game-over dialog stays locked for at least 2000 ms after it starts.
    assertTrue(System.currentTimeMillis() - over.started >= 2000);
    Dialog offer = nextDialog(over);
    assertEquals(GameCanvas.netStrings[0], new String(offer.body));
    press('5');
    Dialog licence = nextDialog(offer);
    assertEquals(GameCanvas.netStrings[2], new String(licence.body));
    press(SOFT_RIGHT);
    until(() -> menu(0));
  }

  @Test
  public void answeringNoToANewGameKeepsTheSaveAndGoesBack() throws Exception {
    playWithASave();
    byte[] before = recordBytes();
    askNewGame();
    press(SOFT_RIGHT);
    // menu() treats transitionPhase 4 as settled. Here it confirms the return without requiring a
    // particular menu.
    until(() -> c.dialog == null && GameCanvas.transitionPhase == 4);
    assertArrayEquals(before, recordBytes());
    assertEquals(0, GameCanvas.menuState);
  }

  @Test
  public void withASavePlayOffersContinueOrANewGameThatWipesProgressAtOnce() throws Exception {
    int unlocked = playWithASave();
    press('5');
    until(() -> menu(7));
    // Continue opens level select with the cursor on the last unlocked level. For example, with 2
    // unlocked the selection is 1.
    assertEquals(unlocked - 1, c.menuSelection);
    press(SOFT_RIGHT);
    until(() -> menu(1));
    askNewGame();
    press('5');
    until(() -> menu(7));
    byte[] saved = recordBytes();
    // A new game rewrites the record at once: level 0, 1 unlocked, score 0, slots {1, 0} and {0,
    // 0}.
    assertArrayEquals(save(0, 1, 0, 1, 0, 0, 0), saved);
    assertEquals(1, GameCanvas.unlockedLevels);
    assertEquals(0, GameCanvas.score);
    assertEquals(0, GameCanvas.gameLevel);
    press(SOFT_RIGHT);
    until(() -> menu(0));
  }

  private static boolean menu(int m) {
    // A menu counts as settled only when this menu is showing, the transition is at phase 4 and no
    // dialog is open.
    return GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == m
        && GameCanvas.transitionPhase == 4 && c.dialog == null;
  }

  private static void until(GameHarness.Condition cond) throws InterruptedException {
    waitFor(cond, 20000);
  }

  private static Dialog nextDialog(final Dialog previous) throws InterruptedException {
    final Dialog[] d = new Dialog[1];
    // The assignment inside the condition captures the dialog that was seen. Skipping previous
    // avoids returning a dialog that is still showing.
    until(() -> (d[0] = c.dialog) != null && d[0] != previous);
    return d[0];
  }

  /** From the main menu into play; unlocked < 0 keeps the unlocked count as loaded. */
  private static void startLevel(int level, int unlocked) throws Exception {
    press('5');
    // With no save, select goes straight to level select (menu 7). With a save it opens menu 1,
    // whose first item leads on to menu 7.
    until(() -> menu(7) || menu(1));
    if (GameCanvas.menuState == 1) {
      press('5');
      until(() -> menu(7));
    }
    // Setting the count directly makes the level reachable without playing the levels before it.
    GameCanvas.unlockedLevels = unlocked < 0 ? GameCanvas.unlockedLevels : unlocked;
    // Steps the cursor one press at a time toward level. For example, from 3 to 0 it presses UP
    // three times.
    for (int i = c.menuSelection; i != level; i += i > level ? -1 : 1) {
      press(i > level ? UP : DOWN);
    }
    until(() -> c.menuSelection == level);
    Dialog mission = null;
    // Level 0 first shows a mission dialog, so intoLevel is told to skip past it.
    if (level == 0) {
      press('5');
      mission = nextDialog(null);
    }
    assertEquals(GameCanvas.strings[59 + level], new String(intoLevel(mission).body));
    assertEquals(level, GameCanvas.gameLevel);
  }

  private static void reachExit() throws InterruptedException {
    // From x 480, holding RIGHT leaves play, and menu 12 is the screen that follows.
    PlayHelper.place(480, 72);
    holdUntil(RIGHT, () -> GameCanvas.gameState != GameCanvas.STATE_GAME);
    until(() -> menu(12));
  }

  /** Select, then select on the level's text that follows: returns that text, once in play. */
  private static Dialog intoLevel(Dialog previous) throws InterruptedException {
    press('5');
    Dialog text = nextDialog(previous);
    press('5');
    // The level counts as in play once loading is over and the session has reached state 2.
    until(() -> GameCanvas.gameState == GameCanvas.STATE_GAME && !GameCanvas.loading
        && GameCanvas.session != null && GameCanvas.session.state == 2);
    return text;
  }

  private static void quitToMenu() throws InterruptedException {
    // Holding SOFT_RIGHT opens the type 6 dialog, where two DOWN presses and a select reach the
    // entry that returns to menu 0.
    holdUntil(SOFT_RIGHT, () -> c.dialog != null);
    assertEquals(6, c.dialog.m_stype);
    press(DOWN);
    press(DOWN);
    press('5');
    until(() -> menu(0));
  }

  /** A select while the dialog is locked is ignored; once unlocked a select closes it. */
  private static void selectOnceUnlocked(final Dialog d) throws InterruptedException {
    // The first select arrives while the dialog is still locked and must leave the same dialog
    // open. Only after done does the second select close it.
    assertFalse(d.done);
    press('5');
    assertSame(d, c.dialog);
    until(() -> d.done);
    press('5');
  }

  private static void declineOnlineOffer(Dialog previous) throws InterruptedException {
    Dialog ask = nextDialog(previous);
    assertEquals(GameCanvas.netStrings[0], new String(ask.body));
    assertEquals(1, ask.m_mode);
    press(SOFT_RIGHT);
    until(() -> menu(0));
  }

  /** Play with a save that unlocks level 1 or more, made by ending level 0 if needed. */
  private static int playWithASave() throws Exception {
    byte[] b = recordBytes();
    // b[1] is the unlocked count. Below 2, level 0 is played to its end and the game quit to make
    // a save.
    if (b == null || b[1] < 2) {
      startLevel(0, -1);
      reachExit();
      intoLevel(null);
      quitToMenu();
      b = recordBytes();
    }
    press('5');
    until(() -> menu(1));
    // With a save, menu 1 holds exactly these two items, in this order.
    assertArrayEquals(new short[] {15, 14}, c.currentMenuItems);
    return b[1];
  }

  private static void askNewGame() throws Exception {
    press(DOWN);
    press('5');
    assertEquals(GameCanvas.strings[16], new String(nextDialog(null).body));
  }

  private static byte[] recordBytes() {
    try {
      RecordStore rs = RecordStore.openRecordStore("alexaDA", false);
      // Reads the first record. When the store is missing or empty, the catch returns null.
      byte[] b = rs.enumerateRecords(null, null, false).nextRecord();
      rs.closeRecordStore();
      return b;
    } catch (Exception e) {
      return null;
    }
  }

  /** The record bytes: level, unlocked levels, score, then a flag and a count per slot. */
  private static byte[] save(int level, int unlocked, int score, int... slots) {
    // 6 header bytes plus 5 per slot pair. ByteBuffer writes the ints big-endian by default.
    ByteBuffer b = ByteBuffer.allocate(6 + slots.length / 2 * 5);
    b.put((byte) level).put((byte) unlocked).putInt(score);
    for (int i = 0; i < slots.length; i += 2) {
      b.put((byte) slots[i]).putInt(slots[i + 1]);
    }
    return b.array();
  }
}

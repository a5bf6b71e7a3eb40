/*
 * Drives the main menu, its submenus and dialogs by injecting keys through GameHarness while the
 * real game loop runs, reading GameCanvas's static state and the canvas's menu fields. toMainMenu
 * resets to the main menu from whatever state an earlier test left, so each test begins at the
 * same point. Because the loop reads keys on its own schedule, helpers wait after each key until
 * the key buffer is empty and the frame clock has moved on before asserting. select, pressInto and
 * openDialog build on tap and press to reach a menu row, a settled menu or a dialog with a given
 * title.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/** Menus, dialogs and cheats, played through the game's own loop; each test starts at the main menu. */
public class MenuTest {
  /**
   * Row indexes of main menu items, as select() takes them.
   */
  private static final int SOUND = 1;
  private static final int HELP = 4;
  private static final int ABOUT = 5;
  private static final int EXIT = 6;

  /**
   * The harness canvas, refreshed by every toMainMenu call.
   */
  private GameCanvas canvas;

  private void toMainMenu() throws Exception {
    canvas = GameHarness.start();
    // Each of up to 60 rounds reacts to what is showing. A subtype 6 dialog gets two downs and
    // fire. Any other dialog is closed with the right soft key if keyType has bit 2 or 4 set,
    // otherwise with fire. Play is left with the right soft key and credits are skipped.
    waitFor(() -> GameCanvas.gameState != GameCanvas.STATE_INTRO, 20000);
    for (int i = 0; i < 60; i++) {
      Dialog d = canvas.dialog;
      if (d != null && d.m_stype == 6) {
        tap(DOWN);
        tap(DOWN);
        press(FIRE);
      } else if (d != null) {
        press((d.keyType & 6) != 0 ? SOFT_RIGHT : FIRE);
      } else if (GameCanvas.gameState == GameCanvas.STATE_GAME && !GameCanvas.loading) {
        press(SOFT_RIGHT);
      } else if (GameCanvas.gameState == GameCanvas.STATE_CREDITS) {
        press(FIRE);
      } else if (GameCanvas.gameState != GameCanvas.STATE_MENU || GameCanvas.menuRequested
          || GameCanvas.transitionPhase != 4) {
        Thread.sleep(60);
      } else if (canvas.menuDepth >= 0) {
        press(SOFT_RIGHT);
      } else if (GameCanvas.menuState == 4) {
        select(1);
        press(FIRE);
      } else if (GameCanvas.menuState == 0) {
        return;
      } else {
        throw new AssertionError("stuck in menu " + GameCanvas.menuState);
      }
    }
    throw new AssertionError("main menu not reached");
  }

  /**
   * Presses key, then waits up to 5 s for menu to be shown at rest: no pending request, header
   * done (phase 4) and no dialog.
   */
  private void pressInto(int key, int menu) throws Exception {
    press(key);
    waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_MENU && !GameCanvas.menuRequested
        && GameCanvas.menuState == menu && GameCanvas.transitionPhase == 4
        && canvas.dialog == null, 5000);
  }

  /**
   * Waits until the loop has cleared every key slot. With no dialog open it then waits for the
   * frame clock to advance 120 ms; with a dialog open it pauses a fixed 60 ms instead.
   */
  private void tap(int key) throws Exception {
    press(key);
    waitFor(() -> Arrays.equals(GameCanvas.keyBuffer, new byte[GameCanvas.KEY_COUNT]), 3000);
    long f = GameCanvas.frameTimeMillis;
    if (canvas.dialog == null) {
      waitFor(() -> GameCanvas.frameTimeMillis >= f + 120, 3000);
    } else {
      Thread.sleep(60);
    }
  }

  /**
   * Steps one row at a time toward index, at most 10 taps, and fails if it does not land there.
   */
  private void select(int index) throws Exception {
    for (int i = 0; i < 10 && canvas.menuSelection != index; i++) {
      tap(canvas.menuSelection < index ? DOWN : UP);
    }
    assertEquals(index, canvas.menuSelection);
  }

  /**
   * Waits until the open dialog's title, turned into a String, equals strings[titleIndex], then
   * returns that dialog.
   */
  private Dialog openDialog(int key, int titleIndex) throws Exception {
    press(key);
    waitFor(() -> {
      Dialog d = canvas.dialog;
      return d != null && d.title != null && GameCanvas.strings[titleIndex].equals(new String(d.title));
    }, 5000);
    return canvas.dialog;
  }

  /**
   * Fire is pressed by hand and held until the new menu's header has started (phase 1 or lower),
   * then released; with skip a second press and release follow at once. transitionPhase is then
   * sampled every 2 ms until it reaches 4, for at most 3 s. The recorded phases must never
   * decrease, and they are returned.
   */
  private List<Integer> enterAndWatchHeader(int menu, boolean skip) throws Exception {
    canvas.keyPressed(FIRE);
    waitFor(() -> GameCanvas.menuState == menu && GameCanvas.transitionPhase <= 1, 2000);
    canvas.keyReleased(FIRE);
    if (skip) {
      canvas.keyPressed(FIRE);
      canvas.keyReleased(FIRE);
    }
    List<Integer> phases = new ArrayList<Integer>();
    long end = System.currentTimeMillis() + 3000;
    while (System.currentTimeMillis() < end && GameCanvas.transitionPhase != 4) {
      phases.add(Integer.valueOf(GameCanvas.transitionPhase));
      Thread.sleep(2);
    }
    assertEquals(4, GameCanvas.transitionPhase);
    for (int i = 1; i < phases.size(); i++) {
      assertTrue("phases " + phases, phases.get(i) >= phases.get(i - 1));
    }
    return phases;
  }

  @Test
  public void headerTypesItselfOutAndSelectDuringItOnlySkipsIt() throws Exception {
    toMainMenu();
    select(HELP);
    // Without a skip, the header passes through phase 3 on its way to 4.
    assertTrue(enterAndWatchHeader(5, false).contains(Integer.valueOf(3)));
    assertEquals(5, GameCanvas.menuState);

    toMainMenu();
    select(SOUND);
    List<Integer> phases = enterAndWatchHeader(4, true);
    // With a skip phase 3 never shows, and 200 ms later the extra fire has not chosen anything:
    // the test is still in menu 4 at depth 0 with no dialog.
    assertFalse("phases " + phases, phases.contains(Integer.valueOf(3)));
    Thread.sleep(200);
    assertEquals(4, GameCanvas.menuState);
    assertEquals(0, canvas.menuDepth);
    assertEquals(null, canvas.dialog);
  }

  @Test
  public void navigationStopsAtTheEndsScrollsAndBackReturnsToTheMainMenu() throws Exception {
    toMainMenu();
    select(0);
    assertEquals(0, canvas.menuStart);
    // DOWN and '8' both move down, UP and '2' both move up; the selection sticks at 6 at the
    // bottom and at 0 at the top.
    int[] keys = {DOWN, '8', DOWN, '8', '8', DOWN, DOWN, '8', UP, '2', UP, '2', UP, '2', UP, '2'};
    int[] selections = {1, 2, 3, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 0, 0, 0};
    for (int i = 0; i < keys.length; i++) {
      tap(keys[i]);
      assertEquals("after key " + i, selections[i], canvas.menuSelection);
      // menuStart, the first shown row, stays 0 up to selection 4, is 1 while scrolled, and is 0
      // again once back at the top; steps 4 and 12 are not checked.
      if (i < 4 || i >= 13) {
        assertEquals("after key " + i, 0, canvas.menuStart);
      } else if (i >= 5 && i <= 11) {
        assertEquals("after key " + i, 1, canvas.menuStart);
      }
    }

    select(HELP);
    pressInto(FIRE, 5);
    pressInto(SOFT_RIGHT, 0);
    // Backing out returns to top level (menuDepth -1) with the selection left on the item that was
    // entered.
    assertEquals(-1, canvas.menuDepth);
    assertEquals(HELP, canvas.menuSelection);
  }

  @Test
  public void soundOffAndOnSetBothFlagsAndReturnToTheMainMenu() throws Exception {
    // One pass turns sound on (row 0) and the next turns it off (row 1); both flags must follow
    // each choice.
    boolean[] choices = {true, false};
    for (int i = 0; i < choices.length; i++) {
      toMainMenu();
      select(SOUND);
      pressInto(FIRE, 4);
      select(choices[i] ? 0 : 1);
      pressInto(FIRE, 0);
      assertEquals(choices[i], GameMIDlet.musicEnabled);
      assertEquals(choices[i], SoundManager.getInstance().enabled);
    }
  }

  @Test
  public void helpTopicsScrollAndCloseAndAboutOpensAndCloses() throws Exception {
    toMainMenu();
    select(HELP);
    pressInto(FIRE, 5);
    Dialog d = openDialog(FIRE, 53);
    assertTrue(d.scrollable);
    assertEquals(0, d.scrollY);
    tap(DOWN);
    assertTrue(d.scrollY > 0);
    int pitch = d.textRenderer.rowHeight + d.textRenderer.rowGap;
    // Scroll limit: one pitch for each body row beyond those visible. For example, 10 rows with 6
    // visible and a 12-pixel pitch give 48.
    int bottom = (d.bodyTiles.length - d.visibleItemCount) * pitch;
    holdUntil(DOWN, () -> d.scrollY == bottom);
    // A further down press at the limit must not scroll past it.
    tap(DOWN);
    assertEquals(bottom, d.scrollY);
    pressInto(FIRE, 5);

    select(1);
    Dialog story = openDialog(FIRE, 55);
    assertEquals(GameCanvas.strings[41], new String(story.body));
    assertTrue(story.scrollable);
    pressInto(FIRE, 5);

    toMainMenu();
    select(ABOUT);
    openDialog(FIRE, 12);
    pressInto(FIRE, 0);
  }

  @Test
  public void exitAnsweredNoKeepsTheGameRunning() throws Exception {
    toMainMenu();
    select(EXIT);
    Dialog d = openDialog(FIRE, 13);
    assertEquals(GameCanvas.strings[38], new String(d.body));
    // The right soft key answers no, so the loop keeps running and the selection stays on exit.
    pressInto(SOFT_RIGHT, 0);
    Thread.sleep(300);
    assertTrue(GameCanvas.running);
    assertEquals(EXIT, canvas.menuSelection);
  }

  @Test
  public void digitSequencesUnlockTheCheats() throws Exception {
    toMainMenu();
    // Each cheat c is typed as 4 followed by its digit three times: it stays locked after two and
    // unlocks on the third.
    char[] digits = {'1', '3', '7', '9', '0'};
    for (int c = 0; c < digits.length; c++) {
      assertFalse("cheat " + c, GameCanvas.cheatUnlocked[c]);
      tap('4');
      tap(digits[c]);
      tap(digits[c]);
      assertFalse("cheat " + c, GameCanvas.cheatUnlocked[c]);
      tap(digits[c]);
      assertTrue("cheat " + c, GameCanvas.cheatUnlocked[c]);
      if (c == 0) {
        // The first cheat also raises unlockedLevels to 4.
        assertEquals(4, GameCanvas.unlockedLevels);
      }
    }
    // Typing cheats never leaves the main menu.
    assertEquals(0, GameCanvas.menuState);
  }

  @Test
  public void levelSelectStartsTheFirstLevel() throws Exception {
    toMainMenu();
    // With only one level unlocked, fire on row 1 of the level list (menu 7) opens nothing.
    GameCanvas.unlockedLevels = 1;
    select(0);
    pressInto(FIRE, 7);
    select(1);
    tap(FIRE);
    assertEquals(7, GameCanvas.menuState);
    assertEquals(null, canvas.dialog);

    select(0);
    // Row 0 opens dialog 56, fire then opens dialog 58, and one more fire starts level 0 once
    // loading ends.
    openDialog(FIRE, 56);
    Dialog text = openDialog(FIRE, 58);
    assertEquals(GameCanvas.strings[59], new String(text.body));
    press(FIRE);
    waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_GAME && !GameCanvas.loading
        && canvas.dialog == null, 15000);
    assertEquals(0, GameCanvas.gameLevel);
  }
}

package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import z.playw.alexa.GameMIDlet;

/**
 * The online paths against stubs/server.py (game.jad points Server-URL at it), played with keys.
 * The methods run in name order: the server is stopped in t4 and the game loop ends in t5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
  private static Process server;
  private static final AtomicInteger posts = new AtomicInteger(); // requests the server handled
  private static final CopyOnWriteArrayList<String> hostMessages = new CopyOnWriteArrayList<String>();
  private static GameCanvas canvas;
  private static int port;

  @BeforeClass
  public static void startServerAndGame() throws Exception {
    String url = Files.readAllLines(Paths.get("game.jad")).stream()
        .filter(l -> l.startsWith("Server-URL:")).findFirst().get();
    // substring(11) drops the 11 characters of "Server-URL:".
    port = new URL(url.substring(11).trim()).getPort(); // 8765
    server = new ProcessBuilder("python3", "stubs/server.py", "" + port).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
    // Lines are skipped until "listening"; last keeps the latest line so a failed start shows its
    // reason.
    String first = out.readLine(), last = first;
    for (String l = first; l != null && !l.startsWith("listening"); l = out.readLine()) {
      last = l; // a traceback ends with the reason, e.g. "Address already in use"
    }
    assertTrue("stubs/server.py did not start on port " + port + ": " + last,
        first != null && first.startsWith("listening"));
    // Each request the server handles logs a "POST /" line.
    Thread drain = new Thread(() -> out.lines().forEach(l -> posts.addAndGet(l.startsWith("POST") ? 1 : 0)));
    drain.setDaemon(true);
    drain.start();
    // The headless host reports platformRequest URLs as info messages.
    Message.addListener((level, title, text, t) -> hostMessages.add(text));

    canvas = GameHarness.start();
    waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == 4
        && GameCanvas.transitionPhase == 4, 15000);
    press('5'); // sound on
    waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_CREDITS, 3000);
    press(FIRE);
    waitForMenu(0);
    assertEquals("a licence is stored from an earlier run", "", GameMIDlet.licenseKey);
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.destroyForcibly(); // also ends a SIGSTOPped server
    }
  }

  @Test
  public void t1_submitAsksForALicenceAndTheServerRefusesTheTypedKey() throws Exception {
    choose(0, 9); // Online
    choose(6, 22); // Submit scores
    int sent = posts.get();
    assertEquals(1, waitDialog(GameCanvas.netStrings[2]).m_mode);
    // SIGSTOP leaves the game's request unanswered until SIGCONT, so the mode-2 wait dialog can be
    // seen.
    signal("STOP"); // holds the reply so the wait screen stays up
    press(FIRE); // yes
    assertEquals(2, waitDialog(GameCanvas.netStrings[6]).m_mode);
    signal("CONT");
    Dialog entry = waitDialog(GameCanvas.netStrings[5]); // "no key for this device"
    assertEquals(4, entry.m_mode);
    // Exactly one request has been handled since the submit.
    waitFor(() -> posts.get() == sent + 1, 5000);
    assertTrue(GameCanvas.textInputMode);
    // Multi-tap: one press of '2' gives A and one of '3' gives D.
    press('2');
    press('3');
    assertEquals("AD", GameCanvas.typedText.toString());
    press(FIRE); // two characters: refused
    Thread.sleep(300);
    assertSame(entry, canvas.dialog);
    press('4');
    // The entry reports keyType 9 once three characters are typed, the length it accepts.
    waitFor(() -> entry.keyType == 9, 2000);
    signal("STOP");
    press(FIRE); // three characters: accepted and sent as type 2
    waitDialog(GameCanvas.netStrings[6]);
    assertEquals("ADG", GameMIDlet.pendingKey);
    assertEquals("", GameMIDlet.licenseKey);
    signal("CONT");
    assertEquals(0, waitDialog(GameCanvas.netStrings[12]).m_mode); // refused (status 5)
    waitFor(() -> posts.get() == sent + 2, 5000);
    press(FIRE);
    waitForMenu(0);
    assertEquals("", GameMIDlet.pendingKey); // cleared once the refusal is closed
    assertEquals("", GameMIDlet.licenseKey);
  }

  @Test
  public void t2_decliningTheLicenceQuestionReturnsToTheMainMenu() throws Exception {
    choose(0, 9);
    choose(6, 21); // View scores
    int sent = posts.get();
    waitDialog(GameCanvas.netStrings[2]);
    press(SOFT_RIGHT); // no
    waitForMenu(0);
    Thread.sleep(300);
    assertEquals(sent, posts.get());
    assertEquals("", GameMIDlet.licenseKey);
  }

  @Test
  public void t3_textEntryMultiTapClearAndCancel() throws Exception {
    choose(0, 9);
    choose(6, 21);
    waitDialog(GameCanvas.netStrings[2]);
    press(FIRE);
    Dialog entry = waitDialog(GameCanvas.netStrings[5]);
    int sent = posts.get();
    assertEquals(4, entry.keyType);
    press('2');
    assertEquals("A", GameCanvas.typedText.toString());
    press('2'); // again within 500 ms: next letter
    assertEquals("B", GameCanvas.typedText.toString());
    // Waiting past 500 ms ends the run on '2', so '3' starts a new letter.
    Thread.sleep(600);
    press('3');
    assertEquals("BD", GameCanvas.typedText.toString());
    press(CLEAR);
    waitFor(() -> "B".equals(GameCanvas.typedText.toString()), 2000);
    press('3'); // the deleted letter's key again at once: a new letter, not the next of 'B'
    assertEquals("BD", GameCanvas.typedText.toString());
    press(CLEAR);
    waitFor(() -> "B".equals(GameCanvas.typedText.toString()), 2000);
    press(FIRE); // one character: refused
    Thread.sleep(300);
    assertSame(entry, canvas.dialog);
    // keyType reads 4 on an empty box, 8 with one character and 9 from three.
    assertEquals(8, entry.keyType);
    press('4');
    press('6');
    assertEquals("BGM", GameCanvas.typedText.toString());
    waitFor(() -> entry.keyType == 9, 2000);
    for (int i = 0; i < 3; i++) {
      press(CLEAR);
    }
    waitFor(() -> GameCanvas.typedText.length() == 0 && entry.keyType == 4, 2000);
    assertSame(entry, canvas.dialog);
    press(CLEAR); // on an empty box: cancel
    waitForMenu(0);
    assertFalse(GameCanvas.textInputMode);
    assertEquals("", GameMIDlet.pendingKey);
    Thread.sleep(300);
    assertEquals(sent, posts.get()); // nothing sent
    assertEquals("", GameMIDlet.licenseKey);
  }

  @Test
  public void t4_serverDownShowsTheErrorAndNoReturnsToTheMainMenu() throws Exception {
    server.destroy();
    server.waitFor();
    // A refused connection proves the port is free; if one is accepted, the test fails.
    try (Socket s = new Socket("127.0.0.1", port)) {
      fail("something still listens on " + port);
    } catch (ConnectException expected) { // down
    }
    choose(0, 9);
    choose(6, 22);
    waitDialog(GameCanvas.netStrings[2]);
    press(FIRE);
    String error = GameCanvas.netStrings[7] + ". " + GameCanvas.netStrings[14];
    Dialog first = waitDialog(error);
    assertEquals(1, first.m_mode);
    press(FIRE); // retry: fails again
    // The retry opens a new Dialog with the same text; waiting for a different instance keeps
    // waitDialog from matching the old one.
    waitFor(() -> canvas.dialog != null && canvas.dialog != first, 5000);
    waitDialog(error);
    press(SOFT_RIGHT); // no
    waitForMenu(0);
    assertEquals("", GameMIDlet.licenseKey);
  }

  @Test
  public void t5_moreGamesHandsThePurchaseUrlToTheHostAndStopsTheLoop() throws Exception {
    assertTrue(GameMIDlet.purchaseEnabled);
    choose(0, 10); // More games
    assertEquals(1, waitDialog(GameCanvas.strings[36]).m_mode);
    press(FIRE); // yes
    // The purchase step ends the game loop; running drops to false.
    waitFor(() -> !GameCanvas.running, 5000);
    // Purchase-Code 1230a0b0c: short 123, bytes 0a 0b 0c, then 134, 1 and int 1001.
    String url = "http://localhost:8765/buy?dat=%00%7B%0A%0B%0C%86%01%00%00%03%E9";
    waitFor(() -> hostMessages.contains(
        "MIDlet requests that the device handle the following URL: " + url), 5000);
  }

  private static void signal(String sig) throws Exception {
    Object pid = Process.class.getMethod("pid").invoke(server); // Java 9+ at run time
    // kill returns 0 only when the signal was delivered.
    assertEquals(0, new ProcessBuilder("kill", "-" + sig, pid.toString()).start().waitFor());
  }

  /** Waits until menu `menu` is up, its header animation done (phase 4) and no dialog open. */
  private static void waitForMenu(int menu) throws InterruptedException {
    waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_MENU && GameCanvas.menuState == menu
        && canvas.dialog == null && GameCanvas.transitionPhase == 4, 10000);
  }

  /** Moves to the item showing string stringId in menu `menu` and selects it. */
  private static void choose(int menu, int stringId) throws InterruptedException {
    waitForMenu(menu);
    int target = 0;
    // No bound: if stringId is not listed, the index runs off the array and the test errors.
    while (canvas.currentMenuItems[target] != stringId) {
      target++;
    }
    // At most 10 presses; the assert reports a selection that did not arrive.
    for (int i = 0; i < 10 && canvas.menuSelection != target; i++) {
      press(canvas.menuSelection < target ? DOWN : UP);
    }
    assertEquals(target, canvas.menuSelection);
    press(FIRE);
  }

  /** Waits for the open dialog to show `body` and returns it. */
  private static Dialog waitDialog(String body) throws InterruptedException {
    Dialog[] d = new Dialog[1];
    // The array slot keeps the very dialog that matched, rather than a later read of
    // canvas.dialog.
    waitFor(() -> (d[0] = canvas.dialog) != null && d[0].body != null
        && body.equals(new String(d[0].body)), 10000);
    return d[0];
  }
}

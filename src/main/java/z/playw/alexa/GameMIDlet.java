/*
 * Starts the game and holds its global settings. The constructor reads application properties into
 * static fields, using a fallback for each missing property, and loads the licence key from a
 * record store. startApp creates the canvas once, makes it current and runs its loop on a new
 * thread. destroyApp stops that loop only through the static GameCanvas.running flag. Static
 * helpers store the licence as a length-prefixed UTF-8 record, read such fields back, pack bytes
 * into a string and percent-encode text for URLs.
 */
package z.playw.alexa;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;

/** The start: shows the game canvas and runs its loop; holds the settings and the licence key. */
public class GameMIDlet extends MIDlet {
  /**
   * Set in the constructor so that other code, including the tests, can reach the running
   * instance.
   */
  public static GameMIDlet midlet;

  public static String version = "";
  public static boolean networkEnabled;
  public static boolean purchaseEnabled;
  public static String purchaseUrl = "";
  public static String purchaseCode = "";
  public static String deviceId = "";
  public static String serverUrl = "";
  public static boolean hasZedSprite = true;
  public static boolean musicEnabled = true;
  public static StringBuffer playerName = new StringBuffer();

  public static final short[] SETTINGS_ITEMS = {0, 1};
  public static String[] menuTitles = {"Portrait", "Landscape"};
  public static String[] creditLines = {"Orientation"};
  public static int creditIndex = 0;

  public static String licenseKey = "";
  public static String pendingKey = "";
  private static final String LICENSE_STORE = "alexaLic";

  private GameCanvas canvas;

  public GameMIDlet() {
    midlet = this;
    version = setting("MIDlet-Version", "1.0");
    networkEnabled = "true".equals(setting("Network-Enabled", "false"));
    purchaseUrl = setting("Purchase-URL", "");
    // Purchasing counts as enabled exactly when a non-empty Purchase-URL is given.
    purchaseEnabled = purchaseUrl.length() > 0;
    purchaseCode = setting("Purchase-Code", "");
    deviceId = setting("Device-ID", "");
    serverUrl = setting("Server-URL", "");
    // Any value other than exactly "false" (after trimming) keeps the sprite on.
    hasZedSprite = !"false".equals(setting("Zed-Sprite", "true"));
    // Gives an empty string when no licence is stored or the read fails.
    licenseKey = loadLicense();
  }

  private String setting(String name, String fallback) {
    String value = getAppProperty(name);
    // Trimming lets the exact comparisons above, such as "true".equals, ignore stray whitespace in
    // a property value.
    return value == null ? fallback : value.trim();
  }

  protected void startApp() {
    // startApp can run again after a pause, so the null check creates the canvas and its thread
    // only on the first call.
    if (canvas == null) {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  /** Nothing to release: leaving the screen reaches the canvas (hideNotify), which pauses play. */
  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // This only clears the flag, and the loop thread must notice it by itself.
    GameCanvas.running = false;
  }

  public void destroy() {
    destroyApp(true);
    // notifyDestroyed tells the host that the MIDlet has ended. It comes after the loop has been
    // told to stop.
    notifyDestroyed();
  }

  /** Keeps licenseKey in its record store, replacing what was there. */
  public static void storeLicense() {
    try {
      // Deleting the store first leaves it with only the newest key, because loadLicense reads the
      // first record enumerated. Failures are printed and otherwise ignored.
      deleteRecordStore(LICENSE_STORE);
      RecordStore rs = RecordStore.openRecordStore(LICENSE_STORE, true);
      byte[] b = encodeField(licenseKey);
      rs.addRecord(b, 0, b.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String loadLicense() {
    try {
      RecordStore rs = RecordStore.openRecordStore(LICENSE_STORE, false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      // nextRecord throws when the store is empty, and that case ends in the catch below, which
      // returns "".
      String key = readString(new java.io.ByteArrayInputStream(re.nextRecord()));
      rs.closeRecordStore();
      return key;
    } catch (Exception e) {
      return "";
    }
  }

  public static void deleteRecordStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      // nothing stored under that name
    }
  }

  /** A length byte, then the UTF-8 bytes. */
  public static byte[] encodeField(String s) {
    try {
      byte[] b = s.getBytes("UTF-8");
      byte[] out = new byte[b.length + 1];
      // readString reads this byte back with in.read(), as 0 to 255.
      out[0] = (byte) b.length;
      System.arraycopy(b, 0, out, 1, b.length);
      return out;
    } catch (IOException e) {
      // Returns a field of length zero, which readString reads back as an empty string.
      return new byte[1];
    }
  }

  /** Reads a field written by encodeField. */
  public static String readString(InputStream in) throws IOException {
    int n = in.read();
    if (n < 0) {
      throw new IOException("end of stream");
    }
    byte[] b = new byte[n];
    // readFully throws an EOFException when fewer than n bytes remain.
    new DataInputStream(in).readFully(b);
    return new String(b, "UTF-8");
  }

  /** One character per byte, 0 to 255. */
  public static String packBytes(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      // The mask stops bytes 128 to 255 from becoming negative chars. For example, byte -1 becomes
      // char 255.
      sb.append((char) (b[i] & 0xFF));
    }
    return sb.toString();
  }

  /** Percent-encodes all but letters, digits and "-_.*"; a space becomes '+' when plusForSpace. */
  public static String urlEncode(String s, boolean plusForSpace) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '*') {
        sb.append(c);
      } else if (c == ' ' && plusForSpace) {
        sb.append('+');
      } else {
        // Writes two hex digits taken from the low 8 bits. For example, '/' (0x2F) becomes "%2F",
        // and a space becomes "%20" when plusForSpace is false.
        sb.append('%').append("0123456789ABCDEF".charAt((c >> 4) & 15))
            .append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return sb.toString();
  }
}

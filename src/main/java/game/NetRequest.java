package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.alexa.GameMIDlet;

/**
 * One request to the game's server (GameMIDlet.serverUrl), run on its own thread: a POST of the
 * type, the device id, the licence key and output; the reply is a status byte, then input.
 * Status -1 means no reply.
 */
public final class NetRequest implements Runnable {
  public final int type;
  public final ByteArrayOutputStream output;
  /**
   * Stays -1 on a failure, a reply other than HTTP OK, or an empty reply.
   */
  public int status = -1;
  public ByteArrayInputStream input;
  public HttpConnection connection;

  private static long playTime;
  private static int starts;
  private static int newGames;
  private static int extra;
  private static byte[] pending = new byte[0];

  public NetRequest(int type, ByteArrayOutputStream output) {
    this.type = type;
    this.output = output;
  }

  /** Counts play time and events for the next state upload. */
  public static void submit(long time, int started, int restarted, int other) {
    // The counters only grow here. prepare copies them as they stand.
    playTime += time;
    starts += started;
    newGames += restarted;
    extra += other;
  }

  /** Takes the counters as they stand for writeTo. */
  public static void prepare() {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.writeLong(playTime);
      o.writeInt(starts);
      o.writeInt(newGames);
      o.writeInt(extra);
      // 20 bytes: the long and the three ints. writeTo sends whatever the last prepare made.
      pending = b.toByteArray();
    } catch (IOException e) {
      pending = new byte[0];
    }
  }

  public static void writeTo(DataOutputStream out) throws IOException {
    out.write(pending);
  }

  public void run() {
    try {
      connection = (HttpConnection) Connector.open(GameMIDlet.serverUrl);
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      OutputStream os = connection.openOutputStream();
      // write(int) sends only the low byte of type.
      os.write(type);
      os.write(GameMIDlet.encodeField(GameMIDlet.deviceId));
      os.write(GameMIDlet.encodeField(GameMIDlet.licenseKey));
      os.write(output.toByteArray());
      os.close();
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        return;
      }
      InputStream is = connection.openInputStream();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      int c;
      while ((c = is.read()) != -1) {
        reply.write(c);
      }
      is.close();
      byte[] b = reply.toByteArray();
      if (b.length > 0) {
        // input skips the status byte: a 5-byte reply gives status b[0] and 4 bytes of input.
        input = new ByteArrayInputStream(b, 1, b.length - 1);
        status = b[0];
      }
    } catch (Exception e) {
      status = -1;
    }
  }
}

package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI players. A track still playing is not restarted; once the host fails to
 * play, music is given up for the session.
 */
public final class SoundManager {
  private static SoundManager instance;
  public boolean enabled = true;
  private final Vector tracks = new Vector();
  private Player current;
  private int currentId = -1;
  private boolean failed;

  public static SoundManager getInstance() {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }

  /** Keeps the file's bytes and returns its id for play. */
  public int load(String name) {
    tracks.addElement(ResourceLoader.getInstance().loadBytes(name));
    return tracks.size() - 1;
  }

  public void play(int id) {
    if (!enabled || failed
        || (current != null && currentId == id && current.getState() == Player.STARTED)) {
      return;
    }
    stop();
    try {
      // Each play builds a new player from the kept bytes, as MIDI.
      current = Manager.createPlayer(
          new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
      currentId = id;
      current.start();
      // A start that does not reach STARTED ends music for the session, like an exception would.
      failed = current.getState() != Player.STARTED;
    } catch (Exception e) {
      stop();
      failed = true;
    }
  }

  public void stop() {
    if (current != null) {
      try {
        current.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Cleared even when close throws, so the next play does not reuse it.
      current = null;
    }
  }
}

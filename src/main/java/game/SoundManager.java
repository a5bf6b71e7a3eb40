package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music through MMAPI players; a track that cannot be played is skipped. */
public final class SoundManager {
  private static SoundManager instance;
  public boolean enabled = true;
  private final Vector tracks = new Vector();
  private Player current;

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
    if (!enabled) {
      return;
    }
    stop();
    try {
      current = Manager.createPlayer(
          new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
      current.start();
    } catch (Exception e) {
      current = null;
    }
  }

  public void stop() {
    if (current != null) {
      try {
        current.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      current = null;
    }
  }
}

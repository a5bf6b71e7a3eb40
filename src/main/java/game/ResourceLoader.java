/*
 * Reads files from the root of the jar by putting "/" in front of each name, through one shared
 * instance that getInstance makes on first use. A missing or unreadable file becomes a
 * RuntimeException that names it, so callers never get null.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads the game's files from the jar. */
public final class ResourceLoader {
  private static ResourceLoader instance;

  public static ResourceLoader getInstance() {
    if (instance == null) {
      instance = new ResourceLoader();
    }
    return instance;
  }

  public Image loadImage(String name) {
    try {
      return Image.createImage("/" + name);
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
  }

  public byte[] loadBytes(String name) {
    InputStream in = getClass().getResourceAsStream("/" + name);
    // getResourceAsStream returns null when the file is absent.
    if (in == null) {
      throw new RuntimeException(name + ": not found");
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      // Copies the stream in chunks of up to 1024 bytes until read returns -1.
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
  }
}

/*
 * Loads one tile sheet image and a table giving each tile's kind, then draws tiles by index by
 * cutting their regions from the sheet. The constructor loads only the image, and loadInfo fills
 * the kinds separately. Until loadInfo runs, kinds is empty, so kindOf reports 0 for every tile.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tile pictures cut from one image, and the kind of each tile from its .nfo file. */
public final class Tileset {
  private final Image image;
  private final int tileW;
  private final int tileH;
  public byte[] kinds = new byte[0];

  public Tileset(String png, int tileW, int tileH) {
    this.image = ResourceLoader.getInstance().loadImage(png);
    this.tileW = tileW;
    this.tileH = tileH;
  }

  /**
   * Reads a short count, then that many kind bytes. Any IOException, including a file shorter than
   * its count, becomes a RuntimeException that names the file.
   */
  public static void loadInfo(String name, Tileset tileset) {
    try {
      DataInputStream in = new DataInputStream(
          new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
      tileset.kinds = new byte[in.readShort()];
      in.readFully(tileset.kinds);
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
  }

  /** The kind of tile index, 0 for no tile. */
  public int kindOf(int tile) {
    // A negative or too-large index gives 0 instead of failing.
    return tile < 0 || tile >= kinds.length ? 0 : kinds[tile];
  }

  public void draw(Graphics g, int tile, int x, int y) {
    // Tiles run left to right, then top to bottom. For example, with a 128 px wide sheet and 16x16
    // tiles, cols is 8, so tile 10 is cut from (32, 16).
    int cols = image.getWidth() / tileW;
    g.drawRegion(image, (tile % cols) * tileW, (tile / cols) * tileH, tileW, tileH, 0, x, y,
        Graphics.TOP | Graphics.LEFT);
  }
}

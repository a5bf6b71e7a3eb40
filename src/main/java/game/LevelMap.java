/*
 * Loads a level from a jar resource: two tileset ids, the column and row counts, the tile width
 * and height, a sight range, then two layers of cols*rows tile indexes. loadItems reads the
 * level's items from a second resource. tileIndex looks up a tile by column and row. Both loaders
 * read through ResourceLoader and turn any read failure into a RuntimeException that names the
 * resource.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** A level: two tile layers, each drawn from its tileset, and the level's items. */
public final class LevelMap {
  public int cols;
  public int rows;
  public int tileW;
  public int tileH;
  public int sightRange;
  private byte[] tilesetIds = new byte[2];
  /** Tile indexes per layer, row by row; -1 is no tile. */
  public byte[][] layers = new byte[2][];

  public static LevelMap load(String name) {
    LevelMap map = new LevelMap();
    try {
      DataInputStream in = open(name);
      map.tilesetIds[0] = in.readByte();
      map.tilesetIds[1] = in.readByte();
      // Columns and rows are signed shorts, and their product sizes each layer below.
      map.cols = in.readShort();
      map.rows = in.readShort();
      map.tileW = in.readByte();
      map.tileH = in.readByte();
      map.sightRange = in.readShort();
      // Layer 0 comes first and layer 1 follows it directly; readFully throws EOFException when
      // the data runs short.
      for (int l = 0; l < 2; l++) {
        map.layers[l] = new byte[map.cols * map.rows];
        in.readFully(map.layers[l]);
      }
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
    return map;
  }

  private static DataInputStream open(String name) {
    return new DataInputStream(
        new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
  }

  public int getTilesetId(int layer) {
    return tilesetIds[layer];
  }

  /** The tile index at a column and row, -1 outside the map or where there is none. */
  public int tileIndex(int layer, int col, int row) {
    // The bounds are checked before row*cols+col is formed, so a column past the edge cannot wrap
    // into the next row; with cols 10, column 10 of row 0 would otherwise read column 0 of row 1.
    if (col < 0 || row < 0 || col >= cols || row >= rows) {
      return -1;
    }
    return layers[layer][row * cols + col];
  }

  /** A count, then per item a record type and that type's record. */
  public static Item[] loadItems(String name) {
    try {
      DataInputStream in = open(name);
      Item[] items = new Item[in.readShort()];
      for (int i = 0; i < items.length; i++) {
        // The type byte picks the reader; any value outside 0 to 15 falls through to Hazard.read.
        switch (in.readByte()) {
          case 0: items[i] = Item.readSpecial(in); break;
          case 1: items[i] = Item.readGuard(in); break;
          case 2: items[i] = Item.readShooter(in); break;
          case 3: items[i] = Item.readTrap(in); break;
          case 4: items[i] = Item.readChest(in); break;
          case 5: items[i] = Item.readItem(in); break;
          case 6: items[i] = Item.readVariant(in); break;
          case 7: items[i] = Item.readGoal(in); break;
          case 8: items[i] = Item.readDoor(in); break;
          case 9: items[i] = Item.readSwitch(in); break;
          case 10: items[i] = Item.readBlock(in); break;
          case 11: items[i] = Item.readBoss(in); break;
          case 12: items[i] = Item.readPathed(in); break;
          case 13: items[i] = Item.readCharacter(in); break;
          case 14: items[i] = Item.readSnapshot(in, in.readByte()); break;
          case 15: items[i] = Minion.read(in); break;
          default: items[i] = Hazard.read(in); break;
        }
        // Hazard.read and Minion.read return null on failure, and this check then aborts the whole
        // load.
        if (items[i] == null) {
          throw new IOException("bad record " + i);
        }
      }
      return items;
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
  }
}

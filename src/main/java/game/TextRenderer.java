package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text: row metrics and colours come from the font file, glyphs from the host's small
 * system font. Also types out the menu header one character at a time.
 */
public final class TextRenderer {
  public int rowHeight;
  public int rowGap;
  public byte shadow;
  private int colour;
  private int shadowColour;
  private final Font hostFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  private String header = "";
  private int headerX;
  private int headerY;
  private int headerW;
  private int headerH;
  private int headerGap;
  private long headerStart;
  private int headerSpeed = 1;

  public static TextRenderer load(byte[] data) {
    TextRenderer r = new TextRenderer();
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      r.rowHeight = in.readByte();
      r.rowGap = in.readByte();
      r.shadow = in.readByte();
      r.colour = in.readInt();
      r.shadowColour = in.readInt();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    return r;
  }

  private void drawLine(Graphics g, String s, int x, int y, int anchor) {
    g.setFont(hostFont);
    if (shadow != 0) {
      g.setColor(shadowColour);
      g.drawString(s, x + 1, y + 1, anchor);
    }
    g.setColor(colour);
    g.drawString(s, x, y, anchor);
  }

  /** One line at a point; anchor as for Graphics.drawString. */
  public void drawText(Graphics g, String t, int x, int y, int anchor) {
    // The vertical bits of anchor are dropped and TOP is always used.
    drawLine(g, t, x, y, (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) | Graphics.TOP);
  }

  public void drawText(Graphics g, String t, int x, int y, int w, int h, int anchor) {
    drawText(g, t.toCharArray(), x, y, w, h, anchor);
  }

  /** Wrapped to the box width and placed in the box by anchor (HCENTER, VCENTER, TOP). */
  public void drawText(Graphics g, char[] t, int x, int y, int w, int h, int anchor) {
    drawBox(g, t, x, y, w, h, anchor, rowGap);
  }

  /** Centred in the box, wrapped rows spacing pixels apart. */
  public void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int spacing) {
    drawBox(g, s.toCharArray(), x, y, w, h, Graphics.HCENTER | Graphics.VCENTER, spacing);
  }

  private void drawBox(Graphics g, char[] t, int x, int y, int w, int h, int anchor, int gap) {
    short[][] rows = wrapText(t, w);
    int top = y;
    if ((anchor & Graphics.VCENTER) != 0) {
      // The block height has no gap after the last row: 3 rows of height 10 with gap 2 make 34, so
      // a 50 high box starts 8 below y.
      top = y + ((h - (rows.length * (rowHeight + gap) - gap)) >> 1);
    }
    for (int i = 0; i < rows.length; i++) {
      // A count of 0 draws exactly one row at the given y, so the row spacing here uses gap rather
      // than the rowGap that drawTiles applies.
      drawTiles(g, t, rows, x, top + i * (rowHeight + gap), w, anchor, i, 0);
    }
  }

  /** Splits text into rows no wider than width, at spaces and '\n': each row is {start, end}. */
  public short[][] wrapText(char[] text, int width) {
    // Each row takes at least one character, or ends the text, so text.length + 1 rows is enough.
    // Empty text gives one row {0, 0}.
    short[][] rows = new short[text.length + 1][];
    int count = 0;
    int start = 0;
    while (start <= text.length) {
      int end = start;
      int lastSpace = -1;
      while (end < text.length && text[end] != '\n') {
        if (text[end] == ' ') {
          lastSpace = end;
        }
        // The end > start test keeps at least one character in a row, even one wider than width,
        // so the loop always moves on.
        if (hostFont.charsWidth(text, start, end - start + 1) > width && end > start) {
          break;
        }
        end++;
      }
      // A row is moved back to its last space only when the text continues past it and that space
      // is not the row's first character.
      if (end < text.length && text[end] != '\n' && lastSpace > start) {
        end = lastSpace;
      }
      // Offsets are stored as shorts, so the text must stay within 32767 characters.
      rows[count++] = new short[] {(short) start, (short) end};
      if (end >= text.length) {
        break;
      }
      // The space or newline that ended a row is skipped. A break inside a word keeps that
      // character for the next row.
      start = (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
    }
    short[][] result = new short[count][];
    System.arraycopy(rows, 0, result, 0, count);
    return result;
  }

  /** Draws count rows from firstRow down from y; HCENTER centres each row in the width. */
  public void drawTiles(Graphics g, char[] body, short[][] rows, int x, int y, int w, int anchor,
      int firstRow, int count) {
    // count is the number of rows after firstRow, so count + 1 rows are drawn.
    for (int i = firstRow; i < rows.length && i <= firstRow + count; i++) {
      String row = new String(body, rows[i][0], rows[i][1] - rows[i][0]);
      int rowY = y + (i - firstRow) * (rowHeight + rowGap);
      if ((anchor & Graphics.HCENTER) != 0) {
        drawLine(g, row, x + (w >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
      } else {
        drawLine(g, row, x, rowY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void setText(String t, int x, int y, int w, int h, int spacing) {
    header = t;
    headerX = x;
    headerY = y;
    headerW = w;
    headerH = h;
    headerGap = spacing;
  }

  public void setStartTime(long ms) {
    headerStart = ms;
  }

  public void setSpeed(int msPerChar) {
    headerSpeed = msPerChar;
  }

  /** Draws as much of the header as has been typed by now. */
  public void drawTime(Graphics g, long now) {
    // headerSpeed must be above 0. Before headerStart the value is negative, so nothing is drawn.
    int shown = (int) ((now - headerStart) / headerSpeed);
    if (shown > header.length()) {
      shown = header.length();
    }
    if (shown > 0) {
      drawTextBox(g, header.substring(0, shown), headerX, headerY, headerW, headerH, headerGap);
    }
  }
}

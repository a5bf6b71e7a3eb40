package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A graphics asset read from an .aej file: images, frames (a region of an image with a draw
 * offset from the anchor, the bottom centre) and animations (frame lists with step times).
 */
public class Sprite {
  public Image[] images;
  private byte[] frameImage;
  private short[][] frames;
  private short[][] animFrames;
  private short[][] animTimes;
  /** Running starts of the animations: animation a owns steps frameCounts[a] to frameCounts[a + 1] - 1. */
  public int[] frameCounts;
  private int frameTime;
  private boolean mirrored;
  private int frame;
  private int lastFrame;

  public Sprite(byte[] data, int frameTime) {
    this(data, new int[1], false, frameTime);
  }

  /**
   * frameTime above 0 replaces every step time of the file; mirrored turns every frame the other
   * way; info[0] is given the frame count.
   */
  public Sprite(byte[] data, int[] info, boolean mirrored, int frameTime) {
    this.frameTime = frameTime;
    this.mirrored = mirrored;
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // The layout is read strictly in order: an image count as a short, then each PNG as an int
      // length and its bytes. A file that ends early fails the whole load as a RuntimeException.
      images = new Image[in.readShort()];
      for (int i = 0; i < images.length; i++) {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        images[i] = Image.createImage(png, 0, png.length);
      }
      int count = in.readShort();
      frameImage = new byte[count];
      // Each frame is an image index byte, then six shorts: the region's x, y, width and height in
      // that image, then the x and y draw offsets from the anchor.
      frames = new short[count][6];
      for (int i = 0; i < count; i++) {
        frameImage[i] = in.readByte();
        for (int j = 0; j < 6; j++) {
          frames[i][j] = in.readShort();
        }
      }
      info[0] = count;
      int anims = in.readShort();
      animFrames = new short[anims][];
      animTimes = new short[anims][];
      // This has one more entry than there are animations, and entry 0 stays 0. Steps of 3 and 2
      // give {0, 3, 5}.
      frameCounts = new int[anims + 1];
      for (int a = 0; a < anims; a++) {
        int steps = in.readShort();
        animFrames[a] = new short[steps];
        animTimes[a] = new short[steps];
        for (int s = 0; s < steps; s++) {
          animFrames[a][s] = in.readShort();
          animTimes[a][s] = in.readShort();
        }
        frameCounts[a + 1] = frameCounts[a] + steps;
      }
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** Replaces the colour from with to in image index; a to without alpha makes it transparent. */
  public void changeBufferRGB(int index, int from, int to) {
    Image img = images[index];
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    for (int i = 0; i < rgb.length; i++) {
      if (rgb[i] == from) {
        rgb[i] = to;
      }
    }
    // processAlpha is true, so the alpha of to is kept. The new image replaces the array entry, so
    // every frame on that index draws it from now on.
    images[index] = Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
  }

  private int stepTime(int anim, int step) {
    return frameTime > 0 ? frameTime : animTimes[anim][step];
  }

  /**
   * Draws the step of animation anim reached after time ms and returns its index; a non-looping
   * animation that has run out draws its last step and returns -1.
   */
  public int drawAnimStep(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop) {
    // Every animation drawn here needs at least one step, because the last step is read by index
    // steps - 1.
    int steps = animFrames[anim].length;
    int total = 0;
    for (int s = 0; s < steps; s++) {
      total += stepTime(anim, s);
    }
    long t = time < 0 ? 0 : time;
    int result = 0;
    // A looping animation whose steps total 0 takes the else branch: it draws its last step and
    // returns -1. With times 100, 100 and 200 (total 400), a looping time of 950 leaves t = 150,
    // which is step 1.
    if (loop && total > 0) {
      t %= total;
    } else if (t >= total) {
      drawStill(g, animFrames[anim][steps - 1], x, y, flip);
      return -1;
    }
    // The last step is never passed, so it takes whatever time remains.
    while (result < steps - 1 && t >= stepTime(anim, result)) {
      t -= stepTime(anim, result);
      result++;
    }
    drawStill(g, animFrames[anim][result], x, y, flip);
    return result;
  }

  public int drawAnim(Graphics g, int anim, long time, int x, int y, boolean loop) {
    return drawAnimStep(g, anim, time, x, y, (byte) 0, loop);
  }

  /** Draws frame id, mirrored when flip is 1. */
  public void drawStill(Graphics g, int id, int x, int y, byte flip) {
    short[] f = frames[id];
    lastFrame = id;
    // A flip of 1 on a mirrored sprite cancels out. When mirrored, the region is reflected about
    // x: an offset of -4 and a width of 10 cover x-4 to x+6 normally and x-6 to x+4 mirrored.
    if ((flip == 1) != mirrored) {
      g.drawRegion(images[frameImage[id]], f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
          x - f[4] - f[2], y + f[5], Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawRegion(images[frameImage[id]], f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_NONE,
          x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Draws the first step of animation id. */
  public void drawFrame(Graphics g, int id, int x, int y, byte flip) {
    drawStill(g, animFrames[id][0], x, y, flip);
  }

  /** The frame id of step i of animation anim. */
  public int animStart(int i, int anim) {
    return animFrames[anim][i];
  }

  public int frameWidth(int id) {
    return frames[id][2];
  }

  public int frameHeight(int id) {
    return frames[id][3];
  }

  /** How far frame id reaches above its anchor. */
  public int offsetOf(int id) {
    // The y offset is negative for a frame drawn above its anchor, so this is positive for those
    // frames.
    return -frames[id][5];
  }

  /** Chooses the step of the status animation (the HUD face) to show. */
  public void setFrame(int frame) {
    this.frame = frame;
  }

  public int getFrame() {
    return frame;
  }

  /** The frame drawn last, to hold as a still. */
  public int getLastFrame() {
    return lastFrame;
  }
}

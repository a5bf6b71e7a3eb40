/*
 * Runs the game's screen and main loop on a MIDP Canvas. run() adds up real elapsed time and steps
 * updateFrame in 60 ms ticks, then repaints. paint() draws the intro, menu, game or credits
 * according to the static gameState, unless a loading bar or a dialog takes over. Key events
 * arrive through keyPressed and keyReleased and are counted into keyBuffer; updateKeyState moves
 * those counts into keyPressCount at the start of each tick, so a tick reads a fixed snapshot.
 * Menus are rows of item ids that serve both as string indexes and as action codes: changeMenu,
 * pushMenu and popMenu keep a small stack, and selectMenuItem acts on choices, often through
 * blocking Dialog screens. Assets are loaded and freed in stages (banner, menu, level, game) that
 * advance the loading bar, progress is kept in a record store, and licence and score exchanges run
 * NetRequest threads awaited behind a dialog.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

/**
 * Implements Runnable so that run() can be the body of a game thread. Most state is static and
 * shared by every method; a few fields, such as the menu stack, the load flags and exit, belong to
 * the instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

  public static final int GAME_BASE_X = 0;

  public static final int GAME_BASE_Y = 0;

  /**
   * Letters typed by each numeric key in text input, indexed by the value mapKeyToIndex returns.
   * Rows 10 and 11 ('*' and '#') are empty, so those keys type nothing. The last entry of a row is
   * its digit, reached after the letters when cycling.
   */
  public static char[][] NUMPAD_CHARS = {
    {'0'},
    {'1'},
    {'A', 'B', 'C', '2'},
    {'D', 'E', 'F', '3'},
    {'G', 'H', 'I', '4'},
    {'J', 'K', 'L', '5'},
    {'M', 'N', 'O', '6'},
    {'P', 'Q', 'R', 'S', '7'},
    {'T', 'U', 'V', '8'},
    {'W', 'X', 'Y', 'Z', '9'},
    {},
    {}
  };

  /**
   * Loaded by loadMusic into the musicIntro (entry 0) and musicGame (entry 1) handles.
   */
  public static final String[] MUSIC_FILES =
      {"music0.mid",
    "music1.mid"
  };

  public static int musicIntro;

  public static int musicGame;

  public static final byte STATE_INTRO = 0;

  public static final byte STATE_MENU = 1;

  public static final byte STATE_GAME = 2;

  public static final byte STATE_CREDITS = 3;

  /**
   * Selects both the update branch in updateFrame and the draw branch in paint. requestMenu,
   * startGame and several menu actions also write it.
   */
  public static byte gameState = STATE_INTRO;

  /**
   * Menu id and soft-key flags that the menu tick passes to changeMenu when menuRequested is set.
   */
  public static byte pendingMenu;

  public static byte pendingMenuFlags;

  /**
   * Set by requestMenu and cleared by the menu tick after it has unloaded the game, reloaded the
   * menu images and switched menus.
   */
  public static boolean menuRequested = false;

  /**
   * Each row is a sequence of key slots (the KEY_*_INDEX values), so {8, 8, 8} means the 1 key
   * pressed three times while in the menu. The row number is the cheat id used in cheatUnlocked.
   */
  public static final int[][] CHEAT_CODES = {
    {8, 8, 8},
    {10, 10, 10},
    {14, 14, 14},
    {16, 16, 16},
    {7, 7, 7}
  };

  public static byte cheatSequence;

  public static byte cheatKeyPos;

  /**
   * One flag per CHEAT_CODES row, created and cleared by resetCheats. Flag 0 restores four
   * unlocked levels after a progress reset, and flags 2 and 3 shape the defaults written by
   * writeOptions.
   */
  public static boolean[] cheatUnlocked;

  /**
   * Phases of the menu header animation stepped by updateTransition; drawMenuPanel draws more of
   * the menu in the later phases.
   */
  private static final byte TRANSITION_IDLE = 0;

  private static final byte TRANSITION_FADE_IN = 1;

  private static final byte TRANSITION_WAIT = 2;

  private static final byte TRANSITION_FADE_OUT = 3;

  private static final byte TRANSITION_DONE = 4;

  /**
   * Clip height for the menu panel while the header animates: 22 after resetTransition, 34 once
   * the title starts, and 153 when the list is shown.
   */
  public static int transitionHeight;

  public static byte transitionPhase;

  public static long transitionTime;

  /**
   * Menu ids that get special handling. Other ids index menuItems directly, and ids 8 to 11 open
   * dialogs instead of a list.
   */
  private static final byte MENU_MAIN = 0;

  private static final byte MENU_ORIENTATION = 3;

  private static final byte MENU_SELECT_LEVEL = 7;

  private static final byte MENU_STATS = 12;

  public static byte menuState = 0;

  /**
   * Value pairs whose two ends drawMenuCursor swaps through GameUtils.swapEnds every 1.5 s. Ranges
   * 1 and 2 go with the normal cursor, and ranges 3 and 4 with a locked level in level select.
   */
  private int[] cursorRange1 = {46, 77};

  private int[] cursorRange2 = {48, 97};

  private int[] cursorRange3 = {64, 100};

  private int[] cursorRange4 = {45, 100};

  private long cursorSwapTime;

  public static Image logoImage;

  public static int logoX;

  public static int logoY;

  public static int logoHeight;

  /**
   * Width used to centre the logo. It stays 59 when the zed image is used; otherwise loadBanner
   * replaces it with the width of the splash image.
   */
  public static int logoWidth = 59;

  public static Image splashImage;

  public static int splashWidth;

  public static int splashHeight;

  /**
   * Fixed-point length with 10 fractional bits. The intro adds 2027 per tick and draws scrollInc
   * >> 10 pixels, just under 2 pixels a tick.
   */
  public static int scrollInc;

  /**
   * frameTimeMillis at the moment introState last changed, which is the base for the PAUSE1 delay.
   */
  public static long introStepTime;

  public static final byte INTRO_INIT = 0;

  public static final byte INTRO_PAUSE1 = 1;

  public static final byte INTRO_SCROLL = 2;

  public static final byte INTRO_PAUSE2 = 3;

  /**
   * Steps from INIT through PAUSE1 and SCROLL to PAUSE2 by way of advanceIntro; without the zed
   * sprite, PAUSE1 jumps straight to PAUSE2.
   */
  public static int introState = INTRO_INIT;

  private long creditsStartTime;

  private static final int TIME_CREDITS_PAUSE = 5000;

  private static final int TIME_LOGO_PAUSE = 1000;

  /**
   * Lines of lang.dat. Menu item ids and many fixed numbers in this class index it directly.
   */
  public static String[] strings;

  public static TextRenderer font;

  public static Image imgBackground;

  public static Image imgLogo;

  public static Image imgLose;

  public static Image imgFin;

  public static GameUtils session;

  /**
   * Off-screen image sized in whole tiles by createBuffer, with one or two spare columns and rows;
   * gBuffer draws into it.
   */
  public static Image imgBuffer;

  public static int bufferCols;

  public static int bufferRows;

  public static Graphics gBuffer;

  /**
   * Count of selectable levels: level select accepts a choice only when menuSelection <
   * unlockedLevels. It is saved as a single byte.
   */
  public static int unlockedLevels = 1;

  public static Tileset[] tileset;

  public static LevelMap levelMap;

  public static Item[] items;

  public static byte gameLevel;

  public static int score = 0;

  public static int bonus = 0;

  public static Sprite gameSpr;

  public static boolean isPaused;

  public static final byte MAX_LIVES = 3;

  public static byte currentLives = MAX_LIVES;

  public static Sprite playerSprite;

  public static Sprite tileSpr;

  public static Sprite auxSpr;

  public static Sprite compSpr2;

  public static Sprite levelSprite;

  public static Sprite enemySprite;

  public static Sprite guiSpr;

  public static Sprite propSprite;

  public static Sprite mainSprite;

  /**
   * Sprite files for the level and bonus layers; the bonus file is picked by bonusSpriteIndex.
   */
  public static final String[] LEVEL_SPRITE_FILES = {"07_1.aej"};

  public static final String[] BONUS_SPRITE_FILES = {"08.aej"};

  public static byte bonusSpriteIndex;

  /**
   * Bit set read by drawSoftKeys. Bit 1 draws strings[32] on the left, and bits 2, 4 and 8 draw
   * strings[33], [34] or [35] on the right. Bit 4 is also FLAG_MENU, which makes changeMenu push
   * the current menu.
   */
  public static byte softKeyFlags = 0;

  public static final byte FONT_SPACING = 3;

  public static final byte MENU_ITEMS_PER_PAGE = 6;

  /**
   * Indexed by menu id. Each entry is both the strings index shown for an item and the code that
   * selectMenuItem acts on, so menu 1, {15, 14}, shows strings[15] and strings[14] and runs cases
   * 15 and 14. Row 3 comes from GameMIDlet.
   */
  public static short[][] menuItems = {
    {7, 17, 9, 10, 11, 12, 13},
    {15, 14},
    {17, 18},
    GameMIDlet.SETTINGS_ITEMS,
    {19, 20},
    {23, 25},
    {22, 21},
    {42, 43, 44, 45}
  };

  public short[] currentMenuItems;

  /**
   * menuStart and menuEnd bound the visible window, both inclusive. computeMenuRange keeps it at
   * most MENU_ITEMS_PER_PAGE items long.
   */
  public int menuStart = 0;

  public int menuEnd = 0;

  public int menuSelection = 0;

  public int menuTopY;

  /**
   * Parallel stacks of parent menu id, soft-key flags and packed scroll position. menuDepth is the
   * top slot and -1 means empty, so the four slots allow four nested pushes.
   */
  public byte[] menuStack = new byte[4];

  public byte[] menuFlags = new byte[4];

  public byte[] menuPosStack = new byte[4];

  public int menuDepth = -1;

  public static final int LOADING_BAR_Y = 168;

  public static final int LOADING_BAR_X = 4;

  public static final int LOADING_BAR_STEP = 2;

  /**
   * While loading is set, paint draws only the bar until loadingValue reaches loadingTotal.
   * tickProgress advances the value and paints at once.
   */
  public static int loadingValue = 0;

  public static int loadingTotal = 0;

  public static boolean loading = false;

  public static final int CURSOR_HEIGHT = 12;

  /**
   * Slots in keyHeld, keyPressCount and keyBuffer, filled in by handleKeyCode. Note that RIGHT is
   * 2 and LEFT is 3.
   */
  public static final int KEY_UP_INDEX = 0;

  public static final int KEY_DOWN_INDEX = 1;

  public static final int KEY_LEFT_INDEX = 3;

  public static final int KEY_RIGHT_INDEX = 2;

  public static final int KEY_FIRE_INDEX = 4;

  public static final int KEY_LEFT_SOFT_INDEX = 5;

  public static final int KEY_RIGHT_SOFT_INDEX = 6;

  public static final int KEY_NUM0_INDEX = 7;

  public static final int KEY_NUM1_INDEX = 8;

  public static final int KEY_NUM2_INDEX = 9;

  public static final int KEY_NUM3_INDEX = 10;

  public static final int KEY_NUM4_INDEX = 11;

  public static final int KEY_NUM5_INDEX = 12;

  public static final int KEY_NUM6_INDEX = 13;

  public static final int KEY_NUM7_INDEX = 14;

  public static final int KEY_NUM8_INDEX = 15;

  public static final int KEY_NUM9_INDEX = 16;

  public static final int KEY_POUND_INDEX = 17;

  public static final int KEY_ASTERISK_INDEX = 18;

  public static final int KEY_CLEAR_INDEX = 19;

  public static final int KEY_COUNT = 20;

  /**
   * Text built by handleKeyCode while textInputMode is on, capped at maxTextLength characters.
   */
  public static final StringBuffer typedText = new StringBuffer();

  /**
   * keyHeld is the live up/down state. keyBuffer counts presses as key events arrive, and
   * updateKeyState moves those counts into keyPressCount at each tick, so menus read how many
   * times a key was pressed since the previous tick.
   */
  public static boolean[] keyHeld = new boolean[KEY_COUNT];

  public static byte[] keyPressCount = new byte[KEY_COUNT];

  public static byte[] keyBuffer = new byte[KEY_COUNT];

  /**
   * Time of the last key press. In text mode it only changes when a character is typed, and it
   * detects a repeat of the same key within 500 ms.
   */
  public static long lastKeyTime;

  public static int charIndex;

  public static int lastKey;

  public static int maxTextLength = 16;

  public static boolean textInputMode = false;

  public Dialog dialog = null;

  public boolean menuAssetsLoaded = false;

  private boolean levelLoaded;

  private boolean gameAssetsLoaded;

  public boolean introDrawn = false;

  /**
   * Fixed step of each updateFrame call. frameTimeMillis grows by this amount per tick, so intro
   * and credit timings count game ticks rather than wall time.
   */
  public static final int TICK_MILLIS = 60;

  public static long frameTimeMillis = 0;

  public static boolean running = false;

  public static boolean frameUpdated = false;

  public static long musicStartTime = 0;

  public static long totalMillis = 0;

  public static long lastFrameTime;

  /**
   * timeAccum is real time not yet used up by ticks; ticks counts the ticks run in the current
   * loop pass.
   */
  public static int timeAccum;

  public static int ticks;

  /**
   * Set by the quit item; run() leaves its loop and then destroys the MIDlet.
   */
  private boolean exit = false;

  public static String[] netStrings;

  /**
   * Entries parsed by readSaveRecords from a server reply; saveCount is the total that the reply
   * reports.
   */
  public static SaveRecord[] saveRecords;

  public static int saveCount;

  public static final byte FLAG_MENU = 0x04;

  /**
   * Prefixes placed before netStrings[7] in the error shown when checkLicense, sendLicenseKey or
   * checkOnline throw.
   */
  private static final String AUTH_FAILED_MSG = "-1: ";

  private static final String DEVICE_SEND_FAILED_MSG = "-2: ";

  private static final String DEVICE_REQ_FAILED_MSG = "-3: ";

  /**
   * One entry of a server reply parsed in readSaveRecords. code holds three raw bytes turned into
   * a String with the platform default charset.
   */
  public static class SaveRecord {

    public int index;

    public String code;

    public String name;

    public long time;
  }

  public GameCanvas() {
    setFullScreen();
    resetCheats();
    gameState = STATE_INTRO;
    menuState = MENU_MAIN;
  }

  /**
   * Allocates the five-flag array on first use and then clears it, so later calls reuse the same
   * array.
   */
  private static void resetCheats() {
    if (cheatUnlocked == null) {
      cheatUnlocked = new boolean[5];
    }
    for (int i = 0; i < 5; i++) {
      cheatUnlocked[i] = false;
    }
    cheatSequence = 0;
    cheatKeyPos = 0;
  }

  /**
   * Matches the single key pressed this tick against the cheat sequences in CHEAT_CODES;
   * cheatSequence is the sequence being followed and cheatKeyPos the position within
   * it. Only active in the menu.
   */
  private static void checkCheat() {
    if (gameState == STATE_MENU) {
      int code = -1;

      // If several keys were pressed in one tick, the highest slot wins.
      for (int i = 0; i < KEY_COUNT; i++) {
        if (keyPressCount[i] > 0) {
          code = i;
        }
      }

      if (code != -1) {
        if (CHEAT_CODES[cheatSequence][cheatKeyPos] == code) {
          cheatKeyPos++;
          // Only row 0 changes game state here (four unlocked levels); each completed row is
          // marked unlocked and matching restarts at row 0.
          if (cheatKeyPos == CHEAT_CODES[cheatSequence].length) {
            switch (cheatSequence) {
              case 0:
                unlockedLevels = 4;
                System.out.println("CHEAT_UNLOCK_LEVELS");
                break;
              case 1:
                System.out.println("CHEAT_GOD_MODE");
                break;
              case 2:
                System.out.println("CHEAT_ALL_WEAPONS");
                break;
              case 3:
                System.out.println("CHEAT_UNLIMITED_AMMO");
                break;
              case 4:
                System.out.println("CHEAT_FAKE_HIGHSCORES");
                break;
            }
            cheatUnlocked[cheatSequence] = true;
            cheatKeyPos = 0;
            cheatSequence = 0;
          }
        } else {
          // A wrong key restarts matching, and the loop then tries rows 0 to 4 for one that begins
          // with this key. Example: pressing 1, 1, 3 leaves row 1 started, with one key matched.
          cheatSequence = 0;
          cheatKeyPos = 0;

          // look for another code that starts with this key
          for (int i = 0; CHEAT_CODES[cheatSequence][cheatKeyPos] != code && i < 5; i++) {
            cheatSequence = (byte) ((cheatSequence + 1) % 5);
          }

          if (CHEAT_CODES[cheatSequence][cheatKeyPos] == code) {
            cheatKeyPos++;
          } else {
            cheatSequence = 0;
            cheatKeyPos = 0;
          }
        }
      }
    }
  }

  private void setFullScreen() {
    setFullScreenMode(true);
  }

  /**
   * Loads the intro images with a three-step bar. logoX and logoY centre the logo on the point
   * (66, 88), the middle of the 132 by 176 area this class draws; with width 59, logoX = 66 - 29 =
   * 37.
   */
  private void loadBanner() {
    loading = true;
    loadingTotal = 3;
    loadingValue = 0;
    tickProgress();
    splashImage = ResourceLoader.getInstance().loadImage("playw.png");
    splashWidth = splashImage.getWidth();
    splashHeight = splashImage.getHeight();
    tickProgress();
    // Without the zed image, the splash image doubles as the logo and its own width replaces
    // logoWidth.
    if (GameMIDlet.hasZedSprite) {
      logoImage = ResourceLoader.getInstance().loadImage("zed.png");
    } else {
      logoImage = splashImage;
      logoWidth = logoImage.getWidth();
    }
    logoHeight = logoImage.getHeight();
    logoX = 66 - (logoWidth >> 1);
    logoY = 88 - (logoHeight >> 1);
    tickProgress();
    loading = false;
  }

  /**
   * Drops both image references and requests a collection before the menu images load.
   */
  private static void unloadBanner() {
    splashImage = null;
    logoImage = null;
    System.gc();
  }

  private static void loadMusic() {
    musicIntro = SoundManager.getInstance().load(MUSIC_FILES[0]);
    musicGame = SoundManager.getInstance().load(MUSIC_FILES[1]);
  }

  /**
   * Called once from INTRO_INIT, before the banner, so the font and music handles exist for every
   * later screen.
   */
  private void loadFont() {
    font = TextRenderer.load(ResourceLoader.getInstance().loadBytes("gamefont.nfont"));
    loadMusic();
  }

  /**
   * Guarded by menuAssetsLoaded, so the menu request, the intro and the return-to-menu paths can
   * all call it without loading twice.
   */
  private void loadMenuAssets() {
    if (menuAssetsLoaded) {
      return;
    }

    loading = true;
    loadingTotal = 3;
    loadingValue = 0;

    tickProgress();
    tickProgress();

    imgBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
    imgLogo = ResourceLoader.getInstance().loadImage("splash.png");
    imgLose = ResourceLoader.getInstance().loadImage("lose.png");
    // imgFin refers to the same image as imgLose.
    imgFin = imgLose;

    tickProgress();
    tickProgress();

    menuAssetsLoaded = true;
    loading = false;
  }

  /**
   * Works only while loading is set. Loading runs inside a tick on the game thread, so
   * serviceRepaints is needed to show the bar before the work goes on.
   */
  private void tickProgress() {
    if (loading) {
      loadingValue++;
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Called by startGame before the level loads, to free memory; clearing the flag lets
   * loadMenuAssets load the images again.
   */
  private void unloadMenuAssets() {
    imgBackground = null;
    imgLogo = null;
    imgLose = null;
    imgFin = null;
    System.gc();
    menuAssetsLoaded = false;
  }

  /**
   * The level loads first because loadGameAssets reads the size of levelMap, and the ten bar steps
   * are five from each call. lastFrameTime is reset afterwards; otherwise the load would count as
   * one long frame, and a load over 5 s would make ellapsedFrameMillis clear the keys once
   * gameState is STATE_GAME.
   */
  private void loadLevelAndAssets(byte lvl) {
    loading = true;
    loadingTotal = 10;
    loadingValue = 0;

    loadLevel(lvl);
    loadGameAssets();

    loading = false;
    lastFrameTime = System.currentTimeMillis();
  }

  /**
   * Loads once and sets levelLoaded; a second call without unloadLevel only advances the bar. The
   * five tickProgress calls match the work path (map, table, two tilesets, sprites) so the bar
   * reaches its total either way.
   */
  private final void loadLevel(byte lvl) {
    if (!levelLoaded) {
      // Scratch array passed to each Sprite constructor; its contents are not read here.
      int[] tmp = new int[1];

      // Read first because the tileset files and the tile size come from the map.
      levelMap = LevelMap.load("level" + lvl + ".map");
      tickProgress();

      // The array is kept across loads until unloadLevel drops it.
      if (tileset == null) {
        tileset = new Tileset[2];
      }
      tickProgress();

      isPaused = false;

      for (byte t = 0; t < 2; t++) {
        tileset[t] = new Tileset(
            "tileset" + levelMap.getTilesetId(t) + ".png",
            levelMap.tileW,
            levelMap.tileH);
        Tileset.loadInfo(
            "graphicSet"
                + levelMap.getTilesetId(t)
                + ".nfo",
            tileset[t]);

        tickProgress();
      }

      tileSpr = new Sprite(
          ResourceLoader.getInstance().loadBytes("03.aej"),
          tmp,
          false,
          3000);

      // Both branches give 0, so BONUS_SPRITE_FILES[0] serves every tileset id.
      switch (levelMap.getTilesetId((byte) 0)) {
        case 0:
        case 1:
          bonusSpriteIndex = 0;
          break;
        default:
          bonusSpriteIndex = 0;
      }

      enemySprite = new Sprite(
          ResourceLoader.getInstance().loadBytes(BONUS_SPRITE_FILES[bonusSpriteIndex]),
          tmp,
          false,
          -1);
      propSprite = new Sprite(
            ResourceLoader.getInstance().loadBytes("fr.aej"),
            tmp,
            false,
            -1);
      mainSprite = new Sprite(
            ResourceLoader.getInstance().loadBytes("soldier.aej"),
            tmp,
            false,
            -1);

      // Item list stored next to the map under the same level number.
      items = LevelMap.loadItems("level" + lvl + ".map.items");

      levelSprite = new Sprite(
          ResourceLoader.getInstance().loadBytes(LEVEL_SPRITE_FILES[0]),
          tmp,
          false,
          -1);
      tickProgress();

      levelLoaded = true;
    } else {
      for (int i = 0; i < 5; i++) {
        tickProgress();
      }
    }
  }

  /**
   * Loads once per gameAssetsLoaded flag. Both paths advance the bar five times so
   * loadLevelAndAssets's total of 10 is reached.
   */
  private final void loadGameAssets() {
    if (!gameAssetsLoaded) {
      font = null;
      font = TextRenderer.load(ResourceLoader.getInstance().loadBytes("gamefont.nfont"));

      int[] tmp = new int[1];

      // Width 132 with 12-pixel columns: 132 / 12 = 11 with no remainder, so createBuffer makes 12
      // columns, 144 pixels wide.
      createBuffer(132, GameUtils.bufferHeight, (byte) 12, (byte) 12);
      tickProgress();

      playerSprite = new Sprite(
          ResourceLoader.getInstance().loadBytes("01.aej"), -1);
      playerSprite.changeBufferRGB(1, -16738048, 39168);

      if (session == null) {
        session = new GameUtils();
      }
      // The session view is bounded by the level's size, so this must run after loadLevel has set
      // levelMap.
      GameUtils.setBounds(levelMap.cols, levelMap.rows, levelMap.tileW, levelMap.tileH);
      // Runs after setBounds, so the session starts inside the new level's limits.
      session.initIngame();
      tickProgress();

      guiSpr = new Sprite(ResourceLoader.getInstance().loadBytes("display.aej"), tmp, false, -1);

      tickProgress();

      tickProgress();

      gameAssetsLoaded = true;
      tickProgress();
    } else {
      for (int i = 0; i < 5; i++) {
        tickProgress();
      }
    }
  }

  /**
   * Sizes the buffer in whole cells plus spare: one extra cell when the size divides evenly, two
   * when it does not. Example: height 100 with 12-pixel rows gives 8 remainder 4, so 10 rows and
   * 120 pixels.
   */
  private static void createBuffer(int width, int height, byte colWidth, byte rowHeight) {
    bufferCols = width / colWidth + ((width % colWidth == 0) ? 1 : 2);
    bufferRows = height / rowHeight + ((height % rowHeight == 0) ? 1 : 2);

    imgBuffer = Image.createImage(bufferCols * colWidth, bufferRows * rowHeight);
    gBuffer = imgBuffer.getGraphics();
  }

  private static void releaseBuffer() {
    imgBuffer = null;
    gBuffer = null;
  }

  /**
   * Frees the game objects and then the level; each half does nothing if it is not loaded.
   */
  private void unloadAll() {
    unloadGame();
    unloadLevel();
  }

  /**
   * Does nothing unless a level is loaded. Clearing levelLoaded makes the next loadLevel read
   * files again instead of only advancing the bar.
   */
  private final void unloadLevel() {
    if (levelLoaded) {
      levelMap = null;
      items = null;
      tileset = null;
      tileSpr = null;
      levelSprite = null;
      auxSpr = null;
      compSpr2 = null;
      enemySprite = null;
      propSprite = null;

      mainSprite = null;
      levelLoaded = false;

      System.gc();
    }
  }

  /**
   * Loads the font again before dropping the buffer, session and sprites, so menus and dialogs
   * still have a font to draw with afterwards.
   */
  private final void unloadGame() {
    if (gameAssetsLoaded) {
      font = null;
      font = TextRenderer.load(ResourceLoader.getInstance().loadBytes("gamefont.nfont"));

      releaseBuffer();

      session = null;
      playerSprite = null;
      guiSpr = null;

      gameAssetsLoaded = false;

      System.gc();
    }
  }

  /**
   * Either array is null if its file could not be read.
   */
  private static void loadStrings() {
    strings = readLines("lang.dat");
    netStrings = readLines("highscores.dat");
  }

  /**
   * Copies the pieces between matches into a buffer. An empty source or an empty pattern returns
   * the source unchanged; with an empty pattern, indexOf would return 0 forever. Example: "a^b^"
   * with "^" replaced by "\n" gives "a\nb\n".
   */
  private static String replaceAll(
      String originalStr, String strToReplace, String strReplacement) {
    if (originalStr.length() == 0) {
      return originalStr;
    }

    int replaceLen = strToReplace.length();
    if (replaceLen == 0) {
      return originalStr;
    }

    StringBuffer sb = new StringBuffer();
    int sIndex;
    String str = originalStr;

    while ((sIndex = str.indexOf(strToReplace)) != -1) {
      if (sIndex != 0) {
        sb.append(str.substring(0, sIndex) + strReplacement);
      } else {
        sb.append(strReplacement);
      }
      str = str.substring(sIndex + replaceLen);
    }
    sb.append(str);
    return sb.toString();
  }

  /**
   * Splits the resource at '\n' bytes, decodes each line as UTF-8, turns '^' into a line break and
   * drops a trailing '\r'. Only text followed by '\n' becomes a line, so the last line needs a
   * final newline. Any exception gives null.
   */
  private static String[] readLines(String file) {
    String[] dstStrTemp = null;
    try {
      byte[] fullFile = ResourceLoader.getInstance().loadBytes(file);
      Vector tempStrArray = new Vector();
      ByteArrayInputStream bais = new ByteArrayInputStream(fullFile);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      int c;
      // Splitting on bytes before decoding is sound for UTF-8, since a '\n' byte never occurs
      // inside a multi-byte character.
      while ((c = bais.read()) != -1) {
        if (c != '\n') {
          baos.write(c);
        }
        if (c == '\n') {
          tempStrArray.addElement(new String(baos.toByteArray(), "UTF-8"));
          baos.reset();
        }
      }

      dstStrTemp = new String[tempStrArray.size()];
      for (int i = 0; i < tempStrArray.size(); i++) {
        dstStrTemp[i] = (String) tempStrArray.elementAt(i);
        dstStrTemp[i] = replaceAll(dstStrTemp[i], "^", "\n");
        if (dstStrTemp[i].endsWith("\r")) {
          dstStrTemp[i] = dstStrTemp[i].substring(0, dstStrTemp[i].length() - 1);
        }
      }

      bais.close();
      baos.close();
    } catch (Exception e) {
      return null;
    }
    System.gc();
    return dstStrTemp;
  }

  /**
   * Writes two flag/int pairs used when no GameUtils.player exists: the flag is true for the first
   * pair, or for both when cheat 2 is on, and the int is 99 when cheat 3 is on and 0 otherwise.
   */
  private static final void writeOptions(DataOutputStream o) {
    try {
      for (int i = 0; i < 2; i++) {
        // With no cheats this writes (true, 0) and then (false, 0).
        o.writeBoolean(cheatUnlocked[2] || i == 0);
        o.writeInt(cheatUnlocked[3] ? 99 : 0);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Keeps a single record in "alexaDA": every old record is deleted before the new one is added.
   * Layout: level byte, unlocked-levels byte, score int, then the player's own state or the
   * writeOptions defaults. Errors are printed and the save is skipped.
   */
  public static final void saveRecord() {
    try {
      RecordStore rs = RecordStore.openRecordStore("alexaDA", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);

      while (re.hasNextElement()) {
        rs.deleteRecord(re.nextRecordId());
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(baos);

      o.writeByte(gameLevel);
      o.writeByte(unlockedLevels);

      o.writeInt(score);

      if (GameUtils.player != null) {
        GameUtils.player.saveState(o);
      } else {
        writeOptions(o);
      }

      byte[] b = baos.toByteArray();

      rs.addRecord(b, 0, b.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads the first record in the order saveRecord wrote it. Opening without create makes a
   * missing store throw, and any exception returns false, which selectMenuItem treats as having no
   * save. nextRecord returns a copy of the bytes, so the store can be closed before parsing.
   */
  private static boolean loadRecord() {
    try {
      RecordStore rs = RecordStore.openRecordStore("alexaDA", false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
      rs.closeRecordStore();
      DataInputStream i = new DataInputStream(bais);

      gameLevel = i.readByte();
      unlockedLevels = i.readByte();

      score = i.readInt();

      // A player object is created if none exists, so loadState has a target.
      if (GameUtils.player == null) {
        GameUtils.player = new SaveData();
      }

      GameUtils.player.loadState(i);

      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Only during a running game and not while loading: clears all key state and marks the right
   * soft key held, the same input ellapsedFrameMillis sets after a stall of more than 5 s.
   */
  public final void hideNotify() {
    if (session != null && gameState == STATE_GAME && !loading) {
      clearKeys();
      keyHeld[KEY_RIGHT_SOFT_INDEX] = true;
    }
  }

  /**
   * Same key reset as hideNotify, applied when the canvas becomes visible again.
   */
  public final void showNotify() {

    if (session != null && gameState == STATE_GAME && !loading) {
      clearKeys();
      keyHeld[KEY_RIGHT_SOFT_INDEX] = true;
    }
  }

  /**
   * Until run() sets running, only a plain fill is drawn. While loading, only the bar is drawn
   * until the value reaches the total; then loading is cleared here and the frame goes on. An open
   * dialog replaces everything except the menu background.
   */
  public final void paint(Graphics g) {
    if (!running) {
      g.setColor(-16777216);
      g.fillRect(0, 0, 132, 176);
      return;
    }

    if (loading) {
      drawLoadingBar(g);
      if (loadingValue < loadingTotal) {
        return;
      }

      loading = false;
    }
    if (dialog != null) {
      drawBackground(g);
      dialog.paint(g);
      return;
    }

    switch (gameState) {
      case STATE_INTRO:
        drawIntro(g);
        break;

      case STATE_MENU:
        if (menuAssetsLoaded) {
          drawBackground(g);
          drawMenuPanel(g);
        }
        break;

      case STATE_GAME:
        drawGame(g);
        break;

      case STATE_CREDITS:
        drawCredits(g);
        break;

      case 4:
        break;

      default:
        g.setColor(-16777216);
        g.fillRect(0, 0, 132, 176);
        break;
    }
  }

  /**
   * cycle counts 0, 1, 2 every 300 ms, so the strings[50] caption under the logo shows for 300 ms
   * of every 900 ms.
   */
  private static void drawCredits(Graphics g) {
    int cycle = (int) ((System.currentTimeMillis() / 300) % 3);

    g.drawImage(imgLogo, GAME_BASE_X, GAME_BASE_Y, Graphics.TOP | Graphics.LEFT);

    switch (cycle) {
      case 0:
        g.setClip(0, 0, 132, 176);
        g.setColor(-4875716);
        g.fillRect(0, 160, 132, 16);
        font.drawTextBox(
            g,
            " - " + strings[50] + " - ",
            0,
            160,
            132,
            16,
            FONT_SPACING);
        break;
    }
  }

  private void drawIntro(Graphics g) {
    // introDrawn is false while drawing and true afterwards, so the PAUSE1 timer in updateIntro
    // waits until a paint has finished.
    introDrawn = false;

    switch (introState) {
      case INTRO_PAUSE1:
        if (GameMIDlet.hasZedSprite) {
          g.setColor(-6369778);
          g.fillRect(0, 0, 132, 176);
          g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setColor(-26368);
          g.fillRect(0, 0, 132, 176);
        }
        break;
      case INTRO_SCROLL:
        {
          // The four lines are the logo's box edges, each stretched by scrollInc >> 10 at both
          // ends, so the frame grows outward tick by tick.
          g.setColor(-16777216);

          if (GameMIDlet.hasZedSprite) {
            drawIconLines(
                g,
                logoX + logoWidth - 9,
                logoY + logoHeight,
                9);
          }

          g.drawLine(
              logoX - (scrollInc >> 10),
              logoY,
              logoX + logoWidth + (scrollInc >> 10),
              logoY);

          g.drawLine(
              logoX - (scrollInc >> 10),
              logoY + logoHeight,
              logoX + logoWidth + (scrollInc >> 10),
              logoY + logoHeight);

          g.drawLine(
              logoX,
              logoY - (scrollInc >> 10),
              logoX,
              logoY + logoHeight + (scrollInc >> 10));

          g.drawLine(
              logoX + logoWidth,
              logoY - (scrollInc >> 10),
              logoX + logoWidth,
              logoY + logoHeight + (scrollInc >> 10));

          break;
        }
    }

    introDrawn = true;
  }

  /**
   * Draws size rows going up from (x, y); row i runs from x + i to x + size, which forms a right
   * triangle with its right angle at (x + size, y).
   */
  private static void drawIconLines(Graphics g, int x, int y, int size) {
    for (int i = 0; i < size; i++) {
      g.drawLine(x + i, y - i, x + size, y - i);
    }
  }

  /**
   * The clip follows transitionHeight, so the panel opens from the top. The header appears from
   * FADE_IN and the list or stats from FADE_OUT, and only DONE opens the clip to the full screen.
   */
  private void drawMenuPanel(Graphics g) {
    switch (transitionPhase) {
      case TRANSITION_IDLE:
        g.setClip(0, 0, 132, transitionHeight + 1);
        break;
      case TRANSITION_FADE_IN:
        g.setClip(0, 0, 132, transitionHeight + 1);
        drawMenuHeader(g);
        break;
      case TRANSITION_WAIT:
        g.setClip(0, 0, 132, transitionHeight + 1);
        drawMenuHeader(g);
        break;
      case TRANSITION_FADE_OUT:
        g.setClip(0, 0, 132, transitionHeight + 1);
        drawMenuHeader(g);
        drawMenuOrStats(g);
        break;
      case TRANSITION_DONE:
        g.setClip(0, 0, 132, 176);
        drawMenuHeader(g);
        drawMenuOrStats(g);
        break;
    }
  }

  private static void drawMenuHeader(Graphics g) {
    // Passes the current time to the font, which got the header text, start time and speed from
    // updateTransition or skipTransition.
    font.drawTime(g, System.currentTimeMillis());
  }

  /**
   * Five rows at y 55, 71, 87, 103 and 119: labels strings[73] to strings[77] on the left, values
   * right-aligned at x 128. The first value is the fixed text "500".
   */
  private static void drawStatsScreen(Graphics g) {
    int y = 55;
    for (int i = 0; i < 5; i++) {
      g.setClip(0, 0, 132, 176);

      font.drawText(
          g,
          strings[73 + i],
          3,
          y,
          Graphics.TOP | Graphics.LEFT);

      switch (i) {
        case 0:
          font.drawText(g, "500", 128, y, Graphics.TOP | Graphics.RIGHT);
          break;
        case 1:
          font.drawText(
              g,
              String.valueOf(GameUtils.getShots()),
              128,
              y,
              Graphics.TOP | Graphics.RIGHT);
          break;
        case 2:
          font.drawText(
              g,
              String.valueOf(GameUtils.getHits()),
              128,
              y,
              Graphics.TOP | Graphics.RIGHT);
          break;
        case 3:
          font.drawText(
              g,
              String.valueOf(GameUtils.getKills()),
              128,
              y,
              Graphics.TOP | Graphics.RIGHT);
          break;
        case 4:
          font.drawText(
              g,
              String.valueOf(score),
              128,
              y,
              Graphics.TOP | Graphics.RIGHT);
          break;
      }
      y += 16;
    }
    drawSoftKeys(g, softKeyFlags);
  }

  private final void drawMenuOrStats(Graphics g) {
    switch (menuState) {
      case MENU_STATS:
        drawStatsScreen(g);
        break;

      default:
        drawMenuList(g);
        break;
    }
  }

  private final void drawMenuList(Graphics g) {
    int y = menuTopY;

    // Centres the text in the 12-pixel cursor: with a 10-pixel font row, middle is 1 and the
    // cursor starts 1 pixel above the text.
    int middle = (CURSOR_HEIGHT - font.rowHeight) >> 1;

    for (int i = menuStart; i <= menuEnd; i++) {
      if (i == menuSelection) {
        drawMenuCursor(g, 22, y - middle, 88);
      }

      g.setClip(0, 0, 132, 176);

      // Orientation items take their text from GameMIDlet.menuTitles by position; every other menu
      // looks up strings by item id.
      switch (menuState) {
        case MENU_ORIENTATION:
          font.drawText(g, GameMIDlet.menuTitles[i], 66, y, Graphics.TOP | Graphics.HCENTER);
          break;
        default:
          font.drawText(g, strings[currentMenuItems[i]], 66, y, Graphics.TOP | Graphics.HCENTER);
          break;
      }
      y += 16;
    }
    if (menuEnd < currentMenuItems.length) {
      Dialog.drawScrollArrows(g, -13925469);
    }

    drawSoftKeys(g, softKeyFlags);
  }

  private static void drawBackground(Graphics g) {
    if (imgBackground != null) {
      g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * The highlight colour marks locked levels in level select. The ranges are swapped once per
   * 1.5 s.
   */
  private void drawMenuCursor(Graphics g, int x, int y, int w) {
    long elapsed = System.currentTimeMillis() - cursorSwapTime;

    switch (menuState) {
      case MENU_SELECT_LEVEL:
        if (menuSelection >= unlockedLevels) {
          if (elapsed > 1500) {
            cursorSwapTime = System.currentTimeMillis();
            GameUtils.swapEnds(cursorRange3);
            GameUtils.swapEnds(cursorRange4);
          }
          g.setColor(-48128);
        } else {
          if (elapsed > 1500) {
            cursorSwapTime = System.currentTimeMillis();
            GameUtils.swapEnds(cursorRange1);
            GameUtils.swapEnds(cursorRange2);
          }
          g.setColor(-7973347);
        }
        break;

      default:
        if (elapsed > 1500) {
          cursorSwapTime = System.currentTimeMillis();
          GameUtils.swapEnds(cursorRange1);
          GameUtils.swapEnds(cursorRange2);
        }
        g.setColor(-7973347);
        break;
    }

    // A box around the item, plus short lines from x 2 to the box and from the box to x 129, level
    // with the box's middle (y + 6 of a 12-pixel box).
    g.drawRect(x, y, w, CURSOR_HEIGHT);
    g.drawLine(2, y + 6, x, y + 6);
    g.drawLine(x + w, y + 6, 129, y + 6);
  }

  /**
   * Bits 2, 4 and 8 all draw into the same box at x 96; bit 1 alone uses the left box.
   */
  public static void drawSoftKeys(Graphics g, int status) {
    g.setClip(0, 0, 132, 176);

    if ((status & 1) == 1) {
      font.drawTextBox(g, strings[32], 3, 163, 33, 13, FONT_SPACING);
    }
    if ((status & 2) == 2) {
      font.drawTextBox(g, strings[33], 96, 163, 33, 13, FONT_SPACING);
    }
    if ((status & 4) == 4) {
      font.drawTextBox(g, strings[34], 96, 163, 33, 13, FONT_SPACING);
    }
    if ((status & 8) == 8) {
      font.drawTextBox(g, strings[35], 96, 163, 33, 13, FONT_SPACING);
    }
  }

  /**
   * The fill width is loadingValue times 126 / loadingTotal, with the integer division done first.
   * A total of 10 gives 12 pixels a step and 120 when full; a total of 3 gives 42 a step and 126.
   * loadingTotal must not be zero while loading is set.
   */
  private static void drawLoadingBar(Graphics g) {
    g.setColor(-16777216);
    g.fillRect(0, 0, 132, 176);
    g.setClip(0, 0, 132, 176);
    g.setColor(-16777216);
    g.drawRect(2, LOADING_BAR_Y, 128, 6);
    g.setColor(-7973347);
    g.fillRect(
        LOADING_BAR_X,
        LOADING_BAR_Y + LOADING_BAR_STEP,
        loadingValue * (126 / loadingTotal),
        2);
  }

  /**
   * Runs on the event thread; it only records the key. Outside text mode, lastKeyTime is updated
   * here, while in text mode handleKeyCode keeps it for letter cycling.
   */
  public final void keyPressed(int keyCode) {
    if (running) {
      handleKeyCode(keyCode, true);
      if (!textInputMode) {
        lastKeyTime = GameUtils.now();
      }
    }
  }

  public final void keyReleased(int keyCode) {
    if (running) {
      int keyIndex = handleKeyCode(keyCode, false);

      switch (gameState) {
        case STATE_GAME:
          // The session gets the released slot, which is -1 for keys that map to no slot.
          session.keyAction(keyIndex);
          break;
        default:
          break;
      }
    }
  }

  private static void drawGame(Graphics g) {
    if (running && session != null) {
      // The offsets are negated so the session draws the world shifted by the view scroll, with
      // viewY added on the vertical.
      session.draw(g, -GameUtils.getOffsetX(), -session.getOffsetY() + GameUtils.viewY);
    }
  }

  private final void updateFrame() {
    frameTimeMillis += TICK_MILLIS;
    switch (gameState) {
      case STATE_INTRO:
        updateIntro();
        break;

      case STATE_MENU:
        // Calls playTrack again once more than 38 s (menu) or 1 s (game) have passed since
        // musicStartTime; playTrack resets that time.
        if (GameMIDlet.musicEnabled && System.currentTimeMillis() - musicStartTime > 38000) {
          playTrack(musicIntro);
        }

        // A pending request from requestMenu runs on the game thread here: assets are reloaded and
        // the menu changed, and the tick stops if that left the menu state.
        if (menuRequested) {
          unloadAll();
          loadMenuAssets();
          changeMenu(pendingMenu, pendingMenuFlags);
          menuRequested = false;

          if (gameState != STATE_MENU) {
            break;
          }
        }
        updateTransition();
        updateMenuInput();

        break;

      case STATE_GAME:
        if (GameMIDlet.musicEnabled && System.currentTimeMillis() - musicStartTime > 1000) {
          playTrack(musicGame);
        }
        session.updateInGame(TICK_MILLIS);
        break;

      case STATE_CREDITS:
        updateCredits();
        break;
    }
  }

  /**
   * Leaves the credits on a select key through checkPressedKeys, or after 5 s of tick time counted
   * from creditsStartTime.
   */
  private final void updateCredits() {
    checkPressedKeys();
    if (frameTimeMillis - creditsStartTime > TIME_CREDITS_PAUSE) {
      gameState = STATE_MENU;
      changeMenu(MENU_MAIN, (byte) 1);
      resetTransition();
    }
  }

  /**
   * A step of 2 skips INTRO_SCROLL.
   */
  private static void advanceIntro(int step) {
    introStepTime = frameTimeMillis;
    introState += step;
  }

  private void updateIntro() {
    switch (introState) {
      case INTRO_INIT:
        loadFont();
        loadBanner();
        advanceIntro(1);
        break;

      case INTRO_PAUSE1:
        if (introDrawn && frameTimeMillis - introStepTime > TIME_LOGO_PAUSE) {
          if (GameMIDlet.hasZedSprite) {
            advanceIntro(1);
          } else {
            advanceIntro(2);
          }
        }
        break;

      case INTRO_SCROLL:
        scrollInc += 2027;
        // Stops once the stretch passes both logoX and logoY. With logoX 37 and a smaller logoY,
        // that takes 20 ticks: 20 * 2027 = 40540, and 40540 >> 10 = 39.
        if ((scrollInc >> 10) > logoX && (scrollInc >> 10) > logoY) {
          advanceIntro(1);
          scrollInc = 0;
        }
        break;

      case INTRO_PAUSE2:
        {
          // loadStrings must run before skipTransition, which reads the title from strings.
          // skipTransition also overrides the reset that changeMenu starts, so menu 4 appears with
          // no animation.
          unloadBanner();
          loadMenuAssets();
          loadStrings();
          changeMenu((byte) 4, (byte) 1);
          gameState = STATE_MENU;
          skipTransition();
        }
        break;
    }
  }

  /**
   * Called once per loop pass in the game, after the ticks; a nonzero readInput result means keys
   * were filled in, and they are then applied.
   */
  private static void pollDevice() {
    byte[] keys = new byte[2];

    session.beginPoll();

    if (session.readInput(keys) != 0) {
      session.applyInput(keys);
    }
  }

  /**
   * Callable from game code: it stops the sound and switches to the menu state. The unload, reload
   * and menu change wait for the next menu tick, which uses whatever pendingMenu and
   * pendingMenuFlags hold at that point.
   */
  public static final void requestMenu() {
    SoundManager.getInstance().stop();
    gameState = STATE_MENU;
    menuRequested = true;
  }

  /**
   * Ids 8 to 11 run blocking dialogs and return without resetTransition; 8 leads to 9, which
   * starts the game if confirmed. MENU_STATS keeps the current item list. Any other id shows
   * menuItems[id]: with FLAG_MENU in flags the current menu is pushed first so the back key can
   * return, otherwise the stack is emptied.
   */
  private void changeMenu(byte menu, byte flags) {
    switch (menu) {
      case 8:
        if (1 == Dialog.runScreen(1, 0, strings[57].toCharArray(), strings[56].toCharArray(), font, this, 1)) {
          changeMenu((byte) 9, (byte) 1);
        }
        return;

      case 9:
        // Each level has its own intro text at strings[59 + gameLevel].
        if (1 == Dialog.runScreen(1, 0, strings[59 + gameLevel].toCharArray(), strings[58].toCharArray(), font, this, 1)) {
          startGame();
        }
        return;

      case 10:
        // Lose screen, then an optional upload with state 1 if the user agrees and the licence and
        // online checks pass; bonus is cleared and the main menu opens whatever the outcome.
        Dialog.runScreenWithImage(0, 5, strings[57].toCharArray(), strings[56].toCharArray(), font, this, 1, imgLose);

        if (GameMIDlet.networkEnabled
            && Dialog.runScreen(1, 0, netStrings[0].toCharArray(), strings[9].toCharArray(), font, this, 3) == 1
            && checkLicense()
            && checkOnline((byte) 1)) {
          Dialog.runScreen(0, 1, null, strings[22].toCharArray(), font, this, 1);
        }

        bonus = 0;
        changeMenu(MENU_MAIN, (byte) 1);

        return;

      case 11:
        // Ending screen with the version string, followed by the same optional upload; the bonus
        // and cheats are cleared before returning to the main menu.
        Dialog.runScreenWithImage(0, 4, (strings[28] + " V." + GameMIDlet.version + strings[29]).toCharArray(), strings[56].toCharArray(), font, this, 1, imgFin);
        if (GameMIDlet.networkEnabled
            && Dialog.runScreen(1, 0, netStrings[0].toCharArray(), strings[9].toCharArray(), font, this, 3) == 1
            && checkLicense()
            && checkOnline((byte) 1)) {
          Dialog.runScreen(0, 1, null, strings[22].toCharArray(), font, this, 1);
          changeMenu(MENU_MAIN, (byte) 1);
        }
        bonus = 0;
        resetCheats();
        changeMenu(MENU_MAIN, (byte) 1);
        return;

      case MENU_STATS:
        menuSelection = 0;
        menuStart = 0;
        menuState = menu;
        softKeyFlags = flags;
        break;

      default:
        if ((flags & FLAG_MENU) == FLAG_MENU) {
          pushMenu();
        } else {
          menuDepth = -1;
        }

        menuSelection = 0;
        menuStart = 0;

        menuState = menu;
        currentMenuItems = menuItems[menu];
        softKeyFlags = flags;

        computeMenuLayout();
        break;
    }
    resetTransition();
  }

  /**
   * Restarts the header animation, so the new menu's title types itself out.
   */
  private static void resetTransition() {
    transitionTime = System.currentTimeMillis();
    transitionPhase = TRANSITION_IDLE;
    transitionHeight = 22;
  }

  /**
   * Jumps the header straight to DONE at full height and sets the title text the way
   * updateTransition would. The intro and a select key during the animation use this to show the
   * menu at once.
   */
  public static final void skipTransition() {
    transitionTime = System.currentTimeMillis();
    transitionPhase = TRANSITION_DONE;
    transitionHeight = 153;

    String t;
    switch (menuState) {
      case MENU_MAIN:
        t = strings[0];
        break;
      case MENU_ORIENTATION:
        t = GameMIDlet.creditLines[GameMIDlet.creditIndex];
        break;
      case MENU_STATS:
        t = strings[72];
        break;
      default:
        t = strings[menuState];
    }

    font.setText(t, 13, 22, 103, 12, FONT_SPACING);
    font.setStartTime(transitionTime);
    font.setSpeed(15);
  }

  /**
   * Steps the menu header animation IDLE, FADE_IN, WAIT, FADE_OUT, DONE; each phase starts its
   * timer at change, and DONE is final until resetTransition or skipTransition.
   */
  private static void updateTransition() {
    long now = System.currentTimeMillis();
    long dt = now - transitionTime;

    switch (transitionPhase) {
      case TRANSITION_IDLE:
        // Each phase moves on as soon as the clock has advanced since it began; FADE_OUT needs
        // more than 1 ms.
        if (dt > 0) {
          transitionPhase = TRANSITION_FADE_IN;
          transitionTime = now;

          String t;
          switch (menuState) {
            case MENU_MAIN:
              t = strings[0];
              break;
            case MENU_ORIENTATION:
              t = GameMIDlet.creditLines[GameMIDlet.creditIndex];
              break;
            // Menu 6 takes its title from strings[9].
            case 6:
              t = strings[9];
              break;
            case MENU_STATS:
              t = strings[72];
              break;
            default:
              t = strings[menuState];
              break;
          }

          transitionHeight = 34;
          font.setText(t, 13, 22, 103, 12, FONT_SPACING);
          font.setStartTime(transitionTime);
          font.setSpeed(15);
        } else {
          transitionHeight = GameUtils.interpolate(22, 34, dt, 0);
        }
        break;

      case TRANSITION_FADE_IN:
        if (dt > 0) {
          transitionPhase = TRANSITION_WAIT;
          transitionTime = now;
        }
        break;

      case TRANSITION_WAIT:
        if (dt > 0) {
          transitionPhase = TRANSITION_FADE_OUT;
          transitionTime = now;
          transitionHeight = 153;
        } else {
          transitionHeight = GameUtils.interpolate(34, 153, dt, 0);
        }
        break;

      case TRANSITION_FADE_OUT:
        if (dt > 1) {
          transitionPhase = TRANSITION_DONE;
          transitionTime = now;
        }
        break;

      case TRANSITION_DONE:
        break;
    }
  }

  /**
   * Restores the top slot: the upper nibble gives menuStart and the lower nibble menuSelection, so
   * 0x23 gives start 2 and selection 3. Requires menuDepth >= 0.
   */
  private void popMenu() {
    menuStart = menuPosStack[menuDepth] >> 4;
    menuSelection = menuPosStack[menuDepth] & 0x0F;

    menuState = menuStack[menuDepth];
    currentMenuItems = menuItems[menuStack[menuDepth]];
    softKeyFlags = menuFlags[menuDepth];

    computeMenuLayout();
    resetTransition();

    menuDepth--;
  }

  /**
   * Centres up to six items of 12 pixels, with 4-pixel gaps, in a 112-pixel area that starts at y
   * 41. Six items: 6 * 12 + 5 * 4 = 92, (112 - 92) >> 1 = 10, so the top is 51. Two items: 28,
   * giving 41 + 42 = 83.
   */
  private void computeMenuLayout() {
    computeMenuRange();
    int len = currentMenuItems.length;
    if (len > MENU_ITEMS_PER_PAGE) {
      len = MENU_ITEMS_PER_PAGE;
    }

    // center the visible items vertically in the menu area
    menuTopY = 41 + (112 - (len * 12 + (len - 1) * 4) >> 1);
  }

  /**
   * Saves the current menu before changeMenu replaces it. The position is packed into one byte, so
   * menuStart and menuSelection return unchanged only while both stay within 0 to 15.
   */
  private void pushMenu() {
    menuDepth++;

    menuStack[menuDepth] = menuState;
    menuFlags[menuDepth] = softKeyFlags;

    // upper nibble: first visible item, lower nibble: selection
    menuPosStack[menuDepth] = (byte) (menuStart << 4);
    menuPosStack[menuDepth] |= menuSelection & 0x0F;
  }

  /**
   * menuEnd is the last visible index. Seven items from start 0: 0 + 5 < 7, so 6 - 1 = 5. Two
   * items: the count 2 is taken, giving 1.
   */
  private void computeMenuRange() {
    menuEnd = (menuStart + MENU_ITEMS_PER_PAGE - 1 < currentMenuItems.length)
        ? menuStart + MENU_ITEMS_PER_PAGE
        : currentMenuItems.length;
    menuEnd -= 1;
  }

  /**
   * Plays only when music is enabled, and records the start time that updateFrame uses to replay
   * the track.
   */
  private static void playTrack(int t) {
    if (GameMIDlet.musicEnabled) {
      SoundManager.getInstance().play(t);
      musicStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Leaves for the main menu if 5, the left soft key or fire was pressed this tick.
   */
  private final void checkPressedKeys() {
    int total = keyPressCount[KEY_NUM5_INDEX]
        + keyPressCount[KEY_LEFT_SOFT_INDEX]
        + keyPressCount[KEY_FIRE_INDEX];

    if (total > 0) {
      gameState = STATE_MENU;
      changeMenu(MENU_MAIN, (byte) 1);
      resetTransition();
    }
  }

  private final void updateMenuInput() {
    checkCheat();

    // Until the header is DONE, a select key only skips the animation, so that press does not also
    // pick an item.
    switch (transitionPhase) {
      case TRANSITION_IDLE:
      case TRANSITION_FADE_IN:
      case TRANSITION_WAIT:
      case TRANSITION_FADE_OUT:
        if (keyPressCount[KEY_LEFT_SOFT_INDEX] > 0
            || keyPressCount[KEY_FIRE_INDEX] > 0
            || keyPressCount[KEY_NUM5_INDEX] > 0) {
          skipTransition();
        }
        break;

      case TRANSITION_DONE:
        // Each press moves up one step; the window scrolls when the selection reaches the first
        // visible item, and both values stop at 0.
        int up = keyPressCount[KEY_UP_INDEX] + keyPressCount[KEY_NUM2_INDEX];
        while (up-- > 0) {
          menuSelection = (menuSelection - 1 >= 0) ? menuSelection - 1 : 0;
          if (menuSelection <= menuStart) {
            menuStart = (menuStart - 1 >= 0) ? menuStart - 1 : 0;
            computeMenuRange();
          }
        }

        // The window scrolls when the selection reaches the last visible item and more items
        // follow, with menuStart capped at length - 6. Example: 8 items showing 0 to 5; moving to
        // 5 sets start 1 and end 6.
        int down = keyPressCount[KEY_DOWN_INDEX] + keyPressCount[KEY_NUM8_INDEX];
        while (down-- > 0) {
          menuSelection = (menuSelection + 1 < currentMenuItems.length)
              ? menuSelection + 1
              : currentMenuItems.length - 1;
          if (menuSelection >= menuEnd && currentMenuItems.length > menuEnd + 1) {
            menuStart = (menuStart + 1 < currentMenuItems.length - MENU_ITEMS_PER_PAGE)
                ? menuStart + 1
                : currentMenuItems.length - MENU_ITEMS_PER_PAGE;
            computeMenuRange();
          }
        }

        // Back works only when a parent menu is on the stack.
        if (keyPressCount[KEY_RIGHT_SOFT_INDEX] > 0 && menuDepth >= 0) {
          popMenu();
        }

        if (keyPressCount[KEY_LEFT_SOFT_INDEX] > 0
            || keyPressCount[KEY_FIRE_INDEX] > 0
            || keyPressCount[KEY_NUM5_INDEX] > 0) {
          // The item's id doubles as its action code.
          selectMenuItem(currentMenuItems[menuSelection]);
        }
        break;
    }
  }

  /**
   * The order matters: sound stops and menu images are freed before the level loads, the player is
   * placed at the respawn point, and keys are cleared so menu presses do not carry into play.
   * gameState becomes STATE_GAME last, so paint and updateFrame only switch to the game once
   * everything is loaded.
   */
  private final void startGame() {
    SoundManager.getInstance().stop();
    unloadMenuAssets();
    loadLevelAndAssets(gameLevel);
    GameUtils.player.setPosition(GameUtils.respawnX, GameUtils.respawnY);
    clearKeys();
    session.state = 2;
    NetRequest.submit(0L, 1, 0, 0);
    gameState = STATE_GAME;
  }

  /**
   * keySelection is the chosen item's id. The orientation and stats menus act the same whichever
   * item is picked; elsewhere the id picks the action.
   */
  private void selectMenuItem(int keySelection) {
    if (menuState == MENU_ORIENTATION) {
      changeMenu((byte) 4, (byte) 1);
      return;
    }
    if (menuState == MENU_STATS) {
      // After the stats screen, level 3 leads to the ending dialog (11); any other level moves
      // gameLevel on and opens the next level's intro (9).
      if (gameLevel == 3) {
        changeMenu((byte) 11, (byte) 1);
        pendingMenu = 11;
        pendingMenuFlags = 1;
        return;
      }
      gameLevel++;
      changeMenu((byte) 9, (byte) 1);
      return;
    }
    switch (keySelection) {
      case 7:
        // With saved progress, menu 1 opens, otherwise level select. Flags 5 = 1 | FLAG_MENU: left
        // label, strings[34] on the right, and the current menu pushed.
        if (loadRecord()) {
          changeMenu((byte) 1, (byte) 5);
          return;
        }
        NetRequest.submit(0L, 0, 1, 0);
        changeMenu(MENU_SELECT_LEVEL, (byte) 5);
        return;
      case 8:
        changeMenu((byte) 2, (byte) 5);
        return;
      case 9:
        // Sends the tick time gathered so far, then starts counting again from zero.
        NetRequest.submit(frameTimeMillis, 0, 0, 0);
        frameTimeMillis = 0;
        changeMenu((byte) 6, (byte) 5);
        return;
      case 10:
        {
          // If the purchase is confirmed (result 1), the URL is opened and the switch is left;
          // refusal or any exception goes back to the main menu with item 3 selected.
          if (GameMIDlet.purchaseEnabled) {
            try {
              if (Dialog.runScreen(
                  1,
                  0,
                  strings[36].toCharArray(),
                  strings[10].toCharArray(),
                  font,
                  this,
                  3) == 1) {
                openPurchaseUrl();
                break;
              }
              changeMenu(MENU_MAIN, (byte) 1);
              menuSelection = 3;
              return;
            } catch (Exception e) {
              changeMenu(MENU_MAIN, (byte) 1);
              menuSelection = 3;
              return;
            }
          }
          Dialog.runScreen(
              0,
              0,
              strings[37].toCharArray(),
              strings[10].toCharArray(),
              font,
              this,
              1);
          changeMenu(MENU_MAIN, (byte) 1);
          menuSelection = 3;
          return;
        }
      case 11:
        changeMenu((byte) 5, (byte) 5);
        return;
      case 12:
        Dialog.runScreen(
            1,
            0,
            (strings[28] + " V." + GameMIDlet.version + strings[29]).toCharArray(),
            strings[12].toCharArray(),
            font,
            this,
            5);
        return;
      case 13:
        if (Dialog.runScreen(
            1,
            0,
            strings[38].toCharArray(),
            strings[13].toCharArray(),
            font,
            this,
            3) == 1) {
          // The run loop ends after the current pass and then destroys the MIDlet.
          exit = true;
          return;
        }
        break;
      case 14:
        // Resets progress: deletes the store, drops the player, resets levels to 1 (4 with cheat
        // 0), lives, level and score, and writes a fresh record. Level select then opens, and its
        // top stack slot is rewritten so back leads to the main menu; changeMenu with flags 5 has
        // just pushed, so menuDepth is at least 0.
        if (Dialog.runScreen(1, 0, strings[16].toCharArray(), null, font, this, 3) == 1) {
          GameMIDlet.deleteRecordStore("alexaDA");
          GameUtils.player = null;
          score = 0;
          unlockedLevels = cheatUnlocked[0] ? 4 : 1;
          NetRequest.submit(0L, 0, 1, 0);
          score = 0;
          gameLevel = 0;
          currentLives = MAX_LIVES;
          saveRecord();
          changeMenu(MENU_SELECT_LEVEL, (byte) 5);
          menuStack[menuDepth] = MENU_MAIN;
          menuFlags[menuDepth] = 1;
          return;
        }
        popMenu();
        return;
      case 15:
        // Selects the last unlocked level and scrolls it into view: 8 unlocked levels give
        // selection 7 and start 2. computeMenuLayout then recomputes the range.
        changeMenu(MENU_SELECT_LEVEL, (byte) 5);
        menuSelection = unlockedLevels - 1;
        if (menuSelection >= MENU_ITEMS_PER_PAGE) {
          menuStart = menuSelection - MENU_ITEMS_PER_PAGE + 1;
        }
        computeMenuLayout();
        return;
      case 17:
        changeMenu((byte) 4, (byte) 5);
        return;
      case 18:
        changeMenu(MENU_ORIENTATION, (byte) 5);
        return;
      case 19:
        // Turns music on. From a pushed menu it goes back; from the start-up menu 4, which the
        // intro opens without pushing, it goes on to the credits.
        SoundManager.getInstance().enabled = true;
        GameMIDlet.musicEnabled = true;
        playTrack(gameState != STATE_GAME ? musicIntro : musicGame);
        musicStartTime = System.currentTimeMillis();
        if (menuDepth >= 0) {
          popMenu();
          return;
        }
        creditsStartTime = frameTimeMillis;
        gameState = STATE_CREDITS;
        return;
      case 20:
        SoundManager.getInstance().enabled = false;
        GameMIDlet.musicEnabled = false;
        SoundManager.getInstance().stop();
        if (menuDepth >= 0) {
          popMenu();
          return;
        }
        creditsStartTime = frameTimeMillis;
        gameState = STATE_CREDITS;
        return;
      case 21:
        {
          // Runs the licence and online checks with state 3. The menu only changes on a failed
          // check or a confirmed result dialog; otherwise the current menu stays.
          if (GameMIDlet.networkEnabled) {
            if (checkLicense()) {
              if (checkOnline((byte) 3)) {
                switch (Dialog.runScreen(
                    1,
                    1,
                    null,
                    strings[21].toCharArray(),
                    font,
                    this,
                    1)) {
                  case 1:
                    changeMenu(MENU_MAIN, (byte) 1);
                }
              }
            } else {
              changeMenu(MENU_MAIN, (byte) 1);
            }
          } else {
            changeMenu(MENU_MAIN, (byte) 1);
          }
          break;
        }
      case 22:
        {
          // Same flow as case 21, using upload state 1 and the strings[22] result text.
          if (GameMIDlet.networkEnabled) {
            if (checkLicense()) {
              if (checkOnline((byte) 1)) {
                switch (Dialog.runScreen(
                    1,
                    1,
                    null,
                    strings[22].toCharArray(),
                    font,
                    this,
                    1)) {
                  case 1:
                    changeMenu(MENU_MAIN, (byte) 1);
                }
              }
            } else {
              changeMenu(MENU_MAIN, (byte) 1);
            }
          } else {
            changeMenu(MENU_MAIN, (byte) 1);
          }
          break;
        }
      case 23:
        Dialog.runScreen(1, 0, strings[39].toCharArray(), strings[53].toCharArray(), font, this, 5);
        return;
      case 24:
        Dialog.runScreen(1, 0, strings[40].toCharArray(), strings[54].toCharArray(), font, this, 5);
        return;
      case 25:
        Dialog.runScreen(1, 0, strings[41].toCharArray(), strings[55].toCharArray(), font, this, 5);
        return;
      case 31:
        // Return from the game: frees the game and level, reloads the menu images, empties the
        // stack and restarts the menu music.
        unloadAll();
        loadMenuAssets();
        gameState = STATE_MENU;
        menuDepth = -1;
        changeMenu(MENU_MAIN, (byte) 1);
        playTrack(musicIntro);
        return;
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
        // Level items: the position in the list is the level number. Level 0 first shows the
        // general intro dialog (8), and other levels go straight to their own intro (9).
        if (menuSelection < unlockedLevels) {
          gameLevel = (byte) menuSelection;
          switch (gameLevel) {
            case 0:
              changeMenu((byte) 8, (byte) 1);
              break;

            default:
              changeMenu((byte) 9, (byte) 1);
              break;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Each pass adds the clamped elapsed time to timeAccum and runs ticks while more than 60 ms
   * remain, so the leftover stays at most 60 and one pass runs at most three ticks (60 + 140 =
   * 200: ticks at 200, 140 and 80). It paints only after at least one tick.
   */
  public final void run() {
    lastFrameTime = System.currentTimeMillis();
    timeAccum = 0;
    running = true;

    while (running) {
      frameUpdated = false;

      timeAccum = (int) (timeAccum + ellapsedFrameMillis());

      ticks = 0;
      while (timeAccum > TICK_MILLIS && running) {
        // Presses that arrived between passes reach the first tick only; later ticks in the same
        // pass see zero counts.
        updateKeyState();
        updateFrame();
        timeAccum -= TICK_MILLIS;
        ticks++;
        frameUpdated = true;
      }

      if (frameUpdated) {
        if (gameState == STATE_GAME) {
          pollDevice();
        }

        repaint();
        serviceRepaints();
      }

      if (exit) {
        break;
      }
    }

    // Runs once the loop has ended, but only for a quit; a stop through running = false does not
    // destroy the MIDlet.
    if (exit) {
      GameMIDlet.midlet.destroy();
    }
  }

  /**
   * Returns the real time since the last call, capped at 140 ms so a stall does not cause a burst
   * of ticks. A gap over 5 s during a game clears the keys and holds the right soft key, like
   * hideNotify.
   */
  public static long ellapsedFrameMillis() {
    final long now = System.currentTimeMillis();
    final long dt = now - lastFrameTime;
    lastFrameTime = now;
    totalMillis += dt;
    if (dt > 5000 && session != null && gameState == STATE_GAME) {
      clearKeys();
      keyHeld[KEY_RIGHT_SOFT_INDEX] = true;
    }

    if (dt < 140) {
      return dt;
    }
    return 140;
  }

  // index into NUMPAD_CHARS for a numeric key code
  private static int mapKeyToIndex(final int cmd) {
    switch (cmd) {
      case '#':
        return 11;
      case '*':
        return 10;
      case '0':
        return 0;
      case '1':
        return 1;
      case '2':
        return 2;
      case '3':
        return 3;
      case '4':
        return 4;
      case '5':
        return 5;
      case '6':
        return 6;
      case '7':
        return 7;
      case '8':
        return 8;
      case '9':
        return 9;
    }
    return -1;
  }

  /**
   * First asks GameKeyMap.map for a game action, where results 0 to 6 and 9 pick a slot. Failing
   * that, the characters '0' to '9', '*' and '#' pick one. Any other code gives -1 and changes no
   * key state; the slot is returned for keyReleased.
   */
  private static int handleKeyCode(final int cmd, final boolean isDown) {
    int keyIndex = -1;
    switch (GameKeyMap.map(cmd)) {
      case 0:
        keyIndex = KEY_LEFT_SOFT_INDEX;
        break;
      case 1:
        keyIndex = KEY_RIGHT_SOFT_INDEX;
        break;
      case 2:
        keyIndex = KEY_FIRE_INDEX;
        break;
      case 3:
        keyIndex = KEY_RIGHT_INDEX;
        break;
      case 4:
        keyIndex = KEY_LEFT_INDEX;
        break;
      case 5:
        keyIndex = KEY_UP_INDEX;
        break;
      case 6:
        keyIndex = KEY_DOWN_INDEX;
        break;
      case 9:
        keyIndex = KEY_CLEAR_INDEX;
        break;
    }
    if (keyIndex == -1) {
      switch (cmd) {
        case '#':
          keyIndex = KEY_POUND_INDEX;
          break;
        case '*':
          keyIndex = KEY_ASTERISK_INDEX;
          break;
        case '0':
          keyIndex = KEY_NUM0_INDEX;
          break;
        case '1':
          keyIndex = KEY_NUM1_INDEX;
          break;
        case '2':
          keyIndex = KEY_NUM2_INDEX;
          break;
        case '3':
          keyIndex = KEY_NUM3_INDEX;
          break;
        case '4':
          keyIndex = KEY_NUM4_INDEX;
          break;
        case '5':
          keyIndex = KEY_NUM5_INDEX;
          break;
        case '6':
          keyIndex = KEY_NUM6_INDEX;
          break;
        case '7':
          keyIndex = KEY_NUM7_INDEX;
          break;
        case '8':
          keyIndex = KEY_NUM8_INDEX;
          break;
        case '9':
          keyIndex = KEY_NUM9_INDEX;
          break;
      }
    }
    if (keyIndex != -1) {
      keyHeld[keyIndex] = isDown;
    }

    if (isDown) {
      if (keyIndex != -1) {
        // Counts the press for the next tick; updateKeyState moves it into keyPressCount.
        keyBuffer[keyIndex]++;
      }
      if (textInputMode) {
        // Key code 9 erases the last typed character.
        if (cmd == 9) {
          if (typedText.length() > 0) {
            typedText.deleteCharAt(typedText.length() - 1);
          }
        }

        int numpadGroup;
        if ((numpadGroup = mapKeyToIndex(cmd)) != -1) {
          if (keyIndex != -1) {
            // Digit presses in text mode are taken back out of the count, so typing does not also
            // act as menu input.
            keyBuffer[keyIndex]--;
          }

          long currentTime = System.currentTimeMillis();
          char[] chars = NUMPAD_CHARS[numpadGroup];

          // Example: '2' pressed three times within 500 ms gives A, then B, then C, each replacing
          // the last; a fourth press gives '2'. A pause of 500 ms or more, or a different key,
          // starts a new character.
          if (chars.length != 0) {
            // repeated presses of the same key cycle through its letters
            if (currentTime - lastKeyTime < 500 && lastKey == cmd) {
              charIndex = (charIndex + 1) % chars.length;
              typedText.deleteCharAt(typedText.length() - 1);
            } else {
              charIndex = 0;
            }

            // The length limit only blocks new characters; cycling an existing one still works at
            // the limit because the old character was removed first. A press that typed nothing
            // leaves the last letter to the key that typed it.
            if (typedText.length() < maxTextLength) {
              typedText.append(chars[charIndex]);
              lastKeyTime = currentTime;
              lastKey = cmd;
            }
          }
        }
      }
    }

    return keyIndex;
  }

  /**
   * Called at the start of every tick from run(). The counts move from keyBuffer, which key events
   * add to, into keyPressCount, and the buffer is emptied.
   */
  public static final void updateKeyState() {
    for (int i = 0; i < KEY_COUNT; i++) {
      keyPressCount[i] = 0;
    }

    for (int i = 0; i < KEY_COUNT; i++) {
      keyPressCount[i] = keyBuffer[i];
      keyBuffer[i] = 0;
    }
  }

  /**
   * Drops pending, current and held state for every slot, so no press carries over to the next
   * tick.
   */
  static void clearKeys() {
    for (int i = 0; i < KEY_COUNT; i++) {
      keyBuffer[i] = 0;
      keyPressCount[i] = 0;
      keyHeld[i] = false;
    }
  }

  /**
   * Request body: the state byte, then NetRequest's own prepared data, a fixed byte 5, the device
   * id and version each through encodeField, and then bonus and unlockedLevels as ints.
   */
  private static void writeState(byte state, DataOutputStream o)
      throws IOException {
    o.writeByte(state);
    NetRequest.prepare();
    NetRequest.writeTo(o);
    o.writeByte(5);
    o.write(GameMIDlet.encodeField(GameMIDlet.deviceId));
    o.write(GameMIDlet.encodeField(GameMIDlet.version));
    o.writeInt(bonus);
    o.writeInt(unlockedLevels);
  }

  /**
   * Reads the reply to a state upload: a count byte, and when it is not zero the total record count
   * (an int) and that many entries of index, name, a 3-byte code, a time and one int that is
   * skipped.
   */
  private boolean readSaveRecords(ByteArrayInputStream bais)
      throws IOException {
    int recordCount;
    DataInputStream i = new DataInputStream(bais);

    if ((recordCount = i.readByte()) == 0) {
      saveRecords = new SaveRecord[0];
    }

    if (recordCount != 0) {
      saveCount = i.readInt();

      saveRecords = new SaveRecord[recordCount];
      for (int j = 0; j < saveRecords.length; j++) {
        saveRecords[j] = new SaveRecord();
        saveRecords[j].index = i.readInt();
        // readString reads from bais directly; DataInputStream has no buffer of its own, so both
        // readers share the same position.
        saveRecords[j].name = GameMIDlet.readString(bais);
        byte[] codeBuffer = new byte[3];
        i.read(codeBuffer);
        saveRecords[j].code = new String(codeBuffer);
        saveRecords[j].time = i.readLong();
        i.readInt();
      }
    }

    return true;
  }

  /**
   * Yes/no question under the strings[9] title; callers treat a result of 2 as a refusal.
   */
  private int askDialog(String text) {
    return Dialog.runScreen(
        1,
        0,
        text.toCharArray(),
        strings[9].toCharArray(),
        font,
        this,
        3);
  }

  /**
   * Blocks behind a netStrings[6] wait dialog while thread t runs the request; callers read
   * connection.status afterwards.
   */
  private void runConnection(Thread t) throws Exception {
    Dialog.runAndWait(netStrings[6].toCharArray(), font, t, this);
  }

  private void showError(String msg) {
    Dialog.runScreen(
        0, 0, msg.toCharArray(), strings[9].toCharArray(), font, this, 1);
  }

  private String promptText(String msg, int inputType, int maxLength) {
       return Dialog.inputText(msg.toCharArray(), strings[9].toCharArray(), font, this);
  }

  /**
   * Closes the input and then the connection; it accepts a null request or null parts, and a close
   * failure is only printed.
   */
  private static void closeConnection(NetRequest nr) {
    if (nr != null && nr.input != null) {
      try {
        nr.input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (nr != null && nr.connection != null) {
      try {
        nr.connection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    System.gc();
  }

  /**
   * A stored key returns true at once; otherwise the user is asked, and 2 means no. Each attempt
   * runs a type-3 request on its own thread. Status 0 passes to requestLicense for a key typed by
   * the user, and other statuses go to handleConnectResult. The loop repeats while no key is
   * stored; once a key exists it is saved and true is returned, and when handleConnectResult says
   * stop with no key, break connect leads to false.
   */
  private boolean checkLicense() {
    if (!GameMIDlet.licenseKey.equals("")) {
      return true;
    }

    if (askDialog(netStrings[2]) == 2) {
      return false;
    }

    NetRequest connection = null;
    connect:
    {
      try {
        boolean done = false;
        do {
          if (done) {
            break connect;
          }
          connection = new NetRequest(3, new ByteArrayOutputStream());
          Thread t = new Thread(connection);
          t.start();

          runConnection(t);
          if (connection.status == 0) {
            closeConnection(connection);
            return requestLicense();
          }

          done = handleConnectResult(connection);
          closeConnection(connection);
        } while (GameMIDlet.licenseKey.equals(""));
        GameMIDlet.storeLicense();
        return true;
      } catch (Exception e) {
        showError(new StringBuffer().append(AUTH_FAILED_MSG).append(netStrings[7]).toString());
        closeConnection(connection);
        return false;
      }
    }
    closeConnection(connection);
    return false;
  }

  /**
   * An empty entry gives false without contacting the server.
   */
  private boolean requestLicense() {
    GameMIDlet.pendingKey = promptText(netStrings[5], 3, 14);
    if (!GameMIDlet.pendingKey.equals("")) {
      return sendLicenseKey();
    }
    return false;
  }

  /**
   * The typed key is written into the request body before the thread starts, so the body is
   * complete when the request runs. Status 0 accepts the key and stores it; other statuses go to
   * handleConnectResult until it says stop.
   */
  private boolean sendLicenseKey() {
    NetRequest connection = null;

    try {
      boolean done = false;
      while (!done) {
        connection = new NetRequest(2, new ByteArrayOutputStream());
        Thread t = new Thread(connection);

        connection.output.write(GameMIDlet.pendingKey.getBytes());
        t.start();

        runConnection(t);
        if (connection.status == 0) {
          GameMIDlet.licenseKey = GameMIDlet.pendingKey;
          GameMIDlet.storeLicense();
          closeConnection(connection);
          return true;
        }
        done = handleConnectResult(connection);
        closeConnection(connection);
      }
    } catch (Exception e) {
      showError(new StringBuffer().append(DEVICE_SEND_FAILED_MSG).append(netStrings[7]).toString());
      closeConnection(connection);
      return false;
    }

    closeConnection(connection);
    return false;
  }

  /**
   * Uploads the state from writeState and, on status 0, parses the reply into saveRecords. Other
   * statuses repeat the request until handleConnectResult says stop.
   */
  private boolean checkOnline(byte state) {
    NetRequest connection = null;

    try {
      boolean done = false;
      while (!done) {
        connection = new NetRequest(0, new ByteArrayOutputStream());

        Thread t = new Thread(connection);

        DataOutputStream o = new DataOutputStream(connection.output);

        writeState(state, o);

        t.start();

        runConnection(t);
        o.close();

        if (connection.status == 0) {
          boolean result = readSaveRecords(connection.input);
          closeConnection(connection);
          return result;
        }
        done = handleConnectResult(connection);
        closeConnection(connection);
      }
    } catch (Exception e) {
      showError(new StringBuffer().append(DEVICE_REQ_FAILED_MSG).append(netStrings[7]).toString());
      closeConnection(connection);
      return false;
    }
    closeConnection(connection);
    return false;
  }

  // returns true when the request should not be repeated
  private boolean handleConnectResult(NetRequest nr) throws Exception {
    // Statuses 1 and 5 show a message and stop, and 2 also asks for a new key. Status 3 offers a
    // key read from the reply: refusal asks for another and stops, acceptance returns false so the
    // caller repeats. Status 4 stores the key from the reply. For 6 and any other status, refusing
    // a retry stops.
    switch (nr.status) {
      case 1:
        showError(netStrings[9]);
        return true;

      case 2:
        showError(netStrings[10]);
        requestLicense();
        return true;

      case 3:
        GameMIDlet.pendingKey = GameMIDlet.readString(nr.input).toUpperCase();
        if ((askDialog(
                    new StringBuffer().append(netStrings[11])
                        .append(" ")
                        .append(GameMIDlet.pendingKey).toString()))
                == 2) {
          requestLicense();
          return true;
        }
        break;

      case 4:
        GameMIDlet.licenseKey = GameMIDlet.readString(nr.input).toUpperCase();
        GameMIDlet.storeLicense();

        showError(
            new StringBuffer().append(netStrings[13])
                .append(" ")
                .append(GameMIDlet.licenseKey).toString());
        return true;

      case 5:
        showError(netStrings[12]);
        GameMIDlet.pendingKey = "";
        return true;

      case 6:
        if ((askDialog(
                    new StringBuffer().append(String.valueOf((byte) nr.input.read()))
                        .append(": ")
                        .append(netStrings[7])
                        .append(". ")
                        .append(netStrings[14]).toString()))
                == 2) {
          return true;
        }
        break;

      default:
        {
          if ((askDialog(
                      new StringBuffer().append(netStrings[7])
                          .append(". ")
                          .append(netStrings[14]).toString()))
                  == 2) {
            return true;
          }
        }
    }
    return false;
  }

  /**
   * purchaseCode is split into a 3-digit decimal prefix, written as a short, and hex text after
   * it, written as raw bytes; fixed bytes 134 and 1 and the int 1001 follow. The packed,
   * URL-encoded bytes become the dat parameter of purchaseUrl, which platformRequest hands to the
   * device. Clearing running stops the loop in run(). A non-numeric prefix throws
   * NumberFormatException, which passes to the caller.
   */
  private static void openPurchaseUrl() throws Exception {
    try {
      int publisherChecksum = Integer.parseInt(GameMIDlet.purchaseCode.substring(0, 3));
      byte[] blockSignature = hexToBytes(GameMIDlet.purchaseCode.substring(3));

      ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
      DataOutputStream requestOut = new DataOutputStream(requestBuffer);
      requestOut.writeShort(publisherChecksum);
      requestOut.write(blockSignature);
      requestOut.write(134);
      requestOut.write(1);
      requestOut.writeInt(1001);

      String encodedData = GameMIDlet.urlEncode(GameMIDlet.packBytes(requestBuffer.toByteArray()), false);
      ((MIDlet) GameMIDlet.midlet).platformRequest(new StringBuffer().append(GameMIDlet.purchaseUrl).append("?dat=").append(encodedData).toString());
      running = false;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads pairs of hex digits: "0aff" gives {10, -1}. With an odd length, the last character is
   * ignored.
   */
  private static byte[] hexToBytes(String s) {
    byte[] buffer = new byte[s.length() / 2];
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
    }
    return buffer;
  }
}

/*
 * Runs a territory-claiming arcade game on a fixed 240x320 full-screen GameCanvas. A worker thread
 * in run ticks every 40 ms, and the static screenMode selects what each tick, each key or pointer
 * event and each paint does. Key and pointer handlers turn input into flags and a keyState bit
 * set: handleKeyEvent serves the menu, paged text, in-game menu and gallery screens, and
 * handleKeyAction serves play and the result screens. During play the tick moves the player and
 * feeds its path to the Trail in board. claimArea then splits the field, keeps the side with fewer
 * enemies in the Territory in region, and paints that part of a level picture into the offscreen
 * image. Settings, one saved game and the high scores persist in record stores A, C and B, and
 * most state sits in static fields and fixed-size slot arrays where -1979 marks a free slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable for the tick thread and PlayerListener so the sound-effect players report
 * their start and end of media back to playerUpdate.
 */
final class XonixGame extends GameCanvas
  implements Renderable, Runnable, PlayerListener
{
  /**
   * Drawn centred in modes 1, 2 and 16 when not null; run loads /s.jpg into it once the first 3000
   * ms countdown ends.
   */
  static Image splashImage;
  private static Image gameOverImage;
  private static Image backgroundImage;
  private static Image levelFailedImage;
  private static Image levelUpImage;
  private static Image pausedImage;
  private static StringBuffer textBuffer;
  /**
   * Eighteen image slots filled from /0.png to /17.png in mode 16. Slot 0 is a strip of ten digit
   * glyphs and slots 8 to 17 are player animation frames. The four arrays below hold transformed
   * copies of each image under the same index.
   */
  private Image[] tileImages = new Image[18];
  private Image[] tileImagesFlipped = new Image[18];
  private Image[] tileImagesMirrored = new Image[18];
  private Image[] tileImagesRotated = new Image[18];
  private Image[] tileImagesInverted = new Image[18];
  /**
   * Progress of the mode-16 image load, read by paint to size the loading bar.
   */
  private int loadTotal = 0;
  private int loadIndex = 0;
  /**
   * Player animation counter; drawMenuScreen steps it from 8 to 17 and wraps back to 8, one step
   * per paint.
   */
  private int animFrame = 8;
  /**
   * Set by each key and pointer press and cleared by repaintNow; drawMenuScreen branches on it
   * when drawing the player.
   */
  private boolean repaintSkipped = false;
  /**
   * Which on-screen arrow is held: 0 none, 1 up, 2 down, 3 left, 4 right. drawTouchButtons shows
   * the pressed image for it, and pointerReleased resets it to 0.
   */
  private int pressedButton;
  /**
   * Player image size, taken from the last slot from 8 to 17 that initSprites reads without error;
   * used by the pickup and bullet hit tests and the power ring.
   */
  private static int tileWidth;
  private static int tileHeight;
  private static int tileHalfWidth;
  private static int tileHalfHeight;
  /**
   * Ordinary enemies are drawn from these five orientations of tile image 2, chosen by enemyDir: 4
   * uses slot 4, 5 slot 1, 6 slot 2, 7 slot 3. spriteWidth and spriteHeight also size every
   * enemy's hit box.
   */
  private static Sprite[] sprites;
  private static int spriteWidth;
  private static int spriteHeight;
  private static int spriteHalfWidth;
  private static int spriteHalfHeight;
  /**
   * Same layout built from tile image 3, drawn only for an enemy whose enemySpecial is 1.
   */
  private static Sprite[] enemySprites;
  private static int enemySpriteWidth;
  private static int enemySpriteHeight;
  private static int enemySpriteHalfWidth;
  private static int enemySpriteHalfHeight;
  /**
   * Four-frame strip from tile image 4; the frame shown equals pickupType.
   */
  private static Sprite cursorSprite;
  private static int cursorSpriteWidth;
  private static int cursorSpriteHeight;
  private static int cursorSpriteHalfWidth;
  private static int cursorSpriteHalfHeight;
  /**
   * Four-frame strip from tile image 7; the HUD uses frames 3, 1 and 0 as the icons before the
   * percentage, the level and the lives.
   */
  private static Sprite hudSprite;
  private static int hudSpriteHeight;
  private static int hudSpriteHalfHeight;
  /**
   * Filled by getText so each key is read from /s.b only once; loadStringResource itself keeps
   * nothing.
   */
  private Hashtable stringCache = new Hashtable();
  private static Font font;
  private static int textBaseline;
  /**
   * Current screen. The run loop, both input paths and paint all switch on it, and a case hands
   * control to the next screen by setting it.
   */
  private static int screenMode;
  /**
   * Milliseconds left on the splash and loading screens. Each tick subtracts 40, and the select
   * key sets it to 0 to skip the wait.
   */
  private static int screenTimer;
  /**
   * Time of the last processed tick; run does no work until at least 40 ms have passed since it.
   */
  private static long lastFrameTime;
  /**
   * The loop in run exits as soon as this no longer names the running thread, so setting it to
   * null stops the loop.
   */
  private Thread gameThread;
  /**
   * Input flags recomputed by updateKeyFlags from the last key code and gameAction; each is true
   * only while keyHeld is.
   */
  private static boolean softLeftPressed;
  private static boolean softRightPressed;
  private static boolean selectPressed;
  private static boolean leftPressed;
  private static boolean rightPressed;
  private static boolean upPressed;
  private static boolean downPressed;
  /**
   * Set when a press in mode 20 lands on the left or right arrow; pointerReleased pages the
   * gallery only if the release lands on that same arrow.
   */
  private boolean prevTouched;
  private boolean nextTouched;
  /**
   * y of the last pointer press, the reference point for drag direction in pointerDragged.
   */
  private int pointerY;
  /**
   * Horizontal inset of the menu highlight bars. drawBackground sets it to 48 and menuRightInset
   * to twice that, so bars span x 48 to 192; until then both are 0 and bars span the full width.
   */
  private int menuLeft = 0;
  private int menuRightInset = 0;
  /**
   * Geometry of the last soft-key bar drawn by drawButton, which pointerReleased tests taps
   * against; barX holds the x of whichever bar was drawn last.
   */
  private static int barX;
  static int barHeight;
  static int barWidth;
  /**
   * Holds the y of the first drawn menu row and the row height, stored by paintMode so that
   * pointerPressed can turn a tap's y into a row index.
   */
  private int menuItemX;
  private int menuItemHeight;
  private int initialWidth = 240;
  private boolean ready;
  /**
   * Persisted in record store A by saveSettings. sfxVolume and musicVolume are passed to
   * VolumeControl.setLevel, whose range is 0 to 100.
   */
  private static boolean soundEnabled;
  private static byte sfxVolume;
  private static boolean musicEnabled;
  private static byte musicVolume;
  private static RecordStore prefsStore;
  private static RecordStore saveStore;
  /**
   * Parallel vectors of high-score names and Integer values, kept aligned by sortScores and
   * trimmed to five entries.
   */
  private Vector scoreNames;
  private Vector scoreValues;
  /**
   * Particle pool of 200 slots, where sparkX of -1979 marks a free slot. Velocity is in tenths of
   * a pixel per tick, and sparkAx and sparkAy are added to it every tick.
   */
  private static int[] sparkX;
  private static int[] sparkY;
  private static int[] sparkVx;
  private static int[] sparkVy;
  private static int[] sparkAx;
  private static int[] sparkAy;
  private static int[] sparkColor;
  private static int[] sparkSize;
  private static int[] sparkLife;
  private static Random random;
  private int sfxCooldown;
  /**
   * Two sound-effect slots. sfxSources remembers which resource each slot's player was built from,
   * and playerUpdate keeps sfxPlaying.
   */
  private Player[] sfxPlayers;
  private String[] sfxSources;
  private boolean[] sfxPlaying;
  /**
   * At most one music player; playMusic stops the previous one before creating the next.
   */
  private Player musicPlayer;
  /**
   * High-score screen, created on demand by createMenu and dropped again by showMainMenu or when a
   * score does not qualify.
   */
  private HighScoreCanvas menu;
  /**
   * Player centre in screen pixels, moved by stepX or stepY per tick.
   */
  private static int playerX;
  private static int playerY;
  /**
   * 0 up, 1 left, 2 down, 3 right, as set by the movement branches in run.
   */
  private static int playerDir;
  private static int lives;
  /**
   * While true, powerTimer counts down 40 ms per tick, enemies touching the trail and bullets do
   * no harm, and the trail is drawn dotted.
   */
  private static boolean powerActive;
  private static int powerTimer;
  /**
   * Pixels the next horizontal or vertical move covers: normally 2, cut to 1 to land exactly on
   * column 239 or row 319.
   */
  private static int stepX;
  private static int stepY;
  /**
   * Twelve enemy slots, free when enemyX is -1979. enemyDir 0 to 7 selects the per-tick step in
   * moveEnemies, and enemySpecial 1 marks the enemy that fires bullets.
   */
  private static int[] enemyX;
  private static int[] enemyY;
  private static int[] enemyDir;
  private static int[] enemySpecial;
  private static int[] enemyFrame;
  /**
   * Firing cycle of the special enemy in ms, one pair for all slots; bonusState 1 means it has
   * just fired and stands still.
   */
  private static int bonusTimer;
  private static int bonusState;
  /**
   * Countdown to the next pickup appearing or the shown one vanishing; pickupX of -1979 means none
   * is shown.
   */
  private static int pickupTimer;
  private static int pickupX;
  private static int pickupY;
  private static int pickupType;
  /**
   * Eight bullet slots, free when bulletX is -1979; each bullet moves 3 px per tick along
   * bulletDir.
   */
  private static int[] bulletX;
  private static int[] bulletY;
  private static int[] bulletDir;
  /**
   * Makes the mode-16 image load happen only once, even if mode 16 runs again.
   */
  private static boolean assetsLoaded;
  /**
   * Refreshed from record store C by beginGame. When false, main menu item 0 is hidden and the
   * menu highlight never goes below 1.
   */
  private static boolean hasSavedGame;
  /**
   * Height of the HUD strip and top edge of the playfield, computed in initSprites from the digit
   * image height.
   */
  private static int hudTop;
  /**
   * Current level picture. It is painted into claimed rectangles on offscreen, shown whole after a
   * level is won, and reused by the gallery.
   */
  private static Image imgPicture;
  private static boolean showEntirePic;
  /**
   * Gallery position, 0 to unlockedLevels - 1, selecting /b<index>.jpg.
   */
  private static int galleryIndex;
  /**
   * Count of level pictures unlocked, persisted in store A; claimArea raises it to bgIndex + 1
   * when a level is won.
   */
  private static int unlockedLevels;
  /**
   * Copies of the keyState direction bits, taken at the start of each play tick.
   */
  private static boolean moveLeft;
  private static boolean moveRight;
  private static boolean moveUp;
  private static boolean moveDown;
  private static int digitWidth;
  private static int hudHeight;
  /**
   * Zero-based level. It sets the enemy count, the flat colour (level % 10), the picture (level %
   * 6), and whether a special enemy appears (level % 3 == 2).
   */
  private static int level;
  /**
   * Score at the start of the current level; saveGame writes this value, not score.
   */
  private static int savedScore;
  /**
   * Milliseconds left in the level, starting at 90000. Each tick subtracts 40, and loseLife runs
   * once it reaches 0.
   */
  private static int timeRemaining;
  /**
   * Set whenever a HUD value changes; drawMenuScreen repaints the HUD strip only then, and clears
   * it.
   */
  private static boolean needRedraw;
  private static int score;
  /**
   * Scratch rectangle reused for every enemy hit box, so its contents hold only until the next
   * enemy is measured.
   */
  private static Rect rect;
  /**
   * board is asked about the border and the trail; region is asked about claimed area and whether
   * a point lies inside it.
   */
  private static Trail board;
  private static Territory region;
  /**
   * Playfield area in pixels, 240 * (320 - hudTop); percentages divide by totalArea / 100.
   */
  private static int totalArea;
  /**
   * Index of the picture last loaded by initLevel (level % 6); the initial -1 forces the first
   * load.
   */
  private static int bgIndex;
  /**
   * 240x320 image holding the level's flat colour plus the picture revealed in claimed rectangles;
   * drawMenuScreen copies it to the screen every frame.
   */
  private static Image offscreen;
  private static int mapCols;
  private static int mapRows;
  private static char[][] mapGrid;
  /**
   * Floating score texts in 20 slots, free when popupX is -1979. Each paint draws them, raises
   * them 2 px and counts popupLife down from 8.
   */
  private static int[] popupX;
  private static int[] popupY;
  private static int[] popupText;
  private static int[] popupLife;
  /**
   * Result of getGameAction for the last key, or 9999 when there is none.
   */
  private int gameAction;
  /**
   * Direction and fire bits using the GameCanvas key-state constants; the diagonal number keys set
   * two bits at once.
   */
  private int keyState;
  /**
   * True between a press and its release; updateKeyFlags reports no key while it is false.
   */
  private boolean keyHeld;
  /**
   * Paged text wrapped into lines and shown linesPerPage at a time; pageIndex is zero-based.
   */
  private Vector textLines;
  private int linesPerPage;
  private int pageIndex;
  private int pageCount;
  /**
   * Highlighted row in the main or in-game menu; prevMenuIndex is restored when a tap falls
   * outside the list.
   */
  private static int menuIndex;
  private static int prevMenuIndex;
  /**
   * Six main menu labels and three in-game menu labels, read from the string resource in the
   * constructor.
   */
  private Vector menuItems;
  private Vector levelItems;
  /**
   * True when the device reports pointer events. Then on-screen arrows are drawn, and the pagers
   * use them instead of a page-number bar.
   */
  private boolean hasPointer;
  /**
   * Working vectors for claimArea: the two outlines from board.splitArea and their rectangles from
   * Territory.splitRegions. The outlines are emptied after each claim.
   */
  private Vector outlineA;
  private Vector outlineB;
  private Vector regionsA;
  private Vector regionsB;

  static {
    // Allocates every fixed-size pool once. The sizes cap live sparks at 200, enemies at 12,
    // bullets at 8 and popups at 20.
    textBuffer = new StringBuffer();
    // All row heights derive from textBaseline.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    textBaseline = font.getBaselinePosition() + 2;
    // The first splash lasts 3000 ms, 75 ticks of 40 ms.
    screenTimer = 3000;
    lastFrameTime = 0L;
    prefsStore = null;
    saveStore = null;
    sparkX = new int[200];
    sparkY = new int[200];
    sparkVx = new int[200];
    sparkVy = new int[200];
    sparkAx = new int[200];
    sparkAy = new int[200];
    sparkColor = new int[200];
    sparkSize = new int[200];
    sparkLife = new int[200];
    random = new Random();
    enemyX = new int[12];
    enemyY = new int[12];
    enemyDir = new int[12];
    enemySpecial = new int[12];
    enemyFrame = new int[12];
    bulletX = new int[8];
    bulletY = new int[8];
    bulletDir = new int[8];
    assetsLoaded = false;
    galleryIndex = 0;
    unlockedLevels = 0;
    rect = new Rect(0, 0, 0, 0);
    new Rect(0, 0, 0, 0);
    board = new Trail();
    region = new Territory();
    bgIndex = -1;
    // All layout in this class assumes a 240x320 screen, the size of this image.
    offscreen = Image.createImage(240, 320);
    popupX = new int[20];
    popupY = new int[20];
    popupText = new int[20];
    popupLife = new int[20];
  }

  /**
   * Must run after the tile images are loaded, since every size and sprite here comes from them.
   */
  private void initSprites()
  {
    // Tile 0 is a strip of ten equal digit cells, so its width / 10 is one cell.
    digitWidth = this.tileImages[0].getWidth() / 10;
    hudHeight = this.tileImages[0].getHeight();
    hudTop = hudHeight + 6;
    // Halves, adds one and doubles, so hudTop is always even and 7 or 8 above hudHeight. For
    // example, hudHeight 11 gives 17, then (8 + 1) * 2 = 18, and 12 gives 20.
    hudTop = hudTop / 2 + 1 << 1;
    try {
      // Each pass overwrites the sizes, so they come from the last readable slot; a failing slot
      // ends the loop but keeps the values already set.
      for (int i = 8; i < 18; i++) {
        tileWidth = this.tileImages[i].getWidth();
        tileHeight = this.tileImages[i].getHeight();
        tileHalfWidth = tileWidth / 2;
        tileHalfHeight = tileHeight / 2;
      }
    } catch (Exception localException1) {
    }
    // Slot 0 is never drawn but supplies the width and height; the other four match the diagonal
    // enemy headings in drawEnemies.
    sprites = new Sprite[5];
    sprites[0] = createSprite(this.tileImages[2], 1, 1);
    sprites[1] = createSprite(this.tileImagesFlipped[2], 1, 1);
    sprites[2] = createSprite(this.tileImagesMirrored[2], 1, 1);
    sprites[3] = createSprite(this.tileImagesRotated[2], 1, 1);
    sprites[4] = createSprite(this.tileImagesInverted[2], 1, 1);
    spriteWidth = sprites[0].getWidth();
    spriteHeight = sprites[0].getHeight();
    spriteHalfWidth = (spriteWidth / 2);
    spriteHalfHeight = (spriteHeight / 2);
    enemySprites = new Sprite[5];
    enemySprites[0] = createSprite(this.tileImages[3], 1, 1);
    enemySpriteWidth = enemySprites[0].getWidth();
    enemySpriteHeight = enemySprites[0].getHeight();
    enemySprites[1] = createSprite(this.tileImagesFlipped[3], 1, 1);
    enemySpriteWidth = enemySprites[1].getWidth();
    enemySpriteHeight = enemySprites[1].getHeight();
    enemySprites[2] = createSprite(this.tileImagesMirrored[3], 1, 1);
    enemySpriteWidth = enemySprites[2].getWidth();
    enemySpriteHeight = enemySprites[2].getHeight();
    enemySprites[3] = createSprite(this.tileImagesRotated[3], 1, 1);
    enemySpriteWidth = enemySprites[3].getWidth();
    enemySpriteHeight = enemySprites[3].getHeight();
    enemySprites[4] = createSprite(this.tileImagesInverted[3], 1, 1);
    enemySpriteWidth = enemySprites[4].getWidth();
    enemySpriteHeight = enemySprites[4].getHeight();
    enemySpriteHalfWidth = (enemySpriteWidth / 2);
    enemySpriteHalfHeight = (enemySpriteHeight / 2);
    // The pickup strip has four frames, one per pickupType.
    cursorSprite = createSprite(this.tileImages[4], 4, 1);
    cursorSpriteWidth = cursorSprite.getWidth();
    cursorSpriteHeight = cursorSprite.getHeight();
    cursorSpriteHalfWidth = cursorSpriteWidth / 2;
    cursorSpriteHalfHeight = cursorSpriteHeight / 2;
    hudSprite = createSprite(this.tileImages[7], 4, 1);
    hudSpriteHeight = hudSprite.getHeight();
    hudSpriteHalfHeight = (hudSpriteHeight / 2);
  }

  /**
   * Opens /s.b on every call and scans it in order: an int count, then that many pairs of UTF
   * strings, key first. The first matching key wins, and its value is trimmed. A missing key, a
   * missing resource or a read error all give null.
   */
  private String loadStringResource(String key)
  {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream("/s.b");
      DataInputStream dis = new DataInputStream(in);
      for (int count = dis.readInt(); count > 0; count--) {
        String k = dis.readUTF();
        String value = dis.readUTF();
        if (k.equals(key)) {
          return value.trim();
        }
      }
      return null;
    } catch (Throwable localThrowable1) {
      return null;
    }
    finally
    {
      // Runs on both the found and the not-found paths, so the stream is closed before either
      // value reaches the caller.
      if (in != null)
        try {
          in.close();
        }
        catch (Throwable localThrowable3)
        {
        }
    }
  }

  /**
   * Like loadStringResource, but it remembers each answer, so later lookups of the same key do not
   * reopen the resource.
   */
  private String getText(String key)
  {
    if (this.stringCache.containsKey(key))
      return (String)this.stringCache.get(key);
    String value = loadStringResource(key);
    this.stringCache.put(key, value);
    return value;
  }

  private void ensureFrontMusic() {
    // Front music is restarted, looping, unless it is already playing.
    boolean ready = (this.musicPlayer != null) && ((this.musicPlayer.getState() & Player.STARTED) == Player.STARTED);
    if (!ready)
      playMusic("/front.mid", -1);
  }

  private static void drawCenteredText(String text, int y, Graphics g)
  {
    int width = font.stringWidth(text);
    // x centres the text within the current clip, not the screen. With a 96-pixel button clip at
    // 144 and 40-pixel text, x is 144 + 28 = 172.
    int x = g.getClipX() + (g.getClipWidth() - width) / 2;
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Centres on the canvas width plus clip x, halved: with clip x 0, a 240-wide canvas and 60-pixel
   * text, x is (0 + 240 - 60) / 2 = 90. It ignores the clip width, so the text stays put when the
   * clip is narrowed.
   */
  private static void drawCenteredInCanvas(String text, int y, Graphics g, Canvas canvas)
  {
    int width = font.stringWidth(text);
    int x = (g.getClipX() + canvas.getWidth() - width) / 2;
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Ends the text 3 px inside the right edge of the current clip; with a full 240 clip and
   * 50-pixel text, x is 187.
   */
  private static void drawRightText(String text, int y, Graphics g)
  {
    int width = font.stringWidth(text);
    int x = g.getClipX() + (g.getClipWidth() - width - 3);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws decimal digits from the glyph strip in tile 0. For each digit the clip is narrowed to
   * one cell and the whole strip is drawn shifted left by digit * cell width, so only that glyph
   * shows. With 7-pixel cells, a '4' at x 10 draws the strip at 10 - 28 = -18. Any other character
   * leaves a 3-pixel gap. The clip stays on the last cell, so callers reset it.
   */
  private void drawScore(String text, int startX, int startY, Graphics g)
  {
    Image img = this.tileImages[0];
    int w = this.tileImages[0].getWidth() / 10;
    int h = this.tileImages[0].getHeight();
    int x = startX;
    for (int i = 0; i < text.length(); i++) {
      int idx = "0123456789".indexOf(text.charAt(i));
      if (idx < 0) {
        x += 3;
        continue;
      }
      g.setClip(x, startY, w, h);
      g.drawImage(img, x - idx * w, startY, Graphics.TOP | Graphics.LEFT);
      x += w + 1;
    }
  }

  /**
   * Decodes UTF-8 by lead byte: below 128 takes one byte, 128 to 223 takes two, and 224 and up
   * takes three. Bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
   */
  private static String decodeUtf8(byte[] source)
  {
    int length = source.length;
    // The output can never be longer than the input, since each char uses at least one byte; len
    // counts the chars actually produced.
    char[] chars = new char[length];
    int len = 0;
    for (int pos = 0; pos < length; pos++) {
      int b = source[pos] & 0xff;
      if (b >= 128) {
        if (b < 224) {
          pos++;
          b = (b & 0x1f) << 6 | source[pos] & 0x3f;
        } else {
          pos++;
          int high = (b & 0xf) << 12 | (source[pos] & 0x3f) << 6;
          pos++;
          b = high | source[pos] & 0x3f;
          // skip the byte order mark
          if (b == 65279) {
            continue;
          }
        }
      }
      chars[len++] = (char)b;
    }
    return new String(chars, 0, len);
  }

  /**
   * Game loop. Each pass yields. Once 40 ms have passed and this canvas is on screen, it runs one
   * tick for the current mode, stamps lastFrameTime and sleeps 5 ms. While another displayable is
   * current, ticks are skipped, so all timers freeze.
   */
  public final void run()
  {
    while (this.gameThread == Thread.currentThread()) {
      Thread.yield();
      if ((System.currentTimeMillis() - lastFrameTime >= 40L) && (Display.getDisplay(XonixAssault.instance).getCurrent() == this)) {
        switch (screenMode) {
        case 1:
          // Mode 1 counts its 3000 ms down first; only after that does the branch below load the
          // remaining screen images.
          if (screenTimer > 0) {
            screenTimer -= 40;
            break;
          }
          splashImage = null;
          System.gc();
          splashImage = loadImage("/s.jpg");
          // Loading mode 16 gets its own fresh 3000 ms countdown.
          screenMode = 16;
          screenTimer = 3000;
          gameOverImage = loadImage("/gameover_txt.jpg");
          backgroundImage = loadImage("/backbg.jpg");
          levelFailedImage = loadImage("/level_failed.jpg");
          levelUpImage = loadImage("/level_up.jpg");
          pausedImage = loadImage("/paused_screen.png");
          repaintNow();
          break;
        // Play tick, in this order: the clock with claimArea, then input and movement, then
        // enemies, pickup, bullets and sparks, then repaint.
        case 5:
          // When the clock reaches 0 a life is lost instead of a claim being checked.
          if (timeRemaining > 0) {
            timeRemaining -= 40;
            claimArea();
          } else {
            loseLife();
          }
          // claimArea or loseLife may have left play during this tick. Then the player does not
          // move, but the enemy, pickup, bullet and spark updates below still run once more.
          if (screenMode == 5) {
            // keyState is kept by handleKeyAction and keyReleased, not read from getKeyStates().
            moveLeft = (this.keyState & LEFT_PRESSED) != 0;
            moveRight = (this.keyState & RIGHT_PRESSED) != 0;
            moveUp = (this.keyState & UP_PRESSED) != 0;
            moveDown = (this.keyState & DOWN_PRESSED) != 0;

            // Heading and position before this tick's move, passed to board.extendTrail when the
            // heading changes.
            int wasDir = playerDir;
            int prevX = playerX;
            int prevY = playerY;

            // Power lasts 10000 ms from a pickup, 250 ticks.
            if (powerActive) {
              if (powerTimer > 0) {
                powerTimer -= 40;
              } else {
                powerActive = false;
              }
            }

            // Only one direction applies per tick, checked in the order up, left, down, right. So
            // the diagonal keys 1 and 3 move up, 7 moves left and 9 moves down.
            if (moveUp) {
              playerDir = 0;
              if (wasDir != playerDir) {
                // A change of heading hands the corner point to board.extendTrail before the
                // player leaves it.
                board.extendTrail(prevX, prevY);
              }
              // Moves only while the player is below the HUD. Afterwards the step goes back to 2,
              // replacing a 1-pixel step left by initLevel or by an edge clamp.
              if (prevY > hudTop) {
                playerY -= stepY;
                stepY = 2;
              }
            } else if (moveLeft) {
              playerDir = 1;
              if (wasDir != playerDir) {
                board.extendTrail(prevX, prevY);
              }
              if (prevX > 0) {
                playerX -= stepX;
                stepX = 2;
              }
            } else if (moveDown) {
              playerDir = 2;
              if (wasDir != playerDir) {
                board.extendTrail(prevX, prevY);
              }
              // Row 319 is the bottom edge of the playfield.
              if (prevY < 319) {
                // gap is negative only when a 2-pixel step would pass row 319. From 318, gap is
                // 319 - 320 = -1, so the step becomes 1 and the player lands on 319; from 316, gap
                // is 1 and the step stays 2.
                int gap = 319 - (prevY + 2);
                if ((gap < 0) && (gap < 2)) {
                  stepY = (-gap);
                }
                playerY += stepY;
              }
            } else if (moveRight) {
              playerDir = 3;
              if (wasDir != playerDir) {
                board.extendTrail(prevX, prevY);
              }
              // Same clamp against column 239: from 238 the step becomes 1 and the player lands on
              // 239.
              if (prevX < 239) {
                int gap = 239 - (prevX + 2);
                if ((gap < 0) && (gap < 2)) {
                  stepX = (-gap);
                }
                playerX += stepX;
              }
            }
            else if (board.getFirstTrailPoint() != null) {
              // keep moving along the trail being drawn
              switch (playerDir) {
              case 0:
                playerY -= stepY;
                stepY = 2;
                break;
              case 1:
                playerX -= stepX;
                stepX = 2;
                break;
              case 2:
                {
                  int gap = 319 - (prevY + 2);
                  if ((gap < 0) && (gap < 2)) {
                    stepY = (-gap);
                  }
                  playerY += stepY;
                  break;
                }
              case 3:
                {
                  int gap = 239 - (prevX + 2);
                  if ((gap < 0) && (gap < 2)) {
                    stepX = (-gap);
                  }
                  playerX += stepX;
                  break;
                }
              default:
                break;
              }
            }
          }
          moveEnemies();
          updatePickup();
          updateBullets();
          updateSparks();
          repaint();
          break;
        // Loads the tile images once, repainting before each so the loading bar advances. It then
        // lets the mode-16 countdown run out and opens the main menu.
        case 16:
          if (!assetsLoaded) {
            ensureFrontMusic();
            ensureFrontMusic();
            // ids[i] equals i, so each transformed copy shares the index of its source image.
            byte[] ids = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };

            int total = ids.length;
            this.loadTotal = total;
            for (int i = 0; i < total; i++) {
              this.loadIndex = i;
              // repaintNow paints synchronously, so the bar shows loadIndex before the image
              // decode blocks this thread.
              repaintNow();
              System.gc();
              try {
                this.tileImages[ids[i]] = Image.createImage("/" + ids[i] + ".png");

                // A failed load leaves that slot null and loading carries on.
                this.tileImagesFlipped[i] = Image.createImage(this.tileImages[ids[i]], playerX, playerY, this.tileImages[ids[i]].getWidth(), this.tileImages[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT90);

                this.tileImagesMirrored[i] = Image.createImage(this.tileImages[ids[i]], playerX, playerY, this.tileImages[ids[i]].getWidth(), this.tileImages[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT180);

                this.tileImagesRotated[i] = Image.createImage(this.tileImages[ids[i]], playerX, playerY, this.tileImages[ids[i]].getWidth(), this.tileImages[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT270);

                this.tileImagesInverted[i] = Image.createImage(this.tileImages[ids[i]], playerX, playerY, this.tileImages[ids[i]].getWidth(), this.tileImages[ids[i]].getHeight(), Sprite.TRANS_MIRROR);
              }
              catch (Exception localException)
              {
              }
            }
            // The sprites are cut from the images just loaded, so initSprites must follow the
            // loop.
            initSprites();
            assetsLoaded = true;
          }
          if (screenTimer > 0) {
            screenTimer -= 40;
            break;
          }
          // beginGame switches to mode 3. continue skips the lastFrameTime stamp, so the next pass
          // starts a tick without waiting.
          beginGame();
          continue;
        default:
          break;
        }
        lastFrameTime = System.currentTimeMillis();
        try {
          Thread.sleep(5L); } catch (Exception localException1) {
        }
      }
    }
  }

  /**
   * Recomputes every input flag from one key code plus the current gameAction, so a flag can come
   * from a number key or from the mapped game action. Codes 21 and 22 by absolute value, and -6
   * and -7, set the two soft flags. Every flag is false while keyHeld is false.
   */
  private void updateKeyFlags(int keyCode) {
    softLeftPressed = (this.keyHeld) && ((Math.abs(keyCode) == 21) || (keyCode == -6));

    softRightPressed = (this.keyHeld) && ((Math.abs(keyCode) == 22) || (keyCode == -7));

    selectPressed = (this.keyHeld) && ((keyCode == KEY_NUM5) || (this.gameAction == FIRE));

    leftPressed = (this.keyHeld) && ((keyCode == KEY_NUM4) || (this.gameAction == LEFT));

    rightPressed = (this.keyHeld) && ((keyCode == KEY_NUM6) || (this.gameAction == RIGHT));

    upPressed = (this.keyHeld) && ((keyCode == KEY_NUM2) || (this.gameAction == UP));

    downPressed = (this.keyHeld) && ((keyCode == KEY_NUM8) || (this.gameAction == DOWN));
  }

  /**
   * 9999 matches no key code and no game action, so every flag becomes false.
   */
  private void resetKeyAction() {
    this.gameAction = 9999;
    updateKeyFlags(9999);
  }

  private void resetAndRepaint() {
    resetKeyAction();
    repaintNow();
  }

  /**
   * Handles play and the result screens. Mode 5 updates keyState and opens the in-game menu on a
   * soft key. Mode 6 shows the picture, then starts the next level. Modes 12 and 13 resume play on
   * select. Modes 14 and 15 offer the high-score table, then return to the main menu.
   */
  private void handleKeyAction(int keyCode) {
    this.repaintSkipped = true;
    // handleKeyEvent, called just before from keyPressed, may have cleared the flags and
    // gameAction; this recomputes the flags from the key code.
    updateKeyFlags(keyCode);
    System.out.println(" mode==== " + screenMode);
    switch (screenMode) {
    case 5:
      if (keyCode == KEY_NUM9) {
        // The number keys 9, 3, 7 and 1 act as diagonals. Each sets two direction bits and clears
        // the two opposite ones. keyReleased clears the same pairs.
        this.keyState = this.keyState | DOWN_PRESSED | RIGHT_PRESSED;
        this.keyState &= ~(UP_PRESSED | LEFT_PRESSED);
      } else if (keyCode == KEY_NUM3) {
        this.keyState = this.keyState | UP_PRESSED | RIGHT_PRESSED;
        this.keyState &= ~(LEFT_PRESSED | DOWN_PRESSED);
      } else if (keyCode == KEY_NUM7) {
        this.keyState = this.keyState | DOWN_PRESSED | LEFT_PRESSED;
        this.keyState &= ~(UP_PRESSED | RIGHT_PRESSED);
      } else if (keyCode == KEY_NUM1) {
        this.keyState = this.keyState | UP_PRESSED | LEFT_PRESSED;
        this.keyState &= ~(RIGHT_PRESSED | DOWN_PRESSED);
      } else if ((keyCode == KEY_NUM8) || (this.gameAction == DOWN)) {
        // Up and down do not clear each other here, unlike left and right; the tick checks up
        // before down.
        this.keyState |= DOWN_PRESSED;
      } else if ((keyCode == KEY_NUM2) || (this.gameAction == UP)) {
        this.keyState |= UP_PRESSED;
      } else if ((keyCode == KEY_NUM4) || (this.gameAction == LEFT)) {
        this.keyState |= LEFT_PRESSED;
        this.keyState &= ~RIGHT_PRESSED;
      } else if ((keyCode == KEY_NUM6) || (this.gameAction == RIGHT)) {
        this.keyState |= RIGHT_PRESSED;
        this.keyState &= ~LEFT_PRESSED;
      } else if ((keyCode == KEY_NUM5) || (this.gameAction == FIRE)) {
        this.keyState += FIRE_PRESSED;
      }
      // Either soft key opens the in-game menu, whatever direction bits were set above.
      if ((!softLeftPressed) && (!softRightPressed)) {
        break;
      }
      pauseGame();
      return;
    case 6:
      if ((!softRightPressed) && (!selectPressed)) {
        break;
      }
      // After a win, the first confirm shows the whole picture if one is loaded; the next confirm
      // moves on.
      if ((imgPicture != null) && (!showEntirePic)) {
        showEntirePic = true;
        repaintNow();
        System.out.println(" in case 6 showentirepic=== " + showEntirePic);
        return;
      }
      // prepareGame builds the next level, since claimArea already raised level, and shows mode
      // 13. saveGame stores that level, and saveSettings stores the unlocked picture count.
      prepareGame();
      saveGame();
      saveSettings();
      return;
    case 12:
      if (selectPressed) {
        // After a lost life, initLevel restarts the current level from scratch before play
        // resumes.
        initLevel();
        screenMode = 5;
        resetAndRepaint();
        return;
      }
      break;
    case 13:
      if (selectPressed) {
        screenMode = 5;
        resetAndRepaint();
        return;
      }
      break;
    case 14:
      // createMenu must run before canQualify. When the score does not qualify, the new menu is
      // dropped at once.
      if (softRightPressed) {
        System.gc();
        createMenu();

        if (this.menu.canQualify(score)) {
          this.menu.insertScore(score);
          Display.getDisplay(XonixAssault.instance).setCurrent(this.menu);
          this.menu.renderScreen();
          Thread.yield();
        } else {
          this.menu = null;
          System.gc();
        }
        beginGame();
        menuIndex = hasSavedGame ? 0 : 1;
        score = 0;
        savedScore = 0;
        return;
      }
      break;
    case 15:
      if (softRightPressed) {
        System.gc();
        createMenu();

        if (this.menu.canQualify(score)) {
          this.menu.insertScore(score);
          Display.getDisplay(XonixAssault.instance).setCurrent(this.menu);
          this.menu.renderScreen();
          Thread.yield();
        } else {
          this.menu = null;
          System.gc();
        }
        // Removes the save that loseLife wrote, so beginGame finds no saved game and hides the
        // resume item.
        deleteSaveGame();
        beginGame();
        menuIndex = (hasSavedGame ? 0 : 1);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Entry for hardware keys. It marks the key held, maps non-soft codes to a game action and lets
   * the splash, loading and mode-19 screens react. It then passes the code to handleKeyEvent and
   * to handleKeyAction, in that order.
   */
  protected final void keyPressed(int keyCode)
  {
    this.repaintSkipped = true;
    this.keyHeld = true;
    this.gameAction = 9999;

    if ((Math.abs(keyCode) != 21) && (keyCode != -6) && (Math.abs(keyCode) != 22) && (keyCode != -7)) {
      this.gameAction = getGameAction(keyCode);
    }

    switch (screenMode) {
    case 1:
    case 2:
    case 16:
      updateKeyFlags(keyCode);
      // Select skips the rest of the splash or loading wait.
      if (selectPressed) {
        screenTimer = 0;
      }
      break;
    case 19:
      // Mode 19 is left with a soft key: the codes that set softLeftPressed turn music and sound
      // on, and those that set softRightPressed turn them off. Either way the choice is saved and
      // the splash countdown starts.
      if ((Math.abs(keyCode) == 21) || (keyCode == -6)) {
        musicEnabled = true;
        soundEnabled = true;
        saveSettings();
        screenMode = 1;
        screenTimer = 3000;
      }
      if ((Math.abs(keyCode) == 22) || (keyCode == -7)) {
        musicEnabled = false;
        soundEnabled = false;
        saveSettings();
        screenMode = 1;
        screenTimer = 3000;
      }
      resetAndRepaint();
      // The loop thread starts only when a soft key moved the screen to mode 1; any other key
      // leaves mode 19 waiting.
      if (screenMode == 1) {
        this.gameThread = new Thread(this);
        this.gameThread.start();
      }
      break;
    default:
      break;
    }

    handleKeyEvent(keyCode);
    handleKeyAction(keyCode);
  }

  /**
   * In modes other than 3 and 17 a press acts as a button. In play, the four arrow images at the
   * screen edges become keyPressed calls for 2, 8, 4 and 6; in the gallery, the side arrows only
   * mark prevTouched or nextTouched. In menu modes 3 and 17 a press only moves the highlight, and
   * the item runs on release.
   */
  public final void pointerPressed(int x, int y)
  {
    this.repaintSkipped = true;
    this.pointerY = y;
    if ((screenMode != 3) && (screenMode != 17)) {
      if (screenMode == 5) {
        if (unlockedLevels <= 0) {
          this.keyHeld = true;
        }
        // The up arrow is centred on x 120 along the top edge and down along the bottom; left and
        // right are centred on y 160 at the side edges, each sized by its image.
        if ((x >= 120 - XonixAssault.upImage.getWidth() / 2) && (x <= 120 + XonixAssault.upImage.getWidth() / 2) && (y >= 0) && (y <= XonixAssault.upImage.getHeight()))
        {
          keyPressed(KEY_NUM2);
          this.pressedButton = 1;
          return;
        }
        if ((x >= 120 - XonixAssault.downImage.getWidth() / 2) && (x <= 120 + XonixAssault.downImage.getWidth() / 2) && (y >= 320 - XonixAssault.downImage.getHeight()) && (y <= 320))
        {
          keyPressed(KEY_NUM8);
          this.pressedButton = 2;
          return;
        }
        if ((x >= 0) && (x <= XonixAssault.leftImage.getWidth()) && (y >= 160 - XonixAssault.leftImage.getHeight() / 2) && (y <= 160 + XonixAssault.leftImage.getHeight() / 2))
        {
          keyPressed(KEY_NUM4);
          this.pressedButton = 3;
          return;
        }
        if ((x >= 240 - XonixAssault.rightImage.getWidth()) && (x <= 240) && (y >= 160 - XonixAssault.rightImage.getHeight() / 2) && (y <= 160 + XonixAssault.rightImage.getHeight() / 2))
        {
          keyPressed(KEY_NUM6);
          this.pressedButton = 4;
          return;
        }
        this.pressedButton = 0;
        return;
      }
      if (screenMode == 20) {
        if ((x >= 0) && (x <= XonixAssault.leftImage.getWidth()) && (y >= 160 - XonixAssault.leftImage.getHeight() / 2) && (y <= 160 + XonixAssault.leftImage.getHeight() / 2))
        {
          this.prevTouched = true;
          this.pressedButton = 3;
          return;
        }
        if ((x >= 240 - XonixAssault.rightImage.getWidth()) && (x <= 240) && (y >= 160 - XonixAssault.rightImage.getHeight() / 2) && (y <= 160 + XonixAssault.rightImage.getHeight() / 2))
        {
          this.nextTouched = true;
          this.pressedButton = 4;
          return;
        }
      } else {
        this.pressedButton = 0;
      }
      return;
    }

    // Turns y into a row using the layout stored by paintMode. With 24-pixel rows starting at y
    // 112, a tap at 140 gives (140 - 112) / 24 = 1. In mode 3 without a saved game, the hidden
    // first item shifts that to menuIndex 2.
    int index = (y - this.menuItemX) / this.menuItemHeight;
    prevMenuIndex = menuIndex;
    if ((screenMode == 3) && (!hasSavedGame))
      menuIndex = (index + 1);
    else {
      menuIndex = index;
    }
    // Out-of-range taps restore the previous highlight: in mode 3 the index must be at least 0 and
    // within menuItems, and in mode 17 within levelItems.
    if (((index >= 0) && (menuIndex <= this.menuItems.size() - 1)) || (screenMode != 3)) {
      if (((index < 0) || (index >= this.levelItems.size())) && (screenMode == 17)) {
        menuIndex = prevMenuIndex;
      }
    }
    else menuIndex = prevMenuIndex;
    System.out.println(" index at pointer press=== " + index + " " + menuIndex + " size " + this.menuItems.size());

    resetKeyAction();
    this.keyHeld = true;
    repaintNow();
  }

  /**
   * Completes a touch. In play, releasing over an arrow calls keyReleased for that direction, and
   * releasing over the back image opens the in-game menu through keyPressed(-7). A release
   * confirms on the result screens, pages the gallery when it matches the pressed arrow, and
   * selects the highlighted menu item. The bottom soft-key bars are tested last.
   */
  public final void pointerReleased(int x, int y) {
    this.pressedButton = 0;
    // keyHeld must be true for updateKeyFlags to report the key passed to the handlers below.
    this.keyHeld = true;

    if ((screenMode != 3) && (screenMode != 17)) {
      if (screenMode == 5) {
        if ((x >= 120 - XonixAssault.upImage.getWidth() / 2) && (x <= 120 + XonixAssault.upImage.getWidth() / 2) && (y >= 0) && (y <= XonixAssault.upImage.getHeight()))
        {
          keyReleased(KEY_NUM2);
        }
        else if ((x >= 120 - XonixAssault.downImage.getWidth() / 2) && (x <= 120 + XonixAssault.downImage.getWidth() / 2) && (y >= 320 - XonixAssault.downImage.getHeight()) && (y <= 320))
        {
          keyReleased(KEY_NUM8);
        }
        else if ((x >= 0) && (x <= XonixAssault.leftImage.getWidth()) && (y >= 160 - XonixAssault.leftImage.getHeight() / 2) && (y <= 160 + XonixAssault.leftImage.getHeight() / 2))
        {
          keyReleased(KEY_NUM4);
        }
        else if ((x >= 240 - XonixAssault.rightImage.getWidth()) && (x <= 240) && (y >= 160 - XonixAssault.rightImage.getHeight() / 2) && (y <= 160 + XonixAssault.rightImage.getHeight() / 2))
        {
          keyReleased(KEY_NUM6);
        }
        else if ((x >= 240 - XonixAssault.backImage.getWidth()) && (x <= 240) && (y >= 320 - XonixAssault.backImage.getHeight()) && (y <= 320))
        {
          keyPressed(-7);
        }
      }
      else if ((screenMode != 20) && (!this.prevTouched) && (!this.nextTouched)) {
        // Modes 6, 12, 13 and 14 confirm with key 5; mode 15 is confirmed with code -7, which sets
        // softRightPressed.
        if ((screenMode != 13) && (screenMode != 12) && (screenMode != 6) && (screenMode != 14)) {
          if (screenMode == 15) {
            handleKeyAction(-7);
          }
        } else {
          handleKeyAction(KEY_NUM5);
        }
      }
      else {
        if (((x >= 0) && (x <= XonixAssault.leftImage.getWidth()) && (y >= 160 - XonixAssault.leftImage.getHeight() / 2) && (y <= 160 + XonixAssault.leftImage.getHeight() / 2)) && (this.prevTouched))
        {
          keyPressed(KEY_NUM4);
        } else if (((x >= 240 - XonixAssault.rightImage.getWidth()) && (x <= 240) && (y >= 160 - XonixAssault.rightImage.getHeight() / 2) && (y <= 160 + XonixAssault.rightImage.getHeight() / 2)) && (this.nextTouched))
        {
          keyPressed(KEY_NUM6);
        }
        this.prevTouched = false;
        this.nextTouched = false;
      }
    } else {
      handleKeyEvent(KEY_NUM5);
    }

    // Left bar: gameAction 8 is Canvas.FIRE, so handleKeyEvent(-6) sees both the left soft flag
    // and select.
    if ((x >= 0) && (x <= barWidth) && (y >= 320 - barHeight) && (y <= 320))
    {
      leftPressed = false;
      rightPressed = false;
      this.gameAction = 8;
      handleKeyEvent(-6);
      return;
    }
    // Any release from barX to the right edge on the bar row counts as code -7.
    if ((x >= barX) && (x <= 240) && (y >= 320 - barHeight) && (y <= 320)) {
      handleKeyEvent(-7);
    }
  }

  /**
   * On the paged text screen, a drag above the bar row pages through the up and down handlers: at
   * or below the press point pages back, and above it pages forward. pointerY is not updated here,
   * so each move event compares with the original press.
   */
  public final void pointerDragged(int x, int y) {
    if ((screenMode == 11) && (y < 320 - barHeight)) {
      System.out.println(" in pointerdrag main aaya ");

      if (y >= this.pointerY) {
        handleKeyEvent(KEY_NUM2);
        return;
      }
      if (y < this.pointerY) handleKeyEvent(KEY_NUM8);
    }
  }

  /**
   * Handles the main menu (3), the paged text (11), the in-game menu (17) and the picture gallery
   * (20).
   */
  private void handleKeyEvent(int key)
  {
    updateKeyFlags(key);
    switch (screenMode) {
    case 3:
      if (upPressed) {
        prevMenuIndex = menuIndex;
        // Up wraps from the first visible item to the last; the first visible item is 0 only when
        // a saved game exists. Without a save, up from menuIndex 1 gives 5.
        if (menuIndex > (hasSavedGame ? 0 : 1)) {
          menuIndex -= 1;
        }
        else {
          menuIndex = (this.menuItems.size() - 1);
        }
        resetAndRepaint();
        return;
      }

      if (downPressed) {
        prevMenuIndex = menuIndex;
        // Down wraps from the last item to the first visible one.
        menuIndex = menuIndex < this.menuItems.size() - 1 ? menuIndex + 1 : (hasSavedGame ? 0 : 1);
        resetAndRepaint();
        return;
      }

      if (selectPressed) {
        System.out.println(" in menuitem enter ==== " + menuIndex);
        // Item 0 resumes the saved game. startNewGame resets the state, then the record's level,
        // score and lives replace it, and prepareGame builds that level. If the read fails, the
        // fresh game from startNewGame stays.
        if (menuIndex == 0) {
          stopMusic();
          System.gc();
          startNewGame();
          try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration en = saveStore.enumerateRecords(null, null, false);
            int id = en.nextRecordId();
            byte[] rdbt = saveStore.getRecord(id);
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(rdbt));
            System.out.println(" in loadgame main aaya==== ");
            level = din.readInt();
            score = din.readInt();
            lives = din.readInt();
            // The loaded score also becomes savedScore, so a save made before this level is
            // finished stores the same value.
            savedScore = score;
            prepareGame();
            needRedraw = true;
            saveStore.closeRecordStore();
          } catch (Exception ex) {
          }
          finally {
            if (saveStore != null)
              try {
                saveStore.closeRecordStore(); } catch (Exception localException6) {
              }
          }
        }
        if (menuIndex == 1) {
          stopMusic();
          System.gc();
          startNewGame();
        }
        else if (menuIndex == 2) {
          galleryIndex = 0;
          imgPicture = null;
          screenMode = 20;
        }
        else if (menuIndex == 3) {
          this.textLines = null;
          System.gc();
          readTextResource("/ins.d");

          // Rows are textBaseline + 10 high, and three rows of space are kept free. With
          // textBaseline 14: h is 24, and (320 - 48) / 24 - 1 = 10 lines per page.
          int h = textBaseline + 10;
          this.linesPerPage = ((320 - 2 * h) / h - 1);

          // Lines wrap at 214 px, leaving 13 px on each side.
          this.textLines = wrapText(textBuffer.toString(), 214);
          // Rounds up: 23 lines at 10 per page give 2 + 1 = 3 pages.
          this.pageCount = this.textLines.size() / this.linesPerPage + (this.textLines.size() % this.linesPerPage > 0 ? 1 : 0);
          this.pageIndex = 0;
          screenMode = 11;
        }
        else if (menuIndex == 4) {
          // Mode 0 marks that the high-score canvas holds the display; showMainMenu brings this
          // canvas back.
          screenMode = 0;
          createMenu();
          Display.getDisplay(XonixAssault.instance).setCurrent(this.menu);
          this.menu.renderScreen();
          Thread.yield();
        }
        else if (menuIndex == 5) {
          stopMusic();
          screenMode = 0;
          // Clearing gameThread ends the run loop before the application exits.
          this.gameThread = null;
          XonixAssault.exitApp();
        }
        if (screenMode != 0) {
          resetAndRepaint();
          return;
        }
      }
      break;
    case 11:
      if (downPressed) {
        if (this.pageIndex < this.pageCount - 1) {
          this.pageIndex += 1;
          resetAndRepaint();
          return;
        }
        break;
      }
      if (upPressed) {
        if (this.pageIndex > 0) {
          this.pageIndex -= 1;
          resetAndRepaint();
          return;
        }
        break;
      }
      if ((!selectPressed) && (!softLeftPressed)) {
        break;
      }
      // Leaving the text pages returns to the main menu with the same item, 3, highlighted.
      menuIndex = 3;
      beginGame();
      resetAndRepaint();
      break;
    case 17:
      if (upPressed) {
        prevMenuIndex = menuIndex;
        if (menuIndex > 0) {
          menuIndex -= 1;
        }
        else {
          menuIndex = (this.levelItems.size() - 1);
        }
        resetAndRepaint();
      }

      if (downPressed) {
        prevMenuIndex = menuIndex;
        if (menuIndex < this.levelItems.size() - 1) {
          menuIndex += 1;
        }
        else {
          menuIndex = 0;
        }
        resetAndRepaint();
      }

      if (selectPressed) {
        // Item 0 resumes play, item 1 restarts from level 0 through startNewGame, and item 2 saves
        // and returns to the main menu.
        if (menuIndex == 0) {
          screenMode = 5;
          repaintNow();
        }
        if (menuIndex == 1)
        {
          System.gc();
          level = 0;
          startNewGame();
          repaintNow();
        }
        if (menuIndex == 2) {
          // saveGame writes level, savedScore and lives, so resuming later restarts this level
          // with the score it had at its start.
          saveGame();
          System.gc();
          stopMusic();
          beginGame();
          menuIndex = (hasSavedGame ? 0 : 1);
        }
        resetAndRepaint();
        return;
      }
      break;
    case 20:
      // Left and right page the gallery within 0 to unlockedLevels - 1. Clearing imgPicture makes
      // paintMode load the new picture.
      if (leftPressed) {
        if (galleryIndex > 0) {
          galleryIndex -= 1;
          imgPicture = null;
          System.gc();
          resetAndRepaint();
          return;
        }
        break;
      }
      if (rightPressed) {
        if (galleryIndex < unlockedLevels - 1) {
          galleryIndex += 1;
          imgPicture = null;
          System.gc();
          resetAndRepaint();
          return;
        }
        break;
      }
      // Select, the left soft flag or the raw code -6 leaves the gallery for the main menu.
      if ((!selectPressed) && (!softLeftPressed) && (key != -6)) {
        break;
      }
      imgPicture = null;
      System.gc();
      menuIndex = 2;
      beginGame();
      resetAndRepaint();
      return;
    default:
      break;
    }
  }

  /**
   * Clears the direction bits the key set, including both bits of a diagonal. It then drops
   * keyHeld, so updateKeyFlags reports nothing held.
   */
  protected final void keyReleased(int keyCode)
  {
    this.gameAction = 9999;

    if (((Math.abs(keyCode) != 21) && (keyCode != -6)) && ((Math.abs(keyCode) != 22) && (keyCode != -7))) {
      this.gameAction = getGameAction(keyCode);
    }
    if (keyCode == KEY_NUM9) {
      this.keyState &= ~(RIGHT_PRESSED | DOWN_PRESSED);
    } else if (keyCode == KEY_NUM3) {
      this.keyState &= ~(UP_PRESSED | RIGHT_PRESSED);
    } else if (keyCode == KEY_NUM7) {
      this.keyState &= ~(LEFT_PRESSED | DOWN_PRESSED);
    } else if (keyCode == KEY_NUM1) {
      this.keyState &= ~(UP_PRESSED | LEFT_PRESSED);
    }
    else if ((keyCode == KEY_NUM8) || (this.gameAction == DOWN)) {
      this.keyState &= ~DOWN_PRESSED;
    } else if ((keyCode == KEY_NUM2) || (this.gameAction == UP)) {
      this.keyState &= ~UP_PRESSED;
    } else if ((keyCode == KEY_NUM4) || (this.gameAction == LEFT)) {
      this.keyState &= ~LEFT_PRESSED;
    } else if ((keyCode == KEY_NUM6) || (this.gameAction == RIGHT)) {
      this.keyState &= ~RIGHT_PRESSED;
    }
    else if ((keyCode == KEY_NUM5) || (this.gameAction == FIRE)) {
      this.keyState &= ~FIRE_PRESSED;
    }

    this.keyHeld = false;
    updateKeyFlags(keyCode);
  }

  /**
   * Requests a repaint and blocks in serviceRepaints until paint has run, so the screen shows the
   * current state before the caller continues.
   */
  private void repaintNow()
  {
    this.repaintSkipped = false;
    System.out.println("--------repaintEx-------");
    repaint();
    serviceRepaints();
  }

  /**
   * Draws the screens other than the playfield: main menu (3), paged text (11), the in-game menu
   * (17) and the gallery (20). paint calls it after its own first switch, so mode 17 is drawn over
   * the playfield.
   */
  private void paintMode(Graphics g)
  {
    switch (screenMode) {
    case 3:
      {
        drawBackground(g);
        int size = this.menuItems.size();
        int itemHeight = textBaseline + 10;
        // The list reserves one extra row above the items, and without a saved game the hidden
        // item's row is dropped too. With rows of 24, six items and no save, listHeight is 168,
        // top is (320 - 144) / 2 = 88, and the first shown item sits at 112.
        int listHeight = size * itemHeight + itemHeight;
        int top = (320 - (listHeight - (hasSavedGame ? 0 : itemHeight))) / 2;
        int y = top + itemHeight;
        g.setClip(0, 0, 240, 320);
        // Stored for pointerPressed, which maps a tap's y back to a row.
        this.menuItemX = y;
        this.menuItemHeight = itemHeight;
        for (int i = 0; i < size; i++) {
          // Item 0 is skipped without a saved game, and y advances only for drawn items.
          if (i >= (hasSavedGame ? 0 : 1)) {
            drawMenuItem(g, this.menuItems.elementAt(i).toString(), y + 1, i == menuIndex);
            y += itemHeight;
          }
        }
        return;
      }
    case 11:
      {
        drawBackground(g);

        // Index of the first line on this page.
        int j = this.pageIndex * this.linesPerPage;

        int total = this.textLines.size();
        int itemHeight = textBaseline + 10;

        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        // Text starts one row plus 30 px below the top, 54 px with rows of 24.
        int menuHeight = itemHeight + 30;

        g.setClip(0, 0, 240, 320);

        g.setColor(16777215);
        for (int i = j; (i < total) && (i < j + this.linesPerPage); i++) {
          String line = (String)this.textLines.elementAt(i);

          drawCenteredText(line, menuHeight + (i - j) * itemHeight, g);
        }

        drawBackButton(g);

        // A page counter bar, or the arrow images on touch devices, appears only when there is
        // more than one page.
        if (this.pageCount > 1) {
          textBuffer.setLength(0);
          textBuffer.append(this.pageIndex + 1);
          textBuffer.append("/");
          textBuffer.append(this.pageCount);
          if (!this.hasPointer) {
            drawButton(g, textBuffer.toString(), false);
            break;
          }
          if (this.hasPointer)
            drawTouchButtons(g);
        }
        return;
      }
    case 17:
      {
        // One header row plus the items, centred vertically. With three items and rows of 24,
        // glHeight is 96 and gmy is 112.
        int glItems = this.levelItems.size() + 1;
        int glItemHeight = textBaseline + 10;
        int glHeight = glItems * glItemHeight;
        int gmy = (320 - glHeight) / 2;

        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        // The black fill is 4 px wider and taller than the red box drawn over it, leaving a shadow
        // on the right and bottom.
        g.fillRect(this.menuLeft, gmy, 240 - this.menuRightInset + 4, glHeight + 4);

        g.setColor(176, 6, 6);

        g.fillRect(this.menuLeft, gmy, 240 - this.menuRightInset, glHeight);

        g.setColor(3355443);

        g.fillRect(this.menuLeft, gmy, 240 - this.menuRightInset, glItemHeight);

        g.drawImage(pausedImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        int gmy1 = gmy + glItemHeight;

        // Rows start below the header row; stored for pointerPressed.
        this.menuItemX = gmy1;
        this.menuItemHeight = glItemHeight;

        for (int li = 0; li < glItems - 1; li++) {
          drawMenuItem(g, this.levelItems.elementAt(li).toString(), gmy1, li == menuIndex);

          gmy1 += glItemHeight;
        }
        return;
      }
    case 20:
      g.setClip(0, 0, 240, 320);

      g.fillRect(0, 0, 240, 320);
      g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

      // Without unlocked pictures, only the label for key 25 is drawn.
      if (unlockedLevels > 0) {
        // The picture is loaded on first paint and kept until a page change clears imgPicture; if
        // the load fails, only the counter is shown.
        if (imgPicture == null) {
          try
          {
            imgPicture = Image.createImage("/b" + galleryIndex + ".jpg");
          }
          catch (Exception localException1)
          {
          }
        }
        if (imgPicture != null) {
          g.drawImage(imgPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        textBuffer.setLength(0);
        textBuffer.append(galleryIndex + 1);
        textBuffer.append("/");
        textBuffer.append(unlockedLevels);

        g.setColor(5592405);

        // Dark box behind the 1-based "index/total" counter at the bottom left.
        g.fillRect(0, 320 - textBaseline - 2, font.stringWidth(textBuffer.toString()) + 4, textBaseline + 2);

        g.setColor(16777215);

        if (this.hasPointer) {
          drawTouchButtons(g);
        } else {
          drawButton(g, textBuffer.toString(), false);
        }
      } else {
        drawCenteredLabel(g, loadStringResource("25"));
      }
      drawBackButton(g);
      break;
    default:
      break;
    }
  }

  /**
   * Draws a 96-pixel soft-key bar at the bottom, at x 0 or 144, and records its geometry for
   * pointerReleased. The label is centred inside the bar because drawCenteredText uses the clip
   * set just before the call.
   */
  private void drawButton(Graphics g, String label, boolean left)
  {
    int barH = textBaseline + 2;
    int x = left ? 0 : 144;

    barX = x;
    barHeight = barH;
    barWidth = 96;

    g.setClip(0, 0, 240, 320);

    g.setColor(0, 0, 0);

    g.fillRect(x, 320 - barH, 96, barH);

    g.setClip(x, 320 - barH, 96, barH);

    g.setColor(16777215);

    drawCenteredText(label.toLowerCase(), 320 - barH + 1, g);
    g.setColor(0);

    g.drawRect(x, 320 - barH, 95, barH - 1);
  }

  private void drawBackButton(Graphics g) {
    drawButton(g, loadStringResource("18"), true);
  }

  /**
   * Draws lower-case text centred across the screen at (320 - textBaseline) / 2.
   */
  private void drawCenteredLabel(Graphics g, String label) {
    g.setClip(0, 0, 240, 320);

    g.setColor(0);

    drawCenteredText(label.toLowerCase(), (320 - textBaseline) / 2, g);
    g.setColor(0);
  }

  /**
   * Resets the menu insets and fills the screen; the red fill covers the grey one, then the
   * background image is centred on top.
   */
  private void drawBackground(Graphics g) {
    this.menuLeft = 48;
    this.menuRightInset = (this.menuLeft << 1);

    g.setClip(0, 0, 240, 320);

    g.setColor(3355443);
    g.fillRect(0, 0, 240, 320);
    g.setColor(176, 6, 6);

    g.fillRect(0, 0, 240, 320);
    g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Selected rows get a grey bar within the menu insets. Every label is drawn upper-case in white,
   * centred in the current clip, and the grey 3355443 is left set.
   */
  private void drawMenuItem(Graphics g, String label, int y, boolean selected) {
    if (selected) {
      g.setColor(70, 70, 70);

      g.fillRect(this.menuLeft, y - 1, 240 - this.menuRightInset, textBaseline + 10);

      g.setColor(16777215);
    } else {
      g.setColor(242, 122, 13);

      g.setColor(16777215);
    }
    drawCenteredText(label.toUpperCase(), y + 2, g);

    g.setColor(3355443);
  }

  /**
   * Paints the play screen in this order: HUD strip (only when needRedraw), time and power bars,
   * the offscreen playfield, border and trail, pickup, player, touch buttons, bullets, enemies,
   * sparks and score popups. Later items draw on top of earlier ones.
   */
  private void drawMenuScreen(Graphics g)
  {
    if (this.animFrame < 17) {
      this.animFrame += 1;
    } else {
      this.animFrame = 8;
    }
    g.setClip(0, 0, 240, 320);

    // Centres the digit strip vertically in the HUD: hudTop 18 and hudHeight 11 give y 3.
    int barY = (hudTop - hudHeight) / 2;

    if (needRedraw) {
      int iconY = hudTop / 2 - hudSpriteHalfHeight - 1;

      g.setClip(0, 0, 240, hudTop);

      g.setColor(10750983);

      g.fillRect(0, 0, 240, hudTop);

      g.setColor(2829877);

      g.fillRect(0, 0, 240, 1);

      g.fillRect(0, hudTop - 1, 240, 1);

      g.setColor(12417645);

      g.fillRect(0, 1, 240, 1);

      hudSprite.setFrame(3);
      hudSprite.setPosition(0, iconY);
      hudSprite.paint(g);
      textBuffer.setLength(0);

      // Claimed area as a whole percent. With hudTop 18, totalArea is 72480 and one percent is 724
      // px, so 36240 claimed pixels show 50.
      int pct = region.getClaimedArea() / (totalArea / 100);

      // Single digits get a leading zero, so 7 shows as 07.
      if (pct < 10) {
        textBuffer.append("0");
      }
      textBuffer.append(pct);

      drawScore(textBuffer.toString(), 10, barY, g);

      g.setClip(0, 0, 240, 320);

      hudSprite.setFrame(1);
      hudSprite.setPosition(30, iconY);
      hudSprite.paint(g);
      textBuffer.setLength(0);

      textBuffer.append(level + 1);

      drawScore(textBuffer.toString(), 40, barY, g);

      g.setClip(0, 0, 240, 320);

      hudSprite.setFrame(0);
      hudSprite.setPosition(50, iconY);
      hudSprite.paint(g);
      textBuffer.setLength(0);

      textBuffer.append(lives);

      drawScore(textBuffer.toString(), 60, barY, g);

      textBuffer.setLength(0);

      textBuffer.append(score);

      // Right-aligns the score, leaving one digit of space: four digits at width 7 start at 240 -
      // 35 = 205.
      int scoreStart = 240 - (textBuffer.length() + 1) * digitWidth;

      drawScore(textBuffer.toString(), scoreStart, barY, g);

      needRedraw = false;
    }

    g.setClip(0, 0, 240, hudTop);

    g.fillRect(0, hudTop - 2, 240, 2);

    // Scales the time left to a width out of 240 px in fixed point, where 11520000 is 90000 << 7
    // and 30720 is 240 << 7. For 45000 ms, (45000 << 14) / 11520000 = 64, and 64 * 30720 >> 14
    // gives 120 px.
    int timeWidth = (timeRemaining << 7 << 7) / 11520000 * 30720 >> 7 >> 7;

    g.setColor(16776960);
    g.fillRect(0, hudTop - 2, timeWidth, 2);

    if (powerActive) {
      g.fillRect(0, hudTop - 1, 240, 1);

      // Same scaling against the 10000 ms power duration, where 1280000 is 10000 << 7: 5000 ms
      // left gives 120 px.
      int powerWidth = (powerTimer << 7 << 7) / 1280000 * 30720 >> 7 >> 7;

      g.setColor(49344);
      g.fillRect(0, hudTop - 1, powerWidth, 1);
    }

    // The playfield drawing below is clipped to the area under the HUD.
    g.setClip(0, hudTop, 240, 320);
    g.setColor(1118481);
    g.fillRect(0, hudTop, 240, 320);

    // offscreen covers the whole screen, but the clip keeps its top rows off the HUD.
    g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);

    g.setColor(15735054);

    board.drawBorder(g);
    g.setColor(16777215);

    if (powerActive) {
      g.setStrokeStyle(Graphics.DOTTED);
      g.setColor(49344);
    }

    board.drawTrail(g);

    g.setColor(15735054);

    g.drawRect(0, 0, 239, 319);

    if (pickupX != -1979) {
      cursorSprite.setFrame(pickupType);
      cursorSprite.setPosition(pickupX - cursorSpriteHalfWidth, pickupY - cursorSpriteHalfHeight);
      cursorSprite.paint(g);
    }

    // The clip is widened again, so the player, bullets, enemies and overlays can draw over the
    // HUD edge.
    g.setClip(0, 0, 240, 320);
    if (!this.repaintSkipped)
    {
      for (int ch = 0; ch < 8; ch++) {
        if (this.animFrame % 18 == ch)
        {
          if (this.animFrame % 17 < 7) {
            System.out.println("---------count 2= " + this.animFrame);

            if (playerDir == 0) {
              g.drawImage(this.tileImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }if (playerDir == 3) {
              g.drawImage(this.tileImagesFlipped[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }if (playerDir == 2) {
              g.drawImage(this.tileImagesMirrored[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }if (playerDir == 1) {
              g.drawImage(this.tileImagesRotated[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }
          } else if (screenMode == 0)
          {
            g.drawImage(this.tileImages[5], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }
        } else if (this.animFrame % 18 > 7) {
          if (playerDir == 0) {
            g.drawImage(this.tileImages[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }if (playerDir == 3) {
            g.drawImage(this.tileImagesFlipped[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }if (playerDir == 2) {
            g.drawImage(this.tileImagesMirrored[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }if (playerDir == 1) {
            g.drawImage(this.tileImagesRotated[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }

        }

        // The ring around the player marks active power.
        if (powerActive) {
          g.setColor(49344);

          g.drawArc(playerX - tileHalfWidth - 6, playerY - tileHalfHeight - 1, tileWidth + 15, tileHeight, 0, 360);
        }
      }

    }
    else if (this.repaintSkipped) {
      for (int ch = 0; ch < 8; ch++) {
        if (this.animFrame % 18 == ch)
        {
          if (this.animFrame % 17 < 7) {
            System.out.println("---------count 2= " + this.animFrame);

            if (playerDir == 0) {
              g.drawImage(this.tileImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }if (playerDir == 3) {
              g.drawImage(this.tileImagesFlipped[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }if (playerDir == 2) {
              g.drawImage(this.tileImagesMirrored[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }if (playerDir == 1) {
              g.drawImage(this.tileImagesRotated[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }
          } else if (screenMode == 0) {
            g.drawImage(this.tileImages[5], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }
        } else if (this.animFrame % 18 > 7) {
          if (playerDir == 0) {
            g.drawImage(this.tileImages[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }if (playerDir == 3) {
            g.drawImage(this.tileImagesFlipped[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }if (playerDir == 2) {
            g.drawImage(this.tileImagesMirrored[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }if (playerDir == 1) {
            g.drawImage(this.tileImagesRotated[this.animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
          }
        }

        if (powerActive) {
          g.setColor(49344);

          g.drawArc(playerX - tileHalfWidth - 6, playerY - tileHalfHeight - 1, tileWidth + 15, tileHeight, 0, 360);
        }
      }

    }

    // The back image sits in the bottom right corner in modes 5, 17 and 18.
    if (((screenMode == 5) || (screenMode == 17) || (screenMode == 18)) && (XonixAssault.backImage != null)) {
      g.drawImage(XonixAssault.backImage, 240 - XonixAssault.backImage.getWidth(), 320 - XonixAssault.backImage.getHeight(), 0);
    }
    if (this.hasPointer) drawTouchButtons(g);

    drawBullets(g);

    drawEnemies(g);

    drawSparks(g);

    // Popups age once per paint, not per tick, so a popup lasts eight repaints.
    int count = popupX.length;
    g.setColor(16777215);
    for (int i = 0; i < count; i++)
      if (popupX[i] != -1979) {
        int x = popupX[i];
        int y = popupY[i];

        textBuffer.setLength(0);
        textBuffer.append(popupText[i]);
        g.drawString(textBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);

        popupY[i] -= 2;
        popupLife[i]--;
        if (popupLife[i] <= 0)
          popupX[i] = -1979;
      }
  }

  /**
   * Paints in three layers. The first switch draws the playfield and any result overlay, paintMode
   * adds menus and pages, and the last switch covers the whole screen for the splash, loading and
   * mode-19 screens.
   */
  public final void paint(Graphics g)
  {
    g.setFont(font);
    switch (screenMode) {
    case 5:
    case 17:
    case 18:
      drawMenuScreen(g);
      break;
    case 6:
      drawMenuScreen(g);

      g.setClip(0, 0, 240, 320);

      System.out.println("in paintLevelDone imgPicture=====" + showEntirePic + " imgPicture " + imgPicture);

      // Second stage after a win: the whole picture replaces the result overlay.
      if ((imgPicture != null) && (showEntirePic)) {
        g.drawImage(imgPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      else {
        g.setColor(16777215);
        // level was already raised by claimArea, so 6 here follows a win on level 5; that case
        // draws the label for key 32 instead of the level-up image.
        if (level == 6)
          drawCenteredLabel(g, loadStringResource("32"));
        else {
          g.drawImage(levelUpImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawBackButton(g);
      }

      // While musicPlayer is null, each paint of this screen calls playMusic; once a player
      // exists, repaints leave it running.
      if (this.musicPlayer == null) {
        playMusic("/levelcomplete.mid", -1);
      }
      break;
    case 12:
      drawMenuScreen(g);

      g.drawImage(levelFailedImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

      drawBackButton(g);
      break;
    case 13:
      // Stopping music on this screen also sets musicPlayer to null, which the level-complete and
      // game-over screens test before starting their tunes.
      stopMusic();
      drawMenuScreen(g);

      if (this.hasPointer) {
        drawCenteredLabel(g, "Tap On Screen");
        break;
      }
      drawCenteredLabel(g, loadStringResource("27"));
      break;
    case 14:
      drawBackground(g);
      g.setClip(0, 0, 240, 320);

      drawCenteredLabel(g, loadStringResource("31"));

      textBuffer.setLength(0);
      textBuffer.append(loadStringResource("3"));

      drawButton(g, textBuffer.toString().toLowerCase(), false);
      break;
    case 15:
      drawMenuScreen(g);

      if (this.musicPlayer == null) {
        // Game-over music plays once with loop count 1, while the other tunes loop with -1.
        playMusic("/gameover.mid", 1);
      }

      g.setClip(0, 0, 240, 320);

      textBuffer.setLength(0);
      textBuffer.append(loadStringResource("3"));

      g.drawImage(gameOverImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

      drawButton(g, textBuffer.toString().toLowerCase(), false);
      break;
    default:
      break;
    }

    paintMode(g);

    switch (screenMode) {
    case 1:
    case 2:
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 240, 320);

      if (splashImage != null) {
        g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }
      g.setColor(255, 255, 102);
      return;
    case 16:
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 240, 320);

      if (splashImage != null) {
        g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }
      // The bar is hidden before the first image and once the last slot starts loading.
      if ((this.loadTotal > 0) && (this.loadIndex < this.loadTotal - 1)) {
        g.setColor(3355443);
        g.fillRect(0, 320 - textBaseline - 2, 240, textBaseline + 2);

        // Loaded fraction times 240 in fixed point, where 61440 is 240 << 8. With 18 images at
        // index 8, (8 << 16) / (17 << 8) = 120, and 120 * 61440 >> 16 gives 112 px.
        int barW = (this.loadIndex << 8 << 8) / (this.loadTotal - 1 << 8) * 61440 >> 8 >> 8;

        g.setColor(7, 28, 55);
        g.fillRect(0, 320 - textBaseline - 2, barW, textBaseline + 2);

        g.setColor(16777215);
        // drawCenteredInCanvas ignores the clip width, so the second copy, clipped to the filled
        // part, lines up exactly with the first.
        drawCenteredInCanvas(loadStringResource("26"), 320 - textBaseline - 1, g, this);

        g.setClip(0, 0, barW, 320);

        g.setColor(16777215);
        drawCenteredInCanvas(loadStringResource("26"), 320 - textBaseline - 1, g, this);

        g.setColor(0);
        g.drawRect(0, 320 - textBaseline - 2, 240, textBaseline + 2);
      }
      break;
    case 19:
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 240, 320);

      g.setColor(16777215);
      drawCenteredText(loadStringResource("33"), (320 - textBaseline) / 2, g);

      textBuffer.setLength(0);
      textBuffer.append(loadStringResource("34"));

      g.drawString(textBuffer.toString(), g.getClipX() + 3, 320 - textBaseline - 1, Graphics.TOP | Graphics.LEFT);

      textBuffer.setLength(0);
      textBuffer.append(loadStringResource("35"));

      drawRightText(textBuffer.toString(), 320 - textBaseline - 1, g);
      return;
    default:
      break;
    }
  }

  /**
   * Defaults used before store A is read and whenever it cannot be read.
   */
  private static void resetSettings()
  {
    soundEnabled = true;
    sfxVolume = 25;
    musicEnabled = true;
    musicVolume = 50;
  }

  /**
   * Writes record 1 of store A, which must already exist because it is opened without create. The
   * layout is int unlockedLevels, boolean sound, byte sfx volume, boolean music, byte music
   * volume, the same order the constructor reads. Failures are ignored.
   */
  private static void saveSettings()
  {
    try {
      prefsStore = RecordStore.openRecordStore("A", false);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeInt(unlockedLevels);
      dout.writeBoolean(soundEnabled);
      dout.writeByte(sfxVolume);
      dout.writeBoolean(musicEnabled);
      dout.writeByte(musicVolume);

      prefsStore.setRecord(1, bout.toByteArray(), 0, bout.toByteArray().length);

      prefsStore.closeRecordStore(); } catch (Exception ex) {
    }
  }

  /**
   * Replaces store C with a single record of level, savedScore and lives, the order the resume
   * item reads back. If writing fails, the store is deleted again so no partial save remains.
   */
  private void saveGame() {
    deleteSaveGame();
    try {
      saveStore = RecordStore.openRecordStore("C", true);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeInt(level);
      dout.writeInt(savedScore);
      dout.writeInt(lives);
      saveStore.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);

      saveStore.closeRecordStore(); } catch (Exception ex) {
      deleteSaveGame();
    }
    finally {
      if (saveStore != null)
        try {
          saveStore.closeRecordStore(); } catch (Exception localException1) {
        }
    }
  }

  private static void deleteSaveGame() {
    try {
      RecordStore.deleteRecordStore("C"); } catch (Exception localException) {
    }
  }

  /**
   * True only when store C opens and holds at least one record; a store that does not exist throws
   * and gives false. saveStore is closed and cleared on both paths.
   */
  private static boolean savedGameExists()
  {
    boolean retval;
    try {
      saveStore = RecordStore.openRecordStore("C", false);
      RecordEnumeration e = saveStore.enumerateRecords(null, null, false);
      retval = e.numRecords() > 0;
      System.out.println(" retval============= " + retval);
      saveStore.closeRecordStore();
      saveStore = null;
      System.gc();
    }
    catch (Exception ex) {
      retval = false;
      System.out.println(" retval==ecxep=========== " + false + " " + ex.toString());
    }
    if (saveStore != null)
      try {
        saveStore.closeRecordStore(); } catch (Exception localException) {
      }
    saveStore = null;
    System.gc();
    return retval;
  }

  private void clearScores() {
    this.scoreNames.removeAllElements();
    this.scoreValues.removeAllElements();
  }

  /**
   * Five default entries, sorted highest first, kept when store B has no records.
   */
  private void loadDefaultScores() {
    clearScores();
    addScore("KESTREL", 1000);
    addScore("KESTREL", 5000);
    addScore("KESTREL", 10000);
    addScore("KESTREL", 15000);
    addScore("KESTREL", 20000);
    sortScores(this.scoreValues, this.scoreNames);
  }

  private void addScore(String name, int score) {
    this.scoreNames.addElement(name);
    this.scoreValues.addElement(new Integer(score));
  }

  /**
   * Exchange sort, highest first: position i takes each larger value found after it, and the names
   * are swapped with the values so both vectors stay aligned. Only the first five entries are then
   * kept. For example, 1000, 5000, 10000 becomes 5000, 1000, 10000, then 10000, 1000, 5000, then
   * 10000, 5000, 1000.
   */
  private void sortScores(Vector values, Vector names)
  {
    for (int i = 0; i < values.size() - 1; i++)
      for (int j = i + 1; j < values.size(); j++) {
        Integer first = (Integer)values.elementAt(i);
        Integer second = (Integer)values.elementAt(j);
        if (second.intValue() > first.intValue()) {
          Object firstName = names.elementAt(i);
          values.setElementAt(second, i);
          names.setElementAt(names.elementAt(j), i);
          values.setElementAt(first, j);
          names.setElementAt(firstName, j);
          System.gc();
        }
      }
    if (values.size() > 5) {
      do {
        values.removeElementAt(5);
        names.removeElementAt(5);
      } while (values.size() > 5);
    }
  }

  /**
   * Reads store B, one record per entry, each holding a UTF name then an int score. The defaults
   * are replaced only when the store exists and has records; the list is then sorted and cut to
   * five. Read errors are ignored and leave whatever was read so far.
   */
  private void loadScores() {
    RecordStore store = null;
    ByteArrayInputStream bin = null;
    DataInputStream din = null;
    try {
      store = RecordStore.openRecordStore("B", false);
      if (store.getNumRecords() > 0) {
        clearScores();
        try {
          RecordEnumeration e = store.enumerateRecords(null, null, false);
          do {
            byte[] rdbt = store.getRecord(e.nextRecordId());
            bin = new ByteArrayInputStream(rdbt);
            din = new DataInputStream(bin);
            din.reset();
            addScore(din.readUTF(), din.readInt());
            bin = null;
            din = null;
          } while (e.hasNextElement());
          System.gc();
          sortScores(this.scoreValues, this.scoreNames);
        } catch (RecordStoreNotOpenException e) {
        }
      }
    }
    catch (IOException io)
    {
    }
    catch (RecordStoreException e)
    {
    }
    finally {
      if (din != null)
        try {
          din.close(); } catch (IOException io) {
        }
      if (bin != null)
        try {
          bin.close(); } catch (IOException io) {
        }
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
    }
  }

  /**
   * Advances each live spark: the position moves by a tenth of the velocity, then the acceleration
   * is added to the velocity. A spark whose life has reached 0 is freed on the next tick, so it is
   * drawn once more at life 0.
   */
  private static void updateSparks()
  {
    for (int i = 0; i < sparkX.length; i++) {
      if (sparkX[i] != -1979) {
        if (sparkLife[i] <= 0) {
          sparkX[i] = -1979;
        } else {
          sparkLife[i]--;
          sparkX[i] += sparkVx[i] / 10;
          sparkY[i] += sparkVy[i] / 10;
          sparkVx[i] += sparkAx[i];
          sparkVy[i] += sparkAy[i];
        }
      }
    }
  }

  private static void drawSparks(Graphics g)
  {
    for (int i = 0; i < sparkX.length; i++)
      if (sparkX[i] != -1979) {
        g.setColor(sparkColor[i]);
        int hs = sparkSize[i] / 2;
        g.fillRect(sparkX[i] - hs, sparkY[i] - hs, sparkSize[i], sparkSize[i]);
      }
  }

  /**
   * Adds up to 16 sparks at one point, each in the first free slot; when the 200-slot pool is full
   * the rest are dropped. Velocities per axis are multiples of 8 from -24 to 24, and the
   * acceleration has the same sign, so sparks speed up outward; a zero velocity gets -1. Life is 5
   * to 9 ticks.
   */
  private static void spawnSparks(int x, int y, int color, int vel)
  {
    for (int i = 15; i >= 0; i--) {
      int vx = randomDirection(4) << 3;
      int vy = randomDirection(4) << 3;
      int ay = vy <= 0 ? -1 : 1;
      int ax = vx <= 0 ? -1 : 1;
      for (int j = 0; j < sparkX.length; j++) {
        if (sparkX[j] == -1979) {
          sparkX[j] = x;
          sparkY[j] = y;
          sparkVx[j] = vx;
          sparkVy[j] = vy;
          sparkAx[j] = ax;
          sparkAy[j] = ay;
          sparkSize[j] = 2;
          sparkColor[j] = color;
          sparkLife[j] = (5 + randomInt(5));
          break;
        }
      }
    }
  }

  /**
   * Returns null when the image cannot be created; the garbage-collection hints bracket the
   * decode.
   */
  private static Image loadImage(String path)
  {
    Image img = null;
    System.gc();
    try {
      img = Image.createImage(path); } catch (Throwable localThrowable) {
    }
    System.gc();
    return img;
  }

  /**
   * Cuts the image into equal-width, full-height frames. Returns null if anything fails, including
   * a null image.
   */
  private static Sprite createSprite(Image source, int frames, int rows)
  {
    Sprite sprite;
    try
    {
      int frameW = source.getWidth() / frames;
      int frameH = source.getHeight();
      sprite = new Sprite(source, frameW, frameH);
    }
    catch (Exception ex) {
      sprite = null;
    }
    return sprite;
  }

  /**
   * Greedy word wrap against 214 px. At each space or newline it measures the text since the line
   * start: while it fits, a newline ends the line there and a space becomes the last break point.
   * When it no longer fits, the line is cut at the last space, and an overflowing newline is
   * looked at again through i-- so it can still end the next line. The tail is added whole, or
   * split once at the last space.
   */
  private static Vector wrapText(String text, int maxWidth) {
    char[] chars = text.toCharArray();
    Vector lines = new Vector();
    int length = chars.length;
    int start = 0;
    int lastSpace = 0;
    for (int i = 0; i < length; i++) {
      if ((chars[i] == ' ') || (chars[i] == '\n')) {
        if (font.charsWidth(chars, start, i - start) < 214) {
          if (chars[i] == '\n') {
            lines.addElement(new String(chars, start, i - start));
            start = i + 1;
            lastSpace = i + 1;
          } else {
            lastSpace = i;
          }
        } else {
          lines.addElement(new String(chars, start, lastSpace - start));
          start = lastSpace + 1;
          lastSpace = i;
          if (chars[i] == '\n') {
            i--;
          }
        }
      }
    }
    if (start < length) {
      if (font.charsWidth(chars, start, chars.length - start) < 214) {
        lines.addElement(new String(chars, start, length - start));
      }
      else {
        lines.addElement(new String(chars, start, lastSpace - start));
        lines.addElement(new String(chars, lastSpace + 1, chars.length - lastSpace - 1));
      }
    }

    System.gc();
    return lines;
  }

  /**
   * Fills textBuffer with the resource's text and returns whether the read finished. The text from
   * the default reader is turned back into bytes with the default encoding and passed through
   * decodeUtf8, so the buffer ends up holding decodeUtf8's result.
   */
  private boolean readTextResource(String path) {
    boolean loaded = false;
    textBuffer.setLength(0);
    try {
      InputStream in = getClass().getResourceAsStream(path);
      InputStreamReader reader = new InputStreamReader(in);
      for (int c = reader.read(); c != -1; c = reader.read()) {
        textBuffer.append((char)c);
      }
      reader.close();
      loaded = true;
      System.gc(); } catch (Exception localException) {
    }
    String text = decodeUtf8(textBuffer.toString().getBytes());
    textBuffer.setLength(0);
    textBuffer.append(text);
    System.gc();
    return loaded;
  }

  /**
   * Returns nextInt() % 4, a value from -3 to 3 whose sign is random.
   */
  private static int randomDirection(int max) {
    return random.nextInt() % 4;
  }

  /**
   * Value from 0 to max - 1: the remainder takes the sign of nextInt, and abs removes it.
   */
  private static int randomInt(int max) {
    return Math.abs(random.nextInt() % max);
  }

  /**
   * Keeps sfxPlaying in step with the two effect players from their started and endOfMedia events;
   * events from other players change nothing here.
   */
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (event == "started") {
      for (int i = 0; i < 2; i++) {
        if (player == this.sfxPlayers[i]) {
          this.sfxPlaying[i] = true;
        }
      }
    }
    if (event == "endOfMedia")
      for (int i = 0; i < 2; i++)
        if (player == this.sfxPlayers[i])
          this.sfxPlaying[i] = false;
  }

  /**
   * Plays /e.wav (type 0) or /b.wav (type 1) in the given slot when sound is on. While a slot is
   * still playing the request is dropped, so a new effect does not cut into a running one. A slot
   * whose player came from another resource is closed and rebuilt; otherwise the same player is
   * stopped and rewound. Errors are ignored.
   */
  private void playSound(int slotIndex, int type, int loop)
  {
    if (!soundEnabled) {
      return;
    }
    String resourcePath = type == 0 ? "/e.wav" : type == 1 ? "/b.wav" : "";

    try
    {
      for (int i = 0; i < 2; i++) {
        if ((this.sfxPlayers[i] != null) && (this.sfxPlaying[i]) && (this.sfxCooldown >= 0)) {
          return;
        }
      }
      if ((this.sfxSources[slotIndex] != resourcePath) && (this.sfxPlayers[slotIndex] != null)) {
        stopPlayer(this.sfxPlayers[slotIndex]);
        this.sfxPlayers[slotIndex].close();
        this.sfxPlayers[slotIndex] = null;
      }
      if (this.sfxPlayers[slotIndex] == null)
      {
        this.sfxSources[slotIndex] = resourcePath;
        this.sfxPlayers[slotIndex] = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/x-wav");
        this.sfxPlayers[slotIndex].addPlayerListener(this);
        this.sfxPlayers[slotIndex].realize();
        this.sfxPlayers[slotIndex].prefetch();
      } else {
        stopPlayer(this.sfxPlayers[slotIndex]);
        this.sfxPlayers[slotIndex].setMediaTime(0L);
      }
      ((VolumeControl)this.sfxPlayers[slotIndex].getControl("VolumeControl")).setLevel(sfxVolume);

      this.sfxPlayers[slotIndex].start();
      this.sfxCooldown = 0; } catch (Exception localException) {
    }
  }

  /**
   * Replaces any current music with a MIDI player for the resource, sets its volume and loop
   * count, and starts it; a loop count of -1 repeats indefinitely. Does nothing when music is off.
   */
  private void playMusic(String resource, int loops) {
    if (!musicEnabled) {
      return;
    }
    stopMusic();
    try {
      this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
      this.musicPlayer.realize();
      this.musicPlayer.prefetch();
      if (this.musicPlayer != null)
      {
        ((VolumeControl)this.musicPlayer.getControl("VolumeControl")).setLevel(musicVolume);
      }
      this.musicPlayer.setLoopCount(loops);
      this.musicPlayer.start();
    } catch (Exception ex) {
      System.out.println(ex);
    }
  }

  /**
   * Stops and releases the music player and sets it to null, which paint and ensureFrontMusic read
   * as nothing playing.
   */
  final void stopMusic() {
    try {
      if (this.musicPlayer != null) {
        this.musicPlayer.stop();
        this.musicPlayer.deallocate();
        this.musicPlayer.close();
        this.musicPlayer = null;
      } } catch (Exception localException) {
    }
  }

  /**
   * 400 is the value of Player.STARTED, and stop is called only in that state.
   */
  private static void stopPlayer(Player player) {
    if (player != null)
    {
      if (player.getState() == 400) {
        try
        {
          player.stop();
        }
        catch (Exception ex)
        {
        }
      }
      // wait until the player has left the STARTED state
      while (player.getState() == 400) {
      }
    }
  }

  /**
   * Marks every slot free with -1979, the value every slot pool here tests. For the enemy, bullet,
   * spark and popup pools only the x array is reset, and the other arrays are overwritten when a
   * slot is taken.
   */
  private static void resetArray(int[] array) {
    int length = array.length;
    for (int i = 0; i < length; i++)
      array[i] = -1979;
  }

  /**
   * Builds a new high-score canvas. The list height is rounded down to whole textBaseline rows
   * within 210 px and centred vertically: with textBaseline 16, that is 13 rows, 208 px, starting
   * at y 56. Both fields are then indented 5 px on each side.
   */
  private void createMenu()
  {
    int listHeight = 210 / textBaseline * textBaseline;
    this.menu = new HighScoreCanvas("HotCollection", this, font, -6, -7, 1, 5, (320 - listHeight) / 2, 230, listHeight);

    this.menu.setLabelY(3 * font.getHeight());

    this.menu.fieldX += 5;
    this.menu.fieldWidth -= 10;
    this.menu.field2X += 5;
    this.menu.field2Width -= 10;

    this.menu.setLabel2Y(this.menu.fieldY + 6 + font.getHeight());

    this.menu.labelColor = 16777215;
    this.menu.field2Color = 16777215;

    this.menu.contentX = 10;
    this.menu.contentY = (160 + 2 * font.getHeight());
    this.menu.contentWidth = 220;
    this.menu.highlightColor = 14647589;
  }

  /**
   * Draws the backdrop and a right-aligned, lower-case title from key 8. It is clipped from 80 px
   * left of the menu's offsetX across the table width and placed about one text row plus 9 px
   * above offsetY.
   */
  public final void paintTitle(Graphics g)
  {
    drawBackground(g);
    int menuHeight = textBaseline + 1;
    int line = this.menu.offsetY - menuHeight;

    g.setClip(0, 0, 240, 320);

    g.setColor(176, 6, 6);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

    String text = getText("8");
    g.setClip(this.menu.offsetX - 80, 0, this.menu.tableWidth, 320);

    textBuffer.setLength(0);
    textBuffer.append(text.toLowerCase());

    g.setColor(16777215);
    g.setFont(font);

    drawRightText(textBuffer.toString(), line - 10 + 1, g);
  }

  /**
   * Black fill inset 2 px, with a white outline 1 px inside the given bounds.
   */
  public final void paintBox(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(0);
    g.fillRect(x + 2, y + 2, w - 3, h - 3);

    g.setColor(16777215);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(16777215);
  }

  /**
   * The soft keys draw the same bars as this canvas: left at x 0, right at x 144.
   */
  public final void paintLeftSoftKey(Graphics g, String label) {
    drawButton(g, label, true);
  }

  public final void paintRightSoftKey(Graphics g, String label) {
    drawButton(g, label, false);
  }

  /**
   * Rows are white whether selected or not.
   */
  public final void setRowColor(Graphics g, boolean selected) {
    g.setColor(16777215);
  }

  /**
   * Maps label ids 0 to 12 to text keys through the getText cache; any other id gives null.
   */
  public final String getLabel(int id) {
    switch (id) {
    case 0:
      return getText("39");
    case 1:
      return getText("38");
    case 2:
      return getText("40");
    case 3:
      return getText("41");
    case 4:
      return getText("37");
    case 5:
      return getText("42");
    case 6:
      return getText("43");
    case 7:
      return getText("44");
    case 8:
      return getText("45");
    case 9:
      return getText("46");
    case 10:
      return getText("18");
    case 11:
      return getText("47");
    case 12:
      return getText("48");
    default:
      return null;
    }
  }

  /**
   * Takes the display back from the high-score canvas, drops that canvas and opens the main menu
   * with item 4 highlighted.
   */
  public final void showMainMenu()
  {
    Display.getDisplay(XonixAssault.instance).setCurrent(this);
    this.menu = null;
    System.gc();
    menuIndex = 4;
    beginGame();
  }

  private static void addBonusScore(int amount) {
    score += amount;
    needRedraw = true;
  }

  /**
   * Only a tick still in play costs a life. Lives are decremented before the test, so the game
   * ends when they reach exactly zero. The game-over path resets lives to 3 before saveGame, so a
   * saved game always resumes with three lives and the score from the last level start.
   */
  private void loseLife() {
    if (screenMode != 5) {
      return;
    }
    if (--lives == 0) {
      screenMode = 15;
      lives = 3;
      saveGame();
      return;
    }
    screenMode = 12;
  }

  /**
   * Draws the on-screen arrows, each in its pressed image when pressedButton names it. In play all
   * four are drawn; on the text pages and in the gallery only left and right. Null images are
   * skipped.
   */
  private void drawTouchButtons(Graphics g)
  {
    if ((screenMode != 11) && (screenMode != 20)) {
      if (this.pressedButton == 2) {
        if (XonixAssault.downPressedImage != null)
          g.drawImage(XonixAssault.downPressedImage, 108, 320 - XonixAssault.downPressedImage.getHeight(), 0);
      }
      else if (XonixAssault.downImage != null)
        g.drawImage(XonixAssault.downImage, 108, 320 - XonixAssault.downImage.getHeight(), 0);
      if (this.pressedButton == 1) {
        if (XonixAssault.upPressedImage != null)
          g.drawImage(XonixAssault.upPressedImage, 108, 0, 0);
      }
      else if (XonixAssault.upImage != null) {
        g.drawImage(XonixAssault.upImage, 108, 0, 0);
      }
      if (this.pressedButton == 3) {
        if (XonixAssault.leftPressedImage != null)
          g.drawImage(XonixAssault.leftPressedImage, 0, 160, 0);
      }
      else if (XonixAssault.leftImage != null) {
        g.drawImage(XonixAssault.leftImage, 0, 160, 0);
      }
      if (this.pressedButton == 4) {
        if (XonixAssault.rightPressedImage != null)
          g.drawImage(XonixAssault.rightPressedImage, 240 - XonixAssault.rightPressedImage.getWidth(), 160, 0);
      }
      else if (XonixAssault.rightImage != null)
        g.drawImage(XonixAssault.rightImage, 240 - XonixAssault.rightImage.getWidth(), 160, 0);
      return;
    }

    if (this.pressedButton == 3) {
      if (XonixAssault.leftPressedImage != null)
        g.drawImage(XonixAssault.leftPressedImage, 0, 160, 0);
    }
    else if (XonixAssault.leftImage != null)
      g.drawImage(XonixAssault.leftImage, 0, 160, 0);
    if (this.pressedButton == 4) {
      if (XonixAssault.rightPressedImage != null)
        g.drawImage(XonixAssault.rightPressedImage, 240 - XonixAssault.rightPressedImage.getWidth(), 160, 0);
    }
    else if (XonixAssault.rightImage != null)
      g.drawImage(XonixAssault.rightImage, 240 - XonixAssault.rightImage.getWidth(), 160, 0);
  }

  /**
   * Places enemies at random points where their sprite fits inside the playfield, each heading
   * diagonally (enemyDir 4 to 7). On levels where level % 3 is 2, the last one is placed again
   * using the special sprite's size and marked special.
   */
  private void spawnEnemies()
  {
    resetArray(enemyX);
    int special = level % 3 + 1;
    // Level n spawns n + 1 enemies into 12-slot arrays, at most 12.
    int total = Math.min(level + 1, enemyX.length);
    for (int i = 0; i < total; i++) {
      // With 16-pixel sprites, randomInt(206) + 9 puts x in 9 to 214.
      enemyX[i] = (randomInt(240 - 2 * (spriteWidth + 1)) + spriteHalfWidth + 1);

      enemyY[i] = (randomInt(320 - hudTop - 2 * (spriteHeight + 1)) + spriteHalfHeight + 1 + hudTop);

      enemyDir[i] = (randomInt(4) + 4);
      System.out.println("----- direction---1st---" + enemyDir[i]);
      enemySpecial[i] = 0;

      if ((special == 3) && (i == total - 1)) {
        enemyX[i] = (randomInt(240 - 2 * (enemySpriteWidth + 1)) + enemySpriteHalfWidth + 1);

        enemyY[i] = (randomInt(320 - hudTop - 2 * (enemySpriteHeight + 1)) + enemySpriteHalfHeight + 1 + hudTop);

        enemyDir[i] = (randomInt(4) + 4);
        System.out.println("-----direction---2nd----" + enemyDir[i]);
        enemySpecial[i] = 1;
      }
    }
  }

  /**
   * Counts live enemies whose box overlaps any of the given rectangles; claimArea uses the counts
   * to compare the two sides of a cut.
   */
  private static int countEnemiesIn(Vector regionCells)
  {
    int count = 0;
    for (int i = enemyX.length - 1; i >= 0; i--) {
      if (enemyX[i] != -1979) {
        rect.x1 = (enemyX[i] - spriteHalfWidth);
        rect.y1 = (enemyY[i] - spriteHalfHeight);
        rect.x2 = (enemyX[i] + spriteHalfWidth);
        rect.y2 = (enemyY[i] + spriteHalfHeight);

        if (Territory.overlapsRect(regionCells, rect)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * For each live enemy per tick: run the special enemy's firing cycle, lose a life if its box
   * touches the trail without power, turn at the border, then step one pixel. It returns at once
   * after a lost life, so enemies with lower indexes do not move that tick.
   */
  private void moveEnemies()
  {
    for (int i = enemyX.length - 1; i >= 0; i--) {
      if (enemyX[i] != -1979)
      {
        if (enemySpecial[i] == 1)
        {
          // the special enemy pauses periodically and fires in four directions
          if (bonusTimer <= 0) {
            // When the timer runs out in state 0, four bullets go out in directions 0 to 3 and the
            // enemy stands still for 1000 ms in state 1; it then moves for 5000 ms in state 0.
            if (bonusState == 0) {
              bonusTimer = 1000;
              bonusState = 1;
              spawnBullet(enemyX[i], enemyY[i], 0);
              spawnBullet(enemyX[i], enemyY[i], 1);
              spawnBullet(enemyX[i], enemyY[i], 2);
              spawnBullet(enemyX[i], enemyY[i], 3);
            }
            else {
              bonusTimer = 5000;
              bonusState = 0;
            }
          }
          else {
            bonusTimer -= 40;
          }
        }
        rect.x1 = (enemyX[i] - spriteHalfWidth);
        rect.y1 = (enemyY[i] - spriteHalfHeight);
        rect.x2 = (enemyX[i] + spriteHalfWidth);
        rect.y2 = (enemyY[i] + spriteHalfHeight);

        if ((!powerActive) && (board.touchesTrail(rect))) {
          loseLife();
          return;
        }

        // Two or more border hits reverse the heading; a single hit flips one axis, chosen by
        // board.touchesBorder.
        int bhit = board.countBorderHits(rect);
        if (bhit > 0) {
          if (bhit > 1) {
            enemyDir[i] = bounceDirection(enemyDir[i]);
          } else {
            boolean clock = board.touchesBorder(rect);
            enemyDir[i] = improvedTurn(enemyDir[i], clock);
          }
          System.out.println("----- nextdirection---1st---" + enemyDir[i]);
        }
        // A special enemy does not step while bonusState is 1.
        if ((enemySpecial[i] != 1) || (bonusState != 1))
        {
          switch (enemyDir[i]) {
          case 0:
            enemyY[i]--;
            break;
          case 1:
            enemyX[i]--;
            break;
          case 2:
            enemyY[i]++;
            break;
          case 3:
            enemyX[i]++;
            break;
          case 4:
            enemyX[i]--;
            enemyY[i]--;
            break;
          case 5:
            enemyX[i]++;
            enemyY[i]--;
            break;
          case 6:
            enemyX[i]++;
            enemyY[i]++;
            break;
          case 7:
            enemyX[i]--;
            enemyY[i]++;
            break;
          default:
            break;
          }
        }

        if (enemyFrame[i] < 0)
          enemyFrame[i]++;
        else
          enemyFrame[i] = 0;
      }
    }
  }

  /**
   * Picks the orientation image from the diagonal heading: 4 uses slot 4, 5 slot 1, 6 slot 2, 7
   * slot 3. The special enemy is drawn from enemySprites and the rest from sprites; other headings
   * are not drawn.
   */
  private static void drawEnemies(Graphics g)
  {
    for (int i = enemyX.length - 1; i >= 0; i--) {
      if (enemyX[i] != -1979) {
        if (enemySpecial[i] == 1) {
          if (enemyDir[i] == 6) {
            enemySprites[2].setFrame(enemyFrame[i]);
            enemySprites[2].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);

            enemySprites[2].paint(g);
          } else if (enemyDir[i] == 5) {
            enemySprites[1].setFrame(enemyFrame[i]);
            enemySprites[1].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);

            enemySprites[1].paint(g);
          }
          else if (enemyDir[i] == 7) {
            enemySprites[3].setFrame(enemyFrame[i]);
            enemySprites[3].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);

            enemySprites[3].paint(g);
          } else if (enemyDir[i] == 4) {
            enemySprites[4].setFrame(enemyFrame[i]);
            enemySprites[4].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);

            enemySprites[4].paint(g);
          }
        } else if (enemyDir[i] == 6) {
          sprites[2].setFrame(enemyFrame[i]);
          sprites[2].setPosition(enemyX[i] - spriteHalfWidth, enemyY[i] - spriteHalfHeight);

          sprites[2].paint(g);
        } else if (enemyDir[i] == 5) {
          sprites[1].setFrame(enemyFrame[i]);
          sprites[1].setPosition(enemyX[i] - spriteHalfWidth, enemyY[i] - spriteHalfHeight);

          sprites[1].paint(g);
        } else if (enemyDir[i] == 7) {
          sprites[3].setFrame(enemyFrame[i]);
          sprites[3].setPosition(enemyX[i] - spriteHalfWidth, enemyY[i] - spriteHalfHeight);

          sprites[3].paint(g);
        } else if (enemyDir[i] == 4) {
          sprites[4].setFrame(enemyFrame[i]);
          sprites[4].setPosition(enemyX[i] - spriteHalfWidth, enemyY[i] - spriteHalfHeight);

          sprites[4].paint(g);
        }
      }
    }
  }

  /**
   * Gives 5000 to 14999 ms. Draws below 5000 are raised to it, so about a third of them give
   * exactly 5000.
   */
  private static void randomizePickupTimer() {
    pickupTimer = randomInt(15000);
    if (pickupTimer < 5000) {
      pickupTimer = 5000;
    }
  }

  /**
   * When the timer runs out, a shown pickup disappears; if none is shown, a new one of random type
   * appears on the highest-index live enemy, with a burst of sparks. Either way a new delay is
   * drawn. A shown pickup is collected when the player is within one player-image width and height
   * of it, or when it lies inside the claimed region.
   */
  private void updatePickup()
  {
    pickupTimer -= 40;
    if (pickupTimer <= 0) {
      if (pickupX != -1979) {
        pickupX = -1979;
      } else {
        pickupType = Math.abs(randomInt(4));
        pickupX = -1979;
        // Stops at the first live enemy found from the top index down; with no live enemies,
        // nothing appears.
        for (int i = enemyX.length - 1; (i >= 0) && (pickupX == -1979); i--) {
          if (enemyX[i] != -1979) {
            pickupX = enemyX[i];
            pickupY = enemyY[i];
            spawnSparks(enemyX[i], enemyY[i], 65535, 16);

            cursorSprite.setFrame(pickupType);
          }
        }
      }
      randomizePickupTimer();
    }

    if (pickupX == -1979) {
      return;
    }
    int dx = Math.abs(playerX - pickupX);
    int dy = Math.abs(playerY - pickupY);
    if (((dx <= tileWidth) && (dy <= tileHeight)) || (region.contains(pickupX, pickupY)))
    {
      switch (pickupType) {
      case 0:
        addBonusScore(500);
        addPopup(pickupX, pickupY, 500);
        break;
      case 1:
        lives += 1;
        addBonusScore(50);
        addPopup(pickupX, pickupY, 50);
        break;
      case 2:
        powerTimer = 10000;
        powerActive = true;
        addBonusScore(50);
        addPopup(pickupX, pickupY, 50);
        break;
      case 3:
        // Time is added only while the result stays under 90000 ms, which also keeps the time bar
        // under 240 px.
        if (timeRemaining + 15000 < 90000) {
          timeRemaining += 15000;
        }

        addBonusScore(50);
        addPopup(pickupX, pickupY, 50);
        break;
      default:
        break;
      }

      playSound(1, 1, 0);

      spawnSparks(pickupX, pickupY, 16776960, 16);

      pickupX = -1979;
    }
  }

  /**
   * Takes the highest free slot; when all eight are busy the bullet is dropped.
   */
  private static void spawnBullet(int x, int y, int dir)
  {
    for (int i = bulletX.length - 1; i >= 0; i--) {
      if (bulletX[i] == -1979) {
        bulletX[i] = x;
        bulletY[i] = y;
        bulletDir[i] = dir;
        return;
      }
    }
  }

  /**
   * Moves each bullet 3 px and frees it once it leaves the playfield (x 0 to 240, y hudTop to
   * 320). Without power, a bullet closer than half the player image on both axes costs a life and
   * ends the update.
   */
  private void updateBullets()
  {
    for (int i = bulletX.length - 1; i >= 0; i--) {
      if (bulletX[i] != -1979)
      {
        switch (bulletDir[i]) {
        case 0:
          bulletY[i] -= 3;
          break;
        case 1:
          bulletX[i] -= 3;
          break;
        case 2:
          bulletY[i] += 3;
          break;
        case 3:
          bulletX[i] += 3;
          break;
        case 4:
          bulletX[i] -= 3;
          bulletY[i] -= 3;
          break;
        case 5:
          bulletX[i] += 3;
          bulletY[i] -= 3;
          break;
        case 6:
          bulletX[i] += 3;
          bulletY[i] += 3;
          break;
        case 7:
          bulletX[i] -= 3;
          bulletY[i] += 3;
          break;
        default:
          break;
        }

        int bx = bulletX[i];
        int by = bulletY[i];

        if ((bx >= 0) && (bx <= 240) && (by >= hudTop) && (by <= 320))
        {
          if (!powerActive) {
            int dx = Math.abs(playerX - bx);
            int dy = Math.abs(playerY - by);
            if ((dx < tileHalfWidth) && (dy < tileHalfHeight)) {
              loseLife();
              return;
            }
          }
        }
        else {
          bulletX[i] = -1979;
        }
      }
    }
  }

  /**
   * Every bullet uses tile image 6, centred on its position.
   */
  private void drawBullets(Graphics g)
  {
    for (int i = bulletX.length - 1; i >= 0; i--)
      if (bulletX[i] != -1979)
        g.drawImage(this.tileImages[6], bulletX[i], bulletY[i], Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * super(false) keeps key events flowing to keyPressed and keyReleased. The constructor restores
   * settings from store A, creating the store with defaults when it cannot be read, then loads the
   * menu labels and high scores and starts in mode 1 with a 3000 ms splash.
   */
  public XonixGame() {
    super(false);
    this.ready = false;

    this.scoreNames = new Vector();
    this.scoreValues = new Vector();

    this.sfxCooldown = 0;
    this.sfxPlayers = new Player[2];
    this.sfxSources = new String[2];
    this.sfxPlaying = new boolean[2];

    this.musicPlayer = null;

    this.menu = null;

    this.gameAction = 9999;
    this.keyState = 0;
    this.keyHeld = false;

    this.menuItems = null;
    this.levelItems = null;

    this.hasPointer = false;

    this.outlineA = new Vector();
    this.outlineB = new Vector();

    this.regionsA = new Vector();
    this.regionsB = new Vector();

    setFullScreenMode(true);

    menuIndex = 0;
    prevMenuIndex = 1;
    resetSettings();
    // loaded becomes false on any read failure, including a store that does not exist or a record
    // too short for all five fields.
    boolean loaded = true;
    try {
      prefsStore = RecordStore.openRecordStore("A", false);

      RecordEnumeration enum1 = prefsStore.enumerateRecords(null, null, false);

      int id = enum1.nextRecordId();

      byte[] rdbt = prefsStore.getRecord(id);

      DataInputStream din = new DataInputStream(new ByteArrayInputStream(rdbt));
      unlockedLevels = din.readInt();
      soundEnabled = din.readBoolean();
      sfxVolume = din.readByte();
      musicEnabled = din.readBoolean();
      musicVolume = din.readByte();
      prefsStore.closeRecordStore();
    } catch (Exception ex) {
      loaded = false;
    }
    if (!loaded) {
      resetSettings();
      try {
        prefsStore = RecordStore.openRecordStore("A", true);
        // The record created here has no leading int; the saveSettings call further down rewrites
        // record 1 in the full layout.
        if (prefsStore.getNumRecords() == 0) {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          DataOutputStream dout = new DataOutputStream(bout);
          dout.writeBoolean(soundEnabled);
          dout.writeByte(sfxVolume);
          dout.writeBoolean(musicEnabled);
          dout.writeByte(musicVolume);
          prefsStore.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
        }
        prefsStore.closeRecordStore(); } catch (Exception localException) {
      }
    }
    // Main menu order matches the cases in handleKeyEvent: 0 resumes the save, 1 starts a new
    // game, 2 opens the gallery, 3 the paged text, 4 the high-score canvas, and 5 exits.
    this.menuItems = new Vector();
    this.menuItems.addElement(loadStringResource("3"));
    this.menuItems.addElement(loadStringResource("2"));
    this.menuItems.addElement(loadStringResource("7"));
    this.menuItems.addElement(loadStringResource("6"));
    this.menuItems.addElement(loadStringResource("8"));
    this.menuItems.addElement(loadStringResource("9"));

    // In-game menu order: resume, restart from level 0, save and leave.
    this.levelItems = new Vector();
    this.levelItems.addElement(loadStringResource("3"));
    this.levelItems.addElement(loadStringResource("10"));
    this.levelItems.addElement(loadStringResource("11"));
    mapRows = 4;
    mapCols = 5;
    mapGrid = new char[mapRows][];
    for (int i = 0; i < mapGrid.length; i++) {
      mapGrid[i] = new char[mapCols];
    }

    screenMode = 1;
    screenTimer = 3000;

    saveSettings();

    loadDefaultScores();
    loadScores();

    // hasPointer ends up equal to hasPointerEvents.
    boolean hasPointerEvents = hasPointerEvents();
    boolean hasRepeat = hasRepeatEvents();
    if (hasPointerEvents) {
      this.hasPointer = true;
    }
    if ((hasRepeat) && (hasPointerEvents))
      this.hasPointer = true;
  }

  /**
   * Starts the loop thread the first time the canvas is shown in mode 1, then paints at once.
   */
  protected final void showNotify()
  {
    if ((screenMode == 1) && (this.gameThread == null)) {
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }
    repaintNow();
  }

  /**
   * Opens the in-game menu when play is interrupted, and marks the HUD for redraw on return.
   */
  protected final void hideNotify() {
    if (screenMode == 5) {
      needRedraw = true;
      pauseGame();
    }
  }

  /**
   * Resets level, score and lives, then builds level 0 through prepareGame.
   */
  private void startNewGame()
  {
    stopMusic();
    this.repaintSkipped = false;
    this.animFrame = 8;
    level = 0;
    score = 0;
    lives = 3;
    needRedraw = true;

    prepareGame();
  }

  /**
   * Builds the current level with initLevel and shows mode 13, which waits for a key before play
   * starts.
   */
  private void prepareGame() {
    imgPicture = null;
    System.out.println(" in preparegame showentirepic=== " + showEntirePic);
    System.gc();

    initLevel();

    System.out.println(" in prepare game mainaaya==== ");
    screenMode = 13;
    resetKeyAction();
    repaintNow();
  }

  /**
   * Opens the main menu: refreshes hasSavedGame, moves the highlight off the hidden resume item
   * when needed, and keeps the front music playing.
   */
  private void beginGame() {
    hasSavedGame = savedGameExists();
    System.out.println(" gamestarted==== " + hasSavedGame);
    if ((menuIndex == 0) && (!hasSavedGame)) {
      menuIndex = 1;
    }
    ensureFrontMusic();
    screenMode = 3;
    repaintNow();
  }

  /**
   * Opens the in-game menu on its first item.
   */
  private void pauseGame() {
    menuIndex = 0;
    screenMode = 17;
    repaintNow();
  }

  /**
   * Resets everything a level owns: popups, sparks, the pickup delay, the picture, the flat
   * playfield colour for level % 10, board and region, enemies, bullets, the player and the 90000
   * ms clock.
   */
  private void initLevel()
  {
    System.out.println("------ In init after PrepareGame in  second life");
    resetArray(popupX);
    resetArray(sparkX);
    needRedraw = true;
    randomizePickupTimer();

    int bg = level % 6;
    // The picture is reloaded only when the index changed or no picture is held; level % 6 picks
    // /b0.jpg to /b5.jpg.
    if ((bgIndex != bg) || (imgPicture == null)) {
      imgPicture = null;
      System.gc();
      imgPicture = loadImage("/b" + bg + ".jpg");
      System.out.println("initBackground imgPicture====" + imgPicture);
    }
    bgIndex = bg;

    Graphics offG = offscreen.getGraphics();
    switch (level % 10) {
    case 0:
      offG.setColor(255, 119, 187);
      break;
    case 1:
      offG.setColor(37, 172, 13);
      break;
    case 2:
      offG.setColor(215, 215, 215);
      break;
    case 3:
      offG.setColor(168, 168, 0);
      break;
    case 4:
      offG.setColor(0, 0, 232);
      break;
    case 5:
      offG.setColor(131, 32, 155);
      break;
    case 6:
      offG.setColor(147, 147, 255);
      break;
    case 7:
      offG.setColor(171, 88, 88);
      break;
    case 8:
      offG.setColor(0, 232, 232);
      break;
    case 9:
      offG.setColor(198, 0, 0);
      break;
    default:
      break;
    }

    offG.fillRect(0, 0, 240, 320);
    board.resetAll();
    region.reset();
    // The border and the region are both set up from the playfield rectangle below the HUD.
    board.addBorder(0, hudTop, 239, 319);
    region.initRegions(0, hudTop, 240, 320);
    board.setPoint(1, 120, 319);
    // With hudTop 18 this is 240 * 302 = 72480 px.
    totalArea = (240 * (320 - hudTop));

    resetArray(enemyX);
    resetArray(bulletX);
    playerX = 80;
    playerY = 319;
    playerDir = 0;
    powerActive = false;

    // x 80 is even, so it is not adjusted. y 319 is odd, so the first vertical step is 1 px, after
    // which the player moves on even rows.
    stepX = (playerX % 2);
    if (stepX != 0) {
      playerX -= 1;
    }
    stepX = 2;
    stepY = (playerY % 2);
    if (stepY == 0) {
      stepY = 2;
    }

    spawnEnemies();

    pickupX = -1979;

    timeRemaining = 90000;
  }

  /**
   * Takes the first free of the 20 slots; when all are busy the popup is dropped.
   */
  private static void addPopup(int x, int y, int value)
  {
    int count = popupX.length;
    for (int i = 0; i < count; i++)
      if (popupX[i] == -1979) {
        popupX[i] = x;
        popupY[i] = y;
        popupText[i] = value;
        popupLife[i] = 8;
        return;
      }
  }

  /**
   * Called each play tick with the position reached in the previous tick. The answer from
   * region.markCell picks the branch: 0 turns tracing on; -1 with board.isInBorder false closes
   * the cut, fills one side and scores it; and -1 inside the border or 1 restart the trail from
   * the current point. board.startTrail runs at the end unless the level was won.
   */
  private void claimArea()
  {
    int preState = region.markCell(playerX, playerY);
    if (board.containsPoint(playerX, playerY)) {
      board.setInBorder(true);
    }

    if (preState == 0) {
      board.setTracing(true);
    } else {
      board.setTracing(false);
    }

    if (preState == -1) {
      if (!board.isInBorder()) {
        board.setPoint(2, playerX, playerY);
        board.splitArea(this.outlineA, this.outlineB);
        board.resetAll();

        // Entries from this index on are treated as the rectangles copyRegions adds for the new
        // claim.
        int splitIndex = region.regions.size();
        int areaSum = 0;

        Territory.splitRegions(this.outlineA, this.regionsA);
        Territory.splitRegions(this.outlineB, this.regionsB);
        int enemiesA = countEnemiesIn(this.regionsA);
        int enemiesB = countEnemiesIn(this.regionsB);

        // fill the side with fewer enemies, or the smaller side on a tie
        Vector bestCells;
        Vector protectedCells;
        // For example, 0 enemies on side A and 2 on side B claims A; with 1 on each side, the side
        // with the smaller total area is claimed, and B on equal areas.
        if (enemiesA == enemiesB) {
          int areaA = Territory.totalArea(this.regionsA);
          if (areaA < Territory.totalArea(this.regionsB)) {
            bestCells = this.regionsA;
            protectedCells = this.outlineB;
          } else {
            bestCells = this.regionsB;
            protectedCells = this.outlineA;
          }
        } else if (enemiesA < enemiesB) {
          bestCells = this.regionsA;
          protectedCells = this.outlineB;
        } else {
          bestCells = this.regionsB;
          protectedCells = this.outlineA;
        }

        region.copyRegions(bestCells);
        board.buildSegments(protectedCells);

        Graphics g = offscreen.getGraphics();
        // Each new rectangle reveals its part of the picture on offscreen and adds its area to the
        // size of the claim.
        for (int i = splitIndex; i < region.regions.size(); i++) {
          Rect r = (Rect)region.regions.elementAt(i);
          g.setClip(r.x1, r.y1, r.x2 - r.x1, r.y2 - r.y1);
          areaSum += r.area();

          g.drawImage(imgPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        needRedraw = true;

        this.outlineA.removeAllElements();
        this.outlineB.removeAllElements();

        // areaPct is the size of this claim and usedPct the total claimed, both in whole percents.
        int areaPct = areaSum / (totalArea / 100);
        int usedPct = region.getClaimedArea() / (totalArea / 100);

        // Bonus is 5 points per percent, plus 2 to the power areaPct / 5 from 5 % up. A 12 % claim
        // gives 60 + 4 = 64; a 3 % claim gives 15.
        int bonus = areaPct * 5;
        if (areaPct / 5 > 0) {
          int mult = 2;
          for (int i = 1; i < areaPct / 5; i++)
            mult <<= 1;
          bonus += mult;
        }
        addBonusScore(bonus);

        // Every live enemy now inside the claimed region is destroyed for 100 points, or 500 for
        // the special one.
        for (int i = enemyX.length - 1; i >= 0; i--) {
          if ((enemyX[i] != -1979) && (region.contains(enemyX[i], enemyY[i])))
          {
            playSound(0, 0, 0);

            int eval = 100;
            if (enemySpecial[i] == 1) {
              eval = 500;
            }
            addPopup(enemyX[i], enemyY[i], eval);

            spawnSparks(enemyX[i], enemyY[i], 16776960, 16);

            addBonusScore(eval);

            enemyX[i] = -1979;
          }
        }

        // Winning needs 90 % claimed, or 80 % on levels where level % 3 is 2, the levels that have
        // a special enemy.
        int clearVal = 90;
        if (level % 3 + 1 == 3) {
          clearVal = 80;
        }
        if (usedPct >= clearVal) {
          // unlockedLevels only grows; bgIndex + 1 counts pictures 0 to bgIndex as unlocked.
          if (unlockedLevels < bgIndex + 1) {
            unlockedLevels = (bgIndex + 1);
          }
          updatePickup();
          level += 1;
          System.out.println(" new level==== " + level);

          showEntirePic = false;
          screenMode = 6;
          // The score is fixed as the start score of the next level before control leaves; the
          // early return also skips board.startTrail.
          savedScore = score;
          return;
        }
      } else {
        board.clearTrail();

        if (board.isInBorder()) {
          board.setInBorder(false);
        }
        board.setPoint(1, playerX, playerY);
      }
    } else if (preState == 1) {
      if (board.isInBorder()) {
        board.setInBorder(false);
      }
      board.setPoint(1, playerX, playerY);
    }

    board.startTrail(playerX, playerY);
  }

  /**
   * Reverses a heading, mapping each straight and each diagonal direction to its opposite; for
   * example, 4 (left and up) becomes 6 (right and down). Anything else gives -1, which moveEnemies
   * treats as no movement.
   */
  private static int bounceDirection(int dir)
  {
    switch (dir) {
    case 0:
      return 2;
    case 1:
      return 3;
    case 2:
      return 0;
    case 3:
      return 1;
    case 4:
      return 6;
    case 5:
      return 7;
    case 6:
      return 4;
    case 7:
      return 5;
    default:
      return -1;
    }
  }

  /**
   * Turns a diagonal heading by flipping one axis: true flips the vertical step and false the
   * horizontal one. So 4 (left and up) becomes 7 (left and down) or 5 (right and up). Straight
   * headings give -1.
   */
  private static int improvedTurn(int dir, boolean clockwise)
  {
    switch (dir) {
    case 4:
      return clockwise ? 7 : 5;
    case 5:
      return clockwise ? 6 : 4;
    case 6:
      return clockwise ? 5 : 7;
    case 7:
      return clockwise ? 4 : 6;
    default:
      return -1;
    }
  }
}

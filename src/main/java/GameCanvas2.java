/*
 * Runs a territory-capture game on a fixed 176 x 220 MIDP canvas. The player moves along the
 * field's border and draws a trail into open space. Closing the trail claims the side holding
 * fewer enemies and reveals that part of a picture in offscreenImage. One thread loops in run and,
 * about every 40 ms while this canvas is current, advances the active integer gameState;
 * keyPressed, keyReleased and the pointer handlers feed handleMenuKey and handleGameKey, which
 * change gameState and call requestRepaint, and paint dispatches on the same gameState. Nearly all
 * game data is static and shared between that thread and the event callbacks, and fixed-size int
 * arrays serve as pools in which -1979 marks a free slot. Record stores A, B and C hold the
 * settings, the high scores and one saved game.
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
 * Runnable supplies the game loop in run, and PlayerListener lets playerUpdate track which of the
 * two sound-effect players is currently playing.
 */
final class GameCanvas2 extends GameCanvas implements Renderable, Runnable, PlayerListener {
    static Image splashImage;
    private static Image gameOverImage;
    private static Image backgroundImage;
    private static Image levelFailedImage;
    private static Image levelUpImage;
    private static Image pausedImage;

    /**
     * Shared scratch buffer for numbers and labels; each user calls setLength(0) first, and
     * loadTextResource leaves the decoded text resource in it for wrapText to read.
     */
    private static final StringBuffer textBuffer = new StringBuffer();

    /**
     * images[i] holds "/i.png" for i in 0..17, and a slot stays null when its load throws. Index 0
     * is the digit strip, 2 and 3 the enemy and cutter art, 4 and 7 four-frame strips for the
     * bonus and the HUD icons, 6 the missile, and 8..17 the player animation.
     */
    private final Image[] images = new Image[18];
    /**
     * Transformed copies of images at the same index, made while loading: TRANS_MIRROR_ROT90 here,
     * then ROT180, ROT270 and plain TRANS_MIRROR in the next three arrays. paintGame picks among
     * images and the first three by playerDirection, and the enemy and cutter sprites use all
     * five.
     */
    private final Image[] rightFrameImages = new Image[18];
    private final Image[] downFrameImages = new Image[18];
    private final Image[] leftFrameImages = new Image[18];
    private final Image[] upFrameImages = new Image[18];
    /**
     * Progress of image loading in state 16: loadCount is the number of images and loadIndex the
     * one being read, and paint sizes the progress bar from them.
     */
    private int loadCount = 0;
    private int loadIndex = 0;
    /**
     * Player animation frame, used directly as an index into images; paintGame advances it once
     * per paint through 8..17 and wraps back to 8.
     */
    private int animFrame = 8;
    /**
     * Set by every key and pointer press and cleared by requestRepaint; paintGame reads it to
     * choose between its two player-drawing branches.
     */
    private boolean inputPending = false;
    /**
     * Which on-screen arrow is held: 1 up, 2 down, 3 left, 4 right, 0 none. drawSoftKeys draws the
     * pressed image for that zone.
     */
    private int pressedZone;
    /**
     * Size of a player frame, taken by initSprites from the last player image it could read; used
     * for the shield ring, bonus pickup and missile hit tests.
     */
    private static int spriteWidth;
    private static int spriteHeight;
    private static int spriteHalfWidth;
    private static int spriteHalfHeight;
    private static Sprite[] enemySprites;
    private static int enemySpriteWidth;
    private static int enemySpriteHeight;
    private static int enemySpriteHalfWidth;
    private static int enemySpriteHalfHeight;
    private static Sprite[] cutterSprites;
    private static int cutterWidth;
    private static int cutterHeight;
    private static int cutterHalfWidth;
    private static int cutterHalfHeight;
    private static Sprite bonusSprite;
    private static int bonusWidth;
    private static int bonusHeight;
    private static int bonusHalfWidth;
    private static int bonusHalfHeight;
    private static Sprite hudSprite;
    private static int hudSpriteHeight;
    private static int hudSpriteHalfHeight;
    private final Hashtable stringCache = new Hashtable();
    private static Font font;
    private static int fontLineHeight;
    /**
     * Current screen or phase, shared by run, the input handlers and paint. Codes handled here
     * include 0 while another screen is current, 1, 2 and 16 for the splash and loading, 3 main
     * menu, 5 play, 6 level complete, 11 text pages, 12 life lost, 13 ready to start, 15 game
     * over, 17 pause menu, 19 the sound on or off choice and 20 the picture gallery.
     */
    private static int gameState;
    /**
     * Countdown in milliseconds for the timed states 1 and 16; run subtracts 40 per tick, and a
     * fire press in those states sets it to 0 to skip ahead.
     */
    private static int stateTimer;
    /**
     * When the last processed tick ended; run waits until 40 ms have passed since then before the
     * next one.
     */
    private static long lastFrameTime;
    /**
     * run keeps looping only while this field refers to the running thread, so setting it to null
     * or to a new thread ends the old loop.
     */
    private Thread gameThread;
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static boolean firePressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    /**
     * Set when a gallery touch starts on the left or right arrow; pointerReleased turns the
     * release into a key press only when it ends on the same arrow.
     */
    private boolean leftTouchHeld;
    private boolean rightTouchHeld;
    private int pointerStartY;
    /**
     * Horizontal inset of menu boxes and highlights; clearBackground sets menuX to 35 and
     * menuInset to twice that, so a box spans 176 - 70 = 106 pixels.
     */
    private int menuX;
    private int menuInset;
    /**
     * Geometry of the most recently drawn soft key, written by drawSoftKey; softKeyLeftX is 0 for
     * the left key or 106 for the right one, and pointerReleased tests taps against these values.
     */
    private static int softKeyLeftX;
    static int softKeyBarHeight;
    static int softKeyWidth;
    /**
     * Top of the first menu row and the row height, recorded by paintMode when it draws the main
     * or pause menu so pointerPressed can map a tap's y to an item.
     */
    private int menuTop;
    private int menuItemHeight;
    private int initialHeight;
    private boolean fullscreenSet;
    /**
     * Sound and music settings, set by initSettings and stored in record store A after
     * unlockedLevels; the volumes go to VolumeControl.setLevel.
     */
    private static boolean soundEnabled;
    private static byte sfxVolume;
    private static boolean musicEnabled;
    private static byte musicVolume;
    private static RecordStore settingsStore;
    private static RecordStore saveStore;
    /**
     * Parallel vectors of high-score names and Integer scores; sortHighScores keeps each name with
     * its score, in descending order, at most five pairs.
     */
    private Vector highScoreNames;
    private Vector highScoreValues;
    /**
     * Spark particle pool of 200 slots, with sparkX -1979 for a free slot. Positions are in pixels
     * and velocities in tenths of a pixel per tick.
     */
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkVelX;
    private static int[] sparkVelY;
    private static int[] sparkAccelX;
    private static int[] sparkAccelY;
    private static int[] sparkColor;
    private static int[] sparkSize;
    private static int[] sparkLife;
    private static Random random;
    /**
     * Compared in playSound; this class only ever assigns it 0.
     */
    private int soundTimer;
    /**
     * Two sound-effect slots: the player, the resource path it was built from, and whether
     * playerUpdate last saw it start.
     */
    private Player[] audioPlayers;
    private String[] audioSources;
    private boolean[] audioStarted;
    /**
     * Player for the current tune, or null when stopped; several paint cases start a tune only
     * while it is null.
     */
    private Player midiPlayer;
    /**
     * High-score screen built by createMenu and shown in place of this canvas; showMainMenu drops
     * it again.
     */
    private HighScoreCanvas menu;
    /**
     * Player centre in screen pixels, kept within x 0..175 and y topBarHeight..219.
     * playerDirection is 0 up, 1 left, 2 down, 3 right.
     */
    private static int playerX;
    private static int playerY;
    private static int playerDirection;
    private static int lives;
    /**
     * While shieldActive, enemy contact with the trail and missile hits cost no life; shieldTime
     * counts down by 40 per tick, and the shield ends on the tick after it reaches 0.
     */
    private static boolean shieldActive;
    private static int shieldTime;
    /**
     * Pixels the player moves per tick on each axis; initLevel leaves 2 for x and 1 for y, so the
     * odd start row becomes even after the first vertical step.
     */
    private static int moveStepX;
    private static int moveStepY;
    /**
     * Shared by every cutter: cutterPhase 0 means moving and 1 means standing after a volley, and
     * cutterTimer counts down by 40 per tick between phase changes.
     */
    private static int cutterTimer;
    private static int cutterPhase;
    /**
     * Milliseconds until a bonus appears or, while one is shown, disappears; resetBonusTimer sets
     * it to 5000..14999.
     */
    private static int bonusTimer;
    /**
     * Bonus centre, with bonusX -1979 while none is on the field; bonusType 0..3 is both the
     * sprite frame and the reward.
     */
    private static int bonusX;
    private static int bonusY;
    private static int bonusType;
    /**
     * Missile pool of 8 slots, with missileX -1979 when free; missileDir uses the same direction
     * codes as enemyDir.
     */
    private static int[] missileX;
    private static int[] missileY;
    private static int[] missileDir;
    /**
     * Enemy pool of 12 slots, with enemyX -1979 when free. enemyDir 0..3 moves up, left, down and
     * right, and 4..7 moves up-left, up-right, down-right and down-left. enemyKind 1 marks a
     * cutter and 0 a normal enemy.
     */
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyDir;
    private static int[] enemyKind;
    private static int[] enemyFrame;
    /**
     * In state 6, whether the level picture replaces the level-up screen.
     */
    private static boolean showFullPicture;
    private static int topBarHeight;
    /**
     * Picture of the current level, also reused by the gallery; claimArea copies the claimed parts
     * of it into offscreenImage.
     */
    private static Image fullPicture;
    private static int pictureIndex;
    /**
     * How many pictures the gallery may show; raised when a level is cleared and saved with the
     * settings.
     */
    private static int unlockedLevels;
    /**
     * Direction keys held in the current play tick, copied from keyFlags at its start.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    /**
     * Width of one digit glyph and the height of the digit strip in images[0].
     */
    private static int digitWidth;
    private static int imageHeight;
    /**
     * Zero-based level number; the HUD shows currentLevel + 1.
     */
    private static int currentLevel;
    /**
     * Score at the end of the last cleared level, the value saveGame stores.
     */
    private static int savedScore;
    /**
     * Milliseconds left in the level, counted down by 40 per tick from 90000.
     */
    private static int timeLeft;
    private static int score;
    /**
     * Set when the HUD strip must be redrawn; paintGame clears it after drawing.
     */
    private static boolean scoreDirty;
    /**
     * Pixels in the play area below the bar; one percent is totalArea / 100.
     */
    private static int totalArea;
    /**
     * currentLevel % 6 of the picture held in fullPicture, -1 before any; initLevel reloads only
     * when this changes or the picture is gone.
     */
    private static int lastBackgroundIndex;
    private static int gridColumns;
    private static int gridRows;
    private static char[][] menuGrid;
    /**
     * Scratch rectangle reused for enemy bounds by countClaimed and moveEnemies.
     */
    private static Rect rect;
    private static Trail playfield;
    private static Territory territory;
    /**
     * Full-screen image holding the level colour and the parts of the picture already claimed;
     * paintGame draws it under the trail and the sprites.
     */
    private static Image offscreenImage;
    /**
     * Floating score labels, 20 slots, with floatingX -1979 when free.
     */
    private static int[] floatingX;
    private static int[] floatingY;
    private static int[] floatingValue;
    private static int[] floatingLife;

    /**
     * Game action of the last key, or 9999 for none; the soft keys never get one.
     */
    private int gameAction;
    /**
     * Direction and fire bits made of GameCanvas's *_PRESSED constants, set by handleGameKey,
     * cleared by keyReleased and read by run on each play tick.
     */
    private int keyFlags;
    /**
     * True from a key press until its release; while false, updateKeyFlags reports every flag as
     * false.
     */
    private boolean keyActive;
    /**
     * Wrapped lines of the text pages in state 11, with the lines per page, the page shown and the
     * page count.
     */
    private Vector pageLines;
    private int linesPerPage;
    private int currentPage;
    private int pageCount;
    /**
     * Selected item of the main or pause menu; static so it survives switches between screens.
     */
    private static int menuIndex;
    private static int previousMenuIndex;
    private Vector mainMenuItems;
    private Vector levelMenuItems;
    /**
     * True when the device reports pointer events; on-screen arrows are then drawn and some labels
     * change.
     */
    private boolean hasPointer;
    /**
     * Scratch vectors for claimArea: the two outlines from splitArea and the regions built from
     * them, reused on each closed trail.
     */
    private Vector outlineA;
    private Vector outlineB;
    private Vector regionsA;
    private Vector regionsB;
    /**
     * Whether store C held a record when startGameLevel last checked; decides whether main menu
     * item 0 is shown.
     */
    private static boolean hasSavedGame;
    /**
     * Set once all images are loaded, so state 16 loads them only on its first pass.
     */
    private static boolean imagesLoaded;


    /**
     * Must run after the images are loaded: it reads images[0] for the digit metrics and builds
     * the enemy, cutter, bonus and HUD sprites from images 2, 3, 4 and 7 and their copies. A null
     * source image makes createSprite return null, and the getWidth call right after it then
     * throws.
     */
    private void initSprites() {
        digitWidth = images[0].getWidth() / 10;
        imageHeight = images[0].getHeight();
        // The bar is at least imageHeight + 7 pixels and always even: for a digit height of 10,
        // ((10 + 6) / 2 + 1) << 1 = 18.
        topBarHeight = ((imageHeight + 6) / 2 + 1) << 1;
        int index = 8;
        try {
            // Each pass overwrites the player size, so the values kept come from the last image
            // read; the catch ends the loop at the first null image, leaving the size of the one
            // before it.
            for (; index < 18; ++index) {
                spriteWidth = images[index].getWidth();
                spriteHeight = images[index].getHeight();
                spriteHalfWidth = spriteWidth / 2;
                spriteHalfHeight = spriteHeight / 2;
            }
        } catch (Exception e) {
        }

        enemySprites = new Sprite[5];
        enemySprites[0] = createSprite(images[2], 1, 1);
        enemySprites[1] = createSprite(rightFrameImages[2], 1, 1);
        enemySprites[2] = createSprite(downFrameImages[2], 1, 1);
        enemySprites[3] = createSprite(leftFrameImages[2], 1, 1);
        enemySprites[4] = createSprite(upFrameImages[2], 1, 1);
        enemySpriteWidth = enemySprites[0].getWidth();
        enemySpriteHeight = enemySprites[0].getHeight();
        enemySpriteHalfWidth = enemySpriteWidth / 2;
        enemySpriteHalfHeight = enemySpriteHeight / 2;
        cutterSprites = new Sprite[5];
        cutterSprites[0] = createSprite(images[3], 1, 1);
        cutterWidth = cutterSprites[0].getWidth();
        cutterHeight = cutterSprites[0].getHeight();
        // Each assignment overwrites cutterWidth and cutterHeight, so the values kept are those of
        // the TRANS_MIRROR copy, which has the source image's size.
        cutterSprites[1] = createSprite(rightFrameImages[3], 1, 1);
        cutterWidth = cutterSprites[1].getWidth();
        cutterHeight = cutterSprites[1].getHeight();
        cutterSprites[2] = createSprite(downFrameImages[3], 1, 1);
        cutterWidth = cutterSprites[2].getWidth();
        cutterHeight = cutterSprites[2].getHeight();
        cutterSprites[3] = createSprite(leftFrameImages[3], 1, 1);
        cutterWidth = cutterSprites[3].getWidth();
        cutterHeight = cutterSprites[3].getHeight();
        cutterSprites[4] = createSprite(upFrameImages[3], 1, 1);
        cutterWidth = cutterSprites[4].getWidth();
        cutterHeight = cutterSprites[4].getHeight();
        cutterHalfWidth = cutterWidth / 2;
        cutterHalfHeight = cutterHeight / 2;
        // The bonus and HUD strips hold four equal frames side by side, so createSprite divides
        // their width by 4.
        bonusSprite = createSprite(images[4], 4, 1);
        bonusWidth = bonusSprite.getWidth();
        bonusHeight = bonusSprite.getHeight();
        bonusHalfWidth = bonusWidth / 2;
        bonusHalfHeight = bonusHeight / 2;
        hudSprite = createSprite(images[7], 4, 1);
        hudSpriteHeight = hudSprite.getHeight();
        hudSpriteHalfHeight = hudSpriteHeight / 2;
    }

    /**
     * Looks up key in resource /s.b, which holds an int count followed by that many key and value
     * pairs, each a UTF string. Every call scans linearly from the start and returns the trimmed
     * value of the first matching key, or null when the key is absent or reading fails; the stream
     * is closed in every case.
     */
    private String readStringResource(String key) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/s.b");
            DataInputStream input = new DataInputStream(is);
            int count = input.readInt();
            while (count > 0) {
                String currentKey = input.readUTF();
                String value = input.readUTF();
                if (currentKey.equals(key)) {
                    return value.trim();
                }
                count--;
            }
        } catch (Throwable e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }
        return null;
    }

    /**
     * A value that is found is stored in stringCache, so later lookups of that key, such as the
     * high-score labels, skip the scan of the resource.
     */
    private String cachedString(String key) {
        String value;
        if (stringCache.containsKey(key)) {
            value = (String)stringCache.get(key);
        } else {
            value = readStringResource(key);
            stringCache.put(key, value);
        }

        return value;
    }

    private void playMenuMusic() {
        // Music is restarted only when no player exists or the player is not playing.
        boolean playing = midiPlayer != null && (midiPlayer.getState() & Player.STARTED) == Player.STARTED;
        if (!playing) {
            playMusic("/front.mid", -1);
        }
    }

    /**
     * Centres within the current clip rectangle.
     */
    private static void drawCenteredText(String text, int y, Graphics gfx) {
        // Example: with clip x 0, clip width 70 and a 40-pixel string, x = 0 + (70 - 40) / 2 = 15.
        int x = gfx.getClipX() + (gfx.getClipWidth() - font.stringWidth(text)) / 2;
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Unlike drawCenteredText, x does not depend on the clip width: with clip x 0 it centres on
     * the canvas width, so drawing the same string under different clips keeps it in one place,
     * which the loading bar relies on.
     */
    private static void drawCenteredTextOnCanvas(String text, int y, Graphics gfx, Canvas canvas) {
        int x = (gfx.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2;
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Leaves a 3-pixel margin to the clip's right edge; for clip 0..176 and a 50-pixel string, x =
     * 176 - 50 - 3 = 123.
     */
    private static void drawRightAlignedText(String text, int y, Graphics gfx) {
        int x = gfx.getClipX() + (gfx.getClipWidth() - font.stringWidth(text) - 3);
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws digits from the strip in images[0], which holds ten glyphs of equal width in order.
     * Any character outside 0..9 leaves a 3-pixel gap, and each digit advances width + 1. The clip
     * is left on the last glyph, which is why callers set the clip again afterwards.
     */
    private void drawNumber(String text, int x, int y, Graphics gfx) {
        Image strip = images[0];
        int width = images[0].getWidth() / 10;
        int height = images[0].getHeight();

        for (int i = 0; i < text.length(); i++) {
            int digit = "0123456789".indexOf(text.charAt(i));
            if (digit < 0) {
                x += 3;
            } else {
                gfx.setClip(x, y, width, height);
                // Shifts the strip left so only the chosen glyph falls inside the clip: with width
                // 8, digit 7 draws the strip at x - 56.
                gfx.drawImage(strip, x - (width * digit), y, Graphics.TOP | Graphics.LEFT);
                x += width + 1;
            }
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. The output never has more
     * chars than the input has bytes, so an array sized to the byte count is enough. For the bytes
     * C3 A9, (0x03 << 6) | 0x29 gives 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;

        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xff;
            if (value >= 0x80) {
                if (value < 0xE0) {
                    i++;
                    value = (value & 0x1F) << 6 | bytes[i] & 0x3F;
                } else {
                    i++;
                    // Three-byte form: EF BB BF gives 0xF000 | 0xEC0 | 0x3F = 0xFEFF, which the
                    // check below drops.
                    value = (value & 0xF) << 12 | (bytes[i] & 0x3F) << 6;
                    i++;
                    value |= bytes[i] & 0x3F;
                    // skip the byte order mark
                    if (value == 0xFEFF) {
                        continue;
                    }
                }
            }
            chars[count++] = (char)value;
        }

        return new String(chars, 0, count);
    }

    /**
     * Game loop. Once at least 40 ms have passed since lastFrameTime and this canvas is the
     * current Displayable, it runs one tick of the active state, stamps lastFrameTime and sleeps 5
     * ms. Every countdown assumes exactly 40 ms per tick, so a slow device stretches the timers
     * rather than skipping ticks. States without a case here only wait for input.
     */
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            // Yields on every pass, including passes that do no work, so the event threads can run
            // while the loop polls.
            Thread.yield();
            if (System.currentTimeMillis() - lastFrameTime >= 40L
                    && Display.getDisplay(XonixAssault.instance).getCurrent() == this) {
                switch (gameState) {
                    case 1:
                        // State 1 counts stateTimer down from 3000 in 40 ms steps, 75 ticks,
                        // before loading the images for the following screens.
                        if (stateTimer > 0) {
                            stateTimer -= 40;
                            break;
                        }
                        // Drops the old splash and collects it before the new one is loaded, so
                        // the two are never held at once.
                        splashImage = null;
                        System.gc();
                        splashImage = loadImage("/s.jpg");
                        // Enters state 16 with a fresh 3000 ms timer; the overlay images loaded
                        // here are drawn later by the menus and result screens.
                        gameState = 16;
                        stateTimer = 3000;
                        gameOverImage = loadImage("/gameover_txt.jpg");
                        backgroundImage = loadImage("/backbg.jpg");
                        levelFailedImage = loadImage("/level_failed.jpg");
                        levelUpImage = loadImage("/level_up.jpg");
                        pausedImage = loadImage("/paused_screen.png");
                        this.requestRepaint();
                        break;
                    case 5:
                        // While time remains, 40 ms is taken off and claimArea handles the
                        // player's current cell; once timeLeft is 0, that tick calls loseLife
                        // instead.
                        if (timeLeft > 0) {
                            timeLeft -= 40;
                            claimArea();
                        } else {
                            loseLife();
                        }

                        // claimArea or loseLife may have left state 5, for a cleared level or a
                        // lost life. Movement is then skipped, but enemies, bonus, missiles and
                        // sparks still advance once; loseLife's own state check keeps a hit in
                        // that same tick from costing a second life.
                        if (gameState == 5) {
                            // Only one direction moves the player per tick, tested in the order
                            // up, left, down, right. With '7' held, down and left are set and left
                            // wins; with '9', down and right are set and down wins.
                            leftHeld = (keyFlags & LEFT_PRESSED) != 0;
                            rightHeld = (keyFlags & RIGHT_PRESSED) != 0;
                            upHeld = (keyFlags & UP_PRESSED) != 0;
                            downHeld = (keyFlags & DOWN_PRESSED) != 0;
                            int previousDirection = playerDirection;
                            int startX = playerX;
                            int startY = playerY;
                            if (shieldActive) {
                                if (shieldTime > 0) {
                                    shieldTime -= 40;
                                } else {
                                    shieldActive = false;
                                }
                            }

                            if (upHeld) {
                                playerDirection = 0;
                                // A change of direction records the turn at the position before
                                // this tick's step.
                                if (previousDirection != playerDirection) {
                                    playfield.extendTrail(startX, startY);
                                }

                                // Moves only while above the bar's edge, and then sets the step to
                                // 2: from the start row 219 the first step of 1 lands on 218, and
                                // later steps keep the player on even rows.
                                if (startY > topBarHeight) {
                                    playerY -= moveStepY;
                                    moveStepY = 2;
                                }
                            } else if (leftHeld) {
                                playerDirection = 1;
                                if (previousDirection != playerDirection) {
                                    playfield.extendTrail(startX, startY);
                                }

                                // Moves left while x is above 0, then restores the 2-pixel step
                                // the same way.
                                if (startX > 0) {
                                    playerX -= moveStepX;
                                    moveStepX = 2;
                                }
                            } else if (downHeld) {
                                playerDirection = 2;
                                if (previousDirection != playerDirection) {
                                    playfield.extendTrail(startX, startY);
                                }

                                if (startY < 219) {
                                    // Snaps onto the bottom row: from row 218, gap = 219 - 220 =
                                    // -1, so moveStepY becomes 1 and the player lands exactly on
                                    // 219. The step stays 1 until an up move sets it back to 2.
                                    int gap = 219 - (startY + 2);
                                    if (gap < 0 && gap < 2) {
                                        moveStepY = -gap;
                                    }

                                    playerY += moveStepY;
                                }
                            } else if (rightHeld) {
                                playerDirection = 3;
                                if (previousDirection != playerDirection) {
                                    playfield.extendTrail(startX, startY);
                                }

                                if (startX < 175) {
                                    // Same snap onto column 175: from 174, gap is -1 and the step
                                    // becomes 1, until a left move restores 2.
                                    int gap = 175 - (startX + 2);
                                    if (gap < 0 && gap < 2) {
                                        moveStepX = -gap;
                                    }

                                    playerX += moveStepX;
                                }
                            } else if (playfield.getFirstTrailPoint() != null) {
                                // keep moving while a trail is being drawn
                                switch (playerDirection) {
                                    case 0:
                                        playerY -= moveStepY;
                                        moveStepY = 2;
                                        break;
                                    case 1:
                                        playerX -= moveStepX;
                                        moveStepX = 2;
                                        break;
                                    case 2: {
                                        int gap = 219 - (startY + 2);
                                        if (gap < 0 && gap < 2) {
                                            moveStepY = -gap;
                                        }

                                        playerY += moveStepY;
                                        break;
                                    }
                                    case 3: {
                                        int gap = 175 - (startX + 2);
                                        if (gap < 0 && gap < 2) {
                                            moveStepX = -gap;
                                        }

                                        playerX += moveStepX;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }

                        moveEnemies();
                        updateBonus();
                        moveMissiles();
                        updateSparks();
                        repaint();
                        break;
                    case 16:
                        // Loading runs once per process: imagesLoaded is static and only ever set
                        // to true after the static initialiser, so later visits to state 16 only
                        // wait out stateTimer.
                        if (!imagesLoaded) {
                            // The second call starts the menu tune only if the first left no
                            // player in the started state.
                            playMenuMusic();
                            playMenuMusic();
                            byte[] ids = new byte[]
                                    {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
                            int count = ids.length;
                            loadCount = count;

                            for (int i = 0; i < count; ++i) {
                                // requestRepaint paints at once, so the bar shows loadIndex before
                                // each image is read, and System.gc frees memory between the large
                                // allocations.
                                loadIndex = i;
                                requestRepaint();
                                System.gc();

                                try {
                                    // Image i is loaded from "/i.png" and gets four mirrored and
                                    // rotated copies.
                                    // The region origin is playerX, playerY, which are still 0
                                    // before the first initLevel, so each copy covers the full
                                    // image. A failure leaves the rest of that index's slots null,
                                    // and loading goes on with the next index.
                                    images[ids[i]] = Image.createImage("/" + ids[i] + ".png");
                                    rightFrameImages[i] =
                                            Image.createImage(images[ids[i]], playerX, playerY,
                                                    images[ids[i]].getWidth(),
                                                    images[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT90);
                                    downFrameImages[i] =
                                            Image.createImage(images[ids[i]], playerX, playerY,
                                                    images[ids[i]].getWidth(),
                                                    images[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT180);
                                    leftFrameImages[i] =
                                            Image.createImage(images[ids[i]], playerX, playerY,
                                                    images[ids[i]].getWidth(),
                                                    images[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT270);
                                    upFrameImages[i] =
                                            Image.createImage(images[ids[i]], playerX, playerY,
                                                    images[ids[i]].getWidth(),
                                                    images[ids[i]].getHeight(), Sprite.TRANS_MIRROR);
                                } catch (Exception e) {
                                }
                            }

                            // Sprite sizes and topBarHeight exist only after this call; initLevel
                            // and paintGame depend on them.
                            initSprites();
                            imagesLoaded = true;
                        }

                        // After loading, waits out what is left of stateTimer, then opens the main
                        // menu.
                        if (stateTimer > 0) {
                            stateTimer -= 40;
                            break;
                        }
                        startGameLevel();
                        // continue skips the lastFrameTime stamp and the 5 ms sleep for this pass.
                        continue;
                    default:
                        break;
                }

                // Stamped after the work, so the 40 ms gap runs from the end of one tick to the
                // start of the next.
                lastFrameTime = System.currentTimeMillis();

                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each flag is true only while keyActive. Key code 9999 with gameAction 9999 matches no test,
     * which is how clearKeyState turns every flag off.
     */
    private void updateKeyFlags(int key) {
        // Besides the game actions, the digit keys 2, 4, 5, 6 and 8 count as up, left, fire, right
        // and down.
        softLeftPressed = keyActive && (Math.abs(key) == 21 || key == -6);
        softRightPressed = keyActive && (Math.abs(key) == 22 || key == -7);
        firePressed = keyActive && (key == KEY_NUM5 || gameAction == FIRE);
        leftPressed = keyActive && (key == KEY_NUM4 || gameAction == LEFT);
        rightPressed = keyActive && (key == KEY_NUM6 || gameAction == RIGHT);
        upPressed = keyActive && (key == KEY_NUM2 || gameAction == UP);
        downPressed = keyActive && (key == KEY_NUM8 || gameAction == DOWN);
    }

    private void clearKeyState() {
        gameAction = 9999;
        updateKeyFlags(9999);
    }

    private void resetAndRepaint() {
        clearKeyState();
        requestRepaint();
    }

    /**
     * Handles keys for the in-game states. In play it maintains keyFlags for run and pauses on
     * either soft key; on the result and ready screens it moves on to the next state. It
     * recomputes the key flags from key first, so it does not rely on what handleMenuKey left
     * behind.
     */
    private void handleGameKey(int key) {
        inputPending = true;
        updateKeyFlags(key);
        System.out.println(" mode==== " + gameState);
        switch (gameState) {
            case 5:
                // Diagonal keys set two direction bits and clear the other two. For example, '9'
                // sets down and right and clears up and left.
                if (key == KEY_NUM9) {
                    keyFlags |= DOWN_PRESSED;
                    keyFlags |= RIGHT_PRESSED;
                    keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
                } else if (key == KEY_NUM3) {
                    keyFlags |= UP_PRESSED;
                    keyFlags |= RIGHT_PRESSED;
                    keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (key == KEY_NUM7) {
                    keyFlags |= DOWN_PRESSED;
                    keyFlags |= LEFT_PRESSED;
                    keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (key == KEY_NUM1) {
                    keyFlags |= UP_PRESSED;
                    keyFlags |= LEFT_PRESSED;
                    keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (key == KEY_NUM8 || ( gameAction == DOWN )) {
                    keyFlags |= DOWN_PRESSED;
                } else if (key == KEY_NUM2 || ( gameAction == UP )) {
                    keyFlags |= UP_PRESSED;
                } else if (key == KEY_NUM4 || ( gameAction == LEFT )) {
                    // Left and right clear each other's bit, so the newer horizontal key wins.
                    keyFlags |= LEFT_PRESSED;
                    keyFlags &= ~RIGHT_PRESSED;
                } else if (key == KEY_NUM6 || ( gameAction == RIGHT )) {
                    keyFlags |= RIGHT_PRESSED;
                    keyFlags &= ~LEFT_PRESSED;
                } else if (key == KEY_NUM5 || ( gameAction == FIRE )) {
                    keyFlags += FIRE_PRESSED;
                }

                // Either soft key opens the pause menu, after the direction bits above were
                // updated.
                if (softLeftPressed || softRightPressed) {
                    pauseGame();
                    return;
                }
                break;
            case 6:
                // The first confirm shows the full level picture if one is loaded; the next
                // confirm, or the first when there is no picture, builds the next level through
                // prepareGame and saves progress. claimArea has already raised currentLevel and
                // set savedScore.
                if (softRightPressed || firePressed) {
                    if (fullPicture == null || showFullPicture) {
                        prepareGame();
                        saveGame();
                        saveSettings();
                        return;
                    }

                    showFullPicture = true;
                    requestRepaint();
                    System.out.println(" in case 6 showentirepic=== " + showFullPicture);
                    return;
                }
                break;
            case 12:
                // Retry after a lost life: initLevel restarts the same level, keeping the lives
                // and score left.
                if (firePressed) {
                    initLevel();
                    gameState = 5;
                    resetAndRepaint();
                    return;
                }
                break;
            case 13:
                // Starts play from the ready screen that prepareGame shows.
                if (firePressed) {
                    gameState = 5;
                    resetAndRepaint();
                    return;
                }
                break;
            case 14:
                // Leaves the result screen. If the score qualifies, the high-score screen becomes
                // current for entry; either way startGameLevel sets state 3 for the main menu.
                if (softRightPressed) {
                    System.gc();
                    createMenu();
                    if (menu.canQualify(score)) {
                        menu.insertScore(score);
                        Display.getDisplay(XonixAssault.instance).setCurrent(menu);
                        menu.renderScreen();
                        Thread.yield();
                    } else {
                        menu = null;
                        System.gc();
                    }

                    startGameLevel();
                    // Preselects item 0 only when a save exists, using the hasSavedGame that
                    // startGameLevel has just refreshed.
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
                    if (menu.canQualify(score)) {
                        menu.insertScore(score);
                        Display.getDisplay(XonixAssault.instance).setCurrent(menu);
                        menu.renderScreen();
                        Thread.yield();
                    } else {
                        menu = null;
                        System.gc();
                    }

                    // The save that loseLife wrote at game over is removed before the main menu
                    // checks for one.
                    deleteSaveGame();
                    startGameLevel();

                    menuIndex = hasSavedGame ? 0 : 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for key presses. It marks a key as active, resolves the game action for every
     * key except the soft keys, handles the splash, loading and sound-choice states, and then
     * passes the code to both handlers below.
     */
    protected final void keyPressed(int keyCode) {
        inputPending = true;
        keyActive = true;
        gameAction = 9999;
        if (!((Math.abs(keyCode) == 21 || keyCode == -6) || (Math.abs(keyCode) == 22 || keyCode == -7))) {
            gameAction = this.getGameAction(keyCode);
        }

        switch (gameState) {
            case 1:
            case 2:
            case 16:
                updateKeyFlags(keyCode);
                if (firePressed) {
                    // Fire skips the rest of the splash or loading countdown.
                    stateTimer = 0;
                }
                break;
            case 19:
                // The left soft key turns sound and music on and the right soft key turns both
                // off; either choice is saved and starts the splash in state 1.
                if (Math.abs(keyCode) == 21 || keyCode == -6) {
                    musicEnabled = true;
                    soundEnabled = true;
                    saveSettings();
                    gameState = 1;
                    stateTimer = 3000;
                }

                if (Math.abs(keyCode) == 22 || keyCode == -7) {
                    musicEnabled = false;
                    soundEnabled = false;
                    saveSettings();
                    gameState = 1;
                    stateTimer = 3000;
                }

                resetAndRepaint();
                // showNotify starts the thread only in state 1, so leaving this state starts it
                // here.
                if (gameState == 1) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                break;
            default:
                break;
        }

        // Both handlers see every key, the menu first. handleMenuKey can change gameState, and
        // resetAndRepaint clears gameAction. handleGameKey then recomputes the flags from the raw
        // code. So pressing '5' on a menu item that leads to state 13 also passes state 13's
        // fire test on the same press. A FIRE game action from another key does not.
        handleMenuKey(keyCode);
        handleGameKey(keyCode);
    }

    /**
     * Touch input. On the main and pause menus the touched row becomes the selection; in play the
     * four arrows act as presses of the matching digit keys; in the gallery only the starting
     * arrow is noted, and the action follows on release.
     */
    public final void pointerPressed(int x, int y) {
        inputPending = true;
        pointerStartY = y;
        if (gameState == 3 || gameState == 17) {
            // Rows start at menuTop and are menuItemHeight tall, as the last paint recorded.
            // Without a save, row 0 shows item 1, so the index shifts by one: menuTop 58, row
            // height 21 and y 90 give row 1, which selects item 2.
            int itemIndex = (y - menuTop) / menuItemHeight;
            previousMenuIndex = menuIndex;
            if (gameState == 3 && !hasSavedGame) {
                menuIndex = itemIndex + 1;
            } else {
                menuIndex = itemIndex;
            }

            // A row outside the list puts back the previous selection.
            if ((itemIndex < 0 || menuIndex > mainMenuItems.size() - 1) && gameState == 3) {
                menuIndex = previousMenuIndex;
            }

            if ((itemIndex < 0 || itemIndex >= levelMenuItems.size()) && gameState == 17) {
                menuIndex = previousMenuIndex;
            }

            System.out.println(" index at pointer press=== " + itemIndex + " " + menuIndex + " size " + mainMenuItems.size() );
            clearKeyState();
            keyActive = true;
            requestRepaint();
        } else if (gameState == 5) {
            if (unlockedLevels <= 0) {
                keyActive = true;
            }

            // Arrow hit boxes: up is centred on x 88 at the top edge and down on x 88 at the
            // bottom edge; left and right sit on their screen edges, centred on y 110; each box is
            // the size of its image.
            if (x >= (88 - XonixAssault.upImage.getWidth() / 2) && x <= (88 + XonixAssault.upImage.getWidth() / 2) && y >= 0 && y <= XonixAssault.upImage.getHeight()) {
                keyPressed(KEY_NUM2);
                pressedZone = 1;
            } else if (x >= (88 - XonixAssault.downImage.getWidth() / 2) && x <= (88 + XonixAssault.downImage.getWidth() / 2) && y >= (220 - XonixAssault.downImage.getHeight())
                    && y <= 220) {
                keyPressed(KEY_NUM8);
                pressedZone = 2;
            } else if (x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= (110 - XonixAssault.leftImage.getHeight() / 2) && y <= (110 + XonixAssault.leftImage.getHeight() / 2)) {
                keyPressed(KEY_NUM4);
                pressedZone = 3;
            } else if (x >= (176 - XonixAssault.rightImage.getWidth()) && x <= 176 && y >= (110 - XonixAssault.rightImage.getHeight() / 2)
                    && y <= (110 + XonixAssault.rightImage.getHeight() / 2)) {
                keyPressed(KEY_NUM6);
                pressedZone = 4;
            } else {
                pressedZone = 0;
            }
        } else if (gameState == 20) {
            if (x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= (110 - XonixAssault.leftImage.getHeight() / 2) && y <= (110 + XonixAssault.leftImage.getHeight() / 2)) {
                leftTouchHeld = true;
                pressedZone = 3;
            } else if (x >= (176 - XonixAssault.rightImage.getWidth()) && x <= 176 && y >= (110 - XonixAssault.rightImage.getHeight() / 2)
                    && y <= (110 + XonixAssault.rightImage.getHeight() / 2)) {
                rightTouchHeld = true;
                pressedZone = 4;
            }
        } else {
            pressedZone = 0;
        }
    }

    /**
     * Ends a touch. On the menus it confirms the item chosen on press. In play, the arrow under
     * the release point sends keyReleased for its digit, and the back image in the lower right
     * acts as the right soft key. Afterwards, in every state, a release inside the soft-key bar is
     * handled as a soft key.
     */
    public final void pointerReleased(int x, int y) {
        pressedZone = 0;
        keyActive = true;
        if (gameState == 3 || gameState == 17) {
            handleMenuKey(KEY_NUM5);
        } else if (gameState == 5) {
            if (x >= (88 - XonixAssault.upImage.getWidth() / 2) && x <= (88 + XonixAssault.upImage.getWidth() / 2) && y >= 0 && y <= XonixAssault.upImage.getHeight()) {
                keyReleased(KEY_NUM2);
            } else if (x >= (88 - XonixAssault.downImage.getWidth() / 2) && x <= (88 + XonixAssault.downImage.getWidth() / 2) && y >= (220 - XonixAssault.downImage.getHeight())
                    && y <= 220) {
                keyReleased(KEY_NUM8);
            } else if (x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= (110 - XonixAssault.leftImage.getHeight() / 2) && y <= (110 + XonixAssault.leftImage.getHeight() / 2)) {
                keyReleased(KEY_NUM4);
            } else if (x >= (176 - XonixAssault.rightImage.getWidth()) && x <= 176 && y >= (110 - XonixAssault.rightImage.getHeight() / 2)
                    && y <= (110 + XonixAssault.rightImage.getHeight() / 2)) {
                keyReleased(KEY_NUM6);
            } else if (x >= (176 - XonixAssault.backImage.getWidth()) && x <= 176 && y >= (220 - XonixAssault.backImage.getHeight())
                    && y <= 220) {
                // -7 is one of the codes updateKeyFlags treats as the right soft key, so
                // handleGameKey opens the pause menu.
                keyPressed(-7);
            }
        } else if (gameState == 20 || (leftTouchHeld || rightTouchHeld)) {
            if (x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= (110 - XonixAssault.leftImage.getHeight() / 2) && y <= (110 + XonixAssault.leftImage.getHeight() / 2)
                    && leftTouchHeld) {
                keyPressed(KEY_NUM4);
            } else if (x >= (176 - XonixAssault.rightImage.getWidth()) && x <= 176 && y >= (110 - XonixAssault.rightImage.getHeight() / 2) && y <= (110
                    + XonixAssault.rightImage.getHeight() / 2) && rightTouchHeld) {
                keyPressed(KEY_NUM6);
            }

            leftTouchHeld = rightTouchHeld = false;
        } else if (gameState == 13 || gameState == 12 || gameState == 6 || gameState == 14) {
            handleGameKey(KEY_NUM5);
        } else if (gameState == 15) {
            // Game over takes any release as the right soft key.
            handleGameKey(-7);
        }

        // The soft-key bar areas use the geometry of the most recently drawn soft key. The left
        // area clears the left and right flags and sets gameAction before handleMenuKey, whose
        // updateKeyFlags then tests that action.
        if (x >= 0 && x <= softKeyWidth && y >= (220 - softKeyBarHeight) && y <= 220) {
            rightPressed = leftPressed = false;
            gameAction = 8;
            handleMenuKey(-6);
        } else if (x >= softKeyLeftX && x <= 176 && y >= (220 - softKeyBarHeight) && y <= 220) {
            handleMenuKey(-7);
        }
    }

    /**
     * On the text pages, dragging down from the press point sends the up key, one page back, and
     * dragging up sends the down key, one page on; pointerStartY stays at the press point for the
     * whole drag.
     */
    public final void pointerDragged(int x, int y) {
        if (gameState == 11 && y < (220 - softKeyBarHeight)) {
            System.out.println(" in pointerdrag main aaya ");
            if (y >= pointerStartY) {
                handleMenuKey(KEY_NUM2);
            } else if (y < pointerStartY) {
                handleMenuKey(KEY_NUM8);
            }
        }
    }

    /**
     * Handles keys for the main menu, the text pages, the pause menu and the gallery. A branch
     * that acts ends with resetAndRepaint, so its flags are cleared and the new state is on screen
     * before keyPressed calls handleGameKey.
     */
    private void handleMenuKey(int key) {
        updateKeyFlags(key);
        switch (gameState) {
            case 3:
                if (upPressed) {
                    previousMenuIndex = menuIndex;
                    // Item 0 exists only with a save, so the top of the list is 0 or 1; moving up
                    // from the top wraps to the last item, and moving down from the last wraps
                    // back to the top.
                    if (menuIndex > (!hasSavedGame ? 1 : 0)) {
                        --menuIndex;
                    } else {
                        menuIndex = mainMenuItems.size() - 1;
                    }

                    resetAndRepaint();
                    return;
                } else if (downPressed) {
                    previousMenuIndex = menuIndex;
                    if (menuIndex < (mainMenuItems.size() - 1)) {
                        ++menuIndex;
                    } else {
                        menuIndex = hasSavedGame ? 0 : 1;
                    }

                    resetAndRepaint();
                    return;
                } else if (firePressed) {
                    System.out.println(" in menuitem enter ==== " + menuIndex);
                    // Continue: startNewGame resets everything first, then the stored level, score
                    // and lives replace the fresh values and prepareGame builds that level. If the
                    // store is missing or unreadable, the new game from startNewGame stands.
                    if (menuIndex == 0) {
                        stopMusic();
                        System.gc();
                        startNewGame();

                        try {
                            saveStore = RecordStore.openRecordStore("C", false);
                            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
                            // Only the first record is read; saveGame writes exactly one.
                            int recordId = records.nextRecordId();
                            byte[] record = saveStore.getRecord(recordId);
                            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                            System.out.println(" in loadgame main aaya==== ");
                            currentLevel = input.readInt();
                            score = input.readInt();
                            lives = input.readInt();
                            savedScore = score;
                            prepareGame();
                            scoreDirty = true;
                            saveStore.closeRecordStore();
                        } catch (Exception e) {
                        } finally {
                            if (saveStore != null) {
                                try {
                                    saveStore.closeRecordStore();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    if (menuIndex == 1) {
                        stopMusic();
                        System.gc();
                        startNewGame();
                    } else if (menuIndex == 2) {
                        pictureIndex = 0;
                        fullPicture = null;
                        gameState = 20;
                    } else if (menuIndex == 3) {
                        pageLines = null;
                        System.gc();
                        loadTextResource("/ins.d");
                        // A page holds the lines that fit between one line of margin above and
                        // below, less one: with fontLineHeight 16, lineHeight 26 gives (220 - 52)
                        // / 26 - 1 = 5 lines. pageCount rounds up, so 23 lines make 5 pages.
                        int lineHeight = fontLineHeight + 10;
                        linesPerPage = (220 - 2 * lineHeight) / lineHeight - 1;
                        pageLines = wrapText(textBuffer.toString(), 150);
                        pageCount =
                                pageLines.size() / linesPerPage + (pageLines.size() % linesPerPage > 0 ? 1
                                        : 0);
                        currentPage = 0;
                        gameState = 11;
                    } else if (menuIndex == 4) {
                        // gameState 0 while the high-score screen is current, so the check below
                        // does not repaint this canvas.
                        gameState = 0;
                        createMenu();
                        Display.getDisplay(XonixAssault.instance).setCurrent(menu);
                        menu.renderScreen();
                        Thread.yield();
                    } else if (menuIndex == 5) {
                        stopMusic();
                        gameState = 0;
                        // Clearing gameThread before leaving ends run's loop.
                        gameThread = null;
                        XonixAssault.exitApp();
                    }

                    if (gameState != 0) {
                        resetAndRepaint();
                        return;
                    }
                }
                break;
            case 11:
                // The down key moves a page forward and the up key a page back, within
                // 0..pageCount - 1; fire or the left soft key returns to the main menu with item 3
                // selected.
                if (downPressed) {
                    if (currentPage < (pageCount - 1)) {
                        ++currentPage;
                        resetAndRepaint();
                        return;
                    }
                } else if (upPressed) {
                    if (currentPage > 0) {
                        --currentPage;
                        resetAndRepaint();
                        return;
                    }
                } else if (firePressed || softLeftPressed) {
                    menuIndex = 3;
                    startGameLevel();
                    resetAndRepaint();
                    return;
                }
                break;
            case 17:
                // In the pause menu up, down and fire are tested independently, and the list wraps
                // at both ends.
                if (upPressed) {
                    previousMenuIndex = menuIndex;
                    if (menuIndex > 0) {
                        --menuIndex;
                    } else {
                        menuIndex = levelMenuItems.size() - 1;
                    }
                    resetAndRepaint();
                }

                if (downPressed) {
                    previousMenuIndex = menuIndex;
                    if (menuIndex < (levelMenuItems.size() - 1)) {
                        ++menuIndex;
                    } else {
                        menuIndex = 0;
                    }
                    resetAndRepaint();
                }

                if (firePressed) {
                    // Item 0 resumes play, item 1 restarts from level 0, and item 2 saves and
                    // returns to the main menu.
                    if (menuIndex == 0) {
                        gameState = 5;
                        requestRepaint();
                    }

                    if (menuIndex == 1) {
                        System.gc();
                        currentLevel = 0;
                        startNewGame();
                        requestRepaint();
                    }

                    if (menuIndex == 2) {
                        // saveGame writes savedScore, the score at the last cleared level, so
                        // points earned in the level being played are not stored.
                        saveGame();
                        System.gc();
                        stopMusic();
                        startGameLevel();

                        menuIndex = hasSavedGame ? 0 : 1;
                    }

                    resetAndRepaint();
                    return;
                }
                break;
            case 20:
                // Browsing is limited to pictures 0..unlockedLevels - 1. Clearing fullPicture
                // makes paintMode load the new picture, and also makes the next initLevel reload
                // its own picture.
                if (leftPressed) {
                    if (pictureIndex > 0) {
                        --pictureIndex;
                        fullPicture = null;
                        System.gc();
                        resetAndRepaint();
                        return;
                    }
                } else if (rightPressed) {
                    if (pictureIndex < unlockedLevels - 1) {
                        ++pictureIndex;
                        fullPicture = null;
                        System.gc();
                        resetAndRepaint();
                        return;
                    }
                } else if (firePressed || softLeftPressed || key == -6) {
                    fullPicture = null;
                    System.gc();
                    menuIndex = 2;
                    startGameLevel();
                    resetAndRepaint();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the keyFlags bits the released key set, using the same key and game-action tests as
     * handleGameKey, then marks no key as active so every one-shot flag reads false.
     */
    protected final void keyReleased(int keyCode) {
        gameAction = 9999;
        if (!(Math.abs(keyCode) == 21 || keyCode == -6) && !(Math.abs(keyCode) == 22 || keyCode == -7)) {
            gameAction = this.getGameAction(keyCode);
        }

        // Releasing a diagonal key clears the same two bits its press set.
        if (keyCode == KEY_NUM9) {
            keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            keyFlags &= ~DOWN_PRESSED;
        } else if (keyCode == KEY_NUM2 || gameAction == UP) {
            keyFlags &= ~UP_PRESSED;
        } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            keyFlags &= ~LEFT_PRESSED;
        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            keyFlags &= ~RIGHT_PRESSED;
        } else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            keyFlags &= ~FIRE_PRESSED;
        }

        keyActive = false;
        updateKeyFlags(keyCode);
    }

    /**
     * Paints and waits for the paint to finish through serviceRepaints, so the state set before
     * the call is on screen when it returns.
     */
    private void requestRepaint() {
        inputPending = false;
        System.out.println("--------repaintEx-------");
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws the full-screen menu states: the main menu, the text pages, the pause menu over the
     * game and the picture gallery. paint calls it for every state after its own switch, and other
     * states draw nothing here.
     */
    private void paintMode(Graphics graphics) {
        switch (gameState) {
            case 3: {
                clearBackground(graphics);
                int count = mainMenuItems.size();
                // Rows are fontLineHeight + 5 tall, and the block leaves room for one extra row
                // plus 20 pixels. With fontLineHeight 16 and six items the block is 167 pixels:
                // with a save its top is 26 and the first row starts at 47; without one it loses a
                // row and the first row starts at 58.
                int itemHeight = fontLineHeight + 10 - 5;
                int totalHeight = count * itemHeight + itemHeight + 20;
                int top = (220 - (totalHeight - (hasSavedGame ? 0 : itemHeight))) / 2;
                int itemY = top + itemHeight;
                graphics.setClip(0, 0, 176, 220);
                menuTop = itemY;
                menuItemHeight = itemHeight;

                for (int i = 0; i < count; ++i) {
                    // Item 0 is skipped without a save, so the rest move up a row.
                    if (i >= (hasSavedGame ? 0 : 1)) {
                        drawMenuItem(graphics, mainMenuItems.elementAt(i).toString(), itemY + 1, i == menuIndex);
                        itemY += itemHeight;
                    }
                }
                return;
            }
            case 11: {
                clearBackground(graphics);
                // Only the current page's lines are drawn, lineHeight apart, starting at y
                // lineHeight + 30.
                int first = currentPage * linesPerPage;
                int count = pageLines.size();
                int lineHeight = fontLineHeight + 10;
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                int y = lineHeight + 30;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0x00ffffff);

                for (int i = first; i < count && i < (first + linesPerPage); ++i) {
                    String line = (String)pageLines.elementAt(i);
                    drawCenteredText(line, y + (i - first) * lineHeight, graphics);
                }

                drawBackSoftKey(graphics);
                // With several pages, a counter such as 2/5 sits in the right soft key; devices
                // with a pointer get the arrows instead.
                if (pageCount > 1) {
                    textBuffer.setLength(0);
                    textBuffer.append((currentPage + 1));
                    textBuffer.append("/");
                    textBuffer.append(pageCount);
                    if (!hasPointer) {
                        drawSoftKey(graphics, textBuffer.toString(), false);
                        break;
                    }
                    if (hasPointer) {
                        drawSoftKeys(graphics);
                    }
                }
                return;
            }
            case 17: {
                // One extra row at the top forms a header band and the items start below it; the
                // black shadow is 4 pixels wider and taller than the red box.
                int rows = levelMenuItems.size() + 1;
                int itemHeight = fontLineHeight + 10;
                int boxHeight = rows * itemHeight;
                int top = (220 - boxHeight) / 2;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                // menuX and menuInset come from the last clearBackground call, made when the main
                // menu was painted.
                graphics.fillRect(menuX, top, 176 - menuInset + 4, boxHeight + 4);
                graphics.setColor(176, 6, 6);
                graphics.fillRect(menuX, top, 176 - menuInset, boxHeight);
                graphics.setColor(3355443);
                graphics.fillRect(menuX, top, 176 - menuInset, itemHeight);
                graphics.drawImage(pausedImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                int itemY = top + itemHeight;
                menuTop = itemY;
                menuItemHeight = itemHeight;

                for (int i = 0; i < rows - 1; ++i) {
                    drawMenuItem(graphics, levelMenuItems.elementAt(i).toString(), itemY, i == menuIndex);
                    itemY += itemHeight;
                }

                return;
            }
            case 20:
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                // With nothing unlocked, a message replaces the picture and the counter.
                if (unlockedLevels > 0) {
                    // The gallery picture is loaded on first paint; a failed load leaves
                    // fullPicture null and only the background shows.
                    if (fullPicture == null) {
                        try {
                            fullPicture = Image.createImage("/b" + pictureIndex + ".jpg");
                        } catch (Exception e) {
                        }
                    }

                    if (fullPicture != null) {
                        graphics.drawImage(fullPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    textBuffer.setLength(0);
                    textBuffer.append(pictureIndex + 1);
                    textBuffer.append("/");
                    textBuffer.append(unlockedLevels);
                    graphics.setColor(5592405);
                    graphics.fillRect(0, 220 - fontLineHeight - 2, font.stringWidth(textBuffer.toString()) + 4, fontLineHeight + 2);
                    graphics.setColor(0x00FFFFFF);
                    if (hasPointer) {
                        drawSoftKeys(graphics);
                    } else {
                        drawSoftKey(graphics, textBuffer.toString(), false);
                    }
                } else {
                    drawCenteredMessage(graphics, readStringResource("25"));
                }

                drawBackSoftKey(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 70-pixel soft key in the bottom bar, the left one at x 0 or the right one at x 106,
     * and records its geometry for pointerReleased. The label is lowercased and centred within the
     * key, because the clip is narrowed to the key before drawCenteredText.
     */
    private void drawSoftKey(Graphics graphics, String label, boolean left) {
        int barHeight = fontLineHeight + 2;
        int x;
        softKeyLeftX = x = left ? 0 : 106;
        softKeyBarHeight = barHeight;
        softKeyWidth = 70;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, 220 - barHeight, 70, barHeight);
        graphics.setClip(x, 220 - barHeight, 70, barHeight);
        graphics.setColor(0x00FFFFFF);
        drawCenteredText(label.toLowerCase(), 220 - barHeight + 1, graphics);
        graphics.setColor(0);
        graphics.drawRect(x, 220 - barHeight, 69, barHeight - 1);
    }

    private void drawBackSoftKey(Graphics graphics) {
        drawSoftKey(graphics, readStringResource("18"), true);
    }

    /**
     * Centres the lowercased text vertically on the screen, drawn in black.
     */
    private void drawCenteredMessage(Graphics graphics, String text) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        int y = (220 - fontLineHeight) / 2;
        drawCenteredText(text.toLowerCase(), y, graphics);
        graphics.setColor(0);
    }

    /**
     * Sets the menu inset that drawMenuItem and the pause menu use, then fills the screen and
     * draws backgroundImage centred on it; the red fill covers the grey one.
     */
    private void clearBackground(Graphics graphics) {
        menuX = 35;
        menuInset = menuX << 1;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0x00333333);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(176, 6, 6);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The selected item gets a bar 10 pixels wider than the menu on each side, so with menuX 35 it
     * spans x 25..150. Labels are uppercased and centred in the current clip.
     */
    private void drawMenuItem(Graphics gfx, String txt, int y, boolean selected) {
        if (selected) {
            gfx.setColor(70, 70, 70);
            gfx.fillRect(menuX - 10, y - 1, 176 - menuInset + 20, fontLineHeight + 10);
            gfx.setColor(0x00FFFFFF);
        } else {
            gfx.setColor(242, 122, 13);
            gfx.setColor(0x00FFFFFF);
        }

        drawCenteredText(txt.toUpperCase(), y + 2, gfx);
        gfx.setColor(0x00333333);
    }

    /**
     * Draws the play screen in layers: the HUD bar, the time and shield bars, the claimed picture
     * with the border and trail, the bonus, the player, the arrow controls, missiles, enemies,
     * sparks and floating labels, later items on top. It also advances animFrame and ages the
     * labels, so every paint moves them along.
     */
    private void paintGame(Graphics graphics) {
        if (animFrame < 17) {
            ++animFrame;
        } else {
            animFrame = 8;
        }

        graphics.setClip(0, 0, 176, 220);
        int digitY = (topBarHeight - imageHeight) / 2;
        // The HUD strip is redrawn only when scoreDirty; every later fill in this method is
        // clipped below topBarHeight or touches only the bar's bottom two rows.
        if (scoreDirty) {
            int iconY = topBarHeight / 2 - hudSpriteHalfHeight - 1;
            graphics.setClip(0, 0, 176, topBarHeight);
            graphics.setColor(10750983);
            graphics.fillRect(0, 0, 176, topBarHeight);
            graphics.setColor(2829877);
            graphics.fillRect(0, 0, 176, 1);
            graphics.fillRect(0, topBarHeight - 1, 176, 1);
            graphics.setColor(12417645);
            graphics.fillRect(0, 1, 176, 1);
            hudSprite.setFrame(3);
            hudSprite.setPosition(0, iconY);
            hudSprite.paint(graphics);
            textBuffer.setLength(0);
            // Claimed percentage, padded to two digits: with topBarHeight 18, totalArea is 176 *
            // 202 = 35552, so one percent is 355 pixels and 7100 claimed pixels show as 20.
            int percent = territory.getClaimedArea() / (totalArea / 100);
            if (percent < 10) {
                textBuffer.append("0");
            }

            textBuffer.append(percent);
            drawNumber(textBuffer.toString(), 10, digitY, graphics);
            graphics.setClip(0, 0, 176, 220);
            hudSprite.setFrame(1);
            hudSprite.setPosition(30, iconY);
            hudSprite.paint(graphics);
            textBuffer.setLength(0);
            textBuffer.append((currentLevel + 1));
            drawNumber(textBuffer.toString(), 40, digitY, graphics);
            graphics.setClip(0, 0, 176, 220);
            hudSprite.setFrame(0);
            hudSprite.setPosition(50, iconY);
            hudSprite.paint(graphics);
            textBuffer.setLength(0);
            textBuffer.append(lives);
            drawNumber(textBuffer.toString(), 60, digitY, graphics);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // Right-aligns the score with one digit of margin: for 1250 and digitWidth 8, x = 176
            // - 5 * 8 = 136.
            int scoreX = 176 - (textBuffer.length() + 1) * digitWidth;
            drawNumber(textBuffer.toString(), scoreX, digitY, graphics);
            scoreDirty = false;
        }

        graphics.setClip(0, 0, 176, topBarHeight);
        graphics.fillRect(0, topBarHeight - 2, 176, 2);
        // fixed-point scaling of the remaining time to the screen width
        int timeBarWidth = (timeLeft << 7 << 7) / 11520000 * 22528 >> 7 >> 7;
        graphics.setColor(0x00FFFF00);
        // 11520000 is 90000 * 128 and 22528 is 176 * 128, so the width is timeLeft * 176 / 90000
        // in 128 steps: 90000 gives 176 and 45000 gives 88.
        graphics.fillRect(0, topBarHeight - 2, timeBarWidth, 2);
        if (shieldActive) {
            graphics.fillRect(0, topBarHeight - 1, 176, 1);
            // Same scaling for the shield: 1280000 is 10000 * 128, so a full 10000 ms shield fills
            // all 176 pixels.
            int shieldBarWidth = (shieldTime << 7 << 7) / 1280000 * 22528 >> 7 >> 7;
            graphics.setColor(49344);
            graphics.fillRect(0, topBarHeight - 1, shieldBarWidth, 1);
        }

        graphics.setClip(0, topBarHeight, 176, 220);
        graphics.setColor(1118481);
        graphics.fillRect(0, topBarHeight, 176, 220);
        // offscreenImage holds the level colour and the picture revealed so far; the clip keeps it
        // below the bar.
        graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(15735054);
        playfield.drawBorder(graphics);
        graphics.setColor(0x00FFFFFF);
        // While the shield is up, the trail is drawn dotted in the shield colour.
        if (shieldActive) {
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.setColor(49344);
        }

        playfield.drawTrail(graphics);
        graphics.setColor(15735054);
        graphics.drawRect(0, 0, 175, 219);
        // A shown bonus is drawn centred on its position, using frame bonusType.
        if (bonusX != -1979) {
            bonusSprite.setFrame(bonusType);
            bonusSprite.setPosition(bonusX - bonusHalfWidth, bonusY - bonusHalfHeight);
            bonusSprite.paint(graphics);
        }

        graphics.setClip(0, 0, 176, 220);
        // Both branches draw the player the same way.
        if (!inputPending) {
            // animFrame holds 8..17 here, so animFrame % 18 is animFrame itself; direction 0 draws
            // the untransformed frame from images and directions 1..3 the matching transformed
            // copy, centred on the player.
            for (int i = 0; i < 8; ++i) {
                if (animFrame % 18 != i) {
                    if (animFrame % 18 > 7) {
                        if (playerDirection == 0) {
                            graphics.drawImage(images[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (playerDirection == 3) {
                            graphics.drawImage(rightFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (playerDirection == 2) {
                            graphics.drawImage(downFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (playerDirection == 1) {
                            graphics.drawImage(leftFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else if (animFrame % 17 < 7) {
                    System.out.println( "---------count 2= " + animFrame );
                    if (playerDirection == 0) {
                        graphics.drawImage(images[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (playerDirection == 3) {
                        graphics.drawImage(rightFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (playerDirection == 2) {
                        graphics.drawImage(downFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (playerDirection == 1) {
                        graphics.drawImage(leftFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (gameState == 0) {
                    graphics.drawImage(images[5], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The shield ring is an ellipse around the player, 15 pixels wider than the frame.
                if (shieldActive) {
                    graphics.setColor(49344);
                    graphics.drawArc(playerX - spriteHalfWidth - 6, playerY - spriteHalfHeight - 1, spriteWidth + 15, spriteHeight, 0, 360);
                }
            }
        } else if (inputPending) {
            for (int i = 0; i < 8; ++i) {
                if (animFrame % 18 != i) {
                    if (animFrame % 18 > 7) {
                        if (playerDirection == 0) {
                            graphics.drawImage(images[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (playerDirection == 3) {
                            graphics.drawImage(rightFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (playerDirection == 2) {
                            graphics.drawImage(downFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (playerDirection == 1) {
                            graphics.drawImage(leftFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else if (animFrame % 17 < 7) {
                    System.out.println( "---------count 2= " + animFrame );
                    if (playerDirection == 0) {
                        graphics.drawImage(images[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (playerDirection == 3) {
                        graphics.drawImage(rightFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (playerDirection == 2) {
                        graphics.drawImage(downFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (playerDirection == 1) {
                        graphics.drawImage(leftFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (gameState == 0) {
                    graphics.drawImage(images[5], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (shieldActive) {
                    graphics.setColor(49344);
                    graphics.drawArc(playerX - spriteHalfWidth - 6, playerY - spriteHalfHeight - 1, spriteWidth + 15, spriteHeight, 0, 360);
                }
            }
        }

        // This back image in the lower right is what pointerReleased treats as the right soft key
        // during play.
        if ((gameState == 5 || gameState == 17 || gameState == 18) && XonixAssault.backImage != null) {
            graphics.drawImage(XonixAssault.backImage, 176 - XonixAssault.backImage.getWidth(),
                    220 - XonixAssault.backImage.getHeight(), 0);
        }

        if (hasPointer) {
            drawSoftKeys(graphics);
        }

        drawMissiles(graphics);
        drawCutters(graphics);
        drawSparks(graphics);
        // Each label rises 2 pixels and loses one life per paint, so it shows for 8 paints before
        // its slot is freed.
        int count = floatingX.length;
        graphics.setColor(0x00FFFFFF);

        for (int i = 0; i < count; ++i) {
            if (floatingX[i] != -1979) {
                textBuffer.setLength(0);
                textBuffer.append(floatingValue[i]);
                graphics.drawString(textBuffer.toString(), floatingX[i], floatingY[i], Graphics.TOP | Graphics.LEFT);
                floatingY[i] -= 2;
                --floatingLife[i];
                if (floatingLife[i] <= 0) {
                    floatingX[i] = -1979;
                }
            }
        }

    }

    /**
     * Draws the current state in three layers: first the game-based screens, several of which put
     * an overlay over paintGame; then paintMode for the menu states; then the splash, loading and
     * sound-choice screens. A state with no case in a layer draws nothing there.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (gameState) {
            case 5:
            case 17:
            case 18:
                paintGame(graphics);
                break;
            case 6:
                paintGame(graphics);
                graphics.setClip(0, 0, 176, 220);
                System.out.println( "in paintLevelDone imgPicture=====" + showFullPicture + " imgPicture " + fullPicture );

                if (fullPicture != null && showFullPicture) {
                    graphics.drawImage(fullPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x00FFFFFF);
                    // claimArea has already raised currentLevel, so 6 means the level with index 5
                    // was just cleared; that shows text resource 32 instead of the level-up image.
                    if (currentLevel == 6) {
                        drawCenteredMessage(graphics, readStringResource("32"));
                    } else {
                        graphics.drawImage(levelUpImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    drawBackSoftKey(graphics);
                }

                // State 13's paint stops the music, so play runs with midiPlayer null and the
                // first paint of this state starts the tune; later paints find the player and
                // leave it. A loop count of -1 repeats the tune without end.
                if (midiPlayer == null) {
                    playMusic("/levelcomplete.mid", -1);
                }
                break;
            case 12:
                paintGame(graphics);
                graphics.drawImage(levelFailedImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                drawBackSoftKey(graphics);
                break;
            case 13:
                stopMusic();
                paintGame(graphics);
                // Pointer devices get a fixed prompt instead of text resource 27.
                if (hasPointer) {
                    drawCenteredMessage(graphics, "Press 5 to Start");
                    break;
                }
                drawCenteredMessage(graphics, readStringResource("27"));
                break;
            case 14:
                clearBackground(graphics);
                graphics.setClip(0, 0, 176, 220);
                drawCenteredMessage(graphics, readStringResource("31"));
                textBuffer.setLength(0);
                textBuffer.append(readStringResource("3"));
                drawSoftKey(graphics, textBuffer.toString().toLowerCase(), false);
                break;
            case 15:
                paintGame(graphics);
                if (midiPlayer == null) {
                    // The game-over tune plays once, started only on the first paint, as in state
                    // 6.
                    playMusic("/gameover.mid", 1);
                }
                graphics.setClip(0, 0, 176, 220);
                textBuffer.setLength(0);
                textBuffer.append(readStringResource("3"));
                graphics.drawImage(gameOverImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                drawSoftKey(graphics, textBuffer.toString().toLowerCase(), false);
                break;
            default:
                break;
        }

        paintMode(graphics);
        switch (gameState) {
            case 1:
            case 2:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }

                graphics.setColor(255, 255, 102);
                return;
            case 16:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The bar shows only while loading, and hides once the last index starts.
                if (loadCount > 0 && loadIndex < (loadCount - 1)) {
                    graphics.setColor(3355443);
                    graphics.fillRect(0, 220 - fontLineHeight - 2, 176, fontLineHeight + 2);
                    // fixed-point scaling of the load progress to the screen width
                    int barWidth = (loadIndex << 8 << 8) / (loadCount - 1 << 8) * 0x00B000 >> 8 >> 8;
                    graphics.setColor(7, 28, 55);
                    // 0xB000 is 176 * 256, and loadCount - 1 << 8 shifts the difference, since -
                    // binds tighter than <<. With 18 images and loadIndex 8: 524288 / 4352 = 120,
                    // and 120 * 45056 >> 16 = 82 pixels.
                    graphics.fillRect(0, 220 - fontLineHeight - 2, barWidth, fontLineHeight + 2);
                    graphics.setColor(0x00FFFFFF);
                    // The label is drawn twice, the second time clipped to the filled part of the
                    // bar; drawCenteredTextOnCanvas keeps both at the same x.
                    drawCenteredTextOnCanvas(readStringResource("26"), 220 - fontLineHeight - 1, graphics, this);
                    graphics.setClip(0, 0, barWidth, 220);
                    graphics.setColor(0x00FFFFFF);
                    drawCenteredTextOnCanvas(readStringResource("26"), 220 - fontLineHeight - 1, graphics, this);
                    graphics.setColor(0);
                    graphics.drawRect(0, 220 - fontLineHeight - 2, 176, fontLineHeight + 2);
                }
                break;
            case 19: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0x00FFFFFF);
                // Prompt for the choice keyPressed handles in state 19: the left label sits at the
                // left edge for the left soft key, and the right label is right-aligned for the
                // right soft key.
                drawCenteredText(readStringResource("33"), (220 - fontLineHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(readStringResource("34"));
                String leftLabel = textBuffer.toString();
                int labelY = 220 - fontLineHeight - 1;
                graphics.drawString(leftLabel, graphics.getClipX() + 3, labelY, Graphics.TOP | Graphics.LEFT);
                textBuffer.setLength(0);
                textBuffer.append(readStringResource("35"));
                drawRightAlignedText(textBuffer.toString(), 220 - fontLineHeight - 1, graphics);
                return;
            }
            default:
                break;
        }

    }

    /**
     * Defaults used before the stored settings are read and again whenever reading them fails.
     */
    private static void initSettings() {
        soundEnabled = true;
        sfxVolume = 25;
        musicEnabled = true;
        musicVolume = 50;
    }

    /**
     * Overwrites record 1 of store A with unlockedLevels, then the sound flag, sound volume, music
     * flag and music volume, the order the constructor reads them back. The store is opened
     * without creating it, so when A does not exist the exception is swallowed and nothing is
     * saved.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(unlockedLevels);
            output.writeBoolean(soundEnabled);
            output.writeByte(sfxVolume);
            output.writeBoolean(musicEnabled);
            output.writeByte(musicVolume);
            settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Replaces the saved game: store C is deleted, recreated and given one record of currentLevel,
     * savedScore and lives, the order the main menu's continue item reads. On any failure the
     * partial store is deleted.
     */
    private void saveGame() {
        deleteSaveGame();

        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(currentLevel);
            output.writeInt(savedScore);
            output.writeInt(lives);
            saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            deleteSaveGame();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Deleting a store that does not exist throws, and that is ignored.
     */
    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {
        }

    }

    /**
     * Reports whether store C exists and holds at least one record; an open failure counts as no
     * save, and saveStore is left null on return.
     */
    private static boolean hasSaveGame() {
        boolean found;

        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            found = records.numRecords() > 0;
            System.out.println( " retval============= " + found );
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception e) {
            found = false;
            System.out.println( " retval==ecxep=========== " + false + " " + e.toString() );
        }

        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        saveStore = null;
        System.gc();
        return found;
    }

    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Fills the table with five preset entries, sorted; loadHighScores replaces them when store B
     * has records.
     */
    private void loadDefaultHighScores() {
        clearHighScores();
        addHighScore("SPIRE", 1000);
        addHighScore("SPIRE", 5000);
        addHighScore("SPIRE", 10000);
        addHighScore("SPIRE", 15000);
        addHighScore("SPIRE", 20000);
        sortHighScores(highScoreValues, highScoreNames);
    }

    private void addHighScore(String name, int score) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(score));
    }

    /**
     * Sorts values in descending order, moving each name with its value, then keeps the first five
     * pairs. Each outer pass puts the largest remaining value at i: for 1000, 5000, 10000 the
     * first pass gives 5000, 1000, 10000 and then 10000, 1000, 5000, and the second gives 10000,
     * 5000, 1000.
     */
    private void sortHighScores(Vector values, Vector names) {
        for (int i = 0; i < (values.size() - 1); ++i) {
            for (int j = i + 1; j < values.size(); ++j) {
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
        }

        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }

    }

    /**
     * Reads every record of store B as a UTF name followed by an int score, replacing the
     * defaults, then sorts and trims to five. If the store is missing or empty, the defaults stay.
     * The do-while reads one record before testing for more, which the getNumRecords check allows.
     */
    private void loadHighScores() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream input = null;

        try {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0) {
                clearHighScores();

                try {
                    RecordEnumeration records = store.enumerateRecords(null, null, false);

                    do {
                        int recordId = records.nextRecordId();
                        byte[] record = store.getRecord(recordId);
                        byteStream = new ByteArrayInputStream(record);
                        input = new DataInputStream(byteStream);
                        input.reset();
                        String name = input.readUTF();
                        int value = input.readInt();
                        addHighScore(name, value);
                        byteStream = null;
                        input = null;
                    } while (records.hasNextElement());

                    System.gc();
                    sortHighScores(highScoreValues, highScoreNames);
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                }
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

    }

    /**
     * Moves each live spark by a tenth of its velocity, then adds its acceleration, whose sign
     * matches the starting velocity, so sparks speed up as they fly out. A spark is freed on the
     * tick after its life reaches 0.
     */
    private static void updateSparks() {
        for (int i = 0; i < sparkX.length; ++i) {
            if (sparkX[i] != -1979) {
                if (sparkLife[i] <= 0) {
                    sparkX[i] = -1979;
                } else {
                    --sparkLife[i];
                    sparkX[i] += sparkVelX[i] / 10;
                    sparkY[i] += sparkVelY[i] / 10;
                    sparkVelX[i] += sparkAccelX[i];
                    sparkVelY[i] += sparkAccelY[i];
                }
            }
        }

    }

    private static void drawSparks(Graphics graphics) {
        for (int i = 0; i < sparkX.length; ++i) {
            if (sparkX[i] != -1979) {
                graphics.setColor(sparkColor[i]);
                int size = sparkSize[i] / 2;
                graphics.fillRect(sparkX[i] - size, sparkY[i] - size, sparkSize[i], sparkSize[i]);
            }
        }
    }

    /**
     * Launches 16 sparks from x, y, each in the first free slot, and drops the rest when the pool
     * is full. velX and velY are -3..3 times 8, so a spark starts at up to 2 pixels per tick on
     * each axis, and it lives 5..9 ticks.
     */
    private static void spawnSparks(int x, int y, int color, int life) {
        for (int i = 15; i >= 0; --i) {
            int velX = randomDirection(4) << 3;
            int velY = randomDirection(4) << 3;
            // A zero velocity gets acceleration -1, so that spark drifts up or left.
            int accelY = velY <= 0 ? -1 : 1;
            int accelX = velX <= 0 ? -1 : 1;

            for (int slot = 0; slot < sparkX.length; ++slot) {
                if (sparkX[slot] == -1979) {
                    sparkX[slot] = x;
                    sparkY[slot] = y;
                    sparkVelX[slot] = velX;
                    sparkVelY[slot] = velY;
                    sparkAccelX[slot] = accelX;
                    sparkAccelY[slot] = accelY;
                    sparkSize[slot] = 2;
                    sparkColor[slot] = color;
                    sparkLife[slot] = 5 + randomInt(5);
                    break;
                }
            }
        }

    }

    /**
     * Returns null instead of throwing when the image cannot be loaded; the gc calls free memory
     * on both sides of the allocation.
     */
    private static Image loadImage(String path) {
        Image img = null;
        System.gc();

        try {
            img = Image.createImage(path);
        } catch (Throwable ex) {
        }

        System.gc();
        return img;
    }

    /**
     * Builds a Sprite whose frames are width / columns wide and as tall as the image. A null
     * image, or a width that columns does not divide evenly, makes it return null.
     */
    private static Sprite createSprite(Image image, int columns, int rows) {
        Sprite sprite;
        try {
            int frameWidth = image.getWidth() / columns;
            int frameHeight = image.getHeight();
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }

        return sprite;
    }

    /**
     * Breaks text at spaces and newlines into lines narrower than 150 pixels. maxWidth is
     * not read. lastSpace marks the last break point that still fit.
     */
    private static Vector wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        Vector lines = new Vector();

        int length = chars.length;
        int lineStart = 0;
        int lastSpace = 0;

        for (int i = 0; i < length; i++) {
            if (chars[i] == ' ' || chars[i] == '\n') {
                // Once a space or newline finds the line too wide, the line is cut at the last
                // break that still fit; a newline that fits ends the line at once. After a cut at
                // a newline, i is stepped back so that newline is tested again against the new
                // line start.
                if (font.charsWidth(chars, lineStart, i - lineStart) < 150) {
                    if (chars[i] == '\n') {
                        lines.addElement(new String(chars, lineStart, i - lineStart));
                        lastSpace = lineStart = i + 1;
                    } else {
                        lastSpace = i;
                    }
                } else {
                    lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                    lineStart = lastSpace + 1;
                    lastSpace = i;
                    if (chars[i] == '\n') {
                        --i;
                    }
                }
            }
        }

        // The text after the last break becomes one line, or two when it is too wide, split at the
        // last space.
        if (lineStart < length) {
            if (font.charsWidth(chars, lineStart, chars.length - lineStart) < 150) {
                lines.addElement(new String(chars, lineStart, length - lineStart));
            } else {
                lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                lines.addElement(new String(chars, lastSpace + 1, chars.length - lastSpace - 1));
            }
        }

        System.gc();
        return lines;
    }

    /**
     * Reads the resource into textBuffer one char at a time with the platform default encoding,
     * turns it back into bytes with that same encoding and decodes those as UTF-8. Returns false
     * if reading failed; textBuffer then holds whatever was read, decoded the same way.
     */
    private boolean loadTextResource(String path) {
        boolean succeeded = false;
        textBuffer.setLength(0);

        try {
            InputStream input = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(input);
            int chunk = reader.read();
            while (chunk != -1) {
                textBuffer.append((char)chunk);
                chunk = reader.read();
            }
            reader.close();

            succeeded = true;
            System.gc();
        } catch (Exception e) {
        }

        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
        return succeeded;
    }

    /**
     * Returns -3..3, since the remainder of a negative int is negative.
     */
    private static int randomDirection(int maxDir) {
        return random.nextInt() % 4;
    }

    /**
     * Math.abs of the remainder gives 0..max - 1; max must be positive, as zero throws
     * ArithmeticException.
     */
    private static int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Tracks the two sound-effect players: a started event marks the matching slot as playing and
     * an end-of-media event clears it; other players and events change nothing.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "started") {
            for (int i = 0; i < 2; ++i) {
                if (player == audioPlayers[i]) {
                    audioStarted[i] = true;
                }
            }
        }

        if (event == "endOfMedia") {
            for (int i = 0; i < 2; ++i) {
                if (player == audioPlayers[i]) {
                    audioStarted[i] = false;
                }
            }
        }

    }

    /**
     * Plays a short WAV in the given slot, with soundId 0 or 1 choosing the file. Nothing starts
     * while any slot is still marked as playing. A slot that last held another file is closed and
     * rebuilt, and one holding the same file is rewound and replayed. Errors are swallowed.
     */
    private void playSound(int slot, int soundId, int volume) {
        if (!soundEnabled) {
            return;
        }
        String path = (soundId == 0 ? "/e.wav" : (soundId == 1 ? "/b.wav" : ""));

        try {
            for (int i = 0; i < 2; ++i) {
                if (audioPlayers[i] != null && audioStarted[i] && soundTimer >= 0) {
                    return;
                }
            }

            // The paths come from string literals, so the same file always yields the same string
            // and the reference comparison tells files apart.
            if (audioSources[slot] != path && audioPlayers[slot] != null) {
                stopPlayer(audioPlayers[slot]);
                audioPlayers[slot].close();
                audioPlayers[slot] = null;
            }

            if (audioPlayers[slot] == null) {
                audioSources[slot] = path;
                audioPlayers[slot] = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
                audioPlayers[slot].addPlayerListener(this);
                audioPlayers[slot].realize();
                audioPlayers[slot].prefetch();
            } else {
                stopPlayer(audioPlayers[slot]);
                audioPlayers[slot].setMediaTime(0L);
            }

            VolumeControl volumeCtrl = (VolumeControl)audioPlayers[slot].getControl("VolumeControl");

            volumeCtrl.setLevel(sfxVolume);
            audioPlayers[slot].start();
            soundTimer = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Stops any current tune, then creates, prefetches and starts a MIDI player at musicVolume,
     * passing loops to setLoopCount. Does nothing while music is off, and prints any failure.
     */
    private void playMusic(String path, int loops) {
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        try {
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            byte volume = musicVolume;

            if (midiPlayer != null) {
                VolumeControl vc = (VolumeControl)midiPlayer.getControl("VolumeControl");

                vc.setLevel(volume);
            }

            midiPlayer.setLoopCount(loops);
            midiPlayer.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Stops, frees and closes the music player and sets midiPlayer to null, the null that tells
     * several paints to start a new tune.
     */
    final void stopMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the player if its state is 400, then blocks the caller until the player no longer
     * reports that state, so playSound's rewind and restart act on a stopped player.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == 400) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }

            for (; player.getState() == 400; ) {
            }
        }
    }

    // -1979 marks an unused slot
    private static void clearArray(int[] target) {
        int length = target.length;

        for (int i = 0; i < length; ++i) {
            target[i] = -1979;
        }

    }

    /**
     * Builds the high-score screen with this canvas's font. Its table height is 144 rounded down
     * to whole text lines, for example 136 with fontLineHeight 17, and it is centred vertically;
     * the settings after the constructor move both fields 5 pixels right and make them 10 pixels
     * narrower.
     */
    private void createMenu() {
        int tableHeight = 144 / fontLineHeight * fontLineHeight;
        menu = new HighScoreCanvas("HotCollection", this, font,
                -6, -7, 1, 15, (220 - tableHeight) / 2, 136, tableHeight);
        menu.setLabelY(3 * font.getHeight());
        menu.fieldX += 5;
        menu.fieldWidth -= 10;
        menu.field2X += 5;
        menu.field2Width -= 10;
        menu.setLabel2Y(menu.fieldY + 6 + font.getHeight());
        menu.labelColor = 0x00FFFFFF;
        menu.field2Color = 0x00FFFFFF;
        menu.contentX = 10;
        menu.contentY = 110 + 2 * font.getHeight();
        menu.contentWidth = 156;
        menu.highlightColor = 14647589;
    }

    /**
     * Draws the background and the title from text resource 8, right-aligned one line above the
     * table and clipped to a span that starts 20 pixels left of the table and has the table's
     * width.
     */
    public final void paintTitle(Graphics graphics) {
        clearBackground(graphics);
        int lineHeight = fontLineHeight + 1;
        int titleY = menu.offsetY - lineHeight;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(176, 6, 6);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        String title = cachedString("8");
        int left = menu.offsetX - 20;
        int width = menu.tableWidth;
        graphics.setClip(left, 0, width, 220);
        textBuffer.setLength(0);
        textBuffer.append(title.toLowerCase());
        graphics.setColor(0x00FFFFFF);
        graphics.setFont(font);
        drawRightAlignedText(textBuffer.toString(), titleY - 10 + 1, graphics);
    }

    /**
     * Black box with a white outline, inset one pixel from the given rectangle.
     */
    public final void paintBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(0x00FFFFFF);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0x00FFFFFF);
    }

    public final void paintLeftSoftKey(Graphics gfx, String txt) {
        drawSoftKey(gfx, txt, true);
    }

    public final void paintRightSoftKey(Graphics gfx, String txt) {
        drawSoftKey(gfx, txt, false);
    }

    public final void setRowColor(Graphics graphics, boolean selected) {
        graphics.setColor(0x00FFFFFF);
    }

    /**
     * Maps label indexes 0..12 to text-resource keys through cachedString; any other index yields
     * null.
     */
    public final String getLabel(int index) {
        switch (index) {
            case 0:
                return cachedString("39");
            case 1:
                return cachedString("38");
            case 2:
                return cachedString("40");
            case 3:
                return cachedString("41");
            case 4:
                return cachedString("37");
            case 5:
                return cachedString("42");
            case 6:
                return cachedString("43");
            case 7:
                return cachedString("44");
            case 8:
                return cachedString("45");
            case 9:
                return cachedString("46");
            case 10:
                return cachedString("18");
            case 11:
                return cachedString("47");
            case 12:
                return cachedString("48");
            default:
                return null;
        }
    }

    /**
     * Makes this canvas current again, releases the high-score screen and shows the main menu with
     * item 4, the item that opens that screen, selected.
     */
    public final void showMainMenu() {
        Display.getDisplay(XonixAssault.instance).setCurrent(this);
        menu = null;
        System.gc();
        menuIndex = 4;
        startGameLevel();
    }

    /**
     * Every score change goes through here, so the HUD is marked for redraw.
     */
    private static void addScore(int points) {
        score += points;
        scoreDirty = true;
    }

    /**
     * Only a tick still in play costs a life. The last life ends the game in state 15, with lives
     * set back to 3 before the save is written. Otherwise state 12 is entered, where fire calls
     * initLevel and the level restarts with no claimed area.
     */
    private void loseLife() {
        if (gameState != 5) {
            return;
        }
        if (--lives == 0) {
            gameState = 15;
            lives = 3;
            saveGame();
            return;
        }
        gameState = 12;
    }

    /**
     * Draws the on-screen arrows, each in its pressed image while pressedZone names it. In play
     * all four are drawn; on the text pages and in the gallery only left and right. A missing
     * image is skipped.
     */
    private void drawSoftKeys(Graphics graphics) {
        if (gameState != 11 && gameState != 20) {
            if (pressedZone == 2) {
                if (XonixAssault.downPressedImage != null) {
                    graphics.drawImage(XonixAssault.downPressedImage, 76, 220 - XonixAssault.downPressedImage.getHeight(), 0);
                }
            } else if (XonixAssault.downImage != null) {
                graphics.drawImage(XonixAssault.downImage, 76, 220 - XonixAssault.downImage.getHeight(), 0);
            }

            if (pressedZone == 1) {
                if (XonixAssault.upPressedImage != null) {
                    graphics.drawImage(XonixAssault.upPressedImage, 76, 0, 0);
                }
            } else if (XonixAssault.upImage != null) {
                graphics.drawImage(XonixAssault.upImage, 76, 0, 0);
            }

            if (pressedZone == 3) {
                if (XonixAssault.leftPressedImage != null) {
                    graphics.drawImage(XonixAssault.leftPressedImage, 0, 110, 0);
                }
            } else if (XonixAssault.leftImage != null) {
                graphics.drawImage(XonixAssault.leftImage, 0, 110, 0);
            }

            if (pressedZone == 4) {
                if (XonixAssault.rightPressedImage != null) {
                    graphics.drawImage(XonixAssault.rightPressedImage, 176 - XonixAssault.rightPressedImage.getWidth(), 110, 0);
                }
            } else if (XonixAssault.rightImage != null) {
                graphics.drawImage(XonixAssault.rightImage, 176 - XonixAssault.rightImage.getWidth(), 110, 0);
            }
        } else {
            if (pressedZone == 3) {
                if (XonixAssault.leftPressedImage != null) {
                    graphics.drawImage(XonixAssault.leftPressedImage, 0, 110, 0);
                }
            } else if (XonixAssault.leftImage != null) {
                graphics.drawImage(XonixAssault.leftImage, 0, 110, 0);
            }

            if (pressedZone == 4) {
                if (XonixAssault.rightPressedImage != null) {
                    graphics.drawImage(XonixAssault.rightPressedImage, 176 - XonixAssault.rightPressedImage.getWidth(), 110, 0);
                }
            } else if (XonixAssault.rightImage != null) {
                graphics.drawImage(XonixAssault.rightImage, 176 - XonixAssault.rightImage.getWidth(), 110, 0);
            }
        }
    }

    /**
     * Places currentLevel + 1 enemies, at most the 12 the arrays hold.
     * Positions keep the whole sprite inside the field below the bar. With enemySpriteWidth 10, x
     * = randomInt(154) + 6, giving 6..159. Directions start diagonal (4..7).
     */
    private void spawnEnemies() {
        clearArray(enemyX);
        // kindCycle is 3 on levels 2, 5, 8 and so on, counting from 0; claimArea needs only 80% on
        // those same levels.
        int kindCycle = currentLevel % 3 + 1;
        int count = Math.min(currentLevel + 1, enemyX.length);
        for (int i = 0; i < count; i++) {
            enemyX[i] = randomInt(176 - 2 * (enemySpriteWidth + 1)) + enemySpriteHalfWidth + 1;
            enemyY[i] = randomInt(220 - topBarHeight - 2 * (enemySpriteHeight + 1)) + enemySpriteHalfHeight + 1 + topBarHeight;
            enemyDir[i] = randomInt(4) + 4;
            System.out.println("----- direction---1st---" + enemyDir[i]);
            enemyKind[i] = 0;
            // every third level the last enemy is a cutter
            if (kindCycle == 3 && i == count - 1) {
                enemyX[i] = randomInt(176 - 2 * (cutterWidth + 1)) + cutterHalfWidth + 1;
                enemyY[i] = randomInt(220 - topBarHeight - 2 * (cutterHeight + 1)) + cutterHalfHeight + 1 + topBarHeight;
                enemyDir[i] = randomInt(4) + 4;
                System.out.println("-----direction---2nd----" + enemyDir[i]);
                enemyKind[i] = 1;
            }
        }
    }

    /**
     * Sets up the canvas with key events delivered to keyPressed and in full-screen mode, restores
     * the settings from store A or writes defaults, builds the two menus from text resources,
     * loads the high scores and enters state 1 for the splash. The game thread starts later, in
     * showNotify.
     */
    public GameCanvas2() {
        super(false);
        this.initialHeight = 170;
        this.menuX = this.menuInset = 0;
        this.fullscreenSet = false;
        this.highScoreNames = new Vector();
        this.highScoreValues = new Vector();
        this.soundTimer = 0;
        this.audioPlayers = new Player[2];
        this.audioSources = new String[2];
        this.audioStarted = new boolean[2];
        this.midiPlayer = null;
        this.menu = null;
        this.gameAction = 9999;
        this.keyFlags = 0;
        this.keyActive = false;
        this.mainMenuItems = null;
        this.levelMenuItems = null;
        this.hasPointer = false;
        this.outlineA = new Vector();
        this.outlineB = new Vector();
        this.regionsA = new Vector();
        this.regionsB = new Vector();
        this.setFullScreenMode(true);
        menuIndex = 0;
        previousMenuIndex = 1;
        initSettings();
        boolean loaded = true;

        try {
            // Record layout: unlockedLevels, sound flag, sound volume, music flag, music volume,
            // as saveSettings writes it.
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);
            int recordId = records.nextRecordId();
            byte[] record = settingsStore.getRecord(recordId);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            unlockedLevels = input.readInt();
            soundEnabled = input.readBoolean();
            sfxVolume = input.readByte();
            musicEnabled = input.readBoolean();
            musicVolume = input.readByte();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }

        // When reading fails, the defaults are restored and store A is created if needed. The
        // record added here has no leading level count, but the saveSettings call further down
        // overwrites record 1 in the full layout.
        if (!loaded) {
            initSettings();
            try {
                settingsStore = RecordStore.openRecordStore("A", true);
                if (settingsStore.getNumRecords() == 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    output.writeBoolean(soundEnabled);
                    output.writeByte(sfxVolume);
                    output.writeBoolean(musicEnabled);
                    output.writeByte(musicVolume);
                    settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
                }

                settingsStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(this.readStringResource("3"));
        this.mainMenuItems.addElement(this.readStringResource("2"));
        this.mainMenuItems.addElement(this.readStringResource("7"));
        this.mainMenuItems.addElement(this.readStringResource("6"));
        this.mainMenuItems.addElement(this.readStringResource("8"));
        this.mainMenuItems.addElement(this.readStringResource("9"));
        this.levelMenuItems = new Vector();
        this.levelMenuItems.addElement(this.readStringResource("3"));
        this.levelMenuItems.addElement(this.readStringResource("10"));
        this.levelMenuItems.addElement(this.readStringResource("11"));
        gridRows = 3;
        gridColumns = 4;
        menuGrid = new char[gridRows][];

        for (int i = 0; i < menuGrid.length; ++i) {
            menuGrid[i] = new char[gridColumns];
        }

        gameState = 1;
        stateTimer = 3000;
        saveSettings();
        loadDefaultHighScores();
        loadHighScores();
        // Pointer support turns on the on-screen arrows and the touch-specific labels.
        boolean pointerEvents = hasPointerEvents();
        boolean repeatEvents = hasRepeatEvents();
        if (pointerEvents) {
            hasPointer = true;
        }

        if (repeatEvents && pointerEvents) {
            hasPointer = true;
        }

    }

    /**
     * Starts the game thread when the canvas appears in state 1 with no thread yet, then repaints.
     */
    protected final void showNotify() {
        if (gameState == 1 && gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        requestRepaint();
    }

    /**
     * Opens the pause menu when the canvas is hidden during play, and marks the HUD for redraw.
     */
    protected final void hideNotify() {
        if (gameState == 5) {
            scoreDirty = true;
            pauseGame();
        }

    }

    /**
     * Resets level, score and lives for a new game and builds level 0 through prepareGame.
     */
    private void startNewGame() {
        stopMusic();
        inputPending = false;
        animFrame = 8;
        currentLevel = 0;
        score = 0;
        lives = 3;
        scoreDirty = true;
        prepareGame();
    }

    /**
     * Builds the level for currentLevel and shows the ready screen, state 13, where fire starts
     * play. fullPicture is cleared first, so initLevel always loads the picture again.
     */
    private void prepareGame() {
        fullPicture = null;
        System.out.println(" in preparegame showentirepic=== " + showFullPicture );
        System.gc();
        initLevel();
        System.out.println(" in prepare game mainaaya==== "  );
        gameState = 13;
        clearKeyState();
        requestRepaint();
    }

    /**
     * Shows the main menu: refreshes hasSavedGame from store C, moves the selection off item 0
     * when there is no save, and starts the menu music unless it is already playing.
     */
    private void startGameLevel() {
        hasSavedGame = hasSaveGame();
        System.out.println(" gamestarted==== " + hasSavedGame );
        if (( menuIndex == 0 ) && ( !hasSavedGame )) {
            menuIndex = 1;
        }
        playMenuMusic();
        gameState = 3;
        requestRepaint();
    }

    /**
     * Opens the pause menu with its first item selected.
     */
    private void pauseGame() {
        menuIndex = 0;
        gameState = 17;
        requestRepaint();
    }

    /**
     * Resets the field for currentLevel: clears the labels, sparks, enemies and missiles, loads
     * the picture for currentLevel % 6, fills offscreenImage with one of ten colours chosen by
     * currentLevel % 10, resets the border and territory to the area below the bar, places the
     * player on the bottom row and spawns enemies. timeLeft of 90000 lasts 2250 ticks of 40 ms.
     */
    private void initLevel() {
        System.out.println ( "------ In init after PrepareGame in  second life" );
        clearArray(floatingX);
        clearArray(sparkX);
        scoreDirty = true;
        resetBonusTimer();
        int backgroundIndex = currentLevel % 6;

        if (lastBackgroundIndex != backgroundIndex || fullPicture == null) {
            fullPicture = null;
            System.gc();
            fullPicture = loadImage( "/b" + backgroundIndex + ".jpg");
            System.out.println("initBackground imgPicture====" + fullPicture );
        }

        lastBackgroundIndex = backgroundIndex;
        Graphics offscreen = offscreenImage.getGraphics();
        switch (currentLevel % 10) {
            case 0:
                offscreen.setColor(255, 119, 187);
                break;
            case 1:
                offscreen.setColor(37, 172, 13);
                break;
            case 2:
                offscreen.setColor(215, 215, 215);
                break;
            case 3:
                offscreen.setColor(168, 168, 0);
                break;
            case 4:
                offscreen.setColor(0, 0, 232);
                break;
            case 5:
                offscreen.setColor(131, 32, 155);
                break;
            case 6:
                offscreen.setColor(147, 147, 255);
                break;
            case 7:
                offscreen.setColor(171, 88, 88);
                break;
            case 8:
                offscreen.setColor(0, 232, 232);
                break;
            case 9:
                offscreen.setColor(198, 0, 0);
                break;
            default:
                break;
        }

        // The picture is revealed only as regions are claimed; until then offscreenImage is the
        // plain colour.
        offscreen.fillRect(0, 0, 176, 220);
        playfield.resetAll();
        territory.reset();
        // The border runs from (0, topBarHeight) to (175, 219), the same bounds that limit the
        // player's moves.
        playfield.addBorder(0, topBarHeight, 175, 219);
        territory.initRegions(0, topBarHeight, 176, 220);
        playfield.setPoint(1, 88, 219);
        // For topBarHeight 18, totalArea = 176 * 202 = 35552.
        totalArea = 176 * (220 - topBarHeight);
        clearArray(enemyX);
        clearArray(missileX);
        playerX = 58;
        playerY = 219;
        playerDirection = 0;
        shieldActive = false;
        // 58 is even, so x stays; 219 is odd, so moveStepY stays 1 and the first up step lands on
        // the even row 218.
        if ((moveStepX = playerX % 2) != 0) {
            playerX--;
        }
        moveStepX = 2;
        if ((moveStepY = playerY % 2) == 0) {
            moveStepY = 2;
        }
        spawnEnemies();
        bonusX = -1979;
        timeLeft = 90000;
    }

    /**
     * Puts the label in the first free slot for 8 paints; it is dropped when all 20 slots are in
     * use.
     */
    private static void addFloatingText(int x, int y, int points) {
        int count = floatingX.length;

        for (int i = 0; i < count; ++i) {
            if (floatingX[i] == -1979) {
                floatingX[i] = x;
                floatingY[i] = y;
                floatingValue[i] = points;
                floatingLife[i] = 8;
                break;
            }
        }
    }

    /**
     * Runs on each play tick with the player's position. territory.markCell classifies the cell,
     * and 0 turns tracing on. When it returns -1 with the player outside the border, the trail is
     * closed: the field is split, the side with fewer enemies is claimed and scored, captured
     * enemies are removed and the level may end. Other -1 and 1 results move the trail's start
     * point to the player. Unless the level ended, the trail then starts again from the current
     * position.
     */
    private void claimArea() {
        int cell = territory.markCell(playerX, playerY);
        if (playfield.containsPoint(playerX, playerY)) {
            playfield.setInBorder(true);
        }

        if (cell == 0) {
            playfield.setTracing(true);
        } else {
            playfield.setTracing(false);
        }

        if (cell == -1) {
            if (!playfield.isInBorder()) {
                playfield.setPoint(2, playerX, playerY);
                // The closed trail divides the field into two candidate sets, split into regions
                // in regionsA and regionsB. Only entries of territory.regions from
                // oldRegionCount on are new, and only those get the picture copied into
                // offscreenImage.
                playfield.splitArea(outlineA, outlineB);
                playfield.resetAll();
                int oldRegionCount = territory.regions.size();
                int claimed = 0;
                Territory.splitRegions(outlineA, regionsA);
                Territory.splitRegions(outlineB, regionsB);
                int enemiesA = countClaimed(regionsA);
                int enemiesB = countClaimed(regionsB);
                Vector regions;
                Vector segments;
                // claim the side holding fewer enemies, or the smaller one on a tie
                if (enemiesA == enemiesB) {
                    if (Territory.totalArea(regionsA) < Territory.totalArea(regionsB)) {
                        regions = regionsA;
                        segments = outlineB;
                    } else {
                        regions = regionsB;
                        segments = outlineA;
                    }
                } else if (enemiesA < enemiesB) {
                    regions = regionsA;
                    segments = outlineB;
                } else {
                    regions = regionsB;
                    segments = outlineA;
                }

                // After copyRegions the new regions sit at the end of territory.regions, which the
                // loop below relies on.
                territory.copyRegions(regions);
                playfield.buildSegments(segments);
                Graphics offscreen = offscreenImage.getGraphics();

                for (int i = oldRegionCount; i < territory.regions.size(); ++i) {
                    Rect region = (Rect)territory.regions.elementAt(i);
                    offscreen.setClip(region.x1, region.y1, region.x2 - region.x1, region.y2 - region.y1);
                    claimed += region.area();
                    // Each new region gets the matching part of the level picture, clipped to the
                    // region, and its area counts toward this closure's score.
                    offscreen.drawImage(fullPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                scoreDirty = true;
                outlineA.removeAllElements();
                outlineB.removeAllElements();
                // Scoring: 5 points per percent claimed, plus 2 doubled once for each full 5%
                // after the first. For 17%, 85 + 8 = 93 points; for 4%, 20 with no bonus.
                int claimedPercent = claimed / (totalArea / 100);
                int totalPercent = territory.getClaimedArea() / (totalArea / 100);
                int points = claimedPercent * 5;
                if (claimedPercent / 5 > 0) {
                    int bonus = 2;

                    for (int i = 1; i < claimedPercent / 5; ++i) {
                        bonus <<= 1;
                    }

                    points += bonus;
                }

                addScore(points);

                // Enemies whose centre lies inside claimed territory are captured for 100 points,
                // or 500 for a cutter, with a label and sparks.
                for (int i = enemyX.length - 1; i >= 0; --i) {
                    if (enemyX[i] != -1979 && territory.contains(enemyX[i], enemyY[i])) {
                        playSound(0, 0, 0);
                        int value = 100;
                        if (enemyKind[i] == 1) {
                            value = 500;
                        }

                        addFloatingText(enemyX[i], enemyY[i], value);
                        spawnSparks(enemyX[i], enemyY[i], 0xFFFF00, 16);
                        addScore(value);
                        enemyX[i] = -1979;
                    }
                }

                // The level ends at 90% claimed, or 80% on the levels that have a cutter.
                int target = 90;
                if (currentLevel % 3 + 1 == 3) {
                    target = 80;
                }

                if (totalPercent >= target) {
                    // Unlocks gallery pictures up to this level's picture, at most 6, since the
                    // index is currentLevel % 6.
                    if (unlockedLevels < lastBackgroundIndex + 1) {
                        unlockedLevels = lastBackgroundIndex + 1;
                    }

                    updateBonus();
                    ++currentLevel;
                    System.out.println(" new level==== " + currentLevel);
                    showFullPicture = false;
                    gameState = 6;
                    savedScore = score;
                    return;
                }
            } else {
                // A -1 result inside the border drops the trail and restarts it at the player.
                playfield.clearTrail();
                if (playfield.isInBorder()) {
                    playfield.setInBorder(false);
                }

                playfield.setPoint(1, playerX, playerY);
            }
        } else if (cell == 1) {
            if (playfield.isInBorder()) {
                playfield.setInBorder(false);
            }

            playfield.setPoint(1, playerX, playerY);
        }

        playfield.startTrail(playerX, playerY);
    }

    /**
     * Counts live enemies whose bounding box overlaps any rectangle in area; claimArea uses it to
     * choose which side of a closed trail to claim.
     */
    private static int countClaimed(Vector area) {
        int count = 0;

        for (int i = enemyX.length - 1; i >= 0; --i) {
            if (enemyX[i] != -1979) {
                rect.x1 = enemyX[i] - enemySpriteHalfWidth;
                rect.y1 = enemyY[i] - enemySpriteHalfHeight;
                rect.x2 = enemyX[i] + enemySpriteHalfWidth;
                rect.y2 = enemyY[i] + enemySpriteHalfHeight;
                if (Territory.overlapsRect(area, rect)) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Advances every live enemy by one pixel per axis per tick. Before moving, a cutter runs its
     * firing cycle, contact between an enemy's box and the trail costs a life unless shielded, and
     * border hits change direction. The first trail contact ends the pass for this tick.
     */
    private void moveEnemies() {
        for (int i = enemyX.length - 1; i >= 0; --i) {
            if (enemyX[i] != -1979) {
                if (enemyKind[i] == 1) {
                    // cutters pause and fire in four directions
                    if (cutterTimer <= 0) {
                        if (cutterPhase == 0) {
                            cutterTimer = 1000;
                            cutterPhase = 1;
                            addMissile(enemyX[i], enemyY[i], 0);
                            addMissile(enemyX[i], enemyY[i], 1);
                            addMissile(enemyX[i], enemyY[i], 2);
                            addMissile(enemyX[i], enemyY[i], 3);
                        } else {
                            cutterTimer = 5000;
                            cutterPhase = 0;
                        }
                    } else {
                        cutterTimer -= 40;
                    }
                }

                rect.x1 = enemyX[i] - enemySpriteHalfWidth;
                rect.y1 = enemyY[i] - enemySpriteHalfHeight;
                rect.x2 = enemyX[i] + enemySpriteHalfWidth;
                rect.y2 = enemyY[i] + enemySpriteHalfHeight;
                if (!shieldActive && playfield.touchesTrail(rect)) {
                    loseLife();
                    return;
                }

                int hits = playfield.countBorderHits(rect);
                // More than one border hit reverses the direction, and exactly one bounces it.
                // Spawning picks 4..7 and both mappings send 4..7 to 4..7, so enemies only ever
                // move diagonally.
                if (hits > 0) {
                    if (hits > 1) {
                        int reversed;
                        switch (enemyDir[i]) {
                            case 0:
                                reversed = 2;
                                break;
                            case 1:
                                reversed = 3;
                                break;
                            case 2:
                                reversed = 0;
                                break;
                            case 3:
                                reversed = 1;
                                break;
                            case 4:
                                reversed = 6;
                                break;
                            case 5:
                                reversed = 7;
                                break;
                            case 6:
                                reversed = 4;
                                break;
                            case 7:
                                reversed = 5;
                                break;
                            default:
                                reversed = -1;
                                break;
                        }
                        enemyDir[i] = reversed;
                    } else {
                        int direction = enemyDir[i];
                        // A true touchesBorder flips the vertical part of the move, otherwise the
                        // horizontal part: moving down-right (6), true gives up-right (5) and
                        // false gives down-left (7).
                        boolean onBorder = playfield.touchesBorder(rect);
                        int bounced;
                        switch (direction) {
                            case 4:
                                bounced = onBorder ? 7 : 5;
                                break;
                            case 5:
                                bounced = onBorder ? 6 : 4;
                                break;
                            case 6:
                                bounced = onBorder ? 5 : 7;
                                break;
                            case 7:
                                bounced = onBorder ? 4 : 6;
                                break;
                            default:
                                bounced = -1;
                                break;
                        }
                        enemyDir[i] = bounced;
                    }

                    System.out.println("----- nextdirection---1st---" + enemyDir[i]);
                }

                // A cutter does not move while it stands after a volley.
                if (enemyKind[i] != 1 || cutterPhase != 1) {
                    switch (enemyDir[i]) {
                        case 0:
                            --enemyY[i];
                            break;
                        case 1:
                            --enemyX[i];
                            break;
                        case 2:
                            ++enemyY[i];
                            break;
                        case 3:
                            ++enemyX[i];
                            break;
                        case 4:
                            --enemyX[i];
                            --enemyY[i];
                            break;
                        case 5:
                            ++enemyX[i];
                            --enemyY[i];
                            break;
                        case 6:
                            ++enemyX[i];
                            ++enemyY[i];
                            break;
                        case 7:
                            --enemyX[i];
                            ++enemyY[i];
                            break;
                        default:
                            break;
                    }
                }

                // The enemy sprites have a single frame, and enemyFrame stays at 0 once it is not
                // negative.
                if (enemyFrame[i] < 0) {
                    ++enemyFrame[i];
                } else {
                    enemyFrame[i] = 0;
                }
            }
        }
    }

    /**
     * Draws every live enemy, cutters with their own sprites, choosing the copy by diagonal
     * direction: 4 uses index 4, 5 index 1, 6 index 2 and 7 index 3, centred on the enemy's
     * position.
     */
    private static void drawCutters(Graphics graphics) {
        for (int i = enemyX.length - 1; i >= 0; --i) {
            if (enemyX[i] != -1979) {
                if (enemyKind[i] == 1) {
                    if (enemyDir[i] == 6) {
                        cutterSprites[2].setFrame(enemyFrame[i]);
                        cutterSprites[2].setPosition(enemyX[i] - cutterHalfWidth, enemyY[i] - cutterHalfHeight);
                        cutterSprites[2].paint(graphics);
                    } else if (enemyDir[i] == 5) {
                        cutterSprites[1].setFrame(enemyFrame[i]);
                        cutterSprites[1].setPosition(enemyX[i] - cutterHalfWidth, enemyY[i] - cutterHalfHeight);
                        cutterSprites[1].paint(graphics);
                    } else if (enemyDir[i] == 7) {
                        cutterSprites[3].setFrame(enemyFrame[i]);
                        cutterSprites[3].setPosition(enemyX[i] - cutterHalfWidth, enemyY[i] - cutterHalfHeight);
                        cutterSprites[3].paint(graphics);
                    } else if (enemyDir[i] == 4) {
                        cutterSprites[4].setFrame(enemyFrame[i]);
                        cutterSprites[4].setPosition(enemyX[i] - cutterHalfWidth, enemyY[i] - cutterHalfHeight);
                        cutterSprites[4].paint(graphics);
                    }
                } else if (enemyDir[i] == 6) {
                    enemySprites[2].setFrame(enemyFrame[i]);
                    enemySprites[2].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);
                    enemySprites[2].paint(graphics);
                } else if (enemyDir[i] == 5) {
                    enemySprites[1].setFrame(enemyFrame[i]);
                    enemySprites[1].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);
                    enemySprites[1].paint(graphics);
                } else if (enemyDir[i] == 7) {
                    enemySprites[3].setFrame(enemyFrame[i]);
                    enemySprites[3].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);
                    enemySprites[3].paint(graphics);
                } else if (enemyDir[i] == 4) {
                    enemySprites[4].setFrame(enemyFrame[i]);
                    enemySprites[4].setPosition(enemyX[i] - enemySpriteHalfWidth, enemyY[i] - enemySpriteHalfHeight);
                    enemySprites[4].paint(graphics);
                }
            }
        }
    }

    /**
     * 0x1388 is 5000, so the delay lies in 5000..14999 ms, about 125 to 375 ticks.
     */
    private static void resetBonusTimer() {
        bonusTimer = randomInt(15000);
        if (bonusTimer < 0x1388) {
            bonusTimer = 0x1388;
        }

    }

    /**
     * Counts bonusTimer down each tick. At zero, a shown bonus is withdrawn; otherwise a new one
     * of a random type appears at the last live enemy in the pool. Either way the timer restarts.
     * A bonus is collected when the player comes within one sprite size of it on both axes, or
     * when it ends up inside claimed territory.
     */
    private void updateBonus() {
        if ((bonusTimer -= 40) <= 0) {
            if (bonusX != -1979) {
                bonusX = -1979;
            } else {
                bonusType = Math.abs(randomInt(4));
                bonusX = -1979;

                // Scans from the end and stops at the first live enemy; with none alive, no bonus
                // appears this round.
                for (int i = enemyX.length - 1; i >= 0 && bonusX == -1979; --i) {
                    if (enemyX[i] != -1979) {
                        bonusX = enemyX[i];
                        bonusY = enemyY[i];
                        spawnSparks(enemyX[i], enemyY[i], 0x00FFFF, 16);
                        bonusSprite.setFrame(bonusType);
                    }
                }
            }

            resetBonusTimer();
        }

        if (bonusX == -1979) {
            return;
        }

        int dx = Math.abs(playerX - bonusX);
        int dy = Math.abs(playerY - bonusY);
        if ((dx <= spriteWidth && dy <= spriteHeight) || territory.contains(bonusX, bonusY)) {
            // Type 0 gives 500 points, 1 an extra life, 2 a 10000 ms shield and 3 extra time; the
            // last three also give 50 points.
            switch (bonusType) {
                case 0:
                    addScore(500);
                    addFloatingText(bonusX, bonusY, 500);
                    break;
                case 1:
                    ++lives;
                    addScore(50);
                    addFloatingText(bonusX, bonusY, 50);
                    break;
                case 2:
                    shieldTime = 10000;
                    shieldActive = true;
                    addScore(50);
                    addFloatingText(bonusX, bonusY, 50);
                    break;
                case 3:
                    // Time is added only while the total stays under 90000: at 70000 it becomes
                    // 85000, and at 80000 it stays.
                    if (timeLeft + 15000 < 90000) {
                        timeLeft += 15000;
                    }

                    addScore(50);
                    addFloatingText(bonusX, bonusY, 50);
                    break;
                default:
                    break;
            }

            playSound(1, 1, 0);
            spawnSparks(bonusX, bonusY, 0x00FFFF00, 16);
            bonusX = -1979;
        }
    }

    /**
     * Takes the highest free slot; when all 8 are in use, the missile is dropped.
     */
    private static void addMissile(int startX, int startY, int direction) {
        for (int i = missileX.length - 1; i >= 0; --i) {
            if (missileX[i] == -1979) {
                missileX[i] = startX;
                missileY[i] = startY;
                missileDir[i] = direction;
                return;
            }
        }

    }

    /**
     * Moves each missile 3 pixels per tick in its direction. One that leaves the screen below the
     * bar is freed; one within half a sprite of the player on both axes costs a life unless
     * shielded, and that ends the pass for this tick.
     */
    private void moveMissiles() {
        for (int i = missileX.length - 1; i >= 0; --i) {
            if (missileX[i] != -1979) {
                switch (missileDir[i]) {
                    case 0:
                        missileY[i] -= 3;
                        break;
                    case 1:
                        missileX[i] -= 3;
                        break;
                    case 2:
                        missileY[i] += 3;
                        break;
                    case 3:
                        missileX[i] += 3;
                        break;
                    case 4:
                        missileX[i] -= 3;
                        missileY[i] -= 3;
                        break;
                    case 5:
                        missileX[i] += 3;
                        missileY[i] -= 3;
                        break;
                    case 6:
                        missileX[i] += 3;
                        missileY[i] += 3;
                        break;
                    case 7:
                        missileX[i] -= 3;
                        missileY[i] += 3;
                        break;
                    default:
                        break;
                }

                int x = missileX[i];
                int y = missileY[i];
                if (x >= 0 && x <= 176 && y >= topBarHeight && y <= 220) {
                    if (!shieldActive) {
                        int dx = Math.abs(playerX - x);
                        int dy = Math.abs(playerY - y);
                        if (dx < spriteHalfWidth && dy < spriteHalfHeight) {
                            loseLife();
                            return;
                        }
                    }
                } else {
                    missileX[i] = -1979;
                }
            }
        }

    }

    /**
     * Draws images[6] centred on each live missile.
     */
    private void drawMissiles(Graphics graphics) {
        for (int i = missileX.length - 1; i >= 0; --i) {
            if (missileX[i] != -1979) {
                graphics.drawImage(this.images[6], missileX[i], missileY[i], Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    static {
        // The line height is the baseline plus 2. Pool sizes are 200 sparks, 12 enemies, 8 missiles
        // and 20 labels. All drawing assumes a 176 x 220 screen, the size of offscreenImage.
        fontLineHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)).getBaselinePosition() + 2;
        stateTimer = 3000;
        lastFrameTime = 0L;
        settingsStore = null;
        saveStore = null;
        sparkX = new int[200];
        sparkY = new int[200];
        sparkVelX = new int[200];
        sparkVelY = new int[200];
        sparkAccelX = new int[200];
        sparkAccelY = new int[200];
        sparkColor = new int[200];
        sparkSize = new int[200];
        sparkLife = new int[200];
        random = new Random();
        enemyX = new int[12];
        enemyY = new int[12];
        enemyDir = new int[12];
        enemyKind = new int[12];
        enemyFrame = new int[12];
        missileX = new int[8];
        missileY = new int[8];
        missileDir = new int[8];
        imagesLoaded = false;
        pictureIndex = 0;
        unlockedLevels = 0;
        rect = new Rect(0, 0, 0, 0);
        new Rect(0, 0, 0, 0);
        playfield = new Trail();
        territory = new Territory();
        lastBackgroundIndex = -1;
        // offscreenImage is a mutable image, so initLevel and claimArea can draw into it.
        offscreenImage = Image.createImage(176, 220);
        floatingX = new int[20];
        floatingY = new int[20];
        floatingValue = new int[20];
        floatingLife = new int[20];
    }

}

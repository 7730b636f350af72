/*
 * Runs a territory-claiming arcade game on a fixed 128×128 full-screen canvas. A thread of its own
 * runs `run`, which steps the world every 40 ms. Key and pointer callbacks turn input into flags
 * and a direction bitmask, and paint draws whichever screen `gameState` selects. In play,
 * `updateTerritory` passes the player position to territory and board; when a trail is finished,
 * the side with fewer enemies is claimed, painted with the level picture on `offscreenImage` and
 * scored, and enough claimed area ends the level. Settings, a saved game and score entries live in
 * record stores A, C and B, strings come from the /s.b resource, and sound goes through MMAPI
 * players. The splash states 1 and 16 must load the images before `initSprites` and any play
 * screen can run.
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
 * `run`, on its own thread, and the key, pointer and paint callbacks all read and write the static
 * state below with no synchronization.
 */
final class GameScreen extends GameCanvas implements Renderable, Runnable, PlayerListener {

    /**
     * `gameState` also takes bare values: 16 loads frames after the splash, 12 waits after a lost
     * life, 13 waits before play starts, 19 asks about sound, and 0 parks the canvas while the
     * score screen or exit runs.
     */
    private static final int INITIAL_STATE = 1;
    private static final int MENU_MODE = 3;
    private static final int PLAY_MODE = 5;
    private static final int LEVELDONE_MODE = 6;
    private static final int HELP_MODE = 11;
    private static final int GAME_OVER_MODE = 15;
    private static final int PAUSE_MODE = 17;
    private static final int PICTURE_VIEW_MODE = 20;
    /**
     * Milliseconds per level. `run` takes 40 off per step, so a full limit lasts 2250 steps, and
     * the time bonus never lifts `timeRemaining` to this value or past it.
     */
    private static final int LEVEL_TIME_LIMIT = 90000;

    static Image background;
    private static Image gameOverImage;
    private static Image backgroundImage;
    private static Image levelFailedImage;
    private static Image levelUpImage;
    private static Image pausedImage;
    private static StringBuffer textBuffer;
    /**
     * Frames are loaded from /0.png to /17.png: 0 is a strip of ten digits, 2 and 3 make the enemy
     * sprites, 4 the marker strip, 6 the missile, 7 the HUD icons, and 8 to 17 the player
     * animation. The other four arrays hold each frame under a mirror transform, indexed the same
     * way.
     */
    private Image[] frameImages = new Image[18];
    private Image[] flippedFrameImages = new Image[18];
    private Image[] mirroredFrameImages = new Image[18];
    private Image[] rotatedFrameImages = new Image[18];
    private Image[] invertedFrameImages = new Image[18];
    private int frameCount = 0;
    private int frameIndex = 0;
    /**
     * Current player animation frame; `paintGame` steps it from 8 to 17 and wraps back to 8.
     */
    private int animFrame = 8;
    /**
     * Set by the input callbacks and cleared by `requestRepaint`; `paintGame` branches on it.
     */
    private boolean keyPressedFlag = false;
    /**
     * 0 for no touched arrow, 1 up, 2 down, 3 left, 4 right; `drawSoftLabelRightOfCanvas` draws
     * the pressed image for that arrow.
     */
    private int touchZone;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int spriteHalfWidth;
    private static int spriteHalfHeight;
    /**
     * Built from frame 2. `drawEnemies` uses these for ordinary enemies, and the `player*` sizes
     * also give every enemy's hit box in `moveEnemies` and `countEnclosedEnemies`.
     */
    private static Sprite[] playerSprites;
    private static int playerWidth;
    private static int playerHeight;
    private static int playerHalfWidth;
    private static int playerHalfHeight;
    /**
     * Built from frame 3 and drawn only for the bonus enemy kind.
     */
    private static Sprite[] enemySprites;
    private static int enemyWidth;
    private static int enemyHeight;
    private static int enemyHalfWidth;
    private static int enemyHalfHeight;
    private static Sprite markerSprite;
    private static int markerWidth;
    private static int markerHeight;
    private static int markerHalfWidth;
    private static int markerHalfHeight;
    private static Sprite hudSprite;
    private static int hudSpriteHeight;
    private static int hudHalfHeight;
    private Hashtable stringCache = new Hashtable();
    private static Font font;
    private static int lineHeight;
    private static int gameState;
    /**
     * Countdown in milliseconds for the splash and loading states; a select press sets it to 0 to
     * skip the wait.
     */
    private static int stateTimer;
    /**
     * Time of the last game step; `run` waits until 40 ms have passed since it.
     */
    private static long lastFrameTime;
    /**
     * `run` returns as soon as this no longer names the running thread, so setting it to null or
     * to a new thread ends the old loop.
     */
    private Thread gameThread;
    private static boolean leftSoftPressed;
    private static boolean rightSoftPressed;
    private static boolean selectPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private boolean leftTouchHeld;
    private boolean rightTouchHeld;
    private int pointerStartY;
    /**
     * Inset of menu rows and the pause panel. `clearBackground` sets them to 10 and 20, and until
     * then both stay 0.
     */
    private int menuInsetX = 0;
    private int menuInsetRight = 0;
    /**
     * Left edge, height and width of the most recent soft-key bar drawn by `drawSoftLabel`;
     * `pointerReleased` hit-tests against them.
     */
    private static int softKeyLeftX;
    static int softKeyBarHeight;
    static int softKeyWidth;
    /**
     * Y of the first menu row and the row pitch, recorded by `paintState` so `pointerPressed` can
     * map a touch to a row.
     */
    private int menuTop;
    private int menuItemHeight;
    private int initialTimer = 120;
    private boolean initPending;
    private static boolean soundEnabled;
    /**
     * `musicVolume` sets the level of the sound-effect players in `playSound`, and `effectVolume`
     * sets the level of the music player in `playMusic`.
     */
    private static byte musicVolume;
    private static boolean musicEnabled;
    private static byte effectVolume;
    /**
     * Store A holds the settings in record 1; store C holds the saved game.
     */
    private static RecordStore settingsStore;
    private static RecordStore scoreStore;
    /**
     * Parallel lists of high-score names and Integer scores, kept highest first and at most five
     * long by `sortScores`.
     */
    private Vector levelNames;
    private Vector levelScores;
    /**
     * Particle pool of 200 slots. Velocities are in tenths of a pixel per step, and `particleLife`
     * counts the steps left.
     */
    private static int particleX[];
    private static int particleY[];
    private static int particleVelX[];
    private static int particleVelY[];
    private static int particleAccX[];
    private static int particleAccY[];
    private static int particleColor[];
    private static int particleSize[];
    private static int particleLife[];
    private static Random random;
    private int soundCooldown;
    /**
     * Two sound-effect players: `playSound` uses slot 0 for /e.wav and slot 1 for /b.wav.
     * `playerStarted` mirrors their STARTED and END_OF_MEDIA events.
     */
    private Player players[];
    private String playerSources[];
    private boolean playerStarted[];
    private Player musicPlayer;
    /**
     * `HighScoreCanvas` shown for the score table; it is created on demand and dropped after use.
     */
    private HighScoreCanvas optionsMenu;
    private static int playerX;
    private static int playerY;
    /**
     * 0 up, 1 left, 2 down, 3 right. Enemies and missiles use the same codes plus 4 up-left, 5
     * up-right, 6 down-right and 7 down-left.
     */
    private static int playerDirection;
    private static int lives;
    private static boolean powerUpActive;
    private static int powerUpTimer;
    /**
     * Next step size of the player on each axis. It is normally 2, and drops to 1 only to reach
     * row or column 127 or to step off it.
     */
    private static int moveStepX;
    private static int moveStepY;
    /**
     * Enemy pool of 12 slots; `enemyKind` 1 marks the bonus enemy that fires missiles.
     */
    private static int enemyX[];
    private static int enemyY[];
    private static int enemyDirection[];
    private static int enemyKind[];
    private static int enemyFrame[];
    /**
     * `spawnTimer` counts down the bonus enemy's current phase. `bonusPhase` 1 is the second after
     * a volley, when it stands still, and 0 is the wait between volleys.
     */
    private static int spawnTimer;
    private static int bonusPhase;
    /**
     * Milliseconds until the marker next appears or disappears, from 5000 to 14999 after
     * `resetBonusTimer`.
     */
    private static int bonusTimer;
    /**
     * Position and type (0 to 3) of the bonus marker.
     */
    private static int markerX;
    private static int markerY;
    private static int markerType;
    /**
     * Missile pool of 8 slots.
     */
    private static int missileX[];
    private static int missileY[];
    private static int missileDirection[];
    private static boolean imagesLoaded;
    private static boolean hasSavedGame;
    /**
     * Height of the HUD strip and top of the playfield; `initSprites` rounds it to an even value.
     */
    private static int hudTop;
    /**
     * Level picture. `initLevel` loads /b<n>.jpg into it and `updateTerritory` paints it into
     * claimed rectangles; the picture viewer reuses the field for /b<pictureIndex>.jpg.
     */
    private static Image pictureImage;
    private static boolean pictureShown;
    private static int pictureIndex;
    /**
     * Number of unlocked pictures, saved with the settings; the viewer shows indices 0 to
     * `pictureCount` - 1.
     */
    private static int pictureCount;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int digitWidth;
    private static int tileHeight;
    /**
     * Zero-based level index; the HUD shows `level` + 1.
     */
    private static int level;
    /**
     * Score at the start of the current level. `saveGame` stores this rather than `score`, so a
     * resumed game replays the level from that score.
     */
    private static int levelStartScore;
    private static int timeRemaining;
    /**
     * Set when HUD values change; `paintGame` redraws the HUD digits only while it is set.
     */
    private static boolean needsHudRefresh;
    private static int score;
    /**
     * Reused rectangle for enemy hit boxes, so no `Rect` is allocated per enemy per step.
     */
    private static Rect scratchRect;
    private static Trail board;
    private static Territory territory;
    /**
     * Playfield area in pixels: 128 times the height below `hudTop`.
     */
    private static int totalArea;
    /**
     * Index of the picture last loaded by `initLevel`.
     */
    private static int backgroundLevel;
    /**
     * 128×128 image of the playfield: the level colour, with the picture painted into each claimed
     * rectangle.
     */
    private static Image offscreenImage;
    private static int gridHeight;
    private static int gridWidth;
    private static char grid[][];
    /**
     * Floating score popups in 20 slots; `popupTimer` counts the paints each one has left.
     */
    private static int popupX[];
    private static int popupY[];
    private static int popupText[];
    private static int popupTimer[];
    /**
     * Last game action from `getGameAction`, or 9999 for the soft keys and resets; 9999 equals no
     * MIDP game action constant.
     */
    private int gameAction;
    /**
     * Bitmask of held direction and fire bits in `PLAY_MODE`. `handleKeyAction` sets the bits and
     * `keyReleased` clears them.
     */
    private int keyMask;
    /**
     * True between a press and its release; while it is clear, `updateKeyFlags` yields only false
     * flags.
     */
    private boolean keyHeld;
    private Vector textLines;
    /**
     * Help text state: the wrapped lines, lines per page, the shown page and the page count.
     */
    private int linesPerPage;
    private int pageIndex;
    private int pageCount;
    /**
     * Highlighted row in the main menu or the pause menu. In the main menu, row 0 is the continue
     * row, which is hidden without a saved game.
     */
    private static int menuSelection;
    private static int previousSelection;
    private Vector menuItems;
    private Vector levelMenuItems;
    /**
     * True when the device reports pointer events; then on-screen arrows are drawn and touch
     * stands in for keys.
     */
    private boolean touchEnabled;
    /**
     * Scratch lists for `updateTerritory`: the two paths from splitting the open area, and the
     * rectangle lists built from each.
     */
    private Vector territoryPathA;
    private Vector territoryPathB;
    private Vector territoryCandidateA;
    private Vector territoryCandidateB;

    static
    {
        textBuffer = new StringBuffer();
        // lineHeight, the font's baseline plus 2, drives every text layout.
        lineHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)).getBaselinePosition() + 2;
        // The splash state counts these 3000 ms down before it loads the menu images.
        stateTimer = 3000;
        lastFrameTime = 0L;
        settingsStore = null;
        scoreStore = null;
        // Each pool is allocated once here and reused across levels; `fillInvalid` empties a pool
        // instead of reallocating it.
        particleX = new int[200];
        particleY = new int[200];
        particleVelX = new int[200];
        particleVelY = new int[200];
        particleAccX = new int[200];
        particleAccY = new int[200];
        particleColor = new int[200];
        particleSize = new int[200];
        particleLife = new int[200];
        random = new Random();
        enemyX = new int[12];
        enemyY = new int[12];
        enemyDirection = new int[12];
        enemyKind = new int[12];
        enemyFrame = new int[12];
        missileX = new int[8];
        missileY = new int[8];
        missileDirection = new int[8];
        imagesLoaded = false;
        pictureIndex = 0;
        pictureCount = 0;
        scratchRect = new Rect(0, 0, 0, 0);
        new Rect(0, 0, 0, 0);
        board = new Trail();
        territory = new Territory();
        // -1 matches no `level % 6`, so the first `initLevel` always loads a picture.
        backgroundLevel = -1;
        // The playfield image matches the 128×128 screen, and `paintGame` draws it at the origin.
        offscreenImage = Image.createImage(128, 128);
        popupX = new int[20];
        popupY = new int[20];
        popupText = new int[20];
        popupTimer = new int[20];
    }

    /**
     * Derives sizes and sprites from the loaded frames. It runs once, after state 16 has tried all
     * 18 frames, and every draw and hit test that uses these sizes depends on it.
     */
    private void initSprites()
    {
        digitWidth = frameImages[0].getWidth() / 10;
        tileHeight = frameImages[0].getHeight();
        hudTop = tileHeight + 6;
        // Rounds `hudTop` up to an even value. `tileHeight` 8 gives 14, then 14 / 2 + 1 = 8 and 8
        // << 1 = 16; `tileHeight` 9 gives 15, then 7 + 1 = 8 and again 16.
        hudTop = hudTop / 2 + 1 << 1;
        try
        {
            // Each pass overwrites the sizes, so they end as frame 17's size, or that of the last
            // frame reached before one throws. These sizes drive the player hit checks and the
            // power-up ring.
            for(int i = 8; i < 18; i++)
            {
                spriteWidth = frameImages[i].getWidth();
                spriteHeight = frameImages[i].getHeight();
                spriteHalfWidth = spriteWidth / 2;
                spriteHalfHeight = spriteHeight / 2;
            }
        }
        catch(Exception e) { }
        // With one frame per image, each sprite is the whole image. Index 0 holds the plain frame
        // and 1 to 4 the transformed copies, which `drawEnemies` picks by diagonal direction.
        playerSprites = new Sprite[5];
        playerSprites[0] = createSprite(frameImages[2], 1, 1);
        playerSprites[1] = createSprite(flippedFrameImages[2], 1, 1);
        playerSprites[2] = createSprite(mirroredFrameImages[2], 1, 1);
        playerSprites[3] = createSprite(rotatedFrameImages[2], 1, 1);
        playerSprites[4] = createSprite(invertedFrameImages[2], 1, 1);
        playerWidth = playerSprites[0].getWidth();
        playerHeight = playerSprites[0].getHeight();
        playerHalfWidth = playerWidth / 2;
        playerHalfHeight = playerHeight / 2;
        enemySprites = new Sprite[5];
        enemySprites[0] = createSprite(frameImages[3], 1, 1);
        // Only the sizes read from the last copy, at index 4, survive to set the half sizes below.
        enemyWidth = enemySprites[0].getWidth();
        enemyHeight = enemySprites[0].getHeight();
        enemySprites[1] = createSprite(flippedFrameImages[3], 1, 1);
        enemyWidth = enemySprites[1].getWidth();
        enemyHeight = enemySprites[1].getHeight();
        enemySprites[2] = createSprite(mirroredFrameImages[3], 1, 1);
        enemyWidth = enemySprites[2].getWidth();
        enemyHeight = enemySprites[2].getHeight();
        enemySprites[3] = createSprite(rotatedFrameImages[3], 1, 1);
        enemyWidth = enemySprites[3].getWidth();
        enemyHeight = enemySprites[3].getHeight();
        enemySprites[4] = createSprite(invertedFrameImages[3], 1, 1);
        enemyWidth = enemySprites[4].getWidth();
        enemyHeight = enemySprites[4].getHeight();
        enemyHalfWidth = enemyWidth / 2;
        enemyHalfHeight = enemyHeight / 2;
        // The marker image is a strip of four frames, one per `markerType`.
        markerSprite = createSprite(frameImages[4], 4, 1);
        markerWidth = markerSprite.getWidth();
        markerHeight = markerSprite.getHeight();
        markerHalfWidth = markerWidth / 2;
        markerHalfHeight = markerHeight / 2;
        // The HUD image is a strip of four icons; `paintGame` shows frames 3, 1 and 0 before the
        // percent, level and lives digits.
        hudSprite = createSprite(frameImages[7], 4, 1);
        hudSpriteHeight = hudSprite.getHeight();
        hudHalfHeight = hudSpriteHeight / 2;
    }

	/**
	 * Scans the /s.b resource from the start on every call: an int count, then that many UTF key
	 * and value pairs. It returns the trimmed value of the first matching key. A missing key, a
	 * missing resource or a read error gives null, and the stream is closed on every path.
	 */
	private String loadString(String key) {
		String result = null;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/s.b");
			DataInputStream dis = new DataInputStream(is);
			int length = dis.readInt();
			for (int i = 0; i < length; i++) {
				String fileKey = dis.readUTF();
				String value = dis.readUTF();
				if (fileKey.equals(key)) {
					result = value.trim();
					break;
				}
			}
		} catch (Throwable t) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}
		return result;
	}

/**
 * Memoises `loadString` in `stringCache`, so a cached key is returned without reading the resource
 * again. `paintTitle` and `getLabel` go through here, while other drawing code calls `loadString`
 * directly.
 */
private String getLocalizedString(String key) {
    if(stringCache.containsKey(key))
        return (String)stringCache.get(key);
    String t = loadString(key);
    stringCache.put(key, t);
    return t;
}

    /**
     * Starts /front.mid looping, unless the music player is already in the STARTED state, so
     * screens that call this again leave the tune running.
     */
    private void playFrontMusic() {
        boolean loop = false;
        if(musicPlayer != null) {
            // `getState() & STARTED` equals STARTED only for the STARTED state: UNREALIZED gives
            // 0, REALIZED 128, PREFETCHED 256 and CLOSED 0.
            switch(musicPlayer.getState() & Player.STARTED) {
                case Player.STARTED:
                    loop =  true;
                    break;

                default:
                    break;
            }
        }
        if(!loop) {
            playMusic("/front.mid", -1);
        }
    }

/**
 * Centres the string in the current clip. With clip x 0, width 50 and a 30-pixel string, x = 0 +
 * (50 - 30) / 2 = 10.
 */
private static void drawCenteredText(String string, int offsetY, Graphics drawGraphics)
{
    int xPosition = drawGraphics.getClipX() + (drawGraphics.getClipWidth() - font.stringWidth(string)) / 2;
    drawGraphics.drawString(string, xPosition, offsetY, Graphics.TOP | Graphics.LEFT);
}

/**
 * Centres across the canvas width, starting from the clip's x. Clip x 0, canvas 128 and a 40-pixel
 * string give (0 + 128 - 40) / 2 = 44. The clip width plays no part in the position; a narrowed
 * clip only limits what shows.
 */
private static void drawCenteredOnCanvas(String string, int offsetY, Graphics drawGraphics, Canvas canvas)
{
    int xPosition = (drawGraphics.getClipX() + canvas.getWidth() - font.stringWidth(string)) / 2;
    drawGraphics.drawString(string, xPosition, offsetY, Graphics.TOP | Graphics.LEFT);
}

/**
 * Places the string's right edge 3 pixels inside the clip's right edge.
 */
private static void drawRightAlignedText(String string, int offsetY, Graphics drawGraphics)
{
    int xPosition = drawGraphics.getClipX() + (drawGraphics.getClipWidth() - font.stringWidth(string) - 3);
    drawGraphics.drawString(string, xPosition, offsetY, Graphics.TOP | Graphics.LEFT);
}

/**
 * Draws digits from the strip in `frameImages[0]` by clipping to one glyph cell and shifting the
 * strip left. With 6-pixel glyphs, '3' at x 10 draws the strip at x 10 - 18 = -8, so strip pixels
 * 18 to 23 show through the 10 to 15 window. Digits advance by glyph width plus 1, and any other
 * character by 3. The clip is left on the last glyph, so callers reset it afterwards.
 */
private void drawDigits(String string, int xPosition, int yPosition, Graphics drawGraphics)
{
    Image digits = frameImages[0];
    int digitWidth = frameImages[0].getWidth() / 10;
    int digitHeight = frameImages[0].getHeight();
    
    for(int index = 0; index < string.length(); index++)
    {
        char charAt = string.charAt(index);
        int digitIndex = "0123456789".indexOf(charAt);
        if(digitIndex < 0)
        {
            xPosition += 3;
            continue;
        }
        drawGraphics.setClip(xPosition, yPosition, digitWidth, digitHeight);
        drawGraphics.drawImage(digits, xPosition - digitWidth * digitIndex, yPosition, Graphics.TOP | Graphics.LEFT);
        xPosition += digitWidth + 1;
    }

}

/**
 * Decodes UTF-8 by hand. Bytes below 128 are single characters, lead bytes below 224 start a
 * two-byte sequence, and any higher lead byte is read as three bytes. For 0xC3 0xA9, (0x03 << 6) |
 * 0x29 = 0xE9. Continuation bytes are consumed by advancing i, and the result is trimmed to the
 * characters written.
 */
private static String decodeUtf8(byte data[])
{
    char decodeBuffer[] = new char[data.length];
    int writeIndex = 0;
    
    for(int i = 0; i < data.length; i++)
    {
        int decodedChar = data[i] & 0xff;
        if(decodedChar < 128)
        {
            decodeBuffer[writeIndex++] = (char)decodedChar;
            continue;
        }
        if(decodedChar < 224)
        {
            decodedChar = (decodedChar & 0x1f) << 6;
            decodedChar |= data[++i] & 0x3f;
            decodeBuffer[writeIndex++] = (char)decodedChar;
            continue;
        }
        decodedChar = (decodedChar & 0xf) << 12;
        decodedChar |= (data[++i] & 0x3f) << 6;
        decodedChar |= (data[++i] & 0x3f);
        // skip the byte order mark
        if(decodedChar != 0xfeff)
        {
            decodeBuffer[writeIndex++] = (char)decodedChar;
        }
    }
    
    return new String(decodeBuffer, 0, writeIndex);
}

    /**
     * Game loop. It yields until 40 ms have passed since the last step and this canvas is on
     * screen, then advances the state in `gameState`. Every state timer therefore counts down in
     * 40 ms steps, and a step can come late but never early. The loop ends only when `gameThread`
     * is replaced or cleared.
     */
    public final void run()
    {
        do
        {
            if(gameThread != Thread.currentThread())
                return;
            Thread.yield();
            // While another Displayable is current, such as the score canvas, no step runs, so
            // play and all timers freeze.
            if(System.currentTimeMillis() - lastFrameTime >= 40L && Display.getDisplay(XonixAssault.instance).getCurrent() == this)
            {
                switch(gameState)
                {
                default:
                    break;

                case INITIAL_STATE:
                    if(stateTimer > 0)
                    {
                        stateTimer -= 40;
                    } else
                    {
                        // The splash image is released before the next large image is decoded, and
                        // loading goes on in state 16.
                        background = null;
                        System.gc();
                        background = loadImage("/s.jpg");
                        gameState = 16;
                        stateTimer = 3000;
                        gameOverImage = loadImage("/gameover_txt.jpg");
                        backgroundImage = loadImage("/backbg.jpg");
                        levelFailedImage = loadImage("/level_failed.jpg");
                        levelUpImage = loadImage("/level_up.jpg");
                        pausedImage = loadImage("/paused_screen.jpg");
                        requestRepaint();
                    }
                    break;

                case PLAY_MODE:
                    // Time is spent only while positive; once it runs out, `loseLife` ends the
                    // life.
                    if(timeRemaining > 0)
                    {
                        timeRemaining -= 40;
                        // `updateTerritory` sees the position from the previous step, before this
                        // step's movement below.
                        updateTerritory();
                    } else
                    {
                        loseLife();
                    }
                    // `loseLife` or `updateTerritory` may have left `PLAY_MODE`. In that case
                    // input is ignored for the rest of this step, but enemies, the marker,
                    // missiles and particles below still move.
                    if(gameState == PLAY_MODE)
                    {
                        leftHeld = (keyMask & LEFT_PRESSED) != 0;
                        rightHeld = (keyMask & RIGHT_PRESSED) != 0;
                        upHeld = (keyMask & UP_PRESSED) != 0;
                        downHeld = (keyMask & DOWN_PRESSED) != 0;
                        int previousDir = playerDirection;
                        int startX = playerX;
                        int startY = playerY;
                        // The power-up counts down 40 ms per step from the 10000 set in
                        // `updateMarker`, so it lasts 250 steps.
                        if(powerUpActive)
                        {
                            if(powerUpTimer > 0)
                            {
                                powerUpTimer -= 40;
                            } else
                            {
                                powerUpActive = false;
                            }
                        }
                        // Only one direction moves the player per step, tested in the order up,
                        // left, down, right. A diagonal key sets two bits, so the player moves
                        // along whichever of them comes first in this order: key 9 sets down and
                        // right and moves down, and key 1 sets up and left and moves up.
                        if(upHeld)
                        {
                            playerDirection = 0;
                            if(previousDir != playerDirection)
                                board.extendTrail(startX, startY);
                            // Up moves only while the player is below the HUD edge. `moveStepY` is
                            // 1 only right after a clamp at y 127 or at level start, so the first
                            // step up from 127 lands on 126 and later steps are 2.
                            if(startY > hudTop)
                            {
                                playerY -= moveStepY;
                                moveStepY = 2;
                            }
                        } else
                        if(leftHeld)
                        {
                            playerDirection = 1;
                            if(previousDir != playerDirection)
                                board.extendTrail(startX, startY);
                            if(startX > 0)
                            {
                                playerX -= moveStepX;
                                moveStepX = 2;
                            }
                        } else
                        if(downHeld)
                        {
                            playerDirection = 2;
                            if(previousDir != playerDirection)
                                board.extendTrail(startX, startY);
                            if(startY < 127)
                            {
                                // Clamps at the bottom edge. From y 126, `freeSpace` = 127 - 128 =
                                // -1, so `moveStepY` becomes 1 and the player lands on 127. From y
                                // 124, `freeSpace` is 1 and the full step reaches 126.
                                int freeSpace = 127 - (startY + 2);
                                if(freeSpace < 0 && freeSpace < 2)
                                    moveStepY = -freeSpace;
                                playerY += moveStepY;
                            }
                        } else
                        if(rightHeld)
                        {
                            playerDirection = 3;
                            if(previousDir != playerDirection)
                                board.extendTrail(startX, startY);
                            if(startX < 127)
                            {
                                // Same clamp on the right edge: from x 126 the step shrinks to 1
                                // and the player stops on column 127.
                                int freeSpace = 127 - (startX + 2);
                                if(freeSpace < 0 && freeSpace < 2)
                                    moveStepX = -freeSpace;
                                playerX += moveStepX;
                            }
                        } else
                        {
                            // keep moving while a trail is being drawn
                            if(board.getFirstTrailPoint() != null)
                                switch(playerDirection)
                                {
                                case 0:
                                    playerY -= moveStepY;
                                    moveStepY = 2;
                                    break;

                                case 1:
                                    playerX -= moveStepX;
                                    moveStepX = 2;
                                    break;

                                case 2:
                                {
                                    int freeSpace = 127 - (startY + 2);
                                    if(freeSpace < 0 && freeSpace < 2)
                                        moveStepY = -freeSpace;
                                    playerY += moveStepY;
                                    break;
                                }

                                case 3:
                                {
                                    int freeSpace = 127 - (startX + 2);
                                    if(freeSpace < 0 && freeSpace < 2)
                                        moveStepX = -freeSpace;
                                    playerX += moveStepX;
                                    break;
                                }

                                default:
                                    break;
                                }
                        }
                    }
                    // World updates run in this order each step: enemies, which can cost a life by
                    // touching the trail, then the marker, missiles and particles.
                    moveEnemies();
                    updateMarker();
                    moveMissiles();
                    updateParticles();
                    repaint();
                    break;

                // Loading state. The first pass loads all 18 frames and their four transformed
                // copies, repainting before each one so the progress bar advances. Later passes
                // only count the 3000 ms down to the main menu.
                case 16:
                    if(!imagesLoaded)
                    {
                        playFrontMusic();
                        playFrontMusic();
                        byte imgIndices[] = {
                            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
                            10, 11, 12, 13, 14, 15, 16, 17
                        };
                        // `frameIndex` and `frameCount` drive the loading bar that paint draws for
                        // state 16.
                        int count = imgIndices.length;
                        frameCount = count;
                        for(int i = 0; i < count; i++)
                        {
                            frameIndex = i;
                            requestRepaint();
                            System.gc();
                            try
                            {
                                // A frame that fails to load leaves its slot and its copies null,
                                // and the loop goes on with the next frame.
                                frameImages[imgIndices[i]] = Image.createImage("/" + imgIndices[i] + ".png");
                                // paintGame draws player direction 0 with the plain frame, 3 with
                                // the first set, 2 with the second and 1 with the third.
                                flippedFrameImages[i] = Image.createImage(frameImages[imgIndices[i]], playerX, playerY, frameImages[imgIndices[i]].getWidth(), frameImages[imgIndices[i]].getHeight(), Sprite.TRANS_MIRROR_ROT90);
                                mirroredFrameImages[i] = Image.createImage(frameImages[imgIndices[i]], playerX, playerY, frameImages[imgIndices[i]].getWidth(), frameImages[imgIndices[i]].getHeight(), Sprite.TRANS_MIRROR_ROT180);
                                rotatedFrameImages[i] = Image.createImage(frameImages[imgIndices[i]], playerX, playerY, frameImages[imgIndices[i]].getWidth(), frameImages[imgIndices[i]].getHeight(), Sprite.TRANS_MIRROR_ROT270);
                                invertedFrameImages[i] = Image.createImage(frameImages[imgIndices[i]], playerX, playerY, frameImages[imgIndices[i]].getWidth(), frameImages[imgIndices[i]].getHeight(), Sprite.TRANS_MIRROR);
                            }
                            catch(Exception e) { }
                        }

                        // Sizes and sprites need the frames, so `initSprites` runs only after all
                        // of them have been tried; `imagesLoaded` keeps this from repeating.
                        initSprites();
                        imagesLoaded = true;
                    }
                    if(stateTimer > 0)
                    {
                        stateTimer -= 40;
                    } else
                    {
                        // `startLevel` shows the main menu. The continue skips the timestamp
                        // below, so the next pass does not wait.
                        startLevel();
                        continue;
                    }
                    break;
                }
                // The step time is stamped after the work, so a step that takes longer than 40 ms
                // pushes the next one back.
                lastFrameTime = System.currentTimeMillis();
                try
                {
                    Thread.sleep(5L);
                }
                catch(Exception e) { }
            }
        } while(true);
    }

    /**
     * Every flag is false unless keyHeld is set, so once keyReleased clears keyHeld, one call here
     * clears them all. The menus and help pages step with upPressed and downPressed; the picture
     * viewer steps with leftPressed and rightPressed.
     */
    private void updateKeyFlags(int keyCode)
    {
        // Soft keys are matched on the raw key code: 21 or 22 in either sign, or -6 or -7.
        // `keyPressed` does not ask `getGameAction` about these codes. The other flags accept
        // either the number key or its game action.
        leftSoftPressed = keyHeld && (Math.abs(keyCode) == 21 || keyCode == -6);
        rightSoftPressed = keyHeld && (Math.abs(keyCode) == 22 || keyCode == -7);
        selectPressed = keyHeld && (keyCode == KEY_NUM5 || gameAction == FIRE);
        leftPressed = keyHeld && (keyCode == KEY_NUM4 || gameAction == LEFT);
        rightPressed = keyHeld && (keyCode == KEY_NUM6 || gameAction == RIGHT);
        upPressed = keyHeld && (keyCode == KEY_NUM2 || gameAction == UP);
        downPressed = keyHeld && (keyCode == KEY_NUM8 || gameAction == DOWN);
    }

    /**
     * `gameAction` 9999 and key code 9999 match none of the tests in `updateKeyFlags`, so every
     * input flag becomes false.
     */
    private void resetKeyState()
    {
        gameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clears every input flag, then repaints and waits for the paint to finish.
     */
    private void refreshScreen()
    {
        resetKeyState();
        requestRepaint();
    }

/**
 * Handles keys for play and for the screens shown between lives and levels. `keyPressed` calls it
 * after `handleKeyHeld`, and `pointerReleased` calls it directly with key 5 or -7 for the result
 * screens.
 */
private void handleKeyAction(int keyCode)
{
    keyPressedFlag = true;
    updateKeyFlags(keyCode);
    System.out.println(" mode==== " + gameState);
    switch(gameState)
    {
    case PLAY_MODE:
        // Keys 1, 3, 7 and 9 each set two direction bits and clear the other two. Plain left and right set one bit and clear each other's bit. Plain up and
        // down set one bit and clear nothing, so the test order in run decides which one wins.
        if(keyCode == KEY_NUM9)
        {
            keyMask = keyMask | DOWN_PRESSED | RIGHT_PRESSED;
            keyMask &= ~(UP_PRESSED | LEFT_PRESSED);
        } else
        if(keyCode == KEY_NUM3)
        {
            keyMask = keyMask | UP_PRESSED | RIGHT_PRESSED;
            keyMask &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else
        if(keyCode == KEY_NUM7)
        {
            keyMask = keyMask | DOWN_PRESSED | LEFT_PRESSED;
            keyMask &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else
        if(keyCode == KEY_NUM1)
        {
            keyMask = keyMask | UP_PRESSED | LEFT_PRESSED;
            keyMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else
        if(keyCode == KEY_NUM8 || gameAction == DOWN)
        {
            keyMask |= DOWN_PRESSED;
        } else
        if(keyCode == KEY_NUM2 || gameAction == UP)
        {
            keyMask |= UP_PRESSED;
        } else
        if(keyCode == KEY_NUM4 || gameAction == LEFT)
        {
            keyMask |= LEFT_PRESSED;
            keyMask &= ~RIGHT_PRESSED;
        } else
        if(keyCode == KEY_NUM6 || gameAction == RIGHT)
        {
            keyMask |= RIGHT_PRESSED;
            keyMask &= ~LEFT_PRESSED;
        } else
        if(keyCode == KEY_NUM5 || gameAction == FIRE)
        {
            keyMask += FIRE_PRESSED;
        }
        // Either soft key pauses play, and the pause menu opens on its first row, resume.
        if(!leftSoftPressed && !rightSoftPressed)
            break;
        pauseGame();
        return;

    case LEVELDONE_MODE:
        if(!rightSoftPressed && !selectPressed)
            break;
        // On the level-done screen, the first confirm shows the unlocked level picture when one
        // was loaded, and the next confirm moves on.
        if(pictureImage != null && !pictureShown)
        {
            pictureShown = true;
            requestRepaint();
            System.out.println(" in case 6 showentirepic=== " + pictureShown);
            return;
        }
        int oldLevel = level;
        // `level` was already raised by `updateTerritory`, so `prepareGame` builds the next level.
        // The save then records it, and `saveSettings` stores the new `pictureCount`.
        prepareGame();
        saveGame();
        saveSettings();
        return;

    // After a lost life, select rebuilds the current level with a fresh board and resumes play;
    // level, score and lives stay as they are.
    case 12:
        if(selectPressed)
        {
            initLevel();
            gameState = PLAY_MODE;
            refreshScreen();
            return;
        }
        break;

    // Ready screen set by `prepareGame`: select starts play on the level already built.
    case 13:
        if(selectPressed)
        {
            gameState = PLAY_MODE;
            refreshScreen();
            return;
        }
        break;

    // The right soft key offers the score to the high-score table, then returns to the main menu
    // and starts the score again from 0.
    case 14:
        if(rightSoftPressed)
        {
            System.gc();
            createOptionsMenu();
            // When the score qualifies, `insertScore` adds it and the score canvas is shown.
            // `startLevel` below still sets `MENU_MODE`, which paints once this canvas is current
            // again.
            if(optionsMenu.canQualify(score))
            {
                optionsMenu.insertScore(score);
                Display.getDisplay(XonixAssault.instance).setCurrent(optionsMenu);
                optionsMenu.renderScreen();
                Thread.yield();
            } else
            {
                optionsMenu = null;
                System.gc();
            }
            startLevel();
            menuSelection = hasSavedGame ? 0 : 1;
            score = 0;
            levelStartScore = 0;
            return;
        }
        break;

    // Leaving game over deletes the save that `loseLife` wrote, so `startLevel` finds no save and
    // the continue row disappears.
    case GAME_OVER_MODE:
        if(rightSoftPressed)
        {
            System.gc();
            createOptionsMenu();
            if(optionsMenu.canQualify(score))
            {
                optionsMenu.insertScore(score);
                Display.getDisplay(XonixAssault.instance).setCurrent(optionsMenu);
                optionsMenu.renderScreen();
                Thread.yield();
            } else
            {
                optionsMenu = null;
                System.gc();
            }
            deleteSave();
            startLevel();
            menuSelection = hasSavedGame ? 0 : 1;
            return;
        }
        break;

    default:
        break;
    }
}

    /**
     * Records the press and works out the game action for every key except the soft keys. It lets
     * the splash and sound-prompt states react, then passes the key to `handleKeyHeld` for menus
     * and to `handleKeyAction` for play and result screens.
     */
    protected final void keyPressed(int keyCode)
    {
        keyPressedFlag = true;
        keyHeld = true;
        gameAction = 9999;
        if(Math.abs(keyCode) != 21 && keyCode != -6 && Math.abs(keyCode) != 22 && keyCode != -7)
            gameAction = getGameAction(keyCode);
        switch(gameState)
        {
        default:
            break;

        // Select during the splash or loading skips the remaining wait by zeroing `stateTimer`.
        case INITIAL_STATE:
        case 2:
        case 16:
            updateKeyFlags(keyCode);
            if(selectPressed)
                stateTimer = 0;
            break;

        // Sound prompt. The left soft key turns music and effects on, and the right turns both
        // off. Either choice is saved and starts the splash with a new game thread; any other key
        // leaves the prompt up.
        case 19:
            if(Math.abs(keyCode) == 21 || keyCode == -6)
            {
                musicEnabled = true;
                soundEnabled = true;
                saveSettings();
                gameState = INITIAL_STATE;
                stateTimer = 3000;
            }
            if(Math.abs(keyCode) == 22 || keyCode == -7)
            {
                musicEnabled = false;
                soundEnabled = false;
                saveSettings();
                gameState = INITIAL_STATE;
                stateTimer = 3000;
            }
            refreshScreen();
            if(gameState == INITIAL_STATE)
            {
                gameThread = new Thread(this);
                gameThread.start();
            }
            break;
        }
        handleKeyHeld(keyCode);
        handleKeyAction(keyCode);
    }

    /**
     * Maps a touch to input. On menus it picks a row; in play it feeds one of four arrow keys
     * through `keyPressed`; in the picture viewer it marks a held left or right arrow that
     * `pointerReleased` acts on.
     */
    public final void pointerPressed(int x, int y)
    {
        keyPressedFlag = true;
        pointerStartY = y;
        if(gameState == MENU_MODE || gameState == PAUSE_MODE)
        {
            // Rows are counted from `menuTop` in steps of `menuItemHeight`, both saved by the last
            // paint. Without a saved game, the hidden continue row shifts the index by one:
            // `menuTop` 18, pitch 18 and y 40 give row 1, which is `menuSelection` 2. A row
            // outside the list keeps the previous selection.
            int itemIndex = (y - menuTop) / menuItemHeight;
            previousSelection = menuSelection;
            if(gameState == MENU_MODE && !hasSavedGame)
                menuSelection = itemIndex + 1;
            else
                menuSelection = itemIndex;
            if((itemIndex < 0 || menuSelection > menuItems.size() - 1) && gameState == MENU_MODE)
                menuSelection = previousSelection;
            if((itemIndex < 0 || itemIndex >= levelMenuItems.size()) && gameState == PAUSE_MODE)
                menuSelection = previousSelection;
            System.out.println(" index at pointer press=== " + itemIndex + " " + menuSelection + " size " + menuItems.size());
            resetKeyState();
            // `keyHeld` is set so the select sent by `pointerReleased` counts as a press.
            keyHeld = true;
            requestRepaint();
        } else
        if(gameState == PLAY_MODE)
        {
            if(pictureCount <= 0)
                keyHeld = true;
            // Touch arrows in play feed keyPressed with keys 2, 8, 4 and 6, which move up, down,
            // left and right. touchZone 1 to 4 picks the pressed arrow image.
            if(x >= 64 - XonixAssault.upImage.getWidth() / 2 && x <= 64 + XonixAssault.upImage.getWidth() / 2 + 5 && y >= 0 && y <= XonixAssault.upImage.getHeight())
            {
                keyPressed(KEY_NUM2);
                touchZone = 1;
            } else
            if(x >= 64 - XonixAssault.downImage.getWidth() / 2 && x <= 64 + XonixAssault.downImage.getWidth() / 2 && y >= 128 - XonixAssault.downImage.getHeight() && y <= 128)
            {
                keyPressed(KEY_NUM8);
                touchZone = 2;
            } else
            if(x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= 64 - XonixAssault.leftImage.getHeight() / 2 && y <= 64 + XonixAssault.leftImage.getHeight() / 2)
            {
                keyPressed(KEY_NUM4);
                touchZone = 3;
            } else
            if(x >= 128 - XonixAssault.rightImage.getWidth() && x <= 128 && y >= 64 - XonixAssault.rightImage.getHeight() / 2 && y <= 64 + XonixAssault.rightImage.getHeight() / 2)
            {
                keyPressed(KEY_NUM6);
                touchZone = 4;
            } else
            {
                touchZone = 0;
            }
        } else
        if(gameState == PICTURE_VIEW_MODE)
        {
            if(x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= 64 - XonixAssault.leftImage.getHeight() / 2 && y <= 64 + XonixAssault.leftImage.getHeight() / 2)
            {
                leftTouchHeld = true;
                touchZone = 3;
            } else
            if(x >= 128 - XonixAssault.rightImage.getWidth() && x <= 128 && y >= 64 - XonixAssault.rightImage.getHeight() / 2 && y <= 64 + XonixAssault.rightImage.getHeight() / 2)
            {
                rightTouchHeld = true;
                touchZone = 4;
            }
        } else
        {
            touchZone = 0;
        }
    }

    /**
     * A release in a menu selects (key 5, with keyHeld set). In play, releasing over an arrow
     * releases its key, and releasing over the menu button sends −7, which pauses. Result screens
     * treat any release as select, and game over treats it as the right soft key.
     */
    public final void pointerReleased(int x, int y)
    {
        touchZone = 0;
        keyHeld = true;
        if(gameState == MENU_MODE || gameState == PAUSE_MODE)
        {
            handleKeyHeld(KEY_NUM5);
        } else
        if(gameState == PLAY_MODE)
        {
            if(x >= 64 - XonixAssault.upImage.getWidth() / 2 && x <= 64 + XonixAssault.upImage.getWidth() / 2 && y >= 0 && y <= XonixAssault.upImage.getHeight())
                keyReleased(KEY_NUM2);
            else
            if(x >= 64 - XonixAssault.downImage.getWidth() / 2 && x <= 64 + XonixAssault.downImage.getWidth() / 2 && y >= 128 - XonixAssault.downImage.getHeight() && y <= 128)
                keyReleased(KEY_NUM8);
            else
            if(x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= 64 - XonixAssault.leftImage.getHeight() / 2 && y <= 64 + XonixAssault.leftImage.getHeight() / 2)
                keyReleased(KEY_NUM4);
            else
            if(x >= 128 - XonixAssault.rightImage.getWidth() && x <= 128 && y >= 64 - XonixAssault.rightImage.getHeight() / 2 && y <= 64 + XonixAssault.rightImage.getHeight() / 2)
                keyReleased(KEY_NUM6);
            else
            if(x >= 128 - XonixAssault.backImage.getWidth() && x <= 128 && y >= 128 - XonixAssault.backImage.getHeight() && y <= 128)
                keyPressed(-7);
        } else
        if(gameState != PICTURE_VIEW_MODE && !leftTouchHeld && !rightTouchHeld)
        {
            if(gameState == 13 || gameState == 12 || gameState == LEVELDONE_MODE || gameState == 14)
                handleKeyAction(KEY_NUM5);
            else
            if(gameState == GAME_OVER_MODE)
                handleKeyAction(-7);
        } else
        {
            // The viewer steps only when the finger is released over the same arrow that was
            // pressed.
            if(x >= 0 && x <= XonixAssault.leftImage.getWidth() && y >= 64 - XonixAssault.leftImage.getHeight() / 2 && y <= 64 + XonixAssault.leftImage.getHeight() / 2 && leftTouchHeld)
                keyPressed(KEY_NUM4);
            else
            if(x >= 128 - XonixAssault.rightImage.getWidth() && x <= 128 && y >= 64 - XonixAssault.rightImage.getHeight() / 2 && y <= 64 + XonixAssault.rightImage.getHeight() / 2 && rightTouchHeld)
                keyPressed(KEY_NUM6);
            leftTouchHeld = false;
            rightTouchHeld = false;
        }
        // `softKeyWidth`, `softKeyBarHeight` and `softKeyLeftX` come from the last `drawSoftLabel`
        // call, so the soft-key touch areas follow whichever bar was painted last.
        if(x >= 0 && x <= softKeyWidth && y >= 128 - softKeyBarHeight && y <= 128)
        {
            leftPressed = false;
            rightPressed = false;
            // `gameAction` 8 is the MIDP FIRE value, so the -6 passed on also sets `selectPressed`
            // and acts as select in menus.
            gameAction = 8;
            handleKeyHeld(-6);
            return;
        }
        if(x >= softKeyLeftX && x <= 128 && y >= 128 - softKeyBarHeight && y <= 128)
            handleKeyHeld(-7);
    }

    /**
     * On help pages each drag event is compared with the press point: dragging down pages back
     * (key 2) and dragging up pages forward (key 8). pointerStartY is set only on press, so every drag
     * event repeats the step.
     */
    public final void pointerDragged(int x, int y)
    {
        if(gameState == HELP_MODE && y < 128 - softKeyBarHeight)
        {
            System.out.println(" in pointerdrag main aaya ");
            if(y >= pointerStartY)
            {
                handleKeyHeld(KEY_NUM2);
                return;
            }
            if(y < pointerStartY)
                handleKeyHeld(KEY_NUM8);
        }
    }

    /**
     * Handles navigation on the main menu, help pages, pause menu and picture viewer. Each move
     * ends with `refreshScreen`, which clears the flags so one event moves one row or page.
     */
    private void handleKeyHeld(int keyCode)
    {
        updateKeyFlags(keyCode);
        switch(gameState)
        {
        default:
            break;

        case MENU_MODE:
            if(upPressed)
            {
                previousSelection = menuSelection;
                // Without a saved game the lowest reachable row is 1. With six items, up from row
                // 1 wraps to 5, and down from 5 wraps back to 1.
                if(menuSelection > (hasSavedGame ? 0 : 1))
                    menuSelection--;
                else
                    menuSelection = menuItems.size() - 1;
                refreshScreen();
                return;
            }
            if(downPressed)
            {
                previousSelection = menuSelection;
                menuSelection = menuSelection < menuItems.size() - 1 ? menuSelection + 1 : (hasSavedGame ? 0 : 1);
                refreshScreen();
                return;
            }
            if(selectPressed)
            {
                System.out.println(" in menuitem enter ==== " + menuSelection);
                // Continue first starts a new game, then overwrites level, score and lives from
                // store C. If the store is missing or unreadable, the fresh game at level 0
                // stands.
                if(menuSelection == 0)
                {
                    stopMusic();
                    System.gc();
                    startNewGame();
                    try
                    {
                        scoreStore = RecordStore.openRecordStore("C", false);
                        RecordEnumeration re = scoreStore.enumerateRecords(null, null, false);
                        int i = re.nextRecordId();
                        byte b[] = scoreStore.getRecord(i);
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                        System.out.println(" in loadgame main aaya==== ");
                        level = dis.readInt();
                        // The stored score is the level's starting score written by `saveGame`, so
                        // `levelStartScore` is set to match.
                        score = dis.readInt();
                        lives = dis.readInt();
                        levelStartScore = score;
                        prepareGame();
                        needsHudRefresh = true;
                        scoreStore.closeRecordStore();
                    }
                    catch(Exception e) { }
                    finally
                    {
                        if(scoreStore != null)
                            try
                            {
                                scoreStore.closeRecordStore();
                            }
                            catch(Exception e) { }
                    }
                }
                if(menuSelection == 1)
                {
                    stopMusic();
                    System.gc();
                    startNewGame();
                } else
                if(menuSelection == 2)
                {
                    pictureIndex = 0;
                    pictureImage = null;
                    gameState = PICTURE_VIEW_MODE;
                } else
                if(menuSelection == 3)
                {
                    textLines = null;
                    System.gc();
                    loadTextFile("/ins.d");
                    int lineSpacing = lineHeight + 10;
                    // Lines per page come from the spacing. With `lineHeight` 13 the spacing is
                    // 23, (128 - 46) / 23 = 3, and minus 1 gives 2 lines; 5 wrapped lines then
                    // make 2 + 1 = 3 pages.
                    linesPerPage = (128 - 2 * lineSpacing) / lineSpacing - 1;
                    textLines = wrapText(textBuffer.toString(), 102);
                    pageCount = textLines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
                    pageIndex = 0;
                    gameState = HELP_MODE;
                } else
                if(menuSelection == 4)
                {
                    // gameState 0 matches no case in run or paint while the options menu is shown;
                    // reset brings the main menu back.
                    gameState = 0;
                    createOptionsMenu();
                    Display.getDisplay(XonixAssault.instance).setCurrent(optionsMenu);
                    optionsMenu.renderScreen();
                    Thread.yield();
                } else
                if(menuSelection == 5)
                {
                    stopMusic();
                    gameState = 0;
                    gameThread = null;
                    // Clearing `gameThread` first ends the game loop before the application exits.
                    XonixAssault.exitApp();
                } else
                {
                    int menuSelection_1 = menuSelection;
                }
                if(gameState != 0)
                {
                    refreshScreen();
                    return;
                }
            }
            break;

        case HELP_MODE:
            if(downPressed)
            {
                if(pageIndex < pageCount - 1)
                {
                    pageIndex++;
                    refreshScreen();
                    return;
                }
                break;
            }
            if(upPressed)
            {
                if(pageIndex > 0)
                {
                    pageIndex--;
                    refreshScreen();
                    return;
                }
                break;
            }
            // Select or the left soft key leaves help for the main menu, with the help row still
            // selected.
            if(!selectPressed && !leftSoftPressed)
                break;
            menuSelection = 3;
            startLevel();
            refreshScreen();
            break;

        // The pause menu has three rows: 0 resumes, 1 restarts from level 0, and 2 saves and
        // returns to the main menu.
        case PAUSE_MODE:
            if(upPressed)
            {
                previousSelection = menuSelection;
                if(menuSelection > 0)
                    menuSelection--;
                else
                    menuSelection = levelMenuItems.size() - 1;
                refreshScreen();
            }
            if(downPressed)
            {
                previousSelection = menuSelection;
                if(menuSelection < levelMenuItems.size() - 1)
                    menuSelection++;
                else
                    menuSelection = 0;
                refreshScreen();
            }
            if(selectPressed)
            {
                if(menuSelection == 0)
                {
                    gameState = PLAY_MODE;
                    requestRepaint();
                }
                if(menuSelection == 1)
                {
                    System.gc();
                    level = 0;
                    startNewGame();
                    requestRepaint();
                }
                if(menuSelection == 2)
                {
                    // The save stores `levelStartScore`, so resuming later restarts this level
                    // from the score it began with.
                    saveGame();
                    System.gc();
                    stopMusic();
                    startLevel();
                    menuSelection = hasSavedGame ? 0 : 1;
                }
                refreshScreen();
                return;
            }
            break;

        // Left and right step through the unlocked pictures. Dropping `pictureImage` makes
        // `paintState` load the new picture on the next paint.
        case PICTURE_VIEW_MODE:
            if(leftPressed)
            {
                if(pictureIndex > 0)
                {
                    pictureIndex--;
                    pictureImage = null;
                    System.gc();
                    refreshScreen();
                    return;
                }
                break;
            }
            if(rightPressed)
            {
                if(pictureIndex < pictureCount - 1)
                {
                    pictureIndex++;
                    pictureImage = null;
                    System.gc();
                    refreshScreen();
                    return;
                }
                break;
            }
            // Select, the left soft key or raw code -6 returns to the main menu with the pictures
            // row selected.
            if(!selectPressed && !leftSoftPressed && keyCode != -6)
                break;
            pictureImage = null;
            System.gc();
            menuSelection = 2;
            startLevel();
            refreshScreen();
            return;
        }
    }

    /**
     * Recomputes the game action for the released key so the matching bit is cleared. It then
     * clears `keyHeld`, so `updateKeyFlags` turns every flag off.
     */
    protected final void keyReleased(int keyCode)
    {
        gameAction = 9999;
        if(Math.abs(keyCode) != 21 && keyCode != -6)
            if(Math.abs(keyCode) != 22 && keyCode != -7)
                gameAction = getGameAction(keyCode);
        // Each release clears exactly the bits its press set.
        if(keyCode == KEY_NUM9)
            keyMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        else
        if(keyCode == KEY_NUM3)
            keyMask &= ~(UP_PRESSED | RIGHT_PRESSED);
        else
        if(keyCode == KEY_NUM7)
            keyMask &= ~(LEFT_PRESSED | DOWN_PRESSED);
        else
        if(keyCode == KEY_NUM1)
            keyMask &= ~(UP_PRESSED | LEFT_PRESSED);
        else
        if(keyCode == KEY_NUM8 || gameAction == DOWN)
            keyMask &= ~DOWN_PRESSED;
        else
        if(keyCode == KEY_NUM2 || gameAction == UP)
            keyMask &= ~UP_PRESSED;
        else
        if(keyCode == KEY_NUM4 || gameAction == LEFT)
            keyMask &= ~LEFT_PRESSED;
        else
        if(keyCode == KEY_NUM6 || gameAction == RIGHT)
            keyMask &= ~RIGHT_PRESSED;
        else
        if(keyCode == KEY_NUM5 || gameAction == FIRE)
            keyMask &= ~FIRE_PRESSED;
        keyHeld = false;
        updateKeyFlags(keyCode);
    }

/**
 * Clears `keyPressedFlag`, queues a repaint and blocks in `serviceRepaints` until paint has run.
 * Callers on the game thread therefore see the screen updated before they go on.
 */
private void requestRepaint()
{
    keyPressedFlag = false;
    System.out.println("--------repaintEx-------");
    repaint();
    serviceRepaints();
}

/**
 * Draws the full-screen menu, help, pause and picture-viewer screens, and stores the row layout
 * that `pointerPressed` reads.
 */
private void paintState(Graphics graphics)
{
    switch(gameState)
    {
    case MENU_MODE:
    {
        clearBackground(graphics);
        int itemCount = menuItems.size();
        // Menu layout with `lineHeight` 13: each row is 18 high, and six rows give 6 × 18 + 18 +
        // 20 = 146. With a save, the padding is (128 - 146) / 2 = -9 and the first row sits at 9.
        // Without one, a row's height comes off, the padding is 0 and the first shown row sits at
        // 18.
        int itemHeight = lineHeight + 10 - 5;
        int menuHeight = itemCount * itemHeight + itemHeight + 20;
        int verticalPadding = (128 - (menuHeight - (hasSavedGame ? 0 : itemHeight))) / 2;
        int itemYPos = verticalPadding + itemHeight;
        graphics.setClip(0, 0, 128, 128);
        menuTop = itemYPos;
        menuItemHeight = itemHeight;
        // Without a save, rows before index 1 are skipped. The first drawn row is then index 1 at
        // `menuTop`, which matches the +1 in `pointerPressed`.
        for(int i = 0; i < itemCount; i++)
			if (i >= (hasSavedGame ? 0 : 1)) {
				drawMenuItem(graphics, menuItems.elementAt(i).toString(), itemYPos + 1,
						i == menuSelection);
				itemYPos += itemHeight;
			}
        return;
    }

    case HELP_MODE:
    {
        clearBackground(graphics);
        // Shows lines from `pageIndex` × `linesPerPage` onward, stopping at the end of the text on
        // the last page.
        int startIndex = pageIndex * linesPerPage;
        int totalLines = textLines.size();
        int lineSpacing = lineHeight + 10;
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        int startY = lineSpacing + 30;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        for(int i = startIndex; i < totalLines && i < startIndex + linesPerPage; i++)
        {
            String text = (String)textLines.elementAt(i);
            drawCenteredText(text, startY + (i - startIndex) * lineSpacing, graphics);
        }

        drawLeftSoftKey(graphics);
        if(pageCount > 1)
        {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            // Without touch, the page counter fills the right soft-key bar; with touch, the arrows
            // are drawn there instead.
            if(!touchEnabled)
            {
                drawSoftLabel(graphics, textBuffer.toString(), false);
                break;
            }
            if(touchEnabled)
                drawSoftLabelRightOfCanvas(graphics);
        }
        return;
    }

    case PAUSE_MODE:
    {
        // The panel is one row taller than the menu. Its top row is the dark header band, and
        // items start one spacing below it, where `menuTop` is recorded.
        int itemCount = levelMenuItems.size() + 1;
        int lineSpacing = lineHeight + 10;
        int totalHeight = itemCount * lineSpacing;
        int startY = (128 - totalHeight) / 2;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x00);
        // A black rectangle 4 pixels larger under the panel gives it a shadow edge.
        graphics.fillRect(menuInsetX, startY, 128 - menuInsetRight + 4, totalHeight + 4);
        graphics.setColor(176, 6, 6);
        graphics.fillRect(menuInsetX, startY, 128 - menuInsetRight, totalHeight);
        graphics.setColor(0x333333);
        graphics.fillRect(menuInsetX, startY, 128 - menuInsetRight, lineSpacing);
        graphics.drawImage(pausedImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        int itemYPos = startY + lineSpacing;
        menuTop = itemYPos;
        menuItemHeight = lineSpacing;
        for(int i = 0; i < itemCount - 1; i++)
        {
            drawMenuItem(graphics, levelMenuItems.elementAt(i).toString(), itemYPos, i == menuSelection);
            itemYPos += lineSpacing;
        }
        return;
    }

    case PICTURE_VIEW_MODE:
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        if(pictureCount > 0)
        {
            // The picture is loaded on the first paint after a change. A failed load leaves it
            // null, and only the counter and soft key are drawn.
            if(pictureImage == null)
            {
                try
                {
                    pictureImage = Image.createImage("/b" + pictureIndex + ".jpg");
                }
                catch(Exception e) { }
            }
            if(pictureImage != null)
                graphics.drawImage(pictureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textBuffer.setLength(0);
            textBuffer.append(pictureIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pictureCount);
            graphics.setColor(0x555555);
            graphics.fillRect(0, 128 - lineHeight - 2, font.stringWidth(textBuffer.toString()) + 4, lineHeight + 2);
            graphics.setColor(0xffffff);
            if(touchEnabled)
                drawSoftLabelRightOfCanvas(graphics);
            else
                drawSoftLabel(graphics, textBuffer.toString(), false);
        } else
        {
            // No picture is unlocked yet, so a message replaces the viewer.
            drawCenteredLabel(graphics, loadString("25"));
        }
        drawLeftSoftKey(graphics);
        break;

    default:
        break;
    }
}

    /**
     * Draws a 50-pixel soft-key bar at the bottom left (x 0) or bottom right (x 78), with its
     * label lowercased and centred. It records the bar's position and size for `pointerReleased`,
     * and leaves the clip on the bar.
     */
    private void drawSoftLabel(Graphics graphics, String label, boolean left)
    {
        int height = lineHeight + 2;
        int x = left ? 0 : 78;
        softKeyLeftX = x;
        softKeyBarHeight = height;
        softKeyWidth = 50;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, 128 - height, 50, height);
        graphics.setClip(x, 128 - height, 50, height);
        graphics.setColor(0xffffff);
        drawCenteredText(label.toLowerCase(), 128 - height + 1, graphics);
        graphics.setColor(0);
        graphics.drawRect(x, 128 - height, 49, height - 1);
    }

    private void drawLeftSoftKey(Graphics graphics)
    {
        drawSoftLabel(graphics, loadString("18"), true);
    }

    /**
     * Draws lowercased text in black, centred across the screen at mid-height.
     */
    private void drawCenteredLabel(Graphics graphics, String text)
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        drawCenteredText(text.toLowerCase(), (128 - lineHeight) / 2, graphics);
        graphics.setColor(0);
    }

    /**
     * Fills the screen and draws the centred backdrop image. It also sets the menu insets used by
     * `drawMenuItem` and the pause panel, so those use 10 and 20 once any screen drawn through
     * here has painted.
     */
    private void clearBackground(Graphics graphics)
    {
        menuInsetX = 10;
        menuInsetRight = menuInsetX << 1;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x333333);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(176, 6, 6);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The selected row gets a grey band `lineHeight` + 10 high, starting one pixel above y and
     * inset by `menuInsetX` on both sides. All row text is drawn white and uppercased.
     */
    private void drawMenuItem(Graphics graphics, String text, int y, boolean selected)
    {
        if(selected)
        {
            graphics.setColor(70, 70, 70);
            graphics.fillRect(menuInsetX, y - 1, 128 - menuInsetRight, lineHeight + 10);
            graphics.setColor(0xffffff);
        } else
        {
            graphics.setColor(242, 122, 13);
            graphics.setColor(0xffffff);
        }
        drawCenteredText(text.toUpperCase(), y + 2, graphics);
        graphics.setColor(0x333333);
    }

    /**
     * Draws the play view: the HUD when flagged, the time and power bars, the playfield image with
     * its border and trail, the marker, the player, touch controls, missiles, enemies, particles
     * and popups. It also advances `animFrame` and the popups, so each paint moves them one frame.
     */
    private void paintGame(Graphics graphics)
    {
        if(animFrame < 17)
            animFrame++;
        else
            animFrame = 8;
        graphics.setClip(0, 0, 128, 128);
        // Digits are centred vertically in the HUD.
        int digitY = (hudTop - tileHeight) / 2;
        if(needsHudRefresh)
        {
            int iconY = hudTop / 2 - hudHalfHeight - 1;
            graphics.setClip(0, 0, 128, hudTop);
            graphics.setColor(10750983);
            graphics.fillRect(0, 0, 128, hudTop);
            graphics.setColor(2829877);
            graphics.fillRect(0, 0, 128, 1);
            graphics.fillRect(0, hudTop - 1, 128, 1);
            graphics.setColor(12417645);
            graphics.fillRect(0, 1, 128, 1);
            hudSprite.setFrame(3);
            hudSprite.setPosition(0, iconY);
            hudSprite.paint(graphics);
            textBuffer.setLength(0);
            // Claimed percent. With `hudTop` 16, `totalArea` is 128 × 112 = 14336 and one percent
            // is 143 pixels, so 7168 claimed pixels show as 50. Values below 10 get a leading 0.
            int percent = territory.getClaimedArea() / (totalArea / 100);
            if(percent < 10)
                textBuffer.append("0");
            textBuffer.append(percent);
            drawDigits(textBuffer.toString(), 10, digitY, graphics);
            graphics.setClip(0, 0, 128, 128);
            hudSprite.setFrame(1);
            hudSprite.setPosition(30, iconY);
            hudSprite.paint(graphics);
            textBuffer.setLength(0);
            textBuffer.append(level + 1);
            drawDigits(textBuffer.toString(), 40, digitY, graphics);
            graphics.setClip(0, 0, 128, 128);
            hudSprite.setFrame(0);
            hudSprite.setPosition(50, iconY);
            hudSprite.paint(graphics);
            textBuffer.setLength(0);
            textBuffer.append(lives);
            drawDigits(textBuffer.toString(), 60, digitY, graphics);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // Right-aligns the score. A 4-digit score with 6-pixel digits starts at 128 - 5 × 6 =
            // 98 and, at 7 pixels a digit, ends at 126.
            int scoreX = 128 - (textBuffer.length() + 1) * digitWidth;
            drawDigits(textBuffer.toString(), scoreX, digitY, graphics);
            needsHudRefresh = false;
        }
        // The bottom two HUD rows are redrawn on every paint for the bars.
        graphics.setClip(0, 0, 128, hudTop);
        graphics.fillRect(0, hudTop - 2, 128, 2);
        // remaining time bar, scaled to the 128 pixel width
        int timeBar = (timeRemaining << 7 << 7) / 11520000 << 14 >> 7 >> 7;
        // At 90000 ms the bar is (90000 << 14) / 11520000 = 128 pixels, and at 45000 ms it is 64;
        // the trailing shifts leave the value unchanged.
        graphics.setColor(0xffff00);
        graphics.fillRect(0, hudTop - 2, timeBar, 2);
        if(powerUpActive)
        {
            graphics.fillRect(0, hudTop - 1, 128, 1);
            // Power bar: 10000 ms gives (10000 << 14) / 1280000 = 128 pixels, and it shrinks as
            // `powerUpTimer` counts down.
            int powerBar = (powerUpTimer << 7 << 7) / 1280000 << 14 >> 7 >> 7;
            graphics.setColor(49344);
            graphics.fillRect(0, hudTop - 1, powerBar, 1);
        }
        // The playfield is clipped below the HUD. The offscreen image supplies the level colour
        // and the picture in each claimed rectangle.
        graphics.setClip(0, hudTop, 128, 128);
        graphics.setColor(1118481);
        graphics.fillRect(0, hudTop, 128, 128);
        graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(15735054);
        board.drawBorder(graphics);
        graphics.setColor(0xffffff);
        if(powerUpActive)
        {
            // While the power-up lasts, the trail is drawn dotted in the power-up colour.
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.setColor(49344);
        }
        board.drawTrail(graphics);
        graphics.setColor(15735054);
        graphics.drawRect(0, 0, 127, 127);
        if(markerX != -1979)
        {
            markerSprite.setFrame(markerType);
            markerSprite.setPosition(markerX - markerHalfWidth, markerY - markerHalfHeight);
            markerSprite.paint(graphics);
        }
        graphics.setClip(0, 0, 128, 128);
        // The player is drawn centred on (`playerX`, `playerY`) from the frame set chosen by
        // `playerDirection`, cycling with `animFrame`. A ring around it marks an active power-up.
        if(!keyPressedFlag)
        {
            for(int i = 0; i < 8; i++)
            {
                if(animFrame % 18 != i)
                {
                    if(animFrame % 18 > 7)
                    {
                        if(playerDirection == 0)
                            graphics.drawImage(frameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(playerDirection == 3)
                            graphics.drawImage(flippedFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(playerDirection == 2)
                            graphics.drawImage(mirroredFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(playerDirection == 1)
                            graphics.drawImage(rotatedFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else
                if(animFrame % 17 < 7)
                {
                    System.out.println("---------count 2= " + animFrame);
                    if(playerDirection == 0)
                        graphics.drawImage(frameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    if(playerDirection == 3)
                        graphics.drawImage(flippedFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    if(playerDirection == 2)
                        graphics.drawImage(mirroredFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    if(playerDirection == 1)
                        graphics.drawImage(rotatedFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                } else
                if(gameState == 0)
                {
                    graphics.drawImage(frameImages[5], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if(powerUpActive)
                {
                    graphics.setColor(49344);
                    graphics.drawArc(playerX - spriteHalfWidth - 6, playerY - spriteHalfHeight - 1, spriteWidth + 15, spriteHeight, 0, 360);
                }
            }
        } else
        if(keyPressedFlag)
        {
            for(int i = 0; i < 8; i++)
            {
                if(animFrame % 18 != i)
                {
                    if(animFrame % 18 > 7)
                    {
                        if(playerDirection == 0)
                            graphics.drawImage(frameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(playerDirection == 3)
                            graphics.drawImage(flippedFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(playerDirection == 2)
                            graphics.drawImage(mirroredFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(playerDirection == 1)
                            graphics.drawImage(rotatedFrameImages[animFrame % 18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else
                if(animFrame % 17 < 7)
                {
                    System.out.println("---------count 2= " + animFrame);
                    if(playerDirection == 0)
                        graphics.drawImage(frameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    if(playerDirection == 3)
                        graphics.drawImage(flippedFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    if(playerDirection == 2)
                        graphics.drawImage(mirroredFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                    if(playerDirection == 1)
                        graphics.drawImage(rotatedFrameImages[18], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                } else
                if(gameState == 0)
                {
                    graphics.drawImage(frameImages[5], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if(powerUpActive)
                {
                    graphics.setColor(49344);
                    graphics.drawArc(playerX - spriteHalfWidth - 6, playerY - spriteHalfHeight - 1, spriteWidth + 15, spriteHeight, 0, 360);
                }
            }
        }
        // The back button is drawn during play, pause and state 18; `pointerReleased` treats a
        // release over it as the right soft key.
        if((gameState == PLAY_MODE || gameState == PAUSE_MODE || gameState == 18) && XonixAssault.backImage != null)
            graphics.drawImage(XonixAssault.backImage, 128 - XonixAssault.backImage.getWidth(), 128 - XonixAssault.backImage.getHeight(), 0);
        if(touchEnabled)
            drawSoftLabelRightOfCanvas(graphics);
        drawMissiles(graphics);
        drawEnemies(graphics);
        drawParticles(graphics);
        // Popups show their value, rise 2 pixels per paint and are freed after 8 paints.
        int length = popupX.length;
        graphics.setColor(0xffffff);
        for(int i = 0; i < length; i++)
        {
            if(popupX[i] != -1979)
            {
                int x = popupX[i];
                int y = popupY[i];
                textBuffer.setLength(0);
                textBuffer.append(popupText[i]);
                graphics.drawString(textBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                popupY[i] -= 2;
                popupTimer[i]--;
                if(popupTimer[i] <= 0)
                    popupX[i] = -1979;
            }
        }
    }

/**
 * Three passes: screens built on the play view, then paintState's menu screens, then the
 * full-screen splash, loading and sound prompt. Centred images sit on (64, 64) of the fixed
 * 128×128 layout.
 */
public final void paint(Graphics graphics)
{
    graphics.setFont(font);
    switch(gameState)
    {
    case PLAY_MODE:
    case PAUSE_MODE:
    case 18:
        paintGame(graphics);
        break;

    case LEVELDONE_MODE:
        paintGame(graphics);
        graphics.setClip(0, 0, 128, 128);
        System.out.println("in paintLevelDone imgPicture=====" + pictureShown + " imgPicture " + pictureImage);
        if(pictureImage != null && pictureShown)
        {
            graphics.drawImage(pictureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.setColor(0xffffff);
            // `level` was raised when the level was cleared, so 6 here means the level at index 5
            // was finished, and a message replaces the level-up image.
            if(level == 6)
                drawCenteredLabel(graphics, loadString("32"));
            else
                graphics.drawImage(levelUpImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            drawLeftSoftKey(graphics);
        }
        // `musicPlayer` is null only after `stopMusic`, so the tune starts on the first paint of
        // this screen and later repaints do not restart it.
        if(musicPlayer == null)
            playMusic("/levelcomplete.mid", -1);
        break;

    case 12:
        paintGame(graphics);
        graphics.drawImage(levelFailedImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        drawLeftSoftKey(graphics);
        break;

    case 13:
        // `stopMusic` runs on every paint of the ready screen, so no music plays while it waits.
        stopMusic();
        paintGame(graphics);
        if(touchEnabled)
        {
            drawCenteredLabel(graphics, "Press 5 to Start");
            break;
        }
        drawCenteredLabel(graphics, loadString("27"));
        break;

    // State 14 shows a message on the backdrop with a right soft-key label, which
    // `handleKeyAction` answers.
    case 14:
        clearBackground(graphics);
        graphics.setClip(0, 0, 128, 128);
        drawCenteredLabel(graphics, loadString("31"));
        textBuffer.setLength(0);
        textBuffer.append(loadString("3"));
        drawSoftLabel(graphics, textBuffer.toString().toLowerCase(), false);
        break;

    case GAME_OVER_MODE:
        paintGame(graphics);
        // Game-over music plays once; the 1 is the loop count.
        if(musicPlayer == null)
            playMusic("/gameover.mid", 1);
        graphics.setClip(0, 0, 128, 128);
        textBuffer.setLength(0);
        textBuffer.append(loadString("3"));
        graphics.drawImage(gameOverImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftLabel(graphics, textBuffer.toString().toLowerCase(), false);
        break;

    default:
        break;
    }
    paintState(graphics);
    switch(gameState)
    {
    case INITIAL_STATE:
    case 2:
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        if(background != null)
            graphics.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(255, 255, 102);
        return;

    case 16:
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        if(background != null)
            graphics.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        // The bar shows only while frames are still loading; at the last frame it is no longer
        // drawn.
        if(frameCount > 0 && frameIndex < frameCount - 1)
        {
            graphics.setColor(0x333333);
            graphics.fillRect(0, 128 - lineHeight - 2, 128, lineHeight + 2);
            // loading progress, scaled to the 128 pixel width
            int barWidth = (frameIndex << 8 << 8) / (frameCount - 1 << 8) << 15 >> 8 >> 8;
            // The bar width is `frameIndex` × 128 / (`frameCount` - 1). With 18 frames and
            // `frameIndex` 8, (8 << 16) / (17 << 8) = 120, then 120 << 15 >> 16 = 60 pixels.
            graphics.setColor(7, 28, 55);
            graphics.fillRect(0, 128 - lineHeight - 2, barWidth, lineHeight + 2);
            graphics.setColor(0xffffff);
            drawCenteredOnCanvas(loadString("26"), 128 - lineHeight - 1, graphics, this);
            graphics.setClip(0, 0, barWidth, 128);
            graphics.setColor(0xffffff);
            drawCenteredOnCanvas(loadString("26"), 128 - lineHeight - 1, graphics, this);
            graphics.setColor(0);
            graphics.drawRect(0, 128 - lineHeight - 2, 128, lineHeight + 2);
        }
        break;

    case 19:
    {
        // Sound prompt: a question in the middle, with the two soft-key choices at the bottom left
        // and right.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        drawCenteredText(loadString("33"), (128 - lineHeight) / 2, graphics);
        textBuffer.setLength(0);
        textBuffer.append(loadString("34"));
        String text = textBuffer.toString();
        graphics.drawString(text, graphics.getClipX() + 3, 128 - lineHeight - 1, Graphics.TOP | Graphics.LEFT);
        textBuffer.setLength(0);
        textBuffer.append(loadString("35"));
        drawRightAlignedText(textBuffer.toString(), 128 - lineHeight - 1, graphics);
        return;
    }

    default:
        break;
    }
}

    /**
     * Defaults used when no settings can be read: sound and music on, effect level 25 and music
     * level 50.
     */
    private static void resetSettings()
    {
        soundEnabled = true;
        musicVolume = 25;
        musicEnabled = true;
        effectVolume = 50;
    }

/**
 * Overwrites record 1 of store A with `pictureCount`, `soundEnabled`, `musicVolume`,
 * `musicEnabled` and `effectVolume`, in the order the constructor reads them. The store is opened
 * without create, so nothing is written until it exists; any failure is ignored.
 */
private static void saveSettings()
{
    try
    {
        settingsStore = RecordStore.openRecordStore("A", false);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeInt(pictureCount);
        dos.writeBoolean(soundEnabled);
        dos.writeByte(musicVolume);
        dos.writeBoolean(musicEnabled);
        dos.writeByte(effectVolume);
        
        byte[] data = baos.toByteArray();
        settingsStore.setRecord(1, data, 0, data.length);
        settingsStore.closeRecordStore();
    }
    catch(Exception e) { }
}

/**
 * Replaces store C with one record holding `level`, `levelStartScore` and `lives`. Deleting the
 * store first keeps it to a single record, which the continue code reads as the first in its
 * enumeration. A failure deletes the store, so no partial save remains. The second close in
 * finally throws after a normal close and is swallowed.
 */
private void saveGame()
{
    ByteArrayOutputStream baos;
    DataOutputStream dos;
    deleteSave();
    try
    {
        scoreStore = RecordStore.openRecordStore("C", true);
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeInt(level);
        dos.writeInt(levelStartScore);
        dos.writeInt(lives);
        byte data[] = baos.toByteArray();
        scoreStore.addRecord(data, 0, data.length);
        scoreStore.closeRecordStore();
    }
    catch(Exception e)
    {
        deleteSave();
    }
    finally
    {
        if(scoreStore != null)
            try
            {
                scoreStore.closeRecordStore();
            }
            catch(Exception e) { }
    }
}

    private static void deleteSave()
    {
        // A missing store C is ignored.
        try
        {
            RecordStore.deleteRecordStore("C");
        }
        catch(Exception e) { }
    }

    /**
     * True when store C exists and holds at least one record. Opening without create throws when
     * the store is absent, which yields false. `scoreStore` is cleared on every path.
     */
    private static boolean hasSavedGame()
    {
        boolean result = false;
        try
        {
            scoreStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = scoreStore.enumerateRecords(null, null, false);
            result = re.numRecords() > 0;
            System.out.println(" retval============= " + result);
            scoreStore.closeRecordStore();
            scoreStore = null;
            System.gc();
        }
        catch(Exception e)
        {
            result = false;
            System.out.println(" retval==ecxep=========== " + result + " " + e.toString());
        }
        if(scoreStore != null)
            try
            {
                scoreStore.closeRecordStore();
            }
            catch(Exception e) { }
        scoreStore = null;
        System.gc();
        return result;
    }

    private void clearScoreLists() {
        levelNames.removeAllElements();
        levelScores.removeAllElements();
    }

    /**
     * Fills the table with five default entries, sorted highest first.
     */
    private void loadDefaultScores() {
        clearScoreLists();
        addScore("SPIRE", 1000);
        addScore("SPIRE", 5000);
        addScore("SPIRE", 10000);
        addScore("SPIRE", 15000);
        addScore("SPIRE", 20000);
        sortScores(levelScores, levelNames);
    }

    private void addScore(String name, int value) {
        levelNames.addElement(name);
        levelScores.addElement(new Integer(value));
    }

/**
 * Sorts scores highest first by comparing each position with every later one and swapping on a
 * larger score, moving the name at the same index along. [1000, 5000, 3000] becomes [5000, 1000,
 * 3000], then [5000, 3000, 1000]. Equal scores are not swapped. Entries past the fifth are then
 * removed.
 */
private void sortScores(Vector scores, Vector names)
{
    for(int i = 0; i < scores.size() - 1; i++)
    {
        for(int j = i + 1; j < scores.size(); j++)
        {
            Integer scoreA = (Integer)scores.elementAt(i);
            Integer scoreB = (Integer)scores.elementAt(j);
            if(scoreB.intValue() > scoreA.intValue())
            {
                Object nameA = names.elementAt(i);
                scores.setElementAt(scoreB, i);
                names.setElementAt(names.elementAt(j), i);
                scores.setElementAt(scoreA, j);
                names.setElementAt(nameA, j);
                System.gc();
            }
        }

    }

    // keep only the best five entries
    if(scores.size() > 5)
    {
        do
        {
            scores.removeElementAt(5);
            names.removeElementAt(5);
        } while(scores.size() > 5);
    }
}
    /**
     * Replaces the defaults with the entries of store B, each record a UTF name followed by an int
     * score, sorted and trimmed to five. A missing or empty store leaves the defaults in place.
     * The streams and the store are closed on every path.
     */
    private void loadScores()
    {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dais = null;
        try
        {
            store = RecordStore.openRecordStore("B", false);
            if(store.getNumRecords() > 0)
            {
                clearScoreLists();
                try
                {
                    RecordEnumeration re = store.enumerateRecords(null, null, false);
                    do
                    {
                        byte raw[] = store.getRecord(re.nextRecordId());
                        bais = new ByteArrayInputStream(raw);
                        dais = new DataInputStream(bais);
                        dais.reset();
                        addScore(dais.readUTF(), dais.readInt());
                        bais = null;
                        dais = null;
                    } while(re.hasNextElement());
                    System.gc();
                    sortScores(levelScores, levelNames);
                }
                catch(RecordStoreNotOpenException e) { }
            }
        }
        catch(IOException e) { }
        catch(RecordStoreException e) { }
        finally
        {
            if(dais != null)
                try
                {
                    dais.close();
                }
                catch(IOException _ex1) { }
            if(bais != null)
                try
                {
                    bais.close();
                }
                catch(IOException _ex1) { }
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(RecordStoreException _ex1) { }
        }
    }

    /**
     * Advances each live particle: its position moves by a tenth of its velocity, then the
     * velocity grows by its acceleration, and the slot is freed once its life reaches 0. A
     * particle with velocity 16 and acceleration 1 moves 1 pixel, then 1 again at 17, and reaches
     * 2 pixels per step only at 20.
     */
    private static void updateParticles()
    {
        int i = 0;
        do
        {
            if(i >= particleX.length)
                return;
            if(particleX[i] != -1979)
                if(particleLife[i] <= 0)
                {
                    particleX[i] = -1979;
                } else
                {
                    particleLife[i]--;
                    particleX[i] += particleVelX[i] / 10;
                    particleY[i] += particleVelY[i] / 10;
                    particleVelX[i] += particleAccX[i];
                    particleVelY[i] += particleAccY[i];
                }
            i++;
        } while(true);
    }

    /**
     * Draws each live particle as a filled square centred on its position.
     */
    private static void drawParticles(Graphics graphics)
    {
        for(int i = 0; i < particleX.length; i++)
            if(particleX[i] != -1979)
            {
                graphics.setColor(particleColor[i]);
                int offset = particleSize[i] / 2;
                graphics.fillRect(particleX[i] - offset, particleY[i] - offset, particleSize[i], particleSize[i]);
            }

    }

    /**
     * Emits 16 particles, with count running from 15 down to 0, each in the first free slot of the
     * pool; once the pool is full, the rest are skipped. Each axis gets a velocity from -24 to 24
     * in steps of 8, and an acceleration that pushes the same way, with zero counted as negative.
     * Each particle lives 5 to 9 steps.
     */
    private static void spawnParticles(int x, int y, int color, int size)
    {
        int count = 15;
        while(count >= 0)
        {
            int velX = randomSign(4) << 3;
            int velY = randomSign(4) << 3;
            int slot = 0;
            while(slot < particleX.length) 
            {
                if(particleX[slot] != -1979)
                {
                    slot++;
                    continue;
                }
                particleX[slot] = x;
                particleY[slot] = y;
                particleVelX[slot] = velX;
                particleVelY[slot] = velY;
                particleAccX[slot] = velX <= 0 ? -1 : 1;
                particleAccY[slot] = velY <= 0 ? -1 : 1;
                particleSize[slot] = 2;
                particleColor[slot] = color;
                particleLife[slot] = 5 + randomInt(5);
                break;
            }
            count--;
        }
    }

	/**
	 * Returns null when the image cannot be created, so callers and paint check for null before
	 * drawing.
	 */
	private static Image loadImage(String filePath) {
		Image image = null;
		System.gc();
		try {
			image = Image.createImage(filePath);
		} catch (Throwable e) {
		}
		System.gc();
		return image;
	}

    /**
     * Cuts the image into `frameCount` equal frames across one row. Any failure, including a null
     * image, returns null.
     */
    private static Sprite createSprite(Image image, int frameCount, int rowCount)
    {
        Sprite sprite = null;
        try
        {
            int frameWidth = image.getWidth() / frameCount;
            int frameHeight = image.getHeight();
            sprite = new Sprite(image, frameWidth, frameHeight);
        }
        catch(Exception e) { }
        return sprite;
    }
	/**
	 * Breaks text into lines at spaces and newlines, wherever the text reaches 102 pixels. At each
	 * break character, the width from `lineStart` is measured. If it fits, a newline closes the
	 * line, and a space just becomes the latest break point. If it overflows, the line ends at the
	 * previous space. The tail is added whole when it fits, or split once at the last space.
	 */
	private static Vector wrapText(String text, int maxWidth) {
		char[] chars = text.toCharArray();
		Vector lines = new Vector();
		int lineStart = 0;
		int lastSpace = 0;
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			if (chars[i] == ' ' || chars[i] == '\n') {
				int lineWidth = font.charsWidth(chars, lineStart, i - lineStart);
				if (lineWidth < 102)
					if (chars[i] == '\n') {
						lines.addElement(new String(chars, lineStart, i
								- lineStart));
						lineStart = i + 1;
						lastSpace = lineStart;
					} else {
						lastSpace = i;
					}
				else {
					String lineStr = new String(chars, lineStart, lastSpace
							- lineStart);
					lines.addElement(lineStr);
					lineStart = lastSpace + 1;
					lastSpace = i;
					// Stepping i back re-examines the newline against the new line start, so a
					// hard break still takes effect after a wrap.
					if (chars[i] == '\n')
						i--;
				}
			}
		}
		if (lineStart < length
				&& font.charsWidth(chars, lineStart, chars.length - lineStart) < 102) {
			lines.addElement(new String(chars, lineStart, length - lineStart));
		} else if (lineStart < length) {
			String firstLine = new String(chars, lineStart, lastSpace
					- lineStart);
			lines.addElement(firstLine);
			String remaining = new String(chars, lastSpace + 1, chars.length
					- lastSpace - 1);
			lines.addElement(remaining);
		}
		System.gc();
		return lines;
	}

	/**
	 * Reads a text resource character by character into `textBuffer`, re-encodes it with the
	 * platform encoding, and decodes the bytes as UTF-8 with `decodeUtf8`. Returns whether the
	 * read finished; after a failure, `textBuffer` holds whatever was read.
	 */
	private boolean loadTextFile(String filePath) {
		boolean success = false;
		textBuffer.setLength(0);
		try {
			InputStream is = getClass().getResourceAsStream(filePath);
			InputStreamReader reader = new InputStreamReader(is);
			int ch = reader.read();
			while (ch != -1) {
				textBuffer.append((char) ch);
				ch = reader.read();
			}
			reader.close();
			success = true;
			System.gc();
		} catch (Exception e) {
		}
		String raw = textBuffer.toString();
		String decoded = decodeUtf8(raw.getBytes());
		textBuffer.setLength(0);
		textBuffer.append(decoded);
		System.gc();
		return success;
	}
	/**
	 * Returns a value from -3 to 3, with the sign following `nextInt`.
	 */
	private static int randomSign(int range)
		    {
		        return random.nextInt() % 4;
		    }

	/**
	 * Returns 0 to `bound` - 1; the absolute value keeps negative `nextInt` remainders in range.
	 */
	private static int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

    /**
     * Keeps `playerStarted` in step with the two effect players' STARTED and END_OF_MEDIA events;
     * `playSound` reads it to drop a new effect while one is playing.
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        if(event == PlayerListener.STARTED)
        {
            for(int i = 0; i < 2; i++)
                if(player == players[i])
                    playerStarted[i] = true;

        }
        if(event == PlayerListener.END_OF_MEDIA)
        {
            for(int i = 0; i < 2; i++)
                if(player == players[i])
                    playerStarted[i] = false;

        }
    }

    /**
     * Plays effect `soundId` (0 is /e.wav, 1 is /b.wav) on player `slot` when sound is on. While
     * any effect player is marked started and `soundCooldown` is not negative, the call is
     * dropped. A slot holding another file is closed and rebuilt; a slot holding the same file is
     * stopped and rewound, so repeats reuse the player.
     */
    private void playSound(int slot, int soundId, int i)
    {
        if(!soundEnabled)
            return;
        String sound;
        sound = soundId == 0 ? "/e.wav" : soundId == 1 ? "/b.wav" : "";
        try
        {
            for(int j = 0; j < 2; j++)
                if(players[j] != null && playerStarted[j] && soundCooldown >= 0)
                    return;

            if(playerSources[slot] != sound && players[slot] != null)
            {
                stopPlayer(players[slot]);
                Player player = players[slot];
                player.close();
                players[slot] = null;
            }
            if(players[slot] == null)
            {
                playerSources[slot] = sound;
                players[slot] = Manager.createPlayer(getClass().getResourceAsStream(sound), "audio/x-wav");
                players[slot].addPlayerListener(this);
                players[slot].realize();
                players[slot].prefetch();
            } else
            {
                stopPlayer(players[slot]);
                players[slot].setMediaTime(0L);
            }
            VolumeControl vc = (VolumeControl)players[slot].getControl("VolumeControl");
            // Effect players take `musicVolume` as their level.
            vc.setLevel(musicVolume);
            players[slot].start();
            soundCooldown = 0;
        }
        catch(Exception e) { }
    }

	/**
	 * Replaces the music player with a MIDI player for `fileName`, set to `effectVolume` and loop
	 * count `p`, where -1 loops without end. Does nothing while music is off; failures are
	 * printed.
	 */
	private void playMusic(String fileName, int p) {
        if(!musicEnabled)
        {
			return;
		}
		VolumeControl vc;
		InputStream is;
		stopMusic();
		try {
			is = getClass().getResourceAsStream(fileName);
			musicPlayer = Manager.createPlayer(is, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			if (musicPlayer != null) {
				vc = (VolumeControl) musicPlayer
						.getControl("VolumeControl");
				vc.setLevel(effectVolume);
			}
			musicPlayer.setLoopCount(p);
			musicPlayer.start();
		} catch (Exception exc) {
			System.out.println(exc);
		}
	}

	/**
	 * Stops, releases and closes the music player and sets the field to null; paint reads that
	 * null to tell that a screen's tune has not yet started.
	 */
	final void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops a started player and spins until it leaves STARTED, so a following `setMediaTime` or
	 * `close` acts on a stopped player.
	 */
	private static void stopPlayer(Player player) {
        if(player == null)
            return;
        if(player.getState() == Player.STARTED)
            try
            {
                player.stop();
            }
            catch(Exception e) { }
        while(player.getState() == Player.STARTED);
	}

    // -1979 marks an unused slot
    private static void fillInvalid(int[] array)
    {
        int length = array.length;
        for(int i = 0; i < length; i++)
            array[i] = -1979;

    }

	/**
	 * Builds the `HighScoreCanvas`, passing this canvas, the font and the soft-key codes -6 and
	 * -7. Its height is the largest multiple of `lineHeight` up to 108: `lineHeight` 13 gives 8 ×
	 * 13 = 104, centred from y (128 - 104) / 2 = 12. The field settings that follow shape its
	 * layout and colours.
	 */
	private void createOptionsMenu() {
		int itemHeight = 108 / lineHeight * lineHeight;
		optionsMenu = new HighScoreCanvas("HotCollection", this, font, -6, -7, 1, -5,
				(128 - itemHeight) / 2, 118, itemHeight);
		optionsMenu.setLabelY(3 * font.getHeight());
		optionsMenu.fieldX += 5;
		optionsMenu.fieldWidth -= 10;
		optionsMenu.field2X += 5;
		optionsMenu.field2Width -= 10;
		optionsMenu.setLabel2Y(optionsMenu.fieldY + 6 + font.getHeight());
		optionsMenu.labelColor = 0xffffff;
		optionsMenu.field2Color = 0xffffff;
		optionsMenu.contentX = 10;
		optionsMenu.contentY = 64 + 2 * font.getHeight();
		optionsMenu.contentWidth = 108;
		optionsMenu.highlightColor = 0xdf8225;
	}

	/**
	 * Paints the score screen backdrop and its title, right-aligned in a clip that starts 20
	 * pixels left of `optionsMenu`'s `offsetX`, is as wide as its table, and sits just above
	 * `offsetY`. `optionsMenu` must exist when this runs.
	 */
	public final void paintTitle(Graphics graphics) {
		clearBackground(graphics);
		int titleHeight = lineHeight + 1;
		int titleY = optionsMenu.offsetY - titleHeight;
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(176, 6, 6);
		graphics.fillRect(0, 0, 128, 128);
		graphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		String s = getLocalizedString("8");
		int titleX = optionsMenu.offsetX - 20;
		int titleWidth = optionsMenu.tableWidth;
		graphics.setClip(titleX, 0, titleWidth, 128);
		textBuffer.setLength(0);
		textBuffer.append(s.toLowerCase());
		graphics.setColor(0xffffff);
		graphics.setFont(font);
		drawRightAlignedText(textBuffer.toString(), titleY + 3 + 1, graphics);
	}

    /**
     * Draws a black box inside a white outline, inset one pixel from the given bounds.
     */
    public final void paintBox(Graphics graphics, int xPos, int yPos, int width, int height)
    {
        graphics.setColor(0);
        graphics.fillRect(xPos + 2, yPos + 2, width - 3, height - 3);
        graphics.setColor(0xffffff);
        graphics.drawRect(xPos + 1, yPos + 1, width - 2, height - 2);
        graphics.setColor(0xffffff);
    }

    /**
     * The score screen's soft keys use the same bar as the game's own screens.
     */
    public final void paintLeftSoftKey(Graphics g, String label)
    {
        drawSoftLabel(g, label, true);
    }

    public final void paintRightSoftKey(Graphics g, String label)
    {
        drawSoftLabel(g, label, false);
    }

    /**
     * Every row is drawn white, whether selected or not.
     */
    public final void setRowColor(Graphics graphics, boolean isSelected)
    {
        graphics.setColor(0xffffff);
    }

    /**
     * Maps label indices 0 to 12 to string-table keys through the cache; any other index gives
     * null.
     */
    public final String getLabel(int index)
    {
        switch(index)
        {
        case 0:
            return getLocalizedString("39");

        case 1:
            return getLocalizedString("38");

        case 2:
            return getLocalizedString("40");

        case 3:
            return getLocalizedString("41");

        case 4:
            return getLocalizedString("37");

        case 5:
            return getLocalizedString("42");

        case 6:
            return getLocalizedString("43");

        case 7:
            return getLocalizedString("44");

        case 8:
            return getLocalizedString("45");

        case 9:
            return getLocalizedString("46");

        case 10:
            return getLocalizedString("18");

        case 11:
            return getLocalizedString("47");

        case 12:
            return getLocalizedString("48");

        default:
            return null;
        }
    }

    /**
     * Returns from the score screen to this canvas and the main menu with the scores row selected,
     * dropping the score canvas.
     */
    public final void showMainMenu()
    {
        Display.getDisplay(XonixAssault.instance).setCurrent(this);
        optionsMenu = null;
        System.gc();
        menuSelection = 4;
        startLevel();
    }
    
    /**
     * Adds to the score and flags the HUD for redraw.
     */
    private static void addScoreBonus(int i)
    {
        score += i;
        needsHudRefresh = true;
    }

/**
 * Only a step still in play costs a life. At zero lives the game ends: lives go back to 3 and the
 * game is saved, so resuming restarts the level with full lives and its starting score. The save
 * lasts until game over is left with the right soft key. With lives left, state 12 waits for
 * select, which rebuilds the level.
 */
private void loseLife()
{
    if(gameState != PLAY_MODE)
        return;
    if(--lives == 0)
    {
        gameState = GAME_OVER_MODE;
        lives = 3;
        saveGame();
        return;
    }
    gameState = 12;
}


/**
 * Draws the touch arrows: all four on play screens, and only left and right on the help and
 * picture screens. Each arrow is drawn in its pressed form when `touchZone` names it.
 */
private void drawSoftLabelRightOfCanvas(Graphics graphics)
{
    if(gameState != HELP_MODE && gameState != PICTURE_VIEW_MODE)
    {
        if(touchZone == 2)
        {
            if(XonixAssault.downPressedImage != null)
                graphics.drawImage(XonixAssault.downPressedImage, 52, 128 - XonixAssault.downPressedImage.getHeight(), 0);
        } else
        if(XonixAssault.downImage != null)
            graphics.drawImage(XonixAssault.downImage, 52, 128 - XonixAssault.downImage.getHeight(), 0);
        if(touchZone == 1)
        {
            if(XonixAssault.upPressedImage != null)
                graphics.drawImage(XonixAssault.upPressedImage, 69, 0, 0);
        } else
        if(XonixAssault.upImage != null)
            graphics.drawImage(XonixAssault.upImage, 69, 0, 0);
        if(touchZone == 3)
        {
            if(XonixAssault.leftPressedImage != null)
                graphics.drawImage(XonixAssault.leftPressedImage, 0, 64, 0);
        } else
        if(XonixAssault.leftImage != null)
            graphics.drawImage(XonixAssault.leftImage, 0, 64, 0);
        if(touchZone == 4)
        {
            if(XonixAssault.rightPressedImage != null)
                graphics.drawImage(XonixAssault.rightPressedImage, 128 - XonixAssault.rightPressedImage.getWidth(), 64, 0);
        } else
        if(XonixAssault.rightImage != null)
            graphics.drawImage(XonixAssault.rightImage, 128 - XonixAssault.rightImage.getWidth(), 64, 0);
    } else
    {
        if(touchZone == 3)
        {
            if(XonixAssault.leftPressedImage != null)
                graphics.drawImage(XonixAssault.leftPressedImage, 0, 64, 0);
        } else
        if(XonixAssault.leftImage != null)
            graphics.drawImage(XonixAssault.leftImage, 0, 64, 0);
        if(touchZone == 4)
        {
            if(XonixAssault.rightPressedImage != null)
                graphics.drawImage(XonixAssault.rightPressedImage, 128 - XonixAssault.rightPressedImage.getWidth(), 64, 0);
        } else
        if(XonixAssault.rightImage != null)
            graphics.drawImage(XonixAssault.rightImage, 128 - XonixAssault.rightImage.getWidth(), 64, 0);
    }
}

 /**
  * Places `level` + 1 enemies, at most 12, at random points kept a sprite size away from the
  * playfield edges, each moving on a random diagonal. With `playerWidth` 8, x is `randomInt(110)`
  * + 5, so from 5 to 114. On level 2 the bound is 3 and the tier is 3, so enemy 2 becomes the
  * bonus kind and is placed using the enemy sprite's sizes.
  */
 private void spawnEnemies()
{
    fillInvalid(enemyX);
    int tier = level % 3 + 1;
    int bound = Math.min(level + 1, enemyX.length);
    int i = 0;
    do
    {
        if(i >= bound)
            break;
        enemyX[i] = randomInt(128 - 2 * (playerWidth + 1)) + playerHalfWidth + 1;
        enemyY[i] = randomInt((128 - hudTop) - 2 * (playerHeight + 1)) + playerHalfHeight + 1 + hudTop;
        enemyDirection[i] = randomInt(4) + 4;
        System.out.println("----- direction---1st---" + enemyDirection[i]);
        enemyKind[i] = 0;
        // every third level the last enemy is the bonus kind
        if(tier == 3 && i == bound - 1)
        {
            enemyX[i] = randomInt(128 - 2 * (enemyWidth + 1)) + enemyHalfWidth + 1;
            enemyY[i] = randomInt((128 - hudTop) - 2 * (enemyHeight + 1)) + enemyHalfHeight + 1 + hudTop;
            enemyDirection[i] = randomInt(4) + 4;
            System.out.println("-----direction---2nd----" + enemyDirection[i]);
            enemyKind[i] = 1;
        }
        i++;
    } while(true);
}
    /**
     * Counts live enemies whose hit box, the player-sprite size centred on the enemy, overlaps any
     * rectangle in `area`. `updateTerritory` uses the counts to choose which side of a finished
     * trail to claim.
     */
    private static int countEnclosedEnemies(Vector area)
    {
        int count = 0;
        for(int i = enemyX.length - 1; i >= 0; i--)
            if(enemyX[i] != -1979)
            {
                scratchRect.x1 = enemyX[i] - playerHalfWidth;
                scratchRect.y1 = enemyY[i] - playerHalfHeight;
                scratchRect.x2 = enemyX[i] + playerHalfWidth;
                scratchRect.y2 = enemyY[i] + playerHalfHeight;
                if(Territory.overlapsRect(area, scratchRect))
                    count++;
            }

        return count;
    }
    /**
     * Moves each live enemy one pixel along its direction after handling bonus volleys and
     * bounces. The first enemy found touching the trail without a power-up costs a life and ends
     * the pass.
     */
    private void moveEnemies()
{
    for(int enemyIndex = enemyX.length - 1; enemyIndex >= 0; enemyIndex--)
    {
        if(enemyX[enemyIndex] != -1979)
        {
            if(enemyKind[enemyIndex] == 1)
            {
                // Bonus volley cycle. When the timer ends in phase 0, the enemy fires four
                // missiles (up, left, down and right) and enters phase 1 for 1000 ms. When phase 1
                // ends, it waits 5000 ms in phase 0 before firing again. The timer and phase are
                // shared fields, not per enemy.
                if(spawnTimer <= 0)
                {
                    if(bonusPhase == 0)
                    {
                        spawnTimer = 1000;
                        bonusPhase = 1;
                        addMissile(enemyX[enemyIndex], enemyY[enemyIndex], 0);
                        addMissile(enemyX[enemyIndex], enemyY[enemyIndex], 1);
                        addMissile(enemyX[enemyIndex], enemyY[enemyIndex], 2);
                        addMissile(enemyX[enemyIndex], enemyY[enemyIndex], 3);
                    } else
                    {
                        spawnTimer = 5000;
                        bonusPhase = 0;
                    }
                } else
                {
                    spawnTimer -= 40;
                }
            }
            scratchRect.x1 = enemyX[enemyIndex] - playerHalfWidth;
            scratchRect.y1 = enemyY[enemyIndex] - playerHalfHeight;
            scratchRect.x2 = enemyX[enemyIndex] + playerHalfWidth;
            scratchRect.y2 = enemyY[enemyIndex] + playerHalfHeight;
            if(!powerUpActive && board.touchesTrail(scratchRect))
            {
                loseLife();
                return;
            }
            // More than one border hit reverses the enemy: 0 and 2, 1 and 3, 4 and 6, and 5 and 7
            // swap.
            int contactRegion = board.countBorderHits(scratchRect);
            if(contactRegion > 0)
            {
                if(contactRegion > 1)
                {
                    int rotatedDir;
                    switch(enemyDirection[enemyIndex])
                    {
                    case 0:
                        rotatedDir = 2;
                        break;

                    case 1:
                        rotatedDir = 3;
                        break;

                    case 2:
                        rotatedDir = 0;
                        break;

                    case 3:
                        rotatedDir = 1;
                        break;

                    case 4:
                        rotatedDir = 6;
                        break;

                    case 5:
                        rotatedDir = 7;
                        break;

                    case 6:
                        rotatedDir = 4;
                        break;

                    case 7:
                        rotatedDir = 5;
                        break;

                    default:
                        rotatedDir = -1;
                        break;
                    }
                    enemyDirection[enemyIndex] = rotatedDir;
                } else
                {
                    int rotatedDir;
                    int _dir = enemyDirection[enemyIndex];
                    // With one hit, a diagonal flips one axis. When `touchesBorder` is true the
                    // vertical part flips, so up-left (4) becomes down-left (7); when false the
                    // horizontal part flips, so 4 becomes up-right (5).
                    boolean isIn = board.touchesBorder(scratchRect);
                    switch(_dir)
                    {
                    case 4:
                        rotatedDir = isIn ? 7 : 5;
                        break;

                    case 5:
                        rotatedDir = isIn ? 6 : 4;
                        break;

                    case 6:
                        rotatedDir = isIn ? 5 : 7;
                        break;

                    case 7:
                        rotatedDir = isIn ? 4 : 6;
                        break;

                    default:
                        rotatedDir = -1;
                        break;
                    }
                    enemyDirection[enemyIndex] = rotatedDir;
                }
                System.out.println("----- nextdirection---1st---" + enemyDirection[enemyIndex]);
            }
            // the bonus enemy stands still while firing
            if(enemyKind[enemyIndex] != 1 || bonusPhase != 1)
            {
                switch(enemyDirection[enemyIndex])
                {
                case 0:
                    enemyY[enemyIndex]--;
                    break;

                case 1:
                    enemyX[enemyIndex]--;
                    break;

                case 2:
                    enemyY[enemyIndex]++;
                    break;

                case 3:
                    enemyX[enemyIndex]++;
                    break;

                case 4:
                    enemyX[enemyIndex]--;
                    enemyY[enemyIndex]--;
                    break;

                case 5:
                    enemyX[enemyIndex]++;
                    enemyY[enemyIndex]--;
                    break;

                case 6:
                    enemyX[enemyIndex]++;
                    enemyY[enemyIndex]++;
                    break;

                case 7:
                    enemyX[enemyIndex]--;
                    enemyY[enemyIndex]++;
                    break;

                default:
                    break;
                }
            }
            if(enemyFrame[enemyIndex] < 0)
            {
                enemyFrame[enemyIndex]++;
            } else
            {
                enemyFrame[enemyIndex] = 0;
            }
        }
    }
}

/**
 * Draws the bonus enemy with `enemySprites` and the rest with `playerSprites`, choosing the copy
 * by diagonal direction: 6 uses index 2, 5 index 1, 7 index 3 and 4 index 4. An enemy with any
 * other direction is not drawn.
 */
private static void drawEnemies(Graphics graphics)
{
    for(int i = enemyX.length - 1; i >= 0; i--)
        if(enemyX[i] != -1979)
            if(enemyKind[i] == 1)
            {
                if(enemyDirection[i] == 6)
                {
                    enemySprites[2].setFrame(enemyFrame[i]);
                    enemySprites[2].setPosition(enemyX[i] - enemyHalfWidth, enemyY[i] - enemyHalfHeight);
                    enemySprites[2].paint(graphics);
                } else
                if(enemyDirection[i] == 5)
                {
                    enemySprites[1].setFrame(enemyFrame[i]);
                    enemySprites[1].setPosition(enemyX[i] - enemyHalfWidth, enemyY[i] - enemyHalfHeight);
                    enemySprites[1].paint(graphics);
                } else
                if(enemyDirection[i] == 7)
                {
                    enemySprites[3].setFrame(enemyFrame[i]);
                    enemySprites[3].setPosition(enemyX[i] - enemyHalfWidth, enemyY[i] - enemyHalfHeight);
                    enemySprites[3].paint(graphics);
                } else
                if(enemyDirection[i] == 4)
                {
                    enemySprites[4].setFrame(enemyFrame[i]);
                    enemySprites[4].setPosition(enemyX[i] - enemyHalfWidth, enemyY[i] - enemyHalfHeight);
                    enemySprites[4].paint(graphics);
                }
            } else
            {
                if(enemyDirection[i] == 6)
                {
                    playerSprites[2].setFrame(enemyFrame[i]);
                    playerSprites[2].setPosition(enemyX[i] - playerHalfWidth, enemyY[i] - playerHalfHeight);
                    playerSprites[2].paint(graphics);
                } else
                if(enemyDirection[i] == 5)
                {
                    playerSprites[1].setFrame(enemyFrame[i]);
                    playerSprites[1].setPosition(enemyX[i] - playerHalfWidth, enemyY[i] - playerHalfHeight);
                    playerSprites[1].paint(graphics);
                } else
                if(enemyDirection[i] == 7)
                {
                    playerSprites[3].setFrame(enemyFrame[i]);
                    playerSprites[3].setPosition(enemyX[i] - playerHalfWidth, enemyY[i] - playerHalfHeight);
                    playerSprites[3].paint(graphics);
                } else
                if(enemyDirection[i] == 4)
                {
                    playerSprites[4].setFrame(enemyFrame[i]);
                    playerSprites[4].setPosition(enemyX[i] - playerHalfWidth, enemyY[i] - playerHalfHeight);
                    playerSprites[4].paint(graphics);
                }
            }
    
    }

/**
 * Picks the next marker interval from 5000 to 14999 ms, raising anything below 5000 to 5000.
 */
private static void resetBonusTimer()
{
    bonusTimer = randomInt(15000);
    if(bonusTimer < 5000)
        bonusTimer = 5000;
}
/**
 * Counts the marker interval down by 40 ms. At expiry, a shown marker is removed; otherwise a new
 * marker of type 0 to 3 appears on the highest-index live enemy with a burst of particles. A new
 * interval then starts. A shown marker is collected when the player is within one sprite size of
 * it or it lies inside claimed territory.
 */
private void updateMarker()
{
      bonusTimer -= 40;   
    if(bonusTimer <=0)
    {
        if(markerX != -1979)
        {
            markerX = -1979;
        } else
        {
            markerType = Math.abs(randomInt(4));
            markerX = -1979;
            int i = enemyX.length - 1;
            do
            {
                if(i < 0 || markerX != -1979)
                    break;
                if(enemyX[i] != -1979)
                {
                    markerX = enemyX[i];
                    markerY = enemyY[i];
                    spawnParticles(enemyX[i], enemyY[i], 0xFFFF, 16);
                    markerSprite.setFrame(markerType);
                }
                i--;
            } while(true);
        }
        resetBonusTimer();
    }
    if(markerX == -1979)
        return;
    int dx = Math.abs(playerX - markerX);
    int dy = Math.abs(playerY - markerY);
    if(dx <= spriteWidth && dy <= spriteHeight || territory.contains(markerX, markerY))
    {
        // Type 0 gives 500 points; type 1 an extra life and 50; type 2 a 10-second power-up and
        // 50. Type 3 adds 15000 ms only if the total stays under `LEVEL_TIME_LIMIT`, plus 50
        // either way: with 80000 ms left, 95000 is not under 90000, so no time is added.
        switch(markerType)
        {
        default:
            break;

        case 0:
            addScoreBonus(500);
            addPopup(markerX, markerY, 500);
            break;

        case 1:
            lives++;
            addScoreBonus(50);
            addPopup(markerX, markerY, 50);
            break;

        case 2:
            powerUpTimer = 10000;
            powerUpActive = true;
            addScoreBonus(50);
            addPopup(markerX, markerY, 50);
            break;

        case 3:
        	if((timeRemaining + 15000) < LEVEL_TIME_LIMIT)
			{
				timeRemaining += 15000;
			}
            addScoreBonus(50);
            addPopup(markerX, markerY, 50);
            break;
        }
        playSound(1, 1, 0);
        spawnParticles(markerX, markerY, 0xffff00, 16);
        markerX = -1979;
    }
}

    /**
     * Stores a missile in the highest free slot; with all 8 in use, the missile is dropped.
     */
    private static void addMissile(int x, int y, int direction)
    {
        for(int i = missileX.length - 1; i >= 0; i--)
        {
            if(missileX[i] == -1979)
            {
                missileX[i] = x;
                missileY[i] = y;
                missileDirection[i] = direction;
                return;
            }
        }
    }

/**
 * Moves each missile 3 pixels per step. A missile that leaves the screen or enters the HUD is
 * freed. Without a power-up, a missile closer than half a sprite to the player on both axes costs
 * a life and ends the pass.
 */
private void moveMissiles()
{
    for(int i = missileX.length - 1; i >= 0; i--)
    {
        if(missileX[i] == -1979)
            continue;
        switch(missileDirection[i])
        {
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
        int mx = missileX[i];
        int my = missileY[i];
        if(mx < 0 || mx > 128 || my < hudTop || my > 128)
        {
            missileX[i] = -1979;
        } else
        if(!powerUpActive)
        {
            int _dx = Math.abs(playerX - mx);
            int _dy = Math.abs(playerY - my);
            if(_dx < spriteHalfWidth && _dy < spriteHalfHeight)
            {
                loseLife();
                return;
            }
        }
    }

}
/**
 * Draws frame 6 centred on each live missile.
 */
private void drawMissiles(Graphics graphics)
{
    for(int i = missileX.length - 1; i >= 0; i--)
        if(missileX[i] != -1979)
            graphics.drawImage(frameImages[6], missileX[i], missileY[i], Graphics.HCENTER | Graphics.VCENTER);

}
    /**
     * Sets up the sound players and vectors, loads settings from store A or creates it with
     * defaults, and builds the main and pause menu labels. It then loads the scores and starts in
     * the splash state; the game thread itself starts in `showNotify`.
     */
    public GameScreen()
    {
        super(false);
        int initialDelay = initialTimer;
    	initPending = false;
    	levelNames = new Vector();
    	levelScores = new Vector();
        soundCooldown = 0;
        players = new Player[2];
        playerSources = new String[2];
        playerStarted = new boolean[2];
        musicPlayer = null;
        optionsMenu = null;
        gameAction = 9999;
        keyMask = 0;
        keyHeld = false;
        menuItems = null;
        levelMenuItems = null;
        touchEnabled = false;
        territoryPathA = new Vector();
        territoryPathB = new Vector();
        territoryCandidateA = new Vector();
        territoryCandidateB = new Vector();
        setFullScreenMode(true);
        menuSelection = 0;
        previousSelection = 1;
        resetSettings();
        // Settings record layout: `pictureCount` as an int, `soundEnabled`, `musicVolume` as a
        // byte, `musicEnabled`, and `effectVolume` as a byte.
        boolean settingsLoaded = true;
        try
        {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
            int i = re.nextRecordId();
            byte b[] = settingsStore.getRecord(i);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
            pictureCount = dis.readInt();
            soundEnabled = dis.readBoolean();
            musicVolume = dis.readByte();
            musicEnabled = dis.readBoolean();
            effectVolume = dis.readByte();
            settingsStore.closeRecordStore();
        }
        catch(Exception e)
        {
            settingsLoaded = false;
        }
        if(!settingsLoaded)
        {
            resetSettings();
            try
            {
                // Creates store A with a four-field record. As the store's first record it has id
                // 1, so the `saveSettings` call at the end of the constructor overwrites it with
                // the full layout including `pictureCount`.
                settingsStore = RecordStore.openRecordStore("A", true);
                if(settingsStore.getNumRecords() == 0)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeBoolean(soundEnabled);
                    dos.writeByte(musicVolume);
                    dos.writeBoolean(musicEnabled);
                    dos.writeByte(effectVolume);
                    byte b[] = baos.toByteArray();
                    settingsStore.addRecord(b, 0, b.length);
                }
                settingsStore.closeRecordStore();
            }
            catch(Exception e) { }
        }
        // Row order must match the actions in `handleKeyHeld`: 0 continues a save, 1 starts a new
        // game, 2 opens the pictures, 3 the help, 4 the scores, and 5 exits. The pause rows are 0
        // resume, 1 restart and 2 save and quit.
        menuItems = new Vector();
        menuItems.addElement(loadString("3"));
        menuItems.addElement(loadString("2"));
        menuItems.addElement(loadString("7"));
        menuItems.addElement(loadString("6"));
        menuItems.addElement(loadString("8"));
        menuItems.addElement(loadString("9"));
        levelMenuItems = new Vector();
        levelMenuItems.addElement(loadString("3"));
        levelMenuItems.addElement(loadString("10"));
        levelMenuItems.addElement(loadString("11"));
        gridWidth = 2;
        gridHeight = 2;
        grid = new char[gridWidth][];
        for(int i = 0; i < grid.length; i++)
            grid[i] = new char[gridHeight];
        gameState = INITIAL_STATE;
        stateTimer = 3000;
        saveSettings();
        loadDefaultScores();
        loadScores();
        // Pointer support alone decides `touchEnabled`.
        boolean pointerEvents = hasPointerEvents();
        boolean repeatEvents = hasRepeatEvents();
        if(pointerEvents)
            touchEnabled = true;
        if(repeatEvents && pointerEvents)
            touchEnabled = true;
    }
    /**
     * Starts the game loop when the canvas is first shown in the splash state, then repaints.
     */
    protected final void showNotify()
    {
        if(gameState == INITIAL_STATE && gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        requestRepaint();
    }

    /**
     * Going off screen during play pauses the game and flags the HUD for redraw.
     */
    protected final void hideNotify()
    {
        if(gameState == PLAY_MODE)
        {
            needsHudRefresh = true;
            pauseGame();
        }
    }

    /**
     * Starts from level 0 with score 0 and 3 lives, then builds the level.
     */
    private void startNewGame()
    {
        stopMusic();
        keyPressedFlag = false;
        animFrame = 8;
        level = 0;
        score = 0;
        lives = 3;
        needsHudRefresh = true;
        prepareGame();
    }

    /**
     * Builds the level for the current `level` value and shows the ready screen (state 13), which
     * waits for select.
     */
    private void prepareGame()
    {
        pictureImage = null;
        System.out.println(" in preparegame showentirepic=== " + pictureShown);
        System.gc();
        initLevel();
        System.out.println(" in prepare game mainaaya==== ");
        gameState = 13;
        resetKeyState();
        requestRepaint();
    }

    /**
     * Refreshes `hasSavedGame`, moves a continue selection to new game when no save exists, starts
     * the front music and shows the main menu.
     */
    private void startLevel()
    {
        hasSavedGame = hasSavedGame();
        System.out.println(" gamestarted==== " + hasSavedGame);
        if(menuSelection ==0 && !hasSavedGame)
            menuSelection = 1;
        playFrontMusic();
        gameState = MENU_MODE;
        requestRepaint();
    }

    /**
     * Shows the pause menu with resume selected.
     */
    private void pauseGame()
    {
        menuSelection = 0;
        gameState = PAUSE_MODE;
        requestRepaint();
    }

    /**
     * Resets everything for the current level: the pools, the bonus timer, board, territory,
     * enemies, missiles, the player and the full time limit. The level's picture is /b<level %
     * 6>.jpg and the fill colour follows `level % 10`, so level 7 pairs picture 1 with colour case
     * 7.
     */
    private void initLevel()
    {
        System.out.println("------ In init after PrepareGame in  second life");
        int top = hudTop;
        fillInvalid(popupX);
        fillInvalid(particleX);
        needsHudRefresh = true;
        resetBonusTimer();
        int newBackgroundLevel = level % 6;
        // The picture is reloaded when the level's picture index changes, or when it was cleared,
        // as `prepareGame` does.
        if(backgroundLevel != newBackgroundLevel || pictureImage == null)
        {
            pictureImage = null;
            System.gc();
            pictureImage = loadImage("/b" + newBackgroundLevel + ".jpg");
            System.out.println("initBackground imgPicture====" + pictureImage);
        }
        backgroundLevel = newBackgroundLevel;
        Graphics graphics = offscreenImage.getGraphics();
        switch(level % 10)
        {
        case 0:
            graphics.setColor(255, 119, 187);
            break;

        case 1:
            graphics.setColor(37, 172, 13);
            break;

        case 2:
            graphics.setColor(215, 215, 215);
            break;

        case 3:
            graphics.setColor(168, 168, 0);
            break;

        case 4:
            graphics.setColor(0, 0, 232);
            break;

        case 5:
            graphics.setColor(131, 32, 155);
            break;

        case 6:
            graphics.setColor(147, 147, 255);
            break;

        case 7:
            graphics.setColor(171, 88, 88);
            break;

        case 8:
            graphics.setColor(0, 232, 232);
            break;

        case 9:
            graphics.setColor(198, 0, 0);
            break;

        default:
            break;
        }
        graphics.fillRect(0, 0, 128, 128);
        board.resetAll();
        territory.reset();
        // The border runs from (0, `hudTop`) to (127, 127), and the trail's start point is set on
        // the bottom edge at x 64.
        board.addBorder(0, hudTop, 127, 127);
        territory.initRegions(0, hudTop, 128, 128);
        board.setPoint(1, 64, 127);
        // With `hudTop` 16, `totalArea` is 128 × 112 = 14336.
        totalArea = 128 * (128 - hudTop);
        fillInvalid(enemyX);
        fillInvalid(missileX);
        playerX = 42;
        playerY = 127;
        playerDirection = 0;
        powerUpActive = false;
        // keep the player on even coordinates
        moveStepX = playerX % 2;
        if(moveStepX != 0)
            playerX--;
        moveStepX = 2;
        // The player starts on y 127, so `moveStepY` is 1 and the first upward step lands on 126;
        // from then on, steps are 2.
        moveStepY = playerY % 2;
        if(moveStepY == 0)
            moveStepY = 2;
        int previousY = moveStepY;
        spawnEnemies();
        markerX = -1979;
        timeRemaining = LEVEL_TIME_LIMIT;
    }

/**
 * Starts a popup in the first free slot, showing `value` for 8 paints; with all 20 slots in use,
 * it is dropped.
 */
private static void addPopup(int x, int y, int value)
{
    int len = popupX.length;
    for(int i = 0; i < len; i++)
        if(popupX[i] == -1979)
        {
            popupX[i] = x;
            popupY[i] = y;
            popupText[i] = value;
            popupTimer[i] = 8;
            return;
        }
}
    /**
     * Advances the claim logic for the player's position, using the location that
     * `territory.markCell` reports. A result of -1 while board is not in the border finishes the
     * trail and claims an area. A result of -1 on the border restarts the trail at the player. A
     * result of 1 sets a new start point, and 0 turns tracing on. Each call ends by passing the
     * position to `board.startTrail`.
     */
    private void updateTerritory()
{
    int location = territory.markCell(playerX, playerY);
    boolean onBorder = board.containsPoint(playerX, playerY);
    if(onBorder)
        board.setInBorder(true);
    if(location == 0)
        board.setTracing(true);
    else
        board.setTracing(false);
    if(location == -1)
    {
        if(!board.isInBorder())
        {
            board.setPoint(2, playerX, playerY);
            // `splitArea` divides the open area along the trail into two paths, and `splitRegions`
            // turns each path into rectangles for counting enemies and measuring area.
            board.splitArea(territoryPathA, territoryPathB);
            board.resetAll();
            int previousTerritorySize = territory.regions.size();
            int filledArea = 0;
            Territory.splitRegions(territoryPathA, territoryCandidateA);
            Territory.splitRegions(territoryPathB, territoryCandidateB);
            int enemiesInCandidateA = countEnclosedEnemies(territoryCandidateA);
            int enemiesInCandidateB = countEnclosedEnemies(territoryCandidateB);
            Vector claimCandidate;
            Vector notClaimCandidate;
            // claim the side with fewer enemies, or the smaller one on a tie
            if(enemiesInCandidateA == enemiesInCandidateB)
            {
                int areaA = Territory.totalArea(territoryCandidateA);
                if(areaA < Territory.totalArea(territoryCandidateB))
                {
                    claimCandidate = territoryCandidateA;
                    notClaimCandidate = territoryPathB;
                } else
                {
                    claimCandidate = territoryCandidateB;
                    notClaimCandidate = territoryPathA;
                }
            } else
            if(enemiesInCandidateA < enemiesInCandidateB)
            {
                claimCandidate = territoryCandidateA;
                notClaimCandidate = territoryPathB;
            } else
            {
                claimCandidate = territoryCandidateB;
                notClaimCandidate = territoryPathA;
            }
            // The claimed rectangles join territory, and the open area's outline is rebuilt from
            // the other path. Only the rectangles added now are painted with the picture.
            territory.copyRegions(claimCandidate);
            board.buildSegments(notClaimCandidate);
            Graphics graphics = offscreenImage.getGraphics();
            for(int i = previousTerritorySize; i < territory.regions.size(); i++)
            {
                Rect territoryRect = (Rect)territory.regions.elementAt(i);
                graphics.setClip(territoryRect.x1, territoryRect.y1, territoryRect.x2 - territoryRect.x1, territoryRect.y2 - territoryRect.y1);
                filledArea += territoryRect.area();
                graphics.drawImage(pictureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            needsHudRefresh = true;
            territoryPathA.removeAllElements();
            territoryPathB.removeAllElements();
            // Score for the claim: 5 points per percent, plus a bonus of 2 that doubles for each
            // further full 5 percent. 4 percent gives 20; 5 gives 25 + 2 = 27; 12 gives 60 + 4 =
            // 64.
            int claimedPercent = filledArea / (totalArea / 100);
            int totalPercent = territory.getClaimedArea() / (totalArea / 100);
            int scoreBonus = claimedPercent * 5;
            if(claimedPercent / 5 > 0)
            {
                int bonus = 2;
                for(int i = 1; i < claimedPercent / 5; i++)
                    bonus <<= 1;

                scoreBonus += bonus;
            }
            addScoreBonus(scoreBonus);
            // Enemies now inside territory are destroyed for 100 points, or 500 for the bonus
            // kind.
            for(int i = enemyX.length - 1; i >= 0; i--)
                if(enemyX[i] != -1979 && territory.contains(enemyX[i], enemyY[i]))
                {
                    playSound(0, 0, 0);
                    int points = 100;
                    if(enemyKind[i] == 1)
                        points = 500;
                    addPopup(enemyX[i], enemyY[i], points);
                    spawnParticles(enemyX[i], enemyY[i], 0xffff00, 16);
                    addScoreBonus(points);
                    enemyX[i] = -1979;
                }
            // The level ends at 90 percent claimed, or at 80 when `level % 3` is 2.
            int requiredPercent = 90;
            int levelTier = level % 3 + 1;
            if(levelTier == 3)
                requiredPercent = 80;
            if(totalPercent >= requiredPercent)
            {
                // Clearing the level unlocks its picture in the viewer.
                if(pictureCount < backgroundLevel + 1)
                    pictureCount = backgroundLevel + 1;
                // A marker inside the newly claimed area can still be collected before the level
                // ends.
                updateMarker();
                level++;
                System.out.println(" new level==== " + level);
                pictureShown = false;
                gameState = LEVELDONE_MODE;
                // The next level's starting score is the score now, which `saveGame` stores.
                levelStartScore = score;
                return;
            }
        } else
        {
            // On the border, the trail is dropped and a new start point is set at the player.
            board.clearTrail();
            if(board.isInBorder())
                board.setInBorder(false);
            board.setPoint(1, playerX, playerY);
            int _moveStepX = moveStepX;
			int _moveStepY = moveStepY;
        }
    } else
    if(location == 1)
    {
        // Leaving the border sets the trail's start point at the player.
        if(board.isInBorder())
            board.setInBorder(false);
        board.setPoint(1, playerX, playerY);
        int _moveStepX = moveStepX;
		int _moveStepY = moveStepY;
    }
    board.startTrail(playerX, playerY);
}

}

/*
 * Runs the game in the shared Phone emulator and walks its menus and screens: the main menu's keys
 * and taps, pausing, the gallery, help, the high score table with a saved name, exit and sound.
 * Steps drive the game through Phone's key and pointer calls and wait on the gameState values
 * named in each waitFor. The screen is checked by measuring spans of one colour against FONT's
 * string widths, within 3 pixels. restartWithSettings rewrites store A, so a restart sees a chosen
 * gallery count and sound setting.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J2, J7 and J9-J13 through the running game's menus. */
public class MenuTest {
  /**
   * The MIDP system face, bold, in the large size; the expected text widths are measured with it.
   */
  static final Font FONT = Font.getFont(0, 1, 16);

  /** Replaces the settings record (store "A") the way the game lays it out, then starts the game anew. */
  static void restartWithSettings(int unlocked, boolean sound) throws Exception {
    // The layout matches what the sound test reads back: an int gallery count, the effects flag, a
    // byte, the music flag and a byte; the two bytes are written as 25 and 50.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(unlocked);
    out.writeBoolean(sound);
    out.writeByte(25);
    out.writeBoolean(sound);
    out.writeByte(50);
    // With false, store A must already exist, as it does once the game has reached the menu.
    RecordStore settings = RecordStore.openRecordStore("A", false);
    settings.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    settings.closeRecordStore();
    // The restart does not wipe, so the record just written is the one the game loads.
    Phone.toMenu(false);
  }

  static void choose(int row) throws Exception {
    // Only rows the cursor stops on can be chosen; down skips the hidden Continue, so row 0 is
    // reached only when Continue is shown.
    while (Phone.getInt("menuIndex") != row) {
      Phone.key(Phone.DOWN);
    }
    Phone.key(Phone.FIRE);
  }

  static Object highScores() {
    return Phone.display().getCurrent();
  }

  static Object table(String name) throws Exception {
    // Table 0 of the canvas's array field, the only table the tests fill.
    return ((Object[])Phone.field("HighScoreCanvas", name).get(highScores()))[0];
  }

  @Test
  public void mainMenuWrapsAndATapOpensTheRowTapped() throws Exception {
    Phone.toMenu();
    Phone.key(Phone.UP);
    // menuIndex runs from 0 to 5 with Continue at 0; from New Game at 1, up wraps to 5.
    assertEquals("up from New Game wraps to Exit", 5, Phone.getInt("menuIndex"));
    Phone.key(Phone.DOWN);
    assertEquals("down from Exit wraps past the hidden Continue", 1, Phone.getInt("menuIndex"));
    // With Continue hidden, New Game is the first row shown, so menuTop plus two row heights plus
    // 3 lands inside the third row, Help at index 3.
    int y = Phone.getInt("menuTop") + 2 * Phone.getInt("menuItemHeight") + 3;
    Phone.input(d -> d.pointerPressed(88, y));
    assertEquals("the third row shown is Help", 3, Phone.getInt("menuIndex"));
    // Pressing only selects the row; the state stays 3 until the release opens help, state 11.
    assertEquals(3, Phone.state());
    Phone.input(d -> d.pointerReleased(88, y));
    Phone.waitFor("help", () -> Phone.state() == 11, 3000);
  }

  @Test
  public void pauseByKeyButtonOrLostScreenThenContinueRestartOrMainMenu() throws Exception {
    Phone.newGame();
    Phone.play();
    Phone.key(Phone.SOFT_RIGHT);
    Phone.waitFor("pause by the soft key", () -> Phone.state() == 17, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitFor("continue", () -> Phone.state() == 5, 3000);

    // A tap near the bottom right corner of the 176x220 screen pauses the game, as the soft key
    // does.
    Phone.tap(170, 214);
    Phone.waitFor("pause by the back button", () -> Phone.state() == 17, 3000);
    // Level 5 is set before restarting, to show that restart goes back to the first level.
    Phone.set("currentLevel", 4);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Phone.waitFor("restart", () -> Phone.state() == 13, 3000);
    assertEquals("level 1 again", 0, Phone.getInt("currentLevel"));

    Phone.play();
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // Showing any other Displayable takes the screen from the game, which pauses it.
    display.setCurrent(new Form("call"));
    Phone.waitFor("pause on losing the screen", () -> Phone.state() == 17, 3000);
    display.setCurrent((javax.microedition.lcdui.Displayable)Phone.canvas());
    Phone.waitFor("the game shown again", () -> Phone.display().getCurrent() == Phone.canvas(), 3000);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.state() == 3, 3000);
    // Leaving for the main menu from pause writes the save store C.
    assertTrue("saved", PlayTest.storeExists("C"));
  }

  @Test
  public void galleryShowsTheUnlockedPicturesOrSaysThereAreNone() throws Exception {
    Phone.toMenu();
    choose(2);
    Phone.waitFor("the gallery", () -> Phone.state() == 20, 3000);
    // Looks for black pixels of the message from row (220 - line height)/2 down to row 110, around
    // the middle of the screen.
    int[] message = Phone.span(Phone.screen(), (220 - Phone.getInt("fontLineHeight")) / 2, 110, 0);
    assertNotNull("the no-pictures message", message);
    assertEquals(FONT.stringWidth("no pictures yet"), message[1] - message[0] + 1, 3);
    Phone.key(Phone.SOFT_LEFT);
    Phone.waitFor("back to the menu", () -> Phone.state() == 3, 3000);
    assertEquals(2, Phone.getInt("menuIndex"));

    // Two unlocked pictures with sound on; the restart keeps the store just written.
    restartWithSettings(2, true);
    choose(2);
    Phone.waitFor("the gallery", () -> Phone.state() == 20, 3000);
    assertTrue("b0", StartTest.near(Phone.screen().getRGB(88, 100), 0xe0, 0xa0, 0x30));
    Phone.key(Phone.RIGHT);
    assertTrue("b1", StartTest.near(Phone.screen().getRGB(88, 100), 0x50, 0xa0, 0xa0));
    Phone.key(Phone.RIGHT);
    // With two pictures, the index stops at 1.
    assertEquals("no further than the unlocked ones", 1, Phone.getInt("pictureIndex"));
    Phone.key(Phone.LEFT);
    assertTrue("b0 again", StartTest.near(Phone.screen().getRGB(88, 100), 0xe0, 0xa0, 0x30));
  }

  @Test
  public void helpIsShownInPagesTurnedByDragsAndKeys() throws Exception {
    Phone.toMenu();
    Phone.tap(88, Phone.getInt("menuTop") + 2 * Phone.getInt("menuItemHeight") + 3);
    Phone.waitFor("help", () -> Phone.state() == 11, 3000);
    assertTrue(Phone.getInt("pageCount") > 1);
    // Each help line takes the font's line height plus 10, so the first drawn line lies between
    // rows lineHeight+30 and 2*lineHeight+30.
    int lineHeight = Phone.getInt("fontLineHeight") + 10;
    int[] first = Phone.whiteSpan(Phone.screen(), lineHeight + 30, 2 * lineHeight + 30);
    assertNotNull("the first line", first);
    assertEquals(FONT.stringWidth((String)((java.util.Vector)Phone.get("pageLines")).elementAt(0)), first[1] - first[0] + 1, 3);
    Phone.input(d -> d.pointerPressed(88, 150));
    // A 30-pixel drag upward turns to the next page.
    Phone.input(d -> d.pointerDragged(88, 120));
    assertEquals("a drag up turns on", 1, Phone.getInt("currentPage"));
    Phone.key(Phone.UP);
    assertEquals(0, Phone.getInt("currentPage"));
    Phone.key(Phone.DOWN);
    assertEquals(1, Phone.getInt("currentPage"));
    Phone.key(Phone.SOFT_LEFT);
    Phone.waitFor("back to the menu", () -> Phone.state() == 3, 3000);
  }

  @Test
  public void highScoresTableIsDrawnOverTheTitleAndLeftSoftKeyGoesBack() throws Exception {
    Phone.toMenu();
    choose(4);
    Phone.waitFor("the high score table", () -> Phone.game("HighScoreCanvas").isInstance(highScores()), 3000);
    // A short pause lets the table's first frames be drawn before the screen is read.
    Thread.sleep(300);
    BufferedImage screen = Phone.screen();
    assertTrue("the game's backdrop behind the table", StartTest.near(screen.getRGB(5, 5), 128, 128, 128));
    // The table holds as many whole font rows as fit in 144 pixels, centred in 220: with a line
    // height of 16, nine rows fill 144, and the table starts at 38.
    int tableTop = (220 - 144 / Phone.getInt("fontLineHeight") * Phone.getInt("fontLineHeight")) / 2;
    // The title sits one line height plus 10 above the table: 38 - 16 - 1 - 9 = 12 in the same
    // example.
    int titleY = tableTop - Phone.getInt("fontLineHeight") - 1 - 9;
    int[] title = Phone.whiteSpan(screen, titleY, titleY + FONT.getHeight());
    assertNotNull("the title", title);
    assertEquals(FONT.stringWidth("high scores"), title[1] - title[0] + 1, 3);
    int[] firstRow = Phone.whiteSpan(screen, tableTop, tableTop + FONT.getHeight() + 4);
    assertTrue("the first row spans rank, name and score", firstRow != null && firstRow[1] - firstRow[0] > 100);
    Phone.key(Phone.SOFT_LEFT);
    Phone.waitFor("back to the menu", () -> Phone.state() == 3 && Phone.display().getCurrent() == Phone.canvas(), 3000);
    assertEquals(4, Phone.getInt("menuIndex"));
  }

  @Test
  public void aQualifyingGameEntersANameThatIsKept() throws Exception {
    Phone.newGame();
    Phone.key(Phone.FIRE);
    // Fire has started play; with one life and no time left, the game ends at once with 700
    // points.
    Phone.set("score", 700);
    Phone.set("lives", 1);
    Phone.set("timeLeft", 0);
    Phone.waitFor("game over", () -> Phone.state() == 15, 3000);
    Phone.key(Phone.SOFT_RIGHT);
    Phone.waitFor("name entry", () -> Phone.game("HighScoreCanvas").isInstance(highScores()), 3000);
    // Two presses of 2 make B; after the pause, 3 starts a new letter, D, which the right soft key
    // deletes, leaving B.
    Phone.key('2');
    Phone.key('2');
    Thread.sleep(600);
    Phone.key('3');
    Phone.key(Phone.SOFT_RIGHT);
    Phone.key(Phone.SOFT_LEFT);
    assertEquals("B", ((String[])table("names"))[0]);
    assertEquals(700, ((int[])table("scores"))[0]);
    // A second press of the left soft key leaves the table for the menu.
    Phone.key(Phone.SOFT_LEFT);
    Phone.waitFor("the table left for the menu", () -> Phone.state() == 3 && Phone.display().getCurrent() == Phone.canvas(), 3000);

    // The restart does not wipe, so the name and score shown next come back from the record store.
    Phone.toMenu(false);
    choose(4);
    Phone.waitFor("the high score table", () -> Phone.game("HighScoreCanvas").isInstance(highScores()), 3000);
    assertEquals("kept in store HS0", "B", ((String[])table("names"))[0]);
    assertEquals(700, ((int[])table("scores"))[0]);
  }

  @Test
  public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
    Phone.toMenu();
    assertNotNull(Phone.get("midiPlayer"));
    // From New Game, up wraps to Exit.
    Phone.key(Phone.UP);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the launcher", () -> !Phone.isGame(), 3000);
    assertNull("music stopped", Phone.get("midiPlayer"));
  }

  @Test
  public void soundIsOnByDefaultAndTheSettingTurnsTheMusicOff() throws Exception {
    Phone.toMenu();
    java.io.DataInputStream settings = PlayTest.record("A");
    settings.readInt();
    assertTrue("effects on", settings.readBoolean());
    settings.readByte();
    assertTrue("music on", settings.readBoolean());
    assertNotNull("the menu music was asked for", Phone.get("midiPlayer"));
    // With music off in the settings, the restarted menu never asks for its player.
    restartWithSettings(0, false);
    assertNull("no music when it is off", Phone.get("midiPlayer"));
  }
}

/*
 * Plays the running game through Phone with held keys, and checks what cuts, losses, pickups,
 * level ends and saves do to its state, screen and record stores. Most tests start at the ready
 * prompt from newGame, then use placeEnemies and preClaim to fix the enemies and the claimed area.
 * cutUpToTheTop then makes one cut from the marker's start on the bottom border at x 58 up to the
 * top border. Results are read back by reflection on the game's fields and by pixel checks.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J3-J6 and J8, played in the running game with keys; a few preconditions are set in its state. */
public class PlayTest {
  /** The field below the 16-pixel bar: 176 x 204 pixels, one percent is 359 of them. */
  static final int ONE_PERCENT = 176 * 204 / 100;

  /** Puts still enemies (direction 99 moves nowhere) at x, y of the given kinds; the rest are gone. */
  static void placeEnemies(int[]... xyKind) throws Exception {
    // These are the game's own arrays, so writing into them moves its enemies at once.
    int[] x = (int[])Phone.get("enemyX"), y = (int[])Phone.get("enemyY");
    int[] dir = (int[])Phone.get("enemyDir"), kind = (int[])Phone.get("enemyKind");
    for (int i = 0; i < x.length; i++) {
      // Slots past the given enemies get x -1979, the value the tests read back as an empty slot.
      x[i] = i < xyKind.length ? xyKind[i][0] : -1979;
      y[i] = i < xyKind.length ? xyKind[i][1] : 0;
      dir[i] = 99;
      kind[i] = i < xyKind.length ? xyKind[i][2] : 0;
    }
    // Both timers are pushed far out; the bonus test shows that a small bonusTimer brings a pickup
    // within a few ticks.
    Phone.set("cutterTimer", 1000000);
    Phone.set("bonusTimer", 1000000);
  }

  /** From the ready prompt: fire, then up from the bottom border; the marker runs on to the top border. */
  static void cutUpToTheTop() throws Exception {
    Phone.play();
    // Three ticks of up start the cut; the marker then keeps going with no key held.
    Phone.hold(Phone.UP, 120);
    // Either end stops the wait: the marker reaching y 16, or gameState leaving 5 when a life is
    // lost or the level ends.
    Phone.waitFor("the cut to close", () -> Phone.getInt("playerY") == 16 || Phone.state() != 5, 15000);
    Phone.waitFor("the claim", () -> claimed() > 0 || Phone.state() != 5, 2000);
    // Gives the game a few ticks to finish scoring and drawing after the claim.
    Thread.sleep(200);
  }

  static int claimed() {
    try {
      Object territory = Phone.get("territory");
      return (Integer)territory.getClass().getMethod("getClaimedArea").invoke(territory);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The rule in claimArea: 5 per percent, and from 5 percent on a bonus doubling every 5 percent. */
  static int pointsFor(int area) {
    int percent = area / ONE_PERCENT;
    // The integer percent comes first: 117*203 = 23751 is 66 percent, worth 66*5 = 330 plus 2 <<
    // (13 - 1) = 8192, so 8522 in all; under 5 percent there is no bonus.
    return percent * 5 + (percent >= 5 ? 2 << (percent / 5 - 1) : 0);
  }

  static boolean white(BufferedImage screen, int x, int y) {
    return (screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
  }

  @Test
  public void cuttingAcrossClaimsTheSideWithFewerEnemies() throws Exception {
    Phone.newGame();
    // Left of the cut at x 58 three enemies; right of it an enemy and a cutter.
    placeEnemies(new int[] {25, 120, 0}, new int[] {30, 60, 0}, new int[] {40, 180, 0},
        new int[] {120, 60, 0}, new int[] {140, 150, 1});
    // With a score of 0, the HUD pixel at x 153 is still dark; the later check finds white at 147
    // once four digits are drawn.
    assertFalse("score 0 takes one digit", white(Phone.screen(), 153, 6));
    cutUpToTheTop();

    assertEquals(5, Phone.state());
    // Three enemies lie left of x 58 against two right of it, so the right side, 175-58 = 117
    // wide, is claimed.
    assertEquals("the right side, the larger one, 117 x 203", 117 * 203, claimed());
    // On top of pointsFor, the score gains 100 and 500 while both right-side enemies leave the
    // arrays.
    assertEquals(pointsFor(117 * 203) + 100 + 500, Phone.getInt("score"));
    int[] x = (int[])Phone.get("enemyX");
    // Only the enemies on the unclaimed side stay.
    assertArrayEquals(new int[] {25, 30, 40, -1979, -1979}, java.util.Arrays.copyOf(x, 5));
    assertEquals("/e.wav", ((String[])Phone.get("audioSources"))[0]);
    assertTrue("the picture b0 in the claimed part", StartTest.near(Phone.pixel("offscreenImage", 120, 100), 0xe0, 0xa0, 0x30));
    assertTrue("level 1's colour outside it", StartTest.near(Phone.pixel("offscreenImage", 30, 100), 255, 119, 187));
    BufferedImage screen = Phone.screen();
    assertTrue("the HUD shows a four-digit score", white(screen, 147, 6) && !white(screen, 140, 6));
    assertTrue("and the percent", white(screen, 11, 6));
  }

  @Test
  public void aClaimUnderFivePercentScoresFivePerPercentAndATieTakesTheSmallerSide() throws Exception {
    Phone.newGame();
    placeEnemies();
    Phone.set("playerX", 4);
    cutUpToTheTop();
    // With no enemies on either side, the left strip is claimed: 4 by 203 = 812 pixels, or 2
    // percent.
    assertEquals(4 * 203, claimed());
    assertEquals("2 % without a bonus", 10, Phone.getInt("score"));
  }

  /** Adds a claimed rectangle to the territory, as if won before. */
  static void preClaim(int x1, int y1, int x2, int y2) throws Exception {
    // Rect's constructor is reached through the game's class loader, so the object is of the
    // game's own Rect type.
    java.lang.reflect.Constructor<?> rect = Phone.game("Rect").getDeclaredConstructor(int.class, int.class, int.class, int.class);
    rect.setAccessible(true);
    Object territory = Phone.get("territory");
    ((Vector)territory.getClass().getField("regions").get(territory)).addElement(rect.newInstance(x1, y1, x2, y2));
  }

  /** The first record of a store of the game's. */
  static DataInputStream record(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      // Reads the first record the enumeration gives; the bytes are copied out before finally
      // closes the store.
      return new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
    } finally {
      rs.closeRecordStore();
    }
  }

  static boolean storeExists(String name) {
    // listRecordStores gives null when there are no stores, and that is treated as an empty list.
    return java.util.Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains(name);
  }

  @Test
  public void reachingTheTargetCompletesTheLevelThenShowsThePictureAndSaves() throws Exception {
    Phone.newGame();
    // The twelfth level: the next one has as many enemies as the arrays hold.
    Phone.set("currentLevel", 11);
    placeEnemies();
    // 115 by 203 is already claimed; the cut adds the left 58 by 203, so 173 of the 176 columns
    // end up claimed.
    preClaim(60, 16, 175, 219);
    cutUpToTheTop();
    Phone.waitFor("level complete", () -> Phone.state() == 6, 3000);
    assertEquals(12, Phone.getInt("currentLevel"));
    // unlockedLevels becomes 1, the same count that store A holds at the end of the test.
    assertEquals(1, Phone.getInt("unlockedLevels"));
    int score = Phone.getInt("score");
    assertTrue("the level-up banner", StartTest.near(Phone.screen().getRGB(88, 110), 0x20, 0xa0, 0x40));
    Phone.key(Phone.FIRE);
    assertTrue("the whole picture", StartTest.near(Phone.screen().getRGB(88, 110), 0xe0, 0xa0, 0x30));
    Phone.key(Phone.FIRE);
    Phone.waitFor("the next level", () -> Phone.state() == 13, 3000);
    assertEquals(0, claimed());
    // After the twelfth level, no enemy slot is left empty.
    assertFalse("twelve enemies", java.util.Arrays.stream((int[])Phone.get("enemyX")).anyMatch(x -> x == -1979));
    DataInputStream save = record("C");
    // Lives stay at 3, as no life was lost.
    assertArrayEquals("store C: level, score, lives", new int[] {12, score, 3}, new int[] {save.readInt(), save.readInt(), save.readInt()});
    assertEquals("store A: gallery count", 1, record("A").readInt());
  }

  @Test
  public void everyThirdLevelNeedsEightyPercentTheOthersNinety() throws Exception {
    // The cut claims 32 % and 53 % were claimed before: 86 % in all.
    for (int level : new int[] {0, 2}) {
      Phone.newGame();
      Phone.set("currentLevel", level);
      placeEnemies();
      preClaim(80, 16, 175, 219);
      cutUpToTheTop();
      // 86 percent is enough for the third level (index 2), whose state becomes 6, level complete;
      // the first level needs more and stays in play, state 5.
      assertEquals("level " + (level + 1), level == 2 ? 6 : 5, Phone.state());
    }
  }

  @Test
  public void aLifeIsLostOnTheTrailOrAtTimeOutAndTheLastEndsTheGame() throws Exception {
    Phone.newGame();
    // The enemy sits 5 pixels right of x 58, beside the column that the cut runs up.
    placeEnemies(new int[] {63, 150, 0});
    cutUpToTheTop();
    Phone.waitFor("a life lost", () -> Phone.state() == 12, 3000);
    assertEquals(2, Phone.getInt("lives"));
    assertTrue("the level-failed banner", StartTest.near(Phone.screen().getRGB(88, 110), 0xc0, 0x40, 0x20));
    Phone.key(Phone.FIRE);
    Phone.waitFor("the level again", () -> Phone.state() == 5, 3000);
    // After the lost life, the marker is back on the bottom border and the claim is gone.
    assertEquals(219, Phone.getInt("playerY"));
    assertEquals(0, claimed());

    Phone.set("lives", 1);
    // Losing the last life, here by running out of time, ends the game (state 15).
    Phone.set("timeLeft", 0);
    Phone.waitFor("game over", () -> Phone.state() == 15, 3000);
    assertTrue("the game-over banner", StartTest.near(Phone.screen().getRGB(88, 110), 0x60, 0x20, 0x20));
    assertTrue(storeExists("C"));
    Phone.key(Phone.SOFT_RIGHT);
    // A score of 0 does not qualify for the table, so the right soft key goes straight to the menu
    // and the save is removed.
    Phone.waitFor("the main menu: score 0 does not qualify", () -> Phone.state() == 3, 3000);
    assertFalse("the save is deleted", storeExists("C"));
    assertFalse((Boolean)Phone.get("hasSavedGame"));
  }

  @Test
  public void aMissileOnTheMarkerCostsALifeUnlessShielded() throws Exception {
    for (boolean shield : new boolean[] {true, false}) {
      Phone.newGame();
      placeEnemies();
      Phone.play();
      // shieldTime keeps the shield, when it is on, from running out during the test.
      Phone.set("shieldTime", 10000);
      Phone.set("shieldActive", shield);
      ((int[])Phone.get("missileDir"))[0] = 2;
      ((int[])Phone.get("missileY"))[0] = 205;
      ((int[])Phone.get("missileX"))[0] = 58;
      // Missile 0 starts 14 pixels above the marker's start at (58, 219); 400 ms is ten 40 ms
      // ticks for it to arrive.
      Thread.sleep(400);
      assertEquals(shield ? 5 : 12, Phone.state());
    }
  }

  @Test
  public void bonusesAppearAtAnEnemyAndEachKindDoesItsPart() throws Exception {
    Phone.newGame();
    Phone.play();
    placeEnemies(new int[] {100, 100, 0}, new int[] {120, 150, 0});
    Phone.set("bonusTimer", 40);
    // The pickup appears at the second enemy's position, which is checked next.
    Phone.waitFor("a pickup", () -> Phone.getInt("bonusX") != -1979, 2000);
    assertEquals(120, Phone.getInt("bonusX"));
    assertEquals(150, Phone.getInt("bonusY"));
    // Setting bonusX to -1979 removes the pickup again before the kinds are tried.
    Phone.set("bonusX", -1979);

    // The check after the loop, over 40000, passes only if a pickup added time to these 30000.
    Phone.set("timeLeft", 30000);
    for (int kind = 0; kind < 4; kind++) {
      int score = Phone.getInt("score"), lives = Phone.getInt("lives");
      Phone.set("bonusType", kind);
      // Putting the pickup on the marker collects it, which sets bonusX back to -1979.
      Phone.set("bonusY", Phone.getInt("playerY"));
      Phone.set("bonusX", Phone.getInt("playerX"));
      Phone.waitFor("the pickup collected", () -> Phone.getInt("bonusX") == -1979, 2000);
      // Kind 0 gives 500 points and the other kinds 50; kind 1 also adds a life.
      assertEquals("points of kind " + kind, score + (kind == 0 ? 500 : 50), Phone.getInt("score"));
      assertEquals("lives after kind " + kind, lives + (kind == 1 ? 1 : 0), Phone.getInt("lives"));
    }
    // Among kinds 2 and 3, one turns on the shield and the other adds time; the state after the
    // loop shows both.
    assertTrue("the shield", (Boolean)Phone.get("shieldActive"));
    assertTrue("15 s more", Phone.getInt("timeLeft") > 40000);
    assertEquals("/b.wav", ((String[])Phone.get("audioSources"))[1]);
  }

  @Test
  public void onTheThirdLevelTheLastEnemyIsACutterThatFires() throws Exception {
    Phone.newGame();
    Phone.set("currentLevel", 2);
    // The enemies are checked after the restart that follows a life lost by time-out, with
    // currentLevel already set to 2.
    Phone.key(Phone.FIRE);
    Phone.set("timeLeft", 0);
    Phone.waitFor("a life lost", () -> Phone.state() == 12, 3000);
    Phone.key(Phone.FIRE);
    int[] kind = (int[])Phone.get("enemyKind"), x = (int[])Phone.get("enemyX");
    // On the third level there are three enemies, the last a cutter (kind 1), and slot 3 stays
    // empty.
    assertArrayEquals(new int[] {0, 0, 1}, java.util.Arrays.copyOf(kind, 3));
    assertEquals(-1979, x[3]);
    int[] missileX = (int[])Phone.get("missileX"), missileDir = (int[])Phone.get("missileDir");
    // Missile slots from 4 on hold the cutter's volley; the short sleep lets all four appear.
    Phone.waitFor("missiles", () -> missileX[4] != -1979, 2000);
    Thread.sleep(100);
    // Directions 3, 2, 1 and 0 fill slots 4 to 7: one missile each way.
    assertArrayEquals("four ways", new int[] {3, 2, 1, 0}, java.util.Arrays.copyOfRange(missileDir, 4, 8));
  }

  @Test
  public void mainMenuFromPauseSavesAndContinueRestoresIt() throws Exception {
    Phone.newGame();
    Phone.play();
    Phone.set("currentLevel", 3);
    // Continue restores savedScore, not score, as the score.
    Phone.set("savedScore", 1234);
    Phone.set("lives", 2);
    Phone.key(Phone.SOFT_LEFT);
    Phone.waitFor("pause", () -> Phone.state() == 17, 3000);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.state() == 3, 3000);
    // A saved game shows Continue as row 0 and selects it.
    assertEquals("Continue is selected", 0, Phone.getInt("menuIndex"));
    int top = Phone.getInt("menuTop");
    // The first row's white text should be the width of CONTINUE in FONT.
    int[] span = Phone.whiteSpan(Phone.screen(), top + 1, top + Phone.getInt("menuItemHeight"));
    assertEquals("CONTINUE on the first row", MenuTest.FONT.stringWidth("CONTINUE"), span[1] - span[0] + 1, 3);
    Phone.key(Phone.FIRE);
    Phone.waitFor("the ready prompt", () -> Phone.state() == 13, 3000);
    assertEquals(3, Phone.getInt("currentLevel"));
    assertEquals(1234, Phone.getInt("score"));
    assertEquals(2, Phone.getInt("lives"));
  }
}

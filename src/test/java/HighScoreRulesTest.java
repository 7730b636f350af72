/*
 * Drives the HighScoreCanvas that the running game shows from its menu, and checks its ranking and
 * name entry by reflection on that object's methods and fields. openTable must run first in each
 * test, because call, field and qualifies all work on the table it stores. The 2D arrays are read
 * with a first index that picks a table, and only table 0 is checked.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HighScoreCanvas's rules, on the table the running game opens from its menu. */
public class HighScoreRulesTest {
  /**
   * Set by openTable and shared by the helpers; each test reopens it after a fresh, wiped start.
   */
  static Object table;

  static void openTable() throws Exception {
    Phone.toMenu();
    MenuTest.choose(4);
    Phone.waitFor("the high score table", () -> Phone.game("HighScoreCanvas").isInstance(MenuTest.highScores()), 3000);
    table = MenuTest.highScores();
  }

  static Object call(String method, int score) throws Exception {
    // Only public methods that take one int can be called this way; the result comes back boxed.
    java.lang.reflect.Method m = table.getClass().getMethod(method, int.class);
    return m.invoke(table, score);
  }

  static Object field(String name) throws Exception {
    return Phone.field("HighScoreCanvas", name).get(table);
  }

  static boolean qualifies(int score) throws Exception {
    return (Boolean)call("canQualify", score);
  }

  @Test
  public void scoresQualifyAndGoInByRankTiesBelow() throws Exception {
    openTable();
    assertFalse("0 never qualifies", qualifies(0));
    assertTrue("an empty table takes any score", qualifies(1));
    for (int score : new int[] {300, 500, 300}) {
      call("insertScore", score);
    }
    // Inserting 300, 500, 300: 500 goes first, the first 300 drops to row 1, and the second 300
    // lands under it, at row 2.
    assertEquals("a tie goes below the equal score", 2, field("selectedRow"));
    assertArrayEquals(new int[] {500, 300, 300, 0, 0}, ((int[][])field("scores"))[0]);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, ((int[][])field("slotRanks"))[0]);

    call("insertScore", 100);
    call("insertScore", 50);
    assertArrayEquals(new int[] {500, 300, 300, 100, 50}, ((int[][])field("scores"))[0]);
    assertArrayEquals("a full table ranks its top two only", new int[] {1, 2, -1, -1, -1}, ((int[][])field("slotRanks"))[0]);
    // With 50 in the last row of a full table, a score must beat 50, so 51 qualifies and replaces
    // it.
    assertFalse("a full table wants more than its last", qualifies(50));
    assertTrue(qualifies(51));
    call("insertScore", 51);
    assertArrayEquals(new int[] {500, 300, 300, 100, 51}, ((int[][])field("scores"))[0]);
  }

  @Test
  public void namesAreTypedByMultiTapUpToEightLetters() throws Exception {
    openTable();
    call("insertScore", 900);
    Phone.key(Phone.SOFT_RIGHT);
    // Mode 2 is also the mode the left soft key's save leads to, as checked at the end.
    assertEquals("the right soft key leaves an empty name", 2, field("mode"));

    call("insertScore", 999);
    Phone.key('2');
    Phone.key('2');
    Phone.key('2');
    assertEquals("the same key within half a second steps A, B, C", "C", field("firstInput").toString());
    // 600 ms passes the half-second window, so the next press of 2 starts a new letter, A.
    Thread.sleep(600);
    for (char key : "2345678".toCharArray()) {
      Phone.key(key);
    }
    assertEquals("CADGJMPT", field("firstInput").toString());
    Phone.key('9');
    // With eight letters typed, further keys change the last one, here T to W.
    assertEquals("past eight letters the last is replaced", "CADGJMPW", field("firstInput").toString());
    Phone.key('9');
    Phone.key('9');
    Phone.key('1');
    assertEquals("another key starts at its first letter", "CADGJMP1", field("firstInput").toString());
    Phone.key(Phone.SOFT_RIGHT);
    assertEquals("the right soft key deletes", "CADGJMP", field("firstInput").toString());
    Phone.key('1');
    assertEquals("the same key right after a delete adds a letter", "CADGJMP1", field("firstInput").toString());
    Phone.key(Phone.SOFT_RIGHT);
    Phone.key(Phone.SOFT_LEFT);
    assertEquals("the left soft key saves", 2, field("mode"));
    assertEquals("CADGJMP", ((String[][])field("names"))[0][0]);
    // The 999 entry is saved with the typed name, above the 900 entry that was left empty.
    assertEquals("", ((String[][])field("names"))[0][1]);
  }
}

/*
 * Checks the field geometry classes directly, without the emulator: Trail's border and trail
 * pieces, how a closed trail splits the outline, Territory's cell marking and rectangles, and the
 * inclusive ends of Segment and Rect. Each test builds its own Trail or Territory, mostly through
 * field(). Results are read back through rects, which prints each Rect as x1,y1-x2,y2, so a whole
 * split can be compared as one string.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The field's rules in Trail, Territory, Segment and Rect, on the 176x220 field below a 16-pixel bar. */
public class FieldRulesTest {
  /**
   * The border runs to the inclusive ends 175 and 219, the last pixel column and row of a 176x220
   * screen.
   */
  static Trail field() {
    Trail trail = new Trail();
    trail.addBorder(0, 16, 175, 219);
    return trail;
  }

  static String rects(Vector regions) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < regions.size(); i++) {
      Rect r = (Rect)regions.elementAt(i);
      text.append(r.x1).append(',').append(r.y1).append('-').append(r.x2).append(',').append(r.y2).append(' ');
    }
    // An empty vector gives an empty string.
    return text.toString().trim();
  }

  /** Cuts from the bottom border at x 100 up to y 100, then left to the left border. */
  @Test
  public void aTrailSplitsTheFieldIntoTwoOutlinesThatMakeRectangles() {
    Trail trail = field();
    trail.setPoint(1, 100, 219);
    trail.setTracing(true);
    trail.startTrail(100, 100);
    trail.extendTrail(100, 100);
    trail.startTrail(0, 100);
    trail.setPoint(2, 0, 100);
    Vector first = new Vector(), second = new Vector(), regions = new Vector();

    trail.splitArea(first, second);
    assertEquals("the corner piece: bottom, left border, and the trail's two legs", 4, second.size());
    assertEquals("0,100-100,219", rects(Territory.splitRegions(second, regions)));
    assertEquals(6, first.size());
    // splitRegions refills the vector it is given, so after this second call regions holds only
    // the first outline's two rects.
    assertEquals("100,100-175,219 0,16-175,100", rects(Territory.splitRegions(first, regions)));
    // Width times height by coordinate differences: 175-100=75 by 219-100=119, plus 175 by
    // 100-16=84.
    assertEquals(75 * 119 + 175 * 84, Territory.totalArea(regions));

    // Once the corner is claimed the rest's outline is the border: a rect on its inner corner
    // touches two pieces.
    trail.resetAll();
    // Pieces of the remaining outline run along y 100 and x 100 and meet at (100,100), which lies
    // inside the rect.
    trail.buildSegments(first);
    assertEquals(2, trail.countBorderHits(new Rect(95, 95, 105, 105)));
    // A rect inside the claimed corner touches no piece of the new outline.
    assertEquals(0, trail.countBorderHits(new Rect(40, 150, 50, 160)));
  }

  @Test
  public void borderAndTrailHits() {
    Trail trail = field();
    assertTrue("the top border is horizontal", trail.touchesBorder(new Rect(50, 11, 60, 21)));
    // touchesBorder counts only horizontal pieces, while countBorderHits also counts vertical
    // ones, as the next assertion shows.
    assertFalse("the left border is vertical", trail.touchesBorder(new Rect(-5, 100, 5, 110)));
    assertEquals(1, trail.countBorderHits(new Rect(-5, 100, 5, 110)));
    assertEquals("a corner counts both pieces", 2, trail.countBorderHits(new Rect(-5, 11, 5, 21)));
    assertEquals(0, trail.countBorderHits(new Rect(50, 100, 60, 110)));

    trail.setPoint(1, 58, 219);
    // Setting point 1 alone makes no trail until tracing is on and startTrail is called.
    assertFalse("no trail before tracing", trail.touchesTrail(new Rect(53, 150, 63, 160)));
    trail.setTracing(true);
    trail.startTrail(58, 120);
    assertTrue(trail.touchesTrail(new Rect(53, 150, 63, 160)));
    // The trail runs at x 58 from y 219 up to 120, so rows 150 to 160 cross it and rows 100 to 110
    // lie above it.
    assertFalse(trail.touchesTrail(new Rect(53, 100, 63, 110)));
    assertEquals(58, trail.getFirstTrailPoint().x);
    trail.clearTrail();
    assertEquals(null, trail.getFirstTrailPoint());
  }

  @Test
  public void markCellTellsCoveredUncoveredAndACrossingOfOpenGround() {
    Territory territory = new Territory();
    // initRegions takes the exclusive ends 176 and 220, where addBorder takes the inclusive 175
    // and 219.
    territory.initRegions(0, 16, 176, 220);
    assertEquals(1, territory.markCell(58, 219));
    assertEquals(0, territory.markCell(58, 200));
    // -1 marks the cell that closes a crossing: border, then open ground, then border again.
    assertEquals("back onto the border from open ground", -1, territory.markCell(58, 219));
    assertEquals("along the border", 1, territory.markCell(70, 219));
    territory.markCell(58, 40);
    assertEquals("up onto the top border", -1, territory.markCell(58, 16));
    // Marking cells claims nothing; the claimed area grows only through regions.
    assertEquals(0, territory.getClaimedArea());
    territory.copyRegions(Territory.splitRegions(new Vector(java.util.Arrays.asList(
        new Segment(0, 16, 0, 219, 0), new Segment(58, 16, 58, 219, 0))), new Vector()));
    assertEquals(58 * 203, territory.getClaimedArea());
    assertTrue(territory.contains(30, 100));
    assertFalse(territory.contains(100, 100));
  }

  @Test
  public void borderAndStripsFollowTheFieldTheyAreGiven() {
    Trail small = new Trail();
    small.addBorder(0, 12, 127, 127);
    // A right edge at 127 is one pixel inside the 128-wide Territory below, which takes exclusive
    // ends.
    assertEquals("right edge at 127", 1, small.countBorderHits(new Rect(122, 60, 132, 70)));
    assertEquals(0, small.countBorderHits(new Rect(170, 60, 180, 70)));
    Territory strips = new Territory();
    strips.initRegions(0, 12, 128, 128);
    assertEquals(1, strips.markCell(127, 60));
    assertEquals(1, strips.markCell(60, 127));
    assertEquals(0, strips.markCell(60, 60));
  }

  @Test
  public void segmentsAndRectsAreInclusive() {
    Segment segment = new Segment(10, 5, 10, 1, 0);
    assertTrue("either direction", segment.containsPoint(10, 3) && segment.containsPoint(10, 5));
    // A zero-length segment does not contain even its own point.
    assertFalse(new Segment(4, 4, 4, 4, 0).containsPoint(4, 4));
    assertTrue("a corner on the segment", segment.intersectsRect(new Rect(10, 5, 20, 15)));
    Rect rect = new Rect(0, 219, 176, 220);
    assertTrue(rect.contains(176, 220));
    // contains is inclusive of x2 and y2, yet area gives 176 by 1, the coordinate differences.
    assertEquals(176, rect.area());
  }
}

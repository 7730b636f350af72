/*
 * Holds the claimed playfield as a list of rectangles whose first four entries are edge strips,
 * which the area and contains queries skip. splitRegions turns an outline of axis-aligned segments
 * into rectangles by pairing vertical edges from left to right. markCell remembers the previous
 * cell so it can check that a straight move stayed inside the regions.
 */
import java.util.Vector;

public final class Territory {
  /**
   * Indices 0 to 3 hold the edge strips; claimed rectangles follow them.
   */
  public final Vector regions = new Vector();
  /**
   * Previous markCell position; a 0 in either coordinate counts as no previous position, so the
   * path check is skipped.
   */
  private int lastX;
  private int lastY;
  private static Vector scratch = new Vector();

  Territory()
  {
    this.lastX = 0;
    this.lastY = 0;
  }

  /**
   * Strips along the edges of (x,y)-(right,bottom); left and top strips have zero area, right and
   * bottom are one pixel thick.
   */
  public final void initRegions(int x, int y, int right, int bottom)
  {
    Rect r;
    // Appends without clearing, so call reset first to keep the strips at indices 0 to 3.
    r = new Rect(x, y, x, bottom);
    this.regions.addElement(r);
    r = new Rect(x, y, right, y);
    this.regions.addElement(r);
    r = new Rect(right - 1, y, right, bottom);
    this.regions.addElement(r);
    r = new Rect(x, bottom - 1, right, bottom);
    this.regions.addElement(r);
  }

  static int totalArea(Vector list)
  {
    int total = 0;

    int size = list.size();
    for (int i = 0; i < size; i++)
    {
      total += ((Rect)list.elementAt(i)).area();
    }

    return total;
  }

  public final void copyRegions(Vector list)
  {
    Rect r;
    int size = list.size();

    for (int i = 0; i < size; i++)
    {
      r = (Rect)list.elementAt(i);
      this.regions.addElement(new Rect(r.x1, r.y1, r.x2, r.y2));
    }
  }

  /**
   * Fills and returns out with rectangles spanned by pairs of vertical edges; horizontal edges are
   * dropped, and each edge's y1 is read as its top and y2 as its bottom.
   */
  static Vector splitRegions(Vector borderSegments, Vector out)
  {
    int i;

    out.removeAllElements();
    scratch.removeAllElements();

    i = 0;
    Vector outRef = scratch;
    Vector borderRef = borderSegments;

    for (int size = borderSegments.size(); i < size; i++)
    {
      Segment segment;
      // Copies the vertical edges with kind 0, so the splitting below leaves the caller's segments
      // untouched.
      if ((segment = (Segment)borderRef.elementAt(i)).x1 == segment.x2)
      {
        Segment seg = new Segment(segment.x1, segment.y1, segment.x2, segment.y2, 0);
        outRef.addElement(seg);
      }
    }


    int size1 = scratch.size();
    // Bubble sort by x; swapping only on a strict greater-than keeps equal-x edges in input order.
    for (i = 0; i < size1; i++)
    {
      for (int j = 0; j < size1 - 1; j++)
      {
        Segment a = (Segment)scratch.elementAt(j);
        Segment b = (Segment)scratch.elementAt(j + 1);
        if (a.x1 > b.x1)
        {
          scratch.setElementAt(b, j);
          scratch.setElementAt(a, j + 1);
        }
      }
    }


    i = 0;
    Vector scr = scratch;
    Vector outReg = out;

    int size2 = scr.size();
    // Each edge scans earlier edges from nearest to farthest, and the first one sharing rows
    // settles it. An unused target (kind not 2) becomes the left side of a rectangle ending at
    // this edge, which is then marked 2; a used target stops the scan but emits nothing. size2 is
    // reread after inserts so new pieces get visited. Example: edges x=0 and x=5, both y 0..10,
    // give Rect(0,0,5,10).
    while (i < size2)
    {
      Segment segment = (Segment)scr.elementAt(i);
      for (int j = i - 1; j >= 0; j--)
      {
        Segment target = (Segment)scr.elementAt(j);
        if (segment.y1 >= target.y1 && segment.y2 <= target.y2)
        {
          if (target.kind != 2)
          {
            Rect rect2 = new Rect(target.x1, segment.y1, segment.x2, segment.y2);
            outReg.addElement(rect2);
            segment.kind = 2;
          }
          break;
        }

        // Edge starts above the target and ends inside it: the part above is inserted at i + 1 to
        // be visited next. Example: edge y 0..10 against target 5..20 leaves a piece 0..5 and
        // pairs 5..10.
        if (segment.y1 < target.y1 && segment.y2 > target.y1 && segment.y2 <= target.y2)
        {
          Segment seg = new Segment(segment.x1, segment.y1, segment.x1, target.y1, segment.kind);
          scr.insertElementAt(seg, i + 1);
          size2 = scr.size();
          segment.y1 = target.y1;
          if (target.kind != 2)
          {
            Rect rect2 = new Rect(target.x1, target.y1, segment.x2, segment.y2);
            outReg.addElement(rect2);
            segment.kind = 2;
          }
          break;
        }

        if (segment.y1 >= target.y1 && segment.y1 < target.y2 && segment.y2 > target.y2)
        {
          Segment seg = new Segment(segment.x1, target.y2, segment.x2, segment.y2, segment.kind);
          scr.insertElementAt(seg, i + 1);
          size2 = scr.size();
          segment.y2 = target.y2;
          if (target.kind != 2)
          {
            Rect rect2 = new Rect(target.x1, segment.y1, segment.x2, target.y2);
            outReg.addElement(rect2);
            segment.kind = 2;
          }
          break;
        }

        // Edge spans past both target ends: the piece below is inserted last, so it is visited
        // before the piece above, and the middle pairs.
        if (segment.y1 < target.y1 && segment.y2 > target.y2)
        {
          Segment seg = new Segment(segment.x1, segment.y1, segment.x2, target.y1, segment.kind);
          scr.insertElementAt(seg, i + 1);
          scr.size();
          seg = new Segment(segment.x1, target.y2, segment.x2, segment.y2, segment.kind);
          scr.insertElementAt(seg, i + 1);
          size2 = scr.size();
          segment.y1 = target.y1;
          segment.y2 = target.y2;
          if (target.kind != 2)
          {
            Rect rect2 = new Rect(target.x1, target.y1, segment.x2, target.y2);
            outReg.addElement(rect2);
            segment.kind = 2;
          }
          break;
        }
      }

      ++i;
    }

    return out;
  }

  /**
   * True when any region holds one of the rectangle's corners or its centre, edges included; only
   * those five points are tested, and an empty list gives false.
   */
  static boolean overlapsRect(Vector list, Rect rect)
  {
    int i = 0;
    int j = list.size();

    for (Rect region; i < j; i++)
    {
      region = (Rect)list.elementAt(i);
      if (region.contains(rect.x1, rect.y1) | region.contains(rect.x1, rect.y2) | region.contains(rect.x2, rect.y2) | region.contains(rect.x2, rect.y1) | region.contains(rect.x1 + rect.width() / 2, rect.y1 + rect.height() / 2))
      {
        return true;
      }
    }

    return false;
  }

  public final void reset()
  {
    this.regions.removeAllElements();
    this.lastY = 0;
    this.lastX = 0;
  }

  public final int getClaimedArea()
  {
    int area = 0;

    int size = this.regions.size();
    // Starts at 4 to skip the strips. Example: the strips plus Rect(10,10,30,20) give 200.
    for (int i = 4; i < size; i++)
    {
      area += ((Rect)this.regions.elementAt(i)).area();
    }
    return area;
  }

  public final boolean contains(int x, int y)
  {
    int size = this.regions.size();
    for (int i = 4; i < size; i++)
    {
      if (((Rect)this.regions.elementAt(i)).contains(x, y))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike contains, this also tests the four edge strips.
   */
  private boolean containsCell(int x, int y)
  {
    int size = this.regions.size();
    for (int i = 0; i < size; i++)
    {
      Rect rect = (Rect)this.regions.elementAt(i);
      if (x >= rect.x1 && x <= rect.x2 && y >= rect.y1 && y <= rect.y2)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns 1 when (x,y) lies in a region, 0 when it doesn't, and -1 when it does but a cell on
   * the straight horizontal or vertical line from the previous position lies outside every region.
   * Example: previous (5,10), now (5,6) tests (5,7) through (5,10).
   */
  public final int markCell(int x, int y)
  {
    int cell = this.containsCell(x, y) ? 1 : 0;
    if (cell == 1 && this.lastX != 0 && this.lastY != 0)
    {
      if (x == this.lastX)
      {
        if (y < this.lastY)
        {
          for (int k = y + 1; k <= this.lastY; k++)
          {
            if (!this.containsCell(x, k))
            {
              cell = -1;
              this.lastX = x;
              this.lastY = y;
              return cell;
            }
          }
        } else if (this.lastY < y)
        {
          for (int cy = this.lastY; cy < y; cy++)
          {
            if (!this.containsCell(x, cy))
            {
              cell = -1;
              break;
            }
          }
        }
      } else if (y == this.lastY)
      {
        if (x < this.lastX)
        {
          for (int k = x + 1; k <= this.lastX; k++)
          {
            if (!this.containsCell(k, y))
            {
              cell = -1;
              this.lastX = x;
              this.lastY = y;
              return cell;
            }
          }
        } else if (this.lastX < x)
        {
          for (int cx = this.lastX; cx < x; cx++)
            if (!this.containsCell(cx, y))
            {
              cell = -1;
              break;
            }
        }
      }

    }

    // The position is stored on every path, including the early returns above, whatever the
    // result.
    this.lastX = x;
    this.lastY = y;
    return cell;
  }
}

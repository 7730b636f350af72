/*
 * Keeps the outline of the claimed area as a chain of border segments and the current path as a
 * chain of trail segments, and draws both two pixels thick. head is the path's start and pending
 * its end; setPoint with 2, startTrail and extendTrail grow the path, the last two only while
 * tracing is on. splitArea cuts the border at head and pending and builds the two outlines the
 * path divides it into, each normalised to run left to right or top to bottom.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Trail
{
  /**
   * Path in order; the last element is the open segment whose end keeps moving.
   */
  private final Vector trailSegments = new Vector();
  /**
   * Outline built by addBorder and buildSegments so each segment starts where the previous one
   * ends; splitArea inserts split points into it.
   */
  private final Vector borderSegments = new Vector();
  private boolean tracing;
  private boolean inBorder;
  private Point head = new Point();
  private Point pending = new Point();

  private Point scratchPoint = new Point();

  Trail()
  {
    this.tracing = false;
    this.inBorder = false;
  }

  /**
   * Swaps ends in place so horizontal segments run left to right and vertical ones top to bottom;
   * diagonal and zero-length segments are left as they are.
   */
  private static void normalizeSegments(Vector segments)
  {
    int size = segments.size();
    for (int i = 0; i < size; i++)
    {
      Segment segment = (Segment)segments.elementAt(i);
      if (segment.y1 == segment.y2 && segment.x1 > segment.x2)
      {
        int tmpX = segment.x1;
        segment.x1 = segment.x2;
        segment.x2 = tmpX;
      }

      if (segment.x1 == segment.x2 && segment.y1 > segment.y2)
      {
        int tmpY = segment.y1;
        segment.y1 = segment.y2;
        segment.y2 = tmpY;
      }
    }
  }

  /**
   * The four segments form a closed rectangle from (x1,y1) clockwise to (x2,y2) and back, each
   * starting where the previous one ends.
   */
  public final void addBorder(int x1, int y1, int x2, int y2)
  {
    // Appends, so an outline already in the list keeps its place; element 0 may later be reversed
    // by buildSegments.
    this.borderSegments.addElement(new Segment(x1, y1, x2, y1, 0));
    this.borderSegments.addElement(new Segment(x2, y1, x2, y2, 0));
    this.borderSegments.addElement(new Segment(x2, y2, x1, y2, 0));
    this.borderSegments.addElement(new Segment(x1, y2, x1, y1, 0));
  }

  /**
   * Appends a copy of each segment, flipped when needed so it starts where the previous one ended.
   * If the second still doesn't connect, element 0 of the border is reversed instead. Example, on
   * an empty border: (0,0)-(10,0) then (0,10)-(0,0) give (10,0)-(0,0) and (0,0)-(0,10).
   */
  public final void buildSegments(Vector points)
  {
    int prevX = 0;
    int prevY = 0;

    int size = points.size();
    for (int i = 0; i < size; i++)
    {
      Segment segment = new Segment((Segment)points.elementAt(i));

      int x;
      int y;
      if (i > 0 && (prevX != segment.x1 || prevY != segment.y1))
      {
        x = segment.x1;
        y = segment.y1;
        segment.x1 = segment.x2;
        segment.y1 = segment.y2;
        segment.x2 = x;
        segment.y2 = y;
      }

      Segment first;
      if (i == 1 && (prevX != segment.x1 || prevY != segment.y1))
      {
        first = (Segment)this.borderSegments.elementAt(0);
        x = first.x1;
        y = first.y1;
        first.x1 = first.x2;
        first.y1 = first.y2;
        first.x2 = x;
        first.y2 = y;
        if (first.x2 != segment.x1 || first.y2 != segment.y1)
        {
          x = segment.x1;
          y = segment.y1;
          segment.x1 = segment.x2;
          segment.y1 = segment.y2;
          segment.x2 = x;
          segment.y2 = y;
        }
      }

      this.borderSegments.addElement(segment);
      prevX = segment.x2;
      prevY = segment.y2;
    }
  }

  /**
   * which 1 moves head only; which 2 moves pending and ends the last trail segment there, creating
   * one from head if the trail is empty; other values do nothing. Unlike startTrail, this ignores
   * tracing.
   */
  public final void setPoint(int which, int x, int y)
  {
    Segment segment;
    if (which == 1)
    {
      this.head.x = x;
      this.head.y = y;
      return;
    }

    if (which == 2)
    {
      this.pending.x = x;
      this.pending.y = y;
      if (this.trailSegments.size() == 0)
      {
        segment = new Segment(this.head.x, this.head.y, this.pending.x, this.pending.y, 0);
        this.trailSegments.addElement(segment);
      } else {
        segment = (Segment)this.trailSegments.lastElement();
        segment.x2 = this.pending.x;
        segment.y2 = this.pending.y;
      }
    }
  }

  public final void setTracing(boolean tracing)
  {
    this.tracing = tracing;
  }

  public final void setInBorder(boolean value)
  {
    this.inBorder = value;
  }

  public final boolean isInBorder()
  {
    return this.inBorder;
  }

  /**
   * Skips the last, still-growing segment; with fewer than two segments the result is false.
   */
  public final boolean containsPoint(int x, int y)
  {
    int last = this.trailSegments.size() - 1;
    for (int i = 0; i < last; i++)
    {
      if (((Segment)this.trailSegments.elementAt(i)).containsPoint(x, y))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Ends the open segment at (x,y) and opens a zero-length one there, forming a corner; does
   * nothing while not tracing or before startTrail made the first segment. Example: (0,0)-(0,3)
   * then extendTrail(0,5) gives (0,0)-(0,5) and (0,5)-(0,5).
   */
  public final void extendTrail(int x, int y)
  {
    if (!this.tracing)
    {
      return;
    }

    if (this.trailSegments.size() > 0)
    {
      Segment segment = (Segment)this.trailSegments.lastElement();
      segment.x2 = x;
      segment.y2 = y;
      this.trailSegments.addElement(new Segment(x, y, x, y, 0));
    }
  }

  /**
   * The first call starts the trail at head; later calls move the open segment's end.
   */
  public final void startTrail(int x, int y)
  {
    Segment segment;
    if (!this.tracing)
    {
      return;
    }

    if (this.trailSegments.size() == 0)
    {
      segment = new Segment(this.head.x, this.head.y, x, y, 0);
      this.trailSegments.addElement(segment);
    } else {
      segment = (Segment)this.trailSegments.lastElement();
      segment.x2 = x;
      segment.y2 = y;
    }
  }

  public final void splitArea(Vector firstPart, Vector secondPart)
  {
    boolean headFound = false;
    boolean pendingFound = false;
    int headIndex = 0;
    int pendingIndex = 0;

    int i;
    // Finds the border segments holding head and pending, ends included; a point strictly inside a
    // segment splits it there, so afterwards a segment ends exactly at that point. The bound is
    // reread each pass, so the inserted piece is scanned next, where pending may lie.
    for (i = 0; i < this.borderSegments.size(); i++)
    {
      Segment segment = (Segment)this.borderSegments.elementAt(i);
      if (!headFound && (segment.x1 == segment.x2
              && segment.x1 == this.head.x
              && (this.head.y >= segment.y1 && this.head.y <= segment.y2
                  || this.head.y >= segment.y2 && this.head.y <= segment.y1)
              || segment.y1 == segment.y2
              && segment.y1 == this.head.y
              && (this.head.x >= segment.x1 && this.head.x <= segment.x2
                  || this.head.x >= segment.x2 && this.head.x <= segment.x1)))
      {
        headFound = true;
        headIndex = i;
        if (segment.x1 == segment.x2
                && segment.x1 == this.head.x
                && (this.head.y > segment.y1 && this.head.y < segment.y2
                    || this.head.y > segment.y2 && this.head.y < segment.y1)
                || segment.y1 == segment.y2
                && segment.y1 == this.head.y
                && (this.head.x > segment.x1 && this.head.x < segment.x2
                    || this.head.x > segment.x2 && this.head.x < segment.x1))
        {
          Segment newSegment = new Segment(this.head.x, this.head.y, segment.x2, segment.y2, 0);
          this.borderSegments.insertElementAt(newSegment, i + 1);
          segment.x2 = this.head.x;
          segment.y2 = this.head.y;
        }
      }

      if (!pendingFound && (segment.x1 == segment.x2
              && segment.x1 == this.pending.x
              && (this.pending.y >= segment.y1 && this.pending.y <= segment.y2
                  || this.pending.y >= segment.y2 && this.pending.y <= segment.y1)
              || segment.y1 == segment.y2
              && segment.y1 == this.pending.y
              && (this.pending.x >= segment.x1 && this.pending.x <= segment.x2
                  || this.pending.x >= segment.x2 && this.pending.x <= segment.x1)))
      {
        pendingFound = true;
        pendingIndex = i;
        if (segment.x1 == segment.x2
                && segment.x1 == this.pending.x
                && (this.pending.y > segment.y1 && this.pending.y < segment.y2
                    || this.pending.y > segment.y2 && this.pending.y < segment.y1)
                || segment.y1 == segment.y2
                && segment.y1 == this.pending.y
                && (this.pending.x > segment.x1 && this.pending.x < segment.x2
                    || this.pending.x > segment.x2 && this.pending.x < segment.x1))
        {
          Segment newSegment = new Segment(this.pending.x, this.pending.y, segment.x2, segment.y2, 0);
          this.borderSegments.insertElementAt(newSegment, i + 1);
          segment.x2 = this.pending.x;
          segment.y2 = this.pending.y;
        }
      }

      if (headFound && pendingFound)
      {
        // A head at the same or a later border index than pending swaps the two and reverses the
        // trail order, so the trail still runs from head toward pending; each segment keeps its
        // own direction. Example: trail a, b, c becomes c, b, a.
        if (headIndex >= pendingIndex)
        {
          Point temp = new Point(this.head.x, this.head.y);
          this.head = this.pending;
          this.pending = temp;

          Vector trail;
          int size = (trail = this.trailSegments).size();
          for (int k = 0; k < size; k++)
          {
            Segment last = (Segment)trail.lastElement();
            trail.removeElement(last);
            trail.insertElementAt(last, k);
          }
        }
        break;
      }
    }

    /* split into two lists */

    Vector outA = firstPart;
    Segment segment;
    outA.removeAllElements();
    int size = this.borderSegments.size();

    for (int k = 0; k < size; k++)
    {
      segment = (Segment)this.borderSegments.elementAt(k);
      outA.addElement(segment);
      if (segment.x2 == this.head.x && segment.y2 == this.head.y)
      {
        break;
      }
    }

    int size1 = this.trailSegments.size();

    for (int k = 0; k < size1; k++)
    {
      outA.addElement(this.trailSegments.elementAt(k));
    }

    int k;
    for (k = 0; k < size
            && ((segment = (Segment)this.borderSegments.elementAt(k)).x2 != this.pending.x
                || segment.y2 != this.pending.y); k++);

    while (++k < size)
    {
      outA.addElement(this.borderSegments.elementAt(k));
    }

    // Second list: the border after the segment ending at head up to the one ending at pending,
    // then the trail in reverse order.
    Vector outB = secondPart;
    Segment segment1;
    outB.removeAllElements();
    int size2 = this.borderSegments.size();

    int j;
    for (j = 0; j < size2
            && ((segment1 = (Segment)this.borderSegments.elementAt(j)).x2 != this.head.x
                || segment1.y2 != this.head.y); j++);

    j++;

    for (; j < size2; j++)
    {
      Segment borderSegment = (Segment)this.borderSegments.elementAt(j);
      outB.addElement(borderSegment);
      if (borderSegment.x2 == this.pending.x && borderSegment.y2 == this.pending.y)
      {
        break;
      }
    }

    for (int t = this.trailSegments.size() - 1; t >= 0; t--)
    {
      outB.addElement(this.trailSegments.elementAt(t));
    }

    // These lists hold the same Segment objects as the border and trail, so those are normalised
    // here too.
    normalizeSegments(outA);
    normalizeSegments(outB);
  }


  public final void resetAll()
  {
    clearTrail();
    borderSegments.removeAllElements();
  }

  public final void clearTrail()
  {
    this.trailSegments.removeAllElements();
    this.tracing = false;
    this.inBorder = false;
  }

  /**
   * Decided by the first border segment that any probe hits: true when it is horizontal, false
   * when vertical; later segments are not checked.
   */
  public final boolean touchesBorder(Rect area)
  {
    int size = this.borderSegments.size();

    for (int i = 0; i < size; i++)
    {
      Segment segment = (Segment)this.borderSegments.elementAt(i);
      if (segment.intersectsRect(area))
      {
        if (segment.y1 == segment.y2)
        {
          return true;
        }

        return false;
      }
    }

    return false;
  }

  /**
   * Unlike containsPoint, this includes the open last segment.
   */
  public final boolean touchesTrail(Rect area)
  {
    int size = this.trailSegments.size();
    for (int i = 0; i < size; i++)
    {
      if (((Segment)this.trailSegments.elementAt(i)).intersectsRect(area))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts segments hit by any probe; a corner at the join of two segments counts for both.
   */
  public final int countBorderHits(Rect area)
  {
    int count = 0;
    int size = this.borderSegments.size();
    for (int i = 0; i < size; i++)
    {
      if (((Segment)this.borderSegments.elementAt(i)).intersectsRect(area))
      {
        ++count;
      }
    }
    return count;
  }

  /**
   * Null when there is no trail; the returned point is reused and overwritten by the next call.
   */
  public final Point getFirstTrailPoint()
  {
    Segment first;
    if (this.trailSegments.size() > 0)
    {
      first = (Segment)this.trailSegments.elementAt(0);
      this.scratchPoint.x = first.x1;
      this.scratchPoint.y = first.y1;
      return this.scratchPoint;
    }

    return null;
  }

  /**
   * Each segment is drawn twice, shifted one pixel right when vertical and one pixel down
   * otherwise, giving a two-pixel line.
   */
  public final void drawBorder(Graphics g)
  {
    Segment segment;
    int size = this.borderSegments.size();
    for (int i = 0; i < size; i++)
    {
      segment = (Segment)this.borderSegments.elementAt(i);
      g.drawLine(segment.x1, segment.y1, segment.x2, segment.y2);
      if (segment.x1 == segment.x2)
      {
        g.drawLine(segment.x1 + 1, segment.y1, segment.x2 + 1, segment.y2);
      } else
      {
        g.drawLine(segment.x1, segment.y1 + 1, segment.x2, segment.y2 + 1);
      }
    }
  }

  public final void drawTrail(Graphics g)
  {
    Segment segment;
    // Otherwise the caller's current colour is used; the colour is not restored afterwards.
    if (this.inBorder)
    {
      g.setColor(0x00F0190E);
    }
    int size = this.trailSegments.size();
    for (int i = 0; i < size; i++)
    {
      segment = (Segment)this.trailSegments.elementAt(i);
      g.drawLine(segment.x1, segment.y1, segment.x2, segment.y2);
      if (segment.x1 == segment.x2)
      {
        g.drawLine(segment.x1 + 1, segment.y1, segment.x2 + 1, segment.y2);
      } else
      {
        g.drawLine(segment.x1, segment.y1 + 1, segment.x2, segment.y2 + 1);
      }
    }

    g.setStrokeStyle(Graphics.SOLID);
  }


}

/**
 * Line segment from (x1,y1) to (x2,y2) with an integer kind tag; the copy constructor duplicates
 * all five fields. containsPoint accepts a point only on a vertical or horizontal segment, between
 * the ends inclusive in either direction, so diagonal and zero-length segments never match.
 * intersectsRect probes the rectangle's four corners and centre with non-short-circuit ORs, so all
 * five tests run.
 */
final class Segment
{
  public int x1;
  public int y1;
  public int x2;
  public int y2;
  public int kind;

  Segment() {
    this.x1 = 0;
    this.y1 = 0;
    this.x2 = 0;
    this.y2 = 0;
    this.kind = 0;
  }

  Segment(Segment other)
  {
    this.x1 = other.x1;
    this.y1 = other.y1;
    this.x2 = other.x2;
    this.y2 = other.y2;
    this.kind = other.kind;
  }

  Segment(int x1, int y1, int x2, int y2, int kind)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.kind = kind;
  }

  public final boolean containsPoint(int x, int y)
  {
    boolean hit = false;
    if(this.x1 == this.x2 && x == this.x1) {
        if(this.y1 < this.y2 && y >= this.y1 && y <= this.y2 || this.y1 > this.y2 && y >= this.y2 && y <= this.y1) {
          hit = true;
        }
      }else if(this.y1 == this.y2 && y == this.y1 &&
              (this.x1 < this.x2 && x >= this.x1 && x <= this.x2 || this.x1 > this.x2 && x >= this.x2 && x <= this.x1)) {
          hit = true;
    }
    return hit;
  }

  public final boolean intersectsRect(Rect rect)
  {
    return this.containsPoint(rect.x1, rect.y1) | this.containsPoint(rect.x1, rect.y2)
        | this.containsPoint(rect.x2, rect.y2) | this.containsPoint(rect.x2, rect.y1)
        | this.containsPoint(rect.x1 + rect.width() / 2, rect.y1 + rect.height() / 2);
  }


}

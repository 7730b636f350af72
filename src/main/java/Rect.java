/**
 * Axis-aligned rectangle between corners (x1,y1) and (x2,y2); width, height and area are plain
 * differences, so a strip with equal x or equal y has zero area, and contains counts points on the
 * edges as inside.
 */
public final class Rect
{
  public int x1;
  public int y1;
  public int x2;
  public int y2;

  Rect(int x1, int y1, int x2, int y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public final int width()
  {
    return this.x2 - this.x1;
  }

  public final int height()
  {
    return this.y2 - this.y1;
  }

  public final int area()
  {
    return (this.y2 - this.y1) * (this.x2 - this.x1);
  }

  public final boolean contains(int x, int y)
  {
    if (x >= this.x1 && x <= this.x2 && y >= this.y1 && y <= this.y2)
    {
      return true;
    }

    return false;
  }
}

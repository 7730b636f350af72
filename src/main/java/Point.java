/**
 * Mutable integer coordinate pair; the no-argument form starts both coordinates at -1.
 */
public final class Point
{
  public int x;
  public int y;

  Point() {
    this.x = -1;
    this.y = -1;
  }

  Point(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}

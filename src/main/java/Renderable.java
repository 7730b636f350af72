/*
 * Contract for a screen that paints its title, boxes, row colours and soft-key text onto an MIDP
 * Graphics, and can return to the main menu.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Renderable
{
  public abstract void paintTitle(Graphics g);
  public abstract String getLabel(int type);
  public abstract void paintBox(Graphics g, int x1, int y1, int x2, int y2);
  public abstract void setRowColor(Graphics g, boolean active);
  public abstract void showMainMenu();
  public abstract void paintLeftSoftKey(Graphics g, String text);
  public abstract void paintRightSoftKey(Graphics g, String text);
}

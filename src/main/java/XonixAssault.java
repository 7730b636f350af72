/*
 * MIDlet entry point holding one game canvas and the button images as statics used elsewhere in
 * the game. startApp creates the canvas and loads the images on its first run only, then shows the
 * canvas on every start. exitApp stops the music through destroyApp before telling the platform
 * the MIDlet has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class XonixAssault extends MIDlet
{
  static XonixAssault instance;
  private static GameCanvas2 canvas = null;
  static Image upImage,downImage,leftImage,rightImage,backImage;
  static Image upPressedImage,downPressedImage,leftPressedImage,rightPressedImage;

  public XonixAssault()
  {
    instance = this;
  }

  public void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameCanvas2();
      //create images
      try
      {
        GameCanvas2.splashImage = Image.createImage("/l.jpg");
        upImage = Image.createImage("/new_button/up.png");
        downImage = Image.createImage("/new_button/down.png");
        leftImage = Image.createImage("/new_button/left.png");
        rightImage = Image.createImage("/new_button/right.png");
        backImage = Image.createImage("/back.png");
        upPressedImage = Image.createImage("/selectionup.png");
        downPressedImage = Image.createImage("/selectiondown.png");
        leftPressedImage = Image.createImage("/selectionleft.png");
        rightPressedImage = Image.createImage("/selectionright.png");
      } catch (Throwable t)
      {

      }
    }

    Display.getDisplay(instance).setCurrent(canvas);
  }

  public void pauseApp()
  {

  }

  public void destroyApp(boolean unconditional)
  {
    try
    {
      canvas.stopMusic();
    } catch(Exception e)
    {
    }
  }

  static void exitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.ui.Message;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * The one MicroEmulator window all tests share, with the game started in it as a user starts it.
 * Input goes through the emulator's own display; the running game's state is read by reflection
 * through the MIDlet's class loader.
 */
final class Phone extends Main {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static Phone phone;
  private static ClassLoader loader;
  private static final List<String> errors = new ArrayList<>();

  private Phone() {
  }

  /** Starts the game anew; with wipe its record stores are deleted first. */
  static void start(boolean wipe) throws Exception {
    if (phone == null) {
      Message.addListener((level, title, text, t) -> errors.add(title + ": " + text));
      List<String> params = new ArrayList<>(List.of("XonixAssault"));
      Common.initParams(params);
      phone = new Phone();
      phone.common.initDevice(params, phone.selectDevicePanel.getSelectedDeviceEntry());
      phone.updateDevice();
      phone.validate();
      phone.setVisible(true);
    } else if (isGame()) {
      // The game's loop ends only when its thread field changes; an old one would spin for ever.
      field(null, "gameThread").set(canvas(), null);
      MIDletBridge.getMIDletAccess().destroyApp(true);
    }
    if (wipe) {
      File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
      for (int i = 0; stores != null && i < stores.length; i++) {
        stores[i].delete();
      }
    }
    errors.clear();
    phone.common.initMIDlet(new ArrayList<>(List.of("XonixAssault")), false);
    waitFor("the game started", Phone::isGame, 10000);
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
  }

  /** Starts with no stores and skips the splash and loading screens with fire, to the main menu. */
  static void toMenu() throws Exception {
    toMenu(true);
  }

  static void toMenu(boolean wipe) throws Exception {
    start(wipe);
    waitFor("loading", () -> state() == 16 && (Boolean)get("imagesLoaded"), 20000);
    key(FIRE);
    waitFor("the main menu", () -> state() == 3, 10000);
    settle();
  }

  /** From a fresh start, New Game from the main menu, to the ready prompt. */
  static void newGame() throws Exception {
    toMenu();
    key(FIRE);
    waitFor("the ready prompt", () -> state() == 13, 5000);
  }

  /** Fire at the ready prompt starts play. */
  static void play() throws Exception {
    key(FIRE);
    waitFor("play", () -> state() == 5, 3000);
  }

  /** The colour of one pixel of a game image, 0xRRGGBB. */
  static int pixel(String imageField, int x, int y) {
    int[] rgb = new int[1];
    ((javax.microedition.lcdui.Image)get(imageField)).getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  static boolean isGame() {
    return MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("XonixAssault");
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /**
   * Runs one input call on the AWT event thread, as the emulator does, once the game is at rest.
   * Nothing repaints meanwhile: a call that does not return fails with a thread dump.
   */
  static void input(Consumer<DisplayAccess> call) throws Exception {
    settle();
    DisplayAccess display = display();
    CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      try {
        call.accept(display);
      } finally {
        done.countDown();
      }
    });
    if (!done.await(10, TimeUnit.SECONDS)) {
      fail("an input call did not return\n" + threadDump());
    }
  }

  /**
   * Waits until the game's threads are back in their loops, so what they asked to draw is drawn.
   * MicroEmulator 2.0.1 wakes one serviceRepaints waiter per repaint: input sent while a game
   * thread still waits there can leave the event thread waiting for ever.
   */
  static void settle() throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (busy()) {
      if (System.currentTimeMillis() > end) {
        fail("the game's threads stay busy\n" + threadDump());
      }
      Thread.sleep(5);
    }
  }

  /** Whether the game loop or the high score canvas's blink thread is inside a method other than its loop. */
  private static boolean busy() throws Exception {
    Object current = display().getCurrent();
    Object blink = game("HighScoreCanvas").isInstance(current) ? field("HighScoreCanvas", "blinkThread").get(current) : null;
    for (Object thread : new Object[] {get("gameThread"), blink}) {
      for (StackTraceElement frame : thread == null ? new StackTraceElement[0] : ((Thread)thread).getStackTrace()) {
        if (frame.getClassName().equals("GameCanvas2") || frame.getClassName().equals("HighScoreCanvas")) {
          if (!frame.getMethodName().equals("run")) {
            return true;
          }
          break;
        }
      }
    }
    return false;
  }

  static String threadDump() {
    StringBuilder dump = new StringBuilder();
    Thread.getAllStackTraces().forEach((thread, frames) -> {
      dump.append(thread.getName()).append(' ').append(thread.getState()).append('\n');
      for (StackTraceElement frame : frames) {
        dump.append("    at ").append(frame).append('\n');
      }
    });
    return dump.toString();
  }

  static void key(int code) throws Exception {
    input(d -> d.keyPressed(code));
    input(d -> d.keyReleased(code));
  }

  /** Holds a key down for some game ticks (one tick is 40 ms). */
  static void hold(int code, long millis) throws Exception {
    input(d -> d.keyPressed(code));
    Thread.sleep(millis);
    input(d -> d.keyReleased(code));
  }

  static void tap(int x, int y) throws Exception {
    input(d -> d.pointerPressed(x, y));
    input(d -> d.pointerReleased(x, y));
  }

  static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      if (!errors.isEmpty()) {
        fail(what + ": the emulator reported " + errors);
      }
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what + " (state " + state() + ")");
  }

  static Class<?> game(String name) {
    try {
      return Class.forName(name, false, loader);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  static Field field(String owner, String name) throws Exception {
    Field f = game(owner == null ? "GameCanvas2" : owner).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object canvas() {
    try {
      return field("XonixAssault", "canvas").get(null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** A field of the running GameCanvas2, static or not. */
  static Object get(String name) {
    try {
      return field(null, name).get(canvas());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(String name) {
    return (Integer)get(name);
  }

  static void set(String name, Object value) throws Exception {
    field(null, name).set(canvas(), value);
  }

  static int state() {
    return getInt("gameState");
  }

  /** The phone's screen once the repaints asked for are done. */
  static BufferedImage screen() throws Exception {
    settle();
    waitFor("the repaints", () -> !display().isRepaintPending(), 5000);
    SwingUtilities.invokeAndWait(() -> { });
    J2SEMutableImage image = (J2SEMutableImage)phone.emulatorContext.getDisplayComponent().getDisplayImage();
    BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    synchronized (image) {
      copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
    }
    return copy;
  }

  static int[] whiteSpan(BufferedImage screen, int y0, int y1) {
    return span(screen, y0, y1, 0xFFFFFF);
  }

  /** The left and right edge of the pixels of one colour between rows y0 and y1, or null when there are none. */
  static int[] span(BufferedImage screen, int y0, int y1, int rgb) {
    int[] span = null;
    for (int y = y0; y < y1; y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
          span = span == null ? new int[] {x, x} : new int[] {Math.min(span[0], x), Math.max(span[1], x)};
        }
      }
    }
    return span;
  }
}

import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1: splash, loading with its bar, then the main menu, fire skipping each countdown. */
public class StartTest {
  static boolean near(int rgb, int r, int g, int b) {
    return Math.abs((rgb >> 16 & 255) - r) < 12 && Math.abs((rgb >> 8 & 255) - g) < 12 && Math.abs((rgb & 255) - b) < 12;
  }

  @Test
  public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
    Phone.start(true);
    Phone.waitFor("the splash", () -> Phone.state() == 1, 5000);
    assertTrue("the splash /l.jpg", near(Phone.screen().getRGB(88, 110), 0x1e, 0x3c, 0x78));
    Phone.key(Phone.FIRE);
    Phone.waitFor("loading", () -> Phone.state() == 16 && (Boolean)Phone.get("imagesLoaded"), 20000);
    assertTrue("the loading screen /s.jpg", near(Phone.screen().getRGB(88, 60), 0x3c, 0x1e, 0x5a));
    long skipped = System.currentTimeMillis();
    Phone.key(Phone.FIRE);
    Phone.waitFor("the main menu", () -> Phone.state() == 3, 2500);
    assertTrue(System.currentTimeMillis() - skipped < 2500);
    assertNotNull("the front music was asked for", Phone.get("midiPlayer"));

    // Read the menu off the screen: no Continue without a save, five rows by the width of their
    // words, the first (New Game) highlighted, all over the grey backdrop.
    BufferedImage screen = Phone.screen();
    javax.microedition.lcdui.Font font = MenuTest.FONT;
    int itemHeight = Phone.getInt("menuItemHeight");
    int top = Phone.getInt("menuTop");
    assertNull("nothing above the first row", Phone.whiteSpan(screen, 0, top - 1));
    String[] rows = {"NEW GAME", "GALLERY", "HELP", "HIGH SCORES", "EXIT"};
    for (int i = 0; i < rows.length; i++) {
      int[] span = Phone.whiteSpan(screen, top + i * itemHeight + 1, top + (i + 1) * itemHeight);
      assertNotNull(rows[i], span);
      assertEquals(rows[i], font.stringWidth(rows[i]), span[1] - span[0] + 1, 3);
    }
    assertTrue("New Game highlighted", near(screen.getRGB(30, top + itemHeight / 2), 70, 70, 70));
    assertTrue("the grey backdrop", near(screen.getRGB(5, 5), 128, 128, 128));
    assertEquals(1, Phone.getInt("menuIndex"));
  }
}

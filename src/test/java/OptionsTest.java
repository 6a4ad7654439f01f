/*
 * Checks the options menu: its first item turns music on and saves it, and the how-to-play and
 * about items fill the shared text view of one GameScreen, which scrolls and is emptied on
 * leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void musicIsSavedAndHowToPlayAndAboutScrollInThePanel() throws Exception {
      Phone.toMainMenu(false);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_OPTIONS");
      Phone.press(Phone.FIRE);
      assertTrue(GameScreen.musicOn);
      assertEquals(1, RecordStore.openRecordStore("settings", false).getRecord(1)[1]);

      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_HOW_TO_PLAY");
      GameScreen screen = Phone.screen();
      assertTrue(((String)screen.viewLines.elementAt(0)).startsWith("Read each"));
      // Holding DOWN for 500 ms scrolls the text; holding UP twice as long must stop at 0, not
      // below it.
      Phone.hold(Phone.DOWN, 500);
      assertTrue(screen.viewScroll > 0);
      Phone.hold(Phone.UP, 1000);
      assertEquals(0, screen.viewScroll);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_OPTIONS");
      // The lines are cleared when the panel closes, so a later view does not show stale text.
      assertEquals(0, screen.viewLines.size());

      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_ABOUT");
      assertEquals("Agent Quiz", screen.viewLines.elementAt(0));
      assertEquals("v1.1.6", screen.viewLines.elementAt(2));
      assertTrue(((String)screen.viewLines.elementAt(4)).startsWith("A quiz"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_OPTIONS");
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_MAIN");
   }
}

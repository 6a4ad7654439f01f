/*
 * Walks the four-item main menu: UP from the first item wraps to index 3 and DOWN wraps back to 0,
 * then options, high scores and the exit question each open and lead back to it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
   @Test
   public void wrapsAndOpensEachItem() {
      Phone.toMainMenu(false);
      Phone.press(Phone.UP);
      assertEquals(3, GameScreen.menuSelection);
      Phone.press(Phone.DOWN);
      assertEquals(0, GameScreen.menuSelection);

      Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
      Phone.await("MENU_OPTIONS");
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_MAIN");
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_HIGH_SCORES");
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_MAIN");
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.await("MENU_EXIT");
      // FIRE on the exit question's first item goes back to the menu; exitGame needs DOWN first to
      // reach Yes.
      Phone.press(Phone.FIRE);
      Phone.await("MENU_MAIN");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_STATUS");
   }
}

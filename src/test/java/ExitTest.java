/*
 * Checks that No in the exit question returns to the main menu, and that Yes then closes the
 * MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void noReturnsAndYesClosesTheMidlet() {
      Phone.toMainMenu(false);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.await("MENU_EXIT");
      // FIRE on the first item picks No; exitGame reaches Yes with DOWN first.
      Phone.press(Phone.FIRE);
      Phone.await("MENU_MAIN");
      Phone.exitGame();
      assertNotSame(BondTriviaMidlet.class, MIDletBridge.getCurrentMIDlet().getClass());
   }
}

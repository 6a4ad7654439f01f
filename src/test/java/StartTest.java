/*
 * Starts the game and samples the pixel at column 88, row 104 to see each of the three logos in
 * turn, then skips them with the left soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void loadsThenShowsTheThreeLogosUntilSkip() {
      Phone.start();
      Phone.await("LOAD1");
      assertEquals(0x30305A, Phone.frame()[104 * 176 + 88]);
      while (GameCanvas.stateTime < 2300) Phone.sleep(20);
      assertEquals(0x305A30, Phone.frame()[104 * 176 + 88]);
      while (GameCanvas.stateTime < 4300) Phone.sleep(20);
      assertEquals(0x10203A, Phone.frame()[104 * 176 + 88]);
      Phone.press(Phone.SOFT_LEFT);
      Phone.await("MENU_SOUND");
   }
}

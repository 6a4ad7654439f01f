import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnswerHintTest {
   /**
    * Pixels of the title font's colour in the top right corner, where the hint shows.
    */
   private static int hintPixels() {
      int[] frame = Phone.frame();
      int count = 0;
      for (int x = 160; x < 176; x++) {
         for (int y = 0; y < 12; y++) {
            count += frame[y * 176 + x] == 0xFFE070 ? 1 : 0;
         }
      }
      return count;
   }

   @Test
   public void codeOnTheMainMenuShowsTheRightAnswersNumber() {
      Phone.toMainMenu(false);
      Phone.toFirstAnswers();
      assertEquals(0, hintPixels());
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_SETTINGS");
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.await("MENU_MAIN");

      Phone.type("2580");
      assertTrue(GameCanvas.cheatEnabled);
      Phone.press(Phone.FIRE);
      Phone.await("MENU_PAUSE");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_BONUS_TUTORIAL");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_BONUS_GAME1");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_QUIZ_GAME0");
      assertTrue(hintPixels() > 5);
   }
}

/*
 * Checks that typing a code on the main menu turns on the answer hint: hint pixels are counted in
 * the frame before and after, with the game left and continued in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnswerHintTest {
   /**
    * Pixels of the title font's colour in the top right corner, where the hint shows.
    */
   private static int hintPixels() {
      // The frame is 176 pixels wide, so pixel (x, y) sits at y * 176 + x.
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
      Phone.leaveGame();

      Phone.type("2580");
      assertTrue(GameCanvas.cheatEnabled);
      Phone.continueGame();
      assertTrue(hintPixels() > 5);
   }
}

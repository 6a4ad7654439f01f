/*
 * Saves one high score, opens the high scores menu and reads the frame: the first row shows rank
 * and score in white, and the other four rows show white only at their edges, none between x 12
 * and 170.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {
   /**
    * White pixels of table row _row between _left and _right.
    */
   private static int white(int[] _frame, int _row, int _left, int _right) {
      int count = 0;
      // Rows are 11 pixels high from y 77, so row 2 spans y 99 to 109.
      for (int y = 77 + 11 * _row; y < 88 + 11 * _row; y++) {
         for (int x = _left; x < _right; x++) {
            count += _frame[y * 176 + x] == 0xffffff ? 1 : 0;
         }
      }
      return count;
   }

   @Test
   public void showsRankAndScoreOrDashesInFiveRows() {
      Phone.toMainMenu(false);
      GameScreen.score = 12345;
      Phone.screen().saveHighScore();
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_HIGH_SCORES");

      int[] frame = Phone.frame();
      assertTrue(white(frame, 0, 12, 60) > 20);
      assertTrue(white(frame, 0, 140, 170) > 20);
      for (int row = 1; row < 5; row++) {
         assertEquals(0, white(frame, row, 12, 170));
         assertTrue(white(frame, row, 6, 12) > 0);
         assertTrue(white(frame, row, 170, 176) > 0);
      }

      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_MAIN");
   }
}

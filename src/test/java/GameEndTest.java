/*
 * Ends a game both ways: a wrong answer on the last life records the score as the top high score,
 * and after continuing, answering the last question ends it too and leaves no save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameEndTest {
   @Test
   public void theLastLifeAndTheLastQuestionEndTheGame() {
      Phone.toMainMenu(false);
      Phone.toFirstAnswers();
      Phone.answer(true);
      int score = GameScreen.score;
      Phone.toAnswers();
      GameScreen.lives = 1;
      // Answers are typed as 1 to 4 with correctAnswer counted from 0; adding 1 mod 4 picks
      // another answer, so correctAnswer 3 types "1".
      Phone.type(String.valueOf(1 + (GameScreen.correctAnswer + 1) % 4));
      Phone.await("GAME_OVER");
      assertEquals("Game over", GameCanvas.strings[GameScreen.textIndex]);
      assertEquals(score, GameScreen.highScores[0]);
      Phone.press(Phone.FIRE);
      Phone.await("MENU_MAIN");

      // Continuing refills the lives; answering the last question ends the game the other way
      Phone.continueGame();
      GameScreen.questionNumber = GameScreen.questionTotal - 1;
      Phone.type(String.valueOf(1 + GameScreen.correctAnswer));
      Phone.await("GAME_OVER");
      assertEquals("All answered!", GameCanvas.strings[GameScreen.textIndex]);
      assertFalse(GameScreen.hasSave);
      assertTrue(GameScreen.highScores[1] > 0);

      // The first 100 entries of the question order hold each question once, and not in sorted
      // order.
      int[] order = Arrays.copyOf(GameScreen.questionOrder, 100);
      Arrays.sort(order);
      int[] all = new int[100];
      for (int i = 0; i < 100; i++) {
         all[i] = i;
      }
      assertArrayEquals(all, order);
      assertFalse(Arrays.equals(all, Arrays.copyOf(GameScreen.questionOrder, 100)));
   }
}

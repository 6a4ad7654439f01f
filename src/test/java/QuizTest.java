/*
 * Plays the first three questions of a new game: a right answer picked with the arrows and the
 * left soft key, a wrong one by number key, and one left to time out, checking text, score, lives
 * and shots after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuizTest {
   @Test
   public void rightWrongAndTimedOutAnswers() {
      Phone.toMainMenu(false);
      Phone.press(Phone.FIRE);
      Phone.await("GAME_STATUS");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_QUESTION");
      assertEquals("What is the capital of Australia?", GameScreen.questionText.toString());
      assertEquals("Geography", GameCanvas.strings[GameScreen.textIndex]);
      // The timer starts at 10 and counts down while the question is shown, so after 1.1 s it is
      // below 10.
      Phone.sleep(1100);
      assertTrue(GameScreen.timeLeft < 10);

      Phone.press(Phone.FIRE);
      Phone.await("GAME_QUIZ_GAME0");
      int right = GameScreen.correctAnswer;
      // Answers are shown as their slot number plus one and their text; value 0 of an answer's
      // block indexes its first line in textLines.
      assertEquals((right + 1) + ". Canberra", GameScreen.textLines[GameScreen.textBlockData[(3 + right) * 7]]);
      // UP from slot 0 wraps to 3, and the DOWN after it wraps back to 0 before stepping to the
      // right slot.
      Phone.press(Phone.UP);
      assertEquals(3, GameScreen.selectedAnswer);
      Phone.press(Phone.DOWN);
      for (int i = 0; i < right; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.SOFT_LEFT);
      Phone.await("GAME_QUIZ_SUMMARY");
      assertEquals("Correct!", GameCanvas.strings[GameScreen.subtitleIndex]);
      // The score depends on the time left, so a quick right answer gives above 800 and at most
      // 1000.
      assertTrue(GameScreen.score > 800 && GameScreen.score <= 1000);
      assertEquals(2, GameScreen.shots);
      assertEquals(5, GameScreen.lives);

      int score = GameScreen.score;
      Phone.press(Phone.FIRE);
      Phone.await("GAME_QUESTION");
      // The question's lines fit the 172 pixels that layoutText was given.
      for (int i = 0; i < GameScreen.textBlockData[2 * 7 + 3]; i++) {
         assertTrue(GameScreen.fonts[1].stringWidth(GameScreen.textLines[GameScreen.textBlockData[2 * 7] + i].trim()) <= 172);
      }
      Phone.toAnswers();
      Phone.answer(false);
      assertEquals("Wrong!", GameCanvas.strings[GameScreen.subtitleIndex]);
      // A wrong answer costs one life and adds nothing to the score.
      assertEquals(4, GameScreen.lives);
      assertEquals(score, GameScreen.score);

      Phone.toAnswers();
      // Setting one second left makes the timer run out before any key.
      GameScreen.timeLeft = 1;
      Phone.await("GAME_QUIZ_SUMMARY");
      assertEquals("Time's up!", GameCanvas.strings[GameScreen.subtitleIndex]);
      assertEquals(4, GameScreen.lives);
      assertEquals(score, GameScreen.score);
      assertEquals(3, GameScreen.questionNumber);
      // A timeout costs no life, still moves on to question 3, and only the first answer counted
      // as right.
      assertEquals(1, GameScreen.correctCount);
   }
}

/*
 * Plays two questions, one right and one wrong, records the score, exits, clears the statics and
 * restarts in the same emulator, so music, the high score and the saved game must all come back
 * from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PersistenceTest {
   @Test
   public void musicHighScoresAndTheGameSurviveARestart() {
      Phone.toMainMenu(false);
      Phone.toFirstAnswers();
      Phone.answer(true);
      Phone.toAnswers();
      Phone.answer(false);
      Phone.await("GAME_QUESTION");
      int score = GameScreen.score;
      Phone.leaveGame();
      Phone.screen().saveHighScore();
      Phone.exitGame();

      // What a new VM would hold before reading the record
      Arrays.fill(GameScreen.saveBuffer, (byte)0);
      Arrays.fill(GameScreen.highScores, 0);
      // Set opposite to the saved values, so the asserts after the restart can only pass if the
      // record was read.
      GameScreen.musicOn = true;
      GameScreen.hasSave = false;
      GameScreen.score = GameScreen.lives = GameScreen.questionNumber = 0;

      Phone.restart();
      Phone.await("LOAD1");
      assertFalse(GameScreen.musicOn);
      assertEquals(score, GameScreen.highScores[0]);
      assertTrue(score > 0);
      Phone.press(Phone.FIRE);
      Phone.await("MENU_SOUND");
      // FIRE answers the music question with its first item, which keeps music off.
      Phone.press(Phone.FIRE);
      Phone.await("MENU_MAIN");
      Phone.press(Phone.FIRE);
      // The restored save makes FIRE on the main menu open the continue menu instead of a new
      // game.
      Phone.await("MENU_CONTINUE");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_STATUS");
      assertEquals(2, GameScreen.questionNumber);
      assertEquals(score, GameScreen.score);
      // Five lives less the one lost on the wrong answer.
      assertEquals(4, GameScreen.lives);
   }
}

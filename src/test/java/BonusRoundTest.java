/*
 * Plays a bonus round through: a right answer in question slot 4 opens it, then shots are aimed
 * and fired, one hitting and one missing, until they run out and play returns to the status state
 * with the slot reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusRoundTest {
   @Test
   public void eachRightAnswerGivesAShotAtTheTargetsThenTheNextBlockStarts() {
      Phone.toMainMenu(false);
      Phone.toFirstAnswers();
      // The slot is set before answering so that this right answer is the one that leads into the
      // bonus round, as the awaited state shows.
      GameScreen.questionSlot = 4;
      Phone.answer(true);
      Phone.await("GAME_BONUS");
      assertEquals("Bonus round", GameCanvas.strings[GameScreen.textIndex]);
      assertTrue(GameCanvas.strings[48].startsWith(GameScreen.textLines[0]));
      Phone.press(Phone.FIRE);
      Phone.await("GAME_SHOOTING_GAME0");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_NEXT_SHOT");
      assertEquals("Take aim!", GameCanvas.strings[GameScreen.resultIndex]);
      assertEquals(2, GameScreen.shots);
      int score = GameScreen.score;

      Phone.press(Phone.FIRE);
      Phone.await("GAME_RELOADING1");
      int x = GameScreen.cursorX;
      int countdown = GameScreen.timeLeft;
      // Holding right moves the cursor, and a second of waiting lets the countdown fall.
      Phone.hold(Phone.RIGHT, 300);
      assertTrue(GameScreen.cursorX > x);
      Phone.sleep(1000);
      assertTrue(GameScreen.timeLeft < countdown);
      Phone.aim(88, 70);
      // Pressing 5 fires as FIRE does; aimed at 88, 70 the shot is a bull's eye worth 200 points.
      Phone.type("5");
      Phone.await("GAME_NEXT_SHOT");
      assertEquals("Bull's eye!", GameCanvas.strings[GameScreen.resultIndex]);
      assertEquals(200, GameScreen.totalPoints);
      assertEquals(score + 200, GameScreen.score);
      assertEquals(1, GameScreen.shots);

      Phone.press(Phone.FIRE);
      Phone.await("GAME_RELOADING1");
      Phone.aim(0, 0);
      Phone.press(Phone.FIRE);
      Phone.await("GAME_NEXT_SHOT");
      assertEquals("Missed", GameCanvas.strings[GameScreen.resultIndex]);
      assertEquals(0, GameScreen.lastPoints);
      assertEquals(200, GameScreen.totalPoints);

      Phone.press(Phone.FIRE);
      Phone.await("GAME_BONUS_SUMMARY");
      assertEquals("Out of shots", GameCanvas.strings[GameScreen.textIndex]);
      Phone.press(Phone.FIRE);
      Phone.await("GAME_STATUS");
      // The round over, the slot is back at 0 and shots at 1.
      assertEquals(0, GameScreen.questionSlot);
      assertEquals(1, GameScreen.shots);
   }
}

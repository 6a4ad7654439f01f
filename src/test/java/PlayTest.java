/*
 * Checks that after leaving a game FIRE on the main menu opens the continue menu, whose first item
 * resumes it, and that its second item asks before starting over: the first answer returns, the
 * second starts at question 0 with score 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
   @Test
   public void startsANewGameOrOffersToContinueIt() {
      Phone.toMainMenu(false);
      Phone.toFirstAnswers();
      Phone.answer(true);
      Phone.await("GAME_QUESTION");
      Phone.leaveGame();

      Phone.press(Phone.FIRE);
      Phone.await("MENU_CONTINUE");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_STATUS");
      assertEquals(1, GameScreen.questionNumber);
      assertTrue(GameScreen.score > 0);
      Phone.leaveGame();

      // New game asks first: No goes back to the continue menu
      Phone.press(Phone.FIRE);
      Phone.await("MENU_CONTINUE");
      // DOWN then FIRE picks the continue menu's second item, the new-game question.
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_NEW_GAME");
      Phone.press(Phone.FIRE);
      Phone.await("MENU_CONTINUE");
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await("MENU_NEW_GAME");
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await("GAME_STATUS");
      assertEquals(0, GameScreen.questionNumber);
      assertEquals(0, GameScreen.score);
   }
}

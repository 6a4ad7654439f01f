/*
 * Checks that answer sounds play only while music is on: player 0 starts on a right answer with
 * music on, and player 1 stays stopped on a wrong answer after music is turned off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
   @Test
   public void answersSoundOnlyWhileMusicIsOn() {
      Phone.toMainMenu(true);
      Phone.toFirstAnswers();
      Phone.answer(true);
      assertEquals(Player.STARTED, GameCanvas.players[0].getState());
      assertFalse(GameCanvas.players[1].getState() == Player.STARTED);

      Phone.await("GAME_QUESTION");
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_IN_GAME");
      // In the in-game menu DOWN, FIRE toggles music off, then UP, FIRE picks Continue.
      Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
      Phone.toAnswers();
      Phone.answer(false);
      assertFalse(GameScreen.musicOn);
      assertFalse(GameCanvas.players[1].getState() == Player.STARTED);
   }
}

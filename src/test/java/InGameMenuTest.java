/*
 * Checks the in-game menu opened by the right soft key during the answers: its first item returns
 * to the same question, the next toggles music and saves it as byte 1 of settings record 1, the
 * next opens the status screen, and leaving the game leaves byte 2 set to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InGameMenuTest {
   @Test
   public void pauseOffersContinueMusicStatusAndMainMenu() throws Exception {
      Phone.toMainMenu(false);
      Phone.toFirstAnswers();
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_IN_GAME");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_QUIZ_GAME0");
      assertEquals(0, GameScreen.questionNumber);

      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("MENU_IN_GAME");
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertTrue(GameScreen.musicOn);
      assertEquals(1, RecordStore.openRecordStore("settings", false).getRecord(1)[1]);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await("STATUS");
      Phone.leaveGame();
      assertEquals(1, RecordStore.openRecordStore("settings", false).getRecord(1)[2]);
   }
}

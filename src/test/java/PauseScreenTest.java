/*
 * Calling pauseApp shows the pause screen while on a menu, but the in-game menu while answering,
 * from which FIRE resumes the same answers.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseScreenTest {
   @Test
   public void hidingShowsThePauseScreenOnMenusAndTheGameMenuInPlay() {
      Phone.toMainMenu(false);
      MIDletBridge.getMIDletAccess().pauseApp();
      Phone.await("PAUSE");
      // The left soft key on the pause screen goes back to the menu the game was on.
      Phone.press(Phone.SOFT_LEFT);
      Phone.await("MENU_MAIN");

      Phone.toFirstAnswers();
      MIDletBridge.getMIDletAccess().pauseApp();
      Phone.await("MENU_IN_GAME");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_QUIZ_GAME0");
   }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. Its first start creates the game screen, shows it and starts its loop; the game
 * closes the MIDlet itself when it enters state -9.
 */
public final class BondTriviaMidlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (screen == null) {
         screen = new GameScreen(this);
         screen.start();
      }

      Display.getDisplay(this).setCurrent(screen);
   }

   /**
    * A paused MIDlet is hidden: the game shows its pause screen or in-game menu, as on hideNotify.
    */
   protected void pauseApp() {
      screen.hideNotify();
   }

   protected void destroyApp(boolean _unconditional) {
      screen.stop();
   }
}

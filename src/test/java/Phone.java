import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs BondTriviaMidlet in MicroEmulator without a screen, with its record store in memory, and
 * presses keys on it as the emulator's window does. Each test class has a VM of its own.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static void start() {
      Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "BondTriviaMidlet" });
   }

   /**
    * Starts the game and goes through the logos and the music question to the main menu.
    */
   static void toMainMenu(boolean _music) {
      start();
      await("LOAD1");
      press(FIRE);
      await("MENU_SOUND");

      if (_music) {
         press(DOWN);
      }

      press(FIRE);
      await("MENU_MAIN");
   }

   /**
    * From the main menu with no game in progress: plays up to the answers of the first question.
    */
   static void toFirstAnswers() {
      press(FIRE);
      await("GAME_STATUS");
      press(FIRE);
      toAnswers();
   }

   /**
    * From the main menu with a game in progress: continues it up to the next answers. Continue is
    * the first item of the continue menu, so from there it takes the keys of toFirstAnswers.
    */
   static void continueGame() {
      press(FIRE);
      await("MENU_CONTINUE");
      toFirstAnswers();
   }

   /**
    * From a question's text to its answers.
    */
   static void toAnswers() {
      await("GAME_QUESTION");
      press(FIRE);
      await("GAME_QUIZ_GAME0");
   }

   /**
    * In play: Main menu in the in-game menu.
    */
   static void leaveGame() {
      press(SOFT_RIGHT);
      await("MENU_IN_GAME");
      press(UP, FIRE);
      await("MENU_MAIN");
   }

   /**
    * From the main menu: Exit, Yes, and waits until the MIDlet has closed.
    */
   static void exitGame() {
      press(UP, FIRE);
      await("MENU_EXIT");
      press(DOWN, FIRE);

      while (GameCanvas.currentState != -9) {
         sleep(10);
      }

      sleep(300);
   }

   /**
    * From the main menu with no game in progress: answers the last question of a block right and
    * goes through the bonus round's instructions and targets to its first "Next".
    */
   static void toBonusRound() {
      toFirstAnswers();
      GameScreen.questionSlot = 4;
      answer(true);
      await("GAME_BONUS");
      press(FIRE);
      await("GAME_SHOOTING_GAME0");
      press(FIRE);
      await("GAME_NEXT_SHOT");
   }

   /**
    * Puts the sight at _x, _y and stops its drift; set twice, so that no update in between moves
    * it away.
    */
   static void aim(int _x, int _y) {
      for (int i = 0; i < 2; i++) {
         GameScreen.moveDirection = 0;
         GameScreen.moveTimer = 1000;
         GameScreen.cursorX = _x;
         GameScreen.cursorY = _y;
         sleep(60);
      }
   }

   /**
    * In the quiz, picks the right or a wrong answer by its number key and waits for the next
    * question's text.
    */
   static void answer(boolean _right) {
      type(String.valueOf(1 + (GameScreen.correctAnswer + (_right ? 0 : 1)) % 4));
      await("GAME_QUIZ_SUMMARY");
      press(FIRE);
   }

   static GameScreen screen() {
      return (GameScreen)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   /**
    * Starts the MIDlet again in the same emulator, its record store kept, once it has closed.
    */
   static void restart() {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
   }

   /**
    * Value of the SCREEN_ constant _name of GameScreen.
    */
   static int state(String _name) {
      try {
         java.lang.reflect.Field field = GameScreen.class.getDeclaredField("SCREEN_" + _name);
         field.setAccessible(true);
         return field.getInt(null);
      }
      catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Waits until the game is in state _name, done loading and showing its soft keys.
    */
   static void await(String _name) {
      int wanted = state(_name);
      long end = System.currentTimeMillis() + 20000;

      while (GameCanvas.currentState != wanted || GameScreen.pendingLoadMask != 0 || GameScreen.prevSoftKeyLeft != GameScreen.softKeyLeft || GameScreen.prevSoftKeyRight != GameScreen.softKeyRight) {
         if (System.currentTimeMillis() > end) {
            fail("state " + GameCanvas.currentState + " instead of " + _name + " (" + wanted + ")");
         }

         sleep(5);
      }
   }

   /**
    * Presses and releases _keys in turn, each seen by the game loop before the next.
    */
   static void press(int... _keys) {
      for (int key : _keys) {
         hold(key, 0);
      }
   }

   static void hold(int _key, int _millis) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();

      display.keyPressed(_key);
      sleep(_millis);
      display.keyReleased(_key);
      sleep(150);
   }

   static void type(String _digits) {
      for (int i = 0; i < _digits.length(); i++) {
         press(_digits.charAt(i));
      }
   }

   /**
    * The colours of what the canvas shows, a row of 176 after the other, once the frame of the
    * last update is painted.
    */
   static int[] frame() {
      Image frame = Image.createImage(176, 220);
      int[] rgb = new int[176 * 220];

      sleep(120);
      screen().paint(frame.getGraphics());
      frame.getRGB(rgb, 0, 176, 0, 0, 176, 220);

      for (int i = 0; i < rgb.length; i++) {
         rgb[i] &= 0xffffff;
      }

      return rgb;
   }

   static void sleep(int _millis) {
      try {
         Thread.sleep(_millis);
      }
      catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}

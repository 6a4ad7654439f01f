/*
 * Checks the scoring rings of the bonus round's two targets by placing the sight and calling
 * finishRound directly, then that the sight cannot leave the screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShootingRulesTest {
   /**
    * Shoots at the given offset from a target's centre on the screen (the background is centred)
    * and checks the points and the result text.
    */
   private static void shot(int _centreY, int _dx, int _dy, int _points, String _result) {
      // 88 is half the 176-pixel width, so _dx is measured from the centred target's middle.
      GameScreen.cursorX = 88 + _dx;
      GameScreen.cursorY = _centreY + _dy;
      GameScreen.lastPoints = 0;
      Phone.screen().finishRound();
      assertEquals(_dx + ", " + _dy, _points, GameScreen.lastPoints);
      assertEquals(_result, GameCanvas.strings[GameScreen.resultIndex]);
   }

   @Test
   public void ringsScoreUpToTheirEdgesAndTheSightStaysOnScreen() {
      Phone.toMainMenu(false);
      Phone.toBonusRound();
      GameScreen.shots = 20;
      int score = GameScreen.score;

      // Upper target at y 70: up to 3 px off (and 2,2) scores 200, 4 to 7 scores 50, 8 to 12
      // scores 25, 13 misses.
      shot(70, 3, 0, 200, "Bull's eye!");
      shot(70, 2, 2, 200, "Bull's eye!");
      shot(70, 4, 0, 50, "Good hit");
      shot(70, 0, -7, 50, "Good hit");
      shot(70, 8, 0, 25, "Hit");
      shot(70, -12, 0, 25, "Hit");
      shot(70, 13, 0, 0, "Missed");
      // Lower target at y 137: up to 4 px scores 150, 5 to 10 scores 75, 11 to 17 scores 25, 18
      // misses.
      shot(137, 0, 4, 150, "Bull's eye!");
      shot(137, 0, 5, 75, "Good hit");
      shot(137, 10, 0, 75, "Good hit");
      shot(137, 0, -11, 25, "Hit");
      shot(137, 17, 0, 25, "Hit");
      shot(137, 0, 18, 0, "Missed");
      // 200+200+50+50+25+25+150+75+75+25+25 = 900; each of the 13 shots also used one of the 20
      // shots.
      assertEquals(score + 900, GameScreen.score);
      assertEquals(7, GameScreen.shots);

      // The last shot's result screen, then the next shot
      Phone.sleep(200);
      Phone.await("GAME_NEXT_SHOT");
      Phone.press(Phone.FIRE);
      Phone.await("GAME_RELOADING1");
      Phone.aim(1, 1);
      // From 1,1, 250 ms of LEFT and UP would go below 0 but stop at 0.
      Phone.hold(Phone.LEFT, 250);
      Phone.hold(Phone.UP, 250);
      assertEquals(0, GameScreen.cursorX);
      assertEquals(0, GameScreen.cursorY);
      Phone.aim(174, 206);
      // Key 9 moves down and right together and stops at 175 and 207.
      Phone.hold('9', 250);
      assertEquals(175, GameScreen.cursorX);
      assertEquals(207, GameScreen.cursorY);
   }
}

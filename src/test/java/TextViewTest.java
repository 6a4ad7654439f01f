/*
 * Lays out text with setTextView on the menu's GameScreen and checks tag styles, wrapping at
 * spaces within an 86-pixel width, and scroll limits in a 75-pixel view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text view of GameCanvas, laid out on the game waiting on its main menu.
 */
public class TextViewTest {
   private static GameScreen screen;

   @BeforeClass
   public static void start() {
      Phone.toMainMenu(false);
      screen = Phone.screen();
   }

   private static int style(int _line) {
      // A line's style holds its colour in the low 24 bits and its alignment above them.
      return ((Integer)screen.viewStyles.elementAt(_line)).intValue();
   }

   @Test
   public void tagsSetColourAndAlignmentOfTheLinesAfterThem() {
      // <c> sets a colour, <ac> centres and <al> aligns left; tags are removed from the lines and
      // the empty line is kept.
      screen.setTextView("<cff0000><ac>Title\n\n<al>Plain <c00ff00>words", GameScreen.fonts[2], 86, 75);
      assertEquals("[Title, , Plain words]", screen.viewLines.toString());
      assertEquals(0xff0000 | 1 << 24, style(0));
      assertEquals(0xff0000, style(2));
   }

   @Test
   public void wrapsAtSpacesWithinTheWidth() {
      String text = GameCanvas.strings[62];
      screen.setTextView(text, GameScreen.fonts[2], 86, 75);
      StringBuffer words = new StringBuffer();
      for (int i = 0; i < screen.viewLines.size(); i++) {
         String line = (String)screen.viewLines.elementAt(i);
         assertTrue(line, GameScreen.fonts[2].stringWidth(line) <= 86);
         words.append(line).append(' ');
      }
      // Joining the lines with spaces gives the text back with its newlines and repeated spaces as
      // single spaces, so wrapping drops no word.
      assertEquals(text.replace('\n', ' ').replaceAll(" +", " "), words.toString().replaceAll(" +", " ").trim());
   }

   @Test
   public void scrollsNoFurtherThanTheFirstAndLastLines() {
      screen.setTextView(GameCanvas.strings[62], GameScreen.fonts[2], 86, 75);
      screen.scrollTextUp();
      assertEquals(0, screen.viewScroll);
      for (int i = 0; i < 500; i++) {
         screen.scrollTextDown();
      }
      // Lines are 11 px high, so scrolling stops where the last line meets the bottom of the 75 px
      // view; for 10 lines that is 110 − 75 = 35.
      assertEquals(screen.viewLines.size() * 11 - 75, screen.viewScroll);

      screen.setTextView("Short", GameScreen.fonts[2], 86, 75);
      screen.scrollTextDown();
      // Text shorter than the view does not scroll at all.
      assertEquals(0, screen.viewScroll);
   }
}

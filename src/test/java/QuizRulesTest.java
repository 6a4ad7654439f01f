/*
 * Checks rules of the quiz by calling GameScreen directly on its static state, with one main-menu
 * start shared by the whole class, so each test puts back what it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules under the quiz, checked on the game waiting on its main menu.
 */
public class QuizRulesTest {
   @BeforeClass
   public static void start() {
      Phone.toMainMenu(false);
   }

   @Test
   public void everyQuestionHasFourShuffledAnswersOfOneRowAndItsRightOnesPlace() {
      Set<String> questions = new HashSet<String>();
      int shuffled = 0;

      // Loads questions 0 to 99; each needs 4 answers, a text no other question has, and
      // textOffset within 0 to 5.
      for (int n = 0; n < 100; n++) {
         GameScreen.questionNumber = n;
         Phone.screen().loadQuestion();
         assertEquals(4, GameScreen.answerCount);
         assertTrue(questions.add(GameScreen.questionText.toString()));
         assertTrue(GameScreen.textOffset >= 0 && GameScreen.textOffset <= 5);
         // answerOrder maps a shown slot to the answer's stored index; the right answer is stored
         // at 0, so its slot is correctAnswer.
         assertEquals(0, GameScreen.answerOrder[GameScreen.correctAnswer]);
         shuffled += GameScreen.correctAnswer != 0 ? 1 : 0;

         Set<Integer> order = new HashSet<Integer>();
         for (int i = 0; i < 4; i++) {
            order.add(GameScreen.answerOrder[i]);
            // textBlockData has 7 values per block; blocks 3 to 6 are the answers and value 3 of a
            // block is its line count, so each answer fits one line.
            assertEquals("answer " + i + " of question " + n, 1, GameScreen.textBlockData[(3 + i) * 7 + 3]);
         }
         assertEquals(4, order.size());
      }

      // With four slots, about three in four questions should have moved the right answer; more
      // than half is the bound.
      assertTrue(shuffled > 50);
      GameScreen.questionNumber = 0;
   }

   @Test
   public void highScoresStayInOrderAndAScoreOnlyPassesOnesItBeats() {
      int[] scores = { 300, 500, 300, 100, 200, 50, 400 };
      for (int i = 0; i < scores.length; i++) {
         GameScreen.score = scores[i];
         Phone.screen().saveHighScore();
      }
      // Traced: 300, then 500 goes in front, the second 300 goes after the first, 100, 200 before
      // 100, 50 beats none of the five, and 400 pushes 100 out.
      assertEquals("[500, 400, 300, 300, 200]", java.util.Arrays.toString(GameScreen.highScores));
      GameScreen.score = 0;
   }

   @Test
   public void rankNamesChangeAtTheirBounds() {
      GameScreen screen = Phone.screen();
      // Rank names start at string 34; tiers change between 4999 and 5000, and between 89999 and
      // 90000.
      assertEquals("Recruit", GameCanvas.strings[34 + screen.getScoreTier(4999)]);
      assertEquals("Cadet", GameCanvas.strings[34 + screen.getScoreTier(5000)]);
      assertEquals("Chief", GameCanvas.strings[34 + screen.getScoreTier(89999)]);
      assertEquals("Legend", GameCanvas.strings[34 + screen.getScoreTier(90000)]);
   }
}

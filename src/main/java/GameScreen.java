/*
 * Runs every screen of a quiz game with a shooting bonus round as one state machine keyed on
 * GameCanvas.currentState. enterState sets up each state: drawFlags picks the per-tick behaviours
 * and the layers paint draws, and updateAssetMask names the asset groups the state needs.
 * updateGame loads one pending asset per tick and runs no state logic until pendingLoadMask is
 * empty. After that it serves sound requests and the current state's input and transitions.
 * Progress, settings and high scores sit in static fields that saveSettings and loadSettings map
 * onto one 289-byte record, and loadQuestion fills the text blocks that layoutText and
 * drawLayoutText manage.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The SCREEN_ ids below are the values of GameCanvas.currentState that enterState, updateGame,
 * paint, handleBack and handleSoftKey switch on. An id missing from one of those switches gets no
 * behaviour there.
 */
public final class GameScreen extends GameCanvas {
   //*** SCREEN ID ***//
   private static final int SCREEN_INIT                  = 0;
   /**
    * SCREEN_INIT moves to SCREEN_LOAD0 and then to SCREEN_LOAD1 on consecutive ticks. LOAD0 queues
    * only the common group, and LOAD1 adds the fonts and logo groups.
    */
   private static final int SCREEN_LOAD0                 = 1;
   private static final int SCREEN_LOAD1                 = 2;

   /**
    * SCREEN_MENU_SOUND is the first menu after the logo sequence, and its choice sets musicOn
    * before the main menu appears.
    */
   private static final int SCREEN_MENU_SOUND            = 3;
   private static final int SCREEN_MENU_MAIN             = 4;
   private static final int SCREEN_MENU_PLAY             = 5;
   private static final int SCREEN_MENU_CONTINUE         = 6;
   private static final int SCREEN_MENU_NEW_GAME         = 7;
   private static final int SCREEN_MENU_OPTIONS          = 8;
   private static final int SCREEN_MENU_ABOUT            = 9;
   private static final int SCREEN_MENU_HOW_TO_PLAY      = 10;
   private static final int SCREEN_MENU_HIGH_SCORES      = 11;
   private static final int SCREEN_MENU_EXIT             = 12;
   /**
    * Entered with GameCanvas.setState from game states, so its first row can return with
    * GameCanvas.restoreState.
    */
   private static final int SCREEN_MENU_IN_GAME          = 13;
   
   /**
    * Reached from row 2 of the in-game menu through setState, and its Back command uses
    * restoreState.
    */
   private static final int SCREEN_STATUS                = 14;

   /**
    * Many game states come as an INTRO or OUTRO variant around a resting state. The variants set
    * drawFlags bit 5, so animateSlide runs and moves on to nextState once every slide has reached
    * its target.
    */
   private static final int SCREEN_GAME_INTRO            = 16;
   private static final int SCREEN_GAME_STATUS           = 17;
   private static final int SCREEN_GAME_STATUS_OUTRO     = 18;
   private static final int SCREEN_GAME_QUESTION_INTRO   = 19;
   private static final int SCREEN_GAME_QUESTION         = 20;
   private static final int SCREEN_GAME_QUIZ_INTRO       = 21;
   private static final int SCREEN_GAME_QUIZ_ANSWERS     = 22;
   private static final int SCREEN_GAME_QUIZ_GAME0       = 23;
   private static final int SCREEN_GAME_QUIZ_GAME1       = 24;
   private static final int SCREEN_GAME_QUIZ_OUTRO       = 25;
   private static final int SCREEN_GAME_QUIZ_SUMMARY     = 26;
   private static final int SCREEN_GAME_QUIZ_SUMMARY_OUTRO = 27;
   /**
    * SCREEN_GAME_ROUND_SUMMARY and SCREEN_GAME_QUESTION_CHECK only decide the next state, on their
    * first tick after loading, through checkRoundEnd and checkQuestionLimit.
    */
   private static final int SCREEN_GAME_ROUND_SUMMARY    = 28;
   private static final int SCREEN_GAME_QUESTION_CHECK   = 29;
   private static final int SCREEN_GAME_OVER_INTRO       = 30;
   private static final int SCREEN_GAME_OVER             = 31;
   private static final int SCREEN_GAME_OVER_OUTRO       = 32;
   private static final int SCREEN_GAME_BONUS_INTRO      = 33;
   private static final int SCREEN_GAME_BONUS            = 34;
   private static final int SCREEN_GAME_BONUS_OUTRO      = 35;
   /**
    * Shooting part: SHOOTING_GAME0 waits for a key, SHOOTING_GAME1 and SHOOTING_INTRO slide, and
    * then each shot runs NEXT_SHOT_INTRO, NEXT_SHOT, NEXT_SHOT_OUTRO, SHOTS_CHECK, RELOADING,
    * RELOADING1 and SHOOTING_GAME2, whose finishRound returns to NEXT_SHOT_INTRO.
    */
   private static final int SCREEN_GAME_SHOOTING_GAME0   = 36;
   private static final int SCREEN_GAME_SHOOTING_GAME1   = 37;
   private static final int SCREEN_GAME_SHOOTING_INTRO   = 38;
   private static final int SCREEN_GAME_NEXT_SHOT_INTRO  = 39;
   private static final int SCREEN_GAME_NEXT_SHOT        = 40;
   private static final int SCREEN_GAME_NEXT_SHOT_OUTRO  = 41;
   private static final int SCREEN_GAME_SHOTS_CHECK      = 42;
   private static final int SCREEN_GAME_RELOADING        = 43;
   private static final int SCREEN_GAME_RELOADING1       = 44;
   private static final int SCREEN_GAME_SHOOTING_GAME2   = 45;
   /**
    * BONUS_SUMMARY_OUTRO slides into SCREEN_GAME_NEXT_ROUND, whose first tick calls restartRound
    * and goes back to SCREEN_GAME_INTRO.
    */
   private static final int SCREEN_GAME_BONUS_SUMMARY_INTRO = 46;
   private static final int SCREEN_GAME_BONUS_SUMMARY    = 47;
   private static final int SCREEN_GAME_BONUS_SUMMARY_OUTRO = 48;
   private static final int SCREEN_GAME_NEXT_ROUND       = 49;

   /**
    * Entered with setState from handleBack, and its soft-key command returns with restoreState.
    */
   private static final int SCREEN_PAUSE                 = 50;

   /**
    * On its first tick updateGame passes -9 to GameCanvas.setState. By then enterState has saved
    * the settings and released every asset group.
    */
   private static final int SCREEN_QUIT                  = 255;

   /**
    * Scratch buffer that layoutText reuses to resolve escapes. Its contents are only meaningful
    * during one call.
    */
   public static StringBuffer textBuffer = new StringBuffer();
   
   /**
    * Seven ints per text block for block ids 0 to 6: first index into textLines, scroll offset in
    * pixels, line height, line count, visible lines, view height and font code. layoutText writes
    * them and drawLayoutText reads them.
    */
   public static int[] textBlockData = new int[49];
   
   /**
    * The lines of all text blocks stored back to back. Block n starts right after the lines of
    * blocks 0 to n-1, so all blocks together must fit in 128 entries.
    */
   public static String[] textLines = new String[128];
   
   /**
    * While false, paint draws only the border around the game area. enterState sets it true for
    * each state it handles, and selectInGameMenu clears it before restoreState.
    */
   public static boolean drawEnabled;
   
   public static boolean hintShown;
   
   //*** RANDOMIZATION ***//
   public static Random random = new Random();   
   
   // *** ANIMATION ***//
   public static int nextState;
   
   /**
    * Number of leading animPos entries that animateSlide moves and checks. setAnimTargets sets it
    * per state, and entries beyond it keep their old values, which paint still reads.
    */
   public static int animCount;
   
   /**
    * Positions in pixels read by paint. Index 0 is the x of panels and result text or the height
    * of the doors; index 1 is the spotlight x or a second panel x; index 2 is the spotlight y;
    * indices 3 to 6 are the x of the answers; index 7 is the height of the red fill.
    */
   public static int[] animPos    = new int[8];
   
   /**
    * Values that animateSlide moves animPos toward, by at most 8 per tick.
    */
   public static int[] animTarget = new int[8];
   
   // *** SETTINGS DATA ***//
   public static boolean defaultsApplied;
   
   /**
    * When false, queueSound records the sound but does not set soundRequest, so nothing starts.
    */
   public static boolean musicOn;
   
   /**
    * Set by startNewGame and cleared once every question has been answered. startOrContinue uses
    * it to choose between the continue menu and a new game.
    */
   public static boolean hasSave;
   
   public static boolean optionFlag;
   
   /**
    * Starts at 5 and drops by one for each wrong answer. Zero ends the game in checkRoundEnd.
    */
   public static int lives;
   
   /**
    * Grows by the remaining answer time on a correct answer and by the shot points in finishRound.
    * getScoreTier turns it into a rank.
    */
   public static int score;
   
   /**
    * Bullets for the next shooting part. startNewGame and restartRound set it to 1, each correct
    * answer adds 1 and each shot in finishRound takes 1, so a block of 5 questions with 3 correct
    * gives 4 shots.
    */
   public static int shots;
   
   /**
    * Divided by questionNumber to show the percentage of correct answers on the status panel.
    */
   public static int correctCount;
   
   /**
    * Kept in descending order by saveHighScore. A 0 marks an empty row on the high-score screen.
    */
   public static int[] highScores = new int[5];
   
   /**
    * Position in the current block of 5 questions, from 0 to 5. A value of 5 makes
    * checkQuestionLimit start the bonus round.
    */
   public static int questionSlot;
   
   /**
    * Number of questions asked in this game, which is also the index into questionOrder of the
    * next question.
    */
   public static int questionNumber;
   
   /**
    * Number of questions in play. resetSettings sets it to 100, and the record stores it in one
    * byte.
    */
   public static int questionTotal;
   
   /**
    * Order in which questions are asked, a permutation of 0 to questionTotal-1. A value v selects
    * data file v / 10 and entry v % 10 in loadQuestion.
    */
   public static int[] questionOrder = new int[255];
   
   // *** SOUND REQUESTS ***//
   public static int lastSound;
   
   /**
    * Loop flag that updateGame passes to GameCanvas.playSound together with lastSound.
    */
   public static boolean soundLoop;
   
   /**
    * Request state: queueSound sets 1 and queueStop sets 3. updateGame turns 1 into 2 after
    * starting playback and 3 into 4 after stopping, so each request is served once.
    */
   public static int soundRequest;
   
   // *** GENERAL SCREEN DATA ***//
   public static int textIndex;
   
   /**
    * GameCanvas.strings index drawn as the heading of the status panel.
    */
   public static int subtitleIndex;
   
   /**
    * X anchor of the menu text, set by setMenuLayout from the horizontal anchor bit.
    */
   public static int textX;
   
   /**
    * Y of the first menu row. drawMenu adds 14 pixels for each further row.
    */
   public static int textY;
   
   public static int textFlags;
   
   /**
    * Highlighted menu row from 0 to GameCanvas.menuSize-1. The select methods switch on it.
    */
   public static int menuSelection;
   
   /**
    * GameCanvas.strings index of the left soft-key label, or -1 for a blank label. updateGame
    * rebuilds the labels whenever this differs from prevSoftKeyLeft.
    */
   public static int softKeyLeft;
   
   public static int softKeyRight;
   
   /**
    * updateAssetMask sets these to -1, so the labels are rebuilt once loading ends even when the
    * indices have not changed.
    */
   public static int prevSoftKeyLeft;
   
   public static int prevSoftKeyRight;
   
   /**
    * Mode 0 clears the game area to black, and mode 1 also draws the quiz background image
    * centred. enterState resets it to 0 for each state.
    */
   public static int screenMode;
   
   /**
    * Colour of the four bands outside the game area, drawn while GameCanvas.autoClear is set.
    */
   public static int backgroundColor;
   
   /**
    * Bit set controlling ticks and drawing. Bit 0 is set while assets load, bit 1 shows the
    * loading screen, bit 4 runs menu navigation, bit 5 the slide animation and bit 24 cursor
    * movement. The other bits each enable one layer in paint.
    */
   public static long drawFlags;
   
   // *** LOADED ASSETS MASK ***//
   public static int loadedMask;
   
   // *** ASSETS PENDING TO LOAD ***//
   public static long pendingLoadMask;
   
   // *** TIMER TIMESTAMP ***//
   public static long timestamp;
   
   // *** LOADING PROGRESS ***//
   public static int loadCount;
   
   /**
    * Number of pending load steps counted when loading began. The progress bar divides loadCount
    * by it.
    */
   public static int pendingCount;
   
   // *** COMMON RESOURCES ***//
   public static BitmapFont[] fonts = new BitmapFont[3];
   
   /**
    * Image slots filled by loadNextAsset. updateAssetMask nulls the same slot numbers to free
    * memory, and drawSprite takes them as resource ids.
    */
   public static Image[] images = new Image[25];
   
   // *** PERSISTENT DATA STORAGE ***//
   public static byte[] saveBuffer = new byte[289];
   
   // *** LOADED DATA FILES ***//
   public static Object[] dataBlocks = new Object[12];
   
   // *** SOUND ASSET LIST ***//
   public static final String[] soundFiles = { "bullet_hit.mid", "bullet_miss.mid" };
   
   /**
    * Each file holds 10 questions, and loadQuestion picks the file at index questionOrder value /
    * 10, so these files cover values 0 to 99.
    */
   public static final String[] questionFiles = { "0en.dat", "1en.dat", "2en.dat", "3en.dat", "4en.dat", "5en.dat", "6en.dat", "7en.dat", "8en.dat", "9en.dat" };
   
   /**
    * Text of the 'Q' command parsed by loadQuestion.
    */
   public static StringBuffer questionText = new StringBuffer();
   
   /**
    * One buffer per answer in data order, with index 0 holding the correct answer. init creates
    * them once, and loadQuestion clears each one when its 'A' command starts.
    */
   public static StringBuffer[] answerTexts = new StringBuffer[4];
   
   /**
    * answerOrder[i] is the data index of the answer shown at position i.
    */
   public static int[] answerOrder = new int[4];
   
   /**
    * Answers parsed for the current question, at most the 4 buffers of answerTexts.
    */
   public static int answerCount;
   
   /**
    * Set by the 'S' command of the question data. getTextOffset adds 41 to it to pick the title
    * string.
    */
   public static int textOffset;
   
   /**
    * Sprite frame from 0 to 3 drawn in the spotlight on the question screens, chosen at random in
    * SCREEN_GAME_QUESTION_INTRO.
    */
   public static int bonusIndex;
   
   /**
    * Counts down in three units: seconds of reading time from 10, hundredths of a second of answer
    * time from 1000 that become points, and seconds before the shot fires from 7.
    */
   public static int timeLeft;
   
   /**
    * Highlighted answer position from 0 to answerCount-1, or -1 when time ran out.
    */
   public static int selectedAnswer;
   
   /**
    * Display position of the correct answer, found by loadQuestion.
    */
   public static int correctAnswer;
   
   /**
    * Reticle position in game-area pixels. moveCursor keeps it inside the screen.
    */
   public static int cursorX;
   
   public static int cursorY;
   
   /**
    * Where the last shot landed, drawn as a hit marker. A value of -1 hides the marker.
    */
   public static int prevCursorX;
   
   public static int prevCursorY;
   
   /**
    * GameCanvas.strings index of the shot result: 51 for a miss, up to 54 for an inner ring, and
    * 19 before the first shot.
    */
   public static int resultIndex;
   
   /**
    * Points from the current shooting part, reset in SCREEN_GAME_SHOOTING_INTRO.
    */
   public static int totalPoints;
   
   /**
    * Points of the most recent shot, shown after it.
    */
   public static int lastPoints;
   
   /**
    * Ticks left until randomizeMove picks a new drift direction.
    */
   public static int moveTimer;
   
   /**
    * Drift direction from 0 to 8 that moveCursor applies each tick. Direction 0 adds no drift.
    */
   public static int moveDirection;
   
   /**
    * Called once from enterState for SCREEN_INIT. It seeds random from GameCanvas.randomSeed,
    * loads the two sound files and reads the record. When byte 0 of the record is not 1,
    * defaultsApplied stays false, and the defaults are applied and written back at once, so the
    * next start finds them.
    */
   public final void init() {
      // The answer buffers must exist before loadQuestion appends to them.
      for (int i = 0; i < 4; i++) {
         answerTexts[i] = new StringBuffer();
      }
      
      // Zeroing every block's line count makes layoutText place the first block it builds at
      // textLines[0].
      for (int i = 0; i < 49; i++) {
         textBlockData[i] = 0;
      }
      
      hintShown = false;
         
      // shuffleQuestions reseeds from the clock, so this seed only governs draws made before its
      // first call.
      random.setSeed(GameCanvas.randomSeed);
      
      // Load sound effects
      GameCanvas.loadSounds(soundFiles, new byte[] { 0, 0 });  
      
      // Read settings from the data store (RMS)
      loadSettings();
      
      if (!defaultsApplied) {
         // Apply default game settings
         resetSettings();
      
         // Save default game settings into data store (RMS)
         saveSettings();
      }
   }
   
   /**
    * Draws one frame of a sprite sheet. images[resID] holds the pixels, and dataBlocks[dataID]
    * holds 16 bytes per frame as little-endian 16-bit values. Offsets 0 and 2 give the source
    * corner in the sheet, 4 and 6 the drawn width and height, 8 and 10 the size used for
    * anchoring, and 12 and 14 an offset added to the target point. The frame is cut out by
    * clipping to it and drawing the whole sheet shifted by the source corner.
    */
   public static final void drawSprite(Painter g, int resID, int dataID, int frameID, int x, int y, int anchor) {
      byte[] dataBlock;

      int anchorX = 0;
      int anchorY = 0;

      dataBlock = (byte[])dataBlocks[dataID];

      // Get frame data
      int dx = (((dataBlock[(frameID << 4) + 12 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 12] & 0xff));
      // Frame 2, for example, starts at byte 32, so dy is read from bytes 46 and 47, with byte 47
      // as the high byte.
      int dy = (((dataBlock[(frameID << 4) + 14 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 14] & 0xff));
      int dw = (((dataBlock[(frameID << 4) + 4 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 4] & 0xff));
      int dh = (((dataBlock[(frameID << 4) + 6 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 6] & 0xff));
      int sx = (((dataBlock[(frameID << 4) + 0 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 0] & 0xff));
      int sy = (((dataBlock[(frameID << 4) + 2 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 2] & 0xff));
      int sw = (((dataBlock[(frameID << 4) + 8 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 8] & 0xff));
      int sh = (((dataBlock[(frameID << 4) + 10 + 1] & 0xff) << 8) | (dataBlock[(frameID << 4) + 10] & 0xff));
   
      // Anchoring uses sw and sh, not dw and dh. HCENTER moves left by half of sw and RIGHT by all
      // of it; LEFT and TOP leave the offset at 0.
      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         anchorX = 0 - (sw >> 1);
      }
      else {
         if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            anchorX = 0 - sw;
         }
      }
   
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
         anchorY = 0 - (sh >> 1);
      }
      else {
         if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            anchorY = 0 - sh;
         }   
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      int left = x + dx + anchorX;
      int top = y + dy + anchorY;
   
      // Restrict clipping to the frame rectangle
      int xLeft = Math.max(clipX, left);
      // Intersecting with the current clip keeps the sprite inside any clip pushed earlier, such
      // as a scrolling text view or the spotlight.
      int xRight = Math.min(clipX + clipWidth, left + dw);
      int yTop = Math.max(clipY, top);
   
      g.pushClip(xLeft, yTop, xRight - xLeft, Math.min(clipY + clipHeight, top + dh) - yTop);
   
      // The sheet is placed so that its point (sx, sy) falls on the frame's left-top corner, and
      // only the clipped rectangle shows.
      g.drawImage(images[resID], x - sx + dx + anchorX, y - sy + dy + anchorY, 0);

      // popClip restores the clip pushed above, so these calls can nest inside other pushClip
      // blocks.
      g.popClip();
   }

   /**
    * Turns a set of wanted asset groups into load work. Groups that were loaded but are not in
    * newMask are freed, and groups in newMask that were not loaded add their step bits to
    * pendingLoadMask. The bits of newMask are 0 common, 1 number and title fonts, 2 logos, 3 menu,
    * 4 quiz, 5 bonus and 6 game panel. loadedMask is updated at once, so a second call with the
    * same mask queues nothing.
    */
   public final void updateAssetMask(int newMask) {
      int currentAssetMask;
      int i;

      // The snapshot makes both passes compare against the groups that were loaded before this
      // call.
      currentAssetMask = loadedMask;

      // Forcing the previous soft-key indices to -1 makes updateGame draw the labels again once
      // loading ends, while setSoftKeys blanks them in the meantime.
      prevSoftKeyLeft = -1;
      prevSoftKeyRight = -1;
      setSoftKeys(" ", " ");
      // Pending work from an earlier call is discarded here and rebuilt from the groups below.
      pendingLoadMask = 0;
      
      drawFlags |= 1;   // Request display of loading progress

      // Free assets that were marked as unused in newMask
      
      // Delete common resources
      if ((newMask & (1 << 0)) == 0 && (currentAssetMask & (1 << 0)) != 0) {
         // Groups share slots: images[12], images[16] and dataBlocks[9] belong to the logo, menu
         // and panel groups, and images[8], images[11], images[19] and dataBlocks[8] belong to
         // both the quiz and bonus groups.
         dataBlocks[0] = null;
         images[0] = null;
         loadedMask &= ~(1 << 0);
      }

      // Delete number and title fonts
      if ((newMask & (1 << 1)) == 0 && (currentAssetMask & (1 << 1)) != 0) {
         dataBlocks[2] = null;
         dataBlocks[3] = null;
         dataBlocks[4] = null;
         dataBlocks[5] = null;
         dataBlocks[6] = null;
         dataBlocks[7] = null;

         images[1] = null;
         images[2] = null;
         images[3] = null;
         loadedMask &= ~(1 << 1);
      }

      // Delete logo screen assets
      if ((newMask & (1 << 2)) == 0 && (currentAssetMask & (1 << 2)) != 0) {
         images[4] = null;
         images[5] = null;
         images[6] = null;
         images[12] = null;
         images[16] = null;
         dataBlocks[9] = null;
         loadedMask &= ~(1 << 2);
      }

      // Delete menu assets
      if ((newMask & (1 << 3)) == 0 && (currentAssetMask & (1 << 3)) != 0) {
         images[12] = null;
         images[14] = null;
         images[16] = null;
         images[21] = null;
         images[24] = null;
         dataBlocks[9] = null;
         loadedMask &= ~(1 << 3);
      }

      // Delete quiz assets
      if ((newMask & (1 << 4)) == 0 && (currentAssetMask & (1 << 4)) != 0) {
         images[8] = null;
         images[11] = null;
         images[15] = null;
         images[17] = null;
         images[19] = null;
         images[20] = null;
         images[22] = null;
         images[23] = null;
         dataBlocks[8] = null;
         dataBlocks[10] = null;
         loadedMask &= ~(1 << 4);
      }

      // Delete bonus game assets
      if ((newMask & (1 << 5)) == 0 && (currentAssetMask & (1 << 5)) != 0) {
         images[7] = null;
         images[8] = null;
         images[9] = null;
         images[10] = null;
         images[11] = null;
         images[19] = null;
         dataBlocks[8] = null;
         loadedMask &= ~(1 << 5);
      }

      // Delete game panel assets
      if ((newMask & (1 << 6)) == 0 && (currentAssetMask & (1 << 6)) != 0) {
         images[12] = null;
         images[14] = null;
         images[16] = null;
         images[18] = null;
         images[21] = null;
         dataBlocks[9] = null;
         loadedMask &= ~(1 << 6);
      }

      // Prepare to load new assets from newMask

      // Load common resources
      if ((newMask & (1 << 0)) != 0 && (currentAssetMask & (1 << 0)) == 0) {
         // The free pass runs before this load pass, so a slot that one group nulled above is
         // queued again here when a newly added group also uses it. Bits 0 and 1 are markers that
         // load nothing: loadNextAsset only clears them. Bits 6 to 8 build the three bitmap fonts,
         // and bit 5 loads common.img with its data.
         pendingLoadMask |= (1L << 0) | (1L << 1) | (1L << 5) | (1L << 6) | (1L << 7) | (1L << 8);   
         loadedMask |= (1 << 0);
      }

      // Load number and title fonts
      if ((newMask & (1 << 1)) != 0 && (currentAssetMask & (1 << 1)) == 0) {
         pendingLoadMask |= (1L << 2) | (1L << 3) | (1L << 4);
         loadedMask |= (1 << 1);
      }

      // Load logo screen assets
      if ((newMask & (1 << 2)) != 0 && (currentAssetMask & (1 << 2)) == 0) {
         // Bit 17 loads images[12], and bit 21 loads images[16] with dataBlocks[9]. The menu and
         // panel groups set the same bits, and a bit that is already pending is simply set again.
         pendingLoadMask |= (1L << 9) | (1L << 10) | (1L << 11) | (1L << 17) | (1L << 21);
         loadedMask |= (1 << 2);
      }

      // Load menu assets
      if ((newMask & (1 << 3)) != 0 && (currentAssetMask & (1 << 3)) == 0) {
         pendingLoadMask |= (1L << 17) | (1L << 19) | (1L << 21) | (1L << 26) | (1L << 29);
         loadedMask |= (1 << 3);
      }

      // Load quiz assets
      if ((newMask & (1 << 4)) != 0 && (currentAssetMask & (1 << 4)) == 0) {
         pendingLoadMask |= (1L << 13) | (1L << 16) | (1L << 20) | (1L << 22) | (1L << 24) | (1L << 25) | (1L << 27) | (1L << 28);
         loadedMask |= (1 << 4);
      }

      // Load bonus game assets
      if ((newMask & (1 << 5)) != 0 && (currentAssetMask & (1 << 5)) == 0) {
         pendingLoadMask |= (1L << 12) | (1L << 13) | (1L << 14) | (1L << 15) | (1L << 16) | (1L << 24);
         loadedMask |= (1 << 5);
      }

      // Load game panel assets
      if ((newMask & (1 << 6)) != 0 && (currentAssetMask & (1 << 6)) == 0) {
         pendingLoadMask |= (1L << 17) | (1L << 19) | (1L << 21) | (1L << 23) | (1L << 26);
         loadedMask |= (1 << 6);
      }

      // Count assets that need to be loaded
      loadCount = 0;
      // loadCount counts the files opened by loadImage and loadData from here on. A step that
      // opens two or three files advances it by that many, while pendingCount counts steps.
      pendingCount = 0;
      
      // Counts the set bits of the 64-bit mask. For example, the common group alone sets bits 0,
      // 1, 5, 6, 7 and 8, which gives 6.
      for (i = 0; i < 64; i++) {
         if (((pendingLoadMask >> i) & 1L) != 0) {
            pendingCount++;
         }
      }

      // Stop the loading progress display when nothing needs to be loaded
      if (pendingLoadMask == 0) {
         // With nothing to load, the loading flag is cleared at once, so paint drops the loading
         // screen on its next call.
         drawFlags &= ~(1);
         
         System.gc();
      }
   }

   /**
    * Performs the first pending step in this fixed chain order, one step per call from updateGame,
    * so each tick does at most one step's file work and the loading screen can repaint between
    * steps. Bit 1 has the highest priority and bit 0 the lowest, and the fonts are built before
    * common.img.
    */
   public final void loadNextAsset() {
      // Load game assets
      System.gc();
      
      // Bit 1 only clears itself, which costs one tick without loading anything.
      if ((pendingLoadMask & (1L << 1)) != 0) {
         pendingLoadMask &= ~(1L << 1);
      }
      else if ((pendingLoadMask & (1L << 2)) != 0) {
         images[1] = loadImage("font_numbers_large.img");
   
         dataBlocks[2] = loadData("font_numbers_large.dat");
         dataBlocks[3] = loadData("font_numbers_large.fnt");
   
         pendingLoadMask &= ~(1L << 2);
      }
      else if ((pendingLoadMask & (1L << 3)) != 0) {
         images[2] = loadImage("font_numbers_small.img");
   
         dataBlocks[4] = loadData("font_numbers_small.dat");
         dataBlocks[5] = loadData("font_numbers_small.fnt");
   
         pendingLoadMask &= ~(1L << 3);
      }
      else if ((pendingLoadMask & (1L << 4)) != 0) {
         images[3] = loadImage("font_titles.img");
   
         dataBlocks[6] = loadData("font_titles.dat");
         dataBlocks[7] = loadData("font_titles.fnt");
   
         pendingLoadMask &= ~(1L << 4);
      }
      else if ((pendingLoadMask & (1L << 6)) != 0) {
         // Create general fonts
         fonts[0] = new BitmapFont(loadImage("font_white.img"));
         fonts[0].load("font.dat");
         
         pendingLoadMask &= ~(1L << 6);
      }
      else if ((pendingLoadMask & (1L << 7)) != 0) {
         // fonts[1] and fonts[2] share one metrics file and differ only in their image.
         // drawStyledText uses fonts[1] for shadows and outlines and fonts[2] for the text over
         // them.
         fonts[1] = new BitmapFont(loadImage("font_text_black.img"));
         fonts[1].load("font_text.dat");
            
         pendingLoadMask &= ~(1L << 7);
      }
      else if ((pendingLoadMask & (1L << 8)) != 0) {
         fonts[2] = new BitmapFont(loadImage("font_text_white.img"));
         fonts[2].load("font_text.dat");
            
         pendingLoadMask &= ~(1L << 8);
      }
      else if ((pendingLoadMask & (1L << 5)) != 0) {
         images[0] = loadImage("common.img");
         
         dataBlocks[0] = loadData("common.dat");
         
         pendingLoadMask &= ~(1L << 5);
      }
      else if ((pendingLoadMask & (1L << 9)) != 0) {
         images[4] = loadImage("logo_8bit.img");

         pendingLoadMask &= ~(1L << 9);
      }
      else if ((pendingLoadMask & (1L << 10)) != 0) {
         images[5] = loadImage("logo_sony.img");

         pendingLoadMask &= ~(1L << 10);
      }
      else if ((pendingLoadMask & (1L << 11)) != 0) {
         images[6] = loadImage("logo_title.img");

         pendingLoadMask &= ~(1L << 11);
      }
      else if ((pendingLoadMask & (1L << 12)) != 0) {
         images[7] = loadImage("bonus_background.img");

         pendingLoadMask &= ~(1L << 12);
      }
      else if ((pendingLoadMask & (1L << 13)) != 0) {
         images[8] = loadImage("bonus_bullet.img");

         pendingLoadMask &= ~(1L << 13);
      }
      else if ((pendingLoadMask & (1L << 14)) != 0) {
         images[9] = loadImage("bonus_hit.img");

         pendingLoadMask &= ~(1L << 14);
      }
      else if ((pendingLoadMask & (1L << 15)) != 0) {
         images[10] = loadImage("bonus_scope.img");

         pendingLoadMask &= ~(1L << 15);
      }
      else if ((pendingLoadMask & (1L << 16)) != 0) {
         images[11] = loadImage("bonus_doors.img");

         dataBlocks[8] = loadData("bonus_doors.dat");

         pendingLoadMask &= ~(1L << 16);
      }
      else if ((pendingLoadMask & (1L << 17)) != 0) {
         images[12] = loadImage("menu_selection_bar.img");

         pendingLoadMask &= ~(1L << 17);
      }
      else if ((pendingLoadMask & (1L << 19)) != 0) {
         images[14] = loadImage("quiz_background.img");

         pendingLoadMask &= ~(1L << 19);
      }
      else if ((pendingLoadMask & (1L << 20)) != 0) {
         images[15] = loadImage("quiz_bloodline.img");

         pendingLoadMask &= ~(1L << 20);
      }
      else if ((pendingLoadMask & (1L << 21)) != 0) {
         images[16] = loadImage("quiz_hud.img");

         dataBlocks[9] = loadData("quiz_hud.dat");

         pendingLoadMask &= ~(1L << 21);
      }
      else if ((pendingLoadMask & (1L << 22)) != 0) {
         images[17] = loadImage("quiz_icons.img");

         dataBlocks[10] = loadData("quiz_icons.dat");

         pendingLoadMask &= ~(1L << 22);
      }
      else if ((pendingLoadMask & (1L << 23)) != 0) {
         images[18] = loadImage("quiz_lives.img");

         pendingLoadMask &= ~(1L << 23);
      }
      else if ((pendingLoadMask & (1L << 24)) != 0) {
         images[19] = loadImage("quiz_muzzle.img");

         pendingLoadMask &= ~(1L << 24);
      }
      else if ((pendingLoadMask & (1L << 25)) != 0) {
         images[20] = loadImage("quiz_overlay.img");

         pendingLoadMask &= ~(1L << 25);
      }
      else if ((pendingLoadMask & (1L << 26)) != 0) {
         images[21] = loadImage("quiz_panel.img");

         pendingLoadMask &= ~(1L << 26);
      }
      else if ((pendingLoadMask & (1L << 27)) != 0) {
         images[22] = loadImage("quiz_selection_bar.img");

         pendingLoadMask &= ~(1L << 27);
      }
      else if ((pendingLoadMask & (1L << 28)) != 0) {
         images[23] = loadImage("quiz_spotlight.img");

         pendingLoadMask &= ~(1L << 28);
      }
      else if ((pendingLoadMask & (1L << 29)) != 0) {
         // images[24] reads the same file as images[6] but belongs to the menu group. The main
         // menu therefore keeps this image after the logo group frees images[6].
         images[24] = loadImage("logo_title.img");

         pendingLoadMask &= ~(1L << 29);
      }
      else if ((pendingLoadMask & (1L << 0)) != 0) {
         // Last step of the loading sequence
         pendingLoadMask &= ~(1L << 0);
      }
      
      // pendingLoadMask is 0 once the last step has cleared its bit.
      if (pendingLoadMask == 0) {
         // Clearing drawFlags bit 0 makes paint drop bit 1 and show the state's own layers from
         // its next call on.
         drawFlags &= ~(1);
         
         System.gc();
      }
   }

   /**
    * Reads an image from the application's resources by absolute path. Any failure is swallowed
    * and null is returned, and loadCount rises either way so the progress bar still advances.
    */
   public final Image loadImage(String _name) {
      Image image;

      loadCount++;

      image = null;

      try {
         image = Image.createImage("/" + _name);
      }
      catch (Throwable e) {
      }

      return image;
   }

   /**
    * Reads a data file through GameCanvas.loadResource and counts it for the progress bar. Callers
    * store the result as-is in a dataBlocks slot.
    */
   public final byte[] loadData(String _name) {
      byte[] data;

      loadCount++;

      data = GameCanvas.loadResource(_name, 16);

      return data;
   }

   /**
    * Draws str with one of two font systems chosen by fontID. Codes 1, 5, 6 and 7 use the
    * BitmapFont objects: plain with fonts[0], plain with fonts[2], with a drop shadow, and with a
    * four-way outline. Codes 240 to 242 use the sprite number and title fonts, whose glyphs are
    * frames drawn by drawSprite. Any other code that reaches the first branch draws nothing.
    */
   public static final void drawStyledText(String str, int x, int y, int anchor, int fontID, Painter g) {
      int width = 0;
      int height = 0;
      int charWidth = 0;
      int i = 0;

      int fontSpacing = 0;

      // Every code that has all of the bits 0xf0 set takes the sprite branch.
      if ((fontID & 0xf0) != 0xf0) {
         // Text drawn with the bitmap fonts
         
         if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            // Convert vertical centering into top anchoring
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
            // The shift uses the height of fonts[0] whichever font does the drawing, moving y up
            // by half of that line.
            y -= fonts[0].getHeight() >> 1;
         }

         // Draw text with specified font
         switch (fontID) {
            case 1:
               // Draw text
               fonts[0].setColor(0xffffff);
               fonts[0].drawString(g, str, x, y, anchor);
               break;
   
            case 5:
               // Draw text
               fonts[2].setColor(0xffffff);
               fonts[2].drawString(g, str, x, y, anchor);
               break;
   
            // Shadow: a black copy one pixel down and right, then the white text on top of it.
            case 6:
               // Draw text shadow
               fonts[1].setColor(0x000000);
               fonts[1].drawString(g, str, x + 1, y + 1, anchor);
   
               // Draw text
               fonts[2].setColor(0xffffff);
               fonts[2].drawString(g, str, x, y, anchor);
               break;
   
            // The outline is four black copies offset by one pixel left, right, up and down, with
            // the white text drawn over them.
            case 7:
               // Draw text outline
               fonts[1].setColor(0x000000);
               fonts[1].drawString(g, str, x - 1, y, anchor);
               fonts[1].drawString(g, str, x + 1, y, anchor);
               fonts[1].drawString(g, str, x, y - 1, anchor);
               fonts[1].drawString(g, str, x, y + 1, anchor);
   
               // Draw text
               fonts[2].setColor(0xffffff);
               fonts[2].drawString(g, str, x, y, anchor);
               break;
         }
      }
      else {
         // Sprite font
         int img = -1;
         int fnt = -1;
         int dat = -1;
         
         switch (fontID) {
            case 240:
               img = 1;
               fnt = 2;
               dat = 3;
               fontSpacing = -1;
               break;

            case 241:
               img = 2;
               fnt = 4;
               dat = 5;
               fontSpacing = -1;
               break;

            case 242:
               img = 3;
               fnt = 6;
               dat = 7;
               fontSpacing = -1;
               break;
         }

         // dataBlocks[fnt] holds one 16-byte frame record per glyph and is passed to drawSprite as
         // the data block. dataBlocks[dat] holds a count byte followed by the character code of
         // each glyph in frame order.
         byte[] fntData = (byte[])dataBlocks[fnt];
         byte[] datData = (byte[])dataBlocks[dat];

         width = 0;
         // The line height is the anchor height, at offset 10, of the first glyph's record.
         height = (fntData[10 + 1] & 0xff) << 8 | (fntData[10] & 0xff);

         // Calculate text length
         for (i = 0; i < str.length(); i++) {
            // Width is the sum of each glyph's anchor width at offset 8 plus fontSpacing, and
            // characters missing from the table add nothing. For "12" with two 8-pixel glyphs and
            // spacing -1 the width is 14, so HCENTER at x = 60 starts drawing at 53.
            char currentChar = str.charAt(i);

            // datData[0] is a signed byte, so this loop runs at most 127 times.
            for (int c = 0; c < datData[0]; c++) {
               if (currentChar == (datData[1 + c] & 0xff)) {
                  width += (fntData[(c << 4) + 8 + 1] & 0xff) << 8 | (fntData[(c << 4) + 8] & 0xff);
                  width += fontSpacing;
                  break;
               }
            }
         }

         // Change X-anchor from HCENTER or RIGHT to LEFT
         if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= width >> 1;
         }
         else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= width;
         }

         // Change Y-anchor from VCENTER or BOTTOM to TOP
         if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= height >> 1;
         }
         else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= height;
         }

         // Draw the string characterwise
         for (i = 0; i < str.length(); i++) {
            char currentChar = str.charAt(i);

            for (int c = 0; c < datData[0]; c++) {
               if (currentChar == (datData[1 + c] & 0xff)) {
                  // Each glyph is drawn LEFT|TOP because x and y were already moved to the
                  // left-top corner of the whole string.
                  drawSprite(g, img, fnt, c, x, y, Graphics.LEFT | Graphics.TOP);

                  charWidth = (fntData[(c << 4) + 8 + 1] & 0xff) << 8 | (fntData[(c << 4) + 8] & 0xff);
                  // Only a glyph found in the table moves the pen, as in the width above.
                  x += charWidth + fontSpacing;
                  break;
               }
            }
         }
      }
   }

   /**
    * Queues sound soundID for updateGame to start, played over and over with loop. A repeat of
    * the last sound is skipped only when it loops. With music off, the sound is recorded but
    * nothing starts.
    */
   public static final void queueSound(int soundID, boolean loop) {
      // Returning early keeps a looping sound from being restarted when the same request is queued
      // again.
      if (soundID == lastSound && loop) {
         return;
      }

      lastSound = soundID;
      soundLoop = loop;

      if (musicOn) {
         soundRequest = 1;
      }
   }

   /**
    * Requests a stop, which updateGame carries out as state 3. With forget, lastSound is cleared
    * so the next queueSound is never skipped as a repeat.
    */
   public static final void queueStop(boolean forget) {
      soundRequest = 3;
      
      if (forget) {   
         lastSound = -1;
         soundLoop = false;
      }
   }

   /**
    * Marks the defaults as applied and puts the questions in file order, 0 to 99. Other saved
    * fields keep whatever loadSettings decoded.
    */
   public static final void resetSettings() {
      defaultsApplied = true;

      musicOn = true;
      
      questionTotal = 100;
      
      for (int i = 0; i < questionTotal; i++) {
         questionOrder[i] = i;
      }
   }

   /**
    * Writes the 289-byte record. Offsets: 0-3 flags, 4 lives, 5-8 score big-endian, 9 shots, 10
    * correctCount, 11-30 five high scores of 4 bytes each, 31 questionSlot, 32 questionNumber, 33
    * questionTotal, 34-288 questionOrder. loadSettings reads the same offsets, so change both
    * together.
    */
   public static final void saveSettings() {
      saveBuffer[0] = (byte)(defaultsApplied ? 1 : 0);
      saveBuffer[1] = (byte)(musicOn ? 1 : 0);
      saveBuffer[2] = (byte)(hasSave ? 1 : 0);
      saveBuffer[3] = (byte)(optionFlag ? 1 : 0);
      // Single-byte fields keep only the low 8 bits. lives, shots, correctCount, the question
      // counters and every questionOrder entry must therefore stay within 0 to 255.
      saveBuffer[4] = (byte)lives;
      // score is split big-endian into four bytes, and loadSettings rebuilds it with the same
      // shifts, so negative values also survive the round trip.
      saveBuffer[5] = (byte)((score >> 24) & 0xff);
      saveBuffer[6] = (byte)((score >> 16) & 0xff);
      saveBuffer[7] = (byte)((score >> 8) & 0xff);
      saveBuffer[8] = (byte)(score & 0xff);
      saveBuffer[9] = (byte)shots;
      saveBuffer[10] = (byte)correctCount;
      
      for (int i = 0; i < 5; i++) {
         saveBuffer[11 + (i * 4) + 0] = (byte)((highScores[i] >> 24) & 0xff);
         saveBuffer[11 + (i * 4) + 1] = (byte)((highScores[i] >> 16) & 0xff);
         saveBuffer[11 + (i * 4) + 2] = (byte)((highScores[i] >> 8) & 0xff);
         saveBuffer[11 + (i * 4) + 3] = (byte)(highScores[i] & 0xff);
      }
      
      saveBuffer[31] = (byte)questionSlot;
      saveBuffer[32] = (byte)questionNumber;
      saveBuffer[33] = (byte)questionTotal;
      
      // All 255 entries are written, including those past questionTotal.
      for (int i = 0; i < 255; i++) {
         saveBuffer[34 + i] = (byte)questionOrder[i];
      }
      
      GameCanvas.saveRecord(saveBuffer, 289);
   }

   /**
    * Fills saveBuffer from the record store through GameCanvas.loadRecord and decodes every field
    * at the offsets saveSettings writes. Single bytes are masked with 0xff, so they come back as 0
    * to 255, and a boolean is true only for a stored 1.
    */
   public static final void loadSettings() {
      GameCanvas.loadRecord(saveBuffer, 289);
      
      // An all-zero buffer decodes to defaultsApplied false, which makes init apply and save the
      // defaults.
      defaultsApplied = (saveBuffer[0] & 0xff) == 1;
      musicOn = (saveBuffer[1] & 0xff) == 1;
      hasSave = (saveBuffer[2] & 0xff) == 1;
      optionFlag = (saveBuffer[3] & 0xff) == 1;
      lives = saveBuffer[4] & 0xff;
      score = ((saveBuffer[5] & 0xff) << 24) | ((saveBuffer[6] & 0xff) << 16) | ((saveBuffer[7] & 0xff) << 8) | (saveBuffer[8] & 0xff);
      shots = saveBuffer[9] & 0xff;
      correctCount = saveBuffer[10] & 0xff;
      
      for (int i = 0; i < 5; i++) {
         highScores[i] = ((saveBuffer[11 + (i * 4) + 0] & 0xff) << 24) | ((saveBuffer[11 + (i * 4) + 1] & 0xff) << 16) |
               ((saveBuffer[11 + (i * 4) + 2] & 0xff) << 8) | (saveBuffer[11 + (i * 4) + 3] & 0xff);
      }
      
      questionSlot = saveBuffer[31] & 0xff;
      questionNumber = saveBuffer[32] & 0xff;
      questionTotal = saveBuffer[33] & 0xff;
      
      for (int i = 0; i < 255; i++) {
         questionOrder[i] = saveBuffer[34 + i] & 0xff;
      }      
   }

   /**
    * Splits str into lines that fit lineWidth pixels and stores them as text block id for
    * drawLayoutText. The block's lines start right after those of blocks 0 to id-1, so blocks must
    * be laid out in ascending id order, and a lower block must not grow after higher ones are
    * placed. A viewHeight of -1 means the block is drawn whole. font is the drawStyledText code
    * used later; codes 4 to 7 measure with fonts[1] and all others with fonts[0].
    */
   public static final void layoutText(int id, String str, int lineWidth, int viewHeight, int font) {
      int address = 0;

      // Calculate first index of destination array
      for (int i = 0; i < id; i++) {
         // With blocks 0 and 1 empty, block 2 holding 3 lines and block 3 holding 2, block 4
         // starts at textLines[5].
         address += textBlockData[i * 7 + 3];
      }

      // Store text block parameters
      textBlockData[(id * 7) + 0] = address;
      // Scroll starts at 0, and the line height comes from fonts[2] whichever font measures the
      // text.
      textBlockData[(id * 7) + 1] = 0;
      textBlockData[(id * 7) + 2] = fonts[2].getHeight();
      // Zeroed while the block is rebuilt; the real count is written after splitting.
      textBlockData[(id * 7) + 3] = 0;
      textBlockData[(id * 7) + 5] = viewHeight;
      textBlockData[(id * 7) + 6] = font;

      // Calculate array index of current bitmap font
      int fontNum = 0;

      switch (font) {
         case 4:
         case 5:
         case 6:
         case 7:
            fontNum = 1;
            break;
      }

      textBuffer.setLength(0);

      boolean isSpecialChar = false;

      // Resolve escape sequences
      for (int i = 0; i < str.length(); i++) {
         char currentChar = str.charAt(i);

         // A backslash starts an escape. An 'n' after it becomes a newline, and any other
         // character after it is dropped together with the backslash; a lone backslash at the end
         // is also dropped.
         if (currentChar == '\\') {
            isSpecialChar = true;
         }
         else {
            if (isSpecialChar == true) {
               switch(currentChar) {
                  case 'n':
                     textBuffer.append("\n");
                     break;
               }

               isSpecialChar = false;
            }
            else {
               textBuffer.append(currentChar);
            }
         }
      }

      str = textBuffer.toString();

      int lineStart = 0;

      int prevLineStart = 0;
      // Index of the last space seen on the current line, or -1 if there is none.
      int lastSpace = -1;
      int index = 0;
      int length = str.length();

      // Starts at 1 because the text after the last break is itself a line, even when str is
      // empty.
      int lineCount = 1;

      boolean lineBreak = false;

      // Split text block into lines
      for (index = 0; index < length; index++) {
         char currentChar = str.charAt(index);

         switch(currentChar) {
            // A newline forces a break at its own index, so the line ends before it and the
            // newline becomes the first character of the next line.
            case '\n':
               lastSpace = -1;
               lineBreak = true;
               break;

            case ' ':
               lastSpace = index;
               break;
         }

         // This measures str[lineStart, index], the text up to and including the current character.
         // A break triggers once that width reaches lineWidth - 1, so with lineWidth 172 the words
         // of a line stay under 171 pixels.
         if (index > lineStart) {
            if (fonts[fontNum].substringWidth(str, lineStart, index + 1 - lineStart) >= (lineWidth - 1)) {
               lineBreak = true;
            }
         }
         
         if (lineBreak) {
            lineBreak = false;

            prevLineStart = lineStart;

            // Without a space on the line, the break falls before the current character, which
            // then starts the next line. Otherwise the line ends after the last space, keeping
            // that space, and the partial word after it moves down.
            if (lastSpace == -1) {
               lineStart = index;
            }
            else {
               lineStart = lastSpace + 1;
            }

            // Split text into lines
            textLines[address++] = str.substring(prevLineStart, lineStart);

            lastSpace = -1;   // Reset current whitespace character position
            lineCount++;   // Count the line
         }
      }

      // Insert last row of text into the array
      textLines[address] = str.substring(lineStart, index);

      // Store number of lines written
      textBlockData[(id * 7) + 3] = lineCount;
      
      // Calculate number of lines to display in the view
      int viewLines;
      
      // Example: a viewHeight of 75 with a 12-pixel font gives 6 visible lines, or fewer if the
      // text is shorter.
      if (viewHeight == -1) {
         // Content doesn't need scrolling
         viewLines = -1;
      }
      else {
         viewLines = Math.min(lineCount, viewHeight / fonts[fontNum].getHeight());
      }
      
      // Store number of lines to display in the view
      textBlockData[(id * 7) + 4] = viewLines;
   }

   /**
    * Draws text block id as laid out by layoutText, using the font code stored in the block. The
    * anchor's vertical bits place the block as a whole by its full line count. Each line is then
    * drawn top-anchored one font height below the previous one, and the horizontal bits pass
    * through to every line.
    */
   public static final void drawLayoutText(Painter g, int id, int x, int y, int anchor) {
      int address = textBlockData[(id * 7) + 0];
      int scroll = textBlockData[(id * 7) + 1];
      int lineHeight = textBlockData[(id * 7) + 2];
      int numLines = textBlockData[(id * 7) + 3];
      int viewLines = textBlockData[(id * 7) + 4];
      int viewHeight = textBlockData[(id * 7) + 5];
      int font = textBlockData[(id * 7) + 6];

      // Calculate array index of current bitmap font
      int fontNum = 0;

      switch (font) {
         case 4:
         case 5:
         case 6:
         case 7:
            fontNum = 1;
            break;
      }

      // Calculate initial Y position for drawing the text block
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
         // Example: 3 lines of a 12-pixel font with VCENTER at y 100 start at 82.
         y -= (numLines * fonts[fontNum].getHeight()) >> 1;
      }
      else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
         y -= numLines * fonts[fontNum].getHeight();
      }

      // Draw each line anchored at the top
      anchor &= ~Graphics.TOP;
      anchor &= ~Graphics.VCENTER;
      anchor &= ~Graphics.BOTTOM;
      anchor |= Graphics.TOP;

      // Scroll is measured in pixels. With a lineHeight of 12 and a scroll of 30, drawing starts
      // at row 2 shifted up by 6.
      int startRow = scroll / lineHeight;
      int startRowOffset = scroll % lineHeight;

      // Determine which rows need to be displayed
      int rowCount;

      if (viewLines != -1) {
         // The two extra rows cover the partly visible rows at the top and bottom when the scroll
         // is not a whole number of lines.
         rowCount = viewLines + 2;
      }
      else {
         rowCount = numLines;
      }

      int i;

      if (viewHeight != -1) {
         // Show scroll arrows when necessary
         if (scroll > 0) {
            // Frame 2 of dataBlocks[0] is drawn above the view once it has been scrolled down, and
            // frame 3 below it while more lines remain past the view.
            drawSprite(g, 0, 0, 2, GameCanvas.screenWidth >> 1, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
         }

         if (scroll < ((numLines - viewLines) * lineHeight)) {
            drawSprite(g, 0, 0, 3, GameCanvas.screenWidth >> 1, y + viewHeight + 2, Graphics.HCENTER | Graphics.TOP);
         }

         // Set clipping area
         g.pushClip(0, y, GameCanvas.screenWidth, viewHeight);
      }

      for (i = 0; i < rowCount; i++) {
         // Draw current row of text
         if ((startRow + i) < numLines) {
            // startRowOffset is subtracted from every row, shifting the whole block up by the
            // partial row.
            drawStyledText(textLines[address + startRow + i], x, y - startRowOffset, anchor, font, g);
         }

         // Increase Y position
         y += fonts[fontNum].getHeight();
      }

      if (viewHeight != -1) {
         // Reset clipping area
         g.popClip();
      }
   }

   /**
    * Fills a rectangle row by row with a vertical linear blend from color1 at the top toward
    * color2, each row being one horizontal line of width + 1 pixels. Row i mixes (height - i)
    * parts of color1 with i parts of color2, so the last row stops one step short of color2. A
    * height of 0 draws nothing and never reaches the division.
    */
   public final void drawGradient(Painter g, int x, int y, int width, int height, int color1, int color2) {
      int r1 = (color1 >> 16) & 0xff;
      int g1 = (color1 >> 8) & 0xff;
      int b1 = color1 & 0xff;
      int r2 = (color2 >> 16) & 0xff;
      int g2 = (color2 >> 8) & 0xff;
      int b2 = color2 & 0xff;

      int r = 0;
      int gr = 0;
      int b = 0;

      for (int i = 0; i < height; i++) {
         // Example for red going from 0xFC to 0xA4 over 6 rows: row 3 gives (252 * 3 + 164 * 3) /
         // 6 = 208.
         r = ((r1 * (height - i) + r2 * i) / height) & 0xff;
         gr = ((g1 * (height - i) + g2 * i) / height) & 0xff;
         b = ((b1 * (height - i) + b2 * i) / height) & 0xff;

         g.setColor((r << 16) | (gr << 8) | b);
         g.drawLine(x, y + i, x + width, y + i);
      }
   }

   /**
    * Positions the menu held in GameCanvas.menuItems. x comes from the horizontal anchor bit with
    * a 4-pixel margin, the first row is placed so the 14-pixel rows are centred on cy, and the
    * highlight starts on GameCanvas.menuStart. GameCanvas.menuSize must be set before the call.
    */
   public final void setMenuLayout(int menuAnchor, int cy) {
      textFlags = menuAnchor;

      if ((textFlags & Graphics.LEFT) == Graphics.LEFT) {
         textX = 4;
      }
      else if ((textFlags & Graphics.HCENTER) == Graphics.HCENTER) {
         textX = GameCanvas.screenWidth >> 1;
      }
      else if ((textFlags & Graphics.RIGHT) == Graphics.RIGHT) {
         textX = GameCanvas.screenWidth - 4;
      }

      // Four rows centred on cy 60 start at 32 and sit at 32, 46, 60 and 74.
      textY = cy - ((GameCanvas.menuSize * 14) >> 1);

      menuSelection = GameCanvas.menuStart;
   }

   /**
    * Prepares the slide of the current state toward nextScreen: it records nextState and sets the
    * positions and targets that paint draws from. In every listed state except
    * SCREEN_GAME_QUIZ_GAME1 the positions equal their targets, so animateSlide changes state on
    * its first call. A state that is not listed keeps the previous animCount and positions.
    */
   public final void setAnimTargets(int nextScreen) {
      // Set next state in the transition
      nextState = nextScreen;
      
      // Set up screen transition animation
      switch (GameCanvas.currentState) {
         case SCREEN_GAME_INTRO:
            animCount = 1;

            animPos[0] = GameCanvas.screenWidth >> 1;
            animTarget[0] = GameCanvas.screenWidth >> 1;
            break;

         case SCREEN_GAME_STATUS_OUTRO:
            animCount = 1;

            animPos[0] = -(GameCanvas.screenWidth >> 1);
            animTarget[0] = -(GameCanvas.screenWidth >> 1);
            break;

         case SCREEN_GAME_QUESTION_INTRO:
            animCount = 3;

            animPos[0] = 0;
            animTarget[0] = 0;

            animPos[1] = (4 * GameCanvas.screenWidth) / 5;
            animTarget[1] = (4 * GameCanvas.screenWidth) / 5;

            animPos[2] = (7 * GameCanvas.screenHeight) / 10;
            animTarget[2] = (7 * GameCanvas.screenHeight) / 10;
            break;

         case SCREEN_GAME_QUIZ_INTRO:
            animCount = 3;

            animPos[0] = 0;
            animTarget[0] = 0;

            animPos[1] = (4 * GameCanvas.screenWidth) / 5;
            animTarget[1] = (4 * GameCanvas.screenWidth) / 5;

            // Indices 1 and 2 put the spotlight at four fifths of the width and a third of the
            // height.
            animPos[2] = GameCanvas.screenHeight / 3;
            animTarget[2] = GameCanvas.screenHeight / 3;
            break;

         // animPos[2] is not set here, so the spotlight keeps the height given by
         // SCREEN_GAME_QUIZ_INTRO, which slides into this state.
         case SCREEN_GAME_QUIZ_ANSWERS:
            animCount = 7;

            animPos[0] = 0;
            animTarget[0] = 0;

            animPos[1] = (4 * GameCanvas.screenWidth) / 5;
            animTarget[1] = (4 * GameCanvas.screenWidth) / 5;

            // An x of 2 places each answer block two pixels from the left edge.
            animPos[3] = 2;
            animTarget[3] = 2;

            animPos[4] = 2;
            animTarget[4] = 2;

            animPos[5] = 2;
            animTarget[5] = 2;

            animPos[6] = 2;
            animTarget[6] = 2;
            break;

         case SCREEN_GAME_QUIZ_GAME1:
            animCount = 8;

            animPos[0] = 0;
            animTarget[0] = 0;

            animPos[1] = (4 * GameCanvas.screenWidth) / 5;
            animTarget[1] = (4 * GameCanvas.screenWidth) / 5;

            // Only the chosen answer stays in view
            animPos[3] = selectedAnswer == 0 ? 2 : -GameCanvas.screenWidth;
            animTarget[3] = selectedAnswer == 0 ? 2 : -GameCanvas.screenWidth;

            animPos[4] = selectedAnswer == 1 ? 2 : -GameCanvas.screenWidth;
            animTarget[4] = selectedAnswer == 1 ? 2 : -GameCanvas.screenWidth;

            animPos[5] = selectedAnswer == 2 ? 2 : -GameCanvas.screenWidth;
            animTarget[5] = selectedAnswer == 2 ? 2 : -GameCanvas.screenWidth;

            animPos[6] = selectedAnswer == 3 ? 2 : -GameCanvas.screenWidth;
            animTarget[6] = selectedAnswer == 3 ? 2 : -GameCanvas.screenWidth;

            // The fill grows by up to 8 pixels per tick: 8, 16, and so on to 88, then 90. The
            // thirteenth call of animateSlide finds every entry at its target and moves to
            // SCREEN_GAME_ROUND_SUMMARY.
            animPos[7] = 0;
            animTarget[7] = 90;
            break;

         case SCREEN_GAME_QUIZ_OUTRO:
            animCount = 1;

            animPos[0] = GameCanvas.screenWidth >> 1;
            animTarget[0] = GameCanvas.screenWidth >> 1;
            break;

         case SCREEN_GAME_QUIZ_SUMMARY_OUTRO:
            animCount = 2;

            animPos[0] = -(GameCanvas.screenWidth >> 1);
            animTarget[0] = -(GameCanvas.screenWidth >> 1);

            // Index 1 puts the spotlight past the right edge, out of view, at once, because the
            // position is set together with its target.
            animPos[1] = GameCanvas.screenWidth + ((4 * GameCanvas.screenWidth) / 5);
            animTarget[1] = GameCanvas.screenWidth + ((4 * GameCanvas.screenWidth) / 5);
            break;

         case SCREEN_GAME_OVER_INTRO:
            animCount = 1;

            animPos[0] = GameCanvas.screenWidth >> 1;
            animTarget[0] = GameCanvas.screenWidth >> 1;
            break;

         case SCREEN_GAME_OVER_OUTRO:
            animCount = 1;

            animPos[0] = -(GameCanvas.screenWidth >> 1);
            animTarget[0] = -(GameCanvas.screenWidth >> 1);
            break;

         case SCREEN_GAME_BONUS_INTRO:
            animCount = 1;

            // Half the screen height makes the doors meet in the middle. SCREEN_GAME_BONUS_OUTRO
            // sets 0, which leaves them open.
            animPos[0] = GameCanvas.screenHeight >> 1;
            animTarget[0] = GameCanvas.screenHeight >> 1;
            break;

         case SCREEN_GAME_BONUS_OUTRO:
            animCount = 1;

            animPos[0] = 0;
            animTarget[0] = 0;
            break;

         case SCREEN_GAME_SHOOTING_GAME1:
            animCount = 1;

            animPos[0] = GameCanvas.screenHeight >> 1;
            animTarget[0] = GameCanvas.screenHeight >> 1;
            break;

         case SCREEN_GAME_SHOOTING_INTRO:
            animCount = 1;

            animPos[0] = 0;
            animTarget[0] = 0;
            break;

         case SCREEN_GAME_NEXT_SHOT_INTRO:
            animCount = 2;

            animPos[0] = GameCanvas.screenWidth >> 1;
            animTarget[0] = GameCanvas.screenWidth >> 1;

            animPos[1] = GameCanvas.screenWidth >> 1;
            animTarget[1] = GameCanvas.screenWidth >> 1;
            break;

         case SCREEN_GAME_NEXT_SHOT_OUTRO:
            animCount = 2;

            // The result text at index 0 moves past the right edge and the bullets box at index 1
            // past the left, so both leave the view.
            animPos[0] = GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1);
            animTarget[0] = GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1);

            animPos[1] = -(GameCanvas.screenWidth >> 1);
            animTarget[1] = -(GameCanvas.screenWidth >> 1);
            break;

         case SCREEN_GAME_BONUS_SUMMARY_INTRO:
            animCount = 2;

            animPos[0] = GameCanvas.screenHeight >> 1;
            animTarget[0] = GameCanvas.screenHeight >> 1;

            animPos[1] = GameCanvas.screenWidth >> 1;
            animTarget[1] = GameCanvas.screenWidth >> 1;
            break;

         case SCREEN_GAME_BONUS_SUMMARY_OUTRO:
            animCount = 2;

            animPos[0] = 0;
            animTarget[0] = 0;

            animPos[1] = -(GameCanvas.screenWidth >> 1);
            animTarget[1] = -(GameCanvas.screenWidth >> 1);
            break;

         default:
            break;
      }
   }

   /**
    * Draws each of the GameCanvas.menuSize entries, whose values in GameCanvas.menuItems are
    * string indices, 14 pixels apart starting at textY, with the selection bar image behind the
    * highlighted row. Entries use sprite title font 242, which needs the fonts group to be loaded.
    */
   public final void drawMenu(Painter g) {
      int i = 0;

      for (i = 0; i < GameCanvas.menuSize; i++) {
         if (i == menuSelection) {
            g.drawImage(images[12], GameCanvas.screenWidth >> 1, textY + (i * 14), Graphics.HCENTER | Graphics.VCENTER);
         }

         GameCanvas.textBuilder.setLength(0);

         switch (GameCanvas.menuItems[i]) {
            case 8:
               // Music option shows its current state
               GameCanvas.textBuilder.append(GameCanvas.strings[GameCanvas.menuItems[i]]);
               GameCanvas.textBuilder.append(": ");
               GameCanvas.textBuilder.append(musicOn ? GameCanvas.strings[23] : GameCanvas.strings[22]);
               break;

            default:
               GameCanvas.textBuilder.append(GameCanvas.strings[GameCanvas.menuItems[i]]);
               break;
         }

         drawStyledText(GameCanvas.textBuilder.toString(), textX, textY + (i * 14), textFlags, 242, g);
      }
   }

   /**
    * Moves the highlight one row for each typed key of the two masks tested, wrapping from the
    * first row to the last and back. updateGame calls it each tick while drawFlags bit 4 is set.
    */
   public final void navigateMenu() {
      if (GameCanvas.isKeyTyped(4096L)) {
         menuSelection--;

         if (menuSelection < 0) {
            menuSelection = GameCanvas.menuSize - 1;
            return;
         }
      }
      else if (GameCanvas.isKeyTyped(32768L)) {
         menuSelection++;

         if (menuSelection >= GameCanvas.menuSize) {
            menuSelection = 0;
         }
      }
   }

   /**
    * Moves each of the first animCount positions toward its target by at most 8 pixels per call.
    * It changes to nextState only when all of them were already at their targets at the start of
    * the call, so a finished slide is drawn in its final place for one tick.
    */
   public final void animateSlide() {
      int c = 0;

      for (int i = 0; i < animCount; i++) {
         if (animPos[i] < animTarget[i]) {
            animPos[i] += Math.min(8, animTarget[i] - animPos[i]);
         }
         else if (animPos[i] > animTarget[i]) {
            animPos[i] -= Math.min(8, animPos[i] - animTarget[i]);
         }
         else {
            c++;
         }
      }

      if (c == animCount) {
         GameCanvas.changeState(nextState, true);
      }
   }

   /**
    * Each tick moves the reticle 2 pixels for the first matching direction mask, adds 1 pixel of
    * drift in moveDirection, keeps it inside the game area and counts moveTimer down, picking a
    * new drift once the timer drops below 0. The else-if chain lets only one key mask act per
    * tick.
    */
   public final void moveCursor() {
      if (GameCanvas.isKeyDown(8208L)) {
         cursorX -= 2;
      }
      else if (GameCanvas.isKeyDown(16448L)) {
         cursorX += 2;
      }
      else if (GameCanvas.isKeyDown(4100L)) {
         cursorY -= 2;
      }
      else if (GameCanvas.isKeyDown(33024L)) {
         cursorY += 2;
      }
      else if (GameCanvas.isKeyDown(12290L)) {
         cursorX -= 2;
         cursorY -= 2;
      }
      else if (GameCanvas.isKeyDown(20488L)) {
         cursorX += 2;
         cursorY -= 2;
      }
      else if (GameCanvas.isKeyDown(41088L)) {
         cursorX -= 2;
         cursorY += 2;
      }
      else if (GameCanvas.isKeyDown(49664L)) {
         cursorX += 2;
         cursorY += 2;
      }

      // Random drift of the cursor
      switch (moveDirection) {
         case 1:
            cursorX--;
            break;

         case 2:
            cursorX++;
            break;

         case 3:
            cursorY--;
            break;

         case 4:
            cursorY++;
            break;

         case 5:
            cursorX--;
            cursorY--;
            break;

         case 6:
            cursorX++;
            cursorY--;
            break;

         case 7:
            cursorX--;
            cursorY++;
            break;

         case 8:
            cursorX++;
            cursorY++;
            break;
      }

      // Make sure cursor doesn't go out of bounds
      cursorX = Math.max(0, Math.min(cursorX, GameCanvas.screenWidth - 1));
      // Clamping after both moves keeps the drift from carrying the reticle off the screen. The
      // ranges are 0 to screenWidth-1 and 0 to screenHeight-1.
      cursorY = Math.max(0, Math.min(cursorY, GameCanvas.screenHeight - 1));

      moveTimer--;

      if (moveTimer < 0) {
         randomizeMove();
      }
   }

   /**
    * Row 0 turns music off and row 1 turns it on, saving the choice. Any row then leads to the
    * main menu.
    */
   public final void selectSoundOption() {
      switch (menuSelection) {
         case 0:
            musicOn = false;
            saveSettings();
            break;

         case 1:
            musicOn = true;
            saveSettings();
            break;
      }

      GameCanvas.changeState(SCREEN_MENU_MAIN, true);
   }

   /**
    * Rows 0 to 3 lead to the play, options, high-score and exit screens; any other value does
    * nothing.
    */
   public final void selectMainMenu() {
      switch (menuSelection) {
         case 0:
            GameCanvas.changeState(SCREEN_MENU_PLAY, true);
            return;
         case 1:
            GameCanvas.changeState(SCREEN_MENU_OPTIONS, true);
            return;
         case 2:
            GameCanvas.changeState(SCREEN_MENU_HIGH_SCORES, true);
            return;
         case 3:
            GameCanvas.changeState(SCREEN_MENU_EXIT, true);
            break;
      }
   }

   /**
    * Row 0 resumes the saved game. If that game had run out of lives, it restarts with 5 lives and
    * a score of 0 but keeps its question position. Row 1 goes to SCREEN_MENU_NEW_GAME.
    */
   public final void selectContinueMenu() {
      switch (menuSelection) {
         case 0:
            if (lives == 0) {
               lives = 5;
               score = 0;
            }
            GameCanvas.changeState(SCREEN_GAME_INTRO, true);
            return;
         case 1:
            GameCanvas.changeState(SCREEN_MENU_NEW_GAME, true);
            break;
      }
   }

   /**
    * Row 0 returns to the continue menu. Row 1 replaces the saved progress through startNewGame
    * and starts from the intro.
    */
   public final void selectNewGameMenu() {
      switch (menuSelection) {
         case 0:
            GameCanvas.changeState(SCREEN_MENU_CONTINUE, true);
            return;
         case 1:
            startNewGame();
            GameCanvas.changeState(SCREEN_GAME_INTRO, true);
            break;
      }
   }

   /**
    * Row 0 toggles music and stays on this menu, where drawMenu shows the new state. Rows 1 and 2
    * open SCREEN_MENU_HOW_TO_PLAY and SCREEN_MENU_ABOUT.
    */
   public final void selectOptionsMenu() {
      GameCanvas.clearKeys();

      switch (menuSelection) {
         case 0:
            musicOn = !musicOn;
            saveSettings();
            return;
         case 1:
            GameCanvas.changeState(SCREEN_MENU_HOW_TO_PLAY, true);
            return;
         case 2:
            GameCanvas.changeState(SCREEN_MENU_ABOUT, true);
            break;
      }
   }

   /**
    * Row 0 goes back to the main menu. Row 1 enters SCREEN_QUIT, whose enterState saves and
    * releases everything.
    */
   public final void selectExitMenu() {
      switch (menuSelection) {
         case 0:
            GameCanvas.changeState(SCREEN_MENU_MAIN, true);
            return;
         case 1:
            GameCanvas.changeState(SCREEN_QUIT, true);
            break;
      }
   }

   /**
    * Row 0 resumes play with drawEnabled false, so paint shows nothing until it is set again,
    * which enterState does. Row 1 toggles music, row 2 opens SCREEN_STATUS with setState so its
    * Back can restore the game, and row 3 saves and returns to the main menu.
    */
   public final void selectInGameMenu() {
      GameCanvas.clearKeys();

      switch (menuSelection) {
         case 0:
            drawEnabled = false;
            GameCanvas.restoreState();
            return;
         case 1:
            musicOn = !musicOn;
            saveSettings();
            return;
         case 2:
            GameCanvas.setState(SCREEN_STATUS);
            return;
         case 3:
            saveSettings();
            GameCanvas.changeState(SCREEN_MENU_MAIN, true);
            break;
      }
   }

   /**
    * SCREEN_MENU_PLAY calls this on its first tick after loading, so that state only passes the
    * choice on: the continue menu when a game is saved, otherwise a fresh game.
    */
   public final void startOrContinue() {
      if (hasSave) {
         // Continue
         GameCanvas.changeState(SCREEN_MENU_CONTINUE, true);
         return;
      }

      // Start new game
      startNewGame();
      GameCanvas.changeState(SCREEN_GAME_INTRO, true);
   }

   /**
    * Resets progress but not questionOrder, so a new game asks questions from the start of the
    * current order. checkRoundEnd reshuffles that order only after all questions have been
    * answered.
    */
   public final void startNewGame() {
      hasSave = true;     
      lives = 5;      
      score = 0;
      shots = 1;
      correctCount = 0;
      questionSlot = 0;
      questionNumber = 0;
   }

   /**
    * Builds a random permutation of 0 to questionTotal-1 in questionOrder by drawing candidates
    * and redrawing any value already used; questionTotal must be at least 1 for the modulo.
    * Masking to 16 bits keeps each draw non-negative. Late positions can take many draws: for the
    * last of 100, only one value in 100 is still free.
    */
   public final void shuffleQuestions() {
      random.setSeed(System.currentTimeMillis());
      
      int buffer;
      int index;
      
      boolean match;
      
      buffer = 0;
      
      for (index = 0; index < questionTotal; index++) {
         do {
            // Generate order number
            buffer = (random.nextInt() & 0xffff) % questionTotal;
            
            // Is it unused?
            match = false;
            
            for (int i = 0; i < index; i++) {
               if (buffer == questionOrder[i]) {
                  match = true;
                  break;
               }
            }
         } while (match == true);
         
         // Insert value into the array
         questionOrder[index] = buffer;
      }
   }

   /**
    * Runs on the first tick of SCREEN_GAME_ROUND_SUMMARY after each answer. With questions left,
    * zero lives means game over with string 57, and otherwise the quiz outro follows. After the
    * last question, zero lives still ends with string 57. A survivor instead gets a reshuffled
    * order, hasSave cleared so the next Play starts a new game, and string 58.
    */
   public final void checkRoundEnd() {
      if (questionNumber < questionTotal) {
         if (lives == 0) {
            saveHighScore();
            textIndex = 57;
            GameCanvas.changeState(SCREEN_GAME_OVER_INTRO, true);
            return;
         }

         GameCanvas.changeState(SCREEN_GAME_QUIZ_OUTRO, true);
         return;
      }

      if (lives == 0) {
         saveHighScore();
         textIndex = 57;
         GameCanvas.changeState(SCREEN_GAME_OVER_INTRO, true);
         return;
      }

      // All questions answered
      shuffleQuestions();
      // Because the shuffle ran first, saveHighScore writes the new order to the record together
      // with the score.
      hasSave = false;
      saveHighScore();
      textIndex = 58;
      GameCanvas.changeState(SCREEN_GAME_OVER_INTRO, true);
   }

   /**
    * Inserts score before the first entry it strictly beats, shifting lower entries down and
    * dropping the last one, so a tie lands below the equal score. Example: [500, 300, 200, 0, 0]
    * with 300 becomes [500, 300, 300, 200, 0]. The record is saved even when nothing changed.
    */
   public final void saveHighScore() {
      int slot = -1;
      
      for (int i = 0; i < 5; i++) {
         if (score > highScores[i]) {
            slot = i;
            break;
         }
      }
      
      if (slot != -1) {
         for (int i = 4; i > slot; i--) {
            highScores[i] = highScores[i - 1];
         }

         highScores[slot] = score;
      }

      saveSettings();
   }

   /**
    * questionSlot 0 starts a new block of 5 questions; shots 1 gives the next shooting part one
    * shot.
    */
   public final void restartRound() {
      questionSlot = 0;
      shots = 1;

      saveSettings();

      GameCanvas.changeState(SCREEN_GAME_INTRO, true);
   }

   /**
    * After 5 questions, SCREEN_GAME_BONUS_INTRO leads into the shooting screens. Otherwise the
    * next question is loaded and the quiz goes on.
    */
   public final void checkQuestionLimit() {
      if (questionSlot == 5) {
         GameCanvas.changeState(SCREEN_GAME_BONUS_INTRO, true);
         return;
      }

      loadQuestion();

      GameCanvas.changeState(SCREEN_GAME_QUESTION_INTRO, true);
   }

   /**
    * With no shots left, SCREEN_GAME_BONUS_SUMMARY_INTRO follows; otherwise the
    * next shot is reloaded.
    */
   public final void checkShots() {
      if (shots == 0) {
         GameCanvas.changeState(SCREEN_GAME_BONUS_SUMMARY_INTRO, true);
         return;
      }

      GameCanvas.changeState(SCREEN_GAME_RELOADING, true);
   }

   /**
    * selectedAnswer -1 means time ran out: no points and no life lost. A correct answer adds the
    * remaining time units to score and one to shots; a wrong answer costs a life. In every
    * case the question counts as asked.
    */
   public final void submitAnswer() {
      if (selectedAnswer != -1) {
         if (selectedAnswer == correctAnswer) {
            queueSound(0, false);

            // timeLeft counts hundredths of a second down from 1000, so answering after 2.5
            // seconds adds about 750 points.
            score += timeLeft;
            correctCount++;
            shots++;
         }
         else {
            queueSound(1, false);

            // Zeroing timeLeft hides the remaining-time display for the rest of this question.
            timeLeft = 0;
            lives--;
         }
      }

      // After the fifth answer of a block the slot reads 5, which checkQuestionLimit turns into
      // the bonus round. The modulo would only wrap a sixth answer back to 0.
      questionSlot = (questionSlot + 1) % 6;
      questionNumber++;

      GameCanvas.changeState(SCREEN_GAME_QUIZ_GAME1, true);

      // Saving after every answer lets a resumed game continue at the next question.
      saveSettings();
   }

   /**
    * Scores the shot at the cursor against two targets on the bonus background, at (59, 39) and
    * (59, 106) relative to images[7]. On the upper target, rings of radius 3, 7 and 12 give 200,
    * 50 or 25 points; on the lower one, radii 4, 10 and 17 give 150, 75 or 25. resultIndex keeps
    * the stronger result string, the points go to totalPoints and score, one shot is used and the
    * record is saved before the result sound plays and SCREEN_GAME_NEXT_SHOT_INTRO begins.
    */
   public final void finishRound() {
      prevCursorX = cursorX;
      prevCursorY = cursorY;

      // Determine the result of the shot
      if (isInRadius(59, 39, 3)) {
         lastPoints = 200;
         resultIndex = 54;
      }
      else if (isInRadius(59, 39, 7)) {
         lastPoints = 50;
         resultIndex = 53;
      }
      else if (isInRadius(59, 39, 12)) {
         lastPoints = 25;
         resultIndex = 52;
      }
      else {
         // A miss on both targets leaves lastPoints unchanged. SCREEN_GAME_SHOOTING_INTRO and
         // SCREEN_GAME_NEXT_SHOT_OUTRO zero it before each shot, so a miss scores 0.
         resultIndex = 51;
      }

      // The centres are 67 pixels apart and the outer radii add up to 29, so a shot can hit at
      // most one target, and the lower block never overwrites points scored on the upper one.
      if (isInRadius(59, 106, 4)) {
         lastPoints = 150;
         resultIndex = Math.max(resultIndex, 54);
      }
      else if (isInRadius(59, 106, 10)) {
         lastPoints = 75;
         resultIndex = Math.max(resultIndex, 53);
      }
      else if (isInRadius(59, 106, 17)) {
         lastPoints = 25;
         resultIndex = Math.max(resultIndex, 52);
      }
      else {
         resultIndex = Math.max(resultIndex, 51);
      }

      totalPoints += lastPoints;
      score += lastPoints;
      shots--;

      saveSettings();

      // queueStop clears lastSound first, so the hit or miss sound below is never skipped as a
      // repeat. With music on, queueSound then turns the stop request into a play request.
      queueStop(true);

      if (resultIndex == 51) {
         queueSound(1, false);
      }
      else {
         queueSound(0, false);
      }

      GameCanvas.changeState(SCREEN_GAME_NEXT_SHOT_INTRO, true);
   }

   /**
    * Converts a centre given relative to images[7] into screen space, matching the way paint
    * centres that image, then compares the squared distance with the squared radius, edge
    * included. Example: with the image's corner at (28, 34) the upper centre is (87, 73), and a
    * cursor at (90, 77) lies 5 pixels away, inside radius 7 but not radius 3.
    */
   public final boolean isInRadius(int centerX, int centerY, int radius) {
      centerX += (GameCanvas.screenWidth - images[7].getWidth()) >> 1;
      centerY += (GameCanvas.screenHeight - images[7].getHeight()) >> 1;

      return ((cursorX - centerX) * (cursorX - centerX)) + ((cursorY - centerY) * (cursorY - centerY)) <= (radius * radius);
   }

   /**
    * moveTimer becomes 10 to 19 ticks and moveDirection 0 to 8, where 0 means no drift.
    */
   public final void randomizeMove() {
      // Change directions
      moveTimer = 10 + ((random.nextInt() & 0xffff) % 10);
      moveDirection = (random.nextInt() & 0xffff) % 9;
   }

   /**
    * Maps the 'S' offset of the current question to a string index starting at 41, used as the
    * title of the quiz screens.
    */
   public final int getTextOffset() {
      return 41 + textOffset;
   }

   /**
    * Returns a rank from 0 to 6 by fixed bands: below 5000, 10000, 20000, 40000, 60000 and 90000,
    * and anything higher. Negative totals fall into no band and return 0. Callers add the rank to
    * 34 to pick its string, so 12000 gives rank 2 and string 36.
    */
   public final int getScoreTier(int numPoints) {
      int n = 0;

      if (numPoints >= 0 && numPoints < 5000) {
         n = 0;
      }
      else if (numPoints >= 5000 && numPoints < 10000) {
         n = 1;
      }
      else if (numPoints >= 10000 && numPoints < 20000) {
         n = 2;
      }
      else if (numPoints >= 20000 && numPoints < 40000) {
         n = 3;
      }
      else if (numPoints >= 40000 && numPoints < 60000) {
         n = 4;
      }
      else if (numPoints >= 60000 && numPoints < 90000) {
         n = 5;
      }
      else if (numPoints >= 90000) {
         n = 6;
      }

      return n;
   }

   /**
    * Loads the question numbered questionOrder[questionNumber], parses its tagged text into
    * questionText and answerTexts, shuffles the answer positions and lays out text blocks 2 to 6
    * for the quiz screens. A data file starts with ten 4-byte entries, each a big-endian offset
    * and size, followed by the text at byte 40. For example, value 37 reads 3en.dat and takes
    * entry 7 from bytes 28 to 31.
    */
   public final void loadQuestion() {
      int i, c, k;

      int offset = 0;
      int size = 0;

      boolean isCmd = false;
      int currentCmd = 0;

      int buffer;
      boolean match;

      // The previous file and every text line are released before the new file is read, so the
      // collection can reclaim them. This also empties the lines of block 0.
      dataBlocks[11] = null;

      for (i = 0; i < 128; i++) {
         textLines[i] = null;
      }

      System.gc();

      dataBlocks[11] = loadData(questionFiles[questionOrder[questionNumber] / 10]);

      c = questionOrder[questionNumber] % 10;

      byte[] questionData = (byte[])dataBlocks[11];

      offset = ((questionData[4 * c] & 0xff) << 8) | (questionData[4 * c + 1] & 0xff);
      size = ((questionData[4 * c + 2] & 0xff) << 8) | (questionData[4 * c + 3] & 0xff);

      // Text between '<' and '>' is a command, and each character inside sets currentCmd, so the
      // last one counts. Text outside goes to the buffer of the current command: the question for
      // 'Q', the newest answer for 'A' and the title offset for 'S'. Text under any other command
      // is dropped.
      for (i = 0; i < size; i++) {
         c = questionData[40 + offset + i] & 0xff;

         // Get command ID
         switch(c) {
            case '<':   // Begin parsing a command
               isCmd = true;
               continue;

            case '>':   // End command processing
               isCmd = false;
               continue;
         }

         if (isCmd == false) {
            switch (currentCmd) {
               case 0x51:   // 'Q' command (question)
                  // Each byte becomes one char with the same code, from 0 to 255.
                  questionText.append((char)c);
                  break;

               case 0x41:   // 'A' command (answer)
                  answerTexts[answerCount - 1].append((char)c);
                  break;

               case 0x53:   // 'S' command (text offset)
                  // Each character after an 'S' command overwrites textOffset, so the last one
                  // counts: 'D' gives 0 and 'F' gives 2.
                  textOffset = (c - 0x44);
                  break;
            }
         }
         else {   // Parse current command
            switch (c) {
               case 0x41:   // 'A' command (answer)
                  currentCmd = 0x41;
                  // answerCount counts the 'A' commands since the last 'Q'. The data must hold at
                  // most 4 of them, the size of answerTexts.
                  answerCount++;
                  answerTexts[answerCount - 1].setLength(0);
                  break;

               case 0x51:   // 'Q' command (question)
                  currentCmd = 0x51;
                  // 'Q' resets the answer count, so the answers of a question must follow its 'Q'.
                  answerCount = 0;
                  questionText.setLength(0);
                  break;

               case 0x53:   // 'S' command (text offset)
                  currentCmd = 0x53;
                  break;

               default:
                  currentCmd = 0x00;
                  break;
            }
         }
      }

      buffer = 0;

      // Shuffle the answers
      for (i = 0; i < answerCount; i++) {
         // Each position takes random data indices until one differs from those of the earlier
         // positions, which yields a permutation of 0 to answerCount-1.
         do {
            buffer = (random.nextInt() & 0xffff) % answerCount;

            match = false;

            for (k = 0; k < i; k++) {
               if (buffer == answerOrder[k]) {
                  match = true;
                  break;
               }
            }

            answerOrder[i] = buffer;
         } while(match == true);
      }

      // Blocks 2 to 6 are laid out in ascending order, as layoutText requires. The question gets
      // its 1-based number, and the answers are numbered by display position.
      GameCanvas.textBuilder.setLength(0);
      GameCanvas.textBuilder.append(questionNumber + 1);
      GameCanvas.textBuilder.append(". ");
      GameCanvas.textBuilder.append(questionText.toString());
      layoutText(2, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

      GameCanvas.textBuilder.setLength(0);
      GameCanvas.textBuilder.append("1. ");
      GameCanvas.textBuilder.append(answerTexts[answerOrder[0]].toString());
      layoutText(3, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

      GameCanvas.textBuilder.setLength(0);
      GameCanvas.textBuilder.append("2. ");
      GameCanvas.textBuilder.append(answerTexts[answerOrder[1]].toString());
      layoutText(4, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

      GameCanvas.textBuilder.setLength(0);
      GameCanvas.textBuilder.append("3. ");
      GameCanvas.textBuilder.append(answerTexts[answerOrder[2]].toString());
      layoutText(5, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

      GameCanvas.textBuilder.setLength(0);
      GameCanvas.textBuilder.append("4. ");
      GameCanvas.textBuilder.append(answerTexts[answerOrder[3]].toString());
      layoutText(6, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

      // Find correct answer (first answer in the data)
      for (i = 0; i < answerCount; i++) {
         // The correct answer is the first 'A' in the data, index 0, and correctAnswer is the
         // display position holding it. With answerOrder [2, 0, 3, 1] it is 1, shown as answer 2.
         if (answerOrder[i] == 0) {
            correctAnswer = i;
            return;
         }
      }
   }

   /**
    * fonts[0] is built here, ahead of any loading state, so GameCanvas.fontHeight can be set from
    * it. loadNextAsset builds it again when the common group loads.
    */
   public GameScreen(BondTriviaMidlet _midlet) {
      super(_midlet);

      // Create main bitmap font before initializing this state
      fonts[0] = new BitmapFont(loadImage("font_white.img"));
      fonts[0].load("font.dat");
      GameCanvas.fontHeight = fonts[0].getHeight();

      // Create soft key strings
      createSoftKeys();
      
      // Pre-sizing textBuilder to 2048 characters saves regrowing it while the long about and help
      // texts are assembled.
      GameCanvas.textBuilder.ensureCapacity(2048);

      // Enable auto clear
      GameCanvas.autoClear = true;

      backgroundColor = 0x000000;
      // A soundRequest of 0 means no request is pending.
      soundRequest = 0;
      drawEnabled = true;      
   }

   /**
    * Sets up the state GameCanvas has just switched to, unless the superclass handled it. Each
    * state starts from cleared keys, blank soft keys, screenMode 0 and drawing enabled. Each case
    * then sets drawFlags, soft-key string indices, titles, menus and slides, and finally calls
    * updateAssetMask with the groups it needs, which also sets drawFlags bit 0 when anything must
    * load. Returns true in all cases.
    */
   public final boolean enterState() {
      if (!super.enterState()) {
         GameCanvas.clearKeys();

         softKeyLeft = -1;
         softKeyRight = -1;
         screenMode = 0;
         drawEnabled = true;
         
         switch(GameCanvas.currentState) {
            case SCREEN_INIT:
               drawFlags = 0;

               // Initialize mobile device
               init();
               break;

            case SCREEN_LOAD0:
               drawFlags = 0;

               // drawFlags 0 leaves bit 1 clear, so this first load runs without the loading
               // screen, although updateAssetMask still sets bit 0.
               updateAssetMask((1 << 0));
               break;

            case SCREEN_LOAD1:
               // 0x6 sets bits 1 and 2: the loading screen first, then the logo sequence that
               // paint times from stateTime.
               drawFlags = 0x6L;

               softKeyLeft = 63;
               softKeyRight = -1;

               // Restart the logo timer
               GameCanvas.stateTime = 0;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 2));
               break;

            case SCREEN_MENU_SOUND:
               // 0x15A sets bits 1, 3, 4, 6 and 8: loading screen, menu, menu navigation, the top
               // bar sprite and the title string at textIndex.
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = -1;

               textIndex = 16;

               GameCanvas.menuItems[0] = 3;
               GameCanvas.menuItems[1] = 2;

               GameCanvas.menuSize = 2;
               GameCanvas.menuStart = 0;

               // Rows are centred on y 120, so with two rows the first sits at 106.
               setMenuLayout(Graphics.HCENTER | Graphics.VCENTER, 120);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 2));
               break;

            case SCREEN_MENU_MAIN:
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = -1;

               textIndex = 15;

               GameCanvas.menuItems[0] = 4;
               GameCanvas.menuItems[1] = 5;
               GameCanvas.menuItems[2] = 6;
               GameCanvas.menuItems[3] = 7;

               GameCanvas.menuSize = 4;
               GameCanvas.menuStart = 0;

               // The main menu is left-aligned at x 4 and centred on y 60; with four rows it spans
               // 32 to 74.
               setMenuLayout(Graphics.LEFT | Graphics.VCENTER, 60);

               // Unload assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_PLAY:
               softKeyLeft = 64;
               softKeyRight = -1;

               // Only the loading flag is set. updateGame calls startOrContinue on the first tick
               // after loading.
               drawFlags = 0x2L;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_CONTINUE:
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = 65;

               // screenMode 1 draws images[14] behind the menu, and the menu group loads that
               // image through its bit 19.
               screenMode = 1;

               textIndex = 4;

               GameCanvas.menuItems[0] = 11;
               GameCanvas.menuItems[1] = 14;

               GameCanvas.menuSize = 2;
               GameCanvas.menuStart = 0;

               setMenuLayout(Graphics.HCENTER | Graphics.VCENTER, 120);

               GameCanvas.textBuilder.setLength(0);
               GameCanvas.textBuilder.append(GameCanvas.strings[60]);
               // Block 0 holds the prompt text that paint draws above the menu.
               layoutText(0, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

               // Unload assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_NEW_GAME:
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = 65;

               screenMode = 1;

               textIndex = 21;

               GameCanvas.menuItems[0] = 3;
               GameCanvas.menuItems[1] = 2;

               GameCanvas.menuSize = 2;
               GameCanvas.menuStart = 0;

               setMenuLayout(Graphics.HCENTER | Graphics.VCENTER, 120);

               GameCanvas.textBuilder.setLength(0);
               GameCanvas.textBuilder.append(GameCanvas.strings[61]);
               layoutText(0, GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 4, -1, 6);

               // Unload assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_OPTIONS:
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = 65;

               screenMode = 1;

               textIndex = 5;

               GameCanvas.menuItems[0] = 8;
               GameCanvas.menuItems[1] = 9;
               GameCanvas.menuItems[2] = 10;

               GameCanvas.menuSize = 3;
               GameCanvas.menuStart = 0;

               setMenuLayout(Graphics.HCENTER | Graphics.VCENTER, 120);

               // Unload assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_ABOUT:
               // 0x142 sets bits 1, 6 and 8: loading, top bar and title, with no menu. The text
               // view is drawn by paint's per-state code.
               drawFlags = 0x142L;

               softKeyLeft = -1;
               softKeyRight = 65;

               screenMode = 1;

               textIndex = 10;

               // Title, version number and text
               GameCanvas.textBuilder.setLength(0);
               // textBuilder collects the title string, a version line and string 24, separated by
               // blank lines, behind the leading tags.
               GameCanvas.textBuilder.append("<cffffff><ac>");
               GameCanvas.textBuilder.append(GameCanvas.strings[15]);
               GameCanvas.textBuilder.append("\n\nv");
               GameCanvas.textBuilder.append(1);
               GameCanvas.textBuilder.append(".");
               GameCanvas.textBuilder.append(1);
               GameCanvas.textBuilder.append(".");
               GameCanvas.textBuilder.append(6);
               GameCanvas.textBuilder.append("\n\n");
               GameCanvas.textBuilder.append(GameCanvas.strings[24]);
               
               setTextView(GameCanvas.textBuilder.toString(), fonts[2], 86, 75);

               // Unload unused assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_HOW_TO_PLAY:
               drawFlags = 0x142L;

               softKeyLeft = -1;
               softKeyRight = 65;

               screenMode = 1;

               textIndex = 9;

               GameCanvas.textBuilder.setLength(0);
               GameCanvas.textBuilder.append("<cffffff><al>");
               GameCanvas.textBuilder.append(GameCanvas.strings[62]);
               
               setTextView(GameCanvas.textBuilder.toString(), fonts[2], 86, 75);

               // Unload unused assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_HIGH_SCORES:
               drawFlags = 0x142L;

               softKeyLeft = -1;
               softKeyRight = 65;

               screenMode = 1;

               textIndex = 6;

               // Unload unused assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_EXIT:
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = 65;

               screenMode = 1;

               textIndex = 17;

               GameCanvas.menuItems[0] = 3;
               GameCanvas.menuItems[1] = 2;

               GameCanvas.menuSize = 2;
               GameCanvas.menuStart = 0;

               setMenuLayout(Graphics.HCENTER | Graphics.VCENTER, 120);

               // Unload unused assets and update default assets
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 3));
               break;

            case SCREEN_MENU_IN_GAME:
               drawFlags = 0x15AL;

               softKeyLeft = 64;
               softKeyRight = -1;

               screenMode = 1;

               // Clearing lastSound and calling queueStop stops the music and lets the next
               // queued sound play even if it repeats the last one.
               lastSound = -1;
               queueStop(true);

               textIndex = 18;

               GameCanvas.menuItems[0] = 11;
               GameCanvas.menuItems[1] = 8;
               GameCanvas.menuItems[2] = 12;
               GameCanvas.menuItems[3] = 13;

               GameCanvas.menuSize = 4;
               GameCanvas.menuStart = 0;

               setMenuLayout(Graphics.HCENTER | Graphics.VCENTER, 120);

               // Naming only the common, fonts and panel groups frees the quiz and bonus groups
               // while this menu is shown.
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 6));
               break;

            case SCREEN_STATUS:
               // 0x2002 sets bits 1 and 13, so the status panel is drawn at animPos[0], which is
               // placed at mid-screen just below.
               drawFlags = 0x2002L;

               softKeyLeft = -1;
               softKeyRight = 65;

               screenMode = 1;

               subtitleIndex = 25;
               animPos[0] = GameCanvas.screenWidth >> 1;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 6));
               break;

            case SCREEN_GAME_INTRO:
               queueStop(true);

               // 0x26E2 sets bits 1, 5, 6, 7, 9, 10 and 13: loading, slide, top and bottom bars,
               // score, bullet count and status panel. SCREEN_GAME_STATUS uses 0x26C2, the same
               // without bit 5, so it waits for a key instead of sliding.
               drawFlags = 0x26E2L;

               subtitleIndex = 25;

               setAnimTargets(SCREEN_GAME_STATUS);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_STATUS:
               drawFlags = 0x26C2L;

               softKeyLeft = 66;
               softKeyRight = 67;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_STATUS_OUTRO:
               drawFlags = 0x26E2L;

               setAnimTargets(SCREEN_GAME_QUESTION_CHECK);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUESTION_INTRO:
               drawFlags = 0x7E2L;

               // Masking with 0xff keeps the value non-negative, giving a sprite frame from 0 to
               // 3.
               bonusIndex = (random.nextInt() & 0xff) % 4;

               textIndex = getTextOffset();

               setAnimTargets(SCREEN_GAME_QUESTION);

               // Ten seconds to read the question. The hourglass shows frame 2 + (10 - timeLeft),
               // which runs from 2 to 12.
               timeLeft = 10;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUESTION:
               drawFlags = 0xFC2L;

               textIndex = getTextOffset();

               softKeyLeft = 66;
               softKeyRight = 67;

               // The one-second countdown in updateGame measures from this timestamp.
               timestamp = System.currentTimeMillis();

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_INTRO:
               drawFlags = 0x7E2L;

               textIndex = getTextOffset();

               setAnimTargets(SCREEN_GAME_QUIZ_ANSWERS);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_ANSWERS:
               // 0x200047E2 sets bits 1, 5, 6, 7, 8, 9, 10, 14 and 29, adding the answer texts and
               // the answer hint to the question layers while sliding.
               drawFlags = 0x200047E2L;

               textIndex = getTextOffset();

               // 1000 hundredths of a second to answer, which are also the points a correct answer
               // can earn.
               timeLeft = 1000;
               selectedAnswer = 0;

               setAnimTargets(SCREEN_GAME_QUIZ_GAME0);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_GAME0:
               // 0x2000D7C2 drops the slide and adds bit 12, the remaining time shown as
               // '+points', and bit 15, the selection bar.
               drawFlags = 0x2000D7C2L;

               textIndex = getTextOffset();

               softKeyLeft = 69;
               softKeyRight = 67;

               timestamp = System.currentTimeMillis();

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_GAME1:
               drawFlags = 0x200057E2L;

               textIndex = getTextOffset();

               setAnimTargets(SCREEN_GAME_ROUND_SUMMARY);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_OUTRO:
               drawFlags = 0x26E2L;

               // Subtitle depends on the given answer
               if (selectedAnswer == -1) {
                  subtitleIndex = 28;
               }
               else {
                  subtitleIndex = selectedAnswer == correctAnswer ? 26 : 27;
               }

               setAnimTargets(SCREEN_GAME_QUIZ_SUMMARY);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_SUMMARY:
               drawFlags = 0x26C2L;

               softKeyLeft = 66;
               softKeyRight = 67;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUIZ_SUMMARY_OUTRO:
               drawFlags = 0x26E2L;

               setAnimTargets(SCREEN_GAME_QUESTION_CHECK);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_ROUND_SUMMARY:
               drawFlags = 0x2L;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_QUESTION_CHECK:
               drawFlags = 0x2L;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_OVER_INTRO:
               // Bit 28 draws the final score panel at animPos[0], and the title uses textIndex 57
               // or 58 as set by checkRoundEnd.
               drawFlags = 0x100001E2L;

               setAnimTargets(SCREEN_GAME_OVER);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_OVER:
               drawFlags = 0x100001C2L;

               softKeyLeft = 66;
               softKeyRight = -1;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_OVER_OUTRO:
               drawFlags = 0x100001E2L;

               setAnimTargets(SCREEN_MENU_MAIN);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 4) | (1 << 6));
               break;

            case SCREEN_GAME_BONUS_INTRO:
               drawFlags = 0x301E2L;

               textIndex = 47;

               setAnimTargets(SCREEN_GAME_BONUS);

               // Block 0 is wrapped to 60 percent of the width, and bit 16 draws it centred on the
               // screen.
               layoutText(0, GameCanvas.strings[48], (60 * GameCanvas.screenWidth) / 100, -1, 6);

               // Replacing the quiz group (bit 4) with the bonus group (bit 5) frees the quiz
               // images before the bonus images load.
               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_BONUS:
               drawFlags = 0x301C2L;

               softKeyLeft = 66;
               softKeyRight = 67;

               textIndex = 47;

               layoutText(0, GameCanvas.strings[48], (60 * GameCanvas.screenWidth) / 100, -1, 6);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_BONUS_OUTRO:
               // 0xE01E2 sets bits 17, 18 and 19 with the slide: doors, bonus background and the
               // ring value labels, while block 0 is no longer drawn.
               drawFlags = 0xE01E2L;

               textIndex = 47;

               setAnimTargets(SCREEN_GAME_SHOOTING_GAME0);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_SHOOTING_GAME0:
               drawFlags = 0xE01C2L;

               textIndex = 47;

               softKeyLeft = 66;
               softKeyRight = 67;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_SHOOTING_GAME1:
               drawFlags = 0xE00E2L;

               setAnimTargets(SCREEN_GAME_SHOOTING_INTRO);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_SHOOTING_INTRO:
               drawFlags = 0x20604E2L;

               // Points start at 0 so the first result screens show 0 before any shot, and
               // prevCursor -1 hides the hit marker.
               lastPoints = 0;
               totalPoints = 0;
               prevCursorX = -1;
               prevCursorY = -1;
               cursorX = GameCanvas.screenWidth >> 1;
               cursorY = GameCanvas.screenHeight >> 1;

               // String 19 is the result text shown before the first shot.
               resultIndex = 19;

               setAnimTargets(SCREEN_GAME_NEXT_SHOT_INTRO);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_NEXT_SHOT_INTRO:
               // 0x6F404E2 draws the bonus background, reticle, result text at animPos[0], bullets
               // box at animPos[1], hourglass, the last shot's points and the round total, while
               // sliding.
               drawFlags = 0x6F404E2L;

               // Seven seconds before the shot fires by itself in SCREEN_GAME_RELOADING1, so the
               // hourglass runs from frame 5 to frame 12.
               timeLeft = 7;

               setAnimTargets(SCREEN_GAME_NEXT_SHOT);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_NEXT_SHOT:
               drawFlags = 0x6F404C2L;

               softKeyLeft = 66;
               softKeyRight = 67;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_NEXT_SHOT_OUTRO:
               drawFlags = 0x6F404E2L;

               lastPoints = 0;

               setAnimTargets(SCREEN_GAME_SHOTS_CHECK);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_SHOTS_CHECK:
               // 0x7F404C2 adds bit 24 to the shot layers, so from this state on the cursor moves
               // each tick.
               drawFlags = 0x7F404C2L;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_RELOADING: {
               drawFlags = 0x7F404C2L;

               // Place the cursor randomly around the screen center
               int rangeX = (60 * GameCanvas.screenWidth) / 100;
               int rangeY = (60 * GameCanvas.screenHeight) / 100;
               int offsetX = (random.nextInt() & 0xffff) % rangeX;
               int offsetY = (random.nextInt() & 0xffff) % rangeY;

               // The start point lies within 30 percent of the size on either side of the centre.
               // On a 176-pixel width, rangeX is 105 and cursorX lands between 36 and 140.
               cursorX = (GameCanvas.screenWidth >> 1) - offsetX + (rangeX >> 1);
               cursorY = (GameCanvas.screenHeight >> 1) - offsetY + (rangeY >> 1);

               randomizeMove();

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;
            }

            case SCREEN_GAME_RELOADING1:
               drawFlags = 0x7F404C2L;

               softKeyLeft = -1;
               softKeyRight = 67;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_SHOOTING_GAME2:
               // 0x46F404C2 drops bit 24, freezing the cursor where the shot lands, and adds bit
               // 30, which draws images[19] over it.
               drawFlags = 0x46F404C2L;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_BONUS_SUMMARY_INTRO:
               // 0x80601E2 adds bit 27, the panel with the bonus points and total score at
               // animPos[1].
               drawFlags = 0x80601E2L;

               textIndex = 20;

               setAnimTargets(SCREEN_GAME_BONUS_SUMMARY);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_BONUS_SUMMARY:
               drawFlags = 0x80601C2L;

               textIndex = 20;

               softKeyLeft = 66;
               softKeyRight = 67;

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_GAME_BONUS_SUMMARY_OUTRO:
               drawFlags = 0x80201E2L;

               textIndex = 20;

               setAnimTargets(SCREEN_GAME_NEXT_ROUND);

               updateAssetMask((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6));
               break;

            case SCREEN_PAUSE:
               drawFlags = 0x2L;

               softKeyLeft = 68;
               softKeyRight = -1;

               // Stops the music the same way as the in-game menu.
               lastSound = -1;
               queueStop(true);

               // Forces a repaint so the pause text appears at once.
               GameCanvas.repaintNeeded = true;

               // Only the common and fonts groups stay loaded while paused.
               updateAssetMask((1 << 0) | (1 << 1));
               break;

            case SCREEN_QUIT:
               queueStop(true);

               saveSettings();

               drawFlags = 0;

               // Mask 0 frees every group, and since nothing needs loading, the loading flag
               // clears at once.
               updateAssetMask(0);

               softKeyLeft = -1;
               softKeyRight = -1;
               break;
         }
      }

      return true;
   }

   /**
    * In-game states open the in-game menu, or the pause screen if assets are still loading. Menu
    * states, the logo and SCREEN_GAME_OVER go to the pause screen. All other states ignore the
    * key.
    */
   public final void handleBack() {
      // A repaint is requested in every state, including the states that ignore the key.
      GameCanvas.repaintNeeded = true;

      switch(GameCanvas.currentState) {
         case SCREEN_LOAD1:
         case SCREEN_MENU_SOUND:
         case SCREEN_MENU_MAIN:
         case SCREEN_MENU_PLAY:
         case SCREEN_MENU_CONTINUE:
         case SCREEN_MENU_NEW_GAME:
         case SCREEN_MENU_OPTIONS:
         case SCREEN_MENU_ABOUT:
         case SCREEN_MENU_HOW_TO_PLAY:
         case SCREEN_MENU_HIGH_SCORES:
         case SCREEN_MENU_EXIT:
         case SCREEN_STATUS:
         case SCREEN_GAME_OVER:
            GameCanvas.setState(SCREEN_PAUSE);
            break;

         case SCREEN_GAME_INTRO:
         case SCREEN_GAME_STATUS:
         case SCREEN_GAME_STATUS_OUTRO:
         case SCREEN_GAME_QUESTION_INTRO:
         case SCREEN_GAME_QUESTION:
         case SCREEN_GAME_QUIZ_INTRO:
         case SCREEN_GAME_QUIZ_ANSWERS:
         case SCREEN_GAME_QUIZ_GAME0:
         case SCREEN_GAME_QUIZ_GAME1:
         case SCREEN_GAME_QUIZ_OUTRO:
         case SCREEN_GAME_QUIZ_SUMMARY:
         case SCREEN_GAME_QUIZ_SUMMARY_OUTRO:
         case SCREEN_GAME_ROUND_SUMMARY:
         case SCREEN_GAME_QUESTION_CHECK:
         case SCREEN_GAME_BONUS_INTRO:
         case SCREEN_GAME_BONUS:
         case SCREEN_GAME_BONUS_OUTRO:
         case SCREEN_GAME_SHOOTING_GAME0:
         case SCREEN_GAME_SHOOTING_GAME1:
         case SCREEN_GAME_SHOOTING_INTRO:
         case SCREEN_GAME_NEXT_SHOT_INTRO:
         case SCREEN_GAME_NEXT_SHOT:
         case SCREEN_GAME_NEXT_SHOT_OUTRO:
         case SCREEN_GAME_SHOTS_CHECK:
         case SCREEN_GAME_RELOADING:
         case SCREEN_GAME_RELOADING1:
         case SCREEN_GAME_SHOOTING_GAME2:
         case SCREEN_GAME_BONUS_SUMMARY_INTRO:
         case SCREEN_GAME_BONUS_SUMMARY:
         case SCREEN_GAME_BONUS_SUMMARY_OUTRO:
            if (pendingLoadMask != 0) {
               // Interrupted while loading
               GameCanvas.setState(SCREEN_PAUSE);
               return;
            }

            // Show the in-game menu
            GameCanvas.setState(SCREEN_MENU_IN_GAME);
            return;
      }
   }

   /**
    * Runs one tick unless the superclass handled it. While assets are pending it loads one step
    * and does nothing else, so no state logic runs while assets are missing. Otherwise it
    * refreshes the soft-key labels, serves a pending sound request, runs the per-tick behaviours
    * chosen by drawFlags and then the current state's logic, and requests a repaint. Returns true
    * in all cases.
    */
   public final boolean updateGame() {
      long currentTime;

      if (!super.updateGame()) {
         if (pendingLoadMask != 0) {
            // Load next asset while the loading screen is in view
            loadNextAsset();
         }
         else {
            // Has soft key strings changed?
            if (prevSoftKeyLeft != softKeyLeft || prevSoftKeyRight != softKeyRight) {
               // Create soft key strings
               setSoftKeys(softKeyLeft == -1 ? " " : GameCanvas.strings[softKeyLeft], softKeyRight == -1 ? " " : GameCanvas.strings[softKeyRight]);

               // Store current values
               prevSoftKeyLeft = softKeyLeft;
               // Storing the shown indices means the labels are rebuilt only when a state changes
               // them or updateAssetMask resets these copies to -1.
               prevSoftKeyRight = softKeyRight;

               // Repaint the display and update the soft key buttons
               GameCanvas.autoClear = true;
               GameCanvas.repaintNeeded = true;
            }

            // Handle sound requests
            switch (soundRequest) {
               case 1:
                  soundRequest = 2;
                  GameCanvas.resetSound();
                  GameCanvas.playSound(lastSound, soundLoop);
                  break;

               case 3:
                  soundRequest = 4;
                  GameCanvas.stopSound();
                  break;
            }

            // Navigate and select the menu options
            if ((drawFlags & 0x00000010) == 0x00000010) {
               navigateMenu();
            }

            // Animate slide (game transitions)
            if ((drawFlags & 0x00000020) == 0x00000020) {
               animateSlide();
            }

            // Move the cursor
            if ((drawFlags & 0x01000000) == 0x01000000) {
               moveCursor();
            }

            // Update screen logic
            switch (GameCanvas.currentState) {
               case SCREEN_INIT:   // Initialization
                  GameCanvas.setState(SCREEN_LOAD0);
                  break;

               case SCREEN_LOAD0:   // Load common assets
                  GameCanvas.setState(SCREEN_LOAD1);
                  break;

               case SCREEN_LOAD1:   // Logo screens
                  // The logo sequence ends on the tested key or once GameCanvas.stateTime passes
                  // 7000. paint switches images at 2000 and 4000 on the same clock.
                  if (GameCanvas.isKeyPressed(65536L) || GameCanvas.stateTime > 7000) {
                     // Turn off the logo screen
                     drawFlags &= ~(1 << 2);
                     
                     GameCanvas.changeState(SCREEN_MENU_SOUND, true);
                  }
                  break;

               case SCREEN_MENU_SOUND:   // Sound on/off
                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectSoundOption();
                  }
                  break;

               case SCREEN_MENU_MAIN:
                  // Typing 2 5 8 0 turns the answer hint on or off
                  if (GameCanvas.isCodeTyped(2580)) {
                     GameCanvas.cheatEnabled = !GameCanvas.cheatEnabled;
                  }

                  // hintShown copies GameCanvas.cheatEnabled on the main menu; paint shows the
                  // correct answer number only while it is true.
                  hintShown = GameCanvas.cheatEnabled;

                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectMainMenu();
                  }
                  break;

               case SCREEN_MENU_PLAY:
                  startOrContinue();
                  break;

               case SCREEN_MENU_CONTINUE:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectContinueMenu();
                  }
                  break;

               case SCREEN_MENU_NEW_GAME:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectNewGameMenu();
                  }
                  break;

               case SCREEN_MENU_OPTIONS:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectOptionsMenu();
                  }
                  break;

               case SCREEN_MENU_ABOUT:
               case SCREEN_MENU_HOW_TO_PLAY:
                  // Scroll the text view
                  if (GameCanvas.isKeyDown(4096L)) {
                     scrollTextUp();
                  }
                  else if (GameCanvas.isKeyDown(32768L)) {
                     scrollTextDown();
                  }
                  break;

               case SCREEN_MENU_EXIT:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectExitMenu();
                  }
                  break;

               case SCREEN_MENU_IN_GAME:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     selectInGameMenu();
                  }
                  break;

               case SCREEN_GAME_STATUS:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_STATUS_OUTRO, true);
                  }
                  break;

               case SCREEN_GAME_QUESTION:
                  // The screen ends on the key or when timeLeft reaches 0. The check runs before
                  // the decrement, so the final 0 is shown for one tick.
                  if (GameCanvas.isKeyPressed(65536L) || timeLeft == 0) {
                     GameCanvas.changeState(SCREEN_GAME_QUIZ_INTRO, true);
                  }

                  // Update remaining time
                  if ((currentTime = System.currentTimeMillis()) - timestamp >= 1000) {
                     // Each whole second since the last step takes one from timeLeft, and any
                     // extra milliseconds are discarded when the timestamp is reset.
                     timestamp = currentTime;
                     timeLeft--;
                  }
                  break;

               case SCREEN_GAME_QUIZ_GAME0:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     submitAnswer();
                  }
                  else if (GameCanvas.isKeyPressed(4096L)) {
                     // The up and down keys wrap the highlight around within answerCount.
                     selectedAnswer--;

                     if (selectedAnswer < 0) {
                        selectedAnswer = answerCount - 1;
                     }
                  }
                  else if (GameCanvas.isKeyPressed(32768L)) {
                     selectedAnswer++;

                     if (selectedAnswer >= answerCount) {
                        selectedAnswer = 0;
                     }
                  }
                  else if (GameCanvas.isKeyPressed(2L)) {   // Point to first answer
                     // Each direct key selects its answer and submits it at once, provided that
                     // many answers exist.
                     if (answerCount >= 1) {
                        selectedAnswer = 0;
                        submitAnswer();
                     }
                  }
                  else if (GameCanvas.isKeyPressed(4L)) {   // Point to second answer
                     if (answerCount >= 2) {
                        selectedAnswer = 1;
                        submitAnswer();
                     }
                  }
                  else if (GameCanvas.isKeyPressed(8L)) {   // Point to third answer
                     if (answerCount >= 3) {
                        selectedAnswer = 2;
                        submitAnswer();
                     }
                  }
                  else if (GameCanvas.isKeyPressed(16L)) {   // Point to fourth answer
                     if (answerCount >= 4) {
                        selectedAnswer = 3;
                        submitAnswer();
                     }
                  }
                  else {
                     // Update remaining time
                     if ((currentTime = System.currentTimeMillis()) - timestamp > 3000) {
                        // A gap of over 3000 ms restarts the clock without charging time. Gaps of
                        // 100 ms or more are charged at one point per 10 ms, so a 250 ms gap costs
                        // 25.
                        timestamp = currentTime;
                     }
                     else {
                        if (currentTime - timestamp >= 100) {
                           timeLeft -= (currentTime - timestamp) / 10;
                           timestamp = currentTime;
                        }
                     }
                     
                     if (timeLeft <= 0) {
                        // Time's up!
                        timeLeft = 0;

                        selectedAnswer = -1;
                        submitAnswer();
                     }
                  }
                  break;

               case SCREEN_GAME_QUIZ_SUMMARY:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_QUIZ_SUMMARY_OUTRO, true);
                  }
                  break;

               case SCREEN_GAME_ROUND_SUMMARY:
                  checkRoundEnd();
                  break;

               case SCREEN_GAME_QUESTION_CHECK:
                  checkQuestionLimit();
                  break;

               case SCREEN_GAME_OVER:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_OVER_OUTRO, true);
                  }
                  break;

               case SCREEN_GAME_BONUS:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_BONUS_OUTRO, true);
                  }
                  break;

               case SCREEN_GAME_SHOOTING_GAME0:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_SHOOTING_GAME1, true);
                  }
                  break;

               case SCREEN_GAME_NEXT_SHOT:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_NEXT_SHOT_OUTRO, true);
                  }
                  break;

               case SCREEN_GAME_SHOTS_CHECK:
                  checkShots();
                  break;

               case SCREEN_GAME_RELOADING:
                  GameCanvas.changeState(SCREEN_GAME_RELOADING1, true);
                  break;

               case SCREEN_GAME_RELOADING1:
                  // The shot fires on the tested keys or when the countdown reaches 0.
                  if (GameCanvas.isKeyPressed(65568L) || timeLeft == 0) {
                     GameCanvas.changeState(SCREEN_GAME_SHOOTING_GAME2, true);
                  }

                  // Update remaining time
                  if ((currentTime = System.currentTimeMillis()) - timestamp >= 1000) {
                     timestamp = currentTime;
                     timeLeft--;
                  }
                  break;

               case SCREEN_GAME_SHOOTING_GAME2:
                  // The shot is scored once stateTime passes 60 in this state, while the image
                  // over the cursor is shown.
                  if (GameCanvas.stateTime > 60) {
                     finishRound();
                  }
                  break;

               case SCREEN_GAME_BONUS_SUMMARY:
                  if (GameCanvas.isKeyPressed(65536L)) {
                     GameCanvas.changeState(SCREEN_GAME_BONUS_SUMMARY_OUTRO, true);
                  }
                  break;

               case SCREEN_GAME_NEXT_ROUND:
                  restartRound();
                  break;
                  
               case SCREEN_QUIT:
                  GameCanvas.setState(-9);
                  break;
            }

            // Every handled tick asks for a repaint, so paint runs on each frame.
            GameCanvas.repaintNeeded = true;
         }
      }

      return true;
   }

   /**
    * Draws one frame: the border around the game area, then, unless the superclass drew it, either
    * the loading screen or the background and every layer whose drawFlags bit is set. Layers are
    * drawn in a fixed order, so later ones cover earlier ones. g draws the border and g2 the game
    * area, clipped to screenWidth by screenHeight. GameCanvas.flushScreen is called when anything
    * was drawn. Returns true in all cases.
    */
   public final boolean paint(Painter g, Painter g2) {
      boolean clearBackground = false;

      boolean repaint = false;

      int i;

      // Draw the borders around the game area
      if (GameCanvas.autoClear) {
         g.setColor(backgroundColor);
         // Four bands fill the canvas outside the game area, above, below, left and right, with
         // screenOffsetX and screenOffsetY as the margins.
         g.fillRect(-GameCanvas.screenOffsetX, -GameCanvas.screenOffsetY, getWidth(), GameCanvas.screenOffsetY);
         g.fillRect(-GameCanvas.screenOffsetX, GameCanvas.screenHeight, getWidth(), GameCanvas.canvasHeight - (GameCanvas.screenOffsetY + GameCanvas.screenHeight));
         g.fillRect(-GameCanvas.screenOffsetX, 0, GameCanvas.screenOffsetX, GameCanvas.screenHeight);
         g.fillRect(GameCanvas.screenWidth, 0, GameCanvas.screenOffsetX, GameCanvas.screenHeight);
      }

      if (!super.paint(g, g2)) {
         // Set clipping area to the game area
         g2.pushClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

         // Draw loading progress
         if ((drawFlags & (1 << 1)) != 0) {
            // With pendingCount 0 nothing is drawn here, which also keeps the bar width from
            // dividing by zero.
            if (pendingCount > 1) {
               g2.setColor(0x000000);
               g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

               // Draw loading label
               drawStyledText(GameCanvas.strings[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 1, g2);

               // Draw loading progress bar
               drawGradient(g2, 0, GameCanvas.screenHeight - 8, GameCanvas.screenWidth, 6, 0xFCFEFC, 0xA4A2A4);
               // The red bar's width is loadCount out of pendingCount of the width minus one: for
               // 3 of 6 on a 176-pixel screen it is 87.
               drawGradient(g2, 0, GameCanvas.screenHeight - 8, loadCount * (GameCanvas.screenWidth - 1) / pendingCount, 6, 0xFF0000, 0x54120C);

               g2.setColor(0x808080);
               g2.drawRect(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth - 1, 7);
            }

            // Loading has finished
            if (((drawFlags & (1 << 0)) == 0)) {
               drawFlags &= ~(1 << 1);
            }

            GameCanvas.flushScreen();
            g2.popClip();
            // Returning here skips every other layer while bit 1 is set. The bit is cleared only
            // after bit 0, so the state's own screen first appears on the following frame.
            return true;
         }

         // While drawEnabled is false, nothing in the game area is drawn or flushed.
         if (!drawEnabled) {
            g2.popClip();
            return true;
         }
         
         // Clear the screen
         switch (screenMode) {
            case 0:
               g2.setColor(0x000000);
               g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

               clearBackground = true;
               break;

            case 1:
               g2.setColor(0x000000);
               g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

               // Draw the background image
               g2.setColor(0x044A74);
               // '-' binds tighter than '>>', so these are (screenWidth - width) >> 1 and the same
               // for the height, the left-top corner of the centred image. The fill sits exactly
               // under it.
               g2.fillRect(GameCanvas.screenWidth - images[14].getWidth() >> 1, GameCanvas.screenHeight - images[14].getHeight() >> 1, images[14].getWidth(), images[14].getHeight());

               g2.drawImage(images[14], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

               clearBackground = true;
               break;
         }

         // Draw logo screens
         if ((drawFlags & (1 << 2)) != 0) {
            // The logo images change at 2000 and 4000 of GameCanvas.stateTime, and from 4000 the
            // title screen also draws the top bar sprite and string 15.
            if (GameCanvas.stateTime < 2000) {
               g2.drawImage(images[5], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (GameCanvas.stateTime >= 2000 && GameCanvas.stateTime < 4000) {
               g2.drawImage(images[4], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
               g2.drawImage(images[6], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

               drawSprite(g2, 16, 9, 0, GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
               drawStyledText(GameCanvas.strings[15], GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP, 242, g2);
            }

            clearBackground = true;
         }

         switch (GameCanvas.currentState) {
            case SCREEN_MENU_SOUND:
               clearBackground = true;
               break;

            case SCREEN_MENU_MAIN:
               g2.drawImage(images[24], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

               clearBackground = true;
               break;

            case SCREEN_MENU_CONTINUE:
               drawLayoutText(g2, 0, 2 + (GameCanvas.screenWidth >> 1), 20, Graphics.HCENTER | Graphics.TOP);

               clearBackground = true;
               break;

            case SCREEN_MENU_NEW_GAME:
               drawLayoutText(g2, 0, 2 + (GameCanvas.screenWidth >> 1), 20, Graphics.HCENTER | Graphics.TOP);

               clearBackground = true;
               break;

            case SCREEN_MENU_OPTIONS:
               clearBackground = true;
               break;

            case SCREEN_MENU_ABOUT:
            case SCREEN_MENU_HOW_TO_PLAY:
               g2.drawImage(images[21], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               drawTextView(g2, 4 + (GameCanvas.screenWidth - 94 >> 1), 4 + (GameCanvas.screenHeight - 83 >> 1));

               clearBackground = true;
               break;

            case SCREEN_MENU_HIGH_SCORES: {
               // Column headers
               drawStyledText(GameCanvas.strings[30], GameCanvas.screenWidth >> 2, 24, Graphics.HCENTER | Graphics.VCENTER, 7, g2);
               drawStyledText(GameCanvas.strings[56], 3 * GameCanvas.screenWidth >> 2, 24, Graphics.HCENTER | Graphics.VCENTER, 7, g2);

               // Align rows to the center of the view rectangle
               int viewTop;

               // The first row sits at (screenHeight - 44) / 2, but not above 35, below the column
               // headers at 24, and rows are 11 pixels apart. On a 208-pixel screen the first row
               // is at 82.
               if ((viewTop = (GameCanvas.screenHeight - 44) >> 1) <= 35) {
                  viewTop = 35;
               }

               for (i = 0; i < 5; i++) {
                  GameCanvas.textBuilder.setLength(0);
                  GameCanvas.textBuilder.append(i + 1);
                  drawStyledText(GameCanvas.textBuilder.toString(), 0, viewTop, Graphics.LEFT | Graphics.VCENTER, 7, g2);

                  // A zero score shows dashes in both columns; otherwise the row shows the rank
                  // name from getScoreTier and the number.
                  if (highScores[i] == 0) {
                     // No data
                     GameCanvas.textBuilder.setLength(0);
                     GameCanvas.textBuilder.append("-");

                     drawStyledText(GameCanvas.textBuilder.toString(), 6, viewTop, Graphics.LEFT | Graphics.VCENTER, 7, g2);
                     drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 1, viewTop, Graphics.RIGHT | Graphics.VCENTER, 7, g2);
                  }
                  else {
                     GameCanvas.textBuilder.setLength(0);
                     GameCanvas.textBuilder.append(GameCanvas.strings[34 + getScoreTier(highScores[i])]);
                     
                     drawStyledText(GameCanvas.textBuilder.toString(), 6, viewTop, Graphics.LEFT | Graphics.VCENTER, 7, g2);

                     GameCanvas.textBuilder.setLength(0);
                     GameCanvas.textBuilder.append(highScores[i]);
                     
                     drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 1, viewTop, Graphics.RIGHT | Graphics.VCENTER, 7, g2);
                  }

                  viewTop += 11;
               }

               clearBackground = true;
               break;
            }

            case SCREEN_MENU_EXIT:
            case SCREEN_MENU_IN_GAME:
               clearBackground = true;
               break;

            case SCREEN_STATUS:
               clearBackground = true;
               break;

            case SCREEN_GAME_QUESTION_INTRO:
            case SCREEN_GAME_QUESTION:
            case SCREEN_GAME_QUIZ_INTRO:
               g2.setColor(0x044A74);
               g2.fillRect(animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1), images[14].getWidth(), images[14].getHeight());

               // Draw spot light
               g2.drawImage(images[23], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);

               g2.pushClip(animPos[1] - (images[23].getWidth() >> 1), animPos[2] - (images[23].getHeight() >> 1), images[23].getWidth(), images[23].getHeight());

               // These sprites sit at fixed screen points, not at animPos, so the spotlight clip
               // reveals them only where the light currently is.
               drawSprite(g2, 17, 10, 4, (4 * GameCanvas.screenWidth) / 5, GameCanvas.screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
               drawSprite(g2, 17, 10, bonusIndex, (4 * GameCanvas.screenWidth) / 5, (7 * GameCanvas.screenHeight) / 10, Graphics.HCENTER | Graphics.VCENTER);

               g2.popClip();

               // Drawn after the sprites, so images[14] and images[20] lie on top of them.
               g2.drawImage(images[14], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);
               g2.drawImage(images[20], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);

               // Block 2 is the question text laid out by loadQuestion.
               drawLayoutText(g2, 2, 2, 20, Graphics.LEFT | Graphics.TOP);
               
               clearBackground = true;
               break;

            case SCREEN_GAME_QUIZ_ANSWERS:
            case SCREEN_GAME_QUIZ_GAME0:
            case SCREEN_GAME_QUIZ_GAME1:
               g2.setColor(0x044A74);
               g2.fillRect(animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1), images[14].getWidth(), images[14].getHeight());

               // Draw spot light
               g2.drawImage(images[23], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);

               // Draw the blood effect for a correct answer
               if (GameCanvas.currentState == SCREEN_GAME_QUIZ_GAME1 && selectedAnswer == correctAnswer) {
                  g2.setColor(0xCC1A0C);

                  // The red fill grows downward from the image's top edge by animPos[7] pixels,
                  // and images[15] is drawn at its lower edge.
                  g2.fillRect(animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1), images[14].getWidth(), animPos[7]);
                  g2.drawImage(images[15], animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1) + animPos[7], Graphics.LEFT | Graphics.TOP);
               }

               g2.pushClip(animPos[1] - (images[23].getWidth() >> 1) , animPos[2] - (images[23].getHeight() >> 1), images[23].getWidth(), images[23].getHeight());

               // Frame 5 replaces frame 4 once an answer has been given, while a timeout keeps
               // frame 4.
               if (GameCanvas.currentState == SCREEN_GAME_QUIZ_GAME1) {
                  if (selectedAnswer != -1) {
                     drawSprite(g2, 17, 10, 5, animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);
                  }
                  else {
                     drawSprite(g2, 17, 10, 4, animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
               else {
                  drawSprite(g2, 17, 10, 4, animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);
               }

               g2.popClip();

               g2.drawImage(images[14], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);

               clearBackground = true;
               break;

            case SCREEN_GAME_QUIZ_OUTRO:
            case SCREEN_GAME_QUIZ_SUMMARY:
            case SCREEN_GAME_QUIZ_SUMMARY_OUTRO:
               g2.setColor(0x044A74);
               g2.fillRect(animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1), images[14].getWidth(), images[14].getHeight());

               // Draw spot light
               g2.drawImage(images[23], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);

               // Draw the blood effect for a correct answer
               if (selectedAnswer == correctAnswer) {
                  // These states do not set animPos[7], so the fill keeps its final 90 pixels from
                  // SCREEN_GAME_QUIZ_GAME1.
                  g2.setColor(0xCC1A0C);

                  g2.fillRect(animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1), images[14].getWidth(), animPos[7]);
                  g2.drawImage(images[15], animPos[1] - (images[14].getWidth() >> 1), animPos[2] - (images[14].getHeight() >> 1) + animPos[7], Graphics.LEFT | Graphics.TOP);
               }

               // Here the background is drawn before the clipped sprite, the reverse of the answer
               // states, so the sprite lies on top.
               g2.drawImage(images[14], animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);

               g2.pushClip(animPos[1] - (images[23].getWidth() >> 1) , animPos[2] - (images[23].getHeight() >> 1), images[23].getWidth(), images[23].getHeight());

               if (selectedAnswer != -1) {
                  drawSprite(g2, 17, 10, 5, animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);
               }
               else {
                  drawSprite(g2, 17, 10, 4, animPos[1], animPos[2], Graphics.HCENTER | Graphics.VCENTER);
               }

               g2.popClip();

               clearBackground = true;
               break;

            case SCREEN_PAUSE:
               drawStyledText(GameCanvas.strings[67], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 1, g2);

               clearBackground = true;
               break;
         }

         // Draw bonus screen
         if ((drawFlags & (1 << 18)) != 0) {
            // Centred the same way isInRadius assumes, so the ring centres used for scoring line
            // up with this image.
            g2.drawImage(images[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            
            clearBackground = true;
         }
         
         // Draw shoot value amounts
         if ((drawFlags & (1 << 19)) != 0) {
            int x, y;
            
            // x and y are the left-top corner of the centred bonus background. The labels sit
            // beside the rings that finishRound uses, around the upper centre at y + 39 and the
            // lower centre at y + 106.
            x = (GameCanvas.screenWidth - images[7].getWidth()) >> 1;
            y = (GameCanvas.screenHeight - images[7].getHeight()) >> 1;
            
            g2.setColor(0xFAFBF5);
            g2.drawLine(GameCanvas.screenWidth >> 2, y + 39, x + 59, y + 39);

            // 200 value
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(200);
            drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth >> 2, y + 39, Graphics.RIGHT | Graphics.VCENTER, 7, g2);
            
            g2.drawLine(3 * GameCanvas.screenWidth >> 2, y + 39 - 3 - 1, x + 59, y + 39 - 3 - 1);

            // 50 value
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(50);
            drawStyledText(GameCanvas.textBuilder.toString(), 3 * GameCanvas.screenWidth >> 2, y + 39 - 3 + 2 - 1, Graphics.LEFT | Graphics.BOTTOM, 7, g2);
            
            g2.drawLine(x + 59, y + 39 + 7 + 1, 3 * GameCanvas.screenWidth >> 2, y + 39 + 7 + 1);

            // 25 value
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(25);
            drawStyledText(GameCanvas.textBuilder.toString(), 3 * GameCanvas.screenWidth >> 2, y + 39 + 7 - 2 + 1, Graphics.LEFT | Graphics.TOP, 7, g2);
            
            g2.drawLine(GameCanvas.screenWidth >> 2, y + 106, x + 59, y + 106);
            
            // 150 value  
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(150);
            drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth >> 2, y + 106, Graphics.RIGHT | Graphics.VCENTER, 7, g2);
            
            g2.drawLine(3 * GameCanvas.screenWidth >> 2, y + 106 - 4 - 1, x + 59, y + 106 - 4 - 1);

            // 75 value
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(75);
            drawStyledText(GameCanvas.textBuilder.toString(), 3 * GameCanvas.screenWidth >> 2, y + 106 - 4 - 2, Graphics.LEFT | Graphics.TOP, 7, g2);
        
            g2.drawLine(3 * GameCanvas.screenWidth >> 2, y + 106 - 10 - 1, x + 59, y + 106 - 10 - 1);
            
            // 25 value
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(25);
            drawStyledText(GameCanvas.textBuilder.toString(), 3 * GameCanvas.screenWidth >> 2, y + 106 - 10 + 2 - 1, Graphics.LEFT | Graphics.BOTTOM, 7, g2);

            clearBackground = true;
         }

         // Draw the closing doors
         if ((drawFlags & (1 << 17)) != 0) {
            g2.setColor(0x2C2A2C);

            // Grey bands of animPos[0] pixels close in from the top and bottom, with the door
            // sprites on their inner edges. Half the screen height fills the whole area.
            g2.fillRect(0, 0, GameCanvas.screenWidth, animPos[0]);
            g2.fillRect(0, GameCanvas.screenHeight - animPos[0], GameCanvas.screenWidth, animPos[0]);

            drawSprite(g2, 11, 8, 0, GameCanvas.screenWidth >> 1, animPos[0], Graphics.HCENTER | Graphics.BOTTOM);
            drawSprite(g2, 11, 8, 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - animPos[0], Graphics.HCENTER | Graphics.TOP);

            clearBackground = true;
         }

         // Draw text block
         if ((drawFlags & (1 << 16)) != 0) {
            drawLayoutText(g2, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            clearBackground = true;
         }

         // Draw reticle and hit location
         if ((drawFlags & (1 << 23)) != 0) {
            // prevCursor -1 means no shot has landed yet, so no hit marker is drawn.
            if (prevCursorX != -1 && prevCursorY != -1) {
               g2.drawImage(images[9], prevCursorX, prevCursorY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Bit 30 is set only in SCREEN_GAME_SHOOTING_GAME2, the short state before the shot is
            // scored.
            if ((drawFlags & (1 << 30)) != 0) {
               g2.drawImage(images[19], cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
            }

            g2.drawImage(images[10], cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
            clearBackground = true;
         }

         // Draw top part of the cinemascope effect?
         if ((drawFlags & (1 << 6)) != 0) {
            drawSprite(g2, 16, 9, 0, GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            clearBackground = true;
         }

         // Draw bottom part of the cinemascope effect?
         if ((drawFlags & (1 << 7)) != 0) {
            drawSprite(g2, 16, 9, 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            clearBackground = true;
         }

         // Draw current hourglass state
         if ((drawFlags & (1 << 11)) != 0) {
            // The frame is 2 + (10 - timeLeft): a full 10 gives frame 2 and 0 gives frame 12.
            drawSprite(g2, 16, 9, 2 + (10 - timeLeft), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
         }

         // Draw current hourglass state
         if ((drawFlags & (1 << 22)) != 0) {
            // Bit 22 draws the same hourglass for the shot countdown, which starts at 7 and so
            // begins at frame 5.
            drawSprite(g2, 16, 9, 2 + (10 - timeLeft), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
         }

         // Draw result of the last shot
         if ((drawFlags & (1 << 26)) != 0) {
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(lastPoints);
            drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 9, Graphics.RIGHT | Graphics.VCENTER, 240, g2);
         }

         // Draw bonus time
         if ((drawFlags & (1 << 12)) != 0 && timeLeft > 0) {
            // During the answer time this shows the points a correct answer would earn, and it
            // disappears once they reach 0.
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append("+");
            GameCanvas.textBuilder.append(timeLeft);
            drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 9, Graphics.RIGHT | Graphics.VCENTER, 240, g2);  
         }

         // Draw selection bar?
         if ((drawFlags & (1 << 15)) != 0 && selectedAnswer != -1) {
            // Answers are 16 pixels apart and centred as a group: 4 answers on a 208-pixel screen
            // start at 72, and the bar for answer 2 is drawn at 104.
            int y = (GameCanvas.screenHeight - (answerCount * 16)) >> 1;                 

            g2.drawImage(images[22], GameCanvas.screenWidth >> 1, y + (selectedAnswer * 16), Graphics.HCENTER | Graphics.VCENTER);
         }

         // Draw possible answers?
         if ((drawFlags & (1 << 14)) != 0) {
            int y = (GameCanvas.screenHeight - (answerCount * 16)) >> 1;

            if (answerCount >= 1) {
               // animPos[3] to animPos[6] are the x of each answer, and SCREEN_GAME_QUIZ_GAME1
               // puts all but the chosen one off the screen.
               drawLayoutText(g2, 3, animPos[3], y, Graphics.LEFT | Graphics.VCENTER);
               y += 16;
            }

            if (answerCount >= 2) {
               drawLayoutText(g2, 4, animPos[4], y, Graphics.LEFT | Graphics.VCENTER);
               y += 16;
            }

            if (answerCount >= 3) {
               drawLayoutText(g2, 5, animPos[5], y, Graphics.LEFT | Graphics.VCENTER);
               y += 16;
            }

            if (answerCount >= 4) {
               drawLayoutText(g2, 6, animPos[6], y, Graphics.LEFT | Graphics.VCENTER);
            }

            clearBackground = true;
         }

         // Draw title?
         if ((drawFlags & (1 << 8)) != 0) {
            drawStyledText(GameCanvas.strings[textIndex], GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP, 242, g2);
            clearBackground = true;
         }

         // Draw feedback strings?
         if ((drawFlags & (1 << 20)) != 0) {
            // Drawn at animPos[0] with title font 242, so the result text follows that slide
            // position.
            drawStyledText(GameCanvas.strings[resultIndex], animPos[0], 0, Graphics.HCENTER | Graphics.TOP, 242, g2);
            clearBackground = true;
         }

         // Draw game status panel?
         if ((drawFlags & (1 << 13)) != 0) {
            g2.drawImage(images[21], animPos[0], GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            // The panel is laid out as 94 pixels wide: baseX is its left edge, and the labels sit
            // 4 pixels inside each side.
            int baseX = animPos[0] - 47;
            int titleY = (GameCanvas.screenHeight - 83 + 4) >> 1;

            drawStyledText(GameCanvas.strings[subtitleIndex], baseX + 4, titleY, Graphics.LEFT | Graphics.TOP, 242, g2);

            int baseY = (GameCanvas.screenHeight - 44 + 4) >> 1;

            // Draw number of remaining lives
            drawStyledText(GameCanvas.strings[29], baseX + 4, baseY, Graphics.LEFT | Graphics.VCENTER, 5, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(" X ");
            GameCanvas.textBuilder.append(lives);
            drawStyledText(GameCanvas.textBuilder.toString(), baseX + 94 - 4, baseY, Graphics.RIGHT | Graphics.VCENTER, 5, g2);
            // The lives icon sits just left of the ' X n' text. That text is measured with
            // fonts[2], the font that draws it for code 5.
            g2.drawImage(images[18], baseX + 94 - 4 - fonts[2].stringWidth(GameCanvas.textBuilder.toString()), baseY, Graphics.RIGHT | Graphics.VCENTER);

            baseY += 11;

            // Draw achieved score tier
            drawStyledText(GameCanvas.strings[30], baseX + 4, baseY, Graphics.LEFT | Graphics.VCENTER, 5, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(GameCanvas.strings[34 + getScoreTier(score)]);
            drawStyledText(GameCanvas.textBuilder.toString(), baseX + 94 - 4, baseY, Graphics.RIGHT | Graphics.VCENTER, 5, g2);

            baseY += 11;

            // Draw current question number
            drawStyledText(GameCanvas.strings[31], baseX + 4, baseY, Graphics.LEFT | Graphics.VCENTER, 5, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(questionNumber + 1);
            drawStyledText(GameCanvas.textBuilder.toString(), baseX + 94 - 4, baseY, Graphics.RIGHT | Graphics.VCENTER, 5, g2);

            baseY += 11;

            // Draw percentage of correct answers
            drawStyledText(GameCanvas.strings[32], baseX + 4, baseY, Graphics.LEFT | Graphics.VCENTER, 5, g2);
            GameCanvas.textBuilder.setLength(0);
            // Integer percentage: 7 correct out of 9 asked shows 77%, and no questions asked shows
            // 0% instead of dividing by zero.
            GameCanvas.textBuilder.append(questionNumber == 0 ? 0 : (correctCount * 100 / questionNumber));
            GameCanvas.textBuilder.append("%");
            drawStyledText(GameCanvas.textBuilder.toString(), baseX + 94 - 4, baseY, Graphics.RIGHT | Graphics.VCENTER, 5, g2);

            baseY += 11;

            // Draw number of remaining questions in the current round
            drawStyledText(GameCanvas.strings[33], baseX + 4, baseY, Graphics.LEFT | Graphics.VCENTER, 5, g2);
            GameCanvas.textBuilder.setLength(0);
            // The number of questions left in the block: with none answered yet it shows 5.
            GameCanvas.textBuilder.append(5 - questionSlot);
            drawStyledText(GameCanvas.textBuilder.toString(), baseX + 94 - 4, baseY, Graphics.RIGHT | Graphics.VCENTER, 5, g2);
                                                
            clearBackground = true;
         }

         // Draw bullets left box?
         if ((drawFlags & (1 << 21)) != 0) {
            g2.drawImage(images[21], animPos[1], GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            
            // The text shown depends on whether any shots remain.
            if (shots > 0) {
               drawStyledText(GameCanvas.strings[49], animPos[1], GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 242, g2);
            }
            else {
               drawStyledText(GameCanvas.strings[50], animPos[1], GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 242, g2);
            }
            
            clearBackground = true;
         }

         // Draw bonus round points and total score?
         if ((drawFlags & (1 << 27)) != 0) {
            g2.drawImage(images[21], animPos[1], GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            int baseY = (GameCanvas.screenHeight >> 1) - 20;

            drawStyledText(GameCanvas.strings[55], animPos[1], baseY, Graphics.HCENTER | Graphics.BOTTOM, 242, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append("+");
            GameCanvas.textBuilder.append(totalPoints);
            drawStyledText(GameCanvas.textBuilder.toString(), animPos[1], baseY, Graphics.HCENTER | Graphics.TOP, 240, g2);

            baseY = (GameCanvas.screenHeight >> 1) + 10;

            drawStyledText(GameCanvas.strings[56], animPos[1], baseY, Graphics.HCENTER | Graphics.BOTTOM, 242, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(score);
            drawStyledText(GameCanvas.textBuilder.toString(), animPos[1], baseY, Graphics.HCENTER | Graphics.TOP, 240, g2);

            clearBackground = true;
         }

         // Draw final score and score tier?
         if ((drawFlags & (1 << 28)) != 0) {
            g2.drawImage(images[21], animPos[0], GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            int baseY = (GameCanvas.screenHeight >> 1) - 20;

            drawStyledText(GameCanvas.strings[59], animPos[0], baseY, Graphics.HCENTER | Graphics.BOTTOM, 242, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(score);
            drawStyledText(GameCanvas.textBuilder.toString(), animPos[0], baseY, Graphics.HCENTER | Graphics.TOP, 240, g2);

            baseY = (GameCanvas.screenHeight >> 1) + 10;

            drawStyledText(GameCanvas.strings[30], animPos[0], baseY, Graphics.HCENTER | Graphics.BOTTOM, 242, g2);
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(GameCanvas.strings[34 + getScoreTier(score)]);
            drawStyledText(GameCanvas.textBuilder.toString(), animPos[0], baseY, Graphics.HCENTER | Graphics.TOP, 242, g2);

            clearBackground = true;
         }

         // Draw score in the bottom-left corner of the screen?
         if ((drawFlags & (1 << 9)) != 0) {
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(score);
            // Font 241 is the small sprite number font loaded by the fonts group.
            drawStyledText(GameCanvas.textBuilder.toString(), 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM, 241, g2);
            clearBackground = true;
         }

         // Draw bonus round score?
         if ((drawFlags & (1 << 25)) != 0) {
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(totalPoints);
            drawStyledText(GameCanvas.textBuilder.toString(), 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM, 241, g2);
            clearBackground = true;
         }

         // Draw number of bullets
         if ((drawFlags & (1 << 10)) != 0) {
            GameCanvas.textBuilder.setLength(0);
            GameCanvas.textBuilder.append(" X ");
            GameCanvas.textBuilder.append(shots);

            // The count is drawn right of centre, and the bullet image ends one pixel left of it
            // at the bottom edge.
            drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (images[8].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER, 5, g2);  
            g2.drawImage(images[8], (GameCanvas.screenWidth >> 1) - 1, GameCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
            clearBackground = true;
         }

         // Draw menu
         if ((drawFlags & (1 << 3)) != 0) {
            drawMenu(g2);
            clearBackground = true;
         }

         // Show the number of the correct answer
         if ((drawFlags & (1 << 29)) != 0 && hintShown) {
            // Shown only while hintShown, which the main menu copies from GameCanvas.cheatEnabled.
            GameCanvas.textBuilder.setLength(0);
            // Adding 1 matches the answer labels, which are numbered from 1.
            GameCanvas.textBuilder.append(1 + correctAnswer);
            drawStyledText(GameCanvas.textBuilder.toString(), GameCanvas.screenWidth - 1, 0, Graphics.RIGHT | Graphics.TOP, 242, g2);
         }
         
         g2.popClip();
      }

      // Every layer sets clearBackground, so the screen is flushed whenever anything was drawn in
      // the game area.
      if (clearBackground) {
         repaint = true;
      }

      if (repaint) {
         GameCanvas.flushScreen();
      }

      return true;
   }

   /**
    * During loading only the main menu reacts (isKeyTyped(0L) leads to SCREEN_QUIT); every
    * other command is swallowed. Labels are compared with ==, so a command must carry the very
    * String object stored in GameCanvas.strings, not an equal copy.
    */
   public final boolean handleSoftKey() {
      boolean processed = false;

      if (!super.handleSoftKey()) {
         if (pendingLoadMask != 0) {
            switch (GameCanvas.currentState) {
               case SCREEN_MENU_MAIN:
                  if (GameCanvas.isKeyTyped(0L)) {
                     GameCanvas.setState(SCREEN_QUIT);
                  }
                  break;
            }

            // Returning here skips the clearing at the end, so GameCanvas.command stays set while
            // loading.
            return true;
         }

         switch (GameCanvas.currentState) {
            case SCREEN_INIT:
               processed = true;
               break;

            case SCREEN_LOAD1:
               // Leave the logo screen
               if (GameCanvas.command.getLabel() == GameCanvas.strings[63]) {
                  drawFlags &= ~(1 << 2);
                  
                  GameCanvas.changeState(SCREEN_MENU_SOUND, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_SOUND:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectSoundOption();
               }

               processed = true;
               break;

            case SCREEN_MENU_MAIN:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectMainMenu();
               }

               processed = true;
               break;

            case SCREEN_MENU_CONTINUE:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectContinueMenu();
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  GameCanvas.changeState(SCREEN_MENU_MAIN, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_NEW_GAME:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectNewGameMenu();
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  GameCanvas.changeState(SCREEN_MENU_CONTINUE, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_OPTIONS:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectOptionsMenu();
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  GameCanvas.changeState(SCREEN_MENU_MAIN, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_ABOUT:
            case SCREEN_MENU_HOW_TO_PLAY:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  // closeTextView pairs with the setTextView call made in enterState for these two
                  // states.
                  closeTextView();
                  GameCanvas.changeState(SCREEN_MENU_OPTIONS, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_HIGH_SCORES:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  GameCanvas.changeState(SCREEN_MENU_MAIN, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_EXIT:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectExitMenu();
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  GameCanvas.changeState(SCREEN_MENU_MAIN, true);
               }

               processed = true;
               break;

            case SCREEN_MENU_IN_GAME:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[64]) {
                  selectInGameMenu();
               }

               processed = true;
               break;

            case SCREEN_STATUS:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[65]) {   // Back
                  // This screen is entered through setState from the in-game menu, so Back uses
                  // restoreState instead of changeState.
                  GameCanvas.restoreState();
               }

               processed = true;
               break;

            case SCREEN_GAME_STATUS:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_STATUS_OUTRO, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_QUESTION:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_QUIZ_INTRO, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_QUIZ_GAME0:
               // String 69 is the left label of SCREEN_GAME_QUIZ_GAME0 and submits the highlighted
               // answer.
               if (GameCanvas.command.getLabel() == GameCanvas.strings[69]) {
                  submitAnswer();
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_QUIZ_SUMMARY:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_QUIZ_SUMMARY_OUTRO, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_OVER:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_OVER_OUTRO, true);
               }

               processed = true;
               break;

            case SCREEN_GAME_BONUS:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_BONUS_OUTRO, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_SHOOTING_GAME0:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_SHOOTING_GAME1, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_NEXT_SHOT:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_NEXT_SHOT_OUTRO, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_RELOADING1:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_GAME_BONUS_SUMMARY:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[66]) {
                  GameCanvas.changeState(SCREEN_GAME_BONUS_SUMMARY_OUTRO, true);
               }
               else if (GameCanvas.command.getLabel() == GameCanvas.strings[67]) {   // In-game menu
                  GameCanvas.setState(SCREEN_MENU_IN_GAME);
               }

               processed = true;
               break;

            case SCREEN_PAUSE:
               if (GameCanvas.command.getLabel() == GameCanvas.strings[68]) {
                  GameCanvas.restoreState();
               }

               processed = true;
               break;
         }

         // A handled command is consumed by clearing both GameCanvas fields, so it does not act a
         // second time.
         if (processed) {
            GameCanvas.command = null;
            GameCanvas.commandDisplay = null;
         }
      }

      return true;
   }

   /**
    * Clears the label box to black and draws label in white with fonts[0] at its top edge. An
    * anchor of exactly Graphics.RIGHT moves x to the box's right edge so the text ends there; any
    * other anchor uses x as given.
    */
   public final void drawLabel(Painter g, String label, int x, int y, int w, int h, int anchor) {
      // Clear the region using black color
      g.setColor(0x000000);
      g.fillRect(x, y, w, h);

      // Draw label string
      if (anchor == Graphics.RIGHT) {
         x += w;
      }

      fonts[0].setColor(0xffffff);
      fonts[0].drawString(g, label, x, y, anchor | Graphics.TOP);
   }
}

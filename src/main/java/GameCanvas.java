import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of GameScreen: a full-screen canvas whose game loop runs on its own thread. Each
 * update enters a pending state (enterState), hands a soft key press to handleSoftKey, runs
 * updateGame, then handleBack if the game was hidden, and paints into a back buffer that
 * flushScreen puts on the display. The overridable methods that return a boolean return true
 * where this class has handled the call, and GameScreen then skips its own part.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
   /**
    * Milliseconds an update takes, waiting included.
    */
   private static final int FRAME_TIME = 50;

   private static final String RECORD_STORE = "settings";

   /**
    * Content types for loadSounds, picked by index.
    */
   private static final String[] SOUND_TYPES = { "audio/midi" };

   //*** SCREEN ***//
   /**
    * Size of the game area. Below it, in a strip one font line high, the soft key labels are drawn.
    */
   public static int screenWidth;

   public static int screenHeight;

   /**
    * Place of the game area in the canvas; it fills the canvas from the top-left corner.
    */
   public static int screenOffsetX;

   public static int screenOffsetY;

   public static int canvasHeight;

   public static int fontHeight;

   /**
    * Set when the frame around the game area and the soft key labels need drawing again.
    */
   public static boolean autoClear;

   /**
    * Set by the game once it has a frame to show. It stays set: every update paints from then on,
    * which keeps the loading bar moving while updateGame does nothing but load.
    */
   public static boolean repaintNeeded;

   //*** STATES ***//
   public static int currentState;

   /**
    * Milliseconds since currentState was entered.
    */
   public static int stateTime;

   /**
    * State to enter at the start of the next update; -1 for none.
    */
   private static int nextState;

   /**
    * States that setState interrupted, the latest last, for restoreState.
    */
   private static int[] stateStack = new int[8];

   private static int stateCount;

   //*** SHARED GAME DATA ***//
   public static long randomSeed;

   /**
    * Shows the number of the right answer in the quiz; GameScreen toggles it on the main menu.
    */
   public static boolean cheatEnabled;

   public static String[] strings;

   public static StringBuffer textBuilder = new StringBuffer();

   public static int[] menuItems = new int[4];

   public static int menuSize;

   public static int menuStart;

   //*** KEYS AND SOFT KEYS ***//
   /**
    * The soft key command being handled, and the Displayable it came from.
    */
   public static Command command;

   public static Displayable commandDisplay;

   private static Command[] softKeys = new Command[2];

   /**
    * Input that arrived from the event thread since the last update; takeInput hands it over.
    */
   private static Command pressedSoftKey;

   private static long newKeysPressed;

   private static long newKeysTyped;

   private static boolean hidden;

   /**
    * Key masks: bits 0 to 9 the number keys, 12 up, 13 left, 14 right, 15 down, 16 fire.
    */
   private static long keysDown;

   private static long keysPressed;

   private static long keysTyped;

   /**
    * The last four number keys pressed, read as a decimal number.
    */
   private static int typedDigits;

   //*** SOUND ***//
   static Player[] players;

   //*** TEXT VIEW ***//
   /**
    * Lines laid out by setTextView, and for each its colour, plus 1 << 24 when it is centred.
    */
   Vector viewLines;

   Vector viewStyles;

   private BitmapFont viewFont;

   private int viewWidth;

   private int viewHeight;

   /**
    * Pixels scrolled down from the first line.
    */
   int viewScroll;

   private static GameCanvas canvas;

   private MIDlet midlet;

   private Image buffer;

   private Painter painter;

   private boolean running;

   public GameCanvas(MIDlet _midlet) {
      midlet = _midlet;
      canvas = this;

      setFullScreenMode(true);

      screenWidth = getWidth();
      canvasHeight = getHeight();
      screenHeight = canvasHeight;

      buffer = Image.createImage(screenWidth, canvasHeight);
      painter = new Painter(buffer.getGraphics());

      strings = loadStrings("strings_en.txt");
      randomSeed = System.currentTimeMillis();

      // The first update enters state 0, also when the MIDlet starts again in the same VM.
      nextState = 0;
   }

   /**
    * Starts the game loop on its own thread.
    */
   public void start() {
      running = true;
      new Thread(this).start();
   }

   public void stop() {
      running = false;
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();

         update();

         long rest = FRAME_TIME - (System.currentTimeMillis() - start);

         if (rest > 0) {
            try {
               Thread.sleep(rest);
            }
            catch (InterruptedException e) {
            }
         }

         stateTime += (int)(System.currentTimeMillis() - start);
      }
   }

   private void update() {
      if (nextState != -1) {
         currentState = nextState;
         nextState = -1;
         stateTime = 0;
         enterState();

         // State -9 has closed the MIDlet
         if (!running) {
            return;
         }
      }

      boolean back = takeInput();

      if (command != null) {
         handleSoftKey();

         // A command that handleSoftKey did not clear is dropped all the same, like one pressed
         // while loading.
         command = null;
         commandDisplay = null;
      }

      updateGame();

      // After updateGame, so that the interruption wins over a state change made there.
      if (back) {
         handleBack();
      }

      if (repaintNeeded) {
         synchronized (buffer) {
            paint(painter, painter);
         }
      }
   }

   /**
    * Hands the input of the event thread to this update; true when the game was hidden since.
    */
   private synchronized boolean takeInput() {
      boolean wasHidden = hidden;

      keysPressed = newKeysPressed;
      keysTyped = newKeysTyped;
      newKeysPressed = 0;
      newKeysTyped = 0;
      hidden = false;

      if (pressedSoftKey != null) {
         command = pressedSoftKey;
         commandDisplay = this;
         pressedSoftKey = null;
      }

      return wasHidden;
   }

   /**
    * State -9 closes the MIDlet; every other state is left to GameScreen.
    */
   public boolean enterState() {
      if (currentState != -9) {
         return false;
      }

      running = false;
      midlet.notifyDestroyed();
      return true;
   }

   public boolean updateGame() {
      return false;
   }

   public boolean handleSoftKey() {
      return false;
   }

   /**
    * Called when the game was hidden, such as by a call or when the MIDlet is paused.
    */
   public abstract void handleBack();

   /**
    * Draws one soft key label in its box below the game area.
    */
   public abstract void drawLabel(Painter g, String label, int x, int y, int w, int h, int anchor);

   /**
    * Draws the soft key labels when autoClear asks for them. Both Painters draw into the back
    * buffer: _g for the frame around the game area, _g2 for the game area.
    */
   public boolean paint(Painter _g, Painter _g2) {
      if (autoClear) {
         autoClear = false;

         int half = getWidth() >> 1;

         drawLabel(_g, softKeys[0].getLabel(), 0, screenHeight, half, canvasHeight - screenHeight, Graphics.LEFT);
         drawLabel(_g, softKeys[1].getLabel(), half, screenHeight, getWidth() - half, canvasHeight - screenHeight, Graphics.RIGHT);
      }

      return false;
   }

   protected void paint(Graphics _g) {
      synchronized (buffer) {
         _g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Puts the frame painted into the back buffer on the display.
    */
   public static void flushScreen() {
      canvas.repaint();
   }

   //*** STATES ***//
   /**
    * Enters _state at the start of the next update. _forget drops the states that setState
    * interrupted, so that restoreState no longer returns to them.
    */
   public static void changeState(int _state, boolean _forget) {
      nextState = _state;

      if (_forget) {
         stateCount = 0;
      }
   }

   /**
    * Interrupts the game with _state, such as the pause screen or a menu. The state the game is
    * in, or is about to enter, waits for restoreState.
    */
   public static void setState(int _state) {
      stateStack[stateCount++] = (nextState != -1) ? nextState : currentState;
      nextState = _state;
   }

   /**
    * Enters again the state that the last setState interrupted.
    */
   public static void restoreState() {
      if (stateCount > 0) {
         nextState = stateStack[--stateCount];
      }
   }

   //*** KEYS ***//
   protected synchronized void keyPressed(int _keyCode) {
      // -6 and -7 are the left and right soft keys
      if (_keyCode == -6 || _keyCode == -7) {
         pressedSoftKey = softKeys[-6 - _keyCode];
         return;
      }

      long mask = keyMask(_keyCode);

      keysDown |= mask;
      newKeysPressed |= mask;
      newKeysTyped |= mask;

      if (_keyCode >= KEY_NUM0 && _keyCode <= KEY_NUM9) {
         typedDigits = (typedDigits * 10 + _keyCode - KEY_NUM0) % 10000;
      }
   }

   protected synchronized void keyRepeated(int _keyCode) {
      newKeysTyped |= keyMask(_keyCode);
   }

   protected synchronized void keyReleased(int _keyCode) {
      keysDown &= ~keyMask(_keyCode);
   }

   /**
    * Number keys are checked first, as the phone may also give 2, 4, 6, 8 and 5 game actions.
    */
   private long keyMask(int _keyCode) {
      if (_keyCode >= KEY_NUM0 && _keyCode <= KEY_NUM9) {
         return 1L << (_keyCode - KEY_NUM0);
      }

      switch (getGameAction(_keyCode)) {
         case UP:
            return 1L << 12;
         case LEFT:
            return 1L << 13;
         case RIGHT:
            return 1L << 14;
         case DOWN:
            return 1L << 15;
         case FIRE:
            return 1L << 16;
      }

      return 0;
   }

   /**
    * True while one of the keys in _mask is held, or was pressed since the last update.
    */
   public static boolean isKeyDown(long _mask) {
      return ((keysDown | keysPressed) & _mask) != 0;
   }

   public static boolean isKeyPressed(long _mask) {
      return (keysPressed & _mask) != 0;
   }

   /**
    * Like isKeyPressed, and also true for the repeats of a held key.
    */
   public static boolean isKeyTyped(long _mask) {
      return (keysTyped & _mask) != 0;
   }

   public static void clearKeys() {
      synchronized (canvas) {
         keysDown = 0;
         keysPressed = 0;
         keysTyped = 0;
         newKeysPressed = 0;
         newKeysTyped = 0;
      }
   }

   /**
    * True once the last four number keys pressed spell _code; they then count from nothing again.
    */
   public static boolean isCodeTyped(int _code) {
      if (typedDigits != _code) {
         return false;
      }

      typedDigits = 0;
      return true;
   }

   protected synchronized void hideNotify() {
      hidden = true;
   }

   //*** SOFT KEYS ***//
   /**
    * Leaves a strip one font line high below the game area for the labels, which start blank.
    */
   public void createSoftKeys() {
      screenHeight = canvasHeight - fontHeight - 1;
      setSoftKeys(" ", " ");
   }

   /**
    * The commands carry the very label Strings given, as handleSoftKey compares them by ==.
    */
   public void setSoftKeys(String _left, String _right) {
      softKeys[0] = new Command(_left, Command.SCREEN, 1);
      softKeys[1] = new Command(_right, Command.SCREEN, 2);
      autoClear = true;
   }

   //*** RESOURCES ***//
   /**
    * Reads a file from the root of the application's resources, _blockSize bytes at a time; null
    * when it is missing.
    */
   public static byte[] loadResource(String _name, int _blockSize) {
      InputStream in = GameCanvas.class.getResourceAsStream("/" + _name);

      if (in == null) {
         return null;
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] block = new byte[_blockSize];

      try {
         for (int n; (n = in.read(block)) != -1;) {
            out.write(block, 0, n);
         }

         in.close();
      }
      catch (IOException e) {
         return null;
      }

      return out.toByteArray();
   }

   /**
    * The text table is ASCII, one text a line: line n is strings[n], and "\n" in a line becomes a
    * line break.
    */
   private static String[] loadStrings(String _name) {
      String text = new String(loadResource(_name, 1024));
      StringBuffer line = new StringBuffer();
      Vector lines = new Vector();

      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);

         if (c == '\n') {
            lines.addElement(line.toString());
            line.setLength(0);
         }
         else if (c == '\\' && text.charAt(i + 1) == 'n') {
            line.append('\n');
            i++;
         }
         else {
            line.append(c);
         }
      }

      String[] table = new String[lines.size()];
      lines.copyInto(table);
      return table;
   }

   /**
    * Copies the stored record into _data, up to _size bytes. With nothing stored, _data keeps its
    * contents.
    */
   public static void loadRecord(byte[] _data, int _size) {
      try {
         RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
         byte[] record = store.getRecord(1);

         System.arraycopy(record, 0, _data, 0, Math.min(_size, record.length));
         store.closeRecordStore();
      }
      catch (Exception e) {
         // Nothing stored yet
      }
   }

   /**
    * Stores the first _size bytes of _data as the one record of the game.
    */
   public static void saveRecord(byte[] _data, int _size) {
      try {
         RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);

         if (store.getNumRecords() == 0) {
            store.addRecord(_data, 0, _size);
         }
         else {
            store.setRecord(1, _data, 0, _size);
         }

         store.closeRecordStore();
      }
      catch (Exception e) {
         // The storage is full or missing: the game goes on unsaved
      }
   }

   //*** SOUND ***//
   /**
    * Prepares a player for each file; _types[i] picks the content type of _names[i] from
    * SOUND_TYPES. A sound that cannot be prepared, as on a phone without audio, stays silent.
    */
   public static void loadSounds(String[] _names, byte[] _types) {
      players = new Player[_names.length];

      for (int i = 0; i < _names.length; i++) {
         try {
            players[i] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + _names[i]), SOUND_TYPES[_types[i]]);
            players[i].prefetch();
         }
         catch (Exception e) {
            players[i] = null;
         }
      }
   }

   /**
    * Stops every sound and winds it back to its start, ready to play again.
    */
   public static void resetSound() {
      stopSound();

      for (int i = 0; i < players.length; i++) {
         try {
            players[i].setMediaTime(0);
         }
         catch (Exception e) {
         }
      }
   }

   /**
    * Plays sound _id once, or over and over with _loop.
    */
   public static void playSound(int _id, boolean _loop) {
      try {
         players[_id].setLoopCount(_loop ? -1 : 1);
         players[_id].start();
      }
      catch (Exception e) {
         // Left silent, as in loadSounds
      }
   }

   public static void stopSound() {
      for (int i = 0; i < players.length; i++) {
         try {
            players[i].stop();
         }
         catch (Exception e) {
         }
      }
   }

   //*** TEXT VIEW ***//
   /**
    * Lays out _text for drawTextView, wrapped at spaces to _width pixels of _font and shown
    * _height pixels at a time. Tags set what follows them: <cRRGGBB> the colour, <al> left and
    * <ac> centred alignment. A line takes the colour and alignment in force where it starts.
    */
   public void setTextView(String _text, BitmapFont _font, int _width, int _height) {
      viewLines = new Vector();
      viewStyles = new Vector();
      viewFont = _font;
      viewWidth = _width;
      viewHeight = _height;
      viewScroll = 0;

      StringBuffer line = new StringBuffer();
      int style = 0xffffff;
      int lineStyle = style;

      for (int i = 0, end; i < _text.length(); i = end) {
         char c = _text.charAt(i);

         end = i + 1;

         if (c == '<') {
            end = _text.indexOf('>', i) + 1;

            if (_text.charAt(i + 1) == 'c') {
               style = (style & (1 << 24)) | Integer.parseInt(_text.substring(i + 2, end - 1), 16);
            }
            else {
               style = (style & 0xffffff) | (_text.charAt(i + 2) == 'c' ? 1 << 24 : 0);
            }
         }
         else if (c == '\n') {
            addViewLine(line, lineStyle);
         }
         else {
            // A word runs to the next space, break or tag; a space is a word of its own.
            while (c != ' ' && end < _text.length() && " \n<".indexOf(_text.charAt(end)) == -1) {
               end++;
            }

            String word = _text.substring(i, end);

            if (line.length() > 0 && _font.stringWidth(line.toString() + word) > _width) {
               addViewLine(line, lineStyle);
            }

            if (line.length() == 0) {
               lineStyle = style;
            }

            // A space does not start a line
            if (line.length() > 0 || c != ' ') {
               line.append(word);
            }
         }
      }

      addViewLine(line, lineStyle);
   }

   private void addViewLine(StringBuffer _line, int _style) {
      viewLines.addElement(_line.toString().trim());
      viewStyles.addElement(new Integer(_style));
      _line.setLength(0);
   }

   /**
    * Draws the visible part of the text view with its top-left corner at _x, _y.
    */
   public void drawTextView(Painter _g, int _x, int _y) {
      int lineHeight = viewFont.getHeight();

      _g.pushClip(_x, _y, viewWidth, viewHeight);

      for (int i = viewScroll / lineHeight; i < viewLines.size() && i * lineHeight < viewScroll + viewHeight; i++) {
         int style = ((Integer)viewStyles.elementAt(i)).intValue();
         boolean centred = (style & (1 << 24)) != 0;

         viewFont.setColor(style & 0xffffff);
         viewFont.drawString(_g, (String)viewLines.elementAt(i), centred ? _x + (viewWidth >> 1) : _x, _y + i * lineHeight - viewScroll, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
      }

      _g.popClip();
   }

   /**
    * Scrolls 2 pixels a call, no further than the first line.
    */
   public void scrollTextUp() {
      viewScroll = Math.max(0, viewScroll - 2);
   }

   /**
    * Scrolls 2 pixels a call, no further than where the last line shows at the bottom.
    */
   public void scrollTextDown() {
      viewScroll = Math.max(0, Math.min(viewScroll + 2, viewLines.size() * viewFont.getHeight() - viewHeight));
   }

   /**
    * Releases the lines. The view stays usable, empty, until the state that showed it is left.
    */
   public void closeTextView() {
      viewLines.removeAllElements();
      viewStyles.removeAllElements();
   }
}

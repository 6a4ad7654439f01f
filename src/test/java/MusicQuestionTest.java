/*
 * Answering the music question with its first item (no DOWN) leaves music off and stores 0 in byte
 * 1 of settings record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MusicQuestionTest {
   @Test
   public void noTurnsMusicOffAndSavesIt() throws Exception {
      Phone.toMainMenu(false);
      assertFalse(GameScreen.musicOn);
      assertEquals(0, RecordStore.openRecordStore("settings", false).getRecord(1)[1]);
   }
}

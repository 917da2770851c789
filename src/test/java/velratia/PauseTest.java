/*
 * Opens the pause menu with SOFT_LEFT during a resumed course 2: item 1 returns to the same game
 * canvas, and item 3 saves and ends the MIDlet. Record 1 of the Level store is read back in order:
 * the name, two bytes matching courseStage 2 and gender 1, a boolean left unchecked, then the two
 * scores.
 */
package velratia;

import static org.junit.Assert.assertEquals;
import static velratia.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameMenuCanvas;
import unnamed.QuizCanvas;

/** In a class of its own: leaving through the pause menu ends the MIDlet. */
public class PauseTest {
    @Test
    public void pauseMenuContinuesOrSavesAndExits() throws Exception {
        // Course 2 with scores of 4 and 4 and, from resume, the name Тест and gender 1.
        QuizCanvas game = resume(2, 4, 4);
        waitFor("the dean's speech", () -> flag(game, "conversationMode") && !flag(game, "loopDone"));
        game.keyPressed(SOFT_LEFT);
        choose(menu(game), 1);
        waitFor("the game again", () -> current() == game);

        game.keyPressed(SOFT_LEFT);
        choose(menu(game), 3);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != VelraTiaMidlet.instance);
        // false requires the store to exist already, written when the MIDlet ended.
        RecordStore store = RecordStore.openRecordStore("Level", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("Тест", saved.readUTF());
        assertEquals(2, saved.readByte());
        assertEquals(1, saved.readByte());
        // Read only to reach the scores after it.
        saved.readBoolean();
        assertEquals(4, saved.readByte());
        assertEquals(4, saved.readByte());
    }
}

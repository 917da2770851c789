/*
 * Writes profiles with GameMenuCanvas.saveProfile and checks how they come back. The first test
 * saves course 3, returns to the menu with startGame(0) and finds the save offered: resuming
 * restores name, course and score, while a new game starts empty and removes the Level store. The
 * second saves all six scores of a finished game and reads them back with loadProfile.
 */
package velratia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velratia.Phone.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameMenuCanvas;
import unnamed.QuizCanvas;

public class SaveTest {
    @Test
    public void aSavedGameIsOfferedResumedOrDropped() {
        GameMenuCanvas first = start();
        QuizCanvas saved = new QuizCanvas(display());
        saved.playerName = "Тест";
        saved.courseStage = 3;
        saved.gender = 1;
        saved.correctByCourse[0] = 7;
        // A menu that is never shown writes the profile of saved, and saveProfile must return
        // true.
        assertTrue(new GameMenuCanvas(display(), true, saved).saveProfile());

        // The menu shown after startGame(0) must differ from the first and see the save in
        // hasSave.
        VelraTiaMidlet.instance.startGame(0);
        GameMenuCanvas menu = menu(first);
        assertTrue(menu.hasSave);
        // Main item 1, then item 1 of the offer, resumes the save.
        choose(menu, 1);
        choose(menu, 1);
        waitFor("the saved game", () -> current() instanceof QuizCanvas);
        QuizCanvas game = (QuizCanvas) current();
        // Course 3 opens with the dean's speech waiting for a key.
        waitFor("the dean of course 3", () -> flag(game, "conversationMode") && !flag(game, "loopDone"));
        assertEquals(3, game.courseStage);
        assertEquals("Тест", game.playerName);
        assertEquals(7, game.correctByCourse[0]);

        VelraTiaMidlet.instance.startGame(0);
        menu = menu(game);
        // Item 2 of the offer starts a new game instead.
        choose(menu, 1);
        choose(menu, 2);
        waitFor("a new game", () -> current() instanceof QuizCanvas && current() != game);
        QuizCanvas fresh = (QuizCanvas) current();
        assertEquals(0, fresh.courseStage);
        // A new game has an empty name and course 0.
        assertEquals("", fresh.playerName);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, so both null and a list without Level
        // pass.
        assertFalse(stores != null && Arrays.asList(stores).contains("Level"));
    }

    @Test
    public void aFinishedGameKeepsAllSixScores() {
        launch();
        QuizCanvas saved = new QuizCanvas(display());
        saved.playerName = "Тест";
        saved.courseStage = 6;
        for (int i = 0; i < 6; i++) {
            // Scores 3 to 8 make each course's value different.
            saved.correctByCourse[i] = (byte) (i + 3);
        }
        assertTrue(new GameMenuCanvas(display(), true, saved).saveProfile());
        QuizCanvas loaded = new QuizCanvas(display());
        // loadProfile fills the game passed to this menu.
        new GameMenuCanvas(display(), false, loaded).loadProfile();
        assertArrayEquals(saved.correctByCourse, loaded.correctByCourse);
    }
}

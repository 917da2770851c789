/*
 * Starts a new game from main menu item 1 and checks the character choice, where RIGHT and LEFT
 * set gender to 1 and 0, and the name entry, where UP and DOWN step the letter under the cursor
 * and LEFT and RIGHT move cursorPos.
 */
package velratia;

import static org.junit.Assert.assertEquals;
import static velratia.Phone.*;

import org.junit.Test;

import unnamed.QuizCanvas;

public class NewGameTest {
    @Test
    public void newGameChoosesCharacterAndName() {
        choose(start(), 1);
        waitFor("the game", () -> current() instanceof QuizCanvas);
        QuizCanvas game = (QuizCanvas) current();
        waitFor("the character choice", () -> flag(game, "inIntroScreen"));
        game.keyPressed(RIGHT);
        assertEquals(1, game.gender);
        game.keyPressed(LEFT);
        assertEquals(0, game.gender);
        game.keyPressed(SOFT_RIGHT);

        waitFor("the name entry", () -> game.nameEntryMode);
        game.keyPressed(UP);
        assertEquals('А', game.nameChars[0]);
        game.keyPressed(RIGHT);
        // cursorPos counts from 1, so position 2 edits nameChars[1].
        assertEquals(2, game.cursorPos);
        game.keyPressed(UP);
        game.keyPressed(UP);
        // Two UPs from blank reach 'б': the first letter is a capital, the rest are small.
        assertEquals('б', game.nameChars[1]);
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT);
        assertEquals(1, game.cursorPos);
        game.keyPressed(DOWN);
        // DOWN from 'А' returns to the blank, so all letters are blank again.
        assertEquals(' ', game.nameChars[0]);
        game.keyPressed(SOFT_RIGHT);
        // An all-blank name becomes the default one.
        waitFor("the default name", () -> "Аноним".equals(game.playerName));
        assertEquals(0, game.gender);
    }
}

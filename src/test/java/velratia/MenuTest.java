/*
 * Walks the main menu's submenus by item number: settings switch sound and vibration, help shows
 * topics that scroll, and item 3 backs out. The menu keeps a QuizCanvas in gameState, whose
 * renderer flags follow the settings, and a FontText in textPanel holding the topic shown.
 */
package velratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static velratia.Phone.*;

import org.junit.Test;

import unnamed.FontText;
import unnamed.GameMenuCanvas;
import unnamed.QuizCanvas;

/** Each test starts and ends on the main menu of the one MIDlet this class runs. */
public class MenuTest {
    @Test
    public void startShowsTheMenu() {
        assertTrue(start() instanceof GameMenuCanvas);
    }

    @Test
    public void settingsSwitchSoundAndVibration() {
        GameMenuCanvas menu = start();
        QuizCanvas game = (QuizCanvas) field(menu, "gameState");
        // Main item 2, then item 1, opens the submenu where item 1 toggles sound and item 2
        // toggles vibration.
        choose(menu, 2);
        choose(menu, 1);
        choose(menu, 1);
        waitFor("sound off", () -> !game.renderer.soundEnabled);
        choose(menu, 1);
        waitFor("sound on", () -> game.renderer.soundEnabled);
        choose(menu, 2);
        waitFor("vibration off", () -> !flag(menu, "vibroOn"));
        // Turning vibration off also clears effectsEnabled in the game's renderer and leaves sound
        // as it was.
        waitFor("the game to know it", () -> !game.renderer.effectsEnabled);
        assertTrue(game.renderer.soundEnabled);
        choose(menu, 2);
        waitFor("vibration on", () -> flag(menu, "vibroOn"));
        // Item 3 backs out of each submenu in turn, ending on the main menu.
        choose(menu, 3);
        choose(menu, 3);
    }

    @Test
    public void helpTopicsScrollAndLeave() {
        GameMenuCanvas menu = start();
        FontText text = (FontText) field(menu, "textPanel");
        // Main item 2, then help item 2, then topic 1 opens the first help topic.
        choose(menu, 2);
        choose(menu, 2);
        choose(menu, 1);
        waitForTopic(menu);
        String rules = text.getLine(0);
        // The first line must start with a Cyrillic letter, and the failure message shows that
        // line.
        assertTrue(rules, Character.UnicodeBlock.of(rules.charAt(0)) == Character.UnicodeBlock.CYRILLIC);
        menu.keyPressed(UP);
        // UP at the top keeps scrollOffset at 0.
        assertEquals(0, menu.scrollOffset);
        // Down stops once the last of the 14 lines shown is the last line.
        for (int line = 0; line < text.lineCount; line++) {
            // Each press waits until the topic takes keys again.
            waitForTopic(menu);
            menu.keyPressed(DOWN);
        }
        // lineCount presses are more than enough: the offset stops at lineCount - 14, so 30 lines
        // stop at 16.
        assertEquals(text.lineCount - 14, menu.scrollOffset);
        waitForTopic(menu);
        menu.keyPressed(UP);
        // UP moves one line back.
        assertEquals(text.lineCount - 15, menu.scrollOffset);
        waitForTopic(menu);
        menu.keyPressed(SOFT_LEFT);
        // SOFT_LEFT leaves the topic and resets the offset.
        assertEquals(0, menu.scrollOffset);

        // Topic 2 must begin with a line other than the first topic's.
        choose(menu, 2);
        waitForTopic(menu);
        assertNotEquals(rules, text.getLine(0));
        menu.keyPressed(SOFT_LEFT);
        choose(menu, 3);
        choose(menu, 3);
    }

    /** A help topic is drawn and waits for a key. */
    private static void waitForTopic(GameMenuCanvas menu) {
        // scrollLocked is raised once the topic is drawn and takes keys.
        waitFor("a help topic", () -> flag(menu, "scrollLocked"));
    }
}

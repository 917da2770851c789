/*
 * Checks that main menu item 3 ends the MIDlet, seen through MicroEmulator's bridge no longer
 * reporting the game's instance as current.
 */
package velratia;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static velratia.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameMenuCanvas;

/** In a class of its own: the MIDlet is gone afterwards. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        GameMenuCanvas menu = start();
        // Before the choice the bridge reports the game's MIDlet.
        assertSame(VelraTiaMidlet.instance, MIDletBridge.getCurrentMIDlet());
        choose(menu, 3);
        // The exit takes time, so the test polls.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != VelraTiaMidlet.instance);
        assertNotSame(VelraTiaMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}

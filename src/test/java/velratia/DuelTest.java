/*
 * Checks the weapon choice after the final scores and the duel it opens on a DuelCanvas. scores
 * resumes at course 6 with six scores, the first equal to total and the last total - 20, then
 * reaches the weapon choice; pick moves the marker and selects, and duel returns the canvas once
 * shown. shoot waits until the duel takes keys and its cooldown is over, so each call fires one
 * counted shot.
 */
package velratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static velratia.Phone.*;

import org.junit.Test;

import unnamed.DuelCanvas;
import unnamed.QuizCanvas;

public class DuelTest {
    @Test
    public void weaponsNeedTheirPoints() {
        // With 17, weapons 2 and 3 are refused and the choice shows again on the same canvas,
        // while weapon 1 still opens a duel; the other tests reach weapon 2 with 18 and weapon 3
        // with 23.
        QuizCanvas game = scores(17);
        pick(game, 2);
        waitFor("the refusal", () -> game.levelSelectMode);
        assertSame(game, current());
        pick(game, 3);
        waitFor("the refusal", () -> game.levelSelectMode);
        assertSame(game, current());
        duel(game, 1);
    }

    @Test
    public void grenadeWinsTheDiplomaThenTheMenu() {
        QuizCanvas game = scores(23);
        DuelCanvas duel = duel(game, 3);
        shoot(duel);
        // One grenade shot gives one hit and brings the diploma, which waits for a key.
        waitFor("the diploma", () -> flag(duel, "waitingForKey"));
        assertEquals(1, ((Byte) field(duel, "hits")).intValue());
        duel.keyPressed(SOFT_RIGHT);
        // Leaving the diploma must show a menu other than the duel.
        menu(duel);
    }

    @Test
    public void pistolCountsHitsAndMissesUntilLost() {
        QuizCanvas game = scores(18);
        DuelCanvas duel = duel(game, 2);
        // Aiming 15 and 3 pixels from the dean's position, once dekanY is below 90, makes the
        // first shot a hit.
        waitFor("the dean in range", () -> (Integer) field(duel, "dekanY") < 90);
        set(duel, "crosshairX", (Integer) field(duel, "dekanX") + 15);
        set(duel, "crosshairY", (Integer) field(duel, "dekanY") + 3);
        shoot(duel);
        assertEquals(1, ((Byte) field(duel, "hits")).intValue());
        set(duel, "crosshairX", 0);
        set(duel, "crosshairY", 0);
        // One hit of five leaves the duel open while the shots left cover the four hits missing.
        for (int shot = 2; shot <= 16; shot++) {
            // With the crosshair at 0, 0 each of these 15 shots misses.
            shoot(duel);
        }
        assertEquals(1, ((Byte) field(duel, "hits")).intValue());
        assertSame(duel, current());
        // The 17th shot ends the duel and the game's canvas shows again.
        shoot(duel);
        waitFor("the scores again", () -> current() == game);
        // The last shot is counted too, so the total is 17.
        assertEquals(17, ((Byte) field(duel, "shotsFired")).intValue());
    }

    /** Plays a saved game from after the last course to the weapon choice. */
    private static QuizCanvas scores(int total) {
        // The scores sum to 2 * total, as the first and last differ by 20 and the middle four add
        // up to 20.
        QuizCanvas game = resume(6, total, 5, 5, 5, 5, total - 20);
        next(game);
        next(game);
        next(game);
        waitFor("the weapon choice", () -> game.levelSelectMode);
        return game;
    }

    /** Moves the marker to weapon choice and selects it. */
    private static void pick(QuizCanvas game, int choice) {
        // showFinalScores raises levelSelectMode just before it clears loopDone.
        waitFor("the weapon choice", () -> game.levelSelectMode && !flag(game, "loopDone"));
        // Each DOWN steps menuChoice until it equals choice; the weapons here are 1 to 3.
        while (game.menuChoice != choice) {
            game.keyPressed(DOWN);
        }
        game.keyPressed(SELECT);
        // keyPressed clears levelSelectMode at once, even for a weapon it refuses, after which the
        // choice shows again.
        assertFalse(game.levelSelectMode);
    }

    private static DuelCanvas duel(QuizCanvas game, int weapon) {
        pick(game, weapon);
        waitFor("the duel", () -> current() instanceof DuelCanvas);
        DuelCanvas duel = (DuelCanvas) current();
        // The duel's weaponType must match the weapon chosen.
        assertEquals(weapon, ((Byte) field(duel, "weaponType")).intValue());
        return duel;
    }

    /** Fires once the duel takes keys, and waits for the shot to count. */
    private static void shoot(DuelCanvas duel) {
        waitFor("a shot", () -> flag(duel, "keysEnabled") && !flag(duel, "cooldown"));
        // Reading the count first shows that keyPressed counts the shot before it returns.
        int shots = (Byte) field(duel, "shotsFired");
        duel.keyPressed(SELECT);
        assertEquals(shots + 1, ((Byte) field(duel, "shotsFired")).intValue());
    }
}

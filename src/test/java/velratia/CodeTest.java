/*
 * Checks whether digits typed during the dean's first speech set codeUnlocked by the first
 * question. firstQuestionAfter resumes course 0, types the keys while code entry is open, ends the
 * speech, passes three more key waits and returns once a question takes answers.
 */
package velratia;

import static org.junit.Assert.assertFalse;
import static velratia.Phone.*;

import org.junit.Test;

import unnamed.QuizCanvas;

public class CodeTest {
    @Test
    public void codeTypedDuringTheDeanSpeechShowsTheRightAnswers() {
        // '0' clears the 9 and 2 typed before it.
        QuizCanvas game = firstQuestionAfter("920922663");
        // The flag may rise after the question appears, so the test polls for it.
        waitFor("the code to mark the right answer", () -> game.codeUnlocked);
    }

    @Test
    public void tenDigitsAreNoCodeAndTheCourseGoesOn() {
        // Ten digits with no '0' to clear any of them count as no code.
        QuizCanvas game = firstQuestionAfter("9229226632");
        // Answering with '2' and passing the comment makes the check come after the question is
        // done.
        game.keyPressed('2');
        next(game);
        assertFalse(game.codeUnlocked);
    }

    /** Types keys during the dean's first speech and goes on to the first question. */
    private static QuizCanvas firstQuestionAfter(String keys) {
        QuizCanvas game = resume(0);
        // Keys count only while code entry and the speech are both up and the loop has not
        // finished.
        waitFor("the dean's speech", () -> flag(game, "codeEntryEnabled")
            && flag(game, "conversationMode") && !flag(game, "loopDone"));
        for (char key : keys.toCharArray()) {
            game.keyPressed(key);
        }
        // SOFT_RIGHT ends the speech, and each next call passes one more key wait.
        game.keyPressed(SOFT_RIGHT);
        next(game);
        next(game);
        next(game);
        waitFor("a question", () -> flag(game, "answerSelectMode") && !flag(game, "loopDone"));
        return game;
    }
}

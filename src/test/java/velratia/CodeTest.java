package velratia;

import static velratia.Phone.*;

import org.junit.Test;

import unnamed.QuizCanvas;

public class CodeTest {
    @Test
    public void codeTypedDuringTheDeanSpeechShowsTheRightAnswers() {
        QuizCanvas game = resume(0);
        waitFor("the dean's speech", () -> flag(game, "codeEntryEnabled")
            && flag(game, "conversationMode") && !flag(game, "loopDone"));
        // '0' clears the 9 and 2 typed before it.
        for (char key : "920922663".toCharArray()) {
            game.keyPressed(key);
        }
        game.keyPressed(SOFT_RIGHT);
        next(game);
        next(game);
        next(game);
        waitFor("a question", () -> flag(game, "answerSelectMode") && !flag(game, "loopDone"));
        waitFor("the code to mark the right answer", () -> game.codeUnlocked);
    }
}

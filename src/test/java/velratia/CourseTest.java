/*
 * Plays course 1 from a resumed game to show that two right answers of five repeat the course with
 * both scores reset, while three right of five move on to courseStage 2. question reads the right
 * answer of the question waiting, by reflection, and answer presses that digit or a wrong one,
 * then passes the professor's comment.
 */
package velratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static velratia.Phone.*;

import org.junit.Test;

import unnamed.QuizCanvas;

public class CourseTest {
    @Test
    public void twoRightRepeatTheCourseAndThreeMoveOn() {
        QuizCanvas game = resume(1);
        next(game);
        next(game);

        int right = question(game);
        // The cursor starts on answer 1, so right - 1 DOWN presses reach it; for example right = 3
        // takes two.
        for (int i = 1; i < right; i++) {
            game.keyPressed(DOWN);
        }
        game.keyPressed(SELECT);
        waitFor("a point for a right answer", () -> game.correctByCourse[1] == 1);
        next(game);
        answer(game, true);
        // One right by cursor and one by digit, then three wrong, make two of five.
        for (int i = 0; i < 3; i++) {
            answer(game, false);
        }
        assertEquals(2, game.correctByCourse[1]);
        next(game);
        waitFor("the course to start again", () -> game.courseStage == 1 && flag(game, "conversationMode"));
        // Repeating a course clears both counters the test has touched.
        assertEquals(0, game.correctByCourse[1]);
        assertEquals(0, game.correctByCourse[0]);

        next(game);
        next(game);
        for (int i = 0; i < 5; i++) {
            answer(game, i < 3);
        }
        waitFor("the passed course to count", () -> game.correctByCourse[0] == 3);
        next(game);
        waitFor("the second course", () -> game.courseStage == 2);
    }

    /** Waits for a question of the course's file and returns its right answer. */
    private static int question(QuizCanvas game) {
        waitFor("a question", () -> flag(game, "answerSelectMode") && !flag(game, "loopDone"));
        // The question loop resets the cursor just after it raises answerSelectMode.
        sleep(100);
        // Three answers keep the wrong digit in answer within 1 to 3.
        assertEquals(3, ((Byte) field(game, "answerCount")).intValue());
        assertFalse(((String) field(game, "questionText")).isEmpty());
        return (Byte) field(game, "correctAnswer");
    }

    /** Answers the next question with its digit key, then leaves the professor's comment. */
    private static void answer(QuizCanvas game, boolean right) {
        int correct = question(game);
        // The wrong digit is correct % 3 + 1: 1 gives 2, 2 gives 3 and 3 gives 1, so it never
        // equals the right one.
        game.keyPressed('0' + (right ? correct : correct % 3 + 1));
        next(game);
    }
}

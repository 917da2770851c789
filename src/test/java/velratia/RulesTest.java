/*
 * Checks three rules on objects built outside the game flow: line wrapping in FontText.wrap,
 * question parsing in loadNextQuestion and the letter and cursor wrap of handleNameKey. start only
 * makes sure the MIDlet and display exist, load puts a one-question file straight into
 * QuizCanvas's fields, and lines copies each wrapped line through getLine.
 */
package velratia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velratia.Phone.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import unnamed.FontText;
import unnamed.QuizCanvas;

public class RulesTest {
    @Test
    public void wrapBreaksAfterSpacesAtNewlinesAndInsideLongWords() {
        start();
        Font font = Font.getDefaultFont();
        FontText text = new FontText(null, font, 32);
        // A FontText built with null text holds no lines.
        assertEquals(0, text.lineCount);
        // Every letter here is 5 px wide, and a line is full at 31 px.
        text.wrap("АА АА АА", font, 32);
        // The break falls after a space, which stays at the end of the first line.
        assertArrayEquals(new String[] {"АА АА ", "АА"}, lines(text));
        // At width 127 only the newlines break, and the trailing one leaves an empty last line.
        text.wrap("АА\nББ\n", font, 127);
        assertArrayEquals(new String[] {"АА", "ББ", ""}, lines(text));
        text.wrap("АААААААААААА", font, 32);
        // A word longer than a line is cut into five-letter pieces, with the two left over last.
        assertArrayEquals(new String[] {"ААААА", "ААААА", "АА"}, lines(text));
    }

    @Test
    public void malformedQuestionsAreRejected() {
        start();
        QuizCanvas game = new QuizCanvas(display());
        // Two answers with none marked by '*' are rejected.
        assertFalse(load(game, "<1>Вопрос{ }Да{ }Нет"));
        // A single marked answer is rejected as well.
        assertFalse(load(game, "<1>Вопрос{*}Да"));
        assertTrue(load(game, "<1>Вопрос{ }Да{*}Нет{ }Не знаю"));
        // The '*' before the second answer makes correctAnswer 2, counting from 1.
        assertEquals(2, ((Byte) field(game, "correctAnswer")).intValue());
        assertEquals(3, ((Byte) field(game, "answerCount")).intValue());
    }

    @Test
    public void nameLettersWrapAround() {
        start();
        QuizCanvas game = new QuizCanvas(display());
        // DOWN from the starting blank wraps to 'Я' at the first position, and UP then returns to
        // the blank.
        game.handleNameKey(DOWN);
        assertEquals('Я', game.nameChars[0]);
        game.handleNameKey(UP);
        assertEquals(' ', game.nameChars[0]);
        game.handleNameKey(LEFT);
        // LEFT from position 1 wraps to 7, the last.
        assertEquals(7, game.cursorPos);
        game.handleNameKey(DOWN);
        // Small letters wrap too: DOWN from blank gives 'я', UP from blank gives 'а'.
        assertEquals('я', game.nameChars[6]);
        game.handleNameKey(UP);
        assertEquals(' ', game.nameChars[6]);
        game.handleNameKey(UP);
        assertEquals('а', game.nameChars[6]);
        game.handleNameKey(RIGHT);
        // RIGHT from 7 wraps back to 1.
        assertEquals(1, game.cursorPos);
    }

    /** Puts one decoded question file in place, as loadQuestions leaves it, and draws from it. */
    private static boolean load(QuizCanvas game, String questions) {
        set(game, "questionData", questions);
        set(game, "questionTotal", 1);
        set(game, "questionUsed", new boolean[1]);
        // With one question and its used flag false, loadNextQuestion has only this question to
        // take.
        return game.loadNextQuestion();
    }

    private static String[] lines(FontText text) {
        String[] lines = new String[text.lineCount];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.getLine(i);
        }
        return lines;
    }
}

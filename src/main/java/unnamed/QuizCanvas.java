/*
 * Runs a five-course quiz game on one canvas. startGame launches run on gameThread, and run moves
 * through character choice, name entry, dean and professor scenes, five questions per course read
 * from text resources, and a final score screen that hands off to a duel canvas. Every scene draws
 * into the off-screen image behind g and the renderer, then calls repaint, and paint copies that
 * image to the screen. Scenes wait in loops on the shared loopDone flag. keyPressed runs on the
 * display's event thread and routes each key, by the current mode flag, to a handler that sets
 * loopDone to end the scene. Scores per course live in correctByCourse, whose slot 0 holds the
 * running total.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import velratia.VelraTiaMidlet;

/**
 * Every scene loop runs on the thread that executes run, while key events arrive on the display's
 * event thread. The two sides talk only through the mode flags and loopDone.
 */
public final class QuizCanvas extends Canvas implements Runnable {

    /**
     * Screen positions of the player sprite in each course's opening scene, indexed by courseStage
     * - 1, so slot 4 is used by course 5.
     */
    private final int[] spriteX;
    private final int[] spriteY;
    /**
     * Frame counts per sprite sheet. run copies the boy or girl table into frameCounts, and the
     * dean and character-select animations read their slots directly.
     */
    private static final int[] frameCountsBoy = new int[]{8, 8, 13, 10}, frameCountsDean = new int[]{8, 12}, frameCountsGirl = new int[]{10, 8, 8, 8};
   
    /**
     * Bubble style argument for each course's opening hint, indexed like spriteX.
     */
    private final int[] textStyles;
    /**
     * Filled in showCourseStart and indexed by courseStage - 1.
     */
    private final String[] hints;
    
    /**
     * Static, so the one set that run fills for the chosen gender is shared by every instance.
     * Indices 0..3 match sprite sheets 1..4; slot 4 of the size arrays is never written in this
     * class.
     */
    private static final int[] frameHeight = new int[5], frameCounts = new int[4];
    private static final int[] frameWidth = new int[5];
    /**
     * Slot 0 is read for the Prof_1 sheet and slot 1 for Prof_2 in showAnswerFeedback; the other
     * two slots are not read in this class.
     */
    private static final int[] frameCountsProf = new int[]{11, 9, 10, 8};
    /**
     * Whole decoded text of the current course's question file, replaced by loadQuestions at the
     * start of each course.
     */
    private String questionData = "null";
    /**
     * keyPressed checks these flags together with nameEntryMode and levelSelectMode in a fixed
     * order, and sends a key only to the handler of the first flag that is set.
     */
    private boolean inIntroScreen = false, codeEntryEnabled = false, answerSelectMode = false, conversationMode = false;
    public boolean nameEntryMode = false, levelSelectMode = false;
    /**
     * Polled by the animated scenes and the question loop; when set, they restart their animation
     * or music and clear it again.
     */
    public boolean replayRequested = false;

    /**
     * Seven editable name characters, starting as spaces. handleNameKey changes them and run joins
     * them into playerName.
     */
    public char[] nameChars= {' ',' ',' ',' ',' ',' ',' '};

    /** Пол игрока */
    public byte gender;
    /**
     * Horizontal offsets into the boy and girl sprite sheets for the current animation frame.
     * frameOffset is also reused by the dean animations.
     */
    private int boyFrameOffset, frameOffset;
    /**
     * Both are 1-based answer numbers. chosenAnswer is -1 while nothing is chosen, and
     * correctAnswer stays 0 until loadNextQuestion finds the marked answer.
     */
    private byte chosenAnswer, correctAnswer;
    /**
     * Result of each of the five questions of the current course, written by showAnswerFeedback
     * and drawn by drawProgress.
     */
    private boolean[] answerCorrect;
    private Display display;
    private Image background, deanImage, personaStat, professorImage;
    public Image tipImage;
    /**
     * backBuffer is the screen-sized image that g draws into; paint copies it to the display.
     */
    private Image stageImage, boyImage, girlImage, backBuffer;
    private DuelCanvas duelCanvas;
    private Graphics g;
    
    public Renderer renderer; 
   
    private GameMenuCanvas pauseMenu;
    /** Кол-во ответов на текущий вопрос */
    private byte answerCount;

    /** Текущий курс (0 - 6) */
    public byte courseStage;

    /** Длина имени игрока */
    public byte nameLength;
    /**
     * Number taken from the last tag in the question file; loadNextQuestion draws question numbers
     * from 1 to questionTotal.
     */
    private int questionTotal;
    private FontText textBlock;
    /**
     * 1-based position of the current question in the course, driven by the loop in run;
     * answerCorrect is indexed by questionIndex - 1.
     */
    private byte questionIndex;
    /**
     * Exit flag for every waiting loop. The game thread clears it before a loop, and a key handler
     * sets it to end that loop.
     */
    private boolean loopDone;
    private Random random;
    /**
     * One entry per question number minus one, recreated for every course, so no question repeats
     * within a course.
     */
    private boolean[] questionUsed;
    /** Кол-во правильных ответов пользователя (по курсам) */
    public byte[] correctByCourse;
    /**
     * Set by drawQuestion once the typed code matches; nothing in this class clears it after the
     * constructor.
     */
    public boolean codeUnlocked;
    
    /** Номер текущей позиции курсора (при вводе имени) */
    public byte cursorPos;

    /** Шрифт для вывода вопросов и ответов */
    private final Font font;
    
    /**
     * Answer strings of the current question; only the first answerCount slots belong to it.
     */
    private String[] answerTexts;
    /**
     * Digits typed while codeEntryEnabled is set; handleDialogKey appends to it and '0' empties
     * it.
     */
    private String codeInput;
    
    public String playerName;
    private String questionText;
    public String personaPrefix;

    private Thread gameThread;

    /**
     * 0-based cursor row in the answer list, while chosenAnswer is 1-based.
     */
    private byte selectedAnswer;
    /**
     * Weapon row 1..3 in the final menu. handleLevelKey wraps it, and showFinalScores passes it to
     * the duel setup.
     */
    public byte menuChoice = 1;
    
    /**
     * Fixed once in the constructor; every layout below is computed from these two values.
     */
    private final int screenWidth, screenHeight;


    /**
     * Resets the game state to the start of a new game and builds the drawing chain. Full-screen
     * mode is set before the size is read, and the back buffer, its Graphics and the renderer are
     * all created from that size.
     */
    public QuizCanvas(Display disp) {
        
        /* --- Инициализация общих переменных --- */
        nameChars = new char[]{' ',' ',' ',' ',' ',' ',' '};

        cursorPos = 1;
        nameLength = 7;
        codeUnlocked=false;
        personaPrefix = "";
        courseStage = 0;

        playerName = "";
        correctByCourse = new byte[]{0,0,0,0,0,0};
        gender = 0;
        answerCount = 5;
        correctAnswer = 0;
        questionIndex = 0;
        chosenAnswer = -1;
        loopDone = false;

        /* Для хранения текста вопросов курса  */
        /* Будет содержать весь текст файла */
        questionData = "null";
        questionText = "null";

        // Sized for five answers, the most loadNextQuestion ever keeps.
        answerTexts = new String[answerCount];


        /* Генератор случайных чисел */
        random = new Random();

        /* Главный поток. Используется для управления анимацией, задержками, выводом на экран и т.п. */
        gameThread = new Thread(this);

        /* --- Переменные для диалогов и анимации --- */
        inIntroScreen = false;
        conversationMode = false;
        answerSelectMode = false;
        codeEntryEnabled = false;

        codeInput = "";
        selectedAnswer = 0;

        // One flag per question of a course, indexed by questionIndex - 1.
        answerCorrect = new boolean[5];

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        spriteX = new int[]{5, 10, 30, 60, 0};
        spriteY = new int[]{50, 60, 50, 50, 90};

        textStyles = new int[]{2, 4, 2, 4, 2};

        hints = new String[5];

        /* Установка ссылок на объекты экрана и графики */
        display = disp;
        // Called before getWidth and getHeight, so the buffer is sized after the switch to
        // full-screen mode.
        setFullScreenMode(true);

        /* Получение ширины и высоты экрана */
        screenWidth = getWidth();
        screenHeight = getHeight();

        /* Создание "теневого буфера" для исключения мельканий при изображении графики */
        backBuffer = Image.createImage(screenWidth, screenHeight);
        // g is kept for the life of the canvas and also handed to the renderer; drawQuestion takes
        // extra Graphics objects from the same buffer.
        g = backBuffer.getGraphics();
        
        /* Установка шрифта для вывода текста в объект класса Graphics ("теневого буфера") */
        g.setFont(font);

        /* Создание экземпляра класса рендеринга */
        renderer = new Renderer(disp, g, backBuffer); 


        /* Инициализация текстового блока */
        textBlock = new FontText("Empty", g.getFont(), screenWidth - 5);
    }

    /** Показ сообщения о правильности ответа. */
    public final void showAnswerFeedback() {
        // Shows the professor's reaction to the chosen answer, records the result, and loops the
        // animation until handleDialogKey ends it.
        int frameWidth, frameHeight, frameCount, offsetX = 0;

        // Odd courses use the Prof_2 sheet, with 105x171 frames and 9 frames, on a background
        // built from two images. Even courses use Prof_1, with 56x150 frames and 11 frames, on
        // Stage_2.
        if (this.courseStage == 1 || this.courseStage == 3 || this.courseStage == 5) {
            // Both layers are drawn once into a new screen-sized image, so the loop below redraws
            // the background with a single call per frame.
            stageImage = Image.createImage(screenWidth, screenHeight);
            Graphics g2 = stageImage.getGraphics();
            g2.drawImage(renderer.loadImage("/Stage_1_Up.png"), 0, 0, 0);
            g2.drawImage(renderer.loadImage("/End_Down.png"), 0, 0, 0);
            professorImage = renderer.loadImage("/Prof_2.png");
            frameWidth = 105;
            frameHeight = 171;
            frameCount = frameCountsProf[1];

        } else {
            stageImage = renderer.loadImage("/Stage_2.png");
            professorImage = renderer.loadImage("/Prof_1.png");
            frameWidth = 56;
            frameHeight = 150;
            frameCount = frameCountsProf[0];
        }

        loopDone = false;
        // conversationMode routes keys to handleDialogKey, which ends this loop on '5' or key code
        // -4.
        conversationMode = true;

        // Scoring happens once, before the loop. questionIndex is 1-based, so the third question
        // writes answerCorrect[2].
        if (chosenAnswer == correctAnswer) {
            correctByCourse[courseStage]++;
            answerCorrect[questionIndex-1] = true;
        } else {
            answerCorrect[questionIndex-1] = false;
        }

        int frameCounter = 0;
        while (!loopDone) {
            renderer.drawImageSafe(stageImage, 0, 0);

            if (chosenAnswer == correctAnswer) {
                renderer.drawSpeechBubble(15, 20, 100, 4,
                        "Молодец - верно!");
                renderer.drawClipped(professorImage, 30, 40, offsetX, frameWidth, frameHeight);
            } else {
                renderer.drawSpeechBubble(40, 20, 90, 2,
                        "Не угадал!");
                renderer.drawClipped(professorImage, 10, 40, offsetX, frameWidth, frameHeight);
            }

            // Trace with frameCount 9 and width 105: ticks 0..7 draw offsets 0, 105, ..., 735, and
            // tick 8 draws 840 and then resets. Later cycles show the offsets from 105 to 840, so
            // offset 0 appears only on the first tick.
            if (frameCounter % (frameCount - 1) == 0) {
                offsetX = 0;
            }
            offsetX += frameWidth;
            renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 5);
            renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

            repaint();
            delay(150);
            ++frameCounter;
        }
        // Reset to -1 so that handleAnswerKey moves the cursor again on the next question, since
        // it reads cursor keys only while chosenAnswer is -1.
        chosenAnswer = -1;
        loopDone = false;
        professorImage = null;
        stageImage = null;
}
 
    /**
     * Draws five 5-pixel boxes, 10 pixels apart, along the bottom, and fills the boxes of answered
     * questions green or red. Only indices below questionIndex - 1 are filled: while question 3 is
     * shown, boxes 0 and 1 are filled, and results left over from an earlier course in later slots
     * stay hidden.
     */
    public final void drawProgress() {
        int boxSize=5, spacing=5, y=screenHeight-15, startX=10;
        for (int i=0; i<5; ++i) {
            g.setColor(0xFF);
            g.drawRect(startX+i*(boxSize+spacing), y, boxSize, boxSize);
        }
        for (int i = 0; i < questionIndex-1; ++i) {
            if (answerCorrect[i]) {
                g.setColor(0x00FF00);
                g.fillRect(startX+i*(boxSize+spacing), y, boxSize, boxSize);
            } else {
                g.setColor(0xFF0000);
                g.fillRect(startX+i*(boxSize+spacing), y, boxSize, boxSize);
            }
        }
    }
 /** Показ результатов курса. */
    public final void showCourseResult() {
        /* Установка цвета для вывода вспомогательного текста */
        g.setColor(0x93052D);

        /* Определяем общую ширину и высоту кадра */ 
        int frameWidth, frameHeight;

        // Same background and professor choice as showAnswerFeedback: odd courses use Prof_2 with
        // 105-pixel frames, even courses use Prof_1 with 56-pixel frames.
        if (this.courseStage == 1 || this.courseStage == 3 || this.courseStage == 5) {
            professorImage = renderer.loadImage("/Prof_2.png");
            frameWidth = 105;
            frameHeight = 171;

            renderer.drawImageSafe(renderer.loadImage("/Stage_1_Up.png"), 0, 0);
            renderer.drawImageSafe(renderer.loadImage("/End_Down.png"), 0, 0);
        } else {
            professorImage = renderer.loadImage("/Prof_1.png");
            frameWidth = 56;
            frameHeight = 150;
            renderer.drawImageSafe(renderer.loadImage("/Stage_2.png"), 0, 0);
        }

        // Two or fewer correct answers out of five fails the course. The course's score is zeroed
        // and courseStage drops by one, so the courseStage++ in run repeats the same course. For
        // example, failing course 3 leaves 2, which run raises back to 3.
        if (correctByCourse[this.courseStage] <= 2) {
            // The failing pose is cut three frame widths into the sheet; the passing branches
            // below use six frame widths.
            renderer.drawClipped(professorImage, 60, 30, frameWidth * 3, frameWidth, frameHeight);

            showSpeech(5, 5, 120, 4,
                    "Правильных ответов: " + correctByCourse[this.courseStage] + ". Вам следует еще подучиться.");

            correctByCourse[this.courseStage] = 0;
            courseStage--;
        } else {
            if (this.courseStage != 5) {
                renderer.drawClipped(professorImage, -10, 30, frameWidth * 6, frameWidth, frameHeight);

                showSpeech(5, 0, 115, 2,
                        "Поздравляю, правильных ответов: " + correctByCourse[this.courseStage] + " . Вы переведены на " + (this.courseStage + 1) + " курс.");

            } else if (this.courseStage == 5) {
                renderer.drawClipped(professorImage, -10, 30, frameWidth * 6, frameWidth, frameHeight);

                showSpeech(5, 0, 115, 2,
                        "Поздравляю, правильных ответов: " + correctByCourse[this.courseStage] + " .");
            }
            // Only passed courses add to the total in slot 0; the weapon menu in showFinalScores
            // tests that total.
            correctByCourse[0] += correctByCourse[this.courseStage];
        }

        // Needed because showSpeech draws its bubble after its own repaint.
        repaint();

        loopDone = false;
        waitForKey();
    }

    /** Ввод имени игрока. */
    public final void enterName() {
       
        // Expects loopDone to be false on entry; run clears it and sets nameEntryMode so that keys
        // reach handleNameKey.
        background = renderer.loadImage("/Choice_pers.png");

        /* Установка отступа (в пикселях) каждой буквы от левого края экрана */
        int leftOffset = (screenWidth - 15 * nameLength) / 2;

        /* Определяем высоту (по вертикали) где будут размещаться буквы */
        int yPos = screenHeight / 2;

        /* Показ заставки на экране с отображением буквы */
        while (!loopDone) {
            renderer.drawImageSafe(background, 0, 0);

            // Letters get 15 pixels each, centred: on a 240-pixel screen with 7 letters the row
            // starts at (240 - 105) / 2 = 67.
            renderer.drawNameEntry(nameChars, cursorPos, leftOffset, yPos);

            /* Показ указателей "Дальше" и "Меню" */
            renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
            renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

            repaint();
            delay(200);
        }
    }

    /** Отображение вопроса и ответов. */
    public final void drawQuestion() {
        // Redraws the whole question screen on every call: background, wrapped question, a
        // two-tone rule, the numbered answers and the marker at the cursor row.
        renderer.drawImageSafe(background, 0, 0);

        /* Цвет текста вопроса */
        g.setColor(0x2D0593);

        // Массив переменных целочисленного типа длиной answerCount для хранения y координаты каждого варианта ответа. Нужно для правильного отображения курсора.
        int[] ansY = new int[answerCount];

        /* Счётчик выведенных строк */
        int lineBreaks = 0;

        /* Инициируем наш блок текста и заодно сразу же обрабатываем его на фон */
        textBlock = new FontText(questionText, g.getFont(), screenWidth - 10 - 5);
        // Layout uses 10-pixel rows; question line k is drawn at y = (k + 3) * 10.
        Graphics tempG = backBuffer.getGraphics();
        for(lineBreaks = 0; lineBreaks < textBlock.lineCount; ++lineBreaks) {
            textBlock.drawText(tempG, 1, textBlock.getLine(lineBreaks), 5, (lineBreaks + 3) * 10);
        }
        /* Отступ после текста вопроса */
        lineBreaks += 2;

        /* устанавливаем черный цвет пера, прорисовываем контрастную тень ниже вопроса ... */
        g.setColor(0x000000);
        // Trace for a two-line question: the loop leaves lineBreaks at 2, and adding 2 gives 4, so
        // the dark rule is at y 60 and the light one at 61. After the increment below, answer i
        // starts at y = 70 + 10 * i.
        g.drawLine(5, (lineBreaks + 2) * 10, screenWidth - 5, (lineBreaks + 2) * 10);
        /* ... и ... */
        g.setColor(0x848484);
        /* ... ниже тени прорисовываем светлую линию */
        g.drawLine(5, (lineBreaks + 2) * 10 + 1, screenWidth - 5, (lineBreaks + 2) * 10 + 1);

        /* Вывод пронумерованных ответов  */
        ++lineBreaks;
        // Digits typed during the first dean dialog collect in codeInput. When they spell this
        // number, the correct answer is drawn with font style 0 instead of 1 for the rest of the
        // game.
        if (codeInput.equals("922663"))
            codeUnlocked=true;
        // Each answer is wrapped to screenWidth - 20. Its number is drawn at x 10 and its text at
        // x 20.
        for (byte i = 0; i < answerCount; i++) {
            tempG = backBuffer.getGraphics();
            textBlock.wrap(answerTexts[i], font, screenWidth-20);
            int fontStyle;
            // correctAnswer is 1-based and i is 0-based, so i + 1 is compared. Style 0 is applied
            // only after codeUnlocked is set.
            if ((codeUnlocked) && ((i + 1) == correctAnswer)) fontStyle = 0;
                else fontStyle = 1;
            // Holds the first line of each answer, so the marker points at the start of a wrapped
            // answer.
            ansY[i] = (lineBreaks + 2 + i) * 10;
            textBlock.drawText(tempG, fontStyle, i + 1 + ".", 10, (lineBreaks + 2 + i) * 10);
            // Если линий текста у ответа оказалось больше одной, выводим многострочный текст
            if (textBlock.lineCount >= 2){
                // A multi-line answer pushes every later answer down by lineCount - 1 rows through
                // lineBreaks. For example, a three-line first answer fills y 70, 80 and 90, and
                // the second answer moves from y 80 to y 100.
                for(byte answerLine=0; answerLine<textBlock.lineCount;++answerLine){
                    textBlock.drawText(g, fontStyle, textBlock.getLine(answerLine), 20, (lineBreaks + 2 + i + answerLine) * 10);
                }
                /* Считаем дополнительную линию*/
                lineBreaks += textBlock.lineCount - 1;
            } else {
                /* Однострочный метод вывода */
                textBlock.drawText(g, fontStyle, answerTexts[i], 20, (lineBreaks + 2 + i) * 10);
            }
        }
        // The marker is drawn at x 0 beside the selected answer's first line.
        renderer.drawImageSafe(renderer.loadImage("/Marker.png"), 0, ansY[selectedAnswer]);
    }

    /** Отображение представления персонажа. */
    public final void drawCharacterPreview(int frameCounter) {
        // Draws one frame of the character-choice screen: both sprites, with only the one matching
        // gender advancing its sheet.
        renderer.drawImageSafe(background, 0, 0);

        renderer.drawImageSafe(tipImage, 2, 2);      

        try {
            /* Показ каждой заставки в цикле для каждого пола */
            if (gender == 0) {
                /* Вывод изображения мальчика */
                renderer.drawClipped(boyImage, 60, 40, boyFrameOffset, 51, 159);
                /* Вывод изображения девочки */
                renderer.drawClipped(girlImage, 0, 40, frameOffset, 73, 160);

                /* Анимируется только выбранный персонаж */
                if ((frameCounter % (frameCountsGirl[2] - 1)) == 0) {
                    // While gender is 0, only the girl's offset moves, stepping 73 pixels and
                    // restarting on multiples of frameCountsGirl[2] - 1 = 7. The boy keeps his
                    // offset, which handleIntroKey sets to 0 on each switch.
                    frameOffset = 0;
                }
                frameOffset += 73;

            } else if (gender == 1) {
                /* Вывод изображения мальчика */
                renderer.drawClipped(boyImage, 60, 40, boyFrameOffset, 51, 159);

                // The boy sheet steps 51 pixels and restarts when frameCounter is a multiple of
                // frameCountsBoy[2] - 1 = 12.
                if ((frameCounter % (frameCountsBoy[2] - 1)) == 0) {
                    boyFrameOffset = 0;
                }
                boyFrameOffset += 51;

                /* Вывод изображения девочки */
                renderer.drawClipped(girlImage, 0, 40, frameOffset, 73, 160);
            }

            /* Показ указателей "Дальше" и "Меню" */
            renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
            renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

        } catch (NullPointerException e) {
            // A NullPointerException raised while drawing is shown as a message for two seconds
            // instead of ending the game thread.
            g.setColor(0xFF);
            g.drawString("Sorry, file is not found!", 10, screenHeight / 2 + 10, 0);
            repaint();
            delay(2000);
        }
    }

    /** Диалог с деканом. */
    public final void showDeanDialog() {
        // Course 1 shows no dean. Stages 2 and 3 show a still scene and wait for a key, 4 and 5
        // loop an animated dean with a delayed bubble, and 6 loops a still scene with a bubble.
        if (courseStage != 1) {
            Image endUpImage = renderer.loadImage("/End_Up.png");
            Image endDownImage = renderer.loadImage("/End_Down.png");
            int frameCounter = 0;
            if (courseStage == 2) {
                deanImage = renderer.loadImage("/Dek_1.png");
                personaStat = renderer.loadImage("/Pers_stat.png");

                renderer.drawImageSafe(endUpImage, 0, 0);
                renderer.drawClipped(deanImage, 85, 40, 180, 45, 102);
                renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));
                // personaStat holds both still poses side by side, each 55x160: the girl at offset
                // 55 and the boy at 0. The == tests match because personaPrefix holds one of these
                // two literals.
                if (personaPrefix == "/Girl_") {
                    renderer.drawClipped(personaStat, 0, 50, 55, 55, 160);
                } else if (personaPrefix == "/Boy_") {
                    renderer.drawClipped(personaStat, 0, 50, 0, 55, 160);
                }
                showSpeech(10, 5, 110, 4,
                        "Что, все еще учитесь? Не обольщайтесь - это не надолго.");
                repaint();

                // waitForKey sets conversationMode again before it waits, so handleDialogKey still
                // ends this scene.
                conversationMode = false;
                waitForKey();

            } else if (courseStage == 3) {

                deanImage = renderer.loadImage("/Dek_1.png");
                personaStat = renderer.loadImage("/Pers_stat.png");

                renderer.drawImageSafe(endUpImage, 0, 0);
                renderer.drawClipped(deanImage, 0, 40, 180, 45, 102);
                renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));

                if (personaPrefix == "/Girl_") {
                    renderer.drawClipped(personaStat, 70, 60, 55, 55, 160);
                    showSpeech(5, 5, 115, 2,
                            "Что-то Вы чересчур умная! Может пора домой?");
                } else if (personaPrefix == "/Boy_") {
                    renderer.drawClipped(personaStat, 70, 60, 0, 55, 160);
                    showSpeech(5, 5, 115, 2,
                            "Что-то Вы чересчур умный! Может пора домой?");
                }
                repaint();

                conversationMode = false;
                waitForKey();

            } else if (courseStage == 4) {

                loopDone = false;
                conversationMode = true;
                deanImage = renderer.loadImage("/Dek_2.png");
                frameOffset = 0;

                while (!loopDone) {
                    renderer.drawImageSafe(endUpImage, 0, 0);
                    renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));

                    // The bubble appears from tick 4 on, about 600 ms after the loop starts at 150
                    // ms per tick.
                    if (frameCounter > 3) {
                        renderer.drawSpeechBubble(15, 100, 100, 1,
                                "Если так дело дальше пойдет - придется диплом отдавать, ужас.");
                    }
                    renderer.drawClipped(deanImage, 0, 10, frameOffset, 73, 70);

                    // The dean sheet steps 73 pixels and restarts on multiples of
                    // frameCountsDean[1] - 1 = 11.
                    if ((frameCounter % (frameCountsDean[1] - 1)) == 0) {
                        frameOffset = 0;
                    }
                    frameOffset += 73;
                    renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
                    renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

                    repaint();
                    delay(150);
                    frameCounter++;
                }
            } else if (courseStage == 5) {
                loopDone = false;
                conversationMode = true;
                deanImage = renderer.loadImage("/Dek_2.png");
                frameOffset = 0;

                while (!loopDone) {
                    // Zeroing the counter also hides the bubble for four ticks and lets the laugh
                    // play again at tick 5.
                    if (replayRequested) {
                        frameCounter = 0;  // сброс анимации
                        frameOffset  = 0;
                        replayRequested = false;
                    }
                    renderer.drawImageSafe(endUpImage, 0, 0);
                    renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));

                    if (frameCounter > 3) {
                        renderer.drawSpeechBubble(10, 1, 100, 2,
                                "Даже если сдаст последний экзамен, диплом не отдам.");
                    }
                    renderer.drawClipped(deanImage, 10, 70, frameOffset, 73, 70);

                    if ((frameCounter % (frameCountsDean[1] - 1)) == 0) {
                        frameOffset = 0;
                    }
                    frameOffset += 73;

                    renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
                    renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

                    // Plays once per run of the counter, on tick 5.
                    if (frameCounter == 5) {
                        renderer.playSound("/Laugh.wav", 2, 3);
                    }
                    repaint();
                    delay(150);
                    frameCounter++;
                }

            } else if (courseStage == 6) {

                deanImage = renderer.loadImage("/Dek_1.png");
                personaStat = renderer.loadImage("/Pers_stat.png");

                renderer.drawImageSafe(endUpImage, 0, 0);
                renderer.drawClipped(deanImage, 0, 40, 180, 45, 102);
                renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));


                if (personaPrefix == "/Girl_") {
                    renderer.drawClipped(personaStat, screenWidth - 45, 70, 55, 55, 160);
                } else if (personaPrefix == "/Boy_") {
                    renderer.drawClipped(personaStat, screenWidth - 45, 70, 0, 55, 160);
                }

                loopDone = false;
                conversationMode = true;

                while (!loopDone) {
                    if (replayRequested) {
                        frameCounter = 0;
                        replayRequested = false;
                    }
                    // Stage 6 keeps a still picture, so only the delayed bubble and the laugh
                    // depend on frameCounter.
                    if (frameCounter > 3) {
                        renderer.drawSpeechBubble(0, 90, 100, 1,
                                "Я Вас недооценил, но Вы мне сразу не понравились, так что диплом я Вам не отдам.");
                    }
                    if (frameCounter == 5) {
                        renderer.playSound("/Laugh.wav", 2, 3);
                    }
                    renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
                    renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

                    repaint();
                    delay(150);
                    frameCounter++;
                }
                courseStage--;
            }
            // Releases this scene's images and stops any sound started here or still playing from
            // the course.
            personaStat = null;
            deanImage = null;
            renderer.stopMusic();
        }
    }

    /** Показ итоговых баллов и выбор оружия для дуэли. */
    public final void showFinalScores() {
        // Shows per-course scores and the total, waits for a key, then runs the weapon menu. Its
        // rows sit at y 30, 60 and 90, so the marker at menuChoice * 30 lines up with them.
        g.setColor(0x93052D);
        background = renderer.loadImage("/background.png");

        renderer.drawImageSafe(background, 0, 0);

        g.drawString("Вы набрали: ", 5, 30, 0);
        g.drawString("I курс:   " + correctByCourse[1] + " баллов.", 5, 50, 0);
        g.drawString("II курс:  " + correctByCourse[2] + " баллов.", 5, 62, 0);
        g.drawString("III курс: " + correctByCourse[3] + " баллов.", 5, 74, 0);
        g.drawString("IV курс: " + correctByCourse[4] + " баллов.", 5, 86, 0);
        g.drawString("V курс:  " + correctByCourse[5] + " баллов.", 5, 98, 0);
        g.drawString("Всего:   " + correctByCourse[0] + " баллов.", 5, 110, 0);
        repaint();

        // levelSelectMode is still false during this wait, and conversationMode is checked first
        // in keyPressed, so UP, DOWN and FIRE reach the menu only after '5' or -4 ends the score
        // screen.
        waitForKey();

        // Set only after the images below finish loading; FIRE in handleLevelKey sets loopDone and
        // clears this flag.
        levelSelectMode = true;
        loopDone = false;

        Image rogatka = renderer.loadImage("/rogatka.png");
        Image pistol = renderer.loadImage("/pistol.png");
        Image granada = renderer.loadImage("/granade.png");
        Image marker = renderer.loadImage("/Marker.png");

        // The inner loop runs until FIRE in handleLevelKey. The outer loop sends the player back
        // when the chosen weapon needs more points, and checks them even when FIRE came during the
        // image loading above.
        do {
            while (!loopDone) {
                renderer.drawImageSafe(background, 0, 0);
                g.setColor(0x93052D);
                g.drawString("У Вас " + correctByCourse[0] + " баллов.", 30, 5, 0);
                renderer.drawImageSafe(rogatka, 15, 30);
                textBlock.drawText(g, 1, "15 - 17 баллов", 50, 30);
                renderer.drawImageSafe(pistol,15,60);
                textBlock.drawText(g, 1, "18 - 22 баллов", 50, 60);
                renderer.drawImageSafe(granada,15,90);
                textBlock.drawText(g, 1, "23 - 25 баллов", 50, 90);
                renderer.drawImageSafe(marker,0,menuChoice*30);
                repaint();
                delay(200);
            }
            /* Запрет на открытие уровня, нет достаточного кол-ва баллов */
            if ((menuChoice == 2 && correctByCourse[0] < 18) || (menuChoice == 3 && correctByCourse[0] < 23)) {
                // Row 2 needs 18 points and row 3 needs 23, while row 1 has no check. A refused
                // choice shows the message for two seconds and reopens the menu with both flags
                // set again.
                textBlock.drawText(g, 0, "У Вас недостаточно баллов.", 2, screenHeight - 20);
                repaint();
                delay(2000);
                loopDone = false;
                levelSelectMode = true;
            }
        } while (!loopDone);

        /* Освобождаем память перед созданием дуэли */
        System.gc();

        /* Дуэль */
        duelCanvas.setup(this, display, menuChoice, playerName);
        // duelCanvas must already exist, since run creates it before calling this method. setup
        // receives the chosen row and the player name, then the duel starts and takes over the
        // display.
        duelCanvas.startGame();
        display.setCurrent(duelCanvas);
    }

    /** Показ диалоговой части курса. */
    public final void showCourseStart() {
        
        // Plays each course's opening: the dean scene, then the animated player sprite with a
        // delayed hint, then a still professor scene that waits for a key.
        int frameCounter = 0;
        /* Определение префикса имени */
        if (personaPrefix.equals("/Girl_")) {
            // Reassigning the literal leaves personaPrefix pointing to the interned constant, so
            // the == tests below and in other methods match. Any other value, including the empty
            // string, becomes "/Boy_".
            personaPrefix = "/Girl_";
        } else {
            personaPrefix = "/Boy_";
        }

        /* Множество заранее созданных строк (некоторые из них могут и не использоваться, но все равно здесь их создаем) */
        hints[0] = "Да, это сложно для 1 курса.";
        // hints[k] is the line shown at the start of course k + 1.
        hints[1] = "Посмотрим, что нам тут задали.";
        hints[2] = "Пойти погулять, что ли!";
        hints[3] = "Не так уж и сложно учиться.";
        hints[4] = "Учеба? А ну ее!";

  
        /* Показ диалога с деканом */
        showDeanDialog();

        /* Определение заставки, которая должна отображаться на экране */
        if ((courseStage == 1 || courseStage == 3)) {
            // Odd courses 1 and 3 use Room_1; courses 2, 4 and 5 use Room_2.
            background = renderer.loadImage("/Room_1.png");
        } else {
            background = renderer.loadImage("/Room_2.png");
        }

        byte spriteNumber;
        // spriteNumber picks the sprite file and frame tables. Courses 1..3 use sprites 1..3, and
        // courses 4 and 5 reuse 3 and 4. frameWidth, frameHeight and frameCounts use index
        // spriteNumber - 1.
        spriteNumber = courseStage;

        // For example, course 4 loads Boy_3.png or Girl_3.png and reads frameWidth[2],
        // frameHeight[2] and frameCounts[2].
        if (courseStage == 4) {
            spriteNumber = 3;
        } else if (courseStage == 5) {
            spriteNumber = 4;
        }

        /* Загрузка персонажа */
        personaStat = renderer.loadImage(personaPrefix + spriteNumber + ".png");
        System.out.println(personaPrefix + spriteNumber + ".png");

        /* Воспроизведение звуков при появлении некоторых персонажей */
        if (courseStage == 2 && gender == 0) {
              // Course 2 with gender 0 plays the keyboard sound, courses 3 and 4 play the menu
              // music, and the rest stay silent. stopMusic after the loop ends any of them.
              renderer.playSound("/Keyboard.wav", 2, -1); 
        } else if (courseStage == 3 || courseStage == 4) {
               renderer.playSound("/Menu.mid", 1, -1); 
        }

        loopDone = false;
        conversationMode = true;

        /* Используется для смещения координат при анимации. */
        int offsetX = 0;
        /* Заставка с прорисовкой диалога и последующим появлением героя */
        while (!loopDone) {
            renderer.drawImageSafe(background, 0, 0);

            /* Вывод текста диалога с задержкой */
            if (frameCounter > 3) {
                // Bubble style, text and sprite position are indexed by course, while the frame
                // sizes are indexed by the sprite sheet chosen above.
                renderer.drawSpeechBubble(10, 5, 115, textStyles[this.courseStage - 1], hints[this.courseStage - 1]);
            }
            /* Вывод изображения */
            renderer.drawClipped(personaStat, spriteX[this.courseStage - 1], spriteY[this.courseStage - 1], offsetX, 
                    frameWidth[spriteNumber-1], frameHeight[spriteNumber-1]);

            // Same restart rule as the other animations: the sheet returns to its start on
            // multiples of frameCounts - 1 for that sheet.
            if (frameCounter % (frameCounts[spriteNumber-1] - 1) == 0) {
                offsetX = 0;
            }
            offsetX += frameWidth[spriteNumber-1];

            renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
            renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

            repaint();
            delay(150);
            /* Счетчик кадров, он же задержка текста диалога */
            ++frameCounter;
        }
         renderer.stopMusic();

        loopDone = false;
        // Dropped before the static scene, which reloads Pers_stat for the still pose.
        personaStat = null;

        /* Смена задникового фона */
        if (courseStage == 1 || courseStage == 3 || courseStage == 5) {
            // Same background pairing by course parity as showAnswerFeedback.
            renderer.drawImageSafe(renderer.loadImage("/Stage_1_Up.png"), 0, 0);
            renderer.drawImageSafe(renderer.loadImage("/End_Down.png"), 0, 0);
        } else {
            renderer.drawImageSafe(renderer.loadImage("/Stage_2.png"), 0, 0);
        }
        personaStat = renderer.loadImage("/Pers_stat.png");


        // Each course cuts a different professor pose: Prof_2 at offsets 735, 630 and 525, which
        // are 7, 6 and 5 widths of 105, and Prof_1 at 168, which is 3 widths of 56.
        if (courseStage == 1) {
            professorImage = renderer.loadImage("/Prof_2.png");
            if (personaPrefix == "/Girl_") renderer.drawClipped(personaStat, -10, 50, 55, 55, 160);
            else if (personaPrefix == "/Boy_") renderer.drawClipped(personaStat, -10, 50, 0, 55, 160);
            renderer.drawClipped(professorImage, 60, 30, 735, 105, 171);
            showSpeech(25, 5, 100, 4,
                    "Проверим, чему вы научились за год обучения.");

        } else if (courseStage == 2) {
            professorImage = renderer.loadImage("/Prof_1.png");
            if (personaPrefix == "/Girl_") renderer.drawClipped(personaStat, 70, 50, 55, 55, 160);
            else if (personaPrefix == "/Boy_") renderer.drawClipped(personaStat, 70, 50, 0, 55, 160);
            renderer.drawImageSafe(renderer.loadImage("/Book.png"), 44, 67);
            renderer.drawClipped(professorImage, -10, 40, 168, 56, 150);
            showSpeech(10, 5, 90, 2,
                    "Надеюсь, вы знаете, какого цвета учебник?");

        } else if (courseStage == 3) {
            professorImage = renderer.loadImage("/Prof_2.png");
            if (personaPrefix == "/Girl_") renderer.drawClipped(personaStat, -10, 60, 55, 55, 160);
            else if (personaPrefix == "/Boy_") renderer.drawClipped(personaStat, -10, 60, 0, 55, 160);
            renderer.drawClipped(professorImage, 70, 40, 630, 105, 171);
            showSpeech(15, 5, 110, 4,
                    "Вы пропустили много занятий. Как Вы собираетесь сдавать экзамен?");

        } else if (courseStage == 4) {
            professorImage = renderer.loadImage("/Prof_1.png");
            if (personaPrefix == "/Girl_") renderer.drawClipped(personaStat, 80, 50, 55, 55, 160);
            else if (personaPrefix == "/Boy_") renderer.drawClipped(personaStat, 80, 50, 0, 55, 160);
            renderer.drawClipped(professorImage, -10, 40, 168, 56, 150);
            showSpeech(10, 1, 90, 2,
                    "Вы не ходили в университет! Для Вас специальные вопросы.");

        } else if (courseStage == 5) {
            professorImage = renderer.loadImage("/Prof_2.png");
            if (personaPrefix == "/Girl_") renderer.drawClipped(personaStat, -5, 50, 55, 55, 160);
            else if (personaPrefix == "/Boy_") renderer.drawClipped(personaStat, -5, 50, 0, 55, 160);
            renderer.drawClipped(professorImage, 60, 30, 525, 105, 171);
            showSpeech(1, 1, 125, 4,
                    "Вы так хорошо учитесь, может, останетесь у нас работать?");
        }

        // Shows the bubble that showSpeech drew after its own repaint.
        repaint();
        // Frees the scene's images before the question file is loaded.
        personaStat = null;
        professorImage = null;
        background = null;
        waitForKey();

    }

    /** Заставка с эффектом постепенного появления фона. */
    public final void fadeOut() {
        // Reveals the background from left to right. A grey panel starting at x = 5 * i covers the
        // rest of the screen and shrinks by 5 pixels each step. On a 240-pixel screen there are 49
        // steps, 50 ms apart, and the last one has width 0.
        int maxStep = screenWidth / 5;
        for (int i = 0; i <= maxStep; ++i) {
            renderer.drawImageSafe(background, 0, 0);
            g.setColor(0xD5D5D3);
            g.fillRect(0 + i * 5, 0, screenWidth - i * 5, screenHeight);
            delay(50);
            repaint();
        }
    }

    /** Задержка приложения на указанный период времени.
     *  @param time Указывает время ожидания в миллисекундах.
     */
    public final void delay(int time) {
        // Every pause, including each animation tick, first asks for a garbage collection and then
        // sleeps.
        try {
            System.gc();
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // An interrupted sleep shows the exception on screen and ends the application through
            // exitGame.
            g.setColor(0xFA0606);
            g.drawString("Sorry, restart please program!", 10, screenHeight / 2, 0);
            g.drawString(e.toString(), 10, screenHeight / 2 + 10, 0);
            repaint();
            exitGame();
        }
    }

    
    /**
     * '5' or key code -4 ends character choice, and -1 opens a pause GameMenuCanvas. LEFT picks
     * gender 0, the girl drawn on the left, and RIGHT picks gender 1; both zero the two sprite
     * offsets so the chosen sheet starts from its beginning.
     */
    public final void handleIntroKey(int key) {
        if (key == -4 || key == '5') {
            inIntroScreen = false;
            loopDone      = true;
        }
        if (key == -1) {   // Вызов меню паузы
            pauseMenu = new GameMenuCanvas(display, true, this);
            pauseMenu.startThread();
            display.setCurrent(pauseMenu);
        }

        int gameAction = getGameAction(key);
        if (gameAction == LEFT) { gender = 0; boyFrameOffset = 0; frameOffset = 0; }
        if (gameAction == RIGHT) { gender = 1; boyFrameOffset = 0; frameOffset = 0; }
    }

    /**
     * '5' or key code -4 ends name entry, and -1 opens the pause menu. UP and DOWN cycle the
     * letter under the 1-based cursor, and LEFT and RIGHT move the cursor with wrap-around.
     */
    public final void handleNameKey(int key) {
        if (key == -4 || key == '5') {
            nameEntryMode = false;
            loopDone      = true;
        }
        if (key == -1) {
            pauseMenu = new GameMenuCanvas(display, true, this);
            pauseMenu.startThread();
            display.setCurrent(pauseMenu);
        }



        switch (getGameAction(key)) {
            case UP:
                // From a space, UP gives ' ' + 1 = '!', which jumps to U+0410. It then runs up to
                // U+042F, and the next step, U+0430, wraps back to a space. Later positions work
                // the same way over U+0430..U+044F, with U+0450 wrapping to a space.
                nameChars[cursorPos-1]++;
                if(cursorPos==1) {
                    /* Первая буква: пробел и заглавные А-Я */
                    if(nameChars[cursorPos-1]=='\u0430') nameChars[cursorPos-1]=' ';
                    else if(nameChars[cursorPos-1]=='!') nameChars[cursorPos-1]='\u0410';
                } else {
                    /* Остальные буквы: пробел и строчные а-я */
                    if(nameChars[cursorPos-1]=='\u0450') nameChars[cursorPos-1]=' ';
                    else if(nameChars[cursorPos-1]=='!') nameChars[cursorPos-1]='\u0430';
                }
                break;
            case DOWN:
                // DOWN mirrors this. A space minus one is U+001F, which jumps to the last letter
                // of the range. Stepping below the first letter lands on the code point just under
                // it, which becomes a space again.
                nameChars[cursorPos-1]--;
                if(cursorPos==1) {
                    if(nameChars[cursorPos-1]=='\u040f') nameChars[cursorPos-1]=' ';
                    else if(nameChars[cursorPos-1]=='\u001f') nameChars[cursorPos-1]='\u042f';
                } else{
                    if(nameChars[cursorPos-1]=='\u042f') nameChars[cursorPos-1]=' ';
                    else if(nameChars[cursorPos-1]=='\u001f') nameChars[cursorPos-1]='\u044f';
                }
                break;
            case LEFT:
                // cursorPos runs from 1 to nameLength: LEFT from 1 goes to 7 and RIGHT from 7 goes
                // to 1.
                if (--cursorPos <= 0) {
                    cursorPos = nameLength;
                }
                break;

            case RIGHT:
                if (++cursorPos >= (nameLength + 1)) {
                    cursorPos = 1;
                }
                break;
        }
    }

    /**
     * Checks the mode flags in this fixed order and passes the key only to the first one set; with
     * no flag set the key is ignored.
     */
    @Override
    public final void keyPressed(int key) {
        if (inIntroScreen) {
            handleIntroKey(key);
            return;
        }
        if (nameEntryMode) {
            handleNameKey(key);
            return;
        }
        if (answerSelectMode) {
            handleAnswerKey(key);
            return;
        }
        if (conversationMode) {
            handleDialogKey(key);
            return;
        }
        if (levelSelectMode) {
            handleLevelKey(key);
            return;
        }
    }


    /**
     * Digit keys choose an answer directly, and cursor keys move selectedAnswer or confirm it with
     * FIRE. The selection loop ends only on a valid choice.
     */
    public final void handleAnswerKey(int key) {
        switch (key) {
            case '1': chosenAnswer = 1; break;
            case '2': chosenAnswer = 2; break;
            case '3': chosenAnswer = 3; break;
            case '4': chosenAnswer = 4; break;
            case '5': chosenAnswer = 5; break;
        }

        // Cursor keys are read only when no digit has chosen an answer and the key code is not -1.
        if (chosenAnswer == -1 && key != -1) {
            switch (getGameAction(key)) {
                case UP:
                    // UP from the first row wraps to the last row, answerCount - 1, and DOWN from
                    // the last row wraps to 0.
                    if (selectedAnswer != 0) selectedAnswer--;
                    else                   selectedAnswer = (byte)(answerCount - 1);
                    break;
                case DOWN:
                    if (selectedAnswer != answerCount - 1)  selectedAnswer++;
                    else selectedAnswer = 0;
                    break;
                case FIRE:
                    // Converts the 0-based cursor row to the 1-based answer number compared with
                    // correctAnswer.
                    chosenAnswer = (byte)(selectedAnswer + 1);
                    break;
            }
        }

        // An answer is accepted only in 1..answerCount and only once a question is loaded. With
        // three answers, '5' sets 5, is rejected and reset to -1, while '2' ends the loop.
        if (chosenAnswer > answerCount || chosenAnswer <= 0 || correctAnswer == 0) {
            // A digit past the last answer is dropped, so the cursor keys work again.
            if (chosenAnswer > answerCount) chosenAnswer = -1;
            return;
        }
        answerSelectMode = false;
        loopDone         = true;
    }

    /**
     * UP and DOWN wrap menuChoice within 1..3, and FIRE ends the menu loop for the point check in
     * showFinalScores.
     */
    public final void handleLevelKey(int key) {
        switch (getGameAction(key)) {
            case UP:
                --menuChoice;
                if (menuChoice == 0) menuChoice = 3;
                break;
            case DOWN:
                ++menuChoice;
                if (menuChoice == 4) menuChoice = 1;
                break;
            case FIRE:
                loopDone       = true;
                levelSelectMode = false;
                break;
        }
    }


    /**
     * Ends a conversation scene on '5' or key code -4. While code entry is on, digit keys also
     * build codeInput, '0' empties it, and '5' is not collected. '1' opens the pause menu as well,
     * so with code entry on it both appends and opens the menu.
     */
    public final void handleDialogKey(int key) {
        if (key == '5') {
            conversationMode = false;
            loopDone         = true;
        }
        if (codeEntryEnabled) {
            switch (key) {
                case '1': codeInput += "1"; break;
                case '2': codeInput += "2"; break;
                case '3': codeInput += "3"; break;
                case '4': codeInput += "4"; break;
                case '6': codeInput += "6"; break;
                case '7': codeInput += "7"; break;
                case '8': codeInput += "8"; break;
                case '9': codeInput += "9"; break;
                case '0': codeInput = "";   break;
            }
        }
        if (key == -4) {
            conversationMode = false;
            loopDone         = true;
            return;
        }
        if (key == -1) {   // Вызов меню паузы
            // A new pause menu is built on every press; its thread starts before it takes the
            // display.
            pauseMenu = new GameMenuCanvas(display, true, this);
            pauseMenu.startThread();
            display.setCurrent(pauseMenu);
            return;
        }
        if (key == '1') {  // Другой способ вызвать GameMenuCanvas
            pauseMenu = new GameMenuCanvas(display, true, this);
            pauseMenu.startThread();
            display.setCurrent(pauseMenu);
        }
    }

    /** Загрузка вопросов из файла.
     *  @param fileStream Входной поток для чтения файла.
     */
    public final void loadQuestions(InputStream fileStream) throws IOException {
        /* Буфер с начальной ёмкостью, равной числу доступных байт */
        StringBuffer buf = new StringBuffer(fileStream.available());

        /* Обрабатываем байт, затем переходим к следующему */
        int nextByte;
        // Reads one byte at a time until read returns -1. Each byte is XORed with 0x57 and then
        // mapped from Windows-1251 to a char.
        while ((-1) != (nextByte = fileStream.read())) {
            /* получаем символ */
            char ch = (char) nextByte;
            /* декодируем данные. */
            ch ^= 0x57;
            /* Перевод символа из Windows-1251 в Unicode */
            if (ch > 191) {
                // Codes 192..255 map to U+0410..U+044F by adding 848; for example 192 becomes
                // 1040, the Cyrillic capital A. Codes below 128 pass through unchanged.
                ch += 848;
            } else if (ch >= 128) {
                if (ch == 184) {
                    /* Если ё, то преобразуем в нужный код */
                    ch = 1105;
                } else if (ch == 168) {
                    /* Если Ё, аналогично заменяем отсутствующий код */
                    ch = 1025;
                } else {
                    /* если спец символ, то заменяем ? */
                    ch = '?';
                }
            }

            /* Добавляем символ к общей строке */
            buf.append(ch);
        }
        fileStream.close();
        // Holds the whole course as one string; loadNextQuestion cuts single questions out of it
        // by their tags.
        questionData = buf.toString();

        /* После чтения всех символов, в конце ищется последний вопрос, после < идет его номер,
           этот номер представлен как строка значит его нужно преобразовать в число, Integer.parseInt() */
        questionTotal = Integer.parseInt(questionData.substring((questionData.lastIndexOf('<') + 1), questionData.lastIndexOf('>')));
        // If the text ends with a block tagged <25>, questionTotal is 25. A non-number between the
        // last '<' and '>' makes parseInt throw NumberFormatException, which the caller in run
        // catches.
        questionUsed = new boolean[questionTotal];
        for (int i = 0; i < questionTotal; ++i) {
            questionUsed[i] = false;
        }

    }

    public final void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Загрузка следующего вопроса в переменные
     * questionText answerCount answerTexts correctAnswer
     * @return возвращает false если вопрос уже был задан или имеет неверный формат, иначе true
     */
    public final boolean loadNextQuestion() {
        //Drop counters
        answerCount = 5;
        // answerCount is reset to the maximum, and correctAnswer to 0, because the parsing below
        // only lowers the first and only sets the second when a marker is found.
        correctAnswer = 0;
        int startIndex = 0, endIndex = 0;
        //Select random question number
        int num = random.nextInt(questionTotal) + 1;
        // An already asked number returns false at once. run then retries the same slot, so each
        // course draws questions without repeats.
        if (questionUsed[num - 1]) { return false; } else { questionUsed[num - 1] = true; }
        //Localise data
        startIndex = questionData.indexOf("<" + num + ">", 0);
        // The block of question n runs from its <n> tag up to the <n+1> tag; only the last
        // question, which has no following tag, runs to the end of the text.
        endIndex = questionData.indexOf("<" + (num + 1) + ">", 0);
        String questionBlock;
        try {
            if (endIndex != (-1)) {
                questionBlock = questionData.substring(startIndex, endIndex);
            } else {
                // Any other question without a following tag is reported as a format error for
                // three seconds.
                if (num != questionTotal) {
                    g.setColor(0xD5D5D3);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFA0606);
                    g.drawString("Sorry, dont find " + (num + 1) + " question or", 5, screenHeight / 2, 0);
                    g.drawString("incorrect format!", 5, screenHeight / 2 + 10, 0);
                    repaint();
                    delay(3000);
                    return false;
                }
                questionBlock = questionData.substring(startIndex);
            }
        } catch (StringIndexOutOfBoundsException sioob) {
            // A missing <n> tag makes indexOf return -1, which makes substring throw and lands
            // here.
            g.setColor(0xD5D5D3);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFA0606);
            g.drawString("Sorry, dont find " + num + " question or", 5, screenHeight / 2, 0);
            g.drawString("incorrect format!", 5, screenHeight / 2 + 10, 0);
            g.drawString(sioob.toString(), 0, screenHeight / 2 + 20, 0);
            repaint();
            delay(3000);
            return false;
        }
        //Clear data
        questionBlock = questionBlock.replace('\n', ' ');
        //Set question text
        questionText = questionBlock.substring(questionBlock.indexOf(">") + 1, questionBlock.indexOf("{"));

        //Detect correct answer
        int startCorrectAns = questionText.length();
        // Answers are introduced by "{ }", and the correct one by "{*}". The search starts inside
        // the question text and looks at the character after each '{'. In "<3>Q?{ }A{*}B{ }C", the
        // second brace is followed by '*', so correctAnswer is 2.
        for (int i = 0; i < answerCount; i++) {
           
            startCorrectAns = questionBlock.indexOf("{", startCorrectAns) + 1;    
            //Set correct      
            if (questionBlock.charAt(startCorrectAns) == '*') {
                // Replacing '*' with a space turns "{*}" into "{ }", so the split below treats
                // every answer alike.
                correctAnswer = (byte) (i + 1);
                //clear star
                questionBlock = questionBlock.replace('*', ' ');
                break;
            }
        }
        // No marker among the first five braces means the question cannot be scored, so it is
        // rejected.
        if (correctAnswer == 0) {
            g.setColor(0xD5D5D3);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFA0606);
            g.drawString("Sorry, dont find correct answer", 5, 10, 0);
            g.drawString("in " + num + " question!", 5, 20, 0);
            repaint();
            delay(3000);
            return false;
        }
       

        // Continuing the example, the split yields A, B and C. No "{ }" follows C, so C takes the
        // rest of the block and answerCount becomes 3. With more than five markers, the fifth
        // answer ends at the sixth marker and answerCount stays 5.
        startIndex = questionText.length();
        for (byte i = 0; i < answerCount; i++) {

            startIndex = questionBlock.indexOf("{ }", startIndex) + 3;

            if (questionBlock.indexOf("{ }", startIndex) == -1) {
                answerTexts[i] = questionBlock.substring(startIndex);
                answerCount = (byte) (i + 1);
                break;
            }
            answerTexts[i] = questionBlock.substring(startIndex, questionBlock.indexOf("{ }", startIndex));

        }
        // A question with fewer than two answers is rejected with a message.
        if (answerCount < 2) {
            g.setColor(0xD5D5D3);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFA0606);
            g.drawString("Sorry, number of answer < 2", 5, 10, 0);
            g.drawString("Question " + num + " is incorrect!", 5, 20, 0);
            repaint();
            delay(3000);
            return false;
        }

        // Trimming removes the spaces left by the newline replacement and by the marker text
        // around each part.
        questionText = questionText.trim();
        for (byte i = 0; i < answerCount; i++) {
            answerTexts[i] = answerTexts[i].trim();
        }

        return true;
    }

    /** Основной игровой цикл. */
    public final void run() {
        // Drives the whole game in order: optional character and name choice, the opening dean
        // scene, courses 1 to 5 with their questions, the graduation and dean scenes, and the
        // weapon menu.
        int loopFrames = 0;

        // Character choice and name entry run only for a fresh game, at stage 0 with no name set
        // yet.
        if (courseStage == 0 && playerName.equals("")) {
            /** Ввод игроком своего имени - нужно только в начале игры */
            /* Переменные сдвига при анимации поворота для мужчины/девушки */
            loopFrames = 0;
            boyFrameOffset = 0;
            frameOffset = 0;
            loopDone = false;
            // Keys go to handleIntroKey until '5' or -4 sets loopDone.
            inIntroScreen = true;
            /* Загрузка заставок, требуемых на 1 этапе - начало игры */
            boyImage = renderer.loadImage("/Boy_3.png");
            girlImage = renderer.loadImage("/Girl_3.png");
            tipImage = renderer.loadImage("/Viberete_geroja.png");
            background = renderer.loadImage("/Choice_pers.png");

            /* Заставка с прорисовкой персонажей в цикле */
            while (!loopDone) {
                drawCharacterPreview(loopFrames);

                repaint();
                delay(150);
                loopFrames++;
            }

            /* Ввод имени */
            loopDone = false;
            // Set before enterName so that keys reach handleNameKey, and cleared right after it
            // returns.
            nameEntryMode = true;
            enterName();
            nameEntryMode = false;
            playerName = String.valueOf(nameChars);
            // A name of seven spaces falls back to a default; any other name is trimmed, so "Ан
            // " becomes "Ан".
            if (this.nameChars[0] == ' ' && this.nameChars[1] == ' ' 
                    && this.nameChars[2] == ' ' && this.nameChars[3] == ' ' 
                    && this.nameChars[4] == ' ' && this.nameChars[5] == ' ' && this.nameChars[6] == ' ') {
                playerName = "Аноним";
            } else {
                playerName = playerName.trim();
            }
            /* Освобождение ресурсов */
            boyImage = null;
            girlImage = null;
            background = null;
            loopDone = false;

        }

        /* Определение префикса имени */
        if (gender == 1) {
            // The chosen gender's frame counts and sizes are copied into the shared static tables,
            // which showCourseStart reads through spriteNumber - 1.
            personaPrefix = "/Boy_";
            for (int i=0; i<4; i++)     frameCounts[i] = frameCountsBoy[i];
            frameWidth[0]=93; frameWidth[1]=109; frameWidth[2]=51; frameWidth[3]=116;
            frameHeight[0]=155; frameHeight[1]=155; frameHeight[2]=159; frameHeight[3]=140;

        } else if (gender == 0) {
            personaPrefix = "/Girl_";
            for (int i=0; i<4; i++)   frameCounts[i] = frameCountsGirl[i];
            frameWidth[0]=73; frameWidth[1]=125; frameWidth[2]=73; frameWidth[3]=147;
            frameHeight[0]=140;frameHeight[1]=141; frameHeight[2]=160; frameHeight[3]=110;
            
        }

        /* Первая заставка с деканом */
        if (courseStage == 0) {
            // The opening scene runs only at stage 0 and leaves courseStage at 1 for the course
            // loop.
            Image endUpImage = renderer.loadImage("/End_Up.png");
            Image endDownImage = renderer.loadImage("/End_Down.png");
            /* Загрузка и прорисовка общей компоновки для разговоров */
            deanImage = renderer.loadImage("/Dek_1.png");
            personaStat = renderer.loadImage("/Pers_stat.png");

            renderer.drawImageSafe(endUpImage, 0, 0);
            renderer.drawClipped(deanImage, 85, 40, 180, 45, 102);
            renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));

            /* Прорисова статического изображения игрока */
            if (personaPrefix == "/Girl_") {
                renderer.drawClipped(personaStat, 0, 55, 55, 55, 160);
            } else if (personaPrefix == "/Boy_") {
                renderer.drawClipped(personaStat, 0, 55, 0, 55, 160);
            }
            /* Стартовый текст диалога */
            showSpeech(0, 100, 130, 3,
                    "Добро пожаловать в университет. Надеюсь, Вы получите массу удовольствия от учебы в нашем университете!");
            repaint();
            deanImage = null;
            /* Включение ввода кода на время ожидания клавиши */
            codeEntryEnabled = true;
            // Code entry is on only during this wait, so only digits typed here reach codeInput;
            // drawQuestion compares it on every redraw.
            waitForKey();
            /* Отключение проверки кода */
            codeEntryEnabled = false;
            loopDone = false;

            /* Анимация декана */
            conversationMode = true;
            deanImage = renderer.loadImage("/Dek_2.png");
            frameOffset = 0;
            loopFrames = 0;

            // Same animated dean loop as in showDeanDialog for stages 4 and 5, with the bubble
            // from tick 4 and the laugh on tick 5.
            while (!loopDone) {
                 if (replayRequested) {
                    loopFrames = 0;  // сброс анимации
                    frameOffset  = 0;
                    replayRequested = false;
                }
                renderer.drawImageSafe(endUpImage,0,0);
                renderer.drawImageSafe(endDownImage, 0, (screenHeight - endDownImage.getHeight()));

                if (loopFrames > 3) {
                    renderer.drawSpeechBubble(10, 90, 110, 1,
                            "Наехало умников! Ну, ничего, все равно вылетишь на первом же экзамене.");
                }

                renderer.drawClipped(deanImage, 0, 10, frameOffset, 73, 70);

                if ((loopFrames % (frameCountsDean[1] - 1)) == 0) {
                    frameOffset = 0;
                }
                frameOffset += 73;

                renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
                renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);

                if (loopFrames == 5) {
                    renderer.playSound("/Laugh.wav", 2, 3); 
                }
                repaint();
                delay(150);
                ++loopFrames;
            }
            /* Остановка всех звуков и музыки*/
            renderer.stopMusic();
            deanImage = null;
            delay(20);
            courseStage = 1;
            
        }

        // One pass per course. A failed course is repeated, because showCourseResult lowers
        // courseStage before the increment below.
        while (courseStage <= 5) {

            showCourseStart();
            background = renderer.loadImage("/background.png");

            /* Чтение файла с вопросами курса */
            String address = "/Res" + courseStage + ".txt";
            // getResourceAsStream returns null for a missing resource, and loadQuestions then
            // throws. Any exception shows help text for five seconds and ends the application.
            InputStream dataInputStream = getClass().getResourceAsStream(address);
            try {
                loadQuestions(dataInputStream);
            } catch (Exception e) {
                g.setColor(0xFA0606);
                g.drawString("Sorry, file " + address + " is incorrect!", 5, 10, 0);
                g.drawString("What to do:", 5, 25, 0);
                g.drawString("1. Check the numbering of last", 5, 40, 0);
                g.drawString("question.", 5, 50, 0);
                g.drawString("2. Check the correctness and ", 5, 65, 0);
                g.drawString("presence of this file.", 5, 75, 0);
                g.drawString(e.getClass().getName(), 5, 90, 0);
                repaint();
                delay(5000);
                exitGame();

            }

            // Reveals the background.png loaded above for the question screens.
            fadeOut();
            renderer.playSound("/Kurs.mid", 1, -1); 
            

            /* Пять вопросов курса */
            for (questionIndex = 1; questionIndex <= 5; ++questionIndex) {
                 // When set, the course music restarts before the next question.
                 if (replayRequested) {
                    renderer.playSound("/Kurs.mid", 1, -1); 
                    replayRequested = false;
                }
                /* Если вопрос уже был задан или неверен, берём другой */
                if (!loadNextQuestion()) {
                    // A rejected question does not use up a slot: questionIndex is stepped back,
                    // so the loop asks for the same position again.
                    questionIndex--;
                    continue;
                }
                loopDone = false;
                answerSelectMode = true;
                // Each question starts with the cursor on the first answer.
                selectedAnswer = 0;

                // drawQuestion repaints the full screen every 200 ms, so the marker follows the
                // cursor changes made by handleAnswerKey.
                while (!loopDone) {
                    drawQuestion();
                    g.setColor(0x2D0593);
                    g.drawString(courseStage + " КУРС. " + questionIndex + " ВОПРОС.", 20, 10, 0);
                    
                    drawProgress();
                    repaint();
                    delay(200);
                }
                showAnswerFeedback();
            }

            /* Освобождение ресурсов */
            background = null;
            professorImage = null;
            personaStat = null;

            /* Вызов сборщика мусора */
            System.gc();
            // Must come before the increment, because on a failure it lowers courseStage so the
            // increment repeats the course.
            showCourseResult();
            renderer.stopMusic();
            courseStage++;
        }

        /* Подведение итогов */
        /* Загрузка заставки задника */
        background = renderer.loadImage("/Stage_2.png");

        // Graduation scene, drawn after courseStage has passed 5.
        personaStat = renderer.loadImage("/Pers_stat.png");

        /* Общая компоновка для разговоров */
        renderer.drawImageSafe(background, 0, 0);

        /* Прорисовка нужных изображений */
        renderer.drawClipped(renderer.loadImage("/Prof_1.png"), screenWidth - 50, 50, 392, 56, 150);
        // Prof_1 is cut at offset 392, seven widths of 56, and Prof_2 at offset 0.
        renderer.drawClipped(renderer.loadImage("/Prof_2.png"), screenWidth - 110, 50, 0, 105, 171);

        /* Прорисование персонажа и последующие разговоры */
        if (personaPrefix == "/Girl_") {
            renderer.drawClipped(personaStat, 0, 55, 55, 55, 160);
        } else if (personaPrefix == "/Boy_") {
            renderer.drawClipped(personaStat, 0, 55, 0, 55, 160);
        }

          
        
        showSpeech(0, 0, 130, 4,
                "Поздравляем, Вы успешно окончили курс обучения в нашем университете. Теперь можете забрать свой диплом.");
        repaint();
        /* Ожидание нажатия на любую клавишу */
        waitForKey();
        /* Далее переходим на диалоговое окно с деканом */
        showDeanDialog();

        /* Создание экрана дуэли */
        duelCanvas = new DuelCanvas();

        /* Освобождение ресурсов для всех работающих объектов класса Graphics */
        professorImage = null;
        deanImage = null;
        stageImage = null;
        personaStat = null;
        background = null;
        // showFinalScores hands off to duelCanvas, which is created just above.
        showFinalScores();
        
        
    }

    /** Запуск потока приложения. */
    public final void startGame() {
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        gameThread.start();
    }



    /** Завершение приложения. */
    public final void exitGame() {
        VelraTiaMidlet.instance.notifyDestroyed();
    }

    /** Заставка с ожиданием нажатия любой клавиши. */
    public final void waitForKey() {
        /* Сигнализируем о разговорной части и что нужно выйти из цикла (по нажатию клавиши) */
        conversationMode = true;
        // Only '5' or key code -4 set loopDone through handleDialogKey, so only those keys end the
        // wait; '1' and -1 open the pause menu instead.
        loopDone = false;

        /* Показ указателей "Дальше" и "Меню" */
        renderer.drawButtonLabel("Дальше", screenWidth - 40, screenHeight - 14, (byte) 4);
        renderer.drawButtonLabel(" Меню", 0, screenHeight - 14, (byte) 4);
        repaint();
        
        /* Задержка приложения на время ожидания нажатия любой клавиши */
        while (!loopDone) {
            // Polls every 100 ms, and each poll also asks for a garbage collection through delay.
            delay(100);
        }
        /* Мы покинули заставку так что возвращаем далее обычное состояние */
        loopDone = false;
    }

    /** Прорисовка реплики с задержкой.
     *  @param offsetX Координата по ОХ откуда начинается разговор.
     *  @param offsetY Координата по OY откуда начинается разговор.
     *  @param maxW Максимальная ширина текста.
     *  @param arrowDirection Параметр оформления реплики.
     *  @param hint Текст подсказки.
     */
    public final void showSpeech(int offsetX, int offsetY, int maxW, int arrowDirection, String hint) {
        /* Задержка перед выводом каждого нового диалога */      
        repaint();
        // Repaints what the caller drew, pauses one second, then draws the bubble into the buffer
        // without repainting, so callers call repaint afterwards to show it.
        delay(1000);
        renderer.drawSpeechBubble(offsetX, offsetY, maxW, arrowDirection, hint);
    }
}

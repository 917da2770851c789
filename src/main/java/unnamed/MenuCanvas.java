/*
 * Runs the game's front menus on a thread of their own: the main menu, the saved-game stats,
 * options, sound and vibration settings, and a scrollable help viewer read from a bundled text
 * resource. Each screen draws into a 176x208 offscreen image and loops, redrawing and sleeping,
 * until keyPressed sets loading; keyPressed runs on the event thread, and paint only copies that
 * image to the screen. keyPressed sends keys to onMenuKey while menu is set and to onHelpKey while
 * waitingForKey is set, so each screen sets these flags before it loops. Screens move on by
 * calling the next screen's method directly, and run uses the ending flag to decide whether to
 * hand the display to the game. Progress lives in the record store "Level" as one record, which
 * saveGame writes and loadGame reads into the QuizCanvas fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import velratia.VelraTiaMidlet;

public final class MenuCanvas extends Canvas implements Runnable
{
    /**
     * Back buffer of the fixed 176x208 size that every screen draws into; paint copies it to the
     * display in one piece.
     */
    private Image offscreenImage;
    private Image menubckg;
    private Graphics offscreen;
    private Font plainFont, boldFont;
    /**
     * When true, a game is already running: the first main item reads Продолжить, loadGame and the
     * logo are skipped, choosing exit saves first, and run shows the game without calling
     * startGame.
     */
    public boolean canLoad;
    /**
     * Exit flag for every screen loop: screens clear it before looping, and the key handlers set
     * it to confirm a choice or to leave.
     */
    private boolean loading;
    /**
     * While true, keyPressed routes keys to onMenuKey.
     */
    private boolean menu;
    /**
     * Starts true and is cleared once the splash has been shown, so later visits to the main menu
     * skip it.
     */
    private boolean logo;

    private byte cursor;   // Позиция курсора на выбранном пункте.

    private byte linesnum;     // Количество пунктов на странице.

    /**
     * Index of the first help line on screen; onHelpKey keeps it from 0 up to lineCount - 17 when
     * there are enough lines, and resets it to 0 when the section is left.
     */
    public int yTextPos;

    /**
     * Whole decoded help resource; showHelpSection cuts single sections out of it.
     */
    private String helpText;

    /**
     * Set by loadGame when record 1 holds data; it picks the first main item, Игра (which leads to
     * the stats) or Новая игра.
     */
    public boolean exist;

    /**
     * Set by showHelpSection while it waits between redraws; it routes keys to onHelpKey, which
     * clears it so the page is redrawn.
     */
    private boolean waitingForKey;

    /**
     * Set only by the exit item; it tells run not to hand the display to the game.
     */
    private boolean ending;

    public VelraTiaMidlet midlet;
    private QuizCanvas player;

    private Thread thread;

	private FontText textPanel; // Разбивка текста на строки
    private Image title;
    /**
     * Local copies of the two audio flags that showSettings shows and toggles; each change is
     * pushed to both the game renderer and ui.
     */
    private boolean sound;
    private boolean vibro;
    private Display display;
    private UiRenderer ui;

    public MenuCanvas(Display disp, boolean load, VelraTiaMidlet mid, QuizCanvas pl)
    {
        yTextPos = 0;
        // The thread runs this object's run method, but it starts only through startThread.
        thread = new Thread(this);
        loading = false;
        waitingForKey = false;
        ending = false;
        menu = false;
        logo = true;
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        midlet = mid;
        display = disp;
        player = pl;
        canLoad = load;
        setFullScreenMode(true);
        offscreenImage = Image.createImage(176, 208);
        offscreen = offscreenImage.getGraphics();
        offscreen.setFont(plainFont);
        ui = new UiRenderer(display, offscreen);
        // The menu's audio flags start from the game renderer's, and sound and vibro are then
        // copied back from ui at the end of the constructor.
        ui.setAudioFlags(player.renderer.soundEnabled, player.renderer.effectsEnabled);
        // Placeholder text wrapped at width 171; showHelpSection rewraps real text at 166 before
        // any of it is drawn.
        textPanel = new FontText("Empty", offscreen.getFont(), 171);
        exist = false;
        sound = ui.musicEnabled;
        vibro = ui.soundEnabled;
    }

    public final void deleteSave()
    {
        try
        {
            // Opening with create set means a store always exists to delete, and it is closed
            // first because the record store API refuses to delete a store that this MIDlet still
            // has open.
            RecordStore rs = RecordStore.openRecordStore("Level", true);
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException rsnoe) {}
            RecordStore.deleteRecordStore("Level");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            // Storage failures are ignored, and the save then stays as it was.
            return;
        }
        catch (RecordStoreException rse)
        {
            return;
        }
    }

    public final void showHelpMenu()
    {
        // A missing resource gives null here, so is.available() throws and the catch below shows
        // an alert and ends the program.
        InputStream is = getClass().getResourceAsStream("/help.txt");
        try
        {
            StringBuffer sb = new StringBuffer(is.available());
            // Reads one byte at a time until read returns -1.
            for (int c = -1;  -1 != (c = is.read()); )
            {
                // Текст зашифрован XOR 0x57; кириллица в Windows-1251 переводится в Unicode
                int u = c ^ 0x57;
                // After the XOR, values 0xC0..0xFF shift by 848 into the Unicode Cyrillic block,
                // so 0xC0 (192) becomes 1040; 184 and 168 are mapped on their own; other values
                // from 128 to 191, and everything below 128, stay as they are.
                if (u > 0xBF)
                {
                    u += 848;
                }
                else if (u >= 128)
                {
                    if (u == 184)
                    {
                        u = 1105;
                    }
                    else if (u == 168)
                    {
                        u = 1025;
                    }
                }
                sb.append((char) u);
            }
            helpText = sb.toString();
            is.close();
        }
        catch (Exception e)
        {
            ui.showAlert("Sorry, file 'help.txt' is incorrect!");
            sleepFor(5000);
            exitGame();
        }
        // Three items (Правила, Управление, Назад) are redrawn every 100 ms, with the cursor item
        // selected, until FIRE sets loading.
        linesnum = 3;
        menu = true;
        loading = false;
        cursor = 1;
        ui.drawImageSafely(menubckg, 0, 0);
        ui.drawImageSafely(title, 3, 154);
        while (!loading)
        {
            if (cursor == 1)
            {
                ui.drawMenuButton(" " + " " + " " + "Правила", 10, 10, true, (byte) 7);
                ui.drawMenuButton("Управление", 10, 30, false, (byte) 7);
                ui.drawMenuButton(" " + " " + " " + " " + "Назад", 10, 50, false, (byte) 7);
            }
            else if (cursor == 2)
            {
                ui.drawMenuButton(" " + " " + " " + "Правила", 10, 10, false, (byte) 7);
                ui.drawMenuButton("Управление", 10, 30, true, (byte) 7);
                ui.drawMenuButton(" " + " " + " " + " " + "Назад", 10, 50, false, (byte) 7);
            }
            else if (cursor == 3)
            {
                ui.drawMenuButton(" " + " " + " " + "Правила", 10, 10, false, (byte) 7);
                ui.drawMenuButton("Управление", 10, 30, false, (byte) 7);
                ui.drawMenuButton(" " + " " + " " + " " + "Назад", 10, 50, true, (byte) 7);
            }
            repaint();
            sleepFor(100);
        }
        // FIRE also cleared menu, so the help section below receives its keys through
        // waitingForKey instead.
        if (cursor == 1)
        {
            showHelpSection("ПРАВИЛА");
        }
        else if (cursor == 2)
        {
            showHelpSection("УПРАВЛЕНИЕ");
        }
        else if (cursor == 3)
        {
            // Назад drops the decoded text, which is read again on the next visit to help.
            helpText = null;
            menu = true;
            loading = false;
            showOptionsMenu();
        }
    }

    public final void showMainMenu()
    {
        title = ui.loadImage("/Ubej_dekana.png");
        menubckg = ui.loadImage("/Screen.png");
        // Only at a cold start: the save is read so that exist and the player fields are filled
        // before the labels are chosen.
        if (!canLoad)
        {
            loadGame();
            if (logo)
            {
                logo = false;
                Image splashScreen = ui.loadImage("/Logo_1.png");
                offscreen.setColor(0xffffff);
                offscreen.fillRect(0, 0, 176, 208);
                ui.drawImageSafely(splashScreen, 0, 60);
                repaint();
                sleepFor(3000);
                ui.drawImageSafely(menubckg, 0, 0);
                ui.drawImageSafely(title, 3, 5);
                repaint();
                sleepFor(2000);
            }
        }
        cursor = 1;
        linesnum = 3;
        String gameName;
        // Without a save, the player's name, stage, gender and code flag are reset, so a new game
        // starts blank.
        if (!canLoad)
        {
            if (exist)
            {
                gameName = "     Игра";
            }
            else
            {
                gameName = " Новая игра";
                player.playerName = "";
                player.courseStage = 0;
                player.gender = 0;
                player.codeUnlocked = false;
            }
        }
        else
        {
            gameName = "Продолжить";
        }
        String optionsName = "    Опции";
        String exitName = "    Выход";
        ui.drawImageSafely(menubckg, 0, 0);
        ui.drawImageSafely(title, 3, 154);
        while (!loading)
        {
            if (cursor == 1)
            {
                ui.drawMenuButton(gameName, 10, 10, true, (byte) 7);
                ui.drawMenuButton(optionsName, 10, 30, false, (byte) 7);
                ui.drawMenuButton(exitName, 10, 50, false, (byte) 7);
            }
            else if (cursor == 2)
            {
                ui.drawMenuButton(gameName, 10, 10, false, (byte) 7);
                ui.drawMenuButton(optionsName, 10, 30, true, (byte) 7);
                ui.drawMenuButton(exitName, 10, 50, false, (byte) 7);
            }
            else if (cursor == 3)
            {
                ui.drawMenuButton(gameName, 10, 10, false, (byte) 7);
                ui.drawMenuButton(optionsName, 10, 30, false, (byte) 7);
                ui.drawMenuButton(exitName, 10, 50, true, (byte) 7);
            }
            repaint();
            sleepFor(100);
        }
        // The first item leads to the stats only when a save exists; otherwise, and when resuming,
        // the method returns and run starts or shows the game.
        if ((cursor == 1) && exist)
        {
            showStats();
        }
        else if (cursor == 2)
        {
            showOptionsMenu();
        }
        else if (cursor == 3)
        {
            // A running game is saved before leaving; an exit from a cold start writes nothing.
            if (canLoad)
            {
                saveGame();
            }
            ending = true;
            ui.releaseMusic();
            exitGame();
        }
        System.gc();
        sleepFor(20);
    }
    public final void showHelpSection(String section)
    {
        String help = "Error";
        try
        {
            // start is moved past the opening tag: for ПРАВИЛА (7 letters) at index 0, start
            // becomes 0 + 2 + 7 = 9, the first character after the closing bracket. If the closing
            // tag is missing, fin is -1 and substring throws, which the catch turns into an alert
            // and an exit.
            int start = helpText.indexOf("[" + section + "]");
            start += 2;
            start += section.length();
            int fin = helpText.indexOf("[/" + section + "]");
            help = helpText.substring(start, fin);
        }
        catch (Exception e)
        {
            ui.showAlert("Sorry, file 'help.txt' have incorrect formatting!");
            sleepFor(5000);
            exitGame();
        }
        // The section is rewrapped at width 166 into textPanel lines, and each line is drawn 10
        // pixels high.
        textPanel.wrap(help, plainFont, 166);
        loading = false;
        while (!loading)
        {
            // The background image is loaded again on every redraw of the page.
            ui.drawImageSafely(ui.loadImage("/background.png"), 0, 0);
            offscreen.setColor(0x909090);
            offscreen.drawLine(0, 15, 171, 15);
            offscreen.setColor(0x000000);
            offscreen.setFont(boldFont);
            offscreen.drawString(section, 35, 2, Graphics.LEFT | Graphics.TOP);
            offscreen.setFont(plainFont);
            // Up to 17 lines starting at yTextPos are drawn 10 pixels apart from y 15, so the last
            // one sits at y 175, above the arrows and the button bar.
            for (int i = 0; i <= 16; i++)
            {
                if (yTextPos + i < textPanel.lineCount)
                {
                    offscreen.drawString(textPanel.getLine(yTextPos + i), 5, i * 10 + 15, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The up arrow shows whenever the page is scrolled; the down arrow uses the same test
            // that onHelpKey uses before stepping down, so the arrows match what the keys can do.
            if (yTextPos != 0)
            {
                offscreen.setColor(0x8380FA);
                offscreen.fillTriangle(61, 199, 67, 199, 64, 193);
                offscreen.setColor(0x2B2881);
                offscreen.fillTriangle(60, 199, 66, 199, 63, 193);
            }
            if (yTextPos + 16 < textPanel.lineCount - 1)
            {
                offscreen.setColor(0x8380FA);
                offscreen.fillTriangle(61, 201, 67, 201, 64, 207);
                offscreen.setColor(0x2B2881);
                offscreen.fillTriangle(60, 201, 66, 201, 63, 207);
            }
            ui.drawButtonBar("Назад", 0, 194, (byte) 4);
            repaint();
            // Blocks until onHelpKey clears waitingForKey, so the page is redrawn only after a key
            // that scrolls or leaves.
            waitingForKey = true;
            while (waitingForKey)
            {
                sleepFor(50);
            }
        }
        System.gc();
        // Leaving the section goes back to the help menu, which reads and decodes the resource
        // again.
        showHelpMenu();
    }

    public final void showSettings()
    {
        // cursor is not reset here, so after a toggle the re-entered screen keeps the same item
        // selected; showOptionsMenu sets it to 1 on the first entry.
        linesnum = 3;
        menu = true;
        loading = false;
        String soundName = "Звук    ";
        String vibroName = "Вибро  ";
        String backName = "      Назад";
        if (sound)
        {
            soundName += "ВКЛ";
        }
        else
        {
            soundName += "ВЫКЛ";
        }
        if (vibro)
        {
            vibroName += "ВКЛ";
        }
        else
        {
            vibroName += "ВЫКЛ";
        }
        ui.drawImageSafely(menubckg, 0, 0);
        ui.drawImageSafely(title, 3, 154);
        while (!loading)
        {
            if (cursor == 1)
            {
                ui.drawMenuButton(soundName, 10, 10, true, (byte) 8);
                ui.drawMenuButton(vibroName, 10, 30, false, (byte) 8);
                ui.drawMenuButton(backName, 10, 50, false, (byte) 8);
            }
            else if (cursor == 2)
            {
                ui.drawMenuButton(soundName, 10, 10, false, (byte) 8);
                ui.drawMenuButton(vibroName, 10, 30, true, (byte) 8);
                ui.drawMenuButton(backName, 10, 50, false, (byte) 8);
            }
            else if (cursor == 3)
            {
                ui.drawMenuButton(soundName, 10, 10, false, (byte) 8);
                ui.drawMenuButton(vibroName, 10, 30, false, (byte) 8);
                ui.drawMenuButton(backName, 10, 50, true, (byte) 8);
            }
            repaint();
            sleepFor(100);
        }
        // A toggle flips the flag and then calls this method again to rebuild the ВКЛ/ВЫКЛ labels.
        if (cursor == 1)
        {
            if (sound)
            {
                sound = false;
            }
            else
            {
                sound = true;
            }
            // The sound choice goes to the game renderer and is applied at once.
            player.renderer.setSoundFlags(sound, vibro);
            ui.setAudioFlags(sound, vibro);
            showSettings();
        }
        else if (cursor == 2)
        {
            if (vibro)
            {
                vibro = false;
            }
            else
            {
                vibro = true;
            }
            player.renderer.setSoundFlags(sound, vibro);
            ui.setAudioFlags(sound, vibro);
            showSettings();
        }
        else if (cursor == 3)
        {
            helpText = null;
            menu = true;
            loading = false;
            showOptionsMenu();
        }
    }

    public final void showStats()
    {
        menu = true;
        cursor = 1;
        linesnum = 3;
        loading = false;
        // gender 0 shows Женский, 1 shows Мужской, and any other value keeps the default text.
        String gender = "Не определен";
        if (player.gender == 0)
        {
            gender = "Женский";
        }
        else if (player.gender == 1)
        {
            gender = "Мужской";
        }
        String continueName = " Продолжить";
        String newGameName = "  Новая игра";
        String backName = "     Назад";
        Image stats = ui.createBackground(162, 56);
        while (!loading)
        {
            ui.drawImageSafely(menubckg, 0, 0);
            ui.drawImageSafely(title, 3, 154);
            // The stats panel is drawn only while the first item is selected; with the other items
            // the background and title redrawn above fill that area.
            if (cursor == 1)
            {
                offscreen.setColor(0x822B00);
                offscreen.fillRect(5, 148, 166, 208);
                ui.drawImageSafely(stats, 7, 150);
                textPanel.drawText(offscreen, 0, "Имя: " + player.playerName, 10, 153);
                textPanel.drawText(offscreen, 0, "Пол: " + gender, 10, 163);
                // courseStage runs one ahead of the exams passed, so stage 3 shows 2, and stage 0
                // shows 0 rather than -1.
                if (player.courseStage != 0)
                {
                    textPanel.drawText(offscreen, 0, "Сдано экзаменов: " + (player.courseStage - 1), 10, 173);
                }
                else
                {
                    textPanel.drawText(offscreen, 0, "Сдано экзаменов: " + player.courseStage, 10, 173);
                }
                textPanel.drawText(offscreen, 0, "За курсы: ", 10, 183);
                // Index 0 holds the total and indices 1 to 5 the course scores, placed 8 pixels
                // apart from x 58 to x 90, with a period after the last one.
                textPanel.drawText(offscreen, 0, "Всего балов: " + player.correctByCourse[0], 10, 193);
                for (int i = 1; i < 6; i++)
                {
                    if (i != 5)
                    {
                        textPanel.drawText(offscreen, 0, "" + player.correctByCourse[i] + ", ", 50 + i * 8, 183);
                    }
                    else
                    {
                        textPanel.drawText(offscreen, 0, "" + player.correctByCourse[i] + ". ", 50 + i * 8, 183);
                    }
                }
                ui.drawMenuButton(continueName, 10, 10, true, (byte) 8);
                ui.drawMenuButton(newGameName, 10, 30, false, (byte) 8);
                ui.drawMenuButton(backName, 10, 50, false, (byte) 8);
            }
            else if (cursor == 2)
            {
                ui.drawMenuButton(continueName, 10, 10, false, (byte) 8);
                ui.drawMenuButton(newGameName, 10, 30, true, (byte) 8);
                ui.drawMenuButton(backName, 10, 50, false, (byte) 8);
            }
            else if (cursor == 3)
            {
                ui.drawMenuButton(continueName, 10, 10, false, (byte) 8);
                ui.drawMenuButton(newGameName, 10, 30, false, (byte) 8);
                ui.drawMenuButton(backName, 10, 50, true, (byte) 8);
            }
            repaint();
            sleepFor(100);
        }
        // Продолжить and Новая игра both return with loading set, and run then starts the game;
        // Новая игра first clears the player and deletes the save.
        if (cursor == 2)
        {
            player.playerName = "";
            player.courseStage = 0;
            player.gender = 0;
            player.codeUnlocked = false;
            for (int i = 0; i < 5; i++)
            {
                player.correctByCourse[i] = 0;
            }
            deleteSave();
            menu = false;
            loading = true;
        }
        else if (cursor == 3)
        {
            menu = true;
            loading = false;
            showMainMenu();
        }
    }

    public final void showOptionsMenu()
    {
        menu = true;
        loading = false;
        cursor = 1;
        linesnum = 3;
        String settingsName = "Настройки";
        String helpName = "  Помощь";
        String backName = "   Назад";
        ui.drawImageSafely(menubckg, 0, 0);
        ui.drawImageSafely(title, 3, 154);
        while (!loading)
        {
            if (cursor == 1)
            {
                ui.drawMenuButton(settingsName, 10, 10, true, (byte) 6);
                ui.drawMenuButton(helpName, 10, 30, false, (byte) 6);
                ui.drawMenuButton(backName, 10, 50, false, (byte) 6);
            }
            else if (cursor == 2)
            {
                ui.drawMenuButton(settingsName, 10, 10, false, (byte) 6);
                ui.drawMenuButton(helpName, 10, 30, true, (byte) 6);
                ui.drawMenuButton(backName, 10, 50, false, (byte) 6);
            }
            else if (cursor == 3)
            {
                ui.drawMenuButton(settingsName, 10, 10, false, (byte) 6);
                ui.drawMenuButton(helpName, 10, 30, false, (byte) 6);
                ui.drawMenuButton(backName, 10, 50, true, (byte) 6);
            }
            repaint();
            sleepFor(100);
        }
        // Each choice calls the next screen directly, and that screen decides where to go after
        // it.
        if (cursor == 1)
        {
            cursor = 1;
            showSettings();
        }
        else if (cursor == 2)
        {
            showHelpMenu();
        }
        else if (cursor == 3)
        {
            menu = true;
            loading = false;
            showMainMenu();
        }
        sleepFor(20);
    }

    public final void sleepFor(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ie)
        {
            // An interrupt of the menu thread writes the error onto the offscreen image, shows it
            // and ends the program.
            offscreen.setColor(0xFA0606);
            offscreen.drawString("Sorry, restart please program!", 10, 104, Graphics.LEFT | Graphics.TOP);
            offscreen.drawString(ie.toString(), 10, 114, Graphics.LEFT | Graphics.TOP);
            repaint();
            exitGame();
        }
    }

    public final void onHelpKey(int key)
    {
        // Raw key code -6 leaves the section: the scroll resets, and both the wait and the page
        // loop end.
        if (key == -6)
        {
            yTextPos = 0;
            waitingForKey = false;
            loading = true;
        }
        // UP and DOWN clear the wait even when already at a limit, so the page is redrawn
        // unchanged; any other key keeps the page waiting.
        switch (getGameAction(key))
        {
            case UP:
                if (yTextPos != 0)
                {
                    yTextPos--;
                }
                waitingForKey = false;
                break;
            case DOWN:
                if (yTextPos + 16 < textPanel.lineCount - 1)
                {
                    yTextPos++;
                }
                waitingForKey = false;
                break;
        }
    }

    /**
     * Game actions UP and DOWN move the cursor with wrap-around in 1..linesnum. With three
     * lines, UP from 1 goes to 3 and DOWN from 3 goes to 1. FIRE confirms and ends the current
     * menu loop.
     */
    public final void onMenuKey(int key)
    {
        switch (getGameAction(key))
        {
            case UP:
                cursor--;
                if (cursor == 0)
                {
                    cursor = linesnum;
                }
                break;
            case DOWN:
                cursor++;
                if (cursor == linesnum + 1)
                {
                    cursor = 1;
                }
                break;
            case FIRE:
                loading = true;
                menu = false;
                break;
        }
    }

    public final void keyPressed(int key)
    {
        // menu is tested first, so while both flags are set the key goes to menu handling.
        if (menu)
        {
            onMenuKey(key);
        }
        else if (waitingForKey)
        {
            onHelpKey(key);
        }
    }

    /**
     * Reads record 1 as written by saveGame. exist is set before parsing, so it stays true even if
     * reading then fails, and every failure is only printed. With level 6, six score bytes are
     * read; otherwise as many as level.
     */
    public final void loadGame()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Level", true);
            // An empty store, as on a first run, sets exist false; a store whose record 1 has size
            // zero leaves exist unchanged.
            if (rs.getNumRecords() != 0)
            {
                if (rs.getRecordSize(1) > 0)
                {
                    exist = true;
                    ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                    DataInputStream dis = new DataInputStream(bais);
                    player.playerName = dis.readUTF();
                    player.courseStage = dis.readByte();
                    player.gender = dis.readByte();
                    player.codeUnlocked = dis.readBoolean();
                    // Only stage 6 reads six scores; a lower stage reads that many bytes, and the
                    // rest of the six bytes saveGame always writes are left unread.
                    if (player.courseStage == 6)
                    {
                        for (int i = 0; i < 6; i++)
                        {
                            player.correctByCourse[i] = dis.readByte();
                        }
                    }
                    else
                    {
                        for (int j = 0; j < player.courseStage; j++)
                        {
                            player.correctByCourse[j] = dis.readByte();
                        }
                    }
                    dis.close();
                    bais.close();
                }
            }
            else
            {
                exist = false;
            }
        }
        catch (IOException ex)
        {
            System.out.println("IOException: " + ex);
        }
        catch (RecordStoreException ex)
        {
            System.out.println("RSException: " + ex);
        }
        catch (Exception ex)
        {
            System.out.println("Exception: " + ex);
        }
        finally
        {
            // The store is closed on every path, including after a failed read.
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            // Игнорируем исключения
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {}
        }
    }

    public final void paint(Graphics g)
    {
        // Only copies the back buffer; all drawing happens on offscreen from the menu thread.
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void run()
    {
        // Menu music starts before the first screen is built, and the arguments are passed
        // straight to ui.playSound.
        ui.playSound("/Menu.mid", 1, -1);
        loading = false;
        menu = true;
        showMainMenu();
        // ending is set only by the exit item. Reaching here without it means the player chose to
        // play, so the game screen is shown. startGame runs only when canLoad is false, so a
        // resumed game keeps its state.
        if (!ending)
        {
            waitingForKey = false;
            menu = false;
            ui.releaseMusic();
            player.replayRequested = true;
            if (!canLoad)
            {
                player.startGame();
            }
            display.setCurrent(player);
        }
        // Reached on every path out of run, after any earlier release.
        ui.releaseMusic();
    }

    /**
     * Writes the record layout that loadGame reads: UTF name, stage byte, gender byte,
     * codeUnlocked boolean and then always six score bytes; returns false on any stream or storage
     * error.
     */
    public final boolean saveGame()
    {
        RecordStore rs = null;
        try
        {
            try
            {
                // Deleting first leaves an empty store, so setRecord(1) below fails with
                // InvalidRecordIDException and addRecord creates the record; in a new store the
                // first added record gets ID 1.
                RecordStore.deleteRecordStore("Level");
            }
            catch (RecordStoreNotFoundException rsnfe) {}
            rs = RecordStore.openRecordStore("Level", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(player.playerName);
            dos.writeByte(player.courseStage);
            dos.writeByte(player.gender);
            dos.writeBoolean(player.codeUnlocked);
            for (int i = 0; i < 6; i++)
            {
                // Each score keeps only its low 8 bits, so only values from -128 to 127 come back
                // unchanged through readByte.
                dos.writeByte(player.correctByCourse[i]);
            }
            dos.flush();
            byte[] record = baos.toByteArray();
            try
            {
                rs.setRecord(1, record, 0, record.length);
            }
            catch (InvalidRecordIDException irie)
            {
                rs.addRecord(record, 0, record.length);
            }
            dos.close();
            baos.close();
            return true;
        }
        catch (IOException ex)
        {
            System.out.println("IOException: " + ex);
            return false;
        }
        catch (RecordStoreException ex)
        {
            System.out.println("RSException: " + ex);
            return false;
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            // Игнорируем исключения
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {}
        }
    }

    public final void startThread()
    {
        // A Java thread can be started only once, so this succeeds once per MenuCanvas.
        thread.start();
    }

    public final void exitGame()
    {
        try
        {
            System.gc();
            sleepFor(50);
            // notifyDestroyed returns to the caller, so the code after an exitGame call keeps
            // running; any exception here is ignored.
            midlet.notifyDestroyed();
        }
        catch (Exception ex) {}
    }
}

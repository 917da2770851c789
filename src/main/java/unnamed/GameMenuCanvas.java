/*
 * Runs the pre-game menus on their own thread and hands the display to the quiz canvas when they
 * finish. run starts the menu music and enters showGameMenu. Each menu method draws buttons into a
 * 132 by 176 offscreen image through the Renderer and repaints every 100 ms until a FIRE key sets
 * exitRequested, then acts on selectedItem, often by calling the next menu method directly, so
 * navigation nests calls rather than returning. keyPressed runs on the event thread and steers
 * those loops only through the shared fields selectedItem, exitRequested, menuActive, scrollLocked
 * and scrollOffset. The profile held in gameState is loaded from and saved to record 1 of the
 * record store "Level".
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

public final class GameMenuCanvas extends Canvas implements Runnable {
    private Renderer menuRenderer;
    private QuizCanvas gameState;
    private FontText textPanel;
    private Image titleImage;
    private Image screenImage;
    private Graphics backBuffer;
    private Image offscreenBuffer;
    /**
     * One-based index of the highlighted button, kept within 1 to menuCount by handleMenuKey.
     */
    private byte selectedItem;
    private byte menuCount;
    /**
     * Index of the first help line shown by showHelpTopic, moved by handleScroll.
     */
    public int scrollOffset = 0;
    public boolean continueGame;
    public boolean hasSave;
    private Thread loopThread;
    private Display display;
    private String helpText;
    /**
     * Set by FIRE, or by key code -1 in help, to end whichever drawing loop is running.
     */
    private boolean exitRequested;
    /**
     * True while showHelpTopic waits for a key; keyPressed passes keys to handleScroll only then,
     * and handleScroll clears it to trigger a redraw.
     */
    private boolean scrollLocked;
    /**
     * While true, keys go to handleMenuKey; FIRE clears it, so each following menu screen sets it
     * again.
     */
    private boolean menuActive;
    private boolean soundOn = true;
    private boolean vibroOn = true;
    /**
     * Lets the splash screen show only on the first showGameMenu of a session that isn't
     * continuing a game.
     */
    private boolean firstLaunch;
    private final Font plainFont;
    private final Font boldFont;

    /**
     * Needs gameState.renderer to exist, since its sound flags seed the menu renderer and, through
     * it, soundOn and vibroOn. The thread is only created here; startThread runs it. All menu
     * drawing goes to offscreenBuffer, which paint copies to the screen.
     */
    public GameMenuCanvas(Display display, boolean continueGame, QuizCanvas gameState) {
        this.loopThread = new Thread(this);
        this.exitRequested = false;
        this.scrollLocked = false;
        this.menuActive = false;
        this.firstLaunch = true;
        this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.gameState = gameState;
        this.display = display;
        this.continueGame = continueGame;
        this.setFullScreenMode(true);
        this.offscreenBuffer = Image.createImage(132, 176);
        this.backBuffer = this.offscreenBuffer.getGraphics();
        this.backBuffer.setFont(this.plainFont);
        this.menuRenderer = new Renderer(display, this.backBuffer, this.offscreenBuffer);
        this.menuRenderer.setSoundFlags(gameState.renderer.soundEnabled, gameState.renderer.effectsEnabled);
        this.textPanel = new FontText("Empty", this.backBuffer.getFont(), 127);
        this.hasSave = false;
        this.soundOn = this.menuRenderer.soundEnabled;
        this.vibroOn = this.menuRenderer.effectsEnabled;
    }
    
    /**
     * Opens the store, creating it if absent, and closes it before deleting, since RMS won't
     * delete a store that is still open; a missing store or any RMS failure is ignored.
     */
    public final void deleteSave() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("Level", true);

            try {
                if(recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ex) {
            }

            RecordStore.deleteRecordStore("Level");
        } catch(RecordStoreNotFoundException ex) {
        } catch(RecordStoreException ex) {
        }
    }

    public final void showHelp() {
        InputStream helpInput = this.getClass().getResourceAsStream("/help.txt");

        int stringLength;
        int len;
        try {
            StringBuffer input = new StringBuffer(helpInput.available());

            while(true) {
                stringLength = helpInput.read();
                len = stringLength;
                if(-1 == stringLength) {
                    break;
                }

                // Each byte is XOR 87 and then Windows-1251; map it to Unicode
                int tableChar = (char)((char)len ^ 87);
                // Values above 191 shift by 848, so 192 to 255 become 1040 to 1103, the range
                // drawText draws. Values below 128 stay as they are, 184 and 168 get their own
                // code points, and other high values become '?'.
                if(tableChar > 191) {
                    stringLength = tableChar + 848;
                } else if(tableChar < 128) {
                    stringLength = tableChar;
                } else if(tableChar == 184) {
                    stringLength = 1105;
                } else if(tableChar == 168) {
                    stringLength = 1025;
                } else {
                    stringLength = 63;
                }

                input.append((char)stringLength);
            }

            this.helpText = input.toString();
            helpInput.close();
        } catch(Exception ex) {
            this.menuRenderer.showError("Sorry, file 'help.txt' is incorrect!");
            this.pause(5000);
            this.exitGame();
        }

        // menuActive routes keys to handleMenuKey until FIRE ends the loop below.
        this.menuCount = 3;
        this.menuActive = true;
        this.exitRequested = false;
        this.selectedItem = 1;
        this.menuRenderer.drawImageSafe(this.screenImage, 0, 0);
        this.menuRenderer.drawImageSafe(this.titleImage, 2, 125);

        while(!this.exitRequested) {
            if(this.selectedItem == 1) {
                this.menuRenderer.drawMenuButton("  Правила", 10, 10, true, (byte)6);
                this.menuRenderer.drawMenuButton("Управление", 10, 30, false, (byte)6);
                this.menuRenderer.drawMenuButton("   Назад", 10, 50, false, (byte)6);
            } else if(this.selectedItem == 2) {
                this.menuRenderer.drawMenuButton("  Правила", 10, 10, false, (byte)6);
                this.menuRenderer.drawMenuButton("Управление", 10, 30, true, (byte)6);
                this.menuRenderer.drawMenuButton("   Назад", 10, 50, false, (byte)6);
            } else if(this.selectedItem == 3) {
                this.menuRenderer.drawMenuButton("  Правила", 10, 10, false, (byte)6);
                this.menuRenderer.drawMenuButton("Управление", 10, 30, false, (byte)6);
                this.menuRenderer.drawMenuButton("   Назад", 10, 50, true, (byte)6);
            }

            this.repaint();
            this.pause(100);
        }

        // The first two buttons pick a topic by its tag name in help.txt; the third drops the
        // decoded text and goes back to showMainMenu.
        if(this.selectedItem == 1) {
            this.showHelpTopic("ПРАВИЛА");
        } else if(this.selectedItem == 2) {
            this.showHelpTopic("УПРАВЛЕНИЕ");
        } else if(this.selectedItem == 3) {
            this.helpText = null;
            this.menuActive = true;
            this.exitRequested = false;
            this.showMainMenu();
        }

    }

    /**
     * Entry menu. A fresh session, with continueGame false, loads the profile first and, on the
     * very first call, shows a splash for 3 s and then the title for 2 s. The first button depends
     * on that load: with a save it leads to showProfile. Without one, the gameState fields are
     * reset and choosing it simply returns, as it also does when continuing. The nested menu calls
     * then unwind back to run, which starts or resumes the game.
     */
    public final void showGameMenu() {
        this.titleImage = this.menuRenderer.loadImage("/Ubej_dekana.png");
        this.screenImage = this.menuRenderer.loadImage("/Screen.png");
        
        //Game state load
        if(!continueGame) {
            this.loadProfile();
            
            if(this.firstLaunch) {
                this.firstLaunch = false;
                Image splashScreen = this.menuRenderer.loadImage("/Logo_1.png");
                this.backBuffer.setColor(16777215);
                this.backBuffer.fillRect(0, 0, 132, 176);
                this.menuRenderer.drawImageSafe(splashScreen, 0, 60);
                this.repaint();
                this.pause(3000);
                this.menuRenderer.drawImageSafe(this.screenImage, 0, 0);
                this.menuRenderer.drawImageSafe(this.titleImage, 2, 5);
                this.repaint();
                this.pause(2000);
            }
        }

        this.selectedItem = 1;
        this.menuCount = 3;
        String gameName;
        if(!continueGame) {
            if(this.hasSave) {
                gameName = "     Игра";
            } else {
                gameName = " Новая игра";
                this.gameState.playerName = "";
                this.gameState.courseStage = 0;
                this.gameState.gender = 0;
                this.gameState.codeUnlocked = false;
            }
        } else {
            gameName = " Продолжить";
        }

        String optionsName = "    Опции";
        String exitName = "    Выход";
        this.menuRenderer.drawImageSafe(this.screenImage, 0, 0);
        this.menuRenderer.drawImageSafe(this.titleImage, 2, 125);

        // Only the highlight differs between the branches; redrawing every 100 ms makes a key
        // handled on the event thread show within one pause.
        while(!this.exitRequested) {
            if(this.selectedItem == 1) {
                this.menuRenderer.drawMenuButton(gameName, 10, 10, true, (byte)7);
                this.menuRenderer.drawMenuButton(optionsName, 10, 30, false, (byte)7);
                this.menuRenderer.drawMenuButton(exitName, 10, 50, false, (byte)7);
            } else if(this.selectedItem == 2) {
                this.menuRenderer.drawMenuButton(gameName, 10, 10, false, (byte)7);
                this.menuRenderer.drawMenuButton(optionsName, 10, 30, true, (byte)7);
                this.menuRenderer.drawMenuButton(exitName, 10, 50, false, (byte)7);
            } else if(this.selectedItem == 3) {
                this.menuRenderer.drawMenuButton(gameName, 10, 10, false, (byte)7);
                this.menuRenderer.drawMenuButton(optionsName, 10, 30, false, (byte)7);
                this.menuRenderer.drawMenuButton(exitName, 10, 50, true, (byte)7);
            }

            this.repaint();
            this.pause(100);
        }

        if(this.selectedItem == 1 && this.hasSave) {
            this.showProfile();
        } else if(this.selectedItem == 2) {
            this.showMainMenu();
        } else if(this.selectedItem == 3) {
            // Exit saves the profile only when a game is being continued.
            if(this.continueGame) {
                this.saveProfile();
            }

            this.exitGame();
        }

        this.pause(20);
    }

    /**
     * Second-level menu with settings, help and back, each reached by a nested call. It sets its
     * own flags and selection because the previous loop left menuActive false and exitRequested
     * true.
     */
    public final void showMainMenu() {
        this.menuActive = true;
        this.exitRequested = false;
        this.selectedItem = 1;
        this.menuCount = 3;
        this.menuRenderer.drawImageSafe(this.screenImage, 0, 0);
        this.menuRenderer.drawImageSafe(this.titleImage, 2, 125);

        while(!this.exitRequested) {
            if(this.selectedItem == 1) {
                this.menuRenderer.drawMenuButton("Настройки", 10, 10, true, (byte)6);
                this.menuRenderer.drawMenuButton("  Помощь", 10, 30, false, (byte)6);
                this.menuRenderer.drawMenuButton("   Назад", 10, 50, false, (byte)6);
            } else if (this.selectedItem == 2) {
                this.menuRenderer.drawMenuButton("Настройки", 10, 10, false, (byte)6);
                this.menuRenderer.drawMenuButton("  Помощь", 10, 30, true, (byte)6);
                this.menuRenderer.drawMenuButton("   Назад", 10, 50, false, (byte)6);
            } else if (this.selectedItem == 3) {
                this.menuRenderer.drawMenuButton("Настройки", 10, 10, false, (byte)6);
                this.menuRenderer.drawMenuButton("  Помощь", 10, 30, false, (byte)6);
                this.menuRenderer.drawMenuButton("   Назад", 10, 50, true, (byte)6);
            }

            this.repaint();
            this.pause(100);
        }

        if(this.selectedItem == 1) {
            System.out.println("mainSelect == 1");
            // Reset here because showSettings keeps selectedItem across its own redraws and never
            // resets it.
            this.selectedItem = 1;
            this.showSettings();
        } else if (this.selectedItem == 2) {
            System.out.println("mainSelect == 2");
            this.showHelp();
        } else if (this.selectedItem == 3) {
            System.out.println("mainSelect == 2");
            this.menuActive = true;
            this.exitRequested = false;
            this.showGameMenu();
        }

        this.pause(20);
    }

    /**
     * Cuts the text between "[name]" and "[/name]" out of helpText, wraps it to 127 px and shows
     * it as a scrollable page until key code -1. It then reopens showHelp, which reads help.txt
     * again.
     */
    public final void showHelpTopic(String topicName) {
        int topicBegin = 0;
        int topicEnd = 0;
        String topicText = "Error";

        try {
            // Adding 2 plus the name length skips the whole opening tag; for a tag at 0 and a
            // 7-letter name, the text begins at 9. A missing closing tag gives -1, so substring
            // throws and the error branch runs.
            topicBegin = this.helpText.indexOf("[" + topicName + "]") + 2 + topicName.length();
            topicEnd = this.helpText.indexOf("[/" + topicName + "]");
            topicText = this.helpText.substring(topicBegin, topicEnd);
        } catch (Exception ex) {
            this.menuRenderer.showError("Sorry, file 'help.txt' have incorrect formatting!");
            this.pause(5000);
            this.exitGame();
        }

        this.textPanel.wrap(topicText, this.backBuffer.getFont(), 127);
        this.exitRequested = false;

        while(!this.exitRequested) {
            // The background is reloaded and the whole page redrawn on each pass.
            Image background = this.menuRenderer.loadImage("/background.png");
            this.menuRenderer.drawImageSafe(background, 0, 0);
            this.backBuffer.setColor(9474192);
            this.backBuffer.drawLine(0, 15, 127, 15);
            this.backBuffer.setColor(0);
            this.backBuffer.setFont(this.boldFont);
            this.backBuffer.drawString(topicName, 35, 2, 0);
            this.backBuffer.setFont(this.plainFont);
            Graphics textGraphics = this.offscreenBuffer.getGraphics();
            
            // Draws at most 14 lines starting from scrollOffset, 10 px apart from y 15, using font
            // row 1.
            for(int line = 0; line <= 13 && this.scrollOffset + line < this.textPanel.lineCount; ++line) {
                this.textPanel.drawText(textGraphics, 1, this.textPanel.getLine(this.scrollOffset + line), 5, line * 10 + 15);
            }

            // The up arrow shows when lines lie above; the down arrow uses the same test that
            // handleScroll uses to allow scrolling down.
            if(this.scrollOffset != 0) {
                this.backBuffer.setColor(8618234);
                this.backBuffer.fillTriangle(61, 162 + 5, 67, 162 + 5, 64, 161);
                this.backBuffer.setColor(2828417);
                this.backBuffer.fillTriangle(60, 162 + 5, 66, 162 + 5, 63, 161);
            }

            if(this.scrollOffset + 13 < this.textPanel.lineCount - 1) {
                this.backBuffer.setColor(8618234);
                this.backBuffer.fillTriangle(61, 162 + 7, 67, 162 + 7, 64, 175);
                this.backBuffer.setColor(2828417);
                this.backBuffer.fillTriangle(60, 162 + 7, 66, 162 + 7, 63, 175);
            }

            this.menuRenderer.drawButtonLabel("Назад", 0, 162, (byte)4);
            this.repaint();

            // Waits in 100 ms steps until handleScroll clears scrollLocked, so the page redraws
            // only after a key. menuActive is false here after FIRE, so keyPressed sends keys to
            // handleScroll.
            for(this.scrollLocked = true; this.scrollLocked; this.pause(100)) {
            }
        }

        this.showHelp();
    }

    /**
     * Each toggle updates both renderers and calls showSettings again to redraw with the new
     * labels. selectedItem is kept, so the highlight stays on the toggled item. Back clears
     * helpText and returns to showMainMenu.
     */
    public final void showSettings() {
        this.menuActive = true;
        this.exitRequested = false;
        this.menuCount = 3;
        String soundName;
        if(this.soundOn) {
            soundName = "Звук    ";
            soundName = soundName + "ВКЛ";
        } else {
            soundName = "Звук    ";
            soundName = soundName + "ВЫКЛ";
        }

        String vibroName;
        if(this.vibroOn) {
            vibroName = "Вибро  ";
            vibroName = vibroName + "ВКЛ";
        } else {
            vibroName = "Вибро  ";
            vibroName = vibroName + "ВЫКЛ";
        }

        String backName = "     Назад";
        this.menuRenderer.drawImageSafe(this.screenImage, 0, 0);
        this.menuRenderer.drawImageSafe(this.titleImage, 2, 125);

        while(!this.exitRequested) {
            if(this.selectedItem == 1) {
                this.menuRenderer.drawMenuButton(soundName, 10, 10, true, (byte)7);
                this.menuRenderer.drawMenuButton(vibroName, 10, 30, false, (byte)7);
                this.menuRenderer.drawMenuButton(backName, 10, 50, false, (byte)7);
            } else if(this.selectedItem == 2) {
                this.menuRenderer.drawMenuButton(soundName, 10, 10, false, (byte)7);
                this.menuRenderer.drawMenuButton(vibroName, 10, 30, true, (byte)7);
                this.menuRenderer.drawMenuButton(backName, 10, 50, false, (byte)7);
            } else if(this.selectedItem == 3) {
                this.menuRenderer.drawMenuButton(soundName, 10, 10, false, (byte)7);
                this.menuRenderer.drawMenuButton(vibroName, 10, 30, false, (byte)7);
                this.menuRenderer.drawMenuButton(backName, 10, 50, true, (byte)7);
            }

            this.repaint();
            this.pause(100);
        }

        if(this.selectedItem == 1) {
            if(this.soundOn)
                this.soundOn = false;
            else {
                this.soundOn = true;
            }

            this.gameState.renderer.setSoundFlags(this.soundOn, this.vibroOn);
            this.menuRenderer.setSoundFlags(this.soundOn, this.vibroOn);
            this.showSettings();
        } else if(this.selectedItem == 2) {
            if(this.vibroOn) {
                this.vibroOn = false;
            } else {
                this.vibroOn = true;
            }

            this.gameState.renderer.setSoundFlags(this.soundOn, this.vibroOn);
            this.menuRenderer.setSoundFlags(this.soundOn, this.vibroOn);
            this.showSettings();
        } else if(this.selectedItem == 3) {
            this.helpText = null;
            this.menuActive = true;
            this.exitRequested = false;
            this.showMainMenu();
        }

    }

    public final void showProfile() {
        this.menuActive = true;
        this.selectedItem = 1;
        this.menuCount = 3;
        this.exitRequested = false;
        String genderString = "Не определен";
        if(this.gameState.gender == 0) {
            genderString = "Женский";
        } else if(this.gameState.gender == 1) {
            genderString = "Мужской";
        }

        String continueName = " Продолжить";
        String newGameName = " Новая игра";
        String backName = "    Назад";

        // The background is redrawn on each pass, so the stats panel is visible only while the
        // first button is highlighted.
        while(!this.exitRequested) {
            this.menuRenderer.drawImageSafe(this.screenImage, 0, 0);
            this.menuRenderer.drawImageSafe(this.titleImage, 2, 125);
            if(this.selectedItem == 1) {
                this.backBuffer.setColor(8530688);
                this.backBuffer.fillRect(5, 116, 127 - 5, 176);
                Image panel = this.menuRenderer.createBackground(118, 56);
                this.menuRenderer.drawImageSafe(panel, 7, 118);
                this.textPanel.drawText(this.backBuffer, 0, "Имя: " + this.gameState.playerName, 10, 116 + 5);
                this.textPanel.drawText(this.backBuffer, 0, "Пол: " + genderString, 10, 116 + 15);
                if(this.gameState.courseStage != 0) {
                    // Once a stage is set, the passed count is courseStage - 1, so stage 3 shows
                    // 2; stage 0 shows 0.
                    this.textPanel.drawText(this.backBuffer, 0, "Сдано экзаменов: " + (this.gameState.courseStage - 1), 10, 116 + 25);
                } else {
                    this.textPanel.drawText(this.backBuffer, 0, "Сдано экзаменов: " + this.gameState.courseStage, 10, 116 + 25);
                }

                this.textPanel.drawText(this.backBuffer, 0, "За курсы: ", 10, 116 + 35);
                // Entry 0 of correctByCourse is shown as the total; entries 1 to 5 follow the
                // course label 8 px apart, starting at x 58.
                this.textPanel.drawText(this.backBuffer, 0, "Всего балов: " + this.gameState.correctByCourse[0], 10, 116 + 45);

                for(int course = 1; course < 6; ++course) {
                    if(course != 5) {
                        this.textPanel.drawText(this.backBuffer, 0, this.gameState.correctByCourse[course] + ", ", 50 + course * 8, 116 + 35);
                    } else {
                        this.textPanel.drawText(this.backBuffer, 0, this.gameState.correctByCourse[course] + ". ", 50 + course * 8, 116 + 35);
                    }
                }

                this.menuRenderer.drawMenuButton(" Продолжить", 10, 10, true, (byte)7);
                this.menuRenderer.drawMenuButton(" Новая игра", 10, 30, false, (byte)7);
                this.menuRenderer.drawMenuButton("    Назад", 10, 50, false, (byte)7);
            } else if(this.selectedItem == 2) {
                this.menuRenderer.drawMenuButton(continueName, 10, 10, false, (byte)7);
                this.menuRenderer.drawMenuButton(newGameName, 10, 30, true, (byte)7);
                this.menuRenderer.drawMenuButton(backName, 10, 50, false, (byte)7);
            } else if(this.selectedItem == 3) {
                this.menuRenderer.drawMenuButton(continueName, 10, 10, false, (byte)7);
                this.menuRenderer.drawMenuButton(newGameName, 10, 30, false, (byte)7);
                this.menuRenderer.drawMenuButton(backName, 10, 50, true, (byte)7);
            }

            this.repaint();
            this.pause(100);
        }

        // A new game resets the profile and deletes the save, then returns with the loop-ending
        // flags set, so the menus unwind and run starts a fresh game. Continue returns with
        // gameState as loaded; back reopens showGameMenu.
        if(this.selectedItem == 2) {
            this.gameState.playerName = "";
            this.gameState.courseStage = 0;
            this.gameState.gender = 0;
            this.gameState.codeUnlocked = false;

            for(int i = 0; i < 5; ++i) {
                this.gameState.correctByCourse[i] = 0;
            }

            this.deleteSave();
            this.menuActive = false;
            this.exitRequested = true;
        } else {
            if(this.selectedItem == 3) {
                this.menuActive = true;
                this.exitRequested = false;
                this.showGameMenu();
            }

        }
    }

    /**
     * Runs a garbage collection before every sleep; an interrupt paints an error on the back
     * buffer and closes the MIDlet.
     */
    public final void pause(int millis) {
        try {
            System.gc();
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            this.backBuffer.setColor(16385542);
            this.backBuffer.drawString("Sorry, restart please program!", 10, 88, 0);
            this.backBuffer.drawString(ex.toString(), 10, 88 + 10, 0);
            this.repaint();
            this.exitGame();
        }

    }

    public final void handleScroll(int keyCode) {
        if(keyCode == -1) {
            this.scrollOffset = 0;
            this.scrollLocked = false;
            this.exitRequested = true;
        }

        switch(this.getGameAction(keyCode)) {
            case UP:
                if(this.scrollOffset != 0) {
                    --this.scrollOffset;
                }

                this.scrollLocked = false;
                break;
            case DOWN:
                if(this.scrollOffset + 13 < this.textPanel.lineCount - 1) {
                    ++this.scrollOffset;
                }

                this.scrollLocked = false;
        }

    }

    /**
     * Selection wraps within 1 to menuCount. FIRE ends the current menu loop and
     * hands keys to scroll handling.
     */
    public final void handleMenuKey(int keyCode) {
        // Example with menuCount 3: UP from 1 gives 3, and DOWN from 3 gives 1.
        switch(this.getGameAction(keyCode)) {
            case UP:
                --this.selectedItem;
                if(this.selectedItem == 0) {
                    this.selectedItem = this.menuCount;
                }
                break;
            case DOWN:
                ++this.selectedItem;
                if(this.selectedItem == this.menuCount + 1) {
                    this.selectedItem = 1;
                }
                break;
            case FIRE:
                this.exitRequested = true;
                this.menuActive = false;
        }
    }

    /**
     * Menu keys take precedence over scrolling; when neither flag is set, as after run leaves the
     * menus, keys are ignored.
     */
    public final void keyPressed(int keyCode) {
        if(this.menuActive) {
            this.handleMenuKey(keyCode);
        } else if(this.scrollLocked) {
            this.handleScroll(keyCode);
        }

    }

    /**
     * Reads record 1 of store "Level". The layout is UTF name, byte stage, byte gender, boolean,
     * then score bytes: 6 of them at stage 6, otherwise one per stage. hasSave becomes true only
     * when record 1 is non-empty. Any error is printed and leaves what was already read.
     */
    public final void loadProfile() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("Level", true);

            // A store with no records, as openRecordStore creates when none exists, means no save.
            if (recordStore.getNumRecords() != 0) {
                if (recordStore.getRecordSize(1) > 0) {
                    this.hasSave = true;

                    ByteArrayInputStream dataInput = new ByteArrayInputStream(recordStore.getRecord(1));
                    DataInputStream dataInputStream = new DataInputStream(dataInput);

                    this.gameState.playerName = dataInputStream.readUTF();
                    this.gameState.courseStage = dataInputStream.readByte();
                    this.gameState.gender = dataInputStream.readByte();
                    this.gameState.codeUnlocked = dataInputStream.readBoolean();
                    int i;
                    // Score entries past the read count keep their current values. saveProfile
                    // always writes six, so for stages below 6 the trailing bytes are simply not
                    // read.
                    if (this.gameState.courseStage == 6) {
                        for (i = 0; i < 6; ++i) {
                            this.gameState.correctByCourse[i] = dataInputStream.readByte();
                        }
                    } else {
                        for (i = 0; i < this.gameState.courseStage; ++i) {
                            this.gameState.correctByCourse[i] = dataInputStream.readByte();
                        }
                    }

                    dataInputStream.close();
                    dataInput.close();
                }
            } else {
                this.hasSave = false;
            }
        } catch (IOException ex) {
            System.out.println("IOException: " + ex);
        } catch (RecordStoreException ex) {
            System.out.println("RSException: " + ex);
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
        } finally {
            try {
                if(recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }

        }
    }

    /**
     * Copies the whole offscreen image; all drawing happens there on the menu thread.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.offscreenBuffer, 0, 0, 0);
    }

    /**
     * After the menus return, both key flags are cleared so stray keys no longer reach the menu
     * handlers, and the music stops. Only a fresh session calls startGame before the quiz canvas
     * becomes current; a continued game resumes as it was. replayRequested is set in both cases.
     */
    public final void run() {
        this.menuRenderer.playSound("/Menu.mid", 1, -1);
        this.exitRequested = false;
        this.menuActive = true;
        this.showGameMenu();
        this.scrollLocked = false;
        this.menuActive = false;
        this.menuRenderer.stopMusic();
        this.gameState.replayRequested = true;
        if(!this.continueGame) {
            this.gameState.startGame();
        }

        this.display.setCurrent(this.gameState);
    }

    /**
     * Deleting the store first means record 1 doesn't exist in the new store, so setRecord throws
     * InvalidRecordIDException and addRecord creates it. The first record in a new store gets ID
     * 1, which is the one loadProfile reads. The method returns false after printing an IO or RMS
     * error, and the store is closed in finally either way.
     */
    public final boolean saveProfile() {
        RecordStore recordStore = null;

        try {
            try {
                RecordStore.deleteRecordStore("Level");
            } catch(RecordStoreNotFoundException ex) {
            }

            recordStore = RecordStore.openRecordStore("Level", true);
            
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(dataStream);
            dataOutputStream.writeUTF(this.gameState.playerName);
            dataOutputStream.writeByte(this.gameState.courseStage);
            dataOutputStream.writeByte(this.gameState.gender);
            dataOutputStream.writeBoolean(this.gameState.codeUnlocked);

            for(int i = 0; i < 6; ++i) {
                dataOutputStream.writeByte(this.gameState.correctByCourse[i]);
            }

            dataOutputStream.flush();
            byte[] recordData = dataStream.toByteArray();

            try {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } catch(InvalidRecordIDException ex) {
                recordStore.addRecord(recordData, 0, recordData.length);
            }

            dataOutputStream.close();
            dataStream.close();
            return true;
        } catch(IOException ex) {
            System.out.println("IOException: " + ex);
            return false;
        } catch(RecordStoreException ex) {
            System.out.println("RSException: " + ex);
            return false;
        } finally {
            try {
                if(recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch(RecordStoreNotOpenException ex) {
            } catch(RecordStoreException ex) {
            }

        }
    }

    /**
     * Starts run on the menu thread; this may be called once, since a Java Thread can be started
     * only once.
     */
    public final void startThread() {
        this.loopThread.start();
    }

    /**
     * Ends the application through the MIDlet instance; the menus call this on Exit and after
     * errors.
     */
    public final void exitGame() {
        VelraTiaMidlet.instance.notifyDestroyed();
    }
}

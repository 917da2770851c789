package velratia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameMenuCanvas;
import unnamed.QuizCanvas;

/**
 * The MIDlet entry point.
 * Responsible for creating the {@link GameMenuCanvas} and
 * {@link QuizCanvas} instances and starting the game.
 */
public class VelraTiaMidlet extends MIDlet {

    /** Reference to the global display. */
    private Display display = Display.getDisplay(this);

    /** The currently running MIDlet instance (used by other classes). */
    public static VelraTiaMidlet instance = null;

    /** Menu screen of the game. */
    private GameMenuCanvas screen;


    /**
     * Default constructor.
     * Stores a static reference to the MIDlet instance and
     * starts the game immediately.
     */
    public VelraTiaMidlet() {
        // Set before startGame so the static reference is already valid while the canvases are
        // built; DuelCanvas.quit calls notifyDestroyed through it.
        instance = this;
        // The menu is created and made current from the constructor, so it is on screen before
        // startApp is first called.
        startGame(0);
    }


    /**
     * Called when the application is being destroyed.
     *
     * @param unconditional true if destruction is forced;
     *                      false if the app may decline
     * @throws MIDletStateChangeException if the app wants to refuse destruction
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // screen is assigned only in startGame, so it can be null if destruction comes before that
        // call completes.
        if (screen != null) {
            screen.exitGame();
        }
    }


    /**
     * Called when the application is paused.
     * This implementation does not perform any special handling.
     */
    public final void pauseApp() {
    }


    /**
     * Start the game.
     * Creates the quiz canvas and menu canvas, starts the menu thread,
     * and shows the menu screen.
     *
     * @param unused unused integer parameter
     */
    public final void startGame(int unused) {
        // Created first because the menu canvas receives it as a constructor argument.
        QuizCanvas quiz = new QuizCanvas(display);
        screen = new GameMenuCanvas(display, false, quiz);
        screen.startThread();
        display.setCurrent(screen);
    }


    /**
     * Called when the MIDlet is started or resumed.
     * Shows the menu screen unless another screen is already current.
     *
     * @throws MIDletStateChangeException if cannot start
     */
    public final void startApp() throws MIDletStateChangeException {
        // On the first start the menu made in the constructor is current; a resume after
        // pauseApp keeps the game or pause menu that was shown.
        if (display.getCurrent() == null) {
            display.setCurrent(screen);
        }
    }
}

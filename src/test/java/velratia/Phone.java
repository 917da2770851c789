package velratia;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameMenuCanvas;
import unnamed.QuizCanvas;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, with the project's device
 * profile, and presses keys through the canvases' own keyPressed.
 */
final class Phone {
    /** Key codes that src/main/device/phone132x176/device.xml sends. */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

    private Phone() {
    }

    /** Returns the menu shown once it takes keys, after starting the MIDlet if need be. */
    static GameMenuCanvas start() {
        launch();
        return menu(null);
    }

    /** Starts the MIDlet unless this JVM already runs it, and waits for its first menu. */
    static synchronized void launch() {
        if (VelraTiaMidlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--device", "phone132x176/device.xml",
                VelraTiaMidlet.class.getName()}));
            emulator.setDaemon(true);
            emulator.start();
            waitFor("the MIDlet", () -> VelraTiaMidlet.instance != null
                && MIDletBridge.getMIDletContext(VelraTiaMidlet.instance) != null);
            menu(null);
        }
    }

    static Display display() {
        return Display.getDisplay(VelraTiaMidlet.instance);
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Waits for a menu other than previous to be shown and to run its menu loop: menuCount is set
     * once the splash is over.
     */
    static GameMenuCanvas menu(Displayable previous) {
        waitFor("a menu", () -> current() instanceof GameMenuCanvas && current() != previous
            && ((Byte) field(current(), "menuCount")) == 3);
        return (GameMenuCanvas) current();
    }

    /** Moves the highlight of the menu loop now running on m to item and selects it. */
    static void choose(GameMenuCanvas m, int item) {
        waitFor("a menu loop", () -> flag(m, "menuActive") && !flag(m, "exitRequested"));
        // The menu method sets its first item just after it raises menuActive.
        sleep(200);
        while (((Byte) field(m, "selectedItem")) != item) {
            m.keyPressed(DOWN);
        }
        m.keyPressed(SELECT);
    }

    /** Starts a game at a course the way the menu starts one from a loaded save. */
    static QuizCanvas resume(int courseStage, int... scores) {
        launch();
        QuizCanvas game = new QuizCanvas(display());
        game.playerName = "Тест";
        game.gender = 1;
        game.courseStage = (byte) courseStage;
        for (int i = 0; i < scores.length; i++) {
            game.correctByCourse[i] = (byte) scores[i];
        }
        game.replayRequested = true;
        game.startGame();
        display().setCurrent(game);
        return game;
    }

    /** Waits for the game's current speech or scene to wait for a key, then goes on. */
    static void next(QuizCanvas game) {
        waitFor("a key to be awaited", () -> flag(game, "conversationMode") && !flag(game, "loopDone"));
        game.keyPressed(SOFT_RIGHT);
    }

    /** Reads a field the object keeps to itself. */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean flag(Object o, String name) {
        return (Boolean) field(o, name);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

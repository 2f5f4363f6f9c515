import static org.junit.Assert.fail;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator, in this JVM (one per test class), and
 * drives it through the canvas' own key handlers while its frame loop runs.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the program once and waits for the main menu; later calls go back to it. */
    static synchronized void start() {
        if (FantasticFour.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "FantasticFour"});
        } else {
            run(() -> {
                FantasticFour.inGame = false;
                GameLevel.pendingLevel = -1;
                GameScreens.setScreen(1, 0);
                FantasticFour.gameState = 5;
            });
        }
        waitFor(() -> FantasticFour.gameState == 5 && GameScreens.screen == 1);
        frames(6);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!check(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out at screen " + GameScreens.screen + ", game state " + FantasticFour.gameState
                        + ", level " + GameLevel.level + ", story " + GameLevel.pendingLevel);
            }
        }
    }

    /** Reads the game's state on the display thread, so never in the middle of a frame. */
    static boolean check(BooleanSupplier condition) {
        boolean[] result = new boolean[1];
        run(() -> result[0] = condition.getAsBoolean());
        return result[0];
    }

    /** Runs code on the display thread between two frames of the loop. */
    static void run(Runnable code) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        Display.getDisplay(FantasticFour.canvas.game).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                fail("the display thread stopped");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error[0] instanceof Error) {
            throw (Error) error[0];
        } else if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            run(() -> { });
        }
    }

    static void hold(int key) {
        run(() -> FantasticFour.canvas.keyPressed(key));
    }

    static void release(int key) {
        run(() -> FantasticFour.canvas.keyReleased(key));
    }

    /** Presses and releases a key, then lets the loop run past the key debounce. */
    static void press(int key) {
        hold(key);
        frames(2);
        release(key);
        frames(4);
    }

    /** Presses keys and waits out the four updates that a new menu ignores. */
    static void menu(int... keys) {
        for (int key : keys) {
            press(key);
            frames(6);
        }
    }

    /** From the main menu: play, new game, through the intro story into level 2. */
    static void newGame() {
        menu(SELECT, SELECT);
        waitFor(() -> GameLevel.pendingLevel == 2);
        skipStory();
        waitFor(() -> GameLevel.player != null && GameLevel.pendingLevel == -1);
    }

    /** Starts level n of a new game the way the level select of the pause menu does. */
    static void level(int n) {
        run(() -> {
            GameScreens.startNewGame();
            GameLevel.level = n;
            GameLevel.pendingLevel = -1;
            GameLevel.startLevel();
            GameScreens.enterGameplay();
        });
        waitFor(() -> !GameLevel.startingUp);
    }

    /** Opens the pause menu, so the loop leaves the level alone while a test works on it. */
    static void pause() {
        run(() -> {
            GameScreens.setScreen(7, 0);
            FantasticFour.gameState = 5;
        });
    }

    /** A private static field of the program, made readable and writable. */
    static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sound slot i of the program, 0 the looping tune. */
    static Sound sound(int i) {
        try {
            return ((Sound[]) field(FantasticFour.class, "sounds").get(null))[i];
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static GameState actor(int kind) {
        for (GameState actor : GameLevel.actors) {
            if (actor != null && actor.kind == kind) {
                return actor;
            }
        }
        return null;
    }

    static void skipStory() {
        while (check(() -> GameLevel.pendingLevel != -1 && FantasticFour.gameState == 6)) {
            press(SELECT);
        }
    }
}

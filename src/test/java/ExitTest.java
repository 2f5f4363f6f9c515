/*
 * Checks the main menu's exit choice: selecting at once on screen 17 returns to the main menu,
 * while moving down first reaches closing screen 20 with the tune on, and at least four seconds
 * later the emulator's launcher takes over with the tune off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noKeepsTheProgramAndYesShowsTheClosingScreenThenEndsIt() throws InterruptedException {
        Emu.start();
        Emu.menu(Emu.UP, Emu.SELECT);
        assertEquals(17, GameScreens.screen);
        Emu.menu(Emu.SELECT);
        assertEquals(1, GameScreens.screen);
        Emu.menu(Emu.SELECT, Emu.DOWN);
        long chosen = System.currentTimeMillis();
        Emu.press(Emu.SELECT);
        Emu.waitFor(() -> GameScreens.screen == 20);
        assertTrue(Emu.sound(0).isPlaying());
        // Polls until the game stops being the current MIDlet, giving up after ten seconds.
        while (MIDletBridge.getCurrentMIDlet() == FantasticFour.canvas.game && System.currentTimeMillis() - chosen < 10000) {
            Thread.sleep(10);
        }
        assertTrue(System.currentTimeMillis() - chosen >= 4000);
        assertEquals("Launcher", MIDletBridge.getCurrentMIDlet().getClass().getSimpleName());
        assertFalse(Emu.sound(0).isPlaying());
    }
}

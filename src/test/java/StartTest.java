/*
 * Starts the emulator once for the class and checks the main menu's rows and that SELECT, DOWN and
 * the right soft key move between menus and back to the row that was left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Test
    public void introAndLoadingLeadToTheMainMenu() {
        String[] s = FantasticFour.strings;
        // The main menu's rows are strings 27, 3, 5, 6 and 9 in that order, closed by a null
        // entry.
        assertArrayEquals(new String[] {s[27], s[3], s[5], s[6], s[9], null}, GameScreens.menuItems);
        assertEquals("PLAY", s[27]);
    }

    @Test
    public void downAndSelectOpenMenusAndBackKeepsTheRow() {
        Emu.menu(Emu.SELECT);
        assertEquals(19, GameScreens.screen);
        Emu.menu(Emu.RIGHT_SOFT, Emu.DOWN, Emu.SELECT);
        assertEquals(2, GameScreens.screen);
        Emu.menu(Emu.RIGHT_SOFT);
        assertEquals(1, GameScreens.screen);
        Emu.menu(Emu.DOWN, Emu.SELECT);
        assertEquals(3, GameScreens.screen);
        Emu.menu(Emu.RIGHT_SOFT, Emu.SELECT);
        assertEquals(3, GameScreens.screen);
        Emu.menu(Emu.RIGHT_SOFT);
        assertEquals(1, GameScreens.screen);
    }
}

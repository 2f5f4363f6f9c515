/*
 * Drives the running game through Emu and checks the static state of FantasticFour, GameScreens
 * and GameLevel, the playing state of its sounds and the bytes of the ffsave record store. Input
 * comes either as key presses through Emu.press, Emu.menu and Emu.hold, or as field writes inside
 * Emu.run. screenField and setScreenField reach GameScreens fields by name through Emu.field, and
 * record reads the first record of ffsave. Changes that may take some frames are polled with
 * Emu.waitFor rather than asserted at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Pause, options, help, credits, the save record, cheats, suspend and resume, and sounds. */
public class SettingsTest {

    @Before
    public void start() {
        Emu.start();
    }

    static int screenField(String name) {
        try {
            // The field is static, so getInt takes null for the object, which reflection ignores
            // for static fields; the checked IllegalAccessException is rethrown unchecked so
            // callers, the waitFor lambdas among them, need no throws clause.
            return Emu.field(GameScreens.class, name).getInt(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void setScreenField(String name, int value) {
        try {
            Emu.field(GameScreens.class, name).setInt(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] record() throws Exception {
        // Passing true creates the store if it is missing, and record IDs in a record store start
        // at 1, so getRecord(1) reads the first record written, whose bytes 0 and 1 the tests
        // compare with the sound and vibration choices.
        RecordStore store = RecordStore.openRecordStore("ffsave", true);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void pauseContinuesAndQuitLeavesTheLevelForTheMainMenu() {
        Emu.level(2);
        Emu.press(Emu.RIGHT_SOFT);
        assertEquals(7, GameScreens.screen);
        assertEquals(5, FantasticFour.gameState);
        assertTrue(Emu.sound(1).isPlaying());
        Emu.menu(Emu.SELECT);
        assertEquals(6, FantasticFour.gameState);
        assertTrue(GameLevel.player != null);
        Emu.press(Emu.RIGHT_SOFT);
        // The pause menu is walked from its current row: UP then SELECT reaches screen 11, and
        // from there DOWN then SELECT leaves the level.
        Emu.menu(Emu.UP, Emu.SELECT);
        assertEquals(11, GameScreens.screen);
        assertFalse(Emu.sound(0).isPlaying());
        Emu.menu(Emu.DOWN, Emu.SELECT);
        // Leaving the level and restarting sound 0 are polled, so they may happen some frames
        // after the key.
        Emu.waitFor(() -> GameScreens.screen == 1);
        assertNull(GameLevel.meshCache);
        assertFalse(FantasticFour.inGame);
        Emu.waitFor(() -> Emu.sound(0).isPlaying());
    }

    @Test
    public void soundAndVibrationChoicesAreStored() throws Exception {
        // DOWN, SELECT opens screen 2, as in StartTest; the remaining keys turn sound off, which
        // must show in soundEnabled and at once in byte 0 of the save record.
        Emu.menu(Emu.DOWN, Emu.SELECT, Emu.SELECT, Emu.DOWN, Emu.SELECT);
        assertEquals(2, GameScreens.screen);
        assertFalse(FantasticFour.soundEnabled);
        assertFalse(Emu.sound(0).isPlaying());
        assertEquals(0, record()[0]);
        Emu.level(2);
        Emu.press(Emu.RIGHT_SOFT);
        assertFalse(Emu.sound(1).isPlaying());
        Emu.start();
        Emu.menu(Emu.DOWN, Emu.SELECT, Emu.SELECT, Emu.UP, Emu.SELECT);
        assertTrue(Emu.sound(0).isPlaying());
        assertEquals(1, record()[0]);
        // Vibration is set to 0 first so the two passes below step byte 1 of the record from a
        // known value, 0 to 1 and then 1 to 2.
        Emu.run(() -> FantasticFour.saveFlags[1] = 0);
        Emu.menu(Emu.DOWN, Emu.SELECT, Emu.DOWN, Emu.SELECT);
        assertEquals(1, record()[1]);
        Emu.menu(Emu.SELECT, Emu.DOWN, Emu.SELECT);
        assertEquals(2, record()[1]);
    }

    @Test
    public void highScoreShowsUntilBackAndResetClearsTheRecord() {
        // Non-default values make the reset visible: afterwards the high score, saveFlags[4] and
        // cheatsFound must read 0, 2 and 0.
        Emu.run(() -> {
            FantasticFour.saveFlags[2] = 1234;
            FantasticFour.saveFlags[4] = 5;
            FantasticFour.cheatsFound = 1;
        });
        Emu.menu(Emu.DOWN, Emu.SELECT, Emu.DOWN, Emu.DOWN, Emu.SELECT);
        assertEquals(26, GameScreens.screen);
        Emu.menu(Emu.SELECT);
        assertEquals(26, GameScreens.screen);
        Emu.menu(Emu.RIGHT_SOFT, Emu.DOWN, Emu.SELECT);
        assertEquals(24, GameScreens.screen);
        Emu.menu(Emu.DOWN, Emu.SELECT);
        assertEquals(25, GameScreens.screen);
        assertEquals(0, FantasticFour.saveFlags[2]);
        assertEquals(2, FantasticFour.saveFlags[4]);
        assertEquals(0, FantasticFour.cheatsFound);
    }

    @Test
    public void helpScrollsAndBackKeepsTheRow() {
        Emu.menu(Emu.DOWN, Emu.DOWN, Emu.SELECT, Emu.SELECT);
        assertEquals(15, GameScreens.screen);
        Emu.hold(Emu.DOWN);
        Emu.waitFor(() -> screenField("scrollOffset") >= 9);
        Emu.release(Emu.DOWN);
        Emu.menu(Emu.UP);
        // This is the double overload with a delta of 3, so it passes for any scrollOffset from 3
        // to 9.
        assertEquals(screenField("scrollOffset"), 6, 3);
        Emu.menu(Emu.RIGHT_SOFT);
        assertEquals(3, GameScreens.screen);
        // Row 0 of screen 3 is the one whose SELECT opened the help, so going back keeps the row.
        assertEquals(0, screenField("selected"));
    }

    @Test
    public void creditsScrollByAndReturnOnTheirRow() {
        // The main menu has five rows (see StartTest), so two UPs from row 0 wrap to row 4 and
        // then row 3, the row checked again after the credits end.
        Emu.menu(Emu.UP, Emu.UP, Emu.SELECT);
        assertEquals(5, GameScreens.screen);
        Emu.waitFor(() -> screenField("scrollOffset") > 10);
        // Pushing scrollOffset to 1000 skips waiting for the text to scroll off; the same push on
        // screen 6 leads to screen 1.
        Emu.run(() -> setScreenField("scrollOffset", 1000));
        Emu.waitFor(() -> GameScreens.screen == 6);
        Emu.run(() -> setScreenField("scrollOffset", 1000));
        Emu.waitFor(() -> GameScreens.screen == 1);
        assertEquals(3, screenField("selected"));
    }

    @Test
    public void theSaveRecordKeepsSettingsAndFallsBackToDefaults() throws Exception {
        Emu.run(() -> {
            FantasticFour.saveFlags[1] = 2;
            FantasticFour.saveFlags[2] = 1234567;
            FantasticFour.saveFlags[4] = 6;
            // 2097151 + 8 is 2^21 + 7, and the check below expects 7 back, so only the low 21 bits
            // of saveFlags[6] survive the round trip.
            FantasticFour.saveFlags[6] = 2097151 + 8;
            FantasticFour.saveSettings();
            FantasticFour.saveFlags = new int[8];
            FantasticFour.loadSave();
            assertEquals(2, FantasticFour.saveFlags[1]);
            assertEquals(1234567, FantasticFour.saveFlags[2]);
            assertEquals(6, FantasticFour.saveFlags[4]);
            assertEquals(7, FantasticFour.saveFlags[6]);
            try {
                RecordStore store = RecordStore.openRecordStore("ffsave", true);
                store.setRecord(1, new byte[] {1, 2}, 0, 2);
                store.closeRecordStore();
                FantasticFour.loadSave();
                assertEquals(2, FantasticFour.saveFlags[4]);
                assertEquals(0, FantasticFour.saveFlags[2]);
                // With the store deleted, loadSave must bring back the defaults and write a new
                // record, since record() then reads record 1 and expects 12 bytes.
                RecordStore.deleteRecordStore("ffsave");
                FantasticFour.saveFlags[4] = 7;
                FantasticFour.loadSave();
                assertEquals(2, FantasticFour.saveFlags[4]);
                assertEquals(12, record().length);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aNewGameOverASavedOneAsksFirstAndClearsItsProgress() {
        Emu.run(() -> {
            // A saved game makes PLAY ask first, on screen 29; the right soft key goes on to
            // screen 19, and starting the new game must store 2 and 0 over the saved 6 and 900.
            FantasticFour.saveFlags[4] = 6;
            FantasticFour.saveFlags[6] = 900;
            FantasticFour.saveSettings();
        });
        Emu.menu(Emu.SELECT, Emu.SELECT);
        assertEquals(29, GameScreens.screen);
        Emu.menu(Emu.RIGHT_SOFT);
        assertEquals(19, GameScreens.screen);
        Emu.menu(Emu.SELECT, Emu.SELECT);
        Emu.waitFor(() -> GameScreens.screen == 13);
        assertEquals(2, GameLevel.level);
        FantasticFour.loadSave();
        assertEquals(2, FantasticFour.saveFlags[4]);
        assertEquals(0, FantasticFour.saveFlags[6]);
    }

    @Test
    public void aCheatCodeMatchesOnItsLastSixKeysAndActsInPlay() {
        Emu.menu(Emu.DOWN, Emu.SELECT);
        // Going by the test name, the match is on the last six keys: cheatsFound stays 0 through
        // twelve keys that include the near miss 2 6 7 6 4 3, and rises to 1 only when the
        // thirteenth key makes the last six 2 6 7 6 4 2.
        for (int digit : new int[] {2, 6, 7, 6, 4, 3, 1, 2, 6, 7, 6, 4}) {
            Emu.press('0' + digit);
        }
        assertEquals(0, FantasticFour.cheatsFound);
        Emu.press('2');
        assertEquals(1, FantasticFour.cheatsFound);
        Emu.level(2);
        Emu.press('7');
        Emu.waitFor(() -> GameLevel.eventType == 1);
    }

    @Test
    public void aNewMenuIgnoresInputForFourUpdates() {
        Emu.pause();
        Emu.run(() -> {
            GameScreens.setScreen(1, 0);
            // After setScreen(1, 0) the key set before each of the next four updates must not act,
            // and three more updates still leave screen 1.
            for (int i = 0; i < 4; i++) {
                FantasticFour.keysPressed = 0x800;
                GameScreens.updateScreen();
            }
            for (int i = 0; i < 3; i++) {
                GameScreens.updateScreen();
            }
            assertEquals(1, GameScreens.screen);
            // The same key on the eighth update acts: within three more updates the screen becomes
            // 19, where Emu.SELECT leads from screen 1 in StartTest.
            FantasticFour.keysPressed = 0x800;
            GameScreens.updateScreen();
            FantasticFour.keysPressed = 0;
            for (int i = 0; i < 3; i++) {
                GameScreens.updateScreen();
            }
            assertEquals(19, GameScreens.screen);
        });
    }

    @Test
    public void theLevelResultsKeepTheHighestScore() {
        Emu.run(() -> {
            // handleLevelEvent keeps the higher of the high score and the level score: 100 against
            // 5000 gives 5000, then 5000 against 10 keeps 5000.
            FantasticFour.saveFlags[2] = 100;
            FantasticFour.saveFlags[6] = 5000;
            FantasticFour.saveSettings();
            GameScreens.restoreProgress();
            GameLevel.eventType = 0;
            GameScreens.handleLevelEvent();
            assertEquals(5000, FantasticFour.saveFlags[2]);
            FantasticFour.saveFlags[6] = 10;
            FantasticFour.saveSettings();
            GameScreens.restoreProgress();
            GameScreens.handleLevelEvent();
            assertEquals(5000, FantasticFour.saveFlags[2]);
        });
    }

    @Test
    public void hidingTheCanvasPausesPlayUntilAKeyIsPressed() {
        Emu.level(2);
        Emu.run(() -> FantasticFour.canvas.hideNotify());
        assertTrue(FantasticFour.waitingResume);
        assertEquals(7, GameScreens.screen);
        assertEquals(5, FantasticFour.gameState);
        assertFalse(Emu.sound(0).isPlaying());
        Emu.run(() -> FantasticFour.canvas.showNotify());
        Emu.frames(5);
        assertTrue(FantasticFour.waitingResume);
        Emu.press(Emu.SELECT);
        assertFalse(FantasticFour.waitingResume);
        assertNotEquals(6, FantasticFour.gameState);
    }

    @Test
    public void pausingTheMidletKeepsTheLevelClockAndThePowerRefill() throws Exception {
        Emu.level(3);
        Emu.waitFor(() -> GameLevel.timerActive);
        int before = GameLevel.timeLeft;
        Emu.run(() -> FantasticFour.canvas.game.pauseApp());
        assertEquals(7, GameScreens.screen);
        // Half a second passes while paused; after resuming, timeLeft must still be above before
        // minus 2000, in the clock's own units.
        Thread.sleep(500);
        Emu.run(() -> {
            try {
                FantasticFour.canvas.game.startApp();
            } catch (MIDletStateChangeException e) {
                throw new RuntimeException(e);
            }
        });
        // startApp shows the canvas again, and the emulator hides and shows it: the resume screen.
        Emu.frames(5);
        Emu.press(Emu.SELECT);
        Emu.menu(Emu.SELECT);
        Emu.waitFor(() -> FantasticFour.gameState == 6);
        Emu.frames(5);
        assertEquals(0, GameLevel.eventType);
        assertTrue(GameLevel.timeLeft > before - 2000);
        // With healthPercent at 100 the left soft key puts the player in state 6; after timeMark
        // is set to 1 the test waits for state 0 and then for healthPercent to rise above 0 again.
        Emu.run(() -> GameLevel.healthPercent = 100);
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(6, GameLevel.player.state);
        Emu.run(() -> GameLevel.timeMark = 1);
        Emu.waitFor(() -> GameLevel.player.state == 0);
        Emu.waitFor(() -> GameLevel.healthPercent > 0);
    }

    @Test
    public void theTuneStartsAtGainEighty() {
        // The Sound stub stores the gain it is given, so this reads the value the game set.
        assertEquals(80, Emu.sound(0).getGain());
        assertTrue(Emu.sound(0).isPlaying());
    }
}

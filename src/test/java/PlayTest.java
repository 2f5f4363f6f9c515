/*
 * Plays whole stretches of the game through the emulator's key handlers and frame loop, from the
 * main menu through stories, levels, saves and endings. Each test starts at the main menu, and
 * waitFor polls the shared state between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The jobs of play, each from the keys a player presses. */
public class PlayTest {

    @Before
    public void start() {
        Emu.start();
    }

    @Test
    public void newGameShowsTheIntroStoryThenPlaysLevelTwo() {
        // SELECT twice from the main menu starts a new game: screen 13, then the level-2 story in
        // game state 6.
        Emu.menu(Emu.SELECT, Emu.SELECT);
        Emu.waitFor(() -> GameScreens.screen == 13);
        Emu.waitFor(() -> GameLevel.pendingLevel == 2 && FantasticFour.gameState == 6);
        assertEquals(FantasticFour.strings[80], GameLevel.cutLine1);
        // A story keeps the frame delay while the device speed is still to be measured.
        Emu.run(() -> GameCanvas.calibrationCounter = 20);
        long start = System.currentTimeMillis();
        // Ten frames in at least 600 ms means at least 60 ms a frame on average.
        Emu.frames(10);
        assertTrue(System.currentTimeMillis() - start >= 600);
        Emu.skipStory();
        Emu.waitFor(() -> GameLevel.player != null);
        assertEquals(2, GameLevel.level);
        assertEquals(0, GameLevel.player.kind);
        assertEquals(FantasticFour.strings[20], GameCanvas.messageRight);
        // A story whose script is missing ends at once, even as the first of a session.
        Emu.run(() -> {
            GameLevel.cutsceneSprites = null;
            GameLevel.pendingLevel = 8;
            GameLevel.resultCode = 1;
            GameLevel.loadCutscene();
        });
        assertEquals(23, GameScreens.screen);
    }

    @Test
    public void thePlayerWalksJumpsAndFires() {
        Emu.level(2);
        int x = GameLevel.player.posX;
        Emu.hold(Emu.RIGHT);
        Emu.frames(5);
        Emu.release(Emu.RIGHT);
        assertTrue(GameLevel.player.posX > x);
        Emu.run(() -> {
            // Press, release and press again in one turn of the display thread; the quick second
            // tap must count as held, bit 2, the bit tick walks right on.
            FantasticFour.canvas.keyPressed(Emu.RIGHT);
            FantasticFour.canvas.keyReleased(Emu.RIGHT);
            FantasticFour.canvas.keyPressed(Emu.RIGHT);
        });
        Emu.frames(2);
        assertTrue("a quick second tap is held", Emu.check(() -> (FantasticFour.keysHeld & 2) != 0));
        Emu.release(Emu.RIGHT);
        int y = GameLevel.player.posY;
        // Holding UP until the player rises shows the jump; SELECT then fires shot 0, which must
        // leave with a positive x velocity.
        Emu.hold(Emu.UP);
        Emu.waitFor(() -> GameLevel.player.posY > y);
        Emu.release(Emu.UP);
        Emu.hold(Emu.SELECT);
        Emu.waitFor(() -> GameLevel.shots[0].state == 1);
        Emu.release(Emu.SELECT);
        assertTrue(GameLevel.shots[0].velX > 0);
    }

    @Test
    public void touchingTheExitCompletesTheLevelAndSavesTheNextOne() {
        Emu.level(2);
        Emu.run(() -> {
            // Puts the player on the exit with a bonus of 250 and lives set to 2 before the loop
            // runs again.
            GameLevel.player.posX = Emu.actor(30).posX;
            GameLevel.player.posY = 0;
            GameLevel.levelBonus = 250;
            SettingsTest.setScreenField("lives", 2);
        });
        Emu.waitFor(() -> GameLevel.eventType == 1);
        Emu.waitFor(() -> GameLevel.pendingLevel == 2);
        assertEquals(FantasticFour.strings[82], GameLevel.cutLine1);
        Emu.skipStory();
        Emu.waitFor(() -> GameScreens.screen == 23);
        Emu.waitFor(() -> GameScreens.screen == 13);
        assertEquals(3, GameLevel.level);
        // After the story and screen 23 the next level is 3; save slots 4 to 6 hold that level,
        // the 2 lives and the bonus, and slot 7 holds 1.
        assertEquals(3, FantasticFour.saveFlags[4]);
        assertEquals(2, FantasticFour.saveFlags[5]);
        assertEquals(250, FantasticFour.saveFlags[6]);
        assertEquals(1, FantasticFour.saveFlags[7]);
    }

    @Test
    public void whenTheTimeRunsOutALifeGoesAndTheLevelStartsAgain() {
        Emu.level(3);
        assertTrue(GameLevel.timerActive);
        // Level 3 runs a clock; with no time left the loop shows screen 23, and the same level
        // starts again with its clock on.
        Emu.run(() -> GameLevel.timeLeft = 0);
        Emu.waitFor(() -> GameScreens.screen == 23);
        Emu.waitFor(() -> FantasticFour.gameState == 6 && GameLevel.player != null);
        assertEquals(3, GameLevel.level);
        assertTrue(GameLevel.timerActive);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAtTheMainMenu() {
        Emu.level(3);
        Emu.run(() -> {
            // With one life saved and restored, running out of time plays the level-3 story, paged
            // until it turns into the level-1 one, and then the main menu comes back with inGame
            // off.
            FantasticFour.saveFlags[5] = 1;
            FantasticFour.saveSettings();
            GameScreens.restoreProgress();
            GameLevel.level = 3;
            GameLevel.timeLeft = 0;
        });
        Emu.waitFor(() -> GameLevel.pendingLevel == 3);
        assertEquals(FantasticFour.strings[90], GameLevel.cutLine1);
        for (int page = 0; page < 4 && !Emu.check(() -> GameLevel.pendingLevel == 1); page++) {
            Emu.press(Emu.SELECT);
        }
        assertEquals(FantasticFour.strings[124], GameLevel.cutLine1);
        Emu.skipStory();
        Emu.waitFor(() -> GameScreens.screen == 1);
        assertFalse(FantasticFour.inGame);
    }

    @Test
    public void completingLevelTenPlaysTheEnding() {
        Emu.level(10);
        // Raising the exit event directly on level 10 plays its story, then the level-11 story,
        // then screen 30, whose SELECT returns to the main menu.
        Emu.run(() -> GameLevel.triggerEvent(1, GameLevel.exitParam));
        Emu.waitFor(() -> GameLevel.pendingLevel == 10);
        Emu.skipStory();
        Emu.waitFor(() -> GameLevel.pendingLevel == 11);
        assertEquals(FantasticFour.strings[122], GameLevel.cutLine1);
        Emu.skipStory();
        Emu.waitFor(() -> GameScreens.screen == 30);
        Emu.menu(Emu.SELECT);
        Emu.waitFor(() -> GameScreens.screen == 1);
    }

    @Test
    public void continueStartsTheSavedLevel() {
        Emu.run(() -> {
            // Level 5 is saved, then memory is set back to 2, so reaching level 5 shows that
            // continue starts the saved level; its player is kind 3.
            FantasticFour.saveFlags[4] = 5;
            FantasticFour.saveSettings();
            FantasticFour.saveFlags[4] = 2;
        });
        Emu.menu(Emu.SELECT, Emu.DOWN, Emu.SELECT);
        Emu.waitFor(() -> GameLevel.pendingLevel == 5);
        Emu.skipStory();
        Emu.waitFor(() -> GameLevel.player != null);
        assertNotNull(GameLevel.actors);
        assertEquals(3, GameLevel.player.kind);
    }
}

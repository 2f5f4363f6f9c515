/*
 * Works the rules of play by hand on the display thread. Each test loads a level and opens the
 * pause menu so the frame loop leaves the actors alone. It then calls GameLevel and GameState
 * methods directly and checks the static state they leave. Positions are fixed point, so n << 10
 * is n world units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play rests on, worked on a loaded level while the pause menu holds the loop. */
public class PlayRulesTest {

    static GameState level(int n) {
        Emu.start();
        Emu.level(n);
        Emu.pause();
        return GameLevel.player;
    }

    /**
     * Parks player shot 0, live and at rest, on the target, so the one updateBullets pass meets
     * the robot without any flight.
     */
    static void shoot(GameState target) {
        GameState shot = GameLevel.shots[0];
        shot.state = 1;
        shot.kind = 10;
        shot.posX = target.posX;
        shot.posY = target.posY;
        shot.velX = 0;
        shot.velY = 0;
        GameLevel.updateBullets();
    }

    /**
     * One player tick with the keys counted as just pressed and none held, so the player does not
     * walk; the press is cleared after it.
     */
    static void tick(GameState player, int pressed) {
        FantasticFour.keysPressed = pressed;
        FantasticFour.keysHeld = 0;
        player.tick();
        FantasticFour.keysPressed = 0;
    }

    @Test
    public void thePlayerLandsOnFloorsAndStopsAtWalls() {
        GameState p = level(2);
        Emu.run(() -> {
            // One frame of time: falling from y 5, the player stops on the floor at 0 and
            // moveActor returns true; at x 579 a step right is blocked and x stays the same.
            FantasticFour.frameDelta = GameCanvas.frameDelay;
            p.posX = 0;
            p.posY = 5 << 10;
            p.velY = -20 << 10;
            assertTrue(GameLevel.moveActor(p, true));
            assertEquals(0, p.posY);
            p.posX = 579 << 10;
            p.velX = 15 << 10;
            GameLevel.moveActor(p, true);
            assertTrue(GameLevel.blockedX);
            assertEquals(579 << 10, p.posX);
        });
    }

    @Test
    public void atMostThreeShotsFlyAtOnce() {
        GameState p = level(2);
        Emu.run(() -> {
            // 0x800 is a fire bit of tick's 0x20800 mask. fire() takes the first idle slot of 0 to
            // 2, and a player tick never frees them, so the fourth press is dropped.
            for (int i = 0; i < 4; i++) {
                tick(p, 0x800);
            }
            assertEquals(1, GameLevel.shots[2].state);
            assertEquals(15, GameLevel.shots[2].kind);
            assertEquals(15, GameLevel.shots[0].kind);
        });
    }

    @Test
    public void robotsLoseHitPointsDieAndComeBackOnlyWithFlag64() {
        GameState p = level(2);
        Emu.run(() -> {
            GameState robot = Emu.actor(10);
            // Two hit points plus flag 64 give flags 8 + (2 << 8) | 64 = 584. One hit leaves 328,
            // and 328 >> 8 = 1 keeps it alive; the next leaves 72, and 72 >> 8 = 0 kills it,
            // adding one kill and the level's first 100 bonus.
            robot.extras[0] = 2;
            robot.extras[1] = 1;
            robot.buildBounds();
            robot.posX = p.posX + (100 << 10);
            int kills = GameLevel.killCount;
            shoot(robot);
            assertEquals(0, GameLevel.shots[0].state);
            assertEquals(1, robot.state);
            shoot(robot);
            assertEquals(3, robot.state);
            assertEquals(kills + 1, GameLevel.killCount);
            assertEquals(100, GameLevel.levelBonus);
            assertTrue(GameLevel.particles[0].kind > 0);
            // A backdated deadTime ends the death delay: the first pass takes the robot out (state
            // -1) and the second has it back in state 1; without flag 64 it is gone instead.
            robot.deadTime = FantasticFour.lastFrameTime - 1;
            GameLevel.updateActors();
            assertEquals(-1, robot.state);
            GameLevel.updateActors();
            assertEquals(1, robot.state);
            robot.flags &= ~64;
            shoot(robot);
            assertEquals(1, robot.state);
            shoot(robot);
            robot.deadTime = FantasticFour.lastFrameTime - 1;
            GameLevel.updateActors();
            GameLevel.updateActors();
            assertNull(Emu.actor(10));
        });
    }

    @Test
    public void aDormantRobotWakesWhenShot() {
        GameState p = level(4);
        Emu.run(() -> {
            // A kind-32 robot starts in state 0 without bit 8; once shot it is in state 1, and its
            // first init() falls through case 32, which sets bit 8.
            GameState robot = Emu.actor(32);
            robot.posX = p.posX + (100 << 10);
            shoot(robot);
            assertEquals(1, robot.state);
            assertEquals(0, robot.flags & 8);
            robot.init();
            assertEquals(8, robot.flags & 8);
        });
    }

    @Test
    public void pickupsFillEnergyOrPower() {
        GameState p = level(2);
        Emu.run(() -> {
            // With the player on the pickup, init() with extras[0] 0 refills specialEnergy and
            // removes the pickup; re-armed with extras[0] 1, it refills healthPercent.
            GameState pickup = Emu.actor(25);
            p.posX = pickup.posX;
            p.posY = 0;
            GameLevel.specialEnergy = 10;
            pickup.init();
            assertEquals(100, GameLevel.specialEnergy);
            assertEquals(-1, pickup.state);
            pickup.state = 1;
            pickup.extras[0] = 1;
            GameLevel.healthPercent = 10;
            pickup.init();
            assertEquals(100, GameLevel.healthPercent);
        });
    }

    @Test
    public void theExitTheClockAndTheKillGoalEndTheLevel() {
        GameState p = level(4);
        Emu.run(() -> {
            // While the exit is off screen, init() stores the player's offset from it, which is
            // negative here with the player to its left; touching the exit raises event 1.
            GameState exit = Emu.actor(30);
            exit.init();
            assertTrue(GameLevel.exitOffsetX < 0);
            p.posX = exit.posX;
            p.posY = 0;
            exit.init();
            assertEquals(1, GameLevel.eventType);
            GameLevel.eventType = 0;
            assertTrue(GameLevel.countdownActive);
            // One short of killGoal, updateTimers raises nothing; reaching it raises event 1. With
            // the clock on, no time left and a frameDelta of 100, it raises event 2.
            GameLevel.killCount = GameLevel.killGoal - 1;
            GameLevel.updateTimers();
            assertEquals(0, GameLevel.eventType);
            GameLevel.killCount++;
            GameLevel.updateTimers();
            assertEquals(1, GameLevel.eventType);
            GameLevel.eventType = 0;
            GameLevel.countdownActive = false;
            GameLevel.timerActive = true;
            GameLevel.timeLeft = 0;
            FantasticFour.frameDelta = 100;
            GameLevel.updateTimers();
            assertEquals(2, GameLevel.eventType);
        });
    }

    @Test
    public void powerWorksOnlyWhenFullShieldsThenDrainsAndRefills() {
        GameState p = level(2);
        Emu.run(() -> {
            // Power needs a full meter, so at 99 percent the 0x200 press stays in state 0; enemy
            // shot 3 on the player costs 10 energy, from 100 to 90.
            GameLevel.healthPercent = 99;
            tick(p, 0x200);
            assertEquals(0, p.state);
            GameState shot = GameLevel.shots[3];
            shot.state = 1;
            shot.posX = p.posX;
            shot.posY = p.posY;
            GameLevel.specialEnergy = 100;
            tick(p, 0);
            assertEquals(90, GameLevel.specialEnergy);
            GameLevel.healthPercent = 100;
            // At 100 percent the press enters state 6, whose invincibility keeps energy at 90
            // against the same shot.
            tick(p, 0x200);
            assertEquals(6, p.state);
            shot.state = 1;
            tick(p, 0);
            assertEquals(90, GameLevel.specialEnergy);
            // timeMark holds the power's time left, so a negative value has run out, and one
            // updatePlaying step ends state 6 with the meter at 0.
            GameLevel.timeMark = -GameCanvas.getDelay() / 50;
            FantasticFour.frameDelta = 100;
            GameLevel.updatePlaying();
            assertEquals(0, p.state);
            assertEquals(0, GameLevel.healthPercent);
            assertFalse(GameLevel.isInvincible);
            // tick refills as (lastFrameTime - timeMark) * 100 / getDelay(), so a whole delay
            // after the refill began reaches 100.
            FantasticFour.lastFrameTime += GameCanvas.getDelay();
            tick(p, 0);
            assertEquals(100, GameLevel.healthPercent);
        });
    }

    @Test
    public void fallingOrLosingAllEnergyBringsThePlayerBackAtTheStart() {
        GameState p = level(5);
        Emu.run(() -> {
            // tick respawns below the lowest of 0 and the second value of each four-value record
            // from pickupsStart, and -101 units lies below them in level 5; energy at 0 respawns
            // too, refilling it to 100.
            p.posX = 1100 << 10;
            p.posY = -101 << 10;
            tick(p, 0);
            assertEquals(GameLevel.spawnX, p.posX);
            assertEquals(GameLevel.spawnY, p.posY);
            assertTrue(GameLevel.respawning);
            p.posX = 0;
            GameLevel.specialEnergy = 0;
            GameLevel.respawning = false;
            tick(p, 0);
            assertTrue(GameLevel.respawning);
            assertEquals(100, GameLevel.specialEnergy);
        });
    }

    @Test
    public void theLevelCatalogReaderFindsEntriesByName() {
        level(2);
        Emu.run(() -> {
            int[] data = GameLevel.levelData;
            assertEquals(20, data[4]);
            assertEquals(data.length, GameLevel.pickupsStart + data[3] * 4);
            assertEquals(0, data[GameLevel.objectsStart]);
            // A missing catalog name yields null; the main catalog path is set back for later
            // loads in this JVM.
            ModelRenderer.setResourcePath("/XmenLvl.cat");
            assertNull(ModelRenderer.loadShorts("lev_99"));
            assertEquals(data.length, ModelRenderer.loadShorts("lev_02").length);
            ModelRenderer.setResourcePath("/Xmen.cat");
        });
    }
}

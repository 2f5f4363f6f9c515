/*
 * Runs one level of play as static state and steps it once per frame. startLevel reads the level's
 * shape entries, configuration records, actors and collision boxes, then creates the player, six
 * shots and five particles. While pendingLevel is not -1, updateFrame steps a cutscene script and
 * drawFrame draws a title card. Otherwise updateFrame runs the play state machine and drawFrame
 * draws the world through a camera that updateCamera eases every update. Coordinates are fixed
 * point with 10 fraction bits and y growing upward. Finishing or failing a level unloads it and
 * loads a cutscene, and endCutscene picks what follows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
    /**
     * The background pass of drawEntities resets these two counters. visibleCount counts entities
     * whose bounding box met the view, and primitiveCount counts the shapes drawn from them.
     */
    static int visibleCount = 0;
    static int primitiveCount = 0;   // counters
    /**
     * startLevel sets this once per level to divFixed(128 << 10, 176 << 10) = 744. updateCamera
     * multiplies it into projScale.
     */
    static int cameraZoom = 0;       // primary zoom factor for projection (Fixed)
    static boolean drawWorld = true;      // Draw the actual world
    static long timeMark = 0;        // Used by the health recharge
    static boolean levelLoaded = true;
    static boolean drawSprites = true;
    static boolean debugBoxes = false;
    static boolean debugDraw = false;
    static boolean debugCollision = false;
    static boolean debugEnemies = false;
    /**
     * Left shift that drawEntities applies to entity shape data. At 10 it turns whole units into
     * the same fixed point as camX and camY.
     */
    static int fixedShift = 10;
    static FantasticFour game;
    static Graphics gfx;
    static Random rng = new Random();
    /**
     * The two-argument constructor fills this with 256 random bytes. nextNoise and noiseScale read
     * it as a ring through noiseIndex, which wraps with & 0xFF.
     */
    static byte[] noiseTable = new byte[256];
    static int noiseIndex = 0;
    static int forcedAnim = 0;
    /**
     * World-space boxes set by updateCamera. The view* box is the visible area. The clip* box is
     * the same box widened edgeScale times about the camera, and it is used to cull entities and
     * shot targets.
     */
    static int clipRight = 0;
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipBottom = 0;
    static int viewRight = 0;
    static int viewLeft = 0;
    static int viewTop = 0;
    static int viewBottom = 0;
    /**
     * Factor from the view half-size to the clip half-size. updateCamera sets it to 3 in player
     * state 9 and to 2 in every other state.
     */
    static int edgeScale = 2;
    static int level = 1;
    /**
     * -1 while playing. Any other value means a cutscene is running, and both updateFrame and
     * drawFrame branch on it. loadCutscene also uses it as the level number in the script name.
     */
    static int pendingLevel = -1;
    /**
     * Selects the cutscene script name and what endCutscene does next. 0 starts the level, 1
     * finishes it, 2 chains to the lost script, and 3 and 4 end the game.
     */
    static int resultCode = 0;
    static boolean fullHealth = true;
    static boolean timerActive = false;
    /**
     * Milliseconds left while timerActive is set. updateTimers counts it down and drawHud shows it
     * as minutes and seconds.
     */
    static int timeLeft = 0;
    static boolean countdownActive = false;
    static int spawnTimer = 0;
    static int killGoal = 0;
    static int killCount = 0;
    static int eventType = 0;  // 1=complete,2=time up
    static int eventTimer = 0;
    static int exitParam = 0;
    static int frameCounter = 0;
    /**
     * The level's single player state, created by spawnPlayer and released by destroyPlayer. The
     * update, camera and HUD code all dereference it, so it must exist while playing.
     */
    static GameState player;
    static GameState spareSprite;
    static int spawnX = 0;
    static int spawnY = 0;
    static int startAnim = 0;
    static int timeShift = 1; // Shift to apply to lastFrameTime
    static int overlayColorA = 0;
    static int overlayColorB = 0;
    static int levelBonus = 0;
    static int spawnTimerA = 0;
    static int bonusTimer = 0;
    static int comboCount = 0;
    static int jumpBoost = 0;
    static int actorCount = 0;
    static int bgColor = 0;
    static int decayShift = 3;
    static int camX = 0; // cam center
    static int camY = 0; // camera center
    /**
     * World span, in fixed point, that the camera tries to fit on screen. updateCamera eases it
     * toward the anchors' spread and clamps it to [zoomMin, zoomMax].
     */
    static int zoomTarget = 1024;
    static int projScale = 0; // Projection Scale
    static int vertOffset = 0;
    static int shakeTimer = 0; // Cam shake timer
    /**
     * zoomLevel eases 40% of its gap toward zoomGoal on each camera update. It scales the span
     * that feeds zoomTarget, so 1024 fits the span unchanged and 2048 fits twice the span.
     * zoomBase keeps the level's configured goal.
     */
    static int zoomLevel = 0;
    static int zoomBase = 0;
    static int zoomGoal = 0;
    /**
     * Offsets into levelData. Back-layer entries start at entriesStart, front-layer entries at
     * entriesEnd, object records at objectsStart, and the four-value collision boxes at
     * pickupsStart.
     */
    static int entriesStart = 0;
    static int entriesEnd = 0;
    static int objectsStart = 0;
    static int pickupsStart = 0;
    static int alertState = 0;
    /**
     * Index in scriptBytes of the cutscene command that is being run or waited on.
     */
    static int scriptPos = 0;
    static int timerTextWidth = 0;
    static int timerTextHeight = 0;
    static int killLabelWidth = 0;
    static int killLabelHeight = 0;
    static int messageIndex = 0;
    static int specialEnergy = 0;
    static int fadeStep = 50;
    /**
     * Health as 0–100. In player states 6 and 7 it is derived from timeMark. At 100 it sets
     * fullHealth and the soft keys.
     */
    static int healthPercent = 0;
    /**
     * Cycles 0, 1, 2, 0 each time one of shots 0–2 ends, whether by a hit or by running out.
     */
    static int rotationIndex = 0;
    /**
     * Tallest ledge, 50 units, that the player can climb in one move when the vertical push is
     * larger than that frame's motion.
     */
    static int maxStepSpan = 50 << 10;
    static int baseSpeed = 180 << 10;// Fixed
    /**
     * Height of both camera anchors above the player. updateCamera overwrites both on every call
     * with 100 units, or 30 units in state 9.
     */
    static int lookAheadLow = 200 << 10;
    static int lookAheadHigh = 200 << 10;  // Fixed
    /**
     * Numerator of projScale. When zoomTarget equals minZoom, the ratio is 1024 before cameraZoom
     * is applied.
     */
    static int minZoom = 50 << 10;         // Fixed
    /**
     * In fastMode, the player's larger velocity component times this factor (3×) is added to the
     * camera's target lead.
     */
    static int speedFactor = 3 << 10;
    static int zoomMin = 75 << 10;
    static int zoomMax = 2500 << 10;       // Fixed
    public static int exitOffsetX = 0;
    public static int exitOffsetY = 0;

    // Booleans
    static boolean startingUp;
    static boolean fastMode;
    static boolean showingMessage;
    static boolean respawning;
    static boolean touchedSolid;
    static boolean blockedX;
    static boolean flagUnused;
    static boolean isInvincible;
    static boolean checkpointReached;
    static boolean hasBonus;
    static boolean hasPickup;

    static long startTime;

    static GameState extraActor;
    static boolean inGameLoop = false;
    private static boolean cutsceneDone;

    static final int[] defaultSpeeds = {15360, 15360, 15360, 15360};
    static final int[] defaultDelays = {8192, 4096, 8192, 8192};
    /**
     * Seventeen slots allocated for each level. loadMesh fills them on demand and unloadLevel
     * clears them.
     */
    static short[][] meshCache;
    /**
     * Six shots per level. updateBullets tests indices 0–2 against actors, while indices 3–5 only
     * move and age.
     */
    static GameState[] shots;
    /**
     * Five particles. Their kind is their remaining life, reduced by 8 on each world update, and
     * they are drawn only while it is positive.
     */
    static GameState[] particles;
    /**
     * One slot per object record. Configuration records leave their slot null and removed actors
     * are set to null, so every loop checks for null.
     */
    static GameState[] actors;
    static int[] anchorPoints = new int[4]; // Camera vars
    /**
     * Shape library indexed by offset / 4 from the level entries. Loaded per level and released by
     * freeLevelData.
     */
    static short[] entityData;
    static int[] levelData;
    /**
     * Up to 16 renderers that loadCutscene creates for the sprite indices its script selects.
     * cutsceneAnim is the one chosen by the most recent select command.
     */
    static ModelRenderer[] cutsceneSprites;
    static ModelRenderer cutsceneAnim;
    /**
     * Text for the current cutscene page. drawTitleCard draws cutLine2 as a message box in
     * preference to cutLine1.
     */
    static String cutLine1;
    static String cutLine2;
    static String timerText;
    static String killLabel;
    static short[] comboData;
    static short[] ispTable;
    static byte[] scriptBytes;
    /**
     * Number of parameter bytes after each cutscene opcode 0–5. Scanning steps by this count plus
     * one. Opcode 4 waits for a key and opcode 5 ends the script.
     */
    static final byte[] cmdParamCounts = {1, 2, 2, 1, 0, 0};
    /**
     * Indexed by resultCode 0–2 to finish a per-level cutscene script name.
     */
    static String[] levelSuffixes = {"i", "s", "f"};

    static byte keyLatched = 0; // 1 once a held key has been taken as a cutscene press

    private static final int FIXED_ONE = 1024; // Fixed-point one (1 << 10)
    /**
     * Quarter wave of 64 entries rising from 0 to 1024. sinFixed and cosFixed mirror and negate it
     * into a full cycle of 256 steps.
     */
    private static final short[] sineTable = {
            0, 25, 50, 76, 101, 126, 151, 176, 201, 225, 250, 274, 299, 323, 346,
            370, 394, 417, 440, 462, 485, 507, 529, 550, 571, 592, 612, 632, 652,
            671, 690, 709, 727, 744, 761, 778, 794, 810, 825, 840, 854, 868, 881,
            893, 905, 917, 928, 938, 948, 957, 966, 974, 982, 989, 995, 1000, 1006,
            1010, 1014, 1017, 1020, 1022, 1023, 1024
    };

    // Applies the flags set in the cheats bitmask
    static final void applyCheats() {
        // Bits 8 and 16 force the model index that parseObject and findStartAnim use to 1 or 0.
        // Either bit also sets bit 2, so the bit 2 refill below runs in the same call. Bit 16 is
        // tested second, so with both bits set forcedAnim ends as 0.
        if ((FantasticFour.cheatsFound & 8) != 0) {
            forcedAnim = 1;
            FantasticFour.cheatsFound |= 2;
        }
        if ((FantasticFour.cheatsFound & 16) != 0) {
            forcedAnim = 0;
            FantasticFour.cheatsFound |= 2;
        }
        if ((FantasticFour.cheatsFound & 2) != 0) {
            healthPercent = 100;
            timeMark = FantasticFour.lastFrameTime;
        }
        if ((FantasticFour.cheatsFound & 4) != 0) {
            specialEnergy = 100;
        }
    }

    public GameLevel() {
    }

    GameLevel(FantasticFour mainClass) {
        game = mainClass;
        // Only this constructor stores the game object and seeds the noise table. The no-argument
        // constructor leaves both static fields unchanged.
        for (int i = 0; i < 256; i++) {
            noiseTable[i] = (byte) rng.nextInt();
        }
        noiseIndex = 0;
    }

    static final void updateFrame() {
        // Cleared here and set again only by the normal-play branch of updatePlaying, so it is
        // true just for frames in which the world advanced.
        inGameLoop = false;
        frameCounter++;
        if (pendingLevel != -1) {
            advanceScript();
        } else {
            updatePlaying();
        }
        // Tested after the frame's update has run, then switches to screen 7 and gameState 5.
        if ((FantasticFour.keysPressed & 1024) != 0) {
            game.playSound(0);
            GameScreens.setScreen(7, 0);
            FantasticFour.gameState = 5;
        }
    }

    static final void drawFrame() {
        if (pendingLevel != -1) {
            drawTitleCard();
            return;
        }
        renderScene();
    }

    static final void updatePlaying() {
        GameState.idCounter = 0;
        // In player states 6 and 7 health is a draining timer. timeMark loses frameDelta each
        // frame and healthPercent is timeMark divided by getDelay() / 100. With a delay of 10000
        // the divisor is 100, so a timeMark of 5000 shows 50%. Below zero, health stops at 0 and
        // the player returns to state 0.
        if (player.state == 6 || player.state == 7) {
            timeMark -= FantasticFour.frameDelta;
            healthPercent = (int) (timeMark / (GameCanvas.getDelay() / 100));
            if (healthPercent < 0) {
                healthPercent = 0;
                player.state = 0;
            }
        }
        // Cheats are applied after the drain, so an active refill cheat overrides it in the same
        // frame.
        applyCheats();
        boolean wasFull = fullHealth;
        if (healthPercent == 100) {
            fullHealth = true;
        } else {
            fullHealth = false;
        }
        // Soft key labels change only on the frame when full health is gained or lost, not on
        // every frame.
        if (wasFull != fullHealth) {
            if (fullHealth) {
                GameCanvas.setSoftKeys(FantasticFour.strings[44], FantasticFour.strings[20], -1);
            } else {
                GameCanvas.setSoftKeys("", FantasticFour.strings[20], -1);
            }
        }
        // The branches exclude each other and are checked in priority order: a pending event, the
        // startup drop, a message, a respawn delay, and then normal play.
        if (eventType != 0) {
            showingMessage = true;
            // Selects string 141 for completion and string 142 for time up.
            messageIndex = eventType - 1 + 141;
            // The message stays up for 2 seconds after triggerEvent's startTime. Then the level is
            // unloaded before the cutscene or result screen loads, so its arrays are released
            // first.
            if (FantasticFour.lastFrameTime - startTime > 2000L) {
                unloadLevel();
                switch (eventType) {
                    case 1: // 1: Completed
                        pendingLevel = level;
                        resultCode = 1;
                        loadCutscene();
                        break;
                    case 2: // 2: Time up
                        GameScreens.setScreen(23, 0);
                        FantasticFour.gameState = 5;
                    default:
                        break;
                }
            } else {
                // Only on time up does the player keep ticking under the message. The camera
                // follows in both cases.
                if (eventType == 2) {
                    player.tick();
                }
                updateCamera();
            }
        } else if (startingUp) {
            // For the first second the player moves only under gravity. jumpBoost (-3072, downward
            // because y grows upward) is added to velY for every kind except 1, and moveActor runs
            // without player.tick.
            if (FantasticFour.lastFrameTime - startTime > 1000L) {
                startingUp = false;
            }
            if (player.kind != 1) {
                player.velY += jumpBoost;
            }
            moveActor(player, true);
            updateCamera();
        } else if (showingMessage) {
            updateCamera();
            if (extraActor != null) {
                extraActor.init();
            }
        } else if (respawning) {
            if (FantasticFour.lastFrameTime - player.deadTime > 1000L) {
                respawning = false;
                // Sets zoomGoal to the midpoint of zoomBase and 1024, because the shift binds
                // after the addition. For example, a zoomBase of 1536 gives 1280.
                zoomGoal = zoomBase + 1024 >> 1;
            }
            player.tick();
            updateCamera();
        } else {
            // Only this branch advances the world and runs the level timer.
            inGameLoop = true;
            updateWorld();
            updateCamera();
            updateTimers();
        }
        // With cheat bit 1 set, this key completes the level at once through the same event path
        // as a normal finish.
        if ((FantasticFour.cheatsFound & 1) != 0 && (FantasticFour.keysPressed & 0x80000) != 0) {
            game.playSound(2);
            triggerEvent(1, exitParam);
        }
    }

    static final void renderScene() {
        // Draw order decides layering: background fill, back-layer entities, actors, particles,
        // player, live shots, front-layer entities, then the HUD and debug overlays.
        gfx.setColor(bgColor);
        gfx.fillRect(0, 0, 128, 128);
        if (!drawWorld) {
            return;
        }

        drawEntities(gfx, true);
        drawActors();
        for (int i = 0; i < 5; i++) {
            if (particles[i].kind > 0) {
                particles[i].draw(gfx, i);
            }
        }
        // shade swings between 0 and 1024. lastFrameTime >> timeShift walks the 256-step cycle of
        // cosFixed, so with timeShift 1 one cycle lasts 512 ms. Adding 1024 and halving maps
        // −1024..1024 onto 0..1024.
        int shade = (cosFixed((int) (FantasticFour.lastFrameTime >> timeShift)) + FIXED_ONE) >> 1;

        // overlayColorA is recomputed only for player kinds 1 and 2 and otherwise keeps its last
        // value. overlayColorB pulses between two greens for every kind.
        if (player.kind == 1 || player.kind == 2) {
            if (player.kind == 2) {
                overlayColorA = packColor(shade, 0, 0, 0, 255, 255, 255);
            } else {
                overlayColorA = packColor(shade, 83, 10, 10, 195, 22, 22);
            }
        }

        overlayColorB = packColor(shade, 48, 255, 96, 160, 255, 144);
        if (drawSprites && player != null) {
            player.renderer.render(gfx);
        }
        for (int i = 0; i < 6; i++) {
            if (shots[i].state == 1) {
                shots[i].draw(gfx, i);
            }
        }
        drawEntities(gfx, false);
        drawHud();
        drawDebugBoxes(gfx);

        drawEnemyBoxes(gfx);
    }

    static final void startLevel() {
        // Order matters here. Level data must load before spawnActors, whose configuration records
        // set the spawn point, model index, zoom and fastMode that spawnPlayer and updateCamera
        // read. Those records override the defaults set just above.
        applyCheats();
        System.gc();
        fullHealth = true;
        zoomLevel = 1024;
        zoomGoal = 1024;
        zoomBase = 1024;
        fastMode = true;

        showingMessage = false;
        respawning = false;
        startingUp = true;
        startTime = FantasticFour.lastFrameTime;
        hasBonus = false;
        countdownActive = false;
        timerActive = false;

        ModelRenderer.initialized = false;
        ModelRenderer.initParticles();
        meshCache = new short[17][];
        // The resource path is switched for the level file and set back before the actor and
        // player models load.
        ModelRenderer.setResourcePath("/XmenLvl.cat");
        loadLevelData();
        ModelRenderer.setResourcePath("/Xmen.cat");
        spawnActors();
        ModelRenderer.setResourcePath("/Xmen.cat");
        spawnPlayer();
        player.setAnim(0 + player.kind);
        shots = new GameState[6];
        GameState shot;
        for (int i = 0; i < 6; i++) {
            shots[i] = shot = new GameState(game);
            shot.state = 0;
            // Shots 0–2 get flags 0 and shots 3–5 get flags 2, matching the split between the two
            // halves in updateBullets.
            if (i < 3) {
                shot.flags = 0;
            } else {
                shot.flags = 2;
            }
        }
        particles = new GameState[5];
        GameState particle;
        for (int i = 0; i < 5; i++) {
            particles[i] = particle = new GameState(game);
            particle.attrs = new byte[4];
        }

        loadHud();
        jumpBoost = -3072;
        frameCounter = 0;
        eventType = 0;
        // The camera starts 150 units above the player with zoomTarget 0. The first updateCamera
        // eases from zero and clamps the result up to at least zoomMin.
        camX = player.posX;
        camY = player.posY + 150 * FIXED_ONE;
        zoomTarget = 0;
        cameraZoom = divFixed(131072, 180224);
        updateCamera();
        // Clearing the key state stops presses made before the level from acting on its first
        // frame.
        FantasticFour.keysHeld = 0;
        FantasticFour.keysPressed = 0;
        resetActors();
        GameCanvas.setSoftKeys(FantasticFour.strings[44], FantasticFour.strings[20], -1);
    }

    static final void unloadLevel() {
        // Expects a loaded level, because shots, particles and meshCache are dereferenced without
        // null checks. freeLevelData runs first and releases the actors while actorCount still
        // matches the array.
        freeLevelData();
        destroyPlayer();

        for (int i = 0; i < 6; i++) {
            shots[i] = null;
        }
        shots = null;

        for (int i = 0; i < 5; i++) {
            particles[i].attrs = null;
            particles[i] = null;
        }
        particles = null;

        for (int i = 0; i < 17; i++) {
            if (meshCache[i] != null) {
                meshCache[i] = null;
            }
        }
        meshCache = null;
        ModelRenderer.unloadFrames();
        System.gc();
    }

    static final void triggerEvent(int x, int y) {
        // Records the event and restarts startTime, which updatePlaying uses to hold the message
        // for 2 seconds. eventTimer becomes level × 500, for example 1500 on level 3.
        eventType = x;
        eventTimer = level * 500;
        startTime = FantasticFour.lastFrameTime;
    }

    static final void loadLevelData() {
        // Builds levelData as an int copy of the level's shorts. After the five header counts come
        // 3-value shape entries (back, then front), then objects of rawData[4] / 4 values each
        // (kind, x, y, parameters), then 4-value collision boxes. Box corners and object positions
        // are shifted left 10 into fixed point. Entries and parameters are copied unscaled.
        String levelId;

        // Level numbers are zero-padded to two digits, so level 7 loads lev_07.
        if (level < 10) {
            levelId = "0" + level;
        } else {
            levelId = "" + level;
        }
        entityData = ModelRenderer.loadShorts("ent_00");
        short[] rawData = ModelRenderer.loadShorts("lev_" + levelId);
        levelData = new int[rawData.length];
        entriesStart = 5;
        entriesEnd = entriesStart + rawData[0] * 3;
        // Example: with counts 10 and 4 and six objects of stride 5, objects start at 5 + 14 × 3 =
        // 47 and boxes at 47 + 30 = 77.
        objectsStart = 5 + (rawData[0] + rawData[1]) * 3;
        pickupsStart = objectsStart + rawData[2] * (rawData[4] / 4);

        int pos = entriesStart;
        for (int i = 0; i < rawData[0] + rawData[1]; i++) {
            levelData[pos] = rawData[pos];
            pos++;
            levelData[pos] = rawData[pos];
            pos++;
            levelData[pos] = rawData[pos];
            pos++;
        }

        for (int i = 0; i < rawData[3]; i++) {
            levelData[pickupsStart + i * 4 + 0] = rawData[pickupsStart + i * 4 + 0];
            levelData[pickupsStart + i * 4 + 0] <<= 10;
            levelData[pickupsStart + i * 4 + 1] = rawData[pickupsStart + i * 4 + 1];
            levelData[pickupsStart + i * 4 + 1] <<= 10;
            levelData[pickupsStart + i * 4 + 2] = rawData[pickupsStart + i * 4 + 2];
            levelData[pickupsStart + i * 4 + 2] <<= 10;
            levelData[pickupsStart + i * 4 + 3] = rawData[pickupsStart + i * 4 + 3];
            levelData[pickupsStart + i * 4 + 3] <<= 10;
        }

        int stride = rawData[4] / 4;
        for (int obj = 0; obj < rawData[2]; obj++) {
            levelData[objectsStart + obj * stride + 0] = rawData[objectsStart + obj * stride + 0];
            for (int param = 0; param < stride - 3; param++) {
                levelData[objectsStart + obj * stride + 3 + param] = rawData[objectsStart + obj * stride + 3 + param];
            }
            levelData[objectsStart + obj * stride + 1] = rawData[objectsStart + obj * stride + 1];
            levelData[objectsStart + obj * stride + 1] <<= 10;
            levelData[objectsStart + obj * stride + 2] = rawData[objectsStart + obj * stride + 2];
            levelData[objectsStart + obj * stride + 2] <<= 10;
        }

        levelData[0] = rawData[0];
        levelData[1] = rawData[1];
        levelData[2] = rawData[2];
        levelData[3] = rawData[3];
        levelData[4] = rawData[4];

        // Recomputed from the int copy. The values are the same as those taken from rawData above.
        entriesStart = 5;
        entriesEnd = entriesStart + levelData[0] * 3;
        objectsStart = 5 + (levelData[0] + levelData[1]) * 3;
        pickupsStart = objectsStart + levelData[2] * (levelData[4] / 4);
    }

    static final void freeLevelData() {
        entityData = null;
        levelData = null;
        releaseActors();
    }

    static final void spawnActors() {
        int kind = 0;
        int stride = levelData[4] / 4;
        // bgColor starts as opaque black so that the colour records parsed below only need to add
        // channel bits.
        bgColor = 0xFF000000;
        actorCount = levelData[2];
        actors = new GameState[actorCount];
        for (int i = 0; i < actorCount; i++) {
            // Kinds 9 and below are configuration records handled by parseObject, and they leave
            // actors[i] null. Higher kinds become actors with default ±30-unit bounds and their
            // parameters copied into extras. buildBounds is called only after extras is filled.
            if ((kind = levelData[objectsStart + i * stride + 0]) <= 9) {
                parseObject(i, stride);
            } else {
                actors[i] = new GameState(game);
                actors[i].kind = kind;
                actors[i].posX = levelData[objectsStart + i * stride + 1];
                actors[i].posY = levelData[objectsStart + i * stride + 2];
                actors[i].setBounds(-30720, -30720, 30720, 30720);
                actors[i].extras = new int[stride - 3];
                for (int slot = 0; slot < stride - 3; slot++) {
                    actors[i].extras[slot] = levelData[objectsStart + i * stride + 3 + slot];
                }
                actors[i].buildBounds();
            }
        }
    }

    static final void parseObject(int objIndex, int stride) {
        // Record kind 0 sets the spawn point and player model index. Kind 1 sets the zoom
        // percentage and fastMode, kind 2 sets exitParam, and kinds 3–5 add the top five bits of
        // red, green and blue to bgColor.
        switch (levelData[objectsStart + objIndex * stride + 0]) {
            case 0:
                spawnX = levelData[objectsStart + objIndex * stride + 1];
                spawnY = levelData[objectsStart + objIndex * stride + 2];
                startAnim = levelData[objectsStart + objIndex * stride + 3];
                if ((FantasticFour.cheatsFound & 8) != 0 || (FantasticFour.cheatsFound & 16) != 0) {
                    startAnim = forcedAnim;
                }
                return;
            case 1:
                zoomLevel = levelData[objectsStart + objIndex * stride + 3 + 0];
                fastMode = levelData[objectsStart + objIndex * stride + 3 + 1] == 1;
                // A zero percentage means 100. A percentage of 150 gives zoomBase and zoomGoal of
                // 1536.
                if (zoomLevel == 0) {
                    zoomLevel = 100;
                }
                zoomBase = zoomGoal = zoomLevel * 1024 / 100;
                return;
            case 2:
                exitParam = levelData[objectsStart + objIndex * stride + 3];
                return;
            case 3:
                // & 248 keeps the top five bits, so a red value of 255 adds 0xF80000.
                bgColor += (levelData[objectsStart + objIndex * stride + 3] & 248) << 16;
                return;
            case 4:
                bgColor += (levelData[objectsStart + objIndex * stride + 3] & 248) << 8;
                return;
            case 5:
                bgColor += levelData[objectsStart + objIndex * stride + 3] & 248;
                return;
            default:
                return;
        }
    }

    static final void resetActors() {
        // Resets GameState.idCounter, then calls init on each live actor. updateWorld calls this
        // on every world update, before updateActors.
        GameState.idCounter = 0;
        for (int i = 0; i < actorCount; i++) {
            GameState actor;
            if ((actor = actors[i]) != null) {
                actor.init();
            }
        }
    }

    static final void releaseActors() {
        // Clears each actor's arrays and renderer data before dropping it. Requires a non-null
        // actors array, as left by spawnActors.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].extras = null;
                actors[i].bounds = null;
                if (actors[i].renderer != null) {
                    actors[i].renderer.clearData();
                }
                if (actors[i].meshData != null) {
                    actors[i].meshData = null;
                }
                actors[i] = null;
            }
        }
        actors = null;
    }

    static final void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            GameState actor;
            if ((actor = actors[i]) != null) {
                // State -1 removes an actor unless flag 64 is set, in which case it is revived
                // instead. State 3 expires the actor once lastFrameTime passes its deadTime.
                if (actor.state == -1) {
                    if ((actor.flags & 64) != 0) {
                        actor.revive();
                    } else {
                        actors[i].renderer = null;
                        actors[i].attrs = null;
                        actors[i] = null;
                    }
                } else if (actor.state == 3 && FantasticFour.lastFrameTime > actor.deadTime) {
                    actor.expire();
                }
            }
        }
    }

    /**
     * Draws an arrow from the sign and size of exitOffsetX and exitOffsetY. Codes 1 and 2 are
     * horizontal, 4 and 8 are vertical, and diagonals add the two. Horizontal wins when |x| > 2|y|
     * and vertical when |y| > |x|; in between, the diagonal code is drawn as the horizontal arrow.
     */
    private static void drawDirectionArrow(Graphics gfx) {
        if (exitOffsetX == 0 && exitOffsetY == 0) {
            return;
        }

        int dx = exitOffsetX;
        int dy = exitOffsetY;
        int dir = 0;

        if (exitOffsetY < 0) {
            int absY = -dy;
            if (exitOffsetX < 0) {
                int absX = -dx;
                dir = 6;
                if (absX > (absY << 1)) {
                    dir = 2;
                }
                if (absY > absX) {
                    dir = 4;
                }
            } else {
                dir = 5;
                if (dx > (absY << 1)) {
                    dir = 1;
                }
                if (absY > dx) {
                    dir = 4;
                }
            }
        } else if (exitOffsetX < 0) {
            int absX = -dx;
            dir = 10;
            if (absX > (dy << 1)) {
                dir = 2;
            }
            if (dy > absX) {
                dir = 8;
            }
        } else {
            dir = 9;
            if (dx > (dy << 1)) {
                dir = 1;
            }
            if (dy > dx) {
                dir = 8;
            }
        }

        // Each arrow is a white triangle and shaft with a smaller green one drawn over them,
        // leaving a white outline. Codes 1, 5 and 9 put the tip at x 100 and codes 2, 6 and 10 at
        // x 124. Code 4 puts the tip at y 76 and code 8 at y 112.
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
        gfx.setColor(0xFFFFFFFF);
        switch (dir) {
            case 1:
            case 5:
            case 9:
                dg.fillTriangle(108, 92, 108, 104, 100, 98, 0xFFFFFFFF);
                gfx.fillRect(108, 95, 16, 6);
                dg.fillTriangle(108, 94, 108, 102, 102, 98, 0xFF00FF00);
                gfx.setColor(0xFF00FF00);
                gfx.fillRect(108, 96, 14, 4);
                return;

            case 2:
            case 6:
            case 10:
                dg.fillTriangle(116, 92, 116, 104, 124, 98, 0xFFFFFFFF);
                gfx.fillRect(100, 95, 16, 6);
                dg.fillTriangle(116, 94, 116, 102, 122, 98, 0xFF00FF00);
                gfx.setColor(0xFF00FF00);
                gfx.fillRect(102, 96, 14, 4);
                return;

            case 4:
                dg.fillTriangle(112, 84, 124, 84, 118, 76, 0xFFFFFFFF);
                gfx.fillRect(115, 84, 6, 16);
                dg.fillTriangle(114, 84, 122, 84, 118, 78, 0xFF00FF00);
                gfx.setColor(0xFF00FF00);
                gfx.fillRect(116, 84, 4, 14);
                break;

            case 8:
                dg.fillTriangle(112, 104, 124, 104, 118, 112, 0xFFFFFFFF);
                gfx.fillRect(115, 88, 6, 16);
                dg.fillTriangle(114, 104, 122, 104, 118, 110, 0xFF00FF00);
                gfx.setColor(0xFF00FF00);
                gfx.fillRect(116, 90, 4, 14);

            default:
                return;
        }
    }

    static final void drawActors() {
        if (actors == null) {
            return;
        }
        int screenX = 0;
        int screenY = 0;
        int boxLeft = 0;
        int boxBottom = 0;
        for (int i = 0; i < actorCount; i++) {
            GameState actor;
            if ((actor = actors[i]) != null) {
                // An actor is drawn in state 1, or in any state for kind 32, and only if isActive
                // returns true. Actors with a renderer advance its animation time first.
                if (actor.state == 1 || actor.kind == 32) {
                    if (actor.renderer != null && actor.renderer.frame != null) {
                        actor.renderer.advanceTime();
                    }
                    if (actor.isActive()) {
                        if (actor.renderer != null) {
                            actor.renderer.drawFrame(gfx, 0, actor.renderer.frameTime, actor.posX, actor.posY, false, false);
                        } else if (actor.meshData != null) {
                            // Mesh actors take the flip from the low bit of attrs[3] and skip
                            // drawing when unflipped with extras[0] equal to -2. The scale is
                            // attrs[0] × 32. For kind 30 the scale is divided by projScale and
                            // then quartered.
                            int flip = actor.attrs[3] & 1;
                            if (actor.extras[0] == -2 && flip == 0) {
                                continue;
                            }
                            int scale = actor.attrs[0] << 5;
                            if (actor.kind == 30) {
                                scale = divFixed(scale, projScale) >> 2;
                            }
                            ModelRenderer.drawMesh(gfx, scale,
                                    actor.attrs[2] == 1, actor.meshData,
                                    actor.posX, actor.posY, actor.attrs[1], 1, flip);
                        }
                    }
                }
                // Box corners come from bounds [0],[1] (minimum x and y) and [2],[3] (maximum x
                // and y). Screen y runs down, so the rectangle is anchored at the maximum-y corner
                // and its height -(screenY - boxBottom) is positive. A red dot marks the actor's
                // origin.
                if (debugCollision && actor.isActive()) {
                    boxLeft = toScreenX(actor.posX + actor.bounds[0]) >> 10;
                    boxBottom = toScreenY(actor.posY + actor.bounds[1]) >> 10;
                    screenX = toScreenX(actor.posX + actor.bounds[2]) >> 10;
                    screenY = toScreenY(actor.posY + actor.bounds[3]) >> 10;
                    switch (actor.kind) {
                        case 10:
                        case 15:
                            gfx.setColor(0xFFFFA0A0);
                            break;
                        case 11:
                        case 16:
                            gfx.setColor(0xFFFF8080);
                            break;
                        case 12:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            gfx.setColor(0xFFFF4040);
                            break;
                        case 25:
                            gfx.setColor(0xFF00FF00);
                            break;
                        case 30:
                            gfx.setColor(0xFFA0A000);
                            break;
                        case 35:
                        case 36:
                        case 37:
                            gfx.setColor(0xFFA0A0A0);
                            break;
                        case 40:
                        case 41:
                        case 42:
                            gfx.setColor(0xFF0000FF);
                            break;
                        case 55:
                            gfx.setColor(0xFFFFFFFF);
                            break;
                        default:
                            gfx.setColor(0xFF808080);
                            break;
                    }
                    gfx.drawRect(boxLeft, screenY, screenX - boxLeft, -(screenY - boxBottom));
                    screenX = toScreenX(actor.posX) >> 10;
                    screenY = toScreenY(actor.posY) >> 10;
                    gfx.setColor(0xFFFF0000);
                    gfx.fillArc(screenX - 1, screenY - 1, 2, 2, 0, 360);
                }
            }
        }
    }

    static final void findStartAnim() {
        // The last kind-0 record wins, then the cheat override applies. The chosen index selects
        // which frame set loadFrames reads.
        int stride = levelData[4] / 4;
        for (int i = 0; i < levelData[2]; i++) {
            if (levelData[objectsStart + i * stride + 0] == 0) {
                startAnim = levelData[objectsStart + i * stride + 3];
            }
        }
        if ((FantasticFour.cheatsFound & 8) != 0 || (FantasticFour.cheatsFound & 16) != 0) {
            startAnim = forcedAnim;
        }
        ModelRenderer.loadFrames("animlist", startAnim);
    }

    static final void drawDebugBoxes(Graphics gfx) {
        // Outlines every collision box and redraws the actors. Then outlines the player's bounds
        // in red when alertState is 1 and in green otherwise.
        if (debugDraw) {
            gfx.setColor(0xFFFFFFFF);
            for (int i = 0; i < levelData[3]; i++) {
                int tlx = toScreenX(levelData[pickupsStart + i * 4 + 0]) >> 10;
                int tly = toScreenY(levelData[pickupsStart + i * 4 + 1]) >> 10;
                int brx = toScreenX(levelData[pickupsStart + i * 4 + 2]) >> 10;
                int bry = toScreenY(levelData[pickupsStart + i * 4 + 3]) >> 10;
                gfx.drawRect(tlx, bry, brx - tlx, -(bry - tly));
            }
            drawActors();
            if (alertState == 1) {
                gfx.setColor(0xFFFF0000);
            } else {
                gfx.setColor(0xFF00FF00);
            }
            int tlx = toScreenX(player.posX + player.bounds[0]) >> 10;
            int tly = toScreenY(player.posY + player.bounds[1]) >> 10;
            int brx = toScreenX(player.posX + player.bounds[2]) >> 10;
            int bry = toScreenY(player.posY + player.bounds[3]) >> 10;
            gfx.drawRect(tlx, bry, brx - tlx, -(bry - tly));
        }
    }

    static final void drawEnemyBoxes(Graphics gfx) {
        // Outlines the bounds of live shots in green when debugEnemies is set.
        if (!debugEnemies) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            GameState shot;
            if ((shot = shots[i]) != null && shot.state == 1) {
                int tlx = toScreenX(shot.posX + shot.bounds[0]) >> 10;
                int tly = toScreenY(shot.posY + shot.bounds[1]) >> 10;
                int brx = toScreenX(shot.posX + shot.bounds[2]) >> 10;
                int bry = toScreenY(shot.posY + shot.bounds[3]) >> 10;
                gfx.setColor(0xFF00FF00);
                gfx.drawRect(tlx, bry, brx - tlx, -(bry - tly));
            }
        }
    }

    static final void spawnPlayer() {
        String resName;
        int flags;
        // startAnim picks the model resource and render flags. Values other than 0–2 fall back to
        // the last case.
        switch (startAnim) {
            case 0:
                resName = "F";
                flags = 1;
                break;
            case 1:
                resName = "H";
                flags = 9;
                break;
            case 2:
                resName = "I";
                flags = 1;
                break;
            default:
                resName = "T";
                flags = 1;
                break;
        }

        player = new GameState(game);
        player.kind = startAnim;
        player.renderer = new ModelRenderer(game);
        player.renderer.state = player;
        player.renderer.loadModel(resName, "animlist", player.kind);
        // Model 2 also keeps the renderer's model data as comboData and loads an extra table,
        // which destroyPlayer releases.
        if (player.kind == 2) {
            comboData = player.renderer.modelData;
            ispTable = ModelRenderer.loadShorts("Isp");
        }
        findStartAnim();
        player.posX = spawnX;
        player.posY = spawnY;
        player.renderer.scale = FIXED_ONE;
        player.attrs = new byte[4];
        player.flags = 0;
        player.renderer.renderFlags = flags;
        player.setup();
        // Kind 3's box reaches 27 units to each side and is 190 units tall. The others reach 20
        // units to each side and are 200 tall. All rise from the feet at y 0.
        if (player.kind == 3) {
            player.setBounds(-0x6c00, 0, 0x6c00, 0x2f800);
        } else {
            player.setBounds(-20480, 0, 20480, 204800);
        }
        player.renderer.advanceTime();
        // Clears GameState's shared target fields so that no target carries over from a previous
        // level.
        GameState.targetIndex = -1;
        GameState.hasTarget = false;
        GameState.targetId = -1;
        GameState.target = null;
        specialEnergy = 100;
        rotationIndex = 0;
        specialEnergy = 100;
        healthPercent = 0;
    }

    static final void destroyPlayer() {
        // Must run before spawnPlayer for the next level. ispTable is released only when the
        // departing player used model 2.
        player.renderer.clearData();
        if (startAnim == 2) {
            ispTable = null;
        }
        player.renderer = null;
        player.attrs = null;
        player = null;
    }

    /**
     * Moves an actor by its velocity scaled for frame time, then resolves overlap with the level's
     * collision boxes. Returns true only when the player was pushed up onto a box top.
     */
    static final boolean moveActor(GameState actor, boolean isPlayer) {
        int gravity = 0;
        touchedSolid = false;
        blockedX = false;
        boolean onFloor = false;

        int timeScale = 1024;
        if (actor == player) {
            if (actor.kind != 1) {
                gravity = jumpBoost;
            }
            // For the player, timeScale is frameDelta / frameDelay × detailLimit, in 1024ths. With
            // detailLimit 1024, a frame twice the nominal delay gives 2048. Other actors move
            // exactly one velocity step.
            timeScale = divFixed(FantasticFour.frameDelta * FIXED_ONE, GameCanvas.frameDelay * FIXED_ONE) * GameCanvas.detailLimit >> 10;
        }

        // Capped at 2048, so one update moves at most twice the velocity.
        if (timeScale > 2048) {
            timeScale = 2048;
        }

        int dx = (actor.velX * timeScale) >> 10;
        int dy = (actor.velY * timeScale) >> 10;
        // On long frames, extra gravity proportional to the time beyond one step is added to the
        // fall.
        if (timeScale > 1024 && gravity != 0) {
            dy += (gravity * (timeScale - 1024)) >> 10;
        }
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int prevX = actor.posX;
        int prevY = actor.posY;
        actor.posY += dy;
        actor.posX += dx;
        x1 = actor.posX + actor.bounds[0];
        y1 = actor.posY + actor.bounds[1];
        x2 = actor.posX + actor.bounds[2];
        y2 = actor.posY + actor.bounds[3];

        for (int i = 0; i < levelData[3]; i++) {
            int base = pickupsStart + i * 4;
            int tx1 = levelData[base + 0];
            int ty1 = levelData[base + 1];
            int tx2 = levelData[base + 2];
            int ty2 = levelData[base + 3];
            if (x1 <= tx2 && x2 >= tx1 && y1 <= ty2 && y2 >= ty1) {
                // Non-player actors do no sliding. Touching any box, edges included, returns them
                // to where they started and returns false.
                if (!isPlayer) {
                    touchedSolid = true;
                    actor.posX = prevX;
                    actor.posY = prevY;
                    return false;
                }
                // Vertical push-out for strict overlap. Moving up (dy > 0) places the top of the
                // box under the box. Moving down lifts the bottom onto the box. Example: falling
                // 10 units (dy = -10240) with feet 6 units into a box gives delta = 6144, so dy
                // becomes -4096 and onFloor is set.
                if (x1 < tx2 && x2 > tx1 && y1 < ty2 && y2 > ty1) {
                    int delta;
                    if (dy > 0) {
                        delta = ty1 - y2;
                    } else {
                        delta = ty2 - y1;
                    }
                    if (Math.abs(delta) <= Math.abs(dy)) {
                        dy += delta;
                        actor.posY = prevY + dy;
                        x1 = actor.posX + actor.bounds[0];
                        y1 = actor.posY + actor.bounds[1];
                        x2 = actor.posX + actor.bounds[2];
                        y2 = actor.posY + actor.bounds[3];
                        if (delta > 0) { // pushed up onto a floor
                            onFloor = true;
                        }
                    } else {
                        // If the push is larger than this frame's motion but is an upward lift
                        // under 50 units, the actor steps up. Touching any box after the lift
                        // cancels the whole move.
                        if (delta > 0 && delta < maxStepSpan) { // step up
                            actor.posY = prevY + delta;
                            x1 = actor.posX + actor.bounds[0];
                            y1 = actor.posY + actor.bounds[1];
                            x2 = actor.posX + actor.bounds[2];
                            y2 = actor.posY + actor.bounds[3];
                            boolean stepValid = true;
                            for (int k = 0; k < levelData[3] && stepValid; k++) {
                                base = pickupsStart + k * 4;
                                tx1 = levelData[base + 0];
                                ty1 = levelData[base + 1];
                                tx2 = levelData[base + 2];
                                ty2 = levelData[base + 3];
                                if (x1 <= tx2 && x2 >= tx1 && y1 <= ty2 && y2 >= ty1) {
                                    stepValid = false;
                                    actor.posX = prevX;
                                    actor.posY = prevY;
                                    x1 = actor.posX + actor.bounds[0];
                                    y1 = actor.posY + actor.bounds[1];
                                    x2 = actor.posX + actor.bounds[2];
                                    y2 = actor.posY + actor.bounds[3];
                                }
                            }
                        }
                    }
                }
                // Horizontal block. If still overlapping and the horizontal gap is within this
                // frame's dx, x returns to its start and blockedX is set.
                if (x1 < tx2 && x2 > tx1 && y1 < ty2 && y2 > ty1) {
                    int delta;
                    if (dx > 0) {
                        delta = tx1 - x2;  // moving right
                    } else {
                        delta = tx2 - x1;  // moving left
                    }
                    if (Math.abs(delta) <= Math.abs(dx)) {
                        dx += delta;
                        actor.posX = prevX;
                        x1 = actor.posX + actor.bounds[0];
                        y1 = actor.posY + actor.bounds[1];
                        x2 = actor.posX + actor.bounds[2];
                        y2 = actor.posY + actor.bounds[3];
                        blockedX = true;
                    }
                }
                touchedSolid = true;
            }
        }
        // The resolved displacement, divided back by timeScale, becomes the new velocity. A move
        // cut short by a box therefore carries its smaller displacement into the next frame.
        actor.velX = divFixed(dx, timeScale);
        actor.velY = divFixed(dy, timeScale);
        return onFloor;
    }

    static final void updateBullets() {
        int i;
        int j;
        GameState shot;
        GameState enemy;

        // Shots 0–2 move, test each actor until the shot ends, and then lose one point of the life
        // held in kind. Ending by a hit or by timeout both advance rotationIndex.
        for (i = 0; i < 3; i++) {
            if ((shot = shots[i]).state == 1) {
                shot.posX += shot.velX;
                shot.posY += shot.velY;

                for (j = 0; j < actorCount && shot.state == 1; j++) {
                    // Actors that fail checkHit(…, 1, 8) but pass checkHit(…, 0, 16) only stop the
                    // shot and set themselves to state 1. Actors that pass the first check are hit
                    // only when hitBy accepts the shot. Both cases require the actor to be inside
                    // the clip box and to overlap the shot.
                    if (!GameState.checkHit(enemy = actors[j], 1, 8)) {
                        if (GameState.checkHit(enemy, 0, 16)
                                && insideClip(enemy.posX, enemy.posY)) {
                            if (shot.overlaps(enemy)) {
                                shot.state = 0;
                                enemy.state = 1;
                            }
                        }
                    } else if (insideClip(enemy.posX, enemy.posY)) {
                        if (shot.overlaps(enemy)) {
                            if (enemy.hitBy(shot)) {
                                shot.state = 0;
                                rotationIndex = (rotationIndex + 1) % 3;
                            }
                        }
                    }
                }
                shot.kind--;
                if (shot.kind <= 0 && shot.state == 1) {
                    shot.state = 0;
                    rotationIndex = (rotationIndex + 1) % 3;
                }
            }
        }

        // Shots 3–5 only move and count down. They are not tested against anything here.
        for (i = 3; i < 6; i++) {
            if ((shot = shots[i]).state == 1) {
                shot.posX += shot.velX;
                shot.posY += shot.velY;
                shot.kind--;
                if (shot.kind <= 0) {
                    shot.state = 0;
                }
            }
        }
    }

    // Draws the level's vector-shape entities: the back layer when background is true, else the front layer.
    static final void drawEntities(Graphics gfx, boolean background) {
        // lastColor starts at a value that no short can equal, so the first shape always sets the
        // colour. lastStroke does the same for the stroke style.
        int lastColor = 0xF0000000;
        int lastStroke = -1;
        int[] box = new int[4];
        if (!levelLoaded) {
            return;
        }
        if (levelData == null) {
            return;
        }
        if (entityData == null) {
            return;
        }
        int count;
        int pos;
        // Only the background pass resets the counters, so by the end of a frame they total both
        // layers.
        if (background) {
            primitiveCount = 0;
            visibleCount = 0;
            count = levelData[0];
            pos = entriesStart;
        } else {
            count = levelData[1];
            pos = entriesEnd;
        }
        for (int i = 0; i < count; i++) {
            // Each entry is offset, x, y. offset / 4 indexes entityData, and x and y are whole
            // units shifted into fixed point here.
            int offset = levelData[pos++];
            int ptr = offset / 4;
            int ex = levelData[pos++] << 10;
            int ey = levelData[pos++] << 10;
            // Two culling stages. The entity's origin must lie inside the clip box, and then its
            // stored bounds [minX, minY, maxX, maxY], offset by the origin, must meet the view.
            if (ex <= clipRight && ex >= clipLeft && ey >= clipBottom && ey <= clipTop) {
                short shapeCount = entityData[ptr++];
                for (int c = 0; c < 4; c++) {
                    box[c] = entityData[ptr++] << fixedShift;
                }
                if (box[0] + ex <= viewRight && box[2] + ex >= viewLeft && box[3] + ey >= viewBottom && box[1] + ey <= viewTop) {
                    visibleCount++;
                    for (int s = 0; s < shapeCount; s++) {
                        short type = entityData[ptr++];
                        int filled = type & 1;
                        primitiveCount++;
                        int sx = toScreenX(ex + (entityData[ptr++] << fixedShift)) >> 10;
                        int sy = toScreenY(ey + (entityData[ptr++] << fixedShift)) >> 10;
                        short color = entityData[ptr++];
                        if (color != lastColor) {
                            // Colours are 5-5-5 shorts widened to 8 bits per channel. Subtracting
                            // 0x1000000 sets the alpha to 0xFF, so 0x7FFF becomes 0xFFF8F8F8.
                            int red = color & 0x7c00;
                            int green = color & 0x3e0;
                            int blue = color & 0x1f;
                            lastColor = color;
                            gfx.setColor((red << 9) + (green << 6) + (blue << 3) - 16777216);
                        }
                        // The low bit of type marks a filled shape, so each pair of type codes
                        // shares one drawing case.
                        switch (type) {
                            case 0:
                            case 1: {
                                // Sizes convert to pixels as value × projScale / 1024, where the
                                // shift by 20 removes both fixed-point factors. Rectangles are at
                                // least 1 pixel in each direction.
                                int width = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                int height = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                if (width == 0) {
                                    width = 1;
                                }
                                if (height == 0) {
                                    height = 1;
                                }
                                if (filled != 0) {
                                    gfx.fillRect(sx, sy, width, height);
                                    break;
                                }
                                gfx.drawRect(sx, sy, width, height);
                                break;
                            }
                            case 2:
                            case 3: {
                                int size = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                int startAngle = entityData[ptr++] << fixedShift >> 10;
                                int arcAngle = entityData[ptr++] << fixedShift >> 10;
                                // A negative sweep is turned into a positive one, so -90 becomes
                                // 270.
                                if (arcAngle < 0) {
                                    arcAngle = 360 - -arcAngle;
                                }
                                if (filled != 0) {
                                    gfx.fillArc(sx, sy, size, size, startAngle, arcAngle);
                                    break;
                                }
                                gfx.drawArc(sx, sy, size, size, startAngle, arcAngle);
                                break;
                            }
                            case 4:
                            case 5: {
                                int size = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                if (filled != 0) {
                                    gfx.fillArc(sx, sy, size, size, 0, 360);
                                    break;
                                }
                                gfx.drawArc(sx, sy, size, size, 0, 360);
                                break;
                            }
                            case 6:
                            case 7: {
                                int width = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                int height = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                if (filled != 0) {
                                    gfx.fillArc(sx, sy, width, height, 0, 360);
                                    break;
                                }
                                gfx.drawArc(sx, sy, width, height, 0, 360);
                                break;
                            }
                            case 8:
                            case 9: {
                                int endX = toScreenX(ex + (entityData[ptr++] << fixedShift)) >> 10;
                                int endY = toScreenY(ey + (entityData[ptr++] << fixedShift)) >> 10;
                                int stroke;
                                // Filled lines use Graphics.SOLID (0) and unfilled lines DOTTED
                                // (1). The style is set only when it changes.
                                if (filled != 0) {
                                    stroke = 0;
                                } else {
                                    stroke = 1;
                                }
                                if (stroke != lastStroke) {
                                    lastStroke = stroke;
                                    gfx.setStrokeStyle(stroke);
                                }
                                gfx.drawLine(sx, sy, endX, endY);
                                break;
                            }
                            case 10:
                            case 11: {
                                int width = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                int height = (entityData[ptr++] << fixedShift) * projScale >> 20;
                                int radius = entityData[ptr++] << fixedShift >> 10;
                                // The stored radius is not scaled by projScale, and a quarter of
                                // it is used as the corner arc size.
                                int corner = radius >> 2;
                                if (filled != 0) {
                                    gfx.fillRoundRect(sx, sy, width, height, corner, corner);
                                    break;
                                }
                                gfx.drawRoundRect(sx, sy, width, height, corner, corner);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (debugBoxes) {
                        gfx.setColor(0xFFFFFFFF);
                        int bx = toScreenX(ex + box[0]) >> 10;
                        int by = toScreenY(ey + box[3]) >> 10;
                        gfx.drawRect(bx, by, (toScreenX(ex + box[2]) >> 10) - bx, (toScreenY(ey + box[1]) >> 10) - by);
                    }
                }
            }
        }
    }

    static final void updateWorld() {
        // One step of normal play: the player, then the shots, then the particles (moved, life
        // reduced by 8, attrs[0] grown by 3), then the actors are reset and cleaned up.
        player.tick();
        updateBullets();

        for (int i = 0; i < 5; i++) {
            GameState part;
            if ((part = particles[i]).kind > 0) {
                part.posX += part.velX;
                part.posY += part.velY;
                part.kind -= 8;
                part.attrs[0] += 3;
            }
        }
        resetActors();
        updateActors();
    }

    static final short[] loadMesh(int cacheIndex) {
        // Loads a shape array on first request and caches it until unloadLevel. Indices 1–3 share
        // a name pattern, so index 2 loads bot2.
        if (meshCache[cacheIndex] == null) {
            String fileName = null;
            switch (cacheIndex) {
                case 0:
                    fileName = "marvellogo";
                    break;
                case 1:
                case 2:
                case 3:
                    fileName = "bot" + cacheIndex;
                    break;
                case 4:
                    fileName = "pickup4";
                    break;
                case 5:
                    fileName = "powermax";
                    break;
                case 6:
                    fileName = "health";
                    break;
                case 7:
                    fileName = "arrow";
                    break;
            }
            meshCache[cacheIndex] = ModelRenderer.loadShorts(fileName);
        }
        return meshCache[cacheIndex];
    }

    static final boolean insideView(int x, int y) {
        // Inclusive world-space test against the visible area. y grows upward, so viewTop is the
        // larger bound.
        if (x > viewRight) {
            return false;
        }
        if (x < viewLeft) {
            return false;
        }
        if (y < viewBottom) {
            return false;
        }
        if (y > viewTop) {
            return false;
        }
        return true;
    }

    static final boolean insideClip(int x, int y) {
        // Same test against the wider clip box. Used to cull shot targets.
        if (x > clipRight) {
            return false;
        }
        if (x < clipLeft) {
            return false;
        }
        if (y < clipBottom) {
            return false;
        }
        if (y > clipTop) {
            return false;
        }
        return true;
    }

    static final int toScreenX(int wx) {
        // Returns a fixed-point screen x that callers shift right by 10. The camera maps to 65536,
        // the middle of the 128-pixel width, and offsets scale by projScale / 1024. With projScale
        // 372, an offset of 180400 lands at 131072, the right edge.
        return (65536 + ((wx - camX) * projScale >> 10));
    }

    static final int toScreenY(int wy) {
        // Negates the offset, so world y growing upward becomes screen y growing downward.
        return (65536 + ((-wy + camY) * projScale >> 10));
    }

    static final void setAnchor(int x, int y, int index) {
        anchorPoints[0 + index * 2] = x;
        anchorPoints[1 + index * 2] = y;
    }

    static final void updateCamera() {
        int targetSpeed;

        // Easing factors come from ratioFixed: 4/10 is 409, 3/10 is 307, 2/10 is 204 and 6/10 is
        // 614. Each quantity moves that many 1024ths of its gap per call.
        zoomLevel += mulShift(zoomGoal - zoomLevel, ratioFixed(4, 10));
        if (player.state != 9) {
            targetSpeed = baseSpeed;
        } else {
            targetSpeed = -0x19000;
        }

        if (fastMode) {
            int absVelMax = Math.abs(player.velX);
            int absVelY = Math.abs(player.velY);
            if (absVelY > absVelMax) {
                absVelMax = absVelY;
            }
            targetSpeed += absVelMax * speedFactor >> 10;
        }

        // vertOffset holds the camera's horizontal lead. It is eased on its magnitude and then
        // given the sign of the player's facing in attrs[2]. Starting from 0 toward a baseSpeed of
        // 184320, the first call gives 36720.
        vertOffset = Math.abs(vertOffset);
        vertOffset += mulShift(targetSpeed - vertOffset, ratioFixed(2, 10));
        if (player.attrs[2] == 1) {
            vertOffset = -vertOffset;
        }

        if (player.state == 9) {
            lookAheadHigh = lookAheadLow = 0x7800;
        } else {
            lookAheadHigh = lookAheadLow = 0x19000;
        }

        // Both anchors sit at the same height, so their spread is just |vertOffset|. The camera
        // aims at the player's x plus half the lead, and 100 units above the player (30 in state
        // 9).
        setAnchor(player.posX, player.posY + lookAheadLow, 0);
        setAnchor(vertOffset + player.posX, player.posY + lookAheadHigh, 1);

        int ax1 = anchorPoints[0];
        int ay1 = anchorPoints[1];
        int ax2 = anchorPoints[2];
        int ay2 = anchorPoints[3];

        int midX = (ax1 + ax2) / 2;
        camX += mulShift(midX - camX, ratioFixed(3, 10));
        int midY = (ay1 + ay2) / 2;
        camY += mulShift(midY - camY, ratioFixed(4, 10));

        // While shakeTimer is above 1024, y wobbles with a cosine and x jitters by up to ±16
        // units. The timer loses 1/8 of its value each frame (decayShift 3).
        if (shakeTimer > 1024) {
            camY += shakeTimer * cosFixed((int) FantasticFour.lastFrameTime) >> 10;
            shakeTimer -= shakeTimer >> decayShift;
            camX += (nextNoise() - 128) * FIXED_ONE >> 3;
        }

        // The larger axis spread, scaled by zoomLevel / 1024 and clamped to [75, 2500] units, is
        // the span that zoomTarget follows.
        int dx = ax2 - ax1;
        dx = Math.abs(dx) > Math.abs(ay2 - ay1) ? Math.abs(dx) : Math.abs(ay2 - ay1);
        dx = zoomLevel * dx >> 10;
        dx = clampInt(dx, zoomMin, zoomMax);

        zoomTarget += mulShift(dx - zoomTarget, ratioFixed(6, 10));
        zoomTarget = clampInt(zoomTarget, zoomMin, zoomMax);
        // With a zoomTarget of 102400 (100 units), projScale is 512 before cameraZoom and 512 ×
        // 744 >> 10 = 372 after it.
        projScale = ratioFixed(minZoom, zoomTarget);
        projScale = projScale * cameraZoom >> 10;
        edgeScale = player.state == 9 ? 3 : 2;

        // Half the screen, 65536 in fixed point, divided by projScale gives the view's half-size
        // in world units. With projScale 372 that is 180400 on each side of the camera. The clip
        // box is that size times edgeScale.
        viewRight = viewLeft = clipRight = clipLeft = divFixed(65536, projScale);
        viewLeft = camX - viewLeft;
        viewRight = camX + viewRight;
        clipLeft = camX - clipLeft * edgeScale;
        clipRight = camX + clipRight * edgeScale;

        viewBottom = viewTop = clipBottom = clipTop = divFixed(65536, projScale);
        viewBottom = camY - viewBottom;
        viewTop = camY + viewTop;
        clipBottom = camY - clipBottom * edgeScale;
        clipTop = camY + clipTop * edgeScale;
    }

    static final void loadHud() {
        // Measures a sample timer string with a 00:00 time to set timerTextWidth, and records the
        // font height for both HUD labels.
        String timerSample = FantasticFour.strings[138] + " 00:00";
        timerTextWidth = measureChars(FantasticFour.textFont, timerSample);
        timerTextHeight = FantasticFour.textFont.getHeight();
        killLabelHeight = FantasticFour.textFont.getHeight();
    }

    static final void updateTimers() {
        int tick;
        if (timerActive) {
            // Each update removes frameDelta × speedLevel / 25 milliseconds, halved in the last
            // ten seconds. With speedLevel 25 and frameDelta 40 that is 40 ms, or 20 ms below ten
            // seconds.
            int factor = FantasticFour.frameDelta;
            if (timeLeft / 1000 < 10) {
                factor >>= 1;
            }
            int step;
            tick = factor * GameCanvas.speedLevel;
            step = tick / 25;
            if ((timeLeft -= step) < 0) {
                triggerEvent(2, 0);
            }
        }

        // Runs only in normal play. Once an event is set, updatePlaying leaves this branch, so the
        // event is raised once.
        if (countdownActive && killCount >= killGoal) {
            triggerEvent(1, exitParam);
        }
    }

    static final void drawShadowText(Font fnt, String str, int x, int y, int align, int rotation) {
        // Draws black copies one pixel down-left and up-right of (x + 1, y + 1), then the orange
        // text there. All are anchored at top-left (0x14 = TOP | LEFT).
        gfx.setFont(fnt);
        gfx.setColor(0xFF000000);
        gfx.drawString(str, x + 1 - 1, 1 + y + 1, 0x14);
        gfx.drawString(str, x + 1 + 1, 1 + y - 1, 0x14);
        gfx.setColor(0xFFBB00);
        gfx.drawString(str, x + 1, 1 + y, 0x14);
    }

    static final void drawBoxedText(Font font, String txt, int x, int y, int align) {
        // The first wrap call is used only for its returned line count at width 110. align values
        // 0, 1 and 2 replace x and y with fixed positions, and any other value keeps the given
        // ones.
        int lines = GameScreens.drawWrappedText(txt, font, 0, 0, 110, 999, 0, font.getHeight(), 3, false);
        int hgt = font.getHeight() * lines;

        switch (align) {
            case 0:
                x = 11;
                y = 5;
                break;
            case 1:
                x = 5;
                y = 5;
                break;
            case 2:
                x = 8;
                y = 5;
                break;
        }
        gfx.setFont(font);
        gfx.setColor(0xFF000000);
        gfx.fillRect(x - 4, y - 4, 120, hgt + 4 * 2);
        gfx.setColor(0xFFFFFFFF);
        gfx.fillRect(x - 2, y - 2, 128 - 3 * 4, hgt + 2 * 2);
        gfx.setColor(0xFF000000);
        GameScreens.drawWrappedText(txt, font, x + 1, y + 1, 110, 999, 0, font.getHeight(), 0, false);
    }

    static final int measureWrapped(String txt, Font font) {
        // Line count for a 92-pixel wrap, the width that showMessage draws its text at.
        return GameScreens.drawWrappedText(txt, font, 0, 0, 92, 999, 0, font.getHeight(), 5, false);
    }

    static final void showMessage(String txt) {
        // Boxes are at least two lines tall and centred vertically, since the subtraction binds
        // before the shift. With three lines of a 12-pixel font, boxHeight is 44 and boxY is 42.
        int lines = measureWrapped(txt, GameScreens.textFont);
        if (lines < 2) {
            lines = 2;
        }
        int boxHeight = lines * GameScreens.textFont.getHeight() + 4 + 4;
        int boxY = 128 - boxHeight >> 1;

        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0xFF000000);
        gfx.fillRoundRect(12, boxY - 2, 104, boxHeight + 2 * 2, 30, 30);
        gfx.setColor(0xFFFFFFFF);
        gfx.fillRoundRect(14, boxY, 100, boxHeight, 30, 30);
        gfx.setColor(0xFF000000);
        GameScreens.drawWrappedText(txt, GameScreens.textFont, 14 + 4, boxY + 4, 92, 999, 0, GameScreens.textFont.getHeight(), 4, false);
        // Requires cutsceneAnim to be set by the script's select command.
        cutsceneAnim.drawSprite(gfx, 20, boxY + 4);
    }

    static final int measureChars(Font fnt, String txt) {
        // Sums the width of each character and adds one pixel.
        int total = 0;
        for (int i = 0; i < txt.length(); i++) {
            total += fnt.charWidth(txt.charAt(i));
        }
        total++;
        return total;
    }

    static final void drawHealthBar(int width, int height, int x, int y, int charFlag) {
        // A charFlag above 4095 means disabled: 4096 is removed and the bar is drawn black. Values
        // above 4 become 0. 0 draws blue-grey and 1–4 draw green. A black outline follows in every
        // case.
        int enabled = 1;
        if (charFlag > 4095) {
            charFlag -= 4096;
            enabled = 0;
        }
        if (charFlag > 4) {
            charFlag = 0;
        }
        if (charFlag == 0) {
            gfx.setColor(80, 80, 160);
        } else {
            gfx.setColor(64, 224, 64);
        }
        if (enabled == 0) {
            gfx.setColor(0);
        }
        gfx.fillRect(x, y, width, height);
        gfx.setColor(0);
        gfx.drawRect(x, y, width, height);
    }

    static final void drawHud() {
        gfx.setClip(0, 0, 128, 128);
        GameState.renderAll(gfx);
        drawDirectionArrow(gfx);

        int showTimer = 1;
        gfx.setColor(33, 43, 94);
        gfx.fillRect(0, 128 - 20, 128, 20);

        String text;
        if (timerActive) {
            // In the last ten seconds the timer is hidden whenever timeLeft % 300 is under 100,
            // which makes it blink.
            if (timeLeft / 1000 < 10 && timeLeft % 300 < 100) {
                showTimer = 0;
            }
            if (showTimer != 0) {
                // For example, 75000 ms gives 75 seconds, 1 minute and a remainder of 15, shown as
                // 01:15.
                int secs = timeLeft / 1000;
                int mins = secs / 60;
                int rem = secs - mins * 60;
                int ones = rem % 10;
                int tens = (rem - ones) / 10;
                timerText = FantasticFour.strings[138] + " 0" + mins + ":" + tens + ("" + ones);
                drawShadowText(FantasticFour.textFont, timerText, 0, 14, timerTextWidth, timerTextHeight);
            }
        }

        if (countdownActive) {
            text = killLabel + ": " + (killGoal - killCount);
            drawShadowText(FantasticFour.textFont, text, 0, 96, killLabelWidth, killLabelHeight);
        }

        int y;
        showTimer = 1;
        // The health bar flashes solid during the first half of each 256 ms of lastFrameTime. This
        // happens at full health, or in states 6 and 7 below 20%.
        if ((FantasticFour.lastFrameTime & 255) < 127 && (healthPercent == 100 || (player.state == 6 || player.state == 7) && healthPercent < 20)) {
            showTimer = 0;
        }

        drawHealthBar(63, 12, 7, 0, 0);
        gfx.setColor(87, 87, 87);
        if (showTimer == 0) {
            if (healthPercent == 100) {
                gfx.setColor(0xFFA0AAEC);
            } else {
                gfx.setColor(0xFFFF0000);
            }
            y = 0;
            gfx.fillRect(7 + 2, 0 + 2, 56, 9);
            gfx.setColor(87, 87, 87);
        } else {
            // The grey part covers the missing health from the right. At 75% it is 14 pixels wide,
            // starting at x 51.
            y = (100 - healthPercent) * 56 / 100;
            gfx.fillRect(65 - y, 2, y, 9);
        }

        if (specialEnergy > 0) {
            drawHealthBar(63, 12, 64, 0, player.kind + 1);
        } else {
            drawHealthBar(63, 12, 64, 0, player.kind + 1 + 4096);
        }
        // The special bar greys (100 − specialEnergy) × 56 / 100 pixels from its left edge at x
        // 66.
        y = (100 - specialEnergy) * 56 / 100;
        gfx.fillRect(66, 2, y, 9);

        if (showingMessage) {
            text = FantasticFour.strings[messageIndex];
            drawBoxedText(FantasticFour.textFont, text, 6, 25, 3);
        }
    }

    static final void loadCutscene() {
        cutsceneDone = false;
        String scriptBase = "cut";
        String scriptName;
        // Script names: resultCode 3 and 4 have fixed names. Otherwise the name is cut, a
        // two-digit level and a suffix, so level 3 with resultCode 1 gives cut03s. A missing
        // script skips straight to endCutscene.
        switch (resultCode) {
            case 3: // won
                scriptName = "cutwon";
                break;
            case 4:
                scriptName = "cutlost";
                break;
            default:
                if (pendingLevel < 10) {
                    scriptBase += "0";
                }
                scriptName = scriptBase + pendingLevel + levelSuffixes[resultCode];
                break;
        }

        ModelRenderer.setResourcePath("/Xmen.cat");
        scriptBytes = ModelRenderer.loadBytes(scriptName);
        if (scriptBytes == null) {
            endCutscene();
            return;
        }

        cutsceneSprites = new ModelRenderer[16];
        int pos = 0;
        boolean scanning = true;
        byte param;

        // Pre-scans the script up to opcode 5. A renderer is created for each distinct sprite
        // index under 16 named by opcode 0, stepping over each command's parameter bytes.
        do {
            if (!(pos < scriptBytes.length)) {
                scanning = false;
                break;
            } else {
                if (scriptBytes[pos] == 0 && (param = scriptBytes[pos + 1]) < cutsceneSprites.length
                        && param != -1 && cutsceneSprites[param] == null) {
                    cutsceneSprites[param] = new ModelRenderer(game);
                    cutsceneSprites[param].setIndex(param);
                }
                if (scriptBytes[pos] == 5) {
                    scanning = false;
                } else {
                    pos += cmdParamCounts[scriptBytes[pos]] + 1;
                }
            }
        } while (scanning);
        // Runs the script from the start up to its first wait, so the first page is ready before
        // drawing.
        scriptPos = 0;
        advanceScript();
        GameCanvas.setSoftKeys(FantasticFour.strings[7], FantasticFour.strings[20], -1);
    }

    static final void endCutscene() {
        // Releases the script data and clears pendingLevel, so updateFrame returns to play, before
        // acting on resultCode. Case 2 sets pendingLevel and resultCode again to run the lost
        // script next.
        scriptBytes = null;
        for (int i = 0; cutsceneSprites != null && i < 16; i++) {
            cutsceneSprites[i] = null;
        }
        cutsceneAnim = null;
        cutLine2 = null;
        cutLine1 = null;
        pendingLevel = -1;
        System.gc();
        switch (resultCode) {
            case 0: // Level Start
                startLevel();
                return;
            case 1: // Level Completed
                GameScreens.setScreen(23, 0);
                FantasticFour.gameState = 5;
                return;
            case 2:
                pendingLevel = 1;
                resultCode = 4;
                loadCutscene();
                return;
            case 3: // Game won
                FantasticFour.inGame = false;
                GameScreens.setScreen(30, 0);
                FantasticFour.gameState = 5;
                FantasticFour.delayFrames = 15;
                return;
            case 4: // Game Over
                GameScreens.setScreen(1, 0);
                FantasticFour.gameState = 5;
                FantasticFour.inGame = false;
                FantasticFour.delayFrames = 15;
                return;
            default:
                return;
        }
    }

    static final void advanceScript() {
        // cutsceneDone is set on the press that reaches opcode 5. The next call ends the cutscene,
        // so drawTitleCard shows the closing string for one frame in between.
        if (GameLevel.cutsceneDone) {
            endCutscene();
            GameLevel.cutsceneDone = false;
            return;
        }

        // At any opcode other than 4 or 5, runs commands until one of those is reached. Opcode 0
        // selects a sprite, 1 and 2 set text lines from string ids, and 3 is stepped over.
        // scriptPos is then left on the wait or end opcode.
        if (scriptBytes[scriptPos] != 4 && scriptBytes[scriptPos] != 5) {
            int pos;
            cutLine2 = cutLine1 = null;
            for (pos = scriptPos; scriptBytes[pos] != 5 && scriptBytes[pos] != 4; pos += cmdParamCounts[scriptBytes[pos]] + 1) {
                switch (scriptBytes[pos]) {
                    case 0:
                        if (scriptBytes.length > pos + 1 && scriptBytes[pos + 1] >= 0 && scriptBytes[pos + 1] < cutsceneSprites.length) {
                            cutsceneAnim = cutsceneSprites[scriptBytes[pos + 1]];
                        }
                        break;
                    case 1:
                        cutLine1 = FantasticFour.strings[bytesToShort(scriptBytes[pos + 1], scriptBytes[pos + 2])];
                        break;
                    case 2:
                        cutLine2 = FantasticFour.strings[bytesToShort(scriptBytes[pos + 1], scriptBytes[pos + 2])];
                }
            }
            scriptPos = pos;
            return;
        }

        // A key counts again only after every key has been released.
        if (FantasticFour.keysHeld == 0) {
            keyLatched = 0;
        }
        // Latches the first non-zero keysHeld since it was last zero into keysPressed, once per
        // press.
        if (keyLatched == 0 && FantasticFour.keysHeld > 0) {
            keyLatched = 1;
            FantasticFour.keysPressed = FantasticFour.keysHeld;
        }

        // A matching press at opcode 4 moves past it, since it has no parameters, and the next
        // call runs the following page. At opcode 5 the press marks the script done.
        if ((FantasticFour.keysPressed & 0x20a00) != 0) {
            game.playSound(0);
            if (scriptBytes[scriptPos] == 5) {
                GameLevel.cutsceneDone = true;
                return;
            }
            scriptPos++;
        }
    }

    static final void drawBoxedTextAt(Font font, String txt, int x, int y, int align, int width) {
        // A negative width means 112. align 0 puts the box at the top right (x = 128 − width − 5),
        // 1 at the top left, and 2 centres it. Other values keep the given x and y.
        if (width < 0) {
            width = 112;
        }
        int lines = GameScreens.drawWrappedText(txt, font, 0, 0, width - 2, 999, 0, font.getHeight(), 3, false);
        int hgt = font.getHeight() * lines;

        switch (align) {
            case 0: // Top Right
                x = 128 - width - 5;
                y = 5;
                break;
            case 1: // Top Left
                x = 5;
                y = 5;
                break;
            case 2: // Top Center
                x = 128 - width >> 1;
                y = 5;
                break;
        }
        gfx.setFont(font);
        gfx.setColor(0xFF000000);
        gfx.fillRect(x - 4, y - 4, width + 4 * 2, hgt + 4 * 2);
        gfx.setColor(0xFFFFFFFF);
        gfx.fillRect(x - 2, y - 2, width + 2 * 2, hgt + 2 * 2);
        gfx.setColor(0xFF000000);
        GameScreens.drawWrappedText(txt, font, x + 1, y + 1, width - 2, 999, 0, font.getHeight(), 0, false);
    }

    static final void drawTitleCard() {
        gfx.setColor(0xFFFFFFFF);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setColor(0);
        gfx.drawRect(2, 2, 128 - 4, 128 - 4);
        gfx.drawRect(3, 3, 122, 122);
        gfx.setColor(0xFF212B5D);
        gfx.fillRect(5, 5, 119, 119);
        // Once the script is done, string 144 is drawn centred (0x11 = HCENTER | TOP). Otherwise
        // cutLine2 is shown as a message box in preference to cutLine1.
        if (cutsceneDone) {
            gfx.setColor(0xFFFFFFFF);
            gfx.drawString(FantasticFour.strings[144], 64, 64, 0x11);
        } else {
            gfx.setColor(0xFF0C1322);
            gfx.fillRect(0, 128 + 1, 129, 1);
            ModelRenderer.graphics = gfx;
            if (cutLine2 != null) {
                showMessage(cutLine2);
            } else {
                if (cutLine1 != null) {
                    drawBoxedTextAt(FantasticFour.textFont, cutLine1, 8, 11, 3, -1);
                }
            }
        }
    }

    protected static final int cosFixed(int angle) {
        // Returns sinFixed(angle + 192), a quarter turn back. cosFixed(0) is 0, cosFixed(64) is
        // 1024 and cosFixed(192) is -1024.
        int idx = (angle + 192) & 0xFF;
        if (idx < 64) {
            return sineTable[63 - idx];
        }
        if (idx < 128) {
            return -sineTable[idx - 64];
        }
        if (idx < 192) {
            return -sineTable[191 - idx];
        }
        return sineTable[idx - 192];
    }

    protected static final int sinFixed(int angle) {
        // 256 steps per turn, with values in −1024..1024. sinFixed(0) is 1024, sinFixed(128) is
        // −1024, and the curve passes 0 between steps 63 and 64 and between 191 and 192.
        int idx = angle & 0xFF;
        if (idx < 64) {
            return sineTable[63 - idx];
        }
        if (idx < 128) {
            return -sineTable[idx - 64];
        }
        if (idx < 192) {
            return -sineTable[191 - idx];
        }
        return sineTable[idx - 192];
    }

    static final short bytesToShort(byte hi, byte lo) {
        // lo is sign-extended when added, so 256 is added back when its top bit is set. hi 1 with
        // lo 0x90 gives 256 − 112 + 256 = 400 (0x190).
        if ((lo & 0x80) != 0) {
            return (short) ((hi << 8) + lo + 256);
        }
        return (short) ((hi << 8) + lo);
    }

    /**
     * Returns a pseudo-random integer in range [0, 255].
     */
    static final int nextNoise() {
        return noiseTable[noiseIndex++ & 0xFF] + 128;
    }

    /**
     * Scales a value by a noise table entry (0-255) / 256.
     */
    static final int noiseScale(int val) {
        // Scales val by n / 256, where n is the next noise value. val 100 with n 128 gives 50. It
        // stays exact only while |val| × 1024 × 255 fits in an int, roughly |val| ≤ 8200.
        return (val << 10) * (noiseTable[noiseIndex++ & 0xFF] + 128) >> 8 >> 10;
    }

    /**
     * Clamps a value between min and max.
     */
    static final int clampInt(int val, int lo, int hi) {
        if (val < lo) {
            return lo;
        }
        if (val > hi) {
            return hi;
        }
        return val;
    }

    /**
     * Multiplies a by b and shifts right by 10 (fixed-point multiply).
     */
    static final int mulShift(int a, int b) {
        // Uses long, so products beyond int range do not wrap before the shift.
        return (int) (((long) a * b) >> 10);
    }

    /**
     * Divides a by b using 1024 * fixed-point scale.
     */
    static final int divFixed(int a, int b) {
        // A zero divisor is treated as 1, so divFixed(a, 0) returns a × 1024. divFixed(131072,
        // 180224) is 744.
        if (b == 0) {
            b = 1;
        }
        return (int) (((long) a << 10) / b);
    }

    /**
     * Divides (a * 1024) by (b * 1024) — simple fixed-point division.
     */
    static final int ratioFixed(int a, int b) {
        // Both shifts happen in int before the division. ratioFixed(4, 10) gives 409.
        return divFixed(a << 10, b << 10);
    }

    /**
     * Interpolates between two RGB colours by factor t (0-1024) and packs into ARGB.
     */
    static final int packColor(int t, int r0, int g0, int b0, int r1, int g1, int b1) {
        // With t = 512, going from black to white gives 127 per channel, packed as 0xFF7F7F7F.
        // Subtracting 0x1000000 sets the alpha.
        int r = r0 + ((r1 - r0) * t >> 10);
        int g = g0 + ((g1 - g0) * t >> 10);
        int b = b0 + ((b1 - b0) * t >> 10);
        return (r << 16) + (g << 8) + b - 0x1000000;
    }

    static {
        // Class initialisation sets the tuning fields again to their declared values and clears
        // cutsceneDone and keyLatched, so the first cutscene starts with no key latched.
        fadeStep = 50;
        healthPercent = 0;
        rotationIndex = 0;
        maxStepSpan = 50 << 10;

        baseSpeed = 180 << 10;
        lookAheadLow = 200 << 10;
        lookAheadHigh = 200 << 10;
        minZoom = 50 << 10;
        speedFactor = 3 << 10;
        zoomMin = 75 << 10;
        zoomMax = 2500 << 10;
        inGameLoop = false;
        exitOffsetX = 0;
        exitOffsetY = 0;

        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        cutsceneDone = false;
        keyLatched = 0;
    }
}

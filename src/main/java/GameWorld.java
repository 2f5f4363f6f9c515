/*
 * Holds the whole in-level game as static state and drives it one frame at a time. updateFrame and
 * renderFrame choose between a scripted cutscene, whenever cutsceneId is not -1, and gameplay.
 * startLevel loads a level file into the int table levelData and builds the enemies, player, shots
 * and debris; unloadLevel frees them when a pending level event fires. Each gameplay frame runs
 * updatePlayer, which moves actors, resolves their motion against the level's boxes in moveSprite,
 * eases the camera and zoom in updateCamera and runs the countdown and objective checks. drawScene
 * then paints the level's vector shapes, the actors and the HUD through the world-to-screen
 * mapping that updateCamera leaves behind. Positions, speeds and scales are fixed-point ints with
 * 1024 standing for 1.0, handled by mulFixed, divFixed and the other helpers at the end.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameWorld
{

    /**
     * Leaves the shared game reference unset; only the other constructor fills the noise table.
     */
    public GameWorld()
    {
    }

    /**
     * Stores the game object that the static methods use for sounds and new actors, and fills the
     * 256-byte noise table that nextNoise and randomFixed step through in order.
     */
    GameWorld(FantasticFour fantasticfour)
    {
        game = fantasticfour;
        for(int i = 0; i < 256; i++)
            noiseTable[i] = (byte)random.nextInt();

        noiseIndex = 0;
    }

    /**
     * Runs once per game frame. scrolling is cleared first and set again only by the normal-play
     * branch of updatePlayer, so it is true only on frames of free play.
     */
    static final void updateFrame()
    {
        scrolling = false;
        frameCount++;
        if(cutsceneId != -1)
            advanceScript();
        else
            updatePlayer();
        // Bit 0x400 of the pressed-key mask plays sound 0, opens menu 7 and asks for state 5; it
        // is checked after the update, so this frame's step has already run.
        if((FantasticFour.keysPressed & 0x400) != 0)
        {
            game.playSound(0);
            Menu.open(7, 0);
            FantasticFour.nextState = 5;
        }
    }

    /**
     * Draws whichever mode updateFrame ran; a cutscene replaces the level scene completely.
     */
    static final void renderFrame()
    {
        if(cutsceneId != -1)
            renderCutscene();
        else
            drawScene();
    }

    /**
     * Applies the cheat bits each frame and at level start. Bits 8 and 0x10 force startAnim's
     * override to 1 or 0 and also switch on bit 2, which pins power at 100 and sets fuelAmount to
     * the current time; bit 4 keeps energy at 100. Because bit 2 is written back into the shared
     * cheats field, it stays on after either forcing bit.
     */
    static final void applyGameFlags()
    {
        if((FantasticFour.cheats & 8) != 0)
        {
            forcedAnimIndex = 1;
            FantasticFour.cheats |= 2;
        }
        if((FantasticFour.cheats & 0x10) != 0)
        {
            forcedAnimIndex = 0;
            FantasticFour.cheats |= 2;
        }
        if((FantasticFour.cheats & 2) != 0)
        {
            healthPercent = 100;
            fuelAmount = FantasticFour.time;
        }
        if((FantasticFour.cheats & 4) != 0)
            energy = 100;
    }

    /**
     * Advances one gameplay frame. Exactly one branch of the chain runs, in this priority: a
     * pending level event, the start-of-level launch (isBouncing), a shown event message, the
     * respawn wait, and otherwise normal play with actors, camera and timers. Power drain and
     * cheat handling run before the chain, whichever branch is then taken.
     */
    static final void updatePlayer()
    {
        // Zeroes Actor.updateCount before this frame's actor updates; updateEntities zeroes it
        // too.
        Actor.updateCount = 0;
        // In player states 6 and 7 fuel burns by the frame time, and power is fuel divided by one
        // percent of Engine.getTimeSlot(). For example, a slot of 5000 and fuel of 2500 give 2500
        // / 50 = 50 percent. Dropping below zero clamps power to 0 and returns the player to state
        // 0.
        if(player.state == 6 || player.state == 7)
        {
            fuelAmount -= FantasticFour.frameDelta;
            healthPercent = (int)(fuelAmount / (Engine.getTimeSlot() / 100));
            if(healthPercent < 0)
            {
                healthPercent = 0;
                player.state = 0;
            }
        }
        applyGameFlags();
        // Keeps last frame's full-power flag, so Engine.showLabel runs only on the frame power
        // reaches or leaves 100, not on every frame.
        boolean flag = healthFull;
        if(healthPercent == 100)
            healthFull = true;
        else
            healthFull = false;
        if(flag != healthFull)
            if(healthFull)
                Engine.showLabel(FantasticFour.texts[44], FantasticFour.texts[20], -1);
            else
                Engine.showLabel("", FantasticFour.texts[20], -1);
        // A requested event first shows its message, text 181 for event 1 and 182 for event 2,
        // while the camera keeps moving. Once more than 2000 time units have passed since
        // requestEvent, the level is unloaded: event 1 plays this level's type 1 cutscene and
        // event 2 opens menu 23.
        if(pendingEvent != 0)
        {
            eventActive = true;
            messageIndex = 181 + pendingEvent - 1;
            if(FantasticFour.time - eventStartTime > 2000L)
            {
                // Frees the level and the player before the switch; nothing later in this frame
                // reads level data or the player.
                unloadLevel();
                switch(pendingEvent)
                {
                case 1:
                    cutsceneId = levelNumber;
                    cutsceneType = 1;
                    startCutscene();
                    break;

                case 2:
                    Menu.open(23, 0);
                    FantasticFour.nextState = 5;
                    break;
                }
            } else
            {
                // During event 2 the player keeps control until the delay ends; during event 1
                // only the camera moves.
                if(pendingEvent == 2)
                    player.control();
                updateCamera();
            }
        } else
        if(isBouncing)
        {
            // Start-of-level launch armed by startLevel. For 1000 time units the player gets
            // launchSpeed added to vy each frame (except type 1) and moves with full collision
            // resolution but no input.
            if(FantasticFour.time - eventStartTime > 1000L)
                isBouncing = false;
            if(player.type != 1)
                player.vy += launchSpeed;
            moveSprite(player, true);
            updateCamera();
        } else
        if(eventActive)
        {
            // Reached when eventActive is set without a pending event; only the camera and
            // focusSprite, when present, are updated.
            updateCamera();
            if(focusSprite != null)
                focusSprite.update();
        } else
        if(waitingRespawn)
        {
            // After 1000 units from player.timer, the zoom target is set halfway between maxSpeed
            // and 1.0; for maxSpeed 1536 that is (1536 + 1024) >> 1 = 1280. The player has input
            // throughout the wait.
            if(FantasticFour.time - player.timer > 1000L)
            {
                waitingRespawn = false;
                targetSpeed = maxSpeed + 1024 >> 1;
            }
            player.control();
            updateCamera();
        } else
        {
            // Only this branch runs the countdown, so timers pause in every other phase. It also
            // means a timer-triggered requestEvent fires once, because the next frame takes the
            // pending-event branch instead.
            scrolling = true;
            updateActors();
            updateCamera();
            updateTimers();
        }
        // With cheat bit 1 on, key bit 0x80000 requests event 1, the same path as meeting the
        // objective.
        if((FantasticFour.cheats & 1) != 0)
            if((FantasticFour.keysPressed & 0x80000) != 0)
            {
                game.playSound(2);
                requestEvent(1, checkpointId);
            }
    }

    /**
     * Paints one gameplay frame back to front: the background colour, the level's first shape
     * group, enemies, debris, the player, live effect actors, the level's second shape group over
     * them, then the HUD and debug overlays. With renderEnabled false, only the background is
     * drawn.
     */
    static final void drawScene()
    {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 128, 128);
        if(!renderEnabled)
            return;
        drawLevel(graphics, true);
        drawEnemies();
        for(int i = 0; i < 5; i++)
            if(debrisPieces[i].type > 0)
                debrisPieces[i].draw(graphics, i);

        // Pulse factor for the HUD colours: the sine of time >> timeShift mapped from -1024..1024
        // to 0..1024. With timeShift 1, one cycle takes 512 time units.
        int j = sinFixed((int)(FantasticFour.time >> timeShift)) + 1024 >> 1;
        // Only player types 1 and 2 change alertColor: type 2 fades from RGB (0,0,0) to
        // (255,255,255) and type 1 from (83,10,10) to (195,22,22). Other types keep the last
        // value.
        if(player.type == 1 || player.type == 2)
            if(player.type == 2)
                alertColor = packColor(j, 0, 0, 0, 255, 255, 255);
            else
                alertColor = packColor(j, 83, 10, 10, 195, 22, 22);
        // At factor 512 the bar colour is (48 + 56, 255, 96 + 24) = (104, 255, 120).
        barColor = packColor(j, 48, 255, 96, 160, 255, 144);
        if(drawPlayerSprite && player != null)
            player.sprite.draw(graphics);
        for(int k = 0; k < 6; k++)
            if(particles[k].state == 1)
                particles[k].draw(graphics, k);

        // The second shape group is drawn after the actors, so it sits in front of them.
        drawLevel(graphics, false);
        drawHud();
        drawDebug(graphics);
        drawParticleDebug(graphics);
    }

    /**
     * Builds the level for levelNumber. The order matters: loadLevelData fills levelData from the
     * level archive, then createEnemies reads the spawn point, start character, camera speed and
     * background colour records, and only after that can createPlayer use spawnX, spawnY and
     * startAnim.
     */
    static final void startLevel()
    {
        // Starts the shake timer; level 1 shakes only after 10000 time units have passed from
        // here.
        nextSpawnTime = FantasticFour.time;
        applyGameFlags();
        System.gc();
        healthFull = true;
        // Zoom speeds default to 1.0 each level; a type 1 level record read in createEnemies can
        // overwrite all three.
        currentSpeed = 1024;
        targetSpeed = 1024;
        maxSpeed = 1024;
        followVelocity = true;
        eventActive = false;
        waitingRespawn = false;
        // Arms the launch phase, which updatePlayer runs for 1000 units from eventStartTime using
        // the launchSpeed set below.
        isBouncing = true;
        eventStartTime = FantasticFour.time;
        levelLoaded = false;
        objectiveActive = false;
        timerRunning = false;
        Sprite.cacheEnabled = false;
        Sprite.resetCache();
        // A fresh 19-slot mesh cache for loadMesh; it is filled lazily and dropped by unloadLevel.
        levelFrames = new short[19][];
        // Level geometry comes from the level archive; enemies and the player are loaded from the
        // main archive, which is reopened before each of those steps.
        Sprite.openArchive("/XmenLvl.cat");
        loadLevelData();
        Sprite.openArchive("/Xmen.cat");
        createEnemies();
        Sprite.openArchive("/Xmen.cat");
        createPlayer();
        // setCharacter receives the same type that createPlayer derived from startAnim.
        player.setCharacter(0 + player.type);
        // Six effect actors. Slots 0-2 (flags 0) are the shots that updateParticles tests against
        // enemies; slots 3-5 (flags 2) only drift until their lifetime runs out.
        particles = new Actor[6];
        for(int i = 0; i < 6; i++)
        {
            particles[i] = new Actor(game);
            particles[i].state = 0;
            if(i < 3)
                particles[i].flags = 0;
            else
                particles[i].flags = 2;
        }

        // Five debris pieces, each with a four-byte params array. updateActors spins params[0] and
        // counts type down, and drawScene shows a piece while its type is above zero.
        debrisPieces = new Actor[5];
        for(int j = 0; j < 5; j++)
        {
            debrisPieces[j] = new Actor(game);
            debrisPieces[j].params = new byte[4];
        }

        initHud();
        // -3072 is -3.0 added to vy each launch frame; moveSprite also uses it to add extra
        // downward travel when a frame runs long.
        launchSpeed = -3072;
        frameCount = 0;
        pendingEvent = 0;
        // The camera starts on the player but 150 units (153600) higher, so the first updateCamera
        // calls ease it toward the look points.
        cameraX = player.x;
        cameraY = player.y + 153600;
        smoothedSpeed = 0;
        // (131072 << 10) / 180224 = 744, so every later viewScale is multiplied by about 0.73.
        zoomScale = divFixed(131072, 180224);
        updateCamera();
        // Clears both key masks so no press carries over into the first level frame.
        FantasticFour.keysHeld = 0;
        FantasticFour.keysPressed = 0;
        // Updates every enemy once before the first frame is drawn.
        updateEntities();
        Engine.showLabel(FantasticFour.texts[44], FantasticFour.texts[20], -1);
        // Level 1's shake and particle trail stay off until spawnEnabled is set.
        spawnEnabled = false;
        spawnTicks = 0;
    }

    /**
     * Releases everything startLevel built. It expects a loaded level, since it indexes particles,
     * debrisPieces and levelFrames without null checks. freeLevelData runs first, so the enemies
     * go before the player.
     */
    static final void unloadLevel()
    {
        freeLevelData();
        destroyPlayer();
        for(int i = 0; i < 6; i++)
            particles[i] = null;

        particles = null;
        for(int j = 0; j < 5; j++)
        {
            debrisPieces[j].params = null;
            debrisPieces[j] = null;
        }

        debrisPieces = null;
        for(int k = 0; k < 19; k++)
            if(levelFrames[k] != null)
                levelFrames[k] = null;

        levelFrames = (short[][])null;
        Sprite.freeCache();
        System.gc();
    }

    /**
     * Queues level event i (1 or 2 in the callers here) and stamps eventStartTime, from which
     * updatePlayer measures the 2000-unit delay. eventDelay becomes 500 per level number, for
     * example 1500 on level 3.
     */
    static final void requestEvent(int i, int j)
    {
        pendingEvent = i;
        eventDelay = levelNumber * 500;
        eventStartTime = FantasticFour.time;
    }

    /**
     * Reads the shape stream and the level table for levelNumber, padded to two digits, so level 7
     * reads ent_07 and lev_07. The table starts with five counts: group-one shape records,
     * group-two shape records, objects, boxes, and raw[4], which divided by four gives the shorts
     * per object record. Those sections follow in that order. With header {2, 3, 4, 5, 24},
     * triggerOffset is 5, sceneOffset 11, objectOffset 20 and boundsOffset 20 + 4 * 6 = 44.
     */
    static final void loadLevelData()
    {
        String s;
        if(levelNumber < 10)
            s = (new StringBuffer()).append("0").append(levelNumber).toString();
        else
            s = (new StringBuffer()).append("").append(levelNumber).toString();
        spriteStream = Sprite.loadShorts((new StringBuffer()).append("ent_").append(s).toString());
        short raw[] = Sprite.loadShorts((new StringBuffer()).append("lev_").append(s).toString());
        levelData = new int[raw.length];
        triggerOffset = 5;
        sceneOffset = triggerOffset + raw[0] * 3;
        objectOffset = 5 + (raw[0] + raw[1]) * 3;
        boundsOffset = objectOffset + raw[2] * (raw[4] / 4);
        int i = triggerOffset;
        // Shape records are copied unscaled; drawLevel shifts their x and y by 10 when it draws
        // them.
        for(int j = 0; j < raw[0] + raw[1]; j++)
        {
            levelData[i] = raw[i];
            i++;
            levelData[i] = raw[i];
            i++;
            levelData[i] = raw[i];
            i++;
        }

        // collision boxes are stored in fixed point
        for(int k = 0; k < raw[3]; k++)
        {
            levelData[boundsOffset + k * 4 + 0] = raw[boundsOffset + k * 4 + 0];
            levelData[boundsOffset + k * 4 + 0] <<= 10;
            levelData[boundsOffset + k * 4 + 1] = raw[boundsOffset + k * 4 + 1];
            levelData[boundsOffset + k * 4 + 1] <<= 10;
            levelData[boundsOffset + k * 4 + 2] = raw[boundsOffset + k * 4 + 2];
            levelData[boundsOffset + k * 4 + 2] <<= 10;
            levelData[boundsOffset + k * 4 + 3] = raw[boundsOffset + k * 4 + 3];
            levelData[boundsOffset + k * 4 + 3] <<= 10;
        }

        // Object records keep their type (field 0) and extra fields as stored, while x and y
        // (fields 1 and 2) become fixed point; x 40 becomes 40960.
        int l = raw[4] / 4;
        for(int i1 = 0; i1 < raw[2]; i1++)
        {
            levelData[objectOffset + i1 * l + 0] = raw[objectOffset + i1 * l + 0];
            for(int j1 = 0; j1 < l - 3; j1++)
                levelData[objectOffset + i1 * l + 3 + j1] = raw[objectOffset + i1 * l + 3 + j1];

            levelData[objectOffset + i1 * l + 1] = raw[objectOffset + i1 * l + 1];
            levelData[objectOffset + i1 * l + 1] <<= 10;
            levelData[objectOffset + i1 * l + 2] = raw[objectOffset + i1 * l + 2];
            levelData[objectOffset + i1 * l + 2] <<= 10;
        }

        // The header is copied last and the offsets are recomputed from the copied values;
        // levelData has the same length as the raw table.
        levelData[0] = raw[0];
        levelData[1] = raw[1];
        levelData[2] = raw[2];
        levelData[3] = raw[3];
        levelData[4] = raw[4];
        triggerOffset = 5;
        sceneOffset = triggerOffset + levelData[0] * 3;
        objectOffset = 5 + (levelData[0] + levelData[1]) * 3;
        boundsOffset = objectOffset + levelData[2] * (levelData[4] / 4);
    }

    /**
     * Drops both level arrays and then every enemy; createEnemies and loadLevelData must run again
     * before the level can be drawn.
     */
    static final void freeLevelData()
    {
        spriteStream = null;
        levelData = null;
        destroyEnemies();
    }

    /**
     * Walks every object record. Types 0-9 are level settings handed to readLevelEntity and leave
     * their enemies slot null, which is why every loop over enemies checks for null. Larger types
     * become actors at the record's position, with a box 30 units each side (30720), the extra
     * fields as data, and then init. backgroundColor is reset to opaque black first, so the colour
     * records add onto it.
     */
    static final void createEnemies()
    {
        int i = levelData[4] / 4;
        backgroundColor = 0xff000000;
        enemyCount = levelData[2];
        enemies = new Actor[enemyCount];
        for(int j = 0; j < enemyCount; j++)
        {
            int type;
            if((type = levelData[objectOffset + j * i + 0]) <= 9)
            {
                readLevelEntity(j, i);
            } else
            {
                enemies[j] = new Actor(game);
                enemies[j].type = type;
                enemies[j].x = levelData[objectOffset + j * i + 1];
                enemies[j].y = levelData[objectOffset + j * i + 2];
                enemies[j].setBounds(-30720, -30720, 30720, 30720);
                enemies[j].data = new int[i - 3];
                for(int k = 0; k < i - 3; k++)
                    enemies[j].data[k] = levelData[objectOffset + j * i + 3 + k];

                enemies[j].init();
            }
        }
    }

    /**
     * Applies settings record i, whose records are j shorts long. Type 0 gives the spawn point and
     * start character, 1 the camera speed, 2 the checkpoint, and 3-5 the background red, green and
     * blue; other types set nothing.
     */
    static final void readLevelEntity(int i, int j)
    {
        switch(levelData[objectOffset + i * j + 0])
        {
        case 0:
            spawnX = levelData[objectOffset + i * j + 1];
            spawnY = levelData[objectOffset + i * j + 2];
            startAnim = levelData[objectOffset + i * j + 3];
            if((FantasticFour.cheats & 8) != 0 || (FantasticFour.cheats & 0x10) != 0)
                startAnim = forcedAnimIndex;
            break;

        // Speed is a percentage, with 0 meaning 100. A value of 150 gives (150 << 10) / 100 = 1536
        // for both maxSpeed and targetSpeed. The next field turns velocity-based look-ahead on
        // when it is 1.
        case 1:
            currentSpeed = levelData[objectOffset + i * j + 3 + 0];
            followVelocity = levelData[objectOffset + i * j + 3 + 1] == 1;
            if(currentSpeed == 0)
                currentSpeed = 100;
            maxSpeed = targetSpeed = (currentSpeed << 10) / 100;
            break;

        case 2:
            checkpointId = levelData[objectOffset + i * j + 3];
            break;

        // Each channel keeps its top five bits (& 0xf8), so red 200 adds 0xc8 << 16. Repeated
        // records of one type add up.
        case 3:
            backgroundColor += (levelData[objectOffset + i * j + 3] & 0xf8) << 16;
            break;

        case 4:
            backgroundColor += (levelData[objectOffset + i * j + 3] & 0xf8) << 8;
            break;

        case 5:
            backgroundColor += levelData[objectOffset + i * j + 3] & 0xf8;
            break;
        }
    }

    /**
     * Updates each live enemy in array order.
     */
    static final void updateEntities()
    {
        Actor.updateCount = 0;
        for(int i = 0; i < enemyCount; i++)
        {
            Actor actor = enemies[i];
            if(actor != null)
                actor.update();
        }

    }

    /**
     * Releases each enemy's sprite and drops its arrays, looping up to enemyCount as set by the
     * last createEnemies, then drops the array itself.
     */
    static final void destroyEnemies()
    {
        for(int i = 0; i < enemyCount; i++)
            if(enemies[i] != null)
            {
                enemies[i].data = null;
                enemies[i].bounds = null;
                if(enemies[i].sprite != null)
                    enemies[i].sprite.release();
                if(enemies[i].mesh != null)
                    enemies[i].mesh = null;
                enemies[i] = null;
            }

        enemies = null;
    }

    /**
     * State -1 means finished: actors with flag 0x40 respawn and all others lose their slot. State
     * 3 actors wake through activate once time passes their timer.
     */
    static final void removeDeadEnemies()
    {
        for(int i = 0; i < enemyCount; i++)
        {
            Actor actor = enemies[i];
            if(actor != null)
                if(actor.state == -1)
                {
                    if((actor.flags & 0x40) != 0)
                    {
                        actor.respawn();
                    } else
                    {
                        enemies[i].sprite = null;
                        enemies[i].params = null;
                        enemies[i] = null;
                    }
                } else
                if(actor.state == 3 && FantasticFour.time > actor.timer)
                    actor.activate();
        }

    }

    /**
     * Draws enemies in state 1 and every type 32 actor, advancing animation first. Sprite actors
     * draw their current frame; mesh actors go through Sprite.drawMesh with scale params[0] << 5
     * (32 gives 1024), params[1], whether params[2] is 1, and bit 0 of params[3].
     */
    static final void drawEnemies()
    {
        if(enemies == null)
            return;
        for(int i = 0; i < enemyCount; i++)
        {
            Actor actor = enemies[i];
            if(actor != null)
            {
                if(actor.state == 1 || actor.type == 32)
                {
                    if(actor.sprite != null && actor.sprite.animation != null)
                        actor.sprite.animate();
                    if(actor.isVisible())
                    {
                        if(actor.sprite != null)
                        {
                            actor.sprite.drawFrame(graphics, 0, actor.sprite.frame, actor.x, actor.y, false, false);
                        } else
                        if(actor.mesh != null)
                        {
                            int j = 0;
                            int k = actor.params[3] & 1;
                            // A mesh actor with data[0] == -2 is skipped while bit 0 of params[3]
                            // is clear; the continue also skips its debug box.
                            if(actor.data[0] == -2 && k == 0)
                                continue;
                            int l = actor.params[0] << 5;
                            // Type 30 meshes have their scale divided by the current viewScale and
                            // then by four; at viewScale 512, scale 1024 becomes 2048 >> 2 = 512.
                            if(actor.type == 30)
                                l = divFixed(l, viewScale) >> 2;
                            Sprite.drawMesh(graphics, l, actor.params[2] == 1, actor.mesh, actor.x, actor.y, actor.params[1], 1, k);
                        }
                    }
                }
                // Debug boxes: screen y is flipped, so bounds[3] maps to the top edge l1 and the
                // height is j1 - l1. The colour is chosen by actor type.
                if(debugColliders && actor.isVisible())
                {
                    int i1 = worldToScreenX(actor.x + actor.bounds[0]) >> 10;
                    int j1 = worldToScreenY(actor.y + actor.bounds[1]) >> 10;
                    int k1 = worldToScreenX(actor.x + actor.bounds[2]) >> 10;
                    int l1 = worldToScreenY(actor.y + actor.bounds[3]) >> 10;
                    switch(actor.type)
                    {
                    case 10:
                    case 15:
                        graphics.setColor(0xffffa0a0);
                        break;

                    case 11:
                    case 16:
                        graphics.setColor(0xffff8080);
                        break;

                    case 12:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        graphics.setColor(0xffff4040);
                        break;

                    case 25:
                        graphics.setColor(0xff00ff00);
                        break;

                    case 30:
                        graphics.setColor(0xffa0a000);
                        break;

                    case 35:
                    case 36:
                    case 37:
                        graphics.setColor(0xffa0a0a0);
                        break;

                    case 40:
                    case 41:
                    case 42:
                        graphics.setColor(0xff0000ff);
                        break;

                    case 55:
                        graphics.setColor(0xffffffff);
                        break;

                    default:
                        graphics.setColor(0xff808080);
                        break;
                    }
                    graphics.drawRect(i1, l1, k1 - i1, -(l1 - j1));
                    int i2 = worldToScreenX(actor.x) >> 10;
                    int j2 = worldToScreenY(actor.y) >> 10;
                    graphics.setColor(0xffff0000);
                    // A 2-pixel dot marks the actor's origin.
                    graphics.fillArc(i2 - 1, j2 - 1, 2, 2, 0, 360);
                }
            }
        }

    }

    /**
     * Takes startAnim from the last type 0 record in the object table, lets cheat bits 8 and 0x10
     * override it, and loads the matching animation list.
     */
    static final void loadStartAnim()
    {
        int i = levelData[4] / 4;
        for(int j = 0; j < levelData[2]; j++)
            if(levelData[objectOffset + j * i + 0] == 0)
                startAnim = levelData[objectOffset + j * i + 3];

        if((FantasticFour.cheats & 8) != 0 || (FantasticFour.cheats & 0x10) != 0)
            startAnim = forcedAnimIndex;
        Sprite.loadAnimList("animlist", startAnim);
    }

    /**
     * With debugDraw on, outlines every level box in white and redraws the enemies, with their
     * boxes when debugColliders is also on. The player's box is drawn red while debugState is 1
     * and green otherwise.
     */
    static final void drawDebug(Graphics g)
    {
        if(debugDraw)
        {
            g.setColor(0xffffffff);
            for(int i = 0; i < levelData[3]; i++)
            {
                int k = worldToScreenX(levelData[boundsOffset + i * 4 + 0]) >> 10;
                int j1 = worldToScreenY(levelData[boundsOffset + i * 4 + 1]) >> 10;
                int k1 = worldToScreenX(levelData[boundsOffset + i * 4 + 2]) >> 10;
                int l1 = worldToScreenY(levelData[boundsOffset + i * 4 + 3]) >> 10;
                g.drawRect(k, l1, k1 - k, -(l1 - j1));
            }

            drawEnemies();
            if(debugState == 1)
                g.setColor(0xffff0000);
            else
                g.setColor(0xff00ff00);
            int j = worldToScreenX(player.x + player.bounds[0]) >> 10;
            int l = worldToScreenY(player.y + player.bounds[1]) >> 10;
            int i1 = worldToScreenX(player.x + player.bounds[2]) >> 10;
            int l2 = worldToScreenY(player.y + player.bounds[3]) >> 10;
            g.drawRect(j, l2, i1 - j, -(l2 - l));
        }
    }

    /**
     * Outlines the box of each live effect actor in green.
     */
    static final void drawParticleDebug(Graphics g)
    {
        if(!debugTargets)
            return;
        for(int i = 0; i < 6; i++)
        {
            Actor actor = particles[i];
            if(actor != null && actor.state == 1)
            {
                int j = worldToScreenX(actor.x + actor.bounds[0]) >> 10;
                int k = worldToScreenY(actor.y + actor.bounds[1]) >> 10;
                int j1 = worldToScreenX(actor.x + actor.bounds[2]) >> 10;
                int k1 = worldToScreenY(actor.y + actor.bounds[3]) >> 10;
                g.setColor(0xff00ff00);
                g.drawRect(j, k1, j1 - j, -(k1 - k));
            }
        }

    }

    static final void createPlayer()
    {
        String s = null;
        int i;
        switch(startAnim)
        {
        case 0:
            s = "F";
            i = 1;
            break;

        case 1:
            s = "H";
            i = 9;
            break;

        case 2:
            s = "I";
            i = 1;
            break;

        default:
            s = "T";
            i = 1;
            break;
        }
        player = new Actor(game);
        player.type = startAnim;
        player.sprite = new Sprite(game);
        player.sprite.owner = player;
        player.sprite.load(s, "animlist", player.type);
        if(player.type == 2)
        {
            playerFrames = player.sprite.mesh;
            spriteData = Sprite.loadShorts("Isp");
        }
        loadStartAnim();
        player.x = spawnX;
        player.y = spawnY;
        player.sprite.scale = 1024;
        player.params = new byte[4];
        player.flags = 0;
        player.sprite.frameRate = i;
        player.reset();
        if(player.type == 3)
            player.setBounds(-27648, 0, 27648, 194560);
        else
            player.setBounds(-20480, 0, 20480, 204800);
        player.sprite.animate();
        // Clears Actor's static target and lock fields left over from any earlier level.
        Actor.targetIndex = -1;
        Actor.locked = false;
        Actor.lockIndex = -1;
        Actor.target = null;
        energy = 100;
        bounceCount = 0;
        energy = 100;
        // Power starts at 0. startLevel set healthFull to true, so the first updatePlayer frame
        // sees a change and rewrites the label, unless a cheat pins power at 100.
        healthPercent = 0;
    }

    /**
     * Frees the player and, for start character 2, the extra shorts loaded with it; it needs a
     * live player.
     */
    static final void destroyPlayer()
    {
        player.sprite.release();
        if(startAnim == 2)
            spriteData = null;
        player.sprite = null;
        player.params = null;
        player = null;
    }

    /**
     * Moves actor by its velocity over this frame and resolves overlaps with the level boxes; it
     * returns true when a box pushed it upward onto a surface. For the player, the time scale is
     * frameDelta / Engine.frameTime times Engine.speedFactor, capped at 2048, so a frame twice as
     * long moves twice as far but never more. Other actors always use 1024. With flag false, any
     * overlap restores the old position and returns false. hitObstacle and hitSideX report what
     * happened.
     */
    static final boolean moveSprite(Actor actor, boolean flag)
    {
        int j = 0;
        hitObstacle = false;
        hitSideX = false;
        boolean flag1 = false;
        int j3;
        if(actor == player)
        {
            if(actor.type != 1)
                j = launchSpeed;
            int i = divFixed(FantasticFour.frameDelta << 10, Engine.frameTime << 10);
            j3 = (i * Engine.speedFactor) >> 10;
        } else
        {
            j3 = 1024;
        }
        if(j3 > 2048)
            j3 = 2048;
        int j2 = (actor.vx * j3) >> 10;
        int k2 = (actor.vy * j3) >> 10;
        // A long frame also adds launchSpeed scaled by the excess: at scale 1536, -3072 * 512 >>
        // 10 adds -1536 to the y move.
        if(j3 > 1024 && j != 0)
            k2 += (j * (j3 - 1024)) >> 10;
        int l3 = actor.x;
        int j4 = actor.y;
        actor.y += k2;
        actor.x += j2;
        // Box edges are i left, k bottom, i1 right and l top; y grows upward, matching the flip in
        // worldToScreenY.
        int i = actor.x + actor.bounds[0];
        int k = actor.y + actor.bounds[1];
        int i1 = actor.x + actor.bounds[2];
        int l = actor.y + actor.bounds[3];
        for(int j1 = 0; j1 < levelData[3]; j1++)
        {
            int k1 = boundsOffset + j1 * 4;
            int i2 = levelData[k1 + 0];
            int k3 = levelData[k1 + 1];
            int i4 = levelData[k1 + 2];
            int l4 = levelData[k1 + 3];
            // Touching edges count as overlap here, while the resolve tests below need strict
            // overlap.
            if(i > i4 || i1 < i2 || k > l4 || l < k3)
                continue;
            if(!flag)
            {
                hitObstacle = true;
                actor.x = l3;
                actor.y = j4;
                return false;
            }
            // resolve vertically first, stepping up small ledges when possible
            if(i < i4 && i1 > i2 && k < l4 && l > k3)
            {
                int push;
                // Moving up places the actor's top against the box's bottom; moving down or
                // standing places its feet on the box's top.
                if(k2 > 0)
                    push = k3 - l;
                else
                    push = l4 - k;
                // The push fits within this frame's vertical move, so the move is shortened to end
                // at the surface; a positive push means the actor landed.
                if(Math.abs(push) <= Math.abs(k2))
                {
                    k2 += push;
                    actor.y = j4 + k2;
                    i = actor.x + actor.bounds[0];
                    k = actor.y + actor.bounds[1];
                    i1 = actor.x + actor.bounds[2];
                    l = actor.y + actor.bounds[3];
                    if(push > 0)
                        flag1 = true;
                } else
                if(push > 0 && push < maxStep)
                {
                    // Otherwise a ledge lower than maxStep (50 units) is climbed by lifting the
                    // actor by push from its old y. The step is undone, back to the old position,
                    // if any box overlaps the lifted box.
                    actor.y = j4 + push;
                    i = actor.x + actor.bounds[0];
                    k = actor.y + actor.bounds[1];
                    i1 = actor.x + actor.bounds[2];
                    l = actor.y + actor.bounds[3];
                    boolean flag2 = true;
                    for(int j5 = 0; j5 < levelData[3] && flag2; j5++)
                    {
                        int i5 = boundsOffset + j5 * 4;
                        i2 = levelData[i5 + 0];
                        k3 = levelData[i5 + 1];
                        i4 = levelData[i5 + 2];
                        l4 = levelData[i5 + 3];
                        if(i > i4 || i1 < i2 || k > l4 || l < k3)
                            continue;
                        actor.x = l3;
                        actor.y = j4;
                        i = actor.x + actor.bounds[0];
                        k = actor.y + actor.bounds[1];
                        i1 = actor.x + actor.bounds[2];
                        l = actor.y + actor.bounds[3];
                        flag2 = false;
                    }

                }
            }
            // If the actor still overlaps, the horizontal move is cut to stop at the box's side:
            // moving right aligns its right edge with the box's left, otherwise its left edge with
            // the box's right. x is put back to its old value, and the cut move is kept in j2.
            if(i < i4 && i1 > i2 && k < l4 && l > k3)
            {
                int push;
                if(j2 > 0)
                    push = i2 - i1;
                else
                    push = i4 - i;
                if(Math.abs(push) <= Math.abs(j2))
                {
                    j2 += push;
                    actor.x = l3;
                    i = actor.x + actor.bounds[0];
                    k = actor.y + actor.bounds[1];
                    i1 = actor.x + actor.bounds[2];
                    l = actor.y + actor.bounds[3];
                    hitSideX = true;
                }
            }
            // Any box that passed the loose overlap test counts as a hit, even one the resolves
            // cleared.
            hitObstacle = true;
        }

        // Velocities are stored back per unit of time scale, so a cut move also slows the actor:
        // at scale 1024, a move cut from 3072 to 1024 leaves vx at 1024.
        actor.vx = divFixed(j2, j3);
        actor.vy = divFixed(k2, j3);
        return flag1;
    }

    /**
     * Steps the effect actors one frame, using type as the remaining lifetime in frames. Shots in
     * slots 0-2 are tested against every enemy in cull range. An enemy matching
     * Actor.matches(other, 1, 8) is passed to hit, and the shot ends if hit returns true. One
     * matching Actor.matches(other, 0, 16) is switched to state 1 on contact and also ends the
     * shot. The inner loop stops once the shot is gone, so at most one enemy consumes it.
     */
    static final void updateParticles()
    {
        for(int i = 0; i < 3; i++)
        {
            Actor shot = particles[i];
            if(shot.state == 1)
            {
                shot.x += shot.vx;
                shot.y += shot.vy;
                for(int j = 0; j < enemyCount && shot.state == 1; j++)
                {
                    Actor other = enemies[j];
                    if(Actor.matches(other, 1, 8))
                    {
                        if(inCullBounds(other.x, other.y) && shot.collides(other) && other.hit(shot))
                        {
                            shot.state = 0;
                            // bounceCount cycles 0, 1, 2 each time a shot ends, whether by hit or
                            // by running out.
                            bounceCount = (bounceCount + 1) % 3;
                        }
                    } else
                    if(Actor.matches(other, 0, 16) && inCullBounds(other.x, other.y) && shot.collides(other))
                    {
                        shot.state = 0;
                        other.state = 1;
                    }
                }

                shot.type--;
                if(shot.type <= 0 && shot.state == 1)
                {
                    shot.state = 0;
                    bounceCount = (bounceCount + 1) % 3;
                }
            }
        }

        // Slots 3-5 only drift and expire.
        for(int k = 3; k < 6; k++)
        {
            Actor shot = particles[k];
            if(shot.state == 1)
            {
                shot.x += shot.vx;
                shot.y += shot.vy;
                shot.type--;
                if(shot.type <= 0)
                    shot.state = 0;
            }
        }

    }

    /**
     * Draws one of the level's two shape groups: flag true draws group one and restarts the drawn
     * counters, flag false draws group two. Each record holds a spriteStream offset and an anchor.
     * The anchor must lie within the cull bounds, and the shape set's bounding box must reach the
     * view bounds. In the stream come the shape count and box, then for each shape a type, an
     * offset, a 15-bit colour and type-specific sizes. Type pairs select rectangle, arc, circle,
     * ellipse, line and rounded rectangle; the odd member of each pair is filled, or for lines
     * solid.
     */
    static final void drawLevel(Graphics g, boolean flag)
    {
        // These start values cannot equal any short colour or either stroke style, so the first
        // shape always sets both; after that, colour and stroke change only when they differ.
        int lastColor = 0xf0000000;
        int lastStroke = -1;
        int box[] = new int[4];
        if(!sceneReady)
            return;
        if(levelData == null)
            return;
        if(spriteStream == null)
            return;
        int count;
        int i1;
        if(flag)
        {
            drawnShapeCount = 0;
            drawnObjectCount = 0;
            count = levelData[0];
            i1 = triggerOffset;
        } else
        {
            count = levelData[1];
            i1 = sceneOffset;
        }
        for(int j1 = 0; j1 < count; j1++)
        {
            // The stored offset is divided by four to index spriteStream; x and y are level units
            // shifted into fixed point.
            int i = levelData[i1++] / 4;
            int j2 = levelData[i1++] << 10;
            int l2 = levelData[i1++] << 10;
            if(j2 > cullRight || j2 < cullLeft || l2 < cullTop || l2 > cullBottom)
                continue;
            short shapeCount = spriteStream[i++];
            for(int i4 = 0; i4 < 4; i4++)
                box[i4] = spriteStream[i++] << fixedPointShift;

            if(box[0] + j2 > viewRight || box[2] + j2 < viewLeft || box[3] + l2 < viewTop || box[1] + l2 > viewBottom)
                continue;
            drawnObjectCount++;
            for(int j4 = 0; j4 < shapeCount; j4++)
            {
                short shape = spriteStream[i++];
                boolean flag1 = (shape & 1) != 0;
                drawnShapeCount++;
                int k4 = worldToScreenX(j2 + (spriteStream[i++] << fixedPointShift)) >> 10;
                int j3 = worldToScreenY(l2 + (spriteStream[i++] << fixedPointShift)) >> 10;
                short color = spriteStream[i++];
                if(color != lastColor)
                {
                    // 15-bit RGB to 24-bit colour
                    int i2 = color & 0x7c00;
                    int k3 = color & 0x3e0;
                    int c2 = color & 0x1f;
                    lastColor = color;
                    g.setColor((i2 << 9) + (k3 << 6) + (c2 << 3) + 0xff000000);
                }
                switch(shape)
                {
                default:
                    break;

                case 4:
                case 5:
                    {
                        // Sizes scale with zoom: (v << 10) * viewScale >> 20 equals v * viewScale
                        // / 1024 pixels, so radius 20 at viewScale 512 draws 10 pixels.
                        int k1 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        if(flag1)
                            g.fillArc(k4, j3, k1, k1, 0, 360);
                        else
                            g.drawArc(k4, j3, k1, k1, 0, 360);
                        break;
                    }

                case 6:
                case 7:
                    {
                        int l1 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        int i5 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        if(flag1)
                            g.fillArc(k4, j3, l1, i5, 0, 360);
                        else
                            g.drawArc(k4, j3, l1, i5, 0, 360);
                        break;
                    }

                case 8:
                case 9:
                    {
                        // Lines take a second world point; odd types use stroke style 0 and even
                        // types style 1, which are Graphics.SOLID and Graphics.DOTTED.
                        int i3 = worldToScreenX(j2 + (spriteStream[i++] << fixedPointShift)) >> 10;
                        int j5 = worldToScreenY(l2 + (spriteStream[i++] << fixedPointShift)) >> 10;
                        int k6;
                        if(flag1)
                            k6 = 0;
                        else
                            k6 = 1;
                        if(k6 != lastStroke)
                        {
                            lastStroke = k6;
                            g.setStrokeStyle(k6);
                        }
                        g.drawLine(k4, j3, i3, j5);
                        break;
                    }

                case 2:
                case 3:
                    {
                        int c3 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        // Angles pass through unchanged while fixedPointShift is 10. A negative
                        // arc length becomes 360 minus its magnitude, so -90 draws 270 degrees.
                        int j6 = spriteStream[i++] << fixedPointShift >> 10;
                        int k5 = spriteStream[i++] << fixedPointShift >> 10;
                        if(k5 < 0)
                            k5 = 360 - -k5;
                        if(flag1)
                            g.fillArc(k4, j3, c3, c3, j6, k5);
                        else
                            g.drawArc(k4, j3, c3, c3, j6, k5);
                        break;
                    }

                case 0:
                case 1:
                    {
                        int l5 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        int l3 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        // Rectangles keep at least 1 pixel in each direction when zoomed far out.
                        if(l5 == 0)
                            l5 = 1;
                        if(l3 == 0)
                            l3 = 1;
                        if(flag1)
                        {
                            g.fillRect(k4, j3, l5, l3);
                            break;
                        }
                        g.drawRect(k4, j3, l5, l3);
                        break;
                    }

                case 10:
                case 11:
                    {
                        int i6 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        int k7 = (spriteStream[i++] << fixedPointShift) * viewScale >> 20;
                        // The corner arc is a quarter of the stored value and does not scale with
                        // zoom.
                        int k8 = spriteStream[i++] << fixedPointShift >> 10;
                        k8 >>= 2;
                        if(flag1)
                        {
                            g.fillRoundRect(k4, j3, i6, k7, k8, k8);
                            break;
                        }
                        g.drawRoundRect(k4, j3, i6, k7, k8, k8);
                        break;
                    }
                }
            }

            // Outlines the shape set's bounding box, which shows what the view test above
            // compares.
            if(debugBounds)
            {
                g.setColor(0xffffffff);
                int l6 = worldToScreenX(j2 + box[0]) >> 10;
                int l7 = worldToScreenY(l2 + box[3]) >> 10;
                g.drawRect(l6, l7, (worldToScreenX(j2 + box[2]) >> 10) - l6, (worldToScreenY(l2 + box[1]) >> 10) - l7);
            }
        }

    }

    /**
     * The normal-play step runs player input first, then shots, debris and enemies, and last the
     * removal or wake-up of finished enemies. Enemies therefore update after this frame's shot
     * hits, and removal sees their new states.
     */
    static final void updateActors()
    {
        player.control();
        updateParticles();
        for(int i = 0; i < 5; i++)
        {
            Actor piece = debrisPieces[i];
            if(piece.type > 0)
            {
                piece.x += piece.vx;
                piece.y += piece.vy;
                // A piece lives while type > 0, losing 8 per frame, so one set to 40 lasts 5
                // frames; params[0] grows by 3 per frame and wraps as a byte.
                piece.type -= 8;
                piece.params[0] += 3;
            }
        }

        updateEntities();
        removeDeadEnemies();
    }

    /**
     * Returns the mesh for slot i from the levelFrames cache, loading it by name on first use.
     * Slots 1-3 load bot1 to bot3, and slots without a name return null and are not cached. It
     * uses the levelFrames array from startLevel, so it works only while a level is loaded.
     */
    static final short[] loadMesh(int i)
    {
        if(levelFrames[i] == null)
        {
            Object name = null;
            switch(i)
            {
            case 0:
                name = "marvellogo";
                break;

            case 1:
            case 2:
            case 3:
                name = (new StringBuffer()).append("bot").append(i - 1 + 1).toString();
                break;

            case 4:
                name = "pickup4";
                break;

            case 5:
                name = "powermax";
                break;

            case 6:
                name = "health";
                break;

            case 7:
                name = "arrow";
                break;

            case 17:
                name = "doom";
                break;

            case 18:
                name = "debris";
                break;

            default:
                return null;
            }
            if(name == "debris")
                System.out.println("debris mesh load 1");
            levelFrames[i] = Sprite.loadShorts(((String) (name)));
            if(name == "debris")
                System.out.println("debris mesh load 2");
        }
        return levelFrames[i];
    }

    /**
     * Tests a point against the visible area from updateCamera, edges included.
     */
    static final boolean inViewBounds(int i, int j)
    {
        if(i > viewRight)
            return false;
        if(i < viewLeft)
            return false;
        if(j < viewTop)
            return false;
        return j <= viewBottom;
    }

    /**
     * The same test against the wider cull area, which spans cullScale times the view half-size.
     */
    static final boolean inCullBounds(int i, int j)
    {
        if(i > cullRight)
            return false;
        if(i < cullLeft)
            return false;
        if(j < cullTop)
            return false;
        return j <= cullBottom;
    }

    /**
     * Maps a world x to a screen x still in fixed point: the offset from cameraX times viewScale,
     * plus 0x10000 (64 pixels) so the camera sits at the centre of the 128-pixel view. Callers
     * shift by 10 to get pixels. At viewScale 512, a point 40960 right of the camera gives 20480 +
     * 65536 = 86016, which is pixel 84.
     */
    static final int worldToScreenX(int i)
    {
        i -= cameraX;
        int j = (i * viewScale) >> 10;
        return j + 0x10000;
    }

    /**
     * The same mapping for y with the sign flipped, since world y grows upward and screen y grows
     * downward.
     */
    static final int worldToScreenY(int i)
    {
        i = -i + cameraY;
        int j = (i * viewScale) >> 10;
        return j + 0x10000;
    }

    /**
     * Stores point k as the pair at indexes 2k and 2k + 1 of cameraPoints.
     */
    static final void setCameraPoint(int i, int j, int k)
    {
        cameraPoints[0 + k * 2] = i;
        cameraPoints[1 + k * 2] = j;
    }

    /**
     * Eases the camera and zoom toward the player each frame and derives the view and cull bounds
     * that the rest of the code uses. Two points are tracked: the player raised by lookDown, and a
     * point lookAhead ahead of the player raised by lookUp. Each call moves the camera 30 percent
     * of the way to their midpoint in x and 40 percent in y. Zoom follows their spread, so a
     * longer look-ahead zooms out.
     */
    static final void updateCamera()
    {
        // divFixedInts(4, 10) is 409, so currentSpeed closes about 40 percent of the gap to
        // targetSpeed per call.
        currentSpeed += mulFixed(targetSpeed - currentSpeed, divFixedInts(4, 10));
        int i = 0;
        // In state 9 the camera looks 100 units behind instead of followDistance (180 units)
        // ahead, and the vertical offsets below shrink.
        if(player.state != 9)
            i = followDistance;
        else
            i = -102400;
        // Velocity look-ahead adds the larger speed component times velocityFactor (3.0), so vx
        // 2048 adds 6144.
        if(followVelocity)
        {
            int k = Math.abs(player.vx);
            int l;
            if((l = Math.abs(player.vy)) > k)
                k = l;
            i += (k * velocityFactor) >> 10;
        }
        // Easing works on the magnitude, and params[2] applies the sign afterwards, so turning
        // round flips the look-ahead at once instead of sliding it across.
        lookAhead = Math.abs(lookAhead);
        lookAhead += mulFixed(i - lookAhead, divFixedInts(2, 10));
        if(player.params[2] == 1)
            lookAhead = -lookAhead;
        if(player.state == 9)
        {
            lookUp = 30720;
            lookDown = 30720;
        } else
        {
            lookUp = 102400;
            lookDown = 102400;
        }
        setCameraPoint(player.x, player.y + lookDown, 0);
        setCameraPoint(lookAhead + player.x, player.y + lookUp, 1);
        int i1 = cameraPoints[0];
        int k1 = cameraPoints[1];
        int i2 = cameraPoints[2];
        int k2 = cameraPoints[3];
        i = (i1 + i2) / 2;
        i -= cameraX;
        cameraX += mulFixed(i, divFixedInts(3, 10));
        i = (k1 + k2) / 2;
        i -= cameraY;
        cameraY += mulFixed(i, divFixedInts(4, 10));
        // Shake adds a vertical sine offset the size of shakeAmount and random horizontal jitter
        // of up to about 16 units ((noise - 128) << 10 >> 3). With turbulenceDecay 3, shakeAmount
        // loses an eighth per call, and shaking stops once it is at or below 1.0.
        if(shakeAmount > 1024)
        {
            i = sinFixed((int)FantasticFour.time);
            i = (shakeAmount * i) >> 10;
            cameraY += i;
            shakeAmount -= shakeAmount >> turbulenceDecay;
            i = nextNoise() - 128;
            i <<= 10;
            i >>= 3;
            cameraX += i;
        }
        i = i2 - i1;
        int j = k2 - k1;
        if(Math.abs(i) > Math.abs(j))
            j = Math.abs(i);
        else
            j = Math.abs(j);
        // The zoom target is the larger axis spread times currentSpeed, clamped to 75..2500 units
        // and eased by 0.6. viewScale is then zoomBase over the smoothed value, times zoomScale.
        // Once it settles at 100 units: 50 / 100 gives 512, and 512 * 744 >> 10 = 372.
        j = currentSpeed * j >> 10;
        j = clamp(j, minZoom, maxZoom);
        smoothedSpeed += mulFixed(j - smoothedSpeed, divFixedInts(6, 10));
        smoothedSpeed = clamp(smoothedSpeed, minZoom, maxZoom);
        viewScale = divFixedInts(zoomBase, smoothedSpeed);
        viewScale = (viewScale * zoomScale) >> 10;
        // Culling reaches three view half-sizes in state 9 and two otherwise.
        if(player.state == 9)
            cullScale = 3;
        else
            cullScale = 2;
        // Half the view, 0x10000 (64 pixels), divided by viewScale gives the world half-size; at
        // viewScale 512 that is 131072, or 128 units.
        viewRight = viewLeft = cullRight = cullLeft = divFixed(0x10000, viewScale);
        viewLeft = cameraX - viewLeft;
        viewRight = cameraX + viewRight;
        cullLeft = cameraX - cullLeft * cullScale;
        cullRight = cameraX + cullRight * cullScale;
        viewTop = viewBottom = cullTop = cullBottom = divFixed(0x10000, viewScale);
        viewTop = cameraY - viewTop;
        viewBottom = cameraY + viewBottom;
        cullTop = cameraY - cullTop * cullScale;
        cullBottom = cameraY + cullBottom * cullScale;
    }

    /**
     * Measures the time label once per level with a sample 00:00 value, and stores the font
     * heights for drawHud.
     */
    static final void initHud()
    {
        timeWidth = measureText(FantasticFour.font, (new StringBuffer()).append(FantasticFour.texts[209]).append(" 00:00").toString());
        timeHeight = FantasticFour.font.getHeight();
        objectiveHeight = FantasticFour.font.getHeight();
    }

    /**
     * Runs only in normal play. The countdown drops by frameDelta * Engine.timerRate / 25 per
     * frame, with frameDelta halved in the last ten thousand. A 50-unit frame at rate 25 therefore
     * takes 50 off, and 25 near the end. Running out requests event 2, and reaching the objective
     * target requests event 1.
     */
    static final void updateTimers()
    {
        if(timerRunning)
        {
            int i = FantasticFour.frameDelta;
            if(timerMillis / 1000 < 10)
                i >>= 1;
            int j = Engine.timerRate;
            int k = (i * j) / 25;
            timerMillis -= k;
            if(timerMillis < 0)
                requestEvent(2, 0);
        }
        if(objectiveActive)
            if(objectiveProgress >= objectiveTarget)
                requestEvent(1, checkpointId);
        // Level 1 only: a camera shake of Actor.shakeForce starts every 10000 units plus up to
        // 4000 more, and every fourth frame a trail spawns near the player.
        if(levelNumber == 1)
        {
            if(spawnEnabled)
            {
                if(FantasticFour.time - nextSpawnTime > 10000L)
                {
                    nextSpawnTime = FantasticFour.time + randomFixed(4000);
                    shakeAmount = Actor.shakeForce;
                }
                spawnTicks++;
                if((spawnTicks & 3) != 0)
                    return;
                // a falling trail of eight particles
                int l = randomFixed(800) - 400 << 10;
                int l1 = randomFixed(800) - 400 << 10;
                // Start offsets are roughly ±400 units each way; the velocity is 25..34 units down
                // and the same amount sideways.
                int i2 = -(randomFixed(10) + 25) << 10;
                int j2 = -i2;
                // Each later particle starts half a velocity step further back along the path,
                // with field 6 falling 25, 25, 20, 20, 15, 15, 10, 10 and field 7 rising from j1.
                // All eight share the kind and the velocity.
                int i1 = Sprite.spawnParticle(0, player.x + l, player.y + l1);
                int j1 = 8 + randomFixed(4);
                // The kind is 33 or 34, chosen by the parity of a random number.
                int kind = 33 + ((randomFixed(99) & 1) == 0 ? 1 : 0);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 25;
                Sprite.particleData[i1 + 7] = j1;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 1, player.y + l1 - (i2 / 2) * 1);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 25;
                Sprite.particleData[i1 + 7] = j1 + 3;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 2, player.y + l1 - (i2 / 2) * 2);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 20;
                Sprite.particleData[i1 + 7] = j1 + 6;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 3, player.y + l1 - (i2 / 2) * 3);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 20;
                Sprite.particleData[i1 + 7] = j1 + 9;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 4, player.y + l1 - (i2 / 2) * 4);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 15;
                Sprite.particleData[i1 + 7] = j1 + 11;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 5, player.y + l1 - (i2 / 2) * 5);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 15;
                Sprite.particleData[i1 + 7] = j1 + 11;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 6, player.y + l1 - (i2 / 2) * 6);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 10;
                Sprite.particleData[i1 + 7] = j1 + 13;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
                i1 = Sprite.spawnParticle(0, player.x + l - (j2 / 2) * 7, player.y + l1 - (i2 / 2) * 7);
                Sprite.particleData[i1 + 5] = kind;
                Sprite.particleData[i1 + 6] = 10;
                Sprite.particleData[i1 + 7] = j1 + 13;
                Sprite.particleData[i1 + 3] = j2;
                Sprite.particleData[i1 + 4] = i2;
            }
        }
    }

    /**
     * Draws s with its top-left at (i + 1, j + 1), where anchor 20 is TOP | LEFT, over four black
     * copies offset one pixel diagonally, which outlines it. The fill colour is 0xffbb00.
     */
    static final void drawShadowText(Font font, String s, int i, int j, int k, int l)
    {
        graphics.setFont(font);
        graphics.setColor(0xff000000);
        graphics.drawString(s, i + 1 - 1, j + 1 + 1, 20);
        graphics.drawString(s, i + 1 + 1, j + 1 - 1, 20);
        graphics.drawString(s, i + 1 - 1, j + 1 - 1, 20);
        graphics.drawString(s, i + 1 + 1, j + 1 + 1, 20);
        graphics.setColor(0xffbb00);
        graphics.drawString(s, i + 1, j + 1, 20);
    }

    /**
     * Draws a framed text box. A first Menu.drawText call at the origin returns the value used as
     * the line count for the height. Then a black frame 120 wide and a white panel 116 wide are
     * filled, and the text is drawn in black at (i + 1, j + 1). Styles 0, 1 and 2 fix the corner
     * at (11, 5), (5, 5) and (8, 5); other values keep the passed position, as drawHud's 3 does.
     */
    static final void drawBox(Font font, String s, int i, int j, int k)
    {
        int l = Menu.drawText(s, font, 0, 0, 110, 999, 0, font.getHeight(), 3, false);
        int i1 = font.getHeight() * l;
        switch(k)
        {
        case 0:
            i = 11;
            j = 5;
            break;

        case 1:
            i = 5;
            j = 5;
            break;

        case 2:
            i = 8;
            j = 5;
            break;
        }
        graphics.setFont(font);
        graphics.setColor(0xff000000);
        graphics.fillRect(i - 4, j - 4, 120, i1 + 8);
        graphics.setColor(0xffffffff);
        graphics.fillRect(i - 2, j - 2, 116, i1 + 4);
        graphics.setColor(0xff000000);
        Menu.drawText(s, font, i + 1, j + 1, 110, 999, 0, font.getHeight(), 0, false);
    }

    static final void drawDialog(int i, int j, int k, int l)
    {
        int i1 = dialogLineIndex;
        int j1 = dialogLineIndex + 2 - 1;
        if(j1 >= lastDialogLine)
            j1 = lastDialogLine;
        int k1 = Menu.font.getHeight();
        j1++;
        int l1 = dialogWidth;
        int i2 = (j1 - i1) * smallFont.getHeight() + 12;
        int j2 = j - (dialogWidth >> 1);
        if(j2 < 4)
            j2 = 4;
        if(j2 + dialogWidth + 3 >= 128)
            l1 = 128 - j2 - 3;
        int k2 = k - i2;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRoundRect(j2 - 2, k2 - 2, l1 + 4, i2 + 4, 30, 30);
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(j2, k2, l1, i2, 30, 30);
        graphics.setColor(0);
        int l3 = 0;
        graphics.setFont(smallFont);
        graphics.setColor(0);
        if(i1 < j1)
            do
            {
                graphics.drawString(dialogLines[i1], j2 + 9, k2 + 4 + l3, 20);
                i1++;
                l3 += k1;
            } while(i1 < j1);
    }

    /**
     * Sums the per-character widths and adds one pixel.
     */
    static final int measureText(Font font, String s)
    {
        int i = 0;
        for(int j = 0; j < s.length(); j++)
            i += font.charWidth(s.charAt(j));

        i++;
        return i;
    }

    /**
     * Fills an i by j bar at (k, l) and outlines it in black. An i1 above 4095 means empty: 4096
     * is subtracted and the fill turns black. Index 0, or any index over 4, fills blue-grey (80,
     * 80, 160); 1 to 4 fill green (64, 224, 64).
     */
    static final void drawBar(int i, int j, int k, int l, int i1)
    {
        int j1 = 1;
        if(i1 > 4095)
        {
            i1 -= 4096;
            j1 = 0;
        }
        if(i1 > 4)
            i1 = 0;
        if(i1 == 0)
            graphics.setColor(80, 80, 160);
        else
            graphics.setColor(64, 224, 64);
        if(j1 == 0)
            graphics.setColor(0);
        graphics.fillRect(k, l, i, j);
        graphics.setColor(0);
        graphics.drawRect(k, l, i, j);
    }

    /**
     * Draws the HUD over the scene: a band along the bottom, the countdown and objective texts,
     * the power and energy bars along the top, and the event message box while eventActive is set.
     */
    static final void drawHud()
    {
        graphics.setClip(0, 0, 128, 128);
        boolean flag = true;
        graphics.setColor(33, 43, 94);
        graphics.fillRect(0, 108, 128, 20);
        if(timerRunning)
        {
            // the clock blinks during the last ten seconds
            if(timerMillis / 1000 < 10 && timerMillis % 300 < 100)
                flag = false;
            if(flag)
            {
                // 75000 gives 75 whole seconds, which is 1 minute and 15 seconds, shown as "
                // 01:15" after the label; minutes always get a leading 0.
                int i = timerMillis / 1000;
                int j = i / 60;
                i -= j * 60;
                int l = i % 10;
                int i2 = (i - l) / 10;
                timeText = (new StringBuffer()).append(FantasticFour.texts[209]).append(" 0").append(j).append(":").append(i2).append("").append(l).toString();
                drawShadowText(FantasticFour.font, timeText, 0, 14, timeWidth, timeHeight);
            }
        }
        if(objectiveActive)
        {
            String s = (new StringBuffer()).append(objectiveName).append(": ").append(objectiveTarget - objectiveProgress).toString();
            drawShadowText(FantasticFour.font, s, 0, 96, objectiveWidth, objectiveHeight);
        }
        boolean flag1 = true;
        // the power bar blinks when full or running low
        if((FantasticFour.time & 0xffL) < 127L && (healthPercent == 100 || (player.state == 6 || player.state == 7) && healthPercent < 20))
            flag1 = false;
        // In the power bar, the empty part is covered in grey leftward from x 65, 56 pixels at
        // power 0; at 75 percent that is (100 - 75) * 56 / 100 = 14 pixels. While blinking, the
        // whole bar is filled with 0xffa0aaec when full or 0xffff0000 when low.
        drawBar(63, 12, 7, 0, 0);
        graphics.setColor(87, 87, 87);
        if(flag1)
        {
            int k1 = ((100 - healthPercent) * 56) / 100;
            graphics.fillRect(65 - k1, 2, k1, 9);
        } else
        {
            if(healthPercent == 100)
                graphics.setColor(0xffa0aaec);
            else
                graphics.setColor(0xffff0000);
            int k1 = 0;
            graphics.fillRect(9, 2, 56, 9);
            graphics.setColor(87, 87, 87);
        }
        // The energy bar uses colour index player.type + 1, green while that is 1 to 4, or black
        // once energy is gone; its empty part is covered from x 66 rightward.
        if(energy > 0)
            drawBar(63, 12, 64, 0, player.type + 1);
        else
            drawBar(63, 12, 64, 0, player.type + 1 + 4096);
        int k2 = ((100 - energy) * 56) / 100;
        graphics.fillRect(66, 2, k2, 9);
        // The event text chosen in updatePlayer (181 or 182) is shown in a box at (6, 25).
        if(eventActive)
        {
            String s1 = FantasticFour.texts[messageIndex];
            drawBox(FantasticFour.font, s1, 6, 25, 3);
        }
    }

    /**
     * Loads and starts the script for cutsceneId and cutsceneType. Types 0-2 read "cut" plus the
     * two-digit id plus "i", "s" or "f", so id 3 with type 1 reads cut03s; types 3 and 4 read
     * fixed names. A missing script ends the cutscene at once, which runs its follow-up. The
     * script is opcode bytes, each followed by the argument count in scriptArgLengths: 0 sets the
     * speaker actor, 1 the title text, 2 the dialog text, 3 the speaker side, 4 waits for a key,
     * and 5 waits and then ends.
     */
    static final void startCutscene()
    {
        dialogLineCount = 1;
        cutsceneFinished = false;
        String s = "cut";
        String s1;
        switch(cutsceneType)
        {
        default:
            if(cutsceneId < 10)
                s = (new StringBuffer()).append(s).append("0").toString();
            s1 = (new StringBuffer()).append(s).append(cutsceneId).append(cutsceneSuffixes[cutsceneType]).toString();
            break;

        case 3:
            s1 = "cutwon";
            break;

        case 4:
            s1 = "cutlost";
            break;
        }
        Sprite.openArchive("/Xmen.cat");
        cutsceneScript = Sprite.loadBytes(s1);
        if(cutsceneScript == null)
        {
            endCutscene();
            return;
        }
        cutsceneActors = new Sprite[16];
        int i = 0;
        boolean flag = true;
        // preload every actor the script refers to
        do
        {
            if(i >= cutsceneScript.length)
                break;
            if(cutsceneScript[i] == 0)
            {
                byte actorIndex;
                // Actor indexes 0-15 are loaded once each; indexes beyond actorSprites use its
                // first entry. Scale 630 is about 0.62.
                if((actorIndex = cutsceneScript[i + 1]) < cutsceneActors.length && actorIndex != -1 && cutsceneActors[actorIndex] == null)
                {
                    cutsceneActors[actorIndex] = new Sprite(game);
                    if(actorIndex < actorSprites.length)
                        cutsceneActors[actorIndex].load(actorSprites[actorIndex], null, -1);
                    else
                        cutsceneActors[actorIndex].load(actorSprites[0], null, -1);
                    cutsceneActors[actorIndex].scale = 630;
                    cutsceneActors[actorIndex].frameRate = 1;
                }
            }
            // Preloading stops at the first end opcode, or at the end of the array.
            if(cutsceneScript[i] == 5)
                flag = false;
            else
                i += scriptArgLengths[cutsceneScript[i]] + 1;
        } while(flag);
        // advanceScript runs the commands up to the first wait straight away, so the first frame
        // already has text.
        scriptPos = 0;
        advanceScript();
        Engine.showLabel(FantasticFour.texts[7], FantasticFour.texts[20], -1);
    }

    /**
     * Drops the script and its sprites and sets cutsceneId to -1, so updateFrame returns to
     * gameplay. It then continues by cutsceneType: 0 starts the level, 1 opens menu 23, 2 chains
     * into cutscene 1 of type 4, and 3 and 4 leave the game for menus 30 and 1.
     */
    static final void endCutscene()
    {
        cutsceneScript = null;
        for(int i = 0; cutsceneActors != null && i < 16; i++)
            cutsceneActors[i] = null;

        speaker = null;
        dialogText = null;
        titleText = null;
        cutsceneId = -1;
        System.gc();
        switch(cutsceneType)
        {
        case 1:
            Menu.open(23, 0);
            FantasticFour.nextState = 5;
            break;

        // cutsceneId is set again after the -1 above, so the chained cutscene keeps updateFrame in
        // cutscene mode.
        case 2:
            cutsceneId = 1;
            cutsceneType = 4;
            startCutscene();
            break;

        case 0:
            startLevel();
            break;

        case 4:
            Menu.open(1, 0);
            FantasticFour.nextState = 5;
            FantasticFour.inGame = false;
            FantasticFour.menuItem = 15;
            break;

        case 3:
            FantasticFour.inGame = false;
            Menu.open(30, 0);
            FantasticFour.nextState = 5;
            FantasticFour.menuItem = 15;
            break;
        }
    }

    /**
     * Runs once per cutscene frame. At a wait opcode (4 or 5), key bits 0x20a00 page the dialog
     * two lines at a time. Once past the last line it steps over a 4, or marks a 5 finished so the
     * next call ends the cutscene. Otherwise it clears the text and runs commands up to the next
     * wait, leaving scriptPos on that wait.
     */
    static final void advanceScript()
    {
        if(cutsceneFinished)
        {
            endCutscene();
            cutsceneFinished = false;
            return;
        }
        dialogActive = true;
        if(cutsceneScript[scriptPos] == 4 || cutsceneScript[scriptPos] == 5)
        {
            // Turns the start of each key hold into a single press: bonusState resets while no key
            // is down, and the first frame with a key down copies the held keys into the pressed
            // mask.
            if(FantasticFour.keysHeld == 0)
                bonusState = 0;
            if(bonusState == 0 && FantasticFour.keysHeld > 0)
            {
                bonusState = 1;
                FantasticFour.keysPressed = FantasticFour.keysHeld;
            }
            if((FantasticFour.keysPressed & 0x20a00) != 0)
            {
                game.playSound(0);
                dialogLineIndex += 2;
                if(dialogLineIndex >= dialogLineCount)
                {
                    dialogLineIndex = 0;
                    dialogLineCount = 1;
                    if(cutsceneScript[scriptPos] == 5)
                    {
                        cutsceneFinished = true;
                        return;
                    }
                    scriptPos++;
                    // With dialogActive false, renderCutscene draws nothing for this frame; the
                    // next call runs the following commands.
                    dialogActive = false;
                }
            }
            return;
        }
        titleText = null;
        dialogText = null;
        speakerSide = 0;
        // All 24 line slots are cleared before new text is wrapped.
        for(int i = 0; i < 24; i++)
            dialogLines[i] = null;

        System.gc();
        int j;
        for(j = scriptPos; cutsceneScript[j] != 5 && cutsceneScript[j] != 4; j += scriptArgLengths[cutsceneScript[j]] + 1)
            switch(cutsceneScript[j])
            {
            case 0:
                // Speaker indexes outside 0-15 are ignored, keeping the previous speaker.
                if(cutsceneScript.length > j + 1 && cutsceneScript[j + 1] >= 0 && cutsceneScript[j + 1] < cutsceneActors.length)
                    speaker = cutsceneActors[cutsceneScript[j + 1]];
                break;

            case 1:
                // Text ids are two script bytes, high byte first.
                int k1 = bytesToShort(cutsceneScript[j + 1], cutsceneScript[j + 2]);
                titleText = FantasticFour.texts[k1];
                break;

            case 2:
                int l = bytesToShort(cutsceneScript[j + 1], cutsceneScript[j + 2]);
                dialogText = FantasticFour.texts[l];
                if(dialogText != null)
                {
                    int i1 = 0;
                    char separators[] = {
                        '.', ','
                    };
                    i1 = 0;
                    dialogLineCount = 0;
                    dialogLineIndex = 0;
                    int i2 = 0;
                    int l1 = 0;
                    String s = "";
                    String s1 = "";
                    // word-wrap the text into lines at most 64 pixels wide
                    do
                    {
                        s = (new StringBuffer()).append(s).append(dialogText.charAt(i1)).toString();
                        // When the line passes 64 pixels and a break has been seen, the text up to
                        // and including the last space, full stop or comma becomes a line, and
                        // scanning restarts at the character after it. A run with no break in it
                        // is kept whole even if it is wider.
                        if(smallFont.stringWidth(s) > 64 && s1.length() > 0)
                        {
                            i1 = i2 + 1;
                            dialogLines[dialogLineCount++] = s1;
                            s1 = "";
                            s = (new StringBuffer()).append("").append(dialogText.charAt(i1)).toString();
                        }
                        if(dialogText.charAt(i1) == ' ' || dialogText.charAt(i1) == separators[0] || dialogText.charAt(i1) == separators[1])
                        {
                            s1 = s;
                            i2 = i1;
                        }
                        i1++;
                    } while(i1 < dialogText.length());
                    // The rest becomes the last line; lastDialogLine holds its index, which
                    // drawDialog uses as the final line it may show.
                    dialogLines[dialogLineCount++] = s;
                    lastDialogLine = dialogLineCount - 1;
                }
                break;

            case 3:
                speakerSide = cutsceneScript[j + 1];
                break;
            }

        scriptPos = j;
    }

    /**
     * Draws the cutscene: a closing text screen once finished, otherwise the speaker portrait and
     * text. The background and portrait are redrawn only when the script position or line changes
     * or a second has passed since the last redraw. The balloon and title are drawn on top every
     * frame.
     */
    static final void renderCutscene()
    {
        if(cutsceneFinished)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            graphics.drawString(FantasticFour.texts[213], 64, 64, 17);
            return;
        }
        if(!dialogActive)
            return;
        boolean flag = false;
        if(lastScriptPos != scriptPos)
            flag = true;
        if(lastLineIndex != dialogLineIndex)
            flag = true;
        if(System.currentTimeMillis() - lastRenderTime > 1000L)
            flag = true;
        // Draws nothing when, within 9 seconds of the last full redraw, the position is unchanged
        // and the line index has fallen below the one last drawn.
        if(System.currentTimeMillis() - lastRenderTime < 9000L && lastScriptPos == scriptPos && lastLineIndex > dialogLineIndex)
            return;
        // Sets a fixed portrait view at zoom 0.75, with the camera mirrored in x by speakerSide.
        // This overwrites the gameplay camera, which updateCamera rebuilds on the next gameplay
        // frame.
        viewScale = introZoom;
        int i = 0;
        if(speakerSide == 0)
        {
            i = speakerOffset;
            cameraX = introCameraX;
            cameraY = introCameraY;
        } else
        {
            i = -speakerOffset;
            cameraX = -introCameraX;
            cameraY = introCameraY;
        }
        if(flag)
        {
            lastScriptPos = scriptPos;
            lastLineIndex = dialogLineIndex;
            lastRenderTime = System.currentTimeMillis();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            Sprite.graphics = graphics;
            if(speaker != null)
                Sprite.drawMesh(graphics, 1024, false, speaker.mesh, 0, 0, 0, 1, 0);
        }
        // The balloon is centred 35 pixels off the middle toward the speaker's side, with its
        // bottom at 108.
        if(dialogText != null && dialogLines != null)
            drawDialog(dialogLineIndex, 64 + i, 128 + textOffsetY, speakerSide);
        if(titleText != null)
            drawBox(FantasticFour.font, titleText, 5, 5, speakerSide);
    }

    /**
     * Turns a direction vector into an angle scaled by 255 / 360. The octant sets a base in steps
     * of 1024 per 45 degrees, and divFixed of the smaller component over the larger adds a linear
     * part within it. The degrees are then rotated, wrapped and scaled. A zero vector gives 0; (1,
     * 1) gives base 3072, which is 135 degrees, and 135 * 255 / 360 = 95.
     */
    static final int atan2Angle(int i, int j)
    {
        int k = Math.abs(i);
        int l = Math.abs(j);
        if(i == 0 && j == 0)
            return 0;
        int j1 = 0;
        int i1 = 0;
        if(i < 0)
        {
            if(j > 0)
            {
                if(k < l)
                {
                    i1 = 1024;
                    j1 = 1024;
                    j1 -= divFixed(k, l);
                } else
                {
                    i1 = 0;
                    j1 = divFixed(l, k);
                }
            } else
            if(k < l)
            {
                j1 = 6144;
                j1 += divFixed(k, l);
            } else
            {
                j1 = 7168;
                j1 += 1024 - divFixed(l, k);
            }
        } else
        if(j > 0)
        {
            if(k < l)
            {
                i1 = 2048;
                j1 = divFixed(k, l);
            } else
            {
                i1 = 3072;
                j1 = 1024;
                j1 -= divFixed(l, k);
            }
        } else
        if(k < l)
        {
            j1 = 5120;
            j1 += 1024;
            j1 -= divFixed(k, l);
        } else
        {
            j1 = 4096;
            j1 += divFixed(l, k);
        }
        j1 += i1;
        int k1 = (j1 * 45) >> 10;
        k1 -= 90;
        if(k1 < 0)
            k1 += 360;
        k1 += 90;
        k1 *= 255;
        k1 /= 360;
        return k1;
    }

    /**
     * Sine for angles of 256 steps per turn, from -1024 to 1024. It adds 192, a quarter turn back,
     * and then reads the cosine table, so sinFixed(0) is 0 and sinFixed(64) is 1024.
     */
    protected static final int sinFixed(int i)
    {
        i += 192;
        int j = i & 0xff;
        if(j < 64)
            return sinTable[63 - j];
        if(j < 128)
            return -sinTable[j - 64];
        if(j < 192)
            return -sinTable[191 - j];
        else
            return sinTable[j - 192];
    }

    /**
     * Cosine from the 64-entry quarter table; each quadrant reads the table forwards or backwards
     * with a sign, so 0 gives 1024, 64 gives 0 and 128 gives -1024.
     */
    protected static final int cosFixed(int i)
    {
        int j = i & 0xff;
        if(j < 64)
            return sinTable[63 - j];
        if(j < 128)
            return -sinTable[j - 64];
        if(j < 192)
            return -sinTable[191 - j];
        else
            return sinTable[j - 192];
    }

    /**
     * Joins two script bytes, high byte first. A negative low byte is sign-extended, so 256 is
     * added back: high 1 with low (byte) 0xc8 (-56) gives 256 - 56 + 256 = 456, which is 0x1c8.
     */
    static final short bytesToShort(byte high, byte low)
    {
        if((low & 0x80) != 0)
            return (short)((high << 8) + low + 256);
        else
            return (short)((high << 8) + low);
    }

    /**
     * Returns the next table byte as 0..255; the index wraps every 256 calls, so the sequence
     * repeats.
     */
    static final int nextNoise()
    {
        return noiseTable[noiseIndex++ & 0xff] + 128;
    }

    /**
     * Returns an integer from 0 to just under i, computed as i * noise / 256; i 800 with noise 128
     * gives 400. It shares noiseIndex with nextNoise.
     */
    static final int randomFixed(int i)
    {
        return ((i << 10) * (noiseTable[noiseIndex++ & 0xff] + 128) >> 8) >> 10;
    }

    /**
     * Bounds i to [j, k]; j is tested first, so it wins if j > k.
     */
    static final int clamp(int i, int j, int k)
    {
        if(i < j)
            return j;
        if(i > k)
            return k;
        else
            return i;
    }

    /**
     * Multiplies two 1024-based values in 64 bits; 2048 * 1536 gives 3072.
     */
    static final int mulFixed(int i, int j)
    {
        long l = (long)i * (long)j;
        return (int)(l >> 10);
    }

    /**
     * Divides to a 1024-based result in 64 bits, so 1024 / 512 gives 2048; a zero divisor is
     * treated as 1.
     */
    static final int divFixed(int i, int j)
    {
        long l = i;
        if(j == 0)
            j = 1;
        return (int)((l << 10) / (long)j);
    }

    /**
     * Fixed-point ratio of two plain integers; divFixedInts(4, 10) is 409.
     */
    static final int divFixedInts(int i, int j)
    {
        return divFixed(i << 10, j << 10);
    }

    /**
     * Blends RGB (j, k, l) toward (i1, j1, k1) by i / 1024 and returns an opaque ARGB int;
     * subtracting 0x1000000 sets the top byte to 0xff for any 24-bit colour.
     */
    static final int packColor(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        return (j + ((i1 - j) * i >> 10) << 16) + (k + ((j1 - k) * i >> 10) << 8) + (l + ((k1 - l) * i >> 10)) - 16777216;
    }

    static int drawnObjectCount;
    static int drawnShapeCount;
    static int zoomScale;
    static boolean renderEnabled;
    /**
     * Fuel that states 6 and 7 burn by frame time; updatePlayer derives healthPercent from it.
     */
    static long fuelAmount;
    static boolean sceneReady;
    static boolean drawPlayerSprite;
    static boolean debugBounds;
    static boolean debugDraw;
    static boolean debugColliders;
    static boolean debugTargets;
    /**
     * Shift applied to shape-stream values in drawLevel; 10 turns them into fixed point.
     */
    static int fixedPointShift;
    static FantasticFour game;
    static Graphics graphics;
    static Random random;
    /**
     * 256 random bytes from the constructor, read in a cycle by nextNoise and randomFixed.
     */
    static byte noiseTable[];
    static int noiseIndex;
    static int forcedAnimIndex;
    /**
     * World-space limits written by updateCamera: view is the visible area and cull the wider area
     * used for culling and hit checks.
     */
    static int cullRight;
    static int cullLeft;
    static int cullBottom;
    static int cullTop;
    static int viewRight;
    static int viewLeft;
    static int viewBottom;
    static int viewTop;
    static int cullScale;
    static int levelNumber;
    /**
     * -1 while the level plays; any other value puts updateFrame and renderFrame into cutscene
     * mode.
     */
    static int cutsceneId;
    static int cutsceneType;
    static boolean healthFull;
    static boolean timerRunning;
    static int timerMillis;
    static boolean objectiveActive;
    static int spawnTotal;
    static int objectiveTarget;
    static int objectiveProgress;
    /**
     * 0 means no event; 1 ends the level through a cutscene, 2 through menu 23.
     */
    static int pendingEvent;
    static int eventDelay;
    static int checkpointId;
    static int frameCount;
    static Actor player;
    static Actor secondaryActor;
    static int spawnX;
    static int spawnY;
    static int startAnim;
    static short playerFrames[];
    static short spriteData[];
    static int timeShift;
    static int alertColor;
    static int barColor;
    static boolean levelLoaded;
    static boolean flagOne;
    static boolean flagTwo;
    static int localUnitCount;
    static boolean hitSideX;
    static boolean gameWon;
    static boolean gameLost;
    static int pausedTimerMillis;
    static int pausedObjectiveProgress;
    static int messageTime;
    static boolean hitObstacle;
    static int launchSpeed;
    static short levelFrames[][];
    static Actor particles[];
    static final int defaultScales[] = {
        15360, 15360, 15360, 15360
    };
    static final int defaultOffsets[] = {
        8192, 4096, 8192, 8192
    };
    static Actor debrisPieces[];
    static Actor enemies[];
    static int enemyCount;
    static int backgroundColor;
    static int turbulenceDecay;
    static int cameraX;
    static int cameraY;
    static int smoothedSpeed;
    static int viewScale;
    static int lookAhead;
    static int shakeAmount;
    static int currentSpeed;
    static int maxSpeed;
    static int targetSpeed;
    static boolean followVelocity;
    /**
     * Two look points stored as x then y, rewritten on each updateCamera call.
     */
    static int cameraPoints[];
    static short spriteStream[];
    /**
     * Level table from loadLevelData: five header counts, then shape records from triggerOffset
     * and sceneOffset, object records from objectOffset and boxes from boundsOffset.
     */
    static int levelData[];
    static int triggerOffset;
    static int sceneOffset;
    static int objectOffset;
    static int boundsOffset;
    static int debugState;
    static byte cutsceneScript[];
    static int scriptPos;
    static Sprite cutsceneActors[];
    /**
     * Portrait names indexed by cutscene actor number.
     */
    static String actorSprites[] = {
        "f_head_a", "h_head_a", "i_head_a", "t_head_a", "d_head_a", "j_head_a", "bax", "ship"
    };
    static Sprite speaker;
    static String titleText;
    static String dialogText;
    static int speakerSide;
    static String timeText;
    static int dialogWidth;
    static int timeWidth;
    static int timeHeight;
    static String objectiveName;
    static int objectiveWidth;
    static int objectiveHeight;
    static boolean eventActive;
    static Actor focusSprite;
    static boolean waitingRespawn;
    static boolean isBouncing;
    static long eventStartTime;
    static int messageIndex;
    static int energy;
    static int defaultSpeed;
    static int healthPercent;
    static int bounceCount;
    static int maxStep;
    static int introZoom;
    /**
     * Number of argument bytes after each script opcode 0-5.
     */
    static final byte scriptArgLengths[] = {
        1, 2, 2, 1, 0, 0
    };
    static int speakerOffset;
    static int textOffsetY;
    static int introCameraX;
    static int introCameraY;
    static int followDistance;
    static int lookDown;
    static int lookUp;
    static int zoomBase;
    static int velocityFactor;
    static int minZoom;
    static int maxZoom;
    /**
     * Script name suffixes indexed by cutsceneType 0-2.
     */
    static String cutsceneSuffixes[] = {
        "i", "s", "f"
    };
    static boolean scrolling;
    static long nextSpawnTime;
    static boolean spawnEnabled;
    static int spawnTicks;
    static final Font smallFont;
    private static boolean cutsceneFinished;
    static int dialogLineCount;
    static int dialogLineIndex;
    static String dialogLines[];
    static int lastDialogLine;
    static boolean dialogActive;
    /**
     * Set while a key hold is already counted as a press; see advanceScript.
     */
    static byte bonusState;
    static int lastScriptPos;
    static int lastLineIndex;
    static long lastRenderTime;
    /**
     * Rising quarter wave from 0 to 1024 in 64 entries, read by cosFixed.
     */
    private static final short sinTable[];

    static 
    {
        renderEnabled = true;
        sceneReady = true;
        drawPlayerSprite = true;
        debugBounds = false;
        debugDraw = false;
        debugColliders = false;
        debugTargets = false;
        fixedPointShift = 10;
        random = new Random();
        noiseTable = new byte[256];
        cullScale = 2;
        levelNumber = 1;
        cutsceneId = -1;
        cutsceneType = 0;
        healthFull = true;
        timeShift = 1;
        turbulenceDecay = 3;
        cameraX = 0;
        cameraY = 0;
        smoothedSpeed = 1024;
        shakeAmount = 0;
        cameraPoints = new int[4];
        dialogWidth = 100;
        defaultSpeed = 50;
        healthPercent = 0;
        bounceCount = 0;
        // 50 units, the highest ledge moveSprite steps up.
        maxStep = 51200;
        introZoom = 768;
        speakerOffset = 35;
        textOffsetY = -20;
        introCameraX = 51200;
        introCameraY = 10240;
        // 180 units of look-ahead; lookDown and lookUp below are rewritten by every updateCamera
        // call.
        followDistance = 0x2d000;
        lookDown = 0x32000;
        lookUp = 0x32000;
        zoomBase = 51200;
        velocityFactor = 3072;
        // Zoom spread limits of 75 and 2500 units.
        minZoom = 76800;
        maxZoom = 0x271000;
        scrolling = false;
        spawnTicks = 0;
        // System face, bold, small, used for dialog lines.
        smallFont = Font.getFont(0, 1, 8);
        byte reserved[] = {
            3, 0, 9, 10, 9
        };
        cutsceneFinished = false;
        Font.getFont(0, 1, 8);
        dialogLineCount = 0;
        dialogLineIndex = 0;
        dialogLines = new String[24];
        lastDialogLine = 0;
        dialogActive = false;
        bonusState = 0;
        lastScriptPos = -1;
        lastLineIndex = -1;
        lastRenderTime = -1L;
        sinTable = new short[] {
            0, 25, 50, 76, 101, 126, 151, 176, 201, 225, 
            250, 274, 299, 323, 346, 370, 394, 417, 440, 462, 
            485, 507, 529, 550, 571, 592, 612, 632, 652, 671, 
            690, 709, 727, 744, 761, 778, 794, 810, 825, 840, 
            854, 868, 881, 893, 905, 917, 928, 938, 948, 957, 
            966, 974, 982, 989, 995, 1000, 1006, 1010, 1014, 1017, 
            1020, 1022, 1023, 1024
        };
    }
}

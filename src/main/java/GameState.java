import javax.microedition.lcdui.Graphics;

/**
 * One actor of a level: the player (kinds 0-3), a shot or particle, or a level object (kind 10 and
 * up, made by GameLevel.spawnActors). Positions and velocities are fixed point with 10 fraction
 * bits and y grows upward, as in GameLevel.
 */
public final class GameState {
    static FantasticFour game;

    static int idCounter = 0;   // live objects seen by init() this frame
    static int targetIndex = -1;
    static int targetId = -1;   // idCounter value of the current target
    static int timer = 0;       // play clock, one step per drawn frame
    static boolean hasTarget = false;
    static GameState target;

    int state;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * 2 enemy shot, 8 robot that shots hit, 16 dormant robot, 64 comes back after it dies. A
     * robot's remaining hit points sit above the low byte.
     */
    int flags;
    long deadTime;
    /**
     * 0 mesh scale >> 5 (particle size), 1 angle, 2 facing (1 = left), 3 bit 0 draws the mesh flat
     * red.
     */
    byte[] attrs = new byte[4];
    int[] extras;
    int[] bounds = new int[4]; // left, bottom, right, top offsets from the position
    ModelRenderer renderer;
    short[] meshData;

    GameState(FantasticFour mainClass) {
        game = mainClass;
    }

    final void setBounds(int left, int bottom, int right, int top) {
        bounds[0] = left;
        bounds[1] = bottom;
        bounds[2] = right;
        bounds[3] = top;
    }

    /**
     * Sets a level object up from its kind and the parameters of its record.
     */
    final void buildBounds() {
        state = 1;
        attrs[0] = 32; // scale 1024
        switch (kind) {
            case 10:
            case 11:
            case 12:
            case 32:
                meshData = GameLevel.loadMesh(kind == 32 ? 1 : kind - 9);
                // Hit points extras[0], at least 1, kept above the flag bits.
                flags = (kind == 32 ? 16 : 8) + (Math.max(1, extras[0]) << 8);
                if (extras[1] == 1) {
                    flags |= 64;
                }
                if (kind == 32) {
                    state = 0;
                }
                velX = -6 << 10;
                attrs[2] = 1;
                break;
            case 25:
                meshData = GameLevel.loadMesh(extras[0] == 0 ? 6 : 5);
                break;
            case 30:
                meshData = GameLevel.loadMesh(0);
                break;
            case 55:
                meshData = GameLevel.loadMesh(7);
                break;
        }
    }

    /**
     * The player at the start of a level: plain play, at rest, facing right, no points yet, and
     * the power meter refilling from now.
     */
    final void setup() {
        state = 0;
        velX = 0;
        velY = 0;
        attrs[2] = 0;
        GameLevel.levelBonus = 0;
        GameLevel.timeMark = FantasticFour.lastFrameTime;
    }

    final void setAnim(int anim) {
        renderer.setFrame(anim * 4, true);
    }

    final boolean isActive() {
        return GameLevel.insideView(posX, posY);
    }

    final boolean overlaps(GameState other) {
        return posX + bounds[0] <= other.posX + other.bounds[2]
                && posX + bounds[2] >= other.posX + other.bounds[0]
                && posY + bounds[1] <= other.posY + other.bounds[3]
                && posY + bounds[3] >= other.posY + other.bounds[1];
    }

    static final boolean checkHit(GameState actor, int wantedState, int flagMask) {
        return actor != null && actor.state == wantedState && (actor.flags & flagMask) != 0;
    }

    final void expire() {
        state = -1;
    }

    final void revive() {
        state = 1;
        flags = (flags & 255) + (Math.max(1, extras[0]) << 8);
        attrs[3] = 0;
    }

    /**
     * A player shot reaches this robot. It loses a hit point and dies at none left, with a burst
     * of particles. The shot is always used up.
     */
    final boolean hitBy(GameState shot) {
        flags -= 256;
        attrs[3] = 5; // two red flashes
        if (flags >> 8 <= 0) {
            state = 3;
            deadTime = FantasticFour.lastFrameTime + ((flags & 64) != 0 ? 3000 : 300);
            GameLevel.killCount++;
            GameLevel.levelBonus += 100;
            for (int i = 0; i < 5; i++) {
                GameState part = GameLevel.particles[i];
                part.kind = 40;
                part.attrs[0] = 2;
                part.posX = posX;
                part.posY = posY;
                part.velX = GameLevel.nextNoise() - 128 << 6;
                part.velY = GameLevel.nextNoise() - 128 << 6;
            }
            game.playSound(5);
        }
        return true;
    }

    /**
     * Sends the first free one of shots first to first + 2 from (x, y) along (dx, dy) at speed,
     * or along dirX when dx and dy are both 0. Nothing happens while all three are in flight.
     */
    private static void fire(int first, int x, int y, int dirX, int dx, int dy, int speed) {
        for (int i = first; i < first + 3; i++) {
            GameState shot = GameLevel.shots[i];
            if (shot.state == 0) {
                shot.state = 1;
                shot.kind = 15;
                shot.posX = x;
                shot.posY = y;
                shot.setBounds(-10240, -10240, 10240, 10240);
                // Octagonal length: the longer side plus half the shorter one.
                long len = Math.max(Math.abs(dx), Math.abs(dy)) + Math.min(Math.abs(dx), Math.abs(dy)) / 2;
                if (len == 0) {
                    shot.velX = dirX * speed;
                    shot.velY = 0;
                } else {
                    shot.velX = (int) (dx * (long) speed / len);
                    shot.velY = (int) (dy * (long) speed / len);
                }
                game.playSound(first == 0 ? 3 : 4);
                return;
            }
        }
    }

    private static void loseEnergy(int amount) {
        if (!GameLevel.isInvincible && (GameLevel.specialEnergy -= amount) < 0) {
            GameLevel.specialEnergy = 0;
        }
    }

    /**
     * The player's frame: walking, jumping or flying, fire, power, damage and coming back at the
     * start.
     */
    final void tick() {
        int held = FantasticFour.keysHeld;
        int pressed = FantasticFour.keysPressed;
        renderer.advanceTime();

        int speed = GameLevel.defaultSpeeds[kind];
        velX = 0;
        if ((held & 1) != 0) {
            velX = -speed;
            attrs[2] = 1;
        } else if ((held & 2) != 0) {
            velX = speed;
            attrs[2] = 0;
        }
        if (kind == 1) {
            velY = (held & 4) != 0 ? speed : (held & 8) != 0 ? -speed : 0;
        } else {
            velY += GameLevel.jumpBoost;
        }
        if (GameLevel.moveActor(this, true) && kind != 1 && (pressed & 4) != 0) {
            velY = 30 << 10;
        }

        if ((pressed & 0x20800) != 0) {
            int dx = 0;
            int dy = 0;
            if (hasTarget) {
                dx = target.posX - posX;
                dy = target.posY - (posY + bounds[3] / 2);
            }
            fire(0, posX, posY + bounds[3] / 2, attrs[2] == 1 ? -1 : 1, dx, dy, 40 << 10);
        }

        if ((pressed & 0x200) != 0 && GameLevel.healthPercent == 100) {
            state = 6;
            GameLevel.timeMark = GameCanvas.getDelay();
        }
        GameLevel.isInvincible = state == 6;
        if (state != 6 && state != 7) {
            // timeMark holds the time left while the power drains, then the refill's start.
            if (GameLevel.timeMark <= 0) {
                GameLevel.timeMark = FantasticFour.lastFrameTime;
            }
            int percent = (int) ((FantasticFour.lastFrameTime - GameLevel.timeMark) * 100 / GameCanvas.getDelay());
            if (percent > GameLevel.healthPercent) {
                GameLevel.healthPercent = Math.min(100, percent);
            }
        }

        for (int i = 3; i < 6; i++) {
            GameState shot = GameLevel.shots[i];
            if (shot.state == 1 && overlaps(shot)) {
                shot.state = 0;
                loseEnergy(10);
            }
        }

        int lowest = 0;
        for (int i = 0; i < GameLevel.levelData[3]; i++) {
            lowest = Math.min(lowest, GameLevel.levelData[GameLevel.pickupsStart + i * 4 + 1]);
        }
        if (GameLevel.specialEnergy <= 0 || posY < lowest) {
            posX = GameLevel.spawnX;
            posY = GameLevel.spawnY;
            velX = 0;
            velY = 0;
            GameLevel.specialEnergy = 100;
            GameLevel.respawning = true;
            deadTime = FantasticFour.lastFrameTime;
        }
    }

    /**
     * Runs every frame for every live level object: its behaviour by kind, and the choice of the
     * robot on screen nearest the player as the target.
     */
    final void init() {
        GameState player = GameLevel.player;
        if (idCounter++ == 0) {
            hasTarget = false;
            target = null;
        }
        if (attrs[3] > 0) {
            attrs[3]--;
        }
        if (state != 1) {
            return;
        }
        switch (kind) {
            case 32:
                flags |= 8; // awake, it is a plain robot
            case 10:
            case 11:
            case 12:
                GameLevel.moveActor(this, false);
                if (GameLevel.touchedSolid) {
                    velX = -velX;
                }
                attrs[2] = (byte) (velX < 0 ? 1 : 0);
                if (overlaps(player)) {
                    loseEnergy(4);
                }
                if (isActive()) {
                    if (kind == 12 && GameLevel.nextNoise() < 6) {
                        fire(3, posX, posY, 0, player.posX - posX, player.posY + player.bounds[3] / 2 - posY, 20 << 10);
                    }
                    if (!hasTarget || distance(this, player) < distance(target, player)) {
                        target = this;
                        targetId = idCounter;
                        hasTarget = true;
                    }
                }
                return;
            case 25:
                if (overlaps(player)) {
                    if (extras[0] == 0) {
                        GameLevel.specialEnergy = 100;
                    } else {
                        GameLevel.healthPercent = 100;
                    }
                    game.playSound(2);
                    state = -1;
                }
                return;
            case 30:
                if (overlaps(player)) {
                    GameLevel.triggerEvent(1, GameLevel.exitParam);
                }
                // drawDirectionArrow points left for a positive exitOffsetX and up for a negative
                // exitOffsetY, so these are the player's offset from the exit.
                GameLevel.exitOffsetX = isActive() ? 0 : player.posX - posX;
                GameLevel.exitOffsetY = isActive() ? 0 : player.posY - posY;
                return;
            case 40:
                GameLevel.timerActive = true;
                GameLevel.timeLeft = extras[0] * 1000;
                state = -1;
                return;
            case 41:
                GameLevel.countdownActive = true;
                GameLevel.killGoal = extras[0];
                GameLevel.killCount = 0;
                GameLevel.killLabel = FantasticFour.strings[extras[1]];
                GameLevel.killLabelWidth = GameLevel.measureChars(FantasticFour.textFont, GameLevel.killLabel);
                state = -1;
                return;
            case 55:
                if (GameLevel.extraActor == this) {
                    if ((FantasticFour.keysPressed & 0x20800) != 0) {
                        GameLevel.showingMessage = false;
                        GameLevel.extraActor = null;
                        state = -1;
                    }
                } else if (overlaps(player)) {
                    GameLevel.showingMessage = true;
                    GameLevel.messageIndex = extras[0];
                    GameLevel.extraActor = this;
                }
                return;
        }
    }

    private static int distance(GameState a, GameState b) {
        return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
    }

    /**
     * Draws shot or particle i: shots as small filled circles, the player's pulsing green and the
     * robots' red, particles as rings of size attrs[0].
     */
    final void draw(Graphics g, int i) {
        int x = GameLevel.toScreenX(posX) >> 10;
        int y = GameLevel.toScreenY(posY) >> 10;
        if (GameLevel.shots[i] == this) {
            g.setColor(i < 3 ? GameLevel.overlayColorB : 0xFFFF2020);
            g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
        } else {
            int size = attrs[0];
            g.setColor(0xFFFFAA00);
            g.drawArc(x - size / 2, y - size / 2, size, size, 0, 360);
        }
    }

    /**
     * Draws the blinking marker around the target while it lives and is on screen.
     */
    static final void renderAll(Graphics g) {
        timer++;
        if (hasTarget && target != null && target.state == 1 && target.isActive() && (timer & 4) == 0) {
            int left = GameLevel.toScreenX(target.posX + target.bounds[0]) >> 10;
            int top = GameLevel.toScreenY(target.posY + target.bounds[3]) >> 10;
            int right = GameLevel.toScreenX(target.posX + target.bounds[2]) >> 10;
            int bottom = GameLevel.toScreenY(target.posY + target.bounds[1]) >> 10;
            g.setColor(0xFFFF2020);
            g.drawRect(left - 2, top - 2, right - left + 4, bottom - top + 4);
        }
    }
}

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    FantasticFour game;  // owning MIDlet, used for the Display and the loop

    /**
     * Bits: 1 left, 2 right, 4 up, 8 down, 0x200 left soft, 0x400 right soft, 0x800 select, 0x1000
     * << d for digit d, 0x400000 hash, 0x800000 star. Bit 0x1000000 is added only in the derived
     * values as the double-tap flag.
     */
    int keyState = 0;  // current key state bitmask
    int mappedKey = -1;  // digit key mapped through the active key map
    int digitKey = -1;  // last pressed digit key value
    long lastFpsTime = 0L;  // timestamp of the last frame counter reset
    int fps;  // frames counted since the last reset

    boolean altLayout = false;  // selects keyMapB instead of keyMapA
    long lastKeyTime;  // timestamp of the last key-down, for double-tap detection
    int lastKeyCode;  // last key-down bits, for double-tap detection
    boolean repeatKey = false;  // set while a double-tapped key is held

    int[] keyMapA = {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};  // digit-to-action map
    int[] keyMapB = {0, 0, 6, 6, 4, 4, 4, 4, 2, 2};  // alternate digit-to-action map
    static String messageLeft = "";  // text drawn at the bottom-left corner
    static String messageRight = "";  // text drawn at the bottom-right corner
    static int messageTimer = 0;  // countdown for the message slide-in
    Font font = Font.getFont(0, 0, 8);  // small plain system font for messages
    private static int calibratedLevel = -1;  // level number at which calibration last finished
    static int mediumDelay = 300;
    static int frameDelay = 100;  // minimum duration of one loop iteration in ms
    static int gridPercent = 30;
    static int speedLevel = 12;  // calibrated device speed level
    static int detailLimit = 1024;
    static int calibrationCounter = 20;  // frames remaining for device speed calibration
    static long calibrationStart = 0L;  // calibration start time, then its duration

    // Key debounce state
    private static int lastKeyPressed = 0; // last key code for repeat-press debounce
    private static int lastKeyTick = 0; // tick count of last key press
    private static int tickCounter = 0; // incremented on every paint, used for key debounce timing

    GameCanvas(FantasticFour game) {
        this.game = game;
    }

    // --- Paint & Timing ---

    public final void paint(Graphics g) {
        if (FantasticFour.waitingResume) { // draw the resume screen instead of the game
            g.setFont(FantasticFour.textFont);
            g.setClip(0, 0, 128, 128);
            g.setColor(0); // black background
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xEEEEEE); // light gray text color
            // Anchors 17 and 33 center the text horizontally on x 64, at its top and bottom edge
            // respectively.
            g.drawString(FantasticFour.strings[260], 64, 32, 17);
            g.drawString(FantasticFour.strings[261], 64, 96, 33);
            return;
        }
        tickCounter++; // increment tick counter for key debounce timing
        if (GameLevel.player != null) {
            if (GameLevel.player.state == 7 || GameLevel.player.state == 6) { // player in state 6 or 7
                // These are reference comparisons. They hold only because messageLeft is assigned
                // exactly the literal "" or this same array element.
                if (messageLeft == "") { // if no message currently shown
                    messageLeft = FantasticFour.strings[286];
                }
            } else if (messageLeft == FantasticFour.strings[286]) { // the label was showing but the state ended
                messageLeft = "";
                GameLevel.healthPercent = 0;
            }
        }
        FantasticFour.render(g); // render the game world
        if (GameScreens.titleReady) {
            return; // skip message drawing this frame
        }

        // Draw messages at bottom of screen with slide-up animation
        g.setFont(font);
        g.setClip(0, 0, 128, 128); // reset clip to full screen
        // (height * timer) >> 2 shifts the text down by quarters of the font height. With a
        // 12-pixel font, timers 3, 2 and 1 draw at y 117, 120 and 123, against 114 at rest. A
        // timer of 0 draws nothing, and -1 keeps the text at rest for good, because the countdown
        // only runs while the timer is positive.
        if (messageTimer != -1 && messageTimer <= 3) { // message is animating (timer <= 3)
            if (messageTimer != 0) {
                g.setColor(0xEEEEEE);
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the two texts grow inward from x 6
                // and x 122.
                g.drawString(messageLeft, 6, 126 - (font.getHeight() * messageTimer >> 2), 20); // left message sliding in
                g.setColor(0xEEEEEE);
                g.drawString(messageRight, 122, 126 - (font.getHeight() * messageTimer >> 2), 24); // right message sliding in
            }
        } else { // draw messages at resting position
            g.setColor(0xEEEEEE);
            g.drawString(messageLeft, 6, 126 - font.getHeight(), 20); // left-aligned message
            g.setColor(0xEEEEEE);
            g.drawString(messageRight, 122, 126 - font.getHeight(), 24); // right-aligned message
        }
        if (messageTimer > 0) {
            messageTimer--; // decrement the timer each frame
        }

        // Calibration: measure device speed during gameplay
        if (FantasticFour.gameState == 6 && GameLevel.inGameLoop) {
            if (calibrationCounter == 20) { // on first calibration frame, record start time
                calibrationStart = System.currentTimeMillis();
            }
            if (calibrationCounter > 0) {
                calibrationCounter--; // count down the calibration frames
                if (calibrationCounter == 0) { // after 20 frames, calibration is done
                    calibrationStart = System.currentTimeMillis() - calibrationStart; // total elapsed ms for 20 frames
                    // A slow run still applies the speed from the capped 5000 ms. Resetting the
                    // counter also starts a new measurement on the next frame, because the count
                    // of 20 re-records the start time.
                    if (calibrationStart > 5000L) { // calibration took too long
                        calibrationStart = 5000L; // cap at 5000ms
                        calibrationCounter = 20; // reset counter to retry
                    }
                    // Worked example: 20 frames in 1900 ms gives 190000 / 1900 - 5 = 95, so
                    // speedLevel 9, gridPercent 19, mediumDelay 315 and frameDelay 105. Because
                    // the time is capped at 5000 ms, speed is at least 33, so speedLevel is at
                    // least 3.
                    int speed = 190000 / (int)calibrationStart - 5; // speed from elapsed time
                    if (speed > 120) speed = 120; // cap speed at 120 maximum
                    speedLevel = speed;
                    speedLevel -= speedLevel % 10; // round speed down to nearest 10
                    speedLevel /= 10;
                    gridPercent = 100 * speed / 500;
                    mediumDelay = 30000 / speed;
                    frameDelay = 10000 / speed;
                    if (speed < 150) {
                        detailLimit = 1280;
                    }
                    calibratedLevel = GameLevel.level; // remember the level the calibration belongs to
                    return;
                }
            }
        } else { // not in active gameplay
            // Calibration results belong to one level. Entering a new level discards them and
            // falls back to speed level 12 until a new measurement finishes.
            if (calibratedLevel != GameLevel.level) { // level changed, reset calibration state
                calibrationCounter = 20;
                speedLevel = 12; // reset speed to default level
            }
            // Frames outside active gameplay would distort the timing, so a partial count always
            // starts over from 20.
            if (calibrationCounter > 0) { // restart an unfinished calibration
                calibrationCounter = 20;
            }
        }
    }

    // --- Delay & Frame-Rate ---

    static final int getDelay() { // delay derived from the calibrated speed level
        // With the default level of 12 this is 13541. Calibration keeps the level between 3 and
        // 12.
        return 162500 / speedLevel;
    }

    // --- Messages & Timer ---

    static final void setSoftKeys(String left, String right, int ticks) { // set both corner messages and the slide-in timer
        messageLeft = left;
        messageRight = right;
        messageTimer = ticks;
    }

    // --- Key Handling ---

    final void updateKeyState() { // compute held and newly pressed keys with double-tap detection
        int key = keyState; // current raw key bitmask
        FantasticFour.keysHeld = key; // keys held this frame
        FantasticFour.keysPressed = key & ~FantasticFour.previousKeys; // keys newly pressed this frame
        FantasticFour.previousKeys = key; // save current state for next frame comparison
        // 0x3ff000 covers the ten digit bits 0x1000 through 0x200000.
        if ((FantasticFour.keysPressed & 0x3ff000) != 0) { // a digit key is among new key presses
            FantasticFour.digitPressed = digitKey;
        } else {
            FantasticFour.digitPressed = -1;
        }
        if (FantasticFour.keysPressed != 0) {
            // A double tap needs exactly the same set of new keys. lastKeyCode is left unchanged
            // here, so a third tap within 300 ms also counts as a double tap.
            if (FantasticFour.keysPressed == lastKeyCode && System.currentTimeMillis() - lastKeyTime < 300L) { // same keys pressed again within 300ms
                FantasticFour.keysPressed |= 0x1000000; // set double-tap flag on key-down
                repeatKey = true;
            } else {
                lastKeyCode = FantasticFour.keysPressed;
            }
            lastKeyTime = System.currentTimeMillis();
        }
        // Adding or releasing any other key changes the held set and ends the repeat.
        if (repeatKey && FantasticFour.keysHeld == lastKeyCode) { // double-tapped keys still held
            FantasticFour.keysHeld |= 0x1000000; // set double-tap flag on held keys
        } else {
            repeatKey = false;
        }
    }

    final void resetKeys() { // clear all key state
        keyState = 0;
        mappedKey = -1;
    }

    protected final void keyPressed(int keyCode) {
        // Ticks count painted frames, not time. The resume screen returns before the tick
        // increment, so ticks do not advance while it is shown.
        if (keyCode == lastKeyPressed && tickCounter - lastKeyTick < 3) { // same key again within 3 ticks, no release between: ignore (debounce)
            return;
        }
        lastKeyPressed = keyCode;
        lastKeyTick = tickCounter;
        int key;
        if (keyCode >= 48 && keyCode <= 57) { // digit 0-9
            // keyCode 48 to 57 are the character codes '0' to '9'.
            keyState |= 0x1000 << keyCode - 48; // set the bit for this digit
            key = altLayout ? keyMapB[keyCode - 48] : keyMapA[keyCode - 48]; // map digit using active layout
            mappedKey = key;
            digitKey = keyCode - 48;
            return;
        }
        digitKey = -1;
        switch (keyCode) {
            case -7: // right soft key
                keyState |= 0x400;
                break;
            case -6: // left soft key
                keyState |= 0x200;
                break;
            case -3:
            case 2: // LEFT
                // A press clears the opposite direction so both are never set together. A release
                // clears only its own bit.
                keyState &= ~2; // clear RIGHT flag
                keyState |= 1; // set LEFT flag
                break;
            case -4:
            case 5: // RIGHT
                keyState &= ~1; // clear LEFT flag
                keyState |= 2; // set RIGHT flag
                break;
            case -1:
            case 1: // UP
                keyState &= ~8; // clear DOWN flag
                keyState |= 4; // set UP flag
                break;
            case -2:
            case 6: // DOWN
                keyState &= ~4; // clear UP flag
                keyState |= 8; // set DOWN flag
                break;
            case -5: // select key
                keyState |= 0x800;
                break;
            case 35: // hash (#) key
                keyState |= 0x400000;
                break;
            case 42: // star (*) key
                keyState |= 0x800000;
            default:
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        lastKeyPressed = 0; // a release ends the debounce, so a quick second tap counts
        if (keyCode >= 48 && keyCode <= 57) { // digit 0-9
            keyState &= ~(0x1000 << keyCode - 48); // clear the bit for this digit
            mappedKey = -1;
            digitKey = -1;
            return;
        }
        switch (keyCode) {
            case -7: // right soft key
                keyState &= ~0x400;
                break;
            case -6: // left soft key
                keyState &= ~0x200;
                break;
            case -3:
            case 2: // LEFT released
                keyState &= ~1;
                break;
            case -4:
            case 5: // RIGHT released
                keyState &= ~2;
                break;
            case -1:
            case 1: // UP released
                keyState &= ~4;
                break;
            case -2:
            case 6: // DOWN released
                keyState &= ~8;
                break;
            case -5: // select key released
                keyState &= ~0x800;
                break;
            case 35: // hash (#) released
                keyState &= ~0x400000;
                break;
            case 42: // star (*) released
                keyState &= ~0x800000;
                break;
            default:
                break;
        }
    }

    // --- Garbage Collection ---

    final void requestGc() {
        System.gc();
    }

    // --- Pause & Resume Notifications ---

    protected final void hideNotify() { // canvas hidden: pause
        FantasticFour.pauseGame();
    }

    protected final void showNotify() { // canvas shown: resume
        FantasticFour.resumeGame();
    }

    // --- Main Loop (Runnable) ---

    final synchronized void scheduleRun() { // start the loop on the UI thread via callSerially
        Display.getDisplay(this.game).callSerially(this);
    }

    public final void run() { // one loop iteration: update, repaint, frame counting and delay
        long startTime = System.currentTimeMillis();
        FantasticFour.update(); // update game logic for one frame
        this.repaint();
        this.serviceRepaints(); // paint immediately
        System.gc();
        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - lastFpsTime >= 1000L) { // one second has elapsed
            lastFpsTime = currentTime;
            fps = 0;
        } else {
            fps++;
        }
        long elapsed = currentTime - startTime; // elapsed time for this frame
        // While calibrating, the loop yields instead of sleeping, so the 20 measured frames
        // reflect raw device speed rather than frameDelay.
        if (FantasticFour.gameState == 6 && GameLevel.inGameLoop && calibrationCounter > 0) { // calibrating: yield instead of sleeping
            try {
                Thread.yield();
            } catch (Exception ignored) {}
        } else if (frameDelay > elapsed) { // sleep the rest of the frame
            try {
                synchronized (this) {
                    // Sleeping inside synchronized(this) holds the canvas monitor, so scheduleRun
                    // waits until the sleep ends.
                    Thread.sleep(frameDelay - elapsed);
                }
            } catch (Exception ignored) {}
        }
        // Each iteration queues the next one, which keeps the loop running on the UI thread for as
        // long as it continues.
        Display.getDisplay(this.game).callSerially(this); // schedule next frame
    }
}

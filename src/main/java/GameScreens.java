/*
 * Runs the menu, splash, options, credits, level-intro and level-results screens as one state
 * machine keyed by the static screen number. On each update, updateScreen reads key bits and
 * either changes the selection and counters or moves on. It moves on through scheduleScreen, which
 * first plays a short leaving transition, or through setScreen, which at once rebuilds the menu,
 * soft keys and scroll state. drawScreen then renders whichever screen is current. All state here
 * is static and shared: graphics must be set before any drawing call, and scrollOffset is reused
 * by both the credits roll and the scrolling text windows. Lives, score and quarters are kept here
 * between levels and copied to and from saveFlags.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class to handle the game's overall menu / splash screen system
 */
public final class GameScreens {

    /**
     * Shared by all the static methods; the constructor stores its argument here, so the exitGame
     * and playSound calls in updateScreen need an instance to have been constructed first.
     */
    static FantasticFour game;

    GameScreens(FantasticFour game) {
        this.game = game;
    }

    /**
     * Target of every draw call in this class; it is never assigned here, so it must be set before
     * drawScreen or any draw helper runs.
     */
    static Graphics graphics;
    /**
     * Labels of the current menu, replaced by a six-slot array in clearMenu and filled by
     * addMenuItem; only the first menuCount entries are valid.
     */
    static String menuItems[];

    /**
     * Width in pixels of each menu label in smallFont, summed per character by addMenuItem;
     * drawMenu uses it to size the transition bars. The six slots match the six-slot label array.
     */
    private static int[] menuWidths = new int[6];
    /**
     * Index into strings of the heading drawn above a menu, or -1 for none; setScreen resets it to
     * -1 and only screens 11, 17 and 24 set it.
     */
    private static int headerIndex;
    /**
     * Number of labels added since the last clearMenu, capped at 6; it is also the wrap bound for
     * moving the selection up and down on menu screens.
     */
    private static int menuCount;

    /**
     * Current screen number; updateScreen, drawScreen, setScreen and clearScreen all switch on it.
     * A few paths assign it directly, which skips setScreen's menu rebuild and transition.
     */
    public static int screen;
    /**
     * Target screen and its starting row, stored by scheduleScreen until the leaving transition
     * reaches 4.
     */
    private static int nextScreen;
    /**
     * Y of the first menu row or heading; setScreen always sets it to 40.
     */
    private static int listTop;
    /**
     * Highlighted row; setScreen seeds it from its second argument, so a screen can reopen on a
     * chosen row.
     */
    private static int selected;
    private static int nextParam;
    /**
     * Negative while a screen is appearing (setScreen starts it at -4) and positive while it is
     * leaving (scheduleScreen starts it at 1); updateScreen steps it by one per call and ignores
     * menu input until it is 0. drawMenu uses its absolute value to choose the row style.
     */
    private static int transition;
    /**
     * Counts updates of fade screen 14 from 0 to 30; drawScreen grows the black bars with it.
     */
    private static int fadeTimer;
    /**
     * Counts lines scrolled in the text windows but pixels scrolled in the credits roll;
     * resetScroll zeroes it on every setScreen.
     */
    private static int scrollOffset;
    /**
     * Clock time stamped just before screen 20 is requested; screen 20 exits the game once more
     * than 4000 ms have passed since it.
     */
    static long screenStart;
    /**
     * Advanced on every update except on screen 0; its low bits drive the highlight colour cycle
     * and the blinking of values on the results screen.
     */
    private static int blinkTick;

    /**
     * System fonts built once. chooseFont picks among large, medium and small by fit, and textFont
     * draws menu headings.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font textFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);

    static private Font currentFont; // Font currently being used for scrolling
                                     // text.
    private static int pendingDigit = -1; // Tens digit already pressed in
                                          // level entry
    private static int lives;
    /**
     * Score, lives and quarters are carried between levels: startNewGame and restoreProgress set
     * them, the results steps change them, and handleLevelEvent copies them into saveFlags[5] to
     * [7].
     */
    private static int score;
    private static int quarters;
    /**
     * Current step of the level-results sequence on screen 23; setScreen starts it at 4 when
     * eventType is 1 and at 1 otherwise.
     */
    private static int subState;
    /**
     * Update counter shared by screens 13 and 23; setScreen zeroes it for both.
     */
    private static int subTimer;

    // Colour table for "selected text" flashing effect
    private static int[] flashColors = { 0xffffff, 0xffffff, 0xebf3f6, 0xd7e7ed,
            0xc3dae4, 0xafcedb, 0x9bc2d2, 0x88b5c9 };

    // Main menu table
    private static final byte[] menuMap = { 0, 1, 2, 4 };

    // Band colour table
    private static int[] levelColors = { 0x2583b2, 0xc11624, 0x6ea5cc, 0xc07217 };

    // Band colour index per level
    static byte[] levelBands = { 2, 2, 1, 0, 2, 1, 3, 0, 1, 3, 0, 1, 3, 2 };

    /**
     * Set to true by drawTitle; nothing in this class clears it.
     */
    public static boolean titleReady = false;

    // Text scrolling vars
    private static boolean scrollable = false;
    // Amount of elements that can be seen without scrolling
    private static int visibleLines = 9;
    // Height of line in pixels
    private static int lineHeight = 11;
    // Amount of elements in entire text
    private static int totalLines = 0;

    // - Credits Screen ------------------------------
    static String creditLines[] = { "", "©2005 Acmegames", "Group, Inc.",
            "Marvel, ", "Fantastic Four:", "TM & © 2005 Marvel",
            "Characters, Inc.", "", "All rights reserved.", "www.marvel.com.",
            "", "The Fantastic Four", "Motion Picture:", "© 2005 Twentieth",
            "Century Fox", "Film Corporation.", "All rights reserved.",
            "help@acmegames.example", "", "This Fantastic Four", "mobile game is",
            "produced under license", "from Marvel", "Characters, Inc.",
            "Examplesoft is a", "registered trademark", "of Examplesoft, Inc.",
            "All rights reserved." };

    // - Production Credits Screen ---------------------------
    static String staffLines[] = { "", "Lead Programmer", "", "Chris Walker", "",
            "Programmers", "", "Dana Hill", "Lee Morgan",
            "Jordan Park", "", "Lead Artist", "", "Casey Reed", "",
            "Artist", "", "Sky Lane", "", "Lead QA - EMEA", "", "Drew Gray",
            "", "Lead QA -", " Americas", "", "Taylor Wood", "",
            "Porting Lead", "", "Avery Stone", "", "Design &", "Production", "",
            "Quinn Bell", "", "Production", "", "Jesse Hart", "" };

    // Handle user input and update logic for all screens.
    // Key masks: 0x4004 up, 0x100008 down, 0x20a00 select, 0x400 back.
    static final void updateScreen() {
        // Screen 0 is handled on its own with a fixed four-row selection, and it returns before
        // the transition and blinkTick code below.
        if (0 == screen) {
            // When no key is held, any pending presses are dropped, so screen 0 acts only on
            // presses seen while a key is still down.
            if (FantasticFour.keysHeld == 0) {
                FantasticFour.keysPressed = 0;
            }

            // The selection wraps within the four title rows: up from row 0 goes to row 3, and
            // down from row 3 goes to row 0.
            if ((FantasticFour.keysPressed & 0x4004) != 0) {
                selected--;
                if (selected < 0) {
                    selected = 3;
                }
            }

            if ((FantasticFour.keysPressed & 0x100008) != 0) {
                selected++;
                if (selected > 3) {
                    selected = 0;
                }
            }

            // menuMap turns rows 0 to 3 into option numbers 0, 1, 2 and 4. These pick the soft key
            // labels and, on select, the value passed to loadText before the main menu opens.
            GameCanvas.setSoftKeys(FantasticFour.titleLeftSoftKeys[menuMap[selected]],
                    FantasticFour.titleRightSoftKeys[menuMap[selected]], -1);

            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                FantasticFour.loadText(menuMap[selected]);
                setScreen(1, 0);
            }

            // The 0x400 mask starts exit screen 20 at once, with the 4000 ms countdown stamped
            // first.
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                screenStart = System.currentTimeMillis();
                setScreen(20, 0);
            }

            return;
        }

        // The count runs before the transition check, so blinkTick also advances while a
        // transition is playing.
        blinkTick++;

        // Menu transition in progress
        if (transition < 0) {
            // An entering transition only counts up to 0, taking four updates from -4. A leaving
            // one counts 1, 2 and 3, and on reaching 4 opens nextScreen with nextParam. Input is
            // ignored for the whole time.
            transition++;
            return;
        } else if (transition > 0) {
            transition++;
            if (transition == 4) {
                setScreen(nextScreen, nextParam);
            }
            return;
        }

        // Setting blinkTick to 112 restarts the highlight cycle: 112 has its low three bits at 0
        // and bit 3 clear, so the new row starts at flashColors[0]. The selection wraps over
        // menuCount rows.
        if ((FantasticFour.keysPressed & 0x4004) != 0) {
            blinkTick = 112;
            selected--;
            if (selected < 0) {
                selected = menuCount - 1;
            }
        }

        if ((FantasticFour.keysPressed & 0x100008) != 0) {
            blinkTick = 112;
            selected++;
            if (selected == menuCount) {
                selected = 0;
            }
        }

        switch (screen) {
        // Main menu rows 0 to 4 open screens 19, 2, 3, 5 and 17.
        case 1:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                switch (selected) {
                case 0:
                    scheduleScreen(19, 0);
                    break;
                case 1:
                    scheduleScreen(2, 0);
                    break;
                case 2:
                    scheduleScreen(3, 0);
                    break;
                case 3:
                    scheduleScreen(5, 0);
                    break;
                case 4:
                    scheduleScreen(17, 0);
                    break;
                }
                return;
            }
            break;
        case 2:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                switch (selected) {
                case 0:
                    // The sound rows put the on setting first. saveFlags[0] 1 opens on row 0, and 0
                    // opens on row 1.
                    scheduleScreen(9, 1 - FantasticFour.saveFlags[0]);
                    break;
                case 1:
                    // The vibration rows map one to one to saveFlags[1], so the menu opens on the
                    // stored choice.
                    scheduleScreen(10, FantasticFour.saveFlags[1]);
                    break;
                case 2:
                    scheduleScreen(26, 0);
                    break;
                case 3:
                    scheduleScreen(24, 0);
                    break;
                }
            }

            // The 0x400 mask returns to the row that opened this menu: row 2 of the pause menu
            // during a game, otherwise row 1 of the main menu. Screens 3, 9, 10, 24, 25 and 26
            // follow the same rule.
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                if (FantasticFour.inGame) {
                    scheduleScreen(7, 2);
                } else {
                    scheduleScreen(1, 1);
                }
                return;
            }
            break;
        case 3:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                // Rows 0 and 1 open text screens 15 and 16; their 0x400 handling reverses this
                // with screen - 15, which reopens the same row.
                scheduleScreen(15 + selected, 0);
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                if (FantasticFour.inGame) {
                    scheduleScreen(7, 1);
                } else {
                    scheduleScreen(1, 2);
                }
                return;
            }
            break;
        case 4:
            // Select jumps to the credits at once, without a leaving transition.
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                setScreen(5, 0);
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(1, 3);
                return;
            }
            break;
        case 5:
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(1, 3);
                return;
            }
            break;
        case 6:
            // Select leaves the staff roll for main menu row 3 at once; drawScreen also moves
            // there when the roll has finished.
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                setScreen(1, 3);
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(1, 3);
                return;
            }
            break;
        case 7:
            // On the pause menu, row 0 and the 0x400 mask both resume play; rows 1 to 4 open
            // screens 3, 2, 11 and 8.
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                switch (selected) {
                case 0:
                    enterGameplay();
                    break;
                case 1:
                    scheduleScreen(3, 0);
                    break;
                case 2:
                    scheduleScreen(2, 0);
                    break;
                case 3:
                    scheduleScreen(11, 0);
                    break;
                case 4:
                    scheduleScreen(8, 0);
                    break;
                }
            }

            if ((FantasticFour.keysPressed & 0x400) != 0) {
                enterGameplay();
                return;
            }
            break;
        case 8:
            for (int i = 0; i < 8; i++) {
                // Bit 12 + i of keysPressed jumps to level i, for i from 0 to 7. level is set
                // before startLevel runs.
                if ((FantasticFour.keysPressed & (4096 << i)) != 0) {
                    GameLevel.level = i;
                    GameLevel.startLevel();
                    enterGameplay();
                }
            }
            // 0x20e00 is the 0x20a00 bits plus 0x400, so either mask resumes play.
            if ((FantasticFour.keysPressed & 0x20e00) != 0) {
                enterGameplay();
                return;
            }
            break;
        case 9:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                // Row 0 stores 1 and row 1 stores 0. The flag is saved before the music is started
                // or stopped to match it.
                FantasticFour.saveFlags[0] = 1 - selected;

                // Apply sound option
                FantasticFour.soundOptionSet = true;
                FantasticFour.saveSettings();

                if (FantasticFour.saveFlags[0] == 0) {
                    FantasticFour.stopMusic();
                    FantasticFour.soundEnabled = false;
                } else {
                    FantasticFour.soundEnabled = true;
                    FantasticFour.playMusic(0);
                }
                scheduleScreen(2, 0);
            }

            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(2, 0);
                return;
            }
            break;
        case 10:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                FantasticFour.vibrationOptionSet = true;
                // Rows 0 to 2 are stored directly as the values 0 to 2.
                FantasticFour.saveFlags[1] = selected;

                FantasticFour.saveSettings();

                scheduleScreen(2, 1);
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(2, 1);
                return;
            }
            break;
        case 11:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                // Row 0 goes back to pause menu row 3, the row that opened this prompt. Any other
                // row leaves the game.
                if (0 == selected) {
                    scheduleScreen(7, 3);
                } else {
                    // Leave the game and return to the main menu
                    FantasticFour.inGame = false;
                    scheduleScreen(1, 0);
                    FantasticFour.delayFrames = 15;
                }
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(7, 3);
                return;
            }
            break;
        case 12:
            return;
        case 13:
            // subTimer only counts after the entering transition has ended, so the level intro
            // stays up for 4 transition updates plus 15 counted ones. After that, the level's
            // cutscene is loaded with resultCode 0.
            subTimer++;
            if (subTimer >= 15) {
                GameLevel.pendingLevel = GameLevel.level;
                GameLevel.resultCode = 0;
                GameLevel.loadCutscene();
                enterGameplay();
                return;
            }
            break;
        case 14:
            // After 30 counted updates the bars cover the whole screen and the main menu opens.
            fadeTimer++;
            if (fadeTimer == 30) {
                setScreen(1, 0);
                return;
            }
            break;
        case 15:
            updateScroll(72);
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(3, screen - 15);
                return;
            }
            break;
        case 16:
            updateScroll(8);
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(3, screen - 15);
                return;
            }
            break;
        case 17:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                // Row 0 returns to main menu row 4. Any other row stamps screenStart and leaves
                // for screen 20, so the 4000 ms count starts before the leaving transition ends.
                if (selected == 0) {
                    scheduleScreen(1, 4);
                } else {
                    screenStart = System.currentTimeMillis();
                    scheduleScreen(20, 0);
                }
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(1, 4);
                return;
            }
            break;
        case 19:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                switch (selected) {
                case 0:
                    // Assigning screen directly keeps this menu's items and selection in place, so
                    // screen 29 can also return here by assignment without a rebuild.
                    screen = 29;
                    break;
                case 1:
                    // Row 1 loads saved progress and opens the level intro; row 2 starts a new
                    // game and asks for a level number on screen 27.
                    restoreProgress();
                    setScreen(13, 0);
                    break;
                case 2:
                    startNewGame();
                    setScreen(27, 0);
                    break;
                }
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(1, 0);
                return;
            }
            break;
        case 20:
            // The game exits once more than 4000 ms have passed since screenStart.
            if ((System.currentTimeMillis() - screenStart) > 4000L) {
                game.exitGame();
                return;
            }
            break;

        // - Level results ------------------------------------------
        case 23:
            // Each results step lasts 15 updates. The change for the step is applied on the 7th
            // update; on the 15th, subTimer returns to 0 and the next step is chosen.
            subTimer++;
            if (subTimer == 7) {
                switch (subState) {
                case 1:
                    lives--;
                    game.playSound(1);
                    break;

                case 2:
                    quarters--;
                    game.playSound(1);
                    break;

                case 5:
                    score += GameLevel.levelBonus;
                    game.playSound(2);
                    break;

                case 6:
                    quarters++;
                    game.playSound(2);
                    break;

                case 8:
                    // The bonus for four quarters: step 8 multiplies score by 4 (250 becomes
                    // 1000), step 9 adds one to lives and step 10 resets quarters.
                    score *= 4;
                    game.playSound(2);
                    break;

                case 9:
                    lives++;
                    game.playSound(2);
                    break;

                case 10:
                    quarters = 0;
                    break;
                }
            }

            // After a win the steps run 4, 5 (add levelBonus to score), 6 (quarters plus one),
            // then 7 to 10 only when quarters reaches 4, then 11. Other results run 1 (lives
            // minus one). If lives is now 0, handleLevelEvent runs at once. Otherwise comes
            // 2 (quarters minus one, only when quarters > 0), then 3.
            if (subTimer == 15) {
                subTimer = 0;
                switch (subState) {
                case 0:
                    if (GameLevel.eventType == 1) {
                        subState = 4;
                    } else {
                        subState = 1;
                    }
                    break;

                case 1:
                    if (lives == 0) {
                        handleLevelEvent();
                    } else if (quarters > 0) {
                        subState = 2;
                    } else {
                        subState = 3;
                    }
                    break;

                case 2:
                    subState = 3;
                    break;

                case 3:
                    GameLevel.exitOffsetX = 0;
                    GameLevel.exitOffsetY = 0;
                    handleLevelEvent();
                    break;

                case 4:
                    subState = 5;
                    break;

                case 5:
                    subState = 6;
                    break;

                case 6:
                    // Only a count of exactly 4 quarters takes the bonus steps; any other count
                    // goes to step 11.
                    if (quarters == 4) {
                        subState = 7;
                        break;
                    }
                    subState = 11;
                    break;

                case 7:
                    subState = 8;
                    break;

                case 8:
                    subState = 9;
                    break;

                case 9:
                    subState = 10;
                    break;

                case 10:
                    subState = 11;
                    break;

                case 11:
                    handleLevelEvent();
                    break;
                }
                return;
            }
            break;

        case 24:
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                if (selected == 0) {
                    scheduleScreen(2, 3);
                } else {
                    // The music setting survives the reset: it is read before resetSaveDefaults
                    // and written back afterwards.
                    boolean musicWasEnabled = FantasticFour.soundEnabled;

                    FantasticFour.resetSaveDefaults();

                    // After the reset, level is set to 2, the same start level that startNewGame
                    // uses, before the settings are saved.
                    GameLevel.level = 2;

                    FantasticFour.saveSettings();
                    // cheatsFound is cleared after saving, which also stops drawScreen from
                    // showing the blinking prompt.
                    FantasticFour.cheatsFound = 0;

                    FantasticFour.soundEnabled = musicWasEnabled;
                    FantasticFour.playMusic(0);
                    scheduleScreen(25, 0);
                }
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(2, 3);
                return;
            }
            break;

        case 25:
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(2, 3);
                return;
            }
            break;

        case 26:
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                scheduleScreen(2, 2);
                return;
            }
            break;

        // - Level Entry ----------------------------
        case 27:
            if (FantasticFour.digitPressed != -1) { // Digit pressed
                // The first digit is held in pendingDigit and nothing else happens; the second
                // digit forms the level. Keys 0 then 5 give level 5 and open the intro. Keys 1
                // then 2 give 12, which is refused, and pendingDigit is cleared so entry starts
                // over.
                if (-1 == pendingDigit) {
                    pendingDigit = FantasticFour.digitPressed;
                    return;
                }

                GameLevel.level = (pendingDigit * 10) + FantasticFour.digitPressed;
                pendingDigit = -1;

                // Only allow levels 1-7 to be entered
                if (GameLevel.level < 8 && GameLevel.level != 0) {
                    setScreen(13, 0);
                    return;
                }
            }
            break;

        case 28:
            // Screen 28 is reached from screen 29 by direct assignment, so it runs on the next
            // update with no transition: the saved game is cleared, a new game is set up and the
            // intro opens.
            FantasticFour.clearSavedGame();

            startNewGame();

            setScreen(13, 0);
            return;

        // - Overwrite saved game -----------------------------------
        case 29:
            // The soft keys are set on every update because screen 29 is entered by assignment,
            // not through setScreen.
            GameCanvas.setSoftKeys(FantasticFour.strings[7], FantasticFour.strings[8], -1);

            // Nothing saved, so nothing to confirm
            if (!FantasticFour.hasSavedGame()) {
                // Whether nothing is saved or the 0x20a00 mask is seen, the next update handles
                // screen 28.
                screen = 28;
            }
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                screen = 28;
            }
            if ((FantasticFour.keysPressed & 0x400) != 0) {
                // The 0x400 mask returns by assignment to screen 19, whose menu is still in place,
                // and restores that screen's soft key labels.
                screen = 19;

                GameCanvas.setSoftKeys(FantasticFour.strings[0], FantasticFour.strings[8], -1);
                return;
            }
            break;

        case 30:
            updateScroll(71);
            // The 0x20a00 mask returns to the main menu; scrolling is handled on each update by
            // updateScroll.
            if ((FantasticFour.keysPressed & 0x20a00) != 0) {
                scheduleScreen(1, 0);
                FantasticFour.delayFrames = 15;
            }
            break;
        }
    }

    // Handle what the next screen is after a level completion
    static final void handleLevelEvent() {
        // saveFlags[2] keeps the largest score seen. Screen 26 shows it as six digits.
        if (FantasticFour.saveFlags[2] < score) {
            FantasticFour.saveFlags[2] = score;
        }

        // eventType 0 stops after the best-score check, eventType 1 advances the level, and
        // eventType 2 restarts the level or ends play.
        switch (GameLevel.eventType) {
        case 0:
            return;

        case 1:
            // Levels advance from 2 to 7, then level 8 is skipped to 10. Going past 10 reaches 11,
            // which loads the cutscene with result 3 and saves settings. For example, level 7
            // becomes 8 and then 10; level 10 becomes 11.
            GameLevel.level++;
            if (GameLevel.level == 8) {
                GameLevel.level = 10;
            }

            if (GameLevel.level == 11) { // Finished game
                GameLevel.pendingLevel = GameLevel.level;
                GameLevel.resultCode = 3;
                GameLevel.loadCutscene();
                FantasticFour.saveSettings();
                enterGameplay();
                return;
            }

            // saveFlags[4] only grows here, so replaying an earlier level never lowers it.
            if (FantasticFour.saveFlags[4] < GameLevel.level) {
                FantasticFour.saveFlags[4] = GameLevel.level;
            }
            // Lives, score and quarters go into saveFlags[5] to [7], the same slots that
            // restoreProgress reads back.
            FantasticFour.saveFlags[5] = lives;
            FantasticFour.saveFlags[6] = score;
            FantasticFour.saveFlags[7] = quarters;
            FantasticFour.saveSettings();

            setScreen(13, 0);
            return;

        case 2:
            // With result 2 and lives at 0, the level is reloaded in start mode 2. Otherwise
            // the level restarts and play goes straight back to state 6.
            if (lives == 0) {
                GameLevel.pendingLevel = GameLevel.level;
                GameLevel.resultCode = 2;
                GameLevel.loadCutscene();
                enterGameplay();
                return;
            }

            GameLevel.startLevel();
            FantasticFour.gameState = 6;
            break;
        }
    }

    // Start a new game
    static final void startNewGame() {
        // A new game begins at level 2 with lives 3, score 0 and no quarters. saveFlags[4]
        // is set to match.
        FantasticFour.saveFlags[4] = 2;
        GameLevel.level = 2;
        lives = 3;
        score = 0;
        quarters = 0;
    }

    // Load saved progress
    static final void restoreProgress() {
        // loadSave fills saveFlags first. A stored level below 2 is raised to 2, so a stored 0
        // starts play at level 2.
        FantasticFour.loadSave();

        if (FantasticFour.saveFlags[4] < 2) {
            FantasticFour.saveFlags[4] = 2;
        }
        GameLevel.level = FantasticFour.saveFlags[4];
        // saveFlags[5], [6] and [7] hold lives, score and quarters.
        lives = FantasticFour.saveFlags[5];
        score = FantasticFour.saveFlags[6];
        quarters = FantasticFour.saveFlags[7];
    }

    // Enter into gameplay mode
    static final void enterGameplay() {
        // Music stops and the canvas key state is reset before gameState is set to 6 and inGame to
        // true.
        FantasticFour.stopMusic();
        FantasticFour.canvas.resetKeys();

        // The left soft key label depends on whether pendingLevel is -1.
        if (GameLevel.pendingLevel != -1) {
            GameCanvas.setSoftKeys(FantasticFour.strings[7], FantasticFour.strings[20], -1);
        } else {
            GameCanvas.setSoftKeys(FantasticFour.strings[44], FantasticFour.strings[20], -1);
        }

        GameLevel.drawWorld = true;
        FantasticFour.gameState = 6;
        FantasticFour.inGame = true;
    }

    /**
     * Draws one frame of a rolling text list inside the clip window from y 40 to 110 and moves it
     * up 2 pixels per call, so the roll speed follows the draw rate. heading and textArray[0] are
     * drawn on the same row; both tables passed here start with an empty string.
     */
    private static void drawCredits(String textArray[], String heading) {
        // The font is chosen to fit a fixed sample line, and currentFont then sets the row height.
        chooseFont("Marvel Characters, Inc.");
        clearScreen();
        int top = drawHeader(listTop);
        graphics.setClip(0, 40, 128, 71);
        graphics.setFont(currentFont);
        graphics.setColor(0xffffff);

        // Rows start at 111, just below the window, and rise as scrollOffset grows; rows whose top
        // falls outside 0 to 128 are not drawn.
        top = 111 - scrollOffset;
        graphics.drawString(heading, 64, top, Graphics.TOP | Graphics.HCENTER);

        int lineHeight = currentFont.getHeight();
        for (int i = 0; i < textArray.length; i++) {
            if ((top > 0) && (top < 128)) {
                graphics.drawString(textArray[i], 64, top, Graphics.TOP
                        | Graphics.HCENTER);
            }
            top += lineHeight;
        }
        scrollOffset += 2;

        graphics.setClip(0, 0, 128, 128);
    }

    // Render the current screen
    static final void drawScreen() {
        // Screens with their own layout are handled case by case; every other number, including
        // the menu screens, clears the screen and draws the menu list.
        switch (screen) {
        case 0:
            clearScreen();
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xffffff);

            // The selected title row is drawn large and white, and the others medium in 0x8888cc.
            // The four rows use titleOptions 0, 1, 2 and 4, the same numbers menuMap yields.
            if (0 == selected) {
                graphics.setFont(largeFont);
                graphics.setColor(0xffffff);
            } else {
                graphics.setFont(mediumFont);
                graphics.setColor(0x8888cc);
            }

            graphics.drawString(FantasticFour.titleOptions[0], 64, 32,
                    Graphics.TOP | Graphics.HCENTER);

            if (selected == 1) {
                graphics.setFont(largeFont);
                graphics.setColor(0xffffff);
            } else {
                graphics.setFont(mediumFont);
                graphics.setColor(0x8888cc);
            }

            graphics.drawString(FantasticFour.titleOptions[1], 64, 48,
                    Graphics.TOP | Graphics.HCENTER);

            if (selected == 2) {
                graphics.setFont(largeFont);
                graphics.setColor(0xffffff);
            } else {
                graphics.setFont(mediumFont);
                graphics.setColor(0x8888cc);
            }

            graphics.drawString(FantasticFour.titleOptions[2], 64, 64,
                    Graphics.TOP | Graphics.HCENTER);

            if (selected == 3) {
                graphics.setFont(largeFont);
                graphics.setColor(0xffffff);
            } else {
                graphics.setFont(mediumFont);
                graphics.setColor(0x8888cc);
            }
            graphics.drawString(FantasticFour.titleOptions[4], 64, 80,
                    Graphics.TOP | Graphics.HCENTER);

            return;

        case 5:
            drawCredits(creditLines, FantasticFour.gameTitle);

            // Move on once everything has scrolled past
            if (scrollOffset >= creditLines.length * currentFont.getHeight()
                    + 71) {
                // At scrollOffset = n * h + 71 the last row's top is at 40 - h, so it has just
                // left the window. The credits lead into the staff list, which then leads to main
                // menu row 3.
                setScreen(6, 0);
            }

            break;

        case 6:

            drawCredits(staffLines, "");

            // Move on once everything has scrolled past
            if (scrollOffset >= staffLines.length * currentFont.getHeight()
                    + 71) {
                setScreen(1, 3);
            }
            break;

        case 8:
            drawDebugInfo();
            break;

        case 12:
            // Each text screen shows strings[start] to strings[end]; the span end - start sets how
            // far the text can scroll.
            drawScrollWindow(19, 19);
            break;

        case 13:
            drawBackdrop();
            FantasticFour
                    .drawSprite(graphics, FantasticFour.logoImage, 64, 6,
                            Graphics.TOP | Graphics.HCENTER);

            // The band colour is levelColors[levelBands[level]]. The intro text for each level is
            // strings[64 + level].
            drawBand(32, levelColors[levelBands[GameLevel.level]]);
            graphics.setColor(0xffffff);

            // Wrap text and display it in box
            drawWrappedText(FantasticFour.strings[64 + GameLevel.level], mediumFont, 5,
                    39, 118, 2, 0, mediumFont.getHeight(), 1, false);
            break;

        case 14:
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 128);
            // The black bars grow from the top and bottom by 64 * fadeTimer / 30 pixels each: 32
            // pixels at fadeTimer 15 and 64 pixels, meeting in the middle, at 30.
            graphics.fillRect(0, 0, 128, (64 * fadeTimer) / 30);
            graphics.fillRect(0, 128 - ((64 * fadeTimer) / 30), 128, 64);

            graphics.setFont(mediumBoldFont);

            // The caption is drawn in black one pixel down and to the right, then in white over
            // it, to give a shadow.
            graphics.setColor(0);
            graphics.drawString(FantasticFour.strings[18], 65, 65,
                    Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0xffffff);
            graphics.drawString(FantasticFour.strings[18], 64, 64,
                    Graphics.BOTTOM | Graphics.HCENTER);

            break;

        case 15:
            drawScrollWindow(161, 233);
            break;

        case 16:
            drawScrollWindow(145, 153);
            break;

        case 20:
            drawTitle();
            break;

        case 23:
            graphics.setColor(0x50);
            graphics.fillRect(0, 0, 128, 128);

            // The exit offsets are zeroed on every draw of the results screen, as well as in step
            // 3.
            GameLevel.exitOffsetX = 0;
            GameLevel.exitOffsetY = 0;
            drawBackdrop();
            int color = 0x77ff55;

            // Simple Heading
            graphics.setColor(0xffff00);
            graphics.setFont(mediumBoldFont);
            graphics.drawString(FantasticFour.strings[37],
                    65, 11, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(FantasticFour.strings[38], 62, 39,
                    Graphics.TOP | Graphics.RIGHT);

            // Values blink while they are being changed
            graphics.setColor(color);
            // Bit 1 of blinkTick hides score for 2 of every 4 updates while steps 5 and 8
            // change it.
            if ((subState != 5 && subState != 8) || (blinkTick & 0x02) != 0) {
                graphics.drawString("" + score,
                        66, 11, Graphics.TOP | Graphics.LEFT);
            }

            // Same blink for lives during steps 1 and 9.
            if ((subState != 1 && subState != 9) || (blinkTick & 0x02) != 0) {
                graphics.drawString("" + lives, 66, 39,
                        Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(0xffffff);
            graphics.setFont(mediumFont);

            // Message for the current step
            int textId = -1;
            // Each step picks a message string. textId stays -1 only at step 0, and then no band
            // or message is drawn.
            switch (subState) {
            case 1:
                textId = 59;
                break;
            case 2:
                textId = 56;
                break;
            case 3:
                textId = 54;
                break;
            case 4:
                textId = 55;
                break;
            case 5:
                textId = 55;
                break;
            case 6:
                textId = 57;
                break;
            case 7:
                textId = 57;
                break;
            case 8:
                textId = 58;
                break;
            case 9:
                textId = 60;
                break;
            case 10:
                textId = 60;
                break;
            case 11:
                textId = 63;
                break;
            }

            if (textId != -1) {
                drawBand(61, levelColors[levelBands[GameLevel.level]]);
                graphics.setColor(0xffffff);
                graphics.setFont(mediumFont);

                // Wrap text and display it in box
                drawWrappedText(FantasticFour.strings[textId], smallFont, 5, 70, 118, 2, 0, smallFont
                        .getHeight(), 1, false);
            }

            // Quarter counter, blinking while it changes
            if ((subState != 2 && subState != 6) || (blinkTick & 0x02) != 0) {
                graphics.setColor(0);
                graphics.fillArc(54, 112, 20, 16, 0, 360);

                graphics.setColor(0xff);
                graphics.fillArc(54, 112, 20, 16, 0, 360);

                graphics.setColor(0xffffff);
                graphics.setFont(largeFont);

                graphics.drawString("4", 64, 120 - (largeFont.getHeight() >> 1), Graphics.TOP
                        | Graphics.HCENTER);

                // For fewer than 4 quarters, a black sector of 360 - quarters * 90 degrees is
                // painted over the blue ellipse, so 1 quarter leaves 90 degrees of blue and 0
                // quarters leaves none.
                if (quarters < 4) {
                    graphics.setColor(0);
                    graphics.fillArc(54, 112, 20, 16, 0, 360 - (quarters * 90));
                }
            }
            break;

        case 25:
            drawScrollWindow(258, 259);
            break;

        case 26:
            clearScreen();

            // Shows the best score from saveFlags[2], padded to six digits.
            color = 0xc0c0ff;
            drawShadowedText(FantasticFour.strings[35], 64, 64, color,
                    Graphics.BOTTOM | Graphics.HCENTER);
            drawPaddedNumber(FantasticFour.saveFlags[2], 6, 64, 64, color, Graphics.TOP
                    | Graphics.HCENTER);

            break;

        case 27:
            clearScreen();
            graphics.setClip(0, 0, 128, 128);

            graphics.setFont(mediumFont);
            graphics.setColor(0xffffff);

            graphics.drawString("Enter Level Number", 64, 80, Graphics.TOP
                    | Graphics.HCENTER);
            graphics.drawString("( 2 digits )", 64, 95, Graphics.TOP
                    | Graphics.HCENTER);

            break;

        case 29:

            // Only ask when there is a saved game
            if (FantasticFour.hasSavedGame()) {
                clearScreen();
                graphics.setClip(0, 0, 128, 128);
                graphics.setFont(mediumFont);
                graphics.setColor(0xffffff);
                graphics.drawString(FantasticFour.strings[262], 64, 32, Graphics.TOP
                        | Graphics.HCENTER);
                graphics.drawString(FantasticFour.strings[263], 64, 46, Graphics.TOP
                        | Graphics.HCENTER);
                graphics.drawString(FantasticFour.strings[264], 64, 60, Graphics.TOP
                        | Graphics.HCENTER);
                graphics.drawString(FantasticFour.strings[265], 64, 74, Graphics.TOP
                        | Graphics.HCENTER);
            }
            break;

        case 30:
            drawScrollWindow(266, 283);
            break;

        default:
            clearScreen();
            drawMenu();
        }

        // Blink help text at bottom of screen
        if ((System.currentTimeMillis() & 0x200) == 0
                && screen != 0 && screen != 20
                && FantasticFour.cheatsFound != 0) {
            // Bit 9 of the clock shows the prompt for 512 ms and hides it for 512 ms. It never
            // appears on screens 0 and 20, or while cheatsFound is 0.
            graphics.setFont(smallFont);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            graphics.drawString(FantasticFour.strings[30], 64, 128 - smallFont.getHeight(), Graphics.TOP
                    | Graphics.HCENTER);
        }

    } // GameScreens.drawScreen

    // Draw a string pre-padded to a certain number of digits
    static final void drawPaddedNumber(int num, int digits, int x, int y, int color, int justification) {
        // Ten zeros are put in front and the last `digits` characters are kept: 1234 with 6 digits
        // gives 001234. A number longer than `digits` loses its leading digits, so 1234567 gives
        // 234567.
        String digs = "0000000000"; // 10 digits
        digs += num;
        digs = digs.substring(digs.length() - digits);

        drawShadowedText(digs, x, y, color, justification);
    }

    // Draw a string with a black shadow
    static final void drawShadowedText(String str, int x, int y, int color, int justification) {
        // Always uses mediumBoldFont. The black copy, one pixel down and to the right, is drawn
        // first so the coloured copy sits on top.
        graphics.setFont(mediumBoldFont);

        graphics.setColor(0);
        graphics.drawString(str, x + 1, y + 1, justification);

        graphics.setColor(color);
        graphics.drawString(str, x, y, justification);
    }

    /**
     * Fills a band 40 pixels tall starting at y: a 3 pixel black edge, 34 pixels of colour, then
     * another 3 pixel black edge. For example, drawBand(32, c) covers y 32 to 71.
     */
    static final void drawBand(int y, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, y + 3, 128, 34);

        graphics.setColor(0);
        graphics.fillRect(0, y, 128, 3);
        graphics.fillRect(0, y + 37, 128, 3);
    }

    // Change to a predefined menu screen
    static final void setScreen(int s, int p) {
        // Every screen change rebuilds the menu, puts the selection on row p, starts the entering
        // transition and zeroes the fade timer and scroll. The soft keys are cleared and then set
        // for each screen below.
        clearMenu();

        screen = s;
        selected = p;
        listTop = 40;
        headerIndex = -1;
        transition = -4;
        fadeTimer = 0;

        // Clear the soft key labels
        GameCanvas.setSoftKeys("", "", 0);

        resetScroll();

        switch (screen) {

        case 0:
            GameCanvas.setSoftKeys(FantasticFour.titleLeftSoftKeys[0],
                    FantasticFour.titleRightSoftKeys[0], -1);
            return;

        case 1:
            addMenuItem(FantasticFour.strings[27]);
            addMenuItem(FantasticFour.strings[3]);
            addMenuItem(FantasticFour.strings[5]);
            addMenuItem(FantasticFour.strings[6]);
            addMenuItem(FantasticFour.strings[9]);

            GameCanvas.setSoftKeys(FantasticFour.strings[0], "", -1);
            return;

        case 2:

            addMenuItem(FantasticFour.strings[10]);
            addMenuItem(FantasticFour.strings[31]);
            addMenuItem(FantasticFour.strings[36]);

            // Only offered outside a running game
            if (!FantasticFour.inGame) {
                addMenuItem(FantasticFour.strings[39]);
            }

            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);

            return;

        case 3:
            addMenuItem(FantasticFour.strings[24]);
            addMenuItem(FantasticFour.strings[25]);
            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 4:
            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 5:
            GameCanvas.setSoftKeys("",
                    FantasticFour.strings[8], -1);
            return;

        case 6:
            GameCanvas.setSoftKeys("",
                    FantasticFour.strings[8], -1);
            return;

        case 7:
            addMenuItem(FantasticFour.strings[7]);
            addMenuItem(FantasticFour.strings[5]);
            addMenuItem(FantasticFour.strings[3]);
            addMenuItem(FantasticFour.strings[13]);

            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);

            return;

        case 8:
            return;

        case 9:
            addMenuItem(FantasticFour.strings[15]);
            addMenuItem(FantasticFour.strings[16]);
            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 10:
            addMenuItem(FantasticFour.strings[32]);
            addMenuItem(FantasticFour.strings[33]);
            addMenuItem(FantasticFour.strings[34]);
            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 11:
            // These yes/no prompts show strings[21] as a heading above their two rows, which
            // pushes the rows down 22 pixels.
            headerIndex = 21;
            addMenuItem(FantasticFour.strings[22]);
            addMenuItem(FantasticFour.strings[23]);

            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 12:
            GameCanvas.setSoftKeys(FantasticFour.strings[0], "", -1);
            return;

        case 13:
            GameCanvas.setSoftKeys("", "", -1);
            subTimer = 0;
            return;

        case 14:
            return;

        case 15:
        case 16:
            GameCanvas.setSoftKeys("", FantasticFour.strings[8], -1);
            return;

        case 17:
            headerIndex = 21;
            addMenuItem(FantasticFour.strings[22]);
            addMenuItem(FantasticFour.strings[23]);

            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 19:
            addMenuItem(FantasticFour.strings[2]);
            addMenuItem(FantasticFour.strings[28]);
            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 23:
            GameCanvas.setSoftKeys("", "", -1);

            // The results sequence starts at step 4 when eventType is 1 and at step 1 otherwise,
            // with its timer at 0.
            subState = 0;
            if (GameLevel.eventType == 1) {
                subState = 4;
            } else {
                subState = 1;
            }
            subTimer = 0;
            return;

        case 24:
            headerIndex = 39;
            addMenuItem(FantasticFour.strings[22]);
            addMenuItem(FantasticFour.strings[23]);

            GameCanvas.setSoftKeys(FantasticFour.strings[0],
                    FantasticFour.strings[8], -1);
            return;

        case 25:
            GameCanvas.setSoftKeys("", FantasticFour.strings[8], -1);
            return;

        case 26:
            GameCanvas.setSoftKeys("", FantasticFour.strings[8], -1);
            return;

        case 27:
            GameCanvas.setSoftKeys("", "", -1);
            return;

        case 30:
            GameCanvas.setSoftKeys(FantasticFour.strings[7], "", -1);
            break;
        }
    }

    // Draw debug information
    static final void drawDebugInfo() {
        int height = 0;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);

        Runtime r = Runtime.getRuntime();
        // Memory is shown in thousands of bytes, the raw byte counts divided by 1000.
        String text = "Mem Free = " + (r.freeMemory() / 1000) + "k / "
                + (r.totalMemory() / 1000) + "k";
        graphics.drawString(text, 64, 10, Graphics.TOP | Graphics.HCENTER);

        // Draw level
        text = "Level #" + GameLevel.level;
        graphics.drawString(text, 64, 35, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the splash for screen 20: two text rows at the top, frameImages[0] below them, and the
     * website and version on the two bottom rows. When strings[135] is set, strings 135 to 137 are
     * stacked starting five rows above the bottom. Row spacing comes from the game class's
     * textFont height, not from this class's fonts.
     */
    static final void drawTitle() {
        titleReady = true;
        // loadTitleFrame is called on every draw of this screen.
        FantasticFour.loadTitleFrame();

        int lineOffset = FantasticFour.textFont.getHeight();

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        graphics.setColor(0xffffff);
        graphics.setFont(smallFont);

        graphics.drawString(FantasticFour.copyright, 64, 0, Graphics.TOP
                | Graphics.HCENTER);
        graphics.drawString(FantasticFour.companyName, 64, lineOffset, Graphics.TOP
                | Graphics.HCENTER);

        FantasticFour
                .drawBitmap(graphics, FantasticFour.frameImages[0], 64, lineOffset * 2,
                        Graphics.TOP | Graphics.HCENTER);

        graphics.drawString(FantasticFour.website, 54, 128 - lineOffset - 2,
                Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(FantasticFour.versionText, 74, 126, Graphics.BOTTOM
                | Graphics.HCENTER);

        // With 12 pixel rows, for example, the extra lines start at y 125 - 60 = 65.
        int ascent = 125 - (lineOffset * 5);

        if (FantasticFour.strings[135] != null) {
            graphics.drawString(FantasticFour.strings[135], 64, ascent,
                    Graphics.TOP | Graphics.HCENTER);
            ascent += lineOffset;
            graphics.drawString(FantasticFour.strings[136], 64, ascent,
                    Graphics.TOP | Graphics.HCENTER);
            ascent += lineOffset;
            graphics.drawString(FantasticFour.strings[137], 64, ascent,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Change screen once the menu transition has finished
    static final void scheduleScreen(int target, int param) {
        // Starts the leaving transition; updateScreen calls setScreen(target, param) when the
        // transition reaches 4, three updates later.
        transition = 1;
        nextScreen = target;
        nextParam = param;
    }

    // Delete the current menu structure and re-initialise it
    static final void clearMenu() {
        // A fresh six-slot array replaces the old one and the count restarts at 0; addMenuItem
        // refuses any seventh label.
        if (menuItems != null) {
            menuItems = null;
        }
        menuItems = new String[6];
        menuCount = 0;
    }

    /**
     * Stores the label and its width, summed from each character's width in smallFont, the font
     * drawMenu uses for rows.
     */
    static final void addMenuItem(String s) {
        if (menuCount == 6) {
            return; // Array Filled
        }

        menuItems[menuCount] = s;

        // Keep a record of the width too
        menuWidths[menuCount] = 0;
        for (int i = 0; i < s.length(); i++) {
            menuWidths[menuCount]
                    += smallFont.charWidth(s.charAt(i));
        }

        menuCount++;
    }

    static final void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Moves the text window three lines per update: up when bit 4 of keysPressed is set, and down
     * while bit 8 of keysHeld is set. The offset is clamped from 0 to totalLines - visibleLines.
     * With 72 lines and 7 visible the limit is 65; when the text has fewer lines than fit, the
     * offset ends at 0.
     */
    private static void updateScroll(int parent) {
        if ((FantasticFour.keysPressed & 4) != 0) {
            scrollOffset -= 3;
        }

        if ((FantasticFour.keysHeld & 8) != 0) {
            scrollOffset += 3;
        }

        if (scrollOffset > (totalLines - visibleLines)) {
            scrollOffset = (totalLines - visibleLines);
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        // Check if everything is visible now
        if (scrollOffset >= (totalLines - visibleLines)) {
            scrollable = false; // Yes
        } else {
            scrollable = true; // No
        }
    }

    /**
     * Fills the screen in dark blue, with a darker 14 pixel strip along the bottom starting at y
     * 114.
     */
    static final void drawBackdrop() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x212b5e);
        graphics.fillRect(0, 0, 128, 114);
        graphics.setColor(0x0d1126);
        graphics.fillRect(0, 114, 128, 14);
    }

    // Clear the screen
    static final void clearScreen() {
        // Besides filling the screen, this loads or frees images by screen number, so screen must
        // already hold the new value. Screens 1, 5, 6 and 24 unload level data and draw the logo;
        // every other screen drops menuImages[0] and the logo and runs the garbage collector.
        graphics.setColor(32);
        graphics.fillRect(0, 0, 128, 128);

        switch (screen) {
        case 1:
        case 5:
        case 6:
        case 24:
            // Free the level images if they exist
            if (GameLevel.meshCache != null) {
                GameLevel.unloadLevel();
            }

            // Load in logo
            if (FantasticFour.logoImage == null) {
                FantasticFour.loadLogo();
            }
            FantasticFour
                    .drawSprite(graphics, FantasticFour.logoImage, 64, 6,
                            Graphics.TOP | Graphics.HCENTER);

            return;

        default:
            // Free logo images
            if (FantasticFour.menuImages[0] != null) {
                FantasticFour.menuImages[0] = null;
                System.gc();
            }

            if (FantasticFour.logoImage != null) {
                FantasticFour.logoImage = null;
                System.gc();
            }
            return;
        }
    }

    /**
     * Returns the y for the first menu row: top unchanged when there is no heading, otherwise top
     * + 22 after drawing strings[headerIndex] centred in textFont. With listTop at 40, the rows
     * then start at 62.
     */
    private static int drawHeader(int top) {
        if (-1 == headerIndex) {
            return top;
        }

        graphics.setFont(textFont);

        int height = 0;
        graphics.setColor(0x8dabe8);
        graphics.drawString(FantasticFour.strings[headerIndex], 64, top,
                Graphics.TOP | Graphics.HCENTER);
        top += 22;

        return top;
    }

    // Draw the menu
    static final void drawMenu() {
        // Rows are 15 pixels apart. Taking the absolute value of transition, 0 draws the label, 1
        // draws three bars of the label's width, 2 draws one bar, and 3 or 4 draw nothing. Labels
        // therefore build up as the value goes from -4 to 0 and break down as it goes from 1 to 3.
        int top = listTop;
        int trans = transition; // Useful to store the sign of this

        if (trans < 0) {
            trans = -trans;
        }

        // Draw the heading if it's set
        int y = drawHeader(top);
        graphics.setFont(smallFont);
        // The highlight runs through flashColors forward while bit 3 of blinkTick is clear and
        // backward while it is set. Ticks 112 to 119 use indexes 0 to 7, and ticks 120 to 127 use
        // 7 down to 0, a 16 update cycle.
        for (int i = 0; i < menuCount; i++) {
            // Set colour for item
            if (i == selected) {
                // Check colour table scrolling direction
                if ((blinkTick & 0x08) == 0) {
                    graphics.setColor(flashColors[blinkTick & 0x07]);
                } else {
                    graphics.setColor(flashColors[7 - (blinkTick & 0x07)]);
                }
            } else {
                graphics.setColor(0x808080);
            }

            int width = menuWidths[i];

            if (trans == 0) {
                // Draw normally
                graphics.drawString(menuItems[i], 64, y,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (trans == 1) {
                // Three lines in place of the text
                graphics.fillRect(64 - (width >> 1), y + 3, width, 1);
                graphics.fillRect(64 - (width >> 1), y + 6, width, 1);
                graphics.fillRect(64 - (width >> 1), y + 9, width, 1);
            } else if (trans == 2) {
                // A single line in place of the text
                graphics.fillRect(64 - (width >> 1), y + 6, width, 1);
            }
            y += 15;
        }
    }

    /**
     * Decide which font we can show the details on
     */
    private static void chooseFont(String longestLine) {
        // Picks the largest font whose width for longestLine, plus 10 pixels, is under 128,
        // falling back to smallFont. It then sets lineHeight to that font's height plus 2 and
        // recomputes visibleLines.
        if (largeFont.stringWidth(longestLine) + 10 < 128) {
            currentFont = largeFont;
        } else if (mediumFont.stringWidth(longestLine) + 10 < 128) {
            currentFont = mediumFont;
        } else {
            currentFont = smallFont;
        }
        lineHeight = currentFont.getHeight() + 2;
        r_lines();
    }

    // Work out how many lines fit in the 108 pixel text area
    private static void r_lines() {
        // visibleLines is 108 / lineHeight - 1 in integer division; a 13 pixel line gives 8 - 1 =
        // 7.
        visibleLines = 108;
        visibleLines /= lineHeight;
        visibleLines--;
    }

    /**
     * Draws strings[start + scrollOffset] through maxElem inclusive, so a full page shows
     * visibleLines + 1 rows, and the last row is capped at end. totalLines = end - start sets the
     * limit that updateScroll clamps to. The arrows at the bottom show which ways the text can
     * still scroll.
     */
    private static void drawScrollWindow(int start, int end) {
        // Create shortcut for text length
        totalLines = end - start;

        // Choose font etc... to use
        chooseFont("activate Special Mode.");
        clearScreen();

        // Draw the standard heading
        int top = drawHeader(listTop);

        graphics.setFont(currentFont);
        int i = start + scrollOffset;
        int maxElem = i + visibleLines;
        if (maxElem >= end) {
            // We have reached the end
            maxElem = end;
            scrollable = false;
        } else {
            scrollable = true;
        }

        // Adjust to constant top margin
        top = 4;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        while (i <= maxElem) {
            graphics.drawString(FantasticFour.strings[i], 64, top, Graphics.TOP
                    | Graphics.HCENTER);
            top += lineHeight;
            i++;
        }
        // Scroll arrows
        if (scrollOffset > 0) {
            // An up arrow on the right appears when scrollOffset is above 0.
            graphics.drawLine(81, 127, 77, 123);
            graphics.drawLine(73, 127, 77, 123);

        }
        if (scrollable) {
            // A down arrow on the left appears while scrollable is true, meaning maxElem stopped
            // short of end.
            graphics.drawLine(57, 123, 61, 127);
            graphics.drawLine(65, 123, 61, 127);
        }
    }

    /**
     * Wrap text into the given width and draw it. A '\\' character forces a
     * line break. The first "skipLines" lines are not drawn, and drawing stops
     * once "maxLines" lines have been drawn. Justification 0 is left, 1 and 4
     * are centred, 2 is right; with 4 or 5 the lines in the first 31 pixels
     * are shifted by a 28 pixel margin. Returns the number of lines used.
     */

    public static final int drawWrappedText(String text, Font font, int x,
            int y, int width, int maxLines, int skipLines, int lineHeight,
            int justification, boolean shadow) {
        // orgY is kept so that justification 4 and 5 can tell how far down the box a row is.
        int orgY = y;
        int lines = 0;
        int i = 0, charWidth = 0, leftMargin = 0;

        // The center of the text box
        int centerX = (x + (width >> 1));

        // Set the font
        graphics.setFont(font);

        // True width of the available area
        int areaWidth = width - font.charWidth('A');

        // Each pass measures one row, draws it unless rows are still being skipped, and cuts it
        // from text; the loop ends when text is empty or enough rows have been drawn.
        while (text.length() > 0 && (lines - skipLines) < maxLines) {
            // With justification 4 or 5, rows within 31 pixels of the first are narrowed by 28
            // pixels, and centred text on them shifts right by 14.
            if ((justification == 4 || justification == 5)
                    && ((y - orgY) < 31)) {
                leftMargin = 28;
            } else {
                leftMargin = 0;
            }

            // Fit as much of text onto screen
            i = 0;
            charWidth = 0;
            int textLen = text.length();

            // Characters are added while the running width is still below the limit, so the last
            // character may overrun it; a '\\' stops the scan at the break.
            while (i < textLen && charWidth < (areaWidth - leftMargin)) {
                // Forced line break
                if (text.charAt(i) == '\\') {
                    break;
                }

                charWidth += font.charWidth(text.charAt(i++));
            }

            // Center text if need be
            int half = (leftMargin >> 1);

            // In case the whole string fits on one line, then just cap it here
            if (i == textLen) {
                // The scan reached the end, so the rest fits on one row. It is drawn only when no
                // skipping is left, then counted, and the loop ends.
                if (0 == skipLines) {
                    switch (justification) {
                    case 0:
                        if (!shadow) {
                            graphics.drawString(text, x, y, Graphics.TOP
                                    | Graphics.LEFT);
                        } else {
                            drawOutlinedText(text, x, y, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;

                    case 1:
                    case 4:
                        if (!shadow) {
                            graphics.drawString(text, centerX + half, y,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawOutlinedText(text, centerX + half, y,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        break;

                    case 2:
                        if (!shadow) {
                            graphics.drawString(text, x + areaWidth, y,
                                    Graphics.TOP | Graphics.RIGHT);
                        } else {
                            drawOutlinedText(text, x + areaWidth, y,
                                    Graphics.TOP | Graphics.RIGHT);
                        }
                        break;
                    }
                }
                lines++;
                break;
            }

            // Move back to the end of the last whole word
            int character = ' ';
            // i steps back from the first unmeasured character to the nearest space or '\\', so
            // the row ends on a whole word and substring(i + 1) later drops that separator. For
            // AB\CD the scan stops at index 2, AB is drawn and CD remains.
            while (i > 0 && ((character = text.charAt(i)) != ' ')
                    && (character != '\\')) {
                --i;
            }

            if (skipLines > 0) {
                skipLines--;
                maxLines++; // a skipped line does not count against maxLines
            } else {
                if (i != 0) {
                    switch (justification) {
                    case 0:
                        if (!shadow) {
                            graphics.drawString(text.substring(0, i),
                                    x, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawOutlinedText(text.substring(0, i),
                                    x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 1:
                    case 4:
                        if (!shadow) {
                            graphics.drawString(text.substring(0, i),
                                    centerX + half, y, Graphics.TOP
                                    | Graphics.HCENTER);
                        } else {
                            drawOutlinedText(text.substring(0, i),
                                    centerX + half, y, Graphics.TOP
                                    | Graphics.HCENTER);
                        }
                        break;
                    case 2:
                        if (!shadow) {
                            graphics.drawString(text.substring(0, i),
                                    x + areaWidth, y, Graphics.TOP
                                    | Graphics.RIGHT);
                        } else {
                            drawOutlinedText(text.substring(0, i),
                                    x + areaWidth, y, Graphics.TOP
                                    | Graphics.RIGHT);
                        }
                        break;

                    }
                }
                // y only advances for drawn rows, so skipped rows take no vertical space.
                y += lineHeight;
            }
            text = text.substring(i + 1);
            lines++;
        }

        // Return how many lines we took to get here
        return lines;
    }

    /**
     * Draws a black copy one pixel down and to the right, then a white copy on top. The text is
     * always white, whatever colour was set before.
     */
    static final void drawOutlinedText(String text, int x, int y, int justification) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, justification); // Shadow

        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, justification); // Text
    }

} // GameScreens Class

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main screen class extending Nokia's {@link FullCanvas}.<br>
 * 
 * Handles keypresses, draws the soft key labels and drives the frame loop.
 * 
 * @see Canvas
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * A reference to the <code>FantasticFour</code> instance.
     */
    FantasticFour game;
    /**
     * The state of all keys represented as a bitfield.
     */
    int keyState = 0;
    /**
     * Pose number for the digit key pressed down last.
     */
    int keyAction = -1;
    /**
     * Digit key pressed last, or -1.
     */
    int digitKey = -1;
    /**
     * Start of the current one-second frame counting interval.
     */
    long lastFpsTime = 0;
    /**
     * Number of frames drawn in the current interval.
     */
    int frameCount;
    /**
     * True if alternative key layout is in use.
     */
    boolean altLayout = false;
    /**
     * Timestamp of last newly pressed key
     */
    long lastKeyTime;
    int lastKeyCode;
    boolean repeatKey = false;
    /**
     * Array from mapping a key value to a pose number (layout A).
     */
    int[] keyMapA = {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    /**
     * Array from mapping a key value to a pose number (layout B).<br>
     */
    int[] keyMapB = {0, 0, 6, 6, 4, 4, 4, 4, 2, 2};

    static String leftLabel = "", rightLabel = ""; // labels for the two soft keys
    static int labelTimer = 0; // time to display labels

    Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int lastLevel = -1;
    
    static int moveDelay = 100;
    static int frameDelay = 100;
    static int pacing = 30;
    static int speedLevel = 12;
    
    static int bufferSize = 1024;
    
    static int sampleCountdown = 20; // 20 frames
    static long sampleStart = 0;


    /**
     * Stays between 3 and 12 after a sample, so the slot runs from 13541 (level 12, the default)
     * to 54166 (level 3).
     */
    static final int getTimeSlot() {
    	return 162500/speedLevel;
    }
    
    /**
     * A timer of -1 keeps the labels shown, 0 hides them, and 1 to 3 slides them down off the
     * bottom edge.
     */
    static final void showLabel(String left, String right, int timer) {
        leftLabel = left;
        rightLabel = right;
        labelTimer = timer;
    }

    /**
     * Constructor.
     */
    GameScreen(FantasticFour parent) {
        super();
        game = parent;
    }
     
    private static int lastKey = 0;
    private static int lastKeyFrame = 0;

    /**
     * Paints the screen.<br>
     * Draws the splash text, or the game screen with the soft key labels,
     * and measures the game speed while the level scrolls.
     *
     * @see FullCanvas#paint(javax.microedition.lcdui.Graphics)
     */
    final public void paint(Graphics g) {
        // The splash and the labels assume a 128 by 128 display.
        if (FantasticFour.waitingResume) {
            g.setFont(FantasticFour.textFont);
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xEEEEEE);
            g.drawString(FantasticFour.strings[330], 64, 32, Graphics.HCENTER | Graphics.TOP);
            g.drawString(FantasticFour.strings[331], 64, 96, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        
        tick += 1;

        if (GameLevel.player != null) {
            if (GameLevel.player.state == 7
                    || GameLevel.player.state == 6) {
                // Strings are compared by reference, so only the exact strings[356] object is
                // cleared again and any other label is left alone.
                if (leftLabel == "")
                    leftLabel = FantasticFour.strings[356];
            } else if (leftLabel == FantasticFour.strings[356]) {
                leftLabel = "";
                GameLevel.healthPercent = 0;
            }
        }
        FantasticFour.render(g);
        
        if (GameScreens.titleReady) return;

        // draw labels: a black outline first, then the text in light grey
        g.setFont(labelFont);
        g.setClip(0, 0, 128, 128);
        // Draws the text at the nine offsets around its position in black, then once in light grey
        // at the centre, giving a one pixel outline.
        int y = -1, x = -2;
        boolean changeColor = false;
        g.setColor(0);
        for (;;) {
            x += 1;
            if (x > 1) {
                x = -1;
                y += 1;
            }

            if (y > 1) {
                changeColor = true;
                y = 0;
                x = 0;
                g.setColor(0xEEEEEE);
            }

            if (labelTimer == -1 || labelTimer > 3) {
                g.drawString(leftLabel, 6 + x, 128 - 2 + y
                        - labelFont.getHeight(), Graphics.LEFT | Graphics.TOP);
                g.drawString(rightLabel, 128 - 6 + x, 128 - 2 + y
                        - labelFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
            } else if (labelTimer == 0) {
            } else {
                // Raised by height*timer/4, e.g. a 12 pixel font at timer 2 sits 6 pixels up
                // instead of 12.
                g
                        .drawString(leftLabel, 6 + x, 128 - 2 + y
                                - (labelFont.getHeight() * labelTimer >> 2),
                                Graphics.LEFT | Graphics.TOP);

                g
                        .drawString(rightLabel, 128 - 6 + x, 128 - 2 + y
                                - (labelFont.getHeight() * labelTimer >> 2),
                                Graphics.RIGHT | Graphics.TOP);
            }

            if (changeColor)
                break;
        }
        // Counted down after drawing, so -1 is never touched and stays visible.
        if (labelTimer > 0)
            --labelTimer;
            
        if (FantasticFour.gameState == 6 && GameLevel.inGameLoop) {
        	// Times 20 scrolling frames, which run with no frame delay (see run), to rate the
        	// device speed.
        	if (sampleCountdown == 20) {
        		// start timer
        		sampleStart = System.currentTimeMillis();
        	}
        	
        	if (sampleCountdown > 0) {
        		sampleCountdown -= 1;
        		
        		if (sampleCountdown == 0) {
        			sampleStart = System.currentTimeMillis() - sampleStart; // stop timer
        			// calculate results
        			if (sampleStart > 5000) {
        				sampleCountdown = 20;
        				sampleStart = 5000;
        			}
        			// 20 frames in 2000 ms give 190000/2000 - 5 = 90, so speed level 9, pacing 18
        			// and both delays 111 ms. The cap of 120 gives level 12 and delays of 83 ms.
        			int spd = 190000/(int)sampleStart;
        			spd -= 5;
        			if (spd > 120) spd = 120;
        			speedLevel = spd;
        			// Rounds down to whole tens before scaling, e.g. 97 becomes 9.
        			speedLevel -= speedLevel%10;
        			speedLevel /= 10;
        			pacing = spd*100/500;
        			moveDelay = 10000/spd;
        			frameDelay = 10000/spd;
        			if (spd < 150)
        				bufferSize = 1280;
        			lastLevel = GameLevel.level;
        		} else
        			return;
        	}
        	
    	} else {
        	// A new level starts a fresh sample at the default speed.
        	if (lastLevel != GameLevel.level) {
        		// reset sample
        		sampleCountdown = 20;
        		speedLevel = 12;
        	}

        	// A sample cut short restarts from 20, while a finished one (0) is kept.
        	if (sampleCountdown > 0) sampleCountdown = 20;
        }
    }

    /**
     * Publishes the current key state to the game, marking newly pressed keys
     * and quick repeats of the same key.
     */
    final void updateKeys() {
        FantasticFour.keysHeld = keyState;

        // Only bits that were clear at the previous call count as newly pressed.
        FantasticFour.keysPressed = keyState & (~FantasticFour.previousKeys);
        FantasticFour.previousKeys = keyState;
        // Bits 12 to 21 are the digit keys set in keyPressed.
        if ((FantasticFour.keysPressed & 0x3FF000) != 0)
            FantasticFour.digitPressed = digitKey;
        else
            FantasticFour.digitPressed = -1;
            
        if (FantasticFour.keysPressed != 0) {
            // The same new keys within 300 ms count as a repeat and get bit 24.
            if (FantasticFour.keysPressed == lastKeyCode &&
                System.currentTimeMillis() - lastKeyTime < 300) {
                   FantasticFour.keysPressed |= 16777216;
                   repeatKey = true;
            } else
                lastKeyCode = FantasticFour.keysPressed;
            lastKeyTime = System.currentTimeMillis();
        }

        // The repeat bit stays on keysHeld only while exactly those keys are held.
        if (!repeatKey || FantasticFour.keysHeld != lastKeyCode)
            repeatKey = false;
        else
            FantasticFour.keysHeld |= 16777216;
    }

    /**
     * Resets the <code>keyState</code> keys integer,
     * and <code>keyAction</code> pose value.
     */
    final void resetKeys() {
        keyState = 0;
        keyAction = -1;
    }

    /**
     * Called when a key is pressed down.<br>
     * Sets the key's bit in <code>keyState</code>.
     */
    protected final void keyPressed(int k) {
        // A second press of the same key within 3 painted frames is ignored.
        if (k == lastKey && tick-lastKeyFrame < 3)
            return;
        lastKey = k;
        lastKeyFrame = tick;
             
        if (k >= KEY_NUM0 && k <= KEY_NUM9) {
            // Digit d sets bit 12+d, e.g. 5 sets 131072.
            keyState |= 4096 << (k - KEY_NUM0);
            // Update the pose for the pressed digit key:
            if (altLayout)
                keyAction = keyMapB[k - KEY_NUM0];
            else
                keyAction = keyMapA[k - KEY_NUM0];
            digitKey = k - KEY_NUM0;
            return;
        }
        
        digitKey = -1;

        // Negative codes are the FullCanvas soft keys and arrows; each arrow shares a bit with one
        // small positive code.
        switch (k) {
            case -7:
                keyState |= 1024;
                return;
            case -6:
                keyState |= 512;
                return;
            case -5:
                keyState |= 2048;
                break;
            case -4:
            case 5:
                // Pressing one direction clears its opposite, so bits 1 and 2, and 4 and 8, are
                // never set together.
                keyState &= ~1;
                keyState |= 2;
                return;
            case -3:
            case 2:
                keyState &= ~2;
                keyState |= 1;
                return;
            case -2:
            case 6:
                keyState &= ~4;
                keyState |= 8;
                return;
            case -1:
            case 1:
                keyState &= ~8;
                keyState |= 4;
                return;

            case Canvas.KEY_STAR: // bottom left star key
                keyState |= 8388608;
                return;
            case Canvas.KEY_POUND: // bottom right pound key
                keyState |= 4194304;
                return;
        }
    }

    /**
     * Called when a key is released.<br>
     * Clears the key's bit in <code>keyState</code>.
     */
    protected final void keyReleased(int k) {

        if (k >= KEY_NUM0 && k <= KEY_NUM9) {
            keyState &= ~(4096 << (k - KEY_NUM0));
            keyAction = -1;
            digitKey = -1;        
            return;
        }

        switch (k) {
            case -7:
                keyState &= ~1024;
                return;
            case -6:
                keyState &= ~512;
                return;
            case -5:
                keyState &= ~2048;
                break;
            case -4:
            case 5:
                keyState &= ~2;
                return;
            case -3:
            case 2:
                keyState &= ~1;
                return;
            case -2:
            case 6:
                keyState &= ~8;
                return;
            case -1:
            case 1:
                keyState &= ~4;
                return;

            case Canvas.KEY_STAR: // bottom left star key
                keyState &= ~8388608;
                return;
            case Canvas.KEY_POUND: // bottom right pound key
                keyState &= ~4194304;
                return;
        }
    }

    /**
     * Requests a garbage collection.
     */
    final void collectGarbage() {
        System.gc();
    }

    /**
     * Invoked when the application's canvas is obscured, making it
     * invisible to the user.<br>
     * Calls {@link FantasticFour#pauseGame}.
     * 
     * @see FullCanvas#hideNotify()
     */
    protected final void hideNotify() {
        FantasticFour.pauseGame();
    }

    /**
     * Invoked when the application's canvas is about to be shown on
     * the display.<br>
     * Calls {@link FantasticFour#resumeGame}.
     * 
     * @see FullCanvas#showNotify()
     */
    protected final void showNotify() {
        FantasticFour.resumeGame();
    }

 	/** Schedules the next call of {@link #run} on the display thread. */ 

    final synchronized void scheduleFrame() {
        Display.getDisplay(game).callSerially( this );
    } 

	private static int tick = 0;
    /**
     * The main game loop, called once per frame.<br>
     * Tick frame actions,
     * repaint,
     * invoke garbage collection,
     * count frames per second,
     * wait out the rest of the frame,
     * schedule the next frame.
     */
    final public void run() {
        long then = System.currentTimeMillis();
			/* Tick frame actions */ 

 		FantasticFour.update();
 
 		/* Repaint now */ 
 
		this.repaint();
		// Forces the paint to finish here, so timeTaken includes drawing.
		this.serviceRepaints();
   
        System.gc();
                 
        // Calculate frames per second.
        long now = 0;
        
        if ((now = System.currentTimeMillis()) - lastFpsTime >= 1000) {
            lastFpsTime = now;
            frameCount = 0;          
        } else {
            ++frameCount;
        }
                 
        long timeTaken = now - then;
        
        // No sleeping while the speed sample runs, so the measured time is the bare frame cost.
        if (FantasticFour.gameState == 6 && GameLevel.inGameLoop && sampleCountdown > 0) {
        	// run at full speed while the speed sample is taken
        	try {
        		Thread.yield();
        	} catch (Exception e) {
	        }
        } else if (timeTaken < frameDelay) {
	        try
	        {
    		    synchronized (this)
    			    {
	    	        	// Sleeps the rest of the frame, e.g. 100 - 30 = 70 ms.
	    	        	Thread.sleep( frameDelay-timeTaken );
    			    }
	        }
	        catch (Exception e) {
	        }
	    }

     	/* Schedule another frame */ 
      
        Display.getDisplay(game).callSerially( this );
    }
    
} // END OF CLASS

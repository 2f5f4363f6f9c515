import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class for Fantastic Four game.
 * Handles application lifecycle, resource loading, and dispatches
 * to the game screens and levels.
 */
public class FantasticFour extends MIDlet {

	// Game metadata
	static String copyright = "©2005 Acme";
	static String companyName = "Studios, Ltd.";
	static String website = "acme.example/";
	static String gameTitle = "FantasticFour";

	// Core game objects
	static GameCanvas canvas;
	static GameScreens dialogs;
	static GameLevel stage;

	// Application state
	static String versionText;
	static int gameState = 0;
	static boolean inGame = false;

	// Timing and frame management
	static int frameDelta;
	static long lastFrameTime = 1L;
	static long pauseStart;
	static long elapsedTime;
	static boolean waitingResume = false;
	static int keysHeld;
	static int keysPressed;
	static int previousKeys;

	// Input handling
	static int digitPressed;

	// Game save data and progress
	static int[] saveFlags = new int[8];
	static int loadTotal;
	static int loadPhase = 0;
	static int loadProgress = 0;
	static byte[][] menuImages;
	static byte[][] frameImages;
	static short[] logoImage;
	static int loadIndex;

	// Cheat system
	static int cheatCode = 0;
	static int cheatsFound = 0;
	static int delayFrames = 0;

	// Font definitions
	static final Font smallFont = Font.getFont(0, 1, 0);
	/**
	 * Face 0 is system, style 1 is bold, and size 0 is medium while size 8 is small.
	 */
	static final Font textFont = Font.getFont(0, 1, 8);

	// Cheat code sequences for unlocking features
	static int[] cheatSequence = new int[] { 2520642, 7770999, 3553097, 6698099, 7873079 };

	// Localization: supported languages and UI strings
	public static String[] titleOptions = new String[] {
			"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO",
			"ESPAÑOL", "PORTUGUÊS", "?ESKY", "ENGLISH", "ENGLISH"
	};

	public static String[] titleLeftSoftKeys = new String[] {
			"SELECT", "SÉLECT.", "WÄHLEN", "SELEZ.",
			"SELEC.", "SELEC.", "VYBRAT", "SELECT", "SELECT"
	};

	public static String[] titleRightSoftKeys = new String[] {
			"EXIT", "QUITTER", "BEENDEN", "ESCI",
			"SALIR", "SAIR", "KONEC", "EXIT", "EXIT"
	};

	// Language file paths
	public static String[] languageFiles = new String[] {
			"en_utf.txt", "fr_utf.txt", "de_utf.txt", "it_utf.txt",
			"es_utf.txt", "pt_utf.txt", "cz_utf.txt", "ol_utf.txt", "us_utf.txt"
	};

	// Game text strings (287 total)
	public static String[] strings = new String[287];

	// Resource loading order and indices
	static final int[] loadOrder = new int[] { 4, 5, 1, 3, 0 };
	static int[] loadIndices = new int[] { 0, 2, 3 };

	// Palette color depth used when loading sprites
	public static byte pixelFormat = 0;

	// One row of pixels for sprite rendering (8 pixels wide, bitmap segments are drawn in 8 pixel slices)
	private static short[] pixelRow = new short[8];

	// Color for clear bits in 1-bit bitmaps
	public static short bgColor = -4096;

	// Intro/menu fade animation state
	private static int fadeStep = -1;

	// Loading state
	static int lastProgress = 0;

	// Set once the sound or vibration setting has been chosen or read from the save record
	static boolean vibrationOptionSet = false;
	static boolean soundOptionSet = false;

	// Sound system state
	public static boolean soundEnabled = true;
	private static boolean soundsLoaded = false;

	// Sound objects: index 0 = looping tune, indices 1-8 = one-shot sounds
	private static Sound[] sounds = new Sound[9];

	/**
	 * MIDlet entry point. Called when the app starts or resumes from pause.
	 * Initializes all game subsystems on first run, then updates canvas display.
	 */
	protected final void startApp() throws MIDletStateChangeException {

		// gameState is 0 only before the first start. Any later startApp call is a resume.
		if (gameState == 0) {

			// First-time initialization on app launch
			canvas = new GameCanvas(this);
			elapsedTime = 0L;
			// This uses the MIDlet-Version property from the descriptor. If it is absent,
			// StringBuffer appends the text "null".
			versionText = new StringBuffer().append("v")
					.append(this.getAppProperty("MIDlet-Version")).toString();

			// Initialize core game systems
			dialogs = new GameScreens(this);
			stage = new GameLevel(this);
			new ModelRenderer(this);

			// Set up default state and start background systems
			resetState();
			loadSave();
			loadSounds();
			playMusic(0);   // Start the title tune
			gameState = 1;   // Advance to intro screen

			canvas.scheduleRun();   // Start game loop
		} else {
			// Resuming from pause: adjust time accounting to exclude pause duration
			elapsedTime += (System.currentTimeMillis() - pauseStart);
			delayFrames = 15;
		}
		Display.getDisplay(this).setCurrent(canvas);
		waitingResume = false;
	}

	/**
	 * Load the title screen frame sprite (resource index 8).
	 * Initializes the frameImages array on first use.
	 **/
	public static final void loadTitleFrame()
	{
		if (frameImages == null)
			frameImages = new byte[2][];
		// Only slot 0 is replaced, and slot 1 keeps whatever it held.
		frameImages[0] = toBytes(loadSprite(8));
	}

	/**
	 * Application exit handler. Forwards to the canvas.
	 */
	protected final void destroyApp(boolean unconditional) {
		canvas.requestGc();
	}

	/**
	 * Cleanly exit the application, stopping all audio first.
	 */
	final void exitGame() {
		stopMusic();
		stopSounds();
		// notifyDestroyed does not call destroyApp itself, so it is called explicitly first.
		this.destroyApp(false);
		this.notifyDestroyed();
	}

	protected final void pauseApp() {
		pauseGame();
	}

	/**
	 * Update game state for one frame.
	 * Routes to appropriate update logic based on current game state:
	 * - Intro screens (gameState 1-3): Fade animation
	 * - Loading (gameState 4): Resource loading progress
	 * - Menu screens (gameState 5): Menu navigation and cheat code input
	 * - Game level (gameState 6): Main gameplay logic
	 */
	static final void update() {
		// Calculate frame time delta for smooth animation
		long previousTime = lastFrameTime;
		// Pause time is added to elapsedTime, so subtracting it keeps frameDelta from including
		// the time spent paused.
		lastFrameTime = System.currentTimeMillis() - elapsedTime;
		frameDelta = (int) (lastFrameTime - previousTime);

		// Process keyboard input
		canvas.updateKeyState();

		// Handle pause state
		if (waitingResume) {
			// While waiting, no game logic runs until keysHeld becomes positive. startApp also
			// clears the flag.
			if (keysHeld > 0)
				waitingResume = false;
			return;
		}

		// No delayed tune during gameplay
		if (gameState == 6)
			delayFrames = -1;

		// Count down and start the tune when the delay runs out
		if (delayFrames > 0) {
			--delayFrames;
			if (delayFrames == 0 && gameState != 6)
				playMusic(1);
		}

		// State machine for game flow
		switch (gameState) {
		case 1: // Intro screen part 1
		case 2: // Intro screen part 2
		case 3: // WAP browser notice
			advanceIntro();
			break;

		case 4: // Loading resources
			updateLoading();
			break;

		case 5: // Menu screens
		{
			// Track cheat code sequences
			if (GameScreens.screen != 0 && digitPressed != -1) {
				// Addition binds tighter than the mask, so this is ((cheatCode << 4) + digitPressed) &
				// 0xFFFFFF. Each key adds one 4-bit digit and only the last six keys are kept, so
				// a sequence matches whenever its last six keys were pressed in order, whatever
				// came before.
				cheatCode = (cheatCode << 4) + digitPressed & 0xFFFFFF;
				for (int i = 0; i < cheatSequence.length; i++) {
					if (cheatCode == cheatSequence[i]) {
						// Bit i records cheatSequence[i]. Bits are only cleared by resetState, so
						// a found code stays found.
						cheatsFound |= (1 << i);
					}
				}
			}
			GameScreens.updateScreen();
			break;
		}

		case 6: // Active gameplay
			GameLevel.updateFrame();
			break;
		}
	}

	/**
	 * Render the current game state to the display.
	 * Routes to appropriate rendering based on gameState (same state machine as update()).
	 *
	 * @param g The graphics context to render to
	 */
	static final void render(Graphics g) {
		// Reset level timer if not in gameplay
		if (gameState != 6)
			GameState.timer = 0;

		// The screen and level renderers draw through these static fields, so they must be set
		// before dispatching each frame.
		GameLevel.gfx = g;
		GameScreens.graphics = g;

		// State machine for rendering
		switch (gameState) {
		case 1: // Intro screen part 1
		case 2: // Intro screen part 2
		case 3: // WAP browser notice
			drawIntro(g);
			break;

		case 4: // Loading screen
			drawLoading(g);
			break;

		case 5: // Menu screens
			GameScreens.drawScreen();
			break;

		case 6: // Gameplay
			GameLevel.drawFrame();
			break;
		}
	}

	/**
	 * Pause the game when user temporarily exits.
	 * Stops all audio and records the pause time for resume calculation.
	 */
	static final void pauseGame() {
		if (gameState == 6) {
			// In-game pause: show pause menu and stop gameplay sounds
			GameScreens.setScreen(7, 0);
			gameState = 5;
			stopSounds();
		} else
			stopMusic();

		waitingResume = true;
		pauseStart = System.currentTimeMillis();
	}

	/**
	 * Resume the game after pause.
	 */
	static final void resumeGame() {
		elapsedTime += (System.currentTimeMillis() - pauseStart);
		delayFrames = 15;
	}

	/**
	 * Draw a sprite to the graphics context using direct pixel drawing.
	 * Supports anchor point positioning for alignment.
	 *
	 * @param g The graphics context to render to
	 * @param pixelData The pixel data array (width and height stored in last 2 elements)
	 * @param x X coordinate for sprite position
	 * @param y Y coordinate for sprite position
	 * @param anchor Anchor point for sprite alignment (see Graphics.TOP, LEFT, etc.)
	 */
	public static final void drawSprite(Graphics g, short[] pixelData, int x, int y,
			int anchor) {
		if (pixelData == null) {
			return;
		}

		// Calculate anchored position
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		if (anchor != 0) {
			int xAnchor = 0, yAnchor = 0;
			switch (anchor) {
			default:
				break;
			// Anchors combine the Graphics flags HCENTER=1, VCENTER=2, LEFT=4, RIGHT=8, TOP=16 and
			// BOTTOM=32, so 10 is VCENTER|RIGHT. Any combination not listed leaves x and y
			// unchanged.
			case 10:
				yAnchor = 1;
				xAnchor = 2;
				break;
			case 36:
				yAnchor = 2;
				break;
			case 40:
				yAnchor = 2;
				xAnchor = 2;
				break;
			case 17:
				xAnchor = 1;
				break;
			case 3:
				yAnchor = 1;
				xAnchor = 1;
				break;
			case 33:
				yAnchor = 2;
				xAnchor = 1;
				break;
			case 6:
				yAnchor = 1;
				break;
			case 24:
				xAnchor = 2;
				break;
			}

			switch (yAnchor) {
			case 1:
				// Height is the second-to-last element and width is the last one, as stored by
				// loadSprite.
				y -= (pixelData[pixelData.length - 2] / 2);
				break;

			case 2:
				y -= pixelData[pixelData.length - 2];
				break;
			}

			switch (xAnchor) {
			case 1:
				x -= (pixelData[pixelData.length - 1] / 2);
				break;

			case 2:
				x -= pixelData[pixelData.length - 1];
				break;
			}
		}

		try {
			// Width serves as both scan length and draw width, and the trailing dimension elements
			// lie past the pixel area. Format 4444 is ARGB with 4 bits per channel, and drawing
			// errors are ignored.
			dg.drawPixels(pixelData, true, 0, pixelData[pixelData.length - 1],
					x, y, pixelData[pixelData.length - 1], pixelData[pixelData.length - 2],
					0, 4444);
		} catch (Exception e) {
		}
	}

	/**
	 * Draw a bitmap to the graphics context using direct pixel drawing.
	 * Bitmaps are stored at 1 bit per pixel, 8 pixels packed into each byte.
	 * Supports anchor point positioning for alignment (same as drawSprite).
	 *
	 * @param g The graphics context to render to
	 * @param pixelData The pixel data array (width, height and visible width stored in last 3 elements)
	 * @param x X coordinate for bitmap position
	 * @param y Y coordinate for bitmap position
	 * @param anchor Anchor point for bitmap alignment (see Graphics.TOP, LEFT, etc.)
	 */
	public static final void drawBitmap(Graphics g, byte[] pixelData, int x, int y,
			int anchor) {
		if (pixelData == null) {
			return;
		}

		// Get actual width (byte values can be negative, convert to unsigned)
		int totalWidth;
		if ((totalWidth = pixelData[pixelData.length - 1]) < 0)
			totalWidth += 256;

		// Calculate anchored position using direct graphics interface
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		if (anchor != 0) {
			int xAnchor = 0, yAnchor = 0;
			switch (anchor) {
			default:
				break;
			case 10: // VCENTER | RIGHT
				yAnchor = 1;
				xAnchor = 2;
				break;
			case 36: // BOTTOM | LEFT
				yAnchor = 2;
				break;
			case 40: // BOTTOM | RIGHT
				yAnchor = 2;
				xAnchor = 2;
				break;
			case 17: // TOP | HCENTER
				xAnchor = 1;
				break;
			case 3: // VCENTER | HCENTER
				yAnchor = 1;
				xAnchor = 1;
				break;
			case 33: // BOTTOM | HCENTER
				yAnchor = 2;
				xAnchor = 1;
				break;
			case 6: // VCENTER | LEFT
				yAnchor = 1;
				break;
			case 24: // TOP | RIGHT
				xAnchor = 2;
				break;
			}

			// Adjust position based on Y anchor
			switch (yAnchor) {
			case 1:
				y -= (pixelData[pixelData.length - 2] / 2);
				break;

			case 2:
				y -= pixelData[pixelData.length - 2];
				break;
			}

			// Adjust position based on X anchor
			switch (xAnchor) {
			case 1:
				x -= (totalWidth / 2);
				break;

			case 2:
				x -= totalWidth;
				break;
			}
		}

		// Render bitmap pixels byte by byte (8 pixels per byte)
		int byteIndex = 0;  // Index into raw pixel data

		// Get visible width for clipping
		int visibleWidth;
		if ((visibleWidth = pixelData[pixelData.length - 3]) < 0)
			visibleWidth += 256;

		// Iterate over each row
		for (int row = y; row < (y + pixelData[pixelData.length - 2]); row++) {
			// Iterate over 8-pixel blocks
			for (int col = x; col < (x + totalWidth); col += 8) {
				byte bits = pixelData[byteIndex++];
				// Process 8 bits in this byte
				for (int bit = 0; bit < 8; bit++) {
					// Padding columns at or beyond the visible width become transparent (4095).
					// Set bits become opaque white (-1, 0xFFFF), and clear bits take bgColor.
					if ((col - x + bit) >= visibleWidth) {
						// Pixel is outside visible area
						pixelRow[bit] = 4095;  // Transparent
					} else if ((bits & 1 << bit) > 0) {
						// Bit is set: draw white pixel
						pixelRow[bit] = -1;
					} else {
						// Bit is clear: draw background color
						pixelRow[bit] = bgColor;
					}
				}

				// Draw 8-pixel row to display
				try {
					// Eight pixels are drawn per call, using the shared pixelRow buffer.
					dg.drawPixels(pixelRow, true, 0, 8, col, row, 8, 1, 0, 4444);
				} catch (Exception e) {
					// Ignore pixel drawing errors
				}
			}
		}
	}

	/**
	 * Load and decode a sprite/bitmap resource.
	 * Handles multiple encodings and color depth conversions.
	 *
	 * @param resourceIndex Index of the sprite resource to load
	 * @return Decoded pixel data array with dimensions in last 3 elements
	 */
	static final short[] loadSprite(int resourceIndex) {
		// Initialize with dummy/default values
		String fileName = "/i";  // Packed resource file
		int skipBytes = 0;
		int pathLength = 0;
		int paletteEntries = 0;
		int imageWidth = 0;
		int imageHeight = 0;
		int compressionType = 0;
		int[] colorPalette = new int[] { 0, 0 };  // RGB color palette for palettized images
		// The path is absolute, so the class used to look up "/i" does not matter.
		InputStream resourceStream = fileName.getClass().getResourceAsStream(fileName);

		// Read header information
		try {
			pathLength = resourceStream.read();
			paletteEntries = resourceStream.read();
		} catch (Exception e) {
		}

		try {
			// Skip to the requested resource in the index
			resourceStream.skip(resourceIndex * 2);

			// Read resource offset
			int resourceSize = resourceStream.read() + 256 * resourceStream.read();
			// This counts the bytes consumed so far: the 2 header bytes, resourceIndex * 2 skipped
			// entries and the 2 bytes just read. For example, with pathLength 20 and index 8,
			// skipped is 20 and 2 + 40 - 20 = 22 more bytes reach the end of the table.
			int skipped = 4 + resourceIndex * 2;  // Already read header

			// Skip resource index table
			int indexTableSize;
			if ((indexTableSize = 2 + pathLength * 2 - skipped) > 0) {
				resourceStream.skip(indexTableSize);
			}

			skipBytes = skipped + indexTableSize;
			// Every sprite in the file shares this one palette of paletteEntries RGB triplets,
			// which sits right after the index table.
			colorPalette = new int[paletteEntries * 3];  // RGB triplets

			// Read color palette (reduced depending on pixel format)
			for (int i = 0; i < paletteEntries * 3; i += 3) {
				switch (pixelFormat) {
				case 0:  // 4 bits each RGB
					colorPalette[i] = resourceStream.read() >> 4;
					colorPalette[i + 1] = resourceStream.read() >> 4;
					colorPalette[i + 2] = resourceStream.read() >> 4;
					skipBytes += 3;
					break;

				case 1:  // 2 bits R, 2 bits G, 3 bits B
					colorPalette[i] = resourceStream.read() >> 6;
					colorPalette[i + 1] = resourceStream.read() >> 6;
					colorPalette[i + 2] = resourceStream.read() >> 5;
					skipBytes += 3;
					break;
				}
			}

			// Skip to the resource data
			int remaining;
			if ((remaining = resourceSize - skipBytes) > 0) {
				resourceStream.skip(remaining);
			}

			// Read image dimensions
			imageWidth = resourceStream.read();
			imageHeight = resourceStream.read();
			compressionType = resourceStream.read();
		} catch (Exception e) {
		}

		// Ensure minimum 8-pixel dimensions
		if (imageWidth < 8)
			imageWidth = 8;
		if (imageHeight < 8)
			imageHeight = 8;

		// Calculate aligned width (ensure bounds for decoding)
		int remainder = 0;
		int bitsPerPixel = 0;
		int alignedWidth = imageWidth;
		int[] indexTable = null;  // For palette index lookup (compression type 3)

		// Align width depending on encoding
		switch (compressionType) {
		case 1:
		case 5:  // 1 bit per pixel
		case 6:  // 1 bit per pixel
			// Align to byte boundaries (8 pixels)
			if ((alignedWidth & 7) > 0) {
				remainder = 8 - (alignedWidth & 7);
				alignedWidth += remainder;
			}
			break;

		case 2:
			// Align to 4 pixels
			if ((alignedWidth & 3) > 0) {
				remainder = 4 - (alignedWidth & 3);
				alignedWidth += remainder;
			}
			break;

		case 3:  // 4-bit indices through a lookup table
		{
			// Read palette index table
			try {
				// The first byte gives the table length. Each following byte maps a 4-bit value to
				// a 1-based palette index, and 0 means transparent.
				indexTable = new int[resourceStream.read()];  // Size prefix
				for (int i = 0; i < indexTable.length; i++)
					indexTable[i] = resourceStream.read();
			} catch (Exception e) {
			}
		}
		// fall through
		case 0:
			// Align to an even number of pixels
			if ((alignedWidth & 1) > 0)
				++alignedWidth;
			break;
		}

		// Initialize decoding state
		int bitIndex = 16;   // Forces a byte read on the first pixel
		int currentByte = 0; // Current byte being read
		short pixelValue = 0; // Current accumulated pixel value
		int accumulator = 0;
		bitsPerPixel = 0;

		// Allocate output pixel buffer (one element per pixel + 4 for dimensions)
		short[] outputPixels = new short[alignedWidth * imageHeight + 4];

		try {
			// Decode based on format
			for (int currentRow = 0; currentRow < imageHeight; currentRow++) {
				switch (compressionType) {
				case 3:   // Indexed palette with 4-bit pixel values
					for (int col = 0; col < alignedWidth; col++) {
						int pixelIndex;

						if (col < imageWidth) {
							// Read 4-bit pixel value
							if ((bitIndex += 4) > 7) {
								bitIndex = 0;
								if ((currentByte = resourceStream.read()) < 0)
									currentByte += 256;
							}
							// The shift binds tighter than &, so this picks one nibble: bitIndex 0
							// gives the low nibble and 4 the high one. The low nibble of each byte
							// is the earlier pixel. bitIndex is not reset per row, so rows are
							// packed back to back and padding columns consume no nibbles.
							pixelIndex = indexTable[(currentByte & 15 << bitIndex) >> bitIndex];
						} else {
							// Beyond image width, pad with transparent
							pixelIndex = 0;
						}

						if (pixelIndex == 0) {
							// Transparent pixel (index 0)
							outputPixels[accumulator] = 4095;
						} else {
							// Color pixel from palette
							outputPixels[accumulator] = (short) (colorPalette[pixelIndex * 3 - 1]
									+ (colorPalette[pixelIndex * 3 - 2] << 4)
									+ (colorPalette[pixelIndex * 3 - 3] << 8) - 4096);
						}
						accumulator++;
					}
					break;

				case 5:   // 1 bit per pixel, packed 8 per output element
				case 6:
					bitsPerPixel = 0;
					pixelValue = 0;

					for (int col = 0; col < alignedWidth; col++) {
						int bitValue;

						if (col < imageWidth) {
							// The first pixel reads a byte because bitIndex starts above 7. Bits
							// are taken least significant first, so bit 0 is the leftmost pixel,
							// which is the order drawBitmap expects.
							if (++bitIndex > 7) {
								bitIndex = 0;
								currentByte = resourceStream.read();
							}
							bitValue = (currentByte & 1 << bitIndex) >> bitIndex;
						} else {
							bitValue = 0;
						}

						// Accumulate bits into pixel values
						if (bitValue == 1)
							pixelValue += 1 << bitsPerPixel;
						bitsPerPixel++;

						// Store 8 accumulated bits as one output element
						if (bitsPerPixel >= 8) {
							bitsPerPixel = 0;
							// This keeps the packed value in byte range, so toBytes later yields
							// the same bit pattern.
							if (pixelValue > 127)
								pixelValue -= 256;
							// One element holds 8 pixels here, so only the front of outputPixels
							// is filled. The dimensions still go in the last three elements, which
							// is where the renderers look.
							outputPixels[accumulator] = pixelValue;
							pixelValue = 0;
							accumulator++;
						}
					}
					break;

				case 0:
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
		try {
			resourceStream.close();
		} catch (Exception e) {
		}

		// Store dimensions for renderer
		if (outputPixels.length > 2) {
			// toBytes keeps only the low byte, so widths above 255 do not survive for bitmaps.
			// drawBitmap reads width and visible width back as unsigned 0-255.
			outputPixels[outputPixels.length - 1] = (short) alignedWidth;      // Width
			outputPixels[outputPixels.length - 2] = (short) imageHeight;       // Height
			outputPixels[outputPixels.length - 3] = (short) imageWidth;        // Visible width
		}

		return outputPixels;
	}

	/**
	 * Convert a short array to a byte array.
	 * Used for sprite data when storing in graphics buffers.
	 *
	 * @param spriteData Short array of sprite pixel data
	 * @return Byte array representation
	 */
	static final byte[] toBytes(short[] spriteData) {
		byte[] byteArray = new byte[spriteData.length];
		for (int i = 0; i < spriteData.length; i++)
			byteArray[i] = (byte) spriteData[i];
		return byteArray;
	}

	/**
	 * Advance through the intro/splash screens with fade effects.
	 * Fades in/out and transitions between:
	 * - State 1: Title images
	 * - State 2: Copyright screen images
	 * - State 3: WAP browser notice (always skipped here)
	 * - State 4: Loading screen
	 */
	static final void advanceIntro() {
		// Initialize frame images if needed
		if (frameImages == null) {
			frameImages = new byte[2][];
		}
		if (frameImages[0] == null) {
			// Load default title screen frame
			frameImages[0] = toBytes(loadSprite(8));
			frameImages[1] = toBytes(loadSprite(2));
		}

		// Check if fade animation completed (fadeStep > 8 means fade done)
		if (fadeStep > 8) {
			fadeStep = 0;  // Reset for next screen fade

			// Advance to next intro screen
			++gameState;

			// Skip screen state 3
			if (gameState == 3) {
				// State 3 is always stepped over, so the WAP notice is never reached from the
				// intro sequence.
				++gameState;
			}

			// Clear frame images for next screen
			frameImages[0] = null;
			frameImages[1] = null;

			try {
				switch (gameState) {
				case 1:   // Title images
					loadTitleFrame();
					frameImages[1] = toBytes(loadSprite(2));
					break;

				case 2:   // Copyright screen images
					frameImages[0] = toBytes(loadSprite(7));
					frameImages[1] = toBytes(loadSprite(6));
					break;

				case 4:   // Loading screen
					initLoading();
					break;
				}
			} catch (Exception e) {
			}

			// Special handling for loading state (state 4)
			if (gameState == 4) {
				initLoading();
			}
		}
	}

	/**
	 * Draw intro/splash screen with fade effect.
	 * Handles different screen types:
	 * - State 1: Title images
	 * - State 2: Copyright screen
	 * - State 3: WAP browser notice text
	 *
	 * @param g Graphics context to render to
	 */
	static final void drawIntro(Graphics g) {
		// Clear screen to black
		g.setColor(0);
		// All intro and loading layout assumes a 128x128 screen.
		g.setClip(0, 0, 128, 128);
		g.fillRect(0, 0, 128, 128);
		g.setColor(16777215);

		// Calculate fade brightness based on fadeStep
		// fadeStep ranges 0-8: fade in 0-2, hold 3-5, fade out 6-8
		int brightness = 255;

		if (fadeStep < 0)
			brightness = 0;
		if (fadeStep > 7)
			brightness = 0;

		// Fade in (steps 0-2)
		if (fadeStep < 3)
			brightness = (1 + fadeStep * brightness) / 3;

		// Fade out (steps 6-8)
		if (fadeStep > 5 && fadeStep < 9)
			brightness = brightness * (8 - fadeStep) / 3;

		// Gray level from brightness
		g.setColor(brightness * 65793);

		// Advance fade animation
		fadeStep++;

		// Draw different content based on current screen
		switch (gameState) {
		case 1:  // Title images
			if (frameImages[0] != null) {
				drawBitmap(g, frameImages[0], 64, 32, 3);      // Top image
			}
			if (frameImages[1] != null) {
				drawBitmap(g, frameImages[1], 64, 96, 3);      // Bottom image
			}
			break;

		case 2:  // Copyright screen
			if (frameImages[0] != null) {
				// Only this image uses the alternate clear-bit colour. It is restored at once
				// because every drawBitmap call reads bgColor.
				bgColor = -478;  // Temporarily change background
				drawBitmap(g, frameImages[0], 64, 20, 3);      // Top image
				bgColor = -4096;  // Restore background
			}
			if (frameImages[1] != null) {
				drawBitmap(g, frameImages[1], 64, 117, 33);    // Bottom image
			}
			g.setFont(textFont);
			g.drawString("TM & © 2005 Example Comics", 64, 54, 33);
			g.drawString("TM & © 2005 Example Pictures", 64, 127, 33);
			break;

		case 3:  // WAP browser notice
		{
			GameScreens.drawWrappedText(
					"Can you please ensure that the WAP browser is closed before resuming the game.",
					textFont, 0, 32, 128, 999, 0, textFont.getHeight(),
					1, false);
		}
		break;
		}
	}

	/**
	 * Load the sprite at resource index 4 into logoImage.
	 */
	static final void loadLogo()
	{
		logoImage = loadSprite(4);
	}

	/**
	 * Initialize resource loading phase.
	 * Sets up state for sequential loading of sprite resources.
	 */
	static final void initLoading() {
		// Allocate space for all loaded sprite data
		menuImages = new byte[loadOrder.length][];
		fadeStep = -1;
		loadTotal = loadIndices.length;

		// Start loading from phase 1
		loadPhase = 1;
		loadProgress = 0;
		loadIndex = 0;
	}

	/**
	 * Update loading progress (called each frame during loading state).
	 * Loads one sprite resource per frame to avoid freezing the UI:
	 * - Phase 2: Loading until half of the resources are done
	 * - Phase 3: Loading the rest, then switching to the menu
	 */
	static final void updateLoading() {
		// Clear previous loading artwork and trigger garbage collection
		frameImages[0] = null;
		frameImages[1] = null;
		System.gc();

		switch (loadPhase) {
		case 1:  // Initial setup phase - no current assets to load
			break;

		case 2:  // Load sprite resources
			loadProgress = loadNextImage();

			// After 50% progress, move to next phase
			if (loadProgress >= 128)
				loadPhase = 3;
			break;

		case 3:  // Load remaining assets
			// Once progress reaches 256, every entry of loadIndices has been used. Calling
			// loadNextImage again would index past the end, so the final value is reused instead.
			if (lastProgress == 256) {
				// All assets loaded (cache previous total)
				loadProgress = 256;
			} else {
				loadProgress = loadNextImage();
			}

			lastProgress = loadProgress;

			// When 100% complete and fade is done, transition to menu
			if (loadProgress == 256 && fadeStep > 6) {
				delayFrames = 15;
				loadText(0);                      // Load English menu text
				GameScreens.setScreen(1, 0);      // Show start menu
				gameState = 5;
			}
			break;
		}
	}

	/**
	 * Draw loading screen with progress bar.
	 * Shows version number, loading progress percentage, and fade effect.
	 *
	 * @param g Graphics context to render to
	 */
	static final void drawLoading(Graphics g) {
		// Determine fade intensity
		int fadeIntensity = 10;  // Default brightness for fade

		g.setClip(0, 0, 128, 128);
		g.setColor(33, 43, 94);  // Dark blue background
		g.fillRect(0, 0, 128, 128);

		// Advance fade animation
		fadeStep++;

		// Calculate fade curve
		if (fadeStep < 4 && fadeStep >= 0)
			fadeIntensity = fadeStep;
		if (fadeStep > 5 && fadeStep < 9)
			fadeIntensity = 9 - fadeStep;

		// Convert fade intensity to brightness
		int brightness = fadeIntensity * 80;
		if (brightness < 0)
			brightness = 0;
		if (brightness > 255)
			brightness = 255;

		// Apply grayscale color
		g.setColor(brightness, brightness, brightness);
		g.setFont(textFont);

		// Draw version number
		g.drawString(versionText, 10, 99, 36);

		// Ensure loading phase progresses
		if (loadPhase < 2)
			loadPhase = 2;

		// Draw progress bar after initial phase
		if (loadPhase > 1) {
			// Draw progress bar background
			g.setColor(0, 0, brightness >> 2);
			g.fillRect(10, 101, 108, 15);

			// Draw progress fill
			g.setColor(brightness >> 3, brightness >> 3, brightness);
			// Progress is 0-256, so the width runs from 0 to the full 108 pixels; 128 gives 54.
			g.fillRect(10, 101, (loadProgress * 108) >> 8, 15);

			// Draw inner progress indicator
			g.setColor(brightness >> 2, brightness >> 2, brightness);
			g.fillRect(10, 103, (loadProgress * 108) >> 8, 11);

			// Draw progress bar outline
			g.setColor(0);
			g.drawRect(10, 101, 108, 15);

			// Draw percentage text
			g.setColor(brightness, brightness, brightness);
			g.setFont(smallFont);
			// 256 shows 100% and 170 shows 66%.
			int percent = (loadProgress * 100) >> 8;
			g.drawString(new StringBuffer().append(percent).append("%").toString(), 64, 102, 17);
		}
	}

	/**
	 * Load the next sprite resource in the loading sequence.
	 * Returns the load progress as a value 0-256 (0-100%).
	 *
	 * @return Loading progress (0-256)
	 */
	static final int loadNextImage() {
		// loadIndices selects slots of menuImages, and loadOrder maps each slot to a sprite
		// resource. With {0, 2, 3} the resources loaded are 4, 1 and 3, and slots 1 and 4 stay
		// null.
		int resourceIndex = loadIndices[loadIndex];
		menuImages[resourceIndex] = toBytes(loadSprite(loadOrder[resourceIndex]));
		loadIndex++;
		// With three entries in loadIndices this returns 85, 170 and then 256. Phase 2 hands over
		// to phase 3 after the second load (170 >= 128).
		return (loadIndex << 8) / loadTotal;  // Progress 0-256
	}

	/**
	 * Load text strings for a specific language.
	 * Loads from resource file matching the language index.
	 *
	 * @param language Language index (0-8)
	 */
	static final void loadText(int language) {
		// The language index must be 0-8 to match languageFiles.
		loadTextFile(languageFiles[language]);
	}

	/**
	 * Load UTF-8 encoded text file from resource bundle.
	 * Populates the strings array with localized game text.
	 *
	 * @param filename Resource file path
	 */
	static final void loadTextFile(String filename) {
		try {
			InputStream fileStream = canvas.getClass().getResourceAsStream(filename);
			DataInputStream dataStream = new DataInputStream(fileStream);
			// The file must hold at least 287 strings written with DataOutput.writeUTF (2-byte
			// length prefix). If reading fails, the strings not yet read keep their previous
			// values.
			for (int i = 0; i < 287; i++) // Read all 287 text strings
				strings[i] = dataStream.readUTF();
			dataStream.close();
			System.gc();  // Garbage collect after file load
		} catch (Exception e) {
		}
	}

	/**
	 * Reset game state to initial values.
	 * Called at game startup to clear previous session data.
	 */
	static final void resetState() {
		resetSaveDefaults();
		cheatsFound = 0;
	}

	/**
	 * Initialize save data with default values.
	 * Used on first run or when save is corrupted.
	 */
	static final void resetSaveDefaults() {
		if (!soundOptionSet)
			saveFlags[0] = 1;                    // Sound on
		if (!vibrationOptionSet)
			saveFlags[1] = 1;
		saveFlags[2] = 0;
		saveFlags[3] = 3;
		saveFlags[4] = 2;
		saveFlags[5] = 3;
		saveFlags[6] = 0;
		saveFlags[7] = 0;
	}

	/**
	 * Put the progress slots (level, lives, score, quarters) back to their defaults and store
	 * them, so no saved game is left to continue. Sound, vibration and the high score stay.
	 */
	static final void clearSavedGame() {
		saveFlags[4] = 2;
		saveFlags[5] = 3;
		saveFlags[6] = 0;
		saveFlags[7] = 0;
		saveSettings();
	}

	/**
	 * Check if there is a saved game to continue.
	 *
	 * @return true if saveFlags[4] is greater than 2
	 */
	public static final boolean hasSavedGame()
	{
		// The default for saveFlags[4] is 2, the level a new game starts on, so this is false
		// until a level has been won.
		return saveFlags[4] > 2;
	}

	/**
	 * Load save data from persistent storage.
	 * Reads game settings and unlocks from device's record store.
	 */
	static final void loadSave() {
		RecordStore recordStore = null;
		byte[] saveData;

		// Try to open existing save file
		try {
			recordStore = RecordStore.openRecordStore("ffsave", true);
		} catch (Exception e) {
			resetSaveDefaults();   // No save exists, use defaults
			saveSettings();
			return;
		}

		try {
			// If no records exist, initialize with defaults
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				resetSaveDefaults();
				saveSettings();
			} else {
				// Read save data (record 1)
				saveData = recordStore.getRecord(1);
				// The store is closed before parsing, so a parse failure below only rewrites
				// defaults.
				recordStore.closeRecordStore();

				// Build up save values from bytes (some values packed into 3 bytes)
				int dataIndex = 0;
				for (int i = 0; i < saveFlags.length; i++) {
					// Most values are single-byte
					if (i != 6 && i != 2) {
						// Single-byte flags come back signed, so values above 127 would read as
						// negative.
						saveFlags[i] = saveData[dataIndex++];
						// These flags are set once a record has actually been read. After that,
						// resetSaveDefaults leaves saveFlags[0] and [1] as loaded instead of
						// forcing them back to 1.
						soundOptionSet = true;
						vibrationOptionSet = true;
					} else {
						// Some values are packed into 3 bytes, 7 bits each
						saveFlags[i] = (((saveData[dataIndex + 2] << 7) + saveData[dataIndex + 1]) << 7) + saveData[dataIndex];
						dataIndex += 3;
					}
				}

				// Set sound enabled state based on the first flag
				if (saveFlags[0] == 0) {
					soundEnabled = false;
				} else {
					soundEnabled = true;
				}
			}
		} catch (Exception e) {
			// Save data corrupted, reset to defaults
			resetSaveDefaults();
			saveSettings();
		}
	}

	/**
	 * Write current game settings and unlocks to persistent storage.
	 */
	static final void saveSettings() {
		RecordStore recordStore = null;
		// Allocate save buffer (slightly larger for 3-byte packed values)
		byte[] saveData = new byte[saveFlags.length + 4];

		try {
			recordStore = RecordStore.openRecordStore("ffsave", true);
		} catch (Exception e) {
			return;
		}

		try {
			// Create the record if the store is empty
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(saveData, 0, saveData.length);

			// Pack save values into bytes
			int dataIndex = 0;
			for (int i = 0; i < saveFlags.length; i++) {
				if (i != 6 && i != 2) {
					// Single-byte values
					saveData[dataIndex++] = (byte) saveFlags[i];
				} else {
					// 3-byte packing: 7 bits per byte
					int flagValue = saveFlags[i];
					saveData[dataIndex++] = (byte) (flagValue & 127);      // Bits 0-6
					flagValue >>= 7;
					saveData[dataIndex++] = (byte) (flagValue & 127);      // Bits 7-13
					// Only bits 0-20 survive, so packed flags must stay within 0..2097151; higher
					// bits and the sign are dropped.
					saveData[dataIndex++] = (byte) (flagValue >> 7 & 127); // Bits 14-20
				}
			}

			// Write to record 1
			recordStore.setRecord(1, saveData, 0, saveData.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// Save failed, continue anyway
		}
	}

	/**
	 * Play one of the one-shot sounds; indices wrap around every 8.
	 *
	 * @param soundIndex Sound ID (played from slot soundIndex % 8 + 1)
	 */
	public final void playSound(int soundIndex) {
		if (!soundEnabled)
			return;
		// Non-negative indices wrap into slots 1-8. Slot 0, the looping tune, is never reached
		// from here.
		while (soundIndex >= 8)
			soundIndex -= 8;
		sounds[soundIndex + 1].play(1);  // Play once
	}

	/**
	 * Stop all sound playback.
	 */
	private static void stopSounds() {
		// All nine slots must already hold Sound objects, which loadSounds creates.
		for (int i = 0; i <= 8; i++)
			sounds[i].stop();
	}

	/**
	 * Stop all sound playback (public entry point).
	 */
	public static final void stopMusic() {
		stopSounds();
	}

	/**
	 * Load all sounds from the resource file.
	 * Initializes the sounds array with audio objects.
	 */
	private static void loadSounds() {
		for (int i = 0; i <= 8; i++) {
			// Sound resources at indices 11-19
			sounds[i] = new Sound(loadSoundData(i + 11), 1);
		}
		soundsLoaded = true;
	}

	/**
	 * Start the looping tune (sound 0) at gain 80. Loads the sounds if needed.
	 *
	 * @param soundIndex Ignored
	 */
	public static final void playMusic(int soundIndex) {
		if (!soundsLoaded) {
			loadSounds();
		}
		// Set sound gain to 80
		sounds[0].setGain(80);
		if (!soundEnabled)
			return;
		sounds[0].play(0);  // Loop continuously
	}

	/**
	 * Load sound data from the packed resource file.
	 * Reads the sound resource by index and returns its raw bytes.
	 *
	 * @param soundIndex Index of sound resource to load
	 * @return Sound data as byte array
	 */
	static final byte[] loadSoundData(int soundIndex) {
		byte[] dataBuffer;
		int skipBytes = 0;
		int pathLength = 0;
		int resourceSize = 0;
		int midiSize = 0;
		String fileName = "/i";
		InputStream resourceStream = fileName.getClass().getResourceAsStream(fileName);

		// Read resource index header
		try {
			pathLength = resourceStream.read();
			// The palette count is not needed. The palette bytes are skipped anyway because the
			// entry position below is absolute.
			resourceStream.read();  // Palette entry count, not needed here
		} catch (Exception e) {
		}

		try {
			// Skip to requested sound resource
			resourceStream.skip(soundIndex * 2);
			resourceSize = resourceStream.read() + 256 * resourceStream.read();
			int skipped = 4 + soundIndex * 2;

			// Skip resource index table
			int indexTableSize;
			if ((indexTableSize = 2 + pathLength * 2 - skipped) > 0)
				resourceStream.skip(indexTableSize);
			skipped += indexTableSize;

			// Skip to the sound data
			int remaining;
			if ((remaining = resourceSize - skipped) > 0)
				resourceStream.skip(remaining);

			// Data size is 16-bit little-endian
			int sizeLow = resourceStream.read();
			// If the header cannot be read, midiSize stays 0 and an empty buffer is returned.
			midiSize = sizeLow + resourceStream.read() * 256;
		} catch (Exception e) {
		}

		// Read sound binary data
		dataBuffer = new byte[midiSize];
		try {
			new DataInputStream(resourceStream).readFully(dataBuffer);
			resourceStream.close();
		} catch (Exception e) {
		}
		return dataBuffer;
	}
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base engine: maps key codes to indices, runs pause and resume timing, and paints through an
 * optional offscreen buffer.
 */
public abstract class GameEngine {

	public static final int ACTION_0 = 48;
	public static final int ACTION_1 = 49;
	public static final int ACTION_2 = 50;
	public static final int ACTION_3 = 51;
	public static final int ACTION_4 = 52;
	public static final int ACTION_5 = 53;
	public static final int ACTION_6 = 54;
	public static final int ACTION_7 = 55;
	public static final int ACTION_8 = 56;
	public static final int ACTION_9 = 57;
	public static final int ACTION_STAR = 42;
	public static final int ACTION_POUND = 35;
	public static final int ACTION_CONFIRM = -5;
	public static final int ACTION_BACK = -8;
	public static final int ACTION_LSK = -6;
	public static final int ACTION_RSK = -7;

	public static final int KEYINDEX_0 = 0;
	public static final int KEYINDEX_1 = 1;
	public static final int KEYINDEX_2 = 2;
	public static final int KEYINDEX_3 = 3;
	public static final int KEYINDEX_4 = 4;
	public static final int KEYINDEX_5 = 5;
	public static final int KEYINDEX_6 = 6;
	public static final int KEYINDEX_7 = 7;
	public static final int KEYINDEX_8 = 8;
	public static final int KEYINDEX_9 = 9;
	public static final int KEYINDEX_STAR = 10;
	public static final int KEYINDEX_POUND = 11;
	public static final int KEYINDEX_UP = 14;
	public static final int KEYINDEX_DOWN = 15;
	public static final int KEYINDEX_LEFT = 12;
	public static final int KEYINDEX_RIGHT = 13;
	public static final int KEYINDEX_LSK = 16;
	public static final int KEYINDEX_RSK = 17;
	public static final int KEYINDEX_CENTER = 18;
	public static final int KEYINDEX_KEY_A = 19;
	public static final int KEYINDEX_KEY_B = 20;
	public static final int KEYINDEX_KEY_C = 21;
	public static final int KEYINDEX_KEY_D = 22;
	public static final int KEYINDEX_COUNT = 23;
	public int leftSoftKey;
	public int rightSoftKey;
	public int fireKey;
	public int sendKey;
	public int endKey;
	public int clearKey;
	public int extraKeyA;
	public int extraKeyB;
	public int extraKeyC;
	public int extraKeyD;
	/**
	 * Both flag arrays and keyCodes are indexed by the KEYINDEX constants, so they must all stay
	 * KEYINDEX_COUNT long.
	 */
	public boolean[] keyDownFlags = new boolean[KEYINDEX_COUNT];
	public boolean[] keyPressedFlags = new boolean[KEYINDEX_COUNT];
	public int[] keyCodes = new int[KEYINDEX_COUNT];

	public boolean fatalError = false;
	public String errorMessage;
	public Canvas canvas;
	public boolean painting = false;
	public int screenWidth = -1;
	public int screenHeight = -1;
	public int randomSeed;
	public long frameStartTime;
	public long frameDelta;
	public static final Object lock = new Object();
	public static String fatalDetail = "";
	public World world = new World();
	public ResourceManager resources = new ResourceManager();
	private Graphics2 paintContext = new Graphics2();
	public boolean finished;
	public MenuConfig config = new MenuConfig();
	public boolean offscreenEnabled = false;
	public Image offscreenImage = null;
	public Graphics offscreenGraphics = null;
	public boolean suspended = false;
	private ObjectList objects = new ObjectList();
	private boolean resumePending = false;
	private long pauseTime = 0;
	private static GameEngine current;

	public static boolean isFullScreen() {
		return true;
	}

	public static GameEngine getCurrent() {
		return current;
	}

	public static void fatal(String m) {
		GameEngine game = getCurrent();
		// Only the first fatal error is recorded; later calls leave the earlier message in place.
		if (game.fatalError) {
			return;
		}
		if (m == null) {
			game.errorMessage = "Unspecified Fatal Error.";
		} else {
			game.errorMessage = m;
		}
		if (fatalDetail.length() > 0) {
			game.errorMessage += ":";
			game.errorMessage += fatalDetail;
		}
		game.fatalError = true;
		try {
			// Thrown and caught at once only to print a stack trace of the caller.
			throw new RuntimeException("Fatal called: " + m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void quit() {
		try {
			FGApp.instance.destroyApp(true);
			FGApp.instance.notifyDestroyed();
		} catch (MIDletStateChangeException e) {
		}
	}

	public static String getProperty(String name) {

		return FGApp.instance.getAppProperty(name);
	}

	public final int getFrameDelta() {
		return (int) frameDelta;
	}

	public final void markFrameStart() {
		frameStartTime = System.currentTimeMillis();
	}

	// Linear congruential generator; returns a value in 0..32767.
	public final int nextRandom() {

		// The multiply wraps in 32-bit int arithmetic; a negative seed is folded back to
		// non-negative below.
		randomSeed = randomSeed * 1103515245 + 12345;
		int i = (randomSeed / 65536) % 32768;
		if (i < 0) {
			i = -i;
		}
		return i;
	}

	public final void seedRandom() {
		randomSeed = (int) System.currentTimeMillis();
	}

	public final ObjectList getObjects() {

		if (objects == null) {
			objects = new ObjectList();
		}
		return objects;
	}

	public GameEngine() {

		seedRandom();
	}

	public void init() {
	}

	public void update() {
	}

	public void onPaint(Graphics2 g) {
	}

	public void onKeyDown(int action) {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public final void setKeyState(int action, boolean pressed) {
		// Any release clears every held key, not only the one released.
		if (!pressed) {
			clearKeyDownFlags();
		} else {
			for (int i = 0; i < keyCodes.length; i++) {
				if (keyCodes[i] == action) {
					keyDownFlags[i] = pressed;
					if (pressed) keyPressedFlags[i] = true;
				}
			}
		}
	}

	public final void clearKeyDownFlags() {
		for (int i = 0; i < keyDownFlags.length; i++) {
			keyDownFlags[i] = false;
		}
	}

	public final void clearKeyPressedFlags() {
		for (int i = 0; i < keyPressedFlags.length; i++) {
			keyPressedFlags[i] = false;
		}
	}

	public final void start() {

		// Must be set before the canvas is built, because fatal() reads it and canvas callbacks
		// may call fatal().
		current = this;
		canvas = new Canvas() {

			private final GameEngine e = GameEngine.this;

			{
				if (isFullScreen()) {
					setFullScreenMode(true);
				}

				// A width already set is kept, so this only fills in the canvas size when nothing
				// set it earlier.
				if (e.screenWidth == -1) {
					e.screenWidth = getWidth();
					e.screenHeight = getHeight();
				}
			}

			public final void sizeChanged(int w, int h) {
				e.screenWidth = w;
				e.screenHeight = h;
			}

			public final void paint(Graphics g) {
				try {
					e.paintFrame(g);
				} catch (Exception ex) {
					ex.printStackTrace();
					GameEngine.fatal(ex.toString());
				}
			}

			public final void keyPressed(int key) {
				int gameAction = 0;
				try {
					gameAction = getGameAction(key);
				} catch (Exception ex) {
					return;
				}
				try {
					e.handleKeyPressed(gameAction);
				} catch (Exception ex) {
					ex.printStackTrace();
					GameEngine.fatal(ex.toString());
				}
			}

			public final void keyReleased(int key) {
				int gameAction = 0;
				try {
					gameAction = getGameAction(key);
				} catch (Exception ex) {
					return;
				}
				try {
					e.handleKeyReleased(gameAction);
				} catch (Exception ex) {
					ex.printStackTrace();
					GameEngine.fatal(ex.toString());
				}
			}

			public final void hideNotify() {
				try {
					if (!FGApp.instance.paused) {
						FGApp.instance.pauseApp();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					GameEngine.fatal(ex.toString());
				}
			}

			public final void showNotify() {
				try {
					if (FGApp.instance.paused && FGApp.instance.isThreadAlive()) {
						FGApp.instance.startApp();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					GameEngine.fatal(ex.toString());
				}
			}

			// Key codes present in the mapping table are passed through unchanged.
			public final int getGameAction(int key) {
				for (int i = 0; i < keyCodes.length; i++) {
					if (e.keyCodes[i] == key) {
						return key;
					}
				}
				return super.getGameAction(key);
			}

		};

		// The canvas has to exist before loadConfig, which may switch full-screen mode off on it.
		FGApp.instance.display.setCurrent(canvas);

		markFrameStart();
		loadConfig();

		// Index 0 holds the '1' key code and index 9 holds '0', so indices follow keypad order
		// rather than digit value.
		keyCodes[KEYINDEX_0] = ACTION_1;
		keyCodes[KEYINDEX_1] = ACTION_2;
		keyCodes[KEYINDEX_2] = ACTION_3;
		keyCodes[KEYINDEX_3] = ACTION_4;
		keyCodes[KEYINDEX_4] = ACTION_5;
		keyCodes[KEYINDEX_5] = ACTION_6;
		keyCodes[KEYINDEX_6] = ACTION_7;
		keyCodes[KEYINDEX_7] = ACTION_8;
		keyCodes[KEYINDEX_8] = ACTION_9;
		keyCodes[KEYINDEX_9] = ACTION_0;
		keyCodes[KEYINDEX_STAR] = ACTION_STAR;
		keyCodes[KEYINDEX_POUND] = ACTION_POUND;
		keyCodes[KEYINDEX_UP] = Canvas.UP;
		keyCodes[KEYINDEX_DOWN] = Canvas.DOWN;
		keyCodes[KEYINDEX_LEFT] = Canvas.LEFT;
		keyCodes[KEYINDEX_RIGHT] = Canvas.RIGHT;
		// Read after loadConfig so that JAD overrides of the soft and fire keys take effect.
		keyCodes[KEYINDEX_LSK] = leftSoftKey;
		keyCodes[KEYINDEX_RSK] = rightSoftKey;
		keyCodes[KEYINDEX_CENTER] = fireKey;
		keyCodes[KEYINDEX_KEY_A] = extraKeyA;
		keyCodes[KEYINDEX_KEY_B] = extraKeyB;
		keyCodes[KEYINDEX_KEY_C] = extraKeyC;
		keyCodes[KEYINDEX_KEY_D] = extraKeyD;

		clearKeyDownFlags();
		clearKeyPressedFlags();
		world.init();
		resources.init();
		init();
	}

	/**
	 * Fills in default key codes, then replaces each one that is set as an app property; a value
	 * that is not a number makes parseInt throw.
	 */
	private void loadConfig() {

		leftSoftKey = ACTION_LSK;
		rightSoftKey = ACTION_RSK;
		fireKey = ACTION_CONFIRM;
		clearKey = ACTION_BACK;
		extraKeyA = -36;
		extraKeyB = -37;
		extraKeyC = -8;
		extraKeyD = -11;
		sendKey = -10;
		endKey = -11;
		offscreenEnabled = false;

		String sku = FGApp.instance.getAppProperty("FGFW_SKU");
		String lsk = FGApp.instance.getAppProperty("FGFW_LSK");
		String rsk = FGApp.instance.getAppProperty("FGFW_RSK");
		String fire = FGApp.instance.getAppProperty("FGFW_FIRE");
		String clr = FGApp.instance.getAppProperty("FGFW_CLR");
		String send = FGApp.instance.getAppProperty("FGFW_SEND");
		String end = FGApp.instance.getAppProperty("FGFW_END");
		String width = FGApp.instance.getAppProperty("FGFW_WIDTH");
		String height = FGApp.instance.getAppProperty("FGFW_HEIGHT");
		String fullScreen = FGApp.instance
		.getAppProperty("FGFW_FULLSCREEN");
		String offScreen = FGApp.instance.getAppProperty("FGFW_OFFSCREEN");

		if (sku != null) {
			config.text = sku;
		}
		if (lsk != null) {
			leftSoftKey = Integer.parseInt(lsk);
		}
		if (rsk != null) {
			rightSoftKey = Integer.parseInt(rsk);
		}
		if (fire != null) {
			fireKey = Integer.parseInt(fire);
		}
		if (clr != null) {
			clearKey = Integer.parseInt(clr);
		}
		if (send != null) {
			sendKey = Integer.parseInt(send);
		}
		if (end != null) {
			endKey = Integer.parseInt(end);
		}
		if (width != null) {
			screenWidth = Integer.parseInt(width);
		}
		if (height != null) {
			screenHeight = Integer.parseInt(height);
		}
		if (fullScreen != null && fullScreen.equals("false")) {
			canvas.setFullScreenMode(false);
		}
		if (offScreen != null && offScreen.equals("true")) {
			offscreenEnabled = true;
		}
	}

	public final void paintFrame(Graphics g) {
		
		// Nothing is drawn while suspended or until updateFrame has finished handling a resume.
		if (suspended) {
			return;
		}
		if (resumePending) {
			return;
		}
		if (!painting) {
			return;
		}

		if (fatalError) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}

		synchronized (lock) {
			Graphics targetGraphics = g;
			if (offscreenEnabled) {
				// The buffer is created once at the screen size in effect at that moment; it is
				// not rebuilt when sizeChanged later runs.
				if (offscreenGraphics == null || offscreenImage == null) {
					offscreenImage = Image.createImage(screenWidth, screenHeight);
					offscreenGraphics = offscreenImage.getGraphics();
				}
				targetGraphics = offscreenGraphics;
			}
			targetGraphics.setClip(0, 0, screenWidth, screenHeight);
			paintContext.graphics = targetGraphics;
			if (!FGApp.isDemoMode()) {
				onPaint(paintContext);
			}
			if (offscreenEnabled) {
				g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public final void handleKeyPressed(int keyCode) {
		if (suspended) {
			return;
		}

		// Send and end keys, and a code of 0, never reach the game.
		if (keyCode == sendKey || keyCode == endKey) {
			return;
		}

		if (keyCode == 0) {
			return;
		}

		synchronized (lock) {
			if (fatalError) {
				// After a fatal error, any key press quits the application.
				GameEngine.quit();
				return;
			}
			setKeyState(keyCode, true);
			if (!FGApp.isDemoMode()) {
				onKeyDown(keyCode);
			}
		}
	}

	public final void handleKeyReleased(int keyCode) {
		if (suspended) {
			return;
		}

		if (keyCode == sendKey || keyCode == endKey) {
			return;
		}

		if (keyCode == 0) {
			return;
		}

		synchronized (lock) {
			setKeyState(keyCode, false);
		}
	}

	public final void updateFrame() {

		if (suspended) {
			return;
		}

		if (resumePending) {
			clearKeyDownFlags();
			clearKeyPressedFlags();
			long now = System.currentTimeMillis();
			// Time spent paused is subtracted from every unfinished Task, so it does not count as
			// elapsed time.
			int delta = (int) (now - pauseTime);
			for (int i = 0; i < objects.count; i++) {
				Task o = (Task) objects.get(i);
				if (!o.done) {
					o.advance(-delta);
				}
			}
			resumePending = false;
			onResume();
		}

		if (fatalError) {
			showFatalAlert();
			return;
		}
		synchronized (lock) {
			frameDelta = System.currentTimeMillis() - frameStartTime;
			// When no whole millisecond has passed since the last frame, the frame is skipped; the
			// start time is kept, so the time carries over.
			if (frameDelta <= 0) {
				return;
			}
			markFrameStart();
			if (!FGApp.isDemoMode()) {
				update();
			}
			// Pressed flags last exactly one update; held state stays in keyDownFlags.
			clearKeyPressedFlags();
		}
	}

	/**
	 * resumePending stays set after resume() so that the next updateFrame can shift task timing by
	 * the length of the pause.
	 */
	public final void pause() {

		if (suspended) {
			return;
		}
		suspended = true;
		resumePending = true;
		pauseTime = System.currentTimeMillis();
	}

	public final void resume() {

		if (!suspended) {
			return;
		}
		suspended = false;
		markFrameStart();
	}

	public final void destroy() {

		finished = true;
		onDestroy();
		resources.destroy();
	}

	/**
	 * Never returns: the calling thread blocks here for good once the alert is shown.
	 */
	public final void showFatalAlert() {

		Alert alert = new Alert("Fatal");
		alert.setString(errorMessage);
		alert.setTimeout(Alert.FOREVER);
		FGApp.instance.display.setCurrent(alert);
		while (true) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}
}

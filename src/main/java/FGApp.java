import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point that owns the game loop thread; lifecycle callbacks and the loop share
 * GameEngine.lock.
 */
public class FGApp extends MIDlet implements Runnable {

	public Display display;

	private GameEngine game;
	private Thread thread;

	public boolean paused;
	public static FGApp instance;

	public static boolean isEmulator() {
		return false;
	}

	public static boolean isDemoMode() {
		return false;
	}

	public static boolean isLobbyAvailable() {
		return false;
	}

	public FGApp() throws IOException {

		// Published statically so GameEngine can reach the display and app properties before any
		// frame runs.
		instance = this;
		display = Display.getDisplay(this);
		game = GameFactory.create();
		paused = true;
	}

	public void startApp() {

		try {
			synchronized (GameEngine.lock) {

				paused = false;

				// A dead or never-started thread gets a fresh loop; a live one is only resumed, so
				// repeated startApp calls never start a second loop.
				if (thread == null || !thread.isAlive()) {
					thread = new Thread(this);
					thread.start();
				} else {
					game.resume();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			GameEngine.fatal(e.toString());
			game.showFatalAlert();
		}
	}

	public final boolean isThreadAlive() {
		if (thread == null || !thread.isAlive())
			return false;
		else
			return true;
	}

	public void pauseApp() {

		try {

			synchronized (GameEngine.lock) {

				paused = true;

				game.pause();
			}

		} catch (Exception e) {
			e.printStackTrace();
			GameEngine.fatal(e.toString());
			game.showFatalAlert();
		}
	}

	public void destroyApp(boolean unconditional)
	throws MIDletStateChangeException {

		synchronized (GameEngine.lock) {
			game.destroy();
		}
	}

	/**
	 * Game loop: one update and one synchronous repaint per pass, with a 10 ms sleep, until the
	 * engine reports finished.
	 */
	public final void run() {

		try {
			game.start();
			while (true) {
				game.updateFrame();
				// paintFrame draws only while this flag is set, so repaints the platform asks for
				// outside this window are skipped.
				game.painting = true;
				game.canvas.repaint();
				game.canvas.serviceRepaints();
				game.painting = false;
				Thread.sleep(10);
				if (game.finished) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			GameEngine.fatal(e.toString());
			game.showFatalAlert();
		}
	}
}

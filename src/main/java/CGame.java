import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 * Initializes resources and manages the application lifecycle.
 */
public class CGame extends MIDlet {
	/** Main game canvas. */
	public static GameScreen gameCanvas;
	/** Singleton game instance. */
	public static CGame instance;
	/** Display reference. */
	public static Display display;
	/** Whether resources are initialized. */
	public static boolean initialized = true;
	/** Whether the game is ready to display. */
	public static boolean ready = false;
	/** Whether the sound is enabled. */
	public static boolean soundEnabled = true;
	/** The sound player, made on the first sound. */
	public static SoundPlayer soundPlayer;
	/** Whether the game runs; clearing it ends the game loop. */
	public static boolean running = true;
	/** Whether the game is paused. */
	public static boolean paused = false;
	public static int startCount = 0;

	/**
	 * Open a resource as an input stream.
	 * 
	 * @param respath resource path
	 * @return the stream, or null if the resource does not exist
	 */
	public static InputStream openResource(String respath) {
		// Needs instance to be set by initGame first. Before that, this throws
		// NullPointerException.
		return instance.getClass().getResourceAsStream(respath);
	}

	/**
	 * Creates the SoundPlayer only once, so repeated calls keep the same object.
	 */
	public static void initSoundPlayer() {
		if (soundPlayer == null)
			soundPlayer = new SoundPlayer();
	}

	/**
	 * Exit game.
	 * 
	 */
	public static void quit() {
		/* release the sounds if the flag is set */
		if (soundPlayer != null && (SoundPlayer.getFlags() & 1) != 0)
			soundPlayer.release();
		/* quit game */
		instance.notifyDestroyed();
	}

	/**
	 * The first call starts a Clock to do setup off the lifecycle thread. Later calls, such as a
	 * resume after pauseApp, only show the canvas again.
	 */
	public void startApp() {
		if (startCount == 0) {
			new Clock(this, 0).start();
			++startCount;
		} else {
			showScreen();
		}
	}

	/**
	 * Pauses the game. (Application life cycle method)
	 */
	public void pauseApp() {
		GameScreen.pauseGame();
	}

	/**
	 * Application life cycle method.
	 * 
	 * @param unconditional
	 *            boolean
	 */
	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Initialize the game.
	 */
	public void initGame() {
		instance = this;
		gameCanvas = new GameScreen();
		ready = true;
	}

	/**
	 * Prepare and start the game thread.
	 * 
	 */
	public void showScreen() {
		// Both later startApp calls and resume come through here. Each one sets the canvas as
		// current and starts the game thread again.
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		gameCanvas.startGameThread();

	}

	/**
	 * Builds a new GameScreen and replaces the old canvas. The new one is not shown until
	 * showScreen runs.
	 */
	public void restartGame() {
		initGame();
	}

	public void resume() {
		showScreen();
	}
}

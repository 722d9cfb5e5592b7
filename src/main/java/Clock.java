import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's clock, and a thread with one of two jobs: the MIDlet's setup off the lifecycle
 * thread, or one purchase request to the operator's billing service.
 */
public final class Clock extends Thread {
	public static final int MODULE_MAIN = 0;
	/** Billing settings, key=value lines. */
	public static final String SETTINGS_PATH = "/billing.cfg";
	// A pause or resume is ignored for this long after a sound starts
	private static final int PAUSE_GRACE = 500;

	public Hashtable properties = new Hashtable();
	public String[] keyNames = new String[44];
	public Thread worker;
	private CGame game;
	private AuHolder holder;

	public Clock(CGame game, int unused) {
		this.game = game;
	}

	public Clock(AuHolder holder) {
		this.holder = holder;
		keyNames[6] = "serviceId";
		keyNames[42] = "level";
		keyNames[43] = "sgparam";
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void resetTimer() {
		// Sets pauseUntil to 500 ms from now; each call restarts the full window instead of
		// extending it.
		GameState.pauseUntil = now() + PAUSE_GRACE;
	}

	/**
	 * The game has expired once a purchase was answered unpaid; before any answer it has not.
	 */
	public static boolean isExpired() {
		return GameState.resultCode == 0;
	}

	/**
	 * Adds the billing settings to properties; throws IOException when they are missing.
	 */
	public void load() throws IOException {
		InputStream is = CGame.openResource(SETTINGS_PATH);
		if (is == null)
			throw new IOException(SETTINGS_PATH);
		// Ends at the end of the file or at an empty line
		for (String line = GameState.readLine(is); line.length() != 0; line = GameState.readLine(is)) {
			int eq = line.indexOf('=');
			// A line with no '=', or starting with one, is skipped; a repeated key replaces the
			// earlier value.
			if (eq > 0)
				properties.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		is.close();
	}

	public void reportError(int code, int module, int detail, String message) {
		System.err.println("error " + code + " module " + module + " detail " + detail + ": " + message);
	}

	public void run() {
		// Only the CGame constructor sets game, and only the AuHolder one sets holder, so the
		// constructor used picks the job.
		if (game != null) {
			game.initGame();
			game.showScreen();
		} else {
			// The answer is 1 paid, 0 unpaid
			holder.setAu(BillingService.request(properties));
		}
	}
}

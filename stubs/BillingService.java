import java.util.Hashtable;

/**
 * STAND-IN for the operator's billing service, which is not part of this game and cannot be
 * reached here. It charges nothing and answers every purchase request unpaid (0); only a test's
 * own call to answerPaid makes it answer paid (1).
 */
public final class BillingService {
	private static int answer = 0;

	/** For tests only. */
	static void answerPaid(boolean paid) {
		answer = paid ? 1 : 0;
	}

	/** Asks for the purchase that the settings describe; 1 paid, 0 unpaid. One at a time. */
	public static synchronized int request(Hashtable settings) {
		return answer;
	}
}

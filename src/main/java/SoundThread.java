/**
 * Starts one sound off the caller's thread, for SoundPlayer's FLAG_NEW_THREAD.
 */
final class SoundThread extends Thread
{
	private final int index;
	private final SoundPlayer player;

	SoundThread(int index, SoundPlayer player)
	{
		this.index = index;
		this.player = player;
	}

	public void run()
	{
		// The sound starts on this thread, not the caller's.
		player.startPlayer(index);
	}
}

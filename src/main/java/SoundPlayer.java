/*
 * Plays game sounds through MMAPI players. A table read from /s.map turns a sound id into a
 * numbered sound file and that file's format. The constructor either preloads one realized player
 * per file or, when any file is sampled audio, leaves players to be built one at a time in
 * startPlayer. playSound checks the id and stops whatever is playing. It then calls startPlayer
 * directly or, with FLAG_NEW_THREAD set, hands the index and itself to a new SoundThread while
 * busy holds off further requests. The playing player, flags, loop count and volume are static and
 * shared by every instance; the current and prefetched file numbers belong to each instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	/**
	 * Preloaded players indexed by file number; null in load-on-demand mode, and for files whose
	 * preload did not run.
	 */
	private Player[] players;
	private static Player currentPlayer;

	private static final int FLAG_PREFETCH_PLAYER	= 0x02;
	private static final int FLAG_NEW_THREAD		 = 0x04;
	private static final int FLAG_PREFETCH_NEXT 	= 0x10;
	private static final int FLAG_LOAD_SOUND 		= 0x20;
	// players are created one at a time when needed instead of being preloaded
	private static final int FLAG_LOAD_ON_DEMAND	= 0x80;

	/**
	 * Maps a sound id to a file number; each file's data is read from the resource named by that
	 * number, e.g. file 3 from "/3".
	 */
	private static byte[] soundIndexes;
	/**
	 * Format code per file, turned into a MIME type by resolveMimeType.
	 */
	private static byte[] soundTypes;
	private static byte soundIndexCount;
	private static byte soundCount;
	private static String mimeType = "0";
	private int currentIndex = -1;

	private static int flags;
	/**
	 * Set while a SoundThread start is pending; playSound drops every request until startPlayer
	 * clears it.
	 */
	private static boolean busy = false;
	/**
	 * File whose player was last prefetched, so startPlayer prefetches only when the file changes.
	 */
	private int prefetchedIndex = -1;

	private static int loopCount;

	private static int volume = 100;

	public SoundPlayer()
	{
		InputStream is = null;
		try
		{
			is = CGame.openResource("/s.map");
			// The map holds a count byte, that many id-to-file bytes, then a second count byte and
			// one type byte per file.
			soundIndexes = new byte[soundIndexCount = (byte)is.read()];
			for(int i = 0; i < soundIndexCount; i ++)
			{
				soundIndexes[i] = (byte)is.read();
			}
			soundTypes = new byte[soundCount = (byte)is.read()];
			for(int i = 0; i < soundCount; i ++)
			{
				soundTypes[i] = (byte)is.read();
			}
			is.close();
		}
		catch(Exception e)
		{
			// If opening failed, is is null, so close throws and the error is swallowed; the
			// constructor then returns without setting loopCount or the volume.
			try
			{
				is.close();
			}
			catch(Exception ex){}
			return;
		}
		// sampled formats (wav, mpeg, amr) are not preloaded
		for(int i = 0; i < soundCount; i ++)
		{
			if (soundTypes[i] == 7 || soundTypes[i] == 8 || soundTypes[i] == 9)
			{
				// A single sampled file switches the whole player to on-demand loading and also
				// clears bit 0x08.
				flags |= FLAG_LOAD_ON_DEMAND;
				flags &= ~0x08;
				break;
			}
		}
		if((flags & FLAG_LOAD_ON_DEMAND) == 0)
		{
			// 需要一次性加载所有音效
			players = new Player[soundCount];
			System.err.println("preload all sounds");
			for(int i = 0; i < soundCount; i ++)
			{
				resolveMimeType(i);
				try
				{
					is = CGame.openResource("/" + Integer.toString(i));
					players[i] = Manager.createPlayer(is, mimeType);
					players[i].realize();
					players[i].addPlayerListener(CGame.gameCanvas);
					if((flags & FLAG_PREFETCH_PLAYER) != 0)
						players[i].prefetch();
				}
				catch(Exception e)
				{
					// A failed file ends preloading and the constructor here, leaving later
					// entries null; playSound skips those files.
					return;
				}
			}
			System.err.println("preload all sounds done");
		}
		loopCount = GameState.defaultLoopCount;
		setVolume(100);
	}

	public static void setVolume(int level)
	{
		// Clamps to 0..100: 150 stores 100, -5 stores 0.
		volume = level;
		if(level > 100)
		{
            volume = 100;
            return;
        }
		if (volume < 0)
		{
            volume = 0;
        }
	}

	private static void resolveMimeType(int file)
	{
		// Types 4 and 5, and any unlisted code, leave mimeType as it was, so the previous file's
		// type or the initial "0" is used.
		switch(soundTypes[file])
		{
			case 6:
				mimeType = "audio/midi";
				break;
			case 9:
				mimeType = "audio/amr";
				break;
			case 7:
				mimeType = "audio/x-wav";
				break;
			case 8:
				mimeType = "audio/mpeg";
				break;
			case 3:
				mimeType = "audio/x-tone";
				break;
			case 4:
			case 5:
				return;
		}
	}

	/**
	 * Set by playSound before a start and cleared once a player reports STARTED.
	 */
	private static boolean endPending = false;

	public final void playerUpdate(Player p, String event, Object data)
	{
		if (event == PlayerListener.END_OF_MEDIA)
		{
			if (!endPending && loopCount == 1)
			{
				return;
			}
		}
		else if (event == PlayerListener.STARTED)
		{
			// A real start clears the pending flag and resets the Clock timer again, as playSound
			// did just before starting.
			endPending = false;
			Clock.resetTimer();
		}
	}

	public final void playSound(int index)
	{
		// Requests are dropped while a thread start is busy, when nothing was loaded, or when the
		// id is past the map; a negative id instead only stops the current sound.
		if (soundCount == 0 || index >= soundIndexCount || busy)
		{
            return;
        }
		if (index < 0)
		{
			if (currentIndex >= 0)
			{
                stopCurrent();
            }
            return;
        }
		// The id becomes a file number, e.g. with soundIndexes {4, 0} id 0 plays file 4, which
		// must still be below soundCount.
		index = soundIndexes[index];
		if(index < 0 || index >= soundCount)
			return;
		if((flags & FLAG_LOAD_ON_DEMAND) == 0 && (players == null || players[index] == null))
			// 音效已损坏
			return;
		if(currentPlayer != null)
		{
			stopPlayer(currentPlayer);
			if((flags & FLAG_LOAD_ON_DEMAND) != 0)
			{
				try
				{
					// On demand, a different file closes the old player so startPlayer builds a
					// new one; the same file keeps it for reuse.
					if(index != currentIndex)
					{
						currentPlayer.close();
						currentPlayer = null;
						currentIndex = -1;
					}
				}
				catch(Exception e)
				{
                    e.printStackTrace();
                }
			}
			else if(flags >= FLAG_LOAD_SOUND)
			{
				stopCurrent();
				if((flags & FLAG_LOAD_SOUND) != 0)
					if(prefetchedIndex != index)
					{
						try
						{
                            if(currentPlayer != null)
								currentPlayer.deallocate();
                            currentIndex = -1;
						}
						catch(Exception e){}
                    }
			}
		}
		endPending = true;
		Clock.resetTimer();
		if((flags & FLAG_NEW_THREAD) == 0)
			startPlayer(index);
		else
		{
			// Set before the thread starts so a second playSound cannot overlap; startPlayer's
			// finally clears it.
			busy = true;
			(new SoundThread(index, this)).start();
		}
    }

	public final void startPlayer(int index)
	{
		try
		{
			if ((flags & FLAG_LOAD_ON_DEMAND) != 0)
			{
				stopPlayer(currentPlayer);
				// currentIndex names the file currentPlayer holds, so replaying the same file
				// skips the reload.
				if (index != currentIndex)
				{
                    try
					{
						if (currentPlayer != null)
						{
							currentPlayer.close();
							currentPlayer.deallocate();
							currentPlayer = null;
						}
					}
					catch(Exception e){}
					// playSound already turned the id into a file number, as on the preloaded path.
					resolveMimeType(index);
					InputStream is = CGame.openResource("/" + Integer.toString(index));
                    currentPlayer = Manager.createPlayer(is, mimeType);
					if (currentPlayer == null)
						return;
					currentPlayer.realize();
				}
			}
			else
			{
				// Preloaded mode just takes the ready player, which playSound has already checked
				// is not null.
				currentPlayer = players[index];
			}
			if (currentPlayer == null)
			{
                return;
            }
			// A reused player still holds the listeners of its last start, so they are removed
			// before being added again.
			currentPlayer.removePlayerListener(CGame.gameCanvas);
			currentPlayer.removePlayerListener(this);
			currentPlayer.addPlayerListener(CGame.gameCanvas);
			currentPlayer.addPlayerListener(this);
			if ((flags & FLAG_PREFETCH_NEXT) != 0)
			{
				if (prefetchedIndex != index)
				{
					currentPlayer.prefetch();
					prefetchedIndex = index;
				}
			}
			VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);
			// Reread from GameState on every start, so a value from setLoopCount lasts only until
			// the next start; -1 becomes 50000 repeats.
			loopCount = GameState.defaultLoopCount;
			if (loopCount == -1)
                loopCount = 50000;
			currentPlayer.setLoopCount(loopCount);
			try
			{
				// Rewinds before starting; a player that cannot seek throws here, which is ignored
				// so start still runs.
				currentPlayer.setMediaTime(0L);
			}
			catch (Exception e)
			{
			}
			currentPlayer.start();
			currentIndex = index;
		}
        catch (Exception e)
		{
            e.printStackTrace();
        }
        finally
		{
			// Runs on success, failure and early returns alike, so busy never stays set after a
			// thread run.
			busy = false;
		}
	}

	private void stopCurrent()
	{
		try
		{
			stopPlayer(currentPlayer);
			// Clearing currentIndex makes the next start of this file reload it in on-demand mode.
			currentIndex = -1;
		}
		catch(Exception e){}
	}

	private static void stopPlayer(Player player)
	{
		try
		{
			// Stops and rewinds, ignoring null and any failure, so callers may stop without
			// checks.
			if(player != null)
			{
				player.stop();
				player.setMediaTime(0L);
            }
		}
		catch(Exception e){}
	}

	public final void stopAll()
	{
		// Stops the on-demand player first, then each preloaded one.
		stopPlayer(currentPlayer);
		if(players == null)
			return;
		for(int i = 0; i < soundCount; i ++)
			stopPlayer(players[i]);
	}

	public static void setLoopCount(int count)
	{
		loopCount = count;
	}

	public static int getFlags()
	{
		return flags;
	}

	public static void setDefaultFlags(int defaultFlags)
	{
		// The argument is ignored; 92 sets FLAG_NEW_THREAD, FLAG_PREFETCH_NEXT and bits 0x08 and
		// 0x40.
		flags = 92;
	}

    public final void release()
	{
        try
		{
            if(currentPlayer != null)
			{
                currentPlayer.close();
                currentPlayer = null;
                // The closed sound is gone, so playing it again loads it anew.
                currentIndex = -1;
            }
		}
        catch(Exception e){}
		// Preloaded entries are nulled after closing, so playSound ignores those files from then
		// on.
		if(players == null)
            return;
		try
		{
			for(int i = 0; i < players.length; i ++)
			{
				if(players[i] != null)
				{
                    players[i].close();
                    players[i] = null;
                }
			}
		}
		catch(Exception e){}
	}
}//class SoundPlayer implements PlayerListener

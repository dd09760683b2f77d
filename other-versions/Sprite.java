/*
 * Plays one MIDI track at a time through the MIDP media API. play swaps the loaded track: it tears
 * down the old Player and prepares a new one from the resource "/name.mid", but does not start it.
 * start then rewinds and plays, while stop, isPlaying and setVolume act on the same Player. Media
 * errors are swallowed throughout, leaving the player null or in whatever state it reached.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
  Background music player
  */
public class Sprite implements PlayerListener
{
	private Player player;
	private VolumeControl volumeControl;
	private boolean volumeSupported;
	public String currentTrack;
	public long trackTime;

	/**
	  Constructor
	  */
	public Sprite()
	{
		player = null;
		volumeSupported = true;
		trackTime = 0L;
	}

	/**
	  Player events are ignored
	  */
	public void playerUpdate(Player player, String event, Object eventData)
	{
	}

	/**
	  Play Song
	  */
	public void play(String sound, int volume)
	{
		// Asking for the already loaded track does nothing; null tears down the current player and
		// loads nothing.
		if(sound == null || !sound.equals(currentTrack))
		{
			if(player != null)
			{
				try
				{
					// 400 is STARTED, so only a running player is stopped.
					if(player.getState() == 400)
					{
						player.stop();
					}
				}
				catch(Exception ex)
				{
				}
				try
				{
					// Deallocates unless the player is CLOSED (0) or UNREALIZED (100).
					if(player.getState() != 0 && player.getState() != 100)
					{
						player.deallocate();
					}
				}
				catch(Exception ex)
				{
				}
				try
				{
					player.close();
				}
				catch(Exception ex)
				{
				}
				// Waits up to 250 ms, polling every 10 ms, for the player to report CLOSED.
				long endTime = System.currentTimeMillis() + 250L;
				while(player.getState() != 0)
				{
					try
					{
						Thread.sleep(10L);
					}
					catch(Exception ex)
					{
					}
					if(System.currentTimeMillis() >= endTime)
					{
						break; //Make sure the player doesn't get locked up for any reason
					}
				}
				currentTrack = null;
				player = null;
			}
			if(sound != null)
			{
				try
				{
					StringBuffer buffer = new StringBuffer(sound);
					// A sound named x is loaded from the resource "/x.mid".
					String url = "/" + buffer.toString() + ".mid";
					player = Manager.createPlayer(this.getClass().getResourceAsStream(url), "audio/midi");

					player.realize();
					long endTime = System.currentTimeMillis() + 250L;
					// Waits up to 250 ms for REALIZED (200).
					while(player.getState() != 200)
					{
						try
						{
							Thread.sleep(10L);
						}
						catch(Exception ex2)
						{
						}
						if(System.currentTimeMillis() >= endTime)
						{
							break; //Just in case the player gets locked
						}
					}
					// Volume is set only if realizing finished. Afterwards volumeSupported stays
					// true only when Globals.deviceFeatures has more than two entries. The control
					// here is a local, so setVolume looks up its own.
					if(player.getState() == 200 && volumeSupported)
					{
						VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
						if(volumeControl != null)
						{
							volumeControl.setLevel(volume);
						}
						volumeSupported = Globals.deviceFeatures.length > 2;
					}
					player.prefetch();
					endTime = System.currentTimeMillis() + 250L;
					// Waits up to 250 ms for PREFETCHED (300).
					while(player.getState() != 300)
					{
						try
						{
							Thread.sleep(10L);
						}
						catch(Exception ex3)
						{
						}
						if(System.currentTimeMillis() >= endTime)
						{
							break; //Just in case the player gets locked
						}
					}
					currentTrack = sound;
				}
				catch(Exception ex4)
				{
					// After a failure no player remains, so start and stop do nothing until a
					// later play succeeds.
					if(player != null)
					{
						player.close();
					}
					player = null;
				}
			}
		}
	}

	/**
	  Start Playing
	  */
	public synchronized void start()
	{
		if(player != null)
		{
			long playerTime = 0L;
			try
			{
				playerTime = player.getMediaTime();
			}
			catch(Exception ex)
			{
			}
			try
			{
				// Rewinds before every start, so start always plays from the beginning rather than
				// resuming.
				if(playerTime > 0L)
				{
					player.setMediaTime(0L);
				}
			}
			catch(Exception ex2)
			{
			}
			try
			{
				player.start();
			}
			catch(Exception ex3)
			{
			}
		}
	}

	/**
	  Stop Playing
	  */
	public synchronized void stop()
	{
		if(player != null)
		{
			try
			{
				if(player.getState() == 400)
				{
					player.stop();
				}
			}
			catch(Exception ex)
			{
			}
		}
	}

	/**
	  Is Playing
	  */
	public boolean isPlaying()
	{
		boolean playing = false;
		if(player == null)
		{
			return playing;
		}
		try
		{
			// Only STARTED counts as playing.
			if(player.getState() != 400)
			{
				return false;
			}
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	  Sets the volume level
	  */
	public void setVolume(int volume)
	{
		// Skipped once play or setVolume has seen two or fewer device features.
		if(!volumeSupported)
		{
			return;
		}
		try
		{
			boolean getNew = true;
			if(volumeControl == null || getNew)
			{
				// The control is looked up again from the current player on every call.
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
			}
		}
		catch(Exception ex1)
		{
		}
		if(volumeControl == null)
		{
			return;
		}
		try
		{
			volumeControl.setLevel(volume);
		}
		catch(Exception ex2)
		{
		}
		volumeSupported = Globals.deviceFeatures.length > 2;
	}

	public void release()
	{
	}
}

/*
 * Plays sounds from a static table of registered sources, one player at a time. allocate must run
 * before addSource, which fills the parallel arrays paths, types and loopCounts at slot count.
 * play(index) releases any current player, then builds a new one from that slot's resource stream
 * and starts it. The enabled flag gates play only; stop releases the current player regardless.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

	public static boolean enabled = true;
	public static Player player;
	public static int currentIndex = 0;
	public static int count = 0;
	public static String[] paths;
	public static int[] types;
	public static int[] loopCounts;

	public static void allocate(int size) {
		paths = new String[size];
		types = new int[size];
		loopCounts = new int[size];
	}

	// Appends the file extension that belongs to the given format type
	public static void addSource(String path, int type, int loopCount) {
		if (type == 0) {
			path += ".mid";
		} else if (type == 1) {
			path += ".0mid";
		} else if (type == 2) {
			path += ".spmid";
		} else if (type == 3) {
			path += ".wav";
		} else if (type == 10) {
			path += ".mp3";
		} else if (type == 4) {
			path += ".amr";
		} else if (type == 5) {
			path += ".ott";
		} else if (type == 6) {
			path += ".mmf1";
		} else if (type == 7) {
			path += ".mmf2";
		} else if (type == 8) {
			path += ".mmf3";
		} else if (type == 9) {
			path += ".spf";
		}

		// Throws ArrayIndexOutOfBoundsException once count reaches the size given to allocate.
		paths[count] = path;
		types[count] = type;
		loopCounts[count] = loopCount;
		count++;
	}

	/**
	 * Types 5 to 9 get an extension in addSource but match no branch here, so they yield null.
	 */
	private static Player createPlayer(String path, int type, int loopCount) {

		Player result = null;

		InputStream inputStream = ResourceManager.openResource(path);
		if (inputStream != null) {
			try {
				if (type == 0) {
					result = Manager.createPlayer(inputStream, "audio/midi");
				} else if (type == 1) {
					result = Manager.createPlayer(inputStream, "audio/midi");
				} else if (type == 2) {
					result = Manager.createPlayer(inputStream, "audio/sp-midi");
				} else if (type == 3) {
					result = Manager.createPlayer(inputStream, "audio/x-wav");
				} else if (type == 10) {
					result = Manager.createPlayer(inputStream, "audio/mp3");
				} else if (type == 4) {
					result = Manager.createPlayer(inputStream, "audio/amr");
				}

				if (result != null) {
					// setLoopCount is called before the player is started, since MMAPI rejects it
					// on a started player.
					result.realize();
					result.setLoopCount(loopCount);
					result.prefetch();
				}
			} catch (Exception ex) {
				// Any failure while creating or realizing closes the half-built player and
				// yields null.
				if (result != null) {
					result.close();
				}
				result = null;
			}

			// The stream is closed whether or not creation succeeded.
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}

		return result;
	}

	public static void play(int index) {
		
		if(!enabled)
		{
			return ;
		}

		try {

			currentIndex = index;

			if (player != null) {
				// An already closed player is only dropped, without stop or close.
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
					player.close();
				}

				player = null;
			}

			// A null player makes start throw NullPointerException; the outer catch swallows it,
			// so play fails silently with player null.
			player = createPlayer(paths[currentIndex], types[currentIndex], loopCounts[currentIndex]);

			try {
				player.start();
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			} catch (MediaException ex) {
			}
		} catch (Exception ex) {
		}

		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}

	}
	
	public static void stop()
	{
		if (player != null) {
            // If stop or close throws, player keeps its reference, so the next play tries to
            // release it again.
            try {
            	player.stop();
				player.deallocate();
            	player.close();
    			player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disabling does not stop a sound already playing; later play calls just return early.
	 */
	public static void setEnabled(boolean enabled) {
		SoundPlayer.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}

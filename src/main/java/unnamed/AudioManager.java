/*
 * Plays MIDI sounds through MMAPI players and keeps up to three players, most recent first, with
 * slot 0 holding the current sound. play drops calls that come too close together and ignores a
 * sound that is still playing. Otherwise it stops the current player, then reuses a cached player
 * or builds one from openStream, and moves it to slot 0 before restarting it. playerUpdate,
 * registered on each new player, sets playerStopped when the slot-0 player stops, so the same
 * sound can start again. All state is static and shared by the single instance from getInstance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioManager implements PlayerListener
{
  private static AudioManager instance;
  private static boolean enabled = false;

  private static long lastPlayTime = 0L;
  private static boolean playerStopped = false;

  /**
   * Parallel to recentPlayers: slot i names the sound of recentPlayers[i], and null marks an empty
   * slot.
   */
  private static String[] recentNames = new String[3];

  private static Player[] recentPlayers = new Player[3];

  /**
   * Streams are cached per name for the life of the class. A player reads its whole stream, so a
   * name asked for again, after its player was closed, gets its stream opened anew.
   */
  private static String[] streamNames = new String[0];

  private static InputStream[] streams = new InputStream[0];

  private AudioManager()
  {
  }

  public static final AudioManager getInstance()
  {
    if (instance == null) instance = new AudioManager();
    return instance;
  }

  public static final void setEnabled(boolean enabled)
  {
    AudioManager.enabled = enabled;
  }

  /**
   * Matches by reference (==), so only the same String object finds its player. The found slot is
   * emptied so that play can reinsert the player at slot 0.
   */
  private Player takeCachedPlayer(String f)
  {
    Player ret = null;
    for (int slot = 0; slot < recentNames.length; slot++)
    {
      if (f == recentNames[slot])
      {
        ret = recentPlayers[slot];
        recentNames[slot] = null; recentPlayers[slot] = null;
        return ret;
      }
    }
    return null;
  }

  /**
   * A name seen before has its old stream closed and reopened in the same slot. A new name grows
   * both arrays by one and appends.
   */
  public final InputStream openStream(String f) throws IOException
  {
    for (int s = 0; s < streamNames.length; s++)
    {
      if (f.equals(streamNames[s]))
      {
        streams[s].close();
        streams[s] = Runtime.getRuntime().getClass().getResourceAsStream(f);
        return streams[s];
      }
    }
    int i = streamNames.length;
    String[] newNames = new String[i + 1];
    InputStream[] newStreams = new InputStream[i + 1];
    System.arraycopy(streamNames, 0, newNames, 0, i);
    System.arraycopy(streams, 0, newStreams, 0, i);

    newNames[i] = f;
    newStreams[i] = Runtime.getRuntime().getClass().getResourceAsStream(f);
    streamNames = newNames;
    streams = newStreams;
    return newStreams[i];
  }

  /**
   * A sound is just its name, and play casts it back to String.
   */
  public final Object load(String s) { return s; }

  /**
   * Stops only the slot-0 player, and any exception is ignored.
   */
  public final void stopCurrent() {
    try {
      if (recentPlayers[0] != null) recentPlayers[0].stop();
    }
    catch (Exception e) {}
  }

  public final void play(Object sound, int loops)
  {
    if (!enabled) return;
    try
    {
      long t = System.currentTimeMillis();
      String f = (String)sound;

      // Calls within 100 ms of the last accepted play are dropped. lastPlayTime only moves once a
      // call passes the same-sound check below.
      if (t - lastPlayTime < 100L) return;

      // the same sound is still playing
      if ((recentNames[0] != null) && (recentNames[0].compareTo(f) == 0) && (!playerStopped)) {
        return;
      }
      lastPlayTime = t;
      stopCurrent();

      // When f is already in slot 0, its player is kept and only restarted below.
      if ((recentNames[0] == null) || (recentNames[0].compareTo(f) != 0))
      {
        Player p = takeCachedPlayer(f);
        if (p == null)
        {
          // drop the oldest cached player to make room
          int i = recentNames.length - 1;
          // Making room here, or the slot freed by takeCachedPlayer, leaves an empty slot, so the
          // scan below stops inside the array.
          if (recentNames[i] != null)
          {
            recentPlayers[i].close();
            recentNames[i] = null; recentPlayers[i] = null;
          }

          p = Manager.createPlayer(openStream(f + ".mid"), "audio/midi");

          p.addPlayerListener(this);
        }

        // The outgoing player keeps its slot in the cache but gives up its resources.
        if (recentNames[0] != null) recentPlayers[0].deallocate();

        int i;

        // Finds the first empty slot, then shifts everything before it down by one. Example: [A,
        // B, null] with new C gives i = 2 and ends as [C, A, B].
        for (i = 0; recentNames[i] != null; i++);

        while (i > 0)
        {
          recentNames[i] = recentNames[(i - 1)]; recentPlayers[i] = recentPlayers[(i - 1)];
          i--;
        }

        recentNames[0] = f; recentPlayers[0] = p;
      }

      playerStopped = false;

      // A loops value of 0 or less repeats 99 times, and any positive value plays once.
      recentPlayers[0].setLoopCount(loops <= 0 ? 99 : 1);
      recentPlayers[0].prefetch();
      // Rewinds so that a reused or replayed player starts from the beginning.
      recentPlayers[0].setMediaTime(0L);
      recentPlayers[0].start();
    }
    catch (Exception e) {}
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // Events of a player that left slot 0 say nothing of the current sound.
    if ((player == recentPlayers[0])
        && ((event == CLOSED) || (event == END_OF_MEDIA) || (event == STOPPED) || (event == ERROR)))
    {
      playerStopped = true;
    }
  }
}

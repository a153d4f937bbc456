import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: one Player per sound id, made from the MIDI resource "/m<id>.mid". current is
 * the player last put.
 */
public class ItemList {
  public Player[] players = new Player[8];
  public Player current;

  /**
   * n above 0 only prepares the sound; n of -1 plays it in a loop, and 0 plays it once. A player
   * that ended is closed, so it is made again.
   */
  public void put(int id, int n)
  {
    try {
      if ((players[id] == null) || (players[id].getState() == Player.CLOSED)) {
        players[id] = Manager.createPlayer(getClass().getResourceAsStream("/m" + id + ".mid"), "audio/midi");
        // Realized and prefetched when made, so a later start does not wait for loading.
        players[id].realize();
        players[id].prefetch();
      }
      current = players[id];
      // With n above 0 the player stays prefetched and stopped, yet still becomes current.
      if (n <= 0) {
        players[id].setLoopCount(n < 0 ? -1 : 1);
        players[id].start();
      }
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  public void remove(int id)
  {
    try {
      // A sound never put has no player, so there is nothing to stop.
      if (players[id] != null)
        players[id].stop();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }
}

import javax.microedition.media.Player;

/** The game's sounds. Placeholder: declared so the game builds; the sounds come with their issue. */
public class ItemList {
  public Player tracker;

  public void put(int id, int n) {
  }

  public void remove(int id) {
  }
}

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Settings and records, kept in a RecordStore, the texts of each language, the fonts and the byte
 * helpers.
 */
public class GameData {
  // The settings record, one byte per setting. Settings store 0 for "on".
  public static final int SOUND_SETTING = 0;
  public static final int VIBRATE_SETTING = 1;
  // The chosen track, 0..5.
  public static final int SELECT_SETTING = 2;
  // unlockBase + t is 1 once track t is open; tracks 0..3 are open from the start.
  public static final int unlockBase = 3;
  // The chosen language, 1-based, 0 before the first choice.
  public static final int LANGUAGE_SETTING = 9;
  /**
   * Defaults: sound and vibration on, track 0, tracks 0..3 open and 4 and 5 locked, language not
   * yet chosen.
   */
  public static byte[] settings = { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0 };
  // The three best race times of each track, in 1/1024 s, best first: track t's are at 3t..3t+2.
  // 0 marks an empty row.
  public static int[] slots = new int[18];
  public static final String storeName = "EdgeRally";

  public static Random generator = new Random();
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  // The help text of the chosen language, read by readText.
  public static int[] briefBreaks;
  public static String briefText;

  // The entries of the archive "/o", in order.
  public static String[] levelNames = {
    "sky1", "hills1", "Cockpit_down01", "hud", "subtitle", "Cockpit_left01", "Cockpit_up01", "Cockpit_hands01",
    "Cockpit_cleaner01", "result3", "result2", "result1", "race1", "car1", "car2", "splash",
    "title", "race2", "race3", "sky2", "hills2", "stand2", "previews", "logo",
    "sky3", "stand1", "stand3", "emblem", "hills3", "palm", "cactus", "rock",
    "pine", "menu", "bush", "sign1", "flags2", "flags1", "star", "sign2",
    "finish", "sign3", "road", "lapboard" };

  public static void loadSettings()
  {
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      // Records 1 and 2 exist only once saveSettings has run; with fewer, the defaults stay.
      if (store.getNumRecords() >= 2) {
        byte[] stored = store.getRecord(1);
        // A shorter record keeps the defaults for the bytes it lacks.
        System.arraycopy(stored, 0, settings, 0, stored.length);
        byte[] times = store.getRecord(2);
        for (int n = 0; n < slots.length; n++)
          slots[n] = readWordAt(times, n << 2);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // Without a store the defaults stay.
    }
  }

  public static void saveSettings()
  {
    // 18 times of 4 bytes each, high byte first: 72 bytes.
    byte[] times = new byte[slots.length << 2];
    for (int n = 0; n < slots.length; n++) {
      times[n << 2] = (byte)(slots[n] >> 24);
      times[(n << 2) + 1] = (byte)(slots[n] >> 16);
      times[(n << 2) + 2] = (byte)(slots[n] >> 8);
      times[(n << 2) + 3] = (byte)slots[n];
    }
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      // In a new store the first two added records get ids 1 and 2; later saves overwrite those.
      if (store.getNumRecords() >= 2) {
        store.setRecord(1, settings, 0, settings.length);
        store.setRecord(2, times, 0, times.length);
      } else {
        store.addRecord(settings, 0, settings.length);
        store.addRecord(times, 0, times.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  public static byte getSetting(int index) {
    return settings[index];
  }

  public static void setSetting(int value, int index) {
    settings[index] = (byte)value;
  }

  public static boolean isLocked(int track) {
    // 0 means locked; the byte becomes 1 once the track opens.
    return settings[unlockBase + track] == 0;
  }

  public static int getSlot(int row, int track) {
    // Row 0 is the best time.
    return slots[track * 3 + row];
  }

  /**
   * Enters time into the records of the selected track and returns its row, or 3 when it is not
   * among the three best. Slower and empty rows move down one; the last drops out.
   */
  public static int enterRecord(int time)
  {
    // The first of the selected track's three rows.
    int first = getSetting(SELECT_SETTING) * 3;
    for (int row = 0; row < 3; row++) {
      // An empty row takes any time. A time equal to a kept one goes below it, because the test is
      // strict.
      if ((slots[first + row] == 0) || (time < slots[first + row])) {
        // Copies from the bottom up so no row is overwritten before it moves; the old row 2 is
        // dropped.
        for (int n = 2; n > row; n--)
          slots[first + n] = slots[first + n - 1];
        slots[first + row] = time;
        return row;
      }
    }
    return 3;
  }

  public static int random() {
    // The unsigned shift clears the sign bit, giving 0 to 2^31 - 1.
    return generator.nextInt() >>> 1;
  }

  public static short readShortAt(byte[] bytes, int pos) {
    // The low byte is masked so its sign does not spread; the high byte keeps its sign, so the
    // result is signed.
    return (short)(bytes[pos] << 8 | bytes[pos + 1] & 0xFF);
  }

  public static int readWordAt(byte[] bytes, int pos) {
    // Big-endian and signed, the same layout saveSettings writes.
    return bytes[pos] << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
  }

  /** The bytes of the archive entry called name. */
  public static byte[] loadBytes(String name, boolean flag) {
    return RaceCanvas.readResource(name, RaceCanvas.indexOfLevel(name), flag);
  }

  // The sounds, {id, n}: put with these prepares a sound without playing it.
  public static int[] goSound = { 0, 1 };
  public static int[] startSound = { 1, 1 };
  public static int[] crashSound = { 2, 1 };
  public static int[] resultSound = { 3, 1 };
  public static int[] lostSound = { 4, 1 };
  public static int[] menuMusic = { 5, 1 };
  public static int[] lapSound = { 6, 1 };
  public static int[] offRoadSound = { 7, 1 };

  // Texts: one variant per language, in the order of menuItems.
  public static String[] menuItems = { "English", "Deutsch" };
  public static String[] trackNames = { "Dunes", "Oasis", "Canyon", "Mesa", "Glacier", "Summit" };
  public static String[] versionText = { "Version 1.", "Version 1." };
  public static String[] onLabel = { "On", "An" };
  public static String[] offLabel = { "Off", "Aus" };
  public static String[] titleLines = { "Do you really", "Wirklich" };
  public static String[] subtitleLines = { "want to quit?", "beenden?" };
  public static String[] leftHint = { "Yes", "Ja" };
  public static String[] rightHint = { "No", "Nein" };
  public static String[] pausedText = { "Paused", "Pause" };
  // The eight page names of the main menu.
  public static String[][] menuHints = {
    { "Race", "Records", "Help", "Language", "Credits", "Sound", "Vibration", "Exit" },
    { "Rennen", "Rekorde", "Hilfe", "Sprache", "Credits", "Ton", "Vibration", "Beenden" } };
  // A track's status on the track list: a medal won, none yet, locked (the golds still needed follow).
  public static String[][] resultLabel = {
    { "Your medal", "No medal", "Need" },
    { "Medaille", "Keine", "Noch" } };
  // After a gold: the golds still needed to open tracks 4 and 5 follow the number in front of line
  // 0; goldToGoMessages when one is needed; tracksOpenMessages once they are open.
  public static String[][] goldsToGoMessages = {
    { "golds to go:", "they open two", "new tracks." },
    { "Goldmedaillen", "\u00f6ffnen zwei", "neue Strecken." } };
  public static String[][] goldToGoMessages = {
    { "gold to go:", "it opens two", "new tracks." },
    { "Goldmedaille", "\u00f6ffnet zwei", "neue Strecken." } };
  public static String[][] tracksOpenMessages = {
    { "Two new tracks", "are open now.", "Well done!" },
    { "Zwei neue", "Strecken sind", "jetzt offen!" } };
  // The message after a won race: goldMessages for a gold, winMessages otherwise; lostMessages
  // after a lost race.
  public static String[][][] goldMessages = {
    { { "Gold!", "A perfect", "race." }, { "Fantastic", "driving!" }, { "Nobody is", "faster than", "you." } },
    { { "Gold!", "Ein perfektes", "Rennen." }, { "Fantastisch", "gefahren!" }, { "Niemand ist", "schneller", "als du." } } };
  public static String[][][] winMessages = {
    { { "You won!", "Now try for", "gold." }, { "First place!", "Can you be", "faster?" } },
    { { "Gewonnen!", "Jetzt noch", "Gold holen." }, { "Erster Platz!", "Geht es", "schneller?" } } };
  public static String[][][] lostMessages = {
    { { "Beaten!", "Try again." }, { "Too slow.", "Brake less,", "steer more." } },
    { { "Geschlagen!", "Versuch es", "noch einmal." }, { "Zu langsam.", "Weniger bremsen,", "mehr lenken." } } };
  // The hints below the race view: 0..3 tips, 4..6 warnings, 7 get ready, 8 every five seconds.
  public static String[][][] raceHints = {
    { { "Up speeds up,", "down brakes." }, { "Slow down", "before hard", "bends." }, { "Sand and snow", "slow you down." },
      { "Press # to", "pause." }, { "Off the road!" }, { "Crash!" }, { "Too fast for", "this bend!" },
      { "Get ready..." }, { "Keep going!" } },
    { { "Oben gibt Gas,", "unten bremst." }, { "Vor harten", "Kurven", "bremsen." }, { "Sand und Schnee", "bremsen dich." },
      { "# h\u00e4lt das", "Spiel an." }, { "Von der Stra\u00dfe!" }, { "Unfall!" }, { "Zu schnell f\u00fcr", "diese Kurve!" },
      { "Achtung..." }, { "Weiter so!" } } };
}

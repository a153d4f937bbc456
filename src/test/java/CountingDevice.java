import org.microemu.device.j2se.J2SEDevice;

/** The emulator's phone, counting the vibrations the game asks for. */
public class CountingDevice extends J2SEDevice {
  /**
   * Static, since the emulator builds this device itself from its class name.
   */
  public static int vibrations;

  public boolean vibrate(int duration) {
    vibrations++;
    return true;
  }
}

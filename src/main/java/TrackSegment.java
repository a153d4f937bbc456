/**
 * A piece of road, as loadTrack reads it. Pairs of values are for the left and the right side; a
 * reversed track swaps them and negates angle and bank.
 */
public class TrackSegment {
  // Kerb widths in lateral units (0 none), and the length of their red and white stripes.
  public int kerbLeft;
  public int kerbRight;
  public int stripeLeft;
  public int stripeRight;
  // The bend: within +-5 straight, 45 and more a hard turn; positive bends right.
  public int angle;
  // In units; distance counts 256 to a unit.
  public int length;
  // The rise in 1/64 units per unit: a crest is a rising segment followed by a falling one.
  public int bank;
  // The lane lines, left to right: 0 none, 255 solid, else the length of the dashes.
  public int[] lanes = new int[4];
  // Whether the decor on each side faces the driver; seen from behind it is drawn mirrored.
  public boolean leftFacing;
  public boolean rightFacing;
  // The decor on each side (1-based index into Track.decor, 0 none) and its gap from the kerb.
  public int decorLeft;
  public int gapLeft;
  public int gapRight;
  public int decorRight;

  /**
   * The right decor comes last, after both gaps, so the arguments do not pair up side by side; a
   * caller that assumes left, gap, right, gap puts values in the wrong fields.
   */
  public TrackSegment(int kerbLeft, int kerbRight, int stripeLeft, int stripeRight, int angle, int length, int bank,
      int lane1, int lane2, int lane3, int lane4, boolean leftFacing, boolean rightFacing,
      int decorLeft, int gapLeft, int gapRight, int decorRight)
  {
    this.kerbLeft = kerbLeft;
    this.kerbRight = kerbRight;
    this.stripeLeft = stripeLeft;
    this.stripeRight = stripeRight;
    this.angle = angle;
    this.length = length;
    this.bank = bank;
    // Always exactly four lane lines; a segment with fewer passes 0 for the lines it lacks.
    lanes[0] = lane1;
    lanes[1] = lane2;
    lanes[2] = lane3;
    lanes[3] = lane4;
    this.leftFacing = leftFacing;
    this.rightFacing = rightFacing;
    this.decorLeft = decorLeft;
    this.gapLeft = gapLeft;
    this.gapRight = gapRight;
    this.decorRight = decorRight;
  }
}

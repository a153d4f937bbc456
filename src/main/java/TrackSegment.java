/** A piece of road. Placeholder: declared so the game builds; the road comes with its issue. */
public class TrackSegment {
  public int length;
  public int angle;
  public int bank;

  public TrackSegment(int kerbLeft, int kerbRight, int stripeLeft, int stripeRight, int angle, int length, int bank,
      int lane1, int lane2, int lane3, int lane4, boolean leftFacing, boolean rightFacing,
      int decorLeft, int gapLeft, int gapRight, int decorRight)
  {
    this.angle = angle;
    this.length = length;
    this.bank = bank;
  }
}

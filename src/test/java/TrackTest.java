import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The track list with its preview, and the road that loadTrack builds for a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackTest {
  /**
   * These are static so b_ can compare against what a_ saved, and name-ascending order runs a_
   * first.
   */
  static RaceCanvas canvas;
  static TrackSegment[] forward;
  static byte[] forwardSlots;
  static Track forwardTrack;

  @BeforeClass
  public static void startGame() throws Exception {
    canvas = Phone.startToMenu();
  }

  @Test
  public void a_trackListPreviewsAndLocks() throws Exception
  {
    Phone.press(Phone.SELECT);
    assertEquals(10, RaceCanvas.menuIndex);
    assertEquals(0, RaceCanvas.trackIndex);
    // an even track's bend swings by itself
    int bend = Track.turnValue;
    Thread.sleep(300);
    assertNotEquals(bend, Track.turnValue);
    // an odd one settles on a fixed bend
    Phone.press(Phone.RIGHT);
    assertEquals(1, RaceCanvas.trackIndex);
    Thread.sleep(800);
    // After the wait the bend has stopped changing: it holds a fixed value at zero rate.
    assertEquals(20480, Track.turnValue);
    assertEquals(0, Track.turnRate);
    // select on a locked track does nothing
    for (int n = 0; n < 6; n++)
      Phone.press(Phone.RIGHT);
    // Six presses from track 1 end on 5, not 7, so the index stops at 5.
    assertEquals(5, RaceCanvas.trackIndex);
    Phone.press(Phone.SELECT);
    assertEquals(2, canvas.screenState);
    assertEquals(10, RaceCanvas.menuIndex);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, RaceCanvas.menuIndex);
    // select on an open track starts its race, on its road
    Phone.race(0);
    assertEquals(0, GameData.getSetting(GameData.SELECT_SETTING));
    Thread.sleep(200);
    Track track = RaceCanvas.track;
    assertTrue(track.strips > 10);
    // the road recedes from the bottom of the panel towards the horizon
    assertEquals(RaceCanvas.panelY + RaceCanvas.panelHeight, track.stripY[0], 2);
    assertTrue(track.stripY[track.strips - 1] < track.stripY[0] - 40);
    forward = track.segments;
    forwardSlots = track.gridSlots;
    forwardTrack = track;
    Phone.quitRace();
  }

  @Test
  public void b_reversedTrackRunsBackToFrontMirrored() throws Exception
  {
    Phone.race(1);
    Track reversed = RaceCanvas.track;
    int count = forward.length;
    assertEquals(count, reversed.segments.length);
    for (int n = 0; n < count; n++) {
      TrackSegment there = forward[n];
      // Forward segment n pairs with reversed segment count-1-n, with sides swapped and signs
      // flipped.
      TrackSegment back = reversed.segments[count - 1 - n];
      assertEquals(there.length, back.length);
      assertEquals(-there.angle, back.angle);
      assertEquals(-there.bank, back.bank);
      assertEquals(there.kerbLeft, back.kerbRight);
      assertEquals(there.decorRight, back.decorLeft);
      assertEquals(there.lanes[0], back.lanes[3]);
      assertEquals(!there.rightFacing, back.leftFacing);
    }
    // the start stays at segment 0; slots 1 and 2 trade places and count from the other end
    assertEquals(0, reversed.gridSlots[0]);
    // With 40 segments, a forward slot of 30 becomes 10, and the modulo keeps a slot of 0 at 0,
    // not 40.
    assertEquals((count - forwardSlots[2]) % count, reversed.gridSlots[1]);
    assertEquals((count - forwardSlots[1]) % count, reversed.gridSlots[2]);
    // the two panoramas trade places
    assertEquals(forwardTrack.horizon.width, reversed.backdrop.width);
    assertEquals(forwardTrack.horizonTop, reversed.curTop);
    Phone.quitRace();
  }
}

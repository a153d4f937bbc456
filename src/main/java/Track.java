import javax.microedition.lcdui.Graphics;

/**
 * The road. An instance is a circuit that loadTrack fills from a level; drawTrack draws it ahead of
 * the player, and the statics draw the moving preview of the track-select page through a one-segment
 * Track of their own.
 *
 * Along the road, positions are in units; across it, in lateral units, where 128 is half the road
 * width (ROAD_HALF units). A strip of road at z units ahead is drawn viewDepth / z pixels per unit.
 */
public class Track {
  public static final int angleRange = 256;
  // sin of angle / angleRange of a turn, scaled by 1 << 15
  public static int[] sinTable = new int[angleRange];
  static {
    for (int n = 0; n < angleRange; n++)
      sinTable[n] = (int)(Math.sin(n * 2 * Math.PI / angleRange) * 32768);
  }
  public static final int ROAD_HALF = 20;
  public static final int CAMERA_HEIGHT = 10;
  public static final int FAR = 800;
  // A sprite's own size is its size at SPRITE_Z units; further away a smaller copy is drawn.
  public static final int SPRITE_Z = 40;
  // The lap board and the signs show within this many units of a grid slot.
  public static final int SIGN_RANGE = 200;
  public static final int STRIPE = 24;
  // Colours per circuit: sky, light and dark ground.
  public static final int[] skyColors = { 0x78AAE6, 0x6496DC, 0xAABEDC };
  public static final int[][] groundColors = { { 0xDEBE78, 0xCAA660 }, { 0xBE7846, 0xA4623A }, { 0xF0F0FA, 0xD8DCEA } };
  public static final int[] roadColors = { 0x707070, 0x606060 };
  public static final int[] kerbColors = { 0xC81E1E, 0xF0F0F0 };

  // The view the road is drawn into: the race panel, or the preview box.
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewDepth;
  // The preview: its road, its bend (turnValue, scaled by 1 << 15) and the bend's change per frame.
  public static Track preview;
  public static boolean autoPlay;
  public static int turnValue;
  public static int turnRate;
  public static int swingPhase;

  public Sprite backdrop;
  public Sprite horizon;
  public int backdropLeft;
  public int backdropTop;
  public int backdropNear;
  public int horizonLeft;
  public int horizonTop;
  public int horizonNear;
  // The far layer's start offset, its top below the view's top and its speed with the bends; the
  // near layer keeps the horizon values.
  public int curLeft;
  public int curTop;
  public int curNear;
  public Sprite finishSprite;
  public Sprite[] decor;
  public Sprite[][] decorSprites;
  public byte[] gridSlots = new byte[3];
  public TrackSegment[] segments;
  public Sprite[][] gridSprites;
  public Sprite[] signSprites;
  public TextBox lapBox;
  public boolean showSign;
  public int laps;
  // Roadside objects, row 0 left and row 1 right, maxObjects to a row. objX is the lateral
  // position, objZ the position along the lap; objY is the sign's slot for kind 1, and for kind 0
  // the decor index times 2, plus 1 when it is seen from behind (drawn mirrored), or -1 for none.
  public byte[] objKind;
  public int[] objX;
  public int[] objY;
  public int[] objZ;
  public int objCount;
  public int maxObjects;

  public int[] segmentStart;
  public int lapLength;
  public int palette;
  // The sum of the bends driven, which scrolls the backdrop.
  public int heading;
  // The preview's own position along its road.
  public int position;
  // The strips of the last drawn road, near to far: distance, road centre, height on screen, half
  // width, and the lowest row still free when the strip was drawn.
  public int[] stripZ = new int[96];
  public int[] stripX = new int[96];
  public int[] stripY = new int[96];
  public int[] stripW = new int[96];
  public int[] stripClip = new int[96];
  public int strips;

  public static int cos(int angle) {
    // A quarter turn ahead of sin. angle must be at least -64, or the index goes negative.
    return sinTable[(angle + (angleRange >> 2)) % angleRange];
  }

  /** Sets up the preview's road and view; the bend starts straight and swings by itself. */
  public static void initView(int x, int y, int w, int h, int depth)
  {
    setViewport(x, y, w, h, depth);
    preview = new Track();
    preview.segments = new TrackSegment[1];
    preview.segments[0] = new TrackSegment(12, 12, 16, 16, 0, 400, 0, 255, 16, 16, 255, true, true, 0, 0, 0, 0);
    // init sets palette from the selected track; spin overrides it for the preview.
    preview.init();
    autoPlay = true;
    turnValue = 0;
    turnRate = 0;
    swingPhase = 0;
  }

  public static void setViewport(int x, int y, int w, int h, int depth)
  {
    viewX = x;
    viewY = y;
    viewWidth = w;
    viewHeight = h;
    viewDepth = depth;
  }

  /**
   * Moves the preview of track: its road runs on by drive units per tick (away from the viewer
   * when backwards), and while autoPlay is on, an even track's bend swings from side to side,
   * swing angle units every 8 ticks. Otherwise the swing eases out: turnRate halves each frame
   * until it is 0.
   */
  public static void spin(int delta, boolean backwards, int track, int swing, int drive)
  {
    preview.palette = track >> 1;
    preview.position += (backwards ? -drive : drive) * delta >> 2;
    // One added lap is enough only while a single step is shorter than the lap.
    if (preview.position < 0) preview.position += preview.lapLength;
    preview.position %= preview.lapLength;
    if ((autoPlay) && ((track & 0x1) == 0)) {
      // The phase wraps at a full turn, so the swing repeats.
      swingPhase = (swingPhase + (swing * delta >> 3)) % angleRange;
      // The rate is chosen so that turnValue lands exactly on the sine this frame.
      turnRate = sinTable[swingPhase] - turnValue;
    } else {
      // Halving rounds toward zero, so the rate reaches 0 and the bend then stays where it is:
      // 1000 takes ten frames.
      turnRate /= 2;
    }
    turnValue += turnRate;
  }

  /** Draws the preview's road over the picture in the preview box. */
  public static void drawPreview(Graphics graphics)
  {
    // A turnValue of 1 << 15 is a bend of 60, a hard turn.
    preview.segments[0].angle = turnValue * 60 >> 15;
    preview.drawRoad(graphics, preview.position, 0, false);
  }

  public static void releaseTrack() {
    preview = null;
  }

  /** Adds up where each segment starts, and makes the smaller copies of the decor. */
  public void init()
  {
    segmentStart = new int[segments.length];
    // Lengths 100, 50 and 200 give starts of 0, 100 and 150 and a lapLength of 350.
    lapLength = 0;
    for (int n = 0; n < segments.length; n++) {
      segmentStart[n] = lapLength;
      lapLength += segments[n].length;
    }
    // Tracks pair up on the three palettes: 0 and 1, 2 and 3, 4 and 5.
    palette = GameData.getSetting(GameData.SELECT_SETTING) >> 1;
    if (decor != null) {
      decorSprites = new Sprite[decor.length][4];
      for (int n = 0; n < decor.length; n++)
        fillSprites(decorSprites[n], decor[n], 0, 4);
    }
  }

  /**
   * out[first] is source itself and each next one a copy one count-th smaller: with count 4, a
   * 24x48 source gives 24x48, 18x36, 12x24 and 6x12.
   */
  public void fillSprites(Sprite[] out, Sprite source, int first, int count)
  {
    out[first] = source;
    for (int n = 1; n < count; n++) {
      int width = source.width * (count - n) / count;
      int height = source.height * (count - n) / count;
      // At least one pixel, so a tiny source never gives an empty sprite.
      if (width < 1) width = 1;
      if (height < 1) height = 1;
      Sprite copy = new Sprite(width, height);
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          copy.pixels[y * width + x] = source.pixels[y * source.height / height * source.width + x * source.width / width];
      out[first + n] = copy;
    }
  }

  /**
   * Places object index of row (0 left, 1 right) offset units into segment: kind 1 is the stand of
   * a grid slot, kind 0 the segment's decor on that side, set back by its gap from the road's edge.
   */
  public void addObject(int row, int index, int kind, int segment, int offset)
  {
    int n = row * maxObjects + index;
    TrackSegment piece = segments[segment];
    objKind[n] = (byte)kind;
    objZ[n] = segmentStart[segment] + offset;
    if (kind == 1) {
      // 160 stands outside the road edge at 128 and the kerbs at ROAD_EDGE.
      objX[n] = 160;
      for (int slot = 0; slot < 3; slot++)
        if (gridSlots[slot] == segment) objY[n] = slot;
    } else {
      objX[n] = 160 + (row == 0 ? piece.gapLeft : piece.gapRight);
      int decorIndex = (row == 0 ? piece.decorLeft : piece.decorRight) - 1;
      boolean facing = row == 0 ? piece.leftFacing : piece.rightFacing;
      // A decor value of 0 means none. Decor 3 seen from behind gives 2 * 2 + 1 = 5.
      objY[n] = decorIndex < 0 ? -1 : (decorIndex << 1) + (facing ? 0 : 1);
    }
    // The left row lies on the negative side.
    if (row == 0) objX[n] = -objX[n];
    // objCount covers the highest index used in either row.
    if (index >= objCount) objCount = index + 1;
  }

  /** The player's position along the lap, in units. */
  public int playerPosition() {
    return segmentStart[RaceCanvas.player.segmentIndex] + (RaceCanvas.player.distance >> 8);
  }

  /** Shows the signs while a grid slot lies within SIGN_RANGE units ahead. */
  public void tick()
  {
    int pos = playerPosition();
    showSign = false;
    for (int slot = 0; slot < 3; slot++) {
      int ahead = segmentStart[gridSlots[slot]] - pos;
      // A slot behind the player counts as nearly a lap ahead.
      if (ahead < 0) ahead += lapLength;
      if (ahead < SIGN_RANGE) showSign = true;
    }
  }

  /** Turns the backdrop with the bend the player drives through. */
  public void advance(int delta) {
    // Left bends turn it the other way, so heading can go negative.
    heading += segments[RaceCanvas.player.segmentIndex].angle * RaceCanvas.player.speed * delta >> 10;
  }

  public void drawTrack(Graphics graphics)
  {
    setViewport(RaceCanvas.panelX, RaceCanvas.panelY, RaceCanvas.panelWidth, RaceCanvas.panelHeight, RaceCanvas.instance.cameraDepth);
    int horizonY = viewY + viewHeight * 2 / 5;
    graphics.setColor(skyColors[palette]);
    graphics.fillRect(viewX, viewY, viewWidth, horizonY - viewY);
    // The far layer moves curNear / 1024 pixels per unit of heading, the near one horizonNear.
    drawLayer(graphics, backdrop, curLeft + (heading * curNear >> 10), viewY + curTop);
    drawLayer(graphics, horizon, horizonLeft + (heading * horizonNear >> 10), viewY + horizonTop);
    graphics.setColor(groundColors[palette][0]);
    graphics.fillRect(viewX, horizonY, viewWidth, viewY + viewHeight - horizonY);

    int pos = playerPosition();
    drawRoad(graphics, pos, RaceCanvas.player.x, true);

    // Objects and opponents within sight, sorted far to near so nearer ones cover them.
    int[] itemZ = new int[maxObjects * 2 + RaceCanvas.opponents.length];
    int[] item = new int[itemZ.length];
    int items = 0;
    for (int n = 0; n < objKind.length; n++) {
      // Skips unused slots and decor of -1.
      if ((n % maxObjects < objCount) && ((objKind[n] == 1) || (objY[n] >= 0)))
        items = addItem(itemZ, item, items, objZ[n] - pos, n);
    }
    for (int c = 0; c < RaceCanvas.opponents.length; c++) {
      Car car = RaceCanvas.opponents[c];
      // Opponent c gets ref -1 - c, so opponent refs never meet object refs, which are 0 or more.
      items = addItem(itemZ, item, items, segmentStart[car.segmentIndex] + (car.distance >> 8) - pos, -1 - c);
    }
    for (int n = 0; n < items; n++)
      drawItem(graphics, itemZ[n], item[n]);
    // drawItem narrowed the clip, so the whole view is clipped again.
    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
  }

  /** Keeps the list sorted far to near; z is wrapped onto the lap and kept when it is in sight. */
  public int addItem(int[] itemZ, int[] item, int items, int z, int ref)
  {
    if (z < -(lapLength >> 1)) z += lapLength;
    // z ends up in -lapLength / 2 .. lapLength / 2 - 1.
    if (z >= lapLength >> 1) z -= lapLength;
    // Kept only strictly between the first and last strip, so drawItem's search stops inside the
    // strips at k of 1 or more.
    if ((strips < 2) || (z <= stripZ[0]) || (z >= stripZ[strips - 1])) return items;
    int at = items;
    // Insertion keeps z descending. Equal z stays behind the earlier item, which is drawn first.
    while ((at > 0) && (itemZ[at - 1] < z)) {
      itemZ[at] = itemZ[at - 1];
      item[at] = item[at - 1];
      at--;
    }
    itemZ[at] = z;
    item[at] = ref;
    return items + 1;
  }

  /** Draws an object (ref >= 0) or opponent -1 - ref standing z units ahead, on its strip. */
  public void drawItem(Graphics graphics, int z, int ref)
  {
    int k = 1;
    while (stripZ[k] < z) k++;
    // Nearer road covers what stands behind it: the clip ends at the strip's free rows.
    graphics.setClip(viewX, viewY, viewWidth, stripClip[k] - viewY);
    // size 0 is the sprite's own size at SPRITE_Z; each next size is a quarter smaller
    int size = 4 - ((SPRITE_Z << 3) / z + 1 >> 1);
    if (size < 0) size = 0;
    // Beyond 320 units the size would be 4, so nothing is drawn.
    if (size > 3) return;
    int x = stripX[k];
    int y = stripY[k];
    if (ref < 0) {
      Car car = RaceCanvas.opponents[-1 - ref];
      // Lateral units: 128 is the strip's half width w.
      x += car.lane * stripW[k] >> 7;
      int angle = segments[car.segmentIndex].angle;
      // Frame 2 for angles above 15 and frame 1 below -15; these are sheet frames, not sizes.
      int frame = angle > 15 ? 2 : angle < -15 ? 1 : 0;
      Sprite body = car.frames[size];
      int height = body.height / 3;
      if (car.speed > 0) {
        Sprite dust = Car.dustSprites[car.dustFrame][size];
        // Dust at both wheels, the right one mirrored by transform 2.
        dust.draw(graphics, 0, 0, x - (body.width >> 1) - (dust.width >> 1), y - dust.height, dust.width, dust.height, 0);
        dust.draw(graphics, 0, 0, x + (body.width >> 1) - (dust.width >> 1), y - dust.height, dust.width, dust.height, 2);
      }
      body.draw(graphics, 0, frame * height, x - (body.width >> 1), y - height, body.width, height, 0);
      return;
    }
    x += objX[ref] * stripW[k] >> 7;
    if (objKind[ref] == 0) {
      Sprite sprite = decorSprites[objY[ref] >> 1][size];
      // The low bit of objY becomes transform 2, a mirror, for decor seen from behind.
      sprite.draw(graphics, 0, 0, x - (sprite.width >> 1), y - sprite.height, sprite.width, sprite.height, (objY[ref] & 0x1) << 1);
      return;
    }
    // ref / maxObjects is the row, so each side has its own stand sprites.
    Sprite stand = gridSprites[ref / maxObjects][size];
    stand.draw(graphics, 0, 0, x - (stand.width >> 1), y - stand.height, stand.width, stand.height, 0);
    // The signs and the finish banner cannot be scaled: they show at their own size once near.
    if ((showSign) && (size <= 1)) {
      Sprite sign = signSprites[objY[ref]];
      sign.draw(graphics, 0, 0, x - (sign.width >> 1), y - stand.height - sign.height, sign.width, sign.height, 0);
      // Only the left row's stand at the start slot carries the banner, so it is drawn once.
      if ((objY[ref] == 0) && (ref < maxObjects)) {
        // The banner spans the road above the line, with the lap board of the lap being started.
        int top = y - stand.height - finishSprite.height;
        finishSprite.draw(graphics, 0, 0, stripX[k] - (finishSprite.width >> 1), top, finishSprite.width, finishSprite.height, 0);
        int board = RaceCanvas.player.lap - 1;
        // Lap 1 shows cell 0; lap 6 and beyond all show cell 5.
        lapBox.drawCell(graphics, board < 5 ? board : 5, stripX[k] - (lapBox.charWidth >> 1), top - lapBox.charHeight);
      }
    }
  }

  /** Tiles a layer across the view, shifted left by offset pixels. */
  public void drawLayer(Graphics graphics, Sprite layer, int offset, int top)
  {
    // The double modulo also handles negative offsets: width 100 and offset -30 start the tiles at
    // viewX - 70.
    int x = viewX - (offset % layer.width + layer.width) % layer.width;
    for (; x < viewX + viewWidth; x += layer.width)
      layer.draw(graphics, 0, 0, x, top, layer.width, layer.height, 0);
  }

  /**
   * Draws the road from pos on, near to far, as strips that grow longer with distance. Each strip
   * bends by the angle of its segment and rises by its bank; a strip that projects below the rows
   * already drawn lies behind a crest and is clipped away. With ground set, the ground beside the
   * road is drawn too. The strips are kept for the objects drawn after.
   */
  public void drawRoad(Graphics graphics, int pos, int cameraX, boolean ground)
  {
    int horizonY = viewY + viewHeight * 2 / 5;
    int centerX = viewX + (viewWidth >> 1);
    // the first strip lies where the road meets the bottom of the view
    int z = CAMERA_HEIGHT * viewDepth / (viewY + viewHeight - horizonY);
    int segment = 0;
    int into = pos + z;
    while (into >= segments[segment].length) {
      into -= segments[segment].length;
      segment = (segment + 1) % segments.length;
    }
    // camera in units, times 256
    int cameraShift = cameraX * ROAD_HALF << 1;
    // slope and curve: the road's sideways drift per unit and its offset, from the bends ahead;
    // height in 1/64 units, from the banks ahead
    int slope = 0;
    int curve = 0;
    int height = 0;
    int clip = viewY + viewHeight;
    strips = 0;
    while ((z < FAR) && (strips < stripZ.length) && (clip > viewY)) {
      // Strips lengthen with distance: 2 units at z 0, 12 at z 80, 102 at z 800.
      int dz = 2 + (z >> 3);
      // The first strip is only the near edge; drawing starts with the second.
      if (strips > 0) {
        TrackSegment piece = segments[segment];
        slope += piece.angle * dz;
        // curve sums slope, so a steady bend drifts more and more with distance.
        curve += slope * dz;
        height += piece.bank * dz;
        z += dz;
        into += dz;
        while (into >= segments[segment].length) {
          into -= segments[segment].length;
          segment = (segment + 1) % segments.length;
        }
      }
      // pixels per unit at z, times 256; a curve of 5958 is one unit of offset, times 256
      int scale = (viewDepth << 8) / z;
      int x = centerX + (((curve * 11 >> 8) - cameraShift) * scale >> 16);
      // height and CAMERA_HEIGHT << 6 are both in 1/64 units; >> 14 removes the 64 and the 256 of
      // scale.
      int y = horizonY + (((CAMERA_HEIGHT << 6) - height) * scale >> 14);
      int w = ROAD_HALF * scale >> 8;
      stripZ[strips] = z;
      stripX[strips] = x;
      stripY[strips] = y;
      stripW[strips] = w;
      // Saved before this strip moves the clip, so objects on it are cut by the road nearer than
      // it.
      stripClip[strips] = clip;
      // A strip at or below clip lies behind a crest: it is not drawn and the clip stays.
      if ((strips > 0) && (y < clip)) {
        graphics.setClip(viewX, viewY, viewWidth, clip - viewY);
        // The stripe colour alternates every STRIPE units along the lap.
        drawStrip(graphics, segments[segment], (pos + z) / STRIPE & 0x1, (pos + z) % lapLength, ground, y, clip);
        clip = y;
      }
      strips++;
    }
    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
  }

  /** One strip of road between the last two kept, in the colours of its stripe. */
  public void drawStrip(Graphics graphics, TrackSegment piece, int stripe, int at, boolean ground, int y, int clip)
  {
    // Called before strips++, so near is the previous strip and near + 1 the one just stored.
    int near = strips - 1;
    if (ground) {
      graphics.setColor(groundColors[palette][stripe]);
      graphics.fillRect(viewX, y, viewWidth, clip - y);
    }
    graphics.setColor(roadColors[stripe]);
    fillBand(graphics, near, -128, 128);
    // kerbs outside the edges, in stripes of their own length
    if (piece.kerbLeft > 0) {
      // Kerb colours alternate every stripeLeft units; 0 keeps the first colour throughout.
      graphics.setColor(kerbColors[piece.stripeLeft > 0 ? at / piece.stripeLeft & 0x1 : 0]);
      fillBand(graphics, near, -128 - piece.kerbLeft, -128);
    }
    if (piece.kerbRight > 0) {
      graphics.setColor(kerbColors[piece.stripeRight > 0 ? at / piece.stripeRight & 0x1 : 0]);
      fillBand(graphics, near, 128, 128 + piece.kerbRight);
    }
    // lane lines at -129, -43, 43 and 129: 255 is solid, another value the length of its dashes
    graphics.setColor(kerbColors[1]);
    for (int lane = 0; lane < 4; lane++) {
      int dash = piece.lanes[lane];
      // 0 draws no line; otherwise the line shows for dash units, then gaps for dash units.
      if ((dash == 255) || ((dash > 0) && ((at / dash & 0x1) == 0))) {
        int x = (2 * lane - 3) * 43;
        fillBand(graphics, near, x - 3, x + 3);
      }
    }
    // the start and finish line
    if ((segments.length > 1) && ((at - segmentStart[gridSlots[0]] + lapLength) % lapLength < stripZ[near + 1] - stripZ[near]))
      fillBand(graphics, near, -128, 128);
  }

  /** Fills the band from lateral from to to between strip near and the next one. */
  public void fillBand(Graphics graphics, int near, int from, int to)
  {
    int x1 = stripX[near];
    int x2 = stripX[near + 1];
    int w1 = stripW[near];
    int w2 = stripW[near + 1];
    int y1 = stripY[near];
    int y2 = stripY[near + 1];
    // Two triangles fill the trapezoid between the near and far edge.
    graphics.fillTriangle(x1 + (from * w1 >> 7), y1, x1 + (to * w1 >> 7), y1, x2 + (to * w2 >> 7), y2);
    graphics.fillTriangle(x1 + (from * w1 >> 7), y1, x2 + (to * w2 >> 7), y2, x2 + (from * w2 >> 7), y2);
  }

  public void release()
  {
    if (decorSprites != null)
      for (int n = 0; n < decorSprites.length; n++)
        for (int size = 1; size < 4; size++) decorSprites[n][size].release();
    decorSprites = null;
    gridSprites = null;
    signSprites = null;
    decor = null;
    lapBox = null;
    segments = null;
  }
}

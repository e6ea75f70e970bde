package barcode.detect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import q2.j_2;
import q2.p_2;

import app.imageproc.b_2;
import app.imageproc.g_2;
import app.imageproc.i_2;

/** 
 * <p>Detects a two-dimensional barcode in an image by locating its corners and
 * sampling its module grid, even if the code is rotated or skewed.</p>
 */
public final class BarcodeDetector {

  private final b_2 imageMatrix;
  private final y2.b_2 cornerDetector;

  public BarcodeDetector(b_2 image) throws j_2 {
    this.imageMatrix = image;
    this.cornerDetector = new y2.b_2(image);
  }

  /** 
   * <p>Locates the code in the image and samples its grid.</p>
   *
   * @return the sampled bits together with the four corner points
   * @throws j_2 if the corners of the code cannot be determined
   */
  public g_2 detect() throws j_2 {

    // The four corner points are read by index 0 to 3, so the returned array must hold at least
    // four entries.
    p_2[] cornerPoints = cornerDetector.c();

    p_2 topLeft = cornerPoints[0];
    p_2 topRight = cornerPoints[1];
    p_2 bottomLeft = cornerPoints[2];
    p_2 bottomRight = cornerPoints[3];

    // Each side is scanned for colour changes between its two corners. A solid edge gives few
    // changes and a module edge gives many.
    List<TransitionPair> transitions = new ArrayList<TransitionPair>(4);
    transitions.add(scanLine(topLeft, topRight));
    transitions.add(scanLine(topLeft, bottomLeft));
    transitions.add(scanLine(topRight, bottomRight));
    transitions.add(scanLine(bottomLeft, bottomRight));
    // Sorting is ascending, so the two sides with the fewest transitions come first and are taken
    // as the solid edges.
    Collections.sort(transitions, new TransitionComparator());

    TransitionPair firstTransitions = transitions.get(0);
    TransitionPair lastTransitions = transitions.get(1);

    // The corner shared by the two low-transition sides is counted twice and their other two ends
    // once each. This relies on the same p_2 instances being passed in from cornerPoints.
    Map<p_2,Integer> pointTransitionCounts = new HashMap<p_2,Integer>();
    incrementCount(pointTransitionCounts, firstTransitions.getStart());
    incrementCount(pointTransitionCounts, firstTransitions.getEnd());
    incrementCount(pointTransitionCounts, lastTransitions.getStart());
    incrementCount(pointTransitionCounts, lastTransitions.getEnd());

    p_2 origin = null;
    p_2 lineEnd = null;
    p_2 constantEnd = null;
    // The count-2 point becomes constantEnd. The other two are taken in HashMap iteration order,
    // which is unspecified, so p_2.e below sets their final roles.
    for (Map.Entry<p_2,Integer> pointEntry : pointTransitionCounts.entrySet()) {
      p_2 point = pointEntry.getKey();
      Integer value = pointEntry.getValue();
      if (value == 2) {
        constantEnd = point;
      } else if (lineEnd == null) {
        lineEnd = point;
      } else {
        origin = point;
      }
    }

    // If the two chosen sides share no corner, no point reaches count 2 and detection fails here.
    if (lineEnd == null || constantEnd == null || origin == null) {
      throw j_2.a();
    }

    p_2[] corners = new p_2[] { lineEnd, constantEnd, origin };
    // Roles are read back from the array positions after p_2.e(corners), so their order before the
    // call does not matter.
    p_2.e(corners);
    origin = corners[0];
    constantEnd = corners[1];
    lineEnd = corners[2];
    p_2 unconstantEnd;
    // The fourth corner is the one that lies on neither low-transition side.
    if (!pointTransitionCounts.containsKey(topLeft)) {
      unconstantEnd = topLeft;
    } else if (!pointTransitionCounts.containsKey(topRight)) {
      unconstantEnd = topRight;
    } else if (!pointTransitionCounts.containsKey(bottomLeft)) {
      unconstantEnd = bottomLeft;
    } else {
      unconstantEnd = bottomRight;
    }

    int lineEndToUnconstantEnd = scanLine(lineEnd, unconstantEnd).getTransitions();
    int originToUnconstantEnd = scanLine(origin, unconstantEnd).getTransitions();
    int dimensionTop = lineEndToUnconstantEnd;
    // Odd counts are rounded up to even, then 2 is added. For example, 17 transitions becomes 18
    // and then 20.
    if ((dimensionTop & 0x01) == 1) {
      dimensionTop++;
    }
    dimensionTop += 2;
    int dimensionRight = originToUnconstantEnd;
    if ((dimensionRight & 0x01) == 1) {
      dimensionRight++;
    }
    dimensionRight += 2;
    b_2 bits;
    p_2 correctedTopRight;
    // The grid is treated as square when each side is under 7/4 of the other. Sides of 20 and 34
    // count as square (136 < 140), while 20 and 36 do not (144 >= 140).
    if (dimensionTop * 4 < dimensionRight * 7 && dimensionRight * 4 < dimensionTop * 7) {
      correctedTopRight = estimateAlignment(constantEnd, origin, lineEnd, unconstantEnd,
          Math.min(dimensionRight, dimensionTop));
      if (correctedTopRight != null) {
        unconstantEnd = correctedTopRight;
      }
      // The count is taken again after the corner may have moved, using the larger side plus one,
      // rounded up to even. For example, 17 and 18 become 19 and then 20.
      int corr = Math.max(scanLine(lineEnd, unconstantEnd).getTransitions(),
          scanLine(origin, unconstantEnd).getTransitions()) + 1;
      if ((corr & 0x01) == 1) {
        corr++;
      }
      bits = sampleGrid(imageMatrix, lineEnd, constantEnd, origin, unconstantEnd, corr, corr);
    } else {
      correctedTopRight = estimateAlignmentSkewed(constantEnd, origin, lineEnd, unconstantEnd,
          dimensionTop, dimensionRight);
      if (correctedTopRight != null) {
        unconstantEnd = correctedTopRight;
      }
      // In this branch odd counts are rounded up to even, but 2 is not added.
      dimensionTop = scanLine(lineEnd, unconstantEnd).getTransitions();
      dimensionRight = scanLine(origin, unconstantEnd).getTransitions();
      if ((dimensionTop & 0x01) == 1) {
        dimensionTop++;
      }
      if ((dimensionRight & 0x01) == 1) {
        dimensionRight++;
      }
      bits = sampleGrid(imageMatrix, lineEnd, constantEnd, origin, unconstantEnd, dimensionTop, dimensionRight);
    }

    // The returned points are in the order lineEnd, constantEnd, origin, unconstantEnd.
    return new g_2(bits, new p_2[] { lineEnd, constantEnd, origin, unconstantEnd });
  }

  /**
   * Estimates a corrected position for corner d from two candidates; returns
   * null if neither candidate lies inside the image.
   */
  private p_2 estimateAlignment(p_2 a, p_2 b, p_2 c, p_2 d, int dimension) {
    p_2 constant1;
    {
      float dimensionCheckXLength = (float) distance(a, b) / (float) dimension;
      int constant1Length = distance(c, d);
      float constant1dx = (d.c() - c.c()) / constant1Length;
      float constant1dy = (d.d() - c.d()) / constant1Length;
      constant1 = new p_2(d.c() + constant1dx * dimensionCheckXLength,
          d.d() + constant1dy * dimensionCheckXLength);
    }

    p_2 constant2;
    {
      float dimension2CheckXLength = (float) distance(a, c) / (float) dimension;
      int constant2Length = distance(b, d);
      float constant2dx = (d.c() - b.c()) / constant2Length;
      float constant2dy = (d.d() - b.d()) / constant2Length;
      constant2 = new p_2(d.c() + constant2dx * dimension2CheckXLength,
          d.d() + constant2dy * dimension2CheckXLength);
    }

    if (!isInImage(constant1)) {
      if (isInImage(constant2)) {
        return constant2;
      }
      return null;
    }
    if (!isInImage(constant2)) {
      return constant1;
    }

    // The candidate whose transition counts toward c and toward b are closest to each other wins.
    // On a tie, constant1 wins.
    int dimension1 = scanLine(c, constant1).getTransitions();
    int dimension2 = scanLine(b, constant1).getTransitions();
    int dimensionCheck1 = scanLine(c, constant2).getTransitions();
    int dimensionCheck2 = scanLine(b, constant2).getTransitions();
    return Math.abs(dimension1 - dimension2) <= Math.abs(dimensionCheck1 - dimensionCheck2) ? constant1 : constant2;
  }

  private p_2 estimateAlignmentSkewed(p_2 a, p_2 b, p_2 c, p_2 d, int dimensionWidth, int dimensionHeight) {
    p_2 constant1;
    {
      float dimensionCheckXLength = (float) distance(a, b) / dimensionWidth;
      int constant1Length = distance(c, d);
      float constant1dx = (d.c() - c.c()) / constant1Length;
      float constant1dy = (d.d() - c.d()) / constant1Length;
      constant1 = new p_2(d.c() + constant1dx * dimensionCheckXLength,
          d.d() + constant1dy * dimensionCheckXLength);
    }

    p_2 constant2;
    {
      float dimension2CheckYLength = (float) distance(a, c) / dimensionHeight;
      int constant2Length = distance(b, d);
      float constant2dx = (d.c() - b.c()) / constant2Length;
      float constant2dy = (d.d() - b.d()) / constant2Length;
      constant2 = new p_2(d.c() + constant2dx * dimension2CheckYLength,
          d.d() + constant2dy * dimension2CheckYLength);
    }

    if (!isInImage(constant1)) {
      if (isInImage(constant2)) {
        return constant2;
      }
      return null;
    }
    if (!isInImage(constant2)) {
      return constant1;
    }

    int dimension1 = scanLine(c, constant1).getTransitions();
    int dimension2 = scanLine(b, constant1).getTransitions();
    int dimensionCheck1 = scanLine(c, constant2).getTransitions();
    int dimensionCheck2 = scanLine(b, constant2).getTransitions();

    // The candidate whose counts come closest to the expected width and height wins. On a tie,
    // constant1 wins.
    return Math.abs(dimensionWidth  - dimension1) + Math.abs(dimensionHeight - dimension2) <=
        Math.abs(dimensionWidth - dimensionCheck1) + Math.abs(dimensionHeight - dimensionCheck2)
        ? constant1 : constant2;
  }
  

  /**
   * The result is an int, and the direction vectors in the estimators divide by it.
   */
  private static int distance(p_2 a, p_2 b) {
    return y2.a_2.c(p_2.b(a, b));
  }

  private static void incrementCount(Map<p_2,Integer> pointTransitionCounts, p_2 point) {
    Integer value = pointTransitionCounts.get(point);
    pointTransitionCounts.put(point, value == null ? 1 : value + 1);
  }

  /**
   * A point with a NaN coordinate fails every comparison and counts as outside.
   */
  private boolean isInImage(p_2 point) {
    float height = point.c();
    float width = point.d();
    return height >= 0 && height < imageMatrix.j() && width > 0 && width < imageMatrix.g();
  }

  /**
   * Grid points are module centres, half a module in from each edge. For example, width 20 gives x
   * from 0.5 to 19.5.
   */
  private static b_2 sampleGrid(b_2 image,
                                             p_2 topLeft,
                                             p_2 topRight,
                                             p_2 bottomLeft,
                                             p_2 bottomRight,
                                             int dimensionWidth,
                                             int dimensionHeight) throws j_2 {
    i_2 transform =
        i_2.b();

    return transform.c(image,
                                                               dimensionWidth,
                                                               dimensionHeight,
                                                               0.5f,
                                                               0.5f,
                                                               dimensionWidth - 0.5f,
                                                               0.5f,
                                                               dimensionWidth - 0.5f,
                                                               dimensionHeight - 0.5f,
                                                               0.5f,
                                                               dimensionHeight - 0.5f,
                                                               topLeft.c(),
                                                               topLeft.d(),
                                                               bottomRight.c(),
                                                               bottomRight.d(),
                                                               bottomLeft.c(),
                                                               bottomLeft.d(),
                                                               topRight.c(),
                                                               topRight.d());
  }

  /**
   * This walks a Bresenham line from start and counts colour changes relative to the start pixel.
   * Coordinates are truncated to int, and the end pixel itself is not sampled.
   */
  private TransitionPair scanLine(p_2 start, p_2 end) {

    boolean startValue = imageMatrix.d((int) start.c(), (int) start.d());

    int height1 = (int) start.c();
    int width1 = (int) start.d();
    int height2 = (int) end.c();
    int width2 = (int) end.d();

    // When the d() extent is larger, the axes are swapped so the loop steps along the longer axis.
    // Each read swaps them back.
    boolean steep = Math.abs(width2 - width1) > Math.abs(height2 - height1);
    if (steep) {
      int temp = width1;
      width1 = height1;
      height1 = temp;

      temp = width2;
      width2 = height2;
      height2 = temp;
    }

    int dx = Math.abs(height2 - height1);
    int dy = Math.abs(width2 - width1);

    // Starting the error at -dx/2 makes the minor-axis steps fall at the midpoints.
    int error = -dx / 2;
    int xstep = height1 < height2 ? 1 : -1;
    int ystep = width1 < width2 ? 1 : -1;

    boolean previousValue = startValue;
    int transitions = 0;
    for (int x = height1, y = width1; x != height2; x += xstep) {
      boolean value = steep ? imageMatrix.d(y, x) : imageMatrix.d(x, y);
      if (value != previousValue) {
        transitions++;
        previousValue = value;
      }
      error += dy;
      if (error > 0) {
        // This stops early if the minor axis has already reached its end.
        if (y == width2) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    return new TransitionPair(start, end, transitions);
  }

  private static final class TransitionComparator implements Serializable, Comparator<TransitionPair> {
    @Override
    public int compare(TransitionPair o1, TransitionPair o2) {
      // Plain subtraction is used; transition counts are non-negative, so it cannot overflow in
      // practice.
      return o1.getTransitions() - o2.getTransitions();
    }
  }

  private static final class TransitionPair {

    private final p_2 start;
    private final p_2 end;
    private final int transitions;

    private TransitionPair(p_2 start, p_2 end, int transitions) {
      this.start = start;
      this.end = end;
      this.transitions = transitions;
    }

    p_2 getStart() {
      return start;
    }

    p_2 getEnd() {
      return end;
    }

    int getTransitions() {
      return transitions;
    }

    @Override
    public String toString() {
      return start + "/" + end + "/" + transitions;
    }
  }
}

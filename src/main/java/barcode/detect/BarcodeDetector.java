/*
 * Finds a four-sided code in a binary image and samples its modules into a BitMatrix. detect takes
 * four corner estimates from a WhiteRectangleDetector and uses scanLine to count black/white
 * changes along each side. The two sides with the fewest changes are treated as adjoining edges,
 * and their shared corner and two ends fix three corners; the remaining point is the far corner.
 * Change counts toward the far corner give the grid size, an estimateAlignment method moves the
 * far corner about one module outward, and sampleGrid maps the four corners onto the grid.
 */
package barcode.detect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/** 
 * <p>Detects a two-dimensional barcode in an image by locating its corners and
 * sampling its module grid, even if the code is rotated or skewed.</p>
 */
public final class BarcodeDetector {

  private final BitMatrix imageMatrix;
  private final WhiteRectangleDetector cornerDetector;

  /**
   * Building the WhiteRectangleDetector here means an image it rejects fails at construction with
   * NotFoundException, before detect is called.
   */
  public BarcodeDetector(BitMatrix image) throws NotFoundException {
    this.imageMatrix = image;
    this.cornerDetector = new WhiteRectangleDetector(image);
  }

  /** 
   * <p>Locates the code in the image and samples its grid.</p>
   *
   * @return the sampled bits together with the four corner points
   * @throws NotFoundException if the corners of the code cannot be determined
   */
  public DetectorResult detect() throws NotFoundException {

    // The four points are used only by index; the scans below pair 0-1, 0-2, 1-3 and 2-3 as the
    // sides.
    ResultPoint[] cornerPoints = cornerDetector.detect();

    ResultPoint topLeft = cornerPoints[0];
    ResultPoint topRight = cornerPoints[1];
    ResultPoint bottomLeft = cornerPoints[2];
    ResultPoint bottomRight = cornerPoints[3];

    List<TransitionPair> transitions = new ArrayList<TransitionPair>(4);
    transitions.add(scanLine(topLeft, topRight));
    transitions.add(scanLine(topLeft, bottomLeft));
    transitions.add(scanLine(topRight, bottomRight));
    transitions.add(scanLine(bottomLeft, bottomRight));
    // Sorting is ascending by change count, so entries 0 and 1 are the two sides with the fewest
    // changes; Collections.sort is stable, so equal counts keep the order they were added in.
    Collections.sort(transitions, new TransitionComparator());

    TransitionPair firstTransitions = transitions.get(0);
    TransitionPair lastTransitions = transitions.get(1);

    // The corner shared by the two low-transition sides is counted twice and their other two ends
    // once each. This relies on the same ResultPoint instances being passed in from cornerPoints.
    Map<ResultPoint,Integer> pointTransitionCounts = new HashMap<ResultPoint,Integer>();
    incrementCount(pointTransitionCounts, firstTransitions.getStart());
    incrementCount(pointTransitionCounts, firstTransitions.getEnd());
    incrementCount(pointTransitionCounts, lastTransitions.getStart());
    incrementCount(pointTransitionCounts, lastTransitions.getEnd());

    ResultPoint origin = null;
    ResultPoint lineEnd = null;
    ResultPoint constantEnd = null;
    // The count-2 point becomes constantEnd. The other two are taken in HashMap iteration order,
    // which is unspecified, so ResultPoint.e below sets their final roles.
    for (Map.Entry<ResultPoint,Integer> pointEntry : pointTransitionCounts.entrySet()) {
      ResultPoint point = pointEntry.getKey();
      Integer value = pointEntry.getValue();
      if (value == 2) {
        constantEnd = point;
      } else if (lineEnd == null) {
        lineEnd = point;
      } else {
        origin = point;
      }
    }

    // When the two quietest sides are opposite each other, every corner is counted once,
    // constantEnd stays null and detection fails here.
    if (lineEnd == null || constantEnd == null || origin == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint[] corners = new ResultPoint[] { lineEnd, constantEnd, origin };
    // Roles are read back from the array positions after ResultPoint.orderBestPatterns(corners), so their order before the
    // call does not matter.
    ResultPoint.orderBestPatterns(corners);
    // orderBestPatterns puts the point opposite the longest pairwise distance in the middle slot
    // and orders the outer two by the sign of a cross product.
    origin = corners[0];
    constantEnd = corners[1];
    lineEnd = corners[2];
    ResultPoint unconstantEnd;
    // The far corner is the one of the four points missing from the map; the checks run in index
    // order and fall back to index 3.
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
    // Each estimate rounds the count up to even and adds 2: 13 changes become 14 and then 16,
    // while 12 becomes 14.
    int dimensionTop = lineEndToUnconstantEnd;
    if ((dimensionTop & 0x01) == 1) {
      dimensionTop++;
    }
    dimensionTop += 2;
    int dimensionRight = originToUnconstantEnd;
    if ((dimensionRight & 0x01) == 1) {
      dimensionRight++;
    }
    dimensionRight += 2;
    BitMatrix bits;
    ResultPoint correctedTopRight;
    // Neither side may be 1.75 times the other or more: 16 by 24 passes with 64 < 168 and 96 <
    // 112, while 16 by 32 fails 128 < 112 and takes the rectangular branch.
    if (dimensionTop * 4 < dimensionRight * 7 && dimensionRight * 4 < dimensionTop * 7) {
      // The square case corrects the far corner using the smaller estimate as the module count per
      // side.
      correctedTopRight = estimateAlignment(constantEnd, origin, lineEnd, unconstantEnd,
          Math.min(dimensionRight, dimensionTop));
      if (correctedTopRight != null) {
        unconstantEnd = correctedTopRight;
      }
      // Counts are taken again toward the moved corner, and the larger one plus one is rounded up
      // to even: 13 gives 14 and 14 gives 16. That single size is used for both axes.
      int corr = Math.max(scanLine(lineEnd, unconstantEnd).getTransitions(),
          scanLine(origin, unconstantEnd).getTransitions()) + 1;
      if ((corr & 0x01) == 1) {
        corr++;
      }
      bits = sampleGrid(imageMatrix, lineEnd, constantEnd, origin, unconstantEnd, corr, corr);
    } else {
      // The width is the count from lineEnd to the far corner and the height is the count from
      // origin to it, which matches the rescans done inside estimateAlignmentSkewed.
      correctedTopRight = estimateAlignmentSkewed(constantEnd, origin, lineEnd, unconstantEnd,
          dimensionTop, dimensionRight);
      if (correctedTopRight != null) {
        unconstantEnd = correctedTopRight;
      }
      // The fresh counts here are only rounded up to even, with no 2 added, and width and height
      // stay separate.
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

    return new DetectorResult(bits, new ResultPoint[] { lineEnd, constantEnd, origin, unconstantEnd });
  }

  /**
   * Estimates a corrected position for corner d from two candidates; returns
   * null if neither candidate lies inside the image.
   */
  private ResultPoint estimateAlignment(ResultPoint a, ResultPoint b, ResultPoint c, ResultPoint d, int dimension) {
    ResultPoint constant1;
    {
      // One module length is the a-b side divided by dimension; for example, 160 pixels over 16
      // gives 10.
      float dimensionCheckXLength = (float) distance(a, b) / (float) dimension;
      int constant1Length = distance(c, d);
      // This is the unit vector from c toward d, so constant1 is d pushed one module further along
      // the c-d line.
      float constant1dx = (d.getX() - c.getX()) / constant1Length;
      float constant1dy = (d.getY() - c.getY()) / constant1Length;
      constant1 = new ResultPoint(d.getX() + constant1dx * dimensionCheckXLength,
          d.getY() + constant1dy * dimensionCheckXLength);
    }

    ResultPoint constant2;
    {
      // In the same way, constant2 is d pushed one module along the b-d line, with the a-c side
      // setting the module length.
      float dimension2CheckXLength = (float) distance(a, c) / (float) dimension;
      int constant2Length = distance(b, d);
      float constant2dx = (d.getX() - b.getX()) / constant2Length;
      float constant2dy = (d.getY() - b.getY()) / constant2Length;
      constant2 = new ResultPoint(d.getX() + constant2dx * dimension2CheckXLength,
          d.getY() + constant2dy * dimension2CheckXLength);
    }

    // A candidate outside the image is never scanned; when both are outside, null tells the caller
    // to keep its corner.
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
    // The candidate whose edges from c and from b have closer change counts wins, and ties go to
    // constant1: counts 14 and 16 differ by 2, while 15 and 15 differ by 0.
    return Math.abs(dimension1 - dimension2) <= Math.abs(dimensionCheck1 - dimensionCheck2) ? constant1 : constant2;
  }

  /**
   * Works like estimateAlignment but scales the two steps by separate width and height. It keeps
   * the candidate whose rescanned counts are closest in total to those sizes: with 16 by 32,
   * counts 16 and 30 score 2 and beat 14 and 33, which score 3.
   */
  private ResultPoint estimateAlignmentSkewed(ResultPoint a, ResultPoint b, ResultPoint c, ResultPoint d, int dimensionWidth, int dimensionHeight) {
    ResultPoint constant1;
    {
      float dimensionCheckXLength = (float) distance(a, b) / dimensionWidth;
      int constant1Length = distance(c, d);
      float constant1dx = (d.getX() - c.getX()) / constant1Length;
      float constant1dy = (d.getY() - c.getY()) / constant1Length;
      constant1 = new ResultPoint(d.getX() + constant1dx * dimensionCheckXLength,
          d.getY() + constant1dy * dimensionCheckXLength);
    }

    ResultPoint constant2;
    {
      float dimension2CheckYLength = (float) distance(a, c) / dimensionHeight;
      int constant2Length = distance(b, d);
      float constant2dx = (d.getX() - b.getX()) / constant2Length;
      float constant2dy = (d.getY() - b.getY()) / constant2Length;
      constant2 = new ResultPoint(d.getX() + constant2dx * dimension2CheckYLength,
          d.getY() + constant2dy * dimension2CheckYLength);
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

    return Math.abs(dimensionWidth  - dimension1) + Math.abs(dimensionHeight - dimension2) <=
        Math.abs(dimensionWidth - dimensionCheck1) + Math.abs(dimensionHeight - dimensionCheck2)
        ? constant1 : constant2;
  }
  

  /**
   * Returns the pixel distance rounded to an int, so the direction vectors above are divided by a
   * rounded length.
   */
  private static int distance(ResultPoint a, ResultPoint b) {
    return MathUtils.round(ResultPoint.distance(a, b));
  }

  private static void incrementCount(Map<ResultPoint,Integer> pointTransitionCounts, ResultPoint point) {
    Integer value = pointTransitionCounts.get(point);
    pointTransitionCounts.put(point, value == null ? 1 : value + 1);
  }

  /**
   * Accepts x from 0 inclusive and y strictly above 0, each below the matrix width or height.
   */
  private boolean isInImage(ResultPoint point) {
    float x = point.getX();
    float y = point.getY();
    return x >= 0 && x < imageMatrix.getWidth() && y > 0 && y < imageMatrix.getHeight();
  }

  /**
   * Module centres sit at half-unit offsets. Grid (0.5, 0.5) maps to topLeft, (w-0.5, 0.5) to
   * bottomRight, (w-0.5, h-0.5) to bottomLeft and (0.5, h-0.5) to topRight.
   */
  private static BitMatrix sampleGrid(BitMatrix image,
                                             ResultPoint topLeft,
                                             ResultPoint topRight,
                                             ResultPoint bottomLeft,
                                             ResultPoint bottomRight,
                                             int dimensionWidth,
                                             int dimensionHeight) throws NotFoundException {
    GridSampler sampler =
        GridSampler.getInstance();

    return sampler.sampleGrid(image,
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
                                                               topLeft.getX(),
                                                               topLeft.getY(),
                                                               bottomRight.getX(),
                                                               bottomRight.getY(),
                                                               bottomLeft.getX(),
                                                               bottomLeft.getY(),
                                                               topRight.getX(),
                                                               topRight.getY());
  }

  /**
   * Walks a Bresenham line between the truncated coordinates and counts value changes relative to
   * the start pixel; the end pixel is never read. From (0,0) to (4,2) it visits (0,0), (1,0),
   * (2,1) and (3,1).
   */
  private TransitionPair scanLine(ResultPoint start, ResultPoint end) {

    boolean startValue = imageMatrix.get((int) start.getX(), (int) start.getY());

    int fromX = (int) start.getX();
    int fromY = (int) start.getY();
    int toX = (int) end.getX();
    int toY = (int) end.getY();

    // When the y extent is larger, the axes are swapped so the loop steps along the longer axis.
    // Each read swaps them back.
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromY;
      fromY = fromX;
      fromX = temp;

      temp = toY;
      toY = toX;
      toX = temp;
    }

    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);

    // Starting the error at minus half of dx makes the minor axis step near the middle of each
    // run, as in the trace above.
    int error = -dx / 2;
    int xstep = fromX < toX ? 1 : -1;
    int ystep = fromY < toY ? 1 : -1;

    boolean previousValue = startValue;
    int transitions = 0;
    for (int x = fromX, y = fromY; x != toX; x += xstep) {
      boolean value = steep ? imageMatrix.get(y, x) : imageMatrix.get(x, y);
      if (value != previousValue) {
        transitions++;
        previousValue = value;
      }
      error += dy;
      if (error > 0) {
        if (y == toY) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    return new TransitionPair(start, end, transitions);
  }

  /**
   * Orders pairs by ascending change count; counts are never negative, so the subtraction cannot
   * overflow.
   */
  private static final class TransitionComparator implements Serializable, Comparator<TransitionPair> {
    @Override
    public int compare(TransitionPair o1, TransitionPair o2) {
      return o1.getTransitions() - o2.getTransitions();
    }
  }

  /**
   * Holds the result of one scanLine call: the two endpoint objects as passed in and the number of
   * changes between them.
   */
  private static final class TransitionPair {

    private final ResultPoint start;
    private final ResultPoint end;
    private final int transitions;

    private TransitionPair(ResultPoint start, ResultPoint end, int transitions) {
      this.start = start;
      this.end = end;
      this.transitions = transitions;
    }

    ResultPoint getStart() {
      return start;
    }

    ResultPoint getEnd() {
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

package app.imageproc;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

/**
 * Local thresholding binarizer: a black point is estimated for every 8x8 block of pixels, and each
 * block is then thresholded against the average black point of the 5x5 blocks around it.
 * Images smaller than 40 pixels in either dimension fall back to the superclass.
 */
public final class HybridBinarizer extends GlobalHistogramBinarizer {
  
  /**
   * Built on the first getBlackMatrix() call and returned on every later one, so callers share one
   * instance.
   */
  private BitMatrix matrix;
  
  public HybridBinarizer(LuminanceSource source) {
    super(source);
  }
  
  /**
   * Calculates the final BitMatrix once for all requests.
   */
  @Override
  public BitMatrix getBlackMatrix() throws NotFoundException {
    // Later calls return the cached matrix; no recomputation happens even if the luminance source
    // changed.
    if (matrix != null) {
      return matrix;
    }
    LuminanceSource source = getLuminanceSource();
    int width = source.getWidth();
    int height = source.getHeight();
    // The 5x5 block window needs at least 5 blocks of 8 pixels, i.e. 40 pixels, in each direction.
    // With fewer, the clamp in binarizeBlocks could not keep the window inside the grid.
    if (width >= 40 && height >= 40) {
      byte[] luminances = source.getMatrix();
      // Ceiling division by 8: a width of 45 gives 5 full blocks plus one partial block, so 6.
      int subWidth = width >> 3;
      if ((width & 0x07) != 0) {
        subWidth++;
      }
      int subHeight = height >> 3;
      if ((height & 0x07) != 0) {
        subHeight++;
      }
      int[][] blackPoints = calculateBlackPoints(luminances, subWidth, subHeight, width, height);
      
      BitMatrix newMatrix = new BitMatrix(width, height);
      binarizeBlocks(luminances, subWidth, subHeight, width, height, blackPoints, newMatrix);
      matrix = newMatrix;
    } else {
      // If the image is too small, fall back to the global histogram approach.
      matrix = super.getBlackMatrix();
    }
    return matrix;
  }
  
  /**
   * Calculates a single black point for each 8x8 block of pixels and saves it away.
   */
  private static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height) {
    // The last, partial block is shifted back so it ends at the image edge and overlaps its
    // neighbour. With width 45, block 5 would start at 40 and is moved to 37, so every block reads
    // exactly 8x8 pixels.
    int maxYOffset = height - 8;
    int maxXOffset = width - 8;
    int[][] blackPoints = new int[subHeight][subWidth];
    for (int y = 0; y < subHeight; y++) {
      int yoffset = y << 3;
      if (yoffset > maxYOffset) {
        yoffset = maxYOffset;
      }
      for (int x = 0; x < subWidth; x++) {
        int xoffset = x << 3;
        if (xoffset > maxXOffset) {
          xoffset = maxXOffset;
        }
        int sum = 0;
        int min = 0xFF;
        int max = 0;
        // Once max - min exceeds 24, min and max are no longer needed, because only the
        // low-contrast branch reads them. The remaining rows then only add to the sum. The inner
        // loop moves yy and offset to the end, so this row loop also exits.
        for (int yy = 0, offset = yoffset * width + xoffset; yy < 8; yy++, offset += width) {
        	// unrolling: 1st time around?
          int pixel = luminances[offset] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 2nd time around?
          pixel = luminances[offset + 1] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 3rd time around?
          pixel = luminances[offset + 2] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 4th time around?
          pixel = luminances[offset + 3] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 5th time around?
          pixel = luminances[offset + 4] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 6th time around?
          pixel = luminances[offset + 5] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 7th time around?
          pixel = luminances[offset + 6] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
          // unrolling: 8th time around?
          pixel = luminances[offset + 7] & 0xFF;
          sum += pixel;
          if (pixel < min) {
            min = pixel;
          }
          if (pixel > max) {
            max = pixel;
          }
   
          // short-circuit min/max tests once dynamic range is met
          if (max - min > 24) {
            // finish the rest of the rows quickly
            for (yy += 1, offset += width; yy < 8; yy++, offset += width) {
              sum += luminances[offset] & 0xFF;               
              sum += luminances[offset + 1] & 0xFF;
              sum += luminances[offset + 2] & 0xFF;
              sum += luminances[offset + 3] & 0xFF;
              sum += luminances[offset + 4] & 0xFF;
              sum += luminances[offset + 5] & 0xFF;
              sum += luminances[offset + 6] & 0xFF;
              sum += luminances[offset + 7] & 0xFF;
            }
          }
        }

        
        // The default estimate is the average of the values in the block.
        // >> 6 == (sum / 64)
        int average = sum >> 6;
        // 24 is the contrast limit that divides uniform blocks from blocks with real black/white
        // content.
        if (max - min <= 24) {
          // If variation within the block is low, assume this is a block with only light or only
          // dark pixels. In that case we do not want to use the average, as it would divide this
          // low contrast area into black and white pixels, essentially creating data out of noise.
          //
          // The default assumption is that the block is light/background. Since no estimate for
          // the level of dark pixels exists locally, use half the min for the block.
          average = min / 2;
          
          if (y > 0 && x > 0) {
            // Correct the "white background" assumption for blocks that have neighbors by comparing
            // the pixels in this block to the previously calculated black points.
        	  int avg=blackPoints[y-1][x]+blackPoints[y][x-1]*2+blackPoints[y-1][x-1];
        	  // Weights 1 + 2 + 1 add up to 4, so >> 2 gives the weighted mean. For example, above
        	  // 40, left 60 and above-left 40 give 200 >> 2 = 50; a block whose min is below 50
        	  // takes 50.
        	  avg=avg>>2;
        	  if(min<avg){
        		  average=avg;
        	  }
          }
        }
        blackPoints[y][x] = average;
      }
    }
    return blackPoints;
  }
  
  /**
   * For each block in the image, calculate the average black point using a 5x5 grid
   * of the blocks around it. Also handles the corner cases (fractional blocks are computed based
   * on the last pixels in the row/column which are also used in the previous block).
   */
  private static void binarizeBlocks(byte[] luminances, int subWidth, int subHeight, int width, int height,
      int[][] blackPoints, BitMatrix matrix) {
    int maxYOffset = height - 8;
    int maxXOffset = width - 8;
    for (int y = 0; y < subHeight; y++) {
      int yoffset = y << 3;
      if (yoffset > maxYOffset) {
        yoffset = maxYOffset;
      }
      // Edge blocks reuse the window of the nearest interior block, centred at 2 or at subHeight -
      // 3. This relies on subHeight >= 5, which the 40-pixel check guarantees.
      int top = clamp(y, 2, subHeight - 3);
      for (int x = 0; x < subWidth; x++) {
        int xoffset = x << 3;
        if (xoffset > maxXOffset) {
          xoffset = maxXOffset;
        }
        int left = clamp(x, 2, subWidth - 3);
        int sum = 0;
        for (int z = -2; z <= 2; z++) {
          int[] blackRow = blackPoints[top + z];
          sum += blackRow[left - 2];
          sum += blackRow[left - 1];
          sum += blackRow[left];
          sum += blackRow[left + 1];
          sum += blackRow[left + 2];
        }
        // The sum covers exactly 25 block black points.
        int average = sum / 25;
        fillBlockBits(luminances, xoffset, yoffset, average, width, matrix);
      }
    }
  }
  
  private static int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
  
  /**
   * Takes an 8x8 block of the image and a target threshold, and sets the bits of the
   * BitMatrix for every pixel of the block that is not brighter than the threshold.
   */
  private static void fillBlockBits(byte[] luminances, int xoffset, int yoffset, int threshold,
      int stride, BitMatrix matrix) {
    // stride is the full image width, so offset steps one pixel row per iteration.
    int offset = yoffset * stride + xoffset;
    for (int y = 0; y < 8; y++, offset += stride) {
      // The comparison is <=, so a pixel equal to the threshold is set as black.
      if ((luminances[offset] & 0xFF) <= threshold) {
        matrix.set(xoffset, y + yoffset);
      }
      if ((luminances[offset + 1] & 0xFF) <= threshold) {
          matrix.set(xoffset + 1, y + yoffset);
      }
      if ((luminances[offset + 2] & 0xFF) <= threshold) {
          matrix.set(xoffset + 2, y + yoffset);
      }
      if ((luminances[offset + 3] & 0xFF) <= threshold) {
          matrix.set(xoffset + 3, y + yoffset);
      }
      if ((luminances[offset + 4] & 0xFF) <= threshold) {
          matrix.set(xoffset + 4, y + yoffset);
      }
      if ((luminances[offset + 5] & 0xFF) <= threshold) {
          matrix.set(xoffset + 5, y + yoffset);
      }
      if ((luminances[offset + 6] & 0xFF) <= threshold) {
          matrix.set(xoffset + 6, y + yoffset);
      }
      if ((luminances[offset + 7] & 0xFF) <= threshold) {
          matrix.set(xoffset + 7, y + yoffset);
      }
    }
  }

  @Override
  public Binarizer createBinarizer(LuminanceSource source) {
    // Each source gets a new instance with its own cached matrix.
    return new HybridBinarizer(source);
  }
  
}

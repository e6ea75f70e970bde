/*
 * Feeds ZXing binarizers synthetic grayscale images and compares the resulting BitMatrix with the
 * expected dark pixels. source writes an image function into the luminance plane of a YUV buffer,
 * and darkWhere builds the expected matrix from a mask. The tests cover uneven lighting, flat
 * blocks and an image narrower than 40 pixels.
 */
package app.imageproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

import java.util.function.IntBinaryOperator;

import org.junit.Test;

public class HybridBinarizerTest {

    /**
     * Alternates 2 by 2 pixel cells: (0,0) and (2,2) are dark, while (2,0) and (0,2) are light.
     */
    private static boolean checker(int x, int y) {
        return ((x >> 1) + (y >> 1)) % 2 == 0;
    }

    /** Light fading left to right, dark cells 86 below it: dark at the left is lighter than light at the right. */
    private static final IntBinaryOperator UNEVEN = (x, y) -> 250 - 2 * x - (checker(x, y) ? 86 : 0);

    private static LuminanceSource source(int width, int height, IntBinaryOperator image) {
        // The buffer holds width times height luminance bytes plus half as many again for chroma,
        // which stays zero; 48 by 48 gives 3456 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // Pixel i lies at column i % width and row i / width; the images here stay within 70
            // to 250, read back as unsigned luminance.
            yuv[i] = (byte) image.applyAsInt(i % width, i / width);
        }
        return new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
    }

    private static BitMatrix darkWhere(int size, IntBinaryOperator dark) {
        BitMatrix matrix = new BitMatrix(size, size);
        for (int i = 0; i < size * size; i++) {
            if (dark.applyAsInt(i % size, i / size) != 0) {
                matrix.set(i % size, i / size);
            }
        }
        return matrix;
    }

    @Test
    public void setsTheDarkPixelsUnderUnevenLightOncePerBinarizer() throws Exception {
        // At x = 0 a dark pixel is 250 - 86 = 164, while at x = 47 a light one is 250 - 94 = 156,
        // so no single global threshold yields this checkerboard.
        BitMatrix expected = darkWhere(48, (x, y) -> checker(x, y) ? 1 : 0);
        HybridBinarizer binarizer = new HybridBinarizer(source(48, 48, UNEVEN));

        BitMatrix matrix = binarizer.getBlackMatrix();
        assertEquals(expected, matrix);
        // The matrix is computed once, and the same object is returned on the second call.
        assertSame(matrix, binarizer.getBlackMatrix());
        Binarizer fresh = binarizer.createBinarizer(source(48, 48, UNEVEN));
        // createBinarizer gives a new binarizer for the new source, with its own matrix that
        // equals the first.
        assertNotSame(matrix, fresh.getBlackMatrix());
        assertEquals(expected, fresh.getBlackMatrix());
    }

    @Test
    public void flatBlocksAreLightUnlessDarkerThanTheirNeighboursBlackPoint() throws Exception {
        // Flat light blocks stay white; flat dark blocks take the neighbours' black point and turn black.
        IntBinaryOperator corner = (x, y) -> x < 8 || y < 8 ? 200 : 60;

        // The light 200 band covers the left and top eight pixels; every pixel from (8,8) onward
        // is 60 and is expected set.
        assertEquals(darkWhere(40, (x, y) -> x >= 8 && y >= 8 ? 1 : 0),
                new HybridBinarizer(source(40, 40, corner)).getBlackMatrix());
    }

    @Test
    public void narrowerThan40PixelsUsesTheGlobalHistogram() throws Exception {
        // 39 columns is one short of the 40 needed for the hybrid method, so the result must equal
        // the global histogram binarizer's.
        LuminanceSource narrow = source(39, 48, UNEVEN);

        assertEquals(new GlobalHistogramBinarizer(narrow).getBlackMatrix(),
                new HybridBinarizer(narrow).getBlackMatrix());
    }
}

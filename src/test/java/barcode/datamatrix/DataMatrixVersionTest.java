/*
 * Checks DataMatrixVersion.find, which maps a symbol's row and column counts to its version. It
 * handles square sizes and rectangular ones such as 8 by 18, and throws FormatException for sizes
 * not in its table.
 */
package barcode.datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.FormatException;

import org.junit.Test;

public class DataMatrixVersionTest {

    @Test
    public void findsVersionsBySizeWithTheirTotalCodewords() throws Exception {
        DataMatrixVersion first = DataMatrixVersion.find(10, 10);
        assertEquals(1, first.getVersionNumber());
        assertEquals(8, first.getTotalCodewords());
        DataMatrixVersion largest = DataMatrixVersion.find(144, 144);
        assertEquals(24, largest.getVersionNumber());
        assertEquals(2178, largest.getTotalCodewords());
        assertEquals(25, DataMatrixVersion.find(8, 18).getVersionNumber());
    }

    @Test
    public void oddOrUnknownOrSwappedSizesThrow() {
        // 11 by 11 and 10 by 9 have odd sides, 30 by 30 is even but not a listed square size, and
        // 18 by 8 is 8 by 18 with rows and columns swapped.
        int[][] sizes = {{11, 11}, {10, 9}, {30, 30}, {18, 8}};
        for (int[] size : sizes) {
            try {
                DataMatrixVersion.find(size[0], size[1]);
                fail(size[0] + "x" + size[1]);
            } catch (FormatException expected) {
            }
        }
    }

    @Test
    public void tableIsInVersionOrder() throws Exception {
        // Spot checks across the table: squares run up to version 24 at 144 by 144, and rectangles
        // continue from 25.
        int[][] cases = {{26, 26, 9}, {32, 32, 10}, {52, 52, 15}, {64, 64, 16}, {8, 32, 26}, {16, 48, 30}};
        for (int[] c : cases) {
            assertEquals(c[2], DataMatrixVersion.find(c[0], c[1]).getVersionNumber());
        }
    }
}

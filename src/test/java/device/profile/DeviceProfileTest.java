package device.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.FormatException;

import org.junit.Test;

public class DeviceProfileTest {

    @Test
    public void findsProfilesBySizeWithTheirCost() throws Exception {
        DeviceProfile first = DeviceProfile.find(10, 10);
        assertEquals(1, first.getIndex());
        assertEquals(8, first.getCost());
        DeviceProfile largest = DeviceProfile.find(144, 144);
        assertEquals(24, largest.getIndex());
        assertEquals(2178, largest.getCost());
        assertEquals(25, DeviceProfile.find(8, 18).getIndex());
    }

    @Test
    public void oddOrUnknownOrSwappedSizesThrow() {
        int[][] sizes = {{11, 11}, {10, 9}, {30, 30}, {18, 8}};
        for (int[] size : sizes) {
            try {
                DeviceProfile.find(size[0], size[1]);
                fail(size[0] + "x" + size[1]);
            } catch (FormatException expected) {
            }
        }
    }

    @Test
    public void tableIsInIndexOrder() throws Exception {
        int[][] cases = {{26, 26, 9}, {32, 32, 10}, {52, 52, 15}, {64, 64, 16}, {8, 32, 26}, {16, 48, 30}};
        for (int[] c : cases) {
            assertEquals(c[2], DeviceProfile.find(c[0], c[1]).getIndex());
        }
    }
}

/*
 * Checks the filter's centre cancellation on generated stereo tones. A tone with equal channels
 * must nearly vanish at 44100 Hz, and one with opposite channels must grow. Any other rate, or a
 * disabled filter, must return the input bytes unchanged.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioFilterTest {

    /** 0.1 s of a 1 kHz tone, 16-bit stereo, with the right channel scaled by right. */
    private static byte[] tone(int right) {
        // 4410 frames of 4 bytes each (two little-endian shorts) make 0.1 s at 44100 Hz; a 1000 Hz
        // sine takes 44.1 samples per cycle.
        ByteBuffer pcm = ByteBuffer.allocate(4410 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4410; i++) {
            short left = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
            pcm.putShort(left).putShort((short) (left * right));
        }
        return pcm.array();
    }

    /** The energy of the left channel over the second half, where the filter has settled. */
    private static double energy(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        // Absolute reads: starting at byte 8820 of 17640 and stepping 4 lands on each frame's left
        // short.
        for (int i = pcm.length / 2; i < pcm.length; i += 4) {
            sum += Math.pow(samples.getShort(i), 2);
        }
        return sum;
    }

    @Test
    public void cancelsTheCentreOnlyAt44100() {
        AudioFilter filter = new AudioFilter();
        filter.setEnabled(true);
        filter.reset(true);
        byte[] centre = tone(1);
        byte[] sides = tone(-1);
        assertArrayEquals(centre, filter.process(centre, 0, centre.length, 48000, 2));
        // The filter is not reset between these calls, so each process call continues from the
        // state the previous one left.
        assertTrue(energy(filter.process(centre, 0, centre.length, 44100, 2)) < energy(centre) / 1000);
        assertTrue(energy(filter.process(sides, 0, sides.length, 44100, 2)) > energy(sides));

        filter.setEnabled(false);
        filter.reset(true);
        assertArrayEquals(centre, filter.process(centre, 0, centre.length, 44100, 2));
    }
}

package app.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioMathTest {

    @Test
    public void curvesVolumeAndMeasuresLevels() {
        // Inputs are clamped to [0, 1], and the curve is x^1.75 in between.
        assertEquals(0, AudioMath.applyCurve(-.5f), 0);
        assertEquals(Math.pow(.5, 1.75), AudioMath.applyCurve(.5f), 1e-6);
        assertEquals(1, AudioMath.applyCurve(2), 0);

        AudioMath.RmsWindow window = new AudioMath.RmsWindow(2);
        // At 8 samples per second, a block of 4 samples lasts half a second.
        window.setSampleRate(8);
        for (int i = 0; i < 4; i++) {
            window.addSample(0, .5f);
            window.addSample(1, -.25f);
        }
        window.advance(4);
        // A block counts once it leaves the window, as the track plays what was queued before it.
        assertEquals(0, window.computeRms(0), 0);
        window.advance(4);
        // The RMS of a constant block is its magnitude, so -0.25 gives 0.25.
        assertEquals(.5f, window.computeRms(0), 1e-6f);
        assertEquals(.25f, window.computeRms(1), 1e-6f);
        // A silent block: the level falls by 1 - e^(-6 * 4 / 8) of the way.
        window.advance(4);
        assertEquals(.5 * Math.exp(-3), window.computeRms(0), 1e-6);
    }
}

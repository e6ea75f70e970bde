/*
 * Audio level helpers: a power curve for a volume, and RmsWindow, which collects squared samples
 * per channel in a ring of blocks and reports an RMS level that rises at once but decays smoothly.
 * A caller calls addSample for each sample of a block, then advance with the block's frame count,
 * then reads computeRms. Reading marks the totals, so the next advance starts them afresh.
 */
package app.audio;

import java.util.Arrays;

public class AudioMath {
    /**
     * Y = X ^ 1.75, clamped to [0, 1].
     */
    public static float applyCurve(float volume) {
        if (volume <= 0.0f) {
            return 0.0f;
        } else if (volume >= 1.0f) {
            return 1.0f;
        } else {
            return (float) Math.pow(volume, 1.75);
        }
    }

    /**
     * Per-channel RMS over a ring of blocks, with a smoothed fall-off.
     */
    public static class RmsWindow {
        /**
         * Blocks per channel in the ring. Channel ch's slots start at windowSize * ch in counts
         * and sums.
         */
        private int windowSize    = 0;
        private int position    = 0;
        private int[] counts = null;
        private float[] sums     = null;
        // Set once the totals have been read; the next advance starts them anew.
        private boolean dirty      = false;

        private float sampleRate = 44100.0f;
        private final int[] framesPerChannel = new int[2];
        private final float[] sumPerChannel = new float[2];
        private final float[] smoothedRmsPerChannel = new float[2];

        RmsWindow(int windowSize) {
            this.windowSize = windowSize <= 0 ? 1 : windowSize;
            counts = new int[2 * this.windowSize];
            sums     = new float[2 * this.windowSize];
            reset();
        }

        public int channelCount() { return 2; }
        public void reset() {
            position = 0;
            Arrays.fill(counts, 0);
            Arrays.fill(sums, 0f);
            for (int ch = 0; ch < 2; ch++) {
                framesPerChannel[ch] = 0;
                sumPerChannel[ch] = 0f;
                smoothedRmsPerChannel[ch] = 0f;
            }
        }
        public void setSampleRate(float sampleRate) {
            if (sampleRate <= 0) return;
            reset();
            this.sampleRate = sampleRate;
        }

        /**
         * Channel 2 and above, and a channel with no folded frames, return 0. A falling level
         * moves toward the new value by alpha = 1 - exp(-6 * frames / sampleRate), so 4410 frames
         * at 44100 Hz give alpha ≈ 0.45. Reading either channel sets dirty, which restarts both
         * channels' totals at the next advance.
         */
        float computeRms(int ch) {
            float rms = 0f;
            if (ch >= 2) return rms;
            if (framesPerChannel[ch] > 0) {
                rms = (float) Math.sqrt(sumPerChannel[ch] / framesPerChannel[ch]);
                if (rms < smoothedRmsPerChannel[ch]) {
                    // Let a falling level decay exponentially instead of dropping at once.
                    final float alpha = (float) (1f - Math.exp(framesPerChannel[ch] / sampleRate * -6f));
                    smoothedRmsPerChannel[ch] = smoothedRmsPerChannel[ch] + alpha * (rms - smoothedRmsPerChannel[ch]);
                    rms = smoothedRmsPerChannel[ch];
                    rms = Math.max(0f, rms);
                } else {
                    smoothedRmsPerChannel[ch] = rms;
                }

                dirty = true;
            }

            return rms;
        }

        public void addSample(int ch, float sample) {
            if (ch >= 2) return;
            sums[windowSize * ch + position] += sample * sample;
        }

        /**
         * A block joins the totals only when the ring returns to it. With windowSize 3, the block
         * filled at position 0 is added on the third advance after it; with windowSize 1, it is
         * added by the same advance.
         */
        void advance(int framesPerChannel) {
            // Record the frame count of the current block, then move on and fold
            // the oldest block into the running totals.
            for (int ch = 0; ch < 2; ch++) {
                counts[windowSize * ch + position] = framesPerChannel;
            }
            if (++position >= windowSize) position = 0;
            for (int ch = 0; ch < 2; ch++) {
                if (dirty) {
                    this.framesPerChannel[ch] = 0;
                    sumPerChannel[ch] = 0f;
                }
                this.framesPerChannel[ch] += counts[windowSize * ch + position];
                sumPerChannel[ch] += sums[windowSize * ch + position];
                counts[windowSize * ch + position] = 0;
                sums[windowSize * ch + position] = 0f;
            }

            dirty = false;
        }
    }
}

/*
 * Plays decoded samples unchanged through SamplePlayer, with empty playback, release and format
 * hooks. Balance values outside -2400 to 2400 and rates outside 0.5 to 2 are ignored and the
 * previous setting is kept; NaN also fails these checks.
 */
package app.audio;

import android.content.Context;
import android.media.MediaFormat;

public class SpeedPitchProcessor extends SamplePlayer {
    public SpeedPitchProcessor(Context context) {
        super(context);
    }

    @Override
    public void setBalance(float balance) {
        if (-2400 <= balance && balance <= 2400) {
            super.setBalance(balance);
        }
    }

    @Override
    protected int readSamples(byte[] target, int offset, int size) {
        return readDecodedData(target, offset, size);
    }

    @Override
    protected void onPlaybackStart() {
    }

    @Override
    protected void onRelease() {
    }

    @Override
    protected void onFormatChanged(MediaFormat format) {
    }

    @Override
    public void setRate(float speed) {
        if (0.5F <= speed && speed <= 2F) {
            super.setRate(speed);
        }
    }
}

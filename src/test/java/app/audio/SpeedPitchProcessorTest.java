/*
 * Drives a SpeedPitchProcessor over one second of silent stereo. Each setter must ignore
 * out-of-range values and keep the last accepted one. getState() changes only when Samples.pull
 * delivers the track's position event, apart from requestStop's immediate step.
 */
package app.audio;

import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SpeedPitchProcessorTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private AudioTrack track;

    @Test
    public void playsWithinItsBounds() throws Exception {
        // 88200 interleaved samples over 2 channels are 44100 frames, one second at 44100 Hz,
        // which gives the duration of 1.
        String path = Samples.write(dir.getRoot(), "s.wav", 44100, 2, ENCODING_PCM_16BIT, new float[88200]);
        // Captures the AudioTrack the player creates once it writes audio, so the test can check
        // it and pull it.
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> track = t);
        SpeedPitchProcessor player = new SpeedPitchProcessor(RuntimeEnvironment.getApplication());
        assertTrue(player.open(path));
        assertEquals(1, player.getDuration(), 0);
        assertEquals(2, track.getChannelCount());

        player.setLoopDuration(-1);
        player.setLoopDuration(.25f);
        assertEquals(.25f, player.getLoopDuration(), 0);
        // 0.9 plus the 0.25 loop runs past the 1 s end and is refused; 0.5 plus 0.25 ends at 0.75
        // and is kept.
        player.setStartPosition(.9f);
        player.setStartPosition(.5f);
        assertEquals(.5f, player.getStartPosition(), 0);
        // Seeks are clamped to the loop from 0.5 to 0.75, so 0.1 becomes 0.5 and 0.9 becomes 0.75.
        player.seekTo(.1f);
        assertEquals(.5f, player.getPosition(), 0);
        player.seekTo(.9f);
        assertEquals(.75f, player.getPosition(), 0);
        // The start no longer fits before the loop, so it goes back to 0.
        player.setLoopDuration(.75f);
        // 0.5 + 0.75 = 1.25, past the 1 s duration.
        assertEquals(0, player.getStartPosition(), 0);
        player.setLoopDuration(0);
        player.setRate(.5f);
        player.setRate(2.5f);
        assertEquals(.5f, player.getRate(), 0);
        player.setBalance(-2400);
        player.setBalance(2401);
        assertEquals(-2400, player.getBalance(), 0);

        player.restart();
        assertEquals(0, player.getState());
        Samples.pull(track);
        assertEquals(2, player.getState());
        player.pause();
        Samples.pull(track);
        assertEquals(3, player.getState());
        player.restart();
        Samples.pull(track);
        assertEquals(2, player.getState());
        // requestStop changes the state at once, but the final 0 only follows the next position
        // event.
        player.requestStop(false);
        assertEquals(1, player.getState());
        Samples.pull(track);
        assertEquals(0, player.getState());

        player.release();
        // release() also empties the player, so the duration reads 0 and the captured track is
        // uninitialized.
        assertEquals(0, player.getDuration(), 0);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}

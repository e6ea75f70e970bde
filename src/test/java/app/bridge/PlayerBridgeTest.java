/*
 * Tests for the "player" bridge over Robolectric's AudioTrack shadow. Each test opens a 2100-frame
 * stereo WAV, then checks the metadata, duration and settings, along with the range rules and
 * status codes. A data listener records the track the bridge writes to and appends every byte it
 * writes, so feedsTheTrack can compare the PCM after Samples.pull(track) and check the end-of-file
 * and stop messages.
 */
package app.bridge;

import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.audio.Samples;
import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Collects the bytes of every write across the test; it is reset before a second playback is
     * measured.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * The track from the most recent write, used to read playback parameters and to pass to
     * Samples.pull.
     */
    private AudioTrack track;
    private PlayerBridge player;
    /**
     * 4200 interleaved values make 2100 stereo frames.
     */
    private float[] samples = new float[4200];
    private String path;

    @Before
    public void open() throws Exception {
        player = Page.bridge(Page.launch(), "player");
        // 2100 frames: 0.5 left, -0.25 right; 2048 of them fill the track before play
        for (int i = 0; i < samples.length; i += 2) {
            samples[i] = .5f;
            samples[i + 1] = -.25f;
        }
        path = Samples.write(dir.getRoot(), "p.wav", 44100, 2, ENCODING_PCM_16BIT, samples);
        // The listener is registered before open, so writes made while filling the track are
        // captured too.
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            track = t;
            written.write(data, 0, data.length);
        });
        assertTrue(player.open(path));
    }

    @Test
    public void controlsTheOpenedFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "LP");
        assertEquals("{\"title\":\"Song\",\"album\":\"LP\",\"artist\":\"\",\"genre\":\"\",\"image\":\"\"}",
                player.getMetaDataForSong());
        // 2100 frames at 44100 Hz is about 0.0476 s.
        assertEquals(2100 / 44100f, player.totaltime(), 1e-6f);
        assertEquals(2, player.channels());
        assertEquals(path, player.file());
        assertEquals("", player.device());
        assertEquals(.5f, player.volume(.5f), 0);
        // An out-of-range volume leaves the setting unchanged and the current 0.5 is returned.
        // Speed 3 and pitch 1300 below behave the same way.
        assertEquals(.5f, player.volume(2), 0);
        assertEquals(1.5f, player.speed(1.5f), 0);
        assertEquals(1.5f, player.speed(3), 0);
        assertEquals(0, player.pitch(), 0);
        assertEquals(-300, player.pitch(-300), 0);
        assertEquals(-300, player.pitch(1300), 0);
        player.ccancel(true);
        assertTrue(player.ccancel());
        player.ccancel(false);
        assertFalse(player.ccancel());

        // Status reads 1 while playing, 2 while paused and 0 once stopped.
        player.play();
        assertEquals(1, player.status());
        player.pause();
        assertEquals(2, player.status());
        // While paused, channel 0 reports the floor of -120.
        assertEquals(-120, player.peakpower(0), 0);
        player.stop();
        // stop posts exactly one message, keyed by the open file.
        assertEquals(asList("player\fstop\f" + path), Page.messages());
        assertEquals(0, player.status());
        // Seeking works while stopped, and time reports the new position.
        player.locate(.02f);
        assertEquals(.02f, player.time(), 1e-6f);
    }

    @Test
    public void feedsTheTrack() throws Exception {
        player.volume(.5f);
        player.speed(1.5f);
        player.pitch(-300);
        player.play();
        assertEquals(1.5f, track.getPlaybackParams().getSpeed(), 0);
        // Pitch is in cents: -300 cents gives 2^(-300/1200) = 2^-0.25, about 0.8409.
        assertEquals(Math.pow(2, -.25), track.getPlaybackParams().getPitch(), 1e-6);
        // Volume 0.5 gives a gain of 0.5 ^ 1.75, about 0.2973.
        assertEquals(20 * Math.log10(.5 * Math.pow(.5, 1.75)), player.peakpower(0), 1e-3);
        // The right peak of 0.25 becomes about 0.0743, which is about -22.57 dB.
        assertEquals(20 * Math.log10(.25 * Math.pow(.5, 1.75)), player.peakpower(1), 1e-3);
        Samples.pull(track);
        // Every frame reached the track, the last 52 padded to a whole block.
        assertWritten(2100, 4870, -2435);
        Samples.pull(track);
        // The second pull reaches the end of the file, which posts "eof" and then "stop", and
        // playback returns to status 0.
        assertEquals(asList("player\feof\f" + path, "player\fstop\f" + path), Page.messages());
        assertEquals(0, player.status());

        // Mono refills reach the track as mono.
        assertTrue(player.open(Samples.write(dir.getRoot(), "m.wav", 44100, 1, ENCODING_PCM_16BIT, samples)));
        player.volume(1);
        written.reset();
        player.play();
        Samples.pull(track);
        assertWritten(2100, 16384, -8192);
    }

    /** Checks that the track got count repeats of values, then silence to the end of a block. */
    private void assertWritten(int count, int... values) {
        ByteBuffer pcm = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder());
        // For 2100 stereo frames the data is 2100 × 2 × 2 = 8400 bytes, which rounds up to 9
        // blocks of 1024, or 9216 bytes.
        assertEquals((count * values.length * 2 + 1023) / 1024 * 1024, pcm.limit());
        for (int i = 0; pcm.hasRemaining(); i++) {
            // Past the expected samples, every remaining value of the last block must be zero.
            assertEquals(i < count * values.length ? values[i % values.length] : 0, pcm.getShort());
        }
    }
}

/*
 * Robolectric tests for the "audio" bridge taken from a launched page, covering conversion,
 * reversal, splitting and format reading. Each test writes WAV fixtures into a temporary folder
 * with Samples.write and starts an operation that replies asynchronously. Page.await then blocks
 * until the bridge posts its "converted" or "convertfailed" message, and Samples.read loads the
 * output for comparison. For the m4a cases, Robolectric's shadow codec and extractor stand in for
 * the device's AAC encoder, decoder and demuxer, so results can be checked sample by sample.
 */
package app.bridge;

import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import app.audio.Samples;
import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class AudioBridgeTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Bridge under test; it is fetched again for every test, so no state carries over between
     * tests.
     */
    private AudioBridge audio;
    /**
     * Path of a two-frame stereo fixture that is rewritten before each test and used as the source
     * in most conversions.
     */
    private String stereo;

    @Before
    public void launch() throws Exception {
        audio = Page.bridge(Page.launch(), "audio");
        // 0.5 left and 0.25 right, then -0.5 and 0.125
        stereo = Samples.write(dir.getRoot(), "s.wav", 44100, 2, ENCODING_PCM_16BIT, .5f, .25f, -.5f, .125f);
    }

    /** Converts source to a file named out and returns what WavReader reads from it. */
    private float[] convert(String source, String out, int channels, int rate, int depth) throws Exception {
        // The output sits in the temporary root, so each call must use a distinct name or it
        // overwrites an earlier result.
        String file = new File(dir.getRoot(), out).getPath();
        // The options are a JavaScript-style object literal with single-quoted strings; bitrate is
        // 0 because WAV output does not use it.
        audio.convert(source, "{file:'" + file + "',format:'wav',channels:" + channels + ",samplerate:" + rate
                + ",bitdepth:" + depth + ",bitrate:0}");
        // The expected reply is form-feed separated: bridge, event, source path, then a JSON array
        // of outputs. Every slash in the array appears as \/.
        Page.await("audio\fconverted\f" + source + "\f[\"" + file.replace("/", "\\/") + "\"]");
        return Samples.read(file);
    }

    @Test
    public void convertsWavToOtherChannelsRatesAndDepths() throws Exception {
        // Every fraction in the fixture is a multiple of 1/8, so each depth, including 0, must
        // reproduce it exactly with zero tolerance.
        for (int depth : new int[] {8, 16, 24, 32, 0}) {
            assertArrayEquals(new float[] {.5f, .25f, -.5f, .125f}, convert(stereo, depth + ".wav", 2, 44100, depth), 0);
        }
        // Downmix scales the sum so that it peaks as high as the loudest channel did.
        assertArrayEquals(new float[] {.5f, -.25f}, convert(stereo, "m.wav", 1, 44100, 16), 1e-4f);
        // The mono output just written becomes the next source, and upmixing copies each mono
        // sample into both channels.
        String mono = dir.getRoot() + "/m.wav";
        assertArrayEquals(new float[] {.5f, .5f, -.25f, -.25f}, convert(mono, "u.wav", 2, 44100, 16), 1e-4f);

        // One second at 44100 Hz is one second at 48000 Hz, at the same level.
        float[] level = new float[44100];
        Arrays.fill(level, .5f);
        String one = Samples.write(dir.getRoot(), "t.wav", 44100, 1, ENCODING_PCM_16BIT, level);
        float[] resampled = convert(one, "r.wav", 1, 48000, 16);
        // The frame count may be off by one after resampling 44100 frames to 48000.
        assertEquals(48000, resampled.length, 1);
        // Frame 24000 is the midpoint and lies clear of any edge effects at the start or end.
        assertEquals(.5f, resampled[24000], 1e-3f);
        assertTrue(audio.format(dir.getRoot() + "/r.wav").contains("\"samplerate\":48000"));
    }

    @Test
    public void convertsToM4aThroughTheDevicesAacEncoder() throws Exception {
        // A pass-through encoder, so the muxed samples are the 16-bit PCM the converter produced.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        String file = dir.getRoot() + "/a.m4a";
        audio.convert(stereo, "{file:'" + file + "',format:'m4a',channels:2,samplerate:44100,bitdepth:16,bitrate:128000}");
        Page.await("audio\fconverted\f" + stereo);
        short[] pcm = new short[4];
        // The first four 16-bit values of the file are read in native order, the same order the
        // converter produced them in.
        ByteBuffer.wrap(Files.readAllBytes(new File(file).toPath())).order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm);
        // 0.5, 0.25, -0.5 and 0.125 of full scale 32768.
        assertArrayEquals(new short[] {16384, 8192, -16384, 4096}, pcm);
        // Eight bytes are exactly two stereo frames of 16-bit samples, so nothing else was written
        // to the file.
        assertEquals(8, new File(file).length());
    }

    @Test
    public void keepsTheSamplesThatComeWithTheDecodersEndOfStream() throws Exception {
        // A decoder one buffer behind its input, as real ones are, so its last samples come with
        // the end of stream.
        ByteBuffer held = ByteBuffer.allocate(1024);
        // Each call emits the input held from the previous call and keeps the new one, so the
        // first output is empty and the last input waits for end of stream.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> {
                    out.put(held.flip());
                    held.clear().put(in);
                }));
        // The file is created so that a real path exists for the shadow extractor's data source.
        String m4a = dir.newFile("d.m4a").getPath();
        ByteBuffer pcm = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putShort((short) 16384)
                .putShort((short) 8192).putShort((short) -16384).putShort((short) 4096);
        // Registers one stereo AAC track at 44100 Hz for the m4a path, with the eight PCM bytes as
        // its only sample.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), pcm.array());
        // Exact equality shows that the samples released with end of stream were written out
        // rather than dropped.
        assertArrayEquals(new float[] {.5f, .25f, -.5f, .125f}, convert(m4a, "d.wav", 2, 44100, 16), 0);
    }

    @Test
    public void repliesConvertFailed() throws Exception {
        String file = dir.getRoot() + "/x.wav";
        // The four requests fail in different ways: an unsupported depth of 12, an unsupported mp3
        // format, unparseable options and a missing source file.
        audio.convert("a", "{file:'" + file + "',format:'wav',channels:2,samplerate:44100,bitdepth:12,bitrate:0}");
        audio.convert("b", "{file:'" + file + "',format:'mp3',channels:2,samplerate:44100,bitdepth:16,bitrate:0}");
        audio.convert("c", "{file:");
        audio.convert(dir.getRoot() + "/none.wav",
                "{file:'" + file + "',format:'wav',channels:2,samplerate:44100,bitdepth:16,bitrate:0}");
        // Only the last failure is awaited; the next assertion expects the other three replies to
        // have arrived by then.
        Page.await("audio\fconvertfailed\f" + dir.getRoot() + "/none.wav");
        assertTrue(Page.messages().containsAll(Arrays.asList(
                "audio\fconvertfailed\fa", "audio\fconvertfailed\fb", "audio\fconvertfailed\fc")));
    }

    @Test
    public void readsTheFormat() throws Exception {
        // 4000 frames at 8000 Hz last 0.5 s, and 8000 Hz × 16 bits × 1 channel gives the reported
        // bitrate of 128000.
        String wav = Samples.write(dir.getRoot(), "f.wav", 8000, 1, ENCODING_PCM_16BIT, new float[4000]);
        assertEquals("{\"format\":\"PCM\",\"channels\":1,\"samplerate\":8000,\"bitdepth\":16,\"bitrate\":128000,"
                + "\"duration\":0.5}", audio.format(wav));
        // An unreadable file yields a record with every field zeroed and the format set to
        // "error", not an exception.
        assertEquals("{\"format\":\"error\",\"channels\":0,\"samplerate\":0,\"bitdepth\":0,\"bitrate\":0,"
                + "\"duration\":0}", audio.format(dir.getRoot() + "/none.wav"));
        // No input or output devices are listed in this environment.
        assertEquals("[]", audio.inputs());
        assertEquals("[]", audio.outputs());
    }

    @Test
    public void reversesAndSplits() throws Exception {
        // 20000 frames, more than the 16384 that reverse takes at a time: i left, -i right.
        float[] ramp = new float[40000];
        for (int i = 0; i < ramp.length; i++) {
            // Even index 2k holds k/32768 and odd index 2k+1 holds -k/32768, because integer
            // division truncates -(2k+1)/2 to -k. So frame k is (k, -k).
            ramp[i] = (i % 2 == 0 ? i / 2 : -i / 2) / 32768f;
        }
        String source = Samples.write(dir.getRoot(), "ramp.wav", 44100, 2, ENCODING_PCM_16BIT, ramp);
        String out = dir.getRoot() + "/rev.wav";
        audio.reverse(source, out);
        // Reversal replies with the same "converted" event, keyed by its source.
        Page.await("audio\fconverted\f" + source);

        String paths = "[\"" + dir.getRoot() + "/l.wav\",\"" + dir.getRoot() + "/r.wav\"]";
        audio.split(out, paths);
        // Page.await returns the matching message, so the whole reply, with its unescaped path
        // array, can be compared.
        assertEquals("audio\fconverted\f" + out + "\f" + paths, Page.await("audio\fconverted\f" + out));
        float[] left = Samples.read(dir.getRoot() + "/l.wav");
        float[] right = Samples.read(dir.getRoot() + "/r.wav");
        assertEquals(20000, right.length);
        for (int i = 0; i < 20000; i++) {
            // After reversal frame i holds original frame 19999 - i, and the right channel stays
            // the negated left.
            assertEquals((19999 - i) / 32768f, left[i], 0);
            assertEquals(-left[i], right[i], 0);
        }

        // A stereo source split into a single path is reported as a failure.
        audio.split(stereo, "[\"" + dir.getRoot() + "/one.wav\"]");
        Page.await("audio\fconvertfailed\f" + stereo);
    }
}

/*
 * Builds WAV files byte by byte with riff() and fmt() to test WavReader's header parsing:
 * extensible and float formats, chunks out of order, and refused ADPCM. It also round-trips every
 * PCM encoding through WavWriter, checking the written bytes, the header sizes, the reported
 * encoding and readPcm16's 16-bit conversion.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioFormat;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WavReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A RIFF WAVE file of the given chunks, each an id followed by little-endian fields. */
    private String riff(Object... parts) throws Exception {
        // 256 bytes bound the whole body. Each chunk size is an even byte count, so pad bytes are
        // never needed.
        ByteBuffer body = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        body.put("WAVE".getBytes());
        for (int i = 0; i < parts.length; i += 2) {
            short[] fields = (short[]) parts[i + 1];
            body.put(((String) parts[i]).getBytes()).putInt(fields.length * 2);
            for (short field : fields) {
                body.putShort(field);
            }
        }
        ByteBuffer file = ByteBuffer.allocate(8 + body.position()).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the 8-byte RIFF header: the WAVE tag and every
        // chunk, each chunk sized as its field count times 2.
        file.put("RIFF".getBytes()).putInt(body.position()).put(body.array(), 0, body.position());
        File path = dir.newFile();
        Files.write(path.toPath(), file.array());
        return path.getPath();
    }

    /** A fmt chunk's fields, in 16-bit words: tag, channels, rate (two words), byte rate, align, bits. */
    private static short[] fmt(int tag, int channels, int bits, short... extension) {
        // The rate 8000 is written as a low word of 8000 and a high word of 0, and the byte rate
        // the same way; mono 16-bit gives a byte rate of 16000 and a block align of 2. copyOf pads
        // the array with zeros to make room, and arraycopy puts the extension after the eight
        // words.
        short[] fields = Arrays.copyOf(new short[] {(short) tag, (short) channels, 8000, 0,
                (short) (8000 * channels * bits / 8), 0, (short) (channels * bits / 8), (short) bits}, 8 + extension.length);
        System.arraycopy(extension, 0, fields, 8, extension.length);
        return fields;
    }

    @Test
    public void parsesHeaders() throws Exception {
        // Extensible: size, valid bits, channel mask, then a subformat GUID starting with 3 (float).
        short[] extensible = {22, 32, 3, 0, 3, 0, 0x10, 0, 0x80, (short) 0xaa00, 0x3800, 0x719b};
        short[] floats = {0, 0x3f00, 0, (short) 0xbf80};
        // The four 16-bit words of data hold one stereo frame of two 32-bit floats.
        assertArrayEquals(new float[] {.5f, -1}, Samples.read(riff("fmt ", fmt(0xfffe, 2, 32, extensible), "data", floats)), 0);

        // The data chunk before fmt, an unknown chunk between them.
        String late = riff("data", new short[] {0x4000, (short) 0xc000}, "LIST", new short[] {1, 2},
                "fmt ", fmt(1, 1, 16));
        assertArrayEquals(new float[] {.5f, -.5f}, Samples.read(late), 0);
        WavReader reader = new WavReader();
        reader.open(late);
        MediaFormat format = reader.getFormat();
        assertEquals(8000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // Two mono samples at 8000 Hz last 2/8000 s, which MediaFormat's duration gives in
        // microseconds as 250.
        assertEquals(250, format.getLong(MediaFormat.KEY_DURATION));

        // ADPCM, and an extensible chunk whose subformat is ADPCM.
        assertFalse(reader.open(riff("fmt ", fmt(2, 1, 16), "data", new short[2])));
        // Word 4 is the first word of the subformat GUID, after the size, the valid bits and the
        // two-word channel mask, so this one change makes the subformat ADPCM.
        extensible[4] = 2;
        assertFalse(reader.open(riff("fmt ", fmt(0xfffe, 2, 32, extensible), "data", floats)));
    }

    @Test
    public void readsAndWritesEachBitDepth() throws Exception {
        int[] encodings = {AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.ENCODING_PCM_24BIT_PACKED, AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT};
        String[] data = {"c000", "00400080", "000040000080", "0000004000000080", "0000003f000080bf"};
        short[][] pcm16 = {{16384, -32768}, {16384, -32768}, {16384, -32768}, {16384, -32768}, {16383, -32767}};
        for (int i = 0; i < encodings.length; i++) {
            // Each encoding writes the same two mono samples, 0.5 and -1, at 8000 Hz.
            String path = Samples.write(dir.getRoot(), i + ".wav", 8000, 1, encodings[i], .5f, -1);
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Everything after the 44-byte header is the data, compared as hex with this
            // encoding's row.
            assertEquals(data[i], app.bridge.BridgeModule.bytesToHex(Arrays.copyOfRange(bytes, 44, bytes.length)));
            // Offset 4 holds the RIFF size, which is the file length less 8; offset 40 holds the
            // data chunk's size in bytes.
            assertEquals(bytes.length - 8, header.getInt(4));
            assertEquals(data[i].length() / 2, header.getInt(40));

            assertArrayEquals(new float[] {.5f, -1}, Samples.read(path), 0);
            WavReader reader = new WavReader();
            reader.open(path);
            assertEquals(encodings[i], reader.getFormat().getInteger(MediaFormat.KEY_PCM_ENCODING));
            short[] shorts = new short[2];
            // readPcm16 returns shorts in native order, here one per sample of the mono file,
            // checked against this encoding's row.
            ByteBuffer.wrap(reader.readPcm16()).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts);
            assertArrayEquals(pcm16[i], shorts);
        }

        // A format with no PCM encoding is written as 16-bit.
        String plain = dir.newFile().getPath();
        WavWriter writer = new WavWriter();
        // No KEY_PCM_ENCODING is set and no samples are written, so close() alone leaves a header
        // that can be read back.
        writer.open(plain, MediaFormat.createAudioFormat("audio/wav", 8000, 1));
        writer.close();
        WavReader reader = new WavReader();
        reader.open(plain);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, reader.getFormat().getInteger(MediaFormat.KEY_PCM_ENCODING));
    }
}

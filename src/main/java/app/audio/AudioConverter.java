/*
 * Converts, reverses or channel-splits audio files by pulling float PCM from an AudioDecoder and
 * pushing it into one or more AudioEncoders. Each public method opens the decoder first and then
 * the encoder or encoders. It then pumps blocks until readFloatSamples returns null or a write
 * fails, and releases everything before returning its success flag. Blocks are interleaved 4-byte
 * floats in native byte order, one float per channel per frame. convert may read the input twice,
 * scanning peaks and then seeking back to the start; reverse spools the decoded stream to a
 * temporary file so it can be replayed backwards.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioConverter {
    /**
     * Returns false when either side fails to open, releasing the decoder if only the encoder
     * failed. Resampling to newFormat's rate happens before any channel change, and channel
     * changes go through mono. Multichannel input is summed to one channel and then copied to
     * every output channel, so three channels to two gives two identical outputs of the scaled
     * sum. Equal channel counts pass through resampled only.
     */
    public static boolean convert(final String path_from, final String path_to, MediaFormat newFormat) {
        // 1. Open the decoder.
        final AudioDecoder decoder = new AudioDecoder();
        if (!decoder.open(path_from))
            return false;

        // 2. Open the encoder.
        final AudioEncoder encoder = new AudioEncoder();
        if (!encoder.open(path_to, newFormat)) {
            decoder.release();
            return false;
        }

        // Sample rates and channel counts.
        MediaFormat oldFormat = decoder.getFormat();
        final int sampleRate_old  = oldFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int channelCount_old = oldFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        final int sampleRate_new  = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int channelCount_new = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        float coefficient = 1.0f;

        boolean result = true;

        // Find the peak of a single channel sample and of the mixed channels.
        if (channelCount_old > 1 && channelCount_old != channelCount_new) {
            float max_sample = 0.0f, max_mix = 0.0f;
            Resampler resampler = new Resampler(
                    sampleRate_old, sampleRate_new);

            for (byte[] data; (data = resampler.resample(
                    decoder.readFloatSamples(), channelCount_old)) != null; ) {
                float sample, mix;
                // Frames in this block: a stereo block of 4096 bytes holds 4096 / (2 * 4) = 512
                // frames.
                int samples = data.length / (channelCount_old * 4);
                ByteBuffer bb = ByteBuffer.wrap(data)
                        .order(ByteOrder.nativeOrder());
                while (samples-- > 0) {
                    mix = 0.0f;
                    for (int channels = channelCount_old;
                         channels > 0; channels--) {
                        sample = bb.getFloat();
                        if (max_sample < Math.abs(sample))
                            max_sample = Math.abs(sample);
                        mix += sample;
                    }
                    if (max_mix < Math.abs(mix))
                        max_mix = Math.abs(mix);
                }
            }

            // Calculate the ratio between max_sample and max_mix.
            if (max_mix > max_sample)
                coefficient = max_sample / max_mix;
            // Rewinds for the output pass. A failed seek leaves result false, so the pump loop
            // below never runs and the method returns false.
            result = decoder.seek(0);
        }

        // 3. Pump data from the decoder to the encoder.
        Resampler resampler = new Resampler(sampleRate_old, sampleRate_new);
        // The loop ends on a failed write as well as at end of input, because result is checked
        // before each read.
        for (byte[] data; result && (data = resampler.resample(
                decoder.readFloatSamples(), channelCount_old)) != null; ) {
            // 3.1. Convert old format data to new format data.
            if (channelCount_old != channelCount_new) {
                // Mix to 1 channel.
                if (channelCount_old > 1) {
                    int samples = data.length / (channelCount_old * 4);
                    ByteBuffer bb = ByteBuffer.wrap(data)
                            .order(ByteOrder.nativeOrder());
                    ByteBuffer mixed = ByteBuffer.allocate(samples * 4)
                            .order(ByteOrder.nativeOrder());
                    while (samples-- > 0) {
                        float mix = 0.0f;
                        for (int channels = channelCount_old;
                             channels > 0; channels--) {
                            mix += bb.getFloat();
                        }
                        // Applies the coefficient from the peak scan, which always ran on this
                        // path since it has the same channel conditions.
                        mix = mix * coefficient;
                        mixed.putFloat(mix);
                    }
                    data = mixed.array();
                }

                // Expand it to multi-channels data.
                if (channelCount_new > 1) {
                    int samples = data.length / 4;
                    ByteBuffer bb = ByteBuffer.wrap(data)
                            .order(ByteOrder.nativeOrder());
                    // Output is channelCount_new times the mono size: 512 mono floats become 512 *
                    // 2 * 4 = 4096 bytes for stereo.
                    ByteBuffer expanded = ByteBuffer.allocate(channelCount_new * 4 * samples)
                            .order(ByteOrder.nativeOrder());
                    while (samples-- > 0) {
                        float mix = bb.getFloat();
                        for (int channels = channelCount_new;
                             channels > 0; channels--) {
                            expanded.putFloat(mix);
                        }
                    }
                    data = expanded.array();
                }
            }

            // 3.2. Write data to the encoder.
            result = encoder.writeFloatSamples(data);
        }

        // 4. Close.
        decoder.release();
        encoder.release();

        return result;
    }

    /**
     * Opens the file only to read its decoder format, releases the decoder and returns that
     * format, or null if the file cannot be opened.
     */
    public static MediaFormat probeFormat(final String path_from) {
        // 1. Open the decoder.
        final AudioDecoder decoder = new AudioDecoder();
        if (!decoder.open(path_from))
            return null;

        // 2. Output the format.
        MediaFormat oldFormat = decoder.getFormat();
        decoder.release();
        return oldFormat;
    }

    /**
     * Writes the input backwards as a WAV file with the same rate and channel count. Decoding only
     * runs forwards, so all decoded floats are first written to a temporary file, which is then
     * read from its end in chunks whose frames are copied in reverse. On any failure, including an
     * IOException, the partial output file is deleted.
     */
    public static boolean reverse(final String path_from, final String path_to) {
        // 1. Open the decoder.
        final AudioDecoder decoder = new AudioDecoder();
        if (!decoder.open(path_from))
            return false;

        // 2. Open the encoder.
        MediaFormat oldFormat = decoder.getFormat();
        String mimetype       = oldFormat.getString(MediaFormat.KEY_MIME);
        int sampleRate    = oldFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount  = oldFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // Encoding.
        MediaFormat newFormat = MediaFormat.createAudioFormat("audio/wav", sampleRate, channelCount);
        // Keep the PCM encoding of audio/wav input; otherwise encode 16-bit PCM.
        newFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, mimetype.equals("audio/wav")
                ? oldFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                : AudioFormat.ENCODING_PCM_16BIT);

        final AudioEncoder encoder = new AudioEncoder();
        if (!encoder.open(path_to, newFormat)) {
            decoder.release();
            return false;
        }

        boolean result = true;
        int sampleSize = channelCount * 4; // Bytes per frame: one float per channel.

        // Create a temporary file.
        File tempFile = null;
        RandomAccessFile raf = null;
        try {
            // Created in the default temporary directory, and deleted in the finally block
            // whenever it was created.
            tempFile = File.createTempFile("qttr_reverse", null);

            // 3. Pump data from the decoder to the file.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                for (byte[] data; (data = decoder.readFloatSamples()) != null; )
                    fos.write(data);
            }

            // 4. Pump data from the file to the encoder in a reverse order.
            raf = new RandomAccessFile(tempFile, "r");
            long pos = raf.length();
            // For stereo this is 2 * 4 * 16384 = 131072 bytes per chunk.
            int chunkSize = sampleSize * 16 * 1024; // 16384 frames.
            byte[] reverseData = new byte[chunkSize];
            while (pos > 0 && result) {
                int bytesRead = chunkSize;
                // Chunks are taken from the end backwards, and the final one at the file start may
                // be shorter. For a 300000-byte stereo file the reads are 131072 bytes at 168928,
                // 131072 at 37856, then 37856 bytes at 0. pos then reaches 0, which ends the loop.
                if (pos < chunkSize) { chunkSize = bytesRead = (int) pos; pos = 0;
                } else               pos -= chunkSize;
                raf.seek(pos);

                // A short read counts as failure and stops the loop.
                if (raf.read(reverseData, 0, bytesRead) != chunkSize) {
                    result = false;
                } else {
                    byte[] encoderData = new byte[bytesRead];
                    // Copies whole frames from the chunk's end to the start of encoderData. Frames
                    // A, B, C become C, B, A, while the channel order inside each frame is kept.
                    for (int src = bytesRead - sampleSize, dest = 0;
                         src >= 0; src -= sampleSize, dest += sampleSize) {
                        System.arraycopy(reverseData, src, encoderData, dest, sampleSize);
                    }
                    result = encoder.writeFloatSamples(encoderData);
                }
            }
        } catch (IOException e) {
            result = false;
        } finally {
            // 5. Close.
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException e) { }
            decoder.release();
            encoder.release();
            if (tempFile != null)
                tempFile.delete();
        }

        // Delete the file if fails.
        if (!result)
            new File(path_to).delete();

        return result;
    }

    /**
     * Writes each channel of the input to its own mono WAV file, with channel i going to
     * paths_to[i]. If the path count differs from the channel count, it returns false before
     * opening any encoder. On any later failure every path in paths_to is deleted, including those
     * whose encoder never opened.
     */
    public static boolean splitChannels(final String path_from, final String[] paths_to) {
        // 1. Open the decoder.
        final AudioDecoder decoder = new AudioDecoder();
        if (!decoder.open(path_from))
            return false;

        // 2. Open the encoder.
        MediaFormat oldFormat = decoder.getFormat();
        String mimetype       = oldFormat.getString(MediaFormat.KEY_MIME);
        int sampleRate    = oldFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Can only split when channel count == output path count.
        int channelCount  = oldFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (channelCount != paths_to.length) {
            decoder.release();
            return false;
        }

        // Initialize with null.
        boolean result = true;
        AudioEncoder encoders[] = new AudioEncoder[channelCount];
        Arrays.fill(encoders, null);

        // One channel per output file.
        MediaFormat newFormat = MediaFormat.createAudioFormat("audio/wav", sampleRate, 1);
        // Keep the PCM encoding of audio/wav input; otherwise encode 16-bit PCM.
        newFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, mimetype.equals("audio/wav")
                ? oldFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                : AudioFormat.ENCODING_PCM_16BIT);

        // One encoder per output path.
        for (int i = 0; i < encoders.length && result; i++) {
            encoders[i] = new AudioEncoder();
            result = encoders[i].open(paths_to[i], newFormat);
        }

        // 3. Pump data from the decoder to the encoders.
        while (result) {
            byte[] data;
            if ((data = decoder.readFloatSamples()) == null)
                break;

            // Split the channels.
            int channels = encoders.length;
            // Frames in this block, for example 4096 bytes of stereo give 512.
            int samples  = data.length / (channels * 4);
            ByteBuffer db = ByteBuffer.wrap(data)
                    .order(ByteOrder.nativeOrder());
            ByteBuffer bb;
            for (int srcChannel = 0; srcChannel < channels; srcChannel++) {
                // One channel per encoder.
                bb = ByteBuffer.allocate(samples * 4)
                        .order(ByteOrder.nativeOrder());

                // Reads use absolute offsets, so db's position never moves. Channel 1 of a stereo
                // block reads bytes 4, 12, 20 and so on, stepping one frame of channels * 4 bytes
                // each time.
                int offset = srcChannel * 4;
                int count  = samples;
                while (count-- > 0) {
                    bb.putFloat(db.getFloat(offset));
                    offset += channels * 4;
                }

                // Write data to each encoder.
                if (!encoders[srcChannel].writeFloatSamples(bb.array())) {
                    result = false;
                    break;
                }
            }
        }

        // 4. Close.
        decoder.release();
        for (int i = 0; i < encoders.length; i++)
            if (encoders[i] != null)
                encoders[i].release();

        // Delete the file(s) if fails.
        if (!result) {
            for (int i = 0; i < paths_to.length; i++)
                new File(paths_to[i]).delete();
        }

        return result;
    }
}

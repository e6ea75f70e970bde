package app.audio;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** WAV files for the audio tests, written and read back with the app's WavWriter and WavReader. */
public final class Samples {

    /** Writes interleaved samples in [-1, 1] to dir/name and returns its path. */
    public static String write(File dir, String name, int rate, int channels, int encoding, float... samples)
            throws Exception {
        String path = new File(dir, name).getPath();
        MediaFormat format = MediaFormat.createAudioFormat("audio/wav", rate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
        WavWriter writer = new WavWriter();
        writer.open(path, format);
        // Four bytes per float, in native order, the order read() also uses to turn bytes back
        // into floats.
        ByteBuffer data = ByteBuffer.allocate(samples.length * 4).order(ByteOrder.nativeOrder());
        data.asFloatBuffer().put(samples);
        writer.writeFloat(data.array());
        writer.close();
        return path;
    }

    /** Every sample of the file, interleaved, as WavReader reads it. */
    public static float[] read(String path) throws Exception {
        WavReader reader = new WavReader();
        if (!reader.open(path)) {
            throw new AssertionError("unreadable " + path);
        }
        // 4 MiB holds about a million floats; a longer file overflows the buffer with
        // BufferOverflowException.
        ByteBuffer all = ByteBuffer.allocate(1 << 22).order(ByteOrder.nativeOrder());
        // readFloat gives null once the data is used up.
        for (byte[] data; (data = reader.readFloat()) != null; ) {
            all.put(data);
        }
        reader.close();
        // Flipped so that remaining() counts the bytes written, not the free space.
        all.flip();
        // Four bytes per float.
        float[] samples = new float[all.remaining() / 4];
        all.asFloatBuffer().get(samples);
        return samples;
    }

    /**
     * Plays the audio device's part: posts one periodic position event the way AudioTrack's native
     * side does, and runs it on the listener's looper.
     */
    public static void pull(AudioTrack track) {
        // Not public, so called by reflection; it takes the track as a weak reference, as the
        // native side holds it.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                from(Object.class, new WeakReference<AudioTrack>(track)), from(int.class, 4),
                from(int.class, 0), from(int.class, 0), from(Object.class, null));
        // The position event runs on the delegate's handler, whose looper idle() then drains.
        Handler handler = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(track, "mEventHandlerDelegate"), "getHandler");
        shadowOf(handler.getLooper()).idle();
    }
}

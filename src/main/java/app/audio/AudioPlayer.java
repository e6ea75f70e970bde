/*
 * Plays an audio file by decoding it with AudioDecoder and streaming the 16-bit PCM into an
 * AudioTrack in streaming mode. The inner PlaybackTrack first fills the track's buffer with
 * several blocks, then refills one block on each periodic position notification. readInto turns
 * the decoder's variable-length chunks into those fixed blocks through pendingBuffer and
 * bufferOffset. Each block is scaled by the volume gain and measured for level meters; on refills,
 * stereo blocks also pass through the AudioFilter. At the end of the stream the decoder is
 * reopened at the start and the listener is told. Speed and pitch go to the AudioTrack's playback
 * parameters, and tag metadata is returned as JSON.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayer {
    private Context context;
    private AudioFilter state;
    public ConversionListener listener;
    /**
     * Created once in the constructor and reused; its AudioTrack is created on play and discarded
     * whenever the decoder is released.
     */
    private PlaybackTrack track;
    private AudioDecoder decoder;
    /**
     * The decoded chunk that readInto is partly through, with bufferOffset as the next byte to
     * copy; null means a new chunk must be read.
     */
    private byte[] pendingBuffer;
    private int bufferOffset;
    private int sampleRate;
    private int channelCount;
    private float duration;
    private String path;

    private final class PlaybackTrack {
        private AudioTrack audioTrack;
        private boolean playing;
        private float volume;
        private float speed;
        private float pitch;
        /**
         * Number of blocks of minBufferSize bytes that fit in the AudioTrack buffer, and also the
         * window size of the level meter.
         */
        private final int capacity;
        /**
         * Block size in bytes, as reported by AudioTrack.getMinBufferSize; every read, write and
         * notification period is measured in these blocks.
         */
        private int minBufferSize;
        private byte[] buffer;
        private AudioMath.RmsWindow spectrum;

        private PlaybackTrack() {
            audioTrack = null;
            playing = false;
            volume = 1;
            speed = 1;
            pitch = 0;
            capacity = 8;
            minBufferSize = 0;
            buffer = null;
            spectrum = new AudioMath.RmsWindow(capacity);
        }

        /**
         * Scales the first bytesTransferred bytes of buffer in place. Two views of the same array
         * keep separate positions, one reading and one writing over the same bytes. Each scaled
         * sample is also fed to the level meter under its channel before the cast to short.
         */
        private void applyGain(int bytesTransferred) {
            float gain = AudioMath.applyCurve(volume);

            ByteBuffer in_payload = ByteBuffer.wrap(buffer)
                    .order(ByteOrder.nativeOrder());
            ByteBuffer out_payload = ByteBuffer.wrap(buffer)
                    .order(ByteOrder.nativeOrder());

            // Counts frames: bytes divided by two bytes per sample times the channel count.
            int totalSamples = bytesTransferred / (2 * channelCount);
            for (int i = 0; i < totalSamples; i++) {
                for (int channel = 0; channel < channelCount; channel++) {
                    float sample = in_payload.getShort() * gain;
                    out_payload.putShort((short) sample);
                    spectrum.addSample(channel, sample);
                }
            }
        }

        /**
         * Reads, scales and writes count blocks. A short read is padded with zeros so every write
         * is a full block, and a block where nothing was read is not written. The meter advances
         * by one block of frames either way. A negative result from write reports an error to the
         * listener and returns false.
         */
        private boolean writeBlocks(int count) {
            for (int block = 0; block < count; block++) {
                int read = readInto(buffer, minBufferSize);
                if (read > 0) {
                    applyGain(read);
                    Arrays.fill(buffer, read, minBufferSize, (byte) 0);

                    int state = audioTrack.write(buffer, 0, minBufferSize);
                    if (state < 0) {
                        if (listener != null) {
                            listener.onWriteError(path);
                        }
                        return false;
                    }
                }
                spectrum.advance(minBufferSize / (2 * channelCount));
            }
            return true;
        }

        /**
         * Maps 1 to 8 channels to an output mask; any other count makes play do nothing. The track
         * holds capacity blocks, and those are pre-filled before the notification listener is
         * installed.
         */
        private boolean createTrack() {
            int channels;
            switch (channelCount) {
                case 1:
                    channels = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    channels = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                case 3:
                    channels = AudioFormat.CHANNEL_OUT_STEREO
                            | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 4:
                    channels = AudioFormat.CHANNEL_OUT_QUAD;
                    break;
                case 5:
                    channels = AudioFormat.CHANNEL_OUT_QUAD
                            | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 6:
                    channels = AudioFormat.CHANNEL_OUT_5POINT1;
                    break;
                case 7:
                    channels = AudioFormat.CHANNEL_OUT_5POINT1
                            | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                    break;
                case 8:
                    channels = AudioFormat.CHANNEL_OUT_5POINT1
                            | AudioFormat.CHANNEL_OUT_SIDE_LEFT
                            | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
                    break;
                default:
                    return false;
            }

            // The result is in bytes, and the track's buffer is capacity times this size.
            minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = minBufferSize * capacity;

            audioTrack = new AudioTrack(
                    new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build(),
                    new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channels)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            applyPlaybackParams();

            spectrum.setSampleRate(sampleRate);
            // Sized to the whole track buffer, although each read and write uses only its first
            // minBufferSize bytes.
            buffer = new byte[bufferSize];

            if (!writeBlocks(capacity)) {
                return false;
            }

            // The notification period is given in frames and set to one block, so each
            // notification refills the space of one block the track has consumed.
            audioTrack.setPositionNotificationPeriod(
                    minBufferSize / (2 * channelCount));

            audioTrack.setPlaybackPositionUpdateListener(
                    new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack track) {}

                        @Override
                        public void onPeriodicNotification(AudioTrack track) {
                            int read = readInto(buffer, minBufferSize);

                            if (read > 0) {
                                applyGain(read);
                                Arrays.fill(buffer, read, minBufferSize, (byte) (0));
                                // A stereo block passes through state.process only here. The bytes
                                // written during pre-fill and resume are not processed.
                                track.write(channelCount == 2 ? state.process(buffer, 0, minBufferSize, sampleRate, channelCount) : buffer, 0, minBufferSize);
                            }
                            else if (read == 0) {
                                // End of stream: reopen the source from the beginning
                                releaseDecoder();
                                openDecoder();
                                if (listener != null) {
                                    listener.onEndOfStream(path);
                                    listener.onStop(path);
                                }
                            }
                            spectrum.advance(minBufferSize / (2 * channelCount));
                        }
                    });

            return true;
        }

        /**
         * The pitch conversion gives a frequency ratio: 1200 cents gives 2.0, -1200 gives 0.5, and
         * 700 gives about 1.498. It does nothing before a track exists; createTrack applies the
         * stored values when it builds one.
         */
        private void applyPlaybackParams() {
            if (audioTrack != null) {
                PlaybackParams params = new PlaybackParams();
                // pitch is given in cents
                params.setPitch((float) Math.pow(2, pitch * 1. / 1200));
                params.setSpeed(speed);
                audioTrack.setPlaybackParams(params);
            }
        }

        public int getChannelCount() {
            return channelCount;
        }

        /**
         * Clears playing even without a track, so a later play resumes through the paused-state
         * branch.
         */
        void pauseTrack() {
            if (audioTrack != null && playing) {
                 audioTrack.pause();
            }
            playing = false;
        }

        /**
         * Returns the level of the channel in dBFS, with a floor of -120. The floor is also returned
         * while paused and for silence, where log10 of 0 would be infinite.
         */
        public float getChannelLevel(int channel) {
            // The RMS is normalised to full scale before conversion. For example, an RMS of 3276.8
            // gives 0.1, which is -20 dBFS.
            if (playing) {
                float rms = spectrum.computeRms(channel) / 32768.0f;
                if (rms != 0) {
                    float db = (float) (20 * Math.log10(rms));
                    if (db > -120.0f) {
                        return db;
                    }
                }
            }
            return -120.0f;
        }

        float getPitch() {
            return pitch;
        }

        void setPitch(float pitch) {
            if (-1200 <= pitch && pitch <= +1200) {
                this.pitch = pitch;
                applyPlaybackParams();
            }
        }

        void setSpeed(float speed) {
            if (0.5 <= speed && speed <= 2) {
                this.speed = speed;
                applyPlaybackParams();
            }
        }

        /**
         * Not range-checked here; AudioPlayer.setVolume admits only 0 to 1.
         */
        void setVolume(float volume) {
            this.volume = volume;
        }

        float getSpeed() {
            return speed;
        }

        /**
         * Builds the track on first use. When resuming from pause, up to two fresh blocks are
         * written first, and a failed write leaves the track paused.
         */
        void play() {
            if (audioTrack == null && !createTrack()) {
                return;
            }
            if (!playing) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED &&
                        !writeBlocks(Math.min(2, capacity))) {
                    return;
                }
                audioTrack.play();
                playing = true;
            }
        }

        // 1 = playing, 2 = paused, 0 otherwise
        public int getPlayState() {
            // An AudioTrack in the stopped state, or no track at all, gives 0.
            if (audioTrack != null) {
                switch (audioTrack.getPlayState()) {
                    case AudioTrack.PLAYSTATE_PAUSED -> {
                        return AudioTrack.PLAYSTATE_PAUSED;
                    }
                    case AudioTrack.PLAYSTATE_PLAYING -> {
                        return 1;
                    }
                }
            }
            return 0;
        }

        void stopTrack() {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            playing = false;
        }

        float getVolume() {
            return volume;
        }
    }

    /**
     * Stops the track as well, because its notifications pull from the decoder. pendingBuffer is
     * dropped so no bytes from the old stream survive a reopen.
     */
    private void releaseDecoder() {
        track.stopTrack();
        if (decoder != null) {
            decoder.release();
            decoder = null;
            pendingBuffer = null;
        }
    }

    /**
     * Reads sample rate, channel count and duration from the decoder's format and resets the
     * filter. On failure path is cleared, so play and reload do nothing until load is called
     * again.
     */
    private boolean openDecoder() {
        decoder = new AudioDecoder();
        if (decoder.open(path)) {
            MediaFormat format = decoder.getFormat();
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            duration = format.getLong("durationUs") / 1000000.0f;
            state.reset(true);
            return true;
        }
        decoder = null;
        path = null;
        return false;
    }

    public int getPlayState() {
        return track.getPlayState();
    }

    /**
     * Restarts the current file from the beginning with playback stopped. onStop is sent even when
     * no path is loaded.
     */
    public void reload() {
        releaseDecoder();
        if (path != null) {
            openDecoder();
        }
        if (listener != null) {
            listener.onStop(path);
        }
    }

    public float getDuration() {
        if (decoder != null) {
            return duration;
        }
        return 0;
    }

    public float getVolume() {
        return track.getVolume();
    }

    public void setVolume(float volume) {
        if (0 <= volume && volume <= 1) {
            track.setVolume(volume);
        }
    }

    /**
     * Reset is called with true unless the track is currently playing.
     */
    public void setCentreCancel(boolean enabled) {
        state.setEnabled(enabled);
        state.reset(getPlayState() != 1);
    }

    public boolean isCentreCancel() {
        return state.isEnabled();
    }

    public float getPosition() {
        if (decoder != null) {
            // Converts the decoder's microseconds to seconds. This is how far decoding has read,
            // which can run ahead of what has been heard because of the blocks already buffered.
            return decoder.getPosition() / 1000000.f;
        }
        return 0;
    }

    /**
     * Stops playback and closes the decoder before dropping the filter, listener and track.
     */
    public void release() {
        releaseDecoder();
        state = null;
        listener = null;
        track = null;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns a JSON object with the keys title, album, artist, genre and image, where image is
     * Base64 of the embedded picture. A tag that is absent gives an empty string; if extraction
     * throws, the picture is empty and the text fields get "Unknown" placeholders. No path gives
     * an empty string rather than JSON.
     */
    public String getMetadata() {
        if (path == null || path.isEmpty()) {
            return "";
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);

        JSONObject jsonObject = new JSONObject();

        String title;
        String album;
        String artist;
        String genre;
        String image;

        try {
            image = retriever.getEmbeddedPicture() != null ? Base64.encodeToString(retriever.getEmbeddedPicture(), Base64.DEFAULT) : "";
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) : "";
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null ?  retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) : "";
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : "";
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) : "";
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage());
            image = "";
            title = "Unknown Title";
            album = "Unknown Album";
            artist = "Unknown Artist";
            genre = "Unknown Genre";
        }
        try {
            retriever.release();
        } catch (IOException ignored) { }

        try {
            jsonObject.put("title", title);
            jsonObject.put("album", album);
            jsonObject.put("artist", artist);
            jsonObject.put("genre", genre);
            jsonObject.put("image", image);
        } catch (JSONException e) {
            Log.e("CONSOLE", e.getMessage());
        }

        return jsonObject.toString();
    }


    public AudioPlayer(Context context) {
        state = new AudioFilter();
        listener = null;
        track = new PlaybackTrack();
        decoder = null;
        pendingBuffer = null;
        bufferOffset = 0;
        sampleRate = 0;
        channelCount = 0;
        duration = 0;
        path = null;
        this.context = context;
    }

    public void setEnabled(boolean value) { }

    public void play() {
        if (path != null) {
            track.play();
        }
    }

    /**
     * Reopens the file from the start, then moves the decoder to the position in seconds. The
     * track is stopped by releaseDecoder, so play must be called to hear the new position.
     */
    public void seek(float position) {
        releaseDecoder();
        if (openDecoder()) {
            if (decoder != null) {
                decoder.seek(position);
            }
        }
    }

    public float getSpeed() {
        return track.getSpeed();
    }

    public void setSpeed(float speed) {
        // Same range as PlaybackTrack.setSpeed: 0.5 to 2 times.
        if (0.5 <= speed && speed <= 2) {
            track.setSpeed(speed);
        }
    }

    public float getPitch() {
        return track.getPitch();
    }

    public void setPitch(float pitch) {
        // Range of plus or minus one octave in cents, matching PlaybackTrack.setPitch.
        if (-1200 <= pitch && pitch <= +1200) {
            track.setPitch(pitch);
        }
    }

    public void pause() {
        track.pauseTrack();
    }

    public float getChannelLevel(int channel) {
        return track.getChannelLevel(channel);
    }

    public int getChannelCount() {
        return track.getChannelCount();
    }

    /**
     * Copies up to maxBytes into dst, carrying any unused part of a decoded chunk over to the next
     * call. It returns less than maxBytes only when the decoder reports the end of the stream. For
     * example, with a 3000-byte chunk and maxBytes 2048, 2048 bytes are copied and bufferOffset
     * becomes 2048; the next call first copies the remaining 952 bytes, then decodes another
     * chunk.
     */
    public int readInto(byte[] dst, int maxBytes) {
        int result = 0;
        while (maxBytes > 0) {
            if (pendingBuffer != null) {
                int toBeCopied = pendingBuffer.length - bufferOffset;
                if (toBeCopied > maxBytes) {
                    toBeCopied = maxBytes;
                }

                System.arraycopy(pendingBuffer, bufferOffset, dst, result, toBeCopied);
                result += toBeCopied;
                maxBytes -= toBeCopied;
                bufferOffset += toBeCopied;
                if (bufferOffset == pendingBuffer.length) pendingBuffer = null;
            }
            else {
                pendingBuffer = decoder.readDecoded();
                // Null from the decoder ends the loop with whatever was copied; a first call that
                // returns 0 signals the end of the stream to the notification handler.
                if (pendingBuffer == null) break;
                bufferOffset = 0;
            }
        }
        return result;
    }

    /**
     * The path is stored before openDecoder because openDecoder reads it. If opening fails the
     * path is cleared again and false is returned.
     */
    public boolean load(String path) {
        releaseDecoder();
        this.path = path;
        return openDecoder();
    }
}

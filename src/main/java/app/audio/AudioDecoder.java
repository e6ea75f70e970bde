/*
 * Decodes an audio file into chunks of 16-bit PCM, or into 32-bit float samples converted from
 * that PCM. open first tries a WavReader and, if that fails, falls back to a MediaExtractor
 * feeding a MediaCodec decoder for the first audio track. Every later call (read, seek, format,
 * position) checks wavSource first and goes to the extractor path only when it is null. The caller
 * must open before reading or seeking, and release closes whichever source is active.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioDecoder {
    /**
     * Non-null only while a WAV file is open; open clears it before setting up the extractor, so
     * the two sources are never active together.
     */
    private WavReader wavSource;
    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * Extractor track chosen by open, read again by getFormat.
     */
    private int trackIndex;
    /**
     * Shared by every readDecoded call, so flags written by one dequeueOutputBuffer call are still
     * set on the next call; the end-of-stream check depends on that.
     */
    private MediaCodec.BufferInfo bufferInfo;

    public AudioDecoder() {
        wavSource = null;
        extractor = null;
        codec = null;
        trackIndex = 0;
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * The codec is stopped and released before the extractor that feeds it. Each field is nulled,
     * so calling release twice or before open does nothing more.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (wavSource != null) {
            wavSource.close();
            wavSource = null;
        }
    }

    /**
     * Returns null when nothing is open.
     */
    public MediaFormat getFormat() {
        if (wavSource != null) {
            return wavSource.getFormat();
        }
        if (extractor != null) {
            return extractor.getTrackFormat(trackIndex);
        }
        return null;
    }

    /**
     * Microseconds. On the extractor path this is the time of the next sample to be read, which
     * can be ahead of the output already returned; it becomes -1 once the extractor runs out of
     * samples.
     */
    public long getPosition() {
        if (wavSource != null) {
            return wavSource.getPositionUs();
        }
        if (extractor != null) {
            return extractor.getSampleTime();
        }
        return 0;
    }

    /**
     * Releasing first lets one instance be reopened on another file. A path the WavReader rejects
     * goes to the extractor; a file with no audio track, or an IOException from the extractor or
     * codec, leaves everything released and returns false.
     */
    public boolean open(String path) {
        release();

        try {
            wavSource = new WavReader();
            if (wavSource.open(path)) {
                return true;
            }
            wavSource = null;

            extractor = new MediaExtractor();
            extractor.setDataSource(path);

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Decode the first audio track
                if (mime.startsWith("audio")) {
                    trackIndex = i;
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    extractor.selectTrack(trackIndex);
                    codec.start();
                    return true;
                }
            }
            release();
        } catch (IOException ignored) {
            release();
        }

        return false;
    }

    /**
     * Returns the next non-empty chunk of decoded PCM, or null once the end-of-stream flag has
     * been seen. The loop alternates between feeding input and polling for output.
     */
    public byte[] readDecoded() {
        if (wavSource != null) {
            return wavSource.readPcm16();
        }

        while (true) {
            // A zero timeout makes this poll; when no input buffer is free the method goes
            // straight to draining output.
            int inputBufferId = codec.dequeueInputBuffer(0);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                if (sampleSize >= 0) {
                    // Clears an end-of-stream flag left from an earlier pass (for example before a
                    // seek) so the check below does not stop the read while input is still
                    // arriving.
                    bufferInfo.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    codec.queueInputBuffer(inputBufferId, 0, sampleSize, extractor.getSampleTime(), 0);
                    extractor.advance();
                    // Input keeps being queued for as long as the codec has a free buffer; output
                    // is polled only when none is free or the extractor is empty.
                    continue;
                } else {
                    // The extractor has no more samples, so an empty buffer carrying the
                    // end-of-stream flag is queued.
                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            for (int i = 0; i < 1; i++) {
                // Waits up to 1000 microseconds for output. Status codes and timeouts fall through
                // to the end-of-stream check, and then the outer loop tries input again.
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);

                switch (outputIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        // The bytes are copied out so the codec buffer can be released before the
                        // chunk is returned.
                        byte[] payload = new byte[bufferInfo.size - bufferInfo.offset];
                        outputBuffer.get(payload);
                        outputBuffer.clear();
                        codec.releaseOutputBuffer(outputIndex, false);
                        if (payload.length > 0) {
                            return payload;
                        }
                        break;
                }

                // This is checked after the buffer is handled, so the final buffer, which carries
                // the flag, is returned and released too.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return null;
                }
            }
        }
    }

    /**
     * Converts each signed 16-bit sample to a float in native byte order, so the output is twice
     * the byte length of the input. For example, 16384 becomes 0.5 and -32768 becomes -1.0. Null
     * at the end of the stream is passed through.
     */
    public byte[] readFloatSamples() {
        if (wavSource != null) {
            return wavSource.readFloat();
        }

        byte[] output = readDecoded();
        if (output != null) {
            ByteBuffer in_payload = ByteBuffer.wrap(output)
                    .order(ByteOrder.nativeOrder());
            ByteBuffer out_payload = ByteBuffer.allocate(2 * output.length)
                    .order(ByteOrder.nativeOrder());
            for (int count = output.length / 2; count-- > 0; ) {
                out_payload.putFloat(in_payload.getShort() / 32768.0f);
            }
            return out_payload.array();
        }
        return output;
    }

    /**
     * The position is in seconds. After the sync seek, samples are skipped
     * forward to the exact time, and the codec is flushed to discard output from before the seek.
     */
    public boolean seek(float position) {
        if (wavSource != null) {
            return wavSource.seekToSeconds(position);
        }
        if (extractor != null) {
            // Converts seconds to extractor microseconds; for example, 1.5 gives 1500000.
            long intent = (long) (position * 1000000.0f);
            extractor.seekTo(intent, MediaExtractor.SEEK_TO_NEXT_SYNC);
            while (true) {
                long current = extractor.getSampleTime();
                // A sample time of -1 means the extractor ran out of samples, so the loop ends at
                // the end of the stream.
                if (current >= intent || current == -1) {
                    break;
                }
                extractor.advance();
            }
            codec.flush();
            // Returns true after any extractor seek, even when the loop stopped at the end of the
            // stream.
            return true;
        }
        return false;
    }
}

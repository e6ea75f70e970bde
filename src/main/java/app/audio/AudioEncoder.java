/*
 * Writes 16-bit PCM, or float samples converted to it, to a file. A format whose MIME type is
 * "audio/wav" goes to a WavWriter; AAC is encoded by a MediaCodec and packed into MPEG-4 by a
 * MediaMuxer. On the AAC path the caller's thread queues PCM into the codec while a MuxerThread
 * drains encoded output into the muxer, starting it once the output format is known. release sends
 * end-of-stream and waits for that thread, which stops and releases the muxer itself. Presentation
 * times come from counting the frames written.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioEncoder {
    private WavWriter wavWriter;
    private MediaMuxer muxer;
    private MediaCodec codec;
    private MuxerThread drainThread;
    /**
     * Runs until an output buffer carries the end-of-stream flag, so it exits only after release
     * has queued that flag.
     */
    private final class MuxerThread extends Thread {
        @Override
        public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Set by addTrack when the output format arrives; writes before that point would go to
            // track 0 on a muxer that has not started.
            int trackIndex = 0;

            while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
                switch (outputIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // MediaMuxer needs a track added and start called before any sample is
                        // written, and the codec reports its final output format here.
                        MediaFormat outputFormat = codec.getOutputFormat();
                        trackIndex = muxer.addTrack(outputFormat);
                        muxer.start();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        ByteBuffer outputBuffer =
                                codec.getOutputBuffer(outputIndex);
                        // The muxer reads only the bytes between position and limit, so they are
                        // set to the valid range reported in bufferInfo.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        // Codec-config data with a payload is skipped because the track format
                        // given to addTrack already describes the stream. All other buffers are
                        // written.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 ||
                                bufferInfo.size == 0) {
                            muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                        }
                        codec.releaseOutputBuffer(outputIndex, false);
                        break;
                }

                // Sleeps 100 ms only when no output was ready. Thread.interrupted also clears the
                // flag, so an interrupt from release skips a single sleep, and an interrupt during
                // a sleep ends it early.
                if (!Thread.interrupted() && outputIndex ==
                        MediaCodec.INFO_TRY_AGAIN_LATER) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) { }
                }
            }

            // The muxer is stopped and released here, after the last encoded buffer has been
            // written.
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    private double sampleRate;
    private int channelCount;
    /**
     * Total frames queued so far, used to compute each input buffer's presentation time.
     */
    private int framesWritten;

    /**
     * Keeps polling in 1 ms steps until an input buffer is free, then queues an empty buffer with
     * the end-of-stream flag. It blocks for as long as the codec has no free input.
     */
    private void signalEndOfStream() {
        while (true) {
            int index = codec.dequeueInputBuffer(1000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }
        }
    }

    public AudioEncoder() {
        wavWriter = null;
        muxer = null;
        codec = null;
        drainThread = null;
        sampleRate = 0;
        channelCount = 0;
        framesWritten = 0;
    }

    /**
     * End-of-stream is queued before joining because the drain thread leaves its loop only after
     * seeing it. The codec is stopped only after the join, so the thread never dequeues from a
     * stopped codec.
     */
    public void release() {
        if (drainThread != null) {
            signalEndOfStream();
            drainThread.interrupt();
            try {
                drainThread.join();
            } catch (InterruptedException ignored) { }
            drainThread = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (wavWriter != null) {
            wavWriter.close();
            wavWriter = null;
        }
        // Left only when open failed after creating it; the drain thread releases it otherwise.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Only "audio/wav" and AAC are accepted; any other MIME type returns false and creates
     * nothing. On the AAC path any exception during setup releases whatever was already created
     * and returns false.
     */
    public boolean open(String file, MediaFormat format) {
        boolean result = false;
        release();
        try {
            if (format.getString(MediaFormat.KEY_MIME).equals("audio/wav")) {
                wavWriter = new WavWriter();
                result = wavWriter.open(file, format);
            }
            else if (format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                // Needed by writePcm to convert frame counts into presentation times.
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                framesWritten = 0;

                muxer = new MediaMuxer(file,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();

                drainThread = new MuxerThread();
                drainThread.start();
                result = true;
            }
        }
        catch (Exception ignored) {
            release();
        }
        return result;
    }

    /**
     * Splits the buffer across as many codec input buffers as needed, blocking until every byte is
     * queued. Each chunk is stamped with the time of its first frame. For 44100 Hz stereo, the
     * first 4096-byte chunk adds 4096 / 4 = 1024 frames, so the next chunk gets 1024 * 1000000 /
     * 44100, about 23219 microseconds. The AAC path always returns true.
     */
    public boolean writePcm(byte[] buffer) {
        if (wavWriter != null) {
            return wavWriter.writePcm16(buffer);
        }
        int totalTransferred = 0;
        int stillToBeTransfered = buffer.length;
        while (stillToBeTransfered > 0) {
            int index = codec.dequeueInputBuffer(1000);
            if (index >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                // Clearing resets the position to 0 and the limit to the capacity, so limit()
                // below is the room available in this buffer.
                inputBuffer.clear();
                int amount = Math.min(inputBuffer.limit(), stillToBeTransfered);
                inputBuffer.put(buffer, totalTransferred, amount);
                long pts = (long) (framesWritten * 1000000L / sampleRate);
                codec.queueInputBuffer(index, 0, amount, pts, 0);
                totalTransferred += amount;
                stillToBeTransfered -= amount;
                framesWritten += amount / (2 * channelCount);
            }
        }
        return true;
    }

    /**
     * Converts native-order 32-bit floats to 16-bit samples, so the output is half the input
     * length. Values are scaled by 32768 and clamped: 0.5 gives 16384, 1.0 gives 32768 clamped to
     * 32767, and -1.0 stays at -32768.
     */
    public boolean writeFloatSamples(byte[] buffer) {
        if (wavWriter != null) {
            return wavWriter.writeFloat(buffer);
        }
        ByteBuffer in_payload = ByteBuffer.wrap(buffer)
                .order(ByteOrder.nativeOrder());
        ByteBuffer out_payload = ByteBuffer.allocate(buffer.length / 2)
                .order(ByteOrder.nativeOrder());
        for (int count = buffer.length / 4; count-- > 0; ) {
            int full = (int) (32768.0f * in_payload.getFloat());
            out_payload.putShort((short) (full > 32767
                    ? 32767 : (full < -32768 ? -32768 : full)));
        }
        return writePcm(out_payload.array());
    }
}

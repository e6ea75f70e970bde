/*
 * Streams decoded 16-bit PCM to an AudioTrack, refilling it from a handler thread on each periodic
 * position notification. open() sets up decoder and track and queues silence; nothing is heard
 * until restart() arms needsRestart for the next render pass. Each pass runs renderChunk,
 * fillBuffer and readSamples, then ramps gain from the previous value to computeVolume(), so
 * pause, stop, loop and seek changes fade instead of cutting. Setters run on the caller's thread
 * while the render thread reads the same fields.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SamplePlayer
{
	private Context context;
	public PlaybackListener listener = null;

	private AudioDecoder decoder = null;
	private byte[] pendingBuffer = null;
	private int pendingOffset = 0;
	private String path = null;
	private float duration = 0;
	private float position = 0;
	/**
	 * Frames rendered since the last restart; fade-in and fade-out are timed against it.
	 */
	private long framePosition = 0;
	private float lastSeekPosition = 0;
	private float startPosition = 0;
	/**
	 * When positive, duration - loopDuration is the end point: fillBuffer loops there and seeks
	 * are clamped to it.
	 */
	private float loopDuration = 0;
	private int loopCount;
	/**
	 * A negative count keeps looping, since decrementing it never reaches 0.
	 */
	private int remainingLoops;
	private boolean needsRestart = false;
	private boolean playing = false;
	private boolean paused = false;
	/**
	 * Frame at which a stop was requested; 0 means no fade-out is running.
	 */
	private long fadeStartFrame = 0;
	/**
	 * Set by an immediate stop, which forces the 5 ms fade-out.
	 */
	private boolean fadeFlag = false;
	private boolean silentStart = false;
	private float volume = 1;
	private float rate = 1;
	private float balance = 0;
	private float fadeInDuration = 0;
	private float fadeOutDuration = 0;
	private float currentGain = 0;

	private AudioTrack audioTrack = null;
	private HandlerThread renderThread = null;
	private int bufferSize = 0;
	private byte[] buffer = null;
	private int sampleRate = 0;
	private int channelCount = 0;
	private int bytesPerFrame = 0;
	private AudioMath.RmsWindow analyzer = new AudioMath.RmsWindow(3);

	public SamplePlayer(Context context) {
		this.context = context;
    }

	private int fillBuffer(byte[] buffer, int length)
	{
		int written = 0;
		silentStart = false;

		// A restart while playing fades out half a chunk of the current audio, then seeks and
		// fades in the rest, crossfading the jump. A pending pause also lands here and returns
		// just that half chunk, which renderChunk ramps down to 0.
		if (needsRestart) {
			needsRestart = false;

			if (!playing) {
				// From position 0, computeVolume may jump straight to full gain unless a fade-in
				// applies.
				if (lastSeekPosition == 0)
					silentStart = true;
			}
			else {
				// Half the chunk rounded down to whole frames, so frames are never split.
				written = readSamples(buffer, written, length / 2 / bytesPerFrame * bytesPerFrame);

				if (written <= 0) {
					finishPlayback(true);
					return 0;
				}

				if (paused)
					return written;

				applyVolumeRamp(buffer, written - written, written, 1, 0);
				length -= written;
			}

			playing = true;
			paused = false;
			framePosition = 0;
			fadeStartFrame = 0;

			trySeek(lastSeekPosition);
			onPlaybackStart();
		}
		else if (loopDuration > 0 && playing && !paused && position >= duration - loopDuration) {
			written = readSamples(buffer, written, length / 2 / bytesPerFrame * bytesPerFrame);

			if (written <= 0) {
				finishPlayback(true);
				return 0;
			}
			if (remainingLoops == 0) {
				finishPlayback(true);
				return written;
			}

			applyVolumeRamp(buffer, written - written, written, 1, 0);
			length -= written;

			if (remainingLoops > 0)
				--remainingLoops;

			trySeek(startPosition);
			onPlaybackStart();
		}
		if (playing && !paused) {
			int read = readSamples(buffer, written, length);

			if (read <= 0) {
				finishPlayback(true);
				return written;
			}
			// Fades in only what follows a faded-out half chunk.
			if (written > 0) {
				applyVolumeRamp(buffer, written, read, 0, 1);
			}
			written += read;
		}

		return written;
	}

	// Implemented by subclasses.
	protected int readSamples(byte[] buffer, int start, int length)
	{
		throw null;
	}

	/**
	 * Copies decoded bytes into buffer, keeping the unused tail of a decoded block in
	 * pendingBuffer for the next call. At end of stream it seeks back to startPosition while loops
	 * remain, otherwise returns fewer bytes than asked, and -1 if that seek fails.
	 */
	protected int readDecodedData(byte[] buffer, int start, int length)
	{
		int written = 0;

		while (length > 0) {
			if (pendingBuffer != null) {
				int available = pendingBuffer.length - pendingOffset;
				if (available > length)
					available = length;
				System.arraycopy(pendingBuffer, pendingOffset, buffer, start + written, available);

				written += available;
				length -= available;
				pendingOffset += available;

				if (pendingOffset == pendingBuffer.length)
					pendingBuffer = null;
			}
			else {
				pendingBuffer = decoder.readDecoded();
				pendingOffset = 0;

				if (pendingBuffer == null) {
					if (remainingLoops == 0)
						break;

					--remainingLoops;

					if (!trySeek(startPosition))
						return -1;
				}
			}
		}

		return written;
	}

	private int renderChunk(byte[] chunk, int length)
	{
		int read = fillBuffer(chunk, length);
		int frames = read / bytesPerFrame;

		// E.g. a 4096-byte chunk of 16-bit stereo is 1024 frames, which at 44100 Hz and rate 1
		// advances position by about 0.0232 s.
		framePosition += frames;
		// The target is computed first, as it may set currentGain for a silent start.
		float target = computeVolume();
		currentGain = applyVolumeRamp(chunk, 0, read, currentGain, target);
		position += (float)frames * rate / sampleRate;
		// Advances by the whole chunk, including the part padded with silence after a short read.
		analyzer.advance(length / bytesPerFrame);

		return read;
	}

	private boolean trySeek(float seekPosition)
	{
		// A successful seek drops leftover decoded bytes so reading resumes at the new position.
		if (decoder != null && decoder.seek(seekPosition)) {
			pendingBuffer = null;
			lastSeekPosition = seekPosition;
			position = seekPosition;
			return true;
		}

		return false;
	}

	private boolean openTrack()
	{
		// Also resets playback state through releaseTrack(), so a new track always starts stopped.
		releaseTrack();

		int channelMask;

		switch (channelCount) {
			case 1: channelMask = AudioFormat.CHANNEL_OUT_MONO; break;
			case 2: channelMask = AudioFormat.CHANNEL_OUT_STEREO; break;
			case 3: channelMask = AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_STEREO; break;
			case 4: channelMask = AudioFormat.CHANNEL_OUT_QUAD; break;
			case 5: channelMask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER; break;
			case 6: channelMask = AudioFormat.CHANNEL_OUT_5POINT1; break;
			case 7: channelMask = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER; break;
			case 8: channelMask = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND; break;
			// No track for zero or more than 8 channels; open() then releases the decoder.
			default: return false;
		}
		
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
		// Three minimum buffers are queued; with notifications every bufferSize bytes, about two
		// chunks of lead are kept ahead of the hardware.
		buffer = new byte[3 * bufferSize];
		
		AudioAttributes attributes = new AudioAttributes.Builder()
			.setLegacyStreamType(AudioManager.STREAM_MUSIC)
			.build();
		AudioFormat format = new AudioFormat.Builder()
			.setSampleRate(sampleRate)
			.setChannelMask(channelMask)
			.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
			.build();
				
		audioTrack = new AudioTrack(attributes, format, buffer.length, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
		analyzer.setSampleRate(sampleRate);
		
		renderThread = new HandlerThread("SamplePlayerRenderThread");
		renderThread.start();
		
		// A notification fires each time bufferSize bytes have played, and the callback runs on
		// renderThread through the Handler passed below.
		audioTrack.setPositionNotificationPeriod(bufferSize / bytesPerFrame);
		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onPeriodicNotification(AudioTrack track) {
				if (buffer != null) {
					int read = renderChunk(buffer, bufferSize);
					// A short read is padded with silence so a full bufferSize is written.
					Arrays.fill(buffer, read, bufferSize, (byte)0);
					if (track.write(buffer, 0, bufferSize) < 0)
						releaseTrack();
				}
			}
			@Override
			public void onMarkerReached(AudioTrack track) {}
		}, new Handler(renderThread.getLooper()));
		
		needsRestart = false;
		
		Arrays.fill(buffer, 0, buffer.length, (byte)0);
		// Queues a whole buffer of silence before play(), giving the track frames to play so the
		// periodic notifications start.
		if (audioTrack.write(buffer, 0, buffer.length) < 0)
			return false;

		audioTrack.play();
		return true;
	}

	private void resetState()
	{
		finishPlayback(false);
	}

	private void finishPlayback(boolean sendEvent)
	{
		playing = false;
		paused = false;
		lastSeekPosition = startPosition;
		position = lastSeekPosition;

		if (sendEvent && listener != null)
			listener.onFinished(path);
	}

	private void releaseTrack()
	{
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			buffer = null;
		}

		if (renderThread != null) {
			renderThread.quit();
			renderThread = null;
		}

		analyzer.reset();
		resetState();
	}

	private void releaseDecoder()
	{
		if (decoder != null) {
			decoder.release();
			decoder = null;
			pendingBuffer = null;
		}
	}

	private float applyVolumeRamp(byte[] buffer, int offset, int length, float startVolume, float endVolume)
	{
		if (length <= 0)
			return endVolume;

		float delta = endVolume - startVolume;

		// A flat ramp at or below 0 just zero-fills the range.
		if (delta == 0 && startVolume <= 0) {
			Arrays.fill(buffer, offset, offset + length, (byte)0);
			return 0;
		}

		int frames = length / bytesPerFrame;
		// Per-frame linear step: ramping 1 to 0 over 1024 frames lowers gain by about 0.001 per
		// frame.
		float step = delta / frames;
		ByteBuffer dst = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());

		while (frames-- > 0) {
			for (int i = 0; i < channelCount; ++i) {
				float sample = dst.getShort(offset) * startVolume;
				dst.putShort(offset, (short)sample);
				analyzer.addSample(i, sample);
				offset += 2;
			}

			startVolume += step;
		}

		return endVolume;
	}

	private float computeVolume()
	{
		// Zero here makes renderChunk ramp the chunk down to silence for pause or stop.
		if (!playing || paused)
			return 0;

		float vol = volume;
		float fadeInFrames = fadeInDuration * sampleRate;

		if (fadeStartFrame > 0) {
			float fadeOutDuration = 0.005f;

			if (!fadeFlag && this.fadeOutDuration != 0)
				fadeOutDuration = this.fadeOutDuration;

			float fadeOutFrames = fadeOutDuration * sampleRate;
			// Linear fade from 1 at fadeStartFrame to 0 after fadeOutFrames; at 44100 Hz the 5 ms
			// default is 220.5 frames.
			vol *= ((float)fadeStartFrame + fadeOutFrames - (float)framePosition) / fadeOutFrames;

			// A stop during fade-in starts the fade-out from the fade-in gain reached at
			// fadeStartFrame.
			if (fadeInFrames > 0 && (float)fadeStartFrame < fadeInFrames)
				vol *= (float)fadeStartFrame / fadeInFrames;
			
			// Fade finished: stop without sending onFinished.
			if (framePosition >= fadeStartFrame + fadeOutFrames)
				resetState();
		}
		else if (fadeInFrames > 0 && (float)framePosition < fadeInFrames) {
			vol *= (float)framePosition / fadeInFrames;
		} else if (silentStart) {
			// Sets the starting gain to the target so the first chunk has no ramp up from 0.
			currentGain = AudioMath.applyCurve(vol);
		}

		return AudioMath.applyCurve(vol);
	}

	public void setBalance(float newBalance) {
		balance = newBalance;
	}

	public void restart()
	{
		// Resumes a pause in place; otherwise the loop count is refilled and the next render pass
		// restarts from lastSeekPosition.
		if (playing && paused)
			paused = false;
		else {
			remainingLoops = loopCount;
			needsRestart = true;
		}
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int count) {
		if (count >= -1) {
			remainingLoops = count;
			loopCount = count;
		}
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float newRate) {
		rate = newRate;
	}

	public int getState()
	{
		// 0 stopped, 3 paused, 1 fading out after a stop request, 2 playing.
		if (!playing)
			return 0;
		if (paused)
			return 3;
		return fadeStartFrame == 0 ? 2 : 1;
	}

	public void requestStop(boolean immediately)
	{
		if (playing && paused)
			resetState();
		else if (playing) {
			// A second request during a fade switches to the 5 ms fade, still timed from the first
			// request, so it may end on the next pass.
			if (fadeStartFrame != 0)
				immediately = true;
			else
				fadeStartFrame = framePosition;

			fadeFlag = immediately;
		}
	}

	public float getDuration() {
		return duration;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float newVolume)
	{
		if (0 <= newVolume && newVolume <= 1)
			volume = newVolume;
	}

	public float getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(float newStartPosition)
	{
		if (newStartPosition > duration - loopDuration)
			return;

		boolean wasPlaying = playing && !paused;

		if (wasPlaying) {
			// The pause lets the render thread fade out on its next pass before the seek; the
			// sleep gives that pass time to run, and restart() then unpauses with a fade-in.
			pause();

			try { Thread.sleep(100); }
			catch (InterruptedException ex) {}
		}

		if (trySeek(newStartPosition)) {
			startPosition = newStartPosition;
			onPlaybackStart();
		}

		if (wasPlaying)
			restart();
	}

	public float getPosition() {
		return position;
	}

	public void seekTo(float newPosition)
	{
		float min = startPosition;
		// Clamped to the playable range: with start 1, duration 10 and loopDuration 2, a request
		// for 9.5 becomes 8.
		float max = duration - loopDuration;

		if (newPosition < min)
			newPosition = min;
		if (newPosition > max)
			newPosition = max;

		boolean wasPlaying = playing && !paused;

		if (wasPlaying) {
			pause();

			try { Thread.sleep(100); }
			catch (InterruptedException ex) {}
		}

		if (trySeek(newPosition))
			onPlaybackStart();

		if (wasPlaying)
			restart();
	}

	public void reset() {
		releaseTrack();
		releaseDecoder();
		onRelease();

		duration = 0;
		position = 0;
		loopDuration = 0;
		startPosition = startPosition = lastSeekPosition = 0;
	}

	public void release() {
		reset();
		// Without a listener no further onFinished calls go out.
		listener = null;
	}

	public float getLoopDuration() {
		return loopDuration;
	}

	public void setLoopDuration(float newLoopDuration)
	{
		if (newLoopDuration < 0)
			return;

		loopDuration = newLoopDuration;

		// If the new end point falls before the start, start goes back to 0; if it only falls
		// before the current position, the start is reapplied, which seeks back to it.
		if (duration - newLoopDuration < startPosition)
			setStartPosition(0);
		else if (duration - newLoopDuration < position)
			setStartPosition(startPosition);
	}

	public float getFadeInDuration() {
		return fadeInDuration;
	}

	public void setFadeInDuration(float newFadeInDuration)
	{
		if (newFadeInDuration < 0)
			return;

		fadeInDuration = newFadeInDuration;
	}

	public float getFadeOutDuration() {
		return fadeOutDuration;
	}

	public void setFadeOutDuration(float newFadeOutDuration) {
		if (newFadeOutDuration >= 0)
			fadeOutDuration = newFadeOutDuration;
	}

	public float[] getSpectrum()
	{
		float[] spectrum = new float[analyzer.channelCount()];

		for (int i = 0; i < analyzer.channelCount(); ++i) {
			float gain = analyzer.computeRms(i) / 32768f;
			// Per-channel RMS level in dB relative to 16-bit full scale, floored at -120; an RMS
			// of 3277 is about -20 dB. The negated test also maps NaN to -120.
			float db = gain != 0 ? (float)(Math.log10(gain) * 20) : -120;
			if (!(db > -120))
				db = -120;

			spectrum[i] = db;
		}

		return spectrum;
	}

	public float getBalance() {
		return balance;
	}

	public String getPath() {
		return path;
	}

	// Implemented by subclasses.
	protected void onFormatChanged(MediaFormat format) { throw null; }
	protected void onPlaybackStart() { throw null; }
	protected void onRelease() { throw null; }

	public boolean open(String path)
	{
		reset();

		decoder = new AudioDecoder();

		if (decoder.open(path)) {
			this.path = path;
			MediaFormat format = decoder.getFormat();
			duration = format.getLong("durationUs") / 1e6f;
			sampleRate = format.getInteger("sample-rate");
			channelCount = format.getInteger("channel-count");
			bytesPerFrame = channelCount * 2;
			// The track is opened for 16-bit output, so the format handed on says the same.
			format.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_16BIT);
			onFormatChanged(format);

			if (openTrack())
				return true;
		}

		releaseDecoder();
		return false;
	}

	public void pause()
	{
		if (playing && !paused) {
			paused = true;
			// needsRestart makes the next render pass read and fade out half a chunk before output
			// stops.
			needsRestart = true;
		}
	}
}

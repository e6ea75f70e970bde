/*
 * Converts interleaved native-order 32-bit float PCM between two sample rates with a polyphase FIR
 * filter. The constructor reduces the rates to a phase count and builds half of a symmetric
 * Kaiser-windowed low-pass; resample() streams each block through a 128-frame history ring,
 * emitting an output frame per phase step and taking an input frame whenever the phase wraps.
 * Filter state carries across calls, so one stream's blocks must come in order, and a null block
 * flushes the tail.
 */
package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Resampler 
{
	private final float ratio;
	/**
	 * Zero when the rates match; resample() then passes data through unchanged.
	 */
	private final int phases;
	private int phaseStep;
	private int phase;
	private int historyIndex;
	private float[] coefficients;
	private float[][] history = null;
	private int halfTaps;
	private boolean firstBlock = true;
	private boolean flushed = false;

	Resampler(int sourceSampleRate, int targetSampleRate)
	{
		ratio = (float)sourceSampleRate / targetSampleRate;
		// E.g. 44100 to 48000: gcd 300, so 160 phases, and phaseStep is 147 phase steps per
		// output frame.
		phases = sourceSampleRate != targetSampleRate ? targetSampleRate / gcd(sourceSampleRate, targetSampleRate) : 0;

		if (phases > 0) {
			buildFilter(new FilterParams(sourceSampleRate, targetSampleRate));
			phaseStep = sourceSampleRate * phases / targetSampleRate;
			phase = 0;
			historyIndex = 0;
		}
	}

	private static int gcd(int a, int b)
	{
		return b > 0 ? gcd(b, a % b) : a;
	}

	private final class FilterParams
	{
		int inputRate;
		double cutoff;
		double attenuation;
		int taps;

		FilterParams(int sourceSampleRate, int targetSampleRate)
		{
			inputRate = sourceSampleRate;
			// Pass band edge at 85% of the lower Nyquist frequency, e.g. 0.85 * 44100 / 2 =
			// 18742.5 Hz.
			cutoff = 0.85 * Math.min(sourceSampleRate, targetSampleRate) / 2;
			attenuation = 70;
			// Fewer taps per phase when the output rate is at least twice the input rate.
			taps = ratio <= 0.5f ? 32 : 64;
		}
	}

	private void buildFilter(FilterParams params)
	{
		// Room for the center tap plus one half of the largest 32000-tap filter; the other half is
		// implied by symmetry.
		coefficients = new float[16001];
		final int sampleRate = params.inputRate * phases;
		// Total length across all phases, rounded down to even: 64 * 160 = 10240 for 44100 to
		// 48000.
		int taps = params.taps * phases / 2 * 2;
		if (taps >= 32000)
			taps = 32000;

		double transitionBandwidth = (params.attenuation - 7.95) / (taps * 14.36);
		double cutoff = params.cutoff / sampleRate + transitionBandwidth / 2;
		double beta;

		// Kaiser's beta for the stop-band attenuation; 70 dB gives 0.1102 * 61.3, about 6.76.
		if (params.attenuation > 50)
			beta = 0.1102 * (params.attenuation - 8.7);
		else if (params.attenuation > 21)
			beta = 0.5842 * Math.pow(params.attenuation - 21, 0.4) + 0.07886 * (params.attenuation - 21);
		else
			beta = 0.0;

		double denom = besselI0(beta);
		double wc = 2 * Math.PI * cutoff;

		// Each coefficient is scaled by phases so interpolating by that factor keeps unity
		// pass-band gain.
		coefficients[0] = (float)(wc / Math.PI * phases);

		int half = taps / 2;
		double halfSquared = half * half;

		// Kaiser-windowed sinc coefficients
		for (int i = 1; i <= half; ++i) {
			double value = besselI0(beta * Math.sqrt(1 - (double)i * i / halfSquared)) / denom * Math.sin(wc * i) / (Math.PI * i);
			coefficients[i] = (float)(value * phases);
		}

		// Taps per side for each phase, 5120 / 160 = 32 in the example; it never exceeds
		// params.taps / 2, so the 2 * halfTaps frames convolve() reads fit in the 128-frame ring.
		halfTaps = half / phases;
	}

	private void pushInput(ByteBuffer buffer, int channels)
	{
		historyIndex = (historyIndex + 1) & 127;

		for (int i = 0; i < channels; ++i)
			history[i][historyIndex] = buffer.getFloat();
	}

	private void convolve(ByteBuffer buffer, int channels, int phase)
	{
		float[] accumulators = new float[channels];

		for (int i = 0; i < channels; ++i)
			accumulators[i] = 0;

		// The first loop pairs the newest halfTaps frames with coefficients running toward the
		// filter center; the second continues into older frames from the center outward, so the
		// stored half serves both sides.
		int srcIndex = historyIndex;
		int coeffIndex = halfTaps * phases - phase;

		for (int tap = 0; tap < halfTaps; ++tap) {
			float coeff = coefficients[coeffIndex];

			for (int channel = 0; channel < channels; ++channel) {
				accumulators[channel] += history[channel][srcIndex] * coeff;
			}

			srcIndex = (srcIndex - 1) & 127;
			coeffIndex -= phases;
		}

		coeffIndex = phase;

		for (int tap = 0; tap < halfTaps; ++tap) {
			float coeff = coefficients[coeffIndex];

			for (int channel = 0; channel < channels; ++channel) {
				accumulators[channel] += history[channel][srcIndex] * coeff;
			}

			srcIndex = (srcIndex - 1) & 127;
			coeffIndex += phases;
		}

		for (int i = 0; i < channels; ++i)
			buffer.putFloat(accumulators[i]);
	}

	// Polynomial approximation of the modified Bessel function I0
	private double besselI0(double value)
	{
		double amp = Math.abs(value);

		if (amp < 3.75) {
			double p = value / 3.75;
			p = p * p;
			double i0 =		0.0045813;
			i0 = i0 * p + 0.0360768;
			i0 = i0 * p + 0.2659732;
			i0 = i0 * p + 1.2067492;
			i0 = i0 * p + 3.0899424;
			i0 = i0 * p + 3.5156229;
			i0 = i0 * p + 1.0;

			return i0;
		} else {
			double sum =					0.00392377;
			double p = 3.75 / amp;
			sum = sum * p + -0.01647633;
			sum = sum * p + 0.02635537;
			sum = sum * p + -0.02057706;
			sum = sum * p + 0.00916281;
			sum = sum * p + -0.00157565;
			sum = sum * p + 0.00225319;
			sum = sum * p + 0.01328592;
			sum = sum * p + 0.39894228;

			return Math.exp(amp) / Math.sqrt(amp) * sum;
		}
	}

	public byte[] resample(byte[] data, int channels)
	{
		// Once flushed, later calls return their input as is, including null.
		if (phases == 0 || flushed)
			return data;

		int inputFrameSize = 4 * channels;

		// A null block marks end of stream: halfTaps silent frames push the last real input
		// through the filter.
		if (data == null) {
			flushed = true;
			data = new byte[halfTaps * inputFrameSize];
			Arrays.fill(data, (byte)0);
		}

		int remaining = data.length / inputFrameSize;

		ByteBuffer src = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());

		if (firstBlock) {
			history = new float[channels][128];
			pushInput(src, channels);
			--remaining;
		}

		ByteBuffer dst = ByteBuffer.allocate(((int)Math.ceil(remaining / ratio) + phases) * inputFrameSize)
			.order(ByteOrder.nativeOrder());

		while (true) {
			// Phase counts in units of 1 / phases input frame; 44100 to 48000 emits at 0 and 147,
			// then 294 wraps to 134 after taking an input, giving 160 outputs per 147 inputs.
			if (phase < phases) {
				convolve(dst, channels, phase);
				phase += phaseStep;
			}
			else if (remaining > 0) {
				phase -= phases;
				pushInput(src, channels);
				--remaining;
			}
			else {
				break;
			}
		}

		((Buffer)dst).flip();

		int keep = dst.limit();

		if (keep > 0) {
			int skip = 0;

			// Drops the filter delay of halfTaps input frames, counted in output frames: 32 * 160
			// / 147 = 34 in the example.
			if (firstBlock)
				skip = inputFrameSize * (halfTaps * phases / phaseStep);

			data = new byte[keep - skip];
			System.arraycopy(dst.array(), skip, data, 0, data.length);
		}
		else {
			data = null;
		}

		firstBlock = false;
		return data;
	}
}

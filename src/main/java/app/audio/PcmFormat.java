/*
 * Holds the header fields of a PCM stream in RIFF/WAVE layout and can fill them from an Android
 * MediaFormat. The MediaFormat constructor derives sample type, sample size, frame size and byte
 * rate; riffSize, dataSize and dataOffset stay zero there for other code to set.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

public class PcmFormat
{
	public int riffSize = 0;
	public int fmtSize = 16;
	public short pcmType = 0;
	public short channels = 0;
	public int sampleRate = 0;
	public int byteRate = 0;
	public short blockAlign = 0;
	public short bitsPerSample = 0;
	
	public int dataSize = 0;
	public int dataOffset = 0;
	
	public PcmFormat() {}
	
	public PcmFormat(MediaFormat format)
	{
		final int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		final int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// A format without the key is 16-bit, as Android takes it.
		final int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
			? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
		
		// An encoding outside these five cases leaves pcmType and bitsPerSample at 0, so
		// blockAlign and byteRate come out 0 as well.
		switch (encoding) {
		case AudioFormat.ENCODING_PCM_8BIT:
			this.pcmType = 1;
			this.bitsPerSample = 8;
			break;
		case AudioFormat.ENCODING_PCM_16BIT:
			this.pcmType = 1;
			this.bitsPerSample = 16;
			break;
		case AudioFormat.ENCODING_PCM_24BIT_PACKED:
			this.pcmType = 1;
			this.bitsPerSample = 24;
			break;
		case AudioFormat.ENCODING_PCM_32BIT:
			this.pcmType = 1;
			this.bitsPerSample = 32;
			break;
		case AudioFormat.ENCODING_PCM_FLOAT:
			// Type 3 marks float samples, where type 1 marks integer PCM.
			this.pcmType = 3;
			this.bitsPerSample = 32;
			break;
		}
		
		this.channels = (short)channels;
		this.sampleRate = rate;
		// Bytes per frame: 16-bit stereo gives 16 / 8 * 2 = 4, so at 44100 Hz byteRate is 176400.
		this.blockAlign = (short)(bitsPerSample / 8 * this.channels);
		this.byteRate = sampleRate * blockAlign;
	}
}

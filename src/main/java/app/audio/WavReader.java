/*
 * Reads PCM samples from a RIFF/WAVE file and converts them to interleaved float or 16-bit
 * samples. open() walks the chunk list to find the fmt and data chunks and accepts only integer
 * (type 1) or float (type 3) PCM. It then sizes a 4096-frame read buffer and leaves the file
 * pointer at the first sample byte. getFormat() describes the stream as an Android MediaFormat.
 * readFloat() and readPcm16() each consume the next buffer of frames from the shared file pointer,
 * which getPositionUs() reads and seekToSeconds() moves. Reads and seeks after close() or a failed
 * open return null, 0 or false.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavReader {
	/**
	 * Open file, or null when nothing is open; the read, seek and position methods test this
	 * first.
	 */
	private RandomAccessFile file	= null;
	private PcmFormat header		= null;
	/**
	 * Raw bytes for one read, blockAlign * 4096 long; for example 16384 bytes for stereo 16-bit.
	 */
	private byte[] buffer			= null;

	private static int readInt(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static short readShort(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	private static boolean isSupported(PcmFormat h) {
		// Rejecting zero here keeps the later divisions by channels, blockAlign and sampleRate
		// from dividing by zero.
		if (h.channels <= 0 || h.sampleRate <= 0 || h.blockAlign <= 0)
			return false;
		// Bits are rounded up to whole bytes, so 12 bits need 2 bytes. Stereo 16-bit with
		// blockAlign 4 gives 4 / 2 = 2 >= 2, which passes.
		int bytesPerSample = h.pcmType == 3 ? 4 : (h.bitsPerSample + 7) / 8;
		return h.blockAlign / h.channels >= bytesPerSample;
	}

	private boolean readHeader() {
		header = new PcmFormat();
		try {
			// Temporary buffers
			byte[] tmpInt = new byte[4];
			byte[] tmpShort = new byte[2];
			// Read and check basic wav file fields
			String riff = ""
				+ (char)file.readByte()
				+ (char)file.readByte()
				+ (char)file.readByte()
				+ (char)file.readByte();
			file.read(tmpInt);
			header.riffSize = readInt(tmpInt);
			String wave = ""
				+ (char)file.readByte()
				+ (char)file.readByte()
				+ (char)file.readByte()
				+ (char)file.readByte();
			if (!riff.equals("RIFF") || !wave.equals("WAVE")) {
				close();
				return false;
			}
			// Read next chunks
			while (file.getFilePointer() < file.length()) {
				String chunk = ""
					+ (char)file.readByte()
					+ (char)file.readByte()
					+ (char)file.readByte()
					+ (char)file.readByte();
				if (chunk.equals("fmt ")) { // Read format chunk
					file.read(tmpInt);
					header.fmtSize = readInt(tmpInt);
					file.read(tmpShort);
					header.pcmType = readShort(tmpShort);
					file.read(tmpShort);
					header.channels = readShort(tmpShort);
					file.read(tmpInt);
					header.sampleRate = readInt(tmpInt);
					file.read(tmpInt);
					header.byteRate = readInt(tmpInt);
					file.read(tmpShort);
					header.blockAlign = readShort(tmpShort);
					file.read(tmpShort);
					header.bitsPerSample = readShort(tmpShort);
					// For the extensible format, the 8 skipped bytes are cbSize, valid bits and
					// channel mask, and the first 4 bytes of the sub-format GUID carry the real
					// format code.
					if (header.pcmType == (short)0xfffe) {
						file.skipBytes(8);
						file.read(tmpInt);
						header.pcmType = (short)readInt(tmpInt);
						// 28 = 16 basic fields + 8 skipped + 4 read; the rest of the chunk is
						// skipped.
						file.skipBytes(header.fmtSize - 28);
					} else {
						file.skipBytes(header.fmtSize - 16);
					}
					if (header.pcmType != 1 && header.pcmType != 3) {
						close();
						return false;
					}
					// dataOffset holds the offset of the data payload, so a nonzero value means the
					// data chunk was already seen and parsing can stop.
					if (header.dataOffset > 0)
						break; // Both headers found
				} else if (chunk.equals("data")) { // Read data chunk size
					file.read(tmpInt);
					header.dataSize = readInt(tmpInt);
					header.dataOffset = (int)file.getFilePointer();
					// A pcmType of 0 means fmt is not read yet; breaking here leaves the pointer
					// at the data start.
					if (header.pcmType != 0)
						break; // Both headers found
					// The data chunk came first, so its payload is skipped to reach a later fmt
					// chunk, which then ends the loop.
					file.skipBytes(header.dataSize);
				} else { // Ignore unknown chunks
					// Any other chunk is skipped using its little-endian size field.
					file.read(tmpInt);
					file.skipBytes(readInt(tmpInt));
				}
			}
			if (!isSupported(header)) {
				close();
				return false;
			}
			file.seek(header.dataOffset); // Move to the beginning of data
			// 0x1000 frames per read keeps every read whole-frame aligned.
			buffer = new byte[header.blockAlign * 0x1000];
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	public boolean open(String filePath) throws FileNotFoundException {
		close();
		// Only the part after any URI scheme is used as the file path, so a plain path and a file:
		// URI string both open.
		file = new RandomAccessFile(Uri.parse(filePath).getSchemeSpecificPart(), "r");
		return readHeader();
	}

	/**
	 * The IOException from close is ignored; header and buffer stay as they were.
	 */
	public void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {}
			file = null;
		}
	}

	public MediaFormat getFormat() {
		if (header == null)
			return null;
		MediaFormat format = MediaFormat.createAudioFormat(
			"audio/wav",
			header.sampleRate,
			header.channels
		);
		int pcmEncoding = AudioFormat.ENCODING_PCM_8BIT;
		if (header.pcmType == 3)
			pcmEncoding = AudioFormat.ENCODING_PCM_FLOAT;
		else {
			switch (header.bitsPerSample) {
			case 8: pcmEncoding = AudioFormat.ENCODING_PCM_8BIT; break;
			case 16: pcmEncoding = AudioFormat.ENCODING_PCM_16BIT; break;
			case 24: pcmEncoding = AudioFormat.ENCODING_PCM_24BIT_PACKED; break;
			case 32: pcmEncoding = AudioFormat.ENCODING_PCM_32BIT; break;
			default: pcmEncoding = AudioFormat.ENCODING_PCM_16BIT; break;
			}
		}
		format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding);
		format.setInteger(MediaFormat.KEY_BIT_RATE, header.byteRate * 8);
		// Duration in microseconds from whole frames: 1764000 bytes / blockAlign 4 = 441000
		// frames, * 1000000 / 44100 = 10000000 us.
		format.setLong(MediaFormat.KEY_DURATION, (
			(header.dataSize / header.blockAlign) * 1000000L /
			header.sampleRate
		));
		return format;
	}

	public long getPositionUs() {
		if (file != null) {
			try {
				// Bytes past the data start become whole frames, then microseconds: 88200 bytes at
				// blockAlign 4 and 44100 Hz gives 500000 us.
				return  ((file.getFilePointer() - header.dataOffset) /
				header.blockAlign) * 1000000L / header.sampleRate;
			} catch (IOException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public boolean seekToSeconds(float seconds) {
		// For example, 1.5 s at 44100 Hz is 66150 frames, which is 264600 bytes at blockAlign 4,
		// added to dataOffset.
		if (file != null) {
			// Seconds times the sample rate gives a whole frame, so the seek lands on a frame
			// boundary measured from the data start.
			long position = (long) (seconds * header.sampleRate) * header.blockAlign +
				header.dataOffset;
			try {
				file.seek(position);
				return true;
			} catch (IOException e) {}
		}
		return false;
	}

	public byte[] readFloat() {
		if (file == null)
			return null;
		int i, len = 0;
		try {
			// The read is clamped to the bytes left in the data chunk, so trailing chunks are
			// never returned as samples; at or past the end this reads 0 and the method returns
			// null.
			len = file.read(buffer, 0, (int) Math.max(0, Math.min(buffer.length, header.dataOffset + (long) header.dataSize - file.getFilePointer())));
		} catch (IOException e) {}
		if (len <= 0)
			return null;
		int bycps = header.blockAlign / header.channels; // Bytes per channel sample
		// This counts samples across all channels, so output stays interleaved in file order; any
		// partial trailing sample is dropped.
		int cnt = len / bycps; // Number of channel samples
		ByteBuffer inBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer outBuffer = ByteBuffer.allocate(cnt * 4).order(ByteOrder.nativeOrder());
		if (header.pcmType == 3) {
			for (i = 0; i < cnt; i++) {
				outBuffer.putFloat(inBuffer.getFloat(i * bycps));
			}
		} else {
			// Samples narrower than their slot, such as 12-bit in 2 bytes, are read at the slot's
			// width.
			switch (bycps * 8) {
			case 8:
				for (i = 0; i < cnt; i++) {
					// Unsigned 8-bit is centred on 128: 0 gives -1.0 and 255 gives 0.9921875.
					outBuffer.putFloat((Byte.toUnsignedInt(inBuffer.get(i * bycps)) - 128f) / 128f);
				}
				break;
			case 16:
				for (i = 0; i < cnt; i++) {
					outBuffer.putFloat(inBuffer.getShort(i * bycps) / 32768f);
				}
				break;
			case 24:
				for (i = 0; i < cnt; i++) {
					// The top byte keeps its sign through the shift: bytes 00 00 80 give -8388608,
					// which is -1.0.
					int tmp = inBuffer.get(i * bycps) & 0xff | (inBuffer.get(i * bycps + 1)
						<< 8) & 0xff00 | (inBuffer.get(i * bycps + 2) << 16);
					outBuffer.putFloat(tmp / 8388608f);
				}
				break;
			case 32:
				for (i = 0; i < cnt; i++) {
					outBuffer.putFloat(inBuffer.getInt(i * bycps) / 2147483648f);
				}
				break;
			}
		}
		return outBuffer.array();
	};

	public byte[] readPcm16() {
		if (file == null)
			return null;
		int i, len = 0;
		try {
			len = file.read(buffer, 0, (int) Math.max(0, Math.min(buffer.length, header.dataOffset + (long) header.dataSize - file.getFilePointer())));
		} catch (IOException e) {}
		if (len <= 0)
			return null;
		int bycps = header.blockAlign / header.channels; // Bytes per channel sample
		int cnt = len / bycps; // Number of channel samples
		ByteBuffer inBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer outBuffer = ByteBuffer.allocate(cnt * 2).order(ByteOrder.nativeOrder());
		if (header.pcmType == 3) {
			for (i = 0; i < cnt; i++) {
				// Float samples are scaled by 32767 and cast to short.
				outBuffer.putShort((short)(
					inBuffer.getFloat(i * bycps) * 32767f
				));
			}
		} else {
			switch (bycps * 8) {
			case 8:
				for (i = 0; i < cnt; i++) {
					// Subtraction binds before the shift: 255 gives 127 << 8 = 32512, and 0 gives
					// -32768.
					outBuffer.putShort((short)(
						(Byte.toUnsignedInt(inBuffer.get(i * bycps)) - 128 << 8)
					));
				}
				break;
			case 16:
				for (i = 0; i < cnt; i++) {
					outBuffer.putShort(
						inBuffer.getShort(i * bycps)
					);
				}
				break;
			case 24:
				for (i = 0; i < cnt; i++) {
					// Reading from offset +1 takes the upper two of the three little-endian bytes
					// and drops the low byte.
					outBuffer.putShort(
						inBuffer.getShort(i * bycps + 1)
					);
				}
				break;
			case 32:
				for (i = 0; i < cnt; i++) {
					// The arithmetic shift keeps the top 16 bits with their sign.
					outBuffer.putShort((short)(
						inBuffer.getInt(i * bycps) >> 16
					));
				}
				break;
			}
		}
		return outBuffer.array();
	}
}

/*
 * Writes a WAVE file from interleaved float or 16-bit samples in the sample format a MediaFormat
 * describes. open() writes a 44-byte header built by PcmFormat. writeFloat() and writePcm16()
 * convert each buffer to the file's sample type and add its byte count to header.dataSize. close()
 * closes the stream and then reopens the file to patch the RIFF and data sizes from that running
 * total, so the sizes in the file only become right after close().
 */
package app.audio;

import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavWriter {
	/**
	 * Kept so finalizeHeader() can reopen the same file after the stream is closed.
	 */
	private String path				= null;
	private DataOutputStream output	= null;
	private PcmFormat header		= null;

	private static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] shortToBytes(short value) {
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
	}

	private boolean finalizeHeader() {
		boolean ret = false;
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.seek(4);
			// 36 = 4 for "WAVE" + 24 for the fmt chunk + 8 for the data chunk header; 1000 data
			// bytes give 1036.
			file.write(intToBytes(header.dataSize + 36), 0, 4);
			// The data size field sits at offset 40 because the fmt fields fill exactly 16 bytes.
			file.seek(40);
			file.write(intToBytes(header.dataSize), 0, 4);
			file.close();
			ret = true;
		} catch (IOException e) {}
		return ret;
	}

	private boolean writeHeader(MediaFormat format) {
		header = new PcmFormat(format);
		try {
			output.writeBytes("RIFF");
			output.write(intToBytes(header.riffSize), 0, 4);
			output.writeBytes("WAVE");
			output.writeBytes("fmt ");
			// This field is the fmt chunk size; the fields written below fill 16 bytes, so that the
			// data size lands at offset 40.
			output.write(intToBytes(header.fmtSize), 0, 4);
			output.write(shortToBytes(header.pcmType), 0, 2);
			output.write(shortToBytes(header.channels), 0, 2);
			output.write(intToBytes(header.sampleRate), 0, 4);
			output.write(intToBytes(header.byteRate), 0, 4);
			output.write(shortToBytes(header.blockAlign), 0, 2);
			output.write(shortToBytes(header.bitsPerSample), 0, 2);
			output.writeBytes("data");
			// close() later overwrites this field and the RIFF size with the final totals.
			output.write(intToBytes(header.dataSize), 0, 4);
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	public boolean open(String filePath, MediaFormat format) throws FileNotFoundException {
		// Closing first finalizes any file still open from an earlier open().
		close();
		path = filePath;
		output = new DataOutputStream(new FileOutputStream(filePath));
		return writeHeader(format);
	}

	public boolean close() {
		boolean ret = true;
		if (output != null) {
			try {
				// The stream must be closed and flushed before the file is reopened for patching,
				// or the sizes could be written under unflushed data.
				output.close();
				ret = finalizeHeader();
			} catch (IOException e) {}
			output = null;
		}
		return ret;
	}

	public boolean writeFloat(byte[] floatBuffer) {
		if (output == null || floatBuffer == null)
			return false;
		int i;
		// Whole frames only: 4096 input bytes in stereo give 512 frames, 2048 output bytes at
		// 16-bit, and 1024 samples; a partial frame is ignored.
		int cnt = floatBuffer.length / (4 * header.channels); // Number of samples
		int len = cnt * header.blockAlign; // Output length (in bytes)
		cnt *= header.channels; // Number of samples * Number of channels
		ByteBuffer inBuffer = ByteBuffer.wrap(floatBuffer).order(ByteOrder.nativeOrder());
		ByteBuffer outBuffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
		if (header.pcmType == 3) {
			for (i = 0; i < cnt; i++) {
				outBuffer.putFloat(inBuffer.getFloat());
			}
		} else {
			switch (header.bitsPerSample) {
			case 8:
				for (i = 0; i < cnt; i++) {
					// The value is clamped to 0..255, so 1.0 gives 256 and is stored as 255, and
					// -1.0 gives 0.
					int tmp = (int)(inBuffer.getFloat() * 128f) + 128;
					if (tmp > 255) tmp = 255;
					if (tmp < 0) tmp = 0;
					outBuffer.put((byte)(tmp));
				}
				break;
			case 16:
				for (i = 0; i < cnt; i++) {
					// 1.0 * 32768 overflows the short range, so it is clamped to 32767.
					int tmp = (int)(inBuffer.getFloat() * 32768f);
					if (tmp > 32767) tmp = 32767;
					if (tmp < -32768) tmp = -32768;
					outBuffer.putShort((short)tmp);
				}
				break;
			case 24:
				for (i = 0; i < cnt; i++) {
					int tmp = (int)(inBuffer.getFloat() * 8388608f);
					if (tmp > 8388607) tmp = 8388607;
					if (tmp < -8388608) tmp = -8388608;
					// The three low bytes are written little-endian, which is the 24-bit packed
					// layout.
					outBuffer.put((byte)(tmp >> 0));
					outBuffer.put((byte)(tmp >> 8));
					outBuffer.put((byte)(tmp >> 16));
				}
				break;
			case 32:
				for (i = 0; i < cnt; i++) {
					// A long holds +2147483648 from an input of 1.0 before it is clamped to the
					// int range.
					long tmp = (long)(inBuffer.getFloat() * 2147483648f);
					if (tmp > 2147483647) tmp = 2147483647;
					if (tmp < -2147483648) tmp = -2147483648;
					outBuffer.putInt((int)tmp);
				}
				break;
			}
		}
		try {
			output.write(outBuffer.array());
		} catch (IOException e) {
			return false;
		}
		// This running total is what close() writes into the header.
		header.dataSize += len;
		return true;
	}

	public boolean writePcm16(byte[] pcmBuffer) {
		if (output == null || pcmBuffer == null)
			return false;
		int i;
		int cnt = pcmBuffer.length / (2 * header.channels); // Number of samples
		int len = cnt * header.blockAlign; // Output length (in bytes)
		cnt *= header.channels; // Number of samples * Number of channels
		ByteBuffer inBuffer = ByteBuffer.wrap(pcmBuffer).order(ByteOrder.nativeOrder());
		ByteBuffer outBuffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
		if (header.pcmType == 3) {
			for (i = 0; i < cnt; i++) {
				outBuffer.putFloat((float)(inBuffer.getShort()) / 32768f);
			}
		} else {
			switch (header.bitsPerSample) {
			case 8:
				for (i = 0; i < cnt; i++) {
					// The offset makes the value unsigned: -32768 gives 0 and 32767 gives 255.
					outBuffer.put((byte)((inBuffer.getShort() + 32768) >> 8));
				}
				break;
			case 16:
				for (i = 0; i < cnt; i++) {
					outBuffer.putShort(inBuffer.getShort());
				}
				break;
			case 24:
				for (i = 0; i < cnt; i++) {
					short tmp = inBuffer.getShort();
					// A zero low byte followed by the 16-bit value puts the sample in the upper
					// two bytes of the 24-bit slot.
					outBuffer.put((byte)(0));
					outBuffer.put((byte)(tmp >> 0));
					outBuffer.put((byte)(tmp >> 8));
				}
				break;
			case 32:
				for (i = 0; i < cnt; i++) {
					// Shifting left by 16 scales to full 32-bit range, keeping the sign.
					outBuffer.putInt(inBuffer.getShort() << 16);
				}
				break;
			}
		}
		try {
			output.write(outBuffer.array());
		} catch (IOException e) {
			return false;
		}
		header.dataSize += len;
		return true;
	}
}

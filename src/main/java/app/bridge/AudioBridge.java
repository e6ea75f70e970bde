/*
 * Exposes audio operations to a web page through the JavaScript bridge. convert, reverse and split
 * read their arguments on the calling thread, then run the AudioConverter work on a new thread.
 * Each reports back through evaluateScript with a form-feed separated message: the interface name,
 * then either "converted", the request id and a JSON array of file paths, or "convertfailed" and
 * the id. format answers synchronously with a JSON summary of a probed file.
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.webkit.JavascriptInterface;

import app.audio.AudioConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioBridge extends BridgeModule {
	
	/**
	 * Returned by getInterfaceName, so it is also the first field of every message sent back to
	 * the page.
	 */
	private final String moduleName = "audio";
	
	public AudioBridge(BridgeHost host) {
		super(host);
	}
	
	@Override
	public void release() {
		
	}
	
	@Override
	public String getInterfaceName() {
		return moduleName;
	}
	
	@JavascriptInterface
	public void convert(String id, String value) {
		try {
			final JSONObject data = new JSONObject(value);
			
			final String filePath = data.getString("file");
			final String format = data.getString("format");
			// Numbers are read as long and narrowed to int; a missing key or a non-numeric value
			// throws JSONException, which the outer catch reports as convertfailed.
			final int channels = (int)data.getLong("channels");
			final int sampleRate = (int)data.getLong("samplerate");
			final int bitDepth = (int)data.getLong("bitdepth");
			final int bitrate = (int)data.getLong("bitrate");
			
			
			MediaFormat format0;
			// Only "wav" and "m4a" are accepted, and any other format throws and ends as
			// convertfailed. For wav, bitdepth picks the PCM encoding (24 maps to packed 24-bit).
			// An unlisted depth reports failure and returns before any thread starts.
			if (format.equals("wav")) {
				format0 = MediaFormat.createAudioFormat("audio/wav", sampleRate, channels);
				// A bit depth of 0 selects float samples
				switch (bitDepth) {
					case 8: {
						format0.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
					} break;
					case 16: {
						format0.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
					} break;
					case 24: {
						format0.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_24BIT_PACKED);
					} break;
					case 32: {
						format0.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_32BIT);
					} break;
					case 0: {
						format0.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
					} break;
					default: {
						evaluateScript(getInterfaceName() + "\fconvertfailed\f" + id);
						return;
					}
				}
			} else if (format.equals("m4a")) {
				format0 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
				format0.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				// Bitrate is applied only to the AAC output; the wav branch ignores it.
				format0.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			} else throw new Exception();
			
			// Copied into a final local so the anonymous thread can capture it.
			final MediaFormat outputFormat = format0;
			
			// Convert off the bridge thread and report the result back to the page
			new Thread() {
				@Override
				public void run() {
					try {
						if (AudioConverter.convert(id, filePath, outputFormat)) {
							JSONArray outputFiles = new JSONArray();
							// The reported output is the same path that was passed in.
							outputFiles.put(filePath);
							evaluateScript(getInterfaceName() + "\fconverted\f" + id + "\f" + outputFiles.toString());
							return;
						}
					} catch (Exception exception) {}
					evaluateScript(getInterfaceName() + "\fconvertfailed\f" + id);
				}
			}.start();
		} catch (Exception exception) {
			evaluateScript(getInterfaceName() + "\fconvertfailed\f" + id);
		}
	}
	
	@JavascriptInterface
	public String format(String filePath) {
		final MediaFormat format = AudioConverter.probeFormat(filePath);
		// If probing returns null, the mime becomes "error" and every number is 0, so neither mime
		// branch below matches and bitDepth stays 0.
		String mime = format != null ? format.getString(MediaFormat.KEY_MIME) : "error";
		
		int sampleRate = format != null ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
		int channels = format != null ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
		int bitrate = format != null ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
		long duration = format != null ? format.getLong(MediaFormat.KEY_DURATION) : 0;
		int bitDepth = 0;
		
		// Float samples and any unlisted encoding both report a depth of 0, matching convert's use
		// of 0 for float; the mime is then reported as "PCM", AAC as "AAC", and any other mime is
		// passed through unchanged.
		if (mime.equals("audio/wav")) {
			switch (format.getInteger(MediaFormat.KEY_PCM_ENCODING)) {
				case AudioFormat.ENCODING_PCM_8BIT: {
					bitDepth = 8;
				} break;
				case AudioFormat.ENCODING_PCM_16BIT: {
					bitDepth = 16;
				} break;
				case AudioFormat.ENCODING_PCM_24BIT_PACKED: {
					bitDepth = 24;
				} break;
				case AudioFormat.ENCODING_PCM_32BIT: {
					bitDepth = 32;
				} break;
				case AudioFormat.ENCODING_PCM_FLOAT: {
					bitDepth = 0;
				} break;
			}
			mime = "PCM";
		} else if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) mime = "AAC";
		
		JSONObject data = new JSONObject();
		try {
			data.put("format", mime);
			data.put("channels", channels);
			data.put("samplerate", sampleRate);
			data.put("bitdepth", bitDepth);
			data.put("bitrate", bitrate);
			// The duration in microseconds is turned into seconds, so 2500000 becomes 2.5.
			data.put("duration", Float.valueOf(duration / 1000000f));
		} catch (JSONException exception) {}
		return data.toString();
	}
	
	@JavascriptInterface
	public String inputs() {
		return "[]";
	}
	
	@JavascriptInterface
	public String outputs() {
		return "[]";
	}
	
	@JavascriptInterface
	public void reverse(String id, String file) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (AudioConverter.reverse(id, file)) {
						JSONArray outputFiles = new JSONArray();
						outputFiles.put(file);
						evaluateScript(getInterfaceName() + "\fconverted\f" + id + "\f" + outputFiles.toString());
						return;
					}
				} catch (Exception exception) {}
				evaluateScript(getInterfaceName() + "\fconvertfailed\f" + id);
			}
		}.start();
	}
	
	@JavascriptInterface
	public void split(final String id, String files) {
		try {
			// The path list is parsed before the thread starts, so invalid JSON is reported as a
			// failure at once.
			JSONArray paths = new JSONArray(files);
			final String[] outputs = new String[paths.length()];
			
			for (int i = 0;i < paths.length();i++) {
				outputs[i] = paths.getString(i);
			}
			
			new Thread() {
				@Override
				public void run() {
					try {
						if (AudioConverter.splitChannels(id, outputs)) {
							// On success the original files string is echoed back as the output
							// list.
							evaluateScript(getInterfaceName() + "\fconverted\f" + id + "\f" + files);
							return;
						}
					} catch (Exception ex) {}
					evaluateScript(getInterfaceName() + "\fconvertfailed\f" + id);
				}
			}.start();
		} catch (Exception exception) {
			evaluateScript(getInterfaceName() + "\fconvertfailed\f" + id);
		}
	}
}

package host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stands in for the audio output properties that a device's AudioManager reports and Robolectric
 * leaves null: the output sample rate and frames per buffer (installed through
 * robolectric.properties; everything else is Robolectric's ShadowAudioManager).
 */
@Implements(AudioManager.class)
public class AudioProperties extends ShadowAudioManager {

    /**
     * Fixed here; real devices report their own hardware's.
     */
    public static final String SAMPLE_RATE = "48000";
    public static final String FRAMES_PER_BUFFER = "192";

    @Implementation
    protected String getProperty(String key) {
        if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) {
            return SAMPLE_RATE;
        }
        if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) {
            return FRAMES_PER_BUFFER;
        }
        return null;
    }
}

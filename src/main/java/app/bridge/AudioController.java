package app.bridge;

/**
 * The host's audio output, which the sound bridge uses only while it is ready.
 */
public interface AudioController {

    /**
     * Sound output is attempted only while this returns true.
     */
    boolean isReady();
}

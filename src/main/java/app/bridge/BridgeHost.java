package app.bridge;

import android.content.Context;

/**
 * What the bridges need from the activity that shows the page.
 */
public interface BridgeHost {

    Context getContext();

    /**
     * Hands a message of the form interface, event and parameters, joined by form feeds, to the
     * page.
     */
    void evaluateScript(String message);

    AudioController getAudioController();

    /**
     * Both may be called from a page thread; the host moves the work to the thread the recognizer
     * needs.
     */
    void startRecognition();

    void stopRecognition();
}

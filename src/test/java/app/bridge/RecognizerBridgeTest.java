/*
 * Tests the "recognizer" bridge by starting it from a separate thread that plays the page's
 * calling thread. Recognition results and an error are then triggered through Robolectric's
 * SpeechRecognizer shadow, and the page messages are checked.
 */
package app.bridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class RecognizerBridgeTest {

    @Test
    public void startedFromThePageThreadReportsResultsAndErrors() throws Exception {
        final RecognizerBridge recognizer = Page.bridge(Page.launch(), "recognizer");
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                recognizer.start();
            }
        });
        page.start();
        // Joining makes sure start has returned before the shadow recognizer is looked up.
        page.join();
        // Discards messages posted while starting, so only those from the callbacks are compared.
        Page.messages();

        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(asList("hello", "hallo")));
        speech.triggerOnResults(results);
        speech.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        recognizer.stop();

        // Only the first candidate, "hello", is reported, and the error is reported as the numeric
        // code of ERROR_NO_MATCH, 7.
        assertEquals(asList("recognizer\fresult\fhello", "recognizer\ferror\f7"), Page.messages());
    }
}

package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.ServiceHost;
import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.USB.UsbHostMidiDriver;
import jp.co.solritec.quattro.MainActivity;

/**
 * Starts MainActivity with its services bound, as Android would, and records every script the
 * page is given (installed through robolectric.properties).
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {

    /**
     * Filled from whichever thread evaluates script and read by the test, so every access holds
     * this lock.
     */
    private static final List<String> scripts = new ArrayList<String>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        // Keeps ShadowWebView's own handling of the script.
        super.evaluateJavascript(script, callback);
    }

    public static MainActivity launch() {
        return launch(null);
    }

    /** Starts MainActivity with intent, such as the one a notification opens; null for none. */
    public static MainActivity launch(Intent intent) {
        synchronized (scripts) {
            scripts.clear();
        }
        // Each test is a new process of the app; the library's singleton would otherwise keep the
        // receivers of earlier tests' activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registered before the activity is built, since setup binds them.
        ServiceHost.bindable(MIDIDriver.class);
        ServiceHost.bindable(UsbHostMidiDriver.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The system's permission dialog that the start opens; tests look at what the page starts.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /** The interface object that the activity registered under name. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(MainActivity activity, String name) {
        return (T) shadowOf(activity.webView).getJavascriptInterface(name);
    }

    /** The messages handed to $native.receive so far, after running what the UI thread has queued. */
    public static List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<String>();
        synchronized (scripts) {
            for (String script : scripts) {
                if (script.startsWith("$native.receive(")) {
                    try {
                        // "$native.receive(" is 16 chars; the rest without its ")" is wrapped in
                        // brackets and parsed, so $native.receive("x") gives x.
                        result.add(new JSONArray("[" + script.substring(16, script.length() - 1) + "]").getString(0));
                    } catch (JSONException ex) {
                        throw new AssertionError(script, ex);
                    }
                }
            }
        }
        return result;
    }

    /** All scripts the page was given, such as $native.app.event.onScanned(...). */
    public static List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (scripts) {
            // A copy, so callers iterate without holding the lock.
            return new ArrayList<String>(scripts);
        }
    }

    /**
     * Waits up to five seconds, running the UI thread's queue, for a message that starts with
     * prefix, for replies that come from other threads.
     */
    public static String await(String prefix) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (String message : messages()) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early and falls to the failure below.
                break;
            }
        }
        throw new AssertionError("no message starting with " + prefix + " in " + messages());
    }
}

/*
 * Activity that hosts a WebView page, registers a set of bridge objects with it under their
 * interface names, and serves as their BridgeHost and AudioController. Bridge messages reach the
 * page through evaluateScript, which moves to the UI thread and calls the page's $native.receive.
 * Speech recognition runs here on the UI thread, and its results go back through the recognizer
 * bridge. It binds two MIDI driver services, handing one driver to the Bluetooth device list and
 * starting the other, and forwards notification extras as a local broadcast. Pause and destroy are
 * passed to every module in the list; the object registered as "app" is not in it.
 */
package jp.co.solritec.quattro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.bridge.AppBridge;
import app.bridge.AppContext;
import app.bridge.AudioBridge;
import app.bridge.AudioController;
import app.bridge.BridgeHost;
import app.bridge.BridgeModule;
import app.bridge.NetServiceBridge;
import app.bridge.NotificationBridge;
import app.bridge.PlayerBridge;
import app.bridge.RecognizerBridge;
import app.bridge.RwcBridge;
import app.bridge.ShellBridge;
import app.bridge.SoundBridge;
import app.bridge.TcpBridge;
import app.bridge.UtilBridge;
import app.midi.BleDeviceListManager;
import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.USB.UsbHostMidiDriver;

/**
 * Shows the page and registers the bridges with it; binds the MIDI services.
 */
public class MainActivity extends AppCompatActivity implements BridgeHost, AudioController {

    /**
     * Assigned in onCreate; evaluateScript relies on it being set by then.
     */
    public ScriptWebView webView;
    /**
     * Registered with the page in onCreate and walked again by onPause and onDestroy; its order is
     * the order of all those calls.
     */
    private final List<BridgeModule> modules = new ArrayList<BridgeModule>();
    /**
     * Kept apart from the list because the recognition listener sends its results to this bridge.
     */
    private RecognizerBridge recognizerBridge;
    /**
     * Created lazily by the first startRecognition and reused afterwards; destroyed in onDestroy.
     */
    private SpeechRecognizer recognizer = null;
    /**
     * True from onCreate until the start of onDestroy; isReady reports it.
     */
    private boolean audioReady = false;
    private final int permissionRequestCode = 1;

    /**
     * The page's view; evaluate runs script in the page.
     */
    public static class ScriptWebView extends WebView {

        public ScriptWebView(Context context) {
            super(context);
        }

        public void evaluate(String script) {
            // The result callback is null, so any value the script returns is dropped.
            evaluateJavascript(script, null);
        }
    }

    private final ServiceConnection midiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Passing this activity to getInstance also switches the device list to this activity
            // before it receives the bound driver.
            BleDeviceListManager.getInstance(MainActivity.this).setMidiDriver(((MIDIDriver.LocalBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The USB driver is started as soon as it is bound; its binder is not kept, so the activity
     * makes no further calls to it.
     */
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((UsbHostMidiDriver.LocalBinder) service).getService().start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any bridge is built, so bridges that start activities through AppContext find
        // this one.
        AppContext.setActivity(this);
        audioReady = true;

        webView = new ScriptWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Registered under the name app but not added to modules, so it gets no pause or release
        // calls.
        webView.addJavascriptInterface(new AppBridge(this), "app");
        recognizerBridge = new RecognizerBridge(this);
        modules.add(new AudioBridge(this));
        modules.add(new PlayerBridge(this));
        modules.add(new SoundBridge(this));
        modules.add(new TcpBridge(this));
        modules.add(new RwcBridge(this));
        modules.add(new NetServiceBridge(this));
        modules.add(new NotificationBridge(this));
        modules.add(recognizerBridge);
        modules.add(new ShellBridge(this));
        modules.add(new UtilBridge(this));
        // Interfaces are added before loadUrl because a WebView exposes them only to pages loaded
        // after they are added.
        for (BridgeModule module : modules) {
            webView.addJavascriptInterface(module, module.getInterfaceName());
        }
        webView.loadUrl("file:///android_asset/index.html");

        // Both bindings create their service if needed; the connections above get the drivers only
        // once bound, which can be after the page has started loading.
        bindService(new Intent(this, MIDIDriver.class), midiConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, UsbHostMidiDriver.class), usbConnection, BIND_AUTO_CREATE);

        // Handles a launch from a notification; later notification intents to the running activity
        // arrive through onNewIntent.
        forwardNotification(getIntent());
        requestMissingPermissions();
    }

    /**
     * Speech recognition needs RECORD_AUDIO and a Bluetooth LE scan ACCESS_FINE_LOCATION; those not
     * yet granted are asked for in one request.
     */
    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<String>();
        // Both permissions are checked on every create, and only the missing ones are requested:
        // with RECORD_AUDIO already granted, the request holds ACCESS_FINE_LOCATION alone, and
        // with both granted no request is made.
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), permissionRequestCode);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forwardNotification(intent);
    }

    /**
     * An intent from a push notification carries the marker key; its other extras go to the page
     * as a JSON object.
     */
    private void forwardNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        // Intents without extras or without the marker key, such as a plain launch, are ignored.
        if (extras == null || !extras.containsKey("jp.co.solritec.RemoteNotification")) {
            return;
        }
        JSONObject data = new JSONObject();
        for (String key : extras.keySet()) {
            if (!key.equals("jp.co.solritec.RemoteNotification")) {
                try {
                    // Each value is stored as its string form, e.g. an int extra 3 becomes "3" and
                    // a null value becomes "null"; the marker itself is left out.
                    data.put(key, String.valueOf(extras.get(key)));
                } catch (JSONException ex) {
                }
            }
        }
        // The JSON text travels in the data extra of a local broadcast, so only receivers inside
        // this app process get it.
        Intent received = new Intent("RemoteNotification.RECEIVED");
        received.putExtra("data", data.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(received);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called in registration order, after the framework's own pause handling.
        for (BridgeModule module : modules) {
            module.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so any isReady check made while the modules release already sees false.
        audioReady = false;
        for (BridgeModule module : modules) {
            module.release();
        }
        // Only a recognizer that startRecognition created needs destroying.
        if (recognizer != null) {
            recognizer.destroy();
        }
        unbindService(midiConnection);
        unbindService(usbConnection);
        super.onDestroy();
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        // Sets or clears the window flag that keeps the display on while this window is shown.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void evaluateScript(final String message) {
        // Bridge calls arrive on threads other than the one that owns the WebView, so the call is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote escapes quotes, backslashes and control characters such as the
                // form feed separators, so the message reaches receive as one string literal.
                webView.evaluate("$native.receive(" + JSONObject.quote(message) + ")");
            }
        });
    }

    @Override
    public AudioController getAudioController() {
        return this;
    }

    @Override
    public boolean isReady() {
        return audioReady;
    }

    /**
     * SpeechRecognizer may be used only on the main thread, and the page calls in on its own.
     */
    @Override
    public void startRecognition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is set only when the recognizer is created; later calls reuse both.
                if (recognizer == null) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
                    recognizer.setRecognitionListener(new Recognition());
                }
                // A plain recognition intent with no extras, so language and result count are left
                // to the recognizer's defaults.
                recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
            }
        });
    }

    @Override
    public void stopRecognition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A stop before any start is ignored.
                if (recognizer != null) {
                    recognizer.stopListening();
                }
            }
        });
    }

    private class Recognition implements RecognitionListener {

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the first candidate goes to the page; a null or empty list sends nothing.
            if (texts != null && !texts.isEmpty()) {
                recognizerBridge.dispatchEvent("result", texts.get(0));
            }
        }

        @Override
        public void onError(int error) {
            // The error code is sent as decimal text, e.g. 3 becomes "3".
            recognizerBridge.dispatchEvent("error", String.valueOf(error));
        }

        /**
         * The remaining callbacks are empty, so speech levels, partial results and other events
         * are not passed on.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}

/*
 * Relays push-notification broadcasts to page script under the name "notification" and lets script
 * read the stored device token. The constructor registers one receiver for a token-refresh action
 * and a received action, and release unregisters it. Each matching broadcast becomes a form-feed
 * separated message passed to evaluateScript.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationBridge extends BridgeModule {
    private final String moduleName = "notification";

    public NotificationBridge(BridgeHost host) {
        super(host);

        IntentFilter filter = new IntentFilter();
        filter.addAction("RemoteNotification.ACTION_REFRESH_TOKEN");
        filter.addAction("RemoteNotification.RECEIVED");
        // receiver is already set here because field initializers run before the constructor body.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void release() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @JavascriptInterface
    public int badge() {
        // Both badge overloads return 0 whatever count is passed.
        return 0;
    }

    @JavascriptInterface
    public int badge(int count) {
        return 0;
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    @JavascriptInterface
    public String token() {
        String packageName = this.getContext().getPackageName();
        // The preferences file is named after the package, and an unset token comes back as an
        // empty string rather than null.
        SharedPreferences settings = this.getContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);
        String token = settings.getString("device-token", "");
        Log.d(moduleName, "fcm device token: " + token);
        return token;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("RemoteNotification.ACTION_REFRESH_TOKEN")) {
                String token = intent.getStringExtra("token");
                evaluateScript(getInterfaceName() + "\frefresh\f" + token);
            } else if(action.equals("RemoteNotification.RECEIVED")) {
                String data = intent.getStringExtra("data");
                evaluateScript(getInterfaceName() + "\freceived\f" + data);
            }
        }
    };
}

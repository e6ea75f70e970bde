/*
 * Checks the Firebase messaging service. An incoming message posts a notification on channel
 * "ch1", whose tap opens MainActivity with the message data as extras. The page receives that data
 * as a form-feed separated "notification received" message holding JSON. A new token is kept in
 * shared preferences and sent to the page, and the bridge's badge reads 0. Each test instance
 * builds its own service with Robolectric, and posted notifications are read through the shadow of
 * the application's NotificationManager.
 */
package jp.co.solritec.RemoteNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.bridge.NotificationBridge;
import jp.co.solritec.ae01_app.R;
import jp.co.solritec.quattro.MainActivity;
import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * Two keys; assertReceived expects the JSON to hold exactly these two.
     */
    private static Map<String, String> data(String id) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("id", id);
        data.put("kind", "news");
        return data;
    }

    /** The intent the posted notification opens when tapped. */
    private Intent tap() {
        // getSavedIntent unwraps the PendingIntent of the first posted notification into the
        // Intent it would start.
        return shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
    }

    /**
     * The last message the page got; activities of earlier tests are never destroyed, so their
     * receivers may repeat it before.
     */
    private static String last() {
        // Throws if the page has had no message yet.
        List<String> messages = Page.messages();
        return messages.get(messages.size() - 1);
    }

    private static void assertReceived(String id) throws Exception {
        String message = last();
        String prefix = "notification\freceived\f";
        assertTrue(message, message.startsWith(prefix));
        // The text after the prefix is parsed as a JSON object of the data.
        JSONObject data = new JSONObject(message.substring(prefix.length()));
        assertEquals(2, data.length());
        assertEquals(id, data.getString("id"));
        assertEquals("news", data.getString("kind"));
    }

    @Test
    public void postsANotificationOnCh1ThatOpensTheAppWithTheData() {
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Title", "Body"), data("1")));

        Notification notification = shadowOf(manager).getNotification(0);
        NotificationChannel channel = manager.getNotificationChannel("ch1");
        assertEquals(context.getString(R.string.channel_name), channel.getName());
        assertEquals(context.getString(R.string.channel_description), channel.getDescription());
        assertEquals("ch1", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        // The body is checked in the big-text extra.
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Android 12 and later refuse a pending intent without a mutability flag.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent intent = tap();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("id"));
        // Only the presence of this extra, keyed by the package name, is checked, not its value.
        assertTrue(intent.hasExtra("jp.co.solritec.RemoteNotification"));

        // A data-only message replaces the first notification: one remains, with no title, and its
        // tap carries id "2".
        service.onMessageReceived(new RemoteMessage(null, data("2")));
        assertEquals(1, shadowOf(manager).size());
        assertNull(shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2", tap().getStringExtra("id"));
    }

    @Test
    public void tappingTheNotificationHandsItsDataToThePage() throws Exception {
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Title", "Body"), data("1")));
        // Launching MainActivity with the tapped intent hands its data to the page.
        MainActivity activity = Page.launch(tap());
        assertReceived("1");

        // A tap while the app is on top reaches it through onNewIntent (launchMode singleTop).
        service.onMessageReceived(new RemoteMessage(null, data("2")));
        // onNewIntent is protected, so it is called by reflection with the second notification's
        // intent.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, tap()));
        assertReceived("2");
    }

    @Test
    public void aNewTokenIsStoredAndSentToThePage() {
        NotificationBridge bridge = Page.bridge(Page.launch(), "notification");
        // Before any token arrives, token returns an empty string.
        assertEquals("", bridge.token());

        service.onNewToken("token-1");

        // The token is saved under "device-token" in the preferences file named after the package.
        assertEquals("token-1", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("device-token", null));
        assertEquals("notification\frefresh\ftoken-1", last());
        assertEquals("token-1", bridge.token());
    }

    @Test
    public void badgeIsAlwaysZero() {
        NotificationBridge bridge = Page.bridge(Page.launch(), "notification");
        assertEquals(0, bridge.badge());
        // Passing 5 still gives 0.
        assertEquals(0, bridge.badge(5));
    }
}

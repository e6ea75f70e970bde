/*
 * Launches MainActivity through Page, which binds its services first, and checks the page URL, the
 * registered JavaScript bridges and the start-up permission request.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePageAndEveryBridge() {
        MainActivity activity = Page.launch();

        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // Each name must be registered as a JavaScript interface on the activity's WebView.
        for (String name : new String[]{"app", "audio", "player", "tgif", "tcpip", "rwc", "netservice",
                "notification", "recognizer", "sh", "util"}) {
            assertNotNull(name, Page.bridge(activity, name));
        }
    }

    @Test
    public void asksOnceForThePermissionsNotYetGranted() {
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(both, shadowOf(Page.launch()).getLastRequestedPermission().requestedPermissions);

        // Once both are granted, a new launch requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        assertNull(shadowOf(Page.launch()).getLastRequestedPermission());
    }
}

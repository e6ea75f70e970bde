package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePageAndEveryBridge() {
        MainActivity activity = Page.launch();

        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        for (String name : new String[]{"app", "audio", "player", "tgif", "tcpip", "rwc", "netservice",
                "notification", "recognizer", "sh", "util"}) {
            assertNotNull(name, Page.bridge(activity, name));
        }
    }
}

/*
 * Exercises the "tgif" sound bridge under Robolectric. Hex messages go in, and what reached the
 * driver is read back from log lines tagged "SoundDriver" after the main looper's clock is moved
 * on. A fresh activity is launched before each test and its bridge is held in tgif. Destroying
 * that activity is how a test ends audio. Timed sends wait on a timer that a send of "FA" starts,
 * that "FC" stops, and that destroying the activity also stops.
 */
package app.bridge;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.solritec.quattro.MainActivity;
import testing.Page;

/** SoundBridge reads System.nanoTime, which robolectric.properties makes follow the looper. */
@RunWith(RobolectricTestRunner.class)
public class SoundBridgeTest {

    private MainActivity activity;
    private SoundBridge tgif;

    @Before
    public void launch() {
        activity = Page.launch();
        tgif = Page.bridge(activity, "tgif");
    }

    /** The hex of each message that reached the driver, after ms of the looper's time. */
    private static List<String> sentAfter(long ms) {
        // ShadowLog keeps every entry of the test, so the list returned is the whole history so
        // far, not only what this call released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SoundDriver")) {
            // Each log line carries the hex after its first space; everything up to and including
            // that space is dropped.
            sent.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return sent;
    }

    @Test
    public void reachesTheDriverOnlyWhileAudioIsReady() {
        // Before the activity is destroyed, an untimed send goes straight out, and buffer and
        // param keep what was set.
        tgif.send("903c7f");
        tgif.buffer(256);
        tgif.param(3, 7);
        assertEquals(asList("903c7f"), sentAfter(0));
        assertEquals(256, tgif.buffer());
        assertEquals(7, tgif.param(3));

        getInstrumentation().callActivityOnDestroy(activity);
        tgif.send("803c00");
        tgif.send("FA", 0);
        tgif.send("81", 0);
        assertEquals(asList("903c7f"), sentAfter(100));
        // After destroy, buffer reads -1 and param reads 0, and nothing sent afterwards, timed or
        // not, reaches the driver.
        assertEquals(-1, tgif.buffer());
        assertEquals(0, tgif.param(3));
    }

    @Test
    public void queuedMessagesGoInOrderOnceTheirTimeLessTheOffsetHasCome() {
        // FA sent with time 10000 makes that the offset, so a0 is due at 100 ms, a2 at 200 ms and
        // a1 at 300 ms. At 90 ms nothing has gone. At 110 ms a0 has gone. At 260 ms still only a0
        // has gone, because a2 waits behind a1, which was queued first. At 310 ms all three have
        // gone.
        tgif.send("a0", 10100);
        tgif.send("FA", 10000);
        tgif.send("a1", 10300);
        tgif.send("a2", 10200);
        assertEquals(asList(), sentAfter(90));
        assertEquals(asList("a0"), sentAfter(20));
        assertEquals(asList("a0"), sentAfter(150));
        assertEquals(asList("a0", "a1", "a2"), sentAfter(50));
    }

    @Test
    public void fcStopsTheTimerAndDropsWhatIsQueued() {
        // b0, queued before FC, never arrives; b1, queued after it, waits until FA starts the
        // timer again.
        tgif.send("FB", 0);
        tgif.send("b0", 100);
        tgif.send("FC", 0);
        tgif.send("b1", 0);
        assertEquals(asList(), sentAfter(200));
        tgif.send("FA", 0);
        assertEquals(asList("b1"), sentAfter(200));
    }

    @Test
    public void releaseStopsTheTimer() {
        tgif.send("FA", 0);
        tgif.send("c0", 100);
        // c0 is due at 100 ms, but the activity is destroyed first, so it is not sent even 200 ms
        // later.
        getInstrumentation().callActivityOnDestroy(activity);
        assertEquals(asList(), sentAfter(200));
    }
}

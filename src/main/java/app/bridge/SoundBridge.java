/*
 * Relays script calls to the static SoundDriver only while the host's audio controller reports
 * ready, turning hex message strings into bytes before sending. Timed sends go into a list in call
 * order. An FA or FB message records the offset between the script's clock and the monotonic
 * millisecond clock, then starts a handler loop that repeatedly sends entries whose time has come.
 * FC stops that loop and empties the list. The handler and list are created together by the first
 * timed send, and release cancels any pending loop callbacks.
 */
package app.bridge;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import jp.co.solritec.Sound.SoundDriver;

public class SoundBridge extends BridgeModule {

    private final String moduleName = "tgif";

    /**
     * Stays null until the first timed send, so release cancels callbacks only if a timed send has
     * happened.
     */
    private Handler handler = null;
    private ArrayList<PendingSound> queue = null;
    private final long interval = 100;
    /**
     * Script time minus monotonic milliseconds, set at each FA/FB. An entry is due when now >=
     * dueTime - offset; e.g. aTiming 5000 at now 2000 gives offset 3000, so dueTime 5200 plays at
     * now 2200.
     */
    private long offset = 0L; // ずれ時間

    /**
     * One hex message waiting for its due time, expressed in the script's clock.
     */
    private class PendingSound {

        PendingSound(String msg, int time) {
            message = msg;
            dueTime = time;
        }

        String message;
        int dueTime;
    }

    // タイマーで定期的に呼び出す
    private void drainQueue() {
        // The scan starts at the head and stops at the first entry not yet due, so entries behind
        // it wait even if their time has passed; the order of send calls decides the output order.
        if (queue.isEmpty()) {
            return;
        }

        long now = System.nanoTime() / 1000000; // ミリ秒

        while (!queue.isEmpty()) {
            PendingSound p = queue.get(0);
            if (p == null) {
                queue.remove(0);
                continue;
            }

            if (now >= p.dueTime - offset) {
                // Stamped with the current time at the moment of sending, not with the due time.
                SoundDriver.send(hexToBytes(p.message), System.nanoTime());
                queue.remove(0);

            } else {
                return;
            }
        }
    }

    private void clearQueue() {
        while (!queue.isEmpty()) {
            PendingSound p = queue.get(0);
            if (p != null) {
                String msg = p.message;
                Log.d("clearQue", "msg:" + msg);

                if (msg == "FA" || msg == "FB" || msg == "FC") {
                    Log.d("clearQue", "break");
                    return;
                }
            }
            queue.remove(0);
        }
    }

    public SoundBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null); // タイマー削除
        }
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    @JavascriptInterface
    public void audioOutputReStart() {
    }

    @JavascriptInterface
    public int buffer() {
        // -1 tells script that the driver is not ready.
        if (host.getAudioController()
                .isReady()) {
            return SoundDriver.getBuffer();
        } else {
            return -1;
        }
    }

    @JavascriptInterface
    public void buffer(int aValue) {
        if (host.getAudioController().isReady()) {
            SoundDriver.setBuffer(aValue);
        }
    }

    @JavascriptInterface
    public boolean isStarted() {
        return (true);
    }

    @JavascriptInterface
    public int param(int aType) {
        if (host.getAudioController().isReady()) {
            return SoundDriver.getParam(aType);
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public void param(int aType, int aValue) {
        if (host.getAudioController().isReady()) {
            SoundDriver.setParam(aType, aValue);
        }
    }

    @JavascriptInterface
    public void send(String aMessage) {
        // Untimed sends go out at once and bypass the list and the loop.
        if (host.getAudioController().isReady()) {
            SoundDriver.send(hexToBytes(aMessage), System.nanoTime());
        }
    }

    @JavascriptInterface
    public void send(String aMessage, int aTiming) {
        if (!host.getAudioController().isReady()) {
            return;
        }

        // The no-argument Handler uses the calling thread's Looper, so the drain loop runs on that
        // thread.
        if (handler == null) {
            handler = new Handler();
            queue = new ArrayList<PendingSound>();
        }

        // Resynchronises: the offset is recomputed and any running loop is removed before a new
        // one is posted, so at most one drain loop is active.
        if (aMessage.equals("FA") || aMessage.equals("FB")) {
            long nowTime = System.nanoTime() / 1000000;
            offset = (long) aTiming - nowTime;
            handler.removeCallbacksAndMessages(null); // タイマー削除
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drainQueue();
                    // Re-posts itself every millisecond until it is removed by FC, another FA/FB,
                    // or release.
                    handler.postDelayed(this, 1);
                }
            }, 1);

        } else if (aMessage.equals("FC")) {
            // The loop is cancelled first, then queued entries are dropped, so nothing pending
            // plays later.
            handler.removeCallbacksAndMessages(null); // タイマー削除
            clearQueue();

        } else {
            // Other messages are only queued; they play once a loop started by FA/FB is running
            // and their due time arrives.
            PendingSound p = new PendingSound(aMessage, aTiming);
            queue.add(p);
        }
    }

    @JavascriptInterface
    public void start() {
    }

    @JavascriptInterface
    public void stop() {
    }

    @JavascriptInterface
    public void thru(boolean aFlag) {
        if (host.getAudioController().isReady()) {
            SoundDriver.setThru(aFlag);
        }
    }
}

/*
 * Binds one AudioPlayer to page scripts under the module name "player", offering play, pause,
 * seek, pitch, speed, volume and level queries. The constructor creates the player and attaches a
 * listener that turns its end-of-stream, write-error and stop callbacks into form-feed separated
 * strings handed to evaluateScript. Overloaded names read a value with no arguments and set it
 * with one, and most setters return the value read back. After release the player reference is
 * null: methods that test for it return 0 or do nothing.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import app.audio.AudioPlayer;
import app.audio.ConversionListener;

public class PlayerBridge extends BridgeModule {

    /**
     * Returned by getInterfaceName and used as the first field of every event string.
     */
    private final String moduleName = "player";
    private class PlayerListener implements ConversionListener {

        PlayerListener() {
        }

        @Override
        public void onEndOfStream(String path) {
            // Event strings have the form interface, event and message, separated by form feeds;
            // for example "player\feof\f" + path.
            evaluateScript(getInterfaceName() + "\f" + "eof" + "\f" + path);
        }

        @Override
        public void onWriteError(String path) {
            // For example, a failed write to "/a.wav" sends "player\ferror\f/a.wav".
            evaluateScript(getInterfaceName() + "\f" + "error" + "\f" + path);
        }

        @Override
        public void onStop(String path) {
            evaluateScript(getInterfaceName() + "\f" + "stop" + "\f" + path);
        }
    }

    /**
     * Created in the constructor and set back to null only by release.
     */
    private AudioPlayer audioPlayer = null;

    public PlayerBridge(BridgeHost host) {
        super(host);
        audioPlayer = new AudioPlayer(getContext());
        audioPlayer.listener = new PlayerListener();
    }

    @Override
    public void release() {
        // The listener is detached first, then the player is released, and only then is the
        // reference dropped.
        audioPlayer.listener = null;
        audioPlayer.release();
        audioPlayer = null;
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    /**
     * The ccancel overloads set and read centre cancelling.
     */
    @JavascriptInterface
    public void ccancel(boolean v) {
        audioPlayer.setCentreCancel(v);
    }

    @JavascriptInterface
    public boolean ccancel() {
        return audioPlayer.isCentreCancel();
    }

    @JavascriptInterface
    public int channels() {
        return audioPlayer.getChannelCount();
    }

    @JavascriptInterface
    public String device() {
        return "";
    }

    /**
     * Both device overloads ignore any input and always return "".
     */
    @JavascriptInterface
    public String device(String phase) {
        return "";
    }

    @JavascriptInterface
    public String file() {
        // Returns "" instead of null when no file is loaded.
        return audioPlayer.getPath() != null ? audioPlayer.getPath() : "";
    }

    @JavascriptInterface
    public String getMetaDataForSong() {
        return audioPlayer.getMetadata();
    }

    @JavascriptInterface
    public void locate(float seconds) {
        if (audioPlayer!=null) {
            audioPlayer.seek(seconds);
        }
    }

    @JavascriptInterface
    public boolean open(String url) {
        return audioPlayer.load(url);
    }

    @JavascriptInterface
    public void output(boolean v) {
        audioPlayer.setEnabled(v);
    }

    @Override
    @JavascriptInterface
    public void pause() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    @JavascriptInterface
    public float peakpower(int channel) {
        return audioPlayer.getChannelLevel(channel);
    }

    @JavascriptInterface
    public float pitch() {
        return audioPlayer.getPitch();
    }

    @JavascriptInterface
    public float pitch(float cents) {
        // The value is read back after setting, so the caller gets what the player reports, not
        // the raw argument.
        audioPlayer.setPitch(cents);
        return audioPlayer.getPitch();
    }

    @JavascriptInterface
    public void play() {
        if (audioPlayer != null) {
            audioPlayer.play();
        }
    }

    @JavascriptInterface
    public float speed() {
        // Returns 0 once the player has been released.
        return audioPlayer != null ? audioPlayer.getSpeed() : 0;
    }

    @JavascriptInterface
    public float speed(float speed) {
        audioPlayer.setSpeed(speed);
        return audioPlayer.getSpeed();
    }

    @JavascriptInterface
    public int status() {
        return audioPlayer != null ? audioPlayer.getPlayState() : 0;
    }

    @JavascriptInterface
    public void stop() {
        // Stopping is done by reloading the current source.
        if (audioPlayer != null) {
            audioPlayer.reload();
        }
    }

    @JavascriptInterface
    public float time() {
        return audioPlayer != null ? audioPlayer.getPosition() : 0;
    }

    @JavascriptInterface
    public float totaltime() {
        return audioPlayer.getDuration();
    }

    @JavascriptInterface
    public float volume() {
        return audioPlayer != null ? audioPlayer.getVolume() : 0;
    }

    @JavascriptInterface
    public float volume(float f) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(f);
            return audioPlayer.getVolume();
        }
        // Returns 0 once the player has been released, without storing the volume.
        return 0;
    }
}

package app.audio;

public interface ConversionListener {
    /**
     * Each event receives the player's path.
     */
    void onEndOfStream(String path);
    void onWriteError(String path);
    void onStop(String path);
}

package app.audio;

public interface ConversionListener {
    /**
     * Called when a conversion of path_from begins; onFinish and onError both receive the output
     * path.
     */
    void onStart(String path_from);
    void onFinish(String path_to);
    void onError(String path_to);
}

/*
 * Receives the path of a sound whose playback has ended.
 */
package app.audio;

public interface PlaybackListener
{
	void onFinished(String path);
}

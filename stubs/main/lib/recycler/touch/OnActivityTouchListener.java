package lib.recycler.touch;

import android.view.MotionEvent;

/**
 * Stand-in for the swipe-and-click library's activity hook: the activity forwards every touch it
 * dispatches, so a touch outside the list can close a row left open by a swipe.
 */
public interface OnActivityTouchListener {
    void handleTouchEvent(MotionEvent event);
}

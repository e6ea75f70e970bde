package lib.recycler.touch;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the swipe-and-click library's RecyclerView touch listener: a tap on a row or on
 * one of its independent views, a long press, and a horizontal swipe that slides the row's
 * foreground aside (translationX) to uncover its background options. A tap on an uncovered option
 * reports it; a touch anywhere else closes the open row and is swallowed.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener, OnActivityTouchListener {
    private final RecyclerView recyclerView;
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRowClickListener clickListener;
    private OnRowLongClickListener longClickListener;
    private OnSwipeOptionsClickListener swipeListener;
    private int[] independentViews = new int[0];
    private int foregroundId;
    private int backgroundId;

    private View downRow;
    private float downX;
    private float downY;
    private float windowX;
    private float windowY;
    private boolean moved;
    private boolean swiping;
    private boolean longPressed;
    private boolean swallow;
    private View openRow;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            longClickListener.onRowLongClicked(recyclerView.getChildAdapterPosition(downRow));
        }
    };

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        ((RecyclerTouchListenerHelper) activity).setOnActivityTouchListener(this);
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public RecyclerTouchListener setLongClickable(boolean longClickable, OnRowLongClickListener listener) {
        this.longClickListener = longClickable ? listener : null;
        return this;
    }

    public RecyclerTouchListener setIndependentViews(int... viewIds) {
        this.independentViews = viewIds;
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        this.swipeListener = listener;
        return this;
    }

    /**
     * Sees every touch of the activity first: a press that is not on the open row closes it, and
     * the rest of that gesture is swallowed.
     */
    @Override
    public void handleTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swallow = openRow != null && !hit(openRow, event.getX(), event.getY());
            if (swallow) {
                closeOpenRow();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(longPress);
                downRow = rv.findChildViewUnder(e.getX(), e.getY());
                downX = e.getX();
                downY = e.getY();
                int[] location = new int[2];
                rv.getLocationInWindow(location);
                windowX = location[0] + downX;
                windowY = location[1] + downY;
                moved = swiping = longPressed = false;
                if (swallow || openRow != null && openRow != downRow) {
                    closeOpenRow();
                    swallow = true;
                    return true;
                }
                if (downRow != null && openRow == null && longClickListener != null) {
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                if (!moved && Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                    moved = true;
                    handler.removeCallbacks(longPress);
                    swiping = swipeListener != null && downRow != null && openRow == null && !longPressed
                            && Math.abs(dx) > Math.abs(dy);
                    if (swiping) {
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (!swallow && !moved && !longPressed && downRow != null) {
                    tap(rv.getChildAdapterPosition(downRow));
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                return false;
            default:
                return swallow;
        }
    }

    /** Only a swipe or a swallowed gesture is intercepted; a swipe moves the foreground. */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!swiping) {
            return;
        }
        View foreground = downRow.findViewById(foregroundId);
        int width = foreground.getWidth();
        float dx = Math.max(-width, Math.min(width, e.getX() - downX));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                foreground.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // Past a quarter of the width the row stays open at half its width, else it closes.
                if (Math.abs(dx) > width / 4f) {
                    // The row snaps open at half the foreground's width with no animation, whereas
                    // the library slides the foreground by the background's width with an
                    // animation.
                    foreground.setTranslationX(Math.signum(dx) * width / 2f);
                    openRow = downRow;
                } else {
                    foreground.setTranslationX(0);
                }
                swiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                foreground.setTranslationX(0);
                swiping = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** A tap, found at the press's place in the window. */
    private void tap(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (openRow != null) {
            View background = openRow.findViewById(backgroundId);
            boolean onOption = hit(background, windowX, windowY)
                    && !hit(openRow.findViewById(foregroundId), windowX, windowY);
            closeOpenRow();
            if (onOption) {
                swipeListener.onSwipeOptionClicked(optionId(background), position);
            }
            return;
        }
        if (clickListener == null) {
            return;
        }
        for (int id : independentViews) {
            View view = downRow.findViewById(id);
            if (view != null && hit(view, windowX, windowY)) {
                clickListener.onIndependentViewClicked(id, position);
                return;
            }
        }
        clickListener.onRowClicked(position);
    }

    /** The id of the background's child under the touch, else the background's own id. */
    private int optionId(View background) {
        if (background instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) background;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getId() != View.NO_ID && hit(child, windowX, windowY)) {
                    return child.getId();
                }
            }
        }
        return background.getId();
    }

    private void closeOpenRow() {
        if (openRow != null) {
            openRow.findViewById(foregroundId).setTranslationX(0);
            openRow = null;
        }
    }

    /** Whether a point of the window falls on the view as shown (translation included). */
    private static boolean hit(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        x -= location[0];
        y -= location[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    public interface RecyclerTouchListenerHelper {
        void setOnActivityTouchListener(OnActivityTouchListener listener);
    }

    public interface OnRowClickListener {
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnRowLongClickListener {
        void onRowLongClicked(int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }
}

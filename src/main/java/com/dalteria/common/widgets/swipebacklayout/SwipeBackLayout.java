/*
 * Frame layout that takes over an activity's window content and lets a ViewDragHelper move it
 * sideways. Touches reach the helper through the intercept and touch handlers. DragCallback
 * decides what may be dragged and tracks the distance as scrollPercent. It tells SwipeListeners
 * about edge touches, state changes and the first crossing of the threshold, and finishes the
 * activity once the content is fully off screen. computeScroll keeps the release animation running
 * frame by frame.
 */
package com.dalteria.common.widgets.swipebacklayout;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content: a drag from a tracked edge slides the content away, and once it
 * has left the screen the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {
    /** Past this share of the width a released drag finishes the activity. */
    private static final float SCROLL_THRESHOLD = 0.3f;

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private Activity activity;
    private View content;
    /**
     * The edges the helper watches; tryCaptureView checks touches against this same value.
     */
    private int edgeFlags = ViewDragHelper.EDGE_LEFT;
    private float scrollPercent;
    /**
     * Set once per drag so that onScrollOverThreshold fires only once; it is reset at each edge
     * touch.
     */
    private boolean overThreshold;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Moves the window's content into this layout. */
    public void attachToActivity(Activity activity) {
        // Must run after the activity has set its content: the decor view's first child moves into
        // this layout, and this layout takes its place in the decor.
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // While the settle started in onViewReleased is still moving, a redraw is posted for the
        // next frame so that this method runs again.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the moved content may be captured, and only by a pointer that first touched a
            // tracked edge.
            return child == content && dragHelper.isEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between its resting place and one full width to the right.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onEdgeTouched(int edge, int pointerId) {
            overThreshold = false;
            for (SwipeListener listener : listeners) listener.onEdgeTouch(edge);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // With a width of 1080, left 324 gives 0.3 and crosses the threshold, and left 1080
            // gives 1 and finishes the activity. A zero width gives 0.
            scrollPercent = getWidth() == 0 ? 0 : (float) left / getWidth();
            if (!overThreshold && scrollPercent >= SCROLL_THRESHOLD) {
                overThreshold = true;
                for (SwipeListener listener : listeners) listener.onScrollOverThreshold();
            }
            if (scrollPercent >= 1 && activity != null && !activity.isFinishing()) {
                activity.finish();
                // No window animation is played, since the content has already slid out.
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A rightward fling, or a drag past 0.3 of the width, settles the content at full
            // width, which ends in finish through onViewPositionChanged. Anything else settles it
            // back at 0.
            int left = xvel > 0 || scrollPercent > SCROLL_THRESHOLD ? getWidth() : 0;
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            for (SwipeListener listener : listeners) listener.onScrollStateChange(state, scrollPercent);
        }
    }
}

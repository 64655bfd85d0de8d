package com.dalteria.common.widgets.gridgrag;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that stops taking touch events from its children while a drag is in progress.
 */
public class DragForScrollView extends ScrollView {
    private boolean isDrag = false;

    /**
     * Instantiates a new vertical scroll view.
     *
     * @param context the context
     * @param attrs   the attrs
     * @param defStyle the def style
     */
    public DragForScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Instantiates a new vertical scroll view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public DragForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new vertical scroll view.
     *
     * @param context the context
     */
    public DragForScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.e("isDrag", "" + ev.getAction());
        // While a drag is in progress, down, move and up events are never intercepted, so the
        // dragged child keeps receiving them instead of the scroll view scrolling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (isDrag) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Must be paired with endDrag, otherwise the view never scrolls again.
     */
    public void startDrag(int index) {
        isDrag = true;
    }

    public void endDrag(int index) {
        isDrag = false;
    }

}

package com.dalteria.common.widgets.gridgrag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The home grid: after startDrag(position) the finger moves that item, and each cell it crosses
 * trades places with it through the adapter's reOrder.
 */
public class DragGridView extends MyGridView {
    private DragCallback dragCallback;
    private int dragPosition = INVALID_POSITION;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragCallback(DragCallback dragCallback) {
        this.dragCallback = dragCallback;
    }

    public void startDrag(int position) {
        dragPosition = position;
        if (dragCallback != null) dragCallback.startDrag(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != dragPosition && getAdapter() instanceof DragAdapterInterface) {
                    ((DragAdapterInterface) getAdapter()).reOrder(dragPosition, position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int end = dragPosition;
                dragPosition = INVALID_POSITION;
                if (dragCallback != null) dragCallback.endDrag(end);
                break;
            default:
                break;
        }
        return true;
    }
}

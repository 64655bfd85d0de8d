/*
 * A GridView that asks its parent for as much height as its items need, instead of the height it
 * is offered.
 */
package com.dalteria.common.widgets.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandGridView extends GridView {

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // expandSpec 让高度尽量展开，显示全部条目
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // The size is shifted right by two because a MeasureSpec keeps its mode in the top two
            // bits, and AT_MOST lets the grid stop at its content height.
            super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

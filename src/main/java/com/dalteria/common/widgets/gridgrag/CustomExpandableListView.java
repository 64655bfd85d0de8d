/*
 * Expandable list that measures itself at its full content height instead of scrolling internally.
 */
package com.dalteria.common.widgets.gridgrag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**自定义扩展列表*/
public class CustomExpandableListView extends ExpandableListView {

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift keeps the bound within MeasureSpec's 30-bit size field.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

package com.dalteria.common.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose height follows the measured height of the current page's fragment view.
 */
public class ContentViewPager extends ViewPager {
    public ContentViewPager(Context context) {
        super(context);
    }

    public ContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int position = getCurrentItem();
        // instantiateItem returns the existing fragment for this position when it is already
        // attached, so the current page is fetched here; assumes the adapter holds Fragment pages.
        // Without an adapter yet there is no page, and the height stays 0.
        Fragment fragment = getAdapter() == null ? null : (Fragment) getAdapter().instantiateItem(this, position);
        View view = fragment == null ? null : fragment.getView();

        int h = 0;
        // Before the fragment has created its view the height stays 0 until a later measure pass.
        if (view != null) {
            // Measured with an unspecified height so the page reports its full content height,
            // which then becomes this pager's exact height.
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            h = view.getMeasuredHeight();
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}

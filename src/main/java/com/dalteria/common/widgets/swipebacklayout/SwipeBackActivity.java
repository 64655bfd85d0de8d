/*
 * Base activity that wraps its window content in a SwipeBackLayout when a subclass's
 * enableSwipeBack() returns true. The layout is created in onCreate and attached in onPostCreate,
 * which runs after the subclass's own onCreate has set its content view.
 */
package com.dalteria.common.widgets.swipebacklayout;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that a drag from the left edge closes, when enableSwipeBack() says so.
 */
public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (enableSwipeBack()) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (swipeBackLayout != null) {
            swipeBackLayout.attachToActivity(this);
        }
    }

    /**
     * Null when swipe back is off.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    public boolean enableSwipeBack() {
        return false;
    }
}

/*
 * Lets the window draw under a black status bar of chosen opacity and moves the toolbar content
 * below that bar.
 */
package com.dalteria.common.app.zxing.app.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

/**
 * Lays the content under a see-through status bar and moves the toolbar below it.
 */
public class StatusBarUtils {

    public static void immersiveStatusBar(Activity activity, Toolbar toolbar, float alpha) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // alpha runs from 0 to 1; 0.5 gives an alpha byte of 127.
        window.setStatusBarColor(Color.argb((int) (alpha * 255), 0, 0, 0));
        if (toolbar != null) {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // An id of 0 means the dimension was not found, and no padding is added.
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            // Adds to the current padding, so each call on the same toolbar pushes its content
            // down again.
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + height,
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
        }
    }
}

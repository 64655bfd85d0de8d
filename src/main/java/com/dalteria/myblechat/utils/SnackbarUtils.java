/*
 * Builds Material Snackbars on a view, with every overload ending in the four-argument make, and
 * the show variants also display the bar. The default duration is LENGTH_INDEFINITE, and every
 * overload passes hasAction true, so by default the bar stays until its "隐藏" action or other code
 * dismisses it.
 */
package com.dalteria.myblechat.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtils {
    public static Snackbar make(View view, String msg) {
        return make(view, msg, Snackbar.LENGTH_INDEFINITE);
    }

    public static Snackbar show(View view, String msg) {
        return show(view, msg, Snackbar.LENGTH_INDEFINITE);
    }

    public static Snackbar show(View view, String msg, int duration) {
        Snackbar snackbar = make(view, msg, true, duration);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar make(View view, String msg, int duration) {
        return make(view, msg, true, duration);
    }

    public static Snackbar make(View view, String msg, boolean hasAction, int duration) {
        Snackbar snackbar = Snackbar.make(view, msg, duration);
        if (hasAction) {
            snackbar.setAction("隐藏", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action dismisses the same Snackbar instance it was attached to.
                    if (snackbar != null) snackbar.dismiss();
                }
            });
        }
        return snackbar;
    }
}

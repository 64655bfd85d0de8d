/*
 * Builds Material snackbars on a target view. The shorter overloads default to indefinite
 * duration, and all of them route through the four-argument make, which adds the dismiss action.
 * The show variants also display the snackbar before returning it.
 */
package com.dalteria.common.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtils {

    public static Snackbar make(View target, String msg) {
        return make(target, msg, Snackbar.LENGTH_INDEFINITE);
    }

    public static Snackbar show(View target, String msg) {
        return show(target, msg, Snackbar.LENGTH_INDEFINITE);
    }

    public static Snackbar show(View target, String msg, int duration) {
        Snackbar sn = make(target, msg, true, duration);
        sn.show();
        return sn;
    }
    public static Snackbar make(View target, String msg, int duration) {
        return make(target, msg, true, duration);
    }

    /**
     * When isShow is true, a text action is attached whose click dismisses this snackbar; every
     * other overload passes true.
     */
    public static Snackbar make(View target, String msg, boolean isShow, int duration) {

        Snackbar sn = Snackbar.make(target, msg, duration);
        if(isShow) {
            sn.setAction("隐藏", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sn != null) {
                        sn.dismiss();
                    }
                }
            });
        }
        return sn;
    }
}

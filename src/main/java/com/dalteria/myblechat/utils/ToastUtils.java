/*
 * Shows short or long Toasts from any thread, skipping contexts that are null or belong to a
 * finishing or destroyed Activity. For an Activity, the toast is posted through runOnUiThread, and
 * the context check runs again inside the Runnable, since the Activity can finish between posting
 * and running. Other contexts use their application context when one is returned. Exceptions are
 * silently dropped by both show overloads, while showLong passes them to CrashHandler.
 */
package com.dalteria.myblechat.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dalteria.myblechat.app.CrashHandler;

public class ToastUtils {
    /**
     * 显示短时间的Toast
     */
    public static void show(final Context context, final String msg) {
        // When the caller is off the UI thread, the posted Runnable runs later and outside this
        // try block.
        try {
            if (!checkContext(context)) {
                return;
            }
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check is repeated because the Activity may have started finishing
                        // after the Runnable was posted.
                        if (!checkContext(context)) {
                            return;
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                // Falls back to the passed context only when getApplicationContext returns null.
                if (context.getApplicationContext() != null) {
                    Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
        }
    }

    public static void showLong(final Context context, final String msg) {
        try {

            if (!checkContext(context)) {
                return;
            }
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!checkContext(context)) {
                            return;
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                if (context.getApplicationContext() != null) {
                    Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    /**
     * Here msg is a string resource id, passed to the Toast.makeText overload that looks up the
     * text, so it is not displayed as a number.
     */
    public static void show(final Context context, final int msg) {
        try {
            if (!checkContext(context)) {
                return;
            }
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!checkContext(context)) {
                            return;
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                if (context.getApplicationContext() != null) {
                    Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns true for any non-null context that is not an Activity. For an Activity, it returns
     * false once isFinishing or isDestroyed is true.
     */
    private static boolean checkContext(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return false;
            }
            if (activity.isDestroyed()) {
                return false;
            }
        }
        return true;
    }
}

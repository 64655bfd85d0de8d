package com.dalteria.myblechat.app;

import android.util.Log;

/**
 * Where the app reports a caught exception: it is written to the log with its stack trace.
 */
public class CrashHandler {
    private static final String TAG = "MyBLEChat";
    private static final CrashHandler instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return instance;
    }

    public void handleException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}

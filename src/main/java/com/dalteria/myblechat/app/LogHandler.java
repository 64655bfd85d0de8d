/*
 * Single shared logger that writes debug lines and exceptions to the Android log under one tag.
 */
package com.dalteria.myblechat.app;

import android.util.Log;

/**
 * The app's debug log.
 */
public class LogHandler {
    private static final String TAG = "MyBLEChat";
    private static final LogHandler instance = new LogHandler();

    public static LogHandler getInstance() {
        return instance;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void error(Exception e) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}

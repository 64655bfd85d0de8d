/*
 * Registers a broadcast receiver. On API 26 and above it passes RECEIVER_NOT_EXPORTED, so
 * broadcasts from other apps do not reach the receiver; older releases use the plain two-argument
 * call.
 */
package com.dalteria.common.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class AndroidCompat {
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}

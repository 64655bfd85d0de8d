/*
 * Runs a Looper on its own thread with a DecodeHandler created there; a one-count latch makes
 * getHandler wait until run has created it.
 */
package com.dalteria.common.barcode.scaner;

import android.os.Handler;
import android.os.Looper;

import com.dalteria.common.barcode.ScanerCodeActivity;

import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames off the main thread, through DecodeHandler.
 */
public final class DecodeThread extends Thread {
    private final ScanerCodeActivity activity;
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(ScanerCodeActivity activity) {
        super("DecodeThread");
        this.activity = activity;
    }

    public Handler getHandler() {
        try {
            // If interrupted, the flag is restored and the handler may still be null.
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity);
        // Count down only after the handler is set, so waiters see it.
        ready.countDown();
        Looper.loop();
    }
}

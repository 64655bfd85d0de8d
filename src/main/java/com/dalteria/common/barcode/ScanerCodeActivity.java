/*
 * Overrides onPreviewFrame, so the base class's analyzer and executor are bypassed. Decoding
 * happens on DecodeThread, and replies arrive on the main looper, where the one-frame-at-a-time
 * loop goes on.
 */
package com.dalteria.common.barcode;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalteria.common.app.zxing.CaptureActivity;
import com.dalteria.common.barcode.scaner.DecodeThread;
import com.dalteria.myblechat.R;
import com.google.zxing.Result;

/**
 * Scans a code with the camera: each preview frame goes to the decode thread; a frame with no
 * code asks for the next one, and the first text found returns to the caller as EXTRA_DATA.
 */
public class ScanerCodeActivity extends CaptureActivity {
    public static final String EXTRA_DATA = "EXTRA_DATA";

    private DecodeThread decodeThread;

    /**
     * Bound to the main looper, so replies are handled on the UI thread; it is handed out through
     * getHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                onScanResultCallback((Result) msg.obj);
            } else if (msg.what == R.id.decode_failed) {
                // Success asks for no more frames, since onScanResultCallback finishes the screen.
                requestFrame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here; its getHandler blocks until the thread's looper is ready, so the first
        // frame cannot miss it.
        decodeThread = new DecodeThread(this);
        decodeThread.start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_code_plus;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean onScanResultCallback(Result result) {
        // The text is put on the launching intent itself, which is returned with RESULT_OK.
        setResult(RESULT_OK, getIntent().putExtra(EXTRA_DATA, result.getText()));
        finish();
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Width and height travel as arg1 and arg2, and the frame bytes as obj.
        decodeThread.getHandler().obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        decodeThread.getHandler().obtainMessage(R.id.quit).sendToTarget();
    }
}

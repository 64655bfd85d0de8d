/*
 * Shows the camera preview on a SurfaceView and scans it one frame at a time through the old
 * Camera API. onResume gets the camera permission and opens the camera. Each one-shot preview
 * frame goes to a single background thread for the CameraScan analyzer, and the result returns to
 * the main thread in onFrameAnalyzed, which passes a hit to onScanResultCallback or zooms one
 * step, then asks for the next frame. The camera field is the shared state: onPause releases it
 * and sets it to null, which stops the loop. Subclasses supply a layout holding a previewView
 * SurfaceView, and set up cameraScan in initCameraScan.
 */
package com.dalteria.common.app.zxing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.utils.ToastUtils;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera screen that hands each preview frame to its CameraScan's analyzer off the main
 * thread; a code found goes to onScanResultCallback, and scanning goes on unless it returns true.
 */
public abstract class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CAMERA = 0x44;
    private final CameraScan cameraScan = new CameraScan();
    /**
     * One thread, so frames are analyzed one after another and the analyzer is not run by two
     * frames at once; it lives until onDestroy.
     */
    private final ExecutorService analyzing = Executors.newSingleThreadExecutor();
    private Camera camera;
    private SurfaceHolder surfaceHolder;

    public abstract int getLayoutId();

    public abstract boolean onScanResultCallback(Result result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ((SurfaceView) findViewById(R.id.previewView)).getHolder().addCallback(this);
        // Runs after setContentView, so the subclass hook can find views and configure cameraScan
        // before onResume starts the camera.
        initCameraScan();
    }

    public void initCameraScan() {
    }

    public CameraScan getCameraScan() {
        return cameraScan;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission, asks for it and stops here; startCamera then runs from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ToastUtils.show(this, getString(R.string.permission_camera));
            finish();
        }
    }

    private void startCamera() {
        // Both the permission result and onResume can call this; the second call finds the camera
        // open and returns.
        if (camera != null) return;
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            // If the surface is not ready yet, surfaceCreated attaches it later, so either order
            // works.
            if (surfaceHolder != null) camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            requestFrame();
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            finish();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        analyzing.execute(() -> {
            // With no analyzer the result is null, which is handled like a frame without a code.
            final Result result = cameraScan.analyzer == null ? null : cameraScan.analyzer.analyze(data, size.width, size.height);
            runOnUiThread(() -> onFrameAnalyzed(result));
        });
    }

    private void onFrameAnalyzed(Result result) {
        // onPause released the camera while this frame was being analyzed: drop the result and
        // request nothing.
        if (camera == null) return;
        if (result != null) {
            if (cameraScan.vibrate) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            }
            // True means the subclass is done, so no further frame is asked for; false keeps
            // scanning.
            if (onScanResultCallback(result)) return;
        } else if (cameraScan.needAutoZoom) {
            Camera.Parameters parameters = camera.getParameters();
            // One step per empty frame until the maximum; with a max zoom of 10, ten frames
            // without a code reach full zoom, and it stays there.
            if (parameters.isZoomSupported() && parameters.getZoom() < parameters.getMaxZoom()) {
                parameters.setZoom(parameters.getZoom() + 1);
                camera.setParameters(parameters);
            }
        }
        requestFrame();
    }

    /** Asks the camera for its next preview frame. */
    protected void requestFrame() {
        if (camera != null) camera.setOneShotPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        analyzing.shutdownNow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                CrashHandler.getInstance().handleException(e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }
}

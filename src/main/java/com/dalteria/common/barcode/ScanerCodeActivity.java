package com.dalteria.common.barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalteria.common.barcode.scaner.DecodeThread;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.utils.ToastUtils;
import com.google.zxing.Result;

import java.io.IOException;

/**
 * Scans a code with the camera: each preview frame goes to the decode thread; a frame with no
 * code asks for the next one, and the first text found returns to the caller as EXTRA_DATA.
 */
public class ScanerCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_DATA = "EXTRA_DATA";
    private static final int REQUEST_CAMERA = 0x43;

    private Camera camera;
    private DecodeThread decodeThread;
    private SurfaceHolder surfaceHolder;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                Result result = (Result) msg.obj;
                setResult(RESULT_OK, getIntent().putExtra(EXTRA_DATA, result.getText()));
                finish();
            } else if (msg.what == R.id.decode_failed) {
                requestFrame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        decodeThread = new DecodeThread(this);
        decodeThread.start();
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ToastUtils.show(this, getString(R.string.permission_camera));
                finish();
            }
        }
    }

    private void openCamera() {
        if (camera != null) return;
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            if (surfaceHolder != null) camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            requestFrame();
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            ToastUtils.show(this, "无法打开相机");
            finish();
        }
    }

    private void requestFrame() {
        if (camera != null) camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeThread.getHandler().obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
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
        decodeThread.getHandler().obtainMessage(R.id.quit).sendToTarget();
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

/*
 * Shows a QR code for a fixed address and closes itself after a timeout. onCreate inflates the
 * layout, binds the views and schedules the close. onResume draws the code again each time the
 * screen returns.
 */
package com.dalteria.common.barcode;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.dalteria.common.rxtools.view.RxQRCode;
import com.dalteria.myblechat.R;

public class CreateCodeActivity extends AppCompatActivity {

    private ImageView mIvQrCode;
    private NestedScrollView nestedScrollView;
    private LinearLayout mLlScaner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_tool);
        initView();
        initEvent();

    }

    private void initEvent() {

    }

    protected void initView(){
        mIvQrCode = findViewById(R.id.iv_qr_code);
        nestedScrollView = findViewById(R.id.nestedScrollView);

        // The timeout is in seconds and defaults to 20, which gives a delay of 20 × 1000 = 20000
        // ms.
        int timeout = getIntent().getIntExtra("timeout", 20);
        // The task is posted through the scroll view, so it runs on the main thread. The delay
        // counts from onCreate, not from onResume.
        nestedScrollView.postDelayed(new Runnable() {
             @Override
             public void run() {
                 CreateCodeActivity.this.finish();
             }
         }, timeout * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mIvQrCode must already be bound by initView before this runs.
        createQRCode("http://www.baidu.com");
    }

    /**
     * 创建二维码图片
     */
    private void createQRCode(String content) {
        // Draws a 600-pixel code in black modules on a white background.
        RxQRCode.builder(content)
                .backColor(getResources().getColor(R.color.white))
                .codeColor(getResources().getColor(R.color.black))
                .codeSide(600).into(mIvQrCode);
    }
}

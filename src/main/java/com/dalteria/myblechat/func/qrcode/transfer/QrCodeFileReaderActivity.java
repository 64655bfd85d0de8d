/*
 * Camera scan screen that decodes only QR codes and hands the decoded text back to whoever started
 * it. onCreate makes the status bar immersive and shows the title passed under
 * QrCodeTransferActivity.KEY_TITLE. initCameraScan sets up scanning over the whole frame, with
 * vibration on success and auto zoom for small codes. onScanResultCallback puts the text into the
 * launching intent as RET_DATA and finishes with RESULT_OK.
 */
package com.dalteria.myblechat.func.qrcode.transfer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.Result;
import com.dalteria.common.app.zxing.CaptureActivity;
import com.dalteria.common.app.zxing.DecodeConfig;
import com.dalteria.common.app.zxing.DecodeFormatManager;
import com.dalteria.common.app.zxing.analyze.MultiFormatAnalyzer;
import com.dalteria.common.app.zxing.app.utils.StatusBarUtils;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;

public class QrCodeFileReaderActivity extends CaptureActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //当前页面全屏以及透明状态栏
        StatusBarUtils.immersiveStatusBar(this, (Toolbar) findViewById(R.id.toolbar), 0.2f);
        //标题栏显示标题
        TextView tvTitle = findViewById(R.id.tvTitle);
        // The caller must put KEY_TITLE in the intent; otherwise getStringExtra returns null and
        // the title is blank.
        tvTitle.setText(getIntent().getStringExtra(QrCodeTransferActivity.KEY_TITLE));
    }

    @Override
    public void initCameraScan() {
        super.initCameraScan();
        //设置扫码配置参数
        DecodeConfig config = new DecodeConfig();
        config.setHints(DecodeFormatManager.QR_CODE_HINTS)//只识别二维码
               .setFullAreaScan(true)//设置是否全区域识别
               .setAreaRectRatio(0.9f)//设置识别区域比例
               .setAreaRectVerticalOffset(0)//设置识别区域垂直方向偏移量
               .setAreaRectHorizontalOffset(0);//设置识别区域水平方向偏移量
        //将配置参数设置给解码器
        getCameraScan().setVibrate(true)//设置识别成功是否震动
                .setNeedAutoZoom(true)//二维码太小时自动缩放
                .setAnalyzer(new MultiFormatAnalyzer(config));//设置解码配置参数
    }

    @Override
    public boolean onScanResultCallback(Result result) {
        // The RET_DATA key must match the key QrCodeTransferActivity reads in onActivityResult.
        getIntent().putExtra("RET_DATA",result.getText());
        MyBLEChatHelper.okFinish(this,getIntent(),RESULT_OK);
        return true;
    }
    
    @Override
    public int getLayoutId() {
        // This layout must contain the toolbar and tvTitle views that onCreate looks up.
        return R.layout.activity_qr_code_plus;
    }


}

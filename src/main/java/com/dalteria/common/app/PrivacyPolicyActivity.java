/*
 * Shows a bundled privacy-policy HTML page in a WebView inside a narrowed, top-aligned window.
 * onCreate inflates the layout and schedules the close button to appear three seconds later. It
 * then configures the WebView before loading the asset text into it, and finally resizes the
 * window to the display width minus 20 pixels.
 */
package com.dalteria.common.app;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myreader.utils.AssetsUtils;

/**
 * 用户协议
 *
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    protected WebView webview;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("用户隐私政策协议");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_privacy_policy);

        webview = findViewById(R.id.webview);

        FloatingActionButton fab = findViewById(R.id.fab_discard);

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrivacyPolicyActivity.this.finish();
            }
        });

        // Posted on the WebView's message queue, so it runs on the UI thread about 3000 ms after
        // onCreate; until then the close button keeps the visibility set by the layout.
        webview.postDelayed(new Runnable() {
            public void run() {
                fab.setBackgroundColor(ContextCompat.getColor(PrivacyPolicyActivity.this, R.color.red));
                fab.setVisibility(View.VISIBLE);
            }
        }, 3000);

        // 容器
        setupWebView();
        // Runs after setupWebView so that the JavaScript and zoom settings are already in place
        // when the page loads.
        initWebView();
        // 固定大小
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // For example, a display 1080 pixels wide gives a window 1060 pixels wide.
        lp.width = size.x - 20;
        lp.gravity = Gravity.TOP;
        this.getWindow().setBackgroundDrawableResource(R.color.white);
        this.getWindow().setAttributes(lp);
    }

    /**
     * Turns on JavaScript, pinch zoom with the on-screen zoom buttons hidden, wide-viewport
     * fit-to-width layout, file access and, on API 17 and above, media playback without a user
     * gesture.
     */
    private void setupWebView() {
        webview.getSettings().setJavaScriptEnabled(true);
        //设置自适应屏幕，两者合用
        webview.getSettings().setSupportZoom(true);          //支持缩放，默认为true，是下面那个的前提
        webview.getSettings().setDisplayZoomControls(false); // 是否显示缩放按钮
        webview.getSettings().setUseWideViewPort(true);      //调整图片至适合webview的大小
        webview.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webview.getSettings().setBuiltInZoomControls(true);  //设置内置的缩放控件。若为false，则该WebView不可缩放
        webview.getSettings().setAllowFileAccess(true);      //设置可以访问文件
        webview.getSettings().setAllowFileAccessFromFileURLs(true);//设置可以访问本地文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false); //是否需要手势播放媒体，默认为是，就是播放音频需要手动
        }
        webview.getSettings().setDefaultTextEncodingName("UTF-8");//设置编码格式
        webview.getSettings().setLoadsImagesAutomatically(true);// 图片显示
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webview.setVerticalScrollBarEnabled(true);
    }


    protected void initWebView() {
        String html = AssetsUtils.loadText(this,"privacy/PrivacyPolicy.html");
        // Passes a null base URL and a null history URL; the page text comes only from the assets
        // file privacy/PrivacyPolicy.html.
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void cancelButtonClick(View v) {
        MyBLEChatHelper.cancelFinish(this, this.getIntent());
    }

    public void okButtonClick(View v) {
    }
}

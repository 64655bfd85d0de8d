/*
 * Shows the privacy policy from app assets in a WebView inside a dialog until the user agrees
 * once. show returns early when the agreement flag is stored; otherwise it builds a fresh WebView,
 * configures it, loads the page and shows the dialog. Agreeing stores the flag, and both buttons
 * call dismiss, which detaches and destroys the WebView before closing the dialog. Because of
 * that, each later show must create its own new WebView, and it does.
 */
package com.dalteria.myreader.ext;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myreader.utils.AssetsUtils;

/**
 * 弹出对话框，进行隐私协议确认
 */
public class PrivacyPolicyDialog {
    /**
     * A true value under this key means the user has agreed. Cancelling leaves it unset, so the
     * dialog appears again on the next show.
     */
    public static final String KEY_PRIVACY_POLICY_CHECKED = "privacy_policy_checked";
    private Context context;
    private AlertDialog alertDialog;
    /**
     * Created anew on each show call and destroyed in dismiss; null before the first show.
     */
    private WebView webview;

    public PrivacyPolicyDialog(Context context) {
        this.context = context;
    }

    private void setupWebView() {
        // 支持js
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        // 隐藏缩放按钮
        webview.getSettings().setDisplayZoomControls(false);
        // 自适应屏幕
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // 使用内置的缩放方式
        webview.getSettings().setBuiltInZoomControls(true);
        // 设置可以访问文件
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        // 媒体播放无需用户手势
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // 设置编码
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        // 设置自动加载图片
        webview.getSettings().setLoadsImagesAutomatically(true);
        // 允许js自动打开窗口
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //设置显示垂直滚动条
        webview.setVerticalScrollBarEnabled(true);
    }

    protected void initWebView() {
        String html = AssetsUtils.loadText(context, "privacy/PrivacyPolicy.html");
        // The HTML is read as text from assets and passed in as data rather than loaded by URL.
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void show() {
        if(PreferencesUtils.getBoolean(context, KEY_PRIVACY_POLICY_CHECKED, false)) {
            return;
        }
        webview = new WebView(context);
        // 配置WebView
        setupWebView();
        // 加载内容
        initWebView();

        alertDialog = new AlertDialog.Builder(context)
                .setTitle("用户注册及使用App隐私协议")
                .setView(webview)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 更新配置信息
                        PreferencesUtils.putBoolean(context, KEY_PRIVACY_POLICY_CHECKED, true);
                        dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 退出
                        dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    public void dismiss() {
        // The WebView is removed from its parent before it is destroyed, because the dialog's
        // layout still holds it.
        if(webview != null && webview.getParent() != null) {
            ((ViewGroup) webview.getParent()).removeView(webview);
        }

        if(webview != null) {
            webview.setVisibility(View.GONE);
            webview.stopLoading();
            webview.removeAllViews();
            webview.destroy();
        }

        // The null checks let dismiss be called before show without failing.
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}

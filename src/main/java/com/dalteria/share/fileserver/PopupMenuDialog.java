/*
 * Builds a full-width dialog anchored to the bottom of the screen. It tells the user whether Wi-Fi
 * or the hotspot can serve files and, when one can, shows the WebServerService address and port;
 * the state image can be swapped for a QR code of that address. builder() must run first, since it
 * creates the Dialog and binds the views every other method touches. show() then renders the
 * current Wi-Fi state, shows the dialog and registers one receiver for Wi-Fi and web-service
 * broadcasts, and dismissal unregisters it. Every Wi-Fi state change, whether it comes from show()
 * or from a broadcast, goes through checkWifiState, which picks one of three layouts and, when
 * connected, records the address in shownIp for later QR codes.
 */
package com.dalteria.share.fileserver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.rxtools.view.RxQRCode;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.LogHandler;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.services.WebServerService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class PopupMenuDialog {

    TextView mTxtTitle;
    TextView mTxtSubTitle;
    ImageView mImgLanState;
    TextView mTxtStateHint;
    TextView mTxtAddress;
    Button mBtnWifiCancel;
    Button mBtnWifiSettings;
    View mButtonSplitLine;
    /** The address the dialog shows, which its QR code also carries. */
    String shownIp;
    /**
     * A single receiver instance is registered under five filters in
     * registerWifiConnectChangedReceiver, so the one unregisterReceiver call on dismissal removes
     * all of them at once.
     */
    WifiConnectChangedReceiver mWifiConnectChangedReceiver = new WifiConnectChangedReceiver();

    private Context context;
    private Dialog dialog;
    /**
     * Kept from the constructor so builder() can read the screen size for the dialog's minimum
     * width.
     */
    private Display display;

    public PopupMenuDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Must be called before setCancelable, setCanceledOnTouchOutside or show, since all of them
     * use the dialog and views created here; it returns this for chaining.
     */
    public PopupMenuDialog builder() {
        // 获取Dialog布局
        View view = LayoutInflater.from(context).inflate(R.layout.layout_popup_menu_dialog, null);

        // 布局最小宽度设为屏幕宽度
        Point size = new Point();
        display.getSize(size);
        // Together with the START|BOTTOM gravity set below, this minimum width makes the dialog
        // span the whole bottom edge of the screen.
        view.setMinimumWidth(size.x);

        //定义Dialog布局和参数
        dialog = new Dialog(context, R.style.PopupMenuDialogStyle);
        dialog.setContentView(view);
        // However the dialog is dismissed, this listener is the only caller of
        // unregisterWifiConnectChangedReceiver, so the receiver lives exactly as long as the shown
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss(dialog);
            }
        });

        mTxtTitle= view.findViewById(R.id.popup_menu_title);
        mTxtSubTitle= view.findViewById(R.id.popup_menu_subtitle);
        mImgLanState= view.findViewById(R.id.shared_wifi_state);
        mTxtStateHint= view.findViewById(R.id.shared_wifi_state_hint);
        mTxtAddress= view.findViewById(R.id.shared_wifi_address);
        mBtnWifiCancel= view.findViewById(R.id.shared_wifi_cancel);
        mBtnWifiSettings= view.findViewById(R.id.shared_wifi_settings);
        mButtonSplitLine = view.findViewById(R.id.shared_wifi_button_split_line);

        mImgLanState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the state image draws a QR code for the fixed port HTTP_PORT, the same port
                // shown in the address text.
                buildQrCode(WebServerService.HTTP_PORT);
            }
        });

        mBtnWifiCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        mBtnWifiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 启动wifi设置界面
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        mTxtAddress.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboardManager =
                        (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text is the whole address text as currently displayed, and the dark
                // green colour afterwards marks that it was copied.
                ClipData clipData = ClipData.newPlainText("读乐乐", mTxtAddress.getText());
                clipboardManager.setPrimaryClip(clipData);
                mTxtAddress.setTextColor(context.getResources().getColor(R.color.darkgreen));
                ToastUtils.showLong(context, "复制成功:" + mTxtAddress.getText());
                return true;
            }
        });

        Window dialogWindow = dialog.getWindow();
        // With START|BOTTOM gravity and zero x and y offsets, the window sits flush in the
        // bottom-start corner instead of centred.
        dialogWindow.setGravity(Gravity.START|Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        return this;
    }

    public PopupMenuDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public PopupMenuDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * The view is filled from the current state before the dialog appears, so the first frame
     * already reflects it; the receiver is registered only afterwards to keep the view updated
     * while it is shown.
     */
    public void show() {
        NetworkInfo.State state = WifiUtils.getWifiConnectState(context);
        checkWifiState(state);
        dialog.show();
        registerWifiConnectChangedReceiver();
    }



    void registerWifiConnectChangedReceiver(){
        IntentFilter filter4WifiStateChanged = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Each registerReceiver call adds another filter for the same receiver object, so
        // onReceive sees all five actions.
        context.registerReceiver(mWifiConnectChangedReceiver, filter4WifiStateChanged);
        IntentFilter filter4WifiRssiChanged = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        context.registerReceiver(mWifiConnectChangedReceiver, filter4WifiRssiChanged);
        IntentFilter filter4WifiStateChanged2 = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiConnectChangedReceiver, filter4WifiStateChanged2);

        // The START action's port is read by onReceive from the int extra EXTRA_DATA; the STOP
        // action needs no extras.
        IntentFilter filter4Web1 = new IntentFilter("com.dalteria.myreader.services.action.START_WEB_SERVICE");
        context.registerReceiver(mWifiConnectChangedReceiver, filter4Web1);
        IntentFilter filter4Web2 = new IntentFilter("com.dalteria.myreader.services.action.STOP_WEB_SERVICE");
        context.registerReceiver(mWifiConnectChangedReceiver, filter4Web2);
    }

    void unregisterWifiConnectChangedReceiver(){
        context.unregisterReceiver(mWifiConnectChangedReceiver);
    }

    public void onWifiConnectStateChanged(NetworkInfo.State state){
        checkWifiState(state);
    }

    //检测wifi连接及热点状态
    void checkWifiState(NetworkInfo.State state) {
        // CONNECTED first tries the Wi-Fi IP, then the local IP, and falls back to the connecting
        // layout if both are empty. CONNECTING always gets the connecting layout. Any other state,
        // including null, shows the hotspot address if the hotspot is on and the disconnected
        // layout otherwise. For example, DISCONNECTED with the hotspot enabled still reaches
        // onWifiConnected with the hotspot's address.
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            if (state == NetworkInfo.State.CONNECTED) {
                String ip = WifiUtils.getWifiIp(context);
                if (!TextUtils.isEmpty(ip)) {
                    onWifiConnected(ip);
                }
                else{
                    ip = WifiUtils.getLocalIPAddress();
                    if (!TextUtils.isEmpty(ip)) {
                        onWifiConnected(ip);
                    }
                    else{
                        onWifiConnecting();
                    }
                }
            }
            else{
                onWifiConnecting();
            }
        }
        else{
            if(WifiUtils.isWifiApEnabled(context)){
                // Unlike the Wi-Fi branch, the hotspot address is passed to onWifiConnected
                // without an emptiness check.
                String ip = getWifiApIpAddress();
                onWifiConnected(ip);
            }
            else{
                onWifiDisconnected();
            }
        }
    }

    /**
     * Scans interfaces whose name contains "wlan" and returns the first address that is not
     * loopback and has a four-byte raw form, which means IPv4; IPv6 addresses are 16 bytes and are
     * skipped. A SocketException is swallowed, and whenever nothing matched the result of
     * WifiUtils.getWifiApIPAddress is returned instead.
     */
    public String getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if(intf.getName().contains("wlan")){
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                         enumIpAddr.hasMoreElements();){
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // 取第一个非回环的IPv4地址
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress.getAddress().length == 4) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return WifiUtils.getWifiApIPAddress(context);
    }

    /**
     * Of the three layouts, only this disconnected one shows the subtitle, split line and Wi-Fi
     * settings button, and it hides the address because there is none to serve.
     */
    void onWifiDisconnected() {
        // wlan 已关闭
        mTxtTitle.setText(R.string.wlan_disabled);
        mTxtTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        mTxtSubTitle.setVisibility(View.VISIBLE);
        mImgLanState.setImageResource(R.drawable.shared_wifi_shut_down);
        mTxtStateHint.setText(R.string.fail_to_start_http_service);
        mTxtAddress.setVisibility(View.GONE);

        mButtonSplitLine.setVisibility(View.VISIBLE);
        mBtnWifiSettings.setVisibility(View.VISIBLE);
    }

    /**
     * Same title and image as the connected layout but without an address; the settings button and
     * split line are hidden again so that leaving the disconnected layout clears them.
     */
    void onWifiConnecting(){
        // wlan已打开
        mTxtTitle.setText(R.string.wlan_enabled);
        mTxtTitle.setTextColor(ContextCompat.getColor(context, R.color.colorWifiConnected));
        mTxtSubTitle.setVisibility(View.GONE);
        mImgLanState.setImageResource(R.drawable.shared_wifi_enable);
        mTxtStateHint.setText(R.string.retrofit_wlan_address);
        mTxtAddress.setVisibility(View.GONE);

        mButtonSplitLine.setVisibility(View.GONE);
        mBtnWifiSettings.setVisibility(View.GONE);
    }

    void onWifiConnected(String ip){
        // wlan已打开，显示访问地址
        mTxtTitle.setText(R.string.wlan_enabled);
        mTxtTitle.setTextColor(ContextCompat.getColor(context, R.color.colorWifiConnected));
        mTxtSubTitle.setVisibility(View.GONE);
        mImgLanState.setImageResource(R.drawable.shared_wifi_enable);
        mTxtStateHint.setText(R.string.pls_input_the_following_address_in_pc_browser);
        mTxtAddress.setVisibility(View.VISIBLE);
        // The shown port is always the fixed HTTP_PORT, while a QR code built from a START
        // broadcast uses whatever port that broadcast carries.
        mTxtAddress.setText(String.format(context.getString(R.string.http_address), ip, WebServerService.HTTP_PORT));
        mButtonSplitLine.setVisibility(View.GONE);
        mBtnWifiSettings.setVisibility(View.GONE);
        // shownIp is written only here, so QR codes always use the address last shown by this
        // method.
        shownIp = ip;
    }

    void onDialogDismiss(DialogInterface dialog) {
        unregisterWifiConnectChangedReceiver();
    }

    /**
     * Each Wi-Fi action handled here ends in onWifiConnectStateChanged and so in checkWifiState,
     * and intents lacking a NetworkInfo extra are ignored; the two web-service actions change only
     * the state image.
     */
    public class WifiConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable networkInfoParcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfoParcelable != null) {
                    // WIFI状态改变
                    NetworkInfo networkInfo = (NetworkInfo) networkInfoParcelable;
                    NetworkInfo.State state = networkInfo.getState();
                    onWifiConnectStateChanged(state);
                }
            }

            if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable networkInfoParcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfoParcelable != null) {
                    // WIFI状态改变
                    NetworkInfo networkInfo = (NetworkInfo) networkInfoParcelable;
                    NetworkInfo.State state = networkInfo.getState();
                    onWifiConnectStateChanged(state);
                }
            }

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable networkInfoParcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfoParcelable != null) {
                    // WIFI状态改变
                    NetworkInfo networkInfo = (NetworkInfo) networkInfoParcelable;
                    NetworkInfo.State state = networkInfo.getState();
                    onWifiConnectStateChanged(state);
                }
            }

            if("WIFI_AP_STATE_CHANGED_ACTION".equals(intent.getAction())){
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                System.out.println("热点开关状态：state= " + String.valueOf(state));
                // 热点状态值：10 正在关闭，11 已关闭，12 正在开启，13 已开启
                if (state == 13){
                    LogHandler.getInstance().debug("热点已开启");
                    Parcelable networkInfoParcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfoParcelable != null) {
                        System.out.println(networkInfoParcelable);
                    }
                }
                else if (state == 11){
                    LogHandler.getInstance().debug("热点已关闭");
                } else if (state == 10){
                    LogHandler.getInstance().debug("热点正在关闭");
                }else if (state == 12){
                    LogHandler.getInstance().debug("热点正在开启");
                }
            }

            if("com.dalteria.myreader.services.action.START_WEB_SERVICE".equals(intent.getAction())){
                // With no EXTRA_DATA the port is -1 and goes into the URL unchanged, so the
                // encoded address ends in ":-1/files".
                int servicePort = intent.getIntExtra("EXTRA_DATA", -1);
                buildQrCode(servicePort);
            }

            if("com.dalteria.myreader.services.action.STOP_WEB_SERVICE".equals(intent.getAction())){
                // Putting back the plain enabled icon replaces the QR bitmap, so the scannable
                // code disappears without the rest of the layout changing.
                mImgLanState.setImageResource(R.drawable.shared_wifi_enable);
            }
        }
    }

    private void buildQrCode(int servicePort) {
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "fileserver");
        // The code carries the address the dialog shows.
        map.put("AUTHOR", shownIp);
        map.put("DATA", String.format("http://%s:%s/files", shownIp, servicePort));
        String data = CsvUtil.mapToCsv(map);
        RxQRCode.builder(data)
                .backColor(ContextCompat.getColor(context, android.R.color.white))
                .codeColor(ContextCompat.getColor(context, android.R.color.black))
                .codeSide(600)
                .into(mImgLanState);
    }
}

/*
 * Hosts a MyWifiApFragment, binds to Service_WifiAp and registers a Messenger with it, so that
 * messages from the service reach the fragment through handler. afterCreate reads the action from
 * the second "#"-separated field of function_filter. The actions are: toggle the hotspot, close
 * it, pick a network to join, or open the system tethering settings. The start and stop paths pass
 * the action to the service with startService and a "user_oper" extra. UI clicks and file chooser
 * callbacks are forwarded to the fragment when it exists. On back press the activity offers to
 * close this app's hotspot or Wi-Fi link; otherwise it needs a second press within two seconds to
 * finish.
 */
package com.dalteria.myblechat.func.wifiap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.ext.AbstractMainActivity;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.services.Service_WifiAp;
import com.dalteria.myblechat.utils.StringUtils;
import com.dalteria.myblechat.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyWifiApActivity extends AbstractMainActivity implements OnFragmentInteractionListener {

    public static final String TAG = "MyBtChatActivity";
    /**
     * Action string put on every Intent this activity sends to Service_WifiAp; it has the same
     * value as MyWifiService.RECEIVER_OFFLINE.
     */
    public static final String RECEIVER_OFFLINE = "com.dalteria.myblechat.func.wifiap.RECEIVER";
    /**
     * Request code for WifiApListActivity; onActivityResult starts the service on this code
     * without checking resultCode.
     */
    public static final int REQ_CONNECT_WIFIAP_SECURE = 1234;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 消息 18 不转发给 fragment
            if (msg.what != 18 && fragment != null) {
                // Messages that arrive before getContentFragment has created the fragment are
                // dropped.
                fragment.handleMessage(msg);
            }
        }
    };

    /**
     * Set only by getContentFragment; it stays null until then, which is why every forwarding
     * method checks it first.
     */
    private MyWifiApFragment fragment;
    /**
     * Null until onServiceConnected runs; initServiceMessage does nothing while it is null.
     */
    private MyWifiApMessenger mServiceMessenger;
    /**
     * Wraps handler and is sent as replyTo in the registration message.
     */
    private Messenger mActivityMessenger;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each new connection gets a new wrapper and then re-sends the registration.
            mServiceMessenger = new MyWifiApMessenger(MyWifiApActivity.this, service);

            /**
             * 初始化<br/>
             * 1、下发message，注册handler
             */
            initServiceMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 绑定 Service_WifiAp 服务
        bindService(new Intent(this, Service_WifiAp.class), connection, Context.BIND_AUTO_CREATE);

        if (mActivityMessenger == null) {
            // Created right after bindService; connection callbacks run on the main thread after
            // onCreate returns, so replyTo is already set when registration happens.
            mActivityMessenger = new Messenger(handler);
        }

        // In a new instance mServiceMessenger is still null here, so this returns at once; the
        // registration that takes effect comes from onServiceConnected.
        initServiceMessage();
    }

    @Override
    protected void onDestroy() {
        // Balances the bindService call made in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (fragment != null) fragment.onNewIntent(intent);
    }

    /**
     * 初始化<br/>
     * 1、下发message，注册handler
     */
    private void initServiceMessage() {
        if (mServiceMessenger == null) {
            return;
        }

        Message serviceMessage = Message.obtain();
        if (serviceMessage == null) {
            return;
        }

        // The what/arg values are the registration request named in the method comment; replyTo
        // gives the service a way to reply into handler.
        serviceMessage.what = 17;
        serviceMessage.arg1 = 2016;
        serviceMessage.arg2 = 1;
        serviceMessage.replyTo = mActivityMessenger;

        try {
            if (mServiceMessenger != null) mServiceMessenger.send(serviceMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Fragment getContentFragment() {
        // A new fragment is built on every call and replaces the stored reference.
        fragment = new MyWifiApFragment();
        return fragment;
    }

    @Override
    public void afterCreate(Bundle savedInstanceState) {
        // Example: "x#openAp" splits into ["x", "openAp"], so temp[1] is "openAp". A null filter,
        // or one with no "#" or only a trailing "#" (as in "x#", which splits to length 1),
        // returns here.
        if (function_filter == null || function_filter.split("#").length <= 1) return;

        String[] temp = function_filter.split("#");
        if ("openAp".equals(temp[1])) {
            // Wi-Fi client mode is switched off before the hotspot is toggled.
            if (WifiUtils.isWifiEnabled()) WifiUtils.closeWifi();

            // android6.0 权限申请
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous, so the toggle below runs without waiting
                // for the user's answer.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
            }

            // Acts as a toggle: an enabled hotspot is closed and the service is sent "stop";
            // otherwise a hotspot is started and the service is sent "start".
            if (WifiUtils.isWifiApEnabled(getContext())) {
                ToastUtils.show(getContext(), "正在关闭热点:" + WifiUtils.getApSSID());
                WifiUtils.closeWifiAp(getContext());

                Intent intent = new Intent(RECEIVER_OFFLINE, null, this, Service_WifiAp.class);
                intent.putExtra("user_oper", "stop");
                startService(intent);
            } else {
                // The "左右手_" prefix is the same one that isConnectedMyWifiAp and isConnectedMyWifi
                // look for in the SSID.
                String text = "左右手_" + Build.MODEL;
                ToastUtils.show(getContext(), "正在开启热点:" + text);
                // Reads fragment.mHandler, so getContentFragment must already have set fragment.
                WifiUtils.startWifiAp(getContext(), text, "myblechat", fragment.mHandler);

                Intent intent = new Intent(RECEIVER_OFFLINE, null, this, Service_WifiAp.class);
                intent.putExtra("user_oper", "start");
                startService(intent);
            }
        } else if ("closeAp".equals(temp[1])) {
            // Closes the hotspot without sending anything to the service.
            WifiUtils.closeWifiAp(getContext());
            this.finish();
        } else if ("connect".equals(temp[1])) {
            // The result comes back through onActivityResult with REQ_CONNECT_WIFIAP_SECURE, which
            // then starts the service and closes this screen.
            startActivityForResult(new Intent(this, WifiApListActivity.class), REQ_CONNECT_WIFIAP_SECURE);
        } else if ("settings".equals(temp[1])) {
            Intent intent = new Intent();
            // Explicit component in the system Settings app; if no such activity exists,
            // startActivity throws ActivityNotFoundException.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));// 启动网络共享设置
            startActivity(intent);

            this.finish();
        }

    }

    /**
     * 编辑按钮
     */
    public void editClick(View view) {
        if (fragment != null) {
            fragment.editClick(view);
        }
    }

    /**
     * 按钮监听
     */
    public void onClick(View view) {
        if (fragment != null) {
            fragment.onClick(view);
        }
    }

    @Override
    public void onSelectDirectory(String s) {
        if (fragment != null) {
            fragment.onSelectDirectory(s);
        }
    }

    @Override
    public void onSelectFiles(File[] files) {
        if (fragment != null) {
            fragment.onSelectFiles(files);
        }
    }

    @Override
    public void onCancelChooser() {
        if (fragment != null) {
            fragment.onCancelChooser();
        }
    }

    /**
     * In milliseconds.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;          // 2秒内按两次返回按钮，退出程序
    /**
     * Time of the last press that showed the toast; starting at 0 makes the first press always
     * show it.
     */
    private long currentBackPressedTime = 0;
    @Override
    public void onBackPressed() {
        // The hotspot check comes before the Wi-Fi check. Either dialog returns early, skipping
        // the double-press logic. Both buttons finish the activity; only the positive one also
        // turns the hotspot or Wi-Fi off.
        if (isConnectedMyWifiAp()) {
            new AlertSheetDialog(this).builder()
                    .setTitle("是否关闭无线热点")
                    .setMsg("关闭无线热点")
                    .setPositiveButton("关闭热点", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WifiUtils.closeWifiAp(getContext());
                            MyWifiApActivity.this.finish();
                        }
                    }).setNegativeButton("保持热点", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyWifiApActivity.this.finish();
                }
            }).show();
            return;
        } else if (isConnectedMyWifi()) {
            new AlertSheetDialog(this).builder()
                    .setTitle("是否关闭无线连接")
                    .setMsg("是否关闭无线连接：" + WifiUtils.getSSID())
                    .setPositiveButton("关闭无线连接", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WifiUtils.closeWifi();
                    MyWifiApActivity.this.finish();
                }
            }).setNegativeButton("保持连接", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyWifiApActivity.this.finish();
                }
            }).show();
            return;
        }

        // Example: a press at 10000 stores that time; a press at 11500 is 1500 later, which is
        // within 2000, so the activity finishes. A press at 12500 instead would be 2500 later, so
        // it shows the toast again and resets the time.
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
        } else {
            this.finish();
        }
    }

    /**
     * 是否连接上无线网络：
     * 1）如果无线已开启但未连接，返回 true
     * 2）如果已连接上无线网络，并且是这个程序的热点（或SSID为空），返回 true
     */
    private boolean isConnectedMyWifi() {
        // Wi-Fi that is enabled but not connected also counts as true, so back press then offers
        // to turn it off.
        if (WifiUtils.isWifiEnabled() && !WifiUtils.isWifiConnect()) return true;

        if (WifiUtils.isWifiEnabled() && WifiUtils.isWifiConnect()) {
            String SSID = WifiUtils.getSSID();
            if (SSID != null && SSID.startsWith("左右手_")) return true;

            // A connected link with a blank SSID counts as true; any other SSID gives false.
            return StringUtils.isBlank(SSID);
        }

        return false;
    }

    private boolean isConnectedMyWifiAp() {
        // False whenever the hotspot is off; otherwise true only for an SSID with the app's
        // prefix.
        if (!WifiUtils.isWifiApEnabled(getContext())) return false;

        String SSID = WifiUtils.getApSSID();
        if (SSID != null && SSID.startsWith("左右手_")) return true;

        return false;
    }

    @Override
    public String getActionBarTitle() {
        return "左右手[WIFI]";
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CONNECT_WIFIAP_SECURE) {
            // Starts the service with "start" on this request code, whatever the result or data,
            // and then finishes; the map lookup just yields "start".
            Intent intent = new Intent(RECEIVER_OFFLINE, null, this, Service_WifiAp.class);
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_oper", "start");
            intent.putExtra("user_oper", params.get("user_oper"));
            startService(intent);
            this.finish();
        }

        if (requestCode == MyBLEChat.REQUEST_CODE_SEND_IMAGE) {
            if (data != null) {
                ArrayList<String> picPaths = data.getStringArrayListExtra("select_result");
                if (fragment != null) {
                    // Sends each path in "select_result" as an image, one asynSendFile call per
                    // path.
                    for (String path : picPaths) {
                        fragment.asynSendFile(path, WeChatBean.Type.IMAGE);
                    }

                }
            }
        }

    }
}

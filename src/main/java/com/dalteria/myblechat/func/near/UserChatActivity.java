/*
 * Chat screen for one connection with a nearby phone; it hosts UserChatFragment and forwards
 * clicks, file chooser results and service messages to it. It binds Service_Near and, once the
 * binder arrives, sends a registration message whose replyTo wraps the local handler, through
 * which service events return and are passed to the fragment. Intent extras pick the role: the
 * server side shows a QR dialog with name, IP, MAC, Wi-Fi and port, while the client side reads
 * the port from the extras. With is_start_service the activity starts the service itself;
 * otherwise a client has its fragment connect directly.
 */
package com.dalteria.myblechat.func.near;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.rxtools.view.RxQRCode;
import com.dalteria.common.widgets.dialog.SuperDialog;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.MySwipeBackActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.services.Service_Near;
import com.dalteria.myblechat.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户对该chat Activity, 包含用户消息发送，展示
 */
public class UserChatActivity extends MySwipeBackActivity implements OnFragmentInteractionListener {
    public final static String TAG = "MyBtChatActivity";
    /**
     * Action put on the start intents this activity sends to Service_Near.
     */
    public final static String RECEIVER = "com.dalteria.myblechat.func.near.RECEIVER";
    private UserChatFragment fragment;
    private int serverPort = -1;                // 在server端的port，直接打开QRCode弹窗，信息全志内，client端连接，需要用到
    private boolean isServerSide;               // 作为服务端
    private boolean isStartService;             // 是否需要调用startService
    /**
     * Runs on the main thread and receives what the bound service sends through
     * mActivityMessenger. Messages with what 18 are dropped, and so is everything that arrives
     * before the fragment field is set.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 18) return;
            if (fragment != null) {
                // connection established: close the QR code dialog
                if (msg.what == MyBLEChat.MESSAGE_STATE_CHANGE && msg.arg1 == Service_Near.STATE_CONNECTED) {
                    if (superDialog != null) {
                        superDialog.cancel();
                        superDialog = null;
                    }
                }
                fragment.handleMessage(msg);
            }
        }
    };
    private SuperDialog superDialog;
    /**
     * bindService reports asynchronously; the service messenger only exists after
     * onServiceConnected, which then sends the registration message.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            mServiceMessenger = new Messenger(ibinder);
            initServiceMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private Messenger mServiceMessenger;       // 远程服务对象
    private Messenger mActivityMessenger;      // 传递给远程服务;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title set here is replaced by the action bar title set below from msg_user.
        toolbar.setTitle("左右手[WIFI]");

        isServerSide = getIntent().getBooleanExtra("is_server_side", false);
        isStartService = getIntent().getBooleanExtra("is_start_service", false);
        String local_user = getIntent().getStringExtra("msg_user");
        String local_ip = getIntent().getStringExtra("msg_from_ip");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(String.format("左右手[%s]", local_user));
            actionBar.setSubtitle(local_ip);
        }

        // On recreation the framework restores the fragment, and the field takes that one.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction tsc = fragmentManager.beginTransaction();
            fragment = new UserChatFragment();
            tsc.replace(R.id.content_fragment, fragment);
            tsc.commit();
        } else {
            fragment = (UserChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        }

        // bind service
        Intent bindIntent = new Intent(this, Service_Near.class);
        // bindService does not connect at once, so mServiceMessenger is still null at the
        // initServiceMessage call below and that call returns without sending; registration
        // happens in onServiceConnected, which runs after onCreate, by which time
        // mActivityMessenger has been set.
        bindService(bindIntent, connection, BIND_AUTO_CREATE);
        if (mActivityMessenger == null) {
            mActivityMessenger = new Messenger(handler);
        }
        initServiceMessage();

        if (isServerSide) {
            // The server listens on the port the list screen put in the intent and announced to
            // the other phone, or on a free one where none was given.
            serverPort = getIntent().getIntExtra("msg_host_port", FindPhonesBroadCast.getFreePort());
            // Dialog text: user name, local IP, MAC and SSID, one per line; the port appears only
            // in the QR code.
            StringBuffer builder = new StringBuffer()
                    .append("用户名:").append(local_user).append("\n")
                    .append("IP:").append(WifiUtils.getLocalIPAddress()).append("\n")
                    .append("MAC:").append(WifiUtils.getMacAddress()).append("\n")
                    .append("WIFI:").append(WifiUtils.getSSID());
            superDialog = new SuperDialog(this);
            superDialog.setTitle("扫一扫连手机")
                    .setContent(builder.toString())
                    .setShowImage()
                    .setImageListener(new SuperDialog.onDialogImageListener() {
                        @Override
                        public void onInitImageView(ImageView imageView) {
                            // The QR code is drawn when the dialog sets up its image view, using
                            // serverPort, which was assigned just above.
                            buildQRCode(imageView, local_user, serverPort);
                        }
                    })
                    .show();
        } else {
            // The client reads the port as a string extra, as the chat list's attribute map
            // carries it; a missing or non-numeric value makes Integer.valueOf throw
            // NumberFormatException here.
            serverPort = Integer.valueOf(getIntent().getStringExtra("msg_host_port"));
        }

        // startService
        if (isStartService) {
            // One intent serves both roles: it carries the role, local IP and port, and user_oper
            // chooses "start" to listen or "connect" to dial.
            Intent intent = new Intent(RECEIVER, null, this, Service_Near.class);
            intent.putExtra("is_server_side", isServerSide);
            intent.putExtra("msg_from_ip", local_ip);
            intent.putExtra("msg_host_port", serverPort);
            if (isServerSide) {
                // start server service
                intent.putExtra("user_oper", "start");
                intent.putExtra("user_mode", "none");
                startService(intent);
            } else {
                intent.putExtra("user_oper", "connect");
                intent.putExtra("user_mode", "none");
                startService(intent);
            }
        }
        // The fragment learns the role, user, IP and port before any connect is posted below.
        fragment.setConnection(isServerSide, local_user, local_ip, serverPort);
        // A phone that asked this one to chat (AREYOUOK) listens: the client side connects to it.
        if (!isServerSide && !isStartService) {
            final int port = serverPort;
            // Posting defers the connect until onCreate has returned; the fragment transaction
            // committed earlier was queued on the same main thread first.
            getWindow().getDecorView().post(() -> fragment.connectDevice(local_ip, port));
        }
    }

    /**
     * Encodes TYPE "near", user name, SSID, local IP and port as CSV and draws it as a 600-pixel
     * black-on-white QR code into the given view.
     */
    private void buildQRCode(ImageView imageView, String localUser, int serverPort) {
        Map<String, String> item = new HashMap<>();
        item.put("TYPE", "near");
        item.put("msg_user", localUser);
        item.put("wifi", WifiUtils.getSSID());
        item.put("msg_from_ip", WifiUtils.getLocalIPAddress());
        item.put("msg_host_port", String.valueOf(serverPort));
        String content = CsvUtil.mapToCsv(item);
        RxQRCode.builder(content)
                .backColor(ContextCompat.getColor(this, android.R.color.white))
                .codeColor(ContextCompat.getColor(this, android.R.color.black))
                .codeSide(600)
                .into(imageView);
    }

    /**
     * 初始化远程服务初始数据
     */
    private void initServiceMessage() {
        // Returns without sending until the service is bound, so of the two calls only the one
        // from onServiceConnected sends.
        if (mServiceMessenger == null) return;
        Message msg = Message.obtain();
        if (msg == null) return;
        msg.what = 17;
        msg.arg1 = 2016;
        msg.arg2 = 1;
        // replyTo gives the service the messenger that feeds handler, which is how service events
        // reach the fragment.
        msg.replyTo = mActivityMessenger;
        try {
            if (null != mServiceMessenger)
                mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and those after it hand the event to the fragment and do nothing while it is
     * null.
     */
    public void editClick(View view) {
        if (fragment != null) {
            fragment.editClick(view);
        }
    }

    public void onClick(View v) {
        if (fragment != null) {
            fragment.onClick(v);
        }
    }

    @Override
    public void onSelectDirectory(String path) {
        if (fragment != null) {
            fragment.onSelectDirectory(path);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The action bar's up arrow simply closes this chat.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void openSettingActivity() {
        MyBLEChatHelper.openSettingActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_SEND_IMAGE returns chosen image paths, each sent as an image.
        switch (requestCode) {
            case MyBLEChat.REQUEST_CODE_SEND_IMAGE:
                // A null result, as when the picker is closed without a choice, sends nothing.
                if (data == null) return;
                ArrayList<String> result = data.getStringArrayListExtra("select_result");
                if (fragment != null) {
                    for (String var : result) {
                        fragment.asynSendFile(var, WeChatBean.Type.IMAGE);
                    }
                }
                break;
        }
    }

    /**
     * 2秒内连按两次返回键退出
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;
    /**
     * Time of the last back press that showed the hint. Starting at 0, the first press always
     * shows the toast. Example: a press at 10000 ms stores 10000; one at 11500 is 1500 apart,
     * within 2000, and closes the screen; one at 12500 would be 2500 apart, showing the hint again
     * and storing 12500.
     */
    private long currentBackPressedTime = 0;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = currentTime;
            ToastUtils.show(this, "再按一次返回键退出程序");
        } else {
            super.onBackPressed();
        }
    }
}

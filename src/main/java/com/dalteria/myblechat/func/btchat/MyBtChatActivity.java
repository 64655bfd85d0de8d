/*
 * Hosts the Bluetooth chat screen and links it to Service_BtChat through a pair of Messengers.
 * onCreate binds the service, and once the binder arrives the activity sends a registration
 * message whose replyTo is its own Messenger, so the service can post back to the handler. The
 * handler passes every message except what == 18 to the fragment. afterCreate reads the word after
 * '#' in function_filter and runs a one-shot command: the device picker, toggling or stopping
 * Bluetooth, opening settings, or PAN tethering. Clicks, file-chooser callbacks and image-picker
 * results are passed to the fragment made by getContentFragment.
 */
package com.dalteria.myblechat.func.btchat;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalteria.common.core.IAppConstants;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.ext.AbstractMainActivity;
import com.dalteria.myblechat.services.Service_BtChat;
import com.dalteria.myblechat.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class MyBtChatActivity extends AbstractMainActivity implements OnFragmentInteractionListener {
    public final static String TAG = "MyBtChatActivity";

    /**
     * Action put on every command intent sent to Service_BtChat; MyBtChatService uses the same
     * string.
     */
    public final static String RECEIVER_OFFLINE = "com.dalteria.myblechat.func.btchat.RECEIVER";

    /**
     * Assigned only in getContentFragment and null before that, so each delegating method checks
     * it first.
     */
    private MyBtChatFragment fragment;

    private BluetoothAdapter mBluetoothAdapter;

    private static final int REQ_ENABLE_BLUETOOTH = 113;

    /**
     * Holds the PAN profile proxy handed to the profile listener and clears it on disconnect; an
     * AtomicReference lets the anonymous listener replace it.
     */
    private AtomicReference<Object> mBluetoothPan = new AtomicReference<Object>();

    /**
     * Built without a Looper argument, so it uses the looper of the thread creating the activity,
     * and service replies are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 18) {
                // 18 is not forwarded to the fragment
            } else {
                if (fragment != null) fragment.handleMessage(msg);
            }
        }
    };

    private Messenger mActivityMessenger;
    private Messenger mServiceMessenger;

    /**
     * Turns the bound binder into mServiceMessenger and registers with the service right away,
     * since the call in onCreate runs too early to do it.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mServiceMessenger = new Messenger(iBinder);
            initServiceMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent service = new Intent(this, Service_BtChat.class);
        // Binding is asynchronous, so mServiceMessenger stays null until onServiceConnected runs
        // later on the main thread.
        bindService(service, connection, Context.BIND_AUTO_CREATE);
        // The activity Messenger must exist before any registration, because initServiceMessage
        // sends it as replyTo.
        if (mActivityMessenger == null) {
            mActivityMessenger = new Messenger(handler);
        }

        // The service is not yet connected here, so this returns at once; registration actually
        // happens in onServiceConnected.
        initServiceMessage();
        checkPermission();
    }

    /**
     * Asks for the storage runtime permissions when they are missing, and on Android 11 and later
     * also offers a dialog that opens the system screen for all-files access.
     */
    private void checkPermission() {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true only after an earlier denial without "don't ask again";
            // in that case a toast is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Toast.makeText(this, "请开通文件操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{permission, permission2}, IAppConstants.REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通文件操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, IAppConstants.REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        // Environment.isExternalStorageManager exists only from API 30, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(this)
                        .setMessage("本程序需要您同意允许访问所有文件权限")
                        .setPositiveButton("去授权", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface alertDialog, int i) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int data) {
                                alertDialog.dismiss();
                            }
                        }).show();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // drop the saved fragment state so fragments are not restored
        final String field = "android:support:fragments";
        if(outState.containsKey(field)) outState.remove(field);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(fragment != null) fragment.onNewIntent(intent);
    }

    /**
     * Registers with the service by sending what 17 with mActivityMessenger as replyTo; it does
     * nothing until the service is bound.
     */
    private void initServiceMessage() {
        if (mServiceMessenger == null) return;

        final Message msg = Message.obtain();
        if (msg == null) return;
        msg.what = 17;
        msg.arg1 = 2016;
        msg.arg2 = 1;
        msg.replyTo = mActivityMessenger;
        // send throws RemoteException if the service's process has died; here it is only logged.
        try {
            if (mServiceMessenger != null) {
                mServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Fragment getContentFragment() {
        // Stores the new fragment as it is returned, so the delegating methods reach it; each call
        // replaces the earlier reference.
        return fragment = new MyBtChatFragment(function_filter);
    }

    @Override
    public void afterCreate(Bundle bundle) {
        // For "x#open", split gives ["x", "open"] and param is "open". Without a '#', or with "x#"
        // (trailing empty strings are dropped), the length is 1 and nothing runs.
        if (function_filter != null && function_filter.split("#").length > 1) {
            final String param = function_filter.split("#")[1];
            if ("start".equals(param)) {
                // The "start" command opens DeviceListActivity with this class name as
                // EXTRA_TARGET_ACTIVITY, then closes this activity.
                Intent devintent = new Intent(this, DeviceListActivity.class);
                devintent.putExtra("EXTRA_TARGET_ACTIVITY", this.getClass().getName());
                devintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(devintent);
                finish();
            } else if ("open".equals(param)) {
                // The "open" command toggles the adapter: if it is on, it is disabled and the
                // service gets "stop"; if it is off, it is enabled and the service gets "start"
                // with mode "none". With no adapter, the intent goes out without a user_oper
                // extra.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Intent intent = new Intent(RECEIVER_OFFLINE, null, this, Service_BtChat.class);
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                        intent.putExtra("user_oper", "stop");
                        ToastUtils.show(getBaseContext(), "蓝牙服务已关闭");
                    } else {
                        bluetoothAdapter.enable();
                        intent.putExtra("user_oper", "start");
                        intent.putExtra("user_mode", "none");
                        ToastUtils.show(getBaseContext(), "蓝牙服务已开启...");
                    }
                }
                startService(intent);
                finish();
            } else if ("close".equals(param)) {
                // The "close" command disables the adapter if one exists and always sends "stop"
                // to the service.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.disable();
                }
                Intent intent = new Intent(RECEIVER_OFFLINE, null, this, Service_BtChat.class);
                intent.putExtra("user_oper", "stop");
                startService(intent);
                finish();
            } else if ("settings".equals(param)) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                finish();
            } else if ("btpan".equals(param)) {
                // The "btpan" command does not finish the activity, so it stays open while the
                // profile proxy connects.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    // The enable request only starts a system dialog; onActivityResult comes back
                    // here once the user agrees, and the loop below waits only for the adapter to
                    // finish turning on.
                    if (!mBluetoothAdapter.isEnabled()) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE_BLUETOOTH);
                        return;
                    }

                    while (!mBluetoothAdapter.isEnabled()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }//-end while

                    // 5: BluetoothProfile.PAN (hidden API), accessed via reflection below
                    mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile bluetoothPan) {
                            mBluetoothPan.set(bluetoothPan);
                            try {
                                Object object = mBluetoothPan.get();
                                // BluetoothPan is not in the public SDK, so its methods are
                                // reached by reflection; a missing class or method, or a refused
                                // call, ends in the catch and is only logged.
                                Class<?> clazz = Class.forName("android.bluetooth.BluetoothPan");
                                if (object != null) {
                                    Object oRet = clazz.getMethod("isTetheringOn").invoke(object);
                                    System.out.println("蓝牙共享网络是否开启:" + oRet);
                                    // Tethering is switched on whatever the earlier state; oRet
                                    // still holds the value read before the switch.
                                    clazz.getMethod("setBluetoothTethering", boolean.class).invoke(object, true);
                                    System.out.println("蓝牙共享网络是否开启:" + oRet);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int i) {
                            mBluetoothPan.set(null);
                        }
                    }, 5);
                }
            }
        }
    }

    /**
     * Public and taking a single View, the form used by android:onClick handlers; the click is
     * passed to the fragment.
     */
    public void editClick(View view) {
        if (fragment != null) fragment.editClick(view);
    }

    public void onClick(View view) {
        if (fragment != null) fragment.onClick(view);
    }

    /**
     * File-chooser callbacks are passed to the fragment and dropped if none exists yet.
     */
    @Override
    public void onSelectDirectory(String stringRef) {
        if (fragment != null) {
            fragment.onSelectDirectory(stringRef);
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
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the user accepts the enable dialog, afterCreate runs again with the same
        // function_filter, so the "btpan" path continues; if the user cancels, nothing is retried.
        if (requestCode == REQ_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            afterCreate(null);
        }
        // Each path in "select_result" is sent as an image by the fragment; a null intent means
        // the picker returned nothing.
        if (requestCode == MyBLEChat.REQUEST_CODE_SEND_IMAGE && data != null) {
            ArrayList<String> imgs = data.getStringArrayListExtra("select_result");
            if (fragment != null) {
                for (String item : imgs) {
                    fragment.asynSendFile(item, WeChatBean.Type.IMAGE);
                }
            }
        }
    }

    @Override
    public String getActionBarTitle() {
        return "左右手[蓝牙]";
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }
}

/*
 * Runs the app's main menu screen: a draggable grid of the user's chosen shortcuts sits above an
 * expandable list of menu groups, and both are filled from JSON assets and from objects saved
 * through the application. The top-right button's text is the mode flag. "扫一扫" or "管理" means taps
 * open entries through MenuHandler, and "完成" means both adapters are in edit mode; pressing "完成"
 * ends editing and copies "UsersTemp" into "Users". The screen also binds UpdateService and trades
 * Messenger messages with it about new versions. It toggles Bluetooth PAN tethering through a
 * profile proxy and routes scanned QR results to the chat screens.
 */
package com.dalteria.common.widgets.gridgrag;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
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
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalteria.common.app.RssReaderMessenger;
import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.gridgrag.adapter.DragGridAdapter;
import com.dalteria.common.widgets.gridgrag.adapter.MenuParentAdapter;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.MySwipeBackActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.app.MyBLEChatAppcation;
import com.dalteria.myblechat.func.btchat.MyBtChatActivity;
import com.dalteria.myblechat.func.near.UserChatActivity;
import com.dalteria.myblechat.func.wifiap.MyWifiApActivity;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.sendto.MenuHandler;
import com.dalteria.myblechat.utils.AndroidUtils;
import com.dalteria.myblechat.utils.BlueToothUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.SnackbarUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.app.update.UpdateApk;
import com.dalteria.myreader.app.update.UpdateApkTask;
import com.dalteria.myreader.app.update.Version_Apk;
import com.dalteria.myreader.ext.ObserverAdapter;
import com.dalteria.myreader.ext.PrivacyPolicyDialog;
import com.dalteria.myreader.services.UpdateService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The adapters and lists are static so the static AddMenu can reach them. Each onCreate clears and
 * refills the lists and reassigns the adapters, so they belong to the most recently created
 * instance.
 */
public class MenuManageActivity extends MySwipeBackActivity {

    /**
     * 蓝牙 PAN profile
     */
    public static final int BLUETOOTHPROFILE_PAN = 5;
    /**
     * Request code for the system enable-Bluetooth dialog, started from openBluetoothPAN and
     * onActivityResult. onActivityResult only acts on the scan request code, so the answer to this
     * dialog is not inspected.
     */
    public static final int REQ_ENABLE_BLUETOOTH = 0x71;

    /**
     * 蓝牙权限
     */
    public static final int REQUEST_BLUETOOTH = 1026;
    /**
     * These request codes tag each call to ActivityCompat.requestPermissions in checkPermission
     * and checkSelfPermission, one code per permission.
     */
    public static final int REQUEST_BLUETOOTH_ADMIN = 1025;
    /**
     * 改变网络
     */
    public static final int REQUEST_CHANGE_NETWORK_STATE = 1027;
    /**
     * 改变WiFi的状态
     */
    public static final int REQUEST_CHANGE_WIFI_STATE = 1028;
    /**
     * 读取
     */
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 1022;

    /**
     * 写入的请求
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1023;
    /**
     * Asset paths read by readMenuEntries through MyBLEChatAppcation.getJson, and each asset must
     * hold a JSON array of MenuEntity objects. menu_home seeds the grid when nothing is saved. The
     * near, tools and setting assets fill the three groups built in initData.
     */
    private static final String menu_home = "menulist/menu_home";
    private static final String menu_near = "menulist/menu_near";
    private static final String menu_tools = "menulist/menu_tools";
    private static final String menu_setting = "menulist/menu_setting";
    private static final String menu_blechat = "menulist/menu_blechat";
    /**
     * Reassigned on every onCreate. menuParentAdapter is set inside initData's try block, so it
     * stays null if building the groups throws, which is why the grid-side code checks it.
     */
    private static MenuParentAdapter menuParentAdapter;
    private static DragGridAdapter adapterSelect;
    /**
     * Backing list of the drag grid, handed to DragGridAdapter in initView. AddMenu appends to it
     * and then notifies the adapter. openUrl reads it by the tapped grid position.
     */
    private static List<MenuEntity> indexSelect = new ArrayList<>();
    /**
     * Group entries for the expandable list, each holding its child MenuEntity list. AddMenu and
     * DelMeun walk every group's children and match them by title to set the selected flag.
     */
    private static List<MenuEntity> menuList = new ArrayList<>();

    /**
     * Application object used as the store for serialized menus. The keys are "Users" for the
     * saved grid, "UsersTemp" for the grid as changed by AddMenu, and "All" for the default grid.
     * It is static so AddMenu can save through it.
     */
    private static MyBLEChatAppcation appContext;
    private ExpandableListView expandableListView;
    private LinearLayout ll_top_back;
    private TextView tv_top_title, tv_top_sure, tv_drag_tip;
    private DragForScrollView sv_index;
    private DragGridView dragGridView;
    private MenuHandler menuHandler;
    /**
     * 更新Apk
     */
    private Messenger mActivityMessenger;
    /**
     * Wraps the UpdateService binder. It is null until the service connects, so initServiceMessage
     * does nothing before that.
     */
    private RssReaderMessenger mServiceMessenger;
    /**
     * Once UpdateService binds, the binder is wrapped and the first request goes out right away
     * with this activity's Messenger as replyTo, so the service's answers arrive in handler.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceMessenger = new RssReaderMessenger(MenuManageActivity.this, service);
            initServiceMessage();
        }
    };
    private Snackbar snackbar = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the PAN profile proxy. It is filled either by mProfileListener or by the BluetoothPan
     * constructor called through reflection in openBluetoothPAN, and cleared when the profile
     * disconnects. openBluetoothPAN and closeBluetoothPAN read it to switch tethering.
     */
    private AtomicReference<Object> mBluetoothPan = new AtomicReference<>();
    /**
     * When the PAN profile connects, this listener stores the proxy and at once asks
     * BlueToothUtils to enable tethering. Any exception from that call is printed and no message
     * is shown.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BLUETOOTHPROFILE_PAN) {
                mBluetoothPan.set(proxy);
                try {
                    Object bluetoothPan = mBluetoothPan.get();
                    if (bluetoothPan != null) {
                        final boolean bluetoothTethering = BlueToothUtils.setBluetoothTethering(bluetoothPan, true);
                        // The outcome is shown through runOnUiThread because the snackbar and
                        // toast work on views. On success an indefinite snackbar with a hide
                        // action appears; on failure the current snackbar is dismissed and a toast
                        // is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bluetoothTethering) {
                                    snackbar = Snackbar.make(dragGridView, "蓝牙热点已开启", Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("隐藏", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (snackbar != null)
                                                snackbar.dismiss();
                                        }
                                    });
                                    snackbar.show();
                                } else {
                                    if (snackbar != null) {
                                        snackbar.dismiss();
                                        // Cleared so that closeBluetoothPAN and the hide action do
                                        // not act on a bar that is already gone.
                                        snackbar = null;
                                    }
                                    ToastUtils.show(getApplicationContext(),"蓝牙热点开启失败");
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BLUETOOTHPROFILE_PAN) {
                // Forgets the proxy so later open and close calls skip the tethering switch until
                // a new proxy arrives.
                mBluetoothPan.set(null);
            }
        }
    };
    /**
     * Window in milliseconds for the press-twice-to-exit check, shared by the title-bar back view
     * and onBackPressed. Example: a second press 1500 ms after the first exits, but one 2500 ms
     * after it only shows the toast again and restarts the window.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;
    /**
     * Starts at 0, so the first press always lands far outside the window and only shows the
     * toast.
     */
    private long currentBackPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_manage);
        appContext = (MyBLEChatAppcation) getApplication();
        dragGridView = (DragGridView) this.findViewById(R.id.gridview);
        sv_index = (DragForScrollView) this.findViewById(R.id.sv_index);
        menuHandler = new MenuHandler(this);//菜单点击事件

        // initView fills the grid from saved or default entries, and initData then builds the
        // grouped list. Listeners in each reach the other's adapter only on later user events.
        initView();
        initData();
        checkPermission();

        // Starts UpdateService 1688 ms after creation, on a new thread. The check-version menu
        // entry runs the same path with a 1 ms delay.
        checkUpdateVers(1688);

        //更新Apk
        bindService(new Intent(this, UpdateService.class), connection, Context.BIND_AUTO_CREATE);
        // The ServiceConnection callback is delivered on the main thread after onCreate returns,
        // so this Messenger exists by the time initServiceMessage copies it into replyTo.
        if (mActivityMessenger == null) {
            mActivityMessenger = new Messenger(handler);
        }
        // Posted to the grid so the privacy dialog opens after the view has been attached, not
        // during onCreate.
        dragGridView.post(new Runnable() {
            @Override
            public void run() {
                // 显示隐私政策声明
                new PrivacyPolicyDialog(MenuManageActivity.this).show();
            }
        });
    }

    /**
     * Sends the service one fixed request (what 17, arg1 2016, arg2 1) whose replyTo is this
     * activity's Messenger, so any answer reaches handler. It returns early if the service is not
     * bound yet or no Message can be obtained.
     */
    private void initServiceMessage() {
        if (mServiceMessenger == null)
            return;
        Message message = Message.obtain();
        if (message == null)
            return;
        message.what = 17;
        message.arg1 = 2016;
        message.arg2 = 1;
        message.replyTo = mActivityMessenger;
        try {
            if (mServiceMessenger != null)
                mServiceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * After msec milliseconds, starts UpdateService with its start action on a fresh RxJava
     * thread. Android 8.0 and later need startForegroundService here. Any exception from starting
     * is handed to CrashHandler, and the empty string the callable emits is ignored on the main
     * thread.
     */
    private void checkUpdateVers(long msec) {
        dragGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Observable.fromCallable(() -> {
                    try {
                        // The action given to this constructor is replaced by setAction on the
                        // next line, so the service receives the start action.
                        Intent intent = new Intent("com.dalteria.myreader.func.update.RECEIVER", null, MenuManageActivity.this, UpdateService.class);
                        intent.setAction("com.dalteria.myreader.services.Action.start");
                        // 在 Android 8.0 及以上版本上，使用startForegroundService启动服务。
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }

                    } catch (IllegalStateException e) {
                        CrashHandler.getInstance().handleException(e);
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                    return "";
                }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ObserverAdapter<String>() {
                            @Override
                            public void onNext(String s) {

                            }
                        });
            }
        }, msec);
    }

    /**
     * Asks for storage write and then read permission at startup, each only if not already
     * granted. A long toast comes first when the system reports that a rationale should be shown.
     * Neither request waits for the user's answer.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 如果用户之前拒绝过此权限，再提示一次准备授权相关权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtils.showLong(this, "请开通文件操作权限，否则无法正常使用本应用！");
            }
            // 申请权限
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 如果用户之前拒绝过此权限，再提示一次准备授权相关权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastUtils.showLong(this, "请开通文件操作权限，否则无法正常使用本应用！");
            }
            // 申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    //Handler用于接收服务返回的消息 Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles replies from UpdateService. Code 18 is ignored; 102 carries a Version_Apk in
            // obj and offers the update; 103 shows a configuration-updated toast. Any other code
            // is ignored.
            switch (msg.what) {
                case 18:
                    break;
                case 102:
                    final Version_Apk result = (Version_Apk) msg.obj;
                    // A 102 reply without a Version_Apk object shows nothing.
                    if (result == null)
                        break;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The indefinite snackbar stays until its action is tapped, and the
                            // new snackbar replaces the field that the tethering code also uses.
                            snackbar = SnackbarUtils.make(dragGridView, "发现新版本: " + result.getTitle(),
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("开始更新", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (snackbar != null)
                                        snackbar.dismiss();
                                    // 解析更新
                                    AlertSheetDialog dialog = new AlertSheetDialog(MenuManageActivity.this);
                                    // The dialog's positive button starts UpdateApkTask with the
                                    // offered version, and any failure there is only printed. The
                                    // negative button stores the offered version number in
                                    // preferences under UpdateApk.UPDATE_VERSION.
                                    dialog.builder().setTitle("发现新版本")
                                            .setText("更新内容：\n" + result.getChangeLog())
                                            .setPositiveButton("开始更新", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View vv) {
                                                    try {
                                                        UpdateApkTask.startUpdate(MenuManageActivity.this, result);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).setNegativeButton("忽略这次更新", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View vv) {
                                            PreferencesUtils.putLong(MenuManageActivity.this, UpdateApk.UPDATE_VERSION, result.getVersion());
                                        }}).show();
                                }
                            });
                            snackbar.show();
                        }
                    });
                    break;
                case 103:
                    ToastUtils.show(MenuManageActivity.this,"配置更新成功!");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ************* 初始化View ***********
     */
    @SuppressLint("DefaultLocale")
    private void initView() {
        ll_top_back = (LinearLayout) findViewById(R.id.ll_top_back);
        tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_sure = (TextView) findViewById(R.id.tv_top_sure);

        // The title shows the installed version name read by AndroidUtils.
        tv_top_title.setText("左右手" + AndroidUtils.getLocalVersionName(this));
        tv_top_sure.setText("扫一扫");
        tv_drag_tip = (TextView) findViewById(R.id.tv_drag_tip);

        // Applies the same two-press rule as onBackPressed. Unlike onBackPressed, on the second
        // press it finishes, kills its own process and exits the VM.
        ll_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if ((System.currentTimeMillis() - currentBackPressedTime) > BACK_PRESSED_INTERVAL) {
                    currentBackPressedTime = System.currentTimeMillis();
                    ToastUtils.show(MenuManageActivity.this, "再按一次返回键退出应用");
                } else {
                    finish();
                    Process.killProcess(Process.myPid());
                    System.exit(0);
                }

            }
        });
        tv_top_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reads the button text as the mode. "扫一扫" opens the scanner through MenuHandler,
                // passing the scanner class name as both id and activity. "完成" leaves edit mode,
                // hides the drag tip, ends editing in both adapters and saves through postMenu.
                if ("扫一扫".equals(tv_top_sure.getText().toString())) {
                    //调用扫一扫
                    try {
                        menuHandler.handleUrl("扫一扫", ScanerCodeActivity.class.getName(), ScanerCodeActivity.class.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("完成".equals(tv_top_sure.getText().toString())) {
                    tv_top_sure.setText("扫一扫");
                    tv_drag_tip.setVisibility(View.GONE);
                    // 结束编辑并保存菜单
                    adapterSelect.endEdit();
                    if (menuParentAdapter != null)
                        menuParentAdapter.endEdit();
                    postMenu();
                }
            }

        });
        // Long-pressing the title offers two sheet items that set or clear the MENU_MANAGE_HOME
        // preference flag. This class writes the flag but never reads it.
        tv_top_title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                new ActionSheetDialog(MenuManageActivity.this).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("设为主页", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        PreferencesUtils.putBoolean(MenuManageActivity.this, "MENU_MANAGE_HOME", true);
                                    }
                                })
                        .addSheetItem("取消主页", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        PreferencesUtils.putBoolean(MenuManageActivity.this, "MENU_MANAGE_HOME", false);
                                    }
                                }).show();
                return true;// 如果已经处理，返回true
            }
        });

        // Loads the saved grid from "Users"; the unchecked cast expects a List of MenuEntity. If
        // the key is missing or the list is empty, the grid falls back to the visible entries of
        // the menu_home asset, and those are also stored under "All".
        List<MenuEntity> menu = (List<MenuEntity>) appContext.readObject("Users");
        if (menu == null || menu.size() <= 0) {
            List<MenuEntity> temp = readMenuEntries(menu_home);
            indexSelect.clear();
            indexSelect.addAll(temp);
            appContext.saveObject((Serializable) temp, "All");

        } else {
            indexSelect.clear();
            indexSelect.addAll(menu);
        }

        adapterSelect = new DragGridAdapter(MenuManageActivity.this, appContext, indexSelect);
        dragGridView.setAdapter(adapterSelect);

        // Passes the grid's drag start and end to the surrounding DragForScrollView with the
        // dragged position.
        dragGridView.setDragCallback(new DragCallback() {

            @Override
            public void startDrag(int i) {
                sv_index.startDrag(i);
            }

            @Override
            public void endDrag(int i) {
                sv_index.endDrag(i);
            }
        });

        dragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("setOnItemClickListener", adapterSelect.getEditStatue() + "");

                // Grid taps open an entry only while the grid adapter is not in edit mode. openUrl
                // then checks the button text as well.
                if (!adapterSelect.getEditStatue()) {
                    MenuEntity menuEntity = indexSelect.get(position);
                    try {
                        openUrl(menuEntity);
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                }
            }
        });
        dragGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters edit mode from either normal label, switching both adapters
                // and showing the drag tip. In every case it then starts dragging the pressed
                // item, and returning false leaves the event unconsumed.
                if (tv_top_sure.getText().toString().equals("管理")
                        || tv_top_sure.getText().toString().equals("扫一扫")) {
                    tv_top_sure.setText("完成");
                    adapterSelect.setEdit();
                    if (menuParentAdapter != null)
                        menuParentAdapter.setEdit();

                    tv_drag_tip.setVisibility(View.VISIBLE);
                }
                dragGridView.startDrag(position);
                return false;
            }

        });
    }

    /**
     * Copies whatever is stored under "UsersTemp", which AddMenu writes, to the "Users" key that
     * initView reads on the next launch.
     */
    protected void postMenu() {
        List<MenuEntity> menuTemp = (List<MenuEntity>) appContext.readObject("UsersTemp");
        appContext.saveObject((Serializable) menuTemp, "Users");
    }

    /**
     * ************** 初始化数据 ************
     */
    private void initData() {
        // Builds three groups, all with id "1", whose children are the visible entries of the
        // near, tools and setting assets. An exception anywhere in the try block is caught with no
        // action, which can leave the list without an adapter.
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        expandableListView.setGroupIndicator(null);
        //可折叠的列表右侧有个小箭头，默认会显示出来，想屏蔽该箭头

        menuList.clear();

        try {
            MenuEntity parentEntity = new MenuEntity();
            parentEntity.setTitle("内网通");
            parentEntity.setId("1");
            List<MenuEntity> childList = readMenuEntries(menu_near);

            parentEntity.setChilds(childList);
            menuList.add(parentEntity);

            parentEntity = new MenuEntity();
            parentEntity.setTitle("一些工具");
            parentEntity.setId("1");
            parentEntity.setChilds(readMenuEntries(menu_tools));

            menuList.add(parentEntity);

            parentEntity = new MenuEntity();
            parentEntity.setTitle("系统工具");
            parentEntity.setId("1");
            parentEntity.setChilds(readMenuEntries(menu_setting));
            menuList.add(parentEntity);

            menuParentAdapter = new MenuParentAdapter(this, menuList);
            expandableListView.setAdapter(menuParentAdapter);
            // 展开所有分组
            for (int i = 0; i < menuParentAdapter.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }

            // All groups were expanded above, and returning true here consumes group clicks so
            // they never collapse.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            //点击了子项
            expandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Child taps open an entry only while the button shows a normal label.
                    if (tv_top_sure.getText().toString().equals("管理")
                            || tv_top_sure.getText().toString().equals("扫一扫")) {
                        MenuEntity menuEntity = menuList.get(position);
                        try {
                            openUrl(menuEntity);
                        } catch (Exception e) {
                            CrashHandler.getInstance().handleException(e);
                        }
                    }

                }
            });
            expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press in the list switches both adapters to edit mode only from the
                    // "管理" label. Unlike the grid's long press, it does not show the drag tip.
                    if (tv_top_sure.getText().toString().equals("管理")) {
                        tv_top_sure.setText("完成");
                        adapterSelect.setEdit();
                        menuParentAdapter.setEdit();
                    } else if (tv_top_sure.getText().toString().equals("扫一扫")) {

                    }
                    return false;
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Acts only while the button shows a normal label. It first requests whatever Bluetooth or
     * WiFi permissions the entry id calls for, without waiting for the answer. Then every entry
     * except "defaultmenu" is passed to MenuHandler.handleUrl 100 ms later, with a toast if that
     * returns false.
     */
    public void openUrl(MenuEntity menuEntity) throws ClassNotFoundException {
        if (tv_top_sure.getText().toString().equals("管理")
                || tv_top_sure.getText().toString().equals("扫一扫")) {
            final String title = menuEntity.getTitle();
            final String strId = menuEntity.getId();
            final String activity = menuEntity.getActivity();
            checkSelfPermission(menuEntity);

            // "defaultmenu" deletes the saved grid and restarts this activity with its own intent
            // and no transition animation. The new instance finds no "Users" object and rebuilds
            // the grid from menu_home. The early return skips MenuHandler.
            if ("defaultmenu".equals(menuEntity.getId())) {
                // 恢复默认菜单
                appContext.deleteObject("Users");
                Intent intent = getIntent();
                // 处理退出动画
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
                return;
            }

            // "checkversion" restarts the update service after 1 ms and then still falls through
            // to MenuHandler like any other entry.
            if ("checkversion".equals(strId)) {
                ToastUtils.show(getBaseContext(), "开始检查更新...");
                checkUpdateVers(1);
            }
            // 延迟100毫秒执行菜单操作
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!menuHandler.handleUrl(title, strId, activity))
                            Toast.makeText(MenuManageActivity.this, "无法查看：" + title, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }

                }
            }, 100);// time延时时间

            // For the hotspot entry, the title is reset right away to match the access-point state
            // read at this moment. MenuHandler only runs 100 ms later.
            if (title.equals("开启热点") || title.equals("关闭热点")) {
                menuEntity.setTitle(WifiUtils.isWifiApEnabled(getApplicationContext()) ? "关闭热点" : "开启热点");
            }
        }

    }

    /**
     * 检查系统权限
     *
     * @param menuEntity 菜单
     */
    @SuppressLint("NewApi")
    private void checkSelfPermission(MenuEntity menuEntity) {
        // Ids "openpan" or "closepan", or ids containing "#open" or "#connect", need the Bluetooth
        // and Bluetooth-admin permissions. Ids containing "#openAp" or "#connect" also need the
        // network-state and WiFi-state change permissions. Since "#openAp" contains "#open", an id
        // such as "x#openAp" goes through both blocks, so up to four separate requests can be
        // made, one per permission that is not granted.
        String id = menuEntity.getId();

        if ("openpan".equals(id) ||
                "closepan".equals(id) ||
                id.contains("#open") ||
                id.contains("#connect")) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                // 如果用户之前拒绝过此权限，再提示一次准备授权相关权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_ADMIN)) {
                    Toast.makeText(this, "请开通蓝牙操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                }
                // 申请权限蓝牙
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_BLUETOOTH_ADMIN);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                // 如果用户之前拒绝过此权限，再提示一次准备授权相关权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_ADMIN)) {
                    Toast.makeText(this, "请开通蓝牙操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                }
                // 申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, REQUEST_BLUETOOTH);
            }
        }

        if (id.contains("#openAp") ||
                id.contains("#connect")) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 如果用户之前拒绝过此权限，再提示一次准备授权相关权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_ADMIN)) {
                    Toast.makeText(this, "请开通WIFI操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                }
                // 申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_NETWORK_STATE}, REQUEST_CHANGE_NETWORK_STATE);
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 如果用户之前拒绝过此权限，再提示一次准备授权相关权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_ADMIN)) {
                    Toast.makeText(this, "请开通WIFI操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                }
                // 申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, REQUEST_CHANGE_WIFI_STATE);
            }
        }
    }

    /**
     * @param menuEntity 要取消选中的菜单
     * @param index
     */
    public void DelMeun(MenuEntity menuEntity, int index) {
        // Clears the selected flag on each child, in every group, whose title equals the removed
        // entry's title, so several children with that title are all cleared. It then refreshes
        // both adapters but leaves indexSelect unchanged.
        for (int j = 0; j < menuList.size(); j++) {
            for (int i = 0; i < menuList.get(j).getChilds().size(); i++) {
                if (menuList.get(j).getChilds().get(i).getTitle().equals(menuEntity.getTitle())) {
                    menuList.get(j).getChilds().get(i).setSelect(false);
                }
            }
        }
        if (menuParentAdapter != null)
            menuParentAdapter.notifyDataSetChanged();
        adapterSelect.notifyDataSetChanged();
    }

    /**
     * @param menuEntity 要加入并选中的菜单
     */
    public static void AddMenu(MenuEntity menuEntity) {
        // Appends the entry to the grid list without checking for one with the same title, and
        // saves the whole list as "UsersTemp" for postMenu. It then marks children with a matching
        // title as selected and refreshes both adapters, acting on the most recent instance's
        // static state.
        indexSelect.add(menuEntity);
        appContext.saveObject((Serializable) indexSelect, "UsersTemp");

        for (int j = 0; j < menuList.size(); j++) {
            for (int i = 0; i < menuList.get(j).getChilds().size(); i++) {
                if (menuList.get(j).getChilds().get(i).getTitle().equals(menuEntity.getTitle())) {
                    menuList.get(j).getChilds().get(i).setSelect(true);
                }
            }
        }
        menuParentAdapter.notifyDataSetChanged();
        adapterSelect.notifyDataSetChanged();
    }

    /**
     * Reads the asset text, parses it as a JSON array and keeps, in asset order, each element
     * whose visible flag is set and whose hide flag is not. Example: entries with visible and hide
     * of (true, false) are kept, while (true, true) and (false, false) are dropped. Text that is
     * not a JSON array makes getAsJsonArray throw.
     */
    public List<MenuEntity> readMenuEntries(String assetPath) {
        List<MenuEntity> menuEntryList = new ArrayList<>();
        String json = MyBLEChatAppcation.getJson(this, assetPath);
        JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement jElement : jsonArray) {
            MenuEntity menu = gson.fromJson(jElement, MenuEntity.class);
            if (menu.isVisible() && !menu.isHide())
                menuEntryList.add(menu);
        }

        return menuEntryList;
    }


    /**
     * 切换蓝牙网络共享（BluetoothTethering）
     */
    public void openBluetoothPAN() {
        // 开启蓝牙
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter on the device, nothing happens.
        if (mBluetoothAdapter == null) {
            return;
        }
        // If Bluetooth is off, the system enable dialog is shown and the method carries on without
        // waiting for the user's answer.
        if (!mBluetoothAdapter.isEnabled()) {

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQ_ENABLE_BLUETOOTH);
        }
        // On an IO thread, checks once a second for up to 15 checks whether the adapter is
        // enabled, then continues on the main thread. Example: if Bluetooth comes on after about 3
        // s, the loop breaks on its fourth check.
        Observable.fromCallable(() -> {
            int i = 0;
            try {
                for (i = 0; i < 15; i++) {
                    if (mBluetoothAdapter.isEnabled()) {
                        break;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onNext(String s) {
                        // If Bluetooth is still off after polling, a toast is shown and tethering
                        // is left alone.
                        if (mBluetoothAdapter.isEnabled() == false) {
                            ToastUtils.show(MenuManageActivity.this, "打开蓝牙模块失败！");
                            return;
                        }
                        // 获取 BluetoothPAN profile代理对象
                        if (!mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BLUETOOTHPROFILE_PAN)) {
                            // If getProfileProxy returns false, a BluetoothPan is built through
                            // reflection with the same listener and stored directly. Any failure
                            // in that path goes to CrashHandler.
                            try {
                                Class<?> classBluetoothPan = Class.forName("android.bluetooth.BluetoothPan");
                                Constructor<?> ctor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                                ctor.setAccessible(true);
                                Object instance = ctor.newInstance(getApplicationContext(), mProfileListener);
                                mBluetoothPan.set(instance);
                            } catch (Throwable t) {
                                CrashHandler.getInstance().handleException(t);
                            }
                        }
                        // Switches tethering on whatever proxy is held now: off if it is on,
                        // otherwise on. getProfileProxy delivers its proxy later through the
                        // listener, so on a first call the reference may still be empty, and then
                        // only the listener switches tethering on.
                        Object bluetoothPan = mBluetoothPan.get();
                        if (bluetoothPan != null) {
                            try {
                                if (BlueToothUtils.isBluetoothTechering(bluetoothPan)) {
                                    BlueToothUtils.setBluetoothTethering(bluetoothPan, false);
                                } else {
                                    BlueToothUtils.setBluetoothTethering(bluetoothPan, true);
                                }
                            } catch (Exception e) {
                                CrashHandler.getInstance().handleException(e);
                            }
                        }
                    }
                });


    }

    /**
     * Turns tethering off on the held proxy, if there is one, and dismisses the tethering
     * snackbar. The proxy itself is kept.
     */
    public void closeBluetoothPAN() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        Object bluetoothPan = mBluetoothPan.get();
        if (bluetoothPan != null) {
            try {
                BlueToothUtils.setBluetoothTethering(bluetoothPan, false);
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful QR scan. The EXTRA_DATA string is parsed by CsvUtil into a
        // map, and its TYPE picks the target: "btchat", "wifiap" or "near". Any other type does
        // nothing.
        if (requestCode == MyBLEChat.REQUEST_CODE_SCAN_QRCODE && resultCode == RESULT_OK) {
            Map<String, String> extras = CsvUtil.csvToMap(data.getExtras().getString("EXTRA_DATA"));
            String TYPE = extras.get("TYPE");
            if ("btchat".equals(TYPE)) {
                // 跳转蓝牙对话
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    ToastUtils.showLong(this, "蓝牙设备不可用！");
                    return;
                }
                // 蓝牙不可用，先打开蓝牙，然后等待其他设备蓝牙打开
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    //requestCode是用户自定义的一个静态常量，回调时传递进来的是同样的值
                    startActivityForResult(enableBtIntent, REQ_ENABLE_BLUETOOTH);

                    // After asking to enable Bluetooth, waits a fixed 2 seconds before opening the
                    // chat screen, whatever the user chose.
                    try {
                        // 启动后需要等待2s等待蓝牙打开
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The Bluetooth chat screen receives the scanned ADDRESS and NAME, this class name
                // as its source, and the same function filter as the WiFi branch.
                Intent clientintent = new Intent(getBaseContext(), MyBtChatActivity.class);
                clientintent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, extras.get("ADDRESS"));
                clientintent.putExtra(MyBLEChat.EXTRA_DEVICE_NAME, extras.get("NAME"));
                clientintent.putExtra("EXTRA_SOURCE_ACTIVITY", this.getClass().getName());

                clientintent.putExtra("function_filter", "MyBtChatFragment#none");

                startActivity(clientintent);
            } else if ("wifiap".equals(TYPE)) {
                // 跳转wifi对话
                // 打开WiFi
                if (!WifiUtils.isWifiEnabled()) {
                    WifiUtils.OpenWifi();
                }

                Intent clientintent = new Intent(getBaseContext(), MyWifiApActivity.class);
                // SSID and pre-shared key are joined with a newline into one device-address extra.
                // Missing keys appear as the text "null".
                String address = extras.get("SSID") + "\n" +
                        extras.get("PRESHAREDKEY");
                clientintent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, address);
                clientintent.putExtra("EXTRA_SOURCE_ACTIVITY", this.getClass().getName());
                clientintent.putExtra("is_server_side", false);
                clientintent.putExtra("is_start_service", true);

                clientintent.putExtra("msg_from_ip", extras.get("msg_from_ip"));
                clientintent.putExtra("msg_host_port", extras.get("msg_host_port"));

                clientintent.putExtra("function_filter", "MyBtChatFragment#none");

                clientintent.putExtra("WifiConfiguration", extras.get("WifiConfiguration"));
                clientintent.putExtra("Build.VERSION.SDK_INT", extras.get("Build.VERSION.SDK_INT"));

                startActivity(clientintent);
            } else if ("near".equals(TYPE)) {
                // 跳转局域网对话
                Intent intent = new Intent(getBaseContext(), UserChatActivity.class);
                // String.valueOf turns a missing wifi key into the text "null" before the
                // comparison with the current SSID. The confirmation dialog is shown whenever the
                // two differ, and both branches start the chat screen with the same extras.
                if (!String.valueOf(extras.get("wifi")).equals(WifiUtils.getSSID())) {
                    new AlertSheetDialog(this).builder()
                            .setTitle("要连接的手机和本手机不在一个WIFI环境，是否继续？")
                            .setMsg("是否继续连接？")
                            .setPositiveButton("继续连接", (dialog) -> {
                                MyBLEChatHelper.putExtra(intent, extras);
                                intent.putExtra("is_server_side", false);
                                intent.putExtra("is_start_service", true);
                                startActivity(intent);
                            })
                            .setNegativeButton("放弃", (dialog) -> {})
                            .show();

                } else {
                    MyBLEChatHelper.putExtra(intent, extras);
                    intent.putExtra("is_server_side", false);
                    intent.putExtra("is_start_service", true);
                    startActivity(intent);
                }
            }
        }

        // The superclass is called for every request code, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService call in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Uses the same two-press window as the title-bar back view. Unlike it, this only finishes
        // the activity.
        if ((System.currentTimeMillis() - currentBackPressedTime) > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.show(this, "再按一次返回键退出程序");
        } else {
            finish();
        }
    }

}

/*
 * Hosts a three-tab pager of sharing and download screens and links it to WebServerService.
 * onCreate both binds to and starts the service; once the binding connects, initServiceMessage
 * sends a message whose replyTo is this activity's Messenger, so replies arrive in the handler
 * field, which passes them to the fragment on screen. onDestroy sends the matching stop action and
 * unbinds. Alongside this, the activity requests storage permissions, shows a popup connection
 * dialog after layout, and handles menu actions for ordering, choosing a file, reopening that
 * dialog and requesting all-files access.
 */
package com.dalteria.share.fileserver;

import android.Manifest;
import android.content.ComponentName;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.app.MyAppHelper;
import com.dalteria.common.core.IAppConstants;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.ext.MyReaderActivity;
import com.dalteria.myblechat.ext.MyReaderFragment;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myreader.services.WebServerService;

public class FileServerActivity extends MyReaderActivity implements OnFragmentInteractionListener {
    public static final String KEY_STARTSERVICE = "startService";
    /**
     * Preference keys: the order-by menu item reads their current values and passes both keys and
     * values to MyAppHelper.openOrderByActivity.
     */
    public static final String key_order = "MyShared_order";

    public static final String key_orderby = "MyShared_orderby";
    public static final String key_filter = "MyShared_filter";

    /**
     * Wraps the handler below; sent as replyTo so the service can post messages back to this
     * activity.
     */
    private Messenger mActivityMessenger;
    /**
     * Null until onServiceConnected; initServiceMessage returns without sending while it is unset.
     */
    private Messenger mServiceMessenger;

    /**
     * Created only in the runnable posted from onCreate, so menu code checks it for null.
     */
    private PopupMenuDialog menuDialog;

    /**
     * Built during field initialization on the main thread, so it dispatches on the main looper.
     * Messages with what 18 are dropped; all others go to the fragment at the pager's current
     * position, and any exception it throws is printed so the handler keeps running.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // messages other than 18 are forwarded to the current fragment
            if (msg.what != 18 && viewPager != null) {
                MyReaderAdapter myReaderAdapter = (MyReaderAdapter) viewPager.getAdapter();
                Fragment fragment = myReaderAdapter.getItem(viewPager.getCurrentItem());
                if (fragment instanceof MyReaderFragment) {
                    try {
                        ((MyReaderFragment) fragment).handleMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback comes
        // later on the main thread, which is why the first message is sent from onServiceConnected
        // rather than here.
        bindService(new Intent(this, WebServerService.class), connection, BIND_AUTO_CREATE);

        if (mActivityMessenger == null) {
            // Built after bindService but before the connection callback can run, so replyTo is
            // set by the time initServiceMessage uses it.
            mActivityMessenger = new Messenger(handler);
        }

        // Start the service
        Intent intent = new Intent(FileServerActivity.this, WebServerService.class);
        intent.setAction("com.dalteria.myreader.services.action.START_WEB_SERVICE");
        // The service is started as well as bound, so the binding alone does not decide its
        // lifetime; onDestroy sends the matching stop action.
        startService(intent);

        // Posting defers building the dialog until after onCreate returns and the pager exists.
        // The dialog can be cancelled with back but not by touching outside it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                menuDialog = new PopupMenuDialog(FileServerActivity.this).builder();
                menuDialog.setCanceledOnTouchOutside(false);
                menuDialog.setCancelable(true);
                menuDialog.show();
            }
        });

        checkPermission();
    }

    private void checkPermission() {
        // Write and read access are checked separately, and each missing one triggers its own
        // request under IAppConstants.REQUEST_WRITE_EXTERNAL_STORAGE. The toast appears only when
        // the system says a rationale should be shown, which typically follows an earlier denial.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请WRITE_EXTERNAL_STORAGE权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通文件操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]
                    { Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE }, IAppConstants.REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请WRITE_EXTERNAL_STORAGE权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通文件操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]
                    { Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE }, IAppConstants.REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        // On Android 11 and later, all-files access cannot be granted by requestPermissions and
        // has to be enabled on a settings screen, so the dialog offers to open it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            if(!Environment.isExternalStorageManager()){
                new AlertDialog.Builder(this)
                        .setMessage("本程序需要您同意允许访问所有文件权限")
                        .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Android 11 申请MANAGE_EXTERNAL_STORAGE所有文件权限，否则无法读写外置存储上的文件
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                            }
                        }).setNegativeButton("算了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service's onBind returns a Messenger binder; the result is stored and
            // used right away to register this activity.
            mServiceMessenger = new Messenger(service);
            initServiceMessage();
        }

        // Leaves mServiceMessenger set after a disconnect, so later sends would hit the catch in
        // initServiceMessage.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onDestroy() {
        // Stop the service
        Intent intent = new Intent(this, WebServerService.class);
        // Stop is requested through startService with the stop action, and unbinding follows
        // before super.onDestroy.
        intent.setAction("com.dalteria.myreader.services.action.STOP_WEB_SERVICE");
        startService(intent);

        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {
        // Tab order matters: refreshActionBarTitle picks the FAB icon by index, 0 for the first
        // fragment and 1 for the second.
        MyReaderAdapter myReaderAdapter = new MyReaderAdapter(getSupportFragmentManager());
        myReaderAdapter.addFragment(new MySharedFragment(), "我的共享");
        myReaderAdapter.addFragment(new WebSharedFragment(), "在线共享");
        myReaderAdapter.addFragment(new DownloadFragment(), "下载管理");
        viewPager.setAdapter(myReaderAdapter);
    }

    @Override
    public TabLayout setupWithViewPager(ViewPager viewPager) {
        TabLayout tabLayout = super.setupWithViewPager(viewPager);
        if (tabLayout != null && viewPager != null && function_filter != null && function_filter.length()>0) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // all tabs stay visible
            }
        }
        return tabLayout;
    }

    private void initServiceMessage(){
        if(mServiceMessenger==null) return;

        // Taken from Android's message pool. What 17, arg1 2016 and arg2 1 go to the service, and
        // replyTo lets it answer through the handler.
        Message message = Message.obtain();
        if(message==null) return;

        message.what = 17;
        message.arg1 = 2016;
        message.arg2 = 1;
        message.replyTo = mActivityMessenger;
        try {
            if(mServiceMessenger!=null)
                mServiceMessenger.send(message);
        } catch (RemoteException e) {
            // RemoteException means the service's binder is no longer alive; the failure is
            // printed and nothing is retried.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fileserver_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSelectDirectory(String path) {
        // Passes a directory chosen in the file chooser to the selected fragment, if there is one.
        if(getSelectedFragment()!=null)
            getSelectedFragment().onSelectDirectory(path);
    }

    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();

        ViewPager vp = findViewById(R.id.viewpager);
        // getChildCount counts pager views attached right now, not adapter pages, so with one or
        // none attached the FAB is left untouched.
        if (vp==null || vp.getChildCount()<=1) return;

        int currentItem = vp.getCurrentItem();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab == null) return;

        ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        // Only the first two tabs set an icon; on the third the FAB keeps the icon it already had.
        if (currentItem==0) {
            fab.setImageResource(R.drawable.ic_add_96);
        } else if (currentItem==1){
            fab.setImageResource(R.drawable.ic_scan_96);
        }
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.fileserver.RECEIVER";
    }

    @Override
    public boolean appBarAutoCollapse(){
        return true;
    }

    @Override
    protected int getFabGoneDelay(){
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()){
            case R.id.action_orderby:
                // The current order is sent as "0" when key_order is true and as "1" otherwise,
                // together with the stored orderby and filter values and 1024.
                MyAppHelper.openOrderByActivity(this,
                        FileServerActivity.key_order,
                        FileServerActivity.key_orderby,
                        FileServerActivity.key_filter,
                        (PreferencesUtils.getBoolean(getApplicationContext(), FileServerActivity.key_order)?"0":"1"),
                        PreferencesUtils.getString(getApplicationContext(), FileServerActivity.key_orderby),
                        PreferencesUtils.getString(getApplicationContext(), FileServerActivity.key_filter),
                        null,
                        1024);
                return true;
            case R.id.action_export:
                // Opens the system picker for any openable file, with request code 100 for
                // onActivityResult.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE); // 表示返回的文件一定要能够被打开
                startActivityForResult(intent, 100);
                return true;
            case R.id.action_showconn:
                // Reopens the connection dialog from onCreate; nothing happens if the posted
                // runnable has not run yet.
                if (menuDialog!=null){
                    menuDialog.show();
                }
                return true;
            case R.id.action_all_files_access_permission:
                // Below Android 11 there is no separate all-files permission, so a toast replaces
                // the settings dialog.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R){
                    // 如果是Android11以下不需要弹出该授权框
                    Toast.makeText(this, "已获得访问所有文件权限", Toast.LENGTH_SHORT).show();
                    return true;
                }

                new AlertDialog.Builder(this)
                        .setMessage("本程序需要您同意允许访问所有文件权限")
                        .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Android 11 申请MANAGE_EXTERNAL_STORAGE所有文件权限，否则无法读写外置存储上的文件
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivity(intent);
                            }
                        }).setNegativeButton("算了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                return true;
        }

        // Items not matched above, including Home/Up, go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}

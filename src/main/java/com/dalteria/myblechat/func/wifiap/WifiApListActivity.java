package com.dalteria.myblechat.func.wifiap;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.LocationUtils;
import com.dalteria.myblechat.utils.StringUtils;

import java.util.List;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class WifiApListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";

	private String extraText;
	private String targetActivity; // 目标启动Activity
	private Button qrcodeScanButton; // 二维码扫码
	private Button openWifiApButton; // 开启无线热点
	
	// Member fields
	private ArrayAdapter<String> pairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// The whole entry text (name and BSSID) is passed on
			// A row is "SSID\nBSSID": only the SSID names the network; the BSSID is no password.
			String info = ((TextView) v).getText().toString().split("\n")[0];

			// Which branch runs depends on the launch extras. A target class name takes
			// precedence, then a blank extraText returns a result to the caller, and otherwise the
			// entry is forwarded with the shared text.
			if (!StringUtils.isBlank(targetActivity)) {
				try {
					// The class comes from an intent extra at run time. An unknown name throws,
					// and the CrashHandler call below reports it; in that case the activity stays
					// open.
					Class<?> class1 = Class.forName(targetActivity);
					Intent intent = new Intent(WifiApListActivity.this,class1);
					intent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, info);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					CrashHandler.getInstance().handleException(e);
				}
			} else if (StringUtils.isBlank(extraText)) {
				// Create the result Intent and include the selected entry
				Intent intent = new Intent();
				intent.putExtra("EXTRA_TYPE", MyBLEChat.EXTRA_WIFI_CONNECT);
				intent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, info);

				// Set result and finish this Activity
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent(WifiApListActivity.this,MyWifiApActivity.class);
				intent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, info);
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				// This goes through shareFileToBluetooth, which marks the intent as a system share
				// and adds FLAG_ACTIVITY_NEW_TASK.
				shareFileToBluetooth(WifiApListActivity.this, intent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_wifiap_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					doDiscovery();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		scanButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				findViewById(R.id.new_devices).setVisibility(View.VISIBLE);
				return true;
			}
		});

		// 开启无线热点按钮
		openWifiApButton = (Button) findViewById(R.id.button_openwifiap);
		openWifiApButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button toggles the hotspot. When it is on, it is closed and the
				// activity finishes; when it is off, the caller is asked to open it through
				// doOpenWifiAp.
				if (WifiUtils.isWifiApEnabled(getApplicationContext())) {
					WifiUtils.closeWifiAp(getApplicationContext());
					finish();
				} else {
					doOpenWifiAp();
				}
			}
		});

		// 二维码扫码按钮
		qrcodeScanButton = (Button) findViewById(R.id.button_qrcode);
		qrcodeScanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// MyWifiApActivity is started with ScanerCodeActivity as its target class, and
				// this activity then finishes.
				Intent intent = new Intent(getBaseContext(),MyWifiApActivity.class);
				intent.putExtra("EXTRA_TARGET_ACTIVITY", ScanerCodeActivity.class.getName());
				startActivity(intent);
				finish();
			}
		});

		// 从扫码过来的，要指定Class类名
		targetActivity = getIntent().getStringExtra("EXTRA_TARGET_ACTIVITY");

		// 其它APP分享的文件路径过来的，指定文件地址，是要传送到设备的
		extraText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// When no EXTRA_TEXT is given, the file of a shared EXTRA_STREAM URI is used instead; a
		// provider's file without a path is copied into the app's folder.
		if (StringUtils.isBlank(extraText) && getIntent().getExtras() != null) {
			Object streamUri = getIntent().getExtras().get(Intent.EXTRA_STREAM);
			if (streamUri != null) {
				extraText = FileUtils.getPath(this, Uri.parse(streamUri.toString()));
			}
		}
		openWifiApButton.setText(WifiUtils.isWifiApEnabled(getApplicationContext()) ? "关闭无线热点" : "开启无线热点");

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,R.layout.bluetooth_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both actions are registered to the same receiver. It is unregistered in onDestroy, so
		// the two calls must stay paired with that method.
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		Context context = getApplicationContext();
		// 列出所有已经配对上的无线网络
		if (WifiUtils.isWifiApEnabled(context)) {
			// 当前设备已开启无线热点
			WifiInfo info = WifiUtils.getWifiInfo();
			// While the hotspot is on, the single entry lists this device's AP SSID together with
			// the BSSID from the current WifiInfo.
			pairedDevicesArrayAdapter.add(WifiUtils.getApSSID() + '\n'+ info.getBSSID());
		} else if (WifiUtils.isWifiEnabled()) {
			// 无线网络已开启，列出扫描到的无线网络
			List<ScanResult> pairedDevices = WifiUtils.startScan();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
				findViewById(R.id.title_new_devices).setVisibility(View.GONE);
				findViewById(R.id.new_devices).setVisibility(View.GONE);
				// Loop through paired devices
				for (ScanResult pairedDevice : pairedDevices) {
					// Entries whose SSID starts with "左右手_" go to the paired list and all others
					// to the new list. The same rule is repeated in doDiscovery, so a change to
					// the prefix must be made in both places.
					if (pairedDevice.SSID.startsWith("左右手_")) {
						findViewById(R.id.paired_devices).setVisibility(View.VISIBLE);
						pairedDevicesArrayAdapter.add(pairedDevice.SSID+ '\n' + pairedDevice.BSSID);
					} else {
						mNewDevicesArrayAdapter.add(pairedDevice.SSID + '\n' + pairedDevice.BSSID);
					}
				}

				// A placeholder row is added so the list is never empty. Tapping it still passes
				// its text through mDeviceClickListener.
				if (pairedDevicesArrayAdapter.isEmpty()) {
					pairedDevicesArrayAdapter.add("没有已配对设备");
				}
				pairedListView.setAdapter(pairedDevicesArrayAdapter);
			}
		} else {
			// With Wi-Fi off, only a placeholder row is shown. The new-devices list stays empty
			// until a scan runs.
			pairedDevicesArrayAdapter.add("无线网络已关闭，没有已配对设备");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);

		// 关闭定位功能
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (LocationUtils.isEnabled(this)) {
				LocationUtils.stopLocationService(this);
			}
		}
	}

	protected void doOpenWifiAp() {
		// Create the result Intent
		Intent intent = new Intent();
		// The caller is expected to read EXTRA_TYPE to tell opening the hotspot apart from a Wi-Fi
		// connect request. No device address is set here.
		intent.putExtra("EXTRA_TYPE", MyBLEChat.EXTRA_WIFI_OPENAP);

		// Set result and finish this Activity
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void doDiscovery() throws Exception {
		Log.d(TAG, "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle("正在搜索无线网络...");

		// 打开定位服务
		try {
			// Location is turned on from API 23 (M) upward because scan results depend on it
			// there. A failure is reported and the scan carries on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!LocationUtils.isEnabled(this)) {
					LocationUtils.startLocationService(WifiApListActivity.this);
				}
			}
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
		}

		// 打开WIFI
		if (!WifiUtils.isWifiEnabled()) {
			setTitle("正在启用无线网络...");
			WifiUtils.OpenWifi();
		}

		// The lists are cleared and the views reset before every scan, so results from an earlier
		// scan never mix with new ones.
		findViewById(R.id.title_new_devices).setVisibility(View.GONE);
		findViewById(R.id.paired_devices).setVisibility(View.VISIBLE);
		findViewById(R.id.new_devices).setVisibility(View.GONE);

		// The adapters are cleared on the click thread, which the button handler runs as the UI
		// thread, and filled there again once the results are in.
		pairedDevicesArrayAdapter.clear();
		mNewDevicesArrayAdapter.clear();
		final List<ScanResult> firstList = WifiUtils.getScanResults();
		checkSelfPermission();
		// Poll for scan results, up to 60 times every 500 ms
		Schedulers.io().scheduleDirect(() -> {
			List<ScanResult> wifiList = firstList;
			if (wifiList == null || wifiList.size() == 0) {
				// Polls on an io thread: up to 60 tries with a 500 ms sleep each, about 30 s when
				// no results arrive. The first fetch above is not counted among the 60.
				for (int i = 0; i < 60; i++) {
					wifiList = WifiUtils.getScanResults();
					if (wifiList == null || wifiList.size() == 0) {
						SystemClock.sleep(500);
					} else {
						break;
					}
				}
			}

			final List<ScanResult> found = wifiList;
			runOnUiThread(() -> {
				if (found != null && found.size() > 0) {
					findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

					for (ScanResult pairedDevice : found) {
						if (pairedDevice.SSID.startsWith("左右手_")) {
							pairedDevicesArrayAdapter.add(pairedDevice.SSID + '\n'+ pairedDevice.BSSID);
						} else {
							mNewDevicesArrayAdapter.add(pairedDevice.SSID + '\n'+ pairedDevice.BSSID);
						}
					}
				}
				// This title is set even if every poll came back empty.
				setTitle("搜索完毕");
			});
		});

	}

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {			@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = null;

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been listed
				// already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + '\n'+ device.getAddress());
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("请选择要连接的设备");
				// The placeholder is added only when nothing was found, so the list never shows
				// blank after discovery ends.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add("没有可用无线网络!");
				}
			}
		}
	};

	/**
	 * 标记为系统分享后启动指定的Activity
	 * 
	 * @param context
	 * @param its
	 */
	public static void shareFileToBluetooth(Context context, Intent its) {
		// The flag is sent as the string "true", not as a boolean extra, so readers must use
		// getStringExtra.
		its.putExtra("EXTRA_SHARED_FROM_SYSTEM", String.valueOf(true));
		// 由于没有在Activity环境下启动Activity,设置下面的标签

		its.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Because of the NEW_TASK flag above, any Context works here, not only an Activity.
		context.startActivity(its);
	}

	public void checkSelfPermission() {
	}
}

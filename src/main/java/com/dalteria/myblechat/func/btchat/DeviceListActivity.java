/*
 * onCreate fills the paired list from the adapter's bonded devices and registers a receiver for
 * discovery. The scan button runs doDiscovery, which clears the new-device list and restarts
 * discovery. The receiver appends each unpaired device it finds and, when discovery ends, resets
 * the title and adds a placeholder row if none came. Both lists share one click listener, which
 * reads the device back out of the row text. The receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package com.dalteria.myblechat.func.btchat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the paired Bluetooth devices and those that discovery finds. A pick goes back to the
 * caller as RESULT_OK with device_address and device_name, or, when the caller only named an
 * EXTRA_TARGET_ACTIVITY, opens that screen with them.
 */
public class DeviceListActivity extends Activity {
    private ArrayAdapter<String> pairedDevicesArrayAdapter;
    private ArrayAdapter<String> newDevicesArrayAdapter;
    /**
     * Null when the device has no Bluetooth; every use checks for it.
     */
    private BluetoothAdapter bluetoothAdapter;

    private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            // Rows read "name\naddress", for example "Phone\n00:11:22:33:44:55", and the last
            // newline splits them. Placeholder rows have no newline and are ignored.
            int split = info.lastIndexOf('\n');
            if (split < 0) return;
            // Discovery is stopped before the device is handed on.
            if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
            Intent intent = new Intent();
            intent.putExtra(MyBLEChat.EXTRA_DEVICE_NAME, info.substring(0, split));
            intent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, info.substring(split + 1));
            String targetActivity = getIntent().getStringExtra("EXTRA_TARGET_ACTIVITY");
            // getCallingActivity is null when this screen was started without
            // startActivityForResult. Only then, and only with a target class name, is that screen
            // opened, with function_filter passed along.
            if (getCallingActivity() == null && StringUtils.isNotBlank(targetActivity)) {
                try {
                    intent.setClass(DeviceListActivity.this, Class.forName(targetActivity));
                    intent.putExtra("function_filter", getIntent().getStringExtra("function_filter"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // A bad class name is logged, and the screen still finishes with nothing
                    // opened.
                    CrashHandler.getInstance().handleException(e);
                }
            } else {
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are already in the paired list, so only other devices are added.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    newDevicesArrayAdapter.add(device.getName() + '\n' + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setTitle("选择要连接的设备");
                // Sets the idle title and, if nothing was found, adds a placeholder row.
                if (newDevicesArrayAdapter.isEmpty()) newDevicesArrayAdapter.add("没有找到设备");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiap_list);
        // Leaving without a pick, such as by pressing back, returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        // The shared layout's hotspot and QR buttons have no use here.
        findViewById(R.id.button_openwifiap).setVisibility(View.GONE);
        findViewById(R.id.button_qrcode).setVisibility(View.GONE);
        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
            }
        });
        pairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.bluetooth_name);
        newDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.bluetooth_name);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the Bluetooth check, so the unconditional unregister in onDestroy
        // always has a registration to match.
        registerReceiver(receiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            pairedDevicesArrayAdapter.add("蓝牙设备不可用");
            return;
        }
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            pairedDevicesArrayAdapter.add(device.getName() + '\n' + device.getAddress());
        }
        if (pairedDevicesArrayAdapter.isEmpty()) pairedDevicesArrayAdapter.add("没有已配对设备");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    private void doDiscovery() {
        if (bluetoothAdapter == null) return;
        setTitle("正在搜索设备...");
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        newDevicesArrayAdapter.clear();
        // A running discovery is cancelled first, so the new one starts fresh on the cleared list.
        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }
}

/*
 * Turns a menu item selection into an action. handleUrl first matches funcFilter against a
 * fragment class name plus a "#..." suffix to toggle Bluetooth, pick a Bluetooth device, open
 * Bluetooth settings, toggle the Wi-Fi hotspot or list hotspots. If none of these match, a target
 * name beginning with the scanner activity's name starts the scanner for a result. Otherwise it
 * toasts funcName and either runs a local action on MenuManageActivity, chosen by funcFilter, or
 * starts the activity named by targetActivityName. It returns false when the device has no
 * Bluetooth adapter or when no target name is given.
 */
package com.dalteria.myblechat.sendto;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.func.btchat.DeviceListActivity;
import com.dalteria.myblechat.func.btchat.MyBtChatActivity;
import com.dalteria.myblechat.func.btchat.MyBtChatFragment;
import com.dalteria.myblechat.func.wifiap.MyWifiApActivity;
import com.dalteria.myblechat.func.wifiap.MyWifiApFragment;
import com.dalteria.myblechat.func.wifiap.WifiApListActivity;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.services.Service_WifiAp;
import com.dalteria.myblechat.utils.ToastUtils;

public class MenuHandler
{
	/**
	 * Serves as the Context for every Intent, toast and service start, and provides the Bluetooth
	 * PAN methods; it is set once in the constructor.
	 */
	private MenuManageActivity menuActivity;
	public MenuHandler(MenuManageActivity activity)
	{
		menuActivity = activity;
	}
	/**
	 * Returns true when an action was dispatched; funcFilter and targetActivityName may each be
	 * null.
	 */
	public boolean handleUrl(String funcName,String funcFilter,String targetActivityName) throws Exception
	{
		if(funcFilter != null)
		{
			// Filters are compared whole, e.g. MyBtChatFragment's fully qualified name followed by
			// "#connect"; a bare class name matches none of them.
			String btFilter = MyBtChatFragment.class.getName();
			String wifiApFilter = MyWifiApFragment.class.getName();
			boolean isBluetoothPair = funcFilter.equals(btFilter+"#open");
			boolean isBluetoothConnect = funcFilter.equals(btFilter+"#connect");
			boolean isBluetoothPreference = funcFilter.equals(btFilter+"#settings");
			boolean isWifiApOpen = funcFilter.equals(wifiApFilter+"#openAp");
			boolean isWifiApConnect = funcFilter.equals(wifiApFilter+"#connect");
			//开启/关闭蓝牙
			if(isBluetoothPair)
			{
				BluetoothAdapter mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
				// If the adapter is null, then Bluetooth is not supported
        		if (mBluetoothAdapter == null)
        		{
        			// With no adapter there is nothing to toggle, so the caller gets false.
        			return false;
            	}
        		if (!mBluetoothAdapter.isEnabled()) 
        		{
        			ToastUtils.show(menuActivity, "正在开启蓝牙...");
        			// enable() and disable() only request the change, so true is returned before
        			// the radio has actually switched.
        			mBluetoothAdapter.enable();
				} 
        		else
        		{
        			mBluetoothAdapter.disable();
        		}
        		return true;
			}
			//蓝牙配对
			else if(isBluetoothConnect)
			{
				Intent desktopIntent = new Intent(menuActivity, DeviceListActivity.class);
				// DeviceListActivity receives the chat activity's class name and the original
				// filter as extras.
				desktopIntent.putExtra("EXTRA_TARGET_ACTIVITY", String.valueOf(MyBtChatActivity.class.getName()));
				desktopIntent.putExtra("function_filter", funcFilter);
				// REORDER_TO_FRONT brings an existing DeviceListActivity forward instead of
				// stacking a new copy.
				desktopIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				menuActivity.startActivity(desktopIntent);
				return true;
			}
			//系统蓝牙设置
			else if(isBluetoothPreference)
			{
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				menuActivity.startActivity(intent);
				return true;
			}
			//开启/关闭热点
			else if(isWifiApOpen)
			{
				//是否需要关闭Wifi连接，然后开启热点
				if( WifiUtils.isWifiEnabled() ) WifiUtils.closeWifi();
				//是否打开了Wifi热点
				if( WifiUtils.isWifiApEnabled( menuActivity.getApplicationContext() ) )
				{
					// The Wi-Fi client has already been switched off above; if the hotspot is on,
					// this branch turns it off, so the same menu item acts as a toggle.
					ToastUtils.show(menuActivity, "正在关闭热点:"+WifiUtils.getApSSID());
		    		WifiUtils.closeWifiAp( menuActivity.getApplicationContext() );
		    		//通知WifiAp接收器
		            Intent apIntent = new Intent("com.dalteria.myblechat.func.wifiap.RECEIVER", null, menuActivity, Service_WifiAp.class);
		            // The Intent names Service_WifiAp explicitly, and user_oper tells it whether
		            // the hotspot was stopped or started.
		            apIntent.putExtra("user_oper", "stop");
		            menuActivity.startService( apIntent );
				}
				else
				{
					// The SSID is a fixed prefix plus Build.MODEL, so it changes with the device
					// model.
					String apName = "左右手_"+Build.MODEL;
					ToastUtils.show(menuActivity, "正在开启热点:"+apName);
		    		WifiUtils.startWifiAp(menuActivity.getApplicationContext(), apName, "myblechat", null);
		    		//通知WifiAp接收器
		    		Intent apIntent = new Intent("com.dalteria.myblechat.func.wifiap.RECEIVER", null, menuActivity, Service_WifiAp.class);
		            apIntent.putExtra("user_oper", "start");
		            menuActivity.startService( apIntent );
				}
				return true;
			}
			else if(funcFilter.equals(wifiApFilter+"#openAp") && WifiUtils.isWifiApEnabled( menuActivity.getApplicationContext() ))
			{
				ToastUtils.show(menuActivity, "正在关闭热点:"+WifiUtils.getApSSID());
	    		WifiUtils.closeWifiAp( menuActivity.getApplicationContext() );
	    		//通知WifiAp接收器
	            Intent apIntent = new Intent("com.dalteria.myblechat.func.wifiap.RECEIVER", null, menuActivity, Service_WifiAp.class);
	            apIntent.putExtra("user_oper", "stop");
	            menuActivity.startService( apIntent );
				return true;
			}
			//热点连接
			else if(isWifiApConnect)
			{
				// The hotspot list receives both the menu's class name and MyWifiApActivity's
				// class name as extras.
				Intent desktopIntent = new Intent(menuActivity, WifiApListActivity.class);
				desktopIntent.putExtra("EXTRA_SOURCE_ACTIVITY", MenuManageActivity.class.getName());
				desktopIntent.putExtra("EXTRA_TARGET_ACTIVITY", MyWifiApActivity.class.getName());
				desktopIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				menuActivity.startActivity(desktopIntent);
				return true;
			}
		}
		// This is reached when funcFilter is null or matched no case above; startsWith lets the
		// target name carry extra text after the scanner's class name.
		if( targetActivityName != null && targetActivityName.startsWith(ScanerCodeActivity.class.getName()) )
		{
			//将返回的数据直接丢给当前menuActivity处理
			Intent desktopIntent = new Intent(menuActivity, ScanerCodeActivity.class);
			// The launching activity's runtime class name is passed, which may be a subclass of
			// MenuManageActivity.
			desktopIntent.putExtra("EXTRA_SOURCE_ACTIVITY", menuActivity.getClass().getName());
			desktopIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// REQUEST_CODE_SCAN_QRCODE identifies the scanner result when it returns to menuActivity.
			menuActivity.startActivityForResult(desktopIntent, MyBLEChat.REQUEST_CODE_SCAN_QRCODE);
			return true;
		}
		
		// From here on funcName is always toasted, even for "defaultmenu", which does nothing
		// else.
		ToastUtils.show(menuActivity, funcName);
		if(targetActivityName != null && targetActivityName.equals(MenuManageActivity.class.getName()))
		{
			// Matching ignores case; a null funcFilter matches no branch here, yet the method
			// still returns true.
			if( "openpan".equalsIgnoreCase(funcFilter)  )
			{
				menuActivity.openBluetoothPAN();
			}
			else if( "closepan".equalsIgnoreCase(funcFilter)  )
			{
				menuActivity.closeBluetoothPAN();
			}
			else if( "usbhotspot".equalsIgnoreCase(funcFilter)  )
			{
				//USB共享
				Intent intent = new Intent();
				// The system tethering screen is opened by its explicit component name;
				// startActivity throws ActivityNotFoundException if the device has no such
				// component.
				intent.setComponent(new ComponentName("com.android.settings","com.android.settings.TetherSettings"));
				menuActivity.startActivity(intent);
			}
			else if( "defaultmenu".equalsIgnoreCase(funcFilter) )
			{
				
			}
			else if( "setUsbTethering".equalsIgnoreCase(funcFilter) )
			{
				WifiUtils.setUsbTethering(menuActivity);
			}
		}
		//打开目标界面
		else if(targetActivityName != null && targetActivityName.length()>0)
		{
			// Class.forName loads the target by name, and an unknown name throws
			// ClassNotFoundException out of handleUrl.
			Intent desktopIntent = new Intent(menuActivity, Class.forName(targetActivityName));
			desktopIntent.putExtra("function_name", funcName);
			desktopIntent.putExtra("function_filter", funcFilter);
			if((MyWifiApFragment.class.getName()+"#openAp").equals(funcFilter))
				desktopIntent.putExtra("is_server_side", true);
			desktopIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			menuActivity.startActivity(desktopIntent);
		}
		else
		{
			// Neither a known filter nor a usable target name was given, so nothing was started.
			return false;
		}
		return true;
	}
}

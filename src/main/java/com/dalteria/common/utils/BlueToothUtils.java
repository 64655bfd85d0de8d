/*
 * Bluetooth helpers that reach hidden platform APIs through reflection. They toggle and query PAN
 * tethering on a BluetoothPan object supplied by the caller, list bonded device addresses by name,
 * and read the local adapter address. The tethering methods let reflection errors propagate to the
 * caller, while getBtAddressByReflection catches them and falls back to the public adapter call.
 */
package com.dalteria.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalteria.myblechat.app.LogHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/** 蓝牙工具类.*/
public class BlueToothUtils {

	/**
	 * 设置蓝牙网络共享
	 * 
	 * @param classBtPan
	 * @param isEnable
	 * @return
	 * @throws Exception
	 */
	public static boolean setBluetoothTethering(Object classBtPan, boolean isEnable)
			throws Exception {

		// classBtPan must be an instance of android.bluetooth.BluetoothPan. The state is read
		// before the change only for logging, and the result is the state read back after the
		// call, not the requested value.
		if (classBtPan != null) {
			Class<?> adapterClass = Class.forName("android.bluetooth.BluetoothPan");
			Method method = adapterClass.getMethod("isTetheringOn");
			method.setAccessible(true);
			Object temp = method.invoke(classBtPan);
			LogHandler.getInstance().debug("蓝牙共享网络是否开启:" + temp);
			
			method = adapterClass.getMethod("setBluetoothTethering", boolean.class);
			method.setAccessible(true);
			method.invoke(classBtPan, isEnable);
			temp = adapterClass.getMethod("isTetheringOn").invoke(classBtPan);
			LogHandler.getInstance().debug("蓝牙共享网络是否开启:" + temp);
			return "true".equals(String.valueOf(temp));
		}
		return false;
	}
	
	/**
	 * is bluetooth tech start.
	 * @param classBtPan
	 * @return
	 * @throws Exception
	 */
	public static boolean isBluetoothTechering(Object classBtPan)
			throws Exception {
		if (classBtPan != null) {
			Class<?> adapterClass = Class.forName("android.bluetooth.BluetoothPan");
			Object temp = adapterClass.getMethod("isTetheringOn").invoke(classBtPan);
			LogHandler.getInstance().debug("蓝牙共享网络是否开启:" + temp);
			return "true".equals(String.valueOf(temp));
		}
		return false;
	}
	
	/**
	 * Returns the addresses of bonded devices whose name equals the argument; several devices can
	 * share a name, and mac must not be null because equals is called on it.
	 */
	public static ArrayList<String> getBoundedDeviceName(String mac){
		ArrayList<String> strDevice = new ArrayList<String>();
		BluetoothAdapter blueToothAdapter ;
		Set<BluetoothDevice> devices;
		
		blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
		devices = blueToothAdapter.getBondedDevices();
		for (BluetoothDevice bd : devices) {
			if (mac.equals(bd.getName()))
				strDevice.add(bd.getAddress());
		}
		return  strDevice;
	}
	
	/**
	 * 通过反射获取蓝牙mac
	 * @return
	 */
	public static String getBtAddressByReflection() {
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    Field field=null;
	    Object bluetoothManagerService=null;

	    try {
			// mService is a private field of BluetoothAdapter, and its getAddress method is looked
			// up on the runtime class; a null service returns null instead of falling back.
			field=BluetoothAdapter.class.getDeclaredField("mService");
		 
			field.setAccessible(true);
	    	bluetoothManagerService=field.get(bluetoothAdapter);

	    	if (bluetoothManagerService == null) {
	    		return null;
	    	}
	    	Method getAddress = bluetoothManagerService.getClass().getMethod("getAddress");
	    	if (getAddress != null){
	    		Object address = getAddress.invoke(bluetoothManagerService);
	    		if (address != null) {
	    			return address.toString();
	    		}
	    	}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}     
	    // When reflection fails, falls back to the adapter's own address.
	    return bluetoothAdapter.getAddress();
	}
}

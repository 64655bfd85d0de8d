/*
 * Bluetooth helpers: two methods drive the hidden BluetoothPan class through reflection on a pan
 * object passed in as a plain Object, and a third lists the MAC addresses of bonded devices with a
 * given name. Any reflective lookup or invocation failure propagates to the caller as an
 * exception. A null pan returns false without touching reflection. The tethering state is judged
 * by comparing the string form of the invoked result with "true".
 */
package com.dalteria.myblechat.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalteria.myblechat.app.LogHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * @description 蓝牙相关工具类
 */
public class BlueToothUtils {
    /**
     * 开启和关闭蓝牙共享网络
     *
     * @param pan    BluetoothPan
     * @param enable true or false
     * @throws Exception e
     */
    public static boolean setBluetoothTethering(Object pan, boolean enable) throws Exception {
        if (pan != null) {
            Class<?> clazz = Class.forName("android.bluetooth.BluetoothPan");
            Method m = clazz.getMethod("isTetheringOn");
            m.setAccessible(true);
            Object o = m.invoke(pan);
            LogHandler.getInstance().debug("蓝牙共享网络是否开启:" + o);
            Method connectMethod = clazz.getMethod("setBluetoothTethering", Boolean.TYPE);
            connectMethod.setAccessible(true);
            connectMethod.invoke(pan, enable);

            // The state is read again after the setter, so the return value reflects what
            // isTetheringOn reports afterwards, not the value that was requested.
            o = clazz.getMethod("isTetheringOn").invoke(pan);
            LogHandler.getInstance().debug("蓝牙共享网络是否开启:" + o);
            // String.valueOf turns a Boolean true into "true". A null result or any other value
            // yields false.
            return "true".equals(String.valueOf(o));
        }
        return false;
    }

    /**
     * 是否开启蓝牙共享网络
     *
     * @param pan BluetoothPan
     * @throws Exception e
     */
    public static boolean isBluetoothTechering(Object pan) throws Exception {
        if (pan != null) {
            Method m2 = Class.forName("android.bluetooth.BluetoothPan").getMethod("isTetheringOn");
            Object o = m2.invoke(pan);
            LogHandler.getInstance().debug("蓝牙共享网络是否开启:" + o);
            return "true".equals(String.valueOf(o));
        }
        return false;
    }

    /**
     * 获取已配对的设备MAC地址
     *
     * @param name 蓝牙名称
     * @return MAC地址集合
     */
    public static ArrayList<String> getBoundedDeviceName(String name) {
        ArrayList<String> mList = new ArrayList<>();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            // Matching is exact and case-sensitive. Every bonded device with that name adds its
            // address, so the list can be empty or hold several entries.
            if (name.equals(device.getName())) {
                mList.add(device.getAddress());
            }
        }

        return mList;
    }

}

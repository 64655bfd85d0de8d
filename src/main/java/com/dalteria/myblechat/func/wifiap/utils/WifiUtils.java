/*
 * Static helpers for Wi-Fi and hotspot control, built on WifiManager and ConnectivityManager, with
 * hidden platform methods reached by reflection. When no Context is passed, the application
 * context is found reflectively through ActivityThread.currentApplication. Two static fields carry
 * hotspot state between calls: startWifiAp fills apConfiguration, and also reservation on the
 * local-only path. isWifiApEnabled and getWifiApConfiguration consult these fields before asking
 * the platform, and closeWifiAp clears both. Addresses come from the platform as ints, and intToIp
 * turns them into dotted text.
 */
package com.dalteria.myblechat.func.wifiap.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.func.wifiap.oreo.MyOnStartTetheringCallback;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Wi-Fi and hotspot through the platform's WifiManager and ConnectivityManager. The calls without
 * a Context use the application's.
 */
public class WifiUtils {
    /**
     * Chooses the key setup in connectWifi; any value other than NOPASS and WEP, INVALID included,
     * is treated as WPA.
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    /** The hotspot that this app opened last, while the platform reports none. */
    private static WifiConfiguration apConfiguration;
    /**
     * Held while a local-only hotspot runs, and closing it stops the hotspot. While it is set,
     * isWifiApEnabled reports true.
     */
    private static WifiManager.LocalOnlyHotspotReservation reservation;

    private static Context app() {
        try {
            // Any reflection failure surfaces as an IllegalStateException, so every helper without
            // a Context parameter can throw it.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static WifiManager wifi(Context context) {
        // The manager is always fetched through the application context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiManager wifi() {
        return wifi(app());
    }

    public static boolean isWifiEnabled() {
        return wifi().isWifiEnabled();
    }

    public static void OpenWifi() {
        wifi().setWifiEnabled(true);
    }

    public static void closeWifi() {
        wifi().setWifiEnabled(false);
    }

    public static WifiInfo getWifiInfo() {
        return wifi().getConnectionInfo();
    }

    public static boolean isWifiConnect() {
        return getWifiConnectState(app()) == NetworkInfo.State.CONNECTED;
    }

    public static NetworkInfo.State getWifiConnectState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Missing Wi-Fi network info counts as DISCONNECTED.
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }

    public static String getSSID() {
        WifiInfo info = getWifiInfo();
        return info == null ? "" : info.getSSID();
    }

    public static String getMacAddress() {
        WifiInfo info = getWifiInfo();
        return info == null ? "" : info.getMacAddress();
    }

    /** This device's address on the Wi-Fi it joined. */
    public static String getWifiIp(Context context) {
        WifiInfo info = wifi(context).getConnectionInfo();
        // With no connection info the address is 0, which reads as 0.0.0.0.
        return intToIp(info == null ? 0 : info.getIpAddress());
    }

    /** This device's address: the hotspot's own while it is open, else the Wi-Fi one. */
    public static String getLocalIPAddress() {
        return getMyServiceIP(app());
    }

    public static String getMyServiceIP(Context context) {
        return isWifiApEnabled(context) ? getWifiApIPAddress(context) : getWifiIp(context);
    }

    /** The gateway of the joined Wi-Fi: the hotspot's address when this device joined one. */
    public static String getServerIPAddress() {
        DhcpInfo dhcp = wifi().getDhcpInfo();
        return intToIp(dhcp == null ? 0 : dhcp.gateway);
    }

    public static String getBroadcastAddress() {
        DhcpInfo dhcp = wifi().getDhcpInfo();
        // Without DHCP data or a netmask, the all-ones broadcast address is used.
        if (dhcp == null || dhcp.netmask == 0) return "255.255.255.255";
        return intToIp((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }

    /** The address of the hotspot's interface, or the Wi-Fi one when no such interface is up. */
    public static String getWifiApIPAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                // Interfaces that are down, or whose names start with none of ap, swlan and wlan,
                // are skipped. The first non-loopback IPv4 address found wins.
                if (!nif.isUp() || !(name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("wlan"))) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // A failure to enumerate interfaces is logged and falls through to the Wi-Fi address.
            CrashHandler.getInstance().handleException(e);
        }
        return getWifiIp(context);
    }

    public static boolean isWifiApEnabled(Context context) {
        // A held local-only reservation counts as on. Otherwise the hidden isWifiApEnabled is
        // called, and any failure reads as off.
        if (reservation != null) return true;
        try {
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifi(context));
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getApSSID() {
        WifiConfiguration config = getWifiApConfiguration();
        return config == null || config.SSID == null ? "" : config.SSID;
    }

    public static WifiConfiguration getWifiApConfiguration() {
        // The hotspot this class started takes precedence. Otherwise the hidden getter is tried,
        // giving null on any failure.
        if (apConfiguration != null) return apConfiguration;
        try {
            return (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(wifi());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens the hotspot. The handler gets 203 once it is on, or 207 with the WifiConfiguration when
     * the platform chose its name and password (a local-only hotspot, Android 8 and newer).
     */
    public static void startWifiAp(Context context, String ssid, String password, final Handler handler) {
        final WifiManager manager = wifi(context);
        // Wi-Fi is switched off first when it is on, before either hotspot path runs.
        if (manager.isWifiEnabled()) manager.setWifiEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final MyOnStartTetheringCallback callback = new MyOnStartTetheringCallback() {
                @Override
                public void onTetheringStarted() {
                    // onStarted fills apConfiguration before this callback runs, so message 207
                    // carries the platform's network.
                    if (handler != null) handler.obtainMessage(207, apConfiguration).sendToTarget();
                }

                @Override
                public void onTetheringFailed() {
                    // Clearing it lets getWifiApConfiguration fall back to asking the platform.
                    apConfiguration = null;
                }
            };
            try {
                startLocalOnlyHotspot(manager, callback, handler);
            } catch (RuntimeException e) {
                CrashHandler.getInstance().handleException(e);
                // A synchronous failure takes the same path as a reported one.
                callback.onTetheringFailed();
            }
            return;
        }
        // Here the given ssid and password form a WPA_PSK configuration for the hidden
        // setWifiApEnabled. Only when that call returns true is the configuration kept and 203
        // sent.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        try {
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            if ((Boolean) method.invoke(manager, config, true)) {
                apConfiguration = config;
                if (handler != null) Message.obtain(handler, 203).sendToTarget();
            }
        } catch (Throwable t) {
            // Reflection failures are logged, and the handler then gets no message.
            CrashHandler.getInstance().handleException(t);
        }
    }

    /** Android 8 and newer: the platform names the hotspot and its password. */
    private static void startLocalOnlyHotspot(WifiManager manager, final MyOnStartTetheringCallback callback, Handler handler) {
        // The platform delivers the callbacks below on the given handler.
        manager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
            @Override
            public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                reservation = started;
                // Newer platforms may give no WifiConfiguration. The name and passphrase are then
                // copied from getSoftApConfiguration into a new one, so callers see the same type.
                apConfiguration = started.getWifiConfiguration();
                if (apConfiguration == null) {
                    apConfiguration = new WifiConfiguration();
                    apConfiguration.SSID = started.getSoftApConfiguration().getSsid();
                    apConfiguration.preSharedKey = started.getSoftApConfiguration().getPassphrase();
                }
                callback.onTetheringStarted();
            }

            @Override
            public void onFailed(int reason) {
                callback.onTetheringFailed();
            }
        }, handler);
    }

    public static void closeWifiAp(Context context) {
        // The local-only hotspot is stopped by closing its reservation. Otherwise the hidden
        // setWifiApEnabled is called with false.
        if (reservation != null) {
            reservation.close();
            reservation = null;
        } else {
            try {
                WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                        .invoke(wifi(context), null, false);
            } catch (Throwable t) {
                CrashHandler.getInstance().handleException(t);
            }
        }
        // Cleared on both paths, so later queries go to the platform.
        apConfiguration = null;
    }

    public static List<ScanResult> startScan() {
        // Results are read right after the scan is requested, so they may still come from the
        // previous scan.
        wifi().startScan();
        return getScanResults();
    }

    public static List<ScanResult> getScanResults() {
        return wifi().getScanResults();
    }

    /** Joins a network; true when the platform took it. */
    public static boolean connectWifi(Context context, String ssid, String password, WifiCipherType type) {
        WifiManager manager = wifi(context);
        if (!manager.isWifiEnabled()) manager.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        // The SSID and keys are set in double quotes, the form WifiConfiguration expects for
        // plain-text values rather than hex.
        config.SSID = "\"" + ssid + "\"";
        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == WifiCipherType.WIFICIPHER_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // WEP uses key slot 0 with no key management.
            config.wepTxKeyIndex = 0;
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int networkId = manager.addNetwork(config);
        // addNetwork returns -1 on refusal. enableNetwork with true also makes the platform drop
        // other networks in favour of this one.
        return networkId != -1 && manager.enableNetwork(networkId, true);
    }

    /** Turns USB tethering on, or opens the tethering settings where the platform refuses. */
    public static void setUsbTethering(Activity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager.class.getMethod("setUsbTethering", boolean.class).invoke(cm, true);
        } catch (Throwable t) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
            activity.startActivity(intent);
        }
    }

    /**
     * Reads the int lowest byte first: 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}

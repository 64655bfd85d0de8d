package com.dalteria.myblechat.func.near;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dalteria.myblechat.R;
import com.dalteria.myblechat.ext.AbstractMainActivity;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;

public class NearUserActivity extends AbstractMainActivity {

    public static final String TAG = "NearPhoneActivity";

    private NearUserFragment fragment;

    @Override
    public Fragment getContentFragment() {
        fragment = new NearUserFragment();
        return fragment;
    }

    @Override
    public void afterCreate(Bundle savedInstanceState) {
        // function_filter is expected as "prefix#action"; only the part after the first '#' is
        // used, and a value with no '#' does nothing.
        if(function_filter!=null && function_filter.split("#").length > 1){
            String ff = function_filter.split("#")[1];

            if("open".equals(ff)){
                WifiUtils.OpenWifi();
                // These actions run without showing the list and close the activity straight away.
                this.finish();
            }else if("close".equals(ff)){
                WifiUtils.closeWifi();
                this.finish();
            } else if("settings".equals(ff)){
                Intent wifiSettingsIntent = new Intent();
                wifiSettingsIntent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // Starts the settings screen in a new task, so it stays open after this activity
                // finishes.
                wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(wifiSettingsIntent);
                this.finish();
            }
        }
    }

    @Override
    public String getActionBarSubTitle() {
        // The local IP is shown only when Wi-Fi is both enabled and connected.
        if(WifiUtils.isWifiEnabled()&&WifiUtils.isWifiConnect()){
            return WifiUtils.getLocalIPAddress();
        }else{
            return "未连接";
        }
    }

    @Override
    public String getActionBarTitle() {
        return "左右手[附近手机]";
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

}

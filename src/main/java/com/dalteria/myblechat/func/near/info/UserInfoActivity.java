/*
 * Shows a user's name, IP, MAC and Wi-Fi name, all taken from the launching intent's extras, and
 * draws a QR code from them. onCreate binds the four text fields and fills them from extras keyed
 * by NearUserBean constants. It then encodes the SSID of the current WifiInfo, together with the
 * name, IP and MAC extras, as CSV in the QR image. The buttons copy the field values to the
 * clipboard, clear the name, cancel, or save the name to the pref_username preference and finish.
 */
package com.dalteria.myblechat.func.near.info;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.rxtools.view.RxQRCode;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.func.near.bean.NearUserBean;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends AppCompatActivity {

    private MyTextInputLayout mt_user;
    private MyTextInputLayout mt_ip;
    private MyTextInputLayout mt_mac;
    private MyTextInputLayout mt_wifi;
    private ImageView qrcode_image;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("输入要离线的网址");
        // With readAgain set to false, the preference defaults are written only if they have not
        // been applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_near_userinfo);
        qrcode_image = findViewById(R.id.qrcode_image);
        mt_user = findViewById(R.id.mti_username);
        mt_ip = findViewById(R.id.mti_ip);
        mt_mac = findViewById(R.id.mti_mac);
        mt_wifi = findViewById(R.id.mti_wifi);
        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with a Bundle holding these keys.
        String userName = getIntent().getExtras().getString(NearUserBean.USERNAME);
        String ip = getIntent().getExtras().getString(NearUserBean.SERVER_IP);
        String mac = getIntent().getExtras().getString(NearUserBean.SERVER_MAC);
        String wifiName = getIntent().getExtras().getString(NearUserBean.WIFI);
        mt_user.setText(userName);
        mt_ip.setText(ip);
        mt_mac.setText(mac);
        mt_wifi.setText(wifiName);
        // The QR code takes its SSID from the current WifiInfo, not from the WIFI extra shown in
        // mt_wifi.
        buildQRCode(WifiUtils.getWifiInfo(), qrcode_image);
    }

    /**
     * Builds a CSV map with TYPE fixed to "near" and draws it as a 600-pixel black-on-white code.
     * It reads the original extras, so edits made in the text fields do not change the code.
     */
    private void buildQRCode(WifiInfo wifiInfo, ImageView imageView) {
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "near");
        map.put("SSID", wifiInfo.getSSID());
        map.put("USERNAME", getIntent().getExtras().getString(NearUserBean.USERNAME));
        map.put("IP", getIntent().getExtras().getString(NearUserBean.SERVER_IP));
        map.put("MAC", getIntent().getExtras().getString(NearUserBean.SERVER_MAC));
        RxQRCode.builder(CsvUtil.mapToCsv(map))
                .backColor(ContextCompat.getColor(this, android.R.color.white))
                .codeColor(ContextCompat.getColor(this, android.R.color.black))
                .codeSide(600)
                .into(imageView);
    }

    public void cancelButtonClick(View view) {
        MyBLEChatHelper.cancelFinish(this, getIntent());
    }

    public void pasteButtonClick(View view) {
        // Copies the fields' current values, including any edits, as four labeled lines.
        MyBLEChatHelper.copyToClipboard(this, new StringBuffer()
                .append("用户名:").append(mt_user.getValue()).append("\n")
                .append("IP地址:").append(mt_ip.getValue()).append("\n")
                .append("MAC地址:").append(mt_mac.getValue()).append("\n")
                .append("WIFI名称:").append(mt_wifi.getValue())
                .toString());
        ToastUtils.show(this, "复制到剪贴板中");
    }

    public void okButtonClick(View view) {
        // Saves only the user name. Edits to the IP, MAC and Wi-Fi fields are not stored here. The
        // result code passed on is 0.
        PreferencesUtils.putString(this, "pref_username", mt_user.getValue());
        MyBLEChatHelper.okFinish(this, getIntent(), 0);
    }

    public void clearButtonClick(View view) {
        // Clears only the name field.
        mt_user.setText("");
    }

    public static String lineSeparator() {
        // Returns the platform's line separator from the system properties.
        return System.getProperty("line.separator");
    }


}

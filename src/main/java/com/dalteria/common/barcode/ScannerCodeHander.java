/*
 * Splits a decoded zxing result's text into a key-value map, reads Wi-Fi fields when its type is
 * "wifiap", and compares the format with QR_CODE and EAN_13. It returns false on every path.
 */
package com.dalteria.common.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dalteria.common.csv.CsvUtil;

import java.util.Map;

public class ScannerCodeHander {
    public static boolean handle(Context context, Result result){
        BarcodeFormat type = result.getBarcodeFormat();
        String text = result.getText();

        Map<String, String> map = CsvUtil.csvToMap(text);
        // The constant comes first, so a missing "type" key just fails the test.
        if("wifiap".equals(map.get("type"))){
            String SSID = map.get("SSID");
            String preSharedKey = map.get("preSharedKey");
            String networkId = map.get("networkId");
        }

        if (BarcodeFormat.QR_CODE.equals(type)) {

        }
        if (BarcodeFormat.EAN_13.equals(type)) {

        }

        return false;
    }
}

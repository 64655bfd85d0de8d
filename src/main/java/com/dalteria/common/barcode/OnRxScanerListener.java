package com.dalteria.common.barcode;

import com.google.zxing.Result;

/**
 * Callbacks for a scan, keyed by the barcode format name.
 */
public interface OnRxScanerListener {
    /**
     * the success callback
     * @param type the scan type eg.{@link com.google.zxing.BarcodeFormat#QR_CODE,EAN_13...}
     * @param result the scan result
     */
    void onSuccess(String type, Result result);

    /**
     * the fail callback
     */
    void onFail(String type, String message);
}

package com.dalteria.common.app.zxing.utils;

import java.util.Base64;

public class Base64Utils {

    /** Decodes Base64, line breaks in it allowed. */
    public static byte[] decodeBase64(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}

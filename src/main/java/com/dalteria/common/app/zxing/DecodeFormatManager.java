/*
 * Builds a shared, read-only hint map for QR-only decoding, once, when the class loads.
 */
package com.dalteria.common.app.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decode hints for the capture screen.
 */
public final class DecodeFormatManager {
    /** QR codes only, text in UTF-8, trying harder. */
    public static final Map<DecodeHintType, Object> QR_CODE_HINTS;

    static {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Read-only because every caller shares the map; a put on it throws
        // UnsupportedOperationException.
        QR_CODE_HINTS = Collections.unmodifiableMap(hints);
    }
}

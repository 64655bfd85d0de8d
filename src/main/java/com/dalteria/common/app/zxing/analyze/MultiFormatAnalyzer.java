/*
 * Decodes a planar YUV frame with one zxing reader. It tries the centred scan square first, and
 * the whole frame only when that fails and the config allows it.
 */
package com.dalteria.common.app.zxing.analyze;

import com.dalteria.common.app.zxing.DecodeConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes a camera frame (planar YUV) with zxing as its DecodeConfig says: the whole frame when
 * full-area scanning is on and the scan area finds nothing.
 */
public class MultiFormatAnalyzer {
    private final DecodeConfig config;
    private final MultiFormatReader reader = new MultiFormatReader();

    public MultiFormatAnalyzer(DecodeConfig config) {
        this.config = config;
        reader.setHints(config.getHints());
    }

    /** The code in the frame, or null. */
    public Result analyze(byte[] data, int width, int height) {
        // For a 640x480 frame at ratio 0.8: side 384, left (640-384)/2 = 128, top (480-384)/2 =
        // 48.
        int side = (int) (Math.min(width, height) * config.getAreaRectRatio());
        // Clamping keeps the square inside the frame: a horizontal offset of 200 gives 328, cut to
        // 640-384 = 256.
        int left = clamp((width - side) / 2 + config.getAreaRectHorizontalOffset(), width - side);
        int top = clamp((height - side) / 2 + config.getAreaRectVerticalOffset(), height - side);
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, left, top, side, side, false));
        if (result == null && config.isFullAreaScan()) {
            result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        }
        return result;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private Result decode(LuminanceSource source) {
        // Any ReaderException, whether no code was found or a checksum failed, yields null; reset
        // clears the reader's state after every attempt so the next frame starts fresh.
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}

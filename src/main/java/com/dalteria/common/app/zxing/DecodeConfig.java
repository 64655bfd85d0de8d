/*
 * Holds the settings MultiFormatAnalyzer reads: zxing hints, a whole-frame fallback flag, and the
 * size and offsets of the scan square; setters return this so calls chain.
 */
package com.dalteria.common.app.zxing;

import com.google.zxing.DecodeHintType;

import java.util.Map;

/**
 * What the analyzer decodes: its hints, and either the whole frame or a centred square whose side
 * is areaRectRatio of the frame's shorter side, moved by the offsets.
 */
public class DecodeConfig {
    /**
     * Read once, when the analyzer is built; changing them afterwards does not reach its reader.
     */
    private Map<DecodeHintType, Object> hints;
    private boolean fullAreaScan;
    /**
     * Default 0.8: a 640x480 frame gives a 384-pixel square.
     */
    private float areaRectRatio = 0.8f;
    /**
     * Pixels added to the centred position; the analyzer clamps the result so the square stays in
     * the frame.
     */
    private int areaRectVerticalOffset;
    private int areaRectHorizontalOffset;

    public DecodeConfig setHints(Map<DecodeHintType, Object> hints) {
        this.hints = hints;
        return this;
    }

    public Map<DecodeHintType, Object> getHints() {
        return hints;
    }

    public DecodeConfig setFullAreaScan(boolean fullAreaScan) {
        this.fullAreaScan = fullAreaScan;
        return this;
    }

    public boolean isFullAreaScan() {
        return fullAreaScan;
    }

    public DecodeConfig setAreaRectRatio(float areaRectRatio) {
        this.areaRectRatio = areaRectRatio;
        return this;
    }

    public float getAreaRectRatio() {
        return areaRectRatio;
    }

    public DecodeConfig setAreaRectVerticalOffset(int offset) {
        this.areaRectVerticalOffset = offset;
        return this;
    }

    public int getAreaRectVerticalOffset() {
        return areaRectVerticalOffset;
    }

    public DecodeConfig setAreaRectHorizontalOffset(int offset) {
        this.areaRectHorizontalOffset = offset;
        return this;
    }

    public int getAreaRectHorizontalOffset() {
        return areaRectHorizontalOffset;
    }
}

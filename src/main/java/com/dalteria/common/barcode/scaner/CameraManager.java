package com.dalteria.common.barcode.scaner;

/**
 * The scanner's view of the camera frames: which part of a frame is decoded.
 */
public final class CameraManager {
    private static final CameraManager instance = new CameraManager();

    public static CameraManager get() {
        return instance;
    }

    /** The whole frame: the code may stand anywhere in the preview. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height);
    }
}

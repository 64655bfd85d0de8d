/*
 * Wraps ThumbnailUtils: one method builds a micro-size thumbnail from a video file path, and the
 * other scales and center-crops an existing bitmap to the given width and height.
 */
package com.dalteria.common.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class ScreenshotUtils {



    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }
}

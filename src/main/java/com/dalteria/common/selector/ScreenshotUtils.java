/*
 * Static wrappers over ThumbnailUtils: one makes a micro-kind thumbnail from a video file path,
 * the other crops and scales a bitmap to a given width and height.
 */
package com.dalteria.common.selector;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class ScreenshotUtils {
    /// 获取视频文件的缩略图
    public static Bitmap createVideoThumbnail(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    /**
     * 调整获取出来的略缩图
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }
}

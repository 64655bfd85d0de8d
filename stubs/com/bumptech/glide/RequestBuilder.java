/*
 * Shows a model in an ImageView: a resource id or Bitmap at once, http(s) fetched on a new thread
 * and posted to the main thread, other text decoded on the caller's thread, unlike Glide, which
 * decodes off the main thread.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for Glide's RequestBuilder (see Glide): a resource id, Bitmap, File, Uri or String
 * (a path, file:///android_asset/..., content: or http(s)) decoded into the ImageView, with the
 * error image where that fails, else the placeholder. A web image is fetched off the main thread.
 */
public class RequestBuilder<T> {
    private final Context context;
    private final Object model;
    private int errorId;
    private int placeholderId;
    private ImageView.ScaleType scaleType;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder<T> error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public RequestBuilder<T> placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestBuilder<T> fitCenter() {
        scaleType = ImageView.ScaleType.FIT_CENTER;
        return this;
    }

    public RequestBuilder<T> centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    /** Glide 3's fade: the picture shows at once here. */
    public RequestBuilder<T> crossFade() {
        return this;
    }

    public void into(final ImageView view) {
        // Here the view's scale type is set; Glide instead transforms the bitmap and leaves the
        // view's scale type alone.
        if (scaleType != null) view.setScaleType(scaleType);
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
            return;
        }
        if (model instanceof Bitmap) {
            view.setImageBitmap((Bitmap) model);
            return;
        }
        final String text = model == null ? "" : model.toString();
        if (text.startsWith("http://") || text.startsWith("https://")) {
            if (placeholderId != 0) view.setImageResource(placeholderId);
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Bitmap bitmap = null;
                try (InputStream in = new URL(text).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
                final Bitmap loaded = bitmap;
                main.post(() -> show(view, loaded));
            }).start();
            return;
        }
        show(view, decodeLocal(text));
    }

    private Bitmap decodeLocal(String text) {
        try {
            if (text.startsWith("file:///android_asset/")) {
                try (InputStream in = context.getAssets().open(text.substring("file:///android_asset/".length()))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            if (text.startsWith("content:")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(text))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            String path = text.startsWith("file:") ? Uri.parse(text).getPath() : text;
            return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (errorId != 0) {
            view.setImageResource(errorId);
        } else if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
    }
}
